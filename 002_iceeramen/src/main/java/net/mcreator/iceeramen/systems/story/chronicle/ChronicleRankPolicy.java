package net.mcreator.iceeramen.systems.story.chronicle;

import javax.annotation.Nullable;

/**
 * Which story ranks a mission may grant, decided by the mission's kind rather than by what its
 * data claims.
 */
public final class ChronicleRankPolicy {
    private ChronicleRankPolicy() {
    }

    /**
     * Whether {@code mission} may grant {@code rank}. Academy Student is never granted; test
     * missions may grant any other rank, exams Chunin or Jonin, and a saga only Genin from its
     * {@code P} act in the player's own village.
     *
     * @param ownSaga whether the saga is set in the player's own village
     */
    public static boolean allows(ChronicleMission mission, @Nullable ChronicleMission.Rank rank,
                                 boolean ownSaga) {
        // A null mission or rank is refused rather than thrown on.
        if (mission == null || rank == null || rank == ChronicleMission.Rank.ACADEMY_STUDENT) {
            return false;
        }
        switch (mission.kind) {
            case TEST:
                return true;
            case EXAM:
                return rank == ChronicleMission.Rank.CHUNIN || rank == ChronicleMission.Rank.JONIN;
            case SAGA:
                // Genin comes only from a saga's P act in the player's own village.
                return rank == ChronicleMission.Rank.GENIN && "P".equals(mission.act) && ownSaga;
            default:
                return false;
        }
    }

    /**
     * Whether the mission's declared rank reward is one its kind may grant, assuming the
     * player's own village.
     */
    public static boolean allowsContent(ChronicleMission mission) {
        ChronicleMission.Rank rank = mission.rewards.storyRank;
        // Assuming the player's own village, a saga only needs its P act and Genin to pass.
        return rank == null || allows(mission, rank, /*ownSaga*/ true);
    }

    /**
     * A mission without a village, or one set in the player's village, counts as the player's own.
     */
    public static boolean ownSaga(ChronicleMission mission, @Nullable String playerVillage) {
        // A player with no village owns only the missions that have no village.
        return mission.village == null || mission.village.equals(playerVillage);
    }

    /**
     * Whether {@code catalog} has a Prologue saga mission for {@code village} that grants Genin.
     */
    public static boolean hasPrologueGraduation(ChronicleRegistry.Snapshot catalog, @Nullable String village) {
        if (catalog == null || village == null) return false;
        for (ChronicleMission mission : catalog.missions.values()) {
            // Missions without a village never match here.
            if (mission.kind == ChronicleArc.Kind.SAGA && "P".equals(mission.act) && village.equals(mission.village)
                && mission.rewards.storyRank == ChronicleMission.Rank.GENIN) return true;
        }
        return false;
    }

    /**
     * Whether {@code catalog} has any exam mission that grants {@code rank}.
     */
    public static boolean hasExamPromotion(ChronicleRegistry.Snapshot catalog, ChronicleMission.Rank rank) {
        if (catalog == null || rank == null) return false;
        for (ChronicleMission mission : catalog.missions.values()) {
            if (mission.kind == ChronicleArc.Kind.EXAM && mission.rewards.storyRank == rank) return true;
        }
        return false;
    }
}
