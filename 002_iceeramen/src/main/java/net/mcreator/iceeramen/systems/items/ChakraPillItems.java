/*
 * Registers the brown and red chakra pills as one inner item class switched by a red flag, both
 * eaten via UseAction.EAT and sharing one Food. func_77659_a refuses to start using a red pill
 * while it is on cooldown or its effect is active. func_77654_b, on finishing, lets super run and
 * then hands a server player to ChakraPillEffectSystem: startRedPill for red, startBrownPill for
 * brown. The red effect then owns the cooldown that later blocks reuse.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Food;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class ChakraPillItems extends IceeramenModElements.ModElement {
	public static final String BROWN_ID = "chakra_pill_brown";
	public static final String RED_ID = "chakra_pill_red";
	public static final int BROWN_USE_TICKS = 40;
	public static final int RED_USE_TICKS = 60;
	/**
	 * Built once and shared by both pill items.
	 */
	private static final Food ALWAYS_EDIBLE = new Food.Builder().func_221456_a(0).func_221454_a(0.0F).func_221455_b()
			.func_221453_d();

	@ObjectHolder("iceeramen:chakra_pill_brown")
	public static final Item BROWN_CHAKRA_PILL = null;
	@ObjectHolder("iceeramen:chakra_pill_red")
	public static final Item RED_CHAKRA_PILL = null;

	public ChakraPillItems(IceeramenModElements elements) {
		super(elements, 12266);
	}

	@Override
	public void initElements() {
		// Suppliers delay construction; the registry names are the BROWN_ID and RED_ID constants.
		elements.items.add(() -> new ChakraPillItem(false).setRegistryName(BROWN_ID));
		elements.items.add(() -> new ChakraPillItem(true).setRegistryName(RED_ID));
	}

	private static final class ChakraPillItem extends Item {
		private final boolean red;

		private ChakraPillItem(boolean red) {
			super(new Item.Properties().func_200916_a(ItemGroup.field_78039_h).func_200917_a(64)
					.func_221540_a(ALWAYS_EDIBLE));
			this.red = red;
		}

		@Override
		public int func_77626_a(ItemStack stack) {
			// Red takes 60 ticks to finish eating and brown 40.
			return this.red ? RED_USE_TICKS : BROWN_USE_TICKS;
		}

		@Override
		public UseAction func_77661_b(ItemStack stack) {
			return UseAction.EAT;
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
			ItemStack stack = player.func_184586_b(hand);
			// The cooldown check applies on either side; the active-effect check reads persistent
			// data only when field_72995_K is false. Brown pills pass straight to super.
			if (this.red && (player.func_184811_cZ().func_185141_a(this)
					|| (!world.field_72995_K && ChakraPillEffectSystem.hasActiveRedPill(player)))) {
				return ActionResult.func_226251_d_(stack);
			}
			return super.func_77659_a(world, player, hand);
		}

		@Override
		public ItemStack func_77654_b(ItemStack stack, World world, LivingEntity user) {
			// Checked again at completion: if a red effect is active by now, the stack comes back
			// as is and super is never called.
			if (this.red && !world.field_72995_K && user instanceof PlayerEntity
					&& ChakraPillEffectSystem.hasActiveRedPill((PlayerEntity) user)) {
				return stack;
			}

			// super runs first, then the effect starts only on a server player; on the client only
			// super runs.
			ItemStack result = super.func_77654_b(stack, world, user);
			if (!world.field_72995_K && user instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) user;
				if (this.red) {
					// The boolean result is ignored here; startRedPill also sets the item cooldown
					// itself.
					ChakraPillEffectSystem.startRedPill(player, this);
				} else {
					ChakraPillEffectSystem.startBrownPill(player);
				}
			}
			return result;
		}

		@OnlyIn(Dist.CLIENT)
		@Override
		public void func_77624_a(ItemStack stack, @Nullable World world, List<ITextComponent> tooltip,
				ITooltipFlag flag) {
			super.func_77624_a(stack, world, tooltip, flag);
			// The tooltip key follows the red flag.
			tooltip.add(new TranslationTextComponent(
					this.red ? "tooltip.iceeramen.chakra_pill_red" : "tooltip.iceeramen.chakra_pill_brown"));
		}
	}
}
