/*
 * Defines the mod's menu and gameplay network channel. The constructor registers each
 * client-to-server request and server-to-client update as an encode, decode and handle triple, and
 * the static send helpers validate arguments, build a message and address it to one player, to an
 * entity's trackers or to the server. Most decoders rebuild a message through the same validating
 * constructors the senders use and then reject leftover bytes, so malformed input throws before
 * game state is touched. Server handlers queue work with enqueueWork, resolve the sender, often
 * pass it through an economy admission gate, call the owning game system and then usually request
 * a menu snapshot. Client handlers copy their fields and pass them, by class and method name, to
 * ClientOnlyExecutor. Shared state is limited to the static squad HUD tracker and the squad
 * command throttle keys kept in each player's persistent data.
 */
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
import java.util.UUID;
import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TenseiganTruthSeekingOrbSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.fml.network.PacketDistributor;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.systems.integration.discord.DiscordAction;
import net.mcreator.iceeramen.systems.integration.discord.DiscordActionResult;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.util.text.StringTextComponent;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;

/**
 * Everything below is static helpers or nested message classes; the one instance exists so its
 * constructor can run the registrations on the elements object it receives.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Zero-field request asking the server to start the Iruka fight for the sender. The wire form
	 * is empty, so the only decode check is that nothing at all was sent.
	 */
	public static class StartIrukaFightC2SPacket {
		public StartIrukaFightC2SPacket() {
		}

		public StartIrukaFightC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartIrukaFightC2SPacket message, PacketBuffer buffer) {
		}

		public static StartIrukaFightC2SPacket decode(PacketBuffer buffer) {
			StartIrukaFightC2SPacket packet = new StartIrukaFightC2SPacket(buffer);
			// The buffer constructor reads nothing, so any byte present in the payload remains
			// unread and makes this call throw IllegalStateException, naming the count of extra
			// bytes.
			requireNoTrailingBytes(buffer, "Start Iruka fight packet");
			return packet;
		}

		public static void handle(StartIrukaFightC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// requireSender runs inside the queued task, not on the network thread, so a missing
			// sender makes the task throw on the main thread instead of failing here.
			context.enqueueWork(
					() -> GeninExamStorySystem.startIrukaFight(requireSender(context, "Start Iruka fight")));
			// The packet is marked handled right after queueing; what the queued story call does
			// later has no effect on this flag.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Same empty-payload pattern as the Iruka request, routed to
	 * ChuninExamStorySystem.startForestOfDeath for the sending player.
	 */
	public static class StartForestOfDeathC2SPacket {
		public StartForestOfDeathC2SPacket() {
		}

		public StartForestOfDeathC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartForestOfDeathC2SPacket message, PacketBuffer buffer) {
		}

		public static StartForestOfDeathC2SPacket decode(PacketBuffer buffer) {
			StartForestOfDeathC2SPacket packet = new StartForestOfDeathC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Forest of Death packet");
			return packet;
		}

		public static void handle(StartForestOfDeathC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// As with the other story requests, no admission gate is applied; whether the Forest
			// of Death may start is decided entirely inside ChuninExamStorySystem.
			context.enqueueWork(
					() -> ChuninExamStorySystem.startForestOfDeath(requireSender(context, "Start Forest of Death")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request that starts the Jonin rescue step; it shares the zero-byte decode rule of the
	 * other story start packets.
	 */
	public static class StartJoninRescueC2SPacket {
		public StartJoninRescueC2SPacket() {
		}

		public StartJoninRescueC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartJoninRescueC2SPacket message, PacketBuffer buffer) {
		}

		public static StartJoninRescueC2SPacket decode(PacketBuffer buffer) {
			StartJoninRescueC2SPacket packet = new StartJoninRescueC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin rescue packet");
			return packet;
		}

		public static void handle(StartJoninRescueC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is resolved and passed straight to JoninTrialStorySystem.startRescue with
			// no extra checks in this class.
			context.enqueueWork(() -> JoninTrialStorySystem.startRescue(requireSender(context, "Start Jonin rescue")));
			context.setPacketHandled(true);
		}
	}

	private static final String CLIENT_PACKET_HANDLER = "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler";
	/**
	 * Character cap for id strings. The same constant is handed to both the string write and the
	 * bounded string read, so the two ends of a message agree on the limit, and requirePacketId
	 * applies it after trimming.
	 */
	private static final int PACKET_ID_MAX_LENGTH = 128;
	private static final int SHORT_LABEL_MAX_LENGTH = 64;
	/**
	 * Length cap for the Discord link URL. requireDiscordLinkUrl enforces it after trimming, and
	 * the link packet uses it as the wire bound in both directions.
	 */
	private static final int DISCORD_LINK_URL_MAX_LENGTH = 2048;
	/**
	 * Character cap for a boss drop action name, used both as the requirePacketText limit and as
	 * the bound passed to the string read and write.
	 */
	private static final int BOSS_DROP_ACTION_MAX_LENGTH = 48;
	/**
	 * Maximum number of top-level keys in a boss drop payload. Nested compounds are not counted
	 * key by key; their weight is covered by the encoded byte cap below.
	 */
	private static final int BOSS_DROP_PAYLOAD_MAX_KEYS = 16;
	/**
	 * Encoded-size cap for a boss drop payload: 16 * 1024 = 16384 bytes, measured by serialising
	 * the compound into a scratch buffer.
	 */
	private static final int BOSS_DROP_PAYLOAD_MAX_BYTES = 16 * 1024;
	/**
	 * Character cap for an engagement reward entitlement id, applied by
	 * requireEngagementRewardEntitlementId and used as the wire bound for that string.
	 */
	private static final int ENGAGEMENT_REWARD_ENTITLEMENT_ID_MAX_LENGTH = 128;
	/**
	 * Encoded-size cap for engagement reward state: 128 * 1024 = 131072 bytes, eight times the
	 * boss drop payload limit, measured the same way through a scratch buffer.
	 */
	private static final int ENGAGEMENT_REWARD_STATE_MAX_BYTES = 128 * 1024;
	private static final int SQUAD_COMMAND_THROTTLE_TICKS = 4;
	private static final String LAST_SQUAD_COMMAND_TICK_KEY = "iceeramen_last_squad_command_tick";
	private static final String LAST_SQUAD_COMMAND_VALUE_KEY = "iceeramen_last_squad_command_value";
	/**
	 * One tracker shared by every player on the server. sendSquadHudState asks it whether a state
	 * must be sent; resetSquadHudState, hasPendingSquadHudState and clearSquadHudStateRuntime
	 * remove, query and wipe its entries. Being static, entries persist until one of those calls
	 * clears them.
	 */
	private static final SquadHudSyncTracker SQUAD_HUD_SYNC = new SquadHudSyncTracker();
	/**
	 * Registers every message this channel carries. Each call pairs a class with its encode,
	 * decode and handle functions and the direction it travels; a leading integer, where present,
	 * is passed as that message's id, while the other calls leave the id to addNetworkMessage.
	 */
	public IceeMenuNetwork(IceeramenModElements elements) {
		// The value 10001 is passed to the element base constructor before any registration
		// happens here.
		super(elements, 10001);
		// The profile, chakra and eye height sync messages (explicit ids) are added with the menu's.
		new ShinobiProfileSyncService(elements);
		// The open request is the client's way in to the hub; its handler gates the sender, opens
		// or recovers the session and schedules an authoritative snapshot in reply.
		this.elements.addNetworkMessage(IceeMenuOpenRequestC2SPacket.class, IceeMenuOpenRequestC2SPacket::encode,
				IceeMenuOpenRequestC2SPacket::decode, IceeMenuOpenRequestC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		// The snapshot message carries either a full snapshot or a delta plus the open target, and
		// is the usual answer to most requests registered below.
		this.elements.addNetworkMessage(IceeMenuSnapshotS2CPacket.class, IceeMenuSnapshotS2CPacket::encode,
				IceeMenuSnapshotS2CPacket::decode, IceeMenuSnapshotS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		// The squad HUD health message and the squad HUD state message registered later both end
		// in the same client method, handleSquadHudHealth.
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
		// The Tenseigan orb state, appearance intent and appearance broadcast each pass an
		// explicit id as the first argument.
		this.elements.addNetworkMessage(139, TenseiganOrbStateS2CPacket.class, TenseiganOrbStateS2CPacket::encode,
				TenseiganOrbStateS2CPacket::decode, TenseiganOrbStateS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(176, TenseiganAppearanceC2SPacket.class,
				TenseiganAppearanceC2SPacket::encode, TenseiganAppearanceC2SPacket::decode,
				TenseiganAppearanceC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(177, TenseiganAppearanceS2CPacket.class,
				TenseiganAppearanceS2CPacket::encode, TenseiganAppearanceS2CPacket::decode,
				TenseiganAppearanceS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Combat slot traffic: assign, clear, toggle mode, the state and result replies, slot use
		// and key state, the Deep Forest cast reply, cooldowns, burnout, animation and the Scorch
		// countdown.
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
		// Build editing requests; the stat commit, reset and jutsu tree unlock handlers each ask
		// for a snapshot after they act.
		this.elements.addNetworkMessage(ConfirmBuildStatsC2SPacket.class, ConfirmBuildStatsC2SPacket::encode,
				ConfirmBuildStatsC2SPacket::decode, ConfirmBuildStatsC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(RequestBuildResetC2SPacket.class, RequestBuildResetC2SPacket::encode,
				RequestBuildResetC2SPacket::decode, RequestBuildResetC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(UnlockJutsuTreeNodeC2SPacket.class, UnlockJutsuTreeNodeC2SPacket::encode,
				UnlockJutsuTreeNodeC2SPacket::decode, UnlockJutsuTreeNodeC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		// Story exam requests for the Genin, Chunin and Jonin stages follow, each handing the
		// sender to its story system.
		this.elements.addNetworkMessage(SubmitGeninQuizC2SPacket.class, SubmitGeninQuizC2SPacket::encode,
				SubmitGeninQuizC2SPacket::decode, SubmitGeninQuizC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(TurnInGeninTokensC2SPacket.class, TurnInGeninTokensC2SPacket::encode,
				TurnInGeninTokensC2SPacket::decode, TurnInGeninTokensC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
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
		// Squad management: the command message is throttled per player, and the roster actions go
		// through the progression admission gate.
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
		// Mission lifecycle requests go to ShinobiMissionEngine with only the sender resolved;
		// reroll and tracking are registered separately.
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
		// The reward stash claim carries explicit id 197, unlike the neighbouring XP boost and
		// arena queue registrations.
		this.elements.addNetworkMessage(197, ClaimRewardStashC2SPacket.class, ClaimRewardStashC2SPacket::encode, ClaimRewardStashC2SPacket::decode, ClaimRewardStashC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(PvpArenaQueueC2SPacket.class, PvpArenaQueueC2SPacket::encode,
				PvpArenaQueueC2SPacket::decode, PvpArenaQueueC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(PvpArenaTimerS2CPacket.class, PvpArenaTimerS2CPacket::encode,
				PvpArenaTimerS2CPacket::decode, PvpArenaTimerS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(PartyActionC2SPacket.class, PartyActionC2SPacket::encode,
				PartyActionC2SPacket::decode, PartyActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Roll and shop requests. Each handler admits the sender through the progression gate
		// before calling ShinobiRollService or the shop service.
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
		// The roll reveal goes to the client, and the batch card claims that follow it use the
		// stricter roll claim gate instead of the progression gate.
		this.elements.addNetworkMessage(ShinobiRollRevealS2CPacket.class, ShinobiRollRevealS2CPacket::encode, ShinobiRollRevealS2CPacket::decode, ShinobiRollRevealS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(ClaimClanBatchCardC2SPacket.class, ClaimClanBatchCardC2SPacket::encode, ClaimClanBatchCardC2SPacket::decode, ClaimClanBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(ClaimSwordBatchCardC2SPacket.class, ClaimSwordBatchCardC2SPacket::encode, ClaimSwordBatchCardC2SPacket::decode, ClaimSwordBatchCardC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Discord integration: the action request may produce a link URL reply as well as a
		// snapshot refresh.
		this.elements.addNetworkMessage(DiscordActionC2SPacket.class, DiscordActionC2SPacket::encode,
				DiscordActionC2SPacket::decode, DiscordActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(DiscordLinkUrlS2CPacket.class, DiscordLinkUrlS2CPacket::encode,
				DiscordLinkUrlS2CPacket::decode, DiscordLinkUrlS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Village mission progress pushes to the client with explicit id 92; the matching turn-in
		// request is registered further down with id 133.
		this.elements.addNetworkMessage(92, VillageMissionProgressS2CPacket.class,
				VillageMissionProgressS2CPacket::encode, VillageMissionProgressS2CPacket::decode,
				VillageMissionProgressS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Boss drop action and state form a request and reply pair with ids 110 and 111.
		this.elements.addNetworkMessage(110, BossDropActionC2SPacket.class, BossDropActionC2SPacket::encode,
				BossDropActionC2SPacket::decode, BossDropActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(111, BossDropStateS2CPacket.class, BossDropStateS2CPacket::encode,
				BossDropStateS2CPacket::decode, BossDropStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Engagement reward action and state use ids 153 and 154; both handlers also check the
		// network direction themselves.
		this.elements.addNetworkMessage(153, EngagementRewardActionC2SPacket.class, EngagementRewardActionC2SPacket::encode,
				EngagementRewardActionC2SPacket::decode, EngagementRewardActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(154, EngagementRewardStateS2CPacket.class, EngagementRewardStateS2CPacket::encode,
				EngagementRewardStateS2CPacket::decode, EngagementRewardStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// Tailed beast cloak state and beast selection use ids 112 and 113; their handlers verify
		// direction explicitly as well.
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
		// Combat hotbar cycling is a one-boolean request sent by sendCombatHotbarCycle.
		this.elements.addNetworkMessage(143, CycleCombatHotbarC2SPacket.class, CycleCombatHotbarC2SPacket::encode,
				CycleCombatHotbarC2SPacket::decode, CycleCombatHotbarC2SPacket::handle,
				NetworkDirection.PLAY_TO_SERVER);
		// Hub session keep-alive and close, then the arena state, squad HUD state and arena
		// missions pushes, each with an explicit id.
		this.elements.addNetworkMessage(146, HubSessionControlC2SPacket.class, HubSessionControlC2SPacket::encode, HubSessionControlC2SPacket::decode, HubSessionControlC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(147, PvpArenaStateS2CPacket.class, PvpArenaStateS2CPacket::encode, PvpArenaStateS2CPacket::decode, PvpArenaStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(149, SquadHudStateS2CPacket.class, SquadHudStateS2CPacket::encode,
				SquadHudStateS2CPacket::decode, SquadHudStateS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(151, PvpArenaMissionsS2CPacket.class, PvpArenaMissionsS2CPacket::encode,
				PvpArenaMissionsS2CPacket::decode, PvpArenaMissionsS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		// The store color reroll request carries a product id and a non-zero request UUID.
		this.elements.addNetworkMessage(155, StoreColorRerollC2SPacket.class,
				StoreColorRerollC2SPacket::encode, StoreColorRerollC2SPacket::decode,
				StoreColorRerollC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(167, RerollMissionC2SPacket.class, RerollMissionC2SPacket::encode,
				RerollMissionC2SPacket::decode, RerollMissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		// Outfit, story seal and Halloween weapon roll and claim pairs use consecutive explicit
		// ids, a roll followed by its matching claim.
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
		// Build slot actions are registered last, with explicit id 202.
		this.elements.addNetworkMessage(202, BuildSlotActionC2SPacket.class, BuildSlotActionC2SPacket::encode,
				BuildSlotActionC2SPacket::decode, BuildSlotActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	/**
	 * Client-selectable engagement reward operations. The packet sends the constant's ordinal as
	 * one unsigned byte, while the handler passes the wire id string to EngagementRewardsService,
	 * so reordering these constants changes which byte stands for which action.
	 */
	public enum EngagementRewardAction {
		REFRESH("refresh"),
		CLAIM_ONE("claim_one"),
		CLAIM_ALL("claim_all");

		/**
		 * String given to the rewards service as the action name; it is never written to the
		 * network buffer itself.
		 */
		private final String wireId;

		EngagementRewardAction(String wireId) {
			this.wireId = wireId;
		}

		public String getWireId() {
			return wireId;
		}

		/**
		 * Turns a decoded byte back into a constant. With three constants, 0 to 2 are accepted and
		 * any other value, such as 3, throws IllegalStateException, which fails the decode.
		 */
		private static EngagementRewardAction fromOrdinal(int ordinal) {
			EngagementRewardAction[] actions = values();
			if(ordinal < 0 || ordinal >= actions.length)
				throw new IllegalStateException("Engagement reward packet contains invalid action ordinal " + ordinal + ".");
			return actions[ordinal];
		}
	}

	/**
	 * Boolean shortcut: true maps to the DEFAULT open target with source "hub open", false to NONE
	 * with source "menu state mutation".
	 */
	public static void sendSnapshot(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshot(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, openScreen ? "hub open" : "menu state mutation");
	}

	public static void sendSnapshot(ServerPlayerEntity player, HubOpenTarget openTarget) {
		// A null target is treated as NONE, which does not open a screen, and the source label is
		// chosen from the normalised target.
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		sendSnapshot(player, target, target.opensScreen() ? "hub open" : "menu state mutation");
	}

	/**
	 * Keeps the caller's source label while converting the boolean to DEFAULT or NONE the same way
	 * as the two-argument form.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, boolean openScreen, String source) {
		sendSnapshot(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, source);
	}

	/**
	 * Common entry point after a state change. It never builds a snapshot itself: it opens the hub
	 * session when a screen is requested and then hands the request to IceeMenuSnapshotScheduler,
	 * which decides when the snapshot is produced.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, HubOpenTarget openTarget, String source) {
		if(player == null)
			throw new IllegalArgumentException("Icee menu snapshot requires a server player.");
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		// The session is opened and combat modifier statuses synced before the scheduler is
		// called, so any snapshot it produces is requested after those updates.
		if(target.opensScreen()) {
			ShinobiHubSessionSystem.open(player);
			StatusController.syncCombatModifierStatuses(player);
		}
		// Screen openings use requestAuthoritative; every other target uses the plain request
		// call.
		if(target.opensScreen()) {
			IceeMenuSnapshotScheduler.requestAuthoritative(player, target, source);
		} else {
			IceeMenuSnapshotScheduler.request(player, target, source);
		}
	}

	/**
	 * Package-private immediate path that skips the scheduler and builds and sends a snapshot on
	 * the calling thread.
	 */
	static void sendSnapshotNow(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshotNow(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
	}

	static void sendSnapshotNow(ServerPlayerEntity player, HubOpenTarget openTarget) {
		if(player == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a server player.");
		// The snapshot comes synchronously from IceeMenuSnapshotService.createSnapshot, so its
		// cost falls on the caller.
		sendSnapshotNow(player, openTarget, IceeMenuSnapshotService.createSnapshot(player));
	}

	/**
	 * Sends a given snapshot at once. IceeMenuSnapshotDelta.SERVER.prepare receives the player's
	 * key, the compound and whether a screen opens, and returns an Outgoing; the packet sends that
	 * Outgoing as either a full snapshot or a delta, whichever prepare produced.
	 */
	static void sendSnapshotNow(ServerPlayerEntity player, HubOpenTarget openTarget, CompoundNBT snapshot) {
		if(player == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a server player.");
		if(snapshot == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a payload.");
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		// This path does not go through sendSnapshot, so it opens the session itself when a screen
		// is requested; unlike sendSnapshot it does not sync combat modifier statuses.
		if(target.opensScreen())
			ShinobiHubSessionSystem.open(player);
		IceeMenuSnapshotDelta.Outgoing outgoing = IceeMenuSnapshotDelta.SERVER
				.prepare(player.func_110124_au(), snapshot, target.opensScreen());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new IceeMenuSnapshotS2CPacket(outgoing, target));
	}

	/**
	 * Unlike most senders here, a null player or progress is skipped silently. The packet
	 * constructor still throws if the progress compound's "id" entry reads as empty.
	 */
	public static void sendVillageMissionProgress(ServerPlayerEntity player, CompoundNBT progress) {
		if(player == null || progress == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new VillageMissionProgressS2CPacket(progress));
	}

	/**
	 * Client-side helper. The packet constructor validates the action text and payload before
	 * anything is written, so an invalid call throws on the client and nothing is sent.
	 */
	public static void sendBossDropAction(String action, CompoundNBT payload) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new BossDropActionC2SPacket(action, payload));
	}

	/**
	 * The state is passed through BossDropEconomyService.validateClientSnapshot inside the packet
	 * constructor before sending.
	 */
	public static void sendBossDropState(ServerPlayerEntity player, CompoundNBT state) {
		if(player == null)
			throw new IllegalArgumentException("Boss Drops state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new BossDropStateS2CPacket(state));
	}

	/**
	 * Per-player throttle kept in the player's persistent data. The command text is validated
	 * first, trimmed and 1 to 32 characters, so empty text throws even when the player is
	 * throttled. Example with now 100: a stored tick of 97 gives a gap of 3 and is refused; 96
	 * gives 4 and is accepted, storing 100. A stored tick of 0 or less never throttles.
	 */
	public static boolean shouldAcceptSquadCommand(CompoundNBT data, long now, String command) {
		if(data == null)
			throw new IllegalArgumentException("Squad command throttle requires player data.");
		String normalized = requirePacketText("squad command throttle", command, 32);
		long lastTick = data.func_74763_f("iceeramen_last_squad_command_tick");
		// Any squad command within 4 ticks of the previous one is rejected.
		if(lastTick > 0L && now - lastTick < 4L)
			return false;
		// Only accepted commands refresh the stored tick. After acceptance at 100, a try at 103 is
		// refused without storing, and one at 104 is accepted because the gap is measured from
		// 100.
		data.func_74772_a("iceeramen_last_squad_command_tick", now);
		data.func_74778_a("iceeramen_last_squad_command_value", normalized);
		return true;
	}

	/**
	 * A null snapshot is sent as an empty compound rather than being rejected.
	 */
	public static void sendSquadHudHealth(ServerPlayerEntity player, CompoundNBT snapshot) {
		if(player == null)
			throw new IllegalArgumentException("Squad HUD health packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SquadHudHealthS2CPacket(snapshot == null ? new CompoundNBT() : snapshot.func_74737_b()));
	}

	/**
	 * Throws unless the player has a world that passes the server-side check, and unless a state
	 * is given. The tracker then decides from the player's key, the current world time, the state
	 * and the force flag whether this state goes out.
	 */
	public static boolean sendSquadHudState(ServerPlayerEntity player, SquadHudSyncState state, boolean force) {
		if(player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			throw new IllegalArgumentException("Squad HUD state packet requires a server player.");
		if(state == null)
			throw new IllegalArgumentException("Squad HUD state packet requires a bounded state.");
		long now = player.field_70170_p.func_82737_E();
		// Returns false without sending when the tracker suppresses the state; true only after the
		// packet has been handed to the channel.
		if(!SQUAD_HUD_SYNC.shouldSend(player.func_110124_au(), now, state, force))
			return false;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SquadHudStateS2CPacket(state));
		return true;
	}

	/**
	 * Drops this player's tracker entry; a null player is ignored rather than rejected.
	 */
	public static void resetSquadHudState(ServerPlayerEntity player) {
		if(player != null)
			SQUAD_HUD_SYNC.remove(player.func_110124_au());
	}

	/**
	 * False for a null player; otherwise the tracker reports whether an unsent state is pending
	 * for this player.
	 */
	public static boolean hasPendingSquadHudState(ServerPlayerEntity player) {
		return player != null && SQUAD_HUD_SYNC.hasPending(player.func_110124_au());
	}

	/**
	 * Wipes every player's entry from the shared tracker at once.
	 */
	public static void clearSquadHudStateRuntime() {
		SQUAD_HUD_SYNC.clear();
	}

	/**
	 * Text is checked here by requireNotificationText, whose messages name the field, and again
	 * with the same limits by the packet constructor. The amount must be at least 1; accentColor
	 * is passed through unchecked.
	 */
	public static void sendDropNotification(ServerPlayerEntity player, String itemName, String sourceName, String categoryLabel, int accentColor, int amount) {
		if(player == null)
			throw new IllegalArgumentException("Drop notification packet requires a server player.");
		if(amount <= 0)
			throw new IllegalArgumentException("Drop notification amount must be positive: " + amount + ".");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DropNotificationS2CPacket(requireNotificationText(itemName, "item name", 128), requireNotificationText(sourceName, "source name", 128),
						requireNotificationText(categoryLabel, "category label", 48), accentColor, amount));
	}

	/**
	 * Trims before measuring, so "  sword  " counts as 5 characters and is sent trimmed;
	 * whitespace-only input counts as missing and throws.
	 */
	private static String requireNotificationText(String value, String field, int maxLength) {
		if(value == null || value.trim().isEmpty())
			throw new IllegalArgumentException("Drop notification requires a " + field + ".");
		String trimmed = value.trim();
		if(trimmed.length() > maxLength)
			throw new IllegalArgumentException("Drop notification " + field + " exceeds " + maxLength + " characters.");
		return trimmed;
	}

	/**
	 * The target id must be positive, the damage positive and finite, and the display type id is
	 * run through ShinobiDamageDisplayType.fromId before being passed on unchanged.
	 */
	public static void sendDamageFeedback(ServerPlayerEntity player, int targetEntityId, float damage, int displayTypeId) {
		if(player == null)
			throw new IllegalArgumentException("Damage feedback packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DamageFeedbackS2CPacket(requirePositivePacketInt("Damage feedback target entity id", targetEntityId),
						requirePositivePacketFloat("Damage feedback damage", damage), requireDamageDisplayTypeId(displayTypeId)));
	}

	public static void sendCombatCooldown(ServerPlayerEntity player, int slot, int remainingTicks, int totalTicks) {
		if(player == null)
			throw new IllegalArgumentException("Combat cooldown packet requires a server player.");
		// Checks the slot range and that 0 <= remaining <= total before constructing, e.g.
		// remaining 30 of total 100 passes and remaining 120 of total 100 throws.
		validateCombatCooldown("Combat cooldown packet", slot, remainingTicks, totalTicks);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatSlotCooldownS2CPacket(slot, remainingTicks, totalTicks));
	}

	/**
	 * No checks here beyond the player; the packet constructor rejects negative values or total
	 * below remaining, and caps free casts.
	 */
	public static void sendJutsuBurnoutState(ServerPlayerEntity player, int remainingTicks, int totalTicks, int freeCastsRemaining, int delayTicks, long blockedPulseTick) {
		if(player == null)
			throw new IllegalArgumentException("Jutsu burnout packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new JutsuBurnoutStateS2CPacket(remainingTicks, totalTicks, freeCastsRemaining, delayTicks, blockedPulseTick));
	}

	public static void sendCombatModeState(ServerPlayerEntity player, boolean enabled) {
		if(player == null)
			throw new IllegalArgumentException("Combat mode state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatModeStateS2CPacket(enabled));
	}

	/**
	 * Reads all eight combat slots from ShinobiBuildSystem and validates each id against the jutsu
	 * registry and its slot type before sending. Empty slots are allowed, but an unknown or
	 * misplaced id throws IllegalStateException here, on the server, before anything is sent.
	 */
	public static void sendCombatSlotsState(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("Combat slots state packet requires a server player.");
		String[] requirementIds = new String[8];
		// Slots are numbered 1 to 8 while the array is indexed 0 to 7, hence slot - 1.
		for(int slot = 1; slot <= 8; slot++)
			requirementIds[slot - 1] = requireCombatSlotRequirementId("Combat slots state packet slot " + slot, slot, ShinobiBuildSystem.getCombatSlot(player, slot), true);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotsStateS2CPacket(ShinobiBuildSystem.getActiveCombatHotbar(player), requirementIds));
	}

	/**
	 * Client-side helper; the server rotates the active hotbar forwards or backwards through
	 * JutsuCombatService.
	 */
	public static void sendCombatHotbarCycle(boolean backwards) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new CycleCombatHotbarC2SPacket(backwards));
	}

	/**
	 * Private because it is only sent after a rejected assign or clear, always with accepted set
	 * to false by its callers.
	 */
	private static void sendCombatSlotMutationResult(ServerPlayerEntity player, int slot, String requirementId, boolean accepted) {
		if(player == null)
			throw new IllegalArgumentException("Combat slot mutation result packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotMutationResultS2CPacket(slot, requirementId, accepted));
	}

	/**
	 * Shared check used by the sender and both packet constructors: valid slot, no negative ticks,
	 * and total at least remaining. Zero remaining with zero total passes.
	 */
	private static void validateCombatCooldown(String source, int slot, int remainingTicks, int totalTicks) {
		validateCombatSlot(source, slot);
		if(remainingTicks < 0 || totalTicks < 0)
			throw new IllegalArgumentException(source + " cannot contain negative ticks: remaining=" + remainingTicks + ", total=" + totalTicks + ".");
		if(totalTicks < remainingTicks)
			throw new IllegalArgumentException(source + " total ticks cannot be below remaining ticks: remaining=" + remainingTicks + ", total=" + totalTicks + ".");
	}

	/**
	 * Accepts slots 1 to 8 inclusive; 0 or 9 throws with the caller's label in the message.
	 */
	private static void validateCombatSlot(String source, int slot) {
		if(slot < 1 || slot > 8)
			throw new IllegalArgumentException(source + " references invalid slot " + slot + ".");
	}

	/**
	 * The valid hotbar range is defined by ShinobiBuildSystem.isValidCombatHotbar, not by this
	 * class.
	 */
	private static int requireCombatHotbar(String source, int hotbar) {
		if(!ShinobiBuildSystem.isValidCombatHotbar(hotbar))
			throw new IllegalArgumentException(source + " references invalid hotbar " + hotbar + ".");
		return hotbar;
	}

	/**
	 * The mode is checked against PULSE, HELD_START and HELD_STOP by the packet constructor, not
	 * here.
	 */
	public static void sendCombatSlotAnimation(ServerPlayerEntity player, int slot, int mode) {
		if(player == null)
			throw new IllegalArgumentException("Combat slot animation packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatSlotAnimationS2CPacket(slot, mode));
	}

	/**
	 * Always sends clear = false, so the constructor's clear rules do not apply; the owner id must
	 * still be positive and the ticks non-negative.
	 */
	public static void sendScorchCountdown(ServerPlayerEntity player, int ownerId, int remainingTicks, boolean charging) {
		if(player == null)
			throw new IllegalArgumentException("Scorch countdown packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(ownerId, remainingTicks, charging, false));
	}

	/**
	 * The clear form uses the player's own entity id as owner, zero ticks and not charging, which
	 * are exactly the values the clear rule demands.
	 */
	public static void clearScorchCountdown(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("Scorch countdown clear packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(player.func_145782_y(), 0, false, true));
	}

	/**
	 * Both player and payload are required; the compound is passed on for the client's reveal
	 * handler.
	 */
	public static void sendRollReveal(ServerPlayerEntity player, CompoundNBT reveal) {
		if(player == null)
			throw new IllegalArgumentException("Roll reveal packet requires a server player.");
		if(reveal == null)
			throw new IllegalArgumentException("Roll reveal packet requires a payload.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new ShinobiRollRevealS2CPacket(reveal));
	}

	/**
	 * Store color rerolls reuse the general roll reveal packet and client handler, with no
	 * separate message type.
	 */
	public static void sendStoreColorRerollReveal(ServerPlayerEntity player, CompoundNBT reveal) {
		sendRollReveal(player, reveal);
	}

	/**
	 * Client-side helper; the packet constructor checks the product against the two allowed ids
	 * and the request UUID for being non-zero.
	 */
	public static void sendStoreColorReroll(String productId, UUID requestId) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new StoreColorRerollC2SPacket(productId, requestId));
	}

	/**
	 * Timer rules live in the packet constructor: a clear needs zero ticks and no labels, a live
	 * timer needs positive ticks and both names.
	 */
	public static void sendPvpArenaTimer(ServerPlayerEntity player, int remainingTicks, String arenaName, String opponentName, boolean clear) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena timer packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new PvpArenaTimerS2CPacket(remainingTicks, arenaName, opponentName, clear));
	}

	/**
	 * Converts ShinobiPvpArenaSystem's snapshot compound into the compact flag packet. enabled is
	 * the inverse of "queue_locked", and the other fields map key by key; the constructor
	 * cross-checks them, so an inconsistent snapshot throws here on the server.
	 */
	public static void sendPvpArenaState(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena state packet requires a server player.");
		CompoundNBT state = ShinobiPvpArenaSystem.createSnapshot(player);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new PvpArenaStateS2CPacket(!state.func_74767_n("queue_locked"), state.func_74767_n("queued"), state.func_74767_n("in_match"),
						state.func_74762_e("arena_count"), state.func_74762_e("active_matches"), state.func_74762_e("queue_size"), state.func_74762_e("queue_position"),
						state.func_74762_e("match_seconds"), state.func_74762_e("remaining_seconds"), state.func_74779_i("arena"), state.func_74779_i("opponent")));
	}

	/**
	 * Client-side helper. The constructor requires an action, a non-zero nonce and a non-negative
	 * revision, and allows an entitlement id only for CLAIM_ONE.
	 */
	public static void sendEngagementRewardAction(EngagementRewardAction action, String entitlementId, UUID nonce, long expectedRevision) {
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new EngagementRewardActionC2SPacket(action, entitlementId, nonce, expectedRevision));
	}

	/**
	 * The state must pass EngagementRewardsService.validateClientSnapshot and the encoded size cap
	 * inside the packet constructor.
	 */
	public static void sendEngagementRewardState(ServerPlayerEntity player, CompoundNBT state) {
		if(player == null)
			throw new IllegalArgumentException("Engagement reward state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new EngagementRewardStateS2CPacket(state));
	}

	/**
	 * Both arguments are required; the packet constructor rejects a null payload a second time.
	 */
	public static void sendPvpArenaMissions(ServerPlayerEntity player, CompoundNBT payload) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena missions packet requires a server player.");
		if(payload == null)
			throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new PvpArenaMissionsS2CPacket(payload));
	}

	/**
	 * Must run on the server: the entity needs a world and the world's client flag must be false.
	 * The visual goes to every client tracking the entity and to the entity itself if it is a
	 * player.
	 */
	public static void sendRockArmorVisual(LivingEntity entity) {
		if(entity == null)
			throw new IllegalArgumentException("Rock Armor visual packet requires a living entity.");
		if(entity.field_70170_p == null)
			throw new IllegalArgumentException("Rock Armor visual packet requires an attached world.");
		if(entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Rock Armor visual packet must be sent from the server.");
		// RockArmorSystem supplies the visual fields; the packet constructor then requires them to
		// match either the active or the inactive shape.
		RockArmorSystem.VisualSnapshot snapshot = RockArmorSystem.createVisualSnapshot(entity);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new RockArmorVisualS2CPacket(entity.func_145782_y(), snapshot.active, snapshot.current, snapshot.max, snapshot.formationTick, snapshot.hitTick));
	}

	/**
	 * Broadcasts to trackers and the entity itself with the same server-side checks as the Rock
	 * Armor visual.
	 */
	public static void sendStatusVisual(Entity entity, String statusId, boolean active, int amplifier) {
		if(entity == null)
			throw new IllegalArgumentException("Status visual packet requires an entity.");
		if(entity.field_70170_p == null)
			throw new IllegalArgumentException("Status visual packet requires an attached world.");
		if(entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Status visual packet must be sent from the server.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
		// Every status other than the combat modifier summary ids also triggers a summary sync for
		// the entity; the summary ids themselves are excluded from that follow-up.
		if(!StatusController.isCombatModifierSummaryStatusId(statusId))
			StatusController.syncCombatModifierSummary(entity);
	}

	/** Sends one status visual update to a single viewer. */
	public static void sendStatusVisualTo(ServerPlayerEntity viewer, Entity entity, String statusId, boolean active, int amplifier) {
		// Unlike sendStatusVisual, this targeted form sends to one viewer only and does not follow
		// up with a summary sync.
		if(viewer == null)
			throw new IllegalArgumentException("Targeted status visual packet requires a viewer.");
		if(entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Targeted status visual packet requires a server entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
	}

	/** Sends Tenseigan orb state to clients tracking the entity and to the entity itself. */
	public static void sendTenseiganOrbState(LivingEntity entity, TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
		// A null snapshot is rejected by the packet constructor, which also cross-checks the orb
		// state fields.
		if(entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Tenseigan orb state packet requires a server living entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new TenseiganOrbStateS2CPacket(entity.func_145782_y(), snapshot));
	}

	/** Sends Tenseigan orb state to a single viewer. */
	public static void sendTenseiganOrbStateTo(ServerPlayerEntity viewer, LivingEntity entity,
			TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
		// Same packet as the broadcast form, addressed to a single viewer, e.g. when a newly
		// arriving viewer needs the current state.
		if(viewer == null || entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Targeted Tenseigan orb state packet requires a viewer and server living entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new TenseiganOrbStateS2CPacket(entity.func_145782_y(), snapshot));
	}

	/**
	 * The URL is trimmed and length-checked before the packet exists, and the packet constructor
	 * checks it again.
	 */
	public static void sendDiscordLinkUrl(ServerPlayerEntity player, String url) {
		if(player == null)
			throw new IllegalArgumentException("Discord link packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new DiscordLinkUrlS2CPacket(requireDiscordLinkUrl(url)));
	}

	/**
	 * Throws IllegalStateException rather than returning null; inside an enqueued task that
	 * exception ends the task before any game call is made.
	 */
	private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
		if(context == null || context.getSender() == null)
			throw new IllegalStateException(packetName + " requires a server player sender.");
		return context.getSender();
	}

	/**
	 * Resolves the sender like requireSender, then requires BossDropEconomyService.tryRollClaim to
	 * admit it. A refusal returns null and callers return quietly, so nothing is sent back from
	 * this class in that case.
	 */
	private static ServerPlayerEntity admitRollClaimSender(NetworkEvent.Context context, String packetName) {
		ServerPlayerEntity player = requireSender(context, packetName);
		return BossDropEconomyService.tryRollClaim(player) ? player : null;
	}

	/**
	 * Same shape as the roll claim gate but uses BossDropEconomyService.tryProgressionRequest;
	 * most menu-changing requests go through this gate.
	 */
	private static ServerPlayerEntity admitProgressionSender(NetworkEvent.Context context, String packetName) {
		ServerPlayerEntity player = requireSender(context, packetName);
		return BossDropEconomyService.tryProgressionRequest(player) ? player : null;
	}

	/**
	 * Called after decoding to prove the reader consumed exactly what the writer produced, e.g.
	 * two unread bytes throw "contains 2 unexpected trailing byte(s)".
	 */
	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if(trailingBytes != 0)
			throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
	}

	/**
	 * Accepts 1 to 16 answers, each from -1 to 8, and returns a clone so later changes to the
	 * caller's array do not reach the packet. For example {0, 3, -1} passes, {9} fails on the
	 * value and {} fails on the count.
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
		// The count is checked before the array is allocated, so a large declared count throws
		// instead of sizing an array from wire data.
		int count = buffer.func_150792_a();
		if (count < 1 || count > 16)
			throw new IllegalStateException(source + " packet decoded invalid answer count " + count + '.');
		int[] answers = new int[count];
		for (int index = 0; index < count; index++)
			answers[index] = buffer.func_150792_a();
		// The decoded values then face the same range check as a locally built packet.
		return requireAnswers(source, answers);
	}

	private static void writeAnswers(PacketBuffer buffer, int[] answers)
	{
		// Validates again before writing, so an out-of-range array cannot be encoded even if it
		// bypassed a constructor.
		int[] copy = requireAnswers("answer payload", answers);
		buffer.func_150787_b(copy.length);
		for (int answer : copy)
			buffer.func_150787_b(answer);
	}

	/**
	 * Trims, rejects blank input and caps at DISCORD_LINK_URL_MAX_LENGTH characters; the trimmed
	 * text is what gets stored and sent.
	 */
	private static String requireDiscordLinkUrl(String url)
	{
		if (url == null || url.trim().isEmpty())
			throw new IllegalArgumentException("Discord link packet requires a link URL.");
		String trimmed = url.trim();
		if (trimmed.length() > DISCORD_LINK_URL_MAX_LENGTH)
			throw new IllegalArgumentException("Discord link packet URL exceeds 2048 characters.");
		return trimmed;
	}

	/**
	 * Batch claim ids are trimmed and must be 1 to 64 characters; their format is not checked
	 * here.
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

	/**
	 * Only negative indices are refused; the upper bound is left to the roll and story seal
	 * services that own the batch.
	 */
	private static int requireBatchClaimIndex(String source, int index)
	{
		if (index < 0)
			throw new IllegalArgumentException(source + " index cannot be negative: " + index);
		return index;
	}

	/**
	 * Sage Mode batches hold 1 to 20 cards; 0 and 21 both throw.
	 */
	private static int requireSageModeBatchCount(String source, int count)
	{
		if (count < 1 || count > 20)
			throw new IllegalArgumentException(source + " must be between 1 and "
					+ 20 + ": " + count + '.');
		return count;
	}

	/**
	 * Requires an exact canonical UUID string. Length must be 36, UUID.fromString must parse it,
	 * and printing the parsed value back must reproduce the input; since toString prints lowercase
	 * hex, "123e4567-E89B-12d3-a456-426614174000" parses but fails the final comparison.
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
			// The parse failure is wrapped so the caller's label appears in the message while the
			// original exception stays attached as the cause.
			throw new IllegalArgumentException(source + " requires a canonical UUID batch id.", exception);
		}
		if (!parsed.toString().equals(batchId))
			throw new IllegalArgumentException(source + " requires a lowercase canonical UUID batch id.");
		return batchId;
	}

	/**
	 * Matches the 1 to 20 batch size: indices 0 to 19 are valid, 20 throws.
	 */
	private static int requireSageModeBatchClaimIndex(String source, int index)
	{
		if (index < 0 || index >= 20)
			throw new IllegalArgumentException(source + " index must be between 0 and "
					+ 19 + ": " + index + '.');
		return index;
	}

	/**
	 * Zero ticks are allowed; only negative values throw.
	 */
	private static int requireNonNegativeTicks(String source, int ticks)
	{
		if (ticks < 0)
			throw new IllegalArgumentException(source + " ticks cannot be negative: " + ticks);
		return ticks;
	}

	/**
	 * Trims and rejects null or blank input; the trimmed text is returned, so surrounding spaces
	 * never reach the wire.
	 */
	private static String requirePacketText(String source, String value)
	{
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires text.");
		return value.trim();
	}

	/**
	 * The length limit applies to the trimmed text, e.g. 30 characters plus 5 spaces passes a 32
	 * limit.
	 */
	private static String requirePacketText(String source, String value, int maxLength)
	{
		String trimmed = requirePacketText(source, value);
		if (trimmed.length() > maxLength)
			throw new IllegalArgumentException(source + " text exceeds " + maxLength + " characters.");
		return trimmed;
	}

	/**
	 * Trims and caps at 128 characters, then applies ShinobiProfile.validateId, whose rules decide
	 * which characters an id may contain.
	 */
	private static String requirePacketId(String source, String value)
	{
		String trimmed = requirePacketText(source, value, PACKET_ID_MAX_LENGTH);
		ShinobiProfile.validateId(trimmed, source);
		return trimmed;
	}

	/**
	 * After the general id check, only "chakra_color_reroll" and "susanoo_color_reroll" are
	 * accepted.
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
	 * Null throws, but empty or blank text is allowed and returned as "", used by callers where
	 * empty means no selection. Non-empty text is length-capped and passed to
	 * ShinobiProfile.validateId.
	 */
	private static String requireOptionalPacketId(String source, String value)
	{
		if (value == null)
			throw new IllegalArgumentException(source + " id cannot be null.");
		String trimmed = value.trim();
		if (trimmed.length() > PACKET_ID_MAX_LENGTH)
			throw new IllegalArgumentException(source + " id exceeds " + PACKET_ID_MAX_LENGTH + " characters.");
		if (!trimmed.isEmpty())
			ShinobiProfile.validateId(trimmed, source);
		return trimmed;
	}

	/**
	 * Checks and returns the compound from func_74737_b rather than the argument: at most 16
	 * top-level keys, each key 1 to 128 characters, and the whole compound no larger than 16384
	 * bytes once serialised.
	 */
	private static CompoundNBT requireBossDropPayload(CompoundNBT payload, String source)
	{
		if (payload == null)
			throw new IllegalArgumentException(source + " requires a payload compound.");
		CompoundNBT copy = payload.func_74737_b();
		if (copy.func_150296_c().size() > BOSS_DROP_PAYLOAD_MAX_KEYS)
			throw new IllegalArgumentException(source + " payload exceeds " + BOSS_DROP_PAYLOAD_MAX_KEYS + " top-level fields.");
		for (String key : copy.func_150296_c())
		{
			if (key == null || key.isEmpty() || key.length() > 128)
				throw new IllegalArgumentException(source + " payload contains an invalid field name.");
		}
		// The scratch buffer exists only to measure the encoded size and is released in the
		// finally block even when the size check throws.
		PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
		try
		{
			encoded.func_150786_a(copy);
			if (encoded.readableBytes() > BOSS_DROP_PAYLOAD_MAX_BYTES)
				throw new IllegalArgumentException(source + " payload exceeds the bounded encoded representation.");
		}
		finally
		{
			encoded.release();
		}
		return copy;
	}

	/**
	 * Only CLAIM_ONE carries an entitlement id; REFRESH and CLAIM_ALL must send none and always
	 * get "". A claim_one id is trimmed, 1 to 128 characters, and limited to lowercase letters,
	 * digits and _ - : . /, so "daily:login/1" passes and "Daily" fails.
	 */
	private static String requireEngagementRewardEntitlementId(EngagementRewardAction action, String value)
	{
		if (action == null)
			throw new IllegalArgumentException("Engagement reward action is missing.");
		// A null id is treated like an empty one, so the action rules below decide whether its
		// absence is an error.
		String id = value == null ? "" : value.trim();
		if (action != EngagementRewardAction.CLAIM_ONE)
		{
			if (!id.isEmpty())
				throw new IllegalArgumentException("Only claim_one may carry an engagement reward entitlement id.");
			return "";
		}
		if (id.isEmpty() || id.length() > ENGAGEMENT_REWARD_ENTITLEMENT_ID_MAX_LENGTH)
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
	 * Strict service validation comes first, then the 131072-byte size check on the serialised
	 * compound; a null state reaches validateClientSnapshot first, so that method decides how null
	 * is treated.
	 */
	private static CompoundNBT requireEngagementRewardState(CompoundNBT state)
	{
		if (!EngagementRewardsService.validateClientSnapshot(state))
			throw new IllegalArgumentException("Engagement reward state failed strict validation.");
		CompoundNBT validated = state.func_74737_b();
		// As in requireBossDropPayload, the buffer is used only for measuring and is always
		// released.
		PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
		try
		{
			encoded.func_150786_a(validated);
			if (encoded.readableBytes() > ENGAGEMENT_REWARD_STATE_MAX_BYTES)
				throw new IllegalArgumentException("Engagement reward state exceeds the bounded encoded size.");
		}
		finally
		{
			encoded.release();
		}
		return validated.func_74737_b();
	}

	/**
	 * Validates the slot, then the id: required or optional depending on allowEmpty. Empty
	 * optional ids return early without a registry lookup; any other id must be known to
	 * JutsuRequirementRegistry and fit the slot type, e.g. a "mode" requirement in slot 3 throws
	 * IllegalStateException.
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
		// A null requirement is incompatible with every slot, and any slot outside 1 to 8 falls
		// through to false.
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

	/**
	 * Zero passes; only negative values throw.
	 */
	private static int requireNonNegativePacketInt(String source, int value)
	{
		if (value < 0)
			throw new IllegalArgumentException(source + " cannot be negative: " + value + '.');
		return value;
	}

	/**
	 * Squad slots are numbered 1 to 3.
	 */
	private static int requireSquadSlot(String source, int value)
	{
		if (value < 1 || value > 3)
			throw new IllegalArgumentException(source + " must be between 1 and 3"
					+ ": " + value + '.');
		return value;
	}

	/**
	 * Candidate indices are 0 to 2; when allowAll is true, -1 is also accepted, e.g. for rerolling
	 * every candidate at once.
	 */
	private static int requireSquadCandidateIndex(String source, int value, boolean allowAll)
	{
		int minimum = allowAll ? -1 : 0;
		if (value < minimum || value >= 3)
			throw new IllegalArgumentException(source + " must be between " + minimum
					+ " and 2" + ": " + value + '.');
		return value;
	}

	/**
	 * Zero fails as well as negatives, so entity ids, counts and amounts must be at least 1.
	 */
	private static int requirePositivePacketInt(String source, int value)
	{
		if (value <= 0)
			throw new IllegalArgumentException(source + " must be positive: " + value + '.');
		return value;
	}

	/**
	 * NaN needs its own test because every comparison with NaN is false, so value <= 0 alone would
	 * let NaN through; infinities are refused too.
	 */
	private static float requirePositivePacketFloat(String source, float value)
	{
		if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0.0F)
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + '.');
		return value;
	}

	/**
	 * Same rule as the float version, applied to the Rock Armor durability values.
	 */
	private static double requirePositivePacketDouble(String source, double value)
	{
		if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D)
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + '.');
		return value;
	}

	/**
	 * The result of fromId is discarded; only whether that call completes matters, and the
	 * original id is returned unchanged.
	 */
	private static int requireDamageDisplayTypeId(int displayTypeId)
	{
		ShinobiDamageDisplayType.fromId(displayTypeId);
		return displayTypeId;
	}

	/**
	 * Status ids are trimmed, capped at 128 characters and checked with ShinobiProfile.validateId
	 * under the label "status visual".
	 */
	private static String requireStatusVisualId(String statusId)
	{
		String id = requirePacketText("Status visual id", statusId, PACKET_ID_MAX_LENGTH);
		ShinobiProfile.validateId(id, "status visual");
		return id;
	}

	/**
	 * Client request to open the hub or recover it; one boolean on the wire, true for a screen
	 * open and false for a recovery refresh.
	 */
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
				// The progression gate runs first; if it refuses, nothing in this handler runs,
				// not even the status sync.
				ServerPlayerEntity player = admitProgressionSender(context, "Icee menu open request");
				if (player == null)
					return;
				StatusController.syncCombatModifierStatuses(player);
				// Both branches end with requestImmediateAuthoritativeRefresh, and differ in
				// session handling, the tutorial mark and the flag passed to recoverPendingRolls.
				if (message.openScreen)
				{
					ShinobiHubSessionSystem.open(player);
					// Only a real screen open marks the tutorial step; recovery requests do not.
					ShinobiTutorialSystem.markMenuOpened(player);
					ShinobiRollService.recoverPendingRolls(player, true);
					IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "client hub open");
				}
				else
				{
					// Recovery clears the server-side delta state for this player before the
					// session refresh and the new snapshot request; the open branch does not clear
					// it.
					IceeMenuSnapshotDelta.SERVER.reset(player.func_110124_au());
					ShinobiHubSessionSystem.refresh(player);
					ShinobiRollService.recoverPendingRolls(player, false);
					IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "client hub recovery");
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Carries either a full menu snapshot or a delta. Wire order: full flag, sequence, base
	 * sequence only for deltas, the payload compound, then for deltas the count and names of
	 * removed sections, and finally the open target id. Decoding reads the same order, so encode
	 * and the buffer constructor must change together.
	 */
	public static class IceeMenuSnapshotS2CPacket
	{
		/**
		 * Caps how many removed section names a delta may list; each name is further limited to
		 * 128 characters.
		 */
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
			// Builds a full snapshot with sequence 0 from a bare compound, for callers that have
			// no Outgoing from the delta tracker.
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
			// A null target becomes NONE here, so encode can always write a network id.
			this.openTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
		}

		public IceeMenuSnapshotS2CPacket(PacketBuffer buf)
		{
			this.full = buf.readBoolean();
			this.sequence = buf.func_179260_f();
			// Full snapshots carry no base sequence on the wire, so 0 is used in memory.
			this.baseSequence = this.full ? 0L : buf.func_179260_f();
			CompoundNBT read = buf.func_150793_b();
			if (read == null)
				throw new IllegalStateException("Decoded icee menu snapshot packet is missing its payload.");
			this.snapshot = read;
			List<String> removedSections = new ArrayList<>();
			if (!this.full)
			{
				int count = buf.func_150792_a();
				// The count is checked before the loop, so a negative or oversized count throws
				// before any string is read.
				if (count < 0 || count > MAX_REMOVED_SECTIONS)
					throw new IllegalStateException("Icee menu snapshot delta removes " + count + " sections.");
				for (int i = 0; i < count; i++)
					removedSections.add(buf.func_150789_c(128));
			}
			this.removed = removedSections;
			// The last field maps back through HubOpenTarget.fromNetworkId, after which no bytes
			// may remain.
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
			// The removed list is written only for deltas, mirroring the read in the buffer
			// constructor.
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
			// All fields are read into locals on the network thread, and the removed list is
			// placed in a new ArrayList, so the queued task works from these values rather than
			// the message object.
			CompoundNBT snapshotCopy = message.snapshot.func_74737_b();
			int openTargetId = message.openTarget.getNetworkId();
			boolean full = message.full;
			long sequence = message.sequence;
			long baseSequence = message.baseSequence;
			List<String> removed = new ArrayList<>(message.removed);
			// The six parameter types listed must match handleMenuSnapshotPacket's signature in
			// the client handler exactly, in this order, for ClientOnlyExecutor to find it by
			// name.
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleMenuSnapshotPacket",
					new Class<?>[]{Boolean.TYPE, Long.TYPE, Long.TYPE, CompoundNBT.class, List.class, Integer.TYPE}, full, sequence, baseSequence,
					snapshotCopy, removed, openTargetId));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Opaque squad HUD compound pushed to the client. A null on the send side or a null read on
	 * the receive side becomes an empty compound instead of an error.
	 */
	public static class SquadHudHealthS2CPacket
	{
		private final CompoundNBT snapshot;

		public SquadHudHealthS2CPacket(CompoundNBT snapshot)
		{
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

	/**
	 * Drop toast data. Wire order: item name (128), source name (128), category label (48), accent
	 * color as a raw int and amount.
	 */
	public static class DropNotificationS2CPacket
	{
		private final String itemName;
		private final String sourceName;
		private final String categoryLabel;
		private final int accentColor;
		private final int amount;

		public DropNotificationS2CPacket(String itemName, String sourceName, String categoryLabel, int accentColor, int amount)
		{
			this.itemName = requirePacketText("Drop notification item name", itemName, 128);
			this.sourceName = requirePacketText("Drop notification source name", sourceName, 128);
			this.categoryLabel = requirePacketText("Drop notification category label", categoryLabel, 48);
			// The accent color is stored as given; any int is accepted.
			this.accentColor = accentColor;
			this.amount = requirePositivePacketInt("Drop notification amount", amount);
		}

		public DropNotificationS2CPacket(PacketBuffer buf)
		{
			// Decoding delegates to the validating constructor, so received text is re-trimmed and
			// re-checked, and Java's left-to-right argument evaluation keeps the reads in the same
			// order as encode.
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

  /**
   * Floating damage number for one target entity. Wire: target id, damage as a float, then display
   * type id.
   */
  public static class DamageFeedbackS2CPacket {
    private final int targetEntityId;
    private final float damage;
    private final int displayTypeId;

    public DamageFeedbackS2CPacket(int targetEntityId, float damage, int displayTypeId) {
      this.targetEntityId = requirePositivePacketInt("Damage feedback target entity id", targetEntityId);
      this.damage = requirePositivePacketFloat("Damage feedback damage", damage);
      this.displayTypeId = requireDamageDisplayTypeId(displayTypeId);
    }

    public DamageFeedbackS2CPacket(PacketBuffer buffer) {
      // Arguments are evaluated left to right, so the reads follow the write order in encode, and
      // the constructor re-checks all three values.
      this(buffer.func_150792_a(), buffer.readFloat(), buffer.func_150792_a());
    }
    public static void encode(DamageFeedbackS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.targetEntityId);
      buffer.writeFloat(message.damage);
      buffer.func_150787_b(message.displayTypeId);
    }
    public static DamageFeedbackS2CPacket decode(PacketBuffer buffer) {
      DamageFeedbackS2CPacket packet = new DamageFeedbackS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Damage feedback packet");
      return packet;
    }

    public static void handle(DamageFeedbackS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int targetId = message.targetEntityId;
      float amount = message.damage;
      int displayType = message.displayTypeId;
      // The Class array must match handleDamageFeedback's primitive parameter types; the boxed
      // locals are passed as the arguments.
      context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleDamageFeedback", new Class[] {int.class, float.class, int.class},
          targetId, amount, displayType));
      context.setPacketHandled(true);
    }
  }

  /**
   * Rock Armor overlay state for one entity, sent to everyone tracking it.
   */
  public static class RockArmorVisualS2CPacket {
    private final int entityId;
    private final boolean active;
    private final double current;
    private final double max;
    private final int formationTick;
    private final int hitTick;

    /**
     * Active packets need positive, finite durability with current at most max, e.g. 30 of 50
     * passes and 60 of 50 throws. Inactive packets must carry zero for both durabilities and both
     * ticks, so an inactive state has one encoding. Ticks must be non-negative in either case.
     */
    public RockArmorVisualS2CPacket(int entityId, boolean active, double current, double max, int formationTick, int hitTick) {
      this.entityId = requirePositivePacketInt("Rock Armor visual entity id", entityId);
      this.active = active;
      this.formationTick = requireNonNegativeTicks("Rock Armor visual formation", formationTick);
      this.hitTick = requireNonNegativeTicks("Rock Armor visual hit", hitTick);
      if (active) {
        this.current = requirePositivePacketDouble("Rock Armor visual current durability", current);
        this.max = requirePositivePacketDouble("Rock Armor visual max durability", max);
        if (this.current > this.max) {
          throw new IllegalArgumentException("Rock Armor visual current durability cannot exceed max durability: "
              + this.current + " > " + this.max + ".");
        }
      } else {
        if (
            current != 0.0D
                || max != 0.0D
                || this.formationTick != 0
                || this.hitTick != 0
        ) {
          throw new IllegalArgumentException("Inactive Rock Armor visual packet must carry zero durability and timing fields.");
        }
        this.current = 0.0D;
        this.max = 0.0D;
      }
    }

    public RockArmorVisualS2CPacket(PacketBuffer buffer) {
      // The six reads run left to right in the same order encode writes them, and the constructor
      // applies the active or inactive rules to what was read.
      this(buffer.func_150792_a(), buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.func_150792_a(), buffer.func_150792_a());
    }

    public static void encode(RockArmorVisualS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.entityId);
      buffer.writeBoolean(message.active);
      buffer.writeDouble(message.current);
      buffer.writeDouble(message.max);
      buffer.func_150787_b(message.formationTick);
      buffer.func_150787_b(message.hitTick);
    }

    public static RockArmorVisualS2CPacket decode(PacketBuffer buffer) {
      RockArmorVisualS2CPacket packet = new RockArmorVisualS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Rock Armor visual packet");
      return packet;
    }

    public static void handle(RockArmorVisualS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      boolean active = message.active;
      double current = message.current;
      double max = message.max;
      int formationTick = message.formationTick;
      int hitTick = message.hitTick;
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleRockArmorVisual",
          new Class[] {int.class, boolean.class, double.class, double.class, int.class, int.class},
          entityId, active, current, max, formationTick, hitTick));
      context.setPacketHandled(true);
    }
  }

  /**
   * Status effect visual for one entity: entity id, status id, whether it is active and a
   * non-negative amplifier.
   */
  public static class StatusVisualS2CPacket {
    private final int entityId;
    private final String statusId;
    private final boolean active;
    private final int amplifier;

    public StatusVisualS2CPacket(int entityId, String statusId, boolean active, int amplifier) {
      this.entityId = requirePositivePacketInt("Status visual entity id", entityId);
      this.statusId = requireStatusVisualId(statusId);
      this.active = active;
      this.amplifier = requireNonNegativePacketInt("Status visual amplifier", amplifier);
    }

    public StatusVisualS2CPacket(PacketBuffer buffer) {
      // The status id read is bounded at PACKET_ID_MAX_LENGTH, then checked again by
      // requireStatusVisualId inside the constructor.
      this(buffer.func_150792_a(), buffer.func_150789_c(PACKET_ID_MAX_LENGTH), buffer.readBoolean(), buffer.func_150792_a());
    }

    public static void encode(StatusVisualS2CPacket message, PacketBuffer buffer) {
      // Encode re-validates every field rather than relying on the constructor having done so.
      buffer.func_150787_b(requirePositivePacketInt("Status visual entity id", message.entityId));
      buffer.func_211400_a(requireStatusVisualId(message.statusId), PACKET_ID_MAX_LENGTH);
      buffer.writeBoolean(message.active);
      buffer.func_150787_b(requireNonNegativePacketInt("Status visual amplifier", message.amplifier));
    }

    public static StatusVisualS2CPacket decode(PacketBuffer buffer) {
      StatusVisualS2CPacket packet = new StatusVisualS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Status visual packet");
      return packet;
    }

    public static void handle(StatusVisualS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      String statusId = message.statusId;
      boolean active = message.active;
      int amplifier = message.amplifier;
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleStatusVisual",
          new Class[] {int.class, String.class, boolean.class, int.class},
          entityId, statusId, active, amplifier));
      context.setPacketHandled(true);
    }
  }

  /**
   * Tenseigan orb ring state for one entity. Wire: entity id, active flag, snapshot game tick,
   * epoch and sequence as raw longs, formation id, the availability mask as one unsigned byte,
   * then exactly eight recharge values with no count prefix.
   */
  public static final class TenseiganOrbStateS2CPacket {
    private final int entityId;
    private final boolean active;
    private final long snapshotGameTick;
    private final long epoch;
    private final long sequence;
    private final int formationId;
    private final int availableMask;
    private final int[] remainingTicks;

    public TenseiganOrbStateS2CPacket(int entityId, TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
      if (snapshot == null) {
        throw new IllegalArgumentException("Tenseigan orb packet requires a snapshot.");
      }
      this.entityId = requirePositivePacketInt("Tenseigan orb entity id", entityId);
      this.active = snapshot.active;
      // The snapshot tick must not be negative; epoch and sequence are checked only by the active
      // or inactive rules below.
      this.snapshotGameTick = requireSnapshotGameTick(snapshot.snapshotGameTick);
      this.epoch = snapshot.epoch;
      this.sequence = snapshot.sequence;
      this.formationId = snapshot.formationId;
      this.availableMask = snapshot.availableMask;
      this.remainingTicks = validateTenseiganOrbState(active, epoch, sequence, formationId, availableMask, snapshot.remainingTicks);
    }

    private TenseiganOrbStateS2CPacket(PacketBuffer buffer) {
      this.entityId = requirePositivePacketInt("Tenseigan orb entity id", buffer.func_150792_a());
      this.active = buffer.readBoolean();
      this.snapshotGameTick = requireSnapshotGameTick(buffer.func_179260_f());
      this.epoch = buffer.readLong();
      this.sequence = buffer.readLong();
      this.formationId = buffer.func_150792_a();
      // Read as an unsigned byte, so the mask arrives as 0 to 255 and its range check cannot fail
      // on decode.
      this.availableMask = buffer.readUnsignedByte();
      // Eight values are always read because the count is fixed by the format, not sent.
      int[] remaining = new int[8];
      for (int index = 0; index < remaining.length; index++) {
        remaining[index] = buffer.func_150792_a();
      }
      this.remainingTicks = validateTenseiganOrbState(active, epoch, sequence, formationId, availableMask, remaining);
    }

    public static void encode(TenseiganOrbStateS2CPacket message, PacketBuffer buffer) {
      buffer.func_150787_b(message.entityId);
      buffer.writeBoolean(message.active);
      buffer.func_179254_b(message.snapshotGameTick);
      buffer.writeLong(message.epoch);
      buffer.writeLong(message.sequence);
      buffer.func_150787_b(message.formationId);
      // writeByte keeps only the low eight bits, which loses nothing because validation limits the
      // mask to 0 to 255.
      buffer.writeByte(message.availableMask);
      for (int remaining : message.remainingTicks) {
        buffer.func_150787_b(remaining);
      }
    }

    public static TenseiganOrbStateS2CPacket decode(PacketBuffer buffer) {
      TenseiganOrbStateS2CPacket packet = new TenseiganOrbStateS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Tenseigan orb state packet");
      return packet;
    }

    public static void handle(TenseiganOrbStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      int entityId = message.entityId;
      boolean active = message.active;
      long snapshotGameTick = message.snapshotGameTick;
      long epoch = message.epoch;
      long sequence = message.sequence;
      int formationId = message.formationId;
      int availableMask = message.availableMask;
      // The recharge array is cloned before queueing so the task gets its own copy.
      int[] remaining = message.remainingTicks.clone();
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleTenseiganOrbState",
          new Class[] {
              int.class,
              boolean.class,
              long.class,
              long.class,
              long.class,
              int.class,
              int.class,
              int[].class
          },
          entityId, active, snapshotGameTick, epoch, sequence, formationId, availableMask, remaining));
      context.setPacketHandled(true);
    }

    /**
     * The formation id must index a Formation constant. When active, epoch must be non-zero and
     * bit i of the mask set exactly when remaining[i] is 0: remaining {0,5,0,40,-1,0,0,0} needs
     * mask 0b11100101 = 229. When inactive, epoch, sequence, mask and all eight values must be
     * zero.
     */
    private static int[] validateTenseiganOrbState(
        boolean active, long epoch, long sequence, int formationId, int availableMask, int[] remainingTicks
    ) {
      if (formationId < 0 || formationId >= TenseiganTruthSeekingOrbSystem.Formation.values().length) {
        throw new IllegalArgumentException("Unknown Tenseigan orb formation id: " + formationId + ".");
      }
      if (availableMask < 0 || availableMask > 0xFF) {
        throw new IllegalArgumentException("Invalid Tenseigan orb availability mask: " + availableMask + ".");
      }
      if (remainingTicks == null || remainingTicks.length != 8) {
        throw new IllegalArgumentException("Tenseigan orb packet requires exactly 8 recharge values.");
      }
      if (active && epoch == 0L) {
        throw new IllegalArgumentException("Active Tenseigan orb packet requires a non-zero epoch.");
      }
      if (!active && (epoch != 0L || sequence != 0L || availableMask != 0)) {
        throw new IllegalArgumentException("Inactive Tenseigan orb packet must carry cleared state.");
      }
      int[] validated = remainingTicks.clone();
      for (int index = 0; index < validated.length; index++) {
        int remaining = validated[index];
        // -1 up to 40 recharge ticks; 0 means the orb is ready
        if (remaining < -1 || remaining > 40) {
          throw new IllegalArgumentException(
              "Invalid Tenseigan orb recharge value at index " + index + ": " + remaining + ".");
        }
        boolean markedAvailable = (availableMask & (1 << index)) != 0;
        // A -1 or a positive count marks an orb as unavailable, so its mask bit must be clear.
        if (active && markedAvailable != (remaining == 0)) {
          throw new IllegalArgumentException("Tenseigan orb availability mismatch at index " + index + ".");
        }
        if (!active && remaining != 0) {
          throw new IllegalArgumentException("Inactive Tenseigan orb packet must carry zero recharge values.");
        }
      }
      return validated;
    }

    /**
     * Zero is a valid snapshot tick; only negative ticks throw.
     */
    private static long requireSnapshotGameTick(long tick) {
      if (tick < 0L) {
        throw new IllegalArgumentException("Tenseigan orb snapshot game tick cannot be negative: " + tick + ".");
      }
      return tick;
    }
  }

  /**
   * Turns a null action, from a caller or from a failed id lookup, into an
   * IllegalArgumentException.
   */
  private static DiscordAction requireDiscordAction(DiscordAction action) {
    if (action == null) {
      throw new IllegalArgumentException("Discord action packet requires an action.");
    }
    return action;
  }

  /**
   * Resolves the text through DiscordAction.byId and returns the constant's name(). The packet
   * stores and sends name(), so encode succeeds only if byId accepts name() output.
   */
  private static String requireDiscordActionId(String actionId) {
    return requireDiscordAction(DiscordAction.byId(actionId)).name();
  }

  /**
   * Discord action request; the action travels as its constant name, at most 24 characters, and is
   * re-resolved on every check.
   */
  public static class DiscordActionC2SPacket {
    private final String action;

    public DiscordActionC2SPacket(DiscordAction action) {
      this.action = requireDiscordAction(action).name();
    }

    public DiscordActionC2SPacket(PacketBuffer buffer) {
      // An unknown name read from the wire fails here with IllegalArgumentException before the
      // trailing-byte check.
      this.action = requireDiscordActionId(buffer.func_150789_c(24));
    }

    public static void encode(DiscordActionC2SPacket message, PacketBuffer buffer) {
      buffer.func_211400_a(requireDiscordActionId(message.action), 24);
    }

    public static DiscordActionC2SPacket decode(PacketBuffer buffer) {
      DiscordActionC2SPacket packet = new DiscordActionC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Discord action packet");
      return packet;
    }

    public static void handle(DiscordActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        // The progression gate runs before DiscordIntegrationService is called; a refused sender
        // gets no link and no refresh.
        ServerPlayerEntity player = admitProgressionSender(context, "Discord action");
        if (player == null) {
          return;
        }
        DiscordActionResult result = DiscordIntegrationService.handleAction(player, DiscordAction.byId(message.action));
        // A link URL is sent only when the service result includes one; the snapshot refresh below
        // is requested either way.
        if (result.hasLinkUrl()) {
          sendDiscordLinkUrl(player, result.getLinkUrl());
        }
        IceeMenuSnapshotScheduler.requestImmediateRefresh(player, "discord action response");
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Server-to-client Discord link URL, validated when built, when encoded and again when handled.
   */
  public static class DiscordLinkUrlS2CPacket {
    private final String url;

    public DiscordLinkUrlS2CPacket(String url) {
      this.url = requireDiscordLinkUrl(url);
    }

    public DiscordLinkUrlS2CPacket(PacketBuffer buffer) {
      this(buffer.func_150789_c(DISCORD_LINK_URL_MAX_LENGTH));
    }

    public static void encode(DiscordLinkUrlS2CPacket message, PacketBuffer buffer) {
      buffer.func_211400_a(requireDiscordLinkUrl(message.url), DISCORD_LINK_URL_MAX_LENGTH);
    }

    public static DiscordLinkUrlS2CPacket decode(PacketBuffer buffer) {
      DiscordLinkUrlS2CPacket packet = new DiscordLinkUrlS2CPacket(buffer);
      requireNoTrailingBytes(buffer, "Discord link URL packet");
      return packet;
    }

    public static void handle(DiscordLinkUrlS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // Re-checked on the network thread before queueing, so the client task receives trimmed text
      // of at most 2048 characters.
      String url = requireDiscordLinkUrl(message.url);
      context.enqueueWork(() -> ClientOnlyExecutor.run(
          "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
          "handleDiscordLinkUrl",
          new Class[] {String.class},
          url));
      context.setPacketHandled(true);
    }
  }

  /**
   * Request to put a jutsu requirement into a combat slot. Wire: slot as a four-byte int, then the
   * requirement id.
   */
  public static class AssignCombatSlotC2SPacket {
    private final int slot;
    private final String requirementId;

    public AssignCombatSlotC2SPacket(int slot, String requirementId) {
      validateCombatSlot("Assign combat slot packet", slot);
      this.slot = slot;
      // The id is required (not optional) and must fit the slot's type, so an empty assign cannot
      // be built.
      this.requirementId = requireCombatSlotRequirementId("Assign combat slot packet requirement", slot, requirementId, false);
    }

    public AssignCombatSlotC2SPacket(PacketBuffer buffer) {
      // The slot is read and validated before the id string, because
      // requireCombatSlotRequirementId needs the slot to check compatibility. The id is checked
      // against the registry on the receiving side, so an id unknown there fails decoding.
      int readSlot = buffer.readInt();
      validateCombatSlot("Assign combat slot packet decode", readSlot);
      this.slot = readSlot;
      this.requirementId = requireCombatSlotRequirementId(
          "Assign combat slot packet requirement decode", readSlot, buffer.func_150789_c(PACKET_ID_MAX_LENGTH), false);
    }

    public static void encode(AssignCombatSlotC2SPacket message, PacketBuffer buffer) {
      buffer.writeInt(message.slot);
      buffer.func_211400_a(message.requirementId, PACKET_ID_MAX_LENGTH);
    }

    public static AssignCombatSlotC2SPacket decode(PacketBuffer buffer) {
      AssignCombatSlotC2SPacket packet = new AssignCombatSlotC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Assign combat slot packet");
      return packet;
    }

    public static void handle(AssignCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayerEntity player = requireSender(context, "Assign combat slot");
        // Success sends nothing from this handler; only a refusal answers with a rejection result
        // and then the full slot state so the client can undo its local change.
        boolean assigned = JutsuCombatService.assignSlot(player, message.slot, message.requirementId);
        if (!assigned) {
          sendCombatSlotMutationResult(player, message.slot, message.requirementId, false);
          sendCombatSlotsState(player);
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Request to empty one combat slot; the wire form is the slot as a four-byte int.
   */
  public static class ClearCombatSlotC2SPacket {
    private final int slot;

    public ClearCombatSlotC2SPacket(int slot) {
      validateCombatSlot("Clear combat slot packet", slot);
      this.slot = slot;
    }

    public ClearCombatSlotC2SPacket(PacketBuffer buffer) {
      int readSlot = buffer.readInt();
      validateCombatSlot("Clear combat slot packet decode", readSlot);
      this.slot = readSlot;
    }

    public static void encode(ClearCombatSlotC2SPacket message, PacketBuffer buffer) {
      buffer.writeInt(message.slot);
    }

    public static ClearCombatSlotC2SPacket decode(PacketBuffer buffer) {
      ClearCombatSlotC2SPacket packet = new ClearCombatSlotC2SPacket(buffer);
      requireNoTrailingBytes(buffer, "Clear combat slot packet");
      return packet;
    }

    public static void handle(ClearCombatSlotC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
        ServerPlayerEntity player = requireSender(context, "Clear combat slot");
        boolean cleared = JutsuCombatService.clearSlot(player, message.slot);
        if (!cleared) {
          // A refused clear reports an empty requirement id with accepted false, followed by the
          // full eight-slot state.
          sendCombatSlotMutationResult(player, message.slot, "", false);
          sendCombatSlotsState(player);
        }
      });
      context.setPacketHandled(true);
    }
  }

  /**
   * Broadcasts the subject's appearance settings to every client tracking it and to the subject
   * itself.
   */
  public static void sendTenseiganAppearance(ServerPlayerEntity subject) {
    IceeramenMod.PACKET_HANDLER.send(
        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject),
        new TenseiganAppearanceS2CPacket(subject));
  }

  /**
   * Sends one subject's appearance to a single viewer, built from the same settings lookups.
   */
  public static void sendTenseiganAppearanceTo(ServerPlayerEntity viewer, ServerPlayerEntity subject) {
    IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), new TenseiganAppearanceS2CPacket(subject));
  }

  /**
   * Client intent to change two appearance settings. Wire: two booleans; there is no buffer
   * constructor, so decode builds the packet from the reads directly.
   */
  public static final class TenseiganAppearanceC2SPacket {
    private final boolean cosmeticsSetting;
    private final boolean enabled;

    public TenseiganAppearanceC2SPacket(boolean cosmeticsSetting, boolean enabled) {
      this.cosmeticsSetting = cosmeticsSetting;
      this.enabled = enabled;
    }

    public static void encode(TenseiganAppearanceC2SPacket message, PacketBuffer buffer) {
      buffer.writeBoolean(message.cosmeticsSetting);
      buffer.writeBoolean(message.enabled);
    }

    public static TenseiganAppearanceC2SPacket decode(PacketBuffer buffer) {
      TenseiganAppearanceC2SPacket packet = new TenseiganAppearanceC2SPacket(
          buffer.readBoolean(), buffer.readBoolean());
      requireNoTrailingBytes(buffer, "TCM appearance intent");
      return packet;
    }

    public static void handle(TenseiganAppearanceC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // No admission gate: the sender is resolved inside the task and both flags go to
      // TenseiganAppearanceSettings.update.
      context.enqueueWork(() -> TenseiganAppearanceSettings.update(
          requireSender(context, "TCM appearance"),
          message.cosmeticsSetting,
          message.enabled));
      context.setPacketHandled(true);
    }
  }

	/**
	 * Appearance state for one entity: positive entity id plus the cosmetics and Susanoo color
	 * flags.
	 */
	public static final class TenseiganAppearanceS2CPacket {
		private final int entityId;
		private final boolean cosmetics;
		private final boolean susanooColor;

		public TenseiganAppearanceS2CPacket(ServerPlayerEntity subject) {
			// The public constructor reads both flags from TenseiganAppearanceSettings for the
			// given subject.
			this(subject.func_145782_y(), TenseiganAppearanceSettings.showCosmetics(subject),
					TenseiganAppearanceSettings.useTcmSusanooColor(subject));
		}

		private TenseiganAppearanceS2CPacket(int entityId, boolean cosmetics, boolean susanooColor) {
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
			// Decode uses the private constructor, so a non-positive entity id read from the wire
			// throws before the trailing check.
			TenseiganAppearanceS2CPacket packet = new TenseiganAppearanceS2CPacket(buffer.func_150792_a(),
					buffer.readBoolean(), buffer.readBoolean());
			IceeMenuNetwork.requireNoTrailingBytes(buffer, "TCM appearance state");
			return packet;
		}

		public static void handle(TenseiganAppearanceS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleTenseiganAppearance", new Class[] { int.class, boolean.class, boolean.class },
					Integer.valueOf(message.entityId), Boolean.valueOf(message.cosmetics),
					Boolean.valueOf(message.susanooColor)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request that flips combat mode; the new state reaches the client through other
	 * messages, not from this handler.
	 */
	public static class ToggleCombatModeC2SPacket {
		public ToggleCombatModeC2SPacket() {
		}

		public ToggleCombatModeC2SPacket(PacketBuffer buffer) {
			// Nothing is read, so the constructor itself rejects any payload; decode then repeats
			// the check.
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
				ServerPlayerEntity player = requireSender(context, "Toggle combat mode");
				JutsuCombatService.toggleCombatMode(player);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * One boolean carrying the current combat mode for the client.
	 */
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
			boolean enabled = message.enabled;
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCombatModeState", new Class[] { boolean.class }, Boolean.valueOf(enabled)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Full state of the eight combat slots plus the active hotbar. Wire: hotbar, a count that must
	 * be exactly 8, then eight ids in slot order, where empty strings mean empty slots.
	 */
	public static class CombatSlotsStateS2CPacket {
		private final int activeHotbar;
		private final String[] requirementIds;

		public CombatSlotsStateS2CPacket(int activeHotbar, String[] requirementIds) {
			// The hotbar is validated first, then the array length, then each id against the
			// registry and slot type.
			this.activeHotbar = requireCombatHotbar("Combat slots state packet", activeHotbar);
			if (requirementIds == null)
				throw new IllegalArgumentException("Combat slots state packet requires slot ids.");
			if (requirementIds.length != 8)
				throw new IllegalArgumentException(
						"Combat slots state packet requires exactly 8 slot ids, got " + requirementIds.length + ".");
			// Ids go into a new array, so the caller's array is not held by the packet.
			this.requirementIds = new String[8];
			for (int slot = 1; slot <= 8; slot++) {
				this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
						"Combat slots state packet slot " + slot, slot, requirementIds[slot - 1], true);
			}
		}

		public CombatSlotsStateS2CPacket(PacketBuffer buffer) {
			this.activeHotbar = requireCombatHotbar("Combat slots state packet decode", buffer.func_150792_a());
			// The count is sent even though it is fixed; any value other than 8 fails decoding
			// before slot ids are read.
			int count = buffer.func_150792_a();
			if (count != 8)
				throw new IllegalStateException("Combat slots state packet expected 8 slot ids, got " + count + ".");
			this.requirementIds = new String[8];
			for (int slot = 1; slot <= 8; slot++) {
				// Received ids are checked against the receiving side's JutsuRequirementRegistry,
				// so an id the server knows but the client does not fails this decode.
				this.requirementIds[slot - 1] = requireCombatSlotRequirementId(
						"Combat slots state packet slot " + slot + " decode", slot,
						buffer.func_150789_c(PACKET_ID_MAX_LENGTH), true);
			}
		}

		public static void encode(CombatSlotsStateS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat slots state packet requires a payload.");
			buffer.func_150787_b(requireCombatHotbar("Combat slots state packet", message.activeHotbar));
			buffer.func_150787_b(8);
			for (int slot = 1; slot <= 8; slot++) {
				buffer.func_211400_a(requireCombatSlotRequirementId("Combat slots state packet slot " + slot, slot,
						message.requirementIds[slot - 1], true), PACKET_ID_MAX_LENGTH);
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
			// The slot array is cloned before queueing so the client task gets its own copy.
			String[] slots = message.requirementIds.clone();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleCombatSlotsState", new Class[] { int.class, String[].class },
					Integer.valueOf(hotbar), slots));
			context.setPacketHandled(true);
		}
	}

	/**
	 * One boolean choosing the cycling direction for the active combat hotbar.
	 */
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
	 * Hub session control with two actions, sent as one unsigned byte: 0 keeps the session alive,
	 * 1 closes it.
	 */
	public static final class HubSessionControlC2SPacket {
		private static final int KEEP_ALIVE = 0;
		private static final int CLOSE = 1;

		private final int action;

		/**
		 * Private so instances come only from the keepAlive and closeSession factories or from
		 * decode; any other action value throws.
		 */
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
			// The byte is read unsigned, so a wire value of 255 reaches the check as 255 and is
			// refused.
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
	 * Server's verdict on one slot change: slot, the requirement id (empty allowed) and whether it
	 * was accepted.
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
			// As with the assign request, the slot is read and validated before the id, which is
			// checked for compatibility with it.
			int readSlot = buffer.readInt();
			validateCombatSlot("Combat slot mutation result packet decode", readSlot);
			this.slot = readSlot;
			this.requirementId = requireCombatSlotRequirementId(
					"Combat slot mutation result packet requirement decode", readSlot,
					buffer.func_150789_c(PACKET_ID_MAX_LENGTH), true);
			this.accepted = buffer.readBoolean();
		}

		public static void encode(CombatSlotMutationResultS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Combat slot mutation result packet requires a payload.");
			buffer.writeInt(message.slot);
			buffer.func_211400_a(message.requirementId, PACKET_ID_MAX_LENGTH);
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

	/**
	 * Request to use whatever is in one combat slot; just the slot as a four-byte int.
	 */
	public static class UseCombatSlotC2SPacket {
		private final int slot;

		public UseCombatSlotC2SPacket(int slot) {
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
				// No admission gate and no reply from this handler; JutsuCombatService.useSlot
				// decides everything.
				JutsuCombatService.useSlot(player, message.slot);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Press or release of a combat slot key. Wire: slot as a four-byte int, then the pressed flag.
	 */
	public static class CombatSlotKeyStateC2SPacket {
		private final int slot;
		private final boolean pressed;

		public CombatSlotKeyStateC2SPacket(int slot, boolean pressed) {
			validateCombatSlot("Combat slot key state packet", slot);
			this.slot = slot;
			this.pressed = pressed;
		}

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
				// The Deep Forest check reads the slot before setSlotKeyState runs, so it reflects
				// the slot content at the moment of the press; releases never count as attempts.
				boolean deepForestAttempt = message.pressed
						&& "deep_forest_emergence".equals(ShinobiBuildSystem.getCombatSlot(player, message.slot));
				// The key state is always forwarded; its boolean result is used only for the Deep
				// Forest reply.
				boolean accepted = JutsuCombatService.setSlotKeyState(player, message.slot, message.pressed);
				if (deepForestAttempt) {
					IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
							new DeepForestCastResultS2CPacket(accepted));
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * One boolean telling the client whether its Deep Forest Emergence press was accepted.
	 */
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
	 * Cooldown for one slot. Wire: slot, remaining ticks and total ticks, each as a four-byte int.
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
			// All three values are read before validation so the message can report them together.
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

	 /**
	  * Build slot action: action id (128), positive slot and an optional name of up to 64
	  * characters.
	  */
	 public static class BuildSlotActionC2SPacket {
	  private static final int NAME_MAX_LENGTH = 64;
		 private final String action;
		 private final int slot;
	  private final String name;

		public BuildSlotActionC2SPacket(String action, int slot) {
		   // The two-argument form sends an empty name.
		   this(action, slot, "");
	  }

	  public BuildSlotActionC2SPacket(String action, int slot, String name) {
			 this.action = requirePacketId("Build slot action", action);
			 this.slot = requirePositivePacketInt("Build slot", slot);
	    // The name is not trimmed and may be empty; only null or more than 64 characters are
	    // refused.
	    this.name = requireBuildSlotName(name);
		 }

	public BuildSlotActionC2SPacket(PacketBuffer buffer) {
		   this.action = requirePacketId("Build slot action", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
			 this.slot = requirePositivePacketInt("Build slot", buffer.func_150792_a());
	    this.name = requireBuildSlotName(buffer.func_150789_c(NAME_MAX_LENGTH));
	  }

	  /**
	   * Unlike requirePacketText, this keeps surrounding spaces and allows "", so a 64-character
	   * name with leading spaces is sent as is.
	   */
	  private static String requireBuildSlotName(String name) {
	   if (name == null || name.length() > NAME_MAX_LENGTH) {
	    throw new IllegalArgumentException("Build slot name must be at most " + NAME_MAX_LENGTH + " characters.");
	   }
	   return name;
	  }

		public static void encode(BuildSlotActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.action, PACKET_ID_MAX_LENGTH);
			buffer.func_150787_b(message.slot);
	   buffer.func_211400_a(message.name, NAME_MAX_LENGTH);
		 }

		 public static BuildSlotActionC2SPacket decode(PacketBuffer buffer) {
	   BuildSlotActionC2SPacket packet = new BuildSlotActionC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Build slot action packet");
	   return packet;
		 }

		 public static void handle(BuildSlotActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			 NetworkEvent.Context context = contextSupplier.get();
			 context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Build slot action");
				if (player != null) {
				  // ShinobiBuildSlotService receives the action text as given and interprets it; a
				  // snapshot is requested afterwards whatever the outcome.
				  ShinobiBuildSlotService.handle(player, message.action, message.slot, message.name);
						sendSnapshot(player, false);
					}
				});
			 context.setPacketHandled(true);
		 }
	}

	 /**
	  * Stat draft confirmation carrying a whole compound; a null payload is refused both when
	  * built and when decoded.
	  */
	 public static class ConfirmBuildStatsC2SPacket {
		 private final CompoundNBT stats;

	  public ConfirmBuildStatsC2SPacket(CompoundNBT stats) {
	   if (stats == null) {
	    throw new IllegalArgumentException("Build stat confirmation packet requires a payload.");
	   }
		  this.stats = stats;
		 }

	public ConfirmBuildStatsC2SPacket(PacketBuffer buffer) {
	   CompoundNBT decoded = buffer.func_150793_b();
	   if (decoded == null) {
	    throw new IllegalStateException("Decoded build stat confirmation packet is missing its payload.");
	   }
	   this.stats = decoded;
		 }

		 public static void encode(ConfirmBuildStatsC2SPacket message, PacketBuffer buffer) {
			 buffer.func_150786_a(message.stats);
		 }

		 public static ConfirmBuildStatsC2SPacket decode(PacketBuffer buffer) {
	   ConfirmBuildStatsC2SPacket packet = new ConfirmBuildStatsC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Confirm build stats packet");
	   return packet;
		 }

		 public static void handle(ConfirmBuildStatsC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			 NetworkEvent.Context context = contextSupplier.get();
	   // The result of func_74737_b is taken on the network thread, before queueing, and that
	   // compound is what commitStatDraft receives.
	   CompoundNBT packetStats = message.stats.func_74737_b();
			 context.enqueueWork(() -> {
				// No admission gate here, unlike the build reset and slot action requests.
				ServerPlayerEntity player = requireSender(context, "Confirm build stats");
		   ShinobiBuildSystem.commitStatDraft(player, packetStats);
					sendSnapshot(player, false);
				});
			 context.setPacketHandled(true);
		 }
	}

	 /**
	  * Empty request to reset the build; the token check is left to
	  * ShinobiBuildSystem.requestBuildResetWithToken.
	  */
	 public static class RequestBuildResetC2SPacket {
	  public RequestBuildResetC2SPacket() {
	  }

	  public RequestBuildResetC2SPacket(PacketBuffer buffer) {
	  }

	  public static void encode(RequestBuildResetC2SPacket message, PacketBuffer buffer) {
	  }

	  public static RequestBuildResetC2SPacket decode(PacketBuffer buffer) {
	   RequestBuildResetC2SPacket packet = new RequestBuildResetC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Request build reset packet");
	   return packet;
	  }

	  public static void handle(RequestBuildResetC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   context.enqueueWork(() -> {
	    ServerPlayerEntity player = admitProgressionSender(context, "Request build reset");
	    if (player != null) {
	     // Only admitted senders reach the reset, and the snapshot is requested only for them.
	     ShinobiBuildSystem.requestBuildResetWithToken(player);
	     sendSnapshot(player, false);
	    }
	   });
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Jutsu tree unlock request carrying one node id, checked with requirePacketId on both ends.
	  */
	 public static class UnlockJutsuTreeNodeC2SPacket {
		 private final String nodeId;

	public UnlockJutsuTreeNodeC2SPacket(String nodeId) {
	  this.nodeId = requirePacketId("jutsu tree node", nodeId);
	 }

	public UnlockJutsuTreeNodeC2SPacket(PacketBuffer buffer) {
	  this.nodeId = requirePacketId("jutsu tree node", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
	 }

	 public static void encode(UnlockJutsuTreeNodeC2SPacket message, PacketBuffer buffer) {
		 buffer.func_211400_a(message.nodeId, PACKET_ID_MAX_LENGTH);
	 }

	 public static UnlockJutsuTreeNodeC2SPacket decode(PacketBuffer buffer) {
	  UnlockJutsuTreeNodeC2SPacket packet = new UnlockJutsuTreeNodeC2SPacket(buffer);
	  requireNoTrailingBytes(buffer, "Unlock jutsu tree node packet");
	  return packet;
	 }

	 public static void handle(UnlockJutsuTreeNodeC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		 NetworkEvent.Context context = contextSupplier.get();
		 context.enqueueWork(() -> {
		  ServerPlayerEntity player = requireSender(context, "Unlock jutsu tree node");
		  // The node id goes to JutsuTreeSystem.unlockNode with the third argument fixed at true,
		  // followed by a snapshot request.
		  JutsuTreeSystem.unlockNode(player, message.nodeId, true);
			 sendSnapshot(player, false);
		 });
		 context.setPacketHandled(true);
	 }
	}

	 /**
	  * Genin quiz answers: 1 to 16 values, each -1 to 8, count-prefixed on the wire.
	  */
	 public static class SubmitGeninQuizC2SPacket {
	  private final int[] answers;

	  public SubmitGeninQuizC2SPacket(int[] answers) {
	   this.answers = requireAnswers("Genin quiz", answers);
	  }

	  public SubmitGeninQuizC2SPacket(PacketBuffer buffer) {
	   this.answers = readAnswers(buffer, "Genin quiz");
	  }

	  public static void encode(SubmitGeninQuizC2SPacket message, PacketBuffer buffer) {
	   writeAnswers(buffer, message.answers);
	  }

	  public static SubmitGeninQuizC2SPacket decode(PacketBuffer buffer) {
	   SubmitGeninQuizC2SPacket packet = new SubmitGeninQuizC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Submit Genin quiz packet");
	   return packet;
	  }

	  public static void handle(SubmitGeninQuizC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   // The answers are cloned before queueing, so the task holds its own array.
	   int[] answersSnapshot = message.answers.clone();
	   context.enqueueWork(() -> GeninExamStorySystem.submitQuiz(requireSender(context, "Submit Genin quiz"), answersSnapshot));
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Same answer format and limits as the Genin quiz, submitted to
	  * ChuninExamStorySystem.submitWrittenTest.
	  */
	 public static class SubmitChuninWrittenTestC2SPacket {
	  private final int[] answers;

	public SubmitChuninWrittenTestC2SPacket(int[] answers) {
	   this.answers = requireAnswers("Chunin written test", answers);
	  }

	  public SubmitChuninWrittenTestC2SPacket(PacketBuffer buffer) {
	   this.answers = readAnswers(buffer, "Chunin written test");
	  }

	  public static void encode(SubmitChuninWrittenTestC2SPacket message, PacketBuffer buffer) {
	   writeAnswers(buffer, message.answers);
	  }

	  public static SubmitChuninWrittenTestC2SPacket decode(PacketBuffer buffer) {
	   SubmitChuninWrittenTestC2SPacket packet = new SubmitChuninWrittenTestC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Submit Chunin written test packet");
	   return packet;
	  }

	  public static void handle(SubmitChuninWrittenTestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   int[] answersSnapshot = message.answers.clone();
	   context.enqueueWork(() -> ChuninExamStorySystem.submitWrittenTest(requireSender(context, "Submit Chunin written test"), answersSnapshot));
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Empty request to turn in Genin tokens; what is taken and given is decided by
	  * GeninExamStorySystem.
	  */
	 public static class TurnInGeninTokensC2SPacket {
	  public TurnInGeninTokensC2SPacket() {
	  }

	  public TurnInGeninTokensC2SPacket(PacketBuffer buffer) {
	  }

	  public static void encode(TurnInGeninTokensC2SPacket message, PacketBuffer buffer) {
	  }

	  public static TurnInGeninTokensC2SPacket decode(PacketBuffer buffer) {
	   TurnInGeninTokensC2SPacket packet = new TurnInGeninTokensC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Turn in Genin tokens packet");
	   return packet;
	  }

	  public static void handle(TurnInGeninTokensC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   context.enqueueWork(() -> GeninExamStorySystem.turnInTokens(requireSender(context, "Turn in Genin tokens")));
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Empty request to begin the Chunin written test.
	  */
	 public static class StartChuninWrittenTestC2SPacket {
	  public StartChuninWrittenTestC2SPacket() {
	  }

	  public StartChuninWrittenTestC2SPacket(PacketBuffer buffer) {
	  }

	  public static void encode(StartChuninWrittenTestC2SPacket message, PacketBuffer buffer) {
	  }

	  public static StartChuninWrittenTestC2SPacket decode(PacketBuffer buffer) {
	   StartChuninWrittenTestC2SPacket packet = new StartChuninWrittenTestC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Start Chunin written test packet");
	   return packet;
	  }

	  public static void handle(StartChuninWrittenTestC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   context.enqueueWork(() -> ChuninExamStorySystem.startWrittenTest(requireSender(context, "Start Chunin written test")));
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Empty request to finish the Forest of Death; completion conditions are checked by
	  * ChuninExamStorySystem.
	  */
	 public static class CompleteForestOfDeathC2SPacket {
	  public CompleteForestOfDeathC2SPacket() {
	  }

	  public CompleteForestOfDeathC2SPacket(PacketBuffer buffer) {
	  }

	  public static void encode(CompleteForestOfDeathC2SPacket message, PacketBuffer buffer) {
	  }

	  public static CompleteForestOfDeathC2SPacket decode(PacketBuffer buffer) {
	   CompleteForestOfDeathC2SPacket packet = new CompleteForestOfDeathC2SPacket(buffer);
	   requireNoTrailingBytes(buffer, "Complete Forest of Death packet");
	   return packet;
	  }

	  public static void handle(CompleteForestOfDeathC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   context.enqueueWork(() -> ChuninExamStorySystem.completeForestOfDeath(requireSender(context, "Complete Forest of Death")));
	   context.setPacketHandled(true);
	  }
	 }

	 /**
	  * Combat slot animation cue. Modes are 0 pulse, 1 held start and 2 held stop; any other value
	  * throws.
	  */
	 public static class CombatSlotAnimationS2CPacket {
	  public static final int PULSE = 0;
	  public static final int HELD_START = 1;
	  public static final int HELD_STOP = 2;

	  private final int slot;
	  private final int mode;

	  public CombatSlotAnimationS2CPacket(int slot, int mode) {
	   validateCombatSlot("Combat slot animation packet", slot);
	   validateMode(mode);
	   this.slot = slot;
	   this.mode = mode;
	  }

	  public CombatSlotAnimationS2CPacket(PacketBuffer buffer) {
	   // Both ints are read before either is checked; the slot is then validated before the mode.
	   int readSlot = buffer.readInt();
	   int readMode = buffer.readInt();
	   validateCombatSlot("Combat slot animation packet decode", readSlot);
	   validateMode(readMode);
	   this.slot = readSlot;
	   this.mode = readMode;
	  }

	  public static void encode(CombatSlotAnimationS2CPacket message, PacketBuffer buffer) {
	   buffer.writeInt(message.slot);
	   buffer.writeInt(message.mode);
	  }

	  public static CombatSlotAnimationS2CPacket decode(PacketBuffer buffer) {
	   CombatSlotAnimationS2CPacket packet = new CombatSlotAnimationS2CPacket(buffer);
	   requireNoTrailingBytes(buffer, "Combat slot animation packet");
	   return packet;
	  }

	  public static void handle(CombatSlotAnimationS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   int slot = message.slot;
	   int mode = message.mode;
	   context.enqueueWork(() -> ClientOnlyExecutor.run(
	     "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
	     "handleSlotAnimation",
	     new Class[]{int.class, int.class},
	     slot,
	     mode
	   ));
	   context.setPacketHandled(true);
	  }

	  private static void validateMode(int mode) {
	   if (mode != PULSE && mode != HELD_START && mode != HELD_STOP) {
	    throw new IllegalArgumentException("Combat slot animation packet references invalid mode " + mode + ".");
	   }
	  }
	 }

	 /**
	  * Scorch charge countdown for an owner entity: owner id, remaining ticks, charging flag and
	  * clear flag, sent as two ints and two booleans.
	  */
	 public static class ScorchCountdownS2CPacket {
	  private final int ownerId;
	  private final int remainingTicks;
	  private final boolean charging;
	  private final boolean clear;

	  public ScorchCountdownS2CPacket(int ownerId, int remainingTicks, boolean charging, boolean clear) {
	   this.ownerId = requireScorchCountdownOwner(ownerId);
	   this.remainingTicks = requireScorchCountdownTicks(remainingTicks);
	   // requireScorchCountdownState is passed the raw remainingTicks, which the line before has
	   // already confirmed non-negative.
	   this.charging = requireScorchCountdownState(charging, clear, remainingTicks);
	   this.clear = clear;
	  }

	  public ScorchCountdownS2CPacket(PacketBuffer buffer) {
	   // The four reads run left to right in encode's order, and the constructor applies all three
	   // checks to them.
	   this(buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean());
	  }

	  public static void encode(ScorchCountdownS2CPacket message, PacketBuffer buffer) {
	   // Encode re-validates owner, ticks and the clear rule before writing.
	   buffer.writeInt(requireScorchCountdownOwner(message.ownerId));
	   buffer.writeInt(requireScorchCountdownTicks(message.remainingTicks));
	   buffer.writeBoolean(requireScorchCountdownState(message.charging, message.clear, message.remainingTicks));
	   buffer.writeBoolean(message.clear);
	  }

	  public static ScorchCountdownS2CPacket decode(PacketBuffer buffer) {
	   ScorchCountdownS2CPacket packet = new ScorchCountdownS2CPacket(buffer);
	   requireNoTrailingBytes(buffer, "Scorch countdown packet");
	   return packet;
	  }

	  public static void handle(ScorchCountdownS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   int ownerId = message.ownerId;
	   int remainingTicks = message.remainingTicks;
	   boolean charging = message.charging;
	   boolean clear = message.clear;

	   context.enqueueWork(() -> ClientOnlyExecutor.run(
	     "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
	     "handleScorchCountdown",
	     new Class[]{int.class, int.class, boolean.class, boolean.class},
	     ownerId,
	     remainingTicks,
	     charging,
	     clear
	   ));

	   context.setPacketHandled(true);
	  }

	  private static int requireScorchCountdownOwner(int ownerId) {
	   if (ownerId <= 0) {
	    throw new IllegalArgumentException("Scorch countdown packet requires a positive owner entity id: " + ownerId);
	   }
	   return ownerId;
	  }

	  private static int requireScorchCountdownTicks(int remainingTicks) {
	   if (remainingTicks < 0) {
	    throw new IllegalArgumentException("Scorch countdown packet remaining ticks cannot be negative: " + remainingTicks);
	   }
	   return remainingTicks;
	  }

	  /**
	   * A clear packet must be exactly charging false with zero ticks. A non-clear packet may have
	   * any non-negative ticks, including 0, and either charging value.
	   */
	  private static boolean requireScorchCountdownState(boolean charging, boolean clear, int remainingTicks) {
	   if (clear && (charging || remainingTicks != 0)) {
	    throw new IllegalArgumentException("Scorch countdown clear packet must use charging=false and remainingTicks=0.");
	   }
	   return charging;
	  }
	 }

	 /**
	  * Jutsu burnout meter state: remaining and total ticks, free casts left, delay ticks and the
	  * tick of the last blocked pulse.
	  */
	 public static class JutsuBurnoutStateS2CPacket {
	  private final int remainingTicks;
	  private final int totalTicks;
	  private final int freeCastsRemaining;
	  private final int delayTicks;
	  private final long blockedPulseTick;

	  public JutsuBurnoutStateS2CPacket(
	    int remainingTicks,
	    int totalTicks,
	    int freeCastsRemaining,
	    int delayTicks,
	    long blockedPulseTick
	  ) {
	   // All five values must be non-negative and total at least remaining, e.g. remaining 40 of
	   // total 20 throws.
	   if (remainingTicks < 0 || totalTicks < 0 || freeCastsRemaining < 0 || delayTicks < 0 || blockedPulseTick < 0L) {
	    throw new IllegalArgumentException("Jutsu burnout packet cannot contain negative state.");
	   }
	   if (totalTicks < remainingTicks) {
	    throw new IllegalArgumentException("Jutsu burnout total ticks cannot be below remaining ticks.");
	   }
	   this.remainingTicks = remainingTicks;
	   this.totalTicks = totalTicks;
	   // free casts are capped at two
	   this.freeCastsRemaining = Math.min(2, freeCastsRemaining);
	   this.delayTicks = delayTicks;
	   this.blockedPulseTick = blockedPulseTick;
	  }

	  public JutsuBurnoutStateS2CPacket(PacketBuffer buffer) {
	   // Decoding goes through the same constructor, so the cap also applies to received values: a
	   // wire value of 7 free casts arrives as 2.
	   this(
	     buffer.readInt(),
	     buffer.readInt(),
	     buffer.readInt(),
	     buffer.readInt(),
	     buffer.readLong()
	   );
	  }

	  public static void encode(JutsuBurnoutStateS2CPacket message, PacketBuffer buffer) {
	   buffer.writeInt(message.remainingTicks);
	   buffer.writeInt(message.totalTicks);
	   buffer.writeInt(message.freeCastsRemaining);
	   buffer.writeInt(message.delayTicks);
	   buffer.writeLong(message.blockedPulseTick);
	  }

	  public static JutsuBurnoutStateS2CPacket decode(PacketBuffer buffer) {
	   JutsuBurnoutStateS2CPacket packet = new JutsuBurnoutStateS2CPacket(buffer);
	   requireNoTrailingBytes(buffer, "Jutsu burnout state packet");
	   return packet;
	  }

	  public static void handle(JutsuBurnoutStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
	   NetworkEvent.Context context = contextSupplier.get();
	   int remainingTicks = message.remainingTicks;
	   int totalTicks = message.totalTicks;
	   int freeCasts = message.freeCastsRemaining;
	   int delayTicks = message.delayTicks;
	   long blockedPulseTick = message.blockedPulseTick;

	   context.enqueueWork(() -> ClientOnlyExecutor.run(
	     "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
	     "handleJutsuBurnoutState",
	     new Class[]{int.class, int.class, int.class, int.class, long.class},
	     remainingTicks,
	     totalTicks,
	     freeCasts,
	     delayTicks,
	     blockedPulseTick
	   ));

	   context.setPacketHandled(true);
	  }
	 }

	/**
	 * Chunin final boss choice; the index must be at least 0 and has no upper bound in this class.
	 */
	public static class StartChuninFinalBossC2SPacket {
		private final int bossIndex;

		public StartChuninFinalBossC2SPacket(int bossIndex) {
			this.bossIndex = requireNonNegativePacketInt("Chunin final boss index", bossIndex);
		}

		public StartChuninFinalBossC2SPacket(PacketBuffer buffer) {
			this.bossIndex = requireNonNegativePacketInt("Chunin final boss index", buffer.func_150792_a());
		}

		public static void encode(StartChuninFinalBossC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.bossIndex);
		}

		public static StartChuninFinalBossC2SPacket decode(PacketBuffer buffer) {
			StartChuninFinalBossC2SPacket packet = new StartChuninFinalBossC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Chunin final boss packet");
			return packet;
		}

		public static void handle(StartChuninFinalBossC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The index goes unchanged to ChuninExamStorySystem.startFinalsBoss, which decides
			// whether it names a boss.
			context.enqueueWork(() -> ChuninExamStorySystem.startFinalsBoss(requireSender(context, "Start Chunin final boss"), message.bossIndex));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request that starts the Jonin investigation for the sender.
	 */
	public static class StartJoninInvestigationC2SPacket {
		public StartJoninInvestigationC2SPacket() {
		}

		public StartJoninInvestigationC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartJoninInvestigationC2SPacket message, PacketBuffer buffer) {
		}

		public static StartJoninInvestigationC2SPacket decode(PacketBuffer buffer) {
			StartJoninInvestigationC2SPacket packet = new StartJoninInvestigationC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin investigation packet");
			return packet;
		}

		public static void handle(StartJoninInvestigationC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.startInvestigation(requireSender(context, "Start Jonin investigation")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request for one investigation search; JoninTrialStorySystem decides what the search
	 * finds.
	 */
	public static class SearchJoninInvestigationC2SPacket {
		public SearchJoninInvestigationC2SPacket() {
		}

		public SearchJoninInvestigationC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(SearchJoninInvestigationC2SPacket message, PacketBuffer buffer) {
		}

		public static SearchJoninInvestigationC2SPacket decode(PacketBuffer buffer) {
			SearchJoninInvestigationC2SPacket packet = new SearchJoninInvestigationC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Search Jonin investigation packet");
			return packet;
		}

		public static void handle(SearchJoninInvestigationC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.searchInvestigation(requireSender(context, "Search Jonin investigation")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request that starts the Jonin elite hunt.
	 */
	public static class StartJoninEliteHuntC2SPacket {
		public StartJoninEliteHuntC2SPacket() {
		}

		public StartJoninEliteHuntC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartJoninEliteHuntC2SPacket message, PacketBuffer buffer) {
		}

		public static StartJoninEliteHuntC2SPacket decode(PacketBuffer buffer) {
			StartJoninEliteHuntC2SPacket packet = new StartJoninEliteHuntC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin elite hunt packet");
			return packet;
		}

		public static void handle(StartJoninEliteHuntC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.startEliteHunt(requireSender(context, "Start Jonin elite hunt")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request to complete the elite hunt; its handler calls
	 * JoninTrialStorySystem.turnInEliteDrops.
	 */
	public static class CompleteJoninEliteHuntC2SPacket {
		public CompleteJoninEliteHuntC2SPacket() {
		}

		public CompleteJoninEliteHuntC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(CompleteJoninEliteHuntC2SPacket message, PacketBuffer buffer) {
		}

		public static CompleteJoninEliteHuntC2SPacket decode(PacketBuffer buffer) {
			CompleteJoninEliteHuntC2SPacket packet = new CompleteJoninEliteHuntC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Complete Jonin elite hunt packet");
			return packet;
		}

		public static void handle(CompleteJoninEliteHuntC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.turnInEliteDrops(requireSender(context, "Complete Jonin elite hunt")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request that starts the Jonin leadership trial.
	 */
	public static class StartJoninLeadershipTrialC2SPacket {
		public StartJoninLeadershipTrialC2SPacket() {
		}

		public StartJoninLeadershipTrialC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartJoninLeadershipTrialC2SPacket message, PacketBuffer buffer) {
		}

		public static StartJoninLeadershipTrialC2SPacket decode(PacketBuffer buffer) {
			StartJoninLeadershipTrialC2SPacket packet = new StartJoninLeadershipTrialC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Jonin leadership trial packet");
			return packet;
		}

		public static void handle(StartJoninLeadershipTrialC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.startLeadershipTrial(requireSender(context, "Start Jonin leadership trial")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Squad command text, trimmed and limited to 32 characters on both ends.
	 */
	public static class JoninSquadCommandC2SPacket {
		private final String command;

		public JoninSquadCommandC2SPacket(String command) {
			this.command = requirePacketText("squad command", command, 32);
		}

		public JoninSquadCommandC2SPacket(PacketBuffer buffer) {
			// The read is capped at 32 characters and then trimmed and re-checked, so
			// whitespace-only text fails decoding.
			this.command = requirePacketText("squad command", buffer.func_150789_c(32), 32);
		}

		public static void encode(JoninSquadCommandC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.command, 32);
		}

		public static JoninSquadCommandC2SPacket decode(PacketBuffer buffer) {
			JoninSquadCommandC2SPacket packet = new JoninSquadCommandC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Jonin squad command packet");
			return packet;
		}

		public static void handle(JoninSquadCommandC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			String command = message.command;
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Jonin squad command");
				// The world time feeds the throttle. With no world the time is 0, so once a
				// positive tick has been stored, 0 minus that tick is negative and the command is
				// refused.
				if (!shouldAcceptSquadCommand(player.getPersistentData(), player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E(), command))
					return;
				// While a leadership trial's squad command mode is active the command goes to
				// JoninTrialStorySystem; otherwise it goes to the permanent squad.
				if (JoninTrialStorySystem.isLeadershipSquadCommandActive(player))
					JoninTrialStorySystem.setSquadCommand(player, command);
				else
					ShinobiSquadSystem.setSquadCommand(player, command);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Candidate reroll request. Wire: one index, -1 for all candidates or 0 to 2 for one.
	 */
	public static class RerollSquadCandidatesC2SPacket {
		private final int candidateIndex;

		public RerollSquadCandidatesC2SPacket() {
			// The no-argument form asks for all candidates by sending -1.
			this(-1);
		}

		public RerollSquadCandidatesC2SPacket(int candidateIndex) {
			this.candidateIndex = requireSquadCandidateIndex("Squad reroll candidate index", candidateIndex, true);
		}

		public RerollSquadCandidatesC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150792_a());
		}

		public static void encode(RerollSquadCandidatesC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.candidateIndex);
		}

		public static RerollSquadCandidatesC2SPacket decode(PacketBuffer buffer) {
			RerollSquadCandidatesC2SPacket packet = new RerollSquadCandidatesC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Reroll squad candidates packet");
			return packet;
		}

		public static void handle(RerollSquadCandidatesC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Reroll squad candidates");
				if (player == null)
					return;
				// A negative index rerolls every candidate
				if (message.candidateIndex < 0)
					ShinobiSquadSystem.rerollCandidates(player);
				else
					ShinobiSquadSystem.rerollCandidate(player, message.candidateIndex);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Recruit one of the three candidates; only 0 to 2 are accepted, not -1.
	 */
	public static class RecruitSquadMemberC2SPacket {
		private final int candidateIndex;

		public RecruitSquadMemberC2SPacket(int candidateIndex) {
			this.candidateIndex = requireSquadCandidateIndex("Squad recruit candidate index", candidateIndex, false);
		}

		public RecruitSquadMemberC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150792_a());
		}

		public static void encode(RecruitSquadMemberC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.candidateIndex);
		}

		public static RecruitSquadMemberC2SPacket decode(PacketBuffer buffer) {
			RecruitSquadMemberC2SPacket packet = new RecruitSquadMemberC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Recruit squad member packet");
			return packet;
		}

		public static void handle(RecruitSquadMemberC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Recruit squad member");
				if (player != null)
					ShinobiSquadSystem.recruitCandidate(player, message.candidateIndex);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Replace a squad member: candidate index 0 to 2 and squad slot 1 to 3, read in that order.
	 */
	public static class ReplaceSquadMemberC2SPacket {
		private final int candidateIndex;
		private final int slot;

		public ReplaceSquadMemberC2SPacket(int candidateIndex, int slot) {
			this.candidateIndex = requireSquadCandidateIndex("Squad replace candidate index", candidateIndex, false);
			this.slot = requireSquadSlot("Squad replace slot", slot);
		}

		public ReplaceSquadMemberC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150792_a(), buffer.func_150792_a());
		}

		public static void encode(ReplaceSquadMemberC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.candidateIndex);
			buffer.func_150787_b(message.slot);
		}

		public static ReplaceSquadMemberC2SPacket decode(PacketBuffer buffer) {
			ReplaceSquadMemberC2SPacket packet = new ReplaceSquadMemberC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Replace squad member packet");
			return packet;
		}

		public static void handle(ReplaceSquadMemberC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Replace squad member");
				if (player != null)
					ShinobiSquadSystem.replaceMember(player, message.candidateIndex, message.slot);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Dismiss by squad slot 1 to 3; the release request below dismisses by member id instead.
	 */
	public static class DismissSquadMemberC2SPacket {
		private final int slot;

		public DismissSquadMemberC2SPacket(int slot) {
			this.slot = requireSquadSlot("Dismiss squad slot", slot);
		}

		public DismissSquadMemberC2SPacket(PacketBuffer buffer) {
			this(buffer.func_150792_a());
		}

		public static void encode(DismissSquadMemberC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.slot);
		}

		public static DismissSquadMemberC2SPacket decode(PacketBuffer buffer) {
			DismissSquadMemberC2SPacket packet = new DismissSquadMemberC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Dismiss squad member packet");
			return packet;
		}

		public static void handle(DismissSquadMemberC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Dismiss squad member");
				if (player != null)
					ShinobiSquadSystem.dismissMember(player, message.slot);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Assign a member to a slot. The member id may be empty, and the slot must be 1 to 3.
	 */
	public static class AssignSquadMemberC2SPacket {
		private final String memberId;
		private final int slot;

		public AssignSquadMemberC2SPacket(String memberId, int slot) {
			this.memberId = requireOptionalPacketId("assign squad member", memberId);
			this.slot = requireSquadSlot("Assign squad slot", slot);
		}

		public AssignSquadMemberC2SPacket(PacketBuffer buffer) {
			// The wire bound for the member id is 64 characters, below the 128 that
			// requireOptionalPacketId allows.
			this.memberId = requireOptionalPacketId("assign squad member", buffer.func_150789_c(64));
			this.slot = requireSquadSlot("Assign squad slot", buffer.func_150792_a());
		}

		public static void encode(AssignSquadMemberC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.memberId, 64);
			buffer.func_150787_b(message.slot);
		}

		public static AssignSquadMemberC2SPacket decode(PacketBuffer buffer) {
			AssignSquadMemberC2SPacket packet = new AssignSquadMemberC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Assign squad member packet");
			return packet;
		}

		public static void handle(AssignSquadMemberC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Assign squad member");
				if (player != null)
					ShinobiSquadSystem.assignActiveMember(player, message.memberId, message.slot);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Release a member by id; unlike assign the id is required.
	 */
	public static class ReleaseSquadMemberC2SPacket {
		private final String memberId;

		public ReleaseSquadMemberC2SPacket(String memberId) {
			this.memberId = requirePacketId("release squad member", memberId);
		}

		public ReleaseSquadMemberC2SPacket(PacketBuffer buffer) {
			this.memberId = requirePacketId("release squad member", buffer.func_150789_c(64));
		}

		public static void encode(ReleaseSquadMemberC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.memberId, 64);
		}

		public static ReleaseSquadMemberC2SPacket decode(PacketBuffer buffer) {
			ReleaseSquadMemberC2SPacket packet = new ReleaseSquadMemberC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Release squad member packet");
			return packet;
		}

		public static void handle(ReleaseSquadMemberC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Release squad member");
				if (player != null)
					ShinobiSquadSystem.dismissMember(player, message.memberId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request to toggle squad deployment, behind the progression gate.
	 */
	public static class ToggleSquadDeployC2SPacket {
		public ToggleSquadDeployC2SPacket() {
		}

		public ToggleSquadDeployC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(ToggleSquadDeployC2SPacket message, PacketBuffer buffer) {
		}

		public static ToggleSquadDeployC2SPacket decode(PacketBuffer buffer) {
			ToggleSquadDeployC2SPacket packet = new ToggleSquadDeployC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Toggle squad deploy packet");
			return packet;
		}

		public static void handle(ToggleSquadDeployC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Toggle squad deploy");
				if (player != null)
					ShinobiSquadSystem.toggleDeploy(player);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Empty request to report the leadership trial result to JoninTrialStorySystem.
	 */
	public static class ReportJoninLeadershipC2SPacket {
		public ReportJoninLeadershipC2SPacket() {
		}

		public ReportJoninLeadershipC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(ReportJoninLeadershipC2SPacket message, PacketBuffer buffer) {
		}

		public static ReportJoninLeadershipC2SPacket decode(PacketBuffer buffer) {
			ReportJoninLeadershipC2SPacket packet = new ReportJoninLeadershipC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Report Jonin leadership packet");
			return packet;
		}

		public static void handle(ReportJoninLeadershipC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> JoninTrialStorySystem.reportLeadership(requireSender(context, "Report Jonin leadership")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Request to start a mission by id, checked with requirePacketId on both ends.
	 */
	public static class StartMissionC2SPacket {
		private final String missionId;

		public StartMissionC2SPacket(String missionId) {
			this.missionId = requirePacketId("start mission", missionId);
		}

		public StartMissionC2SPacket(PacketBuffer buffer) {
			// The 128 bound is larger than the 32 and 64 limits used for squad fields.
			this.missionId = requirePacketId("start mission", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
		}

		public static void encode(StartMissionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.missionId, PACKET_ID_MAX_LENGTH);
		}

		public static StartMissionC2SPacket decode(PacketBuffer buffer) {
			StartMissionC2SPacket packet = new StartMissionC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start mission packet");
			return packet;
		}

		public static void handle(StartMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Start mission");
				// No admission gate and no snapshot request here; ShinobiMissionEngine.start
				// handles everything after the sender is resolved.
				ShinobiMissionEngine.start(player, message.missionId);
			});
			context.setPacketHandled(true);
		}
	}

    public static class ClaimMissionC2SPacket {
        private final String missionId;

        public ClaimMissionC2SPacket(String missionId) {
            this.missionId = requirePacketId("claim mission", missionId);
        }

        public ClaimMissionC2SPacket(PacketBuffer buffer) {
            // The id then passes the same check as the constructor that takes a String.
            missionId = requirePacketId("claim mission", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
        }

        public static void encode(ClaimMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, PACKET_ID_MAX_LENGTH);
        }

        public static ClaimMissionC2SPacket decode(PacketBuffer buffer) {
            ClaimMissionC2SPacket packet = new ClaimMissionC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Claim mission packet");
            return packet;
        }

        public static void handle(ClaimMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Claim mission");
                // The false third argument is passed to ShinobiMissionEngine.complete unchanged.
                ShinobiMissionEngine.complete(player, message.missionId, false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Request to abandon a mission by id.
     */
    public static class AbandonMissionC2SPacket {
        private final String missionId;

        public AbandonMissionC2SPacket(String missionId) {
            this.missionId = requirePacketId("abandon mission", missionId);
        }

        public AbandonMissionC2SPacket(PacketBuffer buffer) {
            missionId = requirePacketId("abandon mission", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
        }

        public static void encode(AbandonMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, PACKET_ID_MAX_LENGTH);
        }

        public static AbandonMissionC2SPacket decode(PacketBuffer buffer) {
            AbandonMissionC2SPacket packet = new AbandonMissionC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Abandon mission packet");
            return packet;
        }

        public static void handle(AbandonMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(
                    () -> ShinobiMissionEngine.abandon(requireSender(context, "Abandon mission"), message.missionId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Mission reroll for an arena mission or a village mission. Wire: one byte that is 0 or 1,
     * then the mission id; there is no buffer constructor.
     */
    public static class RerollMissionC2SPacket {
        private final boolean arena;
        private final String missionId;

        public RerollMissionC2SPacket(boolean arena, String missionId) {
            this.arena = arena;
            this.missionId = requirePacketId("reroll mission", missionId);
        }

        public static void encode(RerollMissionC2SPacket message, PacketBuffer buffer) {
            buffer.writeBoolean(message.arena);
            buffer.func_211400_a(message.missionId, PACKET_ID_MAX_LENGTH);
        }

        public static RerollMissionC2SPacket decode(PacketBuffer buffer) {
            // writeBoolean on the encode side produces this byte, and values above 1 are refused
            // explicitly instead of being read as true.
            int kind = buffer.readUnsignedByte();
            if (kind > 1)
                throw new IllegalStateException("Reroll mission packet has an invalid mission kind.");
            RerollMissionC2SPacket packet = new RerollMissionC2SPacket(kind == 1, buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
            requireNoTrailingBytes(buffer, "Reroll mission packet");
            return packet;
        }

        public static void handle(RerollMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = admitProgressionSender(context, "Reroll mission");
                if (player == null)
                    return;
                // Arena rerolls send the result message to the player in chat; village rerolls
                // send nothing from here. Both paths end with a snapshot request.
                if (message.arena) {
                    ArenaPvpMissionSystem.ActionResult result =
                            ArenaPvpMissionSystem.reroll(player, message.missionId);
                    player.func_146105_b(new StringTextComponent(result.message), false);
                } else {
                    VillageMissionEngine.reroll(player, message.missionId);
                }
                sendSnapshot(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Track a mission by id; empty text is allowed and passed to ShinobiMissionEngine.track as "".
     */
    public static class TrackMissionC2SPacket {
        private final String missionId;

        public TrackMissionC2SPacket(String missionId) {
            this.missionId = requireOptionalPacketId("track mission", missionId);
        }

        public TrackMissionC2SPacket(PacketBuffer buffer) {
            missionId = requireOptionalPacketId("track mission", buffer.func_150789_c(PACKET_ID_MAX_LENGTH));
        }

        public static void encode(TrackMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, PACKET_ID_MAX_LENGTH);
        }

        public static TrackMissionC2SPacket decode(PacketBuffer buffer) {
            TrackMissionC2SPacket packet = new TrackMissionC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Track mission packet");
            return packet;
        }

        public static void handle(TrackMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Track mission");
                ShinobiMissionEngine.track(player, message.missionId);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty request to activate an XP boost, behind the progression gate and followed by a
     * snapshot.
     */
    public static class ActivateXpBoostC2SPacket {
        public ActivateXpBoostC2SPacket() {}

        public ActivateXpBoostC2SPacket(PacketBuffer buffer) {}

        public static void encode(ActivateXpBoostC2SPacket message, PacketBuffer buffer) {}

        public static ActivateXpBoostC2SPacket decode(PacketBuffer buffer) {
            ActivateXpBoostC2SPacket packet = new ActivateXpBoostC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Activate XP boost packet");
            return packet;
        }

        public static void handle(ActivateXpBoostC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = admitProgressionSender(context, "Activate XP boost");
                if (player != null) {
                    XpBoostService.activate(player);
                    sendSnapshot(player, false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Empty request to claim the reward stash, behind the progression gate and followed by a
     * snapshot.
     */
    public static class ClaimRewardStashC2SPacket {
        public ClaimRewardStashC2SPacket() {}

        public ClaimRewardStashC2SPacket(PacketBuffer buffer) {}

        public static void encode(ClaimRewardStashC2SPacket message, PacketBuffer buffer) {}

        public static ClaimRewardStashC2SPacket decode(PacketBuffer buffer) {
            ClaimRewardStashC2SPacket packet = new ClaimRewardStashC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Claim reward stash packet");
            return packet;
        }

        public static void handle(ClaimRewardStashC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = admitProgressionSender(context, "Claim reward stash");
                if (player != null) {
                    RewardStash.claim(player);
                    sendSnapshot(player, false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Join or leave the arena queue as one boolean.
     */
    public static class PvpArenaQueueC2SPacket {
        private final boolean join;

        public PvpArenaQueueC2SPacket(boolean join) {
            this.join = join;
        }

        public PvpArenaQueueC2SPacket(PacketBuffer buffer) {
            join = buffer.readBoolean();
        }

        public static void encode(PvpArenaQueueC2SPacket message, PacketBuffer buffer) {
            buffer.writeBoolean(message.join);
        }

        public static PvpArenaQueueC2SPacket decode(PacketBuffer buffer) {
            PvpArenaQueueC2SPacket packet = new PvpArenaQueueC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "PvP arena queue packet");
            return packet;
        }

        public static void handle(PvpArenaQueueC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "PvP arena queue");
                // The arena state is pushed only when joining or leaving changed something; an
                // unchanged request sends nothing back.
                boolean changed = message.join ? ShinobiPvpArenaSystem.joinQueue(player)
                        : ShinobiPvpArenaSystem.leaveQueue(player);
                if (changed)
                    sendPvpArenaState(player);
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Compact squad HUD state. Wire: a flags byte, then command, roster count, alive count and
     * required alive count as one byte each, then three slots. Each slot has status, health and
     * max health; permanent squads add label category, shifted entity id and tier color, which
     * leadership squads omit.
     */
    public static class SquadHudStateS2CPacket {
        private static final int FLAG_LEADERSHIP = 0b01;
        private static final int FLAG_ACTIVE = 0b10;
        /**
         * Any flag bit outside these two makes decoding fail.
         */
        private static final int KNOWN_FLAGS = FLAG_LEADERSHIP | FLAG_ACTIVE;

        private final SquadHudSyncState state;

        public SquadHudStateS2CPacket(SquadHudSyncState state) {
            if (state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            this.state = state;
        }

        private SquadHudStateS2CPacket(int flags, PacketBuffer buffer) {
            // Bit 0 selects leadership mode, with permanent as the fallback, and bit 1 carries the
            // active flag.
            SquadHudSyncState.Mode mode = (flags & FLAG_LEADERSHIP) != 0 ? SquadHudSyncState.Mode.LEADERSHIP
                    : SquadHudSyncState.Mode.PERMANENT;
            boolean active = (flags & FLAG_ACTIVE) != 0;
            SquadHudSyncState.Command command = SquadHudSyncState.Command.fromNetworkId(buffer.readUnsignedByte());
            int rosterCount = buffer.readUnsignedByte();
            int aliveCount = buffer.readUnsignedByte();
            int requiredAliveCount = buffer.readUnsignedByte();
            // Cross-checks on the header: leadership must declare exactly 3 roster slots, and
            // permanent squads must declare a required alive count of 0.
            if (mode == SquadHudSyncState.Mode.LEADERSHIP && rosterCount != 3) {
                throw new IllegalArgumentException(
                        "Leadership squad HUD must declare exactly three roster slots.");
            }
            if (mode == SquadHudSyncState.Mode.PERMANENT && requiredAliveCount != 0) {
                throw new IllegalArgumentException(
                        "Permanent squad HUD cannot declare a leadership survival count.");
            }
            // Exactly three slots are read, since the format has no slot count.
            SquadHudSyncState.Slot[] slots =
                    new SquadHudSyncState.Slot[3];
            for (int index = 0; index < slots.length; index++) {
                SquadHudSyncState.Status status =
                        SquadHudSyncState.Status.fromNetworkId(buffer.readUnsignedByte());
                float health = buffer.readFloat();
                float maxHealth = buffer.readFloat();
                if (mode == SquadHudSyncState.Mode.LEADERSHIP) {
                    // Leadership slots carry no label, entity id or tier color on the wire
                    slots[index] = SquadHudSyncState.Slot.of(status,
                            SquadHudSyncState.LabelCategory.TRAINEE, -1,
                            health, maxHealth, 0);
                } else {
                    SquadHudSyncState.LabelCategory label = SquadHudSyncState.LabelCategory
                            .fromNetworkId(buffer.readUnsignedByte());
                    int entityId = decodeOptionalEntityId(buffer.func_150792_a());
                    int tierColor = buffer.readInt();
                    slots[index] = SquadHudSyncState.Slot.of(status, label, entityId, health, maxHealth,
                            tierColor);
                }
            }
            // Leadership decoding passes no roster count to the factory, because the header check
            // has already fixed it at 3.
            state = mode == SquadHudSyncState.Mode.LEADERSHIP
                    ? SquadHudSyncState.leadership(active, command, aliveCount, requiredAliveCount, slots)
                    : SquadHudSyncState.permanent(active, command, rosterCount, aliveCount, slots);
        }

        public SquadHudStateS2CPacket(PacketBuffer buffer) {
            // The flags byte is read and checked before the private constructor reads the rest.
            this(requireSquadHudFlags(buffer.readUnsignedByte()), buffer);
        }

        public static void encode(SquadHudStateS2CPacket message, PacketBuffer buffer) {
            if (message == null || message.state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            SquadHudSyncState state = message.state;
            boolean leadership = state.getMode() == SquadHudSyncState.Mode.LEADERSHIP;
            // Flags are rebuilt from the state, e.g. an active leadership squad writes 0b11 = 3
            // and an inactive permanent squad writes 0.
            int flags = (leadership ? FLAG_LEADERSHIP : 0) | (state.isActive() ? FLAG_ACTIVE : 0);
            buffer.writeByte(flags);
            buffer.writeByte(state.getCommand().getNetworkId());
            buffer.writeByte(state.getRosterCount());
            buffer.writeByte(state.getAliveCount());
            buffer.writeByte(state.getRequiredAliveCount());
            for (SquadHudSyncState.Slot slot : state.getSlots()) {
                buffer.writeByte(slot.getStatus().getNetworkId());
                buffer.writeFloat(slot.getHealth());
                buffer.writeFloat(slot.getMaxHealth());
                if (!leadership) {
                    buffer.writeByte(slot.getLabelCategory().getNetworkId());
                    buffer.func_150787_b(encodeOptionalEntityId(slot.getEntityId()));
                    buffer.writeInt(slot.getTierColor());
                }
            }
        }

        public static SquadHudStateS2CPacket decode(PacketBuffer buffer) {
            SquadHudStateS2CPacket packet = new SquadHudStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Squad HUD state packet");
            return packet;
        }

        public static void handle(SquadHudStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null || message.state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            // Converted to a snapshot compound before queueing and delivered to the same client
            // method the health packet uses.
            CompoundNBT snapshot = message.state.toSnapshot();
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleSquadHudHealth", new Class[] {CompoundNBT.class}, snapshot));
            context.setPacketHandled(true);
        }

        public CompoundNBT toSnapshot() {
            return state.toSnapshot();
        }

        SquadHudSyncState getState() {
            return state;
        }

        private static int requireSquadHudFlags(int flags) {
            if ((flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalArgumentException(
                        "Squad HUD state packet contains unknown flags: " + flags + ".");
            }
            return flags;
        }

        // Shifts the id by one so that -1 (no entity) fits an unsigned VarInt
        private static int encodeOptionalEntityId(int entityId) {
            // Valid ids are -1 to Integer.MAX_VALUE - 1. MAX_VALUE is refused because adding 1
            // would overflow to a negative number. Example: 42 is sent as 43 and -1 as 0.
            if (entityId < -1 || entityId == Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Squad HUD entity id is outside the compact packet range: " + entityId + ".");
            }
            return entityId + 1;
        }

        private static int decodeOptionalEntityId(int encoded) {
            // Reverses the shift, so 0 decodes to -1 and 43 to 42; a negative read value throws.
            if (encoded < 0) {
                throw new IllegalArgumentException(
                        "Squad HUD encoded entity id cannot be negative.");
            }
            return encoded - 1;
        }
    }

    /**
     * Player-facing arena status. Wire: a flags byte for enabled, queued and in-match, six counts,
     * and the arena and opponent names only when the in-match flag is set.
     */
    public static class PvpArenaStateS2CPacket {
        private static final int FLAG_ENABLED = 0b0000_0001;
        private static final int FLAG_QUEUED = 0b0000_0010;
        private static final int FLAG_IN_MATCH = 0b0000_0100;
        private static final int KNOWN_FLAGS = FLAG_ENABLED | FLAG_QUEUED | FLAG_IN_MATCH;
        private static final String DISABLED_TEXT =
                "PvP arena is only available on the multiplayer server.";

        private final boolean enabled, queued, inMatch;
        private final int arenaCount;
        private final int activeMatches;
        private final int queueSize, queuePosition, matchSeconds, remainingSeconds;
        private final String arenaName, opponentName;

        /**
         * Counts must be non-negative and the match duration positive. Cross-rules: active matches
         * at most arena count, queue position at most queue size, queued exactly when position is
         * above 0, never queued and in a match at once, a match needs an active match, remaining
         * time only in a match, a locked arena shows no queue or match, and no arenas means no
         * queue.
         */
        public PvpArenaStateS2CPacket(boolean enabled, boolean queued, boolean inMatch, int arenaCount,
                int activeMatches, int queueSize, int queuePosition, int matchSeconds,
                int remainingSeconds, String arenaName, String opponentName) {
            this.enabled = enabled;
            this.queued = queued;
            this.inMatch = inMatch;
            this.arenaCount = requireNonNegativePacketInt("PvP arena count", arenaCount);
            this.activeMatches =
                    requireNonNegativePacketInt("PvP arena active match count", activeMatches);
            this.queueSize = requireNonNegativePacketInt("PvP arena queue size", queueSize);
            this.queuePosition =
                    requireNonNegativePacketInt("PvP arena queue position", queuePosition);
            this.matchSeconds =
                    requirePositivePacketInt("PvP arena match duration", matchSeconds);
            this.remainingSeconds =
                    requireNonNegativePacketInt("PvP arena remaining duration", remainingSeconds);
            if (this.activeMatches > this.arenaCount) {
                throw new IllegalArgumentException(
                        "PvP arena active match count cannot exceed arena count.");
            }
            if (this.queuePosition > this.queueSize) {
                throw new IllegalArgumentException(
                        "PvP arena queue position cannot exceed queue size.");
            }
            // For example queued with position 0 throws, and not queued with position 2 also
            // throws.
            if (this.queued != (this.queuePosition > 0)) {
                throw new IllegalArgumentException(
                        "PvP arena queued state must agree with queue position.");
            }
            if (this.queued && this.inMatch) {
                throw new IllegalArgumentException(
                        "PvP arena player cannot be queued and in a match simultaneously.");
            }
            if (this.inMatch && this.activeMatches == 0) {
                throw new IllegalArgumentException(
                        "PvP arena match state requires an active match.");
            }
            if (!this.inMatch && this.remainingSeconds != 0) {
                throw new IllegalArgumentException(
                        "PvP arena idle state cannot include a remaining duration.");
            }
            if (!this.enabled && (this.queued || this.inMatch || this.queuePosition != 0)) {
                throw new IllegalArgumentException(
                        "Locked PvP arena state cannot mark the player queued or in a match.");
            }
            if (this.arenaCount == 0 && this.queueSize != 0) {
                throw new IllegalArgumentException(
                        "Unavailable PvP arenas cannot expose a queue.");
            }
            // Names are required only in a match, trimmed and at most 64 characters; when idle
            // they must be blank and are stored as "".
            if (this.inMatch) {
                this.arenaName =
                        requirePacketText("PvP arena name", arenaName, 64);
                this.opponentName =
                        requirePacketText("PvP arena opponent name", opponentName,
                                64);
            } else {
                if ((arenaName != null && !arenaName.trim().isEmpty())
                        || (opponentName != null && !opponentName.trim().isEmpty())) {
                    throw new IllegalArgumentException(
                            "PvP arena idle state cannot include arena or opponent labels.");
                }
                this.arenaName = "";
                this.opponentName = "";
            }
        }

        private PvpArenaStateS2CPacket(int flags, PacketBuffer buffer) {
            // Arguments evaluate left to right, so the six reads happen in encode's order, and the
            // two name reads run only when the in-match bit is set, matching encode.
            this((flags & FLAG_ENABLED) != 0, (flags & FLAG_QUEUED) != 0,
                    (flags & FLAG_IN_MATCH) != 0, buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.func_150792_a(),
                    (flags & FLAG_IN_MATCH) != 0
                            ? buffer.func_150789_c(64) : "",
                    (flags & FLAG_IN_MATCH) != 0
                            ? buffer.func_150789_c(64) : "");
        }

        public PvpArenaStateS2CPacket(PacketBuffer buffer) {
            this(requirePvpArenaFlags(buffer.readUnsignedByte()), buffer);
        }

        public static void encode(PvpArenaStateS2CPacket message, PacketBuffer buffer) {
            if (message == null)
                throw new IllegalArgumentException("PvP arena state packet requires a payload.");
            int flags = (message.enabled ? FLAG_ENABLED : 0) | (message.queued ? FLAG_QUEUED : 0)
                    | (message.inMatch ? FLAG_IN_MATCH : 0);
            buffer.writeByte(flags);
            buffer.func_150787_b(message.arenaCount);
            buffer.func_150787_b(message.activeMatches);
            buffer.func_150787_b(message.queueSize);
            buffer.func_150787_b(message.queuePosition);
            buffer.func_150787_b(message.matchSeconds);
            buffer.func_150787_b(message.remainingSeconds);
            // Names are written only for in-match states, mirroring the conditional reads in the
            // private constructor.
            if (message.inMatch) {
                buffer.func_211400_a(message.arenaName, 64);
                buffer.func_211400_a(message.opponentName, 64);
            }
        }

        public static PvpArenaStateS2CPacket decode(PacketBuffer buffer) {
            PvpArenaStateS2CPacket packet = new PvpArenaStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "PvP arena state packet");
            return packet;
        }

        public static void handle(PvpArenaStateS2CPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null)
                throw new IllegalArgumentException("PvP arena state packet requires a payload.");
            CompoundNBT state = message.toSnapshot();
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handlePvpArenaState", new Class[] {CompoundNBT.class}, state));
            context.setPacketHandled(true);
        }

        /**
         * Rebuilds the client-side compound with the same keys the server snapshot uses, plus
         * available_arenas = max(0, arenaCount - activeMatches); 4 arenas with 1 match gives 3.
         */
        CompoundNBT toSnapshot() {
            CompoundNBT state = new CompoundNBT();
            state.func_74768_a("arena_count", arenaCount);
            state.func_74768_a("active_matches", activeMatches);
            state.func_74768_a("available_arenas", Math.max(0, arenaCount - activeMatches));
            state.func_74768_a("queue_size", queueSize);
            state.func_74768_a("match_seconds", matchSeconds);
            state.func_74757_a("queued", queued);
            state.func_74757_a("queue_locked", !enabled);
            // When locked, the text depends on arenaCount: with no arenas it is DISABLED_TEXT,
            // otherwise the message about returning from the previous match.
            state.func_74778_a("queue_lock_text",
                    enabled ? "" : (arenaCount == 0 ? DISABLED_TEXT
                            : "Returning you from the previous arena match."));
            state.func_74768_a("queue_position", queuePosition);
            state.func_74757_a("in_match", inMatch);
            state.func_74778_a("arena", arenaName);
            state.func_74778_a("opponent", opponentName);
            state.func_74768_a("remaining_seconds", remainingSeconds);
            return state;
        }

        /**
         * Bits other than the three known flags cause a decode failure.
         */
        private static int requirePvpArenaFlags(int flags) {
            if ((flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalArgumentException(
                        "PvP arena state packet contains unknown flags: " + flags + ".");
            }
            return flags;
        }
    }

	/**
	 * Arena mission list as an opaque compound; a null payload is refused on construction and on
	 * decode.
	 */
	public static class PvpArenaMissionsS2CPacket {
		private final CompoundNBT missions;

		public PvpArenaMissionsS2CPacket(CompoundNBT missions) {
			if (missions == null)
				throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
			this.missions = missions.func_74737_b();
		}

		private PvpArenaMissionsS2CPacket(PacketBuffer buf) {
			CompoundNBT decoded = buf.func_150793_b();
			if (decoded == null)
				throw new IllegalStateException("Decoded PvP arena missions packet is missing its payload.");
			this.missions = decoded;
		}

		public static void encode(PvpArenaMissionsS2CPacket message, PacketBuffer buf) {
			if (message == null)
				throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
			buf.func_150786_a(message.missions);
		}

		public static PvpArenaMissionsS2CPacket decode(PacketBuffer buf) {
			PvpArenaMissionsS2CPacket packet = new PvpArenaMissionsS2CPacket(buf);
			requireNoTrailingBytes(buf, "PvP arena missions packet");
			return packet;
		}

		public static void handle(PvpArenaMissionsS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
			CompoundNBT copy = message.toSnapshot();
			NetworkEvent.Context ctx = contextSupplier.get();
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handlePvpArenaMissions", new Class[]{CompoundNBT.class}, copy));
			ctx.setPacketHandled(true);
		}

		/**
		 * Returns the result of func_74737_b, and handle calls this before queueing.
		 */
		CompoundNBT toSnapshot() {
			return this.missions.func_74737_b();
		}
	}

	/**
	 * Arena match timer. Wire: ticks, arena name, opponent name and the clear flag; the names are
	 * always written, even when empty.
	 */
	public static class PvpArenaTimerS2CPacket {
		private final int remainingTicks;
		private final String arenaName;
		private final String opponentName;
		private final boolean clear;

		public PvpArenaTimerS2CPacket(int remainingTicks, String arenaName, String opponentName, boolean clear) {
			// A clear needs zero ticks and blank names, which become ""; a live timer needs at
			// least one tick and both names, trimmed, at most 64 characters.
			if (clear) {
				this.remainingTicks = requireNonNegativeTicks("PvP arena timer", remainingTicks);
				if (this.remainingTicks != 0)
					throw new IllegalArgumentException("PvP arena timer clear packet must have zero ticks: " + remainingTicks);
				if ((arenaName != null && !arenaName.trim().isEmpty()) || (opponentName != null && !opponentName.trim().isEmpty()))
					throw new IllegalArgumentException("PvP arena timer clear packet must not include arena or opponent labels.");
				this.arenaName = "";
				this.opponentName = "";
			} else {
				this.remainingTicks = requirePositivePacketInt("PvP arena timer remaining ticks", remainingTicks);
				this.arenaName = requirePacketText("PvP arena timer arena name", arenaName, 64);
				this.opponentName = requirePacketText("PvP arena timer opponent name", opponentName, 64);
			}
			this.clear = clear;
		}

		public PvpArenaTimerS2CPacket(PacketBuffer buf) {
			// Reads go left to right in encode's order, and the clear flag, read last, decides
			// which rules the constructor applies to the values read before it.
			this(buf.func_150792_a(), buf.func_150789_c(64), buf.func_150789_c(64), buf.readBoolean());
		}

		public static void encode(PvpArenaTimerS2CPacket message, PacketBuffer buf) {
			buf.func_150787_b(message.remainingTicks);
			buf.func_211400_a(message.arenaName, 64);
			buf.func_211400_a(message.opponentName, 64);
			buf.writeBoolean(message.clear);
		}

		public static PvpArenaTimerS2CPacket decode(PacketBuffer buf) {
			PvpArenaTimerS2CPacket packet = new PvpArenaTimerS2CPacket(buf);
			requireNoTrailingBytes(buf, "PvP arena timer packet");
			return packet;
		}

		public static void handle(PvpArenaTimerS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("PvP arena timer packet requires a payload.");
			NetworkEvent.Context ctx = contextSupplier.get();
			int ticks = message.remainingTicks;
			String arena = message.arenaName;
			String opponent = message.opponentName;
			boolean clear = message.clear;
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handlePvpArenaTimer", new Class[]{int.class, String.class, String.class, boolean.class}, ticks, arena, opponent, clear));
			ctx.setPacketHandled(true);
		}
	}

	/**
	 * Empty request to roll the starter nature, behind the progression gate.
	 */
	public static class RollStarterNatureC2SPacket {
		public RollStarterNatureC2SPacket() {
		}

		public RollStarterNatureC2SPacket(PacketBuffer buf) {
		}

		public static void encode(RollStarterNatureC2SPacket message, PacketBuffer buf) {
		}

		public static RollStarterNatureC2SPacket decode(PacketBuffer buf) {
			RollStarterNatureC2SPacket packet = new RollStarterNatureC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll starter nature packet");
			return packet;
		}

		public static void handle(RollStarterNatureC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Roll starter nature");
				if (player != null)
					ShinobiRollService.rollStarterNature(player);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Clan roll request with a batch count; the no-argument form rolls one.
	 */
	public static class RollClanC2SPacket {
		private final int count;

		public RollClanC2SPacket() {
			this(1);
		}

		public RollClanC2SPacket(int count) {
			this.count = requirePositivePacketInt("clan roll count", count);
		}

		public RollClanC2SPacket(PacketBuffer buf) {
			// Counts must be at least 1; no upper bound is set here, so limits belong to
			// ShinobiRollService.rollClanBatch.
			this.count = requirePositivePacketInt("clan roll count", buf.func_150792_a());
		}

		public static void encode(RollClanC2SPacket message, PacketBuffer buf) {
			buf.func_150787_b(message.count);
		}

		public static RollClanC2SPacket decode(PacketBuffer buf) {
			RollClanC2SPacket packet = new RollClanC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll clan packet");
			return packet;
		}

		public static void handle(RollClanC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Roll clan");
				if (player != null)
					ShinobiRollService.rollClanBatch(player, message.count);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sage Mode roll request with a count of 1 to 20, checked in the buffer constructor, again in
	 * the delegated constructor and again when encoding.
	 */
	public static class RollSageModeC2SPacket {
		private final int count;

		public RollSageModeC2SPacket(int count) {
			this.count = requireSageModeBatchCount("Sage Mode roll count", count);
		}

		public RollSageModeC2SPacket(PacketBuffer buf) {
			this(requireSageModeBatchCount("Sage Mode roll count", buf.func_150792_a()));
		}

		public static void encode(RollSageModeC2SPacket message, PacketBuffer buf) {
			if (message == null)
				throw new IllegalArgumentException("Roll Sage Mode packet requires a payload.");
			buf.func_150787_b(requireSageModeBatchCount("Sage Mode roll count", message.count));
		}

		public static RollSageModeC2SPacket decode(PacketBuffer buf) {
			RollSageModeC2SPacket packet = new RollSageModeC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll Sage Mode packet");
			return packet;
		}

		public static void handle(RollSageModeC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Roll Sage Mode packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Roll Sage Mode");
				if (player != null)
					ShinobiRollService.rollSageMode(player, message.count);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Legendary weapon roll request; its handler calls ShinobiRollService.rollSwordBatch.
	 */
	public static class RollLegendaryWeaponC2SPacket {
		private final int count;

		public RollLegendaryWeaponC2SPacket() {
			this(1);
		}

		public RollLegendaryWeaponC2SPacket(int count) {
			this.count = requirePositivePacketInt("legendary weapon roll count", count);
		}

		public RollLegendaryWeaponC2SPacket(PacketBuffer buf) {
			this.count = requirePositivePacketInt("legendary weapon roll count", buf.func_150792_a());
		}

		public static void encode(RollLegendaryWeaponC2SPacket message, PacketBuffer buf) {
			buf.func_150787_b(message.count);
		}

		public static RollLegendaryWeaponC2SPacket decode(PacketBuffer buf) {
			RollLegendaryWeaponC2SPacket packet = new RollLegendaryWeaponC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll legendary weapon packet");
			return packet;
		}

		public static void handle(RollLegendaryWeaponC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Roll legendary weapon");
				if (player != null)
					ShinobiRollService.rollSwordBatch(player, message.count);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * DNA identify request: a positive count and a shop fast-visual flag, which the one- and
	 * zero-argument forms set to false.
	 */
	public static class IdentifyDnaC2SPacket {
		private final int count;
		private final boolean shopFastVisual;

		public IdentifyDnaC2SPacket() {
			this(1, false);
		}

		public IdentifyDnaC2SPacket(int count) {
			this(count, false);
		}

		public IdentifyDnaC2SPacket(int count, boolean shopFastVisual) {
			this.count = requirePositivePacketInt("DNA identify count", count);
			this.shopFastVisual = shopFastVisual;
		}

		public IdentifyDnaC2SPacket(PacketBuffer buf) {
			this.count = requirePositivePacketInt("DNA identify count", buf.func_150792_a());
			this.shopFastVisual = buf.readBoolean();
		}

		public static void encode(IdentifyDnaC2SPacket message, PacketBuffer buf) {
			buf.func_150787_b(message.count);
			buf.writeBoolean(message.shopFastVisual);
		}

		public static IdentifyDnaC2SPacket decode(PacketBuffer buf) {
			IdentifyDnaC2SPacket packet = new IdentifyDnaC2SPacket(buf);
			requireNoTrailingBytes(buf, "Identify DNA packet");
			return packet;
		}

		public static void handle(IdentifyDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Identify DNA");
				if (player != null)
					ShinobiRollService.identifyDna(player, message.count, message.shopFastVisual);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Roll reveal compound for the client; null is refused both when built and when decoded.
	 */
	public static class ShinobiRollRevealS2CPacket {
		private final CompoundNBT reveal;

		public ShinobiRollRevealS2CPacket(CompoundNBT reveal) {
			if (reveal == null)
				throw new IllegalArgumentException("Roll reveal packet requires a payload.");
			this.reveal = reveal;
		}

		public ShinobiRollRevealS2CPacket(PacketBuffer buf) {
			CompoundNBT read = buf.func_150793_b();
			if (read == null)
				throw new IllegalStateException("Decoded roll reveal packet is missing its payload.");
			this.reveal = read;
		}

		public static void encode(ShinobiRollRevealS2CPacket message, PacketBuffer buf) {
			buf.func_150786_a(message.reveal);
		}

		public static ShinobiRollRevealS2CPacket decode(PacketBuffer buf) {
			ShinobiRollRevealS2CPacket packet = new ShinobiRollRevealS2CPacket(buf);
			requireNoTrailingBytes(buf, "Shinobi roll reveal packet");
			return packet;
		}

		public static void handle(ShinobiRollRevealS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context ctx = contextSupplier.get();
			CompoundNBT revealCopy = message.reveal.func_74737_b();
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleRollReveal", new Class[]{CompoundNBT.class}, revealCopy));
			ctx.setPacketHandled(true);
		}
	}

	/**
	 * Clan batch card claim: batch id, trimmed and 1 to 64 characters, and a non-negative card
	 * index.
	 */
	public static class ClaimClanBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimClanBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim clan batch card", batchId);
			this.index = requireBatchClaimIndex("Claim clan batch card", index);
		}

		public ClaimClanBatchCardC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(64), buf.func_150792_a());
		}

		public static void encode(ClaimClanBatchCardC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(requireBatchClaimId("Claim clan batch card", message.batchId), 64);
			buf.func_150787_b(requireBatchClaimIndex("Claim clan batch card", message.index));
		}

		public static ClaimClanBatchCardC2SPacket decode(PacketBuffer buf) {
			ClaimClanBatchCardC2SPacket packet = new ClaimClanBatchCardC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim clan batch card packet");
			return packet;
		}

		public static void handle(ClaimClanBatchCardC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Claim clan batch card packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Card claims use the roll claim gate rather than the progression gate used by the
				// roll requests.
				ServerPlayerEntity player = admitRollClaimSender(context, "Claim clan batch card");
				if (player == null)
					return;
				ShinobiRollService.claimClanBatchCard(player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sword batch card claim with the same format and gate as the clan claim.
	 */
	public static class ClaimSwordBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimSwordBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim sword batch card", batchId);
			this.index = requireBatchClaimIndex("Claim sword batch card", index);
		}

		public ClaimSwordBatchCardC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(64), buf.func_150792_a());
		}

		public static void encode(ClaimSwordBatchCardC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(requireBatchClaimId("Claim sword batch card", message.batchId), 64);
			buf.func_150787_b(requireBatchClaimIndex("Claim sword batch card", message.index));
		}

		public static ClaimSwordBatchCardC2SPacket decode(PacketBuffer buf) {
			ClaimSwordBatchCardC2SPacket packet = new ClaimSwordBatchCardC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim sword batch card packet");
			return packet;
		}

		public static void handle(ClaimSwordBatchCardC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("Claim sword batch card packet requires a payload.");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitRollClaimSender(context, "Claim sword batch card");
				if (player == null)
					return;
				ShinobiRollService.claimSwordBatchCard(player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Shop purchase: product id and a positive amount; price and stock checks belong to
	 * ShinobiCcShopService.
	 */
	public static class BuyCcProductC2SPacket {
		private final String productId;
		private final int amount;

		public BuyCcProductC2SPacket(String productId, int amount) {
			this.productId = requirePacketId("CC product", productId);
			this.amount = requirePositivePacketInt("CC product amount", amount);
		}

		public BuyCcProductC2SPacket(PacketBuffer buf) {
			// The id is checked again after reading.
			this.productId = requirePacketId("CC product", buf.func_150789_c(PACKET_ID_MAX_LENGTH));
			this.amount = requirePositivePacketInt("CC product amount", buf.func_150792_a());
		}

		public static void encode(BuyCcProductC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.productId, PACKET_ID_MAX_LENGTH);
			buf.func_150787_b(message.amount);
		}

		public static BuyCcProductC2SPacket decode(PacketBuffer buf) {
			BuyCcProductC2SPacket packet = new BuyCcProductC2SPacket(buf);
			requireNoTrailingBytes(buf, "Buy CC product packet");
			return packet;
		}

		public static void handle(BuyCcProductC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Buy CC product");
				if (player != null)
					ShinobiCcShopService.buy(player, message.productId, message.amount);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * DNA injection request carrying one DNA id.
	 */
	public static class InjectDnaC2SPacket {
		private final String dnaId;

		public InjectDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("inject DNA", dnaId);
		}

		public InjectDnaC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(PACKET_ID_MAX_LENGTH));
		}

		public static void encode(InjectDnaC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.dnaId, PACKET_ID_MAX_LENGTH);
		}

		public static InjectDnaC2SPacket decode(PacketBuffer buf) {
			InjectDnaC2SPacket packet = new InjectDnaC2SPacket(buf);
			requireNoTrailingBytes(buf, "Inject DNA packet");
			return packet;
		}

		public static void handle(InjectDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Inject DNA");
				if (player != null)
					ShinobiRollService.injectDna(player, message.dnaId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * DNA recombination request carrying one DNA id.
	 */
	public static class RecombineDnaC2SPacket {
		private final String dnaId;

		public RecombineDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("recombine DNA", dnaId);
		}

		public RecombineDnaC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(PACKET_ID_MAX_LENGTH));
		}

		public static void encode(RecombineDnaC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.dnaId, PACKET_ID_MAX_LENGTH);
		}

		public static RecombineDnaC2SPacket decode(PacketBuffer buf) {
			RecombineDnaC2SPacket packet = new RecombineDnaC2SPacket(buf);
			requireNoTrailingBytes(buf, "Recombine DNA packet");
			return packet;
		}

		public static void handle(RecombineDnaC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context, "Recombine DNA");
				if (player != null)
					ShinobiRollService.recombineDna(player, message.dnaId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Outfit roll request with a positive count.
	 */
	public static class RollOutfitBatchC2SPacket {
		private final int count;

		public RollOutfitBatchC2SPacket(int count) {
			this.count = requirePositivePacketInt("outfit roll count", count);
		}

		public RollOutfitBatchC2SPacket(PacketBuffer buf) {
			this.count = requirePositivePacketInt("outfit roll count", buf.func_150792_a());
		}

		public static void encode(RollOutfitBatchC2SPacket m, PacketBuffer buf) {
			buf.func_150787_b(m.count);
		}

		public static RollOutfitBatchC2SPacket decode(PacketBuffer buf) {
			RollOutfitBatchC2SPacket message = new RollOutfitBatchC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll outfit batch packet");
			return message;
		}

		public static void handle(RollOutfitBatchC2SPacket m, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(context,
						"Roll outfit batch");
				if (player == null) return;
				ShinobiRollService.rollOutfitBatch(player, m.count);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Outfit batch card claim, behind the roll claim gate.
	 */
	public static class ClaimOutfitBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimOutfitBatchCardC2SPacket(String batchId, int index) {
			this.batchId = requireBatchClaimId("Claim outfit batch card", batchId);
			this.index = requireBatchClaimIndex("Claim outfit batch card", index);
		}

		public ClaimOutfitBatchCardC2SPacket(PacketBuffer buf) {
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
			if (m == null) {
				throw new IllegalArgumentException(
					"Claim outfit batch card packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitRollClaimSender(context,
					"Claim outfit batch card");
				if (player == null) return;
				ShinobiRollService.claimOutfitBatchCard(
					player, m.batchId, m.index);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Halloween weapon roll request; its handler calls ShinobiRollService.rollWeaponBatch.
	 */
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

	/**
	 * Halloween weapon card claim; ids and indices are checked again in encode.
	 */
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

	/**
	 * Story seal roll: an arc id and a positive count. There is no buffer constructor, so decode
	 * uses the public one.
	 */
	public static class RollStorySealC2SPacket {
		static final int ARC_MAX_LENGTH = 32;

		private final String arc;
		private final int count;

		public RollStorySealC2SPacket(String arc, int count) {
			this.arc = requireStorySealArc(arc);
			this.count = requirePositivePacketInt("Story Seal roll count", count);
		}

		public static void encode(RollStorySealC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(requireStorySealArc(message.arc), ARC_MAX_LENGTH);
			buf.func_150787_b(message.count);
		}

		public static RollStorySealC2SPacket decode(PacketBuffer buf) {
			RollStorySealC2SPacket message = new RollStorySealC2SPacket(
				buf.func_150789_c(ARC_MAX_LENGTH), buf.func_150792_a());
			requireNoTrailingBytes(buf, "Roll Story Seal packet");
			return message;
		}

		/**
		 * Arc ids are not trimmed: 1 to 32 characters, all lowercase letters, digits or
		 * underscores, so "chunin_arc" passes and "Chunin" or "arc one" fail.
		 */
		static String requireStorySealArc(String arc) {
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

	/**
	 * Story seal card claim with the shared batch id and index rules, behind the roll claim gate.
	 */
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

	/**
	 * Sage Mode card claim. The batch id must be a lowercase canonical UUID, and the index 0 to
	 * 19.
	 */
	public static class ClaimSageModeBatchCardC2SPacket {
		/**
		 * A canonical UUID string is 36 characters, 32 hex digits and four hyphens, so the wire
		 * read bound matches it exactly.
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

	/**
	 * Fast travel request naming a village, trimmed and at most 64 characters.
	 */
	public static class FastTravelC2SPacket {
		private final String village;

		public FastTravelC2SPacket(String village) {
			this.village = requirePacketText("fast travel village", village, 64);
		}

		public FastTravelC2SPacket(PacketBuffer buf) {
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
				ServerPlayerEntity player = requireSender(context, "Fast travel");
				// The travel result is not sent back directly; it only sets the diagnostics value,
				// 1 on success and 0 otherwise.
				boolean success = FastTravelSystem.requestFastTravel(player, m.village);
				// The try-with-resources block closes the diagnostics scope after the snapshot
				// request returns, even if the request throws.
				try (IceeServerDiagnostics.Scope ignored =
						IceeServerDiagnostics.begin(
							"fast_travel.snapshot_schedule", success ? 1L : 0L,
							"request")) {
					IceeMenuSnapshotScheduler.request(
						player, false, "fast travel request result");
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Party command: an action ordinal and a target id of at most 36 characters, a UUID string for
	 * actions that need one and empty otherwise.
	 */
	public static class PartyActionC2SPacket {
		private final Action action;
		private final String targetId;
		/**
		 * False only for packets that decode could not read; handle uses it to skip them.
		 */
		private final boolean valid;

		public enum Action {
			/**
			 * The wire value is the constant's ordinal, so inserting or reordering constants
			 * changes what each number means.
			 */
			SYNC, CREATE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, TRANSFER, DISBAND,
			ENABLE_VILLAGE_PVP_PROTECTION, DISABLE_VILLAGE_PVP_PROTECTION
		}

		public PartyActionC2SPacket(Action action, String targetId) {
			this.action = requirePartyAction(action);
			this.targetId = normalizePartyTarget(this.action, targetId);
			this.valid = true;
		}

		public PartyActionC2SPacket(PacketBuffer buf) {
			// This strict constructor throws on a bad ordinal or target, but decode below does not
			// use it.
			this.action = decodePartyAction(buf.func_150792_a());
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
			buf.func_150787_b(m.action.ordinal());
			buf.func_211400_a(m.targetId, 36);
		}

		/**
		 * Unlike the other decoders, this one never throws: an unknown ordinal or any runtime
		 * failure, including trailing bytes, consumes what is left of the buffer and returns an
		 * invalid packet.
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
			// Invalid packets are marked handled and nothing is queued.
			if (!m.valid) {
				context.setPacketHandled(true);
				return;
			}
			context.enqueueWork(() -> {
				ServerPlayerEntity player = admitProgressionSender(
					context, "Party action");
				if (player == null) return;
				// Only target-taking actions parse the UUID; the constructor has already proved
				// that it parses.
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
				// Only failures are reported back, via syncSelf with the failure message. SYNC
				// leaves result null, so its own syncSelf call is the only reply.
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

		/**
		 * Invite, accept, decline, kick and transfer need a target; the other six actions must not
		 * carry one.
		 */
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
				default:
					throw new IllegalStateException(
						"Unhandled party action target rule " + action + ".");
			}
		}

		/**
		 * Non-target actions must send blank text, stored as "". Target actions need a parsable
		 * UUID, and the trimmed text, not a re-printed UUID, is kept.
		 */
		private static String normalizePartyTarget(Action action, String rawTargetId) {
			String targetId = rawTargetId == null ? "" : rawTargetId.trim();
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
			parseUuid(targetId);
			return targetId;
		}

		/**
		 * Trims before parsing and wraps the parse failure so the message includes the raw text.
		 */
		private static UUID parseUuid(String raw) {
			try {
				return UUID.fromString(raw.trim());
			} catch (IllegalArgumentException exception) {
				throw new IllegalArgumentException(
					"Party action target id must be a UUID: " + raw + ".", exception);
			}
		}
	}

	/**
	 * Store color reroll request: one of the two allowed product ids and a request UUID that is
	 * not all zero bits.
	 */
	public static final class StoreColorRerollC2SPacket {
		private final String productId;
		private final UUID requestId;

		public StoreColorRerollC2SPacket(String productId, UUID requestId) {
			this.productId = requireStoreColorRerollProduct(productId);
			// && binds tighter than ||, so the check reads: requestId is null, or both its halves
			// are 0.
			if (requestId == null || requestId.getMostSignificantBits() == 0L && requestId.getLeastSignificantBits() == 0L)
				throw new IllegalArgumentException("Store color reroll requires a non-zero request UUID.");
			this.requestId = requestId;
		}

		private StoreColorRerollC2SPacket(PacketBuffer buffer) {
			// Decoding goes through the public constructor, so wire data faces the same product
			// and request-id checks.
			this(buffer.func_150789_c(PACKET_ID_MAX_LENGTH), buffer.func_179253_g());
		}

		public static void encode(StoreColorRerollC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.productId, PACKET_ID_MAX_LENGTH);
			buffer.func_179252_a(message.requestId);
		}

		public static StoreColorRerollC2SPacket decode(PacketBuffer buffer) {
			StoreColorRerollC2SPacket packet = new StoreColorRerollC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Store color reroll packet");
			return packet;
		}

		public static void handle(StoreColorRerollC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException("Store color reroll requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			// The handler checks the direction itself and refuses any context that is not
			// PLAY_TO_SERVER.
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_SERVER)
				throw new IllegalStateException("Store color reroll arrived on the wrong network direction.");
			context.enqueueWork(() -> {
				ServerPlayerEntity sender = admitProgressionSender(context, "Store color reroll");
				if (sender == null)
					return;
				// The request UUID is forwarded with the product id to
				// StoreColorRerollService.handleRequest after the progression gate.
				StoreColorRerollService.handleRequest(sender, message.productId, message.requestId);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Engagement reward request. Wire: action ordinal as one unsigned byte, entitlement id (128),
	 * nonce UUID, then expected revision.
	 */
	public static final class EngagementRewardActionC2SPacket {
		/**
		 * The action, entitlement id, nonce and expected revision fields are all final and set
		 * only by the validating constructor.
		 */
		private final EngagementRewardAction action; private final String entitlementId; private final UUID nonce; private final long expectedRevision;
		public EngagementRewardActionC2SPacket(EngagementRewardAction action, String entitlementId, UUID nonce, long expectedRevision) {
			// && binds tighter than ||, so this refuses a null action, a null nonce, a nonce with
			// both halves 0, or a negative revision, before the entitlement id is checked.
			if (action == null || nonce == null || nonce.getMostSignificantBits()==0L && nonce.getLeastSignificantBits()==0L || expectedRevision < 0L) throw new IllegalArgumentException("Engagement reward action requires an action, nonce, and non-negative revision.");
			this.action = action; this.entitlementId = requireEngagementRewardEntitlementId(action, entitlementId); this.nonce = nonce; this.expectedRevision = expectedRevision;
		}
		/**
		 * Reads run left to right: the action byte is mapped by fromOrdinal first, then the
		 * string, nonce and revision are read and all pass through the public constructor's
		 * checks.
		 */
		private EngagementRewardActionC2SPacket(PacketBuffer buffer){this(EngagementRewardAction.fromOrdinal(buffer.readUnsignedByte()),buffer.func_150789_c(ENGAGEMENT_REWARD_ENTITLEMENT_ID_MAX_LENGTH),buffer.func_179253_g(),buffer.func_179260_f());}
		public static void encode(EngagementRewardActionC2SPacket message,PacketBuffer buffer){buffer.writeByte(message.action.ordinal());buffer.func_211400_a(message.entitlementId,ENGAGEMENT_REWARD_ENTITLEMENT_ID_MAX_LENGTH);buffer.func_179252_a(message.nonce);buffer.func_179254_b(message.expectedRevision);}
		public static EngagementRewardActionC2SPacket decode(PacketBuffer buffer){EngagementRewardActionC2SPacket packet=new EngagementRewardActionC2SPacket(buffer);requireNoTrailingBytes(buffer,"Engagement reward action packet");return packet;}
		/**
		 * The sender is resolved on the network thread before queueing, unlike most handlers.
		 * Inside the task nothing happens without an active hub session; otherwise the service
		 * result's snapshot is sent back whether or not the action succeeded.
		 */
		public static void handle(EngagementRewardActionC2SPacket message,Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();if(context==null||context.getDirection()!=NetworkDirection.PLAY_TO_SERVER)throw new IllegalStateException("Engagement reward action arrived on the wrong network direction.");ServerPlayerEntity sender=requireSender(context,"Engagement reward action");context.enqueueWork(()->{if(!ShinobiHubSessionSystem.hasActiveSession(sender))return;EngagementRewardsService.ActionResult result=EngagementRewardsService.handleAction(sender,message.action.getWireId(),message.entitlementId,message.nonce,message.expectedRevision);sendEngagementRewardState(sender,result.getSnapshot());});context.setPacketHandled(true);}
	}

	/**
	 * Engagement reward state for the client, stored only after strict validation and the
	 * 131072-byte size check.
	 */
	public static final class EngagementRewardStateS2CPacket { private final CompoundNBT state;
		public EngagementRewardStateS2CPacket(CompoundNBT state){this.state=requireEngagementRewardState(state);}
		/**
		 * Decoding validates the read compound and then passes it through the public constructor,
		 * which validates it a second time.
		 */
		private EngagementRewardStateS2CPacket(PacketBuffer buffer){this(requireEngagementRewardState(buffer.func_150793_b()));}
		public static void encode(EngagementRewardStateS2CPacket message,PacketBuffer buffer){buffer.func_150786_a(message.state);}
		public static EngagementRewardStateS2CPacket decode(PacketBuffer buffer){EngagementRewardStateS2CPacket packet=new EngagementRewardStateS2CPacket(buffer);requireNoTrailingBytes(buffer,"Engagement reward state packet");return packet;}
		/**
		 * The handler refuses any direction other than PLAY_TO_CLIENT before queueing the client
		 * call.
		 */
		public static void handle(EngagementRewardStateS2CPacket message,Supplier<NetworkEvent.Context> contextSupplier){NetworkEvent.Context context=contextSupplier.get();if(context==null||context.getDirection()!=NetworkDirection.PLAY_TO_CLIENT)throw new IllegalStateException("Engagement reward state arrived on the wrong network direction.");CompoundNBT state=message.state.func_74737_b();context.enqueueWork(()->ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler","handleEngagementRewardState",new Class[]{CompoundNBT.class},state));context.setPacketHandled(true);}}

	/**
	 * Boss drop action: action text up to 48 characters and a bounded payload compound.
	 */
	public static class BossDropActionC2SPacket {
		private final String action;
		private final CompoundNBT payload;

		public BossDropActionC2SPacket(String action, CompoundNBT payload) {
			this.action = requirePacketText("Boss Drops action", action, BOSS_DROP_ACTION_MAX_LENGTH);
			// A null payload is replaced by an empty compound before validation, so encode always
			// has a compound to write.
			this.payload = requireBossDropPayload(payload == null ? new CompoundNBT() : payload, "Boss Drops action");
		}

		private BossDropActionC2SPacket(PacketBuffer buffer) {
			action = requirePacketText("Boss Drops action", buffer.func_150789_c(BOSS_DROP_ACTION_MAX_LENGTH), BOSS_DROP_ACTION_MAX_LENGTH);
			CompoundNBT decoded = buffer.func_150793_b();
			// A missing compound on the wire is also replaced by an empty one, so requests with no
			// data still decode.
			payload = requireBossDropPayload(decoded == null ? new CompoundNBT() : decoded, "Boss Drops action");
		}

		public static void encode(BossDropActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.action, BOSS_DROP_ACTION_MAX_LENGTH);
			buffer.func_150786_a(message.payload);
		}

		public static BossDropActionC2SPacket decode(PacketBuffer buffer) {
			BossDropActionC2SPacket packet = new BossDropActionC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Boss Drops action packet");
			return packet;
		}

		public static void handle(BossDropActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// No admission gate here; BossDropEconomyService.handleAction gets the sender, the
			// action text and the payload.
			CompoundNBT payload = message.payload.func_74737_b();
			context.enqueueWork(() -> BossDropEconomyService.handleAction(requireSender(context, "Boss Drops action"), message.action, payload));
			context.setPacketHandled(true);
		}
	}


	/**
	 * Boss drop state for the client; both constructors store whatever
	 * BossDropEconomyService.validateClientSnapshot returns.
	 */
	public static class BossDropStateS2CPacket {
		private final CompoundNBT state;

		public BossDropStateS2CPacket(CompoundNBT state) {
			this.state = BossDropEconomyService.validateClientSnapshot(state);
		}

		private BossDropStateS2CPacket(PacketBuffer buffer) {
			CompoundNBT decoded = buffer.func_150793_b();
			state = BossDropEconomyService.validateClientSnapshot(decoded);
		}

		public static void encode(BossDropStateS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.state);
		}

		public static BossDropStateS2CPacket decode(PacketBuffer buffer) {
			BossDropStateS2CPacket packet = new BossDropStateS2CPacket(buffer);
			requireNoTrailingBytes(buffer, "Boss Drops state packet");
			return packet;
		}

		public static void handle(BossDropStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			CompoundNBT state = message.state.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleBossDropState", new Class[] { CompoundNBT.class }, state));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Tailed beast cloak visual for one entity. Wire: entity id, active flag, stage id (64), tail
	 * count, beast id (32), activation tick and visual seed as raw longs.
	 */
	public static final class TailedBeastCloakStateS2CPacket {
		private static final int MAX_STAGE_ID_LENGTH = 64;
		private static final int MAX_BEAST_ID_LENGTH = 32;

		private final int entityId;
		private final boolean active;
		private final String stageId;
		private final int tailCount;
		private final String beastId;
		private final long activationGameTick;
		private final long visualSeed;

		/**
		 * Private so packets come only from the active and inactive factories or from decode, all
		 * passing these checks.
		 */
		private TailedBeastCloakStateS2CPacket(int entityId, boolean active, String stageId, int tailCount,
				String beastId, long activationGameTick, long visualSeed) {
			if (entityId <= 0)
				throw new IllegalArgumentException(
						"Tailed Beast Cloak snapshot entity id must be positive: " + entityId);

			// Null ids are stored as "" so the inactive rule and encode never see null.
			String validatedStageId = stageId == null ? "" : stageId;
			String validatedBeastId = beastId == null ? "" : beastId;
			if (active) {
				// || short-circuits, so require runs only for beast ids that isKnownId accepts;
				// the stage and tail count must then pass TailedBeastFormProgression.valid for
				// that beast's tail number.
				if (!TailedBeastDefinitionRegistry.isKnownId(validatedBeastId) || !TailedBeastFormProgression
						.valid(validatedStageId, tailCount, TailedBeastDefinitionRegistry
								.require(validatedBeastId).getTailNumber()))
					throw new IllegalArgumentException(
							"Invalid Tailed Beast stage/tail snapshot");
				if (activationGameTick < 0L)
					throw new IllegalArgumentException(
							"Active Tailed Beast Cloak snapshot has a negative activation tick: "
									+ activationGameTick);
			} else if (!validatedStageId.isEmpty() || tailCount != 0 || !validatedBeastId.isEmpty()
					|| activationGameTick != 0L || visualSeed != 0L) {
				throw new IllegalArgumentException(
						"Inactive Tailed Beast Cloak snapshot must use canonical empty metadata.");
			}

			this.entityId = entityId;
			this.active = active;
			this.stageId = validatedStageId;
			this.tailCount = tailCount;
			this.beastId = validatedBeastId;
			this.activationGameTick = activationGameTick;
			this.visualSeed = visualSeed;
		}

		public static TailedBeastCloakStateS2CPacket active(int entityId,
				TailedBeastModeSystem.ActiveState state) {
			if (state == null)
				throw new IllegalArgumentException("Active Tailed Beast Cloak snapshot requires server state.");
			return new TailedBeastCloakStateS2CPacket(entityId, true, state.getStageId(), state.getTailCount(),
					state.getBeastId(), state.getActivationGameTick(), state.getVisualSeed());
		}

		public static TailedBeastCloakStateS2CPacket inactive(int entityId) {
			// The inactive factory passes exactly the empty values the constructor's inactive rule
			// demands.
			return new TailedBeastCloakStateS2CPacket(entityId, false, "", 0, "", 0L, 0L);
		}

		public int getEntityId() { return entityId; }
		public boolean isActive() { return active; }
		public String getStageId() { return stageId; }
		public int getTailCount() { return tailCount; }
		public String getBeastId() { return beastId; }
		public long getActivationGameTick() { return activationGameTick; }
		public long getVisualSeed() { return visualSeed; }

		public static void encode(TailedBeastCloakStateS2CPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Tailed Beast Cloak snapshot payload cannot be null.");
			buffer.func_150787_b(message.entityId);
			buffer.writeBoolean(message.active);
			buffer.func_211400_a(message.stageId, MAX_STAGE_ID_LENGTH);
			buffer.func_150787_b(message.tailCount);
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
			buffer.writeLong(message.activationGameTick);
			buffer.writeLong(message.visualSeed);
		}

		public static TailedBeastCloakStateS2CPacket decode(PacketBuffer buffer) {
			// Reads go left to right in encode's order, and the private constructor applies the
			// same checks on the client, so an unknown beast id fails decoding there.
			TailedBeastCloakStateS2CPacket packet = new TailedBeastCloakStateS2CPacket(
					buffer.func_150792_a(), buffer.readBoolean(),
					buffer.func_150789_c(MAX_STAGE_ID_LENGTH), buffer.func_150792_a(),
					buffer.func_150789_c(MAX_BEAST_ID_LENGTH), buffer.readLong(), buffer.readLong());
			requireNoTrailingBytes(buffer, "Tailed Beast Cloak snapshot");
			return packet;
		}

		public static void handle(TailedBeastCloakStateS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException(
						"Tailed Beast Cloak snapshot requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			// Refuses any context that is not PLAY_TO_CLIENT; the packet's fields are final and
			// passed straight to the client method.
			if (context == null
					|| context.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
				throw new IllegalStateException(
						"Tailed Beast Cloak snapshot arrived on the wrong network direction.");
			context.enqueueWork(() -> ClientOnlyExecutor.run(
					"net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleTailedBeastCloakVisual",
					new Class[] { int.class, boolean.class, String.class, int.class, String.class,
							long.class, long.class },
					message.entityId, message.active, message.stageId, message.tailCount,
					message.beastId, message.activationGameTick, message.visualSeed));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Client choice of tailed beast; the constructor stores the id from the registry definition
	 * that require returns, not the raw text.
	 */
	public static final class SelectTailedBeastC2SPacket {
		private static final int MAX_BEAST_ID_LENGTH = 32;
		private final String beastId;

		public SelectTailedBeastC2SPacket(String beastId) {
			this.beastId = TailedBeastDefinitionRegistry.require(beastId).getId();
		}

		public String getBeastId() { return beastId; }

		public static void encode(SelectTailedBeastC2SPacket message, PacketBuffer buffer) {
			if (message == null)
				throw new IllegalArgumentException("Tailed Beast selection payload cannot be null.");
			buffer.func_211400_a(message.beastId, MAX_BEAST_ID_LENGTH);
		}

		public static SelectTailedBeastC2SPacket decode(PacketBuffer buffer) {
			SelectTailedBeastC2SPacket packet = new SelectTailedBeastC2SPacket(
					buffer.func_150789_c(MAX_BEAST_ID_LENGTH));
			requireNoTrailingBytes(buffer, "Tailed Beast selection");
			return packet;
		}

		public static void handle(SelectTailedBeastC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null || contextSupplier == null)
				throw new IllegalArgumentException("Tailed Beast selection requires a payload and network context.");
			NetworkEvent.Context context = contextSupplier.get();
			if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_SERVER)
				throw new IllegalStateException("Tailed Beast selection arrived on the wrong network direction.");
			// The sender is resolved before queueing; a null sender throws on the network thread.
			ServerPlayerEntity sender = context.getSender();
			if (sender == null)
				throw new IllegalStateException("Tailed Beast selection requires an authenticated server player.");
			context.enqueueWork(() -> {
				// Lore authority is reconciled first, so the authorization check below uses
				// current data.
				TailedBeastCollectionService.reconcileLoreAuthority(sender);
				// Changing beasts is refused while the cloak is active, and again if lore does not
				// authorize this beast; both refusals send a message and return without a
				// snapshot.
				if (TailedBeastModeSystem.isActive(sender)) {
					ShinobiUnlockService.message(sender,
							"End the Tailed Beast Cloak before changing your selected beast.");
					return;
				}
				if (!TailedBeastCollectionService.isLoreAuthorized(sender, message.beastId)) {
					ShinobiUnlockService.message(sender,
							"Tailed Beasts are assigned through server lore this season.");
					return;
				}
				TailedBeastCollectionService.select(sender, message.beastId);
				sendSnapshot(sender, false);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Village mission item turn-in: the mission instance UUID and a positive request id.
	 */
	public static class VillageMissionTurnInC2SPacket {
		private final UUID instanceId;
		private final long requestId;

		public VillageMissionTurnInC2SPacket(UUID instanceId, long requestId) {
			if (instanceId == null || requestId <= 0L)
				throw new IllegalArgumentException("Village mission turn-in requires an instance and positive request id.");
			this.instanceId = instanceId;
			this.requestId = requestId;
		}

		public VillageMissionTurnInC2SPacket(PacketBuffer buffer) {
			// Reads the UUID and then the request id, and the public constructor refuses a
			// non-positive id read from the wire.
			this(buffer.func_179253_g(), buffer.func_179260_f());
		}

		public static void encode(VillageMissionTurnInC2SPacket message, PacketBuffer buffer) {
			buffer.func_179252_a(message.instanceId);
			buffer.func_179254_b(message.requestId);
		}

		public static VillageMissionTurnInC2SPacket decode(PacketBuffer buffer) {
			VillageMissionTurnInC2SPacket packet = new VillageMissionTurnInC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Village mission turn-in packet");
			return packet;
		}

		public static void handle(VillageMissionTurnInC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Both values are handed to VillageMissionEngine.turnInItems, which owns any use of
			// the request id.
			context.enqueueWork(() -> VillageMissionEngine.turnInItems(requireSender(context, "Village mission turn-in"),
					message.instanceId, message.requestId));
			context.setPacketHandled(true);
		}
	}


	/**
	 * Village mission progress for the client; the compound must have a non-empty "id" entry on
	 * both ends.
	 */
	public static class VillageMissionProgressS2CPacket {
		private final CompoundNBT progress;

		public VillageMissionProgressS2CPacket(CompoundNBT progress) {
			if (progress == null || progress.func_74779_i("id").isEmpty())
				throw new IllegalArgumentException("Village mission progress packet requires a mission id.");
			this.progress = progress.func_74737_b();
		}

		public VillageMissionProgressS2CPacket(PacketBuffer buffer) {
			CompoundNBT decoded = buffer.func_150793_b();
			if (decoded == null || decoded.func_74779_i("id").isEmpty())
				throw new IllegalStateException("Decoded village mission progress packet is invalid.");
			this.progress = decoded;
		}

		public static void encode(VillageMissionProgressS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.progress);
		}

		public static VillageMissionProgressS2CPacket decode(PacketBuffer buffer) {
			// Returns the packet built from the buffer, whose constructor refuses a missing
			// compound or an empty "id".
			return new VillageMissionProgressS2CPacket(buffer);
		}

		public static void handle(VillageMissionProgressS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			CompoundNBT copy = message.progress.func_74737_b();
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handleVillageMissionProgress", new Class[]{CompoundNBT.class}, copy));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Skips any remaining bytes so the buffer ends fully read; a null buffer or one with nothing
	 * left is left alone.
	 */
	private static void discardReadableBytes(PacketBuffer buffer) {
		if (buffer != null && buffer.readableBytes() > 0)
			buffer.skipBytes(buffer.readableBytes());
	}
}
