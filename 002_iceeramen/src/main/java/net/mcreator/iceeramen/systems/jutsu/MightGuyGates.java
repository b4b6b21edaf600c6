package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * The Eight Gates for NPCs. Each gate level (1..8) feeds the scaling in {@link
 * MightGuyTaijutsuMath}: melee power and pace through the {@link NpcFightMelee} mode, a
 * movement speed modifier, and an upkeep health drain on a slow tick. Opening the eighth gate
 * adds a larger burst, a ground shockwave and a push, and is remembered on the NPC.
 * <p>
 * The aura is a {@link RockLeeTaijutsu.LotusBandageEntity} carrier driven by the live level.
 * Gate state is dropped on death, world unload and server stop; on death the carrier is
 * removed as well.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MightGuyGates {

	public static final String EIGHT_GATES_ID = "npc_eight_gates";

	public static final String EIGHTH_GATE_ID = "npc_eighth_gate";

	private static final String EIGHTH_USED_KEY = "iceeramen_guy_eighth_gate_used";

	/**
	 * Weak keys let an NPC that leaves without a death or unload event drop its entry instead of
	 * being held here; death, unload and server stop still clear entries explicitly.
	 */
	private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

	private MightGuyGates() {
	}

	/** Per-NPC gate session. */
	static final class State {
		/** 1..8, 0 = closed. */
		int level;

		/** A requested gate waiting for a scripted technique to finish. */
		int pending;

		/** Whether the NPC was attached to a fight when the session began; detaching closes the gates. */
		boolean fightBound;

		/** Game time of the next upkeep drain. */
		long nextDrain;

		@Nullable
		RockLeeTaijutsu.LotusBandageEntity carrier;
	}

	/** The gate level currently open on this entity, or 0. */
	public static int gateLevel(@Nullable LivingEntity entity) {
		State state = entity == null ? null : STATES.get(entity);
		return state == null ? 0 : state.level;
	}

	public static boolean isEighthGateOpen(@Nullable LivingEntity entity) {
		return gateLevel(entity) >= 8;
	}

	/**
	 * Opens gates up to {@code gate}. While a scripted technique runs the request is queued;
	 * otherwise the gate pose plays, or each level is stepped through directly.
	 */
	public static void openGate(ShinobiNpcEntity.CustomEntity npc, int gate) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()) {
			return;
		}
		int target = MightGuyTaijutsuMath.clampGate(gate);
		int level = gateLevel(npc);
		// Gates only ever go up: a request at or below the open level does nothing.
		if (target <= level) {
			return;
		}
		if (MightGuyTaijutsu.isScripted(npc) || RockLeeTaijutsu.isScripted(npc)) {
			State state = state(npc);
			// Keeps the highest queued request, so a later lower request cannot shrink it.
			state.pending = Math.max(state.pending, target);
			return;
		}
		if (!MightGuyTaijutsu.startGatePose(npc, level, target)) {
			// no pose available: step through the per-level bursts instantly
			for (int g = level + 1; g <= target; g++) {
				stepTo(npc, g);
			}
		}
	}

	public static void collapse(LivingEntity npc, int ticks, float damageTakenMultiplier) {
		MightGuyTaijutsu.collapse(npc, ticks, damageTakenMultiplier, 15);
	}

	private static State state(LivingEntity npc) {
		State state = STATES.get(npc);
		if (state == null) {
			state = new State();
			state.fightBound = npc instanceof ShinobiNpcEntity.CustomEntity
					&& NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) npc);
			STATES.put(npc, state);
		}
		return state;
	}

	/** Steps the gates to {@code gate}: carrier, buffs, escalating bursts. Upward only. */
	static void stepTo(ShinobiNpcEntity.CustomEntity npc, int gate) {
		int target = MightGuyTaijutsuMath.clampGate(gate);
		State state = state(npc);
		if (target <= state.level) {
			return;
		}
		state.level = target;
		// A queued request is cleared once reached; a higher one stays queued.
		state.pending = state.pending <= target ? 0 : state.pending;
		// Set only on the first opening, so stepping up does not postpone upkeep; the first drain
		// comes 20 ticks later.
		if (state.nextDrain <= 0L) {
			state.nextDrain = npc.field_70170_p.func_82737_E() + 20L;
		}
		ensureCarrier(npc, state);
		applyBuffs(npc, target);
		burst(npc, state, target, 1.0F);
		NpcFightRuntime.bark(npc, "gate_" + target);
		// The sixth gate also shoves nearby entities, like the eighth.
		if (target == 6) {
			viewPush(npc);
		}
	}

	/**
	 * Opens the eighth gate at once: marks it as used on the NPC, applies max-level buffs,
	 * plays a strong burst, ground shockwave, camera shake and sounds, and pushes nearby
	 * entities away.
	 */
	static void openEighth(ShinobiNpcEntity.CustomEntity npc) {
		State state = state(npc);
		// Written to the entity's persistent data, so it outlives the gate session; close() does
		// not clear it.
		npc.getPersistentData().func_74757_a(EIGHTH_USED_KEY, true);
		state.level = 8;
		state.pending = 0;
		state.nextDrain = npc.field_70170_p.func_82737_E() + 20L;
		ensureCarrier(npc, state);
		applyBuffs(npc, 8);
		burst(npc, state, 8, 1.8F);
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d feet = npc.func_213303_ch();
		GroundBursts.Request.at(world, feet)
				.profile(0)
				.strength(1.7F).privacy(npc).spawn();
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			JutsuCameraShake.sendTo(world, viewer, feet, 26.0, 1.6F, 16, npc.func_145782_y() * 53 + npc.field_70173_aa);
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187539_bB, feet, 1.0F, 0.5F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187525_aO, feet, 0.7F, 1.35F);
		NpcFightRuntime.bark(npc, "gate_8");
		viewPush(npc);
	}

	static boolean eighthGateUsed(LivingEntity npc) {
		return npc.getPersistentData().func_74767_n(EIGHTH_USED_KEY);
	}

	private static void ensureCarrier(ShinobiNpcEntity.CustomEntity npc, State state) {
		RockLeeTaijutsu.LotusBandageEntity carrier = state.carrier;
		// Respawned when missing, dead, or left behind in another world after the NPC changed
		// worlds.
		if (carrier == null || !carrier.func_70089_S() || carrier.field_70170_p != npc.field_70170_p) {
			// respawn the aura carrier at level 1 or higher
			carrier = RockLeeTaijutsu.LotusBandageEntity.spawn(npc, null, 2, Math.max(1, state.level));
			state.carrier = carrier;
		}
		if (carrier != null) {
			carrier.setGateLevel(Math.max(1, state.level));
		}
	}

	private static void applyBuffs(ShinobiNpcEntity.CustomEntity npc, int gate) {
		NpcFightMelee.applyMode(npc, EIGHT_GATES_ID,
				MightGuyTaijutsuMath.gateMeleeDamage(gate),
				MightGuyTaijutsuMath.gatePaceScale(gate), -1);
		// persistent movement speed bonus as MULTIPLY_TOTAL, replaced on every level change
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		if (speed == null) {
			return;
		}
		// Adding a modifier whose id is already present throws, so the old one is removed before
		// the new level's bonus goes on.
		if (speed.func_111127_a(MightGuyTaijutsuMath.GATES_SPEED_MODIFIER_ID) != null) {
			speed.func_188479_b(MightGuyTaijutsuMath.GATES_SPEED_MODIFIER_ID);
		}
		speed.func_233767_b_(new AttributeModifier(MightGuyTaijutsuMath.GATES_SPEED_MODIFIER_ID,
				"Eight Gates", MightGuyTaijutsuMath.gateSpeedBonus(gate),
				AttributeModifier.Operation.MULTIPLY_TOTAL));
	}

	/** One gate burst: carrier burst, particles, sound and camera shake, scaled by level. */
	private static void burst(ShinobiNpcEntity.CustomEntity npc, State state, int gate, float strength) {
		Vector3d feet = npc.func_213303_ch();
		if (state.carrier != null && state.carrier.func_70089_S()) {
			state.carrier.burst(feet);
		}
		RockLeeTaijutsu.burstAt(npc, 53, feet, Vector3d.field_186680_a,
				(1.0F + 0.12F * gate) * strength, 6);
		// Louder and deeper per level: gate 1 plays at volume 0.75 and pitch 0.75, gate 8 at 1.10
		// and 0.54.
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187524_aN, feet, 0.7F + 0.05F * gate, 0.78F - 0.03F * gate);
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			// Shake intensity is 0.516 at gate 1 and 0.768 at gate 8 with strength 1. The seed
			// mixes id, age and gate so each burst shakes differently.
			JutsuCameraShake.sendTo(world, viewer, feet, 14.0, 0.6F * (0.8F + 0.06F * gate) * strength,
					6, npc.func_145782_y() * 41 + npc.field_70173_aa + gate);
		}
	}

	/** Reduced burst at the current gate level, if any gate is open. */
	static void flare(ShinobiNpcEntity.CustomEntity npc) {
		State state = STATES.get(npc);
		if (state != null && state.level > 0) {
			burst(npc, state, state.level, 0.8F);
		}
	}

	/** Shoves nearby hittable entities away from the NPC. */
	private static void viewPush(ShinobiNpcEntity.CustomEntity npc) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		double radius = 4.0D;
		// The box reaches 4 blocks sideways and 1.5 vertically; the distance check below trims its
		// corners, allowing for the target's width.
		AxisAlignedBB box = npc.func_174813_aQ().func_72314_b(radius, 1.5D, radius);
		for (LivingEntity living : world.func_175647_a(LivingEntity.class, box,
				entity -> entity != npc && entity.func_70089_S() && !entity.func_175149_v())) {
			if (!RockLeeTaijutsu.canHit(npc, living)
					|| living.func_70032_d(npc) > radius + living.func_213311_cf()) {
				continue;
			}
			Vector3d away = living.func_213303_ch().func_178788_d(npc.func_213303_ch());
			// The push is horizontal only. Within 0.01 blocks of the NPC there is no usable
			// direction, so the NPC's facing is used instead of normalizing a near-zero vector.
			away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
			away = away.func_189985_c() < 1.0E-4D ? Vector3d.func_189986_a(0.0F, npc.field_70177_z)
					: away.func_72432_b();
			// Keeps 20% of horizontal motion, drops vertical motion, then adds 0.75 outward and
			// 0.28 upward.
			living.func_213317_d(living.func_213322_ci().func_216372_d(0.2D, 0.0D, 0.2D)
					.func_178787_e(away.func_186678_a(0.75D)).func_72441_c(0.0D, 0.28D, 0.0D));
			// Marks the velocity change so it is sent to clients.
			living.field_70133_I = true;
		}
	}

	/** Tears one NPC's gate state down: melee mode and speed modifier off, carrier removed. */
	static void close(LivingEntity npc) {
		State state = STATES.remove(npc);
		NpcFightMelee.clearMode(npc, EIGHT_GATES_ID);
		ModifiableAttributeInstance speed = npc.func_110148_a(Attributes.field_233821_d_);
		if (speed != null && speed.func_111127_a(MightGuyTaijutsuMath.GATES_SPEED_MODIFIER_ID) != null) {
			speed.func_188479_b(MightGuyTaijutsuMath.GATES_SPEED_MODIFIER_ID);
		}
		if (state != null && state.carrier != null && state.carrier.func_70089_S()) {
			state.carrier.func_70106_y();
		}
	}

	// ---- scripted combat phases --------------------------------------------------

	/** {@code true} when the current scripted combat phase's loadout lists this move. */
	static boolean phaseLists(ShinobiNpcEntity.CustomEntity npc, String move) {
		if (npc == null || !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc)) {
			return false;
		}
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		return phase != null && phase.getLoadout().contains(move);
	}

	static int phaseGate(ShinobiNpcEntity.CustomEntity npc) {
		double gate = NpcFightRuntime.moveParam(npc, EIGHT_GATES_ID,
				"phase_" + npc.getCombatPhaseNumber(), 0.0D);
		// The phase parameter is rounded and clamped, e.g. 2.6 opens gate 3.
		return MightGuyTaijutsuMath.clampGate((int) Math.round(gate));
	}

	// ---- life cycle --------------------------------------------------------------

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
		State state = STATES.get(npc);
		boolean busy = MightGuyTaijutsu.isScripted(npc) || RockLeeTaijutsu.isScripted(npc);
		if (state == null) {
			// a scripted phase listing the gates can open them on its own
			if ((npc.field_70173_aa & 3) == 0 && !busy && phaseLists(npc, EIGHT_GATES_ID)) {
				int want = phaseGate(npc);
				if (want > 0) {
					openGate(npc, want);
				}
			}
			return;
		}
		// fightBound is fixed when the session begins; an NPC that was not attached then is never
		// closed for detaching.
		if (!npc.func_70089_S() || npc.field_70128_L || (state.fightBound && !NpcFightRuntime.isAttached(npc))) {
			close(npc);
			return;
		}
		if (!busy) {
			// A queued request and the phase's wanted gate are merged, and the higher one wins.
			int want = Math.max(state.pending, phaseLists(npc, EIGHT_GATES_ID) ? phaseGate(npc) : 0);
			if (want > state.level) {
				state.pending = 0;
				openGate(npc, want);
			}
		}
		// A state can exist with only a queued request and level 0; it gets no carrier and no
		// drain.
		if (state.level <= 0) {
			return;
		}
		// A lost carrier is checked for every 16th tick, not every tick.
		if ((npc.field_70173_aa & 15) == 0 && (state.carrier == null || !state.carrier.func_70089_S())) {
			ensureCarrier(npc, state);
		}
		long now = npc.field_70170_p.func_82737_E();
		// Upkeep is drained once every 20 ticks of game time.
		if (now >= state.nextDrain) {
			state.nextDrain = now + 20L;
			drain(npc, state.level);
		}
	}

	/** Periodic HP upkeep, never below the health boundary. */
	private static void drain(ShinobiNpcEntity.CustomEntity npc, int gate) {
		double share = MightGuyTaijutsuMath.drainShare(
				gate, NpcFightRuntime.moveParam(npc, EIGHT_GATES_ID, "drain", 0.01D));
		double floor = NpcFightRuntime.moveParam(npc, EIGHT_GATES_ID, "floor", 0.05D);
		float health = MightGuyTaijutsuMath.drainedHealth(npc.func_110143_aJ(), npc.func_110138_aP(),
				share, floor, healthBoundary(npc));
		// Only lowers health; a result above current health, e.g. when already under the floor, is
		// ignored.
		if (health < npc.func_110143_aJ()) {
			npc.func_70606_j(health);
		}
	}

	/**
	 * The lowest HP fraction self-damage may reach: the higher of the next phase's activation
	 * ratio and the fight's reduce-to floor.
	 */
	static double healthBoundary(ShinobiNpcEntity.CustomEntity npc) {
		return Math.max(nextPhaseFloor(npc), NpcFightRuntime.reduceToFloor(npc));
	}

	/** Shared self-damage application, clamped at the health boundary. */
	static void selfDamage(ShinobiNpcEntity.CustomEntity npc, float fraction) {
		if (!npc.func_70089_S()) {
			return;
		}
		npc.func_70606_j(RockLeeTaijutsuMath.selfDamagedHealth(npc.func_110143_aJ(), npc.func_110138_aP(),
				fraction, healthBoundary(npc)));
	}

	private static double nextPhaseFloor(ShinobiNpcEntity.CustomEntity npc) {
		List<NpcCombatPhase> phases =
				NpcFightRuntime.phases(npc);
		if (phases == null) {
			return 0.0D;
		}
		// Phase numbers start at 1, so index current is the next phase. With 3 phases, phase 1
		// reads phases.get(1), and the last phase gets 0.
		int current = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, phases.size());
		return current < phases.size() ? phases.get(current).getActivationHealthRatio() : 0.0D;
	}

	/** Snaps a position onto the ground below it, or returns it unchanged if none is found. */
	static Vector3d groundBelow(ServerWorld world, Vector3d at) {
		Vector3d ground = NpcSubstitutionReaction.groundAt(world, at.field_72450_a, at.field_72448_b, at.field_72449_c);
		return ground == null ? at : new Vector3d(at.field_72450_a, ground.field_72448_b, at.field_72449_c);
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntityLiving();
		// Cancelled deaths keep their gates; client-side deaths are ignored.
		if (event.isCanceled() || dead == null || dead.field_70170_p == null || dead.field_70170_p.field_72995_K) {
			return;
		}
		// the gate state and its carrier go with the dead
		if (STATES.containsKey(dead)) {
			close(dead);
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		// Entries are collected first because removing while iterating the key set would throw.
		// Only map entries are dropped here; modifiers and carriers are left as they are.
		List<LivingEntity> gone = new ArrayList<>();
		for (LivingEntity entity : STATES.keySet()) {
			if (entity.field_70170_p == event.getWorld()) {
				gone.add(entity);
			}
		}
		for (LivingEntity entity : gone) {
			STATES.remove(entity);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		STATES.clear();
	}
}
