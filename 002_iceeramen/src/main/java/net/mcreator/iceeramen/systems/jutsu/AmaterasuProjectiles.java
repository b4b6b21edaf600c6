/*
 * Builds three entity types when the class initialises, and defines the entities they spawn: an
 * arrow projectile with a synced colour, scale and seed, a non-colliding field entity that holds
 * an owner UUID and a seed, and a fireball projectile. Each entity's tick opens a
 * JutsuEffectContext scope and returns early if the current area is cancelled. Otherwise it runs
 * the superclass tick and hands the extra behaviour to AmaterasuArrowCastHelper or
 * AmaterasuFireballCastHelper. The arrow also sends its visual profile in the spawn packet, and
 * the receiving side checks it before applying it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class AmaterasuProjectiles {
	/**
	 * These are static fields set in declaration order when the class initialises. The packet
	 * constructors of each entity read them instead of a type taken from the packet.
	 */
	public static final EntityType<AmaterasuArrowProjectile> AMATERASU_ARROW = registerArrow();
	public static final EntityType<AmaterasuFireballProjectile> AMATERASU_FIREBALL = registerFireball();
	public static final EntityType<AmaterasuFieldEntity> AMATERASU_FIELD = registerField();

	private AmaterasuProjectiles() {
	}

	private static EntityType<AmaterasuArrowProjectile> registerArrow() {
		// The double cast through EntityType<?> returns the built type under its concrete generic.
		// The same string is used as the build id and as the registry name. Velocity updates are
		// on, the tracking range is 64, the update interval is 3, and the builder is given the
		// 0.5f pair.
		return (EntityType<AmaterasuArrowProjectile>) (EntityType<?>) EntityType.Builder.<AmaterasuArrowProjectile>func_220322_a(AmaterasuArrowProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(AmaterasuArrowProjectile::new)
				.func_220321_a(0.5f, 0.5f)
				.func_206830_a("projectile_amatersu_arrow")
				.setRegistryName("projectile_amatersu_arrow");
	}

	private static EntityType<AmaterasuFireballProjectile> registerFireball() {
		return (EntityType<AmaterasuFireballProjectile>) (EntityType<?>) EntityType.Builder.<AmaterasuFireballProjectile>func_220322_a(AmaterasuFireballProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(AmaterasuFireballProjectile::new)
				.func_220321_a(0.5f, 0.5f)
				.func_206830_a("projectile_amatersu_fireball")
				.setRegistryName("projectile_amatersu_fireball");
	}

	private static EntityType<AmaterasuFieldEntity> registerField() {
		// Differs from the two projectiles: velocity updates are off, the update interval is 10,
		// and the builder is given the 0.1f pair.
		return (EntityType<AmaterasuFieldEntity>) (EntityType<?>) EntityType.Builder.<AmaterasuFieldEntity>func_220322_a(AmaterasuFieldEntity::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(10)
				.setCustomClientFactory(AmaterasuFieldEntity::new)
				.func_220321_a(0.1f, 0.1f)
				.func_206830_a("susanoo_amaterasu_field")
				.setRegistryName("susanoo_amaterasu_field");
	}

	public static class AmaterasuArrowProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData, KamuiRiftRelocatable {
		/**
		 * Three synced keys. COLOR and VISUAL_SEED share an integer serializer and VISUAL_SCALE
		 * uses a float one.
		 */
		private static final DataParameter<Integer> COLOR = EntityDataManager
				.<Integer>func_187226_a(AmaterasuArrowProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> VISUAL_SCALE = EntityDataManager
				.<Float>func_187226_a(AmaterasuArrowProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.<Integer>func_187226_a(AmaterasuArrowProjectile.class, DataSerializers.field_187192_b);
		/**
		 * Not synced. It is set only in applyVisualProfile, which runs through setVisualProfile or
		 * through readSpawnData on the receiving side, and it feeds func_213305_a.
		 */
		private float collisionScale = 1.0F;

		/**
		 * The packet's contents are ignored here; the spawn data arrives later through
		 * readSpawnData.
		 */
		public AmaterasuArrowProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(AmaterasuProjectiles.AMATERASU_ARROW, world);
		}

		public AmaterasuArrowProjectile(EntityType<? extends AmaterasuArrowProjectile> type, World world) {
			super(type, world);
		}

		public AmaterasuArrowProjectile(EntityType<? extends AmaterasuArrowProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public AmaterasuArrowProjectile(EntityType<? extends AmaterasuArrowProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			// Defaults are 0xFFFFFF as the colour, scale 1 and seed 0, and they stay in place
			// until a visual profile is applied.
			this.field_70180_af.func_187214_a(COLOR, Integer.valueOf(16777215));
			this.field_70180_af.func_187214_a(VISUAL_SCALE, Float.valueOf(1.0F));
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
		}

		public void setVisualProfile(int packedRgb, double scale, long seed) {
			// Folds the 64-bit seed to 32 bits by XORing its high and low halves. For example,
			// 0x1_00000002 becomes 1 ^ 2 = 3. getVisualSeed returns this folded int widened back
			// to long, not the seed passed in.
			applyVisualProfile(packedRgb, scale, (int) (seed ^ (seed >>> 32)));
		}

		private void applyVisualProfile(int packedRgb, double scale, int visualSeed) {
			// NaN and infinities fail isFinite, so the accepted range is above 0 and at most 32.
			// Because readSpawnData calls this too, a packet carrying such a scale throws while it
			// is being read.
			if (!Double.isFinite(scale) || scale <= 0.0 || scale > 32.0)
				throw new IllegalArgumentException("Invalid Susanoo arrow scale: " + scale);
			this.collisionScale = (float) scale;
			// Masking keeps only the low 24 bits, so 0xFF123456 is stored as 0x123456.
			this.field_70180_af.func_187227_b(COLOR, Integer.valueOf(packedRgb & 0xFFFFFF));
			this.field_70180_af.func_187227_b(VISUAL_SCALE, Float.valueOf((float) scale));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(visualSeed));
			func_213323_x_();
		}

		public int getPackedColor() {
			return this.field_70180_af.func_187225_a(COLOR);
		}

		public float getVisualScale() {
			return this.field_70180_af.func_187225_a(VISUAL_SCALE);
		}

		public long getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).longValue();
		}

		/**
		 * Writes 12 bytes in a fixed order: int, float, int. readSpawnData must read them in the
		 * same order.
		 */
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeInt(getPackedColor());
			buffer.writeFloat(getVisualScale());
			buffer.writeInt(this.field_70180_af.func_187225_a(VISUAL_SEED).intValue());
		}

		public void readSpawnData(PacketBuffer buffer) {
			int packedRgb = buffer.readInt();
			float scale = buffer.readFloat();
			int visualSeed = buffer.readInt();
			// Rejects leftover bytes before anything is applied, so a malformed buffer changes no
			// state.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Bow of Susanoo arrow spawn data");
			applyVisualProfile(packedRgb, scale, visualSeed);
		}

		public EntitySize func_213305_a(Pose pose) {
			// Scales below 1 are clamped to 1, so the box never shrinks below 0.5. For example,
			// scale 4 gives 2.0 by 2.0, and scale 0.5 gives 0.5 by 0.5.
			float scale = Math.max(1.0F, this.collisionScale);
			return EntitySize.func_220314_b(0.5f * scale, 0.5f * scale);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// Both item accessors return the empty stack, so this arrow has no item form.
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// After the superclass handling, lowers by one the counter the struck entity reports
			// through func_85035_bI.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// The superclass entity-hit handling is never called. A hit on a non-living entity, or
			// on a target that isValidHostileTarget rejects, therefore has no effect here.
			Entity hit = entityRayTraceResult.func_216348_a();
			Entity owner = func_234616_v_();
			if (hit instanceof LivingEntity && AmaterasuArrowCastHelper.isValidHostileTarget(owner, (LivingEntity) hit)) {
				Vector3d contact = entityRayTraceResult.func_216347_e();
				AmaterasuArrowCastHelper.applyImpact(this, contact.field_72450_a, contact.field_72448_b, contact.field_72449_c);
			}
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			// Block hits always trigger the impact at the exact hit vector, with no target check,
			// and the superclass block handling is skipped.
			double x = blockRayTraceResult.func_216347_e().field_72450_a;
			double y = blockRayTraceResult.func_216347_e().field_72448_b;
			double z = blockRayTraceResult.func_216347_e().field_72449_c;
			AmaterasuArrowCastHelper.applyImpact(this, x, y, z);
		}


		@Override
		public boolean isKamuiRiftable() {
			// True only while field_70128_L and field_70254_i are both false.
			return !this.field_70128_L && !this.field_70254_i;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			// Refuses when field_70254_i is set. Otherwise it resets field_70173_aa to 0 and sets
			// the motion to direction times speed; the position is left unchanged.
			if (this.field_70254_i)
				return false;
			this.field_70173_aa = 0;
			func_213317_d(direction.func_186678_a(speed));
			return true;
		}

		@Override
		public void func_70071_h_() {
			// Try-with-resources closes the scope on every path, including the early returns.
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				if (JutsuProjectileLifecycle.removeIfInvalid(this))
					return;
				// Set to zero on every tick before the superclass tick runs.
				this.func_70239_b(0.0D);
				super.func_70071_h_();
				// Runs after the superclass tick, so the helper sees this tick's movement.
				AmaterasuArrowCastHelper.tickProjectile(this);
			}
		}
	}

	public static final class AmaterasuFieldEntity extends Entity {
		/**
		 * The owner is an optional UUID and the seed is the folded 32-bit form of a long.
		 */
		private static final DataParameter<Optional<UUID>> OWNER = EntityDataManager
				.<Optional<UUID>>func_187226_a(AmaterasuFieldEntity.class, DataSerializers.field_187203_m);
		private static final DataParameter<Integer> SEED = EntityDataManager
				.<Integer>func_187226_a(AmaterasuFieldEntity.class, DataSerializers.field_187192_b);

		public AmaterasuFieldEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(AmaterasuProjectiles.AMATERASU_FIELD, world);
		}

		public AmaterasuFieldEntity(EntityType<? extends AmaterasuFieldEntity> type, World world) {
			super(type, world);
			// Both constructors reach this one, so these two settings apply on every side that
			// creates the entity.
			this.field_70145_X = true;
			func_189654_d(true);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER, Optional.<UUID>empty());
			this.field_70180_af.func_187214_a(SEED, Integer.valueOf(0));
		}

		public void configure(LivingEntity owner, long seed) {
			// Compares world references, so an owner in another world, or a null owner, throws
			// before any data is changed.
			if (owner == null || owner.field_70170_p != this.field_70170_p)
				throw new IllegalArgumentException("Amaterasu field requires a co-located owner.");
			this.field_70180_af.func_187227_b(OWNER, Optional.of(owner.func_110124_au()));
			// Same high-half XOR fold as the arrow's setVisualProfile.
			this.field_70180_af.func_187227_b(SEED, Integer.valueOf((int) (seed ^ (seed >>> 32))));
		}

		public UUID getOwnerUuid() {
			// Returns null rather than an empty Optional when no owner is set.
			return this.field_70180_af.func_187225_a(OWNER).orElse(null);
		}

		public void cancelByAreaSuppression() {
			// Skips the removal call when field_70128_L is already set.
			if (!this.field_70128_L)
				func_70106_y();
		}

		public long getVisualSeed() {
			return this.field_70180_af.func_187225_a(SEED).longValue();
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				AmaterasuArrowCastHelper.tickField(this);
			}
		}

		@Override
		protected void func_70037_a(CompoundNBT tag) {
			// A missing Owner tag leaves the current owner unchanged. A missing Seed tag reads as
			// 0.
			if (tag.func_186855_b("Owner"))
				this.field_70180_af.func_187227_b(OWNER, Optional.of(tag.func_186857_a("Owner")));
			this.field_70180_af.func_187227_b(SEED, Integer.valueOf(tag.func_74762_e("Seed")));
		}

		@Override
		protected void func_213281_b(CompoundNBT tag) {
			UUID owner = getOwnerUuid();
			// Omits the tag for a null owner, which matches the presence check in the read method.
			if (owner != null)
				tag.func_186854_a("Owner", owner);
			tag.func_74768_a("Seed", this.field_70180_af.func_187225_a(SEED).intValue());
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}
	}

	/**
	 * Unlike the arrow, this has no synced data and no extra spawn data. Its impacts go through
	 * AmaterasuFireballCastHelper with fixed numeric arguments.
	 */
	public static class AmaterasuFireballProjectile extends AbstractArrowEntity {
		public AmaterasuFireballProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(AmaterasuProjectiles.AMATERASU_FIREBALL, world);
		}

		public AmaterasuFireballProjectile(EntityType<? extends AmaterasuFireballProjectile> type, World world) {
			super(type, world);
		}

		public AmaterasuFireballProjectile(EntityType<? extends AmaterasuFireballProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public AmaterasuFireballProjectile(EntityType<? extends AmaterasuFireballProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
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

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// The superclass handling runs first. The impact is then placed at the projectile's
			// own current coordinates, not at the hit vector, with arguments 25 and 20.
			super.func_213868_a(entityRayTraceResult);
			AmaterasuFireballCastHelper.applyImpact(this.field_70170_p, func_226277_ct_(), func_226278_cu_(),
					func_226281_cx_(), func_234616_v_(), this, 25, 20);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Uses the integer coordinates of the struck block's position rather than the exact
			// hit point, and passes 20 and 6 instead of the entity-hit values.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			AmaterasuFireballCastHelper.applyImpact(this.field_70170_p, x, y, z, func_234616_v_(), this, 20, 6);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				if (JutsuProjectileLifecycle.removeIfInvalid(this))
					return;
				super.func_70071_h_();
				AmaterasuFireballCastHelper.tickProjectile(this);
				// Checked after the helper has ticked, so the projectile is removed on the same
				// tick that field_70254_i becomes set.
				if (this.field_70254_i)
					func_70106_y();
			}
		}
	}
}
