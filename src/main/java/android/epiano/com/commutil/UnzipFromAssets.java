/*
 * Unpacks every entry of a zip held in the app's assets into a folder, creating the folder and any
 * subfolders as needed, and also deletes folder trees recursively. Entries are streamed one file
 * at a time, in archive order, through a 4 KB buffer.
 */
package android.epiano.com.commutil;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into a folder.
 */
public class UnzipFromAssets {

	/**
	 * Existing files are overwritten only when isReWrite is true.
	 */
	public void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite) throws IOException {
		File outDir = new File(outputDirectory);
		outDir.mkdirs();
		InputStream in = context.getAssets().open(assetName);
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buf = new byte[4096];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(outDir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			// A file that already exists is skipped unless isReWrite is set, so a repeated unpack
			// keeps the earlier files.
			if (file.exists() && !isReWrite) {
				continue;
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			int n;
			while ((n = zip.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
		}
		zip.close();
	}

	public void deleteDirectory(String path) {
		File dir = new File(path);
		// listFiles gives null for a missing path or a plain file, and then only the final delete
		// runs. Contents go first because a folder must be empty before it can be deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f.getPath());
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}
}
