/*
 * Stores and reads a snapshot of a nature-jutsu upgrade tier on a cast entity's persistent data.
 * Capture resolves the requirement through the catalog and takes the tier either from the caster
 * or from the argument. It then replaces the compound under DATA_KEY with a schema version, the
 * definition's requirement id and the tier level. Reading is strict: anything missing, malformed,
 * from another schema or for another requirement yields TIER_0. The scaleDamage overloads apply
 * that tier to an authored damage value.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Cast-snapshot metadata: the upgrade tier captured on a cast entity, used for
 * its damage instead of the caster's live tier.
 */
public final class NatureJutsuCastUpgradeData {
    /**
     * Public key under which the snapshot compound sits in the entity's persistent data.
     */
    public static final String DATA_KEY = "iceeramen_nature_jutsu_cast_upgrade";

    private static final String SCHEMA_KEY = "schema_version";
    private static final String REQUIREMENT_KEY = "requirement_id";
    private static final String TIER_KEY = "tier";
    private static final int SCHEMA_VERSION = 1;
    private static final int TAG_INT = 3;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    private NatureJutsuCastUpgradeData() {
    }

    /** Captures the caster's effective tier onto the cast entity. */
    public static NatureJutsuUpgradeTier capture(@Nullable Entity castEntity, @Nullable Entity caster,
            String requirementId) {
        // A null entity, an entity without a world, or one on the client side throws, matching the
        // message's server-side rule.
        if (castEntity == null || castEntity.field_70170_p == null || castEntity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Nature-jutsu cast metadata requires a server-side entity.");
        }
        NatureJutsuUpgradeDefinition definition = NatureJutsuUpgradeCatalog.get(requirementId);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown nature-jutsu upgrade requirement: " + requirementId);
        }
        // The tier is looked up under the definition's requirement id, which is also the id
        // stored, so readers must pass that same id.
        NatureJutsuUpgradeTier tier = NatureJutsuUpgradeService.getEffectiveTier(caster, definition.getRequirementId());
        writeSnapshot(castEntity.getPersistentData(), definition, tier);
        return tier;
    }

    /** Writes an already resolved tier onto the cast entity without reading a caster. */
    public static void capture(@Nullable Entity castEntity, String requirementId, NatureJutsuUpgradeTier capturedTier) {
        // Same server-side rule as the caster overload; a null tier throws as well as an unknown
        // requirement.
        if (castEntity == null || castEntity.field_70170_p == null || castEntity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Nature-jutsu cast metadata requires a server-side entity.");
        }
        NatureJutsuUpgradeDefinition definition = NatureJutsuUpgradeCatalog.get(requirementId);
        if (definition == null || capturedTier == null) {
            throw new IllegalArgumentException("A canonical nature-jutsu requirement and bounded tier are required.");
        }
        writeSnapshot(castEntity.getPersistentData(), definition, capturedTier);
    }

    static void writeSnapshot(CompoundNBT persistent, NatureJutsuUpgradeDefinition definition,
            NatureJutsuUpgradeTier tier) {
        if (persistent == null || definition == null || tier == null) {
            throw new IllegalArgumentException("Cast metadata requires persistent data, a definition, and a tier.");
        }
        // A fresh compound replaces any earlier snapshot wholesale, so capturing again leaves no
        // stale keys behind.
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a(SCHEMA_KEY, SCHEMA_VERSION);
        root.func_74778_a(REQUIREMENT_KEY, definition.getRequirementId());
        root.func_74768_a(TIER_KEY, tier.getLevel());
        persistent.func_218657_a(DATA_KEY, root);
    }

    /**
     * A null entity or an ineligible id returns TIER_0 without reading persistent data.
     */
    public static NatureJutsuUpgradeTier getCapturedTier(@Nullable Entity castEntity, String expectedRequirementId) {
        if (castEntity == null || !NatureJutsuUpgradeCatalog.isEligible(expectedRequirementId)) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        return getCapturedTier(castEntity.getPersistentData(), expectedRequirementId);
    }

    static NatureJutsuUpgradeTier getCapturedTier(@Nullable CompoundNBT persistent, String expectedRequirementId) {
        // A missing key, or one holding a non-compound tag, reads as TIER_0.
        if (persistent == null || !NatureJutsuUpgradeCatalog.isEligible(expectedRequirementId)
                || !persistent.func_150297_b(DATA_KEY, TAG_COMPOUND)) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        CompoundNBT root = persistent.func_74775_l(DATA_KEY);
        // Requires exactly the three written keys with int, string and int tags, schema 1 and an
        // exactly equal requirement id; e.g. a snapshot with a fourth key or the id of another
        // jutsu reads as TIER_0.
        if (root.func_150296_c().size() != 3 || !root.func_150297_b(SCHEMA_KEY, TAG_INT)
                || root.func_74762_e(SCHEMA_KEY) != SCHEMA_VERSION
                || !root.func_150297_b(REQUIREMENT_KEY, TAG_STRING)
                || !expectedRequirementId.equals(root.func_74779_i(REQUIREMENT_KEY))
                || !root.func_150297_b(TIER_KEY, TAG_INT)) {
            return NatureJutsuUpgradeTier.TIER_0;
        }
        // tryForLevel returns null for a level with no matching tier, which also falls back to
        // TIER_0.
        NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.tryForLevel(root.func_74762_e(TIER_KEY));
        return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
    }

    /** Scales by the tier captured on the cast entity. */
    public static float scaleDamage(@Nullable Entity castEntity, String requirementId, float authoredDamage) {
        // Without a valid snapshot, the damage is scaled as TIER_0.
        return NatureJutsuUpgradeService.scaleDamage(authoredDamage, getCapturedTier(castEntity, requirementId));
    }

    /**
     * Same lookup as the float overload, for double damage values.
     */
    public static double scaleDamage(@Nullable Entity castEntity, String requirementId, double authoredDamage) {
        return NatureJutsuUpgradeService.scaleDamage(authoredDamage, getCapturedTier(castEntity, requirementId));
    }
}
