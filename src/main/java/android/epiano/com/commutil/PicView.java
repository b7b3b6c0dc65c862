package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of the score inside ScoreGridView. The page is rendered from the engine's draw orders
 * into mBitmapPeer, which can be cached to a file; note marks, mouse line, play line, handwriting
 * and the note helper are drawn over it. Draw orders and note positions are in image units
 * (ImgAndViewK image units per view pixel).
 */
public class PicView extends View {
	/**
	 * Kinds of draw-order records from the engine.
	 */
	static final int DRAW_LINE = 56;
	static final int DRAW_BAR = 63;

	ScoreGridView mGrid;
	Bitmap.Config mBmpConfig;
	String mSuffix;
	CNoteImgSet mNoteImgSet;
	int iPageId;
	float ImgAndViewK;
	int mWidthOrg, mHeightOrg;
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;

	byte[] mDrawData = null;
	/** Bars of this page: {barId, x0, y0, x1, y1} in image units. */
	List<int[]> mBars = new ArrayList<int[]>();

	public Bitmap mBitmapPeer = null;
	int ReDraw = 0;
	boolean mDirty = false;
	boolean suppressLoadScoreBmp = false;
	float mScale = 1;
	int iXInPage = 0, iYInPage = 0, OffsetX = 0;

	int mMouseTimeSlice_iPageId = -1, mMouseTimeSlice_iBarId = 0, mMouseTimeSlice_xInPage = 0,
			mMouseTimeSlice_y0InPage = 0, mMouseTimeSlice_y1InPage = 0, mMouseTimeSlice_iTsId = 0;

	Paint mPaint = new Paint();

	public PicView(Context ctx, ScoreGridView grid, Bitmap.Config cfg, String suffix, CNoteImgSet noteImgSet,
				   int pageId, float imgAndViewK, int widthOrg, int heightOrg, int imgWidth, int imgHeight,
				   int pageIdForListView, int zoomPercent) {
		super(ctx);
		mGrid = grid;
		mBmpConfig = cfg;
		mSuffix = suffix;
		mNoteImgSet = noteImgSet;
		iPageId = pageId;
		ImgAndViewK = imgAndViewK;
		mWidthOrg = widthOrg;
		mHeightOrg = heightOrg;
		mPaint.setAntiAlias(true);
	}

	void SetObEPianoAndroidJavaAPI(EPianoAndroidJavaAPI api) {
		ObEPianoAndroidJavaAPI = api;
	}

	/**
	 * Little-endian, like CTr.getint.
	 */
	static int getint(byte[] b, int i) {
		return (b[i] & 0xFF) | ((b[i + 1] << 8) & 0xFF00) | ((b[i + 2] << 16) & 0xFF0000) | ((b[i + 3] << 24) & 0xFF000000);
	}

	/**
	 * Records: a 4-byte length in 4-byte words (header included), a 4-byte kind, then the
	 * parameters. Bars are kept for the mouse line and the note helper.
	 */
	void SetDrawData(byte[] data) {
		mDrawData = data;
		mBars.clear();
		// i + 8 keeps the header readable. len counts 4-byte words including the header, so a len
		// of 7 moves 28 bytes. A len of 0 or less stops the walk, since it would never advance.
		for (int i = 0; i + 8 <= data.length; ) {
			int len = getint(data, i);
			if (len <= 0) {
				break;
			}
			if (getint(data, i + 4) == DRAW_BAR) {
				// Fields: barId, x0, y0, x1, y1.
				mBars.add(new int[]{getint(data, i + 8), getint(data, i + 12), getint(data, i + 16), getint(data, i + 20), getint(data, i + 24)});
			}
			i += len * 4;
		}
		// Stays set until Cach writes the page out.
		mDirty = true;
	}

	/** Renders the page from its draw orders into mBitmapPeer. */
	void render() {
		// At least 1x1, since createBitmap rejects a zero size.
		mBitmapPeer = Bitmap.createBitmap(Math.max(1, mWidthOrg), Math.max(1, mHeightOrg), mBmpConfig);
		Canvas c = new Canvas(mBitmapPeer);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		for (int i = 0; mDrawData != null && i + 8 <= mDrawData.length; ) {
			int len = getint(mDrawData, i);
			if (len <= 0) {
				break;
			}
			int kind = getint(mDrawData, i + 4);
			if (kind == DRAW_LINE) {
				// A line record holds x0, y0, x1, y1 from i+12, an ARGB colour at i+28 and a
				// stroke width at i+32.
				p.setColor(getint(mDrawData, i + 28));
				p.setStrokeWidth(getint(mDrawData, i + 32));
				// Image units become view pixels. With ImgAndViewK 2, an x of 400 draws at 200.
				c.drawLine(getint(mDrawData, i + 12) / ImgAndViewK, getint(mDrawData, i + 16) / ImgAndViewK,
						getint(mDrawData, i + 20) / ImgAndViewK, getint(mDrawData, i + 24) / ImgAndViewK, p);
			} else if (kind == DRAW_BAR) {
				p.setColor(Color.BLACK);
				p.setStrokeWidth(1);
				// A bar is drawn as one vertical line at its right edge, from y0 to y1.
				float x1 = getint(mDrawData, i + 20) / ImgAndViewK;
				c.drawLine(x1, getint(mDrawData, i + 16) / ImgAndViewK, x1, getint(mDrawData, i + 24) / ImgAndViewK, p);
			}
			i += len * 4;
		}
		ReDraw = 0;
		mDirty = true;
		// The page is the view background, and onDraw paints the overlays on top of it.
		setBackground(new BitmapDrawable(getResources(), mBitmapPeer));
	}

	/** Makes sure the page bitmap is there: from the cache unless forced, else rendered. */
	void LoadAPage(boolean force) {
		// Without force, only a missing bitmap is loaded, and the cache is tried first. Force
		// skips the cache and renders again.
		if (force || mBitmapPeer == null) {
			if (!force) {
				LoadCach();
			}
			if (mBitmapPeer == null || force) {
				render();
			} else {
				setBackground(new BitmapDrawable(getResources(), mBitmapPeer));
			}
		}
		// Invalidates even when nothing was loaded.
		postInvalidate();
	}

	void RedrawAPv() {
		ReDraw = 1;
		render();
		postInvalidate();
	}

	File cachFile() {
		// One file per page id and suffix; release deletes it.
		return new File(getContext().getCacheDir(), "page_" + iPageId + mSuffix);
	}

	void Cach() {
		if (mBitmapPeer == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(cachFile());
			// PNG is lossless, so the quality of 100 has no effect. mDirty is cleared only when
			// the write succeeds.
			mBitmapPeer.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			mDirty = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void LoadCach() {
		if (IsCached() > 0) {
			// A failed decode leaves null, and LoadAPage then renders.
			mBitmapPeer = BitmapFactory.decodeFile(cachFile().getPath());
		}
	}

	int IsCached() {
		return cachFile().exists() ? 1 : 0;
	}

	void RemoveCach() {
		cachFile().delete();
	}

	/** Frees the page bitmap; the draw orders stay so the page can be rendered again. */
	void clear() {
		// The background is dropped before recycling, so the drawable never draws a recycled
		// bitmap.
		setBackground(null);
		if (mBitmapPeer != null) {
			mBitmapPeer.recycle();
		}
		// Null makes onDraw load the page again.
		mBitmapPeer = null;
	}

	void release() {
		clear();
		RemoveCach();
	}

	void SuppressLoadScoreBmp(boolean suppress) {
		suppressLoadScoreBmp = suppress;
	}

	void ClearDynBmp() {
		mGrid.ClearDynBmp();
		postInvalidate();
	}

	/** A note mark at a position of page pi, drawn with the note type's image. */
	void LoadABitmap(int pi, int noteType, int xInPage, int yInPage, int barInPage, float autoBarStart, float autoBarLen) {
		// Marks are kept by the grid per page, so they outlive this page's bitmap; onDraw draws
		// them.
		mGrid.AddDynBmp(pi, new ScoreGridView.DYN_BMP(pi, noteType, xInPage, yInPage, barInPage, 1, 1));
		postInvalidate();
	}

	/** The play line on page pageId at x, from y0 to y1, in the given colour; active 0 hides it. */
	int SetPlayLineParam(int pageId, int x, int y0, int y1, int color, int active) {
		// Only the page id becomes -1 when hidden; the other values are still stored. The colour
		// goes into mPlayLine_iTsId and is drawn opaque.
		mGrid.mPlayLine_iPageId = active != 0 ? pageId : -1;
		mGrid.mPlayLine_xInPage = x;
		mGrid.mPlayLine_y0InPage = y0;
		mGrid.mPlayLine_y1InPage = y1;
		mGrid.mPlayLine_iTsId = color;
		postInvalidate();
		return 1;
	}

	int[] findBar(int barId) {
		if (mBars.isEmpty()) {
			return null;
		}
		// -1 picks the last bar in record order.
		if (barId == -1) {
			return mBars.get(mBars.size() - 1);
		}
		for (int[] bar : mBars) {
			if (bar[0] == barId) {
				return bar;
			}
		}
		return null;
	}

	/**
	 * Puts the start (isStart 1) or end mouse line at a bar of this page, barId -1 being the last
	 * one; with allPages 1 the other pages are searched too. Returns 0 when no page has the bar.
	 */
	int ShowMouselineByBarAndTnId(int isStart, int allPages, int barId, int tsId, boolean locked) {
		// The lock flag is set even when no page has the bar.
		mGrid.mMouseTimeSlice_locked = locked;
		if (allPages != 0) {
			// Each call with allPages 0 searches only its own page, this one included. The first
			// page in grid order that has the bar wins.
			for (int i = 0; i < mGrid.PicViewCount; i++) {
				if (mGrid.pv[i].ShowMouselineByBarAndTnId(isStart, 0, barId, tsId, locked) > 0) {
					return 1;
				}
			}
			return 0;
		}
		int[] bar = findBar(barId);
		if (bar == null) {
			return 0;
		}
		if (isStart != 0) {
			// The start line is kept on this view at the bar's left edge. The end line is kept on
			// the grid at the right edge.
			mMouseTimeSlice_iPageId = iPageId;
			mMouseTimeSlice_iBarId = bar[0];
			mMouseTimeSlice_xInPage = bar[1];
			mMouseTimeSlice_y0InPage = bar[2];
			mMouseTimeSlice_y1InPage = bar[4];
			mMouseTimeSlice_iTsId = tsId;
		} else {
			mGrid.mMouseTimeSliceEnd_iPageId = iPageId;
			mGrid.mMouseTimeSliceEnd_iBarId = bar[0];
			mGrid.mMouseTimeSliceEnd_xInPage = bar[3];
			mGrid.mMouseTimeSliceEnd_y0InPage = bar[2];
			mGrid.mMouseTimeSliceEnd_y1InPage = bar[4];
			mGrid.mMouseTimeSliceEnd_iTsId = tsId;
		}
		postInvalidate();
		return 1;
	}

	int[] barAt(int x, int y) {
		// View pixels become image units. With ImgAndViewK 2, a touch at 100 tests 200.
		int xi = (int) (x * ImgAndViewK), yi = (int) (y * ImgAndViewK);
		for (int[] bar : mBars) {
			// Bounds are inclusive. Where bars overlap, the first in record order wins.
			if (xi >= bar[1] && xi <= bar[3] && yi >= bar[2] && yi <= bar[4]) {
				return bar;
			}
		}
		return null;
	}

	/** Note helper: while the finger is down over a bar, its number is shown by the finger. */
	void touchprocess(int touchType, int x, int y) {
		int[] bar = barAt(x, y);
		// touchType 2 hides the helper. Any other type shows it, but only over a bar.
		mGrid.mNoteHelperShow = touchType != 2 && bar != null;
		mGrid.mNoteHelper_iPageId = iPageId;
		mGrid.mNoteHelperTxt = bar == null ? "" : "第" + bar[0] + "小节";
		mGrid.mNoteHelperTxtLen = mGrid.mNoteHelperTxt.length();
		mGrid.mNoteHelper_X = x;
		mGrid.mNOteHelper_Y = y;
		postInvalidate();
	}

	/** A tap on the page: its position is kept for the grid's item click. */
	void touchprocess_end_mouseline(int x, int y, long tBegin, long tEnd) {
		iXInPage = x;
		iYInPage = y;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The suppress flag skips loading for one draw only and is then reset.
		if (mBitmapPeer == null && !suppressLoadScoreBmp) {
			LoadAPage(false);
		}
		suppressLoadScoreBmp = false;
		float k = ImgAndViewK;
		for (ScoreGridView.DYN_BMP d = mGrid.GetFirstDynBmpOfPage(iPageId); d != null; d = mGrid.GetNextDynBmpOfPage(iPageId)) {
			Bitmap img = mNoteImgSet.GetNoteBmp(d.notetype);
			if (img != null) {
				// Note images are drawn unscaled, with their top-left corner at the mark's
				// position.
				canvas.drawBitmap(img, d.xInPage / k, d.yInPage / k, mPaint);
			}
		}
		mPaint.setStrokeWidth(3);
		if (mMouseTimeSlice_iPageId == iPageId) {
			mPaint.setColor(Color.BLUE);
			canvas.drawLine(mMouseTimeSlice_xInPage / k, mMouseTimeSlice_y0InPage / k, mMouseTimeSlice_xInPage / k, mMouseTimeSlice_y1InPage / k, mPaint);
		}
		if (mGrid.mMouseTimeSliceEnd_iPageId == iPageId) {
			mPaint.setColor(Color.MAGENTA);
			canvas.drawLine(mGrid.mMouseTimeSliceEnd_xInPage / k, mGrid.mMouseTimeSliceEnd_y0InPage / k, mGrid.mMouseTimeSliceEnd_xInPage / k, mGrid.mMouseTimeSliceEnd_y1InPage / k, mPaint);
		}
		if (mGrid.mPlayLine_iPageId == iPageId) {
			// The colour is forced opaque, so 0xFF0000 draws solid red.
			mPaint.setColor(mGrid.mPlayLine_iTsId | 0xFF000000);
			canvas.drawLine(mGrid.mPlayLine_xInPage / k, mGrid.mPlayLine_y0InPage / k, mGrid.mPlayLine_xInPage / k, mGrid.mPlayLine_y1InPage / k, mPaint);
		}
		if (mGrid.mShowHandWrite) {
			mPaint.setColor(Color.RED);
			// All three sets draw in red with the stroke width of 3 set above.
			drawHandwrite(canvas, mGrid.mTrHandwriteSet_wait_sync);
			drawHandwrite(canvas, mGrid.mTrHandwriteSet_Synced);
			drawHandwrite(canvas, mGrid.mTrHandwriteSet_Peer_Synced);
		}
		if (mGrid.mNoteHelperShow && mGrid.mNoteHelper_iPageId == iPageId) {
			mPaint.setColor(Color.rgb(0, 0, 160));
			mPaint.setTextSize(28);
			// Drawn 30 pixels above the finger, in view pixels.
			canvas.drawText(mGrid.mNoteHelperTxt, mGrid.mNoteHelper_X, mGrid.mNOteHelper_Y - 30, mPaint);
		}
	}

	void drawHandwrite(Canvas canvas, CTrSet set) {
		// Each set is locked while iterated, as CTrSet requires.
		synchronized (set.TrMap) {
			for (Map.Entry<String, CTr> item : set.TrMap.entrySet()) {
				// Assumes these sets hold only CTrHandwrite.
				CTrHandwrite hw = (CTrHandwrite) item.getValue();
				if (hw.mRmved || hw.pageid != iPageId) {
					continue;
				}
				Point[] pts = hw.handwrite.mPoints;
				// Starts at 1 so each segment joins a point to the one before. Fewer than two
				// points draw nothing.
				for (int i = 1; i < hw.handwrite.getsize(); i++) {
					canvas.drawLine(pts[i - 1].x / ImgAndViewK, pts[i - 1].y / ImgAndViewK, pts[i].x / ImgAndViewK, pts[i].y / ImgAndViewK, mPaint);
				}
			}
		}
	}
}
