package net.mcreator.iceeramen.systems.progression;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement
{
	public enum EngagementRewardAction
	{
		/**
		 * The enum position matters as well as the wire id, because fromOrdinal maps by index.
		 * Reordering or inserting constants changes what a decoded ordinal means.
		 */
		REFRESH("refresh"),
		CLAIM_ONE("claim_one"),
		CLAIM_ALL("claim_all");

		private final String wireId;

		EngagementRewardAction(String wireId)
		{
			this.wireId = wireId;
		}

		public String getWireId()
		{
			return wireId;
		}

		/**
		 * Out-of-range ordinals throw rather than being clamped, so a bad packet fails to decode.
		 */
		private static EngagementRewardAction fromOrdinal(int ordinal)
		{
			EngagementRewardAction[] actions = values();
			if (ordinal < 0 || ordinal >= actions.length)
				throw new IllegalStateException("Engagement reward packet contains invalid action ordinal " + ordinal + ".");
			return actions[ordinal];
		}
	}

	/**
	 * Allows 1-16 answers, each from -1 to 8. Returns a clone, so later writes to the caller's
	 * array do not affect the validated one.
	 */
	private static int[] requireAnswers(String source, int[] answers)
	{
		if (answers == null)
			throw new IllegalArgumentException(source + " packet requires answers.");
		if (answers.length < 1 || answers.length > 16)
			throw new IllegalArgumentException(source + " packet answer count must be 1-16, got " + answers.length + ".");
		int[] copy = answers.clone();
		for (int answer : copy) {
			if (answer < -1 || answer > 8)
				throw new IllegalArgumentException(source + " packet contains invalid answer index " + answer + ".");
		}
		return copy;
	}

	private static int[] readAnswers(PacketBuffer buffer, String source)
	{
		// The count is bounded before the array is allocated, so a corrupt count cannot force a
		// large allocation. requireAnswers then range-checks each value.
		int count = buffer.func_150792_a();
		if (count < 1 || count > 16)
			throw new IllegalStateException(source + " packet decoded invalid answer count " + count + '.');
		int[] answers = new int[count];
		for (int index = 0; index < count; index++)
			answers[index] = buffer.func_150792_a();
		return requireAnswers(source, answers);
	}

	/**
	 * Validating on encode makes the sender fail early instead of sending a packet that
	 * readAnswers would reject.
	 */
	private static void writeAnswers(PacketBuffer buffer, int[] answers)
	{
		int[] copy = requireAnswers("answer payload", answers);
		buffer.func_150787_b(copy.length);
		for (int answer : copy)
			buffer.func_150787_b(answer);
	}

	/**
	 * The URL is trimmed and capped at 2048 characters.
	 */
	private static String requireDiscordLinkUrl(String url)
	{
		if (url == null || url.trim().isEmpty())
			throw new IllegalArgumentException("Discord link packet requires a link URL.");
		String trimmed = url.trim();
		if (trimmed.length() > 2048)
			throw new IllegalArgumentException("Discord link packet URL exceeds 2048 characters.");
		return trimmed;
	}

	/**
	 * The batch id is trimmed and capped at 64 characters. A negative index is rejected
	 * separately.
	 */
	private static String requireBatchClaimId(String source, String batchId)
	{
		if (batchId == null || batchId.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires a batch id.");
		String trimmed = batchId.trim();
		if (trimmed.length() > 64)
			throw new IllegalArgumentException(source + " batch id exceeds "
					+ 64 + " characters.");
		return trimmed;
	}

	private static int requireBatchClaimIndex(String source, int index)
	{
		if (index < 0)
			throw new IllegalArgumentException(source + " index cannot be negative: " + index);
		return index;
	}

	/**
	 * The batch count must be 1-20.
	 */
	private static int requireSageModeBatchCount(String source, int count)
	{
		if (count < 1 || count > 20)
			throw new IllegalArgumentException(source + " must be between 1 and "
					+ 20 + ": " + count + '.');
		return count;
	}

	/**
	 * UUID.fromString also accepts forms that are not canonical, such as uppercase hex or short
	 * groups. Parsing and then comparing toString() with the input accepts only the lowercase
	 * 36-character form. For example, "123E4567-E89B-12D3-A456-426614174000" parses, but it
	 * round-trips to lowercase and is rejected.
	 */
	private static String requireCanonicalSageBatchId(String source, String batchId)
	{
		if (batchId == null || batchId.length() != 36)
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.");
		UUID parsed;
		try
		{
			parsed = UUID.fromString(batchId);
		}
		catch (IllegalArgumentException exception)
		{
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.", exception);
		}
		if (!parsed.toString().equals(batchId))
			throw new IllegalArgumentException(source + " requires a lowercase canonical UUID batch id.");
		return batchId;
	}

	private static int requireSageModeBatchClaimIndex(String source, int index)
	{
		// The range 0-19 matches the batch count cap of 20 in requireSageModeBatchCount.
		if (index < 0 || index >= 20)
			throw new IllegalArgumentException(source + " index must be between 0 and "
					+ 19 + ": " + index + '.');
		return index;
	}

	private static int requireNonNegativeTicks(String source, int ticks)
	{
		if (ticks < 0)
			throw new IllegalArgumentException(source + " ticks cannot be negative: " + ticks);
		return ticks;
	}

	/**
	 * Whitespace-only text is rejected, and the stored value is trimmed.
	 */
	private static String requirePacketText(String source, String value)
	{
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires text.");
		return value.trim();
	}

	private static String requirePacketText(String source, String value, int maxLength)
	{
		String trimmed = requirePacketText(source, value);
		if (trimmed.length() > maxLength)
			throw new IllegalArgumentException(source + " text exceeds " + maxLength + " characters.");
		return trimmed;
	}

	/**
	 * Trims, caps at 128 characters, then applies the profile id rules.
	 */
	private static String requirePacketId(String source, String value)
	{
		String trimmed = requirePacketText(source, value, 128);
		ShinobiProfile.validateId(trimmed, source);
		return trimmed;
	}

	/**
	 * Only the two listed product ids pass.
	 */
	private static String requireStoreColorRerollProduct(String value)
	{
		String productId = requirePacketId("Store color reroll product", value);
		if (!"chakra_color_reroll".equals(productId)
				&& !"susanoo_color_reroll".equals(productId))
			throw new IllegalArgumentException("Store color reroll packet contains an unsupported product id.");
		return productId;
	}

	/**
	 * Null is rejected but empty is allowed and returned as "". Only non-empty ids go through
	 * ShinobiProfile.validateId.
	 */
	private static String requireOptionalPacketId(String source, String value)
	{
		if (value == null)
			throw new IllegalArgumentException(source + " id cannot be null.");
		String trimmed = value.trim();
		if (trimmed.length() > 128)
			throw new IllegalArgumentException(source + " id exceeds " + 128 + " characters.");
		if (!trimmed.isEmpty())
			ShinobiProfile.validateId(trimmed, source);
		return trimmed;
	}

	/**
	 * Copies first, so the checks run on the exact compound that is returned. Allows at most 16
	 * top-level keys, each name 1-128 characters, and at most 16 KiB once encoded.
	 */
	private static CompoundNBT requireBossDropPayload(CompoundNBT payload, String source)
	{
		if (payload == null)
			throw new IllegalArgumentException(source + " requires a payload compound.");
		CompoundNBT copy = payload.func_74737_b();
		if (copy.func_150296_c().size() > 16)
			throw new IllegalArgumentException(source + " payload exceeds " + 16 + " top-level fields.");
		for (String key : copy.func_150296_c())
		{
			if (key == null || key.isEmpty() || key.length() > 128)
				throw new IllegalArgumentException(source + " payload contains an invalid field name.");
		}
		// Measures the real encoded size by writing into a scratch buffer. The finally block
		// releases it even when the size check throws.
		PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
		try
		{
			encoded.func_150786_a(copy);
			if (encoded.readableBytes() > 16 * 1024)
				throw new IllegalArgumentException(source + " payload exceeds the bounded encoded representation.");
		}
		finally
		{
			encoded.release();
		}
		return copy;
	}

	/**
	 * A null id is treated as empty. Only CLAIM_ONE may carry an id, and every other action must
	 * send none and gets "". A claim id is 1-128 characters from a-z, 0-9 and _ - : . / so
	 * uppercase is rejected.
	 */
	private static String requireEngagementRewardEntitlementId(EngagementRewardAction action, String value)
	{
		if (action == null)
			throw new IllegalArgumentException("Engagement reward action is missing.");
		String id = value == null ? "" : value.trim();
		if (action != EngagementRewardAction.CLAIM_ONE)
		{
			if (!id.isEmpty())
				throw new IllegalArgumentException("Only claim_one may carry an engagement reward entitlement id.");
			return "";
		}
		if (id.isEmpty() || id.length() > 128)
			throw new IllegalArgumentException("Engagement reward claim requires a bounded entitlement id.");
		for (int index = 0; index < id.length(); index++)
		{
			char c = id.charAt(index);
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == ':' || c == '.' || c == '/';
			if (!allowed)
				throw new IllegalArgumentException("Engagement reward entitlement id contains an invalid character.");
		}
		return id;
	}

	/**
	 * Strict snapshot validation runs first, then a 128 KiB encoded-size cap. A fresh copy is
	 * returned, not the compound that was measured.
	 */
	private static CompoundNBT requireEngagementRewardState(CompoundNBT state)
	{
		if (!EngagementRewardsService.validateClientSnapshot(state))
			throw new IllegalArgumentException("Engagement reward state failed strict validation.");
		CompoundNBT validated = state.func_74737_b();
		PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
		try
		{
			encoded.func_150786_a(validated);
			if (encoded.readableBytes() > 128 * 1024)
				throw new IllegalArgumentException("Engagement reward state exceeds the bounded encoded size.");
		}
		finally
		{
			encoded.release();
		}
		return validated.func_74737_b();
	}

	/**
	 * With allowEmpty an empty id clears the slot and skips the registry lookup. A non-empty id
	 * must be registered and its slot type must match the slot.
	 */
	private static String requireCombatSlotRequirementId(String source, int slot, String value, boolean allowEmpty)
	{
		validateCombatSlot(source, slot);
		String id = allowEmpty ? requireOptionalPacketId(source, value) : requirePacketId(source, value);
		if (id.isEmpty())
			return id;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(id);
		if (requirement == null)
			throw new IllegalStateException(source + " references unknown jutsu requirement '" + id + "'.");
		if (!isCombatSlotCompatible(slot, requirement))
			throw new IllegalStateException(source + " references " + requirement.getSlotType()
					+ " requirement '" + id + "' in incompatible slot " + slot + '.');
		return id;
	}

	// Slots 1-6 hold jutsu, slot 7 the mode and slot 8 the dojutsu.
	private static boolean isCombatSlotCompatible(int slot, JutsuRequirement requirement)
	{
		if (requirement == null)
			return false;
		if (slot >= 1 && slot <= 6)
			return "jutsu".equals(requirement.getSlotType());
		if (slot == 7)
			return "mode".equals(requirement.getSlotType());
		if (slot == 8)
			return "dojutsu".equals(requirement.getSlotType());
		return false;
	}

	private static int requireNonNegativePacketInt(String source, int value)
	{
		if (value < 0)
			throw new IllegalArgumentException(source + " cannot be negative: " + value + '.');
		return value;
	}

	/**
	 * Squad slots are 1-3.
	 */
	private static int requireSquadSlot(String source, int value)
	{
		if (value < 1 || value > 3)
			throw new IllegalArgumentException(source + " must be between 1 and 3"
					+ ": " + value + '.');
		return value;
	}

	/**
	 * allowAll additionally admits -1. The upper bound is always 2.
	 */
	private static int requireSquadCandidateIndex(String source, int value, boolean allowAll)
	{
		int minimum = allowAll ? -1 : 0;
		if (value < minimum || value >= 3)
			throw new IllegalArgumentException(source + " must be between " + minimum
					+ " and 2" + ": " + value + '.');
		return value;
	}

	private static int requirePositivePacketInt(String source, int value)
	{
		if (value <= 0)
			throw new IllegalArgumentException(source + " must be positive: " + value + '.');
		return value;
	}

	private static float requirePositivePacketFloat(String source, float value)
	{
		// The NaN check is needed because NaN <= 0 is false, so NaN would otherwise pass the
		// positivity test.
		if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0.0F)
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + '.');
		return value;
	}

	private static double requirePositivePacketDouble(String source, double value)
	{
		// Same rule as the float variant: NaN and infinities are rejected explicitly.
		if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D)
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + '.');
		return value;
	}

	private static int requireDamageDisplayTypeId(int displayTypeId)
	{
		ShinobiDamageDisplayType.fromId(displayTypeId);
		return displayTypeId;
	}

	private static String requireStatusVisualId(String statusId)
	{
		String id = requirePacketText("Status visual id", statusId, 128);
		ShinobiProfile.validateId(id, "status visual");
		return id;
	}

	public static class IceeMenuOpenRequestC2SPacket
	{
		private final boolean openScreen;

		public IceeMenuOpenRequestC2SPacket(boolean openScreen)
		{
			this.openScreen = openScreen;
		}

		public IceeMenuOpenRequestC2SPacket(PacketBuffer buf)
		{
			this.openScreen = buf.readBoolean();
			requireNoTrailingBytes(buf, "Icee menu open request packet");
		}

		public static void encode(IceeMenuOpenRequestC2SPacket message, PacketBuffer buf)
		{
			if (message == null)
				throw new IllegalArgumentException("Icee menu open request packet requires a payload.");
			buf.writeBoolean(message.openScreen);
		}

		public static IceeMenuOpenRequestC2SPacket decode(PacketBuffer buf)
		{
			IceeMenuOpenRequestC2SPacket message = new IceeMenuOpenRequestC2SPacket(buf);
			requireNoTrailingBytes(buf, "Icee menu open request packet");
			return message;
		}

		public static void handle(IceeMenuOpenRequestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier)
		{
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() ->
			{
				ServerPlayerEntity player = admitProgressionSender(context, "Icee menu open request");
				if (player == null)
					return;
				// Runs on the server thread after admission, and a null player means the sender
				// was not admitted.
				StatusController.syncCombatModifierStatuses(player);
				if (message.openScreen)
				{
					ShinobiHubSessionSystem.open(player);
					ShinobiTutorialSystem.markMenuOpened(player);
					ShinobiRollService.recoverPendingRolls(player, true);
					IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "client hub open");
				}
				else
				{
					// Recovery resets this player's delta state before requesting the
					// authoritative refresh.
					IceeMenuSnapshotDelta.SERVER.reset(player.func_110124_au());
					ShinobiHubSessionSystem.refresh(player);
					ShinobiRollService.recoverPendingRolls(player, false);
					IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "client hub recovery");
				}
			});
			// Marks the packet handled at once. The queued work runs later on the main thread.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Wire order is: full flag, sequence as a varlong, then baseSequence only for deltas, the NBT
	 * payload, and the removed keys only for deltas, then the open target as a varint. Decode must
	 * follow the same order.
	 */
	public static class IceeMenuSnapshotS2CPacket
	{
		private static final int MAX_REMOVED_SECTIONS = 1024;

		private final boolean full;
		private final long sequence;
		private final long baseSequence;
		private final CompoundNBT snapshot;
		private final List<String> removed;
		private final HubOpenTarget openTarget;

		public IceeMenuSnapshotS2CPacket(CompoundNBT snapshot, boolean openScreen)
		{
			this(snapshot, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
		}

		public IceeMenuSnapshotS2CPacket(CompoundNBT snapshot, HubOpenTarget openTarget)
		{
			// A snapshot built this way is always full, with sequence 0.
			this(IceeMenuSnapshotDelta.Outgoing.full(0L, requirePayload(snapshot)), openTarget);
		}

		public IceeMenuSnapshotS2CPacket(IceeMenuSnapshotDelta.Outgoing outgoing, HubOpenTarget openTarget)
		{
			if (outgoing == null)
				throw new IllegalArgumentException("Icee menu snapshot packet requires a payload.");
			this.full = outgoing.full;
			this.sequence = outgoing.sequence;
			this.baseSequence = outgoing.baseSequence;
			this.snapshot = requirePayload(outgoing.payload);
			this.removed = outgoing.removed;
			// A null target becomes NONE, so encode never dereferences null.
			this.openTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
		}

		public IceeMenuSnapshotS2CPacket(PacketBuffer buf)
		{
			this.full = buf.readBoolean();
			this.sequence = buf.func_179260_f();
			// Full packets carry no base sequence on the wire, so it reads as 0.
			this.baseSequence = this.full ? 0L : buf.func_179260_f();
			CompoundNBT read = buf.func_150793_b();
			if (read == null)
				throw new IllegalStateException("Decoded icee menu snapshot packet is missing its payload.");
			this.snapshot = read;
			List<String> removedSections = new ArrayList<>();
			if (!this.full)
			{
				int count = buf.func_150792_a();
				// The count is checked before the loop. Each removed key is capped at 128
				// characters on both write and read.
				if (count < 0 || count > MAX_REMOVED_SECTIONS)
					throw new IllegalStateException("Icee menu snapshot delta removes " + count + " sections.");
				for (int i = 0; i < count; i++)
					removedSections.add(buf.func_150789_c(128));
			}
			this.removed = removedSections;
			this.openTarget = HubOpenTarget.fromNetworkId(buf.func_150792_a());
			requireNoTrailingBytes(buf, "Icee menu snapshot packet");
		}

		private static CompoundNBT requirePayload(CompoundNBT snapshot)
		{
			if (snapshot == null)
				throw new IllegalArgumentException("Icee menu snapshot packet requires a payload.");
			return snapshot;
		}

		public static void encode(IceeMenuSnapshotS2CPacket message, PacketBuffer buf)
		{
			if (message == null)
				throw new IllegalArgumentException("Icee menu snapshot packet requires a payload.");
			buf.writeBoolean(message.full);
			buf.func_179254_b(message.sequence);
			if (!message.full)
				buf.func_179254_b(message.baseSequence);
			buf.func_150786_a(message.snapshot);
			if (!message.full)
			{
				buf.func_150787_b(message.removed.size());
				for (String key : message.removed)
					buf.func_211400_a(key, 128);
			}
			buf.func_150787_b(message.openTarget.getNetworkId());
		}

		public static IceeMenuSnapshotS2CPacket decode(PacketBuffer buf)
		{
			IceeMenuSnapshotS2CPacket message = new IceeMenuSnapshotS2CPacket(buf);
			requireNoTrailingBytes(buf, "Icee menu snapshot packet");
			return message;
		}

		public static void handle(IceeMenuSnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier)
		{
			NetworkEvent.Context context = contextSupplier.get();
			// Fields are copied into locals before queuing, so the client work does not hold the
			// packet object. The snapshot and removed list are copied again.
			CompoundNBT snapshotCopy = message.snapshot.func_74737_b();
			int openTargetId = message.openTarget.getNetworkId();
			boolean full = message.full;
			long sequence = message.sequence;
			long baseSequence = message.baseSequence;
			List<String> removed = new ArrayList<>(message.removed);
			// The handler is called by class and method name. The Class array and the argument
			// list must match its signature in order.
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleMenuSnapshotPacket",
					new Class<?>[]{Boolean.TYPE, Long.TYPE, Long.TYPE, CompoundNBT.class, List.class, Integer.TYPE}, full, sequence, baseSequence,
					snapshotCopy, removed, openTargetId));
			context.setPacketHandled(true);
		}
	}

	public static class SquadHudHealthS2CPacket
	{
		private final CompoundNBT snapshot;

		public SquadHudHealthS2CPacket(CompoundNBT snapshot)
		{
			// Null becomes an empty compound, and the stored value is always a copy.
			this.snapshot = snapshot == null ? new CompoundNBT() : snapshot.func_74737_b();
		}

		public SquadHudHealthS2CPacket(PacketBuffer buf)
		{
			CompoundNBT read = buf.func_150793_b();
			this.snapshot = read == null ? new CompoundNBT() : read;
		}

		public static void encode(SquadHudHealthS2CPacket message, PacketBuffer buf)
		{
			buf.func_150786_a(message.snapshot);
		}

		public static SquadHudHealthS2CPacket decode(PacketBuffer buf)
		{
			SquadHudHealthS2CPacket message = new SquadHudHealthS2CPacket(buf);
			requireNoTrailingBytes(buf, "Squad HUD health packet");
			return message;
		}

		public static void handle(SquadHudHealthS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier)
		{
			NetworkEvent.Context context = contextSupplier.get();
			CompoundNBT snapshotCopy = message.snapshot.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleSquadHudHealth", new Class<?>[]{CompoundNBT.class}, snapshotCopy));
			context.setPacketHandled(true);
		}
	}

	public static class DropNotificationS2CPacket
	{
		private final String itemName;
		private final String sourceName;
		private final String categoryLabel;
		private final int accentColor;
		private final int amount;

		/**
		 * Both the network constructor and direct callers pass through these checks. The length
		 * caps 128/128/48 must match encode. accentColor is not range-checked.
		 */
		public DropNotificationS2CPacket(String itemName, String sourceName, String categoryLabel, int accentColor, int amount)
		{
			this.itemName = requirePacketText("Drop notification item name", itemName, 128);
			this.sourceName = requirePacketText("Drop notification source name", sourceName, 128);
			this.categoryLabel = requirePacketText("Drop notification category label", categoryLabel, 48);
			this.accentColor = accentColor;
			this.amount = requirePositivePacketInt("Drop notification amount", amount);
		}

		public DropNotificationS2CPacket(PacketBuffer buf)
		{
			// Java evaluates arguments left to right, which keeps reads in the same order as
			// encode. The color is a fixed 4-byte int and the amount is a varint.
			this(
					buf.func_150789_c(128),
					buf.func_150789_c(128),
					buf.func_150789_c(48),
					buf.readInt(),
					buf.func_150792_a()
			);
		}

		public static void encode(DropNotificationS2CPacket message, PacketBuffer buf)
		{
			buf.func_211400_a(message.itemName, 128);
			buf.func_211400_a(message.sourceName, 128);
			buf.func_211400_a(message.categoryLabel, 48);
			buf.writeInt(message.accentColor);
			buf.func_150787_b(message.amount);
		}

		public static DropNotificationS2CPacket decode(PacketBuffer buf)
		{
			DropNotificationS2CPacket message = new DropNotificationS2CPacket(buf);
			requireNoTrailingBytes(buf, "Drop notification packet");
			return message;
		}

		public static void handle(DropNotificationS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier)
		{
			NetworkEvent.Context context = contextSupplier.get();
			String item = message.itemName;
			String source = message.sourceName;
			String category = message.categoryLabel;
			int accent = message.accentColor;
			int count = message.amount;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleDropNotification", new Class<?>[]{String.class, String.class, String.class, Integer.TYPE, Integer.TYPE},
					item, source, category, accent, count));
			context.setPacketHandled(true);
		}
	}

}
