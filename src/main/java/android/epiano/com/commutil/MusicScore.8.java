package android.epiano.com.commutil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class MusicScore extends Activity{
    static final MusicScore ms[] = new MusicScore[1];
    
    long mMyId;
    boolean audioPlaying = false;
    String mtrade_no;
	boolean isCLosing = false;
    private boolean isRecording = false;
    int minBufferSize;
    AudioRecord audioRecord;
	short audioRecordBuf[];
    AudioTrack audioTrack; 
    int AudioChannels;	//1 or 2
    int audioTrackBufferDelay;
    int AudioChannelsType;
	CWriteAudioDataThread mWriteAudioDataThread;
	boolean mPaused = false;
	private Handler mHandler;
	Handler mAdjustHandler;

	MediaPlayer audioPlayer;
    
	private PicView pv[];
	private int PicViewCount = 0;
    
    void CachProcess_old(int ipageid){
        if(PicViewCount <= 0)
            return;
        // Only the last slot is checked for null before the loop uses every slot.
        if(pv[PicViewCount - 1] == null){
            Log.e("WG", "adapter null pv[].");
            return;
        }
        for(int i=0; i<PicViewCount; ++i){
            // Keeps bitmaps only for the current page and the pages on either side of it.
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
                // Pages outside that window are saved to the cache only if they are dirty, then
                // their bitmaps are freed.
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
        super.onResume();	
        //隐藏标题栏和状态栏
	        if (getWindow().getAttributes().flags != 66816) {
	        	getWindow().setFlags(1024, 1024);
	        } else {
	        	getWindow().setFlags(1024, 1024);
	        }
		setSystemUIVisible(false);
		mPaused = false;	
		if(BtCap != null)
		    BtCap.BTWakeup();
		ObEPianoAndroidJavaAPI.OnForgroundRun();
    }
    
    @Override
	protected void onPause() {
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
	    super.onDestroy();
	    destroy();
	    if(BTDevice != null)
	        BTDevice.Close();
	    if(BtCap != null)
	        BtCap.Destroy();
	    setResult(-1, new Intent()); 
	    // Clears the static single-slot reference so the finished activity can be collected.
	    ms[0] = null; //使无局部内存泄漏
	    System.gc();	 
    }
    
	void destroy(){
	    Log.i("WG", "MS destroy() enter.");
	    // The receiver is nulled after unregistering, so a second destroy() call does not
	    // unregister it twice.
	    if(receiver != null){
	        unregisterReceiver(receiver); 
	        receiver = null;
	    }
	    if(timer != null)
	      timer.cancel();
        if(audioPlayer != null)
            audioPlayer.stop();
        
        if(audioRecord != null)
        	audioRecord.stop();
        
        // Worker threads are stopped and joined before the engine is closed and nulled below,
        // because they call ObEPianoAndroidJavaAPI.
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
    			mWriteAudioDataThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        }
        ObEPianoAndroidJavaAPI.OnStopButton();
	    if(mFallingKeyview != null)
	        mFallingKeyview.dealloc();
	    mFallingKeyview = null;
        Log.e("WG", "destroy 3");
        
	    isCLosing = true;
	    // The engine is closed only after all threads that call it have been joined.
	    if(ObEPianoAndroidJavaAPI != null){
            ObEPianoAndroidJavaAPI.CloseianoLogicEngine();
            Log.i("WG", "CloseEngine().");
	    }
        ObEPianoAndroidJavaAPI = null;
        Log.e("WG", "destroy 4");
        // Pending callbacks are removed before the handlers are dropped, so queued runnables
        // cannot run after teardown.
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
        // Returns at once if the track already exists, so the writer thread is started only once.
        // A second start on the same Thread would throw.
        if(audioTrack != null)
            return 1;
        // Only 1 or 2 channels are accepted. Any other value returns 0 and leaves audioTrack null.
        if(AudioChannels == 1)
            AudioChannelsType = AudioFormat.CHANNEL_OUT_MONO;
        else if(AudioChannels == 2)
            AudioChannelsType = AudioFormat.CHANNEL_OUT_STEREO;
        else{
            Log.i("WG", "Error, AudioChannels:"+AudioChannels);
            return 0;
        }       
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(	
               16000,    
               AudioChannelsType,   
               AudioFormat.ENCODING_PCM_16BIT  
             );  
		// Buffer delay in milliseconds is derived from the minimum buffer size. Example: 6400
		// bytes at 16000 Hz in mono give 6400*1000/16000/1 = 400, then 300 after subtracting 100,
		// then 250 after clamping to the 0..250 range.
		audioTrackBufferDelay = bufferSizeInBytes * 1000 / 16000 / AudioChannels;//ms
		audioTrackBufferDelay -= 100;
		audioTrackBufferDelay = Math.max(audioTrackBufferDelay, 0);
		audioTrackBufferDelay = Math.min(audioTrackBufferDelay, 250);
        audioTrack=new AudioTrack( AudioManager.STREAM_MUSIC,   
                       16000,  
           AudioChannelsType,   //CHANNEL_OUT_STEREO，双声道 ,CHANNEL_OUT_MONO 单声道
           AudioFormat.ENCODING_PCM_16BIT,
           bufferSizeInBytes,  
           AudioTrack.MODE_STREAM);
		// The writer thread is started only after audioTrack exists, so it never sees a null
		// track. mWriteAudioDataThread must be created before this call.
		mWriteAudioDataThread.start();
		return 1;
	}
	
	int FeedAudioData(int TotalSize, short[] Buf){
        // Data fed while playback is off is dropped and 0 is returned, so the writer thread only
        // receives data while audioPlaying is true.
        if(audioPlaying == false){
            Log.d("WG", "(!Audio not Playing).");
            return 0;
        }
        return mWriteAudioDataThread.BufAudioData(TotalSize, Buf);
	}
	public int startaudio(){
        // The isRecording flag keeps a second call from creating another recorder. A call made
        // while recording returns 1 without doing anything.
        if(isRecording){
        	Log.i("MusicScore", "already starting, stop first.");
        	return 1;
        }
        if(CheckAPermission(android.Manifest.permission.RECORD_AUDIO) == 0){
        	Log.i("MusicScore", "error, permission.RECORD_AUDIO not open.");
        	return 0;
        }
        
        // The flag is set only after the permission check, so a refused permission leaves
        // isRecording false and a later call can retry.
        isRecording=true;
        if(audioRecord == null){	        
            int frequency = 16000;
            int audioEncodeing;
            audioEncodeing = 2;
            minBufferSize=AudioRecord.getMinBufferSize(frequency,  2, audioEncodeing);
            Log.i("Keys", "-----minBufferSize--is:"+minBufferSize+" frequency:"+frequency+" audioEncodeing"+audioEncodeing);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,frequency,2,audioEncodeing,minBufferSize);
            // The buffer is sized at twice minBufferSize in shorts, so it can hold more than one
            // minimum-sized read.
            audioRecordBuf = new short[minBufferSize*2];
            audioRecord.startRecording();
        }
        return (1);
	}
    int getIntParam(byte[] pInBuffer, int[] pInBufferIndex, int[] ret){
    	// Returns 1 for a missing 0x5A marker and 2 for a wrong type byte; only 0 means the value
    	// was read and the index advanced.
    	if(pInBuffer[pInBufferIndex[0]] != 0x5A)
    		return 1;
    	if(pInBuffer[pInBufferIndex[0]+1] != 0x01)
    		return 2;
    	// Reads a little-endian 32-bit value from the four bytes after the 6-byte header. Each
    	// byte is masked after shifting so sign extension cannot spill into the higher bytes.
    	// Example: bytes 0x10 0x27 0x00 0x00 give 10000.
    	ret[0] = pInBuffer[pInBufferIndex[0]+6+0] & 0x000000FF | ((int)(pInBuffer[pInBufferIndex[0]+6+1]) << 8) & 0x0000FF00 | ((int)(pInBuffer[pInBufferIndex[0]+6+2]) << 16) & 0x00FF0000 | ((int)(pInBuffer[pInBufferIndex[0]+6+3]) << 24) & 0xFF000000;
    	// Advances past the 6-byte header and the 4-byte value, so the next parameter starts at
    	// its own 0x5A marker.
    	pInBufferIndex[0] += 6+4;
    	return 0;
    }
    int getStrParam(byte[] pInBuffer, int[] pInBufferIndex, int MaxLen, byte[] pStr, int[] pStrLen){
    	if(pInBuffer[pInBufferIndex[0]] != 0x5A)
    		return 1;		
    	if(pInBuffer[pInBufferIndex[0]+1] != 0x02)
    		return 2;
    	// The length sits in bytes 2 to 5 of the header, little-endian, and the string data starts
    	// at offset 6.
    	int len = getint(pInBuffer, pInBufferIndex[0]+2);
    	// One byte of MaxLen is kept for the terminating zero, so pStr must hold at least MaxLen
    	// bytes.
    	int copyLen = Math.min(MaxLen-1, len);
    	int i;
    	for(i=0; i<copyLen; ++i)
    		pStr[i] = pInBuffer[pInBufferIndex[0]+6+i];
    	pStrLen[0] = i-1;
    	// Zero-terminates after the copied bytes. With copyLen equal to MaxLen-1, this writes the
    	// last allowed slot.
    	pStr[i] = 0;
    	// Skips the whole parameter, not only the copied part.
    	pInBufferIndex[0] += 6+len;
    	return 0;
    }

    void setushort(byte[] pInBuffer, int pInBufferIndex, int sh){
    	pInBuffer[pInBufferIndex+0] = (byte)(((int)sh) & 0xFF);
    	pInBuffer[pInBufferIndex+1] = (byte)((((int)sh)>>8) & 0xFF);
    }
    void setint(byte[] pInBuffer, int pInBufferIndex, int sh){
    	pInBuffer[pInBufferIndex+0] = (byte)(((int)sh) & 0xFF);
    	pInBuffer[pInBufferIndex+1] = (byte)((((int)sh)>>8) & 0xFF);
    	pInBuffer[pInBufferIndex+2] = (byte)((sh>>16) & 0xFF);
    	pInBuffer[pInBufferIndex+3] = (byte)((sh>>24) & 0xFF);
    }
    int getushort(byte[] pInBuffer, int pInBufferIndex){
    	int ret;
    	// Masking both bytes gives an unsigned result in the range 0..65535.
    	ret = ((int)pInBuffer[pInBufferIndex] & 0xFF) | ((int)((int)pInBuffer[pInBufferIndex+1] << 8) & 0xFF00);
    	return ret;
    }
    short getshort(byte[] pInBuffer, int pInBufferIndex){
    	short ret;
    	// Same byte order as getushort, but the cast to short makes values of 0x8000 and above
    	// negative.
    	ret = (short)((int)pInBuffer[pInBufferIndex] & 0xFF | ((int)pInBuffer[pInBufferIndex+1] << 8) & 0xFF00);
    	return (ret);
    }
    byte getbyte(byte[] pInBuffer, int pInBufferIndex){
    	return (pInBuffer[pInBufferIndex]);
    }
    int getint(byte[] pInBuffer, int pInBufferIndex){
    	int ret;
    	ret = ((int)(pInBuffer[pInBufferIndex+0]) & 0x0FF) | (((int)(pInBuffer[pInBufferIndex+1]) << 8) & 0x0FF00) | 
    		   (((int)pInBuffer[pInBufferIndex+2] << 16) & 0x0FF0000) | ((int)(pInBuffer[pInBufferIndex+3] << 24) & 0xFF000000);
    	return ret;
    }
    void SetZero(byte[] pOut, int IndexOut, int len){
    	int i;
    	for(i=0; i<len; ++i){
    		pOut[IndexOut+i] = (byte)0;
    	}
    }
    public void AddItem(byte[] pOut, byte[] pInBuffer, int BufLen, int iPackageDestLen){
        // Copies at most BufLen bytes, then zero-fills the rest of the BufLen-byte field, so the
        // field always takes exactly BufLen bytes in pOut.
        int i = Math.min(pInBuffer.length, BufLen);
        System.arraycopy(pInBuffer, 0, pOut, iPackageDestLen, i);
        SetZero(pOut, iPackageDestLen+i, BufLen - i);
    }
    short[] byte2shortarray(byte[] bytedata, int iIndex, int len){
    	short[] ret;
    	// Inputs shorter than one 16-bit value return null, not an empty array. An odd trailing
    	// byte is ignored.
    	if(len < 2)
    		return null;
    	len /= 2;
    	ret = new short[len];
    	for(int i=0; i<len; ++i){    		
    		// Each short is read little-endian from consecutive byte pairs starting at iIndex.
    		ret[i] = getshort(bytedata, iIndex + (i<<1));
    	}
    	return ret;
    }
    int[] short2intarray(short[] bytedata, int iIndex, int len){
    	int[] ret;
    	if(len < 2)
    		return null;
    	len /= 2;
    	ret = new int[len];
    	for(int i=0; i<len; ++i){    		
    		ret[i] = (short)(bytedata[iIndex] | (bytedata[iIndex+1] << 16));
    	}
    	return ret;
    }
    
    int Int2Byte(int int_data, byte[] byte_data)
    {
        byte_data[0] = (byte) (int_data & 0xFF);
        byte_data[1] = (byte) ((int_data >> 8) & 0xFF);
        byte_data[2] = (byte) ((int_data >> 16) & 0xFF);
        byte_data[3] = (byte) ((int_data >> 24) & 0xFF);
        return 4;
    } 
    
    
    // 监听手机返回按钮事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	toast_fix("Bye! 欢迎再来...");
        	// Returning false and finishing after 1500 ms gives the toast time to show before the
        	// activity closes.
        	mHandler.postDelayed(
   	                   new Runnable() {
    		               @Override
    		               public void run() {
    		            	   Intent mIntent = new Intent();
    	        	            setResult(-1, mIntent);  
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
        final Intent intent2=new Intent();	     
		intent2.setAction(".BLUETOOTHLOST");	
		sendBroadcast(intent2);	
	}
	private void sendBroadcast_BTOnline(){
        final Intent intent2=new Intent();	     
		intent2.setAction(".BLUETOOTHONLINE");	
		sendBroadcast(intent2);	
	}
	
	
	/**
	 * Scales each axis on its own to exactly w by h, so the aspect ratio is not kept. A zero-width
	 * or zero-height source would divide by zero.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap,int w,int h){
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
		SharedPreferences sharedPreferences=context.getSharedPreferences( "preferences",Activity.MODE_PRIVATE);
		// The string "NULL" stands for no saved address, not a Java null.
		String ret = sharedPreferences.getString("LastBTMAC","NULL");
		return ret;
	}
	public int saveSharedPreferences(Context context, String rLastBTMAC){
		SharedPreferences sharedPreferences= context.getSharedPreferences("preferences", Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor =sharedPreferences.edit();//获取编辑器
		editor.putString("LastBTMAC",rLastBTMAC);
		// commit() writes synchronously and reports success. 1 means the address was saved, and 0
		// means it was not.
		if(Boolean.valueOf(editor.commit())){//提交修改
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
		int iret = BtCap.ConnectBT(Mac);
	    // The address is remembered and saved only when the connect returns a positive result.
	    if(iret > 0){
	    	BtCap.LastBTMAC = Mac;
	    	BtCap.saveSharedPreferences(getApplicationContext());
	    }
	    return iret;
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
		Log.e("WG", "OnWeixinPayResult: " + ret);
		sendMessage_PayInfoReq(mMyId, mtrade_no);
		return 1;
	}
	void startScanClick(){}
	void BTRetry(){
		BTDevice.doDiscovery();
	}
	
	public class MyReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent){
			intent.getExtras();
			String action = intent.getAction();			
	        if(action.equals(".PlayEnding")){	
	            
	        }
	        else if(action.equals(".WeixinPayResult")){
	            // -200 is the default when the intent carries no retCode.
	            int ret = intent.getIntExtra("retCode", -200);
	            OnWeixinPayResult(ret);
	        }
	        
			// Every broadcast is also passed to the Bluetooth helpers, whatever its action.
			if(BTDevice != null)
			    BTDevice.onReceive(context, intent);
	        if(BtCap != null)
	        	BtCap.onReceive(context, intent);
		}
	}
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
	    /**
	     * The same receiver is registered for both the found and discovery-finished actions, and
	     * MyReceiver passes both to onReceive here.
	     */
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
	        if(mBTMacs.size() == 0)
	            return null;
	        // Returns null when the index is past the end of the list.
	        if(mBTMacs.size() < iFindIndex + 1) //不够。
	            return null;
	        return mBTMacs.get(iFindIndex);
	    }
        public void doDiscovery() {
            // mDiscovering keeps a scan from restarting while one is running. It is cleared when
            // discovery finishes or on Close().
            if(mDiscovering)
                return;
            mDiscovering = true;                  
            if (D)
            	Log.d(TAG, "doDiscovery()");
            Log.e("WG", "查找蓝牙设备中...");   
            mBluetoothMACS="";
            mBTMacs.clear();
            // Any running scan is cancelled first, so the list that was just cleared is filled
            // only by the new scan.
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
	    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
           BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);           
	       // The name is used for matching, and a device with no name is shown as "None".
	       String DeviceAddress = device.getName();
	       if(DeviceAddress == null)
		   	   DeviceAddress = "None";
    	       Log.e("WG", "Bluetooth found: " + DeviceAddress + " : " + device.getAddress());   
	       mBluetoothMACS += DeviceAddress + " : " + device.getAddress() + "\r\n";   
	       if(DeviceAddress.equals("月白钢琴") || DeviceAddress.equals("PW0316"))	           
	    		mBTMacs.add(device.getAddress());	       
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
    		Log.e("WG", "Bluetooth discover over. list: \r\n" + mBluetoothMACS);    		
    		Toast.makeText(MusicScore.this, "蓝牙列表：" + mBluetoothMACS, Toast.LENGTH_SHORT).show(); 
    		mDiscovering = false;
        }

	}    
    @Override
    public void run(){}
	}
	
	//items
    ScoreGridView mScoreGridView;
    FallingKeyView mFallingKeyview;
    KeyCaptureBluetooth BtCap;
    BTDeamonThread BtDeamonThread;
    private MyReceiver  receiver;
    BTDeviceListActivity BTDevice;
    CBLEThread mBLEThread;    
    Timer timer;    
    EPianoAndroidJavaAPI	ObEPianoAndroidJavaAPI;
	
	 
	class CBLEThread extends Thread{
		boolean mRuning = true;
	    private ReentrantLock mBLEMutex = new ReentrantLock();
		final int mDataMaxLen = 5000;
	    byte[] mData = new byte[mDataMaxLen];
	    int mDataLen = 0;	    
	    void CachData(byte[] InBuf){
	        // Input that would reach mDataMaxLen is dropped whole, not cut to fit. The check runs
	        // before the lock is taken.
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
		    // Polls every millisecond while idle. destroy() stops the loop by clearing mRuning and
		    // then joins the thread.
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
		        // Takes a snapshot of the pending bytes and resets the length under the lock, so
		        // CachData can keep appending while the engine processes the copy.
		        mBLEMutex.lock();
		        cach = new byte[mDataLen];
		        System.arraycopy(mData, 0, cach, 0, mDataLen);
		        mDataLen = 0;             
		        mBLEMutex.unlock();
	        
	            // Checked again after the copy, so shutdown does not deliver one more message to
	            // an engine that destroy() is closing.
	            if(!mRuning)
		            break;
	            if(cach != null)
	                ObEPianoAndroidJavaAPI.OnBLEMsg(cach);
	    	}
		}
	};
	
}
