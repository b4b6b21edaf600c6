package net.mcreator.iceeramen.systems.villagemissions.duty;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleArc;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRegistry;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Derives a player's {@link DutyEra} from story progress.
 *
 * <p>The era comes from the completed chronicle missions of the player's
 * main story, widened by the currently available ones. Without chronicle
 * progress the story rank is used as a fallback. The last derived era is
 * cached per player for lookups while the player is offline.
 */
public final class DutyEras {
    /** UUID -> last observed era; written by {@link #of}. */
    private static final Map<UUID, DutyEra> LAST_KNOWN = new ConcurrentHashMap<>();

    private DutyEras() {}

    /** Era of the live player when online, last-known when not; null if unknown. */
    @Nullable
    public static DutyEra current(@Nullable UUID playerId) {
        if (playerId == null) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayerEntity player = server == null ? null
                : server.func_184103_al().func_177451_a(playerId);
        if (player != null) return of(player);
        // An offline player only has an era if one was derived while online since the server
        // started, because the cache lives in memory.
        return LAST_KNOWN.get(playerId);
    }

    /** Live derivation; remembers the era for later offline lookups. */
    public static DutyEra of(ServerPlayerEntity player) {
        // A failure while reading chronicle data degrades to the rank fallback.
        DutyEra era;
        try {
            era = fromChronicle(player);
        } catch (RuntimeException e) {
            IceeramenMod.LOGGER.warn("Duty era for {} fell back to story rank: {}",
                    player.func_195047_I_(), e.toString());
            era = null;
        }
        if (era == null) {
            era = fromRank(ChronicleProgress.rank(player));
        }
        // Entries are overwritten on each derivation and never removed in this class.
        LAST_KNOWN.put(player.func_110124_au(), era);
        return era;
    }

    /** Whether the mission is valid in the player's era; a null mission is allowed. */
    public static boolean allows(VillageMissionDefinition definition, ServerPlayerEntity player) {
        // Derives the era afresh on every call, which also refreshes the offline cache.
        return definition == null || definition.inEra(of(player));
    }

    /** Mission narrowed to the player's era; unchanged when either argument is null. */
    public static VillageMissionDefinition narrow(VillageMissionDefinition definition,
                                                  ServerPlayerEntity player) {
        return definition == null || player == null ? definition : definition.withEra(of(player));
    }

    /**
     * Era derived from the completed main-story missions plus the earliest
     * available one. Null when the player has no chronicle state or no
     * completed main-story mission.
     */
    @Nullable
    static DutyEra fromChronicle(ServerPlayerEntity player) {
        CompoundNBT root = ChronicleState.peek(player);
        if (root == null) return null;
        String village = ChronicleProgress.village(player);
        // Highest act among completed main-story missions.
        DutyEra finished = null;
        // Completed ids that are unknown, have no act, or belong to another village's saga are
        // skipped.
        for (String id : ChronicleState.completed(root)) {
            ChronicleMission mission = ChronicleRegistry.mission(id);
            if (!ownMainStory(mission, village)) continue;
            // An act string that is not an era parses to null and leaves finished unchanged.
            finished = later(finished, DutyEra.parse(mission.act));
        }
        // With no completed main-story mission the rank fallback applies, even if missions are
        // available.
        if (finished == null) return null;
        // Earliest act among available main-story missions.
        DutyEra next = null;
        for (ChronicleMission mission : ChronicleProgress.available(player)) {
            if (!ownMainStory(mission, village)) continue;
            DutyEra act = DutyEra.parse(mission.act);
            if (act != null && (next == null || act.ordinal() < next.ordinal())) {
                next = act;
            }
        }
        // Available missions can raise the era but never lower it below completed progress.
        return pick(finished, next);
    }

    /** The later of the finished era and the next available one, if any. */
    static DutyEra pick(DutyEra finished, @Nullable DutyEra next) {
        return next == null ? finished : later(finished, next);
    }

    /** Story rank -> era fallback; no rank means prologue. */
    static DutyEra fromRank(@Nullable ChronicleMission.Rank rank) {
        // Ranks without a case here map to the prologue, like a missing rank.
        if (rank == null) return DutyEra.P;
        switch (rank) {
            case GENIN: return DutyEra.I;
            case CHUNIN: return DutyEra.II;
            case JONIN: return DutyEra.III;
            default: return DutyEra.P;
        }
    }

    /**
     * Whether a mission with an act counts toward the era: convergence and
     * exam missions always do, saga missions only when they belong to the
     * player's village or to no village.
     */
    private static boolean ownMainStory(@Nullable ChronicleMission mission,
                                        @Nullable String village) {
        // Null missions and missions without an act never count.
        if (mission == null || mission.act == null) return false;
        if (mission.kind == ChronicleArc.Kind.CONVERGENCE
                || mission.kind == ChronicleArc.Kind.EXAM) return true;
        return mission.kind == ChronicleArc.Kind.SAGA
                && (mission.village == null || mission.village.equals(village));
    }

    /** Later of two eras; either may be null. */
    private static DutyEra later(@Nullable DutyEra a, @Nullable DutyEra b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
