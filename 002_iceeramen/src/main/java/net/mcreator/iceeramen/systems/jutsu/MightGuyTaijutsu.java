/*
 * Runs scripted Might Guy taijutsu moves for shinobi NPCs on the server: a gate-opening pose, the
 * Eighth Gate, the Dynamic Entry leap kick, the Morning Peacock grab-and-barrage, the Daytime
 * Tiger projectile, and a collapse recovery that follows most of them. Each public cast method
 * first checks its can method, then calls begin, which freezes the NPC's AI and registers a Script
 * keyed by the NPC. onLivingUpdate then advances that script one tick at a time through the tick
 * method for its move, and finish removes it. Static maps shared by all handlers track held
 * peacock victims by UUID, fall-damage guards, post-kick staggers and damage-taken windows. Event
 * handlers at HIGH and LOW priority pin victims, scale incoming damage, break scripts on heavy
 * hits, and clear state on death, world unload and server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MightGuyTaijutsu {

	/**
	 * Source tag passed to CombatControlStatusSystem so the peacock full stun can be checked,
	 * moved and cleared without touching stuns from other sources.
	 */
	private static final String PEACOCK_SOURCE = "npc_morning_peacock";
	/**
	 * Source tag for the root and silence applied once a Dynamic Entry stagger ends.
	 */
	private static final String ENTRY_SOURCE = "npc_dynamic_entry";
	/**
	 * Key in the NPC's persistent data that counts Daytime Tiger casts, compared with the "uses"
	 * fight parameter.
	 */
	private static final String TIGER_USES_KEY = "iceeramen_guy_daytime_tiger_uses";
	/**
	 * Fraction of the remaining position error corrected per tick. It is used both to pull the
	 * entry landing point and to steer player victims back onto the peacock path.
	 */
	private static final double PATH_CORRECTION = 0.35;
	/**
	 * Largest velocity length, in blocks per tick, given to a player victim in one tick.
	 */
	private static final double MAX_VICTIM_STEP = 2.2;
	/**
	 * Extra ticks beyond the peacock stun length after which an airborne victim is released even
	 * if its script never ended.
	 */
	private static final int STALE_SCRIPT_TICKS = 200;

	/**
	 * At most one active script per NPC. Weak keys let an NPC entity that is no longer referenced
	 * drop out without an explicit finish.
	 */
	private static final Map<LivingEntity, Script> SCRIPTS = new WeakHashMap<>();
	/**
	 * Maps a held peacock victim's UUID to the script holding it. Entries are added only by
	 * grabPeacock and removed on release, break, death or staleness.
	 */
	private static final Map<UUID, Script> VICTIMS = new HashMap<>();
	/**
	 * UUID to the game time until which the entity's fall distance is zeroed every update.
	 * guardFall ends the entry early once the entity is on the ground or in water.
	 */
	private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();
	/**
	 * Targets hit by Dynamic Entry, keyed by UUID, waiting for the relaunch tick and for landing
	 * before root and silence are applied.
	 */
	private static final Map<UUID, Stagger> STAGGERS = new HashMap<>();
	/**
	 * Collapse windows during which damage taken by the NPC is scaled. An entry stays in the map
	 * after its time passes and is then ignored by damageTakenMultiplier.
	 */
	private static final Map<LivingEntity, Window> WINDOWS = new WeakHashMap<>();

	/**
	 * True only while strikeWith's attack call runs; it is reset in a finally block even if the
	 * attack throws.
	 */
	private static boolean applyingScriptedHit;

	private MightGuyTaijutsu() {
	}

	/**
	 * COLLAPSE has no tick method of its own; onLivingUpdate's default branch holds the NPC in
	 * place until recoverUntil.
	 */
	enum Move {
		GATES, EIGHTH, ENTRY, PEACOCK, TIGER, COLLAPSE
	}

	/**
	 * Mutable per-cast state. Only some fields matter for each move: the gate fields for GATES,
	 * stage/from/end/flight/apex for ENTRY, axis/airStart/landed/fan for PEACOCK, and stepTo/aim
	 * for TIGER.
	 */
	static final class Script {
		/**
		 * Not final because collapse turns a running script into COLLAPSE in place instead of
		 * starting a new one.
		 */
		Move move;
		/**
		 * Game time at begin. Every age used by the tick methods is measured from here.
		 */
		final long start;
		/**
		 * UUID resolved again each tick. It can be the NPC's own UUID when the move only needs a
		 * facing.
		 */
		final UUID targetId;
		/**
		 * True when AI was enabled before begin, so finish only re-enables AI that begin itself
		 * disabled.
		 */
		final boolean restoreAi;
		/**
		 * Position the NPC is held at while standing moves run. collapse moves it to the ground
		 * below the NPC.
		 */
		Vector3d origin;
		float yaw;
		@Nullable
		MightGuyFx.PoseEntity pose;
		/**
		 * Set by heavy hits in onLivingHurt, by the death of a held victim, or by breakPeacock.
		 * Each tick method reacts to it in its own way.
		 */
		boolean broken;
		/**
		 * Game time when a collapse ends. It stays -1 until collapse sets it.
		 */
		long recoverUntil = -1L;
		/**
		 * Gate range for the GATES pose. announced counts how many single-gate steps have been
		 * applied so far.
		 */
		int fromGate;
		int toGate;
		int announced;
		/**
		 * Entry sub-phase: 0 wind-up, 1 flight, 2 recoil after a hit, 3 landing after a miss.
		 * stageStart holds the game time the current sub-phase began.
		 */
		int stage;
		long stageStart;
		/**
		 * from and end bound the current interpolated path; at holds the NPC's last placed
		 * position.
		 */
		Vector3d from;
		Vector3d end;
		Vector3d at;
		/**
		 * Horizontal unit direction of travel. It defaults to +z so that yaw and offsets stay
		 * defined before it is first computed.
		 */
		Vector3d heading = new Vector3d(0, 0, 1);
		/**
		 * Entry flight length in ticks, and apex its arc height, both taken from the starting
		 * distance.
		 */
		int flight;
		double apex;
		/**
		 * Victim's position at the grab: the vertical column the victim is lifted along.
		 */
		Vector3d axis;
		/**
		 * Game time of the grab, or -1 before it. tickPeacock uses this to tell the approach phase
		 * from the airborne and descent phases.
		 */
		long airStart = -1L;
		/**
		 * Set once the final straight lands, or on a break. After that the descent runs.
		 */
		boolean landed;
		/**
		 * Factor between 0 and 1 that shortens the victim's lift under a low ceiling. ceiling caps
		 * the NPC's foot height in the air.
		 */
		double heightScale = 1;
		double ceiling = Double.MAX_VALUE;
		@Nullable
		MightGuyFx.PeacockFanEntity fan;
		@Nullable
		Vector3d throwVelocity;
		/**
		 * Ground spot the NPC steps back to before the tiger. It is held there for the rest of the
		 * move.
		 */
		Vector3d stepTo;
		@Nullable
		Vector3d aim;
		float levelScale = 1f;

		Script(Move move, long start, UUID targetId, boolean restoreAi, Vector3d origin, float yaw) {
			this.move = move;
			this.start = start;
			this.targetId = targetId;
			this.restoreAi = restoreAi;
			this.origin = origin;
			this.yaw = yaw;
		}

		/**
		 * Victim position g ticks after the grab: the grab point raised by the math curve's
		 * height, scaled by heightScale.
		 */
		Vector3d victimAt(double g) {
			return axis.func_72441_c(0, MightGuyTaijutsuMath.peacockVictimHeight(g) * heightScale, 0);
		}

		/**
		 * True from the grab until the final straight or a break. The victim-pinning handlers act
		 * only while this holds.
		 */
		boolean airborneVictim() {
			return move == Move.PEACOCK && airStart >= 0 && !landed && !broken;
		}

		/**
		 * Skips pose changes once the pose entity is gone, so a dead pose entity never needs a
		 * null check by callers.
		 */
		void pose(int id) {
			if (pose != null && pose.func_70089_S())
				pose.setPose(id);
		}
	}

	/**
	 * Follow-up state for a target hit by Dynamic Entry. It is read by tickStagger each update of
	 * that target.
	 */
	static final class Stagger {
		final UUID caster;
		final long started;
		/**
		 * Latches once the target has left the ground, so that landing can later be detected as
		 * airborne-then-on-ground.
		 */
		boolean airborne;
		@Nullable
		Vector3d launch;

		Stagger(UUID caster, long started) {
			this.caster = caster;
			this.started = started;
		}
	}

	/**
	 * Damage-taken scaling that lasts until the given game time, created by collapse.
	 */
	static final class Window {
		final long until;
		final float multiplier;

		Window(long until, float multiplier) {
			this.until = until;
			this.multiplier = multiplier;
		}
	}

	public static boolean isScripted(@Nullable LivingEntity npc) {
		return npc != null && SCRIPTS.containsKey(npc);
	}

	/**
	 * Looks up by UUID, so it matches the victim even when the entity object was recreated.
	 */
	public static boolean isPeacockVictim(@Nullable LivingEntity entity) {
		return entity != null && VICTIMS.containsKey(entity.func_110124_au());
	}

	public static boolean isCollapsed(@Nullable LivingEntity npc) {
		Script script = npc == null ? null : SCRIPTS.get(npc);
		return script != null && script.move == Move.COLLAPSE;
	}

	/**
	 * Returns the window's multiplier only while the world time is before until, otherwise 1.
	 * Example: collapse(guy, 40, 1.25f, ...) at time 1000 gives until 1040, so a hit at 1039 is
	 * scaled by 1.25 and one at 1040 is not.
	 */
	public static float damageTakenMultiplier(@Nullable LivingEntity npc) {
		Window window = npc == null ? null : WINDOWS.get(npc);
		return window != null && npc.field_70170_p != null && npc.field_70170_p.func_82737_E() < window.until
				? window.multiplier : 1f;
	}

	static boolean canHit(LivingEntity guy, LivingEntity target) {
		return RockLeeTaijutsu.canHit(guy, target);
	}

	/**
	 * Shared precondition for the attacking moves. Both entities must be alive in the same server
	 * world, the NPC must not be mid-script in this class or RockLeeTaijutsu, must not be riding,
	 * and must not be rooted, silenced or fully stunned.
	 */
	private static boolean ready(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return npc != null && target != null && npc.func_70089_S() && target.func_70089_S() && !npc.field_70128_L
				&& npc.field_70170_p instanceof ServerWorld && target.field_70170_p == npc.field_70170_p
				&& !isScripted(npc) && !RockLeeTaijutsu.isScripted(npc) && !npc.func_184218_aH()
				&& !CombatControlStatusSystem.isMovementRooted(npc) && !CombatControlStatusSystem.isJutsuSilenced(npc)
				&& !CombatControlStatusSystem.isFullyStunned(npc);
	}

	/**
	 * A target already riding, held by a lotus or a peacock, or fully stunned cannot be grabbed or
	 * kicked again.
	 */
	private static boolean freeTarget(LivingEntity target) {
		return !target.func_184218_aH() && !RockLeeTaijutsu.isLotusVictim(target) && !isPeacockVictim(target)
				&& !CombatControlStatusSystem.isFullyStunned(target);
	}

	/**
	 * Requires the NPC on the ground, a free target 7 to 18 blocks away in sight, and a
	 * collision-free arc to a landing point computed with zero lead.
	 */
	public static boolean canDynamicEntry(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!ready(npc, target) || !npc.func_233570_aj_() || !freeTarget(target) || !canHit(npc, target))
			return false;
		double distance = npc.func_70032_d(target);
		if (distance < 7.0 || distance > 18.0 || !npc.func_70685_l(target))
			return false;
		return arcIsClear(npc, npc.func_213303_ch(), entryEnd(npc.func_213303_ch(), target, 0.0), distance);
	}

	/**
	 * Needs gate 6 or higher and a target not in water. Reach grows with target width: a 0.6-wide
	 * target can be up to 6.3 blocks away.
	 */
	public static boolean canMorningPeacock(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!ready(npc, target) || MightGuyGates.gateLevel(npc) < 6 || !npc.func_233570_aj_() || !freeTarget(target)
				|| target.func_70090_H() || !canHit(npc, target))
			return false;
		return npc.func_70032_d(target) <= 6.0 + target.func_213311_cf() * 0.5 && npc.func_70685_l(target);
	}

	/**
	 * Needs gate 7 or higher and a target 4 to 24 blocks away in sight. A uses parameter of 0 or
	 * less removes the cast limit; the default is 1, so by default the tiger can be cast once.
	 */
	public static boolean canDaytimeTiger(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!ready(npc, target) || MightGuyGates.gateLevel(npc) < 7 || !npc.func_233570_aj_() || !canHit(npc, target))
			return false;
		int uses = (int) Math.round(NpcFightRuntime.moveParam(npc, "npc_daytime_tiger", "uses", 1.0));
		if (uses > 0 && npc.getPersistentData().func_74762_e(TIGER_USES_KEY) >= uses)
			return false;
		double distance = npc.func_70032_d(target);
		return distance >= 4.0 && distance <= 24.0 && npc.func_70685_l(target);
	}

	/**
	 * Ignores the target entirely. The move can only start once, while the eighth gate is neither
	 * open nor already used.
	 */
	public static boolean canEighthGate(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return npc != null && npc.func_70089_S() && !npc.field_70128_L && npc.field_70170_p instanceof ServerWorld
				&& !isScripted(npc) && !RockLeeTaijutsu.isScripted(npc) && !MightGuyGates.eighthGateUsed(npc)
				&& !MightGuyGates.isEighthGateOpen(npc);
	}

	public static boolean canEightGates(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return false;
	}

	/**
	 * Used by gate-opening code to play the gate pose. It faces the NPC's current attack target if
	 * that target is alive, otherwise the NPC's own body yaw, and cast-locks for the pose length
	 * plus 2 ticks.
	 */
	static boolean startGatePose(ShinobiNpcEntity.CustomEntity npc, int from, int to) {
		if (npc == null || !npc.func_70089_S() || isScripted(npc)
				|| CombatControlStatusSystem.isFullyStunned(npc))
			return false;
		LivingEntity facing = npc.func_70638_az();
		Script script = begin(npc, Move.GATES, facing != null && facing.func_70089_S() ? facing : npc,
				MightGuyTaijutsuMath.gatePoseTicks(from, to) + 2, 1);
		if (facing == null) {
			script.yaw = npc.field_70761_aq;
			face(npc, script.yaw);
		}
		script.fromGate = from;
		script.toGate = to;
		return true;
	}

	/**
	 * Cast lock covers 5 wind-up ticks, the flight, and 28 ticks of recoil or landing. The landing
	 * point leads the target by 0.8 of its per-tick motion for each flight tick.
	 */
	public static boolean castDynamicEntry(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canDynamicEntry(npc, target))
			return false;
		double distance = npc.func_70032_d(target);
		int flight = MightGuyTaijutsuMath.entryFlightTicks(distance);
		Script script = begin(npc, Move.ENTRY, target, 5 + flight + 6 + 16 + 6, 4);
		script.flight = flight;
		script.apex = MightGuyTaijutsuMath.entryApex(distance);
		script.from = npc.func_213303_ch();
		script.end = entryEnd(script.from, target, flight * 0.8);
		script.at = script.from;
		NpcFightRuntime.bark(npc, "dynamic_entry");
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, script.from, 0.7f, 0.6f);
		return true;
	}

	/**
	 * Cast lock covers the approach up to the launch tick, the barrage up to the final tick, and
	 * 53 further ticks for the descent and collapse.
	 */
	public static boolean castMorningPeacock(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canMorningPeacock(npc, target))
			return false;
		Script script = begin(npc, Move.PEACOCK, target,
				MightGuyTaijutsuMath.peacockLaunchTick() + MightGuyTaijutsuMath.peacockFinalTick() + 5 + 40 + 8, 7);
		script.from = npc.func_213303_ch();
		NpcFightRuntime.bark(npc, "morning_peacock");
		MightGuyGates.flare(npc);
		RockLeeTaijutsu.burstAt(npc, 53,
				npc.func_213303_ch().func_72441_c(0, 0.1, 0), Vector3d.field_186680_a, 1.3f, 0);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187643_bs,
				npc.func_213303_ch().func_72441_c(0, 1.2, 0), 1f, 1.4f);
		return true;
	}

	/**
	 * The use counter is increased before the script begins, so a later broken cast still counts
	 * against the limit.
	 */
	public static boolean castDaytimeTiger(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canDaytimeTiger(npc, target))
			return false;
		npc.getPersistentData().func_74768_a(TIGER_USES_KEY,
				npc.getPersistentData().func_74762_e(TIGER_USES_KEY) + 1);
		Script script = begin(npc, Move.TIGER, target, MightGuyTaijutsuMath.tigerReleaseTick() + 8 + 60 + 8, 11);
		// Chosen once at cast time. tickTiger eases toward it over the first 6 ticks.
		script.stepTo = stepBackSpot(npc, target);
		NpcFightRuntime.bark(npc, "daytime_tiger");
		MightGuyGates.flare(npc);
		return true;
	}

	/**
	 * Faces the target only if it is alive in the same world; otherwise it faces the NPC's current
	 * body yaw. The 38-tick cast lock outlasts the script, which ends at age 36.
	 */
	public static boolean castEighthGate(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!canEighthGate(npc, target))
			return false;
		LivingEntity facing = target != null && target.func_70089_S() && target.field_70170_p == npc.field_70170_p
				? target : npc;
		Script script = begin(npc, Move.EIGHTH, facing, 38, 2);
		if (facing == npc) {
			script.yaw = npc.field_70761_aq;
			face(npc, script.yaw);
		}
		NpcFightRuntime.bark(npc, "eighth_gate");
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV,
				npc.func_213303_ch().func_72441_c(0, 1.3, 0), 0.8f, 0.6f);
		return true;
	}

	/**
	 * Holds the NPC at the ground below it for the given ticks and scales damage it takes by the
	 * multiplier, clamped to at least 0. An existing script is turned into COLLAPSE after
	 * releasing any peacock victim; a non-NPC with no script only gets the damage window. Example:
	 * collapse(npc, 16, 1.1f, 6) at time 500 recovers at 516 and cast-locks for 22 ticks.
	 */
	static void collapse(LivingEntity guy, int ticks, float multiplier, int pose) {
		if (guy == null || !(guy.field_70170_p instanceof ServerWorld) || !guy.func_70089_S() || ticks <= 0)
			return;
		long now = guy.field_70170_p.func_82737_E();
		WINDOWS.put(guy, new Window(now + ticks, Math.max(0f, multiplier)));
		Script script = SCRIPTS.get(guy);
		if (script == null) {
			if (!(guy instanceof ShinobiNpcEntity.CustomEntity))
				return;
			script = begin((ShinobiNpcEntity.CustomEntity) guy, Move.COLLAPSE, guy, ticks + 2, pose);
			script.yaw = guy.field_70761_aq;
		} else {
			releaseHeld(guy, script);
			script.move = Move.COLLAPSE;
			script.pose(pose);
		}
		script.recoverUntil = now + ticks;
		script.origin = MightGuyGates.groundBelow((ServerWorld) guy.field_70170_p, guy.func_213303_ch());
		if (guy instanceof ShinobiNpcEntity.CustomEntity)
			castLock((ShinobiNpcEntity.CustomEntity) guy, ticks + 6);
	}

	/**
	 * restoreAi is read before AI is turned off, so finish can restore the previous state.
	 * Horizontal velocity is zeroed and any upward velocity removed, while a fall keeps its
	 * downward speed. The script is stored last, after the pose entity is spawned.
	 */
	private static Script begin(ShinobiNpcEntity.CustomEntity npc, Move move, LivingEntity target, int castLockTicks,
			int pose) {
		long now = npc.field_70170_p.func_82737_E();
		boolean restoreAi = !npc.func_175446_cd();
		float yaw = target == npc ? npc.field_70761_aq
				: RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		Script script = new Script(move, now, target.func_110124_au(), restoreAi, npc.func_213303_ch(), yaw);
		script.levelScale = NpcJutsuCaster.levelScale(npc);
		if (restoreAi)
			npc.func_94061_f(true);
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		castLock(npc, castLockTicks);
		face(npc, yaw);
		script.pose = MightGuyFx.PoseEntity.start(npc, pose);
		SCRIPTS.put(npc, script);
		return script;
	}

	/**
	 * Runs for every living entity on the server. Fall guards and staggers apply to any entity,
	 * while scripts only run for shinobi NPCs. The NPC's path is cleared each tick so its
	 * navigation cannot move it while the script places it directly.
	 */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		if (!FALL_GUARD.isEmpty())
			guardFall(entity);
		if (!STAGGERS.isEmpty())
			tickStagger(entity);
		if (SCRIPTS.isEmpty() || !(entity instanceof ShinobiNpcEntity.CustomEntity))
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		Script script = SCRIPTS.get(npc);
		if (script == null)
			return;
		// A dead or removed NPC is finished here, which also frees any victim it holds.
		if (!npc.func_70089_S() || npc.field_70128_L) {
			finish(npc, script);
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		int age = (int) (now - script.start);
		npc.func_70661_as().func_75499_g();
		// May be null when the target is unloaded or dead; each tick method handles a null target
		// itself.
		LivingEntity target = resolve(world, script.targetId);

		switch (script.move) {
			case GATES:
				tickGates(npc, script, target, age);
				break;
			case EIGHTH:
				tickEighth(npc, script, target, age);
				break;
			case ENTRY:
				tickEntry(npc, script, target, age, now);
				break;
			case PEACOCK:
				tickPeacock(npc, script, target, age, now);
				break;
			case TIGER:
				tickTiger(npc, script, target, age, now);
				break;
			default:
				hold(npc, script.origin, script.yaw);
				if (now >= script.recoverUntil)
					finish(npc, script);
				break;
		}
	}

	/**
	 * Keeps facing a living target while holding in place. The while loop can apply several gate
	 * steps in one tick if their step ticks have all passed.
	 */
	private static void tickGates(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			int age) {
		if (target != null && target != npc) {
			script.yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		}
		hold(npc, script.origin, script.yaw);
		int steps = script.toGate - script.fromGate;
		// Example: from gate 3 to 6 with one step announced, a break still applies gates 5 and 6
		// before finishing.
		if (script.broken) {
			// An interrupted pose still applies every gate step not yet announced.
			for (int k = script.announced + 1; k <= steps; k++)
				MightGuyGates.stepTo(npc, script.fromGate + k);
			finish(npc, script);
			return;
		}
		while (script.announced < steps
				&& age >= MightGuyTaijutsuMath.gateStepTick(script.announced + 1)) {
			script.announced++;
			MightGuyGates.stepTo(npc, script.fromGate + script.announced);
		}
		if (age >= MightGuyTaijutsuMath.gatePoseTicks(script.fromGate, script.toGate))
			finish(npc, script);
	}

	/**
	 * Opens the gate at age 14. At age 36 it opens the gate if it is still closed, then finishes,
	 * so the gate ends up open even if tick 14 was skipped.
	 */
	private static void tickEighth(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			int age) {
		hold(npc, script.origin, script.yaw);
		if (age == 14) {
			script.pose(3);
			MightGuyGates.openEighth(npc);
		}
		if (age >= 36) {
			if (!MightGuyGates.isEighthGateOpen(npc))
				MightGuyGates.openEighth(npc);
			finish(npc, script);
		}
	}

	/**
	 * Predicts where the target will be lead ticks ahead from its horizontal motion, then backs
	 * off along the approach line by 0.8 plus half its width and raises the point 0.55. Example:
	 * from (0,64,0) to a still 0.6-wide target at (10,64,0), the result is (8.9,64.55,0).
	 */
	static Vector3d entryEnd(Vector3d from, LivingEntity target, double lead) {
		Vector3d motion = target.func_213322_ci();
		Vector3d heading = new Vector3d(target.func_226277_ct_() + motion.field_72450_a * lead,
				target.func_226278_cu_(),
				target.func_226281_cx_() + motion.field_72449_c * lead);
		Vector3d flat = new Vector3d(heading.field_72450_a - from.field_72450_a, 0,
				heading.field_72449_c - from.field_72449_c);
		// When the predicted point is almost straight above or below, +z is used so normalising
		// never divides by zero.
		Vector3d dir = flat.func_189985_c() < 1.0e-4 ? new Vector3d(0, 0, 1) : flat.func_72432_b();
		return heading.func_178788_d(dir.func_186678_a(0.8 + target.func_213311_cf() * 0.5))
				.func_72441_c(0, 0.55, 0);
	}

	/**
	 * Samples 12 evenly spaced points of the arc, ending at the landing point, and rejects the
	 * leap if the NPC's box, moved there and shrunk by 0.05, would collide at any of them. The
	 * start point itself is not tested.
	 */
	private static boolean arcIsClear(ShinobiNpcEntity.CustomEntity npc, Vector3d from, Vector3d end,
			double distance) {
		double apex = MightGuyTaijutsuMath.entryApex(distance);
		AxisAlignedBB box = npc.func_174813_aQ();
		for (int i = 1; i <= 12; i++) {
			double s = i / 12.0;
			Vector3d p = arcPoint(from, end, s, apex);
			if (!npc.field_70170_p.func_226665_a__(npc, box.func_191194_a(p.func_178788_d(npc.func_213303_ch()))
					.func_186664_h(0.05)))
				return false;
		}
		return true;
	}

	/**
	 * Straight-line interpolation from from to end at fraction s, raised by the arc height for s.
	 */
	private static Vector3d arcPoint(Vector3d from, Vector3d end, double s, double apex) {
		return from.func_178787_e(end.func_178788_d(from).func_186678_a(s))
				.func_72441_c(0, MightGuyTaijutsuMath.entryArcHeight(s, apex), 0);
	}

	private static void tickEntry(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			int age, long now) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Stages only move forward: 0 to 1, then 1 to 2 on a hit or 1 to 3 on a miss. Stage 2
		// finishes the script, and stage 3 hands it to collapse.
		switch (script.stage) {
			case 0: {
				if (target != null) {
					script.yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
				}
				hold(npc, script.origin, script.yaw);
				// The landing point is recomputed at takeoff so that target movement during the
				// wind-up is included.
				if (age >= 5) {
					script.stage = 1;
					script.stageStart = now;
					script.pose(5);
					if (target != null)
						script.end = entryEnd(script.from, target, script.flight * 0.8);
					RockLeeTaijutsu.burstAt(npc, 53,
							script.from.func_72441_c(0, 0.1, 0), new Vector3d(0, 1, 0), 1f, 4);
					RockLeeTaijutsu.sound(npc, SoundEvents.field_187524_aN, script.from, 0.8f, 1.3f);
				}
				break;
			}
			case 1: {
				// Flight tick count since takeoff. s clamps it to the 0..1 arc fraction.
				int f = (int) (now - script.stageStart) + 1;
				double s = MathHelper.func_151237_a(f / (double) script.flight, 0, 1);
				// Early in the flight, pull the landing point toward the target, capped per tick.
				if (target != null && target.func_70089_S() && s < 0.7) {
					Vector3d want = entryEnd(script.from, target, (script.flight - f) * 0.8);
					Vector3d shift = want.func_178788_d(script.end).func_186678_a(PATH_CORRECTION);
					double cap = 0.6 /* block */;
					if (shift.func_189985_c() > cap * cap)
						shift = shift.func_72432_b().func_186678_a(cap);
					script.end = script.end.func_178787_e(shift);
				}
				Vector3d p = arcPoint(script.from, script.end, s, script.apex);
				Vector3d flat = new Vector3d(script.end.field_72450_a - script.from.field_72450_a, 0,
						script.end.field_72449_c - script.from.field_72449_c);
				if (flat.func_189985_c() > 1.0e-4)
					script.heading = flat.func_72432_b();
				// Converts the horizontal heading to Minecraft yaw (atan2 in degrees minus 90), so
				// the NPC faces its flight direction.
				float yaw = (float) (MathHelper.func_181159_b(script.heading.field_72449_c,
						script.heading.field_72450_a) * 57.29577951308232) - 90f;
				// A blocked arc point ends the flight as a miss instead of moving the NPC into
				// terrain.
				if (!world.func_226665_a__(npc, npc.func_174813_aQ()
						.func_191194_a(p.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05))) {
					whiffEntry(npc, script, now);
					break;
				}
				Vector3d previous = script.at;
				hold(npc, p, yaw);
				script.at = p;
				script.yaw = yaw;
				// Every second flight tick emits a streak behind the NPC, sized by the distance
				// covered since the last tick.
				if ((f & 1) == 0) {
					Vector3d streak = p.func_178788_d(previous).func_186678_a(2.0);
					RockLeeTaijutsu.burstAt(npc, 53,
							p.func_72441_c(0, 0.9, 0), streak.func_186678_a(-1.0),
							(float) MathHelper.func_151237_a(streak.func_72433_c() * 1.5, 0.8, 6.0), 3);
				}
				if (target == null || !target.func_70089_S()) {
					if (f >= script.flight)
						whiffEntry(npc, script, now);
					break;
				}
				if (kickReaches(npc, script, target)) {
					hitEntry(npc, script, target, now);
					break;
				}
				if (f >= script.flight)
					whiffEntry(npc, script, now);
				break;
			}
			case 2: {
				// Recoil hop: eases back over 6 ticks with a 0.9-block sine bounce, stays in place
				// if the next point collides, and finishes at r 14.
				int r = (int) (now - script.stageStart) + 1;
				double t = MathHelper.func_151237_a(r / 6.0, 0, 1);
				Vector3d p = script.from.func_178787_e(script.end.func_178788_d(script.from)
						.func_186678_a(RockLeeTaijutsuMath.smooth(t)))
						.func_72441_c(0,
								0.9 * Math.sin(Math.PI * t),
								0);
				if (world.func_226665_a__(npc, npc.func_174813_aQ()
						.func_191194_a(p.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05))) {
					hold(npc, p, script.yaw);
				} else {
					hold(npc, npc.func_213303_ch(), script.yaw);
				}
				if (r == 4)
					script.pose(6);
				if (r >= 14)
					finish(npc, script);
				break;
			}
			case 3: {
				// Miss landing: slides to the ground ahead with t squared easing over 4 ticks,
				// then plays impact effects and collapses for 16 ticks with damage taken scaled by
				// 1.1.
				int d = (int) (now - script.stageStart) + 1;
				double t = MathHelper.func_151237_a(d / 4.0, 0, 1);
				Vector3d p = script.from.func_178787_e(script.end.func_178788_d(script.from)
						.func_186678_a(t * t));
				if (world.func_226665_a__(npc, npc.func_174813_aQ()
						.func_191194_a(p.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05))) {
					hold(npc, p, script.yaw);
				}
				if (d >= 4) {
					RockLeeTaijutsu.burstAt(npc, 53,
							npc.func_213303_ch().func_72441_c(0, 0.1, 0), script.heading, 0.8f, 5);
					RockLeeTaijutsu.burstAt(npc, 53,
							npc.func_213303_ch().func_72441_c(0, 0.2, 0),
							script.heading.func_186678_a(-1.0), 1.6f, 3);
					RockLeeTaijutsu.sound(npc, SoundEvents.field_187581_bW,
							npc.func_213303_ch(), 1f, 0.7f);
					// collapse changes the move to COLLAPSE, so stage 3 does not run again.
					collapse(npc, 16, 1.1f, 6);
				}
				break;
			}
			default:
				finish(npc, script);
				break;
		}
	}

	/**
	 * Places a foot point 0.75 blocks ahead and 0.7 up, and measures its distance to the target's
	 * box grown by 0.5. A hit needs that distance to be at most 0.5 (squared 0.25), plus canHit
	 * and line of sight.
	 */
	private static boolean kickReaches(ShinobiNpcEntity.CustomEntity npc, Script script, LivingEntity target) {
		Vector3d foot = npc.func_213303_ch()
				.func_178787_e(script.heading.func_186678_a(0.75))
				.func_72441_c(0, 0.7, 0);
		AxisAlignedBB box = target.func_174813_aQ().func_186662_g(0.5);
		double dx = Math.max(Math.max(box.field_72340_a - foot.field_72450_a, 0),
				foot.field_72450_a - box.field_72336_d);
		double dy = Math.max(Math.max(box.field_72338_b - foot.field_72448_b, 0),
				foot.field_72448_b - box.field_72337_e);
		double dz = Math.max(Math.max(box.field_72339_c - foot.field_72449_c, 0),
				foot.field_72449_c - box.field_72334_f);
		return dx * dx + dy * dy + dz * dz <= 0.25 && canHit(npc, target) && npc.func_70685_l(target);
	}

	/**
	 * Whether the strike lands or not, the NPC moves to recoil stage 2, bouncing 1.6 blocks back
	 * along its heading to the ground there while facing the target.
	 */
	private static void hitEntry(ShinobiNpcEntity.CustomEntity npc, Script script, LivingEntity target, long now) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d chest = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.6, 0);
		boolean landed = strike(npc, target, MightGuyTaijutsuMath.dynamicEntryDamage(script.levelScale));
		if (landed) {
			// Keeps 20% of the target's horizontal velocity, adds 0.8 along the kick heading and
			// sets 0.42 upward.
			target.func_213317_d(target.func_213322_ci().func_216372_d(0.2, 0, 0.2)
					.func_178787_e(script.heading.func_186678_a(0.8)).func_72441_c(0, 0.42, 0));
			target.field_70133_I = true;
			// The launch is re-applied next tick; root and silence follow on landing.
			Stagger stagger = new Stagger(npc.func_110124_au(), now);
			stagger.launch = target.func_213322_ci();
			STAGGERS.put(target.func_110124_au(), stagger);
			RockLeeTaijutsu.burstAt(npc, 53, chest,
					script.heading, 1.6f, 9);
			RockLeeTaijutsu.burstAt(npc, 53, chest,
					script.heading, 1.0f, 7);
			RockLeeTaijutsu.sound(npc, modSound("fang_over_fang_impact"), chest, 1f, 1.15f);
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, chest, 1f, 0.6f);
			// Screen shake is sent only to players watching this NPC's encounter boss bar. The
			// seed mixes entity id and tick count.
			for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
				JutsuCameraShake.sendTo(world, viewer, chest, 12.0, 0.7f, 8,
						npc.func_145782_y() * 29 + npc.field_70173_aa);
			}
		} else {
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, chest, 1f, 0.8f);
		}
		script.stage = 2;
		script.stageStart = now;
		script.from = npc.func_213303_ch();
		Vector3d back = script.from.func_178788_d(script.heading.func_186678_a(1.6));
		script.end = MightGuyGates.groundBelow(world, back);
		script.yaw = RockLeeTaijutsu.yawToward(script.end, target.func_213303_ch());
	}

	/**
	 * Miss: aims the landing slide 1.2 blocks ahead along the heading, on the ground below that
	 * point.
	 */
	private static void whiffEntry(ShinobiNpcEntity.CustomEntity npc, Script script, long now) {
		script.stage = 3;
		script.stageStart = now;
		script.from = npc.func_213303_ch();
		Vector3d ahead = script.from.func_178787_e(script.heading.func_186678_a(1.2));
		script.end = MightGuyGates.groundBelow((ServerWorld) npc.field_70170_p, ahead);
		script.pose(6);
	}

	/**
	 * Runs on every update of a stagger target. Example: a hit at time 100 re-applies the launch
	 * at 101; if the target is airborne at 102 and lands at 108, the stagger ends there, and a
	 * target that never leaves the ground is released at 118.
	 */
	private static void tickStagger(LivingEntity entity) {
		Stagger stagger = STAGGERS.get(entity.func_110124_au());
		if (stagger == null)
			return;
		long since = entity.field_70170_p.func_82737_E() - stagger.started;
		if (since == 1L && stagger.launch != null) {
			entity.func_213317_d(stagger.launch);
			entity.field_70133_I = true;
			// A player's motion is controlled by its client, so the velocity is sent in a packet
			// and the changed flag cleared to avoid sending it a second time.
			if (entity instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) entity;
				player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
				entity.field_70133_I = false;
			}
			stagger.launch = null;
			return;
		}
		if (!entity.func_233570_aj_())
			stagger.airborne = true;
		boolean landed = stagger.airborne && entity.func_233570_aj_();
		// Keeps waiting until 18 ticks pass, or until at least 3 ticks have passed and the target
		// has landed after being airborne.
		if (since < 18L && (since < 3L || !landed))
			return;
		STAGGERS.remove(entity.func_110124_au());
		Entity caster = ((ServerWorld) entity.field_70170_p).func_217461_a(stagger.caster);
		// Root and silence only follow if the caster is still loaded in this world and the target
		// is alive.
		if (caster != null && entity.func_70089_S()) {
			CombatControlStatusSystem.tryRootAndSilenceFrom(caster, entity,
					10, entity.func_213303_ch(), ENTRY_SOURCE);
		}
	}

	/**
	 * Three phases chosen by airStart and landed: approach and grab, airborne barrage, then
	 * descent and collapse.
	 */
	private static void tickPeacock(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			int age, long now) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int launch = MightGuyTaijutsuMath.peacockLaunchTick();

		if (script.airStart < 0L) {
			// Approach phase before the grab.
			if (target == null || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
					|| npc.func_70032_d(target) > 10.0 || script.broken) {
				collapse(npc, 16, 1.0f, 6);
				return;
			}
			Vector3d toTarget = new Vector3d(target.func_226277_ct_() - npc.func_226277_ct_(), 0,
					target.func_226281_cx_() - npc.func_226281_cx_());
			Vector3d dir = toTarget.func_189985_c() < 1.0e-4 ? Vector3d.func_189986_a(0, script.yaw)
					: toTarget.func_72432_b();
			script.heading = dir;
			// Switches to the grab pose 7 ticks before the launch tick.
			if (age == launch - 8 + 1)
				script.pose(8);
			if (age < 10) {
				// Turn toward the target first.
				script.yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
				hold(npc, script.origin, script.yaw);
				if (age == 9)
					script.from = npc.func_213303_ch();
			} else if (age < launch) {
				// Dash to a spot just in front of the target.
				Vector3d stand = target.func_213303_ch()
						.func_178788_d(dir.func_186678_a(1.3 + target.func_213311_cf() * 0.5));
				stand = new Vector3d(stand.field_72450_a, script.from.field_72448_b, stand.field_72449_c);
				// Eases from the recorded start toward the goal over ticks 10 to 13. A colliding
				// step is skipped, leaving the NPC where it is.
				double s = RockLeeTaijutsuMath.smooth((age - 10 + 1) / 4.0);
				Vector3d p = script.from.func_178787_e(stand.func_178788_d(script.from).func_186678_a(s));
				if (world.func_226665_a__(npc, npc.func_174813_aQ()
						.func_191194_a(p.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05))) {
					script.yaw = RockLeeTaijutsu.yawToward(p, target.func_213303_ch());
					hold(npc, p, script.yaw);
				}
				if (age == 10)
					RockLeeTaijutsu.burstAt(npc, 53,
							script.from.func_72441_c(0, 0.9, 0), stand.func_178788_d(script.from),
							(float) MathHelper.func_151237_a(stand.func_72438_d(script.from), 0.5, 8.0), 3);
			} else {
				// Grab at the launch tick.
				if (!grabPeacock(npc, script, target, now))
					collapse(npc, 16, 1f, 6);
			}
			return;
		}

		// g counts ticks since the grab and drives the victim curve, the punch schedule and the
		// final straight.
		int g = (int) (now - script.airStart);
		int finalTick = MightGuyTaijutsuMath.peacockFinalTick();
		if (!script.landed) {
			// Airborne barrage; any interruption releases the victim.
			if (script.broken || target == null || !target.func_70089_S()
					|| !CombatControlStatusSystem.isFullyStunnedFrom(npc, target, PEACOCK_SOURCE)) {
				breakPeacock(npc, script, target, now);
				return;
			}
			placeGuyInAir(npc, script, g);
			if (g == MightGuyTaijutsuMath.peacockBarrageStart()) {
				// Barrage starts: spawn the punch fan.
				script.pose(9);
				Vector3d chest = script.victimAt(g).func_72441_c(0, target.func_213302_cg() * 0.55, 0);
				script.fan = MightGuyFx.PeacockFanEntity.spawn(npc, chest, script.yaw);
			}
			// A negative index means no punch falls on this tick.
			int k = MightGuyTaijutsuMath.peacockPunchAt(g);
			if (k >= 0)
				punch(npc, script, target, k);
			if (g == finalTick - 5) {
				// Wind up the final straight.
				script.pose(10);
			}
			if (g >= finalTick) {
				finalStraight(npc, script, target, now);
			}
			return;
		}

		// Players get the throw velocity one tick after the final straight.
		if (script.throwVelocity != null && target != null && target.func_70089_S()) {
			target.func_213317_d(script.throwVelocity);
			target.field_70133_I = true;
			if (target instanceof ServerPlayerEntity) {
				((ServerPlayerEntity) target).field_71135_a
						.func_147359_a(new SEntityVelocityPacket(target));
				target.field_70133_I = false;
			}
			script.throwVelocity = null;
		}
		// Descent: drops from the last air position to the ground with t squared easing over 5
		// ticks, then collapses for 40 ticks with damage taken scaled by 1.25.
		int d = g - finalTick;
		Vector3d ground = MightGuyGates.groundBelow(world, script.at);
		double t = MathHelper.func_151237_a(d / 5.0, 0, 1);
		Vector3d p = script.at.func_178787_e(ground.func_178788_d(script.at).func_186678_a(t * t));
		hold(npc, p, script.yaw);
		if (d >= 5) {
			RockLeeTaijutsu.burstAt(npc, 53,
					p.func_72441_c(0, 0.1, 0), Vector3d.field_186680_a, 0.9f, 8);
			collapse(npc, 40, 1.25f, 15);
		}
	}

	/**
	 * Any failed check returns false, and the caller then collapses the NPC. The order matters:
	 * the interception is checked before damage, the damage must land before the stun, and the
	 * stun must be accepted before the victim is registered.
	 */
	private static boolean grabPeacock(ShinobiNpcEntity.CustomEntity npc, Script script, LivingEntity target,
			long now) {
		if (npc.func_70032_d(target) > 2.6 + target.func_213311_cf() * 0.5
				|| !npc.func_70685_l(target) || !canHit(npc, target) || !freeTarget(target))
			return false;
		// An interception consumes the grab before any damage, stun or anchoring.
		YamatoWoodClonePassiveSystem.HardControlInterception rejectedControl =
				YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
						npc, target, PEACOCK_SOURCE);
		if (rejectedControl.consumesControlAttempt()) {
			return false;
		}
		DamageSource source = DamageSource.func_76358_a(npc);
		npc.func_184609_a(Hand.MAIN_HAND);
		if (!strikeWith(npc, target, source,
				MightGuyTaijutsuMath.peacockLaunchDamage(script.levelScale))) {
			return false;
		}
		// Stun rejected: the grab fails.
		if (!CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
				npc, target, MightGuyTaijutsuMath.peacockStunTicks(), target.func_213303_ch(), PEACOCK_SOURCE, source)) return false;
		script.axis = target.func_213303_ch();
		// Scale the lift down when the ceiling is lower than a full flight.
		double fullLift = 3.0;
		// roomTop is the top of the victim's head after the free lift above it, probing up to 5
		// blocks. Lift available below a 3-block full lift scales the flight down.
		double roomTop = target.func_226278_cu_() + RockLeeTaijutsu.clearLift(target, fullLift + 2.0)
				+ target.func_213302_cg();
		script.heightScale = RockLeeTaijutsuMath.lotusHeightScale(
				roomTop - target.func_213302_cg() - script.axis.field_72448_b, fullLift);
		// Highest point Guy's feet can reach under the ceiling.
		script.ceiling = roomTop - npc.func_213302_cg();
		script.airStart = now;
		script.at = npc.func_213303_ch();
		// From here on the victim-pinning handlers take over the victim's position each tick.
		VICTIMS.put(target.func_110124_au(), script);
		target.func_184210_p();
		// Only non-players lose gravity; players are steered by velocity in onVictimUpdateAfter
		// instead.
		if (!(target instanceof ServerPlayerEntity))
			target.func_189654_d(true);
		RockLeeTaijutsu.burstAt(npc, 53,
				script.axis.func_72441_c(0, 0.1, 0), new Vector3d(0, 1, 0), 1.2f, 4);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187721_dT, script.axis, 1f, 0.7f);
		return true;
	}

	/**
	 * Keeps the NPC 1.5 blocks back from the victim's column along the heading, at the height
	 * offset for this tick, clamped between the grab height and the ceiling.
	 */
	private static void placeGuyInAir(ShinobiNpcEntity.CustomEntity npc, Script script, int g) {
		Vector3d victim = script.victimAt(g);
		double stand = 1.5;
		Vector3d p = new Vector3d(script.axis.field_72450_a - script.heading.field_72450_a * stand,
				// keep between the grab height and the ceiling
				Math.max(script.axis.field_72448_b,
						Math.min(victim.field_72448_b + MightGuyTaijutsuMath.peacockGuyHeightOffset(g),
								script.ceiling)),
				script.axis.field_72449_c - script.heading.field_72449_c * stand);
		if (!npc.field_70170_p.func_226665_a__(npc, npc.func_174813_aQ()
				.func_191194_a(p.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05))) {
			// No room there: keep the current height.
			p = new Vector3d(p.field_72450_a, npc.func_226278_cu_(), p.field_72449_c);
		}
		script.yaw = (float) (MathHelper.func_181159_b(script.heading.field_72449_c,
				script.heading.field_72450_a) * 57.29577951308232) - 90f;
		hold(npc, p, script.yaw);
		script.at = p;
	}

	/**
	 * Alternates hands by punch index. Bursts come every third punch and a second sound every
	 * fourth, with pitch stepping by k modulo 5.
	 */
	private static void punch(ShinobiNpcEntity.CustomEntity npc, Script script, LivingEntity target, int k) {
		npc.func_184609_a(k % 2 == 0 ? Hand.MAIN_HAND : Hand.OFF_HAND);
		strike(npc, target, MightGuyTaijutsuMath.peacockPunchDamage(script.levelScale));
		Vector3d chest = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
		if (k % 3 == 0)
			RockLeeTaijutsu.burstAt(npc, 53, chest,
					script.heading, 0.8f, 9);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, chest, 0.55f, 1.0f + (k % 5) * 0.08f);
		if (k % 4 == 0)
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187606_E, chest, 0.5f, 1.3f + (k % 3) * 0.1f);
	}

	/**
	 * Marks the script landed and releases the victim before setting the throw, so gravity is back
	 * when the victim flies. Throw velocity is 1.2 along the heading plus 0.28 upward.
	 */
	private static void finalStraight(ShinobiNpcEntity.CustomEntity npc, Script script, LivingEntity target, long now) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d chest = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
		npc.func_184609_a(Hand.MAIN_HAND);
		strike(npc, target, MightGuyTaijutsuMath.peacockFinalDamage(script.levelScale));
		script.landed = true;
		VICTIMS.remove(script.targetId);
		CombatControlStatusSystem.clearFullStunFrom(npc.func_110124_au(), target, PEACOCK_SOURCE);
		releaseVictim(target);
		script.throwVelocity = script.heading.func_186678_a(1.2).func_72441_c(0, 0.28, 0);
		if (!(target instanceof ServerPlayerEntity)) {
			target.func_213317_d(script.throwVelocity);
			target.field_70133_I = true;
			script.throwVelocity = null;
		}
		RockLeeTaijutsu.burstAt(npc, 53, chest, script.heading, 1.6f, 7);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187539_bB, chest, 0.9f, 1.1f);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187606_E, chest, 1f, 0.7f);
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			JutsuCameraShake.sendTo(world, viewer, chest, 14.0, 1f, 10,
					npc.func_145782_y() * 37 + npc.field_70173_aa);
		}
	}

	/**
	 * Frees the victim, breaks the fan and guards the NPC against fall damage for 80 ticks.
	 * Setting airStart back by the final tick makes g equal the final tick now, so the next tick
	 * continues in the descent branch from the current position.
	 */
	private static void breakPeacock(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			long now) {
		script.broken = true;
		VICTIMS.remove(script.targetId);
		if (target != null) {
			CombatControlStatusSystem.clearFullStunFrom(npc.func_110124_au(), target, PEACOCK_SOURCE);
			releaseVictim(target);
		}
		if (script.fan != null && script.fan.func_70089_S())
			script.fan.breakFan();
		RockLeeTaijutsu.burstAt(npc, 53,
				npc.func_213303_ch().func_72441_c(0, 1.0, 0), Vector3d.field_186680_a, 0.7f, 7);
		FALL_GUARD.put(npc.func_110124_au(), now + 80);
		// Skip straight to the descent from the current position.
		script.landed = true;
		script.airStart = now - MightGuyTaijutsuMath.peacockFinalTick();
		script.at = npc.func_213303_ch();
	}

	/**
	 * Tries spots 3.0, 2.5, 2.0, 1.5 and 1.0 blocks straight away from the target, on the ground
	 * below each one. The first spot within 1.1 blocks of the NPC's height that has room for its
	 * box wins; otherwise the NPC stays put.
	 */
	private static Vector3d stepBackSpot(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		Vector3d away = new Vector3d(npc.func_226277_ct_() - target.func_226277_ct_(), 0,
				npc.func_226281_cx_() - target.func_226281_cx_());
		if (away.func_189985_c() < 1.0e-4)
			return npc.func_213303_ch();
		away = away.func_72432_b();
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		for (double back = 3.0; back > 0.5; back -= 0.5) {
			Vector3d spot = MightGuyGates.groundBelow(world, npc.func_213303_ch().func_178787_e(away.func_186678_a(back)));
			if (Math.abs(spot.field_72448_b - npc.func_226278_cu_()) > 1.1)
				continue;
			if (world.func_226665_a__(npc, npc.func_174813_aQ()
					.func_191194_a(spot.func_178788_d(npc.func_213303_ch())).func_186664_h(0.05)))
				return spot;
		}
		return npc.func_213303_ch();
	}

	/**
	 * A break before the release collapses the NPC for 20 ticks. After the release, hits no longer
	 * stop the move.
	 */
	private static void tickTiger(ShinobiNpcEntity.CustomEntity npc, Script script, @Nullable LivingEntity target,
			int age, long now) {
		int release = MightGuyTaijutsuMath.tigerReleaseTick();
		if (script.broken && age < release) {
			RockLeeTaijutsu.burstAt(npc, 53,
					npc.func_213303_ch().func_72441_c(0, 1.2, 0), Vector3d.field_186680_a, 0.8f, 7);
			collapse(npc, 20, 1f, 6);
			return;
		}
		if (age < 6) {
			// At age 5 the step fraction reaches smooth(1), so the NPC is at stepTo before the
			// hold below takes over.
			double s = RockLeeTaijutsuMath.smooth((age + 1) / 6.0);
			Vector3d p = script.origin.func_178787_e(script.stepTo.func_178788_d(script.origin).func_186678_a(s));
			// Keep facing the target while stepping back.
			if (target != null)
				script.yaw = RockLeeTaijutsu.yawToward(p, target.func_213303_ch());
			hold(npc, p, script.yaw);
			return;
		}
		if (age == 6) {
			script.pose(12);
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV,
					npc.func_213303_ch().func_72441_c(0, 1.5, 0), 0.8f, 0.55f);
		}
		if (age == 16) {
			script.pose(13);
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187524_aN, npc.func_213303_ch(), 0.9f, 0.5f);
			RockLeeTaijutsu.burstAt(npc, 53,
					npc.func_213303_ch().func_72441_c(0, 0.1, 0), Vector3d.field_186680_a, 1.6f, 0);
		}
		// The aim point is locked once; later target movement is ignored.
		if (age == MightGuyTaijutsuMath.tigerAimLockTick()
				|| (script.aim == null
						&& age > MightGuyTaijutsuMath.tigerAimLockTick())) {
			// If the target is gone at lock time, the aim is 24 blocks straight ahead at chest
			// height.
			script.aim = target != null && target.func_70089_S()
					? target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.5, 0)
					: npc.func_213303_ch()
							.func_178787_e(Vector3d.func_189986_a(0, script.yaw).func_186678_a(24.0))
							.func_72441_c(0, 1.2, 0);
		}
		if (script.aim == null && target != null) {
			script.yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		} else if (script.aim != null) {
			script.yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), script.aim);
		}
		hold(npc, script.stepTo, script.yaw);
		if (age == release - 3)
			script.pose(14);
		if (age == release)
			fireTiger(npc, script);
		// Eight ticks after firing, the NPC takes 0.15 self damage through MightGuyGates and
		// collapses for 60 ticks with damage taken scaled by 1.4.
		if (age >= release + 8) {
			MightGuyGates.selfDamage(npc, 0.15f);
			collapse(npc, 60, 1.4f, 15);
		}
	}

	/**
	 * Fires from a point 1 block ahead and 1.3 up toward the locked aim, using plain facing when
	 * the aim is unset or sits on that point.
	 */
	private static void fireTiger(ShinobiNpcEntity.CustomEntity npc, Script script) {
		Vector3d facing = Vector3d.func_189986_a(0, script.yaw);
		Vector3d hands = npc.func_213303_ch().func_178787_e(facing.func_186678_a(1.0)).func_72441_c(0, 1.3, 0);
		Vector3d aim = script.aim == null ? hands.func_178787_e(facing.func_186678_a(24.0)) : script.aim;
		Vector3d direction = aim.func_178788_d(hands);
		if (direction.func_189985_c() < 1.0e-4)
			direction = facing;
		MightGuyFx.TigerEntity.launch(npc, hands, direction);
		npc.func_184609_a(Hand.MAIN_HAND);
		RockLeeTaijutsu.burstAt(npc, 53, hands, direction, 1.6f, 7);
		RockLeeTaijutsu.burstAt(npc, 53,
				npc.func_213303_ch().func_72441_c(0, 0.1, 0), Vector3d.field_186680_a, 1.4f, 8);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187525_aO, hands, 0.8f, 1.6f);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187539_bB, hands, 0.6f, 1.6f);
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			JutsuCameraShake.sendTo(world, viewer, hands, 16.0, 0.8f, 8,
					npc.func_145782_y() * 43 + npc.field_70173_aa);
		}
	}

	/**
	 * Called with the owner, the tiger entity and the impact point. A ground burst is spawned only
	 * when the ground is within the 5-block radius below the point. Visuals and camera shake play
	 * before the absorb check, so they still appear when the damage is absorbed.
	 */
	static void tigerBurst(LivingEntity owner, MightGuyFx.TigerEntity tiger, Vector3d at) {
		if (!(owner.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		double radius = 5.0 /* block */;
		float scale = owner instanceof ShinobiNpcEntity.CustomEntity
				? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner) : 1f;
		Vector3d ground = MightGuyGates.groundBelow(world, at);
		if (at.field_72448_b - ground.field_72448_b < radius)
			GroundBursts.Request.at(world, ground).profile(0).strength(1.6f).privacy(owner).spawn();
		RockLeeTaijutsu.burstAt(owner, 53, at, Vector3d.field_186680_a,
				2.4f, 7);
		RockLeeTaijutsu.burstAt(owner, 53,
				ground.func_72441_c(0, 0.12, 0), new Vector3d(0, 1, 0), 5.0f, 5);
		RockLeeTaijutsu.sound(owner, modSound("tsuchigumo_explosion"), at, 1.4f, 1f);
		RockLeeTaijutsu.sound(owner, SoundEvents.field_187539_bB, at, 1.2f, 0.6f);
		List<ServerPlayerEntity> viewers = owner instanceof ShinobiNpcEntity.CustomEntity
				? NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) owner) : new ArrayList<>();
		for (ServerPlayerEntity viewer : viewers) {
			JutsuCameraShake.sendTo(world, viewer, at, 30.0, 1.8f, 16,
					owner.func_145782_y() * 59 + tiger.field_70173_aa);
		}
		// An absorbing effect can cancel the whole burst.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world, "npc_daytime_tiger", owner, at, radius)) {
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			AxisAlignedBB area = new AxisAlignedBB(at, at).func_186662_g(radius);
			// Candidates must pass canHit, have a box within 5 blocks of the centre, and have a
			// clear line of effect. Distance is measured to the box, so being inside it counts as
			// 0.
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(
					world, area, living -> living != owner && living.func_70089_S())) {
				if (!canHit(owner, candidate))
					continue;
				double distance = distanceToBox(at, candidate.func_174813_aQ());
				if (distance > radius
						|| !JutsuRadialCombat.hasAreaLineOfEffect(world, at, candidate))
					continue;
				float damage = MightGuyTaijutsuMath.tigerDamageAt(scale, distance);
				// An absorbing defence takes a quarter of the damage and gets no knockback.
				boolean absorbed = RockLeeTaijutsu.isAbsorbingDefence(candidate);
				if (absorbed)
					damage *= 0.25f;
				if (strike(owner, candidate, damage) && !absorbed) {
					Vector3d away = candidate.func_213303_ch().func_178788_d(at);
					away = new Vector3d(away.field_72450_a, 0, away.field_72449_c);
					away = away.func_189985_c() < 1.0e-4 ? tiger.direction() : away.func_72432_b();
					// Example: at distance 0 the horizontal push is 1.35; at the 5-block edge it
					// is 0.675. Each knocked-back target also gets 0.5 upward.
					double push = 1.35 * (1.0 - 0.5 * distance / radius);
					candidate.func_213317_d(candidate.func_213322_ci().func_216372_d(0.2, 0, 0.2)
							.func_178787_e(away.func_186678_a(push)).func_72441_c(0, 0.5, 0));
					candidate.field_70133_I = true;
				}
			}
		}
	}

	/**
	 * Zero when the point is inside the box; otherwise the Euclidean gap on each axis, combined.
	 */
	private static double distanceToBox(Vector3d p, AxisAlignedBB box) {
		double dx = Math.max(Math.max(box.field_72340_a - p.field_72450_a, 0), p.field_72450_a - box.field_72336_d);
		double dy = Math.max(Math.max(box.field_72338_b - p.field_72448_b, 0), p.field_72448_b - box.field_72337_e);
		double dz = Math.max(Math.max(box.field_72339_c - p.field_72449_c, 0), p.field_72449_c - box.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * The script is removed before the victim is released, so later checks no longer see the NPC
	 * as scripted. The NPC gets a 60-tick fall guard because held positions can leave it high up.
	 */
	private static void finish(LivingEntity guy, Script script) {
		SCRIPTS.remove(guy);
		releaseHeld(guy, script);
		if (script.pose != null && script.pose.func_70089_S())
			script.pose.end();
		if (script.restoreAi && guy.func_70089_S() && guy instanceof MobEntity)
			((MobEntity) guy).func_94061_f(false);
		guy.field_70160_al = true;
		if (guy.field_70170_p != null)
			FALL_GUARD.put(guy.func_110124_au(), guy.field_70170_p.func_82737_E() + 60);
	}

	private static void releaseHeld(LivingEntity guy, Script script) {
		// Acts only if this script is still the one recorded for the target, so a victim held by a
		// different script is left alone.
		if (VICTIMS.get(script.targetId) != script)
			return;
		VICTIMS.remove(script.targetId);
		if (!(guy.field_70170_p instanceof ServerWorld))
			return;
		LivingEntity target = resolve((ServerWorld) guy.field_70170_p, script.targetId);
		if (target != null) {
			CombatControlStatusSystem.clearFullStunFrom(guy.func_110124_au(), target, PEACOCK_SOURCE);
			releaseVictim(target);
		}
		if (script.fan != null && script.fan.func_70089_S())
			script.fan.breakFan();
	}

	// Restores gravity and protects the released victim from fall damage for a while.
	private static void releaseVictim(LivingEntity target) {
		if (!(target instanceof ServerPlayerEntity))
			target.func_189654_d(false);
		target.field_70143_R = 0f;
		// A 100-tick guard, ended earlier by guardFall once the victim reaches the ground or
		// water.
		FALL_GUARD.put(target.func_110124_au(), target.field_70170_p.func_82737_E() + 100);
	}

	static boolean strike(LivingEntity guy, LivingEntity target, float damage) {
		return strikeWith(guy, target, DamageSource.func_76358_a(guy), damage);
	}

	/**
	 * Clears hurt-resistance ticks so rapid barrage hits are not absorbed by invulnerability
	 * frames. The previous value is restored when the hit fails.
	 */
	private static boolean strikeWith(LivingEntity guy, LivingEntity target, DamageSource source, float damage) {
		int previous = target.field_70172_ad;
		target.field_70172_ad = 0;
		applyingScriptedHit = true;
		boolean hit;
		try {
			hit = ShinobiDamageFeedbackAttribution.attack(guy, target, source, damage);
		} finally {
			applyingScriptedHit = false;
		}
		if (!hit)
			target.field_70172_ad = previous;
		return hit;
	}

	/**
	 * Teleports the entity, zeroes its velocity and fall distance, and faces it. Each script tick
	 * calls this to override physics.
	 */
	private static void hold(LivingEntity guy, Vector3d at, float yaw) {
		guy.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		guy.func_213317_d(Vector3d.field_186680_a);
		guy.field_70143_R = 0f;
		guy.field_70160_al = true;
		face(guy, yaw);
	}

	/**
	 * Sets the look yaw, head yaw and body yaw together so the model does not twist.
	 */
	private static void face(LivingEntity guy, float yaw) {
		guy.field_70177_z = yaw;
		guy.field_70759_as = yaw;
		guy.field_70761_aq = yaw;
	}

	/**
	 * Only lengthens the cast cooldown; a longer one already running is kept.
	 */
	private static void castLock(ShinobiNpcEntity.CustomEntity npc, int ticks) {
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), ticks));
	}

	@Nullable
	private static LivingEntity resolve(ServerWorld world, @Nullable UUID id) {
		if (id == null)
			return null;
		Entity entity = world.func_217461_a(id);
		return entity instanceof LivingEntity ? (LivingEntity) entity : null;
	}

	/**
	 * Linear search of SCRIPTS for the NPC that owns the script. It returns null if that NPC is
	 * gone or dead.
	 */
	@Nullable
	private static LivingEntity guyOf(Script script) {
		for (Map.Entry<LivingEntity, Script> entry : SCRIPTS.entrySet()) {
			if (entry.getValue() == script && entry.getKey() != null && entry.getKey().func_70089_S())
				return entry.getKey();
		}
		return null;
	}

	@Nullable
	private static SoundEvent modSound(String name) {
		// Nullable: returns whatever the mod's sound map holds for the name.
		return IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
	}

	/**
	 * Zeroes fall distance every update while a guard lasts; the guard ends on ground, in water,
	 * or after its deadline.
	 */
	private static void guardFall(LivingEntity entity) {
		Long until = FALL_GUARD.get(entity.func_110124_au());
		if (until == null)
			return;
		entity.field_70143_R = 0f;
		if (entity.func_233570_aj_() || entity.func_70090_H()
				|| entity.field_70170_p.func_82737_E() > until)
			FALL_GUARD.remove(entity.func_110124_au());
	}

	// Pins NPC victims to the peacock path before their own update runs.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onVictimUpdateBefore(LivingEvent.LivingUpdateEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (VICTIMS.isEmpty() || victim == null || victim.field_70170_p == null
				|| victim.field_70170_p.field_72995_K)
			return;
		Script script = VICTIMS.get(victim.func_110124_au());
		if (script == null || !script.airborneVictim())
			return;
		// Age counted from the grab, which is the same g tickPeacock uses, so the victim follows
		// the NPC's curve.
		long age = victim.field_70170_p.func_82737_E() - script.airStart;
		LivingEntity guy = guyOf(script);
		// Example: if the stun lasts S ticks, a victim still held S plus 200 ticks after the grab
		// is released here.
		if (guy == null || age > MightGuyTaijutsuMath.peacockStunTicks() + STALE_SCRIPT_TICKS) {
			// Caster gone or script stale: let the victim go.
			VICTIMS.remove(victim.func_110124_au());
			releaseVictim(victim);
			return;
		}
		Vector3d anchor;
		// Players are not teleported. Their stun anchor follows their current position, and
		// velocity steering moves them.
		if (victim instanceof ServerPlayerEntity) {
			anchor = victim.func_213303_ch();
		} else {
			anchor = script.victimAt(age);
			victim.func_70107_b(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
			victim.field_70160_al = true;
		}
		CombatControlStatusSystem.moveFullStunAnchorFrom(guy, victim, anchor, PEACOCK_SOURCE);
	}

	// Refreshes the stun anchors of airborne victims at the end of each world tick.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onWorldTickAnchor(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || VICTIMS.isEmpty()
				|| !(event.world instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.world;
		// Loops over a copy of the entries so the map can change while anchors are moved.
		for (Map.Entry<UUID, Script> entry : new ArrayList<>(VICTIMS.entrySet())) {
			Script script = entry.getValue();
			if (!script.airborneVictim())
				continue;
			LivingEntity victim = resolve(world, entry.getKey());
			LivingEntity guy = victim == null ? null : guyOf(script);
			// Skips victims that are unloaded, whose holder is gone, or whose holder is in another
			// world.
			if (victim == null || guy == null || guy.field_70170_p != world)
				continue;
			Vector3d anchor = victim instanceof ServerPlayerEntity
					? victim.func_213303_ch()
					: script.victimAt(world.func_82737_E() - script.airStart);
			CombatControlStatusSystem.moveFullStunAnchorFrom(
					guy, victim, anchor, PEACOCK_SOURCE);
		}
	}

	// NPC victims are stopped; players are steered along the path by velocity.
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onVictimUpdateAfter(LivingEvent.LivingUpdateEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (VICTIMS.isEmpty() || victim == null || victim.field_70170_p == null
				|| victim.field_70170_p.field_72995_K)
			return;
		Script script = VICTIMS.get(victim.func_110124_au());
		if (script == null || !script.airborneVictim())
			return;
		long age = victim.field_70170_p.func_82737_E() - script.airStart;
		// Clears fall distance and hurt resistance every update so each barrage punch can land.
		victim.field_70143_R = 0f;
		victim.field_70172_ad = 0;
		if (!(victim instanceof ServerPlayerEntity)) {
			victim.func_213317_d(Vector3d.field_186680_a);
			return;
		}
		Vector3d here = script.victimAt(age);
		Vector3d next = script.victimAt(age + 1);
		// Example: with the path at y 65 now and 65.5 next, and the player at 64.8, the upward
		// motion is 0.5 plus 0.35 times 0.2, giving 0.57.
		Vector3d motion = next.func_178788_d(here)
				.func_178787_e(here.func_178788_d(victim.func_213303_ch()).func_186678_a(PATH_CORRECTION));
		if (motion.func_189985_c() > MAX_VICTIM_STEP * MAX_VICTIM_STEP)
			motion = motion.func_72432_b().func_186678_a(MAX_VICTIM_STEP);
		victim.func_213317_d(motion);
		ServerPlayerEntity player = (ServerPlayerEntity) victim;
		player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
		victim.field_70133_I = false;
	}

	// Applies the collapse damage window, then lets heavy hits break interruptible moves.
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (event.isCanceled() || victim == null || victim.field_70170_p == null
				|| victim.field_70170_p.field_72995_K || event.getAmount() <= 0f)
			return;
		// The multiplier is applied first, so the break thresholds below compare against the
		// scaled amount.
		if (!WINDOWS.isEmpty()) {
			float multiplier = damageTakenMultiplier(victim);
			if (multiplier != 1f)
				event.setAmount(event.getAmount() * multiplier);
		}
		if (SCRIPTS.isEmpty())
			return;
		Script script = SCRIPTS.get(victim);
		Entity attacker = event.getSource().func_76346_g();
		// Only scripted NPCs hit by another living attacker can be broken.
		if (script == null || !(attacker instanceof LivingEntity) || attacker == victim)
			return;
		float amount = event.getAmount();
		float max = victim.func_110138_aP();
		long age = victim.field_70170_p.func_82737_E() - script.start;
		switch (script.move) {
			case GATES:
				// Example: with 200 maximum health, a single hit of 16 or more breaks the gate
				// pose.
				if (amount >= max * 0.08)
					script.broken = true;
				break;
			case PEACOCK:
				// Only during the turn, before the grab.
				if (script.airStart < 0L && age < 10 && amount >= max * 0.06)
					script.broken = true;
				break;
			case TIGER:
				// Only before the release.
				if (age < MightGuyTaijutsuMath.tigerReleaseTick()
						&& amount >= max * 0.08)
					script.broken = true;
				break;
			default:
				break;
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Finishes a dying caster's script and ends a dying victim's stagger and windows. If the
		// dead entity was a peacock victim, its holder is marked broken so tickPeacock breaks the
		// move on its next tick.
		LivingEntity dead = event.getEntityLiving();
		if (event.isCanceled() || dead == null || dead.field_70170_p == null || dead.field_70170_p.field_72995_K)
			return;
		Script script = SCRIPTS.get(dead);
		if (script != null)
			finish(dead, script);
		Script held = VICTIMS.remove(dead.func_110124_au());
		if (held != null)
			held.broken = true;
		STAGGERS.remove(dead.func_110124_au());
		WINDOWS.remove(dead);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Drops scripts of the unloading server world without calling finish. The UUID maps are
		// cleared only once no script remains in any world.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		Iterator<Map.Entry<LivingEntity, Script>> scripts = SCRIPTS.entrySet().iterator();
		while (scripts.hasNext()) {
			if (scripts.next().getKey().field_70170_p == event.getWorld())
				scripts.remove();
		}
		if (SCRIPTS.isEmpty()) {
			VICTIMS.clear();
			FALL_GUARD.clear();
			STAGGERS.clear();
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Drops all state at server stop so nothing carries over to the next server start.
		SCRIPTS.clear();
		VICTIMS.clear();
		FALL_GUARD.clear();
		STAGGERS.clear();
		WINDOWS.clear();
	}
}
