/*
 * Carries client requests for a Frog Kumite attack to the server and filters them before acting.
 * Each AttackRequest holds a target entity id and a rising sequence number. The handler runs on
 * the server thread and drops requests with no sender or with a sequence that is not newer for
 * that player. It then passes living targets to FrogKumiteSystem.tryExtendedPlayerAttack.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public class FrogKumiteNetwork extends IceeramenModElements.ModElement {
	public static final int MAX_SEQUENCE = 1_000_000_000;
	private static final String CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.input.FrogKumiteClientInputHandler";
	/**
	 * Last accepted sequence per player UUID, written by acceptSequence and removed at logout.
	 */
	private static final Map<UUID, Integer> LAST_SEQUENCES = new HashMap<>();

	public FrogKumiteNetwork(IceeramenModElements elements) {
		super(elements, 10020);
		elements.addNetworkMessage(142, AttackRequest.class, AttackRequest::encode,
				AttackRequest::decode, AttackRequest::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		// The client handler is named only by class and method strings, so this class does not
		// link against it directly.
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	public static final class AttackRequest {
		private final int targetId;
		private final int sequence;

		public AttackRequest(int targetId, int sequence) {
			// Allowed ranges are targetId of at least 0 and sequence from 1 to MAX_SEQUENCE.
			// Decode builds through this constructor, so bad values from the network throw instead
			// of producing a message.
			if (targetId < 0 || sequence <= 0 || sequence > MAX_SEQUENCE) {
				throw new IllegalArgumentException("Invalid Frog Kumite attack request.");
			}
			this.targetId = targetId;
			this.sequence = sequence;
		}

		public static void encode(AttackRequest message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Frog Kumite attack request");
			buffer.func_150787_b(message.targetId);
			buffer.func_150787_b(message.sequence);
		}

		public static AttackRequest decode(PacketBuffer buffer) {
			AttackRequest message =
					new AttackRequest(buffer.func_150792_a(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Frog Kumite attack request");
			return message;
		}

		public static void handle(AttackRequest message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Frog Kumite attack request");
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is read outside the queued task, and a null sender makes that task return
			// without effect.
			ServerPlayerEntity sender = context.getSender();
			context.enqueueWork(() -> {
				if (sender == null || !acceptSequence(sender, message.sequence)) {
					return;
				}
				// The id is looked up in the sender's own world, and missing or non-living
				// entities are ignored.
				Entity entity = sender.field_70170_p.func_73045_a(message.targetId);
				if (entity instanceof LivingEntity) {
					FrogKumiteSystem.tryExtendedPlayerAttack(sender, (LivingEntity) entity);
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * A player's first sequence is always accepted. With MAX_SEQUENCE at 1,000,000,000, a previous
	 * value of 500 rejects 400 and rejects 500 itself. A previous value of 999,999,500 accepts 5,
	 * because it is above 999,998,976 and 5 is below 1024.
	 */
	private static boolean acceptSequence(ServerPlayerEntity player, int sequence) {
		Integer previous = LAST_SEQUENCES.get(player.func_110124_au());
		// Stale or repeated sequences are rejected, unless the client counter wrapped around near MAX_SEQUENCE.
		if (previous != null && sequence <= previous
				&& (previous <= MAX_SEQUENCE - 1024 || sequence >= 1024)) {
			return false;
		}
		LAST_SEQUENCES.put(player.func_110124_au(), sequence);
		return true;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Forgetting the player lets a new session start from any sequence.
		LAST_SEQUENCES.remove(event.getPlayer().func_110124_au());
	}
}
