/*
 * Merges movement slows from many sources on living entities into one speed attribute modifier, on
 * the server only. `apply` records a contribution per source key with an expiry tick. `reconcile`
 * drops expired or suppressed entries, takes the strongest remaining reduction, and sizes the
 * modifier so that together with vanilla Slowness the entity ends up at that strongest slow
 * instead of a stacked one. Each living update re-runs `reconcile`. Death, respawn clone, logout,
 * dimension change, leaving the world, world unload and server stop all discard an entity's state.
 * The creative-flight helpers read back the combined scale to limit flying players.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.iceeramen.systems.jutsu.CombatControlBurstSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuControlProvenance;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightMath;
import net.mcreator.iceeramen.systems.jutsu.PretaChakraAbsorptionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IWorld;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MovementSlowCoordinator {
    /**
     * A fixed id lets each reconcile find and replace its own modifier instead of piling up
     * copies.
     */
    private static final UUID MODIFIER_ID = UUID.fromString("76c247af-815c-4484-90d3-f1abdc3ab5f1");
    /**
     * Weak keys let entities that are never cleared still be garbage-collected. Guava compares
     * weak keys by identity, so each entity object gets its own entry.
     */
    private static final ConcurrentMap<LivingEntity, Map<String, Contribution>> CONTRIBUTIONS =
            new MapMaker().weakKeys().makeMap();

    private MovementSlowCoordinator() {}

    /**
     * Ignored on client worlds, for a blank source id, a non-positive duration, or a dead target.
     * It is also ignored when burst control, area suppression or chakra absorption blocks the
     * effect; those checks run in that order and stop at the first hit.
     */
    public static void apply(LivingEntity target, String sourceId, double reduction, int durationTicks) {
        if (target == null || target.field_70170_p == null
                || target.field_70170_p.field_72995_K
                || sourceId == null || sourceId.trim().isEmpty()
                || durationTicks <= 0 || !target.func_70089_S()
                || CombatControlBurstSystem.blocksIncomingControl(target)
                || JutsuEffectContext.isCurrentAreaSuppressed(target)
                || PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)) {
            return;
        }
        // Reductions are capped to 0..0.95, so 1.2 becomes 0.95 and -0.3 becomes 0, and a slow
        // never fully stops movement.
        double clamped = clamp(reduction, 0.0D, 0.95D);
        Map<String, Contribution> sources = CONTRIBUTIONS.computeIfAbsent(target, ignored -> new HashMap<>());
        JutsuEffectContext.Context context = JutsuEffectContext.current();
        // Area-driven effects get their own key per requirement and effect, so a direct and an
        // area slow from the same source coexist. Re-applying the same key replaces the entry,
        // refreshing its duration even with a weaker value.
        String key = sourceId + (context != null && context.isArea()
                ? "|area:" + context.getRequirementId() + ":" + context.getEffectId() : "");
        // Expiry is an absolute world tick. At game time 1000 with 40 ticks the entry lives until
        // 1040, and `reconcile` drops it once time reaches 1040.
        sources.put(key, new Contribution(sourceId, clamped,
                target.field_70170_p.func_82737_E() + durationTicks, context));
        reconcile(target, sources, target.field_70170_p.func_82737_E());
    }

    /**
     * Removes every entry with this source id, both direct and area keys, but only where the
     * provenance check matches the current area context. A null world passes `Long.MAX_VALUE` so
     * that `reconcile` expires everything left.
     */
    public static void clearSource(LivingEntity target, String sourceId) {
        if (target == null || sourceId == null) {
            return;
        }
        Map<String, Contribution> sources = CONTRIBUTIONS.get(target);
        if (sources != null) {
            sources.entrySet().removeIf(entry -> sourceId.equals(entry.getValue().sourceId)
                    && JutsuControlProvenance.matchesCurrentArea(entry.getValue().context));
            reconcile(target, sources,
                    target.field_70170_p == null ? Long.MAX_VALUE : target.field_70170_p.func_82737_E());
        }
    }

    /**
     * Matches against the full key, including any `|area:` suffix, not just the source id.
     */
    public static void clearSourcesWithPrefix(LivingEntity target, String prefix) {
        if (target == null || prefix == null) {
            return;
        }
        Map<String, Contribution> sources = CONTRIBUTIONS.get(target);
        if (sources != null) {
            sources.entrySet().removeIf(entry -> entry.getKey().startsWith(prefix)
                    && JutsuControlProvenance.matchesCurrentArea(entry.getValue().context));
            reconcile(target, sources,
                    target.field_70170_p == null ? Long.MAX_VALUE : target.field_70170_p.func_82737_E());
        }
    }

    /**
     * Drops all state and the modifier at once, without checking expiry.
     */
    public static void clear(LivingEntity target) {
        if (target == null) {
            return;
        }
        CONTRIBUTIONS.remove(target);
        removeModifier(target);
    }

    /**
     * Purges contributions whose context is now suppressed for this target, then reapplies the
     * strongest of the rest.
     */
    public static void clearProtectedAreaContributions(LivingEntity target) {
        Map<String, Contribution> sources = target == null ? null : CONTRIBUTIONS.get(target);
        if (sources == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        sources.entrySet().removeIf(entry -> JutsuControlProvenance.isSuppressed(entry.getValue().context, target));
        reconcile(target, sources, target.field_70170_p.func_82737_E());
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        if (CombatControlBurstSystem.blocksIncomingControl(target)) {
            clear(target);
            return;
        }
        Map<String, Contribution> sources = CONTRIBUTIONS.get(target);
        if (sources != null) {
            reconcile(target, sources, target.field_70170_p.func_82737_E());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clear(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the old and the respawned player are cleared, so no modifier or entry carries over.
        clear(event.getOriginal());
        clear(event.getPlayer());
    }

    @SubscribeEvent
    public static void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
        // Only server-side departures clear state; client worlds never hold entries here.
        if (event == null || !(event.getEntity() instanceof LivingEntity)
                || event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        clear((LivingEntity) event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getPlayer());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getPlayer());
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event == null || event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        clearWorld(event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        clearAllRuntimeState();
    }

    private static void clearWorld(IWorld world) {
        // Iterating the concurrent map's key set tolerates `clear` removing entries during the
        // loop.
        for (LivingEntity target : CONTRIBUTIONS.keySet()) {
            if (target != null && target.field_70170_p == world) {
                clear(target);
            }
        }
    }

    private static void clearAllRuntimeState() {
        // Modifiers are removed while the keys are still known; the map is emptied afterwards.
        for (LivingEntity target : CONTRIBUTIONS.keySet()) {
            if (target != null) {
                removeModifier(target);
            }
        }
        CONTRIBUTIONS.clear();
    }

    /**
     * Removes expired and suppressed entries in place and keeps the maximum of the rest, so slows
     * never add together. It still calls `replaceModifier` when nothing remains, and a zero result
     * removes the modifier. An emptied map is dropped from `CONTRIBUTIONS`.
     */
    private static void reconcile(LivingEntity target, Map<String, Contribution> sources, long now) {
        if (sources == null) {
            removeModifier(target);
            return;
        }
        double requested = 0.0D;
        Iterator<Map.Entry<String, Contribution>> iterator = sources.entrySet().iterator();
        while (iterator.hasNext()) {
            Contribution contribution = iterator.next().getValue();
            if (contribution.until <= now
                    || JutsuControlProvenance.isSuppressed(contribution.context, target)) {
                iterator.remove();
                continue;
            }
            requested = Math.max(requested, contribution.reduction);
        }
        if (sources.isEmpty()) {
            CONTRIBUTIONS.remove(target);
        }

        double vanilla = getVanillaSlownessReduction(target);
        double supplemental = getSupplementalReduction(requested, vanilla);
        replaceModifier(target, supplemental);
    }

    /**
     * Finds the extra multiplier so that vanilla Slowness and the modifier together equal the
     * strongest requested slow. With requested 0.6 and vanilla 0.3, the result is 1 - 0.4/0.7 ≈
     * 0.4286, and 0.7 × 0.5714 = 0.4 of speed remains. If vanilla is already at least as strong,
     * the result is 0.
     */
    public static double getSupplementalReduction(double requested, double vanilla) {
        double checkedRequested = clamp(requested, 0.0D, 0.95D);
        double checkedVanilla = clamp(vanilla, 0.0D, 0.95D);
        double strongest = Math.max(checkedRequested, checkedVanilla);
        return strongest <= checkedVanilla || checkedVanilla >= 0.999D ? 0.0D
                : 1.0D - (1.0D - strongest) / (1.0D - checkedVanilla);
    }

    /**
     * The modifier is stored as a negative amount, so it is negated back to a reduction before
     * being combined with vanilla Slowness.
     */
    public static double getAppliedMovementScale(LivingEntity target) {
        if (target == null) {
            return 1.0D;
        }
        double vanilla = getVanillaSlownessReduction(target);
        ModifiableAttributeInstance attribute = target.func_110148_a(Attributes.field_233821_d_);
        AttributeModifier modifier = attribute == null ? null : attribute.func_111127_a(MODIFIER_ID);
        double supplemental = modifier == null ? 0.0D : clamp(-modifier.func_111164_d(), 0.0D, 0.95D);
        return combinedMovementScale(vanilla, supplemental);
    }

    public static float getCreativeFlightSpeed(PlayerEntity target, float baseSpeed) {
        // A non-finite base speed is passed through untouched instead of being scaled.
        if (!canControlCreativeFlight(target) || !Float.isFinite(baseSpeed)) {
            return baseSpeed;
        }
        return scaledCreativeFlightSpeed(baseSpeed, getAppliedMovementScale(target));
    }

    public static Vector3d capCreativeFlightMomentum(PlayerEntity target, Vector3d current) {
        if (!canControlCreativeFlight(target) || current == null) {
            return current;
        }
        return capCreativeFlightMomentum(current, target.field_71075_bZ.func_75093_a(),
                target.func_70051_ag(), getAppliedMovementScale(target));
    }

    /**
     * Delegates with a fixed factor of 1.0; package-visible for direct use with explicit values.
     */
    static Vector3d capCreativeFlightMomentum(Vector3d current, float flySpeed, boolean sprinting,
            double movementScale) {
        return PerfectSusanooFlightMath.capCreativeFlightMomentum(
                current, flySpeed, 1.0D, sprinting, movementScale);
    }

    /**
     * Requires a non-spectator who is not riding, is allowed to fly and is flying, and is not a
     * locked Susanoo pilot.
     */
    private static boolean canControlCreativeFlight(PlayerEntity target) {
        return target != null && !target.func_175149_v() && !target.func_184218_aH()
                && target.field_71075_bZ.field_75101_c
                && target.field_71075_bZ.field_75100_b
                && !SusanooPilotLifecycle.isLockedPilot(target);
    }

    static float scaledCreativeFlightSpeed(float baseSpeed, double movementScale) {
        // Clamping the scale to 0..1 means flight is only ever slowed, never sped up or reversed.
        return (float) (baseSpeed * clamp(movementScale, 0.0D, 1.0D));
    }

    /**
     * Reductions multiply rather than add: vanilla 0.3 and supplemental 0.4286 give 0.7 × 0.5714 =
     * 0.4.
     */
    static double combinedMovementScale(double vanilla, double supplemental) {
        double checkedVanilla = clamp(vanilla, 0.0D, 0.95D);
        double checkedSupplemental = clamp(supplemental, 0.0D, 0.95D);
        return (1.0D - checkedVanilla) * (1.0D - checkedSupplemental);
    }

    private static double getVanillaSlownessReduction(LivingEntity target) {
        EffectInstance effect = target.func_70660_b(Effects.field_76421_d);
        // Slowness is 15% per level: amplifier 0 gives 0.15, amplifier 2 gives 0.45, and amplifier
        // 6 or higher caps at 0.95.
        return effect == null ? 0.0D : clamp(0.15D * (effect.func_76458_c() + 1), 0.0D, 0.95D);
    }

    private static void replaceModifier(LivingEntity target, double reduction) {
        ModifiableAttributeInstance attribute = target.func_110148_a(Attributes.field_233821_d_);
        if (attribute == null) {
            return;
        }
        // The old modifier is removed first, because the attribute cannot take a second modifier
        // with the same id.
        if (attribute.func_111127_a(MODIFIER_ID) != null) {
            attribute.func_188479_b(MODIFIER_ID);
        }
        if (reduction > 0.0D) {
            // `MULTIPLY_TOTAL` with `-reduction` scales the final speed by (1 - reduction) after
            // all other modifiers.
            attribute.func_233767_b_(new AttributeModifier(MODIFIER_ID, "Icee strongest movement slow",
                    -reduction, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeModifier(LivingEntity target) {
        ModifiableAttributeInstance attribute = target.func_110148_a(Attributes.field_233821_d_);
        if (attribute != null && attribute.func_111127_a(MODIFIER_ID) != null) {
            attribute.func_188479_b(MODIFIER_ID);
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One source's requested slow: its absolute expiry tick and the effect context used for
     * suppression and area matching.
     */
    private static final class Contribution {
        private final String sourceId;
        private final double reduction;
        private final long until;
        private final JutsuEffectContext.Context context;

        private Contribution(String sourceId, double reduction, long until,
                JutsuEffectContext.Context context) {
            this.sourceId = sourceId;
            this.reduction = reduction;
            this.until = until;
            this.context = context;
        }
    }
}
