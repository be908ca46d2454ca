/*
 * Backs up the app's tags, scraps and photos as timestamp-named zip archives under an export root,
 * and lists the valid ones. export() writes each DAO's rows as a JSON file with a SHA-1 checksum
 * file beside it, copies or re-encodes every photo into a photos folder, adds a comment file, then
 * zips the temporary work directory and deletes it. getExportFiles() first zips any old
 * directory-form exports, then unpacks each matching zip to read its comment, and keeps it only if
 * isValidExportFile finds all three JSON/checksum pairs intact. The get*FromExportFile readers
 * parse the JSON of an already unpacked directory back into model objects.
 */
package jp.qualevel.anywherescannerfree.import_export;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.obraro.util.DateTime;
import jp.obraro.util.FileUtil;
import jp.obraro.util.SHA1;
import jp.obraro.util.StringUtils;
import jp.obraro.util.ZipUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state but the Context, which the DAOs and the no_image resource lookup need, so one
 * instance can run listing, validation and export in turn.
 */
public class ExportManager {

	/**
	 * Appended to each JSON name, giving "tags.json.sha1", "scraps.json.sha1" and
	 * "photos.json.sha1".
	 */
	private static final String CHECKSUM_FILE_SUFFIX = ".sha1";
	public static final String EXPORT_FILE_SUFFIX    = ".zip";
	/**
	 * The pattern yields eight digits, an underscore and six digits; with ".zip" appended this is
	 * exactly what EXPORT_FILE_NAME_PATTERN accepts.
	 */
	public static final String EXPORT_FILE_PREFIX_FORMAT = "yyyyMMdd_HHmmss";
	public static final String EXPORT_FILE_NAME_PATTERN = "^\\d{8}_\\d{6}\\.zip$";
	/**
	 * Both patterns are anchored, so work directories named "tmp_..." never match and are skipped
	 * by listing and conversion.
	 */
	public static final String EXPORT_DIRECTORY_NAME_PATTERN = "^\\d{8}_\\d{6}$";
	private static final String EXPORT_ROOT_DIRNAME  = "export";
	public static final String PHOTO_DIRNAME       = "photos";
	private static final String TEMP_EXPORT_DIR_PREFIX = "tmp_";
	
	/**
	 * Used to build the DAOs in the export methods and to load R.drawable.no_image when a photo
	 * cannot be encoded.
	 */
	private Context mContext;

	public ExportManager(Context context) {
		mContext = context;
	}

    /**
     * The base path and "export" are joined with no separator, so Common.exportFilepath must
     * already end with one for "export" to be a child directory.
     */
    public File getExportRootDirectory() {
        String path = Common.exportFilepath+EXPORT_ROOT_DIRNAME;
        return new File(path);
    }

    public String getExportTagsFileName() {
        return "tags.json";
    }

    public String getExportTagsChecksumFileName() {
        return getExportTagsFileName() + CHECKSUM_FILE_SUFFIX;
    }

    public String getExportScrapsFileName() {
        return "scraps.json";
    }

    public String getExportScrapsChecksumFileName() {
        return getExportScrapsFileName() + CHECKSUM_FILE_SUFFIX;
    }

    public String getExportPhotosFileName() {
        return "photos.json";
    }

    public String getExportPhotosChecksumFileName() {
        return getExportPhotosFileName() + CHECKSUM_FILE_SUFFIX;
    }
    
    public String getCommentFileName() {
    	return "comment.txt";
    }

    /**
     * エクスポート処理の際に利用する一時的なエクスポートディレクトリを返します。
     */
    public File getTempWorkDirectory() {
    	// Millisecond time plus 32 random characters makes each call return a different path, so
    	// callers must keep the File they got; calling again names another directory.
    	String dirname = String.valueOf(System.currentTimeMillis()) + StringUtils.randomString(32);
    	return new File(getExportRootDirectory().getPath() + File.separator + TEMP_EXPORT_DIR_PREFIX + dirname);
    }

    /**
     * エクスポートファイルの命名規則に一致するファイル名であるかチェックします。
     * @param name チェック対象のファイル名
     * @return 一致すればtrue、しなければfalse
     */
    public boolean isExportFileNamePatternMatched(String name) {
    	// String.matches needs the whole name to match, so "x_20..._....zip.bak" style names fail;
    	// a null name throws.
    	return name.matches(EXPORT_FILE_NAME_PATTERN);
    }

    /**
     * エクスポートディレクトリの命名規則に一致するか否かをチェックします。
     * @param name チェック対象のディレクトリ名
     * @return 一致すればtrue、しなければfalse
     */
    public boolean isExportDirectoryNamePatternMatched(String name) {
    	return name.matches(EXPORT_DIRECTORY_NAME_PATTERN);
    }
    
    /**
     * エクスポートルートディレクトリにあるエクスポートファイルの一覧を取得します。
     * ファイルの検証を行い、有効なエクスポートファイルのみをリストにまとめて返します。
     * 無効なエクスポートファイルはリストに加えられません。
     * @return エクスポートファイルのリスト
     */
    public List<ExportFile> getExportFiles() {

    	List<ExportFile> exportFiles = new ArrayList<ExportFile>();

    	File exportRootDir = getExportRootDirectory();

    	// If the root is missing or is a file, the empty list is returned without touching the
    	// disk.
    	if (
    			(exportRootDir.exists()) &&       // ディレクトリが存在する
    			(exportRootDir.isDirectory())     // ディレクトリである
    	) {
    		// エクスポート形式を更新
    		convertOldExportFormatToExportFormat();

    		// One path serves the whole loop; clearing it first guards against leftovers, and
    		// conversion above runs earlier so its new zips are included in this listing.
    		File tmpDir = getTempWorkDirectory();
    		if (tmpDir.exists()) {
    			FileUtil.deleteTree(tmpDir);
    		}

    		// One temp directory is shared across the loop. It is deleted after every
    		// matching file, so each archive unpacks into an empty directory.
    		for (File file : exportRootDir.listFiles()) {
    			if (file.isFile()) {
    				if (isExportFileNamePatternMatched(file.getName())) {
    					// An IOException from unpacking or reading the comment drops only this
    					// archive; the temp directory is still deleted after the try.
    					try {
    						tmpDir.mkdirs();
    						// This unpack only serves to read the comment; isValidExportFile
    						// unpacks the same archive again into its own directory to check
    						// checksums.
    						ZipUtil.decompress(file, tmpDir);
    						File commentFile = new File(tmpDir.getPath() + File.separator + getCommentFileName());
    						String comment = "";
    						if ((commentFile.exists() && commentFile.isFile())) {
    							// Decoded as UTF-8, the charset saveComment writes with; a null
    							// comment was stored as an empty file and reads back as "".
    							comment = new String(FileUtil.read(commentFile), "UTF-8");
    						}
        					if (isValidExportFile(file)) {
        						ExportFile exportFile = new ExportFile(file, comment);
        						exportFiles.add(exportFile);
        					}
    					} catch (IOException e) {
    					}
    					FileUtil.deleteTree(tmpDir);
    				}
    			}
    		}

    		if (exportFiles.size() > 0) {
    			// Names in yyyyMMdd_HHmmss form sort lexically in time order, so a name-based
    			// comparator orders archives by export time.
    			Collections.sort(exportFiles, new ExportFileNameDescComparator());
    		}
    	}
    	return exportFiles;
    }
    
    /**
     * 指定されたディレクトリがエクスポートディレクトリであるか検証します。
     * @param dir 検証するディレクトリ
     * @return エクスポートディレクトリであればtrue、そうでなければfalse
     */
    public boolean isValidExportDirectory(File dir) {
    	// Checks run tags, then scraps, then photos, stopping at the first mismatch; any
    	// exception, including a missing file read or an unavailable digest algorithm, leaves the
    	// result false.
    	boolean valid = false;
    	
    	if (
    			(dir.isDirectory()) &&
    			(isExportDirectoryNamePatternMatched(dir.getName()))
    	) {
    		try {
    			// tagsの検証
    			File tagsFile         = getFile(dir, getExportTagsFileName());
    			File tagsCheckSumFile = getFile(dir, getExportTagsChecksumFileName());
    			if (isChecksumMatch(tagsFile, tagsCheckSumFile)) {
    				// scrapsの検証
    				File scrapsFile         = getFile(dir, getExportScrapsFileName());
    				File scrapsChecksumFile = getFile(dir, getExportScrapsChecksumFileName());
    				if (isChecksumMatch(scrapsFile, scrapsChecksumFile)) {
    					// photosの検証
    					File photosFile         = getFile(dir, getExportPhotosFileName());
    					File photosChecksumFile = getFile(dir, getExportPhotosChecksumFileName());
    					if (isChecksumMatch(photosFile, photosChecksumFile)) {
    						// 検証にすべて成功したらexportディレクトリとして認める
    						valid = true;
    					}
    				}
    			}	    			
    		} catch (Exception e) {
    		}
    	}
    	
    	return valid;
    }
    
    /**
     * 指定されたファイルがエクスポートファイルであるか検証します。
     * @param file 検証するファイル
     * @return エクスポートファイルであればtrue、そうでなければfalse
     */
    public boolean isValidExportFile(File file) {
    	boolean valid = false;
    	if (
    			(file.exists()) &&
    			(file.isFile()) &&
    			(isExportFileNamePatternMatched(file.getName()))
    	) {
    		// A fresh work directory per call, deleted in the finally block whether validation
    		// passes, fails or throws.
    		File tmpDir = getTempWorkDirectory();

    		try {
    			tmpDir.mkdirs();
    			// The zip is expected to hold the six JSON and checksum files at its top level, as
    			// export() writes them.
    			ZipUtil.decompress(file, tmpDir);
    			// tagsの検証
    			File tagsFile         = getFile(tmpDir, getExportTagsFileName());
    			File tagsCheckSumFile = getFile(tmpDir, getExportTagsChecksumFileName());
    			if (isChecksumMatch(tagsFile, tagsCheckSumFile)) {
    				// scrapsの検証
    				File scrapsFile         = getFile(tmpDir, getExportScrapsFileName());
    				File scrapsChecksumFile = getFile(tmpDir, getExportScrapsChecksumFileName());
    				if (isChecksumMatch(scrapsFile, scrapsChecksumFile)) {
    					// photosの検証
    					File photosFile         = getFile(tmpDir, getExportPhotosFileName());
    					File photosChecksumFile = getFile(tmpDir, getExportPhotosChecksumFileName());
    					if (isChecksumMatch(photosFile, photosChecksumFile)) {
    						valid = true;
    					}
    				}
    			}	    			
    		} catch (Exception e) {
    		} finally {
    			try {
    				// Deletion errors are swallowed so cleanup cannot turn a computed result into
    				// an exception.
    				FileUtil.deleteTree(tmpDir);
    			} catch (Exception e) {}
    		}
    	}
    	
    	return valid;
    }
    
    /**
     * エクスポートファイルを作成します。
     * タグやスクラップデータ、画像データ、コメントの全てがこのファイルに含まれます。
     * フローの概要は以下の通りです。
     * <pre>
     * 1. 一時作業ディレクトリを用意する。（エクスポートルートディレクトリ直下）
     * 2. 1.のディレクトリに下記コンポーネントをエクスポートする
     *    1. TAG
     *    1. SCRAP
     *    1. PHOTO
     *       (1. photosディレクトリを作成。以下全ての画像はここにエクスポートする。)
     *       (1. photos.json にて、エクスポート後の画像ファイルへの相対パスを記録する)
     *    1. コメント
     *  1. 1.のディレクトリをzip圧縮し、yyyyMMdd_HHmmss.zipファイルとして保存する
     *  1. 1.で作成したディレクトリを削除する
     * 終了
     * </pre>
     * <p>
     * タグ、スクラップ、画像情報のJSONファイルにはSHA1のチェックサムファイルを添えます。
     * </p>
     * @param progressDialog　プログレスダイアログ
     * @param comment エクスポートファイルに付けるコメント
     * @return 作成したエクスポートファイル
     * @throws IOException 
     * @throws NoSuchAlgorithmException 
     * @throws JSONException 
     * @throws OutOfMemoryError 
     */
	public ExportFile export(ProgressDialog progressDialog, String comment) throws IOException, NoSuchAlgorithmException, JSONException, OutOfMemoryError {

		// Only set after the zip is written; on failure the exception propagates, so a normal
		// return is never null.
		ExportFile exportFile = null;
		File tmpDir = null;

		try {
			File exportRootDir = getExportRootDirectory();
			if (!exportRootDir.exists()) {
				exportRootDir.mkdirs();
			}
			// The name has one-second resolution, so two exports in the same second produce the
			// same zip path.
			String backupId = new DateTime().toString(new SimpleDateFormat(EXPORT_FILE_PREFIX_FORMAT));

			// 一時的な作業ディレクトリを作成
			tmpDir = getTempWorkDirectory();
			// tmpDir is assigned before any writes so the finally block can remove it whichever
			// step fails.
			if (tmpDir.exists()) {
				FileUtil.deleteTree(tmpDir);
			}

			// TAGをエクスポート
			exportTags(tmpDir, progressDialog);

			// SCRAPをエクスポート
			exportScraps(tmpDir, progressDialog);

			// PHOTOをエクスポート
			exportPhotos(tmpDir, progressDialog);
			
			// コメントをエクスポート
			saveComment(tmpDir, progressDialog, comment);

			// zipファイルを作成し、一時作業ディレクトリを削除
			File zipFile = new File(exportRootDir.getPath() + File.separator + backupId + EXPORT_FILE_SUFFIX);
			// Reached only if all four writes succeeded; an exception in any of them skips
			// compression and leaves cleanup to the finally block.
			ZipUtil.compress(zipFile, tmpDir);
			// Deleted here on success, so the finally block's exists() check then finds nothing
			// left to do.
			FileUtil.deleteTree(tmpDir);
			exportFile = new ExportFile(zipFile, comment);

		} finally {
			// 途中でエラーが発生した場合でも一時的な作業フォルダを削除する
			if ((tmpDir != null) && (tmpDir.exists())) {
				// Errors from this cleanup are swallowed so they do not replace the exception that
				// caused the early exit.
				try {
					FileUtil.deleteTree(tmpDir);
				} catch (Exception e) {
				}
			}
			
		}
		return exportFile;
	}    

	/**
	 * ミニバースファイルに含まれるタグの一覧を取得します。
	 * @param dir
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<TagData> getTagsFromExportFile(File dir) throws IOException, JSONException {

		// dir must be an already unpacked export directory; nothing is decompressed here.
		File tagsFile = getFile(dir, getExportTagsFileName());

		String text = new String(FileUtil.read(tagsFile), "UTF-8");
		List<TagData> tags = new ArrayList<TagData>();
		// The file must hold a top-level JSON array, otherwise JSONException is thrown.
		JSONArray array = new JSONArray(text);
		for (int i = 0; i < array.length(); i++) {

			JSONObject row = array.getJSONObject(i);
			
			TagData tag = new TagData();
			// Keys missing from a row leave the TagData field at its default; a non-numeric value
			// throws NumberFormatException, which is unchecked and reaches the caller outside the
			// declared exceptions.
			if (row.has("id"))     { tag.setId(Long.parseLong(row.getString("id")));		}
			if (row.has("code"))   { tag.setCode(Integer.parseInt(row.getString("code")));		}
			if (row.has("tagName")){ tag.setTagName(row.getString("tagName"));		}
			if (row.has("tagNum")) { tag.setTagnum(Integer.parseInt(row.getString("tagNum")));	}
			if (row.has("color"))  { tag.setColor(Integer.parseInt(row.getString("color")));		}
			
			tags.add(tag);
		}

		return tags;

	}
	
    /**
     * ミニバースファイルから画像情報のリストを取得します。
     * 取得できるのはPhotoDataの`id`カラムと`filepath`カラムのみです。
     * @param dir
     * @return
     * @throws JSONException
     * @throws IOException
     */
	public List<PhotoData> getPhotosFromExportFile(File dir) throws JSONException, IOException {

		// The filepath values read here are the relative "photos/<id>.jpg" paths exportPhotos
		// wrote, to be resolved against dir.
		File photosFile = getFile(dir, getExportPhotosFileName());

		String text = new String(FileUtil.read(photosFile), "UTF-8");
		List<PhotoData> items = new ArrayList<PhotoData>();
		JSONArray array = new JSONArray(text);
		for (int i = 0; i < array.length(); i++) {

			JSONObject row = array.getJSONObject(i);
			
			PhotoData photo = new PhotoData();
			// Only id and filepath are read; every other photo field stays at its default.
			if (row.has("id"))       { photo.setId(Long.parseLong(row.getString("id")));		}
			if (row.has("filepath")) { photo.setFilepath(row.getString("filepath"));		}
			
			items.add(photo);
		}

		return items;

	}
	
    /**
     * ミニバースファイルから付箋情報のリストを取得します。
     * 取得されるのは付箋に紐付くタグ情報や画像情報のIDを含む(タグ・写真のデータは取得されない)
     * ScrapData構造体のリストです。
     * @param dir
     * @return
     * @throws IOException
     * @throws JSONException
     */
	public List<ScrapData> getScrapFromExportFile(File dir) throws IOException, JSONException {

		File scrapsFile = getFile(dir, getExportScrapsFileName());

		String text = new String(FileUtil.read(scrapsFile), "UTF-8");
		List<ScrapData> scraps = new ArrayList<ScrapData>();
		JSONArray array = new JSONArray(text);
		for (int i = 0; i < array.length(); i++) {

			JSONObject row = array.getJSONObject(i);

			ScrapData scrap = new ScrapData();
			// Each key is optional per row; numeric ones go through Integer.parseInt, so a
			// malformed number aborts the whole read with NumberFormatException.
			if (row.has("title"))        { scrap.setTitle(row.getString("title"));           }
			if (row.has("tagfirst"))     { scrap.setTagfirst(Integer.parseInt(row.getString("tagfirst")));     }
			if (row.has("tagsecond"))    { scrap.setTagsecond(Integer.parseInt(row.getString("tagsecond")));    }
			if (row.has("tagthird"))     { scrap.setTagthird(Integer.parseInt(row.getString("tagthird")));     }
			if (row.has("memo"))         { scrap.setMemo(row.getString("memo"));             }
			if (row.has("thumbnailid"))  { scrap.setThumbnailid(Integer.parseInt(row.getString("thumbnailid")));  }
			if (row.has("photoid"))      { scrap.setPhotoid(Integer.parseInt(row.getString("photoid")));      }
			if (row.has("sortOrder"))    { scrap.setSortOrder(Integer.parseInt(row.getString("sortOrder")));    }
			// Timestamps are copied as strings with no parsing or format check.
			if (row.has("createdAt"))    { scrap.setCreatedAt(row.getString("createdAt"));         }
			if (row.has("updatedAt"))    { scrap.setUpdatedAt(row.getString("updatedAt"));         }      
			if (row.has("scrapNum"))     { scrap.setScrapnum(Integer.parseInt(row.getString("scrapNum")));     }

			scraps.add(scrap);
		}

		return scraps;

	}        

    /**
     * ディレクトリ形式の旧エクスポートをzip形式のエクスポートへ移行します。
     * 
     *  1. 有効な各エクスポートディレクトリに対して
	 *    1. 同名の.zipファイルがまだなければzip圧縮を行う
     *  1. 移行完了
     */
    private void convertOldExportFormatToExportFormat() {

    	File exportRootDir = getExportRootDirectory();
    	// listFiles would return null for a missing root; the only caller checks the root exists
    	// first.
    	for (File targetDir : exportRootDir.listFiles()) {

    		// Only directories that pass the name and checksum checks are converted, and the old
    		// directory is left in place after zipping.
    		if (isValidExportDirectory(targetDir)) {
    			File output = getFile(exportRootDir, targetDir.getName() + EXPORT_FILE_SUFFIX);
    			// An existing zip with the same name is never overwritten, so rerunning the
    			// conversion on each listing is harmless.
    			if (!output.exists()) {

    				try {
    					// A failed compression is ignored; that directory is tried again on the
    					// next listing if its zip still does not exist.
    					ZipUtil.compress(output, targetDir);
    				} catch (IOException e) {
    				}
    			}
    		}
    	}
    }

    
    /*--------------------------------------------------------------------------*
	 * Private
	 *--------------------------------------------------------------------------*/

    /**
     * ファイルとチェックサム文字列の組をチェックし、
     * 一致しているか検証する。
     * @param targetFile 検証対象のファイルオブジェクト
     * @param checksumFile チェックサムが記録されたファイルオブジェクト
     * @return 一致すればtrue、どちらかのファイルが無いか一致しなければfalse
     */
    private boolean isChecksumMatch(File targetFile, File checksumFile) throws IOException, NoSuchAlgorithmException {

    	boolean matched = false;
    	
    	// A missing target or checksum file yields false without reading anything.
    	if (
    			targetFile.exists() &&
    			targetFile.isFile() &&
    			checksumFile.exists() &&
    			checksumFile.isFile()
    	) {
    		String checksum =  new String(FileUtil.read(checksumFile), "UTF-8");
    		String targetChecksum = SHA1.getFileDigest(targetFile.getPath());
    		// Matches only if getFileDigest returns exactly the text hexdigest wrote at export;
    		// any trailing newline or case difference in the checksum file fails the check.
    		matched = targetChecksum.equals(checksum);
    	}
    	
    	return matched;
    }

    /**
     * 指定されたディレクトリ直下の指定されたファイル名のファイルオブジェクトを返します。
     * ファイルの存在は確認しません。
     * @param dir
     * @param filename
     * @return ファイルオブジェクト
     */
    private File getFile(File dir, String filename) {
        // Plain path join; the file may not exist, and callers such as isChecksumMatch handle
        // that.
        return new File(dir.getPath() + File.separator + filename);
    }


    private void saveComment(File workDir, ProgressDialog progressDialog, String comment) throws IOException {
        File file = new File(workDir.getPath() + File.separator + this.getCommentFileName());
        // Any existing comment file is removed first so the new content fully replaces it.
        if (file.exists()) {
            file.delete();
        }
        // A null comment still produces an empty file, so every archive carries a comment file.
        if (comment == null) {
        	FileUtil.touch(file);
        } else {
        	FileUtil.write(file, comment.getBytes("UTF-8"));
        }
    }

    /**
     * タグのエクスポートを行います。作成される構成は以下の通り。
     * <pre>
     * 1. tagNumが0のものを除き、全てのタグ情報をエクスポートする
     * 1. tags.jsonファイルを上記1にて作成する
     * 1. sha1にてtags.jsonのHASH値を計算し、tags.json.sha1にて保存する
     * </pre>
     * @param workDir  作業用ディレクトリ
     * @param progressDialog プログレスダイアログ
     * @throws JSONException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private void exportTags(File workDir, ProgressDialog progressDialog) throws JSONException, IOException, NoSuchAlgorithmException {

    	TagDao tagDao = new TagDao(mContext);

    	JSONArray array = new JSONArray();
    	for(TagData tag : tagDao.findAll()){
    		// Tags with tagNum 0 are left out of the JSON, yet the progress bar still advances for
    		// them, so the progress count covers every tag row.
    		if(tag.getTagnum()!=0){
    			array.put(tag.toJSON());
    		}
    		progressDialog.incrementProgressBy(1);
    		// Each row adds a 100 ms pause; for example 50 tags add 5 seconds. An interrupt only
    		// ends that pause early.
    		try { Thread.sleep(100); } catch(InterruptedException e) { }
    	}
    	String text = array.toString();
    	String checksum = SHA1.hexdigest(text);

    	// ファイル出力
    	File file = new File(workDir.getPath() + File.separator + getExportTagsFileName());// json
    	// The digest above is taken over the string and later checked against these bytes.
    	// Whatever encoding is used here must produce the same bytes the digest covered, or
    	// isChecksumMatch rejects the archive.
    	FileUtil.write(file, text.getBytes());
    	File checksumFile = new File(workDir.getPath() + File.separator + getExportTagsChecksumFileName());
    	// The checksum is hex text, which is what isChecksumMatch compares the file's digest
    	// against.
    	FileUtil.write(checksumFile, checksum.getBytes());
    }
    
    /**
     * スクラップのエクスポートを行います。作成される構成は以下の通り。
     * <p>
     *  1. 全てのスクラップ情報を`scraps.json`ファイルにまとめる
     *  1. sha1にて`scraps.json`のHASH値を計算し`scraps.json.sha1`に保存する
     * </p>
     * @param workDir 作業用ディレクトリ
     * @param progressDialog プログレスダイアログ
     * @return 作成した`scraps.json`ファイル
     * @throws JSONException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private File exportScraps(File workDir, ProgressDialog progressDialog) throws JSONException, IOException, NoSuchAlgorithmException {

    	ScrapDao scrapDao = new ScrapDao(mContext);
    	JSONArray rows = new JSONArray();
    	for (ScrapData scrap : scrapDao.findAll()) {
    		// Unlike tags, every scrap is exported with no filtering.
    		rows.put(scrap.toJSON());
    		progressDialog.incrementProgressBy(1);
    		try { Thread.sleep(100); } catch(InterruptedException e) { }
    	}
    	String text = rows.toString();
    	String checksum = SHA1.hexdigest(text);

    	// ファイル出力
    	File file = new File(workDir.getPath() + File.separator + getExportScrapsFileName());// json
    	FileUtil.write(file, text.getBytes());
    	File checksumFile = new File(workDir.getPath() + File.separator + getExportScrapsChecksumFileName());
    	FileUtil.write(checksumFile, checksum.getBytes());

    	// export() ignores the returned file; it only matters to callers that need the path.
    	return file;
    }
    
    /**
     * 画像のエクスポートを行います。作成される構成は以下の通り。
     * <pre>
     *  1. `photos`ディレクトリを作成する。
     *  1. 全ての画像を`photos`ディレクトリに対してエクスポートする。
     *  1. エクスポートする際のファイル名は、画像のIDを用いたJPEGファイル名とする(ex. `123.jpg`)
     *  1. 画像情報を`photos.json`にまとめ、sha1のHASH値を`photos.json.sha1`に保存する
     * </pre>
     * @param workDir       作業用ディレクトリ
     * @param progressDialog プログレスダイアログ
     * @return 作成した`photos.json`ファイル
     * @throws JSONException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws OutOfMemoryError 
     */
    private File exportPhotos(File workDir, ProgressDialog progressDialog) throws JSONException, IOException, NoSuchAlgorithmException, OutOfMemoryError {

    	File photoDir = new File(workDir.getPath() + File.separator + PHOTO_DIRNAME);
    	if (photoDir.exists()) {
    		FileUtil.deleteTree(photoDir);
    	}
    	// The photos folder is emptied and recreated so images from an earlier run in the same
    	// work directory cannot remain.
    	photoDir.mkdirs();
    	// Androidのメディアファイルとして認識させないため.nomediaファイルを書き出す
    	try {
    		// A failure to write the marker is swallowed and the export continues.
    		FileUtil.write(new File(photoDir.getPath() + File.separator + ".nomedia"), "".getBytes());
    	} catch (Exception e) {
    	}

    	PhotoDao photoDao = new PhotoDao(mContext);
    	JSONArray array = new JSONArray();
    	// Each PhotoData is fetched by ID inside the loop, so only one photo and its bitmap are
    	// held per iteration.
    	for (Long photoID : photoDao.findIDAll()) {
    	    PhotoData photo = photoDao.findById(photoID);
        	JSONObject json = photo.toJSON();
        	
        	// A photo with ID 123 is written as "123.jpg", overwriting any file of that name.
        	String filename = String.format("%d.jpg", photo.getId());
        	String exportPhotoPath = photoDir.getPath() + "/" + filename;
        	File f = new File(exportPhotoPath);
        	FileOutputStream foStreamapp = null;
        	try{
        	foStreamapp = new FileOutputStream(exportPhotoPath);
        	// f is the destination path, which the stream opened above has already created.
        	if(photo.getFilepath() != null && !(photo.getFilepath().equals("")) && f.exists()){
        		try{
        				File file = new File(photo.getFilepath());
        			    InputStream input = new FileInputStream(file);
        			    try {
        			    // Copies in 4 KB chunks until read returns -1; the input is closed even if
        			    // a write fails.
        			    int DEFAULT_BUFFER_SIZE = 1024 * 4;
        		    	byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        		    	int n = 0;
        		    	while (-1 != (n = input.read(buffer))) {
        		    		foStreamapp.write(buffer, 0, n);
        		    	}
        			    } finally {
        		    	input.close();	
        			    }
        		}catch(FileNotFoundException e) {
        	    	try{
                		ByteArrayOutputStream os = new ByteArrayOutputStream();
                		// Reached when the source file is missing; if getting or encoding the
                		// bitmap throws, the catch below writes the bundled no_image picture
                		// instead.
                		Bitmap bmp = photo.getPhotoBitmap();
                		bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                		foStreamapp.write(os.toByteArray());
                		bmp.recycle();
        	    	}catch(Exception ee){
                		//画像が存在しない場合はno imageを出力
                		ByteArrayOutputStream os = new ByteArrayOutputStream();
                		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.no_image);
                		bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                		foStreamapp.write(os.toByteArray());
                		bmp.recycle();
        	    	}
        		}
        	}else{
        		ByteArrayOutputStream os = new ByteArrayOutputStream();
        		// No fallback here: an exception other than OutOfMemoryError, such as a null
        		// bitmap, propagates and aborts the whole export.
        		Bitmap bmp = photo.getPhotoBitmap();
        		bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
        		foStreamapp.write(os.toByteArray());
        		bmp.recycle();
        	}
        	foStreamapp.close();
        	}catch(OutOfMemoryError e){
        		//OutOfMemoryErrorが発生し出力ファイルが無い場合は、ビットマップから書き出し直す
            	System.gc();
            	// The partial file is removed, so the retry writes the image again from the bitmap.
            	if(foStreamapp != null){
            		foStreamapp.close();
            		f.delete();
            	}
            	// If the delete failed the retry is skipped and the partial file stays; a second
            	// OutOfMemoryError during the retry is not caught and ends the export.
            	if(!f.exists()){
                	foStreamapp = new FileOutputStream(exportPhotoPath);
            		ByteArrayOutputStream os = new ByteArrayOutputStream();
            		Bitmap bmp = photo.getPhotoBitmap();
            		bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            		foStreamapp.write(os.toByteArray());
            		foStreamapp.close();
            		bmp.recycle();		
            	}
        	} finally {
        		// Runs on every path; closing an already closed FileOutputStream again does
        		// nothing.
        		if(foStreamapp != null){
        			foStreamapp.close();
        		}
        	}    	
        	
        	// The JSON records the path relative to the export directory, e.g. "photos/123.jpg",
        	// replacing the device path the photo row held.
        	json.put("filepath", PHOTO_DIRNAME + File.separator + filename);

    		progressDialog.incrementProgressBy(1);
    		try { Thread.sleep(100); } catch(Exception e) { }
            // Progress advances once per photo, followed by a 100 ms pause and a
            // garbage-collection request before the next image.
            System.gc();

        	array.put(json);
    	}
   		// The digest is taken over the same array.toString() text that is written below.
   		String checksum = SHA1.hexdigest(array.toString());

   		// ファイル出力
    	File file = new File(workDir.getPath() + File.separator + getExportPhotosFileName());// json
    	// toString is called again here; it yields the same text as the digest line above because
    	// the array is not modified in between.
    	FileUtil.write(file, array.toString().getBytes());
    	File checksumFile = new File(workDir.getPath() + File.separator + getExportPhotosChecksumFileName());
    	FileUtil.write(checksumFile, checksum.getBytes());

    	// As with exportScraps, export() does not use this return value.
    	return file;
    }

}
