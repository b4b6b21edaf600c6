package net.mcreator.iceeramen.systems.jutsu;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	public static class DemonicIceMirrorSpikeEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity, KamuiRiftRelocatable {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;
		private static final double KAMUI_RIFT_MIN_FORWARD = 0.5;
		// squared client-side jump distance treated as a teleport that restarts the lifetime
		private static final double CLIENT_TELEPORT_DISTANCE_SQ = 1024.0;

		private UUID ownerUuid;
		private int ownerId = -1;
		private UUID targetUuid;
		private int targetId = -1;
		private int slot;
		private String requirementId;
		private LivingEntity cachedOwner;
		private LivingEntity cachedTarget;
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;
		private Vector3d clientLastPosition = Vector3d.field_186680_a;
		private boolean clientPositionTracked;

		public DemonicIceMirrorSpikeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DEMONIC_ICE_MIRROR_SPIKE, world);
		}

		public DemonicIceMirrorSpikeEntity(EntityType<? extends DemonicIceMirrorSpikeEntity> type, World world) {
			super(type, world);
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		public void configure(LivingEntity owner, LivingEntity target, Vector3d origin, int slot, String requirementId, int seed) {
			owner = requireEntityOwner(owner, "Demonic Ice Mirror spike configuration");
			target = requireEntityTarget(target, "Demonic Ice Mirror spike configuration");
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.targetId = target.func_145782_y();
			this.targetUuid = target.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirror spike configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(seed));
			// A null origin keeps the spike at its current position.
			Vector3d start = requireFiniteVector(origin == null ? this.func_213303_ch() : origin, "Demonic Ice Mirror spike configuration origin");
			this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			// The spike aims at 55% of the target's height. If start and target coincide, it falls
			// back to +Z.
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
			this.func_213317_d(requireSpikeMotion(safeNormalize(targetCenter.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(1.15D),
					"Demonic Ice Mirror spike configuration motion"));
		}

		@Override
		protected void func_70088_a() {
			// The ids default to -1 until configure, spawn data or saved data set them.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				// A cancelled area skips the whole tick, including aging and movement.
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// No-clip, no gravity and zero fall distance are reasserted every tick after the
				// base tick.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				// A client-side jump of more than 32 blocks (1024 = 32²) since the last tracked
				// tick counts as a teleport. The age restarts at 0 so the 20-tick lifetime check
				// below does not remove the spike at once.
				if (this.field_70170_p.field_72995_K && clientPositionTracked
						&& this.func_213303_ch().func_72436_e(clientLastPosition) > CLIENT_TELEPORT_DISTANCE_SQ) {
					this.field_70173_aa = 0;
				}
				if (this.field_70173_aa >= 20) {
					this.func_70106_y();
					return;
				}
				// The client only moves the spike by its synced motion. Targeting, damage and
				// removal decisions stay on the server.
				if (this.field_70170_p.field_72995_K) {
					this.func_213315_a(MoverType.SELF, this.func_213322_ci());
					clientLastPosition = this.func_213303_ch();
					clientPositionTracked = true;
					return;
				}

				LivingEntity owner = getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				// While the spike has not yet been relocated, it holds still for at most
				// KAMUI_RIFT_HOLD_TICKS (3) ticks once a rift has taken it. After that it flies on
				// normally.
				if (holdForKamuiRift()) {
					return;
				}
				LivingEntity target = getTargetLiving();
				// A relocated spike with no locked target searches again every tick. Until it
				// finds one it flies straight, with no damage path.
				if (kamuiRiftRelocated && targetUuid == null) {
					target = acquireKamuiRiftTarget(owner);
					if (target == null) {
						tickKamuiRiftUnlockedFlight();
						return;
					}
				}
				if (target == null || !isValidTarget(owner, target)) {
					this.func_70106_y();
					return;
				}

				Vector3d start = this.func_213303_ch();
				Vector3d targetCenter = getTargetCenter(target);
				Vector3d desired = targetCenter.func_178788_d(start);
				// The spike re-aims only when more than 0.01 block from the target centre, keeping
				// a steady 1.15 blocks per tick.
				if (desired.func_189985_c() > 1.0E-4D) {
					this.func_213317_d(safeNormalize(desired, this.func_213322_ci()).func_186678_a(1.15D));
				}
				Vector3d motion = this.func_213322_ci();
				if (motion.func_189985_c() < 1.0E-4D) {
					this.func_70106_y();
					return;
				}
				Vector3d end = start.func_178787_e(motion);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
					return;
				}
				// The rift check runs again after the destination check, so a rift reached this
				// tick freezes the spike before the block trace and the damage.
				if (holdForKamuiRift()) {
					return;
				}
				// A block hit snaps the spike to the hit point before removing it, so the removal
				// happens at the surface.
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
					this.func_70107_b(blockHit.func_216347_e().field_72450_a, blockHit.func_216347_e().field_72448_b, blockHit.func_216347_e().field_72449_c);
					this.func_70106_y();
					return;
				}
				this.func_213315_a(MoverType.SELF, motion);
				if (damageTargetOnPath(owner, target, start, this.func_213303_ch())) {
					return;
				}
				// The spike is removed at age 8, or once a move leaves it farther from the target
				// than before, meaning it overshot. desired still holds the distance from before
				// the move.
				double beforeDistanceSq = desired.func_189985_c();
				double afterDistanceSq = targetCenter.func_178788_d(this.func_213303_ch()).func_189985_c();
				if (this.field_70173_aa >= 8 || afterDistanceSq > beforeDistanceSq) {
					this.func_70106_y();
				}
			}
		}

		@Override
		public boolean isKamuiRiftable() {
			// Rifting is only offered during the 20-tick lifetime.
			return this.func_70089_S() && this.field_70173_aa < 20;
		}

		private boolean holdForKamuiRift() {
			if (!kamuiRiftRelocated && kamuiRiftHoldTicks < KAMUI_RIFT_HOLD_TICKS && KamuiRift.hasRifted(this)) {
				kamuiRiftHoldTicks++;
				return true;
			}
			return false;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			if (this.field_70170_p.field_72995_K || !this.func_70089_S()) {
				return false;
			}
			// Relocation runs on the server only and restarts the age. It clears any old target,
			// and aims from the given origin when a new target is found. It returns true even when
			// no target is found.
			Vector3d flight = safeNormalize(direction, safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
			kamuiRiftRelocated = true;
			this.field_70173_aa = 0;
			setKamuiRiftTarget(null);
			this.func_213317_d(requireSpikeMotion(flight.func_186678_a(1.15D), "Demonic Ice Mirror spike Kamui Rift motion"));
			LivingEntity target = acquireKamuiRiftTarget(caster);
			if (target != null) {
				this.func_213317_d(requireSpikeMotion(safeNormalize(getTargetCenter(target).func_178788_d(origin), flight).func_186678_a(1.15D),
						"Demonic Ice Mirror spike Kamui Rift motion"));
			}
			return true;
		}

		private LivingEntity acquireKamuiRiftTarget(LivingEntity owner) {
			if (owner == null) {
				return null;
			}
			Vector3d start = this.func_213303_ch();
			Vector3d heading = safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D));
			// Reach covers the flight left before the age-8 cutoff, plus 1 block. At age 3:
			// ticksLeft = 5, so reach = 1.15 * 5 + 1 = 6.75. From age 8 on, ticksLeft stays 1, so
			// reach = 2.15.
			int ticksLeft = Math.max(1, 8 - this.field_70173_aa);
			double reach = 1.15D * ticksLeft + 1.0D;
			LivingEntity best = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(this.field_70170_p, new AxisAlignedBB(start, start).func_186662_g(reach),
					entity -> isValidTarget(owner, entity))) {
				Vector3d toTarget = getTargetCenter(candidate).func_178788_d(start);
				double distanceSquared = toTarget.func_189985_c();
				// Candidates closer than 0.001 block are skipped, because they give no usable
				// direction.
				if (distanceSquared < 1.0E-6D || distanceSquared > reach * reach) {
					continue;
				}
				double along = toTarget.func_72430_b(heading);
				// This keeps only candidates within 60° of the heading, since the projection must
				// be at least half the distance.
				if (along < KAMUI_RIFT_MIN_FORWARD * Math.sqrt(distanceSquared)) {
					continue;
				}
				// The score is the squared distance off the flight line plus 5% of the squared
				// distance, so targets near the line win. A target 4 blocks straight ahead scores
				// 0 + 0.8 = 0.8. One 3 ahead and 2 to the side scores 4 + 0.65 = 4.65.
				double score = Math.max(0.0D, distanceSquared - along * along) + distanceSquared * 0.05D;
				if (score < bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best != null) {
				setKamuiRiftTarget(best);
			}
			return best;
		}

		private void setKamuiRiftTarget(LivingEntity target) {
			this.cachedTarget = target;
			this.targetUuid = target == null ? null : target.func_110124_au();
			this.targetId = target == null ? -1 : target.func_145782_y();
			// The synced TARGET_ID keeps the client's render direction in step with the new lock,
			// or with its absence (-1).
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
		}

		/**
		 * Unlocked flight has no damage step and also ends at age 8.
		 */
		private void tickKamuiRiftUnlockedFlight() {
			Vector3d start = this.func_213303_ch();
			Vector3d motion = this.func_213322_ci();
			if (motion.func_189985_c() < 1.0E-4D) {
				this.func_70106_y();
				return;
			}
			Vector3d end = start.func_178787_e(motion);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
				this.func_70107_b(blockHit.func_216347_e().field_72450_a, blockHit.func_216347_e().field_72448_b, blockHit.func_216347_e().field_72449_c);
				this.func_70106_y();
				return;
			}
			this.func_213315_a(MoverType.SELF, motion);
			if (this.field_70173_aa >= 8) {
				this.func_70106_y();
			}
		}

		/**
		 * The render direction points at a live target. Otherwise it follows the motion, falling
		 * back to +Z.
		 */
		public Vector3d getRenderMotion() {
			LivingEntity target = getTargetLiving();
			if (target != null && target.func_70089_S()) {
				return safeNormalize(getTargetCenter(target).func_178788_d(this.func_213303_ch()), this.func_213322_ci());
			}
			return safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public Element getJutsuElement() {
			return Element.ICE;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return ownerUuid;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(ownerUuid, "Demonic Ice Mirror spike spawn data");
			UUID target = kamuiRiftRelocated && targetUuid == null
					? null
					: requireTargetUuid(targetUuid, "Demonic Ice Mirror spike spawn data");
			buffer.func_150787_b(requireEntityId(ownerId, "Demonic Ice Mirror spike spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(target == null ? -1 : requireEntityId(targetId, "Demonic Ice Mirror spike spawn data target id"));
			buffer.writeBoolean(target != null);
			if (target != null) {
				buffer.func_179252_a(target);
			}
			buffer.func_150787_b(requireNormalCombatSlot(slot, "Demonic Ice Mirror spike spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike spawn data"), 128);
			buffer.func_150787_b(getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(), "Demonic Ice Mirror spike spawn data motion");
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
			buffer.writeBoolean(kamuiRiftRelocated);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Demonic Ice Mirror spike spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirror spike spawn data");
			int rawTargetId = buffer.func_150792_a();
			boolean readHasTarget = buffer.readBoolean();
			UUID readTargetUuid = readHasTarget ? requireTargetUuid(buffer.func_179253_g(), "Demonic Ice Mirror spike spawn data") : null;
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Demonic Ice Mirror spike spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(128), "Demonic Ice Mirror spike spawn data");
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readMotion = requireSpikeMotion(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Demonic Ice Mirror spike spawn data motion");
			boolean readKamuiRiftRelocated = buffer.readBoolean();
			// Every field is read into locals and the trailing bytes are checked before anything
			// is assigned. A malformed packet therefore throws and leaves the entity unchanged.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirror spike spawn data");
			int readTargetId = requireSpikeTargetId(rawTargetId, readHasTarget, readKamuiRiftRelocated, "Demonic Ice Mirror spike spawn data");
			ownerId = readOwnerId;
			ownerUuid = readOwnerUuid;
			targetId = readTargetId;
			targetUuid = readTargetUuid;
			slot = readSlot;
			requirementId = readRequirementId;
			kamuiRiftRelocated = readKamuiRiftRelocated;
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(readVisualSeed));
			this.func_213317_d(readMotion);
		}

		/**
		 * The id -1 is accepted only for a relocated spike that carries no target. Every other
		 * case needs a target flag and a valid id.
		 */
		private static int requireSpikeTargetId(int targetId, boolean hasTarget, boolean kamuiRiftRelocated, String source) {
			if (!hasTarget && kamuiRiftRelocated && targetId == -1) {
				return -1;
			}
			if (!hasTarget) {
				throw new IllegalStateException(source + " is missing jutsu target metadata.");
			}
			return requireEntityId(targetId, source + " target id");
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirror spike saved data"), "Demonic Ice Mirror spike saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
			this.targetUuid = readOptionalSavedTargetUuid(compound);
			int savedTargetId = readRequiredSavedInt(compound, "TargetId", "Demonic Ice Mirror spike saved data");
			// A saved TargetId of -1 is valid only when the spike was relocated and no Target UUID
			// was saved.
			this.targetId = kamuiRiftRelocated && targetUuid == null && savedTargetId == -1
					? -1
					: requireEntityId(savedTargetId, "Demonic Ice Mirror spike saved data target id");
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					Integer.valueOf(readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirror spike saved data")));
			this.func_213317_d(requireSpikeMotion(
					readRequiredSavedVector(compound, "Motion", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data motion"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(ownerId, "Demonic Ice Mirror spike saved data owner id"));
			if (ownerUuid != null)
				compound.func_186854_a("Owner", ownerUuid);
			boolean unlockedKamuiRift = kamuiRiftRelocated && targetUuid == null;
			compound.func_74768_a("TargetId", unlockedKamuiRift ? -1
					: requireEntityId(targetId, "Demonic Ice Mirror spike saved data target id"));
			if (targetUuid != null)
				compound.func_186854_a("Target", targetUuid);
			// This flag is written only when true. A missing key reads back as false.
			if (kamuiRiftRelocated)
				compound.func_74757_a("KamuiRiftRelocated", true);
			compound.func_74768_a("Slot", requireNormalCombatSlot(slot, "Demonic Ice Mirror spike saved data"));
			compound.func_74778_a("RequirementId", IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike saved data"));
			compound.func_74768_a("VisualSeed", getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(), "Demonic Ice Mirror spike saved data motion");
			compound.func_74780_a("MotionX", motion.field_72450_a);
			compound.func_74780_a("MotionY", motion.field_72448_b);
			compound.func_74780_a("MotionZ", motion.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The render box is grown by 2 blocks so the spike is still drawn when its small box
			// is just off screen.
			return this.func_174813_aQ().func_186662_g(2.0D);
		}

		private boolean damageTargetOnPath(LivingEntity owner, LivingEntity target, Vector3d start, Vector3d end) {
			if (target == null || !isValidTarget(owner, target)) {
				return false;
			}
			// The target box is grown by 0.42 blocks. A hit counts if the spike starts inside it
			// or the path from start to end crosses it.
			AxisAlignedBB targetBounds = target.func_174813_aQ().func_186662_g(0.42D);
			if (!targetBounds.func_72318_a(start) && !targetBounds.func_216365_b(start, end).isPresent()) {
				return false;
			}
			// Hurt resistance is cleared so that spikes arriving in quick succession each deal
			// damage. If the hit is rejected, the previous value is restored. The spike is removed
			// in both cases.
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(requirementId, owner), 1.0F);
			if (!damaged) {
				target.field_70172_ad = previousHurtResistantTime;
				this.func_70106_y();
				return true;
			}
			this.func_70106_y();
			return true;
		}

		private static Vector3d getTargetCenter(LivingEntity target) {
			return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
		}
	}

}
