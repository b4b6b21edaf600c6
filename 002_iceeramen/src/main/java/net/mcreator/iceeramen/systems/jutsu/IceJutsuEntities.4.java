package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * A spike patch that damages living targets inside its horizontal radius through
	 * SpikeFieldContactScheduler. Other entities can neither collide with it nor push it.
	 */
	public static class IceSpikePatchEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, SpikeFieldContactScheduler.StationaryField {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> REFRESH_TICK = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> CEILING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> FALLING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Integer> UPGRADE_TIER = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int ticksSinceRefresh;
		private int fallingTicks;
		private boolean upgradedImpactApplied;
		private Vector3d center = Vector3d.field_186680_a;

		@Override
		public boolean applyStationaryContact(LivingEntity target, long gameTime) {
			// Upgraded patches (tier above 0) never deal contact damage through this path.
			if (this.getUpgradeTier() > 0) {
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			// If the owner cannot be resolved or fails this check, the patch discards itself
			// below. That override also unregisters it from the scheduler.
			if (owner != null && owner.func_70089_S()) {
				if (target != null && MultipartCombatTargets.anyBounds(target, this.getContactBounds()::func_72326_a)
						&& IceJutsuEntities.isValidTarget(owner, target)) {
					Vector3d patchCenter = getFieldCenter();
					double dx = target.func_226277_ct_() - patchCenter.field_72450_a;
					double dz = target.func_226281_cx_() - patchCenter.field_72449_c;
					CompoundNBT targetData = target.getPersistentData();
					double fieldRadius = this.getFieldRadius();
					// Distances are compared squared, and a target exactly on the rim counts as
					// inside. For example, radius 3 gives 9, and a target 2 across and 2 along
					// gives 8, so it is inside.
					if (!(MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter)
							> fieldRadius * fieldRadius) && !isIceSpearPatchHitOnCooldown(targetData, gameTime)) {
						// Only surfaces that touch the contact bounds and fall inside the field's
						// cylinder, between the bounds' bottom and top, are checked for line of
						// effect.
						if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
								surface -> this.getContactBounds().func_72326_a(surface)
										&& JutsuAreaIntersection.cylinder(patchCenter, fieldRadius,
												this.getContactBounds().field_72338_b,
												this.getContactBounds().field_72337_e, surface))) {
							return false;
						}
						// Bypass the hurt cooldown for this hit, restoring it if the damage is rejected.
						int previousHurtResistantTime = target.field_70172_ad;
						target.field_70172_ad = 0;
						if (!target.func_70097_a(getDamageSource(owner), 5.0F)) {
							target.field_70172_ad = previousHurtResistantTime;
							return false;
						}
						// The hit time is stored only after the damage is accepted, so a rejected
						// hit never starts the cooldown.
						targetData.func_74772_a("iceeramen_ice_spear_last_hit", gameTime);
						StatusController.applyMovementSlow(target, 35, 2, "ice_shattering_ice_spear");
						Vector3d motion = target.func_213322_ci();
						// Horizontal speed is cut to 35%, and vertical speed is raised to at least
						// 0.18. For example, (1.0, -0.5, 0.4) becomes (0.35, 0.18, 0.14).
						target.func_213293_j(motion.field_72450_a * 0.35, Math.max(motion.field_72448_b, 0.18),
								motion.field_72449_c * 0.35);
						target.field_70133_I = true;
						return true;
					}
					return false;
				}
				return false;
			}
			this.func_70106_y();
			return false;
		}

		@Override
		public void func_70106_y() {
			// The contact scheduler is only unregistered when the world is not the client side.
			if (!this.field_70170_p.field_72995_K) {
				SpikeFieldContactScheduler.unregister(this);
			}
			super.func_70106_y();
		}

		/**
		 * Resolves the owner from the cached id and UUID. On success it refreshes the id and its
		 * synced copy, so clients follow the owner's current entity id.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = IceJutsuEntities.resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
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

		/**
		 * The write order must match readSpawnData field for field: owner id, flag, UUID, seed,
		 * refresh ticks, visual age, falling ticks, center X/Y/Z, ceiling, falling, tier, impact
		 * flag.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = IceJutsuEntities.requireOwnerUuid(this.ownerUuid, "Ice Spike patch spawn data");
			buffer.func_150787_b(IceJutsuEntities.requireEntityId(this.ownerId, "Ice Spike patch spawn data owner id"));
			// A constant true flag ahead of the UUID. readSpawnData reads it back through
			// readRequiredOwnerUuid, so keep the two paired.
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(IceJutsuEntities.requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
					"Ice Spike patch spawn data refresh ticks"));
			// The visual age is sent separately so the receiver can rebase REFRESH_TICK against
			// its own tick count.
			buffer.func_150787_b(IceJutsuEntities.requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F),
					"Ice Spike patch spawn data visual age"));
			buffer.func_150787_b(IceJutsuEntities.requireFallingTicks(this.fallingTicks,
					"Ice Spike patch spawn data falling ticks"));
			// A null center falls back to the current position.
			Vector3d patchCenter = IceJutsuEntities.requireFiniteVector(
					this.center == null ? this.func_213303_ch() : this.center, "Ice Spike patch spawn data center");
			buffer.writeDouble(patchCenter.field_72450_a);
			buffer.writeDouble(patchCenter.field_72448_b);
			buffer.writeDouble(patchCenter.field_72449_c);
			buffer.writeBoolean(this.isCeiling());
			buffer.writeBoolean(this.isFalling());
			buffer.func_150787_b(this.getUpgradeTier());
			buffer.writeBoolean(this.upgradedImpactApplied);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Every field is read and validated into locals, and trailing bytes are rejected,
			// before anything is assigned. A malformed packet therefore throws and leaves the
			// entity unchanged.
			int readOwnerId = IceJutsuEntities.requireEntityId(buffer.func_150792_a(),
					"Ice Spike patch spawn data owner id");
			UUID readOwnerUuid = IceJutsuEntities.readRequiredOwnerUuid(buffer, "Ice Spike patch spawn data");
			int readVisualSeed = buffer.func_150792_a();
			int readTicksSinceRefresh = IceJutsuEntities.readPatchTicksSinceRefresh(buffer.func_150792_a(),
					"Ice Spike patch spawn data refresh ticks");
			int visualAge = IceJutsuEntities.readPatchVisualAge(buffer.func_150792_a(),
					"Ice Spike patch spawn data visual age");
			int readFallingTicks = IceJutsuEntities.requireFallingTicks(buffer.func_150792_a(),
					"Ice Spike patch spawn data falling ticks");
			Vector3d readCenter = IceJutsuEntities.requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Ice Spike patch spawn data center");
			boolean readCeiling = buffer.readBoolean();
			boolean readFalling = buffer.readBoolean();
			int readUpgradeTier = IceJutsuEntities.requireKekkeiTier(buffer.func_150792_a(),
					"Ice Spike patch spawn data upgrade tier");
			boolean readUpgradedImpactApplied = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike patch spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.ticksSinceRefresh = readTicksSinceRefresh;
			this.fallingTicks = readFallingTicks;
			this.setCenter(readCenter, true);
			this.field_70180_af.func_187227_b(CEILING, readCeiling);
			this.field_70180_af.func_187227_b(FALLING, readFalling);
			this.field_70180_af.func_187227_b(UPGRADE_TIER, readUpgradeTier);
			this.upgradedImpactApplied = readUpgradedImpactApplied;
			// Rebase the refresh tick so the received visual age carries over to this side.
			this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa - visualAge);
		}

		/**
		 * OwnerId is required on load, but the owner UUID is optional here. writeSpawnData still
		 * requires the UUID before the patch can be sent to clients.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = IceJutsuEntities.requireEntityId(IceJutsuEntities.readRequiredSavedInt(compound, "OwnerId",
					"Ice Spike patch saved data"), "Ice Spike patch saved data owner id");
			this.ownerUuid = IceJutsuEntities.readOptionalSavedOwnerUuid(compound);
			this.ticksSinceRefresh = IceJutsuEntities.readPatchTicksSinceRefresh(
					IceJutsuEntities.readRequiredSavedInt(compound, "TicksSinceRefresh", "Ice Spike patch saved data"),
					"Ice Spike patch saved data refresh ticks");
			int visualAge = IceJutsuEntities.readPatchVisualAge(IceJutsuEntities.readRequiredSavedInt(compound,
					"VisualAge", "Ice Spike patch saved data"), "Ice Spike patch saved data visual age");
			this.fallingTicks = IceJutsuEntities.requireFallingTicks(IceJutsuEntities.readRequiredSavedInt(compound,
					"FallingTicks", "Ice Spike patch saved data"), "Ice Spike patch saved data falling ticks");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					IceJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(CEILING,
					IceJutsuEntities.readRequiredSavedBoolean(compound, "Ceiling", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(FALLING,
					IceJutsuEntities.readRequiredSavedBoolean(compound, "Falling", "Ice Spike patch saved data"));
			// Older saves may lack the upgrade fields; they default to an unupgraded patch.
			int savedUpgradeTier = compound.func_150297_b("UpgradeTier", 99)
					? IceJutsuEntities.requireKekkeiTier(compound.func_74762_e("UpgradeTier"),
							"Ice Spike patch saved data upgrade tier")
					: 0;
			// An UpgradeTier tag that is present but not numeric throws instead of silently
			// defaulting to 0.
			if (compound.func_74764_b("UpgradeTier") && !compound.func_150297_b("UpgradeTier", 99)) {
				throw new IllegalStateException("Ice Spike patch saved data upgrade tier must be numeric.");
			}
			// Tag type 1 is a byte. An absent flag reads as false below.
			if (compound.func_74764_b("UpgradedImpactApplied") && !compound.func_150297_b("UpgradedImpactApplied", 1)) {
				throw new IllegalStateException("Ice Spike patch saved data upgraded-impact flag must be a byte.");
			}
			this.field_70180_af.func_187227_b(UPGRADE_TIER, savedUpgradeTier);
			this.upgradedImpactApplied = compound.func_150297_b("UpgradedImpactApplied", 1)
					&& compound.func_74767_n("UpgradedImpactApplied");
			// This must stay in step with the CenterX, CenterY and CenterZ keys written in
			// func_213281_b.
			this.setCenter(IceJutsuEntities.readRequiredSavedVector(compound, "Center", "Ice Spike patch saved data"),
					true);
			// The same rebase as in readSpawnData. For example, with a tick count of 0 after load
			// and a saved visual age of 40, REFRESH_TICK becomes -40, so the visuals resume 40
			// ticks in.
			this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa - visualAge);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId",
					IceJutsuEntities.requireEntityId(this.ownerId, "Ice Spike patch saved data owner id"));
			// The UUID is written only when it is known. func_70037_a accepts its absence.
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("TicksSinceRefresh",
					IceJutsuEntities.requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
							"Ice Spike patch saved data refresh ticks"));
			compound.func_74768_a("VisualAge",
					IceJutsuEntities.requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F),
							"Ice Spike patch saved data visual age"));
			compound.func_74768_a("FallingTicks",
					IceJutsuEntities.requireFallingTicks(this.fallingTicks, "Ice Spike patch saved data falling ticks"));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			compound.func_74757_a("Ceiling", this.isCeiling());
			compound.func_74757_a("Falling", this.isFalling());
			compound.func_74768_a("UpgradeTier", this.getUpgradeTier());
			compound.func_74757_a("UpgradedImpactApplied", this.upgradedImpactApplied);
			Vector3d patchCenter = IceJutsuEntities.requireFiniteVector(
					this.center == null ? this.func_213303_ch() : this.center, "Ice Spike patch saved data center");
			compound.func_74780_a("CenterX", patchCenter.field_72450_a);
			compound.func_74780_a("CenterY", patchCenter.field_72448_b);
			compound.func_74780_a("CenterZ", patchCenter.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The box is grown by 8 in every direction.
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0D;
		}
	}

	/**
	 * A short-lived visual-only shatter effect. It is not collidable or pushable, and it removes
	 * itself after 34 ticks.
	 */
	public static class IceSpikeShatterEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);

		private Vector3d center = Vector3d.field_186680_a;

		/**
		 * This is the client spawn path. Its state is filled in by readSpawnData.
		 */
		public IceSpikeShatterEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IceJutsuEntities.ICE_SPIKE_SHATTER, world);
		}

		public IceSpikeShatterEntity(EntityType<? extends IceSpikeShatterEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * A null center keeps the current position.
		 */
		public void configure(Vector3d center, int seed) {
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.setCenter(center == null ? this.func_213303_ch() : center);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
		}

		@Override
		public void func_70071_h_() {
			// The scope is entered before anything else. A cancelled tick returns before
			// super.func_70071_h_(), so the entity neither ages nor reaches its expiry.
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// No-clip and no-gravity are reasserted every tick, and the fall distance is
				// reset, so the effect stays fixed at its center.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				// The shatter effect lives for 34 ticks.
				if (this.field_70173_aa >= 34) {
					this.func_70106_y();
				}
			}
		}

		public Vector3d getShatterCenterVec() {
			// The local center wins unless it is still the very Vector3d.field_186680_a instance
			// set at construction (a reference comparison). Otherwise the synced float copy is
			// used, which has only float precision.
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center
					: new Vector3d(this.field_70180_af.func_187225_a(CENTER_X),
							this.field_70180_af.func_187225_a(CENTER_Y),
							this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * The center is checked for finiteness before it is synced. The synced copy is cast to
		 * float, while the entity position keeps full precision.
		 */
		private void setCenter(Vector3d center) {
			Vector3d safeCenter = IceJutsuEntities.requireFiniteVector(center, "Ice Spike shatter center");
			this.center = safeCenter;
			this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			this.func_70107_b(safeCenter.field_72450_a, safeCenter.field_72448_b, safeCenter.field_72449_c);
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

		/**
		 * The order must match readSpawnData: seed, then center X, Y, Z.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.getVisualSeed());
			Vector3d effectCenter = this.center == null ? this.func_213303_ch() : this.center;
			buffer.writeDouble(effectCenter.field_72450_a);
			buffer.writeDouble(effectCenter.field_72448_b);
			buffer.writeDouble(effectCenter.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readCenter = IceJutsuEntities.requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Ice Spike shatter spawn data center");
			// Trailing bytes are rejected before any state is assigned.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike shatter spawn data");
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.setCenter(readCenter);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					IceJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", "Ice Spike shatter saved data"));
			this.setCenter(IceJutsuEntities.readRequiredSavedVector(compound, "Center", "Ice Spike shatter saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			Vector3d effectCenter = this.center == null ? this.func_213303_ch() : this.center;
			compound.func_74780_a("CenterX", effectCenter.field_72450_a);
			compound.func_74780_a("CenterY", effectCenter.field_72448_b);
			compound.func_74780_a("CenterZ", effectCenter.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0D;
		}
	}

	public static class DemonicIceMirrorsEntity extends Entity implements IEntityAdditionalSpawnData, DurableJutsuBarrier {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> HEALTH = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private boolean ownerWasInvisible;
		private boolean ownerWasNoGravity;
		private boolean stopRequested;
		private int activeTicks;
		/**
		 * The default lifetime is 200 ticks.
		 */
		private int maxLifetimeTicks = 200;
		private int volleyCursor;
		private int overlappingMirrorId = -1;
		private int overlappingMirrorTicks;
		private int cachedOverlapMirrorId = -1;
		private UUID cachedOverlapMirrorUuid;
		/**
		 * Integer.MIN_VALUE marks that no overlap scan has run yet.
		 */
		private int overlapScanTick = Integer.MIN_VALUE;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;
		private final Set<Integer> containedEntityIds = new HashSet<>();
		private List<LivingEntity> cachedBoundaryCandidates = Collections.emptyList();
		private int boundaryCandidateRefreshTick = Integer.MIN_VALUE;
		private final Set<String> acceptedDamageKeys = new HashSet<>();
		private long acceptedDamageTick = Long.MIN_VALUE;
		private final Map<UUID, Long> mistNextDamage = new HashMap<>();
		private final DemonicIceMirrorPartEntity[] mirrorParts;
		private Vector3d positionedShellCenter;

		/**
		 * This is the client spawn path, using the registered mirrors type.
		 */
		public DemonicIceMirrorsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IceJutsuEntities.DEMONIC_ICE_MIRRORS, world);
		}
	}
}
