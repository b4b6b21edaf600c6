/*
 * Registers two network messages and provides the helpers that send them. ActionC2SPacket (id 128)
 * carries a market action from client to server, and SnapshotS2CPacket (id 129) carries an NBT
 * snapshot from server to client. The client send helpers clean their inputs and drop a request
 * without sending if any check fails. On the server, decode repeats the same checks and throws
 * instead, and handle queues the action for SeedMarketService.handleAction. OPEN carries only an
 * entity id. REFRESH and CLOSE add the session id, revision, nonce and catalog hash, and PURCHASE
 * adds an offer id on top of those.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.market.SeedMarketClientBootstrap;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class SeedMarketNetwork extends IceeramenModElements.ModElement {

	/**
	 * Valid nonces run from 1 to this value inclusive; both the send helpers and decode enforce
	 * that range.
	 */
	public static final int MAX_REQUEST_NONCE = 1_000_000_000;
	/**
	 * Both length limits also cap the string reads in decode, so changing one changes what the
	 * server accepts.
	 */
	public static final int MAX_OFFER_ID_LENGTH = 96;
	public static final int CATALOG_HASH_LENGTH = 64;

	public SeedMarketNetwork(IceeramenModElements elements) {
		super(elements, 12261);
		// The encode and decode methods registered here must mirror each other field for field, or
		// reads on the other side shift.
		elements.addNetworkMessage(128, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode,
				ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(129, SnapshotS2CPacket.class, SnapshotS2CPacket::encode, SnapshotS2CPacket::decode,
				SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * The wire value of an action is its ordinal, so reordering or inserting constants changes the
	 * protocol for both sides. The id string is not used in this file.
	 */
	public enum Action {
		OPEN("open"), PURCHASE("purchase"), REFRESH("refresh"), CLOSE("close");

		private final String id;

		Action(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * An OPEN request carries no session, revision or hash, only the merchant's entity id;
	 * negative ids are not sent.
	 */
	public static void sendOpen(int entityId) {
		if (entityId < 0)
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(ActionC2SPacket.open(entityId));
	}

	/**
	 * Nothing is sent and nothing is reported if any check fails. For example, a nonce of 0 or
	 * 1_000_000_001 is dropped. A 64-character hex hash in upper case is lowercased and sent.
	 */
	public static void sendPurchase(int entityId, UUID sessionId, long revision, int nonce, String catalogHash,
			String offerId) {
		String safeCatalogHash = cleanCatalogHash(catalogHash);
		String safeOfferId = cleanOfferId(offerId);
		if (entityId < 0 || sessionId == null || revision < 0L || nonce <= 0 || nonce > MAX_REQUEST_NONCE
				|| safeCatalogHash.isEmpty() || safeOfferId.isEmpty())
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(Action.PURCHASE, entityId, sessionId, revision,
				nonce, safeCatalogHash, safeOfferId));
	}

	public static void sendRefresh(int entityId, UUID sessionId, long revision, int nonce, String catalogHash) {
		sendSessionAction(Action.REFRESH, entityId, sessionId, revision, nonce, catalogHash);
	}

	public static void sendClose(int entityId, UUID sessionId, long revision, int nonce, String catalogHash) {
		sendSessionAction(Action.CLOSE, entityId, sessionId, revision, nonce, catalogHash);
	}

	/**
	 * Only REFRESH and CLOSE pass the action check. The empty offer id is never written, because
	 * encode writes an offer id only for PURCHASE.
	 */
	private static void sendSessionAction(Action action, int entityId, UUID sessionId, long revision, int nonce,
			String catalogHash) {
		String safeCatalogHash = cleanCatalogHash(catalogHash);
		if (action == null || action == Action.OPEN || action == Action.PURCHASE || entityId < 0 || sessionId == null
				|| revision < 0L || nonce <= 0 || nonce > MAX_REQUEST_NONCE || safeCatalogHash.isEmpty())
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new ActionC2SPacket(action, entityId, sessionId, revision, nonce, safeCatalogHash, ""));
	}

	/**
	 * The snapshot goes only to the given player; a null player or payload sends nothing.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
		if (player == null || payload == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SnapshotS2CPacket(payload, openScreen));
	}

	/**
	 * Returns "" for any rejected value, and callers treat "" as invalid. The pattern allows a
	 * name, optionally followed by one colon and a path that may also contain '/'. For example, "
	 * Seeds:wheat/basic " becomes "seeds:wheat/basic", while "a:b:c" becomes "" because the path
	 * part cannot contain a colon.
	 */
	private static String cleanOfferId(String value) {
		String safe = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (safe.isEmpty() || safe.length() > MAX_OFFER_ID_LENGTH
				|| !safe.matches("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?"))
			return "";
		return safe;
	}

	/**
	 * Accepts exactly 64 hex digits after trimming and lowercasing, and returns "" otherwise.
	 */
	private static String cleanCatalogHash(String value) {
		String safe = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		return safe.length() == CATALOG_HASH_LENGTH && safe.matches("[0-9a-f]{64}") ? safe : "";
	}

	public static final class ActionC2SPacket {

		/**
		 * Fills the session field of OPEN packets; decode rejects any non-OPEN packet that carries
		 * this value.
		 */
		private static final UUID EMPTY_SESSION = new UUID(0L, 0L);

		private final Action action;
		private final int merchantEntityId;
		private final UUID sessionId;
		private final long revision;
		private final int nonce;
		private final String catalogHash;
		private final String offerId;

		private ActionC2SPacket(Action action, int merchantEntityId, UUID sessionId, long revision, int nonce,
				String catalogHash, String offerId) {
			this.action = action;
			this.merchantEntityId = merchantEntityId;
			this.sessionId = sessionId;
			this.revision = revision;
			this.nonce = nonce;
			this.catalogHash = catalogHash;
			this.offerId = offerId;
		}

		private static ActionC2SPacket open(int entityId) {
			return new ActionC2SPacket(Action.OPEN, entityId, EMPTY_SESSION, 0L, 0, "", "");
		}

		/**
		 * Wire order is the action byte, then the entity id, then for non-OPEN actions the
		 * session, revision, nonce and hash, and for PURCHASE the offer id last. decode reads the
		 * fields in this exact order.
		 */
		private static void encode(ActionC2SPacket message, PacketBuffer buffer) {
			buffer.writeByte(message.action.ordinal());
			buffer.func_150787_b(message.merchantEntityId);
			if (message.action == Action.OPEN)
				return;
			buffer.func_179252_a(message.sessionId);
			buffer.writeLong(message.revision);
			buffer.func_150787_b(message.nonce);
			buffer.func_180714_a(message.catalogHash);
			if (message.action == Action.PURCHASE)
				buffer.func_180714_a(message.offerId);
		}

		private static ActionC2SPacket decode(PacketBuffer buffer) {
			int actionIndex = buffer.readUnsignedByte();
			// Rejects indexes past the last Action constant before they are used to index
			// values().
			if (actionIndex < 0 || actionIndex >= Action.values().length)
				throw new IllegalArgumentException("Invalid Seed Market action.");
			Action action = Action.values()[actionIndex];
			int entityId = buffer.func_150792_a();
			if (entityId < 0)
				throw new IllegalArgumentException("Invalid Seed Merchant entity id.");
			if (action == Action.OPEN) {
				// An OPEN packet must end right after the entity id; any remaining bytes are
				// checked before the packet is built.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Seed Market open packet");
				return open(entityId);
			}
			UUID sessionId = buffer.func_179253_g();
			long revision = buffer.readLong();
			int nonce = buffer.func_150792_a();
			String catalogHash = buffer.func_150789_c(CATALOG_HASH_LENGTH);
			String offerId = action == Action.PURCHASE ? buffer.func_150789_c(MAX_OFFER_ID_LENGTH) : "";
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Seed Market action packet");
			// Each received string must equal its own cleaned form, so values that need
			// normalising are rejected rather than fixed. For example, an upper-case hash or an
			// offer id with spaces throws here.
			if (sessionId.equals(EMPTY_SESSION) || revision < 0L || nonce <= 0 || nonce > MAX_REQUEST_NONCE
					|| !catalogHash.equals(cleanCatalogHash(catalogHash))
					|| action == Action.PURCHASE && !offerId.equals(cleanOfferId(offerId)))
				throw new IllegalArgumentException("Invalid Seed Market action payload.");
			return new ActionC2SPacket(action, entityId, sessionId, revision, nonce, catalogHash, offerId);
		}

		/**
		 * Without a sender, nothing is queued, but the packet is still marked handled. Queued work
		 * runs handleAction on the server thread, not the network thread.
		 */
		private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity player = context.getSender();
			if (player != null)
				context.enqueueWork(() -> SeedMarketService.handleAction(player, message.action, message.merchantEntityId,
						message.sessionId, message.revision, message.nonce, message.catalogHash, message.offerId));
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {

		private final CompoundNBT payload;
		private final boolean openScreen;

		/**
		 * Building a snapshot from null throws. decode substitutes an empty compound when the read
		 * returns null, so this throw is never reached from decode.
		 */
		private SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
			if (payload == null)
				throw new IllegalArgumentException("Seed Market snapshot payload is required.");
			this.payload = payload.func_74737_b();
			this.openScreen = openScreen;
		}

		private static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
			// The flag is written before the NBT, matching the read order in decode.
			buffer.writeBoolean(message.openScreen);
			buffer.func_150786_a(message.payload);
		}

		private static SnapshotS2CPacket decode(PacketBuffer buffer) {
			boolean openScreen = buffer.readBoolean();
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Seed Market snapshot packet");
			return new SnapshotS2CPacket(payload == null ? new CompoundNBT() : payload, openScreen);
		}

		private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// DistExecutor runs the nested supplier only on the client, so a dedicated server
			// never loads SeedMarketClientBootstrap.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> SeedMarketClientBootstrap.handleSnapshot(message.payload.func_74737_b(),
							message.openScreen)));
			context.setPacketHandled(true);
		}
	}
}
