package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

// Network packets exchanged by the progression menu.
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	public static final class StoreColorRerollC2SPacket {
		private final String productId;
		private final UUID requestId;

		public StoreColorRerollC2SPacket(String productId, UUID requestId) {
			this.productId = requireStoreColorRerollProduct(productId);
			// A request UUID with both halves zero is refused.
			if (requestId == null || requestId.getMostSignificantBits() == 0L && requestId.getLeastSignificantBits() == 0L)
				throw new IllegalArgumentException("Store color reroll requires a non-zero request UUID.");
			this.requestId = requestId;
		}

		private StoreColorRerollC2SPacket(PacketBuffer buffer) {
			// Decoding goes through the public constructor, so wire data faces the same product
			// and request-id checks. The 128 limit must match the one in encode.
			this(buffer.func_150789_c(128), buffer.func_179253_g());
		}

		public static void encode(StoreColorRerollC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.productId, 128);
			buffer.func_179252_a(message.requestId);
		}

		public static StoreColorRerollC2SPacket decode(PacketBuffer buffer) {
			StoreColorRerollC2SPacket packet = new StoreColorRerollC2SPacket(buffer);
			// Extra bytes after the fields make decoding fail rather than being ignored.
			requireNoTrailingBytes(buffer, "Store color reroll packet");
			return packet;
		}

		public static void handle(StoreColorRerollC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException("Store color reroll requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_SERVER)
				throw new IllegalStateException("Store color reroll arrived on the wrong network direction.");
			// When admitProgressionSender returns null, the request is dropped without a reply.
			// The packet is still marked handled.
			context.enqueueWork(() -> {
				ServerPlayerEntity sender = admitProgressionSender(context, "Store color reroll");
				if (sender == null)
					return;
				StoreColorRerollService.handleRequest(sender, message.productId, message.requestId);
			});
			context.setPacketHandled(true);
		}
	}

	public enum EngagementRewardAction {
		REFRESH("refresh"),
		CLAIM_ONE("claim_one"),
		CLAIM_ALL("claim_all");
		private final String wireId;
		EngagementRewardAction(String wireId) { this.wireId = wireId; }
		public String getWireId() { return wireId; }
		/**
		 * The wire carries the ordinal as one unsigned byte, so reordering or inserting constants
		 * changes what existing clients mean. Any byte outside 0..2 throws.
		 */
		private static EngagementRewardAction fromOrdinal(int ordinal) {
			EngagementRewardAction[] values = values();
			if (ordinal < 0 || ordinal >= values.length) throw new IllegalStateException("Engagement reward packet contains invalid action ordinal " + ordinal + ".");
			return values[ordinal];
		}
	}

	public static final class EngagementRewardActionC2SPacket {
		private final EngagementRewardAction action; private final String entitlementId; private final UUID nonce; private final long expectedRevision;
		public EngagementRewardActionC2SPacket(EngagementRewardAction action, String entitlementId, UUID nonce, long expectedRevision) {
			// A nonce with both halves zero is rejected, as is a negative expected revision.
			if (action == null || nonce == null || nonce.getMostSignificantBits()==0L && nonce.getLeastSignificantBits()==0L || expectedRevision < 0L) throw new IllegalArgumentException("Engagement reward action requires an action, nonce, and non-negative revision.");
			this.action = action; this.entitlementId = requireEngagementRewardEntitlementId(action, entitlementId); this.nonce = nonce; this.expectedRevision = expectedRevision;
		}
		/**
		 * The fields are read in the order encode writes them: action byte, entitlement id capped
		 * at 128 characters, nonce, then revision. Going through the public constructor applies
		 * the same nonce, revision and entitlement checks to wire data.
		 */
		private EngagementRewardActionC2SPacket(PacketBuffer buffer){this(EngagementRewardAction.fromOrdinal(buffer.readUnsignedByte()),buffer.func_150789_c(128),buffer.func_179253_g(),buffer.func_179260_f());}
		public static void encode(EngagementRewardActionC2SPacket message,PacketBuffer buffer){buffer.writeByte(message.action.ordinal());buffer.func_211400_a(message.entitlementId,128);buffer.func_179252_a(message.nonce);buffer.func_179254_b(message.expectedRevision);}
		public static EngagementRewardActionC2SPacket decode(PacketBuffer buffer){EngagementRewardActionC2SPacket packet=new EngagementRewardActionC2SPacket(buffer);requireNoTrailingBytes(buffer,"Engagement reward action packet");return packet;}
		/**
		 * The sender is resolved before the work is queued. Without an active hub session the
		 * action is dropped with no reply. Otherwise the snapshot in the result is sent back to
		 * the sender.
		 */
		public static void handle(EngagementRewardActionC2SPacket message,Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();if(context==null||context.getDirection()!=NetworkDirection.PLAY_TO_SERVER)throw new IllegalStateException("Engagement reward action arrived on the wrong network direction.");ServerPlayerEntity sender=requireSender(context,"Engagement reward action");context.enqueueWork(()->{if(!ShinobiHubSessionSystem.hasActiveSession(sender))return;EngagementRewardsService.ActionResult result=EngagementRewardsService.handleAction(sender,message.action.getWireId(),message.entitlementId,message.nonce,message.expectedRevision);sendEngagementRewardState(sender,result.getSnapshot());});context.setPacketHandled(true);}
	}

	public static final class EngagementRewardStateS2CPacket { private final CompoundNBT state;
		public EngagementRewardStateS2CPacket(CompoundNBT state){this.state=requireEngagementRewardState(state);}
		private EngagementRewardStateS2CPacket(PacketBuffer buffer){this(requireEngagementRewardState(buffer.func_150793_b()));}
		public static void encode(EngagementRewardStateS2CPacket message,PacketBuffer buffer){buffer.func_150786_a(message.state);}
		public static EngagementRewardStateS2CPacket decode(PacketBuffer buffer){EngagementRewardStateS2CPacket packet=new EngagementRewardStateS2CPacket(buffer);requireNoTrailingBytes(buffer,"Engagement reward state packet");return packet;}
		/**
		 * The state is copied before queuing so the client handler gets its own compound. The
		 * handler is named by string, and the Class array must match its signature.
		 */
		public static void handle(EngagementRewardStateS2CPacket message,Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();if(context==null||context.getDirection()!=NetworkDirection.PLAY_TO_CLIENT)throw new IllegalStateException("Engagement reward state arrived on the wrong network direction.");CompoundNBT state=message.state.func_74737_b();context.enqueueWork(()->ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler","handleEngagementRewardState",new Class[]{CompoundNBT.class},state));context.setPacketHandled(true);}}

	public static class BossDropActionC2SPacket {
		private final String action;
		private final CompoundNBT payload;

		public BossDropActionC2SPacket(String action, CompoundNBT payload) {
			this.action = requirePacketText("Boss Drops action", action, 48);
			// A null payload becomes an empty compound before validation.
			this.payload = requireBossDropPayload(payload == null ? new CompoundNBT() : payload, "Boss Drops action");
		}

		private BossDropActionC2SPacket(PacketBuffer buffer) {
			// The 48-character limit is applied both by the read and by requirePacketText.
			action = requirePacketText("Boss Drops action", buffer.func_150789_c(48), 48);
			CompoundNBT decoded = buffer.func_150793_b();
			// The compound read from the wire may be null, and it is treated like an empty
			// payload.
			payload = requireBossDropPayload(decoded == null ? new CompoundNBT() : decoded, "Boss Drops action");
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
			// The payload is copied before queuing, so the queued task works on its own compound.
			// The sender is resolved inside that task.
			CompoundNBT payload = message.payload.func_74737_b();
			context.enqueueWork(() -> BossDropEconomyService.handleAction(requireSender(context, "Boss Drops action"), message.action, payload));
			context.setPacketHandled(true);
		}
	}


	public static class BossDropStateS2CPacket {
		private final CompoundNBT state;

		public BossDropStateS2CPacket(CompoundNBT state) {
			// Both construction and decoding pass the state through validateClientSnapshot.
			this.state = BossDropEconomyService.validateClientSnapshot(state);
		}

		private BossDropStateS2CPacket(PacketBuffer buffer) {
			CompoundNBT decoded = buffer.func_150793_b();
			state = BossDropEconomyService.validateClientSnapshot(decoded);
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
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleBossDropState", new Class[] { CompoundNBT.class }, state));
			context.setPacketHandled(true);
		}
	}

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
		 * Snapshot invariant: the entity id must be positive; an active snapshot needs a known
		 * beast, a stage and tail count that are valid for that beast's tail number, and a
		 * non-negative activation tick; an inactive one must carry empty ids and zero tail count,
		 * tick and seed. Null ids count as empty.
		 */
		private TailedBeastCloakStateS2CPacket(int entityId, boolean active, String stageId, int tailCount,
				String beastId, long activationGameTick, long visualSeed) {
			if (entityId <= 0)
				throw new IllegalArgumentException(
						"Tailed Beast Cloak snapshot entity id must be positive: " + entityId);

			String validatedStageId = stageId == null ? "" : stageId;
			String validatedBeastId = beastId == null ? "" : beastId;
			if (active) {
				// The known-id test comes first so require is only reached for a registered beast
				// id.
				if (!TailedBeastDefinitionRegistry.isKnownId(validatedBeastId) || !TailedBeastFormProgression
						.valid(validatedStageId, tailCount, TailedBeastDefinitionRegistry
								.require(validatedBeastId).getTailNumber()))
					throw new IllegalArgumentException(
							"Invalid Tailed Beast stage/tail snapshot");
				if (activationGameTick < 0L)
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot has a negative activation tick: "
									+ activationGameTick);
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

		public static TailedBeastCloakStateS2CPacket active(int entityId,
				TailedBeastModeSystem.ActiveState state) {
			if (state == null)
				throw new IllegalArgumentException("Active Tailed Beast Cloak snapshot requires server state.");
			return new TailedBeastCloakStateS2CPacket(entityId, true, state.getStageId(), state.getTailCount(),
					state.getBeastId(), state.getActivationGameTick(), state.getVisualSeed());
		}

		public static TailedBeastCloakStateS2CPacket inactive(int entityId) {
			// These are exactly the canonical empty values the constructor demands for an inactive
			// snapshot.
			return new TailedBeastCloakStateS2CPacket(entityId, false, "", 0, "", 0L, 0L);
		}

		public int getEntityId() { return entityId; }
		public boolean isActive() { return active; }
		public String getStageId() { return stageId; }
		public int getTailCount() { return tailCount; }
		public String getBeastId() { return beastId; }
		public long getActivationGameTick() { return activationGameTick; }
		public long getVisualSeed() { return visualSeed; }

		/**
		 * The field order and the 64 and 32 length limits are the wire layout that decode reads
		 * back; change both sides together.
		 */
		public static void encode(TailedBeastCloakStateS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Tailed Beast Cloak snapshot payload cannot be null.");
			buffer.func_150787_b(message.entityId);
			buffer.writeBoolean(message.active);
			buffer.func_211400_a(message.stageId, MAX_STAGE_ID_LENGTH);
			buffer.func_150787_b(message.tailCount);
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
			buffer.writeLong(message.activationGameTick);
			buffer.writeLong(message.visualSeed);
		}

		public static TailedBeastCloakStateS2CPacket decode(PacketBuffer buffer) {
			// Java evaluates these arguments left to right, which matches the order encode writes
			// the fields. The constructor re-runs every snapshot check, so a malformed packet
			// fails here instead of reaching the client.
			TailedBeastCloakStateS2CPacket packet = new TailedBeastCloakStateS2CPacket(
					buffer.func_150792_a(), buffer.readBoolean(),
					buffer.func_150789_c(MAX_STAGE_ID_LENGTH), buffer.func_150792_a(),
					buffer.func_150789_c(MAX_BEAST_ID_LENGTH), buffer.readLong(), buffer.readLong());
			requireNoTrailingBytes(buffer, "Tailed Beast Cloak snapshot");
			return packet;
		}

		public static void handle(TailedBeastCloakStateS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException(
						"Tailed Beast Cloak snapshot requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			if (context == null
					|| context.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
				throw new IllegalStateException(
						"Tailed Beast Cloak snapshot arrived on the wrong network direction.");
			// The Class array must list the handler's parameter types in the same order as the
			// arguments that follow; the primitives are boxed for the call.
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					"net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleTailedBeastCloakVisual",
					new Class[] { int.class, boolean.class, String.class, int.class, String.class,
							long.class, long.class },
					message.entityId, message.active, message.stageId, message.tailCount,
					message.beastId, message.activationGameTick, message.visualSeed));
			context.setPacketHandled(true);
		}
	}

	public static final class SelectTailedBeastC2SPacket {
		private static final int MAX_BEAST_ID_LENGTH = 32;
		private final String beastId;

		public SelectTailedBeastC2SPacket(String beastId) {
			// Stores the registry's own id for the beast. Decoding also goes through here, so an
			// unknown id from the wire throws.
			this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
		}

		public String getBeastId() { return beastId; }

		public static void encode(SelectTailedBeastC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Tailed Beast selection payload cannot be null.");
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
		}

		public static SelectTailedBeastC2SPacket decode(PacketBuffer buffer) {
			SelectTailedBeastC2SPacket packet = new SelectTailedBeastC2SPacket(
					buffer.func_150789_c(MAX_BEAST_ID_LENGTH));
			requireNoTrailingBytes(buffer, "Tailed Beast selection");
			return packet;
		}

		public static void handle(SelectTailedBeastC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException("Tailed Beast selection requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_SERVER)
				throw new IllegalStateException("Tailed Beast selection arrived on the wrong network direction.");
			// With no sender, the packet throws before any work is queued.
			ServerPlayerEntity sender = context.getSender();
			if (sender == null)
				throw new IllegalStateException("Tailed Beast selection requires an authenticated server player.");
			context.enqueueWork(() -> {
				// Lore authority is reconciled before any check. After that, the request is
				// refused while the cloak is active, then refused for a beast the sender is not
				// lore-authorized for, and only then is the selection stored and a snapshot sent.
				TailedBeastCollectionService.reconcileLoreAuthority(sender);
				if (TailedBeastModeSystem.isActive(sender)) {
					ShinobiUnlockService.message(sender,
							"End the Tailed Beast Cloak before changing your selected beast.");
					return;
				}
				if (!TailedBeastCollectionService.isLoreAuthorized(sender, message.beastId)) {
					ShinobiUnlockService.message(sender,
							"Tailed Beasts are assigned through server lore this season.");
					return;
				}
				TailedBeastCollectionService.select(sender, message.beastId);
				sendSnapshot(sender, false);
			});
			context.setPacketHandled(true);
		}
	}

	public static class VillageMissionTurnInC2SPacket {
		private final UUID instanceId;
		private final long requestId;

		public VillageMissionTurnInC2SPacket(UUID instanceId, long requestId) {
			// A request id of zero or below is rejected along with a null instance.
			if (instanceId == null || requestId <= 0L)
				throw new IllegalArgumentException("Village mission turn-in requires an instance and positive request id.");
			this.instanceId = instanceId;
			this.requestId = requestId;
		}

		public VillageMissionTurnInC2SPacket(PacketBuffer buffer) {
			// This reads the UUID and then the long, in the order encode writes them.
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
			context.enqueueWork(() -> VillageMissionEngine.turnInItems(requireSender(context, "Village mission turn-in"),
					message.instanceId, message.requestId));
			context.setPacketHandled(true);
		}
	}


	public static class VillageMissionProgressS2CPacket {
		private final CompoundNBT progress;

		public VillageMissionProgressS2CPacket(CompoundNBT progress) {
			// A progress compound whose "id" string is missing or empty is refused. A copy is
			// stored, so later changes by the caller do not affect the packet.
			if (progress == null || progress.func_74779_i("id").isEmpty())
				throw new IllegalArgumentException("Village mission progress packet requires a mission id.");
			this.progress = progress.func_74737_b();
		}

		public VillageMissionProgressS2CPacket(PacketBuffer buffer) {
			CompoundNBT decoded = buffer.func_150793_b();
			// The decode side throws IllegalStateException, unlike the constructor's
			// IllegalArgumentException.
			if (decoded == null || decoded.func_74779_i("id").isEmpty())
				throw new IllegalStateException("Decoded village mission progress packet is invalid.");
			this.progress = decoded;
		}

		public static void encode(VillageMissionProgressS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.progress);
		}

		public static VillageMissionProgressS2CPacket decode(PacketBuffer buffer) {
			return new VillageMissionProgressS2CPacket(buffer);
		}

		public static void handle(VillageMissionProgressS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The compound is copied again before it is handed to the client handler.
			CompoundNBT copy = message.progress.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleVillageMissionProgress", new Class[]{CompoundNBT.class}, copy));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Skips whatever is left unread. A null or already drained buffer is left as is.
	 */
	private static void discardReadableBytes(PacketBuffer buffer) {
		if (buffer != null && buffer.readableBytes() > 0)
			buffer.skipBytes(buffer.readableBytes());
	}

}
