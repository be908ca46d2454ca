/*
 * Edits one scrap, found by the id passed as the ScrapId extra: its title, its three tag slots and
 * its photo, and it can delete the scrap or create and delete tags. onCreate loads the scrap, the
 * photo and all tags, then initSpinnerTag (through scrapDataSet) fills tagManagerList, one mark
 * per tag index, and the three id lists behind the slot buttons. Each slot button rebuilds those
 * lists with tagManager and opens tagListDialog, and the picked position goes back through
 * tagManager to move that slot's mark. okButton turns the marks into three tag ids, saves the
 * scrap and returns to DetailActivity; cancel and Back return there without saving.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.dao.PhotoDao;
import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.PhotoData;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.task.RotationAsyncTask;
import jp.qualevel.anywherescannerfree.task.TagDeleteAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;

public class TextManageActivity extends Activity {
	
	private ImageButton	cancel;
	private ImageButton	ok;
	private ImageButton	newtag;
	private ImageButton delete;
	private EditText	title;
	private ImageView	image;
	private Button	spinner1;
	private Button	spinner2;
	private Button	spinner3;
	private TextView	text_note;
	private ScrapDao	mScrapDao;
	private ScrapData	mScrap;
	private TagDao		mTagDao;
	private TagData		mTag;
	private PhotoDao	mPhotoDao;
	private PhotoData	mPhotoData;
	private EditText	tagName;
	/**
	 * All tags in database order, reloaded by tagManager and after a tag is created; its indexes
	 * line up with tagManagerList.
	 */
	private List<TagData> tagList;
	/**
	 * Tag list read fresh by each tagListDialog call; the delete button maps the dialog position
	 * onto it.
	 */
	private List<TagData> listTag;
	private Dialog		mDialogDetele;
	private Dialog		mDialog;
	/**
	 * Id of the scrap being edited, from the ScrapId extra (0 when the extra is missing); every
	 * save, delete and return to DetailActivity uses it.
	 */
	private Long		getIntentScrapId;
	/**
	 * Screen width and 4:3 height stored by onCreate and shared across instances through
	 * getWindowSize; both stay 0 until an instance has been created.
	 */
	private static int	windowWidth					= 0;
	private static int	windowHeight				= 0;
	public static final int WINDOWSIZE_WIDTH		= 0;
	public static final int WINDOWSIZE_HEIGHT		= 1;

	/**
	 * One mark per tagList index: 0 for a free tag, 1 to 3 for the slot button holding that tag.
	 * scrapDataSet rebuilds it from the saved scrap, tagManager moves marks and okButton reads it.
	 */
	private int []		tagManagerList;
	private int []		tagCodeList;
	/**
	 * Ids offered by slot 1's dialog: every free tag plus the one marked 1, in tagList order;
	 * lists 2 and 3 follow the same rule for their marks.
	 */
	private ArrayList<Integer> spinnerlist1;
	private ArrayList<Integer> spinnerlist2;
	private ArrayList<Integer> spinnerlist3;
	/**
	 * The three slot tag ids as scrapDataSet last read them from the scrap, 0 meaning no tag;
	 * initSpinnerTag uses it for the button labels.
	 */
	int []			taglist;
	/**
	 * Position last picked in the all-tags dialog; reset to 0 each time that dialog opens,
	 * matching its preselected row.
	 */
	private int			listposition					= 0;

	private AlertDialog.Builder		mDeleteDialog = null;

	/**
	 * Returns the stored width for WINDOWSIZE_WIDTH and the height for any other value.
	 */
	public static int getWindowSize(int size) {
		if(size == WINDOWSIZE_WIDTH) {
			return windowWidth;
		} else 	{
			return windowHeight;
		}
	}
	
	/**
	 * Requests a garbage collection each time the screen pauses, and again on resume below.
	 */
	public void onPause() {
		super.onPause();
		System.gc();
	}

	public void onResume() {
		super.onResume();
		System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScrapDao		= new ScrapDao(getApplicationContext());
		mScrap			= new ScrapData();
		mTagDao			= new TagDao(getApplicationContext());
		mTag			= new TagData();
		tagList			= new ArrayList<TagData>();
		// tagList is still empty here, so this gives a zero-length array; newCreateTag rebuilds it
		// from the real tags.
		tagCodeList		= new int[tagList.size()];	
		for(int i = 0; i < tagList.size(); i++) {
			tagCodeList[i] = tagList.get(i).getCode();
		}
		mPhotoDao		= new PhotoDao(this);
		mPhotoData		= new PhotoData();
		// タイトルを表示しない設定
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// フルスクリーン表示の設定
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		WindowManager w	= this.getWindowManager();
		Display d		= w.getDefaultDisplay();
		windowWidth		= d.getWidth();
		// The height is taken as 4/3 of the width, not the real display height: a 480 pixel wide
		// screen gives 480 * 1.3333334 = 640.
		windowHeight	= (int) (d.getWidth() * 1.3333333333f);
		setContentView(R.layout.textmanage);
		// Built once here so onOutOfMemory only has to show it.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		// One builder serves every deleteScrap call, which sets its title and buttons again each
		// time.
		mDeleteDialog = new AlertDialog.Builder(TextManageActivity.this);
		cancel = (ImageButton) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel leaves without saving: DetailActivity reopens for the same scrap and this
				// screen closes.
				Intent intent = new Intent(TextManageActivity.this,DetailActivity.class);
				intent.putExtra( "ScrapId", getIntentScrapId);
				startActivity(intent);
				finish();
			}
		});
		ok = (ImageButton) findViewById(R.id.done);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				okButton();
			}
		});
		newtag = (ImageButton) findViewById(R.id.newtag);
		newtag.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				tagListDialog(true,null , 0);
			}
		});
		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteScrap();
			}
		});

		image = (ImageView) findViewById(R.id.textmanageImage);
		title = (EditText) findViewById(R.id.editTitle);
		text_note = (TextView) findViewById(R.id.note_memo);

		// A missing extra yields 0, which is then looked up like any other id.
		getIntentScrapId = (Long) getIntent().getLongExtra("ScrapId", 0L);
		mScrap = mScrapDao.findById(getIntentScrapId);
		// The memo is only shown; okButton never writes it back.
		text_note.setText(mScrap.getMemo());
		image.setTag(Long.toString(getIntentScrapId));
		
		// The photo record is found through the scrap's photo id.
		mPhotoData = mPhotoDao.findById(Long.valueOf(mScrap.getPhotoid()));
		try {
			image.setImageBitmap(mPhotoData.getPhotoBitmap());
		} catch (NullPointerException npe) {
			// The photo's file is gone: the screen opens without the image.
		}
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Tapping the photo hands its bytes to RotationAsyncTask for this scrap.
				RotationAsyncTask mRATask = new RotationAsyncTask(TextManageActivity.this,true,getIntentScrapId);
				
            if (mPhotoData.getPhoto() != null) {
              mRATask.execute(new byte[][]{mPhotoData.getPhoto()});
            } else if (mPhotoData.getFilepath() != null) {
              FileInputStream f = null;
              try {
                System.gc();
                f = new FileInputStream(mPhotoData.getFilepath());
                BufferedInputStream buf = new BufferedInputStream(f);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The file is decoded at RGB_565, two bytes per pixel, then re-encoded as JPEG at
                // quality 100, so this path hands the task JPEG bytes.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                System.gc();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Bitmap bmap = BitmapFactory.decodeStream(buf, null, options);
                bmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                mRATask.execute(new byte[][]{bos.toByteArray()});

                f.close();
                buf.close();
              } catch (OutOfMemoryError e) {
                // Decoding a large image can exhaust memory; the user then gets the out-of-memory
                // dialog instead of a crash.
                onOutOfMemory();
              } catch (NullPointerException e) {
                // The file is there but can't be decoded: as with a missing file, nothing opens.
                e.printStackTrace();
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              } finally {
                // Closes the file on every path, including errors thrown before the close calls
                // above.
                if (f != null) {
                  try { f.close(); } catch (IOException e) {}
                }
              }

            }
			}
			
		});

		// The mark array needs one slot per tag, so it is sized from this fresh list.
		tagList = mTagDao.findAll();
		tagManagerList			= new int[tagList.size()];

		listTag = new ArrayList<TagData>();

		spinner1 = (Button)findViewById(R.id.taglist1);
		spinner2 = (Button)findViewById(R.id.taglist2);
		spinner3 = (Button)findViewById(R.id.taglist3);

		// Fills the marks, the title, the button labels and the three slot lists from the saved
		// scrap.
		initSpinnerTag();


		logData();
		spinner1.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v){
				// Zeros change no mark; the call only rebuilds the three lists from the current
				// marks and a fresh tag list, so this dialog reflects picks made on the other
				// buttons.
				tagManager(0, 0);
				logData();
				tagListDialog(false, spinnerlist1, 1);
			}

		});

		spinner2.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v){
				tagManager(0, 0);
				logData();
				tagListDialog(false, spinnerlist2, 2);
			}

		});

		spinner3.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v){
				tagManager(0, 0);
				logData();
				tagListDialog(false, spinnerlist3, 3);
			}

		});
	}
  

   private AlertDialog mOutOfMemoryAlertDialog;
  /**
   * Shows the shared out-of-memory dialog unless it is already visible; any exception while
   * showing is ignored so the caller carries on.
   */
  public void onOutOfMemory() {
    
    try {
      if(!mOutOfMemoryAlertDialog.isShowing()){
          mOutOfMemoryAlertDialog.show();
      }
    } catch (Exception e) {
    }
  }

	/**
	 * Asks for confirmation; on OK the scrap is deleted by id and, only if the DAO reports
	 * success, HomeSearchActivity opens and this screen closes. Otherwise the dialog closes and
	 * the screen stays.
	 */
	private void deleteScrap() {
		mDeleteDialog.setTitle(R.string.dialog_delete_title);
    mDeleteDialog.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          // OKなら削除
          public void onClick(DialogInterface di, int whichButton) {
            if (mScrapDao.deleteById(getIntentScrapId)) {
              Intent intent = new Intent(TextManageActivity.this, HomeSearchActivity.class);
              startActivity(intent);
              finish();
              return;
            }
          }
        });
    mDeleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      // CancelならDialogを閉じる
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
      }
    });
    mDeleteDialog.create();
    mDeleteDialog.show();
		
	}

	/**
	 * Saves the edited title and the three tag slots, then returns to DetailActivity. The scrap is
	 * re-read first, so the fields this screen does not edit keep their stored values.
	 */
	private void okButton() {
		logData();
		mScrap = mScrapDao.findById(getIntentScrapId);
		mScrap.setTitle(title.getText().toString());
		int[] taglist = {0,0,0};
		// Each marked index gives its tag id to the slot of its mark; a slot without a mark keeps
		// 0. Example: marks [0,2,0,1] put the id at index 3 in slot 1 and the id at index 1 in
		// slot 2. If a mark occurs twice, the later index wins.
		for(int i = 0 ; i < tagList.size() ; i++) {
			if(tagManagerList[i] == 1){
				taglist[0] = Integer.parseInt(tagList.get(i).getId().toString());
			} 
			if(tagManagerList[i] == 2){
				taglist[1] = Integer.parseInt(tagList.get(i).getId().toString());
			} 
			if(tagManagerList[i] == 3){
				taglist[2] = Integer.parseInt(tagList.get(i).getId().toString());
			} 
		}
	
		mScrap.setTagfirst(taglist[0]);
		mScrap.setTagsecond(taglist[1]);
		mScrap.setTagthird(taglist[2]);
		mScrapDao.save(mScrap);
		Intent  intent = new Intent(TextManageActivity.this,DetailActivity.class);
		intent.putExtra( "ScrapId", getIntentScrapId);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets marks in tagManagerList from the scrap's three saved tag ids. With flag true it first
	 * starts a fresh array, re-reads the scrap and shows its title; with false it adds to the
	 * current marks from the current scrap.
	 */
	private void scrapDataSet(boolean flag) {
		if (flag) {
			tagManagerList = new int[tagList.size()];
			mScrap = mScrapDao.findById(getIntentScrapId);
			title.setText(mScrap.getTitle());
		}

		int i, j;
		taglist = new int[] { 0, 0, 0 };
		taglist[0] = mScrap.getTagfirst();
		if (taglist[0] != 0) {
			// Finds the tagList index holding that id; j starts at 0, so an id that is not found
			// marks index 0.
			for (j = 0, i = 0; i < tagList.size(); i++) {
				if (taglist[0] == tagList.get(i).getId()) {
					j = i;
					break;
				}
			}
			tagManagerList[j] = 1;
		}

		taglist[1] = mScrap.getTagsecond();
		if (taglist[1] != 0) {
			for (j = 0, i = 0; i < tagList.size(); i++) {
				if (taglist[1] == tagList.get(i).getId()) {
					j = i;
					break;
				}
			}
			tagManagerList[j]=2;
		}

		taglist[2] = mScrap.getTagthird();
		if (taglist[2] != 0) {
			for (j = 0, i = 0; i < tagList.size(); i++) {
				if (taglist[2] == tagList.get(i).getId()) {
					j = i;
					break;
				}
			}
			tagManagerList[j] = 3;
		}
	}

	private void logData() {
		StringBuffer str1 = new StringBuffer();
		StringBuffer str2 = new StringBuffer();
		StringBuffer strSpi1 = new StringBuffer();
		StringBuffer strSpi2 = new StringBuffer();
		StringBuffer strSpi3 = new StringBuffer();
		for (int i = 0; i < tagManagerList.length; ++i) {
			str1.append(i + " ");
			str2.append(tagManagerList[i] + " ");
		}
		for (int i = 0; i < spinnerlist1.size(); ++i) {
			strSpi1.append(String.valueOf(spinnerlist1.get(i)) + " ");
		}

		for (int i = 0; i < spinnerlist2.size(); ++i) {
			strSpi2.append(String.valueOf(spinnerlist2.get(i)) + " ");
		}

		for (int i = 0; i < spinnerlist3.size(); ++i) {
			strSpi3.append(String.valueOf(spinnerlist3.get(i)) + " ");
		}
	}

	/**
	 * Moves slot spinnernum's mark to the listnum-th entry of that slot's list, then rebuilds all
	 * three lists. spinnernum 0 changes no mark; listnum 0 only clears the slot's mark, so
	 * okButton will save 0 for that slot.
	 */
	private void tagManager(int spinnernum, int listnum) {
		int realnum = 0;
		int count = 0;
		tagList = mTagDao.findAll();
		if (spinnernum != 0) {
			logData();
			if (listnum != 0) {
				// タグの数だけfor文で回す
				// 選択されたタグの配列ナンバーを調べる
				for (int i = 1; i < tagList.size(); i++) {
					if ((tagManagerList[i] != spinnernum)
							&& (tagManagerList[i] != 0)) {
						realnum++;
					} else {
						count++;
						if (count == listnum) {
							realnum += listnum;
							break;
						}
					}
				}
				// The old mark is cleared only after the search, since the search counts it among
				// this slot's entries; afterwards the slot holds a single mark.
				for (int i = 1; i < tagList.size(); i++) {
					if (tagManagerList[i] == spinnernum) {
						tagManagerList[i] = 0;
						break;
					}
				}
				tagManagerList[realnum] = spinnernum;
			} else {
				for (int i = 1; i < tagList.size(); i++) {
					if (tagManagerList[i] == spinnernum) {
						tagManagerList[i] = 0;
						break;
					}
				}
			}
		}
		// The lists are refilled with the same rule initSpinnerTag uses.
		spinnerlist1.clear();
		spinnerlist2.clear();
		spinnerlist3.clear();
		// setspiner共通の表示リストを作成する
		// 0 はOff 1 = tag1設定 2 = tag2設定 3 = tag3設定
		for (int i = 0; i < tagList.size(); i++) {
			// Tag設定されてなければ全リストに追加
			if (tagManagerList[i] == 0) {
				spinnerlist1.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
				spinnerlist2.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
				spinnerlist3.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
			} else if (tagManagerList[i] == 1) {
				spinnerlist1.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
			} else if (tagManagerList[i] == 2) {
				spinnerlist2.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
			} else if (tagManagerList[i] == 3) {
				spinnerlist3.add(Integer.parseInt(tagList.get(i).getId()
						.toString()));
			}

		}
		logData();

	}

	/**
	 * Opens one of two dialogs. With all true it lists every tag after index 0 and offers creating
	 * or deleting a tag; otherwise it lists the tags whose ids are in tagIds, titled for slot
	 * spinnernum, and a pick sets that button's label and moves the mark through tagManager.
	 */
	public void tagListDialog(boolean all, ArrayList<Integer> tagIds,final int spinnernum) {
		listTag = mTagDao.findAll();
		listposition = 0;
		AlertDialog.Builder ad = null;
		if (all) {
			// Index 0 is left out, so dialog position p is listTag index p + 1.
			CharSequence[] items = new CharSequence[listTag.size() - 1];
			for (int i = 1; i < listTag.size(); i++) {
				items[i - 1] = listTag.get(i).getTagName();
			}
			ad = new AlertDialog.Builder(TextManageActivity.this).setTitle(
			R.string.tag_modify_title).setSingleChoiceItems(items, 0,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int position) {
					// Only records the pick; the delete button reads it.
					listposition = position;
				}
			});

			ad.setPositiveButton(R.string.new_tag,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int position) {
							dialog.cancel();
							newCreateTag();
							listposition = 0;
						}
					});

			ad.setNeutralButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								int id) {
							// With only the first tag there is nothing to delete: an error, as on Home.
							if (listTag.size() <= 1) {
								new AlertDialog.Builder(TextManageActivity.this).setTitle(R.string.error_no_tag)
										.setPositiveButton(R.string.ok, null).show();
								return;
							}
							// Adds back the 1 for the row left out of the list.
							mTag = listTag.get(listposition + 1);
							AlertDialog.Builder ad = new AlertDialog.Builder(
									TextManageActivity.this)
									.setTitle(
											mTag.getTagName()
													+ " "
													+ getString(R.string.tag_delete_dialog_title))
									.setPositiveButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog2,
														int position) {

													// Confirmed deletion clears every slot mark from
													// index 1 and resets the three labels to the name of
													// the tag with code "0" before the background task
													// deletes the tag; the slot lists are rebuilt on the
													// next button press.
													for (int i = 1; i < tagManagerList.length; i++) {
														tagManagerList[i] = 0;
													}
													spinner1.setText(mTagDao.findByCode("0").getTagName());
													spinner2.setText(mTagDao.findByCode("0").getTagName());
													spinner3.setText(mTagDao.findByCode("0").getTagName());
													TagDeleteAsyncTask mTDATask = new TagDeleteAsyncTask(TextManageActivity.this,
															null);
													mTDATask.execute(mTag
															.getId());
													dialog2.cancel();
													// Closes the all-tags dialog as well.
													dialog.dismiss();
												}
											})
									.setNeutralButton(
											R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							mDialogDetele = ad.create();
							mDialogDetele.setOnKeyListener(new DialogInterface.OnKeyListener() {
								// ダイアログ上でキーが押された場合のリスナ
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {

									return false;
								}
							});
							mDialogDetele.show();
						}
					});
		} else {
			// tagIds holds ids only, so each label is read back from the database.
			int listsize = tagIds.size();
			CharSequence[] items = new CharSequence[listsize];
			logData();
			for (int i = 0; i < listsize; i++) {
				// Labels follow the order of tagIds, so the dialog position is the entry number
				// tagManager expects.
				items[i] = mTagDao.findById(tagIds.get(i).longValue()).getTagName();
			}
			// Any spinnernum other than 1 or 2 gets the third slot's title.
			int titleId = 0;
			if (spinnernum == 1) {
				titleId = R.string.tag_1;
			} else if (spinnernum == 2) {
				titleId = R.string.tag_2;
			} else {
				titleId = R.string.tag_3;
			}
			ad = new AlertDialog.Builder(TextManageActivity.this).setTitle(titleId).setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {

					if (spinnernum == 1) {
						spinner1.setText(items[position]);
					}
					if (spinnernum == 2) {
						spinner2.setText(items[position]);
					}
					if (spinnernum == 3) {
						spinner3.setText(items[position]);
					}
					tagManager(spinnernum, position);
					dialog.dismiss();
				}
			});
		}
		mDialog = ad.create();
		// Returning false leaves every key press to the dialog's default handling.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {

				return false;
			}
		});
		mDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				return super.onKeyDown(keyCode, event);
			} else {
				Intent intent = new Intent(TextManageActivity.this,
						DetailActivity.class);
				intent.putExtra("ScrapId", getIntentScrapId);
				startActivity(intent);
				finish();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Asks for a new tag name. An empty name, or one the DAO already has, shows an error whose OK
	 * reopens the all-tags dialog, as cancel does. Only the exact empty string counts as empty, so
	 * a name of spaces passes. A valid name is saved as an orange tag and the tag arrays are
	 * rebuilt for the longer list.
	 */
	public void newCreateTag() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialognewnote,(ViewGroup) findViewById(R.id.dialognewnote));
		tagName = (EditText) (layout.findViewById(R.id.dialogtitleedit));
		tagName.setHint(R.string.new_tag_dialog_hint);
		TextView tagMsg = (TextView) (layout.findViewById(R.id.dialogtitle));
		tagMsg.setText(R.string.new_tag_dialog_comment);
		new AlertDialog.Builder(this)
		.setTitle(R.string.new_tag_dialog_title)
		.setView(layout)
		.setPositiveButton(R.string.create_tag,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				if (tagName.getText().toString().equals("")) {
					new AlertDialog.Builder(TextManageActivity.this)
					.setTitle(
							R.string.msg_tag_null)
							.setNeutralButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.dismiss();
											tagListDialog(true, null, 0);
										}
									}).show();

				} else if(mTagDao.searchTagName(tagName.getText().toString())) {
					new AlertDialog.Builder(TextManageActivity.this)
					.setTitle(
							R.string.error_tag_double)
							.setNeutralButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.dismiss();
											tagListDialog(true, null, 0);
										}
									}).show();
				} else {
					mTag = new TagData();
					mTag.setColor(TagData.TAG_ORANGE);
					mTag.setTagName(tagName.getText().toString());
					// The new tag's number is the tag count read before it is saved.
					mTag.setTagnum(mTagDao.getCount());
					// The id comes from the copy the DAO returns on save.
					mTag.setId(mTagDao.save(mTag).getId());
					tagList = mTagDao.findAll();
					tagCodeList = new int[tagList.size()];
					for(int i = 0; i < tagList.size(); i++) {
						tagCodeList[i] = tagList.get(i).getCode();
					}
					// A fresh mark array drops any unsaved spinner choices. initSpinnerTag then
					// restores the marks saved on the scrap, sized to the new tag count; the title
					// being edited is kept.
					String editedTitle = title.getText().toString();
					tagManagerList = new int[tagList.size()];
					initSpinnerTag();
					title.setText(editedTitle);
					dialog.dismiss();
				}
			}
		}).setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				tagListDialog(true, null, 0);
			}
		}).show();
	}

	/**
	 * Rebuilds everything from the saved scrap: marks and title through scrapDataSet, button
	 * labels from the three saved ids (the name of the tag with code "0" when an id is 0), and
	 * fresh slot lists.
	 */
	private void initSpinnerTag() {
		scrapDataSet(true);
		if (taglist[0] != 0) {
			spinner1.setText(mTagDao.findById(
					Long.valueOf(taglist[0])).getTagName());
		} else {
			spinner1.setText(mTagDao.findByCode("0").getTagName());
		}
		if (taglist[1] != 0) {
			spinner2.setText(mTagDao.findById(
					Long.valueOf(taglist[1])).getTagName());
		} else {
			spinner2.setText(mTagDao.findByCode("0").getTagName());
		}
		if (taglist[2] != 0) {
			spinner3.setText(mTagDao.findById(
					Long.valueOf(taglist[2])).getTagName());
		} else {
			spinner3.setText(mTagDao.findByCode("0").getTagName());
		}

		spinnerlist1 = new ArrayList<Integer>();
		spinnerlist2 = new ArrayList<Integer>();
		spinnerlist3 = new ArrayList<Integer>();
		spinnerlist1.clear();
		spinnerlist2.clear();
		spinnerlist3.clear();
		if(tagManagerList != null ){
			// A free tag goes into all three lists, a marked tag only into its own slot's list.
			for (int i = 0; i < tagList.size(); i++) {
				if (tagManagerList[i] == 0) {
					spinnerlist1.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
					spinnerlist2.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
					spinnerlist3.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
				} else if (tagManagerList[i] == 1) {
					spinnerlist1.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
				} else if (tagManagerList[i] == 2) {
					spinnerlist2.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
				} else if (tagManagerList[i] == 3) {
					spinnerlist3.add(Integer.parseInt(tagList.get(i).getId()
							.toString()));
				}
			}
		}

	}

	public class spinnerData {
		int tagid;
		int spinnerNum;
	}

}
