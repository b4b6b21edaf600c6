/*
 * Runs a chronicle step in which the player frees a fixed sequence of cells, each spawning
 * hostages and kidnappers at a site, with only the current cell live at a time. validate checks
 * the JSON parameters, and tick drives a per-player State kept in the context scratch map. tick
 * spawns the current cell once its delay has passed and the player is near, then judges new jutsu
 * casts and the kidnappers' fates. The cleared count persists in c.data under CLEARED, but the
 * spawned UUIDs live only in State, which tick rebuilds lazily and end removes. A forbidden move
 * near a hostage resets the cell after RESPAWN_TICKS, while killing every kidnapper advances the
 * count until "+" is returned.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

public final class HostageCellsHook implements ChronicleHooks.Hook {

	public static final String ID = "hostage_cells";
	static final String CLEARED = "cleared";
	/**
	 * Key in c.scratch for the State; state() treats any other value type as no state.
	 */
	static final String SCRATCH = "hostage_cells.state";
	/**
	 * Delay after a broken or lost cell before it respawns; a cleared cell waits only 20 instead.
	 */
	static final int RESPAWN_TICKS = 60;
	/**
	 * Allowed top-level parameters; validate reports any other key.
	 */
	private static final List<String> KEYS =
			Arrays.asList("template", "level_offset", "cells", "hostage", "forbidden", "radius");
	private static final List<String> CELL_KEYS = Arrays.asList("at", "enemies", "hostages");
	/**
	 * Used whenever "forbidden" is absent or not an array.
	 */
	private static final List<String> DEFAULT_FORBIDDEN =
			Arrays.asList("dust_primitive_world_cylinder", "dust_primitive_world_drill");

	/**
	 * Runtime state for one player: cell is the index of the spawned cell, or -1 when none is
	 * spawned. lastCast is the game time of the newest cast already judged, and spawnAt is the
	 * earliest time the next spawn may happen.
	 */
	static final class State {
		int cell = -1;
		final List<UUID> enemies = new ArrayList<>();
		/** Kidnappers seen dead: a killed one soon leaves the world, where a despawned one is never seen dead. */
		final Set<UUID> killed = new HashSet<>();
		final List<UUID> hostages = new ArrayList<>();
		long lastCast;
		long spawnAt;
	}

	/**
	 * Collects every problem rather than stopping at the first; an empty list means valid. The
	 * defaults used here (3 enemies, 1 hostage, radius 12) match those used at run time.
	 */
	@Override
	public List<String> validate(JsonObject params) {
		List<String> problems = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : params.entrySet())
			if (!KEYS.contains(entry.getKey()))
				problems.add("unknown parameter " + entry.getKey() + " (allowed: " + KEYS + ")");
		if (BeamDrillHook.string(params, "template") == null)
			problems.add("template (the kidnappers' NPC template) is required");
		JsonElement cells = params.get("cells");
		// When cells is not a 1-4 element array, the per-cell checks are skipped entirely.
		if (cells == null || !cells.isJsonArray() || cells.getAsJsonArray().size() < 1
				|| cells.getAsJsonArray().size() > 4)
			problems.add("cells must be a list of 1-4 cells");
		else
			for (JsonElement element : cells.getAsJsonArray()) {
				if (!element.isJsonObject()) {
					problems.add("each cell must be an object");
					continue;
				}
				JsonObject cell = element.getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : cell.entrySet())
					if (!CELL_KEYS.contains(entry.getKey()))
						problems.add("cell: unknown key " + entry.getKey());
				if (BeamDrillHook.string(cell, "at") == null)
					problems.add("cell.at (a site or site#anchor) is required");
				int enemies = BeamDrillHook.integer(cell, "enemies", 3);
				if (enemies < 1 || enemies > 6)
					problems.add("cell.enemies must be 1-6");
				int hostages = BeamDrillHook.integer(cell, "hostages", 1);
				if (hostages < 1 || hostages > 4)
					problems.add("cell.hostages must be 1-4");
			}
		JsonObject hostage = BeamDrillHook.object(params, "hostage");
		if (hostage == null || BeamDrillHook.string(hostage, "template") == null
				|| BeamDrillHook.string(hostage, "name") == null)
			problems.add("hostage (an actor: template, name, skin) is required");
		JsonElement forbidden = params.get("forbidden");
		// forbidden is optional, but if given it must be a non-empty array; element types are not
		// checked here, and forbidden() skips non-primitive elements.
		if (forbidden != null && (!forbidden.isJsonArray() || forbidden.getAsJsonArray().size() == 0))
			problems.add("forbidden must be a list of move ids");
		int radius = BeamDrillHook.integer(params, "radius", 12);
		if (radius < 4 || radius > 32)
			problems.add("radius must be 4-32");
		return problems;
	}

	/**
	 * Cells are played in order, with the cleared count serving as the current cell index. Returns
	 * "+" once all are cleared, otherwise null.
	 */
	@Override
	@Nullable
	public String tick(ChronicleHooks.Context c) {
		if (!(c.player.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) c.player.field_70170_p;
		JsonArray cells = c.params.getAsJsonArray("cells");
		int cleared = c.data.func_74762_e(CLEARED);
		// E.g. with 2 cells and CLEARED at 2, this returns "+" at once without creating any state.
		if (cleared >= cells.size())
			return "+";
		State state = state(c);
		if (state == null) {
			state = new State();
			JutsuCastHistory.Entry last = JutsuCastHistory.last(c.player);
			// Seeding lastCast with the latest known cast means casts made before the step began
			// are never judged.
			state.lastCast = last == null ? c.now() : Math.max(c.now(), last.gameTime);
			c.scratch.put(SCRATCH, state);
		}
		long now = c.now();
		JsonObject cell = cells.get(cleared).getAsJsonObject();
		// No cell is spawned for the current index: wait for spawnAt, a resolvable site and the
		// player within 48 blocks, comparing squared distance to the block centre against 2304.
		if (state.cell != cleared) {
			if (now < state.spawnAt)
				return null;
			ChronicleSites.Point place = c.place(BeamDrillHook.string(cell, "at"));
			if (place == null)
				return null;
			if (c.player.func_70092_e(place.x + 0.5, place.y, place.z + 0.5) > 48.0 * 48.0)
				return null;
			spawnCell(c, world, cell, place);
			state.cell = cleared;
			// Casts made while the cell was unspawned are never judged against it.
			JutsuCastHistory.Entry seen = JutsuCastHistory.last(c.player);
			if (seen != null)
				state.lastCast = Math.max(state.lastCast, seen.gameTime);
			return null;
		}
		JutsuCastHistory.Entry cast = JutsuCastHistory.last(c.player);
		// Each cast is judged once, because lastCast advances before the check.
		if (cast != null && cast.gameTime > state.lastCast) {
			state.lastCast = cast.gameTime;
			// A cast breaks the rule only if its move id is forbidden and some hostage is within
			// the radius.
			if (forbidden(c).contains(cast.requirementId) && hostageNear(c, world, state)) {
				broke(c, world, state);
				return null;
			}
		}
		// Each kidnapper is alive, seen dead and recorded in killed, or absent without ever being
		// seen dead, which counts as vanished.
		boolean anyAlive = false;
		boolean vanished = false;
		for (UUID id : state.enemies) {
			Entity entity = world.func_217461_a(id);
			if (entity != null && entity.func_70089_S())
				anyAlive = true;
			else if (entity != null)
				state.killed.add(id);
			else if (!state.killed.contains(id))
				vanished = true;
		}
		// Kidnappers gone unkilled (despawned, or their chunk unloaded) free no one: the cell
		// respawns once the player is back.
		if (!anyAlive && vanished) {
			clear(world, state);
			state.cell = -1;
			state.spawnAt = now + RESPAWN_TICKS;
			return null;
		}
		// Every kidnapper was seen dead. With 3 kidnappers all in killed, CLEARED goes from 0 to 1
		// and the next cell may spawn 20 later.
		if (!anyAlive && !state.enemies.isEmpty()) {
			c.data.func_74768_a(CLEARED, cleared + 1);
			say(c, "freed." + (cleared + 1), "The hostages are free.", TextFormatting.GREEN);
			clear(world, state);
			state.cell = -1;
			state.spawnAt = now + 20L;
			ChronicleHookAccess.changed(c.player, "hostage cell cleared");
			// E.g. with 2 cells, clearing index 1 makes 2 >= 2, so "+" ends the step.
			return cleared + 1 >= cells.size() ? "+" : null;
		}
		return null;
	}

	/**
	 * Spawns the hostages first, skipping any that fail, then the kidnappers. The announcement key
	 * uses CLEARED + 1, so the first cell reads "cell.1".
	 */
	private void spawnCell(ChronicleHooks.Context c, ServerWorld world, JsonObject cell, ChronicleSites.Point place) {
		State state = state(c);
		JsonObject hostage = BeamDrillHook.object(c.params, "hostage");
		BlockPos at = new BlockPos(place.x, place.y, place.z);
		int hostages = BeamDrillHook.integer(cell, "hostages", 1);
		for (int i = 0; i < hostages; i++) {
			ShinobiNpcEntity.CustomEntity npc =
					ChronicleHookAccess.spawnContact(c, BeamDrillHook.string(hostage, "template"), at,
							BeamDrillHook.string(hostage, "name"), BeamDrillHook.string(hostage, "skin"), 1);
			if (npc != null)
				state.hostages.add(npc.func_110124_au());
		}
		// Kidnapper level is the player's level plus level_offset, floored at 1; e.g. level 5 with
		// offset -7 gives 1.
		int level = Math
				.max(1, ProgressionSystem.getLevel(c.player) + BeamDrillHook.integer(c.params, "level_offset", 0));
		for (ShinobiNpcEntity.CustomEntity npc : ChronicleHookAccess.spawnEnemies(c,
				BeamDrillHook.string(c.params, "template"), level, at, BeamDrillHook.integer(cell, "enemies", 3)))
			state.enemies.add(npc.func_110124_au());
		say(c, "cell." + (c.data.func_74762_e(CLEARED) + 1), "Kidnappers, with hostages among them. No beams.",
				TextFormatting.GOLD);
		ChronicleHookAccess.changed(c.player, "hostage cell");
	}

	/**
	 * Resets the same cell without touching CLEARED, so tick respawns it after RESPAWN_TICKS.
	 */
	private void broke(ChronicleHooks.Context c, ServerWorld world, State state) {
		say(c, "broke", "The beam took the hostages with the thief. Again, and smaller.", TextFormatting.RED);
		clear(world, state);
		state.cell = -1;
		state.spawnAt = c.now() + RESPAWN_TICKS;
		ChronicleHookAccess.changed(c.player, "hostage rule broken");
	}

	/**
	 * Uses squared distances against radius squared; hostages the world can't find don't count as
	 * near.
	 */
	private boolean hostageNear(ChronicleHooks.Context c, ServerWorld world, State state) {
		double radius = BeamDrillHook.integer(c.params, "radius", 12);
		for (UUID id : state.hostages) {
			Entity entity = world.func_217461_a(id);
			if (entity != null && entity.func_70068_e(c.player) <= radius * radius)
				return true;
		}
		return false;
	}

	/**
	 * Removes only the tracked entities the world can still find, then empties all three sets,
	 * including killed, so the next spawn starts fresh.
	 */
	private void clear(ServerWorld world, State state) {
		for (UUID id : state.enemies) {
			Entity entity = world.func_217461_a(id);
			if (entity != null)
				entity.func_70106_y();
		}
		for (UUID id : state.hostages) {
			Entity entity = world.func_217461_a(id);
			if (entity != null)
				entity.func_70106_y();
		}
		state.enemies.clear();
		state.killed.clear();
		state.hostages.clear();
	}

	/**
	 * Status line; cleared is capped at the cell count, and kidnappers are only counted when state
	 * exists in a server world.
	 */
	@Override
	@Nullable
	public String progress(ChronicleHooks.Context c) {
		JsonArray cells = c.params.getAsJsonArray("cells");
		int cleared = Math.min(cells.size(), c.data.func_74762_e(CLEARED));
		State state = state(c);
		int alive = 0;
		if (state != null && c.player.field_70170_p instanceof ServerWorld) {
			for (UUID id : state.enemies) {
				Entity entity = ((ServerWorld) c.player.field_70170_p).func_217461_a(id);
				if (entity != null && entity.func_70089_S())
					alive++;
			}
		}
		return "Cells cleared: " + cleared + "/" + cells.size() + (alive > 0 ? " · kidnappers left: " + alive : "")
				+ " · no beams near the hostages";
	}

	/**
	 * Despawns the live cell and drops the scratch state, while the CLEARED count in c.data is
	 * kept.
	 */
	@Override
	public void end(ChronicleHooks.Context c) {
		State state = state(c);
		if (state != null && c.player.field_70170_p instanceof ServerWorld)
			clear((ServerWorld) c.player.field_70170_p, state);
		c.scratch.remove(SCRATCH);
	}

	/**
	 * At most once per 20 time units, tracked in c.data under autopilot_at, deals a huge
	 * player-credited hit to the first living kidnapper within 64 blocks. It then stops, so one
	 * kidnapper is hit per pass.
	 */
	@Override
	public void autopilot(ChronicleHooks.Context c) {
		State state = state(c);
		if (state == null || state.cell < 0 || !(c.player.field_70170_p instanceof ServerWorld))
			return;
		if (c.now() - c.data.func_74763_f("autopilot_at") < 20L)
			return;
		c.data.func_74772_a("autopilot_at", c.now());
		ServerWorld world = (ServerWorld) c.player.field_70170_p;
		for (UUID id : state.enemies) {
			Entity entity = world.func_217461_a(id);
			if (entity != null && entity.func_70089_S() && entity.func_70032_d(c.player) <= 64.0) {
				entity.func_70097_a(DamageSource.func_76365_a(c.player), 100000f);
				return;
			}
		}
	}

	/**
	 * A given array replaces the default list entirely; non-primitive elements are skipped.
	 */
	private static List<String> forbidden(ChronicleHooks.Context c) {
		JsonElement value = c.params.get("forbidden");
		if (value == null || !value.isJsonArray())
			return DEFAULT_FORBIDDEN;
		List<String> ids = new ArrayList<>();
		for (JsonElement element : value.getAsJsonArray())
			if (element.isJsonPrimitive())
				ids.add(element.getAsString());
		return ids;
	}

	/**
	 * Uses the text stored under chronicle.<mission>.<step>.<key> when it exists, else the given
	 * fallback.
	 */
	private static void say(ChronicleHooks.Context c, String key, String fallback, TextFormatting color) {
		String full = "chronicle." + c.mission.id + "." + c.step.id + "." + key;
		String line = ChronicleHookAccess.hasText(full) ? ChronicleHookAccess.text(full, c.player) : fallback;
		c.player.func_146105_b(new StringTextComponent(line).func_240699_a_(color), false);
	}

	@Nullable
	private static State state(ChronicleHooks.Context c) {
		Object value = c.scratch.get(SCRATCH);
		return value instanceof State ? (State) value : null;
	}
}
