/*
 * Public reward entry point that checks its inputs before handing each grant to the owning system.
 * It requires a non-null server player and, for numeric rewards, a finite, non-negative amount.
 * Zero amounts are ignored. XP goes through ProgressionSystem.addExperience, so the boost,
 * level-ups and milestone rewards all apply. Items are looked up in the iceeramen registry
 * namespace, with legendary weapons given one migrated stack per unit.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class RewardGrantService {
	private RewardGrantService() {
	}

	public static boolean grantUnlock(ServerPlayerEntity player, String unlockId) {
		// Only the player is checked here; unlockId is passed to ShinobiUnlockService unvalidated.
		return ShinobiUnlockService.grantUnlock(requirePlayer(player, "unlock reward"), unlockId);
	}

	public static void grantExperience(ServerPlayerEntity player, double amount) {
		requirePlayer(player, "XP reward");
		requireFiniteRewardAmount(amount, "XP reward");
		if (amount < 0.0)
			throw new IllegalArgumentException("XP reward cannot be negative: " + amount);
		if (amount == 0.0)
			return;

		// Uses the boosted path, unlike addRawExperience.
		ProgressionSystem.addExperience(player, amount);
	}

	public static void grantStatPoints(ServerPlayerEntity player, double amount) {
		requirePlayer(player, "stat point reward");
		requireFiniteRewardAmount(amount, "stat point reward");
		if (amount < 0.0)
			throw new IllegalArgumentException("Stat point reward cannot be negative: " + amount);
		if (amount == 0.0)
			return;

		// Goes straight to the build system, so no initialization or level sync is run.
		ShinobiBuildSystem.addBuildPoints(player, amount);
	}

	public static void grantJutsuPoints(ServerPlayerEntity player, double amount) {
		requirePlayer(player, "jutsu point reward");
		requireFiniteRewardAmount(amount, "jutsu point reward");
		if (amount < 0.0)
			throw new IllegalArgumentException("Jutsu point reward cannot be negative: " + amount);
		if (amount == 0.0)
			return;

		JutsuTreeSystem.grantJutsuPoints(player, amount);
	}

	public static boolean grantItem(ServerPlayerEntity player, String itemPath, int count) {
		requirePlayer(player, "item reward");
		if (itemPath == null || itemPath.isEmpty())
			throw new IllegalArgumentException("Item reward requires an IceeRamen item path.");
		if (count <= 0)
			throw new IllegalArgumentException("Item reward count must be positive: " + count);

		// Only items under the iceeramen namespace can be granted. A missing entry, or one equal
		// to Items.field_190931_a, is rejected.
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", itemPath));
		if (item == null || item == Items.field_190931_a)
			throw new IllegalArgumentException("Unknown IceeRamen reward item: " + itemPath);
		ItemStack stack = new ItemStack(item);
		// Legendary weapons are built one at a time, so each stack gets its own migrateStack call.
		if (LegendaryWeaponProgression.isLegendaryWeapon(stack)) {
			for (int index = 0; index < count; index++) {
				ItemStack legendary = new ItemStack(item);
				LegendaryWeaponProgression.migrateStack(legendary);
				ItemHandlerHelper.giveItemToPlayer(player, legendary);
			}
		} else {
			stack.func_190920_e(count);
			ItemHandlerHelper.giveItemToPlayer(player, stack);
		}
		// Either returns true or throws; it never reports false.
		return true;
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String rewardType) {
		if (player == null)
			throw new IllegalArgumentException("Reward grant requires a server player for " + rewardType + ".");
		return player;
	}

	private static void requireFiniteRewardAmount(double amount, String rewardType) {
		// NaN and both infinities are rejected; every finite value, including negatives, passes to
		// the caller's own sign check.
		if (!Double.isNaN(amount) && !Double.isInfinite(amount))
			return;
		throw new IllegalArgumentException("Reward grant requires a finite amount for " + rewardType + ": " + amount);
	}
}
