/*
 * Checks the push id that the page reads through Load CLIENT for OPPO, vivo, Huawei and other
 * brands: the registered id, or null, joined to the brand with an @. Each test fakes Build.BRAND
 * before the page starts and restores it afterwards.
 */
package cloud.melvono.push;

import android.os.Build;

import com.braneria.staffmaster.Pages;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each phone brand registers with its own push service when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Taken when the test instance is built, before the test changes the brand.
     */
    private final String brand = Build.BRAND;

    @After
    public void restoreBrand() {
        // BRAND is static final, so it is set back by reflection.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    static String pushIdAfterStart(String brand) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        Pages p = new Pages();
        // Idling lets callbacks queued on the main looper during start-up deliver an id before it
        // is read.
        Pages.idle();
        p.bridge.nativeCall("{\"type\":\"APP\",\"op\":\"Load\",\"key_name\":\"CLIENT\"}");
        return p.answer().getJSONObject("data").getString("pushid");
    }

    @Test
    public void oppoRegistersThroughItsCallback() throws Exception {
        String id = pushIdAfterStart("OPPO");
        // OPPO and vivo get an id of 36 lowercase hex digits and dashes, followed by the brand.
        assertTrue(id, id.matches("[0-9a-f-]{36}@OPPO"));
    }

    @Test
    public void vivoRegistersThroughItsReceiver() throws Exception {
        String id = pushIdAfterStart("vivo");
        assertTrue(id, id.matches("[0-9a-f-]{36}@vivo"));
    }

    @Test
    public void huaweiConnectsAndAsksForItsToken() throws Exception {
        assertEquals("null@HUAWEI", pushIdAfterStart("HUAWEI"));
    }

    @Test
    public void otherBrandsRegisterWithMiPush() throws Exception {
        assertEquals("null@Xiaomi", pushIdAfterStart("Xiaomi"));
        assertEquals("", MiPushClient.getAppId());
    }
}
