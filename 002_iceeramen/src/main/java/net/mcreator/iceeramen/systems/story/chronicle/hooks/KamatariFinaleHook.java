package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDance;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Kamatari finale: the step's actor (Tayuya) is spawned at the {@code target} place and
 * faces the player. Crouching while facing her within {@code range} casts a scripted
 * {@link QuickBeheadingDance} lane toward her; a hit (or a lane that reaches her and is
 * not broken) counts, and after {@link #LINGER_TICKS} she is removed and the step is done.
 * A lane that is aimed wide, fails to start, or finishes short marks a miss and the step
 * asks again. The autopilot turns the player toward her and flags a cast, which then goes
 * through the same checks.
 *
 * Scratch: {@code .tayuya} (her UUID), {@code .lane} (entity id of the live lane),
 * {@code .hit_at} (tick when she was hit), {@code .missed}, {@code .reaches} (whether the
 * lane's path reaches her), {@code .autopilot} (a pending bot cast). Completion:
 * {@code data.cut}.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamatariFinaleHook implements ChronicleHooks.Hook {

    public static final String ID = "kamatari_finale";

    private static final String[] PARAMS = {"target", "range"};

    /** Half-angle of the aim cone, in degrees. */
    static final double AIM_DEGREES = 30.0;
    /** How far (blocks, perpendicular) from the lane's line she can be and still be reached. */
    static final double LANE_HALF_WIDTH = 3.0;
    /** Default maximum horizontal distance from her at which a cast is accepted. */
    static final int DEFAULT_RANGE = 38;
    /** Ticks between the hit and her removal. */
    private static final int LINGER_TICKS = 30;
    /** The dance deals no damage here. */
    private static final float FINALE_DAMAGE = 0.0F;
    private static final String DONE_KEY = "cut";

    private static final String TAYUYA = "kamatari_finale.tayuya";
    private static final String LANE = "kamatari_finale.lane";
    private static final String HIT_AT = "kamatari_finale.hit_at";
    private static final String MISSED = "kamatari_finale.missed";
    /** Whether the lane in the air will reach her. */
    private static final String REACHES = "kamatari_finale.reaches";
    private static final String AUTOPILOT = "kamatari_finale.autopilot";

    /** How long after the step's last tick sneak presses are still watched. */
    private static final long WATCH_TICKS = 40L;
    private static final Map<UUID, Long> WATCH = new HashMap<>();
    private static final Set<UUID> SNEAKING = new HashSet<>();
    private static final Set<UUID> PRESSED = new HashSet<>();

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String name : PARAMS) known |= name.equals(entry.getKey());
            if (!known) problems.add("unknown parameter " + entry.getKey());
        }
        String target = RaceHook.string(params, "target");
        // A lowercase site id, optionally followed by #anchor.
        if (target == null || !target.matches("[a-z0-9_.]+(#[a-z0-9_]+)?"))
            problems.add("target must be a place: a site id or site#anchor (where the quarry hides)");
        if (params.has("range")) {
            JsonElement range = params.get("range");
            // The range limits 8 and 40 are inclusive.
            if (!range.isJsonPrimitive() || !range.getAsJsonPrimitive().isNumber()
                    || range.getAsDouble() < 8 || range.getAsDouble() > 40)
                problems.add("range must be a number from 8 to 40");
        }
        return problems;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        if (c.data.func_74767_n(DONE_KEY)) return "+";
        if (c.step.actor == null || c.step.actor.template == null) {
            IceeramenMod.LOGGER.warn("Chronicle {}.{}: kamatari_finale needs the quarry as the step's actor; skipping", c.mission.id, c.step.id);
            // Marking the step done keeps a misconfigured step from stalling the chronicle.
            c.data.func_74757_a(DONE_KEY, true);
            return "+";
        }
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        // The watch is renewed on every step tick, so presses are tracked until WATCH_TICKS after
        // the step's last tick.
        WATCH.put(c.player.func_110124_au(), c.now() + WATCH_TICKS);

        ShinobiNpcEntity.CustomEntity tayuya = live(world, c.scratch.get(TAYUYA));
        if (tayuya == null) {
            // Once she has been hit, her being gone, however it happened, finishes the step.
            if (c.scratch.containsKey(HIT_AT)) {
                // Already hit and gone: the step is done.
                c.data.func_74757_a(DONE_KEY, true);
                return "+";
            }
            ChronicleSites.Point at = c.place(RaceHook.string(c.params, "target"));
            if (at == null) {
                IceeramenMod.LOGGER.warn("Chronicle {}.{}: kamatari_finale target {} doesn't resolve; skipping",
                        c.mission.id, c.step.id, RaceHook.string(c.params, "target"));
                c.data.func_74757_a(DONE_KEY, true);
                return "+";
            }
            tayuya = ChronicleHookAccess.spawnContact(c, c.step.actor, new BlockPos(at.x, at.y, at.z), 1);
            // A failed spawn is retried on the next tick.
            if (tayuya == null) return null;
            c.scratch.put(TAYUYA, tayuya.func_110124_au());
            // Drop any sneak pressed before she appeared.
            PRESSED.remove(c.player.func_110124_au());
            return null;
        }
        // Keep her facing the player.
        ChronicleHookAccess.face(tayuya, c.player);
        Object hitAt = c.scratch.get(HIT_AT);
        if (hitAt instanceof Long) {
            if (c.now() - (Long) hitAt >= LINGER_TICKS) {
                tayuya.func_70106_y();
                c.data.func_74757_a(DONE_KEY, true);
                return "+";
            }
            return null;
        }

        if (c.scratch.containsKey(LANE)) {
            // A lane in the air: record the hit, or judge the lane once it is gone or finished.
            QuickBeheadingDance.LaneEntity lane = laneOf(world, c.scratch.get(LANE));
            if (lane != null && lane.wasHit(tayuya)) {
                c.scratch.put(HIT_AT, c.now());
            } else if (lane == null || lane.isFinished()) {
                // No hit: a lane whose path reaches her counts unless it broke; anything
                // else is a miss and the player may cast again.
                if (Boolean.TRUE.equals(c.scratch.get(REACHES)) && (lane == null || !lane.isBroken())) {
                    c.scratch.put(HIT_AT, c.now());
                } else {
                    // Dropping LANE lets the next press cast again, and presses made while the
                    // lane flew are discarded.
                    c.scratch.remove(LANE);
                    c.scratch.put(MISSED, Boolean.TRUE);
                    PRESSED.remove(c.player.func_110124_au());
                }
            }
            return null;
        }

        // The cast: a sneak press from the player or the autopilot's flag, aimed and near enough.
        boolean pressed = PRESSED.remove(c.player.func_110124_au())
                || Boolean.TRUE.equals(c.scratch.remove(AUTOPILOT));
        // The press is consumed even when the player is not there(), so it is not kept for later.
        // If a player press arrives, the || skips the autopilot flag, which stays set.
        if (pressed && c.there()) {
            Vector3d to = tayuya.func_213303_ch().func_178788_d(c.player.func_213303_ch());
            double range = RaceHook.integer(c.params, "range", DEFAULT_RANGE);
            // Compares squared horizontal distances, so no square root is needed and height is
            // ignored; with the default range of 38 the limit is 1444. Out of range, the press is
            // used up without marking a miss.
            if (to.field_72450_a * to.field_72450_a + to.field_72449_c * to.field_72449_c > range * range)
                return null;
            if (!aimed(c.player.field_70177_z, to)) {
                // Facing away from her counts as a miss.
                c.scratch.put(MISSED, Boolean.TRUE);
                return null;
            }
            Set<UUID> viewers = new LinkedHashSet<>(ChronicleHookAccess.squad(c.player));
            viewers.add(c.player.func_110124_au());
            UUID quarry = tayuya.func_110124_au();
            // The direction has its y zeroed so the lane runs flat, and only an entity with her
            // UUID counts as a hit.
            QuickBeheadingDance.LaneEntity started = QuickBeheadingDance.castScripted(
                    world, c.player, new Vector3d(to.field_72450_a, 0.0, to.field_72449_c),
                    tayuya, hit -> hit != null && quarry.equals(hit.func_110124_au()),
                    FINALE_DAMAGE, viewers);
            if (started == null) {
                c.scratch.put(MISSED, Boolean.TRUE);
                return null;
            }
            // Clearing MISSED sends the progress text back to the lane line.
            c.scratch.remove(MISSED);
            c.scratch.put(LANE, started.func_145782_y());
            // Record whether the lane's path reaches her, so a wide lane is judged a miss.
            c.scratch.put(REACHES, nearLane(c.player.func_226277_ct_(), c.player.func_226281_cx_(), started.dirX(), started.dirZ(), started.laneLength(), tayuya.func_226277_ct_(), tayuya.func_226281_cx_()));
            IceeramenMod.LOGGER.info("Chronicle {}.{}: Quick Beheading Dance lane of {} blocks toward the quarry {} blocks away (reaches her: {})",
                    c.mission.id, c.step.id, String.format(Locale.ROOT, "%.1f", started.laneLength()),
                    String.format(Locale.ROOT, "%.1f", Math.sqrt(to.field_72450_a * to.field_72450_a + to.field_72449_c * to.field_72449_c)), c.scratch.get(REACHES));
            return null;
        }

        return null;
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context c) {
        if (c.scratch.containsKey(HIT_AT)) return "The forest comes down";
        if (c.scratch.containsKey(LANE)) return "Kamatari rides the whirlwind";
        // After a miss, a per-step "missed" text wins over the default line.
        String key = Boolean.TRUE.equals(c.scratch.get(MISSED)) ? "chronicle." + c.mission.id + "." + c.step.id + ".missed" : null;
        if (key != null && ChronicleHookAccess.hasText(key)) return ChronicleHookAccess.text(key, c.player);
        return Boolean.TRUE.equals(c.scratch.get(MISSED))
                ? "The wind went wide: face the trees where she hides and crouch again"
                : "Face the trees where she hides and crouch to swing the fan";
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        // These sets are static and shared across steps, so they are cleared when the step ends.
        WATCH.remove(c.player.func_110124_au());
        PRESSED.remove(c.player.func_110124_au());
        SNEAKING.remove(c.player.func_110124_au());
    }

    @Override
    public void autopilot(ChronicleHooks.Context c) {
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        ShinobiNpcEntity.CustomEntity tayuya = live(world, c.scratch.get(TAYUYA));
        // No new cast is flagged while a lane is in the air or after the hit.
        if (tayuya == null || c.scratch.containsKey(LANE) || c.scratch.containsKey(HIT_AT)) return;
        // Face the quarry and flag a cast; tick() judges it with the same checks as a player's.
        Vector3d to = tayuya.func_213303_ch().func_178788_d(c.player.func_213303_ch());
        // Same yaw formula as aimed(), so a cast flagged here passes the aim check. The connection
        // update moves the client's view, and the server-side yaw fields are set too because
        // tick() reads field_70177_z.
        float yaw = (float) (MathHelper.func_181159_b(to.field_72449_c, to.field_72450_a) * (180.0 / Math.PI)) - 90.0F;
        c.player.field_71135_a.func_147364_a(c.player.func_226277_ct_(), c.player.func_226278_cu_(), c.player.func_226281_cx_(), yaw, 0.0F);
        c.player.field_70177_z = yaw;
        c.player.field_70759_as = yaw;
        c.scratch.put(AUTOPILOT, Boolean.TRUE);
    }

    // ---- input bus (player presses only) ----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at END, and does nothing while no player is watched.
        if (event.phase != TickEvent.Phase.END || WATCH.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, Long>> it = WATCH.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            // Expiry uses the player's world game time; the sets are cleared too so no stale press
            // survives.
            if (player == null || player.field_70170_p.func_82737_E() > entry.getValue()) {
                it.remove(); // left the server or the watch expired
                SNEAKING.remove(entry.getKey());
                PRESSED.remove(entry.getKey());
                continue;
            }
            if (player.func_225608_bj_()) {
                // SNEAKING.add is true only on the tick the sneak starts, so a held crouch counts
                // as one press; it counts again only after release and a new press.
                if (SNEAKING.add(entry.getKey())) PRESSED.add(entry.getKey()); // a new sneak press
            } else {
                SNEAKING.remove(entry.getKey());
            }
        }
    }

    /** Whether the yaw points within {@link #AIM_DEGREES} of the horizontal direction {@code to}. */
    static boolean aimed(float yaw, Vector3d to) {
        // Minecraft yaw 0 faces +Z, hence the -90: for to = (0, 0, 5), atan2 gives 90 and want is
        // 0. wrapDegrees folds the difference into -180..180, so yaw 350 against want 10 is 20
        // degrees off.
        double want = Math.atan2(to.field_72449_c, to.field_72450_a) * (180.0 / Math.PI) - 90.0;
        return Math.abs(MathHelper.func_76138_g(yaw - want)) <= AIM_DEGREES;
    }

    /** Whether a point lies along the lane (within its length plus one block) and within
     *  {@link #LANE_HALF_WIDTH} of its line. */
    static boolean nearLane(double x0, double z0, double dx, double dz, double length, double px, double pz) {
        double norm = Math.sqrt(dx * dx + dz * dz);
        // A zero direction has no line to measure against and never reaches her.
        if (norm < 1.0E-6) return false;
        double ux = dx / norm, uz = dz / norm;
        // along is the projection of the point onto the unit direction; across is the
        // perpendicular distance. From (0,0) along (1,0) with length 10, point (10.5, 2) gives
        // along 10.5 <= 11 and across 2, so it is reached; (5, -3.5) gives across 3.5, so it is
        // not.
        double along = (px - x0) * ux + (pz - z0) * uz;
        if (along < 0.0 || along > length + 1.0) return false;
        double across = Math.abs((px - x0) * uz - (pz - z0) * ux);
        return across <= LANE_HALF_WIDTH;
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity live(ServerWorld world, @Nullable Object stored) {
        if (!(stored instanceof UUID)) return null;
        net.minecraft.entity.Entity entity = world.func_217461_a((UUID) stored);
        // Requires an entity that is alive and not removed, so a dead or removed Tayuya respawns
        // or ends the step.
        return entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S() && !entity.field_70128_L
                ? (ShinobiNpcEntity.CustomEntity) entity : null;
    }

    @Nullable
    private static QuickBeheadingDance.LaneEntity laneOf(ServerWorld world, @Nullable Object stored) {
        // LANE holds the lane's entity id as an Integer; anything else reads as no lane.
        if (!(stored instanceof Integer)) return null;
        net.minecraft.entity.Entity entity = world.func_73045_a((Integer) stored);
        return entity instanceof QuickBeheadingDance.LaneEntity ? (QuickBeheadingDance.LaneEntity) entity : null;
    }
}
