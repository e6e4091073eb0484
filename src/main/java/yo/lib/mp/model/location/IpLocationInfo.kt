package yo.lib.mp.model.location

/**
 * Location the server found for the device's ip address, with the time it was found.
 */
class IpLocationInfo(val locationId: String, val timeMs: Long) {
    override fun toString(): String = "locationId=$locationId, timeMs=$timeMs"
}
