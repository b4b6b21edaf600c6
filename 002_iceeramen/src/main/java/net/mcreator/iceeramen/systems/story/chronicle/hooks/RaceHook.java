/*
 * Runs a timed checkpoint course as a chronicle step. validate checks the JSON parameters. tick
 * keeps the race state in the context's data under the running, started, deadline and checkpoint
 * keys, and progress and timer read that same state to show status. Until the race runs, the
 * player must stand inside the optional from point; once inside, the deadline becomes now plus
 * seconds times 20 ticks and the index starts at 0. After that, each tick checks the current
 * checkpoint, advances on arrival, returns "+" after the last one, or returns the late value once
 * the deadline has passed. autopilot walks the player along the same targets using a walk map
 * cached in scratch, and end drops that cache.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.StoryWalkMap;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * A checkpoint run against the clock.
 *
 * <p>Checkpoints are {@link ChronicleSites} references and must be reached in
 * order. When the deadline passes before the current checkpoint is reached,
 * the step named by {@code late} is returned.</p>
 *
 * <pre>{ "hook": "race",
 *   "from": "harbor#dock",            // optional; without it the clock starts at once
 *   "checkpoints": ["main_gate", "hokage_tower#waiting"],
 *   "seconds": 90,
 *   "radius": 4,                      // optional; default 0
 *   "late": "ambush" }</pre>
 */
public final class RaceHook implements ChronicleHooks.Hook {

    public static final String ID = "race";

    /**
     * Keys in the per-step data. started and deadline hold tick counts taken from c.now().
     */
    static final String RUNNING = "running";
    static final String DEADLINE = "deadline";     // server ticks
    static final String CHECKPOINT = "checkpoint";
    static final String STARTED = "started";

    /**
     * Scratch keys for the cached walk map and the reference it was built for, so autopilot
     * rebuilds the map only when the target reference changes.
     */
    private static final String ROUTE = "race.route";
    private static final String ROUTE_TARGET = "race.route_target";
    /**
     * Only these keys are accepted; validate reports every other key as unknown.
     */
    private static final String[] PARAMS = {"from", "checkpoints", "seconds", "late", "radius"};

    /** Horizontal distance the autopilot covers per tick. */
    static final double AUTOPILOT_SPEED = 0.28;

    @Override
    public List<String> validate(JsonObject params) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String k : PARAMS) {
                known |= k.equals(entry.getKey());
            }
            if (!known) {
                out.add("unknown parameter " + entry.getKey());
            }
        }
        // string() returns null for numbers, arrays and blank text, so any such from is rejected
        // here.
        if (params.has("from") && string(params, "from") == null) {
            out.add("from must be a site or site#anchor");
        }
        JsonElement checkpoints = params.get("checkpoints");
        // Accepts 1 to 8 entries, and each must be non-blank text; checkpoints() keeps exactly
        // these entries at run time.
        if (checkpoints == null || !checkpoints.isJsonArray() || checkpoints.getAsJsonArray().size() < 1
                || checkpoints.getAsJsonArray().size() > 8) {
            out.add("checkpoints must list 1-8 places");
        } else {
            for (JsonElement checkpoint : checkpoints.getAsJsonArray()) {
                if (!checkpoint.isJsonPrimitive() || !checkpoint.getAsJsonPrimitive().isString()
                        || checkpoint.getAsString().trim().isEmpty()) {
                    out.add("every checkpoint must be a site or site#anchor");
                }
            }
        }
        // range() skips absent keys, so a missing seconds produces only this message, while a
        // present but bad value is reported by range instead.
        if (!params.has("seconds")) {
            out.add("seconds is required");
        }
        // seconds must be 10..900 and radius 2..48 when given; for example 12.5 fails the
        // whole-number test and 1 fails the minimum. An absent radius falls back to 0 in inside().
        range(params, "seconds", 10, 900, out);
        range(params, "radius", 2, 48, out);
        if (params.has("late")) {
            String late = string(params, "late");
            // late must be lowercase letters, digits and underscores, or exactly END.
            if (late == null || (!late.matches("[a-z0-9_]+") && !"END".equals(late))) {
                out.add("late must be a step id");
            }
        }
        return out;
    }

    @Override
    public @Nullable String tick(ChronicleHooks.Context c) {
        ServerPlayerEntity player = c.player;
        List<String> route = checkpoints(c.params);
        // With no usable checkpoints the step passes at once instead of waiting forever.
        if (route.isEmpty()) {
            return "+";
        }
        long now = c.now();

        if (!c.data.func_74767_n(RUNNING)) {
            // Waiting at the start line; without a "from" the race starts right away.
            ChronicleSites.Point start = from(c);
            // If from is absent or does not resolve to a place, start is null and the race begins
            // on this tick.
            if (start != null && !inside(c, start)) {
                return null;
            }
            // The fallback of 60 applies only when seconds is missing or not a number; for example
            // seconds 90 sets the deadline to now + 1800 ticks.
            int seconds = integer(c.params, "seconds", 60);
            c.data.func_74757_a(RUNNING, true);
            c.data.func_74772_a(STARTED, now);
            c.data.func_74772_a(DEADLINE, now + seconds * 20L);
            c.data.func_74768_a(CHECKPOINT, 0);
            // The start message names the final checkpoint, using its site name when it resolves
            // and the raw reference otherwise.
            player.func_146105_b(new StringTextComponent("Go! " + clock(seconds * 20L)
                    + " to reach " + label(c, route.get(route.size() - 1))).func_240699_a_(TextFormatting.GOLD), true);
            player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_193807_ew,
                    SoundCategory.PLAYERS, 0.8f, 1.4f);
            return null;
        }

        // Clamping keeps a stored index outside the route on a valid target.
        int checkpoint = MathHelper.func_76125_a(c.data.func_74762_e(CHECKPOINT), 0, route.size() - 1);
        ChronicleSites.Point target = c.place(route.get(checkpoint));
        // A checkpoint that does not resolve counts as reached, so a bad reference cannot stall
        // the race. The deadline is tested only while the player is outside the target, so
        // arriving on the deadline tick still counts.
        if (target != null && !inside(c, target)) {
            if (now > c.data.func_74763_f(DEADLINE)) {
                // Clearing running and the index means a later tick on this data would wait at the
                // start line again.
                c.data.func_74757_a(RUNNING, false);
                c.data.func_74768_a(CHECKPOINT, 0);
                player.func_146105_b(new StringTextComponent("Too slow!").func_240699_a_(TextFormatting.RED), true);
                return string(c.params, "late");
            }
            return null;
        }

        // Only one checkpoint advances per tick, even if the player is already inside the next
        // one.
        checkpoint += 1;
        c.data.func_74768_a(CHECKPOINT, checkpoint);
        // For example, with 2 checkpoints, reaching index 1 raises the index to 2, which is >= 2,
        // so the course ends.
        if (checkpoint >= route.size()) {
            long left = c.data.func_74763_f(DEADLINE) - now;
            player.func_146105_b(new StringTextComponent("Made it with "
                    + clock(left) + " to spare").func_240699_a_(TextFormatting.GOLD), true);
            return "+";
        }
        long left = c.data.func_74763_f(DEADLINE) - now;
        // The count shown is checkpoints reached so far, for example 1/3 after the first.
        player.func_146105_b(new StringTextComponent("Checkpoint " + checkpoint + "/"
                + route.size() + ": " + clock(left) + " left").func_240699_a_(TextFormatting.YELLOW), true);
        player.field_70170_p.func_184133_a(null, player.func_233580_cy_(), SoundEvents.field_193808_ex,
                SoundCategory.PLAYERS, 0.6f, 1.2f);
        return null;
    }

    @Override
    public @Nullable String progress(ChronicleHooks.Context c) {
        List<String> route = checkpoints(c.params);
        if (route.isEmpty()) {
            return null;
        }
        if (!c.data.func_74767_n(RUNNING)) {
            ChronicleSites.Point start = from(c);
            return start == null ? "On your marks..." : "Start line: " + where(c, start);
        }
        int checkpoint = MathHelper.func_76125_a(c.data.func_74762_e(CHECKPOINT), 0, route.size() - 1);
        ChronicleSites.Point target = c.place(route.get(checkpoint));
        return (route.size() > 1 ? (checkpoint + 1) + "/" + route.size() + " " : "")
                + (target == null ? "" : where(c, target) + ", ") + "{time} left";
    }

    @Override
    public long timer(ChronicleHooks.Context c) {
        if (!c.data.func_74767_n(RUNNING)) {
            return -1L;
        }
        return Math.max(0, c.data.func_74763_f(DEADLINE) - c.now());
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        c.scratch.remove(ROUTE);
        c.scratch.remove(ROUTE_TARGET);
    }

    // ===== autopilot ======================================================

    /**
     * Runs the course for the player: first to the start line, then to each
     * checkpoint in turn, rebuilding the walk map whenever the target changes.
     */
    @Override
    public void autopilot(ChronicleHooks.Context c) {
        List<String> route = checkpoints(c.params);
        if (route.isEmpty()) {
            return;
        }
        // Before the start the target is the from point; without one there is nothing to walk to,
        // since tick starts the race itself. After the start the target is the clamped current
        // checkpoint.
        ChronicleSites.Point target;
        if (!c.data.func_74767_n(RUNNING)) {
            target = from(c);
            if (target == null) {
                return;
            }
        } else {
            int checkpoint = MathHelper.func_76125_a(c.data.func_74762_e(CHECKPOINT), 0, route.size() - 1);
            target = c.place(route.get(checkpoint));
            if (target == null) {
                return;
            }
        }
        ServerPlayerEntity dummy = c.player;
        ServerWorld world = (ServerWorld) dummy.field_70170_p;

        // The map is rebuilt only when the target reference differs from the cached one, so the
        // expensive build runs once per target rather than every tick.
        if (!target.ref.equals(c.scratch.get(ROUTE_TARGET))) {
            BlockPos goal = new BlockPos(target.x, target.y, target.z);
            // Shifting the block x and z right by 4 gives chunk coordinates, 16 blocks per chunk.
            world.func_212866_a_(goal.func_177958_n() >> 4, goal.func_177952_p() >> 4);
            BlockPos floor = StoryActorPlacement.floorNear(world, target.x, target.y, target.z, false, 12);
            // The map size is the distance rounded up plus 32, clamped to 32..240; for example 100
            // blocks away gives 132, and 300 away gives 240.
            int distance = (int) Math.ceil(Math.sqrt(dummy.func_233580_cy_().func_177951_i(goal)));
            StoryWalkMap map = floor == null ? null : StoryWalkMap.build(world, floor,
                    MathHelper.func_76125_a(distance + 32, 32, 240), 700_000);
            // The target is recorded even when no map could be built, so a failed build is not
            // retried every tick; walk then steers straight at the target.
            c.scratch.put(ROUTE_TARGET, target.ref);
            if (map != null) {
                c.scratch.put(ROUTE, map);
            } else {
                c.scratch.remove(ROUTE);
            }
        }

        // A missing or foreign scratch entry becomes null, which selects the straight-line
        // fallback.
        Object field = c.scratch.get(ROUTE);
        walk(dummy, field instanceof StoryWalkMap ? (StoryWalkMap) field : null, target);
    }

    /**
     * One tick of movement. With a walk map the player steps to the
     * neighbouring cell of lowest cost; otherwise it steers straight at the
     * destination onto the nearest floor ahead.
     */
    static void walk(ServerPlayerEntity dummy, @Nullable StoryWalkMap map, ChronicleSites.Point fallback) {
        ServerWorld world = (ServerWorld) dummy.field_70170_p;
        BlockPos at = dummy.func_233580_cy_();
        BlockPos step = null;
        // If the player's own cell has no cost (negative), cells at vertical offsets -1, 0 and +1
        // are tried in turn, stopping at the first that has a cost.
        if (map != null) {
            int best = map.cost(at);
            for (int drop = -1; drop <= 1 && best < 0; drop++) {
                best = map.cost(at.func_177981_b(drop));
            }
            if (best >= 0) {
                // Scans the 8 horizontal neighbours at heights -3..+1 and keeps the cell with the
                // lowest cost below the current one; on a tie the first found wins. If none is
                // cheaper, step stays null and the fallback below is used.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -3; dy <= 1; dy++) {
                            if (dx == 0 && dz == 0) {
                                continue;
                            }
                            BlockPos cell = at.func_177982_a(dx, dy, dz);
                            int cost = map.cost(cell);
                            if (cost >= 0 && cost < best) {
                                best = cost;
                                step = cell;
                            }
                        }
                    }
                }
            }
        }

        double tx;
        double ty;
        double tz;
        if (step != null) {
            tx = step.func_177958_n() + 0.5;
            ty = step.func_177956_o();
            tz = step.func_177952_p() + 0.5;
        } else {
            // Only the horizontal offset to the target's block centre is used (y is 0); when that
            // offset is under 1 the player does not move.
            Vector3d to = new Vector3d(fallback.x + 0.5 - dummy.func_226277_ct_(), 0,
                    fallback.z + 0.5 - dummy.func_226281_cx_());
            if (to.func_189985_c() < 1.0) {
                return;
            }
            to = to.func_72432_b();
            BlockPos ahead = new BlockPos(dummy.func_226277_ct_() + to.field_72450_a, dummy.func_226278_cu_(),
                    dummy.func_226281_cx_() + to.field_72449_c);
            // Looks for floor one block ahead near the player's height within 6, then near the
            // target's height within 24; if neither is found the player stays put this tick.
            BlockPos floor = StoryActorPlacement.floorNear(world, ahead.func_177958_n(), ahead.func_177956_o(),
                    ahead.func_177952_p(), false, 6);
            if (floor == null) {
                floor = StoryActorPlacement.floorNear(world, ahead.func_177958_n(), fallback.y, ahead.func_177952_p(),
                        false, 24);
            }
            if (floor == null) {
                return;
            }
            tx = floor.func_177958_n() + 0.5;
            ty = floor.func_177956_o();
            tz = floor.func_177952_p() + 0.5;
        }
        // Moves at most AUTOPILOT_SPEED horizontally: a point 2.0 away gives a 0.28 step along the
        // direction, and one 0.2 away is reached exactly.
        double dx = tx - dummy.func_226277_ct_();
        double dz = tz - dummy.func_226281_cx_();
        double length = Math.sqrt(dx * dx + dz * dz);
        double nx = length <= AUTOPILOT_SPEED ? tx : dummy.func_226277_ct_() + dx / length * AUTOPILOT_SPEED;
        double nz = length <= AUTOPILOT_SPEED ? tz : dummy.func_226281_cx_() + dz / length * AUTOPILOT_SPEED;
        // Height snaps to the target within 0.6 horizontally; farther out it never drops below the
        // current height, so a descent happens only at the end of a step.
        double ny = length <= 0.6 ? ty : Math.max(dummy.func_226278_cu_(), ty);
        // The heading from dx and dz is turned into degrees and offset by 90 to give the facing.
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        dummy.field_70143_R = 0.0f;
        dummy.field_71135_a.func_147364_a(nx, ny, nz, yaw, 10f);
    }

    // ===== shared helpers =================================================

    private static boolean inside(ChronicleHooks.Context c, ChronicleSites.Point point) {
        // Without a radius parameter the check uses radius 0.
        int radius = integer(c.params, "radius", 0);
        return point.contains(c.player.func_226277_ct_(), c.player.func_226278_cu_(), c.player.func_226281_cx_(),
                radius);
    }

    private static @Nullable ChronicleSites.Point from(ChronicleHooks.Context c) {
        // Null when from is absent, blank or does not resolve to a place.
        String ref = string(c.params, "from");
        return ref == null ? null : c.place(ref);
    }

    private static String label(ChronicleHooks.Context c, String ref) {
        // Falls back to the raw reference when the place does not resolve.
        ChronicleSites.Point point = c.place(ref);
        return point == null ? ref : point.name;
    }

    /**
     * Horizontal distance in metres and a compass heading from the player to
     * the point.
     */
    static String where(ChronicleHooks.Context c, ChronicleSites.Point point) {
        double dx = point.x + 0.5 - c.player.func_226277_ct_();
        double dz = point.z + 0.5 - c.player.func_226281_cx_();
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz)) + " m " + compass(dx, dz);
    }

    /**
     * Within 2 blocks (squared distance under 4) this returns "here". Examples: dx 0, dz -10 gives
     * 0°, which is N; dx 10, dz 10 gives 135°, index 3, which is SE; 350° rounds to 8, and % 8
     * wraps it to N.
     */
    static String compass(double dx, double dz) {
        if (dx * dx + dz * dz < 4.0) {
            return "here";
        }
        // atan2(dx, -dz): 0 = north (-z), 90 = east (+x).
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        if (degrees < 0) {
            degrees += 360;
        }
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return points[(int) Math.round(degrees / 45.0) % 8];
    }

    /**
     * For example, 1800 ticks is 90 s, shown as "1:30"; negative input shows "0:00".
     */
    static String clock(long ticks) {
        long seconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Entries are trimmed, and invalid entries are skipped silently here, while validate reports
     * them.
     */
    static List<String> checkpoints(JsonObject params) {
        List<String> out = new ArrayList<>();
        JsonElement array = params.get("checkpoints");
        if (array != null && array.isJsonArray()) {
            JsonArray checkpoints = array.getAsJsonArray();
            for (JsonElement checkpoint : checkpoints) {
                if (checkpoint.isJsonPrimitive() && checkpoint.getAsJsonPrimitive().isString()
                        && !checkpoint.getAsString().trim().isEmpty()) {
                    out.add(checkpoint.getAsString().trim());
                }
            }
        }
        return out;
    }

    /**
     * Blank or whitespace-only text counts as absent and returns null.
     */
    static @Nullable String string(JsonObject params, String key) {
        JsonElement value = params.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return null;
        }
        String out = value.getAsString().trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * Absent or non-number values return the fallback.
     */
    static int integer(JsonObject params, String key, int fallback) {
        JsonElement value = params.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsInt();
        }
        return fallback;
    }

    private static void range(JsonObject params, String key, int min, int max, List<String> out) {
        // Absent keys pass here; required checks are made by the caller.
        if (!params.has(key)) {
            return;
        }
        JsonElement value = params.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            out.add(key + " must be a number");
            return;
        }
        double n = value.getAsDouble();
        // Comparing with rint rejects fractional values such as 2.5.
        if (n != Math.rint(n) || n < min || n > max) {
            out.add(key + " must be a whole number from " + min + " to " + max);
        }
    }
}
