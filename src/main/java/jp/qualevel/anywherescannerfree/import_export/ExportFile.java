/*
 * Pairs an export file with its comment. getId takes the file name up to its first dot, so
 * "backup.tar.gz" gives "backup".
 */
package jp.qualevel.anywherescannerfree.import_export;

import java.io.File;

/**
 * エクスポートするファイルの情報を保持
 */
public class ExportFile {

    /**
     * 入出力ファイル
     */
    private File mFile;

    /**
     * 入出力ファイルのコメント
     */
    private String mComment;

    public ExportFile(File file, String comment) {
        mFile = file;
        mComment = comment;
    }

    public String getPath() {
        return mFile.getPath();
    }

    public File getFile() {

        return mFile;
    }

    public String getComment() {
        return mComment;
    }

    public String getId() {
        // With a split limit of 2, a name that has no dot comes back whole.
        return getFile().getName().split("\\.", 2)[0];
    }
}
