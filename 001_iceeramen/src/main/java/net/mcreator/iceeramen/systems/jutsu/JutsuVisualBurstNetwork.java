/*
 * Sends short-lived jutsu visual effects from the server to clients as one packet type. send
 * delivers the packet to every player in the world within radius of the point, and sendTo targets
 * one player; both turn a near-zero direction into straight up first. The packet constructor
 * checks every field, and decode rebuilds through that same constructor, so bad data throws on
 * both sides. On the client, handle queues the fields for JutsuVisualBurstClient.spawn.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class JutsuVisualBurstNetwork extends IceeramenModElements.ModElement {
	/**
	 * Effect ids form the contiguous range 1–36, and requireEffect accepts only WIND_VACUUM_IMPACT
	 * through KIRIN_IMPACT, so a new id must follow KIRIN_IMPACT and that bound must move with it.
	 * Ids travel as one byte.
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

	/**
	 * These are variants of ELEMENTAL_COMBAT_BURST only; requireVariant accepts 1 through
	 * BURST_RASEN_LAVA for that effect, so new variants belong at the top of the range and that
	 * check must follow.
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

	public JutsuVisualBurstNetwork(IceeramenModElements instance) {
		// Registers the packet as message 90 on the shared handler; encode and decode must keep
		// the same field order.
		super(instance, 10013);
		this.elements.addNetworkMessage(90, VisualBurstS2CPacket.class, VisualBurstS2CPacket::encode, VisualBurstS2CPacket::decode,
				VisualBurstS2CPacket::handle);
	}

	public static void send(ServerWorld world, int effectId, Vector3d point, Vector3d direction, float scale, int variant, int seed,
			double radius) {
		// Null inputs and a radius outside (0, 128] send nothing instead of throwing.
		if (world == null || point == null || direction == null || radius <= 0.0D || radius > 128.0D)
			return;
		// A direction whose func_189985_c is under 1.0E-8 falls back to (0, 1, 0), otherwise
		// func_72432_b is used; without this the constructor's direction length check would throw.
		Vector3d safeDirection = direction.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : direction.func_72432_b();
		VisualBurstS2CPacket packet = new VisualBurstS2CPacket(effectId, point.field_72450_a, point.field_72448_b, point.field_72449_c,
				(float) safeDirection.field_72450_a, (float) safeDirection.field_72448_b, (float) safeDirection.field_72449_c, scale,
				variant, seed);
		// Comparing against the squared radius avoids a square root per player: radius 16 gives
		// 256, so a player 15 blocks away (225) is included and one 17 away (289) is not.
		double radiusSq = radius * radius;
		for (ServerPlayerEntity player : world.func_217490_a(candidate -> candidate.func_213303_ch().func_72436_e(point) <= radiusSq)) {
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
		}
	}

	/**
	 * Unlike send, no radius applies: the one player gets the packet at any distance, and null
	 * arguments are ignored.
	 */
	public static void sendTo(ServerPlayerEntity player, int effectId, Vector3d point, Vector3d direction, float scale, int variant,
			int seed) {
		if (player == null || point == null || direction == null)
			return;
		Vector3d safeDirection = direction.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 1.0D, 0.0D) : direction.func_72432_b();
		VisualBurstS2CPacket packet = new VisualBurstS2CPacket(effectId, point.field_72450_a, point.field_72448_b, point.field_72449_c,
				(float) safeDirection.field_72450_a, (float) safeDirection.field_72448_b, (float) safeDirection.field_72449_c, scale,
				variant, seed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Every field is checked in the constructor, which both the senders and decode go through.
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

		public VisualBurstS2CPacket(int effectId, double x, double y, double z, float directionX, float directionY, float directionZ,
				float scale, int variant, int seed) {
			this.effectId = requireEffect(effectId);
			this.x = requireFinite("x", x);
			this.y = requireFinite("y", y);
			this.z = requireFinite("z", z);
			// The direction is checked but stored as given, so a caller building the packet
			// directly must pass a roughly unit vector.
			requireDirection(directionX, directionY, directionZ);
			this.directionX = directionX;
			this.directionY = directionY;
			this.directionZ = directionZ;
			this.scale = requireScale(scale);
			// Uses the already validated effect id, since the allowed variants depend on it.
			this.variant = requireVariant(this.effectId, variant);
			this.seed = seed;
		}

		public static void encode(VisualBurstS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Jutsu visual burst packet");
			// writeByte keeps the low eight bits; effect ids and variants are already held within
			// 0–255, so decode's readUnsignedByte gives them back unchanged.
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
			// Java evaluates the arguments left to right, so the reads follow exactly the order
			// encode wrote; the constructor then re-runs all range checks on received data.
			VisualBurstS2CPacket packet = new VisualBurstS2CPacket(buffer.readUnsignedByte(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
					buffer.readUnsignedByte(), buffer.readInt());
			// A payload longer than this layout is rejected rather than partly read.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Jutsu visual burst packet");
			return packet;
		}

		public static void handle(VisualBurstS2CPacket message, Supplier<NetworkEvent.Context> context) {
			StrictPacketValidator.requirePayload(message, "Jutsu visual burst packet");
			NetworkEvent.Context packetContext = context.get();
			// enqueueWork moves spawning off the network thread onto the main thread, and
			// DistExecutor runs the inner lambda only on the client, so a dedicated server never
			// calls JutsuVisualBurstClient.
			packetContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> JutsuVisualBurstClient.spawn(message.effectId, new Vector3d(message.x, message.y, message.z),
							new Vector3d(message.directionX, message.directionY, message.directionZ), message.scale, message.variant,
							message.seed)));
			packetContext.setPacketHandled(true);
		}

		private static int requireEffect(int effectId) {
			if (effectId < WIND_VACUUM_IMPACT || effectId > KIRIN_IMPACT)
				throw new IllegalArgumentException("Unknown jutsu visual effect id: " + effectId);
			return effectId;
		}

		private static double requireFinite(String label, double value) {
			// NaN and infinities fail isFinite; beyond that each coordinate must stay within
			// 31,000,000 either way.
			if (!Double.isFinite(value) || Math.abs(value) > 31_000_000.0D)
				throw new IllegalArgumentException("Jutsu visual burst " + label + " must be finite and inside the world bounds: " + value);
			return value;
		}

		private static void requireDirection(float x, float y, float z) {
			// The squared length, computed in double, must lie between 0.25 and 2.25, meaning a
			// length of 0.5 to 1.5, which leaves room for float rounding: (0.6, 0.8, 0) gives 1.0
			// and passes, (2, 0, 0) gives 4.0 and fails.
			double lengthSquared = (double) x * x + (double) y * y + (double) z * z;
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || lengthSquared < 0.25D || lengthSquared > 2.25D)
				throw new IllegalArgumentException("Jutsu visual burst direction must be finite and normalized.");
		}

		private static float requireScale(float scale) {
			if (!Float.isFinite(scale) || scale < 0.05F || scale > 32.0F)
				throw new IllegalArgumentException("Jutsu visual burst scale must be finite and within 0.05-32: " + scale);
			return scale;
		}

		private static int requireVariant(int effectId, int variant) {
			// Every variant must fit an unsigned byte; two effects narrow it further, so
			// ELEMENTAL_COMBAT_BURST with 0 fails while any other effect accepts 0.
			if (variant < 0 || variant > 255)
				throw new IllegalArgumentException("Jutsu visual burst variant must be 0-255: " + variant);
			if (effectId == ELEMENTAL_COMBAT_BURST && (variant < BURST_EXPLOSIVE || variant > BURST_RASEN_LAVA))
				throw new IllegalArgumentException("Unknown elemental combat burst variant: " + variant);
			if (effectId == LAVA_SCORCHING_STREAM_IMPACT && variant != 0 && variant != 1)
				throw new IllegalArgumentException("Unknown Scorching Stream Rock impact variant: " + variant);
			return variant;
		}
	}
}
