/*
 * Registers ice_sword as a diamond-tier SwordItem in the shinobi weapons tab, one per stack and
 * uncommon, drawn on the client by IceBladeItemRenderer.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.IceBladeItemRenderer;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemTier;
import net.minecraft.item.Rarity;
import net.minecraft.item.SwordItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class IceSwordItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:ice_sword")
	public static final Item block = null;
	public IceSwordItem(IceeramenModElements instance) {
		super(instance, 2321);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new SwordItem(ItemTier.DIAMOND, 3, -2.4f, createProperties()) {
			@OnlyIn(Dist.CLIENT)
			public boolean func_77636_d(ItemStack itemstack) {
				return false;
			}
		}.setRegistryName("ice_sword"));
	}

	private static Item.Properties createProperties() {
		Item.Properties properties = new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1).func_208103_a(Rarity.UNCOMMON);
		// DistExecutor runs the inner lambda only on the client, so ClientOnly and the renderer
		// class are never loaded on a dedicated server; the same properties object is returned
		// either way.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachRenderer(properties));
		return properties;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachRenderer(Item.Properties properties) {
			// The renderer is supplied lazily through a nested supplier, so
			// IceBladeItemRenderer.INSTANCE is reached only when the client asks for it.
			properties.setISTER(() -> () -> IceBladeItemRenderer.INSTANCE);
		}
	}
}
