/*
 * Defines the client-to-server packets that a menu uses to drive the progression, story-exam and
 * squad systems on the server. Each nested packet type has an encoder, a buffer constructor
 * wrapped by a decoder, and a handler. The decoder reads the fields first and then calls
 * requireNoTrailingBytes on the same buffer. The handler queues a lambda on the Forge network
 * context. That lambda resolves the sending player and forwards the packet's values to one story,
 * build, jutsu-tree or squad method. Every handler marks its packet handled straight after
 * queuing.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

/**
 * The packet types are static nested classes and hold no state of their own, so nothing here
 * depends on an instance of this element.
 */
@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Carries no fields. Encode writes nothing and the buffer constructor reads nothing, so the
	 * payload is empty and only the packet's identity matters.
	 */
	public static class RequestBuildResetC2SPacket {
		public RequestBuildResetC2SPacket() {
		}

		public RequestBuildResetC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(RequestBuildResetC2SPacket message, PacketBuffer buffer) {
		}

		public static RequestBuildResetC2SPacket decode(PacketBuffer buffer) {
			// The buffer constructor runs before the trailing-bytes check, so the check sees the
			// buffer after every field has been read. Reordering these two lines would make the
			// check run before the payload is consumed.
			RequestBuildResetC2SPacket packet = new RequestBuildResetC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Request build reset packet");
			return packet;
		}

		public static void handle(RequestBuildResetC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The lambda runs later as queued work rather than inline in the handler. So
			// requireSender and the build-system call both run in that queued step, not at the
			// moment the packet arrives.
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Request build reset");
				// The reset request runs before sendSnapshot. That way the snapshot passed to the
				// player is built after the request has been applied.
				ShinobiBuildSystem.requestBuildResetWithToken(player);
				sendSnapshot(player, false);
			});
			// Marked handled as soon as the work is queued, before the lambda has run. A failure
			// inside the lambda therefore does not change whether the packet counts as handled.
			context.setPacketHandled(true);
		}
	}

	public static class UnlockJutsuTreeNodeC2SPacket {
		/**
		 * Both constructors pass the id through requirePacketId. A packet built in code and one
		 * rebuilt from the buffer therefore go through the same check.
		 */
		private final String nodeId;

		public UnlockJutsuTreeNodeC2SPacket(String nodeId) {
			this.nodeId = requirePacketId("jutsu tree node", nodeId);
		}

		public UnlockJutsuTreeNodeC2SPacket(PacketBuffer buffer) {
			// The limit of 128 given here must stay equal to the one passed to the write call in
			// encode, or a string the encoder accepts may not match what the decoder allows.
			this.nodeId = requirePacketId("jutsu tree node", buffer.func_150789_c(128));
		}

		public static void encode(UnlockJutsuTreeNodeC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.nodeId, 128);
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
				// The node id comes from the final field set at decode time, so the queued lambda
				// reads the same value that was validated.
				JutsuTreeSystem.unlockNode(player, message.nodeId, true);
				// As with the build reset, the snapshot goes out only after unlockNode returns, so
				// it follows the unlock attempt.
				sendSnapshot(player, false);
			});
			context.setPacketHandled(true);
		}
	}

	public static class SubmitGeninQuizC2SPacket {
		/**
		 * Set only through requireAnswers or readAnswers, so both construction paths pass the
		 * array through a helper before it is stored.
		 */
		private final int[] answers;

		public SubmitGeninQuizC2SPacket(int[] answers) {
			this.answers = requireAnswers("Genin quiz", answers);
		}

		public SubmitGeninQuizC2SPacket(PacketBuffer buffer) {
			// readAnswers here and writeAnswers in encode form a pair. Changing the layout in one
			// without the other breaks decoding of this packet and of the Chunin written-test
			// packet, which shares both helpers.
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
			// The clone is taken on the handler side before queuing. The queued submitQuiz call
			// then works on its own array, and later writes to message.answers cannot reach it.
			int[] answersCopy = message.answers.clone();
			context.enqueueWork(
					() -> GeninExamStorySystem.submitQuiz(requireSender(context, "Submit Genin quiz"), answersCopy));
			context.setPacketHandled(true);
		}
	}

	public static class SubmitChuninWrittenTestC2SPacket {
		private final int[] answers;

		public SubmitChuninWrittenTestC2SPacket(int[] answers) {
			// Uses the same requireAnswers and readAnswers helpers as the Genin quiz, differing
			// only in the label passed for messages.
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

		public static void handle(SubmitChuninWrittenTestC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Same copy-before-queue step as the Genin quiz, so the array handed to
			// submitWrittenTest is independent of the message.
			int[] answersCopy = message.answers.clone();
			context.enqueueWork(() -> ChuninExamStorySystem.submitWrittenTest(
					requireSender(context, "Submit Chunin written test"), answersCopy));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Another empty packet. Its meaning is entirely which handler runs, here the Genin token
	 * turn-in.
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
			// The sender is resolved inside the lambda argument, so requireSender runs as part of
			// the queued work, just before turnInTokens.
			context.enqueueWork(
					() -> GeninExamStorySystem.turnInTokens(requireSender(context, "Turn in Genin tokens")));
			context.setPacketHandled(true);
		}
	}

	public static class StartIrukaFightC2SPacket {
		public StartIrukaFightC2SPacket() {
		}

		public StartIrukaFightC2SPacket(PacketBuffer buffer) {
		}

		public static void encode(StartIrukaFightC2SPacket message, PacketBuffer buffer) {
		}

		public static StartIrukaFightC2SPacket decode(PacketBuffer buffer) {
			StartIrukaFightC2SPacket packet = new StartIrukaFightC2SPacket(buffer);
			requireNoTrailingBytes(buffer, "Start Iruka fight packet");
			return packet;
		}

		public static void handle(StartIrukaFightC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Empty payload, so the handler passes only the resolved player to startIrukaFight.
			context.enqueueWork(() -> GeninExamStorySystem.startIrukaFight(requireSender(context, "Start Iruka fight")));
			context.setPacketHandled(true);
		}
	}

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

		public static void handle(StartChuninWrittenTestC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Starting the Chunin written test carries no answers. The answers arrive later in the
			// separate SubmitChuninWrittenTestC2SPacket.
			context.enqueueWork(() -> ChuninExamStorySystem.startWrittenTest(requireSender(context, "Start Chunin written test")));
			context.setPacketHandled(true);
		}
	}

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
			// Start and complete for the Forest of Death are two separate empty packets, each
			// forwarding only the player.
			context.enqueueWork(() -> ChuninExamStorySystem.startForestOfDeath(requireSender(context,
					"Start Forest of Death")));
			context.setPacketHandled(true);
		}
	}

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
			// Completion is sent as its own request, and no extra data is carried with it.
			context.enqueueWork(() -> ChuninExamStorySystem.completeForestOfDeath(requireSender(context,
					"Complete Forest of Death")));
			context.setPacketHandled(true);
		}
	}

	public static class StartChuninFinalBossC2SPacket {
		/**
		 * Checked by requireNonNegativePacketInt in both constructors. Every path that builds this
		 * packet passes the index through that check.
		 */
		private final int bossIndex;

		public StartChuninFinalBossC2SPacket(int bossIndex) {
			this.bossIndex = requireNonNegativePacketInt("Chunin final boss index", bossIndex);
		}

		public StartChuninFinalBossC2SPacket(PacketBuffer buffer) {
			// The int read here and the one written in encode must use matching buffer calls,
			// since nothing else marks where the value ends before the trailing-bytes check.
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
			context.enqueueWork(() -> ChuninExamStorySystem.startFinalsBoss(requireSender(context,
					"Start Chunin final boss"), message.bossIndex));
			context.setPacketHandled(true);
		}
	}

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

		public static void handle(StartJoninInvestigationC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The Jonin trial packets below are all empty. They differ only in which
			// JoninTrialStorySystem method the queued work calls.
			context.enqueueWork(() -> JoninTrialStorySystem.startInvestigation(requireSender(context,
					"Start Jonin investigation")));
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

		public static void handle(SearchJoninInvestigationC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Search is a separate request from start, so the client sends one packet per search
			// action.
			context.enqueueWork(() -> JoninTrialStorySystem.searchInvestigation(requireSender(context,
					"Search Jonin investigation")));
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
			// Forwards only the player, like the other Jonin trial requests.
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
			// Starting the elite hunt and completing it are split into two packets with no
			// payload.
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
			// The completion packet is handled by turnInEliteDrops, so completing the hunt goes
			// through that method.
			context.enqueueWork(() -> JoninTrialStorySystem.turnInEliteDrops(requireSender(context,
					"Complete Jonin elite hunt")));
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

		public static void handle(StartJoninLeadershipTrialC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// Starting the leadership trial is what lets isLeadershipSquadCommandActive change how
			// JoninSquadCommandC2SPacket is routed.
			context.enqueueWork(() -> JoninTrialStorySystem.startLeadershipTrial(requireSender(context,
					"Start Jonin leadership trial")));
			context.setPacketHandled(true);
		}
	}

	public static class JoninSquadCommandC2SPacket {
		/**
		 * Bounded by requirePacketText with a limit of 32 in both constructors. The same 32 is
		 * passed to the read and write calls, so all four uses must change together.
		 */
		private final String command;

		public JoninSquadCommandC2SPacket(String command) {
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
			// Copied into a local before queuing so the lambda captures the validated string
			// directly.
			String command = message.command;
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Jonin squad command");
				// The gate receives the player's persistent data, a long from the player's
				// field_70170_p, and the command. When it returns false the lambda returns early
				// and neither squad system sees the command.
				if (!shouldAcceptSquadCommand(player.getPersistentData(),
						player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E(), command)) {
					return;
				}
				// The leadership-trial check is made on each command. While it reports active, the
				// command goes to the trial's own handler; otherwise it goes to the general squad
				// system.
				if (JoninTrialStorySystem.isLeadershipSquadCommandActive(player))
					JoninTrialStorySystem.setSquadCommand(player, command);
				else
					ShinobiSquadSystem.setSquadCommand(player, command);
			});
			context.setPacketHandled(true);
		}
	}

	public static class RerollSquadCandidatesC2SPacket {
		/**
		 * Holds -1 or any non-negative index. The int constructor enforces this, and both other
		 * constructors delegate to it.
		 */
		private final int candidateIndex;

		public RerollSquadCandidatesC2SPacket() {
			// The no-argument form means a full reroll.
			this(-1);
		}

		public RerollSquadCandidatesC2SPacket(int candidateIndex) {
			// Values below -1 are rejected. For example, -2 throws with a message naming -2, while
			// -1 and 0 are both accepted.
			if (candidateIndex < -1)
				throw new IllegalArgumentException("Squad candidate index must be -1 or greater: " + candidateIndex + ".");
			this.candidateIndex = candidateIndex;
		}

		public RerollSquadCandidatesC2SPacket(PacketBuffer buffer) {
			// Delegates to the checking constructor. A decoded value below -1 therefore throws
			// inside decode, before requireNoTrailingBytes is reached.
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

		public static void handle(RerollSquadCandidatesC2SPacket message,
								  Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Because no constructor lets a value below -1 through, the negative branch below
				// runs only for exactly -1. An index of 2, for example, calls
				// rerollCandidate(player, 2), and any upper bound is left to that method.
				ServerPlayerEntity player = requireSender(context, "Reroll squad candidates");
				// -1 rerolls every candidate, otherwise only the given one
				if (message.candidateIndex < 0)
					ShinobiSquadSystem.rerollCandidates(player);
				else
					ShinobiSquadSystem.rerollCandidate(player, message.candidateIndex);
			});
			// As in every handler here, the packet is marked handled right after queuing,
			// whichever reroll branch runs later.
			context.setPacketHandled(true);
		}
	}

}
