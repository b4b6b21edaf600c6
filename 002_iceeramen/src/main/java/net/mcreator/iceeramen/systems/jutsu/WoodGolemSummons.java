/*
 * Runs the wood golem summon: each owner gets at most one golem, tracked as a Session in a static
 * map keyed by the owner's UUID. A player cast or an NPC cast finds a ground spot, charges 250
 * chakra, spawns the body and registers the session. The world tick then bills upkeep, ends
 * sessions whose owner stops qualifying, and teleports golems that stray too far. tickBody drives
 * each body: rider steering or automatic targeting, contact hits, and the wrap grab, which runs
 * through startWrap, tickWrap, capture, release and finishWrap. Only end removes a session; owner
 * events and world unload call it, and attack events aimed at a riding owner are cancelled and
 * passed to the golem.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class WoodGolemSummons {
    /**
     * Holds one session per owner UUID. castNpc refuses when a key already exists, and cast
     * dismisses the existing golem through dismissRecast before it could spawn another. The map is
     * shared by every world, so tick handlers filter sessions by the body's world.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Key in the owner's persisted NBT compound that holds the overworld game time at which the
     * wrap is usable again. Because it lives on the owner rather than the session, a new summon
     * does not reset the cooldown.
     */
    private static final String WRAP_UNTIL = "iceeramen_wood_golem_wrap_until";

    private WoodGolemSummons() {
    }

    /**
     * Pairs an owner with its spawned body and the cast slot that end uses for the 6000-tick
     * cooldown. lastUpkeep is the game time upkeep was last billed, relocateAt throttles teleport
     * attempts, lastWrapSeconds caches the last cooldown second shown (-1 when nothing was shown),
     * and wrap is non-null while a grab runs.
     */
    static final class Session {
        final LivingEntity owner;
        final WoodGolemEntity body;
        final int slot;
        long lastUpkeep;
        long relocateAt;
        int lastWrapSeconds = -1;
        Wrap wrap;

    Session(LivingEntity owner, WoodGolemEntity body, int slot) {
        this.owner = owner;
        this.body = body;
        this.slot = slot;
        // Starting from the creation time means the first maintain pass bills only the ticks after
        // the spawn.
        this.lastUpkeep = owner.field_70170_p.getGameTime();
    }
}

    /**
     * Non-player owners are handed to the NPC rule. A player qualifies only while the checked
     * state flags pass, the sage_hashirama sage mode is active and every use unlock of the jutsu
     * is held. maintain and tickBody call this each tick, so losing sage mode ends the summon.
     */
    public static boolean eligible(LivingEntity owner) {
        if (!(owner instanceof ServerPlayerEntity)) return NpcSageSummonOwner.eligible(owner, "sage_wood_golem_summon");
        if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
                || !SageModeSystem.isActiveMode(owner, "sage_hashirama")) return false;
        for (JutsuRequirement.UnlockRequirement unlock
                : JutsuRequirementRegistry.get("sage_wood_golem_summon").getUseUnlocks()) {
            if (!ShinobiUnlockService.hasUnlock(owner, unlock.getId())) return false;
        }
        return true;
    }

    /**
     * A second cast while a golem exists dismisses it and counts as success. The body is first
     * placed on the owner so the fit and clear tests run from a valid state. Ground spots must fit
     * and be clear at the body's yaw; if none is found, path placement is the fallback.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "WoodGolem summon", "sage_wood_golem_summon");
        LivingEntity owner = cast.getPlayer();
        if (dismissRecast(owner, "sage_wood_golem_summon")) return true;
        if (!eligible(owner)) return false;
        WoodGolemEntity body = new WoodGolemEntity(AnimalEntities.WOOD_GOLEM, owner.field_70170_p);
        body.initialize(owner);
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner, spot -> SummonGroundPlacement.fits(body, spot)
                && clear(body, spot, body.field_70177_z), () -> AnimalPathSummons.placement(
                owner, body, owner.func_213303_ch(), true));
        // The fallback supplier does not apply the clear filter, so the chosen point is checked
        // again here.
        if (point == null || !clear(body, point, body.field_70177_z)) return false;
        body.func_70107_b(point.x, point.y, point.z);
        // Chakra is read before spending so a failed spawn refunds what spendChakra actually took.
        // For example, a reading of 900 before and 650 after gives a refund of 250.
        double before = JutsuCombatService.getRawChakra(owner, "sage_wood_golem_summon");
        // Spending happens after placement succeeds, so a blocked spot costs nothing.
        if (!cast.spendChakra(250.0D)) return false;
        if (!((ServerWorld) owner.field_70170_p).addFreshEntity(body)) {
            RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "sage_wood_golem_summon"),
                    "sage_wood_golem_summon");
            return false;
        }
        // The session is registered only after the entity is in the world, and it stores the cast
        // slot so end can put that slot on cooldown.
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, cast.getSlot()));
        effect(body, true);
        return true;
    }

    /**
     * NPC version of cast, returning the spawned body or null. With restoring set, no chakra is
     * spent and none is refunded on failure. Slot 0 is recorded, and an owner that already has a
     * session gets null.
     */
    public static WoodGolemEntity castNpc(LivingEntity owner, boolean restoring) {
        if (!NpcSageSummonOwner.eligible(owner, "sage_wood_golem_summon")
                || ACTIVE.containsKey(owner.func_110124_au())) return null;
        WoodGolemEntity body = new WoodGolemEntity(AnimalEntities.WOOD_GOLEM, owner.field_70170_p);
        body.initialize(owner);
        if (restoring) NpcSageSummonOwner.restoreEntrance(body, owner);
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner, spot -> SummonGroundPlacement.fits(body, spot)
                && clear(body, spot, body.field_70177_z), () -> AnimalPathSummons.placement(
                owner, body, owner.func_213303_ch(), true));
        if (point == null || !clear(body, point, body.field_70177_z)) return null;
        if (!NpcSageSummonOwner.validPlacement(owner, body, point)) return null;
        body.func_70107_b(point.x, point.y, point.z);
        // The spend comes after every placement check, so the fixed 250 refund below matches what
        // was charged.
        if (!restoring && !NpcSageSummonOwner.spend(owner, 250.0D, "sage_wood_golem_summon")) return null;
        if (!((ServerWorld) owner.field_70170_p).addFreshEntity(body)) {
            if (!restoring) RinneganCast.refund(owner, 250.0D, "sage_wood_golem_summon");
            return null;
        }
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, 0));
        effect(body, true);
        return body;
    }

    /**
     * Acts only for the golem's jutsu id; other ids return false so the caller can go on casting
     * normally.
     */
    public static boolean dismissRecast(LivingEntity owner, String id) {
        Session session = "sage_wood_golem_summon".equals(id) ? ACTIVE.get(owner.func_110124_au()) : null;
        if (session == null) return false;
        end(session.body);
        return true;
    }

    /**
     * Skips null owners and worlds with the same flag that maintain skips on. Otherwise it ends
     * any golem the entity owns, so the death, logout or travel of an entity with no session does
     * nothing.
     */
    public static void ownerCleanup(Entity owner) {
        if (owner == null || owner.field_70170_p.field_72995_K) return;
        Session session = ACTIVE.get(owner.func_110124_au());
        if (session != null) end(session.body);
    }

    /**
     * A body that is not the registered one for its owner is only removed: no cooldown and no map
     * change. For the registered body, the wrap is finished first, while session.wrap is still
     * valid, so victims are released and the wrap cooldown is written. The session is then dropped
     * from the map, so any later call for the same body takes the first branch instead of
     * repeating the cooldown and effects.
     */
    static void end(WoodGolemEntity body) {
        Session session = ACTIVE.get(body.getOwnerUUID());
        if (session == null || session.body != body) {
            if (!body.field_70128_L) body.func_70106_y();
            return;
        }
        finishWrap(session);
        ACTIVE.remove(body.getOwnerUUID());
        JutsuRequirement requirement = JutsuRequirementRegistry.get("sage_wood_golem_summon");
        NpcSageSummonOwner.cooldown(session.owner, session.slot, requirement, 6_000);
        // The passenger list is copied because endRide detaches riders, which would change the
        // list during iteration.
        for (Entity rider : new ArrayList<>(body.func_184188_bt())) {
            NpcSageSummonOwner.endRide(rider, body);
        }
        // The poof and removal are skipped when the body's removed flag is already set.
        if (!body.field_70128_L) {
            effect(body, false);
            body.func_70106_y();
        }
    }

    /**
     * Runs once per world at the END phase. The session list is copied because end removes entries
     * during the loop, and sessions whose body is in another world are left for that world's tick.
     */
    @SubscribeEvent
    public static void maintain(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
        long now = event.world.getGameTime();
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            WoodGolemEntity body = session.body;
            if (body.field_70170_p != event.world) continue;
            // A paused owner's upkeep clock is moved forward, so paused time is never billed
            // later.
            if (NpcSageSummonOwner.paused(session.owner)) {
                session.lastUpkeep = now;
                continue;
            }
            if (body.field_70128_L || !body.func_70089_S() || session.owner.field_70170_p != body.field_70170_p
                    || !eligible(session.owner)) { end(body); continue; }
            // Upkeep is 0.5 chakra per elapsed tick, billed in one charge. Normally that is 10 per
            // second, and a 40-tick gap is billed as 20 at once. A failed charge ends the golem.
            if (now > session.lastUpkeep) {
                long elapsed = now - session.lastUpkeep;
                session.lastUpkeep = now;
                if (!NpcSageSummonOwner.upkeep(session.owner, 0.5D * elapsed, "sage_wood_golem_summon")) {
                    end(body);
                    continue;
                }
            }
            // For a non-boss golem with a rider, the remaining cooldown is rounded up to whole
            // seconds; 21 ticks gives (21+19)/20 = 2. A message is sent only when that second
            // changes and no wrap is running. Resetting to -1 on dismount makes the next mount
            // show it at once.
            if (body.mounted() && !NpcSageSummonOwner.isBoss(body.getOwner())) {
                int seconds = (int) ((wrapRemaining(session.owner) + 19L) / 20L);
                if (session.wrap == null && seconds != session.lastWrapSeconds) {
                    showWrapCooldown(session.owner);
                    session.lastWrapSeconds = seconds;
                }
            } else session.lastWrapSeconds = -1;
            // A golem that is neither ridden nor wrapping and is more than 32 blocks from its
            // owner (1024 is 32 squared) is teleported. Attempts are spaced 20 ticks apart even
            // when placement fails.
            if (!body.mounted() && !body.wrapping() && body.func_70068_e(session.owner) > 1024.0D
                    && now >= session.relocateAt) {
                session.relocateAt = now + 20L;
                Vector3d point = AnimalPathSummons.placement(
                        session.owner, body, session.owner.func_213303_ch(), false);
                if (point != null) {
                    // The effect is sent before and after the move so the poof appears at both the
                    // old and the new spot. Motion, action and the follow path are cleared so the
                    // golem does not keep walking on a stale route.
                    effect(body, false);
                    body.func_70107_b(point.x, point.y, point.z);
                    body.func_213317_d(Vector3d.ZERO);
                    body.action("idle");
                    body.followPath = null;
                    effect(body, false);
                }
            }
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ownerCleanup(event.getPlayer());
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        ownerCleanup(event.getEntityLiving());
    }
    @SubscribeEvent public static void dimension(EntityTravelToDimensionEvent event) {
        ownerCleanup(event.getEntity());
    }
    /**
     * Ends every session whose body is in the unloading world. The list is copied because end
     * changes the map.
     */
    @SubscribeEvent public static void unload(WorldEvent.Unload event) {
        if (event.getWorld().func_201670_d()) return;
        for (Session session : new ArrayList<>(ACTIVE.values())) if (session.body.field_70170_p == event.getWorld())
            end(session.body);
    }

    /**
     * Another wood golem is a target only once it is ready and only if a different owner has it;
     * it then still has to pass the general checks. The instanceof test fails for null, so the
     * null check below covers every other target.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        if (target instanceof WoodGolemEntity) {
            WoodGolemEntity other = (WoodGolemEntity) target;
            if (!other.ready() || owner.func_110124_au().equals(other.getOwnerUUID())) return false;
        }
        return target != null && target.func_70089_S() && !target.func_82150_aj()
                && NpcSageSummonOwner.enemy(owner, target);
    }

    /**
     * Boss owners use their own damage rule. Otherwise a source is needed, the owner can't hurt
     * its own golem, and living attackers must pass the hostile-impact check. Sources with no
     * living entity pass.
     */
    static boolean canDamage(WoodGolemEntity body, DamageSource source) {
        if (NpcSageSummonOwner.isBoss(body.getOwner()))
            return NpcSageSummonOwner.canDamage(body.getOwner(), source);
        return source != null && source.getEntity() != body.getOwner()
                && (!(source.getEntity() instanceof LivingEntity)
                || YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.getEntity(), body));
    }

    /**
     * Traces from a fixed height above the body's position to an aim point on the target, using
     * the same height at both ends, so targeting and hits share one line-of-effect test.
     */
    private static boolean visible(WoodGolemEntity body, LivingEntity target) {
        return RinneganJutsuEntities.hasLineOfEffect(body.field_70170_p, body,
                body.func_213303_ch().add(0.0D, 14.22421875D, 0.0D),
                MultipartCombatTargets.aimPoint(target, body.func_213303_ch().add(
                        0.0D, 14.22421875D, 0.0D), 0.5D));
    }
    static Session session(WoodGolemEntity body) { return ACTIVE.get(body.getOwnerUUID()); }
    /**
     * Uses the overworld's game time, so the wrap cooldown runs on one clock whichever dimension
     * the owner is in.
     */
    static long clock(LivingEntity owner) {
        return owner.func_184102_h().func_71218_a(World.OVERWORLD).getGameTime();
    }
    /**
     * The stored deadline minus the current time, clamped at zero. With the deadline 5000 and the
     * clock at 4800, 200 ticks (10 seconds) remain. A missing key reads as 0, which makes the wrap
     * ready.
     */
    static long wrapRemaining(LivingEntity owner) {
        return Math.max(0L, owner.getPersistentData().getCompound(
                ServerPlayerEntity.PERSISTED_NBT_TAG).getLong(WRAP_UNTIL) - clock(owner));
    }
    static boolean wrapReady(LivingEntity owner) { return wrapRemaining(owner) == 0L; }
    /**
     * Sends the cooldown text while time remains, otherwise the ready text, with the seconds
     * rounded up as its argument.
     */
    static void showWrapCooldown(LivingEntity owner) {
        long remaining = wrapRemaining(owner);
        NpcSageSummonOwner.message(owner, new TranslationTextComponent(remaining > 0
                ? "message.iceeramen.wood_golem.wrap_cooldown"
                : "message.iceeramen.wood_golem.wrap_ready", (remaining + 19L) / 20L), true);
    }
    /**
     * One grabbed target. Its start position is taken when it is captured, so release can return
     * it there.
     */
    static final class Victim {
        final LivingEntity target;
        final Vector3d start;
        final Vector3d destination;
        Victim(LivingEntity target, Vector3d destination) {
            this.target = target;
            this.start = target.func_213303_ch();
            this.destination = destination;
        }
    }
    /**
     * One grab in progress. The random id makes a unique stun key, so only this wrap's stuns are
     * checked or cleared. area joins the capture box with a 4-block box around the hold point and
     * is the region given to the effect scope.
     */
    static final class Wrap {
        final UUID id = UUID.randomUUID();
        final String key = "wood_golem_wrap_" + id;
        final Vector3d capture;
        final Vector3d hold;
        final AxisAlignedBB area;
        final Map<UUID, Victim> victims = new LinkedHashMap<>();
        boolean captured;
        Wrap(Vector3d capture, Vector3d hold) {
            this.capture = capture;
            this.hold = hold;
            this.area = captureBounds(capture).minmax(new AxisAlignedBB(hold, hold).inflate(4.0D));
        }
    }
    /**
     * A 6 by 6 block footprint centered on the point, rising 4 blocks from its y.
     */
    static AxisAlignedBB captureBounds(Vector3d center) {
        return new AxisAlignedBB(center.x - 3.0D, center.y, center.z - 3.0D,
                center.x + 3.0D, center.y + 4.0D, center.z + 3.0D);
    }
    /**
     * Clamping the center into the box gives the box's nearest horizontal point; that point must
     * lie within 3 blocks (9 is 3 squared) and the box must overlap the capture volume. A box
     * spanning x 2..4 with the center's z inside passes (4 ≤ 9); one whose nearest corner is 2.5
     * away on both axes fails (12.5 > 9) even though it overlaps the square.
     */
    static boolean inside(Vector3d center, AxisAlignedBB box) {
        double x = Math.max(box.minX, Math.min(center.x, box.maxX));
        double z = Math.max(box.minZ, Math.min(center.z, box.maxZ));
        return captureBounds(center).intersects(box)
                && (x - center.x) * (x - center.x) + (z - center.z) * (z - center.z) <= 9.0D;
    }
    /**
     * The point 5 blocks ahead of the body along the yaw, kept level because the pitch is 0.
     */
    static Vector3d capturePoint(WoodGolemEntity body, float yaw) {
        return body.func_213303_ch().add(Vector3d.directionFromRotation(0.0F, yaw).scale(5.0D));
    }
    /**
     * Every check runs before the summon-control reservation, so a refused start does not use up
     * the 200-tick reservation. The body must pass the ground test, have no wrap running, be off
     * cooldown and be in a mobile action. The capture area must be loaded and the body clear at
     * the turned wrap yaw. The hold center is computed from that turned yaw.
     */
    static boolean startWrap(Session session) {
        WoodGolemEntity body = session.body;
        if (!body.func_233570_aj_() || session.wrap != null || !wrapReady(session.owner)
                || !WoodGolemRules.mobile(body.action())) return false;
        Vector3d capture = capturePoint(body, body.aimYaw);
        float yaw = WoodGolemRig.wrapYaw(body.aimYaw);
        if (!AnimalPathSummons.loaded(body.field_70170_p, captureBounds(capture))
                || !clear(body, body.func_213303_ch(), yaw)) return false;
        if (!SageBossCombatRuntime.reserveSummonControl(session.owner, 200)) return false;
        body.facing(yaw);
        body.action("dragon_wrap");
        body.controls.queuedWrap = false;
        body.func_213317_d(Vector3d.ZERO);
        session.wrap = new Wrap(capture, WoodGolemRig.holdCenter(body.func_213303_ch(), yaw));
        return true;
    }
    /**
     * Samples the path every 0.2 blocks, both ends included; a 1-block move gives 5 steps and 6
     * samples. At each sample the target's box is shifted there and must be loaded, inside the
     * world border, between y 0 and the height limit, and free of collisions. The end point must
     * then pass the safe-position test.
     */
    static boolean safePath(LivingEntity target, Vector3d from, Vector3d to) {
        Vector3d delta = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.2D));
        for (int i = 0; i <= steps; i++) {
            Vector3d p = from.add(delta.scale(i / (double) steps));
            AxisAlignedBB box = target.func_174813_aQ().func_191194_a(p.subtract(target.func_213303_ch()));
            if (!AnimalPathSummons.loaded(target.field_70170_p, box)
                    || !target.field_70170_p.func_175723_af().func_177743_a(box)
                    || p.y < 0.0D || box.maxY > target.field_70170_p.func_217301_I()
                    || !target.field_70170_p.func_226666_b_(target, box)
                    .allMatch(VoxelShape::isEmpty)) return false;
        }
        return RinneganJutsuEntities.isSafePosition(target, to);
    }
    /**
     * captured is set before the loop so capture runs once even when nothing is caught. Candidates
     * must be inside the capture circle, visible and not area-suppressed. Each one keeps its
     * horizontal offset from the capture center around the hold point and is lowered by half its
     * height.
     */
    private static void capture(Session session) {
        Wrap wrap = session.wrap;
        wrap.captured = true;
        for (LivingEntity target : MultipartCombatTargets.livingEntities(session.body.field_70170_p,
                captureBounds(wrap.capture), t -> enemy(session.owner, t))) {
            if (!MultipartCombatTargets.anyBounds(target, bounds -> inside(wrap.capture, bounds))
                    || !visible(session.body, target)
                    || JutsuEffectContext.isCurrentAreaSuppressed(target)) continue;
            Vector3d offset = target.func_213303_ch().subtract(wrap.capture).func_216372_d(1.0D, 0.0D, 1.0D);
            Vector3d destination = wrap.hold.add(offset)
                    .add(0.0D, -target.func_213302_cg() / 2.0F, 0.0D);
            if (!safePath(target, target.func_213303_ch(), destination)) continue;
            Victim victim = new Victim(target, destination);
            // An 80-tick stun tagged with the wrap key is needed; a target that can't be stunned
            // is skipped. A target with no mount has func_184210_p called on it, while mounted
            // ones stay with their mount.
            if (!CombatControlStatusSystem.tryFullStunFrom(session.owner, target,
                    80, target.func_213303_ch(), wrap.key)) continue;
            if (MountedSummonControl.mount(target) == null) {
                target.func_184210_p();
            }
            wrap.victims.put(target.func_110124_au(), victim);
        }
    }
    /**
     * A victim stays held while it is alive, in the body's world, not area-suppressed and still
     * stunned by this wrap. At holdAge 80, matching the 80-tick stun, a target that is no longer
     * fully stunned is still accepted when control can be kept, so the last tick can return it to
     * the ground.
     */
    private static boolean validVictim(Session session, Victim v, int age) {
        return v.target.func_70089_S() && !v.target.field_70128_L
                && v.target.field_70170_p == session.body.field_70170_p
                && !JutsuEffectContext.isCurrentAreaSuppressed(v.target)
                && (CombatControlStatusSystem.isFullyStunnedFrom(
                session.owner, v.target, session.wrap.key)
                || age == 80 && !CombatControlStatusSystem.isFullyStunned(v.target)
                && CombatControlStatusSystem.canMaintainExistingControlFrom(
                session.owner, v.target));
    }
    /**
     * This wrap's stun is cleared in every case; the return to ground happens only on request and
     * for a live target in the body's world. The original start is used if it is still safe,
     * otherwise a placement near it. Mounted targets move with their mount, players through their
     * connection, and others directly.
     */
    private static void release(Session session, Victim v, boolean returnToGround) {
        CombatControlStatusSystem.clearFullStunFrom(session.owner.func_110124_au(),
                v.target, session.wrap.key);
        if (!returnToGround || !v.target.func_70089_S() || v.target.field_70128_L
                || v.target.field_70170_p != session.body.field_70170_p) return;
        Vector3d point = RinneganJutsuEntities.isSafePosition(v.target, v.start)
                ? v.start : AnimalPathSummons.placement(session.owner,
                v.target, v.start, true);
        if (point != null) {
            if (MountedSummonControl.mount(v.target) != null) {
                MountedSummonControl.moveRiderToward(v.target, point);
            } else if (v.target instanceof ServerPlayerEntity) {
                ((ServerPlayerEntity) v.target).field_71135_a.func_147364_a(point.x,
                        point.y, point.z, v.target.field_70177_z, v.target.field_70125_A);
            } else {
                v.target.func_70107_b(point.x, point.y, point.z);
            }
            v.target.func_213317_d(Vector3d.ZERO);
            v.target.field_70133_I = true;
        }
        // This field is zeroed even when no landing point was found.
        v.target.field_70143_R = 0.0F;
    }
    /**
     * Releases any running wrap and idles the body, even when no session exists.
     */
    static void interruptForRestraint(WoodGolemEntity body) {
        Session session = session(body);
        if (session != null) finishWrap(session);
        body.action("idle");
    }
    /**
     * A victim is returned to the ground only if this wrap still has it stunned. The cooldown is
     * then set to 1200 ticks (60 seconds) on the overworld clock. The compound is written back so
     * it is stored even when it did not exist before. Resetting lastWrapSeconds makes the next
     * mounted tick show the cooldown again.
     */
    private static void finishWrap(Session session) {
        if (session.wrap == null) return;
        for (Victim v : session.wrap.victims.values()) {
            release(session, v, CombatControlStatusSystem.isFullyStunnedFrom(
                    session.owner, v.target, session.wrap.key));
        }
        session.wrap.victims.clear();
        session.wrap = null;
        CompoundNBT saved = session.owner.getPersistentData()
                .getCompound(ServerPlayerEntity.PERSISTED_NBT_TAG);
        saved.putLong(WRAP_UNTIL, clock(session.owner) + 1_200L);
        session.owner.getPersistentData().put(ServerPlayerEntity.PERSISTED_NBT_TAG, saved);
        session.body.action("idle");
        session.lastWrapSeconds = -1;
    }
    /**
     * Timeline by action age: the wind-up runs to 43, capture happens at 44, and the hold covers
     * ages 44 to 124 (holdAge 0 to 80). Targets are pulled in over holdAge 1 to 8, squeezed on the
     * ticks WoodGolemRules picks, and released at 80. The wrap ends at 164. A wrapping body with
     * no Wrap just goes idle.
     */
    private static void tickWrap(Session session) {
        Wrap wrap = session.wrap;
        if (wrap == null) { session.body.action("idle"); return; }
        int age = session.body.actionAge();
        int holdAge = age - 44;
        // The effect scope sets the area context for the duration of this block, so the
        // area-suppression checks in capture and validVictim see this wrap.
        try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterArea(
                (ServerWorld) session.body.field_70170_p, "sage_wood_golem_summon",
                wrap.id, session.owner, wrap.area, wrap.capture)) {
            if (age >= 44 && !wrap.captured) capture(session);
            if (holdAge >= 0 && holdAge <= 80) for (Iterator<Victim> it
                    = wrap.victims.values().iterator(); it.hasNext();) {
                Victim v = it.next();
                if (!validVictim(session, v, holdAge)) {
                    release(session, v, false);
                    it.remove();
                    continue;
                }
                // Pull victims from their start to the hold point over the first 8 ticks.
                if (holdAge > 0 && holdAge <= 8) {
                    // Linear step from start to destination: holdAge 4 puts the target halfway,
                    // and holdAge 8 reaches the destination.
                    Vector3d next = v.start.add(v.destination.subtract(v.start)
                            .scale(holdAge / 8.0D));
                    // A blocked step, or a stun anchor that can't move, ends the hold and sends
                    // the target back to the ground.
                    if (!safePath(v.target, v.target.func_213303_ch(), next)
                            || !CombatControlStatusSystem.moveFullStunAnchorFrom(
                            session.owner, v.target, next, wrap.key)) {
                        release(session, v, true);
                        it.remove();
                        continue;
                    }
                }
                if (WoodGolemRules.squeeze(holdAge)) damage(session, v.target, 10.0F);
                if (holdAge == 80) {
                    release(session, v, true);
                    it.remove();
                }
            }
        }
        // Runs after the scope has closed, and writes the wrap cooldown.
        if (age >= 164) finishWrap(session);
    }
    static boolean clear(WoodGolemEntity body, Vector3d point, float yaw) {
        return SageSummonMovement.clear(body, point, yaw);
    }

    /**
     * The target's field_70172_ad counter is cleared for this hit and restored only when the
     * attack reports failure, so a landed hit keeps whatever value the attack left.
     */
    static void damage(Session session, LivingEntity target, float amount) {
        int immunity = target.field_70172_ad;
        target.field_70172_ad = 0;
        if (!ShinobiDamageFeedbackAttribution.attack(session.owner, target,
                ElementalJutsuDamage.forRequirement("sage_wood_golem_summon",
                        session.owner), amount))
            target.field_70172_ad = immunity;
    }
    /**
     * Checks whether any active contact hitbox of punch_combo or dragon_bite, over ages 10 to 26
     * and posed at the body's current position and yaw, touches the target. The automatic attack
     * uses this to decide whether to swing.
     */
    private static boolean reaches(WoodGolemEntity body, LivingEntity target) {
        for (String action : new String[]{ "punch_combo", "dragon_bite" }) {
            for (int age = 10; age <= 26; age++) {
                if (WoodGolemRules.contact(action, age) == 0) continue;
                for (AxisAlignedBB box : WoodGolemRig.attacks(action, age,
                        body.func_213303_ch(), body.field_70177_z)) {
                    if (MultipartCombatTargets.anyBounds(target, box::intersects)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Per-tick order: drop orphans, end on ineligibility, honor pause and outside control, finish
     * materializing, run mount control, then combat and movement.
     */
    static void tickBody(WoodGolemEntity body) {
        Session session = session(body);
        // A body with no matching session is removed without any cooldown.
        if (session == null || session.body != body) { body.func_70106_y(); return; }
        if (!eligible(session.owner) || session.owner.field_70170_p != body.field_70170_p) {
            end(body); return;
        }
        if (NpcSageSummonOwner.paused(body.getOwner())) return;
        if (NpcSageSummonOwner.controlled(body)) {
            // Under outside control, horizontal motion is dropped and only downward vertical
            // motion is kept, so the body can fall but not rise.
            body.func_213317_d(new Vector3d(0.0D,
                    Math.min(0.0D, body.func_213322_ci().y), 0.0D));
            return;
        }
        body.finishSummoning();
        if (body.materializing()) return;
        if (MountedSummonControl.tick(body)) return;
        body.syncRiderControls();
        long now = body.field_70170_p.getGameTime();
        // Rider input older than 6 ticks is cleared, so a rider who stops sending input does not
        // keep the golem moving.
        if (!body.mounted() || now - body.inputTick > 6L) {
            body.controls.reset();
            body.strafeInput = 0.0F;
            body.forwardInput = 0.0F;
            body.sprintInput = false;
        }
        boolean blocked = CombatControlStatusSystem.isMovementRooted(session.owner)
                || CombatControlStatusSystem.isJutsuSilenced(session.owner)
                || CombatControlStatusSystem.isMovementRooted(body)
                || CombatControlStatusSystem.isJutsuSilenced(body);
        // A root or silence on the owner or the body cancels input and ends any running wrap.
        if (blocked) { body.controls.reset(); if (session.wrap != null) finishWrap(session); }
        if (body.wrapping()) { tickWrap(session); body.integrate(Vector3d.ZERO); return; }

        // Contact phase 1 or 2 selects its own hit set, so each target takes the 30-point hit at
        // most once per phase.
        int contact = WoodGolemRules.contact(body.action(), body.actionAge());
        if (contact > 0 && !blocked) {
            Set<UUID> hits = contact == 1 ? body.firstHits : body.secondHits;
            for (AxisAlignedBB box : WoodGolemRig.attacks(body.action(),
                    body.actionAge(), body.func_213303_ch(), body.field_70177_z)) {
                for (LivingEntity target : MultipartCombatTargets.livingEntities(
                        body.field_70170_p, box, t -> enemy(session.owner, t))) {
                    if (hits.contains(target.func_110124_au()) || !visible(body, target)) continue;
                    hits.add(target.func_110124_au());
                    damage(session, target, 30.0F);
                }
            }
        }
        // A non-mobile action returns to idle once it has run its full duration.
        if (!WoodGolemRules.mobile(body.action()) && body.actionAge() >=
                WoodGolemRules.duration(body.action())) body.action("idle");

        Vector3d direction = Vector3d.ZERO;
        boolean attack = body.controls.attackHeld;
        if (WoodGolemRules.mobile(body.action()) && !blocked) {
            // For a rider, input is rotated by aimYaw and normalized when longer than 1, so a
            // diagonal (1,1) of length about 1.41 moves at full speed rather than faster. The body
            // turns only if it is clear at the new yaw.
            if (body.mounted() && !NpcSageSummonOwner.isBoss(body.getOwner())) {
                direction = new Vector3d(body.strafeInput, 0.0D, body.forwardInput)
                        .yRot((float) -Math.toRadians(body.aimYaw));
                if (direction.lengthSqr() > 1.0D) direction = direction.normalize();
                float desiredYaw = direction.lengthSqr() > 0.0001D
                        ? (float) Math.toDegrees(Math.atan2(-direction.x, direction.z))
                        : body.aimYaw;
                float yaw = AnimalRules.approachAngle(body.field_70177_z, desiredYaw, 0.35F, 10.0F);
                if (clear(body, body.func_213303_ch(), yaw)) body.facing(yaw);
            } else {
                // A new target is searched for every 10 ticks within 32 blocks of the owner's box.
                if (now >= body.targetScan) {
                    body.targetScan = now + 10L;
                    body.target = AnimalPathSummons.nearestAutomaticTarget(body.field_70170_p,
                            session.owner.func_174813_aQ().inflate(32.0D), body.func_213303_ch(),
                            t -> enemy(session.owner, t), t -> visible(body, t));
                }
                // The target is dropped when it stops being an enemy, leaves the world, or gets
                // more than 32 blocks (1024 squared) from the owner.
                if (body.target != null && (!enemy(session.owner, body.target)
                        || body.target.field_70170_p != body.field_70170_p
                        || body.target.func_70068_e(session.owner) > 1_024.0D)) body.target = null;
                body.target = NpcSageSummonOwner.coordinatedTarget(session.owner, body.target);
                LivingEntity destination = body.target == null ? session.owner : body.target;
                Vector3d delta = destination.func_213303_ch().subtract(body.func_213303_ch())
                        .func_216372_d(1.0D, 0.0D, 1.0D);
                // atan2(-dx, dz) gives the yaw convention used here: a target due +z gives 0°, and
                // one due -x gives 90°.
                body.aimYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
                float yaw = AnimalRules.approachAngle(body.field_70177_z, body.aimYaw, 0.35F, 10.0F);
                if (clear(body, body.func_213303_ch(), yaw)) body.facing(yaw);
                attack = body.target != null && visible(body, body.target) && reaches(body, body.target);
                // An automatic wrap starts when the cooldown is ready and the target overlaps the
                // capture circle ahead; a started wrap ends this tick.
                if (body.target != null && wrapReady(session.owner)
                        && MultipartCombatTargets.anyBounds(body.target,
                        bounds -> inside(capturePoint(body, body.aimYaw), bounds))
                        && visible(body, body.target) && startWrap(session)) return;
                // The body stops 20 blocks from the owner with no target, or 3 blocks from a
                // target. Speed ramps with the distance left: 4 blocks from a target gives
                // (4-3)/1.84359375, about 0.54.
                double stop = body.target == null ? 20.0D : 3.0D;
                if (!attack && delta.length() > stop) {
                    if (now >= body.pathAt) {
                        body.pathAt = now + 10L;
                        body.followPath = body.func_70661_as().func_179680_a(
                                destination.func_233580_cy_(), 0);
                    }
                    direction = AnimalGroundMotion.waypoint(body.followPath, body,
                            destination.func_213303_ch()).subtract(body.func_213303_ch())
                            .func_216372_d(1.0D, 0.0D, 1.0D).normalize().scale(
                            Math.min(1.0D, (delta.length() - stop) / 1.84359375D));
                }
            }
            // A queued wrap from the rider is used up once, whether or not it starts.
            if (body.controls.queuedWrap) {
                body.controls.queuedWrap = false;
                if (startWrap(session)) return;
            }
            // The attack action is picked from a random float, and movement is zeroed while it
            // plays.
            if (attack) {
                body.action(WoodGolemRules.attack(body.field_70170_p.field_73012_v.nextFloat()));
                direction = Vector3d.ZERO;
            } else {
                // run is used only for a rider holding sprint; any other movement walks.
                String next = direction.lengthSqr() > 0.0001D
                        ? (body.mounted() && body.sprintInput ? "run" : "walk") : "idle";
                if (!body.action().equals(next)) body.action(next);
            }
        }
        // Run speed is 1.5 times walk speed (1.84359375 × 1.5 = 2.765390625). Blocked or
        // non-mobile bodies get zero motion.
        body.integrate(blocked || !WoodGolemRules.mobile(body.action())
                ? Vector3d.ZERO : direction.scale(body.action().equals("run")
                        ? 2.7653906249999998D : 1.84359375D));
    }

    /**
     * Shields a rider only if it is the golem's owner. When the world flag is set, eligibility is
     * not checked; otherwise the rider must be a living entity that is still eligible.
     */
    public static boolean protects(Entity rider) {
        if (rider == null || !(rider.func_184187_bx() instanceof WoodGolemEntity)) return false;
        WoodGolemEntity body = (WoodGolemEntity) rider.func_184187_bx();
        return body.ownerRiding(rider) && (body.field_70170_p.field_72995_K
                || (rider instanceof LivingEntity && eligible((LivingEntity) rider)));
    }

    /**
     * At the highest priority, a hit on a protected rider is sent on to the golem, the attacking
     * mob is retargeted, and the event is cancelled. The hurt and damage handlers below cancel any
     * stage that still gets through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectAttack(LivingAttackEvent event) {
        if (!protects(event.getEntityLiving())) return;
        NpcSageSummonOwner.redirectHit(event.getEntityLiving(), event.getSource(),
                event.getAmount());
        redirect(event.getSource().getEntity(), event.getEntityLiving());
        event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectHurt(LivingHurtEvent event) {
        if (protects(event.getEntityLiving())) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectDamage(LivingDamageEvent event) {
        if (protects(event.getEntityLiving())) event.setCanceled(true);
    }
    /**
     * At the lowest priority, this runs after other handlers have set the target, so a mob aiming
     * at a protected rider switches to the golem.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targetMount(LivingSetAttackTargetEvent event) {
        redirect(event.getEntityLiving(), event.getTarget());
    }
    /**
     * Acts only when the mob's current target is the rider; both targeting fields are then set to
     * the golem.
     */
    private static void redirect(Entity attacker, LivingEntity rider) {
        if (!(attacker instanceof MobEntity) || attacker.field_70170_p.field_72995_K
                || !protects(rider)) return;
        MobEntity mob = (MobEntity) attacker;
        if (mob.func_70638_az() == rider) {
            mob.func_70624_b((LivingEntity) rider.func_184187_bx());
            mob.func_70604_c((LivingEntity) rider.func_184187_bx());
        }
    }
    /**
     * A player is first placed with path placement near the body. Otherwise eight points at 45°
     * steps, at the body's width plus 1 and 1 block up, are tried in turn; i = 2 gives the point
     * straight along +z. The rig's player anchor is the last resort.
     */
    static Vector3d dismount(WoodGolemEntity body, LivingEntity passenger) {
        if (passenger instanceof ServerPlayerEntity) {
            Vector3d point = AnimalPathSummons.placement((ServerPlayerEntity) passenger,
                    passenger, body.func_213303_ch(), true);
            if (point != null) return point;
        }
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            Vector3d point = body.func_213303_ch().add(Math.cos(angle) * (body.func_213311_cf() + 1.0F),
                    1.0D, Math.sin(angle) * (body.func_213311_cf() + 1.0F));
            if (RinneganJutsuEntities.isSafePosition(passenger, point)) return point;
        }
        return WoodGolemRig.anchor(body.pose(0.0F), "player_anchor",
                body.func_213303_ch(), body.field_70177_z);
    }

    /**
     * A visual burst is sent with the seal flag as 1 when summoning and 0 otherwise. Only non-seal
     * calls, such as dismissal and relocation, also play the poof sound, and the sound is skipped
     * when it isn't registered.
     */
    static void effect(WoodGolemEntity body, boolean seal) {
        if (!(body.field_70170_p instanceof ServerWorld)) return;
        JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 50, body.func_213303_ch(),
                Vector3d.directionFromRotation(0.0F, body.field_70177_z), 1.0F,
                seal ? 1 : 0, body.field_70170_p.field_73012_v.nextInt(), 96.0D);
        if (seal) return;
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                .getValue(new ResourceLocation("iceeramen", "animal_summon_poof"));
        if (sound != null) {
            body.field_70170_p.playSound(null, body.func_226277_ct_(), body.func_226278_cu_(), body.func_226281_cx_(),
                    sound, SoundCategory.PLAYERS, 2.0F, 1.0F);
        }
    }
}
