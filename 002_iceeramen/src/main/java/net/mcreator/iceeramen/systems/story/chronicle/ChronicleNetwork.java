/*
 * Defines and registers the three network messages of the story dialogue system. One
 * server-to-client packet opens a paged dialogue with optional choices, one client-to-server reply
 * names the chosen id and page, and one client-to-server Story-tab action names an action and a
 * mission. Each packet class validates in its constructor, so encoding, decoding and handling only
 * ever see well-formed objects. Decoding rebuilds the packet through that same constructor and
 * then rejects leftover bytes. Handlers first check the network direction, then queue the real
 * work for the main thread: the dialogue goes to a client handler reached by name, replies go to
 * ChronicleDialogue.onReply and actions go to ChronicleOffers.onAction.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.missions.fight.NpcEngageGrace;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Strict server->client dialogue packets plus client->server choices and
 * story-tab actions.
 * <p>
 * Replies are keyed by the dialogue session id. Packet constructors reject
 * malformed objects; the decoders additionally reject malformed wire data and
 * trailing bytes.
 */
@IceeramenModElements.ModElement.Tag
public class ChronicleNetwork extends IceeramenModElements.ModElement {
	/**
	 * Upper bounds shared by the packet constructors, encoders and decoders. The string caps are
	 * in UTF-16 chars; the free-text encoders allow the UTF-8 budget of four bytes a char that
	 * the decoders read with.
	 */
	static final int MAX_PAGES = 24;
	static final int MAX_CHOICES = 4;
	/**
	 * Keys are limited to ASCII characters, so this char cap is also their UTF-8 byte cap. That is
	 * why key strings are written with KEY_LENGTH and not KEY_LENGTH * 4.
	 */
	static final int KEY_LENGTH = 160;
	static final int LINE_LENGTH = 200;
	static final int PAGE_LENGTH = 2000;
	//Reserved choice ids: never offer options that carry them.
	public static final String DISMISSED = "-";
	/**
	 * Both ids pass requireKey, because '-' and '+' are allowed key characters. Only the check in
	 * Choice keeps them out of offered options, while a reply packet can still carry them.
	 */
	public static final String DONE = "+";
	//Client-only handler, invoked by name through ClientOnlyExecutor.
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.network.ChronicleClientPacketHandler";

	/**
	 * Registers the dialogue as message 188, the reply as 189 and the story action as 192. Each
	 * has its own encoder, decoder, handler and the one direction it may travel.
	 */
	public ChronicleNetwork(IceeramenModElements elements) {
		super(elements, 10046);
		elements.addNetworkMessage(188, ChronicleDialogueS2CPacket.class, ChronicleDialogueS2CPacket::encode,
				ChronicleDialogueS2CPacket::decode, ChronicleDialogueS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(189, ChronicleDialogueReplyC2SPacket.class, ChronicleDialogueReplyC2SPacket::encode,
				ChronicleDialogueReplyC2SPacket::decode, ChronicleDialogueReplyC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(192, ChronicleStoryActionC2SPacket.class, ChronicleStoryActionC2SPacket::encode,
				ChronicleStoryActionC2SPacket::decode, ChronicleStoryActionC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
	}

	/** Server: open a dialogue and tell the grace system the player was engaged. */
	static void openDialogue(ServerPlayerEntity player, ChronicleDialogueS2CPacket packet) {
		// The grace system is told about the engagement before the packet is sent, using the
		// player's id and the world's current time.
		NpcEngageGrace.dialogueOpened(player.func_110124_au(), player.field_70170_p.func_82737_E());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Runs on the client. The constructor validates first, so a null session, an invalid choice
	 * key or a page outside 0-23 throws here and nothing is sent.
	 */
	public static void sendReply(UUID sessionId, String choice, int pageIndex) {
		IceeramenMod.PACKET_HANDLER
				.sendToServer(new ChronicleDialogueReplyC2SPacket(sessionId, choice, pageIndex));
	}

	public static void sendStoryAction(String action, String missionId) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new ChronicleStoryActionC2SPacket(action, missionId));
	}

	//region validation
	private static String requireKey(String label, String value, boolean emptyAllowed) {
		// Null and over-long values fail before the character scan, and so do empty values when
		// emptyAllowed is false.
		if (value == null || value.length() > KEY_LENGTH || !emptyAllowed && value.isEmpty())
			throw new IllegalArgumentException(
					label + " must be " + (emptyAllowed ? "" : "a non-empty ") + "key of at most " + KEY_LENGTH
							+ " characters.");
		// Only ASCII letters, digits and _ - . : / + are accepted. For example, "kg_intro/part:2"
		// passes, while "a b" fails on the space.
		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);
			boolean allowed = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_'
					|| c == '-' || c == '.' || c == ':' || c == '/' || c == '+';
			if (!allowed)
				throw new IllegalArgumentException(label + " contains an invalid character: " + value + ".");
		}
		return value;
	}

	private static String requireText(String label, String value, int max) {
		// Accepts 1 to max chars. Every char below 0x20 except newline is refused, so tabs and
		// carriage returns fail, while any char from 0x20 up, including non-ASCII, passes.
		if (value == null || value.isEmpty() || value.length() > max)
			throw new IllegalArgumentException(label + " must be 1-" + max + " characters.");
		for (int index = 0; index < value.length(); index++) {
			char c = value.charAt(index);
			if (c < 0x20 && c != '\n')
				throw new IllegalArgumentException(label + " contains a control character.");
		}
		return value;
	}

	private static void requireDirection(NetworkEvent.Context context, NetworkDirection expected, String packetName) {
		// A missing context is treated as the wrong direction, so a handler never queues work
		// without a context.
		if (context == null || context.getDirection() != expected)
			throw new IllegalStateException(packetName + " was received on the wrong network direction.");
	}
	//endregion

	//region payload types
	/** One page of the chunked dialogue: short speaker, long body. */
	public static final class Page {
		public final String speaker;
		public final String body;
		/** Portrait pose key; may be empty. */
		public final String portrait;

		/**
		 * Speaker and body must be non-empty text with no control characters. Only the portrait
		 * key may be empty.
		 */
		public Page(String speaker, String body, String portrait) {
			this.speaker = requireText("Dialogue speaker", speaker, LINE_LENGTH);
			this.body = requireText("Dialogue page", body, PAGE_LENGTH);
			this.portrait = requireKey("Dialogue portrait", portrait, true);
		}
	}

	/** A reply choice. {@code id} is a stable key returned on the wire. */
	public static final class Choice {
		public final String id;
		public final String label;

		public Choice(String id, String label) {
			this.id = requireKey("Dialogue choice id", id, false);
			// Runs after requireKey has already rejected null, so equals never sees a null id
			// here.
			if (DISMISSED.equals(id) || DONE.equals(id))
				throw new IllegalArgumentException("Reserved dialogue choice id " + id);
			this.label = requireText("Dialogue choice label", label, LINE_LENGTH);
		}
	}
	//endregion

	//region server -> client
	public static final class ChronicleDialogueS2CPacket {
		public final UUID sessionId;
		public final String title;
		public final List<Page> pages;
		public final List<Choice> choices;

		public ChronicleDialogueS2CPacket(UUID sessionId, String title, List<Page> pages, List<Choice> choices) {
			if (sessionId == null)
				throw new IllegalArgumentException("Chronicle dialogue requires a session id.");
			// Pages must number 1-24. Choices may number 0 or 2-4, so a list holding exactly one
			// choice is refused.
			if (pages == null || pages.isEmpty() || pages.size() > MAX_PAGES)
				throw new IllegalArgumentException("Chronicle dialogue needs 1-" + MAX_PAGES + " pages.");
			if (choices == null || choices.size() == 1 || choices.size() > MAX_CHOICES)
				throw new IllegalArgumentException(
						"Chronicle dialogue needs no choices or 2-" + MAX_CHOICES + ".");
			this.sessionId = sessionId;
			this.title = requireText("Dialogue title", title, LINE_LENGTH);
			// Both lists are copied into new ArrayLists and wrapped read-only, so later changes to
			// the caller's lists do not alter the packet.
			this.pages = Collections.unmodifiableList(new ArrayList<>(pages));
			this.choices = Collections.unmodifiableList(new ArrayList<>(choices));
		}

		public static void encode(ChronicleDialogueS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chronicle dialogue packet");
			buffer.func_179252_a(message.sessionId);
			// Free-text limits use the UTF-8 budget of four bytes a char, e.g. 200 * 4 = 800 for
			// the title. Any title that passed the 200-char check therefore fits.
			buffer.func_211400_a(message.title, LINE_LENGTH * 4);
			// Each list is written as a count followed by its entries. The field order here must
			// stay exactly in step with decode.
			buffer.func_150787_b(message.pages.size());
			for (Page page : message.pages) {
				buffer.func_211400_a(page.speaker, LINE_LENGTH * 4);
				buffer.func_211400_a(page.body, PAGE_LENGTH * 4);
				buffer.func_211400_a(page.portrait, KEY_LENGTH);
			}
			buffer.func_150787_b(message.choices.size());
			for (Choice choice : message.choices) {
				buffer.func_211400_a(choice.id, KEY_LENGTH);
				buffer.func_211400_a(choice.label, LINE_LENGTH * 4);
			}
		}

		public static ChronicleDialogueS2CPacket decode(PacketBuffer buffer) {
			UUID sessionId = buffer.func_179253_g();
			// The read cap of 200 chars matches the cap the constructor applies to the title.
			String title = buffer.func_150789_c(LINE_LENGTH);
			int pageCount = buffer.func_150792_a();
			// The page count is checked before the loop, so an out-of-range count cannot drive the
			// reads. For example, a count of 0 or 25 throws here.
			if (pageCount < 1 || pageCount > MAX_PAGES)
				throw new IllegalArgumentException("Chronicle dialogue page count " + pageCount);
			List<Page> pages = new ArrayList<>();
			for (int index = 0; index < pageCount; index++)
				pages.add(new Page(buffer.func_150789_c(LINE_LENGTH), buffer.func_150789_c(PAGE_LENGTH),
						buffer.func_150789_c(KEY_LENGTH)));
			int choiceCount = buffer.func_150792_a();
			// The wire accepts 0-4 choices. A count of 1 passes this check, but the constructor
			// then rejects it.
			if (choiceCount < 0 || choiceCount > MAX_CHOICES)
				throw new IllegalArgumentException("Chronicle dialogue choice count " + choiceCount);
			List<Choice> choices = new ArrayList<>();
			for (int index = 0; index < choiceCount; index++)
				choices.add(new Choice(buffer.func_150789_c(KEY_LENGTH), buffer.func_150789_c(LINE_LENGTH)));
			// Building through the constructor repeats every content check on the decoded values
			// before the trailing-byte check runs.
			ChronicleDialogueS2CPacket packet = new ChronicleDialogueS2CPacket(sessionId, title, pages, choices);
			// Leftover bytes mean the layout that was read did not match what was written, so the
			// packet is rejected even if its fields were valid.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chronicle dialogue packet");
			return packet;
		}

		public static void handle(ChronicleDialogueS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			requireDirection(context, NetworkDirection.PLAY_TO_CLIENT, "Chronicle dialogue packet");
			// enqueueWork moves the client call onto the main thread. The handler class is reached
			// by name, so this class holds no direct reference to it.
			context.enqueueWork(
					() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "openDialogue",
							new Class[] { ChronicleDialogueS2CPacket.class }, message));
			context.setPacketHandled(true);
		}
	}
	//endregion

	//region client -> server
	public static final class ChronicleDialogueReplyC2SPacket {
		private final UUID sessionId;
		private final String choice;
		private final int pageIndex;

		public ChronicleDialogueReplyC2SPacket(UUID sessionId, String choice, int pageIndex) {
			if (sessionId == null)
				throw new IllegalArgumentException("Chronicle dialogue reply requires a session id.");
			this.sessionId = sessionId;
			this.choice = requireKey("Dialogue reply", choice, false);
			// The page index is bounded only by MAX_PAGES (0-23), not by the page count of any
			// particular dialogue.
			if (pageIndex < 0 || pageIndex >= MAX_PAGES)
				throw new IllegalArgumentException("Chronicle dialogue reply page " + pageIndex);
			this.pageIndex = pageIndex;
		}

		public static void encode(ChronicleDialogueReplyC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chronicle dialogue reply packet");
			buffer.func_179252_a(message.sessionId);
			buffer.func_211400_a(message.choice, KEY_LENGTH);
			buffer.func_150787_b(message.pageIndex);
		}

		public static ChronicleDialogueReplyC2SPacket decode(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the reads happen in the order encode
			// wrote them: session id, choice, then page index.
			ChronicleDialogueReplyC2SPacket packet = new ChronicleDialogueReplyC2SPacket(
					buffer.func_179253_g(),
					buffer.func_150789_c(KEY_LENGTH),
					buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chronicle dialogue reply packet");
			return packet;
		}

		public static void handle(ChronicleDialogueReplyC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			requireDirection(context, NetworkDirection.PLAY_TO_SERVER, "Chronicle dialogue reply packet");
			// The sender is read here, outside the queued lambda. A reply that arrives with no
			// server player throws instead of being queued.
			ServerPlayerEntity sender = context.getSender();
			if (sender == null)
				throw new IllegalStateException("Chronicle dialogue reply requires a server player sender.");
			// The work runs later on the server thread, carrying the session id that replies are
			// keyed by.
			context.enqueueWork(() -> ChronicleDialogue.onReply(sender, message.sessionId, message.choice,
					message.pageIndex));
			context.setPacketHandled(true);
		}
	}
	//endregion

	//region story-tab actions
	public static final class ChronicleStoryActionC2SPacket {
		private final String action;
		private final String missionId;

		public ChronicleStoryActionC2SPacket(String action, String missionId) {
			// Both the action and the mission id must be non-empty keys, so only the restricted
			// key characters reach the action dispatcher.
			this.action = requireKey("Story action", action, false);
			this.missionId = requireKey("Story action mission", missionId, false);
		}

		public static void encode(ChronicleStoryActionC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chronicle story action packet");
			buffer.func_211400_a(message.action, KEY_LENGTH);
			buffer.func_211400_a(message.missionId, KEY_LENGTH);
		}

		public static ChronicleStoryActionC2SPacket decode(PacketBuffer buffer) {
			// The first read is the action and the second is the mission id, matching the order
			// encode writes them.
			ChronicleStoryActionC2SPacket packet = new ChronicleStoryActionC2SPacket(
					buffer.func_150789_c(KEY_LENGTH),
					buffer.func_150789_c(KEY_LENGTH));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chronicle story action packet");
			return packet;
		}

		public static void handle(ChronicleStoryActionC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			requireDirection(context, NetworkDirection.PLAY_TO_SERVER, "Chronicle story action packet");
			ServerPlayerEntity sender = context.getSender();
			if (sender == null)
				throw new IllegalStateException("Chronicle story action requires a server player sender.");
			// The action string is passed through unchanged. What it does is decided by
			// ChronicleOffers.onAction on the server thread.
			context.enqueueWork(() -> ChronicleOffers.onAction(sender, message.action, message.missionId));
			context.setPacketHandled(true);
		}
	}
	//endregion
}
