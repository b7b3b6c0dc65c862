package cloud.melvono.api.app;

import android.content.ComponentName;

import cloud.melvono.api.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Robolectric uses this in place of BaseApplication. Its bindService answers with a null binder
 * unless told which service answers, so this binds the real LocationService as the OS would.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void bindService() {
        // Registering the real service's binder before super.bindService() makes that bind get it
        // instead of a null binder.
        LocationService service = Robolectric.setupService(LocationService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, LocationService.class), service.onBind(null));
        super.bindService();
    }
}
