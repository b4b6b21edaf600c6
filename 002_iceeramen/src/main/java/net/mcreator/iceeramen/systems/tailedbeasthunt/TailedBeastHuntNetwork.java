/*
 * Registers the server config of tailed beast hunts and four network messages. Three are client
 * requests, to declare a hunt, allocate a beast to a recipient and ask for a refresh; the fourth
 * is a snapshot the server sends to a single player. Each request is checked while decoding, and
 * its handler then queues a call into TailedBeastHuntService on the main thread with the sending
 * player. On the client, a snapshot is passed to a class named by string through
 * ClientOnlyExecutor. For every message, encode and decode must handle the same fields in the same
 * order.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class TailedBeastHuntNetwork extends IceeramenModElements.ModElement {
	/**
	 * Named as text and called through ClientOnlyExecutor with method name snapshot and one
	 * CompoundNBT argument.
	 */
	private static final String CLIENT = "net.mcreator.iceeramen.client.network.TailedBeastHuntClientState";

	public TailedBeastHuntNetwork(IceeramenModElements elements) {
		super(elements, 10192);
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TailedBeastHuntConfig.SPEC, "iceeramen-tailed-beast-hunts.toml");
		// Each id pairs a message class with its codec and handler; client and server must
		// register the same ids for the same classes.
		elements.addNetworkMessage(182, DeclareC2SPacket.class, DeclareC2SPacket::encode,
				DeclareC2SPacket::decode, DeclareC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(183, AllocateC2SPacket.class, AllocateC2SPacket::encode,
				AllocateC2SPacket::decode, AllocateC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(184, RefreshC2SPacket.class, RefreshC2SPacket::encode,
				RefreshC2SPacket::decode, RefreshC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(185, SnapshotS2CPacket.class, SnapshotS2CPacket::encode,
				SnapshotS2CPacket::decode, SnapshotS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Sends only to the given player; a null player is skipped without sending.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT snapshot) {
		if (player != null) {
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
					new SnapshotS2CPacket(snapshot));
		}
	}

	/**
	 * Request naming a target player and the six attacking players chosen by the sender.
	 */
	public static final class DeclareC2SPacket {
		private final String target;
		private final Set<UUID> attackers;

		public DeclareC2SPacket(String target, Set<UUID> attackers) {
			// The name must be 1 to 16 letters, digits or underscores. Anything else, null
			// included, is refused when the packet is built, and this also applies to decoded
			// packets.
			if (target == null || !target.matches("[A-Za-z0-9_]{1,16}")) {
				throw new IllegalArgumentException("A valid target IGN is required.");
			}
			// Because a Set holds no duplicates, size 6 means six distinct ids.
			if (attackers == null || attackers.size() != 6 || attackers.contains(null)) {
				throw new IllegalArgumentException("Select exactly six distinct ANBU members.");
			}
			this.target = target;
			// Copied into an insertion-ordered set and wrapped read-only, so later changes to the
			// caller's set do not reach the packet, and encoding follows the caller's iteration
			// order.
			this.attackers = Collections.unmodifiableSet(new LinkedHashSet<>(attackers));
		}

		public String getTarget() {
			return target;
		}

		public Set<UUID> getAttackers() {
			return attackers;
		}

		/**
		 * Writes the name capped at 16 characters, then the count, then each UUID in set order;
		 * decode reads them back in that order.
		 */
		public static void encode(DeclareC2SPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "TB hunt declaration");
			buffer.func_211400_a(packet.target, 16);
			buffer.func_150787_b(packet.attackers.size());
			packet.attackers.forEach(buffer::func_179252_a);
		}

		public static DeclareC2SPacket decode(PacketBuffer buffer) {
			String target = buffer.func_150789_c(16);
			// The count is checked before any UUID is read, so a packet claiming any other number
			// fails at once.
			int count = buffer.func_150792_a();
			if (count != 6) {
				throw new IllegalArgumentException("A hunt requires exactly six attackers.");
			}
			Set<UUID> attackers = new LinkedHashSet<>();
			for (int index = 0; index < count; index++) {
				// add returns false for a repeated id, which rejects the whole packet.
				if (!attackers.add(buffer.func_179253_g())) {
					throw new IllegalArgumentException("Duplicate hunt attacker.");
				}
			}
			// Leftover bytes after the six ids make decoding fail.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "TB hunt declaration");
			return new DeclareC2SPacket(target, attackers);
		}

		public static void handle(DeclareC2SPacket packet,
				Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The service call runs later on the main thread, while the packet is marked handled
			// immediately.
			context.enqueueWork(() -> TailedBeastHuntService.declare(context.getSender(),
					packet.target, packet.attackers));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Request to give the beast with the given id to the player with the given UUID.
	 */
	public static final class AllocateC2SPacket {
		private final String beastId;
		private final UUID recipient;

		public AllocateC2SPacket(String beastId, UUID recipient) {
			// Only ids known to TailedBeastDefinitionRegistry pass, so an unknown id also fails
			// during decoding.
			if (!TailedBeastDefinitionRegistry.isKnownId(beastId) || recipient == null) {
				throw new IllegalArgumentException("An exact tailed beast and recipient are required.");
			}
			this.beastId = beastId;
			this.recipient = recipient;
		}

		public String getBeastId() {
			return beastId;
		}

		public UUID getRecipient() {
			return recipient;
		}

		public static void encode(AllocateC2SPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "TB hunt allocation");
			// The beast id is capped at 32 characters, the same limit decode reads with.
			buffer.func_211400_a(packet.beastId, 32);
			buffer.func_179252_a(packet.recipient);
		}

		public static AllocateC2SPacket decode(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the id is read before the UUID, matching
			// encode.
			AllocateC2SPacket packet = new AllocateC2SPacket(buffer.func_150789_c(32),
					buffer.func_179253_g());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "TB hunt allocation");
			return packet;
		}

		public static void handle(AllocateC2SPacket packet,
				Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> TailedBeastHuntService.allocate(context.getSender(),
					packet.beastId, packet.recipient));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Carries no fields, so its payload is empty.
	 */
	public static final class RefreshC2SPacket {
		public static void encode(RefreshC2SPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "TB hunt refresh");
		}

		public static RefreshC2SPacket decode(PacketBuffer buffer) {
			// Any byte in the payload makes decoding fail.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "TB hunt refresh");
			return new RefreshC2SPacket();
		}

		public static void handle(RefreshC2SPacket packet,
				Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> TailedBeastHuntService.requestRefresh(context.getSender()));
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {
		private final CompoundNBT snapshot;

		public SnapshotS2CPacket(CompoundNBT snapshot) {
			// Keeps a copy of the given tag, so later changes to the caller's tag do not alter
			// what is sent.
			this.snapshot = StrictPacketValidator.requirePayload(snapshot, "TB hunt snapshot").func_74737_b();
		}

		public static void encode(SnapshotS2CPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "TB hunt snapshot");
			// Sent as a single NBT compound, which decode reads back before checking for leftover
			// bytes.
			buffer.func_150786_a(packet.snapshot);
		}

		public static SnapshotS2CPacket decode(PacketBuffer buffer) {
			CompoundNBT tag = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "TB hunt snapshot");
			return new SnapshotS2CPacket(tag);
		}

		public static void handle(SnapshotS2CPacket packet,
				Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The snapshot is handed over unread; only the client class interprets its contents.
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT, "snapshot",
					new Class<?>[] {CompoundNBT.class}, packet.snapshot));
			context.setPacketHandled(true);
		}
	}
}
