/*
 * Turns touches on a grid of score pages into handwriting strokes, or into scroll, note-helper and
 * tap gestures. It also keeps per-page overlay bitmaps and packs strokes to and from a
 * little-endian byte form. While scrolling is disabled, each touch sequence builds a CTrHandwrite
 * that is registered in mTrHandwriteSet_wait_sync. When a stroke refuses a point, it is split into
 * a new one that starts from the old stroke's last point. SerializeHw writes the unremoved strokes
 * of that set, and HandwriteNewFromBase64Data rebuilds strokes from such bytes, filing them by
 * whether their clrid matches mMyId. The pv array of page views, filled by SetPicView, must be set
 * before touches or removals index into it.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ScoreGridView extends GridView {
    /**
     * Each constructor calls the same-named ScoreGridView() method after super, so every way of
     * inflating the view gets the same field reset.
     */
    public ScoreGridView(Context context)
    {
        super(context);
        ScoreGridView();
    }
    public ScoreGridView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        ScoreGridView();
    }
    public ScoreGridView(Context context, AttributeSet attrs, int defaultstyle)
    {
        super(context,attrs,defaultstyle);
        ScoreGridView();
    }
    /**
     * Despite its name this is an ordinary void method, not a constructor. It runs after the field
     * initializers, so its values are the ones that hold when construction ends.
     */
    void ScoreGridView()
    {
        this.PicViewCount = 0;
        NeedRedraw_t = 0;
        mEnableScroll = true;

        hwtr = null;
        mTrHandwriteCount_local = 0;
    }
    /**
     * Stops all four transaction sets, the local and peer ones, both pending and synced.
     */
    void Release()
    {
        mTrHandwriteSet_wait_sync.Stop();
        mTrHandwriteSet_Synced.Stop();
        mTrHandwriteSet_Peer_wait_sync.Stop();
        mTrHandwriteSet_Peer_Synced.Stop();
    }
    /**
     * Holds the placement of one overlay bitmap on a page: page id, note type, position in page
     * pixels, colour id and scale factors.
     */
    static class DYN_BMP
    {
        int pageid;

        int notetype;
        int xInPage, yInPage;
        int clrid;

        float zoomx, zoomy;
        public DYN_BMP()
        {
        }

        public DYN_BMP(int pageid, int notetype, int xInPage, int yInPage, int clrid, float zoomx, float zoomy) {
            this.pageid = pageid;
            this.notetype = notetype;
            this.xInPage = xInPage;
            this.yInPage = yInPage;
            this.clrid = clrid;
            this.zoomx = zoomx;
            this.zoomy = zoomy;
        }
    }

    final int BASE64TAG_NULL = 0;
    final int BASE64TAG_HANDWRITE = 1;
    boolean mNoteHelpEnable = false;
    boolean mNoteHelperShow = false;
    int mNoteHelper_iPageId = -1;
    String mNoteHelperTxt = "";
    int mNoteHelperTxtLen = 0;
    int mNoteHelper_X = 0, mNOteHelper_Y = 0;



    /**
     * Factor from view pixels to page-image pixels; touch coordinates are multiplied by it before
     * being stored as stroke points, e.g. x=200 with K=1.5 gives 300.
     */
    float ImgAndViewK = 1;

    void ClearMouseLineInAllPages()
    {
    }
    boolean mMouseTimeSlice_locked = false;

    int mMouseTimeSlice_iPageId = -1, mMouseTimeSlice_iBarId = 0, mMouseTimeSlice_iTsId = 0, mMouseTimeSlice_xInPage = 0, mMouseTimeSlice_y0InPage = 0, mMouseTimeSlice_y1InPage = 0;
    int mMouseTimeSliceEnd_iPageId = -1, mMouseTimeSliceEnd_iBarId = 0, mMouseTimeSliceEnd_iTsId = 0, mMouseTimeSliceEnd_xInPage = 0, mMouseTimeSliceEnd_y0InPage = 0, mMouseTimeSliceEnd_y1InPage = 0;

    int mPlayLine_iPageId = -1, mPlayLine_iBarId = 0, mPlayLine_iTsId = 0, mPlayLine_xInPage = 0, mPlayLine_y0InPage = 0, mPlayLine_y1InPage = 0;

    boolean mShowHandWrite = false;//True if we have Handwrite on current page.
    CTrHandwrite hwtr;

    CTrSet mTrHandwriteSet_wait_sync  = new CTrSet(), mTrHandwriteSet_Synced = new CTrSet();
    int mTrHandwriteCount_local;
    CTrSet mTrHandwriteSet_Peer_wait_sync  = new CTrSet(), mTrHandwriteSet_Peer_Synced = new CTrSet();
    Hand hand;
    /**
     * False switches touches into handwriting mode; true lets the grid scroll and routes taps and
     * note-helper input.
     */
    boolean mEnableScroll = true;
    void EnableScroll(boolean enable)
    {
        mEnableScroll = enable;
    }
    int mEnableNumberdMusicalNation = -1;
    long mTouchBeginTime = 0, mTouchEndTime = 0;
    int mTouchBeginX = 0, mTouchBeginY = 0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (false == onTouchEventWg(0, ev, -1, -1)) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
    /**
     * iPageId, pageidforlistview_touch and iZoomPercent are not read. The page under the finger
     * comes from pointToPosition, so -1 means no page and is guarded before any pv access in most
     * branches.
     */
    public boolean onTouchEventWg(int iPageId, MotionEvent event, int pageidforlistview_touch, int iZoomPercent) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        int iPointItemPosition = pointToPosition(x, y);

        // Before the pages are laid out there is no page to draw on.
        if (getChildAt(0) == null || getChildAt(0).getHeight() == 0) {
            return true;
        }
        int h = getChildAt(0).getHeight();
        // Maps the touch into the page it falls in, using the first child's height as the height
        // of every page. E.g. h=1000, y=300 and scroll 1500 give (300+1500)%1000=800.
        int y0 = (y + GetScrollY()) % h;


        int xm = (int) (x * this.ImgAndViewK), ym = (int) (y0 * this.ImgAndViewK);
        int touchType = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://Touch down.
                if (!mEnableScroll) {
                    // A new stroke per finger-down, with an id taken from the local counter so
                    // RmvLatestHw can later find the newest strokes by descending id.
                    hand = new Hand(iPointItemPosition, 0);
                    hwtr = new CTrHandwrite();
                    // Integer.MAX_VALUE as timeout keeps the stroke's transaction from expiring
                    // while it stays unsynced.
                    hwtr.setTimeout(Integer.MAX_VALUE);
                    hwtr.setHand(hand, mTrHandwriteCount_local++);
                    hwtr.Go();
                    hwtr.AddPoint(xm, ym);

                    mTrHandwriteSet_wait_sync.addTr(hwtr.uniqueId, hwtr);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mEnableScroll) {
                    // Points are only added while the finger stays on the stroke's own page and
                    // the stroke is still open; moving onto another page stops drawing without
                    // starting a new stroke.
                    if (iPointItemPosition == hwtr.pageid && (hwtr.fingerup == 0)) {
                        // A result of zero or less means the stroke takes no more points. The page
                        // is redrawn, and a continuation stroke is opened that first repeats the
                        // old last point, so the line shows no gap.
                        if (hwtr.AddPoint(xm, ym) <= 0) {
                            if (pv != null && iPointItemPosition >= 0) {
                                pv[iPointItemPosition].suppressLoadScoreBmp = true;
                                pv[iPointItemPosition].invalidate();
                            }
                            Point pt = hwtr.handwrite.mPoints[hwtr.handwrite.getsize() - 1];
                            hand = new Hand(iPointItemPosition, 0);
                            hwtr = new CTrHandwrite();
                            hwtr.setTimeout(Integer.MAX_VALUE);
                            hwtr.setHand(hand, mTrHandwriteCount_local++);
                            hwtr.Go();

                            mTrHandwriteSet_wait_sync.addTr(hwtr.uniqueId, hwtr);
                            hwtr.AddPoint(pt.x, pt.y);
                            hwtr.AddPoint(xm, ym);
                        }

                        postInvalidate();
                        if (hand.getsize() % 3 == 0) {//Ease CPU consumption.
                            if (pv != null && iPointItemPosition >= 0) {
                                pv[iPointItemPosition].suppressLoadScoreBmp = true;
                                pv[iPointItemPosition].invalidate();
                                NeedRedraw_t = System.currentTimeMillis();
                            }
                        }
                    }
                    // Returning false here stops onTouchEvent from passing the move to GridView,
                    // so drawing does not scroll the pages.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP://Touch up.
                if (!mEnableScroll) {
                    if (hwtr != null) {
                        // Marks the stroke finished so later points are ignored. Dropping the
                        // references afterwards leaves the stroke owned only by the sync set.
                        hwtr.fingerup = 1;
                        if (pv != null && iPointItemPosition >= 0) {
                            pv[iPointItemPosition].suppressLoadScoreBmp = true;
                            pv[iPointItemPosition].invalidate();
                            postInvalidate();
                        }

                        hand = null;
                        hwtr = null;
                    }
                }
                break;
        }//switch

        if (mEnableScroll) {
            // In note-helper mode the raw event is forwarded as 0=down, 1=move, 2=up with
            // page-relative coordinates, and false suppresses scrolling.
            if (this.mNoteHelpEnable) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://Touch down.
                        touchType = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchType = 1;
                        break;
                    case MotionEvent.ACTION_UP://Touch up.
                        touchType = 2;
                        break;
                }
                if (iPointItemPosition >= 0) {
                    pv[iPointItemPosition].touchprocess(touchType, (int) x, (int) y0);
                }
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://Touch down.
                    mTouchBeginTime = System.currentTimeMillis();
                    mTouchBeginX = xm;
                    mTouchBeginY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP://Touch up.
                    mTouchEndTime = System.currentTimeMillis();

                    if (iPointItemPosition >= 0) {
                        // Counts as a tap only if the finger moved vertically at most 5% of a page
                        // height, e.g. 50 px on a 1000 px page. Longer drags are treated as
                        // scrolls and produce no mouse line.
                        if (Math.abs(y - mTouchBeginY) <= 0.05f * pv[0].getHeight()) {
                            pv[iPointItemPosition].touchprocess_end_mouseline(x, y0, mTouchBeginTime, mTouchEndTime);
                        }
                    }
                    break;
            }

            return true;
        }
        return true;

    }//onTouchEventWg


    /**
     * Lists are created lazily per page. The lock makes additions exclusive with the first/next
     * readers.
     */
    void AddDynBmp(int page, DYN_BMP dynbmp) {
        this.lockDynBmp();
        List<DYN_BMP> dynbmplist = this.mDynBmp.get(page);
        if (null == dynbmplist) {
            dynbmplist = new ArrayList<DYN_BMP>();
            this.mDynBmp.put(page, dynbmplist);
        }
        dynbmplist.add(dynbmp);
        this.unLockDynBmp();
    }
    Map<Integer, List<DYN_BMP>> mDynBmp = new HashMap<Integer, List<DYN_BMP>>();
    /**
     * Empties each page list before clearing the map and resets the shared read cursor so the next
     * GetNext starts at zero.
     */
    void ClearDynBmp() {
        if (null == mDynBmp) {
            return;
        }

        if (this.mDynBmp.size() > 0) {
            for (Map.Entry<Integer, List<DYN_BMP>> e : this.mDynBmp.entrySet()) {
                List<DYN_BMP> dynbmplist = e.getValue();
                dynbmplist.clear();
            }
            this.mDynBmp.clear();
        }
        this.mDynBmpIt_loop = 0;
    }
    private ReentrantLock mDynBmpMutex = new ReentrantLock();
    void lockDynBmp() {
        this.mDynBmpMutex.lock();
    }
    void unLockDynBmp() {
        this.mDynBmpMutex.unlock();
    }
    /**
     * A single cursor shared by all pages. Callers must call GetFirstDynBmpOfPage for a page and
     * then GetNextDynBmpOfPage for that same page, without interleaving another page.
     */
    int mDynBmpIt_loop = 0;
    /**
     * Resets the cursor, returns element 0, and leaves the cursor at 1. It returns null when the
     * page has no list or an empty one.
     */
    DYN_BMP GetFirstDynBmpOfPage(int page) {
        this.mDynBmpMutex.lock();
        this.mDynBmpIt_loop = 0;
        List<DYN_BMP> dynbmplist = this.mDynBmp.get(page);
        if (dynbmplist == null) {
            this.mDynBmpMutex.unlock();
            return null;
        }
        if (dynbmplist.size() == 0) {
            this.mDynBmpMutex.unlock();
            return null;
        }

        DYN_BMP dynbmp = dynbmplist.get(this.mDynBmpIt_loop);
        this.mDynBmpIt_loop++;
        this.mDynBmpMutex.unlock();
        return dynbmp;
    }
    /**
     * Returns the element at the cursor and advances it, or null once the cursor passes the end of
     * the page's list.
     */
    DYN_BMP GetNextDynBmpOfPage(int page) {
        this.mDynBmpMutex.lock();

        List<DYN_BMP> dynbmplist = this.mDynBmp.get(page);
        if (dynbmplist == null) {
            this.mDynBmpMutex.unlock();
            return null;
        }

        if (dynbmplist.size() == 0) {
            this.mDynBmpMutex.unlock();
            return null;
        }
        if (mDynBmpIt_loop >= dynbmplist.size()) {
            this.mDynBmpMutex.unlock();
            return null;
        }

        DYN_BMP dynbmp = dynbmplist.get(this.mDynBmpIt_loop);
        this.mDynBmpIt_loop++;
        this.mDynBmpMutex.unlock();
        return dynbmp;
    }
    /**
     * Gives the buffer size SerializeHw needs: 18 header bytes per stroke (tag 4, size 4, viewW 2,
     * viewH 2, pageid 2, clrid 4) plus 4 bytes per point. Three points give 18+12=30. Removed
     * strokes are skipped, but empty ones still count, so the buffer can be larger than what is
     * written.
     */
    int SerializeHwBytesEstemate()
    {
        int sum = 0;

        for (Map.Entry<String, CTr> item : this.mTrHandwriteSet_wait_sync.TrMap.entrySet()) {
            CTrHandwrite handwrite = (CTrHandwrite) item.getValue();
            if (handwrite == null) {
                continue;
            }
            if (handwrite.mRmved) {
                continue;
            }

            sum += 2 * 3 + 6 * 2;
            sum += 2 * 2 * handwrite.handwrite.getsize();
        }
        return sum;
    }
    /**
     * Writes the low 16 bits little-endian; higher bits are dropped.
     */
    void setushort(byte[] array, int i, int value)
    {
        array[i] = (byte) (value & 0xff);
        array[i + 1] = (byte) ((value >> 8) & 0xff);
    }
    void setint(byte[] array, int i, int value)
    {
        array[i] = (byte) (value & 0xff);
        array[i + 1] = (byte) ((value >> 8) & 0xff);
        array[i + 2] = (byte) ((value >> 16) & 0xff);
        array[i + 3] = (byte) ((value >> 24) & 0xff);
    }
    /**
     * Masks each byte so the sign extension of Java bytes does not leak into the result.
     */
    int getushort(byte[] array, int i)
    {
        int v = 0;
        v |= array[i] & 0xff;
        v |= (array[i + 1] << 8) & 0xff00;
        return v;
    }
    int getint(byte[] array, int i)
    {
        int v = 0;
        v |= array[i] & 0xff;
        v |= (array[i + 1] << 8) & 0xff00;
        v |= (array[i + 2] << 16) & 0xff0000;
        v |= (array[i + 3] << 24) & 0xff000000;
        return v;
    }
    //
    //Handwrite bytes layout per tag: tag type(4B), size(4B), viewW(2B), viewH(2B), pageid(2B), clrid(4B), n*{x(2B), y(2B)}
    //
    void HandwriteNewFromBase64Data(byte[] srcBuf, int srcBufSize)
    {
        int i, j, pointsnum = 0;
        int tag = BASE64TAG_NULL, tagsize = 0, tagsum = 0;//tagsum: offset of the current tag
        int pos = 0;
        int viewW = 0, viewH = 0, pageid, clrid;
        int x, y;
        Point p2;
        CTrHandwrite hwtr;//not the stroke being drawn
        if (srcBuf == null) {
            return;
        }
        // Clamping to the array length keeps every later bound check tied to bytes that really
        // exist.
        srcBufSize = Math.min(srcBufSize, srcBuf.length);
        if (srcBufSize < 4 + 4) {
            return;
        }
        tag = getint(srcBuf, pos);
        pos += 4;
        tagsize = getint(srcBuf, pos);
        pos += 4;
        while (tagsum < srcBufSize) {
            if (BASE64TAG_HANDWRITE != tag) {
                break;
            }
            // A size below the 18-byte header or past the remaining bytes stops parsing, which
            // keeps the point loop inside the buffer.
            if (tagsize < 2 * 3 + 6 * 2 || tagsize > srcBufSize - tagsum) {
                Log.e("WG", "HandwriteNewFromBase64Data, invalid tag size, error.");
                break;
            }
            viewW = getushort(srcBuf, pos);
            pos += 2;
            viewH = getushort(srcBuf, pos);
            pos += 2;
            pageid = getushort(srcBuf, pos);
            pos += 2;
            if (pageid > 100) {
                Log.e("WG", "HandwriteNewFromBase64Data, pageid:%d > 100, error.");
                break;
            }
            clrid = getint(srcBuf, pos);
            pos += 4;
            // HandwriteNew files the stroke by clrid: the device's own id goes to the pending set,
            // any other to the peer set.
            hwtr = this.HandwriteNew(viewW, viewH, pageid, clrid);
            if (hwtr == null) {
                break;
            }
            // E.g. tagsize 30 gives (30-18)/4=3 points; any remainder below 4 bytes is ignored.
            pointsnum = (tagsize - 2 * 3 - 6 * 2) / (2 * 2);
            for (i = 0; i < pointsnum; i++) {
                x = getushort(srcBuf, pos);
                pos += 2;
                y = getushort(srcBuf, pos);
                pos += 2;
                j = this.HandwriteAddPoint(hwtr, pageid, x, y);
                // Same split rule as during live drawing. The continuation stroke starts with the
                // last stored point, then takes the point that was refused.
                if (j <= 0)
                {
                    p2 = hwtr.handwrite.mPoints[hwtr.handwrite.getsize() - 1];
                    this.HandwriteEnd(hwtr);
                    hwtr = this.HandwriteNew(viewW, viewH, pageid, clrid);
                    if (hwtr != null) {
                        hwtr.AddPoint(p2.x, p2.y);
                        this.HandwriteAddPoint(hwtr, pageid, x, y);
                    }
                    else
                    {
                        Log.e("WG", "HandwriteNew Fail, error.");
                        break;
                    }
                }
            }//for
            HandwriteEnd(hwtr);

            tagsum += tagsize;
            if (srcBufSize - tagsum < 4 + 4) {
                break;
            }
            // Re-seeking to the tag boundary keeps the next header aligned even if a split broke
            // out of the point loop early.
            pos = tagsum;
            tag = getint(srcBuf, pos);
            pos += 4;
            tagsize = getint(srcBuf, pos);
            pos += 4;
        }
        hwtr = null;
    }
    /**
     * outsize[0] gets the allocated length, not the bytes written. With no strokes, it returns a
     * single zero byte, which the reader rejects as too short for a header.
     */
    public byte[] SerializeHw(int[] outsize) {
        byte[] buf = null;
        int x, y;
        int i = 0;

        outsize[0] = 0;
        int evsize = SerializeHwBytesEstemate();

        if (evsize <= 0)
        {
            outsize[0] = 1;
            buf = new byte[outsize[0]];
            buf[0] = 0;
            return buf;
        }
        else
        {
            outsize[0] = evsize;
            buf = new byte[outsize[0]];
            evsize = 0;
        }

        for (Map.Entry<String, CTr> item : this.mTrHandwriteSet_wait_sync.TrMap.entrySet()) {
            {
                CTrHandwrite handwrite = (CTrHandwrite)item.getValue();
                if (handwrite == null) {
                    continue;
                }
                if (handwrite.mRmved) {
                    continue;
                }
                if (handwrite.handwrite.getsize() == 0) {
                    continue;
                }

                setint(buf, evsize, BASE64TAG_HANDWRITE);
                evsize += 4;
                {
                    // Stored size is 18+4n, covering the tag and size fields themselves, matching
                    // the reader's tagsum arithmetic.
                    setint(buf, evsize, 2 * 3 + 6 * 2 + 2 * 2 * handwrite.handwrite.getsize());
                    evsize += 4;
                }

                {
                    setushort(buf, evsize, handwrite.viewW);
                    evsize += 2;
                    setushort(buf, evsize, handwrite.viewH);
                    evsize += 2;
                    setushort(buf, evsize, handwrite.handwrite.pageid);
                    evsize += 2;
                    // The colour-id slot carries this device's id, so a reader with the same mMyId
                    // files the stroke as its own pending stroke.
                    setint(buf, evsize, (int) mMyId);
                    evsize += 4;
                }

                for (i = 0; i < handwrite.handwrite.getsize(); i++) {
                    x = handwrite.handwrite.mPoints[i].x;
                    y = handwrite.handwrite.mPoints[i].y;

                    setushort(buf, evsize, x);
                    evsize += 2;
                    setushort(buf, evsize, y);
                    evsize += 2;
                }
            }
        }
        return buf;
    }
    long mMyId = 0;
    void SetMyId(long nMyId)
    {
        mMyId = nMyId;
    }
    /**
     * Builds a stroke for imported data. A 60000 ms resend interval is set, and the transaction is
     * only started when mTrCommunication is on.
     */
    CTrHandwrite HandwriteNew(int viewW, int viewH, int pageid, int clrid) {
        Hand hand = new Hand(pageid, clrid);
        CTrHandwrite handwrite = new CTrHandwrite();
        handwrite.viewW = viewW;
        handwrite.viewH = viewH;
        handwrite.setHand(hand, mTrHandwriteCount_local++);
        handwrite.setTimeout(Integer.MAX_VALUE);
        handwrite.setResendInterval(60000);
        if (mTrCommunication) {
            handwrite.Go();
        }
        if (clrid == mMyId)
            mTrHandwriteSet_wait_sync.addTr(handwrite.uniqueId, handwrite);//commit for sync
        else {
            mTrHandwriteSet_Peer_Synced.addTr(handwrite.uniqueId, handwrite);
        }

        return handwrite;
    }
    long NeedRedraw_t = 0;
    /**
     * Scroll offset in pixels derived from the first visible item, assuming uniform item height.
     * E.g. position 2, height 1000, top -200 give 2200. Returns 0 when no child exists.
     */
    public int GetScrollY()
    {
        int y = -1;
        int pos = 0;
        View firstView = this.getChildAt(0);
        if (null == firstView) {
            return 0;
        }

        pos = this.getFirstVisiblePosition();
        y = pos * firstView.getHeight() - firstView.getTop();

        return y;
    }
    /**
     * Returns 0 for a null stroke and -1 when the stroke refuses the point. Otherwise 1 when the
     * point count is a multiple of 3 (a redraw cue) and 2 if not. Callers treat 0 and below as the
     * signal to split. A point for another page or a closed stroke is not added but still gets 1
     * or 2.
     */
    int HandwriteAddPoint(CTrHandwrite handwrite, int pageid, int x0, int y0) {
        if (null == handwrite) {
            return 0;
        }
        if (pageid == handwrite.pageid && handwrite.fingerup == 0) {
            if (handwrite.AddPoint(x0, y0) <= 0) {
                return -1;
            }
        }
        if (handwrite.handwrite.getsize() % 3 == 0) {
            //Invalidate for seamless curve segments.
            return 1;
        }
        return 2;
    }
    void HandwriteEnd(CTrHandwrite handwrite) {
        if (null != handwrite) {
            handwrite.fingerup = 1;
        }
    }
    /**
     * Undoes the newest local stroke by marking it removed rather than deleting it. It searches
     * ids from the highest downward, first in the pending set, then in the synced set, and returns
     * the id found or 0 if none is found.
     */
    int RmvLatestHw()
    {
        int ret = 0;
        long vm = System.currentTimeMillis();
        for (int i = mTrHandwriteCount_local - 1; i >= 0; i--)
        {
            synchronized (this.mTrHandwriteSet_wait_sync.TrMap)
            {
                for (Map.Entry<String, CTr> item : this.mTrHandwriteSet_wait_sync.TrMap.entrySet())
                {
                    String uniqueId = item.getKey();
                    CTrHandwrite handwrite1 = (CTrHandwrite)item.getValue();
                    if (handwrite1.handwriteId == i && !handwrite1.mRmved)
                    {
                        handwrite1.mRmved = true;
                        if (mTrCommunication) {
                            // When communication is on, a transaction that was already killed gets
                            // its start time reset. The short 501 ms resend interval pushes the
                            // removal out quickly.
                            if (handwrite1.killed()) {
                                handwrite1.setT0(vm);
                            }
                            handwrite1.setResendInterval(501);
                        }
                        if (handwrite1.pageid >= 0) {
                            PicView pv1 = this.pv[handwrite1.pageid];
                            pv1.SuppressLoadScoreBmp(true);
                            pv1.invalidate();
                            this.NeedRedraw_t = System.currentTimeMillis();
                            postInvalidate();
                        }
                        return i;
                    }
                }//for
            }

            synchronized (this.mTrHandwriteSet_Synced.TrMap)
            {
                for (Map.Entry<String, CTr> item : this.mTrHandwriteSet_Synced.TrMap.entrySet())
                {
                    String uniqueId = item.getKey();
                    CTrHandwrite handwrite1 = (CTrHandwrite)item.getValue();
                    if (handwrite1.handwriteId == i && !handwrite1.mRmved)
                    {
                        // The decrement is undone by returning i+1, so the caller still gets the
                        // removed stroke's id.
                        i--;
                        handwrite1.mRmved = true;
                        if (mTrCommunication) {
                            if (handwrite1.killed()) {
                                handwrite1.setT0(vm);
                            }
                            handwrite1.setResendInterval(501);
                        }

                        // A synced stroke goes back into the pending set so the removal is sent
                        // again, and it leaves the synced set so it is not matched twice.
                        this.mTrHandwriteSet_wait_sync.addTr(handwrite1.uniqueId, handwrite1);
                        this.mTrHandwriteSet_Synced.removeTr(handwrite1.uniqueId);
                        if (handwrite1.pageid >= 0) {
                            PicView pv1 = this.pv[handwrite1.pageid];
                            pv1.SuppressLoadScoreBmp(true);
                            pv1.invalidate();
                            this.NeedRedraw_t = System.currentTimeMillis();
                            postInvalidate();
                        }
                        return i + 1;
                    }
                }//for
            }
        }//for i
        postInvalidate();
        return ret;
    }


    PicView getPV(int onePageIdInView)
    {
        return pv[onePageIdInView];
    }
    /**
     * Fixed capacity of 1000 pages. SetPicView copies references without a bound check, so count
     * must not exceed it.
     */
    PicView[] pv = new PicView[1000];
    int PicViewCount = 0, PicViewWidthCur = 0, PicViewHeightCur = 0;
    void ClearPicview()
    {
        if (PicViewCount > 0) {
            // Overlay bitmaps are cleared only through page 0, as its existing comment notes they
            // are shared by all pages.
            this.getPV(0).ClearDynBmp();//common use
        }
        for (int i = 0; i < this.PicViewCount; i++)
        {
            PicView pv = this.getPV(i);
            pv.postInvalidate();
        }
    }
    /**
     * ZoomK becomes ImgAndViewK, so it must match the scale between view pixels and page-image
     * pixels used for stroke points.
     */
    public void SetPicView(final PicView[] pv, int count, int ScreenW, int ScreenH, float ZoomK)
    {
        for (int i = 0; i < count; i++) {
            this.pv[i] = pv[i];
        }
        PicViewCount = count;
        PicViewWidthCur = ScreenW;
        PicViewHeightCur = ScreenH;
        ImgAndViewK = ZoomK;
    }
    /**
     * Controls whether strokes start their transactions on import and whether removals change
     * transaction timing.
     */
    boolean mTrCommunication = false;
}//class
