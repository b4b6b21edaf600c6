/*
 * Keeps one server-side controller entity attached to a movement-rooted target, following it and
 * timing out, and sends its owner, target, seed and remaining time to clients for rendering.
 * spawnOrRefresh finds the target's existing controller through an entity id stored in the
 * target's persistent data, falls back to a scan of all world entities, and either refreshes that
 * controller or configures and adds a new one. On each server tick the controller resolves owner
 * and target again and removes itself when either is invalid or the root has ended. Otherwise it
 * keeps the persistent tag pointing at itself, follows the target and counts down. Saved data and
 * spawn packets carry ids, UUIDs, seed and remaining ticks, and clients count down locally from
 * the last synced duration.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Visual and network shell for Chidori Current's root effect.
 *
 * <p>The entity follows its target and removes itself once the owner or target
 * is gone, the target is no longer movement-rooted, or its duration runs out.</p>
 */
public abstract class ChidoriCurrentShockControllerEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Key in the target's persistent data that holds the entity id of its current controller;
     * spawnOrRefresh uses it as a fast lookup, and a controller only clears it while it still
     * holds that controller's own id.
     */
    private static final String TARGET_SHOCK_KEY = "iceeramen_chidori_current_shock";
    /** Matches any numeric NBT tag type. */
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Upper bound for any duration accepted by requireDuration: 20 * 60 = 1200 ticks, so 1200
     * passes and 1201 throws.
     */
    private static final int MAX_DURATION_TICKS = 20 * 60;
    /**
     * Owner and target entity ids are synced so clients can resolve them; -1 is the registered
     * default and means unset.
     */
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ChidoriCurrentShockControllerEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(ChidoriCurrentShockControllerEntity.class, DataSerializers.field_187192_b);
    /**
     * The seed is passed from callers to clients without change; this class never reads it for
     * logic.
     */
    private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ChidoriCurrentShockControllerEntity.class, DataSerializers.field_187192_b);
    /** Synced so the client can interpolate the remaining duration. */
    private static final DataParameter<Integer> DURATION_TICKS = EntityDataManager.func_187226_a(ChidoriCurrentShockControllerEntity.class, DataSerializers.field_187192_b);
    /**
     * Holds the entity age at the last configure, refresh or spawn. Writing a new age changes the
     * value, so clients rebase their countdown even when DURATION_TICKS stays the same.
     */
    private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.func_187226_a(ChidoriCurrentShockControllerEntity.class, DataSerializers.field_187192_b);

    /**
     * UUIDs decide identity; the numeric ids below are caches that resolveLiving rewrites when an
     * entity's id changes.
     */
    private UUID ownerUuid;
    private UUID targetUuid;
    private int ownerId = -1;
    private int targetId = -1;
    /**
     * Server countdown, decremented once per tick; the controller is removed when it reaches 0.
     */
    private int remainingTicks;
    /** Captured from spawn data and synced duration updates. */
    private int clientRemainingBasis = 1;
    /**
     * Entity age at which clientRemainingBasis was captured; the client's remaining time is the
     * basis minus the ticks elapsed since then.
     */
    private int clientBasisTick;

    protected ChidoriCurrentShockControllerEntity(EntityType<? extends ChidoriCurrentShockControllerEntity> type, World world) {
        super(type, world);
        this.field_70158_ak = true;
        this.func_189654_d(true);
    }

    /**
     * Attach a fresh Chidori Current controller or refresh the target's
     * existing one, keeping the longer remaining lifetime.
     */
    public static LightningJutsuEntities.ChidoriCurrentShockEntity spawnOrRefresh(ServerWorld world, LivingEntity owner,
                                                                                  LivingEntity target, int durationTicks,
                                                                                  int visualSeed) {
        // Delegates with no original effect, so the coalesce and metadata checks receive null.
        return spawnOrRefresh(world, owner, target, durationTicks, visualSeed, null);
    }

    /**
     * Returns null when an argument is missing, either entity is dead or in another world, a new
     * controller cannot inherit the original effect's metadata, or the world refuses to add it. A
     * duration outside 1..1200 throws instead of returning null.
     */
    public static LightningJutsuEntities.ChidoriCurrentShockEntity spawnOrRefresh(ServerWorld world, LivingEntity owner,
                                                                                  LivingEntity target, int durationTicks,
                                                                                  int visualSeed, @Nullable Entity originalEffect) {
        if (world == null || owner == null || target == null || owner.field_70170_p != world
                || target.field_70170_p != world || !owner.func_70089_S() || !target.func_70089_S()) {
            return null;
        }
        // Validated before any lookup, so an invalid duration fails without touching the target's
        // tag.
        int requestedDuration = requireDuration(durationTicks);
        CompoundNBT persisted = target.getPersistentData();
        // Fast path: the tag names a controller entity id, which is reused only if that entity is
        // alive, has the right class and is still bound to this target by UUID.
        if (persisted.func_150297_b(TARGET_SHOCK_KEY, TAG_ANY_NUMERIC)) {
            Entity previous = world.func_73045_a(persisted.func_74762_e(TARGET_SHOCK_KEY));
            if (previous instanceof LightningJutsuEntities.ChidoriCurrentShockEntity && previous.func_70089_S()) {
                LightningJutsuEntities.ChidoriCurrentShockEntity shock = (LightningJutsuEntities.ChidoriCurrentShockEntity) previous;
                if (shock.isAttachedTo(target) && ClanMissionSystem.canCoalesceItachiNightJutsuEffect(shock, originalEffect)) {
                    shock.refresh(owner, target, requestedDuration, visualSeed);
                    return shock;
                }
            }
            // The tag is stale, or its controller cannot coalesce with this effect, so the tag is
            // dropped before the slower search.
            persisted.func_82580_o(TARGET_SHOCK_KEY);
        }

        // Slow path over every entity in the world, which finds a live controller for this target
        // whose tag was lost; the first match is refreshed and tagged again.
        for (Entity candidate : world.getEntities().filter(
                entity -> entity instanceof LightningJutsuEntities.ChidoriCurrentShockEntity).toArray(Entity[]::new)) {
            LightningJutsuEntities.ChidoriCurrentShockEntity shock =
                    (LightningJutsuEntities.ChidoriCurrentShockEntity) candidate;
            if (shock.func_70089_S() && shock.isAttachedTo(target)
                    && ClanMissionSystem.canCoalesceItachiNightJutsuEffect(shock, originalEffect)) {
                shock.refresh(owner, target, requestedDuration, visualSeed);
                persisted.func_74768_a(TARGET_SHOCK_KEY, shock.func_145782_y());
                return shock;
            }
        }

        LightningJutsuEntities.ChidoriCurrentShockEntity shock = new LightningJutsuEntities.ChidoriCurrentShockEntity(
                LightningJutsuEntities.CHIDORI_CURRENT_SHOCK, world);
        // Configured before the metadata check and the add, so the entity is complete both when
        // metadata is inherited and when its spawn data is written.
        shock.configure(owner, target, requestedDuration, visualSeed);
        // For an Itachi night effect, a failed inheritance abandons the new controller before it
        // enters the world.
        if (ClanMissionSystem.isItachiNightEffect(originalEffect)
                && !ClanMissionSystem.inheritItachiNightJutsuMetadata(shock, originalEffect)) {
            return null;
        }
        if (!world.func_217376_c(shock)) {
            return null;
        }
        // The tag is written only after a successful add, so it records the id the world actually
        // uses.
        persisted.func_74768_a(TARGET_SHOCK_KEY, shock.func_145782_y());
        return shock;
    }

    /**
     * Sets identity, duration and synced values for a new controller and snaps it to the target's
     * mid-height; the duration check throws on 0 or on anything above 1200.
     */
    protected final void configure(LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed) {
        this.ownerUuid = owner.func_110124_au();
        this.targetUuid = target.func_110124_au();
        this.ownerId = owner.func_145782_y();
        this.targetId = target.func_145782_y();
        this.remainingTicks = requireDuration(durationTicks);
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
        this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
        this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
        this.setPositionToTarget(target);
    }

    protected final void refresh(LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed) {
        // Keeps the longer lifetime: with 30 ticks left, a request of 20 stays at 30 and a request
        // of 50 raises it to 50.
        int remaining = Math.max(this.getServerRemainingTicks(), requireDuration(durationTicks));
        this.ownerUuid = owner.func_110124_au();
        this.targetUuid = target.func_110124_au();
        this.ownerId = owner.func_145782_y();
        this.targetId = target.func_145782_y();
        this.remainingTicks = remaining;
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
        this.field_70180_af.func_187227_b(DURATION_TICKS, remaining);
        this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
        this.setPositionToTarget(target);
        // Points the target's tag at this controller again, which matters when the refresh came
        // from the entity scan.
        target.getPersistentData().func_74768_a(TARGET_SHOCK_KEY, this.func_145782_y());
    }

    @Override
    protected final void func_70088_a() {
        // Registers defaults; DURATION_TICKS starts at 1, so a client that reads it before any
        // update still passes requireDuration.
        this.field_70180_af.func_187214_a(OWNER_ID, -1);
        this.field_70180_af.func_187214_a(TARGET_ID, -1);
        this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
        this.field_70180_af.func_187214_a(DURATION_TICKS, 1);
        this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
    }

    @Override
    public final void func_70071_h_() {
        super.func_70071_h_();
        this.func_189654_d(true);
        // Clients only render; following, tagging and expiry all run on the server.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        LivingEntity owner = this.getOwner();
        LivingEntity target = this.getTarget();
        // A missing, dead or relocated participant, or a target that CombatControlStatusSystem no
        // longer reports as rooted, ends the effect at once.
        if (owner == null || target == null || !owner.func_70089_S() || !target.func_70089_S()
                || owner.field_70128_L || target.field_70128_L
                || owner.field_70170_p != this.field_70170_p || target.field_70170_p != this.field_70170_p
                || !CombatControlStatusSystem.isMovementRooted(target)) {
            this.removeWithCleanup(target);
            return;
        }

        // Restores the tag if other code cleared or overwrote it, so spawnOrRefresh's fast path
        // keeps finding this controller.
        int expectedTag = this.func_145782_y();
        if (target.getPersistentData().func_74762_e(TARGET_SHOCK_KEY) != expectedTag) {
            target.getPersistentData().func_74768_a(TARGET_SHOCK_KEY, expectedTag);
        }
        this.setPositionToTarget(target);
        // Decremented after the position update, so a controller spawned with 1 tick follows the
        // target once and is removed on that same tick.
        --this.remainingTicks;
        if (this.remainingTicks <= 0) {
            this.removeWithCleanup(target);
        }
    }

    public final int getOwnerEntityId() {
        return this.field_70180_af.func_187225_a(OWNER_ID);
    }

    public final int getTargetId() {
        return this.field_70180_af.func_187225_a(TARGET_ID);
    }

    public final int getVisualSeed() {
        return this.field_70180_af.func_187225_a(VISUAL_SEED);
    }

    /**
     * Returns the last synced duration, which is the remaining time at the last configure,
     * refresh, load or spawn, not the original total.
     */
    public final int getTotalDurationTicks() {
        return this.field_70180_af.func_187225_a(DURATION_TICKS);
    }

    /**
     * On the client, the time elapsed since the last basis capture is subtracted from the basis: a
     * basis of 40 captured at age 100 and read at age 110 with partialTicks 0.5 gives 40 - 10.5 =
     * 29.5. The server subtracts partialTicks from its own counter, and both results are floored
     * at 0.
     */
    public final float getRemainingTicks(float partialTicks) {
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
            float localAge = Math.max(0.0F, (float) this.field_70173_aa + partialTicks - this.clientBasisTick);
            return Math.max(0.0F, this.clientRemainingBasis - localAge);
        }
        return Math.max(0.0F, this.remainingTicks - partialTicks);
    }

    @Override
    public void func_184206_a(DataParameter<?> key) {
        super.func_184206_a(key);
        // Only client-side changes to the duration or phase parameters rebase the countdown; other
        // synced keys leave it alone.
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K
                && (key == DURATION_TICKS || key == PHASE_START_TICK)) {
            this.clientRemainingBasis = requireDuration(this.field_70180_af.func_187225_a(DURATION_TICKS));
            this.clientBasisTick = this.field_70173_aa;
        }
    }

    /**
     * Fades over the last 5 ticks: 2.5 ticks left gives alpha 0.5, and 5 or more gives 1.
     */
    public final float getFadeAlpha(float partialTicks) {
        return MathHelper.func_76131_a(this.getRemainingTicks(partialTicks) / 5.0F, 0.0F, 1.0F);
    }

    /**
     * Compares by UUID only, so it still matches after the target's numeric id changes; it is
     * false when either side is null.
     */
    public final boolean isAttachedTo(LivingEntity target) {
        return target != null && this.targetUuid != null && this.targetUuid.equals(target.func_110124_au());
    }

    public final LivingEntity getTarget() {
        return this.resolveLiving(this.getTargetId(), this.targetUuid, true);
    }

    public final LivingEntity getOwner() {
        return this.resolveLiving(this.getOwnerEntityId(), this.ownerUuid, false);
    }

    public final boolean isOwnedBy(LivingEntity owner) {
        return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
    }

    /**
     * Removes the controller, also clearing the target's root and silence
     * when they were applied by Chidori Current.
     */
    public final void forceRemoveWithCleanup() {
        LivingEntity target = this.getTarget();
        // Root and silence are cleared only when the silence source names this jutsu, so those
        // statuses survive when another source set the silence.
        if (target != null
                && "iceeramen:chidori_current".equals(CombatControlStatusSystem.getSilenceSource(target))) {
            CombatControlStatusSystem.clearRootAndSilence(target);
        }
        this.removeWithCleanup(target);
    }

    /**
     * Tries the cached numeric id first and accepts it only when the entity's UUID matches and
     * JutsuOwnerLifecycle returns a live entity. Otherwise a server world looks the entity up by
     * UUID and requires it to be alive and in this world. Either hit updates the cached id for the
     * given role, but only the UUID path also writes the synced parameter. On the client the
     * result is null whenever the fast path fails.
     */
    private LivingEntity resolveLiving(int entityId, UUID expectedUuid, boolean target) {
        if (this.field_70170_p == null || expectedUuid == null) {
            return null;
        }
        // A negative id, such as the -1 default, skips the id lookup entirely.
        Entity fastCandidate = entityId < 0 ? null : this.field_70170_p.func_73045_a(entityId);
        if (fastCandidate instanceof LivingEntity && expectedUuid.equals(fastCandidate.func_110124_au())) {
            LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, fastCandidate);
            if (live != null) {
                if (target) {
                    this.targetId = live.func_145782_y();
                } else {
                    this.ownerId = live.func_145782_y();
                }
                return live;
            }
        }
        if (this.field_70170_p instanceof ServerWorld) {
            Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(expectedUuid);
            if (byUuid instanceof LivingEntity && byUuid.func_70089_S() && byUuid.field_70170_p == this.field_70170_p) {
                LivingEntity live = (LivingEntity) byUuid;
                if (target) {
                    this.targetId = live.func_145782_y();
                    this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
                } else {
                    this.ownerId = live.func_145782_y();
                    this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
                }
                return live;
            }
        }
        return null;
    }

    /**
     * Centres on the target horizontally and at half its height.
     */
    private void setPositionToTarget(LivingEntity target) {
        this.func_70107_b(target.func_226277_ct_(),
                target.func_226278_cu_() + target.func_213302_cg() * 0.50D,
                target.func_226281_cx_());
    }

    /**
     * On the client, or with no world, the value comes from the locally counted-down time and is
     * floored to whole ticks.
     */
    private int getServerRemainingTicks() {
        if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
            return MathHelper.func_76141_d(this.getRemainingTicks(0.0F));
        }
        return Math.max(0, this.remainingTicks);
    }

    /**
     * Deletes the tag only when it still holds this controller's id, so a newer controller already
     * registered on the target keeps its tag.
     */
    private void removeWithCleanup(LivingEntity target) {
        if (target != null) {
            CompoundNBT persisted = target.getPersistentData();
            if (persisted.func_150297_b(TARGET_SHOCK_KEY, TAG_ANY_NUMERIC)
                    && persisted.func_74762_e(TARGET_SHOCK_KEY) == this.func_145782_y()) {
                persisted.func_82580_o(TARGET_SHOCK_KEY);
            }
        }
        this.func_70106_y();
    }

    @Override
    protected final void func_70037_a(CompoundNBT compound) {
        this.ownerId = requireEntityId(readRequiredInt(compound, "OwnerId"), "owner");
        this.targetId = requireEntityId(readRequiredInt(compound, "TargetId"), "target");
        this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
        this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
        if (this.ownerUuid == null || this.targetUuid == null) {
            throw new IllegalStateException("Chidori Current shock saved data is missing owner or target UUID metadata.");
        }
        this.remainingTicks = requireDuration(readRequiredInt(compound, "RemainingTicks"));
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
        this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
        this.field_70180_af.func_187227_b(PHASE_START_TICK, 0);
    }

    @Override
    protected final void func_213281_b(CompoundNBT compound) {
        compound.func_74768_a("OwnerId", this.ownerId);
        compound.func_74768_a("TargetId", this.targetId);
        if (this.ownerUuid != null) {
            compound.func_186854_a("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            compound.func_186854_a("Target", this.targetUuid);
        }
        // Saved as at least 1, so a controller whose counter already reached 0 still passes
        // requireDuration when it is loaded again.
        compound.func_74768_a("RemainingTicks", Math.max(1, this.getServerRemainingTicks()));
        compound.func_74768_a("VisualSeed", this.getVisualSeed());
    }

    @Override
    public final void writeSpawnData(PacketBuffer buffer) {
        // Field order must match readSpawnData exactly: owner id, target id, UUID presence flag,
        // both UUIDs, seed, then remaining ticks, which the reader takes as the new total.
        buffer.func_150787_b(this.ownerId);
        buffer.func_150787_b(this.targetId);
        buffer.writeBoolean(this.ownerUuid != null && this.targetUuid != null);
        if (this.ownerUuid != null && this.targetUuid != null) {
            buffer.func_179252_a(this.ownerUuid);
            buffer.func_179252_a(this.targetUuid);
        }
        buffer.func_150787_b(this.getVisualSeed());
        // Floored at 1 for the same reason as in the save, since the reader rejects 0.
        buffer.func_150787_b(Math.max(1, this.getServerRemainingTicks()));
    }

    @Override
    public final void readSpawnData(PacketBuffer buffer) {
        // A malformed packet throws: negative ids, a false UUID flag, a duration outside 1..1200,
        // or unread trailing bytes.
        this.ownerId = requireEntityId(buffer.func_150792_a(), "spawn owner");
        this.targetId = requireEntityId(buffer.func_150792_a(), "spawn target");
        if (!buffer.readBoolean()) {
            throw new IllegalStateException("Chidori Current shock spawn data is missing UUID metadata.");
        }
        this.ownerUuid = buffer.func_179253_g();
        this.targetUuid = buffer.func_179253_g();
        int visualSeed = buffer.func_150792_a();
        int totalDuration = requireDuration(buffer.func_150792_a());
        this.remainingTicks = totalDuration;
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
        this.field_70180_af.func_187227_b(DURATION_TICKS, totalDuration);
        this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
        // The basis is also set directly here, so the client countdown starts from the packet's
        // duration at the current age.
        this.clientRemainingBasis = totalDuration;
        this.clientBasisTick = this.field_70173_aa;
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori Current shock spawn data");
    }

    @Override
    public final boolean func_70067_L() {
        return false;
    }

    @Override
    public final boolean func_70104_M() {
        return false;
    }

    @Override
    public final IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public final AxisAlignedBB func_184177_bl() {
        // Render bounds cover the target's box grown by 1.5 when the target resolves, and this
        // entity's own box grown by 2.5 otherwise.
        LivingEntity target = this.getTarget();
        return target == null ? this.func_174813_aQ().func_186662_g(2.5D) : target.func_174813_aQ().func_186662_g(1.5D);
    }

    @Override
    public final boolean func_70112_a(double distance) {
        // Compares against a squared range: 96 blocks, or 9216 squared.
        return distance < 96.0D * 96.0D;
    }

    /**
     * Shared range check, 1..MAX_DURATION_TICKS inclusive, that throws IllegalArgumentException
     * outside it.
     */
    private static int requireDuration(int durationTicks) {
        if (durationTicks <= 0 || durationTicks > MAX_DURATION_TICKS) {
            throw new IllegalArgumentException("Chidori Current shock duration must be between 1 and "
                    + MAX_DURATION_TICKS + " ticks.");
        }
        return durationTicks;
    }

    private static int requireEntityId(int entityId, String role) {
        if (entityId < 0) {
            throw new IllegalStateException("Chidori Current shock " + role + " id cannot be negative.");
        }
        return entityId;
    }

    /**
     * Accepts any numeric tag type and reads it as an int; a missing key throws an error that
     * names the key.
     */
    private static int readRequiredInt(CompoundNBT compound, String key) {
        if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Chidori Current shock saved data is missing " + key + '.');
        }
        return compound.func_74762_e(key);
    }
}
