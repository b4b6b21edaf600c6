/*
 * Defines the messages for hold-to-interact mission objectives: a client-to-server input (start,
 * keep alive or cancel a hold on an entity) and a server-to-client state (started, cancelled or
 * completed). The constructor registers input as message 108 and state as message 109, and
 * initElements asks ClientOnlyExecutor to call register on the client handler class named by
 * CLIENT_HANDLER. Both packets validate in their constructors, so decode rejects bad values by the
 * same rules used when building them, and it also rejects any leftover bytes. Server-side input
 * goes to VillageMissionInteractionService.handleInput, and client-side state goes to the
 * handler's acceptState.
 */
package net.mcreator.iceeramen.systems.villagemissions;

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

/**
 * Input、有界 hold 与结果的完整 C2S/S2C 协议。Input 和 state 都有字节严格
 * packet。完成/取消状态的 tick 字段必须为 0，不可代表任何无效 start 组合。
 */
@IceeramenModElements.ModElement.Tag
public final class VillageMissionInteractionNetwork extends IceeramenModElements.ModElement {
	/**
	 * The handler is named by string and reached only through ClientOnlyExecutor, so this class
	 * has no compile-time reference to that client class.
	 */
	private static final String CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.input.VillageMissionObjectiveInteractionClient";
	/**
	 * Upper bound for sequence numbers. requireSequence accepts 1 up to this value for both packet
	 * types.
	 */
	public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;
	/**
	 * Largest requiredTicks a STARTED state may carry; the accepted range is 1..200.
	 */
	private static final int MAX_HOLD_TICKS = 200;

	public VillageMissionInteractionNetwork(IceeramenModElements elements) {
		super(elements, 10018);
		// Each registration binds a codec and a handler to a message id and to the one direction
		// that message may travel.
		this.elements.addNetworkMessage(108, InteractionInputC2SPacket.class, InteractionInputC2SPacket::encode,
				InteractionInputC2SPacket::decode, InteractionInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(109, InteractionStateS2CPacket.class, InteractionStateS2CPacket::encode,
				InteractionStateS2CPacket::decode, InteractionStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	public enum InputAction {
		START,
		KEEPALIVE,
		CANCEL
	}

	public enum InteractionState {
		STARTED,
		CANCELLED,
		COMPLETED
	}

	public static void sendState(ServerPlayerEntity player, InteractionState state, int entityId,
			int inputSequence, long startServerTick, int requiredTicks) {
		// Sends nothing when the player or its world is null, or when the world's field_72995_K
		// flag is set. The packet constructor can still throw on out-of-range values.
		if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K) {
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
					new InteractionStateS2CPacket(state, entityId, inputSequence, startServerTick, requiredTicks));
		}
	}

	/** Client intent: begin a hold, keep it alive, or cancel. */
	public static final class InteractionInputC2SPacket {
		private final InputAction action;
		private final int entityId;
		private final int sequence;

		public InteractionInputC2SPacket(InputAction action, int entityId, int sequence) {
			// Validation in the constructor covers both packets built locally and packets built by
			// decode.
			this.action = requireInputAction(action);
			this.entityId = requirePositiveEntityId(entityId);
			this.sequence = requireSequence(sequence);
		}

		public InputAction getAction() {
			return action;
		}
		public int getEntityId() {
			return entityId;
		}
		public int getSequence() {
			return sequence;
		}

		public static void encode(InteractionInputC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Village mission interaction input packet");
			// The wire form is three varints: action ordinal, entity id, sequence. Reordering
			// InputAction changes the ordinals that both sides must agree on.
			buffer.func_150787_b(message.action.ordinal());
			buffer.func_150787_b(message.entityId);
			buffer.func_150787_b(message.sequence);
		}

		public static InteractionInputC2SPacket decode(PacketBuffer buffer) {
			int actionOrdinal = buffer.func_150792_a();
			// Checked before indexing values(), so a bad ordinal raises an
			// IllegalArgumentException rather than an index error.
			if (actionOrdinal < 0 || actionOrdinal >= InputAction.values().length) {
				throw new IllegalArgumentException("Village mission interaction input action is out of bounds: "
						+ actionOrdinal);
			}
			InteractionInputC2SPacket message = new InteractionInputC2SPacket(
					InputAction.values()[actionOrdinal], buffer.func_150792_a(), buffer.func_150792_a());
			// A packet with extra bytes after the three fields is rejected.
			StrictPacketValidator.requireNoTrailingBytes(buffer,
					"Village mission interaction input packet");
			return message;
		}

		public static void handle(InteractionInputC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Village mission interaction input packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is read on the calling thread, while the checks and the service call run
			// later inside enqueueWork.
			ServerPlayerEntity player = context.getSender();
			context.enqueueWork(() -> {
				// Input is dropped when there is no sender, when the world has field_72995_K set,
				// or when the player has field_70128_L set or fails func_70089_S.
				if (player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K
						&& !player.field_70128_L && player.func_70089_S()) {
					VillageMissionInteractionService.handleInput(player, message.action, message.entityId,
							message.sequence);
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * 服务端结果反馈。完成/取消状态的 tick 字段必须为 0。
	 */
	public static final class InteractionStateS2CPacket {
		private final InteractionState state;
		private final int entityId;
		private final int sequence;
		private final long serverStartTick;
		private final int requiredTicks;

		public InteractionStateS2CPacket(InteractionState state, int entityId, int sequence, long serverStartTick,
				int requiredTicks) {
			this.state = requireState(state);
			this.entityId = requirePositiveEntityId(entityId);
			this.sequence = requireSequence(sequence);
			// For example, STARTED with start tick 40 and 20 required ticks is kept as given.
			// CANCELLED and COMPLETED must pass 0 and 0, so each of them has exactly one valid
			// encoding.
			if (state == InteractionState.STARTED) {
				if (serverStartTick < 0L) {
					throw new IllegalArgumentException("Village mission interaction start tick cannot be negative.");
				}
				if (requiredTicks < 1 || requiredTicks > MAX_HOLD_TICKS) {
					throw new IllegalArgumentException(
							"Village mission interaction hold ticks are out of bounds: " + requiredTicks);
				}
				this.serverStartTick = serverStartTick;
				this.requiredTicks = requiredTicks;
			} else {
				if (serverStartTick != 0L || requiredTicks != 0) {
					throw new IllegalArgumentException(
							"Completed or cancelled village mission interaction state must be canonical.");
				}
				this.serverStartTick = 0L;
				this.requiredTicks = 0;
			}
		}

		public InteractionState getState() {
			return state;
		}
		public int getEntityId() {
			return entityId;
		}
		public int getSequence() {
			return sequence;
		}
		public long getServerStartTick() {
			return serverStartTick;
		}
		public int getRequiredTicks() {
			return requiredTicks;
		}

		public static void encode(InteractionStateS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Village mission interaction state packet");
			// The wire form is a varint state ordinal, entity id and sequence, then an 8-byte
			// start tick, then a varint required-tick count.
			buffer.func_150787_b(message.state.ordinal());
			buffer.func_150787_b(message.entityId);
			buffer.func_150787_b(message.sequence);
			buffer.writeLong(message.serverStartTick);
			buffer.func_150787_b(message.requiredTicks);
		}

		public static InteractionStateS2CPacket decode(PacketBuffer buffer) {
			int stateOrdinal = buffer.func_150792_a();
			if (stateOrdinal < 0 || stateOrdinal >= InteractionState.values().length) {
				throw new IllegalArgumentException("Village mission interaction state is out of bounds: " + stateOrdinal);
			}
			InteractionStateS2CPacket message = new InteractionStateS2CPacket(
					InteractionState.values()[stateOrdinal], buffer.func_150792_a(), buffer.func_150792_a(),
					buffer.readLong(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer,
					"Village mission interaction state packet");
			return message;
		}

		public static void handle(InteractionStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Village mission interaction state packet");
			NetworkEvent.Context context = contextSupplier.get();
			// Runs on the work queue and reaches the client handler only through
			// ClientOnlyExecutor, with an explicit parameter type for the lookup.
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "acceptState",
					new Class<?>[] {InteractionStateS2CPacket.class}, message));
			context.setPacketHandled(true);
		}
	}

	private static InputAction requireInputAction(InputAction action) {
		if (action == null) {
			throw new IllegalArgumentException("Village mission interaction input action is required.");
		}
		return action;
	}

	private static InteractionState requireState(InteractionState state) {
		if (state == null) {
			throw new IllegalArgumentException("Village mission interaction state is required.");
		}
		return state;
	}

	/**
	 * Zero and negative entity ids are refused for both packet types.
	 */
	private static int requirePositiveEntityId(int entityId) {
		if (entityId <= 0) {
			throw new IllegalArgumentException(
					"Village mission interaction entity id must be positive: " + entityId);
		}
		return entityId;
	}

	private static int requireSequence(int sequence) {
		if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE) {
			throw new IllegalArgumentException(
					"Village mission interaction sequence is out of bounds: " + sequence);
		}
		return sequence;
	}
}
