/*
 * Carries mining facility traffic between client and server over five network messages: two
 * client-to-server requests (interactions and management actions) and three server-to-client
 * payloads (snapshots, notices and sessions). Client send helpers check their input and silently
 * drop anything invalid before sending. Server decoders check the same limits again and throw on
 * bad data; handlers then queue the call to MiningFacilityService on the main thread. Outgoing
 * compounds pass through MiningFacilityWireValidation when each packet is built, and action
 * results are added to them under the ACTION_* keys. Encoding measures the byte size of
 * ore-transfer results in diagnostics, and client handlers pass a copy of each compound to
 * MiningFacilityClientBootstrap.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientBootstrap;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Packet bridge for mining facilities.
 *
 * <p>Client-to-server packets are handed to {@link MiningFacilityService}; server-to-client packets
 * forward validated snapshots, notices and session payloads to the client.</p>
 */
@IceeramenModElements.ModElement.Tag
public final class MiningFacilityNetwork extends IceeramenModElements.ModElement {
	/** Mining facility actions are only sent for the overworld. */
	public static final String OVERWORLD_DIMENSION_ID = "minecraft:overworld";

	/** Upper bound for interaction sequence values accepted from clients. */
	public static final int MAX_INTERACTION_SEQUENCE = 1_000_000_000;

	/** Upper bound for management request nonces accepted from clients. */
	public static final int MAX_MANAGEMENT_REQUEST_NONCE = 1_000_000_000;
	/** Maximum length of an action argument. */
	public static final int MAX_ACTION_ARGUMENT_LENGTH = 64;

	/**
	 * NBT keys under which putActionResult writes an action result; oreTransferPacketOperation
	 * reads ACTION_ID_KEY back to choose a diagnostics name.
	 */
	public static final String ACTION_FACILITY_ID_KEY = "action_facility_id";
	public static final String ACTION_MANAGEMENT_SESSION_KEY = "action_management_session";
	public static final String ACTION_REQUEST_NONCE_KEY = "action_request_nonce";
	public static final String ACTION_ID_KEY = "action_id";
	public static final String ACTION_RESULT_KEY = "action_result";
	public static final String ACTION_ACCEPTED_AMOUNT_KEY = "action_accepted_amount";
	public static final String ACTION_MESSAGE_KEY = "action_message";
	public static final String ACTION_MANAGEMENT_REVISION_KEY = "action_management_revision";
	public static final String ACTION_SESSION_TERMINAL_KEY = "action_session_terminal";

	/**
	 * Sent on the wire as a one-byte ordinal, so reordering or inserting constants changes what
	 * existing packets mean; decode rejects any ordinal at or past values().length.
	 */
	public enum InteractionAction {
		START,
		KEEPALIVE,
		RELEASE,
		CANCEL,
		CREATIVE_REMOVE
	}

	/**
	 * A null facility id, position or action drops the request without sending it. The sequence is
	 * not range-checked here; the server decoder rejects values below 0 or above
	 * MAX_INTERACTION_SEQUENCE. The position travels in the long form the packet holds, and handle
	 * turns it back into a BlockPos.
	 */
	public static void sendInteraction(UUID facilityId, BlockPos rootPos,
			InteractionAction action, int sequence) {
		if (facilityId == null || rootPos == null || action == null)
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new InteractionC2SPacket(facilityId, rootPos.func_218275_a(), action, sequence));
	}

	/**
	 * The id is the text form that parse accepts and that action results carry, but
	 * ActionC2SPacket sends the ordinal, so constant order is part of the wire format.
	 */
	public enum FacilityAction {
		COLLECT("collect"),
		UPGRADE("upgrade"),
		DEPOSIT_ONE("deposit_one"),
		DEPOSIT_ALL("deposit_all"),
		WITHDRAW("withdraw"),
		REFRESH("refresh"),
		CLOSE("close"),
		ASSIGN_VILLAGE("assign_village"),
		UNASSIGN_VILLAGE("unassign_village"),
		REPAIR("repair"),
		GUARD_UPGRADE("guard_upgrade"),
		HIRE_GUARD_BOSS("hire_guard_boss");

		public final String id;

		FacilityAction(String id) {
			this.id = id;
		}

		/**
		 * Matching trims and lower-cases with Locale.ROOT, so " Deposit_All " gives DEPOSIT_ALL. A
		 * null or unknown value returns null instead of throwing, and callers treat that as a
		 * rejection.
		 */
		public static FacilityAction parse(String value) {
			String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
			for (FacilityAction action : values()) {
				if (action.id.equals(normalized))
					return action;
			}
			return null;
		}
	}

	/** Result status carried with an action result. */
	public enum ActionResultStatus {
		SUCCESS("success"),
		REJECTED("rejected"),
		NO_OP("no_op");

		public final String id;

		ActionResultStatus(String id) {
			this.id = id;
		}

		/**
		 * Same matching rules as FacilityAction.parse: "NO_OP" gives NO_OP, and anything
		 * unrecognised gives null.
		 */
		public static ActionResultStatus parse(String value) {
			String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
			for (ActionResultStatus result : values()) {
				if (result.id.equals(normalized))
					return result;
			}
			return null;
		}
	}

	/**
	 * Uses an empty argument, which requireActionArgument rejects for ASSIGN_VILLAGE, so that
	 * action must go through the overload that takes an argument.
	 */
	public static void sendAction(UUID facilityId, long rootPos, String dimensionId,
			UUID managementSessionId, long snapshotRevision, int requestNonce, String actionId) {
		sendAction(facilityId, rootPos, dimensionId, managementSessionId,
				snapshotRevision, requestNonce, actionId, "");
	}

	public static void sendAction(UUID facilityId, long rootPos, String dimensionId,
			UUID managementSessionId, long snapshotRevision, int requestNonce, String actionId,
			String actionArgument) {
		// An unknown id parses to null. requireActionArgument then throws, so the method returns
		// here before the null check below.
		FacilityAction action = FacilityAction.parse(actionId);
		String argument;
		// Argument errors are turned into a silent drop. The packet constructor runs
		// requireActionArgument again, this time on the already trimmed value.
		try {
			argument = requireActionArgument(action, actionArgument);
		} catch (IllegalArgumentException invalidArgument) {
			return;
		}
		// Applies the same nonce (1 to MAX_MANAGEMENT_REQUEST_NONCE) and revision (non-negative)
		// limits that decode enforces. The dimension here must be exactly the overworld id, while
		// decode accepts any id matching its namespace:path pattern. The root position is not
		// checked.
		if (facilityId == null || managementSessionId == null || action == null
				|| !OVERWORLD_DIMENSION_ID.equals(dimensionId)
				|| snapshotRevision < 0L || requestNonce <= 0 || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE)
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new ActionC2SPacket(facilityId, rootPos, dimensionId, managementSessionId,
						snapshotRevision, requestNonce, action, argument));
	}

	/**
	 * The SnapshotS2CPacket constructor runs the payload through
	 * MiningFacilityWireValidation.snapshot on the sending side, and whatever that returns is what
	 * gets encoded.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
		if (player == null || payload == null)
			return;
		// PacketDistributor.PLAYER sends to this one player only.
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SnapshotS2CPacket(payload, openScreen));
	}

	/**
	 * Sends an action result attached to a copy of the authoritative snapshot, so the caller's
	 * snapshot is left unchanged.
	 */
	public static void sendActionResult(ServerPlayerEntity player,
			CompoundNBT authoritativeSnapshot, UUID facilityId, UUID managementSessionId,
			int requestNonce, FacilityAction action, ActionResultStatus result,
			long acceptedAmount, String message, long managementRevision,
			boolean terminalSession) {
		if (player == null || authoritativeSnapshot == null)
			return;
		CompoundNBT payload = authoritativeSnapshot.func_74737_b();
		// putActionResult throws IllegalArgumentException on any invalid field, so an invalid
		// result fails here before anything is sent.
		putActionResult(payload, facilityId, managementSessionId, requestNonce, action, result,
				acceptedAmount, message, managementRevision, terminalSession);
		sendSnapshot(player, payload, false);
	}

	/** Sends a terminal action result as a notice, without a snapshot. */
	public static void sendStandaloneActionResult(ServerPlayerEntity player, UUID facilityId,
			UUID managementSessionId, int requestNonce, FacilityAction action,
			ActionResultStatus result, long acceptedAmount, String message,
			long managementRevision) {
		if (player == null)
			return;

		// A fresh compound that holds only the result fields. The session is always marked
		// terminal, and the payload goes through notice validation, not snapshot validation.
		CompoundNBT payload = new CompoundNBT();
		putActionResult(payload, facilityId, managementSessionId, requestNonce, action, result,
				acceptedAmount, message, managementRevision, true);
		sendNotice(player, payload);
	}

	/**
	 * Every field is checked before any key is written, so a rejected result leaves the payload
	 * untouched. The nonce limits match those in sendAction, and the message is stored only after
	 * cleanWireMessage has run on it.
	 */
	private static void putActionResult(CompoundNBT payload, UUID facilityId,
			UUID managementSessionId, int requestNonce, FacilityAction action,
			ActionResultStatus result, long acceptedAmount, String message, long managementRevision,
			boolean terminalSession) {
		if (payload == null || facilityId == null || managementSessionId == null
				|| requestNonce <= 0 || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE
				|| action == null || result == null || acceptedAmount < 0L || managementRevision < 0L)
			throw new IllegalArgumentException("Invalid mining facility action result.");

		payload.func_186854_a(ACTION_FACILITY_ID_KEY, facilityId);
		payload.func_186854_a(ACTION_MANAGEMENT_SESSION_KEY, managementSessionId);
		payload.func_74768_a(ACTION_REQUEST_NONCE_KEY, requestNonce);
		payload.func_74778_a(ACTION_ID_KEY, action.id);
		payload.func_74778_a(ACTION_RESULT_KEY, result.id);
		payload.func_74772_a(ACTION_ACCEPTED_AMOUNT_KEY, acceptedAmount);
		payload.func_74778_a(ACTION_MESSAGE_KEY, cleanWireMessage(message));
		payload.func_74772_a(ACTION_MANAGEMENT_REVISION_KEY, managementRevision);
		payload.func_74757_a(ACTION_SESSION_TERMINAL_KEY, terminalSession);
	}

	/** Diagnostics operation name for ore-transfer action results, or an empty string for other payloads. */
	private static String oreTransferPacketOperation(CompoundNBT payload) {
		// The action id must be present as a string tag; if it is missing or has another tag type,
		// the method returns "", which means the payload is not measured.
		if (payload == null || !payload.func_150297_b(ACTION_ID_KEY, Constants.NBT.TAG_STRING))
			return "";
		String actionId = payload.func_74779_i(ACTION_ID_KEY);
		if (FacilityAction.COLLECT.id.equals(actionId))
			return "facility.mine.ore_transfer.collect.packet_encode";
		if (FacilityAction.DEPOSIT_ONE.id.equals(actionId))
			return "facility.mine.ore_transfer.deposit_one.packet_encode";
		if (FacilityAction.DEPOSIT_ALL.id.equals(actionId))
			return "facility.mine.ore_transfer.deposit_all.packet_encode";
		return "";
	}

	/**
	 * Both branches write the same bytes in the same order, an optional boolean and then the
	 * compound, so decoders never need to know whether measurement happened. includeOpenScreen
	 * must match the receiving decoder: true for snapshots, which read the boolean first, and
	 * false for notices.
	 */
	private static void writeMeasuredOreTransferPayload(PacketBuffer buffer, CompoundNBT payload,
			boolean includeOpenScreen, boolean openScreen) {
		String operation = oreTransferPacketOperation(payload);
		if (operation.isEmpty()) {
			if (includeOpenScreen)
				buffer.writeBoolean(openScreen);
			buffer.func_150786_a(payload);
			return;
		}

		// The start index is recorded before writing, so the workload counts only the bytes this
		// payload added. For example, a start of 3 and an end of 120 records 117.
		int startWriterIndex = buffer.writerIndex();
		// try-with-resources closes the diagnostics scope even if writing the compound throws.
		try (IceeServerDiagnostics.Scope encode = IceeServerDiagnostics.beginCritical(
				operation, 0L, "encoded_packet_bytes")) {
			if (includeOpenScreen)
				buffer.writeBoolean(openScreen);
			buffer.func_150786_a(payload);
			encode.workload(buffer.writerIndex() - startWriterIndex);
		}
	}

	/**
	 * The NoticeS2CPacket constructor applies MiningFacilityWireValidation.notice to the payload
	 * before it is encoded.
	 */
	public static void sendNotice(ServerPlayerEntity player, CompoundNBT payload) {
		if (player == null || payload == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new NoticeS2CPacket(payload));
	}

	/** Sends a session payload to the player without a facility snapshot. */
	public static void sendSession(ServerPlayerEntity player, CompoundNBT payload) {
		if (player == null || payload == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SessionS2CPacket(payload));
	}

	/**
	 * Trims the text, removes ISO control characters instead of rejecting them, and stops once 256
	 * characters are kept. For example, "a\nb" becomes "ab", a 300-character printable message
	 * keeps its first 256, and null becomes "".
	 */
	private static String cleanWireMessage(String value) {
		String source = value == null ? "" : value.trim();
		StringBuilder clean = new StringBuilder();
		for (int index = 0; index < source.length() && clean.length() < 256; index++) {
			char character = source.charAt(index);
			if (!Character.isISOControl(character))
				clean.append(character);
		}
		return clean.toString();
	}

	/**
	 * Trims the argument, then throws for a null action, for more than MAX_ACTION_ARGUMENT_LENGTH
	 * characters, or for any control character. Only ASSIGN_VILLAGE (which must be non-empty) and
	 * HIRE_GUARD_BOSS take an argument; every other action needs an empty one. It runs in
	 * sendAction, in the ActionC2SPacket constructor and in decode.
	 */
	private static String requireActionArgument(FacilityAction action, String value) {
		if (action == null)
			throw new IllegalArgumentException("Facility action is required.");
		String argument = value == null ? "" : value.trim();
		if (argument.length() > MAX_ACTION_ARGUMENT_LENGTH)
			throw new IllegalArgumentException(
					"Facility action argument exceeds its character cap.");
		for (int index = 0; index < argument.length(); index++) {
			if (Character.isISOControl(argument.charAt(index)))
				throw new IllegalArgumentException(
						"Facility action argument contains control characters.");
		}
		if (action == FacilityAction.ASSIGN_VILLAGE) {
			if (argument.isEmpty())
				throw new IllegalArgumentException("Village assignment requires a village identifier.");
		} else if (action == FacilityAction.HIRE_GUARD_BOSS) {
			// The value returned by requireBossId replaces the argument, so its normalised form is
			// what gets sent and stored.
			argument = FacilityDefenseState.requireBossId(argument);
		} else if (!argument.isEmpty())
			throw new IllegalArgumentException("That facility action does not accept an argument.");
		return argument;
	}

	/**
	 * Registers each packet class with its encoder, decoder, handler and the one direction it is
	 * allowed to travel.
	 */
	public MiningFacilityNetwork(IceeramenModElements elements) {
		super(elements, 12241);
		elements.addNetworkMessage(114, InteractionC2SPacket.class,
				(message, buffer) -> InteractionC2SPacket.encode(message, buffer),
				InteractionC2SPacket::decode,
				(message, contextSupplier) -> InteractionC2SPacket.handle(message, contextSupplier),
				NetworkDirection.PLAY_TO_SERVER);

		elements.addNetworkMessage(115, ActionC2SPacket.class,
				(message, buffer) -> ActionC2SPacket.encode(message, buffer),
				ActionC2SPacket::decode,
				(message, contextSupplier) -> ActionC2SPacket.handle(message, contextSupplier),
				NetworkDirection.PLAY_TO_SERVER);

		elements.addNetworkMessage(116, SnapshotS2CPacket.class,
				(message, buffer) -> SnapshotS2CPacket.encode(message, buffer),
				SnapshotS2CPacket::decode,
				(message, contextSupplier) -> SnapshotS2CPacket.handle(message, contextSupplier),
				NetworkDirection.PLAY_TO_CLIENT);

		elements.addNetworkMessage(117, NoticeS2CPacket.class,
				(message, buffer) -> NoticeS2CPacket.encode(message, buffer),
				NoticeS2CPacket::decode,
				(message, contextSupplier) -> NoticeS2CPacket.handle(message, contextSupplier),
				NetworkDirection.PLAY_TO_CLIENT);

		elements.addNetworkMessage(118, SessionS2CPacket.class,
				(message, buffer) -> SessionS2CPacket.encode(message, buffer),
				SessionS2CPacket::decode,
				(message, contextSupplier) -> SessionS2CPacket.handle(message, contextSupplier),
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Built only by sendInteraction and decode, through the private constructor.
	 */
	public static final class InteractionC2SPacket {
		public final UUID facilityId;
		public final long rootPos;
		public final InteractionAction action;
		public final int sequence;

		private InteractionC2SPacket(UUID facilityId, long rootPos, InteractionAction action,
				int sequence) {
			this.facilityId = facilityId;
			this.rootPos = rootPos;
			this.action = action;
			this.sequence = sequence;
		}

		/**
		 * Field order here is the wire layout; decode must read the id, position, ordinal and
		 * sequence in exactly this order.
		 */
		private static void encode(InteractionC2SPacket message, PacketBuffer buffer) {
			buffer.func_179252_a(message.facilityId);
			buffer.writeLong(message.rootPos);
			buffer.writeByte(message.action.ordinal());
			buffer.func_150787_b(message.sequence);
		}

		/**
		 * Trailing bytes are checked before the range checks. Any failure throws, so the packet is
		 * never handled.
		 */
		private static InteractionC2SPacket decode(PacketBuffer buffer) {
			UUID id = buffer.func_179253_g();
			long pos = buffer.readLong();
			int ordinal = buffer.readUnsignedByte();
			int sequence = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer,
					"Mining facility interaction packet");
			// With five interaction actions, an ordinal of 5 is rejected, and so is a sequence of
			// -1 or 1_000_000_001.
			if (ordinal < 0 || ordinal >= InteractionAction.values().length
					|| sequence < 0 || sequence > MAX_INTERACTION_SEQUENCE)
				throw new IllegalArgumentException("Invalid mining facility interaction payload.");
			return new InteractionC2SPacket(id, pos, InteractionAction.values()[ordinal], sequence);
		}

		/**
		 * enqueueWork defers the service call to the main server thread. Without a sending player
		 * nothing is queued, but the packet is still marked as handled.
		 */
		private static void handle(InteractionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity sender = context.getSender();
			if (sender != null) {
				context.enqueueWork(() -> MiningFacilityService.handleInteraction(sender,
						message.facilityId, BlockPos.func_218283_e(message.rootPos),
						message.action, message.sequence));
			}
			context.setPacketHandled(true);
		}
	}

	public static final class ActionC2SPacket {
		public final UUID facilityId;
		public final long rootPos;
		public final String dimensionId;
		public final UUID managementSessionId;
		public final long snapshotRevision;
		public final int requestNonce;
		public final FacilityAction action;
		public final String actionArgument;

		private ActionC2SPacket(UUID facilityId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce,
				FacilityAction action, String actionArgument) {
			this.facilityId = facilityId;
			this.rootPos = rootPos;
			this.dimensionId = dimensionId;
			this.managementSessionId = managementSessionId;
			this.snapshotRevision = snapshotRevision;
			this.requestNonce = requestNonce;
			this.action = action;
			// Because the constructor checks the argument again, every instance holds a normalised
			// argument, and a bad one makes construction throw.
			this.actionArgument = requireActionArgument(action, actionArgument);
		}

		/**
		 * Field order here is the wire layout read back by decode. The argument is written with
		 * the same 64-character cap that decode reads with.
		 */
		private static void encode(ActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_179252_a(message.facilityId);
			buffer.writeLong(message.rootPos);
			buffer.func_180714_a(message.dimensionId);
			buffer.func_179252_a(message.managementSessionId);
			buffer.writeLong(message.snapshotRevision);
			buffer.func_150787_b(message.requestNonce);
			buffer.writeByte(message.action.ordinal());
			buffer.func_211400_a(message.actionArgument, MAX_ACTION_ARGUMENT_LENGTH);
		}

		private static ActionC2SPacket decode(PacketBuffer buffer) {
			UUID id = buffer.func_179253_g();
			long rootPos = buffer.readLong();
			// The dimension id is read with a 64-character limit, so longer ids fail to decode.
			String dimensionId = buffer.func_150789_c(64);
			UUID managementSessionId = buffer.func_179253_g();
			long snapshotRevision = buffer.readLong();
			int requestNonce = buffer.func_150792_a();
			int ordinal = buffer.readUnsignedByte();
			// Checked before indexing values(), so an out-of-range byte throws this exception
			// instead of an array index error.
			if (ordinal < 0 || ordinal >= FacilityAction.values().length)
				throw new IllegalArgumentException("Invalid mining facility action payload.");
			FacilityAction action = FacilityAction.values()[ordinal];
			// The argument is validated before the trailing-byte and range checks, so a bad
			// argument fails first.
			String actionArgument = requireActionArgument(action, buffer.func_150789_c(MAX_ACTION_ARGUMENT_LENGTH));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mining facility action packet");
			// The pattern requires a lowercase namespace:path form: "minecraft:the_nether" passes,
			// while "Minecraft:Overworld" and "overworld" fail.
			if (!dimensionId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || snapshotRevision < 0L
					|| requestNonce <= 0 || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE
					|| ordinal < 0 || ordinal >= FacilityAction.values().length)
				throw new IllegalArgumentException("Invalid mining facility action payload.");
			return new ActionC2SPacket(id, rootPos, dimensionId, managementSessionId,
					snapshotRevision, requestNonce, action, actionArgument);
		}

		private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity sender = context.getSender();
			if (sender != null) {
				// Runs on the main server thread with the decoded fields. The session, nonce and
				// revision are passed on for MiningFacilityService.handleAction to judge.
				context.enqueueWork(() -> MiningFacilityService.handleAction(sender,
						message.facilityId, BlockPos.func_218283_e(message.rootPos),
						message.dimensionId, message.managementSessionId, message.snapshotRevision,
						message.requestNonce, message.action, message.actionArgument));
			}
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {
		public final CompoundNBT payload;
		public final boolean openScreen;

		private SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
			// Runs both when the server builds the packet and when the client decodes it, so
			// validation happens on both ends.
			this.payload = MiningFacilityWireValidation.snapshot(payload);
			this.openScreen = openScreen;
		}

		private static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
			writeMeasuredOreTransferPayload(buffer, message.payload, true, message.openScreen);
		}

		private static SnapshotS2CPacket decode(PacketBuffer buffer) {
			// The boolean comes first because snapshot encoding passes includeOpenScreen as true.
			boolean open = buffer.readBoolean();
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mining facility snapshot packet");
			return new SnapshotS2CPacket(payload, open);
		}

		private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// unsafeRunWhenOn runs the handler only on the client, and the nested supplier keeps
			// the client bootstrap class from loading on a dedicated server. The handler gets a
			// copy, so the packet's own compound is never changed.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> MiningFacilityClientBootstrap.handleSnapshot(message.payload.func_74737_b(),
							message.openScreen)));
			context.setPacketHandled(true);
		}
	}

	public static final class NoticeS2CPacket {
		public final CompoundNBT payload;

		private NoticeS2CPacket(CompoundNBT payload) {
			this.payload = MiningFacilityWireValidation.notice(payload);
		}

		private static void encode(NoticeS2CPacket message, PacketBuffer buffer) {
			// Uses the measured path without the leading boolean, matching a decode that reads
			// only the compound.
			writeMeasuredOreTransferPayload(buffer, message.payload, false, false);
		}

		private static NoticeS2CPacket decode(PacketBuffer buffer) {
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mining facility notice packet");
			return new NoticeS2CPacket(payload);
		}

		private static void handle(NoticeS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> MiningFacilityClientBootstrap.handleNotice(
							message.payload.func_74737_b())));
			context.setPacketHandled(true);
		}
	}

	/** Server-to-client packet carrying a facility management session payload. */
	public static final class SessionS2CPacket {
		public final CompoundNBT payload;

		private SessionS2CPacket(CompoundNBT payload) {
			// Applies session validation on both the sending and the decoding side.
			this.payload = MiningFacilityWireValidation.session(payload);
		}

		private static void encode(SessionS2CPacket message, PacketBuffer buffer) {
			// Writes the compound directly, without diagnostics measurement.
			buffer.func_150786_a(message.payload);
		}

		private static SessionS2CPacket decode(PacketBuffer buffer) {
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mining facility session packet");
			return new SessionS2CPacket(payload);
		}

		private static void handle(SessionS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> MiningFacilityClientBootstrap.handleSession(
							message.payload.func_74737_b())));
			context.setPacketHandled(true);
		}
	}
}
