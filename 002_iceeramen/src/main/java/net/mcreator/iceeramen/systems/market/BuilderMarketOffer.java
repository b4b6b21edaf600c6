/*
 * Holds one catalog entry, fixed at construction: its id, the item and count it gives, its price
 * in ryo, display grouping (category, tier, sort order) and an enabled flag. Because the
 * constructor is package-private, only market code in this package can create offers.
 */
package net.mcreator.iceeramen.systems.market;

import net.minecraft.util.ResourceLocation;

public final class BuilderMarketOffer {

	private final String id;
	private final ResourceLocation itemId;
	private final int count;
	private final long ryoPrice;
	private final String category;
	private final String tier;
	private final int sortOrder;
	private final boolean enabled;

	/**
	 * Values are stored as given with no checks, so callers in this package are responsible for
	 * validity.
	 */
	BuilderMarketOffer(String id, ResourceLocation itemId, int count, long ryoPrice, String category, String tier, int sortOrder, boolean enabled) {
		this.id = id;
		this.itemId = itemId;
		this.count = count;
		this.ryoPrice = ryoPrice;
		this.category = category;
		this.tier = tier;
		this.sortOrder = sortOrder;
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public ResourceLocation getItemId() {
		return itemId;
	}

	public int getCount() {
		return count;
	}

	public long getRyoPrice() {
		return ryoPrice;
	}

	public String getCategory() {
		return category;
	}

	public String getTier() {
		return tier;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Delegates to the catalog's shulker box test on this offer's item id.
	 */
	public boolean isShulkerBox() {
		return BuilderMarketCatalog.isShulkerBoxId(itemId);
	}
}
