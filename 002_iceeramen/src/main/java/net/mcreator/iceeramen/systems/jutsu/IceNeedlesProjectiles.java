/*
 * Registers the ice needles entity type and defines the arrow-based projectile that carries the
 * needles. ICE_NEEDLES is built once when the class loads, and IceNeedlesCastHelper refuses to
 * spawn while it is null. Each hit records whether damage landed and passes that flag to
 * IceNeedlesCastHelper.applyHit. Each tick runs the lifecycle check, the arrow physics and the
 * helper's tick, then removes the needle once it is stuck in a block. A rift can also redirect it
 * through KamuiRiftRelocatable.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class IceNeedlesProjectiles {

	public static final EntityType<IceNeedlesProjectile> ICE_NEEDLES = register();

	private IceNeedlesProjectiles() {}

	@SuppressWarnings("unchecked")
	private static EntityType<IceNeedlesProjectile> register() {
		// Builds a 0.5 by 0.5 misc entity tracked within 64 blocks and updated every 2 ticks. The
		// custom client factory lets the client build the entity from the Forge spawn packet.
		return (EntityType<IceNeedlesProjectile>) (EntityType<?>) EntityType.Builder
				.<IceNeedlesProjectile>func_220322_a((IceNeedlesProjectile::new), EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(IceNeedlesProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_ice_needles").setRegistryName("projectile_ice_needles");
	}

	public static class IceNeedlesProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {

		/**
		 * Set to true only when the arrow hit callback runs during the current entity hit, and
		 * reset at the start of each hit.
		 */
		private transient boolean directDamageLanded;

		/**
		 * Client-side constructor used by the custom client factory; it ignores the packet
		 * contents and always uses ICE_NEEDLES.
		 */
		public IceNeedlesProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(ICE_NEEDLES, world);
		}

		public IceNeedlesProjectile(EntityType<? extends IceNeedlesProjectile> type, World world) {
			super(type, world);
		}

		public IceNeedlesProjectile(EntityType<? extends IceNeedlesProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
		}

		public IceNeedlesProjectile(EntityType<? extends IceNeedlesProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		/**
		 * Uses the Forge spawning packet, which is what routes client creation through the custom
		 * client factory.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		/**
		 * An empty stack means there is nothing for a player to pick up.
		 */
		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * Marks that damage landed before the base handling runs. It then lowers the target's
		 * stuck-arrow count by one to offset the increase a normal arrow hit makes.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			directDamageLanded = true;
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// Cleared before the base hit so a value from an earlier hit cannot reach applyHit.
			directDamageLanded = false;
			super.func_213868_a(entityRayTraceResult);
			IceNeedlesCastHelper.applyHit(entityRayTraceResult.func_216348_a(), directDamageLanded);
		}

		@Override
		public boolean isKamuiRiftable() {
			return !field_70128_L && !field_70254_i;
		}

		/**
		 * Refuses to move a needle stuck in the ground. Otherwise it resets the age, so the
		 * 100-tick lifetime starts again, and sets the motion to the direction scaled by speed.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			if (field_70254_i)
				return false;
			field_70173_aa = 0;
			func_213317_d(direction.func_186678_a(speed));
			return true;
		}

		/**
		 * Stops right away when the lifecycle check removed the entity. A needle that lands in a
		 * block is removed at the end of the same tick, so needles never stay stuck in terrain.
		 */
		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			IceNeedlesCastHelper.tickProjectile(this);
			if (field_70254_i)
				this.func_70106_y();
		}
	}
}
