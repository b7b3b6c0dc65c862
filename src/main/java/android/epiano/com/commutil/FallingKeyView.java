/*
 * Renders the falling-key piano game screen into an off-screen RGB_565 bitmap and then copies that
 * bitmap onto the view. On each frame, drawRect_ondraw paints the current scheme's background. It
 * then asks EPianoAndroidJavaAPI for a little-endian byte buffer of draw commands, and drawFromMem
 * decodes it record by record into the AppLayer* painters. After that it overlays the power-line
 * and FFT traces that SetPowerLinData and SetFFTData stored earlier. Touches are turned into the
 * same logical 993 x 1000 space and passed back to the API, and gestures the API does not consume
 * switch schemes, resize the window or cycle note labels. SetObEPianoAndroidJavaAPI must run
 * before any frame is drawn, because it creates the paints and the first scheme.
 */
package android.epiano.com.commutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.UnsupportedEncodingException;

/**
 * Its SurfaceHolder.Callback and Runnable methods are empty, so drawing only happens through
 * onDraw or onDrawDir.
 */
public class FallingKeyView  extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	int mBackGoundImgIdMod=0;
    private Paint mPaintBG;   
    Paint mPaintFallingKey1;
    Paint mPaintFallingKeyEdge;
    Paint mPaintBarline; 

    public Bitmap mBitmapPeer;
    public Bitmap mBitmapPeerBG;
    public Bitmap mBitmapPeerMid;
    public Canvas piccanvasPeer;
    public Canvas piccanvasPeerMid;

    /**
     * RGB_565 bitmaps have no alpha channel, so whatever is drawn into the off-screen bitmaps ends
     * up opaque.
     */
    Bitmap.Config BmpConfig=Bitmap.Config.RGB_565; 
   
    String mFallingKeyShemeDir = "";
    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;
    FallingKeyScheme  mFallingKeyScheme=null;
    int mForce=0;
    int mSchemeId =3;
    
    /**
     * Pixels per logical unit. drawRect_ondraw recomputes them every frame, and the touch handlers
     * divide by them to turn pixels back into logical units.
     */
    float mFallingKRatioX = 1f;
    float mFallingKRatioY = 1f;
    /**
     * Holds the last non-null command buffer, so a frame where the API returns null redraws the
     * previous commands.
     */
    byte[] drawoderset=null;
    boolean drawoderset_reuse = false;
    /**
     * Used as the text size for note and finger labels. It is recomputed only when the view size
     * differs from the scheme's size.
     */
    int mFingerWidth = 0;
    
    int ImgWidth=0;
    int width=0;
    int height=0;
    int ImgHeight=0;
    /**
     * When true, onDraw returns at once and nothing is rendered.
     */
    boolean mStoped = false;
    final Constant constant = new Constant();
    /**
     * Label mode, cycled by taps: 1 shows doremi, 2 shows doremiAbsolute, 0 shows a letter, and 3
     * hides labels.
     */
    int mDoReMi_ABC =1;
    BitmapFactory  BitmapFactory     = new BitmapFactory();
    
    float   mScreenDensity = 1.0f;
    /**
     * Frames per second, refreshed about once per mFallingKeyFR_T milliseconds from the counter
     * and tick below.
     */
    float   mFallingKeyFR = 0.0f;
    long mFallingKeyFR_Counter=0;
    long mFallingKeyFR_lastTick=0;
    final long mFallingKeyFR_T = 1000;
    final int MAX_INTERVAL_STAT_NUM = 30;
    /**
     * A 30-slot ring holding frame start times, with mIntervalStat_dur holding each frame's render
     * time. Both share mIntervalStatIdx.
     */
    long[] mIntervalStat=new long[MAX_INTERVAL_STAT_NUM];
    long[] mIntervalStat_dur=new long[MAX_INTERVAL_STAT_NUM];
    int    mIntervalStatIdx=0;
    
    public FallingKeyView(Context context) {
        super(context);
        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }
    public FallingKeyView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mScreenDensity = context.getResources().getDisplayMetrics().density;
    }
    /**
     * Must be called before the first draw. onDraw skips rendering while mPaintFallingKey1 is
     * still null, and the fresh FallingKeyScheme made here is the one prepareBackgroundImg reuses
     * when it is not switching schemes.
     */
    public void SetObEPianoAndroidJavaAPI(EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI_)
    {
    	ObEPianoAndroidJavaAPI = ObEPianoAndroidJavaAPI_;
    	
        mPaintBG = new Paint();
        mPaintBG.setColor(0xff666666);
        mPaintBG.setStrokeWidth(1);
        mPaintBG.setAntiAlias(true);
        
        mPaintFallingKey1 = new Paint();
        mPaintFallingKey1.setStrokeWidth(1); 
        
        mPaintFallingKeyEdge = new Paint();        
        mPaintFallingKeyEdge.setStrokeWidth(1);
                
        mPaintBarline = new Paint();
        mPaintBarline.setStrokeWidth(1);
        
        mFallingKeyScheme = new FallingKeyScheme();
        mFallingKeyScheme.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
    }
    
    /**
     * Passing -1 restores the scheme id last saved by saveSharedPreferences_SchemeId, which is 0
     * if none was ever saved. Any other value is used as given.
     */
    public void SetInitSchemeId(int ForceSchemeId)
    {
    	if(ForceSchemeId==-1)
    		mSchemeId = readSharedPreferences_SchemeId(getContext());
    	else
    		mSchemeId = ForceSchemeId;
    }
    
    public Integer readSharedPreferences_SchemeId(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("preferences",
        	    Context.MODE_PRIVATE);
        // Reads the same key that saveSharedPreferences_SchemeId writes.
        return pref.getInt("LastSchemeId", 0);
    } 
    
    /**
     * Uses commit(), which writes synchronously, and returns 1 on success or 0 on failure after
     * logging the result.
     */
    public int saveSharedPreferences_SchemeId(Context context, Integer SchemeId)
    {
        SharedPreferences pref = context.getSharedPreferences("preferences",
        	    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
         
        editor.putInt("LastSchemeId", SchemeId);
         
        Boolean success = editor.commit();            
         
        if(success){
            Log.i("通知：", "保存成功！");
            return 1;
        }else{
            Log.i("通知", "保存失败！");
            return 0;
        }    	
    }
    
    /**
     * Stores the size in both the view and image fields, then rebuilds the off-screen bitmaps at
     * that size.
     */
    public void Set(int img_width,int img_height)
    {
        width=img_width;
        ImgWidth=img_width;
        height=img_height;
        ImgHeight=img_height;
        PreRender();
    }    

    /**
     * clear() always leaves mBitmapPeer null, so both working bitmaps and their canvases are
     * recreated at ImgWidth x ImgHeight. mBitmapPeerBG is not recreated.
     */
    public void PreRender()
    {
    	clear();
    	
        if(mBitmapPeer==null)
        {
        	mBitmapPeer= Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeer= new Canvas(mBitmapPeer);
            mBitmapPeerMid= Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
            piccanvasPeerMid= new Canvas(mBitmapPeerMid);
        }
        else
        {
            if(mBitmapPeer.isRecycled())
            {
            	mBitmapPeer= Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
                piccanvasPeer= new Canvas(mBitmapPeer);
                mBitmapPeerMid= Bitmap.createBitmap(ImgWidth, ImgHeight, BmpConfig);
                piccanvasPeerMid= new Canvas(mBitmapPeerMid);
            }
        }
    }

    /**
     * Recycles every off-screen bitmap and nulls the command buffer, so the next frame cannot
     * replay commands from before the reset.
     */
    void clear()
    {
        if(mBitmapPeer!=null)
            mBitmapPeer.recycle();
        mBitmapPeer = Bitmap.createBitmap(1, 1, BmpConfig);
        piccanvasPeer = new Canvas(mBitmapPeer);
        
        piccanvasPeer=null;
        
        if(mBitmapPeer!=null)
            mBitmapPeer.recycle();
        mBitmapPeer=null;
        
        if(mBitmapPeerMid!=null)
        	mBitmapPeerMid.recycle();
        mBitmapPeerMid=null;
        
    	if(mBitmapPeerBG!=null)
    		mBitmapPeerBG.recycle();
    	mBitmapPeerBG=null;

        drawoderset=null;
    	
    	System.gc();
    }

    /**
     * Once the scheme is null, drawRect_ondraw skips both the background and the command drawing.
     */
    void dealloc()
    {
        if(mFallingKeyScheme != null)
        {
        	mFallingKeyScheme.clear();
        	mFallingKeyScheme=null;
        }
        
        Log.d("WG","FallingKeyView dealloc over.");
    }

    /**
     * Scratch state shared by drawFromMem and the AppLayer* painters. Each record overwrites it,
     * so only one decode may run at a time.
     */
    int yoffset = 0;
    boolean schemeAct = false;
    int alpha = 0;
    int keyclr = 1;
    int kclr = 0;
    int ktype=0;
    /**
     * One-element arrays that the scheme image getters fill. AppLayerFallingKey reads curidx[0]
     * and desc[0].rotate after the lookup.
     */
    int[] curidx = new int[1];
    FALLINGKEY_DESC[] desc = new FALLINGKEY_DESC[1];

    
    String txt = "";
    int PageId=-1;
    int cmdcount=0;
    int bidx=0;
    int bidxnext=0;
    int maxlen = 0;
    byte[] DrawOderSetData=null;
    long curtick = 0;
    long curtick2 = 0;
    int paralen = 0; 
    
    /**
     * Builds one frame in mBitmapPeerMid: frame statistics, a size check, the background, the
     * decoded commands and the overlays. The canvas and rect arguments are not used, and callers
     * copy mBitmapPeerMid to the screen afterwards.
     */
    void drawRect_ondraw(Canvas canvas, Rect rt)
    {
        mFallingKeyFR_Counter++;
    	long curTickBegin = System.currentTimeMillis();
    	
        {
            mIntervalStat[mIntervalStatIdx] = curTickBegin;
            
            // Example: 45 frames counted over a 1500 ms span gives 45 * 1000 / 1500 = 30.0 fps.
            // The counter and the tick then restart.
            long timeSpan                   = curTickBegin - mFallingKeyFR_lastTick;
            if (timeSpan >= mFallingKeyFR_T)
            {
                mFallingKeyFR       = (float)(mFallingKeyFR_Counter * 1000f / (float)timeSpan);
                mFallingKeyFR_Counter   = 0;
                int mFallingKeyFRInt        = (int)(mFallingKeyFR * 10);
                mFallingKeyFRInt      = (int) (mFallingKeyFRInt / 10);
                String mIntervalStat_String = "";
                for ( int i = 0; i < MAX_INTERVAL_STAT_NUM-1;i++ )
                {
                	mIntervalStat_String = mIntervalStat_String + " " + (mIntervalStat[i+1]-mIntervalStat[i]);
                }
                String mIntervalStat_dur_String = "";
                for ( int i = 0; i < MAX_INTERVAL_STAT_NUM-1;i++ )
                {
                	mIntervalStat_dur_String = mIntervalStat_dur_String + " " + (mIntervalStat_dur[i]);
                }
                
                mFallingKeyFR_lastTick = curTickBegin;
            }    	
        }
    
    	int width_ = width;
    	int height_ = height;
    			
        // The image size follows the view size, so the PreRender call below allocates bitmaps
        // matching width x height.
        ImgWidth = width_;
        ImgHeight = height_;

        
        if(mFallingKeyScheme != null)
        {
        	int mBackgroundImgWidth = mFallingKeyScheme.getWidth();
        	int mBackgroundImgHeight = mFallingKeyScheme.getHeight();
        	
        	// A size mismatch means the view was resized since the scheme was loaded. In that case
        	// the finger size, the API frame size, the bitmaps and the scheme are all rebuilt at
        	// the new size.
        	if(	width_ != mBackgroundImgWidth || height_ != mBackgroundImgHeight
        		)
        	{
        		// Example: width 1060 gives 1060 / 53 = 20, then 20 * 1.3 = 26 px.
        		mFingerWidth = width_/53;
        		mFingerWidth =  (int) (mFingerWidth * 1.3);
        		ObEPianoAndroidJavaAPI.SetFallingKeyViewFrame(width, height);
        		PreRender();
        		prepareBackgroundImg(false, true, -1);
        		mForce = 1;
        	}
        	Bitmap background_img = mFallingKeyScheme.GetCurBackgroundimg();
        	// With no background image, the code switches to the next scheme and skips this frame
        	// entirely, so nothing new is drawn until a later frame.
        	if(background_img == null)
        	{
        		prepareBackgroundImg(true, true, -1);
        		Log.d("WG","FallingKeyView error, GetCurBackgroundimg return null.");
        		mFallingKeyScheme.GetCurBackgroundimg();
        		return;
        	}
        	// The background is drawn first so the command records paint on top of it.
        	piccanvasPeerMid.drawBitmap(background_img, 0, 0, mPaintBG);
        }
    	
        float yuPuHeightTmp = height;
        float yuPuWidthTmp = width;
        // draw commands use a 993 x 1000 logical coordinate space
        mFallingKRatioY = yuPuHeightTmp / 1000f;
        // Example: a 1986 x 500 view gives ratioX 1986 / 993 = 2.0 and ratioY 500 / 1000 = 0.5.
        mFallingKRatioX = yuPuWidthTmp / 993f;                 
    	byte[] drawodersetTmp = ObEPianoAndroidJavaAPI.QueryFallingKeyDrawOderSet(0);
    	if(drawodersetTmp == null)
    	{
    		drawodersetTmp = drawoderset;
    		Log.e("WG","drawodersetTmp is null, drawoderset is null.");
    	}
    	else
    	{
    		drawoderset = drawodersetTmp;
    	}
    	// Reached only when no buffer has ever been received, or one was received before clear()
    	// nulled it.
    	if(drawoderset == null)
    	{
    		Log.e("WG","drawRect_ondraw out 1 --------------------------------------------------------");
    		return;
    	}
    	int drawoderset_len = drawoderset.length;
    	// An oversized buffer is only logged, and it is still decoded in full.
    	if(drawoderset_len > 3000)
    	{
    		Log.d("WG","error, QueryDrawOderSet drawoderset.length is too long:" + drawoderset_len);
    	}
    	if(drawoderset.length <= 0)
		{
    		Log.d("WG","error, QueryDrawOderSet drawoderset.length is 0, idx: " + 0);
		}
    	else
    	{
        	// The commands, the power line and the FFT are drawn only while a scheme exists,
        	// because the painters fetch their images from it.
        	if(mFallingKeyScheme != null )
        	{
                drawFromMem(piccanvasPeerMid, 0, drawoderset, null, mFallingKeyScheme);
                drawpowerline(piccanvasPeerMid);
                DrawFFT(piccanvasPeerMid);
        	}
    	}

    	if(mForce>0)
    	{
    		mForce=0;
    	}
        
        // Records how long this frame took in the slot whose start time was stored above, then
        // advances the ring index modulo 30.
        mIntervalStat_dur[mIntervalStatIdx] = System.currentTimeMillis() - curTickBegin;
        mIntervalStatIdx = (mIntervalStatIdx+1)%MAX_INTERVAL_STAT_NUM;
    }
    
	/**
	 * Little-endian: for example, the bytes 0x34 0x12 0x00 0x00 give 0x1234 = 4660. The array must
	 * hold offset + 4 bytes.
	 */
	static int byteArrayToInt(byte[] bArr, int offset)  
	  {  
	  
	    int ret = 0;  
	  
	    for (int i = 0; i < 4; i++) {  
	      ret += (bArr[i+offset] & 0xFF) << (8 * i);  
	    }  
	  
	    return ret;  
	  }
	
	/**
	 * Reads two little-endian bytes. The compound += narrows each sum back to a short.
	 */
	static short byteArrayToShort(byte[] bArr, int offset)  
	  {  
		short retVal = 0;
		for (int i = 0; i < 2; i++)
		{
	      retVal += (bArr[i+offset] & 0xFF) << (8 * i);
		}
		return retVal;
	  }
	
	/**
	 * Record type codes read from the second int of each command. drawFromMem handles 53, 56, 57,
	 * 58, 60 and 61, and skips any other type by its length.
	 */
	static final int JAVA_BARCHART_FALLING_KEY_BACKGROUND 	= 52 ;
	static final int JAVA_BARCHART_FALLING_KEY  					=53  ;
	static final int JAVA_BARCHART_KEY_ON_THE_FLOOR          =54;
	static final int JAVA_BARCHART_KEY_BY_USER                 =55;
	static final int JAVA_BARCHART_LINE_TO                           =56;
	static final int JAVA_BARCHART_FALLING_KEY_HITED_ANIMATE  =57;
	static final int JAVA_BARCHART_FALLING_KEY_COUNTER       = 58;
	static final int JAVA_BARCHART_OUT_TEXT   				= 59;
	static final int JAVA_GAME_CTL_BUTTON    = 60;
	static final int JAVA_GAME_WONDER_FISH    = 61;
	static final int JAVA_PIANOLOGIC_BUTT    = 62;
    
	static final int BUTTON_STYLE_0 = 0;
	static final int BUTTON_STYLE_BUTT = 1;
	
	/**
	 * In AppLayerFallingKey, a scheme key image is not drawn when the status lies between NORMAL
	 * and BUTT inclusive.
	 */
	static final int BUTTON_STATUS_LABEL = 0;
	static final int BUTTON_STATUS_NORMAL = 1;
	static final int BUTTON_STATUS_DISABLE = 2;
	static final int BUTTON_STATUS_AVAILABLE = 3;
	static final int BUTTON_STATUS_TOUCHDOWN = 4;
	static final int BUTTON_STATUS_TOUCHUP = 5;
	static final int BUTTON_STATUS_BUTT = 6;
    
	static final int JAVA_PIANOLOGIC_DRAW_API_NULL = 0;
	
	static final int KEY_CLR_BLACK = 0;
	static final int KEY_CLR_WHITE = 1;
	static final int KEY_CLR_RED   = 2;
	static final int KEY_CLR_BUTT   = 2;
	static final int KEY_TYPE_NORMAL  = 0;
	static final int KEY_TYPE_EXPLODE  = 1;
	static final int KEY_TYPE_BUTT  = 2;
	static final int JFUNC_DrawKeyBoardKeys_clear=51;
	static final int FUNC_DrawKeyBoardKeys=50;
	static final int HITED_KEH_GATHER_MOD_NULL = 0;
	static final int HITED_KEH_GATHER_MOD_PARABOLA = 1;
	static final int HITED_KEH_GATHER_MOD_LINEAR   = 2;
	static final int HITED_KEH_GATHER_MOD_EXPLODE   = 3;
	static final int HITED_KEH_GATHER_MOD_SPLIT   = 4;
	static final int HITED_KEH_GATHER_MOD_BUTT	  = 5;

	/**
	 * Letter names indexed by doremi2ABC, starting at C.
	 */
	static final char[] ABC = new char[] {'C', 'D', 'E', 'F', 'G', 'A', 'B'};
	
	int x0=0,y0=0,x1=0,y1=0,w=0,h=0,angle=0,zoom=0,side=0,clr=0,color=0,drawtype=0;
	int status=0,idx=0,vpid=0,finger=0,doremi = 0;
	int fishtype = 0;
	int backgroundimgId=0,backgroundimgAlpha=0,btnImgId=0,textXoffset=0,textYoffset=0,textSize=0,textFont=0;
	int exercisetimeEachDaySuccessHits=0,exercisetimeEachDaySuccessHits_byuser=0,exercisetimeEachDayErrorHits_byuser=0,exercisetimeEachDayMissedHits_byuser=0;
	int CurLife=0;
	int OkHit=0,ErrorHit=0,MissHit=0;
	int doremiAbsolute=0,drawBarLine=0;
	byte[] text;
	int textLen=0;
	
	/**
	 * Maps 1..7 to C..B, so 5 gives 'G'. Any value outside 1..7 gives '-'.
	 */
	char doremi2ABC(int i)
	{
		if(i-1>=0 && i-1<7)
		return ABC[i-1];
		else return('-');
	}
	
	    /**
	     * Draws one falling key, using a scheme image if one is available and a plain rectangle
	     * otherwise. It then adds the finger mark, the note label and the bar line number. The
	     * coordinates are already in pixels, with y0 as the key's reference line.
	     */
	    void AppLayerFallingKey(Canvas piccanvasPeerMid,int keyId,int x0,int y0,int w,int h,int clr,int status,int idx,int vpid,int finger,int doremiAbsolute,int doremi,int drawBarLine,FallingKeyScheme mFallingKeyScheme__)
    {
		mPaintFallingKey1.setColor(clr);
    	yoffset=0;
    	
    	schemeAct = false;
    	// The key's alpha comes from the top byte of the record colour and is reused for the label
    	// and bar-line colours.
    	alpha = ((clr >> 24) & 0xff);
    	keyclr = KEY_CLR_WHITE;
    	// keyclr records the key's actual shade for choosing label colours. The image lookup
    	// itself always uses KEY_CLR_WHITE.
    	if(clr==0xff000000) keyclr = KEY_CLR_BLACK;
    	else  if(clr==0xffff0000) keyclr = KEY_CLR_RED;
    	kclr = 0;
    	ktype = KEY_TYPE_NORMAL;
    	
    	if(vpid==0)
    	{
    		clr = 0xff00 | (alpha << 24);
    	    mPaintFallingKeyEdge.setColor(clr);
    	}
    	else
    		{
    		 kclr = KEY_CLR_WHITE; 
    		} 
    	kclr = KEY_CLR_WHITE;
    	
    	mPaintFallingKey1.setAlpha(alpha);
    	mPaintFallingKey1.setFakeBoldText(true);
    	
    	// Fills curidx and desc as well as returning the image, and both are read just below.
    	Bitmap btnfin = mFallingKeyScheme__.GetCurWhitekeyImg(kclr,ktype,idx, curidx, desc); 
    	if( btnfin!= null)
    	{
    		// Statuses 1..6 suppress the whole key, including its labels, whenever a scheme image
    		// exists.
    		if(status>=BUTTON_STATUS_NORMAL && status<=BUTTON_STATUS_BUTT)
    		{
    			return;
    		}  
    		
    		// Pushes the note label up by 35% of the key width, so it sits above the image.
    		yoffset=(int)(w*0.35);
    		int ImgH = btnfin.getHeight();
			// Centres the image on the key. Example: x0 100, w 40 and a 30 px wide image give 100
			// + 20 - 15 = 105.
			int x0_=x0+w/2-1*(btnfin.getWidth()/2*1);
    		int ImgW = btnfin.getWidth();
			
			// schemes with rotation enabled spin the key image frame by frame
			float angle_ = 0;
			// Example: frame index 5 with rotate 1 gives 5 * 12 * 1 = 60 degrees around the image
			// centre.
			if(desc[0].rotate > 0) angle_ = curidx[0]*12*desc[0].rotate;
			
			{
				Matrix m= new Matrix(); 
				int pivotx = (int)((float)(ImgW)*1.f/2.f);
				int pivoty = (int)(ImgH*1.f/2.f);
				
				if(angle_!=0) m.postRotate(angle_, pivotx,pivoty);
				
				// Translating by -ImgH puts the image's bottom edge on y0.
				m.postTranslate(x0_,y0-ImgH);
				
				this.piccanvasPeerMid.drawBitmap(btnfin, m, mPaintFallingKey1); 
			}
    		schemeAct = true; 
    	}
    	else
    	{
    		// Without a scheme image the key is filled with the record colour and then outlined
    		// with the edge paint.
    		mPaintFallingKey1.setStyle(Paint.Style.FILL);    		
    		piccanvasPeerMid.drawRect(x0, y0+h, x0+w, y0, mPaintFallingKey1);
    		
    		mPaintFallingKeyEdge.setStyle(Paint.Style.STROKE); 
    		piccanvasPeerMid.drawRect(x0, y0+h, x0+w, y0, mPaintFallingKeyEdge);    
    	}
    	
    	{
    		int stroffx = (int)(w*0.2);
    	    
	    	if(finger > 0)
	    	{
	    		// Only finger 1 draws a mark: a red "1" placed 1.2 key widths to the right of x0.
	    		if(finger==1)
	    		{
	    			mPaintFallingKey1.setColor(Color.argb(alpha, 250, 0, 0));
	    			mPaintFallingKey1.setStrokeWidth(3);
	    			mPaintFallingKey1.setTextSize(mFingerWidth);
	    			txt = "1";
	    			piccanvasPeerMid.drawText(txt, (int)(x0 + 1.2*w), y0, mPaintFallingKey1);
	    		}
	    	}
			if(doremiAbsolute > 0)
			{
				// Mode 3 hides all note labels, and the other modes choose which number or letter
				// to show.
				if(mDoReMi_ABC!=3)
				{
					mPaintFallingKey1.setTextSize(mFingerWidth);
					if(mDoReMi_ABC==1)
						txt = "" + doremi;
					else if(mDoReMi_ABC==2)
						txt = "" + doremiAbsolute;
					else if(mDoReMi_ABC==0)
						txt = ""+ doremi2ABC(doremiAbsolute); 
					
					// Over scheme images, a near-opaque disc is drawn behind the label: dark on
					// black keys and light on the others, so the text stays readable.
					if(schemeAct==true)
					{
						// round backdrop behind the note label on the key image
						int xtmp = x0+stroffx;
						yoffset = (int)(yoffset + mPaintFallingKey1.getTextSize()*0.2);
						int ytmp = y0 - mFingerWidth - yoffset;
						int xb = (int) (xtmp+mPaintFallingKey1.getTextSize()*0.6);
						int yb = (int) (ytmp+mPaintFallingKey1.getTextSize()*1.0);
						{
							if(keyclr==KEY_CLR_BLACK)
								mPaintFallingKey1.setColor(Color.argb(255, 10, 10, 10));
							else
								mPaintFallingKey1.setColor(Color.argb(255, 250, 250, 250));
							
							{
								float xc = (xtmp+xb)/2-mFingerWidth*0.08f;
								float yc = (ytmp+yb)/2;
								float rc = (xb-xtmp) * 0.57f;
								{
									mPaintFallingKey1.setAlpha(221);
									piccanvasPeerMid.drawCircle(xc, (float)(yc+rc*0.25f), (int)(rc*1.4), mPaintFallingKey1);
								}
							}
						}
					}
					if(mDoReMi_ABC==0)
						mPaintFallingKey1.setTextSize((int)(mFingerWidth*0.8));
					else
						mPaintFallingKey1.setTextSize((int)(mFingerWidth*0.8));
					// Label colour is white on black keys, shifted left by a tenth of the key
					// width. Otherwise it is blue for vpid 0 and a lighter blue for other voices.
					if(keyclr==KEY_CLR_BLACK)
					{
						mPaintFallingKey1.setColor(Color.argb(255, 250, 250, 250)); 
						stroffx = (int) (stroffx - w*0.1);
					}
					else if(vpid == 0)
					{
						mPaintFallingKey1.setColor(Color.argb(255, 0, 0, 250)); 
					}
					else
					{
						mPaintFallingKey1.setColor(Color.argb(255, 0, 125, 200)); 
					}
					piccanvasPeerMid.drawText(txt, x0 + stroffx, y0 - yoffset - mFingerWidth*0.1f, mPaintFallingKey1);
				}
			}
	    	// A positive drawBarLine is the bar number. A grey tick is drawn from logical x 945 at
	    	// the key's y0, with the number about 25 logical units above it.
	    	if(drawBarLine > 0 )
	    	{
	    		mPaintBarline.setColor(Color.argb(alpha, 165, 165, 165));
	    		mPaintBarline.setStrokeWidth(1);
    			int x0_b = (int)(945*mFallingKRatioX);
    			int len = ImgWidth/25;
    			piccanvasPeerMid.drawLine(x0_b,  y0, (int)((len+955)*mFallingKRatioX), y0, mPaintBarline);
	    		int tsize = (int)(20*mFallingKRatioX);
	    		mPaintBarline.setTextSize(tsize);
	    		mPaintBarline.setColor(Color.argb(alpha, 250, 250, 250));
	    		txt = "" + drawBarLine;
	    		{
	    			int tmpxoff = (int)((945+10)*mFallingKRatioX);
	    			piccanvasPeerMid.drawText(txt, tmpxoff, y0-25*mFallingKRatioY, mPaintBarline);
	    		}
	    	}     	
    	}

    }
	    
	/**
	 * Draws the animation of a struck key: it takes the scheme image, optionally cuts it to one
	 * half, then scales, rotates and places it. It uses whatever alpha mPaintFallingKey1 was left
	 * with.
	 */
	void AppLayerFallingKey_Hited_key(Canvas piccanvasPeerMid,int keyId, int x0,int y0,int idx,int vpid, int angle,int zoom,int side, FallingKeyScheme mFallingKeyScheme__)
	{
		schemeAct = false;

    	kclr = 0;
    	ktype = KEY_TYPE_NORMAL;
    	
    	if(vpid!=0)
    	{
    		 kclr = KEY_CLR_WHITE; 
    	} 
    	kclr = KEY_CLR_WHITE;
    	
		Bitmap keytmp = mFallingKeyScheme__.GetCurWhitekeyImg(kclr,ktype,idx, curidx, desc); 

		if(keytmp!=null)
		{
			schemeAct = true;
			// side 1..4 selects the left, right, upper or lower half of the image
			if(side > 0)
			{
				Rect src = new Rect();  
				if(side == 1)
				{
					src.left   = 0; 
					src.top    = 0;
					src.right  = keytmp.getWidth()/2;
					src.bottom = keytmp.getHeight();  
				}
				else if(side == 2)
				{
					src.left   = keytmp.getWidth()/2; 
					src.top    = 0;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight();
				}
				else if(side == 3)
				{
					src.left   = 0; 
					src.top    = 0;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight()/2;
				}
				else if(side == 4)
				{
					src.left   = 0; 
					src.top    = keytmp.getHeight()/2;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight();
				}  
				// Replaces the image with the cropped half, so the size and pivot below refer to
				// that half.
				keytmp = Bitmap.createBitmap(keytmp, src.left, src.top, src.width(), src.height());
			}
			int ImgH=keytmp.getHeight();
			int ImgW=keytmp.getWidth();
			
			// zoom is a percentage. Example: zoom 150 scales by 1.5, and a 40 x 20 half rotates
			// around (30, 15).
			float fXZoom =  (float) zoom/(float)100;
			float angle_  =angle;
			int x0_=x0;
			int y0_=y0;
			Matrix m= new Matrix(); 

			m.postScale(fXZoom, fXZoom);
			m.postRotate(angle_, (int)(ImgW*fXZoom/2),(int)(ImgH*fXZoom/2));
			// The vertical shift uses the unscaled height, so the image bottom lands on y0 only at
			// zoom 100.
			m.postTranslate(x0_,y0_-ImgH);
			this.piccanvasPeerMid.drawBitmap(keytmp, m, mPaintFallingKey1);
		}
		
	}
	/**
	 * Draws a game sprite selected by the image index idx, which drawFromMem fills from the
	 * record's fish type. It draws at full opacity with scaling and rotation.
	 */
	void AppLayerFallingKey_WonderFish(Canvas piccanvasPeerMid,int keyId, int x0,int y0,int idx, int angle,int side,int zoom, FallingKeyScheme mFallingKeyScheme__)
	{

    	kclr = 0;
    	ktype = KEY_TYPE_NORMAL;
    	
   		kclr = KEY_CLR_WHITE; 

		Bitmap keytmp = mFallingKeyScheme__.GetCurWhitekeyImg(kclr,ktype,idx, curidx, desc); 
		if(keytmp!=null)
		{
			// the selected half only sets the placement size; the whole image is drawn
			Bitmap keypart = keytmp;
			if(side > 0)
			{
				Rect src = new Rect();  
				if(side == 1)
				{
					src.left   = 0; 
					src.top    = 0;
					src.right  = keytmp.getWidth()/2;
					src.bottom = keytmp.getHeight();  
				}
				else if(side == 2)
				{
					src.left   = keytmp.getWidth()/2; 
					src.top    = 0;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight();
				}
				else if(side == 3)
				{
					src.left   = 0; 
					src.top    = 0;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight()/2;
				}
				else if(side == 4)
				{
					src.left   = 0; 
					src.top    = keytmp.getHeight()/2;
					src.right  = keytmp.getWidth();
					src.bottom = keytmp.getHeight();
				}  
				keypart = Bitmap.createBitmap(keytmp, src.left, src.top, src.width(), src.height());
			}
			int ImgH=keypart.getHeight();
			int ImgW=keypart.getWidth();
			
			float fXZoom =  (float) zoom/(float)100;
			float angle_  =angle;
			int x0_=x0;
			int y0_=y0; 
			Matrix m= new Matrix(); 
			m.postScale(fXZoom, fXZoom);

			m.postRotate(angle_, (int)(ImgW*fXZoom/2),(int)(ImgH*fXZoom/2));
			m.postTranslate(x0_,y0_-ImgH);
			mPaintFallingKey1.setAlpha(255);
			
			this.piccanvasPeerMid.drawBitmap(keytmp, m, mPaintFallingKey1); 
		}
		
	}
	
	/**
	 * Draws the hit statistics, either as a success icon with the OK count or as text lines,
	 * followed by a life bar along the top. The life bar is drawn in logical units scaled by the
	 * current ratios.
	 */
	void AppLayerFallingKey_counter(Canvas piccanvasPeerMid,int keyId, int x0,int y0,int angle,int zoom, int exercisetimeEachDaySuccessHits_,int exercisetimeEachDaySuccessHits_byuser_,int exercisetimeEachDayErrorHits_byuser_,int exercisetimeEachDayMissedHits_byuser_,int CurLife_,int OkHit_,int ErrorHit_,int MissHit_,FallingKeyScheme mFallingKeyScheme__)
	{

    	schemeAct = false;
		
    	int hdelta=(int)((double)mFingerWidth*1.0);
    	mPaintFallingKey1.setTextSize(mFingerWidth*1);
    	int hdelta_x=(int)((double)mFingerWidth*1.6);

		int show_line = 0;

		// With a success icon, the OK count is drawn in green to its right and later lines move
		// down one row. Without one, a "Good:" line uses the user success count instead.
		Bitmap icon = mFallingKeyScheme__.GetCurStatsSuccImg(curidx, desc);
    	if( icon!= null)
    	{	
    		int ImgH = icon.getHeight();
			int ImgW = icon.getWidth();
			float fXZoom =  (float) zoom/(float)100;
			float angle_  =angle;
			int x0_=x0;
			int y0_=y0;
			Matrix m= new Matrix(); 
			
			m.postScale(fXZoom, fXZoom);
			m.postRotate(angle_, (int)(ImgW*fXZoom/2),(int)(ImgH*fXZoom/2));
			m.postTranslate(x0_,y0_-ImgH);
			
			this.piccanvasPeerMid.drawBitmap(icon, m, mPaintFallingKey1); 
			
			String txtAll = "" + OkHit_;
			mPaintFallingKey1.setColor(Color.rgb(0, 255, 0));
			piccanvasPeerMid.drawText(txtAll, (int)(x0_+ImgW*fXZoom*1.2), y0_+ -ImgH/2+ (hdelta)/2, mPaintFallingKey1);
			
			show_line++; 
			schemeAct = true;
		}
		else
		{
			txt = "Good: " + exercisetimeEachDaySuccessHits_byuser_;
			mPaintFallingKey1.setColor(Color.rgb(0, 255, 0));
			piccanvasPeerMid.drawText(txt, x0-(int)((double)mFingerWidth*1.2), y0 + -hdelta_x-mFingerWidth, mPaintFallingKey1);
		}
		int x0_text = x0 - mFingerWidth;
		icon = mFallingKeyScheme__.GetCurStatsErrorHitImg(curidx, desc);
    	if( icon== null)
		{
			txt = "Error: " + ErrorHit_;
			mPaintFallingKey1.setColor(Color.rgb(255, 255, 255));
			piccanvasPeerMid.drawText(txt, x0_text, y0 + (hdelta_x)*show_line+-mFingerWidth, mPaintFallingKey1);
			show_line++;
		}
		// The Miss line uses the same error-image null check as the Error line, so the two lines
		// are shown or hidden together.
		icon = mFallingKeyScheme__.GetCurStatsErrorHitImg(curidx, desc);
    	if( icon== null)
		{
			txt = "Miss: " + MissHit_;
			mPaintFallingKey1.setColor(Color.rgb(255, 255, 255));
			piccanvasPeerMid.drawText(txt, x0_text, y0 + (hdelta_x)*show_line+-mFingerWidth, mPaintFallingKey1);
		}
		
		// life bar centred in the 1000-unit logical width
		int failedWidth = 618;
		// Example: a margin of (1000 - 618) / 2 = 191 and a life of 50 give a bar end of 191 + 309
		// = 500 logical units.
		int leftmargin = (1000-failedWidth)/2;
		int CurLife_end = leftmargin + (int) (CurLife_*1./100.* failedWidth);
		int DELTA = 6;
		int _y = (int)(mFallingKRatioY*(20));
		int _y1 = (int)(mFallingKRatioY*(40));
		int _x = (int)(leftmargin*mFallingKRatioX);
		int _x1 = (int)((CurLife_end)*mFallingKRatioX);
		// Enforces a minimum bar height of 12 px. Example: a view 500 px high gives 10 and 20, so
		// _y1 becomes 22.
		if ((_y1-_y) <= DELTA*2) _y1 = _y + DELTA*2;
		
		{
			// Life above 30 is drawn green, and 30 or less is drawn red.
			if(CurLife_>30)
			{
				mPaintFallingKey1.setColor(Color.argb(255, 67,205,128 ));
			}
			else
				{
				mPaintFallingKey1.setColor(Color.argb(0xff, 0xff, 0x00, 0x00));
				}
			piccanvasPeerMid.drawRect(_x,_y,_x1,_y1,mPaintFallingKey1);
		}
		// A fully transparent fill followed by a gold stroke outlines the bar over the colour
		// already drawn.
		mPaintFallingKey1.setColor(Color.argb(0x00, 0xff, 0x00, 0x00));
		mPaintFallingKeyEdge.setColor(Color.rgb(255, 215, 0));
		mPaintFallingKey1.setStyle(Paint.Style.FILL);
		piccanvasPeerMid.drawRect(_x,_y,_x1,_y1,mPaintFallingKey1);
		mPaintFallingKeyEdge.setStyle(Paint.Style.STROKE); 
		piccanvasPeerMid.drawRect(_x,_y,_x1,_y1,mPaintFallingKeyEdge);

	}

	
    /**
     * Rounds to the nearest pixel. Example: 10 dp at density 2.0 gives 20 px.
     */
    public int dipTopx(float dpValue) { 
        float scale = mScreenDensity;       
        return (int) (dpValue * scale + 0.5f); 
    } 

    /**
     * Example: 25 px at density 2.0 gives 12.5 + 0.5, which truncates to 13 dp.
     */
    public int pxTodip(float pxValue) { 
        float scale = mScreenDensity;           
        return (int) (pxValue / scale + 0.5f); 
    }    
    
	/**
	 * Draws a game button image from logical coordinates, scaled by the current ratios, and then
	 * its text. The text is drawn even when the scheme has no image for this button and status. It
	 * always returns 1.
	 */
	int AppLayerGameCtlButton(Canvas bmpcanvas,
			int keyId, 
			int x0,
			int y0,
			int w,
			int h,
			int clr,
			int textXoffset,
			int textYoffset,
			int textSize,
			int textFont,
			int backgroundimgId,
			int backgroundimgAlpha,
			int btnImgId,
			int status,
			String text,
			FallingKeyScheme mFallingKeyScheme__)
	{
		Bitmap btnfin = mFallingKeyScheme__.GetButtonImg(0, btnImgId, status);
		
		if(btnfin != null)
		{
			int btn_h = btnfin.getHeight();
			
			int x0_ = (int)(x0*mFallingKRatioX);
			int bw = btnfin.getWidth();
			int bh= btnfin.getHeight();
			// The width always sets the horizontal scale. Example: w 100 with ratioX 2.0 over a 50
			// px image gives 4.0.
			float fXZoom = w * mFallingKRatioX /bw;
			float fYZoom;

			// h < 0 keeps the aspect ratio from the width; -2 also centres vertically on y0
			if (h < 0){
				// Example: fXZoom 4.0, bh 20 and ratioY 1.0 give h_ = 80 logical units, and h -2
				// moves y0 up by 40.
				int h_	 	= (int)(bh * fXZoom / mFallingKRatioY);
				
				if (h == -2){
					y0	= (int)(y0 - h_ * 0.5); 
				}
				h = h_;
				fYZoom = fXZoom;
			}else if (w >= 0){
				// Both sizes were given, so each axis is stretched independently.
				fYZoom = (float)(h*mFallingKRatioY/bh);
			}else {
				// A negative width with a non-negative height scales both axes from the height,
				// and the width is then recomputed from the image.
				fXZoom = (float)(h*mFallingKRatioY/bh);
				w = (int)(bw * fXZoom);
				fYZoom = fXZoom;
			}
			Matrix m= new Matrix(); 
			
			m.postScale(fXZoom, fYZoom);
			float angle_  = 0;
			// A zero angle leaves the matrix unchanged.
			m.postRotate(angle_, angle_, angle_);
			m.postTranslate(x0_, y0*mFallingKRatioY);
			// The record's background alpha also stays on mPaintFallingKey1 for the text drawn
			// below.
			mPaintFallingKey1.setAlpha(backgroundimgAlpha);
			piccanvasPeerMid.drawBitmap(btnfin, m, mPaintFallingKey1); 
		}
		
		int textY = (int)(textSize * this.mFallingKRatioY);
		// Lifts the baseline by 17% of the text height so the text sits closer to the vertical
		// centre of the button.
		int textOffsetY = (int)(-textY * 0.17);
		mPaintFallingKey1.setTextSize(textY);
		mPaintFallingKey1.setColor(clr); 
		mPaintFallingKey1.setFakeBoldText(true);
		int x0_offset_ = (int)((textXoffset)*mFallingKRatioX );
		// A text x offset of exactly 1 means centre the text across the button width. Any other
		// value is a logical offset scaled by ratioX.
		if(textXoffset == 1)
		{
			float textWidth = mPaintFallingKey1.measureText(text);
			x0_offset_ =  (int) (( w*mFallingKRatioX - textWidth )*0.5);
		}
		
		
		// The baseline is at the button's vertical middle plus half the text size, scaled by
		// ratioY. textYoffset is added in raw pixels without scaling.
		bmpcanvas.drawText(text, (int)((x0*mFallingKRatioX +x0_offset_)), (int)((y0+h/2 + textSize/2)*mFallingKRatioY + textOffsetY) + textYoffset, mPaintFallingKey1);
		
		return 1;
	}
	/**
	 * Stroke width and colour must already be set on the paint, and drawFromMem sets them from the
	 * record before calling this.
	 */
	static int AppLayerLineTo(Canvas bmpcanvas,
			int keyId,
			int x0,
			int y0,
			int x1,
			int y1,
			Paint mPaintFallingKey1)
	{
		bmpcanvas.drawLine(x0,y0,x1,y1,mPaintFallingKey1);
		return 1;
	} 
	    
    // Commands are little-endian int records; the first int is the record length in ints, the second the draw type.
    int drawFromMem(Canvas piccanvasPeerMid,int idx_,byte[] _DrawOderSet, Bitmap bkimg_,FallingKeyScheme mFallingKeyScheme__)
    {
		// A null buffer draws nothing and returns 0. Every other path returns 1.
		if(_DrawOderSet==null)
		{
			Log.e("picview", "PicView drawwgFromMem(), _DrawOderSet is null.");
			return 0;
		}
		
		// Resets the shared cursor, so each call decodes the buffer from its first byte.
		bidx = 0;
		bidxnext = 0;
		maxlen = _DrawOderSet.length;
		DrawOderSetData = _DrawOderSet;
		curtick = 0;
		curtick2 = 0;
			
		// Each pass reads one record. bidxnext jumps by the declared length, so unknown types and
		// unread trailing fields are skipped.
		while(bidxnext<maxlen)
		{
			paralen = 0;
			bidx = bidxnext;
			paralen=byteArrayToInt(_DrawOderSet, bidx);
			bidx+=4;
		
			// A record longer than 50 ints ends the decode and drops every later record in the
			// buffer.
			if(paralen>50)
			{
				Log.e("picview", "may be a error, draw cmd too long.");
				return 1;
			}
			// The length counts the length and type fields too. Example: a falling-key record of
			// 15 ints advances bidxnext by 60 bytes.
			bidxnext+= 4*paralen;

			drawtype=byteArrayToInt(_DrawOderSet, bidx);
			bidx+=4;
			curtick = System.currentTimeMillis();
			
			// A falling key carries 13 ints after the type: keyId, x0, y0, w, h, clr, status, idx,
			// vpid, finger, doremiAbsolute, doremi and drawBarLine.
			if(drawtype == JAVA_BARCHART_FALLING_KEY) 
			{						
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				w=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				h=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				clr=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				status = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				idx = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				vpid = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				finger = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				doremiAbsolute = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				doremi = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				drawBarLine = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				// Positions and sizes are converted from logical to pixel units here, and x is
				// shifted 3 px to the left.
				AppLayerFallingKey(piccanvasPeerMid, keyId, (int)((float)(x0)*mFallingKRatioX - 3), (int)((float)(y0)*mFallingKRatioY), (int)((float)(w)*mFallingKRatioX), (int)((float)(h)*mFallingKRatioY), clr, status, idx, vpid, finger, doremiAbsolute, doremi, drawBarLine, mFallingKeyScheme__); 
			}
			else if(drawtype == JAVA_BARCHART_FALLING_KEY_HITED_ANIMATE) 
			{						
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				idx = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				vpid = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				angle = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				zoom = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				side = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				AppLayerFallingKey_Hited_key(piccanvasPeerMid, keyId, (int)((float)(x0)*mFallingKRatioX - 3), (int)((float)(y0)*mFallingKRatioY), idx, vpid, angle, zoom, side, mFallingKeyScheme__); 
			}
			else if(drawtype == JAVA_BARCHART_FALLING_KEY_COUNTER) 
			{						
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				angle = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				zoom = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				exercisetimeEachDaySuccessHits = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				exercisetimeEachDaySuccessHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				exercisetimeEachDayErrorHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				exercisetimeEachDayMissedHits_byuser = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				CurLife = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				OkHit = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				ErrorHit = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				MissHit = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				AppLayerFallingKey_counter(piccanvasPeerMid, keyId, (int)((float)(x0)*mFallingKRatioX - 3), (int)((float)(y0)*mFallingKRatioY), angle, zoom, exercisetimeEachDaySuccessHits, exercisetimeEachDaySuccessHits_byuser, exercisetimeEachDayErrorHits_byuser, exercisetimeEachDayMissedHits_byuser, CurLife, OkHit, ErrorHit, MissHit, mFallingKeyScheme__);
			}
			else if(drawtype == JAVA_GAME_WONDER_FISH)
			{
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				fishtype = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				angle = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				side = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				zoom = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				// The fish type is passed in the image index position, so it selects which scheme
				// image is drawn.
				AppLayerFallingKey_WonderFish(piccanvasPeerMid, keyId, (int)((float)(x0)*mFallingKRatioX - 3), (int)((float)(y0)*mFallingKRatioY), fishtype, angle, side, zoom, mFallingKeyScheme__); 
			}
			else if(drawtype == JAVA_BARCHART_LINE_TO)
			{
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				x1=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				y1=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				color=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				int lfinger=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				// The record's width field becomes the stroke width of the line.
				mPaintFallingKey1.setStrokeWidth(lfinger);
				mPaintFallingKey1.setColor(color);
				
				AppLayerLineTo(piccanvasPeerMid,keyId, (int)((float)(x0)*mFallingKRatioX), (int)((float)(y0)*mFallingKRatioY), (int)((float)(x1)*mFallingKRatioX), (int)((float)(y1)*mFallingKRatioY), mPaintFallingKey1);
			}
			else if(drawtype == JAVA_GAME_CTL_BUTTON)
			{
				int keyId=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				x0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				y0=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;

				w=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				h=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				color=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
							
				textXoffset = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
							
				textYoffset = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				textSize = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				textFont = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				backgroundimgId = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				backgroundimgAlpha = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				btnImgId = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				status = byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				
				textLen=byteArrayToInt(_DrawOderSet, bidx);
				bidx+=4;
				   
				// Lengths above 200 are cut to 199 and a length of exactly 200 is kept. The copy
				// reads that many bytes after the length field, so they must fit in the buffer.
				if(textLen > 200) 
				{
					Log.d("WG", "TextLen overflow: " + textLen);
					textLen = 199;
				}
				
				text=new byte[textLen];
				
				System.arraycopy(_DrawOderSet, bidx, text, 0, textLen);
				// Moves the cursor only one int past the start of the text. The next record's
				// position comes from bidxnext, so this cursor value is not used again.
				bidx+=4;
				String textStr = "";
				try {
					textStr = new String(text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Unlike the other types, the button is given raw logical coordinates, and
				// AppLayerGameCtlButton applies the ratios itself.
				AppLayerGameCtlButton(
						piccanvasPeerMid,
						keyId, 
						x0, 
						y0, 
						w, 
						h, 
						color,
						textXoffset, 
						textYoffset, 
						textSize, 
						textFont, 
						backgroundimgId, 
						backgroundimgAlpha, 
						btnImgId, 
						status,
						textStr, 
						mFallingKeyScheme__); 
			}
		}
		   
	    return 1;
    }    
 
    // change: switch to the next or previous scheme and rebuild it; forward picks the direction
    void prepareBackgroundImg(boolean change,boolean forward,int SchemeId)
    {
    	int xwidth = this.width;
    	int yheight = this.height;
    	Math.random();
    	
    	// An id of -1 means the current scheme, stepped when changing. Example: 3 forward gives (3
    	// + 1) % 4 = 0, and 0 backward gives (0 + 3) % 4 = 3. An explicit id leaves mSchemeId
    	// untouched.
    	if(SchemeId == -1)
    	{
    		if(change == false)
    		{
    			SchemeId = mSchemeId;
    		}
    		else
    		{
    			if(forward)
    			{
    				mSchemeId = (mSchemeId+1)%4;
    			}
    			else
    			{
    				mSchemeId = (mSchemeId+4-1)%4;
    			}
    			SchemeId = mSchemeId;
    		}
    	}
    	// The id is saved before any load is tried, so it is stored even if that scheme later
    	// fails to load.
    	saveSharedPreferences_SchemeId(getContext(), SchemeId);

		// fall back to the following built-in schemes until one loads
		for(int schnum=0;schnum<4;schnum++)
    	{
        	{
	    		String schemeDir = getContext().getFilesDir().toString();
	    		
	        	{
		    		// Tries Scheme(id % 4) first, then the next three folders in turn. Example: id
		    		// 2 tries 2, 3, 0 and 1.
		    		mFallingKeyShemeDir = schemeDir + "/fallingkeyScheme/Scheme" + ((SchemeId+schnum)%4) + "/";
	        		String defBttnsDir = schemeDir + "/fallingkeyScheme/default/buttons/1/";
		    		
			    	// When changing, each attempt discards the current scheme and starts a fresh
			    	// one. Otherwise the existing scheme object is resized and reloaded.
			    	if(change==true)
			    	{
			    		if(mFallingKeyScheme!=null)
				    	{
				    		mFallingKeyScheme.clear();
				    		mFallingKeyScheme = null;
				    	}
				    	mFallingKeyScheme = new FallingKeyScheme();
						mFallingKeyScheme.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
			    	}
			    	mFallingKeyScheme.setSize(xwidth, yheight);
			    	// Stops at the first folder that loads. If none loads, mFallingKeyScheme keeps
			    	// the last attempt.
			    	if(mFallingKeyScheme.loadFromDir(mFallingKeyShemeDir, defBttnsDir)>0) {
			    		return;
			    	} 
	        	}
	    	}
    	}
    }
	    
	/**
	 * Touch handling is delegated to OnTouchEventDo, which always reports the event as consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return OnTouchEventDo(event);
	}
	
	int mtouchBegin_x = -1;
	int mtouchBegin_y = -1;
	int mtouchBegin_H = -1;
	int mtouchMove_x = -1;
	int mtouchMove_y = -1;
	int mtouchEnd_x = -1;
	int mtouchEnd_y = -1;
	
	/**
	 * These touch positions are static, so every instance of the view shares them.
	 */
	static int mPointCount = 0;	
	static int mtoucheTimes = 0;
	static int iXInPage = 0;
	static int iYInPage = 0;
	
	/**
	 * Sends the first pointer's logical position to the API on down, move and up. On up, the local
	 * gestures run only when the API returns 0 or less.
	 */
	boolean OnTouchEventDo(MotionEvent event) {
		int action = event.getAction();
		switch(action){
		case MotionEvent.ACTION_DOWN:
		{
			iXInPage = (int) event.getX(0);
			iYInPage = (int) event.getY(0);
			// Example: pixel x 600 with ratioX 2.0 gives logical x 300. The same conversion is
			// applied to move and up events.
			mtouchBegin_x = (int)(iXInPage /mFallingKRatioX);
			mtouchBegin_y = (int)( iYInPage/mFallingKRatioY);
			// Remembers the height at touch down, so a vertical swipe only counts if the view was
			// not resized during the gesture.
			mtouchBegin_H = height;

			mtoucheTimes++;
			ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchBegin(mtouchBegin_x, mtouchBegin_y);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			iXInPage = (int) event.getX(0);
			iYInPage = (int) event.getY(0);
			mtouchMove_x = (int)(iXInPage /mFallingKRatioX);
			mtouchMove_y = (int)( iYInPage/mFallingKRatioY);
			
			ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchMove(mtouchMove_x, mtouchMove_y);
			break;
		case MotionEvent.ACTION_UP:
		{
			iXInPage = (int) event.getX(0);
			iYInPage = (int) event.getY(0);
			mtouchEnd_x = (int)(iXInPage /mFallingKRatioX);
			mtouchEnd_y = (int)( iYInPage/mFallingKRatioY);

			{
				int reshed =  ObEPianoAndroidJavaAPI.OnFallingKeyWinTouchEnd(mtouchEnd_x, mtouchEnd_y);
				if(reshed > 0)
				{
					break;
				}
				// horizontal swipe switches scheme, vertical swipe resizes, tap on the right half cycles note labels
				if(Math.abs(mtouchEnd_x-mtouchBegin_x) > 200)
				{
					// More than 200 logical units sideways switches scheme. A leftward or zero
					// move steps forward, and a rightward move steps back.
					boolean forward = ((mtouchEnd_x-mtouchBegin_x)<=0);
					prepareBackgroundImg(true, forward, -1);
					mForce = 1;
					this.invalidate();
				}
				else if(mtouchBegin_H==height && Math.abs(mtouchEnd_y-mtouchBegin_y) > 300)
				{
					// More than 300 logical units vertically asks the API to resize: downward
					// sends 2, upward sends 1.
					if(mtouchEnd_y-mtouchBegin_y > 0)
						ObEPianoAndroidJavaAPI.FallingKeyWinResize(2);
					else
						ObEPianoAndroidJavaAPI.FallingKeyWinResize(1);
				}
				else if( iXInPage>width*0.5)
				{
					// Only taps ending on the right half of the view cycle the mode 0 to 1 to 2 to
					// 3 to 0. The tone type sent is 0 for modes 0 and 3, 2 for mode 1, and 1 for
					// mode 2.
					mDoReMi_ABC = (mDoReMi_ABC + 1)%4;
					int toneType = (mDoReMi_ABC==1)?2:mDoReMi_ABC;
					toneType = (mDoReMi_ABC==2)?1:toneType;
					toneType = (mDoReMi_ABC==3)?0:toneType;
					ObEPianoAndroidJavaAPI.SetPlayToneType(toneType);
				}
			}
			break;
		}
		}
		return true;
	}
	
	
	/**
	 * Little-endian read that gives the same result as byteArrayToInt, with each byte masked into
	 * its own position.
	 */
	int getint(byte[] b,int idx)
	{
	    int r=0;

		r += b[0+idx]&0xff;
		r += (b[1+idx]<<8)&0xff00;
		r += (b[2+idx]<<16)&0xff0000;
		r += (b[3+idx]<<24)&0xff000000;


	    return r;
	}
	/**
	 * Values above the threshold wrap to negatives. Example: 2147483637 gives -(2147483647 -
	 * 2147483637) = -10, and smaller values are returned unchanged.
	 */
	static int getSignInt(int i)
    {
    	int ZERO = 2130706432;
    	if(i > ZERO) i = -(((int)0x7fffffff) - i);
    	return i;
    }
	static final int MAX_POWERLINE_DATA_NUM = 100000;
	/**
	 * Layout read by drawpowerline: [0] is the int count, [2] is the first series length, and that
	 * series starts at index 3. The two ints after it are followed by the second series.
	 */
	int mPowerLineData[]=new int[MAX_POWERLINE_DATA_NUM];
	static final int MAX_FFT_DATA_NUM = 100000;
	int mFFTData[]=new int[MAX_FFT_DATA_NUM];
	int mFFTDataLen=0;

    /**
     * The first int at offset is both the count and data_int[0]. Counts of 10000 or more are
     * rejected with only a log, and the previous data stays in place.
     */
    public void SetPowerLinData(byte[] data, int offset)
    {   
		int[] data_int=new int[10000];

		int intCount=getint(data, offset);
		if(intCount>=10000)
		{
			Log.e("WG", "SetPowerLinData(), error, overflow, intCount:" + intCount);
			return;
		}
		int offset_bytes=0;
		for(int i=0;i<intCount;i++)
		{
			data_int[i]=getint(data, offset+offset_bytes);
			
			offset_bytes+=4;
		}

		// Copies intCount ints, count included, so mPowerLineData[0] stays positive after any
		// non-empty update, and drawpowerline keys on that.
		int val0 = data_int[0];
		int powerN = data_int[1];

		int nLen = Math.min(MAX_POWERLINE_DATA_NUM, val0);

		System.arraycopy(data_int, 0, mPowerLineData, 0, nLen);
    }

    /**
     * Always reads exactly 8197 ints from offset, so the buffer must hold offset + 32788 bytes.
     * The length is then set to 8197.
     */
    public void SetFFTData(byte[] data, int offset)
    {   
		int[] data_int=new int[10000];

		int intCount=8197;
		
		int offset_bytes=0;
		for(int i=0;i<intCount;i++)
		{
			data_int[i]=getint(data, offset+offset_bytes);
			
			offset_bytes+=4;
		}

		int nLen = Math.min(MAX_FFT_DATA_NUM, intCount);
		
		System.arraycopy(data_int, 0, mFFTData, 0, nLen);
		mFFTDataLen=intCount;
    }
    
    /**
     * Draws two traces above the bottom edge from the 10% x mark: red samples with labelled peaks,
     * then green samples. Nothing is drawn until SetPowerLinData has stored a positive count.
     */
    void drawpowerline(Canvas mDrawCanvas)
    {
    	if( mPowerLineData[0+0*80] > 0 )
    	{
    		int SSaNum = mPowerLineData[2+0*80];
        	
    		int height_y = 0;
    		height_y = (int) (this.height*0.3);
    		int width_x = (int) (this.width*0.1);
    		
    		mPaintFallingKey1.setColor(Color.argb(255, 250, 0, 0));  
    		mPaintFallingKey1.setStrokeWidth(1);
    		int offset_x = 2;
    		// only the last 400 samples are shown
    		int offset_x_Idx = SSaNum - 1;
    		// Example: SSaNum 500 gives a start offset of 499 - 400 = 99, so the first sample read
    		// is at index 1 + 2 + 99 = 102.
    		if(offset_x_Idx>400)
    		{
    			offset_x_Idx -= 400;
    		}
    		else
    		{
    			offset_x_Idx = 0;
    		}
    		int Step = 2;
    		for(int i=1;i<Math.min(SSaNum-2,399)-1;i++)
    		{
    			int p = i+offset_x+offset_x_Idx;
    			int v0 = height_y - mPowerLineData[p];
    			int v1 = height_y - mPowerLineData[p+1];
    			// The red trace is compressed to 6% of its swing. Example: height 1000 and a
    			// sample of 100 give v0 200 and y = 1000 - (300 - 12) = 712.
    			int y0 = this.height - (int)(height_y-v0*0.06);
    			int y1 = this.height - (int)(height_y-v1*0.06);
    			mDrawCanvas.drawLine(width_x+i*Step, y0,width_x+i*Step+1, y1, mPaintFallingKey1);
    			// A sample above 300 that rises from the previous one and beats at least one of
    			// the next two is labelled with its value.
    			if(mPowerLineData[p] > 300)
    			{
	    			if(mPowerLineData[p-1] < mPowerLineData[p] && 
	    			(mPowerLineData[p] > mPowerLineData[p+1] || mPowerLineData[p] > mPowerLineData[p+2]))
	    			{
	    				mDrawCanvas.drawText("" + mPowerLineData[p], width_x+i*Step,y1, mPaintFallingKey1);
	    			}
    			}
    		}
    	}
    	if( mPowerLineData[0+0*80] > 0 )
    	{
    		// The second series starts after the first series, whose length is stored at [2]. Its
    		// length is read at SSaNum2 + 1 and its samples begin at SSaNum2 + 2.
    		int SSaNum2 = mPowerLineData[2+0*80]+3;
    		
    		int MSaNum2 = mPowerLineData[SSaNum2+0];
    		int TSaNum2 = mPowerLineData[SSaNum2+1];
    		int Phasedelay = SSaNum2+2;
    		
    		int height_y2 = 0;
    		height_y2 = (int) (this.height*0.3);
    		int width_x2 = (int) (this.width*0.1);
    		
    		mPaintFallingKey1.setColor(Color.argb(255, 0, 250, 0));  
    		mPaintFallingKey1.setStrokeWidth(1);
    		int offset_x = 2;
    		int offset_x_Idx = TSaNum2 - 1;
    		if(offset_x_Idx>400)
    		{
    			offset_x_Idx -= 400;
    		}
    		else
    		{
    			offset_x_Idx = 0;
    		}
    		int Step = 1;
    		for(int i=0;i<Math.min(TSaNum2-2,399);i++)
    		{
    			int v0 = height_y2 - mPowerLineData[i+offset_x+offset_x_Idx+Phasedelay] ;
    			int v1 = height_y2 - mPowerLineData[i+1+offset_x+offset_x_Idx+Phasedelay] ;
    			// The green trace is drawn at full scale, one pixel per sample.
    			int y0 = this.height - (height_y2 - v0*1);
    			int y1 = this.height - (height_y2 - v1*1);
    			mDrawCanvas.drawLine(width_x2+i*Step, y0,width_x2+i*Step+1, y1, mPaintFallingKey1);
    		}
    	}
    }
    
    /**
     * Draws an FFT bar chart along the bottom edge, using the largest magnitude to fit the tallest
     * bar into 100 px. The value at index 5 is written as text.
     */
    void DrawFFT(Canvas mDrawCanvas)
    {
    	if( mFFTData[0] > 0 && mFFTDataLen > 0)
    	{

    		int height_y = 0;
    		height_y = (int) (this.height*0);
    		int width_x = 0;
    		
    		mPaintFallingKey1.setColor(Color.argb(255, 250, 0, 0));  
    		mPaintFallingKey1.setStrokeWidth(1);

    		int max_y = 0;
    		// Bins below 5 are left out of both the maximum and the bars.
    		for(int i=5;i<4096;i++)
    		{
    			int y = Math.abs(mFFTData[i]);
    			max_y = Math.max(y, max_y);
    		}
    		int MAX_FFT_Y = 100;
    		// Adding 1 keeps the divisor positive even when every value is zero.
    		max_y += 1;
    		
    		int START_IDX = 5;
    		// Example: a largest magnitude of 999 gives max_y 1000 and a ratio of 0.1, so a value
    		// of 500 becomes a 50 px bar.
    		float fftVtoYRatio = MAX_FFT_Y*1.f/max_y;
    		for(int i=START_IDX;i<2048;i++)
    		{
    			// Bar i uses the larger magnitude of the pair at 2i and 2i + 1, so bins 5..2047
    			// read indices up to 4095.
    			int y0 = Math.abs(mFFTData[i*2+0]) ;
    			int y1 = Math.abs(mFFTData[i*2+1]) ;
    				
    			y0 = Math.max(y0,y1);
    			float v0 = height_y + y0 * fftVtoYRatio;
    			y0 = (int)v0;
    			y0 = this.height - y0;
    			mDrawCanvas.drawLine(width_x+i, y0,width_x+i, this.height, mPaintFallingKey1);
    		}
    		
			mDrawCanvas.drawText("" + mFFTData[START_IDX],10,this.height-height_y-50, mPaintFallingKey1);
    	}
    }    
	
	/**
	 * The effect argument is ignored. The value is loaded as an explicit scheme id, and the view
	 * is redrawn.
	 */
	void setScheme(int effect,int value)
	{
    	prepareBackgroundImg(true, true, value);
    	mForce = 1;
    	this.invalidate();
	}

	public void surfaceCreated(SurfaceHolder holder) { 

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) { 

	}
	/**
	 * Renders the frame into mBitmapPeerMid and copies it with a 1 px offset. It skips everything
	 * while the view is stopped or SetObEPianoAndroidJavaAPI has not yet created the paints.
	 */
	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas); 
		if(mStoped == true) return;
		if(mPaintFallingKey1==null) return; 
		drawRect_ondraw(canvas,null);
        Matrix m= new Matrix();
        m.setTranslate(1, 1);
        canvas.drawBitmap(mBitmapPeerMid, m, mPaintBG);
	}
	/**
	 * Draws straight to the surface instead of through invalidate. A null lock means the surface
	 * is not ready, and a locked canvas must always be posted.
	 */
	public void onDrawDir()
	{
		Canvas cv = getHolder().lockCanvas(new Rect(0, 0, width, height));
		if(cv == null) return;
		drawRect_ondraw(cv,null);
        Matrix m= new Matrix();
        m.setTranslate(1, 1);
        cv.drawBitmap(mBitmapPeerMid, m, mPaintBG); 
		getHolder().unlockCanvasAndPost(cv);
	}
	/**
	 * Empty, so running this view as a thread body does nothing.
	 */
	public void run() {

	}
}
