/*
 * An invisible, non-pushing hitbox piece of a larger body entity, moved each update to a box
 * supplied by the parent. Hits on it are forwarded to the parent while it is positioned and the
 * parent is interactive. Nothing is saved or synced, and the parent, the piece itself and the
 * parent's owner are all treated as the same entity.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.entity.PartEntity;

public final class FullTailedBeastPartEntity extends PartEntity<FullTailedBeastBodyEntity> {

    private final int index;
    private boolean positioned;

    FullTailedBeastPartEntity(FullTailedBeastBodyEntity parent, int index) {
        super(parent);
        this.index = index;
        this.field_70145_X = true;
    }

    /**
     * A null box hides the piece. Otherwise it stands at the box's horizontal centre and floor and
     * takes the box as its bounds.
     */
    void update(AxisAlignedBB box) {
        if (box == null) {
            deactivate();
            return;
        }

        double oldX = func_226277_ct_();
        double oldY = func_226278_cu_();
        double oldZ = func_226281_cx_();
        func_70107_b(box.func_189972_c().field_72450_a, box.field_72338_b, box.func_189972_c().field_72449_c);
        // Large jumps snap the previous position instead of interpolating
        boolean teleported = !positioned || func_70092_e(oldX, oldY, oldZ) > 4096.0D;
        // Previous and last-tick positions keep the old spot for smooth rendering, but on first
        // placement or a jump past the distance limit they match the new spot so nothing is drawn
        // sweeping across the gap.
        field_70169_q = field_70142_S = teleported ? func_226277_ct_() : oldX;
        field_70167_r = field_70137_T = teleported ? func_226278_cu_() : oldY;
        field_70166_s = field_70136_U = teleported ? func_226281_cx_() : oldZ;
        func_174826_a(box);
        positioned = true;
    }

    void deactivate() {
        positioned = false;
        // Collapses the bounds to a point at the parent's position and clears positioned, so the
        // collision check below fails until the next update.
        func_174826_a(new AxisAlignedBB(getParent().func_213303_ch(), getParent().func_213303_ch()));
    }

    public int index() {
        return index;
    }

    @Override
    public boolean func_70067_L() {
        return positioned && !field_70128_L && getParent().interactive();
    }

    public boolean func_70104_M() {
        return false;
    }

    public boolean func_241845_aY() {
        return false;
    }

    public boolean func_241849_j(Entity entity) {
        return false;
    }

    public void func_70108_f(Entity entity) {
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Damage is only accepted when the collision check passes; the parent decides the outcome.
        return func_70067_L() && getParent().forwardDamage(this, source, amount);
    }

    public boolean func_70028_i(Entity entity) {
        return this == entity || getParent() == entity || getParent().getOwnerPlayer() == entity;
    }

    public EntitySize func_213305_a(Pose pose) {
        return EntitySize.func_220314_b(0.1F, 0.1F);
    }

    protected void func_70088_a() {
    }

    protected void func_70037_a(CompoundNBT tag) {
    }

    protected void func_213281_b(CompoundNBT tag) {
    }
}
