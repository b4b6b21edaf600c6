package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuAreaEffectRegistry;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
    private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> SKYFALL_LANDING_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    /**
     * Keyed by target UUID, this counts successful hits for the per-target cap in tryDamageTarget.
     */
    private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
    /**
     * Index i holds the zone for tailfall event bit i.
     */
    private final List<Vector3d> tailfallZones = new ArrayList<>(9);
    private boolean introComplete;
    /**
     * One bit for each one-shot event of the current action.
     */
    private long actionEventMask;
    private boolean pendingTailfallWarningRestore;
    private int restoredTailfallElapsed;
    private boolean pendingActionVfxRestore;
    private int restoredActionElapsed;
    private boolean skipRestoredRootMotionTick;
    private Vector3d actionOrigin = Vector3d.field_186680_a;
    private UUID cataclysmAreaId;
    private void damageRuptureRing(double radius, KuramaBossAction action) {
        Vector3d origin = this.actionOrigin;
        if (!(this.field_70170_p instanceof ServerWorld) || action == null) return;
        if (isAreaImpactSuppressed(origin, action)) return;
        // The box is padded 2 blocks past the ring's outer edge and spans the same 3-below to
        // 4-above band that ruptureRingIntersects checks.
        AxisAlignedBB bounds = new AxisAlignedBB(
                origin.field_72450_a - radius - 2.0, origin.field_72448_b - 3.0, origin.field_72449_c - radius - 2.0,
                origin.field_72450_a + radius + 2.0, origin.field_72448_b + 4.0, origin.field_72449_c + radius + 2.0);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld)this.field_70170_p, action.getSourceId(),
                cataclysmAreaIdentity(), this, bounds, origin,
                candidate -> ruptureRingIntersects(origin, radius, candidate))) {
            // An absorbed area hit cancels damage for every target.
            if (JutsuEffectContext.current().tryAbsorb()) return;
            for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, bounds, KuramaBossEntity::isEligibleTarget)) {
                double dx = target.func_226277_ct_() - origin.field_72450_a;
                double dz = target.func_226281_cx_() - origin.field_72449_c;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Multipart roots are tested part by part against the ring. Other targets use only
                // their centre's horizontal distance from the ring and the safe-lane angle.
                boolean overlap = MultipartCombatTargets.isMovementRoot(target)
                        ? MultipartCombatTargets.anyBounds(target, surface -> ruptureRingIntersects(origin, radius, surface))
                        : Math.abs(horizontal - radius) <= 1.75 && !isCataclysmSafeLane(dx, dz);
                if (overlap && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
                    tryDamageTarget(target, 10.0F, 3, action, origin, 1.1);
                }
            }
        }
    }

    /**
     * Created once and then reused, so every rupture ring from this entity shares one area
     * identity.
     */
    private UUID cataclysmAreaIdentity() {
        if (this.cataclysmAreaId == null) {
            this.cataclysmAreaId = UUID.randomUUID();
        }
        return this.cataclysmAreaId;
    }

    private void damageCycloneFinalBurst() {
        Vector3d origin = func_213303_ch();
        if (!(this.field_70170_p instanceof ServerWorld) || isAreaImpactSuppressed(origin, KuramaBossAction.CYCLONE_CHARGE)) return;
        double radius = 7.0;
        AxisAlignedBB bounds = new AxisAlignedBB(
                origin.field_72450_a - radius, origin.field_72448_b - radius, origin.field_72449_c - radius,
                origin.field_72450_a + radius, origin.field_72448_b + radius, origin.field_72449_c + radius);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere((ServerWorld)this.field_70170_p,
                KuramaBossAction.CYCLONE_CHARGE.getSourceId(), this, origin, radius)) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, bounds, KuramaBossEntity::isEligibleTarget)) {
                target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
                // The candidate box is a cube, and this check narrows it to the sphere of radius
                // 7.
                if (MultipartCombatTargets.centerDistanceSquared(target, origin, 0.5) <= radius * radius
                        && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
                    // Hurt resistance is cleared so the burst can land during invulnerability
                    // frames. It is restored when the hit is rejected, so a failed hit leaves the
                    // target's own timer unchanged.
                    int previousHurtResistantTime = target.field_70172_ad;
                    target.field_70172_ad = 0;
                    if (!tryDamageTarget(target, 12.0F, 2, KuramaBossAction.CYCLONE_CHARGE, origin, 1.6)) {
                        target.field_70172_ad = previousHurtResistantTime;
                    }
                }
            }
        }
    }

    /**
     * Tests whether a box touches the rupture ring. The ring is the horizontal band from radius -
     * 1.75 to radius + 1.75 around the origin, limited to heights origin - 3 to origin + 4, and
     * the safe lanes are cut out of it. For radius 10 the band runs from 8.25 to 11.75. A null
     * input, a negative radius or a non-finite radius never intersects.
     */
    static boolean ruptureRingIntersects(Vector3d origin, double radius, AxisAlignedBB bounds) {
        if (origin == null || bounds == null || !Double.isFinite(radius) || radius < 0.0
                || bounds.field_72337_e < origin.field_72448_b - 3.0 || bounds.field_72338_b > origin.field_72448_b + 4.0) return false;
        double inner = Math.max(0.0, radius - 1.75);
        double outer = radius + 1.75;
        double slope = Math.tan(0.12);
        // Each quadrant is folded into positive x and z. x0 and z0 are clamped at 0 so that a box
        // straddling an axis is measured from that axis.
        for (int signX : new int[] { -1, 1 }) for (int signZ : new int[] { -1, 1 }) {
            double x0 = Math.max(0.0, signX > 0 ? bounds.field_72340_a - origin.field_72450_a : origin.field_72450_a - bounds.field_72336_d);
            double x1 = signX > 0 ? bounds.field_72336_d - origin.field_72450_a : origin.field_72450_a - bounds.field_72340_a;
            double z0 = Math.max(0.0, signZ > 0 ? bounds.field_72339_c - origin.field_72449_c : origin.field_72449_c - bounds.field_72334_f);
            double z1 = signZ > 0 ? bounds.field_72334_f - origin.field_72449_c : origin.field_72449_c - bounds.field_72339_c;
            // A quick reject: the nearest corner lies past the outer edge, or the farthest corner
            // lies inside the inner edge.
            if (x1 < x0 || z1 < z0 || x0 * x0 + z0 * z0 > outer * outer || x1 * x1 + z1 * z1 < inner * inner) continue;
            List<Vector3d> polygon = new ArrayList<>();
            polygon.add(new Vector3d(x0, 0.0, z0)); polygon.add(new Vector3d(x1, 0.0, z0));
            polygon.add(new Vector3d(x1, 0.0, z1)); polygon.add(new Vector3d(x0, 0.0, z1));
            // Keeps only angles more than 0.12 rad from both axes, where tan(0.12) is about
            // 0.1206. This removes the same safe lanes that isCataclysmSafeLane tests for point
            // targets.
            polygon = clipRuptureWedge(clipRuptureWedge(polygon, -slope, 1.0), 1.0, -slope);
            if (polygon.isEmpty()) continue;
            // minimum is the squared distance from the origin to the nearest point of the clipped
            // polygon, using the closest point on each edge. maximum is the squared distance to
            // its farthest vertex. The polygon overlaps the band when the two ranges meet.
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = 0.0;
            for (int point = 0; point < polygon.size(); point++) {
                Vector3d a = polygon.get(point);
                Vector3d b = polygon.get((point + 1) % polygon.size());
                Vector3d edge = b.func_178788_d(a);
                double t = edge.func_189985_c() < 1.0e-12
                        ? 0.0 : MathHelper.func_151237_a(-a.func_72430_b(edge) / edge.func_189985_c(), 0.0, 1.0);
                minimum = Math.min(minimum, a.func_178787_e(edge.func_186678_a(t)).func_189985_c());
                maximum = Math.max(maximum, a.func_189985_c());
            }
            if (minimum <= outer * outer && maximum >= inner * inner) return true;
        }
        return false;
    }

    /**
     * Clips a convex polygon to the half-plane a*x + b*z > 1e-10. Points exactly on the line count
     * as outside, so a wedge edge through the origin is dropped. An empty polygon returns an empty
     * list.
     */
    private static List<Vector3d> clipRuptureWedge(List<Vector3d> polygon, double a, double b) {
        List<Vector3d> result = new ArrayList<>();
        for (int index = 0; index < polygon.size(); index++) {
            Vector3d previous = polygon.get((index + polygon.size() - 1) % polygon.size());
            Vector3d current = polygon.get(index);
            double p = a * previous.field_72450_a + b * previous.field_72449_c;
            double q = a * current.field_72450_a + b * current.field_72449_c;
            boolean previousInside = p > 1.0e-10;
            boolean currentInside = q > 1.0e-10;
            if (previousInside != currentInside) {
                // p and q differ in sign here, so p - q is never zero.
                result.add(previous.func_178787_e(current.func_178788_d(previous).func_186678_a(p / (p - q))));
            }
            if (currentInside) {
                result.add(current);
            }
        }
        return result;
    }

    /**
     * Safe lanes run along the four horizontal axes, within 0.12 radians on either side.
     */
    private static boolean isCataclysmSafeLane(double dx, double dz) {
        // Folds the angle to its distance from the nearest axis, between 0 and 45 degrees. The
        // double modulo keeps negative angles in range; -170 degrees gives 10. For dx = 10 and dz
        // = 1 the angle is about 5.7 degrees, under the 6.88-degree limit of 0.12 rad, so the
        // point is in a lane.
        double degrees = Math.toDegrees(Math.atan2(dz, dx));
        double fromAxis = Math.abs((((degrees + 45.0) % 90.0) + 90.0) % 90.0 - 45.0);
        return fromAxis <= Math.toDegrees(0.12);
    }

    private boolean tryDamageTarget(LivingEntity target, float damage, int maximumHits,
                                    KuramaBossAction action, Vector3d origin, double knockback) {
        if (target == null || action == null) return false;
        if (this.field_70170_p instanceof ServerWorld && JutsuAreaEffectRegistry.isAreaEffect(action.getSourceId())
                && DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld)this.field_70170_p, target, this)) return false;
        // Hits are capped per target UUID for the current action. The count rises only after the
        // target accepts the damage.
        int prior = this.actionHitCounts.containsKey(target.func_110124_au())
                ? this.actionHitCounts.get(target.func_110124_au()) : 0;
        if (!KuramaBossEncounterRules.acceptsCappedHit(prior, maximumHits)) return false;

        DamageSource source = ElementalJutsuDamage.kuramaAttack(action.getSourceId(), this);
        // When the hit is rejected, no count is added and no knockback is applied.
        if (!target.func_70097_a(source, KuramaBossTuning.scaleOutgoingDamage(damage))) return false;
        this.actionHitCounts.put(target.func_110124_au(), prior + 1);
        Vector3d away = target.func_213303_ch().func_178788_d(origin);
        // A target standing exactly at the origin is pushed along the boss's facing, which avoids
        // normalizing a zero vector.
        if (away.func_189985_c() < 1.0e-8) away = yawForward(this.field_70177_z);
        away = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c).func_72432_b();
        // Lift is capped at 0.75. knockback 1.1 gives 0.422 and 1.6 gives 0.532.
        target.func_70024_g(
                away.field_72450_a * knockback,
                Math.min(0.75, 0.18 + knockback * 0.22),
                away.field_72449_c * knockback);
        target.field_70133_I = true;
        return true;
    }

    private boolean isAreaImpactSuppressed(Vector3d origin, KuramaBossAction action) {
        return this.field_70170_p instanceof ServerWorld && action != null
                && JutsuAreaEffectRegistry.isAreaEffect(action.getSourceId())
                && DeepForestAreaControlSystem.isAreaImpactSuppressed((ServerWorld)this.field_70170_p, origin, action.getSourceId(), this);
    }

    private boolean fireEvent(int bit) {
        // Only bits 0 to 62 are accepted. Each bit fires once until the mask is cleared.
        if (bit < 0 || bit >= 63) throw new IllegalArgumentException("Kurama action event bit is out of range: " + bit + '.');
        long mask = 1L << bit;
        if ((this.actionEventMask & mask) != 0L) return false;
        this.actionEventMask |= mask; return true;
    }

    private boolean fireEventAtAuthoredTick(int bit, int runtimeElapsed, int authoredEventTick) {
        // The tick check runs first, so an early call does not use up the event.
        return KuramaBossTuning.hasReachedAuthoredTick(runtimeElapsed, authoredEventTick) && fireEvent(bit);
    }

    private void spawnShockwave(Vector3d origin, float radius, int duration, int seed) {
        if (this.field_70170_p instanceof ServerWorld)
            KuramaBossVfxEntity.spawn((ServerWorld)this.field_70170_p, 4, origin, origin.func_72441_c(0, 0.1, 0), radius, duration, seed, this);
    }

    private void fadeOwnedMode(int mode, int fadeTicks) {
        if (this.field_70170_p instanceof ServerWorld)
            KuramaBossVfxEntity.fadeOwnedMode((ServerWorld)this.field_70170_p, this, mode, fadeTicks);
    }

    /** Fades the warning effects that belong to the given action. */
    private void removeActionTelegraphs(KuramaBossAction action) {
        if (action == KuramaBossAction.POUNCE) {
            fadeOwnedMode(8, 4);
        } else if (action == KuramaBossAction.SKYFALL_CRUSH) {
            fadeOwnedMode(9, 4);
        } else if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            fadeOwnedMode(1, 4);
        } else if (action == KuramaBossAction.CATACLYSM) {
            fadeOwnedMode(3, 4);
        } else if (action == KuramaBossAction.ROAR) {
            fadeOwnedMode(14, 4);
        }
    }

    private void rebuildTailfallZones() {
        this.tailfallZones.clear(); this.tailfallZones.addAll(buildTailfallZones(getLockedTarget(), getVisualSeed()));
    }

    private void restorePendingActionVfx() {
        if (!this.pendingActionVfxRestore) {
            if (this.pendingTailfallWarningRestore) restorePendingTailfallWarnings();
            return;
        }
        // Off the server, the pending state is cleared without spawning anything.
        if (!(this.field_70170_p instanceof ServerWorld)) {
            this.pendingActionVfxRestore = false;
            this.restoredActionElapsed = 0;
            return;
        }
        KuramaBossAction action = getAction();
        // Start tick = world time - elapsed. For example, time 5000 with 30 elapsed gives 4970, so
        // the action resumes at the same point.
        this.field_70180_af.func_187227_b(
                ACTION_START_TICK,
                (int)this.field_70170_p.func_82737_E() - this.restoredActionElapsed);
        this.skipRestoredRootMotionTick = this.restoredActionElapsed > 0
                && isServerRootMotionAction(action);
        switch (action) {
            case POUNCE:
                restoreLandingWarning(8, 9.0F,
                        KuramaBossTuning.runtimeTicksForAuthored(35.0), 0);
                break;
            case SKYFALL_CRUSH:
                // The warning is only rebuilt while the landing tick is still negative.
                if ((int)this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK) < 0) {
                    restoreLandingWarning(9, 14.0F,
                            KuramaBossTuning.runtimeTicksForAuthored(90.0), 1);
                }
                break;
            case NINEFOLD_TAILFALL:
                restorePendingTailfallWarnings();
                break;
            case ROAR:
                restoreRoarWarning();
                break;
            case CATACLYSM:
                restoreCataclysmWarnings();
                break;
            case INTRO:
                restoreIntroEmergence();
                break;
            default:
                break;
        }
        // Cleared after the switch so that restoration runs only once.
        this.pendingActionVfxRestore = false;
        this.restoredActionElapsed = 0;
    }

    private void restoreIntroEmergence() {
        if (this.introComplete) return;
        int remaining = KuramaBossAction.INTRO.getRuntimeDurationTicks() - this.restoredActionElapsed;
        if (remaining <= 0) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        // Existing effects within 192 blocks are checked first, so a repeated restore never
        // duplicates a warning.
        if (hasMatchingOwnedVfx(existing, func_110124_au(), 13, this.actionOrigin, getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, 13, this.actionOrigin,
                this.actionOrigin.func_72441_c(0.0, 9.600000000000001, 0.0), 6.0F,
                remaining, getVisualSeed(), this);
    }

    private void restoreCataclysmWarnings() {
        final int[] ticks = {
                KuramaBossTuning.runtimeTicksForAuthored(64.0),
                KuramaBossTuning.runtimeTicksForAuthored(76.0),
                KuramaBossTuning.runtimeTicksForAuthored(86.0) };
        final float[] radii = { 5.0F, 9.0F, 13.0F };
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        UUID ownerId = func_110124_au();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        for (int i = 0; i < ticks.length; i++) {
            // The warning lasts exactly the ticks left until its impact.
            int remaining = ticks[i] - this.restoredActionElapsed;
            int seed = getVisualSeed() + i * 101;
            // Ring i uses event bit i. A ring whose impact has passed or already fired gets no
            // warning.
            if (remaining <= 0 || (this.actionEventMask & (1L << i)) != 0L) continue;
            if (hasMatchingOwnedVfx(existing, ownerId, 3, this.actionOrigin, seed)) continue;
            KuramaBossVfxEntity.spawn(serverWorld, 3, this.actionOrigin,
                    this.actionOrigin.func_72441_c(0, 0.1, 0), radii[i], remaining, seed, this);
        }
    }

    private void restoreRoarWarning() {
        int impactTick = KuramaBossTuning.runtimeTicksForAuthored(54.0);
        int remaining = impactTick - this.restoredActionElapsed;
        if (remaining <= 0 || (this.actionEventMask & 1L) != 0L) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        if (hasMatchingOwnedVfx(existing, func_110124_au(), 14,
                this.actionOrigin, getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, 14, this.actionOrigin,
                this.actionOrigin.func_72441_c(0, 0.1, 0), 13.0F,
                remaining, getVisualSeed(), this);
    }

    private void restoreLandingWarning(int mode, float radius, int impactTick, int eventBit) {
        int remaining = impactTick - this.restoredActionElapsed;
        if (remaining <= 0 || (this.actionEventMask & (1L << eventBit)) != 0L) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        // Landing warnings sit at the locked target, not at the action origin.
        Vector3d landing = getLockedTarget();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        if (hasMatchingOwnedVfx(existing, func_110124_au(), mode, landing,
                getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, mode, landing,
                landing.func_72441_c(0, 0.1, 0), radius, remaining,
                getVisualSeed(), this);
    }

    /**
     * Re-spawns the warnings of the tailfall zones whose impact has not happened yet, rebuilding the
     * zones first when they are incomplete.
     */
    private void restorePendingTailfallWarnings() {
        if (!this.pendingTailfallWarningRestore
                || !(this.field_70170_p instanceof ServerWorld)
                || getAction() != KuramaBossAction.NINEFOLD_TAILFALL) {
            this.pendingTailfallWarningRestore = false;
            return;
        }
        // Nine zones are required, one for each event bit 0 to 8. If a rebuild still does not give
        // nine, the restore is abandoned.
        if (this.tailfallZones.size() != 9) {
            rebuildTailfallZones();
            if (this.tailfallZones.size() != 9) {
                this.pendingTailfallWarningRestore = false;
                return;
            }
        }
        // Re-anchored from the tailfall elapsed count, which is kept separately from the general
        // action elapsed count.
        this.field_70180_af.func_187227_b(
                ACTION_START_TICK,
                (int)this.field_70170_p.func_82737_E() - this.restoredTailfallElapsed);

        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        UUID ownerId = func_110124_au();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        for (int i = 0; i < 9; i++) {
            int impactTick = tailfallImpactTick(i);
            int remaining = impactTick - this.restoredTailfallElapsed;
            long eventBit = 1L << i;
            if (remaining <= 0 || (this.actionEventMask & eventBit) != 0L) continue;
            Vector3d zone = this.tailfallZones.get(i);
            int seed = tailfallVisualSeed(getVisualSeed(), i);
            if (hasMatchingTailfallWarning(existing, ownerId, zone, seed)) continue;
            KuramaBossVfxEntity.spawn(
                    serverWorld, 1, zone, zone.func_72441_c(0, 0.1, 0),
                    2.35F, remaining, seed, this);
        }
        this.pendingTailfallWarningRestore = false;
    }

}
