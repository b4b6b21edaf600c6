package net.mcreator.iceeramen.systems.progression;
import java.util.function.Supplier;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {

	/**
	 * Server-to-client packet carrying an NBT compound of arena missions to
	 * IceeMenuClientPacketHandler.handlePvpArenaMissions.
	 */
	public static class PvpArenaMissionsS2CPacket {
		private final CompoundNBT missions;

		public PvpArenaMissionsS2CPacket(CompoundNBT missions) {
			if (missions == null)
				throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
			// The caller's compound is not stored; the field holds the result of func_74737_b.
			this.missions = missions.func_74737_b();
		}

		private PvpArenaMissionsS2CPacket(PacketBuffer buf) {
			// A null compound from the wire is rejected here, so the field is never null.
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
			// The constructor's own checks run first. The trailing-byte check only runs on a
			// packet that constructed successfully.
			PvpArenaMissionsS2CPacket packet = new PvpArenaMissionsS2CPacket(buf);
			requireNoTrailingBytes(buf, "PvP arena missions packet");
			return packet;
		}

		public static void handle(PvpArenaMissionsS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			if (message == null)
				throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
			// The snapshot is taken before queuing, and only that snapshot reaches the client
			// lambda.
			CompoundNBT copy = message.toSnapshot();
			NetworkEvent.Context ctx = contextSupplier.get();
			// The client handler is named by a string, so renaming that class or method breaks
			// this only at run time. The Class array must match the target's parameter types.
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handlePvpArenaMissions", new Class[]{CompoundNBT.class}, copy));
			ctx.setPacketHandled(true);
		}

		CompoundNBT toSnapshot() {
			return this.missions.func_74737_b();
		}
	}

	/**
	 * Server-to-client timer update. In clear mode it carries zero ticks and empty labels;
	 * otherwise it carries a positive tick count and two labels.
	 */
	public static class PvpArenaTimerS2CPacket {
		private final int remainingTicks;
		private final String arenaName;
		private final String opponentName;
		private final boolean clear;

		public PvpArenaTimerS2CPacket(int remainingTicks, String arenaName, String opponentName, boolean clear) {
			// A clear packet carries exactly zero ticks and no labels. Blank or whitespace-only
			// labels are accepted but replaced with "", so encode always writes empty strings for
			// them.
			if (clear) {
				this.remainingTicks = requireNonNegativeTicks("PvP arena timer", remainingTicks);
				if (this.remainingTicks != 0)
					throw new IllegalArgumentException("PvP arena timer clear packet must have zero ticks: " + remainingTicks);
				if ((arenaName != null && !arenaName.trim().isEmpty()) || (opponentName != null && !opponentName.trim().isEmpty()))
					throw new IllegalArgumentException("PvP arena timer clear packet must not include arena or opponent labels.");
				this.arenaName = "";
				this.opponentName = "";
			} else {
				// Outside clear mode, ticks must be positive and both labels go through
				// requirePacketText with the same 64 limit used on the wire.
				this.remainingTicks = requirePositivePacketInt("PvP arena timer remaining ticks", remainingTicks);
				this.arenaName = requirePacketText("PvP arena timer arena name", arenaName, 64);
				this.opponentName = requirePacketText("PvP arena timer opponent name", opponentName, 64);
			}
			this.clear = clear;
		}

		public PvpArenaTimerS2CPacket(PacketBuffer buf) {
			// Java evaluates these arguments left to right, so the reads run in the same order
			// encode writes: ticks, arena name, opponent name, then the clear flag. Reordering
			// either side shifts every field after it.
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
			// The fields are copied into locals here, on the network thread, so the queued lambda
			// captures plain values.
			int ticks = message.remainingTicks;
			String arena = message.arenaName;
			String opponent = message.opponentName;
			boolean clear = message.clear;
			// The types in this Class array must stay in step with the arguments that follow. The
			// ticks parameter is declared as the primitive int.class, not Integer.
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handlePvpArenaTimer", new Class[]{int.class, String.class, String.class, boolean.class}, ticks, arena, opponent, clear));
			ctx.setPacketHandled(true);
		}
	}

	/**
	 * Client-to-server request with no payload. All of its effect comes from the admitted sender.
	 */
	public static class RollStarterNatureC2SPacket {
		public RollStarterNatureC2SPacket() {
		}

		/**
		 * This packet has no payload, so decode's trailing-byte check rejects any byte at all.
		 */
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
				// The sender is admitted on the main thread inside the queued work. A null result
				// drops the request silently, and the packet is still marked handled below.
				ServerPlayerEntity player = admitProgressionSender(context, "Roll starter nature");
				if (player != null)
					ShinobiRollService.rollStarterNature(player);
			});
			context.setPacketHandled(true);
		}
	}

	public static class RollClanC2SPacket {
		private final int count;

		public RollClanC2SPacket() {
			this(1);
		}

		/**
		 * Zero and negative counts are rejected, which is why the no-argument constructor uses 1.
		 */
		public RollClanC2SPacket(int count) {
			this.count = requirePositivePacketInt("clan roll count", count);
		}

		/**
		 * A count read from the wire gets the same check as a locally built one, so a bad value
		 * fails during decode, before any work is queued.
		 */
		public RollClanC2SPacket(PacketBuffer buf) {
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

	public static class RollSageModeC2SPacket {
		private final int count;

		public RollSageModeC2SPacket(int count) {
			this.count = requireSageModeBatchCount("Sage Mode roll count", count);
		}

		public RollSageModeC2SPacket(PacketBuffer buf) {
			// The count is checked here and again by the delegated constructor. Encode checks it a
			// third time, so it holds on both ends of the wire.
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

	public static class IdentifyDnaC2SPacket {
		private final int count;
		private final boolean shopFastVisual;

		/**
		 * With no arguments, the count is 1 and shopFastVisual is false.
		 */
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

		/**
		 * The wire order is count then flag, matching encode.
		 */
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

	public static class ShinobiRollRevealS2CPacket {
		private final CompoundNBT reveal;

		/**
		 * The compound is stored as given. Unlike the missions packet, this constructor takes no
		 * snapshot.
		 */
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
			// The compound is taken before queuing so the lambda captures this value rather than
			// the packet.
			CompoundNBT revealCopy = message.reveal.func_74737_b();
			ctx.enqueueWork(() -> ClientOnlyExecutor.run("net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
					"handleRollReveal", new Class[]{CompoundNBT.class}, revealCopy));
			ctx.setPacketHandled(true);
		}
	}

	/**
	 * Client-to-server claim of one card, identified by batch id and index, passed to
	 * ShinobiRollService.claimClanBatchCard.
	 */
	public static class ClaimClanBatchCardC2SPacket {
		private final String batchId;
		private final int index;

		public ClaimClanBatchCardC2SPacket(String batchId, int index) {
			// The id and index are checked when the packet is built, and again in encode, so
			// neither side puts an unchecked value on the wire.
			this.batchId = requireBatchClaimId("Claim clan batch card", batchId);
			this.index = requireBatchClaimIndex("Claim clan batch card", index);
		}

		public ClaimClanBatchCardC2SPacket(PacketBuffer buf) {
			// The id is read with the same 64 limit encode writes with. Both values then pass
			// through the checking constructor.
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
				// Card claims go through admitRollClaimSender rather than admitProgressionSender.
				// A null sender ends the work before any claim is made.
				ServerPlayerEntity player = admitRollClaimSender(context, "Claim clan batch card");
				if (player == null)
					return;
				ShinobiRollService.claimClanBatchCard(player, message.batchId, message.index);
			});
			context.setPacketHandled(true);
		}
	}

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

	public static class BuyCcProductC2SPacket {
		private final String productId;
		private final int amount;

		/**
		 * Both the id and the amount are checked at construction. Encode therefore writes values
		 * that already passed.
		 */
		public BuyCcProductC2SPacket(String productId, int amount) {
			this.productId = requirePacketId("CC product", productId);
			this.amount = requirePositivePacketInt("CC product amount", amount);
		}

		public BuyCcProductC2SPacket(PacketBuffer buf) {
			// The 128 limit matches the one encode writes with. The id is checked again after
			// reading.
			this.productId = requirePacketId("CC product", buf.func_150789_c(128));
			this.amount = requirePositivePacketInt("CC product amount", buf.func_150792_a());
		}

		public static void encode(BuyCcProductC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.productId, 128);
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

	public static class InjectDnaC2SPacket {
		private final String dnaId;

		public InjectDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("inject DNA", dnaId);
		}

		/**
		 * The id is read with the 128 limit and then checked by the delegating constructor.
		 */
		public InjectDnaC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(128));
		}

		public static void encode(InjectDnaC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.dnaId, 128);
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

	public static class RecombineDnaC2SPacket {
		private final String dnaId;

		public RecombineDnaC2SPacket(String dnaId) {
			this.dnaId = requirePacketId("recombine DNA", dnaId);
		}

		public RecombineDnaC2SPacket(PacketBuffer buf) {
			this(buf.func_150789_c(128));
		}

		public static void encode(RecombineDnaC2SPacket message, PacketBuffer buf) {
			buf.func_211400_a(message.dnaId, 128);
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
}
