/*
 * Carries a player's Susanoo weapon stage, action phase, revision and animation start tick from
 * the server to clients, checked against the same rules on both ends. The server calls send
 * whenever the state changes, which reaches the owner and every current tracker, and sendTo for
 * one viewer who starts tracking later. Because decode builds packets through the same private
 * constructor, a received packet that breaks a rule throws before anything is handled. handle then
 * queues the values for the main client thread, where they are passed by reflection to the client
 * state class named in CLIENT_STATE.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/** Server-owned, bounded Susanoo weapon state sent to the owner, its trackers and late-joining trackers. */
@IceeramenModElements.ModElement.Tag
public final class SusanooWeaponStateNetwork extends IceeramenModElements.ModElement {
	/**
	 * The client class is named only as a string and reached through ClientOnlyExecutor, so no
	 * code in this file refers to it directly.
	 */
	private static final String CLIENT_STATE = "net.mcreator.iceeramen.client.render.mode.SusanooWeaponClientState";

	public SusanooWeaponStateNetwork(IceeramenModElements elements) {
		super(elements, 10044);
		// Registering in the constructor ties the encoder, decoder and handler to this message
		// index, for server-to-client play packets only.
		elements.addNetworkMessage(159, WeaponStateS2CPacket.class,
				(packet, buffer) -> WeaponStateS2CPacket.encode(packet, buffer),
				buffer -> WeaponStateS2CPacket.decode(buffer),
				(packet, context) -> WeaponStateS2CPacket.handle(packet, context),
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Rejects a null owner or phase, a missing world, or a world flagged as client-side. The phase
	 * travels as its enum ordinal.
	 */
	public static void send(ServerPlayerEntity owner, int stage, SusanooWeaponActionSystem.Phase action, int revision, long startedGameTick) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || action == null) {
			throw new IllegalArgumentException("Susanoo weapon state requires a server owner and phase.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
				new WeaponStateS2CPacket(owner.func_145782_y(), stage, action.ordinal(), revision, startedGameTick));
	}

	/**
	 * Both players must share the same world object. This is for a viewer who begins tracking
	 * after the state was set.
	 */
	public static void sendTo(ServerPlayerEntity viewer, ServerPlayerEntity owner, int stage,
			SusanooWeaponActionSystem.Phase action, int revision, long startedGameTick) {
		if (viewer == null || owner == null || viewer.field_70170_p != owner.field_70170_p || action == null) {
			throw new IllegalArgumentException("Susanoo weapon late-tracker state requires co-located players.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new WeaponStateS2CPacket(owner.func_145782_y(), stage, action.ordinal(), revision, startedGameTick));
	}

	public static final class WeaponStateS2CPacket {
		private final int ownerId;
		private final int weaponStage;
		private final int phase;
		private final int revision;
		private final long animationStartTick;

		/**
		 * Rules: owner id above 0, stage 0 to 6, phase within the enum's range, and revision and
		 * tick not negative. CLEAR must carry stage 0 and tick 0, and every other phase needs
		 * stage 3 to 6; for example, an active phase with stage 2 throws.
		 */
		private WeaponStateS2CPacket(int ownerId, int weaponStage, int phase, int revision, long startedGameTick) {
			if (ownerId <= 0 || weaponStage < 0 || weaponStage > 6
					|| phase < 0 || phase >= SusanooWeaponActionSystem.Phase.values().length
					|| revision < 0 || startedGameTick < 0L
					|| phase == SusanooWeaponActionSystem.Phase.CLEAR.ordinal() && (weaponStage != 0 || startedGameTick != 0L)) {
				throw new IllegalArgumentException("Invalid Susanoo weapon state packet.");
			}
			if (phase != SusanooWeaponActionSystem.Phase.CLEAR.ordinal()
					&& weaponStage < 3) {
				throw new IllegalArgumentException("Active Susanoo weapon packets require a registered slot 3-6.");
			}
			this.ownerId = ownerId;
			this.weaponStage = weaponStage;
			this.phase = phase;
			this.revision = revision;
			this.animationStartTick = startedGameTick;
		}

		/**
		 * Owner id and revision are written as varints and the tick as a varlong, with stage and
		 * phase as single bytes; decode must read them in exactly this order.
		 */
		private static void encode(WeaponStateS2CPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "Susanoo weapon state packet");
			buffer.func_150787_b(packet.ownerId);
			buffer.writeByte(packet.weaponStage);
			buffer.writeByte(packet.phase);
			buffer.func_150787_b(packet.revision);
			buffer.func_179254_b(packet.animationStartTick);
		}

		private static WeaponStateS2CPacket decode(PacketBuffer buffer) {
			// readUnsignedByte yields 0 to 255, so out-of-range stage or phase values are caught
			// by the constructor's checks.
			WeaponStateS2CPacket packet = new WeaponStateS2CPacket(buffer.func_150792_a(), buffer.readUnsignedByte(),
					buffer.readUnsignedByte(), buffer.func_150792_a(), buffer.func_179260_f());
			// Runs only after a valid packet is built; any extra bytes after the tick are
			// rejected.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Susanoo weapon state packet");
			return packet;
		}

		private static void handle(WeaponStateS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(packet, "Susanoo weapon state packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The five parameter types must match the target method's signature exactly, in order
			// int, int, int, int, long.
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_STATE, "accept",
					new Class[] {int.class, int.class, int.class, int.class, long.class},
					packet.ownerId, packet.weaponStage, packet.phase, packet.revision, packet.animationStartTick));
			context.setPacketHandled(true);
		}
	}
}
