package net.mcreator.iceeramen.entity.kurama;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
    private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Float> LOCKED_X = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> LOCKED_Y = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> LOCKED_Z = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> LOCKED_YAW = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Integer> SKYFALL_LANDING_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final String[] PHASE_NAMES = {"", "Kurama, the Nine-Tails", "Kurama, Calamity Unbound", "Kurama, Wrath Incarnate"};
    /**
     * The bar starts with the phase 1 name and color, matching what updateBossBarStyle sets for
     * phase 1.
     */
    private final ServerBossInfo bossInfo = new ServerBossInfo(new StringTextComponent(PHASE_NAMES[1]), BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
    private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
    private final Map<UUID, ThreatRecord> threat = new HashMap<>();
    private final Map<UUID, ReachabilityRecord> reachability = new HashMap<>();
    private final Map<String, Vector3d> previousSockets = new HashMap<>();
    private boolean returningToAnchor;
    private int phasePlayerCount = 1;
    private int pendingPhase;
    private int recoveryTicks;
    private int stuckTicks;
    private int nullPathTicks;
    private int noPathTicks;
    private int noProgressTicks;
    private int combatActivityTicks;
    private int pursuitStallTicks;
    private int plannedActionId = -1;
    private Vector3d previousTickPosition = Vector3d.field_186680_a;
    private boolean directSteeringActive;

    private static final class ThreatRecord {
        private double recent;
        private double total;
        private long lastDamageTick;
    }

    private static final class ReachabilityRecord {
        private final long checkedTick;
        private final Vector3d targetPosition;
        private final boolean reachable;

        private ReachabilityRecord(long checkedTick, Vector3d targetPosition, boolean reachable) {
            this.checkedTick = checkedTick;
            this.targetPosition = targetPosition;
            this.reachable = reachable;
        }
    }

    private void tickStuckState(@Nullable LivingEntity target) {
        if (plannedActionId >= 0) {
            // While an action is planned the counters are frozen and only recombined.
            // pursuitStallTicks is left out here and when not chasing, so it adds to stuckTicks
            // only during pursuit.
            stuckTicks = Math.max(combatActivityTicks, Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks)));
            return;
        }
        boolean expectsMovement = target != null && !getAction().isCombatAction()
            && recoveryTicks == 0 && plannedActionId < 0 && !returningToAnchor
            && surfaceDistanceTo(target) > 5.5D;
        if (!expectsMovement) {
            // Not chasing: let the path and progress counters decay.
            noPathTicks = Math.max(0, noPathTicks - 1);
            noProgressTicks = Math.max(0, noProgressTicks - 1);
            stuckTicks = Math.max(combatActivityTicks,
                Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks)));
            return;
        }
        // A missing path only counts while the navigator, not direct steering, drives movement.
        if (!directSteeringActive && func_70661_as().func_75500_f()) noPathTicks++;
        else noPathTicks = Math.max(0, noPathTicks - 1);
        // This compares squared distance, so 0.0025 means moving less than 0.05 blocks since the
        // previous tick. A moving tick removes 2 and a stalled tick adds 1, so moving every other
        // tick still drains the counter.
        if (func_213303_ch().func_72436_e(previousTickPosition) < 0.0025D) noProgressTicks++;
        else noProgressTicks = Math.max(0, noProgressTicks - 2);
        stuckTicks = Math.max(combatActivityTicks, Math.max(pursuitStallTicks,
            Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks))));
    }

    private void tickCooldowns() {
        Iterator<Map.Entry<KuramaBossAction, Integer>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<KuramaBossAction, Integer> entry = iterator.next();
            // A null entry counts as expired. A cooldown of 1 is removed on the next tick, and
            // getCooldown then reports 0.
            int reduced = entry.getValue() == null ? 0 : entry.getValue() - 1;
            if (reduced <= 0) iterator.remove(); else entry.setValue(reduced);
        }
        if (field_70173_aa % 100 == 0) {
            long now = field_70170_p.func_82737_E();
            for (Iterator<Map.Entry<UUID, ThreatRecord>> it = threat.entrySet().iterator(); it.hasNext();) {
                // This runs every 100 ticks, so recent threat shrinks to 65%: 100 becomes 65, then
                // 42.25. Totals are not decayed.
                ThreatRecord t = it.next().getValue(); t.recent *= 0.65D;
                // The record is dropped after more than 1,200 ticks without damage. Because this
                // is only checked every 100 ticks, removal can come up to 100 ticks late.
                if (now - t.lastDamageTick > 1_200L) it.remove();
            }
            // Route checks older than 200 ticks are dropped.
            for (Iterator<Map.Entry<UUID, ReachabilityRecord>> it = reachability.entrySet().iterator(); it.hasNext();) {
                // Expired checks are only removed on the 100-tick sweep, so a record can stay in
                // the map for up to about 300 ticks.
                if (now - it.next().getValue().checkedTick > 200L) it.remove();
            }
        }
    }

    public int getCooldown(KuramaBossAction action) {
        // An absent or negative stored value reads as 0.
        Integer value = cooldowns.get(action); return value == null ? 0 : Math.max(0, value);
    }

    private int snapshotEligiblePlayers() {
        // Outside a server world the count is always 1.
        if (!(field_70170_p instanceof ServerWorld)) return 1;
        int count = 0;
        for (ServerPlayerEntity player : ((ServerWorld) field_70170_p).func_217369_A()) {
            // 16,384 is 128 squared, so only players within 128 blocks count. Counting stops at 4,
            // so larger groups are treated as 4 before clamping.
            if (isEligibleTarget(player) && player.func_70068_e(this) <= 16_384.0D && ++count >= 4) break;
        }
        return KuramaBossEncounterRules.clampEligiblePlayerCount(count);
    }

    private void beginPhaseTransition(int nextPhase) {
        pendingPhase = KuramaBossEncounterRules.requirePhase(nextPhase);
        releaseGrabbedTarget();
        clearCombatCommitment();
        // Entering phase 2 plays ROAR, and every other phase plays CATACLYSM. The grab and combat
        // commitment are cleared first, so the transition starts from a free state.
        KuramaBossAction transition = nextPhase == 2 ? KuramaBossAction.ROAR : KuramaBossAction.CATACLYSM;
        startAction(transition, null, true);
    }

    private void finishPhaseTransition() {
        int next = KuramaBossEncounterRules.requirePhase(pendingPhase);
        pendingPhase = 0;
        // The phase is stored before the player snapshot and the health refill. updateBossBarStyle
        // then reads the new phase, so its name and color match, and a full bar shows progress 1.
        field_70180_af.func_187227_b(PHASE, next);
        phasePlayerCount = snapshotEligiblePlayers();
        // This refills health to the current maximum.
        func_70606_j(func_110138_aP());
        finishAction();
        updateBossBarStyle();
        KuramaWorldBossSystem.onManagedBossStateChanged(this);
    }

    private void updateBossBarStyle() {
        int phase = getPhase();
        // The phase must be 1 to 3. Index 0 is empty and other values would be out of bounds.
        bossInfo.func_186739_a(new StringTextComponent(PHASE_NAMES[phase]));
        bossInfo.func_186745_a(phase == 1 ? BossInfo.Color.YELLOW : phase == 2 ? BossInfo.Color.RED : BossInfo.Color.PURPLE);
        // The divisor is at least 1, so a zero maximum health cannot divide by zero. The fraction
        // is clamped to 0..1.
        bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()), 0.0F, 1.0F));
    }

    private void faceTarget(LivingEntity target) {
        float yaw = yawTo(func_213303_ch(), target.func_213303_ch(), field_70177_z);
        // Turning is capped at 15.6 degrees per tick. Body and head yaw are set to the same value
        // so they never lag behind.
        field_70177_z = limitAngle(field_70177_z, yaw, 15.6F);
        field_70761_aq = field_70177_z;
        field_70759_as = field_70177_z;
    }

    private static float limitAngle(float current, float target, float maximumChange) {
        // Wrapping the difference into -180..180 makes the turn take the short way. For example,
        // with current 170 and target -170, the difference is 20, which is limited to 15.6 and
        // gives 185.6. The result itself is not wrapped.
        float delta = MathHelper.func_76142_g(target - current);
        return current + MathHelper.func_76131_a(delta, -maximumChange, maximumChange);
    }

    private static float yawTo(Vector3d origin, Vector3d target, float fallback) {
        double x = target.field_72450_a - origin.field_72450_a;
        double z = target.field_72449_c - origin.field_72449_c;
        // When the horizontal offset is under 1e-4 blocks, the direction is undefined, so the
        // fallback yaw is kept. Otherwise the angle is converted from radians to degrees: a target
        // straight along +z gives 0, and one along +x gives -90.
        return x * x + z * z < 1.0e-8D ? fallback
            : (float) (MathHelper.func_181159_b(-x, z) * 57.2957763671875D);
    }

    private void setLockedTarget(Vector3d target, float yaw) {
        field_70180_af.func_187227_b(LOCKED_X, checkedFloat(target.field_72450_a));
        field_70180_af.func_187227_b(LOCKED_Y, checkedFloat(target.field_72448_b));
        field_70180_af.func_187227_b(LOCKED_Z, checkedFloat(target.field_72449_c));
        field_70180_af.func_187227_b(LOCKED_YAW, yaw);
    }

    private static float checkedFloat(double value) {
        // Clamping to the float range keeps the cast from producing infinity when the value is
        // very large.
        return (float) MathHelper.func_151237_a(value, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    private void tickCombatAction(KuramaBossAction action, int runtimeElapsed, @Nullable LivingEntity target) {
        int authoredElapsed = KuramaBossTuning.authoredTickFloor(runtimeElapsed);
        switch (action) {
            case CLAW_SWEEP:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 10)) field_70170_p.func_184148_a(null,
                    func_226277_ct_(), func_226278_cu_() + 1.0D, func_226281_cx_(),
                    SoundEvents.field_187730_dW, SoundCategory.HOSTILE, 2.0F, 0.62F);
                if (KuramaBossTuning.isInsideAuthoredWindow(runtimeElapsed, 10, 19)) {
                    damageSweptSocket("leftfingers", 2.625D, 18.0F, 1, action, 1.70D);
                    damageSweptSocket("rightfingers", 2.625D, 18.0F, 1, action, 1.70D);
                }
                break;
            case RENDING_BITE:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 10)) {
                    damageSweptSocket("lowerjaw", 3.375D, 12.0F, 2, action, 0.65D);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 1.6F, 0.78F);
                } else if (fireEventAtAuthoredTick(1, runtimeElapsed, 46)) {
                    damageSweptSocket("lowerjaw", 3.75D, 20.0F, 2, action, 1.0D);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 2.2F, 0.56F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 1.25F, 0.48F);
                    if (field_70170_p instanceof ServerWorld) LavaJutsuImpactNetwork.sendImpactShake(
                        field_70170_p, getMouthSocketWorld(0.0F), 16.0D, 0.12F, 3, getVisualSeed() ^ 0x524950);
                }
                else previousSockets.put("lowerjaw", getSocketWorld("lowerjaw", 0.0F));
                break;
            case PREDATORS_JUDGMENT:
                tickExecution(runtimeElapsed, authoredElapsed, target);
                break;
            case NINEFOLD_TAILFALL:
                tickTailfall(runtimeElapsed);
                break;
            case SKYFALL_CRUSH:
                tickSkyfall(runtimeElapsed, authoredElapsed);
                break;
            case TAILED_BEAST_BOMB:
                tickBomb(runtimeElapsed, authoredElapsed, target);
                break;
            case CYCLONE_CHARGE:
                if (KuramaBossTuning.isInsideAuthoredWindow(runtimeElapsed, 10, 50)) damageSweptBody(
                    4.96875D, 15.0F, 1, action, 1.45D);
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 50)) {
                    damageCycloneFinalBurst();
                    if (field_70170_p instanceof ServerWorld) {
                        ServerWorld serverWorld = (ServerWorld)field_70170_p;
                        Vector3d origin = func_213303_ch();
                        KuramaBossVfxEntity.spawn(serverWorld, 10, origin, origin.func_72441_c(0.0D, 0.1D, 0.0D),
                            7.0F, 24, getVisualSeed(), this);
                        LavaJutsuImpactNetwork.sendImpactShake(serverWorld, origin, 30.0D, 0.35F, 7,
                            getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 2.0F, 0.72F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 1.0D, func_226281_cx_(),
                        SoundEvents.field_187730_dW, SoundCategory.HOSTILE, 2.0F, 0.54F);
                }
                break;
            case CATACLYSM:
                // These are separate if statements, not else-if, so the three rings at 64, 76 and
                // 86 ticks (radii 5, 9 and 13) are each checked independently every tick.
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 64)) { damageRuptureRing(5.0D, action); spawnCataclysmRupture(0, 5.0D); }
                if (fireEventAtAuthoredTick(1, runtimeElapsed, 76)) { damageRuptureRing(9.0D, action); spawnCataclysmRupture(1, 9.0D); }
                if (fireEventAtAuthoredTick(2, runtimeElapsed, 86)) { damageRuptureRing(13.0D, action); spawnCataclysmRupture(2, 13.0D); }
                break;
            case POUNCE:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 35)) {
                    fadeOwnedMode(8, 4);
                    spawnShockwave(func_213303_ch(), 9.0F, 24, getVisualSeed());
                    damageRadius(func_213303_ch(), 9.0D, 30.0F, 15.0F, action, 1, 1.80D);
                    if (field_70170_p instanceof ServerWorld) {
                        LavaJutsuImpactNetwork.sendImpactShake(field_70170_p, func_213303_ch(), 28.0D, 0.28F,
                            6, getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 2.4F, 0.72F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_219648_fh, SoundCategory.HOSTILE, 2.6F, 0.54F);
                }
                break;
            case ROAR:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 54)) {
                    fadeOwnedMode(14, 4);
                    damageRadius(func_213303_ch(), 13.0D, 8.0F, 8.0F, action, 1, 2.35D);
                    if (field_70170_p instanceof ServerWorld) {
                        ServerWorld serverWorld = (ServerWorld)field_70170_p;
                        Vector3d origin = func_213303_ch();
                        KuramaBossVfxEntity.spawn(serverWorld, 6, origin,
                            origin.func_178787_e(yawForward(getLockedFacing())), 13.0F, 28, getVisualSeed(), this);
                        LavaJutsuImpactNetwork.sendImpactShake(serverWorld, origin, 42.0D, 0.55F, 12, getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_219650_fj, SoundCategory.HOSTILE, 3.4F, 0.48F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187525_aO, SoundCategory.HOSTILE, 2.2F, 0.62F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.25F, 0.52F);
                }
                break;
            default:
                break;
        }
    }

    private void tickBomb(int runtimeElapsed, int authoredElapsed, @Nullable LivingEntity target) {
        // Until authored tick 18 the aim follows the target, at 55% of its height, as long as the
        // target stays eligible. After that, the locked point stays fixed.
        if (authoredElapsed < 18 && target != null && isEligibleTarget(target)) {
            Vector3d lock = target.func_213303_ch().func_72441_c(0.0D,
                target.func_213302_cg() * 0.55D, 0.0D);
            setLockedTarget(lock, yawTo(func_213303_ch(), lock, field_70177_z));
        }
        if (fireEventAtAuthoredTick(0, runtimeElapsed, 18)) {
            // The yaw snaps to the locked facing instead of turning gradually, so the bomb leaves
            // along the committed direction.
            field_70177_z = getLockedFacing();
            field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                SoundEvents.field_187525_aO, SoundCategory.HOSTILE, 2.4F, 0.72F);
        }
        if (fireEventAtAuthoredTick(1, runtimeElapsed, 26) && field_70170_p instanceof ServerWorld) {
            Vector3d origin = getMouthSocketWorld(0.0F);
            Vector3d direction = getLockedTarget().func_178788_d(origin);
            // If the locked point sits on the mouth, the direction would be zero length. Forward
            // along the locked facing is used instead, so normalizing is always done on a non-zero
            // vector.
            if (direction.func_189985_c() < 1.0e-8D) direction = yawForward(getLockedFacing());
            TailedBeastBombEntity.launch((ServerWorld) field_70170_p, this, origin,
                direction.func_72432_b(), getVisualSeed());
        }
    }
    /** Lands the skyfall once grounded (or by authored tick 90) and plays the landing impact. */
    private void tickSkyfall(int runtimeElapsed, int authoredElapsed) {
        if (KuramaBossTuning.hasReachedAuthoredTick(runtimeElapsed, 60)) fireEvent(0);
        // A negative landing tick means the boss has not landed yet. Storing the tick makes the
        // landing happen only once. It waits until at least tick 65 and then lands on ground
        // contact, or is forced to land at tick 90.
        if (field_70180_af.func_187225_a(SKYFALL_LANDING_TICK).intValue() < 0
                && authoredElapsed >= 65 && (field_70122_E || authoredElapsed >= 90)) {
            field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, runtimeElapsed);
            // Motion is zeroed so the boss does not slide after impact.
            func_213317_d(Vector3d.field_186680_a);
            if (fireEvent(1)) {
                fadeOwnedMode(9, 4);
                spawnShockwave(func_213303_ch(), 14.0F, 30, getVisualSeed());
                damageRadius(func_213303_ch(), 14.0D, 32.0F, 16.0F, KuramaBossAction.SKYFALL_CRUSH,
                    1, 2.10D);
                if (field_70170_p instanceof ServerWorld) {
                    LavaJutsuImpactNetwork.sendImpactShake(field_70170_p, func_213303_ch(), 36.0D,
                        0.65F, 10, getVisualSeed());
                }
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 3.5F, 0.62F);
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_219648_fh, SoundCategory.HOSTILE, 3.0F, 0.46F);
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_187523_aM, SoundCategory.HOSTILE, 1.6F, 0.72F);
            }
        }
    }

}
