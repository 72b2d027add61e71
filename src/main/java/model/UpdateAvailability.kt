/*
 * Maps Play's integer availability codes to named entries; fromValue returns the entry whose code
 * matches, so 2 gives UPDATE_AVAILABLE and 4 gives UNKNOWN.
 */
package model

/**
 * Whether an update is available, as Play's `UpdateAvailability` reports it.
 */
public enum class UpdateAvailability(private val value: Int) {
    UNKNOWN(0),
    UPDATE_NOT_AVAILABLE(1),
    UPDATE_AVAILABLE(2),
    DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS(3),
    ;

    public companion object {
        /**
         * The entry for one of Play's `UpdateAvailability` values; [UNKNOWN] for any other.
         */
        public fun fromValue(value: Int): UpdateAvailability =
            entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
