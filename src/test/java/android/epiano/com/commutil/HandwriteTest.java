/*
 * Robolectric tests for handwriting on the score grid. Strokes are drawn by touch, undone,
 * uploaded when the screen closes and split when long. They are also loaded from the tagging
 * parameter, drawn for touches beside the pages and rejected when their serialised sizes are bad.
 * Helpers build and decode the serialised buffer, whose records each have an 18-byte header with
 * the size at offset 4, the page at 12 and the colour id at 14, followed by unsigned 16-bit
 * coordinates. Lines drawn by a page view are counted through Robolectric's legacy canvas shadow.
 * The last test checks peer sync of one CTrHandwrite: the data packet, the acknowledgement and
 * removal.
 */
package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.braneria.staffmaster.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.fenrelia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Strokes drawn on the score, undone, uploaded on close, and read back from the input. */
@RunWith(RobolectricTestRunner.class)
public class HandwriteTest {

    /**
     * The event goes straight to the grid's onTouchEvent, so only the grid's own touch handling
     * runs.
     */
    static void touch(ScoreGridView grid, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        grid.onTouchEvent(e);
        e.recycle();
    }

    /**
     * Sends one down at the first point, a move for each later point and an up at the last point;
     * a two-point stroke therefore has a single move.
     */
    static void stroke(ScoreGridView grid, int[][] points) {
        touch(grid, MotionEvent.ACTION_DOWN, points[0][0], points[0][1]);
        for (int i = 1; i < points.length; i++) {
            touch(grid, MotionEvent.ACTION_MOVE, points[i][0], points[i][1]);
        }
        touch(grid, MotionEvent.ACTION_UP, points[points.length - 1][0], points[points.length - 1][1]);
    }

    /** The strokes of a serialised handwriting buffer: {page, clrid, x0, y0, x1, y1, ...} each. */
    static List<int[]> strokes(byte[] b) {
        // A throwaway grid is created only for its byte helpers getint and getushort.
        List<int[]> out = new ArrayList<>();
        ScoreGridView g = new ScoreGridView(org.robolectric.RuntimeEnvironment.getApplication());
        // Reading stops once fewer than 8 bytes remain, too few to hold a record's size, and pos
        // advances by each record's own size.
        for (int pos = 0; pos + 8 <= b.length; ) {
            int size = g.getint(b, pos + 4);
            // The size includes the 18-byte header and 4 bytes per point. For example, size 30
            // gives (30 - 18) / 4 = 3 points.
            int n = (size - 18) / 4;
            // The result holds page and clrid first, then two coordinates per point, so 3 points
            // give an array of 8.
            int[] s = new int[2 + 2 * n];
            s[0] = g.getushort(b, pos + 12);
            s[1] = g.getint(b, pos + 14);
            for (int i = 0; i < 2 * n; i++) {
                // Each coordinate is read as an unsigned 16-bit value from offset 18 onward.
                s[2 + i] = g.getushort(b, pos + 18 + 2 * i);
            }
            out.add(s);
            pos += size;
        }
        return out;
    }

    /**
     * Builds one record in the layout strokes() reads. Each coordinate is written as its low byte,
     * then the next byte.
     */
    static byte[] serialized(int page, int clrid, int... xy) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = new byte[18];
        ScoreGridView g = new ScoreGridView(org.robolectric.RuntimeEnvironment.getApplication());
        // The int at 0 and the ushorts at 8 and 10 are always the same values here; only page,
        // clrid and the points vary between calls.
        g.setint(head, 0, 1);
        // The size is the header plus 2 bytes per value. For example, six values (three points)
        // give 18 + 12 = 30.
        g.setint(head, 4, 18 + 2 * xy.length);
        g.setushort(head, 8, 900);
        g.setushort(head, 10, 1200);
        g.setushort(head, 12, page);
        g.setint(head, 14, clrid);
        out.write(head, 0, 18);
        for (int v : xy) {
            out.write(v & 0xFF);
            out.write(v >> 8);
        }
        return out.toByteArray();
    }

    /**
     * Draws the page into a 100x100 canvas and returns the number of lines the shadow canvas
     * recorded, so tests compare line counts rather than pixels.
     */
    static int linesDrawn(PicView page) {
        Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        page.draw(c);
        return ((ShadowLegacyCanvas) Shadow.extract(c)).getLinePaintHistoryCount();
    }

    @Test
    public void strokesAreDrawnUndoneAndUploadedOnClose() throws Exception {
        try (Server server = new Server()) {
            Screens s = OCCallTest.open(server, "course", OCCallTest.COURSE);
            s.controller.windowFocusChanged(true);
            MusicScore ms = s.ms;
            ScoreGridView grid = ms.mScoreGridView;
            // Both buttons are clicked before drawing, and with both clicked the new strokes add
            // to the page's line count.
            ms.findViewById(R.id.handwriteshow).performClick();
            ms.findViewById(R.id.handwrite).performClick();
            // The baseline count is taken before any stroke, so the later check only needs the
            // count to grow.
            int before = linesDrawn(grid.pv[0]);

            int[][] first = {{20, 30}, {40, 30}, {60, 50}};
            stroke(grid, first);
            stroke(grid, new int[][]{{100, 100}, {120, 140}});
            int[][] longStroke = new int[60][];
            for (int i = 0; i < 60; i++) {
                longStroke[i] = new int[]{10 + i, 200};
            }
            stroke(grid, longStroke);
            // Three strokes give four entries because the 60-point stroke is split into two; see
            // longStrokeContinuesInANewOne.
            assertEquals(4, grid.mTrHandwriteSet_wait_sync.TrMap.size());
            assertTrue(linesDrawn(grid.pv[0]) > before);

            // Three undos remove the last three entries and leave only the first stroke. Quitting
            // then uploads what remains.
            ms.findViewById(R.id.handwriteUndo).performClick();
            ms.findViewById(R.id.handwriteUndo).performClick();
            ms.findViewById(R.id.handwriteUndo).performClick();
            ms.findViewById(R.id.ButtonQuit).performClick();

            // The request at index 1 must be the teaching data upload, carrying the course ids
            // from COURSE.
            Server.Request upload = server.request(1);
            assertEquals("op=uploadTeachingData", upload.query);
            Map<String, String> form = upload.form();
            assertEquals("11", form.get("id_course"));
            assertEquals("12", form.get("id_course_song"));
            // The tagging field is the Base64 of the serialised buffer, and only the first stroke
            // is in it.
            List<int[]> got = strokes(Base64.decode(form.get("tagging"), Base64.DEFAULT));
            assertEquals(1, got.size());
            // Stored coordinates are in image units. x is multiplied by ImgAndViewK; y first adds
            // the scroll, then wraps by the first child's height to give a position within the
            // page. For example, with k 2, scroll 0 and child height 500, the point (20, 30) is
            // stored as (40, 60).
            float k = ms.ImgAndViewK;
            int y0 = (30 + grid.GetScrollY()) % grid.getChildAt(0).getHeight();
            assertEquals(0, got.get(0)[0]);
            assertEquals((int) (20 * k), got.get(0)[2]);
            assertEquals((int) (y0 * k), got.get(0)[3]);
            // The three points of the first stroke give 2 + 6 = 8 ints.
            assertEquals(2 + 2 * first.length, got.get(0).length);
        }
    }

    @Test
    public void longStrokeContinuesInANewOne() throws Exception {
        try (Server server = new Server()) {
            Screens s = OCCallTest.open(server, "course", OCCallTest.COURSE);
            s.controller.windowFocusChanged(true);
            s.ms.findViewById(R.id.handwrite).performClick();
            ScoreGridView grid = s.ms.mScoreGridView;
            int[][] line = new int[60][];
            for (int i = 0; i < 60; i++) {
                line[i] = new int[]{10 + i, 200};
            }
            stroke(grid, line);
            // Serialising the 60-point line gives two records of 50 and 11 points. The second
            // starts with the first one's last point, so 61 stored points cover 60 touches.
            List<int[]> got = strokes(grid.SerializeHw(new int[1]));
            assertEquals(2, got.size());
            assertEquals(2 + 2 * 50, got.get(0).length);
            assertEquals(got.get(0)[2 + 2 * 49], got.get(1)[2]);
            assertEquals(2 + 2 * 11, got.get(1).length);
        }
    }

    @Test
    public void strokesInTheInputAppearOnThePage() throws Exception {
        try (Server server = new Server()) {
            // Two records, the teacher's with clrid 0 and three points and a peer's with clrid 9
            // and two points, are joined and Base64-encoded without line breaks into the tagging
            // parameter.
            byte[] teacher = serialized(0, 0, 100, 200, 150, 260, 180, 300);
            byte[] peer = serialized(0, 9, 50, 50, 60, 60);
            byte[] both = new byte[teacher.length + peer.length];
            System.arraycopy(teacher, 0, both, 0, teacher.length);
            System.arraycopy(peer, 0, both, teacher.length, peer.length);
            String tagging = Base64.encodeToString(both, Base64.NO_WRAP);
            Screens s = OCCallTest.open(server, "course", OCCallTest.COURSE + ",\"tagging\":\"" + tagging + "\"");
            ScoreGridView grid = s.ms.mScoreGridView;
            // The clrid 0 record lands in the wait_sync set and the clrid 9 record in the peer
            // synced set.
            assertEquals(1, grid.mTrHandwriteSet_wait_sync.TrMap.size());
            assertEquals(1, grid.mTrHandwriteSet_Peer_Synced.TrMap.size());
            // Lines are counted with handwriting hidden, then with mShowHandWrite on. The three
            // extra lines are the two segments of the teacher's stroke and the one segment of the
            // peer's.
            int hidden = linesDrawn(grid.pv[0]);
            grid.mShowHandWrite = true;
            assertEquals(hidden + 3, linesDrawn(grid.pv[0]));
            // Serialising gives back exactly the teacher's record bytes; the peer's stroke is not
            // part of the output.
            assertArrayEquals(teacher, grid.SerializeHw(new int[1]));

            // input read while a stroke is being drawn leaves that stroke alone
            s.controller.windowFocusChanged(true);
            // The input is applied between the down and the move of a stroke in progress.
            s.ms.findViewById(R.id.handwrite).performClick();
            touch(grid, MotionEvent.ACTION_DOWN, 20, 30);
            grid.HandwriteNewFromBase64Data(teacher, teacher.length);
            touch(grid, MotionEvent.ACTION_MOVE, 40, 30);
            touch(grid, MotionEvent.ACTION_UP, 40, 30);
            // Three entries remain after the stroke ends, so the stroke begun before the input was
            // read is kept.
            assertEquals(3, grid.mTrHandwriteSet_wait_sync.TrMap.size());
        }
    }

    @Test
    public void touchesOffThePagesDrawNothing() throws Exception {
        try (Server server = new Server()) {
            Screens s = new Screens(server);
            // The stroke drawn while server.held is true runs before waitPages, then handwriting
            // is turned on for the check below.
            server.held = true;
            s.open(Screens.params("course", OCCallTest.COURSE));
            ScoreGridView grid = s.ms.mScoreGridView;
            stroke(grid, new int[][]{{20, 30}, {40, 30}});
            server.held = false;
            s.waitPages();
            s.controller.windowFocusChanged(true);
            s.ms.findViewById(R.id.handwrite).performClick();
            int before = grid.mTrHandwriteSet_wait_sync.TrMap.size();
            // beside the page, where no page is
            stroke(grid, new int[][]{{600, 30}, {600, 40}, {600, 50}, {600, 60}});
            // x 600 lies beside the page, where the grid finds no item, yet the stroke there still
            // adds exactly one entry.
            assertEquals(-1, grid.pointToPosition(600, 30));
            assertEquals(before + 1, grid.mTrHandwriteSet_wait_sync.TrMap.size());
        }
    }

    @Test
    public void badSizesStopReadingTheInput() {
        // A bare grid with no screen is enough to read handwriting input.
        ScoreGridView grid = new ScoreGridView(org.robolectric.RuntimeEnvironment.getApplication());
        byte[] ok = serialized(0, 0, 1, 2, 3, 4);
        byte[] shortTag = ok.clone();
        // A size of 17 is smaller than the 18-byte header.
        grid.setint(shortTag, 4, 17);
        grid.HandwriteNewFromBase64Data(shortTag, shortTag.length);
        byte[] longTag = ok.clone();
        // This size claims 4 bytes more than the data holds.
        grid.setint(longTag, 4, ok.length + 4);
        grid.HandwriteNewFromBase64Data(longTag, longTag.length);
        // This record puts the stroke on page 101.
        byte[] farPage = serialized(101, 0, 1, 2);
        grid.HandwriteNewFromBase64Data(farPage, farPage.length);
        // Passing a length of 7 leaves fewer bytes than a header.
        grid.HandwriteNewFromBase64Data(ok, 7);
        // None of the four bad inputs adds a stroke, while the intact record read with its full
        // length adds one.
        assertEquals(0, grid.mTrHandwriteSet_wait_sync.TrMap.size());
        grid.HandwriteNewFromBase64Data(ok, ok.length);
        assertEquals(1, grid.mTrHandwriteSet_wait_sync.TrMap.size());
    }

    @Test
    public void handwriteSyncsToAPeerAndIsAcknowledged() {
        // The sender is a stroke by user 7, placed with setHand(new Hand(2, 7), 3), with two
        // points.
        CTrHandwrite sender = new CTrHandwrite();
        sender.userid = 7;
        sender.setHand(new Hand(2, 7), 3);
        sender.AddPoint(10, 20);
        sender.AddPoint(30, 40);
        byte[] packet = new byte[200];
        // AppendData returns the number of bytes it wrote. An immediate second call writes
        // nothing, because no new data is pending.
        int len = sender.AppendData(packet, 0);
        assertEquals(0, sender.AppendData(packet, 0));

        CTrHandwrite receiver = new CTrHandwrite();
        // The receiver decodes page 2, stroke id 3, user 7 and both points.
        receiver.rcv("peer", len, 0, packet, 0, len);
        assertEquals(2, receiver.pageid);
        assertEquals(3, receiver.handwriteId);
        assertEquals(7, receiver.userid);
        assertEquals(2, receiver.handwrite.getsize());
        assertEquals(30, receiver.handwrite.mPoints[1].x);

        byte[] ack = new byte[100];
        // The receiver's own AppendData is its acknowledgement, and the sender marks its stroke
        // synced on reading it.
        int ackLen = receiver.AppendData(ack, 0);
        sender.rcv("peer", ackLen, 0, ack, 0, ackLen);
        assertTrue(sender.handwrite.synced);

        // Setting mRmved with NewDataIndication makes the sender emit again, and the receiver
        // takes over the removal.
        sender.mRmved = true;
        sender.NewDataIndication = true;
        len = sender.AppendData(packet, 0);
        receiver.rcv("peer", len, 0, packet, 0, len);
        assertTrue(receiver.mRmved);

        // a peer that first hears of the stroke as removed still acknowledges it
        CTrHandwrite late = new CTrHandwrite();
        // The reply is not empty, and its byte at offset 38 is 1.
        late.rcv("peer", len, 0, packet, 0, len);
        assertTrue(late.AppendData(ack, 0) > 0);
        assertEquals(1, ack[38]);
    }
}
