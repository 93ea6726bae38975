/*
 * Stand-in for the device the app runs on, as far as the tests need it: the application under
 * Robolectric (robolectric.properties) on a device that provides the AndroidKeyStore JCA provider
 * (AndroidKeyStoreProvider), as Android devices do, before any of the library's code runs.
 */
package es.lorlavan.paysys.standin;

import android.app.Application;

public class DeviceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
    }
}
