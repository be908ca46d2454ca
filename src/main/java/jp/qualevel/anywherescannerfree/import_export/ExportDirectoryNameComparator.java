package jp.qualevel.anywherescannerfree.import_export;

import java.io.File;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * エクスポート先のディレクトリをソートする[ファイル用]
 */
public class ExportDirectoryNameComparator implements Comparator<File> {

    /**
     * 昇順にソートする
     *
     * @param arg0 比較するファイル
     * @param arg1 比較するファイル
     * @return 比較結果
     */
    @Override
    public int compare(File arg0, File arg1) {
        // A name that does not parse as yyyyMMdd_HHmmss sorts after every name that does, and
        // equal to other such names. Parsing only needs a matching leading part of the name.
        int rel = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(ExportManager.EXPORT_FILE_PREFIX_FORMAT);
        try {

            Date date0 = sdf.parse(arg0.getName());
            Date date1 = sdf.parse(arg1.getName());

            rel = Long.compare(date0.getTime(), date1.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            rel = Boolean.compare(sdf.parse(arg0.getName(), new ParsePosition(0)) == null,
                    sdf.parse(arg1.getName(), new ParsePosition(0)) == null);
        }

        return rel;
    }

    /*
     * ディレクトリ名の日時が一致するかを判定する
     */
    public boolean equals(File arg0, File arg1) {
        // This overloads rather than overrides Object.equals. It is false when either name fails
        // to parse.
        boolean rel = false;
        SimpleDateFormat sdf = new SimpleDateFormat(ExportManager.EXPORT_FILE_PREFIX_FORMAT);
        try {
            Date date0 = sdf.parse(arg0.getName());
            Date date1 = sdf.parse(arg1.getName());
            if (date0.getTime() == date1.getTime()) {
                rel = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return rel;
    }
}
