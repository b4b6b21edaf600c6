/*
 * Runs a story-mission step that teaches the clan or kekkei-genkai moves named in the step's
 * "moves" parameter. validate and every hook method read that list through moves(). tick keeps
 * three boolean flags in the step's data (UNLOCKED, WAITING, GRANTED): it unlocks the chapter and
 * messages the player once, then retries the chapter-granted moves on each tick until none is
 * waiting. progress uses the WAITING flag that tick sets and rebuilds the same reasons through
 * waitReasons. autopilot grants unlocks and calls stagePrerequisite, which recursively unlocks
 * prerequisite nodes.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleClanLines;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code clan_move} (and its kekkei-genkai flavour {@code kg_move}): on first tick the hook unlocks
 * the mission's chapter in the Jutsu tree and tells the player which of the 1-4 named moves can now
 * be learned. Moves the chapter grants itself are completed directly; while any of them can't be
 * completed yet the step waits and reports why.
 *
 * <p>{@link #autopilot} is the dev-mode fast path: it grants the line's identity unlocks and the
 * moves' unlocks, and stages their prerequisite nodes.</p>
 *
 * <p>Params: {@code {"moves": ["kumo.ken.shiranui_no_jutsu"]}}.</p>
 */
public final class ClanMoveHook implements ChronicleHooks.Hook {
    public static final String ID = "clan_move";
    public static final String KG_ID = "kg_move";
    private static final Logger LOGGER = LogManager.getLogger("iceeramen/clan_move");
    /**
     * The only key validate accepts in the params object.
     */
    static final String PARAM = "moves";
    /**
     * Keys of the boolean flags kept in the step's data; once set, tick never clears them.
     */
    static final String GRANTED = "granted";
    static final String UNLOCKED = "unlocked";
    static final String WAITING = "waiting";
    /**
     * Packed colour int passed with each toast sent through the four-argument toast.
     */
    private static final int TOAST_COLOR = -2056128;

    /**
     * Chooses the wording of validate's "needs" message and is passed to moveProblem. kekkeiGenkai
     * falls back to it only when the mission has no clan line.
     */
    private final ChronicleClanLines.LineKind kind;

    public ClanMoveHook() {
        this(ChronicleClanLines.LineKind.CLAN);
    }

    public ClanMoveHook(ChronicleClanLines.LineKind kind) {
        // A null kind falls back to CLAN, so kind is never null.
        this.kind = kind == null ? ChronicleClanLines.LineKind.CLAN : kind;
    }

    @Override
    public List<String> validate(JsonObject params) {
        List<String> problems = new ArrayList<>();
        // Any key other than "moves" is reported, e.g. {"moves":["a"],"move":"b"} adds "unknown
        // parameter move".
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            if (!PARAM.equals(entry.getKey())) problems.add("unknown parameter " + entry.getKey());
        }
        List<String> moves = moves(params);
        // A null list covers a missing or non-array value, a size outside 1-4, a non-string, blank
        // or duplicate entry. The method returns here because the per-move checks need a list.
        if (moves == null) {
            problems.add("needs \"moves\": 1-4 " + (kind == ChronicleClanLines.LineKind.KEKKEI_GENKAI
                    ? "kekkei genkai (advanced_release)" : "clan") + " move node ids");
            return problems;
        }
        for (String move : moves) {
            // The node may be null for an unknown id; moveProblem receives both the raw id and the
            // resolved node.
            String problem = ChronicleClanLines.moveProblem(move, ChronicleClanLines.node(move), kind);
            if (problem != null) problems.add(problem);
        }
        return problems;
    }

    /** Runs on credit as well. */
    @Override public boolean runsOnCredit() {
        return true;
    }

    @Override
    @Nullable
    public String tick(ChronicleHooks.Context c) {
        // After GRANTED the step finishes at once without touching the Jutsu tree again.
        if (c.data.func_74767_n(GRANTED)) return "+";
        List<String> moves = moves(c.params);
        // Invalid params finish the step rather than leaving it waiting for ever.
        if (moves == null) return "+";
        ServerPlayerEntity player = c.player;
        boolean online = player.field_71135_a != null; // no connection: no chat lines or toasts
        if (!c.data.func_74767_n(UNLOCKED)) {
            // First tick: unlock the chapter and tell the player once.
            ChronicleClanLines.unlockChapter(player, c.mission.id);
            ChronicleClanLines.refreshSeals(player);
            // The flag is set even when the player is offline, so in that case the unlock message
            // is never sent.
            c.data.func_74757_a(UNLOCKED, true);
            if (online) tellUnlocked(player, moves, kekkeiGenkai(c.mission.id));
        }

        List<String> learned = new ArrayList<>();
        List<String> waiting = new ArrayList<>();
        for (String move : moves) {
            JutsuTreeNode node = ChronicleClanLines.node(move);
            // Moves the chapter does not grant are skipped here; tellUnlocked announces them for
            // the player to buy.
            if (!ChronicleClanLines.grantedByChapter(node)) continue;
            try {
                // True adds the move to learned. False on a node that is still locked adds it to
                // waiting. False on an unlocked node counts as already done and adds it to neither
                // list.
                if (JutsuTreeSystem.completeMissionNode(player, node.getId())) {
                    learned.add(node.getDisplayName());
                } else if (!JutsuTreeSystem.isNodeUnlocked(player, node)) {
                    waiting.add(move);
                }
            } catch (RuntimeException broken) {
                // A failing move keeps the step waiting instead of breaking the tick.
                LOGGER.error("Chronicle {}.{}: clan move {} could not be completed",
                        c.mission.id, c.step.id, move, broken);
                waiting.add(move);
            }
        }
        if (!learned.isEmpty() && online) {
            // One snapshot request per tick, however many moves were learned.
            IceeMenuSnapshotScheduler.request(player, false, "clan chapter move");
            for (String name : learned) {
                player.func_146105_b(new StringTextComponent("Clan technique learned: ")
                        .func_240699_a_(TextFormatting.GOLD).func_230529_a_(new StringTextComponent(name)
                                .func_240699_a_(TextFormatting.YELLOW)).func_230529_a_(new StringTextComponent(
                                        " (Progression > Clan; put it on your combat bar in Loadout)")
                                .func_240699_a_(TextFormatting.GRAY)), false);
                toast(player, name, "Clan technique learned");
            }
        }
        if (!waiting.isEmpty()) {
            // Later ticks still retry the waiting moves and return null, but they skip this block.
            if (!c.data.func_74767_n(WAITING)) {
                // The reasons are logged and told only once; progress() keeps showing them.
                c.data.func_74757_a(WAITING, true);
                List<String> reasons = waitReasons(c.player, waiting);
                LOGGER.info("Chronicle {}.{}: {} can't learn {} yet ({}); the step waits.",
                        c.mission.id, c.step.id, c.player.func_146103_bH() == null
                                ? "?" : c.player.func_195047_I_(), waiting, reasons);
                if (online && !reasons.isEmpty()) {
                    player.func_146105_b(new StringTextComponent(String.join("; ", reasons))
                            .func_240699_a_(TextFormatting.GOLD), false);
                }
            }
            // Null keeps the step open; "+" ends it.
            return null;
        }
        // Reached only when no move is waiting. The flag makes later tick, progress and autopilot
        // calls return early.
        c.data.func_74757_a(GRANTED, true);
        return "+";
    }

    @Override
    @Nullable
    public String progress(ChronicleHooks.Context c) {
        // Reports only between the first waiting tick and completion.
        if (c.data.func_74767_n(GRANTED) || !c.data.func_74767_n(WAITING)) return null;
        List<String> moves = moves(c.params);
        // Recomputed from all moves on each call. waitReasons skips unlocked moves, so the text
        // shrinks as moves complete.
        List<String> reasons = moves == null ? new ArrayList<>() : waitReasons(c.player, moves);
        return reasons.isEmpty() ? null : String.join("; ", reasons);
    }

    // ---------------------------------------------------------------- autopilot

    @Override
    public void autopilot(ChronicleHooks.Context c) {
        // A granted step needs nothing staged.
        if (c.data.func_74767_n(GRANTED)) return;
        ChronicleClanLines.Line line = ChronicleClanLines.lineForMission(c.mission.id);
        if (line != null) {
            // Identity unlocks are granted even when the moves list turns out to be invalid below.
            for (String unlock : line.identity) ShinobiUnlockService.grantUnlock(c.player, unlock);
        }
        List<String> moves = moves(c.params);
        if (moves == null) return;

        // Kekkei-genkai branch: it grants only required unlocks and stages prerequisites for every
        // resolved move, with no grantedByChapter check. It never completes the move itself.
        if (line != null && line.kekkeiGenkai()) {
            // Nodes that belong to the line's own chapters are not staged as prerequisites.
            Set<String> own = new HashSet<>();
            // Collects the registry ids of every node resolved from the line's chapters, so they
            // can be compared with prerequisite ids.
            for (List<String> chapter : line.chapters().values()) {
                for (String id : chapter) {
                    JutsuTreeNode entry = ChronicleClanLines.node(id);
                    if (entry != null) own.add(entry.getId());
                }
            }
            for (String move : moves) {
                JutsuTreeNode node = ChronicleClanLines.node(move);
                if (node == null) continue;
                for (String unlock : node.getRequiredUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
                for (String prereq : node.getPrerequisiteNodeIds()) {
                    if (own.contains(prereq)) continue;
                    stagePrerequisite(c, prereq, 0);
                }
            }
            return;
        }

        // Clan branch: only chapter-granted moves are prepared. The move itself is left for tick
        // to complete.
        for (String move : moves) {
            JutsuTreeNode node = ChronicleClanLines.node(move);
            if (!ChronicleClanLines.grantedByChapter(node)) continue;
            for (String unlock : node.getOwnerUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
            for (String unlock : node.getRequiredUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
            for (String prereq : node.getPrerequisiteNodeIds()) stagePrerequisite(c, prereq, 0);
        }
    }

    /**
     * Unlocks a prerequisite node for the autopilot, its own prerequisites first (at most 8 levels
     * deep), after granting the node's owner and required unlocks.
     */
    private static void stagePrerequisite(ChronicleHooks.Context c, String nodeId, int depth) {
        JutsuTreeNode node = JutsuTreeRegistry.get(nodeId);
        // Unknown or visual-only ids are not staged and their prerequisites are not followed.
        if (node == null || node.isVisualOnly()) return;
        // depth starts at 0 for a direct prerequisite. Depth 8 is still staged and depth 9 stops,
        // so a chain of twelve stages its first nine links. Returning on an already unlocked node
        // also stops repeat work when prerequisites are shared.
        if (depth > 8 || JutsuTreeSystem.isNodeUnlocked(c.player, node)) return;
        // Prerequisites go first, so this node's completion finds them unlocked.
        for (String before : node.getPrerequisiteNodeIds()) stagePrerequisite(c, before, depth + 1);
        for (String unlock : node.getOwnerUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
        for (String unlock : node.getRequiredUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
        try {
            // Chooses how the node is unlocked: completed as a mission node, completed as an
            // acquisition with its completion unlocks granted first, or unlocked directly.
            if (node.isClanMissionAcquired()) {
                JutsuTreeSystem.completeMissionNode(c.player, node.getId());
            } else if (node.isExternalProgressionAcquired()) {
                for (String unlock : node.getCompletionUnlocks()) ShinobiUnlockService.grantUnlock(c.player, unlock);
                JutsuTreeSystem.completeAcquisitionNode(c.player, node.getId(), false);
            } else {
                JutsuTreeSystem.unlockNode(c.player, node.getId(), false);
            }
            LOGGER.info("Chronicle autopilot {}: staged {} for the tester", c.mission.id, node.getId());
        } catch (RuntimeException e) {
            LOGGER.warn("Chronicle autopilot {}: could not stage {}: {}", c.mission.id, node.getId(), e.getMessage());
        }
    }

    // ---------------------------------------------------------------- messaging

    private boolean kekkeiGenkai(String missionId) {
        ChronicleClanLines.Line line = ChronicleClanLines.lineForMission(missionId);
        // The line's own flag wins; kind decides only for missions without a line.
        return line != null ? line.kekkeiGenkai() : kind == ChronicleClanLines.LineKind.KEKKEI_GENKAI;
    }

    /** Tells the player which moves the chapter made learnable in the Jutsu tree. */
    private static void tellUnlocked(ServerPlayerEntity player, List<String> moves, boolean kekkeiGenkai) {
        boolean any = false;
        for (String move : moves) {
            JutsuTreeNode node = ChronicleClanLines.node(move);
            // Unknown and chapter-granted moves are skipped, since tick completes the latter. So
            // the snapshot below is requested only if at least one purchasable move was reported.
            if (node == null || ChronicleClanLines.grantedByChapter(node)) continue;
            any = true;
            if (JutsuTreeSystem.isNodeUnlocked(player, node)) {
                player.func_146105_b(new StringTextComponent("You already know " + node.getDisplayName() + ".")
                        .func_240699_a_(TextFormatting.GRAY), false);
                continue;
            }
            ChronicleClanLines.MoveSeal seal = ChronicleClanLines.seal(move);
            // A move with a seal that is not open gets its cost and the seal's condition instead
            // of the "can now be learned" line and toast.
            if (seal != null && !ChronicleClanLines.sealOpen(ChronicleState.peek(player), move)) {
                // Sealed move: show its cost and what still has to be done.
                player.func_146105_b(new StringTextComponent(node.getDisplayName())
                        .func_240699_a_(TextFormatting.YELLOW)
                        .func_230529_a_(new StringTextComponent(" opens in the Jutsu tree (" + jp(node.getCost())
                                + ") once you " + seal.need).func_240699_a_(TextFormatting.GOLD)), false);
                continue;
            }
            player.func_146105_b(new StringTextComponent(node.getDisplayName())
                    .func_240699_a_(TextFormatting.YELLOW)
                    .func_230529_a_(new StringTextComponent(" can now be learned in the Jutsu tree ("
                            + jp(node.getCost()) + ")").func_240699_a_(TextFormatting.GOLD))
                    .func_230529_a_(new StringTextComponent(kekkeiGenkai
                            ? " \u00b7 Progression > Natures" : " \u00b7 Progression > Clan")
                            .func_240699_a_(TextFormatting.GRAY)), false);
            toast(player, node.getDisplayName(), "Now in the Jutsu tree",
                    kekkeiGenkai ? "KEKKEI GENKAI" : "CLAN");
        }
        // At most one snapshot request per call, after all lines are sent.
        if (any) IceeMenuSnapshotScheduler.request(player, false,
                kekkeiGenkai ? "kekkei genkai chapter unlock" : "clan chapter unlock");
    }

    private static void toast(ServerPlayerEntity player, String name, String source) {
        // The category is always "CLAN", including on the learned-move toasts that tick sends for
        // kekkei-genkai steps.
        toast(player, name, source, "CLAN");
    }

    private static void toast(ServerPlayerEntity player, String name, String source, String category) {
        // Exceptions are swallowed so a failed toast cannot break the tick or message loop that
        // called it.
        try {
            IceeMenuNetwork.sendDropNotification(player, name, source, category, TOAST_COLOR, 1);
        } catch (RuntimeException ignored) {
            // a missed toast must never take the chapter down
        }
    }

    static String jp(int cost) {
        // A cost of 0 or less reads "free"; 150 reads "150 JP".
        return cost <= 0 ? "free" : cost + " JP";
    }

    /** Every unmet condition of the waiting moves, in plain words: the facts, then the move to buy. */
    static List<String> waitReasons(ServerPlayerEntity player, List<String> moves) {
        List<String> reasons = new ArrayList<>();
        for (String move : moves) {
            JutsuTreeNode node = ChronicleClanLines.node(move);
            // Only chapter-granted moves that are still locked can produce reasons.
            if (!ChronicleClanLines.grantedByChapter(node) || JutsuTreeSystem.isNodeUnlocked(player, node)) continue;
            List<String> needs = new ArrayList<>();
            for (String unlock : node.getOwnerUnlocks()) {
                if (!ShinobiUnlockService.hasUnlock(player, unlock)) {
                    add(needs, "needs " + ChronicleClanLines.unlockLabel(unlock));
                }
            }
            for (String unlock : node.getRequiredUnlocks()) {
                if (!ShinobiUnlockService.hasUnlock(player, unlock)) {
                    add(needs, "needs " + ChronicleClanLines.unlockLabel(unlock));
                }
            }
            for (String id : node.getPrerequisiteNodeIds()) {
                JutsuTreeNode before = JutsuTreeRegistry.get(id);
                // Unresolved, visual-only and already unlocked prerequisites add nothing.
                if (before == null || before.isVisualOnly() || JutsuTreeSystem.isNodeUnlocked(player, before)) continue;
                // A server-only completion cannot be bought, so it reads "needs X"; otherwise it
                // reads e.g. "buy X (150 JP) in the Jutsu tree".
                add(needs, before.isServerOnlyCompletion() ? "needs " + before.getDisplayName()
                        : "buy " + before.getDisplayName() + " (" + jp(before.getCost()) + ") in the Jutsu tree");
            }
            // A move with no unmet need adds nothing, so the list can be empty while the step
            // still waits, for example after a completion threw.
            if (!needs.isEmpty()) reasons.add(node.getDisplayName() + ": " + String.join(", ", needs));
        }
        return reasons;
    }

    private static void add(List<String> list, String text) {
        // Drops repeats, so an unlock listed both as owner and as required appears once.
        if (!list.contains(text)) list.add(text);
    }

    /** The {@code moves} list, or {@code null} when it isn't 1-4 distinct non-blank strings. */
    @Nullable
    static List<String> moves(@Nullable JsonObject params) {
        if (params == null || !params.has(PARAM) || !params.get(PARAM).isJsonArray()) return null;
        JsonArray array = params.getAsJsonArray(PARAM);
        // Five entries, or an empty array, gives null.
        if (array.size() < 1 || array.size() > 4) return null;
        List<String> moves = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return null;
            String id = element.getAsString().trim();
            // Ids are compared after trimming, so ["a", " a"] counts as a duplicate and gives
            // null.
            if (id.isEmpty() || moves.contains(id)) return null;
            moves.add(id);
        }
        return moves;
    }
}
