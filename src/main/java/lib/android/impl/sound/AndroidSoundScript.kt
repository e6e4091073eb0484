package lib.android.impl.sound

import android.media.AudioManager
import android.media.SoundPool
import rs.lib.mp.AppContext
import lib.android.system.settings.LocationSettingsNavigator
import rs.lib.mp.Logger
import rs.lib.mp.sound.SoundManager
import rs.lib.mp.sound.SoundScript
import java.io.IOException

/**
 * [SoundScript] on an Android [SoundPool]: plays short one-shot sounds read from the manager's
 * assets folder ("yolib/door_1" is played from "<assetsPath>/yolib/door_1.mp3"); a sample is
 * loaded on its first request and played once loaded.
 */
class AndroidSoundScript @JvmOverloads constructor(manager: SoundManager, maxStreams: Int = 4) : SoundScript(manager) {
    private val pool: SoundPool = LocationSettingsNavigator.createSoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0)
    private val soundIds = HashMap<String, Int>()
    private val loaded = HashSet<Int>()
    private val waiting = HashMap<Int, FloatArray>()
    private var isEnabled = true

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            platform.post {
                if (status == 0) loaded.add(sampleId)
                val volumes = waiting.remove(sampleId)
                if (volumes != null && status == 0 && isEnabled) play(sampleId, volumes)
            }
        }
    }

    override fun setEnabled(value: Boolean) {
        isEnabled = value
        if (!value) pool.autoPause() else pool.autoResume()
    }

    override fun stop() {
        isEnabled = false
        waiting.clear()
        pool.release()
    }

    /**
     * @param pan -1 is the left edge, 1 the right edge
     * @param startDelay milliseconds before the sound starts
     */
    override fun startSound(soundName: String, volume: Float, pan: Float, startDelay: Int) {
        if (!isEnabled) return
        if (startDelay > 0) {
            platform.postDelayed({ startSound(soundName, volume, pan, 0) }, startDelay.toLong())
            return
        }
        val managerVolume = manager.volume
        if (managerVolume <= 0f) return
        // The same split as the pooled sounds: pan 0 at volume 1 gives 1 on each side.
        val volumes = floatArrayOf(
            (1 - pan) / 2f * volume * 2f * managerVolume,
            (1 + pan) / 2f * volume * 2f * managerVolume
        )
        val id = soundIds[soundName] ?: load(soundName) ?: return
        if (loaded.contains(id)) play(id, volumes) else waiting[id] = volumes
    }

    private fun load(soundName: String): Int? {
        val path = manager.assetsPath + "/" + if (soundName.contains('.')) soundName else "$soundName.mp3"
        val id = try {
            AppContext.context.assets.openFd(path).use { pool.load(it, 1) }
        } catch (e: IOException) {
            Logger.logSevere("AndroidSoundScript, sound not found, path=$path")
            return null
        }
        soundIds[soundName] = id
        return id
    }

    private fun play(sampleId: Int, volumes: FloatArray) {
        pool.play(sampleId, volumes[0].coerceIn(0f, 1f), volumes[1].coerceIn(0f, 1f), 1, 0, 1f)
    }
}
