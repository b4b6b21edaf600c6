/*
 * Keeps one tag burst alive as an entity that ignores damage and collision. configureBlast copies
 * a BlastProfile's kind, visual and blast radii, an optional ground drop, duration, seed and
 * caster onto it; writeSpawnData sends those with the current age, and readSpawnData validates and
 * clamps them again on the receiving side. The client may hold its first tick at age zero once,
 * while the server removes the entity once age passes duration.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Immobile, tracked entity for one tag burst. Privacy follows the caster,
 * resolved by entity id, then by {@code casterUuid}, then by the cached caster.
 */
public final class ExplosiveTagBlastEntity extends Entity implements IEntityAdditionalSpawnData,
        NpcEncounterPrivacy.FollowsCasterPrivacy, JutsuCollisionTransparent {
    /** Largest ground drop accepted for a grounded burst. */
    static final float MAX_GROUND_DROP = 3.0F;

    /**
     * Synced caster entity id; -1, the default registered in func_70088_a, means no caster.
     */
    private static final DataParameter<Integer> CASTER_ID = EntityDataManager.func_187226_a(
        ExplosiveTagBlastEntity.class, DataSerializers.field_187192_b);

    @Nullable
    private UUID casterUuid;
    @Nullable
    private Entity cachedCaster;
    /**
     * These defaults match the TAG profile's variant, visual radius and radius, so an unconfigured
     * burst looks like a plain tag.
     */
    private int kind = 0;
    private float fireRadius = 1.45F;
    private float blastRadius = 3.0F;
    /**
     * -1 marks not grounded; isGrounded accepts any value of 0 or more.
     */
    private float groundDrop = -1.0F;
    private int duration = ExplosiveTagBlastTimeline.durationTicks(kind);
    private int visualSeed;
    private boolean impactSeen;
    // Set once the first client tick has been held back to age zero.
    private boolean impactHeld;

    public ExplosiveTagBlastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(ExplosiveTagEntities.TAG_BLAST, world);
    }

    public ExplosiveTagBlastEntity(EntityType<? extends ExplosiveTagBlastEntity> type, World world) {
        super(type, world);
        field_70145_X = true;
        func_189654_d(true);
        field_70158_ak = true;
    }

    /** Sets the caster and every replicated visual dimension. */
    void configureBlast(@Nullable LivingEntity caster, Vector3d center,
            ExplosiveTagBalance.BlastProfile profile, float requestedGroundDrop, int seed) {
        kind = MathHelper.func_76125_a(profile.burstVariant, 0, 2);
        fireRadius = profile.visualRadius;
        blastRadius = (float) profile.radius;
        // A drop is kept only for a grounded kind and a value from 0 to MAX_GROUND_DROP, the range
        // readSpawnData also accepts; a request of 4.0 or a non-grounded kind leaves -1.
        groundDrop = ExplosiveTagBlastTimeline.grounded(kind)
            && requestedGroundDrop >= 0.0F
            && requestedGroundDrop <= MAX_GROUND_DROP
            ? requestedGroundDrop : -1.0F;
        duration = ExplosiveTagBlastTimeline.durationTicks(kind);
        visualSeed = seed;
        // Without a caster the id stays -1 and no UUID or cached entity is stored.
        if (caster != null) {
            casterUuid = caster.func_110124_au();
            cachedCaster = caster;
            field_70180_af.func_187227_b(CASTER_ID, caster.func_145782_y());
        }
        func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
    }

    @Override
    protected void func_70088_a() {
        field_70180_af.func_187214_a(CASTER_ID, -1);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        func_213317_d(Vector3d.field_186680_a);
        if (field_70170_p.field_72995_K) {
            // Hold the first client tick at age zero once, unless the impact was already seen.
            if (field_70173_aa == 1 && !impactSeen && !impactHeld) {
                // impactHeld limits this to one reset, and markImpactSeen before the first client
                // tick skips it.
                impactHeld = true;
                field_70173_aa = 0;
            }
            return;
        }
        // Server side only: with duration 40 the entity is removed on the tick its age reaches 41.
        if (field_70173_aa > duration) func_70106_y();
    }

    public void markImpactSeen() {
        impactSeen = true;
    }

    public int getCasterEntityId() {
        return field_70180_af.func_187225_a(CASTER_ID);
    }

    public int getKind() { return kind; }
    public float getFireRadius() { return fireRadius; }
    public float getBlastRadius() { return blastRadius; }
    public float getGroundDrop() { return groundDrop; }
    public boolean isGrounded() { return groundDrop >= 0.0F; }
    public int getDurationTicks() { return duration; }
    public int getVisualSeed() { return visualSeed; }

    @Override
    @Nullable
    public Entity privacyCaster() {
        // Tries the synced id, then the UUID, which only a ServerWorld can resolve, then the
        // cached reference; any caster that is not a ShinobiNpcEntity.CustomEntity yields null.
        Entity caster = field_70170_p.func_73045_a(field_70180_af.func_187225_a(CASTER_ID));
        if (caster == null && casterUuid != null && field_70170_p instanceof ServerWorld) {
            caster = ((ServerWorld) field_70170_p).func_217461_a(casterUuid);
        }
        if (caster == null) caster = cachedCaster;
        return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) { return false; }

    @Override
    public boolean func_70067_L() { return false; }

    @Override
    public boolean func_70104_M() { return false; }

    @Override
    public boolean func_70112_a(double distance) { return distance < 16384.0D; }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // Render bounds cover the blast radius and the widened fire visuals.
        double horizontal = Math.max(blastRadius, fireRadius * 3.2) + 1.0D;
        // For TAG: max(3.0, 1.45 * 3.2 = 4.64) + 1 = 5.64 sideways and 5.64 * 1.6 ≈ 9.02
        // vertically, added on each side of the entity box.
        return func_174813_aQ().func_72314_b(horizontal, horizontal * 1.6D, horizontal);
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Blasts are never restored from saved data.
        func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // Field order must match readSpawnData exactly, since the reader consumes values in
        // sequence and then expects no bytes left; age goes last so the client starts at the
        // server's age.
        buffer.func_150787_b(field_70180_af.func_187225_a(CASTER_ID));
        buffer.func_150787_b(kind);
        buffer.writeFloat(fireRadius);
        buffer.writeFloat(blastRadius);
        buffer.writeFloat(groundDrop);
        buffer.func_150787_b(duration);
        buffer.writeInt(visualSeed);
        buffer.func_150787_b(field_70173_aa);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        StrictPacketValidator.requirePayload(buffer, "Explosive tag blast spawn data");
        field_70180_af.func_187227_b(CASTER_ID, buffer.func_150792_a());
        kind = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 2);
        // A finite value is clamped, so a fire radius of 9.0 becomes 6.0; NaN or infinity takes
        // the fallback.
        fireRadius = finiteOr(buffer.readFloat(), 1.45F, 0.2F, 6.0F);
        blastRadius = finiteOr(buffer.readFloat(), 3.0F, 0.5F, 12.0F);
        float drop = buffer.readFloat();
        groundDrop = Float.isFinite(drop) && drop >= 0.0F && drop <= MAX_GROUND_DROP ? drop : -1.0F;
        // duration is held to 1..200 and age to 0 or more, whatever the sender wrote.
        duration = MathHelper.func_76125_a(buffer.func_150792_a(), 1, 200);
        visualSeed = buffer.readInt();
        field_70173_aa = Math.max(0, buffer.func_150792_a());
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Explosive tag blast spawn data");
    }

    private static float finiteOr(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? MathHelper.func_76131_a(value, min, max) : fallback;
    }
}
