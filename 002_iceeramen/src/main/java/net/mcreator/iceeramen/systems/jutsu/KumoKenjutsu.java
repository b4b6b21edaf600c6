/*
 * Runs two melee acts for shinobi NPCs: a forward cone cut and a guard stance that answers the
 * first melee hit with a riposte. castBeheading or castCounter check that the NPC is free, then
 * start records an Act in ACTS keyed by the NPC, and onLivingUpdate advances it each server tick
 * until tick calls end. While an act is present, onLivingAttack cancels the NPC's ordinary direct
 * hits and onStanceStruck watches the hits it takes during a counter. The applyingCut flag, shared
 * by cut, onStanceStruck and onLivingAttack, lets the class's own damage pass. ACTS is emptied for
 * each unloaded server world and on server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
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
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * NPC kenjutsu. {@link #BEHEADING_ID} is a front swing that cuts every legal foe
 * inside a blade cone at the strike tick. {@link #COUNTER_ID} is a short guard
 * stance: the first melee hit taken during it is cancelled and answered with a
 * riposte.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KumoKenjutsu {
    public static final String BEHEADING_ID = "npc_front_beheading";
    public static final String COUNTER_ID = "npc_tanto_counter";

    /** Tick at which the swing lands. */
    public static final int BEHEADING_STRIKE_TICK = 8;
    /**
     * tick ends an act once its age passes this value, so a beheading runs from age 0 through 16
     * and ends at age 17; COUNTER_TICKS bounds the stance the same way.
     */
    public static final int BEHEADING_TOTAL_TICKS = 16;
    public static final double BEHEADING_RANGE = 3.2D;
    public static final double BEHEADING_CONE_DEGREES = 60.0D;
    public static final float BEHEADING_DAMAGE = 8.0F;
    public static final double BEHEADING_KNOCK_AWAY = 0.6D;
    public static final int BEHEADING_COOLDOWN_TICKS = 130;

    public static final int COUNTER_TICKS = 16;
    public static final float RIPOSTE_DAMAGE = 5.0F;
    public static final double RIPOSTE_KNOCK = 0.7D;
    /**
     * The counter cooldown is the beheading cooldown plus 30, so 160 ticks.
     */
    public static final int COUNTER_COOLDOWN_TICKS = BEHEADING_COOLDOWN_TICKS + 30;

    static final String KARUI_TEMPLATE_ID = "story_karui";
    /**
     * Running acts keyed by NPC identity; there is at most one Act per NPC, because free() refuses
     * an NPC that already has one. Weak keys let the entry of a collected NPC vanish without end()
     * being called.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Act> ACTS = new WeakHashMap<>();
    /** Set while this class deals its own damage, so onLivingAttack lets it through. */
    private static boolean applyingCut;

    private KumoKenjutsu() {}

    /** One running beheading or counter stance. */
    private static final class Act {
        /**
         * Stored as an id, not a reference; tick looks the target up again each tick, and a
         * missing or dead target only stops the NPC turning toward it.
         */
        final UUID target;
        /**
         * World game time when the act began; tick subtracts it to get the act's age.
         */
        final long start;
        final boolean counter;
        /** May be null; the act still runs without it. */
        @Nullable final StoryKitPose.PoseEntity pose;
        /** Set once the strike or riposte has been resolved. */
        boolean done;

        Act(UUID target, long start, boolean counter, @Nullable StoryKitPose.PoseEntity pose) {
            this.target = target;
            this.start = start;
            this.counter = counter;
            this.pose = pose;
        }
    }

    /**
     * Cone test on the horizontal plane, using the target's width as clearance.
     */
    public static boolean beheadingReaches(double facingX, double facingZ, double toX, double toZ, double width) {
        // Range and cone angle are fixed to the beheading constants; the geometry itself is done
        // by ChojuroHiramekarei.reaches.
        return ChojuroHiramekarei.reaches(facingX, facingZ, toX, toZ, width,
                BEHEADING_RANGE, BEHEADING_CONE_DEGREES);
    }

    /** Only direct, non-projectile, non-explosion, non-magic hits from a living attacker. */
    public static boolean counterable(@Nullable DamageSource source) {
        if (source == null) return false;
        if (source.func_76352_a() || source.func_94541_c() || source.func_82725_o()) return false;
        Entity immediate = source.func_76364_f();
        // Requires the direct entity to be living and the same as the true source, so a hit
        // relayed through another entity fails; onStanceStruck relies on this when it casts the
        // true source to LivingEntity.
        return immediate instanceof LivingEntity && immediate == source.func_76346_g();
    }

    /**
     * Level scales below 1 are clamped up, so damage is 8 at scale 0.5 or 1 and 12 at scale 1.5.
     */
    public static float beheadingDamage(float levelScale) {
        return BEHEADING_DAMAGE * Math.max(1.0F, levelScale);
    }

    /**
     * Same clamp as the beheading: 5 at scale 1, 10 at scale 2.
     */
    public static float riposteDamage(float levelScale) {
        return RIPOSTE_DAMAGE * Math.max(1.0F, levelScale);
    }

    /**
     * True only for a shinobi NPC with an Act in ACTS; any other living entity, or null, gives
     * false.
     */
    public static boolean isActing(@Nullable LivingEntity npc) {
        return npc instanceof ShinobiNpcEntity.CustomEntity && ACTS.containsKey(npc);
    }

    /**
     * Same lookup without the type check, for callers that already hold a shinobi NPC.
     */
    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        return ACTS.containsKey(npc);
    }

    /**
     * Shared precondition for both casts: both entities non-null and alive in the same server
     * world, the NPC not already acting, attached to the fight runtime, not scripted, not riding,
     * and neither rooted nor silenced. The null checks come first, so callers may dereference both
     * after a true result.
     */
    private static boolean free(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return npc != null && target != null
                && npc.field_70170_p instanceof ServerWorld && npc.func_70089_S() && target.func_70089_S()
                && target.field_70170_p == npc.field_70170_p
                && !isActing(npc) && NpcFightRuntime.isAttached(npc)
                && !StoryKitMoves.isScripted(npc) && !npc.func_184218_aH()
                && !CombatControlStatusSystem.isMovementRooted(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc);
    }

    public static boolean canBehead(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!free(npc, target)) return false;
        // Horizontal offset only; height is checked separately with a 1.8 block limit. Example: dx
        // 2 and dz 2.5 give 10.25, inside 12.96.
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        // Within beheading range (3.2 squared), so the committed cone can reach the target.
        return dx * dx + dz * dz <= 12.96D
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= 1.8D
                && npc.func_70685_l(target);
    }

    /**
     * Returns false and changes nothing when the checks fail; otherwise the act is recorded, and
     * the actual cut happens later in tick at BEHEADING_STRIKE_TICK.
     */
    public static boolean castBeheading(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canBehead(npc, target)) return false;
        start(npc, target, false);
        NpcFightRuntime.bark(npc, "beheading");
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187725_r, npc.func_213303_ch().func_72441_c(0.0D, 1.6D, 0.0D), 0.8F, 1.2F);
        return true;
    }

    public static boolean canCounter(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Counter range is a 3D squared distance of 16, so 4 blocks, with no facing or
        // line-of-sight test.
        return free(npc, target) && npc.func_70068_e(target) <= 16.0D;
    }

    public static boolean castCounter(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCounter(npc, target)) return false;
        start(npc, target, true);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187713_n, npc.func_213303_ch().func_72441_c(0.0D, 1.3D, 0.0D), 0.7F, 1.4F);
        return true;
    }

    private static void start(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, boolean counter) {
        // The pose may come back null; Act and end both allow that.
        StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, counter ? 9 : 8);
        // Replaces any previous entry for this NPC, though free() has already ruled one out.
        ACTS.put(npc, new Act(target.func_110124_au(), npc.field_70170_p.func_82737_E(), counter, pose));
        if (!counter && KARUI_TEMPLATE_ID.equals(npc.getTemplateId())) {
            // Karui draws a steel blade for the beheading.
            StoryNpcBlades.draw(npc, StoryNpcBlades.STEEL);
        }
        // Drop any synchronized animation so the pose plays.
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        // Clears the navigator path so the NPC stops walking; tick repeats this every tick of the
        // act.
        npc.func_70661_as().func_75499_g();
        // Raises the cast cooldown to at least the act length plus 2 and never lowers it: both
        // acts give 18, so a cooldown of 40 stays 40 and one of 5 becomes 18.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(),
                (counter ? COUNTER_TICKS : BEHEADING_TOTAL_TICKS) + 2));
    }

    /**
     * Runs once per server tick for an acting NPC, called from onLivingUpdate.
     */
    private static void tick(ShinobiNpcEntity.CustomEntity npc, Act act) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // Age is whole ticks since start, 0 on the tick start ran.
        int age = (int) (world.func_82737_E() - act.start);
        int total = act.counter ? COUNTER_TICKS : BEHEADING_TOTAL_TICKS;
        // End when the NPC dies, leaves the fight, runs out of time, or is rooted
        // before the act has resolved.
        if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
                || age > total || (!act.done && CombatControlStatusSystem.isMovementRooted(npc))) {
            // end removes the entry, so onLivingUpdate stops calling tick for this NPC.
            end(npc, act);
            return;
        }
        npc.func_70661_as().func_75499_g();
        // Zeroes horizontal motion and any upward motion but keeps a fall, so the NPC stands still
        // without floating: a y motion of 0.3 becomes 0, while -0.5 stays -0.5.
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        Entity found = world.func_217461_a(act.target);
        if (found instanceof LivingEntity && found.func_70089_S()) {
            if (!act.done && (act.counter || age < 6)) {
                // Face the target until the act resolves (beheading: only during the windup).
                float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), found.func_213303_ch());
                npc.field_70177_z = yaw;
                npc.field_70759_as = yaw;
                npc.field_70761_aq = yaw;
            }
        }
        // The done flag makes the cut fire once, on the first tick with age 8 or more; the act
        // then keeps running until age passes 16, and rooting no longer ends it.
        if (!act.counter && !act.done && age >= BEHEADING_STRIKE_TICK) {
            act.done = true;
            cut(npc);
        }
    }

    /** The strike: hits every legal foe inside the cone once. */
    private static void cut(ShinobiNpcEntity.CustomEntity npc) {
        // Facing vector from yaw: yaw 0 gives (0, 1) along +Z, yaw 90 gives (-1, 0).
        double yawRad = Math.toRadians(npc.field_70177_z);
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        Vector3d feet = npc.func_213303_ch();
        StoryKitSlash.spawn(npc, 2,
                feet.func_72441_c(0.0D, 1.5D, 0.0D), npc.field_70177_z, 15.0F, 90.0F, 2.4F, -150.0F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, feet.func_72441_c(0.0D, 1.5D, 0.0D), 1.0F, 0.85F);
        // Broad search box grown 4.2 blocks sideways and 1.5 vertically, wider than the 3.2 range;
        // the cone, height, sight and legality tests below do the exact filtering.
        AxisAlignedBB box = npc.func_174813_aQ().func_72314_b(4.2D, 1.5D, 4.2D);
        List<LivingEntity> candidates = npc.field_70170_p.func_175647_a(LivingEntity.class, box,
                candidate -> candidate != npc && candidate.func_70089_S());
        for (LivingEntity victim : candidates) {
            double tx = victim.func_226277_ct_() - npc.func_226277_ct_();
            double tz = victim.func_226281_cx_() - npc.func_226281_cx_();
            // The cone uses the NPC's yaw at strike time, which has been fixed since age 6 because
            // tick stops turning it then.
            if (!beheadingReaches(fx, fz, tx, tz, victim.func_213311_cf())) continue;
            // The height allowance here is 2.0, looser than the 1.8 needed to start, so a target
            // that shifted a little during the windup can still be hit.
            if (Math.abs(victim.func_226278_cu_() - npc.func_226278_cu_()) > 2.0D) continue;
            if (!npc.func_70685_l(victim) || !YugitoMouseHairball.legalHit(npc, victim)) continue;
            // Hurt invulnerability is zeroed so a recent hit does not swallow the cut, and it is
            // restored below if the attack does not land.
            int previous = victim.field_70172_ad;
            victim.field_70172_ad = 0;
            boolean landed;
            // The flag is set around the attack so onLivingAttack lets this NPC's own hit through;
            // finally clears it even if the attack throws.
            applyingCut = true;
            try {
                landed = ShinobiDamageFeedbackAttribution.attack(npc, victim,
                        DamageSource.func_76358_a(npc),
                        beheadingDamage(NpcJutsuCaster.levelScale(npc)));
            } finally {
                applyingCut = false;
            }
            if (!landed) {
                victim.field_70172_ad = previous;
                // Blocked: restore invulnerability and play a deflect sound.
                RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL,
                        victim.func_213303_ch().func_72441_c(0.0D, victim.func_213302_cg() * 0.6D, 0.0D), 0.9F, 0.9F);
                continue;
            }
            // Horizontal distance with a floor, so a victim standing exactly on the NPC's position
            // causes no division by zero.
            double flat = Math.max(0.0001D, Math.sqrt(tx * tx + tz * tz));
            // Keeps 20% of the victim's horizontal motion, drops vertical motion, then adds a 0.6
            // push away from the NPC and 0.4 downward. Example: offset (3, 4) has length 5, giving
            // a push of (0.36, -0.4, 0.48) on top of the damped motion.
            victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2D, 0.0D, 0.2D)
                    .func_72441_c(tx / flat * BEHEADING_KNOCK_AWAY, -0.4D, tz / flat * BEHEADING_KNOCK_AWAY));
            // Flags the velocity change so it is sent to clients.
            victim.field_70133_I = true;
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV,
                    victim.func_213303_ch().func_72441_c(0.0D, victim.func_213302_cg() * 0.6D, 0.0D), 1.0F, 0.75F);
        }
    }

    /**
     * Counter stance: the first counterable hit taken during the stance is
     * cancelled and the attacker receives a riposte.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStanceStruck(LivingAttackEvent event) {
        // Runs at HIGH priority, after onLivingAttack at HIGHEST, so a hit already cancelled
        // there, such as one from another acting NPC, is ignored here.
        if (ACTS.isEmpty() || event.isCanceled()) return;
        LivingEntity struck = event.getEntityLiving();
        Act act = struck instanceof ShinobiNpcEntity.CustomEntity ? ACTS.get(struck) : null;
        // Only an unresolved counter stance reacts, and only to hits counterable() accepts;
        // anything else is left to normal handling.
        if (act == null || !act.counter || act.done || !counterable(event.getSource())) return;
        // The cast holds because counterable() has required the direct entity to be living and
        // equal to this true source.
        LivingEntity attacker = (LivingEntity) event.getSource().func_76346_g();
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) struck;
        // Self-hits and hits that legalHit rejects stay uncancelled and do not use up the stance.
        if (attacker == npc || !YugitoMouseHairball.legalHit(npc, attacker)) return;
        // Cancelling stops the incoming hit; done is set at once, so a second hit during the same
        // stance goes through normally.
        event.setCanceled(true);
        act.done = true;
        Vector3d center = npc.func_213303_ch().func_72441_c(0.0D, 1.3D, 0.0D);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, center, 1.0F, 1.5F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187692_g, center, 0.4F, 1.9F);
        NpcFightRuntime.bark(npc, "counter");
        // The NPC and the slash are turned toward the attacker before the riposte.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), attacker.func_213303_ch());
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
        StoryKitSlash.spawn(npc, 2, npc.func_213303_ch()
                .func_72441_c(0.0D, 1.2D, 0.0D), yaw, 0.0F, 20.0F, 2.0F, 120.0F);
        // Same invulnerability handling as in cut: cleared for the riposte and restored if it does
        // not land.
        int previous = attacker.field_70172_ad;
        attacker.field_70172_ad = 0;
        boolean landed;
        applyingCut = true;
        try {
            landed = ShinobiDamageFeedbackAttribution.attack(npc, attacker,
                    DamageSource.func_76358_a(npc), riposteDamage(NpcJutsuCaster.levelScale(npc)));
        } finally {
            applyingCut = false;
        }
        // A blocked riposte still uses up the stance, since done was already set.
        if (!landed) {
            attacker.field_70172_ad = previous;
            return;
        }
        Vector3d away = new Vector3d(attacker.func_226277_ct_() - npc.func_226277_ct_(), 0.0D,
                attacker.func_226281_cx_() - npc.func_226281_cx_());
        // Knockback is skipped when attacker and NPC share a horizontal position, because the zero
        // vector cannot be normalized; otherwise the attacker gets 0.7 horizontally away and 0.2
        // upward, added to its current motion.
        if (away.func_189985_c() > 1.0E-6D) {
            away = away.func_72432_b().func_186678_a(RIPOSTE_KNOCK);
            attacker.func_70024_g(away.field_72450_a, 0.2D, away.field_72449_c);
            attacker.field_70133_I = true;
        }
    }

    /**
     * Tears down an act: removes it from ACTS, sheathes any blade and ends a pose that is still
     * alive.
     */
    private static void end(ShinobiNpcEntity.CustomEntity npc, Act act) {
        ACTS.remove(npc);
        // Put away any blade drawn for the act.
        StoryNpcBlades.sheathe(npc);
        // A null or already dead pose is left alone.
        if (act.pose != null && act.pose.func_70089_S()) act.pose.end();
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Acts are ticked only in server worlds. Client entities leave before ACTS is read, since
        // its weak keys purge on every read and would race the server thread's writes.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        // Quick exit for the common case of no running acts.
        if (ACTS.isEmpty()) return;
        Act act = ACTS.get(entity);
        // The cast holds because only start adds keys, and it always adds shinobi NPCs.
        if (act != null) tick((ShinobiNpcEntity.CustomEntity) entity, act);
    }

    /** While acting, the NPC's ordinary direct hits are cancelled; only its own cuts land. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Lets every hit through while no act runs, while this class is applying its own damage,
        // or when the event has no source.
        if (ACTS.isEmpty() || applyingCut || event.getSource() == null) return;
        Entity immediate = event.getSource().func_76364_f();
        if (!(immediate instanceof ShinobiNpcEntity.CustomEntity) || !ACTS.containsKey(immediate)) return;
        // Cancels the hit when its direct entity is an acting shinobi NPC, so ordinary melee
        // cannot land during a beheading or stance; the NPC's cuts pass only because applyingCut
        // is set.
        if (!(immediate instanceof ProjectileEntity)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Client worlds are skipped because acts exist only in server worlds; entries for NPCs in
        // the unloading world are then dropped directly, without calling end().
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        ACTS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears every act so none carries over to the next server start.
        ACTS.clear();
    }
}
