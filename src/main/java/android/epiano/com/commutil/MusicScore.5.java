package android.epiano.com.commutil;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cloud.fenrelia.android.R;
import java.io.UnsupportedEncodingException;

/**
 * Activity that serves numbered calls from the upper layer through _OCCall and mirrors their
 * results into its views, audio objects and Bluetooth capture.
 */
public class MusicScore extends Activity {

	float mFallingKeyFR;
	long mFallingKeyFR_Counter;
	long mFallingKeyFR_lastTick;

	private int PicViewCount;
	int PicViewWidthOrg, PicViewHeightOrg;
	int mBackGoundImgId;
	byte mFollowYParam[];
	long mFollowYParam_tick;

	private PicView pv[];
	ScoreGridView mScoreGridView;
	FallingKeyView mFallingKeyview;
	CKeyboardView mKBview;

	private boolean showkb;
	private int mKeyRangeR0, mKeyRangeR1;
	int mChangeSchemeCmd,mChangeSchemeDesignate;
	String mToastStrGBK;
	Rect mAppFrame;
	int mY0;
	int mProgress ;

	boolean mShowGameCtlLayout;
	int iLayoutMode;

	private int mQuitApp;
	int openmod;

	long mMyId;
	int mPlaySongId;
	boolean mPaused;
	boolean mCalied;
	private boolean isRecording;
	int minBufferSize;
	MediaPlayer audioPlayer;
	AudioTrack audioTrack;
	boolean audioPlaying;
	long audioPlaying_tick0;
	long _OCCall_times;
	/**
	 * Single-slot holder; _OCCall reads the call type through ms[0], so slot 0 must be set before
	 * the first call arrives.
	 */
	static final MusicScore ms[] = new MusicScore[1];

	int mGameId;
	int mGameSubId;
	int mGameScore;
	int mGameDuration;
	int mBTStatus;
	int mUploadHttp_teachStatus;
	String mtrade_no;
	boolean isCLosing;
	AudioRecord audioRecord;
	short[] audioRecordBuf;
	private Handler mHandler;
	Handler mAdjustHandler;
	KeyCaptureBluetooth BtCap;
	int gDelayBTWakeupTimeLeft;
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;
	int gBarStart;
	int gBarEnd;
	int glockMouseLine;

	// Called by upper layer. The call type is at offset 0, parameters start at offset 16.
	public int _OCCall(int callType, int payloadlen, byte[] callFrom, int[] payload, byte[] byteptr) {
		_OCCall_times++;

		// The call type is read from the first four bytes of callFrom; the callType argument is
		// not used for dispatch.
		int calltype = ms[0].getint(callFrom, 0);
		// The value at offset 8 is read and discarded; parameters used by the cases below start at
		// offset 16.
		getint(callFrom, 8);

		// Only slot 0 of payload is written, so a caller may pass a one-element array or null.
		if (payload != null) {
			payload[0] = 0;	// 不使用这个值
		}
		int rtn;

		// Cases that return leave with their own value; every case that breaks returns 1.
		switch (calltype) {

			case 0:
				Log.e("WG", "calltype is 0.");
				break;
			case 1:
				PicViewCount = getint(callFrom, 16);
				PicViewWidthOrg = getint(callFrom, 20);				//源图宽
				PicViewHeightOrg = getint(callFrom, 24);			//源图高
				mBackGoundImgId  = getint(callFrom, 28);			//背景图样式
				rtn = OnCreateView();
				return rtn;

			case 2:
				// Button updates are posted to mHandler because _OCCall may run off the thread
				// that owns the views.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.play);
						b.setText("[播放");
						b.setBackgroundResource(R.drawable.button_play);
					}});
				break;
			case 3:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Button b = (Button) findViewById(R.id.play);
						b.setText("[暂停");
						b.setBackgroundResource(R.drawable.button_play_pause);
					}});
				break;
			case 4:						//时间条
				mProgress = getint(callFrom, 16);
				{
					mFallingKeyFR_Counter++;
					long tickNow = System.currentTimeMillis();
					long dt = tickNow - mFallingKeyFR_lastTick;
					// The frame rate is recomputed at most once per second: frames counted divided
					// by elapsed milliseconds, times 1000. For example, 45 frames over 1500 ms
					// gives 30.0.
					if (dt >= 1000) {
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
			case 5:						//提示消息
				// The encoding flag sits at offset 20, and the text begins at offset 24, right
				// after it.
				int sp = getint(callFrom, 20);
				int strlen = 0;
				// The string ends at the first zero byte or at the end of callFrom, whichever
				// comes first.
				while ((16 + 8 + strlen) < callFrom.length && callFrom[16 + 8 + strlen] != 0) {
					strlen += 1;
				}
				if (strlen > 0) {
					// Lengths of 500 or more are cut to 480 bytes, but lengths from 480 to 499 are
					// kept as they are.
					if (strlen >= 500) {
						strlen = 480;
					}
					byte[] toast_u = new byte[strlen];
					// A flag of 0 means the text is GBK; any other value means UTF-8.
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
					// The toast reads mToastStrGBK when it runs, so a later case 5 call may
					// replace the text before it is shown.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toast_fix(mToastStrGBK);
						}
					});
				}
				break;

			case 7:
				Log.d("WG", "OC_CALL_PLAY_AUDIO_BEGIN");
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
				// Any playback still running is stopped first, so play() always restarts from a
				// stopped track.
				if (audioPlaying) {
					audioTrack.stop();
					audioPlaying =false ;
				}
				// While paused, the track is left stopped and audioPlaying stays false, so case 8
				// drops incoming data until play resumes.
				if (!mPaused) {
					audioPlaying_tick0 = System.currentTimeMillis();
					audioPlaying = true;
					audioTrack.play();
				}
				return 1;
			case 8:
				int iToneNum = getint(callFrom, 16);
				// Samples are 16-bit values starting at offset 20, so iToneNum samples need 2 *
				// iToneNum bytes. A short buffer is only logged here and is still passed to
				// byte2shortarray.
				int nDataLen = callFrom.length - 20;
				int nSamplebytes = 2 * iToneNum;

				if (nDataLen < nSamplebytes) {
					Log.e("WG", "udp OC_CALL_PLAY_AUDIO_DATA len error.");
				}
				short[] buf = byte2shortarray(callFrom,20, nSamplebytes);
				// Data that arrives while the track is not playing is dropped and reported as 0
				// samples fed.
				if (!audioPlaying) {
					Log.d("WG", "(!Audio not Playing).");
					return 0;
				}
				// A null conversion still reports every sample as consumed.
				if (buf == null) {
					return iToneNum;
				}
				rtn = FeedAudioData(iToneNum, buf);
				if (rtn < 0) {
					Log.e("WG", "FeedAudioData error, return; %d." + rtn);
					return rtn;
				}
				return rtn;

			case 9:					//音频停
				Log.d("WG", "OC_CALL_PLAY_AUDIO_PAUSE");
				if (!audioPlaying) {
					Log.d("WG", "(!Warning 1: Audio not Playing).");
					return 0;
				}
				audioTrack.stop();
				audioPlaying = false;
				{
					// Unlike cases 2 and 3, this button change is not posted to mHandler, so it
					// runs on the calling thread.
					Button b = (Button) findViewById(R.id.play);
					b.setText("[播放");
					b.setBackgroundResource(R.drawable.button_play);
				}
				return 1;
			case 10:					//音频结束
				Log.d("WG", "OC_CALL_PLAY_AUDIO_END");
				if (!audioPlaying) {
					Log.d("WG", "!Warning 2: Audio not Playing).");
					return 0;
				}
				int toContinue = getint(callFrom, 16);
				audioTrack.stop();
				audioPlaying =false;
				// Auto-follow actions run only when openmod is not 6, the window is not closing,
				// and the caller passed a toContinue of 0.
				if(openmod!=6 && !isCLosing){
					if(toContinue==0) {
						// In open mode 4, the end of audio closes the window after a delay.
						if (openmod == 4) {
							delayExitWin();
						} else {
							Button b = (Button) findViewById(R.id.repeat);
							Button b2 = (Button) findViewById(R.id.stop);
							// Playback repeats only while the repeat button reads "反复]" and stop
							// is still enabled; otherwise the controls return to their idle state.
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
			case 11:					//清空图层
				if (pv[0] != null) {
					pv[0].ClearDynBmp();
				}
				break;
			case 12:
				rtn = startaudio();
				return rtn;
			case 13:					//音频流读取数据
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
			case 14:
				if (isRecording) {
					isRecording = false;
					if (audioRecord != null) {
						audioRecord.stop();
					}
				}
				break;
			case 15:
				return 0;
			case 16:            //曲谱滚动参数
				// mFollowYParam must already hold at least 24 bytes; the scroll parameters are
				// copied from offset 16 and time-stamped.
				System.arraycopy(callFrom, 16, mFollowYParam, 0,24);
				mFollowYParam_tick = System.currentTimeMillis();
				ScrollPageEnc(mFollowYParam, 0);
				break;
			case 17:            //播放线参数
				int p0 = getint(callFrom, 16);
				int p1 = getint(callFrom, 20);
				int p2 = getint(callFrom, 24);
				int p3 = getint(callFrom, 28);
				int p4 = getint(callFrom, 32);
				int p5 = getint(callFrom, 36);
				// The six values are passed in the order p0, p1, p5, p2, p3, p4, not in the order
				// they appear in the message.
				SetPlayLineParam(p0, p1, p5, p2, p3, p4);
				break;
			case 18:					//刷新窗口
				if (openmod == 4) {
					break;
				}
				if (mFallingKeyview != null) {
					mFallingKeyview.postInvalidate();
				}
				break;
			case 19:
				ObEPianoAndroidJavaAPI.ClearScreeenBarChart();
				break;
			case 20:				//播放音乐
				mPlaySongId = getint(callFrom, 16);
				// Speed is sent in tenths, so a raw value of 12 becomes 1.2.
				float speed = getint(callFrom, 20) * 0.1f;
				int loopmod = getint(callFrom, 24);
				if (!mPaused)
					PlayMusic(mPlaySongId, speed, loopmod);
				break;
			case 21:				//停止播放
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				break;
			case 22:			//画琴键
				if (mKBview != null) {
					// The key drawing data runs from offset 16 to payloadlen, so payloadlen must
					// count the 16-byte header.
					mKBview.setUserPlayKeyDrawParam(callFrom, 16, payloadlen - 16);
					mKBview.postInvalidate();
				}
				break;
			case 23:
				int kn = getint(callFrom, 16);
				ObEPianoAndroidJavaAPI.SetUserAction();
				// kn key codes follow at offset 20, one 32-bit slot each; only the low byte of
				// each slot is kept.
				byte[] keys = new byte[kn];
				for (int ik = 0; ik < kn; ik++) {
					keys[ik] = (byte) getint(callFrom, 20 + 4 * ik);
				}
				ObEPianoAndroidJavaAPI.OnKeyEventForGameCtl2(keys);
				break;
			case 24:			//源图切块
				int pi = getint(callFrom, 16);
				int noteType = getint(callFrom, 20);
				int xInPage = getint(callFrom, 24);
				int yInPage = getint(callFrom, 28);
				int barInPage = getint(callFrom, 32);
				float autoBarStart = getint(callFrom, 36);
				float autoBarLen = getint(callFrom, 40);
				// Indices of 1000 or more are skipped without logging; smaller indices must fall
				// within pv.
				if (pi < 1000 && pv[pi] != null) {
					pv[pi].LoadABitmap(pi, noteType, xInPage, yInPage,
							barInPage, autoBarStart, autoBarLen);
				} else {
					if (pi < 1000) {
						Log.e("WG", "OC_CALL_LOAD_A_BITMAP, error, pv[" + pi + "] is null"
								+ ", notetype:" + noteType + ", xInPage:" + xInPage
								+ ", yInPage:" + yInPage);
					}
				}
				break;
			case 25:					//蓝牙状态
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
							StartWeakupTBKeyboard();
							BtCap.BTWakeup();
							// Bluetooth wakeup is sent right away and also sets a countdown of 10
							// for delayed wakeups.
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
			case 26:
				mQuitApp = getint(callFrom, 16);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ExitWin(mQuitApp);
					}});
				break;
			case 27:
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
			case 28:
				if (!isCLosing) {
					ObEPianoAndroidJavaAPI.OnPlayButton(0);
				}
				break;
			case 29:
				mShowGameCtlLayout = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ShowGameCtlLayout(mAppFrame, iLayoutMode, mY0, false, false);
					}});
				break;
			case 30:
				openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
				if (openmod == 1) {
					GenJsonOutput(1);
				}
				break;
			case 31:
				int ct = getint(callFrom, 16);
				int wrongcount = getint(callFrom, 20);
				int ind = getint(callFrom, 24);
				int keystatus = getint(callFrom, 28);
				int keyid = getint(callFrom, 32);
				mUploadHttp_teachStatus = 0;
				sendMessage_hit_key_stats(ct, wrongcount, ind, keystatus, keyid);
				break;
			case 32:
				int commandtp = getint(callFrom, 16);
				// Layout mode moves between 0 and 2: command 0 sets it to 0, command 3 sets it to
				// 1, and commands 1 and 2 step it up or down within the range. The change is
				// ignored while the game control layout is shown.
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
			case 34:
				BtCap.BTWakeup();
				Log.e("WG", "OC_CALL_BLE_AWAKE_CMD");
				break;
			case 35:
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
			case 36:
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
			case 37:
				RenderViews_DrawOnly();
				break;
			case 38:			//写蓝牙数据
				int tlen = getint(callFrom, 16);

				// Only lengths from 1 to 99 are sent. The data bytes start at offset 20, right
				// after the length field.
				if (tlen > 0 && tlen < 100) {
					int j = 0;
					byte[] sendbytes = new byte[tlen];
					for (j = 0; j < tlen; j++) {
						sendbytes[j] = getbyte(callFrom, 16 + 4 + j);
					}
					BtCap.WriteBT(sendbytes);
				}
				break;
			case 39:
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
			case 40:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlayEnc();
					}});
				break;
			case 41:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlayStopEnc();
					}});
				break;
			case 42:
				SelectAll();
				toast_fix("已全选");
				break;
			case 43:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeaction();
					}});
				break;
			case 44:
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
			case 45:
			case 46:
				sendMessage_PayInfoReq(mMyId,mtrade_no);
				break;

			case 47:        		//支付
			{
				int[] intparams = new int[1];
				int[] tmpparams = new int[1];
				tmpparams[0] = 16;
				// getIntParam reads from the offset in tmpparams[0]; the following getStrParam
				// calls continue from wherever it leaves that offset.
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

			case 48:      		//费用请求
			{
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
				// infos holds at most 6 strings, while the loop can count up to 10.
				String infos[] = new String[6];
				for (i = 0; i < count; i++) {
					try {
						infos[i] = new String(sparams[i + 1], 0, sparams_len[i + 1][0], "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

				// count - 1 is passed, leaving out the key string, which is counted in count.
				sendMessage_PayPolicyReq(mMyId, key, infos, count - 1);
				break;
			}

			case 49:      		//支付记录
			{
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

				// If decoding fails after exname is assigned, the later fields keep their
				// defaults.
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

			case 50:      		//设定音频模式
			{

				int mod = getint(callFrom, 16);
				ObEPianoAndroidJavaAPI.SetAudioMod(mod);
				// The key threshold is reset to 3000 every time the audio mode is changed.
				ObEPianoAndroidJavaAPI.SetAudioKeyThreshHold(3000);
				break;
			}
			case 51:      			//音乐视奏:总能量数据
				getint(callFrom, 16);
				mFallingKeyview.SetPowerLinData(callFrom, 16);
				break;
			case 52:      		    //音乐视奏:FFT频带数据
				getint(callFrom, 16);
				mFallingKeyview.SetFFTData(callFrom, 16);
				break;
			case 53:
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
			case 54:
				mChangeSchemeCmd = getint(callFrom, 16);
				mChangeSchemeDesignate = getint(callFrom, 20);
				if (mFallingKeyview != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toast_fix("主题切换...");
							// The scheme change is delayed 50 ms, giving the toast a chance to
							// appear before the view switches.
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
			case 55:
				OnBluttoothBtnClick();
				break;
			default:
				break;
		}
		return 1;
	}
}
