/*
 * A hitbox part that belongs to a Demonic Ice Mirrors entity and forwards damage to it. The parent
 * sizes and places each part through setPartBounds. The part only takes hits while the parent is
 * alive with mirror health above zero, is never pushed, and stores no data of its own.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.entity.PartEntity;

public final class DemonicIceMirrorPartEntity extends PartEntity<IceJutsuEntities.DemonicIceMirrorsEntity> {
    private static final EntitySize CONTROLLER_SIZE = EntitySize.func_220314_b(0.25F, 0.25F);

    private final String partName;
    private boolean boundsInitialized;

    DemonicIceMirrorPartEntity(IceJutsuEntities.DemonicIceMirrorsEntity parent, String partName) {
        super(parent);
        // A blank or null name is rejected; getPartName returns the stored name.
        if (partName == null || partName.trim().isEmpty()) {
            throw new IllegalArgumentException("Demonic Ice Mirror part requires a name.");
        }
        this.partName = partName;
        // Sets the size from CONTROLLER_SIZE before any bounds are set.
        this.func_213323_x_();
    }

    /**
     * Bounds must be non-null with positive size on all three axes. The part sits at the bottom
     * center of the box: x 0..2, y 5..7, z 1..3 place it at (1, 5, 2).
     */
    void setPartBounds(AxisAlignedBB bounds) {
        if (bounds == null || bounds.func_216364_b() <= 0.0D || bounds.func_216360_c() <= 0.0D
                || bounds.func_216362_d() <= 0.0D) {
            throw new IllegalArgumentException("Demonic Ice Mirror part requires positive bounds.");
        }

        double nextX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
        double nextY = bounds.field_72338_b;
        double nextZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
        // The first call places the part directly. Later calls store the old position as the
        // previous and last-tick positions, so movement is interpolated from the old spot to the
        // new one.
        if (!this.boundsInitialized) {
            this.func_226286_f_(nextX, nextY, nextZ);
            this.boundsInitialized = true;
        } else {
            double previousX = this.func_226277_ct_();
            double previousY = this.func_226278_cu_();
            double previousZ = this.func_226281_cx_();
            this.func_70107_b(nextX, nextY, nextZ);
            this.field_70169_q = previousX;
            this.field_70167_r = previousY;
            this.field_70166_s = previousZ;
            this.field_70142_S = previousX;
            this.field_70137_T = previousY;
            this.field_70136_U = previousZ;
        }
        // The box is applied last so the caller's bounds replace the box setPosition builds from
        // the fixed 0.25 size.
        this.func_174826_a(bounds);
    }

    protected void func_70088_a() {
    }

    protected void func_70037_a(CompoundNBT compound) {
    }

    protected void func_213281_b(CompoundNBT compound) {
    }

    public EntitySize func_213305_a(Pose poseIn) {
        return CONTROLLER_SIZE;
    }

    @Override
    public boolean func_70067_L() {
        return ((IceJutsuEntities.DemonicIceMirrorsEntity) this.getParent()).func_70089_S()
                && ((IceJutsuEntities.DemonicIceMirrorsEntity) this.getParent()).getMirrorHealth() > 0.0F;
    }

    public boolean func_70104_M() {
        return false;
    }

    public void func_70108_f(Entity entity) {
    }

    /**
     * Sources the part is invulnerable to are refused here; all other damage goes to the parent
     * with this part passed along.
     */
    @Override
    public boolean func_70097_a(DamageSource source, float damage) {
        return this.func_180431_b(source)
                ? false
                : ((IceJutsuEntities.DemonicIceMirrorsEntity) this.getParent()).attackEntityPartFrom(this, source,
                damage);
    }

    /**
     * Treats the parent as the same entity as this part.
     */
    public boolean func_70028_i(Entity entity) {
        return this == entity || this.getParent() == entity;
    }

    public String getPartName() {
        return this.partName;
    }

}
