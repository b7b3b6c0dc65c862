// Stand-in for AMap's location client (AMap is not served; the location is a device). It hands on
// to the platform: the newest last-known fix of the enabled providers, and Geocoder for the address.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Geocoder geocoder;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started = false;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocation location = fix();
            if (listener != null) {
                listener.onLocationChanged(location);
            }
            if (started) {
                handler.postDelayed(this, option.interval);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.geocoder = new Geocoder(this.context);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Locates at once, then again every interval until stopLocation. */
    public void startLocation() {
        started = true;
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(locate);
    }

    /**
     * This stub only takes the newest last-known fix of the enabled providers and never asks for a
     * new one. AMap's client instead locates afresh through its own positioning.
     */
    AMapLocation fix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            AMapLocation failed = new AMapLocation("lbs");
            failed.setErrorCode(AMapLocation.ERROR_CODE_NO_PERMISSION);
            failed.setErrorInfo("没有定位权限");
            return failed;
        }
        if (best == null) {
            AMapLocation failed = new AMapLocation("lbs");
            failed.setErrorCode(AMapLocation.ERROR_CODE_NO_FIX);
            failed.setErrorInfo("暂无定位结果");
            return failed;
        }
        AMapLocation location = new AMapLocation(best);
        // The address and city come from the platform Geocoder here, not from AMap's own reverse
        // geocoding.
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> list = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    location.setAddress(a.getAddressLine(0) == null ? "" : a.getAddressLine(0));
                    location.setCity(a.getLocality() == null ? "" : a.getLocality());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return location;
    }
}
