package app.update

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus as PlayInstallStatus
import com.google.android.play.core.install.model.UpdateAvailability as PlayUpdateAvailability
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import model.AppInstallState
import model.InstallStatus
import model.UnknownUpdateTypeException
import model.UpdateAvailability
import model.UpdateCanceledException
import model.UpdateInProgressException
import model.UpdateNotAllowedException
import model.UpdateNotAvailableException
import model.UpdateType

/**
 * In-app update manager for Android using Play Core.
 *
 * Wraps most of the Play Core methods for checking/starting/managing app updates.
 */
@Suppress("unused")
public class AppUpdater(context: Context) {
    private val appUpdateManager = AppUpdateManagerFactory.create(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val job = SupervisorJob()
    /**
     * Main dispatcher because the update flow is started against an Activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Null until a start call succeeds. It is never reset, so it reflects the last update started
     * by this instance.
     */
    private var updateType: UpdateType? = null

    /**
     * Initiates the completion of a flexible update.
     *
     * Call this method to complete a previously initiated flexible update.
     * Returns true once the completion request has succeeded.
     *
     * On failure to initiate the update, the corresponding exception will be thrown.
     */
    public suspend fun completeUpdate(): Boolean = suspendCancellableCoroutine { cont ->
        appUpdateManager.completeUpdate()
            .addOnSuccessListener { cont.resume(true) }
            .addOnFailureListener { cont.resumeWithException(it) }
            .addOnCanceledListener { cont.resumeWithException(UpdateCanceledException()) }
    }

    /**
     * Observes the installation state of an in-app update.
     */
    public fun observeInstallState(): Flow<AppInstallState> =
        callbackFlow {
            val listener =
                InstallStateUpdatedListener { state ->
                    launch {
                        send(
                            AppInstallState(
                                status = InstallStatus.fromValue(state.installStatus()),
                                bytesDownloaded = state.bytesDownloaded(),
                                totalBytesToDownload = state.totalBytesToDownload(),
                                installErrorCode = state.installErrorCode(),
                            ),
                        )
                    }
                }
            // Registration happens inside the flow body, so each collector gets its own listener.
            appUpdateManager.registerListener(listener)
            // awaitClose keeps the flow open until the collector cancels, then unregisters.
            // Without it the listener would leak, and callbackFlow fails when its block returns
            // without awaiting close.
            awaitClose {
                appUpdateManager.unregisterListener(listener)
            }
        }

    /**
     * Retrieves the current update availability status.
     *
     * The actual reason for failure can be retrieved by checking the exception.
     * Failure is returned in case any issues are encountered while retrieving update availability,
     * or if for some reason availability info could not be retrieved.
     */
    public suspend fun getUpdateAvailability(): UpdateAvailability {
        // Each Play Task fires exactly one of the success, failure or cancel listeners, so the
        // continuation resumes once. Cancelling the coroutine does not cancel the Task, and a
        // later resume on a cancelled continuation is ignored.
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    cont.resume(UpdateAvailability.fromValue(info.updateAvailability()))
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    // A cancelled Task is reported as UpdateCanceledException rather than a
                    // CancellationException, so it does not silently cancel the caller.
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Retrieves the version code of the update, if an update is available.
     */
    public suspend fun getAvailableVersionCode(): Int {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    // If an update is available, return the version code
                    if (info.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                        // The version code is returned only when an update is available. Every
                        // other availability state throws, so a number returned here is always a
                        // real update.
                        cont.resume(info.availableVersionCode())
                    } else {
                        // if an update is not available, return failure
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * The number of days passed since the Google Play store app on the user's device has
     * learnt about an available update to your app.
     *
     * -1 is returned if the number of days is not known.
     *
     * @throws [UpdateNotAvailableException] if no update is available
     */
    public suspend fun getStalenessDays(): Int {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    // If an update is available, return the staleness days
                    if (info.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                        // clientVersionStalenessDays() can be null when Play does not know the
                        // age; it is mapped to -1.
                        cont.resume(info.clientVersionStalenessDays() ?: -1)
                    } else {
                        // if an update is not available, return failure
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Returns at once; any relaunch happens asynchronously and its outcome is not reported.
     */
    public fun resumePendingImmediateUpdate(activity: Activity?) {
        if (activity == null) {
            // we can't resume if activity is not available
            return
        }
        // Only an immediate flow started by this instance is resumed. A flexible update, or one
        // started by another instance, leaves updateType different from IMMEDIATE, so nothing
        // happens. A failed info request is also ignored, since only a success listener is
        // attached.
        if (updateType == UpdateType.IMMEDIATE) {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                if (info.updateAvailability() == PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // The relaunch runs in this class's own scope, so after dispose() it does not
                    // run. It resumes the update in progress with the info in hand, since
                    // startImmediateUpdate refuses an update in progress.
                    scope.launch {
                        // Errors are swallowed because no caller is waiting for a result from this
                        // fire-and-forget call.
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                info,
                                activity,
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                                REQUEST_CODE_IMMEDIATE_UPDATE,
                            )
                        } catch (_: Exception) {
                            // Ignore exceptions when resuming update flow
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieves whether an update that is in progress has finished downloading.
     *
     * The actual reason for failure can be retrieved by checking the exception.
     * Failure is returned in case any issues are encountered while retrieving update availability,
     * or if for some reason availability info could not be retrieved.
     */
    public suspend fun isUpdateInstalled(): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    // Only an update that is in progress can have been downloaded
                    if (info.updateAvailability() ==
                        PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    ) {
                        // Returns true only for an in-progress update whose download has finished.
                        // Any other availability gives false rather than an exception.
                        cont.resume(info.installStatus() == PlayInstallStatus.DOWNLOADED)
                    } else {
                        // When no update is in progress, return success with `false` value.
                        cont.resume(false)
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Check if a particular update type (flexible or immediate)
     * is currently allowed or not for your app.
     *
     * @throws [UnknownUpdateTypeException] if update type is unknown
     */
    public suspend fun isUpdateTypeAllowed(type: UpdateType?): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    if (info.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                        // The type is checked only when an update is available. Without one the
                        // result is false for any type, including null; with one, null throws
                        // UnknownUpdateTypeException.
                        when (type) {
                            UpdateType.FLEXIBLE -> {
                                cont.resume(
                                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
                                )
                            }
                            UpdateType.IMMEDIATE -> {
                                cont.resume(
                                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
                                )
                            }
                            else -> {
                                cont.resumeWithException(
                                    UnknownUpdateTypeException(),
                                )
                            }
                        }
                    } else {
                        // When updates are unavailable, return success with `false` value.
                        cont.resume(false)
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Starts a flexible update, downloading the update asynchronously.
     *
     * If no update is available, [UpdateNotAvailableException] is thrown; if flexible
     * updates are not allowed, [UpdateNotAllowedException] is thrown.
     *
     * On success, the update flow is started and the current update is set to FLEXIBLE.
     * The result of starting the update flow is returned.
     *
     * On failure to initiate the update, the corresponding exception is thrown.
     */
    public suspend fun startFlexibleUpdate(activity: Activity?): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    if (info.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            try {
                                // startUpdateFlowForResult returns whether the flow was started.
                                // Any exception it throws is passed to the caller through the
                                // continuation.
                                val success = appUpdateManager
                                    .startUpdateFlowForResult(
                                        info,
                                        activity,
                                        // Use the builder to create a flexible update
                                        AppUpdateOptions
                                            .newBuilder(
                                                AppUpdateType.FLEXIBLE,
                                            ).build(),
                                        REQUEST_CODE_FLEXIBLE_UPDATE,
                                    )
                                // updateType is set whenever the call returns without throwing,
                                // even if it returned false.
                                this@AppUpdater.updateType = UpdateType.FLEXIBLE
                                cont.resume(success)
                            } catch (e: Exception) {
                                cont.resumeWithException(e)
                            }
                        } else {
                            // if an update is detected but flexible updates are not allowed,
                            // return failure
                            cont.resumeWithException(UpdateNotAllowedException())
                        }
                    } else {
                        // if an update is not available, return failure
                        cont.resumeWithException(UpdateNotAvailableException())
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Starts an immediate update, requiring user interaction.
     *
     * If an update is already in progress, [UpdateInProgressException] is thrown; if no
     * update is available, [UpdateNotAvailableException] is thrown; if immediate updates
     * are not allowed, [UpdateNotAllowedException] is thrown.
     *
     * On success, the update flow is started and the current update is set to IMMEDIATE.
     * The result of starting the update flow is returned.
     *
     * On failure to initiate the update, the corresponding exception is thrown.
     */
    public suspend fun startImmediateUpdate(activity: Activity?): Boolean {
        return suspendCancellableCoroutine { cont ->
            appUpdateManager.appUpdateInfo
                .addOnSuccessListener { info ->
                    when (info.updateAvailability()) {
                        // An update already in progress is reported as an error here instead of
                        // being restarted.
                        PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                            cont.resumeWithException(UpdateInProgressException())
                        }
                        PlayUpdateAvailability.UNKNOWN,
                        PlayUpdateAvailability.UPDATE_NOT_AVAILABLE,
                        -> {
                            // if an update is not available, return failure
                            cont.resumeWithException(UpdateNotAvailableException())
                        }
                        PlayUpdateAvailability.UPDATE_AVAILABLE -> {
                            if (info.isUpdateTypeAllowed(
                                    AppUpdateType.IMMEDIATE,
                                )
                            ) {
                                try {
                                    val success = appUpdateManager
                                        .startUpdateFlowForResult(
                                            info,
                                            activity,
                                            // Use the builder to create an immediate update
                                            AppUpdateOptions
                                                .newBuilder(
                                                    AppUpdateType.IMMEDIATE,
                                                ).build(),
                                            REQUEST_CODE_IMMEDIATE_UPDATE,
                                        )
                                    // Recording IMMEDIATE here is what lets
                                    // resumePendingImmediateUpdate relaunch the flow later.
                                    this@AppUpdater.updateType = UpdateType.IMMEDIATE
                                    cont.resume(success)
                                } catch (e: Exception) {
                                    cont.resumeWithException(e)
                                }
                            } else {
                                // if an update is detected but immediate updates are not allowed,
                                // return failure
                                cont.resumeWithException(UpdateNotAllowedException())
                            }
                        }
                    }
                }.addOnFailureListener {
                    cont.resumeWithException(it)
                }.addOnCanceledListener {
                    cont.resumeWithException(UpdateCanceledException())
                }
        }
    }

    /**
     * Dispose this updater and clear any resources.
     *
     * This method should always be called to avoid memory leaks.
     */
    public fun dispose() {
        // Cancelling the job ends the scope, so launches from resumePendingImmediateUpdate stop.
        // The suspend functions run in the caller's coroutine and are unaffected.
        job.cancel()
        scope.cancel()
    }

    companion object {
        /**
         * Distinct request codes let the activity's result handler tell flexible and immediate
         * flows apart.
         */
        private const val REQUEST_CODE_FLEXIBLE_UPDATE = 125
        private const val REQUEST_CODE_IMMEDIATE_UPDATE = 126
    }
}
