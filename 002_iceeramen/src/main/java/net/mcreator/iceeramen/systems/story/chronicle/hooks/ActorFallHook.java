package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code actor_fall} — an NPC actor falls from the step's place to a landing place.
 *
 *  The actor is spawned at the step's place ({@code at}) and faces the player
 *  for {@code delay_ticks}. Then it is moved once per server tick along a
 *  ballistic arc to the {@code to} place, stays there for {@code linger_ticks}
 *  and is removed. If the actor disappears mid-fall, the step completes anyway.
 *
 *  params:
 *    to            string place-ref — a site id or site#anchor
 *    delay_ticks   0..200, default 40 — face-to-face time before the fall
 *    hop           0..0.6, default 0.22 — the upward launch speed, blocks per tick
 *    linger_ticks  0..60, default 8 — time spent at the landing before removal */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ActorFallHook implements ChronicleHooks.Hook {
    public static final String ID = "actor_fall";

    /**
     * validate() reports any key not listed here.
     */
    private static final String[] PARAMS = {"to", "delay_ticks", "hop", "linger_ticks"};

    /** Downward acceleration per tick used for the fall arc. */
    static final double GRAVITY = 0.08;
    static final double DEFAULT_HOP = 0.22;
    static final int DEFAULT_DELAY = 40;
    static final int DEFAULT_LINGER = 8;
    static final int MAX_FALL_TICKS = 200;

    private static final String DONE_KEY = "fell";
    private static final String ACTOR = "actor_fall.actor";
    private static final String SINCE = "actor_fall.since";
    private static final String STARTED = "actor_fall.started";

    private static final Map<UUID, Fall> FALLS = new HashMap<>();

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String name : PARAMS) {
                known |= name.equals(entry.getKey());
            }
            if (!known) {
                problems.add("unknown parameter " + entry.getKey());
            }
        }
        String to = RaceHook.string(params, "to");
        // A lowercase site id, dots allowed, optionally followed by #anchor without dots, e.g.
        // "village.gate#roof".
        if (to == null || !to.matches("[a-z0-9_.]+(#[a-z0-9_]+)?")) {
            problems.add("to must be a place: a site id or site#anchor");
        }
        // delay_ticks shares the 200 cap with the fall length.
        whole(params, "delay_ticks", 0, MAX_FALL_TICKS, problems);
        whole(params, "linger_ticks", 0, 60, problems);
        if (params.has("hop")) {
            JsonElement hop = params.get("hop");
            // The number checks come first, so getAsDouble is never reached for a non-number.
            if (!hop.isJsonPrimitive() || !hop.getAsJsonPrimitive().isNumber()
                    || hop.getAsDouble() < 0 || hop.getAsDouble() > 0.6) {
                problems.add("hop must be a number from 0 to 0.6");
            }
        }
        return problems;
    }

    @Nullable
    @Override
    public String tick(ChronicleHooks.Context c) {
        // Once set, every later tick completes at once without touching the actor.
        if (c.data.func_74767_n(DONE_KEY)) {
            return "+";
        }
        // A missing place or actor is logged, and the step completes rather than stalling.
        if (c.point == null || c.step.actor == null || c.step.actor.template == null) {
            IceeramenMod.LOGGER.warn("Chronicle {}.{}: actor_fall needs the step's place (at) and an NPC actor; skipping the fall",
                    c.mission.id, c.step.id);
            c.data.func_74757_a(DONE_KEY, true);
            return "+";
        }
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        boolean started = Boolean.TRUE.equals(c.scratch.get(STARTED));
        Object stored = c.scratch.get(ACTOR);
        // Anything other than a UUID in scratch counts as no actor yet.
        ShinobiNpcEntity.CustomEntity npc = stored instanceof UUID ? live(world, (UUID) stored) : null;
        if (npc == null && started) {
            // The actor left the world after the fall began: the step still completes.
            c.data.func_74757_a(DONE_KEY, true);
            return "+";
        }

        if (npc == null) {
            // Spawn the actor at the step's place, centred on the block, facing the player.
            npc = ChronicleHookAccess.spawnContact(c, c.step.actor,
                    new BlockPos(c.point.x, c.point.y, c.point.z), 1);
            // A failed spawn leaves the step running; spawning is retried on the next tick.
            if (npc == null) {
                return null;
            }
            npc.func_70634_a(c.point.x + 0.5, c.point.y, c.point.z + 0.5);
            ChronicleHookAccess.face(npc, c.player);
            c.scratch.put(ACTOR, npc.func_110124_au());
            // The delay is counted from the spawn tick.
            c.scratch.put(SINCE, c.now());
            return null;
        }
        if (started) {
            // Completion comes from the check above: once Fall.step removes the actor, the next
            // tick finds it gone.
            return null; // falling or lingering — onServerTick drives it from here
        }
        ChronicleHookAccess.face(npc, c.player);
        Object since = c.scratch.get(SINCE);
        // Without a start time, the delay counts as elapsed.
        long waited = since instanceof Long ? c.now() - (long) since : Long.MAX_VALUE;
        if (waited < RaceHook.integer(c.params, "delay_ticks", DEFAULT_DELAY)) {
            return null;
        }

        // The landing place is resolved only when the fall begins, after the delay.
        ChronicleSites.Point to = c.place(RaceHook.string(c.params, "to"));
        if (to == null) {
            IceeramenMod.LOGGER.warn("Chronicle {}.{}: actor_fall landing {} doesn't resolve; the actor just leaves",
                    c.mission.id, c.step.id, RaceHook.string(c.params, "to"));
            npc.func_70106_y();
            c.data.func_74757_a(DONE_KEY, true);
            return "+";
        }
        double hop = c.params.has("hop") ? c.params.get("hop").getAsDouble() : DEFAULT_HOP;
        // Fall records the actor's current position as the start. A second put under the same UUID
        // replaces the running fall.
        FALLS.put(npc.func_110124_au(), new Fall(npc, to.x + 0.5, to.y, to.z + 0.5, hop,
                RaceHook.integer(c.params, "linger_ticks", DEFAULT_LINGER)));
        // Set after FALLS holds the fall, so later ticks only wait.
        c.scratch.put(STARTED, Boolean.TRUE);
        return null;
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        Object stored = c.scratch.get(ACTOR);
        if (stored instanceof UUID) {
            // Stop driving the fall when the step ends.
            FALLS.remove((UUID) stored);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || FALLS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Fall>> it = FALLS.entrySet().iterator();
        while (it.hasNext()) {
            // Iterator.remove drops finished falls during iteration without a
            // ConcurrentModificationException.
            if (!it.next().getValue().step()) {
                it.remove();
            }
        }
    }

    /** Ticks a fall from {@code fromY} down to {@code toY} takes with the given
     *  upward launch speed; 10 when there is no drop, clamped to 1..200. */
    static int fallTicks(double fromY, double toY, double hop) {
        // The 0.16 below and the 0.04 in heightAt are 2*GRAVITY and GRAVITY/2. They must change
        // together with GRAVITY.
        double drop = fromY - toY;
        if (drop <= 0) {
            return 10;
        }
        // Solves hop*t - 0.04*t*t = -drop for the positive t.
        double ticks = (hop + Math.sqrt(hop * hop + 0.16 * drop)) / GRAVITY;
        // Example: hop 0.22 and drop 10 give (0.22 + sqrt(1.6484)) / 0.08 ≈ 18.8, so 19 ticks. The
        // 200 cap only bites on drops of roughly 1556 blocks or more.
        return MathHelper.func_76125_a((int) Math.ceil(ticks), 1, MAX_FALL_TICKS);
    }

    /** Height along the arc after {@code age} ticks, never below the landing height. */
    static double heightAt(double fromY, double toY, double hop, int age) {
        // In the example, tick 19 gives -10.26 below the start, clamped to the landing at -10. A
        // landing higher than the start yields toY from the first tick.
        return Math.max(toY, fromY + hop * age - 0.04 * age * age);
    }

    @Nullable
    private static ShinobiNpcEntity.CustomEntity live(ServerWorld world, UUID id) {
        Entity entity = world.func_217461_a(id);
        return entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()
                && !entity.field_70128_L ? (ShinobiNpcEntity.CustomEntity) entity : null;
    }

    private static void whole(JsonObject params, String key, int min, int max, List<String> problems) {
        if (!params.has(key)) {
            return;
        }
        JsonElement value = params.get(key);
        // Fractions fail the rint check: 40.5 is rejected, 40.0 is accepted.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() != Math.rint(value.getAsDouble())
                || value.getAsDouble() < min || value.getAsDouble() > max) {
            problems.add(key + " must be a whole number from " + min + " to " + max);
        }
    }

    /** One falling actor: moved to an absolute position every tick, horizontally
     *  interpolated and vertically along the arc, then held at the landing for
     *  the linger time and removed. */
    private static final class Fall {
        final ShinobiNpcEntity.CustomEntity npc;
        final double x0, y0, z0, x1, y1, z1, hop;
        final int fallTicks, linger;
        final float yaw;
        int age;

        Fall(ShinobiNpcEntity.CustomEntity npc, double x1, double y1, double z1, double hop, int linger) {
            this.npc = npc;
            this.x0 = npc.func_226277_ct_();
            this.y0 = npc.func_226278_cu_();
            this.z0 = npc.func_226281_cx_();
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.hop = hop;
            this.fallTicks = ActorFallHook.fallTicks(y0, y1, hop);
            this.linger = linger;
            // Captured once, when the fall is built, after the last face() call in tick().
            this.yaw = npc.field_70759_as;
        }

        /** @return true while the fall is still in progress. */
        boolean step() {
            // A removed or dead actor ends the fall; tick() then completes the step.
            if (npc.field_70128_L || !npc.func_70089_S()) {
                return false;
            }
            age++;
            if (age <= fallTicks) {
                // f runs from 1/fallTicks to exactly 1 at age == fallTicks, so the actor reaches
                // x1, z1 on the last fall tick.
                double f = (double) age / fallTicks;
                move(x0 + (x1 - x0) * f, ActorFallHook.heightAt(y0, y1, hop, age),
                        z0 + (z1 - z0) * f);
                return true;
            }
            // Example: fallTicks 19 and linger 8 hold the actor at the landing on ages 20 to 27
            // and remove it at age 28.
            if (age <= fallTicks + linger) {
                // If the 200-tick cap cut the arc short, this snaps the actor down to the landing
                // height.
                move(x1, y1, z1);
                return true;
            }
            npc.func_70106_y();
            return false;
        }

        private void move(double x, double y, double z) {
            // The position delta is also set as the motion vector.
            double dx = x - npc.func_226277_ct_();
            double dy = y - npc.func_226278_cu_();
            double dz = z - npc.func_226281_cx_();
            npc.func_70107_b(x, y, z);
            npc.func_213293_j(dx, dy, dz);
            npc.field_70133_I = true;
            npc.field_70143_R = 0.0F;
            // Keep the facing fixed during the fall.
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
        }
    }
}
