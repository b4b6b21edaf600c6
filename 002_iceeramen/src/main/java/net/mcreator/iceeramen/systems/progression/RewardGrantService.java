/*
 * Validates reward requests and forwards them to the service that owns each reward type: unlocks,
 * experience, stat points, jutsu points and items. Every grant rejects a null player, and numeric
 * grants reject NaN or infinite amounts. Plain grants throw on negatives and treat zero as a
 * no-op, while the Once variants require a positive amount, pass source and receipt ids to the
 * owning service and return its boolean. Items are looked up in the iceeramen registry namespace
 * and delivered through RewardStash.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Set;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class RewardGrantService {
   private RewardGrantService() {
   }

   /**
    * Only the player is checked here; unlockId is passed on unchecked, and ShinobiUnlockService's
    * boolean is returned as is.
    */
   public static boolean grantUnlock(ServerPlayerEntity player, String unlockId) {
      return ShinobiUnlockService.grantUnlock(requirePlayer(player, "unlock reward"), unlockId);
   }

   public static void grantExperience(ServerPlayerEntity player, double amount) {
      requirePlayer(player, "XP reward");
      requireFiniteRewardAmount(amount, "XP reward");
      // Example: 0.0 passes both checks and returns without calling ProgressionSystem, -1.0
      // throws, and 5.0 is added.
      if (amount < 0.0D) {
         throw new IllegalArgumentException("XP reward cannot be negative: " + amount);
      } else if (amount != 0.0D) {
         ProgressionSystem.addExperience(player, amount);
      }
   }

   public static boolean grantExperienceOnce(ServerPlayerEntity player, String sourceId, String receiptId,
         double amount) {
      requirePlayer(player, "idempotent XP reward");
      requireFiniteRewardAmount(amount, "idempotent XP reward");
      // Zero is rejected here, whereas grantExperience accepts it as a no-op.
      if (amount <= 0.0D) {
         throw new IllegalArgumentException("Idempotent XP reward must be positive: " + amount);
      }
      return ProgressionSystem.addExperienceOnce(player, sourceId, receiptId, amount);
   }

   public static void grantStatPoints(ServerPlayerEntity player, double amount) {
      requirePlayer(player, "stat point reward");
      requireFiniteRewardAmount(amount, "stat point reward");
      if (amount < 0.0D) {
         throw new IllegalArgumentException("Stat point reward cannot be negative: " + amount);
      } else if (amount != 0.0D) {
         // Build points receive the amount as a double, so fractional amounts reach
         // ShinobiBuildSystem unchanged.
         ShinobiBuildSystem.addBuildPoints(player, amount);
      }
   }

   public static boolean grantStatPointsOnce(ServerPlayerEntity player, String sourceId, String receiptId,
         double amount) {
      requirePlayer(player, "idempotent Stat Point reward");
      requireFiniteRewardAmount(amount, "idempotent Stat Point reward");
      if (amount <= 0.0D) {
         throw new IllegalArgumentException("Idempotent Stat Point reward must be positive: " + amount);
      }
      return ShinobiBuildSystem.addBuildPointsOnce(player, sourceId, receiptId, amount);
   }

   public static void grantJutsuPoints(ServerPlayerEntity player, double amount) {
      requirePlayer(player, "jutsu point reward");
      requireFiniteRewardAmount(amount, "jutsu point reward");
      if (amount < 0.0D) {
         throw new IllegalArgumentException("Jutsu point reward cannot be negative: " + amount);
      } else if (amount != 0.0D) {
         JutsuTreeSystem.grantJutsuPoints(player, amount);
      }
   }

   public static boolean grantJutsuPointsOnce(ServerPlayerEntity player, String sourceId, String receiptId,
         double amount) {
      requirePlayer(player, "idempotent jutsu point reward");
      requireFiniteRewardAmount(amount, "idempotent jutsu point reward");
      if (amount <= 0.0D) {
         throw new IllegalArgumentException("Idempotent jutsu point reward must be positive: " + amount);
      }
      return JutsuTreeSystem.grantJutsuPointsOnce(player, sourceId, receiptId, amount);
   }

   /**
    * Applies one retained-id set for one source to the jutsu point, build point and experience
    * receipt stores, in that order; a null set throws before any store is touched.
    */
   public static void retainPointAndExperienceRewardReceipts(ServerPlayerEntity player, String sourceId,
         Set<String> retainedIds) {
      requirePlayer(player, "reward receipt pruning");
      if (retainedIds == null) {
         throw new IllegalArgumentException("Reward receipt pruning requires retained ids.");
      }
      JutsuTreeSystem.retainJutsuPointRewardReceipts(player, sourceId, retainedIds);
      ShinobiBuildSystem.retainBuildPointRewardReceipts(player, sourceId, retainedIds);
      ProgressionSystem.retainExperienceRewardReceipts(player, sourceId, retainedIds);
   }

   public static boolean grantItem(ServerPlayerEntity player, String itemPath, int count) {
      requirePlayer(player, "item reward");
      // A null or empty path, a non-positive count and a path that resolves to no usable item each
      // throw, so the method only ever returns true.
      if (itemPath != null && !itemPath.isEmpty()) {
         if (count <= 0) {
            throw new IllegalArgumentException("Item reward count must be positive: " + count);
         } else {
            // The path is always resolved in the iceeramen namespace, so "kunai" becomes
            // iceeramen:kunai.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", itemPath));
            if (item != null && item != Items.field_190931_a) {
               ItemStack stack = new ItemStack(item);
               // Legendary weapons get one fresh stack per unit, each migrated before delivery, so
               // count 3 makes three give calls; the first stack serves only for this check.
               if (LegendaryWeaponProgression.isLegendaryWeapon(stack)) {
                  for(int index = 0; index < count; ++index) {
                     ItemStack legendary = new ItemStack(item);
                     LegendaryWeaponProgression.migrateStack(legendary);
                     RewardStash.give(player, legendary);
                  }
               } else {
                  // Other items go out as one stack holding the full count; RewardStash stores
                  // whatever does not fit.
                  stack.func_190920_e(count);
                  RewardStash.give(player, stack);
               }
               return true;
            }
            throw new IllegalArgumentException("Unknown IceeRamen reward item: " + itemPath);
         }
      }
      throw new IllegalArgumentException("Item reward requires an IceeRamen item path.");
}

   /**
    * Returns the player so callers can validate inline, as grantUnlock does.
    */
   private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String rewardType) {
      if (player == null) {
         throw new IllegalArgumentException("Reward grant requires a server player for " + rewardType + ".");
      }
      return player;
   }

   /**
    * Both NaN and either infinity are rejected before any sign check.
    */
   private static void requireFiniteRewardAmount(double amount, String rewardType) {
      if (Double.isNaN(amount) || Double.isInfinite(amount)) {
         throw new IllegalArgumentException("Reward grant requires a finite amount for " + rewardType + ": " + amount);
      }
   }
}
