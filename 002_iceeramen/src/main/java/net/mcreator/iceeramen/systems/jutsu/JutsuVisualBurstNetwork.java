/*
 * Builds validated particle-burst packets on the server and delivers them to clients, and decodes
 * and handles them on arrival. send broadcasts one packet to players of a world who are within a
 * radius, pass an optional viewer set from RinneganStoryActors and, when the position lies in an
 * isolated instance, pass DungeonIsolation.receives; sendTo targets one player after
 * DungeonIsolation.canReceive. The packet constructor checks every field, and decode goes through
 * that constructor, so bytes read from the wire face the same rules as packets built on the
 * server. The handler queues the spawn call onto the client's work queue, and the variant helpers
 * pack multi-part data into the single variant byte.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Client-facing burst channel for particle feedback originating from server-owned jutsu state.
 */
@IceeramenModElements.ModElement.Tag
public class JutsuVisualBurstNetwork extends IceeramenModElements.ModElement {
	/**
	 * Dust Beam Clash variant layout: phase in bits 0-2, profile A in bits 3-4, profile B in bits
	 * 5-6, so each profile id must be 0-3 and the packed value stays below 128.
	 */
	private static final int DUST_CLASH_PHASE_MASK = 0b111;
	private static final int DUST_CLASH_PROFILE_MASK = 0b11;
	private static final int DUST_CLASH_PROFILE_A_SHIFT = 3;
	private static final int DUST_CLASH_PROFILE_B_SHIFT = 5;
	/**
	 * Chakra Charge variant layout: color ordinal in bits 0-2 and the upper-layer flag in bit 3,
	 * giving valid variants 0-15.
	 */
	private static final int CHAKRA_CHARGE_COLOR_MASK = 0b111;
	private static final int CHAKRA_CHARGE_UPPER_LAYER_FLAG = 0b1000;

	/**
	 * Effect ids run without gaps from 1 to LAST_EFFECT_ID, and requireEffect accepts exactly that
	 * range; a new id must also raise LAST_EFFECT_ID and stay at or below 255, since encode writes
	 * it as one byte.
	 */
	public static final int WIND_VACUUM_IMPACT = 1;
	public static final int WIND_BREAKTHROUGH_IMPACT = 2;
	public static final int WIND_VACUUM_MUZZLE = 3;
	public static final int WIND_BREAKTHROUGH_MUZZLE = 4;
	public static final int WIND_PROJECTILE_REFLECTION = 5;
	public static final int GREAT_FIREBALL_IMPACT = 6;
	public static final int GREAT_FIREBALL_MUZZLE = 7;
	public static final int WATER_DRAGON_IMPACT = 8;
	public static final int WATER_DRAGON_FORMATION = 9;
	public static final int DESTROYER_FLAME_IMPACT = 10;
	public static final int DESTROYER_FLAME_MUZZLE = 11;
	public static final int EARTH_SPIKE_IMPACT = 12;
	public static final int EARTH_SPIKE_PULSE = 13;
	public static final int SUBSTITUTION_SMOKE = 14;
	public static final int RASENGAN_IMPACT = 15;
	public static final int PHOENIX_IMPACT = 16;
	public static final int PHOENIX_RELEASE = 17;
	public static final int PHOENIX_CONTACT = 18;
	public static final int LIGHTNING_BALL_PULSE = 19;
	public static final int LIGHTNING_BALL_TARGET = 20;
	public static final int LIGHTNING_BALL_IMPACT = 21;
	public static final int LIGHTNING_BALL_MUZZLE = 22;
	public static final int LIGHTNING_BALL_FIELD = 23;
	public static final int SHARK_BULLET_SPLASH = 24;
	public static final int CRYSTAL_SHURIKEN_RELEASE = 25;
	public static final int CRYSTAL_SHURIKEN_TRAIL = 26;
	public static final int CRYSTAL_SHURIKEN_IMPACT = 27;
	public static final int DUST_BEAM_ENDPOINT = 28;
	public static final int NIGHT_GUY_IMPACT = 29;
	public static final int ICE_SPIKE_SHATTER = 30;
	public static final int DUST_BEAM_CLASH = 31;
	public static final int SCORCH_GREAT_BLAST = 32;
	public static final int ELEMENTAL_COMBAT_BURST = 33;
	public static final int LAVA_SCORCHING_STREAM_IMPACT = 34;
	public static final int CHIDORI_IMPACT = 35;
	public static final int KIRIN_IMPACT = 36;
	public static final int HUMAN_BOULDER_IMPACT = 37;
	public static final int CHAKRA_CHARGE = 38;
	public static final int YASAKA_SHOCKWAVE = 39;
	public static final int ASURA_BAZOOKA_MUZZLE = 40;
	public static final int ANIMAL_SUMMON_SMOKE = 41;
	public static final int GEDO_SUMMON = 42;
	public static final int GEDO_SLAM = 43;
	public static final int PAIN_SUMMON = 44;
	public static final int ANIMAL_IMPACT = 45;
	public static final int GAMAKICHI_SUMMON = 46;
	public static final int GAMABUNTA_SUMMON = 47;
	public static final int MANDA_SUMMON = 48;
	public static final int DRAGON_SAGE_SUMMON = 49;
	public static final int WOOD_GOLEM_SUMMON = 50;
	public static final int GENJUTSU_SCREEN = 51;
	public static final int GENJUTSU_DRIFT = 52;
	public static final int TAIJUTSU_WIND = 53;
	public static final int WEAPON_SCROLL_PUFF = 54;
	public static final int EXPLOSIVE_TAG_BLAST = 55;
	public static final int WHITE_SNAKE_SMOKE = 56;
	public static final int KIT_VISUAL = 57;
	public static final int EXPLOSION_RELEASE = 58;
	public static final int LAST_EFFECT_ID = 58;

	/**
	 * Variant values for ELEMENTAL_COMBAT_BURST; requireVariant accepts BURST_EXPLOSIVE through
	 * BURST_KAMUI_SWIRL, so an entry added after the last one must also move that upper bound.
	 */
	public static final int BURST_EXPLOSIVE = 1;
	public static final int BURST_LARGE_EXPLOSIVE = 2;
	public static final int BURST_AMATERASU = 3;
	public static final int BURST_INFERNO = 4;
	public static final int BURST_FLAME_COLUMN = 5;
	public static final int BURST_THUNDER_CLOUD = 6;
	public static final int BURST_BLACK_THUNDER_CLOUD = 7;
	public static final int BURST_CHAIN_CONTROL = 8;
	public static final int BURST_ASH_BONE = 9;
	public static final int BURST_MUD_PULSE = 10;
	public static final int BURST_MUD_COFFIN = 11;
	public static final int BURST_SIX_PATHS = 12;
	public static final int BURST_BLACK_STORM = 13;
	public static final int BURST_STORM_LASER = 14;
	public static final int BURST_TSUCHIGUMO = 15;
	public static final int BURST_CLONE_POOF = 16;
	public static final int BURST_AMATERASU_CLOUD = 17;
	public static final int BURST_CHIDORI = 18;
	public static final int BURST_BLOOD = 19;
	public static final int BURST_PORTAL = 20;
	public static final int BURST_ICE = 21;
	public static final int BURST_SINGLE_EXPLOSION = 22;
	public static final int BURST_OTSUTSUKI_PORTAL = 23;
	public static final int BURST_SHOCKWAVE = 24;
	public static final int BURST_GENJUTSU = 25;
	public static final int BURST_LAVA_MUZZLE = 26;
	public static final int BURST_TRUTH_SEEKING = 27;
	public static final int BURST_RASENGAN = 28;
	public static final int BURST_RASEN_SLIME = 29;
	public static final int BURST_RASEN_SMOKE = 30;
	public static final int BURST_RASEN_PORTAL = 31;
	public static final int BURST_RASEN_WATER = 32;
	public static final int BURST_RASEN_CLOUD = 33;
	public static final int BURST_RASEN_SOUL = 34;
	public static final int BURST_RASEN_LAVA = 35;
	public static final int BURST_WOOD_DRAGON = 36;
	public static final int BURST_KAMUI_SWIRL = 37;

	public JutsuVisualBurstNetwork(IceeramenModElements elements) {
		// Registration pairs encode, decode and handle, and marks the message as flowing from
		// server to client only.
		super(elements, 10013);
		elements.addNetworkMessage(90, VisualBurstS2CPacket.class, VisualBurstS2CPacket::encode,
				VisualBurstS2CPacket::decode, VisualBurstS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/** Packs one bounded phase of the collision with both participant profile identifiers. */
	public static int encodeDustBeamClashVariant(int phaseVariant,
			KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileA,
			KekkeiJutsuEntities.DustBeamEntity.BeamProfile profileB) {
		// Example: phase 2 with profile ids 1 and 3 packs to 2 | (1 << 3) | (3 << 5) = 2 | 8 | 96
		// = 106.
		if (phaseVariant < 1 || phaseVariant > 4 || profileA == null || profileB == null)
			throw new IllegalArgumentException(
					"Dust Beam Clash particle variant requires phase 1-4 and two beam profiles.");
		return phaseVariant | (profileA.getNetworkId() << DUST_CLASH_PROFILE_A_SHIFT)
				| (profileB.getNetworkId() << DUST_CLASH_PROFILE_B_SHIFT);
	}

	public static int decodeDustBeamClashPhase(int encodedVariant) {
		// Only the low three bits are read, so 106 yields phase 2; the mask admits 0-7, and 0 and
		// 5-7 are rejected here.
		int phase = encodedVariant & DUST_CLASH_PHASE_MASK;
		if (phase < 1 || phase > 4)
			throw new IllegalArgumentException("Unknown Dust Beam Clash particle phase: " + phase);
		return phase;
	}

	public static KekkeiJutsuEntities.DustBeamEntity.BeamProfile decodeDustBeamClashProfileA(
			int encodedVariant) {
		return decodeDustBeamClashProfile(encodedVariant, DUST_CLASH_PROFILE_A_SHIFT, "A");
	}

	public static KekkeiJutsuEntities.DustBeamEntity.BeamProfile decodeDustBeamClashProfileB(
			int encodedVariant) {
		return decodeDustBeamClashProfile(encodedVariant, DUST_CLASH_PROFILE_B_SHIFT, "B");
	}

	/** Packs the chakra color and the upper-layer flag. */
	public static int encodeChakraChargeVariant(ChakraColor color, boolean upperLayer) {
		if (color == null || color.ordinal() > CHAKRA_CHARGE_COLOR_MASK)
			throw new IllegalArgumentException("Chakra charge particles require a supported chakra color.");
		return color.ordinal() | (upperLayer ? CHAKRA_CHARGE_UPPER_LAYER_FLAG : 0);
	}

	public static ChakraColor decodeChakraChargeColor(int variant) {
		// The range check runs first so only variants 0-15 reach the mask; for variant 13 the
		// color ordinal is 13 & 7 = 5.
		requireChakraChargeVariant(variant);
		return ChakraColor.values()[variant & CHAKRA_CHARGE_COLOR_MASK];
	}

	public static boolean hasChakraChargeUpperLayer(int variant) {
		requireChakraChargeVariant(variant);
		// For variant 13, 13 & 8 is non-zero, so the upper layer is set.
		return (variant & CHAKRA_CHARGE_UPPER_LAYER_FLAG) != 0;
	}

	private static void requireChakraChargeVariant(int variant) {
		// The upper bound is 7 | 8 = 15, the largest value the color bits and the flag bit can
		// form together.
		if (variant < 0 || variant > (CHAKRA_CHARGE_COLOR_MASK | CHAKRA_CHARGE_UPPER_LAYER_FLAG))
			throw new IllegalArgumentException("Unknown chakra charge particle variant: " + variant);
	}

	private static KekkeiJutsuEntities.DustBeamEntity.BeamProfile decodeDustBeamClashProfile(int encodedVariant,
			int shift, String side) {
		// Shifting brings the profile's two bits to the bottom: for 106, A reads (106 >> 3) & 3 =
		// 1 and B reads (106 >> 5) & 3 = 3.
		int profileId = (encodedVariant >> shift) & DUST_CLASH_PROFILE_MASK;
		return KekkeiJutsuEntities.DustBeamEntity.BeamProfile.fromNetworkId(profileId,
				"Dust Beam Clash particle profile " + side);
	}

	public static void send(ServerWorld world, int effectId, Vector3d position, Vector3d direction,
			float scale, int variant, int seed, double radius) {
		// Null inputs and a radius outside (0, 128] drop the burst silently, but an invalid
		// effect, scale or variant still throws from the packet constructor.
		if (world == null || position == null || direction == null || radius <= 0.0D || radius > 128.0D)
			return;
		// A direction with squared length under 1e-8 cannot be normalized meaningfully, so it is
		// replaced with straight up; either result has unit length and passes requireDirection.
		Vector3d normalized = direction.func_189985_c() < 1.0e-8D ? new Vector3d(0.0D, 1.0D, 0.0D)
				: direction.func_72432_b();
		VisualBurstS2CPacket packet = new VisualBurstS2CPacket(effectId, position.field_72450_a,
				position.field_72448_b, position.field_72449_c, (float) normalized.field_72450_a,
				(float) normalized.field_72448_b, (float) normalized.field_72449_c, scale, variant, seed);
		// Distances are compared squared, avoiding a square root per candidate player.
		double radiusSquared = radius * radius;
		// A null viewer set or a null instance turns off that filter, so with both null every
		// player in range receives the burst; one packet object is shared by all recipients.
		Set<UUID> only = RinneganStoryActors.burstViewers();
		String instance = DungeonIsolation.sourceAt(world, null, position.field_72450_a,
				position.field_72448_b, position.field_72449_c);
		for (ServerPlayerEntity player : world.func_217490_a(candidate -> candidate.func_213303_ch()
				.func_72436_e(position) <= radiusSquared
				&& (only == null || only.contains(candidate.func_110124_au()))
				&& (instance == null || DungeonIsolation.receives(candidate, instance))))
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/** Sends one burst to a single player if they may receive it at the position. */
	public static void sendTo(ServerPlayerEntity player, int effectId, Vector3d position, Vector3d direction,
			float scale, int variant, int seed) {
		// Unlike send, no radius or viewer-set filter applies here; only the isolation check
		// decides whether the player may see a burst at this position.
		if (player == null || position == null || direction == null
				|| !DungeonIsolation.canReceive(player, position))
			return;
		// Same zero-direction fallback as send, keeping the constructor's direction check
		// satisfied.
		Vector3d normalized = direction.func_189985_c() < 1.0e-8D ? new Vector3d(0.0D, 1.0D, 0.0D)
				: direction.func_72432_b();
		VisualBurstS2CPacket packet = new VisualBurstS2CPacket(effectId, position.field_72450_a,
				position.field_72448_b, position.field_72449_c, (float) normalized.field_72450_a,
				(float) normalized.field_72448_b, (float) normalized.field_72449_c, scale, variant, seed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Immutable payload whose constructor rejects any out-of-range field, so every instance,
	 * whether built on the server or decoded, can be encoded and handled without further checks;
	 * the seed is the only field passed through unchecked.
	 */
	public static final class VisualBurstS2CPacket {
		private final int effectId;
		private final double x;
		private final double y;
		private final double z;
		private final float directionX;
		private final float directionY;
		private final float directionZ;
		private final float scale;
		private final int variant;
		private final int seed;

		public VisualBurstS2CPacket(int effectId, double x, double y, double z, float directionX,
				float directionY, float directionZ, float scale, int variant, int seed) {
			this.effectId = requireEffect(effectId);
			this.x = requireFinite("x", x);
			this.y = requireFinite("y", y);
			this.z = requireFinite("z", z);
			requireDirection(directionX, directionY, directionZ);
			this.directionX = directionX;
			this.directionY = directionY;
			this.directionZ = directionZ;
			this.scale = requireScale(scale);
			this.variant = requireVariant(this.effectId, variant);
			this.seed = seed;
		}

		/**
		 * Wire layout is one byte of effect id, three doubles of position, four floats of
		 * direction and scale, one byte of variant and an int seed, 46 bytes in all. The
		 * constructor keeps the effect id and variant within 0-255, so writeByte loses nothing and
		 * readUnsignedByte restores the same values.
		 */
		public static void encode(VisualBurstS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Jutsu visual burst packet");
			buffer.writeByte(message.effectId);
			buffer.writeDouble(message.x);
			buffer.writeDouble(message.y);
			buffer.writeDouble(message.z);
			buffer.writeFloat(message.directionX);
			buffer.writeFloat(message.directionY);
			buffer.writeFloat(message.directionZ);
			buffer.writeFloat(message.scale);
			buffer.writeByte(message.variant);
			buffer.writeInt(message.seed);
		}

		public static VisualBurstS2CPacket decode(PacketBuffer buffer) {
			// Reads must stay in the same order and widths as encode; any invalid value makes the
			// constructor throw before the packet is returned.
			VisualBurstS2CPacket packet = new VisualBurstS2CPacket(buffer.readUnsignedByte(),
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(),
					buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readUnsignedByte(),
					buffer.readInt());
			// Extra bytes after the seed are rejected, so a payload longer than 46 bytes fails
			// even if its leading fields are valid.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Jutsu visual burst packet");
			return packet;
		}

		public static void handle(VisualBurstS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Jutsu visual burst packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The spawn runs through enqueueWork on the main client thread rather than the network
			// thread, and DistExecutor keeps the client-only JutsuVisualBurstClient reference from
			// being run outside the client distribution.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> JutsuVisualBurstClient.spawn(message.effectId,
							new Vector3d(message.x, message.y, message.z),
							new Vector3d(message.directionX, message.directionY, message.directionZ),
							message.scale, message.variant, message.seed)));
			context.setPacketHandled(true);
		}

		private static int requireEffect(int effectId) {
			// Ids 0 and 59-255 can arrive as an unsigned byte but are rejected here.
			if (effectId < WIND_VACUUM_IMPACT || effectId > LAST_EFFECT_ID)
				throw new IllegalArgumentException("Unknown jutsu visual effect id: " + effectId);
			return effectId;
		}

		private static double requireFinite(String label, double value) {
			// Infinite and NaN values are refused, as is any coordinate whose magnitude exceeds
			// 3.1e7.
			if (!Double.isFinite(value) || Math.abs(value) > 3.1e7D)
				throw new IllegalArgumentException("Jutsu visual burst " + label + " must be finite and inside the world bounds: " + value);
			return value;
		}

		private static void requireDirection(float x, float y, float z) {
			// Components are widened to double before squaring; the accepted band 0.25-2.25 means
			// a length between 0.5 and 1.5, leaving room for float rounding of a normalized
			// vector. A NaN component makes both comparisons false, but the isFinite checks still
			// reject it.
			double lengthSquared = x * (double) x + y * (double) y + z * (double) z;
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
					|| lengthSquared < 0.25D || lengthSquared > 2.25D)
				throw new IllegalArgumentException("Jutsu visual burst direction must be finite and normalized.");
		}

		private static float requireScale(float scale) {
			// Scale must lie in 0.05-32; NaN and infinities fail the isFinite test first.
			if (!Float.isFinite(scale) || scale < 0.05F || scale > 32.0F)
				throw new IllegalArgumentException("Jutsu visual burst scale must be finite and within 0.05-32: " + scale);
			return scale;
		}

		private static int requireVariant(int effectId, int variant) {
			// Effect-specific rules run first and throw their own messages; the general 0-255
			// check below still applies to every effect, including those with no rule of their
			// own.
			if (effectId == TAIJUTSU_WIND && (variant < 0 || variant >= 14))
				throw new IllegalArgumentException("Unknown taijutsu wind variant: " + variant);
			if (effectId == WEAPON_SCROLL_PUFF && variant != 0)
				throw new IllegalArgumentException("Weapon scroll puff has no variants.");
			if (effectId == WHITE_SNAKE_SMOKE && variant != 0)
				throw new IllegalArgumentException("White snake smoke has no variants.");
			if (effectId == KIT_VISUAL && !StoryKitVisuals.valid(variant))
				throw new IllegalArgumentException("Unknown story kit visual variant: " + variant);
			if (effectId == EXPLOSION_RELEASE && !ExplosionBlastTimeline.isValidVariant(variant))
				throw new IllegalArgumentException("Unknown Explosion Release visual variant: " + variant);
			// Accepted variants are 0, 1, 2, 4, 5 and 6: any value whose low two bits are both set
			// is refused, for example 3 since 3 & 3 == 3, and 7 fails both tests.
			if (effectId == EXPLOSIVE_TAG_BLAST && (variant < 0 || variant > 6 || (variant & 3) == 3))
				throw new IllegalArgumentException("Explosive tag blast requires the tag, vest or bee variant.");
			if (effectId == ANIMAL_IMPACT && variant != 0)
				throw new IllegalArgumentException("Animal impact burst has no variants.");
			if (effectId == GEDO_SLAM && variant != 0 && variant != 1)
				throw new IllegalArgumentException("Gedo slam burst requires barrage or smash variant.");
			if ((effectId == GEDO_SUMMON || effectId == PAIN_SUMMON || effectId == GAMAKICHI_SUMMON
					|| effectId == GAMABUNTA_SUMMON || effectId == MANDA_SUMMON
					|| effectId == DRAGON_SAGE_SUMMON || effectId == WOOD_GOLEM_SUMMON)
					&& variant != 0 && variant != 1)
				throw new IllegalArgumentException("Gedo summon burst requires smoke or seal variant.");
			// Animal summon smoke accepts 0-9.
			if (effectId == ANIMAL_SUMMON_SMOKE && (variant < 0 || variant >= 10))
				throw new IllegalArgumentException(
						"Animal summon burst requires a kind (0-4) and a cast seal flag.");
			// Every variant must fit the single byte that encode writes.
			if (variant < 0 || variant > 255)
				throw new IllegalArgumentException("Jutsu visual burst variant must be 0-255: " + variant);
			if (effectId == ELEMENTAL_COMBAT_BURST
					&& (variant < BURST_EXPLOSIVE || variant > BURST_KAMUI_SWIRL))
				throw new IllegalArgumentException("Unknown elemental combat burst variant: " + variant);
			if (effectId == LAVA_SCORCHING_STREAM_IMPACT && variant != 0 && variant != 1)
				throw new IllegalArgumentException("Unknown Scorching Stream Rock impact variant: " + variant);
			if (effectId == DUST_BEAM_CLASH)
				decodeDustBeamClashPhase(variant);
			if (effectId == DUST_BEAM_CLASH) {
				decodeDustBeamClashProfileA(variant);
				decodeDustBeamClashProfileB(variant);
			}
			if (effectId == DUST_BEAM_ENDPOINT)
				KekkeiJutsuEntities.DustBeamEntity.BeamProfile.fromNetworkId(variant,
						"Dust Beam endpoint particle profile");
			if (effectId == CHAKRA_CHARGE)
				requireChakraChargeVariant(variant);
			if (effectId == GENJUTSU_SCREEN && !GenjutsuReleaseRules.isValidScreenVariant(variant))
				throw new IllegalArgumentException("Unknown genjutsu screen variant: " + variant);
			// Genjutsu drift accepts only 0, 1 and 2.
			if (effectId == GENJUTSU_DRIFT && (variant < 0 || variant > 2))
				throw new IllegalArgumentException("Unknown genjutsu drift variant: " + variant);
			return variant;
		}
	}
}
