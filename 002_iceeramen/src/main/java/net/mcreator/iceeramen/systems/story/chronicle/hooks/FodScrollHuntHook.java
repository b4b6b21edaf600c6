/*
 * Runs a timed scroll-hunt mission step as a chronicle hook, driven by tick through a state
 * machine kept in the step's NBT data: an empty state, then HUNTING with a beat index from 0 to 3,
 * or FAILED. Per-run entity ids and timing markers (team, thief, stray, flee_at, flee_stall) live
 * in ctx.scratch, while BEAT_AT in the data anchors every wait. Fight beats spawn a team or start
 * a live Rain NPC fight, wait until every member is dead, then advance. The thief beat spawns a
 * runner to catch and then a Sound team, and the tower beat ends when the player stands inside the
 * tower radius. Running over the limit clears the run and blocks a retry until a wall-clock time
 * passes or a new Duty is done.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScript;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleArc;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.mcreator.iceeramen.systems.story.chronicle.StoryDifficulty;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * The Forest of Death scroll hunt: a timed run through four beats (a rival cell, a night
 * ambush, a scroll thief, the tower). Running out of time fails the run; a retry opens after
 * a wait, or sooner once the player completes a Duty.
 */
public final class FodScrollHuntHook implements ChronicleHooks.Hook {
	/**
	 * Step id that decorate looks up to find this hook's active step for a player.
	 */
	public static final String ID = "fod_scroll_hunt";

	/**
	 * Keys in the step's persistent data; an empty STATE means the run has not begun, and tick
	 * then calls begin.
	 */
	static final String STATE = "fd_state", BEAT = "fd_beat", STARTED = "fd_started", NIGHT = "fd_night";
	/**
	 * BEAT_AT is a tick marker reset whenever a beat or phase changes, and all grace waits are
	 * measured from it; RETRY_AT is in wall-clock milliseconds, and DUTY is the Duty count taken
	 * at failure.
	 */
	static final String OWN = "fd_own", NEEDED = "fd_needed", BEAT_AT = "fd_beat_at", RETRY_AT = "fd_retry_at", DUTY = "fd_duty";
	static final String HUNTING = "hunt", FAILED = "fail";

	/**
	 * Beats. 0 = a rival village cell. 1 = the night ambush (the live Rain fight when the
	 * village allows it, spawned mobs otherwise). 2 = the scroll thief, then the Sound cell
	 * once the thief is caught. 3 = the tower.
	 */
	static final int RIVALS = 0, AMBUSH = 1, THIEF = 2, TOWER = 3;

	/** A cell this far from the player for this long is despawned and sent again. */
	static final long STRAY_TICKS = 200L;
	/**
	 * Compared against every living team member in recallStragglers; the cell counts as stray only
	 * when all of them are farther than this many blocks.
	 */
	static final double STRAY_DISTANCE = 64.0;

	/** The thief runs; steer their flee target when this close, and catch them inside this. */
	static final double THIEF_FLEE = 9.0;
	/**
	 * Within this distance tickThief catches the thief by itself; interact catches on a click at
	 * any distance.
	 */
	static final double THIEF_CATCH = 2.6;
	/**
	 * Ticks after BEAT_AT before the thief starts fleeing, so the player gets a short head start
	 * after the theft.
	 */
	static final long THIEF_PAUSE = 25L;

	/**
	 * Every parameter key that validate accepts; any other key is reported.
	 */
	private static final List<String> KEYS = Arrays.asList("carry", "limit_seconds", "tower", "tower_radius",
			"level_offset", "team_size", "retry_minutes");
	/**
	 * Pool for the rival beat; rivalVillage removes the player's own village, so the pool ends up
	 * with four or five entries.
	 */
	private static final String[] RIVAL_VILLAGES = {"leaf", "sand", "stone", "cloud", "mist"};
	/** Village of the night ambush; players from Rain meet a Mist cell instead. */
	private static final String RAIN = "rain";

	/**
	 * NPC fight script for the night Rain cell. The variant is the mission's own id when the
	 * script has one, this fallback otherwise.
	 */
	static final String AMBUSH_FIGHT = "ame_shinobi";
	static final String AMBUSH_VARIANT = "EC3";
	/**
	 * Static and shared by every player on the server, keyed by player UUID; tickFight and
	 * stopRainCell remove entries.
	 */
	private static final Map<UUID, UUID> LIVE_AMBUSH = new HashMap<>(); // player -> the fight boss
	/**
	 * Filled by the runtime listener and read once by tickFight after the team is dead; a missing
	 * entry counts as a survived fight.
	 */
	private static final Map<UUID, NpcFightSpec.Outcome> AMBUSH_OUTCOME = new HashMap<>();
	/**
	 * Set by listen so that the runtime listener is registered only once per process.
	 */
	private static boolean listening = false;

	/**
	 * Gathers every problem instead of stopping at the first, so an empty list means the
	 * parameters are valid.
	 */
	@Override
	public List<String> validate(JsonObject params) {
		List<String> problems = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
			if (!KEYS.contains(entry.getKey())) {
				problems.add("unknown key " + entry.getKey() + " (allowed: " + KEYS + ")");
			}
		}
		// Checks carry and tower with the same defaults that begin and tickTower use when reading
		// them.
		String carry = WrittenTestHook.text(params, "carry", "heaven");
		if (carry == null || !carry.matches("heaven|earth")) {
			problems.add("carry must be heaven or earth");
		}
		String tower = WrittenTestHook.text(params, "tower", "v.leaf_fod_tower_hall");
		// A lowercase site id with an optional anchor, for example v.leaf_fod_tower_hall#gate;
		// uppercase letters or spaces fail.
		if (tower == null || !tower.matches("[a-z0-9_.]+(#[a-z0-9_]+)?")) {
			problems.add("tower must be a site or site#anchor");
		}
		// Each numeric key is checked only when it is present, against inclusive bounds.
		check(params, "limit_seconds", 60, 3600, problems);
		check(params, "tower_radius", 4, 48, problems);
		check(params, "level_offset", -20, 20, problems);
		check(params, "team_size", 1, 6, problems);
		check(params, "retry_minutes", 0, 1440, problems);
		return problems;
	}

	/**
	 * Returns null to keep the step running; only tickTower returns a non-null result, "+", when
	 * the run is done.
	 */
	@Override
	@Nullable
	public String tick(ChronicleHooks.Context ctx) {
		CompoundNBT data = ctx.data;
		long now = ctx.now();
		String state = data.func_74779_i(STATE);

		// The first tick of a fresh or reset run only sets up the run and returns.
		if (state.isEmpty()) {
			begin(ctx);
			return null;
		}
		if (FAILED.equals(state)) {
			// Either the wall-clock wait has passed or dutiesSince has grown past the count saved
			// at failure; clearing STATE lets the next tick call begin.
			if (System.currentTimeMillis() >= data.func_74763_f(RETRY_AT)
					|| ChronicleHookAccess.dutiesSince(ctx.player) > data.func_74762_e(DUTY)) {
				data.func_74778_a(STATE, "");
				say(ctx.player, "The proctors let your cell back into the forest for another try.", TextFormatting.GOLD);
			}
			return null;
		}

		// The limit is seconds times 20 ticks, so the default of 900 s allows 18000 ticks; this
		// check runs before the beat switch, so time-out beats even a tower arrival on the same
		// tick.
		if (now - data.func_74763_f(STARTED) > 20L * WrittenTestHook.integer(ctx.params, "limit_seconds", 900)) {
			fail(ctx, "Time is up: the proctors close the forest and take your scrolls.");
			return null;
		}

		// Any beat above THIEF falls through to the tower.
		switch (data.func_74762_e(BEAT)) {
			case RIVALS:
			case AMBUSH:
				return tickFight(ctx, data.func_74762_e(BEAT));
			case THIEF:
				return tickThief(ctx);
			default:
				return tickTower(ctx);
		}
	}

	// --- entry --------------------------------------------------------------

	@Override
	public boolean interact(ChronicleHooks.Context ctx, Entity target) {
		// Only during the thief beat; uuid returns null when no thief is stored, and equals(null)
		// is false, so such clicks are not consumed.
		if (ctx.data.func_74762_e(BEAT) == THIEF && target.func_110124_au().equals(uuid(ctx, "thief"))) {
			caught(ctx, target);
			return true;
		}
		return false;
	}

	// --- timer --------------------------------------------------------------

	@Override
	public long timer(ChronicleHooks.Context ctx) {
		// Returns -1 when no run is active; otherwise it returns the ticks left, clamped at 0,
		// e.g. 18000 limit minus 600 elapsed gives 17400.
		CompoundNBT data = ctx.data;
		if (data.func_74779_i(STATE).isEmpty() || FAILED.equals(data.func_74779_i(STATE))) {
			return -1;
		}
		return Math.max(0, 20L * WrittenTestHook.integer(ctx.params, "limit_seconds", 900) - (ctx.now() - data.func_74763_f(STARTED)));
	}

	// --- HUD ----------------------------------------------------------------

	@Override
	@Nullable
	public String progress(ChronicleHooks.Context ctx) {
		CompoundNBT data = ctx.data;
		if (FAILED.equals(data.func_74779_i(STATE))) {
			// Rounds the wait up to whole minutes with a floor of 1: 61000 ms left gives
			// (61000+59999)/60000 = 2, and a wait that has already passed still shows 1.
			long minutes = Math.max(1, (data.func_74763_f(RETRY_AT) - System.currentTimeMillis() + 59999) / 60000);
			return "Retake in " + minutes + " min, or after one Duty";
		}
		if (data.func_74779_i(STATE).isEmpty()) {
			return null;
		}
		String clock = "{time}";
		String own = label(data.func_74779_i(OWN));
		String needed = label(other(data.func_74779_i(OWN)));
		// The held, stolen and missing flags are written by begin, tickFight and tickThief.
		String scrolls = own + (data.func_74767_n("fd_has_own") ? ": held" : ": stolen") + " \u00b7 "
				+ needed + (data.func_74767_n("fd_has_needed") ? ": held" : ": missing");
		return scrolls + " \u00b7 " + clock + " left";
	}

	// --- autopilot ----------------------------------------------------------

	@Override
	public void autopilot(ChronicleHooks.Context ctx) {
		// Drives the run forward by teleporting the player and killing enemies; it acts only while
		// hunting and in a server world.
		CompoundNBT data = ctx.data;
		if (!HUNTING.equals(data.func_74779_i(STATE)) || !(ctx.player.field_70170_p instanceof ServerWorld)) return;
		ServerWorld world = (ServerWorld) ctx.player.field_70170_p;
		int beat = data.func_74762_e(BEAT);
		long now = ctx.now();
		// Outside the step area, the only action is to move the player to the step point; the beat
		// work waits for a later call.
		if (!ctx.there() && ctx.point != null) {
			moveTo(world, ctx, ctx.point);
			return;
		}
		// Fight beats include the Sound team that arrives after the thief is caught.
		if (beat == RIVALS || beat == AMBUSH || (beat == THIEF && data.func_74767_n("fd_caught"))) {
			// Fight beats: finish off enemies next to the player, or all of them after a while.
			for (UUID id : uuids(ctx, "team")) {
				Entity enemy = world.func_217461_a(id);
				if (!(enemy instanceof ShinobiNpcEntity.CustomEntity) || !enemy.func_70089_S()) continue;
				boolean close = enemy.func_70032_d(ctx.player) <= 3.0;
				// Kills enemies within 3 blocks at once, and every enemy once more than 400 ticks
				// have passed since BEAT_AT, with the player as damage source.
				if (close || now - data.func_74763_f(BEAT_AT) > 400) {
					((ShinobiNpcEntity.CustomEntity) enemy).func_70097_a(DamageSource.func_76365_a(ctx.player), 100000.0F);
				}
			}
		} else if (beat == THIEF) {
			// After a while, put the player on a floor next to the thief.
			Entity thief = world.func_217461_a(uuid(ctx, "thief"));
			// After 120 ticks, puts the player on a floor searched from one block along z from the
			// thief's block, so they land beside the thief rather than inside it.
			if (thief != null && now - data.func_74763_f(BEAT_AT) > 120L) {
				BlockPos spot = StoryActorPlacement.floorNear(world, MathHelper.func_76128_c(thief.func_226277_ct_()),
						MathHelper.func_76128_c(thief.func_226278_cu_()), MathHelper.func_76128_c(thief.func_226281_cx_()) + 1, false, 6);
				if (spot != null) {
					ctx.player.field_71135_a.func_147364_a(spot.func_177958_n() + 0.5, spot.func_177956_o(), spot.func_177952_p() + 0.5,
							ctx.player.field_70177_z, 0.0F);
				}
			}
		} else if (beat == TOWER) {
			ChronicleSites.Point tower = ctx.place(WrittenTestHook.text(ctx.params, "tower", "v.leaf_fod_tower_hall"));
			// Waits 40 ticks into the tower beat before teleporting.
			if (tower != null && now - data.func_74763_f(BEAT_AT) > 40L) moveTo(world, ctx, tower);
		}
	}

	/** Teleport the player onto a floor near a point, searching rings outward; falls back to the point itself. */
	static void moveTo(ServerWorld world, ChronicleHooks.Context ctx, ChronicleSites.Point point) {
		// Loads the chunk holding the point (block coordinates shifted right by 4), then tries
		// square rings 0 to 4 and only the cells on each ring's border; ring 1 tries 8 cells, and
		// the first floor found wins.
		world.func_212866_a_(point.x >> 4, point.z >> 4);
		BlockPos spot = null;
		for (int ring = 0; ring <= 4 && spot == null; ring++)
			for (int dx = -ring; dx <= ring && spot == null; dx++)
				for (int dz = -ring; dz <= ring && spot == null; dz++)
					if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
						spot = StoryActorPlacement.floorNear(world, point.x + dx, point.y, point.z + dz, false, 8);
					}
		// With no floor in any ring, the player goes to the centre of the point's block at its own
		// height.
		double x = spot == null ? point.x + 0.5 : spot.func_177958_n() + 0.5;
		double y = spot == null ? point.y : spot.func_177956_o();
		double z = spot == null ? point.z + 0.5 : spot.func_177952_p() + 0.5;
		ctx.player.field_71135_a.func_147364_a(x, y, z, ctx.player.field_70177_z, 0.0F);
	}

	@Override
	public void end(ChronicleHooks.Context ctx) {
		// Stops any live Rain fight for this player and drops all per-run scratch ids.
		stopRainCell(ctx.player);
		ctx.scratch.clear();
	}

	/** Marks the output as night while the hunt is running its night beat. */
	public static void decorate(CompoundNBT out, ServerPlayerEntity player) {
		// Reads the step data only when this hook's step is active for the player; "night" is
		// written only while NIGHT is set and the hunt is running.
		ChronicleMission.Step step = ChronicleHookAccess.activeHookStep(player, ID);
		CompoundNBT data = step == null ? null : ChronicleHookAccess.activeStepData(player);
		if (data != null && data.func_74767_n(NIGHT) && HUNTING.equals(data.func_74779_i(STATE))) out.func_74757_a("night", true);
	}

	// --- the run ------------------------------------------------------------

	private void begin(ChronicleHooks.Context ctx) {
		// Resets all data and scratch, so a retry after failure starts again at the rival beat
		// with a full clock.
		CompoundNBT data = ctx.data;
		String carry = WrittenTestHook.text(ctx.params, "carry", "heaven");
		data.func_74778_a(STATE, HUNTING);
		data.func_74768_a(BEAT, RIVALS);
		data.func_74772_a(STARTED, ctx.now());
		data.func_74772_a(BEAT_AT, ctx.now());
		data.func_74778_a(OWN, carry);
		data.func_74757_a("fd_has_own", true);
		data.func_74757_a("fd_has_needed", false);
		data.func_74757_a(NIGHT, false);
		// Clearing the caught flag makes the thief beat start with a fresh theft.
		data.func_82580_o("fd_caught");
		ctx.scratch.clear();
		// Whole minutes by integer division: 900 s reads as 15 and 90 s reads as 1.
		long limit = WrittenTestHook.integer(ctx.params, "limit_seconds", 900);
		say(ctx.player, "The forest closes around you. Your cell carries a " + label(carry) + " scroll; you need an "
				+ label(other(carry)) + " scroll. " + (limit / 60) + " minutes to reach the tower with both.", TextFormatting.GOLD);
		ChronicleHookAccess.changed(ctx.player, "Forest of Death started");
	}

	// --- beats --------------------------------------------------------------

	@Nullable
	private String tickFight(ChronicleHooks.Context ctx, int beat) {
		CompoundNBT data = ctx.data;
		long now = ctx.now();
		// Night is set once, on the first ambush tick, and decorate reads it.
		if (beat == AMBUSH && !data.func_74767_n(NIGHT)) {
			data.func_74757_a(NIGHT, true);
			say(ctx.player, "Night falls over the Forest of Death. Something moves in the dark.", TextFormatting.DARK_AQUA);
			ChronicleHookAccess.changed(ctx.player, "Forest of Death night");
		}
		List<UUID> team = uuids(ctx, "team");
		if (team.isEmpty()) {
			// Waits 60 ticks for rivals or 100 for the ambush after BEAT_AT; after a lost Rain
			// fight BEAT_AT sits 100 ticks ahead, so that wait is about 200 ticks.
			if (now - data.func_74763_f(BEAT_AT) < (beat == RIVALS ? 60 : 100)) return null; // stalk a while first
			String village = ambushVillage(beat, ctx.player);
			// The live fight is tried only for the ambush beat against Rain; if it cannot start, a
			// spawned team from the village template takes its place.
			if (!rainCellFights(beat, village) || !spawnRainCell(ctx)) {
				spawnTeam(ctx, template(village), WrittenTestHook.integer(ctx.params, "team_size", 3));
			}
			// BEAT_AT is left unchanged here, so a failed spawn retries on the next tick with no
			// new wait.
			if (uuids(ctx, "team").isEmpty()) return null; // nothing spawned; try again next tick
			data.func_74772_a(BEAT_AT, now);
			say(ctx.player, beat == RIVALS
					? "A " + villageName(village) + " cell drops out of the canopy: they want your scroll."
					: "Ambush! A " + villageName(village) + " cell was waiting in the dark.", TextFormatting.RED);
			return null;
		}
		// A recalled stray cell returns 1 with the team cleared, which keeps the beat and sends
		// the spawn branch again on a later tick.
		int alive = recallStragglers(ctx, team);
		if (alive > 0) return null;
		ctx.scratch.remove("team");
		data.func_74772_a(BEAT_AT, now);
		// A lost or aborted Rain fight does not advance the beat: the cell comes again.
		NpcFightSpec.Outcome fought = AMBUSH_OUTCOME.remove(ctx.player.func_110124_au());
		LIVE_AMBUSH.remove(ctx.player.func_110124_au());
		if (fought == NpcFightSpec.Outcome.LOSS || fought == NpcFightSpec.Outcome.LOSS_SCRIPTED
				|| fought == NpcFightSpec.Outcome.ABORT) {
			data.func_74772_a(BEAT_AT, now + 100); // retreat to breathe; they come again
			say(ctx.player, "The Rain cell melts back into the dark. Catch your breath: they will come again.", TextFormatting.YELLOW);
			return null;
		}
		// Survived: did their cell carry a scroll?
		if (beat == RIVALS) {
			// The rival cell never holds the needed scroll; only the ambush cell gives it, which
			// also ends the night.
			data.func_74768_a(BEAT, AMBUSH);
			say(ctx.player, "Their scroll is a " + label(data.func_74779_i(OWN)) + " scroll too. Useless to your cell.", TextFormatting.YELLOW);
		} else {
			data.func_74768_a(BEAT, THIEF);
			data.func_74757_a("fd_has_needed", true);
			data.func_74757_a(NIGHT, false);
			say(ctx.player, "They carried an " + label(other(data.func_74779_i(OWN))) + " scroll. Your cell has both!", TextFormatting.GREEN);
			say(ctx.player, "Dawn comes grey through the canopy.", TextFormatting.DARK_AQUA);
		}
		ChronicleHookAccess.changed(ctx.player, "Forest of Death beat");
		return null;
	}

	@Nullable
	private String tickThief(ChronicleHooks.Context ctx) {
		CompoundNBT data = ctx.data;
		long now = ctx.now();
		// Two phases keyed on the caught flag: chase the thief, then beat the Sound team before
		// the tower.
		if (data.func_74767_n("fd_caught")) {
			List<UUID> team = uuids(ctx, "team");
			if (team.isEmpty()) {
				// team_size is clamped to at least 1 here, unlike in the fight beats.
				spawnTeam(ctx, "story_exam_genin_sound", Math.max(1, WrittenTestHook.integer(ctx.params, "team_size", 3)));
				data.func_74772_a(BEAT_AT, now);
				return null;
			}
			// A Sound team that has been despawned as stray is spawned again through the
			// empty-team branch above.
			if (recallStragglers(ctx, team) > 0) return null;
			ctx.scratch.remove("team");
			data.func_74757_a("fd_has_own", true);
			data.func_74768_a(BEAT, TOWER);
			data.func_74772_a(BEAT_AT, now);
			say(ctx.player, "You take your " + label(data.func_74779_i(OWN)) + " scroll back. Now: the tower, before time runs out.", TextFormatting.GREEN);
			ChronicleHookAccess.changed(ctx.player, "Forest of Death scroll recovered");
			return null;
		}
		ServerWorld world = (ServerWorld) ctx.player.field_70170_p;
		Entity thief = world.func_217461_a(uuid(ctx, "thief"));
		// With no living thief, waits STRAY_TICKS after BEAT_AT and then spawns one at the player;
		// a thief that dies or vanishes is replaced 200 ticks after its spawn and steals the
		// scroll again.
		if (thief == null || !thief.func_70089_S()) {
			if (now - data.func_74763_f(BEAT_AT) < STRAY_TICKS) return null;
			ShinobiNpcEntity.CustomEntity runner = ChronicleHookAccess.spawnRunner(ctx, "story_exam_genin_sound",
					ctx.player.func_233580_cy_(), null, null, level(ctx));
			// A failed spawn retries on the next tick because BEAT_AT has not moved.
			if (runner == null) return null;
			ctx.scratch.put("thief", runner.func_110124_au());
			runner.func_200203_b(new StringTextComponent("Sound Genin (scroll thief)").func_240699_a_(TextFormatting.RED));
			data.func_74757_a("fd_has_own", false);
			data.func_74772_a(BEAT_AT, now);
			say(ctx.player, "A Sound genin snatches your " + label(data.func_74779_i(OWN)) + " scroll and runs! Catch them.", TextFormatting.RED);
			ChronicleHookAccess.changed(ctx.player, "Forest of Death thief");
			return null;
		}
		double distance = thief.func_70032_d(ctx.player);
		if (distance <= THIEF_CATCH) {
			caught(ctx, thief);
			return null;
		}
		if (distance > 96.0) {
			// Far behind: the thief stops running.
			((ShinobiNpcEntity.CustomEntity) thief).func_70661_as().func_75499_g();
			return null;
		}
		// Steers only while the player is within 9 blocks and at least 25 ticks after BEAT_AT.
		if (distance <= THIEF_FLEE && now - data.func_74763_f(BEAT_AT) >= THIEF_PAUSE) flee(world, (ShinobiNpcEntity.CustomEntity) thief, ctx);
		return null;
	}

	@Nullable
	private String tickTower(ChronicleHooks.Context ctx) {
		// A tower that cannot be resolved ends the beat at once; otherwise the player must be
		// inside the radius, 16 by default.
		ChronicleSites.Point tower = ctx.place(WrittenTestHook.text(ctx.params, "tower", "v.leaf_fod_tower_hall"));
		int radius = WrittenTestHook.integer(ctx.params, "tower_radius", 16);
		if (tower != null && !tower.contains(ctx.player.func_226277_ct_(), ctx.player.func_226278_cu_(), ctx.player.func_226281_cx_(), radius)) return null;
		ctx.data.func_74757_a(NIGHT, false);
		say(ctx.player, "You reach the tower with both scrolls.", TextFormatting.GREEN);
		return "+";
	}

	private void caught(ChronicleHooks.Context ctx, Entity thief) {
		// Removing the thief and setting the caught flag makes the next tickThief spawn the Sound
		// team at once, since that branch has no wait.
		thief.func_70106_y();
		ctx.scratch.remove("thief");
		ctx.data.func_74757_a("fd_caught", true);
		ctx.data.func_74772_a(BEAT_AT, ctx.now());
		say(ctx.player, "Cornered, the thief whistles: the rest of the Sound cell comes for you.", TextFormatting.RED);
		ChronicleHookAccess.changed(ctx.player, "Forest of Death thief caught");
	}

	/**
	 * Steers the thief away from the player, at most every 30 ticks while a path is still
	 * running. If no path can be found for over 60 ticks, the thief is teleported to the target.
	 */
	private void flee(ServerWorld world, ShinobiNpcEntity.CustomEntity thief, ChronicleHooks.Context ctx) {
		Object last = ctx.scratch.get("flee_at");
		long now = ctx.now();
		if (last instanceof Long && now - (Long) last < 30 && !thief.func_70661_as().func_75500_f()) return;
		ctx.scratch.put("flee_at", now);
		double dx = thief.func_226277_ct_() - ctx.player.func_226277_ct_();
		double dz = thief.func_226281_cx_() - ctx.player.func_226281_cx_();
		// The length has a floor of 0.1 so the division in the pull-back branch cannot be by zero
		// when the thief stands on the player.
		double length = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
		// Away from the player, with some random spread in heading and distance.
		double angle = Math.atan2(dz, dx) + (ctx.player.func_70681_au().nextDouble() - 0.5) * 0.9;
		double run = 12.0 + ctx.player.func_70681_au().nextDouble() * 6.0;
		int tx = MathHelper.func_76128_c(thief.func_226277_ct_() + Math.cos(angle) * run);
		int tz = MathHelper.func_76128_c(thief.func_226281_cx_() + Math.sin(angle) * run);
		// The bound is the step radius minus 6 when the step has a radius, otherwise the point's
		// own radius.
		if (ctx.point != null && !ctx.point.contains(tx, thief.func_226278_cu_(), tz,
				ctx.step.radius > 0 ? ctx.step.radius - 6 : ctx.point.radius)) {
			// Target outside the step area: pull it halfway back toward the centre.
			tx = MathHelper.func_76128_c(thief.func_226277_ct_() + dx / length * run * 0.5 + (ctx.point.x - thief.func_226277_ct_()) * 0.5);
			tz = MathHelper.func_76128_c(thief.func_226281_cx_() + dz / length * run * 0.5 + (ctx.point.z - thief.func_226281_cx_()) * 0.5);
		}
		BlockPos floor = StoryActorPlacement.floorNear(world, tx, MathHelper.func_76128_c(thief.func_226278_cu_()), tz, false, 8);
		// flee_at is already updated, so a missing floor means no new try until the throttle
		// allows it.
		if (floor == null) return;
		boolean moving = thief.func_70661_as()
				.func_75492_a(floor.func_177958_n() + 0.5, floor.func_177956_o(), floor.func_177952_p() + 0.5, 1.3);
		// flee_stall keeps the first tick on which pathing failed; more than 60 ticks after that,
		// the thief is teleported to the floor, and any successful path clears the mark.
		Object stalled = ctx.scratch.get("flee_stall");
		if (!moving) {
			long since = stalled instanceof Long ? (Long) stalled : now;
			ctx.scratch.put("flee_stall", since);
			if (now - since > 60L) {
				thief.func_70634_a(floor.func_177958_n() + 0.5, floor.func_177956_o(), floor.func_177952_p() + 0.5);
				ctx.scratch.remove("flee_stall");
			}
		} else ctx.scratch.remove("flee_stall");
	}

	// --- the fight cells ----------------------------------------------------

	/** Village of an ambush beat: rival beat, picked from the player's UUID hash; night beat, Rain (Mist for Rain players). */
	static String ambushVillage(int beat, ServerPlayerEntity player) {
		// Rain players meet Mist, so the night cell never comes from the player's own village.
		return beat == RIVALS ? rivalVillage(player) : (RAIN.equals(own(player)) ? "mist" : RAIN);
	}

	/** Whether this beat is fought by the live Rain cell rather than spawned mobs. */
	static boolean rainCellFights(int beat, String village) {
		return beat == AMBUSH && RAIN.equals(village);
	}

	/**
	 * Starts the Rain fight through the NPC fight runtime and records the boss and the
	 * player's squad as this beat's team. Returns false when the fight could not start.
	 */
	private boolean spawnRainCell(ChronicleHooks.Context ctx) {
		// Returns false when the script is missing or its variant fails to resolve, so tickFight
		// falls back to spawned mobs.
		NpcFightScript script = NpcFightScriptRegistry.find(AMBUSH_FIGHT);
		if (script == null) return false;
		String variant = script.getVariantIds().contains(ctx.mission.id) ? ctx.mission.id : AMBUSH_VARIANT;
		NpcFightSpec spec;
		try {
			spec = script.resolve(variant);
		} catch (RuntimeException invalid) {
			return false;
		}
		// The listener must exist before the fight spawns for its outcome to be recorded.
		listen();
		NpcFightRuntime.Options options = new NpcFightRuntime.Options();
		options.allowlist = ChronicleHookAccess.squad(ctx.player);
		options.mode = StoryDifficulty.modeFor(ctx.player, ctx.mission, ctx.step);
		options.anchor = ctx.player.func_233580_cy_(); // the fight starts where the player stands
		AMBUSH_OUTCOME.remove(ctx.player.func_110124_au()); // a fresh fight owns the slot, not a stale one
		NpcStoryActorFactory.Result spawned = NpcFightRuntime.spawn(ctx.player, spec, options);
		if (spawned.npc == null) {
			IceeramenMod.LOGGER.warn("Forest of Death Rain cell fight did not start ({}): {}", variant, spawned.message);
			return false;
		}
		// The listener records an outcome only for owners present in this map, so the boss is
		// registered right after the spawn.
		LIVE_AMBUSH.put(ctx.player.func_110124_au(), spawned.npc.func_110124_au());
		// The boss, plus fight members that are neither story copies nor allies.
		List<UUID> ids = new ArrayList<>();
		ids.add(spawned.npc.func_110124_au());
		for (ShinobiNpcEntity.CustomEntity member : JudgedDuelHook.members(ctx.player)) {
			if (member != spawned.npc && !NpcFightStoryCopies.isCopy(member)
					&& !"ALLY".equals(member.getPersistentData().func_74779_i("iceeramen_fight_role"))) ids.add(member.func_110124_au());
		}
		ctx.scratch.put("team", ids);
		return true;
	}

	/** Stop the player's live Rain fight, if there is one. */
	private static void stopRainCell(ServerPlayerEntity player) {
		// Both maps are cleared even when no fight is live; the runtime is stopped only if the
		// boss entity is present and its fight is still live.
		UUID boss = LIVE_AMBUSH.remove(player.func_110124_au());
		AMBUSH_OUTCOME.remove(player.func_110124_au());
		if (boss == null || !(player.field_70170_p instanceof ServerWorld)) return;
		Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(boss);
		if (entity instanceof ShinobiNpcEntity.CustomEntity && NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) entity)) {
			NpcFightRuntime.stop(player.func_110124_au());
		}
	}

	/**
	 * Synchronized with the flag so that only one listener is ever added; it ignores fights with
	 * another character or for players without a live ambush.
	 */
	private static synchronized void listen() {
		if (listening) return;
		listening = true;
		NpcFightRuntime.addListener((encounter, outcome) -> {
			if (LIVE_AMBUSH.containsKey(encounter.owner) && AMBUSH_FIGHT.equals(encounter.spec.character)) {
				AMBUSH_OUTCOME.put(encounter.owner, outcome);
			}
		});
	}

	// --- fight plumbing -----------------------------------------------------

	private void spawnTeam(ChronicleHooks.Context ctx, String template, int count) {
		// Replaces the scratch team; an empty list when nothing spawned makes tickFight retry on
		// the next tick.
		List<ShinobiNpcEntity.CustomEntity> team = ChronicleHookAccess.spawnEnemies(ctx, template, level(ctx),
				ctx.player.func_233580_cy_(), count);
		List<UUID> ids = new ArrayList<>();
		for (ShinobiNpcEntity.CustomEntity npc : team) ids.add(npc.func_110124_au());
		ctx.scratch.put("team", ids);
	}

	/**
	 * Counts the living team. A cell that stays far from the player past the grace window is
	 * despawned (and reported as still alive this tick) so it can be sent again.
	 */
	private int recallStragglers(ChronicleHooks.Context ctx, List<UUID> team) {
		// far stays true only if every living member is beyond STRAY_DISTANCE; the stray timer
		// lives in scratch and is cleared whenever a member comes close or none are alive.
		ServerWorld world = (ServerWorld) ctx.player.field_70170_p;
		int alive = 0;
		boolean far = true;
		for (UUID id : team) {
			Entity enemy = world.func_217461_a(id);
			if (enemy == null || !enemy.func_70089_S()) continue;
			alive++;
			if (enemy.func_70032_d(ctx.player) <= STRAY_DISTANCE) far = false;
		}
		if (alive > 0 && far) {
			Object since = ctx.scratch.get("stray");
			long now = ctx.now();
			if (!(since instanceof Long)) ctx.scratch.put("stray", now);
			else if (now - (Long) since > STRAY_TICKS) {
				stopRainCell(ctx.player);
				for (UUID id : team) {
					Entity enemy = world.func_217461_a(id);
					if (enemy != null) enemy.func_70106_y();
				}
				ctx.scratch.remove("team");
				ctx.scratch.remove("stray");
				ctx.data.func_74772_a(BEAT_AT, now); // the hunt goes on after the grace window
				return 1;
			}
		} else ctx.scratch.remove("stray");
		return alive;
	}

	/**
	 * Despawns the team and thief, stops the Rain fight and clears scratch before recording the
	 * failure.
	 */
	private void fail(ChronicleHooks.Context ctx, String why) {
		stopRainCell(ctx.player);
		ServerWorld world = (ServerWorld) ctx.player.field_70170_p;
		for (String key : new String[]{"team", "thief"}) {
			for (UUID id : uuids(ctx, key)) {
				Entity entity = world.func_217461_a(id);
				if (entity != null) entity.func_70106_y();
			}
		}
		ctx.scratch.clear();
		CompoundNBT data = ctx.data;
		boolean exam = ctx.mission.kind == ChronicleArc.Kind.EXAM;
		// Defaults to 60 minutes for EXAM missions and 2 otherwise; a negative value is clamped to
		// 0, which reopens the forest on the next tick.
		long minutes = Math.max(0, WrittenTestHook.integer(ctx.params, "retry_minutes", exam ? 60 : 2));
		data.func_74778_a(STATE, FAILED);
		data.func_74757_a(NIGHT, false);
		data.func_74772_a(RETRY_AT, System.currentTimeMillis() + minutes * 60000L);
		// tick reopens when the count goes strictly above this value, so one new Duty is enough.
		data.func_74768_a(DUTY, ChronicleHookAccess.dutiesSince(ctx.player));
		say(ctx.player, why + " Retake in " + minutes + " min, or after one Duty.", TextFormatting.RED);
		ChronicleHookAccess.changed(ctx.player, "Forest of Death failed");
	}

	// --- helpers --------------------------------------------------------------

	static String rivalVillage(ServerPlayerEntity player) {
		String own = own(player);
		List<String> pool = new ArrayList<>();
		for (String village : RIVAL_VILLAGES) if (!village.equals(own)) pool.add(village);
		// The rival is fixed per player by the UUID hash; floorMod keeps the index non-negative,
		// e.g. hash -7 with a pool of 4 picks index 1.
		return pool.get(Math.floorMod(player.func_110124_au().hashCode(), pool.size()));
	}

	static String own(ServerPlayerEntity player) {
		String village = ChronicleHookAccess.village(player);
		// A player with no village counts as leaf; the name is lower-cased to match the village
		// strings.
		return village == null ? "leaf" : village.toLowerCase(Locale.ROOT);
	}

	static String template(String village) {
		// Any village not listed, including an empty string, gets the leaf template.
		switch (village) {
			case "sand": return "story_exam_genin_sand";
			case "stone": return "story_exam_genin_stone";
			case "cloud": return "story_exam_genin_cloud";
			case "mist": return "story_exam_genin_mist";
			case RAIN: return "story_exam_genin_rain";
			case "sound": return "story_exam_genin_sound";
			case "leaf": default: return "story_exam_genin_leaf";
		}
	}

	static String villageName(String village) {
		return Character.toUpperCase(village.charAt(0)) + village.substring(1);
	}

	static String label(String scroll) {
		// Any value other than "earth", null included, reads as Heaven; other maps the scroll the
		// same way.
		return "earth".equals(scroll) ? "Earth" : "Heaven";
	}

	static String other(String scroll) {
		return "earth".equals(scroll) ? "heaven" : "earth";
	}

	private static int level(ChronicleHooks.Context ctx) {
		// Never below 1: player level 3 with an offset of -5 gives 1.
		return Math.max(1, ProgressionSystem.getLevel(ctx.player) + WrittenTestHook.integer(ctx.params, "level_offset", 0));
	}

	@Nullable
	private static UUID uuid(ChronicleHooks.Context ctx, String key) {
		Object value = ctx.scratch.get(key);
		// Null unless a UUID is stored under the key, so list-valued keys read as absent.
		return value instanceof UUID ? (UUID) value : null;
	}

	private static List<UUID> uuids(ChronicleHooks.Context ctx, String key) {
		Object value = ctx.scratch.get(key);
		// Takes a single UUID or a list, so fail can walk "thief" and "team" the same way;
		// anything else reads as empty.
		if (value instanceof UUID) return Collections.singletonList((UUID) value);
		return value instanceof List ? (List<UUID>) value : Collections.emptyList();
	}

	private static void say(ServerPlayerEntity player, String text, TextFormatting color) {
		player.func_146105_b(new StringTextComponent(text).func_240699_a_(color), false);
	}

	private static void check(JsonObject params, String key, int min, int max, List<String> problems) {
		if (!params.has(key)) return;
		JsonElement value = params.get(key);
		// Passes only numbers with no fraction inside the bounds: 12.5 fails, and the string "12"
		// fails because it is not a number primitive.
		boolean ok = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
				&& value.getAsDouble() == Math.rint(value.getAsDouble()) && value.getAsDouble() >= min && value.getAsDouble() <= max;
		if (!ok) problems.add(key + " must be a whole number " + min + "-" + max);
	}
}
