/*
 * Holds the tuning values for one game level, starting at level 1. setLevel first resets every
 * value to its default and then applies the overrides for the requested level.
 */
package yo.app.football;

public class Difficulty {
	public float speedMultiplier;
	public float spawnRate;
	public float maxSpeed;
	// 1 == default size
	public float sizeMultiplier;
	public float baseScale;
	public float rewardScale;
	public float wobble;
	private int level = -1;
	public float pace = Float.NaN;


	public Difficulty () {
		setLevel(1);
	}

	public int getLevel () {
		return level;
	}

	/**
	 * Overrides add up for levels 3 and above. For example, level 4 ends with rewardScale 2,
	 * spawnRate 2, sizeMultiplier 1.2 and pace 1, and any level above 8 gets exactly the level-4
	 * values.
	 */
	public void setLevel (int l) {
		this.level = l;
		baseScale = 1;
		spawnRate = 0.25f;
		speedMultiplier = 1;
		sizeMultiplier = 1;
		rewardScale = 1;
		wobble = 0.2f;
		maxSpeed = 1.2f;
		pace = 1;


		if (level == 1) {
			sizeMultiplier = 0.9f;
			wobble = 0;
			speedMultiplier = 0.5f;
		} else if (level == 2) {
			rewardScale = 1;
			wobble = 0.2f;

		}

		if (level >= 3) {
			rewardScale = 2;
			wobble = 0.2f;
		}

		if (level >= 4) {
			spawnRate = 0.5f * 4f;
			speedMultiplier = 1;
			sizeMultiplier = 1.2f;
		}

		if (level == 5) {
			pace = 2;
		}
		// Level 6 undoes the level-4 spawn and size changes, resets rewardScale to 1 and halves
		// the pace.
		if (level == 6) {

			spawnRate = 0.25f;
			speedMultiplier = 1;
			sizeMultiplier = 1;
			rewardScale = 1;
			pace = 0.5f;
		}

		if (level == 7) {
			speedMultiplier = 0.5f;
			sizeMultiplier = 0.75f;
			spawnRate = 0.5f * 4;
			pace = 1;

		}
		if (level == 8) {
			spawnRate = 0.5f * 4;
			speedMultiplier = 0.5f;
			sizeMultiplier = 1.5f;
			wobble = 0.4f;
		}
	}
}
