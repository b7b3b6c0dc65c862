/*
 * Android Location that also carries an address, a city and an expired flag, built from an AMap
 * fix, from a longitude,latitude string, or empty. A static last location, set from outside
 * through LastLocation, lets a new fix borrow from the previous one. A fix with a zero coordinate
 * takes over its position and address and is marked expired. A fix with no address reuses its
 * address when the two are within 200 metres. Distances use the spherical haversine formula, and
 * positions convert to a text form and to an AMap LatLng.
 */
package cloud.melvono.api.service;

import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;

import cloud.melvono.api.entity.CloudJsonObject;
import cloud.melvono.api.util.ConvertUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.LatLng;

public class BaseLocation extends Location {
    private boolean expired = false;
    private String address;
    private String city;

    private static BaseLocation lastLocation = null;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public BaseLocation(AMapLocation location) {
        super(location.getProvider());
        setAccuracy(location.getAccuracy());
        setProvider(location.getProvider());
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setAddress(location.getAddress());
        setCity(location.getCity());
        // A zero latitude or longitude counts as a failed fix; the fallback copy takes position,
        // accuracy, provider and address from the last location but keeps this fix's city, because
        // copy does not set the city.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) {
            if (lastLocation != null) {
                copy(lastLocation);
                setExpired(true);
            } else {
                setAddress("[定位失败:未开权限或电量不足]");
            }
        } else {
            //刷新时检测地址
            if (TextUtils.isEmpty(location.getAddress()) && lastLocation != null) {
                // Example: a fix 0.001 degrees of latitude north of the last one lies about 111
                // metres away, under the limit, so it reuses the last address.
                if (BaseLocation.this.distance(lastLocation) < 200) {
                    setAddress(lastLocation.getAddress());
                }
            }
        }
    }

    public BaseLocation() {
        super("lbs");
    }

    public BaseLocation(String lnglat) {
        super("lbs");
        // Null input, or text without a comma, leaves the position at 0,0.
        if (lnglat == null) return;
        String[] lnglats = lnglat.split(",");
        if (lnglats.length < 2) return;
        // Longitude comes first, e.g. "120.1,30.2" gives longitude 120.1 and latitude 30.2, and
        // extra parts are ignored; a blank part parses as 0.0 and an unparsable one as null, which
        // the next lines turn into 0.
        Double lng = ConvertUtil.StringToDouble(lnglats[0]);
        Double lat = ConvertUtil.StringToDouble(lnglats[1]);
        if (lat == null) lat = 0.0;
        if (lng == null) lng = 0.0;
        setLatitude(lat);
        setLongitude(lng);
    }

    /**
     * Copies position, accuracy, provider and address, but neither the city nor the expired flag.
     */
    public void copy(BaseLocation location) {
        setAccuracy(location.getAccuracy());
        setProvider(location.getProvider());
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setAddress(location.getAddress());
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }


    public void setExpired(boolean value) {
        this.expired = value;
    }

    public Double distance(BaseLocation location) {
        // A null argument gives null, not zero.
        if (location == null) return null;
        return Distance(this.getLatitude(), this.getLongitude(), location.getLatitude(), location.getLongitude());
    }

    public static Double Distance(Double lat1, Double lng1, Double lat2, Double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine central angle, in radians, between the two points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // Multiplying the angle by this radius in metres gives the arc length in metres.
        s = s * 6378137.0;
        return s;
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    public String getLnglat() {
        // This writes longitude first with six decimals, matching the order the string constructor
        // reads, and with a decimal point whatever the device's language.
        return String.format(Locale.ROOT, "%.6f,%.6f", getLongitude(), getLatitude());
    }

    public static void LastLocation(BaseLocation value) {
        lastLocation = value;
    }

    public static BaseLocation LastLocation() {
        return lastLocation;
    }

    public LatLng getAmapLatLng() {
        return new LatLng(this.getLatitude(), this.getLongitude());
    }

    public interface OnRecodeAddress {
        public void recodeComplete(CloudJsonObject result);
    }
}
