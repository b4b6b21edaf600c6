/*
 * Runs a timed minefield objective: on the first tick it picks and stores mine spots around a
 * field point, spawns a mine entity at each, and counts elapsed ticks toward a limit. Each tick, a
 * new Lightning jutsu cast near an undefused mine sets that mine's bit in the stored defused mask,
 * and an optional companion walks to mines and seals them by the same mask. Mines are kept in the
 * c.scratch map across ticks, while layout, mask, counters and timestamps live in c.data. When the
 * mask covers every mine the hook returns "+"; when time runs out, fail blasts the rest and clears
 * the layout so tick lays a new field after a pause. autopilot walks the player between mines and
 * records casts that tick then picks up.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2MineEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.missions.StoryActorPlacement;
import net.mcreator.iceeramen.systems.missions.StoryWalkMap;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;

/**
 * A field is mined with clay mines. Casting a Lightning jutsu within reach of a mine defuses it;
 * all mines must be defused before the time limit runs out.
 *
 * An allied companion can seal some mines too: it walks to a mine, kneels for a second and sets
 * it in quicklime, then follows the player once its quota is met or only one mine is left. If the
 * time runs out, the remaining mines go off, hurting the player by up to a quarter of their max
 * health when close, and the field is mined again after a short pause. Effects are shown to the
 * player and their squadmates.
 */
public final class DefuseHook implements ChronicleHooks.Hook {

    public static final String ID = "defuse";

    /**
     * Keys in the c.data compound: mine coordinates as three parallel int arrays, the defused
     * bitmask (bit i for mine i), counted ticks, timestamps, the layout attempt number and the
     * companion's seal count.
     */
    static final String LAYOUT_X = "mx";
    static final String LAYOUT_Y = "my";
    static final String LAYOUT_Z = "mz";
    static final String DEFUSED = "defused";
    static final String ELAPSED = "elapsed";
    static final String LAST_TICK = "last_tick";
    static final String LAST_CAST = "last_cast";
    static final String RESET_AT = "reset_at";
    static final String ATTEMPT = "attempt";
    static final String SEALS = "seals";

    /**
     * Keys in c.scratch, which holds live objects between ticks such as the mine entity array, the
     * companion's UUID, its target index, its kneel start time and the autopilot's route.
     */
    static final String MINES = "defuse.mines";
    static final String ALLY = "defuse.ally";
    static final String ALLY_TARGET = "defuse.ally_target";
    static final String ALLY_KNEEL = "defuse.ally_kneel";
    static final String ROUTE = "defuse.route";
    static final String ROUTE_TARGET = "defuse.route_target";
    static final String AUTOPILOT_CAST = "defuse.autopilot_cast";
    static final double MIN_GAP = 4.0;
    /**
     * Horizontal blocks the autopilot moves the player per call.
     */
    static final double AUTOPILOT_SPEED = 0.28;
    static final String AUTOPILOT_MOVE = "lightning_release_lightning_ball";
    private static final net.minecraft.util.ResourceLocation SPARK_SOUND =
            new net.minecraft.util.ResourceLocation("iceeramen", "espark1");

    private static final String[] PARAMS = {"count", "seconds", "spread", "reach", "field", "ally_seals"};

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            boolean known = false;
            for (String name : PARAMS) known |= name.equals(entry.getKey());
            if (!known) problems.add("unknown parameter " + entry.getKey());
        }
        range(params, "count", 1, 8, problems);
        range(params, "seconds", 20, 600, problems);
        range(params, "spread", 6, 40, problems);
        range(params, "reach", 2, 8, problems);
        range(params, "ally_seals", 0, 4, problems);
        if (params.has("field") && string(params, "field") == null) {
            problems.add("field must be a site or site#anchor");
        }
        // Uses the same defaults as tick (ally_seals 0, count 5), so ally_seals 5 with no count is
        // flagged because 5 >= 5.
        if (integer(params, "ally_seals", 0) >= integer(params, "count", 5)) {
            problems.add("ally_seals must leave at least one mine for the player");
        }
        return problems;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        ServerPlayerEntity player = c.player;
        // Only acts when the player is in a server world; otherwise the tick is skipped with no
        // state change.
        if (!(player.field_70170_p instanceof ServerWorld)) return null;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = c.now();
        int count = integer(c.params, "count", 5);
        // During the pause that fail sets after a blast, nothing happens until RESET_AT passes.
        if (c.data.func_74763_f(RESET_AT) > now) return null;
        // A missing layout means either the first tick or a tick after fail; both lay a new field
        // and reset the counters. LAST_CAST is set to now so casts made before the field existed
        // cannot defuse a mine.
        if (!c.data.func_74764_b(LAYOUT_X)) {
            // If no spot could be found, tick returns null and the next tick tries again with a
            // new attempt number.
            if (!layOut(c, world, count)) return null;
            c.data.func_74768_a(DEFUSED, 0);
            c.data.func_74768_a(ELAPSED, 0);
            c.data.func_74768_a(SEALS, 0);
            c.data.func_74772_a(LAST_CAST, now);
            c.data.func_74772_a(LAST_TICK, now);
            player.func_146105_b(new StringTextComponent(
                    "Clay mines are buried here. Find them and defuse each with a Lightning jutsu cast close by.")
                    .func_240699_a_(TextFormatting.GOLD), false);
        }
        int[] xs = c.data.func_74759_k(LAYOUT_X);
        int[] ys = c.data.func_74759_k(LAYOUT_Y);
        int[] zs = c.data.func_74759_k(LAYOUT_Z);
        // laid may be smaller than count when layOut found fewer spots than asked for.
        int laid = Math.min(xs.length, Math.min(ys.length, zs.length));
        int defused = c.data.func_74762_e(DEFUSED);
        if (left(defused, laid) == 0) return "+";

        // Returns the cached entity array, respawning any mine whose entity is gone, so index i
        // always matches coordinate i and bit i.
        ExplosionC2MineEntity[] mines = mines(c, world, xs, ys, zs, laid, defused);
        long last = c.data.func_74763_f(LAST_TICK);
        // Counts at most 20 ticks per call and never goes negative, so a long gap between calls
        // costs at most one second. Example: last 100, now 160 gives a step of 20, not 60.
        long step = Math.max(0, Math.min(20, now - last));
        c.data.func_74772_a(LAST_TICK, now);
        c.data.func_74768_a(ELAPSED, (int) Math.min(Integer.MAX_VALUE, c.data.func_74762_e(ELAPSED) + step));

        JutsuCastHistory.Entry cast = JutsuCastHistory.last(player);
        // Each cast is handled once, because LAST_CAST moves up to its game time; casts of other
        // natures are consumed here without any effect.
        if (cast != null && cast.gameTime > c.data.func_74763_f(LAST_CAST)) {
            c.data.func_74772_a(LAST_CAST, cast.gameTime);
            if (isLightning(cast.requirementId)) {
                double reach = integer(c.params, "reach", 5);
                // nearest returns -1 when no undefused mine is within reach, which leads to the
                // hint in the else branch.
                int nearest = nearest(mines, laid, defused, player.func_213303_ch(), reach);
                if (nearest >= 0) {
                    // Sets bit nearest; with count at most 8 the mask uses only its lowest bits.
                    defused |= 1 << nearest;
                    c.data.func_74768_a(DEFUSED, defused);
                    defuseVisual(c, world, mines[nearest], false);
                    // Cleared so the companion logic later in this tick cannot target the mine
                    // that was just defused.
                    mines[nearest] = null;
                    int done = Integer.bitCount(defused);
                    player.func_146105_b(new StringTextComponent("Mine defused: " + done + "/" + laid)
                            .func_240699_a_(TextFormatting.YELLOW), true);
                    ChronicleHookAccess.changed(player, "Chronicle defuse");
                } else {
                    player.func_146105_b(new StringTextComponent(
                            "No clay close enough: get within " + (int) reach + " blocks of a mine.")
                            .func_240699_a_(TextFormatting.GRAY), true);
                }
            }
        }
        // The companion may set more bits, so its returned mask replaces the local one before the
        // finish and timeout checks.
        defused = tickAlly(c, world, mines, laid, defused);
        if (left(defused, laid) == 0) return "+";
        // Seconds become ticks: the default 120 gives 2400.
        int limit = integer(c.params, "seconds", 120) * 20;
        // fail runs on the same tick the limit is reached; the return stays null so the objective
        // continues after the re-mine.
        if (c.data.func_74762_e(ELAPSED) >= limit) fail(c, world, mines, laid, defused);
        return null;
    }

    private static boolean layOut(ChronicleHooks.Context c, ServerWorld world, int count) {
        ChronicleSites.Point field = field(c);
        if (field == null) return false;
        // Snaps the field point to a floor within 8 blocks, falling back to the raw point when
        // none is found.
        BlockPos centre = StoryActorPlacement.floorNear(world, field.x, field.y, field.z, false, 8);
        if (centre == null) centre = new BlockPos(field.x, field.y, field.z);
        int spread = integer(c.params, "spread", 14);
        // The walk map covers spread plus 8 blocks so reachability can be tested for every
        // candidate; it may be null, in which case no candidate is rejected for reachability.
        StoryWalkMap map = StoryWalkMap.build(world, centre, spread + 8, 200000);
        // Bumping the attempt number changes the seed, so each re-mine after a failure gives a
        // different layout while a given player, mission and attempt always give the same one.
        int attempt = c.data.func_74762_e(ATTEMPT) + 1;
        c.data.func_74768_a(ATTEMPT, attempt);
        Random random = new Random(((long) c.player.func_110124_au().hashCode() << 16)
                ^ c.mission.id.hashCode() ^ (attempt * 7919L));
        List<BlockPos> chosen = new ArrayList<>();
        // Samples up to 600 random polar points and stops early once count spots are found, so
        // fewer spots are kept when the area is cramped.
        for (int tries = 0; tries < 600 && chosen.size() < count; tries++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance runs from 3 up to spread blocks from the centre: with spread 14 it lies in
            // [3, 14); the max keeps a span of at least 1 for small spreads.
            double distance = 3.0 + random.nextDouble() * Math.max(1.0, spread - 3.0);
            int x = MathHelper.func_76128_c(centre.func_177958_n() + 0.5 + Math.cos(angle) * distance);
            int z = MathHelper.func_76128_c(centre.func_177952_p() + 0.5 + Math.sin(angle) * distance);
            BlockPos floor = StoryActorPlacement.floorNear(world, x, centre.func_177956_o(), z, false, 6);
            if (floor == null) continue;
            // A negative map cost marks a floor the walk map cannot reach, so that spot is
            // skipped.
            if (map != null && map.cost(floor) < 0) continue;
            boolean clear = true;
            // A squared distance of 16 keeps every pair of mines at least 4 blocks apart.
            for (BlockPos other : chosen) clear &= other.func_177951_i(floor) >= 16.0;
            if (clear) chosen.add(floor);
        }
        if (chosen.isEmpty()) return false;
        int[] xs = new int[chosen.size()];
        int[] ys = new int[chosen.size()];
        int[] zs = new int[chosen.size()];
        for (int i = 0; i < chosen.size(); i++) {
            xs[i] = chosen.get(i).func_177958_n();
            ys[i] = chosen.get(i).func_177956_o();
            zs[i] = chosen.get(i).func_177952_p();
        }
        c.data.func_218657_a(LAYOUT_X, new net.minecraft.nbt.IntArrayNBT(xs));
        c.data.func_218657_a(LAYOUT_Y, new net.minecraft.nbt.IntArrayNBT(ys));
        c.data.func_218657_a(LAYOUT_Z, new net.minecraft.nbt.IntArrayNBT(zs));
        return true;
    }

    private static ExplosionC2MineEntity[] mines(ChronicleHooks.Context c, ServerWorld world,
                                                 int[] xs, int[] ys, int[] zs, int laid, int defused) {
        Object cached = c.scratch.get(MINES);
        // The cached array is reused only when its length still matches the layout; after a
        // re-mine with a different count a fresh array is made.
        ExplosionC2MineEntity[] mines = cached instanceof ExplosionC2MineEntity[]
                && ((ExplosionC2MineEntity[]) cached).length == laid
                ? (ExplosionC2MineEntity[]) cached : new ExplosionC2MineEntity[laid];
        c.scratch.put(MINES, mines);
        java.util.Set<java.util.UUID> viewers = viewers(c);
        for (int i = 0; i < laid; i++) {
            // Defused slots have their entity removed and stay null, so a defused mine is never
            // respawned.
            if ((defused & (1 << i)) != 0) {
                if (mines[i] != null && mines[i].func_70089_S()) mines[i].func_70106_y();
                mines[i] = null;
                continue;
            }
            // Respawn any undefused mine whose entity is missing, dead or removed.
            if (mines[i] != null && mines[i].func_70089_S() && !mines[i].field_70128_L) continue;
            // Each mine gets a seed from the player's UUID hash and its index, and is made visible
            // to the player and squadmates.
            mines[i] = ExplosionC2MineEntity.spawnStoryMine(world,
                    new Vector3d(xs[i] + 0.5, ys[i] + 0.05, zs[i] + 0.5),
                    c.player.func_110124_au().hashCode() ^ (i * 0x9E3779B9), viewers);
            // Spawned mines are handed to the context as actors.
            if (mines[i] != null) c.addActor(mines[i]);
        }
        return mines;
    }

    private static int tickAlly(ChronicleHooks.Context c, ServerWorld world,
                                ExplosionC2MineEntity[] mines, int laid, int defused) {
        int seals = integer(c.params, "ally_seals", 0);
        // Runs only when seals are configured and the step defines an actor template to spawn.
        if (seals <= 0 || c.step.actor == null || c.step.actor.template == null) return defused;
        // The companion is found again each tick by the UUID stored in scratch; a dead or missing
        // one is respawned at the player's feet with at least level 1.
        ShinobiNpcEntity.CustomEntity ally = liveAlly(c, world);
        if (ally == null) {
            ally = ChronicleHookAccess.spawnCompanion(c, c.step.actor.template,
                    new BlockPos(c.player.func_226277_ct_(), c.player.func_226278_cu_(), c.player.func_226281_cx_()),
                    c.step.actor.name, c.step.actor.skin, Math.max(1, ProgressionSystem.getLevel(c.player)));
            if (ally == null) return defused;
            c.scratch.put(ALLY, ally.func_110124_au());
        }
        // left <= 1 keeps at least the last mine for the player even when the quota is not met,
        // matching the check in validate.
        if (c.data.func_74762_e(SEALS) >= seals || left(defused, laid) <= 1) {
            // Quota met or one mine left for the player: follow the player.
            ally.func_70661_as().func_75497_a(c.player, 0.9);
            return defused;
        }
        Object targetValue = c.scratch.get(ALLY_TARGET);
        int target = targetValue instanceof Integer ? (Integer) targetValue : -1;
        // A new target is picked when there is none, when it is out of range, when it was defused
        // (possibly by the player) or when its entity is gone; the kneel timer restarts with it.
        if (target < 0 || target >= laid || (defused & (1 << target)) != 0 || mines[target] == null) {
            target = nearest(mines, laid, defused, ally.func_213303_ch(), 1000.0);
            c.scratch.put(ALLY_TARGET, target);
            c.scratch.remove(ALLY_KNEEL);
            if (target < 0) return defused;
        }
        ExplosionC2MineEntity mine = mines[target];
        double distance = ally.func_213303_ch().func_72438_d(mine.func_213303_ch());
        // Beyond 2 blocks the companion keeps walking, and the kneel timer is cleared so a bump
        // away restarts the full second.
        if (distance > 2.0) {
            ally.func_70661_as().func_75492_a(mine.func_226277_ct_(), mine.func_226278_cu_(), mine.func_226281_cx_(), 1.0);
            c.scratch.remove(ALLY_KNEEL);
            return defused;
        }
        ally.func_70661_as().func_75499_g();
        Object kneel = c.scratch.get(ALLY_KNEEL);
        long now = c.now();
        // The first tick within reach only starts the kneel, storing the current time.
        if (!(kneel instanceof Long)) {
            c.scratch.put(ALLY_KNEEL, now);
            return defused;
        }
        // The seal lands 20 ticks after kneeling began: a kneel started at 500 seals on the first
        // tick at or after 520.
        if (now - (Long) kneel < 20) return defused;
        defused |= 1 << target;
        c.data.func_74768_a(DEFUSED, defused);
        // SEALS counts only companion seals, so the quota check above ignores mines the player
        // defused.
        c.data.func_74768_a(SEALS, c.data.func_74762_e(SEALS) + 1);
        defuseVisual(c, world, mine, true);
        mines[target] = null;
        // Clearing target and kneel makes the next tick pick the nearest remaining mine.
        c.scratch.remove(ALLY_TARGET);
        c.scratch.remove(ALLY_KNEEL);
        c.player.func_146105_b(new StringTextComponent(
                ally.func_145748_c_().getString() + " sets a mine in quicklime: "
                        + Integer.bitCount(defused) + "/" + laid)
                .func_240699_a_(TextFormatting.YELLOW), true);
        ChronicleHookAccess.changed(c.player, "Chronicle defuse (ally)");
        return defused;
    }

    @javax.annotation.Nullable
    private static ShinobiNpcEntity.CustomEntity liveAlly(ChronicleHooks.Context c, ServerWorld world) {
        Object id = c.scratch.get(ALLY);
        if (!(id instanceof java.util.UUID)) return null;
        net.minecraft.entity.Entity entity = world.func_217461_a((java.util.UUID) id);
        // Only a living entity of the companion type counts; anything else makes tickAlly spawn a
        // new one.
        return entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()
                ? (ShinobiNpcEntity.CustomEntity) entity : null;
    }

    private static void fail(ChronicleHooks.Context c, ServerWorld world,
                             ExplosionC2MineEntity[] mines, int laid, int defused) {
        ServerPlayerEntity player = c.player;
        List<ServerPlayerEntity> viewers = viewerPlayers(c, world);
        boolean close = false;
        // Only undefused mines with a live reference blast; close is set if the player stands
        // within 4.5 blocks of any of them.
        for (int i = 0; i < laid; i++) {
            ExplosionC2MineEntity mine = mines[i];
            if (mine == null || (defused & (1 << i)) != 0) continue;
            close |= player.func_213303_ch().func_72438_d(mine.func_213303_ch()) <= 4.5;
            mine.storyBlast(viewers);
            mines[i] = null;
        }
        if (close) {
            // Never brings the player below one health.
            float hurt = Math.min(player.func_110138_aP() * 0.25F, player.func_110143_aJ() - 1.0F);
            if (hurt > 0) player.func_70097_a(DamageSource.field_76377_j, hurt);
        }
        // Removing the layout makes the next tick after RESET_AT lay a new field, which also
        // resets DEFUSED, ELAPSED and SEALS there.
        c.data.func_82580_o(LAYOUT_X);
        c.data.func_82580_o(LAYOUT_Y);
        c.data.func_82580_o(LAYOUT_Z);
        // A pause of 100 ticks, five seconds, before the field is mined again.
        c.data.func_74772_a(RESET_AT, c.now() + 100);
        c.scratch.remove(MINES);
        c.scratch.remove(ALLY_TARGET);
        // Mine indices restart with the new layout, so the cached mine array, companion target and
        // route target are dropped to keep stale indices from pointing at new mines.
        c.scratch.remove(ROUTE_TARGET);
        player.func_146105_b(new StringTextComponent(
                "Too slow: the clay went off. The field is mined again; try again.")
                .func_240699_a_(TextFormatting.RED), false);
        ChronicleHookAccess.changed(player, "Chronicle defuse failed");
    }

    /**
     * Shows the defuse bursts and sounds at the mine to every viewer, then removes the mine.
     */
    private static void defuseVisual(ChronicleHooks.Context c, ServerWorld world,
                                     @javax.annotation.Nullable ExplosionC2MineEntity mine, boolean quicklime) {
        // A null mine, as when the slot was already cleared, shows nothing.
        if (mine == null) return;
        Vector3d at = mine.func_213303_ch().func_72441_c(0.0, 0.4, 0.0);
        int seed = mine.visualSeed();
        net.minecraft.util.SoundEvent spark = net.mcreator.iceeramen.IceeramenModElements.sounds.get(SPARK_SOUND);
        for (ServerPlayerEntity viewer : viewerPlayers(c, world)) {
            if (quicklime) {
                // The quicklime variant sends two bursts and a low-pitched sound; the Lightning
                // variant below sends one burst and the mod's spark sound when it is registered.
                JutsuVisualBurstNetwork.sendTo(viewer, 24, at, new Vector3d(0, 1, 0), 0.6F, 0, seed);
                JutsuVisualBurstNetwork.sendTo(viewer, 12, at, new Vector3d(0, 1, 0), 0.6F, 0, seed);
                viewer.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPlaySoundEffectPacket(
                        net.minecraft.util.SoundEvents.field_187587_bZ,
                        net.minecraft.util.SoundCategory.PLAYERS, at.field_72450_a, at.field_72448_b, at.field_72449_c, 1.0F, 0.6F));
                continue;
            }
            JutsuVisualBurstNetwork.sendTo(viewer, 21, at, new Vector3d(0, 1, 0), 0.7F, 0, seed);
            if (spark != null) {
                viewer.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPlaySoundEffectPacket(
                        spark, net.minecraft.util.SoundCategory.PLAYERS, at.field_72450_a, at.field_72448_b, at.field_72449_c, 1.0F, 1.2F));
            }
            viewer.field_71135_a.func_147359_a(new net.minecraft.network.play.server.SPlaySoundEffectPacket(
                    net.minecraft.util.SoundEvents.field_187646_bt,
                    net.minecraft.util.SoundCategory.PLAYERS, at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.6F, 1.4F));
        }
        // Removing the entity after the effects keeps its position valid while they are built.
        mine.func_70106_y();
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context c) {
        // A layout of zero length means nothing has been laid yet, including during the pause
        // after fail.
        int laid = c.data.func_74759_k(LAYOUT_X).length;
        if (laid == 0) return "Find the buried clay mines";
        // Counts set bits in the mask, so player defuses and companion seals both count.
        return "Mines defused with Lightning: " + Integer.bitCount(c.data.func_74762_e(DEFUSED)) + "/" + laid;
    }

    @Override
    public long timer(ChronicleHooks.Context c) {
        // Returns -1 while there is no layout, including the reset pause.
        if (!c.data.func_74764_b(LAYOUT_X)) return -1;
        // Remaining ticks, clamped at 0: seconds 120 and elapsed 2000 give 400.
        return Math.max(0, integer(c.params, "seconds", 120) * 20L - c.data.func_74762_e(ELAPSED));
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        // Removes any live mine entities held in scratch and clears the companion and route keys
        // so a later start begins fresh.
        Object cached = c.scratch.remove(MINES);
        if (cached instanceof ExplosionC2MineEntity[]) {
            for (ExplosionC2MineEntity mine : (ExplosionC2MineEntity[]) cached) {
                if (mine != null && mine.func_70089_S()) mine.func_70106_y();
            }
        }
        c.scratch.remove(ALLY);
        c.scratch.remove(ALLY_TARGET);
        c.scratch.remove(ALLY_KNEEL);
        c.scratch.remove(ROUTE);
        c.scratch.remove(ROUTE_TARGET);
    }

    @Override
    public void autopilot(ChronicleHooks.Context c) {
        // Needs both a layout and the cached mine array from tick, so it does nothing before tick
        // has run once.
        if (!(c.player.field_70170_p instanceof ServerWorld) || !c.data.func_74764_b(LAYOUT_X)) return;
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        Object cached = c.scratch.get(MINES);
        if (!(cached instanceof ExplosionC2MineEntity[])) return;
        ExplosionC2MineEntity[] mines = (ExplosionC2MineEntity[]) cached;
        int defused = c.data.func_74762_e(DEFUSED);
        int target = nearest(mines, mines.length, defused, c.player.func_213303_ch(), 1000.0);
        if (target < 0) return;
        ExplosionC2MineEntity mine = mines[target];
        double reach = integer(c.params, "reach", 5);
        // Stays 1.5 blocks inside reach (3.5 blocks with reach 5) so the recorded cast still lands
        // within reach when tick checks it.
        if (c.player.func_213303_ch().func_72438_d(mine.func_213303_ch()) <= reach - 1.5) {
            Object last = c.scratch.get(AUTOPILOT_CAST);
            // Records a Lightning cast at most once every 30 ticks; tick then sees it through the
            // cast history and defuses the mine.
            if (!(last instanceof Long) || c.now() - (Long) last >= 30) {
                c.scratch.put(AUTOPILOT_CAST, c.now());
                JutsuCastHistory.record(c.player, AUTOPILOT_MOVE);
            }
            return;
        }
        BlockPos goal = mine.func_233580_cy_();
        // The route map, centred on the mine, is rebuilt only when the target index changes; a
        // null map is dropped so walk falls back to a straight line.
        if (!Integer.valueOf(target).equals(c.scratch.get(ROUTE_TARGET))) {
            StoryWalkMap map = StoryWalkMap.build(world, goal, 64, 400000);
            c.scratch.put(ROUTE_TARGET, target);
            if (map != null) c.scratch.put(ROUTE, map); else c.scratch.remove(ROUTE);
        }
        Object route = c.scratch.get(ROUTE);
        walk(c.player, route instanceof StoryWalkMap ? (StoryWalkMap) route : null, goal);
    }

    /**
     * Moves the player one small step toward goal each call by sending them to a new position,
     * since nothing steers a player's movement otherwise.
     */
    private static void walk(ServerPlayerEntity player, @javax.annotation.Nullable StoryWalkMap map, BlockPos goal) {
        ServerWorld world = (ServerWorld) player.field_70170_p;
        BlockPos here = player.func_233580_cy_();
        BlockPos next = null;
        if (map != null) {
            int best = map.cost(here);
            // If the player's own block has no cost, the blocks one below and one above are tried
            // so a half-step or jump does not lose the route.
            for (int dy = -1; dy <= 1 && best < 0; dy++) best = map.cost(here.func_177981_b(dy));
            if (best >= 0) {
                // Greedy descent: among the eight horizontal neighbours, from three below to one
                // above, the lowest cost under the current one becomes the next block.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    for (int dy = -3; dy <= 1; dy++) {
                        if (dx == 0 && dz == 0) continue;
                        BlockPos candidate = here.func_177982_a(dx, dy, dz);
                        int cost = map.cost(candidate);
                        if (cost >= 0 && cost < best) { best = cost; next = candidate; }
                    }
            }
        }
        double tx, ty, tz;
        if (next != null) {
            tx = next.func_177958_n() + 0.5; ty = next.func_177956_o(); tz = next.func_177952_p() + 0.5;
        } else {
            // With no route step, heads straight for the goal on the horizontal plane and stops
            // when within one block.
            Vector3d to = new Vector3d(goal.func_177958_n() + 0.5 - player.func_226277_ct_(), 0,
                    goal.func_177952_p() + 0.5 - player.func_226281_cx_());
            if (to.func_189985_c() < 1.0) return;
            to = to.func_72432_b();
            // Picks a floor one block ahead in the goal's direction so the straight path follows
            // the ground.
            BlockPos floor = StoryActorPlacement.floorNear(world,
                    MathHelper.func_76128_c(player.func_226277_ct_() + to.field_72450_a), MathHelper.func_76128_c(player.func_226278_cu_()),
                    MathHelper.func_76128_c(player.func_226281_cx_() + to.field_72449_c), false, 6);
            if (floor == null) return;
            tx = floor.func_177958_n() + 0.5; ty = floor.func_177956_o(); tz = floor.func_177952_p() + 0.5;
        }
        double dx = tx - player.func_226277_ct_();
        double dz = tz - player.func_226281_cx_();
        double length = Math.sqrt(dx * dx + dz * dz);
        // Moves at most AUTOPILOT_SPEED blocks: with a target 2 blocks away the player moves 0.28
        // blocks along that line, and a target within 0.28 is reached exactly.
        double nx = length <= AUTOPILOT_SPEED ? tx : player.func_226277_ct_() + dx / length * AUTOPILOT_SPEED;
        double nz = length <= AUTOPILOT_SPEED ? tz : player.func_226281_cx_() + dz / length * AUTOPILOT_SPEED;
        // Height snaps to the target once within 0.6 blocks; before that it never drops, so the
        // player steps up onto a ledge rather than sinking into the block in front.
        double ny = length <= 0.6 ? ty : Math.max(player.func_226278_cu_(), ty);
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 180.0 / Math.PI) - 90.0f;
        // Resetting fall distance keeps these stepped moves from building up fall damage.
        player.field_70143_R = 0.0f;
        player.field_71135_a.func_147364_a(nx, ny, nz, yaw, 10.0f);
    }

    public static boolean isLightning(@javax.annotation.Nullable String requirementId) {
        // Null or empty ids never count as Lightning.
        if (requirementId == null || requirementId.isEmpty()) return false;
        String id = requirementId.toLowerCase(java.util.Locale.ROOT);
        int colon = id.indexOf(':');
        // Drops any namespace before the colon, so "mod:Chidori_X" is checked as "chidori_x".
        if (colon >= 0) id = id.substring(colon + 1);
        // Ids starting with "explosion_" are rejected before any other check, even when they
        // contain a Lightning word.
        if (id.startsWith("explosion_")) return false;
        try {
            net.mcreator.iceeramen.systems.progression.JutsuTreeNode node =
                    net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry.getNodeForRequirement(id);
            // The jutsu tree decides first: a node in the lightning or storm cluster counts; a
            // lookup failure is ignored and the name check below decides.
            if (node != null && ("lightning".equals(node.getClusterKey())
                    || "storm".equals(node.getClusterKey()))) return true;
        } catch (RuntimeException ignored) {
        }
        // Falls back to a substring match, so "chidori_x" counts through "chidori".
        return id.contains("lightning") || id.contains("chidori") || id.contains("raikiri")
                || id.contains("kirin") || id.contains("storm") || id.contains("laser_circus")
                || id.contains("black_panther");
    }

    private static int nearest(ExplosionC2MineEntity[] mines, int laid, int defused,
                               Vector3d from, double reach) {
        int best = -1;
        // Starting at reach makes the range inclusive and returns -1 when nothing is within it.
        double bestDistance = reach;
        for (int i = 0; i < Math.min(laid, mines.length); i++) {
            // Skips defused, missing and dead mines, so only live targets are returned.
            if ((defused & (1 << i)) != 0 || mines[i] == null || !mines[i].func_70089_S()) continue;
            double distance = from.func_72438_d(mines[i].func_213303_ch());
            // Using <= means that on a tie the later index wins.
            if (distance <= bestDistance) { bestDistance = distance; best = i; }
        }
        return best;
    }

    private static int left(int defused, int laid) {
        int left = 0;
        // Counts the clear bits among the first laid: mask 0b0101 with 4 mines leaves 2.
        for (int i = 0; i < laid; i++) if ((defused & (1 << i)) == 0) left++;
        return left;
    }

    @javax.annotation.Nullable
    private static ChronicleSites.Point field(ChronicleHooks.Context c) {
        String ref = string(c.params, "field");
        // Without a field param the hook uses the context's own point; otherwise the site
        // reference is resolved and may yield null.
        return ref == null ? c.point : c.place(ref);
    }

    private static java.util.Set<java.util.UUID> viewers(ChronicleHooks.Context c) {
        // A LinkedHashSet puts the player first and drops squadmates listed twice.
        java.util.Set<java.util.UUID> viewers = new java.util.LinkedHashSet<>();
        viewers.add(c.player.func_110124_au());
        viewers.addAll(ChronicleHookAccess.squad(c.player));
        return viewers;
    }

    private static java.util.List<ServerPlayerEntity> viewerPlayers(
            ChronicleHooks.Context c, ServerWorld world) {
        List<ServerPlayerEntity> players = new ArrayList<>();
        for (java.util.UUID id : viewers(c)) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(id);
            // Only online players in the same world receive the effects.
            if (player != null && player.field_70170_p == world) players.add(player);
        }
        return players;
    }

    @javax.annotation.Nullable
    private static String string(JsonObject params, String key) {
        JsonElement value = params == null ? null : params.get(key);
        // Only a non-blank string counts; numbers, objects and whitespace-only text give null.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }

    private static int integer(JsonObject params, String key, int fallback) {
        JsonElement value = params == null ? null : params.get(key);
        // Any non-number falls back; a fractional number is turned into an int by Gson, which
        // validate flags as not whole beforehand.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsInt() : fallback;
    }

    private static void range(JsonObject params, String key, int min, int max, List<String> problems) {
        if (!params.has(key)) return;
        JsonElement value = params.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            problems.add(key + " must be a number");
            return;
        }
        double number = value.getAsDouble();
        // Rejects fractions as well as values outside the inclusive bounds: count 7.5 or 9 both
        // fail the 1-8 rule.
        if (number != Math.rint(number) || number < min || number > max) {
            problems.add(key + " must be a whole number " + min + "-" + max);
        }
    }
}
