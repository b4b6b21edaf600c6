/*
 * Keeps the table of named hooks that chronicle HOOK steps look up by id. The table is filled once
 * in the static initializer, in registration order. A Context bundles what a hook sees: the
 * player, mission, step, params, step data, a scratch map, an optional point, the session token
 * and the actor collection. Hooks must implement tick; every other callback has a neutral default.
 * Register, find and ids are synchronized on the class. Register rejects malformed or repeated
 * ids, so a bad entry in the static block makes class initialization fail.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.story.chronicle.hooks.FodScrollHuntHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.HeroWaterHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.JoninMarksHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.JudgedDuelHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.RaceHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.SnakeStandsHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.SquadOperationHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.TagPracticeHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.TeachJutsuHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.VillageBranchHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.VillageGiftHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.WaterWalkHook;
import net.mcreator.iceeramen.systems.story.chronicle.hooks.WrittenTestHook;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Registry of the named hooks that chronicle steps can run.
 */
public final class ChronicleHooks {

    public static final String DONE = "+";

    /**
     * This field must stay declared above the static block. Static initializers run in textual
     * order, so the register calls would otherwise find a null map. LinkedHashMap keeps insertion
     * order, so ids() lists hooks in registration order.
     */
    private static final Map<String, Hook> HOOKS = new LinkedHashMap<>();
    /** Scratch maps handed to hook contexts, one per key. */
    static final Map<String, Map<String, Object>> SCRATCH = new HashMap<>();

    /**
     * What a hook sees of the step it is running.
     */
    public static final class Context {
        public final ServerPlayerEntity player;
        public final ChronicleMission mission;
        public final ChronicleMission.Step step;
        public final JsonObject params;
        /** The step's data; hooks may keep their state here. */
        public final CompoundNBT data;
        public final Map<String, Object> scratch;
        @Nullable public final ChronicleSites.Point point;
        public final String token;
        private final java.util.Collection<java.util.UUID> actors;

        Context(ServerPlayerEntity player, ChronicleMission mission, ChronicleMission.Step step,
                CompoundNBT data, Map<String, Object> scratch, @Nullable ChronicleSites.Point point,
                String token, java.util.Collection<java.util.UUID> actors) {
            this.player = player;
            this.mission = mission;
            this.step = step;
            // A step without params gets an empty JsonObject, so hooks can query params without a
            // null check.
            this.params = step.params == null ? new JsonObject() : step.params;
            this.data = data;
            this.scratch = scratch;
            this.point = point;
            this.token = token;
            this.actors = actors;
        }

        /** Records an entity as one of the session's actors. */
        public void addActor(net.minecraft.entity.Entity entity) {
            // The collection is the one passed in, so additions are seen by whoever built the
            // context. The contains check keeps a UUID from being added twice even when the
            // collection is list-backed. A null entity is ignored.
            if (entity != null && !actors.contains(entity.func_110124_au())) {
                actors.add(entity.func_110124_au());
            }
        }

        /** The world's game time in ticks. */
        public long now() {
            return player.field_70170_p.func_82737_E();
        }

        public boolean there() {
            // Gives true when the step has no point. Otherwise Point.contains decides, using the
            // player's x, y and z and the step's radius.
            return point == null || point.contains(player.func_226277_ct_(), player.func_226278_cu_(),
                    player.func_226281_cx_(), step.radius);
        }

        /** The point a place reference resolves to for this step, or null. */
        @Nullable
        public ChronicleSites.Point place(String ref) {
            // Resolution is left entirely to ChronicleRunner.placeFor, using this context's player
            // and step.
            return ChronicleRunner.placeFor(player, step, ref);
        }
    }

    /**
     * Only tick is abstract. The defaults are: no validation problems, interactions not consumed,
     * no progress text, a timer of -1, the "clock" style, not running on credit, and no-op end and
     * autopilot.
     */
    public interface Hook {
        /** Checks the params and returns the problems found. */
        default List<String> validate(JsonObject params) {
            return Collections.emptyList();
        }

        /** Runs the hook for one tick. */
        @Nullable
        String tick(Context context);

        default void end(Context context) {}
        
        /**
         * Interaction with an entity. Return true if consumed.
         */
        default boolean interact(Context context, net.minecraft.entity.Entity target) {
            return false;
        }

        /** Progress text for the step, or null. */
        @Nullable
        default String progress(Context context) {
            return null;
        }

        /** Ticks left on the hook's timer, or -1 for none. */
        default long timer(Context context) {
            return -1L;
        }

        /** Name of the timer's display style. */
        default String timerStyle() {
            return "clock";
        }

        default boolean runsOnCredit() {
            return false;
        }

        default void autopilot(Context context) {}
    }

    public static synchronized void register(String id, Hook hook) {
        // Hook ids are stricter than flag ids and allow no '.'. For example "kg_move" passes,
        // while "kg.move" or "KG-move" throws IllegalArgumentException.
        if (id == null || !id.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Hook ids use a-z, 0-9 and '_': " + id);
        }
        // A repeated id throws instead of replacing the earlier hook. During the static block this
        // aborts loading of the class.
        if (HOOKS.containsKey(id)) {
            throw new IllegalStateException("Duplicate Chronicle hook " + id);
        }
        HOOKS.put(id, hook);
    }

    @Nullable
    public static synchronized Hook find(@Nullable String id) {
        // A null id returns null without a map lookup. Unknown ids also give null, so callers must
        // handle a missing hook.
        return id == null ? null : HOOKS.get(id);
    }

    public static synchronized java.util.Set<String> ids() {
        // The keys are copied into a new LinkedHashSet before wrapping. The result keeps
        // registration order, does not change with later registrations, and cannot be modified by
        // callers.
        return Collections.unmodifiableSet(new LinkedHashSet<>(HOOKS.keySet()));
    }

    static {
        // ---- setpieces ------------------------------------------------------
        register("setpiece", new ChronicleSetPieces());

        register("teach_jutsu", new TeachJutsuHook());
        register("written_test", new WrittenTestHook());
        register("village_branch", new VillageBranchHook());
        register("village_gift", new VillageGiftHook());

        register("judged_duel", new JudgedDuelHook());
        register("fod_scroll_hunt", new FodScrollHuntHook());
        register("squad_operation", new SquadOperationHook());
        register("snake_stands", new SnakeStandsHook());
        register("jonin_marks", new JoninMarksHook());
        register("tag_practice", new TagPracticeHook());
        register("race", new RaceHook());
        register("hero_water", new HeroWaterHook());
        register("water_walk", new WaterWalkHook());

        // ---- lines and clans ---------------------------------------------
        register("clan_move", new net.mcreator.iceeramen.systems.story.chronicle.hooks.ClanMoveHook());
        // The same ClanMoveHook class is registered a second time as a separate instance,
        // configured for the KEKKEI_GENKAI line kind. The instance registered as "clan_move" uses
        // the no-argument constructor.
        register("kg_move", new net.mcreator.iceeramen.systems.story.chronicle.hooks.ClanMoveHook(
                ChronicleClanLines.LineKind.KEKKEI_GENKAI));
        register("unlock_power", new net.mcreator.iceeramen.systems.story.chronicle.hooks.UnlockPowerHook());
        register("natural_energy", new net.mcreator.iceeramen.systems.story.chronicle.hooks.NaturalEnergyHook());

        register("actor_fall", new net.mcreator.iceeramen.systems.story.chronicle.hooks.ActorFallHook());
        register("defuse", new net.mcreator.iceeramen.systems.story.chronicle.hooks.DefuseHook());

        register("beam_drill", new net.mcreator.iceeramen.systems.story.chronicle.hooks.BeamDrillHook());
        register("beast_rampage", new net.mcreator.iceeramen.systems.story.chronicle.hooks.BeastRampageHook());
        register("cement_drill", new net.mcreator.iceeramen.systems.story.chronicle.hooks.CementDrillHook());
        register("dust_drift_find", new net.mcreator.iceeramen.systems.story.chronicle.hooks.DustDriftFindHook());

        register("hostage_cells", new net.mcreator.iceeramen.systems.story.chronicle.hooks.HostageCellsHook());
        register("kamatari_finale", new net.mcreator.iceeramen.systems.story.chronicle.hooks.KamatariFinaleHook());
    }
}
