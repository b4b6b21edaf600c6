package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	 public static class BuildSlotActionC2SPacket {
	  private static final int NAME_MAX_LENGTH = 64;
		 private final String action;
		 private final int slot;
	  private final String name;

		public BuildSlotActionC2SPacket(String action, int slot) {
		   // With no name given, the empty string is used. Empty is allowed, and only null or
		   // overlong names are rejected.
		   this(action, slot, "");
	  }

	  public BuildSlotActionC2SPacket(String action, int slot, String name) {
			 this.action = requirePacketId("Build slot action", action);
			 this.slot = requirePositivePacketInt("Build slot", slot);
	    this.name = requireBuildSlotName(name);
		 }

	public BuildSlotActionC2SPacket(PacketBuffer buffer) {
		   // The action is read with the same 128-character cap that encode writes with.
		   this.action = requirePacketId("Build slot action", buffer.func_150789_c(128));
			 this.slot = requirePositivePacketInt("Build slot", buffer.func_150792_a());
	    // The read cap of 64 must match NAME_MAX_LENGTH, which encode uses. Changing one without
	    // the other makes encode and decode disagree.
	    this.name = requireBuildSlotName(buffer.func_150789_c(64));
	  }

	  private static String requireBuildSlotName(String name) {
	   // The limit counts Java chars. A null name is rejected rather than encoded.
	   if (name == null || name.length() > NAME_MAX_LENGTH) {
	    throw new IllegalArgumentException("Build slot name must be at most " + NAME_MAX_LENGTH + " characters.");
	   }
	   return name;
	  }

		public static void encode(BuildSlotActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_211400_a(message.action, 128);
			buffer.func_150787_b(message.slot);
	   buffer.func_211400_a(message.name, NAME_MAX_LENGTH);
		 }

		 public static BuildSlotActionC2SPacket decode(PacketBuffer buffer) {
	   BuildSlotActionC2SPacket packet = new BuildSlotActionC2SPacket(buffer);
	   // Trailing bytes mean the sender wrote more fields than this decoder reads, so the packet
	   // is rejected instead of half-read.
	   requireNoTrailingBytes(buffer, "Build slot action packet");
	   return packet;
		 }

		 public static void handle(BuildSlotActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			 NetworkEvent.Context context = contextSupplier.get();
			 context.enqueueWork(() -> {
				// A null sender skips both the slot action and the snapshot.
				ServerPlayerEntity player = admitProgressionSender(context, "Build slot action");
				if (player != null) {
				  ShinobiBuildSlotService.handle(player, message.action, message.slot, message.name);
						// The snapshot is sent after the action, so the client sees the state that
						// results from it.
						sendSnapshot(player, false);
					}
				});
			 // The packet is marked handled right away, and the actual work runs later on the
			 // queued task.
			 context.setPacketHandled(true);
		 }
	}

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
	   // A null read means no tag was present. The packet is rejected rather than carrying a null
	   // payload into handle.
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
	   // The payload is copied on the network thread before queueing, so the main-thread commit
	   // works on its own tag rather than on the message object.
	   CompoundNBT packetStats = message.stats.func_74737_b();
			 context.enqueueWork(() -> {
				ServerPlayerEntity player = requireSender(context, "Confirm build stats");
		   // The sender is resolved inside the queued task, on the thread that runs the commit.
		   ShinobiBuildSystem.commitStatDraft(player, packetStats);
					sendSnapshot(player, false);
				});
			 context.setPacketHandled(true);
		 }
	}

	 public static class RequestBuildResetC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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
	     // The snapshot below follows the reset request, so the client sees its result.
	     ShinobiBuildSystem.requestBuildResetWithToken(player);
	     sendSnapshot(player, false);
	    }
	   });
	   context.setPacketHandled(true);
	  }
	 }

	 public static class UnlockJutsuTreeNodeC2SPacket {
		 private final String nodeId;

	public UnlockJutsuTreeNodeC2SPacket(String nodeId) {
	  this.nodeId = requirePacketId("jutsu tree node", nodeId);
	 }

	public UnlockJutsuTreeNodeC2SPacket(PacketBuffer buffer) {
	  // The node id is read with the same 128-character cap used by encode.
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
		  // The node id goes to unlockNode exactly as decoded. It is checked only by
		  // requirePacketId.
		  JutsuTreeSystem.unlockNode(player, message.nodeId, true);
			 sendSnapshot(player, false);
		 });
		 context.setPacketHandled(true);
	 }
	}

	 public static class SubmitGeninQuizC2SPacket {
	  private final int[] answers;

	  public SubmitGeninQuizC2SPacket(int[] answers) {
	   this.answers = requireAnswers("Genin quiz", answers);
	  }

	  public SubmitGeninQuizC2SPacket(PacketBuffer buffer) {
	   // The answers pass through readAnswers, paired with writeAnswers in encode. Those two
	   // helpers define the wire format for both quiz packets.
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
	   // The queued task gets its own copy of the answers, not the array held by the message.
	   int[] answersSnapshot = message.answers.clone();
	   context.enqueueWork(() -> GeninExamStorySystem.submitQuiz(requireSender(context, "Submit Genin quiz"), answersSnapshot));
	   context.setPacketHandled(true);
	  }
	 }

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
	   // The queued task gets its own copy of the answers, not the array held by the message.
	   int[] answersSnapshot = message.answers.clone();
	   context.enqueueWork(() -> ChuninExamStorySystem.submitWrittenTest(requireSender(context, "Submit Chunin written test"), answersSnapshot));
	   context.setPacketHandled(true);
	  }
	 }

	 public static class TurnInGeninTokensC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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

	 public static class StartIrukaFightC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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
	   context.enqueueWork(() -> GeninExamStorySystem.startIrukaFight(requireSender(context, "Start Iruka fight")));
	   context.setPacketHandled(true);
	  }
	 }

	 public static class StartChuninWrittenTestC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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

	 public static class StartForestOfDeathC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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
	   context.enqueueWork(() -> ChuninExamStorySystem.startForestOfDeath(requireSender(context, "Start Forest of Death")));
	   context.setPacketHandled(true);
	  }
	 }

	 public static class CompleteForestOfDeathC2SPacket {
	  /**
	   * This packet has no payload. Decode still rejects any bytes present.
	   */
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

	 public static class CombatSlotAnimationS2CPacket {
	  /**
	   * These are the only accepted modes. Any other value throws in both the constructor and
	   * decode.
	   */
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
	   // Slot and mode are fixed four-byte ints here, while the C2S build slot uses the buffer's
	   // variable-length int form. Both sides must keep these widths in step.
	   int readSlot = buffer.readInt();
	   int readMode = buffer.readInt();
	   // Both ints are read before either is checked, so validation sees the whole payload.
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
	   // Fields are copied into locals so the queued lambda captures only primitive values, not
	   // the message.
	   int slot = message.slot;
	   int mode = message.mode;
	   // The client handler is named by string and resolved through ClientOnlyExecutor, so this
	   // class never references the client handler class directly.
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

	 public static class ScorchCountdownS2CPacket {
	  private final int ownerId;
	  private final int remainingTicks;
	  private final boolean charging;
	  private final boolean clear;

	  public ScorchCountdownS2CPacket(int ownerId, int remainingTicks, boolean charging, boolean clear) {
	   this.ownerId = requireScorchCountdownOwner(ownerId);
	   this.remainingTicks = requireScorchCountdownTicks(remainingTicks);
	   this.charging = requireScorchCountdownState(charging, clear, remainingTicks);
	   this.clear = clear;
	  }

	  public ScorchCountdownS2CPacket(PacketBuffer buffer) {
	   // Java evaluates arguments left to right, so the reads run in the same order encode writes:
	   // owner, ticks, charging, clear. Decoding goes through the validating constructor, so a bad
	   // packet throws on receipt.
	   this(buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean());
	  }

	  public static void encode(ScorchCountdownS2CPacket message, PacketBuffer buffer) {
	   // The checks run again on encode, so an invalid state fails when sending instead of
	   // reaching the client.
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
	   // Fields are copied into locals so the queued lambda captures only primitive values, not
	   // the message.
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

	  private static boolean requireScorchCountdownState(boolean charging, boolean clear, int remainingTicks) {
	   // A clear packet must be charging=false with remainingTicks=0. For example, clear=true with
	   // remainingTicks=5 throws, and clear=true, charging=false, remainingTicks=0 passes.
	   // Non-clear packets may use any combination.
	   if (clear && (charging || remainingTicks != 0)) {
	    throw new IllegalArgumentException("Scorch countdown clear packet must use charging=false and remainingTicks=0.");
	   }
	   return charging;
	  }
	 }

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
	   // Every field must be zero or more. The long tick is checked as well, since it is written
	   // as a full long.
	   if (remainingTicks < 0 || totalTicks < 0 || freeCastsRemaining < 0 || delayTicks < 0 || blockedPulseTick < 0L) {
	    throw new IllegalArgumentException("Jutsu burnout packet cannot contain negative state.");
	   }
	   // For example, remaining 40 with total 100 is accepted, but remaining 120 with total 100
	   // throws.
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
	   // Decoding reuses the validating constructor, so negative or inconsistent values from the
	   // buffer throw before handle runs.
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

}
