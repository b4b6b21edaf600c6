/*
 * Registers every network message the mod sends between the game client and the server, and
 * defines four request packets that carry no payload. The constructor is the only place where
 * registration happens. It pairs each message class with that class's static encode, decode and
 * handle methods, so no packet instance keeps state between calls. Each request packet follows the
 * same path. Encode writes nothing and decode builds the packet, then checks the buffer. Handle
 * queues work that resolves the sending player and passes that player to a story or roll service.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

/*
 * Registers the mod's network messages with the mod elements and holds the starter
 * packets for the exam and trial story flows.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {
	/**
	 * A fully qualified class name kept as a string and not as an import, so the compiler does not
	 * check that the class exists; it must be edited by hand if that class is renamed or moved.
	 */
	private static final String CLIENT_PACKET_HANDLER = "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler";
	private static final int PACKET_ID_MAX_LENGTH = 128;
	private static final int SHORT_LABEL_MAX_LENGTH = 64;
	private static final int DISCORD_LINK_URL_MAX_LENGTH = 2048;
	private static final int BOSS_DROP_ACTION_MAX_LENGTH = 48;
	private static final int BOSS_DROP_PAYLOAD_MAX_KEYS = 16;
	/**
	 * 16 * 1024 gives a cap of 16384 bytes.
	 */
	private static final int BOSS_DROP_PAYLOAD_MAX_BYTES = 16 * 1024;
	/**
	 * Measured in game ticks: at the normal rate of 20 ticks per second, 4 ticks is one fifth of a
	 * second.
	 */
	private static final int SQUAD_COMMAND_THROTTLE_TICKS = 4;
	/**
	 * The tick key and the value key below are a pair for squad commands, and their strings must
	 * stay different from each other.
	 */
	private static final String LAST_SQUAD_COMMAND_TICK_KEY = "iceeramen_last_squad_command_tick";
	private static final String LAST_SQUAD_COMMAND_VALUE_KEY = "iceeramen_last_squad_command_value";

	/**
	 * All registration runs inside this constructor, so each message type becomes usable only once
	 * this element has been built. Every call passes method references to static methods, so the
	 * registry holds no packet instance.
	 */
	public IceeMenuNetwork(IceeramenModElements elements) {
		// 10001 is passed unchanged to the base element constructor.
		super(elements, 10001);
		// Client and server must register the same set of messages so that a message written by
		// one side decodes as the same class on the other. Adding, removing or reordering calls
		// here changes what both sides must agree on.
		this.elements.addNetworkMessage(IceeMenuOpenRequestC2SPacket.class, IceeMenuOpenRequestC2SPacket::encode,
				IceeMenuOpenRequestC2SPacket::decode, IceeMenuOpenRequestC2SPacket::handle);
		this.elements.addNetworkMessage(IceeMenuSnapshotS2CPacket.class, IceeMenuSnapshotS2CPacket::encode,
				IceeMenuSnapshotS2CPacket::decode, IceeMenuSnapshotS2CPacket::handle);
		this.elements.addNetworkMessage(SquadHudHealthS2CPacket.class, SquadHudHealthS2CPacket::encode,
				SquadHudHealthS2CPacket::decode, SquadHudHealthS2CPacket::handle);
		this.elements.addNetworkMessage(DropNotificationS2CPacket.class, DropNotificationS2CPacket::encode,
				DropNotificationS2CPacket::decode, DropNotificationS2CPacket::handle);
		this.elements.addNetworkMessage(DamageFeedbackS2CPacket.class, DamageFeedbackS2CPacket::encode,
				DamageFeedbackS2CPacket::decode, DamageFeedbackS2CPacket::handle);
		this.elements.addNetworkMessage(RockArmorVisualS2CPacket.class, RockArmorVisualS2CPacket::encode,
				RockArmorVisualS2CPacket::decode, RockArmorVisualS2CPacket::handle);
		this.elements.addNetworkMessage(StatusVisualS2CPacket.class, StatusVisualS2CPacket::encode,
				StatusVisualS2CPacket::decode, StatusVisualS2CPacket::handle);
		this.elements.addNetworkMessage(AssignCombatSlotC2SPacket.class, AssignCombatSlotC2SPacket::encode,
				AssignCombatSlotC2SPacket::decode, AssignCombatSlotC2SPacket::handle);
		this.elements.addNetworkMessage(ClearCombatSlotC2SPacket.class, ClearCombatSlotC2SPacket::encode,
				ClearCombatSlotC2SPacket::decode, ClearCombatSlotC2SPacket::handle);
		this.elements.addNetworkMessage(ToggleCombatModeC2SPacket.class, ToggleCombatModeC2SPacket::encode,
				ToggleCombatModeC2SPacket::decode, ToggleCombatModeC2SPacket::handle);
		this.elements.addNetworkMessage(CombatModeStateS2CPacket.class, CombatModeStateS2CPacket::encode,
				CombatModeStateS2CPacket::decode, CombatModeStateS2CPacket::handle);
		this.elements.addNetworkMessage(CombatSlotsStateS2CPacket.class, CombatSlotsStateS2CPacket::encode,
				CombatSlotsStateS2CPacket::decode, CombatSlotsStateS2CPacket::handle);
		this.elements.addNetworkMessage(CombatSlotMutationResultS2CPacket.class,
				CombatSlotMutationResultS2CPacket::encode, CombatSlotMutationResultS2CPacket::decode,
				CombatSlotMutationResultS2CPacket::handle);
		this.elements.addNetworkMessage(UseCombatSlotC2SPacket.class, UseCombatSlotC2SPacket::encode,
				UseCombatSlotC2SPacket::decode, UseCombatSlotC2SPacket::handle);
		this.elements.addNetworkMessage(CombatSlotKeyStateC2SPacket.class, CombatSlotKeyStateC2SPacket::encode,
				CombatSlotKeyStateC2SPacket::decode, CombatSlotKeyStateC2SPacket::handle);
		this.elements.addNetworkMessage(CombatSlotCooldownS2CPacket.class, CombatSlotCooldownS2CPacket::encode,
				CombatSlotCooldownS2CPacket::decode, CombatSlotCooldownS2CPacket::handle);
		this.elements.addNetworkMessage(JutsuBurnoutStateS2CPacket.class, JutsuBurnoutStateS2CPacket::encode,
				JutsuBurnoutStateS2CPacket::decode, JutsuBurnoutStateS2CPacket::handle);
		this.elements.addNetworkMessage(CombatSlotAnimationS2CPacket.class, CombatSlotAnimationS2CPacket::encode,
				CombatSlotAnimationS2CPacket::decode, CombatSlotAnimationS2CPacket::handle);
		this.elements.addNetworkMessage(ScorchCountdownS2CPacket.class, ScorchCountdownS2CPacket::encode,
				ScorchCountdownS2CPacket::decode, ScorchCountdownS2CPacket::handle);
		this.elements.addNetworkMessage(ConfirmBuildStatsC2SPacket.class, ConfirmBuildStatsC2SPacket::encode,
				ConfirmBuildStatsC2SPacket::decode, ConfirmBuildStatsC2SPacket::handle);
		this.elements.addNetworkMessage(RequestBuildResetC2SPacket.class, RequestBuildResetC2SPacket::encode,
				RequestBuildResetC2SPacket::decode, RequestBuildResetC2SPacket::handle);
		this.elements.addNetworkMessage(UnlockJutsuTreeNodeC2SPacket.class, UnlockJutsuTreeNodeC2SPacket::encode,
				UnlockJutsuTreeNodeC2SPacket::decode, UnlockJutsuTreeNodeC2SPacket::handle);
		this.elements.addNetworkMessage(SubmitGeninQuizC2SPacket.class, SubmitGeninQuizC2SPacket::encode,
				SubmitGeninQuizC2SPacket::decode, SubmitGeninQuizC2SPacket::handle);
		this.elements.addNetworkMessage(TurnInGeninTokensC2SPacket.class, TurnInGeninTokensC2SPacket::encode,
				TurnInGeninTokensC2SPacket::decode, TurnInGeninTokensC2SPacket::handle);
		this.elements.addNetworkMessage(StartIrukaFightC2SPacket.class, StartIrukaFightC2SPacket::encode,
				StartIrukaFightC2SPacket::decode, StartIrukaFightC2SPacket::handle);
		this.elements.addNetworkMessage(StartChuninWrittenTestC2SPacket.class, StartChuninWrittenTestC2SPacket::encode,
				StartChuninWrittenTestC2SPacket::decode, StartChuninWrittenTestC2SPacket::handle);
		this.elements.addNetworkMessage(SubmitChuninWrittenTestC2SPacket.class,
				SubmitChuninWrittenTestC2SPacket::encode, SubmitChuninWrittenTestC2SPacket::decode,
				SubmitChuninWrittenTestC2SPacket::handle);
		this.elements.addNetworkMessage(StartForestOfDeathC2SPacket.class, StartForestOfDeathC2SPacket::encode,
				StartForestOfDeathC2SPacket::decode, StartForestOfDeathC2SPacket::handle);
		this.elements.addNetworkMessage(CompleteForestOfDeathC2SPacket.class, CompleteForestOfDeathC2SPacket::encode,
				CompleteForestOfDeathC2SPacket::decode, CompleteForestOfDeathC2SPacket::handle);
		this.elements.addNetworkMessage(StartChuninFinalBossC2SPacket.class, StartChuninFinalBossC2SPacket::encode,
				StartChuninFinalBossC2SPacket::decode, StartChuninFinalBossC2SPacket::handle);
		this.elements.addNetworkMessage(StartJoninInvestigationC2SPacket.class,
				StartJoninInvestigationC2SPacket::encode, StartJoninInvestigationC2SPacket::decode,
				StartJoninInvestigationC2SPacket::handle);
		this.elements.addNetworkMessage(SearchJoninInvestigationC2SPacket.class,
				SearchJoninInvestigationC2SPacket::encode, SearchJoninInvestigationC2SPacket::decode,
				SearchJoninInvestigationC2SPacket::handle);
		this.elements.addNetworkMessage(StartJoninRescueC2SPacket.class, StartJoninRescueC2SPacket::encode,
				StartJoninRescueC2SPacket::decode, StartJoninRescueC2SPacket::handle);
		this.elements.addNetworkMessage(StartJoninEliteHuntC2SPacket.class, StartJoninEliteHuntC2SPacket::encode,
				StartJoninEliteHuntC2SPacket::decode, StartJoninEliteHuntC2SPacket::handle);
		this.elements.addNetworkMessage(CompleteJoninEliteHuntC2SPacket.class, CompleteJoninEliteHuntC2SPacket::encode,
				CompleteJoninEliteHuntC2SPacket::decode, CompleteJoninEliteHuntC2SPacket::handle);
		this.elements.addNetworkMessage(StartJoninLeadershipTrialC2SPacket.class,
				StartJoninLeadershipTrialC2SPacket::encode, StartJoninLeadershipTrialC2SPacket::decode,
				StartJoninLeadershipTrialC2SPacket::handle);
		this.elements.addNetworkMessage(JoninSquadCommandC2SPacket.class, JoninSquadCommandC2SPacket::encode,
				JoninSquadCommandC2SPacket::decode, JoninSquadCommandC2SPacket::handle);
		this.elements.addNetworkMessage(RerollSquadCandidatesC2SPacket.class, RerollSquadCandidatesC2SPacket::encode,
				RerollSquadCandidatesC2SPacket::decode, RerollSquadCandidatesC2SPacket::handle);
		this.elements.addNetworkMessage(RecruitSquadMemberC2SPacket.class, RecruitSquadMemberC2SPacket::encode,
				RecruitSquadMemberC2SPacket::decode, RecruitSquadMemberC2SPacket::handle);
		this.elements.addNetworkMessage(ReplaceSquadMemberC2SPacket.class, ReplaceSquadMemberC2SPacket::encode,
				ReplaceSquadMemberC2SPacket::decode, ReplaceSquadMemberC2SPacket::handle);
		this.elements.addNetworkMessage(DismissSquadMemberC2SPacket.class, DismissSquadMemberC2SPacket::encode,
				DismissSquadMemberC2SPacket::decode, DismissSquadMemberC2SPacket::handle);
		this.elements.addNetworkMessage(AssignSquadMemberC2SPacket.class, AssignSquadMemberC2SPacket::encode,
				AssignSquadMemberC2SPacket::decode, AssignSquadMemberC2SPacket::handle);
		this.elements.addNetworkMessage(ReleaseSquadMemberC2SPacket.class, ReleaseSquadMemberC2SPacket::encode,
				ReleaseSquadMemberC2SPacket::decode, ReleaseSquadMemberC2SPacket::handle);
		this.elements.addNetworkMessage(ToggleSquadDeployC2SPacket.class, ToggleSquadDeployC2SPacket::encode,
				ToggleSquadDeployC2SPacket::decode, ToggleSquadDeployC2SPacket::handle);
		this.elements.addNetworkMessage(ReportJoninLeadershipC2SPacket.class, ReportJoninLeadershipC2SPacket::encode,
				ReportJoninLeadershipC2SPacket::decode, ReportJoninLeadershipC2SPacket::handle);
		this.elements.addNetworkMessage(StartMissionC2SPacket.class, StartMissionC2SPacket::encode,
				StartMissionC2SPacket::decode, StartMissionC2SPacket::handle);
		this.elements.addNetworkMessage(ClaimMissionC2SPacket.class, ClaimMissionC2SPacket::encode,
				ClaimMissionC2SPacket::decode, ClaimMissionC2SPacket::handle);
		this.elements.addNetworkMessage(AbandonMissionC2SPacket.class, AbandonMissionC2SPacket::encode,
				AbandonMissionC2SPacket::decode, AbandonMissionC2SPacket::handle);
		this.elements.addNetworkMessage(TrackMissionC2SPacket.class, TrackMissionC2SPacket::encode,
				TrackMissionC2SPacket::decode, TrackMissionC2SPacket::handle);
		this.elements.addNetworkMessage(ActivateXpBoostC2SPacket.class, ActivateXpBoostC2SPacket::encode,
				ActivateXpBoostC2SPacket::decode, ActivateXpBoostC2SPacket::handle);
		this.elements.addNetworkMessage(PvpArenaQueueC2SPacket.class, PvpArenaQueueC2SPacket::encode,
				PvpArenaQueueC2SPacket::decode, PvpArenaQueueC2SPacket::handle);
		this.elements.addNetworkMessage(PvpArenaTimerS2CPacket.class, PvpArenaTimerS2CPacket::encode,
				PvpArenaTimerS2CPacket::decode, PvpArenaTimerS2CPacket::handle);
		this.elements.addNetworkMessage(PartyActionC2SPacket.class, PartyActionC2SPacket::encode,
				PartyActionC2SPacket::decode, PartyActionC2SPacket::handle);
		this.elements.addNetworkMessage(RollStarterNatureC2SPacket.class, RollStarterNatureC2SPacket::encode,
				RollStarterNatureC2SPacket::decode, RollStarterNatureC2SPacket::handle);
		this.elements.addNetworkMessage(BuyCcProductC2SPacket.class, BuyCcProductC2SPacket::encode,
				BuyCcProductC2SPacket::decode, BuyCcProductC2SPacket::handle);
		this.elements.addNetworkMessage(RollClanC2SPacket.class, RollClanC2SPacket::encode, RollClanC2SPacket::decode,
				RollClanC2SPacket::handle);
		this.elements.addNetworkMessage(RollLegendaryWeaponC2SPacket.class, RollLegendaryWeaponC2SPacket::encode,
				RollLegendaryWeaponC2SPacket::decode, RollLegendaryWeaponC2SPacket::handle);
		this.elements.addNetworkMessage(IdentifyDnaC2SPacket.class, IdentifyDnaC2SPacket::encode,
				IdentifyDnaC2SPacket::decode, IdentifyDnaC2SPacket::handle);
		this.elements.addNetworkMessage(InjectDnaC2SPacket.class, InjectDnaC2SPacket::encode,
				InjectDnaC2SPacket::decode, InjectDnaC2SPacket::handle);
		this.elements.addNetworkMessage(RecombineDnaC2SPacket.class, RecombineDnaC2SPacket::encode,
				RecombineDnaC2SPacket::decode, RecombineDnaC2SPacket::handle);
		this.elements.addNetworkMessage(FastTravelC2SPacket.class, FastTravelC2SPacket::encode,
				FastTravelC2SPacket::decode, FastTravelC2SPacket::handle);
		this.elements.addNetworkMessage(ShinobiRollRevealS2CPacket.class, ShinobiRollRevealS2CPacket::encode,
				ShinobiRollRevealS2CPacket::decode, ShinobiRollRevealS2CPacket::handle);
		this.elements.addNetworkMessage(ClaimClanBatchCardC2SPacket.class, ClaimClanBatchCardC2SPacket::encode,
				ClaimClanBatchCardC2SPacket::decode, ClaimClanBatchCardC2SPacket::handle);
		this.elements.addNetworkMessage(ClaimSwordBatchCardC2SPacket.class, ClaimSwordBatchCardC2SPacket::encode,
				ClaimSwordBatchCardC2SPacket::decode, ClaimSwordBatchCardC2SPacket::handle);
		this.elements.addNetworkMessage(DiscordActionC2SPacket.class, DiscordActionC2SPacket::encode,
				DiscordActionC2SPacket::decode, DiscordActionC2SPacket::handle);
		this.elements.addNetworkMessage(DiscordLinkUrlS2CPacket.class, DiscordLinkUrlS2CPacket::encode,
				DiscordLinkUrlS2CPacket::decode, DiscordLinkUrlS2CPacket::handle);
		// From here on, each call passes an explicit number ahead of the class: 92, 110 to 113,
		// and 133 to 135. Every number in this run is different. The earlier calls pass no number
		// and leave that choice to addNetworkMessage.
		this.elements.addNetworkMessage(92, VillageMissionProgressS2CPacket.class,
				VillageMissionProgressS2CPacket::encode, VillageMissionProgressS2CPacket::decode,
				VillageMissionProgressS2CPacket::handle);
		// From this call on, a NetworkDirection is passed as well: PLAY_TO_SERVER for the C2S
		// classes and PLAY_TO_CLIENT for the S2C ones. The direction matches which side runs each
		// handler.
		this.elements.addNetworkMessage(110, BossDropActionC2SPacket.class, BossDropActionC2SPacket::encode,
				BossDropActionC2SPacket::decode, BossDropActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(111, BossDropStateS2CPacket.class, BossDropStateS2CPacket::encode,
				BossDropStateS2CPacket::decode, BossDropStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(112, TailedBeastCloakStateS2CPacket.class,
				TailedBeastCloakStateS2CPacket::encode, TailedBeastCloakStateS2CPacket::decode,
				TailedBeastCloakStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(113, SelectTailedBeastC2SPacket.class,
				SelectTailedBeastC2SPacket::encode, SelectTailedBeastC2SPacket::decode,
				SelectTailedBeastC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(133, VillageMissionTurnInC2SPacket.class,
				VillageMissionTurnInC2SPacket::encode, VillageMissionTurnInC2SPacket::decode,
				VillageMissionTurnInC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(134, RollSageModeC2SPacket.class,
				RollSageModeC2SPacket::encode, RollSageModeC2SPacket::decode,
				RollSageModeC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(135, ClaimSageModeBatchCardC2SPacket.class,
				ClaimSageModeBatchCardC2SPacket::encode, ClaimSageModeBatchCardC2SPacket::decode,
				ClaimSageModeBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * A request with no fields; the message id alone says that the sender wants the Iruka fight to
	 * begin.
	 */
	public static class StartIrukaFightC2SPacket {
		public StartIrukaFightC2SPacket() {
		}

		/**
		 * Reads nothing, because encode writes nothing. If a field is ever added, it must be read
		 * here in the same order encode writes it.
		 */
		public StartIrukaFightC2SPacket(PacketBuffer buffer) {
		}

		/**
		 * Intentionally empty: the payload has zero bytes, and the whole meaning of the message is
		 * carried by its registered type.
		 */
		public static void encode(StartIrukaFightC2SPacket message, PacketBuffer buffer) {
		}

		public static StartIrukaFightC2SPacket decode(PacketBuffer buffer) {
			// The packet is built before the trailing-byte check, so the check sees the buffer
			// after everything the constructor consumed. With no fields, the check runs on the
			// buffer exactly as it arrived.
			StartIrukaFightC2SPacket packet = new StartIrukaFightC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Iruka fight packet");
			return packet;
		}

		/**
		 * Handlers are called by Forge's networking layer, not on the server's main thread, so
		 * game logic must not run here directly.
		 */
		public static void handle(StartIrukaFightC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// enqueueWork defers the lambda to the main server thread, where it is safe to change
			// players and the world. requireSender is called inside the lambda, so the sender is
			// resolved when the queued work runs, not when the packet arrives.
			context.enqueueWork(() -> GeninExamStorySystem.startIrukaFight(requireSender(context, "Start Iruka fight")));
			// Marks the packet handled straight away, before the queued work has run. The flag
			// therefore does not reflect whether the fight actually started.
			context.setPacketHandled(true);
		}
	}

	/**
	 * The same empty-request shape as the Iruka packet, used for the Forest of Death step of the
	 * Chunin flow.
	 */
	public static class StartForestOfDeathC2SPacket {
		public StartForestOfDeathC2SPacket() {
		}

		/**
		 * No fields to read, which keeps the buffer position where decode found it.
		 */
		public StartForestOfDeathC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartForestOfDeathC2SPacket message, PacketBuffer buffer) {
		}

		public static StartForestOfDeathC2SPacket decode(PacketBuffer buffer) {
			// The same build-then-check order as the other request packets. Only the label string
			// passed to requireNoTrailingBytes differs between them.
			StartForestOfDeathC2SPacket packet = new StartForestOfDeathC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Forest of Death packet");
			return packet;
		}

		/**
		 * Routes to ChuninExamStorySystem, while the Iruka packet routes to GeninExamStorySystem.
		 * The handler adds no checks of its own beyond resolving the sender.
		 */
		public static void handle(StartForestOfDeathC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Sender lookup and the story call run together on the server thread, so any rules
			// about whether the player may start this step sit in startForestOfDeath, not here.
			context.enqueueWork(() -> ChuninExamStorySystem.startForestOfDeath(requireSender(context, "Start Forest of Death")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * An empty request that starts the rescue part of the Jonin trial.
	 */
	public static class StartJoninRescueC2SPacket {
		public StartJoninRescueC2SPacket() {
		}

		public StartJoninRescueC2SPacket(PacketBuffer buffer) {
		}

		/**
		 * Writes nothing; decode must read nothing in return for the two sides to stay in step.
		 */
		public static void encode(StartJoninRescueC2SPacket message, PacketBuffer buffer) {
		}

		public static StartJoninRescueC2SPacket decode(PacketBuffer buffer) {
			// As with the other empty packets, any byte after construction is extra, because the
			// constructor consumes nothing.
			StartJoninRescueC2SPacket packet = new StartJoninRescueC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin rescue packet");
			return packet;
		}

		/**
		 * Follows the same enqueue-then-mark pattern as the other handlers, so the packet counts
		 * as handled even if startRescue declines the request.
		 */
		public static void handle(StartJoninRescueC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The label passed to requireSender names the action, separately from the packet label
			// used in decode.
			context.enqueueWork(() -> JoninTrialStorySystem.startRescue(requireSender(context, "Start Jonin rescue")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * An empty request asking the server to roll the sender's starter nature. The outcome is
	 * decided entirely on the server by ShinobiRollService.
	 */
	public static class RollStarterNatureC2SPacket {
		public RollStarterNatureC2SPacket() {
		}

		/**
		 * Consumes no bytes, matching the empty encode.
		 */
		public RollStarterNatureC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(RollStarterNatureC2SPacket message, PacketBuffer buffer) {
		}

		public static RollStarterNatureC2SPacket decode(PacketBuffer buffer) {
			// Validation happens in decode, before handle sees the packet.
			RollStarterNatureC2SPacket packet = new RollStarterNatureC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Roll starter nature packet");
			return packet;
		}

		/**
		 * Same threading as the story packets. Only the body of the queued work is written as a
		 * block, not as a single expression.
		 */
		public static void handle(RollStarterNatureC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// The player is resolved into a local first and then passed on. Both steps run on
				// the server thread inside the queued work.
				ServerPlayerEntity player = requireSender(context, "Roll starter nature");
				ShinobiRollService.rollStarterNature(player);
			});
			// Set outside the queued block, so it runs as soon as the work is queued and never
			// waits for the roll to finish.
			context.setPacketHandled(true);
		}
	}

}
