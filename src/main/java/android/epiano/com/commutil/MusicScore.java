package android.epiano.com.commutil;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import cloud.fenrelia.android.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONObject;

public class MusicScore extends Activity{


    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            String action = intent.getAction();

            // The ".PlayEnding" action is accepted but not handled here. It still falls through to
            // the Bluetooth forwarding below.
            if(action.equals(".PlayEnding")) {
            }
            else if( action.equals(".WeixinPayResult")){
                // -200 is the value used when the intent carries no "retCode" extra.
                int ret = intent.getIntExtra("retCode", -200);
                OnWeixinPayResult(ret);
            }
            // Every broadcast, whatever its action, is also passed to the Bluetooth device list
            // and key-capture handlers when they exist. Their own action filtering therefore
            // matters.
            if(BTDevice != null)
                BTDevice.onReceive(context, intent);
            if( BtCap != null ) BtCap.onReceive(context, intent);
        }
    }

    static final int MAX_JNI_UDP_RETURN_LEN = 63000;
    static final int audioEncodeing = 2;
    static final int channelConfiguration = 2;
    static final int frequency = 16000;
    /**
     * Single-slot static holder for a MusicScore instance. It outlives the Activity, so anything
     * stored there keeps that Activity reachable.
     */
    static final MusicScore[] ms = new MusicScore[1];

    private IWXAPI api;
    private FrameLayout contentFrameLayout;
    private Fragment currentFragment;
    private DrawerLayout mDrawerLayout;
    private int mUploadHttp_PayInfoReqAckStatus;

    final String TAG = "MusicScore";
    Bitmap.Config BmpConfig = Bitmap.Config.ARGB_8888;
    final String ImgFileSurfix = ".png";
    Context mCtx = null;

    String mSongURLWithString = "";//字符串

    String mSongPathFileName = ""; // 曲谱路径名
    String DlFileName = "";
    String mAppServerIPPortStr = "";

    String mMusicscoreIP = ""; // 局部服务器IP
    int openmod = -1; // 开启的模式 OPEN_MOD_*

    long mMyId = -1;
    int mGameId = 0,
            mGameSubId = 0,
            mGameScore = 0,
            mGameDuration = 0;

    /**
     * A song ID is valid only when greater than 0. -1 means nothing is playing.
     */
    long mSongId = -1; //当前正在播放的曲谱,大于0才有效
    long mCourseId = -1; //课程ID
    long mTshongRecId = -1;  // 当前曲目ID
    String gSuffix = "scc";

    int mPingMuSize = 0; // 根据手机尺寸设置

    int mBTStatus = -1;
    int mProgress = 0;
    int mProgress_last = -1;

    AbsListView.LayoutParams lp;
    GridLayout ll;
    ProgressBar pb;

    String mToastStrGBK = "";
    String openfilename;
    int mPlaySongId = 0;

    int mUploadHttp_teachStatus = 0;

    String mQuitAppCfg = "yes";

    boolean audioPlaying = false;//播放中
    long audioPlaying_tick0 = 0;

    boolean mShowGameCtlLayout = false;

    int iLayoutMode = 0;

    String mtrade_no = "";


    String jsonString_In;
    String jsonString_Out;
    String jsonString_Out_Exercise;
    String jsonString_Out_Teach;

    final boolean mButtonColor = false;

    float mFallingKeyFR = 0;
    long mFallingKeyFR_Counter = 0; //FPS
    long mFallingKeyFR_lastTick = 0;

    /**
     * The frame-rate sampling window is in milliseconds, so 1000 gives frames per second.
     */
    final long mFallingKeyFR_T = 1000;//1000=1s



    int PicViewWidthOrg = 0, PicViewHeightOrg = 0;//原始大小
    int PicViewWidthCur = 0, PicViewHeightCur = 0;//当前大小
    int WinWidthCur = 0, WinHeightCur = 0;
    int ImgWidth1 = 0, ImgHeight1 = 0;
    float ImgAndViewK = 1;//图像和页面大小之间的比例

    int TableViewHeight = 0;

    /**
     * Width-to-height ratio, with 0.75 meaning 3:4.
     */
    float whK = (float) 0.75; // width/height

    byte[] mFollowYParam = new byte[30];
    final long mFollowYParam_dur = 2000;
    long mFollowYParam_tick = 0;

    final float PI = 3.1415927f;
    Rect mAppFrame = null;
    int mY0 = 0;
    float mScale = 1;

    boolean isCLosing = false;

    int mBackGoundImgId = 0;

    DatagramSocket mSocket = null;
    public int mLocalUdpJNIPort = 5500;
    boolean mCalied = false;

    int mScrollY_last = -1;

    boolean mbtCaliTest = false;
    private boolean isRecording = false;
    int minBufferSize = 0;
    AudioRecord audioRecord = null;
    short[] audioRecordBuf = null;
    AudioTrack audioTrack = null;
    int AudioChannels = 2;
    int audioTrackBufferDelay = 0;
    final int SAMPLE_RATE = 16000;
    int AudioChannelsType = 4;
    CWriteAudioDataThread mWriteAudioDataThread = new CWriteAudioDataThread();
    boolean mPaused = false;
    int mToolBarMoreDstX = 0;
    boolean mToolBarMoreSwitch = true;
    boolean mToolBarMoreAnimating = false;
    private Handler mHandler = null;
    private int mQuitApp = 0;
    private boolean showkb = false;
    private int mKeyRangeR0 = 0;
    private int mKeyRangeR1 = 0;
    int offset_last = -1;
    int playPageId_last = -1;
    long FollowPlayPos_lasttick = -1;
    long _OCCall_times = 0;
    Handler mAdjustHandler = null;

    /**
     * Always returns 1, whether or not a BLE thread exists to cache the bytes. When mBLEThread is
     * null, the data is dropped.
     */
    public int OnBleMsg(byte[] b) {
        if( mBLEThread != null )
             mBLEThread.CachData(b);
        return 1;
    }

    private void setSystemUIVisible(boolean show) {

        if(show) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // The hidden state adds fullscreen and hide-navigation flags. IMMERSIVE_STICKY lets
            // the bars reappear temporarily on a swipe without clearing these flags.
            getWindow().getDecorView ().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
    }
    public float getPingMuSize(){
        Context con = getApplicationContext();
        double screenInches = 0;
        DisplayMetrics dm = con.getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
        float fontScale = dm.scaledDensity;
        float density = dm.density;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Diagonal size in inches from pixel counts divided by the per-axis physical dpi. For
        // example, 1080x2340 px at 440 dpi on both axes gives about 2.45 x 5.32 in, so roughly
        // 5.86 in.
        screenInches = Math.sqrt(screenWidth / dm.xdpi * screenWidth / dm.xdpi + screenHeight / dm.ydpi * screenHeight / dm.ydpi);
        return (float)screenInches;
    }

    /*
    * 全屏 异形屏,刘海屏使用,低版本无效
    * */
    void FullScreen28(){
        // Display-cutout mode needs API 28. On older releases the whole method does nothing, so
        // the window keeps its previous system UI flags.
        if(Build.VERSION.SDK_INT >= 28) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // SHORT_EDGES lets content extend into the notch area along the short screen edges.
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        }
    }


    public void delFile(String path) {
        File file = new File(path);
        // Only regular files are deleted. Directories and missing paths are ignored, and the
        // result of delete() is not checked.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    public void createFile(String path) throws IOException {
        File exportDir = new File(path);
        // Creates an empty file only when nothing exists at path. It does not create parent
        // directories, so a missing parent makes createNewFile throw IOException.
        if (!exportDir.exists()) {
            exportDir.createNewFile();
        }
    }

    /*

    * 布局初始化
    * */
    public void LayoutInit(int ScrLen, int ScrWidth) {
		{

			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_ExerciseCtl);
			LinearLayout ll_more = (LinearLayout) findViewById(R.id.ll_ExerciseCtl_more);

            LinearLayout ll_BLUETOOTH = (LinearLayout) findViewById(R.id.ll_BLUETOOTH);
            LinearLayout ll_CLOSE = (LinearLayout) findViewById(R.id.ll_CLOSE);

            // All four control groups start hidden. The width of ll_more is read right after, but
            // before the first layout pass getWidth() returns 0.
            ll.setVisibility(View.INVISIBLE);
			ll_more.setVisibility(View.INVISIBLE);
            ll_BLUETOOTH.setVisibility(View.INVISIBLE);
            ll_CLOSE.setVisibility(View.INVISIBLE);

            {
				// mPlayButtonWidth reflects the measured width only if LayoutInit runs after
				// ll_more has been laid out.
				this.mPlayButtonWidth = ll_more.getWidth();
			}

            {
                FrameLayout ll1 = (FrameLayout) findViewById(R.id.fl_BLUETOOTH);
                FrameLayout.LayoutParams lp_tmp = (FrameLayout.LayoutParams) ll1.getLayoutParams();
                lp_tmp.leftMargin = 0;
                lp_tmp.topMargin = 20;
                ll1.setLayoutParams(lp_tmp);

                FrameLayout ll2 = (FrameLayout) findViewById(R.id.fl_CLOSE);
                FrameLayout.LayoutParams lp_tmp2 = (FrameLayout.LayoutParams) ll2.getLayoutParams();
                // The close button sits 50 px in from the right edge, minus the Bluetooth button's
                // left margin (0 here), so it mirrors that button horizontally. Both share the
                // same top margin of 20.
                lp_tmp2.leftMargin = ScrLen - lp_tmp.leftMargin - 50;
                lp_tmp2.topMargin = lp_tmp.topMargin;
                ll2.setLayoutParams(lp_tmp2);

            }
            this.SetButtonsMore(true, ScrLen,ScrWidth);
        }

	}

    void SetButtonsMore(boolean Hide0Show1_mode,int ScrLen, int ScrWidth){
        Button btnSets[] = {null, null, null, null,null, null, null, null,null, null};
        btnSets[0] = (Button) findViewById(R.id.repeat);//复读
        btnSets[1] = (Button) findViewById(R.id.btVp);//音量
        btnSets[2] = (Button) findViewById(R.id.btSoundofPianoOrHuman);//钢琴音色
        btnSets[3] = (Button) findViewById(R.id.setspeed);//播放速度

        btnSets[4] = (Button) findViewById(R.id.handwriteshow);//显示或隐藏
        btnSets[5] = (Button) findViewById(R.id.handwrite);//书写模式
        btnSets[6] = (Button) findViewById(R.id.handwriteUndo);//橡皮擦
        btnSets[7] = (Button) findViewById(R.id.numberedmusicialnotation);//简谱
        btnSets[8] = (Button) findViewById(R.id.signhelper);//指法
        btnSets[9] = (Button) findViewById(R.id.showbarchart);//统计

        // The side margin is 6% of ScrWidth, one margin at each end. For example, ScrWidth 1080
        // gives nMar 77, H2 926, H10 92, HeightBtn 55 and yMar 18.5.
        int nMar = (int) (ScrWidth * 0.05 * 1.2);
        int H2 =  ScrWidth - nMar*2;
        // H2 / 10 is integer division before the widening to float, so H10 has no fractional part.
        float H10 = H2 / 10;
        int HeightBtn = (int) ( H10*0.6);
        float yMar = (float) ((H10 - HeightBtn) * 0.5);
        Rect r = new Rect();
        // The control column starts at x = ScrLen, the full screen length, so it is placed at or
        // past the right edge. It is one button wide and spans H2 vertically.
        r.left = ScrLen;
        r.top = nMar;
        r.right = r.left + HeightBtn + 0;
        r.bottom = r.top + H2;
        FrameLayout ll = (FrameLayout) findViewById(R.id.ll_Ctl);
        FrameLayout.LayoutParams lp_tmp = (FrameLayout.LayoutParams) ll.getLayoutParams();
        lp_tmp.leftMargin = r.left;
        lp_tmp.topMargin = r.top;
        lp_tmp.height = r.height();

        ll.setLayoutParams(lp_tmp);

        Rect r2 = new Rect();
        // Each of the ten slots is H10 tall, with the button centred inside it by yMar. The layout
        // params built here are not attached to any view.
        for (int i = 0; i < 10; ++i) {
            r2.left = 0;
            r2.right = r2.left + HeightBtn;
            r2.top = (int) (i * H10 + yMar);
            // The bottom is measured from r.top (nMar), not from r2.top, so r2.height() varies
            // with the slot index.
            r2.bottom = r.top + HeightBtn;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(r2.width(), r2.height());
		}

    }

	private void myRequetPermission() {
		String[] mPermissionStrings = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
		};
		int targetSdkVersion = 0;
		try {

			final PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}

		// The runtime permission request runs only on Android 6.0+ and only when the app targets
		// API 23 or higher. If the package lookup fails, targetSdkVersion stays 0 and nothing is
		// requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&targetSdkVersion >= 23) {

			if (!checkPermissionAllGranted(mPermissionStrings)) {

				// The request code is 1. Any result callback must match on that value.
				ActivityCompat.requestPermissions(this, mPermissionStrings, 1);

			}

		}
	}
    static final int OPEN_MOD_TEACHING = 0;//教学
    static final int OPEN_MOD_EXERCICSE = 1;//练习
    static final int OPEN_MOD_REVIEW = 2;//复习
    static final int OPEN_MOD_ENJOY_SELF = 3;//欣赏
    static final int OPEN_MOD_LISTPLAY = 4;//听录音
    static final int OPEN_MOD_SCREEN_LOCK = 5;   //无人值守
    static final int OPEN_MOD_GAME = 6;   //小游戏
    /**
     * The OPEN_MOD_* values run from 0 to 6. BUTT is the count and is one past the last valid
     * mode.
     */
    static final int OPEN_MOD_BUTT = 7;

    static final int OC_CALL_null = 0;
    static final int OC_CALL_CREATE_VIEW = 1;
    static final int OC_CALL_PALY_BUTTON_SHOW_PLAY_IMG = 2;
    static final int OC_CALL_PLAY_BUTTON_SHOW_PAUSE_IMG = 3;
    static final int OC_CALL_PALY_BUTTON_SHOW_PROGRESS = 4;
    static final int OC_CALL_DISPLAY_MSG = 5;
    static final int OC_CALL_RENDER_PAGE = 6;
    static final int OC_CALL_PLAY_AUDIO_BEGIN = 7;
    static final int OC_CALL_PLAY_AUDIO_DATA = 8;
    static final int OC_CALL_PLAY_AUDIO_PAUSE = 9;
    static final int OC_CALL_PLAY_AUDIO_END = 10;

    static final int OC_CALL_CLEAR_DYN_BMP = 11;
    static final int OC_CALL_AUIDO_RECORD_BEGIN = 12;
    static final int OC_CALL_AUIDO_RECORD_DATA = 13;
    static final int OC_CALL_AUIDO_RECORD_END = 14;
    static final int OC_CALL_GET_SCROLL_Y = 15;
    static final int OC_CALL_SCROLL_PAGE = 16;
    static final int OC_CALL_UPDATE_PLAY_LINE_INFO = 17;
    static final int OC_CALL_DRAW_FALLING_KEY_WIN = 18;
    static final int OC_CALL_CLEAR_SCREEN_FALLINGKEY_WIN = 19;
    static final int OC_CALL_GAME_CTL_PLAY_SOUND = 20;
    static final int OC_CALL_GAME_CTL_PLAY_SOUND_STOP = 21;
    static final int OC_CALL_DISPLAY_A_KEY_TO_KEYBOARDVIEW = 22;
    static final int OC_CALL_KEY_EVENT = 23;
    static final int OC_CALL_LOAD_A_BITMAP = 24;
    static final int OC_CALL_BLE_STATUS = 25;
    static final int OC_CALL_CLOSE_WIN = 26;
    static final int OC_CALL_GAME_OR_EXERCISE_START = 27;
    static final int OC_CALL_START_PLAY = 28;
    static final int OC_CALL_GAME_OVER = 29;
    static final int OC_CALL_REPORT_USER_PLAY = 30;
    static final int OC_CALL_ERPORT_KEY_HIT_STATS = 31;
    static final int OC_CALL_RESIZE_FALLINGKEY_WIN= 32;
    static final int OC_CALL_KEY_CALIBRATION = 33;
    static final int OC_CALL_BLE_AWAKE_CMD = 34;
    static final int OC_CALL_SCREEN_LOCK = 35;
    static final int OC_CALL_RESTORE_BEFORE_SCREENLOCK_LAYOUT = 36;
    static final int OC_CALL_REDRAW_ALL_PICVIEWS = 37;
    static final int OC_CALL_BLE_SEND_DATA_TO_KEYBORAD = 38;
    static final int OC_CALL_SEND_HTTP_KEY_CALIBRATION = 39;
    static final int OC_CALL_START_PLAY_ENC = 40;
    static final int OC_CALL_STOP_PLAY_ENC = 41;
    static final int OC_CALL_SELECT_ALL = 42;
    static final int OC_CALL_CLOSE_BUTTON = 43;
    static final int OC_CALL_GET_GAME_SCORE = 44;
    static final int OC_CALL_GAME_BUY_FOR_GAME_DOREMI = 45;
    static final int OC_CALL_GET_GAME_PAY_INFO = 46;
    static final int OC_CALL_GET_GAME_PAY = 47;
    static final int OC_CALL_GET_GAME_PAY_POLICY = 48;
    static final int OC_CALL_GET_GAME_SAVE_PAY_RECORD = 49;
    static final int OC_CALL_SET_AUDIO_MOD = 50;
    static final int OC_CALL_DRAW_POWERLINE_TEC = 51;
    static final int OC_CALL_DRAW_FFT = 52;
    static final int OC_CALL_SHOW_KEYBOARD = 53;
    static final int OC_CALL_CHANGE_SCHEME = 54;
    static final int OC_CALL_ON_BLE_BTN_CLICK = 55;

    static final int GAME_CTL_STATUS_NULL = 0;
    static final int GAME_CTL_STATUS_POPUP_MENU = 1;
    static final int GAME_CTL_STATUS_EXERCISE_FREE = 2; /// 自由练习
    static final int GAME_CTL_STATUS_GAME_PLAYING = 3;  /// 游戏
    static final int GAME_CTL_STATUS_BUTT = 4;

    static final int EXERCISE_PARAM_correct_rate = 0;   // 正确率
    static final int EXERCISE_PARAM_leak_play = 1;
    static final int EXERCISE_PARAM_many_play = 2;
    static final int EXERCISE_PARAM_early_press = 3;
    static final int EXERCISE_PARAM_late_press = 4;
    static final int EXERCISE_PARAM_early_pine = 5;
    static final int EXERCISE_PARAM_late_pine = 6;
    static final int EXERCISE_PARAM_num_keystrokes = 7;// 敲击次数
    static final int EXERCISE_PARAM_scores = 8;
    static final int EXERCISE_PARAM_task_song = 9;
    static final int EXERCISE_PARAM_practice_require = 10;
    static final int EXERCISE_PARAM_practice_ok = 11;
    static final int EXERCISE_PARAM_practice_all = 12;
    static final int EXERCISE_PARAM_BUTT = 13;

    /**
     * Per-code call counter with slots 0 to 1000, indexed by call code.
     */
    int gCallcount[] = new int[1001];

    /**
     * This field is 42, while OC_CALL_* codes go up to 55. Any range check against it excludes
     * codes 42 and above.
     */
    int OC_CALL_BUTT = 42;

    long mWeakupBluetoothTick = 0;
    long mWeakupBluetoothTick_last = 0;
    MediaPlayer audioPlayer = null;

    private final int MAX_PICVIEW_NUM = 1000;

    /**
     * Fixed capacity of 1000 page views. PicViewCount must stay at or below MAX_PICVIEW_NUM.
     */
    private PicView[] pv = new PicView[MAX_PICVIEW_NUM];
    private int PicViewCount = 0;
    CNoteImgSet mNoteImgSet = null;

    ScoreGridView mScoreGridView = null;

    Button UIListPlayNextButton = null;

    CKeyboardView mKBview = null;

    FallingKeyView mFallingKeyview = null;

    int mChangeSchemeCmd = 0;
    int mChangeSchemeDesignate = 0;


    KeyCaptureBluetooth BtCap = null;
    BTDeamonThread BtDeamonThread = null;
    private MyReceiver receiver = null;
    BTDeviceListActivity BTDevice = null;
    CBLEThread mBLEThread = null;
    int gDelayBTWakeupTimeLeft = 0;
    Timer timer = null;

    private List<Fragment> tabFragments = new ArrayList<Fragment>();

    boolean mDelayExitWin = false;

    int EPianoAndroidJavaAPI_inited = 0;

    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;


    int mPlayButtonWidth = 0;

    private boolean mStorageGranted = false;
    int gBarStart = 0;
    int gBarEnd = 0;
    int glockMouseLine = 0;

    Toast mToast = null;

    byte[] buf = null;
    JSONObject json = null;
    String wx_pay_content_ret = null;
    String wx_pay_query_ret = null;
    boolean RenderViews_post_done = false;
}
