/*
 * Stand-in for the Google Play Store, which answers Play Core and cannot run here.
 * A Robolectric shadow of Play Core's AppUpdateManagerFactory: create(context) hands out a new
 * FakeAppUpdateManager, Play Core's own stand-in for the store, so AppUpdater(context) reaches it
 * unchanged. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
public class ShadowAppUpdateManagerFactory {
    public companion object {
        /**
         * The fake handed out by the last create(), through which a caller plays the store's part.
         */
        public lateinit var fake: FakeAppUpdateManager
            private set

        /**
         * Unlike Play Core's factory, which reaches the Play Store, this returns a new
         * FakeAppUpdateManager each call and stores it.
         */
        @Implementation
        @JvmStatic
        public fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { fake = it }
    }
}
