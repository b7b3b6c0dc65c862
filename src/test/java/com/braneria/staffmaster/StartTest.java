/*
 * Checks under Robolectric that a new Pages loads the home_url string into its web view, and that
 * a bridge Save followed by a Load of the same key answers with the saved fields, code 200 and the
 * request's result_id.
 */
package com.braneria.staffmaster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHomePageAndSavesThenLoads() throws Exception {
        Pages p = new Pages();
        assertEquals(p.page.getString(R.string.home_url), p.web().getLastLoadedUrl());

        p.bridge.nativeCall("{\"type\":\"APP\",\"op\":\"Save\",\"key_name\":\"user\",\"params\":{\"name\":\"张三\",\"grade\":\"3\"}}");
        // Load has to follow Save on the same bridge, because it reads back the user key that Save
        // just stored.
        p.bridge.nativeCall("{\"type\":\"APP\",\"op\":\"Load\",\"key_name\":\"user\",\"result_id\":7}");
        JSONObject answer = p.answer();

        assertEquals(7, answer.getInt("result_id"));
        assertEquals(200, answer.getInt("code"));
        assertEquals("张三", answer.getJSONObject("data").getString("name"));
        assertEquals("3", answer.getJSONObject("data").getString("grade"));
    }
}
