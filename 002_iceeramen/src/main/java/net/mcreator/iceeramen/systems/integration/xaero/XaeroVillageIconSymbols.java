/*
 * Maps six village names to private text symbols and back, and maps each symbol to an icon texture
 * under the iceeramen namespace. Names are matched exactly and case-sensitively. Every lookup that
 * takes a symbol accepts both the current two-character form and the single-character legacy form,
 * so text written with either resolves to the same village and texture.
 */
package net.mcreator.iceeramen.systems.integration.xaero;

import net.minecraft.util.ResourceLocation;

public final class XaeroVillageIconSymbols {
	private static final String LEGACY_LEAF = "\uE100";
	private static final String LEGACY_SAND = "\uE101";
	private static final String LEGACY_STONE = "\uE102";
	private static final String LEGACY_CLOUD = "\uE103";
	private static final String LEGACY_MIST = "\uE104";
	private static final String LEGACY_RAIN = "\uE105";

	/**
	 * Each current symbol is its legacy character written twice, so the two forms never compare
	 * equal and differ in length.
	 */
	public static final String LEAF = LEGACY_LEAF + LEGACY_LEAF;
	public static final String SAND = LEGACY_SAND + LEGACY_SAND;
	public static final String STONE = LEGACY_STONE + LEGACY_STONE;
	public static final String CLOUD = LEGACY_CLOUD + LEGACY_CLOUD;
	public static final String MIST = LEGACY_MIST + LEGACY_MIST;
	public static final String RAIN = LEGACY_RAIN + LEGACY_RAIN;

	private XaeroVillageIconSymbols() {
	}

	/**
	 * Matching is exact and case-sensitive, so "leaf" does not match. Null or any other name
	 * yields the empty string, never null, and only the two-character forms are produced.
	 */
	public static String symbolForVillage(String village) {
		if ("Leaf".equals(village))
			return LEAF;
		if ("Sand".equals(village))
			return SAND;
		if ("Stone".equals(village))
			return STONE;
		if ("Cloud".equals(village))
			return CLOUD;
		if ("Mist".equals(village))
			return MIST;
		if ("Rain".equals(village))
			return RAIN;
		return "";
	}

	/**
	 * Inverse of symbolForVillage, except that the legacy single character is also recognised.
	 * Unmatched or null input gives "".
	 */
	public static String villageForSymbol(String symbol) {
		if (isLeaf(symbol))
			return "Leaf";
		if (isSand(symbol))
			return "Sand";
		if (isStone(symbol))
			return "Stone";
		if (isCloud(symbol))
			return "Cloud";
		if (isMist(symbol))
			return "Mist";
		if (isRain(symbol))
			return "Rain";
		return "";
	}

	/**
	 * Returns null rather than "" for an unknown symbol, which isVillageSymbol relies on. For
	 * example, MIST or its legacy character both give
	 * iceeramen:textures/gui/village_icons/mist.png.
	 */
	public static ResourceLocation textureForSymbol(String symbol) {
		if (isLeaf(symbol))
			return villageIcon("leaf");
		if (isSand(symbol))
			return villageIcon("sand");
		if (isStone(symbol))
			return villageIcon("stone");
		if (isCloud(symbol))
			return villageIcon("cloud");
		if (isMist(symbol))
			return villageIcon("mist");
		if (isRain(symbol))
			return villageIcon("rain");
		return null;
	}

	public static boolean isVillageSymbol(String symbol) {
		return textureForSymbol(symbol) != null;
	}

	private static boolean isLeaf(String symbol) {
		return LEAF.equals(symbol) || LEGACY_LEAF.equals(symbol);
	}

	private static boolean isSand(String symbol) {
		return SAND.equals(symbol) || LEGACY_SAND.equals(symbol);
	}

	private static boolean isStone(String symbol) {
		return STONE.equals(symbol) || LEGACY_STONE.equals(symbol);
	}

	private static boolean isCloud(String symbol) {
		return CLOUD.equals(symbol) || LEGACY_CLOUD.equals(symbol);
	}

	private static boolean isMist(String symbol) {
		return MIST.equals(symbol) || LEGACY_MIST.equals(symbol);
	}

	private static boolean isRain(String symbol) {
		return RAIN.equals(symbol) || LEGACY_RAIN.equals(symbol);
	}

	private static ResourceLocation villageIcon(String name) {
		return new ResourceLocation("iceeramen", "textures/gui/village_icons/" + name + ".png");
	}
}
