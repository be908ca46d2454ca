/*
 * Shows a bitmap fitted to the window area and lets the user drag it and pinch-zoom it between 1x
 * and 5x. The state shared by all methods is the image centre (imageX, imageY), the zoom factor
 * perZoomImage, and BitmapWH, the fitted size at zoom 1; onDraw places the image from these three
 * values alone. onTouchEvent begins a drag only when a press lands on the image. While dragging,
 * moves go to touchImageMove, and a second finger switches it into zoom mode. touchImageMove then
 * either pans the centre within a clamping rectangle or rescales around the offset recorded when
 * the pinch began. setBitmap must run before any draw or touch, since those read mBitmap and the
 * fitted size.
 */
package jp.qualevel.anywherescannerfree.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.qualevel.anywherescannerfree.util.Common;

/**
 * This View class supported zooming and dragging image.
 */
public class ImageZoomView extends View {
	
	private Bitmap mBitmap;    //現在表示するイメージ
	
	private boolean draggable  = false ;   // image draggable flag
	private boolean zoomMode   = false ;   // image zoom mode flag

	/** オリジナル画像を１とした時の拡大・縮小率 */
	private float perZoomImage = 1;

	/**
	 * Stored divided by the zoom at pinch start, so newDistance/orgDistance gives an absolute
	 * zoom. Example: at zoom 2 with fingers 200 apart it stores 100, and spreading them to 300
	 * gives zoom 3.
	 */
	private float orgDistance  = 0 ;   // 2touch したときの長さ
	private float newDistance  = 0 ;
	private float minPercent   = 1 ;   // image zoom min percent
	private float maxPercent   = 5 ;   // image zoom max percent
	private Point BitmapWH = new Point(0, 0);

	/** ビットマップを表示するDrawable */
	private Drawable mBitmapDrawable;

	private Canvas mCanvas ;  //キャッシュ用
	
	/**
	 * Field initialisers run before the constructor body, so the density is available when init
	 * subtracts the scaled margin.
	 */
	private float scale = getContext().getResources().getDisplayMetrics().density;
	
	private boolean width_or_height = false;	//縦・横どちらの長さを優先するか 
	
	private int windowWidth;
	private int windowHeight;

	private AlertDialog mOutOfMemoryAlertDialog;	//OOMダイアログ

	
	public ImageZoomView(final Context context) {
		super(context);
		init(context);
	}

	public ImageZoomView(final Context context, final AttributeSet attr) {
		super(context, attr);
		init(context);

	}
	
	
	/**
	 * 画像をセットする
	 * @param bmp
	 */
	public void setBitmap(final Bitmap bmp){
		//うまく読み込めなかったときにOOMとする
		try {
			// The first copy keeps the source config. On OutOfMemoryError it retries as RGB_565 at
			// 2 bytes per pixel. A second failure shows the dialog and returns with mBitmap
			// unchanged.
			System.gc();
			//オリジナルなbitmapを表示
			mBitmap = bmp.copy(bmp.getConfig(),true);
		} catch (OutOfMemoryError e) {
			try {
				System.gc();
				//オリジナルなbitmapを表示(デフォルトのビットマップの表示形式を変更)
				mBitmap = bmp.copy(Bitmap.Config.RGB_565, true);
			} catch (OutOfMemoryError e2) {
				onOutOfMemory(); // OOM
				return;
			}
		}
		mCanvas = new Canvas(mBitmap);
		// 初期値は中央
		imageX = windowWidth / 2;
		imageY = windowHeight / 2;

		// 処理済み画像の拡大率
		perZoomImage = 1;
		
		// Compares aspect ratios to choose the side that fills the view. Example: a 1000x500 image
		// (2.0) in a 480x674 area (about 0.71) is fitted to 480x240.
		if(((float)mBitmap.getWidth()/(float)mBitmap.getHeight())>= ((float)windowWidth/(float)windowHeight) ){
			//指定画像が端末画像よりも横に大きい、それを優先かつセンター表示
			width_or_height		= false;
			//bitmapサイズをViewサイズに合わせる
			BitmapWH.x = windowWidth;
			BitmapWH.y = (int)( ((float)windowWidth * (float) mBitmap.getHeight())/(float) mBitmap.getWidth() );
			
		} else {
			//指定画像が端末画像よりも縦に大きい、それを優先
			width_or_height		= true;
			//bitmapサイズをViewサイズに合わせる
			BitmapWH.x = (int)( ((float)(windowHeight * mBitmap.getWidth()))/ (float)mBitmap.getHeight());
			BitmapWH.y = windowHeight;
		}
		// 表示更新
		postInvalidate();
		
	}
	
	/**
	 * 処理の初期設定を行う。
	 * @param context
	 */
	public void init(final Context context) {  
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog((Activity)context);

		windowWidth  = Common.getWINDOWSIZE_WIDTH(context);
		//タイトルバーとボタンスペース分を引いた高さ
		windowHeight = (int)(Common.getWINDOWSIZE_HEIGHT(context)-(50+76)*scale);
		// 初期値は中央
		imageX = windowWidth / 2;
		imageY = windowHeight / 2;
	}

	/**
	 * メモリ不足時の処理
	 */
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
			}
		} catch (Exception e) {}
	}
	

	
	@Override
	protected void onDraw(final Canvas canvas) {
		// 指定した画像を拡大率に合わせて拡大・縮小し、中心座標に配置する
		mBitmapDrawable = new BitmapDrawable( mBitmap );
		// Bounds are the centre plus or minus half the fitted size times the zoom. Example:
		// 480x240 at zoom 2 centred on (240,337) gives left -240, top 97, right 720 and bottom
		// 577.
		mBitmapDrawable.setBounds( (int)( imageX-BitmapWH.x*perZoomImage/2 ) , (int)( imageY-BitmapWH.y*perZoomImage/2 ) , (int)( imageX-BitmapWH.x*perZoomImage/2+BitmapWH.x*perZoomImage ), (int)( imageY-BitmapWH.y*perZoomImage/2+BitmapWH.y*perZoomImage ));
		mBitmapDrawable.draw(canvas);

	}

	
	private float imageX;
	private float imageY;
	private PointF touchPoint;
	private float [] touchXY;
	/**
	 * windowWidth and windowHeight are still 0 when this initialiser runs, so it starts as {0,0};
	 * it is replaced at each pinch start.
	 */
	float [] imageLogXY ={windowWidth/2,  windowHeight/2};
	private Rect mRect = new Rect(0, 0, 0, 0);

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		touchXY = new float[] { event.getX() ,  event.getY() } ;

		// The hit test uses the bounds currently drawn, so a press outside the image starts
		// nothing.
		if(!draggable && touchXY[0]>=imageX-BitmapWH.x*perZoomImage/2 && touchXY[0]<=imageX+BitmapWH.x*perZoomImage/2    
			&& touchXY[1]>=imageY-BitmapWH.y*perZoomImage/2  && touchXY[1]<=imageY+BitmapWH.y*perZoomImage/2 ){
			switch( event.getAction() & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN: 
				touchPoint = new PointF( event.getX() , event.getY());
				draggable = true;
			break;
			default: 
			break;
			}
		}else if(draggable){
			switch( event.getAction() & MotionEvent.ACTION_MASK ) {
			// Lifting any finger ends both dragging and zoom mode; the next gesture has to begin
			// with a press on the image.
			case MotionEvent.ACTION_POINTER_UP: 
			case MotionEvent.ACTION_UP: 
				touchImageUp(event);
				draggable = false;
			break;
			case MotionEvent.ACTION_MOVE:
				touchImageMove(event);
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Both branches give the same value at zoom 1.
				if(perZoomImage==1) orgDistance = getDistance(event) ;
				else 				orgDistance = getDistance(event)/perZoomImage;

				// Offset of the image centre from the window centre at pinch start, per unit of zoom,
				// used to place the centre while zooming.
				imageLogXY = new float[] { (windowWidth/2-imageX)/perZoomImage , (windowHeight/2-imageY)/perZoomImage };
				touchImageZoom(event);
				break ;
			default: 
			break;
			}
		}
		invalidate();
		return true;
	}

	/**
	 * Event of Image move.
	 * @param event motionevent
	 */
	private void touchImageMove(final MotionEvent event) {
		if(!zoomMode){
			//移動中だけ動かせる範囲を指定
			if(!width_or_height) {
				// At zoom 1 the horizontal range collapses to the view centre. Vertically, an
				// image taller than the view may move only while it still covers the view: with
				// height 600 and scaled height 800, the centre stays within 200..400. A shorter
				// image must stay fully inside the view.
				if(getHeight()/2-BitmapWH.y*perZoomImage/2 < 0) {
					mRect = new Rect( (int)(getWidth()/2 - ( getWidth()*(perZoomImage-1.0) )/2.0), (int) ( getHeight()/2  + ( getHeight()/2-BitmapWH.y*perZoomImage/2)), (int)(getWidth()/2  + (getWidth()*(perZoomImage-1.0))/2.0), (int) ( getHeight()/2  - ( getHeight()/2-BitmapWH.y*perZoomImage/2)));
				} else {
					mRect = new Rect( (int)(getWidth()/2 - ( getWidth()*(perZoomImage-1.0) )/2.0), (int) ( getHeight()/2  - ( getHeight()/2-BitmapWH.y*perZoomImage/2)), (int)(getWidth()/2  + (getWidth()*(perZoomImage-1.0))/2.0), (int) ( getHeight()/2  + ( getHeight()/2-BitmapWH.y*perZoomImage/2)));
				}
			} else if(getWidth()/2-BitmapWH.x*perZoomImage/2 < 0) {
				mRect = new Rect( (int) ( getWidth()/2  + ( getWidth()/2-BitmapWH.x*perZoomImage/2)), (int)(getHeight()/2 - ( getHeight()*(perZoomImage-1.0) )/2.0), (int) ( getWidth()/2  - ( getWidth()/2-BitmapWH.x*perZoomImage/2)), (int)(getHeight()/2  + (getHeight()*(perZoomImage-1.0))/2.0));
			} else {
				mRect = new Rect( (int) ( getWidth()/2  - ( getWidth()/2-BitmapWH.x*perZoomImage/2)), (int)(getHeight()/2 - ( getHeight()*(perZoomImage-1.0) )/2.0), (int) ( getWidth()/2  + ( getWidth()/2-BitmapWH.x*perZoomImage/2)), (int)(getHeight()/2  + (getHeight()*(perZoomImage-1.0))/2.0));
			}
			float x = event.getX();
			float y = event.getY();
			// The centre the drag would produce; it is compared with mRect before being applied.
			float orgX = imageX  + ( x - touchPoint.x );
			float orgY = imageY  + ( y - touchPoint.y );

			// if文でimageViewの画面の範囲を超えているかどうかのチェック
			if( orgX < mRect.left  ) {
				imageX = mRect.left;
			} else if( orgX > mRect.right  ) {
				imageX = mRect.right  ;
			} else {
				imageX +=  x - touchPoint.x ;
			}
			
			if( orgY < mRect.top  ) {
				imageY = mRect.top;
			} else if( orgY > mRect.bottom  ) {
				imageY = mRect.bottom  ;
			} else {
				imageY +=  y - touchPoint.y ;
			}   		
			// Resetting the reference point makes each move apply only the delta since the last
			// event.
			touchPoint.set( x , y );
		}else{
			newDistance = getDistance(event);
			// Because orgDistance was normalised, this ratio is the new absolute zoom, and it is
			// then clamped to the 1..5 range.
			perZoomImage = newDistance/orgDistance;
			if( perZoomImage <= minPercent ) {
				perZoomImage = minPercent;
			} else if( perZoomImage >= maxPercent ) {
				perZoomImage = maxPercent;
			}
			//２本指のそれぞれの距離で判定しているから２本指タッチした段階でのその２点の距離の中心を対角の中心と考える
			imageX = windowWidth/2 -  imageLogXY[0]*perZoomImage;
			imageY = windowHeight/2-  imageLogXY[1]*perZoomImage;
			invalidate();
		}
		
	}
	
	/**
	 * Event of Image zoom.
	 * 
	 * @param event motionevent.
	 */
	private void touchImageZoom( final MotionEvent event){
		// Only sets the flag; the actual scaling happens in touchImageMove on later moves.
		zoomMode = true;
	}

	/**
	 * Event of Image MOUSE UP.
	 * 
	 * @param event motionevent.
	 */
	private void touchImageUp( final MotionEvent event){
		zoomMode = false;
	}

	/**
	 * 2つの場合の座標の直線距離を求める関数
	 * @param event MotionEvent
	 * @return 2点間の距離
	 */
	private float getDistance(final MotionEvent event) {
		// Reads pointers 0 and 1, so it is called only while two fingers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * 画像効果キャンセル処理
	 * (キャッシュデータを読み込んで上書き)
	 */
	public void cacheLoad(){
		// mCanvas was created over mBitmap in setBitmap, so this draws the bitmap onto its own
		// pixels and then requests a redraw.
		mCanvas.drawBitmap(mBitmap,0,0,null);
		invalidate();	    	
	}

	/**
	 * Checks isRecycled but not null, while memoryfree checks null instead.
	 */
	public void clearData(){
		if(!mBitmap.isRecycled()){
			mBitmap.recycle();
		}
		mBitmap = null;
	}
	
	public void memoryfree(){
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 初期値は中央
		imageX = getWidth() / 2;
		imageY = getHeight() / 2;
		
	}

}
