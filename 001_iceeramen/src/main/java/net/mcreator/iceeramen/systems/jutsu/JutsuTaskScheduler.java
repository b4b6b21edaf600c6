/*
 * Runs delayed and repeating jutsu work on the server, using one priority queue per dimension
 * ordered by due tick and then by a global insertion sequence. schedule queues a task for a live
 * owner, timed from the game time recorded at the last end-of-tick pass and tagged with any active
 * night-cast context. onServerTick then runs due tasks at the end of every server tick and
 * re-queues those that return a delay. Death, logout and dimension change drop all of an owner's
 * tasks, world unload drops that dimension's queue, and server stop clears everything and restarts
 * the sequence.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RegistryKey;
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
     * Return value of Task.run that ends the task; any other value is a delay in ticks, and values
     * below 1 are treated as 1.
     */
    public static final int COMPLETE = -1;

    /**
     * One queue per dimension key, created lazily by whichever of schedule, onServerTick or
     * onWorldLoad reaches it first.
     */
    private static final Map<RegistryKey<World>, WorldTaskQueue> TASKS_BY_WORLD = new HashMap<>();
    /**
     * Shared across all worlds; it breaks ties between tasks due on the same tick, in the order
     * they were queued or re-queued.
     */
    private static long nextSequence;

    private JutsuTaskScheduler() {
    }

    public static void schedule(ServerWorld world, UUID ownerId, int delayTicks, Task task) {
        if (world == null || ownerId == null || task == null || world.isRemote) {
            return;
        }

        // Scheduling for an owner who is not currently live does nothing, so no task is created
        // that would only be dropped on its first run.
        Entity liveOwner = JutsuOwnerLifecycle.findLiveOwner(world, ownerId);
        if (liveOwner == null) {
            return;
        }

        RegistryKey<World> worldKey = world.getDimensionKey();
        WorldTaskQueue queue = TASKS_BY_WORLD.computeIfAbsent(worldKey, ignored -> new WorldTaskQueue(world.getGameTime()));
        // Delays below 1 are raised to 1 and counted from lastServerEnd, not from the current game
        // time. For example, with lastServerEnd 1000, delays 0 and 1 both give tick 1001, and a
        // delay of 20 gives 1020.
        long dueTick = queue.lastServerEnd + Math.max(1, delayTicks);
        UUID nightOwnerId = ClanMissionSystem.getActiveItachiNightCastOwnerId();
        UUID nightAttemptId = ClanMissionSystem.getActiveItachiNightCastAttemptId();
        // When no night cast is active globally, the owner's own private-viewer context is used
        // instead, keyed by the viewer's UUID.
        if (nightOwnerId == null && liveOwner instanceof LivingEntity) {
            ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer((LivingEntity) liveOwner);
            UUID actorAttemptId = ClanMissionSystem.getItachiNightActorAttemptId((LivingEntity) liveOwner);
            if (nightViewer != null && actorAttemptId != null) {
                nightOwnerId = nightViewer.getUniqueID();
                nightAttemptId = actorAttemptId;
            }
        }
        // Keeps the pair all-or-nothing: a half-set context is discarded so the task runs without
        // night-cast handling.
        if ((nightOwnerId == null) != (nightAttemptId == null)) {
            nightOwnerId = null;
            nightAttemptId = null;
        }
        queue.tasks.add(new ScheduledTask(ownerId, dueTick, nextSequence++, task, nightOwnerId, nightAttemptId));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs after the worlds have ticked, and with HIGHEST priority, so queued jutsu work runs
        // before END-phase handlers of lower priority.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            // With no server there is nothing to run against, so stale queues are dropped.
            TASKS_BY_WORLD.clear();
            return;
        }

        for (ServerWorld world : server.getWorlds()) {
            RegistryKey<World> worldKey = world.getDimensionKey();
            WorldTaskQueue queue = TASKS_BY_WORLD.computeIfAbsent(worldKey, ignored -> new WorldTaskQueue(world.getGameTime()));
            // The tick is recorded before tasks run, so anything scheduled from inside a task is
            // due at least one tick later and cannot run in this same pass.
            queue.lastServerEnd = world.getGameTime();
            if (!queue.tasks.isEmpty()) {
                runDueTasks(world, queue);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() != null && !event.getEntityLiving().world.isRemote) {
            cancelOwner(event.getEntityLiving().getUniqueID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        cancelOwner(event.getPlayer().getUniqueID());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelOwner(event.getPlayer().getUniqueID());
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() instanceof ServerWorld) {
            RegistryKey<World> worldKey = ((ServerWorld) event.getWorld()).getDimensionKey();
            TASKS_BY_WORLD.remove(worldKey);
        }
    }

    @SubscribeEvent
    public static void onWorldLoad(WorldEvent.Load event) {
        if (event.getWorld() instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) event.getWorld();
            TASKS_BY_WORLD.computeIfAbsent(world.getDimensionKey(), ignored -> new WorldTaskQueue(world.getGameTime())).lastServerEnd = world.getGameTime();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        TASKS_BY_WORLD.clear();
        nextSequence = 0L;
    }

    private static void runDueTasks(ServerWorld world, WorldTaskQueue queue) {
        RegistryKey<World> worldKey = world.getDimensionKey();
        long currentTick = world.getGameTime();
        // Polls in due order until the head is in the future. Re-queued tasks get a due tick above
        // currentTick, so this loop always ends.
        while (!queue.tasks.isEmpty() && queue.tasks.peek().dueTick <= currentTick) {
            ScheduledTask scheduled = queue.tasks.poll();
            Entity owner = JutsuOwnerLifecycle.findLiveOwner(world, scheduled.ownerId);
            if (owner == null) {
                // A task whose owner is gone is dropped without running.
                continue;
            }

            boolean resumedNightCast = false;
            try {
                if (scheduled.nightOwnerId != null) {
                    // A task tagged with night-cast context runs only if that cast can be resumed;
                    // otherwise it is dropped. The finally block ends the cast only when it was
                    // resumed, and it also runs after continue or an exception.
                    resumedNightCast = ClanMissionSystem.resumeItachiNightJutsuCast(
                            world,
                            scheduled.nightOwnerId,
                            scheduled.nightAttemptId);
                    if (!resumedNightCast) {
                        continue;
                    }
                }

                int nextDelay = scheduled.task.run(world, owner);
                // Stops repeating when the task reports COMPLETE, when running it left the owner
                // no longer live, or when this world's queue was removed or replaced in the
                // meantime, for example by a world unload, since re-adding would go to a detached
                // queue.
                if (nextDelay == COMPLETE
                        || JutsuOwnerLifecycle.getLiveOwner(world, owner) == null
                        || TASKS_BY_WORLD.get(worldKey) != queue) {
                    continue;
                }

                // The task is re-added only after being polled, so changing dueTick and sequence
                // here cannot corrupt the heap order. For example, at tick 5000 a return of 0 puts
                // it at 5001, behind tasks already queued for that tick.
                scheduled.dueTick = currentTick + Math.max(1, nextDelay);
                scheduled.sequence = nextSequence++;
                queue.tasks.add(scheduled);
            } catch (Throwable failure) {
                IceeramenMod.LOGGER.error("Removing failed jutsu task {} in {} for owner {}.",
                        scheduled.task.getClass().getName(), worldKey, scheduled.ownerId, failure);
            } finally {
                if (resumedNightCast) {
                    ClanMissionSystem.endItachiNightJutsuCast();
                }
            }
        }
    }

    /**
     * Removes the owner's tasks from every dimension, because those tasks may sit in any world's
     * queue.
     */
    private static void cancelOwner(UUID ownerId) {
        if (ownerId == null || TASKS_BY_WORLD.isEmpty()) {
            return;
        }

        for (WorldTaskQueue queue : TASKS_BY_WORLD.values()) {
            queue.tasks.removeIf(task -> ownerId.equals(task.ownerId));
        }
    }

    @FunctionalInterface
    public interface Task {
        /**
         * Returns COMPLETE to finish, or a delay in ticks before the next run.
         */
        int run(ServerWorld world, Entity owner);
    }

    private static final class WorldTaskQueue {
        private final PriorityQueue<ScheduledTask> tasks = new PriorityQueue<>();
        /**
         * Game time of this world at the most recent end-of-tick pass or load; schedule measures
         * due ticks from it.
         */
        private long lastServerEnd;

        private WorldTaskQueue(long lastServerEnd) {
            this.lastServerEnd = lastServerEnd;
        }
    }

    private static final class ScheduledTask implements Comparable<ScheduledTask> {
        private final UUID ownerId;
        private final Task task;
        private final UUID nightOwnerId;
        private final UUID nightAttemptId;
        /**
         * Not final because a repeating task is rescheduled in place by updating these two fields.
         */
        private long dueTick;
        private long sequence;

        private ScheduledTask(UUID ownerId, long dueTick, long sequence, Task task,
                              UUID nightOwnerId, UUID nightAttemptId) {
            this.ownerId = ownerId;
            this.dueTick = dueTick;
            this.sequence = sequence;
            this.task = task;
            this.nightOwnerId = nightOwnerId;
            this.nightAttemptId = nightAttemptId;
        }

        @Override
        public int compareTo(ScheduledTask other) {
            int dueComparison = Long.compare(this.dueTick, other.dueTick);
            return dueComparison != 0 ? dueComparison : Long.compare(this.sequence, other.sequence);
        }
    }
}
