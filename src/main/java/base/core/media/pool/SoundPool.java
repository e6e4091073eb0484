package base.core.media.pool;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;

import java.io.IOException;
import java.util.HashMap;

import lib.android.AndroidApp;

import rs.lib.mp.sound.SoundManager;

/**
 * Short effect sounds played by name. Each name is an asset path under the manager's assets
 * path, ".mp3" being added when it has no extension. A sample is loaded on its first play and
 * played once it has loaded; later plays reuse it.
 */
public final class SoundPool {
	private static final int MAX_STREAMS = 4;

	private final SoundManager soundManager;
	private android.media.SoundPool pool;
	private final HashMap<String, Integer> sampleIds = new HashMap<>();
	private final HashMap<Integer, float[]> pendingPlays = new HashMap<>();
	private boolean play = true;

	public SoundPool(SoundManager soundManager) {
		this.soundManager = soundManager;
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		pool = new android.media.SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
		pool.setOnLoadCompleteListener((p, sampleId, status) -> {
			float[] args = pendingPlays.remove(sampleId);
			if (status == 0 && args != null && play && pool != null) {
				startStream(sampleId, args[0], args[1], (int) args[2]);
			}
		});
	}

	/**
	 * Plays the sound once more; nothing happens while paused or after dispose.
	 *
	 * @param volume 0..1, scaled by the manager volume
	 * @param pan    -1 left .. 1 right
	 * @param loop   extra repeats, -1 for endless
	 */
	public void play(String name, float volume, float pan, int loop) {
		if (pool == null || !play || soundManager.getVolume() <= 0) return;
		String path = name.lastIndexOf('.') > name.lastIndexOf('/') ? name : name + ".mp3";
		Integer sampleId = sampleIds.get(path);
		if (sampleId == null) {
			int id = load(path);
			if (id == 0) return;
			sampleIds.put(path, id);
			pendingPlays.put(id, new float[]{volume, pan, loop});
			return;
		}
		if (pendingPlays.containsKey(sampleId)) return;
		startStream(sampleId, volume, pan, loop);
	}

	private int load(String path) {
		// The pool keeps its own copy of the descriptor.
		try (AssetFileDescriptor fd = AndroidApp.getInstance().getAssets().openFd(soundManager.getAssetsPath() + '/' + path)) {
			return pool.load(fd, 1);
		} catch (IOException e) {
			return 0;
		}
	}

	private void startStream(int sampleId, float volume, float pan, int loop) {
		float v = Math.max(0f, Math.min(1f, volume)) * soundManager.getVolume();
		float p = Math.max(-1f, Math.min(1f, pan));
		float left = v * Math.min(1f, 1f - p);
		float right = v * Math.min(1f, 1f + p);
		pool.play(sampleId, left, right, 1, loop, 1f);
	}

	/**
	 * Pauses all playing streams when false and resumes them when true; plays asked for while
	 * paused are dropped.
	 */
	public void setPlay(boolean play) {
		if (this.play == play) return;
		this.play = play;
		if (pool == null) return;
		if (play) pool.autoResume();
		else pool.autoPause();
	}

	public void dispose() {
		if (pool == null) return;
		pool.setOnLoadCompleteListener(null);
		pool.release();
		pool = null;
		sampleIds.clear();
		pendingPlays.clear();
	}
}
