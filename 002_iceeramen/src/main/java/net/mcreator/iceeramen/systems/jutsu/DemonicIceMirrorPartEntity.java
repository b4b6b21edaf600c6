/*
 * A small named sub-entity of a demonic ice mirror. Its box is placed explicitly by the parent,
 * and damage dealt to it is passed on to the parent. It keeps no synced or saved data, cannot be
 * pushed, and can be picked only while the parent is alive with positive mirror health.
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
	/**
	 * The size reported for every pose; the real collision box comes from setPartBounds.
	 */
	private static final EntitySize CONTROLLER_SIZE = EntitySize.func_220314_b(0.25F, 0.25F);

	private final String partName;
	private boolean boundsInitialized;

	DemonicIceMirrorPartEntity(IceJutsuEntities.DemonicIceMirrorsEntity parent, String name) {
		super(parent);
		// Blank names are rejected as well as null.
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("Demonic Ice Mirror part requires a name.");
		}
		this.partName = name;
		func_213323_x_();
	}

	/**
	 * Requires positive extent on all three axes. The position becomes the bottom center of the
	 * box: x 0..2, y 5..6, z 1..3 gives (1, 5, 2). The first call places the part outright. Later
	 * calls move it and store the old position in both sets of previous-position fields.
	 */
	void setPartBounds(AxisAlignedBB bounds) {
		if (bounds == null || bounds.func_216364_b() <= 0.0D || bounds.func_216360_c() <= 0.0D
				|| bounds.func_216362_d() <= 0.0D) {
			throw new IllegalArgumentException("Demonic Ice Mirror part requires positive bounds.");
		}
		double nextX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double nextY = bounds.field_72338_b;
		double nextZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		if (!boundsInitialized) {
			func_226286_f_(nextX, nextY, nextZ);
			boundsInitialized = true;
		} else {
			double previousX = func_226277_ct_();
			double previousY = func_226278_cu_();
			double previousZ = func_226281_cx_();
			func_70107_b(nextX, nextY, nextZ);
			this.field_70169_q = previousX;
			this.field_70167_r = previousY;
			this.field_70166_s = previousZ;
			this.field_70142_S = previousX;
			this.field_70137_T = previousY;
			this.field_70136_U = previousZ;
		}
		// The box is set last, because moving the entity rebuilds its box from the fixed 0.25
		// size.
		func_174826_a(bounds);
	}

	@Override
	protected void func_70088_a() {
	}

	@Override
	protected void func_70037_a(CompoundNBT nbt) {
	}

	@Override
	protected void func_213281_b(CompoundNBT nbt) {
	}

	@Override
	public EntitySize func_213305_a(Pose poseIn) {
		return CONTROLLER_SIZE;
	}

	@Override
	public boolean func_70067_L() {
		return getParent().func_70089_S() && getParent().getMirrorHealth() > 0.0F;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entityIn) {
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Sources the part is invulnerable to stop here and never reach the parent.
		if (this.func_180431_b(source)) {
			return false;
		}
		return getParent().attackEntityPartFrom(this, source, amount);
	}

	@Override
	public boolean func_70028_i(Entity entityIn) {
		// Part and parent count as the same entity in equality checks.
		return this == entityIn || getParent() == entityIn;
	}

	public String getPartName() {
		return partName;
	}
}
