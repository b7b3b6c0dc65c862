/*
 * Shows the camera preview full screen and runs ZXing on each preview frame, finishing with
 * RESULT_OK and the decoded text under the extra barcode. The camera is opened in onResume and
 * released in onPause. The preview starts once the surface is created, and frames then reach
 * onPreviewFrame until one decodes.
 */
package cloud.fenrelia.android.page;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码页：打开相机，逐帧识别预览画面中的条码，识别到后以barcode返回其文字
 */
public class ScanPage extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        setTitle("扫一扫");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A camera is opened on every resume because onPause releases it.
        camera = Camera.open();
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can start only once the surface exists, and it relies on the camera that
            // onResume opened.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The whole frame is used, with no crop and no mirroring, and the first width×height bytes
        // are read as grey values.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // A frame with no readable code makes decodeWithState throw, and the catch below then
            // waits for the next frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("barcode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // 本帧未识别到条码，等待下一帧
        } finally {
            // The reader is reset after every frame, whether or not a code was found.
            reader.reset();
        }
    }
}
