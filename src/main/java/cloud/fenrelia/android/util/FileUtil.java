/*
 * Opens a file with another app, or starts installing a package. The file is shared as a content
 * URI from the provider named after the package name plus .provider.
 */
package cloud.fenrelia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 打开或安装已下载的文件，文件经应用的FileProvider交给其它应用
 */
public class FileUtil {

    public static void OpenFile(Context context, String path) {
        File file = new File(path);
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        start(context, file, type == null ? "*/*" : type);
    }

    public static void Install(Context context, String path) {
        start(context, new File(path), "application/vnd.android.package-archive");
    }

    private static void start(Context context, File file, String type) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // The read grant lets the receiving app open the URI, and NEW_TASK allows the call when
        // context is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
