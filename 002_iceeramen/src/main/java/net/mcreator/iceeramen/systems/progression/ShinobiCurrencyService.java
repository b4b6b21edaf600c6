/*
 * Stores each entity's CC balance in a versioned compound under iceeramen_currency in its
 * persistent data. When a player has a field_70170_p and a non-null func_184102_h, reads and
 * changes go to BossDropEconomyService instead. getData creates, upgrades and validates the stored
 * compound before anything reads it. The offline add and consume paths, clone copying and getCc
 * all work on what it returns.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class ShinobiCurrencyService {
   public static final String ROOT_KEY = "iceeramen_currency";
   /**
    * Version 1 is the only layout accepted: older saves are raised to it in place, and newer ones
    * throw.
    */
   private static final int SCHEMA_VERSION = 1;
   private static final String VERSION_KEY = "version";
   private static final String CC_KEY = "cc";
   private static final int TAG_COMPOUND = 10;
   private static final int TAG_ANY_NUMERIC = 99;

   private ShinobiCurrencyService() {
   }

   public static CompoundNBT getData(Entity entity) {
      if (entity == null) {
         throw new IllegalArgumentException("Currency data requires an entity.");
      } else {
         CompoundNBT root = entity.getPersistentData();
         if (root.func_74764_b("iceeramen_currency") && !root.func_150297_b("iceeramen_currency", TAG_COMPOUND)) {
            throw new IllegalStateException("Currency root must be a compound tag.");
         } else {
            // A missing root key starts a fresh compound and marks it changed, so it is stored at
            // the end.
            CompoundNBT data = root.func_74764_b("iceeramen_currency") ? root.func_74775_l("iceeramen_currency") : new CompoundNBT();
            boolean changed = !root.func_74764_b("iceeramen_currency");
            // A missing version counts as 0 and is raised to 1. For example, a save with version 0
            // and cc 25 comes back as version 1, cc 25, while version 2 throws instead of being
            // read.
            int storedVersion = data.func_74764_b("version") ? getRequiredWholeInt(data, "version", "Currency schema version") : 0;
            if (storedVersion < 0) {
               throw new IllegalStateException("Currency schema version must be non-negative: " + storedVersion + ".");
            } else if (storedVersion > 1) {
               throw new IllegalStateException("Saved currency schema version " + storedVersion + " is newer than supported version " + 1 + ".");
            } else {
               if (!data.func_74764_b("version") || storedVersion < 1) {
                  data.func_74768_a("version", 1);
                  changed = true;
               }

               if (!data.func_74764_b("cc")) {
                  data.func_74768_a("cc", 0);
                  changed = true;
               } else {
                  // A negative saved balance is reset to 0, but a non-whole or out-of-range one
                  // such as 3.5 throws.
                  int cc = getRequiredWholeInt(data, "cc", "saved CC balance");
                  if (cc < 0) {
                     data.func_74768_a("cc", 0);
                     changed = true;
                  }
               }

               // The compound is put back only when a default or upgrade was written, which stores
               // a new compound on first use.
               if (changed) {
                  root.func_218657_a("iceeramen_currency", data);
               }

               return data;
            }
         }
      }
   }

   public static void copyPersistentDataForClone(Entity original, Entity clone) {
      if (original != null && clone != null) {
         CompoundNBT originalRoot = original.getPersistentData();
         if (originalRoot.func_74764_b("iceeramen_currency")) {
            if (!originalRoot.func_150297_b("iceeramen_currency", TAG_COMPOUND)) {
               throw new IllegalStateException("Currency clone source has non-compound currency data.");
            }

            // The clone receives func_74737_b of the original compound. The trailing getData then
            // fills in defaults on the clone, whether or not the original had currency data.
            clone.getPersistentData().func_218657_a("iceeramen_currency", originalRoot.func_74775_l("iceeramen_currency").func_74737_b());
         }

         getData(clone);
      } else {
         throw new IllegalArgumentException("Currency clone copy requires source and target entities.");
      }
   }

   /**
    * A null player or root is ignored; otherwise root gains a currency compound holding cc and
    * ryo.
    */
   public static void putSnapshot(ServerPlayerEntity player, CompoundNBT root) {
      if (player != null && root != null) {
         CompoundNBT snapshot = new CompoundNBT();
         snapshot.func_74768_a("cc", getCc(player));
         snapshot.func_74772_a("ryo", BossDropEconomyService.getRyo(player));
         root.func_218657_a("currency", snapshot);
      }
   }

   public static int getCc(Entity entity) {
      // The stored balance, floored at 0, is passed as the legacy value to
      // BossDropEconomyService.getCc when a server is present; otherwise it is returned as is.
      int legacy = Math.max(0, getData(entity).func_74762_e("cc"));
      return entity instanceof ServerPlayerEntity && entity.field_70170_p != null && ((ServerPlayerEntity)entity).func_184102_h() != null
         ? BossDropEconomyService.getCc((ServerPlayerEntity)entity, legacy)
         : legacy;
   }

   public static void addCc(ServerPlayerEntity player, int amount) {
      // Non-positive amounts and null players are ignored.
      if (player != null && amount > 0) {
         if (player.field_70170_p != null && player.func_184102_h() != null) {
            BossDropEconomyService.grantCc(player, amount, "progression");
         } else {
            CompoundNBT data = getData(player);
            // Summing in long clamps instead of wrapping: 2,147,483,000 plus 1,000 gives
            // 2,147,484,000, which is stored as 2,147,483,647.
            long updated = (long)data.func_74762_e("cc") + amount;
            data.func_74768_a("cc", updated > 2147483647L ? Integer.MAX_VALUE : (int)updated);
         }
      }
   }

   public static boolean consumeCc(ServerPlayerEntity player, int amount) {
      if (player != null && amount > 0) {
         if (player.field_70170_p != null && player.func_184102_h() != null) {
            return BossDropEconomyService.consumeCc(player, amount, "progression");
         } else {
            CompoundNBT data = getData(player);
            int current = data.func_74762_e("cc");
            // The offline balance never goes negative: a short balance returns false and stays
            // unchanged.
            if (current < amount) {
               return false;
            } else {
               data.func_74768_a("cc", current - amount);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * After the TAG_ANY_NUMERIC type check, reads the value as a double and accepts it only if it
    * is finite, whole and within int range. So 7.0 gives 7, while 7.5 or 3e9 throw.
    */
   private static int getRequiredWholeInt(CompoundNBT nbt, String key, String label) {
      if (!nbt.func_150297_b(key, TAG_ANY_NUMERIC)) {
         throw new IllegalStateException(label + " must be numeric.");
      } else {
         double value = nbt.func_74769_h(key);
         if (Double.isFinite(value) && !(Math.rint(value) != value) && !(value < -2.147483648E9) && !(value > 2.147483647E9)) {
            return (int)value;
         } else {
            throw new IllegalStateException(label + " must be a whole integer value: " + value + ".");
         }
      }
   }
}
