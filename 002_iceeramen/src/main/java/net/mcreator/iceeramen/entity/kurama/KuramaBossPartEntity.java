/*
 * Models one named hitbox of the boss. It has a fixed size and a hit zone, forwards damage to its
 * parent, and saves and syncs no data of its own. Each part is tied to its parent at construction,
 * and the parent's attackEntityPartFrom receives the part itself so it can read the name and zone.
 */
package net.mcreator.iceeramen.entity.kurama;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraftforge.entity.PartEntity;

public final class KuramaBossPartEntity extends PartEntity<KuramaBossEntity> {
	private final String partName;
	private final KuramaBossEncounterRules.HitZone hitZone;
	private final EntitySize size;

	KuramaBossPartEntity(KuramaBossEntity parent, String partName, KuramaBossEncounterRules.HitZone hitZone, float width,
			float height) {
		super(parent);
		// Names that are null or only whitespace are rejected. A null zone falls back to TORSO
		// below.
		if (partName == null || partName.trim().isEmpty())
			throw new IllegalArgumentException("Kurama part requires a non-empty name.");
		this.partName = partName;
		this.hitZone = hitZone == null ? KuramaBossEncounterRules.HitZone.TORSO : hitZone;
		this.size = EntitySize.func_220314_b(width, height);
		this.func_213323_x_();
	}

	@Override
	protected void func_70088_a() {
	}

	@Override
	protected void func_70037_a(CompoundNBT compound) {
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
	}

	@Override
	public EntitySize func_213305_a(Pose poseIn) {
		return this.size;
	}

	@Override
	public boolean func_70067_L() {
		// A part is only pickable while its parent is.
		return this.getParent().func_70067_L();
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
		// Invulnerable sources are dropped here. Everything else goes to the parent, which decides
		// the result.
		return !this.func_180431_b(source) && this.getParent().attackEntityPartFrom(this, source, amount);
	}

	@Override
	public boolean func_70028_i(Entity entityIn) {
		// The parent counts as the same entity, so interactions between the part and its owner are
		// treated as self.
		return this == entityIn || this.getParent() == entityIn;
	}

	public String getPartName() {
		return this.partName;
	}

	public KuramaBossEncounterRules.HitZone getHitZone() {
		return this.hitZone;
	}
}
