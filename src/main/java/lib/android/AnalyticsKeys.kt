package lib.android

/** Analytics event name of the overflow menu actions. */
object AnalyticsKeys {
    const val analyticsKey = "overflow_menu"
}
