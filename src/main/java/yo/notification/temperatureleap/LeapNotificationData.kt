package yo.notification.temperatureleap

/**
 * What the temperature-leap notification shows: [time] is the leap's local time as the app's
 * "time" extra, [timestamp] the notification's own time.
 */
class LeapNotificationData(
    val title: String,
    val text: String,
    val icon: Int,
    val color: Int,
    val time: String,
    val timestamp: Long
) {
    override fun toString(): String = "LeapNotificationData(title=$title, text=$text, time=$time)"
}
