package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.HelperSyncService;
import net.mcreator.iceeramen.systems.missions.fight.StoryPowerService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * The single point from which live story facts reach the player.
 *
 * <p>Every surface that shows a Scaled Fight Card — chat, the tracker readout, the Story tab card — is built
 * from the same cached card, so they all show the same numbers. Recomputation is bounded by a
 * player-and-time cache.</p>
 */
public final class StoryCoopHud {
    /** How many ticks a cached card or fact set stays fresh. */
    static final long CACHE_TICKS = 100L;

    /**
     * One entry per player, holding only the last mission asked for, so alternating between
     * missions rebuilds the card each time.
     */
    private static final Map<UUID, Cached> CARDS = new HashMap<>();

    private StoryCoopHud() {
    }

    private static final class Cached {
        final String mission;
        final long at;
        final StoryMissionCard card;

        Cached(String mission, long at, StoryMissionCard card) {
            this.mission = mission;
            this.at = at;
            this.card = card;
        }
    }

    /**
     * Per-player power and team facts shared by every card; recomputed at most every {@link #CACHE_TICKS}
     * ticks unless invalidated.
     */
    private static final Map<UUID, Facts> FACTS = new HashMap<>();

    private static final class Facts {
        final long at;
        final StoryPowerService.Power power;
        final StoryMissionCard.Team team;

        Facts(long at, StoryPowerService.Power power, StoryMissionCard.Team team) {
            this.at = at;
            this.power = power;
            this.team = team;
        }
    }

    /**
     * A stamp is fresh for ages 0 to CACHE_TICKS-1. Stamped at 1000, it is reused through 1099 and
     * rebuilt at 1100. A negative age (game time earlier than the stamp) also forces a rebuild.
     */
    private static Facts facts(ServerPlayerEntity player) {
        long now = player.field_70170_p.func_82737_E();
        Facts facts = FACTS.get(player.func_110124_au());
        if (facts == null || now - facts.at < 0L || now - facts.at >= CACHE_TICKS) {
            facts = new Facts(now, StoryPowerService.compute(player), StoryMissionCard.Team.of(player));
            FACTS.put(player.func_110124_au(), facts);
        }
        return facts;
    }

    /** The card shown right now — rebuilt at most every {@link #CACHE_TICKS} ticks per player and mission. */
    public static StoryMissionCard card(ServerPlayerEntity player, ChronicleMission mission) {
        long now = player.field_70170_p.func_82737_E();
        Cached cached = CARDS.get(player.func_110124_au());
        if (cached != null && cached.mission.equals(mission.id) && now - cached.at >= 0L
                && now - cached.at < CACHE_TICKS) {
            return cached.card;
        }
        Facts facts = facts(player);
        StoryMissionCard card = StoryMissionCard.of(player, mission, facts.power, facts.team);
        CARDS.put(player.func_110124_au(), new Cached(mission.id, now, card));
        return card;
    }

    /** Recompute now — something that changes a number just happened. */
    static void invalidate(UUID player) {
        CARDS.remove(player);
        FACTS.remove(player);
    }

    /** Drop the cached facts and announce a fresh card in chat. */
    static void announce(ServerPlayerEntity player, ChronicleMission mission) {
        try {
            // The caches are cleared before building, so the announced card carries the change
            // that prompted it.
            invalidate(player.func_110124_au());
            player.func_146105_b(card(player, mission).chat(), false);
        } catch (RuntimeException e) {
            // A card failure is not allowed to reach the caller.
        }
    }

    /**
     * Decorate the compact snapshot with the player's live combat facts: power, default mode and helper sync.
     * A failure leaves the frame without them rather than unsent.
     */
    static void decorate(CompoundNBT out, ServerPlayerEntity player) {
        try {
            out.func_218657_a("power", StoryMissionCard.powerNbt(facts(player).power));
            out.func_74778_a("mode_default", StoryDifficulty.chosen(player, null).name());
            CompoundNBT sync = StoryMissionCard.syncNbt(player);
            if (sync != null) {
                out.func_218657_a("sync", sync);
            }
        } catch (RuntimeException e) {
        }
    }

    /** Decorate the active entry with its card, the mode-choice flags and the Legend seal line. */
    static void decorate(CompoundNBT entry, ServerPlayerEntity player, ChronicleMission mission) {
        try {
            CompoundNBT card = card(player, mission).toNbt();
            // Whether this mission has its own mode choice, and whether switching now voids the Legend seal.
            card.func_74757_a("mode_own", StoryDifficulty.hasOwnChoice(player, mission.id));
            card.func_74757_a("seal_risk", ChronicleLegendSeal.switchVoids(player, mission));
            String seal = ChronicleLegendSeal.statusLine(player, mission);
            if (seal != null) {
                card.func_74778_a("seal_line", seal);
            }
            entry.func_218657_a("card", card);
        } catch (RuntimeException e) {
        }
    }

    /**
     * The one-line state the ability strip shows: while helping, the helper label and the owner; during a
     * boss step, the card's short line; otherwise empty.
     */
    static String readout(ServerPlayerEntity player, ChronicleMission mission, @Nullable ChronicleMission.Step step) {
        HelperSyncService.State sync = HelperSyncService.status(player.func_110124_au());
        // The helper state takes precedence over the boss line.
        if (sync != null) {
            return sync.label() + " · helping " + sync.ownerName;
        }
        if (step != null && step.type == ChronicleMission.StepType.BOSS) {
            try {
                StoryMissionCard card = card(player, mission);
                // A card with no label yields an empty line.
                return card.label == null ? "" : card.shortLine();
            } catch (RuntimeException unreadable) {
            }
        }
        return "";
    }

    /**
     * The tracker entry shown while helping, built from the same compact story fields the HUD already draws.
     * Bars are 0/1; the description and readout lines carry the live state. Null when not helping.
     */
    @Nullable
    static CompoundNBT helping(ServerPlayerEntity player) {
        HelperSyncService.State sync = HelperSyncService.status(player.func_110124_au());
        if (sync == null || player.func_184102_h() == null) {
            return null;
        }
        ServerPlayerEntity owner = player.func_184102_h().func_184103_al().func_177451_a(sync.owner);
        CompoundNBT root = owner == null ? null : ChronicleState.peek(owner);
        CompoundNBT active = root == null ? null : ChronicleState.active(root);
        ChronicleMission mission = active == null ? null
                : ChronicleRegistry.mission(active.func_74779_i("mission"));
        ChronicleMission.Step step = mission == null ? null
                : mission.step(active.func_74779_i("step"));

        CompoundNBT tracker = new CompoundNBT();
        tracker.func_74757_a("active", true);
        tracker.func_74778_a("category_label", "HELPING");
        tracker.func_74778_a("title", mission == null ? sync.ownerName + "'s story"
                : ChronicleText.get(mission.titleKey()));
        String stage = mission == null ? "Story" : ChronicleSnapshot.stageLabel(mission);
        tracker.func_74778_a("stage_label", stage);
        // The tier repeats the stage label.
        tracker.func_74778_a("tier", stage);
        tracker.func_74778_a("description", step == null ? "Help " + sync.ownerName + " with their story."
                : sync.ownerName + ": " + ChronicleText.get(step.objectiveKey()));
        // A fixed 0 of 1. Progress while helping is not tracked here.
        tracker.func_74768_a("progress", 0);
        tracker.func_74768_a("target", 1);
        tracker.func_74778_a("progress_text", "Helping " + sync.ownerName);
        tracker.func_74778_a("ready_text", "");
        tracker.func_74778_a("warning_text", sync.label() + " · modes at reduced strength");
        tracker.func_74778_a("accent", "gold");
        tracker.func_74757_a("completeReady", false);
        tracker.func_74757_a("auto_ready", false);
        return tracker;
    }
}
