/*
 * Runs a landscape score-playing screen around a native piano engine (EPianoAndroidJavaAPI) and
 * draws what the engine asks for. onCreate unpacks bundled assets when their version changes and
 * passes paths, screen size and the intent's JSON to the engine. It then starts the engine at once
 * or downloads the score file first, and a 20 ms timer keeps scrolling, progress and the toolbar
 * animation moving. The engine's requests reach the static OCCall, for example from UDP packets
 * handled by CJNICallProcessThread. OCCall routes them to _OCCall on the single instance in ms[0],
 * which decodes little-endian parameters from offset 16 of a byte buffer and drives the page
 * views, audio output, recording, layout, Bluetooth keyboard state and HTTP uploads. Background
 * threads feed an AudioTrack, pass BLE bytes to the engine and keep the keyboard connected,
 * posting view changes to mHandler; ExitWin and destroy tear it down, with isCLosing guarding
 * repeat exits.
 */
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
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import android.view.View.OnClickListener;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import org.json.JSONException;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import com.tencent.mm.opensdk.modelpay.PayReq;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import java.util.concurrent.locks.ReentrantLock;
import android.content.DialogInterface;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.TimerTask;

/**
 * The live instance is stored in ms[0] by onCreate and cleared in onDestroy; static entry points
 * such as OCCall depend on that slot being set while the activity runs.
 */
@SuppressLint("NewApi")
public class MusicScore extends Activity{



    /**
     * Gets the app's own actions registered in onCreate and, once regBle40Recevier has run, the
     * BLE GATT update actions as well. After its own checks it forwards every intent to BTDevice
     * and BtCap when they exist, so both helpers see both kinds of broadcast.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            String action = intent.getAction();

            // The play-ending notice needs no handling here; the forwarding below still runs for
            // it.
            if(action.equals(".PlayEnding")) {
            }
            else if( action.equals(".WeixinPayResult")){
                // -200 is what the code receives when the intent carries no retCode;
                // OnWeixinPayResult only logs the code and queries the trade status whatever its
                // value.
                int ret = intent.getIntExtra("retCode", -200);
                OnWeixinPayResult(ret);
            }
            // Forwarding happens for every action, including the pay result, so the Bluetooth
            // helpers must ignore actions that are not theirs.
            if(BTDevice != null)
                BTDevice.onReceive(context, intent);
            if( BtCap != null ) BtCap.onReceive(context, intent);
        }
    }

    /**
     * Upper bound for the reply space a UDP request may ask for at offset 12; ProccessUdpPkt
     * clamps larger requests to this value and negative ones to 0.
     */
    static final int MAX_JNI_UDP_RETURN_LEN = 63000;
    /**
     * Recording format passed to AudioRecord in startaudio; frequency is 16000 Hz, the same rate
     * as SAMPLE_RATE used for playback.
     */
    static final int audioEncodeing = 2;
    static final int channelConfiguration = 2;
    static final int frequency = 16000;
    /**
     * One-slot holder for the live activity, read by the static OCCall; onDestroy sets it back to
     * null.
     */
    static final MusicScore[] ms = new MusicScore[1];

    /**
     * Payment SDK handle created and registered in onCreate; sendMessage_Pay sends the signed
     * PayReq through it.
     */
    private IWXAPI api;
    private FrameLayout contentFrameLayout;
    private Fragment currentFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Written by the pay HTTP callbacks: 1 after a failed request, 2 after any reply arrives.
     */
    private int mUploadHttp_PayInfoReqAckStatus;

    final String TAG = "MusicScore";
    Bitmap.Config BmpConfig = Bitmap.Config.ARGB_8888;
    final String ImgFileSurfix = ".png";
    Context mCtx = null;

    /**
     * Score URL built by playsong from mMusicscoreIP, the song id and gSuffix.
     */
    String mSongURLWithString = "";//字符串

    String mSongPathFileName = ""; // 曲谱路径名
    String DlFileName = "";
    String mAppServerIPPortStr = "";

    String mMusicscoreIP = ""; // 局部服务器IP
    /**
     * Read from the engine by OpenScoFilePrepare and re-read at several points; it decides
     * Bluetooth setup, initial layout, what happens at the end of audio and how closing behaves.
     * Stays -1 until the engine answers.
     */
    int openmod = -1; // 开启的模式 OPEN_MOD_*

    /**
     * Set to 0 in onCreate and replaced by the engine's user id; it is sent with every upload and
     * pay request.
     */
    long mMyId = -1;
    int mGameId = 0,
            mGameSubId = 0,
            mGameScore = 0,
            mGameDuration = 0;

    /**
     * playsong returns without doing anything while this is still below 0.
     */
    long mSongId = -1; //当前正在播放的曲谱,大于0才有效
    long mCourseId = -1; //课程ID
    long mTshongRecId = -1;  // 当前曲目ID
    /**
     * Extension used both in the download URL and in the local file name; song 17 becomes 17.scc
     * in both.
     */
    String gSuffix = "scc";

    /**
     * Screen diagonal from getPingMuSize truncated to whole inches, e.g. 6.44 becomes 6.
     */
    int mPingMuSize = 0; // 根据手机尺寸设置

    /**
     * Last keyboard link state from OC_CALL_BLE_STATUS; the handler reacts to 0 (offline), 2
     * (trying), 3 (discovered) and 4 (online).
     */
    int mBTStatus = -1;
    /**
     * mProgress is written by the progress callback; TimerTask1 pushes it to the ProgressBar only
     * when it differs from mProgress_last, so each new value is posted once.
     */
    int mProgress = 0;
    int mProgress_last = -1;

    AbsListView.LayoutParams lp;
    GridLayout ll;
    ProgressBar pb;

    /**
     * Holds the latest engine message; the posted toast reads it when it runs, not when it was
     * queued.
     */
    String mToastStrGBK = "";
    String openfilename;
    int mPlaySongId = 0;

    /**
     * Reset to 0 before each teaching, exercise or key-stats upload.
     */
    int mUploadHttp_teachStatus = 0;

    /**
     * "yes" unless the intent's quitapp extra says otherwise; only with "yes" does ExitWin delay
     * the finish and send the exit broadcast.
     */
    String mQuitAppCfg = "yes";

    /**
     * True from PLAY_AUDIO_BEGIN (when not paused) until PAUSE or END; PLAY_AUDIO_DATA and
     * FeedAudioData drop samples while it is false.
     */
    boolean audioPlaying = false;//播放中
    /**
     * Start time of the current audio run, taken when playback begins.
     */
    long audioPlaying_tick0 = 0;

    /**
     * True while the full-window game control layout is showing; layout resize commands are
     * ignored then.
     */
    boolean mShowGameCtlLayout = false;

    /**
     * Layout choice for AdjustViews. The layout button increments it without a limit, and
     * AdjustViews reduces it modulo 3, so clicks still cycle through three splits.
     */
    int iLayoutMode = 0;

    /**
     * Trade number from the last successful order reply; sendMessage_Pay clears it before each new
     * order and the pay queries send it.
     */
    String mtrade_no = "";


    /**
     * jsonString_In is the intent's jsonInput; the _Out strings hold the Base64 handwriting
     * (teach) or UTF-8 play data (exercise) sent by the upload methods.
     */
    String jsonString_In;
    String jsonString_Out;
    String jsonString_Out_Exercise;
    String jsonString_Out_Teach;

    final boolean mButtonColor = false;

    /**
     * Frame-rate estimate: each progress callback adds to the counter, and once at least
     * mFallingKeyFR_T ms have passed the rate is recomputed and the counter restarts.
     */
    float mFallingKeyFR = 0;
    long mFallingKeyFR_Counter = 0; //FPS
    long mFallingKeyFR_lastTick = 0;

    final long mFallingKeyFR_T = 1000;//1000=1s



    /**
     * Page sizes: the source size comes from OC_CALL_CREATE_VIEW, and OnCreateView copies it into
     * the current and window sizes.
     */
    int PicViewWidthOrg = 0, PicViewHeightOrg = 0;//原始大小
    int PicViewWidthCur = 0, PicViewHeightCur = 0;//当前大小
    int WinWidthCur = 0, WinHeightCur = 0;
    int ImgWidth1 = 0, ImgHeight1 = 0;
    /**
     * Set in onCreate as 1200 divided by the screen width, e.g. 2400 px gives 0.5; it scales page
     * bitmaps and converts taps back into page units.
     */
    float ImgAndViewK = 1;//图像和页面大小之间的比例

    /**
     * Screen height in landscape, passed to the engine as the table view height.
     */
    int TableViewHeight = 0;

    float whK = (float) 0.75; // width/height

    /**
     * Last scroll parameters copied from OC_CALL_SCROLL_PAGE; TimerTask1 re-applies them for 2000
     * ms after mFollowYParam_tick so the score keeps following the play line.
     */
    byte[] mFollowYParam = new byte[30];
    final long mFollowYParam_dur = 2000;
    long mFollowYParam_tick = 0;

    final float PI = 3.1415927f;
    /**
     * Full-screen rectangle in landscape built in onCreate; every layout method sizes its panels
     * from it.
     */
    Rect mAppFrame = null;
    /**
     * Passed to the layout methods as y0; AdjustViews multiplies it by zero, so it does not change
     * the split.
     */
    int mY0 = 0;
    /**
     * Ratio of a page view's width to the source page width, refreshed on each page tap.
     */
    float mScale = 1;

    /**
     * Set when teardown starts; ExitWin and ExitWinForce return at once when it is already set,
     * and audio end, replay and scroll replay skip their work while it is true.
     */
    boolean isCLosing = false;

    /**
     * Background style id delivered by OC_CALL_CREATE_VIEW.
     */
    int mBackGoundImgId = 0;

    /**
     * Socket created by CJNICallProcessThread.setparams when it is given no socket; closed again
     * after that one reply.
     */
    DatagramSocket mSocket = null;
    /**
     * Port that OnJNIMsgThread sends its replies to, on the sender's address.
     */
    public int mLocalUdpJNIPort = 5500;
    boolean mCalied = false;

    /**
     * Previous scroll position, kept for comparison by scroll code.
     */
    int mScrollY_last = -1;

    /**
     * Toggled by the calibration test button; the new value switches BLE calibration on (1) or off
     * (0) in the engine.
     */
    boolean mbtCaliTest = false;
    private boolean isRecording = false;
    /**
     * Filled by startaudio: minBufferSize comes from AudioRecord.getMinBufferSize, and
     * audioRecordBuf holds twice that many shorts while each read asks for at most minBufferSize.
     */
    int minBufferSize = 0;
    AudioRecord audioRecord = null;
    short[] audioRecordBuf = null;
    /**
     * Created once by initAudioUnit; AudioChannels picks mono or stereo and AudioChannelsType
     * holds the matching AudioFormat constant.
     */
    AudioTrack audioTrack = null;
    int AudioChannels = 2;
    /**
     * Estimated playback delay in ms from the track's minimum buffer, kept between 0 and 250 by
     * initAudioUnit.
     */
    int audioTrackBufferDelay = 0;
    final int SAMPLE_RATE = 16000;
    int AudioChannelsType = 4;
    /**
     * Built with the activity but started only inside initAudioUnit, whose body runs once per
     * track, so start is called at most once.
     */
    CWriteAudioDataThread mWriteAudioDataThread = new CWriteAudioDataThread();
    /**
     * Set in onPause and cleared in onResume; audio BEGIN and sound-effect calls do not start
     * output while it is true.
     */
    boolean mPaused = false;
    /**
     * Toolbar slide state: the target left margin, whether the panel is closed (true) and whether
     * TimerTask1 should keep moving it.
     */
    int mToolBarMoreDstX = 0;
    boolean mToolBarMoreSwitch = true;
    boolean mToolBarMoreAnimating = false;
    /**
     * Main-thread handler created in onCreate; threads and _OCCall post view work to it.
     */
    private Handler mHandler = null;
    /**
     * Quit flag from OC_CALL_CLOSE_WIN, read by the posted ExitWin call.
     */
    private int mQuitApp = 0;
    /**
     * Keyboard visibility and key range from OC_CALL_SHOW_KEYBOARD, applied on the main thread.
     */
    private boolean showkb = false;
    private int mKeyRangeR0 = 0;
    private int mKeyRangeR1 = 0;
    /**
     * State kept by FollowPlayPos: last offset and page it scrolled to, and when it last
     * re-anchored.
     */
    int offset_last = -1;
    int playPageId_last = -1;
    long FollowPlayPos_lasttick = -1;
    /**
     * Counts every _OCCall since the activity started.
     */
    long _OCCall_times = 0;
    /**
     * Second main-thread handler used for layout changes and the delayed exit; destroy clears its
     * queue.
     */
    Handler mAdjustHandler = null;

    /**
     * Queues raw BLE bytes for CBLEThread, which hands them to the engine on its own thread; bytes
     * arriving before that thread exists are dropped. Always returns 1.
     */
    public int OnBleMsg(byte[] b) {
        if( mBLEThread != null )
             mBLEThread.CachData(b);
        return 1;
    }

    /**
     * show=true keeps a stable layout with sticky immersive mode; false also hides the navigation
     * and status bars and lets content draw under them. onCreate, onResume, onPause, destroy and
     * onActivityResult call it with false, so the bars are hidden again after each transition.
     */
    private void setSystemUIVisible(boolean show) {

        if(show) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView ().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
    }
    public float getPingMuSize(){
        // Returns the physical diagonal in inches from pixel counts and the per-axis dpi.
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
        // Each side is pixels divided by dpi; e.g. 1080x2340 at 400 dpi gives 2.7 and 5.85 inches,
        // and sqrt(7.29 + 34.2225) is about 6.44.
        screenInches = Math.sqrt(screenWidth / dm.xdpi * screenWidth / dm.xdpi + screenHeight / dm.ydpi * screenHeight / dm.ydpi);
        return (float)screenInches;
    }

    /*
    * 全屏 异形屏,刘海屏使用,低版本无效
    * */
    void FullScreen28(){
        // layoutInDisplayCutoutMode exists only from API 28; SHORT_EDGES lets the window extend
        // into a cutout on the short edges. Earlier versions skip the whole block.
        if(Build.VERSION.SDK_INT >= 28) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        }
    }


    /**
     * Deletes only a regular file; a missing path or a directory is left alone, and the delete
     * result is not checked.
     */
    public void delFile(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Creates an empty file only when nothing exists at the path; File.createNewFile throws
     * IOException when the parent directory is missing.
     */
    public void createFile(String path) throws IOException {
        File exportDir = new File(path);
        if (!exportDir.exists()) {
            exportDir.createNewFile();
        }
    }

    /*

    * 布局初始化
    * */
    public void LayoutInit(int ScrLen, int ScrWidth) {
		{

			// Hides the control strips until AdjustViews shows them, pins the Bluetooth button 20
			// px from the top-left and the close button 50 px in from the right edge, then places
			// the side button column off-screen. onCreate calls this before the first layout pass.
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_ExerciseCtl);
			LinearLayout ll_more = (LinearLayout) findViewById(R.id.ll_ExerciseCtl_more);

            LinearLayout ll_BLUETOOTH = (LinearLayout) findViewById(R.id.ll_BLUETOOTH);
            LinearLayout ll_CLOSE = (LinearLayout) findViewById(R.id.ll_CLOSE);

            ll.setVisibility(View.INVISIBLE);
			ll_more.setVisibility(View.INVISIBLE);
            ll_BLUETOOTH.setVisibility(View.INVISIBLE);
            ll_CLOSE.setVisibility(View.INVISIBLE);

            {
				// Runs before the first layout pass, so getWidth reads 0 here.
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
                // The close button sits 50 px in from the right edge, e.g. ScrLen 2340 gives a
                // left margin of 2290.
                lp_tmp2.leftMargin = ScrLen - lp_tmp.leftMargin - 50;
                lp_tmp2.topMargin = lp_tmp.topMargin;
                ll2.setLayoutParams(lp_tmp2);

            }
            // Places the button column at the right screen edge so the more-button slide can bring
            // it in.
            this.SetButtonsMore(true, ScrLen,ScrWidth);
        }

	}

    /**
     * Puts the ll_Ctl column with its left edge at ScrLen, the right screen edge in landscape, so
     * it starts off-screen; ToolBarMoreAnimate slides it in later. Its height spans the screen
     * minus equal top and bottom margins.
     */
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

        // With ScrWidth 1080: nMar = (int)(1080*0.06) = 64, H2 = 952, H10 = 95 (integer division
        // before widening), HeightBtn = 57 and yMar = 19.
        int nMar = (int) (ScrWidth * 0.05 * 1.2);
        int H2 =  ScrWidth - nMar*2;
        float H10 = H2 / 10;
        int HeightBtn = (int) ( H10*0.6);
        float yMar = (float) ((H10 - HeightBtn) * 0.5);
        Rect r = new Rect();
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
        // Per-button rectangles at a pitch of H10 with yMar padding; e.g. the third button (i = 2)
        // gets a top of 2*95 + 19 = 209.
        for (int i = 0; i < 10; ++i) {
            r2.left = 0;
            r2.right = r2.left + HeightBtn;
            r2.top = (int) (i * H10 + yMar);
            r2.bottom = r.top + HeightBtn;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(r2.width(), r2.height());
		}

    }

	private void myRequetPermission() {
		// Requests all six permissions under request code 1, but only when the device runs API 23
		// or later, the app targets 23 or later, and at least one is not yet granted. The answer
		// arrives in onRequestPermissionsResult. If the package lookup fails, targetSdkVersion
		// stays 0 and nothing is requested.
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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&targetSdkVersion >= 23) {

			if (!checkPermissionAllGranted(mPermissionStrings)) {

				ActivityCompat.requestPermissions(this, mPermissionStrings, 1);

			}

		}
	}
    /**
     * Modes returned by the engine's GetOpenMod; closeaction also treats the value 7 like
     * exercise.
     */
    static final int OPEN_MOD_TEACHING = 0;//教学
    static final int OPEN_MOD_EXERCICSE = 1;//练习
    static final int OPEN_MOD_REVIEW = 2;//复习
    static final int OPEN_MOD_ENJOY_SELF = 3;//欣赏
    static final int OPEN_MOD_LISTPLAY = 4;//听录音
    static final int OPEN_MOD_SCREEN_LOCK = 5;   //无人值守
    static final int OPEN_MOD_GAME = 6;   //小游戏
    static final int OPEN_MOD_BUTT = 7;

    /**
     * Call types read from offset 0 of each buffer passed to _OCCall; the values must match the
     * sender's numbering, and GetOCCallName relies on the same order.
     */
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

    /**
     * Written into mFallingKeyScheme.mGameCtlStatus; OnGameOrExerciseStart sets GAME_PLAYING.
     */
    static final int GAME_CTL_STATUS_NULL = 0;
    static final int GAME_CTL_STATUS_POPUP_MENU = 1;
    static final int GAME_CTL_STATUS_EXERCISE_FREE = 2; /// 自由练习
    static final int GAME_CTL_STATUS_GAME_PLAYING = 3;  /// 游戏
    static final int GAME_CTL_STATUS_BUTT = 4;

    /**
     * Indexes passed to GetExercisePara; sendMessage_exerciseMode_Output pairs each index with the
     * key at the same position in its sArrKey, so the two must stay in the same order.
     */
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
     * Per-call counters indexed by call id, updated by StatsOCCallName.
     */
    int gCallcount[] = new int[1001];

    /**
     * Limit used by StatsOCCallName; ids at or above 42 are not counted.
     */
    int OC_CALL_BUTT = 42;

    /**
     * Time of the last keyboard wake start, set by StartWeakupTBKeyboard and cleared in ExitWin.
     */
    long mWeakupBluetoothTick = 0;
    long mWeakupBluetoothTick_last = 0;
    /**
     * Player for short sound effects and background tracks from assets, created on first use by
     * PlayMusic.
     */
    MediaPlayer audioPlayer = null;

    private final int MAX_PICVIEW_NUM = 1000;

    /**
     * Page views indexed by page id; RenderViews creates entries 0 to PicViewCount-1 and later
     * code reads only that range.
     */
    private PicView[] pv = new PicView[MAX_PICVIEW_NUM];
    private int PicViewCount = 0;
    /**
     * Note image set shared by every PicView.
     */
    CNoteImgSet mNoteImgSet = null;

    ScoreGridView mScoreGridView = null;

    /**
     * Floating button added by CreateListPlayButtons.
     */
    Button UIListPlayNextButton = null;

    CKeyboardView mKBview = null;

    FallingKeyView mFallingKeyview = null;

    int mChangeSchemeCmd = 0;
    int mChangeSchemeDesignate = 0;


    /**
     * Bluetooth helpers: BtCap handles the BLE keyboard, BtDeamonThread keeps it connected, and
     * mBLEThread forwards its data; all three are created in OpenScoFilePrepare except in review,
     * screen-lock and game modes.
     */
    KeyCaptureBluetooth BtCap = null;
    BTDeamonThread BtDeamonThread = null;
    private MyReceiver receiver = null;
    BTDeviceListActivity BTDevice = null;
    CBLEThread mBLEThread = null;
    /**
     * Set to 10 when the keyboard comes online; TimerTask1 spends one per second on an extra
     * BTWakeup.
     */
    int gDelayBTWakeupTimeLeft = 0;
    /**
     * Runs TimerTask1 every 20 ms; destroy cancels it.
     */
    Timer timer = null;

    /**
     * Fragment list kept with the activity.
     */
    private List<Fragment> tabFragments = new ArrayList<Fragment>();

    boolean mDelayExitWin = false;

    /**
     * Guards engine creation in onCreate so the engine is built and started once per instance.
     */
    int EPianoAndroidJavaAPI_inited = 0;

    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI = null;


    /**
     * Width of the more-button panel read in LayoutInit.
     */
    int mPlayButtonWidth = 0;

    private boolean mStorageGranted = false;
    /**
     * Bar range and lock flag from OC_CALL_GAME_OR_EXERCISE_START, read later by the Runnable
     * posted to mHandler.
     */
    int gBarStart = 0;
    int gBarEnd = 0;
    int glockMouseLine = 0;

    /**
     * Last toast shown by toast_fix_act, kept so the next message can cancel it.
     */
    Toast mToast = null;

    /**
     * json is written by the pay reply threads and read by the toasts they post; the two _ret
     * strings hold the raw pay replies.
     */
    byte[] buf = null;
    JSONObject json = null;
    String wx_pay_content_ret = null;
    String wx_pay_query_ret = null;
    /**
     * False while RenderViews is building the pages, true once the grid has them.
     */
    boolean RenderViews_post_done = false;

	/**
	 * Adds BtCap's GATT update actions to the same MyReceiver, which forwards them back to BtCap;
	 * BtCap must exist first, as it does in OpenScoFilePrepare.
	 */
	void regBle40Recevier(Context context, BroadcastReceiver receiver) {
		context.registerReceiver(receiver, BtCap.makeGattUpdateIntentFilter());
	}

	/**
	 * Returns 1 when recording may go ahead: always below API 23, where permissions need no
	 * runtime request. On API 23 and later it returns 0 for apps targeting below 23, and otherwise
	 * 1 only when the permission is granted. startaudio treats 0 as no permission.
	 */
	private int CheckAPermission(String perm) {

		// android 系统版本号 （android api 版本号）
		int version = Build.VERSION.SDK_INT;

		// android 6.0 以前，不用做动态获取权限处理
		String[] permissions = {perm};
		int targetSdkVersion = 0;
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Below API 23 it only logs and falls through to return 1.
		if (version < 23) {
			Log.e("WG", "CheckAPermission(), android version is too low, passwd");
		} else {
			if ( targetSdkVersion < 23 ) {
				return 0;
			}
			if (checkPermissionAllGranted(permissions)) {
				return 1;
			} else {
				return 0;
			}
		}
		return 1;
	}


	/**
	 * Returns false at the first permission not granted; below API 23 the check is skipped and the
	 * result is true, and an empty array also gives true. mCtx must be set, which onCreate does
	 * first.
	 */
	private boolean checkPermissionAllGranted(String[] permissions ) {
		for (String permission : permissions) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (mCtx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					// 只要有一个权限没有被授予,
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * @param requestCode
	 *            请求码
	 * @param permissions
	 *            权限
	 * @param grantResults
	 *    权限请求结果, int数组, 成功：PackageManager.PERMISSION_GRANTED ，失败： PackageManager.PERMISSION_DENIED
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled. Denied storage, Bluetooth or location permissions add
		// their group to one message; a denied microphone only clears allPermOK. Whatever the
		// result, the activity then finishes, so a change takes effect on the next launch.
		switch (requestCode) {
			case 1:

				int allPermOK = 1;
				boolean showdialog = false;

				String s1 = "为允许APP正常运行，请打开授权：";
				for (int ii = 0; ii < grantResults.length; ii++) {
					if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
						if (permissions[ii].equals(Manifest.permission.RECORD_AUDIO)) {
							allPermOK = 0;
						} else if (permissions[ii].equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[ii].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
							s1 += "存储读写权限";
							allPermOK = 0;
							showdialog = true;
							if ( !mStorageGranted ) {
								mStorageGranted = true;
							}
						}
						else if (permissions[ii].equals(Manifest.permission.BLUETOOTH) || permissions[ii].equals(Manifest.permission.BLUETOOTH_ADMIN)) {
							s1 += "蓝牙权限";
							allPermOK = 0;
							showdialog = true;
						}
						else if (permissions[ii].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							s1 += "位置权限";
							allPermOK = 0;
							showdialog = true;
						}
						else {
							allPermOK = 0;
						}
					}
				}
				// All granted: asks the user to re-enter. When only the microphone or an unnamed
				// permission was denied, neither toast shows.
				if ( allPermOK == 1 ) {
					Log.e("err", "权限都授权了");
					toast_fix_long("权限变更，为生效请重新进入");
				}
				else if ( showdialog == true ) {
					toast_fix_long(s1);
				}
				finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: mCtx and ms[0] are set before anything can call back, window
		// features come before setContentView, and LayoutInit, UnzipRes and the view lookups
		// precede OpenScoFilePrepare, which may start the engine and the Bluetooth threads. The 20
		// ms timer starts last.
		mCtx = this;

		// Creates and registers the payment API handle; the registration result is only logged.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		boolean bb = false;
		bb = api.registerApp("YOUR_WECHAT_APP_ID");
		Log.e("WG", "api.registerApp, re:" + bb);

		// Makes this instance reachable from the static OCCall.
		ms[0] = this;


    	mAdjustHandler = new Handler();
    	timer = new Timer();

		// The same receiver is later given the BLE GATT actions in regBle40Recevier and is
		// unregistered in destroy.
		receiver = new MyReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(".PlayEnding");
		mFilter.addAction(".ShowToast");
		mFilter.addAction(".UserInfo");
		mFilter.addAction(".BLUETOOTHLOST");
		mFilter.addAction(".BLUETOOTHONLINE");
		mFilter.addAction(".INCOMINGCALL_CLEAR");
		mFilter.addAction(".BLUETOOTHMSGCHECKSUMFAIL");
		mFilter.addAction(".QUITAPP");
		mFilter.addAction(".WeixinPayResult");
		// From API 33 a receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, mFilter);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// requestWindowFeature has to run before setContentView, which is why the window setup
		// comes before it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// One device model is excluded from the cutout full-screen mode.
		if ( !android.os.Build.MODEL.equals("TCL Xess P17AA") )
			FullScreen28();

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.musicscore);

 		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setSystemUIVisible(false);

		// Creates and starts the native engine once; the flag stops a second start within the same
		// instance.
		if ( EPianoAndroidJavaAPI_inited == 0 )
		{
			EPianoAndroidJavaAPI_inited = 1;

			ObEPianoAndroidJavaAPI = new EPianoAndroidJavaAPI(MusicScore.this);
			ObEPianoAndroidJavaAPI.StartPianoLogicEngine();
		}

		mPingMuSize = (int)getPingMuSize();
		int widthPixels = 0;
		int heightPixels = 0;


		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		//获取屏幕宽度
		Point outSizeP = new Point();
		// getRealSize includes the system bar areas, giving the full panel size.
		display.getRealSize(outSizeP);

		widthPixels = outSizeP.x;
		heightPixels = outSizeP.y;

		// Swaps so widthPixels holds the long side even if the display still reports portrait
		// here, e.g. 1080x2340 becomes 2340x1080.
		if ( widthPixels < heightPixels ) {
			int tmp = 0;
			tmp = widthPixels;
			widthPixels = heightPixels;
			heightPixels = tmp;
		}

		LayoutInit(widthPixels, heightPixels);

		TableViewHeight = heightPixels;

		mAppFrame = new Rect();
		mAppFrame.left = 0;
		mAppFrame.right = widthPixels;
		mAppFrame.top = 0;
		mAppFrame.bottom = heightPixels;

		// Extracts the bundled folders before any native call that reads them.
		UnzipRes();

		mScoreGridView = (ScoreGridView) findViewById(R.id.GridView1);
		
		mNoteImgSet = new CNoteImgSet(getApplicationContext());

		/* 返回主线程Handler */
		this.mHandler = new Handler();

		mKBview = (CKeyboardView) findViewById(R.id.KeyboardView);

		mFallingKeyview = (FallingKeyView)findViewById(R.id.SurfaceViewBarChart);
		if ( mFallingKeyview != null)
		{
			mFallingKeyview.Set(widthPixels, heightPixels);
		}

		pb = (ProgressBar) findViewById(R.id.pb);  // 取得 ProgressBar 物件
		// 1000 steps, the same scale the engine's progress values use through mProgress.
		pb.setMax(1000);  // 最大值為1000

		if ( mFallingKeyview != null)
			mFallingKeyview.SetObEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
		mKBview.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);

		mSongId = -1;
		mCourseId = -1;
		mTshongRecId = -1;
		// The real user id arrives from the engine in OpenScoFilePrepare.
		mMyId = 0;
		
		// get input argument
		jsonString_In = getIntent().getStringExtra("jsonInput");
		// The jsonInput extra has to be present: it is logged here and its bytes are handed to the
		// engine.
		Log.e("WG", jsonString_In);
		
		String s = getIntent().getStringExtra("quitapp");
		if ( s != null )	mQuitAppCfg = s;

		// Ratio of the 1200-unit reference width to the screen width, e.g. 2400 px gives 0.5.
		ImgAndViewK = 1200/(float)widthPixels;
		String s1 = getApplicationContext().getFilesDir().toString();
		String s11 = getApplicationContext().getFilesDir() + "/NoteBmp/";
		String s3 = "" + getApplicationContext().getFilesDir();
		// Creates the AudioTrack and starts the writer thread before the engine can send audio.
		initAudioUnit();

		// The files directory is passed three times: as base path, with /NoteBmp/, and as the
		// sound root.
		OpenScoFilePrepare(s1, s11, jsonString_In, s3, widthPixels, heightPixels, whK, ImgAndViewK, TableViewHeight);

		// TimerTask1 every 20 ms: 50 ticks make one second and 5 ticks 100 ms.
		timer.schedule(new TimerTask1("job1"), 0, 20);

	}

	boolean FileVerCheck(){
		// Compares the version in the installed desc.txt with the bundled one. The asset is first
		// copied to desctmp.txt because GetResVersion reads from a file path.
		int ver1, ver2;

		ver1 = GetResVersion(getFilesDir() + "/desc.txt");

		copyFile("desc.txt", "desctmp.txt");
		String tt = getFilesDir() + "/desctmp.txt";
		ver2 = GetResVersion(tt);

		Log.e("WG", "versionOld:" + ver1 + ", versionNew:" + ver2);

		if ( ver1 == ver2 ) {
			return true;
		} else {
			return false;
		}
	}

	int GetResVersion(String fn) {
		int v = 0;

		// The path goes to the engine as a NUL-terminated byte array: arraycopy leaves the last of
		// the length+1 bytes at 0.
		byte[] myByte = fn.getBytes();
		byte[] zerobuffer = new byte[myByte.length+1];
		System.arraycopy(myByte, 0, zerobuffer, 0, myByte.length);

		v = ObEPianoAndroidJavaAPI.anaResDescFile(zerobuffer);

		return v;
	}

	int UnzipRes() {
		// Re-extracts sound, NoteBmp and fallingkeyScheme only when the versions differ, deleting
		// each folder before unpacking its archive. desc.txt is copied last, so if any unzip
		// throws, the method returns 0 with the old version file still in place and the next start
		// tries again.
		if ( FileVerCheck()==true ) {
			return 0;
		}

		String tt = null, AssetsName = null;
		UnzipFromAssets unziphand = new UnzipFromAssets();

		AssetsName = "NoteBmp";
		tt = getFilesDir() + "/" + AssetsName;
		File dirFF = new File(tt);
		AssetsName = "sound";
		tt = getFilesDir() + "/" + AssetsName;
		File dirFFS = new File(tt);
		AssetsName = "fallingkeyScheme";
		tt = getFilesDir() + "/" + AssetsName;
		File dirFFC = new File(tt);

		File dirFRAW = new File(getFilesDir() + "/" + "sound/piano/0/0.raw");

		if ( dirFFS.exists() ) {
			tt = getFilesDir() + "/" + "sound";
			unziphand.deleteDirectory( tt );//删除文件
		}
		try {
			unziphand.unZip(MusicScore.this, "sound.zip", getFilesDir() + "", true);
		} catch (IOException e) {
			// TODO 自动生成的 catch 块
			e.printStackTrace();
			return 0;
		}

		if ( dirFF.exists() ) {
			tt = getFilesDir() + "/" + "NoteBmp";
			unziphand.deleteDirectory( tt );//删除文件
		}
		try {
			unziphand.unZip(MusicScore.this, "NoteBmp.zip", getFilesDir() + "", true);
		} catch (IOException e) {
			// TODO 自动生成的 catch 块
			e.printStackTrace();
			return 0;
		}

		if ( dirFFC.exists() ) {
			tt = getFilesDir() + "/" + "fallingkeyScheme";
			unziphand.deleteDirectory( tt );//删除文件
		}
		try {
			unziphand.unZip(MusicScore.this, "fallingkeyScheme.zip", getFilesDir() + "", true);
		} catch (IOException e) {
			// TODO 自动生成的 catch 块
			e.printStackTrace();
			return 0;
		}


        // Updating the installed desc.txt marks extraction as done for FileVerCheck.
        copyFile("desc.txt", "desc.txt");



		Toast.makeText(this, "准备中...", Toast.LENGTH_SHORT).show();

		// Returns 1 only after every archive was unpacked; 0 when nothing was needed or an unzip
		// failed.
		return 1;
	}

	public void copyFile(String srcFileName, String toFileName) {
		// Copies an asset into the files directory in 1 KB chunks after deleting any existing
		// target. Errors are only printed, so a failed copy can leave a partial or missing target
		// file.
		InputStream is = null;
		FileOutputStream os = null;

		// 获取程序下的 files 目录下的文本文件
		File copy = new File(mCtx.getFilesDir().getAbsolutePath()+"/"+toFileName);
		if (copy.exists()) {
			if (!copy.delete()) {
				Log.e("WG","delete desc.txt file fail.");
			}
		}

		try {
			// assets 中的源文件
			is = mCtx.getAssets().open(srcFileName);

			os = new FileOutputStream(copy);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
			os.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//获取刘海屏的相关参数
	public void getNotchParams() {

		// Posted to the decor view because root window insets are available only once the view is
		// attached; it logs the safe insets and each cutout rectangle.
		View decorView = getWindow().getDecorView();
		decorView.post(new Runnable() {
			@Override
			public void run() {
				//获取DisplayCutout对象
				DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
				if (displayCutout != null) {
					//安全区域距离屏幕左边的距离 单位:px
					Log.e("TAG", "安全区域距离屏幕左边的距离 SafeInsetLeft:" + displayCutout.getSafeInsetLeft());
					//安全区域距离屏幕右部的距离 单位:px
					Log.e("TAG", "安全区域距离屏幕右部的距离 SafeInsetRight:" + displayCutout.getSafeInsetRight());
					//安全区域距离屏幕顶部的距离 单位:px
					Log.e("TAG", "安全区域距离屏幕顶部的距离 SafeInsetTop:" + displayCutout.getSafeInsetTop());
					//安全区域距离屏幕底部的距离 单位:px
					Log.e("TAG", "安全区域距离屏幕底部的距离 SafeInsetBottom:" + displayCutout.getSafeInsetBottom());
					//获取刘海屏的区域列表
					List<Rect> rects = displayCutout.getBoundingRects();
					if (rects == null || rects.size() == 0) {
						Log.e("TAG", "不是刘海屏");
					} else {
						Log.e("TAG", "刘海屏数量:" + rects.size());
						for (Rect rect : rects) {
							Log.e("TAG", "刘海屏区域："+rect);
						}
					}
				} else {
					Log.e("TAG", "不是刘海屏");

				}
			}
		});
	}

	int OpenScoFilePrepare(String filesDir, String noteBmpDir, String jsonInput, String sound28, int dw, int dh, float whK, float ImgAndViewK, int TableViewHeight)  {
		// Hands paths, screen geometry and the input JSON to the engine, then reads back mode and
		// ids. A result of 0 or less shows an error toast and finishes the activity. Screen-lock
		// and game modes start the engine at once and return 1; the other modes set up the
		// Bluetooth capture, daemon and BLE threads (except review) and call playsong, returning
		// the engine's result.
		int lkb = 0;
		// Scaled width passed to the engine, e.g. 2400 * 0.75 gives 1800.
		int width_tmp = (int)(dw * whK);

		// Reference-width ratio, e.g. 1200/2400 = 0.5; the same value as ImgAndViewK.
		float tmp = (float)(1200.0f / (float)dw);

		int len;
		len = jsonInput.getBytes().length;
		// Every string argument gets one extra zero byte so the native side receives
		// NUL-terminated text.
		byte[] zerobuffer = new byte[len + 1];
		System.arraycopy(jsonInput.getBytes(), 0, zerobuffer, 0, len);

		int len2;
		final byte[] zerobuffer2;
		String s2 = filesDir;
		try {
			len2 = s2.getBytes().length;
		    zerobuffer2 = new byte[len2 + 1];
			System.arraycopy(s2.getBytes(), 0, zerobuffer2, 0, len2);
			// Decoding the padded bytes keeps the trailing zero as a character, so the later
			// getBytes still ends with a 0 byte; for ASCII paths the other bytes are unchanged.
			s2 = new String(zerobuffer2, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s2 = "";
		}

		int len23;
		final byte[] zerobuffer23;
		String s23 = gSuffix;
		try {
			len23 = s23.getBytes().length;
			zerobuffer23 = new byte[len23 + 1];
			System.arraycopy(s23.getBytes(), 0, zerobuffer23, 0, len23);
			s23 = new String(zerobuffer23, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s23 = "";
		}

		int len3;
		final byte[] z3;
		String s3 = noteBmpDir;
		try {
			len3 = s3.getBytes().length;
			z3 = new byte[len3 + 1];
			System.arraycopy(s3.getBytes(), 0, z3, 0, len3);
			s3 = new String(z3, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s3 = "";
		}

		int len4;
		final byte[] z4;
		String s4 = sound28;
		try {
			len4 = s4.getBytes().length;
			z4 = new byte[len4 + 1];
			System.arraycopy(s4.getBytes(), 0, z4, 0, len4);
			s4 = new String(z4, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s4 = "";
		}

		// Arguments follow the native method's parameter order; dw appears twice and 1000 and 2000
		// are passed as fixed values.
		lkb = ObEPianoAndroidJavaAPI.SetPianoLogicParams(s2.getBytes(), s23.getBytes(), s3.getBytes(), zerobuffer, dw, width_tmp, 1.0f, tmp, whK, TableViewHeight, dw, 1000, 2000, s4.getBytes());

		// 0 or less means the engine rejected the input; the activity closes.
		if ( lkb <= 0 ) {
			toast_fix("数据错误");
			MusicScore.this.finish();
			return 0;
		}

		mAppServerIPPortStr =  ObEPianoAndroidJavaAPI.GetAppServerIPPortStr();
		mMusicscoreIP = ObEPianoAndroidJavaAPI.GetMusicscoreIP();

		openmod =  ObEPianoAndroidJavaAPI.GetOpenMod();
		// Game mode gives the falling-key view its starting scheme, so mFallingKeyview must exist
		// in that mode.
		if ( openmod == OPEN_MOD_GAME ) {
			int FallingKeySchemeId = ObEPianoAndroidJavaAPI.GetInitSchemeId();
			mFallingKeyview.SetInitSchemeId(FallingKeySchemeId);
		}

		// List play needs no course or record ids, so both are set to 0.
		if ( openmod == OPEN_MOD_LISTPLAY ) {
			mMyId = ObEPianoAndroidJavaAPI.GetMyId();
			mCourseId = 0;    //clic
			mTshongRecId = 0;    //clic
			mSongId = ObEPianoAndroidJavaAPI.GetSongId();
		}
		else {
			mMyId = ObEPianoAndroidJavaAPI.GetMyId();
			if ( mScoreGridView != null )
				mScoreGridView.SetMyId(mMyId);

			// User id 24 turns on test-user drawing in the keyboard view; AdjustViews also makes
			// its strip 2.5 times taller for the same id.
			if ( mMyId == 24 ) {
				mKBview.SetTestUser(true);
			}

			mSongId = ObEPianoAndroidJavaAPI.GetSongId();
			mCourseId = ObEPianoAndroidJavaAPI.GetCourseId();
			mTshongRecId = ObEPianoAndroidJavaAPI.GetTshongRecId();
			Log.e("WG", "play single, mMyId: " + mMyId + ", mSongId: " + mSongId + ", mCourseId: " + mCourseId + ", mTs：" + mTshongRecId);
		}

		if ( mScoreGridView != null )
		{
			// Restores handwriting the engine received with the input, if any.
			byte[] HandwriteInBase64Data = ObEPianoAndroidJavaAPI.GetHandwriteInput();

			if (HandwriteInBase64Data != null)
				mScoreGridView.HandwriteNewFromBase64Data(HandwriteInBase64Data, HandwriteInBase64Data.length);
		}

		// These modes skip the score download and Bluetooth setup.
		if ( (openmod == OPEN_MOD_SCREEN_LOCK) || (openmod == OPEN_MOD_GAME) )
		{
			OnCreate();
			return 1;
		}
		else {
			// Review mode plays without a keyboard connection, so no Bluetooth objects are
			// created.
			if (openmod != OPEN_MOD_REVIEW) {//钢琴连接

				BtCap = new KeyCaptureBluetooth(getApplicationContext(), ObEPianoAndroidJavaAPI, MusicScore.this);
				regBle40Recevier(mCtx, receiver);

				BtDeamonThread = new BTDeamonThread();
				// Priority 3 is below Thread.NORM_PRIORITY (5), so the reconnect loop yields to
				// the UI and audio threads.
				BtDeamonThread.setPriority(3);
				BtDeamonThread.start();

				// At most one BLE forwarding thread.
				if (mBLEThread == null) {
					mBLEThread = new CBLEThread();
					mBLEThread.start();

				}

			}

			playsong(mSongId);
		}

		return lkb;
	}

	
	void playsong(long songId)
	{
		// Builds the score URL and local name for songId. If the file named by openfilename
		// exists, it starts the engine and readies the buttons; otherwise SongDownload fetches it
		// and the Downloader does the same start once progress reaches 100. The guard tests the
		// field mSongId, not the songId argument.
		if ( mSongId < 0 )	return;
		
		mSongURLWithString = "http://" + mMusicscoreIP + "/sdir/" + songId + "." + gSuffix;
		mSongPathFileName = getApplicationContext().getFilesDir() + "/sdir/" + songId + "." + gSuffix;

		GetOpenScoFileName(mSongURLWithString);
		if ( isFileExist(openfilename) )
		{
			OnCreate();

			SetButtonsEnable(true);
			SetButtonsWhenScoReady();
		}
		else {
			SongDownload(String.valueOf(mSongId));
		}
	}

	void GetOpenScoFileName(String url)
	{
		// Stores url plus one trailing NUL character in openfilename through a GBK decode; on a
		// decode failure openfilename stays empty.
		openfilename = "";
		int len = url.getBytes().length;
		byte[] zerobuffer = new byte[len + 1];
		try {
			System.arraycopy(url.getBytes(), 0, zerobuffer, 0, len);
			openfilename = new String(zerobuffer, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

    int RandomSelectSongId()
    {
        System.currentTimeMillis();
        // Math.random()*28 truncates to 0..27, matching the 28 slots filled below.
        int ir=(int)(Math.random()*28);
        int id=0;
        int []sid=new int[28];
        sid[id++]=1000297;
        sid[id++]=1000305;
        sid[id++]=1000307;
        sid[id++]=1000308;
        sid[id++]=1000309;
        sid[id++]=1000519;
        sid[id++]=1000533;

        sid[id++]=1000519;
        sid[id++]=1000542;
        sid[id++]=1000567;
        sid[id++]=1000555;
        sid[id++]=1000432;
        sid[id++]=1000438;
        sid[id++]=1000454;
        sid[id++]=1000470;
        sid[id++]=1000831;

        sid[id++]=1;
        sid[id++]=3;
        sid[id++]=2673;
        sid[id++]=17926;
        sid[id++]=1000842;
        sid[id++]=1000845;
        sid[id++]=17;
        sid[id++]=20514;
        sid[id++]=21364;
        sid[id++]=17658;
        sid[id++]=18031;
        sid[id++]=2354;

        return sid[ir];
    }

    void SetButtons()
    {
        // Attaches click handlers to the toolbar. Most toggles keep their state only in the
        // button's label: each handler compares the current text and moves on to the next label,
        // so the labels set in SetButtonsWhenScoReady are the starting state and the literals here
        // must match them exactly. onWindowFocusChanged calls this on every focus gain, which also
        // resets the more-panel target to closed.
        Button play=(Button)findViewById(R.id.play);
        play.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Starting playback also forces follow mode off: label, engine switch and
                        // icon.
                        PlayEnc();
                        Button follow=(Button)findViewById(R.id.btAutoPage);
                        follow.setText("\u4e0d\u8ddf");
                        ObEPianoAndroidJavaAPI.AuoPageSwitch(0);
                        toast_fix("\u81ea\u52a8\u7ffb\u9875\u6a21\u5f0f\u5173");
                        follow.setBackgroundResource(R.drawable.button_follow_off);
                    }
                }
        );
        play.setBackgroundResource(R.drawable.button_play);

        Button stop=(Button)findViewById(R.id.stop);
        stop.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayStopEnc();
                    }
                }
        );
        stop.setBackgroundResource(R.drawable.button_play_stop);
        final Button repeat=(Button)findViewById(R.id.repeat);
        repeat.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // PLAY_AUDIO_END reads this same label to decide whether to start another
                        // run.
                        if(repeat.getText().equals("\u5355\u6b21]"))
                        {
                            repeat.setText("\u53cd\u590d]");
                            toast_fix("\u53cd\u590d\u64ad\u653e\u6a21\u5f0f");
                            repeat.setBackgroundResource(R.drawable.button_repeat_1);
                        }
                        else
                        {
                            repeat.setText("\u5355\u6b21]");
                            toast_fix("\u5355\u6b21\u64ad\u653e\u6a21\u5f0f");
                            repeat.setBackgroundResource(R.drawable.button_repeat_0);
                        }
                    }
                }
        );
        // Syncs the icon with whatever label the button holds when handlers are (re)attached.
        if(repeat.getText().equals("\u5355\u6b21]"))
        {
            repeat.setBackgroundResource(R.drawable.button_repeat_0);
        }
        else
        {
            repeat.setBackgroundResource(R.drawable.button_repeat_1);
        }

        Button more=(Button)findViewById(R.id.morebuttons);
        more.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        LinearLayout ll_ctl = (LinearLayout)findViewById(R.id.ll_ExerciseCtl_more);
                        FrameLayout.LayoutParams ll_ctl_lp=(FrameLayout.LayoutParams)((FrameLayout)findViewById(R.id.ll_Ctl)).getLayoutParams();
                        // Opening sets the target to the frame width minus the panel width,
                        // closing sets it back to the frame width; TimerTask1 then moves the panel
                        // 30 px every 100 ms. E.g. a 2340 px frame and a 400 px panel give 1940.
                        if(mToolBarMoreSwitch){
                            mToolBarMoreSwitch = false;
                            ll_ctl.setVisibility(LinearLayout.VISIBLE);
                            FrameLayout f = (FrameLayout)findViewById(R.id.ll_Ctl);
                            mToolBarMoreDstX = mAppFrame.width();
                            mToolBarMoreDstX -= ll_ctl.getWidth();
                        }else{
                            mToolBarMoreSwitch = true;
                            mToolBarMoreDstX = mAppFrame.width();
                        }
                        mToolBarMoreAnimating = true;
                        Log.e("WG", "button more, mToolBarMoreDstX:"+mToolBarMoreDstX+", mToolBarMoreSwitch: "+mToolBarMoreSwitch);
                    }
                }
        );
        more.setBackgroundResource(R.drawable.button_more);
        // Each re-attach starts from the closed position.
        mToolBarMoreSwitch = true;
        mToolBarMoreDstX = mAppFrame.width();
        final Button btAutoPage=(Button)findViewById(R.id.btAutoPage);
        btAutoPage.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Turning follow on stops playback first and switches engine auto-page to
                        // 1; turning it off sends 0.
                        if(btAutoPage.getText().equals("\u4e0d\u8ddf"))
                        {
                            PlayStopEnc();
                            btAutoPage.setText("\u8ddf\u968f");
                            ObEPianoAndroidJavaAPI.AuoPageSwitch(1);
                            toast_fix("\u81ea\u52a8\u7ffb\u9875, \u5f39\u5230\u54ea\u513f, \u7ffb\u5230\u54ea\u513f");
                            btAutoPage.setBackgroundResource(R.drawable.button_follow_on);
                        }
                        else
                        {
                            btAutoPage.setText("\u4e0d\u8ddf");
                            ObEPianoAndroidJavaAPI.AuoPageSwitch(0);
                            toast_fix("\u81ea\u52a8\u7ffb\u9875\u6a21\u5f0f\u5173");
                            btAutoPage.setBackgroundResource(R.drawable.button_follow_off);
                        }
                    }
                }
        );
        if(btAutoPage.getText().equals("\u4e0d\u8ddf"))
        {
            btAutoPage.setBackgroundResource(R.drawable.button_follow_off);
        }
        else
        {
            btAutoPage.setBackgroundResource(R.drawable.button_follow_on);
        }
        Button cbox=(Button)findViewById(R.id.showbarchart);
        cbox.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mShowGameCtlLayout = false;
                        // The increment is unbounded; AdjustViews uses the value modulo 3, so
                        // clicks cycle from a nearly full score, to half and half, to a nearly
                        // full falling-key view.
                        iLayoutMode++;
                        AdjustViews(mAppFrame, iLayoutMode,mY0,false,true);
                    }
                }
        );
        cbox.setBackgroundResource(R.drawable.button_waterfall_mode_1);
        Button openbt=(Button)findViewById(R.id.openbt);
        openbt.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Clears the saved keyboard address so the daemon thread scans again.
                        OnBluttoothBtnClick();
                    }
                }
        );
        openbt.setBackgroundResource(R.drawable.button_bluetooth_offline);
        final Button btsleep=(Button)findViewById(R.id.btsleep);
        btsleep.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Sleeping stops BLE calibration before BtCap.BTSleep; waking only calls
                        // BTWakeup.
                        if(btsleep.getText().equals("\u4f11\u7720"))
                        {
                            btsleep.setText("\u5524\u9192");
                            Toast.makeText(MusicScore.this, "\u65e0\u7ebf\u952e\u76d8\u5df2\u4f11\u7720", Toast.LENGTH_SHORT).show();
                            ObEPianoAndroidJavaAPI.BLECalibrationStop();
                            BtCap.BTSleep();
                        }
                        else
                        {
                            btsleep.setText("\u4f11\u7720");
                            Toast.makeText(MusicScore.this, "\u65e0\u7ebf\u952e\u76d8\u5df2\u5524\u9192", Toast.LENGTH_SHORT).show();
                            BtCap.BTWakeup();
                        }
                    }
                }
        );

        final Button btVp=(Button)findViewById(R.id.btVp);
        btVp.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The voice filter cycles 2 (hand_both) to 1 (hand_right) to 0 (hand_left)
                        // and back; the new mode goes to SetVPFilter. A label outside the cycle
                        // sends 2.
                        int mode=2;
                        if(btVp.getText().equals("\u5de6\u53f3"))
                        {
                            btVp.setText("\u53f3");
                            mode=1;
                            toast_fix("\u4ec5\u7b2c\u4e00\u58f0\u90e8");
                            btVp.setBackgroundResource(R.drawable.button_hand_right);
                        }
                        else if(btVp.getText().equals("\u53f3"))
                        {
                            btVp.setText("\u5de6");
                            mode=0;
                            toast_fix("\u4ec5\u7b2c\u4e8c\u58f0\u90e8");
                            btVp.setBackgroundResource(R.drawable.button_hand_left);
                        }
                        else if(btVp.getText().equals("\u5de6"))
                        {
                            btVp.setText("\u5de6\u53f3");
                            mode=2;
                            toast_fix("\u53cc\u58f0\u90e8\u6253\u5f00");
                            btVp.setBackgroundResource(R.drawable.button_hand_both);
                        }
                        ObEPianoAndroidJavaAPI.SetVPFilter(mode);
                    }
                }
        );
        btVp.setBackgroundResource(R.drawable.button_hand_both);

        final Button btSound=(Button)findViewById(R.id.btSoundofPianoOrHuman);
        btSound.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Mode 1 goes with the piano icon and 0 with the human-voice icon; each
                        // click flips the label and sends the new mode.
                        int mode=1;
                        if(btSound.getText().equals("\u7434\u58f0"))
                        {
                            btSound.setText("\u4eba\u58f0");
                            toast_fix("\u4eba\u58f0\u6a21\u5f0f");

                            btSound.setBackgroundResource(R.drawable.button_sound_human);
                            mode=0;
                        }
                        else
                        {
                            btSound.setText("\u7434\u58f0");
                            toast_fix("\u7434\u58f0\u6a21\u5f0f");

                            btSound.setBackgroundResource(R.drawable.button_sound_piano);
                        }
                        ObEPianoAndroidJavaAPI.SetPlayTonePianoOrHuman(mode);
                    }
                }
        );
        if(btSound.getText().equals("\u7434\u58f0"))
        {
            btSound.setBackgroundResource(R.drawable.button_sound_piano);
        }
        else
        {
            btSound.setBackgroundResource(R.drawable.button_sound_human);
        }

        final Button btCaliTest=(Button)findViewById(R.id.btCaliTest);
        btCaliTest.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Flips the test flag and sends 1 or 0 to the engine.
                        mbtCaliTest = !mbtCaliTest;
                        if(mbtCaliTest){
                            ObEPianoAndroidJavaAPI.BLECalibrationSwitchOn(1);
                        }else{
                            ObEPianoAndroidJavaAPI.BLECalibrationSwitchOn(0);
                        }
                        Log.e("WG", "btCaliTest: "+mbtCaliTest);
                    }
                }
        );
        final Button btCali=(Button)findViewById(R.id.btCali);
        btCali.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Starts BLE key calibration with argument 0.
                        ObEPianoAndroidJavaAPI.BLECalibrationStart(0);
                    }
                }
        );

        final Button setspeed=(Button)findViewById(R.id.setspeed);
        setspeed.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Rate cycles 1.0, 0.75, 0.5, 1.5, 2.0 and back to 1.0; the label is the only
                    // record of the current rate, and a label outside the cycle leaves the speed
                    // unchanged.
                    if(setspeed.getText().equals("\u539f\u901f"))
                    {
                        setspeed.setText("3/4\u901f");
                        OnSpeedChange(0.75f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_075x);

                    }
                    else if(setspeed.getText().equals("3/4\u901f"))
                    {
                        setspeed.setText("2/4\u901f");
                        OnSpeedChange(0.50f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_05x);
                    }
                    else if(setspeed.getText().equals("2/4\u901f"))
                    {
                        setspeed.setText("1.5\u500d\u901f");
                        OnSpeedChange(1.50f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_15x);
                    }
                    else if(setspeed.getText().equals("1.5\u500d\u901f"))
                    {
                        setspeed.setText("2\u500d\u901f");
                        OnSpeedChange( 2.00f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_2x);
                    }
                    else if(setspeed.getText().equals("2\u500d\u901f"))
                    {
                        setspeed.setText("\u539f\u901f");
                        OnSpeedChange(1.f,null);

                        setspeed.setBackgroundResource(R.drawable.button_speed_1x);
                    }
                }
            }
        );
        setspeed.setBackgroundResource(R.drawable.button_speed_1x);

        final Button handwriteshow=(Button)findViewById(R.id.handwriteshow);
        handwriteshow.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    Button handwrite=(Button)findViewById(R.id.handwrite);
                    Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                    // Hiding disables the pen and undo buttons and re-enables scrolling; showing
                    // re-enables the pen, and only when the pen label says it was on does it lock
                    // scrolling and enable undo again.
                    if(handwriteshow.getText().equals("[\u6807\u663e"))
                    {
                        handwriteshow.setText("[\u6807\u9690");
                        handwrite.setEnabled(false);
                        handwriteUndo.setEnabled(false);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                        mScoreGridView.mEnableScroll=true;
                        mScoreGridView.mShowHandWrite=false;
                        toast_fix("\u6807\u6ce8\u5df2\u9690\u85cf");
                        SetPVNeedDisplay();
                        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_hide);
                    }
                    else
                    {
                        handwriteshow.setText("[\u6807\u663e");
                        toast_fix("\u6807\u6ce8\u53ef\u89c1");
                        handwrite.setEnabled(true);
                        if(handwrite.getText().equals("\u6807\u5f00"))
                        {
                            mScoreGridView.mEnableScroll=false;
                            handwriteUndo.setEnabled(true);
                            handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_on);
                            handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo);
                        }
                        mScoreGridView.mShowHandWrite=true;
                        SetPVNeedDisplay();
                        // Making annotations visible turns the note helper off, with its label and icon.
                        Button signhelper=(Button)findViewById(R.id.signhelper);
                        signhelper.setText("\u91ca\u5173");
                        mScoreGridView.mNoteHelpEnable=false;
                        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_show);
                        signhelper.setBackgroundResource(R.drawable.button_note_helper_off);
                    }
                }
            }
        );
        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_hide);


        final Button handwrite=(Button)findViewById(R.id.handwrite);
        handwrite.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    Button handwrite=(Button)findViewById(R.id.handwrite);
                    Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                    // Pen on locks scrolling so strokes are drawn rather than read as scrolls; pen
                    // off restores scrolling and hides the strokes.
                    if(handwrite.getText().equals("\u6807\u5173"))
                    {
                        toast_fix("\u5c4f\u5e55\u624b\u5199\u5f00\uff0c\u7981\u6b62\u6ed1\u5c4f");
                        handwrite.setText("\u6807\u5f00");
                        handwriteUndo.setEnabled(true);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_on);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo);
                        mScoreGridView.mEnableScroll=false;
                        mScoreGridView.mShowHandWrite=true;
                    }
                    else
                    {
                        toast_fix("\u5c4f\u5e55\u624b\u5199\u5173");
                        handwrite.setText("\u6807\u5173");
                        handwriteUndo.setEnabled(false);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                        mScoreGridView.mEnableScroll=true;
                        mScoreGridView.mShowHandWrite=false;
                    }
                }
            }
        );
        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
        final Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
        handwriteUndo.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Removes the most recent stroke from the grid view.
                    mScoreGridView.RmvLatestHw();
                }
            }
        );
        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
        final Button numberedmusicialnotation=(Button)findViewById(R.id.numberedmusicialnotation);
        numberedmusicialnotation.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Notation mode cycles -1 (off) to 0 to 1 and back; PlayEnc reads the same
                    // labels to set the mode again. Each change clears and redraws every page.
                    if(numberedmusicialnotation.getText().equals("\u7b80\u5173"))
                    {
                        numberedmusicialnotation.setText("\u7b801");
                        mScoreGridView.mEnableNumberdMusicalNation=0;
                        toast_fix("\u7b80\u8c31\u5df2\u6253\u5f00");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_1);

                    }
                    else if(numberedmusicialnotation.getText().equals("\u7b801"))
                    {
                        numberedmusicialnotation.setText("\u7b802");
                        mScoreGridView.mEnableNumberdMusicalNation=1;
                        toast_fix("\u7edd\u5bf9\u7b80\u8c31\u5df2\u6253\u5f00");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_2);

                    }
                    else
                    {
                        numberedmusicialnotation.setText("\u7b80\u5173");
                        mScoreGridView.mEnableNumberdMusicalNation=-1;
                        toast_fix("\u7b80\u8c31\u5df2\u5173\u95ed");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_off);

                    }
                    RedrawAllPv_soft();
                    RedrawAllPv(PicViewCount);
                    SetPVNeedDisplay();
                }
            }
        );
        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_off);

        final Button signhelper=(Button)findViewById(R.id.signhelper);
        signhelper.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Button handwriteshow=(Button)findViewById(R.id.handwriteshow);
                        Button handwrite=(Button)findViewById(R.id.handwrite);
                        Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                        // Turning note help on also hides annotations, the same state the hide
                        // branch of handwriteshow sets, so through these buttons note help and
                        // annotations are never on together.
                        if(signhelper.getText().equals("\u91ca\u5173"))
                        {
                            toast_fix("\u97f3\u7b26\u5e2e\u52a9\u5f00\uff0c\u7981\u6b62\u6ed1\u5c4f");
                            signhelper.setBackgroundResource(R.drawable.button_note_helper_on);
                            handwriteshow.setText("[\u6807\u9690");
                            handwrite.setEnabled(false);
                            handwriteUndo.setEnabled(false);
                            handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                            handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                            mScoreGridView.mEnableScroll = true;
                            mScoreGridView.mShowHandWrite = false;

                            signhelper.setText("\u91ca\u5f00");
                            mScoreGridView.mNoteHelpEnable = true;
                            SetPVNeedDisplay();
                        }
                        else
                        {
                            signhelper.setBackgroundResource(R.drawable.button_note_helper_off);
                            signhelper.setText("\u91ca\u5173");
                            toast_fix("\u97f3\u7b26\u5e2e\u52a9\u5173");
                            mScoreGridView.mNoteHelpEnable=false;
                            SetPVNeedDisplay();
                        }
                    }
                }
        );
        signhelper.setBackgroundResource(R.drawable.button_note_helper_off);

        Button quit=(Button)findViewById(R.id.ButtonQuit);
        quit.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Closing goes through closeaction, which decides from the open mode
                        // whether the window stays.
                        closeaction();
                    }
                }
        );
        quit.setBackgroundResource(R.drawable.button_close_win);

        Button keyboardBtn=(Button)findViewById(R.id.keyboardtestBtn);
        keyboardBtn.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        keyboardtest();
                    }
                }
        );
    }

    public void OnBluttoothBtnClick()
    {
        // Saves the "NULL" marker as the keyboard address; BTDeamonThread re-reads it every 500 ms
        // and starts scanning again.
        saveSharedPreferences(getApplicationContext(), "NULL");
        Toast.makeText(MusicScore.this, "\u5df2\u91cd\u65b0\u5bfb\u627e\u84dd\u7259\u952e\u76d8", Toast.LENGTH_SHORT).show();
    }


    // button events:
    boolean PlayEnc() {
        // Prepares a fresh run before telling the engine to play: enables stop, zeroes progress,
        // clears overlays and page caches, and sets the notation mode from its button label.
        // Falling keys are enabled only when the falling-key view is at least 10 px tall; layout
        // mode 0 leaves it at 1 px, so the engine then gets 0.
        Log.e("WG", "PlayEnc()");
        Button stopBT = findViewById(R.id.stop);
        stopBT.setEnabled(true);
        pb.setProgress(0);
        mScoreGridView.ClearDynBmp();
        RedrawAllPv_soft();
        Button btn = findViewById(R.id.numberedmusicialnotation);
        final CharSequence nb = btn.getText();
        if (nb.equals("简1"))
            mScoreGridView.mEnableNumberdMusicalNation = 0;
        else if (nb.equals("简2"))
            mScoreGridView.mEnableNumberdMusicalNation = 1;
        else
            mScoreGridView.mEnableNumberdMusicalNation = -1;

        int layout_height = mFallingKeyview.getHeight();
        int iFallingKeysEnable = 0;
        if (layout_height >= 10)
            iFallingKeysEnable = 1;

        ObEPianoAndroidJavaAPI.OnPlayButton(iFallingKeysEnable);
        return true;
    }

    boolean PlayStopEnc() {
        // Stop disables itself and zeroes progress before the engine stops.
        Button stopBT = findViewById(R.id.stop);
        pb.setProgress(0);
        stopBT.setEnabled(false);
        ObEPianoAndroidJavaAPI.OnStopButton();
        return true;
    }

    // 截获触屏动作
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch-down is reported to the engine as user activity; the event is still
        // dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ObEPianoAndroidJavaAPI.SetUserAction();
        }
        //若没有消费，则需要继续向父控件传递
        return super.dispatchTouchEvent(ev);
    }

    void closeaction() {
        // In exercise, enjoy and mode 7 the engine is only told to close the performance and the
        // window stays; other modes also run ExitWin(1).
        if (openmod == OPEN_MOD_EXERCICSE || openmod == OPEN_MOD_ENJOY_SELF || openmod == 7) {
            ObEPianoAndroidJavaAPI.OnCloseButton();  // 关闭演奏
            return;
        }
        ObEPianoAndroidJavaAPI.OnCloseButton();  // 关闭演奏
        ExitWin(1);
    }

    void SetPVNeedDisplay() {
        // postInvalidate may be called from any thread, so this works from the callback threads
        // too.
        for (int i = 0; i < PicViewCount; i++) {
            pv[i].postInvalidate();
        }
    }

    void OnSpeedChange(float rate, String speed) {
        // Only the rate reaches the engine.
        ObEPianoAndroidJavaAPI.OnSpeedChange(rate);
    }

    void delayExitWin() {
        // Stops playback now and exits one second later on mAdjustHandler; list play uses it when
        // its audio ends.
        ObEPianoAndroidJavaAPI.OnStopButton();  // 停止演奏
        mAdjustHandler.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicScore.this.ExitWin(1);
                    }
                }, 1000);
    }

    // 关闭程序
    void ExitWin(final int quitapp) {
        // Runs teardown once; later calls return here. Teaching mode uploads handwriting before
        // the engine stops. The 30 ms sleeps run on the calling thread between stopping, view
        // release and engine close. With mQuitAppCfg "yes" the finish waits 1500 ms so the toast
        // shows, and quitapp > 0 adds the exit broadcast carrying the open mode.
        if (isCLosing) {
            Log.e("WG", "Reenter ExitWin().");
            return;    // 借此条件保证只调用一次数据析构。
        }
        isCLosing = true;
        if (mFallingKeyview != null) {
            mFallingKeyview.mStoped = true;
        }
        if (mKBview != null) {
            mKBview.mStoped = true;
        }

        SleepBlueToothKeyboard();
        mWeakupBluetoothTick = 0;
        mWeakupBluetoothTick_last = 0;
        jsonString_Out = "";
        // Re-reads the mode from the engine rather than trusting the cached openmod.
        openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
        if (openmod == OPEN_MOD_TEACHING) {
            GenJsonOutput(openmod);
        }
        // Final copy for the delayed Runnable below.
        final int retopenmod = openmod;

        ObEPianoAndroidJavaAPI.OnStopButton();
        try {   // sleep 30ms:
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Stops the BLE loop, closes the engine and releases page bitmaps.
        viewDidUnloadWg();

        try {   // sleep 30ms:
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 如果配置为退出应用，则延时退出；否则直接关闭本窗口
        if (mQuitAppCfg.equals("yes")) {
            if (quitapp > 0) {
                toast_fix("Bye! 欢迎再来...");
            }
            // quit application.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    MusicScore.this.setResult(RESULT_OK, data);
                    MusicScore.this.finish();
                    if (quitapp > 0)
                        sendBroadcast_exitapp(retopenmod);
                }
            }, 1500);//延时
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void sendBroadcast_exitapp(int retopenmod) {
        // Carries the open mode as retCode so the receiver knows which mode closed.
        Intent intent = new Intent();
        intent.setAction(".exitapp");
        intent.putExtra("retCode", retopenmod);
        this.sendBroadcast(intent);
    }

    void ExitWinForce() {
        // Only marks closing, so later ExitWin calls return without tearing anything down.
        if (isCLosing) {
            Log.e("WG", "Reenter ExitWin().");
            return;    // 借此条件保证只调用一次数据析构。
        }
        isCLosing = true;
    }

    void SetButtonsWhenScoReady()   // 如控件按钮有变化，可能需要修设本处
    {
        // Sets the starting label of every toggle, which the handlers in SetButtons read as state;
        // text is made transparent so only the background images show. Exercise mode starts with
        // annotations shown.
        Button expandBT = findViewById(R.id.expand);
        Button playBT = findViewById(R.id.play);
        Button stopBT = findViewById(R.id.stop);
        Button repeatBT = findViewById(R.id.repeat);
        Button showbarchartBT = findViewById(R.id.showbarchart);
        Button openBT = findViewById(R.id.openbt);
        Button setspeedBT = findViewById(R.id.setspeed);
        Button handwriteBT = findViewById(R.id.handwriteshow);
        Button handwriteBT2 = findViewById(R.id.handwrite);
        Button handwriteUndo = findViewById(R.id.handwriteUndo);
        Button signhelperBT = findViewById(R.id.signhelper);
        Button numberedmusicbook = findViewById(R.id.numberedmusicialnotation);
        Button ButtonQuit = findViewById(R.id.ButtonQuit);
        Button btVp = findViewById(R.id.btVp);
        Button btSoundofPianoOrHuman = findViewById(R.id.btSoundofPianoOrHuman);
        Button btKeyboard = findViewById(R.id.keyboardtestBtn);
        Button btAutoPage = findViewById(R.id.btAutoPage);
        Button morebuttons = findViewById(R.id.morebuttons);

        playBT.setTextColor(Color.TRANSPARENT); // transparent
        stopBT.setTextColor(Color.TRANSPARENT); // transparent
        repeatBT.setTextColor(Color.TRANSPARENT); // transparent
        showbarchartBT.setTextColor(Color.TRANSPARENT);
        openBT.setTextColor(Color.TRANSPARENT);
        setspeedBT.setTextColor(Color.TRANSPARENT);
        handwriteBT.setTextColor(Color.TRANSPARENT);
        handwriteBT2.setTextColor(Color.TRANSPARENT);
        handwriteUndo.setTextColor(Color.TRANSPARENT);
        numberedmusicbook.setTextColor(Color.TRANSPARENT);
        signhelperBT.setTextColor(Color.TRANSPARENT);
        ButtonQuit.setTextColor(Color.TRANSPARENT);
        btVp.setTextColor(Color.TRANSPARENT);
        btSoundofPianoOrHuman.setTextColor(Color.TRANSPARENT);
        btAutoPage.setTextColor(Color.TRANSPARENT);
        morebuttons.setTextColor(Color.TRANSPARENT);

        expandBT.setText(">");
        playBT.setText("[播放");
        stopBT.setText("停止");
        repeatBT.setText("反复]");
        ButtonQuit.setText("关闭");
        btKeyboard.setText("测关");

        // Nothing is playing yet, so stop starts disabled.
        stopBT.setEnabled(false);

        showbarchartBT.setText("瀑布");
        openBT.setText("离线");
        handwriteBT.setText("[标隐");
        handwriteBT2.setEnabled(true);
        handwriteBT2.setText("标关");
        handwriteUndo.setEnabled(false);
        handwriteUndo.setText("回退]");
        // Scrolling is on and the handwriting layer is hidden until a button changes them.
        mScoreGridView.mEnableScroll = true;  // 默认可以手动滚屏
        mScoreGridView.mShowHandWrite = false;  // 默认不要显示手写板
        if (openmod == OPEN_MOD_EXERCICSE) {
            handwriteBT.setText("[标显");
            handwriteBT.setBackgroundResource(R.drawable.button_handwrite_show);
            mScoreGridView.mShowHandWrite = true;
        }
        setspeedBT.setText("原速");

        numberedmusicbook.setText("简关");
        signhelperBT.setText("释关");
        pb.setProgress(0);
    }

    void SetButtonsEnable(boolean able) {
        // Enables or disables the main toolbar buttons together; the voice, sound, follow and more
        // buttons are not touched.
        Button expandBT = findViewById(R.id.expand);
        Button playBT = findViewById(R.id.play);
        Button stopBT = findViewById(R.id.stop);
        Button repeatBT = findViewById(R.id.repeat);
        Button showbarchartBT = findViewById(R.id.showbarchart);
        Button openBT = findViewById(R.id.openbt);
        Button setspeedBT = findViewById(R.id.setspeed);
        Button handwriteBT = findViewById(R.id.handwriteshow);
        Button handwriteBT2 = findViewById(R.id.handwrite);
        Button handwriteUndo = findViewById(R.id.handwriteUndo);
        Button signhelperBT = findViewById(R.id.signhelper);
        Button numberedmusicbook = findViewById(R.id.numberedmusicialnotation);
        Button ButtonQuit = findViewById(R.id.ButtonQuit);
        Button btKeyboard = findViewById(R.id.keyboardtestBtn);

        playBT.setEnabled(able);
        stopBT.setEnabled(able);

        repeatBT.setEnabled(able);
        showbarchartBT.setEnabled(able);
        openBT.setEnabled(able);
        setspeedBT.setEnabled(able);
        handwriteBT.setEnabled(able);
        handwriteBT2.setEnabled(able);
        handwriteUndo.setEnabled(able);
        numberedmusicbook.setEnabled(able);
        signhelperBT.setEnabled(able);
        ButtonQuit.setEnabled(able);
        btKeyboard.setEnabled(able);
    }

    /***********************************************************************/

    int OnCreate() {  // 返回值 <= 0 表示出错
        // Starts the engine with Go() and returns its result; 0 or less is returned before
        // anything else happens. List play then starts playback at once with falling keys off (0).
        int ret = ObEPianoAndroidJavaAPI.Go();
        if (ret <= 0)
            return ret;
        if (openmod == OPEN_MOD_LISTPLAY) {
            ObEPianoAndroidJavaAPI.OnPlayButton(0);
        }
        return ret;
    }

    boolean NeedCach() {
        // Page caching is worth doing only with more than four pages.
        if (PicViewCount > 4) return true;
        else return false;
    }

    void RedrawAPv(int n) {
        // Redraws one page from its stored draw data.
        pv[n].RedrawAPv();
    }

    void RedrawAllPv(int n) {
        // Redraws pages 0 to n-1; every entry in that range must exist.
        for (int i = 0; i < n; i++) {
            RedrawAPv(i);
        }
        Log.d("WG", "fresh PicView over.");
    }

    void RedrawAllPv_soft() {
        // Clears each existing page's drawn content without redrawing it.
        for (int i = 0; i < PicViewCount; i++) {
            if (pv[i] != null) {
                pv[i].clear();
            }
        }
    }

    public static int AppLayerAddAPage(int iPageId) {
        // Logs the page id and returns 1.
        Log.e("WG", "AppLayerAddAPage called, iPageId: " + iPageId);
        int ret = 1;
        return ret;
    }

    public static int AppLayerAddAPage2(int iPageId) {
        Log.e("WG", "AppLayerAddAPage called, iPageId: " + iPageId);
        int ret = 1;
        return ret;
    }

    public void SongDownload(final String fn_) {
        // Ignores null or empty ids; otherwise starts an asynchronous download into the files
        // directory and shows a progress dialog. DlFileName is set here and again by the download
        // task.
        if (fn_ == null)  // 检查是否为空;
            return;
        if(fn_.isEmpty())
            return;
        Downloader download = new Downloader();
        String targetURL = "http://" + mMusicscoreIP + "/sdir/" + fn_ + "." + gSuffix;

        DlFileName = this.getApplicationContext().getFilesDir() + "/" + fn_ + "." + gSuffix;
        download.getFileFromCloud(targetURL, this.getApplicationContext().getFilesDir() + "/",
                fn_ + "." + gSuffix);
    }

    public boolean isFileExist(String path) {
        File file = new File(path);
        // True only for an existing regular file; a directory at the path gives false.
        return file.isFile() && file.exists();
    }

    public void CreateListPlayButtons() {
        // Adds a half-transparent floating button through WindowManager, one fifth of the screen
        // wide, two sevenths across and 67% down; e.g. 2340x1080 gives 468 px wide at x 668, y
        // 723. This window type needs the overlay permission that onActivityResult code 100
        // reports on.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        final Button ButtonCreated = new Button(this);
        UIListPlayNextButton = ButtonCreated;
        ButtonCreated.setGravity(Gravity.CENTER);
        ButtonCreated.setText("返回");
        ButtonCreated.setBackgroundColor(Color.TRANSPARENT);
        ButtonCreated.setHeight(100);

        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置透明度
        wmParams.alpha = 0.5f;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        //设置Window flag
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //设置悬浮窗口长宽数据
        wmParams.width = screenWidth / 5;
        wmParams.height = 100;
        wmParams.y = (int) (screenHeight * 0.67f);
        wmParams.x = (screenWidth / 7) * 2;

        //显示自定义悬浮窗口
        wm.addView(ButtonCreated, wmParams);

        ButtonCreated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public static int OCCall(int iCallId, int iObj,
                             byte[] content, int[] iIntArges, byte[] byteArr) {
        // Routes every call to the live instance in ms[0]; _OCCall reads the call type from the
        // buffer, not from iCallId.
        int ret = ms[0]._OCCall(iCallId, iObj,
                content, iIntArges, byteArr);
        return ret;
    }

    void StatsOCCallName(int iCallId) {
        // Counts only ids below OC_CALL_BUTT.
        if (iCallId < OC_CALL_BUTT) {
            gCallcount[iCallId]++;
        }
    }

    String GetOCCallName(int iCallId) {
        // Names are looked up by position, so the table must follow the OC_CALL_ numbering; ids
        // past its end give null.
        String[] sTblOfCalls = {"OC_CALL_NULL",

                "OC_CALL_CREATE_VIEW",
                "OC_CALL_PALY_BUTTON_SHOW_PLAY_IMG",
                "OC_CALL_PLAY_BUTTON_SHOW_PAUSE_IMG",
                "OC_CALL_PALY_BUTTON_SHOW_PROGRESS",
                "OC_CALL_DISPLAY_MSG",
                "OC_CALL_RENDER_PAGE",
                "OC_CALL_PLAY_AUDIO_BEGIN",
                "OC_CALL_PLAY_AUDIO_DATA",
                "OC_CALL_PLAY_AUDIO_PAUSE",
                "OC_CALL_PLAY_AUDIO_END",
                "OC_CALL_CLEAR_DYN_BMP",
                "OC_CALL_AUIDO_RECORD_BEGIN",
                "OC_CALL_AUIDO_RECORD_DATA",
                "OC_CALL_AUIDO_RECORD_END",
                "OC_CALL_GET_SCROLL_Y",
                "OC_CALL_SCROLL_PAGE",
                "OC_CALL_UPDATE_PLAY_LINE_INFO",
                "OC_CALL_DRAW_FALLING_KEY_WIN",
                "OC_CALL_CLEAR_SCREEN_FALLINGKEY_WIN",
                "OC_CALL_GAME_CTL_PLAY_SOUND",
                "OC_CALL_GAME_CTL_PLAY_SOUND_STOP",
                "OC_CALL_DISPLAY_A_KEY_TO_KEYBOARDVIEW",
                "OC_CALL_KEY_EVENT",
                "OC_CALL_LOAD_A_BITMAP",
                "OC_CALL_BLE_STATUS", // 通知蓝牙连接的状态
                "OC_CALL_CLOSE_WIN",
                "OC_CALL_GAME_OR_EXERCISE_START",
                "OC_CALL_START_PLAY",
                "OC_CALL_GAME_OVER",
                "OC_CALL_REPORT_USER_PLAY",
                "OC_CALL_ERPORT_KEY_HIT_STATS",
                "OC_CALL_RESIZE_FALLINGKEY_WIN",
                "OC_CALL_KEY_CALIBRATION",
                "OC_CALL_BLE_AWAKE_CMD",

                "OC_CALL_SCREEN_LOCK",
                "OC_CALL_RESTORE_BEFORE_SCREENLOCK_LAYOUT",
                "OC_CALL_REDRAW_ALL_PICVIEWS",
                "OC_CALL_BLE_SEND_DATA_TO_KEYBORAD",
                "OC_CALL_SEND_HTTP_KEY_CALIBRATION",
                "OC_CALL_START_PLAY_ENC",
                "OC_CALL_STOP_PLAY_ENC",
                "OC_CALL_SELECT_ALL",
                "OC_CALL_CLOSE_BUTTON",

                "OC_CALL_BUTT"
        };
        String s = null;
        if (iCallId < sTblOfCalls.length)
            s = sTblOfCalls[iCallId];
        return s;
    }




	// Called by upper layer. The call type is at offset 0, parameters start at offset 16.
	public int _OCCall(int callType, int payloadlen, byte[] callFrom, int[] payload, byte[] byteptr) {
		// Integers in callFrom are little-endian 32-bit values read by getint; e.g. bytes 10 27 00
		// 00 at offset 16 give 10000. Cases that touch views post a Runnable to mHandler or
		// mAdjustHandler, because this method runs on the caller's thread, a CJNICallProcessThread
		// for UDP requests.
		_OCCall_times++;

		int calltype = ms[0].getint(callFrom, 0);
		getint(callFrom, 8);

		if (payload != null) {
			// The reply length returned through payload is set to 0 here, so ProccessUdpPkt
			// answers with its 16-byte header alone.
			payload[0] = 0;	// 不使用这个值
		}
		int rtn;

		switch (calltype) {

			case OC_CALL_null:
				Log.e("WG", "calltype is 0.");
				break;
			case OC_CALL_CREATE_VIEW:
				// Page count and source page size come first; OnCreateView builds the page views
				// from them and its result is returned directly.
				PicViewCount = getint(callFrom, 16);
				PicViewWidthOrg = getint(callFrom, 20);				//源图宽
				PicViewHeightOrg = getint(callFrom, 24);			//源图高
				mBackGoundImgId  = getint(callFrom, 28);			//背景图样式
				rtn = OnCreateView();
				return rtn;

			case OC_CALL_PALY_BUTTON_SHOW_PLAY_IMG:
				// Play-button image changes are posted to the main thread; the label is the state
				// other handlers read.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.play);
						b.setText("[播放");
						b.setBackgroundResource(R.drawable.button_play);
					}});
				break;
			case OC_CALL_PLAY_BUTTON_SHOW_PAUSE_IMG:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.play);
						b.setText("[暂停");
						b.setBackgroundResource(R.drawable.button_play_pause);
					}});
				break;
			case OC_CALL_PALY_BUTTON_SHOW_PROGRESS:						//时间条
				// Progress value at offset 16 on the 0..1000 scale; TimerTask1 copies it to the
				// ProgressBar.
				mProgress = getint(callFrom, 16);
				{
					mFallingKeyFR_Counter++;
					long tickNow = System.currentTimeMillis();
					long dt = tickNow - mFallingKeyFR_lastTick;
					if (dt >= mFallingKeyFR_T) {
						// E.g. 55 callbacks over 1100 ms give 50.0 per second; the log keeps one
						// decimal.
						mFallingKeyFR = (1000.0f * mFallingKeyFR_Counter / dt);
						mFallingKeyFR_Counter = 0;
						Log.e("WG", "mFallingKeyFR: " + (int) (mFallingKeyFR * 10) / 10.0f);
						mFallingKeyFR_lastTick = tickNow;
					}
					if (mFallingKeyview != null) {
						mFallingKeyview.postInvalidate();
					}
				}
				break;
			case OC_CALL_DISPLAY_MSG:						//提示消息
				// sp at offset 20 selects the charset: 0 for GBK, anything else UTF-8. The text
				// starts at offset 24 and runs to the first zero byte or the end of the buffer;
				// 500 bytes or more are cut to 480, e.g. 600 becomes 480.
				int sp = getint(callFrom, 20);
				int strlen = 0;
				while ((16 + 8 + strlen) < callFrom.length && callFrom[16 + 8 + strlen] != 0) {
					strlen += 1;
				}
				if (strlen > 0) {
					if (strlen >= 500) {
						strlen = 480;
					}
					byte[] toast_u = new byte[strlen];
					if (sp == 0) {
						try {
							System.arraycopy(callFrom, 24, toast_u, 0, strlen);
							mToastStrGBK = new String(toast_u, "GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							System.arraycopy(callFrom, 24, toast_u, 0, strlen);
							mToastStrGBK = new String(toast_u, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					// The toast reads mToastStrGBK when it runs, so a later OC_CALL_DISPLAY_MSG call may
					// replace the text before it is shown.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toast_fix(mToastStrGBK);
						}
					});
				}
				break;

			case OC_CALL_PLAY_AUDIO_BEGIN:
				Log.d("WG", "OC_CALL_PLAY_AUDIO_BEGIN");
				// initAudioUnit returns at once when the track already exists. A running track is
				// stopped before restarting, so repeated BEGIN calls do not stack.
				initAudioUnit();
				if (pv[0] != null && mScoreGridView != null) {
					mScoreGridView.ClearMouseLineInAllPages();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b2 = (Button) findViewById(R.id.stop);
						b2.setEnabled(true);
					}});
				if (audioPlaying) {
					audioTrack.stop();
					audioPlaying =false ;
				}
				// While paused, the track is left stopped and audioPlaying stays false, so OC_CALL_PLAY_AUDIO_DATA
				// drops incoming data until play resumes.
				if (!mPaused) {
					audioPlaying_tick0 = System.currentTimeMillis();
					audioPlaying = true;
					audioTrack.play();
				}
				return 1;
			case OC_CALL_PLAY_AUDIO_DATA:
				// Sample count at offset 16, then 16-bit little-endian samples from offset 20;
				// e.g. 320 samples are read as 640 bytes into 320 shorts. The result is the number
				// queued, 0 when audio is not playing, and a count below 1 yields no buffer and
				// returns the count as it is.
				int iToneNum = getint(callFrom, 16);
				int nDataLen = callFrom.length - 20;
				int nSamplebytes = 2 * iToneNum;

				if (nDataLen < nSamplebytes) {
					Log.e("WG", "udp OC_CALL_PLAY_AUDIO_DATA len error.");
				}
				short[] buf = byte2shortarray(callFrom,20, nSamplebytes);
				if (!audioPlaying) {
					Log.d("WG", "(!Audio not Playing).");
					return 0;
				}
				if (buf == null) {
					return iToneNum;
				}
				rtn = FeedAudioData(iToneNum, buf);
				if (rtn < 0) {
					Log.e("WG", "FeedAudioData error, return; %d." + rtn);
					return rtn;
				}
				return rtn;

			case OC_CALL_PLAY_AUDIO_PAUSE:					//音频停
				Log.d("WG", "OC_CALL_PLAY_AUDIO_PAUSE");
				if (!audioPlaying) {
					Log.d("WG", "(!Warning 1: Audio not Playing).");
					return 0;
				}
				// Stopping the track here makes later DATA calls return 0 until BEGIN runs again.
				audioTrack.stop();
				audioPlaying = false;
				// As for the play button images, the button change is posted to mHandler, because _OCCall may
				// run off the thread that owns the views.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.play);
						b.setText("[播放");
						b.setBackgroundResource(R.drawable.button_play);
					}});
				return 1;
			case OC_CALL_PLAY_AUDIO_END:					//音频结束
				Log.d("WG", "OC_CALL_PLAY_AUDIO_END");
				if (!audioPlaying) {
					Log.d("WG", "!Warning 2: Audio not Playing).");
					return 0;
				}
				// toContinue at offset 16; 0 means playback is over. Outside game mode and while
				// not closing, list play exits after a second; otherwise the repeat label with an
				// enabled stop button starts another run, and if not, the play button returns to
				// its play image and stop is disabled.
				int toContinue = getint(callFrom, 16);
				audioTrack.stop();
				audioPlaying =false;
				if(openmod!=OPEN_MOD_GAME && !isCLosing){
					if(toContinue==0) {
						if (openmod == OPEN_MOD_LISTPLAY) {
							delayExitWin();
						} else {
							Button b = (Button) findViewById(R.id.repeat);
							Button b2 = (Button) findViewById(R.id.stop);
							if (b.getText().equals("反复]") && b2.isEnabled()) {
								if (!isCLosing) {
									PlayEnc();
								}
							} else
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Button b = (Button) findViewById(R.id.play);
										Button b2 = (Button) findViewById(R.id.stop);
										b.setText("[播放");
										b.setBackgroundResource(R.drawable.button_play);
										b2.setEnabled(false);
									}
								});
						}
					}
				}
				return 1;
			case OC_CALL_CLEAR_DYN_BMP:					//清空图层
				// Clears only the first page's dynamic layer.
				if (pv[0] != null) {
					pv[0].ClearDynBmp();
				}
				break;
			case OC_CALL_AUIDO_RECORD_BEGIN:
				// Returns 1 when recording runs (or already ran), 0 without microphone permission.
				rtn = startaudio();
				return rtn;
			case OC_CALL_AUIDO_RECORD_DATA:					//音频流读取数据
				// Reads at most minBufferSize samples even when the caller allows more and passes
				// only what was read to the engine; returns the count, 0 when no recorder exists.
				int maxread = getint(callFrom, 16);
				int readed = 0;
				if (audioRecord != null) {
					readed = audioRecord.read(audioRecordBuf, 0,
							Math.min(maxread, minBufferSize));
					if (readed > 0) {
						ObEPianoAndroidJavaAPI.SetAudioRecData(readed, audioRecordBuf);
					}
				}
				return readed;
			case OC_CALL_AUIDO_RECORD_END:
				// Stops the recorder but keeps it, so its buffer sizes stay valid.
				if (isRecording) {
					isRecording = false;
					if (audioRecord != null) {
						audioRecord.stop();
					}
				}
				break;
			case OC_CALL_GET_SCROLL_Y:
				// Scroll position is not reported; the reply is always 0.
				return 0;
			case OC_CALL_SCROLL_PAGE:            //曲谱滚动参数
				// Copies 24 bytes of scroll parameters into mFollowYParam and stamps the time, so
				// TimerTask1 keeps re-applying them for two seconds.
				System.arraycopy(callFrom, 16, mFollowYParam, 0,24);
				mFollowYParam_tick = System.currentTimeMillis();
				ScrollPageEnc(mFollowYParam, 0);
				break;
			case OC_CALL_UPDATE_PLAY_LINE_INFO:            //播放线参数
				int p0 = getint(callFrom, 16);
				int p1 = getint(callFrom, 20);
				int p2 = getint(callFrom, 24);
				int p3 = getint(callFrom, 28);
				int p4 = getint(callFrom, 32);
				int p5 = getint(callFrom, 36);
				// Arguments are reordered: p0 is the page index, p1 is y1, p5 (offset 36) becomes
				// x2, and p2, p3, p4 become y2, the colour and the activation flag.
				SetPlayLineParam(p0, p1, p5, p2, p3, p4);
				break;
			case OC_CALL_DRAW_FALLING_KEY_WIN:					//刷新窗口
				// List play has no falling-key display to refresh.
				if (openmod == OPEN_MOD_LISTPLAY) {
					break;
				}
				if (mFallingKeyview != null) {
					mFallingKeyview.postInvalidate();
				}
				break;
			case OC_CALL_CLEAR_SCREEN_FALLINGKEY_WIN:
				ObEPianoAndroidJavaAPI.ClearScreeenBarChart();
				break;
			case OC_CALL_GAME_CTL_PLAY_SOUND:				//播放音乐
				mPlaySongId = getint(callFrom, 16);
				// The value at offset 20 is in tenths, e.g. 8 gives 0.8, and PlayMusic uses it as
				// the volume; loop mode -1 repeats. Nothing plays while paused.
				float speed = getint(callFrom, 20) * 0.1f;
				int loopmod = getint(callFrom, 24);
				if (!mPaused)
					PlayMusic(mPlaySongId, speed, loopmod);
				break;
			case OC_CALL_GAME_CTL_PLAY_SOUND_STOP:				//停止播放
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				break;
			case OC_CALL_DISPLAY_A_KEY_TO_KEYBOARDVIEW:			//画琴键
				if (mKBview != null) {
					// The key drawing data starts at offset 16 and takes payloadlen minus the
					// 16-byte header.
					mKBview.setUserPlayKeyDrawParam(callFrom, 16, payloadlen - 16);
					mKBview.postInvalidate();
				}
				break;
			case OC_CALL_KEY_EVENT:
				// Key count at offset 16, then one 4-byte slot per key from offset 20 of which
				// only the low byte is kept; e.g. 3 keys use offsets 20, 24 and 28.
				int kn = getint(callFrom, 16);
				ObEPianoAndroidJavaAPI.SetUserAction();
				byte[] keys = new byte[kn];
				for (int ik = 0; ik < kn; ik++) {
					keys[ik] = (byte) getint(callFrom, 20 + 4 * ik);
				}
				ObEPianoAndroidJavaAPI.OnKeyEventForGameCtl2(keys);
				break;
			case OC_CALL_LOAD_A_BITMAP:			//源图切块
				// Seven ints from offset 16; bar start and length arrive as ints and are widened
				// to float. Page ids at or past MAX_PICVIEW_NUM are dropped without a log.
				int pi = getint(callFrom, 16);
				int noteType = getint(callFrom, 20);
				int xInPage = getint(callFrom, 24);
				int yInPage = getint(callFrom, 28);
				int barInPage = getint(callFrom, 32);
				float autoBarStart = getint(callFrom, 36);
				float autoBarLen = getint(callFrom, 40);
				if (pi < MAX_PICVIEW_NUM && pv[pi] != null) {
					pv[pi].LoadABitmap(pi, noteType, xInPage, yInPage,
							barInPage, autoBarStart, autoBarLen);
				} else {
					if (pi < MAX_PICVIEW_NUM) {
						Log.e("WG", "OC_CALL_LOAD_A_BITMAP, error, pv[" + pi + "] is null"
								+ ", notetype:" + noteType + ", xInPage:" + xInPage
								+ ", yInPage:" + yInPage);
					}
				}
				break;
			case OC_CALL_BLE_STATUS:					//蓝牙状态
				// Status at offset 16; the button label and icon change on the main thread.
				mBTStatus = getint(callFrom, 16);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button btn = (Button) findViewById(R.id.openbt);
						if (mBTStatus == 0) { //disconnect
							Log.e("WG", "BT: 离线");
							btn.setText("离线");
							btn.setBackgroundResource(R.drawable.button_bluetooth_offline);
							startScanClick();
						} else if (mBTStatus == 3) { //discover
							btn.setText("发现");
							Log.e("WG", "BT: 发现");
						} else if (mBTStatus == 4) { //connect
							btn.setText("在线");
							Toast.makeText(getApplicationContext(), "蓝牙键盘在线", Toast.LENGTH_SHORT)
									.show();
							btn.setBackgroundResource(R.drawable.button_bluetooth_online);
							// Online starts the wake timer, wakes the keyboard now and schedules
							// ten more wakeups about a second apart through TimerTask1.
							StartWeakupTBKeyboard();
							BtCap.BTWakeup();
							gDelayBTWakeupTimeLeft = 10;
							if (!mCalied) {
								mCalied = true;
							}
							Log.e("WG", "BT: 在线");
						} else if (mBTStatus == 2) { //try
							btn.setText("试连");
							btn.setBackgroundResource(R.drawable.button_bluetooth_linking);
							Log.e("WG", "BT: 试连");
						}
					}
				});
				break;
			case OC_CALL_CLOSE_WIN:
				// Exit runs on mHandler and reads mQuitApp when the Runnable runs, so a later
				// CLOSE_WIN before then replaces the flag.
				mQuitApp = getint(callFrom, 16);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ExitWin(mQuitApp);
					}});
				break;
			case OC_CALL_GAME_OR_EXERCISE_START:
				// Stops any sound effect, stores the bar range and lock flag in fields read by the
				// posted OnGameOrExerciseStart, and gives the engine the stage parameters with the
				// time signature first.
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				gBarStart = getint(callFrom, 16);
				gBarEnd = getint(callFrom, 20);
				int gMinSectionLen = getint(callFrom, 24);
				int gMinBeatLen = getint(callFrom, 28);
				int gSaveStart = getint(callFrom, 32);
				int gSaveEnd = getint(callFrom, 36);
				glockMouseLine = getint(callFrom, 40);
				int mMusicNumeratorDenominator = getint(callFrom, 44);
				ObEPianoAndroidJavaAPI.SetGameStageParam(mMusicNumeratorDenominator, gBarStart, gBarEnd,
						gMinSectionLen, gMinBeatLen, gSaveStart, gSaveEnd);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						OnGameOrExerciseStart(gBarStart, gBarEnd, glockMouseLine);
					}});
				break;
			case OC_CALL_START_PLAY:
				// Starting is skipped once teardown has begun.
				if (!isCLosing) {
					ObEPianoAndroidJavaAPI.OnPlayButton(0);
				}
				break;
			case OC_CALL_GAME_OVER:
				// The flag is set at once so resize commands arriving before the posted layout are
				// already ignored.
				mShowGameCtlLayout = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ShowGameCtlLayout(mAppFrame, iLayoutMode, mY0, false, false);
					}});
				break;
			case OC_CALL_REPORT_USER_PLAY:
				// Only exercise mode uploads play data here.
				openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
				if (openmod == OPEN_MOD_EXERCICSE) {
					GenJsonOutput(OPEN_MOD_EXERCICSE);
				}
				break;
			case OC_CALL_ERPORT_KEY_HIT_STATS:
				// The five ints from offset 16 are passed on in order as user_id, music_source,
				// key_number, duration and duration_valid.
				int ct = getint(callFrom, 16);
				int wrongcount = getint(callFrom, 20);
				int ind = getint(callFrom, 24);
				int keystatus = getint(callFrom, 28);
				int keyid = getint(callFrom, 32);
				mUploadHttp_teachStatus = 0;
				sendMessage_hit_key_stats(ct, wrongcount, ind, keystatus, keyid);
				break;
			case OC_CALL_RESIZE_FALLINGKEY_WIN:
				// Ignored while the game control layout is shown. 0 and 3 set modes 0 and 1, 1
				// steps up to at most 2, and 2 steps down to at least 0; other values keep the
				// mode but still re-run AdjustViews.
				int commandtp = getint(callFrom, 16);
				if (!mShowGameCtlLayout) {
					if (commandtp == 0) {
						iLayoutMode = 0;
					} else if (commandtp == 3) {
						iLayoutMode = 1;
					} else if (commandtp == 1) {
						if (iLayoutMode < 2) {
							iLayoutMode++;
						}
					} else if (commandtp == 2) {
						if (iLayoutMode > 0) {
							iLayoutMode--;
						}
					}
					mAdjustHandler.post(new Runnable() {
						@Override
						public void run() {
							AdjustViews(mAppFrame, iLayoutMode, mY0, false, true);
						}});
				}
				break;
			case OC_CALL_BLE_AWAKE_CMD:
				BtCap.BTWakeup();
				Log.e("WG", "OC_CALL_BLE_AWAKE_CMD");
				break;
			case OC_CALL_SCREEN_LOCK:
				// Locking clears the bar chart, stops playback and puts the keyboard to sleep
				// before showing the full-window layout.
				ObEPianoAndroidJavaAPI.ClearScreeenBarChart();
				ObEPianoAndroidJavaAPI.LockScreen(1);
				ObEPianoAndroidJavaAPI.OnStopButton();
				BtCap.BTSleep();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.stop);
						b.setEnabled(false);
						ShowGameCtlLayout(mAppFrame, iLayoutMode, mY0, false, false);
					}});
				break;
			case OC_CALL_RESTORE_BEFORE_SCREENLOCK_LAYOUT:
				// The restore work runs on mAdjustHandler: unlock, wake the keyboard, then show
				// whichever layout was active before the lock.
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				mAdjustHandler.post(new Runnable() {
					@Override
					public void run() {
						ObEPianoAndroidJavaAPI.LockScreen(0);
						BtCap.BTWakeup();
						if (mShowGameCtlLayout) {
							ObEPianoAndroidJavaAPI.RefreshGameCtl();
							ShowGameCtlLayout(mAppFrame, iLayoutMode, mY0, false, false);
						} else {
							AdjustViews(mAppFrame, iLayoutMode, mY0, false, true);
						}
					}});
				break;
			case OC_CALL_REDRAW_ALL_PICVIEWS:
				// Redraw is posted to mHandler inside RenderViews_DrawOnly.
				RenderViews_DrawOnly();
				break;
			case OC_CALL_BLE_SEND_DATA_TO_KEYBORAD:			//写蓝牙数据
				// Length at offset 16; only 1 to 99 bytes are sent, taken from offset 20.
				int tlen = getint(callFrom, 16);

				if (tlen > 0 && tlen < 100) {
					int j = 0;
					byte[] sendbytes = new byte[tlen];
					for (j = 0; j < tlen; j++) {
						sendbytes[j] = getbyte(callFrom, 16 + 4 + j);
					}
					BtCap.WriteBT(sendbytes);
				}
				break;
			case OC_CALL_SEND_HTTP_KEY_CALIBRATION:
				// GBK text of the given length from offset 20 is uploaded with the user id and the
				// keyboard's BLE address.
				tlen = getint(callFrom, 16);
				String sn = "";
				if (tlen > 0) {
					byte[] snu = new byte[tlen];
					try {
						System.arraycopy(callFrom, 20, snu, 0, tlen);
						sn = new String(snu, "GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						sn = "";
					}
					sendMessage_keyboardparam(mMyId, sn);
				}
				break;
			case OC_CALL_START_PLAY_ENC:
				// Play and stop touch views, so they run on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlayEnc();
					}});
				break;
			case OC_CALL_STOP_PLAY_ENC:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlayStopEnc();
					}});
				break;
			case OC_CALL_SELECT_ALL:
				SelectAll();
				toast_fix("已全选");
				break;
			case OC_CALL_CLOSE_BUTTON:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeaction();
					}});
				break;
			case OC_CALL_GET_GAME_SCORE:
				// Four ints from offset 16 become game id, sub id, score and duration, then the
				// result is uploaded.
				int param1 = getint(callFrom, 16);
				int param2 = getint(callFrom, 20);
				int param3 = getint(callFrom, 24);
				int param4 = getint(callFrom, 28);
				mGameId = param1;
				mGameSubId = param2;
				mGameScore = param3;
				mGameDuration = param4;
				sendMessage_gamescore();
				break;
			case OC_CALL_GAME_BUY_FOR_GAME_DOREMI:
			case OC_CALL_GET_GAME_PAY_INFO:
				// Both ids query the status of the last stored trade number.
				sendMessage_PayInfoReq(mMyId,mtrade_no);
				break;

			case OC_CALL_GET_GAME_PAY:        		//支付
			{
				// Parameters after offset 16 use the tagged layout read by getIntParam and
				// getStrParam: the fee as an int, then the product name as a string of up to 999
				// bytes.
				int[] intparams = new int[1];
				int[] tmpparams = new int[1];
				tmpparams[0] = 16;
				getIntParam(callFrom, tmpparams, intparams);

				byte sparams[][] = new byte[2][1000];
				int sparams_len[][] = new int[2][1];

				int i = 0;
				getStrParam(callFrom, tmpparams, 1000, sparams[i], sparams_len[i]);

				String ordertype = null;
				try {
					ordertype = new String(sparams[0], 0, sparams_len[0][0], "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ordertype = null;
				}
				sendMessage_Pay(mMyId, intparams[0], ordertype);
				break;
			}

			case OC_CALL_GET_GAME_PAY_POLICY:      		//费用请求
			{
				// Up to ten strings are read until a tag check fails; the first is the product key
				// and the rest are product names. E.g. a key and three names give count 4, and f0
				// to f2 are sent.
				int count = 0;
				int[] intparams = new int[1];
				int[] tmpparams = new int[1];
				tmpparams[0] = 16;
				getIntParam(callFrom, tmpparams, intparams);
				byte sparams[][] = new byte[20][50];
				int sparams_len[][] = new int[20][1];
				int i = 0;
				int nEff = 0;

				// count: number of strings read successfully
				for (i = 0; i < 10; i++) {
					nEff = getStrParam(callFrom, tmpparams, 50 - 1, sparams[i], sparams_len[i]);
					if (nEff != 0) {
						break;
					} else {
						count++;
					}
				}

				String key = null;
				try {
					key = new String(sparams[0], 0, sparams_len[0][0], "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					key = null;
				}
				String infos[] = new String[6];
				for (i = 0; i < count; i++) {
					try {
						infos[i] = new String(sparams[i + 1], 0, sparams_len[i + 1][0], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

				sendMessage_PayPolicyReq(mMyId, key, infos, count - 1);
				break;
			}

			case OC_CALL_GET_GAME_SAVE_PAY_RECORD:      		//支付记录
			{
				// Three strings are read; they are passed on as appsrc, sn and payrecord.
				int[] tmpparams = new int[1];
				tmpparams[0] = 16;
				byte sparams[][] = new byte[3][3000];
				int sparams_len[][] = new int[3][1];
				int i = 0;
				int nEff = 0;

				for (i = 0; i < 3; i++) {
					nEff = getStrParam(callFrom, tmpparams, 20 * 150 - 1, sparams[i], sparams_len[i]);
					if (nEff != 0) {
						break;
					}
				}

				String exname = "staffmaster";
				String partner = "";
				String seller;
				try {
					exname = new String(sparams[0], 0, sparams_len[0][0], "utf-8");
					partner = new String(sparams[1], 0, sparams_len[1][0], "utf-8");
					seller = new String(sparams[2], 0, sparams_len[2][0], "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					seller = "";
				}

				sendMessage_SavePayRecord(mMyId, exname, partner, seller);
				break;
			}

			case OC_CALL_SET_AUDIO_MOD:      		//设定音频模式
			{

				// Sets the audio mode and a fixed key threshold of 3000.
				int mod = getint(callFrom, 16);
				ObEPianoAndroidJavaAPI.SetAudioMod(mod);
				ObEPianoAndroidJavaAPI.SetAudioKeyThreshHold(3000);
				break;
			}
			case OC_CALL_DRAW_POWERLINE_TEC:      			//音乐视奏:总能量数据
				getint(callFrom, 16);
				mFallingKeyview.SetPowerLinData(callFrom, 16);
				break;
			case OC_CALL_DRAW_FFT:      		    //音乐视奏:FFT频带数据
				getint(callFrom, 16);
				mFallingKeyview.SetFFTData(callFrom, 16);
				break;
			case OC_CALL_SHOW_KEYBOARD:
				// flag > 0 shows the on-screen keyboard; the key range from offsets 20 and 24 is
				// applied on the main thread before the layout changes.
				int flag = getint(callFrom, 16);
				showkb = false;
				if (flag > 0) {
					showkb = true;
				}
				mKeyRangeR0 = getint(callFrom, 20);
				mKeyRangeR1 = getint(callFrom, 24);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mKBview.setViewRange(mKeyRangeR0, mKeyRangeR1);
						ShowGameCtlLayout(mAppFrame, iLayoutMode, mY0, true, showkb);
					}
				});
				break;
			case OC_CALL_CHANGE_SCHEME:
				// Command and target scheme are stored in fields; setScheme runs 50 ms after the
				// toast is posted.
				mChangeSchemeCmd = getint(callFrom, 16);
				mChangeSchemeDesignate = getint(callFrom, 20);
				if (mFallingKeyview != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toast_fix("主题切换...");
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mFallingKeyview.setScheme(mChangeSchemeCmd, mChangeSchemeDesignate);
								}
							}, 50);
						}
					});
				}
				break;
			case OC_CALL_ON_BLE_BTN_CLICK:
				// Same effect as the Bluetooth button: forget the saved keyboard and scan again.
				OnBluttoothBtnClick();
				break;
			default:
				break;
		}
		// Cases that break return 1.
		return 1;
	}


    void SelectAll(){
        // Selects the whole score through the first page: bar 0 is set as the start, then the end
        // with -1; if that returns 0, the same end is retried with 1 as the second argument.
        if(pv[0]!=null){
            pv[0].ClearDynBmp();
            pv[0].ShowMouselineByBarAndTnId(1,0,0,0,false);
            if(0==pv[0].ShowMouselineByBarAndTnId(0,0,-1,-1,false)) pv[0].ShowMouselineByBarAndTnId(0,1,-1,-1,false);
        }
    }
	void   toast_fix_long(String str_){toast_fix_act(str_,Toast.LENGTH_LONG);}
	void   toast_fix(String str_){toast_fix_act(str_,Toast.LENGTH_SHORT);}
	void   toast_fix_act(String strmsg,int dur){
		// Cancels the previous toast so a new message replaces it instead of queuing; any duration
		// other than LENGTH_LONG is shown short. The text is enlarged to 22 and centred through
		// the toast's default view.
		int dur1 = (dur==Toast.LENGTH_LONG)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
		if (mToast != null) mToast.cancel(); // 如果存在则取消当前的Toast

        mToast = Toast.makeText(getApplicationContext(),strmsg, dur1);
        LinearLayout linearLayout = (LinearLayout) mToast.getView();
        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
        messageTextView.setTextSize(22);
        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		mToast.show();// 显示Toast
	}
	//---------------------------------------------------------------------------------------------------
     int OnGameOrExerciseStart(int nsta0,int   nsta1       ,int   eva){
         // A start of -1 means bar 0. Marks the falling-key scheme as playing, forces layout mode
         // 1 and the normal layout, then on mAdjustHandler clears overlays and starts the stage
         // animation. Always returns 1.
         if(pv[0] != null){
             pv[0].ClearDynBmp();/*去掉上一次playfinish的位置*/
             if(nsta0 == -1) nsta0 = 0 ;
             pv[0].ShowMouselineByBarAndTnId(1,0,nsta0,0  ,eva>0);
             if (0 == pv[0].ShowMouselineByBarAndTnId(0,0,nsta1,-1 ,eva>0))
             pv[0].ShowMouselineByBarAndTnId(0,1,nsta1,-1 ,eva>0);
         }

		 if(mFallingKeyview!=null
				 && mFallingKeyview.mFallingKeyScheme != null)
			 mFallingKeyview.mFallingKeyScheme.mGameCtlStatus = GAME_CTL_STATUS_GAME_PLAYING;
		 this.iLayoutMode = 1;
         mShowGameCtlLayout = false;
		 mAdjustHandler.post(new Runnable(){
			 @Override
			 public void run(){
				 AdjustViews(mAppFrame,iLayoutMode,mY0,false,false);
				 mScoreGridView.ClearDynBmp();
				 RedrawAllPv_soft();
				 ObEPianoAndroidJavaAPI.StageBeginAnimate();
			 }
		 });
         return 1;
     }
	int OnCreateView(){
		// Current sizes start equal to the source page size, and the bitmap size is that size
		// times ImgAndViewK, e.g. 2400x1600 at 0.5 gives 1200x800. After rendering, teaching,
		// review and list-play modes hide the bar chart and use AdjustViews; other modes at layout
		// 0 switch to the game control layout.
		PicViewWidthCur  = PicViewWidthOrg ;
		PicViewHeightCur = PicViewHeightOrg;
		WinWidthCur      = PicViewWidthOrg ;
		WinHeightCur     = PicViewHeightOrg;
		ImgWidth1        = (int)(ImgAndViewK*PicViewWidthOrg);
		ImgHeight1       = (int)(ImgAndViewK*PicViewHeightOrg);
		// Every page view gets these layout params in Create_A_PV, so they must be set before
		// RenderViews.
		lp               = new AbsListView.LayoutParams(PicViewWidthOrg, PicViewHeightOrg);


		int  nret1       = RenderViews();

		openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
		if(OPEN_MOD_TEACHING==openmod||OPEN_MOD_REVIEW==openmod||OPEN_MOD_LISTPLAY==openmod){
			mShowGameCtlLayout = false;
			((LinearLayout)findViewById(R.id.ll_SurfaceViewBarChart)).setVisibility(View.INVISIBLE);
			AdjustViews(mAppFrame, iLayoutMode, mY0, false, true);
		}else if(iLayoutMode == 0){
			mShowGameCtlLayout = true;
			ShowGameCtlLayout(mAppFrame,iLayoutMode,mY0,false,false);
		}

        // Each new score starts fully selected.
        SelectAll();
        return nret1;
	}

	//按窗口区域分配乐谱、柱状图、下落键和键盘视图的高度
	//bNoRefresh为false时刷新柱状图和键盘视图
	void AdjustViews(Rect applkrect,int iLayoutMode,int y0,boolean bNoRefresh,boolean isFirstCreate){
		// On the first call (play panel margin still 0) the play and more panels are centred
		// vertically on the right edge. k2 is the share of the height left after the progress bar
		// that goes to the score; the rest splits into falling keys and a keyboard strip 4% of the
		// width tall. E.g. 2340x1080 with a 20 px bar in mode 1: score 530, keyboard 93, falling
		// keys 437.
		final LinearLayout  ll_linearLayout_SurfaceViewBarChart  = (LinearLayout) findViewById(R.id.ll_SurfaceViewBarChart);
		final LinearLayout  ll_linearLayout_FallingKeyView  = (LinearLayout) findViewById(R.id.ll_FallingKeyView);
		final FrameLayout   ll_linearLayout_KBView          = (FrameLayout  ) findViewById(R.id.ll_KBView);
		final LinearLayout  ll_linearLayout_GridView   = (LinearLayout  ) findViewById(R.id.LL_GridView);
		LinearLayout ll_linearLayout_pb                 = (LinearLayout ) findViewById(R.id.ll_pb);
		LinearLayout ll_linearLayout_ExerciseCtl        = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl);
		LinearLayout ll_linearLayout_ExerciseCtl_more   = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl_more);
		LinearLayout ll_linearLayout_BLUETOOTH          = (LinearLayout ) findViewById(R.id.ll_BLUETOOTH);
		LinearLayout ll_linearLayout_CLOSE              = (LinearLayout ) findViewById(R.id.ll_CLOSE);
		FrameLayout ll_linearLayout_Ctl_play            = (FrameLayout  ) findViewById(R.id.ll_Ctl_play);
		FrameLayout.LayoutParams ll_linearLayout_Ctl_play_lp = (FrameLayout.LayoutParams)ll_linearLayout_Ctl_play.getLayoutParams();
		FrameLayout ll_linearLayout_Ctl                 = (FrameLayout  ) findViewById(R.id.ll_Ctl);
		FrameLayout.LayoutParams ll_linearLayout_Ctl_lp = (FrameLayout.LayoutParams)ll_linearLayout_Ctl.getLayoutParams();

		int swidth                                   = applkrect.width();
		int sheight                                  = applkrect.height();
		int ll_linearLayout_ExerciseCtl_w               = ll_linearLayout_ExerciseCtl        .getWidth ();
		int ll_linearLayout_ExerciseCtl_h               = ll_linearLayout_ExerciseCtl        .getHeight();
		int ll_linearLayout_ExerciseCtl_more_h          = ll_linearLayout_ExerciseCtl_more   .getHeight();
		int ll_linearLayout_ExerciseCtl_more_w          = ll_linearLayout_ExerciseCtl_more   .getWidth ();
		if(ll_linearLayout_Ctl_play_lp.leftMargin== 0){//第一次进入
			ll_linearLayout_Ctl_play_lp.leftMargin       = swidth-ll_linearLayout_ExerciseCtl_w;
			ll_linearLayout_Ctl_play_lp.topMargin        = (int)((sheight-ll_linearLayout_ExerciseCtl_h)*0.5);
			ll_linearLayout_Ctl_play.setLayoutParams(ll_linearLayout_Ctl_play_lp);
			ll_linearLayout_Ctl_lp.topMargin             = (int)((sheight-ll_linearLayout_ExerciseCtl_more_h)*0.5);
			ll_linearLayout_Ctl.setLayoutParams(ll_linearLayout_Ctl_lp);
		}
		ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		ll_linearLayout_FallingKeyView     .setVisibility(View.VISIBLE);
		ll_linearLayout_KBView             .setVisibility(View.VISIBLE);
		ll_linearLayout_GridView.setVisibility(View.VISIBLE);
		ll_linearLayout_pb              .setVisibility(View.VISIBLE);
		ll_linearLayout_ExerciseCtl     .setVisibility(View.VISIBLE);
		ll_linearLayout_ExerciseCtl_more.setVisibility(View.VISIBLE);
		ll_linearLayout_BLUETOOTH       .setVisibility(View.VISIBLE);
		ll_linearLayout_CLOSE           .setVisibility(View.VISIBLE);

		// y0 is multiplied by 0, so only the mode picks k2: 0.999, 0.5 or 0.001. A missing
		// falling-key view forces mode 0.
		float k2 = 0.6f;
		int m_ibar = (mFallingKeyview == null ? 0 : iLayoutMode);
		m_ibar = (m_ibar % 3);
		if(m_ibar == 0){
			k2 = (0.999f     - y0*0.0f);
		}else if(m_ibar == 1){
			k2 = (0.5f        - y0*0.0f);
		}else if(m_ibar == 2){
			k2 = (1.0f/1000 - y0*0.0f);
		}

		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_ll_pb = new LinearLayout.LayoutParams(applkrect.width(), ll_linearLayout_pb.getHeight());
		ll_linearLayout_pb.setLayoutParams(lp_ll_pb);
		//*************************************************************************************************************************************************
		int avaible_bar_h = applkrect.height()-0-ll_linearLayout_pb.getHeight();
		int ppw      = ll_linearLayout_pb.getHeight();
		int bar_h_ = (int)(k2*avaible_bar_h); //乐谱视图所占高度

		// Keeps the score container at least 1 px tall.
		if(bar_h_ <    1) bar_h_ = 1;

		LinearLayout.LayoutParams lp_g = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
		ll_linearLayout_GridView.setLayoutParams(lp_g);
		//*************************************************************************************************************************************************
		float ph_ = avaible_bar_h*(1.0f-k2); //剩余给柱状图、下落键和键盘的高度
		// In mode 0 the remainder is about 1 px; it is raised to 2, and below 3 the bar chart is
		// hidden.
		bar_h_ = (int)ph_;
		if(bar_h_ < 2)bar_h_ = 2;
		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_f = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
		ll_linearLayout_SurfaceViewBarChart.setLayoutParams(lp_f);
		if(bar_h_ < 3){
		    ll_linearLayout_SurfaceViewBarChart.setVisibility(View.INVISIBLE);
		}else{
		    ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		}
		//*************************************************************************************************************************************************
		int wh_key = (int)(0.04*applkrect.width()); /*因为ph_可能很小*/
		if(wh_key > ph_)  wh_key = (int)ph_ ;

		if(mMyId==24.0)wh_key = (int)(wh_key*2.5);
		if(wh_key < 1)wh_key = 1;
		// Falling keys take what the keyboard leaves, at least 1 px.
		bar_h_ = (int)(ph_ - wh_key);
		if(bar_h_ < 0)bar_h_ = 0;
		if(bar_h_ ==  0)bar_h_ = 1;

		if(mFallingKeyview != null){
			LinearLayout.LayoutParams lp_FKV = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
			ll_linearLayout_FallingKeyView.setLayoutParams(lp_FKV);
			mFallingKeyview.Set(applkrect.width(),bar_h_);
		}
		if(ll_linearLayout_KBView != null){
			LinearLayout.LayoutParams lp_k = new LinearLayout.LayoutParams(applkrect.width(),wh_key);
			ll_linearLayout_KBView.setLayoutParams(lp_k);
		}
		// Refreshing redraws the bar chart and keyboard and asks the engine to redraw its bar
		// chart.
		if(!bNoRefresh){
		    ll_linearLayout_SurfaceViewBarChart.invalidate();
		    if(ll_linearLayout_KBView != null)
		    	ll_linearLayout_KBView.postInvalidate();

			ObEPianoAndroidJavaAPI.RefreshBarChart();
		}
		final PicView pv0 = pv[0];
	}
	//游戏控制布局：柱状图和下落键铺满窗口，隐藏其它控件（仅横屏）
	//bNoRefresh为false时刷新视图；mayAniInKB为true时在窗口下部显示键盘
	void ShowGameCtlLayout(Rect applkrect,int iLayoutMode,int y0,boolean bNoRefresh,boolean mayAniInKB){
        // Gives the whole window to the bar chart and falling keys and hides the score, progress
        // and button strips. Without the falling-key container it falls back to AdjustViews mode
        // 0, and in portrait it does nothing. With mayAniInKB the keyboard is shown with its top
        // margin at 75% of the height, e.g. 810 of 1080, set on the next main-thread turn.
        final LinearLayout  ll_linearLayout_SurfaceViewBarChart  = (LinearLayout) findViewById(R.id.ll_SurfaceViewBarChart);
        final LinearLayout  ll_linearLayout_FallingKeyView  = (LinearLayout) findViewById(R.id.ll_FallingKeyView);
        final FrameLayout   ll_linearLayout_KBView          = (FrameLayout  ) findViewById(R.id.ll_KBView);
        final LinearLayout  ll_linearLayout_GridView        = (LinearLayout ) findViewById(R.id.LL_GridView);
        LinearLayout ll_linearLayout_pb                 = (LinearLayout ) findViewById(R.id.ll_pb);
        LinearLayout ll_linearLayout_ExerciseCtl        = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl);
        LinearLayout ll_linearLayout_ExerciseCtl_more   = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl_more);
        LinearLayout ll_linearLayout_BLUETOOTH          = (LinearLayout ) findViewById(R.id.ll_BLUETOOTH);
        LinearLayout ll_linearLayout_CLOSE              = (LinearLayout ) findViewById(R.id.ll_CLOSE);

		if(ll_linearLayout_FallingKeyView == null){
			AdjustViews(applkrect,0,mY0,false,true);
			return;
		}else if(applkrect.width() < applkrect.height()){
			return;
		}

        ll_linearLayout_pb              .setVisibility(View.GONE);
        ll_linearLayout_ExerciseCtl     .setVisibility(View.INVISIBLE);
        ll_linearLayout_ExerciseCtl_more.setVisibility(View.INVISIBLE);
        ll_linearLayout_BLUETOOTH       .setVisibility(View.INVISIBLE);
        ll_linearLayout_CLOSE           .setVisibility(View.INVISIBLE);
        ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		// Without the falling-key view the score stays visible and no sizes change.
		if(mFallingKeyview == null) return;
		ll_linearLayout_GridView.setVisibility(View.GONE);
		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_f = new LinearLayout.LayoutParams(applkrect.width(),applkrect.height());
		ll_linearLayout_SurfaceViewBarChart.setLayoutParams(lp_f);
		//*************************************************************************************************************************************************
		if(ll_linearLayout_FallingKeyView != null){
			LinearLayout.LayoutParams lp_f1 = (LinearLayout.LayoutParams)ll_linearLayout_FallingKeyView.getLayoutParams();
			// New params are set only when the size differs, avoiding a layout pass when nothing
			// changed.
			if(lp_f1.width != applkrect.width() || lp_f1.height != applkrect.height()){
				lp_f1         = new LinearLayout.LayoutParams(applkrect.width(),applkrect.height());
				ll_linearLayout_FallingKeyView.setLayoutParams(lp_f1);
			}
		}
		//*************************************************************************************************************************************************
		if(ll_linearLayout_KBView != null){
			// Without the flag the keyboard is removed from layout entirely.
			if(!mayAniInKB)			ll_linearLayout_KBView.setVisibility(View.GONE);
			else{
				if(ll_linearLayout_KBView.getVisibility() != View.VISIBLE)
					ll_linearLayout_KBView.setVisibility(View.VISIBLE);
				mHandler.post(new Runnable(){
					public void run(){
						FrameLayout ll_KB      = (FrameLayout) findViewById(R.id.ll_KBView);
						ViewGroup.MarginLayoutParams LP_kb = (ViewGroup.MarginLayoutParams)ll_KB.getLayoutParams();
						LP_kb.leftMargin   = 0;
						LP_kb.rightMargin  = 0;
						LP_kb.topMargin    = (int)(applkrect.height()*0.75);
						LP_kb.bottomMargin = 0;
						ll_KB.setLayoutParams(LP_kb);
					}
				});

				String fn1 = getApplicationContext().getFilesDir()+"/drawable/keyboard.png";
				mKBview.setBackgroundImgById(R.drawable.keyboard);
			}
		}
		//*************************************************************************************************************************************************
		if(!bNoRefresh){
			ll_linearLayout_SurfaceViewBarChart.postInvalidate();
			if(ll_linearLayout_KBView != null)
				ll_linearLayout_KBView.postInvalidate();
			
			if(mFallingKeyview != null)
				mFallingKeyview.Set(applkrect.width(),applkrect.height());

			ObEPianoAndroidJavaAPI.RefreshGameCtl();
		}
	}

	void PlayMusic(int musicID,float fvolume,int mode){
		// Maps ids to asset files: 0 the logo sound, 3 and 4 short fail and ok sounds, 5 another
		// track, and 1, 2 and other ids background tracks. The player is reused: reset clears the
		// last source before the new asset is set. fvolume goes to both channels and mode -1
		// loops; IO errors are only printed.
		if(audioPlayer == null) audioPlayer = new MediaPlayer();
		String fn = "angrybirds2.mp3";

		if(musicID == 0) fn = "logo/logo1.mp3";
		else if(musicID ==1 || musicID ==2) fn = "angrybirds2.mp3";
		else if(musicID ==3) fn = "sound_short_fail1.mp3";
		else if(musicID ==4) fn = "sound_short_ok.mp3";
		else if(musicID ==5) fn = "bgm/xiaoyequ_sbt.mp3";
		else fn = "angrybirds1.mp3";
		File   sf = new File(fn);	
		if(sf.exists())
		{
			Log.d("WG", fn+" exists.");
		}
		try{
			audioPlayer.reset();
			AssetFileDescriptor af = getAssets().openFd(fn);
			audioPlayer.setDataSource(af.getFileDescriptor(), af.getStartOffset(),af.getLength());
			af.close();
			audioPlayer.prepare();
			audioPlayer.start();
			audioPlayer.setVolume(fvolume, fvolume);
			if(mode == -1)
				audioPlayer.setLooping(true);
			else
				audioPlayer.setLooping(false);
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	void FollowPlayPos(int lPageId   ,int wh ,int PageHeightCur,
			int offset1, int offset2,int bartop0,int barbottom0,int m_sta1,int bChangePageId){
		// Two cases. While the play band fits in the visible area, at most every 300 ms it
		// re-anchors on the page under the current scroll, e.g. scrollY 2250 with 1000 px pages
		// scrolls to page 2 at offset 250. Otherwise it scrolls page lPageId to offset1, unless
		// offset1 is 0 or the list is already there.
		int scrollY = getScrollY();
		long now = System.currentTimeMillis();
		if(barbottom0 - bartop0 < wh//演奏线的高度小于一屏
		&& bartop0 > scrollY
		&& barbottom0 < scrollY + wh
		&& m_sta1 != 1){
			if(now - FollowPlayPos_lasttick > 300/*两次调用间隔300毫秒*/){
				FollowPlayPos_lasttick = now;
				int playPageId = scrollY/PageHeightCur;
				offset_last     = scrollY % PageHeightCur;
				playPageId_last = playPageId;
				mScoreGridView.smoothScrollToPositionFromTop(playPageId, -offset_last, 15);
			}
		}else{//演奏线进入下一页
			View v = mScoreGridView.getChildAt(0);
			if (v == null)
				return;
			if(offset1 == 0 || (scrollY == lPageId * v.getHeight() + offset1))
				return;
			FollowPlayPos_lasttick = now;
			offset_last    = offset1;
			playPageId_last= lPageId;
			mScoreGridView.smoothScrollToPositionFromTop(playPageId_last, -offset_last, 15);
		}
	}
	/**
	 * 按回调数据中的页号和演奏线位置滚动乐谱
	 * @param data 回调数据
	 * @param offset 数据起始偏移
	 * @return 1
	 */
	int  ScrollPageEnc(final byte[] data,int offset){
        // Page id at +0, band top and bottom at +12 and +16, state at +24. The band is turned into
        // list coordinates, e.g. page 3, 1000 px pages and offset1 120 give a top of 3120.
        int lPageId      = getint(data,offset+0);
        int offset1      = getint(data,offset+12);
        int offset2      = getint(data,offset+16);
		final int ppw = PicViewHeightCur;
		int bartop0      = ppw*lPageId + offset1;
		int barbottom0   = ppw*lPageId + offset2;
		int m_sta1 =  getint(data,offset+24);
		// Nothing scrolls before the grid has a height.
		final int wh = mScoreGridView.getHeight();
		if (wh>0) {
			FollowPlayPos(lPageId, wh, PicViewHeightCur,
					offset1, offset2, bartop0, barbottom0, m_sta1, 0/*bChangePageId*/
			);
		}
		return 1;
	}
	public int getScrollY() {
	    // Approximate total scroll: first visible row times row height plus how far that row is
	    // scrolled off, e.g. row 2, height 1000, top -250 gives 2250; 0 with no children. This
	    // holds when all rows share one height.
	    View c = mScoreGridView.getChildAt(0);
	    if (c == null) {
	        return 0;
	    }
	    int firstVisiblePosition = mScoreGridView.getFirstVisiblePosition();
	    int top = -c.getTop();
	    return firstVisiblePosition*c.getHeight()+top;
	}

	/**
	 * 设置当前演奏位置的边框
	 */
	int SetPlayLineParam(int x1,int y1,int x2,int y2,int dtkColor,int ActiveByTimerOrPlay2){
		// Returns 0 for a negative page index or a page without a view, 1 after passing the values
		// on.
		if(x1<0)
			return 0;
		if(pv[x1]==null)
			return 0;
		pv[x1].SetPlayLineParam(x1,y1,x2,y2,dtkColor,ActiveByTimerOrPlay2);
		return 1;
	}

    /**
     * Records when the keyboard came online.
     */
    void StartWeakupTBKeyboard(){ mWeakupBluetoothTick = System.currentTimeMillis();}
    void viewDidUnloadWg(){
		// Stops the BLE loop, closes the engine and releases every page view; destroy closes the
		// engine again later.
		if(mBLEThread != null)mBLEThread.mRuning = false;

        ObEPianoAndroidJavaAPI.CloseianoLogicEngine();
        for(int i = 0; i < PicViewCount;i++)
            if(pv[i] != null)
                pv[i].release();
    }
    void   sendMessage_teachMode_Output()
    {
        // Posts the course and song ids with the Base64 handwriting from GenJsonOutput_teach;
        // failures are only logged.
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadTeachingData";
        HttpParams httpParams = new HttpParams();
        httpParams.put("id_course",String.valueOf(mCourseId));
        httpParams.put("id_course_song",String.valueOf(mTshongRecId));
        httpParams.put("music_source",String.valueOf(mSongId));
        httpParams.put("tagging",jsonString_Out_Teach);

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

    void   sendMessage_exerciseMode_Output()
    {
        // Sends every EXERCISE_PARAM value except practice_require, whose key practice1 is left
        // out, plus the raw playing data.
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadJobData";
        HttpParams httpParams = new HttpParams();

        String []sArrKey=new String []{
                "correct_rate",
                "leak_play"   ,
                "many_play"   ,
                "early_press" ,
                "late_press"  ,
                "early_pine" ,
                "late_pine" ,
                "num_keystrokes" ,
                "scores" ,
                "task_song" ,
                "practice1" ,
                "practice2" ,
                "practice3" ,
        };
        long   [] Exerciseparam    = new long   [EXERCISE_PARAM_BUTT];
        String []sArrVal=new String []{"","","","","","", "","","","","", "",""};
        for(int i = 0; i < EXERCISE_PARAM_BUTT; i++){
            Exerciseparam[i] = ObEPianoAndroidJavaAPI.GetExercisePara(i);
            sArrVal[i] = "" + Exerciseparam[i];
            if(i==EXERCISE_PARAM_practice_require)continue;
            httpParams.put(sArrKey[i],sArrVal[i]);
        }
        httpParams.put("playing_data",jsonString_Out_Exercise);
        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {
            @Override
            public void onSuccess(String strMsg) {
                Log.i("WG", "uploadJobData onSuccess: " + strMsg);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "uploadJobData onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }
        });
    }
    void sendMessage_hit_key_stats(int user_id,int music_source_,int key_number,int duration,int duration_valid){
        // Durations are divided by 1000, e.g. 125000 becomes 125, and key_number_error is sent as
        // 0.
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadLiveData";
        HttpParams httpParams = new HttpParams();
        httpParams.put("user_id",String.valueOf(user_id));
        httpParams.put("music_source",String.valueOf(music_source_));
        httpParams.put("duration",String.valueOf(duration / 1000));
        httpParams.put("duration_valid",String.valueOf(duration_valid / 1000));
        httpParams.put("key_number",String.valueOf(key_number));
        httpParams.put("key_number_error",String.valueOf(0));

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

    void   sendMessage_keyboardparam(long user_id,String bleKbParamsStr)
    {
        // Uploads the calibration text with the user id and the BLE address read from BtCap.
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=saveKeyboardParam";
        HttpParams httpParams = new HttpParams();
        httpParams.put("user_id",String.valueOf(user_id));
        httpParams.put("blemac",String.valueOf(BtCap.GetBLEMack()));
        httpParams.put("BleKbParamsStr",bleKbParamsStr);

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

	void sendMessage_SavePayRecord(long user_id,String appsrc,String sn,String payrecord){
		// On success the reply's sn goes to the engine with status 1; on HTTP failure status 0 and
		// no data. A reply without sn is only printed and the engine gets no answer.
		HttpParams cfg = new HttpParams();
		cfg.put("userid",String.valueOf(user_id));
		cfg.put("appsrc",appsrc);
		cfg.put("sn", sn);
		cfg.put("payrecord",payrecord);
		String SavePayRecordurl= "http://" + mAppServerIPPortStr + "/aigean?op=SaveUserPurchase";

		RxVolley.post(SavePayRecordurl, cfg, new HttpCallback() {
			@Override
			public void onSuccess(String result){
                try{
                    JSONObject obj1        = new JSONObject(result);
                    String sn = obj1.getString("sn");
                    ObEPianoAndroidJavaAPI.OnGetSavePayRecordAck(1, sn.getBytes());
                }catch(JSONException e){
                    e.printStackTrace();
                }
			}
			@Override
			public void onFailure(int errorNo, String strMsg) {
				Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
				Log.e("WG", "GetChargeConfig(), fail");
				ObEPianoAndroidJavaAPI.OnGetSavePayRecordAck(0, null);
			}
		});
	}
	//--------------------------------------------------------------------------------------------------


void sendMessage_PayPolicyReq(long pUserId,String paySrc,String[] iap_product_Arr,int iap_product_Count){
    
    // Sends products as f0 up to f(count-1); the engine gets chargeInfoInStringJson with status 1,
    // or status 0 on HTTP failure. A reply that fails to parse sends the engine nothing.
    String AppServerIP_PorgHttp = "http://" + mAppServerIPPortStr + "/aigean?op=GetChargeConfig";

    HttpParams params = new HttpParams();

    params.put("userid", String.valueOf(pUserId));
    params.put("appsrc", paySrc);
    for (int i=0; i<iap_product_Count; i++){
        params.put("f"+i, iap_product_Arr[i]);
    }
    
    RxVolley.post(AppServerIP_PorgHttp,params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {

            try {
                JSONObject json = new JSONObject(t);
                String chargeInfoInStringJson = json.getString("chargeInfoInStringJson");
                ObEPianoAndroidJavaAPI.OnGetChargeConfigAck(1, chargeInfoInStringJson.getBytes());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
         
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            Log.e("WG", "GetChargeConfig(), fail");
            ObEPianoAndroidJavaAPI.OnGetChargeConfigAck(0, null);
        }
    });   
}

void sendMessage_PayPolicyReq_xmq(long userid) {
    // Requests the pay policy with a JSON body; only an error reply (with retcode) produces
    // output, a toast with retmsg on the main thread.
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_out_trade_no = "{\"cmd\":\"AppPayPolicy\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\"}";
    params.putJsonParams(r_out_trade_no);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: "+t);
            wx_pay_query_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    try
                        {
                            String paystr = wx_pay_query_ret;
                            Log.e("WG", "get server pay query ret params:" + paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    if (json == null  ||  json.has("retcode") )
                                        {
                                            Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
                                            mHandler.post(new Runnable(){
                                                    public void run(){
                                                        try
                                                            {
                                                                Toast.makeText(mCtx, "返回错误"+json.getString("retmsg"),Toast.LENGTH_SHORT).show();
                                                            }
                                                        catch (JSONException e)
                                                            {
                                                                e.printStackTrace(); 
                                                            }
                                                    }
                                                });
                                        }
                                }
                            catch (JSONException e)
                                {
                                    e.printStackTrace(); 
                                }
                            
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                }
            }.start();
        }
        
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
        }
    });   
}

void sendMessage_PayInfoReq(long userid, String outTradeNo) {
    // Queries the stored trade number. Every path ends in exactly one OnPaySucess call: 1 when the
    // reply parses and has no non-null error field, 0 when it has one, fails to parse, or the
    // request fails.
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_out_trade_no = "{\"cmd\":\"AppPayQuery\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"out_trade_no\":\"" + outTradeNo
            + "\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\"}";
    params.putJsonParams(r_out_trade_no);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: "+t);
            wx_pay_query_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    int iPaySuccess = 0;
                    try
                        {
                            String paystr = wx_pay_query_ret;
                            Log.e("WG", "get server pay query ret params:" + paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    if (json != null){
                                        if (json.isNull("error")){
                                            iPaySuccess = 1;
                                        }
                                        // A parsed reply reports here and returns, skipping the
                                        // failure report below.
                                        ObEPianoAndroidJavaAPI.OnPaySucess(iPaySuccess, 0);
                                        return;
                                    }
                                }
                            catch (JSONException e)
                                {
                                }
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    // Reached after a parse failure or other exception, reporting failure.
                    ObEPianoAndroidJavaAPI.OnPaySucess(0, 0);
                }
            }.start();
        }
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
            ObEPianoAndroidJavaAPI.OnPaySucess(0, 0);
        }
    });   
}

void sendMessage_Pay(long userid, int totalFee, String productName) {
    // Clears the old trade number so a failed order cannot reuse it.
    mtrade_no = "";
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_pay = "{\"cmd\":\"APP_PAY\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"out_trade_no\":\"yes\",\"subject\":\"订单标题1-五线谱大师\",\"totalFee\":\"" + totalFee
            + "\",\"packType\":\"MON6\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\",\"body\":\"识谱游戏:" + productName+"\"}";
    params.putJsonParams(r_pay);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: " + t);
            wx_pay_content_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    try
                        {
                            String paystr = wx_pay_content_ret;
                            Log.e("get server pay params:",paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    // A reply without retcode is an order: out_trade_no is stored
                                    // in mtrade_no and the engine, and a PayReq built from the
                                    // reply's signing fields goes through api. The pay result
                                    // later arrives as a broadcast that MyReceiver passes to
                                    // OnWeixinPayResult.
                                    if (json!=null && !json.has("retcode") )
                                        {
                                            mtrade_no = json.getString("out_trade_no");
                                            // An empty trade number means the order cannot be
                                            // paid; the user is told and nothing is sent.
                                            if (mtrade_no.equals("")){
                                                mHandler.post(new Runnable(){
                                                        public void run(){
                                                            Toast.makeText(mCtx, "抱歉，暂不能支付", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                return;
                                            }
                                            //保存交易号
                                            ObEPianoAndroidJavaAPI.OnSaveWXTradeNo(mtrade_no.getBytes());
                                            
                                            //获取服务端签名信息
                                            PayReq req = new PayReq();
                                            req.appId = json.getString("appid");
                                            req.partnerId = json.getString("partnerid");
                                            req.prepayId = json.getString("prepayid");
                                            req.packageValue = json.getString("package");
                                            req.nonceStr = json.getString("noncestr");
                                            req.timeStamp = json.getString("timestamp");
                                            req.sign = json.getString("sign");
                                            Log.e("WG","api.sendReq(req), re:"+api.sendReq(req));
                                        }
                                    else
                                        {
                                            Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
                                            mHandler.post(new Runnable(){
                                                    public void run(){
                                                        try
                                                            {
                                                                Toast.makeText(mCtx, "返回错误"+json.getString("retmsg"),Toast.LENGTH_SHORT).show();
                                                            }
                                                        catch (JSONException e)
                                                            {
                                                                e.printStackTrace(); 
                                                            }
                                                    }
                                                });
                                        }
                                }
                            catch (JSONException e)
                                {
                                    e.printStackTrace(); 
                                }
                            
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                }
            }.start();
        }
        
        @Override
        public void onFailure (int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
            mHandler.post(new Runnable(){
                    public void run(){
                        Toast.makeText(mCtx, "服务器请求错误",Toast.LENGTH_SHORT).show();
                    }
                });
        }
    });    
}
void sendMessage_gamescore(){
		
		// Uploads the stored game result; the reply's numeric fields arrive as strings and are
		// converted before OnGameResult. A missing field ends the handler with the exception
		// printed and no result passed on.
		String AppServerIP_PorgHttp = "http://" + mAppServerIPPortStr + "/aigean?op=getGameScore";

		HttpParams params = new HttpParams();
		params.put("user_id", String.valueOf(mMyId));
		params.put("gameid", String.valueOf(mGameId));
		params.put("gamesubid", String.valueOf(mGameSubId));
		params.put("score", String.valueOf(mGameScore));
		params.put("duration", String.valueOf(mGameDuration));

		RxVolley.post(AppServerIP_PorgHttp,params, new HttpCallback() {
				@Override
				public void onSuccess(String t) {
					Log.i("WG", "onSuccess: "+t);

					try {
						JSONObject json = new JSONObject(t);
						int gameid = Integer.valueOf( json.getString("gameid") );
						int gamesubid = Integer.valueOf( json.getString("gamesubid") );

						int betterDurationCount = Integer.valueOf( json.getString("betterDurationCount") );
						int RecordCount = Integer.valueOf( json.getString("RecordCount") );
						int minduration = Integer.valueOf( json.getString("minduration") );
						int duration = Integer.valueOf( json.getString("duration") );
						int score = Integer.valueOf( json.getString("score") );

						ObEPianoAndroidJavaAPI.OnGameResult(gameid,gamesubid,betterDurationCount,RecordCount,minduration,duration,score);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int errorNo,String strMsg) {
					Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
				}
			});
        
	}
    void GenJsonOutput(int iOutputWhat){
        // Only teaching and exercise modes produce output.
        switch (iOutputWhat){
            case OPEN_MOD_TEACHING:
                GenJsonOutput_teach();
                break;
            case OPEN_MOD_EXERCICSE:
                GenJsonOutput_exercise();
                break;
        }
    }
    int GenJsonOutput_teach(){
        int iGridJsontDataLen[] = new int[1];
        // Serialises the handwriting; null means nothing to upload and returns 0.
        byte[] re = mScoreGridView.SerializeHw(iGridJsontDataLen);
        if (re == null){
            return 0;
        }
        jsonString_Out_Teach = Base64.encodeToString(re, Base64.DEFAULT);
        // Base64.DEFAULT breaks lines every 76 characters; the regex strips whitespace (and any
        // '*') so the value is a single line.
        jsonString_Out_Teach = jsonString_Out_Teach.replaceAll("[\\s*\t\n\r]", "");
        mUploadHttp_teachStatus = 0;
        sendMessage_teachMode_Output();
        return 1;
    }
    int GenJsonOutput_exercise(){
        // Uploads the engine's play data as UTF-8 text; null data returns 0 without uploading.
        byte[] buff = ObEPianoAndroidJavaAPI.GetUserPlayData();
        if (buff == null){
            Log.e("WG", "GenJsonOutput_exercise null data.");
            return 0;
        }
        try
            {
                jsonString_Out_Exercise = new String(buff, "utf-8");
            }
        catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        if (jsonString_Out_Exercise == null){
            Log.e("WG", "jsonString_Out is null, error.");
        }
        else{
            mUploadHttp_teachStatus = 0;
            sendMessage_exerciseMode_Output();
        }
        return 1;
    }
    int RenderViews(){
        // For each page: create the view, load its draw orders from the engine and drop its cached
        // bitmap; then redraw all pages and hand the array to the grid. RenderViews_post_done is
        // false while this runs.
        RenderViews_post_done = false;
        for (int i=0; i<PicViewCount; i++ ){
            Create_A_PV(mCtx,i,PicViewWidthOrg,PicViewHeightOrg,mBackGoundImgId);
            DrawAPicView_QueryDrawData(i);
            pv[i].RemoveCach();
        }
        
        RedrawAllPv(PicViewCount);
        if (mScoreGridView != null){
            mScoreGridView.SetPicView(pv,PicViewCount,PicViewWidthCur,PicViewHeightCur,ImgAndViewK);
            SetGridAdapter();	            
        }
        RenderViews_post_done = true;
        Log.e("WG","fresh PicView over.");
        
        return 1;
    }

    int RenderViews_DrawOnly(){
		// Redraw is posted so it runs on the main thread; the method returns 1 before the redraw
		// happens.
		mHandler.post(new Runnable(){
               @Override
               public void run(){
					RedrawAllPv(PicViewCount);
               }
           });
        
        Log.e("WG","fresh PicView over 2.");
        
        return 1;
    }

    void Create_A_PV(Context ctx, int pageId, int w, int h, int imgId){
        // Replaces any old view for the page; it takes lp from OnCreateView, which must have run
        // first.
        pv[pageId] = new PicView(ctx,mScoreGridView,BmpConfig,".png",mNoteImgSet,pageId,ImgAndViewK,PicViewWidthOrg,PicViewHeightOrg,ImgWidth1,ImgHeight1,-1,0);
        pv[pageId].SetObEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
        pv[pageId].setLayoutParams(lp);
    }

    void DrawAPicView_QueryDrawData(int iPageId){
        // Pages whose draw data is null or empty are skipped with a log and keep no draw data.
        byte[] drawoderset = ObEPianoAndroidJavaAPI.QueryDrawOderSet(iPageId);
        if( drawoderset == null ){
            Log.i("WG", "error, QueryDrawOderSet return null, idx:"+iPageId);
            return;
        }
        if( drawoderset.length <= 0 ){
            Log.e("WG", "error, QueryDrawOderSet drawoderset.length is 0, idx: "+iPageId);
            return;
        }
        pv[iPageId].SetDrawData(drawoderset);
    }
    public void SetGridAdapter(){
        // Columns are one page wide, so each grid row is one page.
        mScoreGridView.setAdapter(new AppsAdapter());
        mScoreGridView.  setColumnWidth(PicViewWidthOrg);
        mScoreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override 
                public void onItemClick(AdapterView<?> arg0, View arg1, int iPageId, long arg3) {
                    // The tap is turned into page units, then the engine is asked for the new
                    // mouse line and every page is updated.
                    mScale = (float)pv[iPageId].getWidth() / (float)PicViewWidthOrg;
                    if (iPageId < PicViewCount) {
                        System.out.println("onClick------->>iPageId: " + iPageId);
                        if (pv[iPageId].mScale > 0){
                            // curk converts view pixels to page units: e.g. mScale 1.0 with
                            // ImgAndViewK 0.5 gives 2, so a tap at x 300 becomes 150. When zoomed
                            // past 1, OffsetX is added before dividing.
                            float curk = pv[iPageId].mScale / ImgAndViewK;
                            if ( (pv[iPageId].mScale <= 1) ){
                                ObEPianoAndroidJavaAPI.OnMouseMove(iPageId, (int) (pv[iPageId].iXInPage / curk), (int) (pv[iPageId].iYInPage / curk));
                            }
                            else{
                                ObEPianoAndroidJavaAPI.OnMouseMove(iPageId, (int) ((pv[iPageId].iXInPage +pv[iPageId].OffsetX)/ curk), (int) (pv[iPageId].iYInPage / curk));
                            }

                        }
                        else{
                            System.out.println("setOnClickListener, error, pv["+iPageId+"].mScale is 0.");
                        }

                        
                    }//end if
                    // Expected as six ints: page, bar, x, y0, y1 and time-slice id. Every page's
                    // marker is reset, then only the page named in the first value gets the new
                    // one.
                    int[] MouseLinePara = ObEPianoAndroidJavaAPI.QueryMouseLine();
                    if (MouseLinePara.length != 6){
                        System.out.println("setOnClickListener, error, MouseLinePara.leng is "+MouseLinePara.length);
                    }
                    else{
                        for (int ii=0;ii<PicViewCount;ii++){
                            pv[ii].mMouseTimeSlice_iPageId = -1;
                        }
                        if ((MouseLinePara[0] >= 0 ) && (MouseLinePara[0] < PicViewCount)){
                            pv[MouseLinePara[0]].mMouseTimeSlice_iPageId = MouseLinePara[0];
                            pv[MouseLinePara[0]].mMouseTimeSlice_iBarId = MouseLinePara[1];
                            pv[MouseLinePara[0]].mMouseTimeSlice_xInPage = MouseLinePara[2];
                            pv[MouseLinePara[0]].mMouseTimeSlice_y0InPage = MouseLinePara[3];
                            pv[MouseLinePara[0]].mMouseTimeSlice_y1InPage = MouseLinePara[4];
                            pv[MouseLinePara[0]].mMouseTimeSlice_iTsId = MouseLinePara[5];
                        }
                        for (int ii=0;ii<PicViewCount;ii++){
                            pv[ii].postInvalidate();
                        }
                    }
                }
            });
		mScoreGridView.setWillNotDraw(false);
    }
    int LoadAPage(int idx, boolean force){
        // Loads the page, forced or not, and returns 1.
        pv[idx].LoadAPage(force);
        return 1;
    }
    void CachProcess(int idx){
        // Keeps bitmaps for the tapped page and its neighbours and releases the two just beyond.
        // E.g. idx 5 loads 4, 5 and 6 when missing or marked for redraw, and caches then clears 3
        // and 7. Nothing happens with no pages or when the last page has no view.
        if ( ! (PicViewCount > 0)){
            return;
        }
        if (pv[PicViewCount-1] == null){
            Log.e("WG", "adapter null pv[].");
            return;
        }
        for (int i=idx-2; (i<PicViewCount) && (i<=idx+2); i++ ){
            if (i<0){
                continue;
            }
            if ( (i>=idx-1) && (i<=idx+1)){
                if ( (pv[i].mBitmapPeer == null) || (pv[i].ReDraw == 1)){
                    LoadAPage(i,false);
                }
            }
            else{
                if (pv[i].mBitmapPeer != null){
                    if(pv[i].mDirty || (pv[i].IsCached() == 0)){
                        pv[i].Cach();
                    }
                    pv[i].setBackground(null);
                    pv[i].clear();
                }
            }
        }
    }


    
    void CachProcess_old(int ipageid){
        // Older variant: pages within one of ipageid load from cache or render and cache, and
        // every other loaded page is cached when dirty and cleared.
        if(PicViewCount <= 0)
            return;
        if(pv[PicViewCount - 1] == null){
            Log.e("WG", "adapter null pv[].");
            return;
        }
        for(int i=0; i<PicViewCount; ++i){
            if(i >= ipageid-1 && i <= ipageid +1){ //缓存前后三页
                if(pv[i].mBitmapPeer == null){
                    pv[i].LoadCach();
                    if(pv[i].mBitmapPeer == null){
                        pv[i].ReDraw = 1;
                        pv[i].render();
                        if(pv[i].mBitmapPeer == null){
                            Log.e("WG", "CachProcess() error.");
                            continue;
                        }
                        pv[i].Cach();
                    }
                    Log.d("WG", "LoadCach, pageid:" + pv[i].iPageId + ", r:" + 0);
                    BitmapDrawable bd = new BitmapDrawable(pv[i].mBitmapPeer);
                    pv[i].setBackground(bd);
                    pv[i].invalidate();
                    mScoreGridView.postInvalidate();
                }
            }else{
                if(pv[i].mBitmapPeer != null){
                    if(pv[i].mDirty){
                        pv[i].Cach();
                    }
                    pv[i].clear();
                }
            }
        }
    }
	
	public void DrawNumberedMuscialNation(int flag){}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) { 
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus){	
	        SetButtons();
	    }
	}
        
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
       super.onConfigurationChanged(newConfig);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    private void loadApps(){
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }
    
    @Override
    protected void onResume() { 		    		    
        // Re-hides the bars, clears the paused flag, wakes the keyboard and tells the engine it
        // runs in the foreground again.
        super.onResume();	
        //隐藏标题栏和状态栏
	        if (getWindow().getAttributes().flags != 66816) {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        } else {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
		setSystemUIVisible(false);
		mPaused = false;	
		if(BtCap != null)
		    BtCap.BTWakeup();
		ObEPianoAndroidJavaAPI.OnForgroundRun();
    }
    
    @Override
	protected void onPause() {
	    // Marks paused so audio BEGIN and sound-effect calls arriving afterwards leave output off,
	    // then stops playback and effects.
	    super.onPause();
	    Log.e("WG", "onpause 1");
	    mPaused = true;	
	    ObEPianoAndroidJavaAPI.OnBackgroundRun();
	    ObEPianoAndroidJavaAPI.OnStopButton();
	    if(audioPlayer != null){
	        audioPlayer.stop();
	    }
	    setSystemUIVisible(false);
	    Log.e("WG", "onpause end.");
    }
	
    @Override
	protected void onDestroy() {	
	    // Teardown happens in destroy; the Bluetooth helpers are closed after it, and ms[0] is
	    // cleared last.
	    super.onDestroy();
	    destroy();
	    if(BTDevice != null)
	        BTDevice.Close();
	    if(BtCap != null)
	        BtCap.Destroy();
	    setResult(RESULT_OK, new Intent()); 
	    ms[0] = null; //使无局部内存泄漏
	    System.gc();	 
    }
    
	public void destroy(){
	    // Order: unregister the receiver and cancel the timer so no more callbacks arrive, release
	    // media, stop and join the BLE, daemon and audio writer threads (each loop checks its
	    // mRuning flag), then release the track, close the engine, drop queued handler work and
	    // release the grid.
	    Log.i("WG", "MS destroy() enter.");
	    if(receiver != null){
	        unregisterReceiver(receiver); 
	        receiver = null;
	    }
	    if(timer != null)
	      timer.cancel();
        if(audioPlayer != null){
            audioPlayer.stop();
            audioPlayer.release();
        }
        
        if(audioRecord != null){
        	audioRecord.stop();
        	audioRecord.release();
        }
        
        if(mBLEThread != null){
        	mBLEThread.mRuning = false;
    	    try {
    	    	mBLEThread.join();
    			} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
        	mBLEThread = null;
        }
        
        if(BtDeamonThread != null){
        	BtDeamonThread.mRuning = false;
    	    try {
    	    	BtDeamonThread.join();
    			} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
        	BtDeamonThread = null;
        }
        Log.e("WG", "destroy 2");
        if(mWriteAudioDataThread != null){
        	mWriteAudioDataThread.mRuning = false;
    	    try {
    			// Thread.join returns at once for a thread that was never started.
    			mWriteAudioDataThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        }
        if(audioTrack != null)
            audioTrack.release();
        ObEPianoAndroidJavaAPI.OnStopButton();
	    if(mFallingKeyview != null)
	        mFallingKeyview.dealloc();
	    mFallingKeyview = null;
        Log.e("WG", "destroy 3");
        
	    isCLosing = true;
	    if(ObEPianoAndroidJavaAPI != null){
            ObEPianoAndroidJavaAPI.CloseianoLogicEngine();
            Log.i("WG", "CloseEngine().");
	    }
        ObEPianoAndroidJavaAPI = null;
        Log.e("WG", "destroy 4");
        if(mAdjustHandler != null)
            mAdjustHandler.removeCallbacksAndMessages(null);
        mAdjustHandler = null;
	    if(mHandler != null)
	        mHandler.removeCallbacksAndMessages(null);
	    mHandler = null;
	    
	    if(mScoreGridView != null)
    		mScoreGridView.Release();
	    
	    setSystemUIVisible(false);
        Log.i("WG", "MS destroy() over.");
	}
	int initAudioUnit(){   
        // Builds the output track once. E.g. a 7680-byte minimum buffer at 16000 Hz stereo gives
        // 7680*1000/16000/2 = 240 ms, minus 100 gives 140 ms. Any channel count other than 1 or 2
        // returns 0 without a track.
        if(audioTrack != null)
            return 1;
        if(AudioChannels == 1)
            AudioChannelsType = AudioFormat.CHANNEL_OUT_MONO;
        else if(AudioChannels == 2)
            AudioChannelsType = AudioFormat.CHANNEL_OUT_STEREO;
        else{
            Log.i("WG", "Error, AudioChannels:"+AudioChannels);
            return 0;
        }       
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(	
               SAMPLE_RATE,    
               AudioChannelsType,   
               AudioFormat.ENCODING_PCM_16BIT  
             );  
		audioTrackBufferDelay = bufferSizeInBytes * 1000 / SAMPLE_RATE / AudioChannels;//ms
		audioTrackBufferDelay -= 100;
		audioTrackBufferDelay = Math.max(audioTrackBufferDelay, 0);
		audioTrackBufferDelay = Math.min(audioTrackBufferDelay, 250);
        audioTrack=new AudioTrack( AudioManager.STREAM_MUSIC,   
                       SAMPLE_RATE,  
           AudioChannelsType,   //CHANNEL_OUT_STEREO，双声道 ,CHANNEL_OUT_MONO 单声道
           AudioFormat.ENCODING_PCM_16BIT,
           bufferSizeInBytes,  
           AudioTrack.MODE_STREAM);
		// The writer thread starts together with the track, the only time this body runs.
		mWriteAudioDataThread.start();
		return 1;
	}
	
	int FeedAudioData(int TotalSize, short[] Buf){
        // Queues samples only while audio is playing; returns the count queued or 0.
        if(audioPlaying == false){
            Log.d("WG", "(!Audio not Playing).");
            return 0;
        }
        return mWriteAudioDataThread.BufAudioData(TotalSize, Buf);
	}
	public int startaudio(){
        // Returns 1 if recording is already on and 0 without microphone permission; the recorder
        // is created and started on the first call.
        if(isRecording){
        	Log.i("MusicScore", "already starting, stop first.");
        	return 1;
        }
        if(CheckAPermission(android.Manifest.permission.RECORD_AUDIO) == 0){
        	Log.i("MusicScore", "error, permission.RECORD_AUDIO not open.");
        	return 0;
        }
        
        isRecording=true;
        if(audioRecord == null){	        
            minBufferSize=AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncodeing);
            Log.i("Keys", "-----minBufferSize--is:"+minBufferSize+" frequency:"+frequency+" audioEncodeing"+audioEncodeing);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,frequency,channelConfiguration,audioEncodeing,minBufferSize);
            audioRecordBuf = new short[minBufferSize*2];
            audioRecord.startRecording();
        }
        return (1);
	}
    int getIntParam(byte[] pInBuffer, int[] pInBufferIndex, int[] ret){
    	// Layout: 0x5A, 0x01, four bytes not read here, then the int at +6. E.g. 10 27 00 00 there
    	// gives 10000 and moves the index 10 bytes. Returns 1 or 2 on a tag or type mismatch,
    	// leaving the index unchanged.
    	if(pInBuffer[pInBufferIndex[0]] != 0x5A)
    		return 1;
    	if(pInBuffer[pInBufferIndex[0]+1] != 0x01)
    		return 2;
    	ret[0] = pInBuffer[pInBufferIndex[0]+6+0] & 0x000000FF | ((int)(pInBuffer[pInBufferIndex[0]+6+1]) << 8) & 0x0000FF00 | ((int)(pInBuffer[pInBufferIndex[0]+6+2]) << 16) & 0x00FF0000 | ((int)(pInBuffer[pInBufferIndex[0]+6+3]) << 24) & 0xFF000000;
    	pInBufferIndex[0] += 6+4;
    	return 0;
    }
    int getStrParam(byte[] pInBuffer, int[] pInBufferIndex, int MaxLen, byte[] pStr, int[] pStrLen){
    	// Layout: 0x5A, 0x02, a 4-byte length at +2, then the bytes at +6. At most MaxLen-1 bytes
    	// are copied followed by a zero, so pStr needs MaxLen bytes. Returns 1 or 2 on a tag or
    	// type mismatch, leaving the index unchanged.
    	if(pInBuffer[pInBufferIndex[0]] != 0x5A)
    		return 1;		
    	if(pInBuffer[pInBufferIndex[0]+1] != 0x02)
    		return 2;
    	int len = getint(pInBuffer, pInBufferIndex[0]+2);
    	int copyLen = Math.min(MaxLen-1, len);
    	int i;
    	for(i=0; i<copyLen; ++i)
    		pStr[i] = pInBuffer[pInBufferIndex[0]+6+i];
    	pStrLen[0] = i-1;
    	pStr[i] = 0;
    	// Skips the whole parameter, not only the copied part.
    	pInBufferIndex[0] += 6+len;
    	return 0;
    }

    void setushort(byte[] pInBuffer, int pInBufferIndex, int sh){
    	// Writes the low 16 bits little-endian, e.g. 0x1234 as 34 12.
    	pInBuffer[pInBufferIndex+0] = (byte)(((int)sh) & 0xFF);
    	pInBuffer[pInBufferIndex+1] = (byte)((((int)sh)>>8) & 0xFF);
    }
    void setint(byte[] pInBuffer, int pInBufferIndex, int sh){
    	// Little-endian 32-bit write, e.g. 10000 as 10 27 00 00.
    	pInBuffer[pInBufferIndex+0] = (byte)(((int)sh) & 0xFF);
    	pInBuffer[pInBufferIndex+1] = (byte)((((int)sh)>>8) & 0xFF);
    	pInBuffer[pInBufferIndex+2] = (byte)((sh>>16) & 0xFF);
    	pInBuffer[pInBufferIndex+3] = (byte)((sh>>24) & 0xFF);
    }
    int getushort(byte[] pInBuffer, int pInBufferIndex){
    	int ret;
    	// Unsigned 16-bit little-endian read, e.g. FF FF gives 65535.
    	ret = ((int)pInBuffer[pInBufferIndex] & 0xFF) | ((int)((int)pInBuffer[pInBufferIndex+1] << 8) & 0xFF00);
    	return ret;
    }
    short getshort(byte[] pInBuffer, int pInBufferIndex){
    	short ret;
    	// Signed 16-bit little-endian read, e.g. FF FF gives -1; used for audio samples.
    	ret = (short)((int)pInBuffer[pInBufferIndex] & 0xFF | ((int)pInBuffer[pInBufferIndex+1] << 8) & 0xFF00);
    	return (ret);
    }
    byte getbyte(byte[] pInBuffer, int pInBufferIndex){
    	return (pInBuffer[pInBufferIndex]);
    }
    int getint(byte[] pInBuffer, int pInBufferIndex){
    	int ret;
    	// Signed 32-bit little-endian read; each byte is masked to stop sign extension, e.g. FF FF
    	// FF FF gives -1 and 10 27 00 00 gives 10000.
    	ret = ((int)(pInBuffer[pInBufferIndex+0]) & 0x0FF) | (((int)(pInBuffer[pInBufferIndex+1]) << 8) & 0x0FF00) | 
    		   (((int)pInBuffer[pInBufferIndex+2] << 16) & 0x0FF0000) | ((int)(pInBuffer[pInBufferIndex+3] << 24) & 0xFF000000);
    	return ret;
    }
    void SetZero(byte[] pOut, int IndexOut, int len){
    	int i;
    	// Zeroes len bytes from IndexOut.
    	for(i=0; i<len; ++i){
    		pOut[IndexOut+i] = (byte)0;
    	}
    }
    public void AddItem(byte[] pOut, byte[] pInBuffer, int BufLen, int iPackageDestLen){
        // Copies min(source length, BufLen) bytes and zero-fills the rest of the BufLen slot, e.g.
        // 3 bytes into an 8-byte slot add 5 zeros.
        int i = Math.min(pInBuffer.length, BufLen);
        System.arraycopy(pInBuffer, 0, pOut, iPackageDestLen, i);
        SetZero(pOut, iPackageDestLen+i, BufLen - i);
    }
    short[] byte2shortarray(byte[] bytedata, int iIndex, int len){
    	short[] ret;
    	// len is in bytes; below 2 gives null, and an odd length drops the last byte, e.g. 7 gives
    	// 3 shorts.
    	if(len < 2)
    		return null;
    	len /= 2;
    	ret = new short[len];
    	for(int i=0; i<len; ++i){    		
    		ret[i] = getshort(bytedata, iIndex + (i<<1));
    	}
    	return ret;
    }
    int[] short2intarray(short[] bytedata, int iIndex, int len){
    	int[] ret;
    	// Joins short pairs into ints with the first as the low half, e.g. 0x1234 then 0x0001
    	// gives 0x00011234; len counts shorts.
    	if(len < 2)
    		return null;
    	len /= 2;
    	ret = new int[len];
    	for(int i=0; i<len; ++i){    		
    		ret[i] = (bytedata[iIndex+(i<<1)] & 0xFFFF) | (bytedata[iIndex+(i<<1)+1] << 16);
    	}
    	return ret;
    }
    
    int Int2Byte(int int_data, byte[] byte_data)
    {
        // Little-endian write into the first four bytes; returns 4.
        byte_data[0] = (byte) (int_data & 0xFF);
        byte_data[1] = (byte) ((int_data >> 8) & 0xFF);
        byte_data[2] = (byte) ((int_data >> 16) & 0xFF);
        byte_data[3] = (byte) ((int_data >> 24) & 0xFF);
        return 4;
    } 
    
    
    // 监听手机返回按钮事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the goodbye toast and finishes 1500 ms later with the exit broadcast; the key
        // is not passed to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	toast_fix("Bye! 欢迎再来...");
        	mHandler.postDelayed(
   	                   new Runnable() {
    		               @Override
    		               public void run() {
    		            	   Intent mIntent = new Intent();
    	        	            setResult(RESULT_OK, mIntent);  
    	        			   finish();
    	        			   sendBroadcast_exitapp(0);
    		               }
    		           },
    		           1500);
			   return false;
        }
        return super.onKeyDown(keyCode, event);
    }	
 
    
	private void sendBroadcast_BTLost(){
        // Sends one of the actions MyReceiver is registered for.
        final Intent intent2=new Intent();	     
		intent2.setAction(".BLUETOOTHLOST");	
		sendBroadcast(intent2);	
	}
	private void sendBroadcast_BTOnline(){
        final Intent intent2=new Intent();	     
		intent2.setAction(".BLUETOOTHONLINE");	
		sendBroadcast(intent2);	
	}
	
	
	public static Bitmap zoomBitmap(Bitmap bitmap,int w,int h){
        // Scales by separate factors on each axis, e.g. 200x100 to 100x100 uses 0.5 and 1.0, so
        // the aspect ratio can change.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float)w / width);
        float scaleHeight = ((float)h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newbmp;
    }
	
	public String readSharedPreferences_BTMAC(Context context){
		// Returns the "NULL" marker when no keyboard address was saved.
		SharedPreferences sharedPreferences=context.getSharedPreferences( "preferences",Activity.MODE_PRIVATE);
		String ret = sharedPreferences.getString("LastBTMAC","NULL");
		return ret;
	}
	public int saveSharedPreferences(Context context, String rLastBTMAC){
		// commit writes synchronously and returns whether it succeeded; the result becomes 1 or 0.
		SharedPreferences sharedPreferences= context.getSharedPreferences("preferences", Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor =sharedPreferences.edit();//获取编辑器
		editor.putString("LastBTMAC",rLastBTMAC);
		if(editor.commit()){//提交修改
			Log.i("通知：", "保存成功！");
			return 1;
		}else{
			Log.i("通知", "保存失败！");
			return 0;
		}
	}
	void SleepBlueToothKeyboard(){}
	void WeakupBlueToothKeyboard(){}
	void keyboardtest(){}
	int ConnectBT(String Mac){
		// A positive result means connected; the address is then saved so the daemon reconnects to
		// it.
		int iret = BtCap.ConnectBT(Mac);
	    if(iret > 0){
	    	BtCap.LastBTMAC = Mac;
	    	BtCap.saveSharedPreferences(getApplicationContext());
	    }
	    return iret;
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the overlay-permission screen; the result is only reported by toast.
        if (requestCode == 100 ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(this)) {
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
                    mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    mParams.format = PixelFormat.RGBA_8888;
                    Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被接纳", Toast.LENGTH_SHORT).show();
                } else {
                	Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝", Toast.LENGTH_SHORT).show();
                }
            }
        }
		setSystemUIVisible(false);
    }
	private int OnWeixinPayResult(int ret){
		// Whatever code arrives, the server is asked for the real status of the stored trade
		// number.
		Log.e("WG", "OnWeixinPayResult: " + ret);
		sendMessage_PayInfoReq(mMyId, mtrade_no);
		return 1;
	}
	void startScanClick(){}
	void BTRetry(){
		// BTDevice has to be created before this is called.
		BTDevice.doDiscovery();
	}
	/**
	 * Collects classic Bluetooth discovery results. Its run is empty, so work happens in
	 * doDiscovery and in onReceive, which MyReceiver forwards; the constructor routes ACTION_FOUND
	 * and DISCOVERY_FINISHED to the given receiver.
	 */
	public class BTDeviceListActivity extends Thread {
	    // Debugging
	    private static final String TAG = "DeviceListActivity";
	    private static final boolean D = true;    
	    // Member fields
	    private BluetoothAdapter mBtAdapter;
	    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	    private ArrayAdapter<String> mNewDevicesArrayAdapter;
	 
	    // Member fields
	    public String EXTRA_DEVICE_ADDRESS = "设备地址";
	    String mBluetoothMACS = "";  
	    boolean mDiscovering = false;
	    public List<String> mBTMacs = new ArrayList<String>();
	    public BTDeviceListActivity(Context con, BroadcastReceiver receiver){	       	    	
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);            
            con.registerReceiver(receiver, filter);

            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            con.registerReceiver(receiver, filter);                    

            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBtAdapter == null)
            	Log.e("WG", "mBtAdapter is null.");
	    }
	    public String GetBTMac(int iFindIndex){
	        // Returns null when the index is past the collected addresses.
	        if(mBTMacs.size() == 0)
	            return null;
	        if(mBTMacs.size() < iFindIndex + 1) //不够。
	            return null;
	        return mBTMacs.get(iFindIndex);
	    }
        public void doDiscovery() {
            // A running discovery is not restarted; the flag clears on DISCOVERY_FINISHED or
            // Close.
            if(mDiscovering)
                return;
            mDiscovering = true;                  
            if (D)
            	Log.d(TAG, "doDiscovery()");
            Log.e("WG", "查找蓝牙设备中...");   
            mBluetoothMACS="";
            mBTMacs.clear();
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();                  
        }
    public int Close(){
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }  
        mDiscovering = false;
        return 1;
    }
    public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();	    
	    // Every found device is logged into mBluetoothMACS; only devices with one of the two
	    // listed names are kept as candidates.
	    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
           BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);           
	       String DeviceAddress = device.getName();
	       if(DeviceAddress == null)
		   	   DeviceAddress = "None";
    	       Log.e("WG", "Bluetooth found: " + DeviceAddress + " : " + device.getAddress());   
	       mBluetoothMACS += DeviceAddress + " : " + device.getAddress() + "\r\n";   
	       if(DeviceAddress.equals("月白钢琴") || DeviceAddress.equals("PW0316"))	           
	    		mBTMacs.add(device.getAddress());	       
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
    		// The finish event shows the full list and allows the next doDiscovery.
    		Log.e("WG", "Bluetooth discover over. list: \r\n" + mBluetoothMACS);    		
    		Toast.makeText(MusicScore.this, "蓝牙列表：" + mBluetoothMACS, Toast.LENGTH_SHORT).show(); 
    		mDiscovering = false;
        }

	}    
    @Override
    public void run(){}
	}
	
	 
	/**
	 * Forwards BLE bytes to the engine off the caller's thread, batching whatever arrived since
	 * the last pass.
	 */
	class CBLEThread extends Thread{
		boolean mRuning = true;
	    private ReentrantLock mBLEMutex = new ReentrantLock();
		final int mDataMaxLen = 5000;
	    byte[] mData = new byte[mDataMaxLen];
	    int mDataLen = 0;	    
	    void CachData(byte[] InBuf){
	        // A chunk that would reach the 5000-byte limit is dropped whole, e.g. 4990 bytes held
	        // plus 20 new.
	        if(mDataLen + InBuf.length >= mDataMaxLen){
	            Log.e("WG", "BLE CachData() error, overflow.");
	            return;
	        }
	        mBLEMutex.lock();
	        System.arraycopy(InBuf, 0, mData, mDataLen, InBuf.length);
	        mDataLen += InBuf.length;
	        mBLEMutex.unlock();
	    }
		@Override
		public void run() {
		    // Sleeps 1 ms while empty; otherwise takes the whole buffer under the lock and resets
		    // its length, so bytes arriving during the engine call go into a fresh batch.
		    while(mRuning){
		        if(mDataLen == 0){
		            try{
		            	sleep(1);
		            	} catch(InterruptedException e){
		        	e.printStackTrace();
		            }
		            continue;
		        }
		        byte[] cach = null;          
		        mBLEMutex.lock();
		        cach = new byte[mDataLen];
		        System.arraycopy(mData, 0, cach, 0, mDataLen);
		        mDataLen = 0;             
		        mBLEMutex.unlock();
	        
	            if(!mRuning)
		            break;
	            if(cach != null)
	                ObEPianoAndroidJavaAPI.OnBLEMsg(cach);
	    	}
		}
	};
	



    /**
     * Handles one UDP request off the receive loop: setparams copies the packet bytes so the
     * receiver can reuse its buffer, and run passes them through OCCall and sends back the header
     * with the return value at offset 4.
     */
    class CJNICallProcessThread extends Thread {

        byte[] Udpdata;
        InetAddress address;
        int peerport;
        DatagramSocket socket;
        boolean mysocket = false;
        int udplen = 0;
        byte[] OCCalloutBytes = null;

        public void run() {
            ProccessUdpPkt(
                    address,
                    peerport,
                    Udpdata,
                    udplen
            );
        }

        public int setparams(DatagramSocket socket, InetAddress address, int peerport, byte[] udpdata, int udplen) {
            // With no socket, a new one on a free port goes into mSocket and mysocket marks it for
            // closing after the reply.
            this.socket = socket;

            if (this.socket == null) {
                this.mysocket = true;
                try {
                    mSocket = new DatagramSocket(0);
                } catch (IOException e1) {

                    e1.printStackTrace();
                    Log.e("MusicScore", "create socket error.");
                }
            }
            this.address = address;
            this.peerport = peerport;
            Udpdata = new byte[udplen];
            System.arraycopy(udpdata, 0, this.Udpdata, 0, udplen);
            this.udplen = udplen;
            return 1;
        }

        public int ProccessUdpPkt(
                InetAddress address,
                int peerport,
                byte[] data,
                int length
        ) {
            // retmax at offset 12 sizes the reply, clamped to 0..MAX_JNI_UDP_RETURN_LEN. The reply
            // buffer starts with a copy of the request's first 16 bytes, gets the return value at
            // offset 4, and is sent at the shorter of its length and 16 plus the returned payload
            // length.
            int[] RetUDPPktLen = new int[1];
            RetUDPPktLen[0] = 0;
            int retmax = 0;
            // Packets shorter than 16 bytes carry no size field and get retmax 0.
            if (length >= 16) {
                retmax = getint(data, 12);
            }
            if (retmax > MAX_JNI_UDP_RETURN_LEN) {
                Log.e("WG", "retMaxBytes is too bit, error, :" + retmax);
                retmax = MAX_JNI_UDP_RETURN_LEN;
            }
            if (retmax < 0) {
                Log.e("WG", "retMaxBytes is negative, error, :" + retmax);
                retmax = 0;
            }
            OCCalloutBytes = new byte[retmax + 16];
            System.arraycopy(data, 0, OCCalloutBytes, 0, Math.min(length, 16));
            int ret = MusicScore.OCCall(0, length, data, RetUDPPktLen, OCCalloutBytes);
            setint(OCCalloutBytes, 4, ret);
            int retlen = RetUDPPktLen[0] + 16;
            if (OCCalloutBytes.length < retlen) {
                Log.e("WG", "OCCall, OCCalloutBytes.length: " + OCCalloutBytes.length + " < retBytes: " + retlen);
            }
            UdpSend(address, peerport, OCCalloutBytes, Math.min(OCCalloutBytes.length, retlen));
            if (mysocket) {
                mSocket.close();
            }
            return 1;
        }

        public void UdpSend(InetAddress address, int port, byte[] data, int size) {
            // Sends through the socket given in setparams; with none, nothing is sent.
            DatagramPacket packet;
            try {
                packet = new DatagramPacket(data, size, address, port);
                if (socket != null)
                    socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one page with force on its own thread.
     */
    class CThreadLoadAPage extends Thread {
        private int mPageId = 0;

        public CThreadLoadAPage(int pageId) {
            mPageId = pageId;
        }

        @Override
        public void run() {
            LoadAPage(mPageId, true);
        }

    }

    /**
     * Its Handler is built on the thread that creates the Downloader, the main thread when reached
     * from onCreate through playsong, so mUpdateUI runs there.
     */
    public class Downloader {
        private Runnable getFileCloudTask;


        boolean mKill = false;
        private Handler mHandler = new Handler();
        float mApkDownloadRate = 0;
        final Runnable mUpdateUI = new Runnable() {
            public void run()
            {
                // Updates the dialog text; at 100% and not cancelled it closes the dialog, starts
                // the engine and readies the buttons, the same steps playsong takes for a file
                // already present.
                int rate = (int ) mApkDownloadRate;
                if (progressDialog != null) {
                    progressDialog.setMessage("   下载中，完成 " + rate + "%   ");

                    if (rate >= 100 && !mKill) {
                        stopProgressDialog();
                        OnCreate();
                        SetButtonsEnable(true);
                        SetButtonsWhenScoReady();

                    }
                }

            }
        };

        private CustomProgressDialog progressDialog = null;

        private int dialogType_Search = 1;
        private int dialogType_Download = 2;

        /**
         * Starts the download on a named thread, shows the dialog at once and returns 0. A failed
         * download toasts a network error and finishes the activity.
         */
        private int getFileFromCloud(String url, final String localDir, final String filename) {
            final String urlFinal = url;

            getFileCloudTask = new Runnable() {

                public void run() {
                    String localDir0 = getApplicationContext().getFilesDir() + "/";
                    File dir = new File(localDir0);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    localDir0 += File.separator;

                    // The final path is the files directory, a separator and the file name.
                    DlFileName = localDir0 + filename;
                    int ret = doNetGetScoreFileFromCloud(urlFinal, localDir0, filename);
                    if (ret <= 0) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                toast_fix("网络链接错误");
                            }
                        });
                        MusicScore.this.finish();
                    }
                }
            };
            new Thread(null, getFileCloudTask, "getScoreFileCloudTask").start();
            startProgressDialog(dialogType_Download);
            return 0;
        }

        private int doNetGetScoreFileFromCloud(String url, String localDir, String filename) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            int ret = httpDownload_notify(url, localDir, filename);
            return ret;

        }

        /**
         * Deletes any old copy and streams the URL into localpath plus localname in 1 KB reads,
         * posting progress after each. A cancel sets mKill and stops the loop, leaving a partial
         * file. Returns 1 on completion and 0 on any exception.
         */
        public int httpDownload_notify(String urlResolved, String localpath, String localname) {
            Log.i("MusicScore", "url=" + urlResolved + "\nlocalpath=" + localpath);
            File localDir = new File(localpath);

            if (!localDir.exists() && !localDir.isDirectory()) {
                Log.i("MusicScore","localDir=不存在");
                localDir.mkdir();
            }else{
                Log.i("MusicScore","localDir=已存在");
            }
            File localfile = new File(localpath + localname);
            if (localfile.exists()) {
                localfile.delete();
            }


            try {
                URL url = new URL(urlResolved);
                URLConnection con = url.openConnection();
                if (con != null) {
                    int length = con.getContentLength();
                    System.out.println("长度 :" + length);
                    InputStream is = con.getInputStream();
                    byte[] bs = new byte[1024];
                    OutputStream os = new FileOutputStream(localpath + localname);
                    int curlen = 0;
                    int len;
                    while ((len = is.read(bs)) >= 0) {
                        if (mKill) {
                            break;
                        }
                        curlen += len;
                        os.write(bs, 0, len);

                        // Progress is a whole percentage of the content length. For example, 512
                        // of 2048 bytes gives 25. When the server gives no length,
                        // getContentLength is -1 and the result is negative, so it is clamped to
                        // 0 until the end of the file gives 100.
                        mApkDownloadRate = (int) (((float) curlen / (float)
                                length) * 100);
                        if (mApkDownloadRate < 0) {
                            mApkDownloadRate = 0;
                        }

                        mHandler.post(mUpdateUI);
                    }
                    os.close();
                    is.close();
                    // With an unknown length, 100 is posted only once the stream ends.
                    if (length < 0) {
                        mApkDownloadRate = 100;
                        mHandler.post(mUpdateUI);
                    }
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return 1;

        }

        private void startProgressDialog(int type) {
            // Creates the dialog once; cancelling it sets mKill, so the download stops and
            // mUpdateUI does not start the engine.
            Log.i("MusicScore", "startProgressDialog------done------");



            if (progressDialog == null) {
                progressDialog = CustomProgressDialog.createDialog(mCtx);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mKill = true;
                        Toast.makeText(mCtx, "已取消下载，播放结束.", Toast.LENGTH_SHORT).show();
                    }
                });
            }


            if (type == dialogType_Search) {
                progressDialog.setMessage("查找中...");
            } else if (type == dialogType_Download) {
                progressDialog.setMessage("下载中...");
            }

            progressDialog.show();
        }

        private void stopProgressDialog() {
            // Dismisses and drops the dialog so the next start makes a fresh one.
            Log.i("MusicScore", "stopProgressDialog------done------");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    /**
     * Runs every 20 ms on the Timer thread; view changes go through mHandler.
     */
    class TimerTask1 extends TimerTask {
        private String jobName = "";
        int times = 0;
        FrameLayout fl = null;
        FrameLayout fl_play = null;
        FrameLayout.LayoutParams fp;
        FrameLayout.LayoutParams fp_play;

        public TimerTask1(String jobName) {
            this.jobName = jobName;
        }

        @Override
        public void run() {
            times++;
            long tick2 = System.currentTimeMillis();
            // Scroll replay continues for 2000 ms after the last scroll parameters and stops once
            // closing starts.
            if (!isCLosing && (tick2 - mFollowYParam_tick) < 2000) {
                ScrollPageEnc(mFollowYParam, 0);
            }


            // Every 50 ticks (one second) one delayed wakeup is spent; on other multiples of 5
            // (every 100 ms) the toolbar moves one step.
            if (times % 50 == 0) {
                if (gDelayBTWakeupTimeLeft > 0) {
                    gDelayBTWakeupTimeLeft--;
                    BtCap.BTWakeup();
                }
            } else if (times % 5 == 0) {
                if (mToolBarMoreAnimating) {
                    ToolBarMoreAnimate();
                }
            }

            // Progress is posted only on change.
            if (mProgress_last != mProgress) {
                mProgress_last = mProgress;
                mHandler.post(new Runnable() {
                    public void run() {
                        pb.setProgress(mProgress);
                    }
                });
            }
        }

        void ToolBarMoreAnimate() {
            // Moves the more panel 30 px per step toward mToolBarMoreDstX and clamps the last
            // step, e.g. from 2340 to 1940 it takes 13 steps of 30 and one of 10. The play panel
            // follows, kept just to the left of it. Reaching the target clears
            // mToolBarMoreAnimating.
            fl = (FrameLayout) findViewById(R.id.ll_Ctl);
            fl_play = (FrameLayout) findViewById(R.id.ll_Ctl_play);

            if (fl == null) {
                return;
            }

            fp = (FrameLayout.LayoutParams) fl.getLayoutParams();
            fp_play = (FrameLayout.LayoutParams) fl_play.getLayoutParams();
            int dx = fp.leftMargin;
            if (dx != mToolBarMoreDstX) {
                int step = 30;
                if (dx < mToolBarMoreDstX) {
                    if ((dx + step) >= mToolBarMoreDstX) {
                        step = mToolBarMoreDstX - dx;
                    }
                } else {
                    step = -step;
                    if ((dx + step) <= mToolBarMoreDstX) {
                        step = mToolBarMoreDstX - dx;
                    }
                }
                dx += step;
                fp.leftMargin = dx;
                // The play panel's left edge is the more panel's left edge minus its own width.
                fp_play.leftMargin = fp.leftMargin - fl_play.getWidth();
                mHandler.post(new Runnable() {
                    public void run() {
                        fl.setLayoutParams(fp);
                        fl_play.setLayoutParams(fp_play);
                    }
                });
            } else {
                mToolBarMoreAnimating = false;
            }
        }
    }


    /**
     * Returns pv[position] itself and ignores convertView, so each grid row always shows the same
     * PicView with its cached bitmap.
     */
    public class AppsAdapter extends BaseAdapter {
        int selectItem = -1;

        @Override
        public int getCount() {
            return PicViewCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (pv[position] == null) {
                Log.e("WG", "pv[" + position + "] is null, error.");
            } else {
                Log.e("WG", "pv[" + position + "] selected.");
            }
            return pv[position];
        }

        public void setSelection(int position) {
            selectItem = position;
        }

    }

    /**
     * Every 500 ms, while mRuning is set: BTSwitch (read once at start) set to ON or unset means
     * keep connected. With no saved address it scans and reports status 1; with an address it
     * stops scanning, connects and reports 2 when disconnected, or drops a timed-out link. Any
     * other switch value disconnects.
     */
    class BTDeamonThread extends Thread {
        public boolean mRuning = true;

        public BTDeamonThread() {
        }

        public void run() {
            SharedPreferences SetingPreferences =
                    getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
            String db = SetingPreferences.getString("BTSwitch", "NULL");
            ObEPianoAndroidJavaAPI.BLEStatusNotify(0);
            while (mRuning) {
                // Re-read each pass so a cleared or newly saved address takes effect within half a
                // second.
                String MAC = SetingPreferences.getString("LastBTMAC", "NULL");
                if (db.equals("ON") || db.equals("NULL")) {
                    if (MAC.equals("NULL")) {
                        if (!BtCap.mScanning) {
                            BtCap.scanLeDevice(true);
                            ObEPianoAndroidJavaAPI.BLEStatusNotify(1);
                        }
                    } else {
                        if (BtCap.mScanning) {
                            BtCap.scanLeDevice(false);
                        }
                        if (!BtCap.mScanning) {
                            if (!BtCap.Connected()) {
                                ObEPianoAndroidJavaAPI.BLEStatusNotify(2);
                                BtCap.DoConnectButtonClicked(true, MAC);
                            } else {
                                if (BtCap.IsTimeout()) {
                                    BtCap.DoConnectButtonClicked(false, null);
                                }
                            }
                        }
                    }
                } else {
                    if (BtCap.Connected()) {
                        BtCap.DoConnectButtonClicked(false, null);
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("MusicScore", "BTDeamonThread finished.");
        }
    }

    /**
     * Receives datagrams of up to 64000 bytes and starts one CJNICallProcessThread per packet;
     * replies go to mLocalUdpJNIPort on the sender's address, not to the sender's port. The loop
     * ends on an IO error, or when mRuning is cleared and the next receive returns, then closes
     * the socket.
     */
    public class OnJNIMsgThread extends Thread {
        public boolean mRuning = true;
        byte[] udpbuf = new byte[64000];
        DatagramPacket packet = null;
        long counter = 0;
        public DatagramSocket socket = null;
        int rcvport = 0;
        boolean mediaflag = false;
        int count = 0;

        public OnJNIMsgThread(
                DatagramSocket socket,
                int localport
        ) {
            rcvport = localport;
            this.socket = socket;
        }

        public void run() {
            Log.e("MusicScore", "OnJNIMsgThread begins.");
            while (mRuning) {
                packet = new DatagramPacket(udpbuf, 64000);
                if (socket == null || !mRuning) {
                    break;
                }

                if (packet == null) {
                    Log.e("MusicScore", "packet null or socket error. counter:" + counter + ", packet: " + packet + ", socket: " + socket);
                    break;
                }

                try {
                    socket.receive(packet);
                    if (socket == null || !mRuning) {
                        break;
                    }

                    int len2 = packet.getLength();

                    byte[] data2 = packet.getData();

                    InetAddress address2 = packet.getAddress();
                    int port2 = mLocalUdpJNIPort;

                    CJNICallProcessThread ct = new CJNICallProcessThread();
                    ct.setparams(
                            socket,
                            address2,
                            port2,
                            data2,
                            len2
                    );
                    ct.start();

                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                // The buffer is shared across packets, which is why setparams copies the data.
                packet = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

            Log.e("MusicScore", "OnJNIMsgThread is end.");
        }

        public void UdpSend(InetAddress address, int port, byte[] data, int size) {
            DatagramPacket packet;
            try {
                packet = new DatagramPacket(data, size, address, port);
                if (socket != null)
                    socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public int kill() {
            // Clears mRuning on a new thread and sends a one-byte datagram to local port 5000; the
            // receive loop checks the flag once receive returns.
            new Thread(new Runnable() {
                public void run() {
                    mRuning = false;
                    if (socket == null) {
                        return;
                    }
                    InetAddress localaddr = null;
                    try {
                        localaddr = InetAddress.getByName("127.0.0.1");
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    byte[] ppp = new byte[10];
                    ppp[0] = 0;
                    UdpSend(localaddr, 5000, ppp, 1);
                }
            }).start();
            return 1;
        }
    }

    /**
     * Queues sample arrays from FeedAudioData and writes them to audioTrack in arrival order on
     * its own thread, sleeping 5 ms when the queue is empty.
     */
    class CWriteAudioDataThread extends Thread {
        boolean mRuning = true;
        final int MAX_BUF_IN_SHORT = 64000;
        List<short[]> audiolist = new ArrayList<short[]>();
        private ReentrantLock audiolistLock = new ReentrantLock();

        public void run() {

            while (mRuning) {
                if (play() == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mCounter++;
            }
        }

        int play() {
            // Returns 0 when there is nothing to write so run can sleep; the head array is copied
            // and removed under the lock, then written without holding it.
            if (audiolist.size() == 0) return 0;

            audiolistLock.lock();
            short[] sarray = audiolist.get(0);
            short[] data = new short[sarray.length];
            System.arraycopy(sarray, 0, data, 0, sarray.length);
            audiolist.remove(0);
            audiolistLock.unlock();

            int remain = data.length;
            // AudioTrack.write may accept fewer samples than offered, so the loop resumes from the
            // remainder; a result of 0 or less logs and drops the rest of the array.
            while (remain > 0 && mRuning) {
                int n = audioTrack.write(data, data.length - remain, remain);
                if (n > 0) {
                    remain -= n;
                } else {
                    Log.e("WG", "audioTrack.write error.");
                    break;
                }
            }

            return 1;
        }

        int mCounter = 0, mCOunterScroll = 0;

        int BufAudioData(int count, short[] lData
        ) {
            // Copies the first count samples so the caller's array can be reused, then appends
            // under the lock; returns count.
            short[] data = new short[count];
            System.arraycopy(lData, 0, data, 0, count);

            audiolistLock.lock();
            audiolist.add(data);
            audiolistLock.unlock();

            return count;
        }
    }


}
