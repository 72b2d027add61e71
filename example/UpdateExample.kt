/*
 * Example: an app's use of AppUpdater under Robolectric, with the Play Store's part played through
 * the stand-in in stubs/. Run with: mvn -q test -Dtest=UpdateExample
 */
package example

import android.app.Activity
import android.os.Looper
import app.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.UpdateType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowAppUpdateManagerFactory

@RunWith(RobolectricTestRunner::class)
class UpdateExample {
    @Test
    fun flexibleUpdate() {
        // The app's part: an Activity and its updater.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // store is read after the updater is built, because fake holds the manager from the most
        // recent create() call.
        val updater = AppUpdater(activity)
        // The store's part: version 42 has been waiting for 3 days.
        val store = ShadowAppUpdateManagerFactory.fake
        store.setUpdateAvailable(42)
        store.setClientVersionStalenessDays(3)

        // Coroutines launched here wait on the main looper and run only when it is idled below.
        val scope = CoroutineScope(Dispatchers.Main)
        // Launched first so its collector is listening before any install state is pushed; kept as
        // a Job to stop it later.
        val watch = scope.launch { updater.observeInstallState().collect { println("install state: $it") } }
        scope.launch {
            println("availability: ${updater.getUpdateAvailability()}")
            println("version code: ${updater.getAvailableVersionCode()}")
            println("staleness days: ${updater.getStalenessDays()}")
            println("flexible allowed: ${updater.isUpdateTypeAllowed(UpdateType.FLEXIBLE)}")
            println("immediate allowed: ${updater.isUpdateTypeAllowed(UpdateType.IMMEDIATE)}")
            // setUpdateAvailable(42) with no type allows the flexible flow, so this prints true.
            println("flexible update started: ${updater.startFlexibleUpdate(activity)}")
        }
        // Play's listeners and Dispatchers.Main run on the main looper, which is this thread.
        shadowOf(Looper.getMainLooper()).idle()

        // The user accepts, and the store downloads the update.
        store.userAcceptsUpdate()
        // Following acceptance, these push DOWNLOADING states with 0 of 0, 0 of 2048, 1024 of 2048
        // and 2048 of 2048 bytes, then DOWNLOADED, printed when the looper idles.
        store.downloadStarts()
        store.setTotalBytesToDownload(2048)
        store.setBytesDownloaded(1024)
        store.setBytesDownloaded(2048)
        store.downloadCompletes()
        // By now the download is complete, so both lines print true, as the tests expect.
        scope.launch {
            println("downloaded: ${updater.isUpdateInstalled()}")
            println("complete: ${updater.completeUpdate()}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        watch.cancel()
        updater.dispose()
    }
}
