/*
 * Runs the server side of choosing a village, plus the three packets that carry it. On login to a
 * dedicated server a delayed check is queued. The server tick counts it down and retries until
 * LuckPerms has loaded the user. It then either resumes a pending leadership operation or moves a
 * player with no village to spawn and sends the selection screen. The client answers with a
 * village and the token from that screen. A matching choice locks the player, saves a forced
 * record as ASSIGN, changes the group asynchronously, and finishes or rolls back on the server
 * thread.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipSavedData;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipService;
import net.mcreator.iceeramen.systems.governance.VillageRogueConfig;
import net.mcreator.iceeramen.systems.governance.VillageRogueService;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
@IceeramenModElements.ModElement.Tag
public class VillageSelectionNetwork extends IceeramenModElements.ModElement {
	/**
	 * Class name passed to ClientOnlyExecutor.run with "openSelectionScreen"; the result packet
	 * passes the same name as a literal string.
	 */
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.network.VillageSelectionClientHandler";
	/**
	 * Ticks from login until the first LuckPerms check; with the retry delay and attempt limit,
	 * checks fall at ticks 40, 80 and so on up to 320, for eight checks in all.
	 */
	private static final int INITIAL_DELAY_TICKS = 40;
	private static final int RETRY_DELAY_TICKS = 40;
	private static final int MAX_ATTEMPTS = 8;
	/**
	 * At most one countdown per player UUID; queueing again replaces the old entry and resets its
	 * delay and attempts.
	 */
	private static final Map<UUID, PendingOpen> PENDING_OPENS = new HashMap<>();
	/**
	 * Per-player token, made lazily by sendOpen and kept across reopened screens until a completed
	 * choice, a cancel, a logout or server stop removes it.
	 */
	private static final Map<UUID, UUID> CHOICE_TOKENS = new HashMap<>();

	public VillageSelectionNetwork(IceeramenModElements instance) {
		super(instance, 10003);
		// The open and result messages go to the client and the choice message goes to the server;
		// the result message is registered with an explicit index.
		elements.addNetworkMessage(OpenVillageSelectionS2CPacket.class, OpenVillageSelectionS2CPacket::encode,
				OpenVillageSelectionS2CPacket::decode, OpenVillageSelectionS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(ChooseVillageC2SPacket.class, ChooseVillageC2SPacket::encode, ChooseVillageC2SPacket::decode,
				ChooseVillageC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(181, VillageChoiceResultS2CPacket.class,
				VillageChoiceResultS2CPacket::encode, VillageChoiceResultS2CPacket::decode,
				VillageChoiceResultS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Any Selection record counts as forced. Its Former and Reason are sent, or empty strings when
	 * there is none. The village list is filtered by the record's allows check.
	 */
	public static void sendOpen(ServerPlayerEntity player) {
		ServerPlayerEntity owner = requirePlayer(player, "village selection open");
		VillageLeadershipSavedData.Selection selection = VillageLeadershipSavedData.get(owner.func_184102_h()).selections
				.get(owner.func_110124_au());
		CompoundNBT data = new CompoundNBT();
		// computeIfAbsent reuses an existing token, so a screen opened earlier still matches while
		// a newer one is shown.
		data.func_186854_a("Token", CHOICE_TOKENS.computeIfAbsent(owner.func_110124_au(), id -> UUID.randomUUID()));
		data.func_74778_a("Former", selection == null ? "" : selection.former);
		data.func_74778_a("Reason", selection == null ? "" : selection.reason);
		data.func_74757_a("Forced", selection != null);
		data.func_74768_a("RogueCooldownDays", VillageRogueConfig.cooldownDays());
		// Choosing is disabled while the leadership service reports the player busy, or while a
		// forced record is in any phase other than SELECT.
		data.func_74757_a("Selectable", !VillageLeadershipService.busy(owner.func_110124_au())
				&& (selection == null || "SELECT".equals(selection.phase)));
		ListNBT allowed = new ListNBT();
		// The client's decoding constructor throws if Allowed holds more than five names, so the
		// filtered list must stay within five.
		for (String village : LuckPermsVillageIntegration.selectableVillageNames()) {
			if (selection == null || selection.allows(village))
				allowed.add(StringNBT.func_229705_a_(village));
		}
		data.func_218657_a("Allowed", allowed);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> owner), new OpenVillageSelectionS2CPacket(data));
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Only dedicated-server runtimes queue the check; elsewhere the selection never opens on
		// login.
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& FastTravelSystem.isDedicatedServerRuntime((ServerPlayerEntity) event.getPlayer()))
			queueOpenCheck((ServerPlayerEntity) event.getPlayer(), INITIAL_DELAY_TICKS, 0);
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropping the token makes a reconnecting player get a fresh one, so a choice sent from
		// the old screen is refused.
		PENDING_OPENS.remove(event.getPlayer().func_110124_au());
		CHOICE_TOKENS.remove(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick at the END phase and does no server lookup while nothing is queued.
		if (event.phase != TickEvent.Phase.END || PENDING_OPENS.isEmpty())
			return;
		MinecraftServer server = net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer();
		if (server == null)
			return;
		// Outside a dedicated-server runtime, queued checks are discarded instead of counted down.
		if (!FastTravelSystem.isDedicatedServerRuntime(server)) {
			PENDING_OPENS.clear();
			return;
		}
		Iterator<Map.Entry<UUID, PendingOpen>> iterator = PENDING_OPENS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, PendingOpen> entry = iterator.next();
			PendingOpen pending = entry.getValue();
			// Decrements before testing, so a delay of 40 fires on the 40th tick and a delay of 1
			// on the next tick.
			pending.ticks--;
			if (pending.ticks > 0)
				continue;
			// A player no longer online by UUID loses the queued check without a retry.
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
			if (player == null) {
				iterator.remove();
				continue;
			}
			LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
			if (!snapshot.luckPermsDetected || !snapshot.userLoaded) {
				// After the check at attempts 7 fails (7 + 1 >= 8), the entry is dropped and the
				// player is told the provider status; earlier failures wait another
				// RETRY_DELAY_TICKS.
				if (pending.attempts + 1 >= MAX_ATTEMPTS) {
					iterator.remove();
					player.func_146105_b(
							new StringTextComponent("Village selection is waiting on LuckPerms: " + snapshot.providerStatus), false);
				} else {
					pending.attempts++;
					pending.ticks = RETRY_DELAY_TICKS;
				}
				continue;
			}
			// Removed before acting, so the check runs only once even if recover or sendOpen
			// throws.
			iterator.remove();
			// A pending leadership operation is recovered first; a player already in a village
			// gets no screen at all.
			if (VillageLeadershipService.pending(player))
				VillageLeadershipService.recover(player);
			else if (!snapshot.isInVillage()) {
				moveToServerSpawn(player);
				sendOpen(player);
			}
		}
	}

	/**
	 * Clamps the delay to at least 1 and attempts to at least 0, so a delay of 0 still waits one
	 * tick; throws when the player's world is client-side.
	 */
	private static void queueOpenCheck(ServerPlayerEntity player, int delayTicks, int attempts) {
		player = requirePlayerWithWorld(player, "village selection open check");
		if (player.field_70170_p.func_201670_d())
			throw new IllegalStateException("Village selection open check must run on the server.");
		PENDING_OPENS.put(player.func_110124_au(), new PendingOpen(Math.max(1, delayTicks), Math.max(0, attempts)));
	}

	/**
	 * Runs on the server thread from the choice packet. It checks the token, then the village,
	 * then the LuckPerms state, then takes the lock, and only then changes membership.
	 */
	private static void handleVillageChoice(ServerPlayerEntity sender, String requestedVillage, UUID token) {
		ServerPlayerEntity player = requirePlayer(sender, "village selection choice");
		if (!FastTravelSystem.isDedicatedServerRuntime(player))
			return;
		// A missing or stale token gets a resent screen carrying the current token, not a failure
		// result; when none is stored, sendOpen creates one.
		if (!token.equals(CHOICE_TOKENS.get(player.func_110124_au()))) {
			sendOpen(player);
			return;
		}
		VillageLeadershipSavedData data = VillageLeadershipSavedData.get(player.func_184102_h());
		VillageLeadershipSavedData.Selection selection = data.selections.get(player.func_110124_au());
		String village = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
		// The && binds tighter than ||, so the allows and phase checks apply only when a forced
		// record exists.
		if (village.isEmpty() || !LuckPermsVillageIntegration.isSelectableVillageName(village)
				|| selection != null && (!selection.allows(village) || !"SELECT".equals(selection.phase))) {
			player.func_146105_b(new StringTextComponent("That village is not available."), false);
			sendOpen(player);
			return;
		}
		LuckPermsVillageIntegration.PlayerVillageSnapshot before = LuckPermsVillageIntegration.inspect(player);
		// Refuses when the provider isn't ready or the player already belongs to a village.
		if (!VillageLeadershipService.ready(before) || before.isInVillage()) {
			result(player, token, false, "Village membership could not be assigned. Contact staff if this continues.");
			return;
		}
		// If the lock is already held, the choice is dropped silently; the client gets neither a
		// result nor a new screen.
		if (!VillageLeadershipService.lock(player.func_110124_au()))
			return;
		ServerPlayerEntity owner = player;
		MinecraftServer server = owner.func_184102_h();
		boolean forced = selection != null;
		// The forced record is marked ASSIGN with its destination and saved before the group
		// change; a failed save restores SELECT, clears the destination, releases the lock and
		// sends the exception message or a default.
		if (forced) {
			selection.phase = "ASSIGN";
			selection.destination = village;
			try {
				data.persist(server);
			} catch (RuntimeException exception) {
				selection.phase = "SELECT";
				selection.destination = "";
				VillageLeadershipService.unlock(owner.func_110124_au());
				result(owner, token, false, exception.getMessage() == null ? "Village selection could not be saved. Try again." : exception.getMessage());
				return;
			}
		}
		// The callback runs on the async completion thread, so its work is handed to
		// server.execute before any game state is touched.
		LuckPermsVillageIntegration.changeVillageGroupAsync(owner, village, false, true).whenComplete((assignment, failure) -> server.execute(() -> {
				// Skipped if the server stopped or was replaced while the change was in flight;
				// the lock is then never released by this callback.
				if (net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer() != server) return;
				// Released before completing or reporting, so completeChoice and a retry are not
				// blocked by this choice.
				VillageLeadershipService.unlock(owner.func_110124_au());
				// failure is tested first because assignment may be null when the future failed.
				if (failure == null && assignment.success) {
					completeChoice(owner, village, forced);
					return;
				}
				String notice = failure == null ? assignment.message : "Village assignment could not be saved. Try again.";
				// A forced record goes back to SELECT so the player can choose again; if that save
				// fails, an extra sentence is added to the notice instead of throwing.
				if (forced) {
					selection.phase = "SELECT";
					selection.destination = "";
					try {
						data.persist(server);
					} catch (RuntimeException exception) {
						notice += " The recovery record could not be saved; contact staff if retrying fails.";
					}
				}
				result(owner, token, false, notice);
			}));
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		PENDING_OPENS.clear();
		CHOICE_TOKENS.clear();
	}

	/**
	 * Public entry that finishes a successful assignment. A null token, such as after logout, only
	 * skips the result packets; everything else still runs.
	 */
	public static void completeChoice(ServerPlayerEntity player, String village, boolean forced) {
		UUID token = CHOICE_TOKENS.get(player.func_110124_au());
		if (forced) {
			VillageLeadershipSavedData data = VillageLeadershipSavedData.get(player.func_184102_h());
			// The forced record is removed and saved first. If the save throws, the record is
			// restored, a failure result is sent and the rest of the completion is skipped.
			VillageLeadershipSavedData.Selection previous = data.selections.remove(player.func_110124_au());
			try {
				data.persist(player.func_184102_h());
			} catch (RuntimeException exception) {
				if (previous != null)
					data.selections.put(player.func_110124_au(), previous);
				if (token != null)
					result(player, token, false, "Village assigned, but the selection record could not be saved. Contact staff.");
				return;
			}
		}
		// Clears any queued check so a later tick doesn't reopen the screen for a player who now
		// has a village.
		PENDING_OPENS.remove(player.func_110124_au());
		VillageRogueService.recordJoined(player);
		if (token != null)
			result(player, token, true, "Village assigned.");
		// Removed after the success result, so the next sendOpen issues a new token.
		CHOICE_TOKENS.remove(player.func_110124_au());
		// The three refreshes share one try, so an exception in one skips those after it and sends
		// a single notice; the assignment itself stays.
		try {
			VillagePvpProtectionService.invalidate(player.func_110124_au());
			VillageIndicatorSyncSystem.refreshAfterAssignment(player);
			VillageMissionEngine.refreshMembership(player);
		} catch (RuntimeException exception) {
			player.func_146105_b(
					new StringTextComponent("Village assigned, but a village-dependent system could not refresh. Contact staff."),
					false);
		}
		// Forced choices always warp to the village; otherwise the tutorial system decides whether
		// the player goes to the tutorial area first.
		if (forced || !ShinobiTutorialSystem.shouldRouteVillageSelectionToTutorial(player)) {
			if (!VillageWarpRegistry.teleportExact(player, village))
				player.func_146105_b(
						new StringTextComponent("Village assigned, but the " + village + " warp could not be found."), false);
		} else if (ShinobiTutorialSystem.teleportToTutorialArea(player))
			player.func_146105_b(new StringTextComponent(
					"Village assigned. Complete the tutorial to travel to the " + village + " village."), false);
		else
			player.func_146105_b(new StringTextComponent("Village assigned, but the tutorial area could not be found."), false);
	}

	/**
	 * The client matches the result to its screen by the token.
	 */
	private static void result(ServerPlayerEntity player, UUID token, boolean success, String notice) {
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new VillageChoiceResultS2CPacket(token, success, notice));
	}

	/**
	 * Dropping the token makes any later choice from the open screen fail the token check and
	 * reopen the screen; a success result is sent only if a token existed.
	 */
	public static void cancelPendingOpen(ServerPlayerEntity player) {
		UUID token = CHOICE_TOKENS.remove(player.func_110124_au());
		if (token != null)
			result(player, token, true, "Removal was cancelled.");
	}

	/**
	 * Teleports to the overworld spawn, centred on the block on X and Z (+0.5), with yaw and pitch
	 * reset to 0.
	 */
	public static void moveToServerSpawn(ServerPlayerEntity player) {
		MinecraftServer server = requirePlayer(player, "village selection spawn move").func_184102_h();
		if (server == null)
			throw new IllegalStateException("Village selection spawn move requires an attached server.");
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Village selection spawn move requires an overworld.");
		BlockPos spawn = overworld.func_241135_u_();
		player.func_200619_a(overworld, spawn.func_177958_n() + 0.5D, spawn.func_177956_o(), spawn.func_177952_p() + 0.5D, 0.0F, 0.0F);
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
		if (player == null)
			throw new IllegalArgumentException(action + " requires a server player.");
		return player;
	}

	private static ServerPlayerEntity requirePlayerWithWorld(ServerPlayerEntity player, String action) {
		player = requirePlayer(player, action);
		if (player.field_70170_p == null)
			throw new IllegalStateException(action + " requires a player world.");
		return player;
	}

	/**
	 * Trims before the length check, so "  abc  " becomes "abc", and only the trimmed text must
	 * fit in 64 characters; a null or blank value throws.
	 */
	private static String requireVillageChoice(String village) {
		if (village == null || village.trim().isEmpty())
			throw new IllegalArgumentException("Village selection choice packet requires a village.");
		String trimmed = village.trim();
		if (trimmed.length() > 64)
			throw new IllegalArgumentException("Village selection choice exceeds 64 characters.");
		return trimmed;
	}

	/**
	 * Mutable counters that the tick loop changes in place: ticks left and failed checks so far.
	 */
	private static final class PendingOpen {
		private int ticks;
		private int attempts;

		private PendingOpen(int ticks, int attempts) {
			this.ticks = ticks;
			this.attempts = attempts;
		}
	}
	public static final class VillageChoiceResultS2CPacket {
		private final UUID token;
		private final boolean success;
		private final String notice;
		public VillageChoiceResultS2CPacket(UUID token, boolean success, String notice) {
			this.token = token;
			this.success = success;
			// Cut to 512 characters because encode and decode both cap the string at 512; a
			// 600-character notice keeps its first 512.
			this.notice = notice.length() > 512 ? notice.substring(0, 512) : notice;
		}
		public static void encode(VillageChoiceResultS2CPacket m, PacketBuffer b) {
			b.func_179252_a(m.token);
			b.writeBoolean(m.success);
			b.func_211400_a(m.notice, 512);
		}
		public static VillageChoiceResultS2CPacket decode(PacketBuffer b) {
			VillageChoiceResultS2CPacket m = new VillageChoiceResultS2CPacket(b.func_179253_g(), b.readBoolean(), b.func_150789_c(512));
			// Extra bytes after the fields make decoding throw instead of being ignored.
			StrictPacketValidator.requireNoTrailingBytes(b, "Village choice result");
			return m;
		}
		public static void handle(VillageChoiceResultS2CPacket m, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context c = supplier.get();
			// Deferred to the main thread, then sent to the client handler's result method with
			// token, success and notice.
			c.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.VillageSelectionClientHandler", "result", new Class[]{UUID.class, boolean.class, String.class}, m.token, m.success, m.notice));
			c.setPacketHandled(true);
		}
	}

	public static class OpenVillageSelectionS2CPacket {
		private final CompoundNBT data;

		public OpenVillageSelectionS2CPacket(CompoundNBT data) {
			this.data = data.func_74737_b();
		}

		public OpenVillageSelectionS2CPacket(PacketBuffer buffer) {
			this.data = buffer.func_150793_b();
			// Accepts only compounds with a Token UUID and a string list Allowed of at most five
			// entries; anything else throws during decoding.
			if (data == null || !data.func_186855_b("Token") || data.func_150295_c("Allowed", 8).size() > 5)
				throw new IllegalArgumentException("Invalid village selection context.");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Open village selection packet");
		}

		public static void encode(OpenVillageSelectionS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Open village selection packet");
			buffer.func_150786_a(message.data);
		}

		public static OpenVillageSelectionS2CPacket decode(PacketBuffer buffer) {
			return new OpenVillageSelectionS2CPacket(buffer);
		}

		public static void handle(OpenVillageSelectionS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Open village selection packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "openSelectionScreen", new Class[]{CompoundNBT.class}, message.data));
			context.setPacketHandled(true);
		}

	}

	public static class ChooseVillageC2SPacket {
		private final String village;
		private final UUID token;

		/**
		 * Sending side applies the same village rules as decoding and requires a token.
		 */
		public ChooseVillageC2SPacket(String village, UUID token) {
			this.village = requireVillageChoice(village);
			this.token = Objects.requireNonNull(token);
		}

		public ChooseVillageC2SPacket(PacketBuffer buffer) {
			// Reads at most 64 characters, then trims and validates; the token follows and nothing
			// may trail it.
			this.village = requireVillageChoice(buffer.func_150789_c(64));
			this.token = buffer.func_179253_g();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Choose village packet");
		}

		public static void encode(ChooseVillageC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Choose village packet");
			buffer.func_211400_a(message.village, 64);
			buffer.func_179252_a(message.token);
		}

		public static ChooseVillageC2SPacket decode(PacketBuffer buffer) {
			return new ChooseVillageC2SPacket(buffer);
		}

		public static void handle(ChooseVillageC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Choose village packet");
			NetworkEvent.Context context = contextSupplier.get();
			// Without a sender, as for a packet not from a player connection, the choice is
			// ignored.
			context.enqueueWork(() -> {
				if (context.getSender() != null)
					handleVillageChoice(context.getSender(), message.village, message.token);
			});
			context.setPacketHandled(true);
		}

	}

}
