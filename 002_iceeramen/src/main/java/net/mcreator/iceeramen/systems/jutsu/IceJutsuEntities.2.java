package net.mcreator.iceeramen.systems.jutsu;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {
  // Share of the gap to the newly aimed surface that the channel field closes on each pulse.
  private static final double ICE_SPEAR_PULSE_TARGET_BLEND = 1D - Math.pow(0.52D, 6D);

  public static class IceSpikeChannelEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikeChannelEntity.class,
            DataSerializers.field_187192_b);

    private UUID ownerUuid;
    private int ownerId = -1;
    private int slot;
    private String requirementId;
    private boolean stopRequested;
    private int heldTicks;
    private SurfaceTarget fieldTarget;
    private int lastPatchId = -1;
    private SurfaceTarget lastPatchTarget;

    public IceSpikeChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
      this(ICE_SPIKE_CHANNEL, world);
    }

    public IceSpikeChannelEntity(EntityType<? extends IceSpikeChannelEntity> type, World world) {
      super(type, world);
      this.field_70145_X = true;
      this.field_70158_ak = true;
      this.func_189654_d(true);
    }

    public void configure(LivingEntity owner, int slot, String requirementId) {
      LivingEntity requiredOwner = requireEntityOwner(owner,
              "Ice Spike channel configuration");
      this.ownerId = requiredOwner.func_145782_y();
      this.ownerUuid = requiredOwner.func_110124_au();
      this.slot = requireNormalCombatSlot(slot, "Ice Spike channel configuration");
      this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId,
              "Ice Spike channel configuration");
      this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
      ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
      // The target falls back from the aimed surface, to a floor found under the owner, to the
      // channel's current position treated as floor.
      SurfaceTarget target = resolveAimedSurface(requiredOwner);
      if (target == null) {
        Vector3d fallback = snapToFloor(requiredOwner.field_70170_p,
                requiredOwner.func_213303_ch(), 3, 8);
        if (fallback != null) {
          target = new SurfaceTarget(fallback, false);
        }
      }
      this.setFieldTarget(target == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : target, true);
    }

    @Override
    protected void func_70088_a() {
      // Stays -1 until configure or a load assigns the real owner id.
      this.field_70180_af.func_187214_a(OWNER_ID, -1);
    }

    @Override
    public void func_70071_h_() {
      JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this);
      Throwable failure = null;
      try {
        // An entity cancelled by the native-area context skips its whole tick. The scope is still
        // closed in the finally block below.
        if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
        super.func_70071_h_();
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70143_R = 0.0F;
      if (this.field_70170_p.field_72995_K) return;
      LivingEntity owner = this.getOwnerLiving();
      // No owner can be resolved, so the channel is dropped without finish(). Its channel-finish
      // and animation calls need an owner.
      if (owner == null) {
        this.func_70106_y();
        return;
      }
      if (!owner.func_70089_S()) {
        this.finish(owner);
        return;
      }
      // && binds tighter than ||, so the 36-tick cap applies only to Itachi Anbu projectiles.
      // Every other channel ends on request or at 160 ticks.
      if (this.stopRequested
              || this.heldTicks >= 160
              || ClanMissionSystem.isItachiAnbuProjectile(this)
              && this.heldTicks >= 36) {
        this.finish(owner);
        return;
      }
      // A pulse runs when heldTicks is a multiple of 6, including tick 0. The order matters:
      // retarget first, then charge upkeep, then place the patch. A failed payment therefore ends
      // the channel before any patch appears at the new spot.
      if (this.fieldTarget != null
              && this.heldTicks % 6 == 0) {
        SurfaceTarget desired = resolveAimedSurface(owner);
        if (desired != null) this.setFieldTarget(this.smoothFieldTarget(desired), false);

        // The first pulse is free. Over the full 160 ticks the paid pulses are ticks 6 through
        // 156, which is 26 pulses, or 39 chakra at most.
        if (this.heldTicks > 0
                && owner instanceof ServerPlayerEntity) {
          if (!JutsuCombatService.spendModernChakraThrottled(
                  (ServerPlayerEntity) owner, 1.5D,
                  "ice spear channel upkeep")) {
            this.finish(owner);
            return;
          }
        }

        this.placeOrRefreshPatch(owner, this.fieldTarget);
      }

        // This counter is only advanced after all the checks above. The pulse test and the 160 cap
        // both read the value from before this tick's increment.
        this.heldTicks++;
      } catch (Throwable t) { failure = t; throw t; } finally { if (iceeramenAreaScope != null) { if (failure != null) { try { iceeramenAreaScope.close(); } catch (Throwable close) { failure.addSuppressed(close); } } else iceeramenAreaScope.close(); } }
    }

    public void requestStop() {
      this.stopRequested = true;
    }

    /**
     * Ownership is matched by UUID only. This returns false when the UUID is unknown, for example
     * after loading data that has no Owner tag.
     */
    public boolean isOwnedBy(Entity owner) {
      return owner != null && this.ownerUuid != null
              && this.ownerUuid.equals(owner.func_110124_au());
    }

    /**
     * This does nothing on the client, with no world, or once the entity is already removed. That
     * makes repeated cancels harmless.
     */
    public void cancelImmediately() {
      if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L) return;
      LivingEntity owner = this.getOwnerLiving();
      if (owner == null) {
        this.func_70106_y();
      } else {
        this.finish(owner);
      }
    }

    /**
     * Returns the aimed surface unchanged when there is no current field, when it switches between
     * floor and ceiling, or when it is more than 8 blocks away (squared distance above 64).
     * Otherwise it moves about 98% of the way, since 1 - 0.52^6 is roughly 0.980. For example, a
     * field at x=0 aiming at x=4 lands near x=3.92.
     */
    private SurfaceTarget smoothFieldTarget(SurfaceTarget desired) {
      if (this.fieldTarget == null || this.fieldTarget.ceiling != desired.ceiling
              || this.fieldTarget.center.func_72436_e(desired.center) > 64.0D) return desired;
      Vector3d blended = this.fieldTarget.center.func_178787_e(desired.center
              .func_178788_d(this.fieldTarget.center)
              .func_186678_a(ICE_SPEAR_PULSE_TARGET_BLEND));
      return new SurfaceTarget(blended, desired.ceiling);
    }

    /**
     * The entity is moved onto the field center, so the channel's own position always follows the
     * field.
     */
    private void setFieldTarget(SurfaceTarget target, boolean snap) {
      this.fieldTarget = requireSurfaceTarget(target,
              "Ice Spike channel field target");
      this.func_70107_b(this.fieldTarget.center.field_72450_a,
              this.fieldTarget.center.field_72448_b,
              this.fieldTarget.center.field_72449_c);
    }

    /**
     * A floor target that already has a matching patch only refreshes it. A ceiling patch is never
     * refreshed. A new falling patch is spawned only when none matches, or when the match from the
     * scheduler registry is already falling.
     */
    private void placeOrRefreshPatch(LivingEntity owner, SurfaceTarget target) {
      IceSpikePatchEntity existing = this.findReusablePatch(owner, target);
      if (existing != null) {
        if (!target.ceiling) {
          existing.refresh();
          return;
        }
        if (!existing.isFalling()) return;
      }

      EntityType<IceSpikePatchEntity> patchType = target.ceiling
              ? ICE_SPIKE_FALLING_PATCH : ICE_SPIKE_PATCH;
      IceSpikePatchEntity patch = new IceSpikePatchEntity(patchType, this.field_70170_p);
      // The seed is a random 0..8191 plus owner id × 71 plus heldTicks × 17. For example, 100 +
      // 5×71 + 12×17 = 659. Int overflow on large ids only changes the seed.
      patch.configure(owner, target,
              this.field_70146_Z.nextInt(0x2000)
                      + owner.func_145782_y() * 71 + this.heldTicks * 17);
      this.field_70170_p.func_217376_c(patch);
      // lastPatchId and lastPatchTarget are always set and cleared together. Loading rejects a
      // saved target that has no id.
      this.lastPatchId = patch.func_145782_y();
      this.lastPatchTarget = target;
    }

    /**
     * Lookup order is: the cached last patch, then the scheduler registry (server only), then a
     * box scan of ±1.25 horizontally and ±1.5 vertically. Scan hits are sorted by entity id so the
     * lowest id wins every time.
     */
    private IceSpikePatchEntity findReusablePatch(LivingEntity owner, SurfaceTarget target) {
      IceSpikePatchEntity last = this.getLastPatch();
      if (isReusablePatch(last, owner.func_110124_au(), target)) return last;

      if (this.field_70170_p instanceof net.minecraft.world.server.ServerWorld) {
        SpikeFieldContactScheduler.StationaryField registered =
                SpikeFieldContactScheduler.findReusable(
                        (net.minecraft.world.server.ServerWorld) this.field_70170_p,
                        owner.func_110124_au(), SpikeFieldContactScheduler.Family.ICE,
                        target.center, false, 1.25D);
        if (registered instanceof IceSpikePatchEntity) return (IceSpikePatchEntity) registered;
      }

      AxisAlignedBB search = new AxisAlignedBB(target.center, target.center)
              .func_72314_b(1.25D, 1.5D, 1.25D);
      List<IceSpikePatchEntity> candidates = this.field_70170_p.func_175647_a(
              IceSpikePatchEntity.class, search,
              patch -> isReusablePatch(patch, owner.func_110124_au(), target));
      candidates.sort((left, right) -> Integer.compare(
              left.func_145782_y(), right.func_145782_y()));
      return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Only a live, tier-0 patch qualifies. It must have the same owner UUID and the same floor or
     * ceiling kind, and must lie within 1.25 blocks horizontally (1.25² = 1.5625). A ceiling patch
     * that has started falling is never reused.
     */
    private static boolean isReusablePatch(IceSpikePatchEntity patch, UUID ownerId,
            SurfaceTarget target) {
      if (patch == null || !patch.func_70089_S() || patch.getUpgradeTier() != 0
              || patch.ownerUuid == null || !patch.ownerUuid.equals(ownerId)
              || patch.isCeiling() != target.ceiling) return false;
      if (target.ceiling && patch.isFalling()) return false;
      return horizontalDistanceSq(patch.getFieldCenter(), target.center) <= 1.5625D;
    }

    private IceSpikePatchEntity getLastPatch() {
      // An id of 0 or below means no patch is cached.
      if (this.lastPatchId <= 0) return null;
      Entity entity = this.field_70170_p.func_73045_a(this.lastPatchId);
      if (entity instanceof IceSpikePatchEntity && entity.func_70089_S()) {
        return (IceSpikePatchEntity) entity;
      }
      // A stale cached patch clears both fields, so a save never writes a last-patch target
      // without a live id.
      this.lastPatchId = -1;
      this.lastPatchTarget = null;
      return null;
    }

    private void finish(LivingEntity owner) {
      if (owner instanceof ServerPlayerEntity) {
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        // The held time is clamped to 1..160, so the value passed on ranges from 162 to 480. For
        // example, 30 held ticks give 160 + 60 = 220.
        int held = MathHelper.func_76125_a(this.heldTicks, 1, 160);
        IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
        JutsuCombatService.finishModernChannel(player,
                IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel finish"), this.slot,
                160 + 2 * held);
      }

      // This runs for every owner type, not just players, and always before the entity is removed.
      IceJutsuCastHelper.clearShatteringIceSpear(owner, this);
      this.func_70106_y();
    }

    /**
     * Each successful lookup writes the resolved entity's id back and re-syncs OWNER_ID. A saved
     * id therefore only needs to be right until the first resolve after loading.
     */
    private LivingEntity getOwnerLiving() {
      LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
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

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
      UUID owner = requireOwnerUuid(this.ownerUuid,
              "Ice Spike channel spawn data");
      buffer.func_150787_b(requireEntityId(this.ownerId,
              "Ice Spike channel spawn data owner id"));
      // The field order here must match readSpawnData exactly, down to the boolean written before
      // the UUID. The reader rejects trailing bytes, so any change must be made on both sides.
      buffer.writeBoolean(true);
      buffer.func_179252_a(owner);
      buffer.func_150787_b(requireNormalCombatSlot(this.slot,
              "Ice Spike channel spawn data"));
      // The requirement id is limited to 128 characters on both write and read.
      buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId,
              "Ice Spike channel spawn data"), 128);
      buffer.func_150787_b(requireChannelHeldTicks(this.heldTicks,
              "Ice Spike channel spawn data held ticks"));
      // A null field target is sent as the current position on the floor, so the packet layout
      // never varies.
      SurfaceTarget target = requireSurfaceTarget(this.fieldTarget == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
              "Ice Spike channel spawn data field target");
      buffer.writeDouble(target.center.field_72450_a);
      buffer.writeDouble(target.center.field_72448_b);
      buffer.writeDouble(target.center.field_72449_c);
      buffer.writeBoolean(target.ceiling);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
      // Every field is read and validated into locals before any is assigned. A rejected packet
      // leaves the entity untouched.
      int readOwnerId = requireEntityId(buffer.func_150792_a(),
              "Ice Spike channel spawn data owner id");
      UUID readOwnerUuid = readRequiredOwnerUuid(buffer,
              "Ice Spike channel spawn data");
      int readSlot = requireNormalCombatSlot(buffer.func_150792_a(),
              "Ice Spike channel spawn data");
      String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(128),
              "Ice Spike channel spawn data");
      int readHeldTicks = requireChannelHeldTicks(buffer.func_150792_a(),
              "Ice Spike channel spawn data held ticks");
      SurfaceTarget readTarget = new SurfaceTarget(
              requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(),
                      buffer.readDouble()), "Ice Spike channel spawn data field target"),
              buffer.readBoolean());
      StrictPacketValidator.requireNoTrailingBytes(buffer,
              "Ice Spike channel spawn data");
      this.ownerId = readOwnerId;
      this.ownerUuid = readOwnerUuid;
      this.slot = readSlot;
      this.requirementId = readRequirementId;
      this.heldTicks = readHeldTicks;
      this.field_70180_af.func_187227_b(OWNER_ID,
              this.ownerId);
      this.setFieldTarget(readTarget, true);
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
      // OwnerId is required but the Owner UUID is optional. Without it, isOwnedBy returns false.
      this.ownerId = requireEntityId(readRequiredSavedInt(compound,
              "OwnerId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data owner id");
      this.ownerUuid = readOptionalSavedOwnerUuid(compound);
      this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound,
              "Slot", "Ice Spike channel saved data"),
              "Ice Spike channel saved data");
      this.requirementId = IceJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound,
              "RequirementId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data");
      this.stopRequested = readRequiredSavedBoolean(compound,
              "StopRequested", "Ice Spike channel saved data");
      this.heldTicks = requireChannelHeldTicks(readRequiredSavedInt(compound,
              "HeldTicks", "Ice Spike channel saved data"),
              "Ice Spike channel saved data held ticks");
      this.lastPatchId = requireOptionalPositiveEntityId(readRequiredSavedInt(compound,
              "LastPatchId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data last patch id");
      this.field_70180_af.func_187227_b(OWNER_ID,
              this.ownerId);
      this.setFieldTarget(new SurfaceTarget(readRequiredSavedVector(compound,
              "Field", "Ice Spike channel saved data"), readRequiredSavedBoolean(
              compound, "Ceiling", "Ice Spike channel saved data")), true);
      // A positive LastPatchId requires the LastPatch vector and the LastPatchCeiling flag. Either
      // one present without an id makes the load throw.
      if (this.lastPatchId > 0) {
        this.lastPatchTarget = new SurfaceTarget(readRequiredSavedVector(compound,
                "LastPatch", "Ice Spike channel saved data"), readRequiredSavedBoolean(compound,
                "LastPatchCeiling", "Ice Spike channel saved data"));
      } else {
        if (hasAnyVectorField(compound, "LastPatch")
                || compound.func_74764_b("LastPatchCeiling")) {
          throw new IllegalStateException("Ice Spike channel saved data has last patch "
                  + "metadata without a live patch id.");
        }
        this.lastPatchTarget = null;
      }
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
      compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
              "Ice Spike channel saved data owner id"));
      if (this.ownerUuid != null) compound.func_186854_a("Owner", this.ownerUuid);
      compound.func_74768_a("Slot",
              requireNormalCombatSlot(this.slot, "Ice Spike channel saved data"));
      compound.func_74778_a("RequirementId",
              IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel saved data"));
      compound.func_74757_a("StopRequested", this.stopRequested);
      compound.func_74768_a("HeldTicks",
              requireChannelHeldTicks(this.heldTicks,
                      "Ice Spike channel saved data held ticks"));
      compound.func_74768_a("LastPatchId",
              requireOptionalPositiveEntityId(this.lastPatchId,
                      "Ice Spike channel saved data last patch id"));
      SurfaceTarget target = requireSurfaceTarget(this.fieldTarget == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
              "Ice Spike channel saved data field target");
      compound.func_74780_a("FieldX", target.center.field_72450_a);
      compound.func_74780_a("FieldY", target.center.field_72448_b);
      compound.func_74780_a("FieldZ", target.center.field_72449_c);
      compound.func_74757_a("Ceiling", target.ceiling);
      // This is written only when a last patch is cached. That matches the load-side rule tying it
      // to LastPatchId.
      if (this.lastPatchTarget != null) {
        SurfaceTarget lastTarget = requireSurfaceTarget(this.lastPatchTarget,
                "Ice Spike channel saved data last patch target");
        compound.func_74780_a("LastPatchX", lastTarget.center.field_72450_a);
        compound.func_74780_a("LastPatchY", lastTarget.center.field_72448_b);
        compound.func_74780_a("LastPatchZ", lastTarget.center.field_72449_c);
        compound.func_74757_a("LastPatchCeiling", lastTarget.ceiling);
      }
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
      // The bounds are grown by one block on every side.
      return this.func_174813_aQ().func_186662_g(1.0D);
    }
  }

  public static class IceSpikePatchEntity extends Entity
          implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
          SpikeFieldContactScheduler.StationaryField {
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Integer> REFRESH_TICK = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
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
    private Vector3d previousCenter = Vector3d.field_186680_a;

    public IceSpikePatchEntity(FMLPlayMessages.SpawnEntity packet, World world) {
      this(ICE_SPIKE_PATCH, world);
    }

    public IceSpikePatchEntity(EntityType<? extends IceSpikePatchEntity> type, World world) {
      super(type, world);
      this.field_70145_X = true;
      this.field_70158_ak = false;
      this.func_189654_d(true);
    }

    public void configure(LivingEntity owner, SurfaceTarget target, int seed) {
        LivingEntity requiredOwner = requireEntityOwner(owner, "Ice Spike patch configuration");
        this.ownerId = requiredOwner.func_145782_y();
        this.ownerUuid = requiredOwner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
        // A null target yields a floor patch centered on the entity's current position.
        this.field_70180_af.func_187227_b(CEILING, target != null && target.ceiling);
        this.field_70180_af.func_187227_b(FALLING, false);
        this.field_70180_af.func_187227_b(UPGRADE_TIER, 0);
        this.setCenter(requireFiniteVector(target == null ? this.func_213303_ch() : target.center,
                "Ice Spike patch configuration center"), true);
        // REFRESH_TICK is stamped with the current tick before refresh() runs.
        this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa);
        ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
        this.refresh();
      }

    public void configureUpgraded(LivingEntity owner, SurfaceTarget target, int seed, int tier) {
      // configure() resets the tier to 0, so the tier has to be written after it. Tier 0 is
      // rejected after the write.
      this.configure(owner, target, seed);
      this.field_70180_af.func_187227_b(UPGRADE_TIER,
              requireKekkeiTier(tier, "Upgraded Ice Spike patch configuration"));
        if (this.getUpgradeTier() == 0) {
          throw new IllegalArgumentException("Upgraded Ice Spike patch configuration requires Tier I-III.");
        }
        this.upgradedImpactApplied = false;
    }
  }

  static final class SurfaceTarget {
    private final Vector3d center;
    private final boolean ceiling;

    private SurfaceTarget(Vector3d center, boolean ceiling) {
      // A null center becomes the zero vector, so center is never null.
      this.center = center == null ? Vector3d.field_186680_a : center;
      this.ceiling = ceiling;
    }
  }
}
