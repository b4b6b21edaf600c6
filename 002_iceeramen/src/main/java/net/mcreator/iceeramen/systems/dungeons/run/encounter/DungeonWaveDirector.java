/*
 * Runs a room's enemy waves from a fixed list of declared sub-waves, keeping separate state for
 * each run under a key built from the instance id and stage segment. Each tick asks that run's
 * DungeonWavePacer for a step; when a step begins a wave, the director takes a fresh scaling
 * snapshot, picks the wave's spawn markers and loads the scaled pool count into the pacer as its
 * reserve. Set pieces and trickled pool picks are then spawned round-robin over those markers.
 * progress reports wave number, projected enemies left, phase and hint from the same pacer state,
 * and isCleared drops the run once the pacer is done and no mobs live.
 */
package net.mcreator.iceeramen.systems.dungeons.run.encounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.dungeons.DungeonDefinition;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonEncounterConfig;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRunService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

/**
 * The declarative encounter: sub-waves with marker-selected spawn points,
 * weighted NPC pools and set pieces. Each wave takes a
 * {@link DungeonScalingMath} snapshot when it loads, which decides enemy
 * counts, health, damage and the living cap; a {@link DungeonWavePacer}
 * decides when waves load and how many enemies trickle in.
 */
public final class DungeonWaveDirector implements DungeonEncounterConfig {
    /**
     * Shared and unseeded; it sets each wave's starting marker and makes the weighted pool picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * One spawnable kind. The npc factories set templateId and the fight factory sets
     * fightCharacter, and spawn chooses its path by whether fightCharacter is null.
     */
    public static final class Entry {
        /** NPC template/profile for ordinary wave members; null for fight. */
        @Nullable public final String templateId;
        /** Character-fight participant; non-null spawns through DungeonFightBridge. */
        @Nullable public final String fightCharacter;
        /**
         * Passed unchanged to DungeonFightBridge.spawnBoss and may be null.
         */
        @Nullable public final String fightVariant;
        /**
         * Relative share in pick; a negative weight is stored as 0, so that entry can only be
         * chosen through pick's fallbacks.
         */
        public final double weight;
        /**
         * Handed to DungeonEnemies.spawn with the snapshot; it also decides the elite tier and the
         * per-member health slope.
         */
        public final DungeonScalingMath.Role role;
        private Entry(@Nullable String templateId, @Nullable String fightCharacter,
                      @Nullable String fightVariant, double weight, DungeonScalingMath.Role role) {
            this.templateId = templateId;
            this.fightCharacter = fightCharacter;
            this.fightVariant = fightVariant;
            this.weight = Math.max(0.0, weight);
            this.role = role;
        }
        public static Entry npc(String templateId, double weight) {
            return new Entry(templateId, null, null, weight, DungeonScalingMath.Role.WAVE);
        }

        public static Entry npc(String templateId, double weight, DungeonScalingMath.Role role) {
            return new Entry(templateId, null, null, weight, role);
        }

        /**
         * Fight entries get weight 1 and role BOSS. They are not added to run.mobs, so target
         * spreading and leastTargeted never count them.
         */
        public static Entry fight(String character, @Nullable String variant) {
            return new Entry(null, character, variant,
                    1.0, DungeonScalingMath.Role.BOSS);
        }
    }

    /** Party predicate polled while a wave waits in its break or trigger phase. */
    public interface Trigger {
        boolean ready(DungeonRunService.EncounterContext context);

        /**
         * The squared radius is computed once, and each member's distance is tested against it.
         */
        static Trigger memberWithin(double x, double y, double z, double radius) {
            final double r2 = radius * radius;
            return context -> {
                // Returns false on four of every five game ticks, even with a member in range, so
                // the wave can start up to four ticks late.
                if (context.gameTime() % 5L != 0L) return false;
                for (ServerPlayerEntity player : context.members()) {
                    if (player.func_70092_e(x, y, z) <= r2) return true;
                }
                return false;
            };
        }
    }

    /** One declared wave. Pools and set pieces may be empty. */
    public static final class SubWave {
        /**
         * Per-difficulty base pool counts, indexed by Difficulty ordinal in the order normal,
         * hard, nightmare; negatives are stored as 0.
         */
        final int[] base;
        /**
         * Weighted entries for trickled spawns. An empty pool gives the wave a reserve of 0 and
         * adds nothing to enemiesLeft beyond set pieces.
         */
        final List<Entry> pool = new ArrayList<>();
        /**
         * Counts are keyed by Entry, which has no equals override. Adding the same instance twice
         * lists it twice but keeps only the last counts, so both listings use them.
         */
        final List<Entry> setPiece = new ArrayList<>();
        // How many copies of each set piece a difficulty spawns (default 1).
        final java.util.Map<Entry, int[]> setPieceCounts = new java.util.HashMap<>();
        /**
         * Pool marker filter: a spawn marker qualifies by id or by its "group" value; with both
         * sets empty, every spawn marker qualifies.
         */
        final Set<String> ids = new LinkedHashSet<>();
        final Set<String> groups = new LinkedHashSet<>();
        /**
         * Set-piece marker filter. With no match, set pieces fall back to the pool markers.
         */
        final Set<String> setPieceIds = new LinkedHashSet<>();
        final Set<String> setPieceGroups = new LinkedHashSet<>();
        /**
         * Null means the wave starts as soon as the pacer allows, with no party check.
         */
        @Nullable Trigger trigger;
        @Nullable SpawnHook hook;
        /**
         * Empty selects the default trigger text in progress.
         */
        String triggerHint = "";

        private SubWave(int normal, int hard, int nightmare) {
            this.base = new int[] { Math.max(0, normal), Math.max(0, hard), Math.max(0, nightmare) };
        }

        public static SubWave of(int normal, int hard, int nightmare) {
            return new SubWave(normal, hard, nightmare);
        }

        public SubWave pool(String templateId, double weight) {
            pool.add(Entry.npc(templateId, weight));
            return this;
        }

        public SubWave pool(Entry entry) { pool.add(entry); return this; }

        /**
         * Each entry gets a count of 1 on every difficulty.
         */
        public SubWave setPiece(Entry... entries) {
            for (Entry entry : entries) setPiece(entry, 1, 1, 1);
            return this;
        }

        /** Spawn this set piece a difficulty-specific number of times. Copies
         *  are spread over the set-piece markers, or over the pool markers
         *  when none are declared. */
        public SubWave setPiece(Entry entry, int normal, int hard, int nightmare) {
            setPiece.add(entry);
            setPieceCounts.put(entry, new int[] {
                    Math.max(0, normal), Math.max(0, hard), Math.max(0, nightmare) });
            return this;
        }

        /** The set-piece entries a difficulty spawns, expanded by its count. */
        public List<Entry> setPieceFor(DungeonNetwork.Difficulty difficulty) {
            List<Entry> out = new ArrayList<>();
            for (Entry e : setPiece) {
                int[] counts = setPieceCounts.get(e);
                int n = counts == null ? 1 : counts[difficulty.ordinal()];
                for (int k = 0; k < n; k++) out.add(e);
            }
            return out;
        }
        public SubWave markers(String... markerIds) { ids.addAll(Arrays.asList(markerIds)); return this; }
        public SubWave groups(String... markerGroups) { groups.addAll(Arrays.asList(markerGroups)); return this; }
        public SubWave setPieceMarkers(String... markerIds) {
            setPieceIds.addAll(Arrays.asList(markerIds));
            return this;
        }
        public SubWave setPieceGroups(String... markerGroups) {
            setPieceGroups.addAll(Arrays.asList(markerGroups));
            return this;
        }
        public SubWave trigger(Trigger trigger) { this.trigger = trigger; return this; }
        /**
         * Null is stored as empty so progress can test isEmpty without a null check.
         */
        public SubWave hint(String text) { this.triggerHint = text == null ? "" : text; return this; }
        public SubWave onSpawn(SpawnHook hook) { this.hook = hook; return this; }
        public int baseCount(DungeonNetwork.Difficulty difficulty) {
            return base[difficulty.ordinal()];
        }
    }

    /**
     * Called after every spawn that returns a non-null NPC, fight bosses included, with the marker
     * that was used.
     */
    public interface SpawnHook {
        void onSpawn(DungeonRunService.EncounterContext context,
                     DungeonDefinition.Marker marker, ShinobiNpcEntity.CustomEntity npc);
    }

    /**
     * Mutable state for one run of this director.
     */
    private static final class Run {
        final DungeonWavePacer pacer;
        /**
         * Null until the first wave loads. Spawning is skipped while it is null, and the alive cap
         * falls back to the solo cap.
         */
        @Nullable DungeonScalingMath.Snapshot scaling;
        /**
         * Refreshed before each spawn batch, so leastTargeted sees the current party.
         */
        List<ServerPlayerEntity> members = Collections.emptyList();
        /**
         * Only NPCs spawned through DungeonEnemies. Dead ones are pruned before spawning and
         * before target spreading.
         */
        final List<ShinobiNpcEntity.CustomEntity> mobs = new ArrayList<>();
        final List<DungeonDefinition.Marker> poolMarkers = new ArrayList<>();
        final List<DungeonDefinition.Marker> setMarkers = new ArrayList<>();
        /**
         * Shared round-robin counter for pool and set-piece markers; reset to a random start at
         * each wave load.
         */
        int nextMarker;
        Run(int subWaves) { this.pacer = new DungeonWavePacer(subWaves); }
    }

    private final List<SubWave> waves;
    /**
     * One director can serve several instances and segments at once, one Run per key.
     */
    private final Map<String, Run> runs = new HashMap<>();
    private String roomName = "";

    /**
     * The varargs array is copied into an unmodifiable list, but the SubWave objects inside it are
     * shared and still mutable.
     */
    public DungeonWaveDirector(SubWave... waves) {
        this.waves = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(waves)));
    }

    /** Sets the room name reported by {@link #roomName()}. */
    public DungeonWaveDirector named(String name) {
        this.roomName = name == null ? "" : name;
        return this;
    }

    @Override public String roomName() { return this.roomName; }

    /**
     * The projected number of enemies still to fight: the living ones, plus
     * the current wave's reserve and pending set piece when it is
     * {@code loaded}, plus every later wave's scaled pool count and set
     * pieces. {@code loaded} says the current wave has already been loaded
     * rather than still waiting.
     */
    public static int enemiesLeft(List<SubWave> waves, int index, boolean loaded,
                                  int reserve, int setPieceLeft, int alive,
                                  int partySize, DungeonNetwork.Difficulty difficulty) {
        int left = Math.max(0, alive);
        int next = loaded ? index + 1 : index; // a loaded wave is counted by its reserve
        if (loaded) left += Math.max(0, reserve) + Math.max(0, setPieceLeft);
        // Each wave not yet loaded adds its scaled pool count and its expanded set pieces.
        // Example: base 4 on HARD with a party of 3 gives 4 × (1 + 0.6 × 2) = 8.8, which rounds up
        // to 9.
        for (int k = next; k < waves.size(); k++) {
            SubWave sub = waves.get(k);
            // The pool check matches the reserve of 0 that tick loads for a wave with an empty
            // pool.
            if (!sub.pool.isEmpty()) left += DungeonScalingMath.enemyCount(sub.base[difficulty.ordinal()], partySize, difficulty);
            left += sub.setPieceFor(difficulty).size();
        }
        return left;
    }

    @Override
    public boolean progress(DungeonRunService.EncounterContext context, DungeonEncounterConfig.Progress out) {
        Run run = runs.get(key(context));
        // False tells the caller there is nothing to report: the run has not started, it was
        // cleared, or no waves were declared.
        if (run == null || waves.isEmpty()) return false;
        DungeonWavePacer pacer = run.pacer;
        DungeonWavePacer.Phase phase = pacer.phase();
        // The min keeps the lookup inside the list even if the pacer's index passes the last wave.
        int index = Math.min(pacer.index(), waves.size() - 1);
        SubWave sub = waves.get(index);
        // In these phases the current wave's reserve has been loaded. In BREAK and TRIGGER it has
        // not, so enemiesLeft counts that wave from its base count instead.
        boolean loaded = phase == DungeonWavePacer.Phase.SPAWNING || phase == DungeonWavePacer.Phase.CLEARING
                || phase == DungeonWavePacer.Phase.LOADING || phase == DungeonWavePacer.Phase.DONE;
        int setPieceLeft = pacer.setPiecePending()
                ? sub.setPieceFor(context.difficulty()).size() : 0;
        // An empty member list is treated as a solo party.
        int partySize = Math.max(1, context.members().size());
        out.kind = "wave";
        // One-based for display and capped at the wave count.
        out.wave = Math.min(waves.size(), pacer.index() + 1);
        out.waveCount = waves.size();
        // Living bodies now plus everything still to spawn.
        int alive = context.livingMobs();
        // Once the pacer is done, nothing remains to spawn, so only living mobs count.
        out.enemiesLeft = pacer.isDone() ? alive
                : enemiesLeft(waves, index, loaded, pacer.reserve(), setPieceLeft, alive,
                            partySize, context.difficulty());
        boolean last = index >= waves.size() - 1;
        switch (phase) {
            case BREAK:
                out.phase = "break";
                // Ticks until the pacer's ready time, never negative.
                out.countdownTicks = (int) Math.max(0L, pacer.readyAt() - context.gameTime());
                out.hint = (pacer.index() == 0 ? "First wave in " : "Next wave in ") + "{s}" + "s";
                break;
            case TRIGGER:
                out.phase = "trigger";
                out.hint = sub.triggerHint.isEmpty() ? "Move on to call the next wave" : sub.triggerHint;
                break;
            case CLEARING:
            case DONE:
                out.phase = "fight";
                out.hint = last ? "Last wave: clear the room" : "Defeat them to call the next wave";
                break;
            default:
                out.phase = "fight";
                out.hint = "More are on the way";
                break;
        }
        return true;
    }

    /**
     * start recovers the instance id by cutting at the last '/', which splits correctly only while
     * the segment text contains no '/'.
     */
    private static String key(DungeonRunService.EncounterContext context) {
        return context.instance.id + "/" + context.stage.segment;
    }

    /** The run's scaling snapshot, or null before its first wave loads. */
    @Nullable
    public DungeonScalingMath.Snapshot scaling(DungeonRunService.EncounterContext context) {
        Run run = runs.get(key(context));
        return run == null ? null : run.scaling;
    }

    @Override
    public void start(DungeonRunService.EncounterContext context) {
        // Drop runs of instances that are no longer active: an interrupted
        // run never reaches isCleared, so it would otherwise stay forever.
        runs.keySet().removeIf(k -> !DungeonRunService.isActiveInstance(
                k.substring(0, k.lastIndexOf('/'))));
        DungeonFightBridge.prune();
        // Replaces any run already under this key, so restarting a stage resets pacing and drops
        // the old snapshot.
        Run run = new Run(waves.size());
        run.pacer.start(context.gameTime());
        runs.put(key(context), run);
    }

    @Override
    public void tick(DungeonRunService.EncounterContext context) {
        Run run = runs.get(key(context));
        // Starts lazily; the first tick after that only creates the run and takes no pacer step.
        if (run == null) { start(context); return; }
        long now = context.gameTime();
        // Keep fight-summoned adds on this run's scaling.
        if (run.scaling != null && now % 10L == 0L) DungeonFightBridge.adoptAdds(context, run.scaling);
        if (now % 20L == 0L) context.adoptStrays();
        // After the last wave, only the periodic adoption above keeps running.
        if (run.pacer.isDone()) return;
        SubWave sub = waves.get(run.pacer.index());
        DungeonWavePacer.Phase phase = run.pacer.phase();
        boolean waiting = phase == DungeonWavePacer.Phase.BREAK || phase == DungeonWavePacer.Phase.TRIGGER;
        // The trigger is polled only in the waiting phases; outside them, or with no trigger, the
        // pacer is told the wave may proceed.
        boolean triggered = !waiting || sub.trigger == null || sub.trigger.ready(context);
        int alive = context.livingMobs();
        // Before the first snapshot, fall back to the solo cap.
        int cap = run.scaling != null ? run.scaling.aliveCap()
                : DungeonScalingMath.aliveCap(1, context.difficulty());
        DungeonWavePacer.Step step = run.pacer.tick(now, alive, cap, triggered);
        if (step.begin >= 0) {
            // A new wave: snapshot scaling, pick its markers and load its reserve.
            run.scaling = DungeonPower.snapshot(context);
            run.members = context.members();
            selectMarkers(context, sub, run);
            // The reserve is the scaled pool count. Example: base 3 on NORMAL with two members
            // gives 3 × 1.5 = 4.5, which rounds up to 5.
            int reserve = sub.pool.isEmpty() ? 0 : run.scaling.count(sub.base[context.difficulty().ordinal()]);
            run.pacer.load(reserve, !sub.setPieceFor(context.difficulty()).isEmpty(), now);
            // Re-tick at once so the loaded wave starts spawning this tick.
            step = run.pacer.tick(now, alive, run.scaling.aliveCap(), true);
        }
        // Members are refreshed and dead mobs pruned first, so leastTargeted balances against the
        // current state.
        if (step.setPiece || step.trickle > 0) {
            run.members = context.members();
            run.mobs.removeIf(mob -> !mob.func_70089_S());
            if (step.setPiece) {
                // Every copy of the expanded set piece spawns in this one tick.
                for (Entry entry : sub.setPieceFor(context.difficulty())) {
                    spawn(context, run, sub, entry,
                          run.setMarkers.isEmpty() ? run.poolMarkers : run.setMarkers);
                }
            }
            for (int i = 0; i < step.trickle; i++) {
                // pick returns null for an empty pool, and spawn then does nothing for that slot.
                spawn(context, run, sub, pick(sub.pool), run.poolMarkers);
            }
        }
        // Periodically spread the living mobs' targets across the party.
        if (now % 100L == 0L && !run.mobs.isEmpty()) {
            run.mobs.removeIf(mob -> !mob.func_70089_S());
            DungeonEnemies.spreadTargets(context.members(), run.mobs);
        }
    }

    @Override
    public boolean isCleared(DungeonRunService.EncounterContext context) {
        Run run = runs.get(key(context));
        if (run == null) return context.livingMobs() == 0;
        if (run.pacer.isDone() && context.livingMobs() <= 0) {
            runs.remove(key(context));
            return true;
        }
        return false;
    }

    private static void selectMarkers(DungeonRunService.EncounterContext context, SubWave sub, Run run) {
        run.poolMarkers.clear();
        run.setMarkers.clear();
        for (DungeonDefinition.Marker m : context.markers("spawn")) {
            String group = m.data != null && m.data.has("group") ? m.data.get("group").getAsString() : "";
            // Pool markers: all spawn markers unless the wave names ids or groups.
            if (sub.ids.isEmpty() && sub.groups.isEmpty()
                    || sub.ids.contains(m.id) || sub.groups.contains(group)) {
                run.poolMarkers.add(m);
            }
            // Set-piece markers: only those the wave names explicitly.
            if (sub.setPieceIds.contains(m.id) || sub.setPieceGroups.contains(group)) {
                run.setMarkers.add(m);
            }
        }
        // A random start keeps successive waves from all opening on the same marker.
        run.nextMarker = run.poolMarkers.isEmpty() ? 0 : RANDOM.nextInt(run.poolMarkers.size());
    }

    @Nullable
    private static Entry pick(List<Entry> pool) {
        double total = 0;
        for (Entry e : pool) total += e.weight;
        if (pool.isEmpty() || total <= 0) return pool.isEmpty() ? null : pool.get(0);
        double r = RANDOM.nextDouble() * total;
        for (Entry e : pool) {
            r -= e.weight;
            if (r <= 0) return e;
        }
        return pool.get(pool.size() - 1);
    }

    private static void spawn(DungeonRunService.EncounterContext context, Run run,
                              SubWave sub, @Nullable Entry entry, List<DungeonDefinition.Marker> markers) {
        // Missing entry, markers or snapshot makes the call a silent no-op, and the marker counter
        // does not advance.
        if (entry == null || markers.isEmpty() || run.scaling == null) return;
        // The counter advances after each use, so copies rotate through the markers.
        DungeonDefinition.Marker marker = markers.get(run.nextMarker++ % markers.size());
        ShinobiNpcEntity.CustomEntity npc;
        // Fight characters spawn through the bridge at the marker's block position with the run's
        // snapshot, outside run.mobs.
        if (entry.fightCharacter != null) {
            npc = DungeonFightBridge.spawnBoss(context, entry.fightCharacter, entry.fightVariant,
                    marker.pos, run.scaling);
        } else {
            Vector3d pos = Vector3d.func_237492_c_(marker.pos);
            // Aim the new mob at the member the fewest mobs are targeting.
            ServerPlayerEntity target = DungeonEnemies.leastTargeted(
                    run.members, run.mobs, pos);
            npc = DungeonEnemies.spawn(context, entry.templateId, pos, entry.role, run.scaling, target);
            if (npc != null) run.mobs.add(npc);
        }
        // The hook sees only NPCs that actually spawned.
        if (npc != null && sub.hook != null) sub.hook.onSpawn(context, marker, npc);
    }
}
