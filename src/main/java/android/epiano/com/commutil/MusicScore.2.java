package android.epiano.com.commutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import cloud.fenrelia.android.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;

@SuppressLint("NewApi")
public class MusicScore extends Activity {

	Context         mCtx;

	private IWXAPI			api;

	String					jsonString_In;
	String					openfilename;
	String					mSongURLWithString;
	String					mSongPathFileName;
	String					mAppServerIPPortStr;
	String					mMusicscoreIP;
	int						openmod;
	long					mSongId;
	long					mCourseId;
	long					mTshongRecId;

	int						EPianoAndroidJavaAPI_inited;
	EPianoAndroidJavaAPI	ObEPianoAndroidJavaAPI;

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String mAction = intent.getAction();

			if ( mAction.equals(".PlayEnding") )
			{
			}
			else if ( mAction.equals(".WeixinPayResult") )
			{
				int retCode = intent.getIntExtra("retCode", -200);

				OnWeixinPayResult(retCode);
			}
			// Every received action is also forwarded to the Bluetooth handlers. They stay null
			// unless a mode other than 2, 5 or 6 created them.
			if ( BTDevice != null )	BTDevice.onReceive(context, intent);
			if ( BtCap != null )	BtCap.onReceive(context, intent);
		}
	}

	String					gSuffix;

	int						mPingMuSize;
	String					mQuitAppCfg;
	
	static final MusicScore[]	ms = new MusicScore[1];
	
	float					ImgAndViewK;
	int						TableViewHeight;

	Rect					mAppFrame;

	CNoteImgSet				mNoteImgSet;
	ScoreGridView			mScoreGridView;
	
	CKeyboardView			mKBview;
	FallingKeyView			mFallingKeyview;

	long					mMyId;
	float                   whK;

	private Handler			mHandler;
	Handler					mAdjustHandler;
	Timer					timer;

	KeyCaptureBluetooth		BtCap;
	BTDeamonThread			BtDeamonThread;

	private MyReceiver receiver;

	private boolean mStorageGranted;

	CBLEThread				mBLEThread;
	void regBle40Recevier(Context context, BroadcastReceiver receiver) {
		// The same receiver is registered a second time with the GATT filter, so BLE updates also
		// reach onReceive.
		context.registerReceiver(receiver, BtCap.makeGattUpdateIntentFilter());
	}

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
		// Below API 23 permissions are granted at install, so this counts as granted. With a
		// target below 23 runtime checks do not apply, and 0 is returned.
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
				if ( allPermOK == 1 ) {
					Log.e("err", "权限都授权了");
					toast_fix_long("权限变更，为生效请重新进入");
				}
				else if ( showdialog == true ) {
					toast_fix_long(s1);
				}
				// The activity closes whatever the outcome. New grants only take effect when the
				// user opens it again.
				finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mCtx = this;

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		boolean bb = false;
		bb = api.registerApp("YOUR_WECHAT_APP_ID");
		Log.e("WG", "api.registerApp, re:" + bb);

		// The static one-slot array holds the most recently created instance, reachable without a
		// Context.
		ms[0] = this;


    	mAdjustHandler = new Handler();
    	timer = new Timer();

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
		// From API 33 the exported flag can be given. NOT_EXPORTED limits the receiver to
		// broadcasts sent from inside this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, mFilter);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// One device model is excluded from the extra full-screen setup.
		if ( !android.os.Build.MODEL.equals("TCL Xess P17AA") )
			FullScreen28();

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
 		setContentView(R.layout.musicscore);

 		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setSystemUIVisible(false);

		// The flag is per instance and starts at 0, so each new activity starts its own engine.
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
		display.getRealSize(outSizeP);

		widthPixels = outSizeP.x;
		heightPixels = outSizeP.y;

		// The real size may be reported in portrait before the forced landscape takes effect.
		// Swapping makes width always the long side, e.g. 1080x2400 becomes 2400x1080.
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
		// The progress range is 0..1000.
		pb.setMax(1000);  // 最大值為1000

		if ( mFallingKeyview != null)
			mFallingKeyview.SetObEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
		mKBview.SetEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);

		mSongId = -1;
		mCourseId = -1;
		mTshongRecId = -1;
		mMyId = 0;
		
		// get input argument
		jsonString_In = getIntent().getStringExtra("jsonInput");
		Log.e("WG", jsonString_In);
		
		String s = getIntent().getStringExtra("quitapp");
		if ( s != null )	mQuitAppCfg = s;

		// This maps view pixels to a 1200-unit image width. A 2400 px wide screen gives 0.5.
		ImgAndViewK = 1200/(float)widthPixels;
		String s1 = getApplicationContext().getFilesDir().toString();
		String s11 = getApplicationContext().getFilesDir() + "/NoteBmp/";
		String s3 = "" + getApplicationContext().getFilesDir();
		initAudioUnit();

		OpenScoFilePrepare(s1, s11, jsonString_In, s3, widthPixels, heightPixels, whK, ImgAndViewK, TableViewHeight);

		// The job runs immediately, then every 20 ms on the Timer thread, not the UI thread.
		timer.schedule(new TimerTask1("job1"), 0, 20);

	}

	boolean FileVerCheck(){
		int ver1, ver2;

		ver1 = GetResVersion(getFilesDir() + "/desc.txt");

		copyFile("desc.txt", "desctmp.txt");
		String tt = getFilesDir() + "/desctmp.txt";
		ver2 = GetResVersion(tt);

		Log.e("WG", "versionOld:" + ver1 + ", versionNew:" + ver2);

		// Equal versions mean the resources already unpacked are current, and unzipping is
		// skipped.
		if ( ver1 == ver2 ) {
			return true;
		} else {
			return false;
		}
	}

	int GetResVersion(String fn) {
		int v = 0;

		byte[] myByte = fn.getBytes();
		// The extra trailing byte stays 0, so the native side gets a NUL-terminated path. For
		// example, "/a/b" becomes 5 bytes with the last one 0.
		byte[] zerobuffer = new byte[myByte.length+1];
		System.arraycopy(myByte, 0, zerobuffer, 0, myByte.length);

		v = ObEPianoAndroidJavaAPI.anaResDescFile(zerobuffer);

		return v;
	}

	ProgressBar						pb;

	int UnzipRes() {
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

		// Each resource directory is removed before its archive is unpacked, so stale files do not
		// survive. Any unzip failure returns 0 before desc.txt is copied. That leaves the versions
		// different, so the next launch retries.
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


        // desc.txt is copied only after all three archives succeed. Its version is what
        // FileVerCheck compares, so it acts as the completion marker.
        copyFile("desc.txt", "desc.txt");



		Toast.makeText(this, "准备中...", Toast.LENGTH_SHORT).show();

		return 1;
	}

	public void copyFile(String srcFileName, String toFileName) {
		InputStream is = null;
		FileOutputStream os = null;

		// 获取程序下的 files 目录下的文本文件
		File copy = new File(mCtx.getFilesDir().getAbsolutePath()+"/"+toFileName);
		// An existing target is deleted first. A failed delete is only logged, and the copy is
		// still attempted.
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
		int lkb = 0;
		int width_tmp = (int)(dw * whK);

		// Same 1200-based ratio as ImgAndViewK, recomputed from dw.
		float tmp = (float)(1200.0f / (float)dw);

		int len;
		len = jsonInput.getBytes().length;
		byte[] zerobuffer = new byte[len + 1];
		System.arraycopy(jsonInput.getBytes(), 0, zerobuffer, 0, len);

		int len2;
		final byte[] zerobuffer2;
		String s2 = filesDir;
		try {
			len2 = s2.getBytes().length;
		    zerobuffer2 = new byte[len2 + 1];
			System.arraycopy(s2.getBytes(), 0, zerobuffer2, 0, len2);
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

		// The argument order must match the native SetPianoLogicParams signature. The byte arrays
		// are expected to be NUL-terminated.
		lkb = ObEPianoAndroidJavaAPI.SetPianoLogicParams(s2.getBytes(), s23.getBytes(), s3.getBytes(), zerobuffer, dw, width_tmp, 1.0f, tmp, whK, TableViewHeight, dw, 1000, 2000, s4.getBytes());

		// A non-positive result means the input was rejected. The activity closes and none of the
		// ids below are read.
		if ( lkb <= 0 ) {
			toast_fix("数据错误");
			MusicScore.this.finish();
			return 0;
		}

		mAppServerIPPortStr =  ObEPianoAndroidJavaAPI.GetAppServerIPPortStr();
		mMusicscoreIP = ObEPianoAndroidJavaAPI.GetMusicscoreIP();

		openmod =  ObEPianoAndroidJavaAPI.GetOpenMod();
		// Mode 6 starts the falling-key view on a scheme chosen by the engine. mFallingKeyview
		// must be present in the layout for this mode.
		if ( openmod == 6 ) {
			int FallingKeySchemeId = ObEPianoAndroidJavaAPI.GetInitSchemeId();
			mFallingKeyview.SetInitSchemeId(FallingKeySchemeId);
		}

		// In mode 4 the course and record ids are forced to 0 rather than read from the engine.
		if ( openmod == 4 ) {
			mMyId = ObEPianoAndroidJavaAPI.GetMyId();
			mCourseId = 0;    //clic
			mTshongRecId = 0;    //clic
			mSongId = ObEPianoAndroidJavaAPI.GetSongId();
		}
		else {
			mMyId = ObEPianoAndroidJavaAPI.GetMyId();
			if ( mScoreGridView != null )
				mScoreGridView.SetMyId(mMyId);

			// Id 24 switches the keyboard view into test-user mode.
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
			byte[] HandwriteInBase64Data = ObEPianoAndroidJavaAPI.GetHandwriteInput();

			if (HandwriteInBase64Data != null)
				mScoreGridView.HandwriteNewFromBase64Data(HandwriteInBase64Data, HandwriteInBase64Data.length);
		}

		// Modes 5 and 6 open directly, with no song download and no Bluetooth.
		if ( (openmod == 5) || (openmod == 6) )
		{
			OnCreate();
			return 1;
		}
		else {
			// Mode 2 plays the song without starting key capture or the BLE threads.
			if (openmod != 2) {//钢琴连接

				BtCap = new KeyCaptureBluetooth(getApplicationContext(), ObEPianoAndroidJavaAPI, MusicScore.this);
				regBle40Recevier(mCtx, receiver);

				BtDeamonThread = new BTDeamonThread();
				BtDeamonThread.setPriority(3);
				BtDeamonThread.start();

				// The BLE thread is created only once per activity instance.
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
		// A negative id (the -1 default) means there is no song to play. The check uses the field,
		// not the argument.
		if ( mSongId < 0 )	return;
		
		// The remote URL and the local path share the same "<id>.<suffix>" name under sdir.
		mSongURLWithString = "http://" + mMusicscoreIP + "/sdir/" + songId + "." + gSuffix;
		mSongPathFileName = getApplicationContext().getFilesDir() + "/sdir/" + songId + "." + gSuffix;

		GetOpenScoFileName(mSongURLWithString);
		// A song already on disk is opened at once. Otherwise it is downloaded first.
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
}
