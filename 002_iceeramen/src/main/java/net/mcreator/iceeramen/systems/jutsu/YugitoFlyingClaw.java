/*
 * Drives a leaping claw strike for shinobi NPCs against airborne targets at short range. castNpc
 * checks canCastNpc, records a Leap keyed by the NPC and starts a pose. Each server living-update
 * then runs tick, which holds a crouch for CROUCH_TICKS and calls launch to fix a parabolic path
 * toward a led aim point. tick then steers the NPC along that path with per-tick motion and calls
 * rake once the target is in reach. end removes the entry, restores step height and sets a
 * recovery cooldown; while an NPC is in LEAPS, its fall damage and every attack it deals directly
 * are cancelled, except the rake.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class YugitoFlyingClaw {
    public static final String NPC_JUTSU_ID = "npc_flying_claw";
    public static final int CROUCH_TICKS = 5;
    public static final double MAX_RANGE = 8.0D;
    public static final double MAX_RISE = 6.0D;
    public static final double MAX_DROP = 1.5D;
    public static final int MIN_LEAP_TICKS = 4;
    public static final int MAX_LEAP_TICKS = 9;
    public static final double LEAP_SPEED = 0.95D;
    public static final double ARC_HEIGHT = 1.30D;
    public static final double STRIKE_REACH = 1.45D;
    public static final float DAMAGE = 6.0F;
    public static final double KNOCK_DOWN = 0.75D;
    public static final double KNOCK_AWAY = 0.45D;
    public static final int COOLDOWN_TICKS = 110;
    public static final int MISS_RECOVERY_TICKS = 16;
    public static final int HIT_RECOVERY_TICKS = 8;
    public static final int MAX_TICKS = 38;
    /**
     * Used twice: the aim is raised by half the height difference, and it leads the target by half
     * of its predicted travel.
     */
    static final double LEAD_SHARE = 0.5D;
    /**
     * An NPC's presence here is what marks a leap in progress; weak keys let unloaded entities
     * drop out.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Leap> LEAPS = new WeakHashMap<>();
    /**
     * Set only while rake deals its damage, so onLivingAttack lets that one attack through.
     */
    private static boolean applyingRake;
    private YugitoFlyingClaw() {}

    /**
     * Example: 6 blocks gives 6 / 0.95 = 6.3, ceil 7 ticks. 2 blocks gives 3, raised to 4. 10
     * blocks gives 11, capped at 9.
     */
    public static int leapTicks(double distance) {
        return MathHelper.func_76125_a((int) Math.ceil(Math.max(0.0D, distance) / LEAP_SPEED), MIN_LEAP_TICKS, MAX_LEAP_TICKS);
    }

    /**
     * Straight-line interpolation plus a parabola peaking at ARC_HEIGHT at t = 0.5. Example: t =
     * 0.25 lifts 4 * 1.3 * 0.25 * 0.75 = 0.975 blocks; u outside 0..1 is clamped to an endpoint.
     */
    public static Vector3d arcPoint(Vector3d from, Vector3d to, double u) {
        double t = MathHelper.func_151237_a(u, 0.0D, 1.0D);
        return from.func_178787_e(to.func_178788_d(from).func_186678_a(t))
                .func_72441_c(0.0D, ARC_HEIGHT * 4.0D * t * (1.0D - t), 0.0D);
    }

    /**
     * Example: target width 0.6 gives reach 1.75, so centers within a squared distance of 3.0625
     * count.
     */
    public static boolean inReach(Vector3d center, Vector3d target, double width) {
        double reach = STRIKE_REACH + width * 0.5D;
        return center.func_72436_e(target) <= reach * reach;
    }

    /**
     * A level scale below 1 never lowers damage. Example: 0.5 gives 6, 2 gives 12.
     */
    public static float damage(float levelScale) { return DAMAGE * Math.max(1F, levelScale); }
    public static boolean isLeaping(@Nullable LivingEntity npc) { return npc instanceof ShinobiNpcEntity.CustomEntity && LEAPS.containsKey(npc); }

    /**
     * Airborne means off the ground and not in water, riding or gliding.
     */
    public static boolean isAirborneTarget(LivingEntity target) {
        return !target.func_233570_aj_() && !target.func_70090_H() && !target.func_184218_aH() && !target.func_184613_cA();
    }

    public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || LEAPS.containsKey(npc)) return false;
        if (!NpcFightRuntime.isAttached(npc) || !npc.func_233570_aj_() || npc.func_70090_H() || npc.func_184218_aH() || CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc) || !isAirborneTarget(target)) return false;
        double dx = target.func_226277_ct_() - npc.func_226277_ct_(), dz = target.func_226281_cx_() - npc.func_226281_cx_();
        double rise = target.func_226278_cu_() - npc.func_226278_cu_();
        // The target must be within 8 blocks horizontally, at most 6 above and 1.5 below the NPC's
        // feet. The NPC also needs two blocks of free space above its box and line of sight to the
        // target.
        return dx * dx + dz * dz <= MAX_RANGE * MAX_RANGE && rise <= MAX_RISE && rise >= -MAX_DROP
                && npc.field_70170_p.func_226665_a__(npc, npc.func_174813_aQ().func_72321_a(0, 2.0D, 0))
                && npc.func_70685_l(target);
    }

    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastNpc(npc, target)) return false;
        StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 0);
        // The target is stored by UUID and re-resolved each tick. The NPC's own step height is
        // saved so end can restore it.
        LEAPS.put(npc, new Leap(target.func_110124_au(), npc.field_70170_p.func_82737_E(), npc.field_70138_W, pose));
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // Holds off other casts for at least crouch plus the longest leap, 14 ticks. end raises
        // the cooldown again to a recovery value.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), CROUCH_TICKS + MAX_LEAP_TICKS));
        NpcFightRuntime.bark(npc, "jump");
        RockLeeTaijutsu.sound(npc, SoundEvents.field_189106_R, npc.func_213303_ch().func_72441_c(0, 1.2D, 0), 0.8F, 0.8F);
        return true;
    }

    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) { return LEAPS.containsKey(npc); }

    @SubscribeEvent public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (LEAPS.isEmpty()) return;
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        Leap leap = LEAPS.get(entity);
        if (leap != null) tick((ShinobiNpcEntity.CustomEntity) entity, leap);
    }

    private static void tick(ShinobiNpcEntity.CustomEntity npc, Leap leap) {
        // Age counts from the cast tick.
        ServerWorld world = (ServerWorld) npc.field_70170_p; int age = (int) (world.func_82737_E() - leap.start);
        Entity found = world.func_217461_a(leap.target);
        LivingEntity target = found instanceof LivingEntity && found.func_70089_S() && found.field_70170_p == world ? (LivingEntity) found : null;
        // Death, removal, detaching from the fight runtime, exceeding 38 ticks or becoming rooted
        // aborts the leap with the longer miss recovery.
        if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc) || age > MAX_TICKS || CombatControlStatusSystem.isMovementRooted(npc)) { end(npc, leap, MISS_RECOVERY_TICKS); return; }
        // Navigation is stopped every tick so pathing cannot fight the scripted motion.
        npc.func_70661_as().func_75499_g();
        if (!leap.launched) {
            // A target lost during the crouch ends the leap before launch, with the short
            // recovery.
            if (target == null) { end(npc, leap, HIT_RECOVERY_TICKS); return; }
            // Holds the NPC in place, allowing only downward vertical motion.
            face(npc, target.func_213303_ch()); npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
            // Launch happens at age 5 and falls through to the first arc step in the same tick.
            if (age < CROUCH_TICKS) return; launch(npc, leap, target);
        }
        int into = age - CROUCH_TICKS;
        if (!leap.released && into <= leap.leapTicks + 1) {
            // Motion is set to reach the next arc point in one tick. Example: with leapTicks 5,
            // the launch tick aims at u = 0.2 and into 4 reaches u = 1, which releases steering.
            double u = (into + 1D) / leap.leapTicks; Vector3d next = arcPoint(leap.from, leap.to, u), motion = next.func_178788_d(npc.func_213303_ch());
            npc.func_213317_d(motion); npc.field_70133_I = true; npc.field_70160_al = true; npc.field_70143_R = 0; if (u >= 1.0D) leap.released = true;
        }
        // Reach is checked every tick until one strike happens, even after steering is released.
        if (!leap.struck && target != null) {
            Vector3d center = npc.func_213303_ch().func_72441_c(0, npc.func_213302_cg() * 0.5D, 0), targetCenter = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.5D, 0);
            if (inReach(center, targetCenter, target.func_213311_cf()) && YugitoMouseHairball.legalHit(npc, target)) rake(npc, leap, target, targetCenter);
        }
        // into > 1 stops the launch tick, when the NPC still stands on the ground, from ending the
        // leap. A wall bump ends it only after release.
        if (into > 1 && (npc.func_233570_aj_() || npc.field_70123_F && leap.released)) end(npc, leap, leap.struck ? HIT_RECOVERY_TICKS : MISS_RECOVERY_TICKS);
    }

    private static void launch(ShinobiNpcEntity.CustomEntity npc, Leap leap, LivingEntity target) {
        // The target's horizontal movement over its last tick.
        Vector3d from = npc.func_213303_ch(), velocity = new Vector3d(target.func_226277_ct_() - target.field_70169_q, 0, target.func_226281_cx_() - target.field_70166_s);
        Vector3d aim = target.func_213303_ch().func_72441_c(0, (target.func_213302_cg() - npc.func_213302_cg()) * LEAD_SHARE, 0);
        // Example: a target moving 0.2 blocks per tick over a 5-tick estimate adds a 0.5-block
        // lead.
        double distance = Math.sqrt(aim.func_72436_e(from)); int ticks = leapTicks(distance); aim = aim.func_178787_e(velocity.func_186678_a(ticks * LEAD_SHARE));
        Vector3d flat = new Vector3d(aim.field_72450_a - from.field_72450_a, 0, aim.field_72449_c - from.field_72449_c); double reach = Math.sqrt(flat.func_189985_c());
        // Pulls the aim back to 9 blocks horizontally, keeping its height.
        if (reach > 9.0D) aim = new Vector3d(from.field_72450_a, aim.field_72448_b, from.field_72449_c).func_178787_e(flat.func_186678_a(9.0D / reach));
        // Flight time is recomputed for the final aim point. The raised step height lasts until
        // end restores the saved one.
        leap.from = from; leap.to = aim; leap.leapTicks = leapTicks(Math.sqrt(aim.func_72436_e(from))); leap.launched = true; npc.field_70138_W = 1.1F;
        face(npc, aim); RockLeeTaijutsu.sound(npc, SoundEvents.field_187648_S, from.func_72441_c(0, 1.2D, 0), 0.9F, 1.35F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, from.func_72441_c(0, 1D, 0), 0.5F, 1.6F);
    }

    private static void rake(ShinobiNpcEntity.CustomEntity npc, Leap leap, LivingEntity target, Vector3d targetCenter) {
        // Hurt cooldown is zeroed so the strike is not swallowed by a recent hit. It is restored
        // if the strike does not land.
        leap.struck = true; int previous = target.field_70172_ad; target.field_70172_ad = 0; boolean landed;
        // The finally block clears the flag even if the attack throws, so later NPC attacks are
        // cancelled again.
        try { applyingRake = true; landed = ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc), damage(NpcJutsuCaster.levelScale(npc))); }
        finally { applyingRake = false; }
        // Two mirrored slashes are drawn 0.35 against the facing from the target's center.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch()); Vector3d cut = targetCenter.func_178787_e(StoryKitSlashMath.facing(yaw, 0).func_186678_a(-0.35D));
        StoryKitSlash.spawn(npc, 0, cut, yaw, -8, 62, 0.95F, 120.0F); StoryKitSlash.spawn(npc, 0, cut, yaw, -8, -62, 0.95F, -120.0F);
        if (!landed) { target.field_70172_ad = previous; RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, targetCenter, 0.8F, 1.2F); return; }
        Vector3d away = new Vector3d(target.func_226277_ct_() - npc.func_226277_ct_(), 0, target.func_226281_cx_() - npc.func_226281_cx_());
        // If the two are stacked on top of each other, the facing direction stands in for "away".
        away = away.func_189985_c() < 1.0E-6D ? StoryKitSlashMath.facing(yaw, 0) : away.func_72432_b();
        // Keeps 30% of the target's horizontal velocity, drops its vertical, and adds 0.45 away
        // and 0.75 downward. An airborne target is driven toward the ground.
        target.func_213317_d(target.func_213322_ci().func_216372_d(0.3D, 0, 0.3D).func_72441_c(away.field_72450_a * KNOCK_AWAY, -KNOCK_DOWN, away.field_72449_c * KNOCK_AWAY));
        target.field_70133_I = true; RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, targetCenter, 1.0F, 1.1F);
        // Marking released stops arc steering. The NPC keeps only a quarter of its horizontal
        // speed.
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, targetCenter, 0.9F, 1.35F); leap.released = true; npc.func_213317_d(npc.func_213322_ci().func_216372_d(0.25D, 0, 0.25D)); npc.field_70133_I = true;
    }

    private static void end(ShinobiNpcEntity.CustomEntity npc, Leap leap, int recovery) {
        // Removing the entry first stops tick, the attack block and the fall block for this NPC.
        LEAPS.remove(npc); npc.field_70138_W = leap.stepHeight; npc.field_70143_R = 0;
        // The pose is ended only while it still exists. The cooldown is only ever raised here,
        // never lowered.
        if (leap.pose != null && leap.pose.func_70089_S()) leap.pose.end(); npc.setCastCooldown(Math.max(npc.getCastCooldown(), recovery));
    }

    private static void face(ShinobiNpcEntity.CustomEntity npc, Vector3d at) { float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), at); npc.field_70177_z = yaw; npc.field_70759_as = yaw; npc.field_70761_aq = yaw; }

    // While leaping, only the rake itself may deal damage from the NPC.
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void onLivingAttack(LivingAttackEvent event) {
        // rake sets applyingRake around its own damage call, so only that attack passes.
        if (LEAPS.isEmpty() || applyingRake || event.getSource() == null) return;
        Entity immediate = event.getSource().func_76364_f();
        if (immediate instanceof ShinobiNpcEntity.CustomEntity && LEAPS.containsKey(immediate)) event.setCanceled(true);
    }

    /**
     * A leaping NPC takes no fall damage.
     */
    @SubscribeEvent public static void onLivingFall(LivingFallEvent event) { if (!LEAPS.isEmpty() && event.getEntityLiving() != null && LEAPS.containsKey(event.getEntityLiving())) event.setCanceled(true); }
    /**
     * Only server worlds hold leaps, so only their unload drops entries.
     */
    @SubscribeEvent public static void onWorldUnload(WorldEvent.Unload event) { if (event.getWorld() != null && !event.getWorld().func_201670_d()) LEAPS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld()); }
    @SubscribeEvent public static void onServerStopped(FMLServerStoppedEvent event) { LEAPS.clear(); }

    /**
     * target, start, stepHeight and pose are fixed at cast time. from, to and leapTicks are set by
     * launch, and the flags record launch, strike and release of steering.
     */
    private static final class Leap {
        final UUID target; final long start; final float stepHeight; @Nullable final StoryKitPose.PoseEntity pose;
        Vector3d from, to; int leapTicks; boolean launched, struck, released;
        Leap(UUID target, long start, float stepHeight, @Nullable StoryKitPose.PoseEntity pose) { this.target = target; this.start = start; this.stepHeight = stepHeight; this.pose = pose; }
    }
}
