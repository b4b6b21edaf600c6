/*
 * Runs a chronicle step in which the player fights one to three scripted NPC bouts and is graded
 * on each. tick drives a state machine kept in the step's NBT data. An empty state sets up the
 * duel, BETWEEN waits until NEXT_AT and then startBout spawns the fight and files a Bout in the
 * static LIVE map, and FIGHTING polls observe until an outcome appears, after which finishBout
 * scores it. The outcome is set either by the runtime listener that listen registers once or by
 * onDeath, and onHurt adds to the same Bout's damage tallies. When the ladder is spent, grade sets
 * flags and moves to PASSED or FAILED; FAILED returns to the empty state after a wall-clock delay
 * or a completed Duty.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScript;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightScriptRegistry;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.NpcStoryActorFactory;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleArc;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.StoryDifficulty;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A ladder of one to three judged bouts, each fight picked by the player's village (or the "else" entry).
 * Every bout is scored; the duel passes on a clean sweep (when win_passes) or an average at or above pass.
 *
 * <p>Scorecard: result 30 (win or exit; a scripted loss earns 15), tactics 25 (distinct jutsu cast this
 * bout), composure 20 (lowest health line held; being floored earns 2), terrain 10 (moving about and
 * height used), objectives 15 (boss health worn down and share of the damage dealt). Total 0-100.
 *
 * <p>A failed duel can be retaken after retry_minutes or after one Duty.
 *
 * <p>{@code [judged_duel] bouts: [{village: fight, "else": fight}], pass, win_passes, retry_minutes,
 * gap_seconds, solo, mode}
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JudgedDuelHook implements ChronicleHooks.Hook {
    public static final String ID = "judged_duel";

    /**
     * Keys into the step's NBT data. STATE holds FIGHTING, BETWEEN, PASSED or FAILED, and tick
     * reads an empty value as "not yet set up".
     */
    static final String STATE = "jd_state";
    /**
     * Zero-based index of the bout being fought or about to be served; finishBout advances it and
     * the empty-state branch resets it to 0.
     */
    static final String BOUT = "jd_bout";
    /**
     * SCORES and WINS are int arrays that run in parallel by bout index: the bout's 0-100 total,
     * and 1 for a win or 0 otherwise.
     */
    static final String SCORES = "jd_scores";
    static final String WINS = "jd_wins";
    /**
     * NEXT_AT is a game-time tick, while RETRY_AT is wall-clock milliseconds; DUTY snapshots the
     * duty count at failure, and LINE keeps the grade text that progress shows after a pass.
     */
    static final String NEXT_AT = "jd_next";
    static final String RETRY_AT = "jd_retry_at";
    static final String DUTY = "jd_duty";
    static final String LINE = "jd_line";

    /**
     * Values stored under STATE.
     */
    static final String FIGHTING = "fight";
    static final String BETWEEN = "between";
    static final String PASSED = "pass";
    static final String FAILED = "fail";

    /**
     * Every top-level param key validate accepts; any other key is reported as an error.
     */
    private static final List<String> KEYS = Arrays.asList("bouts", "pass", "win_passes", "retry_minutes",
            "gap_seconds", "solo", "mode");

    /**
     * Live bouts by player UUID, held only in memory and not in NBT, so after a restart tick finds
     * no entry and serves the bout again. A put replaces any earlier entry, so each player has at
     * most one live bout.
     */
    private static final Map<UUID, Bout> LIVE = new HashMap<>();
    /**
     * Guards listen so the fight-runtime listener is added only once.
     */
    private static boolean listening;

    /** Ticks into a bout after which the autopilot finishes off its opponents. */
    static final long AUTOPILOT_BOUT_TICKS = 900L;
    /**
     * Horizontal radius in blocks that the autopilot may roam before returnToPlace pulls it back;
     * a step or point radius can shrink it.
     */
    static final double AUTOPILOT_ARENA = 18.0;

    /**
     * Per-player tallies for the bout in progress, filled by observe, onHurt, onDeath and the
     * runtime listener, and read once by finishBout.
     */
    static final class Bout {
        final UUID owner;
        final String fight;
        final long started;
        @Nullable
        UUID boss;
        /**
         * Lowest boss health fraction seen so far, starting at full; finishBout turns it into
         * "worn" as 1 minus this value.
         */
        float bossFraction = 1F;
        /**
         * Damage amounts summed by onHurt, counting only hits between the player and NPCs of the
         * player's own fight.
         */
        float dealt;
        float taken;
        /**
         * Lowest health fraction observe has seen, starting at 1.
         */
        float lowest = 1F;
        /**
         * Set by onDeath when a lethal hit is cancelled; it forces composure to 2 and the outcome
         * to LOSS.
         */
        boolean floored;
        /**
         * Distinct requirement ids cast during the bout, in insertion order; autopilot uses its
         * size to pick the next move to record.
         */
        final Set<String> casts = new LinkedHashSet<>();
        /**
         * Game time of the last counted cast; -1 lets the first cast through.
         */
        long lastCast = -1L;
        /**
         * samples counts polls that had a previous position to compare with, and moving counts
         * those where the player travelled at least one block.
         */
        int samples;
        int moving;
        /**
         * NaN marks "no previous position", so the first poll only sets a baseline and counts no
         * sample.
         */
        double lastX = Double.NaN, lastZ;
        /**
         * The bounds start inverted so the first poll sets both; finishBout treats maxY < minY as
         * no height used.
         */
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        /**
         * Null while the fight runs; tick finishes the bout on the first poll that sees it set.
         */
        @Nullable
        NpcFightSpec.Outcome outcome;
        /**
         * Counts autopilot strikes; only autopilot increments it.
         */
        int autopilotHits;

        Bout(UUID owner, String fight, long started) {
            this.owner = owner;
            this.fight = fight;
            this.started = started;
        }
    }

    /** One bout's scorecard. */
    public static final class Sheet {
        public final int result;
        public final int tactics;
        public final int composure;
        public final int terrain;
        public final int objectives;

        Sheet(int result, int tactics, int composure, int terrain, int objectives) {
            this.result = result;
            this.tactics = tactics;
            this.composure = composure;
            this.terrain = terrain;
            this.objectives = objectives;
        }

        /**
         * Each part that sheet builds is non-negative and capped, so the sum is at most 100; the
         * clamp also keeps any directly built Sheet within 0-100.
         */
        public int total() {
            return Math.max(0, Math.min(100, result + tactics + composure + terrain + objectives));
        }
    }

    @Override
    public List<String> validate(JsonObject params) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet())
            if (!KEYS.contains(e.getKey()))
                out.add("unknown key " + e.getKey() + " (allowed: " + KEYS + ")");
        JsonElement bouts = params.get("bouts");
        // When bouts is missing, not an array, or outside 1-3 entries, the per-bout checks are
        // skipped entirely.
        if (bouts == null || !bouts.isJsonArray() || bouts.getAsJsonArray().size() < 1
                || bouts.getAsJsonArray().size() > 3)
            out.add("bouts must list 1-3 bouts");
        else
            for (int i = 0; i < bouts.getAsJsonArray().size(); i++) {
                JsonElement bout = bouts.getAsJsonArray().get(i);
                if (!bout.isJsonObject()) {
                    out.add("bouts[" + i + "] must map villages to fights");
                    continue;
                }
                // An else entry is required because pick falls back to it when the player has no
                // village or no entry for that village.
                if (!bout.getAsJsonObject().has("else"))
                    out.add("bouts[" + i + "] needs an else fight");
                // Each key must be a known village or "else"; an unknown key is reported and its
                // fight is not checked.
                for (Map.Entry<String, JsonElement> village : bout.getAsJsonObject().entrySet()) {
                    if (!VillageBranchHook.VILLAGES.contains(village.getKey())
                            && !"else".equals(village.getKey())) {
                        out.add("bouts[" + i + "]: unknown village " + village.getKey());
                        continue;
                    }
                    // The fight may be a bare string or an object with a "fight" field; ids are
                    // limited to lowercase letters, digits and underscores.
                    String fight = fightOf(village.getValue());
                    if (fight == null || !fight.matches("[a-z0-9_]+"))
                        out.add("bouts[" + i + "]." + village.getKey() + ": needs a fight id");
                    // A variant exists only in the object form and allows letters, digits,
                    // underscores and dots.
                    String variant = variantOf(village.getValue());
                    if (variant != null && !variant.matches("[A-Za-z0-9_.]+"))
                        out.add("bouts[" + i + "]." + village.getKey() + ": bad variant");
                }
            }
        // range accepts only whole numbers, so for example pass 55.5 or pass 101 is reported.
        range(params, "pass", 0, 100, out);
        range(params, "retry_minutes", 0, 24 * 60, out);
        range(params, "gap_seconds", 0, 60, out);
        // These must be real JSON booleans because startBout and grade read them with
        // getAsBoolean.
        for (String key : new String[] { "win_passes", "solo" })
            if (params.has(key) && !(params.get(key).isJsonPrimitive()
                    && params.get(key).getAsJsonPrimitive().isBoolean()))
                out.add(key + " must be true or false");
        // mode must match exactly, with no trimming or case folding.
        if (params.has("mode") && !WrittenTestHook.text(params, "mode", "").matches("shinobi|legend"))
            out.add("mode must be shinobi or legend");
        return out;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context ctx) {
        // Called on every tick; after the first call it returns at once.
        listen();
        CompoundNBT data = ctx.data;
        String state = data.func_74779_i(STATE);
        long now = ctx.now();
        // First tick, or first tick after a retake reset: rewind to bout 0 and clear old scores
        // and wins. NEXT_AT = now lets the next tick serve bout 1, and returning null means no
        // bout starts on this tick.
        if (state.isEmpty()) {
            data.func_74778_a(STATE, BETWEEN);
            data.func_74768_a(BOUT, 0);
            data.func_74772_a(NEXT_AT, now);
            data.func_82580_o(SCORES);
            data.func_82580_o(WINS);
            return null;
        }
        // "+" is returned only from this state; every other path in tick returns null.
        if (PASSED.equals(state))
            return "+";
        if (FAILED.equals(state)) {
            // A retake opens once the wall clock passes RETRY_AT or the duty count has grown past
            // the snapshot taken at failure. Clearing STATE sends the next tick through the setup
            // branch, which wipes the earlier scores.
            if (System.currentTimeMillis() >= data.func_74763_f(RETRY_AT)
                    || ChronicleHookAccess.dutiesSince(ctx.player) > data.func_74762_e(DUTY)) {
                data.func_74778_a(STATE, "");
                ctx.player.func_146105_b(new StringTextComponent(
                        "The proctor calls your name again: the retake begins.")
                        .func_240699_a_(TextFormatting.GOLD), false);
            }
            return null;
        }
        if (BETWEEN.equals(state)) {
            // startBout either spawns the next fight or, when no bouts remain, grades the duel.
            if (now >= data.func_74763_f(NEXT_AT))
                startBout(ctx);
            return null;
        }

        // Only FIGHTING reaches this point; the bout is looked up in memory because it is not
        // stored in NBT.
        Bout bout = LIVE.get(ctx.player.func_110124_au());
        if (bout == null) { // no live bout (e.g. after a restart): serve this bout again
            data.func_74778_a(STATE, BETWEEN);
            data.func_74772_a(NEXT_AT, now + 40L);
            return null;
        }
        // Polling runs before the outcome check, so the final tick's health, movement and boss
        // health still count toward the sheet.
        observe(ctx.player, bout, now);
        if (bout.outcome != null)
            finishBout(ctx, bout);
        return null;
    }

    @Override
    public void end(ChronicleHooks.Context ctx) {
        // The entry is always dropped; the fight is stopped only while it has no outcome, so a
        // finished fight is not stopped a second time.
        Bout bout = LIVE.remove(ctx.player.func_110124_au());
        if (bout != null && bout.outcome == null)
            NpcFightRuntime.stop(ctx.player.func_110124_au());
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context ctx) {
        CompoundNBT data = ctx.data;
        String state = data.func_74779_i(STATE);
        // The total counts only object entries in bouts, the same list startBout walks.
        int total = bouts(ctx.params).size();
        // BOUT is zero-based, so the text shows it plus one.
        if (FIGHTING.equals(state))
            return "Bout " + (data.func_74762_e(BOUT) + 1) + " of " + total + ": the judges are watching";
        if (BETWEEN.equals(state))
            return "Bout " + (data.func_74762_e(BOUT) + 1) + " of " + total + ": get ready";
        if (FAILED.equals(state)) {
            // Minutes left, rounded up and never below 1. For example, 61,000 ms left gives
            // (61,000 + 59,999) / 60,000 = 2; once the time has passed, it still reads 1 until
            // tick resets the state.
            long left = Math.max(1, (data.func_74763_f(RETRY_AT) - System.currentTimeMillis() + 59_999) / 60_000);
            return "Retake in " + left + " min, or after one Duty";
        }
        // After a pass this is the stored grade line; the empty state yields null.
        return PASSED.equals(state) ? data.func_74779_i(LINE) : null;
    }

    /**
     * Autopilot: waits until engaged (or 400 ticks), records up to four casts, then strikes the opponents
     * every 15 ticks and finishes them once the bout reaches {@link #AUTOPILOT_BOUT_TICKS}.
     */
    @Override
    public void autopilot(ChronicleHooks.Context ctx) {
        // The autopilot acts only in a server world, where entities can be looked up by UUID.
        if (!(ctx.player.field_70170_p instanceof ServerWorld))
            return;
        ServerWorld sw = (ServerWorld) ctx.player.field_70170_p;
        // While the player is outside the arena and being moved back, this tick does nothing else.
        if (returnToPlace(sw, ctx, JudgedDuelHook.AUTOPILOT_ARENA))
            return;
        Bout bout = LIVE.get(ctx.player.func_110124_au());
        // Without an unfinished live bout there is nothing to drive.
        if (bout == null || bout.outcome != null)
            return;
        Entity boss = bout.boss == null ? null : sw.func_217461_a(bout.boss);
        long elapsed = ctx.now() - bout.started;
        // Engaged means the fight has already damaged the player, or the boss is within 3 blocks;
        // an unengaged bout still proceeds after 400 ticks.
        boolean engaged = bout.taken > 0F || boss != null && boss.func_70032_d(ctx.player) <= 3D;
        if (!engaged && elapsed < 400L)
            return;

        // Phase one: one recorded cast every 20 ticks, four different jutsu in all.
        if (elapsed % 20L == 0L && bout.casts.size() < 4) {
            String[] moves = { "fire_great_fireball", "earth_release_earth_spikes",
                    "lightning_release_lightning_ball", "substitution" };
            JutsuCastHistory.record(ctx.player, moves[bout.casts.size()]);
        }
        // Phase two: after four casts, or at 600 ticks, hit every non-ally opponent every 15 ticks.
        if (elapsed % 15L != 0L || bout.casts.size() < 4 && elapsed < 600L)
            return;
        // From 900 ticks on, each strike is lethal instead of heavy.
        boolean kill = elapsed >= JudgedDuelHook.AUTOPILOT_BOUT_TICKS;
        for (ShinobiNpcEntity.CustomEntity npc : JudgedDuelHook.members(ctx.player)) {
            // NPCs tagged as allies in their persistent data are left alone.
            if (npc.getPersistentData().func_74779_i("iceeramen_fight_role").equals("ALLY"))
                continue;
            bout.autopilotHits++;
            // A lethal strike uses a fixed damage source with 1,000,000 damage. Otherwise the hit
            // is attributed to the player, so onHurt adds it to dealt: the larger of 60 and 1.5
            // times the NPC's max health, for example 150 for a max of 100.
            if (kill)
                npc.func_70097_a(DamageSource.field_76380_i, 1_000_000F);
            else
                npc.func_70097_a(DamageSource.func_76365_a(ctx.player),
                        Math.max(60F, npc.func_110138_aP() * 1.5F));
        }
    }

    /** Fight mode: the explicit param first, then the step's difficulty mode. */
    static StoryScalingPolicy.Mode fightMode(ChronicleHooks.Context ctx) {
        // The fallback is the difficulty mode for this player, mission and step.
        return fightMode(ctx.params, StoryDifficulty.modeFor(ctx.player, ctx.mission, ctx.step));
    }

    /** An explicit, non-blank mode param always wins; otherwise the given fallback. */
    static StoryScalingPolicy.Mode fightMode(@Nullable JsonObject params,
                                             StoryScalingPolicy.Mode tierFallback) {
        // A default of null lets a missing param and a blank one both fall through to the
        // fallback.
        String explicit = WrittenTestHook.text(params, "mode", null);
        return explicit == null || explicit.trim().isEmpty()
                ? tierFallback : StoryScalingPolicy.Mode.parse(explicit);
    }

    /**
     * Keeps the autopilot inside the step's area, shrunk to the step's radius when one is set. True when
     * the player is away and being moved back, so the caller should skip this tick.
     */
    static boolean returnToPlace(ServerWorld sw, ChronicleHooks.Context ctx, double arena) {
        // Without a point there is no area to keep to, so the player is never moved.
        if (ctx.point == null)
            return false;
        // The step's radius takes precedence over the point's radius. The arena shrinks to radius
        // - 1.5, but never below 2: radius 8 gives min(18, 6.5) = 6.5, and radius 3 gives 2.
        int radius = ctx.step.radius > 0 ? ctx.step.radius : ctx.point.radius;
        if (radius > 0)
            arena = Math.min(arena, Math.max(2, radius - 1.5));
        // Distance is measured horizontally from the centre of the point's block; vertically, up
        // to 10 blocks either way is allowed.
        double dx = ctx.player.func_226277_ct_() - (ctx.point.x + 0.5);
        double dz = ctx.player.func_226281_cx_() - (ctx.point.z + 0.5);
        if (dx * dx + dz * dz <= arena * arena && Math.abs(ctx.player.func_226278_cu_() - ctx.point.y) <= 10D)
            return false;
        // The time of the last move request is kept in scratch. Within 40 ticks of it the player
        // is treated as still travelling, and no new move is issued.
        Object last = ctx.scratch.get("autopilot_return");
        if (last instanceof Long && ctx.now() - (Long) last < 40L)
            return true; // still en route
        ctx.scratch.put("autopilot_return", ctx.now());
        FodScrollHuntHook.moveTo(sw, ctx, ctx.point);
        return true;
    }

    /** Serves the next bout, or grades the duel when the ladder is spent. */
    private void startBout(ChronicleHooks.Context ctx) {
        CompoundNBT data = ctx.data;
        int bout = data.func_74762_e(BOUT);
        List<JsonObject> bouts = bouts(ctx.params);
        // This branch grades when tick reaches BETWEEN with the ladder already spent.
        if (bout >= bouts.size()) {
            grade(ctx);
            return;
        }
        // The player's village picks the entry, falling back to else.
        JsonElement choice = pick(bouts.get(bout), ChronicleHookAccess.village(ctx.player));
        String fight = fightOf(choice);
        NpcFightScript script = fight == null ? null : NpcFightScriptRegistry.find(fight);
        // A missing or unloaded fight leaves the state at BETWEEN and retries after 200 ticks.
        if (script == null) {
            notice(ctx, "The duel's fight " + fight + " is not loaded; tell the developer ("
                    + ctx.mission.id + "." + ctx.step.id + ").");
            data.func_74772_a(NEXT_AT, ctx.now() + 200L);
            return;
        }
        String variant = variantOf(choice);
        // Without an explicit variant, use one named after the mission when the script has it.
        if (variant == null && script.getVariantIds().contains(ctx.mission.id))
            variant = ctx.mission.id;
        if (variant != null && !script.getVariantIds().contains(variant))
            variant = null; // unknown variant: fall back to the script's default
        NpcFightSpec spec;
        try {
            // resolve may throw on a broken script; this is handled like a missing script, with
            // the same 200-tick retry.
            spec = script.resolve(variant);
        } catch (RuntimeException broken) {
            notice(ctx, "The duel's fight " + fight + " is invalid: " + broken.getMessage());
            data.func_74772_a(NEXT_AT, ctx.now() + 200L);
            return;
        }

        NpcFightRuntime.Options options = new NpcFightRuntime.Options();
        // Solo by default; `solo: false` lets the squad join the fight.
        boolean solo = !ctx.params.has("solo") || ctx.params.get("solo").getAsBoolean();
        // Solo passes an empty allowlist; otherwise the player's squad is allowed to join.
        options.allowlist = solo ? Collections.emptySet() : ChronicleHookAccess.squad(ctx.player);
        options.mode = fightMode(ctx);
        // Anchor the fight on a floor spot near the step's point, or on the point itself.
        if (ctx.point != null && ctx.player.field_70170_p instanceof ServerWorld) {
            BlockPos center = new BlockPos(ctx.point.x, ctx.point.y, ctx.point.z);
            // The search looks from 0 to 10 blocks around the point, indoors when the world check
            // on the block above the centre is false; with no spot found, the centre itself is
            // used.
            StoryActorPlacement.Search search = new StoryActorPlacement.Search().radius(0, 10);
            search.indoors = !ctx.player.field_70170_p.func_226660_f_(center.func_177984_a());
            BlockPos floor = StoryActorPlacement.find((ServerWorld) ctx.player.field_70170_p, center, search,
                    ctx.player.func_70681_au(), p -> true);
            options.anchor = floor != null ? floor : center;
        }

        // The bout is keyed by spec.character, which the listener compares with the encounter's
        // spec. It goes into LIVE before spawning and comes out again if the spawn fails.
        Bout live = new Bout(ctx.player.func_110124_au(), spec.character, ctx.now());
        LIVE.put(ctx.player.func_110124_au(), live);
        NpcStoryActorFactory.Result spawned = NpcFightRuntime.spawn(ctx.player, spec, options);
        // A failed spawn leaves no LIVE entry and retries after 100 ticks.
        if (spawned.npc == null) {
            LIVE.remove(ctx.player.func_110124_au());
            notice(ctx, "The duel could not start: " + spawned.message);
            data.func_74772_a(NEXT_AT, ctx.now() + 100L);
            return;
        }
        // The boss UUID lets observe and autopilot find the spawned NPC again.
        live.boss = spawned.npc.func_110124_au();
        data.func_74778_a(STATE, FIGHTING);
        ctx.player.func_146105_b(new StringTextComponent("Bout " + (bout + 1) + " of " + bouts.size() + ": "
                + spawned.npc.func_200200_C_().getString() + ". Begin!").func_240699_a_(TextFormatting.GOLD),
                false);
        ChronicleHookAccess.changed(ctx.player, "Chronicle duel started");
    }

    private void finishBout(ChronicleHooks.Context ctx, Bout live) {
        // Removing the entry first makes onHurt and onDeath stop counting for this bout.
        LIVE.remove(ctx.player.func_110124_au());
        CompoundNBT data = ctx.data;
        // movingShare is moving / samples (0 with no samples), height is maxY - minY (0 if never
        // observed), and worn is 1 - bossFraction.
        Sheet sheet = sheet(live.outcome, live.floored, live.casts.size(), live.lowest,
                live.samples == 0 ? 0D : (double) live.moving / live.samples,
                live.maxY < live.minY ? 0D : live.maxY - live.minY,
                1F - live.bossFraction, live.dealt, live.taken);
        // EXIT counts as a win here, as in sheet; LOSS_SCRIPTED earns 15 result points but is not
        // a win.
        boolean win = live.outcome == NpcFightSpec.Outcome.WIN
                || live.outcome == NpcFightSpec.Outcome.EXIT;
        int bout = data.func_74762_e(BOUT);
        // copyOf pads with zeros or truncates to bout + 1 entries. For example, scores [70] at
        // bout index 1 become [70, 0], and then [70, total].
        int[] scores = Arrays.copyOf(data.func_74759_k(SCORES), bout + 1);
        scores[bout] = sheet.total();
        data.func_74783_a(SCORES, scores);
        int[] wins = Arrays.copyOf(data.func_74759_k(WINS), bout + 1);
        wins[bout] = win ? 1 : 0;
        data.func_74783_a(WINS, wins);

        ctx.player.func_146105_b(new StringTextComponent("Judges, bout " + (bout + 1) + ": "
                + sheet.total() + " (" + grade(sheet.total()) + ") · Result " + sheet.result + "/30 · Tactics "
                + sheet.tactics + "/25 · Composure " + sheet.composure + "/20 · Terrain " + sheet.terrain
                + "/10 · Objectives " + sheet.objectives + "/15").func_240699_a_(
                win ? TextFormatting.GREEN : TextFormatting.YELLOW), false);
        data.func_74768_a(BOUT, bout + 1);
        data.func_74778_a(STATE, BETWEEN);
        // The gap defaults to 6 seconds, which is 120 ticks; negative values count as 0.
        data.func_74772_a(NEXT_AT, ctx.now() + 20L * Math.max(0, WrittenTestHook.integer(ctx.params,
                "gap_seconds", 6)));
        // After the last bout the duel is graded at once, and grade overwrites the BETWEEN state
        // set just above.
        if (bout + 1 >= bouts(ctx.params).size())
            grade(ctx);
        ChronicleHookAccess.changed(ctx.player, "Chronicle duel bout");
    }

    private void grade(ChronicleHooks.Context ctx) {
        CompoundNBT data = ctx.data;
        int[] scores = data.func_74759_k(SCORES);
        int[] wins = data.func_74759_k(WINS);
        // The average is rounded to the nearest whole number; an empty array gives 0.
        int average = average(scores);
        // A sweep needs at least one score and a 1 in every WINS entry.
        boolean sweep = scores.length > 0;
        for (int win : wins)
            sweep &= win == 1;
        boolean winPasses = !ctx.params.has("win_passes") || ctx.params.get("win_passes").getAsBoolean();
        int pass = WrittenTestHook.integer(ctx.params, "pass", 55);
        // Read as (winPasses && sweep) || average >= pass. For example, scores 60 and 48 average
        // 54, which fails at pass 55 unless both bouts were wins and win_passes is on.
        boolean passed = winPasses && sweep || average >= pass;

        String prefix = ctx.mission.id.toLowerCase(Locale.ROOT);
        String letter = grade(average);
        // A grade flag is set even on failure. For example, mission "M1" with an average of 62
        // gets "m1.grade.b".
        ChronicleHookAccess.setFlag(ctx.player, prefix + ".grade." + letter.toLowerCase(Locale.ROOT), true);
        // At most one of duel.won and duel.judged is set, and only on a pass.
        if (passed && sweep)
            ChronicleHookAccess.setFlag(ctx.player, prefix + ".duel.won", true);
        if (passed && !sweep)
            ChronicleHookAccess.setFlag(ctx.player, prefix + ".duel.judged", true);
        String line = "Judges' grade " + letter + " (" + average + ")";
        data.func_74778_a(LINE, line);
        if (passed) {
            data.func_74778_a(STATE, PASSED);
            ctx.player.func_146105_b(new StringTextComponent(line + (sweep
                    ? ": a clean sweep. You advance." : ": not a win, but the judges saw what they needed. "
                    + "You advance.")).func_240699_a_(TextFormatting.GREEN), false);
        } else {
            boolean exam = ctx.mission.kind == ChronicleArc.Kind.EXAM;
            // The retake delay defaults to 60 minutes for exam missions and 2 otherwise; negative
            // values clamp to 0.
            long minutes = Math.max(0, WrittenTestHook.integer(ctx.params, "retry_minutes", exam ? 60 : 2));
            data.func_74778_a(STATE, FAILED);
            data.func_74772_a(RETRY_AT, System.currentTimeMillis() + minutes * 60_000L);
            // tick compares the later duty count against this snapshot, so one more Duty opens the
            // retake.
            data.func_74768_a(DUTY, ChronicleHookAccess.dutiesSince(ctx.player));
            ctx.player.func_146105_b(new StringTextComponent(line + ": the judges hold you back (" + pass
                    + " needed). Retake in " + minutes + " min, or after one Duty.").func_240699_a_(
                    TextFormatting.RED), false);
        }
        ChronicleHookAccess.changed(ctx.player, "Chronicle duel graded");
    }

    /** Polling observation: lowest health fraction, jutsu casts, movement, height band, boss health. */
    private static void observe(ServerPlayerEntity player, Bout live, long now) {
        // Flooring max health at 1 keeps the division defined when max health is 0.
        float max = Math.max(1F, player.func_110138_aP());
        live.lowest = Math.min(live.lowest, player.func_110143_aJ() / max);
        JutsuCastHistory.Entry cast = JutsuCastHistory.last(player);
        // Only the latest cast is visible per poll, so two casts between polls count as one. Casts
        // from before the bout started are ignored.
        if (cast != null && cast.gameTime > live.lastCast && cast.gameTime >= live.started) {
            live.lastCast = cast.gameTime;
            live.casts.add(cast.requirementId); // distinct == variety (a repeat is not a different tactic)
        }
        double x = player.func_226277_ct_(), z = player.func_226281_cx_();
        if (!Double.isNaN(live.lastX)) {
            live.samples++;
            double dx = x - live.lastX, dz = z - live.lastZ;
            // Squared distance of at least 1, meaning a block or more since the last poll.
            if (dx * dx + dz * dz >= 1D)
                live.moving++; // more than a nudge between polls: this tick the player was moving
        }
        live.lastX = x;
        live.lastZ = z;
        live.minY = Math.min(live.minY, player.func_226278_cu_());
        live.maxY = Math.max(live.maxY, player.func_226278_cu_());
        if (live.boss != null && player.field_70170_p instanceof ServerWorld) {
            Entity boss = ((ServerWorld) player.field_70170_p).func_217461_a(live.boss);
            // The boss fraction only ever falls; a dead or unloaded boss leaves the last value in
            // place.
            if (boss instanceof LivingEntity && boss.func_70089_S()) {
                LivingEntity le = (LivingEntity) boss;
                live.bossFraction = Math.min(live.bossFraction,
                        le.func_110143_aJ() / Math.max(1F, le.func_110138_aP()));
            }
        }
    }

    // --- the scorecard ---

    public static Sheet sheet(@Nullable NpcFightSpec.Outcome outcome, boolean floored, int distinctJutsu,
                              float lowestHealth, double movingShare, double heightUsed, float worn,
                              float dealt, float taken) {
        // Worked example: a WIN, not floored, with 3 jutsu, lowest 0.45, movingShare 0.5, height
        // 2.4, worn 0.8, dealt 60 and taken 40. That gives result 30, tactics 21, composure 15,
        // terrain round(3.5) + 2 = 6, and objectives round(15 × (0.4 + 0.3)) = 11, for a total of
        // 83, which is grade A.
        int result = outcome == NpcFightSpec.Outcome.WIN || outcome == NpcFightSpec.Outcome.EXIT
                ? 30 : outcome == NpcFightSpec.Outcome.LOSS_SCRIPTED ? 15 : 0;
        int tactics = distinctJutsu <= 0 ? 0 : distinctJutsu == 1 ? 8
                : distinctJutsu == 2 ? 15 : distinctJutsu == 3 ? 21 : 25;
        // Being floored overrides the health line entirely.
        int composure = floored ? 2 : lowestHealth >= 0.6F ? 20 : lowestHealth >= 0.4F ? 15
                : lowestHealth >= 0.2F ? 9 : 4;
        // Movement gives up to 7 points and height up to 3, with height truncated to whole blocks.
        int terrain = (int) Math.round(Math.max(0, Math.min(1, movingShare)) * 7)
                + (int) Math.min(3, Math.max(0, heightUsed));
        double total = dealt + taken;
        // With no damage in either direction, the share is 0.
        double share = total <= 0 ? 0 : (double) dealt / total;
        int objectives = (int) Math.round(15
                * (0.5 * Math.max(0F, Math.min(1F, worn)) + 0.5 * share));
        return new Sheet(result, tactics, composure, Math.min(10, terrain), Math.min(15, objectives));
    }

    public static String grade(int total) {
        // An average of 55 is both the default pass mark and the lowest B.
        return total >= 85 ? "S" : total >= 70 ? "A" : total >= 55 ? "B" : total >= 40 ? "C" : "D";
    }

    static int average(int[] scores) {
        if (scores == null || scores.length == 0)
            return 0;
        int sum = 0;
        for (int s : scores)
            sum += s;
        // For example, [70, 55] averages 62.5, which rounds to 63.
        return (int) Math.round((double) sum / scores.length);
    }

    /** Records the bout's outcome when its fight ends (a floored candidate always counts as a loss). */
    private static synchronized void listen() {
        // Synchronized together with the flag, so concurrent callers add only one listener.
        if (listening)
            return;
        listening = true;
        NpcFightRuntime.addListener((encounter, outcome) -> {
            Bout live = LIVE.get(encounter.owner);
            // The outcome is ignored when the owner has no live bout, an outcome is already
            // recorded, or the encounter belongs to a different character.
            if (live == null || live.outcome != null || !encounter.spec.character.equals(live.fight))
                return; // not this bout's fight
            // A floored player always gets LOSS, whatever outcome the runtime reports.
            live.outcome = live.floored ? NpcFightSpec.Outcome.LOSS : outcome;
        });
    }

    /** Tallies damage between the candidate and the NPCs of their own fight, both directions. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // Running at LOWEST priority, this sees the amount after other handlers have changed it;
        // cancelled or zero hits are ignored.
        if (LIVE.isEmpty() || event.isCanceled() || event.getAmount() <= 0F)
            return;
        LivingEntity hurt = event.getEntityLiving();
        DamageSource source = event.getSource();
        Entity attacker = source == null ? null
                : source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
        // Only two cases count: the player hurt by an NPC of the player's own fight (taken), and
        // the player hurting such an NPC (dealt).
        if (hurt instanceof ServerPlayerEntity) {
            Bout live = LIVE.get(hurt.func_110124_au());
            if (live != null && attacker instanceof ShinobiNpcEntity.CustomEntity
                    && hurt.equals(NpcFightRuntime.storyOwner((ShinobiNpcEntity.CustomEntity) attacker)))
                live.taken += event.getAmount();
        } else if (hurt instanceof ShinobiNpcEntity.CustomEntity && attacker instanceof ServerPlayerEntity) {
            Bout live = LIVE.get(attacker.func_110124_au());
            if (live != null && attacker.equals(NpcFightRuntime.storyOwner((ShinobiNpcEntity.CustomEntity) hurt)))
                live.dealt += event.getAmount();
        }
    }

    /** A lethal hit during a bout floors the candidate at one health and stops the fight instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Running at HIGHEST priority lets the death be cancelled before other handlers act on it.
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity))
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        Bout live = LIVE.get(player.func_110124_au());
        if (live == null || live.outcome != null)
            return;
        // The death is cancelled, health is set to 1 and floored is marked; stopping the fight
        // then leads the listener to record LOSS.
        event.setCanceled(true);
        player.func_70606_j(1F);
        live.floored = true;
        player.func_146105_b(new StringTextComponent("The proctor steps in and stops the match.")
                .func_240699_a_(TextFormatting.YELLOW), false);
        if (!NpcFightRuntime.stop(player.func_110124_au()))
            live.outcome = NpcFightSpec.Outcome.LOSS; // no fight was stopped: record the loss here
    }

    /** Living NPCs within 64 blocks whose fight is live and owned by this player. */
    static List<ShinobiNpcEntity.CustomEntity> members(ServerPlayerEntity player) {
        List<ShinobiNpcEntity.CustomEntity> out = new ArrayList<>();
        if (!(player.field_70170_p instanceof ServerWorld))
            return out;
        // The search covers a box grown 64 blocks around the player's bounding box, keeping living
        // NPCs whose fight is live and whose story owner is this player.
        for (ShinobiNpcEntity.CustomEntity npc : player.field_70170_p.func_217357_a(
                ShinobiNpcEntity.CustomEntity.class, player.func_174813_aQ().func_186662_g(64D)))
            if (npc.func_70089_S() && NpcFightRuntime.isFightLive(npc)
                    && player.equals(NpcFightRuntime.storyOwner(npc)))
                out.add(npc);
        return out;
    }

    static List<JsonObject> bouts(JsonObject params) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement bouts = params.get("bouts");
        // Non-object entries are skipped, so the list can be shorter than the raw array.
        if (bouts == null || !bouts.isJsonArray())
            return out;
        JsonArray array = bouts.getAsJsonArray();
        for (JsonElement bout : array)
            if (bout.isJsonObject())
                out.add(bout.getAsJsonObject());
        return out;
    }

    @Nullable
    static JsonElement pick(JsonObject bout, @Nullable String village) {
        // A null village, or a village with no entry, falls back to else; pick returns null only
        // when else is also missing.
        JsonElement direct = village == null ? null : bout.get(village);
        return direct != null ? direct : bout.get("else");
    }

    @Nullable
    static String fightOf(@Nullable JsonElement choice) {
        if (choice == null)
            return null;
        // A primitive is read as a string, so a numeric fight id comes back as its text.
        if (choice.isJsonPrimitive())
            return choice.getAsString();
        if (choice.isJsonObject() && choice.getAsJsonObject().has("fight"))
            return choice.getAsJsonObject().get("fight").getAsString();
        return null;
    }

    @Nullable
    static String variantOf(@Nullable JsonElement choice) {
        // Only the object form can carry a variant.
        if (choice == null || !choice.isJsonObject() || !choice.getAsJsonObject().has("variant"))
            return null;
        return choice.getAsJsonObject().get("variant").getAsString();
    }

    private static void notice(ChronicleHooks.Context ctx, String text) {
        // Problems are both logged as warnings with the mission and step ids, and shown to the
        // player in red.
        IceeramenMod.LOGGER.warn("Chronicle {}.{}: {}", ctx.mission.id, ctx.step.id, text);
        ctx.player.func_146105_b(new StringTextComponent(text).func_240699_a_(TextFormatting.RED), false);
    }

    private static void range(JsonObject params, String key, int min, int max, List<String> out) {
        if (!params.has(key))
            return;
        JsonElement e = params.get(key);
        // Whole numbers are detected by comparing the value with its rounded form, so 5.0 passes
        // and 5.5 does not.
        boolean ok = e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                && e.getAsDouble() == Math.rint(e.getAsDouble())
                && e.getAsDouble() >= min && e.getAsDouble() <= max;
        if (!ok)
            out.add(key + " must be a whole number " + min + "-" + max);
    }
}
