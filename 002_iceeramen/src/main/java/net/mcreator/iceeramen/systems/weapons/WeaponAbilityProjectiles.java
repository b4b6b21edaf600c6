/*
 * Creates and drives three arrow-based weapon-ability projectiles: a Kiba blade, a Nuibari tether
 * and a multi chain. Each can be launched from an item cast or fired at a target by another
 * caster. Item casts are checked on the server, gated by kenjutsu level, chakra and cooldown, then
 * shot along the caster's look vector, configured, spawned and given a shot sound. The Nuibari
 * tether is a two-step ability: the first cast throws it and records its UUID in the player's
 * persistent data. A later cast looks that UUID up and either recalls a terrain-lodged tether or
 * damages and pulls a lodged target. Its lodged, pulling and attachment state lives in synced data
 * parameters so clients can draw it fixed to the target's body.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponAbilityProjectiles {
	/**
	 * Source ids name each ability in exception messages and are passed on to the shared
	 * projectile services.
	 */
	private static final String KIBA_BLADE_PROJECTILE_SOURCE = "kiba_blade_projectile";
	private static final String NUIBARI_RANGE_SOURCE = "nuibari_range";
	private static final String MULTI_CHAIN_SOURCE = "multi_chain";

	/**
	 * Gates for the Kiba and multi chain item casts: a kenjutsu level of at least 50, a cost of 10
	 * chakra and a 50-tick item cooldown.
	 */
	private static final double ITEM_CAST_KENJUTSU_REQUIREMENT = 50;
	private static final double ITEM_CAST_CHAKRA_COST = 10;
	private static final int ITEM_CAST_COOLDOWN_TICKS = 50;
	/**
	 * Tether tuning: 20 damage when a pull starts, a 100-tick cooldown, a 16-block leash (checked
	 * as 256 squared), a 200-tick life and pulls of at most 14 ticks.
	 */
	public static final float NUIBARI_TETHER_DAMAGE = 20.0F;
	public static final int NUIBARI_TETHER_COOLDOWN_TICKS = 100;
	public static final double NUIBARI_TETHER_RANGE = 16.0D;
	public static final int NUIBARI_TETHER_LIFETIME_TICKS = 200;
	public static final int NUIBARI_PULL_DURATION_TICKS = 14;
	/**
	 * Persistent-data key under which a player keeps the UUID of their live tether; it is what
	 * makes a second cast pull instead of throwing again.
	 */
	private static final String ACTIVE_NUIBARI_PROJECTILE_TAG = "IceeActiveNuibariProjectile";
	/**
	 * Lifetimes in ticks, enforced by the projectile service from the Kiba and multi chain tick
	 * methods.
	 */
	private static final int KIBA_BLADE_LIFETIME_TICKS = 100;
	private static final int MULTI_CHAIN_LIFETIME_TICKS = 200;

	/**
	 * Registry id of the item shown as the flying tether; it is also the item that gets the
	 * cooldown when a tether expires.
	 */
	private static final ResourceLocation NUIBARI_DISPLAY_ITEM_ID = itemId("nuibari");

	/**
	 * Each type is a 0.5 by 0.5 misc entity tracked out to 64 blocks, with the packet constructor
	 * as the client factory so Forge can build it from the spawn packet.
	 */
	public static final EntityType<KibaBladeProjectile> KIBA_BLADE_PROJECTILE = (EntityType<KibaBladeProjectile>) EntityType.Builder.<KibaBladeProjectile> func_220322_a(KibaBladeProjectile::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64)
			.setUpdateInterval(3)
			.setCustomClientFactory(KibaBladeProjectile::new)
			.func_220321_a(0.5f, 0.5f)
			.func_206830_a("projectile_kiba_blade_projectile")
			.setRegistryName("projectile_kiba_blade_projectile");
	/**
	 * Unlike the other two types, the tether sends updates every tick rather than every third
	 * tick.
	 */
	public static final EntityType<NuibariRangeProjectile> NUIBARI_RANGE = (EntityType<NuibariRangeProjectile>) EntityType.Builder.<NuibariRangeProjectile> func_220322_a(NuibariRangeProjectile::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64)
			.setUpdateInterval(1)
			.setCustomClientFactory(NuibariRangeProjectile::new)
			.func_220321_a(0.5f, 0.5f)
			.func_206830_a("projectile_nuibari_range")
			.setRegistryName("projectile_nuibari_range");
	public static final EntityType<MultiChainProjectile> MULTI_CHAIN = (EntityType<MultiChainProjectile>) EntityType.Builder.<MultiChainProjectile> func_220322_a(MultiChainProjectile::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64)
			.setUpdateInterval(3)
			.setCustomClientFactory(MultiChainProjectile::new)
			.func_220321_a(0.5f, 0.5f)
			.func_206830_a("projectile_multi_chain")
			.setRegistryName("projectile_multi_chain");

	private WeaponAbilityProjectiles() {
	}

	/**
	 * Spends chakra and sets the cooldown before shooting; on a failed check nothing is thrown and
	 * the stack is not damaged.
	 */
	public static void castKibaBladeItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
		if (canActivateItemProjectile(world, entity, itemStack, random, KIBA_BLADE_PROJECTILE_SOURCE)) {
			KibaBladeProjectile projectile = shootKibaBlade(world, entity, random, 1F, 5.0D, 5);
			finishItemProjectileCast(projectile, itemStack, entity);
		}
	}

	/**
	 * Velocity 1 becomes a launch speed of 2.0, because the look-vector path doubles it.
	 */
	public static KibaBladeProjectile shootKibaBlade(World world, LivingEntity entity, Random random, float velocity, double damage, int knockback) {
		KibaBladeProjectile projectile = new KibaBladeProjectile(KIBA_BLADE_PROJECTILE, entity, world);
		shootFromLook(projectile, KIBA_BLADE_PROJECTILE_SOURCE, world, entity, random, velocity, damage, knockback);
		return projectile;
	}

	/**
	 * Speed 2 matches the item path's doubled speed, but inaccuracy 12 spreads the shot, while the
	 * look path always shoots with zero spread.
	 */
	public static KibaBladeProjectile shootKibaBladeAtTarget(LivingEntity entity, LivingEntity target) {
		KibaBladeProjectile projectile = new KibaBladeProjectile(KIBA_BLADE_PROJECTILE, entity, requireServerWorld(entity, KIBA_BLADE_PROJECTILE_SOURCE));
		shootAtTarget(projectile, KIBA_BLADE_PROJECTILE_SOURCE, entity, target, 2F, 12F, 5.0D, 5);
		return projectile;
	}

	public static void castNuibariRangeItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
		castNuibariTether(world, entity, itemStack, random);
	}

	// First use throws the tether; using it again while a tether is active triggers the pull.
	public static boolean castNuibariTether(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
		// Unlike the Kiba and multi chain item casts, the tether has no kenjutsu or chakra check;
		// its only gate is the item cooldown.
		validateServerCast(NUIBARI_RANGE_SOURCE, world, entity, random);
		// A stack is required because the pull path sets the cooldown on this exact stack.
		if (itemStack == null || itemStack.func_190926_b())
			throw new IllegalArgumentException(NUIBARI_RANGE_SOURCE + " requires the held Nuibari stack.");
		// Returns false while the held item is cooling down, so neither a throw nor a pull can
		// happen.
		if (entity.func_184811_cZ().func_185141_a(itemStack.func_77973_b()))
			return false;
		// If a live tether exists, its pull result is returned as is and no new tether is thrown.
		NuibariRangeProjectile active = findActiveNuibari(entity);
		if (active != null)
			return active.requestPull(entity, itemStack);
		// Speed 1.4 is doubled to 2.8 and the damage is 0; the tether hurts only through the
		// pull's own damage source.
		NuibariRangeProjectile projectile = shootNuibariRange(world, entity, random, 1.4F, 0.0D, 0);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// The UUID is saved only after the shot has spawned the tether, so the next cast can find
		// it by UUID in the server world.
		entity.getPersistentData().func_186854_a(ACTIVE_NUIBARI_PROJECTILE_TAG, projectile.func_110124_au());
		return true;
	}

	@Nullable
	private static NuibariRangeProjectile findActiveNuibari(ServerPlayerEntity player) {
		// Client worlds and players without the tag have no active tether.
		if (!(player.field_70170_p instanceof ServerWorld) || !player.getPersistentData().func_186855_b(ACTIVE_NUIBARI_PROJECTILE_TAG))
			return null;
		UUID id = player.getPersistentData().func_186857_a(ACTIVE_NUIBARI_PROJECTILE_TAG);
		Entity candidate = ((ServerWorld) player.field_70170_p).func_217461_a(id);
		if (candidate instanceof NuibariRangeProjectile && candidate.func_70089_S())
			return (NuibariRangeProjectile) candidate;
		// The stored UUID no longer names a live tether, for example because it was removed or
		// unloaded, so the tag is dropped and the next cast throws afresh.
		player.getPersistentData().func_82580_o(ACTIVE_NUIBARI_PROJECTILE_TAG);
		return null;
	}

	public static NuibariRangeProjectile shootNuibariRange(World world, LivingEntity entity, Random random, float velocity, double damage, int knockback) {
		NuibariRangeProjectile projectile = new NuibariRangeProjectile(NUIBARI_RANGE, entity, world);
		shootFromLook(projectile, NUIBARI_RANGE_SOURCE, world, entity, random, velocity, damage, knockback);
		return projectile;
	}

	/**
	 * Speed 2.8 and no spread match the item throw's 1.4 doubled.
	 */
	public static NuibariRangeProjectile shootNuibariRangeAtTarget(LivingEntity entity, LivingEntity target) {
		NuibariRangeProjectile projectile = new NuibariRangeProjectile(NUIBARI_RANGE, entity, requireServerWorld(entity, NUIBARI_RANGE_SOURCE));
		shootAtTarget(projectile, NUIBARI_RANGE_SOURCE, entity, target, 2.8F, 0F, 20.0D, 0);
		return projectile;
	}

	public static void castMultiChainItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
		if (canActivateItemProjectile(world, entity, itemStack, random, MULTI_CHAIN_SOURCE)) {
			// Speed 0.5 becomes 1.0 once doubled, which makes this the slowest of the three item
			// throws.
			MultiChainProjectile projectile = shootMultiChain(world, entity, random, 0.5F, 0.0D, 0);
			finishItemProjectileCast(projectile, itemStack, entity);
		}
	}

	public static MultiChainProjectile shootMultiChain(World world, LivingEntity entity, Random random, float velocity, double damage, int knockback) {
		MultiChainProjectile projectile = new MultiChainProjectile(MULTI_CHAIN, entity, world);
		shootFromLook(projectile, MULTI_CHAIN_SOURCE, world, entity, random, velocity, damage, knockback);
		return projectile;
	}

	public static MultiChainProjectile shootMultiChainAtTarget(LivingEntity entity, LivingEntity target) {
		MultiChainProjectile projectile = new MultiChainProjectile(MULTI_CHAIN, entity, requireServerWorld(entity, MULTI_CHAIN_SOURCE));
		// Speed 1 matches the item path's doubled 0.5.
		shootAtTarget(projectile, MULTI_CHAIN_SOURCE, entity, target, 1F, 12F, 0.0D, 0);
		return projectile;
	}

	/**
	 * The && short-circuits, so chakra is spent and the cooldown applied only after the kenjutsu
	 * check passes; validateServerCast throws rather than returning false.
	 */
	private static boolean canActivateItemProjectile(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random, String sourceId) {
		validateServerCast(sourceId, world, entity, random);
		return WeaponProjectileService.hasKenjutsuLevel(entity, ITEM_CAST_KENJUTSU_REQUIREMENT, sourceId)
				&& WeaponProjectileService.trySpendChakraAndApplyCooldown(entity, itemStack, ITEM_CAST_CHAKRA_COST, ITEM_CAST_COOLDOWN_TICKS, sourceId);
	}

	private static void finishItemProjectileCast(AbstractArrowEntity projectile, ItemStack itemStack, ServerPlayerEntity entity) {
		// Each shoot method returns the projectile it built, so a null here means a caller broke
		// that contract.
		if (projectile == null)
			throw new IllegalStateException("Weapon ability item cast did not create a projectile.");
		// Costs one point of durability; if the stack breaks, the break animation plays for the
		// caster's active hand.
		itemStack.func_222118_a(1, entity, player -> player.func_213334_d(entity.func_184600_cs()));
		// Item-cast projectiles can never be picked up; the tether sets the same status itself
		// after its throw.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	private static void shootFromLook(WeaponAbilityProjectile projectile, String sourceId, World world, LivingEntity entity, Random random, float velocity, double damage, int knockback) {
		// Validates before touching the projectile, so a client-side or mismatched-world call
		// throws before anything is spawned.
		validateServerCast(sourceId, world, entity, random);
		// Aims along the caster's look vector at full partial tick, with speed doubled and zero
		// inaccuracy.
		projectile.func_70186_c(entity.func_70676_i(1.0F).field_72450_a, entity.func_70676_i(1.0F).field_72448_b, entity.func_70676_i(1.0F).field_72449_c, velocity * 2.0F, 0F);
		configureProjectile(projectile, damage, knockback);
		// Configured before spawning, so the entity enters the world already silent and carrying
		// its damage and knockback.
		world.func_217376_c(projectile);
		playShootSound(world, entity, random, velocity);
	}

	private static void shootAtTarget(WeaponAbilityProjectile projectile, String sourceId, LivingEntity entity, LivingEntity target, float velocity, float inaccuracy, double damage, int knockback) {
		if (target == null)
			throw new IllegalArgumentException(sourceId + " target cast requires a target.");
		World world = requireServerWorld(entity, sourceId);
		// Aims 1.1 below the target's eye height, measured from the target's feet.
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - entity.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - entity.func_226281_cx_();
		// Lift the aim with horizontal distance to compensate for the drop.
		double arc = MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D;
		// The vertical component is measured from the projectile's own spawn height; for a target
		// 10 blocks away horizontally the arc adds 2.0 blocks of lift.
		projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_() + arc, deltaZ, velocity, inaccuracy);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		// A fresh Random is built here because target casts have no random source passed in.
		playShootSound(world, entity, new Random(), 1F);
	}

	/**
	 * Makes the projectile silent and non-critical, then applies the given base damage and
	 * knockback.
	 */
	private static void configureProjectile(WeaponAbilityProjectile projectile, double damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Weapon ability projectile cannot be null.");
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
	}

	private static void validateServerCast(String sourceId, World world, LivingEntity entity, Random random) {
		// Client worlds are refused, because spawning and the persistent tag lookups only work on
		// the server.
		if (world == null || entity == null || world.field_72995_K)
			throw new IllegalArgumentException(sourceId + " projectile cast requires a server world and caster.");
		// The caster must already be in the world passed in, or the projectile would spawn in a
		// different world.
		if (entity.field_70170_p != world)
			throw new IllegalStateException(sourceId + " projectile cast world does not match the caster world.");
		if (random == null)
			throw new IllegalArgumentException(sourceId + " projectile cast requires a random source.");
	}

	private static World requireServerWorld(LivingEntity entity, String sourceId) {
		// Target casts have no world argument, so the caster's own world is used and must be
		// server-side.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException(sourceId + " target cast requires a server-side caster.");
		return entity.field_70170_p;
	}

	private static void playShootSound(World world, LivingEntity entity, Random random, float velocity) {
		// Pitch is 1/(r*0.5+1) + velocity/2 for a random r in [0,1); at velocity 1 it runs from
		// 1.5 when r is 0 down to about 1.17.
		world.func_184148_a(null, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 1F, 1F / (random.nextFloat() * 0.5F + 1F) + velocity / 2.0F);
	}

	private static ResourceLocation itemId(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	private static ItemStack getRegisteredDisplayStack(ResourceLocation itemId) {
		// Used only to build the tether's client display stack; a null lookup throws instead of
		// showing an empty stack.
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null)
			throw new IllegalStateException("Weapon ability projectile is missing registered display item " + itemId + ".");
		return new ItemStack(item);
	}

	/**
	 * Shared base for all three projectiles: it sends a Forge spawn packet, drops nothing when
	 * picked up and keeps hits from adding stuck-arrow counts.
	 */
	public abstract static class WeaponAbilityProjectile extends AbstractArrowEntity
			implements NpcEncounterPrivacy.FollowsCasterPrivacy {
		@Override
		@Nullable
		public Entity privacyCaster() {
			// Only custom shinobi NPC shooters are reported to the encounter privacy system; a
			// player or other shooter gives null.
			Entity shooter = this.func_234616_v_();
			return shooter instanceof ShinobiNpcEntity.CustomEntity ? shooter : null;
		}

		protected WeaponAbilityProjectile(EntityType<? extends WeaponAbilityProjectile> type, World world) {
			super(type, world);
		}

		protected WeaponAbilityProjectile(EntityType<? extends WeaponAbilityProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@Override
		public IPacket<?> func_213297_N() {
			// The Forge spawn packet is needed for the custom client factories given in the entity
			// type builders.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		protected ItemStack func_184550_j() {
			// Picking one up yields an empty stack.
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Lowers the hit entity's stuck-arrow count by one after the base handling, so ability
			// hits do not leave visible arrows in it.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}
	}

	/**
	 * Gravity-free blade that deals arrow damage and knockback, applies a status on hit, gives off
	 * particles and dies on landing or timeout.
	 */
	public static class KibaBladeProjectile extends WeaponAbilityProjectile {
		public KibaBladeProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(KIBA_BLADE_PROJECTILE, world);
		}

		public KibaBladeProjectile(EntityType<? extends KibaBladeProjectile> type, World world) {
			super(type, world);
		}

		public KibaBladeProjectile(EntityType<? extends KibaBladeProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// The base arrow hit applies the damage first; the status effect is added afterwards.
			super.func_213868_a(entityRayTraceResult);
			Entity entity = entityRayTraceResult.func_216348_a();
			WeaponStatusService.applyKibaBladeProjectileHit(entity);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Gravity is switched off again after each base tick, so the blade flies straight
			// until it lands or times out.
			func_189654_d(true);
			if (field_70170_p instanceof ServerWorld)
				((ServerWorld) field_70170_p).func_195598_a(ParticleTypes.field_197629_v, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 5, 0.1D, 0.1D, 0.1D, 0.0001D);
			WeaponProjectileService.expireProjectileAfterTicks(this, KIBA_BLADE_LIFETIME_TICKS, KIBA_BLADE_PROJECTILE_SOURCE);
			// The blade never stays stuck: as soon as it is in the ground it is removed.
			if (field_70254_i)
				func_70106_y();
		}
	}

	/**
	 * The tether flies, lodges in terrain or in a living target, and can then be recalled or pull
	 * that target toward the owner.
	 */
	public static class NuibariRangeProjectile extends WeaponAbilityProjectile {
		/**
		 * Synced so clients can find the owner and target and place the blade; -1 in the id fields
		 * means no entity.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> TARGET_LODGED = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> TERRAIN_LODGED = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> PULLING = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187198_h);
		private static final DataParameter<Float> ATTACH_ANGLE_DEGREES = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ATTACH_HEIGHT_FRACTION = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ATTACH_RADIUS_FACTOR = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ATTACH_YAW = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ATTACH_PITCH = EntityDataManager.func_187226_a(NuibariRangeProjectile.class, DataSerializers.field_187193_c);

		/**
		 * The target UUID is server-only and is what survives a save; lodgedTicks delays NPC
		 * auto-pulls and pullTicks limits pull length.
		 */
		private UUID targetUuid;
		private int lodgedTicks;
		private int pullTicks;

		public NuibariRangeProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			// The spawn packet is not read; synced state arrives through the data parameters.
			super(NUIBARI_RANGE, world);
		}

		public NuibariRangeProjectile(EntityType<? extends NuibariRangeProjectile> type, World world) {
			super(type, world);
		}

		public NuibariRangeProjectile(EntityType<? extends NuibariRangeProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			// The owner id is synced at once so clients can resolve the owner, for example for the
			// render bounds.
			this.field_70180_af.func_187227_b(OWNER_ID, entity.func_145782_y());
			// The entity skips frustum culling, so it is drawn even when its own box is
			// off-screen.
			this.field_70158_ak = true;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			// Defaults describe an unlodged tether: no owner or target, not pulling, and a
			// mid-height, 0.44-width attachment.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_LODGED, false);
			this.field_70180_af.func_187214_a(TERRAIN_LODGED, false);
			this.field_70180_af.func_187214_a(PULLING, false);
			this.field_70180_af.func_187214_a(ATTACH_ANGLE_DEGREES, 0F);
			this.field_70180_af.func_187214_a(ATTACH_HEIGHT_FRACTION, 0.5F);
			this.field_70180_af.func_187214_a(ATTACH_RADIUS_FACTOR, 0.44F);
			this.field_70180_af.func_187214_a(ATTACH_YAW, 0F);
			this.field_70180_af.func_187214_a(ATTACH_PITCH, 0F);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// The client shows the registered Nuibari item; if that item is absent from the
			// registry, the lookup throws.
			return getRegisteredDisplayStack(NUIBARI_DISPLAY_ITEM_ID);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// The base hit is never called, so a tether impact deals no arrow damage; all damage
			// comes from the pull.
			if (this.field_70170_p.field_72995_K)
				return;
			Entity entity = entityRayTraceResult.func_216348_a();
			Entity shooter = func_234616_v_();
			// Anything not living, a non-living shooter or a target that ChidoriTechniqueSupport
			// rejects removes the tether instead of lodging it.
			if (!(entity instanceof LivingEntity) || !(shooter instanceof LivingEntity)
					|| !ChidoriTechniqueSupport.isValidTarget((LivingEntity) shooter, (LivingEntity) entity)) {
				func_70106_y();
				return;
			}
			LivingEntity target = (LivingEntity) entity;
			// Both the UUID for saving and the live id for clients are stored before the lodge
			// flag is set.
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(TARGET_LODGED, true);
			// The body-relative transform is cached first, because setAttachedPosition below reads
			// it back.
			cacheAttachmentTransform(target);
			// With no-clip, no gravity and zero motion, the base tick cannot move the tether off
			// the target.
			this.field_70145_X = true;
			func_189654_d(true);
			func_213317_d(Vector3d.field_186680_a);
			setAttachedPosition(target);
			this.field_70170_p.func_184148_a(null, target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(),
					SoundEvents.field_187905_ge, SoundCategory.PLAYERS, 0.85F, 0.72F);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult hit) {
			// A tether already lodged in a target or in terrain ignores later block hits.
			if (this.field_70170_p.field_72995_K || isLodged())
				return;
			// Direction is read before the base handler runs, since that handler changes the
			// motion; a near-zero motion falls back to +Z.
			Vector3d direction = func_213322_ci().func_189985_c() > 1.0E-6D ? func_213322_ci().func_72432_b() : new Vector3d(0, 0, 1);
			updateAttachmentRotation(direction);
			super.func_230299_a_(hit);
			// Marks the tether terrain-lodged so the next cast recalls it instead of pulling.
			this.field_70180_af.func_187227_b(TERRAIN_LODGED, true);
			this.field_70180_af.func_187227_b(ATTACH_YAW, this.field_70177_z);
			this.field_70180_af.func_187227_b(ATTACH_PITCH, this.field_70125_A);
			// Sets the tether 0.18 blocks back from the hit point along its travel direction.
			func_70107_b(hit.func_216347_e().field_72450_a - direction.field_72450_a * 0.18D, hit.func_216347_e().field_72448_b - direction.field_72448_b * 0.18D, hit.func_216347_e().field_72449_c - direction.field_72449_c * 0.18D);
			func_213317_d(Vector3d.field_186680_a);
			func_189654_d(true);
			this.field_70170_p.func_184148_a(null, hit.func_216347_e().field_72450_a, hit.func_216347_e().field_72448_b, hit.func_216347_e().field_72449_c,
					SoundEvents.field_187905_ge, SoundCategory.PLAYERS, 0.72F, 0.82F);
		}

		// A terrain-lodged tether is recalled; a target-lodged one damages the target and starts pulling it in.
		public boolean requestPull(ServerPlayerEntity requester, ItemStack heldStack) {
			// Fails without side effects for a missing or empty stack, a client world, a removed
			// tether, a requester who is not the owner, or a pull already running.
			if (requester == null || heldStack == null || heldStack.func_190926_b() || this.field_70170_p.field_72995_K || this.field_70128_L
					|| getOwnerLiving() != requester || isPulling())
				return false;
			// Recalling a terrain-lodged tether costs the full cooldown and removes it.
			if (isTerrainLodged()) {
				applyCooldown(requester, heldStack);
				func_70106_y();
				return true;
			}
			// A tether still in flight, or one whose target is gone or dead, cannot be pulled, and
			// false is returned.
			LivingEntity target = getLodgedTarget();
			if (!isTargetLodged() || target == null || !target.func_70089_S())
				return false;
			// The cooldown is applied whether or not the target accepted the damage.
			boolean damaged = beginPullAfterAcceptedDamage(target, requester);
			applyCooldown(requester, heldStack);
			// Rejected damage still ends the tether; true tells the caller the cast was used.
			if (!damaged) {
				func_70106_y();
				return true;
			}
			requester.field_70170_p.func_184148_a(null, requester.func_226277_ct_(), requester.func_226280_cw_(), requester.func_226281_cx_(),
					SoundEvents.field_193780_J, SoundCategory.PLAYERS, 0.9F, 0.76F);
			return true;
		}

		@Override
		public void func_70071_h_() {
			// Lodged state is enforced before the base tick so it adds no gravity or motion to a
			// stuck tether.
			if (isLodged()) {
				func_189654_d(true);
				func_213317_d(Vector3d.field_186680_a);
				if (isTargetLodged())
					this.field_70145_X = true;
			}
			super.func_70071_h_();
			// Clients only snap the blade to the target's body; every rule below runs on the
			// server.
			if (this.field_70170_p.field_72995_K) {
				if (isTargetLodged()) {
					LivingEntity target = getLodgedTarget();
					if (target != null)
						setAttachedPosition(target);
				}
				return;
			}
			LivingEntity owner = getOwnerLiving();
			// The tether dies if its owner is missing, dead or in another world.
			if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p) {
				func_70106_y();
				return;
			}
			// After a reload the owner id can still hold the -1 default, so it is filled back in
			// from the resolved owner.
			if (this.field_70180_af.func_187225_a(OWNER_ID) < 0)
				this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			// Going past 16 blocks from the owner ends the tether through the expiry path, which
			// sets the cooldown for a player owner.
			if (func_70068_e(owner) > NUIBARI_TETHER_RANGE * NUIBARI_TETHER_RANGE) {
				finishExpiredUse(owner);
				return;
			}
			if (isTargetLodged()) {
				LivingEntity target = getLodgedTarget();
				if (target == null || !target.func_70089_S()) {
					finishExpiredUse(owner);
					return;
				}
				// After a reload the target id reads -1; this puts the live id back so clients can
				// resolve the target again.
				if (this.field_70180_af.func_187225_a(TARGET_ID) != target.func_145782_y())
					this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
				// Village PvP protection removes the tether without the expiry cooldown.
				if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
					func_70106_y();
					return;
				}
				this.field_70145_X = true;
				func_189654_d(true);
				func_213317_d(Vector3d.field_186680_a);
				setAttachedPosition(target);
				// Counted only while lodged in a target, which makes it the delay for the NPC
				// auto-pull.
				this.lodgedTicks++;
				if (isPulling()) {
					// A Yamato wood locking wall between owner and target cancels the pull.
					if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
						func_70106_y();
						return;
					}
					pullTowardShooter(target, owner);
					this.pullTicks++;
					// A pull stops after 14 ticks, or once the target is within 2.4 blocks of the
					// owner (5.76 squared).
					if (this.pullTicks >= NUIBARI_PULL_DURATION_TICKS || target.func_70068_e(owner) <= 5.76D)
						func_70106_y();
				} else if (!(owner instanceof PlayerEntity) && this.lodgedTicks >= 6) {
					// Non-player casters pull automatically shortly after lodging.
					if (!beginPullAfterAcceptedDamage(target, owner)) {
						// An NPC's tether is removed if the pull's damage is not accepted.
						func_70106_y();
						return;
					}
				}
			}
			// The 200-tick life applies in every state, so even an active pull is cut off once the
			// tether is old enough.
			if (this.field_70173_aa >= NUIBARI_TETHER_LIFETIME_TICKS)
				finishExpiredUse(owner);
		}

		private void pullTowardShooter(LivingEntity target, LivingEntity shooter) {
			// The pull runs between points 45% up each body, owner minus target.
			Vector3d pull = shooter.func_213303_ch().func_72441_c(0, shooter.func_213302_cg() * 0.45D, 0)
					.func_178788_d(target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.45D, 0));
			// With the two points nearly on top of each other there is no direction to pull along.
			if (pull.func_189985_c() < 1.0E-6D)
				return;
			// Strength rises with distance and is capped: at 10 blocks it is 0.48+0.55=1.03, while
			// at 20 blocks 1.58 is capped to 1.15.
			double strength = Math.min(1.15D, 0.48D + Math.sqrt(pull.func_189985_c()) * 0.055D);
			Vector3d desired = pull.func_72432_b().func_186678_a(strength);
			// Keeps 22% of the target's current motion and blends in 78% of the pull.
			Vector3d motion = target.func_213322_ci().func_186678_a(0.22D).func_178787_e(desired.func_186678_a(0.78D));
			// The vertical part gets 0.10 added and is kept at 0.16 or more, so the target is
			// lifted off the ground.
			target.func_213293_j(motion.field_72450_a, Math.max(0.16D, motion.field_72448_b + 0.10D), motion.field_72449_c);
			// Fall distance is reset so being dragged does no fall damage, and the
			// velocity-changed flag makes the new motion reach clients.
			target.field_70143_R = 0F;
			target.field_70133_I = true;
		}

		private boolean beginPullAfterAcceptedDamage(LivingEntity target, LivingEntity owner) {
			// Both checks must pass before any damage is tried, so a refused control attempt
			// leaves the target unhurt.
			if (!ChidoriTechniqueSupport.isValidTarget(owner, target)
					|| !CombatControlStatusSystem.canApplyControlBeforeWoodClone(owner, target))
				return false;
			YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
					.tryInterceptDamagingHardControl(owner, target, NUIBARI_RANGE_SOURCE);
			// When the wood clone passive takes the control attempt, no damage is dealt and no
			// pull starts.
			if (interception.consumesControlAttempt())
				return false;
			DamageSource tetherDamage = new LegendaryWeaponDamageSource("iceeramen_nuibari_tether", owner);
			// The pull is tied to the damage: if attackEntityFrom returns false, for example
			// because the target is invulnerable, false is returned.
			boolean damaged = target.func_70097_a(tetherDamage, NUIBARI_TETHER_DAMAGE);
			if (!damaged)
				return false;
			// Even after damage lands, wood clone protection or a consumed control outcome still
			// stops the pull.
			if (YamatoWoodClonePassiveSystem.isProtected(target)
					|| YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(target, tetherDamage, NUIBARI_RANGE_SOURCE))
				return false;
			// Synced so clients see the pull; pullTicks restarts from zero for the 14-tick limit.
			this.field_70180_af.func_187227_b(PULLING, true);
			this.pullTicks = 0;
			return true;
		}

		// Stores where on the target's body the blade stuck, relative to the target's size.
		private void cacheAttachmentTransform(LivingEntity target) {
			Vector3d relative = func_213303_ch().func_178788_d(target.func_213303_ch());
			// The angle is atan2(z, x) in degrees, which pairs with the cos/sin placement in
			// setAttachedPosition.
			float angle = (float) (MathHelper.func_181159_b(relative.field_72449_c, relative.field_72450_a) * 180.0D / Math.PI);
			// Height is the fraction of the target's height, clamped to 0.18..0.86 so the blade
			// stays on the body; the 0.1 floor avoids dividing by a zero height.
			float height = (float) MathHelper.func_151237_a((func_226278_cu_() - target.func_226278_cu_()) / Math.max(0.1D, target.func_213302_cg()), 0.18D, 0.86D);
			// Radius is a fraction of width clamped to 0.38..0.54; a 0.3-block offset on a
			// 0.6-wide target gives 0.5.
			float radius = (float) MathHelper.func_151237_a(Math.sqrt(relative.field_72450_a * relative.field_72450_a + relative.field_72449_c * relative.field_72449_c) / Math.max(0.1D, target.func_213311_cf()), 0.38D, 0.54D);
			this.field_70180_af.func_187227_b(ATTACH_ANGLE_DEGREES, angle);
			this.field_70180_af.func_187227_b(ATTACH_HEIGHT_FRACTION, height);
			this.field_70180_af.func_187227_b(ATTACH_RADIUS_FACTOR, radius);
			this.field_70180_af.func_187227_b(ATTACH_YAW, this.field_70177_z);
			this.field_70180_af.func_187227_b(ATTACH_PITCH, this.field_70125_A);
		}

		private void setAttachedPosition(LivingEntity target) {
			// Rebuilds the world position from the cached fractions, so it follows the target as
			// the target moves or changes size.
			double angle = Math.toRadians(this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES));
			// The 0.12-block floor keeps the blade off the target's centre even on very narrow
			// targets.
			double radius = Math.max(0.12D, target.func_213311_cf() * this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR));
			func_70107_b(target.func_226277_ct_() + Math.cos(angle) * radius,
					target.func_226278_cu_() + target.func_213302_cg() * this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION),
					target.func_226281_cx_() + Math.sin(angle) * radius);
			// The stored yaw and pitch are copied to the previous values too, so rendering does
			// not blend from an old rotation.
			this.field_70177_z = this.field_70180_af.func_187225_a(ATTACH_YAW);
			this.field_70125_A = this.field_70180_af.func_187225_a(ATTACH_PITCH);
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}

		private void updateAttachmentRotation(Vector3d direction) {
			double horizontal = Math.sqrt(direction.field_72450_a * direction.field_72450_a + direction.field_72449_c * direction.field_72449_c);
			// Yaw comes from atan2(x, z) of the travel direction and pitch from its vertical
			// slope.
			this.field_70177_z = (float) (MathHelper.func_181159_b(direction.field_72450_a, direction.field_72449_c) * 180.0D / Math.PI);
			this.field_70125_A = (float) (MathHelper.func_181159_b(direction.field_72448_b, horizontal) * 180.0D / Math.PI);
		}

		private void applyCooldown(ServerPlayerEntity owner, ItemStack heldStack) {
			// The cooldown goes on the stack the player is holding, not on the registered item.
			WeaponProjectileService.applyCooldown(owner, heldStack, NUIBARI_TETHER_COOLDOWN_TICKS, NUIBARI_RANGE_SOURCE);
		}

		private void finishExpiredUse(LivingEntity owner) {
			if (owner instanceof ServerPlayerEntity) {
				// Expiry sets the cooldown on the registered Nuibari item, as no held stack is at
				// hand here; non-players are only removed.
				Item item = ForgeRegistries.ITEMS.getValue(NUIBARI_DISPLAY_ITEM_ID);
				if (item != null)
					((ServerPlayerEntity) owner).func_184811_cZ().func_185145_a(item, NUIBARI_TETHER_COOLDOWN_TICKS);
			}
			func_70106_y();
		}

		public boolean isTargetLodged() {
			return this.field_70180_af.func_187225_a(TARGET_LODGED);
		}

		public boolean isTerrainLodged() {
			return this.field_70180_af.func_187225_a(TERRAIN_LODGED);
		}

		public boolean isPulling() {
			return this.field_70180_af.func_187225_a(PULLING);
		}

		public boolean isLodged() {
			return isTargetLodged() || isTerrainLodged();
		}

		public float getAttachmentYaw() {
			// When not lodged, the tether's own rotation is reported.
			return isLodged() ? this.field_70180_af.func_187225_a(ATTACH_YAW) : this.field_70177_z;
		}

		public float getAttachmentPitch() {
			return isLodged() ? this.field_70180_af.func_187225_a(ATTACH_PITCH) : this.field_70125_A;
		}

		@Nullable
		public LivingEntity getOwnerLiving() {
			// The synced id is tried first, since it works on clients; the shooter reference is
			// the fallback.
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity)
				return (LivingEntity) byId;
			Entity projectileOwner = func_234616_v_();
			return projectileOwner instanceof LivingEntity ? (LivingEntity) projectileOwner : null;
		}

		@Nullable
		public LivingEntity getLodgedTarget() {
			// The live id works on both sides; only the server can fall back to the saved UUID,
			// which after a reload is the only way to find the target.
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
			if (byId instanceof LivingEntity)
				return (LivingEntity) byId;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				return byUuid instanceof LivingEntity ? (LivingEntity) byUuid : null;
			}
			return null;
		}

		public Vector3d getAttachmentRenderOffset(float partialTicks) {
			LivingEntity target = getLodgedTarget();
			// A zero offset means nothing to align to: the tether is not target-lodged or the
			// target cannot be resolved.
			if (!isTargetLodged() || target == null)
				return Vector3d.field_186680_a;
			double targetX = MathHelper.func_219803_d(partialTicks, target.field_70142_S, target.func_226277_ct_());
			double targetY = MathHelper.func_219803_d(partialTicks, target.field_70137_T, target.func_226278_cu_());
			double targetZ = MathHelper.func_219803_d(partialTicks, target.field_70136_U, target.func_226281_cx_());
			double angle = Math.toRadians(this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES));
			double radius = Math.max(0.12D, target.func_213311_cf() * this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR));
			double projectileX = MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_());
			double projectileY = MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_());
			double projectileZ = MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_());
			// Returns the interpolated attachment point minus the tether's interpolated position,
			// which is how far to shift the render to keep it on the body.
			return new Vector3d(targetX + Math.cos(angle) * radius - projectileX,
					targetY + target.func_213302_cg() * this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION) - projectileY,
					targetZ + Math.sin(angle) * radius - projectileZ);
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// Entity ids last only for a session, so the saved numeric id is not restored; the
			// server finds the target by its saved UUID and syncs the live id again.
			this.targetUuid = compound.func_186855_b("LodgedTarget") ? compound.func_186857_a("LodgedTarget") : null;
			// Missing keys read as 0, and negative counts are raised to 0.
			this.lodgedTicks = Math.max(0, compound.func_74762_e("LodgedTicks"));
			this.pullTicks = Math.max(0, compound.func_74762_e("PullTicks"));
			// Until the tick puts the live target id back, the target is found through the saved
			// UUID.
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(TARGET_LODGED, compound.func_74767_n("TargetLodged"));
			this.field_70180_af.func_187227_b(TERRAIN_LODGED, compound.func_74767_n("TerrainLodged"));
			this.field_70180_af.func_187227_b(PULLING, compound.func_74767_n("Pulling"));
			this.field_70180_af.func_187227_b(ATTACH_ANGLE_DEGREES, compound.func_74760_g("AttachAngle"));
			this.field_70180_af.func_187227_b(ATTACH_HEIGHT_FRACTION, compound.func_74760_g("AttachHeight"));
			this.field_70180_af.func_187227_b(ATTACH_RADIUS_FACTOR, compound.func_74760_g("AttachRadius"));
			this.field_70180_af.func_187227_b(ATTACH_YAW, compound.func_74760_g("AttachYaw"));
			this.field_70180_af.func_187227_b(ATTACH_PITCH, compound.func_74760_g("AttachPitch"));
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			// The UUID is written only while there is a target, since a missing key reads back as
			// null.
			if (this.targetUuid != null)
				compound.func_186854_a("LodgedTarget", this.targetUuid);
			compound.func_74768_a("LodgedTargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("LodgedTicks", this.lodgedTicks);
			compound.func_74768_a("PullTicks", this.pullTicks);
			compound.func_74757_a("TargetLodged", isTargetLodged());
			compound.func_74757_a("TerrainLodged", isTerrainLodged());
			compound.func_74757_a("Pulling", isPulling());
			compound.func_74776_a("AttachAngle", this.field_70180_af.func_187225_a(ATTACH_ANGLE_DEGREES));
			compound.func_74776_a("AttachHeight", this.field_70180_af.func_187225_a(ATTACH_HEIGHT_FRACTION));
			compound.func_74776_a("AttachRadius", this.field_70180_af.func_187225_a(ATTACH_RADIUS_FACTOR));
			compound.func_74776_a("AttachYaw", this.field_70180_af.func_187225_a(ATTACH_YAW));
			compound.func_74776_a("AttachPitch", this.field_70180_af.func_187225_a(ATTACH_PITCH));
		}

		@Override
		public void func_70106_y() {
			// Only the server clears the owner's tag, and only when it holds this tether's UUID,
			// so a newer tether's tag is kept.
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = getOwnerLiving();
				if (owner instanceof ServerPlayerEntity && owner.getPersistentData().func_186855_b(ACTIVE_NUIBARI_PROJECTILE_TAG)
						&& func_110124_au().equals(owner.getPersistentData().func_186857_a(ACTIVE_NUIBARI_PROJECTILE_TAG)))
					owner.getPersistentData().func_82580_o(ACTIVE_NUIBARI_PROJECTILE_TAG);
			}
			super.func_70106_y();
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			LivingEntity owner = getOwnerLiving();
			// Spans both the tether and its owner, grown by one block, so the whole tether stays
			// inside the render bounds.
			return owner == null ? this.func_174813_aQ().func_186662_g(1.0D)
					: this.func_174813_aQ().func_111270_a(owner.func_174813_aQ()).func_186662_g(1.0D);
		}
	}

	/**
	 * Gravity-free chain that applies its status on hit and is removed on landing or after 200
	 * ticks.
	 */
	public static class MultiChainProjectile extends WeaponAbilityProjectile {
		public MultiChainProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(MULTI_CHAIN, world);
		}

		public MultiChainProjectile(EntityType<? extends MultiChainProjectile> type, World world) {
			super(type, world);
		}

		public MultiChainProjectile(EntityType<? extends MultiChainProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// The base arrow hit runs first; with the item cast's zero damage, the status it
			// applies is what counts.
			super.func_213868_a(entityRayTraceResult);
			Entity entity = entityRayTraceResult.func_216348_a();
			WeaponStatusService.applyMultiChainProjectileHit(entity);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// As with the blade, gravity is turned off after each base tick and landing removes
			// the chain.
			func_189654_d(true);
			WeaponProjectileService.expireProjectileAfterTicks(this, MULTI_CHAIN_LIFETIME_TICKS, MULTI_CHAIN_SOURCE);
			if (field_70254_i)
				func_70106_y();
		}
	}
}
