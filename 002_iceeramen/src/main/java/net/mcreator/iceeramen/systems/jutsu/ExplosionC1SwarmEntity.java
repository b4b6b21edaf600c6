/*
 * Base entity for Explosion C1 swarm projectiles. It keeps the owner and the target both as UUIDs
 * and as cached entities, and on the server it looks them up again by UUID whenever a cached
 * entity is missing or removed. The owner's entity id is synced to clients through a data
 * parameter and sent again in the spawn packet. Subclasses add their own synced data and two spawn
 * extras through hooks. The entity is never written to disk, and loading one from NBT removes it
 * at once.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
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
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Shared packet, owner, target, and lifetime rules for Explosion C1
 * projectiles.
 */
public abstract class ExplosionC1SwarmEntity extends Entity implements IEntityAdditionalSpawnData,
        ElementalJutsuEntity, NpcEncounterPrivacy.FollowsCasterPrivacy {
    /**
     * Synced owner entity id, starting at -1. Clients use it to find the owner, because the owner
     * UUID is never sent to them.
     */
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager
            .func_187226_a(ExplosionC1SwarmEntity.class, DataSerializers.field_187192_b);
    /**
     * Authorization runs only on ticks that divide evenly by this value, so with 4 it runs on
     * ticks 0, 4, 8 and so on.
     */
    private static final int AUTHORIZATION_INTERVAL_TICKS = 4;

    @Nullable protected UUID ownerUuid;
    @Nullable protected UUID targetUuid;
    @Nullable protected Entity cachedOwner;
    @Nullable protected Entity cachedTarget;
    protected int slot;
    protected int swarmSize = 1;
    protected int visualSeed;
    protected boolean fightBound;
    /**
     * When true, liveOwner skips the periodic authorization check.
     */
    protected boolean redirected;
    /**
     * Makes sure detonate applies its blast at most once, even if it is called again before
     * removal takes effect.
     */
    private boolean detonated;
    protected final ExplosionClientMotion clientMotion =
            new ExplosionClientMotion(3);

    protected ExplosionC1SwarmEntity(EntityType<? extends ExplosionC1SwarmEntity> type, World world) {
        super(type, world);
    }

    public abstract String requirementId();

    @Override
    protected final void func_70088_a() {
        // This method is final, so OWNER_ID is always registered and subclasses add their own
        // parameters through registerSwarmData.
        this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
        registerSwarmData();
    }

    protected void registerSwarmData() {
    }

    protected void bindOwner(LivingEntity owner) {
        this.ownerUuid = owner.func_110124_au();
        this.cachedOwner = owner;
        this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(owner.func_145782_y()));
        // Decided once, at bind time: only a custom NPC owner that is attached to a running fight
        // makes the projectile fight-bound.
        this.fightBound = owner instanceof ShinobiNpcEntity.CustomEntity
                && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) owner);
    }

    protected void bindTarget(@Nullable LivingEntity target) {
        this.cachedTarget = target;
        this.targetUuid = target == null ? null : target.func_110124_au();
    }

    @Nullable
    protected LivingEntity liveOwner() {
        Entity owner = this.cachedOwner;
        // The UUID lookup runs only on the server. A successful lookup also rewrites OWNER_ID, so
        // clients follow the owner's current entity id.
        if ((owner == null || owner.field_70128_L) && this.ownerUuid != null
                && this.field_70170_p instanceof ServerWorld) {
            owner = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
            if (owner != null) {
                this.cachedOwner = owner;
                this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(owner.func_145782_y()));
            }
        }
        LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner);
        if (live == null) {
            return null;
        }
        // A fight-bound projectile loses its owner as soon as that NPC's fight is no longer live.
        if (fightBound && live instanceof ShinobiNpcEntity.CustomEntity
                && !NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) live)) {
            return null;
        }
        // Between checks, for example on tick 5, the owner passes without calling
        // ExplosionCasts.isOwnerAuthorized.
        if (!redirected && this.field_70173_aa % AUTHORIZATION_INTERVAL_TICKS == 0
                && !ExplosionCasts.isOwnerAuthorized(live, this, requirementId())) {
            return null;
        }
        return live;
    }

    @Nullable
    protected LivingEntity liveTarget() {
        Entity target = this.cachedTarget;
        if ((target == null || target.field_70128_L) && this.targetUuid != null
                && this.field_70170_p instanceof ServerWorld) {
            target = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
            this.cachedTarget = target;
        }
        // A target that is not living, is dead, or is in another world is dropped. Both the cache
        // and the UUID are cleared, so later calls do no further lookups.
        if (target instanceof LivingEntity && target.func_70089_S()
                && target.field_70170_p == this.field_70170_p) {
            return (LivingEntity) target;
        }
        this.cachedTarget = null;
        this.targetUuid = null;
        return null;
    }

    /** Applies exactly one C1 profile and always retires this projectile. */
    protected void detonate(LivingEntity owner, Vector3d center, ExplosionBlastProfile profile) {
        if (this.field_70128_L || this.detonated || !(this.field_70170_p instanceof ServerWorld)) {
            return;
        }
        this.detonated = true;
        // The finally block removes the projectile even if the blast throws.
        try {
            ExplosionBlasts.detonate((ServerWorld) this.field_70170_p, this, owner, center, profile,
                    requirementId(), visualSeed);
        } finally {
            func_70106_y();
        }
    }

    public boolean isOwnedBy(@Nullable Entity owner) {
        // On the client ownerUuid stays null, because readSpawnData never sets it. Ownership there
        // falls back to comparing the synced entity id.
        return owner != null && (this.ownerUuid != null ? this.ownerUuid.equals(owner.func_110124_au())
                : this.field_70180_af.func_187225_a(OWNER_ID).intValue() == owner.func_145782_y());
    }

    public int getSlot() {
        return this.slot;
    }

    public int getVisualSeed() {
        return this.visualSeed;
    }

    @Override
    @Nullable
    public UUID getJutsuOwnerUuid() {
        return this.ownerUuid;
    }

    @Override
    public ElementalJutsuEntity.Element getJutsuElement() {
        return ElementalJutsuEntity.Element.NONE;
    }

    @Override
    @Nullable
    public Entity privacyCaster() {
        Entity caster = this.cachedOwner;
        if (caster == null) {
            // If nothing is cached, the synced id is used. Only custom NPC casters are returned,
            // so a player owner yields null.
            caster = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
        }
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Damage is ignored, and the projectile can be neither collided with nor pushed.
        return false;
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
    public void func_180426_a(double x, double y, double z, float yaw, float pitch,
            int posRotationIncrements, boolean teleport) {
        // The server keeps the default behaviour. The client moves only when clientMotion.receive
        // accepts the new position given the current one.
        if (!this.field_70170_p.field_72995_K) {
            super.func_180426_a(x, y, z, yaw, pitch, posRotationIncrements, teleport);
            return;
        }
        if (this.clientMotion.receive(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), x, y, z)) {
            func_70107_b(x, y, z);
        }
    }

    @Override
    public boolean func_70112_a(double distance) {
        // The distance is compared squared, so the projectile renders within 80 blocks.
        return distance < 80.0D * 80.0D;
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Any projectile loaded from a save is removed at once, and the save-skip below returns
        // false, so projectiles never persist.
        func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        return false;
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The write order and types must match readSpawnData exactly, or the trailing-bytes check
        // will fail.
        buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID).intValue());
        buffer.func_150787_b(this.slot);
        buffer.func_150787_b(this.swarmSize);
        buffer.writeInt(this.visualSeed);
        Vector3d motion = func_213322_ci();
        buffer.writeFloat((float) motion.field_72450_a);
        buffer.writeFloat((float) motion.field_72448_b);
        buffer.writeFloat((float) motion.field_72449_c);
        buffer.func_150787_b(Math.max(0, this.field_70173_aa));
        buffer.writeBoolean(spawnFlag());
        buffer.writeFloat(spawnValue());
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        String label = getClass().getSimpleName() + " spawn data";
        StrictPacketValidator.requirePayload(buffer, label);
        this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(buffer.func_150792_a()));
        // Values are clamped on receipt: slot to 0–15, swarmSize to 1–16, age to 0–600 ticks. A
        // slot of 20 becomes 15.
        this.slot = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 15);
        this.swarmSize = MathHelper.func_76125_a(buffer.func_150792_a(), 1, 16);
        this.visualSeed = buffer.readInt();
        float mx = buffer.readFloat();
        float my = buffer.readFloat();
        float mz = buffer.readFloat();
        // Motion is applied only if all three components are finite and each is under 4 in
        // magnitude. Otherwise the default motion stays.
        if (Float.isFinite(mx) && Float.isFinite(my) && Float.isFinite(mz)
                && Math.abs(mx) < 4.0F && Math.abs(my) < 4.0F && Math.abs(mz) < 4.0F) {
            func_213293_j(mx, my, mz);
        }
        this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 600);
        boolean flag = buffer.readBoolean();
        float value = buffer.readFloat();
        // Leftover bytes are rejected before any subclass extras are applied.
        StrictPacketValidator.requireNoTrailingBytes(buffer, label);
        applySpawnExtras(flag, value);
    }

    /**
     * Subclass hook that writes the boolean extra into the spawn packet, and receives it back
     * through applySpawnExtras.
     */
    protected boolean spawnFlag() {
        return false;
    }

    protected float spawnValue() {
        return 0.0F;
    }

    protected void applySpawnExtras(boolean flag, float value) {
    }
}
