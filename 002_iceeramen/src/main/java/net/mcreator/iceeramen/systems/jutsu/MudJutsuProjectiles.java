/*
 * Defines and registers two arrow-based jutsu projectiles, a bedrock coffin and a mudslide, and
 * hands their per-tick behaviour and hit effects to MudJutsuCastHelper. Each tick first asks
 * JutsuProjectileLifecycle whether the projectile should be removed, then runs the arrow physics,
 * then the jutsu's own tick. On a server, once the projectile is stuck in the ground it is
 * removed. The coffin's entity hit first goes through YamatoWoodClonePassiveSystem, which can
 * block, defend against or consume the hit before any impact effect runs.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class MudJutsuProjectiles {
	/**
	 * Both types are built while the class initializes, so the spawn-packet constructors that pass
	 * BEDROCK_COFFIN or MUDSLIDE only work after these fields are set.
	 */
	public static final EntityType<BedrockCoffinProjectile> BEDROCK_COFFIN = registerBedrockCoffin();
	public static final EntityType<MudslideProjectile> MUDSLIDE = registerMudslide();

	private MudJutsuProjectiles() {
	}

	private static EntityType<BedrockCoffinProjectile> registerBedrockCoffin() {
		// Registers a 0.5 by 0.5 MISC entity that clients track within 64 blocks, updating every 3
		// ticks with velocity. The custom client factory builds the client copy from the Forge
		// spawn packet.
		return (EntityType) EntityType.Builder
				.<BedrockCoffinProjectile>func_220322_a(BedrockCoffinProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(BedrockCoffinProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_bedrock_coffin").setRegistryName("projectile_bedrock_coffin");
	}

	private static EntityType<MudslideProjectile> registerMudslide() {
		return (EntityType) EntityType.Builder
				.<MudslideProjectile>func_220322_a(MudslideProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(MudslideProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_mudslide").setRegistryName("projectile_mudslide");
	}

	public static class BedrockCoffinProjectile extends AbstractArrowEntity {
		/**
		 * Used by the client factory. The packet's contents are not read, so the client copy
		 * starts with default arrow state until tracking updates arrive.
		 */
		public BedrockCoffinProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(BEDROCK_COFFIN, world);
			// Every constructor sets this, so the projectile can never be picked up as an item.
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public BedrockCoffinProjectile(EntityType<? extends BedrockCoffinProjectile> type, World world) {
			super((EntityType) type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public BedrockCoffinProjectile(EntityType<? extends BedrockCoffinProjectile> type, double x, double y, double z,
				World world) {
			super((EntityType) type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public BedrockCoffinProjectile(EntityType<? extends BedrockCoffinProjectile> type, LivingEntity entity,
				World world) {
			super((EntityType) type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IPacket<?> func_213297_N() {
			// Sends Forge's spawn packet rather than the vanilla one, so the client side builds
			// the entity through the custom client factory registered above.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		/**
		 * Returns an empty stack, so a stuck projectile never yields an item.
		 */
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// The base arrow hit adds one to the target's stuck-arrow count. Taking one away
			// cancels that, so no arrow shows lodged in the target.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			LivingEntity directTarget = entityRayTraceResult.func_216348_a() instanceof LivingEntity
					? (LivingEntity) entityRayTraceResult.func_216348_a() : null;
			// Health and absorption are read before the base hit runs, so didLivingDamageLand can
			// compare them with the values after damage. If the hit entity is not living, both
			// stay 0 and the target is null.
			float healthBefore = directTarget == null ? 0F : directTarget.func_110143_aJ();
			float absorptionBefore = directTarget == null ? 0F : directTarget.func_110139_bj();
			YamatoWoodClonePassiveSystem.HardControlInterception interception =
					YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuProjectile(
							this, entityRayTraceResult.func_216348_a(), "mud_release", 80);
			// The base arrow damage is skipped whenever the interception consumes the control
			// attempt. Any other outcome goes on to normal arrow damage.
			if (!interception.consumesControlAttempt()) {
				super.func_213868_a(entityRayTraceResult);
			}
			// A blocked or defended hit removes the projectile with no coffin impact. Any other
			// outcome still reaches the impact call below, even when the base damage was skipped.
			if (interception == YamatoWoodClonePassiveSystem.HardControlInterception.BLOCKED
					|| interception == YamatoWoodClonePassiveSystem.HardControlInterception.DEFENDED) {
				this.func_70106_y();
				return;
			}
			MudJutsuCastHelper.applyBedrockCoffinEntityImpact(this, entityRayTraceResult.func_216348_a(),
					YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore, absorptionBefore, directTarget));
		}

		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// The block impact gets the exact hit coordinates, not the projectile's own position.
			MudJutsuCastHelper.applyBedrockCoffinBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a,
					blockRayTraceResult.func_216347_e().field_72448_b, blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			// Returns before the arrow physics runs, so an invalid projectile does not move or act
			// on the tick it is dropped.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			MudJutsuCastHelper.tickBedrockCoffinProjectile(this);
			// Only the server removes it. Removing it as soon as it is in the ground stops it
			// lingering like a stuck arrow.
			if (!this.field_70170_p.field_72995_K && this.field_70254_i)
				this.func_70106_y();
		}
	}

	public static class MudslideProjectile extends AbstractArrowEntity {
		public MudslideProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(MUDSLIDE, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public MudslideProjectile(EntityType<? extends MudslideProjectile> type, World world) {
			super((EntityType) type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public MudslideProjectile(EntityType<? extends MudslideProjectile> type, double x, double y, double z,
				World world) {
			super((EntityType) type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public MudslideProjectile(EntityType<? extends MudslideProjectile> type, LivingEntity entity, World world) {
			super((EntityType) type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			MudJutsuCastHelper.applyMudslideEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			MudJutsuCastHelper.applyMudslideBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a,
					blockRayTraceResult.func_216347_e().field_72448_b, blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// Skips the mudslide tick if the arrow update removed the projectile this tick.
			if (this.field_70128_L)
				return;
			MudJutsuCastHelper.tickMudslideProjectile(this);
			if (!this.field_70170_p.field_72995_K && this.field_70254_i)
				this.func_70106_y();
		}
	}
}
