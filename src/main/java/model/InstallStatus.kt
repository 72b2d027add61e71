/*
 * Maps Play's integer install-status codes to named entries; fromValue scans the entries for a
 * matching code and returns UNKNOWN otherwise, so 7 or -1 gives UNKNOWN.
 */
package model

/**
 * The state of an update's download and install, as Play's `InstallStatus` reports it.
 */
public enum class InstallStatus(private val value: Int) {
    UNKNOWN(0),
    PENDING(1),
    DOWNLOADING(2),
    INSTALLING(3),
    INSTALLED(4),
    FAILED(5),
    CANCELED(6),
    REQUIRES_UI_INTENT(10),
    DOWNLOADED(11),
    ;

    public companion object {
        /**
         * The entry for one of Play's `InstallStatus` values; [UNKNOWN] for any other.
         */
        public fun fromValue(value: Int): InstallStatus =
            entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
