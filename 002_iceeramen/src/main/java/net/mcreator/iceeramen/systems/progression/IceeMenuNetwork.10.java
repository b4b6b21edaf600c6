package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * Client-to-server packets for the progression menus. Every decode validates each field and
 * rejects leftover bytes, and every handle runs its work through enqueueWork and marks the packet
 * handled.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	public static class RollOutfitBatchC2SPacket {
		private final int count;

		public RollOutfitBatchC2SPacket(int count) {
			this.count = requirePositivePacketInt("outfit roll count", count);
		}

		public RollOutfitBatchC2SPacket(PacketBuffer buf) {
			// A zero or negative count throws during decode, so the handler only ever sees
			// positive counts.
			this.count = requirePositivePacketInt("outfit roll count", buf.func_150792_a());
		}

		public static void encode(RollOutfitBatchC2SPacket m, PacketBuffer buf) {
			buf.func_150787_b(m.count);
		}

		public static RollOutfitBatchC2SPacket decode(PacketBuffer buf) {
			RollOutfitBatchC2SPacket message = new RollOutfitBatchC2SPacket(buf);
			// Extra bytes after the count fail the decode instead of being ignored.
			requireNoTrailingBytes(buf, "Roll outfit batch packet");
			return message;
		}

		public static void handle(RollOutfitBatchC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				// A null result means the sender was not admitted, and nothing is rolled.
				ServerPlayerEntity player = admitProgressionSender(context,
						"Roll outfit batch");
				if (player == null) return;
				ShinobiRollService.rollOutfitBatch(player, m.count);
			});
			// Marked handled right after queuing. The roll itself runs later inside the queued
			// task.
			context.setPacketHandled(true);
		}
	}

	public static class ClaimOutfitBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimOutfitBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim outfit batch card", batchId);
			this.index = requireBatchClaimIndex("Claim outfit batch card", index);
		}

		public ClaimOutfitBatchCardC2SPacket(PacketBuffer buf) {
			// The batch id is read with the same 64 cap that encode writes with. Both checks in
			// the main constructor then apply to decoded data.
			this(buf.func_150789_c(64), buf.func_150792_a());
		}

		public static void encode(ClaimOutfitBatchCardC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(
				requireBatchClaimId("Claim outfit batch card", message.batchId),
				64);
			buf.func_150787_b(requireBatchClaimIndex("Claim outfit batch card", message.index));
		}

		public static ClaimOutfitBatchCardC2SPacket decode(PacketBuffer buf) {
			ClaimOutfitBatchCardC2SPacket message = new ClaimOutfitBatchCardC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim outfit batch card packet");
			return message;
		}

		public static void handle(ClaimOutfitBatchCardC2SPacket m,
				Supplier<NetworkEvent.Context> ctx) {
			// A null payload throws here on the network thread, before any work is queued.
			if (m == null) {
				throw new IllegalArgumentException(
					"Claim outfit batch card packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				// Claims go through the roll-claim admission rather than the progression one.
				ServerPlayerEntity player = admitRollClaimSender(context,
					"Claim outfit batch card");
				if (player == null) return;
				ShinobiRollService.claimOutfitBatchCard(
					player, m.batchId, m.index);
			});
			context.setPacketHandled(true);
		}
	}

	public static class RollHalloweenWeaponBatchC2SPacket {
		private final int count;

		public RollHalloweenWeaponBatchC2SPacket(int count) {
			this.count = requirePositivePacketInt("weapon roll count", count);
		}

		public RollHalloweenWeaponBatchC2SPacket(PacketBuffer buf) {
			this.count = requirePositivePacketInt("weapon roll count", buf.func_150792_a());
		}

		public static void encode(RollHalloweenWeaponBatchC2SPacket m, PacketBuffer buf) {
			buf.func_150787_b(m.count);
		}

		public static RollHalloweenWeaponBatchC2SPacket decode(PacketBuffer buf) {
			RollHalloweenWeaponBatchC2SPacket message = new RollHalloweenWeaponBatchC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll Halloween weapon batch packet");
			return message;
		}

		public static void handle(RollHalloweenWeaponBatchC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context,
						"Roll Halloween weapon batch");
				if (player == null) return;
				ShinobiRollService.rollWeaponBatch(player, m.count);
			});
			context.setPacketHandled(true);
		}
	}

	public static class ClaimHalloweenWeaponBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimHalloweenWeaponBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId(
				"Claim Halloween weapon batch card", batchId);
			this.index = requireBatchClaimIndex(
				"Claim Halloween weapon batch card", index);
		}

		public ClaimHalloweenWeaponBatchCardC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(64), buf.func_150792_a());
		}

		public static void encode(ClaimHalloweenWeaponBatchCardC2SPacket message,
				PacketBuffer buf) {
			buf.func_211400_a(
				requireBatchClaimId(
					"Claim Halloween weapon batch card", message.batchId),
				64);
			buf.func_150787_b(requireBatchClaimIndex(
				"Claim Halloween weapon batch card", message.index));
		}

		public static ClaimHalloweenWeaponBatchCardC2SPacket decode(PacketBuffer buf) {
			ClaimHalloweenWeaponBatchCardC2SPacket message =
				new ClaimHalloweenWeaponBatchCardC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim Halloween weapon batch card packet");
			return message;
		}

		public static void handle(ClaimHalloweenWeaponBatchCardC2SPacket m,
				Supplier<NetworkEvent.Context> ctx) {
			if (m == null) {
				throw new IllegalArgumentException(
					"Claim Halloween weapon batch card packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitRollClaimSender(
					context, "Claim Halloween weapon batch card");
				if (player == null) return;
				ShinobiRollService.claimWeaponBatchCard(
					player, m.batchId, m.index);
			});
			context.setPacketHandled(true);
		}
	}

	public static class RollStorySealC2SPacket {
		static final int ARC_MAX_LENGTH = 32;

		private final String arc;
		private final int count;

		public RollStorySealC2SPacket(String arc, int count) {
			this.arc = requireStorySealArc(arc);
			this.count = requirePositivePacketInt("Story Seal roll count", count);
		}

		public static void encode(RollStorySealC2SPacket message, PacketBuffer buf) {
			// The arc is checked again before writing so an id the decoder would reject is never
			// sent.
			buf.func_211400_a(requireStorySealArc(message.arc), ARC_MAX_LENGTH);
			buf.func_150787_b(message.count);
		}

		public static RollStorySealC2SPacket decode(PacketBuffer buf) {
			// The arc is read before the count, matching the order encode writes them.
			RollStorySealC2SPacket message = new RollStorySealC2SPacket(
				buf.func_150789_c(ARC_MAX_LENGTH), buf.func_150792_a());
			requireNoTrailingBytes(buf, "Roll Story Seal packet");
			return message;
		}

		static String requireStorySealArc(String arc) {
			// An arc id is 1 to 32 characters of lowercase letters, digits and underscores.
			// "leaf_arc_2" passes, while "" and "Leaf" throw.
			if (arc == null || arc.isEmpty() || arc.length() > ARC_MAX_LENGTH
				|| !arc.matches("[a-z0-9_]+")) {
				throw new IllegalArgumentException(
					"Roll Story Seal packet requires an arc id.");
			}
			return arc;
		}

		public static void handle(RollStorySealC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Roll Story Seal");
				if (player == null) return;
				StorySealService.roll(player, m.arc, m.count);
			});
			context.setPacketHandled(true);
		}
	}

	public static class ClaimStorySealCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimStorySealCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim Story Seal card", batchId);
			this.index = requireBatchClaimIndex("Claim Story Seal card", index);
		}

		public static void encode(ClaimStorySealCardC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(requireBatchClaimId("Claim Story Seal card", message.batchId),
				64);
			buf.func_150787_b(requireBatchClaimIndex("Claim Story Seal card", message.index));
		}

		public static ClaimStorySealCardC2SPacket decode(PacketBuffer buf) {
			ClaimStorySealCardC2SPacket message = new ClaimStorySealCardC2SPacket(
				buf.func_150789_c(64), buf.func_150792_a());
			requireNoTrailingBytes(buf, "Claim Story Seal card packet");
			return message;
		}

		public static void handle(ClaimStorySealCardC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			if (m == null) {
				throw new IllegalArgumentException(
					"Claim Story Seal card packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitRollClaimSender(context, "Claim Story Seal card");
				if (player == null) return;
				StorySealService.claim(player, m.batchId, m.index);
			});
			context.setPacketHandled(true);
		}
	}

	public static class ClaimSageModeBatchCardC2SPacket {
		/**
		 * 32 hex digits plus 4 hyphens make 36, the length of a canonical UUID string. The same
		 * cap is used for read and write.
		 */
		private static final int CANONICAL_UUID_LENGTH = 36;

		private final String batchId;
		private final int index;

		public ClaimSageModeBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireCanonicalSageBatchId(
				"Claim Sage Mode batch card", batchId);
			this.index = requireSageModeBatchClaimIndex(
				"Claim Sage Mode batch card", index);
		}

		public ClaimSageModeBatchCardC2SPacket(PacketBuffer buf) {
			// The UUID length cap on the read bounds the string before requireCanonicalSageBatchId
			// checks its form.
			this(buf.func_150789_c(CANONICAL_UUID_LENGTH), buf.func_150792_a());
		}

		public static void encode(ClaimSageModeBatchCardC2SPacket message, PacketBuffer buf) {
			if (message == null) {
				throw new IllegalArgumentException(
					"Claim Sage Mode batch card packet requires a payload.");
			}
			buf.func_211400_a(requireCanonicalSageBatchId(
				"Claim Sage Mode batch card", message.batchId), CANONICAL_UUID_LENGTH);
			buf.func_150787_b(requireSageModeBatchClaimIndex(
				"Claim Sage Mode batch card", message.index));
		}

		public static ClaimSageModeBatchCardC2SPacket decode(PacketBuffer buf) {
			ClaimSageModeBatchCardC2SPacket message =
				new ClaimSageModeBatchCardC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim Sage Mode batch card packet");
			return message;
		}

		public static void handle(ClaimSageModeBatchCardC2SPacket message,
				Supplier<NetworkEvent.Context> ctx) {
			if (message == null) {
				throw new IllegalArgumentException(
					"Claim Sage Mode batch card packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitRollClaimSender(context,
					"Claim Sage Mode batch card");
				if (player == null) return;
				ShinobiRollService.claimSageModeBatchCard(
					player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

	public static class FastTravelC2SPacket {
		private final String village;

		public FastTravelC2SPacket(String village) {
			this.village = requirePacketText("fast travel village", village, 64);
		}

		public FastTravelC2SPacket(PacketBuffer buf) {
			// The village name is capped at 64 characters both when read and when validated.
			this.village = requirePacketText(
				"fast travel village", buf.func_150789_c(64), 64);
		}

		public static void encode(FastTravelC2SPacket m, PacketBuffer buf) {
			buf.func_211400_a(m.village, 64);
		}

		public static FastTravelC2SPacket decode(PacketBuffer buf) {
			FastTravelC2SPacket message = new FastTravelC2SPacket(buf);
			requireNoTrailingBytes(buf, "Fast travel packet");
			return message;
		}

		public static void handle(FastTravelC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				// Fast travel uses requireSender rather than an admission check, so no null return
				// is expected here.
				ServerPlayerEntity player = requireSender(context, "Fast travel");
				boolean success = FastTravelSystem.requestFastTravel(player, m.village);
				// The diagnostics scope records 1 for a successful request and 0 for a failed one
				// around the snapshot scheduling.
				try (IceeServerDiagnostics.Scope ignored =
						IceeServerDiagnostics.begin(
							"fast_travel.snapshot_schedule", success ? 1L : 0L,
							"request")) {
					// A snapshot is scheduled whether or not the travel succeeded, so the menu
					// reflects either outcome.
					IceeMenuSnapshotScheduler.request(
						player, false, "fast travel request result");
				}
			});
			context.setPacketHandled(true);
		}
	}

	public static class PartyActionC2SPacket {
		private final Action action;
		private final String targetId;
		private final boolean valid;

		public enum Action {
			SYNC, CREATE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, TRANSFER, DISBAND,
			ENABLE_VILLAGE_PVP_PROTECTION, DISABLE_VILLAGE_PVP_PROTECTION
		}

		public PartyActionC2SPacket(Action action, String targetId) {
			this.action = requirePartyAction(action);
			// The target is normalized against the already checked action, so the action must be
			// set first.
			this.targetId = normalizePartyTarget(this.action, targetId);
			this.valid = true;
		}

		public PartyActionC2SPacket(PacketBuffer buf) {
			this.action = decodePartyAction(buf.func_150792_a());
			// A decoded ordinal outside Action throws here. decode() avoids this path by checking
			// the ordinal first.
			this.targetId = normalizePartyTarget(this.action, buf.func_150789_c(36));
			this.valid = true;
		}

		// Placeholder for a packet that could not be decoded; handle() ignores it.
		private PartyActionC2SPacket() {
			this.action = Action.SYNC;
			this.targetId = "";
			this.valid = false;
		}

		public static void encode(PartyActionC2SPacket m, PacketBuffer buf) {
			// The action goes over the wire as its ordinal, so reordering or inserting Action
			// constants changes what existing clients mean. Add new ones at the end.
			buf.func_150787_b(m.action.ordinal());
			buf.func_211400_a(m.targetId, 36);
		}

		/**
		 * A bad ordinal or malformed target never throws out of decode. The rest of the buffer is
		 * discarded and an invalid placeholder comes back, which handle() drops.
		 */
		public static PartyActionC2SPacket decode(PacketBuffer buf) {
			try {
				int actionOrdinal = buf.func_150792_a();
				Action action = decodePartyActionOrNull(actionOrdinal);
				if (action == null) {
					discardReadableBytes(buf);
					return new PartyActionC2SPacket();
				}
				PartyActionC2SPacket message = new PartyActionC2SPacket(
					action, buf.func_150789_c(36));
				requireNoTrailingBytes(buf, "Party action packet");
				return message;
			} catch (RuntimeException ignored) {
				discardReadableBytes(buf);
				return new PartyActionC2SPacket();
			}
		}

		public static void handle(PartyActionC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// Placeholder packets are marked handled without queuing any work, so a malformed
			// party action does nothing.
			if (!m.valid) {
				context.setPacketHandled(true);
				return;
			}
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(
					context, "Party action");
				if (player == null) return;
				// The target was already checked as a UUID in the constructor. Actions without a
				// target get null here.
				UUID targetId = requiresPartyTarget(m.action)
					? parseUuid(m.targetId) : null;
				ShinobiPartyManager.ActionResult result = null;
				switch (m.action) {
					case SYNC:
						ShinobiPartyManager.syncSelf(player);
						break;
					case CREATE:
						result = ShinobiPartyManager.createParty(player);
						break;
					case INVITE:
						result = ShinobiPartyManager.invite(player, targetId);
						break;
					case ACCEPT:
						result = ShinobiPartyManager.acceptInvite(player, targetId);
						break;
					case DECLINE:
						result = ShinobiPartyManager.declineInvite(player, targetId);
						break;
					case LEAVE:
						result = ShinobiPartyManager.leaveParty(player);
						break;
					case KICK:
						result = ShinobiPartyManager.kick(player, targetId);
						break;
					case TRANSFER:
						result = ShinobiPartyManager.transferLeadership(player, targetId);
						break;
					case DISBAND:
						result = ShinobiPartyManager.disband(player);
						break;
					case ENABLE_VILLAGE_PVP_PROTECTION:
						result = ShinobiPartyManager.setVillagePvpProtection(player, true);
						break;
					case DISABLE_VILLAGE_PVP_PROTECTION:
						result = ShinobiPartyManager.setVillagePvpProtection(player, false);
						break;
					default:
						throw new IllegalStateException(
							"Unhandled party action " + m.action + ".");
				}
				// SYNC leaves result null. Only a failed action re-syncs the player with the
				// failure message, and success sends nothing more from here.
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
				throw new IllegalStateException(
					"Decoded party action packet has invalid action ordinal " + ordinal + ".");
			}
			return action;
		}

		private static Action decodePartyActionOrNull(int ordinal) {
			Action[] values = Action.values();
			return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
		}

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
				case ENABLE_VILLAGE_PVP_PROTECTION:
				case DISABLE_VILLAGE_PVP_PROTECTION:
					return false;
				// New Action constants must be listed here, or both normalization and handling
				// throw.
				default:
					throw new IllegalStateException(
						"Unhandled party action target rule " + action + ".");
			}
		}

		private static String normalizePartyTarget(Action action, String rawTargetId) {
			// A null target becomes "" and whitespace is trimmed, so " " counts as no target.
			String targetId = rawTargetId == null ? "" : rawTargetId.trim();
			// Target-less actions must carry an empty id. Target actions must carry one that
			// parses as a UUID, or construction throws.
			if (!requiresPartyTarget(action)) {
				if (!targetId.isEmpty()) {
					throw new IllegalArgumentException(
						"Party action " + action + " does not accept a target id.");
				}
				return "";
			}
			if (targetId.isEmpty()) {
				throw new IllegalArgumentException(
					"Party action " + action + " requires a target id.");
			}
			// Parsed only to validate. The trimmed string is what gets stored and sent.
			parseUuid(targetId);
			return targetId;
		}

		private static UUID parseUuid(String raw) {
			try {
				// The id is trimmed again so values built through any path parse the same way.
				return UUID.fromString(raw.trim());
			} catch (IllegalArgumentException exception) {
				throw new IllegalArgumentException(
					"Party action target id must be a UUID: " + raw + ".", exception);
			}
		}
	}

	public enum EngagementRewardAction {
		REFRESH("refresh"),
		CLAIM_ONE("claim_one"),
		CLAIM_ALL("claim_all");

		/**
		 * Each action has a string wire id alongside its ordinal. fromOrdinal maps by position, so
		 * constant order matters there too.
		 */
		private final String wireId;

		EngagementRewardAction(String wireId) {
			this.wireId = wireId;
		}

		public String getWireId() {
			return wireId;
		}

		private static EngagementRewardAction fromOrdinal(int ordinal) {
			EngagementRewardAction[] values = values();
			// Ordinals outside 0 to 2 throw instead of falling back to a default action.
			if (ordinal < 0 || ordinal >= values.length) {
				throw new IllegalStateException(
					"Engagement reward packet contains invalid action ordinal "
						+ ordinal + ".");
			}
			return values[ordinal];
		}
	}
}
