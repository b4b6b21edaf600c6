/*
 * Defines and registers a native arrow entity that carries the Rending Slash, with a render size
 * of 0.5 by 0.5, a tracking range of 64 and updates every 3 ticks. The projectile keeps one synced
 * boolean, which marks whether a jutsu cast produced it; the flag is written to and read from the
 * entity's saved data. Each tick first asks JutsuProjectileLifecycle whether to drop the
 * projectile, then runs the vanilla arrow tick, then hands the projectile to
 * RendingSlashCastHelper. A hit takes back the stuck-arrow count, and landing in a block removes
 * the projectile.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Rending Slash rides a native arrow.
 * The arrow intentionally has no item to render.
 */
public final class RendingSlashProjectiles {
	/**
	 * Built once when the class loads, and both spawn constructors pass this type to the arrow
	 * superclass.
	 */
	public static final EntityType<RendingSlashProjectile> RENDING_SLASH = register();

	private RendingSlashProjectiles() {
	}

	private static EntityType<RendingSlashProjectile> register() {
		return (EntityType<RendingSlashProjectile>) EntityType.Builder.<RendingSlashProjectile>func_220322_a(RendingSlashProjectile::new,
				EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(RendingSlashProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_rending_slash").setRegistryName("projectile_rending_slash");
	}

	public static class RendingSlashProjectile extends AbstractArrowEntity {
		/**
		 * Given its default of false in func_70088_a, which must happen before the setter or
		 * getter can touch this key.
		 */
		private static final DataParameter<Boolean> JUTSU_CAST_SOURCE = EntityDataManager.func_187226_a(
				RendingSlashProjectile.class, DataSerializers.field_187198_h);

		private static final String NBT_JUTSU_CAST_SOURCE = "RendingSlashJutsuCastSource";

		/**
		 * The packet contents are not read here; NetworkHooks carries position and motion in the
		 * standard spawn packet.
		 */
		public RendingSlashProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(RENDING_SLASH, world);
		}

		public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type, World world) {
			super(type, world);
		}

		public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type, double x,
				double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type,
				LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(JUTSU_CAST_SOURCE, false);
		}

		public void setJutsuCastSource(boolean jutsuCastSource) {
			this.field_70180_af.func_187227_b(JUTSU_CAST_SOURCE, jutsuCastSource);
		}

		public boolean hasJutsuCastSource() {
			return this.field_70180_af.func_187225_a(JUTSU_CAST_SOURCE);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a(NBT_JUTSU_CAST_SOURCE, hasJutsuCastSource());
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// A compound without the key loads the flag as false instead of reading a missing
			// value.
			setJutsuCastSource(compound.func_74764_b(NBT_JUTSU_CAST_SOURCE)
					&& compound.func_74767_n(NBT_JUTSU_CAST_SOURCE));
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override protected ItemStack func_184550_j() { return ItemStack.field_190927_a; }

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Take back the stuck-arrow count the hit added; the slash leaves no arrow behind.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override public void func_70071_h_() {
			// An invalid projectile leaves before the vanilla tick, so it neither moves nor hits
			// on that tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) return;
			super.func_70071_h_();
			// Runs after the vanilla movement and hit checks, so the helper sees this tick's
			// position.
			RendingSlashCastHelper.tickProjectile(this);
			// Once stuck in a block, the slash is removed at the end of that same tick instead of
			// lying there as an arrow.
			if (this.field_70254_i) func_70106_y();
		}
	}
}
