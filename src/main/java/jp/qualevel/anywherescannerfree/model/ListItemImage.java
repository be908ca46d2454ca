/*
 * Holds one list entry's scrap id, category, title, text and date, and TitleAndMemoString shortens
 * title and text in place for display.
 */
package jp.qualevel.anywherescannerfree.model;

public class ListItemImage {
    public Long imageScrapId;
    public String category;
    public String title;
    public String text;
    public String date;

    public void TitleAndMemoString() {
        if (title != null) {
            title = title.replaceAll("\\n", "");
            // Newlines are removed before the length check, so they never count; a value of 10 or
            // more characters keeps its first 9 plus "...", e.g. a 12-character title becomes 9
            // characters and three dots.
            if (title.length() >= 10) {
                title = title.substring(0, 9);
                title = title.concat("...");
            }
        }

        if (text != null) {
            text = text.replaceAll("\\n", "");
            if (text.length() >= 10) {
                text = text.substring(0, 9);
                text = text.concat("...");
            }
        }
    }
}
