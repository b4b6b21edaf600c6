/*
 * Maps a story mission id to the enemy power its fights should field, and returns -1 for any id it
 * does not recognise. expected tries four id shapes in a fixed order: prologue ids (a village
 * letter, P, then a digit), act one ids (a village letter and a digit), other letter codes with a
 * digit, and dotted arc.beat ids. It hands the act one and dotted forms to actOne and beat. The
 * order matters because a one-letter act one id such as S3 would also match the generic lettered
 * pattern.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The expected enemy power for story missions, keyed by mission id.
 */
public final class StoryPowerCurve {
    /**
     * Holds only static lookups, so it is never instantiated.
     */
    private StoryPowerCurve() {
    }

    /** Act one street climb: the first main's power and the per-beat step. */
    public static final int ACT_ONE_STEP = 3;
    public static final int ACT_ONE_START = 6;

    /**
     * Only the six village letters match, with a single digit from 1 to 9, so ids with two-digit
     * numbers fall through to the dotted form or to -1.
     */
    private static final Pattern PROLOGUE = Pattern.compile("([LSIKMR])P([1-9])");
    private static final Pattern ACT_ONE = Pattern.compile("([LSIKMR])([1-9])");
    private static final Pattern NUMBERED = Pattern.compile("([A-Z]+)([1-9])");
    /**
     * The arc part is greedy, so for a.b.3 the arc is a.b; the beat number runs from 1 to 99.
     */
    private static final Pattern BEAT = Pattern.compile("(.+)\\.([1-9][0-9]?)");

    /** The expected enemy power for a mission id; {@code -1} when the id isn't on the curve. */
    public static int expected(String missionId) {
        if (missionId == null || missionId.isEmpty()) {
            return -1;
        }
        Matcher m = PROLOGUE.matcher(missionId);
        // Math.round rounds halves up, so LP3 gives 1 + 1.5 = 2.5, which becomes 3, and beat 9
        // tops out at 7.
        if (m.matches()) {
            // Prologues climb 0.75 per beat from 1, rounded.
            return (int) Math.round(1.0 + 0.75 * (Integer.parseInt(m.group(2)) - 1));
        }
        // Checked before NUMBERED, which would also accept S3; letters outside the villages, such
        // as W, skip on to the next pattern.
        m = ACT_ONE.matcher(missionId);
        if (m.matches()) {
            return actOne(m.group(1).charAt(0), Integer.parseInt(m.group(2)));
        }
        m = NUMBERED.matcher(missionId);
        if (m.matches()) {
            int n = Integer.parseInt(m.group(2));
            // n is 1 to 9 here, and ladders with a default arm give 90 for any beat past their
            // listed ones, so CS8 and CS9 both give 90, while PSU3 gives 45 + 30 = 75.
            switch (m.group(1)) {
                // 21,24,27,30,33,36 then 42 on the seventh
                case "EC": return n == 7 ? 42 : 21 + 3 * (n - 1);
                case "CE": return 39;
                case "EJ": return 46 + 2 * (n - 1);
                case "W": return 30 + 3 * (n - 1);
                case "PMS": return 50;
                case "CS": return switch (n) { case 1 -> 8; case 2 -> 44; case 3 -> 46;
                    case 4 -> 52; case 5 -> 58; case 6 -> 66; case 7 -> 50; default -> 90; };
                case "CI": return switch (n) { case 1 -> 8; case 2 -> 44; case 3 -> 58; default -> 90; };
                case "PEMS": return 85;
                case "PSG": return 60 + 3 * (n - 1);
                case "PRN": return 70 + 3 * (n - 1);
                case "PTC": return 75;
                case "PTS": return n <= 2 ? 45 : 60;
                case "PSU": return 45 + 10 * n;
                default: return -1;
            }
        }
        // Reached only for ids that no earlier pattern took; S1.4 becomes beat("S1", 4) = 33 + 12
        // = 45, and anything without a dot gives -1.
        m = BEAT.matcher(missionId);
        return m.matches() ? beat(m.group(1), Integer.parseInt(m.group(2))) : -1;
    }

    /** Act one mains per village: a street climb, the village's last mission at 45. */
    static int actOne(char village, int n) {
        // last is the village's final main; any n beyond it is off the curve.
        int last = switch (village) {
            case 'L', 'K', 'M' -> 6;
            case 'S', 'I' -> 7;
            case 'R' -> 5;
            default -> -1;
        };
        if (n > last) {
            return -1;
        }
        if (n == last) {
            return 45;
        }
        // Some villages replace one beat before their finale with a fixed spike instead of the
        // climb: S6 gives 33, I6 gives 42 and R4 gives 42, while L5 gives 6 + 12 = 18.
        if (village == 'S' && n == 6) {
            return 33;
        }
        if (village == 'I' && n == 6) {
            return 42;
        }
        if (village == 'R' && n == 4) {
            return 42;
        }
        // steady street climb: arrival 6, +3 per beat
        return n <= 5 ? ACT_ONE_START + ACT_ONE_STEP * (n - 1) : -1;
    }

    /**
     * Dotted beat ids: the arc name and the beat number.
     */
    static int beat(String arc, int n) {
        // Named arcs are matched exactly before the kg_ and clan_ prefixes are tried.
        return switch (arc) {
            case "S1"  -> 33 + 3 * n;
            case "S2"  -> 42 + 3 * n;
            case "S7"  -> 24;
            case "S8"  -> 50;
            case "S9"  -> 33 + 3 * n;
            case "S24" -> 52;
            case "S31" -> 28 + 2 * n;
            case "chr_the_teacher_s_will" -> 4 + n;
            // Beats 1 to 4 give 42 to 45, beat 5 gives 55, and any later beat gives 70.
            case "chr_self_loving_carnage" -> n <= 4 ? 41 + n : n == 5 ? 55 : 70;
            case "chr_granddaughter_of_the_scales" -> n == 1 ? 10 : 70 + 5 * n;
            case "chr_team_samui" -> 50;
            case "chr_the_demon_s_coup" -> 6 + 2 * n;
            case "chr_a_hero_s_water" -> 28 + 2 * n;
            case "chr_hive_of_the_first_tsuchikage" -> 41 + n;
            case "chr_wind_of_the_kazekage_s_daughter" -> n <= 3 ? 41 + n : n == 4 ? 55 : 57;
            case "chr_the_eternal_genin_s_gate" -> n <= 4 ? 30 + n : 75;
            // Beats 1 to 3 give 7, 10 and 12 (the third is one lower), beat 4 gives 16, and later
            // beats give 75.
            case "chr_the_stolen_eye" -> n <= 3 ? 4 + 3 * n - (n == 3 ? 1 : 0) : n == 4 ? 16 : 75;
            default -> {
                // kage and clan arcs share one ladder each, whatever their name
                if (arc.startsWith("kg_")) {
                    // Beats 4 and up all give 58.
                    yield switch (n) { case 1 -> 44; case 2 -> 47; case 3 -> 53; default -> 58; };
                }
                if (arc.startsWith("clan_")) {
                    yield switch (n) { case 1 -> 8; case 2 -> 44; case 3 -> 46;
                        case 4 -> 58; case 5 -> 75; default -> 90; };
                }
                yield -1;
            }
        };
    }
}
