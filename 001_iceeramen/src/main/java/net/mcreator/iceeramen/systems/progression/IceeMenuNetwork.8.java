/*
 * Defines the mod's menu network messages: picking a Tailed Beast, the cloak's visual state, Boss
 * Drops actions and state, and village mission turn-ins and progress. Each message class has a
 * static encode, decode and handle trio, and its constructors validate fields so that built and
 * decoded packets must meet the same rules. Client-to-server handlers hand their work to the
 * beast, economy or mission services. Server-to-client handlers name a client handler class and
 * method as strings and pass them to ClientOnlyExecutor. Every handler queues its work through the
 * network context and then marks the packet handled.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Client request to change the player's selected Tailed Beast, carrying only a beast id.
	 */
	public static final class SelectTailedBeastC2SPacket {
		private static final int MAX_BEAST_ID_LENGTH = 32;

		private final String beastId;

		public SelectTailedBeastC2SPacket(String beastId) {
			// Both the public constructor and decode pass through the registry's require call, so
			// the stored id is whatever the registry's definition reports, not the raw text that
			// was received.
			this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
		}

		public String getBeastId() {
			return beastId;
		}

		public static void encode(SelectTailedBeastC2SPacket message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException("Tailed Beast selection payload cannot be null.");
			}
			// The length limit here matches the one decode reads with, so an id that encodes
			// within 32 will also decode.
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
		}

		public static SelectTailedBeastC2SPacket decode(PacketBuffer buffer) {
			SelectTailedBeastC2SPacket packet = new SelectTailedBeastC2SPacket(buffer.func_150789_c(MAX_BEAST_ID_LENGTH));
			// The trailing-byte check runs only after the id has been read, so it looks at
			// whatever is left beyond the single string.
			requireNoTrailingBytes(buffer, "Tailed Beast selection");
			return packet;
		}

		public static void handle(SelectTailedBeastC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null) {
				throw new IllegalArgumentException("Tailed Beast selection requires a payload and network context.");
			}
			NetworkEvent.Context context = contextSupplier.get();
			// Direction and sender are checked on the network thread and throw before any work is
			// queued, so a misrouted or senderless packet never reaches the selection logic.
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
				throw new IllegalStateException("Tailed Beast selection arrived on the wrong network direction.");
			}
			ServerPlayerEntity sender = context.getSender();
			if (sender == null) {
				throw new IllegalStateException("Tailed Beast selection requires an authenticated server player.");
			}
			context.enqueueWork(() -> {
				// Reconciliation runs before both checks, so the cloak and lore checks that follow
				// see its result rather than the state from before it ran.
				TailedBeastCollectionService.reconcileLoreAuthority(sender);
				// The selection stays unchanged while the cloak is active; the player only gets a
				// message, and no snapshot is sent on this path.
				if (TailedBeastModeSystem.isActive(sender)) {
					ShinobiUnlockService.message(sender, "End the Tailed Beast Cloak before changing your selected beast.");
					return;
				}
				if (!TailedBeastCollectionService.isLoreAuthorized(sender, message.beastId)) {
					ShinobiUnlockService.message(sender, "Tailed Beasts are assigned through server lore this season.");
					return;
				}
				TailedBeastCollectionService.select(sender, message.beastId);
				// A snapshot is sent only after a successful select; both refusal paths return
				// before reaching this line.
				sendSnapshot(sender, false);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Server snapshot of one entity's Tailed Beast Cloak, used to drive client visuals for that
	 * entity id.
	 */
	public static final class TailedBeastCloakStateS2CPacket {
		private static final int MAX_STAGE_ID_LENGTH = 64;
		private static final int MAX_BEAST_ID_LENGTH = 32;

		private final int entityId;
		private final boolean active;
		private final String stageId;
		private final int tailCount;
		private final String beastId;
		private final long activationGameTick;
		private final long visualSeed;

		/**
		 * Enforces one of two shapes. Active requires stage "tailed_beast_stage_1", exactly one
		 * tail, a registry-known beast id and a non-negative activation tick, while the seed may
		 * be any value. Inactive requires empty ids and zero for the tail count, tick and seed.
		 * For example, inactive(7) passes ("", 0, "", 0, 0), but an inactive packet with tailCount
		 * 1 throws.
		 */
		private TailedBeastCloakStateS2CPacket(int entityId, boolean active, String stageId, int tailCount,
				String beastId, long activationGameTick, long visualSeed) {
			if (entityId <= 0) {
				throw new IllegalArgumentException("Tailed Beast Cloak snapshot entity id must be positive: " + entityId);
			}
			// Null ids are turned into empty strings first, so an inactive snapshot built with
			// nulls still passes the empty-metadata check.
			String validatedStageId = stageId == null ? "" : stageId;
			String validatedBeastId = beastId == null ? "" : beastId;
			if (active) {
				if (!"tailed_beast_stage_1".equals(validatedStageId)) {
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot has invalid stage id: " + validatedStageId);
				}
				if (tailCount != 1) {
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot must have exactly one tail: " + tailCount);
				}
				if (!TailedBeastDefinitionRegistry.isKnownId(validatedBeastId)) {
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot has invalid beast id: " + validatedBeastId);
				}
				if (activationGameTick < 0L) {
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot has a negative activation tick: "
									+ activationGameTick);
				}
			} else if (!validatedStageId.isEmpty() || tailCount != 0 || !validatedBeastId.isEmpty()
					|| activationGameTick != 0L || visualSeed != 0L) {
				throw new IllegalArgumentException(
						"Inactive Tailed Beast Cloak snapshot must use canonical empty metadata.");
			}
			this.entityId = entityId;
			this.active = active;
			this.stageId = validatedStageId;
			this.tailCount = tailCount;
			this.beastId = validatedBeastId;
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
		}

		/**
		 * Copies every field from the server's active state. If that state breaks the stage, tail,
		 * beast or tick rules, the constructor throws here and no packet is built.
		 */
		public static TailedBeastCloakStateS2CPacket active(int entityId, TailedBeastModeSystem.ActiveState state) {
			if (state == null) {
				throw new IllegalArgumentException("Active Tailed Beast Cloak snapshot requires server state.");
			}
			return new TailedBeastCloakStateS2CPacket(entityId, true, state.getStageId(), state.getTailCount(),
					state.getBeastId(), state.getActivationGameTick(), state.getVisualSeed());
		}

		public static TailedBeastCloakStateS2CPacket inactive(int entityId) {
			return new TailedBeastCloakStateS2CPacket(entityId, false, "", 0, "", 0L, 0L);
		}

		public int getEntityId() {
			return entityId;
		}

		public boolean isActive() {
			return active;
		}

		public String getStageId() {
			return stageId;
		}

		public int getTailCount() {
			return tailCount;
		}

		public String getBeastId() {
			return beastId;
		}

		public long getActivationGameTick() {
			return activationGameTick;
		}

		public long getVisualSeed() {
			return visualSeed;
		}

		/**
		 * Fields are written in constructor order: entity id, flag, stage, tail count, beast id,
		 * tick, seed. Decode depends on this exact order.
		 */
		public static void encode(TailedBeastCloakStateS2CPacket message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException("Tailed Beast Cloak snapshot payload cannot be null.");
			}
			buffer.func_150787_b(message.entityId);
			buffer.writeBoolean(message.active);
			buffer.func_211400_a(message.stageId, MAX_STAGE_ID_LENGTH);
			buffer.func_150787_b(message.tailCount);
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
			buffer.writeLong(message.activationGameTick);
			buffer.writeLong(message.visualSeed);
		}

		public static TailedBeastCloakStateS2CPacket decode(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the seven reads happen in the same order
			// encode wrote them. Reordering these arguments would silently shift the fields.
			TailedBeastCloakStateS2CPacket packet = new TailedBeastCloakStateS2CPacket(buffer.func_150792_a(),
					buffer.readBoolean(), buffer.func_150789_c(MAX_STAGE_ID_LENGTH), buffer.func_150792_a(),
					buffer.func_150789_c(MAX_BEAST_ID_LENGTH), buffer.readLong(), buffer.readLong());
			requireNoTrailingBytes(buffer, "Tailed Beast Cloak snapshot");
			return packet;
		}

		public static void handle(TailedBeastCloakStateS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null) {
				throw new IllegalArgumentException("Tailed Beast Cloak snapshot requires a payload and network context.");
			}
			NetworkEvent.Context context = contextSupplier.get();
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
				throw new IllegalStateException("Tailed Beast Cloak snapshot arrived on the wrong network direction.");
			}
			// The Class array must list the parameter types in the same order as the seven values
			// that follow it, which must match the signature of handleTailedBeastCloakVisual.
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					"net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleTailedBeastCloakVisual",
					new Class[]{int.class, boolean.class, String.class, int.class, String.class, long.class,
							long.class},
					message.entityId, message.active, message.stageId, message.tailCount, message.beastId,
					message.activationGameTick, message.visualSeed));
			context.setPacketHandled(true);
		}
	}

	private static void discardReadableBytes(PacketBuffer buffer) {
		if (buffer != null && buffer.readableBytes() > 0) {
			buffer.skipBytes(buffer.readableBytes());
		}
	}

	/**
	 * Client request naming a Boss Drops action, with an NBT payload for that action.
	 */
	public static class BossDropActionC2SPacket {
		private final String action;
		private final CompoundNBT payload;

		public BossDropActionC2SPacket(String action, CompoundNBT payload) {
			// The action text is limited to 48, the same limit encode writes with and the buffer
			// constructor reads with.
			this.action = requirePacketText("Boss Drops action", action, 48);
			// A null payload becomes an empty compound before validation, so the packet never
			// stores null and encode always has a compound to write.
			this.payload = requireBossDropPayload(payload == null ? new CompoundNBT() : payload, "Boss Drops action");
		}

		private BossDropActionC2SPacket(PacketBuffer buffer) {
			this.action = requirePacketText("Boss Drops action", buffer.func_150789_c(48), 48);
			CompoundNBT decoded = buffer.func_150793_b();
			this.payload = requireBossDropPayload(decoded == null ? new CompoundNBT() : decoded, "Boss Drops action");
		}

		public static void encode(BossDropActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.action, 48);
			buffer.func_150786_a(message.payload);
		}

		public static BossDropActionC2SPacket decode(PacketBuffer buffer) {
			BossDropActionC2SPacket packet = new BossDropActionC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Boss Drops action packet");
			return packet;
		}

		public static void handle(BossDropActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The value passed to the service comes from func_74737_b on the payload, taken on the
			// network thread before the work is queued.
			CompoundNBT payload = message.payload.func_74737_b();
			context.enqueueWork(() -> BossDropEconomyService.handleAction(
					requireSender(context, "Boss Drops action"), message.action, payload));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Server-to-client Boss Drops state. Both constructors run validateClientSnapshot, so states
	 * that are sent and states that are received go through the same check.
	 */
	public static class BossDropStateS2CPacket {
		private final CompoundNBT state;

		public BossDropStateS2CPacket(CompoundNBT state) {
			this.state = BossDropEconomyService.validateClientSnapshot(state);
		}

		private BossDropStateS2CPacket(PacketBuffer buffer) {
			CompoundNBT decoded = buffer.func_150793_b();
			this.state = BossDropEconomyService.validateClientSnapshot(decoded);
		}

		public static void encode(BossDropStateS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.state);
		}

		public static BossDropStateS2CPacket decode(PacketBuffer buffer) {
			BossDropStateS2CPacket packet = new BossDropStateS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Boss Drops state packet");
			return packet;
		}

		public static void handle(BossDropStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			CompoundNBT state = message.state.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					"net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleBossDropState", new Class[]{CompoundNBT.class}, state));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Client request to turn in items for one village mission instance, tagged with a request id.
	 */
	public static class VillageMissionTurnInC2SPacket {
		private final UUID instanceId;
		private final long requestId;

		public VillageMissionTurnInC2SPacket(UUID instanceId, long requestId) {
			// A null instance or a request id of zero or less is rejected. For example, requestId
			// 0 throws, while 1 is accepted.
			if (instanceId == null || requestId <= 0L) {
				throw new IllegalArgumentException("Village mission turn-in requires an instance and positive request id.");
			}
			this.instanceId = instanceId;
			this.requestId = requestId;
		}

		public VillageMissionTurnInC2SPacket(PacketBuffer buffer) {
			// Delegating to the checking constructor gives decoded packets the same validation.
			// The UUID is read before the long, matching the order encode writes them in.
			this(buffer.func_179253_g(), buffer.func_179260_f());
		}

		public static void encode(VillageMissionTurnInC2SPacket message, PacketBuffer buffer) {
			buffer.func_179252_a(message.instanceId);
			buffer.func_179254_b(message.requestId);
		}

		public static VillageMissionTurnInC2SPacket decode(PacketBuffer buffer) {
			VillageMissionTurnInC2SPacket packet = new VillageMissionTurnInC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Village mission turn-in packet");
			return packet;
		}

		public static void handle(VillageMissionTurnInC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> VillageMissionEngine.turnInItems(requireSender(context,
					"Village mission turn-in"), message.instanceId, message.requestId));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Server-to-client progress for one village mission, held as NBT.
	 */
	public static class VillageMissionProgressS2CPacket {
		private final CompoundNBT progress;

		public VillageMissionProgressS2CPacket(CompoundNBT progress) {
			// Progress must carry a non-empty "id" string. A compound with no "id" entry fails
			// this check the same way an empty one does.
			if (progress == null || progress.func_74779_i("id").isEmpty()) {
				throw new IllegalArgumentException("Village mission progress packet requires a mission id.");
			}
			// The public constructor stores the result of func_74737_b on the argument rather than
			// the argument itself.
			this.progress = progress.func_74737_b();
		}

		public VillageMissionProgressS2CPacket(PacketBuffer buffer) {
			CompoundNBT read = buffer.func_150793_b();
			// Applies the same "id" rule to decoded data, but it throws IllegalStateException
			// here, where the public constructor throws IllegalArgumentException.
			if (read == null || read.func_74779_i("id").isEmpty()) {
				throw new IllegalStateException("Decoded village mission progress packet is invalid.");
			}
			this.progress = read;
		}

		public static void encode(VillageMissionProgressS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.progress);
		}

		public static VillageMissionProgressS2CPacket decode(PacketBuffer buffer) {
			return new VillageMissionProgressS2CPacket(buffer);
		}

		public static void handle(VillageMissionProgressS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The NBT passed to the client handler comes from func_74737_b, taken before queuing,
			// the same pattern the Boss Drops handlers use.
			CompoundNBT copy = message.progress.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					"net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleVillageMissionProgress", new Class[]{CompoundNBT.class}, copy));
			context.setPacketHandled(true);
		}
	}

}
