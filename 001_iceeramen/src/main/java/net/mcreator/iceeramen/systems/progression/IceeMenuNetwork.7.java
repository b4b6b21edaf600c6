/*
 * Defines the messages exchanged over the network for the menu screens. One message goes from
 * server to client and carries a roll reveal tag. The others go from client to server and request
 * a shop purchase, a DNA identify, inject or recombine, a weapon or Sage Mode roll, a batch card
 * claim, fast travel, or a party action. Each message class pairs a validating constructor with a
 * constructor that reads from the buffer, has a static encode that writes fields in the order that
 * constructor reads them, and has a decode that calls requireNoTrailingBytes after reading.
 * Server-side handlers look up the sending player inside the queued task and pass the fields to
 * the roll, shop, fast travel or party services. Party messages behave differently: malformed
 * input decodes to a plain sync request instead of throwing.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Server-to-client message whose only payload is one compound tag. A null tag is refused both
	 * when the message is built and when it is decoded, so handle can use reveal without a null
	 * check.
	 */
	public static class ShinobiRollRevealS2CPacket {
		private final CompoundNBT reveal;

		public ShinobiRollRevealS2CPacket(CompoundNBT reveal) {
			if (reveal == null)
				throw new IllegalArgumentException("Roll reveal packet requires a payload.");
			this.reveal = reveal;
		}

		public ShinobiRollRevealS2CPacket(PacketBuffer buffer) {
			// Reads the compound tag that encode wrote. The read can give null, and that case is
			// turned into an IllegalStateException rather than stored.
			CompoundNBT read = buffer.func_150793_b();
			if (read == null)
				throw new IllegalStateException("Decoded roll reveal packet is missing its payload.");
			this.reveal = read;
		}

		public static void encode(ShinobiRollRevealS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.reveal);
		}

		public static ShinobiRollRevealS2CPacket decode(PacketBuffer buffer) {
			ShinobiRollRevealS2CPacket packet = new ShinobiRollRevealS2CPacket(buffer);
			// Called after the constructor has consumed the tag, so any bytes left past the tag
			// are checked here.
			requireNoTrailingBytes(buffer, "Shinobi roll reveal packet");
			return packet;
		}

		public static void handle(ShinobiRollRevealS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The tag is copied on the network thread before the work is queued, so the client
			// task gets its own instance instead of the one held by the message.
			CompoundNBT revealCopy = message.reveal.func_74737_b();
			// The client handler is named by class name, method name and a parameter type array.
			// Renaming that class or method, or changing its parameter, must be matched in these
			// strings.
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleRollReveal", new Class[] { CompoundNBT.class }, revealCopy));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Purchase request made of a product id, written with a 128-character cap, and an amount. Both
	 * fields go through the same checks whether the message is built locally or read from the
	 * buffer.
	 */
	public static class BuyCcProductC2SPacket {
		private final String productId;
		private final int amount;

		public BuyCcProductC2SPacket(String productId, int amount) {
			this.productId = requirePacketId("CC product", productId);
			this.amount = requirePositivePacketInt("CC product amount", amount);
		}

		public BuyCcProductC2SPacket(PacketBuffer buffer) {
			this.productId = requirePacketId("CC product", buffer.func_150789_c(128));
			// Fields are read in the order encode writes them: the string first, then the var-int
			// amount. Swapping the order on either side misreads every message.
			this.amount = requirePositivePacketInt("CC product amount", buffer.func_150792_a());
		}

		public static void encode(BuyCcProductC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.productId, 128);
			buffer.func_150787_b(message.amount);
		}

		public static BuyCcProductC2SPacket decode(PacketBuffer buffer) {
			BuyCcProductC2SPacket packet = new BuyCcProductC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Buy CC product packet");
			return packet;
		}

		public static void handle(BuyCcProductC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The sender lookup and the purchase both run inside the queued task, which runs on
			// the server's main thread rather than the network thread.
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Buy CC product");
				ShinobiCcShopService.buy(player, message.productId, message.amount);
			});
			// The packet is marked handled right away. The queued work runs later, so a failure
			// inside it does not change this flag.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Identify request with a positive count and a visual flag. The no-argument form means one
	 * identify with the flag off, and the single-argument form also keeps the flag off.
	 */
	public static class IdentifyDnaC2SPacket {
		private final int count;
		private final boolean shopFastVisual;

		public IdentifyDnaC2SPacket() {
			this(1, false);
		}

		public IdentifyDnaC2SPacket(int count) {
			this(count, false);
		}

		public IdentifyDnaC2SPacket(int count, boolean shopFastVisual) {
			this.count = requirePositivePacketInt("DNA identify count", count);
			this.shopFastVisual = shopFastVisual;
		}

		public IdentifyDnaC2SPacket(PacketBuffer buffer) {
			this.count = requirePositivePacketInt("DNA identify count", buffer.func_150792_a());
			// The boolean follows the var-int count, matching the order encode uses.
			this.shopFastVisual = buffer.readBoolean();
		}

		public static void encode(IdentifyDnaC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.count);
			buffer.writeBoolean(message.shopFastVisual);
		}

		public static IdentifyDnaC2SPacket decode(PacketBuffer buffer) {
			IdentifyDnaC2SPacket packet = new IdentifyDnaC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Identify DNA packet");
			return packet;
		}

		public static void handle(IdentifyDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Identify DNA");
				ShinobiRollService.identifyDna(player, message.count, message.shopFastVisual);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Inject request carrying only a DNA id. The id is written with a 128-character cap and
	 * checked again by requirePacketId on read.
	 */
	public static class InjectDnaC2SPacket {
		private final String dnaId;

		public InjectDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("inject DNA", dnaId);
		}

		public InjectDnaC2SPacket(PacketBuffer buffer) {
			this.dnaId = requirePacketId("inject DNA", buffer.func_150789_c(128));
		}

		public static void encode(InjectDnaC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.dnaId, 128);
		}

		public static InjectDnaC2SPacket decode(PacketBuffer buffer) {
			InjectDnaC2SPacket packet = new InjectDnaC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Inject DNA packet");
			return packet;
		}

		public static void handle(InjectDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Inject DNA");
				ShinobiRollService.injectDna(player, message.dnaId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same wire layout and checks as the inject request, but routed to the recombine service.
	 */
	public static class RecombineDnaC2SPacket {
		private final String dnaId;

		public RecombineDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("recombine DNA", dnaId);
		}

		public RecombineDnaC2SPacket(PacketBuffer buffer) {
			this.dnaId = requirePacketId("recombine DNA", buffer.func_150789_c(128));
		}

		public static void encode(RecombineDnaC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.dnaId, 128);
		}

		public static RecombineDnaC2SPacket decode(PacketBuffer buffer) {
			RecombineDnaC2SPacket packet = new RecombineDnaC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Recombine DNA packet");
			return packet;
		}

		public static void handle(RecombineDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Recombine DNA");
				ShinobiRollService.recombineDna(player, message.dnaId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Legendary weapon roll request that defaults to one roll. The server passes the count to the
	 * sword batch roll.
	 */
	public static class RollLegendaryWeaponC2SPacket {
		private final int count;

		public RollLegendaryWeaponC2SPacket() {
			this(1);
		}

		public RollLegendaryWeaponC2SPacket(int count) {
			this.count = requirePositivePacketInt("legendary weapon roll count", count);
		}

		public RollLegendaryWeaponC2SPacket(PacketBuffer buffer) {
			this.count = requirePositivePacketInt("legendary weapon roll count", buffer.func_150792_a());
		}

		public static void encode(RollLegendaryWeaponC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.count);
		}

		public static RollLegendaryWeaponC2SPacket decode(PacketBuffer buffer) {
			RollLegendaryWeaponC2SPacket packet = new RollLegendaryWeaponC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Roll legendary weapon packet");
			return packet;
		}

		public static void handle(RollLegendaryWeaponC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Roll legendary weapon");
				ShinobiRollService.rollSwordBatch(player, message.count);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Card claim for a clan batch, made of a batch id capped at 64 characters and a card index.
	 * Both are checked in the constructor and checked again in encode.
	 */
	public static class ClaimClanBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimClanBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim clan batch card", batchId);
			this.index = requireBatchClaimIndex("Claim clan batch card", index);
		}

		public ClaimClanBatchCardC2SPacket(PacketBuffer buffer) {
			// Reads the id and then the index, and hands both to the validating constructor, so
			// decoded values meet the same rules as values built locally.
			this(buffer.func_150789_c(64), buffer.func_150792_a());
		}

		public static void encode(ClaimClanBatchCardC2SPacket message, PacketBuffer buffer) {
			// Checked again at write time, so a message whose fields fail the checks is never
			// written to the buffer.
			buffer.func_211400_a(requireBatchClaimId("Claim clan batch card", message.batchId), 64);
			buffer.func_150787_b(requireBatchClaimIndex("Claim clan batch card", message.index));
		}

		public static ClaimClanBatchCardC2SPacket decode(PacketBuffer buffer) {
			ClaimClanBatchCardC2SPacket packet = new ClaimClanBatchCardC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Claim clan batch card packet");
			return packet;
		}

		public static void handle(ClaimClanBatchCardC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			// A null message is refused before the context is touched, so no work is queued and
			// the packet is not marked handled.
			if (message == null)
				throw new IllegalArgumentException("Claim clan batch card packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Claim clan batch card");
				ShinobiRollService.claimClanBatchCard(player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same layout and checks as the clan claim, but routed to the sword batch claim on the server.
	 */
	public static class ClaimSwordBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimSwordBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim sword batch card", batchId);
			this.index = requireBatchClaimIndex("Claim sword batch card", index);
		}

		public ClaimSwordBatchCardC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150789_c(64), buffer.func_150792_a());
		}

		public static void encode(ClaimSwordBatchCardC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(requireBatchClaimId("Claim sword batch card", message.batchId), 64);
			buffer.func_150787_b(requireBatchClaimIndex("Claim sword batch card", message.index));
		}

		public static ClaimSwordBatchCardC2SPacket decode(PacketBuffer buffer) {
			ClaimSwordBatchCardC2SPacket packet = new ClaimSwordBatchCardC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Claim sword batch card packet");
			return packet;
		}

		public static void handle(ClaimSwordBatchCardC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Claim sword batch card packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Claim sword batch card");
				ShinobiRollService.claimSwordBatchCard(player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sage Mode roll request. Unlike the other roll counts it has no default constructor, and it
	 * uses its own batch-count check instead of requirePositivePacketInt.
	 */
	public static class RollSageModeC2SPacket {
		private final int count;

		public RollSageModeC2SPacket(int count) {
			this.count = requireSageModeBatchCount("Sage Mode roll count", count);
		}

		public RollSageModeC2SPacket(PacketBuffer buffer) {
			// The decoded count is checked here and again in the chained constructor. An invalid
			// value throws before any object is built.
			this(requireSageModeBatchCount("Sage Mode roll count", buffer.func_150792_a()));
		}

		public static void encode(RollSageModeC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Roll Sage Mode packet requires a payload.");
			buffer.func_150787_b(requireSageModeBatchCount("Sage Mode roll count", message.count));
		}

		public static RollSageModeC2SPacket decode(PacketBuffer buffer) {
			RollSageModeC2SPacket packet = new RollSageModeC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Roll Sage Mode packet");
			return packet;
		}

		public static void handle(RollSageModeC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Roll Sage Mode packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			// requireSender runs inside the queued task, as in the other client-to-server
			// handlers.
			context.enqueueWork(() -> ShinobiRollService.rollSageMode(requireSender(context, "Roll Sage Mode"), message.count));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sage Mode claim with a 36-character id cap and its own canonical-id and index checks, which
	 * are separate from the checks used by the clan and sword claims.
	 */
	public static class ClaimSageModeBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimSageModeBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireCanonicalSageBatchId("Claim Sage Mode batch card", batchId);
			this.index = requireSageModeBatchClaimIndex("Claim Sage Mode batch card", index);
		}

		public ClaimSageModeBatchCardC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150789_c(36), buffer.func_150792_a());
		}

		public static void encode(ClaimSageModeBatchCardC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Claim Sage Mode batch card packet requires a payload.");
			buffer.func_211400_a(requireCanonicalSageBatchId("Claim Sage Mode batch card", message.batchId), 36);
			buffer.func_150787_b(requireSageModeBatchClaimIndex("Claim Sage Mode batch card", message.index));
		}

		public static ClaimSageModeBatchCardC2SPacket decode(PacketBuffer buffer) {
			ClaimSageModeBatchCardC2SPacket packet = new ClaimSageModeBatchCardC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Claim Sage Mode batch card packet");
			return packet;
		}

		public static void handle(ClaimSageModeBatchCardC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Claim Sage Mode batch card packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ShinobiRollService.claimSageModeBatchCard(requireSender(context, "Claim Sage Mode batch card"), message.batchId, message.index));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Fast travel request that names a village. The name is limited to 64 characters by
	 * requirePacketText on both construction paths and by the cap used when writing.
	 */
	public static class FastTravelC2SPacket {
		private final String village;

		public FastTravelC2SPacket(String village) {
			this.village = requirePacketText("fast travel village", village, 64);
		}

		public FastTravelC2SPacket(PacketBuffer buffer) {
			this.village = requirePacketText("fast travel village", buffer.func_150789_c(64), 64);
		}

		public static void encode(FastTravelC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.village, 64);
		}

		public static FastTravelC2SPacket decode(PacketBuffer buffer) {
			FastTravelC2SPacket packet = new FastTravelC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Fast travel packet");
			return packet;
		}

		public static void handle(FastTravelC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Fast travel");
				FastTravelSystem.requestFastTravel(player, message.village);
				// Sent in the same queued task after requestFastTravel, so the snapshot is built
				// after the travel request has run.
				sendSnapshot(player, false);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Party request made of an action and a target id string. The target is empty for actions that
	 * take no target and holds a UUID string for the actions that need one.
	 */
	public static class PartyActionC2SPacket {
		private final Action action;
		private final String targetId;

		/**
		 * Actions are sent as their ordinal, so reordering, inserting or removing constants
		 * changes what each ordinal on the wire means.
		 */
		public enum Action {
			SYNC, CREATE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, TRANSFER, DISBAND
		}

		public PartyActionC2SPacket(Action action, String targetId) {
			this.action = requirePartyAction(action);
			this.targetId = normalizePartyTarget(this.action, targetId);
		}

		public PartyActionC2SPacket(PacketBuffer buffer) {
			// This buffer constructor throws on a bad ordinal, whereas decode below turns the same
			// input into a sync request.
			this.action = decodePartyAction(buffer.func_150792_a());
			this.targetId = normalizePartyTarget(this.action, buffer.func_150789_c(36));
		}

		public static void encode(PartyActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.action.ordinal());
			// The 36-character cap applies to the target string. Actions without a target write an
			// empty string here.
			buffer.func_211400_a(message.targetId, 36);
		}

		// Malformed party packets are drained and replaced by a plain sync request.
		public static PartyActionC2SPacket decode(PacketBuffer buffer) {
			// Example: ordinal 9 is past the nine constants, so decodePartyActionOrNull returns
			// null; discardReadableBytes is then called and a SYNC with an empty target is
			// returned.
			try {
				int ordinal = buffer.func_150792_a();
				Action action = decodePartyActionOrNull(ordinal);
				if (action == null) {
					discardReadableBytes(buffer);
					return new PartyActionC2SPacket(Action.SYNC, "");
				}
				PartyActionC2SPacket packet = new PartyActionC2SPacket(action, buffer.func_150789_c(36));
				requireNoTrailingBytes(buffer, "Party action packet");
				return packet;
			} catch (RuntimeException exception) {
				discardReadableBytes(buffer);
				return new PartyActionC2SPacket(Action.SYNC, "");
			}
		}

		public static void handle(PartyActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Party action");
				// Only actions that need a target parse the id. The constructor has already parsed
				// it as a UUID, so this parse does not fail for messages built through that
				// constructor.
				UUID target = requiresPartyTarget(message.action) ? parseUuid(message.targetId) : null;
				// Stays null for SYNC, whose service call returns no result, so the failure resync
				// below is skipped for it.
				ShinobiPartyManager.ActionResult result = null;
				switch (message.action) {
					case INVITE:
						result = ShinobiPartyManager.invite(player, target);
						break;
					case ACCEPT:
						result = ShinobiPartyManager.acceptInvite(player, target);
						break;
					case DECLINE:
						result = ShinobiPartyManager.declineInvite(player, target);
						break;
					case KICK:
						result = ShinobiPartyManager.kick(player, target);
						break;
					case TRANSFER:
						result = ShinobiPartyManager.transferLeadership(player, target);
						break;
					case SYNC:
						ShinobiPartyManager.syncSelf(player);
						break;
					case CREATE:
						result = ShinobiPartyManager.createParty(player);
						break;
					case LEAVE:
						result = ShinobiPartyManager.leaveParty(player);
						break;
					case DISBAND:
						result = ShinobiPartyManager.disband(player);
						break;
					default:
						throw new IllegalStateException("Unhandled party action " + message.action + ".");
				}
				// A failed action answers the sender with a sync that carries the result message.
				// A successful action sends nothing extra from here.
				if (result != null && !result.success) {
					ShinobiPartyManager.syncSelf(player, result.message);
				}
			});
			context.setPacketHandled(true);
		}

		private static Action requirePartyAction(Action action) {
			if (action == null) {
				throw new IllegalArgumentException("Party action packet requires an action.");
			}
			return action;
		}

		private static Action decodePartyAction(int ordinal) {
			Action action = decodePartyActionOrNull(ordinal);
			if (action == null) {
				throw new IllegalStateException("Decoded party action packet has invalid action ordinal " + ordinal + ".");
			}
			return action;
		}

		/**
		 * Checks bounds before indexing. With nine constants, ordinal 3 gives ACCEPT, while -1 or
		 * 9 give null instead of an array index exception.
		 */
		private static Action decodePartyActionOrNull(int ordinal) {
			Action[] values = Action.values();
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
		}

		/**
		 * Splits actions into those that need a player UUID and those whose service call takes
		 * only the player. A new constant falls into the default case and throws until it is
		 * listed here.
		 */
		private static boolean requiresPartyTarget(Action action) {
			switch (requirePartyAction(action)) {
				case INVITE:
				case ACCEPT:
				case DECLINE:
				case KICK:
				case TRANSFER:
					return true;
				case SYNC:
				case CREATE:
				case LEAVE:
				case DISBAND:
					return false;
				default:
					throw new IllegalStateException("Unhandled party action target rule " + action + ".");
			}
		}

		private static String normalizePartyTarget(Action action, String rawTargetId) {
			// Null is treated as empty and whitespace is trimmed. For LEAVE, both null and "  "
			// become "", while "abc" throws because LEAVE takes no target.
			String targetId = rawTargetId == null ? "" : rawTargetId.trim();
			if (!requiresPartyTarget(action)) {
				if (!targetId.isEmpty()) {
					throw new IllegalArgumentException("Party action " + action + " does not accept a target id.");
				}
				return "";
			}
			if (targetId.isEmpty()) {
				throw new IllegalArgumentException("Party action " + action + " requires a target id.");
			}
			// Parsed only to validate the id; the trimmed string is stored, not the UUID. For
			// INVITE, " x " trims to "x", and parseUuid then throws.
			parseUuid(targetId);
			return targetId;
		}

		private static UUID parseUuid(String raw) {
			try {
				// Trims again so callers may pass untrimmed text. A malformed string is rethrown
				// with the raw text in the message and the original exception as its cause.
				return UUID.fromString(raw.trim());
			} catch (IllegalArgumentException exception) {
				throw new IllegalArgumentException("Party action target id must be a UUID: " + raw + ".", exception);
			}
		}
	}

}
