/*
 * Registers the Shackling Stakes arrow entity type and defines its projectile. Every constructor
 * sets pickup to DISALLOWED. Each tick the projectile asks
 * JutsuProjectileLifecycle.removeIfInvalid, and only when that returns false runs the arrow tick
 * followed by UchihaJutsuCastHelper's stake rules. removeHuntAware ends the stake while keeping
 * ClanMissionSystem's hunt registry in step.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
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

/**
 * Entity type and arrow-based projectile of Itachi's Shackling Stakes.
 */
public final class ShacklingStakesProjectiles {
	/**
	 * Built at class initialization; the packet constructor below reads it, so it must be set
	 * before a client spawns a stake.
	 */
	public static final EntityType<ShacklingStakesProjectile> SHACKLING_STAKES = registerShacklingStakes();

	private ShacklingStakesProjectiles() {
	}

	@SuppressWarnings("unchecked")
	private static EntityType<ShacklingStakesProjectile> registerShacklingStakes() {
		// The double cast through a wildcard narrows the builder's raw result to the stake's
		// entity type; the unchecked warning is suppressed on the method.
		return (EntityType<ShacklingStakesProjectile>) (EntityType<?>) EntityType.Builder
				.func_220322_a(ShacklingStakesProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(ShacklingStakesProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_shackling_stakes").setRegistryName("projectile_shackling_stakes");
	}

	/** A gravity-free stake that nobody picks up; its per-tick rules live in UchihaJutsuCastHelper. */
	public static class ShacklingStakesProjectile extends AbstractArrowEntity {
		/**
		 * The packet's contents are not read; type comes from SHACKLING_STAKES.
		 */
		public ShacklingStakesProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(SHACKLING_STAKES, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public ShacklingStakesProjectile(EntityType<? extends ShacklingStakesProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public ShacklingStakesProjectile(EntityType<? extends ShacklingStakesProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		/**
		 * Forge's spawning packet makes the client use the custom client factory.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_70071_h_() {
			// A true result ends the tick before either the parent tick or the Uchiha stake rules
			// run.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// The stake rules run after the parent tick, so they see that tick's updated state.
			UchihaJutsuCastHelper.tickShacklingStakesProjectile(this);
		}

		/** Drops the hunt registration before the stake is removed. */
		void removeHuntAware() {
			// The registry is touched only when field_72995_K is false and the stake is registered
			// for a hunt; func_70106_y still runs in every case.
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)) {
				ClanMissionSystem.unregisterHuntJutsuEntity(this);
			}
			this.func_70106_y();
		}
	}
}
