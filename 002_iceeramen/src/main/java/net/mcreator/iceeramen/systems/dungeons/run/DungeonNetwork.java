/*
 * Registers four network messages and wraps them in static send helpers: clients send dungeon
 * actions and reward acknowledgements to the server, and the server pushes NBT state and reward
 * payloads to one player. Each packet class pairs a validating constructor with encode, decode and
 * handle. Decode rebuilds each packet through its constructor, so data read from the wire passes
 * the same checks as locally built packets. Server-bound handlers pass the sender and fields to
 * DungeonRunService through queued work, and client-bound handlers forward the payload to
 * DungeonClientState on the client only.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.dungeon.DungeonClientState;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * The four dungeon packets plus their typed helpers. All payloads are validated strictly: bounded strings, no
 * trailing bytes, and action and difficulty ordinals outside their enums are rejected.
 */
@IceeramenModElements.ModElement.Tag
public final class DungeonNetwork extends IceeramenModElements.ModElement {

	/**
	 * Serves as the length cap in validDungeonId and as the bound when writing and reading the id,
	 * so an id up to 48 characters long round-trips.
	 */
	static final int MAX_DUNGEON_ID = 48;
	/**
	 * Length cap for run tokens, checked in the DungeonRewardDoneC2SPacket constructor and used as
	 * the write and read bound.
	 */
	static final int MAX_TOKEN = 64;

	/**
	 * Travels as its ordinal in one byte, so reordering these constants changes which action a
	 * given byte selects.
	 */
	public enum Action { QUEUE, CANCEL, READY, DECLINE, REFRESH, LEAVE }

	/**
	 * Also sent as a one-byte ordinal; decode rejects any ordinal at or past values().length.
	 */
	public enum Difficulty { NORMAL, HARD, NIGHTMARE }

	public DungeonNetwork(IceeramenModElements instance) {
		super(instance, 12390);

		// The ids 198 to 201 identify each packet type on the wire, so both sides must register
		// the same id for the same class.
		instance.addNetworkMessage(198, DungeonActionC2SPacket.class, DungeonActionC2SPacket::encode,
				DungeonActionC2SPacket::decode, DungeonActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		instance.addNetworkMessage(199, DungeonStateS2CPacket.class, DungeonStateS2CPacket::encode,
				DungeonStateS2CPacket::decode, DungeonStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(200, DungeonRewardS2CPacket.class, DungeonRewardS2CPacket::encode,
				DungeonRewardS2CPacket::decode, DungeonRewardS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		instance.addNetworkMessage(201, DungeonRewardDoneC2SPacket.class, DungeonRewardDoneC2SPacket::encode,
				DungeonRewardDoneC2SPacket::decode, DungeonRewardDoneC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * A null action sends nothing, a null id becomes the empty string, which validDungeonId
	 * accepts, and a null difficulty becomes NORMAL. An id with characters outside a-z, 0-9 and
	 * underscore still makes the packet constructor throw IllegalArgumentException out of this
	 * call.
	 */
	public static void sendAction(Action action, String dungeonId, Difficulty difficulty) {
		if (action == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new DungeonActionC2SPacket(action,
				dungeonId == null ? "" : dungeonId, difficulty == null ? Difficulty.NORMAL : difficulty));
	}

	public static void sendRewardDone(String runToken) {
		// Null and empty tokens are dropped here because the constructor would throw on them; a
		// token longer than MAX_TOKEN is not filtered and throws from the constructor instead.
		if (runToken == null || runToken.isEmpty()) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new DungeonRewardDoneC2SPacket(runToken));
	}

	public static void sendState(ServerPlayerEntity player, CompoundNBT state) {
		// Nothing is sent when the player, the state or the player's field_71135_a is null.
		if (player == null || state == null || player.field_71135_a == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DungeonStateS2CPacket(state));
	}

	public static void sendReward(ServerPlayerEntity player, CompoundNBT reward) {
		// Same guard as sendState; the reward goes only to this one player.
		if (player == null || reward == null || player.field_71135_a == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DungeonRewardS2CPacket(reward));
	}

	/** Dungeon ids travel as plain `[a-z0-9_]` names of bounded length; anything else is rejected. */
	static boolean validDungeonId(String id) {
		// A null id fails, and an empty one passes because the loop never runs; for example
		// "crypt_2" passes while "Crypt" fails on the uppercase C.
		if (id == null || id.length() > MAX_DUNGEON_ID) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			// A character is rejected only when it lies outside all three allowed ranges.
			if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') {
				return false;
			}
		}
		return true;
	}

	public static final class DungeonActionC2SPacket {
		private final Action action;
		private final String dungeonId;
		private final Difficulty difficulty;

		DungeonActionC2SPacket(Action action, String dungeonId, Difficulty difficulty) {
			// Every construction path, decode included, goes through this check, so a handled
			// packet always has a non-null action and difficulty and an id that passed
			// validDungeonId.
			if (action == null || difficulty == null || !validDungeonId(dungeonId)) {
				throw new IllegalArgumentException("Invalid dungeon action.");
			}
			this.action = action;
			this.dungeonId = dungeonId;
			this.difficulty = difficulty;
		}

		static void encode(DungeonActionC2SPacket packet, PacketBuffer buf) {
			// Write order must match the read order in decode: action byte, bounded id, difficulty
			// byte.
			buf.writeByte(packet.action.ordinal());
			buf.func_211400_a(packet.dungeonId, MAX_DUNGEON_ID);
			buf.writeByte(packet.difficulty.ordinal());
		}

		static DungeonActionC2SPacket decode(PacketBuffer buf) {
			// Read unsigned, so the value is 0 to 255; for example 6 equals Action.values().length
			// and is rejected below.
			int actionOrdinal = buf.readUnsignedByte();
			String dungeonId = buf.func_150789_c(MAX_DUNGEON_ID);
			int difficultyOrdinal = buf.readUnsignedByte();
			// The trailing-byte check runs before the ordinal check, so a payload with extra bytes
			// is rejected even when its ordinals are valid.
			StrictPacketValidator.requireNoTrailingBytes(buf, "Dungeon action");
			if (actionOrdinal >= Action.values().length || difficultyOrdinal >= Difficulty.values().length) {
				throw new IllegalArgumentException("Unknown dungeon action.");
			}
			return new DungeonActionC2SPacket(Action.values()[actionOrdinal], dungeonId,
					Difficulty.values()[difficultyOrdinal]);
		}

		private static void handle(DungeonActionC2SPacket packet, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// With no sending player, no work is queued, but the packet is still marked handled.
			ServerPlayerEntity player = context.getSender();
			if (player != null) {
				// The service call is deferred through enqueueWork instead of running inside the
				// network callback.
				context.enqueueWork(() -> DungeonRunService.handleAction(player, packet.action,
						packet.dungeonId, packet.difficulty));
			}
			context.setPacketHandled(true);
		}
	}

	public static final class DungeonStateS2CPacket {
		private final CompoundNBT payload;

		DungeonStateS2CPacket(CompoundNBT payload) {
			if (payload == null) {
				throw new IllegalArgumentException("Missing dungeon state.");
			}
			this.payload = payload.func_74737_b();
		}

		static void encode(DungeonStateS2CPacket packet, PacketBuffer buf) {
			buf.func_150786_a(packet.payload);
		}

		static DungeonStateS2CPacket decode(PacketBuffer buf) {
			CompoundNBT payload = buf.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buf, "Dungeon state");
			// A null tag from the buffer becomes an empty compound, because the constructor
			// rejects null.
			return new DungeonStateS2CPacket(payload == null ? new CompoundNBT() : payload);
		}

		private static void handle(DungeonStateS2CPacket packet, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			final CompoundNBT copy = packet.payload.func_74737_b();
			// The nested supplier runs acceptState only when on Dist.CLIENT; on any other dist the
			// inner lambda is not invoked.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> DungeonClientState.acceptState(copy)));
			context.setPacketHandled(true);
		}
	}

	public static final class DungeonRewardS2CPacket {
		private final CompoundNBT payload;

		DungeonRewardS2CPacket(CompoundNBT payload) {
			if (payload == null) {
				throw new IllegalArgumentException("Missing dungeon reward.");
			}
			this.payload = payload.func_74737_b();
		}

		static void encode(DungeonRewardS2CPacket packet, PacketBuffer buf) {
			buf.func_150786_a(packet.payload);
		}

		static DungeonRewardS2CPacket decode(PacketBuffer buf) {
			CompoundNBT payload = buf.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buf, "Dungeon reward");
			// Same null-to-empty fallback as the state packet.
			return new DungeonRewardS2CPacket(payload == null ? new CompoundNBT() : payload);
		}

		private static void handle(DungeonRewardS2CPacket packet, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			final CompoundNBT copy = packet.payload.func_74737_b();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> DungeonClientState.acceptReward(copy)));
			context.setPacketHandled(true);
		}
	}

	public static final class DungeonRewardDoneC2SPacket {
		private final String runToken;

		DungeonRewardDoneC2SPacket(String runToken) {
			// Unlike dungeon ids, token characters are not checked; only null, empty and longer
			// than MAX_TOKEN are refused.
			if (runToken == null || runToken.isEmpty() || runToken.length() > MAX_TOKEN) {
				throw new IllegalArgumentException("Invalid dungeon reward token.");
			}
			this.runToken = runToken;
		}

		static void encode(DungeonRewardDoneC2SPacket packet, PacketBuffer buf) {
			buf.func_211400_a(packet.runToken, MAX_TOKEN);
		}

		static DungeonRewardDoneC2SPacket decode(PacketBuffer buf) {
			String token = buf.func_150789_c(MAX_TOKEN);
			StrictPacketValidator.requireNoTrailingBytes(buf, "Dungeon reward done");
			// Decoding reuses the constructor, so an empty token read from the wire throws
			// IllegalArgumentException.
			return new DungeonRewardDoneC2SPacket(token);
		}

		private static void handle(DungeonRewardDoneC2SPacket packet, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			ServerPlayerEntity player = context.getSender();
			if (player != null) {
				// Runs as queued work like actions; a null sender drops the acknowledgement.
				context.enqueueWork(() -> DungeonRunService.handleRewardDone(player, packet.runToken));
			}
			context.setPacketHandled(true);
		}
	}
}
