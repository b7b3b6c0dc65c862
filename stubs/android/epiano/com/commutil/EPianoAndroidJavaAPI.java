// Stand-in for the native piano engine's Java bridge (the engine itself can't be had here). It reads
// the score screen's input JSON and answers the getters from it, asks the screen for its page views
// through MusicScore.OCCall as the engine does, answers plain draw orders, reads the resource and
// scheme description files (key=value lines), and keeps a log of the calls it is given.
package android.epiano.com.commutil;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class EPianoAndroidJavaAPI {
    static final String[] MOD_KEYS = {"teach_mod", "exercise_mod", "review_mod", "listplay_mod", "screenlock_mod", "game_mod"};
    /** The open mode of each key; exercise_mod is task (1) with a task song, practice (3) without. */
    static final int[] MODS = {0, 1, 2, 4, 5, 6};
    static final int DRAW_LINE = 56;
    static final int DRAW_BAR = 63;
    static final int DRAW_FALLING_KEY = 53;
    static final int BARS_PER_ROW = 4;
    static final int ROWS_PER_PAGE = 4;

    final MusicScore mMusicScore;
    /** Every call the engine was given, e.g. "SetVPFilter(1)". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    boolean mRunning = false;
    JSONObject mInput = new JSONObject();
    int mOpenMod = -1;
    String mFilesDir = "";
    String mSuffix = "";
    int mViewWidth = 0;
    float mWhK = 0.75f;
    final List<Integer> mKeys = Collections.synchronizedList(new ArrayList<Integer>());
    int mMousePage = -1, mMouseX = 0;
    Properties mSchemeDesc = new Properties();
    Properties mSchemeKeyDesc = new Properties();

    public EPianoAndroidJavaAPI(MusicScore musicScore) {
        mMusicScore = musicScore;
    }

    void log(String call) {
        calls.add(call);
    }

    static String text(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    static Properties readDesc(byte[] path) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(text(path))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // a missing description leaves every value at its default
        }
        return p;
    }

    static int intOf(Properties p, String key) {
        try {
            return Integer.parseInt(p.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static float floatOf(Properties p, String key) {
        try {
            return Float.parseFloat(p.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void StartPianoLogicEngine() {
        mRunning = true;
    }

    public void CloseianoLogicEngine() {
        mRunning = false;
        log("CloseianoLogicEngine()");
    }

    /**
     * Takes the input JSON: one of the *_mod objects (or that object as a JSON string). Returns 0
     * for input it can't read, 1 otherwise.
     */
    public int SetPianoLogicParams(byte[] filesDir, byte[] suffix, byte[] noteBmpDir, byte[] jsonInput, int dw,
                                   int pageWidth, float k1, float imgK, float whK, int tableViewHeight, int dw2,
                                   int p1, int p2, byte[] soundDir) {
        mFilesDir = text(filesDir);
        mSuffix = text(suffix);
        mViewWidth = dw;
        mWhK = whK;
        try {
            JSONObject root = new JSONObject(text(jsonInput));
            for (int i = 0; i < MOD_KEYS.length; i++) {
                if (root.has(MOD_KEYS[i])) {
                    Object mod = root.get(MOD_KEYS[i]);
                    mInput = mod instanceof JSONObject ? (JSONObject) mod : new JSONObject(mod.toString());
                    mOpenMod = (i == 1 && mInput.optLong("task_song", -1) < 0) ? 3 : MODS[i];
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int GetOpenMod() {
        return mOpenMod;
    }

    public String GetAppServerIPPortStr() {
        return mInput.optString("appserveripport");
    }

    public String GetMusicscoreIP() {
        return mInput.optString("musicscoreip");
    }

    long idOf(String key, long def) {
        try {
            return Long.parseLong(mInput.optString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long GetMyId() {
        switch (mOpenMod) {
            case 1:
            case 3:
                return idOf("studentId", 0);
            case 4:
                return idOf("listplay_userid", 0);
            case 6:
                return idOf("gameuserid", 0);
            default:
                return idOf("teacherId", 0);
        }
    }

    public long GetSongId() {
        return mOpenMod == 4 ? idOf("listplay_songid", -1) : idOf("songId", -1);
    }

    public long GetCourseId() {
        return idOf("lessionId", 0);
    }

    public long GetTshongRecId() {
        return mOpenMod == 1 ? idOf("task_song", 0) : idOf("id_course_song", 0);
    }

    public int GetInitSchemeId() {
        return (int) idOf("schemeid", -1);
    }

    /** The input's handwriting, Base64-decoded; null when there is none. */
    public byte[] GetHandwriteInput() {
        String hw = mInput.optString("Base64Data_TeacherHandwrite", "");
        if (hw.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(hw, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The input's exercise targets (9..12) and the number of keys played (7); the rest is 0. */
    public long GetExercisePara(int i) {
        switch (i) {
            case 7:
                return mKeys.size();
            case 9:
                return idOf("task_song", 0);
            case 10:
                return idOf("practice1_require", 0);
            case 11:
                return idOf("practice2_ok", 0);
            case 12:
                return idOf("practice3_all", 0);
            default:
                return 0;
        }
    }

    /** What the user played: the song and the keys, as JSON. */
    public byte[] GetUserPlayData() {
        JSONObject json = new JSONObject();
        try {
            json.put("songId", GetSongId());
            json.put("keys", new JSONArray(new ArrayList<Integer>(mKeys)));
        } catch (Exception e) {
            return null;
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int anaResDescFile(byte[] path) {
        return intOf(readDesc(path), "version");
    }

    File scoreFile() {
        return new File(mFilesDir + "/" + GetSongId() + "." + mSuffix);
    }

    int pageCount() {
        return (mOpenMod == 5 || mOpenMod == 6 || !scoreFile().isFile()) ? 0 : 1;
    }

    static void setint(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
        b[i + 2] = (byte) (v >> 16);
        b[i + 3] = (byte) (v >> 24);
    }

    /** Asks the screen for its page views (call 1: page count, width, height, background). */
    public int Go() {
        byte[] packet = new byte[32];
        setint(packet, 0, 1);
        setint(packet, 16, pageCount());
        setint(packet, 20, (int) (mViewWidth * mWhK));
        setint(packet, 24, mViewWidth);
        setint(packet, 28, 0);
        return MusicScore.OCCall(1, packet.length, packet, new int[1], null);
    }

    /** Each record given as {kind, params...}; written as its length in words, its kind, its params. */
    static byte[] records(List<int[]> recs) {
        int words = 0;
        for (int[] r : recs) {
            words += r.length + 1;
        }
        byte[] out = new byte[words * 4];
        int i = 0;
        for (int[] r : recs) {
            setint(out, i, r.length + 1);
            for (int j = 0; j < r.length; j++) {
                setint(out, i + 4 + j * 4, r[j]);
            }
            i += (r.length + 1) * 4;
        }
        return out;
    }

    /**
     * A page in image units (1200 across the screen): rows of five staff lines, each split into
     * bars numbered on from the previous page.
     */
    public byte[] QueryDrawOderSet(int pageId) {
        int w = (int) (1200 * mWhK), h = 1200;
        int x0 = w / 15, x1 = w - w / 15, rowH = h / (ROWS_PER_PAGE + 1);
        List<int[]> recs = new ArrayList<int[]>();
        for (int row = 0; row < ROWS_PER_PAGE; row++) {
            int top = rowH / 2 + row * rowH;
            for (int l = 0; l < 5; l++) {
                recs.add(new int[]{DRAW_LINE, 0, x0, top + l * 15, x1, top + l * 15, 0xFF000000, 1});
            }
            for (int b = 0; b < BARS_PER_ROW; b++) {
                recs.add(new int[]{DRAW_BAR, pageId * ROWS_PER_PAGE * BARS_PER_ROW + row * BARS_PER_ROW + b,
                        x0 + (x1 - x0) * b / BARS_PER_ROW, top, x0 + (x1 - x0) * (b + 1) / BARS_PER_ROW, top + 60});
            }
        }
        return records(recs);
    }

    /** One key falling across the 993 x 1000 window and the floor line. */
    public byte[] QueryFallingKeyDrawOderSet(int idx) {
        int y = (int) (System.currentTimeMillis() / 10 % 900);
        List<int[]> recs = new ArrayList<int[]>();
        recs.add(new int[]{DRAW_FALLING_KEY, 40, 480, y, 20, 60, 0xFFFFFFFF, 0, 0, 0, 1, 1, 1, 0});
        recs.add(new int[]{DRAW_LINE, 0, 0, 950, 993, 950, 0xFFAAAAAA, 2});
        return records(recs);
    }

    public void OnMouseMove(int pageId, int x, int y) {
        mMousePage = pageId;
        mMouseX = x;
        log("OnMouseMove(" + pageId + "," + x + "," + y + ")");
    }

    /** {page, bar, x, y0, y1, time slice} of the last mouse move. */
    public int[] QueryMouseLine() {
        return new int[]{mMousePage, 0, mMouseX, 0, 1200, 0};
    }

    public void anaSchemeDescFile(byte[] path) {
        mSchemeDesc = readDesc(path);
    }

    public int GetSchemeDescX0() {
        return intOf(mSchemeDesc, "x0");
    }

    public int GetSchemeDescY0() {
        return intOf(mSchemeDesc, "y0");
    }

    public float GetSchemeDesckeyzoom() {
        return floatOf(mSchemeDesc, "keyzoom");
    }

    public String GetSchemeName() {
        return mSchemeDesc.getProperty("name", "");
    }

    public void anaSchemeKeyDescFile(byte[] path) {
        mSchemeKeyDesc = readDesc(path);
    }

    public int GetSchecmoritention() {
        return intOf(mSchemeKeyDesc, "oritention");
    }

    public int GetSchecmrotate() {
        return intOf(mSchemeKeyDesc, "rotate");
    }

    public int GetSchecmfish() {
        return intOf(mSchemeKeyDesc, "fish");
    }

    public float GetSchecmscale() {
        return floatOf(mSchemeKeyDesc, "scale");
    }

    public int GetSchecmneedalpha() {
        return intOf(mSchemeKeyDesc, "needalpha");
    }

    public int GetSchecmalphafilter() {
        return intOf(mSchemeKeyDesc, "alphafilter");
    }

    public float GetSchecmzoom() {
        return floatOf(mSchemeKeyDesc, "zoom");
    }

    /** Reports a keyboard status to the screen (call 25). */
    public void BLEStatusNotify(int status) {
        log("BLEStatusNotify(" + status + ")");
        byte[] packet = new byte[20];
        setint(packet, 0, 25);
        setint(packet, 16, status);
        if (MusicScore.ms[0] != null) {
            MusicScore.OCCall(25, packet.length, packet, new int[1], null);
        }
    }

    public void OnBLEMsg(byte[] msg) {
        for (byte b : msg) {
            mKeys.add(b & 0xFF);
        }
        log("OnBLEMsg(" + msg.length + ")");
    }

    public void OnKeyEventForGameCtl2(byte[] keys) {
        for (byte b : keys) {
            mKeys.add(b & 0xFF);
        }
        log("OnKeyEventForGameCtl2(" + keys.length + ")");
    }

    public void SetAudioRecData(int len, short[] data) {
        log("SetAudioRecData(" + len + ")");
    }

    public int OnFallingKeyWinTouchEnd(int x, int y) {
        log("OnFallingKeyWinTouchEnd(" + x + "," + y + ")");
        return 0;
    }

    public void OnFallingKeyWinTouchBegin(int x, int y) {
        log("OnFallingKeyWinTouchBegin(" + x + "," + y + ")");
    }

    public void OnFallingKeyWinTouchMove(int x, int y) {
        log("OnFallingKeyWinTouchMove(" + x + "," + y + ")");
    }

    public void KeyBoardViewOnTouch(int type, int x, int y, int x1, int y1, int pointCount) {
        log("KeyBoardViewOnTouch(" + type + "," + x + "," + y + ")");
    }

    public void OnPlayButton(int fallingKeys) {
        log("OnPlayButton(" + fallingKeys + ")");
    }

    public void OnStopButton() {
        log("OnStopButton()");
    }

    public void OnCloseButton() {
        log("OnCloseButton()");
    }

    public void AuoPageSwitch(int on) {
        log("AuoPageSwitch(" + on + ")");
    }

    public void SetVPFilter(int mode) {
        log("SetVPFilter(" + mode + ")");
    }

    public void SetPlayTonePianoOrHuman(int mode) {
        log("SetPlayTonePianoOrHuman(" + mode + ")");
    }

    public void SetPlayToneType(int type) {
        log("SetPlayToneType(" + type + ")");
    }

    public void OnSpeedChange(float speed) {
        log("OnSpeedChange(" + speed + ")");
    }

    public void BLECalibrationStart(int v) {
        log("BLECalibrationStart(" + v + ")");
    }

    public void BLECalibrationStop() {
        log("BLECalibrationStop()");
    }

    public void BLECalibrationSwitchOn(int on) {
        log("BLECalibrationSwitchOn(" + on + ")");
    }

    public void SetUserAction() {
    }

    public void OnForgroundRun() {
        log("OnForgroundRun()");
    }

    public void OnBackgroundRun() {
        log("OnBackgroundRun()");
    }

    public void ClearScreeenBarChart() {
        log("ClearScreeenBarChart()");
    }

    public void SetGameStageParam(int numDen, int barStart, int barEnd, int minSection, int minBeat, int saveStart, int saveEnd) {
        log("SetGameStageParam(" + barStart + "," + barEnd + ")");
    }

    public void LockScreen(int lock) {
        log("LockScreen(" + lock + ")");
    }

    public void RefreshGameCtl() {
    }

    public void RefreshBarChart() {
    }

    public void StageBeginAnimate() {
        log("StageBeginAnimate()");
    }

    public void SetAudioMod(int mod) {
        log("SetAudioMod(" + mod + ")");
    }

    public void SetAudioKeyThreshHold(int v) {
        log("SetAudioKeyThreshHold(" + v + ")");
    }

    public void SetFallingKeyViewFrame(int w, int h) {
        log("SetFallingKeyViewFrame(" + w + "," + h + ")");
    }

    public void FallingKeyWinResize(int cmd) {
        log("FallingKeyWinResize(" + cmd + ")");
    }

    public void OnGameResult(int gameId, int subId, int better, int count, int minDuration, int duration, int score) {
        log("OnGameResult(" + gameId + "," + subId + "," + better + "," + count + "," + minDuration + "," + duration + "," + score + ")");
    }

    public void OnGetChargeConfigAck(int ok, byte[] config) {
        log("OnGetChargeConfigAck(" + ok + "," + (config == null ? "null" : new String(config, StandardCharsets.UTF_8)) + ")");
    }

    public void OnGetSavePayRecordAck(int ok, byte[] sn) {
        log("OnGetSavePayRecordAck(" + ok + "," + (sn == null ? "null" : new String(sn, StandardCharsets.UTF_8)) + ")");
    }

    public void OnPaySucess(int ok, int v) {
        log("OnPaySucess(" + ok + "," + v + ")");
    }

    public void OnSaveWXTradeNo(byte[] tradeNo) {
        log("OnSaveWXTradeNo(" + new String(tradeNo, StandardCharsets.UTF_8) + ")");
    }
}
