package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	public static final class TenseiganAppearanceS2CPacket {
		private final int entityId;
		private final boolean cosmetics;
		private final boolean susanooColor;

		/**
		 * The appearance settings are read when the packet is built, not when it is sent.
		 */
		public TenseiganAppearanceS2CPacket(ServerPlayerEntity subject) {
			this(subject.func_145782_y(), TenseiganAppearanceSettings.showCosmetics(subject),
					TenseiganAppearanceSettings.useTcmSusanooColor(subject));
		}

		private TenseiganAppearanceS2CPacket(int entityId, boolean cosmetics, boolean susanooColor) {
			// Decode goes through this constructor as well, so a zero or negative id read from the
			// buffer throws during decode and the packet is never handled.
			if (entityId <= 0)
				throw new IllegalArgumentException("TCM appearance requires a positive entity id.");
			this.entityId = entityId;
			this.cosmetics = cosmetics;
			this.susanooColor = susanooColor;
		}

		public static void encode(TenseiganAppearanceS2CPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.entityId);
			buffer.writeBoolean(message.cosmetics);
			buffer.writeBoolean(message.susanooColor);
		}

		public static TenseiganAppearanceS2CPacket decode(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the id is read first, then cosmetics,
			// then susanooColor. This must match the write order in encode, or the two flags swap
			// with no error.
			TenseiganAppearanceS2CPacket packet = new TenseiganAppearanceS2CPacket(buffer.func_150792_a(),
					buffer.readBoolean(), buffer.readBoolean());
			// The trailing-byte check comes only after every field has been read, so that all
			// fields are consumed before the buffer is checked.
			IceeMenuNetwork.requireNoTrailingBytes(buffer, "TCM appearance state");
			return packet;
		}

		public static void handle(TenseiganAppearanceS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The client handler is looked up by class name, method name and the Class array, so
			// the compiler cannot check it. Renaming handleTenseiganAppearance or changing its
			// parameters there must be mirrored here, and the boxed arguments must stay in the
			// same order as the Class array.
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleTenseiganAppearance", new Class[] { int.class, boolean.class, boolean.class },
					Integer.valueOf(message.entityId), Boolean.valueOf(message.cosmetics),
					Boolean.valueOf(message.susanooColor)));
			// The packet is marked handled at once, while the queued work runs later through
			// enqueueWork.
			context.setPacketHandled(true);
		}
	}

	public static class ToggleCombatModeC2SPacket {
		public ToggleCombatModeC2SPacket() {
		}

		public ToggleCombatModeC2SPacket(PacketBuffer buffer) {
			// This packet has no payload, so nothing is read before the trailing-byte check.
			requireNoTrailingBytes(buffer, "Toggle combat mode packet");
		}

		public static void encode(ToggleCombatModeC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Toggle combat mode packet requires a payload.");
		}

		public static ToggleCombatModeC2SPacket decode(PacketBuffer buffer) {
			ToggleCombatModeC2SPacket packet = new ToggleCombatModeC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Toggle combat mode packet");
			return packet;
		}

		public static void handle(ToggleCombatModeC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// The sender is resolved inside the queued task, so the combat service call runs
				// in the queued work rather than on the network thread.
				ServerPlayerEntity player = requireSender(context, "Toggle combat mode");
				JutsuCombatService.toggleCombatMode(player);
			});
			context.setPacketHandled(true);
		}
	}

	public static class CombatModeStateS2CPacket {
		private final boolean enabled;

		public CombatModeStateS2CPacket(boolean enabled) {
			this.enabled = enabled;
		}

		public CombatModeStateS2CPacket(PacketBuffer buffer) {
			this.enabled = buffer.readBoolean();
			requireNoTrailingBytes(buffer, "Combat mode state packet");
		}

		public static void encode(CombatModeStateS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat mode state packet requires a payload.");
			buffer.writeBoolean(message.enabled);
		}

		public static CombatModeStateS2CPacket decode(PacketBuffer buffer) {
			CombatModeStateS2CPacket packet = new CombatModeStateS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat mode state packet");
			return packet;
		}

		public static void handle(CombatModeStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The flag is copied into a local so the queued task captures only the value.
			boolean enabled = message.enabled;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCombatModeState", new Class[] { boolean.class }, Boolean.valueOf(enabled)));
			context.setPacketHandled(true);
		}
	}

	public static class CombatSlotsStateS2CPacket {
		private final int activeHotbar;
		private final String[] requirementIds;

		public CombatSlotsStateS2CPacket(int activeHotbar, String[] requirementIds) {
			this.activeHotbar = requireCombatHotbar("Combat slots state packet", activeHotbar);
			if (requirementIds == null)
				throw new IllegalArgumentException("Combat slots state packet requires slot ids.");
			if (requirementIds.length != 8)
				throw new IllegalArgumentException(
						"Combat slots state packet requires exactly 8 slot ids, got " + requirementIds.length + ".");
			// The ids are copied into a fresh array, so later changes to the caller's array do not
			// reach the packet. Slot numbers run 1 to 8 and map to indexes 0 to 7.
			this.requirementIds = new String[8];
			for (int slot = 1; slot <= 8; slot++) {
				this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
						"Combat slots state packet slot " + slot, slot, requirementIds[slot - 1], true);
			}
		}

		public CombatSlotsStateS2CPacket(PacketBuffer buffer) {
			// The hotbar is validated before the count and slot ids are read, so a bad hotbar
			// fails before any strings are read.
			this.activeHotbar = requireCombatHotbar("Combat slots state packet decode", buffer.func_150792_a());
			// A count is written even though it is always 8. Decode rejects any other count before
			// reading strings, so a payload of the wrong shape fails early.
			int count = buffer.func_150792_a();
			if (count != 8)
				throw new IllegalStateException("Combat slots state packet expected 8 slot ids, got " + count + ".");
			this.requirementIds = new String[8];
			for (int slot = 1; slot <= 8; slot++) {
				this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
						"Combat slots state packet slot " + slot + " decode", slot,
						buffer.func_150789_c(128), true);
			}
		}

		public static void encode(CombatSlotsStateS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat slots state packet requires a payload.");
			// Encode checks the hotbar and each id again before writing them, using the same
			// checks the constructors use.
			buffer.func_150787_b(requireCombatHotbar("Combat slots state packet", message.activeHotbar));
			buffer.func_150787_b(8);
			for (int slot = 1; slot <= 8; slot++) {
				buffer.func_211400_a(requireCombatSlotRequirementId("Combat slots state packet slot " + slot, slot,
						message.requirementIds[slot - 1], true), 128);
			}
		}

		public static CombatSlotsStateS2CPacket decode(PacketBuffer buffer) {
			CombatSlotsStateS2CPacket packet = new CombatSlotsStateS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat slots state packet");
			return packet;
		}

		public static void handle(CombatSlotsStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			int hotbar = message.activeHotbar;
			// The handler gets its own copy, so nothing it does to the array can alter this
			// packet's ids.
			String[] slots = message.requirementIds.clone();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCombatSlotsState", new Class[] { int.class, String[].class },
					Integer.valueOf(hotbar), slots));
			context.setPacketHandled(true);
		}
	}

	public static class CycleCombatHotbarC2SPacket {
		private final boolean backwards;

		public CycleCombatHotbarC2SPacket(boolean backwards) {
			this.backwards = backwards;
		}

		public CycleCombatHotbarC2SPacket(PacketBuffer buffer) {
			this.backwards = buffer.readBoolean();
		}

		public static void encode(CycleCombatHotbarC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat hotbar cycle packet requires a payload.");
			buffer.writeBoolean(message.backwards);
		}

		public static CycleCombatHotbarC2SPacket decode(PacketBuffer buffer) {
			CycleCombatHotbarC2SPacket packet = new CycleCombatHotbarC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat hotbar cycle packet");
			return packet;
		}

		public static void handle(CycleCombatHotbarC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JutsuCombatService.cycleCombatHotbar(
					requireSender(context, "Combat hotbar cycle"), message.backwards));
			context.setPacketHandled(true);
		}
	}

	/**
	 * The action travels as one unsigned byte, 0 for keep-alive and 1 for close. readUnsignedByte
	 * yields 0 to 255, and anything but 0 or 1 throws in the constructor during decode.
	 */
	public static final class HubSessionControlC2SPacket {
		private static final int KEEP_ALIVE = 0;
		private static final int CLOSE = 1;

		private final int action;

		private HubSessionControlC2SPacket(int action) {
			if (action != KEEP_ALIVE && action != CLOSE)
				throw new IllegalArgumentException("Shinobi Hub session packet has invalid action " + action + ".");
			this.action = action;
		}

		public static HubSessionControlC2SPacket keepAlive() {
			return new HubSessionControlC2SPacket(KEEP_ALIVE);
		}

		public static HubSessionControlC2SPacket closeSession() {
			return new HubSessionControlC2SPacket(CLOSE);
		}

		private HubSessionControlC2SPacket(PacketBuffer buffer) {
			this(buffer.readUnsignedByte());
		}

		public static void encode(HubSessionControlC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Shinobi Hub session packet requires a payload.");
			buffer.writeByte(message.action);
		}

		public static HubSessionControlC2SPacket decode(PacketBuffer buffer) {
			HubSessionControlC2SPacket packet = new HubSessionControlC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Shinobi Hub session packet");
			return packet;
		}

		public static void handle(HubSessionControlC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Shinobi Hub session");
				if (message.action == KEEP_ALIVE) {
					// A failed keep-alive resyncs the client's arena state
					if (!ShinobiHubSessionSystem.keepAlive(player))
						IceeMenuNetwork.sendPvpArenaState(player);
				} else {
					ShinobiHubSessionSystem.close(player);
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * The wire layout is slot as a 4-byte int, then the id of up to 128 characters, then the
	 * accepted flag.
	 */
	public static class CombatSlotMutationResultS2CPacket {
		private final int slot;
		private final String requirementId;
		private final boolean accepted;

		public CombatSlotMutationResultS2CPacket(int slot, String requirementId, boolean accepted) {
			validateCombatSlot("Combat slot mutation result packet", slot);
			this.slot = slot;
			this.requirementId = requireCombatSlotRequirementId(
					"Combat slot mutation result packet requirement", slot, requirementId, true);
			this.accepted = accepted;
		}

		public CombatSlotMutationResultS2CPacket(PacketBuffer buffer) {
			int readSlot = buffer.readInt();
			// The slot is checked before the id is read because the id check takes the slot as
			// input.
			validateCombatSlot("Combat slot mutation result packet decode", readSlot);
			this.slot = readSlot;
			this.requirementId = requireCombatSlotRequirementId(
					"Combat slot mutation result packet requirement decode", readSlot,
					buffer.func_150789_c(128), true);
			this.accepted = buffer.readBoolean();
		}

		public static void encode(CombatSlotMutationResultS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat slot mutation result packet requires a payload.");
			buffer.writeInt(message.slot);
			buffer.func_211400_a(message.requirementId, 128);
			buffer.writeBoolean(message.accepted);
		}

		public static CombatSlotMutationResultS2CPacket decode(PacketBuffer buffer) {
			CombatSlotMutationResultS2CPacket packet = new CombatSlotMutationResultS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat slot mutation result packet");
			return packet;
		}

		public static void handle(CombatSlotMutationResultS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			int slot = message.slot;
			String requirementId = message.requirementId;
			boolean accepted = message.accepted;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCombatSlotMutationResult", new Class[] { int.class, String.class, boolean.class },
					Integer.valueOf(slot), requirementId, Boolean.valueOf(accepted)));
			context.setPacketHandled(true);
		}
	}

	public static class UseCombatSlotC2SPacket {
		private final int slot;

		public UseCombatSlotC2SPacket(int slot) {
			// The same slot check runs here and in the buffer constructor, so an invalid slot
			// fails both when sending and when receiving.
			validateCombatSlot("Use combat slot packet", slot);
			this.slot = slot;
		}

		public UseCombatSlotC2SPacket(PacketBuffer buffer) {
			int readSlot = buffer.readInt();
			validateCombatSlot("Use combat slot packet decode", readSlot);
			this.slot = readSlot;
		}

		public static void encode(UseCombatSlotC2SPacket message, PacketBuffer buffer) {
			buffer.writeInt(message.slot);
		}

		public static UseCombatSlotC2SPacket decode(PacketBuffer buffer) {
			UseCombatSlotC2SPacket packet = new UseCombatSlotC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Use combat slot packet");
			return packet;
		}

		public static void handle(UseCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Use combat slot");
				JutsuCombatService.useSlot(player, message.slot);
			});
			context.setPacketHandled(true);
		}
	}

	public static class CombatSlotKeyStateC2SPacket {
		private final int slot;
		private final boolean pressed;

		public CombatSlotKeyStateC2SPacket(int slot, boolean pressed) {
			validateCombatSlot("Combat slot key state packet", slot);
			this.slot = slot;
			this.pressed = pressed;
		}

		/**
		 * The slot is read and checked before the pressed flag is read.
		 */
		public CombatSlotKeyStateC2SPacket(PacketBuffer buffer) {
			int readSlot = buffer.readInt();
			validateCombatSlot("Combat slot key state packet decode", readSlot);
			this.slot = readSlot;
			this.pressed = buffer.readBoolean();
		}

		public static void encode(CombatSlotKeyStateC2SPacket message, PacketBuffer buffer) {
			buffer.writeInt(message.slot);
			buffer.writeBoolean(message.pressed);
		}

		public static CombatSlotKeyStateC2SPacket decode(PacketBuffer buffer) {
			CombatSlotKeyStateC2SPacket packet = new CombatSlotKeyStateC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat slot key state packet");
			return packet;
		}

		public static void handle(CombatSlotKeyStateC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Combat slot key state");
				// The slot's bound id is read before setSlotKeyState runs, so the check sees what
				// was bound when the key went down. Only presses of a slot holding
				// deep_forest_emergence get a result, and key releases never do.
				boolean deepForestAttempt = message.pressed
						&& "deep_forest_emergence".equals(ShinobiBuildSystem.getCombatSlot(player, message.slot));
				boolean accepted = JutsuCombatService.setSlotKeyState(player, message.slot, message.pressed);
				if (deepForestAttempt) {
					// The result goes only to the player who sent the key state.
					IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
							new DeepForestCastResultS2CPacket(accepted));
				}
			});
			context.setPacketHandled(true);
		}
	}

	public static class DeepForestCastResultS2CPacket {
		private final boolean accepted;

		public DeepForestCastResultS2CPacket(boolean accepted) {
			this.accepted = accepted;
		}

		public DeepForestCastResultS2CPacket(PacketBuffer buffer) {
			this.accepted = buffer.readBoolean();
		}

		public static void encode(DeepForestCastResultS2CPacket message, PacketBuffer buffer) {
			buffer.writeBoolean(message.accepted);
		}

		public static DeepForestCastResultS2CPacket decode(PacketBuffer buffer) {
			DeepForestCastResultS2CPacket packet = new DeepForestCastResultS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Deep Forest cast result packet");
			return packet;
		}

		public static void handle(DeepForestCastResultS2CPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			boolean accepted = message.accepted;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleDeepForestCastResult", new Class[] { boolean.class }, Boolean.valueOf(accepted)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * The wire layout is three 4-byte ints in the order slot, remaining, total, 12 bytes in all.
	 * The same validation runs when the packet is built and when it is decoded.
	 */
	public static class CombatSlotCooldownS2CPacket {
		private final int slot;
		private final int remainingTicks;
		private final int totalTicks;

		public CombatSlotCooldownS2CPacket(int slot, int remainingTicks, int totalTicks) {
			validateCombatCooldown("Combat cooldown packet", slot, remainingTicks, totalTicks);
			this.slot = slot;
			this.remainingTicks = remainingTicks;
			this.totalTicks = totalTicks;
		}

		public CombatSlotCooldownS2CPacket(PacketBuffer buffer) {
			int slot = buffer.readInt();
			int remainingTicks = buffer.readInt();
			int totalTicks = buffer.readInt();
			// All three values are read before validation, so a rejected packet has still consumed
			// its full 12 bytes.
			validateCombatCooldown("Combat cooldown packet decode", slot, remainingTicks, totalTicks);
			this.slot = slot;
			this.remainingTicks = remainingTicks;
			this.totalTicks = totalTicks;
		}

		public static void encode(CombatSlotCooldownS2CPacket message, PacketBuffer buffer) {
			buffer.writeInt(message.slot);
			buffer.writeInt(message.remainingTicks);
			buffer.writeInt(message.totalTicks);
		}

		public static CombatSlotCooldownS2CPacket decode(PacketBuffer buffer) {
			CombatSlotCooldownS2CPacket packet = new CombatSlotCooldownS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Combat slot cooldown packet");
			return packet;
		}

		public static void handle(CombatSlotCooldownS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			int slot = message.slot;
			int remaining = message.remainingTicks;
			int total = message.totalTicks;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCooldown", new Class[] { int.class, int.class, int.class },
					Integer.valueOf(slot), Integer.valueOf(remaining), Integer.valueOf(total)));
			context.setPacketHandled(true);
		}
	}
}
