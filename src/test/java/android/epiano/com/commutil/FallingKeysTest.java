/*
 * Robolectric tests with native graphics on a 640x360 dp landscape screen, reading real pixels
 * from the falling-keys game view and the keyboard view. Helpers render the activity's decor view
 * into a bitmap, read a pixel at a point given relative to a child view, and send synthetic
 * touches straight to a view. The first test opens game mode with scheme 1, then checks the loaded
 * scheme, the colours drawn, a scheme switch ordered by engine call 54, a swipe and a tap. The
 * second test sets the keyboard range, sends draw records through call 22, then checks the drawn
 * key colour and that touches are forwarded to the engine.
 */
package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braneria.staffmaster.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The falling-keys game and the keyboard view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class FallingKeysTest {

    /**
     * Draws the view at its current layout into a fresh ARGB_8888 bitmap of the given size; with
     * NATIVE graphics mode the pixels are real drawing output.
     */
    static Bitmap draw(View v, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The screen's window as its user sees it. */
    static Bitmap window(MusicScore ms) {
        // Rendering the decor view at its own size captures every view in the window as composed
        // on screen.
        View d = ms.getWindow().getDecorView();
        return draw(d, d.getWidth(), d.getHeight());
    }

    /** The window's pixel at (x, y) of view v. */
    static int at(Bitmap window, View v, int x, int y) {
        // getLocationInWindow gives the view's top-left in window coordinates, so view-relative
        // points map onto the window bitmap. For example, a view at (0, 48) with x 10 and y 5
        // reads pixel (10, 53).
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return window.getPixel(at[0] + x, at[1] + y);
    }

    static int[] rgb(int c) {
        return new int[]{Color.red(c), Color.green(c), Color.blue(c)};
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The event is a single-pointer event whose down time and event time are both now. It goes
        // to onTouchEvent directly, skipping dispatchTouchEvent and any touch listener.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void gameLoadsItsSchemeDrawsChangesSchemeAndTakesTouches() throws Exception {
        try (Server server = new Server()) {
            // The game parameters pick the doremi game and scheme 1, which is checked against
            // mSchemeId next.
            Screens s = OCCallTest.open(server, "game", ",\"user_id\":\"3\",\"gamename\":\"doremi\",\"schemeid\":\"1\"");
            FallingKeyView view = s.ms.mFallingKeyview;
            assertEquals(1, view.mSchemeId);
            // The score grid layout is hidden in game mode.
            assertEquals(View.GONE, s.ms.findViewById(cloud.fenrelia.android.R.id.LL_GridView).getVisibility());

            Bitmap shown = window(s.ms);
            FallingKeyScheme scheme = view.mFallingKeyScheme;
            assertEquals("Scheme1", scheme.mSchemename);
            assertEquals(5, scheme.mBackgroundimgSetNum);
            assertNotNull(scheme.mBackgroundimgSet[2]);
            assertEquals(1, scheme.mKeyImgSetNum[FallingKeyScheme.KEY_CLR_WHITE][FallingKeyScheme.KEY_TYPE_NORMAL]);
            assertEquals(15, scheme.mKeyImgSetPerImg[FallingKeyScheme.KEY_CLR_WHITE][FallingKeyScheme.KEY_TYPE_NORMAL][0]);
            assertEquals(15, scheme.mStatsSuccessimgSetNum);
            assertNotNull(scheme.GetButtonImg(0, 0, FallingKeyScheme.BUTTON_STATUS_NORMAL));
            assertNotNull(scheme.GetButtonImg(0, 0, FallingKeyScheme.BUTTON_STATUS_DISABLE));
            // After layout, the view has reported its pixel size to the engine through
            // SetFallingKeyViewFrame.
            assertTrue(s.engine.calls.contains("SetFallingKeyViewFrame(" + view.width + "," + view.height + ")"));
            assertNotNull(view.drawoderset);
            // Scheme 1's background, sampled at a quarter of the width and half the height, has
            // green above both red and blue.
            int[] bg = rgb(at(shown, view, view.width / 4, view.height / 2));
            assertTrue(Arrays.toString(bg), bg[1] > bg[0] && bg[1] > bg[2]);
            // One pixel below row 950 * mFallingKRatioY the floor is light, with every channel
            // above 150. For example, a ratio of 0.5 samples row 476.
            int[] floor = rgb(at(shown, view, view.width / 4, (int) (950 * view.mFallingKRatioY) + 1));
            assertTrue(Arrays.toString(floor), floor[0] > 150 && floor[1] > 150 && floor[2] > 150);

            // Engine call 54 with ints 0 and 2 changes scheme. A 主题切换... toast shows first, and
            // after 60 ms more the view holds Scheme2 and the id 2 is saved in shared preferences.
            OCCallTest.call(54, 0, 2);
            Screens.idleFor(10);
            assertEquals("主题切换...", ShadowToast.getTextOfLatestToast());
            Screens.idleFor(60);
            assertEquals("Scheme2", view.mFallingKeyScheme.mSchemename);
            assertEquals(2, (int) view.readSharedPreferences_SchemeId(s.ms));
            bg = rgb(at(window(s.ms), view, view.width / 4, view.height / 2));
            // Scheme2's background differs from scheme 1's, with red and blue both above green.
            assertTrue(Arrays.toString(bg), bg[2] > bg[1] && bg[0] > bg[1]);

            // A swipe from 10% to 90% of the width sends the start point to the engine in view
            // units divided by the ratios. For example, x 128 with mFallingKRatioX 0.5 becomes
            // 256. After this swipe the scheme reads Scheme0.
            touch(view, MotionEvent.ACTION_DOWN, view.width * 0.1f, 100);
            touch(view, MotionEvent.ACTION_UP, view.width * 0.9f, 100);
            assertTrue(s.engine.calls.contains("OnFallingKeyWinTouchBegin(" + (int) (view.width * 0.1f / view.mFallingKRatioX) + "," + (int) (100 / view.mFallingKRatioY) + ")"));
            assertEquals("Scheme0", view.mFallingKeyScheme.mSchemename);

            // A tap at 80% of the width, with down and up at the same point, makes the engine
            // receive SetPlayToneType(1).
            touch(view, MotionEvent.ACTION_DOWN, view.width * 0.8f, 100);
            touch(view, MotionEvent.ACTION_UP, view.width * 0.8f, 100);
            assertTrue(s.engine.calls.contains("SetPlayToneType(1)"));
        }
    }

    @Test
    public void keyboardViewDrawsKeyMarksAndSendsTouches() throws Exception {
        try (Server server = new Server()) {
            Screens s = OCCallTest.open(server, "course", OCCallTest.COURSE);
            CKeyboardView kb = s.ms.mKBview;
            s.controller.windowFocusChanged(true);
            // a range set while the keyboard has no image yet
            OCCallTest.call(53, 0, 0, 5100);
            // The range call only takes effect after the main looper runs the posted work.
            Screens.idleFor(10);
            // Rendering here exercises drawing the keyboard after the range arrived before its
            // image; nothing about the result is asserted.
            s.ms.findViewById(cloud.fenrelia.android.R.id.showbarchart).performClick();
            Screens.idleFor(100);
            window(s.ms);
            OCCallTest.call(53, 1, 0, 5100);
            Screens.idleFor(10);
            // iLayoutMode is forced to 0 before the second showbarchart click, and the keyboard
            // checked below is drawn in that layout.
            s.ms.iLayoutMode = 0;
            s.ms.findViewById(cloud.fenrelia.android.R.id.showbarchart).performClick();
            Screens.idleFor(100);
            // Two records are packed back to back into 44 bytes: eight ints for a key draw and
            // three for a key count. The first int of each record is its own int count.
            byte[] records = new byte[8 * 4 + 3 * 4];
            // The key record carries the colour 0xFF00FF00 that must appear at (70, 12) in the
            // keyboard view.
            int[] key = {8, CKeyboardView.JFUNC_DrawKeyBoardKeys, 100, 10, 120, 90, 0xFF00FF00, 40};
            int[] count = {3, CKeyboardView.JFUNC_DrawKeyCount, 7};
            for (int i = 0; i < key.length; i++) {
                s.ms.setint(records, 4 * i, key[i]);
            }
            for (int i = 0; i < count.length; i++) {
                s.ms.setint(records, 32 + 4 * i, count[i]);
            }
            // Call 22 hands the records to the keyboard view. The key area takes the record's
            // colour, and a point further right keeps the background 0xFFFFFDE7. A second render
            // shows the same colour, so the mark survives a redraw.
            OCCallTest.call(22, records);
            Bitmap shown = window(s.ms);
            assertEquals(0xFF00FF00, at(shown, kb, 70, 12));
            assertEquals(0xFFFFFDE7, at(shown, kb, 320, 12));
            assertEquals(0xFF00FF00, at(window(s.ms), kb, 70, 12));

            // A down at (200, 12) makes the engine receive a KeyBoardViewOnTouch call whose first
            // argument is 0.
            touch(kb, MotionEvent.ACTION_DOWN, 200, 12);
            assertTrue(s.engine.calls.stream().anyMatch(c -> c.startsWith("KeyBoardViewOnTouch(0,")));
        }
    }
}
