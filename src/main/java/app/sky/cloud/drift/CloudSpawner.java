/*
 * Attaches animated sprites to clouds of a ClassicCloudField host. findSpawnableCloud selects
 * clouds by speed, position and height and picks one at random. spawnSprite builds a MovieClip
 * from the atlas, wraps it in a CloudSprite and records it as the cloud's animation, so a cloud
 * that already has an animation is skipped everywhere. scheduleSpawns posts one delayed spawn per
 * free cloud through the host's thread controller. The atlas must be set before any spawn.
 */
package app.sky.cloud.drift;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;

import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.display.TextureSprite;
import rs.lib.mp.strings.RandomIntSequence;
import rs.lib.mp.strings.RandomUtil;

public final class CloudSpawner {
	public static final Companion Companion = new Companion(null);
	private static final String[] spriteNames = {"cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel"};
	public TextureAtlas atlas;

	private final ClassicCloudField host;

	public CloudSpawner(ClassicCloudField field) {
		Intrinsics.checkNotNullParameter(field, "host");
		this.host = field;
	}

	/**
	 * Slow clouds (speed under 15 in magnitude) must lie within the field horizontally. Faster
	 * clouds must sit in the half they are moving out of. Example: width 1000, body 200, speed 20,
	 * x 100 gives right 300, below 500, so it qualifies. Clouds above -height minus a quarter of
	 * their body height are excluded. A random index in 0..size-1 picks among those qualifying.
	 */
	private final Cloud findSpawnableCloud() {
		float height = this.host.getHeight();
		float width = this.host.getWidth();
		ArrayList list = new ArrayList();
		ArrayList<Cloud> clouds = this.host.getClouds();
		int size = clouds.size();
		for (int i = 0; i < size; i++) {
			Cloud cloud = clouds.get(i);
			Intrinsics.checkNotNullExpressionValue(cloud, "clouds[i]");
			float speed = cloud.getSpeed();
			TextureSprite textureSprite = cloud.body;
			float x = cloud.getX();
			float y = cloud.getY();
			float bodyWidth = textureSprite.getWidth();
			float bodyHeight = textureSprite.getHeight();
			float right = x + bodyWidth;
			boolean spawnable = false;
			if (Math.abs(speed) < 15.0f ? speed >= 0.0f ? x > 0.0f && right < width : x > bodyWidth && right < bodyWidth + width : speed >= 0.0f ? x > (-bodyWidth) && right < width / 2 : x > width / 2 && right < bodyWidth + width) {
				spawnable = true;
			}
			if (y < (-height) - (bodyHeight / 4)) {
				spawnable = false;
			}
			if (spawnable && cloud.getAnimation() == null) {
				list.add(cloud);
			}
		}
		if (list.size() != 0) {
			return (Cloud) list.get((int) (Random.Default.nextFloat() * list.size()));
		}
		return null;
	}

	/**
	 * Captures the cloud and frame so the delayed task spawns on that cloud; spawnSprite rechecks
	 * the animation at run time.
	 */
	private final void scheduleSpawn(final Cloud cloud, long delayMs, final int frameIndex) {
		final class SpawnTask extends Lambda implements Function0 {

			SpawnTask() {
				super(0);
			}

			@Override
			public Object invoke() {
				CloudSpawner.this.spawnSprite(cloud, frameIndex);
				return Unit.INSTANCE;
			}
		}
		this.host.getThreadController().postDelayed(new SpawnTask(), delayMs);
	}

	/**
	 * Throws when setAtlas has not been called.
	 */
	public final TextureAtlas getAtlas() {
		TextureAtlas textureAtlas = this.atlas;
		if (textureAtlas != null) {
			return textureAtlas;
		}
		Intrinsics.throwUninitializedPropertyAccessException("atlas");
		return null;
	}

	public final void setAtlas(TextureAtlas textureAtlas) {
		Intrinsics.checkNotNullParameter(textureAtlas, "<set-?>");
		this.atlas = textureAtlas;
	}

	/**
	 * A frameIndex of -1 means pick a random frame. The sprite is scaled so the frame matches the
	 * body, for example a 100x50 frame on a 200x100 body gives 2 and 2. The first timer tick
	 * replaces this with a uniform scale based on height. The sprite is flipped horizontally half
	 * the time.
	 */
	public final void spawnSprite(Cloud cloud, int frameIndex) {
		Intrinsics.checkNotNullParameter(cloud, "cloud");
		if (cloud.getAnimation() != null) {
			return;
		}
		if (frameIndex == -1) {
			frameIndex = RandomUtil.randomInt(0, spriteNames.length - 1);
		}

		TextureRegion[] textures = getAtlas().getTexturesByPrefix("amelie");
		MovieClip movieClip = new MovieClip(textures);
		movieClip.setVisible(false);
		movieClip.gotoFrame(frameIndex);
		CloudSprite cloudSprite = new CloudSprite(cloud, movieClip);
		cloud.addChild(cloudSprite);
		TextureSprite textureSprite = cloud.body;
		TextureRegion textureRegion = cloudSprite.getClipSet().getSubTextures()[frameIndex];
		cloudSprite.setScaleX(textureSprite.getWidth() / textureRegion.getFrame().getWidth());
		cloudSprite.setScaleY(textureSprite.getHeight() / textureRegion.getFrame().getHeight());
		if (Random.Default.nextFloat() < 0.5d) {
			cloudSprite.setFlipX(true);
		}
		cloud.setAnimation(cloudSprite);
	}

	/**
	 * With no qualifying cloud, falls back to the first cloud, but only if it is free; an empty
	 * field does nothing.
	 */
	public final void spawnOnFreeCloud() {
		Cloud cloud = findSpawnableCloud();
		if (cloud == null) {
			ArrayList<Cloud> clouds = this.host.getClouds();
			if (clouds.size() == 0) {
				return;
			}
			cloud = clouds.get(0);
			if (cloud.getAnimation() != null) {
				return;
			}
		}
		spawnSprite(cloud, -1);
	}

	/**
	 * Free clouds at index 0, 1 and 2 spawn after 0, 400 and 800 ms, each with the next value from
	 * the random sequence as frame. Already animated clouds are skipped.
	 */
	public final void scheduleSpawns() {
		ArrayList<Cloud> clouds = this.host.getClouds();
		int limit = clouds.size();
		RandomIntSequence sequence = new RandomIntSequence(spriteNames.length, 3);
		int count = clouds.size();
		for (int i = 0; i < count; i++) {
			Cloud cloud = clouds.get(i);
			Intrinsics.checkNotNullExpressionValue(cloud, "clouds[i]");
			if (cloud.getAnimation() != null) {
				limit++;
			} else {
				if (i == limit) {
					return;
				}
				scheduleSpawn(cloud, i * 400, sequence.next());
			}
		}
	}

	public final void reset() {
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
