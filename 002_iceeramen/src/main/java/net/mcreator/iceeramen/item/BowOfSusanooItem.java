/*
 * Registers a crossbow-based item under the bow_of_susanoo name whose right-click is refused, so
 * it can be held and shown but never loaded or fired. The element adds a supplier of
 * InternalCrossbow to the shared item list. Each construction gets its properties from
 * createProperties, which attaches the custom stack renderer on the client only.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.BowOfSusanooItemRenderer;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class BowOfSusanooItem extends IceeramenModElements.ModElement {
	/**
	 * Filled in by the registry once bow_of_susanoo is registered, and null before that.
	 */
	@ObjectHolder("iceeramen:bow_of_susanoo")
	public static final Item block = null;

	public BowOfSusanooItem(IceeramenModElements elements) {
		super(elements, 1706);
	}

	@Override
	public void initElements() {
		elements.items.add(InternalCrossbow::new);
	}

	public static final class InternalCrossbow extends CrossbowItem {
		public InternalCrossbow() {
			super(createProperties());
			setRegistryName("bow_of_susanoo");
		}

		// Right-clicking never loads or fires the crossbow.
		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
			return new ActionResult<>(ActionResultType.FAIL, player.func_184586_b(hand));
		}
	}

	private static Item.Properties createProperties() {
		// Stack size 1 and the fire-immune flag are set on both sides, before any renderer is
		// attached.
		Item.Properties properties = new Item.Properties().func_200917_a(1).func_234689_a_();
		// The nested supplier defers loading ClientOnly until the client side is confirmed, so a
		// dedicated server never loads the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachRenderer(properties));
		return properties;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachRenderer(Item.Properties properties) {
			properties.setISTER(() -> () -> BowOfSusanooItemRenderer.INSTANCE);
		}
	}
}
