/*
 * Connects the sage summon bodies to whoever owns them, with one path for players and one for
 * hourly sage boss NPCs whose template the boss registry owns. For boss owners it confines summon
 * movement and placement to a 64-block horizontal circle around the saved encounter anchor,
 * filters enemies and lets each hit key land once per tick. It also drives the dragon's flight
 * loop through values kept in the boss's SageBossCombatRuntime state compound. Player owners go to
 * JutsuCombatService for chakra and cooldowns, and other owners fall back to AnimalPathSummons or
 * get their input back unchanged. Owner lookup, casting, readiness and cleanup dispatch across the
 * five summon entity types.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossSavedData;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.server.ServerWorld;

public final class NpcSageSummonOwner {
	// Per summon body: hit keys accepted during the current tick
	private static final Map<LivingEntity, Map<String, Long>> HITS = new WeakHashMap<>();

	private NpcSageSummonOwner() {
	}

	/**
	 * Only a ShinobiNpcEntity.CustomEntity whose template id the hourly boss registry owns counts
	 * as a boss. Null, players and every other entity yield false, which sends them down the
	 * non-boss branch of most methods below.
	 */
	public static boolean isBoss(Entity owner) {
		return owner instanceof ShinobiNpcEntity.CustomEntity
				&& HourlySageBossDefinitionRegistry.ownsTemplate(((ShinobiNpcEntity.CustomEntity) owner).getTemplateId());
	}

	/**
	 * Non-boss owners always fail. A boss must pass both liveness checks, its runtime summon id
	 * must equal id exactly, and the sage mode named by its runtime mode id must be active.
	 */
	public static boolean eligible(LivingEntity owner, String id) {
		return isBoss(owner) && owner.func_70089_S() && !owner.field_70128_L
				&& SageBossCombatRuntime.summonId((ShinobiNpcEntity.CustomEntity) owner).equals(id)
				&& SageModeSystem.isActiveMode(owner, SageBossCombatRuntime.modeId((ShinobiNpcEntity.CustomEntity) owner));
	}

	/**
	 * A boss pauses on peaceful difficulty or when func_175446_cd is true. constrainMotion and
	 * acceptHit use this to freeze movement and refuse damage. Non-bosses are never paused.
	 */
	public static boolean paused(LivingEntity owner) {
		return isBoss(owner) && (owner.field_70170_p.func_175659_aa() == Difficulty.PEACEFUL
				|| ((ShinobiNpcEntity.CustomEntity) owner).func_175446_cd());
	}

	public static boolean spend(LivingEntity owner, double amount, String id) {
		return JutsuCombatService.spendMoveChakra(owner, amount, id);
	}

	/**
	 * Players pay upkeep through the throttled chakra spender, while every other owner pays
	 * through spend.
	 */
	public static boolean upkeep(LivingEntity owner, double amount, String id) {
		return owner instanceof ServerPlayerEntity
				? JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner, amount, id)
				: spend(owner, amount, id);
	}
	/**
	 * Players get a fixed cooldown on the given slot. Bosses instead record the current tick plus
	 * ticks as SummonReady in their runtime state, ignoring slot and requirement. Other owners get
	 * nothing.
	 */
	public static void cooldown(LivingEntity owner, int slot, JutsuRequirement requirement, int ticks){
		if (owner instanceof ServerPlayerEntity)
			JutsuCombatService.setModernCooldownFixed((ServerPlayerEntity) owner, slot, requirement, ticks);
		else if (isBoss(owner))
			SageBossCombatRuntime.state((ShinobiNpcEntity.CustomEntity) owner)
					.func_74772_a("SummonReady", owner.field_70170_p.func_82737_E() + ticks);
	}

	/**
	 * Only players receive the text; for NPC owners it is dropped.
	 */
	public static void message(LivingEntity owner, ITextComponent text, boolean actionBar) {
		if (owner instanceof ServerPlayerEntity)
			((ServerPlayerEntity) owner).func_146105_b(text, actionBar);
	}

	/**
	 * For a boss, a target qualifies only if it is non-null, passes the liveness check and is in
	 * the same world. It must not be the boss or one of its summons, and must be at least 4 blocks
	 * inside the arena edge. It must not be blocked by the NPC friendly-fire rules. Finally, it
	 * must be either a player for whom both func_184812_l_ and func_175149_v are false, or the
	 * boss's func_70638_az entity.
	 */
	public static boolean enemy(LivingEntity owner, LivingEntity target) {
		if (!isBoss(owner))
			return AnimalPathSummons.enemy(owner, target);
		return target != null && target != owner && target.func_70089_S() && target.field_70170_p == owner.field_70170_p
				&& owner(target) != owner && insideArena(owner, target.func_213303_ch(), 4.0D)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)
				&& ((target instanceof ServerPlayerEntity && !((ServerPlayerEntity) target).func_184812_l_()
						&& !target.func_175149_v())
						|| ((ShinobiNpcEntity.CustomEntity) owner).func_70638_az() == target);
	}

	// Horizontal check against the 64-block arena radius around the encounter anchor
	private static boolean insideArena(LivingEntity owner, Vector3d position, double margin) {
		// The anchor's height is ignored, so only horizontal distance counts. With margin 4 the
		// limit is radius 60: a point 50 east and 30 north gives 2500 + 900 = 3400, which is no
		// more than 3600, so it passes.
		BlockPos anchor = HourlySageBossSavedData.get((ServerWorld) owner.field_70170_p).getEncounterAnchor();
		double x = position.field_72450_a - anchor.func_177958_n();
		double z = position.field_72449_c - anchor.func_177952_p();
		return x * x + z * z <= (64.0D - margin) * (64.0D - margin);
	}

	/**
	 * Null positions are rejected, and non-boss owners accept any other position. A boss body must
	 * stay inside by half its func_213311_cf value or 4, whichever is larger, so a value of 12
	 * keeps it within 58 of the anchor.
	 */
	public static boolean validPlacement(LivingEntity owner, LivingEntity body, Vector3d position) {
		return position != null
				&& (!isBoss(owner) || insideArena(owner, position, Math.max(4.0D, body.func_213311_cf() * 0.5D)));
	}

	/**
	 * Non-boss bodies move unchanged. A paused or rooted boss, or a rooted body, keeps only
	 * downward vertical motion, so it can still fall. Otherwise, a step whose destination would
	 * cross the arena margin loses its horizontal part but keeps its vertical part.
	 */
	static Vector3d constrainMotion(LivingEntity body, Vector3d movement) {
		LivingEntity owner = owner(body);
		if (!isBoss(owner))
			return movement;
		if (paused(owner) || CombatControlStatusSystem.isMovementRooted(owner)
				|| CombatControlStatusSystem.isMovementRooted(body))
			return new Vector3d(0.0D, Math.min(0.0D, movement.field_72448_b), 0.0D);
		return insideArena(owner, body.func_213303_ch().func_178787_e(movement), Math.max(4.0D, body.func_213311_cf() * 0.5D))
				? movement : new Vector3d(0.0D, movement.field_72448_b, 0.0D);
	}

	/**
	 * True only for boss-owned bodies when the boss or the body is rooted or silenced. dragonInput
	 * uses this to force an airborne dragon to land.
	 */
	static boolean controlled(LivingEntity body) {
		LivingEntity owner = owner(body);
		return isBoss(owner)
				&& (CombatControlStatusSystem.isMovementRooted(owner)
						|| CombatControlStatusSystem.isJutsuSilenced(owner)
						|| CombatControlStatusSystem.isMovementRooted(body)
						|| CombatControlStatusSystem.isJutsuSilenced(body));
	}
	/**
	 * Boss summons follow the boss's own func_70638_az entity whenever enemy accepts it, and
	 * otherwise use the caller's fallback. Non-boss owners always get the fallback.
	 */
	static LivingEntity coordinatedTarget(LivingEntity owner,LivingEntity fallback){
		if (!isBoss(owner)) return fallback;
		LivingEntity target = ((ShinobiNpcEntity.CustomEntity) owner).func_70638_az();
		return enemy(owner,target)?target:fallback;
	}

	/**
	 * Any entity outside the five summon types, or null, gives null. isBoss and the owner
	 * comparisons in enemy and canDamage then treat it as having no owner.
	 */
	public static LivingEntity owner(Entity body) {
		if (body instanceof GamakichiEntity)
			return ((GamakichiEntity) body).getOwner();
		if (body instanceof GamabuntaEntity)
			return ((GamabuntaEntity) body).getOwner();
		if (body instanceof MandaEntity)
			return ((MandaEntity) body).getOwner();
		if (body instanceof WoodGolemEntity)
			return ((WoodGolemEntity) body).getOwner();
		if (body instanceof DragonSageEntity)
			return ((DragonSageEntity) body).getOwner();
		return null;
	}

	/**
	 * Rejects a null source and damage whose func_76346_g entity is the owner or one of the
	 * owner's summons. It also rejects living attackers that the friendly-fire rules block. A
	 * source with no such entity passes whenever owner is non-null.
	 */
	public static boolean canDamage(LivingEntity owner, DamageSource source) {
		Entity attacker = source == null ? null : source.func_76346_g();
		return source != null && attacker != owner && owner(attacker) != owner && (!(attacker instanceof LivingEntity)
				|| !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, attacker));
	}

	/**
	 * Non-boss bodies accept every hit. Boss bodies refuse non-finite or non-positive amounts and
	 * all hits while paused, then allow each key once per tick.
	 */
	public static boolean acceptHit(LivingEntity body, DamageSource source, float amount) {
		if (!isBoss(owner(body)))
			return true;
		if (!Float.isFinite(amount) || amount <= 0.0F || paused(owner(body)))
			return false;
		long now = body.field_70170_p.func_82737_E();
		Map<String, Long> hits = HITS.computeIfAbsent(body, entity -> new HashMap<>());
		// Dropping entries from older ticks means a key repeated on a later tick is accepted
		// again.
		hits.values().removeIf(tick -> tick.longValue() != now);
		Entity immediate = source.func_76364_f();
		Entity attacker = source.func_76346_g();
		// The same source type from the same entities only lands once per tick
		String key = source.func_76355_l() + ":" + (immediate == null ? -1 : immediate.func_145782_y()) + ":"
				+ (attacker == null ? -1 : attacker.func_145782_y());
		// Two hits of the same source type from the same immediate entity and attacker in one tick
		// build the same key, so the second returns false. A missing entity contributes -1 to the
		// key.
		if (hits.containsKey(key))
			return false;
		hits.put(key, Long.valueOf(now));
		return true;
	}

	/**
	 * A boss rider passes incoming damage on to the living entity it rides, so hits on the mounted
	 * boss land on its mount. Any other rider is left untouched.
	 */
	public static void redirectHit(LivingEntity rider, DamageSource source, float amount) {
		if (isBoss(rider) && rider.func_184187_bx() instanceof LivingEntity)
			((LivingEntity) rider.func_184187_bx()).func_70097_a(source, amount);
	}

	/**
	 * Once a boss-owned body's func_110143_aJ value falls to 40% of its func_110138_aP value or
	 * below (for example 80 of 200), the boss state moves to Phase 3. If the boss is riding this
	 * body, it is also dismounted.
	 */
	static void afterHit(LivingEntity body) {
		LivingEntity owner = owner(body);
		if (isBoss(owner) && body.func_110143_aJ() <= body.func_110138_aP() * 0.4F) {
			SageBossCombatRuntime.state((ShinobiNpcEntity.CustomEntity) owner).func_74768_a("Phase", 3);
			if (owner.func_184187_bx() == body) {
				dismountBoss((ShinobiNpcEntity.CustomEntity) owner, body);
			}
		}
	}

	/**
	 * Ending a ride moves a boss rider to Phase 3 and lands it through dismountBoss. Other riders
	 * get only the same func_184210_p call that dismountBoss makes.
	 */
	static void endRide(Entity rider, LivingEntity body) {
		if (isBoss(rider)) {
			SageBossCombatRuntime.state((ShinobiNpcEntity.CustomEntity) rider).func_74768_a("Phase", 3);
			dismountBoss((ShinobiNpcEntity.CustomEntity) rider, body);
		} else {
			rider.func_184210_p();
		}
	}

	/**
	 * Dispatches on the boss's runtime summon id. Any id other than the four matched strings,
	 * including an unknown one, falls through to the dragon summon.
	 */
	public static LivingEntity summon(ShinobiNpcEntity.CustomEntity owner, boolean restoring) {
		String id = SageBossCombatRuntime.summonId(owner);
		if (id.equals("sage_gamakichi_summon"))
			return GamakichiSummons.castNpc(owner, restoring);
		if (id.equals("sage_gamabunta_summon"))
			return GamabuntaSummons.castNpc(owner, restoring);
		if (id.equals("sage_manda_summon"))
			return MandaSummons.castNpc(owner, restoring);
		if (id.equals("sage_wood_golem_summon"))
			return WoodGolemSummons.castNpc(owner, restoring);
		return DragonSageSummons.castNpc(owner, restoring);
	}

	/**
	 * The dragon is ready only when its own check passes and its action is not groundroar. Any
	 * entity outside the five types returns false.
	 */
	public static boolean ready(LivingEntity body) {
		if (body instanceof GamakichiEntity)
			return ((GamakichiEntity) body).ready();
		if (body instanceof GamabuntaEntity)
			return ((GamabuntaEntity) body).ready();
		if (body instanceof MandaEntity)
			return ((MandaEntity) body).ready();
		if (body instanceof WoodGolemEntity)
			return ((WoodGolemEntity) body).ready();
		return body instanceof DragonSageEntity && ((DragonSageEntity) body).ready()
				&& !((DragonSageEntity) body).action().equals("groundroar");
	}

	/**
	 * Tries a placement over the ground beneath the body first, then one at the encounter anchor.
	 * If both fail, the boss is released where it is. A dragon body is first taken out of flight
	 * into its fallstart action. Finally the boss's motion is zeroed and field_70143_R is reset to
	 * 0.
	 */
	public static void dismountBoss(ShinobiNpcEntity.CustomEntity boss, LivingEntity body) {
		Vector3d ground = ground(body);
		Vector3d safe = ground == null ? null : AnimalPathSummons.placement(boss, boss, ground, false);
		if (safe == null) {
			BlockPos anchor = HourlySageBossSavedData.get((ServerWorld) boss.field_70170_p).getEncounterAnchor();
			safe = AnimalPathSummons.placement(boss, boss,
					new Vector3d(anchor.func_177958_n(), anchor.func_177956_o(), anchor.func_177952_p()), false);
		}
		if (body instanceof DragonSageEntity) {
			DragonSageEntity dragon = (DragonSageEntity) body;
			dragon.flying(false);
			dragon.orientation(0.0F, 0.0D);
			dragon.action("fallstart");
		}
		boss.func_184210_p();
		if (safe != null)
			boss.func_70634_a(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		boss.func_213317_d(Vector3d.field_186680_a);
		boss.field_70143_R = 0.0F;
	}

	/**
	 * Anything not among the first four types is cast to DragonSageEntity, so callers must pass
	 * only summon bodies.
	 */
	public static int entranceRemaining(LivingEntity body) {
		if (body instanceof GamakichiEntity)
			return ((GamakichiEntity) body).npcEntranceRemaining();
		if (body instanceof GamabuntaEntity)
			return ((GamabuntaEntity) body).npcEntranceRemaining();
		if (body instanceof MandaEntity)
			return ((MandaEntity) body).npcEntranceRemaining();
		if (body instanceof WoodGolemEntity)
			return ((WoodGolemEntity) body).npcEntranceRemaining();
		return ((DragonSageEntity) body).npcEntranceRemaining();
	}

	/**
	 * A saved numeric SummonEntrance wins (tag type 99 accepts any numeric tag). Without one, a
	 * boss at Phase 2 or later skips the entrance with 0, and earlier phases keep the body's
	 * current remaining count.
	 */
	static void restoreEntrance(LivingEntity body, LivingEntity owner) {
		CompoundNBT saved = SageBossCombatRuntime.state((ShinobiNpcEntity.CustomEntity) owner);
		int remaining = saved.func_150297_b("SummonEntrance", 99)
				? saved.func_74762_e("SummonEntrance")
				: (saved.func_74762_e("Phase") >= 2 ? 0 : entranceRemaining(body));
		if (body instanceof GamakichiEntity) {
			((GamakichiEntity) body).restoreNpcEntrance(remaining);
		} else if (body instanceof GamabuntaEntity) {
			((GamabuntaEntity) body).restoreNpcEntrance(remaining);
		} else if (body instanceof MandaEntity) {
			((MandaEntity) body).restoreNpcEntrance(remaining);
		} else if (body instanceof WoodGolemEntity) {
			((WoodGolemEntity) body).restoreNpcEntrance(remaining);
		} else {
			((DragonSageEntity) body).restoreNpcEntrance(remaining);
		}
	}

	/**
	 * Dismounts relative to the boss's living mount, or to the boss itself when it has none, and
	 * then calls func_230245_c_(true).
	 */
	public static void restoreGroundedBoss(ShinobiNpcEntity.CustomEntity boss) {
		dismountBoss(boss,
				boss.func_184187_bx() instanceof LivingEntity ? (LivingEntity) boss.func_184187_bx() : boss);
		boss.func_230245_c_(true);
	}

	/**
	 * Traces from one block above the body to 31 blocks below its feet. If func_175707_a rejects
	 * that span, it returns null without tracing. Otherwise it returns what surfaceFeet derives
	 * from the hit, which may itself be null.
	 */
	private static Vector3d ground(LivingEntity body) {
		Vector3d start = body.func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D);
		Vector3d end = start.func_72441_c(0.0D, -32.0D, 0.0D);
		if (!body.field_70170_p.func_175707_a(new BlockPos(end), new BlockPos(start)))
			return null;
		BlockRayTraceResult hit = body.field_70170_p.func_217299_a(new RayTraceContext(start, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, body));
		return SummonGroundPlacement.surfaceFeet(body.field_70170_p, hit, true);
	}

	/**
	 * Takeoff stores FlightFloor, FlightX, FlightZ and a FlightUntil 120 ticks ahead, and
	 * dragonVelocity flies the loop from those values. Landing sets LandingCooldown, which the
	 * next grounded call turns into a FlightReady wait. This runs only for a mounted dragon owned
	 * by a boss.
	 */
	static void dragonInput(DragonSageEntity body) {
		if (!isBoss(body.getOwner()) || !body.mounted())
			return;
		ShinobiNpcEntity.CustomEntity boss = (ShinobiNpcEntity.CustomEntity) body.getOwner();
		CompoundNBT state = SageBossCombatRuntime.state(boss);
		long now = body.field_70170_p.func_82737_E();
		// Landing at tick 1000 and touching down then allows the next takeoff from tick 1200.
		if (body.func_233570_aj_() && state.func_74767_n("LandingCooldown")) {
			state.func_74772_a("FlightReady", now + 200L);
			state.func_74757_a("LandingCooldown", false);
		}
		// Flight time running out, or a rooted or silenced boss or body, queues a landing before
		// any targeting logic runs.
		if (body.flying() && (now >= state.func_74763_f("FlightUntil") || controlled(body))) {
			body.controls.queuedFlight = true;
			state.func_74757_a("LandingCooldown", true);
			return;
		}
		LivingEntity target = boss.func_70638_az();
		body.target = target;
		if (target == null || !enemy(boss, target))
			return;
		if (body.flying()) {
			// Yaw comes from atan2(-dx, dz) between the muzzle and the target's func_174824_e
			// point. Pitch is negative when the target is above the muzzle.
			Vector3d delta = target.func_174824_e(1.0F).func_178788_d(body.anchor("dragon_muzzle", 0.0F));
			body.aimYaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
			body.aimPitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
					Math.sqrt(delta.field_72450_a * delta.field_72450_a + delta.field_72449_c * delta.field_72449_c)));
			body.controls.queuedSkill = DragonSageSummons.planetReady(boss) && body.func_70685_l(target);
			// Leaving Phase 2 also ends the flight, and FlightReady is armed directly here rather
			// than through LandingCooldown.
			if (now >= state.func_74763_f("FlightUntil") || state.func_74762_e("Phase") != 2) {
				body.controls.queuedFlight = true;
				state.func_74772_a("FlightReady", now + 200L);
			}
		} else if (body.func_233570_aj_() && now >= state.func_74763_f("FlightReady")
				&& DragonSageRules.mobile(body.action())) {
			Vector3d floor = ground(body);
			BlockPos anchor = HourlySageBossSavedData.get((ServerWorld) body.field_70170_p).getEncounterAnchor();
			AxisAlignedBB corridor = body.func_174813_aQ().func_72321_a(0.0D, 8.0D, 0.0D).func_186664_h(0.02D);
			// Takeoff needs ground below, a distance to the anchor at the dragon's own height
			// under 1024 (32 squared), and a loaded, unobstructed corridor 8 blocks above the
			// hitbox. The dragon must also be clear at the floor and the loop must be safe. Any
			// failed attempt retries after 40 ticks.
			if (floor != null && body.func_70092_e(anchor.func_177958_n(), body.func_226278_cu_(), anchor.func_177952_p()) < 1024.0D
					&& AnimalPathSummons.loaded(body.field_70170_p, corridor) && body.field_70170_p.func_226665_a__(body, corridor)
					&& DragonSageSummons.clear(body, floor, body.frame(0.0F), true) && safeFlightRoute(body, floor)) {
				state.func_74780_a("FlightFloor", floor.field_72448_b);
				state.func_74772_a("FlightUntil", now + 120L);
				state.func_74780_a("FlightX", body.func_226277_ct_());
				state.func_74780_a("FlightZ", body.func_226281_cx_());
				body.controls.queuedFlight = true;
			} else {
				state.func_74772_a("FlightReady", now + 40L);
			}
		}
	}

	// Samples the circular flight path and requires solid, level ground below every point
	private static boolean safeFlightRoute(DragonSageEntity body, Vector3d floor) {
		for (int i = 0; i < 16; ++i) {
			double angle = (double) i * Math.PI / 8.0D;
			// The 16 samples lie 22.5 degrees apart, 6 above the floor, with x from -4 to 4 and z
			// from 0 to 4. This is the same curve dragonVelocity follows; for example, i = 8 gives
			// offset (0, 6, 4).
			Vector3d point = floor.func_72441_c(Math.sin(angle) * 4.0D, 6.0D, (1.0D - Math.cos(angle)) * 2.0D);
			BlockRayTraceResult hit = body.field_70170_p.func_217299_a(new RayTraceContext(point,
					point.func_72441_c(0.0D, -10.0D, 0.0D), RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.ANY, body));
			Vector3d landing = SummonGroundPlacement.surfaceFeet(body.field_70170_p, hit, true);
			// A landing more than 1.5 blocks above or below the floor, a point within 16 blocks of
			// the arena edge, or a blocked point or landing rejects the whole route.
			if (landing == null || Math.abs(landing.field_72448_b - floor.field_72448_b) > 1.5D
					|| !insideArena(body.getOwner(), point, 16.0D)
					|| !DragonSageSummons.clear(body, point, body.frame(0.0F), true)
					|| !DragonSageSummons.clear(body, landing, body.frame(0.0F), true))
				return false;
		}
		return true;
	}

	/**
	 * Non-boss dragons keep the player's velocity. For a boss dragon, the angle sweeps one full
	 * turn over the 120 ticks since flightStarted and then holds at the takeoff point. At 60
	 * ticks, for example, the goal is (FlightX, floor + 6, FlightZ + 4). Each call moves at most
	 * 0.25 toward the goal.
	 */
	static Vector3d dragonVelocity(DragonSageEntity body, Vector3d playerVelocity) {
		if (!isBoss(body.getOwner()))
			return playerVelocity;
		CompoundNBT state = SageBossCombatRuntime.state((ShinobiNpcEntity.CustomEntity) body.getOwner());
		double age = Math.max(0L, body.field_70170_p.func_82737_E() - body.flightStarted);
		double angle = Math.min(1.0D, age / 120.0D) * Math.PI * 2.0D;
		Vector3d goal = new Vector3d(state.func_74769_h("FlightX") + Math.sin(angle) * 4.0D,
				state.func_74769_h("FlightFloor") + 6.0D, state.func_74769_h("FlightZ") + (1.0D - Math.cos(angle)) * 2.0D);
		Vector3d delta = goal.func_178788_d(body.func_213303_ch());
		return delta.func_72433_c() > 0.25D ? delta.func_72432_b().func_186678_a(0.25D) : delta;
	}

	/**
	 * Every summon type's cleanup runs for the owner, whichever summon it actually has.
	 */
	public static void cleanup(Entity owner) {
		GamakichiSummons.ownerCleanup(owner);
		GamabuntaSummons.ownerCleanup(owner);
		MandaSummons.ownerCleanup(owner);
		WoodGolemSummons.ownerCleanup(owner);
		DragonSageSummons.ownerCleanup(owner);
	}
}
