/*
 * A collision and damage part that belongs to a Wood Locking Wall entity; the wall places it
 * through setPartBounds. Its name comes from WoodLockingWallGeometry, either as a floor sector or
 * as a band and sector. The part saves nothing and cannot be pushed. It collides only while its
 * parent allows it, and it forwards the damage it accepts to the parent along with itself, so the
 * wall learns which part was hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.entity.PartEntity;

public final class WoodLockingWallPartEntity extends PartEntity<YamatoWoodLockingWallEntities.WoodLockingWallEntity> {
	private static final EntitySize CONTROLLER_SIZE = EntitySize.func_220314_b(.25f, .25f);
	private final int partIndex;
	private final String partName;
	private boolean boundsInitialized;

	WoodLockingWallPartEntity(YamatoWoodLockingWallEntities.WoodLockingWallEntity parent, int partIndex) {
		super(parent);
		this.partIndex = partIndex;
		int sector = WoodLockingWallGeometry.sectorForPart(partIndex);
		this.partName = WoodLockingWallGeometry.isFloorPart(partIndex)
				? "floor_sector_" + sector
				: "band_" + WoodLockingWallGeometry.bandForPart(partIndex) + "_sector_" + sector;
		func_213323_x_();
	}

	/**
	 * Bounds must have a positive size on all three axes, or an IllegalArgumentException is
	 * thrown. The entity sits at the bottom centre of the box: x and z at the midpoints and y at
	 * the bottom.
	 */
	void setPartBounds(AxisAlignedBB bounds) {
		if (bounds == null || bounds.func_216364_b() <= 0 || bounds.func_216360_c() <= 0
				|| bounds.func_216362_d() <= 0) {
			throw new IllegalArgumentException("Wood Locking Wall part requires positive bounds.");
		}
		double nextX = (bounds.field_72340_a + bounds.field_72336_d) * .5;
		double nextY = bounds.field_72338_b;
		double nextZ = (bounds.field_72339_c + bounds.field_72334_f) * .5;
		if (!boundsInitialized) {
			// The first placement has no earlier position, so it places the part directly with
			// nothing to interpolate from.
			func_226286_f_(nextX, nextY, nextZ);
			boundsInitialized = true;
		} else {
			// Keep the previous-position snapshots on the old position so the move interpolates.
			double lastX = func_226277_ct_();
			double lastY = func_226278_cu_();
			double lastZ = func_226281_cx_();
			func_70107_b(nextX, nextY, nextZ);
			field_70169_q = lastX;
			field_70167_r = lastY;
			field_70166_s = lastZ;
			field_70142_S = lastX;
			field_70137_T = lastY;
			field_70136_U = lastZ;
		}
		// The box is set after the move so that it matches the given bounds exactly rather than
		// the fixed entity size.
		func_174826_a(bounds);
	}

	@Override
	protected void func_70088_a() {}

	@Override
	protected void func_70037_a(CompoundNBT compound) {}

	@Override
	protected void func_213281_b(CompoundNBT compound) {}

	@Override
	public EntitySize func_213305_a(Pose poseIn) {
		// The size is a fixed small value; the real extent comes from setPartBounds.
		return CONTROLLER_SIZE;
	}

	@Override
	public boolean func_70067_L() {
		// Collision depends on the parent staying valid and on the wall enabling collision for
		// this particular part index.
		return getParent().func_70089_S() && getParent().isPartCollisionEnabled(partIndex);
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entityIn) {}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		if (func_180431_b(source)) return false;
		// Sources for which func_180431_b is true stop here; all others go to the parent with this
		// part attached.
		return getParent().attackEntityPartFrom(this, source, amount);
	}

	@Override
	public boolean func_70028_i(Entity entityIn) {
		// The parent counts as the same entity, so checks between a part and its own wall treat
		// the two as one.
		return this == entityIn || getParent() == entityIn;
	}

	public int getPartIndex() {
		return partIndex;
	}

	public String getPartName() {
		return partName;
	}
}
