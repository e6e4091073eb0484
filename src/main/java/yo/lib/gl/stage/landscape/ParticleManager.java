/*
 * Tracks particles shown in the landscape and keeps their count at maxParticleCount. Past that
 * limit the oldest particle moves to a dissolving list, which fades on timeline ticks. The tick
 * listener is attached only while particles are dissolving. Each distinct parent container is
 * tinted from the sky color at its depth, and this tint is recomputed whenever the landscape
 * context reports a light or full change. dispose unsubscribes and nulls every list, so the
 * instance cannot be used afterwards.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.Logger;

import app.landscape.LandscapeView;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public class ParticleManager {
	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
	/**
	 * Alpha lost per millisecond of timeline time. At 0.001, a particle starting at alpha 1
	 * vanishes after 1000 ms.
	 */
	public float alphaSpeed = 0.001F;
	public int maxParticleCount = 50;
	private ArrayList<DisplayObjectContainer> myContainers;
	/**
	 * One buffer reused for every container. drawSky fills it before each setColorTransform call.
	 */
	private float[] colorTransform;
	private ArrayList<DisplayObject> myDissolvingParticles;
	private ArrayList<DisplayObject> myParticles;
	private LandscapeView myLandscapeView;
	/**
	 * Guards against adding the tick listener twice.
	 */
	private boolean myTicking;

	public ParticleManager(LandscapeView landscapeView) {
		this.colorTransform = ColorUtil.createColorTransform();
		this.myTicking = false;
		this.myContainers = new ArrayList<>();
		this.myParticles = new ArrayList<>();
		this.myDissolvingParticles = new ArrayList<>();
		this.myLandscapeView = landscapeView;
		this.myLandscapeView.getContext().changeEvents.add(this.onLandscapeContextChange);
	}

	/**
	 * Ignores context changes that touch neither the light nor everything at once.
	 */
	private final LibEventListener<LibEvent> onLandscapeContextChange = (LibEvent event) -> {
		DataEvent dataEvent = (DataEvent)event;
		LandscapeDelta delta = (LandscapeDelta)dataEvent.data;
		if(delta.allChanged || delta.lightChanged) {
			this.updateLight();
		}
	};


	private void updateContainerLight(DisplayObject container) {
		// Light depends on the container's depth relative to the projector range
		float depth = container.getPseudoZ() / this.myLandscapeView.projector.scale;
		this.myLandscapeView.getContext().drawSky(this.colorTransform, depth);
		container.setColorTransform(this.colorTransform);
	}

	private  void updateLight() {
		int size = this.myContainers.size();

		for(int i = 0; i < size; ++i) {
			this.updateContainerLight(this.myContainers.get(i));
		}

	}

	/**
	 * The particle must already have a parent. A container seen for the first time is tinted at
	 * once. Only one particle is retired per call, so with the default 50, the 51st add sends the
	 * first particle into the dissolving list.
	 */
	public void add(DisplayObject particle) {
		this.myParticles.add(particle);
		DisplayObjectContainer parent = particle.parent;
		if(this.myContainers.indexOf(parent) == -1) {
			this.myContainers.add(parent);
			this.updateContainerLight(parent);
		}

		// Oldest particle starts fading out once the limit is exceeded
		if(this.myParticles.size() > this.maxParticleCount) {
			DisplayObject oldest = this.myParticles.remove(0);
			this.myDissolvingParticles.add(oldest);
			if(!this.myTicking) {
				this.myLandscapeView.getContext().timeline.tickEvent.add(this.tick);
				this.myTicking = true;
			}
		}

	}

	/**
	 * Detaches every tracked and dissolving particle from its parent. The container list is kept.
	 * If the tick listener is still attached, it removes itself on its next run because the
	 * dissolving list is now empty.
	 */
	public void clean() {
		int size = this.myParticles.size();

		DisplayObject particle;
		DisplayObjectContainer parent;
		for(int i = 0; i < size; ++i) {
			particle = this.myParticles.get(i);
			parent = particle.parent;
			if(parent != null) {
				parent.removeChild(particle);
				Logger.log("particle, removed, p=" + particle.name);
			} else {
				Logger.log("particle, no parent, p=" + particle.name);
			}
		}

		this.myParticles.clear();

		size = this.myDissolvingParticles.size();

		for(int i = 0; i < size; ++i) {
			particle = this.myDissolvingParticles.get(i);
			parent = particle.parent;
			if(parent != null) {
				parent.removeChild(particle);
			}
		}

		this.myDissolvingParticles.clear();
	}

	public void dispose() {
		// Listeners are removed before the fields are nulled, so no callback runs against the
		// cleared state.
		this.myLandscapeView.getContext().changeEvents.remove(this.onLandscapeContextChange);
		if(this.myTicking) {
			this.myLandscapeView.getContext().timeline.tickEvent.remove(this.tick);
			this.myTicking = false;
		}

		this.myLandscapeView = null;
		this.clean();
		this.myParticles = null;
		this.myDissolvingParticles = null;
		this.myContainers = null;
	}

	// Fades out dissolving particles and removes emptied particle containers
	private LibEventListener<LibEvent> tick = new LibEventListener<LibEvent>() {
		@Override
		public void onEvent(LibEvent event) {
			// Elapsed milliseconds since the previous tick. Fading scales with real time, not with
			// the number of frames.
			float deltaTime = ParticleManager.this.myLandscapeView.getContext().timeline.getDeltaMs();
			int size = ParticleManager.this.myDissolvingParticles.size();

			for(int i = 0; i < size; ++i) {
				DisplayObject particle = (DisplayObject)ParticleManager.this.myDissolvingParticles.get(i);
				float alpha = particle.getAlpha();
				// For example, alpha 0.5 with a 16 ms delta and speed 0.001 becomes 0.484.
				alpha -= ParticleManager.this.alphaSpeed * deltaTime;
				if(alpha <= 0.0F) {
					ParticleManager.this.myDissolvingParticles.remove(i);
					DisplayObjectContainer oldContainer = particle.parent;
					if(oldContainer != null) {
						oldContainer.removeChild(particle);
						// A container is removed only once it is empty and carries the particle
						// container name. It is dropped both from its own parent and from the
						// tracked list.
						if(oldContainer.getChildren().size() == 0 && oldContainer.name == "particleContainer")
						{
							int index = ParticleManager.this.myContainers.indexOf(oldContainer);
							if(index == -1) {
								Logger.log("container not found");
							}

							oldContainer.parent.removeChild(oldContainer);
							ParticleManager.this.myContainers.remove(index);
						}
					}

					// Steps back after removing the particle, so the element that shifted into
					// slot i is not skipped.
					--i;
					--size;
					alpha = 0.0F;
				}

				particle.setAlpha(alpha);
			}

			// Stops ticking when nothing is left to fade. The next overflow in add attaches the
			// listener again.
			if(ParticleManager.this.myDissolvingParticles.size() == 0) {
				ParticleManager.this.myLandscapeView.getContext().timeline.tickEvent.remove(ParticleManager.this.tick);
				ParticleManager.this.myTicking = false;
			}

		}
	};
}
