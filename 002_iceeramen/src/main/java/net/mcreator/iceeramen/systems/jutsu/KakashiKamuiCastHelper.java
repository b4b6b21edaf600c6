/*
 * Runs one channelled Kamui vortex per player, with all live state kept in the static CHANNELS map
 * keyed by player UUID. cast checks authority and lockouts, spends chakra, sets the cooldown, aims
 * once, spawns the vortex entity and stores a Channel. Each server end-of-tick for that player
 * then re-aims and moves the centre, either snapping to a nearby locked target or easing there
 * through follow. It keeps the vortex at that centre, swallows non-living entities and absorbs
 * fields. Every PULSE_TICKS it damages overlapping living targets and warps those held long
 * enough. end removes the entry and starts the vortex closing; it is reached on timeout,
 * interrupt, recast, death, logout and dimension change.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidBombEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCastHandler;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.UchihaKakashiObitoCombo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Long Range Kamui: a vortex follows the caster's aim, pulses damage on
 * overlapped targets and warps those held inside long enough. Recasting
 * dismisses the channel early.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KakashiKamuiCastHelper {

    /**
     * The same id keys copy authority, owner checks, the exclusive lockout, the damage source and
     * the effect scope, and dismissRecast accepts only this id.
     */
    public static final String REQUIREMENT_ID = "uchiha_kakashi_kamui";
    public static final String UNLOCK_ID = "iceeramen:uchiha_kakashi_kamui_unlock";
    public static final String SELECTED_MOVE = "Long Range Kamui";
    public static final String ICON = "textures/jutsu/kakashi/kamui_long_range.png";
    public static final double CHAKRA_COST = 350.0;
    /**
     * 30 * 60 gives 1800 ticks, which is 90 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN_TICKS = 30 * 60;
    public static final int JP_COST = 8;
    public static final double RANGE = 40.0;
    /**
     * This is only the base length: cast passes it through the combo duration helper, so a
     * Channel's activeTicks can differ.
     */
    public static final int ACTIVE_TICKS = 100;
    /**
     * Each pulse a target is inside adds PULSE_TICKS to its count, so at 5 per pulse the warp
     * fires on the 12th overlapped pulse.
     */
    public static final int WARP_OVERLAP_TICKS = 60;
    public static final int PULSE_TICKS = 5;
    /**
     * The vortex sound starts once elapsed reaches 2 ticks, not on the cast tick itself.
     */
    static final int VOICE_DELAY_TICKS = 2;
    public static final float PULSE_DAMAGE = 20.0F;
    public static final float RASENSHURIKEN_DAMAGE = 240.0F;
    /**
     * The warp hit deals 240 * 0.30 = 72 damage on top of that pulse's normal 20.
     */
    public static final float WARP_BONUS_FRACTION = 0.30F;
    public static final double RADIUS = 2.6;
    /**
     * In follow, omega is 2 / 0.6 ≈ 3.33 and one tick's offset is capped at 8 * 0.6 = 4.8 blocks.
     */
    public static final double FOLLOW_SMOOTH_TICKS = 0.6;
    public static final double MAX_FOLLOW_SPEED = 8.0;
    /**
     * A squared distance under 1.0E-4, meaning within 0.01 blocks, counts as arrived and snaps to
     * the target.
     */
    private static final double ARRIVED_SQ = 1.0E-4;
    /**
     * An unlocked candidate must lie within 1.0 + 0.05 * along of the ray; at 20 blocks along that
     * is 2.0.
     */
    public static final double ASSIST_BASE = 1.0;
    public static final double ASSIST_SLOPE = 0.05;
    /**
     * A target that is already locked gets the wider 2.5 + 0.10 * along, which is 4.5 at 20
     * blocks, so the lock survives small aim drift.
     */
    public static final double STICKY_BASE = 2.5;
    public static final double STICKY_SLOPE = 0.10;

    /**
     * Holds per-caster state: overlap sums PULSE_TICKS per entity id, warped lists ids that pulse
     * skips, velocity is follow's carried speed, and lockedId is the aimed entity id or -1.
     */
    private static final class Channel {
        final long startTick;
        final KakashiKamuiVortexEntity vortex;
        Vector3d center;
        Vector3d velocity = Vector3d.field_186680_a;
        final Map<Integer, Integer> overlap = new HashMap<Integer, Integer>();
        final Set<Integer> warped = new HashSet<Integer>();
        final KamuiFieldAbsorption.Tracker fields = new KamuiFieldAbsorption.Tracker();
        final int activeTicks;
        boolean voiced;
        int lockedId = -1;

        private Channel(long startTick, KakashiKamuiVortexEntity vortex, Vector3d center,
                int activeTicks) {
            this.startTick = startTick;
            this.activeTicks = activeTicks;
            this.vortex = vortex;
            this.center = center;
        }
    }

    /**
     * Allows one entry per player UUID; isChanneling rejects a second cast while an entry exists.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<UUID, Channel>();

    private KakashiKamuiCastHelper() {
    }

    public static final JutsuCastHandler HANDLER = KakashiKamuiCastHelper::cast;
    /**
     * A position change longer than 8 blocks in one tick is zeroed in sweptOverlaps, so the sweep
     * test shrinks to the current point.
     */
    static final double MAX_SWEEP = 8.0;
    /**
     * Caps the bomb radius that sweptOverlaps adds to the reach.
     */
    static final double MAX_BOMB_RADIUS = 10.0;

    public static boolean cast(JutsuCastContext cast) {
        cast = JutsuCastContext.require(cast, SELECTED_MOVE, REQUIREMENT_ID);
        ServerPlayerEntity player = cast.getPlayer();
        boolean copied = JutsuCopyAuthority.grants(player, REQUIREMENT_ID);
        // Returns false with no message when the caster is unauthorized without a copy, already
        // channelling, not in a ServerWorld, anchored, locked out or phased.
        if ((!copied && !KamuiIntangibilityCastHelper.isOwnerAuthorized(player, cast.getRequirement()))
                || isChanneling(player) || !(player.field_70170_p instanceof ServerWorld)
                || DeepForestEmergenceCastHelper.isCastingAnchored(player)
                || JutsuCombatService.blocksJutsuForLiveExclusiveLockout(
                        player, REQUIREMENT_ID) || KamuiPhasing.isPhased(player))
            return false;
        // Only owners without a copied grant need the active Mangekyo; the text is sent as a
        // status message and the generic failure message is suppressed.
        if (!copied && !UchihaJutsuCastHelper.isKakashiMangekyoOrEmsActive(player)) {
            player.func_146105_b(new StringTextComponent(
                    "Kamui requires your Mangekyo Sharingan to be active."), true);
            cast.suppressFailureMessage();
            return false;
        }
        // Chakra is spent before the cooldown is set, so a failed spend leaves no cooldown behind.
        if (!cast.spendChakra(CHAKRA_COST))
            return false;
        cast.setCooldown(COOLDOWN_TICKS);
        // The first aim has no sticky target, and the vortex spawns directly at the resulting
        // point.
        Aim aim = aim(player, player.func_174824_e(1.0F), player.func_70040_Z(), null);
        Vector3d center = aim.point;
        int activeTicks = UchihaKakashiObitoCombo.kamuiDuration(player, ACTIVE_TICKS);
        KakashiKamuiVortexEntity vortex = KakashiKamuiVortexEntity.spawn(
                player.field_70170_p, center, player, activeTicks);
        Channel channel = new Channel(
                player.field_70170_p.func_82737_E(), vortex, center, activeTicks);
        // Seeding the lock from the first aim lets the first tick already use the wider sticky
        // threshold.
        channel.lockedId = aim.target != null ? aim.target.func_145782_y() : -1;
        CHANNELS.put(player.func_110124_au(), channel);
        return true;
    }

    /**
     * Returns false on client-side worlds, so only server-side channels are reported.
     */
    public static boolean isChanneling(@Nullable Entity player) {
        return player != null && !player.field_70170_p.field_72995_K
                && CHANNELS.containsKey(player.func_110124_au());
    }

    /**
     * Recasting this technique mid-channel ends it silently; it returns false for another id, a
     * null player or no active channel.
     */
    public static boolean dismissRecast(
            ServerPlayerEntity player, String requirementId) {
        if (!REQUIREMENT_ID.equals(requirementId) || player == null
                || !isChanneling(player))
            return false;
        end(player, "");
        return true;
    }

    public static final class Aim {
        public final Vector3d point;
        @Nullable
        public final LivingEntity target;

        Aim(Vector3d point, @Nullable LivingEntity target) {
            this.point = point;
            this.target = target;
        }
    }

    public static Vector3d aimPoint(Entity owner, Vector3d eye, Vector3d dir) {
        return aim(owner, eye, dir, null).point;
    }

    /**
     * Resolves aim in three tiers: an entity on the ray, then an assisted nearby target, then the
     * ray end. The 40-block ray stops at the first block collider, and fluids are ignored. The
     * entity search box is the owner's box stretched along the ray and inflated by 1.5. Tiers that
     * find a target return the centre of its box.
     */
    public static Aim aim(Entity owner, Vector3d eye, Vector3d dir, @Nullable Entity sticky) {
        Vector3d norm = ChidoriTechniqueSupport.safeNormalize(dir, new Vector3d(0.0, 0.0, 1.0));
        Vector3d max = eye.func_178787_e(norm.func_186678_a(RANGE));
        BlockRayTraceResult hit = owner.field_70170_p.func_217299_a(new RayTraceContext(
                eye, max, RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE, owner));
        boolean blocked = hit != null && hit.func_216346_c() != RayTraceResult.Type.MISS;
        Vector3d end = blocked ? hit.func_216347_e() : max;
        double maxDistance = eye.func_72438_d(end);
        AxisAlignedBB box = owner.func_174813_aQ()
                .func_216361_a(norm.func_186678_a(maxDistance)).func_186662_g(1.5);
        EntityRayTraceResult entityHit = ProjectileHelper.func_221269_a(owner.field_70170_p,
                owner, eye, end, box, candidate -> isAimable(owner, candidate));
        if (entityHit != null) {
            LivingEntity living = (LivingEntity)entityHit.func_216348_a();
            return new Aim(living.func_174813_aQ().func_189972_c(), living);
        }
        LivingEntity assisted = assistTarget(owner, eye, norm, maxDistance, sticky);
        if (assisted != null)
            return new Aim(assisted.func_174813_aQ().func_189972_c(), assisted);
        // With no target, a blocked point is pulled back 0.8 blocks along the aim direction so the
        // centre sits off the block face.
        return new Aim(blocked ? end.func_178788_d(norm.func_186678_a(0.8D)) : end, null);
    }

    /**
     * Excludes the owner, dead entities, spectators and any entity that carries the owner as a
     * passenger at any depth.
     */
    private static boolean isAimable(Entity owner, Entity candidate) {
        return candidate instanceof LivingEntity
                && candidate != owner && candidate.func_70089_S()
                && !candidate.func_175149_v() && !carries(candidate, owner);
    }

    /**
     * Recurses through passengers of passengers, so the owner is found however deeply stacked the
     * riders are.
     */
    private static boolean carries(Entity vehicle, Entity rider) {
        for (Entity passenger : vehicle.func_184188_bt())
            if (passenger.equals(rider) || carries(passenger, rider))
                return true;
        return false;
    }

    /**
     * Scans the whole 40-block ray inflated by 6.5 and scores each aimable living target. Its
     * score is dist divided by threshold, plus a tiny term that prefers the nearer target. For
     * example, along 10 and dist 1.2 give threshold 1.5 and a score of 0.8 + 0.001 = 0.801.
     */
    @Nullable
    private static LivingEntity assistTarget(Entity owner, Vector3d eye, Vector3d dir,
            double maxDistance, @Nullable Entity sticky) {
        double radius = 6.5;
        AxisAlignedBB scan = new AxisAlignedBB(eye, eye.func_178787_e(dir.func_186678_a(RANGE)))
                .func_186662_g(radius);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity target : owner.field_70170_p.func_175647_a(LivingEntity.class,
                scan, it -> isAimable(owner, it))) {
            AxisAlignedBB box = target.func_174813_aQ();
            double along = box.func_189972_c().func_178788_d(eye).func_72430_b(dir);
            double half = 0.5 * Math.max(box.func_216364_b(), box.func_216362_d());
            // Rejects targets at or behind 0.5 along the ray, beyond RANGE, or more than half
            // their larger width plus 0.5 past the blocked distance.
            if (along <= 0.5 || along > RANGE || along > maxDistance + half + 0.5)
                continue;
            double dist = Math.sqrt(boxDistanceSq(box, eye.func_178787_e(dir.func_186678_a(along))));
            boolean locked = target == sticky;
            double threshold = locked
                    ? STICKY_BASE + STICKY_SLOPE * along
                    : ASSIST_BASE + ASSIST_SLOPE * along;
            if (dist > threshold)
                continue;
            // A sticky target scores -1, so it beats every other candidate whenever it is within
            // its threshold and in sight.
            double score = locked ? -1.0 : dist / threshold + along * 1.0E-4;
            // Line of sight is raycast only for a candidate that would improve the score, which
            // saves traces for worse ones.
            if (score < bestScore && inSight(owner, eye, box.func_189972_c())) {
                best = target;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Clamps the point into the box on each axis and returns the squared distance to that closest
     * point, which is 0 when the point is inside.
     */
    static double boxDistanceSq(AxisAlignedBB box, Vector3d point) {
        double x = MathHelper.func_151237_a(point.field_72450_a, box.field_72340_a, box.field_72336_d);
        double y = MathHelper.func_151237_a(point.field_72448_b, box.field_72338_b, box.field_72337_e);
        double z = MathHelper.func_151237_a(point.field_72449_c, box.field_72339_c, box.field_72334_f);
        return point.func_186679_c(x, y, z);
    }

    /**
     * Counts as visible when the block ray misses; fluids never block it.
     */
    private static boolean inSight(Entity owner, Vector3d eye, Vector3d point) {
        BlockRayTraceResult hit = owner.field_70170_p.func_217299_a(new RayTraceContext(
                eye, point, RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE, owner));
        return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and server players, and returns early while no channel exists
        // at all.
        if (event.phase != TickEvent.Phase.END || CHANNELS.isEmpty()
                || !(event.player instanceof ServerPlayerEntity))
            return;
        ServerPlayerEntity player = (ServerPlayerEntity)event.player;
        Channel channel = CHANNELS.get(player.func_110124_au());
        if (channel == null)
            return;
        // Interrupts are checked before any movement; an empty reason ends the channel without a
        // message.
        String interrupt = interruptReason(player);
        if (interrupt != null) {
            end(player, interrupt);
            return;
        }
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld)player.field_70170_p;
        long elapsed = world.func_82737_E() - channel.startTick;
        // Resolves the lock by entity id in this world, and an id that no longer resolves drops
        // back to normal assist thresholds.
        Entity locked = channel.lockedId >= 0 ? world.func_73045_a(channel.lockedId) : null;
        Aim aim = aim(player, player.func_174824_e(1.0F), player.func_70040_Z(), locked);
        channel.lockedId = aim.target != null ? aim.target.func_145782_y() : -1;
        // Snaps when the target is within RADIUS (2.6 blocks) of the current centre, and resets
        // velocity so later following starts from rest.
        if (aim.target != null
                && channel.center.func_72436_e(aim.point) <= RADIUS * RADIUS) {
            channel.center = aim.point;
            channel.velocity = Vector3d.field_186680_a;
        } else {
            // A one-element array carries the velocity into follow and back out of it.
            Vector3d[] velocity = { channel.velocity };
            channel.center = follow(channel.center, aim.point, velocity);
            channel.velocity = velocity[0];
        }
        // Ends the channel if the vortex was removed or is in another world, checked before hold
        // moves it.
        if (channel.vortex.field_70128_L || channel.vortex.field_70170_p != world) {
            end(player, "");
            return;
        }
        channel.vortex.hold(channel.center);
        // Pitch is 100 / activeTicks, which is 1.0 at the base 100 ticks and 0.5 at 200.
        if (!channel.voiced && elapsed >= VOICE_DELAY_TICKS) {
            channel.voiced = true;
            KamuiSounds.playOn(channel.vortex, KamuiSounds.KAKASHI_VORTEX, 3.0F,
                    100.0F / channel.activeTicks);
        }
        // Swallowing and field absorption run every tick, while pulses fire at elapsed 5, 10, 15
        // and so on.
        swallowJutsu(world, player, channel);
        KamuiFieldAbsorption.tick(world, player, channel.center, RADIUS, channel.fields);
        if (elapsed > 0L && elapsed % PULSE_TICKS == 0L)
            pulse(world, player, channel);
        // With 100 active ticks, the pulse at elapsed 100 still runs before end in the same tick.
        if (elapsed >= channel.activeTicks)
            end(player, "");
    }

    private static void pulse(net.minecraft.world.server.ServerWorld world,
            ServerPlayerEntity player, Channel channel) {
        // The broad box is inflated by RADIUS + 1 = 3.6, and overlaps then applies the exact
        // sphere-to-box test.
        AxisAlignedBB box = new AxisAlignedBB(channel.center, channel.center).func_186662_g(RADIUS + 1.0);
        List<LivingEntity> targets = world.func_175647_a(LivingEntity.class, box, candidate ->
                candidate != player
                        && !channel.warped.contains(candidate.func_145782_y())
                        && ChidoriTechniqueSupport.isValidTarget(player, candidate)
                        && overlaps(candidate.func_174813_aQ(), channel.center, RADIUS));
        if (targets.isEmpty())
            return;
        DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, player);
        try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterSphere(
                world, REQUIREMENT_ID, player, channel.center, RADIUS)) {
            for (LivingEntity target : targets) {
                // The first pulse stores 5 and each later pulse adds 5; counts are never reset
                // when a target leaves, so separate visits accumulate.
                int held = channel.overlap.merge(target.func_145782_y(), PULSE_TICKS, Integer::sum);
                hit(player, target, source, PULSE_DAMAGE);
                // The warp needs the target still alive after this pulse's own hit, and it marks
                // the id so later pulses skip that target.
                if (held >= WARP_OVERLAP_TICKS && target.func_70089_S()) {
                    channel.warped.add(target.func_145782_y());
                    hit(player, target, source,
                            RASENSHURIKEN_DAMAGE * WARP_BONUS_FRACTION);
                    // Only players are banished, for the combo-adjusted 400 ticks; other living
                    // targets just take the bonus damage.
                    if (target instanceof ServerPlayerEntity && target.func_70089_S()) {
                        KamuiSpace.banish(
                                (ServerPlayerEntity)target,
                                UchihaKakashiObitoCombo.kamuiDuration(player, 400));
                    }
                }
            }
        }
    }

    private static void hit(ServerPlayerEntity player, LivingEntity target,
            DamageSource source, float damage) {
        // Skips dead or removed targets; field_70172_ad is zeroed before every hit, including the
        // second hit of a warp pulse.
        if (!target.func_70089_S() || target.field_70128_L)
            return;
        target.field_70172_ad = 0;
        ShinobiDamageFeedbackAttribution.attack(player, target, source, damage);
    }

    /**
     * Smooths toward the target with a spring that damps per tick and uses a polynomial decay
     * term. With omega ≈ 3.33, decay is 1 / (1 + 3.33 + 5.33 + 8.70) ≈ 0.054. The result either
     * snaps to the target or moves at most MAX_FOLLOW_SPEED per call.
     */
    static Vector3d follow(Vector3d current, Vector3d target, Vector3d[] velocity) {
        double omega = 2.0 / FOLLOW_SMOOTH_TICKS;
        double x = omega;
        double decay = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
        Vector3d change = current.func_178788_d(target);
        double maxChange = MAX_FOLLOW_SPEED * FOLLOW_SMOOTH_TICKS;
        double length = Math.sqrt(change.func_189985_c());
        // Clamps the offset to 4.8 blocks, so a distant aim point never produces a huge spring
        // pull.
        if (length > maxChange)
            change = change.func_186678_a(maxChange / length);
        Vector3d goal = current.func_178788_d(change);
        Vector3d temp = velocity[0].func_178787_e(change.func_186678_a(omega));
        velocity[0] = velocity[0].func_178788_d(temp.func_186678_a(omega)).func_186678_a(decay);
        Vector3d next = goal.func_178787_e(change.func_178787_e(temp).func_186678_a(decay));
        // A positive dot product means next lies past the target on the approach line; that
        // overshoot, or arrival, snaps to the target and stops.
        if (target.func_178788_d(current).func_72430_b(next.func_178788_d(target)) > 0.0
                || next.func_72436_e(target) < ARRIVED_SQ) {
            velocity[0] = Vector3d.field_186680_a;
            return target;
        }
        double step = Math.sqrt(next.func_72436_e(current));
        // Caps a single step at 8 blocks and scales the velocity so its length stays at or below
        // 8.
        if (step > MAX_FOLLOW_SPEED) {
            next = current.func_178787_e(next.func_178788_d(current)
                    .func_186678_a(MAX_FOLLOW_SPEED / step));
            velocity[0] = velocity[0].func_186678_a(MAX_FOLLOW_SPEED
                    / Math.max(MAX_FOLLOW_SPEED, Math.sqrt(velocity[0].func_189985_c())));
        }
        return next;
    }

    /**
     * Tests a sphere against a box by clamping the centre into the box; a centre inside the box
     * gives distance 0 and counts.
     */
    static boolean overlaps(AxisAlignedBB box, Vector3d center, double radius) {
        double x = MathHelper.func_151237_a(center.field_72450_a, box.field_72340_a, box.field_72336_d);
        double y = MathHelper.func_151237_a(center.field_72448_b, box.field_72338_b, box.field_72337_e);
        double z = MathHelper.func_151237_a(center.field_72449_c, box.field_72339_c, box.field_72334_f);
        return center.func_186679_c(x, y, z) <= radius * radius;
    }

    private static void swallowJutsu(net.minecraft.world.server.ServerWorld world,
            ServerPlayerEntity owner, Channel channel) {
        // Scans RADIUS + 18 = 20.6 blocks around the centre, so fast entities whose last step
        // crossed the sphere from outside are still found.
        AxisAlignedBB scan = new AxisAlignedBB(channel.center, channel.center)
                .func_186662_g(RADIUS + 18.0);
        for (Entity entity : world.func_175647_a(Entity.class, scan,
                candidate -> !(candidate instanceof LivingEntity)
                        && !(candidate instanceof KakashiKamuiVortexEntity)
                        && sweptOverlaps(candidate, channel.center, RADIUS)))
            KamuiRift.swallow(entity, owner);
    }

    /**
     * Non-bombs first try a plain box overlap, while bombs skip it. Both then test the segment of
     * this tick's movement against the centre. The step comes from the position getters minus
     * field_70142_S, field_70137_T and field_70136_U. The reach is the radius plus the bomb
     * radius, or plus half the larger of width and height. A 0.5 by 0.5 entity gets 2.6 + 0.25 =
     * 2.85.
     */
    static boolean sweptOverlaps(Entity entity, Vector3d center, double radius) {
        double bomb = bombRadius(entity);
        if (bomb <= 0.0 && overlaps(entity.func_174813_aQ(), center, radius))
            return true;
        Vector3d now = entity.func_174813_aQ().func_189972_c();
        Vector3d step = new Vector3d(
                entity.func_226277_ct_() - entity.field_70142_S,
                entity.func_226278_cu_() - entity.field_70137_T,
                entity.func_226281_cx_() - entity.field_70136_U);
        if (step.func_189985_c() > MAX_SWEEP * MAX_SWEEP)
            step = Vector3d.field_186680_a;
        double reach = radius + (bomb > 0.0
                ? bomb
                : 0.5 * Math.max(entity.func_213311_cf(), entity.func_213302_cg()));
        return segmentDistanceSq(now.func_178788_d(step), now, center) <= reach * reach;
    }

    /**
     * Only the two tailed-beast bomb types get a radius, capped at 10 so a sphere of 14 counts as
     * 10; other entities return 0.
     */
    static double bombRadius(Entity entity) {
        if (entity instanceof PlayerTailedBeastBombEntity)
            return Math.min(MAX_BOMB_RADIUS,
                    ((PlayerTailedBeastBombEntity)entity).sphereRadius());
        if (entity instanceof TailedBeastRaidBombEntity)
            return Math.min(MAX_BOMB_RADIUS,
                    ((TailedBeastRaidBombEntity)entity).visualRadius());
        return 0.0;
    }

    static double segmentDistanceSq(Vector3d from, Vector3d to, Vector3d point) {
        Vector3d segment = to.func_178788_d(from);
        double length = segment.func_189985_c();
        // A segment with squared length under 1e-12 is treated as its start point, which avoids
        // dividing by nearly zero.
        double t = length < 1.0E-12
                ? 0.0
                : MathHelper.func_151237_a(point.func_178788_d(from).func_72430_b(segment) / length,
                        0.0, 1.0);
        return from.func_178787_e(segment.func_186678_a(t)).func_72436_e(point);
    }

    /**
     * Returns null to continue, an empty string to end silently (removed, dead or disconnected),
     * or text to end with a status message.
     */
    @Nullable
    static String interruptReason(ServerPlayerEntity player) {
        if (player.field_70128_L || !player.func_70089_S() || player.field_71135_a == null)
            return "";
        if (CombatControlStatusSystem.isJutsuSilenced(player))
            return "Kamui was interrupted.";
        // Copy authority exempts the caster from the Mangekyo check, the same as in cast.
        if (!JutsuCopyAuthority.grants(player, REQUIREMENT_ID)
                && !UchihaJutsuCastHelper.isKakashiMangekyoOrEmsActive(player))
            return "Kamui requires your Mangekyo Sharingan to be active.";
        return null;
    }

    private static void end(ServerPlayerEntity player, String message) {
        // Removing the entry first makes repeated end calls from several events do nothing after
        // the first.
        Channel channel = CHANNELS.remove(player.func_110124_au());
        if (channel == null)
            return;
        if (!channel.vortex.field_70128_L)
            channel.vortex.beginClosing();
        // The message is skipped when empty or null, and when the player is dead or has no
        // connection.
        if (message != null && !message.isEmpty() && player.func_70089_S()
                && player.field_71135_a != null)
            player.func_146105_b(new StringTextComponent(message), true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity)
            end((ServerPlayerEntity)event.getEntityLiving(), "");
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            end((ServerPlayerEntity)event.getPlayer(), "");
    }

    /**
     * A dimension change ends the channel, so the next tick never sees a vortex in a different
     * world.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            end((ServerPlayerEntity)event.getPlayer(), "");
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Only clears the static map, which otherwise keeps its entries in memory after the server
        // stops.
        CHANNELS.clear();
    }

}
