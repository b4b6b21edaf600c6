package net.mcreator.iceeramen.systems.items;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponProgression;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;

/**
 * The math behind the story-outfit loop: how many worn pieces of an outfit exist, which pieces form a
 * full set, and how much flat armor / toughness / stat points the worn pieces give. The worn-armor
 * helpers below count only intact pieces in their matching slot; torn pieces give nothing.
 */
public final class StoryOutfitBonuses {
    private StoryOutfitBonuses() {
    }

    /** A piece is torn once its damage reaches maxDamage - 1. */
    public static boolean isTorn(int damage, int maxDamage) {
        // A piece with no max damage is never torn. With max 200, the piece is torn from damage
        // 199 upward, the highest value setDamage allows.
        return maxDamage > 0 && damage >= maxDamage - 1;
    }

    /** Flat stat points: one point per given piece whose stat matches. */
    public static int statBonus(String stat, @Nullable StoryOutfitSets.Entry head,
            @Nullable StoryOutfitSets.Entry chest, @Nullable StoryOutfitSets.Entry legs) {
        int matching = 0;
        if (head != null && head.stat().equals(stat)) matching++;
        if (chest != null && chest.stat().equals(stat)) matching++;
        if (legs != null && legs.stat().equals(stat)) matching++;
        return matching;
    }

    /** The full set when all three pieces are present and belong to the same entry. */
    @Nullable
    public static StoryOutfitSets.Entry fullSet(@Nullable StoryOutfitSets.Entry head,
            @Nullable StoryOutfitSets.Entry chest, @Nullable StoryOutfitSets.Entry legs) {
        // Compares the three pieces by identity, so all three must be the same Entry instance; a
        // matching outfit string is not enough. A missing head, chest or legs piece gives null.
        return head != null && head == chest && chest == legs ? head : null;
    }

    /** How many worn pieces belong to the given outfit. */
    public static int piecesOf(String outfit, @Nullable StoryOutfitSets.Entry head,
            @Nullable StoryOutfitSets.Entry chest, @Nullable StoryOutfitSets.Entry legs) {
        int worn = 0;
        if (head != null && head.outfit().equals(outfit)) worn++;
        if (chest != null && chest.outfit().equals(outfit)) worn++;
        if (legs != null && legs.outfit().equals(outfit)) worn++;
        return worn;
    }

    /**
     * Resolves an item id back to its entry, but only if the id is that outfit's piece for the given
     * slot; an id in the wrong slot resolves to nothing. Id-based twin of {@link #pieceEntry}.
     */
    @Nullable
    public static StoryOutfitSets.Entry entryForPiece(@Nullable String itemId, EquipmentSlotType slot) {
        // A valid item id placed in the wrong slot, e.g. a chest id passed as the head, resolves
        // to null and counts for nothing.
        if (itemId == null) return null;
        StoryOutfitSets.Entry entry = StoryOutfitSets.forItemId(itemId);
        if (entry == null) return null;
        String outfit = entry.outfit();
        try {
            return itemId.equals(ShinobiOutfitArmorItems.itemId(outfit, slot)) ? entry : null;
        } catch (IllegalArgumentException notABodySlot) {
            return null;
        }
    }

    /** statBonus over raw item ids. */
    public static int statBonusForIds(String stat, @Nullable String head, @Nullable String chest,
            @Nullable String legs) {
        return statBonus(stat, entryForPiece(head, EquipmentSlotType.HEAD),
                entryForPiece(chest, EquipmentSlotType.CHEST), entryForPiece(legs, EquipmentSlotType.LEGS));
    }

    /** fullSet over raw item ids. */
    @Nullable
    public static StoryOutfitSets.Entry fullSetForIds(@Nullable String head, @Nullable String chest,
            @Nullable String legs) {
        return fullSet(entryForPiece(head, EquipmentSlotType.HEAD),
                entryForPiece(chest, EquipmentSlotType.CHEST), entryForPiece(legs, EquipmentSlotType.LEGS));
    }

    /** Total flat armor the three worn pieces give (each piece independently by its own rarity). */
    public static double armor(@Nullable StoryOutfitSets.Entry head, @Nullable StoryOutfitSets.Entry chest,
            @Nullable StoryOutfitSets.Entry legs) {
        // Mixed rarities simply add up: each piece contributes armorPerPiece of its own rarity,
        // and missing pieces contribute 0.
        return armorOf(head) + armorOf(chest) + armorOf(legs);
    }

    /** Total toughness the three worn pieces give (each piece independently by its own rarity). */
    public static double toughness(@Nullable StoryOutfitSets.Entry head, @Nullable StoryOutfitSets.Entry chest,
            @Nullable StoryOutfitSets.Entry legs) {
        return toughnessOf(head) + toughnessOf(chest) + toughnessOf(legs);
    }

    /**
     * The extra max-HP a full set grants: the staged bonus for the cursed seal, the rarity bonus for a
     * {@link StoryOutfitSets.SetBonus#MAX_HEALTH} set, and 0 for every other set.
     */
    public static double setMaxHealth(@Nullable StoryOutfitSets.Entry set) {
        if (set == null) {
            return 0.0;
        }
        if (set.setBonus() == StoryOutfitSets.SetBonus.CURSED_SEAL) {
            // The cursed seal scales with the seal stage, not with rarity.
            return TayuyaCursedSealOutfits.maxHealthBonus(set.sealStage());
        }
        return set.setBonus() == StoryOutfitSets.SetBonus.MAX_HEALTH
                ? StoryOutfitSets.maxHealthBonus(set.rarity()) : 0.0;
    }

    private static double armorOf(@Nullable StoryOutfitSets.Entry entry) {
        return entry == null ? 0.0 : StoryOutfitSets.armorPerPiece(entry.rarity());
    }

    private static double toughnessOf(@Nullable StoryOutfitSets.Entry entry) {
        return entry == null ? 0.0 : StoryOutfitSets.toughnessPerPiece(entry.rarity());
    }

    // --- worn story pieces only: these react only to real, worn story-outfit armor. ---

    /** The story piece of the given body slot on a player's matching armor slot, counting only intact pieces. */
    @Nullable
    public static StoryOutfitSets.Entry worn(@Nullable Entity entity, EquipmentSlotType slot) {
        // Only players with an inventory are read. Every other entity has no worn story piece.
        return entity instanceof PlayerEntity && ((PlayerEntity) entity).field_71071_by != null
                ? activeEntry(((LivingEntity) entity).func_184582_a(slot), slot) : null;
    }

    /** The entry behind a story piece, torn or not and regardless of slot. */
    @Nullable
    public static StoryOutfitSets.Entry pieceEntry(@Nullable ItemStack stack) {
        // Unlike activeEntry, this ignores torn state and slot. It suits identifying a stack, not
        // granting bonuses.
        return stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof StoryOutfitArmorItem)
                ? null : ((StoryOutfitArmorItem) stack.func_77973_b()).getEntry();
    }

    /** The entry of a story piece worn intact in the matching armor slot; null for anything else, torn pieces included. */
    @Nullable
    public static StoryOutfitSets.Entry activeEntry(ItemStack stack, EquipmentSlotType slot) {
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof StoryOutfitArmorItem)) {
            return null;
        }
        StoryOutfitArmorItem item = (StoryOutfitArmorItem) stack.func_77973_b();
        // A piece sitting in a slot other than its own (head, chest or legs) gives nothing, and
        // neither does a torn piece.
        return item.func_185083_B_() != slot || StoryOutfitArmorItem.isTorn(stack) ? null : item.getEntry();
    }

    /** Total {@link #statBonus} an entity currently receives for the given stat. */
    public static int statBonus(@Nullable Entity entity, String stat) {
        if (!(entity instanceof PlayerEntity)) {
            return 0;
        }
        return statBonus(stat, worn(entity, EquipmentSlotType.HEAD), worn(entity, EquipmentSlotType.CHEST),
                worn(entity, EquipmentSlotType.LEGS));
    }

    /** The complete set an entity currently wears (all intact, all same outfit), or null. */
    @Nullable
    public static StoryOutfitSets.Entry activeSet(@Nullable Entity entity) {
        if (!(entity instanceof PlayerEntity)) {
            return null;
        }
        return fullSet(worn(entity, EquipmentSlotType.HEAD), worn(entity, EquipmentSlotType.CHEST),
                worn(entity, EquipmentSlotType.LEGS));
    }

    /** True when the entity wears the complete set with the given set bonus. */
    public static boolean hasSetBonus(@Nullable Entity entity, StoryOutfitSets.SetBonus bonus) {
        StoryOutfitSets.Entry set = activeSet(entity);
        return set != null && set.setBonus() == bonus;
    }

    /** The active set's signature passive, present only while the full set is worn. */
    @Nullable
    public static StoryOutfitSets.Signature activeSignature(@Nullable Entity entity) {
        StoryOutfitSets.Entry set = activeSet(entity);
        return set == null ? null : set.signature();
    }

    /** True when the entity holds a sword or a legendary weapon in its main hand. */
    public static boolean holdsSword(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        ItemStack mainHand = entity.func_184614_ca();
        // An empty main hand never counts as holding a sword.
        return !mainHand.func_190926_b() && (mainHand.func_77973_b() instanceof SwordItem
                || LegendaryWeaponProgression.isLegendaryWeapon(mainHand));
    }

    /** Flat armor points from the intact story pieces an entity wears. */
    public static double armorPoints(@Nullable Entity entity) {
        if (!(entity instanceof PlayerEntity)) {
            return 0.0;
        }
        return armor(worn(entity, EquipmentSlotType.HEAD), worn(entity, EquipmentSlotType.CHEST),
                worn(entity, EquipmentSlotType.LEGS));
    }

    /** Toughness points from the intact story pieces an entity wears. */
    public static double toughnessPoints(@Nullable Entity entity) {
        if (!(entity instanceof PlayerEntity)) {
            return 0.0;
        }
        return toughness(worn(entity, EquipmentSlotType.HEAD), worn(entity, EquipmentSlotType.CHEST),
                worn(entity, EquipmentSlotType.LEGS));
    }

    /** Max-HP points of the entity's active set, see {@link #setMaxHealth}. */
    public static double maxHealthPoints(@Nullable Entity entity) {
        return setMaxHealth(activeSet(entity));
    }

    /** How many intact pieces of the given outfit the entity wears (for the tooltip "x/3"). */
    public static int wornPiecesOf(@Nullable Entity entity, String outfit) {
        if (!(entity instanceof PlayerEntity)) {
            return 0;
        }
        return piecesOf(outfit, worn(entity, EquipmentSlotType.HEAD), worn(entity, EquipmentSlotType.CHEST),
                worn(entity, EquipmentSlotType.LEGS));
    }

    /** Multiplier lowered by the bonus amount while the given set bonus is active. */
    public static double reductionMultiplier(@Nullable Entity entity, StoryOutfitSets.SetBonus bonus) {
        // For example, an amount of 0.2 gives 0.8 while the set is worn and 1.0 otherwise.
        return hasSetBonus(entity, bonus) ? 1.0 - bonus.amount() : 1.0;
    }

    /** Multiplier raised by the bonus amount while the given set bonus is active. */
    public static double increaseMultiplier(@Nullable Entity entity, StoryOutfitSets.SetBonus bonus) {
        // For example, an amount of 0.25 gives 1.25 while the set is worn and 1.0 otherwise.
        return hasSetBonus(entity, bonus) ? 1.0 + bonus.amount() : 1.0;
    }
}
