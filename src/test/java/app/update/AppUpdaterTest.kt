/*
 * Checks AppUpdater's answers, starts and install-state flow against the FakeAppUpdateManager the
 * Robolectric shadow hands out. Each test sets the store's state through that fake, then runs an
 * updater call through call(), which idles the main looper and returns the outcome as a Result.
 * setUp builds the updater before reading store, since fake is replaced on every create().
 */
package app.update

import android.app.Activity
import android.os.Looper
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.AppUpdateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AppInstallState
import model.InstallStatus
import model.UnknownUpdateTypeException
import model.UpdateAvailability
import model.UpdateInProgressException
import model.UpdateNotAllowedException
import model.UpdateNotAvailableException
import model.UpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowAppUpdateManagerFactory

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private lateinit var activity: Activity
    private lateinit var updater: AppUpdater
    private lateinit var store: FakeAppUpdateManager

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        updater = AppUpdater(activity)
        store = ShadowAppUpdateManagerFactory.fake
    }

    /** Play's listeners and Dispatchers.Main both run on the main looper, which is this thread. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Launches block on the main dispatcher, then idles the looper so it runs to the end;
     * runCatching keeps a thrown exception as a failed Result for assertThrows. If block is still
     * suspended after idling, result stays null and the !! throws NullPointerException.
     */
    private fun <T> call(block: suspend () -> T): Result<T> {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        idle()
        return result!!
    }

    /**
     * Compares exact classes, so a subclass of type fails, and a success fails too because its
     * exceptionOrNull() is null.
     */
    private fun <T> assertThrows(type: Class<out Throwable>, result: Result<T>) =
        assertEquals(type, result.exceptionOrNull()?.javaClass)

    @Test
    fun checkGivesTheStoresAvailability() {
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, call { updater.getUpdateAvailability() }.getOrThrow())
        store.setUpdateAvailable(42)
        assertEquals(UpdateAvailability.UPDATE_AVAILABLE, call { updater.getUpdateAvailability() }.getOrThrow())
    }

    @Test
    fun waitingUpdateGivesVersionAndStalenessOnlyWhenAvailable() {
        assertThrows(UpdateNotAvailableException::class.java, call { updater.getAvailableVersionCode() })
        assertThrows(UpdateNotAvailableException::class.java, call { updater.getStalenessDays() })
        store.setUpdateAvailable(42)
        assertEquals(42, call { updater.getAvailableVersionCode() }.getOrThrow())
        assertEquals(-1, call { updater.getStalenessDays() }.getOrThrow())
        store.setClientVersionStalenessDays(7)
        assertEquals(7, call { updater.getStalenessDays() }.getOrThrow())
    }

    @Test
    fun updateTypeIsAllowedOnlyAsTheStoreSays() {
        assertFalse(call { updater.isUpdateTypeAllowed(UpdateType.FLEXIBLE) }.getOrThrow())
        // Before any update, even a null type gives false rather than an exception.
        assertFalse(call { updater.isUpdateTypeAllowed(null) }.getOrThrow())
        store.setUpdateAvailable(42, AppUpdateType.IMMEDIATE)
        assertFalse(call { updater.isUpdateTypeAllowed(UpdateType.FLEXIBLE) }.getOrThrow())
        assertTrue(call { updater.isUpdateTypeAllowed(UpdateType.IMMEDIATE) }.getOrThrow())
        // The same null now throws UnknownUpdateTypeException, so the outcome for null depends on
        // whether an update exists.
        assertThrows(UnknownUpdateTypeException::class.java, call { updater.isUpdateTypeAllowed(null) })
    }

    @Test
    fun flexibleUpdateStartsOnlyWhereItCan() {
        // The checks run in this order: no update gives UpdateNotAvailableException, an update
        // allowing only IMMEDIATE gives UpdateNotAllowedException, and one with no type given
        // allows the flexible start.
        assertThrows(UpdateNotAvailableException::class.java, call { updater.startFlexibleUpdate(activity) })
        store.setUpdateAvailable(42, AppUpdateType.IMMEDIATE)
        assertThrows(UpdateNotAllowedException::class.java, call { updater.startFlexibleUpdate(activity) })
        store.setUpdateAvailable(42)
        assertTrue(call { updater.startFlexibleUpdate(activity) }.getOrThrow())
        // A successful flexible start leaves the store showing its confirmation dialog, waiting
        // for userAcceptsUpdate.
        assertTrue(store.isConfirmationDialogVisible)
    }

    @Test
    fun installStatesReachEachCollectorUntilItStops() {
        val first = mutableListOf<AppInstallState>()
        val second = mutableListOf<AppInstallState>()
        val firstJob = CoroutineScope(Dispatchers.Main).launch { updater.observeInstallState().collect { first += it } }
        val secondJob = CoroutineScope(Dispatchers.Main).launch { updater.observeInstallState().collect { second += it } }
        // Lets both collectors start before any state is pushed, so each sees the full sequence.
        idle()
        store.setUpdateAvailable(42)
        call { updater.startFlexibleUpdate(activity) }.getOrThrow()
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.setTotalBytesToDownload(100)
        store.setBytesDownloaded(40)
        // Delivers the four states to both collectors; firstJob is cancelled only after this, so
        // the DOWNLOADED state that follows reaches only second.
        idle()
        firstJob.cancel()
        store.downloadCompletes()
        idle()
        // PENDING comes from acceptance, the first DOWNLOADING from downloadStarts, then the total
        // of 100 and the 40 bytes downloaded are reported in turn.
        val download = listOf(
            AppInstallState(InstallStatus.PENDING, 0, 0, 0),
            AppInstallState(InstallStatus.DOWNLOADING, 0, 0, 0),
            AppInstallState(InstallStatus.DOWNLOADING, 0, 100, 0),
            AppInstallState(InstallStatus.DOWNLOADING, 40, 100, 0),
        )
        assertEquals(download, first)
        // The DOWNLOADED state is expected with zero byte counts, not the 40 of 100 reported
        // earlier.
        assertEquals(download + AppInstallState(InstallStatus.DOWNLOADED, 0, 0, 0), second)
        secondJob.cancel()
    }

    @Test
    fun flexibleUpdateFinishesOnlyOnceDownloaded() {
        assertFalse(call { updater.isUpdateInstalled() }.getOrThrow())
        store.setUpdateAvailable(42)
        call { updater.startFlexibleUpdate(activity) }.getOrThrow()
        store.userAcceptsUpdate()
        assertFalse(call { updater.isUpdateInstalled() }.getOrThrow())
        // The store's failed task reaches the caller as its own exception.
        assertThrows(InstallException::class.java, call { updater.completeUpdate() })
        store.downloadStarts()
        store.downloadCompletes()
        assertTrue(call { updater.isUpdateInstalled() }.getOrThrow())
        // After the download completes, completeUpdate returns true and the store shows its
        // install splash screen.
        assertTrue(call { updater.completeUpdate() }.getOrThrow())
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun immediateUpdateStartsAndIsRefusedWhileOneRuns() {
        store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE)
        assertThrows(UpdateNotAllowedException::class.java, call { updater.startImmediateUpdate(activity) })
        store.setUpdateAvailable(42)
        assertTrue(call { updater.startImmediateUpdate(activity) }.getOrThrow())
        assertTrue(store.isImmediateFlowVisible)
        store.userAcceptsUpdate()
        // Once the user has accepted the immediate flow, a second start throws
        // UpdateInProgressException.
        assertThrows(UpdateInProgressException::class.java, call { updater.startImmediateUpdate(activity) })
    }

    @Test
    fun nothingIsRelaunchedForANullActivityOrAfterAFlexibleStart() {
        store.setUpdateAvailable(42)
        call { updater.startFlexibleUpdate(activity) }.getOrThrow()
        store.userAcceptsUpdate()
        // Called directly rather than through call(), so the looper is idled afterwards; neither
        // the activity nor null brings up the immediate flow.
        updater.resumePendingImmediateUpdate(activity)
        updater.resumePendingImmediateUpdate(null)
        idle()
        assertFalse(store.isImmediateFlowVisible)
    }

    @Test
    fun disposedUpdaterStillAnswersSuspendingCalls() {
        store.setUpdateAvailable(42)
        // dispose is called outside a coroutine; the suspending getAvailableVersionCode afterwards
        // still gets 42 from the store.
        updater.dispose()
        assertEquals(42, call { updater.getAvailableVersionCode() }.getOrThrow())
    }
}
