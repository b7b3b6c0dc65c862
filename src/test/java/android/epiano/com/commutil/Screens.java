package android.epiano.com.commutil;

import android.content.Intent;
import android.os.Looper;

import com.braneria.staffmaster.Pages;
import com.braneria.staffmaster.Server;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Opens the score screen from the launcher page, as the page asks for it, against a local server. */
public class Screens {
    /**
     * Song id whose score every test opens. The server serves it as 2048 bytes.
     */
    public static final String SONG = "1000297";
    public final Server server;
    public final Pages p = new Pages();
    public ActivityController<MusicScore> controller;
    public MusicScore ms;
    public EPianoAndroidJavaAPI engine;

    public Screens(Server server) {
        this.server = server;
        // A null server is accepted for tests that never fetch a score.
        if (server != null) server.files.put("/sdir/" + SONG + ".scc", new byte[2048]);
    }

    public static String params(String mode, String more) {
        // Both %s are replaced by the server's host in open, so both addresses reach the local
        // server.
        return "{\"mode\":\"" + mode + "\",\"appserveripport\":\"%s\",\"musicscoreip\":\"%s\"" + more + "}";
    }

    /** Sends the page's Open MusicScore call and starts the screen it asks for. */
    public MusicScore open(String params) throws Exception {
        p.bridge.nativeCall("{\"type\":\"APP\",\"op\":\"Open\",\"key_name\":\"MusicScore\",\"params\":"
                + params.replace("%s", server.host()) + "}");
        // The page does not open the screen itself. It only asks for the intent, which is taken
        // from the page here.
        Intent intent = shadowOf(p.page).getNextStartedActivity();
        return start(intent);
    }

    /**
     * This is static, so it survives from one test to the next in the same JVM.
     */
    private static MusicScore last = null;

    public MusicScore start(Intent intent) {
        // an earlier test's screen was never destroyed; its threads would still call the engine
        if (last != null) {
            if (last.BtDeamonThread != null) last.BtDeamonThread.mRuning = false;
            if (last.mBLEThread != null) last.mBLEThread.mRuning = false;
            last.mWriteAudioDataThread.mRuning = false;
            last.timer.cancel();
        }
        controller = Robolectric.buildActivity(MusicScore.class, intent).setup();
        ms = controller.get();
        last = ms;
        engine = ms.ObEPianoAndroidJavaAPI;
        return ms;
    }

    /** Waits up to 5 s for the score's pages (or for the screen to close). */
    public void waitPages() throws Exception {
        // At most 500 rounds of 10 ms, which is 5 s. The real sleep lets the download thread work
        // between looper runs.
        for (int i = 0; i < 500 && ms.mScoreGridView.PicViewCount == 0 && !ms.isFinishing(); i++) {
            Pages.idle();
            Thread.sleep(10);
        }
        // One more run handles work posted after the last check.
        Pages.idle();
    }

    public static void idleFor(long ms) {
        // This moves the looper's clock forward without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper for about ms of real time, while the screen's timer thread ticks. */
    public static void runFor(long ms) throws InterruptedException {
        // Each real 10 ms is matched by 10 ms of looper time, so the timer thread and the looper
        // stay in step.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idleFor(10);
        }
    }
}
