package rs.lib.mp.location

import rs.lib.mp.task.Task2

/**
 * A task of a location monitor, e.g. reading the last known location.
 */
abstract class LocationTask : Task2()
