/*
 * Casts a ground-centered lightning shockwave, either by a player through the jutsu cast context
 * or by an NPC toward a target. Each pulse spawns one visual and plays sounds, then deals damage
 * in seven waves two ticks apart. The first wave is applied immediately and the other six run
 * through JutsuTaskScheduler under the caster's UUID. All waves share one ImpactFieldState, so
 * slowness and knockback land only once per target across the whole sequence, while damage is
 * dealt by each wave that finds and hits the target.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class StaticForceCastHelper {
    public static final String REQUIREMENT_ID = "lightning_release_static_force";
    public static final double CHAKRA_COST = 45.0D;
    public static final int COOLDOWN_TICKS = 100;
    public static final double RADIUS = 9.6D;
    public static final float DAMAGE = 12.0F;
    public static final int SLOWNESS_TICKS = 16;
    public static final int SLOWNESS_AMPLIFIER = 0;
    public static final int VFX_DURATION = 40;

    private static final double IMPACT_VERTICAL_RANGE = 1.85D;
    private static final double IMPACT_MIN_FALLOFF = 0.45D;
    private static final int IMPACT_FIELD_INTERVAL_TICKS = 2;
    private static final int IMPACT_FIELD_DURATION_TICKS = 12;
    /**
     * 12 / 2 + 1 = 7 waves: one at once and six more at ticks 2, 4, ..., 12.
     */
    private static final int IMPACT_FIELD_PULSE_COUNT = IMPACT_FIELD_DURATION_TICKS / IMPACT_FIELD_INTERVAL_TICKS + 1;
    private static final float IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER = 2.0F;
    private static final double KNOCKBACK = 0.75D;
    private static final double GROUND_VISUAL_Y_OFFSET = 0.08D;

    private StaticForceCastHelper() {
    }

    /**
     * Total nominal damage of a full field at unit scale: 12 × 2 = 24, spread as 24/7 per wave
     * before falloff and the 1-point floor.
     */
    public static float getFullFieldDamage() {
        return DAMAGE * IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER;
    }

    /**
     * Validates the context, then spends chakra, then applies the pulse, and only then starts the
     * cooldown. A failed chakra spend returns false with no effect and no cooldown. A client-side
     * player throws an exception.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Static Force cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!(player.field_70170_p instanceof ServerWorld)) {
            throw new IllegalStateException("Static Force cast requires a server world.");
        }
        if (!castContext.spendChakra(CHAKRA_COST)) {
            return false;
        }

        applyPulse((ServerWorld) player.field_70170_p, player, player.func_213303_ch(),
                player.func_70040_Z(), player.func_70681_au().nextInt(), 1.0F);
        castContext.setCooldown(COOLDOWN_TICKS);
        return true;
    }

    public static boolean castNpc(ServerWorld world, LivingEntity npc, LivingEntity target) {
        if (world == null || npc == null) {
            return false;
        }

        Vector3d center = npc.func_213303_ch();
        // 92.16 is RADIUS squared, so the center moves only when the target stands beyond the
        // 9.6-block radius.
        if (target != null && target.func_70068_e(npc) > 92.16D) {
            Vector3d towardTarget = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
            // The step is (distance − 9.6 + 0.5), capped at 2.6. A target 10 blocks away moves the
            // center 0.9 toward it, and one 12 blocks away moves it the full 2.6.
            Vector3d step = LightningBallCastHelper.safeNormalize(towardTarget, npc.func_70040_Z())
                    .func_186678_a(Math.min(2.6D, Math.max(0.0D, Math.sqrt(target.func_70068_e(npc)) - RADIUS + 0.5D)));
            center = npc.func_213303_ch().func_178787_e(step);
        }

        // The visual is aimed from the shifted center toward the target, or along the NPC's look
        // direction when there is no target.
        Vector3d forward = target == null ? npc.func_70040_Z() : target.func_213303_ch().func_178788_d(center);
        applyPulse(world, npc, center, forward, npc.func_70681_au().nextInt(), 1.0F);
        return true;
    }

    public static void applyPulse(ServerWorld world, LivingEntity caster, Vector3d center, int visualSeed, float damageScale) {
        // Uses the caster's look as the forward direction. A null caster is passed through and
        // then rejected by the full overload.
        applyPulse(world, caster, center, caster == null ? Vector3d.field_186680_a : caster.func_70040_Z(),
                visualSeed, damageScale);
    }

    public static void applyPulse(ServerWorld world, LivingEntity caster, Vector3d center,
            Vector3d forward, int visualSeed, float damageScale) {
        if (world == null || caster == null || center == null) {
            return;
        }

        // The forward direction is flattened to XZ and normalised, so looking straight up or down
        // still gives a usable horizontal heading.
        Vector3d flatForward = flattenForward(forward, caster.func_70040_Z());
        LightningStyleVfxEntity.spawn(world, 0,
                center.func_72441_c(0.0D, GROUND_VISUAL_Y_OFFSET, 0.0D),
                center.func_178787_e(flatForward), (float) RADIUS, VFX_DURATION, visualSeed);

        // One state object for the whole sequence, shared by the immediate wave and the scheduled
        // ones.
        ImpactFieldState state = new ImpactFieldState();
        float baseDamage = DAMAGE * damageScale;
        applyImpactFieldPulse(world, caster, center, flatForward, RADIUS, baseDamage, state);
        int delayedPulses = IMPACT_FIELD_PULSE_COUNT - 1;
        if (delayedPulses > 0) {
            new ImpactFieldPulseSequence(center, flatForward, RADIUS, baseDamage, state, delayedPulses)
                    .start(world, caster.func_110124_au());
        }

        // Sound routing: a source flagged as private sends both sounds as packets to its private
        // viewer only, and sends nothing if that viewer is null. Any other source plays them in
        // the world for everyone nearby.
        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(caster);
        if (ClanMissionSystem.isItachiNightPrivateSource(caster)) {
            if (privateViewer != null) {
                privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                        SoundEvents.field_187539_bB,
                        SoundCategory.PLAYERS,
                        center.field_72450_a, center.field_72448_b, center.field_72449_c,
                        0.22F, 1.02F));
                privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                        SoundEvents.field_187752_dd,
                        SoundCategory.PLAYERS,
                        center.field_72450_a, center.field_72448_b + 1.0D, center.field_72449_c,
                        0.48F, 0.74F));
            }
        } else {
            world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                    SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 0.22F, 1.02F);
            world.func_184148_a(null, center.field_72450_a, center.field_72448_b + 1.0D, center.field_72449_c,
                    SoundEvents.field_187752_dd, SoundCategory.PLAYERS, 0.48F, 0.74F);
        }
    }

    private static void applyImpactFieldPulse(ServerWorld world, LivingEntity caster, Vector3d center,
            Vector3d forward, double radius, float baseDamage, ImpactFieldState state) {
        // The owner is re-resolved each wave, so a caster that is no longer live ends further
        // damage without cancelling the scheduled task.
        LivingEntity liveCaster = JutsuOwnerLifecycle.getLiveLivingOwner(world, caster);
        if (liveCaster == null || center == null || state == null) {
            return;
        }

        DamageSource source = ElementalJutsuDamage.staticForce(liveCaster);
        // Box of ±radius on X and Z and ±1.85 on Y. The horizontal check below then trims its
        // corners to a circle.
        AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a, center.field_72448_b, center.field_72449_c,
                center.field_72450_a, center.field_72448_b, center.field_72449_c)
                .func_72314_b(radius, IMPACT_VERTICAL_RANGE, radius);
        double radiusSq = radius * radius;
        // At scale 1, each wave's base is 12 × 2 / 7 ≈ 3.43.
        float pulseDamage = baseDamage * IMPACT_FIELD_TOTAL_DAMAGE_MULTIPLIER / IMPACT_FIELD_PULSE_COUNT;
        for (LivingEntity target : world.func_175647_a(LivingEntity.class, area,
                candidate -> candidate != liveCaster && candidate.func_70089_S()
                        && !candidate.func_175149_v())) {
            if (!ClanMissionSystem.canAffect(liveCaster, target)) {
                continue;
            }
            double distanceSq = horizontalDistanceSq(center, target.func_213303_ch());
            if (distanceSq > radiusSq) {
                continue;
            }

            // Falloff runs from 1.0 at the center to 0.45 at the edge. At 4.8 blocks it is 1 − 0.5
            // × 0.55 = 0.725, giving ≈ 2.49 damage, and no wave deals less than 1.
            double falloff = landingFalloff(distanceSq, radius);
            float damage = Math.max(1.0F, (float) (pulseDamage * falloff));
            // Slowness and knockback need a landed hit and a first-time UUID add. Because of
            // short-circuiting, later waves that hit the same target only deal damage.
            if (attackBypassingLocalIFrames(target, source, damage)
                    && state.controlledTargets.add(target.func_110124_au())) {
                StatusController.applyMovementSlow(target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER,
                        REQUIREMENT_ID);
                // Push strength is 0.75 × (0.68 + falloff × 0.42), which is about 0.825 at the
                // center and about 0.65 at the edge.
                pushAwayFromPoint(liveCaster, target, center, forward, KNOCKBACK * (0.68D + falloff * 0.42D));
            }
        }
    }

    /**
     * Clears the target's hurt-resistance timer so waves two ticks apart are not absorbed by the
     * previous wave's invulnerability. The old value is restored if the attack does not land.
     */
    private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source, float damage) {
        int previousHurtResistantTime = target.field_70172_ad;
        target.field_70172_ad = 0;
        boolean hit = target.func_70097_a(source, damage);
        if (!hit) {
            target.field_70172_ad = previousHurtResistantTime;
        }
        return hit;
    }

    private static void pushAwayFromPoint(LivingEntity caster, LivingEntity target, Vector3d point,
            Vector3d fallback, double strength) {
        Vector3d away = target.func_213303_ch().func_178788_d(point);
        away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
        // A target standing on the center has no usable direction away from it, so the direction
        // away from the caster is used instead. If that is also zero, the flattened fallback
        // heading is used.
        if (away.func_189985_c() < 1.0E-6D) {
            away = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
            away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
        }
        away = LightningBallCastHelper.safeNormalize(away, flattenForward(fallback, caster.func_70040_Z()))
                .func_186678_a(strength);
        // Adds a small fixed upward lift of 0.12 on top of the horizontal shove, then flags the
        // velocity as changed.
        target.func_70024_g(away.field_72450_a, 0.12D, away.field_72449_c);
        target.field_70133_I = true;
    }

    private static double landingFalloff(double distanceSq, double radius) {
        if (radius <= 0.0D) {
            return 1.0D;
        }
        // The 0.45 floor is reached exactly at distance = radius, since 1 − 0.55 = 0.45.
        return Math.max(IMPACT_MIN_FALLOFF, 1.0D - (Math.sqrt(distanceSq) / radius) * 0.55D);
    }

    private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
        if (a == null || b == null) {
            // A missing position returns MAX_VALUE, which exceeds any radius squared, so that
            // target is skipped.
            return Double.MAX_VALUE;
        }
        double dx = a.field_72450_a - b.field_72450_a;
        double dz = a.field_72449_c - b.field_72449_c;
        return dx * dx + dz * dz;
    }

    private static Vector3d flattenForward(Vector3d primary, Vector3d fallback) {
        Vector3d flat = new Vector3d(primary == null ? 0.0D : primary.field_72450_a, 0.0D,
                primary == null ? 0.0D : primary.field_72449_c);
        // A near-zero horizontal length means the primary direction is vertical or null, so the
        // fallback's XZ is used. A null fallback gives +Z, which is also the last resort during
        // normalisation.
        if (flat.func_189985_c() < 1.0E-6D) {
            flat = new Vector3d(fallback == null ? 0.0D : fallback.field_72450_a, 0.0D,
                    fallback == null ? 1.0D : fallback.field_72449_c);
        }
        return LightningBallCastHelper.safeNormalize(flat, new Vector3d(0.0D, 0.0D, 1.0D));
    }

    private static final class ImpactFieldState {
        private final Set<UUID> controlledTargets = new HashSet<>();
    }

    /**
     * Scheduled task that runs the remaining waves every 2 ticks, keeping the center, heading and
     * damage fixed from the moment of the cast.
     */
    private static final class ImpactFieldPulseSequence implements JutsuTaskScheduler.Task {
        private final Vector3d center;
        private final Vector3d forward;
        private final double radius;
        private final float baseDamage;
        private final ImpactFieldState state;
        private int remaining;

        private ImpactFieldPulseSequence(Vector3d center, Vector3d forward, double radius,
                float baseDamage, ImpactFieldState state, int remaining) {
            this.center = center;
            this.forward = forward;
            this.radius = radius;
            this.baseDamage = baseDamage;
            this.state = state;
            this.remaining = remaining;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, IMPACT_FIELD_INTERVAL_TICKS, this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            if (!(owner instanceof LivingEntity)) {
                return -1;
            }
            applyImpactFieldPulse(world, (LivingEntity) owner, center, forward, radius, baseDamage, state);
            --remaining;
            // Starting from 6, each run decrements the counter and returns the 2-tick interval
            // until it reaches 0, then returns -1. This gives exactly six delayed waves unless the
            // owner stops being a living entity first.
            return remaining <= 0 ? -1 : IMPACT_FIELD_INTERVAL_TICKS;
        }
    }
}
