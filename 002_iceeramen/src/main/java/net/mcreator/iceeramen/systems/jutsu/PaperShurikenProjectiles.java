/*
 * Builds the Paper Shuriken entity type and defines its arrow-based projectile class. The type is
 * created once by register() while the class is initialising and stored in PAPER_SHURIKEN, which
 * the cast helper checks before spawning. Each tick the projectile first checks
 * JutsuProjectileLifecycle, then runs the base arrow logic, then the helper's per-tick rules.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class PaperShurikenProjectiles {
	/**
	 * Set during static initialisation, so any class touching this field triggers the builder
	 * call.
	 */
	public static final EntityType<PaperShurikenProjectile> PAPER_SHURIKEN = register();

	private PaperShurikenProjectiles() {
	}

	private static EntityType<PaperShurikenProjectile> register() {
		// Tracking range 64 with updates every 3 ticks and a 0.5 by 0.5 box; the client factory
		// routes spawn packets to the packet constructor.
		return (EntityType<PaperShurikenProjectile>) (EntityType<?>) EntityType.Builder.<PaperShurikenProjectile>func_220322_a(PaperShurikenProjectile::new,
				EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(PaperShurikenProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_paper_shuriken")
				.setRegistryName("projectile_paper_shuriken");
	}

	public static class PaperShurikenProjectile extends AbstractArrowEntity {
		/**
		 * The packet is ignored; the type always comes from PAPER_SHURIKEN.
		 */
		public PaperShurikenProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(PAPER_SHURIKEN, world);
		}

		public PaperShurikenProjectile(EntityType<? extends PaperShurikenProjectile> type, World world) {
			super(type, world);
		}

		public PaperShurikenProjectile(EntityType<? extends PaperShurikenProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public PaperShurikenProjectile(EntityType<? extends PaperShurikenProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawning packet is required for the custom client factory above to receive
			// this entity on the client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// No item stack is tied to this projectile, for rendering or pickup.
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Reverse the stuck-arrow count the base hit handling adds
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_70071_h_() {
			// An invalid projectile is dropped before the base tick runs, so nothing else happens
			// that tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}

			super.func_70071_h_();
			PaperShurikenCastHelper.tickProjectile(this);

			// Once field_70254_i is set after the base tick, the shuriken is removed instead of
			// remaining in the world.
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}

	}
}
