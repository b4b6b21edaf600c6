/*
 * Hit-box part for an AnimalSummonEntity that the parent places by calling bounds with a box.
 * Damage, interaction and owner lookups are forwarded to that parent. It saves no NBT, is never
 * pushed and ignores collisions from others. It reports a fixed 0.1 size, so its real extent comes
 * from the box set in bounds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.entity.PartEntity;

public final class AnimalSummonPartEntity extends PartEntity<AnimalSummonEntity> {

	private static final EntitySize SIZE = EntitySize.func_220314_b(0.1F, 0.1F);
	private boolean positioned;

	AnimalSummonPartEntity(AnimalSummonEntity parent) {
		super(parent);
	}

	/**
	 * Places the part at the bottom centre of the box and sets the previous-position and last-tick
	 * fields to where it stood before the move, so movement interpolates from the old spot. On the
	 * first call there is no earlier spot, so the new position fills both, and the part appears in
	 * place instead of sliding from its initial coordinates.
	 */
	void bounds(AxisAlignedBB bounds) {
		Vector3d previous = func_213303_ch();
		Vector3d center = bounds.func_189972_c();
		func_70107_b(center.field_72450_a, bounds.field_72338_b, center.field_72449_c);
		if (!positioned)
			previous = func_213303_ch();
		positioned = true;
		field_70169_q = field_70142_S = previous.field_72450_a;
		field_70167_r = field_70137_T = previous.field_72448_b;
		field_70166_s = field_70136_U = previous.field_72449_c;
		func_174826_a(bounds);
	}

	@Override
	protected void func_70088_a() {
	}

	@Override
	protected void func_70037_a(CompoundNBT state) {
	}

	@Override
	protected void func_213281_b(CompoundNBT state) {
	}

	@Override
	public EntitySize func_213305_a(Pose pose) {
		return SIZE;
	}

	@Override
	public boolean func_70067_L() {
		// Collides only while the parent is not removed, not cloaked and is itself collidable.
		return !getParent().field_70128_L && !getParent().cloaked() && getParent().func_70067_L();
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity other) {
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Hits on the part are applied to the parent and the parent's result is returned.
		return getParent().func_70097_a(source, amount);
	}

	@Override
	public boolean func_70028_i(Entity other) {
		// The part and its parent count as the same entity here, so neither is treated as distinct
		// from the other.
		return other == this || other == getParent();
	}

	public UUID getOwnerUUID() {
		return getParent().ownerUuid();
	}

	public PlayerEntity getOwner() {
		return getParent().getOwner();
	}

	@Override
	public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
		return getParent().func_184230_a(player, hand);
	}
}
