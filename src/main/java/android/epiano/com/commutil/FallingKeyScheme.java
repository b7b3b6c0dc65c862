/*
 * Loads and hands out the bitmaps of one falling-key scheme: backgrounds, per-key frame sequences,
 * a success animation and button images in several states. setSize and SetEPianoAndroidJavaAPI
 * must run before loadFromDir, which has the native API parse the scheme's desc.txt and then loads
 * backgrounds, success frames and buttons, plus the key sequences on a first load only. Each Get*
 * call advances a counter and picks a frame by integer division of it, so the call rate sets the
 * animation speed. Decoded background originals are kept in a backup array so a later load
 * rescales them instead of decoding again. clear drops the bitmap references and the API object.
 */
package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Keeps every image in fixed-size arrays indexed by the constants below; slots with nothing loaded
 * stay null.
 */
public class FallingKeyScheme {

    /**
     * Status values index the last dimension of mButtons and BUTTON_STATUS_BUTT is their count;
     * loadButtonsImg fills only NORMAL, TOUCHDOWN and DISABLE.
     */
    static final int BUTTON_STATUS_LABEL = 0;
    static final int BUTTON_STATUS_NORMAL = 1;
    static final int BUTTON_STATUS_DISABLE = 2;
    static final int BUTTON_STATUS_AVAILABLE = 3;
    static final int BUTTON_STATUS_TOUCHDOWN = 4;
    static final int BUTTON_STATUS_TOUCHUP = 5;
    static final int BUTTON_STATUS_BUTT = 6;
    static final int BUTTON_STYLE_0 = 0;
    static final int BUTTON_STYLE_BUTT = 1;
    /**
     * Number of button types; type j of mButtons matches entry j of the name list in
     * loadButtonsImg, and every loop over types stops here.
     */
    static final int BUTTON_IMG_TYPE_BUTT = 39;
    int mButtonStyleNum = 0;
    int mButtonTypeNum = BUTTON_IMG_TYPE_BUTT;
    /**
     * Indexed [style][type][status]; BUTTON_STYLE_0 is the only style.
     */
    Bitmap[/*BUTTON_STYLE_BUTT*/][/*BUTTON_IMG_TYPE_BUTT*/][/*BUTTON_STATUS_BUTT*/] mButtons = new Bitmap[BUTTON_STYLE_BUTT][BUTTON_IMG_TYPE_BUTT][BUTTON_STATUS_BUTT];
    /**
     * Target size in pixels from setSize: backgrounds are scaled to it, key frame width comes from
     * mW/28, and buttons are stored only while mH is at least 15.
     */
    int mW;
    int mH;
    BitmapUtil bmpUtil = new BitmapUtil();
    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;

    static final int GAME_CTL_STATUS_NULL = 0;
    static final int GAME_CTL_STATUS_POPUP_MENU = 1;
    static final int GAME_CTL_STATUS_EXERCISE_FREE = 2;
    static final int GAME_CTL_STATUS_GAME_PLAYING = 3;
    static final int GAME_CTL_STATUS_BUTT = 4;
    int mGameCtlStatus = GAME_CTL_STATUS_NULL;

    /**
     * Capacities: 5 background slots, 10 image folders per key colour and type, 15 frames per
     * sequence, and per-key frame counters for keyids 0..9999.
     */
    static final int MAX_BACKGROUND_IMG_NUM = 5;
    static final int MAX_FRONTGROUND_IMG_NUM = 10;
    static final int MAX_FRONTGROUND_IMG_FRM = 15; //per key img seq num.
    static final int MAX_KEYID = 10000;

    Constant constant;



    static final int KEY_CLR_BLACK = 0;
    static final int KEY_CLR_WHITE = 1;
    static final int KEY_CLR_BUTT = 2;

    static final int KEY_TYPE_NORMAL = 0;
    static final int KEY_TYPE_EXPLODE = 1;
    static final int KEY_TYPE_BUTT = 2;

    /**
     * With both flags true, loadAImgSeqX first tries one strip file g.png, and effectImgSeqX
     * writes that strip after generating frames.
     */
    boolean mLoadImgAccerlate = true; //是否加速加载图片.
    boolean mLoadImgAccerlate_onePng = true; //是否把所有图片合成一张一起load.

    BitmapFactory BitmapFactory = new BitmapFactory();

    float mFrmRate = 15;
    boolean mSeabedScheme = false; //是否为海底版本。

    /**
     * Filled in loadFromDir; keyzoom is passed as the extra zoom factor for every key frame
     * sequence.
     */
    SCHEME_DESC mSchemeDesc = new SCHEME_DESC();

    String mSchemename = "";

    /**
     * Holds the scaled RGB_565 copies that are shown; the _BAK array beside it holds the unscaled
     * decoded originals.
     */
    Bitmap[] mBackgroundimgSet = new Bitmap[MAX_BACKGROUND_IMG_NUM];
    Bitmap[] mBackgroundimgSet_BAK =  new Bitmap[MAX_BACKGROUND_IMG_NUM];
    int mBackgroundimgSetNum = 0;
    /**
     * Raised on every GetCurBackgroundimg call and never reset here.
     */
    int mBackgroundimgSet_CurIdx = 0;
    /**
     * Success frames in order; mStatsSuccessimgSetNum counts the leading non-null ones.
     */
    Bitmap[] mStatsSuccessimgSet = new Bitmap[MAX_FRONTGROUND_IMG_FRM]; //stats success
    FALLINGKEY_DESC mStatsSuccessimgDesc = new FALLINGKEY_DESC(); //stats success
    int mStatsSuccessimgSetNum = 0;
    int mStatsSuccessSet_CurIdx = 0;
    public FallingKeyScheme() {
    }
    private Bitmap[] mStatsSuccessimgSet1;


    /**
     * Indexed [colour][type][image folder][frame].
     */
    Bitmap[/*KEY_CLR_BUTT*/][/*KEY_TYPE_BUTT*/][/*MAX_FRONTGROUND_IMG_NUM*/][/*MAX_FRONTGROUND_IMG_FRM*/] mKeyImgSet = new Bitmap[KEY_CLR_BUTT][KEY_TYPE_BUTT][MAX_FRONTGROUND_IMG_NUM][MAX_FRONTGROUND_IMG_FRM]; //MAX_FRONTGROUND_IMG_NUM: the num of mKeyImgSetNum, MAX_FRONTGROUND_IMG_FRM: the num of per mKeyImgSetPerImg
    /**
     * One plus the highest folder index whose first frame loaded.
     */
    int[/*KEY_CLR_BUTT*/][/*KEY_TYPE_BUTT*/] mKeyImgSetNum = new int[KEY_CLR_BUTT][KEY_TYPE_BUTT];
    /**
     * Counts only the leading non-null frames of each folder.
     */
    int[/*KEY_CLR_BUTT*/][/*KEY_TYPE_BUTT*/][/*MAX_FRONTGROUND_IMG_NUM*/] mKeyImgSetPerImg = new int[KEY_CLR_BUTT][KEY_TYPE_BUTT][MAX_FRONTGROUND_IMG_NUM]; //每个图片的帧数
    FALLINGKEY_DESC[/*KEY_CLR_BUTT*/][/*KEY_TYPE_BUTT*/][/*MAX_FRONTGROUND_IMG_NUM*/] mKeyImgDescSet = new FALLINGKEY_DESC[KEY_CLR_BUTT][KEY_TYPE_BUTT][MAX_FRONTGROUND_IMG_NUM];
    /**
     * Frame counter per keyid; it is not reset by loadFromDir or clear.
     */
    int[/*KEY_CLR_BUTT*/][/*KEY_TYPE_BUTT*/][/*MAX_KEYID*/] mKeyImgSet_CurIdx = new int[KEY_CLR_BUTT][KEY_TYPE_BUTT][MAX_KEYID];

    /**
     * Must be called before loadFromDir, which calls this object without a null check, and again
     * after clear, which sets it to null.
     */
    void SetEPianoAndroidJavaAPI(EPianoAndroidJavaAPI ObjEPianoAndroidJavaAPI) {
        ObEPianoAndroidJavaAPI = ObjEPianoAndroidJavaAPI;
    }

    /**
     * Each background is held for 7 calls. Example with 3 backgrounds: calls 1..6 give slot 0,
     * 7..13 give slot 1, 14..20 give slot 2, and call 21 gives 21/7%3 = 0 again. With no
     * backgrounds counted it logs and returns slot 0, which may be null.
     */
    Bitmap GetCurBackgroundimg() {
        mBackgroundimgSet_CurIdx ++;
        int a;
        if (mBackgroundimgSetNum > 0) {
            a = mBackgroundimgSet_CurIdx/7%mBackgroundimgSetNum;
        } else {
            Log.e("WG","GetCurBackgroundimg, error, mBackgroundimgSetNum is null.");
            a = 0;
        }
        return mBackgroundimgSet[a];
    }

    /**
     * Only the count is reset and the bitmaps stay; until the next load GetCurBackgroundimg logs
     * an error and returns slot 0.
     */
    void clearCounter() {
        mBackgroundimgSetNum = 0;
    }

    /**
     * Serves a frame for either key colour and type. keyid picks the folder as keyid % count,
     * framesize[0] receives the key's counter when framesize is non-null, and keydesc[0] receives
     * that folder's descriptor.
     */
    Bitmap GetCurWhitekeyImg(int color,int type,int keyid, int[] framesize, FALLINGKEY_DESC[] keydesc) {

        // No folder loaded for this colour and type; this also keeps the modulo below from
        // dividing by zero.
        if (mKeyImgSetNum[color][type] <= 0) {
            return null;
        }

        if (keyid >= MAX_KEYID) { //keyid from MAX_KEYID on: always the first frame, no frame counter.
            int fixedkeyid = keyid % mKeyImgSetNum[color][type];
            keydesc[0] = mKeyImgDescSet[color][type][fixedkeyid];
            return mKeyImgSet[color][type][fixedkeyid][0];
        }

        // The per-key counter is indexed by keyid, so keyid must be in 0..MAX_KEYID-1.
        // An image with no frames (an empty folder between full ones) gives null.
        if (mKeyImgSetPerImg[color][type][keyid%mKeyImgSetNum[color][type]] <= 0) {
            return null;
        }
        // The counter is raised before use, so the first call sees 1, and 1/2 gives frame 0.
        mKeyImgSet_CurIdx[color][type][keyid]++;
        if (framesize != null) {
            framesize[0] = mKeyImgSet_CurIdx[color][type][keyid];
        }



        // Each frame is held for two calls. Example: 3 folders, keyid 7 gives folder 1; with 4
        // frames there and counter 9, 9/2 = 4 and 4 % 4 = 0, so frame 0.
        int a = (mKeyImgSet_CurIdx[color][type][keyid]/2)%mKeyImgSetPerImg[color][type][keyid%mKeyImgSetNum[color][type]];
        keydesc[0] = mKeyImgDescSet[color][type][keyid%mKeyImgSetNum[color][type]];

        // Slots can be null after clear(), which empties the frames but leaves the counts.
        if (null == mKeyImgSet[color][type][keyid%mKeyImgSetNum[color][type]][a]) {
            return null;
        }

        return mKeyImgSet[color][type][keyid%mKeyImgSetNum[color][type]][a];
    }

    /**
     * Each success frame is held for 3 calls. With 15 frames, calls 1..2 give frame 0, calls 3..5
     * frame 1, and call 45 gives 15 % 15 = 0. framesize is not written.
     */
    Bitmap GetCurStatsSuccImg(int[] framesize, FALLINGKEY_DESC[] keydesc) {

        if (mStatsSuccessimgSetNum <= 0) {
            return null;
        }

        mStatsSuccessSet_CurIdx++;
        int idx = mStatsSuccessSet_CurIdx/3%mStatsSuccessimgSetNum;

        keydesc[0] = mStatsSuccessimgDesc;
        return mStatsSuccessimgSet[idx];
    }

    /**
     * A negative type gives null. TOUCHDOWN is read before the upper range check, so an
     * out-of-range type there raises ArrayIndexOutOfBoundsException instead of logging. AVAILABLE
     * uses the NORMAL image, so type 5 with AVAILABLE returns mButtons[style][5][NORMAL]. style is
     * not checked, and only 0 is in range.
     */
    Bitmap GetButtonImg(int style,int type,int status) {

        if (type < 0) {
            return null;
        }

        if (status == BUTTON_STATUS_TOUCHDOWN) {
            return mButtons[style][type][status];
        }

        if (status == BUTTON_STATUS_AVAILABLE) {
            status = BUTTON_STATUS_NORMAL;
        }


        if (type >= BUTTON_IMG_TYPE_BUTT) {
            Log.e("WG","GetButtonImg, error, index overflow, type:"+type);
            return null;
        }

        return mButtons[style][type][status];
    }


    /**
     * Always null; neither out-array is written.
     */
    Bitmap GetCurStatsMissedHitImg(int[] framesize, FALLINGKEY_DESC[] keydesc) {
        return null;
    }

    /**
     * Always null; neither out-array is written.
     */
    Bitmap GetCurStatsErrorHitImg(int[] framesize, FALLINGKEY_DESC[] keydesc) {
        return null;
    }

    int getWidth() {
        return mW;
    }

    int getHeight() {
        return mH;
    }

    /**
     * directory is joined directly with file names such as "desc.txt", so it must end with a
     * separator. Returns 0 when the size is unset or a background fails to scale, and 1 otherwise,
     * including a reload that skips the key images.
     */
    int loadFromDir(String directory, String buttondir) { //load for org pic
        int status = 0;
        long sdp0 = 0;
        long sdp1 = 0;
        long sdp2 = 0;
        long sdp3 = 0;
        long sdp4 = 0;
        long startt = System.currentTimeMillis(); //毫秒为单位

        if (mW <=0 || mH <=0) {
            Log.e("WG","loadFromDir error, mW, mH not set yet.");
            return 0;
        }

        mBackgroundimgSetNum = 0;

        // Only loadBGImg fills the backup and clear() empties it, so status stays 0 on the first
        // load and after clear.
        if (mBackgroundimgSet_BAK[0] != null) {
            status = 1; //already loaded once, key images are kept
        }

        mSeabedScheme = false;

        //schemedesc load : mKeyImgDescSet
        String schemedescfile = directory+"desc.txt";
        // The path bytes, in the default charset, go into an array one byte longer, which leaves a
        // trailing zero byte, and are decoded as GBK. The bytes of that result go to the native
        // parser. If decoding fails the name becomes empty.
        int openfilename_size = schemedescfile.getBytes().length;
        byte[] ptr = new byte[openfilename_size+1];
        try {
            System.arraycopy(schemedescfile.getBytes(), 0, ptr, 0, openfilename_size);
            schemedescfile = new String(ptr,"GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            schemedescfile = "";
        }
        byte[] namebytes = schemedescfile.getBytes();
        // The getters below read what this parse stored, so they must follow it.
        ObEPianoAndroidJavaAPI.anaSchemeDescFile(namebytes);
        mSchemeDesc.gathersuccx0 = ObEPianoAndroidJavaAPI.GetSchemeDescX0();
        mSchemeDesc.gathersuccy0 = ObEPianoAndroidJavaAPI.GetSchemeDescY0();
        mSchemeDesc.keyzoom = ObEPianoAndroidJavaAPI.GetSchemeDesckeyzoom();

        mSchemename = ObEPianoAndroidJavaAPI.GetSchemeName();
        sdp0 = System.currentTimeMillis();

        //background pic load : mBackgroundimgSet
        if (loadBGImg(directory) <= 0) {
            return 0;
        }
        sdp1 = System.currentTimeMillis();

        //loadSuccessImg

        loadSuccessImgSeq(directory);

        sdp2 = System.currentTimeMillis();

        //buttons scheme load: mButtons

        loadButtonsImg(directory,buttondir);

        sdp3 = System.currentTimeMillis();

        // On a reload the key sequences, descriptors and counts from the first load stay in place.
        if (status > 0) {
            return 1;
        }

        //WhiteBlackImg
        for (int clr = 0; clr < KEY_CLR_BUTT; clr++) {
            for (int type = 0; type < KEY_TYPE_BUTT; type++) {

                //explode images are not loaded
                if (type == KEY_TYPE_EXPLODE) {
                    continue;
                }

                String dict = (clr == KEY_CLR_WHITE)? "whitekeyimgDir":"blackkeyimgDir";
                String dict1 = (type == KEY_TYPE_NORMAL)? "normal":"explode";
                for (int i = 0; i < MAX_FRONTGROUND_IMG_NUM; i++) {
                    String dict2 = directory+dict+"/"+i+"/"+dict1;
                    Bitmap[] bitmap = new Bitmap[100];
                    int[] framesize = new int[1];
                    FALLINGKEY_DESC[] keydesc = new FALLINGKEY_DESC[MAX_FRONTGROUND_IMG_FRM];
                    loadAImgSeqX(dict2,1,bitmap,framesize,keydesc,mSchemeDesc.keyzoom);

                    int retframesize = framesize[0];
                    // Stored even for a folder with no images, because loadAImgSeqX sets the
                    // descriptor before it looks for frames, as long as the API is set.
                    mKeyImgDescSet[clr][type][i] = keydesc[0];
                    mKeyImgSetPerImg[clr][type][i] = 0;
                    // Frames are copied until the first null. Example: frames 0..3 present and 4
                    // missing gives a count of 4, and frames after the gap are not copied.
                    for (int ii = 0; ii < MAX_FRONTGROUND_IMG_FRM; ii++) {
                        mKeyImgSet[clr][type][i][ii] = bitmap[ii];
                        if (mKeyImgSet[clr][type][i][ii] == null)
                            break;

                        mKeyImgSetPerImg[clr][type][i] = ii+1;
                    }
                    // Example: folders 0 and 2 load and 1 is empty, so the count becomes 3 and
                    // folder 1 keeps a frame count of 0.
                    if (mKeyImgSet[clr][type][i][0] != null) {
                        mKeyImgSetNum[clr][type] = i+1;
                    }
                }
            }
        }
        sdp4 = System.currentTimeMillis();

        // Logs the milliseconds spent parsing the description, loading backgrounds, success
        // frames, buttons and key images.
        Log.e("WG", "loadFromDir: p0：" + (sdp0 - startt) + ", p1：" + (sdp1 - sdp0) + ", p2：" + (sdp2 - sdp1) + ", p3：" + (sdp3 - sdp2) + ", p4：" + (sdp4 - sdp3));
        return 1;
    }

    /**
     * Files are numbered in a mirror, so slots 0..4 read 0, 1, 2, 2, 1 and GetCurBackgroundimg
     * plays them back and forth. png is tried before jpg. A missing file only logs, so this
     * returns 0 only when scaling or the RGB_565 copy fails.
     */
    int loadBGImg(String directory) {
        int status = 0;
        for (int i = 0; i < MAX_BACKGROUND_IMG_NUM; i++) {
            Log.e("WG","loadBGImg: idx: "+i);

            // Example: i=3 is greater than 5/2=2, so the file is 5-3=2; i=4 gives 1.
            if (i > MAX_BACKGROUND_IMG_NUM/2) {
                status = MAX_BACKGROUND_IMG_NUM-i;
            } else {
                status = i;
            }

            Bitmap bmp_bak = mBackgroundimgSet_BAK[i];
            Bitmap bmp = null;
            // An original decoded on an earlier load is reused, so after setSize a reload rescales
            // it without reading the file.
            if (bmp_bak == null) {
                String img_file_name = directory+"backgroundimgDir/"+status+".png";
                bmp = this.BitmapFactory.decodeFile(img_file_name);
                if (bmp == null) {
                    img_file_name = directory+"backgroundimgDir/"+status+".jpg";
                    bmp = this.BitmapFactory.decodeFile(img_file_name);
                }
            } else {
                bmp = bmp_bak;
            }

            if (bmp == null) {
                Log.d("WG","\nloadBGImg error, zoombmplocal is null 1.");
            } else {
                if (mBackgroundimgSet[i] != null) {
                    mBackgroundimgSet[i] = null;
                }

                {
                    // Scaled to the full mW × mH, so the aspect ratio is not kept.
                    mBackgroundimgSet[i] = bmpUtil.zoomBitmap(bmp, this.mW, this.mH);
                }

                if (mBackgroundimgSet[i] == null) {
                    if (bmp != null){
                        bmp.recycle();
                        bmp = null;
                    }

                    Log.e("WG","\nloadBGImg error, mBackgroundimgSet[i] is null 1.");
                    return 0;
                }

                Bitmap backgroundimg = mBackgroundimgSet[i];
                // The copy replaces the scaled bitmap with a mutable RGB_565 one, which has no
                // alpha and uses 2 bytes per pixel.
                mBackgroundimgSet[i] = backgroundimg.copy(Bitmap.Config.RGB_565,true);
                if (mBackgroundimgSet[i] == null) {
                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }
                    Log.e("WG","\nloadBGImg error, mBackgroundimgSet[i] is null 1.");
                    return 0;
                }

                if (mBackgroundimgSet_BAK[i] != null && mBackgroundimgSet_BAK[i] != bmp) {
                    mBackgroundimgSet_BAK[i] = null;
                }
                // The unscaled original is kept for the next load.
                mBackgroundimgSet_BAK[i] = bmp;

                if (mBackgroundimgSet[i] == null) {
                    Log.d("WG","loadBGImg error, mBackgroundimgSet[i] is null 3.");
                    return 0;
                }

                // Set to the last slot that loaded plus one.
                mBackgroundimgSetNum = i+1;
            }
        }


        return 1;
    }

    /**
     * A method with a void return, not a constructor; it does nothing.
     */
    public void CFallingKeyScheme() {
    }

    /**
     * Always false here.
     */
    boolean isNullScheme() {
        return false;
    }


    /**
     * Turns one frame into 15 by filling slots 1..14 with mutable ARGB_8888 copies of slot 0;
     * effectImgSeqX then changes them. Returns 0 without a first frame.
     */
    int genImgSeqX(String directory, Bitmap[] bitmap, int[] xframesize, FALLINGKEY_DESC[] keydesc) {

        if (bitmap[0] == null) {
            return 0;
        }

        for (int i = 1; i < MAX_FRONTGROUND_IMG_FRM; i++) {
            if (bitmap[i] != null) {
                bitmap[i] = null;
            }
            bitmap[i] = bitmap[0].copy(Bitmap.Config.ARGB_8888,true);
        }

        return 1;
    }


    /**
     * The angle is negated first. Loading with orientation 90 turns by -90, and effectImgSeqX
     * passes -90, which becomes 90 and undoes that turn before writing files.
     */
    Bitmap rotateBitmapAngle(Bitmap originBitmap, int angle) {

        angle = -angle;
        Bitmap rotaBitmap = bmpUtil.rotateBitmapKeepOrg(originBitmap, angle);

        return rotaBitmap;
    }
    /**
     * Animates a sequence made by genImgSeqX and may write it to the folder. typeflag is 2 or 3,
     * because Math.random()*2 truncates to 0 or 1.
     */
    int effectImgSeqX(String directory, Bitmap[] bitmap, int[] xframesize, FALLINGKEY_DESC[] keydesc) {

        int typeflag = (int)(Math.random()*2);
        typeflag = (typeflag%2)+2;

        for (int i = 1; i < MAX_FRONTGROUND_IMG_FRM; i++) {
            // Only a descriptor with fish equal to 1 gets the tail distortion; frame 0 is never
            // changed.
            if (keydesc[0].fish != 1) {
                continue;
            }

            // One sine cycle over the 15 frames. Example: i=4 gives sin(2π·4/15)≈0.995, so s1≈0.90
            // and s2≈1.10.
            double tv = 2*3.14159265 *i/MAX_FRONTGROUND_IMG_FRM;
            float s1 = (float)(1.0-Math.sin(tv)*0.1);
            float s2 = (float)(1.0+Math.sin(tv)*0.1);

            bitmap[i] = bmpUtil.UIImageMovingTail(bitmap[i], 0.8f, 1.0f, s1,s2);
            // Each tail pass is followed by a 180-degree turn, so after both passes the frame is
            // upright again.
            bitmap[i] = bmpUtil.rotateBitmap(bitmap[i],180.0f);


            // 4 or 5 sine cycles over the sequence, with amplitudes of 0.25 and 0.2.
            double tv2 = (2+typeflag)*3.14159265 *i/MAX_FRONTGROUND_IMG_FRM;
            float s3 = (float)(1.0-Math.sin(tv2)*0.25);
            float s4 = (float)(1.0+Math.sin(tv2)*0.2);
            bitmap[i] = bmpUtil.UIImageMovingTail(bitmap[i], 0.75f, 1.0f, s3,s4);
            bitmap[i] = bmpUtil.rotateBitmap(bitmap[i],180.0f);


        }

        // An alphafilter of 0 means the default of 255.
        int alphf = 255;
        if (keydesc[0].alphafilter != 0) {
            alphf = keydesc[0].alphafilter;
        }
        for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
            if (bitmap[i] == null) {
                continue;
            }
            bitmap[i] = bmpUtil.UIImageWhitePixelAlpha0(bitmap[i],alphf);
        }

        // With one strip, all 15 frames are drawn left to right into g.png, which loadAImgSeqX
        // cuts into equal widths on the next load. Otherwise files 1..14 are written and 0.png
        // stays the source.
        if (mLoadImgAccerlate) {
            if (mLoadImgAccerlate_onePng) {
                int maxh = 0, sumw = 0;
                for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
                    sumw += bitmap[i].getWidth();
                    if (maxh < bitmap[i].getHeight()) {
                        maxh = bitmap[i].getHeight();
                    }
                }

                Bitmap bmp_bak = Bitmap.createBitmap(sumw,maxh,Bitmap.Config.ARGB_8888);
                if (bmp_bak != null) {
                    //all frames side by side in g.png
                    Canvas cas = new Canvas(bmp_bak);
                    int leftw = 0;
                    for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
                        cas.drawBitmap(bitmap[i],leftw,0,null);
                        leftw += bitmap[i].getWidth();
                    }
                    cas.save();
                    cas.restore();
                    // Detaches the canvas before the strip bitmap is recycled.
                    cas.setBitmap(null);
                    SaveBitmap(directory+"/g.png",bmp_bak,".png");
                    bmp_bak.recycle();
                    bmp_bak = null;
                }else {
                    Log.e("WG","ImgAccerlate error.");
                }
            }else {
                for (int i = 1; i < MAX_FRONTGROUND_IMG_FRM; i++) {
                    String f = directory+"/"+i+".png";
                    Bitmap bmpTmp;
                    // A frame loaded with orientation 90 is turned back before saving, because
                    // loading turns it again.
                    if(keydesc[0].oritention==90){
                        bmpTmp = rotateBitmapAngle(bitmap[i], -keydesc[0].oritention);
                        SaveBitmap(f, bmpTmp,".png");
                        bmpTmp.recycle();
                    }else{
                        SaveBitmap(f, bitmap[i],".png");
                    }
                }
            }
        }

        return 1;
    }


    /**
     * imagetype is compared with ==, which matches only the same interned literal, as every call
     * here passes. Any other value writes an empty file. Exceptions are printed and not passed on.
     */
    public void SaveBitmap(String filepath, Bitmap mBitmap, String imagetype)  {
        try {
            FileOutputStream f = new FileOutputStream(filepath);
            if (imagetype == ".jpg") {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, f);
            } else if (imagetype == ".png") {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
            }

            if (imagetype == ".bmp") {
                Log.i("WG","Can't save bitmap.");
            }

            f.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads directory/stats/success with zoom factor 1, keeps the leading non-null frames up to
     * 15, and always returns 1.
     */
    int loadSuccessImgSeq(String directory) {

        //load for success images
        {
            int framesize = 0;
            String filename = directory+"stats/success";
            Bitmap[] bitmap = new Bitmap[100];
            int[] framesize2 = new int[1];
            FALLINGKEY_DESC[] keydesc = new FALLINGKEY_DESC[100];
            loadAImgSeqX(filename,1,bitmap,framesize2,keydesc,1);
            framesize = framesize2[0];

                // Replaces the descriptor even when no frames load.
                mStatsSuccessimgDesc = keydesc[0];
            mStatsSuccessimgSetNum = 0;

            for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
                this.mStatsSuccessimgSet[i] = bitmap[i];

                if (this.mStatsSuccessimgSet[i] == null)
                    break;

                mStatsSuccessimgSetNum = i+1;
            }
        }

        return 1;
    }


    /**
     * Each named button is tried with the suffixes "", "_down" and "_disable", first in
     * directory/buttons/1 and then in buttondir, with png before jpg, and the first hit wins.
     * Missing disabled and touch-down images are then derived from the normal one.
     */
    int loadButtonsImg(String directory, String buttondir) {

        //load for buttons images
        {
            String[] ButtonsFilename = {"button_circle","button_short","button_medium","button_long","button_gofoward",
                    "button_goback","button_g","button_f","button_c","button_note1","button_medal",
                    "button_cdef","button_clef_switch","button_abcd_switch","button_pop_win",
                    "button_time_win","button_mask","button_note2","button_note4","button_black",
                    "button_white","button_gray","button_check_no","button_check_yes","button_ok","button_white",
                    "button_wx_logo","button_wx_WePayLogo","button_mic_off","button_mic_on",
                    "button_keyboard","button_shoppingcar","button_skin",
                    "button_bluetooth_offline","button_bluetooth_online","button_bluetooth_linking",
                    "button_set2","button_setting_dlg","button_cross",
                    ""
            };
            // Maps suffix index j2 to the status slot it fills.
            int[] BUTTON_SCHEME_0_Maps = {
                    BUTTON_STATUS_NORMAL,BUTTON_STATUS_TOUCHDOWN,BUTTON_STATUS_DISABLE
            };

            // Slots are emptied first, so a button missing from the new scheme does not keep an
            // older image.
            for (int i = 0; i < BUTTON_IMG_TYPE_BUTT; i++) {
                if (ButtonsFilename[i] == "")
                    break;
                for (int j = 0; j < BUTTON_STATUS_BUTT; j++) {

                    if (mButtons[BUTTON_STYLE_0][i][j]!= null) {
                        mButtons[BUTTON_STYLE_0][i][j] = null;
                    }
                }
            }


            String tbutton = directory+"buttons/1";
            String tsuffixname[] = {
                    "", "_down", "_disable"
            };
            for (int j = 0; j < BUTTON_IMG_TYPE_BUTT; j++) {
                if (ButtonsFilename[j] == null)
                    break;

                for (int j2 = 0; j2 < 3; j2++) {

                    for (int m = 0; m < 2; m++) { //match

                        String dirname = (m==0)?tbutton:buttondir;
                        String filename = dirname + "/" + ButtonsFilename[j] + tsuffixname[j2] + ".png";
                        Bitmap bmp1 = this.BitmapFactory.decodeFile(filename);
                        if (bmp1 == null) {
                            filename = dirname + "/" + ButtonsFilename[j] + tsuffixname[j2] + ".jpg";
                            bmp1 = this.BitmapFactory.decodeFile(filename);
                        }
                        if (bmp1 == null)
                            continue;

                        Bitmap bmp11 = BitmapUtil.Bitmap_8888(bmp1);

                        // When mH is under 15, tw is 0 and the image is dropped, yet the break
                        // below still skips the fallback folder.
                        int tw = mH / 15;
                        if (tw > 0) {
                            mButtons[BUTTON_STYLE_0][j][BUTTON_SCHEME_0_Maps[j2]] = bmp11;
                        }
                        break;
                    }
                }
            }

            //derive missing disable / touchdown images from the normal one
            for (int j = 0; j < BUTTON_IMG_TYPE_BUTT; j++) {
                if (ButtonsFilename[j] == null)
                    break;

                // A type with no normal image stays null in every status.
                if (mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_NORMAL] == null)
                    continue;

                if (mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_DISABLE] == null ||
                        mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_TOUCHDOWN] == null) {

                    if (mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_DISABLE] == null) {
                        // Disabled is a gray copy, and touch-down is a copy with saturation factor
                        // 0.5.
                        mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_DISABLE] = bmpUtil.getGrayImage(mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_NORMAL]);
                    }

                    if (mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_TOUCHDOWN] == null) {
                        mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_TOUCHDOWN] = BitmapUtil.SaturationImg(mButtons[BUTTON_STYLE_0][j][BUTTON_STATUS_NORMAL],0.5f);
                    }
                }
            }
        }

        return 1;
    }

    /**
     * Parses the folder's desc.txt into a new descriptor in keydesc[0] and then loads up to 15
     * frames into bitmap. retframesize[0] becomes 15 for a strip, or the last file index found
     * plus one. Returns 0 only when the API is unset or the name bytes are null.
     */
    int loadAImgSeqX(String filename_dir, int framesize, Bitmap[] bitmap, int[] retframesize, FALLINGKEY_DESC[] keydesc,float zoomAdj) {

        FALLINGKEY_DESC tkeydesc = new FALLINGKEY_DESC(); //stats success

        {
            String descfile = filename_dir+"/desc.txt";
            int openfilename_size = descfile.getBytes().length;
            byte[] ptr = new byte[openfilename_size+1];
            try {
                System.arraycopy(descfile.getBytes(), 0, ptr, 0, openfilename_size);
                descfile = new String(ptr,"GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                descfile = "";
            }
            byte[] openfilename = descfile.getBytes();
            if (openfilename == null) {
                Log.e("WG","openfilename.getBytes is null.");
                return 0;
            }

            if (ObEPianoAndroidJavaAPI == null) {
                Log.e("WG","ObEPianoAndroidJavaAPI is null.");
                return 0;
            }

            ObEPianoAndroidJavaAPI.anaSchemeKeyDescFile(openfilename);

            tkeydesc.oritention = ObEPianoAndroidJavaAPI.GetSchecmoritention(); //vertical
            tkeydesc.rotate = ObEPianoAndroidJavaAPI.GetSchecmrotate(); //rotation
            tkeydesc.fish = ObEPianoAndroidJavaAPI.GetSchecmfish();
            tkeydesc.scale = ObEPianoAndroidJavaAPI.GetSchecmscale();
            tkeydesc.needalpha = ObEPianoAndroidJavaAPI.GetSchecmneedalpha();
            tkeydesc.alphafilter = ObEPianoAndroidJavaAPI.GetSchecmalphafilter();
            tkeydesc.zoom = ObEPianoAndroidJavaAPI.GetSchecmzoom();
            keydesc[0] = tkeydesc;
        }

        if (mLoadImgAccerlate && mLoadImgAccerlate_onePng) {
            String f = filename_dir+"/g.png";
            Bitmap bmp = this.BitmapFactory.decodeFile(f);
            if(bmp != null) {
                int a = bmp.getWidth();
                int b = bmp.getHeight();
                // The strip must hold 15 equal-width frames; leftover columns are ignored.
                // Example: 600 px gives 40 px slices.
                a /= MAX_FRONTGROUND_IMG_FRM;
                Rect rectBmp = new Rect();

                int ii;
                for (ii = 0; ii < MAX_FRONTGROUND_IMG_FRM; ii++) {
                    rectBmp.left = ii*a;
                    rectBmp.top = 0;
                    rectBmp.right = rectBmp.left+a;
                    rectBmp.bottom = rectBmp.top+b;
                    bitmap[ii] = Bitmap.createBitmap(bmp, rectBmp.left, rectBmp.top, rectBmp.width(), rectBmp.height());
                    if(bitmap[ii] == null)
                        break;
                }

                // A failed slice frees every slice made so far, and loading falls back to the
                // numbered files.
                if (ii < MAX_FRONTGROUND_IMG_FRM) {
                    for (ii = 0; ii < MAX_FRONTGROUND_IMG_FRM; ii++) {
                        if (bitmap[ii] != null) {
                            bitmap[ii].recycle();
                            bitmap[ii] = null;
                        }
                    }
                }
                bmp.recycle();
                bmp = null;

                // The strip path returns here, so its frames are neither scaled nor animated.
                if(ii == MAX_FRONTGROUND_IMG_FRM) {
                    retframesize[0] = ii;
                    return 1;
                }
            }
        }


        for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
            String f = filename_dir+"/"+i+".png";
            Bitmap bmp = this.BitmapFactory.decodeFile(f);
            // Missing numbers are skipped and their slots stay as the caller gave them.
            if (bmp == null)
                continue;

            Bitmap bmp1 = BitmapUtil.Bitmap_8888(bmp);

            Bitmap bmpbak = null;
            // The ARGB_8888 copy is recycled once the turned version exists.
            if (tkeydesc.oritention == 90) {
                bmpbak = rotateBitmapAngle(bmp1,tkeydesc.oritention);
                bmp1.recycle();
            } else {
                bmpbak = bmp1;
            }
            bmp1 = null;

            int xframesize = i+1;
            retframesize[0] = xframesize;

            // Width is mW/28 times the zoom factors, and height keeps the aspect ratio. Example:
            // mW=1120 gives 40; an 80×120 frame gives ratio 0.5; zoom 0 and zoomAdj 1.5 give
            // 60×90.
            int dsz = mW/28;
            float ratio = (float)(dsz/(float)bmpbak.getWidth());
            if (tkeydesc.zoom != 0) {
                dsz *= tkeydesc.zoom;
                ratio *= tkeydesc.zoom;
            }

            if (zoomAdj != 0) {
                dsz *= zoomAdj;
                ratio *= zoomAdj;
            }

            int a = (int)dsz;
            int b = (int)(ratio*bmpbak.getHeight());
            if (bitmap[i] != null) {
                bitmap[i] = null;
            }


            bitmap[i] = bmpUtil.zoomBitmap(bmpbak, a, b);
        }

        //a single frame: generate the rest of the sequence from it
        if (retframesize[0] == 1) {
            genImgSeqX(filename_dir,bitmap,retframesize,keydesc);
            effectImgSeqX(filename_dir,bitmap,retframesize,keydesc);
        }


        return 1;
    }

    /**
     * Drops references without recycling, and clears the API object too. Because the background
     * backup is emptied, the next loadFromDir reloads key images as well.
     */
    void clear() {
        ObEPianoAndroidJavaAPI = null;
        for (int i = 0; i < MAX_BACKGROUND_IMG_NUM; i++) {
            mBackgroundimgSet[i] = null;

            if (mBackgroundimgSet_BAK[i] != null) {
                mBackgroundimgSet_BAK[i] = null;
            }
        }

        // Every success frame is cleared. The counters are not reset.
        for (int i = 0; i < MAX_FRONTGROUND_IMG_FRM; i++) {
            mStatsSuccessimgSet[i] = null;
        }

        for (int clr = 0; clr < KEY_CLR_BUTT; clr++) {
            for (int type = 0; type < KEY_TYPE_BUTT; type++) {
                for (int i = 0; i < MAX_FRONTGROUND_IMG_NUM; i++) {
                    for (int ii = 0; ii < MAX_FRONTGROUND_IMG_FRM; ii++) {
                        mKeyImgSet[clr][type][i][ii] = null;
                    }
                }
            }
        }

        for (int i = 0; i < BUTTON_STYLE_BUTT; i++) {
            for (int j = 0; j < BUTTON_IMG_TYPE_BUTT; j++) {
                for (int k = 0; k < BUTTON_STATUS_BUTT; k++) {
                    mButtons[i][j][k] = null;
                }
            }
        }
    }

    /**
     * Loaded images are not rescaled. The size takes effect on the next loadFromDir, and key
     * frames are reloaded then only after clear().
     */
    int setSize(int w, int h) {
        mW = w;
        mH = h;
        return 1;
    }
}
