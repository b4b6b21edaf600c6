/*
 * Defines and registers the Six Paths shakujo as a SwordItem built from a constant anonymous tier
 * and placed in the vanilla ItemGroup.field_78037_j rather than the mod's weapon tab. It appends
 * one fixed tooltip line after the superclass lines, and in func_77644_a passes the struck entity
 * to WeaponStatusService.drainSixPathsShakujoTargetChakra. initElements only queues a supplier,
 * and Forge fills the static holder field after registration.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class SixPathsShakujoItem extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this with the item registered as "iceeramen:six_paths_shakujo"; it reads null
	 * until then.
	 */
	@ObjectHolder("iceeramen:six_paths_shakujo")
	public static final Item block = null;
	public SixPathsShakujoItem(IceeramenModElements instance) {
		super(instance, 1681);
	}

	@Override
	public void initElements() {
		// Each tier method returns a constant, so every stack shares the same values; the 3 and
		// -3f after the tier go straight to the SwordItem constructor.
		elements.items.add(() -> new SwordItem(new IItemTier() {
			public int func_200926_a() {
				return 0;
			}

			public float func_200928_b() {
				return 4f;
			}

			public float func_200929_c() {
				return 23f;
			}

			public int func_200925_d() {
				return 1;
			}

			public int func_200927_e() {
				return 0;
			}

			public Ingredient func_200924_f() {
				return Ingredient.field_193370_a;
			}
		}, 3, -3f, new Item.Properties().func_200916_a(ItemGroup.field_78037_j)) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
				// Added after super so the fixed text sits below any lines the superclass already
				// put in the list.
				list.add(new StringTextComponent("A Weapon formed from the Truth-Seeking Orbs"));
			}

			@Override
			public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
				// Only the target reaches the service; the attacker is ignored and the superclass
				// result is returned unchanged.
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				WeaponStatusService.drainSixPathsShakujoTargetChakra(entity);
				return retval;
			}
		}.setRegistryName("six_paths_shakujo"));
	}

}
