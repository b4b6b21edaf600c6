/*
 * Implements a blast visual entity that the server positions and configures through
 * configureBlast, then spawns. Caster id, style, radius, ground drop, seed and current age travel
 * once in the custom spawn data, and the client rebuilds the duration from the style. The entity
 * does not move, collide, push or take damage, and it is not persisted: the server removes it once
 * its age passes the style's duration, and a loaded one removes itself at once.
 * ExplosionBlastTimeline supplies the per-style duration, fire radius, maximum ground drop and
 * render distance.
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
import net.minecraftforge.fml.network.NetworkHooks;

public final class ExplosionBlastEntity extends Entity implements
        IEntityAdditionalSpawnData, NpcEncounterPrivacy.FollowsCasterPrivacy,
        JutsuCollisionTransparent {
    /**
     * Synced caster entity id, registered with -1 meaning no caster.
     */
    private static final DataParameter<Integer> CASTER_ID =
            EntityDataManager.func_187226_a(ExplosionBlastEntity.class,
                    DataSerializers.field_187192_b);
    /**
     * Upper clamp for blastRadius on both the server and the client; the lower clamp is 0.5.
     */
    static final float MAX_BLAST_RADIUS = 24.0F;

    /**
     * Server-side fallbacks for privacyCaster when the synced id no longer resolves; neither is
     * sent to the client.
     */
    @Nullable private UUID casterUuid;
    @Nullable private Entity cachedCaster;
    private ExplosionBlastProfile.Style style =
            ExplosionBlastProfile.Style.C1_SPIDER;
    private float blastRadius = 2.5F;
    /**
     * -1 marks a blast that is not grounded; isGrounded tests for zero or above.
     */
    private float groundDrop = -1.0F;
    private int duration = ExplosionBlastTimeline.durationTicks(
            ExplosionBlastProfile.Style.C1_SPIDER);
    private int visualSeed;
    private boolean impactSeen;
    /**
     * Lets the client rewind its age to zero at most once, even if the impact is never seen.
     */
    private boolean impactHeld;

    public ExplosionBlastEntity(EntityType<? extends ExplosionBlastEntity> type,
            World world) {
        super((EntityType) type, world);
        // No clipping, no gravity, and rendering not skipped by frustum checks.
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70158_ak = true;
    }

    /**
     * Must run before the entity is added to the world, because writeSpawnData sends these fields
     * only once. The radius is clamped, so 30 becomes 24 and 0.1 becomes 0.5; a null caster leaves
     * CASTER_ID at -1.
     */
    void configureBlast(@Nullable LivingEntity caster, Vector3d center,
            ExplosionBlastProfile profile, float groundDrop, int seed) {
        this.style = profile.style;
        this.blastRadius = (float) MathHelper.func_151237_a(profile.radius,
                0.5D, MAX_BLAST_RADIUS);
        this.groundDrop = normalizeGroundDrop(this.style, groundDrop);
        this.duration = ExplosionBlastTimeline.durationTicks(this.style);
        this.visualSeed = seed;
        if (caster != null) {
            this.casterUuid = caster.func_110124_au();
            this.cachedCaster = caster;
            this.field_70180_af.func_187227_b(CASTER_ID, caster.func_145782_y());
        }
        this.func_70107_b(center.field_72450_a, center.field_72448_b,
                center.field_72449_c);
    }

    /**
     * Keeps the drop only if it is finite, within 0 and the style's maximum, and that maximum is
     * positive; with a maximum of 3, a drop of 2 stays 2, while 4 or NaN becomes -1.
     */
    static float normalizeGroundDrop(
            ExplosionBlastProfile.Style style, float drop) {
        float max = ExplosionBlastTimeline.maxGroundDrop(style);
        return Float.isFinite(drop) && drop >= 0.0F && drop <= max && max > 0.0F
                ? drop : -1.0F;
    }

    @Override
    protected void func_70088_a() {
        this.field_70180_af.func_187214_a(CASTER_ID, -1);
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Motion is zeroed every tick so the blast stays where it was placed.
        this.func_213317_d(Vector3d.field_186680_a);
        if (this.field_70170_p.field_72995_K) {
            // On the client, rewind once to frame zero if the impact has not
            // been seen yet.
            if (this.field_70173_aa == 1 && !this.impactSeen && !this.impactHeld) {
                this.impactHeld = true;
                this.field_70173_aa = 0;
            }
        } else if (this.field_70173_aa > this.duration) {
            this.func_70106_y();
        }
    }

    public void markImpactSeen() {
        this.impactSeen = true;
    }

    public int getCasterEntityId() {
        return this.field_70180_af.func_187225_a(CASTER_ID);
    }

    public ExplosionBlastProfile.Style getStyle() { return this.style; }

    public float getFireRadius() {
        return ExplosionBlastTimeline.fireRadius(this.style);
    }

    public float getBlastRadius() { return this.blastRadius; }

    public float getGroundDrop() { return this.groundDrop; }

    public boolean isGrounded() { return this.groundDrop >= 0.0F; }

    public int getDurationTicks() { return this.duration; }

    public int getVisualSeed() { return this.visualSeed; }

    @Override
    @Nullable
    public Entity privacyCaster() {
        Entity caster = this.field_70170_p.func_73045_a(
                this.field_70180_af.func_187225_a(CASTER_ID));
        if (caster == null && this.casterUuid != null
                && this.field_70170_p instanceof ServerWorld) {
            caster = ((ServerWorld) this.field_70170_p)
                    .func_217461_a(this.casterUuid);
        }
        if (caster == null) caster = this.cachedCaster;
        return caster instanceof ShinobiNpcEntity.CustomEntity
                ? caster : null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean func_70067_L() { return false; }

    @Override
    public boolean func_70104_M() { return false; }

    @Override
    public boolean func_70112_a(double distance) {
        // Compares squared values: a reach of 64 accepts squared distances below 4096.
        double reach = ExplosionBlastTimeline.renderDistance(this.style);
        return distance < reach * reach;
    }

    @Override
    public AxisAlignedBB func_184177_bl() {
        // Radius 10 with fire radius 2 gives max(12, 6.4) + 2 = 14, so the render box grows by 14
        // horizontally and 30.8 vertically on each side.
        double reach = Math.max(this.blastRadius * 1.2D,
                this.getFireRadius() * 3.2D) + 2.0D;
        return this.func_174813_aQ().func_72314_b(reach, reach * 2.2D, reach);
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        return false;
    }

    @Override
    protected void func_70037_a(CompoundNBT compound) {
        // Blasts are never restored from save data.
        this.func_70106_y();
    }

    @Override
    protected void func_213281_b(CompoundNBT compound) {
        // Nothing is saved.
    }

    @Override
    public IPacket<?> func_213297_N() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(PacketBuffer buffer) {
        // The field order and encoding here must match readSpawnData exactly: varint id, varint
        // style ordinal, float radius, float drop, int seed, varint age.
        buffer.func_150787_b(this.field_70180_af.func_187225_a(CASTER_ID));
        buffer.func_150787_b(this.style.ordinal());
        buffer.writeFloat(this.blastRadius);
        buffer.writeFloat(this.groundDrop);
        buffer.writeInt(this.visualSeed);
        buffer.func_150787_b(this.field_70173_aa);
    }

    @Override
    public void readSpawnData(PacketBuffer buffer) {
        // Rejects a missing payload before any field is read.
        StrictPacketValidator.requirePayload(buffer, "Explosion Release blast spawn data");
        this.field_70180_af.func_187227_b(CASTER_ID, buffer.func_150792_a());
        int ordinal = buffer.func_150792_a();
        // Only ordinals 0 through 7 are accepted.
        if (ordinal < 0 || ordinal >= 8) {
            throw new IllegalArgumentException("Unknown Explosion Release blast style: " + ordinal);
        }
        this.style = ExplosionBlastTimeline.style(ordinal);
        float receivedRadius = buffer.readFloat();
        // A non-finite radius falls back to 2.5; a finite one gets the same clamp as
        // configureBlast.
        this.blastRadius = Float.isFinite(receivedRadius)
                ? MathHelper.func_76131_a(receivedRadius, 0.5F, MAX_BLAST_RADIUS)
                : 2.5F;
        this.groundDrop = normalizeGroundDrop(this.style, buffer.readFloat());
        // Duration is derived from the style locally and is not sent.
        this.duration = ExplosionBlastTimeline.durationTicks(this.style);
        this.visualSeed = buffer.readInt();
        // Age is clamped to 0 through duration + 1, so a received age of 100 with a duration of 40
        // becomes 41.
        this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(),
                0, this.duration + 1);
        // Leftover bytes after the last field make the packet invalid.
        StrictPacketValidator.requireNoTrailingBytes(buffer, "Explosion Release blast spawn data");
    }
}
