/*
 * Decides whether a player may start each story mission, and carries out starts, replays, abandons
 * and completions against the player's chronicle state root. blockers gathers every reason a
 * mission can't start. available runs it over the whole catalog and, inside a thread-local reuse
 * scope, memoizes the result per player. start and startReplay both begin at the mission's first
 * step, and abandon clears the active entry. complete sends replays to completeReplay; otherwise
 * it marks the mission done, sets flags, pays grantRewards and then tries the seal and the reset
 * token. Every call that changes state ends with changed, which queues a menu snapshot.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StorySealService;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Server-side story progress: start gates, starts, abandons, completions and their rewards,
 * all computed from the loaded {@link ChronicleRegistry} snapshot.
 */
public final class ChronicleProgress {
    /**
     * Source tag passed with the once-only XP and JP grants in grantRewards.
     */
    static final String REWARD_SOURCE = "chronicle";

    /** Gold accent for the story's UI moments. */
    static final int ACCENT = 0xFFE0A040;

    /**
     * Holds only static members and is never instantiated.
     */
    private ChronicleProgress() {
    }

    /**
     * Public entry used by start; it builds a fresh Context, so the root, the rank and the lazily
     * read village are fetched once for this one mission.
     */
    public static List<String> blockers(ServerPlayerEntity player, ChronicleMission mission) {
        return blockers(new Context(player), mission);
    }

    // == availability sweep memo ==
    // Inside a reuse scope, repeated available() calls for the same player reuse the first
    // sweep's result as long as every input of the sweep is unchanged.
    private static final Map<UUID, AvailableMemo> AVAILABLE = new ConcurrentHashMap<>();
    /**
     * Per-thread pair: index 0 is the nesting depth of open scopes, index 1 is the id of the
     * outermost open scope. A memo made under an earlier scope never matches, because its id
     * differs.
     */
    private static final ThreadLocal<int[]> AVAILABILITY_SCOPE = ThreadLocal.withInitial(() -> new int[2]);
    /**
     * Shared counter that is bumped each time an outermost scope opens; its value becomes that
     * scope's id.
     */
    private static int availabilityScopes;

    /**
     * Opens a reuse scope for {@link #available}. Nested scopes share the outermost scope's id;
     * close the returned scope when done.
     */
    public static AvailabilityScope reuseAvailability() {
        int[] scope = AVAILABILITY_SCOPE.get();
        // Only the outermost open takes a new id. For example, opening twice gives depth 2 with
        // the id from the first open, and memos made by both callers can match each other.
        if (scope[0]++ == 0) {
            scope[1] = ++availabilityScopes;
        }
        // The returned object holds no id; closing it only lowers this thread's depth.
        return new AvailabilityScope();
    }

    /** A {@link #reuseAvailability} scope; closing it more than once is harmless. */
    public static final class AvailabilityScope implements AutoCloseable {
        /**
         * Guards against a second close of the same scope, which would otherwise lower the depth a
         * second time and end an enclosing scope early.
         */
        private boolean closed;

        private AvailabilityScope() {}

        @Override
        public void close() {
            if (this.closed) return;
            this.closed = true;
            int[] scope = AVAILABILITY_SCOPE.get();
            // Keeps the depth from dropping below zero.
            if (scope[0] > 0) scope[0]--;
        }
    }

    /**
     * Returns every catalog mission with no blockers. Outside a reuse scope, server stays null,
     * nothing is memoized, and each call repeats the full sweep.
     */
    public static List<ChronicleMission> available(ServerPlayerEntity player) {
        Context context = new Context(player);
        ChronicleRegistry.Snapshot catalog = ChronicleRegistry.snapshot();
        int[] scope = AVAILABILITY_SCOPE.get();
        // The server is only looked up inside a scope; a null server turns the memo off for this
        // call.
        MinecraftServer server = scope[0] > 0 ? player.func_184102_h() : null;
        AvailableMemo memo = null;
        if (server != null) {
            // The memo key is the scope id, the server's int value stored as tick, the root by
            // identity, the root's "revision" int, the rank, the level and the catalog by
            // identity. When the player has no stored root, each Context makes a new empty
            // compound, so the root never matches and every call sweeps.
            memo = new AvailableMemo(scope[1], server.func_71259_af(), context.root, context.root.func_74762_e("revision"),
                context.rank, ProgressionSystem.getLevel(player), catalog);
            AvailableMemo known = AVAILABLE.get(player.func_110124_au());
            if (known != null && known.sameAs(memo)) {
                // Hands back a copy, so a caller editing the list can't change the cached one.
                return new ArrayList<>(known.missions);
            }
        }
        List<ChronicleMission> result = new ArrayList<>();
        for (ChronicleMission mission : catalog.missions.values()) {
            if (blockers(context, mission).isEmpty()) {
                result.add(mission);
            }
        }
        if (memo != null) {
            // Caches its own copy, so later edits to the returned list don't reach the memo.
            memo.missions = new ArrayList<>(result);
            // Keyed by player id; each sweep replaces that player's previous entry, so a player
            // holds at most one memo.
            AVAILABLE.put(player.func_110124_au(), memo);
        }
        return result;
    }

    /** The inputs of one availability sweep; any difference reruns it. */
    private static final class AvailableMemo {
        final int scope;
        final int tick;
        final CompoundNBT root;
        final int revision;
        final ChronicleMission.Rank rank;
        final int level;
        final ChronicleRegistry.Snapshot catalog;
        /**
         * Filled in after the sweep; it is not part of sameAs.
         */
        List<ChronicleMission> missions;

        AvailableMemo(int scope, int tick, CompoundNBT root, int revision, ChronicleMission.Rank rank, int level,
                      ChronicleRegistry.Snapshot catalog) {
            this.scope = scope;
            this.tick = tick;
            this.root = root;
            this.revision = revision;
            this.rank = rank;
            this.level = level;
            this.catalog = catalog;
        }

        /**
         * Compares every input except missions; any single difference makes available sweep again.
         */
        boolean sameAs(AvailableMemo other) {
            // root and catalog are compared by identity, the root's revision by value
            return this.scope == other.scope && this.tick == other.tick
                && this.root == other.root && this.revision == other.revision
                && this.rank == other.rank && this.level == other.level && this.catalog == other.catalog;
        }
    }

    /** Per-player state the gate checks share; built once instead of per mission. */
    private static final class Context {
        final ServerPlayerEntity player;
        /**
         * Either the peeked root or a fresh empty compound. It is only read here; this path never
         * creates the player's root.
         */
        final CompoundNBT root;
        final ChronicleMission.Rank rank;
        /**
         * Tells "not read yet" apart from "read and null", so a player with no village isn't
         * looked up again for each mission.
         */
        private boolean villageRead;
        @Nullable
        private String village;

        Context(ServerPlayerEntity player) {
            this.player = player;
            // read-only: a missing root reads as an empty one
            CompoundNBT peeked = ChronicleState.peek(player);
            this.root = peeked == null ? new CompoundNBT() : peeked;
            // Read once per Context; unknown or empty stored ranks come back as ACADEMY_STUDENT.
            this.rank = rank(player);
        }

        /** Looked up lazily, at most once. */
        @Nullable
        String village() {
            if (!this.villageRead) {
                this.village = ChronicleProgress.village(this.player);
                this.villageRead = true;
            }
            return this.village;
        }
    }

    // Every reason the mission can't start right now; empty when it can.
    private static List<String> blockers(Context context, ChronicleMission mission) {
        // Collects every failing check rather than stopping at the first, so the player sees all
        // reasons at once; only the site check stops early.
        CompoundNBT root = context.root;
        List<String> reasons = new ArrayList<>();
        // Test missions are always blocked here; only a forced start gets past this.
        if (mission.kind == ChronicleArc.Kind.TEST) {
            reasons.add("test content (admins only)");
        }
        if (ChronicleState.isComplete(root, mission.id)) {
            reasons.add("already completed");
        }
        // On a village record, waived prerequisites don't count; every other one must be complete.
        boolean record = ChronicleRecords.isRecord(mission, context.village());
        for (String after : mission.after) {
            // Waived prerequisites are skipped only on a record; otherwise each id in
            // mission.after must be complete.
            if (record && ChronicleRecords.waived(after)) continue;
            if (!ChronicleState.isComplete(root, after)) reasons.add("finish " + after + " first");
        }
        // Ranks compare by enum declaration order; a player whose rank is declared before the
        // mission's required rank is blocked. A null mission rank means no rank gate.
        if (mission.rank != null && context.rank.ordinal() < mission.rank.ordinal()) {
            reasons.add("needs story rank " + mission.rank.name());
        }
        // Each required flag must be set; each flag in notFlags must be unset.
        for (String flag : mission.flags) {
            if (!ChronicleState.hasFlag(root, flag)) reasons.add("needs flag " + flag);
        }
        for (String flag : mission.notFlags) {
            if (ChronicleState.hasFlag(root, flag)) reasons.add("blocked by flag " + flag);
        }
        // An empty requirement set is skipped. Otherwise it gets the player's level and every
        // mission in the current catalog, and adds any reasons it returns.
        if (!mission.requires.isEmpty()) {
            reasons.addAll(mission.requires.blockers(root, context.village(), ProgressionSystem.getLevel(context.player),
                ChronicleRegistry.snapshot().missions.values()));
        }
        // Saga missions belong to their story village; RAIN is open without one.
        if (mission.kind == ChronicleArc.Kind.SAGA && mission.village != null) {
            if (context.village() == null && !"RAIN".equals(mission.village)) {
                reasons.add("no story village set");
            } else if (record) {
                reasons.addAll(ChronicleRecords.blockers(root, mission, context.rank));
            }
        }
        // Clan-line and power-key checks add their own reasons only for missions they gate or for
        // POWER missions.
        if (ChronicleClanLines.gated(mission)) {
            reasons.addAll(ChronicleClanLines.blockers(context.player, root, mission));
        }
        if (mission.kind == ChronicleArc.Kind.POWER) {
            reasons.addAll(ChroniclePowerKeys.blockers(context.player, mission));
        }
        // A step at a site that isn't built blocks the start; the first such site is reported.
        ChronicleSites sites = ChronicleRegistry.snapshot().sites;
        for (ChronicleMission.Step step : mission.steps) {
            // Steps with no site, or whose site doesn't resolve, are ignored; a resolved site
            // counts as built only with status HAVE.
            ChronicleSites.Point point = step.at == null ? null : sites.resolve(step.at);
            if (point != null && point.status != ChronicleSites.Status.HAVE) {
                reasons.add("site " + point.siteId + " is not built yet ("
                    + point.status.name().toLowerCase(Locale.ROOT) + ")");
                // Only the first unbuilt site is reported, even if later steps use other unbuilt
                // sites.
                break;
            }
        }
        return reasons;
    }

    @Nullable
    public static String village(ServerPlayerEntity player) {
        // A stored story village wins; only when none is stored does the player's current village
        // from the PvP service count, by its enum name.
        CompoundNBT root = ChronicleState.peek(player);
        String stored = root == null ? null : ChronicleState.village(root);
        if (stored != null) {
            return stored;
        }
        VillageMissionTypes.VillageId village = VillagePvpProtectionService.currentVillage(player);
        return village == null ? null : village.name();
    }

    public static ChronicleMission.Rank rank(ServerPlayerEntity player) {
        // The rank name lives under "story" / "story_rank" in the build data; an empty string or a
        // name that isn't a Rank both read as ACADEMY_STUDENT.
        String raw = ShinobiBuildSystem.getData(player).func_74775_l("story").func_74779_i("story_rank");
        try {
            return raw.isEmpty() ? ChronicleMission.Rank.ACADEMY_STUDENT : ChronicleMission.Rank.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            return ChronicleMission.Rank.ACADEMY_STUDENT;
        }
    }

    /** @return null on success, else the reason */
    @Nullable
    public static String start(ServerPlayerEntity player, String missionId, boolean force) {
        // Returns a reason string on failure and null on success; force skips both the
        // active-mission check and every blocker.
        ChronicleMission mission = ChronicleRegistry.mission(missionId);
        if (mission == null) {
            return "Unknown mission " + missionId + ".";
        }
        CompoundNBT root = ChronicleState.root(player);
        String current = ChronicleState.activeMission(root);
        if (current != null && !force) {
            return "Already on " + current + "; finish or abandon it first.";
        }
        if (!force) {
            List<String> reasons = blockers(player, mission);
            if (!reasons.isEmpty()) {
                return mission.id + " can't start: " + String.join("; ", reasons) + ".";
            }
        }
        // Only reachable with force: the running mission is abandoned first, with a reason naming
        // the one that replaces it.
        if (current != null) {
            abandon(player, "replaced by " + mission.id);
        }
        // The replay side is told before begin writes the new active entry.
        ChronicleReplay.onOtherMissionStarted(player, root);
        ChronicleRunner.clearRelocation(player.func_110124_au());
        // Assumes the mission has at least one step; steps.get(0) on an empty list throws before
        // any state is written.
        CompoundNBT begun = ChronicleState.begin(root, mission.id, mission.steps.get(0).id,
            player.field_70170_p.func_82737_E());
        // Record bookkeeping is hooked only when the mission counts as a record for the player's
        // current village.
        if (ChronicleRecords.isRecord(mission, village(player))) {
            ChronicleRecords.onStarted(root, begun, mission);
        }
        ChronicleSummons.onMissionStarted(player, mission);
        ChronicleRunner.onMissionStarted(player, mission);
        player.func_146105_b(new StringTextComponent("Story: ").func_240699_a_(TextFormatting.GOLD)
            .func_230529_a_(ChronicleText.component(mission.titleKey()).func_240699_a_(TextFormatting.YELLOW)), false);
        StoryCoopHud.announce(player, mission);
        changed(player, "Chronicle mission started");
        return null;
    }

    /**
     * Starts a mission as a replay. Only test content, an active story mission and unbuilt sites
     * block it; prerequisites are not checked.
     *
     * @return null on success, else the reason
     */
    @Nullable
    static String startReplay(ServerPlayerEntity player, ChronicleMission mission) {
        // Unlike start there is no force; test content and any active mission, story or replay,
        // always refuse.
        if (mission.kind == ChronicleArc.Kind.TEST) {
            return mission.id + " is test content.";
        }
        CompoundNBT root = ChronicleState.root(player);
        if (ChronicleState.activeMission(root) != null) {
            return "Finish or abandon your current story mission first.";
        }
        // same site check as a real start
        ChronicleSites sites = ChronicleRegistry.snapshot().sites;
        // Same site rule as blockers, but it returns at the first unbuilt site with a shorter
        // message.
        for (ChronicleMission.Step step : mission.steps) {
            ChronicleSites.Point point = step.at == null ? null : sites.resolve(step.at);
            if (point != null && point.status != ChronicleSites.Status.HAVE) {
                return mission.id + " can't start: site " + point.siteId + " is not built yet.";
            }
        }
        ChronicleRunner.clearRelocation(player.func_110124_au());
        CompoundNBT begun = ChronicleState.begin(root, mission.id, mission.steps.get(0).id,
            player.field_70170_p.func_82737_E());
        if (ChronicleRecords.isRecord(mission, village(player))) {
            // A replay on a record only sets the "record" tag on the active entry;
            // ChronicleRecords.onStarted is not called.
            begun.func_74757_a("record", true);
        }
        // Replay state is attached to the new active entry; summons and records aren't notified
        // the way start notifies them.
        ChronicleReplay.onMissionStarted(root, begun, mission);
        ChronicleRunner.onMissionStarted(player, mission);
        player.func_146105_b(new StringTextComponent("Replay: ").func_240699_a_(TextFormatting.GOLD)
            .func_230529_a_(ChronicleText.component(mission.titleKey()).func_240699_a_(TextFormatting.YELLOW))
            .func_230529_a_(new StringTextComponent("  (no rewards; the arc's last mission gives a Story Seal)")
                .func_240699_a_(TextFormatting.GRAY)), false);
        StoryCoopHud.announce(player, mission);
        changed(player, "Chronicle replay mission started");
        return null;
    }

    /**
     * Returns false and changes nothing, with no snapshot request, when no mission is active.
     */
    public static boolean abandon(ServerPlayerEntity player, String reason) {
        CompoundNBT root = ChronicleState.root(player);
        String current = ChronicleState.activeMission(root);
        if (current == null) {
            return false;
        }
        ChronicleRunner.endSession(player, "abandoned: " + reason); // before activeMission clears
        ChronicleRunner.clearRelocation(player.func_110124_au());
        // Records are given the active entry before clearActive removes it.
        ChronicleRecords.onAbandoned(root, ChronicleState.active(root));
        // The replay flag is read while the active entry still exists, and it decides whether the
        // replay side is told after clearing.
        boolean replay = ChronicleReplay.activeIsReplay(root);
        ChronicleState.clearActive(root);
        if (replay) ChronicleReplay.onAbandoned(player, root);
        changed(player, "Chronicle mission abandoned");
        return true;
    }

    /**
     * Completes the active mission. A replay is handed to {@link #completeReplay}; otherwise the
     * mission is marked complete before its flags and rewards are granted.
     */
    static void complete(ServerPlayerEntity player, ChronicleMission mission) {
        // complete takes a replay branch first, so none of the writes below happen for a replay.
        CompoundNBT root = ChronicleState.root(player);
        if (ChronicleReplay.activeIsReplay(root)) {
            completeReplay(player, root, mission);
            return;
        }
        ChronicleRunner.endSession(player, "complete");
        ChronicleRunner.clearRelocation(player.func_110124_au());
        // Both the record flag and the seal verdict come from the active entry, so they are read
        // before clearActive.
        boolean record = ChronicleRecords.activeIsRecord(root);
        // the seal is judged before the active mission is cleared
        ChronicleLegendSeal.Verdict legend = ChronicleLegendSeal.judge(player, root, mission);
        ChronicleState.clearActive(root);
        // Marks the mission done with the wall-clock time in milliseconds, before any flag or
        // reward, so a throwing reward can't leave it unmarked.
        ChronicleState.markComplete(root, mission.id, System.currentTimeMillis());
        if (record) ChronicleRecords.onCompleted(player, root, mission);
        for (String flag : mission.rewards.flags) {
            ChronicleState.setFlag(root, flag, true);
        }
        // The paid list feeds both the Legend Seal award and the grey suffix of the chat line; an
        // empty list prints no suffix.
        List<String> paid = grantRewards(player, root, mission);
        ChronicleLegendSeal.award(player, root, mission, legend, paid);
        ChronicleSummons.onStoryMissionComplete(player, mission);
        // Helper credit runs through the verdict, and here it is flagged as a non-replay
        // completion.
        ChronicleLegendSeal.forHelpers(legend, () -> StoryHelperCredit.onOwnerCompleted(player, mission, false));
        player.func_146105_b(new StringTextComponent("Story complete: ").func_240699_a_(TextFormatting.GOLD)
            .func_230529_a_(ChronicleText.component(mission.titleKey()).func_240699_a_(TextFormatting.YELLOW))
            .func_230529_a_(new StringTextComponent(paid.isEmpty() ? "" : "  (" + String.join(", ", paid) + ")")
                .func_240699_a_(TextFormatting.GRAY)), false);
        // The sound goes only to this player's connection, at their position, with volume 0.7 and
        // pitch 1.0.
        player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
            SoundEvents.field_194228_if, SoundCategory.PLAYERS,
            player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.7F, 1.0F));
        try {
            IceeMenuNetwork.sendDropNotification(player,
                ChronicleText.get(mission.titleKey()), "Mission complete", "STORY", ACCENT, 1);
        } catch (RuntimeException ignored) {
            // the notification is optional; the chat line already reported the completion
        }
        // Both run on every real completion; each decides on its own whether the mission earns a
        // seal or a token.
        bankSeal(player, mission);
        rollResetToken(player, mission);
        changed(player, "Chronicle mission complete");
    }

    /**
     * Ends a replay without rewards or story writes. A replay of the arc's last mission still
     * banks the arc's Story Seal and rolls for a reset token.
     */
    static void completeReplay(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission) {
        // Ends the session and clears the active entry, but never marks complete, sets flags or
        // pays rewards.
        ChronicleRunner.endSession(player, "replay complete");
        ChronicleRunner.clearRelocation(player.func_110124_au());
        ChronicleState.clearActive(root);
        // Whether this replay finished the arc decides the notification text and whether a seal
        // and token follow.
        boolean last = ChronicleReplay.onMissionCompleted(player, root, mission);
        // Helpers are always credited on a replay, flagged as a replay, without a seal verdict.
        StoryHelperCredit.onOwnerCompleted(player, mission, true);
        player.func_146105_b(new StringTextComponent("Replay complete: ").func_240699_a_(TextFormatting.GOLD)
            .func_230529_a_(ChronicleText.component(mission.titleKey()).func_240699_a_(TextFormatting.YELLOW))
            .func_230529_a_(new StringTextComponent("  (replays pay no rewards)")
                .func_240699_a_(TextFormatting.GRAY)), false);
        player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
            SoundEvents.field_194228_if, SoundCategory.PLAYERS,
            player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.7F, 1.0F));
        try {
            IceeMenuNetwork.sendDropNotification(player,
                ChronicleText.get(mission.titleKey()), last ? "Replay complete" : "Replayed", "REPLAY", ACCENT, 1);
        } catch (RuntimeException ignored) {
            // the notification is optional; the chat line already reported the completion
        }
        // Seal and token only follow when the replay finished the arc.
        if (last) {
            bankSeal(player, mission);
            rollResetToken(player, mission);
        }
        changed(player, "Chronicle replay mission complete");
    }

    /**
     * Rolls for a Stat Reset Token on completion; the roll is made on every completion and
     * reported both in chat and as a notification.
     */
    static void rollResetToken(ServerPlayerEntity player, ChronicleMission mission) {
        // The roll is a uniform 0..99 from the player's random source; dropsResetToken decides
        // from it and from whether this is the arc's last mission.
        if (!ChronicleReplay.dropsResetToken(ChronicleReplay.isArcLast(mission), player.func_70681_au().nextInt(100))) {
            return;
        }
        try {
            // If adding the token throws, the failure is logged and the player gets neither chat
            // line nor toast.
            ShinobiBuildSystem.addStatResetTokens(player, 1);
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error(
                "Arc reset token for {} on {} failed", player.func_195047_I_(), mission.arc, failure);
            return;
        }
        player.func_146105_b(new StringTextComponent("Arc bonus: ").func_240699_a_(TextFormatting.GOLD)
            .func_230529_a_(new StringTextComponent("+1 Stat Reset Token").func_240699_a_(TextFormatting.YELLOW)), false);
        try {
            IceeMenuNetwork.sendDropNotification(player,
                "Stat Reset Token", "Arc clear bonus", "TOKEN", ACCENT, 1);
        } catch (RuntimeException ignored) {
            // the chat line above carries the payoff without the toast
        }
    }

    /** Banks the arc's Story Seal when this mission clears the arc, and queues its replay offer. */
    static void bankSeal(ServerPlayerEntity player, ChronicleMission mission) {
        // banksSeal alone decides whether this mission clears the arc.
        if (!ChronicleReplay.banksSeal(mission.arc, ChronicleReplay.isArcLast(mission))) return;
        try {
            ChronicleArc arc = ChronicleRegistry.snapshot().arcs.get(mission.arc);
            // Falls back to the raw arc id as the name when the catalog has no arc entry.
            String name = arc == null ? mission.arc : ChronicleStoryTab.arcName(arc, village(player));
            StorySealService.onArcCleared(player, mission.arc, name, false);
            ChronicleReplay.queueOffer(player, mission.arc);
        } catch (RuntimeException failure) {
            IceeramenMod.LOGGER.error(
                "Story Seal for {} on {} failed", player.func_195047_I_(), mission.arc, failure);
        }
    }

    /**
     * Pays the mission's rewards and returns what was paid. XP and JP go through once-only
     * receipts keyed by the mission; XP scales with the player's current level.
     */
    static List<String> grantRewards(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission) {
        // Each reward is reported in paid only when its grant says it went through.
        ChronicleMission.Rewards rewards = mission.rewards;
        List<String> paid = new ArrayList<>();
        // XP and JP share one receipt key, for example "m1:first" for mission m1, so each is
        // granted once per mission.
        String receipt = mission.id + ":first";
        double xpLevels = ChronicleXpBudget.levelsFor(mission);
        if (xpLevels > 0) {
            int level = ProgressionSystem.getLevel(player);
            // XP is the XP for the current level, treated as at least 1, times the mission's
            // budget. For example, 1000 XP at that level and a 0.25 budget gives 250.
            double amount = Math.round(ProgressionSystem.getXpForLevel(Math.max(1, level)) * xpLevels);
            try {
                // A grant that throws is logged at info level as already paid, and nothing is
                // added to paid.
                if (amount > 0 && RewardGrantService.grantExperienceOnce(player, REWARD_SOURCE,
                    receipt, amount)) {
                    paid.add((long) amount + " XP");
                }
            } catch (RuntimeException replay) {
                IceeramenMod.LOGGER.info(
                    "Chronicle XP for {} already paid to {}: {}", mission.id, player.func_195047_I_(),
                    replay.getMessage());
            }
        }
        if (rewards.jutsuPoints > 0
            && RewardGrantService.grantJutsuPointsOnce(player, REWARD_SOURCE, receipt, rewards.jutsuPoints)) {
            paid.add(rewards.jutsuPoints + " JP");
        }
        // Ryo goes through the economy service keyed by mission id and is reported only when it
        // returns true.
        if (rewards.ryo > 0
            && BossDropEconomyService.grantChronicleRyo(
                player, mission.id, rewards.ryo)) {
            paid.add(rewards.ryo + " Ryo");
        }
        CompoundNBT receipts = root.func_74775_l("receipts");
        // Item rewards are paid once per mission; the receipt is written before the items are granted.
        if (!rewards.items.isEmpty() && !receipts.func_74767_n(mission.id + ":items")) {
            // The receipt is written and stored back under "receipts" before any item is granted,
            // so an item that fails is not retried on a later completion.
            receipts.func_74757_a(mission.id + ":items", true);
            root.func_218657_a("receipts", receipts);
            boolean record = ChronicleRecords.isRecord(mission, village(player));
            for (Map.Entry<String, Integer> item : rewards.items.entrySet()) {
                // on a village record, village headbands are not handed out
                if (record && ChronicleRecords.isVillageHeadband(item.getKey())) continue;
                try {
                    // Keys are expected to start with "iceeramen:", whose ten characters are cut
                    // off; "iceeramen:kunai" becomes "kunai". A shorter key throws here and is
                    // logged like any other failed item.
                    RewardGrantService.grantItem(player, item.getKey().substring("iceeramen:".length()),
                        item.getValue());
                    paid.add(item.getValue() + "x " + item.getKey());
                } catch (RuntimeException invalid) {
                    IceeramenMod.LOGGER.warn(
                        "Chronicle item reward {} for {} failed: {}", item.getKey(), mission.id, invalid.getMessage());
                }
            }
        }
        // a story rank is only granted where ChronicleRankPolicy allows it
        if (rewards.storyRank != null
            && !ChronicleRankPolicy.allows(mission, rewards.storyRank, ChronicleRankPolicy.ownSaga(mission, village(player)))) {
            IceeramenMod.LOGGER.warn(
                "Chronicle {} lists story_rank {}, which only the exam arcs (Genin: your own Prologue)"
                    + " may grant; skipped for {}.", mission.id, rewards.storyRank, player.func_195047_I_());
        } else if (rewards.storyRank != null
            && raiseStoryRank(player, rewards.storyRank)) {
            paid.add("rank " + rewards.storyRank.name());
        }
        return paid;
    }

    /**
     * Move the player's recorded rank up to {@code rank}; never down.
     *
     * @return true when the rank actually rose
     */
    static boolean raiseStoryRank(ServerPlayerEntity player, ChronicleMission.Rank rank) {
        // Equal or higher ranks are left alone, since ranks only move up; a missing or unknown
        // stored rank counts as ACADEMY_STUDENT.
        if (rank(player).ordinal() >= rank.ordinal()) {
            return false;
        }
        // The "story" compound is stored back into the build data so the new rank is kept.
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        CompoundNBT story = build.func_74775_l("story");
        story.func_74778_a("story_rank", rank.name());
        build.func_218657_a("story", story);
        // reaching Jonin grants the initial squad if the player has none
        if (rank == ChronicleMission.Rank.JONIN) {
            // Runs only on reaching exactly JONIN, after the rank is written.
            ShinobiSquadSystem.grantInitialJoninSquadIfNeeded(player);
        }
        return true;
    }

    static void changed(ServerPlayerEntity player, String reason) {
        // Queues a menu snapshot request for the player, tagged with the reason.
        IceeMenuSnapshotScheduler.request(player, false, reason);
    }
}
