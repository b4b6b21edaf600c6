/*
 * A small hitbox entity that stands for one Perfect Susanoo body part and belongs to a
 * SusanooPilotEntity. The pilot places it with updateBounds and hides it with deactivate. It takes
 * hits only while placed, alive and reported active by the pilot, and passes damage to the pilot's
 * attackBodyPartFrom. It saves no data, cannot be pushed, and counts itself and its pilot as the
 * same entity.
 */
package net.mcreator.iceeramen.entity;

import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooHitboxLayout;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.entity.PartEntity;

public final class SusanooBodyPartEntity extends PartEntity<SusanooPilotEntity> {
    private static final EntitySize SIZE = EntitySize.func_220314_b(0.25F, 0.25F);

    private final PerfectSusanooHitboxLayout.Part bodyPart;
    private boolean initialized;

    SusanooBodyPartEntity(SusanooPilotEntity parent, PerfectSusanooHitboxLayout.Part bodyPart) {
        super(parent);
        this.bodyPart = bodyPart;
        this.field_70145_X = true;
    }

    public PerfectSusanooHitboxLayout.Part getBodyPart() {
        return this.bodyPart;
    }

    /**
     * Clearing the flag stops hits and makes the next updateBounds snap; the box shrinks to a
     * zero-size point at the pilot's position.
     */
    void deactivate() {
        this.initialized = false;
        this.func_174826_a(new AxisAlignedBB(this.getParent().func_213303_ch(), this.getParent().func_213303_ch()));
    }

    void updateBounds(AxisAlignedBB bounds) {
        double wasX = this.func_226277_ct_();
        double wasY = this.func_226278_cu_();
        double wasZ = this.func_226281_cx_();
        // The part stands at the bottom centre of the box: bounds spanning x 2..4 and z 0..2 with
        // minY 5 put it at (3, 5, 1).
        this.func_70107_b((bounds.field_72340_a + bounds.field_72336_d) * 0.5, bounds.field_72338_b,
                (bounds.field_72339_c + bounds.field_72334_f) * 0.5);
        // Snaps on first placement or after a jump of more than 64 blocks (distance squared above
        // 4096). The previous-tick positions then equal the new position, so nothing draws in
        // between; otherwise they keep the old position and motion blends smoothly.
        boolean snap = !this.initialized || this.func_70092_e(wasX, wasY, wasZ) > 64.0 * 64.0;
        this.field_70169_q = this.field_70142_S = snap ? this.func_226277_ct_() : wasX;
        this.field_70167_r = this.field_70137_T = snap ? this.func_226278_cu_() : wasY;
        this.field_70166_s = this.field_70136_U = snap ? this.func_226281_cx_() : wasZ;
        // Set after the position because moving rebuilds the box from the fixed 0.25 size, which
        // would overwrite the requested bounds.
        this.func_174826_a(bounds);
        this.initialized = true;
    }

    @Override
    protected void func_70088_a() {
    }

    @Override
    protected void func_70037_a(CompoundNBT tag) {
    }

    @Override
    protected void func_213281_b(CompoundNBT tag) {
    }

    @Override
    public EntitySize func_213305_a(Pose pose) {
        return SIZE;
    }

    @Override
    public boolean func_70104_M() {
        return false;
    }

    @Override
    public boolean func_241845_aY() {
        return false;
    }

    @Override
    public boolean func_241849_j(Entity entity) {
        return false;
    }

    @Override
    public void func_70108_f(Entity entity) {
    }

    @Override
    public boolean func_70067_L() {
        return this.initialized && !this.field_70128_L && this.getParent().isBodyPartActive(this);
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Hit checks and invulnerability are tested before the pilot is asked, so a rejected hit
        // never reaches the pilot's damage logic.
        return this.func_70067_L()
                && !this.func_180431_b(source)
                && this.getParent().attackBodyPartFrom(this, source, amount);
    }

    @Override
    public boolean func_70028_i(Entity entity) {
        return this == entity || this.getParent() == entity;
    }
}
