// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.icon.XaeroIconAtlas, only the members the mod calls.
package xaero.map.icon;

/** A square texture split into square icon cells; createIcon hands out the next free cell, or null when all are used. */
public class XaeroIconAtlas {
	private final int textureId;
	private final int width;
	private final int iconWidth;
	private int used;

	private XaeroIconAtlas(int textureId, int width, int iconWidth) {
		this.textureId = textureId;
		this.width = width;
		this.iconWidth = iconWidth;
	}

	public int getTextureId() {
		return textureId;
	}

	public XaeroIcon createIcon() {
		int perRow = width / iconWidth;
		if (used >= perRow * perRow) return null;
		int cell = used++;
		return new XaeroIcon(this, cell % perRow * iconWidth, cell / perRow * iconWidth);
	}

	public static class Builder {
		private int preparedTexture;
		private int width;
		private int iconWidth;

		public static Builder begin() {
			return new Builder();
		}

		public Builder setPreparedTexture(int textureId) {
			this.preparedTexture = textureId;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setIconWidth(int iconWidth) {
			this.iconWidth = iconWidth;
			return this;
		}

		public XaeroIconAtlas build() {
			return new XaeroIconAtlas(preparedTexture, width, iconWidth);
		}
	}
}
