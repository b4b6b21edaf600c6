/*
 * Registers a server-driven visual controller entity and a client-to-server movement input packet
 * for Kage clan abilities. The controller is spawned by server code with configure, then follows
 * its owner every server tick. It publishes its kind, a random seed and the owner's look direction
 * through data parameters so a client renderer can draw the effect. It removes itself once the
 * owner is gone or KageClanRuntimeSystem reports the visual inactive. The owner is tracked both by
 * network int id and by UUID, and both travel in spawn data and NBT. The movement packet carries
 * clamped axes, three flag bits and a sequence number; decoding repeats every constructor check
 * before the input is handed to KageClanRuntimeSystem.acceptMovementInput on the server thread.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.KageClanVisualEntityRenderer;
import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionTransparent;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public final class KageClanVisualEntities extends IceeramenModElements.ModElement {
	/**
	 * Stored and sent as its ordinal, so reordering or inserting constants changes the meaning of
	 * saved and in-flight values.
	 */
	public enum Kind {
		DESERT_PLATFORM, WATER_MIRROR, LIGHTNING_AURA, KING_LIGHTNING_ARCS
	}

	/**
	 * Tracked from 96 away and updated every tick with no velocity updates, since the position is
	 * set directly each server tick; the custom client factory routes client spawns through the
	 * packet constructor.
	 */
	public static final EntityType<VisualControllerEntity> VISUAL_CONTROLLER = (EntityType<VisualControllerEntity>) EntityType.Builder
			.<VisualControllerEntity>func_220322_a(VisualControllerEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(1)
			.setCustomClientFactory(VisualControllerEntity::new).func_220321_a(0.1F, 0.1F)
			.func_206830_a("kage_visual_controller").setRegistryName("kage_visual_controller");

	public KageClanVisualEntities(IceeramenModElements instance) {
		super(instance, 2610);
		// Movement input is registered for PLAY_TO_SERVER only; encode, decode and handle are
		// private statics of the packet class.
		elements.addNetworkMessage(144, KageMovementInputC2SPacket.class,
				(message, buffer) -> KageMovementInputC2SPacket.encode(message, buffer),
				buffer -> KageMovementInputC2SPacket.decode(buffer),
				(message, supplier) -> KageMovementInputC2SPacket.handle(message, supplier),
				NetworkDirection.PLAY_TO_SERVER);
		// The renderer's model handler is registered on the mod bus only on the client dist.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new KageClanVisualEntityRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> VISUAL_CONTROLLER);
		net.mcreator.iceeramen.util.ClientOnlyExecutor.run("net.mcreator.iceeramen.client.input.KageMovementClientHandler",
				"register");
	}

	/**
	 * Entity that follows a living owner and exposes kind, seed and look direction for rendering;
	 * everything here is set on the server and read on clients.
	 */
	public static final class VisualControllerEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> LOOK_X = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Y = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Z = EntityDataManager.func_187226_a(VisualControllerEntity.class,
				DataSerializers.field_187193_c);

		/**
		 * Not a data parameter: it reaches clients only through spawn data and is kept across
		 * saves through NBT.
		 */
		private UUID ownerUuid;

		/**
		 * The packet is ignored here; owner and visual state arrive afterwards through
		 * readSpawnData.
		 */
		public VisualControllerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(VISUAL_CONTROLLER, world);
		}

		public VisualControllerEntity(EntityType<? extends VisualControllerEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			func_189654_d(true);
		}

		/**
		 * Precondition: a non-null owner in the same world and a non-null kind, otherwise it
		 * throws. The seed is drawn once per controller, and the immediate updateFromOwner places
		 * it correctly before the first tick.
		 */
		public void configure(LivingEntity owner, Kind kind) {
			if (owner == null || owner.field_70170_p != field_70170_p || kind == null)
				throw new IllegalArgumentException("Kage visual controller requires a live owner and kind.");
			ownerUuid = owner.func_110124_au();
			field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			field_70180_af.func_187227_b(KIND, kind.ordinal());
			field_70180_af.func_187227_b(SEED, field_70146_Z.nextInt());
			updateFromOwner(owner);
		}

		@Override
		protected void func_70088_a() {
			// Defaults before configure: owner id -1 and look (0, 0, 1).
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(KIND, Kind.DESERT_PLATFORM.ordinal());
			field_70180_af.func_187214_a(SEED, 0);
			field_70180_af.func_187214_a(LOOK_X, 0F);
			field_70180_af.func_187214_a(LOOK_Y, 0F);
			field_70180_af.func_187214_a(LOOK_Z, 1F);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Clients only run the base tick; following and removal happen on the server, and
			// clients get positions through tracking.
			if (field_70170_p.field_72995_K)
				return;
			LivingEntity owner = resolveOwner();
			// Any missing, dead or removed owner, a world change, or a runtime report that this
			// kind is inactive removes the controller.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != field_70170_p
					|| !KageClanRuntimeSystem.isVisualActive(owner, getKind())) {
				func_70106_y();
				return;
			}
			updateFromOwner(owner);
		}

		private void updateFromOwner(LivingEntity owner) {
			Vector3d look = owner.func_70040_Z();
			// A look vector measuring under 1.0E-7 is replaced by (0, 0, 1) so the stored
			// direction is never zero.
			if (look.func_189985_c() < 1.0E-7)
				look = new Vector3d(0D, 0D, 1D);
			look = look.func_72432_b();
			field_70180_af.func_187227_b(LOOK_X, (float) look.field_72450_a);
			field_70180_af.func_187227_b(LOOK_Y, (float) look.field_72448_b);
			field_70180_af.func_187227_b(LOOK_Z, (float) look.field_72449_c);
			Vector3d position;
			// Placement by kind: desert platform at the owner's position raised 0.05; water mirror
			// 1.5 along the look direction from the point func_174824_e(1F) gives; other kinds
			// raised by half of func_213302_cg, e.g. 0.9 when that is 1.8.
			if (getKind() == Kind.DESERT_PLATFORM)
				position = owner.func_213303_ch().func_72441_c(0D, 0.05D, 0D);
			else if (getKind() == Kind.WATER_MIRROR)
				position = owner.func_174824_e(1F).func_178787_e(look.func_186678_a(1.5D));
			else
				position = owner.func_213303_ch().func_72441_c(0D, owner.func_213302_cg() * 0.5D, 0D);
			func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
			func_213317_d(Vector3d.field_186680_a);
		}

		public Kind getKind() {
			int ordinal = field_70180_af.func_187225_a(KIND);
			Kind[] values = Kind.values();
			// Out-of-range ordinals, e.g. 7 read from NBT or a packet, fall back to
			// DESERT_PLATFORM.
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Kind.DESERT_PLATFORM;
		}

		public int getVisualSeed() {
			return field_70180_af.func_187225_a(SEED);
		}

		public Vector3d getLookDirection() {
			Vector3d direction = new Vector3d(field_70180_af.func_187225_a(LOOK_X), field_70180_af.func_187225_a(LOOK_Y),
					field_70180_af.func_187225_a(LOOK_Z));
			// Same zero fallback on the reading side, because the floats may come from NBT or a
			// packet without the server's check.
			return direction.func_189985_c() < 1.0E-7 ? new Vector3d(0D, 0D, 1D) : direction.func_72432_b();
		}

		public boolean isOwnedBy(LivingEntity owner) {
			if (owner == null)
				return false;
			// Once a UUID is known it alone decides; the int id is compared only when no UUID has
			// been recorded.
			if (ownerUuid != null)
				return ownerUuid.equals(owner.func_110124_au());
			return field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y();
		}

		public LivingEntity resolveOwner() {
			// The synced int id is tried first and accepted only if its UUID matches or none is
			// known yet, in which case that UUID is learned.
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity
					&& (ownerUuid == null || ownerUuid.equals(byId.func_110124_au()))) {
				ownerUuid = byId.func_110124_au();
				return (LivingEntity) byId;
			}
			// On the server, a failed id lookup falls back to the UUID and rewrites OWNER_ID, so
			// clients and later ticks see the current id; clients just return null.
			if (field_70170_p instanceof ServerWorld && ownerUuid != null) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// No "Owner" key leaves the UUID unset; an invalid Kind value is tolerated later by
			// getKind.
			ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
			field_70180_af.func_187227_b(OWNER_ID, compound.func_74762_e("OwnerId"));
			field_70180_af.func_187227_b(KIND, compound.func_74762_e("Kind"));
			field_70180_af.func_187227_b(SEED, compound.func_74762_e("Seed"));
			field_70180_af.func_187227_b(LOOK_X, compound.func_74760_g("LookX"));
			field_70180_af.func_187227_b(LOOK_Y, compound.func_74760_g("LookY"));
			field_70180_af.func_187227_b(LOOK_Z, compound.func_74760_g("LookZ"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			// Written only when known, matching the key check on read.
			if (ownerUuid != null)
				compound.func_186854_a("Owner", ownerUuid);
			compound.func_74768_a("OwnerId", field_70180_af.func_187225_a(OWNER_ID));
			compound.func_74768_a("Kind", field_70180_af.func_187225_a(KIND));
			compound.func_74768_a("Seed", field_70180_af.func_187225_a(SEED));
			compound.func_74776_a("LookX", field_70180_af.func_187225_a(LOOK_X));
			compound.func_74776_a("LookY", field_70180_af.func_187225_a(LOOK_Y));
			compound.func_74776_a("LookZ", field_70180_af.func_187225_a(LOOK_Z));
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Routed through NetworkHooks so writeSpawnData and readSpawnData carry the extra
			// state.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// An all-zero UUID stands for "no owner"
			buffer.func_179252_a(ownerUuid == null ? new UUID(0L, 0L) : ownerUuid);
			// Field order must match readSpawnData exactly: UUID, owner id, kind, seed, then the
			// three look floats.
			buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(field_70180_af.func_187225_a(KIND));
			buffer.writeInt(field_70180_af.func_187225_a(SEED));
			buffer.writeFloat(field_70180_af.func_187225_a(LOOK_X));
			buffer.writeFloat(field_70180_af.func_187225_a(LOOK_Y));
			buffer.writeFloat(field_70180_af.func_187225_a(LOOK_Z));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Checked with StrictPacketValidator before reading and again after the last float
			// with requireNoTrailingBytes.
			StrictPacketValidator.requirePayload(buffer, "Kage visual controller spawn data");
			UUID readOwner = buffer.func_179253_g();
			ownerUuid = readOwner.getMostSignificantBits() == 0L && readOwner.getLeastSignificantBits() == 0L ? null : readOwner;
			field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			field_70180_af.func_187227_b(KIND, buffer.func_150792_a());
			field_70180_af.func_187227_b(SEED, buffer.readInt());
			field_70180_af.func_187227_b(LOOK_X, buffer.readFloat());
			field_70180_af.func_187227_b(LOOK_Y, buffer.readFloat());
			field_70180_af.func_187227_b(LOOK_Z, buffer.readFloat());
			net.mcreator.iceeramen.util.StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Kage visual controller spawn data");
		}
	}

	/**
	 * Client input for Kage movement; the constructor is the single validation point, used both
	 * when sending and when decoding.
	 */
	public static final class KageMovementInputC2SPacket {

		/**
		 * Sequence numbers must lie in 1 to 1,000,000,000.
		 */
		private static final int MAX_SEQUENCE = 1_000_000_000;
		private final float forward;
		private final float strafe;
		private final boolean ascend;
		private final boolean descend;
		private final boolean jumpPressed;
		private final int sequence;

		public KageMovementInputC2SPacket(float forward, float strafe, boolean ascend, boolean descend,
				boolean jumpPressed, int sequence) {
			// Non-finite axes are rejected before clamping, since clamping with Math.min and
			// Math.max would keep a NaN.
			if (!Float.isFinite(forward) || !Float.isFinite(strafe)
					|| sequence <= 0 || sequence > MAX_SEQUENCE)
				throw new IllegalArgumentException("Invalid Kage movement input.");
			// Clamped to [-1, 1]; e.g. 2.5 becomes 1 and -3 becomes -1.
			this.forward = Math.max(-1F, Math.min(1F, forward));
			this.strafe = Math.max(-1F, Math.min(1F, strafe));
			this.ascend = ascend;
			this.descend = descend;
			this.jumpPressed = jumpPressed;
			this.sequence = sequence;
		}

		private static void encode(KageMovementInputC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Kage movement input");
			buffer.writeFloat(message.forward);
			buffer.writeFloat(message.strafe);
			// Bit 0: ascend, bit 1: descend, bit 2: jump
			int flags = (message.ascend ? 1 : 0) | (message.descend ? 2 : 0)
					| (message.jumpPressed ? 4 : 0);
			// Written after both floats and before the sequence; decode reads in the same order.
			buffer.writeByte(flags);
			buffer.func_150787_b(message.sequence);
		}

		private static KageMovementInputC2SPacket decode(PacketBuffer buffer) {
			float forward = buffer.readFloat();
			float strafe = buffer.readFloat();
			int flags = buffer.readUnsignedByte();
			// Any bit above the lowest three, such as 8 or 128, rejects the packet.
			if ((flags & ~7) != 0)
				throw new IllegalArgumentException("Kage movement input has invalid flags.");
			// Java evaluates arguments left to right, so the sequence is read after the flags,
			// matching encode; bad axes or sequence throw from the constructor.
			KageMovementInputC2SPacket packet = new KageMovementInputC2SPacket(forward,
					strafe, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
					buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kage movement input");
			return packet;
		}

		private static void handle(KageMovementInputC2SPacket message,
				Supplier<NetworkEvent.Context> supplier) {
			StrictPacketValidator.requirePayload(message, "Kage movement input");
			NetworkEvent.Context context = supplier.get();
			// enqueueWork runs the handoff on the main server thread; a packet with no sender is
			// dropped.
			context.enqueueWork(() -> {
				ServerPlayerEntity sender = context.getSender();
				if (sender != null)
					KageClanRuntimeSystem.acceptMovementInput(sender, message.forward,
							message.strafe, message.ascend, message.descend,
							message.jumpPressed, message.sequence);
			});
			// Marked handled immediately, before the queued work has run.
			context.setPacketHandled(true);
		}
	}
}
