/*
 * Holds one scrap row as plain fields with getters and setters. From them it derives the shortened
 * list texts, a local-time rendering of updated_at and a JSON object for export. Nothing is
 * validated; the DAO and the exporter set and read the fields.
 */
package jp.qualevel.anywherescannerfree.model;

import java.text.ParseException;
import java.util.TimeZone;

import jp.obraro.util.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row model for the "scrap" table. ScrapDao reads the row by position in the column order _id,
 * title, tagfirst, tagsecond, tagthird, memo, thumbnailid, photoid, sort_order, created_at,
 * updated_at, scrapnum. The tag fields hold tag ids (0 for an empty slot) and the thumbnail and
 * photo fields hold photo ids.
 */
public class ScrapData {

    /**
     * Boxed, so it can be null; toJSON then leaves out the "id" key.
     */
    private Long id;
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    private String title;
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    private int tagfirst;
    public int getTagfirst() { return tagfirst; }
    public void setTagfirst(int tagfirst) { this.tagfirst = tagfirst; }

    private int tagsecond;
    public int getTagsecond() { return tagsecond; }
    public void setTagsecond(int tagsecond) { this.tagsecond = tagsecond; }

    private int tagthird;
    public int getTagthird() { return tagthird; }
    public void setTagthird(int tagthird) { this.tagthird = tagthird; }

    private String memo;
    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }

    private int thumbnailid;
    public int getThumbnailid() { return thumbnailid; }
    public void setThumbnailid(int thumbnailid) { this.thumbnailid = thumbnailid; }

    private int photoid;
    public int getPhotoid() { return photoid; }
    public void setPhotoid(int photoid) { this.photoid = photoid; }

    private int sortOrder;
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    // created_at and updated_at hold UTC "yyyy-MM-dd HH:mm:ss" text, as Common.getSystemDate writes it.
    private String createdAt;
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    private String updatedAt;
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    private int scrapnum;
    public int getScrapnum() { return scrapnum; }
    public void setScrapnum(int scrapnum) { this.scrapnum = scrapnum; }

    /**
     * タイトルの一覧表示用文字列
     * Same cut as ListItemImage.TitleAndMemoString: line breaks removed, 10 or more characters
     * cut to the first 9 plus "...". A null title gives null.
     */
    public String TitleCut() {
        // Returns a new string; the stored title is not changed.
        return cut(title);
    }

    /**
     * メモの一覧表示用文字列 (same cut as TitleCut)
     */
    public String MemoCut() {
        return cut(memo);
    }

    /**
     * Only "\n" is removed, so a "\r" stays and counts toward the length. "abc\ndefghijk" becomes
     * "abcdefghijk" (11 characters) and then "abcdefghi...". A text of exactly 9 characters stays
     * whole, because the cut starts at length 10.
     */
    private static String cut(String text) {
        if (text == null) {
            return null;
        }
        text = text.replaceAll("\\n", "");
        if (text.length() >= 10) {
            text = text.substring(0, 9).concat("...");
        }
        return text;
    }

    /**
     * The stored UTC updated_at shown in the device's time zone in the given format, e.g.
     * "2024-01-10 15:30:00" with "yyyy/MM/dd HH:mm" in Asia/Tokyo gives "2024/01/11 00:30".
     * Text that does not parse is returned as it is.
     */
    public String getUpdatedAtDateFormart(String format) {
        try {
            // The parse assumes UTC and the output uses the device's default zone, so the same row
            // shows different times on devices set to different zones.
            return DateTime.parse(updatedAt, TimeZone.getTimeZone("UTC")).toStringWithDefaultTimeZone(format);
        } catch (ParseException e) {
            return updatedAt;
        }
    }

    /**
     * The JSON keys "sortOrder", "createdAt", "updatedAt" and "scrapNum" differ from the column
     * names; ExportManager.getScrapFromExportFile reads them back. Null text fields are left out.
     */
    public JSONObject toJSON() throws JSONException {
        // Int fields are always written, so an empty tag slot or an unset value appears as 0.
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("title", getTitle());
        json.put("tagfirst", getTagfirst());
        json.put("tagsecond", getTagsecond());
        json.put("tagthird", getTagthird());
        json.put("memo", getMemo());
        json.put("thumbnailid", getThumbnailid());
        json.put("photoid", getPhotoid());
        json.put("sortOrder", getSortOrder());
        json.put("createdAt", getCreatedAt());
        json.put("updatedAt", getUpdatedAt());
        json.put("scrapNum", getScrapnum());
        return json;
    }

}
