/*
 * Turns a picker Uri into a local file path. A file Uri returns its own path. Any other Uri is
 * queried through the content resolver, and its data column path is returned when the provider
 * gives one. Otherwise the content is copied into the app cache directory under the display name,
 * or the last path segment, and the copy's path is returned. The result is null if the copy fails.
 */
package cloud.fenrelia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 由选择器返回的地址得到本地文件路径：file:直接取路径，content:先查文件路径列，查不到时把内容复制到缓存目录
 */
public class PathUtil {

    public static String getFilePathByUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // This is the fallback copy name; the display name column replaces it when the provider
        // supplies one.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (data >= 0 && cursor.getString(data) != null) {
                        return cursor.getString(data);
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display >= 0 && cursor.getString(display) != null) {
                        name = cursor.getString(display);
                    }
                }
            } finally {
                // The finally block closes the cursor on every path, including the early return of
                // the data column path.
                cursor.close();
            }
        }
        // getName keeps only the last path component, so the copy lands directly in the cache
        // directory, and a later Uri with the same name overwrites it.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int n;
            // The loop stops on -1 at end of stream and also on a read of 0.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening, reading or writing returns null, and a partly written
            // copy is left in the cache.
            return null;
        }
        return file.getAbsolutePath();
    }
}
