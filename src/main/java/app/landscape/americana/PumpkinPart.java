/*
 * Shows two pumpkins while holiday 1 is active in the landscape context and removes them when it
 * ends. updateContent compares the contentAdded flag with the holiday state and only acts on a
 * change, so repeated context updates never add the pumpkins twice. The pumpkins list holds every
 * added pumpkin until removeContent disposes them and clears it.
 */
package app.landscape.americana;

import java.util.ArrayList;

import rs.lib.mp.gl.ScaleTransform;

import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.effects.halloween.Pumpkin;

import app.landscape.LandscapePart;

import app.landscape.region.context.LandscapeDelta;

public final class PumpkinPart extends LandscapePart {
	private final ArrayList<Pumpkin> pumpkins = new ArrayList<>();
	private boolean contentAdded;

	private final void addPumpkin(Pumpkin pumpkin) {
		this.getContainer().addChild(pumpkin);
		this.pumpkins.add(pumpkin);
	}

	private final void addContent() {
		// This expects the landscape to be a TownLandscape, because its projector is what turns
		// screen depth into world Z.
		ScaleTransform projector = ((TownLandscape)this.getView().getLandscape()).getView().getProjector();
		if(projector == null) {
			throw new IllegalStateException("Required value was null.");
		} else {
			Pumpkin pumpkin1 = this.createPumpkin();
			pumpkin1.setScreenX(441.0F * this.getVectorScale());
			// A random tilt between −10 and 10 degrees, converted to radians.
			pumpkin1.setRotation((float)((double)RandomUtil.randomFloat(-10.0F, 10.0F) * Math.PI / 180.0));
			// inverseScale turns the screen depth 1132 × vector scale back into a world Z, which
			// the z-order updates enabled in createPumpkin then sort by.
			pumpkin1.setWorldZ(projector.inverseScale(1132.0F * this.getVectorScale()));
			pumpkin1.setScale(0.6F);
			this.addPumpkin(pumpkin1);
			Pumpkin pumpkin = this.createPumpkin();
			pumpkin.setScreenX(856.0F * this.getVectorScale());
			pumpkin.setRotation((float)((double)RandomUtil.randomFloat(-10.0F, 10.0F) * Math.PI / 180.0));
			pumpkin.setWorldZ(projector.inverseScale(1125.0F * this.getVectorScale()));
			pumpkin.setScale(0.5F);
			this.addPumpkin(pumpkin);
		}
	}

	private final Pumpkin createPumpkin() {
		Pumpkin pumpkin = new Pumpkin(this.getView());
		pumpkin.setZOrderUpdateEnabled(true);
		return pumpkin;
	}

	private final void removeContent() {
		int i = 0;

		for(int n = this.pumpkins.size(); i < n; ++i) {
			Pumpkin pumpkin = this.pumpkins.get(i);
			pumpkin.dispose();
		}

		this.pumpkins.clear();
	}

	private final void updateContent() {
		boolean hasNewPumpkins = this.getLandscape().getContext().getHolidays().isActive(1);
		if(this.contentAdded != hasNewPumpkins) {
			this.contentAdded = hasNewPumpkins;
			if(this.contentAdded) {
				this.addContent();
			} else {
				this.removeContent();
			}
		}
	}

	protected void doAttach() {
		this.updateContent();
	}

	protected void doDetach() {
		// Resetting the flag lets the next attach add the pumpkins again if the holiday is still
		// active.
		if(this.contentAdded) {
			this.contentAdded = false;
			this.removeContent();
		}

	}

	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if(delta.allChanged || delta.dayChanged) {
			this.updateContent();
		}
	}
}
