/*
 * Declares the enums shared across the village mission system: villages, ranks, scopes,
 * categories, objective and interaction kinds, and the states and outcomes of missions and
 * participants. Of these, only VillageId and MissionRank carry behaviour or data. The others are
 * plain constant sets.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.Locale;

public final class VillageMissionTypes {
    private VillageMissionTypes() {
    }

    public enum VillageId {
        LEAF, SAND, STONE, CLOUD, MIST, RAIN;

        public String displayName() {
            // Keeps the first letter and lowercases the rest, so LEAF becomes "Leaf".
            return name().substring(0, 1) + name().substring(1).toLowerCase(Locale.ROOT);
        }

        public static VillageId parse(String value) {
            if (value == null) {
                return null;
            }
            try {
                // Parsing ignores surrounding spaces and letter case, so " mist " gives MIST. Null
                // or an unknown name returns null rather than throwing.
                return VillageId.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    public enum MissionRank {
        /**
         * Values are given in constructor order: minimum level, XP fraction, procurement XP
         * fraction, base score and base Ryo. For example, D needs level 1 and pays a base of 100
         * Ryo, the amount VillageMissionRyoPolicy.defaultReward returns.
         */
        D(1, 0.10D, 0.10D, 4, 100L),
        C(10, 0.175D, 0.14D, 8, 180L),
        B(25, 0.25D, 0.17D, 14, 300L),
        A(45, 0.325D, 0.195D, 22, 500L),
        S(70, 0.40D, 0.24D, 34, 800L);

        public final int minimumLevel;
        public final double xpFraction;
        public final double procurementXpFraction;
        public final int baseScore;
        public final long baseRyoReward;

        MissionRank(
                int minimumLevel,
                double xpFraction,
                double procurementXpFraction,
                int baseScore,
                long baseRyoReward) {
            this.minimumLevel = minimumLevel;
            this.xpFraction = xpFraction;
            this.procurementXpFraction = procurementXpFraction;
            this.baseScore = baseScore;
            this.baseRyoReward = baseRyoReward;
        }
    }

    public enum MissionScope {
        SOLO, PARTY, VILLAGE, COMPETITIVE, SERVER_WIDE
    }

    public enum MissionOfferFamily {
        STANDARD, PROCUREMENT
    }

    public enum MissionCategory {
        ELIMINATION, ESCORT, DEFENSE, CAPTURE, DELIVERY, INVASION, PVP, SURVIVAL, STORY
    }

    public enum ObjectiveType {
        ELIMINATE, REACH, INTERACT, ESCORT, DEFEND, CAPTURE, DELIVER, TURN_IN_ITEMS, SURVIVE, PVP
    }

    public enum InteractionAction {
        HOLD_INSPECT, TAKE, CONTACT
    }

    public enum InteractionVisual {
        SEAL, SURVEY_MARKER, RELAY_DEVICE, OPEN_SCROLL, SAND_STANDARD, BLAST_CHARGES, NONE
    }

    public enum CoordinateStatus {
        CONFIRMED, PROVISIONAL
    }

    public enum MissionState {
        ACCEPTED, JOINING, ACTIVE, RECOVERING, RESOLVING, REWARDING, CLEANUP, COMPLETED, FAILED, CANCELLED
    }

    /**
     * VillageMissionRyoPolicy pays 1.0 for SUCCESS, 0.5 for PARTIAL, 0.35 for DRAW, and nothing
     * for FAILURE or CANCELLED.
     */
    public enum Outcome {
        SUCCESS, PARTIAL, DRAW, FAILURE, CANCELLED
    }

    public enum ParticipantState {
        REGISTERED, ACTIVE, DISCONNECTED, ELIMINATED, COMPLETED
    }
}
