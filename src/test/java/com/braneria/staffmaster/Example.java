/*
 * Starts the launcher page under Robolectric and prints the application's class, the last URL its
 * WebView loaded and the visible view tree, as a quick look at what the page shows; it asserts
 * nothing.
 */
package com.braneria.staffmaster;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the application and its launcher page in Robolectric and prints what the page shows. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() {
        Pages p = new Pages();
        // The superclass is printed because Robolectric may run a Test-prefixed subclass in place
        // of the application class.
        System.out.println("application: " + p.page.getApplication().getClass().getSuperclass().getName());
        System.out.println("page loaded: " + p.web().getLastLoadedUrl());
        print(p.page.getWindow().getDecorView(), "");
    }

    static void print(View v, String indent) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Each level of the tree indents by two more spaces.
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
