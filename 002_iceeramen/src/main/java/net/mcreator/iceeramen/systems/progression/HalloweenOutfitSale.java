/*
 * Decides whether the Halloween event sale is open and writes that status into shop product NBT.
 * The public entry points read mode, start and end from the shop config. The package-level
 * overloads take those values as arguments and compute from them alone. Countdowns are whole
 * seconds rounded up, with −1 meaning no countdown applies.
 */
package net.mcreator.iceeramen.systems.progression;

import java.time.Instant;

import net.mcreator.iceeramen.config.CosmeticShopConfig;
import net.minecraft.nbt.CompoundNBT;

/*
 * Limited event sale. Start and end come from the shop config as UTC epoch milliseconds; the sale
 * mode can force the sale open or closed, or follow that schedule.
 */
public final class HalloweenOutfitSale {
	public static final String PRODUCT = "halloween_outfit_roll";
	public static final String CATEGORY = "cosmetics";
	public static final String TITLE = "Halloween Wardrobe";
	public static final String WEAPON_PRODUCT = "halloween_weapon_roll";
	public static final String WEAPON_TITLE = "Halloween Armory";
	public static final String TAB_COSMETICS = "COSMETICS";
	public static final String TAB_WEAPONS = "WEAPONS";

	private HalloweenOutfitSale() {
	}

	public static boolean isOpen(long nowMillis) {
		return isOpen(nowMillis, CosmeticShopConfig.halloweenSaleMode(),
				CosmeticShopConfig.halloweenSaleStartMillis(), CosmeticShopConfig.halloweenSaleEndMillis());
	}

	static boolean isOpen(long nowMillis, CosmeticShopConfig.SaleMode mode, long startMillis, long endMillis) {
		if (mode == CosmeticShopConfig.SaleMode.OPEN) return true;
		if (mode == CosmeticShopConfig.SaleMode.CLOSED) return false;
		// In SCHEDULE mode the window is half-open, so the sale opens exactly at start and is
		// already closed at end.
		return nowMillis >= startMillis && nowMillis < endMillis;
	}

	static long remainingSeconds(long nowMillis, CosmeticShopConfig.SaleMode mode, long startMillis,
			long endMillis) {
		// OPEN mode still counts down to end while before it, but gives −1 at or after end even
		// though the sale reports open. Adding 999 before dividing rounds up: 1,500 ms left
		// becomes 2 seconds and 1 ms becomes 1.
		if (!isOpen(nowMillis, mode, startMillis, endMillis) || nowMillis >= endMillis) return -1L;
		return Math.max(0L, (endMillis - nowMillis + 999L) / 1000L);
	}

	static long startsInSeconds(long nowMillis, CosmeticShopConfig.SaleMode mode, long startMillis,
			long endMillis) {
		// A start countdown only exists in SCHEDULE mode, before start, with a window whose start
		// precedes its end; otherwise −1, so forced modes never show one.
		if (mode != CosmeticShopConfig.SaleMode.SCHEDULE || nowMillis >= startMillis || startMillis >= endMillis)
			return -1L;
		return Math.max(0L, (startMillis - nowMillis + 999L) / 1000L);
	}

	static void putSnapshot(CompoundNBT product, long nowMillis) {
		putSnapshot(product, nowMillis, TITLE, TAB_COSMETICS);
	}

	static void putWeaponSnapshot(CompoundNBT product, long nowMillis) {
		putSnapshot(product, nowMillis, WEAPON_TITLE, TAB_WEAPONS);
	}

	/**
	 * The config is read once here so that the open flag and both countdowns written below come
	 * from the same mode and times.
	 */
	private static void putSnapshot(CompoundNBT product, long nowMillis, String title, String tab) {
		CosmeticShopConfig.SaleMode mode = CosmeticShopConfig.halloweenSaleMode();
		long start = CosmeticShopConfig.halloweenSaleStartMillis();
		long end = CosmeticShopConfig.halloweenSaleEndMillis();
		product.func_74778_a("category", CATEGORY);
		// Filter key, separate from the display category.
		product.func_74778_a("sale_tab", tab);
		product.func_74757_a("limited", true);
		product.func_74778_a("sale_title", title);
		product.func_74757_a("sale_open", isOpen(nowMillis, mode, start, end));
		// −1 here means no end countdown, for example when closed or forced open past the end.
		product.func_74772_a("sale_remaining_seconds", remainingSeconds(nowMillis, mode, start, end));
		product.func_74772_a("sale_starts_in_seconds", startsInSeconds(nowMillis, mode, start, end));
	}

	/** Human-readable sale status for diagnostics. */
	public static String describe(long nowMillis) {
		CosmeticShopConfig.SaleMode mode = CosmeticShopConfig.halloweenSaleMode();
		long start = CosmeticShopConfig.halloweenSaleStartMillis();
		long end = CosmeticShopConfig.halloweenSaleEndMillis();
		return "Halloween Wardrobe and Halloween Armory: "
				+ (isOpen(nowMillis, mode, start, end) ? "ON SALE" : "not on sale")
				+ " (mode " + mode + ", " + Instant.ofEpochMilli(start) + " to "
				+ Instant.ofEpochMilli(end) + " UTC)";
	}
}
