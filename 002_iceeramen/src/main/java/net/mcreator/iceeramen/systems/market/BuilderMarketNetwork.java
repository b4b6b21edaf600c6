/*
 * Carries Builder Market traffic between client and server as two packets: client-to-server
 * actions and server-to-client snapshots. The client send helpers normalise and range-check their
 * arguments and silently drop the request if any check fails. On the server, decode rejects bad
 * data by throwing: unknown action ordinals, negative entity ids, trailing bytes, or payloads that
 * BuilderMarketAuthority refuses. The handler then queues BuilderMarketService.handleAction for
 * the sending player. Snapshots target a single player, and the client handler passes them to
 * BuilderMarketClientBootstrap only on the client dist. Encode and decode must read and write
 * fields in the same order: OPEN carries only the entity id, and only PURCHASE carries an offer
 * id.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.market.BuilderMarketClientBootstrap;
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
public final class BuilderMarketNetwork extends IceeramenModElements.ModElement {

	/**
	 * Requests are valid only with a nonce from 1 to this value inclusive; decode also passes the
	 * value to the authority check.
	 */
	public static final int MAX_REQUEST_NONCE = 1000000000;
	/**
	 * Cleaned offer ids longer than this are rejected; decode also uses it as the read limit for
	 * the offer id string.
	 */
	public static final int MAX_OFFER_ID_LENGTH = 96;
	/**
	 * A catalog hash must be exactly this many lowercase hex characters; decode also uses it as
	 * the read limit.
	 */
	public static final int CATALOG_HASH_LENGTH = 64;

	public BuilderMarketNetwork(IceeramenModElements elements) {
		super(elements, 12263);
		// Actions are registered for the client-to-server direction only and snapshots for
		// server-to-client only, so each handler runs on one side.
		elements.addNetworkMessage(131, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode,
				(message, contextSupplier) -> ActionC2SPacket.handle(message, contextSupplier), NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(132, SnapshotS2CPacket.class, SnapshotS2CPacket::encode, SnapshotS2CPacket::decode,
				(message, contextSupplier) -> SnapshotS2CPacket.handle(message, contextSupplier), NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * The ordinal goes on the wire as one byte and decode maps it back through values(), so
	 * reordering or inserting constants changes what existing packets mean.
	 */
	public enum Action {
		OPEN,
		PURCHASE,
		REFRESH,
		CLOSE
	}

	/**
	 * A negative id drops the request without any signal to the caller; the packet built by open
	 * carries only the entity id on the wire.
	 */
	public static void sendOpen(int merchantEntityId) {
		if (merchantEntityId < 0) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(ActionC2SPacket.open(merchantEntityId));
	}

	/**
	 * Hash and offer id are cleaned before the checks, so a padded, uppercase 64-hex hash still
	 * passes, while a nonce of 0, a revision of -1 or a null session drops the purchase without
	 * sending anything.
	 */
	public static void sendPurchase(int merchantEntityId, UUID sessionId, long snapshotRevision, int requestNonce, String catalogHash, String offerId) {
		String cleanedCatalogHash = cleanCatalogHash(catalogHash);
		String cleanedOfferId = cleanOfferId(offerId);
		if (merchantEntityId < 0 || sessionId == null || snapshotRevision < 0L || requestNonce <= 0 || requestNonce > MAX_REQUEST_NONCE
				|| cleanedCatalogHash.isEmpty() || cleanedOfferId.isEmpty()) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(Action.PURCHASE, merchantEntityId, sessionId, snapshotRevision, requestNonce,
				cleanedCatalogHash, cleanedOfferId));
	}

	public static void sendRefresh(int merchantEntityId, UUID sessionId, long snapshotRevision, int requestNonce, String catalogHash) {
		sendSessionAction(Action.REFRESH, merchantEntityId, sessionId, snapshotRevision, requestNonce, catalogHash);
	}

	public static void sendClose(int merchantEntityId, UUID sessionId, long snapshotRevision, int requestNonce, String catalogHash) {
		sendSessionAction(Action.CLOSE, merchantEntityId, sessionId, snapshotRevision, requestNonce, catalogHash);
	}

	/**
	 * Only REFRESH and CLOSE get through here: OPEN and PURCHASE are refused, and the empty offer
	 * id is never written because encode writes it for PURCHASE only.
	 */
	private static void sendSessionAction(Action action, int merchantEntityId, UUID sessionId, long snapshotRevision, int requestNonce,
			String catalogHash) {
		String cleanedCatalogHash = cleanCatalogHash(catalogHash);
		if (action == null || action == Action.OPEN || action == Action.PURCHASE || merchantEntityId < 0 || sessionId == null || snapshotRevision < 0L
				|| requestNonce <= 0 || requestNonce > MAX_REQUEST_NONCE || cleanedCatalogHash.isEmpty()) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(action, merchantEntityId, sessionId, snapshotRevision, requestNonce,
				cleanedCatalogHash, ""));
	}

	/**
	 * A null player or payload is ignored here, because the snapshot constructor would otherwise
	 * throw on a null payload.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
		if (player == null || payload == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotS2CPacket(payload, openScreen));
	}

	/**
	 * An empty result means rejected. The value is trimmed, lowercased with the root locale, and
	 * must be a token optionally followed by a colon and a path that may contain slashes: "
	 * Oak_Log " becomes "oak_log", "minecraft:stone/x" passes, "a:b:c" gives "".
	 */
	private static String cleanOfferId(String value) {
		String cleanValue = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (cleanValue.isEmpty() || cleanValue.length() > MAX_OFFER_ID_LENGTH || !cleanValue.matches("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?")) {
			return "";
		}
		return cleanValue;
	}

	/**
	 * A 64-character uppercase hex string is lowercased and accepted; 63 characters, or any
	 * non-hex character, gives "". Checking the length first skips the regex for wrong lengths.
	 */
	private static String cleanCatalogHash(String value) {
		String cleanValue = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		return cleanValue.length() != CATALOG_HASH_LENGTH || !cleanValue.matches("[0-9a-f]{64}") ? "" : cleanValue;
	}

	public static final class ActionC2SPacket {
		private static final UUID EMPTY_SESSION = new UUID(0L, 0L);
		private final Action action;
		private final int merchantEntityId;
		private final UUID sessionId;
		private final long snapshotRevision;
		private final int requestNonce;
		private final String catalogHash;
		private final String offerId;

		ActionC2SPacket(Action action, int merchantEntityId, UUID sessionId, long snapshotRevision, int requestNonce, String catalogHash,
				String offerId) {
			this.action = action;
			this.merchantEntityId = merchantEntityId;
			this.sessionId = sessionId;
			this.snapshotRevision = snapshotRevision;
			this.requestNonce = requestNonce;
			this.catalogHash = catalogHash;
			this.offerId = offerId;
		}

		Action getAction() {
			return action;
		}

		int getMerchantEntityId() {
			return merchantEntityId;
		}

		UUID getSessionId() {
			return sessionId;
		}

		long getRevision() {
			return snapshotRevision;
		}

		int getNonce() {
			return requestNonce;
		}

		String getCatalogHash() {
			return catalogHash;
		}

		String getOfferId() {
			return offerId;
		}

		static ActionC2SPacket open(int merchantEntityId) {
			return new ActionC2SPacket(Action.OPEN, merchantEntityId, EMPTY_SESSION, 0L, 0, "", "");
		}

		static void encode(ActionC2SPacket message, PacketBuffer buffer) {
			// The ordinal is written first because decode needs it to know which fields follow.
			buffer.writeByte(message.action.ordinal());
			buffer.func_150787_b(message.merchantEntityId);
			// An open request carries only the merchant entity id.
			if (message.action == Action.OPEN) {
				return;
			}
			buffer.func_179252_a(message.sessionId);
			buffer.writeLong(message.snapshotRevision);
			buffer.func_150787_b(message.requestNonce);
			buffer.func_180714_a(message.catalogHash);
			// Decode mirrors this branch and reads an offer id only for PURCHASE.
			if (message.action == Action.PURCHASE) {
				buffer.func_180714_a(message.offerId);
			}
		}

		static ActionC2SPacket decode(PacketBuffer buffer) {
			int actionOrdinal = buffer.readUnsignedByte();
			// An ordinal outside the enum throws, and the whole packet is dropped.
			if (actionOrdinal < 0 || actionOrdinal >= Action.values().length) {
				throw new IllegalArgumentException("Invalid Builder Market action.");
			}
			Action action = Action.values()[actionOrdinal];
			int merchantEntityId = buffer.func_150792_a();
			if (merchantEntityId < 0) {
				throw new IllegalArgumentException("Invalid Builder Merchant entity id.");
			}
			// Trailing bytes are rejected here, so an OPEN packet that carries session fields
			// fails instead of having them ignored.
			if (action == Action.OPEN) {
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Builder Market open packet");
				return open(merchantEntityId);
			}
			UUID sessionId = buffer.func_179253_g();
			long snapshotRevision = buffer.readLong();
			int requestNonce = buffer.func_150792_a();
			// The strings are read with the hash length and offer id length as limit arguments,
			// matching the client-side caps.
			String catalogHash = buffer.func_150789_c(CATALOG_HASH_LENGTH);
			String offerId = action == Action.PURCHASE ? buffer.func_150789_c(MAX_OFFER_ID_LENGTH) : "";
			// The trailing-byte check runs before any content validation, so extra data fails the
			// packet whatever the fields contain.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Builder Market action packet");
			String cleanedCatalogHash = cleanCatalogHash(catalogHash);
			boolean purchase = action == Action.PURCHASE;
			String cleanedOfferId = purchase ? cleanOfferId(offerId) : "";
			// The authority gets both the raw and the cleaned strings. The packet built below
			// keeps the raw strings, so handleAction receives exactly what arrived once it has
			// passed this check.
			if (!BuilderMarketAuthority.validSessionPacket(sessionId, EMPTY_SESSION, merchantEntityId, snapshotRevision, requestNonce,
					MAX_REQUEST_NONCE, catalogHash, cleanedCatalogHash, purchase, offerId, cleanedOfferId)) {
				throw new IllegalArgumentException("Invalid Builder Market action payload.");
			}
			return new ActionC2SPacket(action, merchantEntityId, sessionId, snapshotRevision, requestNonce, catalogHash, offerId);
		}

		/**
		 * A packet without a sending player is marked handled and does nothing. Otherwise the work
		 * is queued onto the server main thread, not run on the network thread.
		 */
		private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity player = context.getSender();
			if (player != null) {
				context.enqueueWork(() -> BuilderMarketService.handleAction(player, message.action, message.merchantEntityId, message.sessionId,
						message.snapshotRevision, message.requestNonce, message.catalogHash, message.offerId));
			}
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {
		private final CompoundNBT payload;
		private final boolean openScreen;

		/**
		 * Null is rejected here; decode substitutes an empty compound for a null read so that this
		 * never throws for incoming packets.
		 */
		SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
			if (payload == null) {
				throw new IllegalArgumentException("Builder Market snapshot payload is required.");
			}
			this.payload = payload.func_74737_b();
			this.openScreen = openScreen;
		}

		static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
			// The flag is written before the payload; decode reads them in the same order.
			buffer.writeBoolean(message.openScreen);
			buffer.func_150786_a(message.payload);
		}

		static SnapshotS2CPacket decode(PacketBuffer buffer) {
			boolean openScreen = buffer.readBoolean();
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Builder Market snapshot packet");
			return new SnapshotS2CPacket(payload == null ? new CompoundNBT() : payload, openScreen);
		}

		private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The client bootstrap is reached only when running on the client dist, inside queued
			// work on the client main thread.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BuilderMarketClientBootstrap.handleSnapshot(
					message.payload.func_74737_b(), message.openScreen)));
			context.setPacketHandled(true);
		}
	}
}
