package model

/**
 * One state of an update's download and install, as Play reports it to a listener.
 */
public data class AppInstallState(
    val status: InstallStatus,
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val installErrorCode: Int,
)
