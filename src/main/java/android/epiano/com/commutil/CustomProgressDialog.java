package android.epiano.com.commutil;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a score downloads; the back key cancels it.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// Cancelable lets the back key dismiss it, while touches outside do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
