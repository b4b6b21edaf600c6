/*
 * Defines the menu's network messages: client-to-server requests for squad management, missions,
 * the XP boost, PvP queueing and rolls, plus one server-to-client PvP arena timer. Each message
 * class has the same shape: a validating constructor, a buffer constructor that reads fields in
 * the order encode writes them, a decode that builds the message and then calls
 * requireNoTrailingBytes, and a handle that queues the real work with enqueueWork and marks the
 * packet handled. The buffer constructors delegate to or repeat the validating checks, so the same
 * checks run when a message is built for sending and when it is read off the wire.
 * Client-to-server handlers resolve the player with requireSender inside the queued task and pass
 * the fields to the squad, mission, story, boost or roll systems.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Carries one candidate index as a VarInt; the index must pass requireNonNegativePacketInt,
	 * which runs on both sides because the buffer constructor delegates to this one.
	 */
	public static class RecruitSquadMemberC2SPacket {
		private final int candidateIndex;

		public RecruitSquadMemberC2SPacket(int candidateIndex) {
			this.candidateIndex = requireNonNegativePacketInt("Squad recruit candidate index", candidateIndex);
		}

		public RecruitSquadMemberC2SPacket(PacketBuffer buf) {
			// func_150792_a reads a VarInt, the counterpart of the func_150787_b write in encode.
			this(buf.func_150792_a());
		}

		/**
		 * The index is written as a VarInt, so values from 0 to 127 take a single byte.
		 */
		public static void encode(RecruitSquadMemberC2SPacket msg, PacketBuffer buf) {
			buf.func_150787_b(msg.candidateIndex);
		}

		public static RecruitSquadMemberC2SPacket decode(PacketBuffer buf) {
			RecruitSquadMemberC2SPacket packet = new RecruitSquadMemberC2SPacket(buf);
			// Runs after the constructor has consumed the index, so a body carrying bytes beyond
			// the one VarInt is rejected instead of being silently ignored.
			requireNoTrailingBytes(buf, "Recruit squad member packet");
			return packet;
		}

		public static void handle(RecruitSquadMemberC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// enqueueWork defers the squad call to the main thread; setPacketHandled is set
			// straight after queuing, so the recruit itself runs after this method has returned.
			context.enqueueWork(() -> ShinobiSquadSystem.recruitCandidate(requireSender(context, "Recruit squad member"), msg.candidateIndex));
			context.setPacketHandled(true);
		}
	}

	public static class ReplaceSquadMemberC2SPacket {
		private final int candidateIndex;
		private final int slot;

		public ReplaceSquadMemberC2SPacket(int candidateIndex, int slot) {
			this.candidateIndex = requireNonNegativePacketInt("Squad replace candidate index", candidateIndex);
			// The slot is checked by requireSquadSlot, a separate check from the non-negative test
			// applied to the candidate index.
			this.slot = requireSquadSlot("Squad replace slot", slot);
		}

		public ReplaceSquadMemberC2SPacket(PacketBuffer buf) {
			// Java evaluates constructor arguments left to right, so the first VarInt read becomes
			// candidateIndex and the second becomes slot, matching the write order in encode;
			// swapping the two writes would swap the values on the server without any decode
			// error.
			this(buf.func_150792_a(), buf.func_150792_a());
		}

		public static void encode(ReplaceSquadMemberC2SPacket msg, PacketBuffer buf) {
			buf.func_150787_b(msg.candidateIndex);
			buf.func_150787_b(msg.slot);
		}

		public static ReplaceSquadMemberC2SPacket decode(PacketBuffer buf) {
			ReplaceSquadMemberC2SPacket packet = new ReplaceSquadMemberC2SPacket(buf);
			requireNoTrailingBytes(buf, "Replace squad member packet");
			return packet;
		}

		public static void handle(ReplaceSquadMemberC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> ShinobiSquadSystem.replaceMember(requireSender(context, "Replace squad member"), msg.candidateIndex, msg.slot));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Identifies the member by slot number, unlike ReleaseSquadMemberC2SPacket, which names the
	 * member by id and reaches a different dismissMember overload.
	 */
	public static class DismissSquadMemberC2SPacket {
		private final int slot;

		public DismissSquadMemberC2SPacket(int slot) {
			this.slot = requireSquadSlot("Dismiss squad slot", slot);
		}

		public DismissSquadMemberC2SPacket(PacketBuffer buf) {
			this(buf.func_150792_a());
		}

		public static void encode(DismissSquadMemberC2SPacket msg, PacketBuffer buf) {
			buf.func_150787_b(msg.slot);
		}

		public static DismissSquadMemberC2SPacket decode(PacketBuffer buf) {
			DismissSquadMemberC2SPacket packet = new DismissSquadMemberC2SPacket(buf);
			requireNoTrailingBytes(buf, "Dismiss squad member packet");
			return packet;
		}

		public static void handle(DismissSquadMemberC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> ShinobiSquadSystem.dismissMember(requireSender(context, "Dismiss squad member"), msg.slot));
			context.setPacketHandled(true);
		}
	}

	public static class AssignSquadMemberC2SPacket {
		private final String memberId;
		private final int slot;

		public AssignSquadMemberC2SPacket(String memberId, int slot) {
			// memberId goes through requireOptionalPacketId, whereas release, start, claim and
			// abandon use requirePacketId.
			this.memberId = requireOptionalPacketId("assign squad member", memberId);
			this.slot = requireSquadSlot("Assign squad slot", slot);
		}

		public AssignSquadMemberC2SPacket(PacketBuffer buf) {
			// func_150789_c(64) reads a string of at most 64 characters, the same limit encode
			// passes to func_211400_a; the string comes before the slot because encode writes it
			// first.
			this(buf.func_150789_c(64), buf.func_150792_a());
		}

		public static void encode(AssignSquadMemberC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.memberId, 64);
			buf.func_150787_b(msg.slot);
		}

		public static AssignSquadMemberC2SPacket decode(PacketBuffer buf) {
			AssignSquadMemberC2SPacket packet = new AssignSquadMemberC2SPacket(buf);
			requireNoTrailingBytes(buf, "Assign squad member packet");
			return packet;
		}

		public static void handle(AssignSquadMemberC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> ShinobiSquadSystem.assignActiveMember(requireSender(context, "Assign squad member"), msg.memberId, msg.slot));
			context.setPacketHandled(true);
		}
	}

	public static class ReleaseSquadMemberC2SPacket {
		private final String memberId;

		public ReleaseSquadMemberC2SPacket(String memberId) {
			this.memberId = requirePacketId("release squad member", memberId);
		}

		public ReleaseSquadMemberC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(64));
		}

		public static void encode(ReleaseSquadMemberC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.memberId, 64);
		}

		public static ReleaseSquadMemberC2SPacket decode(PacketBuffer buf) {
			ReleaseSquadMemberC2SPacket packet = new ReleaseSquadMemberC2SPacket(buf);
			requireNoTrailingBytes(buf, "Release squad member packet");
			return packet;
		}

		public static void handle(ReleaseSquadMemberC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// Passes the id rather than a slot to dismissMember, so the String overload performs
			// the release.
			context.enqueueWork(() -> ShinobiSquadSystem.dismissMember(requireSender(context, "Release squad member"), msg.memberId));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Has no fields; the empty encode writes nothing and decode still checks for trailing bytes,
	 * so any non-empty body is refused. The message carries no desired state, and the server
	 * decides the outcome in toggleDeploy.
	 */
	public static class ToggleSquadDeployC2SPacket {
		public ToggleSquadDeployC2SPacket() {
		}

		public ToggleSquadDeployC2SPacket(PacketBuffer buf) {
		}

		public static void encode(ToggleSquadDeployC2SPacket msg, PacketBuffer buf) {
		}

		public static ToggleSquadDeployC2SPacket decode(PacketBuffer buf) {
			ToggleSquadDeployC2SPacket packet = new ToggleSquadDeployC2SPacket(buf);
			requireNoTrailingBytes(buf, "Toggle squad deploy packet");
			return packet;
		}

		public static void handle(ToggleSquadDeployC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> ShinobiSquadSystem.toggleDeploy(requireSender(context, "Toggle squad deploy")));
			context.setPacketHandled(true);
		}
	}

	public static class ReportJoninLeadershipC2SPacket {
		public ReportJoninLeadershipC2SPacket() {
		}

		public ReportJoninLeadershipC2SPacket(PacketBuffer buf) {
		}

		public static void encode(ReportJoninLeadershipC2SPacket msg, PacketBuffer buf) {
		}

		public static ReportJoninLeadershipC2SPacket decode(PacketBuffer buf) {
			ReportJoninLeadershipC2SPacket packet = new ReportJoninLeadershipC2SPacket(buf);
			requireNoTrailingBytes(buf, "Report Jonin leadership packet");
			return packet;
		}

		public static void handle(ReportJoninLeadershipC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// As with the other empty messages, the sender is the only input the server uses;
			// reportLeadership receives nothing else from the client.
			context.enqueueWork(() -> JoninTrialStorySystem.reportLeadership(requireSender(context, "Report Jonin leadership")));
			context.setPacketHandled(true);
		}
	}

	public static class StartMissionC2SPacket {
		private final String missionId;

		public StartMissionC2SPacket(String missionId) {
			this.missionId = requirePacketId("start mission", missionId);
		}

		public StartMissionC2SPacket(PacketBuffer buf) {
			// Mission ids are read with a 128-character limit, twice the limit used for squad
			// member ids; encode passes the same 128, and the read and write limits must stay
			// equal for an id that fits one to fit the other.
			this(buf.func_150789_c(128));
		}

		public static void encode(StartMissionC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.missionId, 128);
		}

		public static StartMissionC2SPacket decode(PacketBuffer buf) {
			StartMissionC2SPacket packet = new StartMissionC2SPacket(buf);
			requireNoTrailingBytes(buf, "Start mission packet");
			return packet;
		}

		public static void handle(StartMissionC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				// The sender is looked up inside the queued task, on the main thread, not on the
				// network thread that invoked handle.
				ServerPlayerEntity player = requireSender(context, "Start mission");
				ShinobiMissionEngine.start(player, msg.missionId);
			});
			context.setPacketHandled(true);
		}
	}

	public static class ClaimMissionC2SPacket {
		private final String missionId;

		public ClaimMissionC2SPacket(String missionId) {
			this.missionId = requirePacketId("claim mission", missionId);
		}

		public ClaimMissionC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(128));
		}

		public static void encode(ClaimMissionC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.missionId, 128);
		}

		public static ClaimMissionC2SPacket decode(PacketBuffer buf) {
			ClaimMissionC2SPacket packet = new ClaimMissionC2SPacket(buf);
			requireNoTrailingBytes(buf, "Claim mission packet");
			return packet;
		}

		public static void handle(ClaimMissionC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Claim mission");
				// Claiming goes through ShinobiMissionEngine.complete with false as the third
				// argument rather than through a separate claim method.
				ShinobiMissionEngine.complete(player, msg.missionId, false);
			});
			context.setPacketHandled(true);
		}
	}

	public static class AbandonMissionC2SPacket {
		private final String missionId;

		public AbandonMissionC2SPacket(String missionId) {
			this.missionId = requirePacketId("abandon mission", missionId);
		}

		public AbandonMissionC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(128));
		}

		public static void encode(AbandonMissionC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.missionId, 128);
		}

		public static AbandonMissionC2SPacket decode(PacketBuffer buf) {
			AbandonMissionC2SPacket packet = new AbandonMissionC2SPacket(buf);
			requireNoTrailingBytes(buf, "Abandon mission packet");
			return packet;
		}

		public static void handle(AbandonMissionC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> ShinobiMissionEngine.abandon(requireSender(context, "Abandon mission"), msg.missionId));
			context.setPacketHandled(true);
		}
	}

	public static class TrackMissionC2SPacket {
		private final String missionId;

		public TrackMissionC2SPacket(String missionId) {
			// Tracking accepts its id through requireOptionalPacketId, while start, claim and
			// abandon require one through requirePacketId.
			this.missionId = requireOptionalPacketId("track mission", missionId);
		}

		public TrackMissionC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(128));
		}

		public static void encode(TrackMissionC2SPacket msg, PacketBuffer buf) {
			buf.func_211400_a(msg.missionId, 128);
		}

		public static TrackMissionC2SPacket decode(PacketBuffer buf) {
			TrackMissionC2SPacket packet = new TrackMissionC2SPacket(buf);
			requireNoTrailingBytes(buf, "Track mission packet");
			return packet;
		}

		public static void handle(TrackMissionC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Track mission");
				ShinobiMissionEngine.track(player, msg.missionId);
			});
			context.setPacketHandled(true);
		}
	}

	public static class ActivateXpBoostC2SPacket {
		public ActivateXpBoostC2SPacket() {
		}

		public ActivateXpBoostC2SPacket(PacketBuffer buf) {
		}

		public static void encode(ActivateXpBoostC2SPacket msg, PacketBuffer buf) {
		}

		public static ActivateXpBoostC2SPacket decode(PacketBuffer buf) {
			ActivateXpBoostC2SPacket packet = new ActivateXpBoostC2SPacket(buf);
			requireNoTrailingBytes(buf, "Activate XP boost packet");
			return packet;
		}

		public static void handle(ActivateXpBoostC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Activate XP boost");
				XpBoostService.activate(player);
				// sendSnapshot runs after activate has returned, so the snapshot sent to the same
				// player is taken after the boost change.
				sendSnapshot(player, false);
			});
			context.setPacketHandled(true);
		}
	}

	public static class PvpArenaQueueC2SPacket {
		/**
		 * true means join the queue and false means leave it; both values are meaningful, so the
		 * constructor does no checking.
		 */
		private final boolean join;

		public PvpArenaQueueC2SPacket(boolean join) {
			this.join = join;
		}

		public PvpArenaQueueC2SPacket(PacketBuffer buf) {
			this(buf.readBoolean());
		}

		public static void encode(PvpArenaQueueC2SPacket msg, PacketBuffer buf) {
			buf.writeBoolean(msg.join);
		}

		public static PvpArenaQueueC2SPacket decode(PacketBuffer buf) {
			PvpArenaQueueC2SPacket packet = new PvpArenaQueueC2SPacket(buf);
			requireNoTrailingBytes(buf, "PvP arena queue packet");
			return packet;
		}

		public static void handle(PvpArenaQueueC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "PvP arena queue");
				if (msg.join) {
					ShinobiPvpArenaSystem.joinQueue(player);
				} else {
					ShinobiPvpArenaSystem.leaveQueue(player);
				}
				// Runs after either branch, so the player receives a snapshot whether they joined
				// or left the queue.
				sendSnapshot(player, false);
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Server-to-client message with two modes selected by clear: a clear message must carry zero
	 * ticks and blank labels, while a running timer needs positive ticks and both labels.
	 */
	public static class PvpArenaTimerS2CPacket {
		private final int remainingTicks;
		private final String arenaName;
		private final String opponentName;
		private final boolean clear;

		public PvpArenaTimerS2CPacket(int remainingTicks, String arenaName, String opponentName, boolean clear) {
			// Clear branch: ticks must pass requireNonNegativeTicks and then equal exactly zero,
			// and any non-blank arena or opponent label throws. For example, (0, null, "  ", true)
			// passes and stores two empty strings, so encode writes empty strings for a cleared
			// timer and decoding reads back 0, "", "", true, which passes again.
			if (clear) {
				this.remainingTicks = requireNonNegativeTicks("PvP arena timer", remainingTicks);
				if (this.remainingTicks != 0) {
					throw new IllegalArgumentException("PvP arena timer clear packet must have zero ticks: " + remainingTicks);
				}
				if ((arenaName != null && !arenaName.trim().isEmpty()) || (opponentName != null && !opponentName.trim().isEmpty())) {
					throw new IllegalArgumentException("PvP arena timer clear packet must not include arena or opponent labels.");
				}
				this.arenaName = "";
				this.opponentName = "";
			} else {
				// Running branch: for example (200, "North", "Opponent", false) stores the values
				// after the named checks, with each label limited to 64 characters, matching the
				// string limits in encode and the buffer constructor.
				this.remainingTicks = requirePositivePacketInt("PvP arena timer remaining ticks", remainingTicks);
				this.arenaName = requirePacketText("PvP arena timer arena name", arenaName, 64);
				this.opponentName = requirePacketText("PvP arena timer opponent name", opponentName, 64);
			}
			this.clear = clear;
		}

		public PvpArenaTimerS2CPacket(PacketBuffer buf) {
			// All four arguments are read before the constructor body runs, so the clear flag,
			// written last, is already known when the body chooses a branch.
			this(buf.func_150792_a(), buf.func_150789_c(64), buf.func_150789_c(64), buf.readBoolean());
		}

		public static void encode(PvpArenaTimerS2CPacket msg, PacketBuffer buf) {
			buf.func_150787_b(msg.remainingTicks);
			buf.func_211400_a(msg.arenaName, 64);
			buf.func_211400_a(msg.opponentName, 64);
			buf.writeBoolean(msg.clear);
		}

		public static PvpArenaTimerS2CPacket decode(PacketBuffer buf) {
			// A decoded bad combination, such as clear true with 5 ticks, throws in the
			// constructor before the trailing-byte check is reached.
			PvpArenaTimerS2CPacket packet = new PvpArenaTimerS2CPacket(buf);
			requireNoTrailingBytes(buf, "PvP arena timer packet");
			return packet;
		}

		public static void handle(PvpArenaTimerS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
			// Rejects a null message before the context is fetched.
			if (msg == null) {
				throw new IllegalArgumentException("PvP arena timer packet requires a payload.");
			}
			NetworkEvent.Context context = ctx.get();
			// The fields are copied into locals for the queued task; their order must match the
			// Class array passed to ClientOnlyExecutor.run below, or the named client method would
			// not be resolved with these arguments.
			int ticks = msg.remainingTicks;
			String arena = msg.arenaName;
			String opponent = msg.opponentName;
			boolean clear = msg.clear;
			// The client handler is resolved by name so this class stays loadable on a dedicated server
			context.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler", "handlePvpArenaTimer",
					new Class[]{int.class, String.class, String.class, boolean.class}, ticks, arena, opponent, clear));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Has no payload; the server rolls a starter nature for the sender through ShinobiRollService.
	 */
	public static class RollStarterNatureC2SPacket {
		public RollStarterNatureC2SPacket() {
		}

		public RollStarterNatureC2SPacket(PacketBuffer buf) {
		}

		public static void encode(RollStarterNatureC2SPacket msg, PacketBuffer buf) {
		}

		public static RollStarterNatureC2SPacket decode(PacketBuffer buf) {
			RollStarterNatureC2SPacket packet = new RollStarterNatureC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll starter nature packet");
			return packet;
		}

		public static void handle(RollStarterNatureC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Roll starter nature");
				ShinobiRollService.rollStarterNature(player);
			});
			context.setPacketHandled(true);
		}
	}

	public static class RollClanC2SPacket {
		private final int count;

		/**
		 * The no-argument constructor requests a single roll, count 1.
		 */
		public RollClanC2SPacket() {
			this(1);
		}

		public RollClanC2SPacket(int count) {
			this.count = requirePositivePacketInt("clan roll count", count);
		}

		public RollClanC2SPacket(PacketBuffer buf) {
			// Unlike the other buffer constructors, this one checks the read value itself instead
			// of delegating, applying the same requirePositivePacketInt check as the int
			// constructor before decode looks for trailing bytes.
			this.count = requirePositivePacketInt("clan roll count", buf.func_150792_a());
		}

		public static void encode(RollClanC2SPacket msg, PacketBuffer buf) {
			buf.func_150787_b(msg.count);
		}

		public static RollClanC2SPacket decode(PacketBuffer buf) {
			RollClanC2SPacket packet = new RollClanC2SPacket(buf);
			requireNoTrailingBytes(buf, "Roll clan packet");
			return packet;
		}

		public static void handle(RollClanC2SPacket msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Roll clan");
				// Passes the checked count to rollClanBatch, so one message can request several
				// clan rolls at once.
				ShinobiRollService.rollClanBatch(player, msg.count);
			});
			context.setPacketHandled(true);
		}
	}
}
