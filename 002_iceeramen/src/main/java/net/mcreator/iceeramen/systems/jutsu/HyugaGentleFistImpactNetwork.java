/*
 * Sends visual feedback for Gentle Fist hits from the server to nearby clients, in two packet
 * kinds: a single impact, and a point hit that also carries a combo flag. Each send helper takes
 * the flat direction from the attacker to the target and the target's position and size. It builds
 * a packet and sends it to every player tracking the target, plus the target itself. Both packet
 * constructors check their fields on the server and again during client decode, so a packet with a
 * bad value never reaches the client handler. The handler runs the spawn on the client main
 * thread.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class HyugaGentleFistImpactNetwork extends IceeramenModElements.ModElement {
	/**
	 * Registers both packet types as play-to-client messages, each bound to its own encode, decode
	 * and handle methods.
	 */
	public HyugaGentleFistImpactNetwork(IceeramenModElements instance) {
		super(instance, 10005);
		this.elements.addNetworkMessage(GentleFistImpactS2CPacket.class, GentleFistImpactS2CPacket::encode, GentleFistImpactS2CPacket::decode, GentleFistImpactS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(GentleFistPointS2CPacket.class, GentleFistPointS2CPacket::encode, GentleFistPointS2CPacket::decode, GentleFistPointS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Does nothing if either entity is null or the target is not in a server world, so a call from
	 * client code sends nothing.
	 */
	public static void sendPointHit(ServerPlayerEntity attacker, LivingEntity target, int hitIndex, boolean combo, int seed) {
		if (attacker == null || target == null || !(target.field_70170_p instanceof ServerWorld))
			return;

		// Target position minus attacker position. Example: attacker at (0, 64, 0), target at (3,
		// 70, 4) gives (3, 6, 4).
		Vector3d direction = target.func_213303_ch().func_178788_d(attacker.func_213303_ch());
		// Drops the vertical part so the direction is horizontal: (3, 6, 4) becomes (3, 0, 4).
		direction = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
		// When the two entities share nearly the same column, the difference is close to zero and
		// cannot be normalized, so the attacker's look vector, also flattened, is used instead.
		if (direction.func_189985_c() < 1.0E-4D) {
			Vector3d look = attacker.func_70040_Z();
			direction = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
		}
		// If the attacker is also looking almost straight up or down, the flattened look is near
		// zero as well, and the direction falls back to +Z. Otherwise (3, 0, 4), with squared
		// length 25, normalizes to (0.6, 0, 0.8).
		if (direction.func_189985_c() < 1.0E-4D)
			direction = new Vector3d(0.0D, 0.0D, 1.0D);
		else
			direction = direction.func_72432_b();

		// Width and height are raised to 0.35 and 0.75, and hitIndex to 1, so they pass the
		// constructor's checks. An entity id of zero or below still makes the constructor throw.
		GentleFistPointS2CPacket packet = new GentleFistPointS2CPacket(attacker.func_145782_y(), target.func_145782_y(), target.func_226277_ct_(), target.func_226278_cu_(),
				target.func_226281_cx_(), direction.field_72450_a, direction.field_72449_c, Math.max(0.35F, target.func_213311_cf()), Math.max(0.75F, target.func_213302_cg()),
				Math.max(1, hitIndex), combo, seed);
		// Delivers to every client tracking the target and, if the target is a player, to that
		// player too.
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), packet);
	}

	/**
	 * Same direction and clamping steps as sendPointHit, but builds the impact packet, which has
	 * no combo flag.
	 */
	public static void sendImpact(ServerPlayerEntity attacker, LivingEntity target, int hitIndex, int seed) {
		if (attacker == null || target == null || !(target.field_70170_p instanceof ServerWorld))
			return;

		Vector3d direction = target.func_213303_ch().func_178788_d(attacker.func_213303_ch());
		direction = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
		if (direction.func_189985_c() < 1.0E-4D) {
			Vector3d look = attacker.func_70040_Z();
			direction = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
		}
		if (direction.func_189985_c() < 1.0E-4D)
			direction = new Vector3d(0.0D, 0.0D, 1.0D);
		else
			direction = direction.func_72432_b();

		GentleFistImpactS2CPacket packet = new GentleFistImpactS2CPacket(attacker.func_145782_y(), target.func_145782_y(), target.func_226277_ct_(), target.func_226278_cu_(),
				target.func_226281_cx_(), direction.field_72450_a, direction.field_72449_c, Math.max(0.35F, target.func_213311_cf()), Math.max(0.75F, target.func_213302_cg()),
				Math.max(1, hitIndex), seed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), packet);
	}

	/**
	 * Immutable payload for a single impact. Its field order must match the order used by encode
	 * and decode.
	 */
	public static class GentleFistImpactS2CPacket {
		private final int attackerId;
		private final int targetId;
		private final double x;
		private final double y;
		private final double z;
		private final double dirX;
		private final double dirZ;
		private final float width;
		private final float height;
		private final int hitIndex;
		private final int seed;

		/**
		 * Throws IllegalArgumentException for a non-positive id or hit index, a NaN or infinite
		 * coordinate, or a width or height below its minimum. Because decode calls this
		 * constructor, bad wire data fails while decoding.
		 */
		public GentleFistImpactS2CPacket(int attackerId, int targetId, double x, double y, double z, double dirX, double dirZ, float width, float height, int hitIndex, int seed) {
			this.attackerId = requirePositiveEntityId("Gentle Fist impact attacker", attackerId);
			this.targetId = requirePositiveEntityId("Gentle Fist impact target", targetId);
			this.x = requireFiniteDouble("Gentle Fist impact x", x);
			this.y = requireFiniteDouble("Gentle Fist impact y", y);
			this.z = requireFiniteDouble("Gentle Fist impact z", z);
			this.dirX = requireFiniteDouble("Gentle Fist impact direction x", dirX);
			this.dirZ = requireFiniteDouble("Gentle Fist impact direction z", dirZ);
			this.width = requireMinimumFloat("Gentle Fist impact width", width, 0.35F);
			this.height = requireMinimumFloat("Gentle Fist impact height", height, 0.75F);
			this.hitIndex = requirePositiveInt("Gentle Fist impact hit index", hitIndex);
			// The seed is passed through unchecked, so any int, including negatives, is accepted.
			this.seed = seed;
		}

		/**
		 * Ids and hitIndex are written as variable-length ints, while the seed is a fixed
		 * four-byte int because it may be negative.
		 */
		public static void encode(GentleFistImpactS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Gentle Fist impact packet");
			buffer.func_150787_b(message.attackerId);
			buffer.func_150787_b(message.targetId);
			buffer.writeDouble(message.x);
			buffer.writeDouble(message.y);
			buffer.writeDouble(message.z);
			buffer.writeDouble(message.dirX);
			buffer.writeDouble(message.dirZ);
			buffer.writeFloat(message.width);
			buffer.writeFloat(message.height);
			buffer.func_150787_b(message.hitIndex);
			buffer.writeInt(message.seed);
		}

		public static GentleFistImpactS2CPacket decode(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the reads happen in the same order encode
			// wrote the fields; reordering the parameters would misread the stream.
			GentleFistImpactS2CPacket packet = new GentleFistImpactS2CPacket(buffer.func_150792_a(), buffer.func_150792_a(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.func_150792_a(), buffer.readInt());
			// Rejects the packet if any bytes are left over after the last field, which catches a
			// layout mismatch with encode.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Gentle Fist impact packet");
			return packet;
		}

		public static void handle(GentleFistImpactS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Gentle Fist impact packet");

			NetworkEvent.Context context = contextSupplier.get();
			// Work is queued onto the main thread, and the spawn call runs only on the physical
			// client.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> HyugaGentleFistImpactClient.spawnImpact(message.attackerId, message.targetId, message.x, message.y, message.z, message.dirX, message.dirZ,
							message.width, message.height, message.hitIndex, message.seed)));
			// Marks the packet handled right away; the spawn itself happens later, when the queued
			// work runs.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same layout and checks as the impact packet, with a combo boolean placed between hitIndex
	 * and seed.
	 */
	public static class GentleFistPointS2CPacket {
		private final int attackerId;
		private final int targetId;
		private final double x;
		private final double y;
		private final double z;
		private final double dirX;
		private final double dirZ;
		private final float width;
		private final float height;
		private final int hitIndex;
		private final boolean combo;
		private final int seed;

		public GentleFistPointS2CPacket(int attackerId, int targetId, double x, double y, double z, double dirX, double dirZ, float width, float height, int hitIndex, boolean combo,
				int seed) {
			this.attackerId = requirePositiveEntityId("Gentle Fist point attacker", attackerId);
			this.targetId = requirePositiveEntityId("Gentle Fist point target", targetId);
			this.x = requireFiniteDouble("Gentle Fist point x", x);
			this.y = requireFiniteDouble("Gentle Fist point y", y);
			this.z = requireFiniteDouble("Gentle Fist point z", z);
			this.dirX = requireFiniteDouble("Gentle Fist point direction x", dirX);
			this.dirZ = requireFiniteDouble("Gentle Fist point direction z", dirZ);
			this.width = requireMinimumFloat("Gentle Fist point width", width, 0.35F);
			this.height = requireMinimumFloat("Gentle Fist point height", height, 0.75F);
			this.hitIndex = requirePositiveInt("Gentle Fist point hit index", hitIndex);
			this.combo = combo;
			this.seed = seed;
		}

		public static void encode(GentleFistPointS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Gentle Fist point packet");
			buffer.func_150787_b(message.attackerId);
			buffer.func_150787_b(message.targetId);
			buffer.writeDouble(message.x);
			buffer.writeDouble(message.y);
			buffer.writeDouble(message.z);
			buffer.writeDouble(message.dirX);
			buffer.writeDouble(message.dirZ);
			buffer.writeFloat(message.width);
			buffer.writeFloat(message.height);
			buffer.func_150787_b(message.hitIndex);
			// The boolean goes after hitIndex and before seed; decode reads it in that same
			// position.
			buffer.writeBoolean(message.combo);
			buffer.writeInt(message.seed);
		}

		public static GentleFistPointS2CPacket decode(PacketBuffer buffer) {
			GentleFistPointS2CPacket packet = new GentleFistPointS2CPacket(buffer.func_150792_a(), buffer.func_150792_a(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.func_150792_a(), buffer.readBoolean(), buffer.readInt());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Gentle Fist point packet");
			return packet;
		}

		public static void handle(GentleFistPointS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Gentle Fist point packet");

			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> HyugaGentleFistImpactClient.spawnPointHit(message.attackerId, message.targetId, message.x, message.y, message.z, message.dirX, message.dirZ,
							message.width, message.height, message.hitIndex, message.combo, message.seed)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Zero counts as invalid as well as negative values.
	 */
	private static int requirePositiveEntityId(String label, int value) {
		if (value <= 0)
			throw new IllegalArgumentException(label + " entity id must be positive: " + value);
		return value;
	}

	private static int requirePositiveInt(String label, int value) {
		if (value <= 0)
			throw new IllegalArgumentException(label + " must be positive: " + value);
		return value;
	}

	/**
	 * Both NaN and infinite values are rejected, so only finite doubles are stored.
	 */
	private static double requireFiniteDouble(String label, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new IllegalArgumentException(label + " must be finite: " + value);
		return value;
	}

	private static float requireMinimumFloat(String label, float value, float minimum) {
		// NaN is tested separately because NaN < minimum is false, so the range comparison alone
		// would let NaN through.
		if (Float.isNaN(value) || Float.isInfinite(value) || value < minimum)
			throw new IllegalArgumentException(label + " must be finite and at least " + minimum + ": " + value);
		return value;
	}
}
