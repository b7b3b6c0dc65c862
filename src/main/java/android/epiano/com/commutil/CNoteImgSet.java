package android.epiano.com.commutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Note mark images, files/NoteBmp/<noteType>.png, read once and kept.
 */
public class CNoteImgSet {
	private final String mDir;
	private final Map<Integer, Bitmap> mImgs = new HashMap<Integer, Bitmap>();

	public CNoteImgSet(Context ctx) {
		// getFilesDir gives a File, and concatenation uses its path.
		mDir = ctx.getFilesDir() + "/NoteBmp/";
	}

	/**
	 * Returns null when there is no image for the note type.
	 */
	Bitmap GetNoteBmp(int noteType) {
		// containsKey is used rather than a null check. A file that fails to decode is stored as
		// null and is not read again.
		if (!mImgs.containsKey(noteType)) {
			mImgs.put(noteType, BitmapFactory.decodeFile(mDir + noteType + ".png"));
		}
		return mImgs.get(noteType);
	}
}
