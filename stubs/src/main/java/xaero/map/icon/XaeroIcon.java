// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.icon.XaeroIcon, only the members the mod calls.
package xaero.map.icon;

/** One icon cell of an atlas texture. */
public class XaeroIcon {
	private final XaeroIconAtlas atlas;
	private final int offsetX;
	private final int offsetY;

	public XaeroIcon(XaeroIconAtlas atlas, int offsetX, int offsetY) {
		this.atlas = atlas;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public XaeroIconAtlas getTextureAtlas() {
		return atlas;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}
}
