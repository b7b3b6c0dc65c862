package cloud.fenrelia.android.entity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.epiano.com.commutil.MusicScore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import cloud.melvono.api.app.BaseApplication;
import cloud.fenrelia.android.page.BasePage;
import cloud.fenrelia.android.page.ScanPage;
import cloud.fenrelia.android.util.AndroidUtil;
import cloud.fenrelia.android.util.LocationUtil;
import cloud.fenrelia.android.util.PathUtil;
import cloud.fenrelia.android.util.app.BadgeUtil;
import cloud.fenrelia.android.view.WebView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInterface implements AMapLocationListener {
    private BasePage page;
    private WebView webView;
    private AURL locAurl;
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    private int mLocationResultId = 0;
    boolean mMusicScoreBusy = false;
    boolean mPaused = false;

    final int OPEN_MOD_TEACHING = 0;
    final int OPEN_MOD_EXERCICSE = 1;
    final int OPEN_MOD_REVIEW = 2;
    final int OPEN_MOD_ENJOY_SELF = 3;
    final int OPEN_MOD_LISTPLAY = 4;
    final int OPEN_MOD_SCREEN_LOCK = 5;
    final int OPEN_MOD_GAME = 6;

    public AppInterface(BasePage page, WebView webView) {
        this.page = page;
        this.webView = webView;
    }

    public void setPauseStatus(boolean stat) {
        mPaused = stat;
    }

    @JavascriptInterface
    public void nativeCall(String aurl_str) {
        final AURL aurl = new AURL(page, aurl_str);

        if (aurl.getType() == AURL.TYPE.FILE) {
            page.download(aurl.getOp(), aurl.getKeyName(), aurl.getUrl());
            new AResult(ACode.SUCCESS).setRemark("");
        } else

        if (aurl.getType() == AURL.TYPE.LBS) {
            if (aurl.getOp().equals("Location")) {
                startLocation(aurl);
            } else

            if (aurl.getOp().equals("Navigate")) {
                LocationUtil.StartNav(page, aurl);
            }
        } else

        if (aurl.getType() == AURL.TYPE.BLE) {
            handleBlueTooth(aurl);
        } else

        if (aurl.getType() == AURL.TYPE.APP) {

            if (aurl.getOp().equals("Exit")) {
                page.finish();
                System.exit(0);
            } else
            if (aurl.getOp().equals("Open")) {
                try {
                    if (aurl.getKeyName().equals("Exit")) {
                        page.finish();
                        System.exit(0);
                    } else if (aurl.getKeyName().equals("MusicScore")) {
                        MusicScorePicker(aurl);
                    } else if (aurl.getKeyName().equals("OnWeixinPayRequestAck")) {
                        OnWeixinPayRequestAck(aurl);
                    } else if (aurl.getKeyName().equals("UpgradeApp")) {
                        Uri uri = Uri.parse(aurl.getParams().get("AppDownloadUrl"));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        page.startActivity(intent);
                    } else {
                        // the key name is used as the intent action
                        Intent intent = new Intent(aurl.getKeyName());
                        page.startActivity(intent);
                    }
                } catch (Exception e) {
                }

            } else if (aurl.getOp().equals("Scan")) {
                Intent intent = new Intent(page, ScanPage.class);
                page.startActivityForResult(intent, new BasePage.OnActivityResult() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent intent) {
                        String barcode = intent.getStringExtra("barcode");
                        AResult result = new AResult();
                        result.putData("code", barcode);
                        callback(aurl, result);

                    }
                });
            } else if (aurl.getOp().equals("Load")) {
                loadData(aurl);
            } else if (aurl.getOp().equals("Save") == true) {
                SharedPreferences prefer = page.getSharedPreferences(aurl.getKeyName(), page.MODE_PRIVATE);
                for (Map.Entry<String, String> entry : aurl.getParams().entrySet()) {
                    prefer.edit().putString(entry.getKey(), entry.getValue().toString()).commit();
                }
                prefer.edit().commit();
            } else if (aurl.getOp().equals("Picker")) {
                picker(aurl);
            } else if (aurl.getOp().equals("Call")) {
                callTel(aurl.getKeyName());
            } else if (aurl.getOp().equals("Badge")) {
                BadgeUtil.SetBadge(page, Integer.parseInt(aurl.getKeyName()));
            }
        } else {
            AResult result = new AResult(301);
            result.setRemark("\u672a\u77e5\u64cd\u4f5c\uff1a" + aurl.getOp());
            callback(aurl, result);
        }
    }

    /**
     * Opens the music score activity in the mode requested by the page.
     *
     * @param aurl the request passed from the page to nativeCall
     */
    void MusicScorePicker(AURL aurl) {
        String jsonInput = null;
        int mode = -1;

        String tmpStr = aurl.getParams().get("mode");
        if (tmpStr != null) {
            if (tmpStr.equals("page_login")) {
                page.getWindow().setNavigationBarColor(Color.argb(249, 246, 246, 246));
            } else if (tmpStr.equals("page_home")) {
                page.getWindow().setNavigationBarColor(Color.argb(249, 246, 246, 246));
            } else if (tmpStr.equals("game")) {
                mode = OPEN_MOD_GAME;
                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String gameUserId = aurl.getParams().get("user_id");
                String gameName = aurl.getParams().get("gamename");
                String schemeId = aurl.getParams().get("schemeid");
                String chargeInfo = aurl.getParams().get("chargeInfoInStringJson");
                if (chargeInfo == null)
                    chargeInfo = "";
                String quitapp = aurl.getParams().get("quitapp");
                jsonInput = JsonForGame(mode, appServerIpPort, musicScoreIp, gameUserId, gameName, schemeId, chargeInfo, quitapp);

            } else if (tmpStr.equals("course")) {
                mode = OPEN_MOD_TEACHING;
                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String id_course = aurl.getParams().get("id_course");
                String id_course_song = aurl.getParams().get("id_course_song");
                String musicSource = aurl.getParams().get("music_source");
                String teacherId = "0";
                String studentId = "1";
                String songId = musicSource;
                String startbarId = "-1", endbarId = startbarId;
                String handWrite = aurl.getParams().get("tagging");
                jsonInput = JsonForTeaching(mode, appServerIpPort, musicScoreIp, id_course, id_course_song, teacherId, studentId, songId, startbarId, endbarId, handWrite);

            } else if (tmpStr.equals("task")) {
                mode = OPEN_MOD_EXERCICSE;

                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String task_song = aurl.getParams().get("task_song");
                String musicSource = aurl.getParams().get("music_source");

                // "1" means the whole piece, otherwise a section range is given
                String is_whole = aurl.getParams().get("is_whole");
                String start_section = "-1", end_section = "-1";
                if (!is_whole.equals("1")) {
                    start_section = aurl.getParams().get("start_section");
                    end_section = aurl.getParams().get("end_section");
                }

                String handWrite = aurl.getParams().get("tagging");
                String userId = aurl.getParams().get("user_id");
                String practice1_require = aurl.getParams().get("practice1");
                String practice2_ok = aurl.getParams().get("practice2");
                String practice3_all = aurl.getParams().get("practice3");

                String accurateRatio = aurl.getParams().get("key_rate");
                int speedGear = Integer.valueOf(aurl.getParams().get("playing_speed"));
                float speed = GetSpeedByGear(speedGear - 1);
                String teacherId = "0";
                String leastExerciseTimeInMinByUser = "0";
                String leastExerciseSuccessHitsByUser = "0";
                String leastExerciseErrorHitsByUser = "0";

                jsonInput = JsonForExercise(mode, appServerIpPort, musicScoreIp, task_song, teacherId, userId, musicSource, start_section, end_section, accurateRatio, String.valueOf(Math.round(speed * 100)),
                        practice1_require, practice2_ok, practice3_all, "30", leastExerciseTimeInMinByUser, leastExerciseErrorHitsByUser, leastExerciseSuccessHitsByUser, leastExerciseErrorHitsByUser, handWrite);

            } else if (tmpStr.equals("practice")) {
                mode = OPEN_MOD_ENJOY_SELF;
                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String musicSource = aurl.getParams().get("music_entity");
                String userId = aurl.getParams().get("user_id");

                String leastExerciseTimeInMinByUser = "0";
                String leastExerciseSuccessHitsByUser = "0";
                String leastExerciseErrorHitsByUser = "0";

                jsonInput = JsonForExercise(mode, appServerIpPort, musicScoreIp, "-1", "0", userId, musicSource, "-1", "-1", "0", "100",
                        "1000", "0", "0", "30", leastExerciseTimeInMinByUser, leastExerciseErrorHitsByUser, leastExerciseSuccessHitsByUser, leastExerciseErrorHitsByUser, "");

            } else if (tmpStr.equals("review")) {
                mode = OPEN_MOD_REVIEW;
                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String musicSource = aurl.getParams().get("music_source");
                String userId = aurl.getParams().get("user_id");
                String studentId = aurl.getParams().get("student_id");
                String playingData = aurl.getParams().get("playing_data");
                String lessonId = "0";
                String teacherId = userId;
                String musicid = musicSource;
                String startbarId = "-1", endbarId = startbarId;
                jsonInput = JsonForReview(mode, appServerIpPort, musicScoreIp, lessonId, teacherId, studentId, musicid, startbarId, endbarId, playingData);

            } else if (tmpStr.equals("listplay")) {
                mode = OPEN_MOD_LISTPLAY;
                String appServerIpPort = aurl.getParams().get("appserveripport");
                String musicScoreIp = aurl.getParams().get("musicscoreip");
                String listplay_mod = aurl.getParams().get("type");
                String userId = aurl.getParams().get("user_id");
                String songlist = aurl.getParams().get("songlist");
                mListPlayCtl.SetSeqRandMod(Integer.valueOf(listplay_mod));
                mListPlayCtl.InputPlayList(songlist);
                jsonInput = JsonForListPlay(mode, appServerIpPort, musicScoreIp, listplay_mod, mListPlayCtl.GetNextSongIdFromPlayList(), userId);

            } else if (tmpStr.equals("screenlock")) {
                Log.e("WG", "native call screenlock");
                mode = OPEN_MOD_SCREEN_LOCK;
                jsonInput = JsonForScreenLock(mode);
            }
        }

        if (jsonInput == null) {
            Log.i("WG", "\nInput params error.");
            return;
        }

        Intent intent = new Intent();
        if (mPaused == false) {
            intent.setClass(page.getApplicationContext(), MusicScore.class);
            intent.putExtra("jsonInput", jsonInput);

        } else {
            return;
        }


        page.startActivityForResult(intent, new BasePage.OnActivityResult() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent intent) {
            }
        });
    }

    boolean CheckMusicScoreReenterFlag() {
        String filepath = page.getApplicationContext().getFilesDir() + "/Musicscorebusy.txt";
        File file = new File(filepath);
        if (file.exists()) {
            if (file.isDirectory()) return false;
            else
                return true;
        } else
            return false;
    }

    void SetMusicScoreReenterFlag() {
        String filepath = page.getApplicationContext().getFilesDir() + "/Musicscorebusy.txt";
        try {
            createFile(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void createFile(String filePath) throws IOException {
        File newFile = new File(filePath);
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
    }

    String JsonForGame(final int mode, final String appServerIpPort, final String musicScoreIp, final String gameUserId, final String gameName, final String schemeId, final String chargeInfo, final String quitapp) {
        JSONObject jsonObjTmp = new JSONObject();
        JSONObject jsonObj = new JSONObject();
        if (mode == OPEN_MOD_GAME) {
            try {
                JSONArray array = new JSONArray();
                jsonObj.accumulate("appserveripport", appServerIpPort);
                jsonObj.accumulate("musicscoreip", musicScoreIp);
                jsonObj.accumulate("gameuserid", gameUserId);
                jsonObj.accumulate("gamename", gameName);
                jsonObj.accumulate("schemeid", schemeId);
                jsonObj.accumulate("chargeInfoInStringJson", chargeInfo);

                Log.i("WG", "json: " + jsonObjTmp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String jsonStrInput = "{\"game_mod\":" + jsonObj.toString() + "}";
        Log.e("WG", "json:" + jsonStrInput);
        return jsonStrInput;

    }

    String JsonForTeaching(final int mode, final String appServerIpPort, final String musicScoreIp, final String lessionId, final String id_course_song,
                           final String teacherId, final String studentId, final String songId, final String startbarId, final String endbarId, final String handwrite) {
        JSONObject jsonObjTmp = new JSONObject();
        if (mode == OPEN_MOD_TEACHING) {
            JSONObject jsonObj = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                jsonObj.accumulate("appserveripport", appServerIpPort);
                jsonObj.accumulate("musicscoreip", musicScoreIp);
                jsonObj.accumulate("lessionId", Integer.valueOf(lessionId));
                jsonObj.accumulate("id_course_song", Integer.valueOf(id_course_song));
                jsonObj.accumulate("teacherId", Integer.valueOf(teacherId));
                jsonObj.accumulate("studentId", Integer.valueOf(studentId));
                jsonObj.accumulate("songId", Integer.valueOf(songId));
                jsonObj.accumulate("startbarId", Integer.valueOf(startbarId));
                jsonObj.accumulate("endbarId", Integer.valueOf(endbarId));
                jsonObj.accumulate("speed", 100);

                if(handwrite != null) {
                    int length = handwrite.getBytes().length;
                    if (length != 0)
                    {
                        byte[] bytes=new byte[length + 1];
                        try
                        {
                            System.arraycopy(handwrite.getBytes(), 0, bytes, 0, length);
                            String name = new String(bytes, "GBK");

                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }

                    }

                    jsonObj.accumulate("Base64Data_TeacherHandwrite", handwrite);

                }
                else
                {
                    jsonObj.accumulate("Base64Data_TeacherHandwrite", "");

                }

                jsonObjTmp.accumulate("teach_mod", jsonObj.toString());

                Log.i("WG", "json: " + jsonObjTmp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // turn the nested JSON string back into a nested object
        return jsonObjTmp.toString().replace("\\", "").replace(":\"{", ":{").replace("}\"", "}");
    }


    String JsonForScreenLock(final int mode) {
        JSONObject jsonObjTmp = new JSONObject();
        if (mode == OPEN_MOD_SCREEN_LOCK) {
            JSONObject jsonObj = new JSONObject();
            try {
                JSONArray array = new JSONArray();

                jsonObj.accumulate("screenlock_null", 0);

                jsonObjTmp.accumulate("screenlock_mod", jsonObj.toString());

                Log.i("WG", "json: " + jsonObjTmp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObjTmp.toString().replace("\\", "").replace(":\"{", ":{").replace("}\"", "}");
    }

    String JsonForExercise(final int mode, final String appServerIpPort, final String musicScoreIp, final String task_song_id, final String teacherId,
                           final String studentId, final String songId, final String startbarId, final String endbarId, final String accurateRatio,
                           final String speed, final String practice1_require, final String practice2_ok, final String practice3_all,
                           final String leastExerciseTimeInMin, final String leastExerciseTimeInMin_byuser, final String leastExerciseSuccessHits,
                           final String leastExerciseSuccessHits_byuser, final String leastExerciseErrorHits_byuser, final String handwrite) {

        JSONObject jsonObjTmp = new JSONObject();
        if (mode == OPEN_MOD_EXERCICSE || mode == OPEN_MOD_ENJOY_SELF) {
            JSONObject jsonObj = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                jsonObj.accumulate("appserveripport", appServerIpPort);
                jsonObj.accumulate("musicscoreip", musicScoreIp);
                jsonObj.accumulate("task_song", Integer.valueOf(task_song_id));
                jsonObj.accumulate("teacherId", Integer.valueOf(teacherId));
                jsonObj.accumulate("studentId", Integer.valueOf(studentId));
                jsonObj.accumulate("songId", Integer.valueOf(songId));
                jsonObj.accumulate("startbarId", Integer.valueOf(startbarId));
                jsonObj.accumulate("endbarId", Integer.valueOf(endbarId));
                jsonObj.accumulate("accurateRatio", Integer.valueOf(accurateRatio));
                jsonObj.accumulate("speed", Integer.valueOf(speed)); // %
                jsonObj.accumulate("practice1_require", Integer.valueOf(practice1_require));
                jsonObj.accumulate("practice2_ok", Integer.valueOf(practice2_ok));
                jsonObj.accumulate("practice3_all", Integer.valueOf(practice3_all));
                jsonObj.accumulate("leastExerciseTimeInMin", Integer.valueOf(leastExerciseTimeInMin));
                jsonObj.accumulate("leastExerciseTimeInMin_byuser", Integer.valueOf(leastExerciseTimeInMin_byuser));
                jsonObj.accumulate("leastExerciseSuccessHits", Integer.valueOf(leastExerciseSuccessHits));
                jsonObj.accumulate("leastExerciseSuccessHits_byuser", Integer.valueOf(leastExerciseSuccessHits_byuser));
                jsonObj.accumulate("leastExerciseErrorHits_byuser", Integer.valueOf(leastExerciseErrorHits_byuser));
                String output = "";

                if(handwrite != null) {
                    int length = handwrite.getBytes().length;
                    if (length != 0)
                    {
                        // copy with a trailing zero byte and decode as GBK
                        byte[] bytes=new byte[length + 1];
                        try
                        {
                            System.arraycopy(handwrite.getBytes(), 0, bytes, 0, length);
                            String name = new String(bytes, "GBK");
                            output = name;

                        }
                        catch (UnsupportedEncodingException e)
                        {
                            output = "";
                            e.printStackTrace();
                        }

                    }

                    jsonObj.accumulate("Base64Data_TeacherHandwrite", output);

                }
                else
                {
                    jsonObj.accumulate("Base64Data_TeacherHandwrite", "");

                }

                jsonObjTmp.accumulate("exercise_mod", jsonObj.toString());

                Log.i("WG", "json: " + jsonObjTmp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObjTmp.toString().replace("\\u0000", "").replace("\\", "").replace(":\"{", ":{").replace("}\"", "}");
    }

    String JsonForEnjoySelf(final int mode, final String reserved) {

        return null;
    }

    String JsonForReview(final int mode, final String appServerIpPort, final String musicScoreIp, final String lessionId, final String teacherId,
                         final String studentId, final String songId, final String startbarId, final String endbarId, final String playingData) {
        JSONObject jsonObj = new JSONObject();
        String jsonStr = null;
        if (mode == OPEN_MOD_REVIEW) {
            String playdataTemp = null;
            if (playingData != null) {
                playdataTemp = playingData.replace("\t", "").replace("\n", "").replace("\"", "\\\"");
            } else {
                playdataTemp = "";
            }

            jsonStr = "{\n" +
                    " \"review_mod\": {\n" +
                    "  \"appserveripport\": \"" + appServerIpPort + "\",\n" +
                    "  \"musicscoreip\": \"" + musicScoreIp + "\",\n" +
                    "  \"lessionId\": " + lessionId + ",\n" +
                    "  \"teacherId\": " + teacherId + ",\n" +
                    "  \"studentId\": " + studentId + ",\n" +
                    "  \"songId\": " + songId + ",\n" +
                    "  \"startbarId\": " + startbarId + ",\n" +
                    "  \"endbarId\": " + endbarId + ",\n" +
                    "  \"Base64Data_StudentPlayData\": \"" + playdataTemp + "\"" +
                    "}\n" +
                    "}";

        }

        return jsonStr;
    }

    String JsonForListPlay(final int mode, final String appServerIpPort, final String musicScoreIp,
                           final String listplay_mod,
                           final int listplay_songid, final String listplay_userid) {
        JSONObject jsonObjTmp = new JSONObject();
        if (mode == OPEN_MOD_LISTPLAY) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.accumulate("appserveripport", appServerIpPort);
                jsonObj.accumulate("musicscoreip", musicScoreIp);
                jsonObj.accumulate("listplay_userid", Integer.valueOf(listplay_userid));
                jsonObj.accumulate("listplay_songid", listplay_songid);

                jsonObjTmp.accumulate("listplay_mod", jsonObj.toString());

                Log.i("WG", "json: " + jsonObjTmp.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObjTmp.toString();
    }

    private void callback(AURL aurl, AResult aResult) {
        aResult.setResultId(aurl.getResultId());
        final String url = String.format("javascript:nativeBack(%s);", aResult.toString());
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void webCall(AData data) {
        final String url = String.format("javascript:webCall(%s);", data.toString());
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void picker(final AURL aurl) {
        String keyName = aurl.getKeyName().toUpperCase();
        if (keyName.equals("IMAGE")) {
            pickerImage(aurl);
        } else if (keyName.equals("FILE")) {
            pickerImage(aurl);
        } else if (keyName.equals("CONTACT")) {
            pickerContact(aurl);
        }
    }

    private void pickerImage(final AURL aurl) {
        if ("true".equals(aurl.getParams().get("capture"))) {
            if (!page.checkPermission(Manifest.permission.CAMERA)) {
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cloudapps/" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(page, page.getApplicationContext().getPackageName() + ".provider", file));
            page.startActivityForResult(intent, new BasePage.OnActivityResult() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent intent) {
                    if (resultCode == Activity.RESULT_OK) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        handleImage(aurl, bitmap, file.getName());
                        bitmap.recycle();
                    }
                }
            });
        } else {
            if (!page.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            if (!page.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            String keyName = aurl.getKeyName().toUpperCase();
            if (keyName.equals("IMAGE")) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
                page.startActivityForResult(intent, 0);
            } else if (keyName.equals("FILE")) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                page.startActivityForResult(intent, 1);
            }
            page.setOnActivityResult(new BasePage.OnActivityResult() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent intent) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == 0) {//image

                            Uri uri = intent.getData();
                            String filePath = PathUtil.getFilePathByUri(page, uri);
                            File picture = new File(filePath);

                            Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath());
                            handleImage(aurl, bitmap, picture.getName());
                        } else if (requestCode == 1) {//file

                            Uri uri = intent.getData();
                            String filePath = PathUtil.getFilePathByUri(page, uri);
                            File file = new File(filePath);
                            handleFile(aurl, file, null);
                        }
                    }
                }
            });
        }
    }

    private void handleImage(final AURL aurl, Bitmap bitmap, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cloudapps/" + fileName);
        file.getParentFile().mkdirs();
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 320, 240);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            baos.writeTo(fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handleFile(aurl, file, base64);
    }

    private void handleFile(final AURL aurl, final File file, final String base64) {
        String url = aurl.getUrl();
        aurl.getParams().put("original_name", file.getName());
        page.upload(url, aurl.getParams(), file, new BasePage.OnHttpResponse() {
            @Override
            public void onProgress(long count, long size) {

            }

            @Override
            public void httpResponse(AData data) {
                if (data.getInt("code") == ACode.SUCCESS) {
                    AResult result = new AResult();
                    result.putData("length", file.length());
                    result.putData("file_name", file.getName());
                    result.putData("base64", base64);
                    result.putData("key_name", data.getJSONObject("data").getString("key_name"));
                    callback(aurl, result);
                } else {
                    AResult result = new AResult();
                    result.setCode(data.getInt("code"));
                    result.setRemark(data.getString("remark"));
                    callback(aurl, result);
                }
            }
        });
    }

    private void handleBlueTooth(final AURL aurl) {
        switch (aurl.getOp()) {
            case "":
                break;
        }
    }

    private void loadData(AURL aurl) {
        String keyName = aurl.getKeyName();
        AResult result = new AResult();
        if (keyName.equals("CLIENT")) {
            result.putData("os", "Android");
            result.putData("sdk", Build.VERSION.SDK_INT);
            result.putData("version", AndroidUtil.getVersionName(page));
            result.putData("pushid", BaseApplication.self.getPushid());
        } else {
            SharedPreferences prefer = page.getSharedPreferences(keyName, page.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : prefer.getAll().entrySet()) {
                result.putData(entry.getKey(), entry.getValue());
            }
        }
        callback(aurl, result);
    }

    private void pickerContact(final AURL aurl) {
        if (!page.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        page.startActivityForResult(intent, new BasePage.OnActivityResult() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent resultIntent) {
                Uri uri = resultIntent.getData();
                Cursor cursor = page.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    AResult result = new AResult();
                    result.setResultId(aurl.getResultId());
                    String key_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String HasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = (HasPhone.equalsIgnoreCase("1")) ? "true" : "false";
                    AList arr = new AList();
                    if (Boolean.parseBoolean(hasPhone)) {
                        Cursor PhoneCursor = page.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + ContactId, null, null);
                        while (PhoneCursor.moveToNext()) {
                            String phone = PhoneCursor.getString(PhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            AData obj = new AData();
                            obj.put("number", phone);
                            arr.put(obj);
                        }
                        PhoneCursor.close();
                    }
                    cursor.close();
                    AData data = new AData();
                    data.put("key_name", key_name);
                    data.put("phones", arr);
                    result.setData(data);
                    callback(aurl, result);
                }
                cursor.close();
            }
        });
    }

    private void callTel(String tel) {
        if (!page.checkPermission(Manifest.permission.CALL_PHONE)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
        page.startActivity(intent);
    }

    public void startLocation(AURL aurl) {
        locAurl = aurl;
        mLocationResultId = aurl.getResultId();
        mlocationClient = new AMapLocationClient(page);
        mLocationOption = new AMapLocationClientOption();
        mlocationClient.setLocationListener(this);

        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // location interval in milliseconds
        mLocationOption.setInterval(2000);


        mLocationOption.setNeedAddress(true);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (null != aMapLocation) {
            AResult result = new AResult();
            result.setResultId(mLocationResultId);

            if (aMapLocation.getErrorCode() == 0) {
                aMapLocation.getLocationType();
                aMapLocation.getLatitude();
                aMapLocation.getLongitude();
                aMapLocation.getAccuracy();
                result.putData("latitude", aMapLocation.getLatitude());
                result.putData("longitude", aMapLocation.getLongitude());
                result.putData("address", aMapLocation.getAddress());
                result.putData("accuracy", aMapLocation.getAccuracy());

            } else {
                Log.e("AmapError","location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                result.putData("latitude", 0);
                result.putData("longitude", 0);
                result.putData("address", "\u5b9a\u4f4d\u5931\u8d25\uff1a"+aMapLocation.getErrorInfo());
            }

            callback(locAurl, result);
        }
        // a single fix is enough
        mlocationClient.stopLocation();
    }

    public void sendAUrl(final AData data) {
        webCall(data);
    }

    float GetSpeedByGear(int gear) {
        float speed = 1.0f;
        switch (gear) {
            case 0:
                speed = 0.25f;
                break;
            case 1:
                speed = 0.5f;
                break;
            case 2:
                speed = 0.75f;
                break;
            case 3:
                speed = 1.0f;
                break;
            case 4:
                speed = 1.2f;
                break;
            case 5:
                speed = 1.5f;
                break;
            case 6:
                speed = 2.0f;
                break;
            case 7:
                speed = 2.5f;
                break;
            case 8:
                speed = 3.0f;
                break;
        }
        return speed;
    }

    void OnWeixinPayRequestAck(AURL aurl) {
        Map<String, String> params = aurl.getParams();
        PayReq req = new PayReq();
        req.appId = params.get("appid");
        req.partnerId = params.get("partnerid");
        req.prepayId = params.get("prepayid");
        req.packageValue = params.get("package");
        req.nonceStr = params.get("noncestr");
        req.timeStamp = params.get("timestamp");
        req.sign = params.get("sign");
        IWXAPI api = WXAPIFactory.createWXAPI(page, req.appId);
        api.registerApp(req.appId);
        Log.e("WG", "OnWeixinPayRequestAck, api.sendReq(req), re:" + api.sendReq(req));
    }

    class LISTPLAY_CTL {
        final static int MAX_LISTPLAY_SONG_NUM = 300;
        int listplay_songlist_size;
        int listplay_songlist_curid;

        int listplaytype; // 0: sequence, 1: random
        int[] listplay_songlist = new int[MAX_LISTPLAY_SONG_NUM]; // the song id list of the play list
        char[] listplay_songlist_playedmask = new char[MAX_LISTPLAY_SONG_NUM]; // 0: not played; >0: played
    }

    class CListPlayCtl {
        LISTPLAY_CTL listplayctl = new LISTPLAY_CTL();
        final static int LISTPLAY_TYPE_SEQ = 0;
        final static int LISTPLAY_TYPE_RANDOM = 1;
        final static int MAX_LISTPLAY_SONG_NUM = 300;

        void SetSeqRandMod(int listplaytype) {
            listplayctl.listplaytype = listplaytype;
        }

        int InputPlayList(String songlist) {
            int song_id = -1;
            listplayctl.listplay_songlist_size = 0;
            String[] strArr = songlist.split(",");
            for (int i = 0; i < strArr.length && listplayctl.listplay_songlist_size < MAX_LISTPLAY_SONG_NUM; i++) {
                song_id = Integer.valueOf(strArr[i]);
                listplayctl.listplay_songlist[listplayctl.listplay_songlist_size++] = song_id;
            }
            return 1;
        }

        void Reset() {
            for (int i = 0; i < MAX_LISTPLAY_SONG_NUM; i++)
                listplayctl.listplay_songlist_playedmask[i] = 0;
            listplayctl.listplay_songlist_curid = 0;
        }

        int GetNextSongIdFromPlayList() {
            int song_id = -1;
            if (listplayctl.listplaytype == LISTPLAY_TYPE_SEQ) {
                song_id = listplayctl.listplay_songlist[(listplayctl.listplay_songlist_curid++) % listplayctl.listplay_songlist_size];
            } else {
                int randid = (int) (System.currentTimeMillis() % listplayctl.listplay_songlist_size);
                if (listplayctl.listplay_songlist_playedmask[randid] <= 0) {
                    song_id = listplayctl.listplay_songlist[randid];
                    listplayctl.listplay_songlist_playedmask[randid] = 1;
                } else {
                    // pick the next song that has not been played yet
                    for (int i = 0; i < listplayctl.listplay_songlist_size; i++) {
                        int id = (randid + i) % listplayctl.listplay_songlist_size;
                        if (listplayctl.listplay_songlist_playedmask[id] <= 0) {
                            song_id = listplayctl.listplay_songlist[id];
                            listplayctl.listplay_songlist_playedmask[id] = 1;
                            break;
                        }
                    }
                }
            }

            return song_id;
        }
    }


    CListPlayCtl mListPlayCtl = new CListPlayCtl();
}
