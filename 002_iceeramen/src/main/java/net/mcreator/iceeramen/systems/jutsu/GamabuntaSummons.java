/*
 * Runs the Gamabunta summon: casting or NPC summoning spawns the toad next to its owner and
 * records a Session keyed by the owner's UUID in ACTIVE, and end() is the single path that tears a
 * session down. The server world tick bills chakra upkeep and teleports a stranded toad back to
 * its owner, while tickBody, called by the entity each tick, either follows mounted input or picks
 * and chases targets, then advances the toad's action state and applies swipe or sword hits. Forge
 * event handlers end sessions on logout, death, dimension change or world unload, and cancel
 * damage to an owner riding the toad, turning mobs onto the toad instead.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 * Gamabunta summon: spawns the toad for its owner, keeps it maintained and steered, drives its
 * swipe and sword attacks, and shields the owner while riding it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class GamabuntaSummons {
	/**
	 * Live summons keyed by owner UUID, so each owner has at most one toad; entries are removed
	 * only in end().
	 */
	private static final Map<UUID, Session> ACTIVE = new HashMap<>();
	/**
	 * Hit volumes are sampled from the animation rig once at class load, in the toad's local
	 * frame, and placed in the world per hit by worldSweep.
	 */
	private static final List<AxisAlignedBB> SWIPE_BOXES = swipeBoxes("hit", 9, false);
	private static final List<AxisAlignedBB> SWORD_FIRST = swipeBoxes("sword_combo", 11, true);
	private static final List<AxisAlignedBB> SWORD_SECOND = swipeBoxes("sword_combo", 25, true);
	/**
	 * Union of both sword strikes, used as a cheap overlap test before the per-box checks in
	 * swordReaches.
	 */
	private static final AxisAlignedBB SWORD_ENVELOPE = bounds(SWORD_FIRST).func_111270_a(bounds(SWORD_SECOND));
	/**
	 * Centre of the sword envelope with the rig at the origin and yaw 0; tickBody uses its
	 * horizontal offset both to turn the blade toward the target and to set the stopping distance.
	 */
	private static final Vector3d SWORD_AIM = GamabuntaRig
			.worldBounds(SWORD_ENVELOPE, Vector3d.field_186680_a, 0.0F).func_189972_c();

	private GamabuntaSummons() {
	}

	/**
	 * Per-summon state; owner and body are fixed for the session's lifetime, and slot is the cast
	 * slot that receives the cooldown when the session ends.
	 */
	static final class Session {
		final LivingEntity owner;
		final GamabuntaEntity body;
		final int slot;
		/**
		 * Game time up to which upkeep has already been charged; starting at the spawn tick means
		 * the first charge covers only ticks after the summon.
		 */
		long lastUpkeep;
		/**
		 * Earliest game time for the next relocation attempt, so a failed placement is retried at
		 * most every 20 ticks.
		 */
		long relocateAt;

		Session(LivingEntity owner, GamabuntaEntity body, int slot) {
			this.owner = owner;
			this.body = body;
			this.slot = slot;
			lastUpkeep = owner.field_70170_p.func_82737_E();
		}
	}

	/**
	 * Non-player owners are judged only by the NPC rule; players must be alive, not removed, not
	 * spectating, in perfect-toad sage mode, and hold every use unlock listed for the summon.
	 */
	public static boolean eligible(LivingEntity owner) {
		if (!(owner instanceof ServerPlayerEntity))
			return NpcSageSummonOwner.eligible(owner, "sage_gamabunta_summon");
		if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v()
				|| !SageModeSystem.isActiveMode(owner, "sage_perfect_toad"))
			return false;
		for (JutsuRequirement.UnlockRequirement unlock : JutsuRequirementRegistry.get("sage_gamabunta_summon")
				.getUseUnlocks())
			if (!ShinobiUnlockService.hasUnlock(owner, unlock.getId()))
				return false;
		return true;
	}

	/**
	 * Recasting while a toad is active dismisses it and counts as success, before eligibility or
	 * chakra are checked.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, "Gamabunta summon", "sage_gamabunta_summon");
		LivingEntity owner = cast.getPlayer();
		if (dismissRecast(owner, "sage_gamabunta_summon"))
			return true;
		if (!eligible(owner))
			return false;
		GamabuntaEntity body = new GamabuntaEntity(AnimalEntities.GAMABUNTA, owner.field_70170_p);
		body.initialize(owner);
		body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		// Ground placement is tried first, with the path-based placement near the owner as a
		// fallback; no valid spot cancels the cast before any chakra is spent.
		Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> SummonGroundPlacement.fits(body, candidate),
				() -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
		if (point == null)
			return false;
		body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		// The refund uses the measured drop in raw chakra rather than the 250 requested, so it
		// returns exactly what the spend took.
		double before = JutsuCombatService.getRawChakra(owner, "sage_gamabunta_summon");
		if (!cast.spendChakra(250.0))
			return false;
		if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
			RinneganCast.refund(owner, before - JutsuCombatService.getRawChakra(owner, "sage_gamabunta_summon"),
					"sage_gamabunta_summon");
			return false;
		}
		// The session is stored only after the toad has actually joined the world, so a failed
		// spawn leaves no entry.
		ACTIVE.put(owner.func_110124_au(), new Session(owner, body, cast.getSlot()));
		effect(body, true);
		return true;
	}

	/**
	 * NPC variant that returns the spawned toad or null; when restoring, the entrance is restored
	 * and chakra is neither spent nor refunded, and the session uses slot 0.
	 */
	public static GamabuntaEntity castNpc(LivingEntity owner, boolean restoring) {
		// An existing session blocks a second summon instead of dismissing it as the player recast
		// does.
		if (!NpcSageSummonOwner.eligible(owner, "sage_gamabunta_summon") || ACTIVE.containsKey(owner.func_110124_au()))
			return null;
		GamabuntaEntity body = new GamabuntaEntity(AnimalEntities.GAMABUNTA, owner.field_70170_p);
		body.initialize(owner);
		if (restoring)
			NpcSageSummonOwner.restoreEntrance(body, owner);
		body.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		Vector3d point = SummonGroundPlacement.resolve(owner, candidate -> SummonGroundPlacement.fits(body, candidate),
				() -> AnimalPathSummons.placement(owner, body, owner.func_213303_ch(), true));
		if (point == null || !NpcSageSummonOwner.validPlacement(owner, body, point))
			return null;
		body.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		if (!restoring && !NpcSageSummonOwner.spend(owner, 250.0, "sage_gamabunta_summon"))
			return null;
		if (!((ServerWorld) owner.field_70170_p).func_217376_c(body)) {
			if (!restoring)
				RinneganCast.refund(owner, 250.0, "sage_gamabunta_summon");
			return null;
		}
		ACTIVE.put(owner.func_110124_au(), new Session(owner, body, 0));
		effect(body, true);
		return body;
	}

	/**
	 * Only the Gamabunta id dismisses, and only when the owner has a session; any other id returns
	 * false so the caller can go on with a normal cast.
	 */
	public static boolean dismissRecast(LivingEntity owner, String id) {
		Session session = "sage_gamabunta_summon".equals(id) ? ACTIVE.get(owner.func_110124_au()) : null;
		if (session == null)
			return false;
		end(session.body);
		return true;
	}

	/**
	 * Client-side worlds are ignored because sessions exist only on the server.
	 */
	public static void ownerCleanup(Entity owner) {
		if (owner == null || owner.field_70170_p.field_72995_K)
			return;
		Session session = ACTIVE.get(owner.func_110124_au());
		if (session != null)
			end(session.body);
	}

	/**
	 * A body without a matching session is just removed, with no cooldown; otherwise the session
	 * is dropped first, the 6000-tick cooldown applied, riders released, and the poof effect shown
	 * before removal.
	 */
	static void end(GamabuntaEntity body) {
		Session session = ACTIVE.get(body.getOwnerUUID());
		if (session == null || session.body != body) {
			if (!body.field_70128_L)
				body.func_70106_y();
			return;
		}
		ACTIVE.remove(body.getOwnerUUID());
		JutsuRequirement requirement = JutsuRequirementRegistry.get("sage_gamabunta_summon");
		NpcSageSummonOwner.cooldown(session.owner, session.slot, requirement, 6000);
		// Riders are copied because ending a ride changes the passenger list while it is being
		// walked.
		for (Entity rider : new ArrayList<>(body.func_184188_bt()))
			NpcSageSummonOwner.endRide(rider, body);
		if (!body.field_70128_L) {
			effect(body, false);
			body.func_70106_y();
		}
	}

	/**
	 * Runs once per server world at the end of the tick, and handles only sessions whose toad is
	 * in that world.
	 */
	@SubscribeEvent
	public static void maintain(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K)
			return;
		long now = event.world.func_82737_E();
		// Iterates over a copy because end() removes entries from ACTIVE.
		for (Session session : new ArrayList<>(ACTIVE.values())) {
			GamabuntaEntity body = session.body;
			if (body.field_70170_p != event.world)
				continue;
			// While the owner is paused the upkeep mark moves forward, so paused time is never
			// billed later.
			if (NpcSageSummonOwner.paused(session.owner)) {
				session.lastUpkeep = now;
			} else if (body.field_70128_L || !body.func_70089_S() || session.owner.field_70170_p != body.field_70170_p
					|| !eligible(session.owner)) {
				end(body);
			} else {
				// Upkeep is 0.5 chakra per elapsed tick; for example 40 ticks since the last
				// charge costs 20, and a failed charge ends the summon.
				if (now > session.lastUpkeep) {
					long elapsed = now - session.lastUpkeep;
					session.lastUpkeep = now;
					if (!NpcSageSummonOwner.upkeep(session.owner, 0.5D * elapsed, "sage_gamabunta_summon")) {
						end(body);
						continue;
					}
				}
				// A distance squared above 1024 means more than 32 blocks from the owner; a
				// riderless toad that far away is teleported back next to the owner.
				if (!body.mounted() && body.func_70068_e(session.owner) > 1_024.0 && now >= session.relocateAt) {
					session.relocateAt = now + 20L;
					Vector3d point = AnimalPathSummons.placement(session.owner, body, session.owner.func_213303_ch(),
							false);
					if (point != null) {
						effect(body, false);
						body.func_70634_a(point.field_72450_a, point.field_72448_b, point.field_72449_c);
						body.func_213317_d(Vector3d.field_186680_a);
						// A hop cut off by the teleport is reset to idle, and both path fields are
						// cleared so stale movement is not resumed at the new spot.
						if (GamabuntaRules.hopping(body.action()))
							body.action(body.swordDrawn() ? "sword_idle" : "idle");
						body.followPath = null;
						body.hopWaypoint = null;
						effect(body, false);
					}
				}
			}
		}
	}

	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { ownerCleanup(e.getPlayer()); }
	@SubscribeEvent public static void death(LivingDeathEvent e) { ownerCleanup(e.getEntityLiving()); }
	@SubscribeEvent public static void dimension(EntityTravelToDimensionEvent e) { ownerCleanup(e.getEntity()); }

	@SubscribeEvent
	public static void unload(WorldEvent.Unload e) {
		if (e.getWorld().func_201670_d())
			return;
		for (Session session : new ArrayList<>(ACTIVE.values()))
			if (session.body.field_70170_p == e.getWorld())
				end(session.body);
	}

	/**
	 * Another Gamabunta counts as an enemy only once it is ready and belongs to a different owner;
	 * beyond that, targets must be alive, not invisible, and hostile by the NPC rule.
	 */
	static boolean enemy(LivingEntity owner, LivingEntity target) {
		if (target instanceof GamabuntaEntity) {
			GamabuntaEntity other = (GamabuntaEntity) target;
			if (!other.ready() || owner.func_110124_au().equals(other.getOwnerUUID()))
				return false;
		}
		return target != null && target.func_70089_S() && !target.func_82150_aj()
				&& NpcSageSummonOwner.enemy(owner, target);
	}

	/**
	 * Boss owners decide damage themselves; otherwise damage needs a source whose attacker is not
	 * the owner, and a living attacker must also pass the legal-hostile check.
	 */
	static boolean canDamage(GamabuntaEntity body, DamageSource source) {
		if (NpcSageSummonOwner.isBoss(body.getOwner()))
			return NpcSageSummonOwner.canDamage(body.getOwner(), source);
		return source != null && source.func_76346_g() != body.getOwner()
				&& (!(source.func_76346_g() instanceof LivingEntity)
						|| YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.func_76346_g(), body));
	}

	/**
	 * Line of effect is traced from six blocks above the toad's feet to the target's aim point.
	 */
	private static boolean visible(GamabuntaEntity body, LivingEntity target) {
		return RinneganJutsuEntities.hasLineOfEffect(body.field_70170_p, body,
				body.func_213303_ch().func_72441_c(0.0D, 6.0D, 0.0D),
				MultipartCombatTargets.aimPoint(target, body.func_213303_ch()
						.func_72441_c(0.0D, 6.0D, 0.0D), 0.5D));
	}

	/**
	 * Called from the entity's own tick; a toad with no matching session removes itself, so an
	 * orphaned body cannot linger.
	 */
	static void tickBody(GamabuntaEntity body) {
		if (NpcSageSummonOwner.paused(body.getOwner()))
			return;
		// While another system controls the toad, horizontal motion is zeroed and only downward
		// vertical speed is kept, so it can still fall but not drift.
		if (NpcSageSummonOwner.controlled(body)) {
			body.func_213317_d(new Vector3d(0.0D, Math.min(0.0D, body.func_213322_ci().field_72448_b), 0.0D));
			return;
		}
		Session session = ACTIVE.get(body.getOwnerUUID());
		if (session == null || session.body != body) {
			body.func_70106_y();
			return;
		}
		if (session.owner.field_70170_p != body.field_70170_p || !eligible(session.owner)) {
			end(body);
			return;
		}
		if (NpcSageSummonOwner.paused(body.getOwner()))
			return;
		body.finishSummoning();
		if (body.materializing())
			return;
		if (MountedSummonControl.tick(body))
			return;
		long now = body.field_70170_p.func_82737_E();
		// Switching between ridden and riderless clears controls and input, so movement held over
		// from one mode does not carry into the other.
		if (body.wasMounted != body.mounted()) {
			body.controls.reset();
			body.strafeInput = 0.0F;
			body.forwardInput = 0.0F;
			body.wasMounted = body.mounted();
		}
		// Rider input older than 6 ticks is treated as released, so a rider who stops sending
		// input does not leave the toad moving or attacking.
		if (now - body.inputTick > 6L || !body.mounted()) {
			body.strafeInput = 0.0F;
			body.forwardInput = 0.0F;
			body.controls.attackHeld = false;
		}
		Vector3d direction = Vector3d.field_186680_a;
		boolean attack = body.controls.attackHeld;
		if (body.mounted() && !NpcSageSummonOwner.isBoss(body.getOwner())) {
			body.field_70177_z = AnimalRules.approachAngle(body.field_70177_z, body.aimYaw, 0.35F, 20.0F);
			// Rider input is rotated by the aim yaw into world space and clamped to unit length,
			// so diagonal input is not faster.
			direction = new Vector3d(body.strafeInput, 0.0D, body.forwardInput)
					.func_178785_b((float) (-Math.toRadians(body.aimYaw)));
			if (direction.func_189985_c() > 1.0D)
				direction = direction.func_72432_b();
		} else {
			// A kept target is dropped once it stops being an enemy, leaves the world, or gets
			// more than 32 blocks from the owner.
			if (body.target != null && (!enemy(session.owner, body.target) || body.target.field_70170_p != body.field_70170_p
					|| body.target.func_70068_e(session.owner) > 1_024.0))
				body.target = null;
			// A full target scan within 32 blocks of the owner runs at most every 10 ticks;
			// between scans the previous target is kept.
			if (now >= body.targetScan) {
				body.targetScan = now + 10L;
				body.target = AnimalPathSummons.nearestAutomaticTarget(body.field_70170_p,
						session.owner.func_174813_aQ().func_186662_g(32.0), body.func_213303_ch(),
						candidate -> enemy(session.owner, candidate) && candidate.func_70068_e(session.owner) <= 1_024.0,
						candidate -> visible(body, candidate));
			}
			if (body.target != null)
				body.enemyLastSeen = now;
			body.target = NpcSageSummonOwner.coordinatedTarget(session.owner, body.target);
			LivingEntity destination = body.target == null ? session.owner : body.target;
			Vector3d delta = destination.func_213303_ch().func_178788_d(body.func_213303_ch())
					.func_216372_d(1.0D, 0.0D, 1.0D);
			Vector3d strikeCenter = SWORD_AIM;
			// Yaw aims at the destination; with a target, the angle of the sword aim point is
			// added so the blade, not the snout, lines up with the target.
			if (delta.func_189985_c() > 0.01D)
				body.field_70177_z = AnimalRules.approachAngle(body.field_70177_z, (float) Math.toDegrees(Math.atan2(
						-delta.field_72450_a, delta.field_72449_c) + (body.target == null ? 0.0D
								: Math.atan2(strikeCenter.field_72450_a, strikeCenter.field_72449_c))),
						0.35F, 12.0F);
			// Without a target the toad settles 20 blocks from its owner; with one it stops at the
			// sword's horizontal reach, never nearer than 3.
			double stop = body.target == null ? 20.0D
					: Math.max(3.0D, Math.hypot(strikeCenter.field_72450_a, strikeCenter.field_72449_c));
			attack = body.target != null
					&& MultipartCombatTargets.anyBounds(body.target, bounds -> swordReaches(body, bounds))
					&& visible(body, body.target);
			if (delta.func_72433_c() > stop && !attack) {
				// The route is re-planned at most every 10 ticks and only on the ground; a clear
				// straight corridor hops directly, otherwise a navigator path supplies the
				// waypoint.
				if (body.func_233570_aj_() && (now >= body.pathAt || body.hopWaypoint == null)) {
					body.pathAt = now + 10L;
					body.pathDestination = destination.func_213303_ch();
					// The corridor runs toward the destination but ends at the stop distance and
					// is capped at 58.995 blocks.
					Vector3d travel = delta.func_72432_b().func_186678_a(Math.min(58.995D, delta.func_72433_c() - stop));
					AxisAlignedBB corridor = body.func_174813_aQ().func_216361_a(travel).func_186664_h(0.01D);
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
				Vector3d route = waypoint.func_178788_d(body.func_213303_ch()).func_216372_d(1.0D, 0.0D, 1.0D);
				direction = route.func_72432_b();
				// Hop strength scales with the remaining gap over 58.995 and is capped at 1; for
				// example a 40-block gap with a 20-block stop and a 30-block route gives
				// 20/58.995, about 0.34.
				direction = direction.func_186678_a(Math.min(1.0D, Math.min(route.func_72433_c(),
						Math.max(0.0D, delta.func_72433_c() - stop)) / 58.995D));
			}
		}
		// An attack chosen mid-hop is queued so it starts when the hop ends instead of being lost.
		if (GamabuntaRules.hopping(body.action()) && attack)
			body.controls.queuedAttack = true;
		// A non-zero contact marks a hit frame of the current action: 1 for the first strike,
		// anything else for the second.
		int contact = GamabuntaRules.contact(body.action(), body.actionAge());
		if (contact != 0)
			hit(session, contact);
		// Finishing a draw or sheath flips the sword state before going back to the matching idle.
		if (!GamabuntaRules.idle(body.action()) && body.actionAge() >= GamabuntaRules.duration(body.action())) {
			if (body.action().equals("sword_draw"))
				body.swordDrawn(true);
			if (body.action().equals("sword_sheath"))
				body.swordDrawn(false);
			body.action(body.swordDrawn() ? "sword_idle" : "idle");
		}
		// New actions start only from idle on the ground, in priority order: sword toggle, then
		// attack, then hop.
		if (GamabuntaRules.idle(body.action()) && body.func_233570_aj_()) {
			boolean aiDraw = !body.mounted() && body.target != null && !body.swordDrawn();
			// The AI sheathes only after 40 ticks without seeing an enemy, so brief losses of the
			// target do not cause a sheathe followed by an immediate redraw.
			boolean aiSheath = !body.mounted() && body.target == null && body.swordDrawn()
					&& now - body.enemyLastSeen >= 40L;
			if (body.controls.queuedToggle || aiDraw || aiSheath) {
				body.controls.queuedToggle = false;
				body.action(body.swordDrawn() ? "sword_sheath" : "sword_draw");
			} else if (attack || body.mounted() && body.controls.queuedAttack) {
				body.controls.queuedAttack = false;
				body.action(body.swordDrawn() ? "sword_combo" : "hit");
			} else if (direction.func_189985_c() > 1.0E-4D)
				body.action(body.swordDrawn() ? "sword_hop" : "hop");
		}
		// Only hopping actions move the toad, scaled by the hop step for the current action age.
		body.integrate(GamabuntaRules.hopping(body.action())
				? direction.func_186678_a(GamabuntaRules.hopStep(body.actionAge())) : Vector3d.field_186680_a);
	}

	/**
	 * Samples the clip every 0.2 ticks around the contact tick; the swipe at contact 9 covers 6.6
	 * to 9.0, giving 13 samples times 2 bones or 26 boxes, while each sword strike spans 2.4 ticks
	 * either side, giving 25 samples of one box.
	 */
	private static List<AxisAlignedBB> swipeBoxes(String clip, int contact, boolean sword) {
		List<AxisAlignedBB> boxes = new ArrayList<>();
		// The 1.0E-3 slack keeps the last sample despite the rounding error that builds up from
		// adding 0.2 repeatedly.
		for (double tick = contact - 2.4D; tick <= contact + (sword ? 2.4D : 0.0D) + 1.0E-3D; tick += 0.2D) {
			Map<String, AxisAlignedBB> bones = GamabuntaRig.pose(clip, tick).cubeBounds();
			for (String name : sword ? Arrays.asList("sword_weapon")
					: Arrays.asList("right_forearm", "right_hand"))
				boxes.add(bones.get(name));
		}
		return Collections.unmodifiableList(boxes);
	}

	private static List<AxisAlignedBB> worldSweep(GamabuntaEntity body, List<AxisAlignedBB> local) {
		List<AxisAlignedBB> boxes = new ArrayList<>();
		for (AxisAlignedBB box : local)
			boxes.add(GamabuntaRig.attackBounds(box, body.func_213303_ch(), body.field_70177_z));
		return boxes;
	}

	/**
	 * Needs a non-empty list, since the first box seeds the union.
	 */
	private static AxisAlignedBB bounds(List<AxisAlignedBB> boxes) {
		AxisAlignedBB result = boxes.get(0);
		for (AxisAlignedBB box : boxes)
			result = result.func_111270_a(box);
		return result;
	}

	/**
	 * The envelope test rejects far targets before the strike boxes of both sword strikes are
	 * checked one by one.
	 */
	private static boolean swordReaches(GamabuntaEntity body, AxisAlignedBB target) {
		if (!GamabuntaRig.attackBounds(SWORD_ENVELOPE, body.func_213303_ch(), body.field_70177_z).func_72326_a(target))
			return false;
		for (List<AxisAlignedBB> strike : Arrays.asList(SWORD_FIRST, SWORD_SECOND))
			for (AxisAlignedBB box : strike)
				if (GamabuntaRig.attackBounds(box, body.func_213303_ch(), body.field_70177_z).func_72326_a(target))
					return true;
		return false;
	}

	private static void hit(Session session, int contact) {
		GamabuntaEntity body = session.body;
		boolean sword = body.action().equals("sword_combo");
		List<AxisAlignedBB> boxes = worldSweep(body, sword ? contact == 1 ? SWORD_FIRST : SWORD_SECOND : SWIPE_BOXES);
		// Each strike keeps its own set of hit UUIDs, so a target is damaged at most once per
		// strike even though contact repeats across frames.
		Set<UUID> hit = contact == 1 ? body.firstHits : body.secondHits;
		for (LivingEntity target : MultipartCombatTargets.livingEntities(body.field_70170_p, bounds(boxes),
				candidate -> enemy(session.owner, candidate))) {
			if (!hit.contains(target.func_110124_au()) && visible(body, target)) {
				boolean overlaps = false;
				for (AxisAlignedBB box : boxes)
					if (MultipartCombatTargets.anyBounds(target, box::func_72326_a)) {
						overlaps = true;
						break;
					}
				if (overlaps) {
					hit.add(target.func_110124_au());
					// Hurt immunity is cleared so a target recently hit by something else still
					// takes the blow, and restored if the attack does not land.
					int immunity = target.field_70172_ad;
					target.field_70172_ad = 0;
					if (!ShinobiDamageFeedbackAttribution.attack(session.owner, target,
							ElementalJutsuDamage.forRequirement("sage_gamabunta_summon", session.owner),
							sword ? 40.0F : 30.0F)) {
						target.field_70172_ad = immunity;
						continue;
					}
					// Mobs that are hit turn their attack and revenge targets onto the toad, not
					// the owner.
					if (target instanceof MobEntity) {
						((MobEntity) target).func_70604_c(body);
						((MobEntity) target).func_70624_b(body);
					}
				}
			}
		}
	}

	/**
	 * Only the owner riding the toad is shielded; on the server the owner must also still meet the
	 * summon's eligibility rules, while on the client riding alone suffices.
	 */
	public static boolean protects(Entity rider) {
		if (rider == null || !(rider.func_184187_bx() instanceof GamabuntaEntity))
			return false;
		GamabuntaEntity body = (GamabuntaEntity) rider.func_184187_bx();
		return body.ownerRiding(rider) && (body.field_70170_p.field_72995_K
				|| (rider instanceof LivingEntity && eligible((LivingEntity) rider)));
	}

	/**
	 * At highest priority the attack is cancelled before other handlers see it, its damage is
	 * handed to the NPC redirect, and the attacking mob is turned onto the toad.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectAttack(LivingAttackEvent e) {
		if (protects(e.getEntityLiving())) {
			NpcSageSummonOwner.redirectHit(e.getEntityLiving(), e.getSource(), e.getAmount());
			redirect(e.getSource().func_76346_g(), e.getEntityLiving());
			e.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectHurt(LivingHurtEvent e) {
		if (protects(e.getEntityLiving()))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void protectDamage(LivingDamageEvent e) {
		if (protects(e.getEntityLiving()))
			e.setCanceled(true);
	}

	/**
	 * At lowest priority this runs after other handlers have set the target, so a mob aiming at
	 * the protected rider ends up aiming at the toad.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void targetMount(LivingSetAttackTargetEvent e) {
		redirect(e.getEntityLiving(), e.getTarget());
	}

	private static void redirect(Entity attacker, LivingEntity rider) {
		if (attacker instanceof MobEntity && !attacker.field_70170_p.field_72995_K && protects(rider)) {
			MobEntity mob = (MobEntity) attacker;
			if (mob.func_70638_az() == rider) {
				mob.func_70624_b((LivingEntity) rider.func_184187_bx());
				mob.func_70604_c((LivingEntity) rider.func_184187_bx());
			}
		}
	}

	/**
	 * Player passengers get a path-based spot first; otherwise eight points 45 degrees apart, one
	 * block up and one block beyond the toad's width, are tried in turn, and the rig's player
	 * anchor is the last resort.
	 */
	static Vector3d dismount(GamabuntaEntity body, LivingEntity passenger) {
		if (passenger instanceof ServerPlayerEntity) {
			Vector3d point = AnimalPathSummons.placement((ServerPlayerEntity) passenger, passenger,
					body.func_213303_ch(), true);
			if (point != null)
				return point;
		}
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4.0D;
			Vector3d point = body.func_213303_ch().func_72441_c(Math.cos(angle) * (body.func_213311_cf() + 1.0F),
					1.0D, Math.sin(angle) * (body.func_213311_cf() + 1.0F));
			if (RinneganJutsuEntities.isSafePosition(passenger, point))
				return point;
		}
		return GamabuntaRig.anchor(body.pose(0.0F), "player_anchor", body.func_213303_ch(), body.field_70177_z);
	}

	/**
	 * Sends visual burst 47 to clients within 96 blocks; the poof sound is played only when the
	 * toad vanishes or relocates, and is skipped if the sound is not registered.
	 */
	static void effect(GamabuntaEntity body, boolean seal) {
		if (!(body.field_70170_p instanceof ServerWorld))
			return;
		JutsuVisualBurstNetwork.send((ServerWorld) body.field_70170_p, 47, body.func_213303_ch(),
				Vector3d.func_189986_a(0.0F, body.field_70177_z), 1.0F, seal ? 1 : 0,
				body.field_70170_p.field_73012_v.nextInt(), 96.0D);
		if (!seal) {
			SoundEvent sound = ForgeRegistries.SOUND_EVENTS
					.getValue(new ResourceLocation("iceeramen", "animal_summon_poof"));
			if (sound != null)
				body.field_70170_p.func_184148_a(null, body.func_226277_ct_(), body.func_226278_cu_(),
						body.func_226281_cx_(), sound, SoundCategory.PLAYERS, 2.0F, 1.0F);
		}
	}
}
