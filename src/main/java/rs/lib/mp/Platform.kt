/*
 * Gives Kotlin top-level forms of PlatformKt's functions and of Logger's stack trace. Java sees
 * them under the class name PlatformMp.
 */
@file:JvmName("PlatformMp")

package rs.lib.mp

import rs.lib.mp.platform.PlatformFactory

/**
 * Kotlin top-level spellings of [PlatformKt]'s functions.
 */
fun getTimeMillis(): Long = PlatformKt.getTimeMillis()

fun getPlatformFactory(): rs.lib.mp.thread.ThreadController? = PlatformKt.getPlatformFactory()

fun getPlatformFactoryAlt(): PlatformFactory = PlatformKt.getPlatformFactoryAlt()

/**
 * The getter is renamed because its default Java name would clash with getPlatformFactoryAlt()
 * above.
 */
@get:JvmName("platformFactoryAltValue")
val platformFactoryAlt: PlatformFactory
    get() = PlatformKt.getPlatformFactoryAlt()

fun formatDouble(v: Double, format: String): String = PlatformKt.formatDouble(v, format)

fun stackTraceOf(e: Throwable): String = Logger.stackTraceOf(e)
