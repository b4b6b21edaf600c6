/*
 * Runs delayed and repeating jutsu callbacks on the logical server, using one priority queue per
 * world keyed by dimension key. schedule captures the live owner, the current JutsuEffectContext
 * and any Itachi night-cast identifiers into a ScheduledTask. Area tasks must first be accepted by
 * DeepForestAreaControlSystem. In the END phase of each server tick, runDueTasks polls tasks whose
 * due tick has arrived. It then re-checks the owner, the night cast and area suppression, runs the
 * task inside the matching effect scope, and requeues it with the returned delay. Death, logout,
 * dimension change, world unload and server stop drop queued tasks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuTaskScheduler {
	/**
	 * Any other return value below 1 is clamped to a one-tick delay when the task is requeued.
	 */
	public static final int COMPLETE = -1;
	/**
	 * A task that finishes after its world's entry has been replaced or removed is not requeued.
	 */
	private static final Map<RegistryKey<World>, WorldTaskQueue> TASKS_BY_WORLD = new HashMap<>();
	// Keeps equal-time tasks in scheduling order.
	private static long nextSequence;

	private JutsuTaskScheduler() {
	}

	/**
	 * Returns the next delay in ticks, or {@link #COMPLETE}.
	 *
	 * <p>A live owner is required before the task runs and again after it finishes.</p>
	 */
	@FunctionalInterface
	public interface Task {
		/**
		 * The returned value decides requeueing: COMPLETE ends the task, and any other value is a
		 * delay counted from the tick that ran it.
		 */
		int run(ServerWorld world, Entity owner);
	}

	/** Task covering an area that Deep Forest area control can suppress. */
	public interface AreaTask extends Task {
		/**
		 * Area control matches on this id, and a task scheduled inside an area scope with the same
		 * id reuses that scope's effect id.
		 */
		String getAreaRequirementId();

		/**
		 * Only the AREA phase runs inside an area scope; any other phase runs in a direct scope
		 * that still carries the effect id.
		 */
		default JutsuEffectContext.Phase getEffectPhase() {
			return JutsuEffectContext.Phase.AREA;
		}

		AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner);

		/**
		 * The default intersection test is a method reference to func_72326_a on bounds computed
		 * once, at the time of this call.
		 */
		default Predicate<AxisAlignedBB> getInkFlushIntersection(ServerWorld world, Entity owner) {
			AxisAlignedBB bounds = getAreaBounds(world, owner);
			return bounds::func_72326_a;
		}

		/** Called once when Deep Forest area control cancels this area. */
		default void cancelByDeepForest() {
		}
	}

	/** Schedules a task for a live owner to run after at least one tick. */
	public static void schedule(ServerWorld world, UUID ownerId, int delayTicks, Task task) {
		// Invalid input, a set field_72995_K flag, or an owner that is not live makes the call
		// return without doing anything.
		if (world == null || ownerId == null || task == null || world.field_72995_K)
			return;
		Entity liveOwner = JutsuOwnerLifecycle.findLiveOwner(world, ownerId);
		if (liveOwner == null)
			return;
		RegistryKey<World> worldKey = world.func_234923_W_();
		// The queue is created lazily and starts from the world's current tick, so a first delay
		// of 0 or 1 at tick 1000 becomes due at 1001, and a delay of 20 becomes due at 1020.
		WorldTaskQueue queue = TASKS_BY_WORLD.computeIfAbsent(worldKey, ignored -> new WorldTaskQueue(world.func_82737_E()));
		// Delays count from the last completed server tick of this world.
		long dueTick = queue.lastServerEnd + Math.max(1, delayTicks);
		// The globally active night cast takes precedence; if there is none, an owner acting as a
		// night actor with a private viewer supplies the viewer's UUID and its own attempt id.
		UUID nightOwnerId = ClanMissionSystem.getActiveItachiNightCastOwnerId();
		UUID nightAttemptId = ClanMissionSystem.getActiveItachiNightCastAttemptId();
		if (nightOwnerId == null && liveOwner instanceof LivingEntity) {
			ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer((LivingEntity) liveOwner);
			UUID actorAttemptId = ClanMissionSystem.getItachiNightActorAttemptId((LivingEntity) liveOwner);
			if (nightViewer != null && actorAttemptId != null) {
				nightOwnerId = nightViewer.func_110124_au();
				nightAttemptId = actorAttemptId;
			}
		}
		// The two ids are kept only as a pair; if either one is missing, both are cleared.
		if ((nightOwnerId == null) != (nightAttemptId == null)) {
			nightOwnerId = null;
			nightAttemptId = null;
		}
		// Each schedule takes the next sequence number, so tasks due on the same tick run in the
		// order they were scheduled.
		ScheduledTask scheduled = new ScheduledTask(world, liveOwner, ownerId, dueTick, nextSequence++, task, nightOwnerId, nightAttemptId);
		// An area task that area control refuses to register is dropped and never queued.
		if (scheduled.isAreaTask()
				&& !DeepForestAreaControlSystem.registerActiveAreaEffect(scheduled))
			return;
		queue.tasks.add(scheduled);
	}

	/** Removes every scheduled task owned by one player. */
	public static void cancelScheduledJutsu(ServerPlayerEntity player) {
		// Unlike schedule, this entry point throws on invalid input instead of returning quietly.
		if (player == null)
			throw new IllegalArgumentException("Scheduled jutsu cancellation requires a server player.");
		if (player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Scheduled jutsu cancellation must run on the logical server.");
		cancelOwner(player.func_110124_au());
	}

	/** Removes scheduled tasks for a set of owners and returns how many were removed. */
	public static int cancelScheduledJutsu(Set<UUID> ownerIds) {
		// A set containing null is rejected before any task is removed.
		if (ownerIds == null || ownerIds.contains(null))
			throw new IllegalArgumentException("Scheduled jutsu group cancellation requires non-null owner UUIDs.");
		if (ownerIds.isEmpty() || TASKS_BY_WORLD.isEmpty())
			return 0;

		Set<UUID> exactOwnerIds = new HashSet<>(ownerIds);
		int canceled = 0;
		for (WorldTaskQueue queue : TASKS_BY_WORLD.values()) {
			int previousSize = queue.tasks.size();
			// The loop iterates over a copy so the live queue can be modified during it; remove
			// succeeds only for tasks still present, and only those are unregistered.
			for (ScheduledTask task : new HashSet<>(queue.tasks)) {
				if (exactOwnerIds.contains(task.ownerId) && queue.tasks.remove(task))
					task.unregisterAreaEffect();
			}
			// The count is the drop in queue size, summed across every world.
			canceled += previousSize - queue.tasks.size();
		}
		return canceled;
	}

	/**
	 * HIGHEST priority with the END-phase check means queues advance once per tick, after the
	 * tick's other work.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// Without a running server, all queues are discarded.
		if (server == null) {
			TASKS_BY_WORLD.clear();
			return;
		}
		for (ServerWorld world : server.func_212370_w()) {
			RegistryKey<World> worldKey = world.func_234923_W_();
			WorldTaskQueue queue = TASKS_BY_WORLD.computeIfAbsent(worldKey, ignored -> new WorldTaskQueue(world.func_82737_E()));
			// Updating this before running keeps tasks scheduled during this pass from firing in
			// the same pass; at tick 500 a delay of 1 becomes due at 501.
			queue.lastServerEnd = world.func_82737_E();
			if (!queue.tasks.isEmpty()) {
				runDueTasks(world, queue);
			}
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		// Client-side deaths are ignored, while a server-side death removes every task owned by
		// the dying entity.
		if (event.getEntityLiving() == null || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		cancelOwner(event.getEntityLiving().func_110124_au());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		cancelOwner(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		cancelOwner(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() instanceof ServerWorld) {
			RegistryKey<World> worldKey = ((ServerWorld) event.getWorld()).func_234923_W_();
			// The queue is dropped whole without unregistering its area effects; a task running at
			// that moment sees the changed map entry and is not requeued.
			TASKS_BY_WORLD.remove(worldKey);
		}
	}

	@SubscribeEvent
	public static void onWorldLoad(WorldEvent.Load event) {
		if (event.getWorld() instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) event.getWorld();
			// A loaded world resets its base tick so that later delays count from its current
			// time.
			TASKS_BY_WORLD.computeIfAbsent(world.func_234923_W_(), ignored -> new WorldTaskQueue(world.func_82737_E())).lastServerEnd = world.func_82737_E();
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		TASKS_BY_WORLD.clear();
		// Restarting the sequence is possible because every queue has just been cleared.
		nextSequence = 0L;
	}

	private static void runDueTasks(ServerWorld world, WorldTaskQueue queue) {
		RegistryKey<World> worldKey = world.func_234923_W_();
		long currentTick = world.func_82737_E();
		// Requeued tasks are due at least one tick later, so this loop cannot rerun the same task
		// in the same tick.
		while (!queue.tasks.isEmpty() && queue.tasks.peek().dueTick <= currentTick) {
			ScheduledTask scheduled = queue.tasks.poll();
			// The canceled flag is set through cancelByDeepForest; such tasks are unregistered and
			// discarded here.
			if (scheduled.canceled) {
				scheduled.unregisterAreaEffect();
				continue;
			}
			Entity owner = JutsuOwnerLifecycle.findLiveOwner(world, scheduled.ownerId);
			if (owner == null) {
				scheduled.unregisterAreaEffect();
				continue;
			}
			// The anchor is refreshed before each run, whichever branch follows.
			SusanooPilotLifecycle.refreshExecutionAnchor(owner);
			// This stays true only after a successful resume, so the finally block ends only a
			// night cast that this task resumed.
			boolean resumedNightCast = false;
			try {
				if (scheduled.nightOwnerId != null) {
					resumedNightCast = ClanMissionSystem.resumeItachiNightJutsuCast(
							world, scheduled.nightOwnerId, scheduled.nightAttemptId);
					if (!resumedNightCast) {
						// The night cast this task belongs to can no longer be resumed.
						scheduled.unregisterAreaEffect();
						continue;
					}
				}
				// Bounds and the intersection test are recomputed each run; if area control
				// rejects the update, the task is not requeued.
				if (scheduled.isAreaTask() && !scheduled.refreshAreaEffect(world, owner))
					continue;

				int nextDelay;
				// The area scope is centred on the bounds' func_189972_c point; if tryAbsorb
				// succeeds, the task is canceled and never runs.
				if (scheduled.isAreaTask() && scheduled.getEffectPhase() == JutsuEffectContext.Phase.AREA) {
					try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(world, scheduled.getRequirementId(), scheduled.effectId, owner, scheduled.areaBounds,
							scheduled.areaBounds.func_189972_c(), scheduled.areaIntersection)) {
						if (JutsuEffectContext.current().tryAbsorb()) {
							scheduled.cancelByDeepForest();
							scheduled.unregisterAreaEffect();
							continue;
						}
						nextDelay = scheduled.task.run(world, owner);
					}
				} else {
					// Area tasks in other phases get a direct scope with their effect id, while
					// plain tasks re-enter the context captured when they were scheduled.
					try (JutsuEffectContext.Scope ignored = scheduled.isAreaTask()
							? JutsuEffectContext.enterDirect(scheduled.getRequirementId(), scheduled.effectId, owner)
							: JutsuEffectContext.enter(scheduled.directContext)) {
						nextDelay = scheduled.task.run(world, owner);
					}
				}
				// Requeueing stops on COMPLETE, when the owner is no longer live after the run, or
				// when this world's queue has been replaced.
				if (nextDelay == COMPLETE || JutsuOwnerLifecycle.getLiveOwner(world, owner) == null || TASKS_BY_WORLD.get(worldKey) != queue) {
					scheduled.unregisterAreaEffect();
				} else {
					// The delay counts from the current tick, and a fresh sequence number places
					// the task after others already queued for the same tick.
					scheduled.dueTick = currentTick + Math.max(1, nextDelay);
					scheduled.sequence = nextSequence++;
					queue.tasks.add(scheduled);
				}
			} catch (Throwable failure) {
				scheduled.unregisterAreaEffect();
				IceeramenMod.LOGGER.error("Removing failed jutsu task {} in {} for owner {}.", scheduled.task.getClass().getName(), worldKey, scheduled.ownerId, failure);
			} finally {
				if (resumedNightCast)
					ClanMissionSystem.endItachiNightJutsuCast();
			}
		}
	}

	/**
	 * Runs the same snapshot removal as the group cancellation, for a single owner and without
	 * counting.
	 */
	private static void cancelOwner(UUID ownerId) {
		if (ownerId == null || TASKS_BY_WORLD.isEmpty())
			return;
		for (WorldTaskQueue queue : TASKS_BY_WORLD.values()) {
			for (ScheduledTask task : new HashSet<>(queue.tasks)) {
				if (ownerId.equals(task.ownerId) && queue.tasks.remove(task))
					task.unregisterAreaEffect();
			}
		}
	}

	private static final class WorldTaskQueue {
		private final PriorityQueue<ScheduledTask> tasks = new PriorityQueue<>();
		/**
		 * Holds the tick recorded at the last END phase, or at load or creation; schedule adds
		 * delays to it.
		 */
		private long lastServerEnd;

		private WorldTaskQueue(long lastServerEnd) {
			this.lastServerEnd = lastServerEnd;
		}
	}

	/**
	 * The ordering uses dueTick first and sequence second; ScheduledTask also acts as the handle
	 * that area control tracks.
	 */
	private static final class ScheduledTask implements Comparable<ScheduledTask>,
			DeepForestAreaControlSystem.ActiveAreaEffect {
		private final UUID effectId;
		private final ServerWorld world;
		private final UUID ownerId;
		private final Task task;
		private final JutsuEffectContext.Context directContext;
		private final JutsuEffectContext.Phase effectPhase;
		private final UUID nightOwnerId;
		private final UUID nightAttemptId;
		private long dueTick;
		private long sequence;
		private AxisAlignedBB areaBounds;
		private Predicate<AxisAlignedBB> areaIntersection;
		private boolean canceled;

		private ScheduledTask(ServerWorld world, Entity owner, UUID ownerId, long dueTick, long sequence,
							 Task task, UUID nightOwnerId, UUID nightAttemptId) {
			this.world = world;
			this.ownerId = ownerId;
			this.dueTick = dueTick;
			this.sequence = sequence;
			this.task = task;
			// Only a non-area context is captured; area tasks rebuild their scope from effectId
			// and the current bounds.
			this.directContext = JutsuEffectContext.current() != null && !JutsuEffectContext.current().isArea() ? JutsuEffectContext.current() : null;
			this.effectPhase = task instanceof AreaTask
					? ((AreaTask) task).getEffectPhase()
					: JutsuEffectContext.Phase.DIRECT;
			this.nightOwnerId = nightOwnerId;
			this.nightAttemptId = nightAttemptId;
			JutsuEffectContext.Context parentArea = JutsuEffectContext.current();
			// Reusing the parent's id lets a follow-up task scheduled inside the same area, world
			// and requirement share that effect's identity.
			this.effectId = task instanceof AreaTask
					? (parentArea != null && parentArea.isArea()
							&& parentArea.getWorld() == world
							&& parentArea.getRequirementId().equals(((AreaTask) task).getAreaRequirementId())
							? parentArea.getEffectId()
							: UUID.randomUUID())
					: null;
			// Bounds are set here because area control receives this object at registration,
			// before the first run.
			if (isAreaTask()) {
				this.areaBounds = ((AreaTask) task).getAreaBounds(world, owner);
				this.areaIntersection = ((AreaTask) task).getInkFlushIntersection(world, owner);
			}
		}

		private boolean isAreaTask() {
			return task instanceof AreaTask;
		}

		private boolean refreshAreaEffect(ServerWorld expectedWorld, Entity owner) {
			if (!isAreaTask() || canceled || expectedWorld != world)
				return !canceled;
			this.areaBounds = ((AreaTask) task).getAreaBounds(expectedWorld, owner);
			this.areaIntersection = ((AreaTask) task).getInkFlushIntersection(expectedWorld, owner);
			return DeepForestAreaControlSystem.updateActiveAreaEffect(this);
		}

		private void unregisterAreaEffect() {
			if (isAreaTask())
				DeepForestAreaControlSystem.unregisterActiveAreaEffect(this);
		}

		@Override
		public UUID getEffectId() {
			return effectId;
		}

		@Override
		public ServerWorld getWorld() {
			return world;
		}

		@Override
		public String getRequirementId() {
			return ((AreaTask) task).getAreaRequirementId();
		}

		@Override
		public JutsuEffectContext.Phase getEffectPhase() {
			return effectPhase;
		}

		@Override
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			return areaIntersection;
		}

		@Override
		public UUID getSourceOwnerId() {
			return ownerId;
		}

		@Override
		public AxisAlignedBB getBounds() {
			return areaBounds;
		}

		@Override
		public Vector3d getSuppressionAnchor() {
			// Returns null when no bounds exist, as with non-area tasks.
			return areaBounds == null ? null : areaBounds.func_189972_c();
		}

		@Override
		public boolean isActive() {
			return isAreaTask() && !canceled;
		}

		@Override
		public void cancelByDeepForest() {
			// Repeat calls are ignored, so the task's own cancelByDeepForest runs at most once.
			if (canceled)
				return;
			canceled = true;
			((AreaTask) task).cancelByDeepForest();
		}

		@Override
		public int compareTo(ScheduledTask other) {
			// Ties on dueTick fall back to sequence, which keeps the scheduling order.
			int dueComparison = Long.compare(this.dueTick, other.dueTick);
			return dueComparison != 0 ? dueComparison : Long.compare(this.sequence, other.sequence);
		}
	}
}
