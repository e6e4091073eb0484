package lib.android

/** Analytics event names. */
object AnalyticsEvents {
    const val RATE = "rate"
    const val PULL_UPDATE_EVENT = "pull_update"
}
