/*
 * Translates a single integer slot id, as sent over the network, into a place in a player's
 * inventory and reads or writes the stack there. Ids 0 to 35 name main-inventory slots directly,
 * and ids -2 to -5 name armor slots 0 to 3. Every other id, including NONE, decodes to null. Reads
 * of a bad or missing section give the empty stack, and writes store a copy and report whether
 * they happened.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public final class ArmorForgeSlotReference {
   public static final int NONE = -1;
   public static final int FIRST_MAIN_SLOT = 0;
   public static final int LAST_MAIN_SLOT = 35;
   public static final int FIRST_ARMOR_SLOT_ID = -2;
   public static final int LAST_ARMOR_SLOT_ID = -5;
   private final int opaqueId;
   private final ArmorForgeSlotReference.Section section;
   private final int index;

   private ArmorForgeSlotReference(int opaqueId, ArmorForgeSlotReference.Section section, int index) {
      this.opaqueId = opaqueId;
      this.section = section;
      this.index = index;
   }

   @Nullable
   public static ArmorForgeSlotReference decode(int opaqueId) {
      if (opaqueId >= FIRST_MAIN_SLOT && opaqueId <= LAST_MAIN_SLOT) {
         return new ArmorForgeSlotReference(opaqueId, ArmorForgeSlotReference.Section.MAIN, opaqueId);
      } else {
         // Armor ids count down from -2: -2 gives index 0 and -5 gives index 3, since the index is
         // -2 minus the id.
         return opaqueId <= FIRST_ARMOR_SLOT_ID && opaqueId >= LAST_ARMOR_SLOT_ID ? new ArmorForgeSlotReference(opaqueId, ArmorForgeSlotReference.Section.ARMOR, FIRST_ARMOR_SLOT_ID - opaqueId) : null;
      }
   }

   public static boolean isValidOpaqueId(int opaqueId) {
      // Accepts exactly the ids that decode turns into a reference.
      return opaqueId >= FIRST_MAIN_SLOT && opaqueId <= LAST_MAIN_SLOT || opaqueId <= FIRST_ARMOR_SLOT_ID && opaqueId >= LAST_ARMOR_SLOT_ID;
   }

   public static int armorSlotId(int armorInventoryIndex) {
      if (armorInventoryIndex >= 0 && armorInventoryIndex <= 3) {
         // Inverse of the decode mapping: armor index 3 becomes -2 - 3 = -5.
         return FIRST_ARMOR_SLOT_ID - armorInventoryIndex;
      } else {
         throw new IllegalArgumentException("Armor inventory index must be between 0 and 3.");
      }
   }

   public int getOpaqueId() {
      return this.opaqueId;
   }

   public ArmorForgeSlotReference.Section getSection() {
      return this.section;
   }

   public int getIndex() {
      return this.index;
   }

   public boolean isMainInventory() {
      return this.section == ArmorForgeSlotReference.Section.MAIN;
   }

   public boolean isArmorInventory() {
      return this.section == ArmorForgeSlotReference.Section.ARMOR;
   }

   public ItemStack resolve(PlayerInventory inventory) {
      NonNullList<ItemStack> sectionInventory = this.sectionInventory(inventory);
      // Falls back to the empty stack when the inventory is null or the index is past the end of
      // the section list.
      return sectionInventory != null && this.index < sectionInventory.size() ? sectionInventory.get(this.index) : ItemStack.field_190927_a;
   }

   public ItemStack copy(PlayerInventory inventory) {
      // Returns a copy, so changes to the result do not reach the inventory.
      return this.resolve(inventory).func_77946_l();
   }

   public boolean replace(PlayerInventory inventory, ItemStack replacement) {
      NonNullList<ItemStack> sectionInventory = this.sectionInventory(inventory);
      if (sectionInventory != null && this.index < sectionInventory.size() && replacement != null) {
         // Stores a copy of the replacement, so the caller's stack stays separate, then marks the
         // inventory changed.
         sectionInventory.set(this.index, replacement.func_77946_l());
         inventory.func_70296_d();
         return true;
      } else {
         return false;
      }
   }

   @Nullable
   NonNullList<ItemStack> sectionInventory(PlayerInventory inventory) {
      if (inventory == null) {
         return null;
      } else {
         // MAIN maps to the main inventory list and ARMOR to the armor list.
         return this.section == ArmorForgeSlotReference.Section.MAIN ? inventory.field_70462_a : inventory.field_70460_b;
      }
   }

   public static enum Section {
      MAIN,
      ARMOR;

      private Section() {
      }
   }
}
