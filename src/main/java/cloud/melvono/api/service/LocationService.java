/*
 * Bound service that produces one location fix per request. A client binds, gets the service
 * through LocalBinder.getService and calls startLocation with a callback. Each request builds its
 * own location client in high-accuracy mode with address lookup. It stops on the first result,
 * stores that result as BaseLocation.LastLocation, then passes it to the callback.
 */
package cloud.melvono.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位服务：每次startLocation定位一次，结果存为BaseLocation.LastLocation，并交给回调
 */
public class LocationService extends Service {

    /**
     * The same binder instance is returned to every bind, so every client reaches the same service
     * object.
     */
    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    public interface OnLocationComplete {
        void complete(BaseLocation location);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startLocation(final OnLocationComplete complete) {
        // Each call creates its own client and listener, so two overlapping requests each receive
        // their own result.
        final AMapLocationClient client = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Stopping on the first callback makes every request a single fix, whatever that
                // result holds.
                client.stopLocation();
                BaseLocation location = new BaseLocation(aMapLocation);
                // The result is stored before the callback runs, so code inside the callback
                // already sees it as the last location.
                BaseLocation.LastLocation(location);
                if (complete != null) {
                    complete.complete(location);
                }
            }
        });
        client.startLocation();
    }
}
