/*
 * Restores an exported archive into the local database on a background thread while a progress
 * dialog counts the items processed. The caller builds the task and sets a listener; onPreExecute
 * shows the dialog; doInBackground unzips the archive into a temporary directory and inserts tags,
 * then photos, then scrap records; onPostExecute dismisses the dialog and passes a Result to the
 * listener. Saved tags and photos receive new IDs, so each old-to-new pair is kept as a ChangeId
 * and used to rewrite every scrap's tag and photo references before that scrap is saved. The
 * temporary directory is deleted whether or not the restore succeeds.
 */
package jp.qualevel.anywherescannerfree.import_export;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.qualevel.anywherescannerfree.R;
import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Logger;
import jp.obraro.util.FileUtil;
import jp.obraro.util.ZipUtil;

public class RestoreDataTask extends AsyncTask<String, Integer, RestoreDataTask.Result> {

	private Context mContext;
	private ExportFile mExportFile;
	private ProgressDialog mProgressDialog;
	private PhotoDao mPhotoDao;
	private TagDao mTagDao;
	private ScrapDao mScrapDao;

	private OnImportListener mOnImportListener;
	private AlertDialog mOutOfMemoryAlertDialog;

	public RestoreDataTask(Context context, ExportFile exportFile) {
		mContext = context;
		mExportFile = exportFile;
		mPhotoDao = new PhotoDao(mContext);
		mTagDao = new TagDao(mContext);
		mScrapDao = new ScrapDao(mContext);
	}

	public void setOnImportListener(OnImportListener onImportListener) {
		mOnImportListener = onImportListener;
	}

	@Override
	public void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.title_during_restore);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.msg_during_restore_data));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum of 100 holds only until doInBackground replaces it with the real item count.
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		// If showing the dialog fails, the error is logged and the task still runs.
		try {
			mProgressDialog.show();
		} catch (Exception e) {
			Logger.e(this.getClass().getName() + "#onPreExecute" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public Result doInBackground(String... params) {
		Result result = new Result();
		// The result starts as failed and becomes successful only after all three loops finish.
		result.setSucceed(false);
		result.setSortOptionRestoreSucceed(false);

		ExportManager em = new ExportManager(mContext);
		List<TagData> tags;
		List<PhotoData> photos;
		List<ScrapData> scrap;
		File tmpdir = null;
		int max = 0;
		String manageFilepath = "";

		try {
			tmpdir = em.getTempWorkDirectory();
			tmpdir.mkdirs();
			ZipUtil.decompress(mExportFile.getFile(), tmpdir);
			tags = em.getTagsFromExportFile(tmpdir);
			photos = em.getPhotosFromExportFile(tmpdir);
			scrap = em.getScrapFromExportFile(tmpdir);
			// Each tag, photo and scrap advances the bar by one, so 2 tags, 10 photos and 5 scraps
			// give a maximum of 17.
			max = tags.size() + photos.size() + scrap.size();
			mProgressDialog.setMax(max);

			List<ChangeId> tagChResult = new ArrayList<ChangeId>();
			List<ChangeId> photoChResult = new ArrayList<ChangeId>();
			int oldId = 0;
			boolean tagExists = false;
			for (TagData tag : tags) {
				oldId = Integer.parseInt(tag.getId().toString()); // 旧ID
				tag.setId(null);
				// The stored tags are reloaded on every pass, so a tag saved earlier in this loop
				// is found by name too, and a repeated name in the archive maps to that same new
				// ID.
				List<TagData> taglist = mTagDao.findAll();
				tagExists = false;
				for (int i = 0; i < taglist.size(); i++) {
					// The first stored tag with an equal name replaces the imported one, and
					// nothing is inserted for it.
					if (taglist.get(i).getTagName().equals(tag.getTagName())) {
						// タグ名が同じ
						tag = taglist.get(i);
						tagExists = true;
						break;
					}
				}
				if (tagExists) {
					// ジャンルが存在する
					tagChResult.add(new ChangeId(oldId, Integer.parseInt(tag.getId().toString())));
				} else {
					// ジャンルが存在しない
					int final_index = mTagDao.getCount() - 1;
					// A new tag is ranked one above the tagnum of the last entry findAll returns,
					// so a last tagnum of 4 gives 5.
					int rank = mTagDao.findAll().get(final_index).getTagnum();
					tag.setTagnum(rank + 1);
					tag = mTagDao.save(tag);
					if (tag == null) {
						// A null from save ends the whole restore with the tag error message.
						throw new RestoreTagException("tag save failed");
					} else {
						// 新・旧ID保存
						tagChResult.add(new ChangeId(oldId, Integer.parseInt(tag.getId().toString())));
					}
				}
				mProgressDialog.incrementProgressBy(1);
				Thread.sleep(100);
			}
			for (PhotoData phdata : photos) {
				oldId = Integer.parseInt(phdata.getId().toString());
				String mChangeFilePath = phdata.getFilepath();

				if (mChangeFilePath != null) {
					// The pattern must match the whole path, such as "photos/12.jpg". Any other
					// path, or a null path, saves nothing and records no ChangeId, so scraps that
					// point at that photo keep its old ID.
					if (mChangeFilePath.matches("^photos\\/(\\d+)\\.jpg")) {
						// Archive paths are relative, so they are resolved against the unpacked
						// temporary directory.
						mChangeFilePath = tmpdir.getPath() + File.separator + mChangeFilePath;
						File mNewImg = null;
						FileInputStream mInputStream = null;

						boolean mIsFileNotFound = false;
						boolean mIsIOException = false;
						boolean mIsOutOfMemory = false;

						try {
							mNewImg = new File(mChangeFilePath);
							mInputStream = new FileInputStream(mNewImg);
							// The buffer is sized to the whole file, and the bytes are read with a
							// single read call.
							byte[] data = new byte[(int) mNewImg.length()];
							mInputStream.read(data);

							phdata.setPhoto(data);

							// 新ID発行
							phdata.setId(null);
							// Clearing the ID and path makes saveRestore insert a new record; the
							// unpacked file path is passed to it separately.
							phdata.setFilepath(null);
							// 記録反映
							phdata = mPhotoDao.saveRestore(phdata, mChangeFilePath);
						} catch (OutOfMemoryError e) {
							// The error is caught here, not in the outer handler, so the finally
							// block below can still store the photo by copying its file.
							mIsOutOfMemory = true;
							onOutOfMemory();
						} catch (FileNotFoundException e) {
							mIsFileNotFound = true;
							e.printStackTrace();
						} catch (IOException e) {
							mIsIOException = true;
							e.printStackTrace();
						} finally {
							// The stream is closed before the fallback opens the same file again.
							if (mInputStream != null) {
								mInputStream.close();
							}
							// Fallback when the bytes could not be read: save the record to get an
							// ID, copy the file to Common.manageFilepath, then save again with
							// that path and no bytes. For ID 42 the copy is named
							// "AnywhereScanner42.jpg". A failed copy ends the restore with the
							// photo error.
							if (mIsOutOfMemory || mIsFileNotFound || mIsIOException) {
								// 新ID発行
								phdata.setId(null);
								// 記録反映
								phdata = mPhotoDao.saveRestore(phdata, mChangeFilePath);
								String ImageName = "AnywhereScanner" + Long.toString(phdata.getId()) + ".jpg";
								manageFilepath = Common.manageFilepath + ImageName;
								File in = new File(mChangeFilePath);
								File out = new File(manageFilepath);
								InputStream inStream = null;
								OutputStream outStream = null;
								try {
									inStream = new FileInputStream(in);
									outStream = new FileOutputStream(out);

									// The copy streams 4 KB at a time, so the whole image is never
									// held in memory.
									final int DEFAULT_BUFFER_SIZE = 1024 * 4;
									byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
									int n = 0;
									while (-1 != (n = inStream.read(buffer))) {
										outStream.write(buffer, 0, n);
									}
								} catch (FileNotFoundException e) {
									// Both copy failures report the photo's old ID and end the
									// restore with the photo error message.
									throw new RestorePhotoException("photo copy failed: name=" + Integer.toString(oldId));
								} catch (IOException e) {
									throw new RestorePhotoException("photo copy failed: name=" + Integer.toString(oldId));
								} finally {
									if (inStream != null) {
										inStream.close();
									}
									if (outStream != null) {
										outStream.close();
									}
								}
								// バイナリデータはDBに登録しない
								phdata.setPhoto(null);
								// ファイルパス記録
								phdata.setFilepath(manageFilepath);
								// 記録反映
								phdata = mPhotoDao.save(phdata);
							}
						}

						if (phdata == null) {
							throw new RestorePhotoException("photo save failed: name=" + Integer.toString(oldId));
						} else {
							// This pair is what the scrap loop uses to point scraps at the new
							// photo ID.
							photoChResult.add(new ChangeId(oldId, Integer.parseInt(phdata.getId().toString())));
						}
						// 画像データを解放
						phdata.setPhoto(null);
					}
				}

				mProgressDialog.incrementProgressBy(1);
				// A collection is requested after each photo, once its bytes have been released
				// above.
				System.gc();
				Thread.sleep(100);
			}

			// Scraps are inserted in ascending scrapnum order, the same order they had in the
			// export.
			Collections.sort(scrap, new ScrapNumComparator());

			for (ScrapData sc : scrap) {
				// Each reference is rewritten from the first pair whose old ID matches. With the
				// pair (5, 12), a tagfirst of 5 becomes 12. A reference with no matching pair is
				// left unchanged.
				for (int i = 0; i < tagChResult.size(); i++) {
					if (sc.getTagfirst() == tagChResult.get(i).getPre()) {
						sc.setTagfirst(tagChResult.get(i).getPost());
						break;
					}
				}
				for (int i = 0; i < tagChResult.size(); i++) {
					if (sc.getTagsecond() == tagChResult.get(i).getPre()) {
						sc.setTagsecond(tagChResult.get(i).getPost());
						break;
					}
				}
				for (int i = 0; i < tagChResult.size(); i++) {
					if (sc.getTagthird() == tagChResult.get(i).getPre()) {
						sc.setTagthird(tagChResult.get(i).getPost());
						break;
					}
				}
				for (int i = 0; i < photoChResult.size(); i++) {
					if (sc.getPhotoid() == photoChResult.get(i).getPre()) {
						sc.setPhotoid(photoChResult.get(i).getPost());
						break;
					}
				}
				for (int i = 0; i < photoChResult.size(); i++) {
					if (sc.getThumbnailid() == photoChResult.get(i).getPre()) {
						sc.setThumbnailid(photoChResult.get(i).getPost());
						break;
					}
				}

				// Every restored scrap gets sort order 1.
				sc.setSortOrder(1);

				// An empty table starts numbering at 1. Otherwise the number is one above the
				// scrapnum of the first record findAll returns, so 8 gives 9.
				if (mScrapDao.getCount() == 0) {
					sc.setScrapnum(1);
				} else {
					sc.setScrapnum(mScrapDao.findAll().get(0).getScrapnum() + 1);
				}

				// ScrapDao.save reports failure as false, while the tag and photo DAOs return
				// null.
				if (!mScrapDao.save(sc)) {
					throw new RestoreScrapException("scrap save failed: name=" + sc.getId().toString());
				}
				mProgressDialog.incrementProgressBy(1);
				Thread.sleep(100);
			}
			result.setSucceed(true);
		} catch (RestoreTagException e) {
			for (StackTraceElement se : e.getStackTrace()) {
				Logger.e(se.toString());
			}
			result.setErrorMessageId(R.string.error_restore_data_by_tag);
		} catch (RestoreScrapException e) {
			for (StackTraceElement se : e.getStackTrace()) {
				Logger.e(se.toString());
			}
			result.setErrorMessageId(R.string.error_restore_data_by_scrip);
		} catch (RestorePhotoException e) {
			for (StackTraceElement se : e.getStackTrace()) {
				Logger.e(se.toString());
			}
			result.setErrorMessageId(R.string.error_restore_data_by_photo);
		} catch (Exception e) {
			for (StackTraceElement se : e.getStackTrace()) {
				Logger.e(se.toString());
			}
			result.setErrorMessageId(R.string.error_restore_data);
		} catch (OutOfMemoryError e) {
			for (StackTraceElement se : e.getStackTrace()) {
				Logger.e(se.toString());
			}
			result.setErrorMessageId(R.string.error_restore_data_by_out_of_memory);
		} finally {
			// Cleanup runs on both success and failure, and errors while deleting are ignored.
			if (tmpdir.exists()) {
				try {
					FileUtil.deleteTree(tmpdir);
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result) {
		// The dialog is cleared after dismissal so a second call skips it, and dismissal errors
		// are ignored.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {
			}
		}
		if (mOnImportListener != null) {
			mOnImportListener.onImport(result);
		}
	}

	/**
	 * Outofmemory発生時に呼び出される処理。
	 */
	public void onOutOfMemory() {
		try {
			// The alert is shown only when it is not already visible, so repeated failures do not
			// stack it; any exception here is ignored.
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A failed Result carries the string resource ID of the message that matches the stage that
	 * failed.
	 */
	public class Result {
		private boolean mIsSucceed;
		private int mErrorMessageId;
		private boolean mIsSortOptionRestoreSucceed;

		public boolean isSucceed() {
			return mIsSucceed;
		}

		public void setSucceed(boolean isSucceed) {
			this.mIsSucceed = isSucceed;
		}

		public int getErrorMessageId() {
			return mErrorMessageId;
		}

		public void setErrorMessageId(int errorMessageId) {
			this.mErrorMessageId = errorMessageId;
		}

		public boolean isSortOptionRestoreSucceed() {
			return mIsSortOptionRestoreSucceed;
		}

		public void setSortOptionRestoreSucceed(boolean isSortOptionRestoreSucceed) {
			this.mIsSortOptionRestoreSucceed = isSortOptionRestoreSucceed;
		}
	}

	/**
	 * Each stage throws its own exception type so doInBackground can choose the matching error
	 * message.
	 */
	class RestoreTagException extends Exception {
		private static final long serialVersionUID = 1L;

		public RestoreTagException(String message) {
			super(message);
		}
	}

	class RestoreScrapException extends Exception {
		private static final long serialVersionUID = 1L;

		public RestoreScrapException(String message) {
			super(message);
		}
	}

	class RestorePhotoException extends Exception {
		private static final long serialVersionUID = 1L;

		public RestorePhotoException(String message) {
			super(message);
		}
	}

	/**
	 * Links an ID from the archive (pre) to the ID the record received when it was saved (post).
	 */
	class ChangeId {
		private int pre = 0;
		private int post = 0;

		public ChangeId(int pre, int post) {
			this.pre = pre;
			this.post = post;
		}

		public int getPre() {
			return pre;
		}

		public void setPre(int pre) {
			this.pre = pre;
		}

		public int getPost() {
			return post;
		}

		public void setPost(int post) {
			this.post = post;
		}

	}

	/**
	 * Ascending by scrapnum: 3 against 7 returns -4, so 3 comes first.
	 */
	class ScrapNumComparator implements Comparator {

		@Override
		public int compare(Object s, Object t) {
			ScrapData a = (ScrapData) s;
			ScrapData b = (ScrapData) t;
			int x = a.getScrapnum();
			int y = b.getScrapnum();

			return x - y;
		}

	}

	/**
	 * onImport is called from onPostExecute on the UI thread, with both successful and failed
	 * results.
	 */
	public interface OnImportListener {
		public void onImport(Result result);
	}

}
