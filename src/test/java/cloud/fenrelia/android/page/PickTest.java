/*
 * Drives the page's Picker and Scan jobs end to end under Robolectric. Each test sends a JSON call
 * through the bridge and catches the activity the page starts. It then hands back a result as the
 * gallery, camera or contacts app would, and reads the page's nativeBack answer. Uploads go to a
 * local Server whose canned answer the page passes back, so the tests check both the multipart
 * form the page sent and what it reports. The Contacts provider stands in for the phone's address
 * book, and the scan test paints a QR code into a camera preview frame.
 */
package cloud.fenrelia.android.page;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.braneria.staffmaster.Pages;
import com.braneria.staffmaster.Server;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking an image, a file or a contact, uploading it, and scanning a code. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {

    /**
     * Encodes a blank 64×48 RGB image as PNG bytes; TYPE_INT_RGB pixels start at zero, so the
     * picture is black, but it gives the page real image bytes to read.
     */
    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Builds a Picker call with result_id 9 and a params object that always holds folder "scores";
     * extra is pasted inside params right after it, so it must be empty or start with a comma, as
     * in ",\"capture\":\"true\"".
     */
    static String picker(String key, String url, String extra) {
        return "{\"type\":\"APP\",\"op\":\"Picker\",\"key_name\":\"" + key + "\",\"url\":\"" + url
                + "\",\"result_id\":9,\"params\":{\"folder\":\"scores\"" + extra + "}}";
    }

    @Test
    public void pickedImageIsUploadedWithItsThumbnail() throws Exception {
        try (Server server = new Server()) {
            server.answer = "{\"code\":200,\"data\":{\"key_name\":\"k-42\"}}";
            Pages p = new Pages();
            Uri uri = Uri.parse("content://media/external/images/media/photo.png");
            // Makes the content resolver hand out the PNG bytes for this URI, standing in for a
            // stored gallery photo; the answer's file_name is later checked against the URI's last
            // segment.
            shadowOf(p.page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));

            p.bridge.nativeCall(picker("IMAGE", "http://" + server.host() + "/upload", ""));
            Intent pick = shadowOf(p.page).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // Delivers the picked URI as the gallery would; answer() then idles the main looper
            // and polls for up to 5 s until the page calls nativeBack.
            shadowOf(p.page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

            // key_name comes from the server's canned answer, while file_name, base64 and length
            // describe the picked image; base64 and length are only checked to be non-empty and
            // positive.
            JSONObject data = p.answer().getJSONObject("data");
            assertEquals("k-42", data.getString("key_name"));
            assertEquals("photo.png", data.getString("file_name"));
            assertFalse(data.getString("base64").isEmpty());
            assertTrue(data.getLong("length") > 0);
            // The body is read as text: a multipart form in which the file name travels both as an
            // original_name field and as the file part's filename, beside the folder from params.
            String form = server.request(0).text();
            assertTrue(form.contains("name=\"original_name\"\r\n") && form.contains("photo.png"));
            assertTrue(form.contains("name=\"folder\"") && form.contains("scores"));
            assertTrue(form.contains("name=\"filename\"; filename=\"photo.png\""));
            // Idling first lets a toast still queued on the main looper show before it is read.
            Pages.idle();
            assertEquals("文件上传完成", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cameraPictureGoesThroughTheFileProvider() throws Exception {
        try (Server server = new Server()) {
            server.answer = "{\"code\":200,\"data\":{\"key_name\":\"cam-1\"}}";
            Pages p = new Pages();
            // With capture set in params the page asks the camera instead of the gallery.
            p.bridge.nativeCall(picker("IMAGE", "http://" + server.host() + "/upload", ",\"capture\":\"true\""));
            Intent capture = shadowOf(p.page).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output URI must come from the app's FileProvider under its cloudapps path.
            assertTrue(out.toString().startsWith("content://com.braneria.staffmaster.provider/cloudapps/"));
            // The test plays the camera: it writes the PNG into the external-storage cloudapps
            // file named by the URI's last segment before handing back the result.
            File shot = new File(android.os.Environment.getExternalStorageDirectory(), "cloudapps/" + out.getLastPathSegment());
            try (FileOutputStream fos = new FileOutputStream(shot)) {
                fos.write(png());
            }
            // The result intent carries no data, so the page can only find the picture in the
            // output file it chose.
            shadowOf(p.page).receiveResult(capture, Activity.RESULT_OK, new Intent());
            assertEquals("cam-1", p.answer().getJSONObject("data").getString("key_name"));
        }
    }

    @Test
    public void pickedFileUploadFailureAnswersTheServersCode() throws Exception {
        try (Server server = new Server()) {
            // A code other than 200 with a remark; the test expects both passed back unchanged in
            // the answer.
            server.answer = "{\"code\":300,\"remark\":\"空间不足\"}";
            Pages p = new Pages();
            File doc = new File(p.page.getCacheDir(), "lesson.txt");
            try (FileOutputStream fos = new FileOutputStream(doc)) {
                fos.write("do re mi".getBytes());
            }
            p.bridge.nativeCall(picker("FILE", "http://" + server.host() + "/upload", ""));
            Intent pick = shadowOf(p.page).getNextStartedActivity();
            // A FILE picker opens GET_CONTENT, unlike IMAGE, which uses ACTION_PICK.
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(p.page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));

            JSONObject answer = p.answer();
            assertEquals(300, answer.getInt("code"));
            assertEquals("空间不足", answer.getString("remark"));
            // The file's text must be in the upload body even though the server refused the
            // upload.
            assertTrue(server.request(0).text().contains("do re mi"));
            Pages.idle();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("文件上传失败", dialog.getTitle().toString());
            // Only the start of the message is checked: the remark followed by a space.
            assertTrue(dialog.getMessage().toString().startsWith("原因：空间不足 "));
        }
    }

    /**
     * Stands in for the contacts provider. A query on the Phone URI returns a NUMBER-only cursor,
     * with two rows only when the selection is exactly the contact_id clause for 7, and no rows
     * otherwise; any other query returns the single contact 7 with a display name and
     * HAS_PHONE_NUMBER 1. Inserts, updates and deletes do nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The selection is compared as text, so the page must query with exactly this
                // clause, not a placeholder with arguments, for numbers to come back.
                if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection)) {
                    c.addRow(new Object[]{"13800000001"});
                    c.addRow(new Object[]{"13800000002"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            c.addRow(new Object[]{"7", "李老师", "1"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactAnswersNameAndPhones() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Pages p = new Pages();
        // No upload URL is given: a contact is answered directly.
        p.bridge.nativeCall(picker("CONTACT", "", ""));
        Intent pick = shadowOf(p.page).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(p.page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        JSONObject answer = p.answer();
        assertEquals(9, answer.getInt("result_id"));
        assertEquals("李老师", answer.getJSONObject("data").getString("key_name"));
        // phones keeps the cursor's row order, so index 1 is the second number.
        assertEquals("13800000002", answer.getJSONObject("data").getJSONArray("phones").getJSONObject(1).getString("number"));
    }

    @Test
    public void scanDecodesACameraFrame() throws Exception {
        Pages p = new Pages();
        p.bridge.nativeCall("{\"type\":\"APP\",\"op\":\"Scan\",\"result_id\":4}");
        Intent scan = shadowOf(p.page).getNextStartedActivity();

        // The started intent is used to build ScanPage by hand, since Robolectric records started
        // activities without launching them.
        ScanPage scanPage = Robolectric.buildActivity(ScanPage.class, scan).setup().get();
        Camera.Size size = scanPage.camera.getParameters().getPreviewSize();
        // The QR code is drawn at the preview's own size so its pixels map one to one onto the
        // frame.
        BitMatrix qr = new QRCodeWriter().encode("score:1000297", BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 preview frame holds a full luminance plane plus half as many chroma bytes: a
        // 640×480 preview gives 307200 + 153600 = 460800 bytes. Only the luminance plane is
        // painted, dark modules 0 and light 255, and the chroma bytes stay 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Feeding the frame through the camera's preview callback must make ScanPage decode it and
        // finish.
        shadowOf(scanPage.camera).invokePreviewCallback(frame);
        assertTrue(scanPage.isFinishing());

        // ScanPage's result intent is relayed to the main page by hand, as the OS would once it
        // finishes.
        shadowOf(p.page).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanPage).getResultIntent());
        JSONObject answer = p.answer();
        assertEquals(4, answer.getInt("result_id"));
        assertEquals("score:1000297", answer.getJSONObject("data").getString("code"));
    }
}
