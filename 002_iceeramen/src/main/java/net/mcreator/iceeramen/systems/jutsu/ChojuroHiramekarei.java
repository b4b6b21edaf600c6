/*
 * Runs three Hiramekarei moves for shinobi NPCs: a timed release that unseals the blade, and two
 * melee swings that can only start while the blade is unleashed. castHammer and castGreatsword
 * check canSwing, then start records a Swing in SWINGS, keyed by the NPC. onLivingUpdate ticks
 * that Swing on each server update: it turns the NPC toward the target until just before the
 * strike tick, fires hammerBlow or greatswordSweep once (both feed strikeAll), and end drops the
 * entry when the swing times out or is interrupted. While a swing is pending, onLivingAttack
 * cancels attacks made directly by that NPC, and the applyingBlow flag lets strikeAll's own hits
 * through.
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
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.weapons.HiramekareiReleaseService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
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
 * Chōjūrō § Hiramekarei moves for shinobi NPCs holding the blade in the main hand.
 *
 * <ul>
 *   <li><b>Unleashed form</b> ({@value #RELEASE_ID}) — unseals the blade through
 *       {@link HiramekareiReleaseService}, with a chakra burst and sounds.</li>
 *   <li><b>Hammer Strike</b> ({@value #HAMMER_ID}) — forward-cone shockwave,
 *       big knockback.</li>
 *   <li><b>Greatsword Sweep</b> ({@value #GREATSWORD_ID}) — wide arc in front.</li>
 * </ul>
 *
 * Silence, rooting, mounting or scripted stances prevent a swing from starting;
 * being rooted before the strike cancels the swing with no damage. The unleashed
 * form's chakra wisps are sent only to the encounter's viewers.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChojuroHiramekarei {
    /**
     * RELEASE_ID is also the key under which castRelease asks NpcFightRuntime.moveParam for a
     * release duration.
     */
    public static final String RELEASE_ID = "npc_hiramekarei_release";
    public static final String HAMMER_ID = "npc_hiramekarei_hammer";
    public static final String GREATSWORD_ID = "npc_hiramekarei_greatsword";

    /**
     * Default release length in ticks, used when no move parameter overrides it; castRelease never
     * passes less than 200 to the release service.
     */
    public static final int RELEASE_TICKS = 6000;

    /**
     * Hammer timing: the blow lands at age 15 of a 24-tick swing. The 80-degree cone spans 40
     * degrees to each side of the facing, out to 3.4 blocks.
     */
    public static final int HAMMER_STRIKE_TICK = 15;
    public static final int HAMMER_TOTAL_TICKS = 24;
    public static final double HAMMER_RANGE = 3.4;
    public static final double HAMMER_CONE_DEGREES = 80;
    public static final float HAMMER_DAMAGE = 10f;
    public static final double HAMMER_KNOCK_AWAY = 1.6;
    public static final double HAMMER_KNOCK_UP = 0.55;
    public static final int HAMMER_COOLDOWN_TICKS = 200;

    /**
     * Greatsword timing: the sweep lands at age 9 of 16 ticks, over a 120-degree arc (60 degrees
     * per side) out to 6 blocks.
     */
    public static final int GREATSWORD_STRIKE_TICK = 9;
    public static final int GREATSWORD_TOTAL_TICKS = 16;
    public static final double GREATSWORD_RANGE = 6.0;
    public static final double GREATSWORD_ARC_DEGREES = 120;
    public static final float GREATSWORD_DAMAGE = 7f;
    public static final double GREATSWORD_KNOCK = 0.8;
    public static final int GREATSWORD_COOLDOWN_TICKS = 140;

    /**
     * Holds at most one pending swing per NPC, because canSwing refuses an NPC that already has an
     * entry; weak keys let entries for NPCs that are no longer referenced fall away.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Swing> SWINGS = new WeakHashMap<>();
    /**
     * True only while strikeAll is inside its damage call, so onLivingAttack does not cancel the
     * swing's own hits.
     */
    private static boolean applyingBlow;

    private ChojuroHiramekarei() {}

    /**
     * The target is kept as a UUID and looked up again each tick; struck flips once so the blow
     * happens a single time per swing.
     */
    private static final class Swing {
        final UUID target;
        final long start;
        final boolean hammer;
        @Nullable final StoryKitPose.PoseEntity pose;
        boolean struck;

        Swing(UUID target, long start, boolean hammer, @Nullable StoryKitPose.PoseEntity pose) {
            this.target = target;
            this.start = start;
            this.hammer = hammer;
            this.pose = pose;
        }
    }

    /** Pure cone/range helper — true while the target sits in the front arc. */
    public static boolean reaches(double facingX, double facingZ, double toX, double toZ,
            double targetWidth, double range, double arcDegrees) {
        // The test is horizontal only, and the reach grows by half the target's width: a 0.6-wide
        // target is hit up to 3.4 + 0.3 = 3.7 blocks by the hammer.
        double distance = Math.sqrt(toX * toX + toZ * toZ);
        if (distance > range + targetWidth * 0.5) {
            return false;
        }
        // Inside 0.6 blocks the angle is not checked, because a tiny offset would give an unstable
        // direction.
        if (distance < 0.6) { // point-blank always counts
            return true;
        }
        double flen = Math.sqrt(facingX * facingX + facingZ * facingZ);
        // A zero-length facing vector cannot define an arc, so the whole range counts.
        if (flen < 1.0E-6) {
            return true;
        }
        // Compares the cosine of the angle to the target with the cosine of the half-arc. Example:
        // facing (0,1) and target offset (1,1) give cos 0.707, which is below cos 40° ≈ 0.766, so
        // the hammer misses, but it is above cos 60° = 0.5, so the greatsword hits.
        double cos = (facingX * toX + facingZ * toZ) / (flen * distance);
        return cos >= Math.cos(Math.toRadians(arcDegrees * 0.5));
    }

    /**
     * levelScale is floored at 1, so damage never falls below the base: a scale of 1.5 gives 15
     * hammer damage, a scale of 0.5 gives 10.
     */
    public static float hammerDamage(float levelScale) {
        return HAMMER_DAMAGE * Math.max(1.0f, levelScale);
    }

    public static float greatswordDamage(float levelScale) {
        return GREATSWORD_DAMAGE * Math.max(1.0f, levelScale);
    }

    public static boolean isUnleashed(@Nullable LivingEntity npc) {
        return npc != null && HiramekareiReleaseService.hasActiveUnsealedForm(npc);
    }

    /**
     * The main-hand item must carry the blade's registry name; String.valueOf turns a null name
     * into the text "null", which fails the match instead of throwing.
     */
    public static boolean canRelease(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null
                && npc.func_70089_S()
                && npc.field_70170_p instanceof ServerWorld
                && !isUnleashed(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc)
                && "iceeramen:hiramekarei".equals(String.valueOf(
                        npc.func_184614_ca().func_77973_b().getRegistryName()));
    }

    /** Unseals the blade, then plays the release burst and sounds. */
    public static boolean castRelease(ShinobiNpcEntity.CustomEntity npc) {
        if (!canRelease(npc)) {
            return false;
        }
        // The parameter is cast to int, then raised to at least 200 ticks, so a configured 50
        // still unseals for 200.
        int duration = (int) NpcFightRuntime.moveParam(npc, RELEASE_ID, "duration", RELEASE_TICKS);
        if (!HiramekareiReleaseService.unsealNpc(npc, Math.max(200, duration))) {
            return false;
        }
        // The bark and the effects run only after unsealNpc has reported success.
        NpcFightRuntime.bark(npc, "unleash");
        Vector3d chest = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.6, 0.0);
        RockLeeTaijutsu.burstAt(npc, 38, npc.func_213303_ch(),
                new Vector3d(0.0, 1.0, 0.0), 1.4f,
                JutsuVisualBurstNetwork.encodeChakraChargeVariant(ChakraColor.DARK_BLUE, true));
        RockLeeTaijutsu.sound(npc, SoundEvents.field_206941_N, chest, 0.9f, 0.7f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187725_r, chest, 0.8f, 0.8f);
        return true;
    }

    public static boolean isSwinging(@Nullable LivingEntity npc) {
        return npc instanceof ShinobiNpcEntity.CustomEntity && SWINGS.containsKey(npc);
    }

    /**
     * Package-level counterpart of isSwinging with no type check, for callers that already hold
     * the NPC subtype.
     */
    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        return SWINGS.containsKey(npc);
    }

    /**
     * Each status gate is checked before any geometry: an existing swing, a sealed blade, a
     * detached fight runtime, a scripted stance, func_184218_aH, rooting or silence all refuse the
     * swing.
     */
    private static boolean canSwing(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target, double range) {
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
                || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p || isSwinging(npc)
                || !isUnleashed(npc) || !NpcFightRuntime.isAttached(npc)
                || StoryKitMoves.isScripted(npc) || npc.func_184218_aH()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // Squared horizontal distance is compared with the squared range, so no root is needed;
        // the hammer's 3.8 range means 14.44. The vertical gap must be at most 2.0, and
        // func_70685_l must accept the target.
        double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        return dx * dx + dz * dz <= range * range
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= 2.0
                && npc.func_70685_l(target);
    }

    public static boolean canHammer(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // The start check allows 0.4 more than HAMMER_RANGE, but the blow itself uses HAMMER_RANGE
        // plus half the target width, so a target at the edge when the swing starts can be out of
        // reach when it lands.
        return canSwing(npc, target, HAMMER_RANGE + 0.4);
    }

    public static boolean canGreatsword(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return canSwing(npc, target, GREATSWORD_RANGE);
    }

    public static boolean castHammer(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canHammer(npc, target)) {
            return false;
        }
        return start(npc, target, true);
    }

    public static boolean castGreatsword(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canGreatsword(npc, target)) {
            return false;
        }
        return start(npc, target, false);
    }

    private static boolean start(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, boolean hammer) {
        // Pose id 4 is used for the hammer and 6 for the sweep; the result may be null, which end
        // tolerates.
        StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, hammer ? 4 : 6);
        // The swing is registered first, so isSwinging and the attack cancel apply from this tick
        // on.
        SWINGS.put(npc, new Swing(target.func_110124_au(), npc.field_70170_p.func_82737_E(), hammer, pose));
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // The cast cooldown is only raised, never lowered, to at least swing length + 2: 26 ticks
        // for the hammer, 18 for the sweep.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(),
                (hammer ? HAMMER_TOTAL_TICKS : GREATSWORD_TOTAL_TICKS) + 2));
        Vector3d chest = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.7, 0.0);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_206938_K, chest, 0.8f, hammer ? 0.6f : 0.9f);
        if (hammer) {
            NpcFightRuntime.bark(npc, "hammer");
        }
        return true;
    }

    // ── Swing tick ──────────────────────────────────────────────────────────

    private static void tickSwing(ShinobiNpcEntity.CustomEntity npc, Swing swing) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // Age counts ticks since start, read from the same counter the swing stored.
        int age = (int) (world.func_82737_E() - swing.start);
        int strike = swing.hammer ? HAMMER_STRIKE_TICK : GREATSWORD_STRIKE_TICK;
        int total = swing.hammer ? HAMMER_TOTAL_TICKS : GREATSWORD_TOTAL_TICKS;
        // The swing ends on death, removal, detachment, or age above total (the hammer's last live
        // age is 24). Rooting ends it only before the strike, so a swing that was already rooted
        // cancels with no damage.
        if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
                || age > total
                || (!swing.struck && CombatControlStatusSystem.isMovementRooted(npc))) {
            end(npc, swing);
            return;
        }
        npc.func_70661_as().func_75499_g();
        // Repeated every tick: horizontal motion is zeroed and only downward vertical motion is
        // kept, so the NPC can fall but cannot drift or rise mid-swing.
        npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        Entity found = world.func_217461_a(swing.target);
        // The NPC faces the target only while age < strike − 2 (hammer ages up to 12, sweep up to
        // 6), so the aim is fixed for the last two ticks. If the target is missing, the swing
        // still lands along the last yaw.
        if (!swing.struck && found instanceof LivingEntity && found.func_70089_S()
                && age < strike - 2) {
            float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), found.func_213303_ch());
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
        }
        // Using >= rather than == means a skipped update still fires the blow late instead of
        // never.
        if (!swing.struck && age >= strike) {
            swing.struck = true;
            if (swing.hammer) {
                hammerBlow(npc);
            } else {
                greatswordSweep(npc);
            }
        }
    }

    /** Forward shockwave: ground burst out front, then a cone strike with knockback. */
    private static void hammerBlow(ShinobiNpcEntity.CustomEntity npc) {
        // The forward unit vector comes from yaw: yaw 0 gives (0, 1) and yaw 90 gives (−1, 0);
        // strikeAll uses it as the cone axis.
        double yawRad = Math.toRadians(npc.field_70177_z);
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        Vector3d feet = npc.func_213303_ch();
        Vector3d impact = feet.func_72441_c(fx * 2.4, 0.0, fz * 2.4);
        // Slash visual from chest height.
        StoryKitSlash.spawn(npc, 3, feet.func_72441_c(0.0, 1.4, 0.0),
                npc.field_70177_z, 20.0f, 90.0f, 2.4f, -150.0f);
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // The ground search starts one block above the impact point; with no ground found the
        // burst is skipped, but the visuals, sounds and damage still follow.
        Double ground = KitsuchiSandwich.groundBelow(world, impact.func_72441_c(0.0, 1.0, 0.0));
        if (ground != null) {
            GroundBursts.Request.at(world, new Vector3d(impact.field_72450_a, ground, impact.field_72449_c))
                    .profile(0)
                    .strength(1.2f)
                    .bias(new Vector3d(fx, 0.0, fz))
                    .privacy(npc)
                    .shake(14.0, 0.8f, 8)
                    .spawn();
        }
        RockLeeTaijutsu.burstAt(npc, 38, impact,
                new Vector3d(0.0, 1.0, 0.0), 1.6f,
                JutsuVisualBurstNetwork.encodeChakraChargeVariant(ChakraColor.DARK_BLUE, true));
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187689_f, impact, 1.0f, 0.55f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187539_bB, impact, 0.6f, 0.8f);
        strikeAll(npc, fx, fz, HAMMER_RANGE, HAMMER_CONE_DEGREES, hammerDamage(NpcJutsuCaster.levelScale(npc)),
                HAMMER_KNOCK_AWAY, HAMMER_KNOCK_UP);
    }

    /** Wide frontal arc with a slash visual and sweep sounds. */
    private static void greatswordSweep(ShinobiNpcEntity.CustomEntity npc) {
        // Same yaw-to-forward conversion as hammerBlow, so both moves aim along the facing that
        // tickSwing last set.
        double yawRad = Math.toRadians(npc.field_70177_z);
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        Vector3d feet = npc.func_213303_ch();
        // Horizontal slash plane at chest height, yaw to his facing.
        StoryKitSlash.spawn(npc, 3, feet.func_72441_c(0.0, 1.1, 0.0),
                npc.field_70177_z, -3.0f, 0.0f, 5.1000004f, 120.0f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, feet.func_72441_c(0.0, 1.2, 0.0), 1.0f, 0.5f);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_206940_M, feet.func_72441_c(0.0, 1.2, 0.0), 0.6f, 1.4f);
        // The sweep uses a fixed 0.2 upward knock instead of a named constant.
        strikeAll(npc, fx, fz, GREATSWORD_RANGE, GREATSWORD_ARC_DEGREES,
                greatswordDamage(NpcJutsuCaster.levelScale(npc)), GREATSWORD_KNOCK, 0.2);
    }

    private static void strikeAll(ShinobiNpcEntity.CustomEntity npc, double fx, double fz, double range,
            double arcDegrees, float damage, double knockAway, double knockUp) {
        // The box (range + 1 sideways, 2 up and down) is only a coarse prefilter; reaches and the
        // checks below decide the real hits.
        AxisAlignedBB box = npc.func_174813_aQ().func_72314_b(range + 1.0, 2.0, range + 1.0);
        List<LivingEntity> candidates = npc.field_70170_p.func_175647_a(LivingEntity.class, box,
                candidate -> candidate != npc && candidate.func_70089_S());
        for (LivingEntity victim : candidates) {
            double tx = victim.func_226277_ct_() - npc.func_226277_ct_();
            double tz = victim.func_226281_cx_() - npc.func_226281_cx_();
            // The vertical limit here is 2.2, slightly looser than the 2.0 that canSwing needs to
            // start.
            if (!reaches(fx, fz, tx, tz, victim.func_213311_cf(), range, arcDegrees)
                    || Math.abs(victim.func_226278_cu_() - npc.func_226278_cu_()) > 2.2
                    || !npc.func_70685_l(victim)
                    || !YugitoMouseHairball.legalHit(npc, victim)) {
                continue;
            }
            // Hurt-resistance is zeroed so every victim in the fan-out takes the hit; the previous
            // value is restored only when the hit does not land.
            int prev = victim.field_70172_ad;
            victim.field_70172_ad = 0; // multi-target fan-out: no i-frame eating
            applyingBlow = true;
            boolean landed;
            // try/finally clears the flag even if the attack throws, so later ordinary attacks are
            // still cancelled during swings.
            try {
                landed = ShinobiDamageFeedbackAttribution.attack(
                        npc, victim, DamageSource.func_76358_a(npc), damage);
            } finally {
                applyingBlow = false;
            }
            Vector3d center = victim.func_213303_ch().func_72441_c(
                    0.0, victim.func_213302_cg() * 0.6, 0.0);
            if (!landed) {
                victim.field_70172_ad = prev;
                RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, center, 0.9f, 0.8f);
                continue;
            }
            // Knockback points away from the NPC. Old velocity is cut to 20% horizontally and its
            // vertical part is replaced by knockUp. Example: offset (3, 4) gives flat 5, so the
            // hammer adds (0.96, 0.55, 1.28). The 1.0E-4 floor avoids dividing by zero when the
            // victim shares the NPC's x and z.
            double flat = Math.max(1.0E-4, Math.sqrt(tx * tx + tz * tz));
            victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2, 0.0, 0.2)
                    .func_72441_c(tx / flat * knockAway, knockUp, tz / flat * knockAway));
            victim.field_70133_I = true;
            RockLeeTaijutsu.burstAt(npc, 38, victim.func_213303_ch(),
                    new Vector3d(0.0, 1.0, 0.0), 1.0f,
                    JutsuVisualBurstNetwork.encodeChakraChargeVariant(ChakraColor.DARK_BLUE, false));
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, center, 1.0f, 0.7f);
        }
    }

    /**
     * The entry is removed before the pose is ended, and the pose is ended only if it is still
     * alive.
     */
    private static void end(ShinobiNpcEntity.CustomEntity npc, Swing swing) {
        SWINGS.remove(npc);
        if (swing.pose != null && swing.pose.func_70089_S()) {
            swing.pose.end();
        }
    }

    // ── Ticks ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Only runs where field_72995_K is false; all swing state is server-side.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        // The empty check skips the map lookup for the many entities that have no swing.
        if (!SWINGS.isEmpty()) {
            Swing swing = SWINGS.get(entity);
            if (swing != null) {
                // The cast holds because start only ever puts CustomEntity keys into SWINGS.
                tickSwing((ShinobiNpcEntity.CustomEntity) entity, swing);
            }
        }
        // Wisps are emitted every second tick while the NPC is attached and unleashed, whether or
        // not it is swinging.
        if (entity instanceof ShinobiNpcEntity.CustomEntity
                && entity.field_70173_aa % 2 == 0
                && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) entity)
                && isUnleashed(entity)) {
            emitUnleashedChakra((ShinobiNpcEntity.CustomEntity) entity);
        }
    }

    /** Chakra wisps off the unleashed NPC, sent only to the encounter's viewers. */
    private static void emitUnleashedChakra(ShinobiNpcEntity.CustomEntity npc) {
        // Converts body yaw from degrees to radians; forward is tilted slightly downward and
        // normalized, and the origin sits at 0.63 of height, pushed 0.18 forward.
        float yaw = npc.field_70761_aq * 0.017453292f;
        Vector3d forward = new Vector3d(-MathHelper.func_76126_a(yaw), -0.18, MathHelper.func_76134_b(yaw)).func_72432_b();
        Vector3d base = new Vector3d(npc.func_226277_ct_(), npc.func_226283_e_(0.63), npc.func_226281_cx_())
                .func_178787_e(forward.func_186678_a(0.18));
        // The seed changes with both the entity id and the tick, so successive bursts and
        // different NPCs vary.
        int seed = npc.func_145782_y() * 31 + npc.field_70173_aa;
        // Sent per viewer only, so an encounter with no viewers emits nothing.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuVisualBurstNetwork.sendTo(viewer, 57, base,
                    forward, 1.0f, 5, seed);
        }
    }

    /**
     * Highest priority cancels the NPC's ordinary attacks before other handlers react. It applies
     * only when the direct source entity is an NPC with a pending swing, and not while strikeAll's
     * own blow is being applied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (SWINGS.isEmpty() || applyingBlow || event.getSource() == null) {
            return;
        }
        Entity immediate = event.getSource().func_76364_f();
        if (immediate instanceof ShinobiNpcEntity.CustomEntity && SWINGS.containsKey(immediate)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Worlds for which func_201670_d is true are skipped; otherwise swings of NPCs in the
        // unloading world are dropped without ending their poses.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        SWINGS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears every pending swing so none carries over to a later server start.
        SWINGS.clear();
    }

}
