package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncTracker;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * Mod element that registers the menu, combat, story, squad, mission, roll and reward network
 * messages in its constructor. It also defines three story-start packets that carry no payload.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Client request to start the Iruka fight. It has no fields, so the packet's arrival is the
	 * whole message.
	 */
	public static class StartIrukaFightC2SPacket {
		/**
		 * Used by the sending side. It is empty because nothing needs to be written.
		 */
		public StartIrukaFightC2SPacket() {
		}

		/**
		 * Decode-side constructor. It reads nothing from the buffer, so the buffer position stays
		 * where it was when decode began.
		 */
		public StartIrukaFightC2SPacket(PacketBuffer buffer) {
		}

		/**
		 * Writes no bytes. If a field is ever added, this method, the buffer constructor and the
		 * trailing-byte check must all change together.
		 */
		public static void encode(StartIrukaFightC2SPacket message, PacketBuffer buffer) {
		}

		/**
		 * Builds the packet first and then checks the buffer. Any bytes still in the buffer are
		 * handed to requireNoTrailingBytes, with a label naming this packet.
		 */
		public static StartIrukaFightC2SPacket decode(PacketBuffer buffer) {
			StartIrukaFightC2SPacket packet = new StartIrukaFightC2SPacket(buffer);
			// With an empty payload, every byte that arrives counts as trailing, so this check
			// covers the whole message.
			requireNoTrailingBytes(buffer, "Start Iruka fight packet");
			return packet;
		}

		/**
		 * Schedules the story call through enqueueWork instead of calling it on the network
		 * thread. The story system runs from the queued work, not from this method.
		 */
		public static void handle(StartIrukaFightC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is looked up inside the lambda, so requireSender runs when the queued
			// work executes, not when the packet is received. The player who sent the packet is
			// the one passed to startIrukaFight.
			context.enqueueWork(
					() -> GeninExamStorySystem.startIrukaFight(requireSender(context, "Start Iruka fight")));
			// Marked handled as soon as the work is queued. This happens before the fight actually
			// starts, so it does not report whether startIrukaFight succeeded.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Client request to start the Forest of Death. It has the same empty layout and handling as
	 * the Iruka packet.
	 */
	public static class StartForestOfDeathC2SPacket {
		public StartForestOfDeathC2SPacket() {
		}

		public StartForestOfDeathC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartForestOfDeathC2SPacket message, PacketBuffer buffer) {
		}

		/**
		 * Any byte in the buffer is trailing here as well, because the payload is empty.
		 */
		public static StartForestOfDeathC2SPacket decode(PacketBuffer buffer) {
			StartForestOfDeathC2SPacket packet = new StartForestOfDeathC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Forest of Death packet");
			return packet;
		}

		/**
		 * Runs ChuninExamStorySystem.startForestOfDeath for the sender through the work queue. The
		 * packet is marked handled right after the work is queued.
		 */
		public static void handle(StartForestOfDeathC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(
					() -> ChuninExamStorySystem.startForestOfDeath(requireSender(context, "Start Forest of Death")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Client request to start the Jonin rescue. It has the same empty layout and handling as the
	 * other two story-start packets.
	 */
	public static class StartJoninRescueC2SPacket {
		public StartJoninRescueC2SPacket() {
		}

		public StartJoninRescueC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartJoninRescueC2SPacket message, PacketBuffer buffer) {
		}

		/**
		 * Any byte in the buffer is trailing here as well, because the payload is empty.
		 */
		public static StartJoninRescueC2SPacket decode(PacketBuffer buffer) {
			StartJoninRescueC2SPacket packet = new StartJoninRescueC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin rescue packet");
			return packet;
		}

		/**
		 * Runs JoninTrialStorySystem.startRescue for the sender through the work queue. The packet
		 * is marked handled right after the work is queued.
		 */
		public static void handle(StartJoninRescueC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.startRescue(requireSender(context, "Start Jonin rescue")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * The client handler is named by a string, not imported. This keeps the client handler type
	 * out of this class's compile-time references. Renaming or moving that class means updating
	 * this string by hand.
	 */
	private static final String CLIENT_PACKET_HANDLER = "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler";
	/**
	 * Length limits follow. Each is a character or byte count named for the field it caps.
	 */
	private static final int PACKET_ID_MAX_LENGTH = 128;
	private static final int SHORT_LABEL_MAX_LENGTH = 64;
	private static final int DISCORD_LINK_URL_MAX_LENGTH = 2048;
	private static final int BOSS_DROP_ACTION_MAX_LENGTH = 48;
	private static final int BOSS_DROP_PAYLOAD_MAX_KEYS = 16;
	/**
	 * 16 * 1024 = 16384 bytes.
	 */
	private static final int BOSS_DROP_PAYLOAD_MAX_BYTES = 16 * 1024;
	private static final int ENGAGEMENT_REWARD_ENTITLEMENT_ID_MAX_LENGTH = 128;
	/**
	 * 128 * 1024 = 131072 bytes, eight times the boss-drop payload cap.
	 */
	private static final int ENGAGEMENT_REWARD_STATE_MAX_BYTES = 128 * 1024;
	/**
	 * Tick count used to space out squad commands. At the standard 20 ticks per second, 4 ticks is
	 * 0.2 seconds.
	 */
	private static final int SQUAD_COMMAND_THROTTLE_TICKS = 4;
	/**
	 * Key strings for the last squad command's tick and value. Changing either string means values
	 * stored under the old key are no longer found under the new one.
	 */
	private static final String LAST_SQUAD_COMMAND_TICK_KEY = "iceeramen_last_squad_command_tick";
	private static final String LAST_SQUAD_COMMAND_VALUE_KEY = "iceeramen_last_squad_command_value";
	/**
	 * A single static tracker, shared by every instance of this class. Its state is not per
	 * instance.
	 */
	private static final SquadHudSyncTracker SQUAD_HUD_SYNC = new SquadHudSyncTracker();
	public IceeMenuNetwork(IceeramenModElements elements) {
		super(elements, 10001);
		// Every message is registered here with its class, encode, decode, handle and direction.
		// Classes named C2S are always registered PLAY_TO_SERVER and classes named S2C
		// PLAY_TO_CLIENT. Keep that pairing when adding a message.
		this.elements.addNetworkMessage(IceeMenuOpenRequestC2SPacket.class, IceeMenuOpenRequestC2SPacket::encode,
				IceeMenuOpenRequestC2SPacket::decode, IceeMenuOpenRequestC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(IceeMenuSnapshotS2CPacket.class, IceeMenuSnapshotS2CPacket::encode,
				IceeMenuSnapshotS2CPacket::decode, IceeMenuSnapshotS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(SquadHudHealthS2CPacket.class, SquadHudHealthS2CPacket::encode,
				SquadHudHealthS2CPacket::decode, SquadHudHealthS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(DropNotificationS2CPacket.class, DropNotificationS2CPacket::encode,
				DropNotificationS2CPacket::decode, DropNotificationS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(DamageFeedbackS2CPacket.class, DamageFeedbackS2CPacket::encode,
				DamageFeedbackS2CPacket::decode, DamageFeedbackS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(RockArmorVisualS2CPacket.class, RockArmorVisualS2CPacket::encode,
				RockArmorVisualS2CPacket::decode, RockArmorVisualS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(StatusVisualS2CPacket.class, StatusVisualS2CPacket::encode,
				StatusVisualS2CPacket::decode, StatusVisualS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Some registrations pass a numeric id as the first argument and others do not. Those
		// numbers are written in by hand, so check a new one against every number already used
		// here.
		this.elements.addNetworkMessage(139, TenseiganOrbStateS2CPacket.class, TenseiganOrbStateS2CPacket::encode,
				TenseiganOrbStateS2CPacket::decode, TenseiganOrbStateS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		// Appearance travels in both directions through two separate classes: the C2S one under
		// 176 and the S2C one under 177.
		this.elements.addNetworkMessage(176, TenseiganAppearanceC2SPacket.class,
				TenseiganAppearanceC2SPacket::encode, TenseiganAppearanceC2SPacket::decode,
				TenseiganAppearanceC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(177, TenseiganAppearanceS2CPacket.class,
				TenseiganAppearanceS2CPacket::encode, TenseiganAppearanceS2CPacket::decode,
				TenseiganAppearanceS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(AssignCombatSlotC2SPacket.class, AssignCombatSlotC2SPacket::encode,
				AssignCombatSlotC2SPacket::decode, AssignCombatSlotC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ClearCombatSlotC2SPacket.class, ClearCombatSlotC2SPacket::encode,
				ClearCombatSlotC2SPacket::decode, ClearCombatSlotC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ToggleCombatModeC2SPacket.class, ToggleCombatModeC2SPacket::encode,
				ToggleCombatModeC2SPacket::decode, ToggleCombatModeC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(CombatModeStateS2CPacket.class, CombatModeStateS2CPacket::encode,
				CombatModeStateS2CPacket::decode, CombatModeStateS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(CombatSlotsStateS2CPacket.class, CombatSlotsStateS2CPacket::encode,
				CombatSlotsStateS2CPacket::decode, CombatSlotsStateS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(CombatSlotMutationResultS2CPacket.class,
				CombatSlotMutationResultS2CPacket::encode, CombatSlotMutationResultS2CPacket::decode,
				CombatSlotMutationResultS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(UseCombatSlotC2SPacket.class, UseCombatSlotC2SPacket::encode,
				UseCombatSlotC2SPacket::decode, UseCombatSlotC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(CombatSlotKeyStateC2SPacket.class, CombatSlotKeyStateC2SPacket::encode,
				CombatSlotKeyStateC2SPacket::decode, CombatSlotKeyStateC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(165, DeepForestCastResultS2CPacket.class,
				DeepForestCastResultS2CPacket::encode, DeepForestCastResultS2CPacket::decode,
				DeepForestCastResultS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(CombatSlotCooldownS2CPacket.class, CombatSlotCooldownS2CPacket::encode,
				CombatSlotCooldownS2CPacket::decode, CombatSlotCooldownS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(JutsuBurnoutStateS2CPacket.class, JutsuBurnoutStateS2CPacket::encode,
				JutsuBurnoutStateS2CPacket::decode, JutsuBurnoutStateS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(CombatSlotAnimationS2CPacket.class, CombatSlotAnimationS2CPacket::encode,
				CombatSlotAnimationS2CPacket::decode, CombatSlotAnimationS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(ScorchCountdownS2CPacket.class, ScorchCountdownS2CPacket::encode,
				ScorchCountdownS2CPacket::decode, ScorchCountdownS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(ConfirmBuildStatsC2SPacket.class, ConfirmBuildStatsC2SPacket::encode,
				ConfirmBuildStatsC2SPacket::decode, ConfirmBuildStatsC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RequestBuildResetC2SPacket.class, RequestBuildResetC2SPacket::encode,
				RequestBuildResetC2SPacket::decode, RequestBuildResetC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(UnlockJutsuTreeNodeC2SPacket.class, UnlockJutsuTreeNodeC2SPacket::encode,
				UnlockJutsuTreeNodeC2SPacket::decode, UnlockJutsuTreeNodeC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(SubmitGeninQuizC2SPacket.class, SubmitGeninQuizC2SPacket::encode,
				SubmitGeninQuizC2SPacket::decode, SubmitGeninQuizC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(TurnInGeninTokensC2SPacket.class, TurnInGeninTokensC2SPacket::encode,
				TurnInGeninTokensC2SPacket::decode, TurnInGeninTokensC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		// The three story-start packets defined above are registered among the other story
		// messages.
		this.elements.addNetworkMessage(StartIrukaFightC2SPacket.class, StartIrukaFightC2SPacket::encode,
				StartIrukaFightC2SPacket::decode, StartIrukaFightC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartChuninWrittenTestC2SPacket.class, StartChuninWrittenTestC2SPacket::encode, StartChuninWrittenTestC2SPacket::decode, StartChuninWrittenTestC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(SubmitChuninWrittenTestC2SPacket.class, SubmitChuninWrittenTestC2SPacket::encode, SubmitChuninWrittenTestC2SPacket::decode, SubmitChuninWrittenTestC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartForestOfDeathC2SPacket.class, StartForestOfDeathC2SPacket::encode,
				StartForestOfDeathC2SPacket::decode, StartForestOfDeathC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(CompleteForestOfDeathC2SPacket.class,
				CompleteForestOfDeathC2SPacket::encode, CompleteForestOfDeathC2SPacket::decode,
				CompleteForestOfDeathC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartChuninFinalBossC2SPacket.class, StartChuninFinalBossC2SPacket::encode, StartChuninFinalBossC2SPacket::decode, StartChuninFinalBossC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartJoninInvestigationC2SPacket.class,
				StartJoninInvestigationC2SPacket::encode, StartJoninInvestigationC2SPacket::decode,
				StartJoninInvestigationC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(SearchJoninInvestigationC2SPacket.class,
				SearchJoninInvestigationC2SPacket::encode, SearchJoninInvestigationC2SPacket::decode,
				SearchJoninInvestigationC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartJoninRescueC2SPacket.class, StartJoninRescueC2SPacket::encode,
				StartJoninRescueC2SPacket::decode, StartJoninRescueC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartJoninEliteHuntC2SPacket.class, StartJoninEliteHuntC2SPacket::encode, StartJoninEliteHuntC2SPacket::decode, StartJoninEliteHuntC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(CompleteJoninEliteHuntC2SPacket.class, CompleteJoninEliteHuntC2SPacket::encode, CompleteJoninEliteHuntC2SPacket::decode, CompleteJoninEliteHuntC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartJoninLeadershipTrialC2SPacket.class,
				StartJoninLeadershipTrialC2SPacket::encode, StartJoninLeadershipTrialC2SPacket::decode,
				StartJoninLeadershipTrialC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(JoninSquadCommandC2SPacket.class,
				JoninSquadCommandC2SPacket::encode, JoninSquadCommandC2SPacket::decode,
				JoninSquadCommandC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RerollSquadCandidatesC2SPacket.class,
				RerollSquadCandidatesC2SPacket::encode, RerollSquadCandidatesC2SPacket::decode,
				RerollSquadCandidatesC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RecruitSquadMemberC2SPacket.class, RecruitSquadMemberC2SPacket::encode,
				RecruitSquadMemberC2SPacket::decode, RecruitSquadMemberC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ReplaceSquadMemberC2SPacket.class, ReplaceSquadMemberC2SPacket::encode,
				ReplaceSquadMemberC2SPacket::decode, ReplaceSquadMemberC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(DismissSquadMemberC2SPacket.class, DismissSquadMemberC2SPacket::encode,
				DismissSquadMemberC2SPacket::decode, DismissSquadMemberC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(AssignSquadMemberC2SPacket.class, AssignSquadMemberC2SPacket::encode,
				AssignSquadMemberC2SPacket::decode, AssignSquadMemberC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ReleaseSquadMemberC2SPacket.class, ReleaseSquadMemberC2SPacket::encode,
				ReleaseSquadMemberC2SPacket::decode, ReleaseSquadMemberC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ToggleSquadDeployC2SPacket.class, ToggleSquadDeployC2SPacket::encode,
				ToggleSquadDeployC2SPacket::decode, ToggleSquadDeployC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ReportJoninLeadershipC2SPacket.class,
				ReportJoninLeadershipC2SPacket::encode, ReportJoninLeadershipC2SPacket::decode,
				ReportJoninLeadershipC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(StartMissionC2SPacket.class, StartMissionC2SPacket::encode,
				StartMissionC2SPacket::decode, StartMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ClaimMissionC2SPacket.class, ClaimMissionC2SPacket::encode,
				ClaimMissionC2SPacket::decode, ClaimMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(AbandonMissionC2SPacket.class, AbandonMissionC2SPacket::encode,
				AbandonMissionC2SPacket::decode, AbandonMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(TrackMissionC2SPacket.class, TrackMissionC2SPacket::encode,
				TrackMissionC2SPacket::decode, TrackMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ActivateXpBoostC2SPacket.class, ActivateXpBoostC2SPacket::encode,
				ActivateXpBoostC2SPacket::decode, ActivateXpBoostC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// The explicit ids in this constructor are 92, 110–113, 133–135, 139, 143, 146, 147, 149,
		// 151, 153–155, 165, 167, 176, 177, 190, 191, 193–197 and 202. None of them repeats.
		this.elements.addNetworkMessage(197, ClaimRewardStashC2SPacket.class, ClaimRewardStashC2SPacket::encode, ClaimRewardStashC2SPacket::decode, ClaimRewardStashC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(PvpArenaQueueC2SPacket.class, PvpArenaQueueC2SPacket::encode,
				PvpArenaQueueC2SPacket::decode, PvpArenaQueueC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(PvpArenaTimerS2CPacket.class, PvpArenaTimerS2CPacket::encode,
				PvpArenaTimerS2CPacket::decode, PvpArenaTimerS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(PartyActionC2SPacket.class, PartyActionC2SPacket::encode,
				PartyActionC2SPacket::decode, PartyActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RollStarterNatureC2SPacket.class, RollStarterNatureC2SPacket::encode,
				RollStarterNatureC2SPacket::decode, RollStarterNatureC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(BuyCcProductC2SPacket.class, BuyCcProductC2SPacket::encode,
				BuyCcProductC2SPacket::decode, BuyCcProductC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RollClanC2SPacket.class, RollClanC2SPacket::encode,
				RollClanC2SPacket::decode, RollClanC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RollLegendaryWeaponC2SPacket.class, RollLegendaryWeaponC2SPacket::encode,
				RollLegendaryWeaponC2SPacket::decode, RollLegendaryWeaponC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(IdentifyDnaC2SPacket.class, IdentifyDnaC2SPacket::encode,
				IdentifyDnaC2SPacket::decode, IdentifyDnaC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(InjectDnaC2SPacket.class, InjectDnaC2SPacket::encode,
				InjectDnaC2SPacket::decode, InjectDnaC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RecombineDnaC2SPacket.class, RecombineDnaC2SPacket::encode,
				RecombineDnaC2SPacket::decode, RecombineDnaC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(FastTravelC2SPacket.class, FastTravelC2SPacket::encode,
				FastTravelC2SPacket::decode, FastTravelC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ShinobiRollRevealS2CPacket.class, ShinobiRollRevealS2CPacket::encode, ShinobiRollRevealS2CPacket::decode, ShinobiRollRevealS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(ClaimClanBatchCardC2SPacket.class, ClaimClanBatchCardC2SPacket::encode, ClaimClanBatchCardC2SPacket::decode, ClaimClanBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ClaimSwordBatchCardC2SPacket.class, ClaimSwordBatchCardC2SPacket::encode, ClaimSwordBatchCardC2SPacket::decode, ClaimSwordBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(DiscordActionC2SPacket.class, DiscordActionC2SPacket::encode,
				DiscordActionC2SPacket::decode, DiscordActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(DiscordLinkUrlS2CPacket.class, DiscordLinkUrlS2CPacket::encode,
				DiscordLinkUrlS2CPacket::decode, DiscordLinkUrlS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Explicit ids are not listed in ascending order. This one, 92, comes after registrations
		// that use higher numbers such as 139, 165, 176 and 197.
		this.elements.addNetworkMessage(92, VillageMissionProgressS2CPacket.class,
				VillageMissionProgressS2CPacket::encode, VillageMissionProgressS2CPacket::decode,
				VillageMissionProgressS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(110, BossDropActionC2SPacket.class, BossDropActionC2SPacket::encode,
				BossDropActionC2SPacket::decode, BossDropActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Boss-drop action (110) and state (111) take consecutive ids, one for each direction.
		this.elements.addNetworkMessage(111, BossDropStateS2CPacket.class, BossDropStateS2CPacket::encode,
				BossDropStateS2CPacket::decode, BossDropStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(153, EngagementRewardActionC2SPacket.class, EngagementRewardActionC2SPacket::encode,
				EngagementRewardActionC2SPacket::decode, EngagementRewardActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Engagement-reward action (153) and state (154) take consecutive ids, one for each
		// direction.
		this.elements.addNetworkMessage(154, EngagementRewardStateS2CPacket.class, EngagementRewardStateS2CPacket::encode,
				EngagementRewardStateS2CPacket::decode, EngagementRewardStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(112, TailedBeastCloakStateS2CPacket.class, TailedBeastCloakStateS2CPacket::encode,
				TailedBeastCloakStateS2CPacket::decode, TailedBeastCloakStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(113, SelectTailedBeastC2SPacket.class, SelectTailedBeastC2SPacket::encode,
				SelectTailedBeastC2SPacket::decode, SelectTailedBeastC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(133, VillageMissionTurnInC2SPacket.class,
				VillageMissionTurnInC2SPacket::encode, VillageMissionTurnInC2SPacket::decode,
				VillageMissionTurnInC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(134, RollSageModeC2SPacket.class, RollSageModeC2SPacket::encode,
				RollSageModeC2SPacket::decode, RollSageModeC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(135, ClaimSageModeBatchCardC2SPacket.class,
				ClaimSageModeBatchCardC2SPacket::encode, ClaimSageModeBatchCardC2SPacket::decode,
				ClaimSageModeBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(143, CycleCombatHotbarC2SPacket.class, CycleCombatHotbarC2SPacket::encode,
				CycleCombatHotbarC2SPacket::decode, CycleCombatHotbarC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(146, HubSessionControlC2SPacket.class, HubSessionControlC2SPacket::encode, HubSessionControlC2SPacket::decode, HubSessionControlC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(147, PvpArenaStateS2CPacket.class, PvpArenaStateS2CPacket::encode, PvpArenaStateS2CPacket::decode, PvpArenaStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(149, SquadHudStateS2CPacket.class, SquadHudStateS2CPacket::encode,
				SquadHudStateS2CPacket::decode, SquadHudStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(151, PvpArenaMissionsS2CPacket.class, PvpArenaMissionsS2CPacket::encode,
				PvpArenaMissionsS2CPacket::decode, PvpArenaMissionsS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(155, StoreColorRerollC2SPacket.class,
				StoreColorRerollC2SPacket::encode, StoreColorRerollC2SPacket::decode,
				StoreColorRerollC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(167, RerollMissionC2SPacket.class, RerollMissionC2SPacket::encode,
				RerollMissionC2SPacket::decode, RerollMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Each roll message is followed by its claim message on the next id: outfit batch 190/191,
		// story seal 193/194 and the Halloween weapon batch 195/196.
		this.elements.addNetworkMessage(190, RollOutfitBatchC2SPacket.class,
				RollOutfitBatchC2SPacket::encode, RollOutfitBatchC2SPacket::decode,
				RollOutfitBatchC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(191, ClaimOutfitBatchCardC2SPacket.class,
				ClaimOutfitBatchCardC2SPacket::encode, ClaimOutfitBatchCardC2SPacket::decode,
				ClaimOutfitBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(193, RollStorySealC2SPacket.class, RollStorySealC2SPacket::encode,
				RollStorySealC2SPacket::decode, RollStorySealC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(194, ClaimStorySealCardC2SPacket.class,
				ClaimStorySealCardC2SPacket::encode, ClaimStorySealCardC2SPacket::decode,
				ClaimStorySealCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(195, RollHalloweenWeaponBatchC2SPacket.class,
				RollHalloweenWeaponBatchC2SPacket::encode, RollHalloweenWeaponBatchC2SPacket::decode,
				RollHalloweenWeaponBatchC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(196, ClaimHalloweenWeaponBatchCardC2SPacket.class,
				ClaimHalloweenWeaponBatchCardC2SPacket::encode, ClaimHalloweenWeaponBatchCardC2SPacket::decode,
				ClaimHalloweenWeaponBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Last registration in the list. At 202, it uses the highest explicit id in this
		// constructor.
		this.elements.addNetworkMessage(202, BuildSlotActionC2SPacket.class, BuildSlotActionC2SPacket::encode,
				BuildSlotActionC2SPacket::decode, BuildSlotActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

}
