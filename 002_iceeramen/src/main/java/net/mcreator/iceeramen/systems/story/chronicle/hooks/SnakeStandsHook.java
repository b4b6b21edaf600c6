/*
 * Runs one fight step. tick spawns a single enemy from the "story_exam_genin_sound" template at
 * the player, together with white snakes tagged with a scene name built from the context token.
 * The step then waits until that enemy is no longer alive and no snakes of the scene remain. The
 * enemy's UUID and spawn time live in scratch, and a cleared flag in data makes later ticks pass
 * at once. progress, autopilot and end find the same enemy and snakes through that scene name and
 * UUID; autopilot kills them when the player is near or after a delay, and end removes the scene.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeEntities;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeEntity;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * A Sound summoner in the stands releasing white snakes. The step passes once
 * the summoner is down and no snakes of the scene are left.
 */
public final class SnakeStandsHook implements ChronicleHooks.Hook {

    public static final String ID = "snake_stands";

    /**
     * level_offset is only checked as a number; count and lifetime_seconds also get range checks
     * below.
     */
    private static final List<String> KEYS = Arrays.asList("count", "level_offset", "lifetime_seconds");

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            // The continue stops an unknown key from also getting a number message.
            if (!KEYS.contains(e.getKey())) {
                problems.add("unknown key " + e.getKey() + " (allowed: " + KEYS + ")");
                continue;
            }
            if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isNumber()) {
                problems.add(e.getKey() + " must be a number");
            }
        }
        // These checks run with defaults 3 and 120 when the keys are absent.
        int count = WrittenTestHook.integer(params, "count", 3);
        if (count < 1 || count > 6) {
            problems.add("count must be 1-6");
        }
        int lifetime = WrittenTestHook.integer(params, "lifetime_seconds", 120);
        if (lifetime < 20 || lifetime > 600) {
            problems.add("lifetime_seconds must be 20-600");
        }
        return problems;
    }

    @Override
    public @Nullable String tick(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        // Once cleared is set, every later tick passes at once without looking at entities again.
        if (c.data.func_74767_n("cleared")) {
            return "+"; // next beat
        }
        Entity summoner = summoner(c, world);
        String scene = scene(c);
        // Spawning happens only while no UUID is stored. Once one is stored and the entity can no
        // longer be found, this branch is skipped and the snake check below decides.
        if (summoner == null && !c.scratch.containsKey("summoner")) {
            // Spawn the summoner and release the snakes around him.
            int level = Math.max(1, ProgressionSystem.getLevel(c.player)
                    + WrittenTestHook.integer(c.params, "level_offset", 0));
            List<ShinobiNpcEntity.CustomEntity> crew = ChronicleHookAccess.spawnEnemies(c, "story_exam_genin_sound",
                    level, c.player.func_233580_cy_(), 1);
            // If nothing spawned, the next tick tries again because no UUID was stored.
            if (crew.isEmpty()) {
                return null;
            }
            ShinobiNpcEntity.CustomEntity summoned = crew.get(0);
            summoned.func_200203_b(new StringTextComponent("Sound Summoner Lv. " + summoned.getNpcLevel())
                    .func_240699_a_(TextFormatting.DARK_PURPLE));
            c.scratch.put("summoner", summoned.func_110124_au());
            // since is read by autopilot to measure how long the fight has run.
            c.scratch.put("since", c.now());
            WhiteSnakeEntities.SpawnRequest.at(world, new Vector3d(summoned.func_226277_ct_(),
                    summoned.func_226278_cu_(), summoned.func_226281_cx_()))
                    .count(WrittenTestHook.integer(c.params, "count", 3))
                    .caster(summoned)
                    .target(c.player)
                    .level(level)
                    .lifetime(20 * WrittenTestHook.integer(c.params, "lifetime_seconds", 120))
                    .spread(5.0)
                    .scene(scene)
                    .spawn();
            c.player.func_146105_b(new StringTextComponent("The ground of the stands splits: white snakes, and a Sound shinobi behind them!")
                    .func_240699_a_(TextFormatting.RED), false);
            ChronicleHookAccess.changed(c.player, "Crush snakes");
            return null;
        }
        List<WhiteSnakeEntity> snakes = WhiteSnakeEntities.sceneSnakes(world, scene);
        // While the summoner lives the step waits, even if every snake is already gone.
        if (summoner != null && summoner.func_70089_S()) {
            // Too far from the player: clear the scene so it is set up again next tick.
            if (summoner.func_70032_d(c.player) > 64.0D) {
                WhiteSnakeEntities.endScene(world, scene);
                summoner.func_70106_y();
                // Removing the UUID makes the spawn branch above run on the next tick.
                c.scratch.remove("summoner");
            }
            return null;
        }
        // Reached only when the summoner is dead or can no longer be found in the world.
        if (snakes.isEmpty()) {
            c.data.func_74757_a("cleared", true);
            c.player.func_146105_b(new StringTextComponent("The last snake bursts into smoke. This part of the stands is clear.")
                    .func_240699_a_(TextFormatting.GREEN), false);
            return "+";
        }
        return null;
    }

    @Override
    public @Nullable String progress(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        // Both the snake count and the summoner state are read live each call, so nothing is
        // cached between calls.
        int snakes = WhiteSnakeEntities.sceneSnakes((ServerWorld) c.player.field_70170_p, scene(c)).size();
        Entity summoner = summoner(c, (ServerWorld) c.player.field_70170_p);
        return "Snakes left: " + snakes
                + (summoner != null && summoner.func_70089_S() ? " · the summoner stands" : "");
    }

    @Override
    public void autopilot(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        Object since = c.scratch.get("since");
        // Without a recorded spawn time, elapsed stays 0.
        long elapsed = since instanceof Long ? c.now() - (Long) since : 0L;
        boolean engaged = false;
        List<WhiteSnakeEntity> snakes = WhiteSnakeEntities.sceneSnakes(world, scene(c));
        for (WhiteSnakeEntity snake : snakes) {
            if (snake.func_70032_d(c.player) <= 5.0D) {
                engaged = true;
            }
        }
        Entity summoner = summoner(c, world);
        if (summoner != null && summoner.func_70032_d(c.player) <= 3.0D) {
            engaged = true;
        }
        if (!engaged && elapsed < 400) {
            return; // strike only when close, or after 400 ticks
        }
        // Strikes only on ticks where elapsed is a multiple of 10, for example 400, 410 and so on.
        // When engaged with no spawn time recorded, elapsed is 0 and passes this check every call.
        if (elapsed % 10L != 0L) {
            return;
        }
        for (WhiteSnakeEntity snake : snakes) {
            // The huge damage amount is attributed to the player so each struck snake dies at
            // once.
            snake.func_70097_a(DamageSource.func_76365_a(c.player), 100000.0F);
        }
        if (summoner != null && summoner.func_70089_S()) {
            summoner.func_70097_a(DamageSource.func_76365_a(c.player), 100000.0F);
        }
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        // Removes every snake of this step's scene; the summoner is not touched here.
        if (c.player.field_70170_p instanceof ServerWorld) {
            WhiteSnakeEntities.endScene((ServerWorld) c.player.field_70170_p, scene(c));
        }
    }

    private static String scene(ChronicleHooks.Context c) {
        // The same name ties spawning, lookup and cleanup to this context's token.
        return "chronicle_" + c.token;
    }

    private static @Nullable Entity summoner(ChronicleHooks.Context c, ServerWorld world) {
        // Returns null when no UUID is stored or no entity with that UUID is found in this world.
        Object id = c.scratch.get("summoner");
        return id instanceof UUID ? world.func_217461_a((UUID) id) : null;
    }
}
