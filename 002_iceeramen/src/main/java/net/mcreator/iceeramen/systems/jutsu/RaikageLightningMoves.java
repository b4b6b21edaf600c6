/*
 * Runs two melee moves for shinobi NPCs on the server: a charging lariat and a forward-arc hand
 * slash. Each works as a per-NPC state machine driven by the living-update event. A cast method
 * checks readiness through free() plus a range test, stores a Lariat or Chop keyed by the NPC in a
 * weak map, and raises the cast cooldown. Each later update of that NPC reads its entry, steers
 * and moves it, runs the hit tests, and finally removes the entry through endLariat or endChop.
 * While an entry exists, onLivingAttack cancels the NPC's other attacks and onLivingFall cancels a
 * lariat NPC's fall damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RaikageLightningMoves {

    // The Lariat: after a planted lock he dashes a fixed distance along the locked
    // heading. The hit test is a swept capsule (segment distance), so the dash
    // itself connects; running into a wall ends the dash and stuns him.
    public static final String LARIAT_ID = "npc_lariat";
    public static final String CHOP_ID = "npc_lightning_oppression_horizontal";

    public static final int LARIAT_PLANT_TICKS = 10;
    public static final int LARIAT_LOCK_TICKS = 3;
    /**
     * Horizontal distance band checked by canLariat; the minimum is also the shortest dash
     * runLength can return.
     */
    public static final double LARIAT_MIN_RANGE = 5.0;
    public static final double LARIAT_MAX_RANGE = 16.0;
    public static final double LARIAT_MAX_HEIGHT = 2.5;
    public static final double LARIAT_SPEED = 1.25;
    public static final double LARIAT_CARRY = 4.0;
    /**
     * Upper clamp on the dash length, so a target at the 16-block maximum gives a 20-block run of
     * 16 ticks at LARIAT_SPEED.
     */
    public static final double LARIAT_MAX_RUN = 20.0;
    /**
     * Swept-capsule tolerance; sweepReaches adds half the target's width to it.
     */
    public static final double LARIAT_HIT_RADIUS = 0.9;
    public static final float LARIAT_DAMAGE = 9f;
    public static final double LARIAT_KNOCK_AWAY = 1.15;
    public static final double LARIAT_KNOCK_UP = 0.42;
    public static final int LARIAT_WALL_STUN_TICKS = 20;
    public static final int LARIAT_COOLDOWN_TICKS = 180;
    public static final int LARIAT_RECOVERY_TICKS = 16;

    // The 手刀 Horizontal Oppression hand-slash.
    public static final int CHOP_STRIKE_TICK = 9;
    public static final int CHOP_TOTAL_TICKS = 16;
    public static final double CHOP_RANGE = 3.2;
    public static final double CHOP_ARC_DEGREES = 140.0;
    public static final float CHOP_DAMAGE = 7f;
    public static final double CHOP_KNOCK_SIDE = 1.2;
    public static final double CHOP_KNOCK_UP = 0.36;
    public static final int CHOP_COOLDOWN_TICKS = 70;

    private static final ResourceLocation SPARK_SOUND = new ResourceLocation("iceeramen", "espark1");
    private static final ResourceLocation IMPACT_SOUND = new ResourceLocation("iceeramen", "chidori_impact");

    /**
     * At most one entry per NPC per map, since put replaces any older entry; weak keys let a
     * discarded NPC drop out without an explicit remove.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Lariat> LARIATS = new WeakHashMap<>();
    private static final Map<ShinobiNpcEntity.CustomEntity, Chop> CHOPS = new WeakHashMap<>();

    // The lariat's and the slash's own damage must not be cancelled by the
    // LivingAttackEvent handler below, which blocks other attacks from acting NPCs.
    private static boolean applyingStrike;

    private RaikageLightningMoves() {
    }

    private static final class Lariat {
        final UUID target;
        final long start;
        /**
         * The NPC's own step height at cast time, restored by endLariat after the run raises it to
         * 1.1.
         */
        final float stepHeight;
        @Nullable
        final StoryKitPose.PoseEntity pose;
        @Nullable RaikageLariatVfx.LariatVfxEntity vfx;
        /**
         * Unit horizontal direction of the dash; retargeted during the early plant ticks and then
         * held for the whole run.
         */
        double headingX;
        double headingZ;
        // Dash length; fixed once the run starts so he does not chase a moving target.
        double runLength;
        /**
         * Horizontal distance actually covered, summed tick by tick from lastPosition; compared
         * with runLength to finish and with 0.5 to ignore a wall stop on the first step.
         */
        double ran;
        boolean running;
        net.minecraft.util.math.vector.Vector3d lastPosition;
        /**
         * UUIDs already struck on this dash, so each entity is damaged at most once per lariat
         * even though sweeps repeat every tick.
         */
        final Set<UUID> hit = new HashSet<>();

        Lariat(UUID target, long start, float stepHeight, @Nullable StoryKitPose.PoseEntity pose,
                net.minecraft.util.math.vector.Vector3d position) {
            this.target = target;
            this.start = start;
            this.stepHeight = stepHeight;
            this.pose = pose;
            this.lastPosition = position;
        }
    }

    private static final class Chop {
        final UUID target;
        final long start;
        @Nullable final StoryKitPose.PoseEntity pose;
        /**
         * Set once at the strike tick so strikeChop runs only once and a later root no longer
         * aborts the move.
         */
        boolean struck;

        Chop(UUID target, long start, @Nullable StoryKitPose.PoseEntity pose) {
            this.target = target;
            this.start = start;
            this.pose = pose;
        }
    }

    /** Running distance for a target at the given range: close the gap plus carry him on. */
    public static double runLength(double distance) {
        // Target range plus the 4-block carry, clamped to [5, 20]. For example, 3 gives 7, 8 gives
        // 12, and 18 gives 20.
        return net.minecraft.util.math.MathHelper.func_151237_a(distance + LARIAT_CARRY, LARIAT_MIN_RANGE,
                LARIAT_MAX_RUN);
    }

    /**
     * Dash ticks at 1.25 blocks per tick, rounded up. For example, range 8 gives run 12 and
     * ceil(9.6) = 10 ticks; castLariat uses this to size the cooldown.
     */
    public static int runTicks(double distance) {
        return (int) Math.ceil(runLength(distance) / LARIAT_SPEED);
    }

    /** Does the swept shoulder segment reach the target's body capsule? */
    public static boolean sweepReaches(net.minecraft.util.math.vector.Vector3d from, net.minecraft.util.math.vector.Vector3d to,
            net.minecraft.util.math.vector.Vector3d feet, double height, double width) {
        // The body capsule runs from 0.15 above the feet to 0.15 below the top, never below 0.15,
        // so very short targets collapse to a point.
        double head = Math.max(0.15, height - 0.15);
        double d = FangOverFangDrill.segmentDistance(from, to, feet.func_72441_c(0.0, 0.15, 0.0),
                feet.func_72441_c(0.0, head, 0.0));
        // For a target 0.6 wide, the shoulder segment must pass within 0.9 + 0.3 = 1.2 blocks of
        // the capsule axis.
        return d <= LARIAT_HIT_RADIUS + width * 0.5;
    }

    /** The chop's front-arc test: inside the forward cone of the slash. */
    public static boolean chopReaches(double facingX, double facingZ, double toTargetX, double toTargetZ, double width) {
        double dist = Math.sqrt(toTargetX * toTargetX + toTargetZ * toTargetZ);
        // Range grows with target width; a 0.6-wide target is reached out to 3.5 blocks.
        if (dist > CHOP_RANGE + width * 0.5) {
            return false;
        }
        // Anything closer than 0.6 is struck regardless of angle, since the direction to it is
        // unreliable.
        if (dist < 0.6) {
            return true;
        }
        double flen = Math.sqrt(facingX * facingX + facingZ * facingZ);
        // A zero facing vector cannot define a cone, so everything in range counts.
        if (flen < 1.0E-6) {
            return true;
        }
        double cos = (facingX * toTargetX + facingZ * toTargetZ) / (flen * dist);
        // Half the 140° arc is 70°, so the target must lie within 70° of the facing on either
        // side.
        return cos >= Math.cos(Math.toRadians(CHOP_ARC_DEGREES * 0.5));
    }

    /** Right-hand horizontal of the facing, for the slash's sideways knockback. */
    public static net.minecraft.util.math.vector.Vector3d rightOf(double facingX, double facingZ) {
        // Rotates the normalised facing a quarter turn; facing (0, 1) gives (-1, 0, 0). The 1.0E-6
        // floor avoids dividing by zero.
        double len = Math.max(1.0E-6, Math.sqrt(facingX * facingX + facingZ * facingZ));
        return new net.minecraft.util.math.vector.Vector3d(-facingZ / len, 0.0, facingX / len);
    }

    public static float lariatDamage(float levelScale) {
        // Level scale only raises damage: scale 0.5 still gives 9, while 1.5 gives 13.5.
        return LARIAT_DAMAGE * Math.max(1f, levelScale);
    }

    public static float chopDamage(float levelScale) {
        return CHOP_DAMAGE * Math.max(1f, levelScale);
    }

    public static boolean isActing(@Nullable LivingEntity npc) {
        return npc instanceof ShinobiNpcEntity.CustomEntity
                && (LARIATS.containsKey(npc) || CHOPS.containsKey(npc));
    }

    /**
     * Same test as isActing without the instanceof check, for callers in this package that already
     * hold the concrete NPC type.
     */
    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        return LARIATS.containsKey(npc) || CHOPS.containsKey(npc);
    }

    private static boolean free(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Shared precondition for both moves: both entities in the same server world, both passing
        // func_70089_S, the NPC not already acting, attached to a fight, not scripted, not rooted
        // or silenced, and failing both func_184218_aH and func_70090_H.
        return npc != null && target != null && npc.field_70170_p instanceof ServerWorld
                && npc.func_70089_S() && target.func_70089_S() && target.field_70170_p == npc.field_70170_p
                && !isActing(npc)
                && NpcFightRuntime.isAttached(npc)
                && !StoryKitMoves.isScripted(npc)
                && !npc.func_184218_aH() && !npc.func_70090_H()
                && !CombatControlStatusSystem.isMovementRooted(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc);
    }

    // ---- Lariat --------------------------------------------------------------------

    /**
     * Mid range, npc grounded, small height difference and a clear line of sight.
     */
    public static boolean canLariat(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Adds the func_233570_aj_ requirement on the NPC; the chop does not require it.
        if (!free(npc, target) || !npc.func_233570_aj_()) {
            return false;
        }
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // For example, a target 10 blocks away and 1 block higher passes if visible, while one 4
        // blocks away is too close and is left to the chop.
        return dist >= LARIAT_MIN_RANGE && dist <= LARIAT_MAX_RANGE
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= LARIAT_MAX_HEIGHT
                && npc.func_70685_l(target);
    }

    public static boolean castLariat(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canLariat(npc, target)) {
            return false;
        }
        StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 1);
        // The start tick becomes the zero of the age counter in tickLariat, and the current
        // position seeds lastPosition for the first movement measurement.
        Lariat lariat = new Lariat(target.func_110124_au(), npc.field_70170_p.func_82737_E(), npc.field_70138_W, pose,
                npc.func_213303_ch());
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        // The 1.0E-4 floor only guards the division; canLariat already ensures at least 5 blocks
        // here.
        double len = Math.max(1.0E-4, Math.sqrt(dx * dx + dz * dz));
        lariat.headingX = dx / len;
        lariat.headingZ = dz / len;
        lariat.runLength = runLength(len);
        lariat.vfx = RaikageLariatVfx.startCharge(npc);
        // Registered before the animation cancel and cooldown so the NPC already counts as acting
        // for anything those calls trigger.
        LARIATS.put(npc, lariat);
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // Covers plant, run and a 4-tick margin. For example, range 8 gives 10 + 10 + 4 = 24
        // ticks, and a longer existing cooldown is kept.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(),
                LARIAT_PLANT_TICKS + runTicks(len) + 4));
        NpcFightRuntime.bark(npc, "lariat");
        net.minecraft.util.math.vector.Vector3d chest = npc.func_213303_ch().func_72441_c(0.0, 1.3, 0.0);
        sound(npc, SPARK_SOUND, chest, 1.0f, 0.8f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187752_dd, chest, 0.35f, 1.7f);
        return true;
    }

    private static void tickLariat(ShinobiNpcEntity.CustomEntity npc, Lariat lariat) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // Ticks since cast; game time is used rather than a counter, so the move always ends by
        // age 70 even if updates are skipped.
        int age = (int) (world.func_82737_E() - lariat.start);
        // The target is looked up by UUID every tick and treated as null when missing, failing
        // func_70089_S, or in another world; the move carries on without it.
        Entity targetEntity = world.func_217461_a(lariat.target);
        LivingEntity target = targetEntity instanceof LivingEntity && targetEntity.func_70089_S() && targetEntity.field_70170_p == world
                ? (LivingEntity) targetEntity : null;

        // Any of these aborts the move at whatever stage it has reached, with normal recovery and
        // no wall stun.
        if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
                || CombatControlStatusSystem.isMovementRooted(npc)
                || npc.func_70090_H() || age > 70) {
            endLariat(npc, lariat, LARIAT_RECOVERY_TICKS);
            return;
        }
        // Navigation is cleared every tick so pathfinding cannot fight the scripted velocity.
        npc.func_70661_as().func_75499_g();

        if (!lariat.running) {
            // Planted lock: stands still (no upward motion) while aiming at the target.
            npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
            // The heading keeps following the target for ages 0 to 6 (LOCK_TICKS + 4 = 7 is
            // exclusive) and is frozen afterwards. A target closer than 0.001 keeps the previous
            // heading.
            if (target != null && age < LARIAT_LOCK_TICKS + 4) {
                double dx = target.func_226277_ct_() - npc.func_226277_ct_();
                double dz = target.func_226281_cx_() - npc.func_226281_cx_();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.001) {
                    lariat.headingX = dx / len;
                    lariat.headingZ = dz / len;
                    lariat.runLength = runLength(len);
                }
            }
            faceHeading(npc, lariat.headingX, lariat.headingZ);
            // The single charge cue fires at age 5.
            if (age == LARIAT_LOCK_TICKS + 2) {
                sound(npc, SPARK_SOUND, npc.func_213303_ch().func_72441_c(0.0, 1.4, 0.0), 0.9f, 1.15f);
            }
            // The run begins at age 10. That tick only switches state, resets lastPosition and
            // raises step height; the first velocity is set on the next tick.
            if (age < LARIAT_PLANT_TICKS) {
                return;
            }
            lariat.running = true;
            lariat.lastPosition = npc.func_213303_ch();
            npc.field_70138_W = 1.1f;  // barreling over rubble instead of climbing it
            RaikageLariatVfx.run(lariat.vfx, npc.func_213303_ch(), lariat.headingX, lariat.headingZ);
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW,
                    npc.func_213303_ch().func_72441_c(0.0, 1.0, 0.0), 0.7f, 0.7f);
            return;
        }

        // ---- Running: a fixed-length dash that strikes and carries through. ----
        net.minecraft.util.math.vector.Vector3d position = npc.func_213303_ch();
        // The displacement actually achieved since the previous tick. Only its horizontal part
        // feeds ran, so falling or stepping up does not shorten the dash.
        net.minecraft.util.math.vector.Vector3d moved = position.func_178788_d(lariat.lastPosition);
        lariat.ran += Math.sqrt(moved.field_72450_a * moved.field_72450_a + moved.field_72449_c * moved.field_72449_c);
        // The sweep covers last tick's real movement before the wall and length checks, so a
        // target struck on the same tick he hits a wall still takes the hit.
        sweepLariat(npc, lariat, lariat.lastPosition, position);
        if (!LARIATS.containsKey(npc)) {
            return; // the lariat ended during the strike
        }
        // Velocity requested for this tick at full dash speed.
        net.minecraft.util.math.vector.Vector3d asked = new net.minecraft.util.math.vector.Vector3d(
                lariat.headingX * LARIAT_SPEED, 0.0, lariat.headingZ * LARIAT_SPEED);
        lariat.lastPosition = position;
        // The 0.5 threshold ignores a stall on the first running tick, before any speed has been
        // reached.
        boolean walled = lariat.ran > 0.5 && (npc.field_70123_F
                // A glancing wall can leave the collision flag false while he was
                // really stopped: he moved less than he asked for.
                || FangOverFangDrill.wallStopped(asked, moved));
        if (walled) {
            // Hit a wall: find the wall face for the impact effects.
            net.minecraft.util.math.vector.Vector3d chest = position.func_72441_c(0.0, 1.1, 0.0);
            // Fallback impact point 0.6 ahead of the chest, used when the ray below does not find
            // a suitable face.
            net.minecraft.util.math.vector.Vector3d wall = chest.func_72441_c(lariat.headingX * 0.6, 0.0,
                    lariat.headingZ * 0.6);
            double intoX = lariat.headingX;
            double intoZ = lariat.headingZ;
            // A 1.6-block ray from the chest along the heading finds the block actually hit,
            // ignoring fluids.
            net.minecraft.util.math.BlockRayTraceResult face = world.func_217299_a(new net.minecraft.util.math.RayTraceContext(chest,
                    chest.func_72441_c(lariat.headingX * 1.6, 0.0, lariat.headingZ * 1.6),
                    net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER,
                    net.minecraft.util.math.RayTraceContext.FluidMode.NONE, npc));
            if (face.func_216346_c() == net.minecraft.util.math.RayTraceResult.Type.BLOCK
                    && face.func_216354_b().func_176740_k().func_176722_c()) {
                wall = face.func_216347_e(); // the actual face hit
                // The into-wall direction comes from the negated face normal rather than the
                // heading, so a glancing hit aims its effects square into the face.
                intoX = -face.func_216354_b().func_82601_c();
                intoZ = -face.func_216354_b().func_82599_e();
            }
            RaikageLariatVfx.spawnWall(npc, wall, position.field_72448_b, intoX, intoZ);
            RaikageLariatVfx.end(lariat.vfx, false);
            sound(npc, IMPACT_SOUND, wall, 0.9f, 0.75f);
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, wall, 1.0f, 0.6f);
            // One seed per impact, shared by every viewer, so all of them get the same shake
            // pattern.
            int shakeSeed = npc.func_70681_au().nextInt();
            for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
                JutsuCameraShake.sendTo(npc.field_70170_p, viewer, wall, 12.0, 0.5f, 7, shakeSeed);
            }
            // Running into the wall stuns him briefly.
            CombatControlStatusSystem.rootAndSilence(npc, LARIAT_WALL_STUN_TICKS, position);
            // Recovery after a wall is 16 + 8 = 24 ticks, on top of the 20-tick root and silence.
            endLariat(npc, lariat, LARIAT_RECOVERY_TICKS + 8);
            return;
        }
        if (lariat.ran >= lariat.runLength) {
            // Ran the full length.
            endLariat(npc, lariat, LARIAT_RECOVERY_TICKS);
            return;
        }
        // The requested velocity takes effect on the next tick's movement and is measured then.
        // Vertical speed is capped at zero so the dash never lifts him, while falling continues.
        npc.func_213293_j(asked.field_72450_a, Math.min(npc.func_213322_ci().field_72448_b, 0.0), asked.field_72449_c);
        npc.field_70133_I = true;
        // Fall distance is reset each running tick; onLivingFall also cancels the fall while the
        // entry exists.
        npc.field_70143_R = 0.0f;
        faceHeading(npc, lariat.headingX, lariat.headingZ);
    }

    private static void sweepLariat(ShinobiNpcEntity.CustomEntity npc, Lariat lariat,
            net.minecraft.util.math.vector.Vector3d fromFeet, net.minecraft.util.math.vector.Vector3d toFeet) {
        // The segment sits at 60% of the NPC's height, and its end is pushed 0.5 ahead so the
        // shoulder leads the body.
        net.minecraft.util.math.vector.Vector3d from = fromFeet.func_72441_c(0.0, npc.func_213302_cg() * 0.6, 0.0);
        net.minecraft.util.math.vector.Vector3d to = toFeet.func_72441_c(0.0, npc.func_213302_cg() * 0.6, 0.0)
                .func_72441_c(lariat.headingX * 0.5, 0.0, lariat.headingZ * 0.5); // shoulder out front
        // A coarse box query, 2.4 larger than the segment bounds on every side; sweepReaches then
        // does the exact capsule test.
        net.minecraft.util.math.AxisAlignedBB box = new net.minecraft.util.math.AxisAlignedBB(from, to).func_186662_g(2.4);
        java.util.List<LivingEntity> entities = npc.field_70170_p.func_175647_a(LivingEntity.class, box,
                living -> living != npc && living.func_70089_S());
        for (LivingEntity living : entities) {
            if (lariat.hit.contains(living.func_110124_au()) || !sweepReaches(from, to,
                    living.func_213303_ch(), living.func_213302_cg(), living.func_213311_cf())
                    || !YugitoMouseHairball.legalHit(npc, living)) {
                continue;
            }
            // The UUID is recorded before the attack so a missed attack still uses up this
            // entity's one hit for the dash.
            lariat.hit.add(living.func_110124_au());
            strikeLariat(npc, lariat, living);
        }
    }

    private static void strikeLariat(ShinobiNpcEntity.CustomEntity npc, Lariat lariat, LivingEntity living) {
        // Clear hurt immunity so an earlier hit does not swallow this one; it is
        // restored if the attack does not land.
        int savedHurt = living.field_70172_ad;
        // Per the comment above, hurt immunity is zeroed so the strike can land, then restored
        // only when the attack reports no hit.
        living.field_70172_ad = 0;
        applyingStrike = true;
        boolean hit;
        try {
            hit = ShinobiDamageFeedbackAttribution.attack(npc, living,
                    net.minecraft.util.DamageSource.func_76358_a(npc),
                    lariatDamage(NpcJutsuCaster.levelScale(npc)));
        } finally {
            applyingStrike = false;
        }
        net.minecraft.util.math.vector.Vector3d center = living.func_213303_ch().func_72441_c(0.0,
                living.func_213302_cg() * 0.55, 0.0);
        if (!hit) {
            living.field_70172_ad = savedHurt;
            // A failed attack plays only a sound: no knockback and no impact effects.
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, center, 1.0f, 0.8f);
            return;
        }
        // Keeps 20% of the victim's horizontal velocity, drops the vertical part, then adds the
        // dash push. For example, heading (1, 0) and prior velocity (0.5, -0.1, 0) give (1.25,
        // 0.42, 0).
        living.func_213317_d(living.func_213322_ci().func_216372_d(0.2, 0.0, 0.2)
                .func_72441_c(lariat.headingX * LARIAT_KNOCK_AWAY, LARIAT_KNOCK_UP, lariat.headingZ * LARIAT_KNOCK_AWAY));
        living.field_70133_I = true;

        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) npc.field_70170_p;
        int seed = npc.func_70681_au().nextInt();
        net.minecraft.util.math.vector.Vector3d feet = new net.minecraft.util.math.vector.Vector3d(living.func_226277_ct_(),
                lariatGround(world, living), living.func_226281_cx_());
        RaikageLariatVfx.spawnHit(npc, center, feet.field_72448_b, lariat.headingX, lariat.headingZ, living);
        RaikageLariatVfx.flare(lariat.vfx);
        sound(npc, IMPACT_SOUND, center, 1.0f, 0.9f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, center, 1.0f, 0.7f);
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuCameraShake.sendTo(npc.field_70170_p, viewer, center, 12.0, 0.6f, 8, seed);
        }
    }

    /** Ground height under a target for the hit effect — he may already be airborne. */
    private static double lariatGround(net.minecraft.world.server.ServerWorld world, LivingEntity living) {
        net.minecraft.util.math.vector.Vector3d feet = living.func_213303_ch();
        if (living.func_233570_aj_()) {
            return feet.field_72448_b;
        }
        // Casts 3.6 blocks down from just above the feet, ignoring fluids.
        net.minecraft.util.math.BlockRayTraceResult down = world.func_217299_a(new net.minecraft.util.math.RayTraceContext(
                feet.func_72441_c(0.0, 0.1, 0.0), feet.func_72441_c(0.0, -3.5, 0.0),
                net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER,
                net.minecraft.util.math.RayTraceContext.FluidMode.NONE, living));
        return down.func_216346_c() == net.minecraft.util.math.RayTraceResult.Type.BLOCK
                ? down.func_216347_e().field_72448_b : feet.field_72448_b - 8.0;
    }

    private static void endLariat(ShinobiNpcEntity.CustomEntity npc, Lariat lariat, int recovery) {
        // The entry is removed first, so tickLariat's containsKey check sees the end and the
        // attack and fall handlers stop treating him as acting.
        LARIATS.remove(npc);
        npc.field_70138_W = lariat.stepHeight;
        npc.field_70143_R = 0.0f;
        if (lariat.running) {
            net.minecraft.util.math.vector.Vector3d motion = npc.func_213322_ci();
            // Only an ended run damps horizontal momentum to 20% and drops any upward speed; an
            // abort during the plant leaves motion as is.
            npc.func_213293_j(motion.field_72450_a * 0.2, Math.min(0.0, motion.field_72448_b), motion.field_72449_c * 0.2);
            npc.field_70133_I = true;
        }
        // The flag passed to the effect's end is true only for a run that ends with the NPC
        // passing both func_70089_S and func_233570_aj_.
        RaikageLariatVfx.end(lariat.vfx, lariat.running && npc.func_70089_S() && npc.func_233570_aj_());
        if (lariat.pose != null && lariat.pose.func_70089_S()) {
            lariat.pose.end();
        }
        // Only raises the cooldown, so the longer cooldown set at cast time is not shortened.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), recovery));
    }

    // ---- Horizontal Oppression -----------------------------------------------------

    public static boolean canChop(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!free(npc, target)) {
            return false;
        }
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        // A squared horizontal distance of 12.96 is a radius of 3.6, and the height difference is
        // limited to 1.8. strikeChop itself uses its own width-based range and a 2.0 height limit.
        return dx * dx + dz * dz <= 12.96
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= 1.8
                && npc.func_70685_l(target);
    }

    public static boolean castChop(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canChop(npc, target)) {
            return false;
        }
        // Pose variant 2 belongs to the slash; the lariat uses variant 1.
        StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 2);
        CHOPS.put(npc, new Chop(target.func_110124_au(), npc.field_70170_p.func_82737_E(), pose));
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // The cooldown spans the 16-tick move plus 2.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), CHOP_TOTAL_TICKS + 2));
        sound(npc, SPARK_SOUND, npc.func_213303_ch().func_72441_c(0.0, 1.3, 0.0), 0.9f, 1.3f);
        return true;
    }

    private static void tickChop(ShinobiNpcEntity.CustomEntity npc, Chop chop) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        int age = (int) (world.func_82737_E() - chop.start);
        // Ends once age passes 16, i.e. 7 ticks after the strike. A root cancels the slash only
        // before it has struck.
        if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc) || age > CHOP_TOTAL_TICKS
                || (!chop.struck && CombatControlStatusSystem.isMovementRooted(npc))) {
            endChop(npc, chop);
            return;
        }
        npc.func_70661_as().func_75499_g();
        // Horizontal motion is zeroed each tick, and only downward vertical speed is kept, so he
        // stays planted through the swing.
        npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        Entity targetEntity = world.func_217461_a(chop.target);
        LivingEntity target = targetEntity instanceof LivingEntity && targetEntity.func_70089_S() && targetEntity.field_70170_p == world
                ? (LivingEntity) targetEntity : null;
        // Track the target until just before the strike, then commit to the facing.
        if (!chop.struck && target != null && age < CHOP_STRIKE_TICK - 1) {
            face(npc, target.func_213303_ch());
        }
        // The strike fires on the first update at or after age 9, so a late tick still strikes
        // once.
        if (!chop.struck && age >= CHOP_STRIKE_TICK) {
            chop.struck = true;
            strikeChop(npc);
        }
    }

    private static void strikeChop(ShinobiNpcEntity.CustomEntity npc) {
        // The facing comes from the NPC's current func_70177_z yaw. Yaw 0 gives (0, 1), and
        // rightOf then gives (-1, 0, 0).
        double yaw = Math.toRadians(npc.field_70177_z);
        double facingX = -Math.sin(yaw);
        double facingZ = Math.cos(yaw);
        net.minecraft.util.math.vector.Vector3d right = rightOf(facingX, facingZ);
        net.minecraft.util.math.vector.Vector3d chest = npc.func_213303_ch().func_72441_c(0.0,
                npc.func_213302_cg() * 0.72, 0.0);
        StoryKitSlash.spawn(npc, 1, chest, npc.field_70177_z, -4f, 0f,
                2.3040001f, (float) CHOP_ARC_DEGREES);
        sound(npc, SPARK_SOUND, chest, 1.0f, 0.95f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, chest, 1.0f, 0.75f);

        // The bounding box is grown 4.2 horizontally and 1.5 vertically as a coarse filter before
        // chopReaches, the 2.0 height test, func_70685_l and legalHit.
        net.minecraft.util.math.AxisAlignedBB box = npc.func_174813_aQ().func_72314_b(4.2, 1.5, 4.2);
        java.util.List<LivingEntity> entities = npc.field_70170_p.func_175647_a(LivingEntity.class, box,
                living -> living != npc && living.func_70089_S());
        for (LivingEntity living : entities) {
            if (!chopReaches(facingX, facingZ, living.func_226277_ct_() - npc.func_226277_ct_(),
                    living.func_226281_cx_() - npc.func_226281_cx_(), living.func_213311_cf())
                    || Math.abs(living.func_226278_cu_() - npc.func_226278_cu_()) > 2.0
                    || !npc.func_70685_l(living) || !YugitoMouseHairball.legalHit(npc, living)) {
                continue;
            }
            // The blocking state is read before the attack, so the shield is knocked out whenever
            // the player was blocking at the swing, whether or not the damage lands.
            boolean blocking = living instanceof PlayerEntity && living.func_184585_cz();
            int savedHurt = living.field_70172_ad;
            living.field_70172_ad = 0;
            applyingStrike = true;
            boolean hit;
            try {
                hit = ShinobiDamageFeedbackAttribution.attack(npc, living,
                        net.minecraft.util.DamageSource.func_76358_a(npc),
                        chopDamage(NpcJutsuCaster.levelScale(npc)));
            } finally {
                applyingStrike = false;
            }
            net.minecraft.util.math.vector.Vector3d center = living.func_213303_ch().func_72441_c(0.0,
                    living.func_213302_cg() * 0.6, 0.0);
            if (blocking) {
                // A raised shield is knocked out of use.
                ((PlayerEntity) living).func_190777_m(true);
                RockLeeTaijutsu.sound(npc, SoundEvents.field_187769_eM, center, 1.0f, 0.9f);
                NpcFightRuntime.bark(npc, "guard");
            }
            if (!hit) {
                living.field_70172_ad = savedHurt;
                // A failed attack restores the saved hurt immunity and skips knockback and
                // effects, but any shield disable above still applies.
                continue;
            }
            // Knockback is sideways along the slash rather than away from him: 20% of prior
            // horizontal velocity plus 1.2 to the right and 0.36 up.
            living.func_213317_d(living.func_213322_ci().func_216372_d(0.2, 0.0, 0.2)
                    .func_72441_c(right.field_72450_a * CHOP_KNOCK_SIDE, CHOP_KNOCK_UP,
                            right.field_72449_c * CHOP_KNOCK_SIDE));
            living.field_70133_I = true;

            int seed = npc.func_70681_au().nextInt();
            LightningStyleVfxEntity.spawnFor(npc, npc.field_70170_p, 8,
                    center, center.func_72441_c(0.0, living.func_213302_cg() * 0.4, 0.0),
                    Math.max(0.6f, living.func_213311_cf()), 14, seed);
            // Sparks burst along the slash direction.
            RockLeeTaijutsu.burstAt(npc, 35, center, right, 0.7f, 0);
            sound(npc, IMPACT_SOUND, center, 0.9f, 1.1f);
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, center, 1.0f, 0.8f);
        }
    }

    private static void endChop(ShinobiNpcEntity.CustomEntity npc, Chop chop) {
        // The slash ends without raising the cooldown; the cooldown set at cast time already
        // covers the move.
        CHOPS.remove(npc);
        if (chop.pose != null && chop.pose.func_70089_S()) {
            chop.pose.end();
        }
    }

    // ---- lifecycle -----------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingUpdate(net.minecraftforge.event.entity.living.LivingEvent.LivingUpdateEvent event) {
        LivingEntity npc = event.getEntityLiving();
        // Client entities leave before the weak maps are read: their keys purge on every read,
        // which the client thread must not race with the server thread's writes.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
            return;
        }
        // A quick exit for the common case where no NPC is mid-move, before any per-entity lookup.
        if (LARIATS.isEmpty() && CHOPS.isEmpty()) {
            return;
        }
        Lariat lariat = LARIATS.get(npc);
        // The lariat is checked first and returns, so a chop entry is not ticked while a lariat
        // exists. Casting requires not acting, which keeps the two apart.
        if (lariat != null) {
            // The cast is safe because map keys are only ever CustomEntity instances.
            tickLariat((ShinobiNpcEntity.CustomEntity) npc, lariat);
            return;
        }
        Chop chop = CHOPS.get(npc);
        if (chop != null) {
            tickChop((ShinobiNpcEntity.CustomEntity) npc, chop);
        }
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onLivingAttack(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        // The move's own strikes set applyingStrike and pass straight through, as does any attack
        // while both maps are empty.
        if (LARIATS.isEmpty() && CHOPS.isEmpty() || applyingStrike || event.getSource() == null) {
            return;
        }
        Entity attacker = event.getSource().func_76364_f();
        // Uses the damage source's func_76364_f entity, so any other attack credited to an acting
        // NPC is cancelled for the move's duration.
        if (attacker instanceof ShinobiNpcEntity.CustomEntity
                && (LARIATS.containsKey(attacker) || CHOPS.containsKey(attacker))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(net.minecraftforge.event.entity.living.LivingFallEvent event) {
        if (LARIATS.isEmpty() || event.getEntityLiving() == null) {
            return;
        }
        // No fall damage while a lariat is in progress.
        if (LARIATS.containsKey(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(net.minecraftforge.event.world.WorldEvent.Unload event) {
        // Returns without change when func_201670_d is true for the world.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        // Entries whose NPC belongs to the unloading world are dropped, so a move cannot try to
        // resume there later.
        LARIATS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
        CHOPS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.fml.event.server.FMLServerStoppedEvent event) {
        LARIATS.clear();
        CHOPS.clear();
    }

    private static void faceHeading(ShinobiNpcEntity.CustomEntity npc, double hx, double hz) {
        // Converts the heading to yaw with atan2 minus 90 degrees. For example, heading (0, 1)
        // gives 0, and heading (1, 0) gives -90. All three yaw fields are set so body and head
        // turn together.
        float yaw = (float) (net.minecraft.util.math.MathHelper.func_181159_b(hz, hx) * (180.0 / Math.PI)) - 90.0f;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    private static void face(ShinobiNpcEntity.CustomEntity npc, net.minecraft.util.math.vector.Vector3d at) {
        // Same three-field update as faceHeading, but aimed at a point through
        // RockLeeTaijutsu.yawToward.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), at);
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    private static void sound(LivingEntity npc, ResourceLocation id,
            net.minecraft.util.math.vector.Vector3d at, float volume, float pitch) {
        // The sound is looked up in the mod's registry map; an id missing from it is skipped
        // silently rather than failing.
        net.minecraft.util.SoundEvent sound = IceeramenModElements.sounds.get(id);
        if (sound != null) {
            RockLeeTaijutsu.sound(npc, sound, at, volume, pitch);
        }
    }
}
