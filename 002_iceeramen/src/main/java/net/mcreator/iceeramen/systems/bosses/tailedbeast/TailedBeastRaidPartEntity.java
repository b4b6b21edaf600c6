/*
 * Hitbox piece that the raid boss positions with update and clears with clear. While positioned
 * and the boss is alive, it is collidable and forwards attacks and player interactions to the
 * parent; otherwise it ignores both. It cannot be pushed, pushes nothing, and stores no synced
 * data or NBT.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.mcreator.iceeramen.systems.jutsu.SummonPartEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;

/** Hitbox part of a raid boss that routes damage and interaction to its parent. */
public final class TailedBeastRaidPartEntity extends SummonPartEntity<TailedBeastRaidEntity> {
	private final int route;
	TailedBeastRaidPartEntity(TailedBeastRaidEntity parent, int route) { super(parent); this.route = route; }
	void update(AxisAlignedBB box) { bounds(box); }
	void clear() { deactivate(); }
	public int route() { return route; }
	@Override public boolean func_70067_L() { return positioned() && getParent()
			.raidAlive(); }
	@Override public boolean func_70104_M() { return false; }
	@Override public void func_70108_f(Entity entity) { }
	@Override public boolean func_70097_a(DamageSource source, float amount) {
		// The parent decides whether the hit is accepted; attackPart receives this part, so the
		// parent can read its route.
		return func_70067_L() && getParent().attackPart(this, source, amount);
	}
	/**
	 * Counts the parent as the same entity, so equality checks treat the part and its boss as one.
	 */
	@Override public boolean func_70028_i(Entity entity) { return this == entity || getParent() == entity; }
	@Override public ActionResultType func_184230_a(PlayerEntity player, Hand hand) {
		return func_70067_L() ? getParent().func_184230_a(player, hand)
				: ActionResultType.PASS;
	}
	@Override protected void func_70088_a() { }
	@Override protected void func_70037_a(CompoundNBT tag) { }
	@Override protected void func_213281_b(CompoundNBT tag) { }
}
