/*
 * Checks location from three sides: an LBS Location call answered through the bridge's location
 * client, the application's startLocation going through the bound LocationService, and
 * BaseLocation's own rules for zero coordinates, address reuse and lng,lat text. Fixes come from
 * Robolectric's LocationManager shadow and addresses from a shadowed Geocoder.
 * BaseLocation.LastLocation is static state shared across tests, so the tests that depend on it
 * set it first.
 */
package cloud.melvono.api.service;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.braneria.staffmaster.Pages;

import cloud.melvono.api.app.BaseApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.location.Geocoder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** LBS Location through the page, the bound LocationService, and BaseLocation's rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Puts a fix with 12 m accuracy, stamped with the current time, on the enabled GPS provider of
     * Robolectric's LocationManager.
     */
    static void setFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The client's Geocoder answers this street for any place. */
    static void setStreet(AMapLocationClient client, String street) throws Exception {
        // The Geocoder is a private field of the client, reached by reflection; its shadow then
        // answers this single address, with Beijing as locality, for any lookup.
        Field f = AMapLocationClient.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, street);
        address.setLocality("北京市");
        shadowOf((Geocoder) f.get(client)).setFromLocation(Collections.singletonList(address));
    }

    /**
     * Builds an AMapLocation by hand, so BaseLocation's constructor can be fed without any
     * location provider.
     */
    static AMapLocation fix(double lat, double lng, String address) {
        AMapLocation l = new AMapLocation("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAddress(address);
        return l;
    }

    @Test
    public void pageLocationAnswersTheFixOrTheFailure() throws Exception {
        Pages p = new Pages();
        p.bridge.nativeCall("{\"type\":\"LBS\",\"op\":\"Location\",\"result_id\":5}");
        // With no fix yet, the page still answers, with latitude 0 and a failure text as the
        // address.
        JSONObject failed = p.answer();
        assertEquals(0, failed.getJSONObject("data").getInt("latitude"));
        assertEquals("定位失败：暂无定位结果", failed.getJSONObject("data").getString("address"));

        setFix(39.9042, 116.4074);
        p.bridge.nativeCall("{\"type\":\"LBS\",\"op\":\"Location\",\"result_id\":6}");
        // The client is read from the bridge after the call, and its street is set before answer()
        // first idles the main looper.
        setStreet(p.bridge.mlocationClient, "东城区长安街1号");
        JSONObject answer = p.answer();
        assertEquals(6, answer.getInt("result_id"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(39.9042, data.getDouble("latitude"), 1e-6);
        assertEquals(116.4074, data.getDouble("longitude"), 1e-6);
        assertEquals("东城区长安街1号", data.getString("address"));
        // The accuracy is the 12 m set by setFix.
        assertEquals(12, data.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void applicationLocatesThroughTheBoundService() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Lets work posted while the application started run before a location is asked for.
        Pages.idle();
        setFix(31.2304, 121.4737);
        // A one-slot array lets the anonymous callback hand its result out.
        final BaseLocation[] got = new BaseLocation[1];
        app.startLocation(new LocationService.OnLocationComplete() {
            @Override
            public void complete(BaseLocation location) {
                got[0] = location;
            }
        });
        // got[0] is read only after idling, so a callback posted to the main looper has run.
        Pages.idle();
        assertEquals(31.2304, got[0].getLatitude(), 1e-6);
        assertEquals(121.4737, got[0].getLongitude(), 1e-6);
        // The delivered location also becomes the shared last location, as the same instance.
        assertSame(got[0], BaseLocation.LastLocation());
    }

    @Test
    public void zeroFixUsesTheLastLocationOrSaysItFailed() {
        // Clears the shared last location so nothing left by another test can be reused.
        BaseLocation.LastLocation(null);
        // A fix with latitude 0 and no last location gets the failure text as its address.
        assertEquals("[定位失败:未开权限或电量不足]", new BaseLocation(fix(0, 116.4, "")).getAddress());

        BaseLocation last = new BaseLocation(fix(39.9, 116.4, "天安门"));
        BaseLocation.LastLocation(last);
        // A zero longitude is replaced by the last location's, and the empty address by its
        // address.
        BaseLocation zero = new BaseLocation(fix(39.9, 0, ""));
        assertEquals(116.4, zero.getLongitude(), 1e-9);
        assertEquals("天安门", zero.getAddress());
    }

    @Test
    public void addressIsReusedOnlyWithin200Metres() {
        // One degree of latitude is about 111 km. At 39.9010 the fix is about 111 m from the last
        // location and reuses its address; at 39.9030 it is about 333 m away and keeps its own
        // empty one. A fix with an address of its own keeps it.
        BaseLocation.LastLocation(new BaseLocation(fix(39.9, 116.4, "天安门")));
        assertEquals("天安门", new BaseLocation(fix(39.9010, 116.4, "")).getAddress());
        assertEquals("", new BaseLocation(fix(39.9030, 116.4, "")).getAddress());
        assertEquals("王府井", new BaseLocation(fix(39.9001, 116.4, "王府井")).getAddress());
    }

    @Test
    public void lngLatTextBothWays() {
        // The text is longitude first, then latitude, comma-separated.
        BaseLocation l = new BaseLocation("116.4074,39.9042");
        assertEquals(39.9042, l.getLatitude(), 1e-9);
        assertEquals(116.4074, l.getLongitude(), 1e-9);
        // getLnglat prints six decimals with a dot. The German locale, whose decimal mark is a
        // comma, checks that the format ignores the default locale, which finally restores.
        assertEquals("116.407400,39.904200", l.getLnglat());
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("116.407400,39.904200", l.getLnglat());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(39.9042, l.getAmapLatLng().latitude, 1e-9);
        // A part that is not a number reads as 0 while the other part still parses; a text with
        // one part gives a null address.
        BaseLocation bad = new BaseLocation("east,39.9");
        assertEquals(0, bad.getLongitude(), 0);
        assertEquals(39.9, bad.getLatitude(), 1e-9);
        assertNull(new BaseLocation("116.4").getAddress());
    }
}
