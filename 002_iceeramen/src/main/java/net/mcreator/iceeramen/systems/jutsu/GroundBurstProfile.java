package net.mcreator.iceeramen.systems.jutsu;

/**
 * The authored motion data of every ground-burst ({@link GroundBurstEffect}) variant: one immutable
 * profile per technique, built from the same set of tuning values.
 *
 * <p>Three palettes:</p>
 * <ul>
 *   <li>{@link #PALETTE_EARTH} -- earth arts.</li>
 *   <li>{@link #PALETTE_IRON_SAND} -- Magnet Release, iron sand.</li>
 *   <li>{@link #PALETTE_DESERT_SAND} -- Magnet Release, desert variant.</li>
 * </ul>
 *
 * <p>The crown's per-layer arrays are parallel index-for-index; the overall scale comes from
 * {@link #size}.</p>
 */
public final class GroundBurstProfile {

	public static final int LEE_SLAM = 0;
	public static final int SNAKE_EMERGE = 1;
	public static final int SNAKE_BURROW = 2;
	public static final int EARTH_GRIP = 3;
	public static final int EARTH_GRIP_LONG = 4;
	public static final int EARTH_CRACK = 5;
	/** Magnet Release: Iron Spear -- the base; {@code +1} = desert palette. */
	public static final int MAGNET_SPEAR_IMPACT = 6;
	/**
	 * Each desert id must stay base + 1, because magnet() and magnetPalette both derive it that
	 * way.
	 */
	public static final int MAGNET_SPEAR_IMPACT_DESERT = 7;
	/** Magnet Release: Iron Hammer -- the base; {@code +1} = desert palette. */
	public static final int MAGNET_HAMMER_SLAM = 8;
	public static final int MAGNET_HAMMER_SLAM_DESERT = 9;
	/** Magnet Release: Iron Coffin -- the base; {@code +1} = desert palette. */
	public static final int MAGNET_COFFIN_CRUSH = 10;
	public static final int MAGNET_COFFIN_CRUSH_DESERT = 11;
	/**
	 * COUNT sizes the registry and bounds of() and valid(). New ids must stay below it.
	 */
	public static final int COUNT = 12;

	public static final int PALETTE_EARTH = 0;
	public static final int PALETTE_IRON_SAND = 1;
	/** The desert variant of a Magnet base. */
	public static final int PALETTE_DESERT_SAND = 2;

	/** Thrown-chunk gravity (blocks/tick^2) and bounce restitution. */
	public static final double GRAVITY = 0.07D;
	public static final double BOUNCE = 0.28D;

	/**
	 * These are growth values per 2-tick step. Past the end of the table a layer is fully grown.
	 */
	private static final float[] GROW = { 0.5F, 0.82F, 1.0F };
	private static final GroundBurstProfile[] PROFILES = new GroundBurstProfile[COUNT];
	static {
		// Lee's ground slam.
		Builder lee = new Builder(LEE_SLAM, "lee_slam");
		lee.size(0.8D, 0.2D, 0.5D, 1.6D);
		lee.crown(new int[] { 13, 9, 6 }, new int[] { 4, 3, 2 }, new double[] { 0.4D, 0.98D, 1.55D },
				new double[] { 0.72D, 0.6D, 0.48D }, new double[] { 2.05D, 2.4D, 2.65D });
		lee.timing(6, 3, 0.03F, 3, 18, 4, 34);
		lee.skirt(2.3D, 0.6D, 0.45D, 0.42D, 11);
		lee.cracks(12, 0.3D, 0.15D, 1.0D, 1.3D, 0.04D, 0.035D, 40);
		lee.rocks(6, 0.6D, 0.11D, 0.12D, 0.32D, 0.16D, 0.16D, 0.15D, 360.0D, 46);
		lee.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		lee.end(52);
		register(lee.build());

		// Snake emerging from the ground, with a ring of shards.
		Builder emerge = new Builder(SNAKE_EMERGE, "snake_emerge");
		emerge.size(0.1D, 0.25D, 1.0D, 4.0D);
		emerge.crown(new int[] { 10, 7 }, new int[] { 3, 2 }, new double[] { 0.32D, 0.7D }, new double[] { 0.5D, 0.4D },
				new double[] { 1.35D, 1.55D });
		emerge.timing(6, 3, 0.03F, 3, 14, 4, 30);
		emerge.skirt(1.5D, 0.4D, 0.35D, 0.3D, 9);
		emerge.cracks(10, 0.4D, 0.12D, 0.8D, 1.0D, 0.035D, 0.03D, 36);
		emerge.rocks(5, 0.45D, 0.09D, 0.1D, 0.34D, 0.16D, 0.14D, 0.13D, 250.0D, 44);
		emerge.shards(7, 0.45D, 0.3D, 0.35D, 0.45D, 0.26D, 0.18D, 40, 49);
		emerge.end(52);
		register(emerge.build());

		// Snake burrowing into the ground.
		Builder burrow = new Builder(SNAKE_BURROW, "snake_burrow");
		burrow.size(0.1D, 0.25D, 1.0D, 4.0D);
		burrow.crown(new int[] { 8 }, new int[] { 2 }, new double[] { 0.28D }, new double[] { 0.4D }, new double[] { 1.05D });
		burrow.timing(6, 3, 0.03F, 3, 10, 4, 26);
		burrow.skirt(1.2D, 0.3D, 0.3D, 0.24D, 8);
		burrow.cracks(7, 0.35D, 0.1D, 0.55D, 0.6D, 0.03D, 0.025D, 26);
		burrow.rocks(3, 0.35D, 0.07D, 0.07D, 0.26D, 0.1D, 0.12D, 0.1D, 360.0D, 30);
		burrow.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		burrow.end(36);
		register(burrow.build());

		// Earth Grip: the long variant only holds longer.
		register(grip(EARTH_GRIP, "earth_grip", 50));
		register(grip(EARTH_GRIP_LONG, "earth_grip_long", 80));

		// Earth Crack: a small crown and crack ring, no chunks or shards.
		Builder crack = new Builder(EARTH_CRACK, "earth_crack");
		crack.size(1.0D, 0, 1.0D, 1.0D);
		crack.crown(new int[] { 6 }, new int[] { 1 }, new double[] { 0.08D }, new double[] { 0.18D }, new double[] { 0.7D });
		crack.timing(4, 3, 0.02F, 2, 6, 3, 18);
		crack.skirt(0.6D, 0.2D, 0.2D, 0.12D, 6);
		crack.cracks(8, 0.25D, 0.1D, 0.6D, 0.4D, 0.03D, 0.02D, 14);
		crack.rocks(0, 0, 0, 0, 0, 0, 0, 0, 360.0D, 18);
		crack.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		crack.end(24);
		register(crack.build());

		// Magnet Release bursts, each registered as iron sand plus a desert copy.
		magnet(MAGNET_SPEAR_IMPACT, "magnet_spear_impact", spearImpact());
		magnet(MAGNET_HAMMER_SLAM, "magnet_hammer_slam", hammerSlam());
		magnet(MAGNET_COFFIN_CRUSH, "magnet_coffin_crush", coffinCrush());
	}

	private static Builder spearImpact() {
		Builder b = new Builder(MAGNET_SPEAR_IMPACT, "magnet_spear_impact");
		b.size(1.0D, 0, 1.0D, 1.0D);
		b.crown(new int[] { 10, 7, 4 }, new int[] { 3, 2, 1 }, new double[] { 0.35D, 0.85D, 1.4D },
				new double[] { 0.56D, 0.46D, 0.36D }, new double[] { 1.35D, 1.6D, 1.75D });
		b.timing(4, 3, 0.03F, 3, 12, 4, 28);
		b.skirt(1.7D, 0.55D, 0.42D, 0.34D, 10);
		b.cracks(11, 0.35D, 0.15D, 1.0D, 1.1D, 0.045D, 0.03D, 38);
		b.rocks(8, 0.5D, 0.12D, 0.12D, 0.36D, 0.16D, 0.2D, 0.14D, 360.0D, 40);
		b.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		b.end(46);
		return b;
	}

	private static Builder hammerSlam() {
		Builder b = new Builder(MAGNET_HAMMER_SLAM, "magnet_hammer_slam");
		b.size(1.0D, 0, 1.0D, 1.0D);
		b.crown(new int[] { 16, 11, 7 }, new int[] { 5, 3, 2 }, new double[] { 0.5D, 1.25D, 2.0D },
				new double[] { 0.95D, 0.8D, 0.62D }, new double[] { 2.9D, 3.3D, 3.6D });
		b.timing(6, 3, 0.03F, 3, 20, 4, 38);
		b.skirt(3.2D, 0.8D, 0.6D, 0.55D, 13);
		b.cracks(16, 1.4D, 0.3D, 1.6D, 1.8D, 0.06D, 0.04D, 50);
		b.rocks(11, 1.2D, 0.16D, 0.14D, 0.38D, 0.2D, 0.26D, 0.2D, 360.0D, 52);
		b.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		b.end(60);
		return b;
	}

	private static Builder coffinCrush() {
		Builder b = new Builder(MAGNET_COFFIN_CRUSH, "magnet_coffin_crush");
		b.size(1.0D, 0, 1.0D, 1.0D);
		b.crown(new int[] { 9, 6, 4 }, new int[] { 2, 2, 1 }, new double[] { 0.3D, 0.95D, 1.6D },
				new double[] { 0.50D, 0.44D, 0.36D }, new double[] { 0.85D, 1.0D, 0.95D });
		b.timing(4, 3, 0.03F, 3, 10, 3, 24);
		b.skirt(1.2D, 0.4D, 0.32D, 0.26D, 8);
		b.cracks(8, 0.4D, 0.1D, 0.6D, 0.6D, 0.035D, 0.025D, 28);
		b.rocks(10, 0.5D, 0.13D, 0.1D, 0.3D, 0.14D, 0.22D, 0.14D, 360.0D, 34);
		b.shards(0, 0, 0, 0, 0, 0, 0, 0, 0);
		b.end(40);
		return b;
	}

	private static void magnet(int base, String name, Builder iron) {
		// The palette must be set before build(), because build snapshots it. copy() carries the
		// iron palette over, so the desert builder must overwrite it.
		iron.palette = PALETTE_IRON_SAND;
		register(iron.build());
		// The copy passes the same crown arrays, so the iron and desert profiles share them. A
		// write into one profile's array shows in both.
		Builder desert = iron.copy(base + 1, name + "_desert");
		desert.palette = PALETTE_DESERT_SAND;
		register(desert.build());
	}

	/**
	 * The earth slab shared by the two grip variants; only the hold differs between them, and the
	 * crack fade, rock sink, shard timing and visuals end all derive from it.
	 */
	private static GroundBurstProfile grip(int base, String name, int hold) {
		Builder b = new Builder(base, name);
		b.size(1.0D, 0, 1.0D, 1.0D);
		b.crown(new int[] { 8 }, new int[] { 2 }, new double[] { 0.18D }, new double[] { 0.32D }, new double[] { 0.95D });
		b.timing(6, 3, 0.03F, 3, 12, 4, 28);
		b.skirt(0.95D, 0.3D, 0.28D, 0.22D, 8);
		// With hold 50 the derived values are: crack fade 50, rock sink 54, shard sink 50, shard
		// end 59, visuals end 62. The long grip with hold 80 gives 80, 84, 80, 89 and 92.
		b.cracks(9, 0.45D, 0.1D, 0.7D, 0.6D, 0.035D, 0.025D, hold);
		b.rocks(4, 0.4D, 0.07D, 0.07D, 0.24D, 0.1D, 0.11D, 0.1D, 360.0D, hold + 4);
		b.shards(9, 0.5D, 0.12D, 0.95D, 0.3D, 0.26D, 0.1D, hold, hold + 9);
		// The end is hold + 12, which lets the 4-tick crack fade steps finish before the visuals
		// end.
		b.end(hold + 12);
		return b.build();
	}

	private static void register(GroundBurstProfile profile) {
		// The slot comes from the profile's own id. A second profile with the same id replaces the
		// first. An id at or above COUNT fails during class initialisation.
		PROFILES[profile.id] = profile;
	}

	/** The profile for {@code id}; unknown ids fall back to lee. */
	public static GroundBurstProfile of(int id) {
		// Every id below COUNT is registered, so this never returns null.
		return id >= 0 && id < COUNT ? PROFILES[id] : PROFILES[LEE_SLAM];
	}

	/** The profile id for a Magnet iron base id, shifted to its desert variant when the desert flag
	 * is set. */
	public static int magnetPalette(int burst, boolean desertEmergent) {
		// Only base ids are accepted. A desert id shifted again would land on the next technique's
		// base, for example 7+1 = 8, the hammer.
		if (burst != MAGNET_SPEAR_IMPACT && burst != MAGNET_HAMMER_SLAM && burst != MAGNET_COFFIN_CRUSH) {
			throw new IllegalArgumentException("Not a Magnet Release ground burst: " + burst);
		}
		return desertEmergent ? burst + 1 : burst;
	}

	/** Whether {@code id} is a registered ground-burst profile. */
	public static boolean valid(int id) {
		return id >= 0 && id < COUNT;
	}

	public final int id;
	public final String name;
	public final int palette;

	// Size.
	public final double sizeBase;
	public final double sizePerStrength;
	public final double strengthMin;
	public final double strengthMax;

	// Crown layers.
	public final int[] lobes;
	public final int[] rim;
	public final double[] height;
	public final double[] radius;
	public final double[] spread;

	// Timing (ticks).
	public final int growEnd;   // end of the growth phase
	/**
	 * holdStep is the divisor in shapeStep and swell, so it must stay positive.
	 */
	public final int holdStep;  // ticks per step once grown
	public final float swellStep;
	public final int swellMax;
	public final int holdEnd;     // lobes begin their staggered sink here
	/**
	 * staggerSlots is the floorMod divisor in lobeScale, so it must stay positive.
	 */
	public final int staggerSlots;
	public final int cloudEnd;

	// Skirt.
	public final double skirtRing;
	public final double skirtRingGrow;
	public final double skirtHalf;
	public final double skirtHeight;
	public final int skirtBumps;

	// Crack rings.
	public final int cracks;
	public final double crackInner;
	public final double crackInnerVar;
	public final double crackLength;
	public final double crackLengthVar;
	public final double crackWidth;
	public final double crackWidthVar;
	public final int crackFade;

	// Heavy chunk arcs.
	public final int rocks;
	public final double rockOffset;
	public final double rockSpeed;
	public final double rockSpeedVar;
	public final double rockVy;
	public final double rockVyVar;
	public final double rockSize;
	public final double rockSizeVar;
	public final double rockArc;
	public final int rockSinkStart;

	// Shards.
	public final int shards;
	public final double shardRadius;
	public final double shardRadiusVar;
	public final double shardHeight;
	public final double shardHeightVar;
	public final double shardWidth;
	public final double shardWidthVar;
	public final int shardSinkStart;
	public final int shardEnd;

	public final int visualsEnd;

	/**
	 * The crown arrays are kept by reference, not copied, so a profile sees any change made to
	 * them through its builder or a sibling.
	 */
	private GroundBurstProfile(Builder b) {
		this.id = b.id;
		this.name = b.name;
		this.palette = b.palette;
		this.sizeBase = b.sizeBase;
		this.sizePerStrength = b.sizePerStrength;
		this.strengthMin = b.strengthMin;
		this.strengthMax = b.strengthMax;
		this.lobes = b.lobes;
		this.rim = b.rim;
		this.height = b.height;
		this.radius = b.radius;
		this.spread = b.spread;
		this.growEnd = b.growEnd;
		this.holdStep = b.holdStep;
		this.swellStep = b.swellStep;
		this.swellMax = b.swellMax;
		this.holdEnd = b.holdEnd;
		this.staggerSlots = b.staggerSlots;
		this.cloudEnd = b.cloudEnd;
		this.skirtRing = b.skirtRing;
		this.skirtRingGrow = b.skirtRingGrow;
		this.skirtHalf = b.skirtHalf;
		this.skirtHeight = b.skirtHeight;
		this.skirtBumps = b.skirtBumps;
		this.cracks = b.cracks;
		this.crackInner = b.crackInner;
		this.crackInnerVar = b.crackInnerVar;
		this.crackLength = b.crackLength;
		this.crackLengthVar = b.crackLengthVar;
		this.crackWidth = b.crackWidth;
		this.crackWidthVar = b.crackWidthVar;
		this.crackFade = b.crackFade;
		this.rocks = b.rocks;
		this.rockOffset = b.rockOffset;
		this.rockSpeed = b.rockSpeed;
		this.rockSpeedVar = b.rockSpeedVar;
		this.rockVy = b.rockVy;
		this.rockVyVar = b.rockVyVar;
		this.rockSize = b.rockSize;
		this.rockSizeVar = b.rockSizeVar;
		this.rockArc = b.rockArc;
		this.rockSinkStart = b.rockSinkStart;
		this.shards = b.shards;
		this.shardRadius = b.shardRadius;
		this.shardRadiusVar = b.shardRadiusVar;
		this.shardHeight = b.shardHeight;
		this.shardHeightVar = b.shardHeightVar;
		this.shardWidth = b.shardWidth;
		this.shardWidthVar = b.shardWidthVar;
		this.shardSinkStart = b.shardSinkStart;
		this.shardEnd = b.shardEnd;
		this.visualsEnd = b.visualsEnd;
	}

	/** Total column lobes across all layers, rims included. */
	public int lobeCount() {
		int total = 0;
		for (int i = 0; i < lobes.length; i++)
			total += lobes[i] + rim[i];
		return total;
	}

	public int layers() {
		return lobes.length;
	}

	/**
	 * The column's shape step for tick {@code t}, or {@code -1} for negative ticks. During growth
	 * every two ticks form one step; afterwards one step per {@link #holdStep}.
	 */
	public int shapeStep(int t) {
		if (t < 0)
			return -1;
		// Growth packs two ticks into each step, and the hold then adds one step per holdStep.
		// With growEnd 6 and holdStep 3, ticks 4-5 give step 2, tick 6 gives step 3 and tick 9
		// gives step 4. holdStep must be positive or this divides by zero.
		return t < growEnd ? t / 2 : growEnd / 2 + (t - growEnd) / holdStep;
	}

	/** Crown swell at tick {@code t}: 1 while growing, then {@link #swellStep} more per hold step,
	 * up to {@link #swellMax} steps. */
	public float swell(int t) {
		if (t < growEnd)
			return 1.0F;
		// The first hold tick already adds one swellStep, and the total is capped at swellMax
		// steps. With lee's values (growEnd 6, holdStep 3, 0.03, cap 3), tick 6 gives 1.03, tick 9
		// gives 1.06, and tick 12 onward gives 1.09.
		return 1.0F + swellStep * Math.min(swellMax, (t - growEnd) / holdStep + 1);
	}

	/** Authored layer growth at tick {@code t} -- inner layers lead by one 2-tick beat. */
	public static float layerGrowth(int t, int layer) {
		if (t < 0)
			return 0.0F;
		// Layer n starts n beats late. Layer 0 reads 0.5 at ticks 0-1, 0.82 at 2-3 and 1.0 from
		// tick 4. Layer 1 is 0 until tick 2.
		int step = t / 2 - layer;
		if (step < 0)
			return 0.0F;
		return step >= GROW.length ? 1.0F : GROW[step];
	}

	/** Relative size of the local debris skirt on tick {@code t} (pop-in 0.6 -> 0.9, hold, shrink away). */
	public static float skirtScale(int t) {
		// This is the same fixed 14-tick window for every profile, independent of visualsEnd.
		if (t < 0 || t >= 14)
			return 0.0F;
		if (t < 2)
			return 0.6F;
		if (t < 4)
			return 0.9F;
		if (t < 10)
			return 1.0F;
		return t < 12 ? 0.6F : 0.3F;
	}

	/**
	 * The per-lobe scale. Until its sink starts a lobe follows its layer's growth times the swell;
	 * afterwards it shrinks in 2-tick steps (80% -> 55% -> 30% -> sunk), starting on its own
	 * stagger slot ({@code holdEnd + slot*3 - layer}).
	 */
	public float lobeScale(int t, int layer, int lobe) {
		float growth = layerGrowth(t, layer);
		if (growth <= 0.0F)
			return 0.0F;
		// floorMod keeps the slot in 0..staggerSlots-1, so the slot is never negative.
		// staggerSlots must be positive. For lee (4 slots, holdEnd 18), layer 1 lobe 2 gets slot
		// (14+3) mod 4 = 1. Its sink then starts at 18+3-1 = 20: 0.80 at ticks 20-21, 0.55 at
		// 22-23, 0.30 at 24-25, and gone from 26.
		int slot = Math.floorMod(lobe * 7 + layer * 3, staggerSlots);
		int start = holdEnd + slot * 3 - layer;
		if (t < start)
			return growth * swell(t);
		int step = (t - start) / 2;
		if (step >= 3)
			return 0.0F;
		return (0.80F - 0.25F * step) * swell(t);
	}

	/** Crack/rock/wave spread for tick {@code t}: fast thrust (0.55 -> 0.85 -> 1), then the rim
	 * holds. 0 outside the visuals. */
	public float crackSpread(int t) {
		if (t < 0 || t >= visualsEnd)
			return 0.0F;
		return t == 0 ? 0.55F : t == 1 ? 0.85F : 1.0F;
	}

	/** Crack/rock/wave alpha envelope: solid, then 3 steps out, hidden once the visuals end. */
	public float crackAlpha(int t) {
		if (t < 0 || t >= visualsEnd)
			return 0.0F;
		// Each fade step lasts 4 ticks. For lee (fade 40, end 52), the alpha is 1.0 until tick 39,
		// then 0.65, 0.35 and 0.15 across ticks 40-51.
		if (t < crackFade)
			return 1.0F;
		if (t < crackFade + 4)
			return 0.65F;
		if (t < crackFade + 8)
			return 0.35F;
		return 0.15F;
	}

	/** Rock chunk scale: full until the sink, then deflates away. */
	public float rockScale(int t) {
		if (t < 0 || t >= visualsEnd)
			return 0.0F;
		if (t < rockSinkStart)
			return 1.0F;
		// The sink deflates linearly to the last visual tick and never reaches zero before the
		// guard hides it. For lee (sink 46, end 52), tick 46 gives ≈0.86, tick 51 gives ≈0.14, and
		// tick 52 gives 0.
		return 1.0F - (t - rockSinkStart + 1) / (float) (visualsEnd - rockSinkStart + 1);
	}

	/** Shard stretch factor: quick overgrow out of the ground, settle, then sink. */
	public float shardRise(int t) {
		// Profiles authored with zero shards also have shardEnd 0, so this guard and the range
		// check agree.
		if (shards <= 0 || t < 0 || t >= shardEnd)
			return 0.0F;
		if (t == 0)
			return 0.75F;
		if (t == 1)
			return 1.12F;
		if (t < shardSinkStart)
			return 1.0F;
		// Each three sink ticks remove 0.34. Ticks s..s+2 give 0.66, and ticks s+3..s+5 give 0.32.
		return Math.max(0.0F, 1.0F - 0.34F * ((t - shardSinkStart) / 3 + 1));
	}

	/** The steady crown height at {@code strength}, at full swell. */
	public double crownHeight(float strength) {
		int tip = lobes.length - 1;
		// Evaluating swell at growEnd + holdStep*swellMax reaches the cap (1.09 for lee). The tip
		// is the last layer, so crown() must reject empty layer arrays. For lee at strength 1,
		// size is 1.0 and the height is 1.55 + 0.48*1.24*1.09 ≈ 2.20.
		return (height[tip] + radius[tip] * 1.24D * swell(growEnd + holdStep * swellMax)) * size(strength);
	}

	/** The smallest open radius left inside the crown layers at full swell and {@code strength}. */
	public double openRadius(float strength) {
		double open = Double.MAX_VALUE;
		float swell = swell(growEnd + holdStep * swellMax);
		for (int i = 0; i < lobes.length; i++)
			open = Math.min(open, spread[i] * 0.88D - radius[i] * 1.24D * swell);
		return open * size(strength);
	}

	public double size(float strength) {
		// Strength is clamped before scaling. For the snakes (0.1 + 0.25 * [1, 4]), strength 0
		// gives 0.35 and strength 10 gives 1.1. Profiles with sizePerStrength 0 stay at sizeBase
		// whatever the strength.
		return sizeBase + sizePerStrength * Math.max(strengthMin, Math.min(strengthMax, strength));
	}

	/**
	 * A heavy chunk's position at {@code age} as a closed form: a gravity arc down to the ground,
	 * one bounce (reflected vertical speed times {@link #BOUNCE}, half horizontal speed), then
	 * rest. X and Z are offsets from the spawn point.
	 */
	public static double[] chunkPosition(double age, double vx, double vy, double vz, double spawnY) {
		if (age <= 0.0D)
			return new double[] { 0.0D, spawnY, 0.0D };
		// Gravity arc until spawnY + vy*t - g/2*t^2 = 0 (solve the quadratic's positive root).
		double land = (vy + Math.sqrt(vy * vy + 2.0D * GRAVITY * spawnY)) / GRAVITY;
		if (age <= land)
			return new double[] { vx * age, spawnY + vy * age - 0.5D * GRAVITY * age * age, vz * age };
		// One bounce: reflected vertical impact speed * BOUNCE, arc again, then rest.
		double bounceVy = (vy - GRAVITY * land) * -BOUNCE;
		double flight = 2.0D * bounceVy / GRAVITY;
		double baseX = vx * land;
		double baseZ = vz * land;
		double b = age - land;
		if (b <= flight)
			return new double[] { baseX + vx * 0.5D * b, bounceVy * b - 0.5D * GRAVITY * b * b,
					baseZ + vz * 0.5D * b };
		// At rest the chunk stays where the half-speed bounce ended, on the ground.
		return new double[] { baseX + vx * 0.5D * flight, 0.0D, baseZ + vz * 0.5D * flight };
	}

	/** Whether the chunk has come to rest by {@code age}, i.e. its bounce has ended. */
	public static boolean chunkResting(double age, double vy, double spawnY) {
		// This must repeat chunkPosition's land and flight formulas exactly, or a chunk could be
		// reported resting while still moving. Change both together.
		double land = (vy + Math.sqrt(vy * vy + 2.0D * GRAVITY * spawnY)) / GRAVITY;
		double bounceVy = (vy - GRAVITY * land) * -BOUNCE;
		return age > land + 2.0D * bounceVy / GRAVITY;
	}

	private static final class Builder {
		final int id;
		final String name;
		int palette = PALETTE_EARTH;

		double sizeBase;
		double sizePerStrength;
		double strengthMin;
		double strengthMax;

		int[] lobes;
		int[] rim;
		double[] height;
		double[] radius;
		double[] spread;

		int growEnd;
		int holdStep;
		float swellStep;
		int swellMax;
		int holdEnd;
		int staggerSlots;
		int cloudEnd;

		double skirtRing;
		double skirtRingGrow;
		double skirtHalf;
		double skirtHeight;
		int skirtBumps;

		int cracks;
		double crackInner;
		double crackInnerVar;
		double crackLength;
		double crackLengthVar;
		double crackWidth;
		double crackWidthVar;
		int crackFade;

		int rocks;
		double rockOffset;
		double rockSpeed;
		double rockSpeedVar;
		double rockVy;
		double rockVyVar;
		double rockSize;
		double rockSizeVar;
		double rockArc;
		int rockSinkStart;

		int shards;
		double shardRadius;
		double shardRadiusVar;
		double shardHeight;
		double shardHeightVar;
		double shardWidth;
		double shardWidthVar;
		int shardSinkStart;
		int shardEnd;

		int visualsEnd;

		Builder(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/** A fresh builder pre-filled with this one's values under the given identity -- the
		 * magnet desert variants then override only the palette. */
		Builder copy(int id, String name) {
			Builder b = new Builder(id, name);
			b.palette = this.palette;
			b.size(this.sizeBase, this.sizePerStrength, this.strengthMin, this.strengthMax);
			b.crown(this.lobes, this.rim, this.height, this.radius, this.spread);
			b.timing(this.growEnd, this.holdStep, this.swellStep, this.swellMax, this.holdEnd, this.staggerSlots, this.cloudEnd);
			b.skirt(this.skirtRing, this.skirtRingGrow, this.skirtHalf, this.skirtHeight, this.skirtBumps);
			b.cracks(this.cracks, this.crackInner, this.crackInnerVar, this.crackLength, this.crackLengthVar, this.crackWidth, this.crackWidthVar, this.crackFade);
			b.rocks(this.rocks, this.rockOffset, this.rockSpeed, this.rockSpeedVar, this.rockVy, this.rockVyVar, this.rockSize, this.rockSizeVar, this.rockArc, this.rockSinkStart);
			b.shards(this.shards, this.shardRadius, this.shardRadiusVar, this.shardHeight, this.shardHeightVar, this.shardWidth, this.shardWidthVar, this.shardSinkStart, this.shardEnd);
			b.end(this.visualsEnd);
			return b;
		}

		void size(double base, double perStrength, double min, double max) {
			this.sizeBase = base;
			this.sizePerStrength = perStrength;
			this.strengthMin = min;
			this.strengthMax = max;
		}

		void crown(int[] lobes, int[] rim, double[] height, double[] radius, double[] spread) {
			// Zero layers are refused because crownHeight indexes the last layer.
			if (lobes.length != rim.length || lobes.length != height.length || lobes.length != radius.length
					|| lobes.length != spread.length || lobes.length == 0)
				throw new IllegalArgumentException("Ground burst " + name + ": crown layers disagree");
			this.lobes = lobes;
			this.rim = rim;
			this.height = height;
			this.radius = radius;
			this.spread = spread;
		}

		void timing(int growEnd, int holdStep, float swellStep, int swellMax, int holdEnd, int staggerSlots, int cloudEnd) {
			this.growEnd = growEnd;
			this.holdStep = holdStep;
			this.swellStep = swellStep;
			this.swellMax = swellMax;
			this.holdEnd = holdEnd;
			this.staggerSlots = staggerSlots;
			this.cloudEnd = cloudEnd;
		}

		void skirt(double ring, double ringGrow, double half, double height, int bumps) {
			this.skirtRing = ring;
			this.skirtRingGrow = ringGrow;
			this.skirtHalf = half;
			this.skirtHeight = height;
			this.skirtBumps = bumps;
		}

		void cracks(int count, double inner, double innerVar, double length, double lengthVar, double width, double widthVar, int fade) {
			this.cracks = count;
			this.crackInner = inner;
			this.crackInnerVar = innerVar;
			this.crackLength = length;
			this.crackLengthVar = lengthVar;
			this.crackWidth = width;
			this.crackWidthVar = widthVar;
			this.crackFade = fade;
		}

		void rocks(int count, double offset, double speed, double speedVar, double vy, double vyVar, double size, double sizeVar, double arc, int sinkStart) {
			this.rocks = count;
			this.rockOffset = offset;
			this.rockSpeed = speed;
			this.rockSpeedVar = speedVar;
			this.rockVy = vy;
			this.rockVyVar = vyVar;
			this.rockSize = size;
			this.rockSizeVar = sizeVar;
			this.rockArc = arc;
			this.rockSinkStart = sinkStart;
		}

		void shards(int count, double radius, double radiusVar, double height, double heightVar, double width, double widthVar, int sinkStart, int shardEnd) {
			this.shards = count;
			this.shardRadius = radius;
			this.shardRadiusVar = radiusVar;
			this.shardHeight = height;
			this.shardHeightVar = heightVar;
			this.shardWidth = width;
			this.shardWidthVar = widthVar;
			this.shardSinkStart = sinkStart;
			this.shardEnd = shardEnd;
		}

		void end(int visualsEnd) {
			this.visualsEnd = visualsEnd;
		}

		GroundBurstProfile build() {
			return new GroundBurstProfile(this);
		}
	}
}
