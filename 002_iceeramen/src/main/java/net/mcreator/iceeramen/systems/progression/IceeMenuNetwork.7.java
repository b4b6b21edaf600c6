package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * Client-to-server packets sent from the progression menus. Each packet checks its fields in its
 * constructors, so a bad value fails both when the client builds the packet and when the server
 * reads it. Every decode also rejects leftover bytes.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Carries one index for the Chunin finals boss. It must not be negative.
	 */
	public static class StartChuninFinalBossC2SPacket {
		private final int bossIndex;

		public StartChuninFinalBossC2SPacket(int bossIndex) {
			// Checked here as well as on read, so a negative index fails on the sending side
			// before it is encoded.
			this.bossIndex = requireNonNegativePacketInt("Chunin final boss index", bossIndex);
		}

		public StartChuninFinalBossC2SPacket(PacketBuffer buffer) {
			// Reads the one integer that encode writes and applies the same non-negative rule.
			this.bossIndex = requireNonNegativePacketInt("Chunin final boss index", buffer.func_150792_a());
		}

		public static void encode(StartChuninFinalBossC2SPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.bossIndex);
		}

		public static StartChuninFinalBossC2SPacket decode(PacketBuffer buffer) {
			StartChuninFinalBossC2SPacket packet = new StartChuninFinalBossC2SPacket(buffer);
			// Runs after the constructor has read every field. Any bytes left over mean the
			// payload does not match encode, so the packet is rejected rather than partly used.
			requireNoTrailingBytes(buffer, "Start Chunin final boss packet");
			return packet;
		}

		public static void handle(StartChuninFinalBossC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The game action runs later in the queued work, not on the thread that received the
			// packet. The sender is resolved inside that work, so the lookup happens when the
			// action runs.
			context.enqueueWork(() -> ChuninExamStorySystem.startFinalsBoss(requireSender(context, "Start Chunin final boss"), message.bossIndex));
			// Marked handled right after queueing, outside the lambda, so it is set even though
			// the queued work has not run yet.
			context.setPacketHandled(true);
		}
	}

	/**
	 * Has no payload, so encode writes nothing and the buffer constructor reads nothing. Decode
	 * still requires an empty buffer, so a packet of this type with stray bytes is refused.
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
			context.enqueueWork(() -> JoninTrialStorySystem.startRescue(requireSender(context, "Start Jonin rescue")));
			context.setPacketHandled(true);
		}
	}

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
	 * Sends a squad command string of at most 32 characters.
	 */
	public static class JoninSquadCommandC2SPacket {
		private final String command;

		public JoninSquadCommandC2SPacket(String command) {
			// The 32 limit must stay equal to the bounds used in the buffer constructor and in
			// encode. Otherwise a command that is accepted locally could fail to decode.
			this.command = requirePacketText("squad command", command, 32);
		}

		public JoninSquadCommandC2SPacket(PacketBuffer buffer) {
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
				// The command is checked against the player's persistent data and the current game
				// time before anything changes. A rejected command is dropped without a reply. A
				// player with no world passes time 0.
				if (!shouldAcceptSquadCommand(player.getPersistentData(), player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E(), command))
					return;
				// While the Jonin leadership trial's squad command is active, the command goes to
				// the trial system instead of the regular squad system. It never goes to both.
				if (JoninTrialStorySystem.isLeadershipSquadCommandActive(player))
					JoninTrialStorySystem.setSquadCommand(player, command);
				else
					ShinobiSquadSystem.setSquadCommand(player, command);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Rerolls one squad candidate, or all of them when the index is negative.
	 */
	public static class RerollSquadCandidatesC2SPacket {
		private final int candidateIndex;

		public RerollSquadCandidatesC2SPacket() {
			// -1 is the value meaning every candidate. The handler sends any negative index to the
			// full reroll.
			this(-1);
		}

		public RerollSquadCandidatesC2SPacket(int candidateIndex) {
			// Passes true here, where recruit and replace pass false, matching the -1 value from
			// the no-argument constructor.
			this.candidateIndex = requireSquadCandidateIndex("Squad reroll candidate index", candidateIndex, true);
		}

		public RerollSquadCandidatesC2SPacket(PacketBuffer buffer) {
			// Reads the index and hands it to the int constructor, so a value from the wire gets
			// the same check as one built locally.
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
				// Squad packets go through this admission step, which can return null. A null
				// result ends the work with no change.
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

	public static class RecruitSquadMemberC2SPacket {
		private final int candidateIndex;

		public RecruitSquadMemberC2SPacket(int candidateIndex) {
			// Passes false, so the -1 "all candidates" value the reroll packet uses is not allowed
			// here.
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

	public static class ReplaceSquadMemberC2SPacket {
		private final int candidateIndex;
		private final int slot;

		/**
		 * Carries two ints: the candidate index, then the target slot.
		 */
		public ReplaceSquadMemberC2SPacket(int candidateIndex, int slot) {
			this.candidateIndex = requireSquadCandidateIndex("Squad replace candidate index", candidateIndex, false);
			this.slot = requireSquadSlot("Squad replace slot", slot);
		}

		public ReplaceSquadMemberC2SPacket(PacketBuffer buffer) {
			// Java evaluates arguments left to right, so the first integer read becomes the
			// candidate index and the second the slot. This matches the write order in encode.
			// Swapping the reads would swap the two values.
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
	 * Carries a member id and a slot. The id is read and written before the slot.
	 */
	public static class AssignSquadMemberC2SPacket {
		private final String memberId;
		private final int slot;

		public AssignSquadMemberC2SPacket(String memberId, int slot) {
			// Uses the optional-id check, while release uses the required-id check. The two
			// packets must not be given the same rule without checking the squad system's
			// handling.
			this.memberId = requireOptionalPacketId("assign squad member", memberId);
			this.slot = requireSquadSlot("Assign squad slot", slot);
		}

		public AssignSquadMemberC2SPacket(PacketBuffer buffer) {
			// The 64 bound must match the bound in encode.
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

	public static class ReleaseSquadMemberC2SPacket {
		private final String memberId;

		public ReleaseSquadMemberC2SPacket(String memberId) {
			// Uses the required-id check, unlike the optional one in the assign packet.
			this.memberId = requirePacketId("release squad member", memberId);
		}

		public ReleaseSquadMemberC2SPacket(PacketBuffer buffer) {
			// Same 64 bound as encode, and the same check as the int-free constructor above.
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
			// Uses the sender lookup without a null check, like the other story packets, instead
			// of the admission step used by squad packets.
			context.enqueueWork(() -> JoninTrialStorySystem.reportLeadership(requireSender(context, "Report Jonin leadership")));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Starts a mission chosen by id. The id is at most 128 characters.
	 */
	public static class StartMissionC2SPacket {
		private final String missionId;

		public StartMissionC2SPacket(String missionId) {
			this.missionId = requirePacketId("start mission", missionId);
		}

		public StartMissionC2SPacket(PacketBuffer buffer) {
			// The 128 bound must match the bound in encode. It is larger than the 32 and 64 limits
			// used for squad fields.
			this.missionId = requirePacketId("start mission", buffer.func_150789_c(128));
		}

		public static void encode(StartMissionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.missionId, 128);
		}

		public static StartMissionC2SPacket decode(PacketBuffer buffer) {
			StartMissionC2SPacket packet = new StartMissionC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start mission packet");
			return packet;
		}

		public static void handle(StartMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Uses the sender lookup without a null check, unlike the squad packets. The
				// result is passed straight to the mission engine.
				ServerPlayerEntity player = requireSender(context, "Start mission");
				ShinobiMissionEngine.start(player, message.missionId);
			});
			context.setPacketHandled(true);
		}
	}
}
