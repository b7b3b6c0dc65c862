package android.epiano.com.commutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import cloud.fenrelia.android.R;

import java.io.File;

public class MusicScore extends Activity {
    int openmod;

    long mWeakupBluetoothTick;
    long mWeakupBluetoothTick_last;

    boolean isCLosing = false;
    private Handler mHandler;
    Handler mAdjustHandler;
    ProgressBar pb;     // 播放进度指示控件
    ScoreGridView mScoreGridView;
    CKeyboardView mKBview;
    FallingKeyView mFallingKeyview;
    private PicView[] pv;
    private int PicViewCount;
    Button UIListPlayNextButton;
    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;
    static final MusicScore[] ms = new MusicScore[1];  // OC 回调java函数时知道其指针。

    String jsonString_Out;
    String mMusicscoreIP;
    String gSuffix;
    String mQuitAppCfg;

    // button events:
    boolean PlayEnc() {
        Log.e("WG", "PlayEnc()");
        Button stopBT = findViewById(R.id.stop);
        stopBT.setEnabled(true);
        pb.setProgress(0);
        mScoreGridView.ClearDynBmp();
        RedrawAllPv_soft();
        Button btn = findViewById(R.id.numberedmusicialnotation);
        // The mode is chosen by the button's current caption. "简1" gives 0, "简2" gives 1, and any
        // other caption, such as "简关", gives -1. Renaming the captions changes this mapping.
        final CharSequence nb = btn.getText();
        if (nb.equals("简1"))
            mScoreGridView.mEnableNumberdMusicalNation = 0;
        else if (nb.equals("简2"))
            mScoreGridView.mEnableNumberdMusicalNation = 1;
        else
            mScoreGridView.mEnableNumberdMusicalNation = -1;

        // Falling keys are enabled only when their view is at least 10 px tall. A collapsed or
        // unmeasured view, height 0, counts as off.
        int layout_height = mFallingKeyview.getHeight();
        int iFallingKeysEnable = 0;
        if (layout_height >= 10)
            iFallingKeysEnable = 1;

        ObEPianoAndroidJavaAPI.OnPlayButton(iFallingKeysEnable);
        return true;
    }

    boolean PlayStopEnc() {
        Button stopBT = findViewById(R.id.stop);
        pb.setProgress(0);
        stopBT.setEnabled(false);
        ObEPianoAndroidJavaAPI.OnStopButton();
        return true;
    }

    // 截获触屏动作
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is reported as user activity, so a single tap or drag counts once and
        // not once per move event. The event is still passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ObEPianoAndroidJavaAPI.SetUserAction();
        }
        //若没有消费，则需要继续向父控件传递
        return super.dispatchTouchEvent(ev);
    }

    String DlFileName;

    void closeaction() {
        // In modes 1, 3 and 7 closing only stops the native session and leaves the window open.
        // Every other mode also runs ExitWin(1).
        if (openmod == 1 || openmod == 3 || openmod == 7) {
            ObEPianoAndroidJavaAPI.OnCloseButton();  // 关闭演奏
            return;
        }
        ObEPianoAndroidJavaAPI.OnCloseButton();  // 关闭演奏
        ExitWin(1);
    }

    void SetPVNeedDisplay() {
        for (int i = 0; i < PicViewCount; i++) {
            pv[i].postInvalidate();
        }
    }

    void OnSpeedChange(float cfg_start_page, String speed) {
        ObEPianoAndroidJavaAPI.OnSpeedChange(cfg_start_page);
    }

    /**
     * Playback is stopped first, and the window closes one second later through mAdjustHandler.
     * mAdjustHandler must already exist when this is called.
     */
    void delayExitWin() {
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
        // ExitWin can be reached from several paths, such as the close button, the delayed exit
        // and native callbacks. The flag makes teardown run once, and it is never reset, so this
        // instance cannot be reused after closing.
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
        // openmod is read back from the native layer here, so the mode stored at startup may be
        // stale. Only mode 0 builds the JSON output, and it must run before playback stops and the
        // views are unloaded.
        openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
        if (openmod == 0) {
            GenJsonOutput(openmod);
        }
        final int retopenmod = openmod;

        ObEPianoAndroidJavaAPI.OnStopButton();
        // The short sleeps on the calling thread give the native side time to process the stop
        // before the views are torn down. Each one blocks this thread for about 30 ms, about 60 ms
        // in all.
        try {   // sleep 30ms:
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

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
                        sendBroadcast_exitapp(0);
                }
            }, 1500);//延时
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void sendBroadcast_exitapp(int retopenmod) {
        Intent intent = new Intent();
        intent.setAction(".exitapp");
        intent.putExtra("retCode", retopenmod);
        this.sendBroadcast(intent);
    }

    /**
     * Only marks the activity as closing, which blocks any later ExitWin call. No teardown, stop
     * or finish happens here.
     */
    void ExitWinForce() {
        if (isCLosing) {
            Log.e("WG", "Reenter ExitWin().");
            return;    // 借此条件保证只调用一次数据析构。
        }
        isCLosing = true;
    }

    void SetButtonsWhenScoReady()   // 如控件按钮有变化，可能需要修设本处
    {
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

        stopBT.setEnabled(false);

        showbarchartBT.setText("瀑布");
        openBT.setText("离线");
        handwriteBT.setText("[标隐");
        handwriteBT2.setEnabled(true);
        handwriteBT2.setText("标关");
        handwriteUndo.setEnabled(false);
        handwriteUndo.setText("回退]");
        // Defaults set for every newly loaded score. Mode 1 overrides them and shows handwriting.
        mScoreGridView.mEnableScroll = true;  // 默认可以手动滚屏
        mScoreGridView.mShowHandWrite = false;  // 默认不要显示手写板
        if (openmod == 1) {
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
        EPianoAndroidJavaAPI obj = ObEPianoAndroidJavaAPI;
        int ret = obj.Go();
        if (ret <= 0)
            return ret;
        if (openmod == 4) {
            obj.OnPlayButton(0);
        }
        return ret;
    }

    boolean NeedCach() {
        // Caching is needed only with more than 4 page views, for example 5.
        if (PicViewCount > 4) return true;
        else return false;
    }

    void RedrawAPv(int n) {
        pv[n].RedrawAPv();
    }

    /**
     * n is trusted as the page count. It must not exceed the length of pv.
     */
    void RedrawAllPv(int n) {
        for (int i = 0; i < n; i++) {
            RedrawAPv(i);
        }
        Log.d("WG", "fresh PicView over.");
    }

    /**
     * Unlike SetPVNeedDisplay, this skips null slots, so it is safe to call before all page views
     * exist.
     */
    void RedrawAllPv_soft() {
        for (int i = 0; i < PicViewCount; i++) {
            if (pv[i] != null) {
                pv[i].clear();
            }
        }
    }

    public static int AppLayerAddAPage(int iPageId) {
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
        if (fn_ == null)  // 检查是否为空;
            return;
        if(fn_.isEmpty())
            return;
        Downloader download = new Downloader();
        // The URL and the local path share the name fn_ + "." + gSuffix. For example, fn_ "a" with
        // suffix "xml" fetches /sdir/a.xml into filesDir/a.xml. The download needs mMusicscoreIP
        // and gSuffix to be set.
        String targetURL = "http://" + mMusicscoreIP + "/sdir/" + fn_ + "." + gSuffix;

        DlFileName = this.getApplicationContext().getFilesDir() + "/" + fn_ + "." + gSuffix;
        download.getFileFromCloud(targetURL, this.getApplicationContext().getFilesDir() + "/",
                fn_ + "." + gSuffix);
    }

    public boolean isFileExist(String path) {
        File file = new File(path);
        return file.isFile() && file.exists();
    }

    public void CreateListPlayButtons() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        final Button ButtonCreated = new Button(this);
        UIListPlayNextButton = ButtonCreated;
        ButtonCreated.setGravity(Gravity.CENTER);
        ButtonCreated.setText("返回");
        ButtonCreated.setBackgroundColor(0);
        ButtonCreated.setHeight(100);

        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT overlays need the system-alert-window permission. Without it, addView
        // throws.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = 1;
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

    int[] gCallcount;
    int OC_CALL_BUTT;

    /**
     * Static entry point for the native layer, which cannot hold a Java instance, so the call is
     * routed through ms[0]. ms[0] must be set before the first callback arrives, or this throws a
     * NullPointerException. Only one MusicScore can receive callbacks at a time.
     */
    public static int OCCall(int iCallId, int iObj,
                             byte[] content, int[] iIntArges, byte[] byteArr) {
        int ret = ms[0]._OCCall(iCallId, iObj,
                content, iIntArges, byteArr);
        return ret;
    }

    void StatsOCCallName(int iCallId) {
        // Only the upper bound is checked, so a negative id would throw. gCallcount must hold at
        // least OC_CALL_BUTT entries.
        if (iCallId < OC_CALL_BUTT) {
            gCallcount[iCallId]++;
        }
    }

    String GetOCCallName(int iCallId) {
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
        // Returns null for ids past the table. The order of the names must match the native call
        // ids exactly, with "OC_CALL_BUTT" as the last entry.
        if (iCallId < sTblOfCalls.length)
            s = sTblOfCalls[iCallId];
        return s;
    }


}
