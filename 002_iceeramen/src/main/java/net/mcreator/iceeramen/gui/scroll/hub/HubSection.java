package net.mcreator.iceeramen.gui.scroll.hub;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;

/**
 * Top-level hub sections with their dye and wood colors (ARGB). The button
 * style is derived from the dye colors.
 */
public enum HubSection {
	/**
	 * Constructor order is dyeHi, dye, dyeLo, accent, light, woodLit, wood, woodDark, paper,
	 * bamboo. This differs from the field order, so keep to the constructor when editing a row.
	 * Only MISSIONS sets bamboo.
	 */
	SHINOBI("Shinobi", "Profile · Stats", "sec_shinobi",
			-2525382, -4893410, -8505326, -4896740, -1005448, -7710154, -9747928, -11653606, -793402, false),
	JUTSU("Jutsu", "Loadout · Tree", "sec_jutsu",
			-11896648, -13738854, -14927002, -13935458, -7358230, -12699590, -14015450, -15331310, -1055022, false),
	BLOODLINE("Bloodline", "Lab · Collection", "sec_bloodline",
			-6661474, -9160582, -11788208, -8766594, -2906410, -5750738, -8771042, -11658734, -859442, false),
	MISSIONS("Missions", "Story · Board", "sec_missions",
			-9461670, -12091586, -13872088, -12682422, -5909848, -3624864, -6518210, -9806812, -1120568, true),
	VILLAGE("Village", "Party · Trade", "sec_village",
			-11559276, -13796750, -15052982, -13796750, -7024440, -5212080, -7710150, -10601948, -1382704, false),
	TREASURY("Treasury", "Shop · Vault", "sec_treasury",
			-863622, -2840518, -6523872, -5735652, -1519996, -14015456, -15067628, -15857144, -726840, false);

	public final String label;
	public final String hint;
	public final String icon;      // icon-set key (ScrollIcons.set)
	public final int dyeHi;        // button highlight
	public final int dye;          // button body
	public final int dyeLo;        // button shadow
	public final int accent;
	public final int paper;
	public final int woodLit;
	public final int wood;
	public final int woodDark;
	public final int light;
	public final boolean bamboo;

	private HubSection(String label, String hint, String icon, int dyeHi, int dye, int dyeLo,
			int accent, int light, int woodLit, int wood, int woodDark, int paper, boolean bamboo) {
		this.label = label;
		this.hint = hint;
		// The field holds the result of ScrollIcons.set for the key, not the raw key.
		this.icon = ScrollIcons.set(icon);
		this.dyeHi = dyeHi;
		this.dye = dye;
		this.dyeLo = dyeLo;
		this.accent = accent;
		this.light = light;
		this.woodLit = woodLit;
		this.wood = wood;
		this.woodDark = woodDark;
		this.paper = paper;
		this.bamboo = bamboo;
	}

	/** Text color drawn on the section dye; Treasury's light dye takes a dark ink. */
	public int textOnDye() {
		// The same dark value is the label color in buttonStyle. Here it passes through
		// ScrollTheme.onFill, while there it is used raw.
		return this == TREASURY ? ScrollTheme.onFill(-14016232) : -265244;
	}

	/** The section's menu-button chrome. */
	public ScrollWidgets.Style buttonStyle() {
		ScrollWidgets.Style s = ScrollWidgets.Style.dye(dyeHi, dye, dyeLo);
		// Treasury keeps the base bevel but uses a dark label color.
		return this == TREASURY
				? new ScrollWidgets.Style(s.lit, s.body, s.dark, s.edge, -14016232)
				: s;
	}
}
