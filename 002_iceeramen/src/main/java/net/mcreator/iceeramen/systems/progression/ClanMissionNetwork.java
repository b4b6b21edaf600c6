/*
 * Declares the clan mission network messages and the helpers that send them. It validates every
 * field when a message is built, so bad input fails the same way when sending and when decoding.
 * Server code calls openDialogue and sendProgress, which send to one player. Client code calls
 * sendAction, sendDialogueChoice and sendDialoguePageAdvance, which send to the server.
 * Client-bound handlers check direction at once and pass data to a client handler named by string.
 * Server-bound handlers queue work that resolves the sender and calls ClanMissionSystem.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathRegistry;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class ClanMissionNetwork extends IceeramenModElements.ModElement {
	/**
	 * The four action codes are contiguous, from 0 to 3, and requireAction checks only that range,
	 * so any new code must extend it at the top.
	 */
	public static final int ACTION_ACCEPT = 0;
	public static final int ACTION_TRACK = 1;
	public static final int ACTION_UNTRACK = 2;
	public static final int ACTION_SELECT_PATH = 3;
	/**
	 * Evaluates to 6000 ticks.
	 */
	public static final int DIALOGUE_SESSION_TTL_TICKS = 20 * 60 * 5;
	private static final int ID_MAX_LENGTH = 96;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * The client handler is named by string, so this class holds no compile-time reference to it;
	 * its method names must match the strings passed to ClientOnlyExecutor.run.
	 */
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.network.ClanMissionClientPacketHandler";

	public ClanMissionNetwork(IceeramenModElements instance) {
		// Each message is registered with its own discriminator and direction; a channel needs
		// unique discriminators, so new messages must pick unused numbers.
		super(instance, 10006);
		instance.addNetworkMessage(94, DialogueOpenS2CPacket.class, DialogueOpenS2CPacket::encode, DialogueOpenS2CPacket::decode,
				DialogueOpenS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(95, DialogueChoiceC2SPacket.class, DialogueChoiceC2SPacket::encode, DialogueChoiceC2SPacket::decode,
				DialogueChoiceC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		instance.addNetworkMessage(96, ClanMissionActionC2SPacket.class, ClanMissionActionC2SPacket::encode,
				ClanMissionActionC2SPacket::decode, ClanMissionActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		instance.addNetworkMessage(97, ClanMissionProgressS2CPacket.class, ClanMissionProgressS2CPacket::encode,
				ClanMissionProgressS2CPacket::decode, ClanMissionProgressS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(106, DialogueFinalChoiceC2SPacket.class, DialogueFinalChoiceC2SPacket::encode,
				DialogueFinalChoiceC2SPacket::decode, DialogueFinalChoiceC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		instance.addNetworkMessage(107, DialoguePageAdvanceC2SPacket.class, DialoguePageAdvanceC2SPacket::encode,
				DialoguePageAdvanceC2SPacket::decode, DialoguePageAdvanceC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * The dialogue id is checked against ClanMissionDialogueRegistry before the packet is built,
	 * so an unknown id throws on the server and nothing is sent.
	 */
	public static void openDialogue(ServerPlayerEntity player, UUID sessionId, String dialogueId) {
		requirePlayer(player, "Open clan mission dialogue");
		requireSessionId(sessionId);
		ClanMissionDialogueRegistry.require(dialogueId);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DialogueOpenS2CPacket(sessionId, dialogueId));
	}

	public static void sendProgress(ServerPlayerEntity player, CompoundNBT progress) {
		requirePlayer(player, "Send clan mission progress");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new ClanMissionProgressS2CPacket(progress));
	}

	/**
	 * Runs on the client; the packet constructor validates the action and target, so an invalid
	 * call throws before anything is sent.
	 */
	public static void sendAction(int action, String missionId) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new ClanMissionActionC2SPacket(action, missionId));
	}

	/**
	 * Builds the final-choice packet, not DialogueChoiceC2SPacket, so the page index travels with
	 * the choice.
	 */
	public static void sendDialogueChoice(UUID sessionId, String choiceId, int pageIndex) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new DialogueFinalChoiceC2SPacket(sessionId, choiceId, pageIndex));
	}

	public static void sendDialoguePageAdvance(UUID sessionId, int pageIndex) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new DialoguePageAdvanceC2SPacket(sessionId, pageIndex));
	}

	/**
	 * Used inside queued work, so a wrong direction or a missing sender throws while that work
	 * runs, not while the packet is decoded.
	 */
	private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
		requireDirection(context, NetworkDirection.PLAY_TO_SERVER, packetName);
		ServerPlayerEntity player = context.getSender();
		if (player == null) {
			throw new IllegalStateException(packetName + " requires a server player sender.");
		}
		return player;
	}

	/**
	 * Throws IllegalArgumentException because a null here is a caller error; requireSender throws
	 * IllegalStateException for bad incoming context instead.
	 */
	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String operation) {
		if (player == null) {
			throw new IllegalArgumentException(operation + " requires a server player.");
		}
		return player;
	}

	private static void requireDirection(NetworkEvent.Context context, NetworkDirection expected, String packetName) {
		if (context == null || context.getDirection() != expected) {
			throw new IllegalStateException(packetName + " was received on the wrong network direction.");
		}
	}

	private static UUID requireSessionId(UUID sessionId) {
		if (sessionId == null) {
			throw new IllegalArgumentException("Clan mission dialogue requires a session id.");
		}
		return sessionId;
	}

	private static int requireAction(int action) {
		if (action < ACTION_ACCEPT || action > ACTION_SELECT_PATH) {
			throw new IllegalArgumentException("Unknown clan mission action: " + action + ".");
		}
		return action;
	}

	private static String requireIdentifier(String label, String value) {
		// A value with outer whitespace fails the trim comparison, so " a" and "a " are both
		// rejected before the character scan.
		if (value == null || value.isEmpty() || value.length() > ID_MAX_LENGTH || !value.equals(value.trim())) {
			throw new IllegalArgumentException(label + " must be a non-empty identifier no longer than " + ID_MAX_LENGTH + " characters.");
		}
		// Only lowercase ASCII letters, digits and _ - . : / are allowed; for example
		// "clan:missions/first_trial" passes, but "Clan" fails on 'C'.
		for (int index = 0; index < value.length(); index++) {
			char current = value.charAt(index);
			boolean allowed = (current >= 'a' && current <= 'z') || (current >= '0' && current <= '9') || current == '_'
					|| current == '-' || current == '.' || current == ':' || current == '/';
			if (!allowed) {
				throw new IllegalArgumentException(label + " contains an invalid character: " + value + ".");
			}
		}
		return value;
	}

	private static String requireActionTarget(int action, String value) {
		// The error label and the lookup depend on the action: path selection resolves the id
		// through the path registry's require, while accept, track and untrack need a known
		// mission, so action 1 with an unknown id throws "Unknown clan mission id".
		String targetId = requireIdentifier(action == ACTION_SELECT_PATH ? "Clan mission path id" : "Clan mission id", value);
		if (action == ACTION_SELECT_PATH) {
			ClanMissionPathRegistry.require(targetId);
		} else if (ClanMissionPathRegistry.mission(targetId) == null) {
			throw new IllegalArgumentException("Unknown clan mission id: " + targetId + ".");
		}
		return targetId;
	}

	/**
	 * Rejects a null or empty compound, and any compound whose progress_revision fails the
	 * TAG_ANY_NUMERIC type check or is below zero; for example, a revision of -1 throws.
	 */
	private static CompoundNBT requireProgressPayload(CompoundNBT progress) {
		if (progress == null || progress.isEmpty()) {
			throw new IllegalArgumentException("Clan mission progress packet requires a non-empty payload.");
		}
		if (!progress.func_150297_b("progress_revision", TAG_ANY_NUMERIC) || progress.func_74763_f("progress_revision") < 0L) {
			throw new IllegalArgumentException("Clan mission progress packet requires a non-negative numeric progress_revision.");
		}
		return progress;
	}

	public static final class DialogueOpenS2CPacket {
		private final UUID sessionId;
		private final String dialogueId;

		public DialogueOpenS2CPacket(UUID sessionId, String dialogueId) {
			// Validation runs in the constructor, so decode, which constructs through it, rejects
			// a bad session id, a malformed id or an unregistered dialogue on the receiving side
			// as well.
			this.sessionId = requireSessionId(sessionId);
			this.dialogueId = requireIdentifier("Dialogue id", dialogueId);
			ClanMissionDialogueRegistry.require(this.dialogueId);
		}

		public static void encode(DialogueOpenS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dialogue open packet");
			buffer.func_179252_a(message.sessionId);
			// The string is written with the same ID_MAX_LENGTH cap that decode reads with, so
			// both sides agree on the limit.
			buffer.func_211400_a(message.dialogueId, ID_MAX_LENGTH);
		}

		public static DialogueOpenS2CPacket decode(PacketBuffer buffer) {
			DialogueOpenS2CPacket packet = new DialogueOpenS2CPacket(buffer.func_179253_g(), buffer.func_150789_c(ID_MAX_LENGTH));
			// Construction and validation happen first; the trailing-bytes check then rejects a
			// buffer that still holds data beyond these fields.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dialogue open packet");
			return packet;
		}

		public static void handle(DialogueOpenS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The direction is checked at once on the network thread, before any work is queued,
			// so a packet arriving the wrong way throws without reaching the client handler.
			requireDirection(context, NetworkDirection.PLAY_TO_CLIENT, "Dialogue open packet");
			UUID sessionId = message.sessionId;
			String dialogueId = message.dialogueId;
			// The fields are copied into locals before queueing, so the lambda needs only these
			// values, not the message.
			context.enqueueWork(
					() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "openDialogue", new Class[] {UUID.class, String.class}, sessionId, dialogueId));
			// The packet is marked handled before the queued work runs, so an error in that work
			// does not change this flag.
			context.setPacketHandled(true);
		}
	}

	public static final class DialogueChoiceC2SPacket {
		private final UUID sessionId;
		private final String choiceId;

		public DialogueChoiceC2SPacket(UUID sessionId, String choiceId) {
			this.sessionId = requireSessionId(sessionId);
			this.choiceId = requireIdentifier("Dialogue choice id", choiceId);
		}

		public static void encode(DialogueChoiceC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dialogue choice packet");
			buffer.func_179252_a(message.sessionId);
			buffer.func_211400_a(message.choiceId, ID_MAX_LENGTH);
		}

		public static DialogueChoiceC2SPacket decode(PacketBuffer buffer) {
			DialogueChoiceC2SPacket packet = new DialogueChoiceC2SPacket(buffer.func_179253_g(), buffer.func_150789_c(ID_MAX_LENGTH));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dialogue choice packet");
			return packet;
		}

		/**
		 * The direction and sender are checked only inside the queued task, through requireSender,
		 * before ClanMissionSystem.handleDialogueChoice receives the player.
		 */
		public static void handle(DialogueChoiceC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClanMissionSystem.handleDialogueChoice(requireSender(context, "Dialogue choice packet"),
					message.sessionId, message.choiceId));
			context.setPacketHandled(true);
		}
	}

	public static final class DialogueFinalChoiceC2SPacket {
		private final UUID sessionId;
		private final String choiceId;
		private final int pageIndex;

		public DialogueFinalChoiceC2SPacket(UUID sessionId, String choiceId, int pageIndex) {
			this.sessionId = requireSessionId(sessionId);
			this.choiceId = requireIdentifier("Dialogue choice id", choiceId);
			// A page index outside 0 to 255 throws, whether the packet is built for sending or
			// from decoded bytes; 0 is allowed here but not in DialoguePageAdvanceC2SPacket.
			if (pageIndex < 0 || pageIndex > 255) {
				throw new IllegalArgumentException("Dialogue final choice page index must be between 0 and 255.");
			}
			this.pageIndex = pageIndex;
		}

		public static void encode(DialogueFinalChoiceC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dialogue final choice packet");
			buffer.func_179252_a(message.sessionId);
			buffer.func_211400_a(message.choiceId, ID_MAX_LENGTH);
			buffer.func_150787_b(message.pageIndex);
		}

		public static DialogueFinalChoiceC2SPacket decode(PacketBuffer buffer) {
			// Arguments are read in write order: session id, choice id, page index. Reordering
			// encode or decode breaks the format.
			DialogueFinalChoiceC2SPacket packet = new DialogueFinalChoiceC2SPacket(buffer.func_179253_g(),
					buffer.func_150789_c(ID_MAX_LENGTH), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dialogue final choice packet");
			return packet;
		}

		public static void handle(DialogueFinalChoiceC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClanMissionSystem.handleDialogueChoice(requireSender(context, "Dialogue final choice packet"),
					message.sessionId, message.choiceId, message.pageIndex));
			context.setPacketHandled(true);
		}
	}

	public static final class DialoguePageAdvanceC2SPacket {
		private final UUID sessionId;
		private final int pageIndex;

		public DialoguePageAdvanceC2SPacket(UUID sessionId, int pageIndex) {
			this.sessionId = requireSessionId(sessionId);
			// The index must be between 1 and 255, so a decoded value of 0 or 256 throws inside
			// decode.
			if (pageIndex < 1 || pageIndex > 255) {
				throw new IllegalArgumentException("Dialogue page advance index must be between 1 and 255.");
			}
			this.pageIndex = pageIndex;
		}

		public static void encode(DialoguePageAdvanceC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dialogue page advance packet");
			buffer.func_179252_a(message.sessionId);
			buffer.func_150787_b(message.pageIndex);
		}

		public static DialoguePageAdvanceC2SPacket decode(PacketBuffer buffer) {
			DialoguePageAdvanceC2SPacket packet = new DialoguePageAdvanceC2SPacket(buffer.func_179253_g(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dialogue page advance packet");
			return packet;
		}

		public static void handle(DialoguePageAdvanceC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClanMissionSystem.handleDialoguePageAdvance(requireSender(context, "Dialogue page advance packet"),
					message.sessionId, message.pageIndex));
			context.setPacketHandled(true);
		}
	}

	public static final class ClanMissionActionC2SPacket {
		private final int action;
		private final String missionId;

		public ClanMissionActionC2SPacket(int action, String missionId) {
			// The action is checked first, because requireActionTarget uses it to choose between
			// path and mission validation.
			this.action = requireAction(action);
			this.missionId = requireActionTarget(this.action, missionId);
		}

		public static void encode(ClanMissionActionC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Clan mission action packet");
			buffer.func_150787_b(message.action);
			buffer.func_211400_a(message.missionId, ID_MAX_LENGTH);
		}

		public static ClanMissionActionC2SPacket decode(PacketBuffer buffer) {
			// The action is read before the id, matching encode, so the id check in the
			// constructor can use the decoded action.
			ClanMissionActionC2SPacket packet = new ClanMissionActionC2SPacket(buffer.func_150792_a(), buffer.func_150789_c(ID_MAX_LENGTH));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Clan mission action packet");
			return packet;
		}

		public static void handle(ClanMissionActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClanMissionSystem.handleMissionAction(requireSender(context, "Clan mission action packet"),
					message.action, message.missionId));
			context.setPacketHandled(true);
		}
	}

	public static final class ClanMissionProgressS2CPacket {
		private final CompoundNBT progress;

		public ClanMissionProgressS2CPacket(CompoundNBT progress) {
			// The payload is validated before the call on the validated compound, so a null or
			// revision-less compound throws here.
			this.progress = requireProgressPayload(progress).func_74737_b();
		}

		public static void encode(ClanMissionProgressS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Clan mission progress packet");
			buffer.func_150786_a(message.progress);
		}

		public static ClanMissionProgressS2CPacket decode(PacketBuffer buffer) {
			CompoundNBT progress = buffer.func_150793_b();
			// A missing compound is rejected here before construction; a present but empty or
			// invalid one is then rejected by requireProgressPayload.
			if (progress == null) {
				throw new IllegalStateException("Clan mission progress packet is missing its payload.");
			}
			ClanMissionProgressS2CPacket packet = new ClanMissionProgressS2CPacket(progress);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Clan mission progress packet");
			return packet;
		}

		public static void handle(ClanMissionProgressS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			requireDirection(context, NetworkDirection.PLAY_TO_CLIENT, "Clan mission progress packet");
			// The value is taken from the stored compound before the work is queued, and the
			// queued lambda uses only this local.
			CompoundNBT progress = message.progress.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "acceptProgress", new Class[] {CompoundNBT.class}, progress));
			context.setPacketHandled(true);
		}
	}
}
