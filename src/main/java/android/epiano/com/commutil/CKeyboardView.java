/*
 * Draws a piano keyboard view: a background image cropped and zoomed to a chosen range of keys,
 * with played keys, a key count and calibration markers drawn on top. A producer appends encoded
 * draw commands through setUserPlayKeyDrawParam under a lock, and onDraw takes them out and
 * decodes them in drawFromMem. Command coordinates live in a 993 by 100 logical space that onDraw
 * scales to pixels, and x values pass through KBZoomX so they follow the visible key range.
 * Touches take the reverse path, through KBZoomX_Rev and the same ratios, to the
 * EPianoAndroidJavaAPI object, which must be set before the first touch.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cloud.fenrelia.android.R;

import java.util.concurrent.locks.ReentrantLock;

public class CKeyboardView extends SurfaceView implements Runnable,
		SurfaceHolder.Callback {
	int mPointCount = 0;
	// 首次接触到屏幕的 x 坐标
	int iXInPage = 0;
	// 首次接触到屏幕的 y 坐标
	int iYInPage = 0;

	// 再次接触到屏幕的 x 坐标
	int iXInPage2 = 0;
	// 再次接触到屏幕的 y 坐标
	int iYInPage2 = 0;

	float mScale = 1.0f;
	Bitmap mBitmap = null;
	Bitmap mBitmapKB = null;
	Canvas piccanvasKB;
	Canvas CvsDev1;
	Bitmap KeyboardBmp = null;
	float mFallingKRatioX = (float) 1.0;
	float mFallingKRatioY = (float) 1.0;
	Paint mPaintBG;
	Paint mPaintFallingKey1;
	Paint mPaintFallingKeyEdge;
	boolean mStoped = false;
	int mFingerWidth = 0;

	/**
	 * Capacity of the pending command buffer; setUserPlayKeyDrawParam drops any chunk that would
	 * fill it.
	 */
	final int mDrawPara_KeysPlayedByUser_MAX_LEN = 17020;
	byte[] mDrawPara_KeysPlayedByUser = new byte[mDrawPara_KeysPlayedByUser_MAX_LEN];
	int mDrawPara_KeysPlayedByUser_len = 0;
	/**
	 * Command kinds read from the second int of each encoded draw command.
	 */
	final static int JFUNC_DrawKeyBoardKeys_cali = 48;
	final static int JFUNC_DrawKeyCount = 49;
	final static int JFUNC_DrawKeyBoardKeys = 50;
	final static int JFUNC_DrawKeyBoardKeys_clear = 51;
	int mWidth = 0;
	int mHeight = 0;
	boolean mTestUser = false;
	
	public void SetTestUser(boolean SET){
		mTestUser = SET;		
	}

	public CKeyboardView(Context context) {
		super(context);
		intKeyboardBmp();
	}
	
	public CKeyboardView(Context context,final AttributeSet attrs) {
		super(context, attrs);
		intKeyboardBmp();
	}
	
	void intKeyboardBmp() {
		// 读取钢琴键盘图片
		KeyboardBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.keyboard);
		mPaintBG = new Paint();
		mPaintBG.setColor(0xff666666);// 灰色
		mPaintBG.setStrokeWidth(1);
		mPaintBG.setAntiAlias(true);// 抗锯齿
		
		mPaintFallingKey1 = new Paint();
	}

	/**
	 * Receives every touch; OnTouchProcess uses it without a null check.
	 */
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;

	void SetEPianoAndroidJavaAPI(EPianoAndroidJavaAPI Ob) {
		ObEPianoAndroidJavaAPI = Ob;
	}

	/**
	 * Divides pixel coordinates by the ratios from onDraw to get back to the 993 by 100 logical
	 * space; with a width of 1986 the x ratio is 2, so x = 1000 becomes 500.
	 */
	void OnTouchProcess(int type, int x, int y, int x1, int y1, int width,
			int height) {
		int x_tmp = (int) (x / mFallingKRatioX);
		int y_tmp = (int) (y / mFallingKRatioY);
		int x1_tmp = (int) (x1 / mFallingKRatioX);
		int y1_tmp = (int) (y1 / mFallingKRatioY);
		ObEPianoAndroidJavaAPI.KeyBoardViewOnTouch(type, x_tmp, y_tmp, x1_tmp,
				y1_tmp, mPointCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Type codes sent on are 0 for down, 1 for move and 2 for up, while cancel sends nothing.
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		iXInPage = x;
		iYInPage = y;
		mPointCount = event.getPointerCount();

		// The second pointer is stored only while two or more are down, so after a multi-touch
		// ends it keeps its last position.
		if (mPointCount > 1) {
			float p1 = 0, p2 = 0;
			p1 = event.getX(1);
			p2 = event.getY(1);

			iXInPage2 = (int) p1;
			iYInPage2 = (int) p2;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			OnTouchProcess(0, (int) KBZoomX_Rev(iXInPage, mWidth, mKeyRangeR0,
					mKeyRangeR1), iYInPage, (int) KBZoomX_Rev(iXInPage2, mWidth, mKeyRangeR0,
							mKeyRangeR1), iYInPage2, getWidth(), getHeight());
			break;
		case MotionEvent.ACTION_UP:
			OnTouchProcess(2, (int) KBZoomX_Rev(iXInPage, mWidth, mKeyRangeR0,
					mKeyRangeR1), iYInPage, (int) KBZoomX_Rev(iXInPage2, mWidth, mKeyRangeR0,
							mKeyRangeR1), iYInPage2, getWidth(), getHeight());
			break;
		case MotionEvent.ACTION_MOVE:
			OnTouchProcess(1, (int) KBZoomX_Rev(iXInPage, mWidth, mKeyRangeR0,
					mKeyRangeR1), iYInPage, (int) KBZoomX_Rev(iXInPage2, mWidth, mKeyRangeR0,
							mKeyRangeR1), iYInPage2, getWidth(), getHeight());
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}
		return true;
	}

	// 坐标的平移和缩放
	float KBZoomX(int x, int width, float mKeyRangeR0, float mKeyRangeR1) {
		// Pixel width of the whole 52-key image at the current zoom; span 26 keys (R0 = 10, R1 =
		// 35) at width 1000 gives 2000, so x = 500 maps to 2000 * 0.5 - 384.6 = 615.4.
		int mWidth_tmp = (int) (52.0f / (mKeyRangeR1 - mKeyRangeR0 + 1) * width);
		float delt = (float) ((1.0f * x * 52f / width) / 52f);
		float delt_shadow = (float) ((-1.0f * mWidth_tmp * mKeyRangeR0));
		delt_shadow = (float) (delt_shadow / 52f);
		delt = 1 * mWidth_tmp * delt;
		return (float) (delt + delt_shadow);
	}

	// KBZoomX 的逆变换
	float KBZoomX_Rev(int x, int width, float mKeyRangeR0, float mKeyRangeR1) {
		// A zero x maps to 0 directly, so a second pointer that was never set stays 0.
		if (x == 0)
			return 0;
		int mWidth_tmp = (int) (52.0f / (mKeyRangeR1 - mKeyRangeR0 + 1) * width);
		float delt_shadow = (float) ((-1.0f * mWidth_tmp * mKeyRangeR0));
		delt_shadow = (float) (delt_shadow / 52f);
		// Undoes KBZoomX; with the numbers above, (615.4 + 384.6) / 2000 * 1000 gives back 500.
		return (float) (((x - delt_shadow) * 1.0f / mWidth_tmp) * width);
	}

	float mKeyRangeR0 = 0;
	float mKeyRangeR1 = 0;
	//used to record the last value
	float mKeyRangeR0_act = 0;
	float mKeyRangeR1_act = 0;
	
	float mKeyRangeR0_tmp = 0;
	float mKeyRangeR1_tmp = 0;
	
	String mkeyboardimgFileName=null;
	int  mKeyboardImgResId = 0;
	// 设置按键的显示范围，参数以百分之一键为单位
	public void setViewRange(int keyLeft, int keyright) {
		mKeyRangeR0_tmp = mKeyRangeR0;
		mKeyRangeR1_tmp = mKeyRangeR1;		
		
		// Values are hundredths of a key, so 1000 and 3500 give keys 10 and 35.
		mKeyRangeR0 = (float) ((keyLeft) / 100.0f);
		mKeyRangeR1 = (float) ((keyright) / 100.0f);	
		// A right edge of 0 means the full range, up to key 51.
		if (mKeyRangeR1 == 0) {
			mKeyRangeR1 = 51f;
		}
		if (mKeyRangeR1_tmp == 0) {
			mKeyRangeR1_tmp = 51f;
		}	
	}
	/**
	 * 设置键盘背景图片
	 * @param 	keyboardimgFileName 图片文件路径
	 */
	public void setBackgroundImg(String keyboardimgFileName) {		
		mkeyboardimgFileName = keyboardimgFileName;		
		// Setting -1 can never match a real range, so setBackgroundImgAct rebuilds the background.
		mKeyRangeR1_act = -1;	// a new image is applied even with the same range
		setBackgroundImgAct();
	}
	
	public void setBackgroundImgById(int resId) {		
		mKeyboardImgResId = resId;		
		mKeyRangeR1_act = -1;	// a new image is applied even with the same range
		setBackgroundImgAct();
	}	
	
	Bitmap mbmpIn = null;
	void setBackgroundImgAct(){
		// Width comes from surfaceChanged or onDraw; before that the crop cannot be computed, and
		// onDraw calls this again.
		if (mWidth == 0)
			return;
		if (mKeyRangeR0==mKeyRangeR0_act && mKeyRangeR1==mKeyRangeR1_act){
			return;
		}	
		// The decoded image is recycled and nulled after each use, so every range change decodes
		// it again; a resource id set to a value above zero wins over a file name.
		if (mbmpIn == null) {
			if (mkeyboardimgFileName != null) {
				mbmpIn = BitmapFactory.decodeFile(mkeyboardimgFileName);
			} 
			if (mKeyboardImgResId > 0) {
				mbmpIn = BitmapFactory.decodeResource(getContext().getResources(), mKeyboardImgResId);
			} 
		}
		// With no image set, or one that cannot be read, the view keeps its background.
		if (mbmpIn == null)
			return;
		// Same zoom as KBZoomX: with width 1000 and keys 10 to 35 the image is scaled to 2000 px
		// and cropped from x = 384 to 1384.
		final float finWidth = 52.0f / (mKeyRangeR1 - mKeyRangeR0 + 1);
		int dstWidth = (int) (getWidth() * finWidth);
		int DstHeight = mWidth;
		int delt_shadow = 0;
		if (mKeyRangeR0 > 0) {
			delt_shadow = (int) (mKeyRangeR0 * -1.0 * dstWidth / 52.0);
		}

		Bitmap zoomedBmp = zoomBitmap(mbmpIn, dstWidth, DstHeight);
		Rect srcRect=new Rect();
		//源图位置
		srcRect.left=-delt_shadow;
		srcRect.top=0;
		srcRect.right = getWidth()-delt_shadow;//一共显示的宽度
		srcRect.bottom = mWidth;

		Bitmap bgBmp = Bitmap.createBitmap(zoomedBmp, srcRect.left, srcRect.top, srcRect.width(), srcRect.height());

		setBackground(new BitmapDrawable(bgBmp));	
		
		mbmpIn.recycle();
		zoomedBmp.recycle();
		mbmpIn = null;
		// Recorded only after a successful build, so a failed decode is retried on the next draw.
		mKeyRangeR0_act = mKeyRangeR0;
		mKeyRangeR1_act = mKeyRangeR1;	
	}

	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		   int width = bitmap.getWidth();  
		   int height = bitmap.getHeight();  
		   Matrix matrix = new Matrix();  
		   float scaleWidht = ((float)w / width);  
		   float scaleHeight = ((float)h / height);  
		   matrix.postScale(scaleWidht, scaleHeight);
		   // The last argument turns on filtering while the matrix scales both axes independently.
		   Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  
		   return newbmp;  
	}
	
	byte[] DrawPara_KeysPlayedByUserTmp = null;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mStoped == true)
			return;
		int height = getHeight();
		int width = getWidth();
		mWidth = width;
		mHeight = height;
		if ((width == 0) || (height == 0))
			return;
		setBackgroundImgAct();
		// Command y values run from 0 to 100 and x values from 0 to 993 across the view.
		mFallingKRatioY = (float) (height / 100.0f);
		mFallingKRatioX = (float) (width / 993.0f);
		Matrix matrix_tmp = new Matrix();
		matrix_tmp.setScale(getWidth() / (float) width, getHeight()
				/ (float) height);
		// New commands are copied and the pending length reset under the lock, so the producer can
		// keep appending while this draw decodes the copy.
		if (mDrawPara_KeysPlayedByUser_len > 0) {
			mKeyboardViewMutex.lock();
			DrawPara_KeysPlayedByUserTmp = new byte[mDrawPara_KeysPlayedByUser_len];
			System.arraycopy(mDrawPara_KeysPlayedByUser, 0,
					DrawPara_KeysPlayedByUserTmp, 0,
					mDrawPara_KeysPlayedByUser_len);
			mDrawPara_KeysPlayedByUser_len = 0;
			mKeyboardViewMutex.unlock();
			drawFromMem(canvas, 0, DrawPara_KeysPlayedByUserTmp.length,
					DrawPara_KeysPlayedByUserTmp);
		} else {
			// With nothing new, the last batch is drawn again so the keys stay visible on redraws.
			if ((DrawPara_KeysPlayedByUserTmp != null)
					&& (DrawPara_KeysPlayedByUserTmp.length > 0)) {
				drawFromMem(canvas, 0, DrawPara_KeysPlayedByUserTmp.length,
						DrawPara_KeysPlayedByUserTmp);
			}
		}
		mPaintFallingKey1.reset();
		mPaintFallingKey1.setStrokeWidth(3);
		mPaintFallingKey1.setColor(0xffff0000);
		// 顶部的一条标注线
		canvas.drawLine(0, 0, getWidth(), 0, mPaintFallingKey1);
	}

	/**
	 * Each command starts with its length in 4-byte words, header included, then its kind, then
	 * 4-byte little-endian parameters; unknown kinds are skipped by that length.
	 */
	int drawFromMem(Canvas canvas, int Ind, int DataLen, byte[] DrawOderSet) {		
		if (DrawOderSet == null) {
			Log.e("picview", "PicView drawwgFromMem(), _DrawOderSet is null.");
			return 0;
		}
		int UsedParaLenSum = 0;
		while (UsedParaLenSum < DataLen) {
			int OneDrawCmdParaLen = byteArrayToInt(DrawOderSet, UsedParaLenSum);
			int DrawKind = byteArrayToInt(DrawOderSet, UsedParaLenSum + 4);
			int OffSet = UsedParaLenSum + 8;
			// The offset moves before the checks; a length of zero or less returns at once, since
			// it would otherwise loop forever on the same command.
			UsedParaLenSum += OneDrawCmdParaLen * 4;
			if (OneDrawCmdParaLen > 100) {
				Log.e("WG", "may be a error, draw cmd too long.");
			} else if (OneDrawCmdParaLen <= 0) {
				Log.e("WG", "paralen error, paralen = " + OneDrawCmdParaLen);
				return 1;
			} // 以下各个参数皆为4个字节
			long tickStart = System.currentTimeMillis();

			if (DrawKind == JFUNC_DrawKeyCount) {
				int keycount = 0;
				int UserFingerColor = 0;
				keycount = byteArrayToInt(DrawOderSet, OffSet);
				int x1_new = 1;
				// The count is drawn near the bottom left, 10 px above the bottom edge.
				int y1_new1 = getHeight() - 10;
				x1_new = (int) (x1_new * mFallingKRatioX - 3);
				y1_new1 = (int) (y1_new1 * 1);
				UserFingerColor = 0xFF0000FF;
				AppLayerDrawKeyCount(canvas, keycount, x1_new, y1_new1,
						UserFingerColor);
			} else if (DrawKind == JFUNC_DrawKeyBoardKeys) { // 指法和力度输出
				int x0 = byteArrayToInt(DrawOderSet, OffSet);

				int y0 = byteArrayToInt(DrawOderSet, OffSet + 4);
				int x1 = byteArrayToInt(DrawOderSet, OffSet + 8);
				int y1 = byteArrayToInt(DrawOderSet, OffSet + 12);
				int UserFingerColor = byteArrayToInt(DrawOderSet, OffSet + 16);
				int UserPlayKeyId = byteArrayToInt(DrawOderSet, OffSet + 20);
				// Only x0 is shifted 3 px left; y values are scaled by the vertical ratio.
				x0 = (int) (x0 * mFallingKRatioX - 3);
				y0 = (int) (y0 * mFallingKRatioY);
				x1 = (int) (x1 * mFallingKRatioX);
				y1 = (int) (y1 * mFallingKRatioY);
				AppLayerDrawAKey(canvas, x0, y0, x1, y1, UserFingerColor);
			} else if (DrawKind == JFUNC_DrawKeyBoardKeys_cali) { // 指法和力度输出
				int x0 = byteArrayToInt(DrawOderSet, OffSet);
				int y0 = byteArrayToInt(DrawOderSet, OffSet + 4);
				int x1 = byteArrayToInt(DrawOderSet, OffSet + 8);
				int y1 = byteArrayToInt(DrawOderSet, OffSet + 12);
				int UserFingerColor = byteArrayToInt(DrawOderSet, OffSet + 16);
				int DelayUpdate = byteArrayToInt(DrawOderSet, OffSet + 20);
				int Delta_Velocity = byteArrayToInt(DrawOderSet, OffSet + 24);
				int Delta_Freq = byteArrayToInt(DrawOderSet, OffSet + 28);
				int KeyBoardDelt = byteArrayToInt(DrawOderSet, OffSet + 32);
				x0 = (int) (x0 * mFallingKRatioX - 3);
				y0 = (int) (y0 * mFallingKRatioY);
				x1 = (int) (x1 * mFallingKRatioX);
				y1 = (int) (y1 * mFallingKRatioY);
				AppLayerDrawAKey_cali(canvas, x0, y0, x1, y1, UserFingerColor, DelayUpdate, Delta_Velocity, 
						Delta_Freq, KeyBoardDelt);
			} 
			long tickNow = System.currentTimeMillis();
		}
		return 1;
	}

	void AppLayerDrawKeyCount(Canvas canvas, int keycount, int x1, int y1,
			int UserFingerColor) {
		mPaintFallingKey1.setColor(UserFingerColor);
		mPaintFallingKey1.setTextSize(30);
		canvas.drawText("" + keycount, x1, y1, mPaintFallingKey1);
	}

	//坐标映射
	void AppLayerDrawAKey(Canvas canvas, int x0, int y0, int x1, int y1,
			int UserFingerColor) {
		int x0map = 0;
		int y0map = y0;
		int x1map = 0;
		int y1map = y1;
		mPaintFallingKey1.setColor(UserFingerColor);
				     //坐标，背景图，左，右
		x0map = (int) KBZoomX(x0, mWidth, mKeyRangeR0, mKeyRangeR1);
		x1map = (int) KBZoomX(x1, mWidth, mKeyRangeR0, mKeyRangeR1);
		canvas.drawRect(x0map,y0map,x1map,y1map, 
				mPaintFallingKey1);
	    return;
	}
	
	void AppLayerDrawAKey_cali(Canvas canvas, int x0, int y0, int x1, int y1,
			int UserFingerColor, int DelayUpdate, int Delta_Velocity, int Delta_Freq, int KeyBoardDelt){
		// Calibration markers appear only after SetTestUser(true).
		if (mTestUser == false) return;
		int x0map = 0;
		float y0map = y0;
		int x1map = 0;
		float y1map = y1;
		mPaintFallingKey1.setColor(UserFingerColor);
		mPaintFallingKey1.setTextSize(18);
		String curHexString = Integer.toHexString(Delta_Velocity);
		// 按数值换算出纵向位置
		y1map = mHeight - (Delta_Velocity * 2.0f /255 )*mHeight;
		
		// Unlike AppLayerDrawAKey, x is not passed through KBZoomX.
		x0map = x0;
		x1map = x0 + 10;
		y0map = y1map ;
		y1map = y1map + 10;
		canvas.drawRect(new RectF(x0map,y0map,x1map,y1map), 
	 			mPaintFallingKey1);
		
	    return;
	}

	public void surfaceChanged(SurfaceHolder arg0, int format, int arg2,
			int arg3) {
		// Stores the surface size, letting setBackgroundImgAct run before the first onDraw.
		mWidth = arg2;
		mHeight = arg3;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void run() {

	}

	int getSignInt(int para) {
		int x;
		// Values above 127 * 2^24 become -(2147483647 - para), so 2147483000 gives -647.
		if (para > (256 * 256 * 256 * 127L)) {
			x = -((int) 2147483647L - para);
		} else {
			x = para;
		}
		return x;
	}

	// 小端序读取4字节整数
	int byteArrayToInt(byte[] b, int Ind) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Little-endian: bytes 0x01, 0x02, 0, 0 give 513, and a top byte of 0x80 or more makes
			// the result negative.
			value += (b[i + Ind] & 0xFF) << (8 * i);
		}
		return value;
	}

	short byteArrayToShort(byte[] b, int Ind) {
		short value = 0;
		for (int i = 0; i < 2; i++) {
			// The compound add narrows to short, so bytes 0xFF, 0xFF give -1.
			value += (b[i + Ind] & 0xFF) << (8 * i);
		}
		return value;
	}

	int getint(byte[] buf, int offset) {
		// Same little-endian value as byteArrayToInt, built with masks and OR.
		int r = buf[offset] & 0xFF | ((int) buf[offset + 1] << 8) & 0xFF00
				| ((int) buf[offset + 2] << 16) & 0xFF0000
				| ((int) buf[offset + 3] << 24) & 0xFF000000;
		return r;
	}

	/**
	 * Guards the pending buffer and its length between setUserPlayKeyDrawParam and onDraw.
	 */
	private ReentrantLock mKeyboardViewMutex = new ReentrantLock();

	void setUserPlayKeyDrawParam(byte[] bufin, int offset, int datalen) {
		mKeyboardViewMutex.lock();
		// The whole chunk is dropped when it would bring the total to 17020 bytes or more, so a
		// command is never stored in part; the view is not invalidated here.
		if (mDrawPara_KeysPlayedByUser_len + datalen < mDrawPara_KeysPlayedByUser_MAX_LEN) {
			System.arraycopy(bufin, offset, mDrawPara_KeysPlayedByUser,
					mDrawPara_KeysPlayedByUser_len, datalen);
			mDrawPara_KeysPlayedByUser_len += datalen;
		}

		mKeyboardViewMutex.unlock();
	}
}
