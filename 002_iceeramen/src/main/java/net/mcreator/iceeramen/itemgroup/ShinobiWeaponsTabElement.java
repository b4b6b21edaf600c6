/*
 * Creates the shinobi_weapons item group in initElements and publishes it through the static tab
 * field, which WoodKatanaItem reads when its supplier runs. The tab stays null until initElements
 * runs. The icon item is looked up by id in ForgeRegistries.ITEMS on each func_78016_d call rather
 * than kept in a field.
 */
package net.mcreator.iceeramen.itemgroup;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@IceeramenModElements.ModElement.Tag
public class ShinobiWeaponsTabElement extends IceeramenModElements.ModElement {
	private static final ResourceLocation ICON_ITEM_ID = new ResourceLocation("iceeramen", "kunai");
	public static ItemGroup tab;

	public ShinobiWeaponsTabElement(IceeramenModElements instance) {
		super(instance, 893);
	}

	@Override
	public void initElements() {
		this.tab = new ItemGroup("shinobi_weapons") {
			@OnlyIn(Dist.CLIENT)
			@Override
			public ItemStack func_78016_d() {
				return new ItemStack(requireIconItem());
			}

			@OnlyIn(Dist.CLIENT)
			public boolean hasSearchBar() {
				return true;
			}
		}.func_78025_a("item_search.png");
	}

	/**
	 * This throws instead of returning null when the lookup for iceeramen:kunai yields no item,
	 * and the message names the missing id.
	 */
	private static Item requireIconItem() {
		Item item = ForgeRegistries.ITEMS.getValue(ICON_ITEM_ID);
		if (item == null) {
			throw new IllegalStateException("Shinobi weapons tab icon item is not registered: " + ICON_ITEM_ID);
		}

		return item;
	}
}
