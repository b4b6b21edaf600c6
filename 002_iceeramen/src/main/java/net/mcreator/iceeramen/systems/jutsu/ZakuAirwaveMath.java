/*
 * Tick-based math for an NPC's two air-wave techniques. It works out when each technique fires and
 * how far its front has travelled. It decides who is hit and how much damage, knockback and lift
 * follow. It also drives how the black dust, ground tear, speed lanes and casting-arm pose change
 * over time. Callers pass a kind code, ticks since firing or since the cast began, and offsets
 * from the caster; every method derives its answer from the constants here and keeps no state
 * between calls. The visual helpers time themselves on the extreme front speed, and coneQuads
 * calls clod, tearScarAlpha, front, coneRollHeight and coneFrontFade, so its quad count changes at
 * the same ticks as those layers. The last section decides when incoming damage plugs the tubes
 * and how hard the backfire then hits the caster.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Locale;

import net.minecraft.util.math.MathHelper;

/**
 * Every method is static, and each kind selector treats any value other than KIND_EXTREME as the
 * base wave, so an unknown kind falls back to base-wave values instead of failing.
 */
public final class ZakuAirwaveMath {

    public static final String AIRWAVES_ID = "npc_decapitating_airwaves";
    public static final String EXTREME_ID = "npc_extreme_decapitating_airwaves";

    /**
     * Base unit of damage that airwavesDamage and extremeDamage multiply by each technique's hit
     * count: at level scale 1 and full strength the base wave deals 3.2 × 1.3 = 4.16 and the
     * extreme cone 3.2 × 2.8 = 8.96.
     */
    public static final float STORY_HIT = 3.2F;

    // ------------------------------------------------------------------
    // Decapitating Airwaves -- the base technique: a straight wave of
    // compressed air fired forward after a short tell.
    // ------------------------------------------------------------------

    public static final int AIRWAVES_TELL_TICKS = 8;
    public static final int AIRWAVES_LOCK_TICKS = 4;
    public static final int AIRWAVES_COOLDOWN_TICKS = 60;
    public static final double AIRWAVES_MIN_RANGE = 2.0;
    public static final double AIRWAVES_MAX_CAST_RANGE = 12.0;
    public static final double AIRWAVES_STRONG_RANGE = 8.0;
    public static final double AIRWAVES_REACH = 13.0;
    public static final double AIRWAVES_FAR_STRENGTH = 0.15;
    public static final double AIRWAVES_FRONT_SPEED = 1.8;

    // Blade half width at the palm and its growth per block of travel.
    public static final double AIRWAVES_HALF_WIDTH_AT_PALM = 0.9;
    public static final double AIRWAVES_HALF_WIDTH_GROWTH = 0.11;

    public static final float AIRWAVES_DAMAGE_HITS = 1.3F;
    public static final double AIRWAVES_KNOCK = 1.15;
    public static final double AIRWAVES_LIFT = 0.3;
    public static final double AIRWAVES_KNOCKDOWN_STRENGTH = 0.5;
    public static final int AIRWAVES_KNOCKDOWN_TICKS = 12;
    public static final int AIRWAVES_FOLLOW_TICKS = 6;

    // ------------------------------------------------------------------
    // Extreme Decapitating Airwaves -- a longer charge that releases a
    // wide cone of air in front of Zaku.
    // ------------------------------------------------------------------

    public static final int EXTREME_CHARGE_TICKS = 24;
    public static final int EXTREME_LOCK_TICKS = 6;
    public static final int EXTREME_COOLDOWN_TICKS = 400;
    public static final double EXTREME_MIN_RANGE = 2.5;
    public static final double EXTREME_MAX_CAST_RANGE = 12.0;
    public static final double EXTREME_RANGE = 12.0;
    public static final double EXTREME_HALF_ANGLE_DEGREES = 30.0;
    public static final double EXTREME_STRONG_RANGE = 8.0;
    public static final double EXTREME_FAR_STRENGTH = 0.7;
    public static final double EXTREME_FRONT_SPEED = 1.5;
    public static final double EXTREME_BELOW = 1.5;
    public static final double EXTREME_ABOVE = 3.0;

    public static final float EXTREME_DAMAGE_HITS = 2.8F;
    public static final double EXTREME_KNOCK = 1.5;
    public static final double EXTREME_LIFT = 0.38;
    public static final int EXTREME_KNOCKDOWN_TICKS = 20;
    public static final int EXTREME_FOLLOW_TICKS = 10;

    // ------------------------------------------------------------------
    // Black dust -- a zone shared by both techniques.
    // ------------------------------------------------------------------

    public static final int DUST_TICKS = 40;
    public static final int DUST_FADE_TICKS = 10;
    public static final int DUST_RISE_TICKS = 3;
    public static final double DUST_HEIGHT = 3.2;
    public static final double DUST_MARGIN = 1.0;

    // Minimum damage that counts as a solid hit through the wave.
    public static final float SOLID_HIT_MIN = 2.0F;
    // Share of max health that also counts as a solid hit.
    public static final float SOLID_HIT_SHARE = 0.03F;
    // Share of Zaku's own max health taken as backfire damage.
    public static final float BACKFIRE_SELF_SHARE = 0.22F;
    public static final int BACKFIRE_STAGGER_TICKS = 30;

    /**
     * Kind codes that every selector below switches on; KIND_COUNT is how many codes there are.
     */
    public static final int KIND_AIRWAVES = 0;
    public static final int KIND_EXTREME = 1;
    public static final int KIND_COUNT = 2;

    /**
     * Ground tear layout: row r sits at TEAR_FIRST + r × TEAR_STEP blocks, giving rows at 2.4,
     * 4.4, 6.4, 8.4 and 10.4, all inside the 12-block cone.
     */
    public static final int TEAR_ROWS = 5;
    public static final double TEAR_FIRST = 2.4;
    public static final double TEAR_STEP = 2.0;
    public static final double TEAR_SLOT_SPACING = 2.3;
    public static final float CLOD_GRAVITY = 0.045F;
    public static final int CLOD_SETTLE_TICKS = 6;
    /**
     * Indices into the float array that clod fills; CLOD_FIELDS is the length that array must
     * have.
     */
    public static final int CLOD_ALONG = 0;
    public static final int CLOD_OFFSET = 1;
    public static final int CLOD_HEIGHT = 2;
    public static final int CLOD_SIZE = 3;
    public static final int CLOD_SPIN = 4;
    public static final int CLOD_FIELDS = 5;
    public static final int SPEED_LANES = 9;
    public static final int FRONT_FADE_TICKS = 5;
    public static final int ROLL_SINK_TICKS = 8;
    public static final int BURST_TICKS = 5;
    public static final int JET_TICKS = 10;

    private ZakuAirwaveMath() {}

    /**
     * Tick after the cast starts at which the wave fires: 8 for the base wave and 24 for the
     * extreme charge; palmGlow measures its build-up against this tick.
     */
    public static int fireAge(int kind) {
        return kind == KIND_EXTREME ? EXTREME_CHARGE_TICKS : AIRWAVES_TELL_TICKS;
    }

    public static int lockTicks(int kind) {
        return kind == KIND_EXTREME ? EXTREME_LOCK_TICKS : AIRWAVES_LOCK_TICKS;
    }

    public static double frontSpeed(int kind) {
        return kind == KIND_EXTREME ? EXTREME_FRONT_SPEED : AIRWAVES_FRONT_SPEED;
    }

    public static double reach(int kind) {
        return kind == KIND_EXTREME ? EXTREME_RANGE : AIRWAVES_REACH;
    }

    // Distance the wave front has travelled sinceFire ticks after firing,
    // capped at reach.
    public static double front(int kind, float sinceFire, double reach) {
        // At zero or negative ticks the front has not left the palm. Example: the base wave
        // reaches 5 × 1.8 = 9 blocks after 5 ticks, and after 8 ticks the 14.4 blocks are capped
        // to the 13-block reach.
        if (sinceFire <= 0.0F) {
            return 0.0;
        }
        return Math.min(reach, sinceFire * frontSpeed(kind));
    }

    public static int travelTicks(int kind, double reach) {
        // Rounds up so the last tick still covers the full reach: 13 / 1.8 ≈ 7.2 gives 8 ticks for
        // the base wave, and 12 / 1.5 gives exactly 8 for the extreme cone.
        return (int) Math.ceil(reach / frontSpeed(kind));
    }

    // Damage scale along the wave: full up to the strong range, then
    // falling off towards the far end.
    public static double airwavesStrength(double distance) {
        if (distance <= AIRWAVES_STRONG_RANGE) {
            return 1.0;
        }
        if (distance > AIRWAVES_REACH) {
            return 0.0;
        }
        // Quadratic ease between 8 and 13 blocks: at 10.5 blocks t = 0.5 and left = 0.5, so
        // strength is 0.15 + 0.85 × 0.25 = 0.3625. At exactly 13 it bottoms out at 0.15, and past
        // the reach it drops straight to zero.
        double t = (distance - AIRWAVES_STRONG_RANGE) / (AIRWAVES_REACH - AIRWAVES_STRONG_RANGE);
        double left = 1.0 - t;
        return AIRWAVES_FAR_STRENGTH + (1.0 - AIRWAVES_FAR_STRENGTH) * left * left;
    }

    public static double extremeStrength(double distance) {
        if (distance <= EXTREME_STRONG_RANGE) {
            return 1.0;
        }
        if (distance > 13.0) {
            return 0.0;
        }
        // Linear fall-off: from 8 to 12 blocks the result drops from 1 to 0.7, so at 10 blocks t =
        // 0.5 and the strength is 1 − 0.3 × 0.5 = 0.85.
        double t = MathHelper.func_151237_a(
                (distance - EXTREME_STRONG_RANGE) / (EXTREME_RANGE - EXTREME_STRONG_RANGE), 0.0, 1.0);
        return 1.0 - (1.0 - EXTREME_FAR_STRENGTH) * t;
    }

    public static double strength(int kind, double distance) {
        return kind == KIND_EXTREME ? extremeStrength(distance) : airwavesStrength(distance);
    }

    // ------------------------------------------------------------------
    // Airwave fields.
    // ------------------------------------------------------------------

    public static double airwavesHalfWidth(double distance) {
        // The blade widens linearly with distance, and a negative distance counts as the palm:
        // half width is 0.9 at the palm and 0.9 + 0.11 × 10 = 2.0 at ten blocks.
        return AIRWAVES_HALF_WIDTH_AT_PALM + AIRWAVES_HALF_WIDTH_GROWTH * Math.max(0.0, distance);
    }

    // Wave-local test: `along` measured from the wave origin along the
    // wave axis, `across` horizontal perpendicular to it.
    public static boolean airwavesHits(double along, double across, double bodyHalfWidth) {
        // Accepts a target slightly behind the origin, down to −0.3, and lets a body poke past the
        // tip by its own half width.
        if (along < -0.3 || along > AIRWAVES_REACH + bodyHalfWidth) {
            return false;
        }
        // The body half width is added so a target counts as hit when its edge overlaps the blade,
        // not only its centre.
        return Math.abs(across) <= airwavesHalfWidth(Math.max(0.0, along)) + bodyHalfWidth;
    }

    // Horizontal cone test around the facing yaw, widened by the body half width.
    public static boolean inCone(float yaw, double dx, double dz,
                                 double bodyHalfWidth, double range, double halfAngleDegrees) {
        // dx and dz are the target's offset from the caster; height is filtered by the callers,
        // extremeHits and inDust.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > range + bodyHalfWidth) {
            return false;
        }
        // A target pressed against the caster counts as inside whatever the facing, which also
        // keeps the division by distance below away from zero.
        if (distance <= bodyHalfWidth + 0.6) {
            return true;
        }
        double rad = Math.toRadians(yaw);
        // Forward vector for the yaw; yaw 0 gives (0, 1), so it faces +z.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double cos = (dx * fx + dz * fz) / distance;
        // A target level with or behind the caster's sideways line is rejected before any angle is
        // computed.
        if (cos <= 0.0) {
            return false;
        }
        double angle = Math.toDegrees(Math.acos(MathHelper.func_151237_a(cos, -1.0, 1.0)));
        // Slack is the angle the body half width covers at this distance, so wide bodies near the
        // edge still clip the cone. For example, a half width of 0.3 at 6 blocks adds about 2.9
        // degrees to the half angle.
        double slack = Math.toDegrees(Math.atan2(bodyHalfWidth, distance));
        return angle <= halfAngleDegrees + slack;
    }

    public static boolean extremeHits(float yaw, double dx, double dy, double dz, double bodyHalfWidth) {
        // dy must lie between −1.5 and 3.0, and the horizontal offset must fall in the 12-block,
        // 30-degree cone.
        return dy >= -EXTREME_BELOW && dy <= EXTREME_ABOVE
                && inCone(yaw, dx, dz, bodyHalfWidth, EXTREME_RANGE, EXTREME_HALF_ANGLE_DEGREES);
    }

    public static float airwavesDamage(float levelScale, double strength) {
        // Level scale is floored at 0.1, so a zero or negative scale still deals a tenth: at scale
        // 0 and full strength the base wave deals 0.416.
        return (float) (STORY_HIT * AIRWAVES_DAMAGE_HITS * Math.max(0.1F, levelScale) * strength);
    }

    public static float extremeDamage(float levelScale, double strength) {
        return (float) (STORY_HIT * EXTREME_DAMAGE_HITS * Math.max(0.1F, levelScale) * strength);
    }

    public static float damage(int kind, float levelScale, double strength) {
        return kind == KIND_EXTREME
                ? extremeDamage(levelScale, strength)
                : airwavesDamage(levelScale, strength);
    }

    /**
     * The extreme cone always knocks down for 20 ticks. The base wave knocks down only at strength
     * 0.5 or more, which by airwavesStrength needs left² ≈ 0.41, t ≈ 0.36, so only targets within
     * about 9.8 blocks.
     */
    public static int knockdownTicks(int kind, double strength) {
        if (kind == KIND_EXTREME) {
            return EXTREME_KNOCKDOWN_TICKS;
        }
        return strength >= AIRWAVES_KNOCKDOWN_STRENGTH ? AIRWAVES_KNOCKDOWN_TICKS : 0;
    }

    public static double knock(int kind, double strength) {
        return (kind == KIND_EXTREME ? EXTREME_KNOCK : AIRWAVES_KNOCK) * strength;
    }

    public static double lift(int kind, double strength) {
        // Base-wave lift runs from 0.10 at zero strength to 0.30 at full strength, so strength
        // 0.3625 gives 0.1725; the extreme lift ignores strength.
        return kind == KIND_EXTREME ? EXTREME_LIFT : 0.10 + (AIRWAVES_LIFT - 0.10) * strength;
    }

    // ------------------------------------------------------------------
    // Black dust -- density in [0,1]. Zero until the front reaches the
    // distance (1.5 blocks per tick), full within 3 ticks, then gone
    // over 10 ticks after tick 40.
    // ------------------------------------------------------------------

    public static float dustDensity(float sinceFire, double distance) {
        if (sinceFire <= 0.0F || distance > AIRWAVES_REACH) {
            return 0.0F;
        }
        // Arrival uses the 1.5 blocks-per-tick cone speed for both techniques, and negative
        // distances count as zero. At 6 blocks the dust starts rising at tick 4 and is full at
        // tick 7.
        float arrive = (float) (Math.max(0.0, distance) / EXTREME_FRONT_SPEED);
        float rise = MathHelper.func_76131_a((sinceFire - arrive) / DUST_RISE_TICKS, 0.0F, 1.0F);
        float fade = 1.0F - MathHelper.func_76131_a(
                (sinceFire - DUST_TICKS) / DUST_FADE_TICKS, 0.0F, 1.0F);
        return rise * fade;
    }

    /**
     * 40 ticks at full density plus 10 of fade, so 50 ticks after firing the fade term in
     * dustDensity and tearScarAlpha has run out.
     */
    public static int dustLifetime() {
        return DUST_TICKS + DUST_FADE_TICKS;
    }

    // Level of detail from camera distance, never finer than the quality tier.
    public static int coneLod(double cameraDistance, int qualityTier) {
        // Distance bands: under 20 blocks gives detail 0, under 40 gives 1, and anything farther
        // gives 2. The max with the tier and the cap at 2 keep the result between 0 and 2, a valid
        // index into the three-entry segment arrays. For example, 30 blocks with tier 0 gives 1,
        // and 10 blocks with tier 2 gives 2.
        int lod = cameraDistance < 20.0 ? 0 : cameraDistance < 40.0 ? 1 : 2;
        return Math.min(2, Math.max(lod, qualityTier));
    }

    /**
     * Segment counts per detail level, finest first; each array is indexed by the value coneLod
     * returns.
     */
    public static final int[] FRONT_SEGMENTS = {14, 10, 6};
    public static final int[] ROLL_SEGMENTS = {14, 10, 7};
    public static final int[] ROLL_ROWS = {3, 3, 2};
    public static final int[] SCAR_SEGMENTS = {9, 6, 4};
    public static final int[] JET_SEGMENTS = {10, 8, 6};
    public static final int[] RING_SEGMENTS = {18, 12, 8};

    public static double tearRowDistance(int row) {
        return TEAR_FIRST + row * TEAR_STEP;
    }

    // Slots per row from the row's arc length over 60 degrees.
    public static int tearRowSlots(int row) {
        // Arc length divided by the slot spacing, rounded, with at least two slots. Row 0 gives
        // 2.51 / 2.3 → 1, raised to 2, and rows 1 to 4 give 2, 3, 4 and 5, so tearClodCount
        // returns 16.
        double arc = tearRowDistance(row) * Math.toRadians(60.0);
        return Math.max(2, (int) Math.round(arc / TEAR_SLOT_SPACING));
    }

    public static int tearClodCount() {
        int count = 0;
        for (int row = 0; row < TEAR_ROWS; row++) {
            count += tearRowSlots(row);
        }
        return count;
    }

    public static float tearArrival(int row) {
        // Tick at which the cone front reaches the row: row 0 at 2.4 / 1.5 = 1.6 ticks, and row 4
        // at 10.4 / 1.5 ≈ 6.93.
        return (float) (tearRowDistance(row) / EXTREME_FRONT_SPEED);
    }

    // Slots spread evenly over a 54 degree span with a small seeded nudge.
    public static double tearSlotOffsetDegrees(int seed, int row, int slot) {
        int n = tearRowSlots(row);
        double span = 54.0;
        // The nudge shifts a slot by at most a tenth of a slot width. The hash key row × 16 + slot
        // stays unique because no row has more than five slots. With two slots and no nudge the
        // offsets are −13.5 and +13.5 degrees.
        double nudge = (hash01(seed, row * 16 + slot, 5) - 0.5) * 0.2;
        return -span * 0.5 + span * (slot + 0.5 + nudge) / n;
    }

    // Fills out with {along, offset degrees, height, size, spin} for a
    // flying clod; false when the clod is not visible.
    public static boolean clod(int seed, int row, int slot, float sinceFire, double reach, float[] out) {
        double d = tearRowDistance(row);
        // Rows beyond the current reach, plus a small tolerance, show no clod; with the 12-block
        // extreme reach every row qualifies.
        if (d > reach + 0.01) {
            return false;
        }
        // Each clod's clock starts when the front reaches its row, so clods appear row by row.
        float t = sinceFire - tearArrival(row);
        if (t <= 0.0F) {
            return false;
        }
        int key = row * 16 + slot;
        double strength = extremeStrength(d);
        // Launch speed grows with its hash and with strength: at full strength up lies between
        // 0.264 and 0.352.
        float up = (float) ((0.24 + 0.08 * hash01(seed, key, 1)) * (0.75 + 0.35 * strength));
        float outward = (float) (0.08 + 0.06 * hash01(seed, key, 2));
        // Time until the arc returns to the ground: with up = 0.3, flight = 0.6 / 0.045 ≈ 13.3
        // ticks.
        float flight = 2.0F * up / CLOD_GRAVITY;
        // Motion freezes at landing; after that only the size changes.
        float air = Math.min(t, flight);
        float size = (float) ((0.26 + 0.16 * hash01(seed, key, 3)) * (0.8 + 0.3 * strength));
        size *= MathHelper.func_76131_a(t / 1.5F, 0.0F, 1.0F);
        // After landing the clod shrinks linearly over CLOD_SETTLE_TICKS and is then dropped.
        if (t > flight) {
            float settle = (t - flight) / CLOD_SETTLE_TICKS;
            if (settle >= 1.0F) {
                return false;
            }
            size *= 1.0F - settle;
        }
        out[CLOD_ALONG] = (float) (d + outward * air);
        out[CLOD_OFFSET] = (float) tearSlotOffsetDegrees(seed, row, slot);
        // 0.0225 is half of CLOD_GRAVITY, so this is the arc up·t − g·t²/2, which returns to
        // exactly zero at flight; the max keeps rounding from giving a negative height.
        out[CLOD_HEIGHT] = Math.max(0.0F, up * air - 0.0225F * air * air);
        out[CLOD_SIZE] = size;
        // Spin grows with air time, and its direction alternates with the slot's parity.
        out[CLOD_SPIN] = air * (9.0F + 10.0F * hash01(seed, key, 4)) * ((slot & 1) == 0 ? 1.0F : -1.0F);
        // out is written even when the clod is too small to draw, so callers must go by the return
        // value.
        return size > 0.01F;
    }

    public static float tearScarAlpha(int row, double reach, float sinceFire) {
        if (tearRowDistance(row) > reach + 0.01) {
            return 0.0F;
        }
        // The scar opens over two ticks after the front reaches the row, then fades on the same
        // timeline as the dust.
        float open = MathHelper.func_76131_a((sinceFire - tearArrival(row)) / 2.0F, 0.0F, 1.0F);
        float fade = 1.0F - MathHelper.func_76131_a((sinceFire - DUST_TICKS) / DUST_FADE_TICKS, 0.0F, 1.0F);
        return open * fade;
    }

    public static float coneFrontFade(float sinceFire, double reach) {
        if (sinceFire <= 0.0F) {
            return 0.0F;
        }
        // Travel time of the cone front over the reach is 8 ticks for 12 blocks; the front fades
        // over the FRONT_FADE_TICKS that follow.
        float travel = (float) (reach / EXTREME_FRONT_SPEED);
        return 1.0F - MathHelper.func_76131_a((sinceFire - travel) / FRONT_FADE_TICKS, 0.0F, 1.0F);
    }

    public static float coneRollHeight(float sinceFire, double reach) {
        if (sinceFire <= 0.0F) {
            return 0.0F;
        }
        float travel = (float) (reach / EXTREME_FRONT_SPEED);
        // The roll rises over the first two ticks and sinks over ROLL_SINK_TICKS once the front
        // has covered the reach.
        float rise = MathHelper.func_76131_a(sinceFire / 2.0F, 0.0F, 1.0F);
        return rise * (1.0F - MathHelper.func_76131_a((sinceFire - travel) / ROLL_SINK_TICKS, 0.0F, 1.0F));
    }

    public static double speedLaneOffsetDegrees(int lane) {
        double edge = 26.0;
        // Lanes spread evenly across ±26 degrees in 6.5-degree steps, with lane 4 pointing
        // straight ahead.
        return -edge + 2.0 * edge * lane / (SPEED_LANES - 1);
    }

    public static double speedLaneLag(int lane) {
        // lane × 2 mod 3 cycles 0, 2, 1, so the lags repeat as 0, 1.1 and 0.55 and neighbouring
        // lanes never start together.
        return 0.55 * (lane * 2 % 3);
    }

    // Number of quads the cone effect draws at this moment.
    public static int coneQuads(int seed, float sinceFire, double reach, int lod) {
        // Negative ticks draw nothing, while tick zero already counts the launch effects: at
        // detail 0 the jet and burst add 2 × 10 + 18 + 2 + 4 = 44 quads.
        if (sinceFire < 0.0F) {
            return 0;
        }
        int quads = 0;
        // One scratch array is reused for every clod query, because only the return value matters
        // here.
        float[] scratch = new float[CLOD_FIELDS];
        for (int row = 0; row < TEAR_ROWS; row++) {
            for (int slot = 0; slot < tearRowSlots(row); slot++) {
                // At the coarsest detail odd slots are skipped; each visible clod costs 12 quads
                // at detail 0 and 6 otherwise.
                if ((lod < 2 || (slot & 1) != 1) && clod(seed, row, slot, sinceFire, reach, scratch)) {
                    quads += lod == 0 ? 12 : 6;
                }
            }
            if (tearScarAlpha(row, reach, sinceFire) > 0.004F) {
                quads += SCAR_SEGMENTS[lod];
            }
        }
        double front = front(KIND_EXTREME, sinceFire, reach);
        // The roll costs rows × segments, doubled at detail 0: 84 quads at detail 0, 30 at detail
        // 1 and 14 at detail 2.
        if (front > 1.2 && coneRollHeight(sinceFire, reach) > 0.03F) {
            quads += ROLL_ROWS[lod] * ROLL_SEGMENTS[lod] * (lod == 0 ? 2 : 1);
        }
        if (front > 0.9 && coneFrontFade(sinceFire, reach) > 0.004F) {
            quads += FRONT_SEGMENTS[lod] * 2;
        }
        for (int lane = 0; lane < SPEED_LANES; lane++) {
            if (lod < 2 || (lane & 1) != 1) {
                // A lane's head trails the front by 0.3 plus its lag, and it is counted while it
                // lies between 0.9 blocks out and two blocks past the reach.
                double head = sinceFire * EXTREME_FRONT_SPEED - 0.3 - speedLaneLag(lane);
                if (head > 0.9 && head < reach + 2.0) {
                    quads++;
                }
            }
        }
        if (sinceFire < JET_TICKS) {
            quads += 2 * JET_SEGMENTS[lod];
        }
        if (sinceFire < BURST_TICKS) {
            quads += RING_SEGMENTS[lod] + 2;
        }
        if (sinceFire < BURST_TICKS) {
            quads += 4;
        }
        return quads;
    }

    // Integer hash of (seed, index, channel) mapped to [0, 1).
    public static float hash01(int seed, int index, int channel) {
        // Multiplies each input by its own odd constant and xors the products, then runs shift-xor
        // and multiply rounds to spread the bits; the same seed, index and channel always give the
        // same value.
        int h = seed * -1640531535 ^ index * -2048144777 ^ channel * -1028477379;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        // The unsigned shift leaves a non-negative 24-bit value, which the scale factor maps into
        // the range given above.
        return (h >>> 8) * 5.9604645e-08F;
    }

    // Cone containment for dust sampling.
    public static boolean inDust(float yaw, double dx, double dy, double dz) {
        // Dust fills a wider and taller region than the damage cone: 36 degrees with a fixed body
        // slack of 1, out to the 13-block base reach, from 1.5 below to 3.2 above.
        return dy >= -EXTREME_BELOW && dy <= DUST_HEIGHT
                && inCone(yaw, dx, dz, 1.0, AIRWAVES_REACH, 36.0);
    }

    // ------------------------------------------------------------------
    // Hit rules. Projectiles and earth or insect damage always plug the
    // tubes; any other damage only at or above the solid-hit threshold.
    // ------------------------------------------------------------------

    public static boolean plugsTubes(float amount, float maxHealth,
                                     boolean projectile, String damageType) {
        // Zero or negative damage never plugs the tubes, even from a projectile.
        if (amount <= 0.0F) {
            return false;
        }
        if (projectile || isEarthOrInsect(damageType)) {
            return true;
        }
        // The threshold is the larger of 2 and 3% of max health, with max health floored at 1: 20
        // max health gives max(2, 0.6) = 2, while 200 gives 6.
        return amount >= Math.max(SOLID_HIT_MIN, SOLID_HIT_SHARE * Math.max(1.0F, maxHealth));
    }

    public static boolean isEarthOrInsect(String damageType) {
        if (damageType == null || damageType.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing the same under any default locale; each keyword
        // matches anywhere inside the type name.
        String type = damageType.toLowerCase(Locale.ROOT);
        return type.contains("earth")
                || type.contains("mud")
                || type.contains("kikaichu")
                || type.contains("insect")
                || type.contains("aburame")
                || type.contains("swarm")
                || type.contains("tsuchigumo")
                || type.contains("sand");
    }

    // Backfire damage: a share of max health, at least 1.
    public static float backfireDamage(float maxHealth) {
        // 22% of max health: 20 gives 4.4, while 3 gives 0.66, which is raised to 1.
        return Math.max(1.0F, maxHealth * BACKFIRE_SELF_SHARE);
    }

    // ------------------------------------------------------------------
    // Pose rig for the casting arm.
    // ------------------------------------------------------------------

    // Key rows: tick, then four arm channels.
    static final float[][] AIRWAVES_KEYS = {
            {0.0F, 0.0F, 6.0F, 10.0F, 5.0F},
            {4.0F, 4.0F, 12.0F, 86.0F, 24.0F},
            {7.0F, 2.0F, 12.0F, 88.0F, 26.0F},
            {9.0F, 12.0F, 8.0F, 94.0F, 0.0F},
            {11.0F, -3.0F, 10.0F, 100.0F, 6.0F},
            {40.0F, -2.0F, 10.0F, 96.0F, 6.0F},
    };

    /**
     * Key ticks must rise from row to row, because sample uses the first pair that brackets the
     * age; this pose holds its charge shape until tick 24, the extreme fire tick.
     */
    static final float[][] EXTREME_KEYS = {
            {0.0F,  0.0F, 6.0F, 10.0F, 5.0F},
            {6.0F,  11.0F, 4.0F, 90.0F, 3.0F},
            {24.0F, 14.0F, 3.0F, 92.0F, 1.0F},
            {26.0F, -10.0F, 6.0F, 106.0F, 6.0F},
            {60.0F, -6.0F, 6.0F, 100.0F, 6.0F},
    };

    // Backfire keys, played from the backfire tick.
    static final float[][] BACKFIRE_KEYS = {
            {0.0F,  8.0F, 6.0F, 92.0F, 4.0F},
            {3.0F, -16.0F, 44.0F, 36.0F, 56.0F},
            {12.0F, 14.0F, 24.0F, 24.0F, 70.0F},
            {40.0F, 16.0F, 18.0F, 20.0F, 74.0F},
    };

    // poseRig returns null once fully blended out; otherwise
    // {blend, four arm channels, 0}.
    public static final int BLEND_IN_TICKS = 3;
    public static final int BLEND_OUT_TICKS = 6;

    /**
     * A negative endTick or backfireTick means that event has not happened; from the backfire tick
     * on, the backfire keys replace the technique pose entirely.
     */
    public static float[] poseRig(int kind, float age, float endTick, float backfireTick) {
        float[] rig;
        if (backfireTick >= 0.0F && age >= backfireTick) {
            rig = sample(BACKFIRE_KEYS, age - backfireTick);
        } else {
            rig = sample(kind == KIND_EXTREME ? EXTREME_KEYS : AIRWAVES_KEYS, age);
            if (kind == KIND_EXTREME && age < EXTREME_CHARGE_TICKS) {
                // Tremor that grows over the charge.
                float build = MathHelper.func_76131_a(age / EXTREME_CHARGE_TICKS, 0.0F, 1.0F);
                // Amplitude grows quadratically over the charge: at tick 12 build is 0.5 and amp
                // is 0.6 + 3.6 × 0.25 = 1.5, rising to 4.2 by the end of the charge.
                float amp = 0.6F + 3.6F * build * build;
                // Channels 3 and 2 shake at different rates and phases, the second at 60% of the
                // amplitude; the edits land on the fresh array that sample returned.
                rig[3] += MathHelper.func_76126_a(age * 2.7F) * amp;
                rig[2] += MathHelper.func_76126_a(age * 3.9F + 1.3F) * amp * 0.6F;
            }
        }
        float in = RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a(age / BLEND_IN_TICKS, 0.0F, 1.0F));
        float out = endTick < 0.0F ? 1.0F : 1.0F - RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - endTick) / BLEND_OUT_TICKS, 0.0F, 1.0F));
        // Blend is the smaller of blend-in and blend-out, stored in slot 0 ahead of the four arm
        // channels.
        rig[0] = Math.min(in, out);
        // The age test keeps the first ticks, while blend-in is still low, from being reported as
        // blended out.
        if (rig[0] <= 0.001F && age > BLEND_IN_TICKS) {
            return null; // fully blended out
        }
        return rig;
    }

    private static float[] sample(float[][] keys, float age) {
        // By default the first-to-last pair is used, covering ages that no pair of keys brackets.
        float[] from = keys[0];
        float[] to = keys[keys.length - 1];
        for (int i = 0; i + 1 < keys.length; i++) {
            if (age >= keys[i][0] && age <= keys[i + 1][0]) {
                from = keys[i];
                to = keys[i + 1];
                break;
            }
        }
        // The floor avoids dividing by zero when two keys share a tick.
        float span = Math.max(0.001F, to[0] - from[0]);
        float t = RockLeeTaijutsuMath.smootherstep(
                MathHelper.func_76131_a((age - from[0]) / span, 0.0F, 1.0F));
        // Past the last key the pose holds that key's values exactly.
        if (age >= keys[keys.length - 1][0]) {
            t = 1.0F;
        }
        // A new array is made on each call, so callers and the tremor can edit it without touching
        // the key tables.
        float[] rig = new float[6];
        rig[1] = from[1] + (to[1] - from[1]) * t;
        rig[2] = from[2] + (to[2] - from[2]) * t;
        rig[3] = from[3] + (to[3] - from[3]) * t;
        rig[4] = from[4] + (to[4] - from[4]) * t;
        rig[5] = 0.0F;
        return rig;
    }

    // Palm glow in [0,1]: builds up with the charge and decays over 5
    // ticks after the wave is fired.
    public static float palmGlow(int kind, float age, float endTick, float backfireTick) {
        // A backfire, or an end before firing, turns the glow off at once.
        if (backfireTick >= 0.0F && age >= backfireTick) {
            return 0.0F;
        }
        int fire = fireAge(kind);
        if (endTick >= 0.0F && endTick < fire && age >= endTick) {
            return 0.0F;
        }
        // Before firing, the glow starts at 0.25 and climbs quadratically: the base wave at tick 4
        // has build 0.5 and glow 0.4375, and the glow is full at tick 8.
        if (age < fire) {
            float build = MathHelper.func_76131_a(age / fire, 0.0F, 1.0F);
            return 0.25F + 0.75F * build * build;
        }
        // After firing, the glow falls from 1 to 0 over five ticks: at tick 10.5 of the base wave
        // it is 0.5.
        return 1.0F - MathHelper.func_76131_a((age - fire) / 5.0F, 0.0F, 1.0F);
    }
}
