/*
 * Keeps the client's record of which entities show a tailed beast cloak, keyed by entity id.
 * Network-fed calls to accept or acceptSnapshot store immutable snapshots, and renderers read them
 * back through getRenderableSnapshot. A deactivated snapshot moves from the active map to a fading
 * map and stays there for DEACTIVATION_FADE_TICKS ticks. At the end of each client tick, entries
 * are dropped when their entity is gone, dead or now carries a different UUID. All maps are wiped
 * when the client world instance changes, and on unload, logout and respawn, and every removal
 * also clears the emitter and tail-motion helpers for that id.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client event bus, so the static handlers run with no instance; the private
 * constructor keeps the class from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastCloakVisualState {

        /**
         * Ends in "1", the last character accept parses back into the numeric stage, so it always
         * maps to STAGE_ONE.
         */
        public static final String STAGE_ONE_ID = "tailed_beast_stage_1";
        public static final int STAGE_ONE = 1;
        public static final int STAGE_ONE_TAIL_COUNT = 1;

        /**
         * Inclusive window: a snapshot deactivated at tick 100 still renders at tick 110 and is
         * dropped at tick 111.
         */
        public static final int DEACTIVATION_FADE_TICKS = 10;
        /**
         * Size cap applied separately to ACTIVE and FADING by trimToBound.
         */
        static final int MAX_TRACKED_ENTITIES = 256;
        /**
         * Strict bound: an id first seen missing at tick 500 is still kept at tick 540 and becomes
         * stale at tick 541.
         */
        static final long MISSING_ENTITY_GRACE_TICKS = 40L;
        /**
         * Access-ordered because the third constructor argument is true. Each get or put moves an
         * entry to the end, so the first key is the least recently used one, which trimToBound
         * evicts.
         */
        private static final Map<Integer, Snapshot> ACTIVE = new LinkedHashMap<>(32, 0.75F, true);
        /**
         * Holds copies made by asFading, with active set to false and a real deactivation tick,
         * ordered by access like ACTIVE.
         */
        private static final Map<Integer, Snapshot> FADING = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Tick at which an active id's entity was first found unusable; only set for ids that have
         * no recorded UUID.
         */
        private static final Map<Integer, Long> MISSING_SINCE = new LinkedHashMap<>();
        /**
         * UUID last seen under each id, which lets onClientTick tell the original entity apart
         * from a different one now holding the same id.
         */
        private static final Map<Integer, UUID> RESOLVED_ENTITY_UUID = new LinkedHashMap<>();
        /**
         * Compared by reference in synchronizeWorld to detect a change of world.
         */
        private static ClientWorld activeWorld;

	private TailedBeastCloakVisualState() {
	}

        public static void accept(
                        int entityId,
                        boolean active,
                        String stageId,
                        int tailCount,
                        String beastId,
                        long activationGameTick,
                        long seed
        ) {
                validate(entityId, active, stageId, tailCount, beastId, activationGameTick, seed);
                // Runs before any map is touched, so snapshots from an earlier world are wiped
                // before this update is applied.
                synchronizeWorld(currentWorld());
                if (!active) {
                        // Removing from ACTIVE first tells us whether there is anything to fade.
                        Snapshot previous = ACTIVE.remove(entityId);
                        MISSING_SINCE.remove(entityId);
                        if (previous == null) {
                                // No active snapshot existed, so this is a full cleanup that also
                                // removes any leftover fading entry.
                                clearEntity(entityId);
                        } else {
                                // Keep the last active snapshot around briefly so the cloak can fade out.
                                TailedBeastCloakClientEmitter.clearEntity(entityId);
                                // With no world there is no tick to time the fade from; MIN_VALUE
                                // marks that case, and the entity simply stops fading.
                                ClientWorld world = currentWorld();
                                long deactivationTick = world == null ? Long.MIN_VALUE : world.func_82737_E();
                                if (deactivationTick == Long.MIN_VALUE) {
                                        FADING.remove(entityId);
                                } else {
                                        // The fading copy keeps stage, tails and seed so the cloak
                                        // renders unchanged until the window ends.
                                        FADING.put(entityId, previous.asFading(deactivationTick));
                                        trimToBound(FADING);
                                }
                        }
                        return;
                }
                // Reactivating cancels any fade and missing timer, so the new snapshot starts
                // fresh.
                FADING.remove(entityId);
                MISSING_SINCE.remove(entityId);
                // Records the UUID now if a living entity is loaded. Otherwise the UUID is
                // cleared, so onClientTick treats the id as never resolved and gives it the grace
                // period.
                Entity loaded = currentWorld() == null ? null : currentWorld().func_73045_a(entityId);
                if (loaded instanceof LivingEntity) RESOLVED_ENTITY_UUID.put(entityId, loaded.func_110124_au());
                else RESOLVED_ENTITY_UUID.remove(entityId);
                // "tailed_beast_mode" gives stage 4; any other id uses its last character, so
                // "tailed_beast_stage_1" gives 1. Active snapshots carry MIN_VALUE as their
                // deactivation tick.
                ACTIVE.put(entityId, new Snapshot(entityId, true, stageId,
                                "tailed_beast_mode".equals(stageId) ? 4 : Integer.parseInt(stageId.substring(stageId.length() - 1)), tailCount,
                                beastId, activationGameTick, seed, Long.MIN_VALUE));
                // May evict the least recently accessed snapshot if the map has grown past 256
                // entries.
                trimToBound(ACTIVE);
        }

        /**
         * Only stage 1 maps to a stage id, and every other stage becomes "". The beast id is fixed
         * to "kurama" while active and "" when inactive, and the int seed is widened to long
         * before accept validates everything.
         */
        public static void acceptSnapshot(int entityId, boolean active, int stage, int tailCount, long activationGameTick, int seed) {
                String stageId = stage == 1 ? STAGE_ONE_ID : "";
                if (!active && stage != 0) throw new IllegalArgumentException("Inactive Tailed Beast cloak stage must be zero.");
                accept(entityId, active, stageId, tailCount, active ? "kurama" : "", activationGameTick, seed);
        }

        /**
         * Returns null for a null player, and never returns a fading snapshot.
         */
        public static Snapshot getSnapshot(AbstractClientPlayerEntity player) {
                return player == null ? null : getSnapshot(player.func_145782_y());
        }

        /**
         * Because ACTIVE is access-ordered, this lookup also marks the entry as recently used.
         */
        public static Snapshot getSnapshot(int entityId) {
                return ACTIVE.get(entityId);
        }

        /**
         * Checks in this order: a snapshot built for the fade pass, then the active snapshot, then
         * a fading one still inside its window. If none applies, it clears the id's fading data
         * and helper state and returns null.
         */
        public static Snapshot getRenderableSnapshot(LivingEntity player) {
                // During the cloak fade pass, a stage-one snapshot is built from the form transition state.
                if (TailedBeastFormRenderer.isCloakFadePass()
                                && player instanceof AbstractClientPlayerEntity) {
                        // The snapshot built here is never stored. Its tail count comes from the
                        // current form when that form is stage one, and from the previous form
                        // otherwise.
                        TailedBeastFormClientState.State state =
                                        TailedBeastFormClientState.get((AbstractClientPlayerEntity) player);
                        if (state != null && (state.previous.stage == 1
                                        || state.form.stage == 1)) {
                                return new Snapshot(
                                                player.func_145782_y(), true, STAGE_ONE_ID, STAGE_ONE,
                                                state.form.stage == 1
                                                                ? state.form.tails
                                                                : state.previous.tails,
                                                state.beastId, state.activationTick, state.seed,
                                                Long.MIN_VALUE);
                        }
                }
                // Placed after the fade-pass branch, which already fails its instanceof check on
                // null.
                if (player == null) return null;
                Snapshot active = ACTIVE.get(player.func_145782_y());
                if (active != null) return active;
                Snapshot fading = FADING.get(player.func_145782_y());
                ClientWorld world = currentWorld();
                // Example: deactivated at tick 200, this returns the snapshot up to tick 210; at
                // 211 the difference is 11 and the code falls through to cleanup.
                if (fading != null && world != null
                                && world.func_82737_E() - fading.deactivationGameTick <= DEACTIVATION_FADE_TICKS)
                        return fading;
                // Also reached when no snapshot exists at all, in which case these removals have
                // nothing to remove.
                FADING.remove(player.func_145782_y());
                RESOLVED_ENTITY_UUID.remove(player.func_145782_y());
                TailedBeastCloakClientEmitter.clearEntity(player.func_145782_y());
                TailedBeastCloakTailMotion.clearEntity(player.func_145782_y());
                return null;
        }

	/**
	 * Fading snapshots do not count as active.
	 */
	public static boolean isActive(AbstractClientPlayerEntity player) {
		return getSnapshot(player) != null;
	}

        /**
         * Removes the id from all four maps and from both helpers.
         */
        public static void clearEntity(int entityId) {
                ACTIVE.remove(entityId);
                FADING.remove(entityId);
                MISSING_SINCE.remove(entityId);
                RESOLVED_ENTITY_UUID.remove(entityId);
                TailedBeastCloakClientEmitter.clearEntity(entityId);
                TailedBeastCloakTailMotion.clearEntity(entityId);
        }

        /**
         * Unlike synchronizeWorld, this also resets activeWorld to null, so the next synchronize
         * call with a loaded world clears the maps again, which does nothing once they are empty.
         */
        public static void clearAll() {
                ACTIVE.clear();
                FADING.clear();
                MISSING_SINCE.clear();
                RESOLVED_ENTITY_UUID.clear();
                TailedBeastCloakClientEmitter.clearAll();
                TailedBeastCloakTailMotion.clearAll();
                activeWorld = null;
        }

        /**
         * Returns a copy, ordered from least to most recently accessed, that callers can iterate
         * while the maps change.
         */
        static java.util.List<Snapshot> activeSnapshots() {
                return new java.util.ArrayList<>(ACTIVE.values());
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
                // Acts only on the END phase, so the sweep runs once per tick.
                if (event.phase != TickEvent.Phase.END) return;
                ClientWorld world = currentWorld();
                // A change of world wipes everything first, and a null world returns right after
                // that wipe.
                synchronizeWorld(world);
                if (world == null) return;
                long now = world.func_82737_E();
                // Ids are collected here and cleared after the loop, because clearEntity removes
                // entries from ACTIVE, and doing that during keySet iteration would throw
                // ConcurrentModificationException.
                java.util.List<Integer> stale = new java.util.ArrayList<>();
                for (Integer entityId : ACTIVE.keySet()) {
                        Entity entity = world.func_73045_a(entityId);
                        if (!(entity instanceof LivingEntity) || entity.field_70128_L || !entity.func_70089_S()) {
                                // Never-resolved entities that are not loaded yet get a short grace period.
                                Long missingSince = MISSING_SINCE.get(entityId);
                                // The id is stale at once if it was ever resolved or an unfit
                                // entity object is present. Otherwise it gets a timer on its first
                                // miss and becomes stale once the grace period has passed.
                                if (RESOLVED_ENTITY_UUID.containsKey(entityId) || entity != null
                                                || (missingSince != null && now - missingSince > MISSING_ENTITY_GRACE_TICKS))
                                        stale.add(entityId);
                                else if (missingSince == null) MISSING_SINCE.put(entityId, now);
                        } else {
                            // A different UUID under the same id makes the snapshot stale.
                            // Otherwise the UUID is recorded and the timer cleared, which is how
                            // an entity that loads late becomes resolved.
                            UUID resolvedUuid = RESOLVED_ENTITY_UUID.get(entityId);
                            if (resolvedUuid != null && !resolvedUuid.equals(entity.func_110124_au()))
                                stale.add(entityId);
                            else { RESOLVED_ENTITY_UUID.put(entityId, entity.func_110124_au()); MISSING_SINCE.remove(entityId); }
                        }
                }
                for (Integer entityId : stale) clearEntity(entityId);
                // An explicit iterator lets entries be removed during the loop.
                java.util.Iterator<Map.Entry<Integer, Snapshot>> fading = FADING.entrySet().iterator();
                while (fading.hasNext()) {
                        Snapshot snapshot = fading.next().getValue();
                        Entity entity = world.func_73045_a(snapshot.entityId);
                        UUID resolvedUuid = RESOLVED_ENTITY_UUID.get(snapshot.entityId);
                        // A fading entry survives only while its entity is living, alive and has
                        // the same UUID (or none recorded), and the fade window is still open.
                        if (entity instanceof LivingEntity && !entity.field_70128_L && entity.func_70089_S()
                                        && (resolvedUuid == null || resolvedUuid.equals(entity.func_110124_au()))
                                        && now - snapshot.deactivationGameTick <= DEACTIVATION_FADE_TICKS)
                                continue;
                        fading.remove();
                        RESOLVED_ENTITY_UUID.remove(snapshot.entityId);
                        TailedBeastCloakClientEmitter.clearEntity(snapshot.entityId);
                        TailedBeastCloakTailMotion.clearEntity(snapshot.entityId);
                }
                // Runs after all removals, using the same tick value.
                TailedBeastCloakTailMotion.prune(now);
        }

        @SubscribeEvent
        public static void onWorldUnload(WorldEvent.Unload event) {
                // Only client world unloads trigger the wipe; other unload events are ignored.
                if (event != null && event.getWorld() instanceof ClientWorld) clearAll();
        }

        @SubscribeEvent
        public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
                // Logging out drops every snapshot and all helper state.
                clearAll();
        }

	@SubscribeEvent
	public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		// Respawning also resets all cloak state.
		clearAll();
	}

        /**
         * Rules enforced here: the entity id must be positive. Inactive updates must have null or
         * empty ids and zero values for tails, tick and seed. Active updates need a known beast, a
         * stage and tail count that the progression accepts for that beast's tail number, and a
         * non-negative activation tick.
         */
        private static void validate(
                        int entityId,
                        boolean active,
                        String stageId,
                        int tailCount,
                        String beastId,
                        long activationGameTick,
                        long seed
        ) {
                if (entityId <= 0) {
                        throw new IllegalArgumentException(
                                        "Tailed Beast cloak visual entity id must be positive: " + entityId + ".");
                }
                if (!active) {
                        if (stageId != null && !stageId.isEmpty()
                                        || tailCount != 0
                                        || beastId != null && !beastId.isEmpty()
                                        || activationGameTick != 0L
                                        || seed != 0L) {
                                throw new IllegalArgumentException(
                                                "Inactive Tailed Beast cloak snapshots must use canonical zero metadata.");
                        }
                        return;
                }
                // isKnownId is checked first, so require is only reached for ids the registry
                // knows.
                if (!TailedBeastDefinitionRegistry.isKnownId(beastId)
                                || !TailedBeastFormProgression.valid(stageId, tailCount,
                                                TailedBeastDefinitionRegistry.require(beastId)
                                                                .getTailNumber())) {
                        throw new IllegalArgumentException(
                                        "Unsupported tailed beast form snapshot");
                }
                if (activationGameTick < 0L) {
                        throw new IllegalArgumentException(
                                        "Tailed Beast cloak activation tick cannot be negative.");
                }
        }

	/**
	 * Returns null both when no Minecraft instance exists and when no world is loaded.
	 */
	private static ClientWorld currentWorld() {
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft == null ? null : minecraft.field_71441_e;
	}

	private static void synchronizeWorld(ClientWorld world) {
		// Compares by reference, so passing the same world instance again changes nothing.
		if (activeWorld == world) return;
		ACTIVE.clear();
		FADING.clear();
		MISSING_SINCE.clear();
		RESOLVED_ENTITY_UUID.clear();
		TailedBeastCloakClientEmitter.clearAll();
		TailedBeastCloakTailMotion.clearAll();
		activeWorld = world;
	}

        /**
         * Removes the eldest keys until the size is back to 256. Each evicted id also loses its
         * missing timer, its UUID and its helper data.
         */
        private static void trimToBound(Map<Integer, Snapshot> snapshots) {
                while (snapshots.size() > MAX_TRACKED_ENTITIES) {
                        java.util.Iterator<Integer> iterator = snapshots.keySet().iterator();
                        // Guards the iterator, although the size check above already means at
                        // least one key exists.
                        if (!iterator.hasNext()) return;
                        int entityId = iterator.next();
                        iterator.remove();
                        MISSING_SINCE.remove(entityId);
                        RESOLVED_ENTITY_UUID.remove(entityId);
                        TailedBeastCloakClientEmitter.clearEntity(entityId);
                        TailedBeastCloakTailMotion.clearEntity(entityId);
                }
        }

	/**
	 * Immutable value object; only this class can create one, through the private constructor.
	 */
	public static final class Snapshot {

		private final int entityId;
		private final boolean active;
		private final String stageId;
		private final int stage;
		private final int tailCount;
		private final String beastId;
		private final long activationGameTick;
		private final long seed;
                /**
                 * MIN_VALUE for active snapshots, and the real tick for copies made by asFading.
                 */
                private final long deactivationGameTick;

                private Snapshot(int entityId, boolean active, String stageId, int stage, int tailCount,
                                String beastId, long activationGameTick, long seed, long deactivationGameTick) {
                        this.entityId = entityId;
			this.active = active;
			this.stageId = stageId;
			this.stage = stage;
			this.tailCount = tailCount;
			this.beastId = beastId;
			this.activationGameTick = activationGameTick;
			this.seed = seed;
                        this.deactivationGameTick = deactivationGameTick;
                }

                /**
                 * Keeps everything except the active flag and the deactivation tick.
                 */
                private Snapshot asFading(long deactivationGameTick) {
                        return new Snapshot(entityId, false, stageId, stage, tailCount, beastId,
                                        activationGameTick, seed, deactivationGameTick);
                }

                public int getEntityId() {
                        return entityId;
                }

                public boolean isActive() {
                        return active;
                }

		public String getStageId() {
			return stageId;
		}

		public int getStage() {
			return stage;
		}

                public int getTailCount() {
                        return tailCount;
                }

                public String getBeastId() {
                        return beastId;
                }

                public long getActivationGameTick() {
			return activationGameTick;
		}

		public long getSeed() {
			return seed;
		}

                /**
                 * Only meaningful on fading snapshots; active ones return MIN_VALUE.
                 */
                public long getDeactivationGameTick() {
                        return deactivationGameTick;
                }
        }
}
