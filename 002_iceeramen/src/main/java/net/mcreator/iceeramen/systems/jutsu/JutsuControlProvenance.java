/*
 * Records which jutsu effect, if any, is running on this thread into an NBT compound, and later
 * compares such a compound or a live context against the current one. capture reads
 * JutsuEffectContext.current(), so it must run inside an active scope to record anything beyond
 * the DIRECT phase. The stored phase, requirement, effect and caster tags feed contributionKey and
 * the two isSuppressed checks. Those checks look the caster back up by UUID in the target's server
 * world, then ask PretaChakraAbsorptionSystem and SaiInkFlushSystem whether the hit is blocked.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Objects;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/**
 * Captures the control provenance of the current jutsu effect context as NBT.
 */
public final class JutsuControlProvenance {
    private JutsuControlProvenance() {}

    /**
     * Without an active context the compound holds only the phase; with one it also gets the
     * requirement, the effect UUID when set, a caster UUID when a source exists, and the world key
     * when a world is known.
     */
    public static CompoundNBT capture() {
        CompoundNBT value = new CompoundNBT();
        JutsuEffectContext.Context current = JutsuEffectContext.current();
        // A null context and a direct context both record DIRECT, so isArea later treats them the
        // same.
        value.func_74778_a("phase", current != null && current.isArea() ? "AREA" : "DIRECT");
        if (current != null) {
            value.func_74778_a("requirement", current.getRequirementId());
            if (current.getEffectId() != null) value.func_186854_a("effect", current.getEffectId());
            Entity source = current.getHostileSource();
            // When a world is known, the hostile source is replaced by the living entity that
            // party relations hold responsible, so the caster tag can name that entity instead of
            // the raw source; if nothing resolves, the raw source is kept.
            LivingEntity responsible = current.getWorld() == null ? null
                    : ShinobiPartyRelations.resolveResponsibleLivingEntity(source, current.getWorld());
            if (responsible != null) source = responsible;
            if (source != null) value.func_186854_a("caster", source.func_110124_au());
            // The world key is stored as text so the compound form of isSuppressed can reject a
            // compound captured in a different world.
            if (current.getWorld() != null) value.func_74778_a("world", current.getWorld().func_234923_W_().func_240901_a_().toString());
        }
        return value;
    }

    public static boolean isArea(CompoundNBT value) {
        // A missing phase reads as an empty string, so null or unmarked compounds are never area.
        return value != null && "AREA".equals(value.func_74779_i("phase"));
    }

    /** Returns whether a contribution matches the active scope's phase and effect provenance. */
    public static boolean matchesCurrentArea(JutsuEffectContext.Context contribution) {
        JutsuEffectContext.Context current = JutsuEffectContext.current();
        // With no active scope every contribution matches, including null.
        if (current == null) return true;
        // Inside a direct scope, only a missing or non-area contribution matches.
        if (!current.isArea()) return contribution == null || !contribution.isArea();
        // Inside an area scope the contribution must be area, in the same world object, with equal
        // requirement and effect IDs.
        return contribution != null && contribution.isArea()
                && current.getWorld() == contribution.getWorld()
                && Objects.equals(current.getRequirementId(), contribution.getRequirementId())
                && Objects.equals(current.getEffectId(), contribution.getEffectId());
    }

    /**
     * Stricter than the context overload: no scope or a direct scope gives false, the compound
     * must carry an effect UUID equal to the current one, and the world is not compared.
     */
    public static boolean matchesCurrentArea(CompoundNBT value) {
        JutsuEffectContext.Context current = JutsuEffectContext.current();
        return current != null && current.isArea() && isArea(value)
                && current.getRequirementId().equals(value.func_74779_i("requirement"))
                && current.getEffectId() != null && value.func_186855_b("effect")
                && current.getEffectId().equals(value.func_186857_a("effect"));
    }

    public static String contributionKey(CompoundNBT value, String sourceId) {
        String source = sourceId == null ? "" : sourceId;
        // Direct contributions are keyed by source alone, so sourceId "s" gives "direct:s"
        // whatever the requirement.
        if (!isArea(value)) return "direct:" + source;
        // Area keys join requirement, effect, caster and source, with "unknown" for a missing
        // UUID, e.g. requirement "r" and source "s" give "area:r:<effect>:<caster>:s", so repeated
        // hits from one effect and source share a key.
        return "area:" + value.func_74779_i("requirement") + ":"
                + (value.func_186855_b("effect") ? value.func_186857_a("effect") : "unknown") + ":"
                + (value.func_186855_b("caster") ? value.func_186857_a("caster") : "unknown") + ":" + source;
    }

    /** Returns whether an attack under the given context is suppressed for the target. */
    public static boolean isSuppressed(JutsuEffectContext.Context context, LivingEntity target) {
        // Chakra absorption is tried first and for either phase, but only when the context's world
        // is the target's world.
        if (context != null && target != null && context.getWorld() == target.field_70170_p
                && PretaChakraAbsorptionSystem.tryProtectTarget(target, context.getHostileSource(), context.getRequirementId())) {
            return true;
        }
        // The Ink Flush checks below apply only to area contexts in the target's server world
        // whose requirement is not exempt.
        if (context == null || !context.isArea() || target == null
                || !(target.field_70170_p instanceof ServerWorld)
                || context.getWorld() != target.field_70170_p
                || SaiInkFlushSystem.isExempt(context.getRequirementId())) return false;
        ServerWorld world = (ServerWorld) target.field_70170_p;
        // Suppressed if the effect is already consumed, if Ink Flush absorbs the area now using
        // the context's bounds and shape test, or if the target is protected from the source;
        // absorption is only attempted when the effect is not yet consumed.
        return (context.getEffectId() != null && SaiInkFlushSystem.isEffectConsumed(world, context.getEffectId()))
                || SaiInkFlushSystem.tryAbsorb(world, context.getRequirementId(), context.getEffectId(),
                context.getHostileSource(), context.getBounds(), context.getVisualCenter(), context::intersects)
                || SaiInkFlushSystem.isProtected(world, target, context.getHostileSource());
    }

    public static boolean isSuppressed(CompoundNBT value, LivingEntity target) {
        // Chakra absorption here needs requirement and caster tags and a matching world when one
        // was stored; a compound without a world tag passes that test, and a caster absent from
        // the target's world is passed as null.
        if (value != null && target != null && target.field_70170_p instanceof ServerWorld
                && value.func_150297_b("requirement", 8) && value.func_186855_b("caster")
                && (!value.func_150297_b("world", 8) || value.func_74779_i("world").equals(target.field_70170_p.func_234923_W_().func_240901_a_().toString()))
                && PretaChakraAbsorptionSystem.tryProtectTarget(target, ((ServerWorld) target.field_70170_p).func_217461_a(value.func_186857_a("caster")),
                value.func_74779_i("requirement"))) {
            return true;
        }
        if (!isArea(value) || target == null || !(target.field_70170_p instanceof ServerWorld)
                || SaiInkFlushSystem.isExempt(value.func_74779_i("requirement"))) return false;
        ServerWorld world = (ServerWorld) target.field_70170_p;
        // A compound captured in another world is never suppressed by Ink Flush.
        if (value.func_150297_b("world", 8) && !value.func_74779_i("world").equals(world.func_234923_W_().func_240901_a_().toString()))
            return false;
        if (value.func_186855_b("effect") && SaiInkFlushSystem.isEffectConsumed(world, value.func_186857_a("effect")))
            return true;
        // The compound holds no geometry, so no fresh absorption is attempted here; only a
        // consumed effect or target protection counts.
        Entity caster = value.func_186855_b("caster") ? world.func_217461_a(value.func_186857_a("caster")) : null;
        return SaiInkFlushSystem.isProtected(world, target, caster);
    }
}
