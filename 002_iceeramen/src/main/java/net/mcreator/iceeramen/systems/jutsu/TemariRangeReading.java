package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Temari reads the enemy's reach. While a live scripted phase declares {@code npc_range_reading},
 * she watches the fight's viewers for binding casts, gap-closing movement and holds, records the
 * longest reach seen, and lifts her preferred minimum range (and her retreat line) to stay beyond it.
 * While reading with her fan she also keeps her front arc turned toward her target.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TemariRangeReading {

	/**
	 * Static holder only; all state lives in STATES.
	 */
	private TemariRangeReading() {
	}

	public static final String ID = "npc_range_reading";

	/*
	 * Reach of binding or closing jutsu, keyed by the cast's requirement id.
	 */
	public static final Map<String, Double> BIND_REACH;

	static {
		// Insertion order is kept, so iterating the map follows the order of entries below.
		Map<String, Double> reach = new LinkedHashMap<>();
		reach.put("nara_shadow_possession", 25.0D);
		reach.put("nara_shadow_strangle", 25.0D);
		reach.put("red_hair_uzumaki_sealing_chains", 30.0D);
		reach.put("magnet_black_iron", 20.0D);
		reach.put("magnet_iron_sand_gathering_assault", 16.0D);
		reach.put("kurenai_tree_binding_death", 16.0D);
		reach.put("sasuke_uchiha_chidori", 16.0D);
		reach.put("naruto_uzumaki_rasengan", 16.0D);
		BIND_REACH = Collections.unmodifiableMap(reach);
	}

	static final float FACING_TURN_DEGREES = 22.0f;
	/*
	 * Minimum gap between two "read" barks.
	 */
	static final int READ_BARK_GAP_TICKS = 120;

	/**
	 * Per-fighter state. Weakly keyed by the fighter, so a removed NPC drops it with GC. Not persisted.
	 */
	static final class State {
		/**
		 * Only ever raised, never lowered, and capped at 40 in record().
		 */
		double reach;                                  // bind distance — the number her floor obeys
		/**
		 * Keyed by viewer UUID and compared by cast game time, so the same cast is never read
		 * twice.
		 */
		final Map<UUID, Long> castSeen = new HashMap<>(); // last cast tick already read, per viewer
		final Map<UUID, Vector3d> lastPos = new HashMap<>();
		boolean wasHeld;                               // edge-detect the start of a hold
		/**
		 * Half of Long.MIN_VALUE, so now - lastBark cannot overflow and the first read barks at
		 * once.
		 */
		long lastBark = Long.MIN_VALUE / 2;
		int reads;
		// Cached adjusted profile — rebuilt only when the floor or the base profile changes.
		@Nullable NpcCombatProfile base;
		@Nullable NpcCombatProfile adjusted;
		/**
		 * With adjusted null, -1 means nothing is cached yet.
		 */
		double adjustedFloor = -1;
	}

	/**
	 * Only touched from server-side living updates, on the entity-tick thread.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

	/**
	 * Creates state on first use; the read-only getters below use get() so they never allocate.
	 */
	private static State state(ShinobiNpcEntity.CustomEntity npc) {
		State state = STATES.get(npc);
		if (state == null) {
			state = new State();
			STATES.put(npc, state);
		}
		return state;
	}

	/** Read only during one live scripted phase that explicitly declares {@link #ID}. */
	public static boolean isReading(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !npc.func_70089_S() || npc.field_70128_L) return false;
		if (!net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.isFightLive(npc)) return false;
		NpcCombatPhase phase = net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains(ID);
	}

	/**
	 * Range reading is passive and is never cast.
	 */
	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return false;
	}

	/** Her measured reach, 0 until a binding or closing move has been read. */
	public static double measuredReach(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state == null ? 0 : state.reach;
	}

	/** Number of reads recorded for this fighter. */
	public static int reads(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		State state = npc == null ? null : STATES.get(npc);
		return state == null ? 0 : state.reads;
	}

	/**
	 * The effective preferred minimum: the given floor, lifted to what she has read.
	 */
	public static double floor(@Nullable ShinobiNpcEntity.CustomEntity npc, double fallback) {
		double reach = measuredReach(npc);
		// Example: reach 16, fallback 10 gives max(10, min(27, 18)) = 18; reach 30 is capped at
		// 27.
		return reach > 0 && isReading(npc) ? TemariSickleWeaselMath.readFloor(reach, fallback) : fallback;
	}

	/**
	 * The profile Temari actually fights from: the base profile with its preferred range and retreat
	 * line lifted above the read floor. Returns the base unchanged when nothing has been read.
	 */
	public static NpcCombatProfile adjust(@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable NpcCombatProfile base) {
		if (base == null || npc == null) return base;
		State state = STATES.get(npc);
		if (state == null || state.reach <= 0) return base;
		if (!isReading(npc)) return base;
		double floor = TemariSickleWeaselMath.readFloor(state.reach, base.getPreferredMinRange());
		// A floor that does not beat the authored minimum by more than 0.001 keeps the authored
		// profile instance.
		if (floor <= base.getPreferredMinRange() + 0.001D) return base;
		// The base is matched by identity, so any new base instance rebuilds the cached profile.
		if (state.base == base && state.adjusted != null
				&& Math.abs(state.adjustedFloor - floor) < 0.001D) {
			return state.adjusted;
		}
		// Example: floor 18, authored max 20 gives max(20, 22) = 22, so the band stays at least 4
		// wide.
		double max = TemariSickleWeaselMath.readMaximum(floor, base.getPreferredMaxRange());
		NpcCombatProfile.Builder builder = NpcCombatProfile
				.builder(base.getStyle(), base.getMovementSpeed())
				.preferredRange(floor, max)
				.retreatInside(Math.min(max, Math.max(base.getRetreatInsideRange(), floor)))
				.meleeWindow(base.getMeleeWindowMinTicks(), base.getMeleeWindowMaxTicks())
				.rangedWindow(base.getRangedWindowMinTicks(), base.getRangedWindowMaxTicks())
				.hopCooldown(base.getHopCooldownMinTicks(), base.getHopCooldownMaxTicks())
				// Preserve the authored signature tendency; the read changes where she stands only.
				.signatureMoveWeightMultiplier(base.getSignatureMoveWeightMultiplier());
		if (base.isDustSpecialist()) builder.dustSpecialist();
		if (base.hasAerialProfile()) builder.aerialProfile(base.getAerialProfile());
		state.base = base;
		state.adjusted = builder.build();
		state.adjustedFloor = floor;
		return state.adjusted;
	}

	/** @return true when the reading raised her measured reach. */
	@SuppressWarnings("UnusedReturnValue")
	static boolean record(ShinobiNpcEntity.CustomEntity npc, double reach) {
		if (reach <= 0 || !Double.isFinite(reach)) return false;
		State state = state(npc);
		// The 0.5 slack keeps small measurement jitter from counting as a new read or a bark.
		if (reach <= state.reach + 0.5D) return false; // an equal-or-shorter tool teaches nothing new
		state.reach = Math.min(reach, 40.0D);          // sane ceiling
		state.reads++;
		long now = npc.field_70170_p.getGameTime();
		if (now - state.lastBark >= READ_BARK_GAP_TICKS) {
			state.lastBark = now;
			net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.bark(npc, "read");
		}
		return true;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| event.getEntityLiving().field_70170_p.field_72995_K) return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		boolean active = isReading(npc);
		if (!active && STATES.containsKey(npc)) {
			STATES.get(npc).lastPos.clear();
			return;
		}
		if (!active) return;
		State state = state(npc);
		long now = npc.field_70170_p.getGameTime();
		for (ServerPlayerEntity player : net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars
				.viewers(npc)) {
			if (player.field_70170_p != npc.field_70170_p || !player.func_70089_S()) continue;
			UUID id = player.func_110124_au();
			// Casts: each viewer's latest cast is read once; only casts from the last 40 ticks count.
			JutsuCastHistory.Entry cast = JutsuCastHistory.last(player);
			// Long.equals(null) is false, so a viewer's first cast is always examined.
			if (cast != null && !Long.valueOf(cast.gameTime).equals(state.castSeen.get(id))) {
				// Marked seen before the age check, so a stale cast is consumed once and not
				// retested every tick.
				state.castSeen.put(id, cast.gameTime);
				Double bind = BIND_REACH.get(cast.requirementId);
				if (bind != null && now - cast.gameTime <= 40L) record(npc, bind);
			}
			// Closing moves: a viewer who covered real ground toward her since the last tick is read
			// by the distance covered, whatever the means.
			Vector3d position = player.func_213303_ch();
			// Updated every tick, even for passengers, so after dismounting the first delta covers
			// only one tick.
			Vector3d last = state.lastPos.put(id, position);
			if (last != null && !player.func_184218_aH()) {
				double moved = position.distanceTo(last);
				double closed = Math.sqrt(npc.func_195048_a(last)) - Math.sqrt(npc.func_195048_a(position));
				// Very large jumps are teleports or dimension moves, not gap-closers.
				if (moved > 2.6D && moved < 48.0D && closed > moved * 0.5D) record(npc, moved);
			}
		}

		// When a hold starts, the distance to the nearest viewer is read as the binder's reach.
		boolean held = CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isFullyStunned(npc);
		// Only the tick a hold begins counts; wasHeld keeps a long hold from re-reading.
		if (held && !state.wasHeld) {
			LivingEntity binder = nearestViewer(npc);
			if (binder != null) {
				double distance = Math.sqrt(npc.func_70068_e(binder));
				// Same 0.5 threshold as record(), and nearestViewer is limited to 40, so "caught"
				// barks only when the read is accepted.
				if (distance > state.reach + 0.5D) {
					record(npc, distance);
					net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime.bark(npc, "caught");
				}
			}
		}
		state.wasHeld = held;
		keepFrontArc(npc);
	}

	/**
	 * While she carries her fan and is neither swinging nor gliding, turns her head and body toward
	 * her target by a bounded amount per tick, never an instant snap.
	 */
	private static void keepFrontArc(ShinobiNpcEntity.CustomEntity npc) {
		if (!net.mcreator.iceeramen.systems.jutsu.TemariFanDeflection.hasFan(npc)) return;
		if (TemariSickleWeasel.isSwinging(npc)) return;
		if (TemariFanGlide.isGliding(npc)) return;
		LivingEntity target = npc.func_70638_az();
		// 1024 is 32 squared; targets beyond 32 blocks are not tracked.
		if (target == null || !target.func_70089_S() || npc.func_70068_e(target) > 1024D) return;
		float wanted = TemariSickleWeasel.yawTo(npc, target.func_213303_ch());
		// wrapDegrees takes the short way round, so the clamp turns at most 22 degrees per tick.
		// For example, 90 degrees off lines up in 5 ticks.
		float head = net.minecraft.util.math.MathHelper.wrapDegrees(wanted - npc.field_70759_as);
		npc.field_70759_as += net.minecraft.util.math.MathHelper.clamp(head,
				-FACING_TURN_DEGREES, FACING_TURN_DEGREES);
		float body = net.minecraft.util.math.MathHelper.wrapDegrees(wanted - npc.field_70761_aq);
		// Inside 45 degrees the body stays put and only the head turns. rotationYaw follows the
		// body.
		if (Math.abs(body) > 45.0F) {
			npc.field_70761_aq += net.minecraft.util.math.MathHelper
					.clamp(body, -FACING_TURN_DEGREES, FACING_TURN_DEGREES);
			npc.field_70177_z = npc.field_70761_aq;
		}
	}

	@Nullable
	private static LivingEntity nearestViewer(ShinobiNpcEntity.CustomEntity npc) {
		LivingEntity best = null;
		// Compared squared: only viewers closer than 40 blocks qualify, and otherwise the result
		// is null.
		double bestDistance = 40.0D * 40.0D;
		for (ServerPlayerEntity player : net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars
				.viewers(npc)) {
			if (player.field_70170_p != npc.field_70170_p || !player.func_70089_S()) continue;
			double distance = npc.func_70068_e(player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}
}
