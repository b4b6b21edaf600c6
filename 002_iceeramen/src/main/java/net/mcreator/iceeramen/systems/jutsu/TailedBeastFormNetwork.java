/*
 * Carries tailed beast form traffic both ways. Clients send Input packets (activation tick, seed,
 * sequence, action), which the server hands to TailedBeastModeSystem.acceptFormInput. The server
 * sends Snapshot packets of an entity's id, UUID and visual details, which the client passes to a
 * client state class by name. Both message types check their fields in their constructors, so
 * decoding enforces the same ranges, and both reject leftover bytes. Handlers check the packet
 * direction, then queue the work instead of running it in the network callback.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class TailedBeastFormNetwork extends IceeramenModElements.ModElement {
	public TailedBeastFormNetwork(IceeramenModElements elements) {
		super(elements, 10030);
		// Ids 170 and 171 must stay unique among the mod's messages and match on both sides. Each
		// registration binds the encode, decode and handle methods below to one fixed direction.
		elements.addNetworkMessage(170, Input.class, Input::encode, Input::decode, Input::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(171, Snapshot.class, Snapshot::encode, Snapshot::decode, Snapshot::handle,
				NetworkDirection.PLAY_TO_CLIENT);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.input.TailedBeastFormClientInput", "register");
	}

	/**
	 * A null target sends to every player tracking the entity, plus the entity itself if it is a
	 * player. A non-null target sends to that one player only. The Snapshot constructor can throw
	 * before anything is sent if the details fail validation.
	 */
	public static void send(LivingEntity entity, CompoundNBT details, ServerPlayerEntity target) {
		Snapshot packet = new Snapshot(entity.func_145782_y(), entity.func_110124_au(), details);
		IceeramenMod.PACKET_HANDLER.send(target == null ? PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity)
				: PacketDistributor.PLAYER.with(() -> target), packet);
	}

	public static final class Input {
		final long activationTick;
		final long seed;
		final int sequence;
		final int action;

		public Input(long activationTick, long seed, int sequence, int action) {
			// Allowed ranges are a tick of at least 0, a sequence of at least 1 and an action from
			// 1 to 9. Because decode goes through this constructor, an out-of-range client value
			// throws while decoding.
			if (activationTick < 0 || sequence <= 0 || action < 1 || action > 9)
				throw new IllegalArgumentException("Invalid tailed beast input");
			this.activationTick = activationTick;
			this.seed = seed;
			this.sequence = sequence;
			this.action = action;
		}

		public static void encode(Input msg, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(msg, "Tailed beast form input");
			buffer.writeLong(msg.activationTick);
			buffer.writeLong(msg.seed);
			buffer.func_150787_b(msg.sequence);
			// The action fits in one byte because the constructor caps it at 9, and decode reads
			// it back unsigned.
			buffer.writeByte(msg.action);
		}

		public static Input decode(PacketBuffer buffer) {
			Input input = new Input(buffer.readLong(), buffer.readLong(), buffer.func_150792_a(), buffer.readUnsignedByte());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Tailed beast form input");
			return input;
		}

		public static void handle(Input msg, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context ctx = context.get();
			if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER)
				throw new IllegalStateException("Wrong tailed beast input direction");
			ctx.enqueueWork(() -> {
				ServerPlayerEntity player = ctx.getSender();
				// A packet without a sender player is dropped silently.
				if (player != null)
					TailedBeastModeSystem.acceptFormInput(player, msg.activationTick, msg.seed, msg.sequence, msg.action);
			});
			ctx.setPacketHandled(true);
		}
	}

	public static final class Snapshot {
		final int entityId;
		final UUID uuid;
		final CompoundNBT details;

		public Snapshot(int entityId, UUID uuid, CompoundNBT details) {
			if (entityId <= 0 || uuid == null || details == null)
				throw new IllegalArgumentException("Invalid tailed beast observer snapshot");
			// The mode system checks the details before any field is set, on the server when
			// sending and on the client when decoding.
			TailedBeastModeSystem.validateVisualDetails(details);
			this.entityId = entityId;
			this.uuid = uuid;
			this.details = details.func_74737_b();
		}

		public static void encode(Snapshot msg, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(msg, "Tailed beast animation snapshot");
			buffer.func_150787_b(msg.entityId);
			buffer.func_179252_a(msg.uuid);
			buffer.func_150786_a(msg.details);
		}

		public static Snapshot decode(PacketBuffer buffer) {
			Snapshot snapshot = new Snapshot(buffer.func_150792_a(), buffer.func_179253_g(), buffer.func_150793_b());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Tailed beast animation snapshot");
			return snapshot;
		}

		public static void handle(Snapshot msg, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context ctx = context.get();
			if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
				throw new IllegalStateException("Wrong tailed beast snapshot direction");
			// The parameter types int, UUID and CompoundNBT must match the accept method's
			// signature and the order of the values after them.
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState", "accept",
					new Class[] { int.class, UUID.class, CompoundNBT.class }, msg.entityId, msg.uuid, msg.details));
			ctx.setPacketHandled(true);
		}
	}
}
