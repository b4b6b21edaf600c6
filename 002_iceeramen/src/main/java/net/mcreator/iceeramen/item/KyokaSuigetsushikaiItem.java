/*
 * Registers a fire-immune sword in the vanilla combat tab with one added tooltip line. Right click
 * and swing both call into WeaponStatusService. Each right click calls activateKyokaSuigetsuShikai
 * for the player, and each swing, hit or miss, calls dashKyokaSuigetsuSwing for the swinging
 * entity. In both cases the base result is returned unchanged.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class KyokaSuigetsushikaiItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:kyoka_suigetsushikai")
	public static final Item block = null;

	public KyokaSuigetsushikaiItem(IceeramenModElements instance) {
		super(instance, 1126);
	}

	@Override
	public void initElements() {
		elements.items
				.add(() -> new SwordItem(new IItemTier() {
					// 0 max uses makes the sword unbreakable, and 15 enchantability is the highest
					// among these swords. The damage bonus is 3 + 11 = 14, and speed -3.25 gives 4
					// - 3.25 = 0.75 attacks per second.
					public int func_200926_a() {
						return 0;
					}

					public float func_200928_b() {
						return 4f;
					}

					public float func_200929_c() {
						return 11f;
					}

					public int func_200925_d() {
						return 1;
					}

					public int func_200927_e() {
						return 15;
					}

					public Ingredient func_200924_f() {
						return Ingredient.field_193370_a;
					}
				}, 3, -3.25f, new Item.Properties().func_200916_a(ItemGroup.field_78037_j).func_234689_a_()) {
					@Override
					public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
						super.func_77624_a(itemstack, world, list, flag);
						list.add(new StringTextComponent("Aizen's Shikai. Shatter Kyoka Suigetsu."));
					}

					@Override
					public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
						// Activation runs on every right click whatever the base result is, on
						// whichever side the call happens.
						ActionResult<ItemStack> retval = super.func_77659_a(world, entity, hand);
						WeaponStatusService.activateKyokaSuigetsuShikai(entity);
						return retval;
					}

					@Override
					public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
						return super.func_77644_a(itemstack, entity, sourceentity);
					}

					@Override
					public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity) {
						// Swings fire even when nothing is struck, so the dash is tied to the
						// swing rather than to a hit.
						boolean retval = super.onEntitySwing(itemstack, entity);
						WeaponStatusService.dashKyokaSuigetsuSwing(entity);
						return retval;
					}
				}.setRegistryName("kyoka_suigetsushikai"));
	}
}
