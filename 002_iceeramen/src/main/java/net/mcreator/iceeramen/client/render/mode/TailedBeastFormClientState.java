/*
 * Keeps a client-side table of synchronized tailed-beast form sessions keyed by entity id, filled
 * by accept from NBT payloads and read back through session, get and the owns queries. accept
 * decodes each payload into a State, drops stale sequences, and carries clock, facing, animation,
 * swing and bubble state forward from the prior State of the same uuid. On a stage, detached or
 * action change it also calls func_213323_x_ on the entity, and it starts a bubble burst when the
 * transition tick changes. The end-of-tick handler advances locomotion and facing, emits bubbles
 * during a burst, and evicts entries whose entity no longer matches. The table is wiped whenever
 * the client world instance changes, and on respawn and logout.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.particle.TailedBeastChakraBubbleParticle;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodyEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastFormClientState {
	/**
	 * Insertion-ordered so the 256-entry cap in accept evicts the oldest-inserted id first;
	 * putting an id that is already present keeps its original position.
	 */
	private static final Map<Integer, State> STATES = new LinkedHashMap<>();
	/**
	 * The world the table belongs to; synchronizeWorld compares by identity and clears the table
	 * on any change, so no entry outlives its world.
	 */
	private static ClientWorld world;

	private TailedBeastFormClientState() {
	}

	/**
	 * One decoded payload for one entity: the final fields come from the NBT, while the mutable
	 * ones hold client-side continuity that accept copies from the previous State of the same
	 * uuid.
	 */
	public static final class State {
		public final UUID uuid;
		public final String beastId;
		public final TailedBeastFormProgression.Form form;
		public final TailedBeastFormProgression.Form previous;
		public final long activationTick;
		public final long seed;
		public final long transitionTick;
		public final long actionTick;
		public final long receivedTick;
		/**
		 * Reading of TailedBeastBombClientClock.ticks() taken right after construction;
		 * TailedBeastFormClock measures local elapsed time from it.
		 */
		public long receivedLocal;
		/**
		 * Server ticks per local tick, smoothed by TailedBeastFormClock.nextRate; stays 1.0 until
		 * a second payload with the same uuid arrives.
		 */
		public double rate = 1.0D;
		/**
		 * Last value returned by TailedBeastFormClock.now; negative infinity lets the first
		 * estimate through unconditionally.
		 */
		public double lastNow = Double.NEGATIVE_INFINITY;
		public final int action;
		public final int sequence;
		public final int actionVariant;
		public final boolean flying;
		public final boolean detached;
		public final float beastHealth;
		public final float beastMaximum;
		public final int sessionLimit;
		public final int sessionElapsed;
		public final int reachableStep;
		public final long masteryTicks;
		public final long masteryCapTicks;
		public final long nextUnlockTicks;
		public final long serverTick;
		/**
		 * Extrapolates from the server snapshot: limit 1200, elapsed 300, serverTick 1000 and
		 * worldTime 1100 give 1200 - 300 - 100 = 800. The result is clamped at zero, and a
		 * worldTime before serverTick counts as no time passed.
		 */
		public int remainingSessionTicks(long worldTime) {
			long elapsed = Math.max(0L, worldTime - serverTick);
			return Math.max(0, sessionLimit - sessionElapsed - (int) elapsed);
		}
		public boolean wasSwinging;
		public int lastSwingProgress = -1;
		public boolean facingInitialized;
		public final TailedBeastLocomotionState locomotion = new TailedBeastLocomotionState();
		public TailedBeastPoseBlend poseBlend = new TailedBeastPoseBlend();
		public TailedBeastTailAnimation tailAnimation = new TailedBeastTailAnimation();
		public TailedBeastFullFormTransition fullTransition = new TailedBeastFullFormTransition();
		public boolean roarInterrupted;
		public float previousFacingYaw, facingYaw;
		public long swingTick = Long.MIN_VALUE;
		public long bubbleBurstEndTick;
		public boolean strongBubbleBurst;

		/**
		 * Reuses the old transition object only when old has the same uuid, activation tick, seed
		 * and beast, so an in-flight transition keeps playing across updates. Otherwise the fresh
		 * instance from the field initializer stays. A step from stage 3 into stage 4 outside
		 * action 4 then begins the outgoing stage-3 silhouette at transitionTick; every other case
		 * clears it.
		 */
		void carryFullTransition(State old, double now) {
			if (old != null && old.uuid.equals(uuid) && old.activationTick == activationTick
					&& old.seed == seed && old.beastId.equals(beastId)) fullTransition = old.fullTransition;
			// Entering the full form from stage 3 starts the outgoing silhouette transition.
			if (form.stage == 4 && previous.stage == 3 && action != 4)
				fullTransition.begin(TailedBeastFormRenderer.base(3, beastId), 3, previous.tails, transitionTick, now);
			else fullTransition.clearOutgoing();
		}

		/**
		 * beast_id must resolve through TailedBeastDefinitionRegistry.require, because its tail
		 * count turns step and previous_step into forms. detached is forced false outside stage 4.
		 * A health value that fails the check reads as -1 and falls back to max. A missing session
		 * limit defaults to 1200 ticks, a missing mastery cap to 96*60*1000 = 5,760,000, and a
		 * missing server_tick to receivedTick.
		 */
		State(UUID uuid, CompoundNBT data, long receivedTick) {
			this.uuid = uuid;
			this.receivedTick = receivedTick;
			beastId = data.func_74779_i("beast_id");
			int tails = TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
			form = TailedBeastFormProgression.at(tails, data.func_74762_e("step"));
			previous = TailedBeastFormProgression.at(tails, data.func_74762_e("previous_step"));
			activationTick = data.func_74763_f("activation_tick");
			seed = data.func_74763_f("visual_seed");
			transitionTick = data.func_74763_f("transition_tick");
			actionTick = data.func_74763_f("action_tick");
			action = data.func_74762_e("action");
			sequence = data.func_74762_e("sequence");
			actionVariant = data.func_74762_e("action_variant");
			flying = data.func_74767_n("flying");
			CompoundNBT body = data.func_74775_l("companion");
			detached = form.stage == 4 && body.func_74767_n("detached");
			beastMaximum = body.func_74760_g("max");
			float raw = body.func_150297_b("health", 99) ? body.func_74760_g("health") : -1.0F;
			beastHealth = raw < 0.0F ? beastMaximum : raw;
			sessionLimit = data.func_74764_b("session_limit_ticks") ? data.func_74762_e("session_limit_ticks") : 1200;
			sessionElapsed = data.func_74762_e("session_elapsed_ticks");
			masteryTicks = data.func_74763_f("mastery_ticks");
			nextUnlockTicks = data.func_74763_f("next_unlock_ticks");
			masteryCapTicks = data.func_74764_b("mastery_cap_ticks") ? data.func_74763_f("mastery_cap_ticks") : 96 * 60 * 1000L;
			reachableStep = data.func_74762_e("reachable_step");
			serverTick = data.func_74764_b("server_tick") ? data.func_74763_f("server_tick") : receivedTick;
		}
	}

	/**
	 * Returns without effect when there is no client world. An empty payload ends the session,
	 * except that a State with the same uuid and action 4 is kept, so session can expire it 20
	 * ticks later. When a removed State was at stage 4 and the entity still has that uuid,
	 * func_213323_x_ is called on it.
	 */
	public static void accept(int id, UUID uuid, CompoundNBT data) {
		synchronizeWorld();
		if (world == null)
			return;
		State previous = STATES.get(id);
		if (data.isEmpty()) {
			if (previous == null || !previous.uuid.equals(uuid) || previous.action != 4) {
				STATES.remove(id);
				Entity entity = world.func_73045_a(id);
				if (previous != null && previous.form.stage == 4 && entity != null && entity.func_110124_au().equals(uuid))
					entity.func_213323_x_();
			}
			return;
		}
		// Built before the ordering check because the check compares its activation tick, seed and
		// sequence.
		State received = new State(uuid, data, world.func_82737_E());
		received.receivedLocal = TailedBeastBombClientClock.ticks();
		// Within one activation (same uuid, activation tick and seed), a lower sequence than the
		// stored one is stale and dropped. An equal sequence is accepted again, and a new
		// activation restarts ordering.
		if (previous != null && previous.uuid.equals(uuid)
				&& previous.activationTick == received.activationTick
				&& previous.seed == received.seed
				&& previous.sequence > received.sequence)
			return;
		// For the same uuid, the clock rate and rewind guard always carry over, and swing and
		// bubble state do too. Facing, locomotion, pose and tail carry over only within one
		// activation, and roarInterrupted also needs the same action tick. locomotion is final, so
		// it is copied into; poseBlend and tailAnimation are shared by reference.
		if (previous != null && previous.uuid.equals(uuid)) {
			received.rate = TailedBeastFormClock.nextRate(previous, received);
			received.lastNow = previous.lastNow;
			if (previous.activationTick == received.activationTick && previous.seed == received.seed) {
				received.facingInitialized = previous.facingInitialized;
				received.facingYaw = previous.facingYaw;
				received.previousFacingYaw = previous.previousFacingYaw;
				received.locomotion.copyFrom(previous.locomotion);
				received.poseBlend = previous.poseBlend;
				received.tailAnimation = previous.tailAnimation;
				if (previous.actionTick == received.actionTick)
					received.roarInterrupted = previous.roarInterrupted;
			}
			received.wasSwinging = previous.wasSwinging;
			received.lastSwingProgress = previous.lastSwingProgress;
			received.swingTick = previous.swingTick;
			received.bubbleBurstEndTick = previous.bubbleBurstEndTick;
			received.strongBubbleBurst = previous.strongBubbleBurst;
		}
		// Runs after the rate and lastNow copies so the playback time that starts a transition
		// comes from the smoothed clock; the call also updates lastNow.
		received.carryFullTransition(previous, (long) Math.floor(TailedBeastFormClock.now(received, 0.0D)));
		STATES.put(id, received);
		// The entity is refreshed on a first State, a stage change, a detached change, or a switch
		// into action 4.
		Entity resized = world.func_73045_a(id);
		if (resized != null && resized.func_110124_au().equals(uuid) && (
				previous == null || previous.form.stage != received.form.stage
						|| previous.detached != received.detached
						|| previous.action != received.action && received.action == 4))
			resized.func_213323_x_();
		// Only a newly inserted id grows the table, so the table holds at most 257 entries before
		// this loop. The loop therefore removes the oldest entry and never the one just put.
		while (STATES.size() > 256)
			STATES.remove(STATES.keySet().iterator().next());
		// Runs after the carry-over, so a changed transitionTick overrides the copied burst: 24
		// ticks and strong when the form stage differs from the previous stage, otherwise 12
		// ticks.
		Entity entity = world.func_73045_a(id);
		if (entity != null && entity.func_110124_au().equals(uuid) && previous != null
				&& received.transitionTick != previous.transitionTick) {
			received.strongBubbleBurst = received.form.stage != received.previous.stage;
			received.bubbleBurstEndTick = world.func_82737_E()
					+ (received.strongBubbleBurst ? 24 : 12);
		}
	}

	/**
	 * Filters out stage-4 sessions; callers that need those use session.
	 */
	public static State get(AbstractClientPlayerEntity player) {
		State state = session(player);
		return state != null && state.form.stage != 4 ? state : null;
	}

	/** The synchronized session of the player without the stage filter of {@link #get}, or null. */
	public static State session(AbstractClientPlayerEntity player) {
		synchronizeWorld();
		if (player == null || player.field_70170_p != world)
			return null;
		State state = STATES.get(player.func_145782_y());
		// The id may have been reused by another entity, so the stored uuid must match the
		// player's.
		if (state == null || !state.uuid.equals(player.func_110124_au()))
			return null;
		// This is the delayed expiry of an action-4 State that accept keeps on an empty payload:
		// once func_70089_S holds and more than 20 ticks have passed since receipt, the State is
		// dropped.
		if (state.action == 4 && player.func_70089_S() && world.func_82737_E() - state.receivedTick > 20L) {
			STATES.remove(player.func_145782_y());
			return null;
		}
		return state;
	}

	/**
	 * True only for a player passing func_70089_S whose non-stage-4 State is at stage 2 or above
	 * and whose action is not 4.
	 */
	public static boolean ownsCombat(Entity entity) {
		if (!(entity instanceof AbstractClientPlayerEntity) || !entity.func_70089_S())
			return false;
		State state = get((AbstractClientPlayerEntity) entity);
		return state != null && state.form.stage >= 2 && state.action != 4;
	}

	public static boolean ownsFlight(Entity entity) {
		if (!(entity instanceof AbstractClientPlayerEntity)
				|| !entity.func_70089_S())
			return false;
		State state = get((AbstractClientPlayerEntity) entity);
		return state != null && state.form.stage == 4 && "chomei".equals(state.beastId)
				&& state.action != 4;
	}

	public static boolean ownsFull(Entity entity) {
		if (!(entity instanceof AbstractClientPlayerEntity) || !entity.func_70089_S())
			return false;
		State state = get((AbstractClientPlayerEntity) entity);
		return state != null && state.form.stage == 4 && state.action != 4;
	}

	/**
	 * Any new world instance, including null, wipes every session so that entity ids from the old
	 * world cannot match.
	 */
	private static void synchronizeWorld() {
		ClientWorld current = Minecraft.func_71410_x().field_71441_e;
		if (current != world) {
			STATES.clear();
			world = current;
		}
	}

	/**
	 * Works only in the END phase. Each entry first expires its full transition against the
	 * playback time. An entry stays while its entity has the stored uuid and field_70128_L is
	 * false; an entity that is not loaded keeps the entry for at most 40 ticks after receipt. All
	 * other entries are removed through the iterator, which allows removal during the loop.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		synchronizeWorld();
		if (world == null)
			return;
		Iterator<Map.Entry<Integer, State>> iterator = STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, State> entry = iterator.next();
			Entity entity = world.func_73045_a(entry.getKey());
			State state = entry.getValue();
			state.fullTransition.expire(
					(long) Math.floor(TailedBeastFormClock.now(state, 0.0D)));
			if (entity == null ? world.func_82737_E() - state.receivedTick <= 40L
					: (!entity.field_70128_L && entity.func_110124_au().equals(state.uuid))) {
				// Facing and locomotion update only for players, but bubbles spawn for any
				// matching entity until bubbleBurstEndTick.
				if (entity != null && entity.func_70089_S()) {
					if (entity instanceof AbstractClientPlayerEntity) {
						updateLocomotion((AbstractClientPlayerEntity) entity, state);
						updateFacing((AbstractClientPlayerEntity) entity, state);
					}
					if (world.func_82737_E() < state.bubbleBurstEndTick)
						emitBoilingBubbles(entity, state);
				}
			} else {
				iterator.remove();
			}
		}
	}

	/**
	 * When field_72995_K holds, a player's jump at stage 2 or 3 is recorded at the floored
	 * playback time and interrupts the roar; get hides stage 4.
	 */
	@SubscribeEvent
	public static void jump(LivingEvent.LivingJumpEvent event) {
		if (event.getEntityLiving() instanceof AbstractClientPlayerEntity
				&& event.getEntityLiving().field_70170_p.field_72995_K) {
			AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) event.getEntityLiving();
			State state = get(player);
			if (state != null && state.form.stage >= 2) {
				state.locomotion.jump((long) Math.floor(TailedBeastFormClock.now(player, 0.0F)));
				state.roarInterrupted = true;
			}
		}
	}

	/**
	 * Builds the crouching, grounded and vertical-motion inputs for locomotion at the floored
	 * playback time. The local player reads vertical motion from func_213322_ci, while others use
	 * the height change since the previous tick. The local player's input and abilities add extra
	 * crouching and grounded cases.
	 */
	public static void updateLocomotion(AbstractClientPlayerEntity player, State state) {
		boolean local = player == Minecraft.func_71410_x().field_71439_g;
		boolean crouching = player.func_225608_bj_() || player.func_213453_ef()
				|| local && Minecraft.func_71410_x().field_71439_g.field_71158_b.field_228350_h_;
		double verticalMotion = local ? player.func_213322_ci().field_72448_b : player.func_226278_cu_() - player.field_70167_r;
		boolean grounded = player.func_233570_aj_() || player.func_184613_cA() || player.func_203007_ba()
				|| local && Minecraft.func_71410_x().field_71439_g.field_71075_bZ.field_75100_b;
		state.locomotion.update((long) Math.floor(TailedBeastFormClock.now(player, 0.0F)),
				grounded, verticalMotion, crouching);
		// Any jump, crouch, or horizontal move above 0.005 per tick interrupts the roar; for
		// example, moves of 0.003 and 0.004 give a hypot of exactly 0.005, which does not trigger
		// it.
		if (state.locomotion.jumping() || crouching || Math.hypot(player.func_226277_ct_() - player.field_70169_q,
				player.func_226281_cx_() - player.field_70166_s) > 0.005D)
			state.roarInterrupted = true;
	}

	/**
	 * Keeps previousFacingYaw and facingYaw as a per-tick pair for
	 * TailedBeastFormFacing.interpolate. In action 4 the pair freezes once initialized. In stage 4
	 * with a body, the pair follows the body's yaw; otherwise it eases toward a target.
	 */
	private static void updateFacing(AbstractClientPlayerEntity player, State state) {
		if (state.action == 4 && state.facingInitialized) {
			state.previousFacingYaw = state.facingYaw;
			return;
		}
		FullTailedBeastBodyEntity mount = FullTailedBeastBodySystem.body(player);
		if (state.form.stage == 4 && mount != null) {
			// On first use, previous takes the body yaw at partial 0, so the pair starts from the
			// body's own motion.
			state.previousFacingYaw = state.facingInitialized ? state.facingYaw : mount.bodyYaw(0.0F);
			state.facingYaw = mount.bodyYaw(1.0F);
			state.facingInitialized = true;
			return;
		}
		float target = player.field_70177_z;
		long localAction = (long) Math.floor(TailedBeastFormClock.now(state, 0.0D)) - state.actionTick;
		// While charging, or during the melee window of action 3, the target stays the player's
		// field_70177_z and ignores movement direction.
		boolean attack = TailedBeastBombClientClock.charging(player, state, world.func_82737_E())
				|| state.action == 3
						&& localAction < meleeDuration(state);
		if (!attack) {
			if (player == Minecraft.func_71410_x().field_71439_g) {
				MovementInput input = Minecraft.func_71410_x().field_71439_g.field_71158_b;
				if (input.field_192832_b != 0.0F || input.field_78902_a != 0.0F)
					target = (float) (target + Math.toDegrees(Math.atan2(-input.field_78902_a, input.field_192832_b)));
			} else target = TailedBeastFormFacing.directionYaw(
					player.func_226277_ct_() - player.field_70169_q,
					player.func_226281_cx_() - player.field_70166_s, target);
		}
		// The first call snaps to the player's yaw so that easing does not start from 0.
		if (!state.facingInitialized) {
			state.facingYaw = player.field_70177_z;
			state.previousFacingYaw = state.facingYaw;
			state.facingInitialized = true;
		}
		state.previousFacingYaw = state.facingYaw;
		state.facingYaw = TailedBeastFormFacing.approach(state.facingYaw, target);
	}

	/** Attack length of the full-form rig, or 10 ticks in the other stages. */
	public static int meleeDuration(State state) {
		return state.form.stage == 4
				? FullTailedBeastRig.of(state.beastId).attack(state.actionVariant).durationTicks
				: 10;
	}

	/**
	 * Only spawns when the viewpoint is within 48 blocks (compared squared, 2304) and is not this
	 * entity viewed in first person. The count is 7 strong or 3 normal; DECREASED halves it with a
	 * minimum of 1 (7 becomes 3, 3 becomes 1), and MINIMAL uses 1. Each bubble lands on a ring of
	 * 0.65 to 1.10 times the horizontal radius, 0.15 to 1.8 above the entity, and must pass
	 * JutsuVisualBudget.tryConsumeAmbient.
	 */
	private static void emitBoilingBubbles(Entity entity, State state) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Entity viewpoint = minecraft.func_175606_aa();
		if (viewpoint == null || viewpoint.func_70068_e(entity) > 48.0D * 48.0D)
			return;
		boolean firstPersonPlayer = viewpoint == entity
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
		if (firstPersonPlayer)
			return;
		int amount = state.strongBubbleBurst ? 7 : 3;
		if (minecraft.field_71474_y.field_74362_aa == ParticleStatus.DECREASED)
			amount = Math.max(1, amount / 2);
		if (minecraft.field_71474_y.field_74362_aa == ParticleStatus.MINIMAL)
			amount = 1;
		double horizontal = state.form.stage >= 2 ? 0.85D : 0.45D;
		double vertical = 1.65D;
		for (int i = 0; i < amount; i++) {
			double angle = world.field_73012_v.nextDouble() * Math.PI * 2.0D;
			double radius = horizontal * (0.65D + world.field_73012_v.nextDouble() * 0.45D);
			Vector3d position = entity.func_213303_ch().func_72441_c(Math.cos(angle) * radius,
					0.15D + world.field_73012_v.nextDouble() * vertical,
					Math.sin(angle) * radius);
			// The marker differs per entity, tick and bubble index, so the budget is queried with
			// a separate key for each bubble.
			int marker = entity.func_145782_y() * 7349 + (int) world.func_82737_E() * 31 + i;
			if (!JutsuVisualBudget.tryConsumeAmbient(world, position, marker)) continue;
			world.func_195594_a(TailedBeastChakraBubbleParticle.particle, position.field_72450_a, position.field_72448_b, position.field_72449_c,
					Math.cos(angle) * 0.012D, 0.025D + world.field_73012_v.nextDouble() * 0.025D, Math.sin(angle) * 0.012D);
		}
	}

	/**
	 * Drops every session on respawn; entries return only through later accept calls.
	 */
	@SubscribeEvent
	public static void respawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		STATES.clear();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		STATES.clear();
	}
}
