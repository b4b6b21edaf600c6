package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSpec;
import net.mcreator.iceeramen.systems.missions.fight.StoryScalingPolicy;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;

/**
 * Chronicle's Legend seal: the mark for carrying a mission start to finish in
 * Legend Story Mode.
 *
 * Eligibility is TRACKED, not inferred from the finished run. Every NPC fight's
 * start is counted into the live run together with its mode. A fight played
 * outside Legend, or a switch OUT of Legend after a fight, voids the run for
 * good; a later switch back never repairs it.
 *
 * Idempotent on (player, mission): the stored seal entry IS the claim — a
 * repeated completion can never pay twice.
 *
 * Ryo is 25% of the mission's base, rounded to the nearest 5 Ryo, with a floor
 * of 50. It flows through the shared boss-drop reward service under its own
 * reward id.
 *
 * Storage: the per-player {@code seals} map inside the Chronicle attachment.
 *
 * Transparency: {@link #statusLine} exposes the state for gates and HUDs —
 * "not on this run", "still possible", "already earned" — and {@link #judge}
 * applies the rule at the completion moment.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChronicleLegendSeal {

    private ChronicleLegendSeal() {}

    /** Legend seal Ryo = this share of the mission's base Ryo. */
    public static final double RYO_SHARE = 0.25;

    /** The lowest Legend seal payout. */
    public static final long RYO_MINIMUM = 50L;

    /** Payouts are rounded to multiples of this. */
    static final long RYO_STEP = 5L;

    /* Storage under the Chronicle record ("legend" = the per-run fight tally). */
    public static final String SEALS = "seals";
    static final String RUN = "legend";
    static final String FIGHTS = "fights";
    static final String VOID = "void";
    static final String WHY = "why";
    static final String AT = "at";
    static final String RYO = "ryo";
    static final String PAID = "paid";

    static final String REWARD_SUFFIX = ":legend_seal";
    /**
     * Guards against registering the fight-start listener twice.
     */
    private static boolean listening;

    /** The verdict an arc's helper missions inherit from their owner's run. */
    @Nullable
    private static Verdict inherited;

    /** The verdict for one completion: a seal yes/no and the why. */
    public static final class Verdict {
        public final boolean earned;
        public final String reason;

        private Verdict(boolean earned, String reason) {
            this.earned = earned;
            this.reason = reason;
        }

        static Verdict yes(String reason) {
            return new Verdict(true, reason);
        }

        static Verdict no(String reason) {
            return new Verdict(false, reason);
        }
    }

    /**
     * The Legend seal payout for a mission paying {@code missionRyo}:
     * 25% of it, rounded to the nearest 5 Ryo, floored at 50 Ryo. So a
     * 1000-Ryo mission yields 250, an 800-Ryo mission 200, a 100-Ryo mission
     * 50 — always whole and never below the minimum.
     */
    public static long ryo(long missionRyo) {
        // Negative bases clamp to 0. Worked numbers: 310 gives 77.5 / 5 = 15.5, which rounds to
        // 16, so 80. 130 gives 32.5 / 5 = 6.5, which rounds to 7, so 35, then floors to 50. 0
        // gives 50.
        long quarter = Math.round(Math.max(0L, missionRyo) * RYO_SHARE / RYO_STEP) * RYO_STEP;
        return Math.max(RYO_MINIMUM, quarter);
    }

    /** The reward entry id used for the payout. */
    public static String rewardId(String missionId) {
        // For example, "m1" becomes "m1:legend_seal", which keeps the seal payout apart from the
        // mission's own reward id.
        return missionId + REWARD_SUFFIX;
    }

    /** Test content never pays out. */
    static boolean eligible(@Nullable ChronicleMission mission) {
        return mission != null && mission.kind != ChronicleArc.Kind.TEST;
    }

    /**
     * The rule, applied to a finished run: a void run is denied; otherwise at
     * least one recorded fight proves every fight was played in Legend; a run
     * with no recorded fight falls back to the mode chosen at completion.
     */
    static Verdict verdict(@Nullable CompoundNBT run, StoryScalingPolicy.Mode completionMode) {
        // Void is checked first, so a voided run stays denied however many fights it recorded and
        // whatever mode is chosen at completion. An empty WHY falls back to a generic reason.
        if (run != null && run.func_74767_n(VOID))
            return Verdict.no(run.func_74779_i(WHY).isEmpty() ? "not played in Legend" : run.func_74779_i(WHY));
        // A non-void run with fights implies all were Legend, because recordFight voids on the
        // first fight in any other mode.
        if (run != null && run.func_74762_e(FIGHTS) > 0)
            return Verdict.yes("every fight played in Legend");
        // With no fights recorded, the mode chosen at completion decides.
        return completionMode == StoryScalingPolicy.Mode.LEGEND
                ? Verdict.yes("finished in Legend")
                : Verdict.no("finished in " + completionMode.displayName() + " mode");
    }

    /** Pure: counts a fight into the live run record; voids the run if this fight was not played in Legend. */
    static boolean recordFight(CompoundNBT active, StoryScalingPolicy.Mode mode, String fightName) {
        // The run record is read here and put back at the end, so a freshly created record is
        // stored under RUN.
        CompoundNBT run = active.func_74775_l(RUN);
        // Every fight is counted, including non-Legend ones. FIGHTS alone therefore proves nothing
        // unless VOID is also unset.
        run.func_74768_a(FIGHTS, run.func_74762_e(FIGHTS) + 1);
        // Only the first non-Legend fight sets the reason; later ones never overwrite it.
        if (mode != StoryScalingPolicy.Mode.LEGEND && !run.func_74767_n(VOID)) {
            run.func_74757_a(VOID, true);
            run.func_74778_a(WHY, fightName + " was fought in " + mode.displayName() + " mode");
        }
        active.func_218657_a(RUN, run);
        // Always true, so every counted fight touches the root.
        return true;
    }

    /** Pure: voids the run on a switch OUT of Legend after a fight; a later switch BACK never repairs it. */
    static boolean recordModeChange(CompoundNBT active, StoryScalingPolicy.Mode before, StoryScalingPolicy.Mode after) {
        // Only a change to a different, non-Legend mode can void the run. Switching into Legend
        // never does.
        if (before == after || after == StoryScalingPolicy.Mode.LEGEND) return false;
        CompoundNBT run = active.func_74775_l(RUN);
        if (run.func_74762_e(FIGHTS) <= 0 || run.func_74767_n(VOID))
            return false; // no fight recorded yet (nothing to lose), or already void
        run.func_74757_a(VOID, true);
        run.func_74778_a(WHY, "switched to " + after.displayName() + " mode mid-run");
        active.func_218657_a(RUN, run);
        return true;
    }

    /**
     * Pure bookkeeping: records one seal, first completion only.
     * @return whether this call granted it (a repeat never appends).
     */
    static boolean record(CompoundNBT seals, String missionId, long ryo, long timeMs) {
        // An existing entry is the claim. A repeat leaves its time, Ryo and paid flag untouched.
        if (seals.func_150297_b(missionId, Constants.NBT.TAG_COMPOUND))
            return false;
        CompoundNBT seal = new CompoundNBT();
        seal.func_74772_a(AT, timeMs);
        seal.func_74772_a(RYO, Math.max(0L, ryo));
        // A zero payout is marked paid at once, so it never waits on the reward service.
        seal.func_74757_a(PAID, ryo <= 0L);
        seals.func_218657_a(missionId, seal);
        return true;
    }

    public static boolean sealed(@Nullable CompoundNBT root, @Nullable String missionId) {
        return root != null && missionId != null
                && root.func_74775_l(SEALS).func_150297_b(missionId, Constants.NBT.TAG_COMPOUND);
    }

    public static boolean sealed(PlayerEntity player, @Nullable String missionId) {
        return sealed(ChronicleState.peek(player), missionId);
    }

    /** Sealed mission ids. */
    public static List<String> missions(@Nullable CompoundNBT root) {
        // The key set is copied into a new list, so changes to the result do not touch the stored
        // NBT.
        return root == null ? new ArrayList<>() : new ArrayList<>(root.func_74775_l(SEALS).func_150296_c());
    }

    public static int count(@Nullable CompoundNBT root) {
        return root == null ? 0 : root.func_74775_l(SEALS).func_186856_d();
    }

    /**
     * The player-facing state for one mission, or null when it has no Legend
     * seal at all (test content): already earned, not on this run, still
     * possible — with how many fights so far — on the live run, or switch to
     * Legend now.
     */
    @Nullable
    static String statusLine(ServerPlayerEntity player, ChronicleMission mission) {
        if (!eligible(mission)) return null;
        CompoundNBT root = ChronicleState.peek(player);
        if (sealed(root, mission.id))
            return "Legend seal: already earned for this mission.";
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        // The live run only counts when it belongs to this mission. Otherwise an empty record
        // reads as zero fights and not void.
        CompoundNBT run = active != null && mission.id.equals(active.func_74779_i("mission"))
                ? active.func_74775_l(RUN) : new CompoundNBT();
        if (run.func_74767_n(VOID))
            return "Legend seal: not on this run (" + run.func_74779_i(WHY) + ").";
        int fights = run.func_74762_e(FIGHTS);
        if (fights > 0)
            return "Legend seal: still possible (" + fights + (fights == 1 ? " fight" : " fights") + " in Legend so far).";
        // No fights yet, so the outcome still depends on the currently chosen mode.
        return StoryDifficulty.chosen(player, mission.id) == StoryScalingPolicy.Mode.LEGEND
                ? "Legend seal: earned if every fight is played in Legend."
                : "Legend seal: switch to Legend before the first fight to earn it.";
    }

    /**
     * Story-difficulty gate: would switching away from Legend now void the
     * run? True for an eligible, not-yet-sealed live run of this mission that
     * has recorded fights, is not void, and is currently set to Legend.
     */
    static boolean switchVoids(ServerPlayerEntity player, ChronicleMission mission) {
        if (!eligible(mission)) return false;
        CompoundNBT root = ChronicleState.peek(player);
        if (root == null || sealed(root, mission.id)) return false;
        CompoundNBT active = ChronicleState.active(root);
        if (active == null || !mission.id.equals(active.func_74779_i("mission"))) return false;
        CompoundNBT run = active.func_74775_l(RUN);
        return run.func_74762_e(FIGHTS) > 0 && !run.func_74767_n(VOID)
                && StoryDifficulty.chosen(player, mission.id) == StoryScalingPolicy.Mode.LEGEND;
    }

    /** How many of the given missions carry this player's Legend seal. */
    static int count(@Nullable CompoundNBT root, Collection<ChronicleMission> missions) {
        int count = 0;
        for (ChronicleMission mission : missions)
            if (sealed(root, mission.id)) count++;
        return count;
    }

    /* ---------------- Wiring: recording fights + the completion verdict ---------------- */

    /**
     * Runs {@code advanceAll} with {@code owner}'s verdict standing in for
     * every completion judged inside it, so helper missions completed there
     * are judged by their owner's run.
     */
    static void forHelpers(Verdict owner, Runnable advanceAll) {
        // The prior verdict is saved and restored in finally, so nested calls unwind correctly and
        // an exception never leaves a stale verdict. This is one static slot, covering every judge
        // call made while advanceAll runs.
        Verdict prior = inherited;
        inherited = owner;
        try {
            advanceAll.run();
        } finally {
            inherited = prior;
        }
    }

    /**
     * Judges a completion just advanced. A covering owner verdict (helpers)
     * applies directly: no run record of their own, no "no run on record".
     */
    static Verdict judge(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission) {
        if (!eligible(mission)) return Verdict.no("test content");
        // Eligibility is checked first, so test helpers stay denied even under an owner's verdict.
        if (inherited != null) return inherited;
        CompoundNBT active = ChronicleState.active(root);
        if (active == null || !mission.id.equals(active.func_74779_i("mission")))
            return Verdict.no("no run on record");
        // A missing run record becomes null, which falls through to the completion-mode rule in
        // verdict.
        CompoundNBT run = active.func_150297_b(RUN, Constants.NBT.TAG_COMPOUND) ? active.func_74775_l(RUN) : null;
        return verdict(run, StoryDifficulty.chosen(player, mission.id));
    }

    /** Counts a started fight, with its mode, into the player's live run. */
    static void onFightStarted(NpcFightRuntime.Encounter encounter, ServerPlayerEntity player) {
        // Witness beats are narrative, not fights that test the mode.
        if (encounter.spec.win.type == NpcFightSpec.WinType.WITNESS)
            return;
        CompoundNBT root = ChronicleState.peek(player);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        // Fights outside any active mission are not recorded.
        if (active == null || active.func_74779_i("mission").isEmpty()) return;
        if (recordFight(active, encounter.mode, encounter.displayName()))
            ChronicleState.touch(root);
    }

    /** Voids the live run when the player switches out of Legend after a fight, and tells them why. */
    static void onModeChosen(ServerPlayerEntity player, CompoundNBT root, @Nullable StoryScalingPolicy.Mode before) {
        CompoundNBT active = ChronicleState.active(root);
        String missionId = active == null ? "" : active.func_74779_i("mission");
        // A null before means there was no earlier choice to switch out of.
        if (before == null || missionId.isEmpty()) return;
        // The new mode is read from the stored choice. If this runs before the choice is saved,
        // after equals before and nothing is voided.
        StoryScalingPolicy.Mode after = StoryDifficulty.chosen(player, missionId);
        if (recordModeChange(active, before, after)) {
            ChronicleState.touch(root);
            player.func_146105_b(new StringTextComponent(
                    "Legend seal: this run no longer counts (you switched to " + after.displayName() + " mode after a fight).")
                    .func_240699_a_(TextFormatting.GRAY), false);
        }
    }

    /**
     * Grants the seal for a just-completed mission. Idempotent per mission.
     * Ryo flows through the shared reward service and retries at the next
     * login when it cannot be paid; the seal itself is recorded either way.
     *
     * @param verdict the completion's verdict
     * @param lines   receives the reward line for a newly granted seal
     */
    static void award(ServerPlayerEntity player, CompoundNBT root, ChronicleMission mission, Verdict verdict,
            List<String> lines) {
        if (!verdict.earned || !eligible(mission)) return;
        CompoundNBT seals = root.func_74775_l(SEALS);
        boolean granted = record(seals, mission.id, ryo(mission.rewards.ryo), System.currentTimeMillis());
        // The seals compound is written back so a newly created one is stored under the root.
        root.func_218657_a(SEALS, seals);
        if (granted) ChronicleState.touch(root);
        CompoundNBT seal = seals.func_74775_l(mission.id);
        // Payment is attempted even for a repeat completion, so an earlier pending payout gets
        // retried. Only a new grant logs and adds a line.
        boolean paid = pay(player, mission.id, seal);
        if (!granted) return;
        IceeramenMod.LOGGER.info("Legend seal for {} on {} ({}): {} Ryo{}", player.func_195047_I_(), mission.id,
                verdict.reason, seal.func_74763_f(RYO), paid ? "" : " pending");
        lines.add(paid ? "Legend seal +" + seal.func_74763_f(RYO) + " Ryo" : "Legend seal (Ryo pending)");
    }

    /** Pays the seal's Ryo once through the shared reward service; a failed grant keeps it pending. */
    private static boolean pay(ServerPlayerEntity player, String missionId, CompoundNBT seal) {
        // The paid flag prevents a second payment when both a completion and a login retry reach
        // the same seal.
        if (seal.func_74767_n(PAID)) return true;
        long ryo = seal.func_74763_f(RYO);
        // A failed grant returns before the flag is set, so the seal stays pending for
        // retryUnpaid.
        if (ryo > 0L && !BossDropEconomyService.grantChronicleRyo(player, rewardId(missionId), ryo)) {
            IceeramenMod.LOGGER.warn("Legend seal Ryo for {} on {} could not be paid yet; it retries at the next login.",
                    player.func_195047_I_(), missionId);
            return false;
        }
        seal.func_74757_a(PAID, true);
        return true;
    }

    /** Retries paying every seal whose Ryo is still pending. */
    static void retryUnpaid(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        if (root == null || !root.func_150297_b(SEALS, Constants.NBT.TAG_COMPOUND)) return;
        CompoundNBT seals = root.func_74775_l(SEALS);
        boolean changed = false;
        // The keys are iterated from a copy.
        for (String missionId : new ArrayList<>(seals.func_150296_c())) {
            CompoundNBT seal = seals.func_74775_l(missionId);
            if (!seal.func_74767_n(PAID) && pay(player, missionId, seal)) changed = true;
        }
        // The root is touched and progress reported only when at least one pending payout went
        // through.
        if (changed) {
            ChronicleState.touch(root);
            ChronicleProgress.changed(player, "Legend seal Ryo");
        }
    }

    @SubscribeEvent
    public static void onServerStarting(FMLServerStartingEvent event) {
        // Install the fight-start recorder only once, so a fight start is never counted twice.
        if (listening) return;
        NpcFightRuntime.addStartListener(ChronicleLegendSeal::onFightStarted);
        listening = true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A failing retry is logged and never breaks the login.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        try {
            retryUnpaid((ServerPlayerEntity) event.getPlayer());
        } catch (RuntimeException exception) {
            IceeramenMod.LOGGER.error("Legend seal retry failed for {}", event.getPlayer().func_195047_I_(), exception);
        }
    }
}
