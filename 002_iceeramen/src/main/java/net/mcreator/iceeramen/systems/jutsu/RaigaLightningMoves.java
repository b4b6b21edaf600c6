package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Two NPC lightning moves.
 *
 * <p><b>Lightning Banquet</b>: a fan of one to five bolts runs along the ground from the caster,
 * each bending toward the target by a capped angle per hop. The first hostile entity a bolt crosses
 * takes {@value #BOLT_DAMAGE} (scaled by level); a bolt that runs out of length or ground fizzles.
 *
 * <p><b>Fangs of Lightning</b>: the target's position is locked, and after a delay lightning
 * strikes from the sky onto that spot, followed by further strikes scattered around it. Damage
 * falls off from the core ({@value #FANGS_CORE_DAMAGE}) toward the rim ({@value #FANGS_RIM_DAMAGE}).
 */
public final class RaigaLightningMoves {

    public static final String BANQUET_ID = "npc_lightning_banquet";
    public static final String FANGS_ID = "npc_fangs_of_lightning";
    public static final String DAMAGE_TYPE = "iceeramen_kiba_chain";

    // ── Lightning Banquet ──
    public static final double BANQUET_MIN_RANGE = 5.0;
    public static final double BANQUET_MAX_RANGE = 20.0;
    public static final int BANQUET_COOLDOWN_TICKS = 220;
    public static final int BANQUET_DEFAULT_BOLTS = 3;
    public static final int BANQUET_MAX_BOLTS = 5;
    /** Blocks a bolt travels per tick. */
    public static final double BOLT_SPEED_PER_TICK = 0.85;
    /** Ticks between bolt hops. */
    public static final int BOLT_STEP_TICKS = 2;
    public static final double BOLT_MAX_LENGTH = 24.0;
    /** Spread between the fan bolts, degrees. */
    public static final double BOLT_FAN_DEGREES = 13.0;
    /** Max heading change per hop, degrees. */
    public static final double BOLT_TURN_DEGREES = 6.0;
    public static final double BOLT_HIT_RADIUS = 1.1;
    public static final double BOLT_JUMP_CLEARANCE = 0.9;
    public static final float BOLT_DAMAGE = 7.0F;
    /** How far a bolt may climb or drop in one hop. */
    public static final double BOLT_MAX_STEP_UP = 1.1;
    public static final double BOLT_MAX_STEP_DOWN = 3.0;

    // ── Fangs of Lightning ──
    public static final double FANGS_MIN_RANGE = 0.0;
    public static final double FANGS_MAX_RANGE = 22.0;
    public static final int FANGS_COOLDOWN_TICKS = 300;
    public static final int FANGS_DEFAULT_DELAY_TICKS = 30;
    public static final int FANGS_MIN_DELAY_TICKS = 20;
    public static final int FANGS_MAX_DELAY_TICKS = 60;
    public static final int FANGS_DEFAULT_STRIKES = 5;
    public static final int FANGS_MAX_STRIKES = 6;
    public static final int FANGS_STRIKE_GAP_TICKS = 2;
    public static final double FANGS_SCATTER_MIN = 2.5;
    public static final double FANGS_SCATTER_MAX = 5.0;
    public static final double FANGS_RADIUS = 1.8;
    public static final double FANGS_CORE_RADIUS = 0.8;
    public static final float FANGS_CORE_DAMAGE = 10.0F;
    public static final float FANGS_RIM_DAMAGE = 5.0F;
    public static final double FANGS_SKY_HEIGHT = 16.0;

    private static final int BOLT_VFX_TICKS = 8;
    private static final int SKY_BOLT_VFX_TICKS = 10;
    private static final int TELL_VFX_TICKS = 14;
    private static final Vector3d UP = new Vector3d(0.0, 1.0, 0.0);

    private RaigaLightningMoves() {}

    // ═══════════════════════════════════════════════════════════════════════════════════════════
    //  Lightning Banquet — fan of ground-running bolts that steer toward the target
    // ═══════════════════════════════════════════════════════════════════════════════════════════

    public static boolean canCastBanquet(@Nullable ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        if (!readyCaster(caster, target)) {
            return false;
        }
        double distance = Math.sqrt(caster.func_70068_e(target));
        // The height gap is limited to 4 blocks so the bolts, which only follow the ground, start
        // near the target's level.
        return distance >= BANQUET_MIN_RANGE && distance <= BANQUET_MAX_RANGE
                && Math.abs(target.func_226278_cu_() - caster.func_226278_cu_()) <= 4.0
                && caster.func_70685_l(target);
    }

    /** Bolt count from the move's "count" parameter. */
    public static int banquetBolts(ShinobiNpcEntity.CustomEntity caster) {
        return boltCount(NpcFightRuntime.moveParam(caster, BANQUET_ID, "count", BANQUET_DEFAULT_BOLTS));
    }

    static int boltCount(double requested) {
        // Math.round rounds half up, so a request of 2.5 gives 3. Zero, negative or NaN requests
        // become 1, and anything above 5 becomes 5.
        return MathHelper.func_76125_a((int) Math.round(requested), 1, BANQUET_MAX_BOLTS);
    }

    /** Fan headings in degrees relative to the caster-to-target bearing, centred on zero. */
    static double[] fanOffsets(int bolts) {
        double[] offsets = new double[bolts];
        for (int index = 0; index < bolts; index++) {
            // Example: 3 bolts give -13°, 0°, 13°. 4 bolts give -19.5°, -6.5°, 6.5°, 19.5°, so an
            // even count has no bolt on the direct bearing.
            offsets[index] = (index - (bolts - 1) * 0.5) * BOLT_FAN_DEGREES;
        }
        return offsets;
    }

    public static boolean castBanquet(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canCastBanquet(caster, target)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        Vector3d feet = caster.func_213303_ch();
        double groundY = groundTop(world, feet.field_72450_a, feet.field_72448_b + 0.5,
                feet.field_72449_c, 1, (int) Math.ceil(BOLT_MAX_STEP_DOWN));
        if (Double.isNaN(groundY)) {
            return false;
        }
        Vector3d aim = new Vector3d(target.func_226277_ct_() - feet.field_72450_a, 0.0,
                target.func_226281_cx_() - feet.field_72449_c);
        // A target almost straight above or below the caster gives no horizontal bearing to fan
        // around.
        if (aim.func_189985_c() < 1.0E-4D) {
            return false;
        }
        // The yaw comes from atan2(z, x) and headings are rebuilt as (cos, 0, sin). bend uses the
        // same convention, so the angles round-trip.
        double baseYaw = Math.atan2(aim.field_72449_c, aim.field_72450_a);
        final int bolts = banquetBolts(caster);
        final List<Bolt> live = new ArrayList<>(bolts);
        for (double offset : fanOffsets(bolts)) {
            double yaw = baseYaw + Math.toRadians(offset);
            Vector3d heading = new Vector3d(Math.cos(yaw), 0.0, Math.sin(yaw));
            // each bolt starts on the ground just ahead of the caster along its own heading
            live.add(new Bolt(new Vector3d(feet.field_72450_a, groundY, feet.field_72449_c)
                    .func_178787_e(heading.func_186678_a(BOLT_JUMP_CLEARANCE)), heading));
        }
        Vector3d hand = ChidoriTechniqueSupport.getHandCenter(caster, 1.0F);
        Vector3d plant = new Vector3d(feet.field_72450_a, groundY + 0.1, feet.field_72449_c)
                .func_178787_e(live.get(bolts / 2).heading.func_186678_a(1.2));
        int seed = caster.func_70681_au().nextInt();
        LightningStyleVfxEntity.spawnFor(caster, world, 11,
                hand, plant, 0.42F, TELL_VFX_TICKS, seed);
        playFor(caster, SoundEvents.field_187752_dd, plant, 0.9F, 1.35F);
        NpcFightRuntime.bark(caster, "banquet");
        caster.setJutsuCooldown(BANQUET_ID, Math.max(caster.getJutsuCooldown(BANQUET_ID), BANQUET_COOLDOWN_TICKS));
        // The target is kept by id and looked up again on each hop. If it is gone or dead, the
        // bolts stop steering and keep running straight on their last heading.
        final int targetId = target.func_145782_y();
        // A level scale below 1 never weakens the bolt. For example, a scale of 1.5 gives 10.5
        // damage.
        final float damage = BOLT_DAMAGE * Math.max(1.0F, NpcJutsuCaster.levelScale(caster));
        // The first hop runs one tick after the cast and the rest run every BOLT_STEP_TICKS. The
        // task ends once no bolt is left running.
        JutsuTaskScheduler.schedule(world, caster.func_110124_au(), 1,
                (taskWorld, owner) -> {
                    if (!(owner instanceof ShinobiNpcEntity.CustomEntity) || !owner.func_70089_S()) {
                        return -1; // caster gone: the bolts stop
                    }
                    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
                    Entity tracked = taskWorld.func_73045_a(targetId);
                    boolean running = false;
                    for (Bolt bolt : live) {
                        if (bolt.done) {
                            continue;
                        }
                        stepBolt(taskWorld, npc, bolt,
                                tracked instanceof LivingEntity ? (LivingEntity) tracked : null, damage);
                        running |= !bolt.done;
                    }
                    return running ? BOLT_STEP_TICKS : -1;
                });
        return true;
    }

    /** A bolt in flight: head position, horizontal heading and distance covered so far. */
    static final class Bolt {
        Vector3d head;
        Vector3d heading;
        double travelled;
        boolean done;
        /**
         * This value goes up on every hop, so consecutive hops of the same bolt get different VFX
         * seeds.
         */
        int seedSalt;

        Bolt(Vector3d head, Vector3d heading) {
            this.head = head;
            this.heading = heading;
        }
    }

    /** Bends {@code heading} toward {@code desired} by at most {@link #BOLT_TURN_DEGREES}. */
    static Vector3d bend(Vector3d heading, Vector3d desired) {
        double current = Math.atan2(heading.field_72449_c, heading.field_72450_a);
        double wanted = Math.atan2(desired.field_72449_c, desired.field_72450_a);
        double delta = MathHelper.func_76138_g(Math.toDegrees(wanted - current));
        // The turn is capped at 6° per hop, and a bolt makes at most 15 hops. So it can swing at
        // most 90° over its whole run, and a target that sidesteps late can outturn it.
        double turn = MathHelper.func_151237_a(delta, -BOLT_TURN_DEGREES, BOLT_TURN_DEGREES);
        double yaw = current + Math.toRadians(turn);
        return new Vector3d(Math.cos(yaw), 0.0, Math.sin(yaw));
    }

    /**
     * Whether an entity with its feet at {@code feetY} stands on the line of a bolt at {@code boltY}:
     * feet more than {@link #BOLT_JUMP_CLEARANCE} above the bolt clear it, and feet more than 1.2
     * below it are out of reach.
     */
    static boolean feetOnBoltLine(double feetY, double boltY) {
        // Example with a bolt at y 64.0: feet at 64.9 are hit and feet at 65.0 jump clear. Feet at
        // 62.8 are hit and feet at 62.7 are out of reach.
        return feetY - boltY <= BOLT_JUMP_CLEARANCE && boltY - feetY <= 1.2;
    }

    private static void stepBolt(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, Bolt bolt,
            @Nullable LivingEntity target, float damage) {
        if (target != null && target.func_70089_S()) {
            Vector3d desired = new Vector3d(target.func_226277_ct_() - bolt.head.field_72450_a, 0.0,
                    target.func_226281_cx_() - bolt.head.field_72449_c);
            if (desired.func_189985_c() > 1.0E-4D) {
                bolt.heading = bend(bolt.heading, desired);
            }
        }
        // Each hop covers 0.85 × 2 = 1.7 blocks. travelled reaches 23.8 after 14 hops and 25.5
        // after 15, so a bolt lasts at most 15 hops, about 30 ticks.
        double step = BOLT_SPEED_PER_TICK * BOLT_STEP_TICKS;
        Vector3d next = bolt.head.func_178787_e(bolt.heading.func_186678_a(step));
        // The scan starts at floor(head y + 1.1) and goes down 5 blocks. The checks below then
        // reject a rise over 1.1 or a drop over 3.0 relative to the current head.
        double nextGround = groundTop(world, next.field_72450_a, bolt.head.field_72448_b + BOLT_MAX_STEP_UP,
                next.field_72449_c, 0, (int) Math.ceil(BOLT_MAX_STEP_UP + BOLT_MAX_STEP_DOWN));
        // no ground within reach, or the next hop climbs or drops too far: the bolt fizzles out
        if (Double.isNaN(nextGround)
                || nextGround - bolt.head.field_72448_b > BOLT_MAX_STEP_UP
                || bolt.head.field_72448_b - nextGround > BOLT_MAX_STEP_DOWN) {
            bolt.done = true;
            impactFlash(world, npc, bolt.head.func_72441_c(0.0, 0.2, 0.0), 0.8F);
            return;
        }
        next = new Vector3d(next.field_72450_a, nextGround, next.field_72449_c);
        // The 0.18 lift only raises the drawn segment off the ground. firstVictim subtracts the
        // same 0.18 from from.y to get back the ground height.
        Vector3d from = bolt.head.func_72441_c(0.0, 0.18, 0.0);
        Vector3d to = next.func_72441_c(0.0, 0.18, 0.0);
        LightningStyleVfxEntity.spawnFor(npc, world, 11,
                from, to, 0.36F, BOLT_VFX_TICKS,
                npc.func_145782_y() * 977 + bolt.seedSalt++ * 31 + (int) world.func_82737_E());
        // The victim test uses this hop's segment before the head moves. A bolt that hits still
        // draws and counts the hop it hit on.
        LivingEntity victim = firstVictim(world, npc, from, to);
        bolt.head = next;
        bolt.travelled += step;
        if (victim != null) {
            bolt.done = true;
            strike(world, npc, victim, damage);
        } else if (bolt.travelled >= BOLT_MAX_LENGTH) {
            bolt.done = true;
            impactFlash(world, npc, to, 0.8F);
        }
    }

    /**
     * Nearest hostile entity whose body crosses the hop segment within {@link #BOLT_HIT_RADIUS}
     * horizontally and whose feet are on the bolt line.
     */
    @Nullable
    private static LivingEntity firstVictim(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            Vector3d from, Vector3d to) {
        // The padded box is only a coarse query. The horizontal-distance and feet checks below
        // decide the actual hit.
        AxisAlignedBB box = new AxisAlignedBB(from, to).func_72314_b(BOLT_HIT_RADIUS + 0.6, 2.0,
                BOLT_HIT_RADIUS + 0.6);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : world.func_175647_a(LivingEntity.class, box,
                entity -> entity != npc && entity.func_70089_S() && !entity.func_175149_v())) {
            if (!isHostile(npc, candidate)) {
                continue;
            }
            double horizontal = horizontalDistanceToSegment(candidate.func_213303_ch(), from, to);
            if (horizontal > BOLT_HIT_RADIUS + candidate.func_213311_cf() * 0.5D) {
                continue;
            }
            // the bolt runs along the ground: an entity whose feet are high enough above it is missed
            if (!feetOnBoltLine(candidate.func_226278_cu_(), from.field_72448_b - 0.18D)) {
                continue;
            }
            // The hostile closest to the hop start wins, so the bolt stops on the first body it
            // reaches along the segment.
            double along = candidate.func_213303_ch().func_72436_e(from);
            if (along < bestDistance) {
                bestDistance = along;
                best = candidate;
            }
        }
        return best;
    }

    private static void strike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity victim, float damage) {
        Vector3d center = victim.func_213303_ch().func_72441_c(0.0, victim.func_213302_cg() * 0.5, 0.0);
        LightningStyleVfxEntity.spawnFor(npc, world, 8,
                center, center, Math.max(0.6F, victim.func_213311_cf()), 12, npc.func_70681_au().nextInt());
        impactFlash(world, npc, victim.func_213303_ch().func_72441_c(0.0, 0.25, 0.0), 1.1F);
        // clear the hurt-resistance window so the bolt can land; restore it if the attack is refused
        int previousHurtTime = victim.field_70172_ad;
        victim.field_70172_ad = 0;
        boolean landed = ShinobiDamageFeedbackAttribution.attack(npc, victim, source(npc), damage);
        if (!landed) {
            victim.field_70172_ad = previousHurtTime;
            return;
        }
        // The upward push is added only when the attack landed.
        victim.func_213317_d(victim.func_213322_ci().func_72441_c(0.0, 0.28, 0.0));
        victim.field_70133_I = true;
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════════
    //  Fangs of Lightning — delayed sky strikes on a locked spot and around it
    // ═══════════════════════════════════════════════════════════════════════════════════════════

    public static boolean canCastFangs(@Nullable ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        if (!readyCaster(caster, target)) {
            return false;
        }
        double distance = Math.sqrt(caster.func_70068_e(target));
        if (distance < FANGS_MIN_RANGE || distance > FANGS_MAX_RANGE) {
            return false;
        }
        return caster.field_70170_p.func_226660_f_(new BlockPos(target.func_226277_ct_(),
                target.func_226278_cu_() + target.func_213302_cg(), target.func_226281_cx_()));
    }

    /** Clamps the requested strike count; the first strike lands on the locked spot. */
    static int fangsStrikes(double requested) {
        // With 1 strike the ring is empty and only the locked spot is hit.
        return MathHelper.func_76125_a((int) Math.round(requested), 1, FANGS_MAX_STRIKES);
    }

    /** Clamps the requested delay, in ticks between the cast and the first strike. */
    static int fangsDelay(double requested) {
        return MathHelper.func_76125_a((int) Math.round(requested), FANGS_MIN_DELAY_TICKS, FANGS_MAX_DELAY_TICKS);
    }

    /**
     * Full core damage within the core radius, falling linearly toward the rim damage, and none at
     * or beyond the strike radius.
     */
    static float fangsDamageAt(double distance) {
        if (distance <= FANGS_CORE_RADIUS) {
            return FANGS_CORE_DAMAGE;
        }
        if (distance >= FANGS_RADIUS) {
            return 0.0F;
        }
        double t = (distance - FANGS_CORE_RADIUS) / (FANGS_RADIUS - FANGS_CORE_RADIUS);
        // Example: at 1.3 blocks, t = 0.5/1.0 = 0.5, giving 7.5 damage. Just inside 1.8 it is near
        // 5, and at 1.8 it drops straight to 0.
        return (float) (FANGS_CORE_DAMAGE + (FANGS_RIM_DAMAGE - FANGS_CORE_DAMAGE) * t);
    }

    /**
     * The strike spots: the locked position first, then the remaining strikes spread around it at
     * roughly even angles and a random distance within the scatter range.
     */
    static List<Vector3d> fangsSpots(Vector3d locked, int strikes, Random random) {
        List<Vector3d> spots = new ArrayList<>(strikes);
        spots.add(locked);
        int ring = strikes - 1;
        double start = random.nextDouble() * Math.PI * 2.0;
        for (int index = 0; index < ring; index++) {
            // Ring spots are spread evenly, for example 90° apart for 4 of them, then jittered by
            // up to ±0.2 rad. Their distance of 2.5–5.0 keeps every ring spot outside the 1.8
            // radius of the centre strike's own spot.
            double angle = start + Math.PI * 2.0 * index / Math.max(1, ring)
                    + (random.nextDouble() - 0.5) * 0.4;
            double radius = FANGS_SCATTER_MIN
                    + random.nextDouble() * (FANGS_SCATTER_MAX - FANGS_SCATTER_MIN);
            spots.add(locked.func_72441_c(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
        }
        return spots;
    }

    public static boolean castFangs(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
        if (!canCastFangs(caster, target)) {
            return false;
        }
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        int strikes = fangsStrikes(NpcFightRuntime.moveParam(caster, FANGS_ID, "strikes", FANGS_DEFAULT_STRIKES));
        int delay = fangsDelay(NpcFightRuntime.moveParam(caster, FANGS_ID, "delay", FANGS_DEFAULT_DELAY_TICKS));
        // lock the target's current position; the strikes land there after the delay
        Vector3d locked = target.func_213303_ch();
        List<Vector3d> spots = fangsSpots(locked, strikes, caster.func_70681_au());
        Vector3d hand = ChidoriTechniqueSupport.getHandCenter(caster, 1.0F).func_72441_c(0.0, 0.5, 0.0);
        Vector3d sky = new Vector3d(caster.func_226277_ct_(),
                caster.func_226278_cu_() + FANGS_SKY_HEIGHT, caster.func_226281_cx_());
        LightningStyleVfxEntity.spawnFor(caster, world, 2,
                hand, sky, 0.9F, TELL_VFX_TICKS, caster.func_70681_au().nextInt());
        playFor(caster, SoundEvents.field_187754_de, sky, 0.9F, 1.25F);
        NpcFightRuntime.bark(caster, "fangs");
        // Taking the max never shortens a cooldown that is already longer.
        caster.setJutsuCooldown(FANGS_ID, Math.max(caster.getJutsuCooldown(FANGS_ID), FANGS_COOLDOWN_TICKS));
        final float levelScale = Math.max(1.0F, NpcJutsuCaster.levelScale(caster));
        // A one-element array works as a mutable counter the lambda can advance between runs.
        final int[] next = {0};
        // The first strike comes after the clamped delay and the rest follow 2 ticks apart.
        // Example: delay 30 with 5 strikes lands at ticks 30, 32, 34, 36 and 38.
        JutsuTaskScheduler.schedule(world, caster.func_110124_au(), delay,
                (taskWorld, owner) -> {
                    if (!(owner instanceof ShinobiNpcEntity.CustomEntity) || !owner.func_70089_S()) {
                        return -1; // caster gone: the remaining strikes are cancelled
                    }
                    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
                    // Only the first strike, on the locked spot, gets the larger burst, the camera
                    // shake and the second sound.
                    skyStrike(taskWorld, npc, spots.get(next[0]), levelScale, next[0] == 0);
                    next[0]++;
                    return next[0] < spots.size() ? FANGS_STRIKE_GAP_TICKS : -1;
                });
        return true;
    }

    private static void skyStrike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            Vector3d spot, float levelScale, boolean main) {
        // Ground is searched from 3 blocks above the spot down to 9 below it. If none is found,
        // the strike lands at the locked height.
        double ground = groundTop(world, spot.field_72450_a, spot.field_72448_b + 3.0,
                spot.field_72449_c, 0, 12);
        Vector3d center = new Vector3d(spot.field_72450_a,
                Double.isNaN(ground) ? spot.field_72448_b : ground, spot.field_72449_c);
        int seed = npc.func_70681_au().nextInt();
        // The sky end is jittered by up to ±1.5 blocks on each horizontal axis, so the bolts are
        // not perfectly vertical.
        Vector3d top = center.func_72441_c((npc.func_70681_au().nextDouble() - 0.5) * 3.0,
                FANGS_SKY_HEIGHT, (npc.func_70681_au().nextDouble() - 0.5) * 3.0);
        // a bolt from the sky down to the ground, then a burst at the impact point
        LightningStyleVfxEntity.spawnFor(npc, world, 2,
                top, center.func_72441_c(0.0, 0.05, 0.0), 1.8F, SKY_BOLT_VFX_TICKS, seed);
        LightningStyleVfxEntity.spawnFor(npc, world, 10,
                center.func_72441_c(0.0, 0.15, 0.0), center.func_72441_c(0.0, 1.0, 0.0),
                1.8F, 14, seed ^ 0x5a17);
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuVisualBurstNetwork.sendTo(viewer, main ? 36 : 35,
                    center.func_72441_c(0.0, 0.1, 0.0), UP, main ? 1.8F : 1.2F, 0, seed);
            if (main) {
                JutsuCameraShake.sendTo(world, viewer, center, 10.0, 0.55F, 8, seed ^ 0x2b);
            }
        }
        playFor(npc, SoundEvents.field_187752_dd, center, main ? 1.4F : 0.9F,
                0.8F + npc.func_70681_au().nextFloat() * 0.2F);
        if (main) {
            playFor(npc, SoundEvents.field_187754_de, center, 1.2F, 0.7F);
        }
        DurableJutsuBarrierDamageContext.runAreaImpact(() -> applyStrike(world, npc, center, levelScale));
    }

    private static void applyStrike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            Vector3d center, float levelScale) {
        try (JutsuEffectContext.Scope area = JutsuEffectContext.enterSphere(world,
                FANGS_ID, npc, center, FANGS_RADIUS)) {
            // If the area effect is absorbed, no one takes damage, but the visuals and sound are
            // already sent.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            DamageSource source = source(npc);
            for (JutsuRadialCombat.PreparedRadialTarget prepared : JutsuRadialCombat.collectPreparedRadialTargets(
                    world, npc, center, FANGS_RADIUS)) {
                LivingEntity target = prepared.getTarget();
                if (target == npc || !isHostile(npc, target)) {
                    continue;
                }
                float damage = fangsDamageAt(prepared.getDistance()) * levelScale;
                // A target at or beyond the strike radius gets 0 from fangsDamageAt and is
                // skipped.
                if (damage <= 0.0F) {
                    continue;
                }
                JutsuRadialCombat.applyPreparedRadialHit(world, npc, center, FANGS_RADIUS, 0.0,
                        target, source, damage, 0.35, 0.3);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════════════════
    //  Shared plumbing
    // ═══════════════════════════════════════════════════════════════════════════════════════════

    private static boolean readyCaster(@Nullable ShinobiNpcEntity.CustomEntity caster,
            @Nullable LivingEntity target) {
        // Both entities must be alive and in the same server world, and the caster must not be
        // silenced.
        return caster != null && target != null
                && caster.field_70170_p instanceof ServerWorld && caster.func_70089_S()
                && target.func_70089_S() && target.field_70170_p == caster.field_70170_p
                && !CombatControlStatusSystem.isJutsuSilenced(caster);
    }

    static boolean isHostile(ShinobiNpcEntity.CustomEntity npc, LivingEntity candidate) {
        // The result has three states. TRUE means same side and is never hostile. FALSE means
        // opposed and counts as hostile once the legality checks pass. null leaves the decision to
        // the player and attack-target rules below.
        Boolean sameSide = NpcEncounterAlliance.resolve(npc, candidate);
        if (Boolean.TRUE.equals(sameSide)) {
            return false;
        }
        if (!JutsuRadialCombat.canAffectHostileTarget(npc, candidate)
                || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(npc, candidate)) {
            return false;
        }
        // In a private encounter this return decides for every player, so an untracked player is
        // never hit. The general rule below only applies to non-players or non-private encounters.
        if (candidate instanceof ServerPlayerEntity && NpcEncounterPrivacy.isPrivate(npc)) {
            return NpcEncounterPrivacy.canTrack((ServerPlayerEntity) candidate, npc);
        }
        // players, entities the alliance check marks as opposed, and the NPC's current attack target
        return candidate instanceof PlayerEntity
                || Boolean.FALSE.equals(sameSide)
                || candidate == npc.func_70638_az();
    }

    private static DamageSource source(ShinobiNpcEntity.CustomEntity npc) {
        return new EntityDamageSource(DAMAGE_TYPE, npc);
    }

    private static void impactFlash(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, Vector3d at, float scale) {
        int seed = npc.func_70681_au().nextInt();
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            JutsuVisualBurstNetwork.sendTo(viewer, 35,
                    at, UP, scale, 0, seed);
        }
        playFor(npc, SoundEvents.field_187752_dd, at, 0.55F * scale, 1.5F);
    }

    private static void playFor(ShinobiNpcEntity.CustomEntity npc, SoundEvent sound, Vector3d at,
            float volume, float pitch) {
        // Sounds go only to the players listed as viewers of this NPC. Nobody else receives the
        // packet.
        for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    sound, SoundCategory.HOSTILE, at.field_72450_a, at.field_72448_b, at.field_72449_c,
                    volume, pitch));
        }
    }

    /** Distance from {@code point} to the segment {@code from → to}, measured horizontally. */
    static double horizontalDistanceToSegment(Vector3d point, Vector3d from, Vector3d to) {
        double dx = to.field_72450_a - from.field_72450_a;
        double dz = to.field_72449_c - from.field_72449_c;
        double length = dx * dx + dz * dz;
        // A segment of near-zero length is measured to its start point. t is clamped to 0–1, so
        // points past either end are measured to that endpoint.
        double t = length < 1.0E-8 ? 0.0
                : MathHelper.func_151237_a(
                        ((point.field_72450_a - from.field_72450_a) * dx
                                + (point.field_72449_c - from.field_72449_c) * dz) / length, 0.0, 1.0);
        double px = from.field_72450_a + dx * t - point.field_72450_a;
        double pz = from.field_72449_c + dz * t - point.field_72449_c;
        return Math.sqrt(px * px + pz * pz);
    }

    /**
     * Top surface of the highest colliding block in the column, scanning down from {@code up} blocks
     * above {@code y} to {@code down} blocks below it, or {@code NaN} if none is found.
     */
    static double groundTop(ServerWorld world, double x, double y, double z, int up, int down) {
        int bx = MathHelper.func_76128_c(x);
        int bz = MathHelper.func_76128_c(z);
        int start = MathHelper.func_76128_c(y) + up;
        int end = MathHelper.func_76128_c(y) - down;
        // a block only counts as ground if the block above it has no collision shape
        BlockPos.Mutable pos = new BlockPos.Mutable();
        BlockPos.Mutable above = new BlockPos.Mutable();
        // The scan runs top-down, so the first qualifying block is the highest ground within the
        // range.
        for (int by = start; by >= end; by--) {
            pos.func_181079_c(bx, by, bz);
            BlockState state = world.func_180495_p(pos);
            VoxelShape shape = state.func_196952_d(world, pos);
            if (!shape.func_197766_b()) {
                above.func_181079_c(bx, by + 1, bz);
                if (world.func_180495_p(above).func_196952_d(world, above).func_197766_b()) {
                    // The block index plus the shape's Y extent gives the surface height that
                    // bolts and strikes are placed on.
                    return by + shape.func_197758_c(Direction.Axis.Y);
                }
            }
        }
        return Double.NaN;
    }
}
