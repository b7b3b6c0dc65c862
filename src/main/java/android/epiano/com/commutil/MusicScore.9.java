package android.epiano.com.commutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cloud.fenrelia.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class MusicScore extends Activity {

    ProgressBar pb;

    Context mCtx;
    String DlFileName;


    /**
     * Handles one received datagram on its own thread, so a slow OCCall does not hold up the
     * receive loop.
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
            // The datagram is copied here because the receiving thread reuses one 64000-byte
            // buffer for every packet. This worker thread may still be running when the next
            // packet overwrites that buffer.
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
            // The reply buffer is sized from the request: a 16-byte header plus the byte count
            // stored at offset 12 of the request. That count is only read when at least 16 bytes
            // arrived; otherwise it stays 0.
            int[] RetUDPPktLen = new int[1];
            RetUDPPktLen[0] = 0;
            int retmax = 0;
            if (length >= 16) {
                retmax = getint(data, 12);
            }
            // The count is clamped to the range 0..63000, so the reply buffer is at most 63016
            // bytes and fits in one UDP datagram. For example, a requested 100 gives a 116-byte
            // buffer.
            if (retmax > 63000) {
                Log.e("WG", "retMaxBytes is too bit, error, :" + retmax);
                retmax = 63000;
            }
            if (retmax < 0) {
                Log.e("WG", "retMaxBytes is negative, error, :" + retmax);
                retmax = 0;
            }
            OCCalloutBytes = new byte[retmax + 16];
            // The reply starts as a copy of the request header, so the peer gets its own header
            // fields back. If the request was shorter than 16 bytes, only those bytes are copied
            // and the rest stay zero.
            System.arraycopy(data, 0, OCCalloutBytes, 0, Math.min(length, 16));
            // OCCall writes up to the reply body length into OCCalloutBytes and reports the length
            // it produced in RetUDPPktLen[0].
            int ret = MusicScore.OCCall(0, length, data, RetUDPPktLen, OCCalloutBytes);
            // Header bytes 4..7 are overwritten with OCCall's return value. This must run after
            // the call, so it is not lost in the copied header.
            setint(OCCalloutBytes, 4, ret);
            // The length sent is the 16-byte header plus the produced body, capped at the buffer
            // size. For example, a 40-byte body sends 56 bytes. A claimed length larger than the
            // buffer is logged and truncated.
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


    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result;
            String action = intent.getAction();

            // Every broadcast is also passed on to the Bluetooth handlers that exist, whatever its
            // action.
            if (action.equals(".WeixinPayResult")) {
                result = intent.getIntExtra("retCode", -200);
                OnWeixinPayResult(result);
            }
            if (BTDevice != null)
                BTDevice.onReceive(context, intent);
            if (BtCap != null)
                BtCap.onReceive(context, intent);
        }
    }

    public class Downloader {
        private Runnable getFileCloudTask;


        boolean mKill = false;
        private Handler mHandler = new Handler();
        float mApkDownloadRate = 0;
        final Runnable mUpdateUI = new Runnable() {
            public void run()
            {
                float f =  mApkDownloadRate;
                int rate = (int ) f ;
                if (progressDialog != null) {
                    progressDialog.setMessage("   下载中，完成 " + rate + "%   ");

                    // Reaching 100% closes the dialog and builds the screen. A user cancel sets
                    // mKill, which stops the copy loop and keeps the screen from being built.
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

                    DlFileName = localDir0 + filename;
                    int ret = doNetGetScoreFileFromCloud(urlFinal, localDir0, filename);
                    // If the download fails, the toast is posted to the UI thread and the activity
                    // is finished.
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
            // Any earlier file with the same name is deleted first, so a failed download never
            // leaves stale content under that name.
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
                        // Cancelling stops the copy partway. The partial file is closed and the
                        // method still returns 1.
                        if (mKill) {
                            break;
                        }
                        curlen += len;
                        os.write(bs, 0, len);

                        // Progress is a whole percentage of the content length. For example, 512
                        // of 2048 bytes gives 25. When the server gives no length,
                        // getContentLength is -1 and the result is negative, so it is clamped to
                        // 0.
                        mApkDownloadRate = (int) (((float) curlen / (float)
                                length) * 100);
                        if (mApkDownloadRate < 0) {
                            mApkDownloadRate = 0;
                        }

                        // The UI update is posted to the handler because this loop runs on the
                        // download thread.
                        mHandler.post(mUpdateUI);
                    }
                    os.close();
                    is.close();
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
            Log.i("MusicScore", "startProgressDialog------done------");



            // The dialog is created once and reused. stopProgressDialog sets it to null, so the
            // next start creates a fresh one with its cancel listener.
            if (progressDialog == null) {
                progressDialog = CustomProgressDialog.createDialog(mCtx);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mKill = true;
                        Toast.makeText(Downloader.this.outerMusicScore().mCtx, "已取消下载，播放结束.", Toast.LENGTH_SHORT).show();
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
            Log.i("MusicScore", "stopProgressDialog------done------");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        final MusicScore outerMusicScore() {
            return MusicScore.this;
        }

    }

    byte[] mFollowYParam;
    long mFollowYParam_tick;

    boolean isCLosing;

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
            // Following the score only scrolls while the last follow parameter is less than 2000
            // ms old, and never while closing.
            if (!isCLosing && (tick2 - mFollowYParam_tick) < 2000) {
                ScrollPageEnc(mFollowYParam, 0);
            }


            // Every 50th tick wakes Bluetooth, as long as wakeups remain. The toolbar animation
            // runs on other multiples of 5, so it skips the ticks where a wakeup is due.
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

            // The progress bar is touched only when the value has changed, and always through the
            // handler because this is a timer thread.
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
            fl = (FrameLayout) findViewById(R.id.ll_Ctl);
            fl_play = (FrameLayout) findViewById(R.id.ll_Ctl_play);

            if (fl == null) {
                return;
            }

            fp = (FrameLayout.LayoutParams) fl.getLayoutParams();
            fp_play = (FrameLayout.LayoutParams) fl_play.getLayoutParams();
            int dx = fp.leftMargin;
            // The toolbar moves 30 px per call toward its target without overshooting. For
            // example, going from 100 to 140 takes a step of 30, then 10. Animation stops once the
            // margin equals the target.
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
                // The play bar is kept directly to the left of the control bar by the play bar's
                // own width.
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

    int mProgress = 0;
    int mProgress_last = 0;

    int mToolBarMoreDstX;
    boolean mToolBarMoreAnimating;

    private Handler mHandler;
    private PicView pv[];
    private int PicViewCount;
    KeyCaptureBluetooth BtCap;
    BTDeviceListActivity BTDevice;
    int gDelayBTWakeupTimeLeft;

    boolean mDelayExitWin;

    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;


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
            // Returns the stored view for the position, which may be null. The null case is only
            // logged.
            return pv[position];
        }

        public void setSelection(int position) {
            selectItem = position;
        }

    }

    class BTDeamonThread extends Thread {
        public boolean mRuning = true;

        public BTDeamonThread() {
        }

        public void run() {
            SharedPreferences SetingPreferences =
                    getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
            // The switch setting is read once when the thread starts, while the MAC is re-read on
            // every pass. An unset switch ("NULL") counts as on.
            String db = SetingPreferences.getString("BTSwitch", "NULL");
            ObEPianoAndroidJavaAPI.BLEStatusNotify(0);
            while (mRuning) {
                String MAC = SetingPreferences.getString("LastBTMAC", "NULL");
                // With no saved MAC the thread scans for devices. With a saved MAC it stops
                // scanning, then connects, or drops a connection that has timed out. When the
                // switch is off it disconnects.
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
                    // The Bluetooth state is polled every 500 ms until mRuning is cleared.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("MusicScore", "BTDeamonThread finished.");
        }
    }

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
                // One shared 64000-byte buffer is used for every receive. Each worker copies out
                // only getLength() bytes before the next receive.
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
                    // The reply goes to mLocalUdpJNIPort, not to the sender's source port. The
                    // sender's address is still taken from the packet.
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
                packet = null;
            }
            // The receive thread owns the socket and closes it on every exit path: stop flag, null
            // socket, or I/O error.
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

    DatagramSocket mSocket;
    public int mLocalUdpJNIPort;
    AudioTrack audioTrack;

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
            // Returns 0 when nothing is queued, so the caller sleeps 5 ms instead of spinning.
            if (audiolist.size() == 0) return 0;

            audiolistLock.lock();
            short[] sarray = audiolist.get(0);
            short[] data = new short[sarray.length];
            // The head chunk is copied and removed under the lock, so the blocking AudioTrack
            // write below runs without holding it.
            System.arraycopy(sarray, 0, data, 0, sarray.length);
            audiolist.remove(0);
            audiolistLock.unlock();

            int remain = data.length;
            // AudioTrack may accept only part of the samples, so the write repeats until all are
            // written. It stops on a non-positive result or when the thread is stopped.
            while (remain > 0 && mRuning) {
                int n = audioTrack.write(data, 0, remain);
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
            // Only the first count samples are queued, in a fresh array, so the caller may reuse
            // lData straight away.
            short[] data = new short[count];
            System.arraycopy(lData, 0, data, 0, count);

            audiolistLock.lock();
            audiolist.add(data);
            audiolistLock.unlock();

            return count;
        }
    }

}
