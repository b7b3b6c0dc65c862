/*
 * Robolectric tests for MusicScore.OCCall, the entry through which the engine drives the score
 * screen, and for the screen's HTTP exchanges with a local Server. Helpers build call packets,
 * pass them to OCCall, open a screen in a given mode once its pages have loaded, and poll the fake
 * engine's call log. The tests cover audio output and input, messages and drawing calls, Bluetooth
 * status, game layout and locking, closing, uploads, charge and purchase requests, and a cancelled
 * payment.
 */
package android.epiano.com.commutil;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.braneria.staffmaster.Server;
import com.braneria.staffmaster.ShadowSampleAudioTrack;
import com.braneria.staffmaster.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import cloud.fenrelia.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the engine asks of the score screen through MusicScore.OCCall, and the app server exchanges. */
@RunWith(RobolectricTestRunner.class)
public class OCCallTest {
    /**
     * The parameter fragment starts with a comma so it can follow the mode's own parameters. Its
     * course ids 11 and 12 are checked later in uploads.
     */
    static final String COURSE = ",\"id_course\":\"11\",\"id_course_song\":\"12\",\"music_source\":\"" + Screens.SONG + "\"";

    /** A packet: the call type at 0, the ints from 16, then the extra bytes. */
    static byte[] packet(int call, byte[] extra, int... ints) {
        // The packet is a 16-byte head, 4 bytes per int, then the extra bytes; bytes 4 to 15 stay
        // zero. For example, six ints and no extra give 40 bytes.
        byte[] b = new byte[16 + 4 * ints.length + extra.length];
        // The helper writes with MusicScore.ms[0]'s setint, so a screen must already exist when a
        // packet is built.
        MusicScore.ms[0].setint(b, 0, call);
        for (int i = 0; i < ints.length; i++) {
            MusicScore.ms[0].setint(b, 16 + 4 * i, ints[i]);
        }
        System.arraycopy(extra, 0, b, 16 + 4 * ints.length, extra.length);
        return b;
    }

    static int call(int call, int... ints) {
        byte[] b = packet(call, new byte[0], ints);
        // The call type is passed both as an argument and inside the packet, with a fresh one-int
        // output array. OCCall's return value is handed back to the test.
        return MusicScore.OCCall(call, b.length, b, new int[1], null);
    }

    static int call(int call, byte[] extra, int... ints) {
        byte[] b = packet(call, extra, ints);
        return MusicScore.OCCall(call, b.length, b, new int[1], null);
    }

    /**
     * The screen is returned only after its pages have loaded, so calls that draw on the pages can
     * follow at once.
     */
    static Screens open(Server server, String mode, String params) throws Exception {
        Screens s = new Screens(server);
        s.open(Screens.params(mode, params));
        s.waitPages();
        return s;
    }

    static void waitFor(EPianoAndroidJavaAPI engine, String call) throws Exception {
        // Polls up to 500 rounds of 10 ms idle plus 10 ms real sleep. On failure, the message
        // lists every engine call seen.
        for (int i = 0; i < 500 && !engine.calls.contains(call); i++) {
            Screens.idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(call + " in " + engine.calls, engine.calls.contains(call));
    }

    @Test
    public void audioOutPlaysPausesEndsRepeatsAndPlaysGameSounds() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            MusicScore ms = s.ms;
            // The written samples are stored statically, so they are cleared before this test
            // counts them.
            ShadowSampleAudioTrack.written.clear();
            // Call 7 starts output and returns 1.
            assertEquals(1, call(7));
            assertTrue(ms.audioPlaying);
            // Six bytes hold three 16-bit samples, low byte first: 1, 2 and -1. Call 8 reports 3
            // accepted, and the test polls because the samples reach the track from another
            // thread.
            byte[] samples = {1, 0, 2, 0, (byte) 0xFF, (byte) 0xFF};
            assertEquals(3, call(8, samples, 3));
            for (int i = 0; i < 200 && ShadowSampleAudioTrack.written.size() < 3; i++) {
                Thread.sleep(10);
            }
            assertEquals(Arrays.asList((short) 1, (short) 2, (short) -1), ShadowSampleAudioTrack.written);

            // the engine pauses from its own thread
            int[] paused = new int[1];
            // Call 9 runs on a separate thread and is joined before any assert, so its result and
            // the paused state are both settled.
            Thread engineThread = new Thread(() -> paused[0] = call(9));
            engineThread.start();
            engineThread.join();
            assertEquals(1, paused[0]);
            assertFalse(ms.audioPlaying);
            Screens.idleFor(10);
            // While paused, call 8 accepts no samples, and the play button reads [播放.
            assertEquals(0, call(8, samples, 3));
            assertEquals("[播放", ((Button) ms.findViewById(R.id.play)).getText().toString());

            // Stop is enabled by hand and the call log cleared, so ending with call 10 can be seen
            // to send OnPlayButton(0).
            call(7);
            ((Button) ms.findViewById(R.id.stop)).setEnabled(true);
            s.engine.calls.clear();
            call(10, 0);
            assertTrue(s.engine.calls.contains("OnPlayButton(0)"));

            // With the repeat label set to 单次], ending playback disables the stop button.
            call(7);
            ((Button) ms.findViewById(R.id.repeat)).setText("单次]");
            call(10, 0);
            Screens.idleFor(10);
            assertFalse(((Button) ms.findViewById(R.id.stop)).isEnabled());

            // A media info with duration 1000 lets the shadow player prepare; call 20 then starts
            // audioPlayer and call 21 stops it.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            call(20, 4, 10, 0);
            assertTrue(shadowOf(ms.audioPlayer).isReallyPlaying());
            call(21);
            assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(ms.audioPlayer).getState());
        }
    }

    @Test
    public void listPlayClosesWhenItsSongEnds() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "listplay", ",\"type\":\"0\",\"user_id\":\"3\",\"songlist\":\"" + Screens.SONG + "\"");
            call(7);
            call(10, 0);
            // After the list's only song ends, 2.6 s of idling is enough for the listplay screen
            // to be finishing.
            Screens.idleFor(1000);
            Screens.idleFor(1600);
            assertTrue(s.ms.isFinishing());
        }
    }

    @Test
    public void audioInRecordsAndHandsTheDataOn() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            // Call 12 returns 0 without RECORD_AUDIO and 1 once it is granted. Call 13 passes its
            // read count to the engine as SetAudioRecData, and call 14 stops the recorder.
            assertEquals(0, call(12));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            assertEquals(1, call(12));
            int read = call(13, 256);
            assertTrue(read > 0);
            assertTrue(s.engine.calls.contains("SetAudioRecData(" + read + ")"));
            call(14);
            assertEquals(android.media.AudioRecord.RECORDSTATE_STOPPED, s.ms.audioRecord.getRecordingState());
        }
    }

    /**
     * The encoded text gets one extra zero byte on the end.
     */
    static byte[] text(String s, Charset cs) {
        byte[] t = s.getBytes(cs);
        return Arrays.copyOf(t, t.length + 1);
    }

    @Test
    public void messagesMarksLinesAndKeys() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            MusicScore ms = s.ms;
            // The test pairs a last int of 0 with GBK bytes and 1 with UTF-8 bytes, and each shows
            // the same text in a toast.
            call(5, text("请弹奏中央C", Charset.forName("GBK")), 0, 0);
            Screens.idleFor(10);
            assertEquals("请弹奏中央C", ShadowToast.getTextOfLatestToast());
            call(5, text("很好!", StandardCharsets.UTF_8), 0, 1);
            Screens.idleFor(10);
            assertEquals("很好!", ShadowToast.getTextOfLatestToast());

            // Call 4 sets the progress bar to 500 asynchronously, so the test polls for it.
            call(4, 500);
            for (int i = 0; i < 100 && ms.pb.getProgress() != 500; i++) {
                Screens.idleFor(10);
                Thread.sleep(10);
            }
            assertEquals(500, ms.pb.getProgress());

            // Call 3 turns the play button to [暂停 and call 2 turns it back to [播放.
            call(3);
            Screens.idleFor(10);
            assertEquals("[暂停", ((Button) ms.findViewById(R.id.play)).getText().toString());
            call(2);
            Screens.idleFor(10);
            assertEquals("[播放", ((Button) ms.findViewById(R.id.play)).getText().toString());

            // Of the six ints, the first, second and last become the play line's page, x and y0.
            call(17, 0, 300, 500, 0xFF0000, 1, 100);
            assertEquals(0, ms.mScoreGridView.mPlayLine_iPageId);
            assertEquals(300, ms.mScoreGridView.mPlayLine_xInPage);
            assertEquals(100, ms.mScoreGridView.mPlayLine_y0InPage);

            // Call 24 adds a dynamic bitmap to page 0 with notetype 2, taken from its second int,
            // and call 11 clears it.
            call(24, 0, 2, 120, 240, 1, 0, 0);
            assertEquals(2, ms.mScoreGridView.GetFirstDynBmpOfPage(0).notetype);
            call(11);
            assertNull(ms.mScoreGridView.GetFirstDynBmpOfPage(0));

            // The fourth int, 5000, becomes offset_last.
            call(16, 0, 0, 0, 5000, 5100, 0, 0);
            assertEquals(5000, ms.offset_last);

            // A draw-keys record with count 8 and no other data makes the keyboard view record 32
            // bytes, 8 ints of 4 bytes, as the user-played keys length.
            byte[] keyDraw = new byte[32];
            ms.setint(keyDraw, 0, 8);
            ms.setint(keyDraw, 4, CKeyboardView.JFUNC_DrawKeyBoardKeys);
            call(22, keyDraw);
            assertEquals(32, ms.mKBview.mDrawPara_KeysPlayedByUser_len);

            // Call 23 with ints 2, 40 and 44 makes the engine receive OnKeyEventForGameCtl2(2).
            call(23, 2, 40, 44);
            assertTrue(s.engine.calls.contains("OnKeyEventForGameCtl2(2)"));

            // Call 42 shows 已全选 and places both ends of the mouse time slice on page 0.
            call(42);
            assertEquals("已全选", ShadowToast.getTextOfLatestToast());
            assertEquals(0, ms.mScoreGridView.pv[0].mMouseTimeSlice_iPageId);
            assertEquals(0, ms.mScoreGridView.mMouseTimeSliceEnd_iPageId);

            // ReDraw is cleared first; after call 37 the first page has a peer bitmap.
            ms.mScoreGridView.pv[0].ReDraw = 0;
            call(37);
            Screens.idleFor(10);
            assertTrue(ms.mScoreGridView.pv[0].mBitmapPeer != null);

            // Call 50 with 1 sets audio mode 1 and also sends a key threshold of 3000.
            call(50, 1);
            assertTrue(s.engine.calls.contains("SetAudioMod(1)"));
            assertTrue(s.engine.calls.contains("SetAudioKeyThreshHold(3000)"));
        }
    }

    @Test
    public void bluetoothStatusSetsTheButton() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            Button bt = s.ms.findViewById(R.id.openbt);
            // Status 0, 2 and 4 give the labels 离线, 试连 and 在线 and matching backgrounds. Status 4
            // also shows a toast and sets the wake-up delay to 10, and status 3 gives 发现.
            int[][] states = {{0, R.drawable.button_bluetooth_offline}, {2, R.drawable.button_bluetooth_linking}, {4, R.drawable.button_bluetooth_online}};
            String[] labels = {"离线", "试连", "在线"};
            for (int i = 0; i < states.length; i++) {
                call(25, states[i][0]);
                Screens.idleFor(10);
                assertEquals(labels[i], bt.getText().toString());
                assertEquals(states[i][1], shadowOf(bt.getBackground()).getCreatedFromResId());
            }
            assertEquals("蓝牙键盘在线", ShadowToast.getTextOfLatestToast());
            assertEquals(10, s.ms.gDelayBTWakeupTimeLeft);
            call(25, 3);
            Screens.idleFor(10);
            assertEquals("发现", bt.getText().toString());
        }
    }

    @Test
    public void gameLayoutLockAndKeyboard() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            MusicScore ms = s.ms;
            // The first two ints of call 27 reach the engine as SetGameStageParam(1,4). The call
            // also starts the stage animation and sets layout mode 1.
            call(27, 1, 4, 1, 1, 1, 4, 0, 0x0404);
            Screens.idleFor(10);
            assertTrue(s.engine.calls.contains("SetGameStageParam(1,4)"));
            assertTrue(s.engine.calls.contains("StageBeginAnimate()"));
            assertEquals(1, ms.iLayoutMode);

            // Call 32 with 1 gives layout 2. With 0, layout 0 is already set when the call
            // returns, without idling.
            call(32, 1);
            Screens.idleFor(10);
            assertEquals(2, ms.iLayoutMode);
            call(32, 0);
            assertEquals(0, ms.iLayoutMode);

            // Call 35 locks the screen: the engine gets LockScreen(1), stop is disabled and the
            // grid hidden. Call 36 sends LockScreen(0).
            call(35);
            Screens.idleFor(10);
            assertTrue(s.engine.calls.contains("LockScreen(1)"));
            assertFalse(((Button) ms.findViewById(R.id.stop)).isEnabled());
            assertEquals(View.GONE, ms.findViewById(R.id.LL_GridView).getVisibility());
            call(36);
            Screens.idleFor(10);
            assertTrue(s.engine.calls.contains("LockScreen(0)"));

            // Call 29 shows the game control layout. Call 53 then makes the keyboard visible, with
            // mKeyRangeR1 at 51.
            call(29);
            Screens.idleFor(10);
            assertTrue(ms.mShowGameCtlLayout);
            call(53, 1, 100, 5100);
            Screens.idleFor(10);
            assertEquals(View.VISIBLE, ms.findViewById(R.id.ll_KBView).getVisibility());
            assertEquals(51f, ms.mKBview.mKeyRangeR1, 0);
        }
    }

    @Test
    public void engineClosesTheWindow() throws Exception {
        try (Server server = new Server()) {
            // In review mode, call 43 makes the engine receive OnCloseButton, and the screen
            // finishes after about 1.6 s.
            Screens s = open(server, "review", ",\"user_id\":\"1\",\"student_id\":\"3\",\"playing_data\":\"\",\"music_source\":\"" + Screens.SONG + "\"");
            call(43);
            Screens.idleFor(10);
            assertTrue(s.engine.calls.contains("OnCloseButton()"));
            Screens.idleFor(1600);
            assertTrue(s.ms.isFinishing());
        }
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            // In course mode, call 26 with 0 finishes the screen after the same wait.
            call(26, 0);
            Screens.idleFor(1600);
            assertTrue(s.ms.isFinishing());
        }
    }

    /**
     * A packet string parameter: 0x5A, 0x02, the length with its ending zero, then the text. The
     * engine ends a list of parameters with a byte that is not 0x5A.
     */
    static void str(ByteArrayOutputStream out, String s) {
        // For example, "App1" becomes 5A 02, the length 5 as four bytes, the four text bytes and a
        // zero: 11 bytes in all.
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        byte[] len = new byte[4];
        MusicScore.ms[0].setint(len, 0, t.length + 1);
        out.write(0x5A);
        out.write(0x02);
        out.write(len, 0, 4);
        out.write(t, 0, t.length);
        out.write(0);
    }

    @Test
    public void serverExchanges() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "task", ",\"task_song\":\"5\",\"is_whole\":\"1\",\"user_id\":\"3\",\"practice1\":\"2\",\"practice2\":\"1\",\"practice3\":\"3\",\"key_rate\":\"80\",\"playing_speed\":\"4\",\"music_source\":\"" + Screens.SONG + "\"");
            MusicScore ms = s.ms;
            // Two key bytes arriving as a Bluetooth message reach the engine as OnBLEMsg(2) and
            // later appear as the keys of the uploaded play data.
            ms.OnBleMsg(new byte[]{60, 62});
            waitFor(s.engine, "OnBLEMsg(2)");

            // Call 30 uploads the task: task_song comes from the parameters, num_keystrokes is 2
            // from the two keys, practice2 is sent and practice1 is not.
            call(30);
            Server.Request job = server.request(1);
            assertEquals("op=uploadJobData", job.query);
            Map<String, String> form = job.form();
            assertEquals("5", form.get("task_song"));
            assertEquals("2", form.get("num_keystrokes"));
            assertEquals("1", form.get("practice2"));
            assertFalse(form.containsKey("practice1"));
            assertEquals("{\"songId\":" + Screens.SONG + ",\"keys\":[60,62]}", form.get("playing_data"));

            // Call 31 uploads live data, with user 3 and key number 42 from its ints and a
            // duration of 65 for the int 65000.
            call(31, 3, 7, 42, 65000, 60000);
            form = server.request(2).form();
            assertEquals("op=uploadLiveData", server.request(2).query);
            assertEquals("3", form.get("user_id"));
            assertEquals("65", form.get("duration"));
            assertEquals("42", form.get("key_number"));

            byte[] sn = "SN-01".getBytes();
            // Call 39 sends its extra bytes as BleKbParamsStr, along with the saved MAC, which is
            // "NULL" because no keyboard was saved.
            call(39, sn, sn.length);
            form = server.request(3).form();
            assertEquals("op=saveKeyboardParam", server.request(3).query);
            assertEquals("SN-01", form.get("BleKbParamsStr"));
            assertEquals("NULL", form.get("blemac"));

            // The answer is set before call 44. Its fields return to the engine in the order
            // gameid, gamesubid, betterDurationCount, RecordCount, minduration, duration, score.
            server.answer = "{\"gameid\":\"2\",\"gamesubid\":\"1\",\"betterDurationCount\":\"5\",\"RecordCount\":\"9\",\"minduration\":\"30\",\"duration\":\"40\",\"score\":\"88\"}";
            call(44, 2, 1, 88, 40);
            assertEquals("88", server.request(4).form().get("score"));
            waitFor(s.engine, "OnGameResult(2,1,5,9,30,40,88)");

            ByteArrayOutputStream charge = new ByteArrayOutputStream();
            // The charge packet starts with a 5A 01 parameter of length 4 holding 1. Three strings
            // follow, the first sent as appsrc and the others as f0 and f1, and a zero byte ends
            // the list.
            charge.write(new byte[]{0x5A, 0x01, 4, 0, 0, 0, 1, 0, 0, 0}, 0, 10);
            str(charge, "App1");
            str(charge, "MON6");
            str(charge, "YEAR");
            charge.write(0);
            // The answer's chargeInfoInStringJson is passed on as
            // OnGetChargeConfigAck(1,{plans:2}).
            server.answer = "{\"chargeInfoInStringJson\":\"{plans:2}\"}";
            call(48, charge.toByteArray());
            form = server.request(5).form();
            assertEquals("op=GetChargeConfig", server.request(5).query);
            assertEquals("App1", form.get("appsrc"));
            assertEquals("MON6", form.get("f0"));
            assertEquals("YEAR", form.get("f1"));
            waitFor(s.engine, "OnGetChargeConfigAck(1,{plans:2})");

            ByteArrayOutputStream record = new ByteArrayOutputStream();
            // The purchase packet holds three strings: the app name, then values sent as sn and
            // payrecord.
            str(record, "staffmaster");
            str(record, "SN-77");
            str(record, "paid:0");
            server.answer = "{\"sn\":\"SN-77\"}";
            call(49, record.toByteArray());
            form = server.request(6).form();
            assertEquals("op=SaveUserPurchase", server.request(6).query);
            assertEquals("SN-77", form.get("sn"));
            assertEquals("paid:0", form.get("payrecord"));
            waitFor(s.engine, "OnGetSavePayRecordAck(1,SN-77)");

            // With status 500, both acknowledgements report 0 and null.
            server.status = 500;
            call(48, charge.toByteArray());
            waitFor(s.engine, "OnGetChargeConfigAck(0,null)");
            call(49, record.toByteArray());
            waitFor(s.engine, "OnGetSavePayRecordAck(0,null)");
        }
    }

    @Test
    public void payEndsUnpaid() throws Exception {
        try (Server server = new Server()) {
            Screens s = open(server, "course", COURSE);
            // Call 45 makes the engine receive OnPaySucess(0,0).
            call(45);
            waitFor(s.engine, "OnPaySucess(0,0)");

            ByteArrayOutputStream pay = new ByteArrayOutputStream();
            // An int parameter of 100 followed by the string doremi; call 47 then ends with the
            // 服务器请求错误 toast, polled for up to about 10 s.
            pay.write(new byte[]{0x5A, 0x01, 4, 0, 0, 0, 100, 0, 0, 0}, 0, 10);
            str(pay, "doremi");
            call(47, pay.toByteArray());
            for (int i = 0; i < 500 && !"服务器请求错误".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Screens.idleFor(10);
                Thread.sleep(10);
            }
            assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());

            // The log is cleared, so the OnPaySucess(0,0) awaited at the end must come from the
            // payment response.
            s.engine.calls.clear();
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = -2;
            // A response with errCode -2 makes the entry activity finish and broadcast
            // .WeixinPayResult carrying retCode -2. The screen then reports the payment to the
            // engine as unpaid.
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
            Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
            assertEquals(".WeixinPayResult", result.getAction());
            assertEquals(-2, result.getIntExtra("retCode", 0));
            waitFor(s.engine, "OnPaySucess(0,0)");
        }
    }
}
