/*
 * Registers five items that share one Properties recipe: four InternalSword items whose use always
 * fails, and a shield whose use depends on YataMirrorGuardSystem.canStart. createProperties calls
 * func_200917_a(1) and func_234689_a_. On the client distribution only, it also attaches
 * SusanooSwordItemRenderer.INSTANCE, so every item here is drawn by that one renderer. Two
 * ObjectHolder fields expose the first two swords through the SINGLE_ID and DUAL_ID constants, and
 * isVirtualWeapon forwards to SusanooWeaponEquipmentView.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.SusanooSwordItemRenderer;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.mcreator.iceeramen.systems.jutsu.YataMirrorGuardSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ShieldItem;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class SusanooSwordItems extends IceeramenModElements.ModElement {
	public static final String SINGLE_ID = "sword_of_susanoo";
	public static final String DUAL_ID = "dual_sword_of_susanoo";

	@ObjectHolder("iceeramen:" + SINGLE_ID)
	public static final Item SWORD_OF_SUSANOO = null;

	@ObjectHolder("iceeramen:" + DUAL_ID)
	public static final Item DUAL_SWORD_OF_SUSANOO = null;

	public SusanooSwordItems(IceeramenModElements elements) {
		super(elements, 1707);
	}

	@Override
	public void initElements() {
		// These registry names are literals. The first two must stay equal to SINGLE_ID and
		// DUAL_ID, or the ObjectHolder fields above stay null.
		elements.items.add(() -> new InternalSword("sword_of_susanoo"));
		elements.items.add(() -> new InternalSword("dual_sword_of_susanoo"));
		elements.items.add(() -> new InternalSword("susanoo_weapon_totsuka"));
		elements.items.add(() -> new InternalSword("susanoo_weapon_drill"));
		elements.items.add(() -> new ShieldItem(createProperties()) {
			@Override
			public boolean isShield(ItemStack stack, LivingEntity entity) {
				return true;
			}

			@Override
			public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
				// When canStart rejects the player, the held stack is returned with func_226251_d_
				// and the superclass use is skipped.
				return YataMirrorGuardSystem.canStart(player) ? super.func_77659_a(world, player, hand)
						: ActionResult.func_226251_d_(player.func_184586_b(hand));
			}
		}.setRegistryName("susanoo_weapon_yata_mirror"));
	}

	public static boolean isVirtualWeapon(ItemStack stack) {
		return SusanooWeaponEquipmentView.isVirtualWeapon(stack);
	}

	private static final class InternalSword extends Item {
		private InternalSword(String registryName) {
			super(createProperties());
			setRegistryName(registryName);
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
			// Returning FAIL with the held stack means right-clicking any of the four swords does
			// nothing by itself.
			return new ActionResult<>(ActionResultType.FAIL, player.func_184586_b(hand));
		}

	}

	private static Item.Properties createProperties() {
		// A new Properties object is built on each call, so each item gets its own instance for
		// the client step to change.
		Item.Properties properties = new Item.Properties().func_200917_a(1).func_234689_a_();
		// The double lambda lets DistExecutor run attachRenderer only on the client. ClientOnly is
		// referenced only inside it, so the @OnlyIn(Dist.CLIENT) class and the renderer are not
		// reached on other distributions.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.attachRenderer(properties));
		return properties;
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		private static void attachRenderer(Item.Properties properties) {
			// Both supplier layers hand back the shared INSTANCE rather than building a new
			// renderer.
			properties.setISTER(() -> () -> SusanooSwordItemRenderer.INSTANCE);
		}
	}
}
