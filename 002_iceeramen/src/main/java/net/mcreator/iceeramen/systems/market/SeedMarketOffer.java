/*
 * Immutable value holding one market offer: its id, item, stack count, price, category, sort
 * position and enabled flag. The constructor is package-private, so only classes in this package
 * create offers. No field is checked here, so callers must supply valid values.
 */
package net.mcreator.iceeramen.systems.market;

import net.minecraft.util.ResourceLocation;

public final class SeedMarketOffer {

	private final String id;
	private final ResourceLocation itemId;
	private final int count;
	private final long ryoPrice;
	private final String category;
	private final int sortOrder;
	private final boolean enabled;

	SeedMarketOffer(String id, ResourceLocation itemId, int count, long ryoPrice, String category, int sortOrder,
			boolean enabled) {
		this.id = id;
		this.itemId = itemId;
		this.count = count;
		this.ryoPrice = ryoPrice;
		this.category = category;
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

	public int getSortOrder() {
		return sortOrder;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
