/*
 * Builds the shop group: the shop house, an orange tree, a fruit stall, and a bench2 object that
 * is added but hidden, all at distance 245.
 */
package app.town.scene;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class ShopGroup extends LandscapePart {
	public ShopHousePart shopHouse;
	
	public ShopGroup() {
		super(null);
		
		this.shopHouse = new ShopHousePart("shop", 245);
		add(this.shopHouse);
		this.shopHouse.setVisible(this.getVisible());

		add(new StaticObjectPart("orangeTree", 245));
		StaticObjectPart o = new StaticObjectPart("bench2", 245);
		add(o);
		o.setVisible(false);
		add(new StaticObjectPart("fruitStall", 245));
	}
	
}
