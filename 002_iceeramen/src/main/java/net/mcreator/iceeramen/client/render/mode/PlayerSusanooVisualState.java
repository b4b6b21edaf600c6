/*
 * Keeps a client-side, per-entity record of each player's Susanoo visual state. accept() feeds it
 * with validated update values, and renderers read it through get() and getByEntityId(). An
 * inactive update turns the current snapshot into a brief dismissal, and an active one replaces it
 * with a fresh immutable Snapshot, starting or cancelling the stage-up vortex and stage-down
 * outburst emitters according to how the stage moved. At the end of each client tick, dismissals
 * are retired, each tracked id is checked against the player it belonged to, ids missing too long
 * are dropped, and both emitters are ticked. The three maps share keys and are wiped together when
 * the client world changes, and on unload, logout and respawn.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.SusanooAppearance;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PlayerSusanooVisualState {
	/**
	 * Upper bound on ACTIVE entries; trim() evicts past this and cancels both emitters for each
	 * evicted id.
	 */
	private static final int MAX_TRACKED = 256;
	/**
	 * Eviction needs now minus the first-missing tick to exceed 40, so an id first missed at tick
	 * 100 is dropped at tick 141 at the earliest.
	 */
	private static final long MISSING_GRACE_TICKS = 40L;
	// Access-ordered so trim() evicts the least recently used snapshots first.
	private static final Map<Integer, Snapshot> ACTIVE = new LinkedHashMap<Integer, Snapshot>(32, 0.75F, true);
	/**
	 * Tick at which each active id was first found unresolvable; removed whenever the id resolves
	 * again or a new update arrives.
	 */
	private static final Map<Integer, Long> MISSING_SINCE = new LinkedHashMap<Integer, Long>();
	/**
	 * Player UUID last seen for each entity id, so an id later bound to a different entity is
	 * caught as a mismatch instead of inheriting the visuals.
	 */
	private static final Map<Integer, UUID> ENTITY_UUIDS = new LinkedHashMap<Integer, UUID>();
	/**
	 * World the maps belong to; synchronizeWorld compares by reference and wipes everything on any
	 * change, including to or from null.
	 */
	private static ClientWorld activeWorld;

	private PlayerSusanooVisualState() {
	}

	/**
	 * Validation runs before any state change, so a rejected update throws and leaves every map
	 * untouched.
	 */
	public static void accept(int entityId, boolean active, String requirementId, int stage, int packedRgb, String typeId,
			long activationGameTick, long visualSeed, double currentDurability, double maxDurability) {
		validate(entityId, active, requirementId, stage, packedRgb, typeId, activationGameTick, visualSeed,
				currentDurability, maxDurability);
		ClientWorld world = currentWorld();
		synchronizeWorld(world);
		// A known snapshot with a world present becomes a dismissing copy rather than being
		// removed. The outburst starts only on the first inactive update, with target stage 0.
		if (!active) {
			Snapshot previous = ACTIVE.get(entityId);
			if (previous != null && world != null) {
				if (!previous.isDismissing())
					SusanooStageDownOutburstClientEmitter.begin(entityId, previous, 0, world);
				ACTIVE.put(entityId, previous.beginDismissal(world.func_82737_E()));
				SusanooStageUpVortexClientEmitter.cancel(entityId);
			} else {
				// With no prior snapshot or no world there is nothing to fade out, so the id is
				// cleared outright.
				clearEntity(entityId);
			}
			return;
		}
		Snapshot previous = ACTIVE.get(entityId);
		int previousStage = previous == null ? 0 : previous.stage;
		// A dismissing previous snapshot counts as having no prior stage, so reactivating after a
		// dismissal never triggers stage-change effects.
		boolean upwardStageChange = previous != null && !previous.isDismissing() && stage > previousStage;
		boolean downwardStageChange = previous != null && !previous.isDismissing() && stage < previousStage;
		// The reveal flag persists across same-stage refreshes: an update from stage 2 to 3 sets
		// it, a later stage 3 update keeps it, and any other transition clears it.
		boolean stageUpReveal = upwardStageChange || previous != null && !previous.isDismissing()
				&& stage == previousStage && previous.stageUpReveal;
		// A same-stage refresh keeps the previous fade start; any other change restarts it at the
		// world's current tick, and only a first snapshot uses the activation tick. Example: stage
		// 2 with fade start 500 refreshed at stage 2 keeps 500, while a move to stage 3 at world
		// tick 900 gives 900.
		long fadeStartGameTick = activationGameTick;
		if (previous != null)
			fadeStartGameTick = previous.stage == stage && !previous.isDismissing() ? previous.fadeStartGameTick
					: world == null ? activationGameTick : world.func_82737_E();
		// The UUID is recorded only when the id currently resolves to a client player, for the
		// identity checks in onClientTick.
		Entity loaded = world == null ? null : world.func_73045_a(entityId);
		if (loaded instanceof AbstractClientPlayerEntity)
			ENTITY_UUIDS.put(entityId, loaded.func_110124_au());
		MISSING_SINCE.remove(entityId);
		// The outburst begins before the new snapshot is stored, receiving the previous snapshot
		// and the lower target stage.
		if (downwardStageChange)
			SusanooStageDownOutburstClientEmitter.begin(entityId, previous, stage, world);
		Snapshot next = new Snapshot(entityId, requirementId, stage,
				new SusanooAppearance(
						SusanooColorValue.ofPackedRgb(packedRgb),
						SusanooType.requireById(typeId, "Susanoo client snapshot")),
				activationGameTick, fadeStartGameTick, visualSeed, currentDurability, maxDurability, stageUpReveal);
		ACTIVE.put(entityId, next);
		// A rising stage cancels any outburst and starts the vortex from the old stage. A new
		// activation, a reactivation after dismissal or a falling stage cancels the vortex, and
		// also the outburst unless it was just begun. A same-stage refresh leaves running emitters
		// alone.
		if (upwardStageChange) {
			SusanooStageDownOutburstClientEmitter.cancel(entityId);
			SusanooStageUpVortexClientEmitter.begin(entityId, previousStage, next, world);
		} else if (previous == null || previous.isDismissing() || stage < previousStage) {
			SusanooStageUpVortexClientEmitter.cancel(entityId);
			if (!downwardStageChange)
				SusanooStageDownOutburstClientEmitter.cancel(entityId);
		}
		// put has refreshed access order, so the id just updated is last in line for eviction.
		trim();
	}

	/**
	 * In an access-ordered map, a successful lookup also moves the entry to the most recently used
	 * end.
	 */
	public static Snapshot get(AbstractClientPlayerEntity player) {
		return player == null ? null : ACTIVE.get(player.func_145782_y());
	}

	static Snapshot getByEntityId(int entityId) {
		return ACTIVE.get(entityId);
	}

	/**
	 * Removes every trace of one id: its snapshot, missing timestamp, UUID (also passed on to drop
	 * the grounded stage-three presentation) and both emitters.
	 */
	public static void clearEntity(int entityId) {
		ACTIVE.remove(entityId);
		MISSING_SINCE.remove(entityId);
		GroundedSusanooStageThreeView.forgetGeoPresentation(ENTITY_UUIDS.remove(entityId));
		SusanooStageUpVortexClientEmitter.cancel(entityId);
		SusanooStageDownOutburstClientEmitter.cancel(entityId);
	}

	/**
	 * Unlike synchronizeWorld, this also clears dismissal particles and forgets the world, so the
	 * next access re-syncs against whatever world is current.
	 */
	public static void clearAll() {
		ACTIVE.clear();
		MISSING_SINCE.clear();
		ENTITY_UUIDS.clear();
		GroundedSusanooStageThreeView.clearGeoPresentations();
		SusanooDismissalParticleEmitter.clearAll();
		SusanooStageUpVortexClientEmitter.clearAll();
		SusanooStageDownOutburstClientEmitter.clearAll();
		activeWorld = null;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Runs only in the END phase, so the work is done once per client tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		ClientWorld world = currentWorld();
		synchronizeWorld(world);
		if (world == null)
			return;
		long now = world.func_82737_E();
		Iterator<Map.Entry<Integer, Snapshot>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Snapshot> entry = iterator.next();
			Integer entityId = entry.getKey();
			Snapshot snapshot = entry.getValue();
			// Dismissing snapshots skip identity checks and are removed once five or more ticks
			// have passed since dismissal began.
			if (snapshot != null && snapshot.isDismissing()) {
				if (now - snapshot.getDismissalStartGameTick() >= 5L) {
					iterator.remove();
					MISSING_SINCE.remove(entityId);
					GroundedSusanooStageThreeView.forgetGeoPresentation(ENTITY_UUIDS.remove(entityId));
					SusanooStageUpVortexClientEmitter.cancel(entityId);
					SusanooStageDownOutburstClientEmitter.cancel(entityId);
				}
				continue;
			}
			Entity entity = world.func_73045_a(entityId);
			UUID expected = ENTITY_UUIDS.get(entityId);
			// A living, present client player whose UUID matches the recorded one, or with none
			// recorded yet, confirms the entry and resets its missing timer.
			if (entity instanceof AbstractClientPlayerEntity && !entity.field_70128_L && entity.func_70089_S()
					&& (expected == null || expected.equals(entity.func_110124_au()))) {
				ENTITY_UUIDS.put(entityId, entity.func_110124_au());
				MISSING_SINCE.remove(entityId);
				continue;
			}
			Long missing = MISSING_SINCE.get(entityId);
			// A mismatch means the id now resolves to a non-player or a different player and
			// evicts at once. An absent or dead entity only starts or advances the grace timer.
			boolean identityMismatch = entity != null && (!(entity instanceof AbstractClientPlayerEntity)
					|| expected != null && !expected.equals(entity.func_110124_au()));
			if (identityMismatch || missing != null && now - missing > MISSING_GRACE_TICKS) {
				iterator.remove();
				MISSING_SINCE.remove(entityId);
				GroundedSusanooStageThreeView.forgetGeoPresentation(ENTITY_UUIDS.remove(entityId));
				SusanooStageUpVortexClientEmitter.cancel(entityId);
				SusanooStageDownOutburstClientEmitter.cancel(entityId);
			}
			else if (missing == null)
				MISSING_SINCE.put(entityId, now);
		}
		// Both emitters tick once per client tick, after pruning, and only when a world exists.
		SusanooStageUpVortexClientEmitter.tick(world);
		SusanooStageDownOutburstClientEmitter.tick(world);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only client world unloads clear state; unloads of other world types are ignored.
		if (event != null && event.getWorld() instanceof ClientWorld)
			clearAll();
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clearAll();
	}

	@SubscribeEvent
	public static void onRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		clearAll();
	}

	/**
	 * Inactive updates must be fully zeroed: stage 0, empty strings, zero colour, ticks and seed,
	 * and durabilities of exactly positive zero.
	 */
	private static void validate(int entityId, boolean active, String requirementId, int stage, int packedRgb,
			String typeId, long activationGameTick, long visualSeed, double currentDurability, double maxDurability) {
		if (entityId <= 0)
			throw new IllegalArgumentException("Susanoo client entity id must be positive.");
		if (!active) {
			if (stage != 0 || requirementId == null || !requirementId.isEmpty() || packedRgb != 0 || typeId == null
					|| !typeId.isEmpty() || activationGameTick != 0L || visualSeed != 0L
					|| !isCanonicalZero(currentDurability) || !isCanonicalZero(maxDurability))
				throw new IllegalArgumentException("Inactive Susanoo client state must be canonical.");
			return;
		}
		// The requirement id must match its stage, so stage 3 requires susanoo_stage_3.
		String expected = stage == 1 ? "susanoo_stage_1" : stage == 2 ? "susanoo_stage_2"
				: stage == 3 ? "susanoo_stage_3"
				: stage == 4 ? "susanoo_stage_4"
				: stage == 5 ? "susanoo_stage_5" : "";
		// The colour must fit in 24 bits, the type must be known, and durability must be finite
		// with 0 < current <= max. For example, a current of 30 with a max of 100 passes, while 0
		// or 120 fails.
		if (!expected.equals(requirementId) || packedRgb < 0 || packedRgb > 0xFFFFFF
				|| SusanooType.findById(typeId) == null
				|| activationGameTick < 0L || !Double.isFinite(currentDurability)
				|| !Double.isFinite(maxDurability) || currentDurability <= 0.0D
				|| maxDurability <= 0.0D || currentDurability > maxDurability)
			throw new IllegalArgumentException("Active Susanoo client state is invalid.");
	}

	/**
	 * A raw bit comparison rejects negative zero, which == would accept as equal to 0.0.
	 */
	private static boolean isCanonicalZero(double value) {
		return Double.doubleToRawLongBits(value) == Double.doubleToRawLongBits(0.0D);
	}

	private static ClientWorld currentWorld() {
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft == null ? null : minecraft.field_71441_e;
	}

	/**
	 * Any change of world reference, including to null, discards all tracked state, since entity
	 * ids from another world cannot be matched.
	 */
	private static void synchronizeWorld(ClientWorld world) {
		if (activeWorld != world) {
			ACTIVE.clear();
			MISSING_SINCE.clear();
			ENTITY_UUIDS.clear();
			GroundedSusanooStageThreeView.clearGeoPresentations();
			SusanooStageUpVortexClientEmitter.clearAll();
			SusanooStageDownOutburstClientEmitter.clearAll();
			activeWorld = world;
		}
	}

	/**
	 * Evicts from the least recently accessed end until the size is within MAX_TRACKED, cleaning
	 * up each evicted id's related state.
	 */
	private static void trim() {
		while (ACTIVE.size() > MAX_TRACKED) {
			Iterator<Integer> iterator = ACTIVE.keySet().iterator();
			if (!iterator.hasNext())
				return;
			int id = iterator.next();
			iterator.remove();
			MISSING_SINCE.remove(id);
			GroundedSusanooStageThreeView.forgetGeoPresentation(ENTITY_UUIDS.remove(id));
			SusanooStageUpVortexClientEmitter.cancel(id);
			SusanooStageDownOutburstClientEmitter.cancel(id);
		}
	}

	/**
	 * Immutable view of one player's state; starting a dismissal yields a new copy instead of
	 * mutating this one.
	 */
	public static final class Snapshot {
		private final int entityId;
		private final String requirementId;
		private final int stage;
		private final SusanooAppearance appearance;
		private final long activationGameTick;
		private final long fadeStartGameTick;
		private final long visualSeed;
		private final double currentDurability;
		private final double maxDurability;
		private final boolean stageUpReveal;
		// Long.MIN_VALUE means the snapshot is not being dismissed.
		private final long dismissalStartGameTick;

		/**
		 * Builds a live snapshot, using the not-dismissing marker.
		 */
		private Snapshot(int entityId, String requirementId, int stage, SusanooAppearance appearance,
				long activationGameTick, long fadeStartGameTick, long visualSeed, double currentDurability,
				double maxDurability, boolean stageUpReveal) {
			this(entityId, requirementId, stage, appearance, activationGameTick, fadeStartGameTick, visualSeed,
					currentDurability, maxDurability, stageUpReveal, Long.MIN_VALUE);
		}

		private Snapshot(int entityId, String requirementId, int stage, SusanooAppearance appearance,
				long activationGameTick, long fadeStartGameTick, long visualSeed, double currentDurability,
				double maxDurability, boolean stageUpReveal, long dismissalStartGameTick) {
			this.entityId = entityId;
			this.requirementId = requirementId;
			this.stage = stage;
			this.appearance = appearance;
			this.activationGameTick = activationGameTick;
			this.fadeStartGameTick = fadeStartGameTick;
			this.visualSeed = visualSeed;
			this.currentDurability = currentDurability;
			this.maxDurability = maxDurability;
			this.stageUpReveal = stageUpReveal;
			this.dismissalStartGameTick = dismissalStartGameTick;
		}

		public int getEntityId() {
			return entityId;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public int getStage() {
			return stage;
		}

		public SusanooAppearance getAppearance() {
			return appearance;
		}

		public SusanooColorValue getColor() {
			return appearance.getColor();
		}

		public SusanooType getType() {
			return appearance.getType();
		}

		public long getActivationGameTick() {
			return activationGameTick;
		}

		public long getFadeStartGameTick() {
			return fadeStartGameTick;
		}

		public long getVisualSeed() {
			return visualSeed;
		}

		public boolean isStageUpReveal() {
			return stageUpReveal;
		}

		public double getCurrentDurability() {
			return currentDurability;
		}

		public double getMaxDurability() {
			return maxDurability;
		}

		/**
		 * Clamped to 0..1; for example, 30 of 100 gives 0.3.
		 */
		public double getHealthRatio() {
			return Math.max(0.0D, Math.min(1.0D, currentDurability / maxDurability));
		}

		/**
		 * A dismissing snapshot always reports tier 0, whatever its durability.
		 */
		public int getCrackTier() {
			return isDismissing() ? 0 : crackTierForHealthRatio(getHealthRatio());
		}

		public boolean isDismissing() {
			return dismissalStartGameTick != Long.MIN_VALUE;
		}

		public long getDismissalStartGameTick() {
			return dismissalStartGameTick;
		}

		/**
		 * Calling this again returns the same snapshot and keeps the original start tick. The copy
		 * clears the reveal flag and clamps negative ticks to 0, so the start tick can never equal
		 * the not-dismissing marker.
		 */
		private Snapshot beginDismissal(long gameTick) {
			return isDismissing() ? this
					: new Snapshot(entityId, requirementId, stage, appearance, activationGameTick, fadeStartGameTick,
							visualSeed, currentDurability, maxDurability, false, Math.max(0L, gameTick));
		}
	}

	/**
	 * Maps remaining health to crack tiers in 5% bands below 25%. For example, 0.18 fails >0.25
	 * and >0.20 and returns 2, exactly 0.25 gives 1, and 0.05 or less gives 5. NaN, infinite or
	 * non-positive ratios give 0.
	 */
	public static int crackTierForHealthRatio(double healthRatio) {
		if (!Double.isFinite(healthRatio) || healthRatio <= 0.0D)
			return 0;
		double clamped = Math.min(1.0D, healthRatio);
		if (clamped > 0.25D)
			return 0;
		if (clamped > 0.20D)
			return 1;
		if (clamped > 0.15D)
			return 2;
		if (clamped > 0.10D)
			return 3;
		if (clamped > 0.05D)
			return 4;
		return 5;
	}
}
