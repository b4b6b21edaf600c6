/*
 * Runs an explosive-tag practice lesson. On the first tick it hands the player a stack of tags. On
 * each later tick it records the player's live tags inside the target radius, with their age and
 * detonate tick, in a scratch map, and counts a tag as a blast once it vanishes if it was last
 * seen within 12 ticks of detonating. The blast count, the given flag, the top-up count and the
 * last autopilot throw time are kept in step data, while the tracked map lives in scratch and is
 * dropped by end. tick and autopilot share the target lookup and the tracked map, and autopilot
 * acts only after tick has handed out tags.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.ExplosiveTagItems;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntity;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSites;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * tag_practice(tag) — hand the player explosive tags and count the ones the
 * player throws near the target that go off there. Players who run out get a
 * limited number of extra tags.
 *
 * Params: target (a site or site#anchor; blank = the step's own point),
 * count (blasts needed, default 3), tags (starting stack, default 4),
 * radius (how close to the target a tag must land, default 4).
 */
public final class TagPracticeHook implements ChronicleHooks.Hook {
    public static final String ID = "tag_practice";

    static final String GIVEN = "given";
    static final String BLASTS = "blasts";
    static final String TOP_UPS = "top_ups";
    /**
     * Holds the time of the last autopilot throw, which autopilot compares with ctx.now() to keep
     * throws at least 50 ticks apart.
     */
    static final String LAST_THROW = "autopilot_throw";
    /** Live tags seen this lesson: entity id -> {age when last seen, detonate tick}. */
    static final String TRACKED = "tag_practice.tracked";
    /**
     * After six single-tag refills, a player who uses up every tag gets no more from this step.
     */
    static final int MAX_TOP_UPS = 6;

    private static final String[] PARAMS = {"target", "count", "tags", "radius"};

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : params.entrySet()) {
            boolean known = false;
            // Checks the key against each of the four known names; known stays true once any of
            // them matches.
            for (String k : PARAMS) known |= k.equals(e.getKey());
            if (!known) problems.add("unknown parameter " + e.getKey());
        }
        // A target that is present but not a string, or is blank, is rejected, because string
        // returns null in both cases.
        if (params.has("target") && string(params, "target") == null)
            problems.add("target must be a site or site#anchor");
        range(params, "count", 1, 10, problems);
        range(params, "tags", 1, 16, problems);
        range(params, "radius", 2, 12, problems);
        return problems;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context ctx) {
        ServerPlayerEntity player = ctx.player;
        int needed = integer(ctx.params, "count", 3);
        // The stored count is checked before anything else, so a finished lesson neither hands out
        // tags nor scans again.
        int blasts = ctx.data.func_74762_e(BLASTS);
        if (blasts >= needed) return "+";

        Item tag = ExplosiveTagItems.EXPLOSIVE_TAG;
        // Without the tag item nothing can be given or counted, so the step just keeps waiting.
        if (tag == null) return null;

        if (!ctx.data.func_74767_n(GIVEN)) {
            // The flag is set before the tags are given, so the starting stack is handed over once
            // per step.
            ctx.data.func_74757_a(GIVEN, true);
            give(player, tag, integer(ctx.params, "tags", 4));
        }

        ChronicleSites.Point anchor = target(ctx);
        if (anchor == null) return null;
        Map<Integer, int[]> tracked = tracked(ctx);
        // The radius is read as a whole number and then widened; the box below adds an extra -4/+5
        // blocks of vertical reach.
        double radius = integer(ctx.params, "radius", 4);

        // Only the player's own live tags within the radius of the target are recorded.
        AxisAlignedBB area = new AxisAlignedBB(
                anchor.x + 0.5 - radius, anchor.y - 4, anchor.z + 0.5 - radius,
                anchor.x + 0.5 + radius, anchor.y + 5, anchor.z + 0.5 + radius);
        for (ExplosiveTagEntity live : player.field_70170_p.func_175647_a(ExplosiveTagEntity.class, area,
                t -> t.func_70089_S() && t.isOwnedBy(player))) {
            double dx = live.func_226277_ct_() - (anchor.x + 0.5);
            double dz = live.func_226281_cx_() - (anchor.z + 0.5);
            // The box is square, and this check drops the tags in its corners: with radius 4, a
            // tag 3 blocks off on both x and z gives 9+9=18, which is more than 16, so it is
            // skipped.
            if (dx * dx + dz * dz > radius * radius) continue;
            // Writing the entry again each tick keeps the last-seen age current; keying by entity
            // id means one tag is never counted twice.
            tracked.put(live.func_145782_y(), new int[]{live.field_70173_aa, live.getDetonateTick()});
        }

        // Which of the tracked tags are gone now? One last seen close to its
        // detonate tick counts as a blast; one that vanished earlier does not.
        int detonations = ctx.data.func_74762_e(BLASTS);
        for (Iterator<Map.Entry<Integer, int[]>> it = tracked.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, int[]> e = it.next();
            Entity found = player.field_70170_p.func_73045_a(e.getKey());
            // A tag still alive anywhere in the world stays tracked, even after it has left the
            // area.
            if (found instanceof ExplosiveTagEntity && found.func_70089_S()) continue;
            it.remove();
            int[] life = e.getValue();
            // For example, with a detonate tick of 60, a tag last seen at age 50 counts, since 50
            // ≥ 48, but one last seen at age 40 does not.
            if (life[0] >= life[1] - 12) detonations++;
        }

        // The count is written and shown only when it changes, so the status line is not resent
        // every tick; the min shows 4 blasts against 3 needed as 3/3.
        if (detonations != ctx.data.func_74762_e(BLASTS)) {
            ctx.data.func_74768_a(BLASTS, detonations);
            player.func_146105_b(new StringTextComponent(
                    "Tags set off at the rubble: " + Math.min(detonations, needed) + "/" + needed)
                    .func_240699_a_(TextFormatting.GOLD), true);
        }
        // The count is checked again here so the lesson completes on the same tick the last blast
        // is seen.
        if (detonations >= needed) return "+";

        // Out of tags with none in flight: hand over another one, up to
        // MAX_TOP_UPS times per lesson.
        if (tracked.isEmpty() && player.field_71071_by.func_213901_a(tag) <= 0
                && ctx.data.func_74762_e(TOP_UPS) < MAX_TOP_UPS) {
            // The counter is raised before the tag is given, so the cap holds even if giving fails
            // partway.
            ctx.data.func_74768_a(TOP_UPS, ctx.data.func_74762_e(TOP_UPS) + 1);
            give(player, tag, 1);
            player.func_146105_b(new StringTextComponent(
                    "Gari tosses you another practice tag.").func_240699_a_(TextFormatting.GRAY), false);
        }
        return null;
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context ctx) {
        int needed = integer(ctx.params, "count", 3);
        // Reads only the stored count, with the same clamp that tick uses in its message.
        return "Tags set off at the rubble: " + Math.min(ctx.data.func_74762_e(BLASTS), needed) + "/" + needed;
    }

    @Override
    public void end(ChronicleHooks.Context ctx) {
        // Dropping the scratch map keeps stale entity ids out of a later lesson; the counters in
        // step data are left as they are.
        ctx.scratch.remove(TRACKED);
    }

    // ---- Autopilot: throw the tag the normal way ----------------------------------

    @Override
    public void autopilot(ChronicleHooks.Context ctx) {
        ChronicleSites.Point anchor = target(ctx);
        Item tag = ExplosiveTagItems.EXPLOSIVE_TAG;
        // Waiting for the given flag means autopilot never throws before tick has handed out the
        // starting tags.
        if (anchor == null || tag == null || !ctx.data.func_74767_n(GIVEN)) return;
        // A thrown tag still live must be gone before the next one is thrown.
        if (!tracked(ctx).isEmpty()) return;
        // For example, after a throw at tick 1000, the next one comes at tick 1050 at the
        // earliest.
        if (ctx.now() - ctx.data.func_74763_f(LAST_THROW) < 50) return;

        ServerPlayerEntity player = ctx.player;
        // Aim at the centre of the target block, just above its surface.
        Vector3d mark = new Vector3d(anchor.x + 0.5, anchor.y + 0.012, anchor.z + 0.5);
        // If the throw fails, neither the time nor the inventory changes, so the next autopilot
        // call simply tries again.
        if (!ExplosiveTagEntities.throwPlayerTag(player, mark, false)) return;

        ctx.data.func_74772_a(LAST_THROW, ctx.now());
        // Goes through the slots in order and takes one tag from the first stack of the tag item
        // only.
        for (int slot = 0; slot < player.field_71071_by.func_70302_i_(); slot++) {
            ItemStack held = player.field_71071_by.func_70301_a(slot);
            if (held.func_77973_b() == tag) {
                held.func_190918_g(1);
                break;
            }
        }
    }

    @Nullable
    private static ChronicleSites.Point target(ChronicleHooks.Context ctx) {
        String anchor = string(ctx.params, "target");
        // A missing or blank target falls back to the step's own point; if place returns null,
        // tick and autopilot both wait.
        return anchor == null ? ctx.point : ctx.place(anchor);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, int[]> tracked(ChronicleHooks.Context ctx) {
        Object scratch = ctx.scratch.get(TRACKED);
        if (scratch instanceof Map) return (Map<Integer, int[]>) scratch;
        Map<Integer, int[]> fresh = new HashMap<>();
        ctx.scratch.put(TRACKED, fresh);
        return fresh;
    }

    private static void give(ServerPlayerEntity player, Item tag, int count) {
        // A count of zero or less still gives one tag.
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(tag, Math.max(1, count)));
    }

    // ---- json shape helpers ---------------------------------------------------------

    @Nullable
    private static String string(JsonObject p, String key) {
        JsonElement e = p == null ? null : p.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        // Trims the text, so a value of only spaces is treated the same as an absent one.
        String s = e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    private static int integer(JsonObject p, String key, int fallback) {
        JsonElement e = p == null ? null : p.get(key);
        // A value that is absent or not a number yields the fallback, which is how the defaults of
        // 3, 4 and 4 apply.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return fallback;
        return e.getAsInt();
    }

    private static void range(JsonObject p, String key, int lo, int hi, List<String> problems) {
        if (!p.has(key)) return;
        JsonElement e = p.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            problems.add(key + " must be a number");
            return;
        }
        double v = e.getAsDouble();
        // The rint comparison rejects fractions: 3.5 fails, while 3.0 passes if it is within the
        // bounds.
        if (v != Math.rint(v) || v < lo || v > hi)
            problems.add(key + " must be a whole number " + lo + "-" + hi);
    }
}
