/*
 * Shows a list of scraps: every scrap, the scraps found for one tag id, or an empty list, chosen
 * from the intent extras read in onCreate. Each onResume reloads scrapList through ScrapDao and
 * builds a fresh ScrapAdapter over it. scrapList and the adapter's items are read by the same row
 * index, so each change clears the adapter and refills it from a fresh load. In sortable mode rows
 * can be dragged, which swaps stored scrap numbers, or deleted through a confirm dialog. A long
 * press sets a scrap's first tag, and a tap opens DetailActivity and closes this screen.
 */
package jp.qualevel.anywherescannerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.anywherescannerfree.dao.ScrapDao;
import jp.qualevel.anywherescannerfree.dao.TagDao;
import jp.qualevel.anywherescannerfree.model.ScrapData;
import jp.qualevel.anywherescannerfree.model.TagData;
import jp.qualevel.anywherescannerfree.task.ImageViewAsyncTask;
import jp.qualevel.anywherescannerfree.util.Common;
import jp.qualevel.anywherescannerfree.util.Logger;
import jp.qualevel.anywherescannerfree.view.SortableListView;

/*****************************************************************************
 * ChildDisplayActivity
 *****************************************************************************/
public class ChildDisplayActivity extends Activity{

    /*********************************************************************
     * Constant
     *********************************************************************/
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    
    /*********************************************************************
     * Private Field
     *********************************************************************/

    /** The SortableListView showing the scraps. */
    private SortableListView listView;
    /** The adapter for listView. */
    private ScrapAdapter adapter;
    private ScrapData mScrap;
    /** arraylist **/
    private List<ScrapData> scrapList;
    /** dao **/
    private TagDao mTagDao;
    private ScrapDao mScrapDao;
    /** tagdata idNumbers **/
    private Long           tagid = 0L;
    /**
     * Row to scroll to on resume, taken from the intent; DetailActivity receives the tapped row's
     * index under the same key.
     */
    private int position = 0;
    /**
     * When true, scraplistupdate loads every scrap instead of searching by tagid.
     */
    private boolean allflag = false;
    /**
     * INVALID_POSITION means no row is being dragged; otherwise the row at this index is drawn
     * invisible.
     */
    private int mDraggingPosition = AdapterView.INVALID_POSITION;
    /**
     * 1, the default, makes the list sortable and shows the drag handle and delete button on each
     * row; any other value hides both.
     */
    private int sort_and_delete = 1;
    /**
     * One builder is shared by every row's delete button; each click sets its title and buttons
     * again before showing it.
     */
    private AlertDialog.Builder mDialog = null;
    private AlertDialog mSettingDialog = null;
    /**
     * When true, no scraps are loaded and the list gets a translucent black background instead of
     * white.
     */
    private boolean nothingflag = false;

    /*************************************************************************
     * onCreate
     * @param savedInstanceState
     ************************************************************************/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display);
        mTagDao = new TagDao(getApplicationContext());
        mScrapDao = new ScrapDao(getApplicationContext());
        mScrap = new ScrapData();
        Intent intent = getIntent();
        // Missing extras fall back to these defaults: tag 0, not all, sortable, not empty, row 0.
        tagid = intent.getLongExtra("tagid", 0L);
        allflag = intent.getBooleanExtra("allflag", false);
        sort_and_delete = intent.getIntExtra("sort_and_delete", 1);
        nothingflag = intent.getBooleanExtra("nothingflag", false);
        position = intent.getIntExtra("position", 0);
        mDialog = new AlertDialog.Builder(this);
    }

    /*************************************************************************
     * onStart
     ************************************************************************/
    public void onStart() {
        super.onStart();
    }

    /*************************************************************************
     * onResume
     ************************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        scraplistupdate();
        // A new adapter is built on every resume over the list just loaded, so returning here
        // shows the current stored data.
        adapter = new ScrapAdapter(this,0,scrapList);
        listView = (SortableListView)findViewById(R.id.ListView);
        if (nothingflag) {
            listView.setBackgroundColor(0xaa000000);
        } else {
            listView.setBackgroundColor(Color.WHITE);
        }
        if (sort_and_delete == 1) {
            listView.setSortable(true);
            listView.invalidateViews();
        } else {
            listView.setSortable(false);
            listView.invalidateViews();
        }
        listView.setDragListener(new DragListener());
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);
        // Restores the scroll to the row given in the intent.
        listView.setSelection(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer view are ignored; any other row opens its scrap by id.
                if (view.getId() != R.id.Footer) {
                    Intent intent = new Intent(ChildDisplayActivity.this, DetailActivity.class);
                    intent.putExtra("ScrapId", scrapList.get(position).getId());
                    intent.putExtra("tagid", tagid);
                    intent.putExtra("position", position);
                    startActivity(intent);
                    finish();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int listposition,
                    long id) {
                tagSetting(listposition);
                return true;
            }
        });
    }

    private void tagSetting(final int listposition) {
        final List<TagData> listTag= mTagDao.findAll();
        // The first tag from findAll is left out of the choices, so choice i maps to listTag index
        // i+1. With tags [A, B, C] the dialog lists B and C, and picking index 1 applies C.
        // findAll must return at least one tag for this array size to be valid.
        CharSequence[] items = new CharSequence[listTag.size() - 1];
        for (int i = 1;i < listTag.size(); i++) {
            items[i-1] = listTag.get(i).getTagName();
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
            .setTitle(R.string.msg_dialog_tagsetting)
            .setSingleChoiceItems(
                items,
                0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // The scrap is read fresh from the DAO by the row's id, and the tag change
                        // is made on that copy.
                        ScrapData mScrapTagSet = mScrapDao.findById(scrapList.get(listposition).getId());
                        // The picked tag becomes the first tag. If the same id already sits in the
                        // second slot, that slot is cleared to 0; otherwise the third slot is
                        // checked, so the tag is not stored twice. Example: with second=7, picking
                        // 7 gives first=7 and second=0.
                        int tagSetId = Integer.parseInt(listTag.get(position + 1).getId().toString());
                        mScrapTagSet.setTagfirst(tagSetId);
                        if (mScrapTagSet.getTagsecond() == tagSetId) {
                            mScrapTagSet.setTagsecond(0);
                        } else if (mScrapTagSet.getTagthird() == tagSetId) {
                            mScrapTagSet.setTagthird(0);
                        }
                        mScrapDao.save(mScrapTagSet);
                        // Clearing the adapter before the reload and then adding each loaded scrap
                        // keeps the adapter rows aligned with scrapList, which getView and the
                        // click handlers index directly.
                        adapter.clear();
                        scraplistupdate();
                        for (int i = 0; i < scrapList.size(); i++) {
                            adapter.add(scrapList.get(i));
                        }
                        listView.invalidateViews();
                        if (mSettingDialog != null) {
                            mSettingDialog.dismiss();
                        }
                    }
                })
            .setNeutralButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mSettingDialog != null) {
                            mSettingDialog.dismiss();
                        }
                    }
                });
        // The dialog is kept in mSettingDialog so both the choice handler and the cancel handler
        // can dismiss it.
        mSettingDialog = ad.create();
        mSettingDialog.show();
    }

    /*********************************************************************
     * scrapupdate
     ********************************************************************/
    private void scraplistupdate() {
        // scrapList is replaced by a new list, not emptied, so the adapter keeps the list it was
        // built with; with nothingflag set the new list stays empty.
        scrapList = new ArrayList<ScrapData>();
        if (!nothingflag) {
            if (allflag) {
                scrapList = mScrapDao.findAll();
            }else {
                // Otherwise the scraps come from a tag search on tagid with the "desc" order
                // argument.
                scrapList = mScrapDao.tagsearch(tagid, null, "desc", ScrapDao.SEARCH_NORMAL, 1, 1);
            }
        }
    }

    class DragListener extends SortableListView.SimpleDragListener {

        @Override
        public int onStartDrag(int itemIndex) {
            // Recording the index makes getView draw that row invisible until onStopDrag;
            // returning itemIndex starts the drag at the same row.
            mDraggingPosition = itemIndex;
            listView.invalidateViews();
            return itemIndex;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            // Negative or unchanged positions leave everything as it is and keep the drag at
            // positionFrom.
            if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo) {
                return positionFrom;
            }
            // The adapter item is moved first for the display. The stored scrapnum values of the
            // two rows are then swapped, read from scrapList before the reload replaces it.
            // Example: dragging row 2 with scrapnum 5 onto row 3 with scrapnum 4 saves row 2's
            // scrap as 4 and row 3's as 5.
            ScrapData scrapData = adapter.getItem(positionFrom);
            adapter.remove(scrapData);
            adapter.insert(scrapData, positionTo);
            int tmpNum = scrapList.get(positionFrom).getScrapnum();
            ScrapData sortScrap = scrapList.get(positionFrom);
            sortScrap.setScrapnum(scrapList.get(positionTo).getScrapnum());
            mScrapDao.save(sortScrap);
            sortScrap = scrapList.get(positionTo);
            sortScrap.setScrapnum(tmpNum);
            mScrapDao.save(sortScrap);
            // The reload comes after both saves so scrapList holds the stored numbers; the
            // returned positionTo becomes the new dragging row.
            scraplistupdate();
            listView.invalidateViews();
            mDraggingPosition = positionTo;
            return positionTo;
        }

        @Override
        public boolean onStopDrag(int itemIndex, int positionToInsert) {
            // Clearing the index makes every row visible again.
            mDraggingPosition = AdapterView.INVALID_POSITION;
            listView.invalidateViews();
            return super.onStopDrag(itemIndex, positionToInsert);
        }
    }

    /** Adapter**/
    public  class ScrapAdapter extends ArrayAdapter<ScrapData>{

        private LayoutInflater mInflater;
        private Context mContext;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The scrap for the delete handler comes from scrapList, while the displayed fields
            // come from getItem, so both must hold the same order.
            final  ScrapData scrap_item = scrapList.get(position);
            // Recycled rows are reused; only a missing view is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listimage, null);
            }


            // Visibility is set in both branches because a recycled view may still carry the state
            // of another row.
            if (mDraggingPosition == position) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            ImageView imgDragger = (ImageView) convertView.findViewById(R.id.dragger);
            imgDragger.setVisibility(View.GONE);
            ImageButton imgBtnListDelete = (ImageButton) convertView.findViewById(R.id.imgButtonListDelete);
            if (listView.isSortable()) {
                imgDragger.setVisibility(View.VISIBLE);
                imgBtnListDelete.setVisibility(View.VISIBLE);
            }  else {
                imgDragger.setVisibility(View.GONE);
                imgBtnListDelete.setVisibility(View.GONE);
            }

            ScrapData item = getItem(position);

            //pagenumber(Hidden)
            TextView pageNumber = (TextView) convertView.findViewById(R.id.pagenumber);
            pageNumber.setVisibility(View.GONE);

            //show text
            final TextView title = (TextView) convertView.findViewById(R.id.listtitletext);
            title.setText(item.TitleCut());

            //show image
            ImageView image = (ImageView)convertView.findViewById(R.id.imageimage);
            // The image view is tagged with the scrap id as a string, and a new ImageViewAsyncTask
            // is then started for that id on every getView call.
            image.setTag(Long.toString(item.getId()));
            ImageViewAsyncTask imageAsync = new ImageViewAsyncTask(image, mContext);
            imageAsync.execute(item.getId());

            //show tagname
            TextView name = (TextView) convertView.findViewById(R.id.listtagtext);
            name.setText(Common.taglist(item, mTagDao));

            //show comment text
            TextView comment = (TextView) convertView.findViewById(R.id.listtexttext);
            comment.setText(item.MemoCut());

            //show date
            TextView date = (TextView) convertView.findViewById(R.id.listdatetext);
            date.setText(item.getUpdatedAtDateFormart("yyyy/MM/dd HH:mm"));

            imgBtnListDelete.setOnClickListener(new  View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        mDialog.setTitle(R.string.dialog_delete_title);
                        mDialog.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                    // OKが押された時
                                @Override
                                public void onClick(DialogInterface di, int whichButton) {
                                    // The list is refilled from a fresh load only when deleteById
                                    // reports success; it is redrawn either way.
                                    if (mScrapDao.deleteById(scrap_item.getId())) {
                                        adapter.clear();
                                        scraplistupdate();
                                        for (int i = 0; i < scrapList.size(); i++) {
                                            adapter.add(scrapList.get(i));
                                        }
                                    }
                                    listView.invalidateViews();
                                }
                            });
                        mDialog.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss(); 
                            }
                        });
                        mDialog.create();
                        mDialog.show();
                    } catch (Exception e) {
                        // Any exception while building or showing the dialog is logged, and the
                        // click otherwise does nothing.
                        Logger.e("delete dialog error!: "+e.getMessage());
                    }
                }
            });
            return convertView;
        }
        /**
         * The layout id passed to ArrayAdapter is 0; getView inflates listimage itself and never
         * calls super.getView.
         */
        public ScrapAdapter(Context context,int layout, List<ScrapData> objects) {
            super(context, layout, objects);
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }
}
