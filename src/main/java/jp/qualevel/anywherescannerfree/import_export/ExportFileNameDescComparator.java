package jp.qualevel.anywherescannerfree.import_export;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * エクスポートするファイルをファイル名の日時で降順にソートする
 * 比較先よりファイル名の日時が新しい場合-1
 * 比較先よりファイル名の日時が古い場合1
 */
public class ExportFileNameDescComparator implements Comparator<ExportFile> {

    /**
     * 降順にソートする
     *
     * @param e0 比較するファイル
     * @param e1 比較するファイル
     * @return　大・小の比較結果
     */
    @Override
    public int compare(ExportFile e0, ExportFile e1) {
        int rel = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(ExportManager.EXPORT_FILE_PREFIX_FORMAT);
        try {

            // Only the file name is compared; the path and the comment play no part.
            Date date0 = sdf.parse(e0.getFile().getName());
            Date date1 = sdf.parse(e1.getFile().getName());

            // The operands are swapped compared with ascending order, so newer names sort first.
            // Names that fail to parse sort after all others and equal to each other.
            rel = Long.compare(date1.getTime(), date0.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            rel = Boolean.compare(sdf.parse(e0.getFile().getName(), new ParsePosition(0)) == null,
                    sdf.parse(e1.getFile().getName(), new ParsePosition(0)) == null);
        }

        return rel;
    }

    /**
     * ファイル名の日時が等しいかどうかを判定する。
     *
     * @param e0 比較対象
     * @param e1 比較対象
     * @return　一致の結果
     */
    public boolean equals(ExportFile e0, ExportFile e1) {
        // This overloads rather than overrides Object.equals. It is false when either name fails
        // to parse.
        boolean rel = false;
        SimpleDateFormat sdf = new SimpleDateFormat(ExportManager.EXPORT_FILE_PREFIX_FORMAT);
        try {
            Date date0 = sdf.parse(e0.getFile().getName());
            Date date1 = sdf.parse(e1.getFile().getName());
            if (date0.getTime() == date1.getTime()) {
                rel = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rel;
    }
}
