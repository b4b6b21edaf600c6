/*
 * Builds and sends server-to-client packets for Uchiha visual effects and delivers them to
 * client-side renderers and overlays. Static send helpers take server entities, clamp durations,
 * and pick who receives each packet: the player and everyone tracking them, one player, or
 * everyone within 96 blocks of a point. Every packet constructor validates its fields, so a bad
 * value fails on the server when the packet is built and on the client when it is decoded. Each
 * decode reads fields in the order encode wrote them and rejects leftover bytes. Each handler
 * queues its work for the main thread and runs it only on the client.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.gui.shinobi.SasukeGenjutsuOverlay;
import net.mcreator.iceeramen.gui.shinobi.SharinganCoercionOverlay;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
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
public class UchihaVisualNetwork extends IceeramenModElements.ModElement {
	/**
	 * The registrations pair each numeric id with one packet class and that class's encode, decode
	 * and handle methods, for play-phase server-to-client delivery only.
	 */
	public UchihaVisualNetwork(IceeramenModElements instance) {
		super(instance, 10012);
		instance.addNetworkMessage(85, DojutsuAfterimageS2CPacket.class,
				DojutsuAfterimageS2CPacket::encode, DojutsuAfterimageS2CPacket::decode,
				DojutsuAfterimageS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(86, CrowGenjutsuS2CPacket.class,
				CrowGenjutsuS2CPacket::encode, CrowGenjutsuS2CPacket::decode,
				CrowGenjutsuS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(87, SasukeGenjutsuS2CPacket.class,
				SasukeGenjutsuS2CPacket::encode, SasukeGenjutsuS2CPacket::decode,
				SasukeGenjutsuS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(141, SharinganCoercionS2CPacket.class,
				SharinganCoercionS2CPacket::encode, SharinganCoercionS2CPacket::decode,
				SharinganCoercionS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(145, CrowConcealmentStateS2CPacket.class,
				CrowConcealmentStateS2CPacket::encode, CrowConcealmentStateS2CPacket::decode,
				CrowConcealmentStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * A null player is ignored silently. The duration is clamped to 8..15, the same range the
	 * packet constructor enforces, so it cannot throw for that field: 20 becomes 15 and 3 becomes
	 * 8. The flag is true only for the exact id "base_sharingan". One random seed is drawn per
	 * call, so every receiver of this packet gets the same seed.
	 */
	public static void sendDojutsuAfterimage(ServerPlayerEntity player, String dojutsuId, int durationTicks) {
		if (player == null) {
			return;
		}
		DojutsuAfterimageS2CPacket packet = new DojutsuAfterimageS2CPacket(
				player.func_145782_y(),
				player.func_226277_ct_(),
				player.func_226278_cu_(),
				player.func_226281_cx_(),
				player.field_70177_z,
				player.field_70125_A,
				Math.max(8, Math.min(15, durationTicks)),
				"base_sharingan".equals(dojutsuId),
				player.func_70681_au().nextInt());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
	}

	/**
	 * Same flow as the afterimage sender, but the duration is clamped to 40..120: 200 becomes 120
	 * and 10 becomes 40. The owner and everyone tracking it receive the packet.
	 */
	public static void sendCrowGenjutsu(LivingEntity owner, int durationTicks) {
		if (owner == null) {
			return;
		}
		CrowGenjutsuS2CPacket packet = new CrowGenjutsuS2CPacket(
				owner.func_145782_y(),
				owner.func_226277_ct_(),
				owner.func_226278_cu_(),
				owner.func_226281_cx_(),
				owner.field_70177_z,
				Math.max(40, Math.min(120, durationTicks)),
				owner.func_70681_au().nextInt());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), packet);
	}

	/**
	 * Unlike the other crow senders, the caller supplies the owner id and seed, and only the world
	 * and origin are null-checked. An ownerId of zero or less makes the constructor throw.
	 * Receivers are chosen by distance: everyone within 96 blocks of origin in the dimension given
	 * by world.func_234923_W_().
	 */
	public static void sendCrowBurst(ServerWorld world, int ownerId, Vector3d origin, float yaw, int durationTicks,
			int seed) {
		if (world == null || origin == null) {
			return;
		}
		int clampedDuration = Math.max(40, Math.min(120, durationTicks));
		CrowGenjutsuS2CPacket packet = new CrowGenjutsuS2CPacket(
				ownerId, origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, yaw, clampedDuration, seed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.NEAR.with(
				PacketDistributor.TargetPoint.p(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 96,
						world.func_234923_W_())), packet);
	}

	/**
	 * Sends the same crow packet to a single viewer, with a seed drawn from the owner's random
	 * source. Each call therefore gets its own seed, separate from any broadcast send.
	 */
	public static void sendCrowGenjutsuTo(ServerPlayerEntity viewer, LivingEntity owner, int durationTicks) {
		if (viewer == null || owner == null) {
			return;
		}
		CrowGenjutsuS2CPacket packet = new CrowGenjutsuS2CPacket(
				owner.func_145782_y(),
				owner.func_226277_ct_(),
				owner.func_226278_cu_(),
				owner.func_226281_cx_(),
				owner.field_70177_z,
				Math.max(40, Math.min(120, durationTicks)),
				owner.func_70681_au().nextInt());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
	}

	/**
	 * Only a target that is a ServerPlayerEntity gets the overlay. Any other target, including
	 * null, is ignored silently. The attacker is only null-checked and not otherwise used.
	 */
	public static void sendSasukeGenjutsu(ServerPlayerEntity attacker, LivingEntity target, int durationTicks) {
		if (attacker == null || !(target instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity victim = (ServerPlayerEntity) target;
		sendSasukeGenjutsuOverlay(victim, durationTicks);
	}

	/**
	 * The duration is not clamped here. It must already be within
	 * 8..UchihaJutsuCastHelper.SASUKE_GENJUTSU_MAX_EFFECT_TICKS, or the packet constructor throws
	 * IllegalArgumentException.
	 */
	public static void sendSasukeGenjutsuOverlay(ServerPlayerEntity victim, int durationTicks) {
		if (victim == null) {
			return;
		}
		SasukeGenjutsuS2CPacket packet = new SasukeGenjutsuS2CPacket(victim.func_145782_y(), durationTicks);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
	}

	public static void sendSharinganCoercionOverlay(ServerPlayerEntity victim) {
		if (victim == null) {
			return;
		}
		SharinganCoercionS2CPacket packet = new SharinganCoercionS2CPacket(victim.func_145782_y());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> victim), packet);
	}

	/**
	 * Unlike the visual senders, an invalid player throws instead of returning quietly.
	 */
	public static void sendCrowConcealmentState(ServerPlayerEntity player, boolean concealed) {
		requireTrackedServerPlayer(player, "Crow concealment owner");
		CrowConcealmentStateS2CPacket packet = new CrowConcealmentStateS2CPacket(
				player.func_145782_y(), player.func_110124_au(), concealed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
	}

	public static void sendCrowConcealmentStateTo(ServerPlayerEntity viewer, ServerPlayerEntity player, boolean concealed) {
		requireTrackedServerPlayer(player, "Crow concealment owner");
		requireTrackedServerPlayer(viewer, "Crow concealment viewer");
		// The two players' field_70170_p values are compared by reference, so they must be the
		// same world object, not merely equal.
		if (viewer.field_70170_p != player.field_70170_p) {
			throw new IllegalArgumentException("Crow concealment viewer and owner must share a server world.");
		}
		CrowConcealmentStateS2CPacket packet = new CrowConcealmentStateS2CPacket(
				player.func_145782_y(), player.func_110124_au(), concealed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
	}

	/**
	 * Immutable afterimage payload. Validation sits in the constructor, so server-built and
	 * decoded packets obey the same rules: positive id, finite position and angles, and a duration
	 * of 8..15 ticks inclusive.
	 */
	public static class DojutsuAfterimageS2CPacket {
		private final int entityId;
		private final double x;
		private final double y;
		private final double z;
		private final float yaw;
		private final float pitch;
		private final int durationTicks;
		private final boolean sharingan;
		private final int seed;

		public DojutsuAfterimageS2CPacket(int entityId, double x, double y, double z, float yaw, float pitch,
				int durationTicks, boolean sharingan, int seed) {
			this.entityId = requirePositiveEntityId("Dojutsu afterimage entity", entityId);
			this.x = requireFiniteDouble("Dojutsu afterimage x", x);
			this.y = requireFiniteDouble("Dojutsu afterimage y", y);
			this.z = requireFiniteDouble("Dojutsu afterimage z", z);
			this.yaw = requireFiniteFloat("Dojutsu afterimage yaw", yaw);
			this.pitch = requireFiniteFloat("Dojutsu afterimage pitch", pitch);
			this.durationTicks = requireTicksInRange("Dojutsu afterimage duration", durationTicks, 8, 15);
			this.sharingan = sharingan;
			this.seed = seed;
		}

		/**
		 * Wire layout: id via func_150787_b, three doubles, two floats, duration via
		 * func_150787_b, boolean, raw int seed. decode must read fields in exactly this order and
		 * with the same methods.
		 */
		public static void encode(DojutsuAfterimageS2CPacket message, PacketBuffer buf) {
			StrictPacketValidator.requirePayload(message, "Dojutsu afterimage packet");
			buf.func_150787_b(message.entityId);
			buf.writeDouble(message.x);
			buf.writeDouble(message.y);
			buf.writeDouble(message.z);
			buf.writeFloat(message.yaw);
			buf.writeFloat(message.pitch);
			buf.func_150787_b(message.durationTicks);
			buf.writeBoolean(message.sharingan);
			buf.writeInt(message.seed);
		}

		/**
		 * Java evaluates constructor arguments left to right, so the reads follow the write order.
		 * Out-of-range wire values throw from the constructor before the trailing-byte check runs.
		 */
		public static DojutsuAfterimageS2CPacket decode(PacketBuffer buf) {
			DojutsuAfterimageS2CPacket packet = new DojutsuAfterimageS2CPacket(
					buf.func_150792_a(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readFloat(), buf.readFloat(), buf.func_150792_a(), buf.readBoolean(), buf.readInt());
			StrictPacketValidator.requireNoTrailingBytes(buf, "Dojutsu afterimage packet");
			return packet;
		}

		/**
		 * enqueueWork moves the effect off the network thread onto the main thread.
		 * unsafeRunWhenOn(Dist.CLIENT) means nothing runs on a dedicated server. The packet is
		 * marked handled right away, while the queued work runs later.
		 */
		public static void handle(DojutsuAfterimageS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Dojutsu afterimage packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> UchihaVisualClient.spawnAfterimage(message.entityId, message.x, message.y, message.z,
							message.yaw, message.pitch, message.durationTicks, message.sharingan, message.seed)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same layout and checks as the afterimage packet, without pitch or the sharingan flag, and
	 * with a duration range of 40..120 ticks.
	 */
	public static class CrowGenjutsuS2CPacket {
		private final int ownerId;
		private final double x;
		private final double y;
		private final double z;
		private final float yaw;
		private final int durationTicks;
		private final int seed;

		public CrowGenjutsuS2CPacket(int ownerId, double x, double y, double z, float yaw, int durationTicks, int seed) {
			this.ownerId = requirePositiveEntityId("Crow Genjutsu owner", ownerId);
			this.x = requireFiniteDouble("Crow Genjutsu x", x);
			this.y = requireFiniteDouble("Crow Genjutsu y", y);
			this.z = requireFiniteDouble("Crow Genjutsu z", z);
			this.yaw = requireFiniteFloat("Crow Genjutsu yaw", yaw);
			this.durationTicks = requireTicksInRange("Crow Genjutsu duration", durationTicks, 40, 120);
			this.seed = seed;
		}

		public static void encode(CrowGenjutsuS2CPacket message, PacketBuffer buf) {
			StrictPacketValidator.requirePayload(message, "Crow Genjutsu packet");
			buf.func_150787_b(message.ownerId);
			buf.writeDouble(message.x);
			buf.writeDouble(message.y);
			buf.writeDouble(message.z);
			buf.writeFloat(message.yaw);
			buf.func_150787_b(message.durationTicks);
			buf.writeInt(message.seed);
		}

		public static CrowGenjutsuS2CPacket decode(PacketBuffer buf) {
			CrowGenjutsuS2CPacket packet = new CrowGenjutsuS2CPacket(
					buf.func_150792_a(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readFloat(), buf.func_150792_a(), buf.readInt());
			StrictPacketValidator.requireNoTrailingBytes(buf, "Crow Genjutsu packet");
			return packet;
		}

		public static void handle(CrowGenjutsuS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Crow Genjutsu packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> UchihaVisualClient.spawnCrowFlock(message.ownerId, message.x, message.y, message.z,
							message.yaw, message.durationTicks, message.seed)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * The duration's upper bound comes from UchihaJutsuCastHelper, so the cast logic and this
	 * packet share one limit.
	 */
	public static class SasukeGenjutsuS2CPacket {
		private final int targetId;
		private final int durationTicks;

		public SasukeGenjutsuS2CPacket(int targetId, int durationTicks) {
			this.targetId = requirePositiveEntityId("Sasuke Genjutsu target", targetId);
			this.durationTicks = requireTicksInRange("Sasuke Genjutsu duration", durationTicks, 8,
					UchihaJutsuCastHelper.SASUKE_GENJUTSU_MAX_EFFECT_TICKS);
		}

		public static void encode(SasukeGenjutsuS2CPacket message, PacketBuffer buf) {
			StrictPacketValidator.requirePayload(message, "Sasuke Genjutsu packet");
			// Both fields are written with func_150787_b, and decode reads both back with
			// func_150792_a in the same order.
			buf.func_150787_b(message.targetId);
			buf.func_150787_b(message.durationTicks);
		}

		public static SasukeGenjutsuS2CPacket decode(PacketBuffer buf) {
			SasukeGenjutsuS2CPacket packet = new SasukeGenjutsuS2CPacket(buf.func_150792_a(), buf.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buf, "Sasuke Genjutsu packet");
			return packet;
		}

		public static void handle(SasukeGenjutsuS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Sasuke Genjutsu packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SasukeGenjutsuOverlay.show(message.targetId, message.durationTicks)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Carries only the target id. The overlay's behaviour lives entirely on the client.
	 */
	public static class SharinganCoercionS2CPacket {
		private final int targetId;

		public SharinganCoercionS2CPacket(int targetId) {
			this.targetId = requirePositiveEntityId("Sharingan Coercion target", targetId);
		}

		public static void encode(SharinganCoercionS2CPacket message, PacketBuffer buf) {
			StrictPacketValidator.requirePayload(message, "Sharingan Coercion packet");
			buf.func_150787_b(message.targetId);
		}

		public static SharinganCoercionS2CPacket decode(PacketBuffer buf) {
			SharinganCoercionS2CPacket packet = new SharinganCoercionS2CPacket(buf.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buf, "Sharingan Coercion packet");
			return packet;
		}

		public static void handle(SharinganCoercionS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Sharingan Coercion packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SharinganCoercionOverlay.show(message.targetId)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Tells clients whether a player is hidden by the crow effect, sending both the entity id and
	 * the UUID.
	 */
	public static final class CrowConcealmentStateS2CPacket {
		/**
		 * Kept as a string and split across a concatenation, so this class holds no compile-time
		 * reference to the client renderer type.
		 */
		private static final String CLIENT_STATE_CLASS = "net.mcreator.iceeramen.client.render."
				+ "CrowConcealmentClientState";

		private final int entityId;
		private final UUID playerId;
		private final boolean concealed;

		public CrowConcealmentStateS2CPacket(int entityId, UUID playerId, boolean concealed) {
			this.entityId = requirePositiveEntityId("Crow concealment player", entityId);
			this.playerId = requirePlayerUuid(playerId);
			this.concealed = concealed;
		}

		/**
		 * The UUID is written with func_179252_a and must be read with func_179253_g in the same
		 * position.
		 */
		public static void encode(CrowConcealmentStateS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Crow concealment state packet");
			buffer.func_150787_b(message.entityId);
			buffer.func_179252_a(message.playerId);
			buffer.writeBoolean(message.concealed);
		}

		public static CrowConcealmentStateS2CPacket decode(PacketBuffer buffer) {
			CrowConcealmentStateS2CPacket packet = new CrowConcealmentStateS2CPacket(
					buffer.func_150792_a(), buffer.func_179253_g(), buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Crow concealment state packet");
			return packet;
		}

		/**
		 * The method name "accept" and the parameter types int, UUID, boolean must match the
		 * client class exactly. A renamed or changed signature there is not caught by the
		 * compiler.
		 */
		public static void handle(CrowConcealmentStateS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Crow concealment state packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The client state class is resolved by name so it is only loaded where it exists.
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					CLIENT_STATE_CLASS,
					"accept",
					new Class<?>[] {int.class, UUID.class, boolean.class},
					message.entityId, message.playerId, message.concealed));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Zero and negative ids are rejected, so a decoded id of 0 fails before reaching any client
	 * code.
	 */
	private static int requirePositiveEntityId(String label, int value) {
		if (value <= 0) {
			throw new IllegalArgumentException(label + " entity id must be positive: " + value);
		}
		return value;
	}

	/**
	 * Rejects null and the UUID whose two 64-bit halves are both zero.
	 */
	private static UUID requirePlayerUuid(UUID value) {
		if (value == null || (value.getMostSignificantBits() == 0L
				&& value.getLeastSignificantBits() == 0L)) {
			throw new IllegalArgumentException("Crow concealment player UUID must be non-zero.");
		}
		return value;
	}

	/**
	 * A player counts as valid only if it is non-null, its field_70170_p is a ServerWorld, and its
	 * id is positive.
	 */
	private static void requireTrackedServerPlayer(ServerPlayerEntity player, String label) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)
				|| player.func_145782_y() <= 0) {
			throw new IllegalArgumentException(label + " must be a tracked server player.");
		}
	}

	/**
	 * Both bounds are inclusive. With 8..15, 8 and 15 pass and 16 throws.
	 */
	private static int requireTicksInRange(String label, int value, int minimum, int maximum) {
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException(label + " must be " + minimum + "-" + maximum
					+ " ticks: " + value);
		}
		return value;
	}

	/**
	 * Rejects NaN and both infinities. Any other double, including negative values, passes through
	 * unchanged.
	 */
	private static double requireFiniteDouble(String label, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException(label + " must be finite: " + value);
		}
		return value;
	}

	/**
	 * Float version of the same finite-value check, used for yaw and pitch.
	 */
	private static float requireFiniteFloat(String label, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException(label + " must be finite: " + value);
		}
		return value;
	}
}
