/*
 * Model for a row of the tag table: column-name constants paired with their cursor positions, and
 * an instance holding an id, a code, a name, an order number and a color. TAG_ORANGE to TAG_PURPLE
 * run from 0 to 6 and index the colors and TAG_COLOR_STRING arrays in parallel, so both arrays
 * must keep the same order. toJSON writes every field of the instance.
 */
package jp.qualevel.anywherescannerfree.model;

import jp.qualevel.anywherescannerfree.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TagData {

    public static final String TABLE_NAME = "tag";

    public static final String COLUMN_ID = "_id"; // IDカラム
    public static final String COLUMN_CODE = "code"; // 種別
    public static final String COLUMN_TAGNAME = "tagname";
    public static final String COLUMN_TAGNUMBUR = "tagnum";  //tagの順番
    public static final String COLUMN_TAGCOLOR = "color"; // 色

    /**
     * Positions follow the order id, code, tagname, tagnum, color; index 3 pairs with
     * COLUMN_TAGNUMBUR although its own name is COLUMN_INDEX_TAGNUM.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_CODE = 1;
    public static final int COLUMN_INDEX_TAGNAME = 2;
    public static final int COLUMN_INDEX_TAGNUM = 3;
    public static final int COLUMN_INDEX_TAGCOLOR = 4;

    public static final int TAG_ORANGE = 0;
    public static final int TAG_BLUE = 1;
    public static final int TAG_BROWN = 2;
    public static final int TAG_GLAY = 3;
    public static final int TAG_GREEN = 4;
    public static final int TAG_PINK = 5;
    public static final int TAG_PURPLE = 6;

    /**
     * Entry i is the tab selector drawable for color constant i, e.g. colors[TAG_BLUE] is
     * selector_tab_v_blue, while orange at index 0 uses the unsuffixed selector_tab_v.
     */
    public static int[] colors = {
            R.drawable.selector_tab_v,
            R.drawable.selector_tab_v_blue,
            R.drawable.selector_tab_v_brown,
            R.drawable.selector_tab_v_glay,
            R.drawable.selector_tab_v_green,
            R.drawable.selector_tab_v_pink,
            R.drawable.selector_tab_v_purple};

    /**
     * Same order as colors, so TAG_COLOR_STRING[TAG_GREEN] is "GREEN"; adding a color means
     * extending both arrays together with a new constant.
     */
    public static String[] TAG_COLOR_STRING = {"ORANGE", "BLUE", "BROWN", "GLAY", "GREEN", "PINK", "PURPLE"};

    private Long id;
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    private int code;
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }

    private String tagName;
    public String getTagName() { return tagName; }
    public void setTagName(String tagName) { this.tagName = tagName; }

    private int tagnum;
    public int getTagnum() {
        return tagnum;
    }
    public void setTagnum(int tagnum) {
        this.tagnum = tagnum;
    }

    private int color;
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    /**
     * Keys are camelCase ("tagName", "tagNum") rather than the column names; a null id removes the
     * "id" key instead of writing null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("code", getCode());
        json.put("tagName", getTagName());
        json.put("tagNum", getTagnum());
        json.put("color", getColor());
        return json;
    }

}
