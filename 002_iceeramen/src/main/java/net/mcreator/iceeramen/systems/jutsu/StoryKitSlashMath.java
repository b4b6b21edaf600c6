package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure math for the Story Kit slash: tick counts, profile curve and frame
 * values shared by the server and the renderer.
 */
public final class StoryKitSlashMath {

    /**
     * Mirrors StoryKitSlash.SWEEP_TICKS and LIFETIME_TICKS; keep them equal.
     */
    public static final int SWEEP_TICKS = 3;
    /** Last live tick; one tick more removes the entity. */
    public static final int LIFETIME_TICKS = 10;
    /** First tick of the broken-piece phase. */
    public static final int BREAK_TICK = 5;
    /** First tick after the broken-piece phase. */
    public static final int PIECES_END_TICK = LIFETIME_TICKS - 2;
    /** Server contact-scan ticks. */
    public static final int CONTACT_SCAN_TICKS = 2;
    /**
     * One contact per A/B slot set in the entity's synced data.
     */
    public static final int MAX_CONTACTS = 2;
    /**
     * 5 + 2 = 7.
     */
    public static final int IMPACT_TICKS = BREAK_TICK + CONTACT_SCAN_TICKS;

    /** Exponent that maps s = 0.62 to 0.5, so the profile peaks at s = 0.62. */
    private static final double PROFILE_EXPONENT = Math.log(0.5) / Math.log(0.62);

    /** Smear width and tail per tick. */
    private static final float[] WIDTH = {0.50f, 1.0f, 0.96f, 0.90f, 0.82f, 0.72f, 0.58f, 0.42f};
    /**
     * Both arrays need at least PIECES_END_TICK (8) entries. smearWidth reads WIDTH up to index 7,
     * and TAIL gives 1.0 from age 8.
     */
    private static final float[] TAIL = {0.08f, 0f, 0f, 0.08f, 0.16f, 0.26f, 0.38f, 0.50f};

    /** Piece fill per tick of the broken-piece phase. */
    private static final float[] PIECE_FILL = {0.86f, 0.68f, 0.48f};

    private StoryKitSlashMath() {
    }

    /** Straight-ahead direction of (yaw, pitch) in Minecraft convention. */
    public static Vector3d facing(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        // Yaw 0 gives +Z and yaw 90 gives -X. Positive pitch (looking down) gives negative y.
        return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Side vector of a facing, rolled about the facing axis. Vertical facings
     * fall back to world X so the blade always has a plane.
     */
    public static Vector3d side(float yawDegrees, float pitchDegrees, float rollDegrees) {
        Vector3d forward = facing(yawDegrees, pitchDegrees);
        Vector3d right = forward.func_72431_c(new Vector3d(0, 1, 0));
        // func_189985_c is the squared length. A straight up or down facing makes forward × up
        // almost zero.
        if (right.func_189985_c() < 1.0e-8) {
            right = new Vector3d(1, 0, 0);
        }
        right = right.func_72432_b();
        Vector3d up = right.func_72431_c(forward).func_72432_b();
        double roll = Math.toRadians(rollDegrees);
        // At yaw 0, right is (-1,0,0) and up is (0,1,0). Roll 90 turns the side vector to up.
        return right.func_186678_a(Math.cos(roll))
                .func_178787_e(up.func_186678_a(Math.sin(roll)))
                .func_72432_b();
    }

    /** Point on the arc, {@code degrees} from forward toward side. */
    public static Vector3d arcPoint(Vector3d center, Vector3d forward, Vector3d side,
            double radius, double degrees) {
        double angle = Math.toRadians(degrees);
        // 0 degrees gives center + forward·radius; 90 gives center + side·radius.
        return center.func_178787_e(forward.func_186678_a(Math.cos(angle) * radius))
                .func_178787_e(side.func_186678_a(Math.sin(angle) * radius));
    }

    /** Arc angle at slice {@code s} in [0, 1] for a total of {@code arcDegrees}. */
    public static double arcDegrees(float arcDegrees, double s) {
        // For arc 120, s 0 gives -60, s 0.5 gives 0 and s 1 gives +60. A negative arc sweeps the
        // other way.
        return arcDegrees * (s - 0.5);
    }

    /** Only the first tick is a flash frame. */
    public static boolean isFlashFrame(int age) {
        return age <= 0;
    }

    /** Smear head position as a fraction of the arc span. */
    public static float smearHead(int age) {
        return age <= 0 ? 0.80f : 1.0f;
    }

    /** Smear tail behind the head, as a fraction of the arc span. */
    public static float smearTail(int age) {
        if (age < 0) {
            return 0f;
        }
        return age < TAIL.length ? TAIL[age] : 1.0f;
    }

    /** Smear width at age; zero from the end of the broken-piece phase. */
    public static float smearWidth(int age) {
        if (age < 0) {
            return 0f;
        }
        return age < PIECES_END_TICK ? WIDTH[age] : 0f;
    }

    public static boolean isBroken(int age) {
        return age >= BREAK_TICK && age < PIECES_END_TICK;
    }

    /** Piece fill scale during the broken-piece phase (0 outside). */
    public static float pieceFill(int age) {
        // Ages 5, 6 and 7 read indexes 0, 1 and 2. The array length must equal PIECES_END_TICK -
        // BREAK_TICK.
        return isBroken(age) ? PIECE_FILL[age - BREAK_TICK] : 0f;
    }

    /** Small drift of the pieces, growing through the broken-piece phase. */
    public static float pieceDrift(int age) {
        // Gives 0.05, 0.10 and 0.15 for ages 5 to 7.
        return isBroken(age) ? 0.05f * (age - BREAK_TICK + 1) : 0f;
    }

    /** Piece count from arc length, clamped to 3..14. */
    public static int pieceCount(float arcDegrees, int perHundredDegrees) {
        // Arc 120 at 5 per hundred gives 6. Arc 30 gives 1.5, which rounds to 2 and is raised to
        // 3.
        return MathHelper.func_76125_a(
                Math.round(Math.abs(arcDegrees) / 100.0f * perHundredDegrees), 3, 14);
    }

    /** Blade thickness along slice {@code s}; zero at and beyond both ends. */
    public static float profile(double s) {
        if (s <= 0.0 || s >= 1.0) {
            return 0f;
        }
        // The exponent is about 1.45. 0.62^1.45 = 0.5, and sin(π·0.5) = 1, the peak.
        return (float) Math.sin(Math.PI * Math.pow(s, PROFILE_EXPONENT));
    }

    /**
     * Pulls a contact point back toward the slash so it sits near the body
     * surface rather than at its center.
     */
    public static Vector3d contactPoint(Vector3d localContact, double victimWidth) {
        double r = localContact.func_72433_c();
        // A point this close is returned as is, so the code never divides by a near-zero r.
        if (r < 1.0e-4) {
            return localContact;
        }
        // Half the body width plus a small margin, at most half the distance.
        double back = Math.min(victimWidth * 0.5 + 0.05, r * 0.5);
        // With r = 2 and width 0.6, back = 0.35, so the point sits 1.65 from the slash in the same
        // direction.
        return localContact.func_178788_d(localContact.func_186678_a(back / r));
    }

    /**
     * Lets the client clock catch up to the replicated server age without
     * going backward; capped one tick past the lifetime.
     */
    public static int catchUpAge(int age, int serverAge) {
        // Client 3 and server 7 give 7. Server 20 gives 11. Client 9 and server 5 stay at 9.
        int target = Math.min(serverAge, LIFETIME_TICKS + 1);
        return Math.max(age, target);
    }

    /** Clamps a scan age into the contact-scan ticks. */
    public static int contactStart(int serverStaticAge) {
        // Scan tick 0 gives 1, and 5 gives 2.
        return MathHelper.func_76125_a(serverStaticAge, 1, CONTACT_SCAN_TICKS);
    }

    /**
     * Whether a body was struck by the caster within the last 3 ticks and is
     * still near the start of its hurt animation.
     */
    public static boolean freshHit(boolean struckByCaster, int ticksSinceStruck,
            int hurtTime, int hurtDuration) {
        // A negative gap means the struck time lies after the body's current age; it is rejected.
        if (!struckByCaster || ticksSinceStruck < 0) {
            return false;
        }
        if (ticksSinceStruck > 3) {
            return false;
        }
        // With hurtDuration 10, only hurtTime 7 to 10 passes. A hurtTime of 0 always fails.
        return hurtTime > 0 && hurtTime >= hurtDuration - 3;
    }
}
