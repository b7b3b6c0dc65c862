/*
 * Base Activity that lays out a top bar, notice label, custom content area and a file transfer
 * panel, and offers dialogs, a progress dialog, permission handling, upload and download. Transfer
 * code posts Messages to a Handler made in onCreate: what 1 is upload, 2 download, 3 open the
 * saved file, 4 install it, and arg1 carries 0 to 100 progress or -1 for failure. Results of
 * started activities go to one stored OnActivityResult callback, and permission replies go to the
 * public result object, which must be set before a request.
 */
package cloud.fenrelia.android.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cloud.melvono.api.app.BaseApplication;
import cloud.fenrelia.android.R;
import cloud.fenrelia.android.action.FileAction;
import cloud.fenrelia.android.entity.ACode;
import cloud.fenrelia.android.entity.AData;
import cloud.fenrelia.android.util.AskPermissionUtil;
import cloud.fenrelia.android.util.FileUtil;
import cloud.fenrelia.android.widget.toolbar.TopBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BasePage extends Activity {

    /**
     * Request code used by checkPermission; its reply takes the single-permission branch of
     * onRequestPermissionsResult, which indexes PERMISSION_REMARK with it.
     */
    private static final int REQUEST_PERMISSION = 0;

    public TopBar topBar;
    private TextView labNotice;
    private LinearLayout viewCustom;
    protected LinearLayout viewDownload;
    protected TextView labDownload;
    protected ProgressBar prgDownload;
    public Handler handler;

    public BaseApplication app;

    /**
     * Holds the denial message built by onRequestPermissionsResult; reset on each reply and left
     * empty when all were granted.
     */
    public String permission;
    public AskPermissionUtil ask;
    public AskPermissionUtil.PermissionCheck result;
    public Bundle savedInstanceState;
    /**
     * downing blocks a second download while one runs; downloadFile and fileUrl keep the target
     * path and source URL for the handler's open, install and error steps.
     */
    private boolean downing = false;
    private String downloadFile = null;
    private String fileUrl = null;

    public ExecutorService executorService = Executors.newFixedThreadPool(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bos_base);
        this.savedInstanceState = savedInstanceState;

        topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.getLeftButton().setOnClickListener(backListener);
        labNotice = (TextView) findViewById(R.id.lab_notice);
        viewCustom = (LinearLayout) findViewById(R.id.view_custom);

        viewDownload = (LinearLayout) findViewById(R.id.view_download);
        labDownload = (TextView) findViewById(R.id.lab_download);
        prgDownload = (ProgressBar) findViewById(R.id.prg_download);

        app = (BaseApplication) getApplicationContext();

        // Built on the thread running onCreate, the main thread, so messages sent from transfer
        // callbacks are handled on the UI thread, where the views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    handleUpload(msg);
                } else if (msg.what == 2) {
                    handleDownload(msg);
                } else if (msg.what == 3) {
                    // what 3 and 4 arrive only after the download finished, so downloadFile
                    // already holds the full path.
                    viewDownload.setVisibility(View.GONE);
                    FileUtil.OpenFile(BasePage.this, downloadFile);
                } else if (msg.what == 4) {
                    viewDownload.setVisibility(View.GONE);
                    FileUtil.Install(BasePage.this, downloadFile);
                }
            }
        };
    }

    ProgressDialog customDialog = null;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            close();
        }
    };
    /**
     * Only one callback is kept; a later startActivityForResult or setOnActivityResult replaces
     * it.
     */
    private OnActivityResult onActivityResult;

    protected void onResume() {
        super.onResume();
    }

    /**
     * arg1 100 ends the upload, -1 shows the error and path from the message bundle, and any other
     * value, 0 included, only moves the bar.
     */
    private void handleUpload(Message msg) {
        if (msg.arg1 == 100) {
            viewDownload.setVisibility(View.GONE);
            Toast.makeText(this, "文件上传完成", Toast.LENGTH_SHORT).show();
        } else if (msg.arg1 == -1) {
            viewDownload.setVisibility(View.GONE);
            String msgError = msg.getData().getString("error");
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("文件上传失败")
                    .setMessage("原因：" + msgError + " \n" + "路径：" + msg.getData().getString("path"))
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();
        } else {
            prgDownload.setProgress(msg.arg1);
        }
    }

    /**
     * arg1 0 opens the panel with the bundle's filename and resets the bar; unlike uploads, the
     * failure dialog shows the fileUrl field rather than a bundle path.
     */
    public void handleDownload(Message msg) {
        if (msg.arg1 == 0) {
            String filename = msg.getData().getString("filename");
            //提示正在下载
            viewDownload.setVisibility(View.VISIBLE);
            labDownload.setText("正在下载文件：" + filename);
            prgDownload.setProgress(0);
        } else if (msg.arg1 == 100) {
            viewDownload.setVisibility(View.GONE);
            Toast.makeText(this, "文件下载已经完成", Toast.LENGTH_SHORT).show();
        } else if (msg.arg1 == -1) {
            viewDownload.setVisibility(View.GONE);
            String msgError = msg.getData().getString("error");
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("文件下载失败")
                    .setMessage("原因：" + msgError + " \n" + "路径：" + fileUrl)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();
        } else {
            prgDownload.setProgress(msg.arg1);
        }
    }

    public void showNotice(String msg) {
        labNotice.setText(msg);
        labNotice.setVisibility(View.VISIBLE);
    }

    public void hideNotice() {
        labNotice.setVisibility(View.GONE);
    }

    /**
     * 设置标题名称
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        getTitleBar().setTitle(title);
    }

    public TopBar getTitleBar(){
        return topBar;
    }

    /**
     * 获取布局
     *
     * @return 返回当前自定义布局
     */
    public LinearLayout getCustomView() {
        return viewCustom;
    }

    /**
     * 显示进度条框
     */
    public void showProgress() {
        // Built lazily and reused; the isFinishing checks keep show and dismiss off a window that
        // is closing.
        if (customDialog == null)
            customDialog = new ProgressDialog(this);
        if (!customDialog.isShowing() && !isFinishing())
            customDialog.show();
    }

    /**
     * 隐藏进度条框
     */
    public void hideProgress() {
        if (customDialog != null && customDialog.isShowing() && !isFinishing())
            customDialog.dismiss();
    }

    /**
     * 增加自定义视图
     *
     * @param view 自定义视图View
     */
    public void addView(View view) {
        viewCustom.addView(view);
    }

    /**
     * 关闭窗口
     */
    public void close() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are dropped, and the request code isn't checked, so the callback sees
        // every RESULT_OK.
        if (resultCode == Activity.RESULT_OK && onActivityResult != null) {
            onActivityResult.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * 提示对话框
     *
     * @param text 提示内容
     */
    public void alertDialog(String text) {
        alertDialog("操作提示", text, false);
    }

    /**
     * 提示对话框
     *
     * @param text  提示内容
     * @param close 关闭提示框 并自动关闭页面
     */
    public void alertDialog(String text, boolean close) {
        alertDialog("操作提示", text, close);
    }

    /**
     * 提示对话框
     *
     * @param title 标题
     * @param text  提示内容
     * @param close 关闭提示框 如果为true则自动关闭页面
     */
    public void alertDialog(String title, String text, final boolean close) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setTitle(title);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (close) {
                    finish();
                }
            }
        });
        if (!isFinishing())
            builder.create().show();
    }

    public void startActivityForResult(Intent intent, OnActivityResult onActivityResult) {
        this.onActivityResult = onActivityResult;
        this.startActivityForResult(intent, 1);
    }

    public void setOnActivityResult(OnActivityResult onActivityResult) {
        this.onActivityResult = onActivityResult;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 21 and 22 carry several permissions; each denied one is looked up in
        // PERMISSION_REMARK, so with two of three denied, say A and B, permission becomes
        // 无法获取《A》、《B》 followed by the advice text.
        permission = "";
        if(requestCode==21 || requestCode==22){
            // An empty permissions array, as when the request was interrupted, counts as not
            // granted.
            if(permissions!=null && permissions.length==0){
                permission = "";
                result.setComplete(false, requestCode);
                return;
            }
            Boolean all = true;
            for(int i=0;i<permissions.length;i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    if(TextUtils.isEmpty(permission)){
                        permission += "《"+AskPermissionUtil.PERMISSION_REMARK[ask.getPermissionRemark(permissions[i])]+"》";
                    }else{
                        permission += "、《"+AskPermissionUtil.PERMISSION_REMARK[ask.getPermissionRemark(permissions[i])]+"》";
                    }
                    all = false;
                }
            }
            if(all){
                result.setComplete(true, requestCode);
            }else{
                permission = "无法获取" + permission + "，可能会影响部分功能的正常使用，请自行到手机《设置》或《应用管理》中的《权限管理》中打开";
                result.setComplete(false, requestCode);
            }
        }else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Any other code is a single request: only grantResults[0] is read, and the code
            // itself indexes PERMISSION_REMARK, so it must be a valid index.
            result.setComplete(true, requestCode);
        } else {
            // permission was reset just above, so += here acts as plain assignment.
            permission += "无法获取《"+ AskPermissionUtil.PERMISSION_REMARK[requestCode]
                    +"》，可能会影响部分功能的正常使用，请自行到手机《设置》或《应用管理》中的《权限管理》中打开";
            result.setComplete(false, requestCode);
        }
    }

    /**
     * Shows the panel, then relays FileAction's progress and reply to the handler as what 1
     * messages before passing the reply to httpResult; httpResult's own onProgress is not called
     * here.
     */
    public void upload(String remoteUrl, Map<String, String> params, File file, final OnHttpResponse httpResult) {
        //提示正在上传
        viewDownload.setVisibility(View.VISIBLE);
        labDownload.setText("正在上传文件：" + file.getName());
        FileAction.UploadFile(remoteUrl, params, file, new OnHttpResponse() {
            @Override
            public void onProgress(long progress, long max) {
                Message msg = new Message();
                msg.what = 1;
                // max must be positive; 512 of 2048 bytes gives 25, with progress * 100 computed
                // in long.
                msg.arg1 = Long.valueOf(progress * 100 / max).intValue();
                handler.sendMessage(msg);
            }

            @Override
            public void httpResponse(AData data) {
                // Success means the reply's code equals ACode.SUCCESS; a missing code reads as 0
                // and counts as failure, with the remark, or null, as the error text.
                if (data.getInt("code") == ACode.SUCCESS) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 100;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = -1;
                    msg.getData().putString("error", data.getString("remark"));
                    msg.getData().putString("path", file.getPath());
                    handler.sendMessage(msg);
                }
                httpResult.httpResponse(data);
            }
        });
    }

    /**
     * Runs the whole transfer on the calling thread and blocks until done, so it must be called
     * off the main thread, where Android rejects network access; progress still reaches the UI
     * through handler.
     */
    public void download(String op, String filename, String path) {
        if (downing) {
            Toast.makeText(BasePage.this, "下载中请稍后...", Toast.LENGTH_LONG).show();
            return;
        }

        //提示正在下载
        Message msg = new Message();
        // The start message goes out before the name is checked, so a rejected name shows the
        // panel and then the error dialog.
        msg.arg1 = 0;
        msg.what = 2;
        msg.getData().putString("filename", filename);
        handler.sendMessage(msg);
        downing = true;

        fileUrl = path;
        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cloudapps/");
        // Every file lands under cloudapps on external storage; the name image.jpg becomes
        // <current millis>.jpg so repeated images get distinct files.
        downloadFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cloudapps/" + ("image.jpg".equals(filename) ? System.currentTimeMillis() + ".jpg" : filename);
        File file = new File(downloadFile);
        // Rejects names that leave the folder, for example ../x resolves beside cloudapps; downing
        // is cleared so a later call can run.
        if (!isInsideDir(baseDir, file)) {
            downing = false;
            msg = new Message();
            msg.what = 2;
            msg.arg1 = -1;
            Bundle bundle = new Bundle();
            bundle.putString("error", "文件名无效：" + filename);
            msg.setData(bundle);
            handler.sendMessage(msg);
            return;
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // An existing file of that name is deleted and recreated empty, so the download replaces
        // it; a createNewFile failure is only logged, and FileOutputStream below opens or creates
        // the file again.
        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("User-Agent", " Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
            // Asks for an unencoded body so a sent Content-Length counts the same bytes the loop
            // reads; getContentLength gives -1 when none is sent.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            int length = conn.getContentLength();
            InputStream is = conn.getInputStream();
            byte[] bs = new byte[1024];
            int len;
            OutputStream os = new FileOutputStream(file);
            int totalLength = 0;
            while ((len = is.read(bs)) > -1) {
                os.write(bs, 0, len);
                totalLength += len;
                // For a 2048-byte body read in 1024-byte chunks the messages carry 50 then 99; the
                // long cast keeps totalLength * 100 from overflowing int once more than about 21
                // MB is read.
                msg = new Message();
                msg.what = 2;
                // 100 is sent once, after the last byte; an unknown length shows 0
                msg.arg1 = length > 0 ? (int) Math.min(99, (long) totalLength * 100 / length) : 0;
                // Needed because arg1 0, sent on every chunk when the length is unknown, takes
                // handleDownload's start branch, which reads the filename.
                msg.getData().putString("filename", filename);
                handler.sendMessage(msg);
            }
            os.close();
            is.close();
            msg = new Message();
            msg.arg1 = 100;
            // op picks the final message: Open sends what 3 and Install what 4, both hiding the
            // panel and acting on downloadFile; Download sends what 2 with 100, the done toast;
            // any other op leaves what at 0, which the handler ignores, so the panel stays up.
            if ("Open".equals(op)) {
                msg.what = 3;
            } else if ("Install".equals(op)) {
                msg.what = 4;
            } else if ("Download".equals(op)) {
                msg.what = 2;
            }
            handler.sendMessage(msg);
            downing = false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from a bad URL to a timeout, clears downing and sends what 2 with -1
            // and the exception message.
            downing = false;
            msg = new Message();
            msg.what = 2;
            msg.arg1 = -1;
            Bundle bundle = new Bundle();
            bundle.putString("error", e.getMessage());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links; the added separator keeps a sibling such as
     * cloudapps2 from passing and rejects the folder itself. An IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //检测是否拥有指定权限，没有时发起申请；true代表有权限，false代表没有权限
    public boolean checkPermission(String permission) {
        int permissionState = getPackageManager().checkPermission(permission, getPackageName());
        boolean result;
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else {
            result = false;
        }
        // The request is asynchronous: false returns at once, and the answer later reaches
        // onRequestPermissionsResult with code 0, which reports it to result.
        if (!result) {
            ActivityCompat.requestPermissions(BasePage.this, new String[]{permission}, REQUEST_PERMISSION);
        }
        return result;
    }

    /**
     * 页面模式
     */
    public enum PageMode {
        Select, Normal
    }

    /**
     * 数据请求回调
     */
    public interface OnHttpResponse {
        /**
         * API数据回调
         *
         * @param result 返回的数据
         */
        void httpResponse(AData result);

        /**
         * 文件上传进度
         * @param progress 已上传大小
         * @param max 总大小
         */
        void onProgress(long progress, long max);
    }

    /**
     * Activity 回调接口
     */
    public interface OnActivityResult {
        void onResult(int requestCode, int resultCode, Intent data);
    }
}
