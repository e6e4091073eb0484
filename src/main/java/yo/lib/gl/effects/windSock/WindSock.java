/*
 * Swings a wind sock clip to follow a DynamicWindSpeedGenerator that varies around a base wind
 * speed. setWindSpeed retunes the generator, and each generator change calls reflectWind, which
 * sets the sock's rotation and the clip player's frame rate. The clip player's timer pauses
 * whenever the generator is not playing. dispose detaches the listener and releases the generator
 * and player.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.mp.Logger;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.MovieClipPlayer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.MathUtil;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
	private LibEventListener<Object> onWindGeneratorChange = event -> reflectWind();
	private MovieClip mySockMc;
	private float myWindSpeed = 0;
	private DynamicWindSpeedGenerator myWindGenerator;
	private MovieClipPlayer myPlayer;

	public WindSock(DisplayObjectContainer parent, MovieClip sock_mc) {
		mySockMc = sock_mc;

		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25f);
		myWindGenerator.onChange.add(onWindGeneratorChange);

		// ensure render sorting
		DisplayObject child2Reorder = parent.getChildByNameOrNull("sock_mc");
		// Puts the given clip at the index of the existing "sock_mc" child, keeping its draw
		// order.
		if (child2Reorder != null) {
			int index = parent.getChildren().indexOf(child2Reorder);
			parent.removeChild(child2Reorder);
			parent.addChildAt(sock_mc, index);
			sock_mc.name = "sock_mc";
		}

		if (mySockMc != null) mySockMc.stop();

		myPlayer = new MovieClipPlayer(sock_mc);
		myPlayer.setPlayOnce(true);
		myPlayer.setFps((int)(20/Logger.timeScale));

		updateWindGenerator();
		reflectWind();
		validateSockPlay();
	}

	public void setPlay(boolean value) {
		myWindGenerator.setPlay(value);
		validateSockPlay();
	}

	public void dispose() {
		myWindGenerator.onChange.remove(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setWindSpeed(float windSpeed) {
		if(Float.isNaN(windSpeed)) {
			Logger.log("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}

		if(myWindSpeed == windSpeed) return;

		myWindSpeed = (float)windSpeed;
		updateWindGenerator();
		reflectWind();
	}

	private void reflectWind() {
		float windSpeed = myWindGenerator.getValue();
		// Angle grows as speed squared times 1.7, capped at 90; a speed of 5 gives 42.5 degrees,
		// and rotation is 47.5 degrees in radians.
		float angle = Math.min(90, (float)((windSpeed)*(windSpeed)*1.7f));
		if(windSpeed < 0) angle = -angle;
		mySockMc.setRotation((float)(((90 - angle)*Math.PI)/180));

		// Animation speed follows the base wind speed, mapped from 2..12 onto 0..100; a result of
		// 0 keeps the previous frame rate.
		int fps = (int) MathUtil.map(Math.abs(myWindSpeed), 2, 12, 0, 100);
		if(fps != 0) myPlayer.setFps((int)(fps/Logger.timeScale));

		validateSockPlay();
	}

	private void updateWindGenerator() {
		DynamicWindSpeedGenerator g = myWindGenerator;
		float absBaseValue = Math.abs(myWindSpeed);

		g.setBaseValue(myWindSpeed);
		// A speed of 5 gives radius 1, difference 1 and a functor built with 0.25 and 1.
		g.setRadius(absBaseValue/5);

		float difference = Math.abs((absBaseValue+5)/10);
		g.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(difference/4, difference));
	}

	private void validateSockPlay() {
		boolean play = myWindGenerator.isPlay();
		// The timer's pause flag is set to the inverse of the generator's play state.
		myPlayer.setTimerPaused(!play);
	}
}
