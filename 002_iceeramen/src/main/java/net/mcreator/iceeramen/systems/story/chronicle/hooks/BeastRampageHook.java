/*
 * Runs a two-phase story step around one spawned beast entity, driven by repeated calls to tick.
 * The beast, the current villager group and the ally are spawned lazily, and their UUIDs are kept
 * in the context's scratch map. The group count, hold ticks and slip count persist in c.data. Each
 * tick either resolves a pending Strike whose landing time has passed, or winds up a new one once
 * the next-strike time arrives. Landing hurts nearby players, knocks villagers down, or calls slip
 * for a near-fatal blow. escort counts a group once every villager is within five blocks of the
 * safe point; after the last group, held ticks near the ally accumulate until tick returns "+".
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.GroundBursts;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.mcreator.iceeramen.systems.story.setpieces.StoryBeastEntities;
import net.mcreator.iceeramen.systems.story.setpieces.StoryBeastEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;

/**
 * A tailed beast rampages through a lane. Two phases off one entity. Phase 1
 * leads villagers out of the lane to the safe point one group at a time while
 * the beast strikes around them. Phase 2 holds the line beside the ally for a
 * set time. A strike that would leave the player at one health or less slips
 * them back to the lane start instead.
 */
public final class BeastRampageHook implements ChronicleHooks.Hook {

    public static final String ID = "beast_rampage";

    /**
     * Every parameter name validate accepts; any other top-level key is reported as unknown, with
     * this list quoted in the message.
     */
    private static final List<String> KEYS = Arrays.asList("beast_at", "safe", "tails",
            "groups", "per_group", "villager", "skins", "hold_seconds", "hit", "pace",
            "ally", "ally_at", "linger_ticks");

    // Persistent step data.
    static final String GROUP = "group";
    /**
     * Ticks spent holding near the ally, stored in c.data so it survives across ticks; slip resets
     * it to zero.
     */
    static final String HOLD = "hold_ticks";
    /**
     * Counts slips; this class only ever increments it.
     */
    static final String SLIPS = "slips";

    /**
     * Scratch keys for transient state: the beast, villager-list and ally UUIDs, the tick of the
     * next wind-up as a Long, the pending Strike, and the map of knocked-down villagers; end
     * removes all of them.
     */
    private static final String S_BEAST = "beast";
    private static final String S_VILLAGERS = "villagers";
    private static final String S_ALLY = "ally";
    private static final String S_NEXT = "next_strike";
    private static final String S_STRIKE = "strike";
    private static final String S_DOWN = "down";

    /**
     * The beast only walks when its horizontal distance from the focus leaves the band from REACH
     * - 6 to REACH + 4, that is 14 to 24 blocks.
     */
    private static final double REACH = 20;
    /**
     * Horizontal radius of a landing blow; players must also be within 4 blocks vertically, while
     * villagers have no vertical limit.
     */
    private static final double STRIKE_RADIUS = 3.5;
    /**
     * During the hold, held time stops counting while the player is farther than this from the
     * ally.
     */
    private static final double HOLD_RANGE = 18;
    /**
     * Lower bound on the ticks between wind-up and landing; start never schedules a landing
     * sooner.
     */
    private static final int WARN_TICKS = 28;

    private static final ResourceLocation ROAR =
            new ResourceLocation("iceeramen", "tailed_beast_raid_roar_1");
    /**
     * Single damage source shared by every blow dealt to players.
     */
    private static final DamageSource STRIKE = new DamageSource("iceeramen_story_beast");

    /** A pending rampage blow. */
    static final class Strike {
        /**
         * Landing point, already snapped to the surface by ground.
         */
        final Vector3d at;
        /**
         * Game tick at or after which tick hands this strike to land.
         */
        final long lands;
        /**
         * True for a tail whip, which lands with a smaller burst (1.6 against 2.0 for a slam).
         */
        final boolean tail;

        Strike(Vector3d at, long lands, boolean tail) {
            this.at = at;
            this.lands = lands;
            this.tail = tail;
        }
    }

    @Override
    public List<String> validate(JsonObject p) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : p.entrySet())
            if (!KEYS.contains(entry.getKey()))
                out.add("unknown parameter " + entry.getKey() + " (allowed: " + KEYS + ")");
        // beast_at and safe name places that tick, escort and autopilot later resolve through
        // c.place.
        if (BeamDrillHook.string(p, "beast_at") == null) out.add("beast_at (a place) is required");
        if (BeamDrillHook.string(p, "safe") == null) out.add("safe (a place) is required");
        // Integer settings go through range, which accepts a missing key and otherwise demands a
        // whole number within the bounds.
        range(p, "tails", 1, 9, out);
        range(p, "groups", 1, 4, out);
        range(p, "per_group", 1, 3, out);
        range(p, "hold_seconds", 0, 120, out);
        range(p, "pace", 40, 200, out);
        range(p, "linger_ticks", 0, 1200, out);

        // hit is a share of the player's max health per blow; fractions are allowed here, unlike
        // the range checks. For example, 0.2 of 20 max health deals 4.
        if (p.has("hit")) {
            JsonElement h = p.get("hit");
            if (!h.isJsonPrimitive() || !h.getAsJsonPrimitive().isNumber()
                    || h.getAsDouble() < 0.05 || h.getAsDouble() > 0.4)
                out.add("hit must be a number 0.05-0.4 (share of max health)");
        }

        // Only the template is required; villagers() also reads optional name and skin fields.
        JsonObject villager = BeamDrillHook.object(p, "villager");
        if (villager == null || BeamDrillHook.string(villager, "template") == null)
            out.add("villager.template is required");
        // An empty list is rejected. Each non-text entry adds its own message, so two bad entries
        // give two errors.
        if (p.has("skins")) {
            JsonElement sk = p.get("skins");
            if (!sk.isJsonArray() || sk.getAsJsonArray().size() == 0)
                out.add("skins must be a list of skin files");
            else for (JsonElement e : sk.getAsJsonArray())
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString())
                    out.add("skins must be text");
        }
        // The ally is optional, but once given it needs both a template and the ally_at place
        // where ally() spawns it.
        if (p.has("ally")) {
            JsonObject ally = BeamDrillHook.object(p, "ally");
            if (ally == null || BeamDrillHook.string(ally, "template") == null)
                out.add("ally.template is required");
            if (BeamDrillHook.string(p, "ally_at") == null)
                out.add("ally_at is required with ally");
        }
        return out;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) return null;
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        // With the defaults, three groups must be led out and 30 seconds become 600 hold ticks.
        int groups = BeamDrillHook.integer(c.params, "groups", 3);
        int holdTicks = 20 * BeamDrillHook.integer(c.params, "hold_seconds", 30);
        int group = c.data.func_74762_e(GROUP);
        // Done once every group is out and the hold time is served.
        if (group >= groups && c.data.func_74762_e(HOLD) >= holdTicks) return "+";

        // If no beast can be spawned this tick, nothing else runs; the spawn is retried on the
        // next call.
        StoryBeastEntity beast = beast(c, world);
        if (beast == null) return null;
        long now = c.now();
        boolean holding = group >= groups;

        // In the hold no villager group is loaded, so start can only aim at the ally or the
        // player, and escort is skipped.
        List<ShinobiNpcEntity.CustomEntity> villagers =
                holding ? new ArrayList<>() : villagers(c, world);
        // The ally appears once the player is near the lane start, during the
        // hold, or when it already exists.
        boolean near = c.point != null
                && c.player.func_70092_e(c.point.x + 0.5, c.point.y, c.point.z + 0.5) <= 100;
        ShinobiNpcEntity.CustomEntity ally =
                holding || near || c.scratch.containsKey(S_ALLY) ? ally(c, world, beast) : null;

        // Resolve a landing strike, or wind up the next one when it is due.
        Strike strike = (Strike) c.scratch.get(S_STRIKE);
        // After a slip, tick returns at once, so posture, hold counting and escort are skipped for
        // that tick.
        if (strike != null && now >= strike.lands) {
            c.scratch.remove(S_STRIKE);
            if (land(c, world, beast, strike, villagers)) return null; // slipped
        } else if (strike == null && now >= nextStrike(c)) {
            start(c, world, beast, villagers, ally, group, groups);
        }

        // Posture: keep about REACH blocks from the focus, facing it once in range.
        if (!beast.busy()) {
            Vector3d focus = holding && ally != null ? ally.func_213303_ch() : c.player.func_213303_ch();
            Vector3d from = beast.func_213303_ch().func_178788_d(focus);
            // Horizontal distance only. For example, a beast 30 blocks east of the focus is
            // outside the band and walks to the point 20 blocks east; at 18 blocks it stops and
            // turns toward the focus.
            double flat = Math.sqrt(from.field_72450_a * from.field_72450_a + from.field_72449_c * from.field_72449_c);
            if (flat > REACH + 4 || flat < REACH - 6) {
                // When the beast stands on the focus there is no bearing, so it backs off along
                // +x.
                Vector3d dir = flat < 0.001 ? new Vector3d(1, 0, 0)
                        : new Vector3d(from.field_72450_a / flat, 0, from.field_72449_c / flat);
                beast.walkTo(focus.func_178787_e(dir.func_186678_a(REACH)), 0.22D);
            } else {
                beast.walkTo(null, 0);
                beast.face(focus, false);
            }
        }

        if (holding) {
            // Only time spent near the ally counts, at most a second per gap.
            long delta = 0;
            Object last = c.scratch.get("hold_last");
            if (last instanceof Long) delta = Math.max(0, Math.min(20, now - (Long) last));
            c.scratch.put("hold_last", now);
            // Without an ally, time counts wherever the player stands. Out of range, the reminder
            // shows only during the first five ticks of each 40-tick window, and this gap adds
            // nothing.
            if (ally != null && c.player.func_70032_d(ally) > HOLD_RANGE) {
                if (now % 40 < 5)
                    c.player.func_146105_b(new StringTextComponent(
                            "Get back to the line beside the Raikage!")
                            .func_240699_a_(TextFormatting.YELLOW), true);
                delta = 0;
            }
            int held = c.data.func_74762_e(HOLD) + (int) delta;
            c.data.func_74768_a(HOLD, held);
            // Completion is reported on the same tick the target is reached, not on the next one.
            if (held >= holdTicks) {
                ChronicleHookAccess.changed(c.player, "beast hold done");
                return "+";
            }
            return null;
        }

        escort(c, world, villagers);
        return null;
    }

    /**
     * Phase 1: villagers follow the player; once all of them are near the safe
     * point the group counts, is removed, and the player is told.
     */
    private void escort(ChronicleHooks.Context c, ServerWorld world,
                        List<ShinobiNpcEntity.CustomEntity> villagers) {
        ChronicleSites.Point safe = c.place(BeamDrillHook.string(c.params, "safe"));
        // With no safe place or no live villagers there is nothing to steer or count.
        if (safe == null || villagers.isEmpty()) return;
        Vector3d goal = new Vector3d(safe.x + 0.5, safe.y, safe.z + 0.5);
        boolean all = true;
        long now = c.now();
        for (ShinobiNpcEntity.CustomEntity v : villagers) {
            // Squared distance over 25 means farther than five blocks. It is checked before the
            // knockdown test, so a downed villager already near the goal still counts.
            if (v.func_213303_ch().func_72436_e(goal) > 25) all = false;
            // Villagers hit by land stay still until their recorded tick passes; expired entries
            // are simply ignored.
            Long down = downUntil(c).get(v.func_110124_au());
            if (down != null && now < down) {
                v.func_70661_as().func_75499_g();
                continue;
            }
            double toOwner = v.func_70032_d(c.player);
            // Within three blocks of the goal a villager stops. Between 3 and 32 blocks from the
            // player it follows; at 32 or more, no new order is given and the existing path is
            // left alone.
            if (v.func_213303_ch().func_72436_e(goal) <= 9) {
                v.func_70661_as().func_75499_g();
            } else if (toOwner > 3 && toOwner < 32) {
                // Follow the player, faster when falling behind.
                v.func_70661_as().func_75497_a(c.player, toOwner > 8 ? 1.35D : 1.1D);
            } else if (toOwner <= 3) {
                v.func_70661_as().func_75499_g();
            }
        }
        if (!all) return;

        // The villagers are removed and their scratch list cleared, so on a later tick villagers()
        // finds none alive and spawns the next group.
        int group = c.data.func_74762_e(GROUP) + 1;
        c.data.func_74768_a(GROUP, group);
        for (ShinobiNpcEntity.CustomEntity v : villagers) v.func_70106_y();
        c.scratch.remove(S_VILLAGERS);

        int groups = BeamDrillHook.integer(c.params, "groups", 3);
        // Lines can be overridden per mission and step; the suffix is .hold after the last group
        // and .safe otherwise, with the built-in text as fallback.
        String key = "chronicle." + c.mission.id + "." + c.step.id
                + (group >= groups ? ".hold" : ".safe");
        String line = ChronicleHookAccess.hasText(key) ? ChronicleHookAccess.text(key, c.player)
                : (group >= groups ? "Everyone is out. Now hold the line."
                : "They're clear. Back for the next group.");
        c.player.func_146105_b(new StringTextComponent(line).func_240699_a_(TextFormatting.GOLD), false);
        ChronicleHookAccess.changed(c.player, "beast group safe");
    }

    // ---- the rampage --------------------------------------------------------

    private void start(ChronicleHooks.Context c, ServerWorld world, StoryBeastEntity beast,
                       List<ShinobiNpcEntity.CustomEntity> villagers,
                       @Nullable ShinobiNpcEntity.CustomEntity ally,
                       int group, int groups) {
        // Picks a target, leads it, turns the beast and starts its animation, records the pending
        // Strike, and schedules the next wind-up.
        long now = c.now();
        Entity target = c.player;
        // One roll serves both choices. In the hold with an ally, a roll under 0.35 targets the
        // ally; otherwise, with villagers present, a roll under 0.3 targets a random villager. For
        // example, a roll of 0.32 during the escort aims at the player.
        double roll = world.field_73012_v.nextDouble();
        // Sometimes aim at the ally (in the hold) or a villager instead of the player.
        if (group >= groups && ally != null && roll < 0.35) target = ally;
        else if (!villagers.isEmpty() && roll < 0.3)
            target = villagers.get(world.field_73012_v.nextInt(villagers.size()));
        // Aims ahead of the target by its horizontal motion times 18, so a moving target walks
        // into the blow; vertical motion is ignored.
        Vector3d lead = target.func_213303_ch().func_72441_c(target.func_213322_ci().field_72450_a * 18, 0,
                target.func_213322_ci().field_72449_c * 18);
        Vector3d at = ground(world, lead);
        // About 65% of blows are tail whips and the rest are ground slams.
        boolean tail = world.field_73012_v.nextDouble() < 0.65;

        beast.walkTo(null, 0);
        beast.face(at, tail);
        int clip = beast.play(tail ? "tail_whip" : "ground_slam");
        // The telegraph: dust at the landing spot; the blow lands after the
        // warning time, never sooner than WARN_TICKS.
        int warn = Math.max(WARN_TICKS, Math.min(clip - 6, tail ? 30 : 24));
        c.scratch.put(S_STRIKE, new Strike(at, now + warn, tail));
        GroundBursts.Request.at(world, at).profile(5).strength(1.4F)
                .bias(at.func_178788_d(beast.func_213303_ch())).privacy(beast).spawn();
        sound(c, beast.func_213303_ch(), SoundEvents.field_187596_cD, 3.0F, 0.5F);

        // Later groups make the beast faster and the hold faster still. For example, pace 80 after
        // one group gives 80 × 0.88 = 70, so the next wind-up comes 28 + 70 + 0..19 ticks after
        // this one for a slam, counted from now rather than from the landing.
        int pace = BeamDrillHook.integer(c.params, "pace", 80);
        double scale = group >= groups ? 0.6 : (1.0 - 0.12 * group);
        c.scratch.put(S_NEXT, now + warn + (long) (pace * scale) + world.field_73012_v.nextInt(20));
    }

    /**
     * The strike lands. Returns true when the player was slipped.
     */
    private boolean land(ChronicleHooks.Context c, ServerWorld world, StoryBeastEntity beast,
                         Strike strike, List<ShinobiNpcEntity.CustomEntity> villagers) {
        GroundBursts.Request.at(world, strike.at)
                .profile(0).strength(strike.tail ? 1.6F : 2.0F)
                .bias(strike.at.func_178788_d(beast.func_213303_ch())).privacy(beast)
                .shake(28, 0.6F, 12).spawn();
        sound(c, strike.at, SoundEvents.field_187539_bB, 1.6F, 0.6F);
        // Defaults to 0.2 of max health per blow.
        double hit = BeamDrillHook.number(c.params, "hit", 0.2);

        // Hurt the player and squad mates in this world near the landing spot.
        List<ServerPlayerEntity> players = new ArrayList<>();
        players.add(c.player);
        for (UUID id : ChronicleHookAccess.squad(c.player)) {
            ServerPlayerEntity p = world.func_73046_m().func_184103_al().func_177451_a(id);
            // Squad mates count only when online and in this world; the step's player is skipped
            // so it is not hit twice.
            if (p != null && p.field_70170_p == world && p != c.player) players.add(p);
        }
        for (ServerPlayerEntity p : players) {
            if (p.func_175149_v() || p.func_184812_l_()) continue;
            Vector3d d = p.func_213303_ch().func_178788_d(strike.at);
            // The hit area is a cylinder of radius STRIKE_RADIUS reaching 4 blocks above and below
            // the landing point.
            if (d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c > STRIKE_RADIUS * STRIKE_RADIUS
                    || Math.abs(d.field_72448_b) > 4) continue;
            // For example, 20 max health with hit 0.2 gives 4; a player at 5 health would fall to
            // 1, so they slip instead of taking damage. Only the step's own player can slip, so
            // squad mates always take the full blow.
            float amount = (float) (p.func_110138_aP() * hit);
            if (p == c.player && p.func_110143_aJ() - amount <= 1.0F) {
                // The slip: the blow would nearly kill the player.
                slip(c, world);
                return true;
            }
            p.func_70097_a(STRIKE, amount);
            throwBack(p, strike.at, 1.1D);
        }
        long now = c.now();
        for (ShinobiNpcEntity.CustomEntity v : villagers) {
            Vector3d d = v.func_213303_ch().func_178788_d(strike.at);
            if (d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c > STRIKE_RADIUS * STRIKE_RADIUS) continue;
            throwBack(v, strike.at, 0.8D);
            // Villagers in the radius are thrown back and held still for 40 ticks through the
            // knockdown map that escort reads.
            downUntil(c).put(v.func_110124_au(), now + 40L);
        }
        return false;
    }

    /**
     * Resets after a near-fatal blow: counts the slip, clears the hold time and
     * the current villagers, and sends the player back to the lane start.
     */
    private void slip(ChronicleHooks.Context c, ServerWorld world) {
        c.data.func_74768_a(SLIPS, c.data.func_74762_e(SLIPS) + 1);
        c.data.func_74768_a(HOLD, 0);
        // Looks the villagers up again instead of using the list land received.
        List<ShinobiNpcEntity.CustomEntity> villagers = liveVillagers(c, world);
        for (ShinobiNpcEntity.CustomEntity v : villagers) v.func_70106_y();
        c.scratch.remove(S_VILLAGERS);
        c.scratch.remove(S_STRIKE);
        // Dropping the pending strike keeps a blow from landing after the teleport, and the next
        // wind-up waits 80 ticks.
        c.scratch.put(S_NEXT, c.now() + 80L);
        // Back to the lane start.
        if (c.point != null)
            c.player.field_71135_a.func_147364_a(c.point.x + 0.5, c.point.y, c.point.z + 0.5,
                    c.player.field_70177_z, c.player.field_70125_A);
        // Heal to at least 60% of max health.
        c.player.func_70606_j(Math.max(c.player.func_110143_aJ(), c.player.func_110138_aP() * 0.6F));
        c.player.field_70143_R = 0;
        String key = "chronicle." + c.mission.id + "." + c.step.id + ".slip";
        String line = ChronicleHookAccess.hasText(key) ? ChronicleHookAccess.text(key, c.player)
                : "The memory slips. Again, from the start of the lane.";
        c.player.func_146105_b(new StringTextComponent(line).func_240699_a_(TextFormatting.RED), false);
        ChronicleHookAccess.changed(c.player, "beast slip");
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context c) {
        int groups = BeamDrillHook.integer(c.params, "groups", 3);
        int group = c.data.func_74762_e(GROUP);
        if (group < groups)
            return "Villagers led out: " + group + "/" + groups + " groups \u00b7 watch for the cracks";
        int hold = 20 * BeamDrillHook.integer(c.params, "hold_seconds", 30);
        return "Hold the line: " + Math.max(0, (hold - c.data.func_74762_e(HOLD)) / 20) + "s";
    }

    @Override
    public void end(ChronicleHooks.Context c) {
        if (c.player.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) c.player.field_70170_p;
            for (ShinobiNpcEntity.CustomEntity v : liveVillagers(c, world)) v.func_70106_y();
            Entity ally = entity(world, c.scratch.get(S_ALLY));
            if (ally != null) ally.func_70106_y();
            Entity beast = entity(world, c.scratch.get(S_BEAST));
            if (beast instanceof StoryBeastEntity) {
                StoryBeastEntity b = (StoryBeastEntity) beast;
                b.walkTo(null, 0);
                // A last roar unless an animation is still playing.
                if (!b.busy()) b.play("long_roar");
                b.beginStop(BeamDrillHook.integer(c.params, "linger_ticks", 400));
            }
        }
        c.scratch.remove(S_BEAST);
        c.scratch.remove(S_VILLAGERS);
        c.scratch.remove(S_ALLY);
        c.scratch.remove(S_STRIKE);
        c.scratch.remove(S_NEXT);
        c.scratch.remove(S_DOWN);
        c.scratch.remove("hold_last");
    }

    @Override
    public void autopilot(ChronicleHooks.Context c) {
        if (!(c.player.field_70170_p instanceof ServerWorld)) return;
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        ChronicleSites.Point safe = c.place(BeamDrillHook.string(c.params, "safe"));
        if (safe == null) return;
        List<ShinobiNpcEntity.CustomEntity> villagers = liveVillagers(c, world);
        // The start tick is stored in c.data rather than scratch, so it is set only once.
        if (!c.data.func_74764_b("autopilot_start")) c.data.func_74772_a("autopilot_start", c.now());
        // Let the scene run for four seconds first.
        if (c.now() - c.data.func_74763_f("autopilot_start") < 80) return;
        // Act only every two seconds.
        if (c.now() % 40 != 0) return;
        // An empty list also occurs between groups; the player is moved only when every group is
        // out and they are more than 8 blocks from the ally, and then lands 4 blocks toward -x of
        // it.
        if (villagers.isEmpty()) {
            // Hold phase: stay within range of the ally.
            Entity ally = entity(world, c.scratch.get(S_ALLY));
            if (ally != null && c.data.func_74762_e(GROUP) >= BeamDrillHook.integer(c.params, "groups", 3)
                    && c.player.func_70032_d(ally) > 8)
                c.player.field_71135_a.func_147364_a(ally.func_226277_ct_() - 4, ally.func_226278_cu_(),
                        ally.func_226281_cx_(), c.player.field_70177_z, c.player.field_70125_A);
            return;
        }
        // Move the group and the player to the safe point.
        for (ShinobiNpcEntity.CustomEntity v : villagers)
            v.func_70634_a(safe.x + 0.5 + world.field_73012_v.nextGaussian(), safe.y,
                    safe.z + 0.5 + world.field_73012_v.nextGaussian());
        c.player.field_71135_a.func_147364_a(safe.x + 0.5, safe.y, safe.z + 0.5,
                c.player.field_70177_z, c.player.field_70125_A);
    }

    // ---- engine -------------------------------------------------------------

    @Nullable
    private StoryBeastEntity beast(ChronicleHooks.Context c, ServerWorld world) {
        Entity live = entity(world, c.scratch.get(S_BEAST));
        if (live instanceof StoryBeastEntity && live.func_70089_S()) return (StoryBeastEntity) live;
        ChronicleSites.Point at = c.place(BeamDrillHook.string(c.params, "beast_at"));
        if (at == null) return null;
        StoryBeastEntity beast = new StoryBeastEntity(StoryBeastEntities.BEAST, world);
        // Spawn on the ground, facing the player.
        Vector3d feet = ground(world, new Vector3d(at.x + 0.5, at.y, at.z + 0.5));
        Vector3d toward = c.player.func_213303_ch().func_178788_d(feet);
        // atan2(-dx, dz) converts the direction toward the player into a yaw; for example, a
        // player due +z gives 0 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.field_72450_a, toward.field_72449_c));
        beast.configure(BeamDrillHook.integer(c.params, "tails", 8),
                c.player.func_110124_au(), ChronicleHookAccess.squad(c.player), feet, yaw);
        // If the world refuses the entity, scratch is left unchanged and the next tick tries
        // again.
        if (!world.func_217376_c(beast)) return null;
        c.scratch.put(S_BEAST, beast.func_110124_au());
        // The first blow comes after five seconds.
        c.scratch.put(S_NEXT, c.now() + 100L);
        beast.play("long_roar");
        // The roar plays only when that sound is registered.
        SoundEvent roar = IceeramenModElements.sounds.get(ROAR);
        if (roar != null) sound(c, feet, roar, 4.0F, 1.0F);
        return beast;
    }

    /**
     * Returns the live group when any member is alive; otherwise, if the lane start is known,
     * spawns per_group villagers there. A group whose members all died is therefore replaced at
     * the same group index.
     */
    private List<ShinobiNpcEntity.CustomEntity> villagers(ChronicleHooks.Context c, ServerWorld world) {
        List<ShinobiNpcEntity.CustomEntity> live = liveVillagers(c, world);
        int want = BeamDrillHook.integer(c.params, "per_group", 2);
        if (!live.isEmpty() || c.point == null) return live;
        // Spawn the next group at the lane start.
        JsonObject villager = BeamDrillHook.object(c.params, "villager");
        String template = BeamDrillHook.string(villager, "template");
        String name = BeamDrillHook.string(villager, "name");
        List<String> skins = new ArrayList<>();
        // A top-level skins list takes precedence over villager.skin.
        JsonElement list = c.params.get("skins");
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) skins.add(e.getAsString());
        else if (BeamDrillHook.string(villager, "skin") != null)
            skins.add(BeamDrillHook.string(villager, "skin"));
        int group = c.data.func_74762_e(GROUP);
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < want; i++) {
            // Skins rotate across groups. For example, with three skins and two per group, group 1
            // uses indices 2 and 0.
            String skin = skins.isEmpty() ? null : skins.get((group * want + i) % skins.size());
            ShinobiNpcEntity.CustomEntity v = ChronicleHookAccess.spawnCompanion(c, template,
                    new BlockPos(c.point.x, c.point.y, c.point.z), name, skin,
                    Math.max(1, ProgressionSystem.getLevel(c.player) - 10));
            if (v != null) {
                ids.add(v.func_110124_au());
                live.add(v);
            }
        }
        // The list is stored even when every spawn failed; the next tick then finds no live
        // villager and tries again, and the message is sent only when something spawned.
        c.scratch.put(S_VILLAGERS, ids);
        if (!live.isEmpty()) {
            String key = "chronicle." + c.mission.id + "." + c.step.id + ".group";
            String line = ChronicleHookAccess.hasText(key) ? ChronicleHookAccess.text(key, c.player)
                    : "Villagers are waiting in the lane. Lead them out.";
            c.player.func_146105_b(new StringTextComponent(line + " (" + (group + 1) + "/"
                    + BeamDrillHook.integer(c.params, "groups", 3) + ")")
                    .func_240699_a_(TextFormatting.YELLOW), false);
            ChronicleHookAccess.changed(c.player, "beast group");
        }
        return live;
    }

    /**
     * Resolves the stored UUIDs and keeps only living custom NPCs; the stored list itself is not
     * pruned.
     */
    private List<ShinobiNpcEntity.CustomEntity> liveVillagers(ChronicleHooks.Context c, ServerWorld world) {
        List<ShinobiNpcEntity.CustomEntity> live = new ArrayList<>();
        Object ids = c.scratch.get(S_VILLAGERS);
        if (!(ids instanceof List)) return live;
        for (UUID id : (List<UUID>) ids) {
            Entity e = world.func_217461_a(id);
            if (e instanceof ShinobiNpcEntity.CustomEntity && e.func_70089_S())
                live.add((ShinobiNpcEntity.CustomEntity) e);
        }
        return live;
    }

    @Nullable
    private ShinobiNpcEntity.CustomEntity ally(ChronicleHooks.Context c, ServerWorld world,
                                                StoryBeastEntity beast) {
        JsonObject spec = BeamDrillHook.object(c.params, "ally");
        if (spec == null) return null;
        Entity live = entity(world, c.scratch.get(S_ALLY));
        if (live instanceof ShinobiNpcEntity.CustomEntity && live.func_70089_S())
            return (ShinobiNpcEntity.CustomEntity) live;
        ChronicleSites.Point at = c.place(BeamDrillHook.string(c.params, "ally_at"));
        if (at == null) return null;
        ShinobiNpcEntity.CustomEntity ally = ChronicleHookAccess.spawnContact(c,
                BeamDrillHook.string(spec, "template"), new BlockPos(at.x, at.y, at.z),
                BeamDrillHook.string(spec, "name"), BeamDrillHook.string(spec, "skin"),
                Math.max(1, ProgressionSystem.getLevel(c.player)));
        if (ally == null) return null;
        // The ally faces the beast.
        Vector3d toward = beast.func_213303_ch().func_178788_d(ally.func_213303_ch());
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.field_72450_a, toward.field_72449_c));
        // Setting all three yaw fields makes body and head face the beast together.
        ally.field_70177_z = ally.field_70759_as = ally.field_70761_aq = yaw;
        c.scratch.put(S_ALLY, ally.func_110124_au());
        SoundEvent roar = IceeramenModElements.sounds.get(ROAR);
        // The same roar as at beast spawn, played lower, at the beast's position.
        if (roar != null) sound(c, beast.func_213303_ch(), roar, 4.0F, 0.85F);
        return ally;
    }

    /**
     * When no next-strike tick is stored yet, one is set 100 ticks ahead and saved, so repeated
     * calls return the same fixed value.
     */
    private static long nextStrike(ChronicleHooks.Context c) {
        Object at = c.scratch.get(S_NEXT);
        if (at instanceof Long) return (Long) at;
        long now = c.now() + 100L;
        c.scratch.put(S_NEXT, now);
        return now;
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Long> downUntil(ChronicleHooks.Context c) {
        Object o = c.scratch.get(S_DOWN);
        if (o instanceof Map) return (Map<UUID, Long>) o;
        Map<UUID, Long> m = new HashMap<>();
        c.scratch.put(S_DOWN, m);
        return m;
    }

    @Nullable
    private static Entity entity(ServerWorld world, @Nullable Object id) {
        return id instanceof UUID ? world.func_217461_a((UUID) id) : null;
    }

    /**
     * Snaps a point to the surface, unless the surface is more than six blocks
     * from it; then the point keeps its own (floored) height.
     */
    private static Vector3d ground(ServerWorld world, Vector3d at) {
        int x = MathHelper.func_76128_c(at.field_72450_a);
        int z = MathHelper.func_76128_c(at.field_72449_c);
        int top = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
        double y = Math.abs(top - at.field_72448_b) > 6 ? Math.floor(at.field_72448_b) : top;
        return new Vector3d(at.field_72450_a, y, at.field_72449_c);
    }

    /** Knocks an entity away from a point, with a little lift. */
    private static void throwBack(Entity entity, Vector3d from, double strength) {
        Vector3d d = entity.func_213303_ch().func_178788_d(from);
        double flat = Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c);
        Vector3d dir = flat < 0.001 ? new Vector3d(1, 0, 0)
                : new Vector3d(d.field_72450_a / flat, 0, d.field_72449_c / flat);
        entity.func_213293_j(dir.field_72450_a * strength, 0.45D, dir.field_72449_c * strength);
        entity.field_70133_I = true;
    }

    /** Plays a sound to the player and their squad mates in the same world. */
    private static void sound(ChronicleHooks.Context c, Vector3d at, SoundEvent sound,
                              float volume, float pitch) {
        ServerWorld world = (ServerWorld) c.player.field_70170_p;
        List<ServerPlayerEntity> hear = new ArrayList<>();
        hear.add(c.player);
        for (UUID id : ChronicleHookAccess.squad(c.player)) {
            ServerPlayerEntity p = world.func_73046_m().func_184103_al().func_177451_a(id);
            if (p != null && p.field_70170_p == world && p != c.player) hear.add(p);
        }
        for (ServerPlayerEntity p : hear)
            p.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    sound, SoundCategory.HOSTILE,
                    at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
    }

    /**
     * A missing key passes. A non-number gets one message; otherwise a fractional or out-of-bounds
     * value gets another, so 2.5 fails while 3.0 passes.
     */
    private static void range(JsonObject p, String key, int min, int max, List<String> out) {
        if (!p.has(key)) return;
        JsonElement e = p.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            out.add(key + " must be a number");
            return;
        }
        if (e.getAsDouble() != Math.rint(e.getAsDouble())
                || e.getAsDouble() < min || e.getAsDouble() > max)
            out.add(key + " must be a whole number " + min + "-" + max);
    }
}
