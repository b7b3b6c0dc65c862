/*
 * Robolectric tests that start the score activity through the Screens helper: the launcher page's
 * Open call carries JSON parameters that point at a local Server, and each test checks the
 * activity, the engine calls and the toasts. The first test goes through each mode in MODES, and
 * the others cover list-play order, unreadable input, chunked and refused downloads, and the
 * toolbar. Shown test methods other than the input-error one open a Server with try-with-resources
 * and build a fresh Screens. The helpers click, tap and touch differ in one way: click calls
 * performClick directly, while tap and touch go through the window's hit testing, so views lying
 * on top of a button matter only for them.
 */
package android.epiano.com.commutil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.braneria.staffmaster.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cloud.fenrelia.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a score in each mode, its pages, its toolbar and closing it. */
@RunWith(RobolectricTestRunner.class)
public class ScoreScreenTest {
    /**
     * Names Screens.SONG as the score source; the Screens constructor stores a 2048-byte file for
     * that song on the server.
     */
    static final String SONG = ",\"music_source\":\"" + Screens.SONG + "\"";
    /**
     * Each row holds the mode name, the extra JSON fields that Screens.params appends after the
     * two host fields, and the openmod expected as a decimal string. The screenlock and game rows
     * name no score song.
     */
    static final String[][] MODES = {
            {"course", ",\"id_course\":\"11\",\"id_course_song\":\"12\"" + SONG, "0"},
            {"task", ",\"task_song\":\"5\",\"is_whole\":\"1\",\"user_id\":\"3\",\"practice1\":\"2\",\"practice2\":\"1\",\"practice3\":\"3\",\"key_rate\":\"80\",\"playing_speed\":\"4\"" + SONG, "1"},
            {"review", ",\"user_id\":\"1\",\"student_id\":\"3\",\"playing_data\":\"abc\"" + SONG, "2"},
            {"practice", ",\"user_id\":\"3\",\"music_entity\":\"" + Screens.SONG + "\"", "3"},
            {"listplay", ",\"type\":\"0\",\"user_id\":\"3\",\"songlist\":\"" + Screens.SONG + ",2\"", "4"},
            {"screenlock", "", "5"},
            {"game", ",\"user_id\":\"3\",\"gamename\":\"doremi\",\"schemeid\":\"1\"", "6"},
    };

    @Test
    public void eachModeOpensDrawsItsPagesAndCloses() throws Exception {
        // Each mode gets its own Server, and try-with-resources closes it even when an assertion
        // fails partway.
        for (String[] mode : MODES) {
            try (Server server = new Server()) {
                Screens s = new Screens(server);
                s.open(Screens.params(mode[0], mode[1]));
                s.waitPages();
                // Modes 0 to 4 download a score; modes 5 and 6 do not.
                int mod = Integer.parseInt(mode[2]);
                assertEquals(mode[0], mod, s.ms.openmod);
                assertNotNull(mode[0], s.ms.mScoreGridView.getAdapter());
                if (mod <= 4) {
                    // The one stored score gives a single page of 16 bars. Drawing it into a
                    // bitmap the size of the page's original dimensions runs the page's drawing
                    // code.
                    assertEquals(mode[0], 1, s.ms.mScoreGridView.PicViewCount);
                    PicView page = s.ms.mScoreGridView.pv[0];
                    assertNotNull(mode[0], page.mBitmapPeer);
                    assertEquals(16, page.mBars.size());
                    page.draw(new Canvas(Bitmap.createBitmap(page.mWidthOrg, page.mHeightOrg, Bitmap.Config.ARGB_8888)));
                    assertEquals("[播放", ((Button) s.ms.findViewById(R.id.play)).getText().toString());
                } else {
                    // No score was fetched, so the server saw no request at all.
                    assertTrue(server.requests.isEmpty());
                }
                // Only list play (mode 4) presses play on its own when it opens.
                assertEquals(mode[0], mod == 4, s.engine.calls.contains("OnPlayButton(0)"));
                // BtCap is expected for every mode except 2, 5 and 6.
                assertEquals(mode[0], mod != 2 && mod != 5 && mod != 6, s.ms.BtCap != null);

                // The back key shows a farewell toast, and the activity is checked as finishing
                // only after 1600 ms of main-looper time.
                s.ms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertEquals("Bye! 欢迎再来...", ShadowToast.getTextOfLatestToast());
                Screens.idleFor(1600);
                assertTrue(mode[0], s.ms.isFinishing());
                // The lifecycle calls tear the activity down before the next mode starts.
                s.controller.pause().stop().destroy();
            }
        }
    }

    /** Opens a list of three songs four times from one page: the score each screen asks the server for. */
    static List<String> listPlaySongs(String type) throws Exception {
        // A single Server and Pages serve all four openings, so whatever the page keeps between
        // calls decides each next song.
        try (Server server = new Server()) {
            Screens s = new Screens(server);
            List<String> songs = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                s.open(Screens.params("listplay", ",\"type\":\"" + type + "\",\"user_id\":\"3\",\"songlist\":\"7,8,9\""));
                // Each opening that loads a song adds exactly one request, so songs.size() indexes
                // that opening's request. An opening with a negative mSongId made no request and
                // is recorded as "none".
                songs.add(s.ms.mSongId < 0 ? "none" : server.request(songs.size()).path);
            }
            return songs;
        }
    }

    @Test
    public void listPlayTakesTheSongsInThePagesOrder() throws Exception {
        // Type 0 plays the list in order and wraps: 7, 8, 9, then 7 again.
        assertEquals(Arrays.asList("/sdir/7.scc", "/sdir/8.scc", "/sdir/9.scc", "/sdir/7.scc"), listPlaySongs("0"));
        List<String> random = listPlaySongs("1");
        // Type 1 plays the three songs in some order, each once, and the fourth opening then has
        // no song left.
        assertEquals(new HashSet<>(Arrays.asList("/sdir/7.scc", "/sdir/8.scc", "/sdir/9.scc")), new HashSet<>(random.subList(0, 3)));
        assertEquals("none", random.get(3));
    }

    @Test
    public void inputTheEngineCannotReadClosesWithDataError() {
        // There is no server, and the intent is built by hand with a mode key the engine does not
        // know.
        Screens s = new Screens(null);
        s.start(new Intent().putExtra("jsonInput", "{\"unknown_mod\":{}}"));
        assertTrue(s.ms.isFinishing());
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scoreWithoutAContentLengthOpens() throws Exception {
        try (Server server = new Server()) {
            // The server sends the score chunked, with no Content-Length header, and the page must
            // still load.
            server.chunked = true;
            Screens s = new Screens(server);
            s.open(Screens.params("course", MODES[0][1]));
            s.waitPages();
            assertEquals(1, s.ms.mScoreGridView.PicViewCount);
        }
    }

    @Test
    public void scoreServerDownClosesWithNetworkError() throws Exception {
        Server server = new Server();
        Screens s = new Screens(server);
        // The server is closed after Screens has read its host, so the download connects to a port
        // that no longer listens.
        server.close();
        s.open(Screens.params("course", MODES[0][1]));
        s.waitPages();
        assertTrue(s.ms.isFinishing());
        assertEquals("网络链接错误", ShadowToast.getTextOfLatestToast());
    }

    static int icon(Button b) {
        // Returns the resource id the button's background drawable was built from, which lets
        // assertions compare it with R.drawable ids.
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    static Button click(MusicScore ms, int id) {
        Button b = ms.findViewById(id);
        b.performClick();
        return b;
    }

    static int left(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[0];
    }

    /** Touches the window at x, y and moves the touch to y + dy, then rests before lifting it, as a finger does. */
    static void touch(MusicScore ms, float x, float y, float dy) {
        View decor = ms.getWindow().getDecorView();
        // All events share down time t. Ten moves 20 ms apart reach y + dy at t + 200, and the
        // finger stays still until t + 480 before it lifts at t + 500. With y 300 and dy -250, the
        // moves step through 275, 250 and so on down to 50.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 480, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs the main looper for 500 ms so that handlers posted by the gesture have run.
        Screens.idleFor(500);
    }

    /** Taps the centre of the button with this id where it stands in the window. */
    static Button tap(MusicScore ms, int id) {
        Button b = ms.findViewById(id);
        int[] at = new int[2];
        b.getLocationInWindow(at);
        // A dy of 0 makes a tap with no movement.
        touch(ms, at[0] + b.getWidth() / 2f, at[1] + b.getHeight() / 2f, 0);
        return b;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void toolbarButtonsChangeLabelIconAndTellTheEngine() throws Exception {
        try (Server server = new Server()) {
            Screens s = new Screens(server);
            // the window lays out before the score arrives, as on a device
            server.held = true;
            MusicScore ms = s.open(Screens.params("course", MODES[0][1]));
            server.held = false;
            s.waitPages();
            s.controller.windowFocusChanged(true);

            Button play = click(ms, R.id.play);
            assertTrue(s.engine.calls.contains("AuoPageSwitch(0)"));
            assertTrue(s.engine.calls.contains("OnPlayButton(0)"));
            assertTrue(((Button) ms.findViewById(R.id.stop)).isEnabled());
            assertEquals(R.drawable.button_follow_off, icon(ms.findViewById(R.id.btAutoPage)));

            Button stop = click(ms, R.id.stop);
            assertFalse(stop.isEnabled());
            assertTrue(s.engine.calls.contains("OnStopButton()"));

            // The extra-buttons panel starts at x 640, just past the right edge of the window.
            View more = ms.findViewById(R.id.ll_Ctl);
            assertEquals(640, left(more));
            click(ms, R.id.morebuttons);
            assertFalse(ms.mToolBarMoreSwitch);
            assertTrue(ms.mToolBarMoreAnimating);
            // Runs on real time rather than looper time alone, because the slide-in is driven by
            // the activity's timer thread. After it the panel is 52 wide at 588, and btVp sits 2
            // further right at 590.
            Screens.runFor(1200);
            assertEquals(52, more.getWidth());
            assertEquals(640 - 52, left(more));
            assertEquals(640 - 50, left(ms.findViewById(R.id.btVp)));

            // the open panel lies over the close button, and its buttons take taps
            Button repeat = tap(ms, R.id.repeat);
            assertEquals("单次]", repeat.getText().toString());
            assertEquals(R.drawable.button_repeat_0, icon(repeat));
            tap(ms, R.id.repeat);
            assertEquals("反复]", repeat.getText().toString());
            assertFalse(s.engine.calls.contains("OnCloseButton()"));

            // the panel is shorter than its buttons: a swipe up brings the lower ones into the window
            assertEquals(360 - 2 * 21, more.getHeight());
            // 640 - 26 is the centre of the 52-wide panel, and the swipe moves from y 300 up to
            // 50.
            touch(ms, 640 - 26, 300, -250);
            Button follow = tap(ms, R.id.btAutoPage);
            assertEquals("跟随", follow.getText().toString());
            assertEquals(R.drawable.button_follow_on, icon(follow));
            assertTrue(s.engine.calls.contains("AuoPageSwitch(1)"));

            // The same button slides the panel back off the edge, to x 640.
            click(ms, R.id.morebuttons);
            Screens.runFor(1200);
            assertEquals(640, left(more));

            click(ms, R.id.showbarchart);
            assertEquals(1, ms.iLayoutMode);

            click(ms, R.id.openbt);
            // The stored keyboard address is reset to the string "NULL".
            assertEquals("NULL", ms.readSharedPreferences_BTMAC(ms));
            assertEquals("已重新寻找蓝牙键盘", ShadowToast.getTextOfLatestToast());

            Button sleep = click(ms, R.id.btsleep);
            assertEquals("唤醒", sleep.getText().toString());
            assertTrue(s.engine.calls.contains("BLECalibrationStop()"));
            click(ms, R.id.btsleep);
            assertEquals("休眠", sleep.getText().toString());

            Button vp = click(ms, R.id.btVp);
            assertEquals("右", vp.getText().toString());
            assertEquals(R.drawable.button_hand_right, icon(vp));
            assertTrue(s.engine.calls.contains("SetVPFilter(1)"));

            Button sound = click(ms, R.id.btSoundofPianoOrHuman);
            assertEquals("人声", sound.getText().toString());
            assertEquals(R.drawable.button_sound_human, icon(sound));
            assertTrue(s.engine.calls.contains("SetPlayTonePianoOrHuman(0)"));

            click(ms, R.id.btCaliTest);
            assertTrue(s.engine.calls.contains("BLECalibrationSwitchOn(1)"));
            click(ms, R.id.btCali);
            assertTrue(s.engine.calls.contains("BLECalibrationStart(0)"));

            Button speed = click(ms, R.id.setspeed);
            assertEquals("3/4速", speed.getText().toString());
            assertEquals(R.drawable.button_speed_075x, icon(speed));
            assertTrue(s.engine.calls.contains("OnSpeedChange(0.75)"));

            // The order matters here: showing the annotations comes first, the pen then stops
            // scrolling, and the note helper later turns the pen off.
            Button show = click(ms, R.id.handwriteshow);
            assertEquals("[标显", show.getText().toString());
            assertTrue(ms.mScoreGridView.mShowHandWrite);
            Button pen = click(ms, R.id.handwrite);
            assertEquals("标开", pen.getText().toString());
            assertEquals(R.drawable.button_handwrite_pen_on, icon(pen));
            assertFalse(ms.mScoreGridView.mEnableScroll);
            assertTrue(((Button) ms.findViewById(R.id.handwriteUndo)).isEnabled());
            click(ms, R.id.handwriteUndo);

            Button nmn = click(ms, R.id.numberedmusicialnotation);
            assertEquals("简1", nmn.getText().toString());
            assertEquals(0, ms.mScoreGridView.mEnableNumberdMusicalNation);
            assertEquals(R.drawable.button_nmn_mode_1, icon(nmn));

            Button helper = click(ms, R.id.signhelper);
            assertEquals("释开", helper.getText().toString());
            assertTrue(ms.mScoreGridView.mNoteHelpEnable);
            assertFalse(pen.isEnabled());
            assertEquals(R.drawable.button_note_helper_on, icon(helper));
            // showing annotations again turns the helper off
            click(ms, R.id.handwriteshow);
            assertEquals("释关", helper.getText().toString());
            assertFalse(ms.mScoreGridView.mNoteHelpEnable);

            Button keyboard = click(ms, R.id.keyboardtestBtn);
            assertEquals("测关", keyboard.getText().toString());

            // The panel is closed again, so this tap reaches the close button. Request 0 was the
            // score download and request 1 is the teaching-data upload.
            tap(ms, R.id.ButtonQuit);
            assertTrue(s.engine.calls.contains("OnCloseButton()"));
            assertEquals("op=uploadTeachingData", server.request(1).query);
            Screens.idleFor(1600);
            assertTrue(ms.isFinishing());
            assertEquals(View.VISIBLE, play.getVisibility());
        }
    }
}
