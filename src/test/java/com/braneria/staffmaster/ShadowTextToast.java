package com.braneria.staffmaster;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * For an app that targets SDK 29 the platform gives a text toast a view, a LinearLayout holding the
 * message, which the score screen restyles; Robolectric's toast has none, so this gives it one.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        // The message TextView is the layout's only child, the shape the score screen restyles.
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        // Also recorded by ShadowToast, so its text lookups still find the message.
        toast.setText(text);
        return toast;
    }
}
