/*
 * Runs the Gamakichi toad summon for player and NPC owners, from casting through its per-tick
 * behavior to dismissal. Each owner UUID maps to at most one Session in ACTIVE, and every path
 * that ends a summon goes through end, which applies the cooldown and removes the body. The world
 * tick handler charges chakra upkeep, ends sessions that lose eligibility, and teleports a
 * stranded toad back to its owner. The entity calls tickBody each tick to steer, hop and attack,
 * either from rider input or toward an enemy or the owner. The high-priority damage handlers
 * cancel hits on an owner who is riding the toad and point mobs at the toad instead.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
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
public final class GamakichiSummons {
    /**
     * Live summons keyed by owner UUID. A second cast by the same owner finds the existing entry
     * and dismisses it instead of spawning another toad.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Built once when the class loads, so GamakichiRig must already be able to pose the "hit"
     * animation by then.
     */
    private static final List<AxisAlignedBB> SWIPE_BOXES = swipeBoxes();

    private GamakichiSummons() {}

    /**
     * Binds one owner to one spawned body, along with the cast slot that later receives the
     * cooldown.
     */
    static final class Session {
        final LivingEntity owner;
        final GamakichiEntity body;
        final int slot;
        /**
         * World time that upkeep has been charged up to. It starts at the spawn time so the first
         * charge covers only the ticks since then.
         */
        long lastUpkeep;
        /**
         * Earliest world time for the next relocation attempt. Zero lets the first attempt run at
         * once.
         */
        long relocateAt;

        Session(LivingEntity owner, GamakichiEntity body, int slot) {
            this.owner = owner;
            this.body = body;
            this.slot = slot;
            this.lastUpkeep = owner.field_70170_p.func_82737_E();
        }
    }

    /**
     * Non-player owners defer entirely to the NPC rules. Players must be alive, not a spectator,
     * in the imperfect toad sage mode, and must hold every use unlock listed by the requirement.
     */
    public static boolean eligible(LivingEntity owner) {
        if (!(owner instanceof ServerPlayerEntity)) {
            return NpcSageSummonOwner.eligible(owner, "sage_gamakichi_summon");
        }
        if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
                || !SageModeSystem.isActiveMode(owner, "sage_imperfect_toad")) {
            return false;
        }
        for (JutsuRequirement.UnlockRequirement unlock : JutsuRequirementRegistry.get("sage_gamakichi_summon").getUseUnlocks()) {
            if (!ShinobiUnlockService.hasUnlock(owner, unlock.getId())) return false;
        }
        return true;
    }

    /**
     * Recasting while a toad is out dismisses it and still reports success. Chakra is spent only
     * after a ground point is found, so a failed placement costs nothing.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext cast = JutsuCastContext.require(context, "Gamakichi summon", "sage_gamakichi_summon");
        LivingEntity owner = cast.getPlayer();
        if (dismissRecast(owner, "sage_gamakichi_summon")) return true;
        if (!eligible(owner)) return false;

        GamakichiEntity body = new GamakichiEntity(AnimalEntities.GAMAKICHI, owner.field_70170_p);
        body.initialize(owner);
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> SummonGroundPlacement.fits(body, candidate),
                () -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
        if (point == null) return false;
        body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);

        // Raw chakra is sampled before spending so that a failed spawn refunds exactly what
        // spendChakra removed, whatever adjustments it applied to the 150.
        double before = JutsuCombatService.getRawChakra(owner, "sage_gamakichi_summon");
        if (!cast.spendChakra(150.0D)) return false;
        if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
            RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "sage_gamakichi_summon"),
                    "sage_gamakichi_summon");
            return false;
        }
        // Registered only after the entity has joined the world, so ACTIVE never holds a body that
        // failed to spawn.
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, cast.getSlot()));
        effect(body, true);
        return true;
    }

    /**
     * Returns null instead of dismissing when a summon already exists. With restoring set, the
     * entrance is restored, no chakra is charged and none is refunded. NPC sessions always use
     * slot 0.
     */
    public static GamakichiEntity castNpc(LivingEntity owner, boolean restoring) {
        if (!NpcSageSummonOwner.eligible(owner, "sage_gamakichi_summon")
                || ACTIVE.containsKey(owner.func_110124_au())) return null;
        GamakichiEntity body = new GamakichiEntity(AnimalEntities.GAMAKICHI, owner.field_70170_p);
        body.initialize(owner);
        if (restoring) NpcSageSummonOwner.restoreEntrance(body, owner);
        body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> SummonGroundPlacement.fits(body, candidate),
                () -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
        if (point == null || !NpcSageSummonOwner.validPlacement(owner, body, point)) return null;
        body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
        // Spending happens after placement passes validPlacement, so the refund below mirrors the
        // fixed 150 charged here.
        if (!restoring && !NpcSageSummonOwner.spend(owner, 150.0D, "sage_gamakichi_summon")) return null;
        if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
            if (!restoring) RinneganCast.refund(owner, 150.0D, "sage_gamakichi_summon");
            return null;
        }
        ACTIVE.put(owner.func_110124_au(), new Session(owner, body, 0));
        effect(body, true);
        return body;
    }

    /**
     * Only acts for the Gamakichi id. Any other id, or an owner without a session, returns false
     * so the caller carries on with a normal cast.
     */
    public static boolean dismissRecast(LivingEntity owner, String id) {
        Session session = "sage_gamakichi_summon".equals(id) ? ACTIVE.get(owner.func_110124_au()) : null;
        if (session == null) return false;
        end(session.body);
        return true;
    }

    /**
     * Does nothing on the client side, because only the server world keeps sessions.
     */
    public static void ownerCleanup(Entity owner) {
        if (owner == null || owner.field_70170_p.field_72995_K) return;
        Session session = ACTIVE.get(owner.func_110124_au());
        if (session != null) end(session.body);
    }

    /**
     * A body whose owner has no session, or has a session for a different body, is simply removed,
     * with no cooldown and no effect. This handles stray toads left over after a session has moved
     * on.
     */
    static void end(GamakichiEntity body) {
        Session session = ACTIVE.get(body.getOwnerUUID());
        // Checking identity matters because the UUID lookup can find a newer session that belongs
        // to a different body.
        if (session == null || session.body != body) {
            if (!body.field_70128_L) body.func_70106_y();
            return;
        }
        ACTIVE.remove(body.getOwnerUUID());
        JutsuRequirement requirement = JutsuRequirementRegistry.get("sage_gamakichi_summon");
        NpcSageSummonOwner.cooldown(session.owner, session.slot, requirement, 6000);
        // The passenger list is copied because endRide can dismount riders and change the list
        // while it is being iterated.
        for (Entity rider : new ArrayList<>(body.func_184188_bt())) NpcSageSummonOwner.endRide(rider, body);
        if (!body.field_70128_L) {
            effect(body, false);
            body.func_70106_y();
        }
    }

    /**
     * Runs once per server world at the end of the tick, and handles only the sessions whose body
     * is in that world.
     */
    @SubscribeEvent
    public static void maintain(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
        long now = event.world.func_82737_E();
        // Iterates over a copy because end removes entries from ACTIVE.
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            GamakichiEntity body = session.body;
            if (body.field_70170_p != event.world) continue;
            // While the owner is paused the upkeep clock moves forward, so the paused ticks are
            // never charged later.
            if (NpcSageSummonOwner.paused(session.owner)) {
                session.lastUpkeep = now;
                continue;
            }
            if (body.field_70128_L || !body.func_70089_S() || session.owner.field_70170_p != body.field_70170_p
                    || !eligible(session.owner)) {
                end(body);
                continue;
            }
            // Upkeep is 0.30 chakra per elapsed tick. A 20-tick gap, for example, charges 6.0 in
            // one call. When the upkeep fails, the summon ends.
            if (now > session.lastUpkeep) {
                long elapsed = now - session.lastUpkeep;
                session.lastUpkeep = now;
                if (!NpcSageSummonOwner.upkeep(session.owner, 0.30D * elapsed, "sage_gamakichi_summon")) {
                    end(body);
                    continue;
                }
            }
            // Teleport back to the owner when left more than 32 blocks behind while unmounted.
            if (!body.mounted() && body.func_70068_e(session.owner) > 1024.0D && now >= session.relocateAt) {
                // Retries are spaced 20 ticks apart, so a failed placement does not repeat every
                // tick.
                session.relocateAt = now + 20L;
                Vector3d point = AnimalPathSummons.placement(session.owner, body, session.owner.func_213303_ch(), false);
                if (point != null) {
                    // The poof plays at the departure point and again at the arrival point.
                    effect(body, false);
                    body.func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c);
                    body.func_213317_d(Vector3d.field_186680_a);
                    body.action("idle");
                    body.followPath = null;
                    effect(body, false);
                }
            }
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { ownerCleanup(e.getPlayer()); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { ownerCleanup(e.getEntityLiving()); }
    @SubscribeEvent public static void dimension(EntityTravelToDimensionEvent e) { ownerCleanup(e.getEntity()); }
    /**
     * Ends every session whose body lives in the unloading server world. Client worlds are
     * ignored.
     */
    @SubscribeEvent public static void unload(WorldEvent.Unload e) {
        if (e.getWorld().func_201670_d()) return;
        for (Session s : new ArrayList<>(ACTIVE.values())) {
            if (s.body.field_70170_p == e.getWorld()) end(s.body);
        }
    }

    /**
     * Another Gamakichi counts as an enemy only once it is ready and has a different owner. All
     * other targets must be alive and visible and must pass the NPC enemy rules.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) {
        if (target instanceof GamakichiEntity) {
            GamakichiEntity other = (GamakichiEntity) target;
            if (!other.ready() || owner.func_110124_au().equals(other.getOwnerUUID())) return false;
        }
        return target != null && target.func_70089_S() && !target.func_82150_aj()
                && NpcSageSummonOwner.enemy(owner, target);
    }

    /**
     * For a boss owner the decision is delegated. Otherwise the owner's own hits are rejected,
     * while sources with no living attacker, including a null attacker, are allowed. Living
     * attackers must pass the hostile-impact check.
     */
    static boolean canDamage(GamakichiEntity body, DamageSource source) {
        if (NpcSageSummonOwner.isBoss(body.getOwner())) return NpcSageSummonOwner.canDamage(body.getOwner(), source);
        return source != null && source.func_76346_g() != body.getOwner()
                && (!(source.func_76346_g() instanceof LivingEntity)
                        || YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.func_76346_g(), body));
    }

    /**
     * Traces from two blocks above the toad's position to the target's aim point, using a 0.50
     * margin.
     */
    private static boolean visible(GamakichiEntity body, LivingEntity target) {
        return RinneganJutsuEntities.hasLineOfEffect(body.field_70170_p, body,
                body.func_213303_ch().func_72441_c(0.0D, 2.0D, 0.0D),
                MultipartCombatTargets.aimPoint(target,
                        body.func_213303_ch().func_72441_c(0.0D, 2.0D, 0.0D), 0.50D));
    }

    /**
     * Checks run in this order: paused, then controlled, then session validity, then summoning and
     * materializing, then mounted control. Each one can end the tick before any movement happens.
     */
    static void tickBody(GamakichiEntity body) {
        if (NpcSageSummonOwner.paused(body.getOwner())) return;
        if (NpcSageSummonOwner.controlled(body)) {
            // While the toad is controlled, horizontal motion is zeroed and only downward vertical
            // speed is kept, so it can fall but never rise.
            body.func_213317_d(new Vector3d(0.0D, Math.min(0.0D, body.func_213322_ci().field_72448_b), 0.0D));
            return;
        }
        Session session = ACTIVE.get(body.getOwnerUUID());
        // A body without a matching session removes itself rather than acting on its own.
        if (session == null || session.body != body) { body.func_70106_y(); return; }
        if (session.owner.field_70170_p != body.field_70170_p || !eligible(session.owner)) { end(body); return; }
        if (NpcSageSummonOwner.paused(body.getOwner())) return;
        body.finishSummoning();
        if (body.materializing()) return;
        if (MountedSummonControl.tick(body)) {
            return;
        }

        long now = body.field_70170_p.func_82737_E();
        // Rider input goes stale after 6 ticks without an update.
        if (now - body.inputTick > 6L || !body.mounted()) {
            body.strafeInput = body.forwardInput = 0.0F;
            body.attackHeld = false;
            if (!body.mounted()) body.queuedAttack = false;
        }
        Vector3d direction = Vector3d.field_186680_a;
        boolean attack = body.attackHeld;
        // A mounted toad under a non-boss owner steers from rider input. Strafe and forward are
        // rotated by the aim yaw, and a diagonal input such as (1, 1), of length about 1.41, is
        // normalized to 1.
        if (body.mounted() && !NpcSageSummonOwner.isBoss(body.getOwner())) {
            body.field_70177_z = AnimalRules.approachAngle(body.field_70177_z, body.aimYaw, 0.35F, 20.0F);
            direction = new Vector3d(body.strafeInput, 0.0D, body.forwardInput)
                    .func_178785_b((float) -Math.toRadians(body.aimYaw));
            if (direction.func_189985_c() > 1.0D) direction = direction.func_72432_b();
        } else {
            // The current target is dropped once it stops being an enemy, leaves the toad's world,
            // or gets more than 32 blocks (1024 squared) from the owner.
            if (body.target != null && (!enemy(session.owner, body.target)
                    || body.target.field_70170_p != body.field_70170_p || body.target.func_70068_e(session.owner) > 1024.0D)) {
                body.target = null;
            }
            // A new target is searched for every 10 ticks, inside the owner's box grown by 32
            // blocks. Only visible enemies within 32 blocks of the owner qualify.
            if (now >= body.targetScan) {
                body.targetScan = now + 10L;
                body.target = AnimalPathSummons.nearestAutomaticTarget(body.field_70170_p,
                        session.owner.func_174813_aQ().func_186662_g(32.0D), body.func_213303_ch(),
                        t -> enemy(session.owner, t) && t.func_70068_e(session.owner) <= 1024.0D,
                        t -> visible(body, t));
            }
            // The coordination rule may replace the scanned target. With no target left, the toad
            // heads back to its owner.
            body.target = NpcSageSummonOwner.coordinatedTarget(session.owner, body.target);
            LivingEntity destination = body.target == null ? session.owner : body.target;
            Vector3d delta = destination.func_213303_ch().func_178788_d(body.func_213303_ch()).func_216372_d(1, 0, 1);
            if (delta.func_189985_c() > 0.01D) {
                // The atan2 of negative x over z gives the yaw in degrees. A destination straight
                // along positive x gives atan2(-1, 0), which is -90 degrees.
                body.field_70177_z = AnimalRules.approachAngle(body.field_70177_z,
                        (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c)), 0.35F, 12.0F);
            }
            // The toad stops 20 blocks short of its owner but closes to 2.6 blocks of a target.
            double stop = body.target == null ? 20.0D : 2.6D;
            // An attack needs the target within 6 horizontal blocks (36 squared), touching the
            // swipe sweep, and in line of effect.
            attack = body.target != null && delta.func_189985_c() < 36.0D
                    && MultipartCombatTargets.anyBounds(body.target, attackSweep(body)::func_72326_a)
                    && visible(body, body.target);
            if (delta.func_72433_c() > stop && !attack) {
                if (body.func_233570_aj_() && (now >= body.pathAt || body.hopWaypoint == null)) {
                    body.pathAt = now + 10L;
                    body.pathDestination = destination.func_213303_ch();
                    // The probe corridor spans the remaining distance minus the stop distance,
                    // capped at 29.4975. At 40 blocks from the owner it spans min(29.4975, 20),
                    // which is 20.
                    Vector3d travel = delta.func_72432_b().func_186678_a(Math.min(29.4975D, delta.func_72433_c() - stop));
                    AxisAlignedBB corridor = body.func_174813_aQ().func_216361_a(travel).func_186664_h(0.01D);
                    // A clear straight corridor lets the toad hop directly; otherwise follow a path.
                    if (AnimalPathSummons.loaded(body.field_70170_p, corridor)
                            && body.field_70170_p.func_226665_a__(body, corridor)) {
                        body.followPath = null;
                        body.hopWaypoint = body.pathDestination;
                    } else {
                        body.followPath = body.func_70661_as().func_179680_a(
                                new BlockPos(body.pathDestination), 0);
                        body.hopWaypoint = AnimalGroundMotion.waypoint(body.followPath, body, body.pathDestination);
                    }
                }
                Vector3d waypoint = body.hopWaypoint == null ? destination.func_213303_ch() : body.hopWaypoint;
                Vector3d route = waypoint.func_178788_d(body.func_213303_ch()).func_216372_d(1, 0, 1);
                // Speed scales with the shorter of the waypoint distance and the distance left
                // before the stop point, divided by 29.4975. A route of 10 with 20 left gives
                // about 0.34, and the result is capped at 1.
                direction = route.func_72432_b().func_186678_a(Math.min(1.0D, Math.min(route.func_72433_c(),
                        Math.max(0.0D, delta.func_72433_c() - stop)) / 29.4975D));
            }
        }
        // An attack wanted in the middle of a hop is remembered, so the swipe starts as soon as
        // the toad lands idle.
        if (body.action().equals("hop") && attack) body.queuedAttack = true;
        // The swipe lands on the sixth tick of the hit animation.
        if (body.action().equals("hit") && body.actionAge() == 6) hit(session);
        // The hit animation returns to idle at age 16 and the hop at age 20, which frees the toad
        // for its next action.
        if (body.action().equals("hit") && body.actionAge() >= 16
                || body.action().equals("hop") && body.actionAge() >= 20) body.action("idle");
        if (body.action().equals("idle") && body.func_233570_aj_()) {
            if (attack || body.queuedAttack) {
                body.queuedAttack = false;
                body.action("hit");
            } else if (direction.func_189985_c() > 0.0001D) {
                body.action("hop");
            }
        }
        // Only hops move the body, scaled by the hop step for the current animation age.
        body.integrate(body.action().equals("hop")
                ? direction.func_186678_a(GamakichiRules.hopStep(body.actionAge())) : Vector3d.field_186680_a);
    }

    /**
     * Unions the world-space swipe boxes at the current position and yaw, then grows the result by
     * 0.5 on every side.
     */
    private static AxisAlignedBB attackSweep(GamakichiEntity body) {
        AxisAlignedBB sweep = null;
        for (AxisAlignedBB local : SWIPE_BOXES) {
            AxisAlignedBB box = GamakichiRig.worldBounds(local, body.func_213303_ch(), body.field_70177_z);
            sweep = sweep == null ? box : sweep.func_111270_a(box);
        }
        return sweep.func_186662_g(0.50D);
    }

    /**
     * Collects the right forearm and right hand bounds at ticks 5 and 6 of the hit pose, four
     * boxes in all.
     */
    private static List<AxisAlignedBB> swipeBoxes() {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (int tick = 5; tick <= 6; tick++) {
            Map<String, AxisAlignedBB> bones = GamakichiRig.pose("hit", tick).cubeBounds();
            for (String name : Arrays.asList("right_forearm", "right_hand")) boxes.add(bones.get(name));
        }
        return Collections.unmodifiableList(boxes);
    }

    /**
     * Each visible enemy inside the sweep takes a 20-point elemental hit credited to the owner.
     */
    private static void hit(Session session) {
        GamakichiEntity body = session.body;
        for (LivingEntity target : MultipartCombatTargets.livingEntities(body.field_70170_p, attackSweep(body),
                t -> enemy(session.owner, t))) {
            if (!visible(body, target)) continue;
            // Hurt immunity is cleared so the swipe lands even right after other damage. It is put
            // back if the attack did not apply.
            int immunity = target.field_70172_ad;
            target.field_70172_ad = 0;
            if (!ShinobiDamageFeedbackAttribution.attack(session.owner, target,
                    ElementalJutsuDamage.forRequirement("sage_gamakichi_summon", session.owner), 20.0F)) {
                target.field_70172_ad = immunity;
                continue;
            }
            // A mob that is struck turns on the toad, not on the owner.
            if (target instanceof MobEntity) {
                ((MobEntity) target).func_70604_c(body);
                ((MobEntity) target).func_70624_b(body);
            }
        }
    }

    /**
     * Protection covers only the toad's owner riding it. On the client, riding alone is enough. On
     * the server, the rider must also still be eligible.
     */
    public static boolean protects(Entity rider) {
        if (rider == null || !(rider.func_184187_bx() instanceof GamakichiEntity)) return false;
        GamakichiEntity body = (GamakichiEntity) rider.func_184187_bx();
        return body.ownerRiding(rider)
                && (body.field_70170_p.field_72995_K || rider instanceof LivingEntity && eligible((LivingEntity) rider));
    }

    /**
     * Cancels the attack on a protected rider, hands the hit to redirectHit, and retargets a mob
     * attacker onto the mount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectAttack(LivingAttackEvent e) {
        if (protects(e.getEntityLiving())) {
            NpcSageSummonOwner.redirectHit(e.getEntityLiving(), e.getSource(), e.getAmount());
            redirect(e.getSource().func_76346_g(), e.getEntityLiving());
            e.setCanceled(true);
        }
    }
    /**
     * The hurt and damage stages are cancelled as well, in case a hit gets past the attack stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectHurt(LivingHurtEvent e) { if (protects(e.getEntityLiving())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectDamage(LivingDamageEvent e) { if (protects(e.getEntityLiving())) e.setCanceled(true); }
    /**
     * Runs at the lowest priority, so it sees the target that remains after the other handlers
     * have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targetMount(LivingSetAttackTargetEvent e) {
        redirect(e.getEntityLiving(), e.getTarget());
    }

    /**
     * Only a server-side mob that currently targets the protected rider is switched to the toad
     * the rider sits on.
     */
    private static void redirect(Entity attacker, LivingEntity rider) {
        if (!(attacker instanceof MobEntity) || attacker.field_70170_p.field_72995_K || !protects(rider)) return;
        MobEntity mob = (MobEntity) attacker;
        if (mob.func_70638_az() == rider) {
            mob.func_70624_b((LivingEntity) rider.func_184187_bx());
            mob.func_70604_c((LivingEntity) rider.func_184187_bx());
        }
    }

    /**
     * Players first try a normal placement near the toad. Otherwise a ring of 8 points is tried
     * every 45 degrees, at width plus 1 from the center and 1 block up.
     */
    static Vector3d dismount(GamakichiEntity body, LivingEntity passenger) {
        if (passenger instanceof ServerPlayerEntity) {
            Vector3d point = AnimalPathSummons.placement((ServerPlayerEntity) passenger, passenger, body.func_213303_ch(), true);
            if (point != null) return point;
        }
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0D;
            Vector3d point = body.func_213303_ch().func_72441_c(Math.cos(a) * (body.func_213311_cf() + 1.0F), 1.0D,
                    Math.sin(a) * (body.func_213311_cf() + 1.0F));
            if (RinneganJutsuEntities.isSafePosition(passenger, point)) return point;
        }
        // If no ring point is safe, the rider is set at the pose's player anchor.
        return GamakichiRig.anchor(body.pose(0.0F), "player_anchor", body.func_213303_ch(), body.field_70177_z);
    }

    /**
     * Sends visual burst 46 to viewers within 96 blocks, with the seal flag set to 1 on summon and
     * 0 otherwise.
     */
    static void effect(GamakichiEntity body, boolean seal) {
        if (!(body.field_70170_p instanceof ServerWorld)) return;
        JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 46,
                body.func_213303_ch(), Vector3d.func_189986_a(0.0F, body.field_70177_z), 1.0F, seal ? 1 : 0,
                body.field_70170_p.field_73012_v.nextInt(), 96.0D);
        // The poof sound plays only on dismissal and relocation, and only when the sound is
        // registered.
        if (!seal) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(
                    "iceeramen", "animal_summon_poof"));
            if (sound != null) {
                body.field_70170_p.func_184148_a(null, body.func_226277_ct_(), body.func_226278_cu_(), body.func_226281_cx_(),
                        sound, SoundCategory.PLAYERS, 2.0F, 1.0F);
            }
        }
    }
}
