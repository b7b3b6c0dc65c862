/*
 * Sends one bridge call per device job and checks what the page does in answer: the nativeBack
 * data, notifications, started intents, dialogs, toasts, the navigation bar colour, process exit
 * and files downloaded from a local Server. call() builds each request with result_id 3, and jobs
 * that need a URL get one spliced in before params. Two further tests check that the data beans
 * survive Java serialization and that a Weixin pay request is logged as sent.
 */
package com.braneria.staffmaster;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;


import cloud.fenrelia.android.entity.AData;
import cloud.melvono.api.entity.CloudJsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs of the page's nativeCall. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Builds a call with a fixed result_id of 3 and no url field; params is pasted in raw, so it
     * must be JSON object text.
     */
    static String call(String type, String op, String key, String params) {
        return "{\"type\":\"" + type + "\",\"op\":\"" + op + "\",\"key_name\":\"" + key + "\",\"result_id\":3,\"params\":" + params + "}";
    }

    /**
     * Reads the text of the latest AlertDialog's message view, whichever step showed that dialog.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loadClientFacts() throws Exception {
        Pages p = new Pages();
        p.bridge.nativeCall(call("APP", "Load", "CLIENT", "{}"));
        JSONObject data = p.answer().getJSONObject("data");
        assertEquals("Android", data.getString("os"));
        assertEquals(Build.VERSION.SDK_INT, data.getInt("sdk"));
        assertEquals("1.0", data.getString("version"));
        // Under the default test brand the id part of pushid reads null.
        assertEquals("null@" + Build.BRAND, data.getString("pushid"));
    }

    @Test
    public void badgeSetsTheCountAndZeroClearsIt() {
        Pages p = new Pages();
        NotificationManager nm = (NotificationManager) p.page.getSystemService(Context.NOTIFICATION_SERVICE);
        // For Badge the count travels in key_name.
        p.bridge.nativeCall(call("APP", "Badge", "5", "{}"));
        assertEquals(5, shadowOf(nm).getAllNotifications().get(0).number);
        p.bridge.nativeCall(call("APP", "Badge", "0", "{}"));
        // A zero count leaves no notification at all rather than one numbered 0.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void callDialsWhenAllowedAndExplainsARefusal() {
        Pages p = new Pages();
        p.bridge.nativeCall(call("APP", "Call", "10086", "{}"));
        Intent dial = shadowOf(p.page).getNextStartedActivity();
        // With the permission held, the page dials straight away with ACTION_CALL instead of
        // opening the dialer.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Robolectric's package manager grants the app all it asks for; the refusal comes as the OS sends it
        p.page.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogMessage().startsWith("无法获取《必要权限》"));
    }

    @Test
    public void navigateOpensTheDestination() {
        Pages p = new Pages();
        p.bridge.nativeCall(call("LBS", "Navigate", "", "{\"lat\":\"39.9\",\"lng\":\"116.4\",\"name\":\"天安门\"}"));
        Intent nav = shadowOf(p.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The geo URI repeats the coordinates as its query, with the name in parentheses; only the
        // part up to the opening parenthesis is checked.
        assertTrue(nav.getDataString().startsWith("geo:39.9,116.4?q=39.9,116.4("));
    }

    @Test
    public void openUpgradeActionAndNavigationBar() {
        Pages p = new Pages();
        // UpgradeApp opens the AppDownloadUrl from params for viewing.
        p.bridge.nativeCall(call("APP", "Open", "UpgradeApp", "{\"AppDownloadUrl\":\"http://127.0.0.1/app.apk\"}"));
        Intent upgrade = shadowOf(p.page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals("http://127.0.0.1/app.apk", upgrade.getDataString());

        // An action string given as key_name is started as an intent action.
        p.bridge.nativeCall(call("APP", "Open", "android.settings.SETTINGS", "{}"));
        assertEquals("android.settings.SETTINGS", shadowOf(p.page).getNextStartedActivity().getAction());

        p.bridge.nativeCall(call("APP", "Open", "MusicScore", "{\"mode\":\"page_login\"}"));
        assertEquals(Color.argb(249, 246, 246, 246), p.page.getWindow().getNavigationBarColor());
        // The bar is blackened between the two calls, so the second check proves page_home sets
        // the colour again rather than keeping the first.
        p.page.getWindow().setNavigationBarColor(Color.BLACK);
        p.bridge.nativeCall(call("APP", "Open", "MusicScore", "{\"mode\":\"page_home\"}"));
        assertEquals(Color.argb(249, 246, 246, 246), p.page.getWindow().getNavigationBarColor());
    }

    @Test
    public void exitClosesThePageAndEndsTheProcess() {
        Pages p = new Pages();
        // The exit status is kept in a one-slot array so the anonymous SecurityManager can write
        // it.
        final int[] exitStatus = {-1};
        SecurityManager old = System.getSecurityManager();
        // The replacement allows every permission, so putting the old manager back is not refused;
        // it records the exit status and throws, so System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            p.bridge.nativeCall(call("APP", "Open", "Exit", "{}"));
        } finally {
            // Restores the previous manager even when the call throws.
            System.setSecurityManager(old);
        }
        assertEquals(0, exitStatus[0]);
        // The page is finishing as well as asking for exit status 0.
        assertTrue(p.page.isFinishing());
    }

    @Test
    public void downloadOpensInstallsOrKeepsTheFile() throws Exception {
        try (Server server = new Server()) {
            byte[] pdf = "%PDF-1.4 score".getBytes();
            // Paths in files are served with 200 and their bytes; every other path gets status and
            // answer.
            server.files.put("/doc/score.pdf", pdf);
            server.files.put("/app.apk", "apk".getBytes());
            Pages p = new Pages();
            // Downloads land in the cloudapps folder of external storage, the folder the provider
            // URIs point into.
            File dir = new File(Environment.getExternalStorageDirectory(), "cloudapps");

            // call() has no url field, so one is spliced in just before params.
            p.bridge.nativeCall(call("FILE", "Open", "score.pdf", "{}").replace("\"params\"", "\"url\":\"http://" + server.host() + "/doc/score.pdf\",\"params\""));
            Pages.idle();
            assertArrayEquals(pdf, Files.readAllBytes(new File(dir, "score.pdf").toPath()));
            Intent open = shadowOf(p.page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/pdf", open.getType());
            // The viewer gets a content URI from the app's provider, typed as a PDF.
            assertEquals("content://com.braneria.staffmaster.provider/cloudapps/score.pdf", open.getDataString());

            p.bridge.nativeCall(call("FILE", "Install", "app.apk", "{}").replace("\"params\"", "\"url\":\"http://" + server.host() + "/app.apk\",\"params\""));
            Pages.idle();
            // Install starts a viewer typed as an Android package archive.
            assertEquals("application/vnd.android.package-archive", shadowOf(p.page).getNextStartedActivity().getType());

            p.bridge.nativeCall(call("FILE", "Download", "copy.pdf", "{}").replace("\"params\"", "\"url\":\"http://" + server.host() + "/doc/score.pdf\",\"params\""));
            Pages.idle();
            assertTrue(new File(dir, "copy.pdf").exists());
            // Download only saves the file and shows a toast; no activity is started.
            assertNull(shadowOf(p.page).getNextStartedActivity());
            assertEquals("文件下载已经完成", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadRefusesNamesOutsideItsFolderAndReportsServerErrors() throws Exception {
        try (Server server = new Server()) {
            // 404 applies to every path not in files.
            server.status = 404;
            Pages p = new Pages();
            p.bridge.nativeCall(call("FILE", "Open", "../evil.txt", "{}").replace("\"params\"", "\"url\":\"http://" + server.host() + "/x\",\"params\""));
            Pages.idle();
            // A name leading out of the folder is refused before any request is sent, and the
            // message gives both the name and the URL.
            assertEquals("原因：文件名无效：../evil.txt \n路径：http://" + server.host() + "/x", dialogMessage());
            assertTrue(server.requests.isEmpty());

            p.bridge.nativeCall(call("FILE", "Open", "missing.pdf", "{}").replace("\"params\"", "\"url\":\"http://" + server.host() + "/missing.pdf\",\"params\""));
            Pages.idle();
            // A 404 download fails after exactly one request, with a dialog and no viewer.
            assertTrue(dialogMessage().startsWith("原因："));
            assertEquals(1, server.requests.size());
            assertNull(shadowOf(p.page).getNextStartedActivity());
        }
    }

    /**
     * Writes the object with Java serialization into memory and reads it back, so a bean that
     * cannot be serialized fails here.
     */
    static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void dataBeansKeepTheirValuesWhenSerialized() throws Exception {
        AData data = AData.Parse("{\"code\":200,\"data\":{\"key_name\":\"a.jpg\"}}");
        AData back = (AData) roundTrip(data);
        assertEquals(200, back.getInt("code"));
        assertEquals("a.jpg", back.getJSONObject("data").getString("key_name"));
        CloudJsonObject result = (CloudJsonObject) roundTrip(CloudJsonObject.JsonResult(403, "no"));
        assertEquals("no", result.getString("remark"));
    }

    @Test
    public void weixinPayRequestIsSentAndGoesNowhereWithoutWeixin() {
        Pages p = new Pages();
        p.bridge.nativeCall(call("APP", "Open", "OnWeixinPayRequestAck",
                "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}"));
        boolean sent = false;
        // The send result is only visible in the log under tag WG; any matching line counts, and
        // re:false is the logged result of the send.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WG")) {
            sent |= item.msg.equals("OnWeixinPayRequestAck, api.sendReq(req), re:false");
        }
        assertTrue(sent);
        // Without Weixin installed, no activity is started.
        assertNull(shadowOf(p.page).getNextStartedActivity());
    }
}
