/*
 * Keeps the process-wide application instance in a static field and binds to the local
 * LocationService as soon as the process starts, starting a location run once the service
 * connects. Later location requests go through startLocation, which forwards them to the bound
 * service. It also keeps a push id tagged with the device brand, and an icon resource id that
 * subclasses set.
 */
package cloud.melvono.api.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.multidex.MultiDexApplication;

import cloud.melvono.api.service.LocationService;

public class BaseApplication extends MultiDexApplication {
    public static BaseApplication self;
    private LocationService mLocationService;
    private int mAppIcon;

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // Binding only begins here, so the service is not available until onServiceConnected runs
        // later; startLocation calls made before then are dropped.
        bindService();
    }

    private String pushid;

    public String getPushid() {
        // An id that was never set gives the text null followed by @ and the brand.
        return pushid + "@" + Build.BRAND;
    }

    public void setPushid(String id) {
        this.pushid = id;
    }

    protected void setAppIcon(int resIconId) {
        mAppIcon = resIconId;
    }

    public int getAppIcon() {
        return mAppIcon;
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a binder whose runtime class is exactly LocalBinder is used; any other binder
            // leaves the service reference null.
            if (service.getClass() == LocationService.LocalBinder.class) {
                LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
                mLocationService = binder.getService();
                mLocationService.startLocation(null);
            }
        }
    };

    public void startLocation(LocationService.OnLocationComplete complate) {
        if (mLocationService != null)
            mLocationService.startLocation(complate);
    }

    public void bindService() {
        Intent intent = new Intent(this, LocationService.class);
        // This calls the framework's three-argument bindService, not this no-argument method, so
        // it does not recurse.
        this.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        this.unbindService(mServiceConnection);
    }
}
