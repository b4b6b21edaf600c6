/*
 * Defines the lightning jutsu entity types, hands them to the mod's entity list, and on the client
 * registers the model handlers for their renderers. The main logic is a held Chidori cast by a
 * player or an NPC. It forms in the caster's hand, becomes armed, then dashes the caster forward
 * along a clamped direction and sweeps for the first valid target. It damages that target once,
 * shows an impact flash and dissolves; a cancel or failure goes straight to dissolving. State,
 * phase start tick, visual seed, hit point and dash direction live in synced entity data so
 * clients can render them, while owner, timers and flags are server fields saved to NBT and sent
 * once as spawn data. The remaining nested classes bind controller entities to their registered
 * types.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.renderer.ChidoriCurrentJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearRenderer;
import net.mcreator.iceeramen.entity.renderer.KirinDragonRenderer;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element that owns the lightning jutsu entity types. The constructor hooks client-only
 * renderer registration, and initElements passes every type to the shared entity list.
 */
@IceeramenModElements.ModElement.Tag
public class LightningJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Timing values are counted in update steps of the held Chidori. Forming switches to armed
	 * once heldAge reaches 12.
	 */
	public static final int CHIDORI_FORM_TICKS = 12;
	/**
	 * If heldAge reaches 200 while forming or armed, the cast ends without an impact.
	 */
	public static final int CHIDORI_HELD_LIFETIME_TICKS = 200;
	/**
	 * The dash moves CHIDORI_DASH_RANGE / CHIDORI_DASH_TICKS = 16 / 12, about 1.33 blocks, per
	 * step, so a full dash covers at most 16 blocks.
	 */
	public static final int CHIDORI_DASH_TICKS = 12;
	public static final double CHIDORI_DASH_RANGE = 16.0;
	/**
	 * Grows both the swept search box and each target's trace box, so bodies brushing the path
	 * still count as hits.
	 */
	public static final double CHIDORI_SWEEP_EXPANSION = 0.35;
	/**
	 * Used as the lifetime of the impact visual effect spawned at the hit point.
	 */
	public static final int CHIDORI_IMPACT_TICKS = 14;
	/**
	 * Public timing and range values for the current and spear variants, which other code reads.
	 */
	public static final int CURRENT_FORM_TICKS = 12;
	public static final int CURRENT_HELD_LIFETIME_TICKS = 200;
	public static final int CURRENT_DISSOLVE_TICKS = 4;
	public static final int SPEAR_FORM_TICKS = 12;
	public static final int SPEAR_HELD_LIFETIME_TICKS = 200;
	public static final int SPEAR_EMITTING_TICKS = 100;
	public static final int SPEAR_EXTENSION_TICKS = 4;
	public static final int SPEAR_DISSOLVE_TICKS = 4;
	public static final double SPEAR_MAX_RANGE = 32.0;
	public static final double SPEAR_COLLISION_RADIUS = 0.35;

	/**
	 * Velocity updates are off because the server moves this entity to the caster's hand or hit
	 * point itself. The packet constructor is the client factory, so clients build it from the
	 * spawn packet and then read the spawn data.
	 */
	public static final EntityType<ChidoriEntity> CHIDORI =
			(EntityType<ChidoriEntity>) EntityType.Builder.<ChidoriEntity>func_220322_a(ChidoriEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ChidoriEntity::new).func_220321_a(0.8f, 0.8f).func_200705_b().func_206830_a("chidori_held")
					.setRegistryName("chidori_held");

	public static final EntityType<ChidoriCurrentEntity> CHIDORI_CURRENT =
			(EntityType<ChidoriCurrentEntity>) EntityType.Builder.<ChidoriCurrentEntity>func_220322_a(ChidoriCurrentEntity::new,
							EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ChidoriCurrentEntity::new).func_220321_a(0.8f, 0.8f).func_200705_b()
					.func_206830_a("chidori_current").setRegistryName("chidori_current");

	public static final EntityType<ChidoriCurrentShockEntity> CHIDORI_CURRENT_SHOCK =
			(EntityType<ChidoriCurrentShockEntity>) EntityType.Builder.<ChidoriCurrentShockEntity>func_220322_a(
							ChidoriCurrentShockEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ChidoriCurrentShockEntity::new).func_220321_a(0.25f, 0.25f).func_200705_b()
					.func_206830_a("chidori_current_shock").setRegistryName("chidori_current_shock");

	public static final EntityType<ChidoriSpearEntity> CHIDORI_SPEAR_CONTROLLER =
			(EntityType<ChidoriSpearEntity>) EntityType.Builder.<ChidoriSpearEntity>func_220322_a(ChidoriSpearEntity::new,
							EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ChidoriSpearEntity::new).func_220321_a(0.35f, 0.35f).func_200705_b()
					.func_206830_a("chidori_spear_controller").setRegistryName("chidori_spear_controller");

	/**
	 * Same instance as CHIDORI_SPEAR_CONTROLLER, not a second type, which is why initElements does
	 * not add it on its own.
	 */
	public static final EntityType<ChidoriSpearEntity> CHIDORI_SPEAR = CHIDORI_SPEAR_CONTROLLER;

	public static final EntityType<ChidoriSpearContactEntity> CHIDORI_SPEAR_CONTACT =
			(EntityType<ChidoriSpearContactEntity>) EntityType.Builder.<ChidoriSpearContactEntity>func_220322_a(
							ChidoriSpearContactEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
					.setCustomClientFactory(ChidoriSpearContactEntity::new).func_220321_a(0.25f, 0.25f).func_200705_b()
					.func_206830_a("chidori_spear_contact").setRegistryName("chidori_spear_contact");

	/**
	 * DistExecutor runs renderer registration only on the client, so renderer classes are not
	 * touched on a dedicated server.
	 */
	public LightningJutsuEntities(IceeramenModElements instance) {
		super(instance, 2503);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> LightningJutsuEntities::registerClientRenderers);
	}

	/**
	 * Registers model handlers on the mod event bus for five renderers. Only reached through the
	 * client-only DistExecutor call.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriSpearRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KirinDragonRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriCurrentJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriSpearJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers defer reading the static type fields until the element list is consumed. The
		// first two types come from other classes.
		elements.entities.add((Supplier<EntityType<?>>) () -> ChidoriSpearProjectiles.CHIDORI_SPEAR);
		elements.entities.add((Supplier<EntityType<?>>) () -> KirinProjectiles.KIRIN_DRAGON);
		elements.entities.add((Supplier<EntityType<?>>) () -> CHIDORI);
		elements.entities.add((Supplier<EntityType<?>>) () -> CHIDORI_CURRENT);
		elements.entities.add((Supplier<EntityType<?>>) () -> CHIDORI_CURRENT_SHOCK);
		elements.entities.add((Supplier<EntityType<?>>) () -> CHIDORI_SPEAR_CONTROLLER);
		elements.entities.add((Supplier<EntityType<?>>) () -> CHIDORI_SPEAR_CONTACT);
	}

	/**
	 * Held Chidori driven as a five-state machine. A configure call sets it to forming. It moves
	 * to armed after CHIDORI_FORM_TICKS, then to dashing through beginPlayerDash or the NPC
	 * auto-launch. From there it goes to impact and dissolve, or straight to dissolve through
	 * finishWithoutImpact, and it is removed after dissolving.
	 */
	public static class ChidoriEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Only range checks in requireState guard these values, so states must stay contiguous
		 * from FORMING to DISSOLVE.
		 */
		public static final int STATE_FORMING = 0;
		public static final int STATE_ARMED = 1;
		public static final int STATE_DASHING = 2;
		public static final int STATE_IMPACT = 3;
		public static final int STATE_DISSOLVE = 4;

		/**
		 * NBT type ids used by the readers: 99 accepts any numeric tag and 8 means a string tag.
		 */
		private static final int TAG_ANY_NUMERIC = 99;
		private static final int TAG_STRING = 8;
		/**
		 * After an impact the flash lasts 4 steps before dissolving. A miss dissolves in 5 steps,
		 * while a hit dissolves in 10.
		 */
		private static final int IMPACT_FLASH_TICKS = 4;
		private static final int MISS_DISSOLVE_TICKS = 5;

		/**
		 * Same limit for writing and reading the requirement id, so a longer id cannot round-trip
		 * through spawn data.
		 */
		private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;

		/**
		 * Entity id of the owner, synced so clients can find the caster. It stays -1 until
		 * configured.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_START_TICK =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187192_b);
		/**
		 * Synced impact point, stored as floats. A miss sets it 32 blocks above the hand, which
		 * the dissolve step uses to tell a miss from a hit.
		 */
		private static final DataParameter<Float> HIT_X =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);
		/**
		 * Synced dash direction, kept unit length by setDashDirection, with a default of +Z.
		 */
		private static final DataParameter<Float> DIRECTION_X =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIRECTION_Y =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIRECTION_Z =
				EntityDataManager.func_187226_a(ChidoriEntity.class, DataSerializers.field_187193_c);

		/**
		 * The UUID is the lasting owner identity. ownerId is a cached entity id that getOwner
		 * refreshes whenever it resolves the owner.
		 */
		private UUID ownerUuid;
		private UUID npcTargetUuid;
		private int ownerId = -1;
		/**
		 * A normal combat slot for player casts and 0 for NPC casts; requireSlot accepts both.
		 */
		private int slot;
		/**
		 * Placeholder until configure replaces it with a validated, registered id.
		 */
		private String requirementId = "sasuke_uchiha_chidori";
		private float damage;
		/**
		 * heldAge counts steps while forming or armed; dashAge counts completed dash steps without
		 * a hit.
		 */
		private int heldAge;
		private int dashAge;
		/**
		 * NPC timing given at configuration, where cooldown must be above 0 and recovery at least
		 * 0. Loading clamps both to non-negative.
		 */
		private int npcCooldownTicks;
		private int npcRecoveryTicks;
		/**
		 * Set by configureNpc so the armed state steers and launches by itself instead of waiting
		 * for a player call.
		 */
		private boolean npcAutoLaunch;
		/**
		 * cooldownFinished makes the player channel finish run at most once; finished makes impact
		 * and the no-impact finish run at most once.
		 */
		private boolean cooldownFinished;
		private boolean finished;

		/**
		 * The packet argument is ignored; the real fields arrive afterwards through readSpawnData.
		 */
		public ChidoriEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHIDORI, world);
		}

		public ChidoriEntity(EntityType<? extends ChidoriEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Throws unless the owner is a live server-side player and the slot is a normal combat
		 * slot, so callers must check before spawning.
		 */
		public void configurePlayer(ServerPlayerEntity owner, int slot, String requirementId, float damage) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
				throw new IllegalArgumentException("Player Chidori configuration requires a live server player.");
			}
			if (!ShinobiBuildSystem.isNormalSlot(slot)) {
				throw new IllegalArgumentException("Player Chidori requires a normal combat slot: " + slot);
			}
			configure(owner, slot, requirementId, damage);
		}

		/**
		 * Throws unless caster and target are both alive in one server world and the timings are
		 * valid; for example, cooldownTicks 0 is rejected.
		 */
		public void configureNpc(LivingEntity owner, LivingEntity target, String requirementId, float damage, int cooldownTicks,
				int recoveryTicks) {
			if (owner == null || target == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
					|| owner.field_70170_p != target.field_70170_p || !owner.func_70089_S() || !target.func_70089_S()) {
				throw new IllegalArgumentException(
						"NPC Chidori configuration requires a live caster and target in one server world.");
			}
			if (cooldownTicks <= 0 || recoveryTicks < 0) {
				throw new IllegalArgumentException("NPC Chidori timing is invalid.");
			}
			// Runs configure first, so an invalid damage or requirement id throws before any NPC
			// field is set.
			configure(owner, 0, requirementId, damage);
			this.npcAutoLaunch = true;
			this.npcTargetUuid = target.func_110124_au();
			this.npcCooldownTicks = cooldownTicks;
			this.npcRecoveryTicks = recoveryTicks;
		}

		/**
		 * Rejects NaN, infinite, zero and negative damage. Resets ages and both flags so a
		 * reconfigured entity starts over. Aims the dash from the owner's look, seeds the hit
		 * point at the hand, enters forming and moves to the hand.
		 */
		private void configure(LivingEntity owner, int slot, String requirementId, float damage) {
			if (!Float.isFinite(damage) || damage <= 0f) {
				throw new IllegalArgumentException("Chidori damage must be positive and finite.");
			}
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.slot = slot;
			this.requirementId = requireRequirementId(requirementId);
			this.damage = damage;
			this.heldAge = 0;
			this.dashAge = 0;
			this.cooldownFinished = false;
			this.finished = false;
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			// Mixes owner id, owner age and a random int; integer overflow wraps in Java. The
			// value is passed to the impact effects as their seed.
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					Integer.valueOf(owner.func_145782_y() * 73471 + owner.field_70173_aa * 97 + owner.func_70681_au().nextInt()));
			setDashDirection(clampDashDirection(owner.func_70040_Z(), owner));
			setHitPosition(getHandCenter(owner, 1f));
			// setState also stamps the phase start tick, so phase age restarts from zero here.
			setState(STATE_FORMING);
			setPositionToHand(owner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
			this.field_70180_af.func_187214_a(STATE, Integer.valueOf(STATE_FORMING));
			this.field_70180_af.func_187214_a(PHASE_START_TICK, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(HIT_X, Float.valueOf(0f));
			this.field_70180_af.func_187214_a(HIT_Y, Float.valueOf(0f));
			this.field_70180_af.func_187214_a(HIT_Z, Float.valueOf(0f));
			this.field_70180_af.func_187214_a(DIRECTION_X, Float.valueOf(0f));
			this.field_70180_af.func_187214_a(DIRECTION_Y, Float.valueOf(0f));
			this.field_70180_af.func_187214_a(DIRECTION_Z, Float.valueOf(1f));
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			func_189654_d(true);
			if (this.field_70170_p.field_72995_K) {
				if (getState() == STATE_FORMING) {
					this.heldAge++;
				}
				return;
			}

			int currentState = getState();
			if (currentState == STATE_IMPACT) {
				// Example: impact set at tick 40 becomes dissolve once the tick counter reaches
				// 44.
				if (getPhaseAge(0f) >= IMPACT_FLASH_TICKS) {
					setState(STATE_DISSOLVE);
				}
				return;
			}
			if (currentState == STATE_DISSOLVE) {
				// An impact sets the hit point and the entity position to the same point, so the
				// longer 10-step dissolve runs. A miss puts the hit point 32 blocks above the
				// position, so the 5-step dissolve runs.
				int dissolveTicks = getImpactPosition().func_72436_e(func_213303_ch()) < 0.01D ? 10 : MISS_DISSOLVE_TICKS;
				if (getPhaseAge(0f) >= dissolveTicks) {
					func_70106_y();
				}
				return;
			}

			LivingEntity owner = getOwner();
			// A missing, dead or cross-world owner removes the entity at once, with no dissolve
			// phase and no cooldown call.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p) {
				func_70106_y();
				return;
			}
			// Root or silence cancels the cast through the normal no-impact finish, which also
			// settles the player's cooldown.
			if (CombatControlStatusSystem.isMovementRooted(owner) || CombatControlStatusSystem.isJutsuSilenced(owner)) {
				finishWithoutImpact(owner);
				return;
			}

			// Held states follow the hand and re-aim from the current look every step. The
			// lifetime check comes before the armed switch, so heldAge 200 always ends the cast.
			if (currentState == STATE_FORMING || currentState == STATE_ARMED) {
				this.heldAge++;
				setPositionToHand(owner);
				setDashDirection(clampDashDirection(owner.func_70040_Z(), owner));
				if (this.heldAge >= CHIDORI_HELD_LIFETIME_TICKS) {
					finishWithoutImpact(owner);
					return;
				}
				// Example: forming starts at heldAge 0 and turns armed on the step where heldAge
				// reaches 12.
				if (currentState == STATE_FORMING && this.heldAge >= CHIDORI_FORM_TICKS) {
					setState(STATE_ARMED);
					currentState = STATE_ARMED;
				}
				// NPCs launch by themselves once armed and only chase and face the target while
				// forming; player casts wait for beginPlayerDash.
				if (currentState == STATE_ARMED && this.npcAutoLaunch) {
					tickNpcLaunch(owner);
				} else if (currentState == STATE_FORMING && this.npcAutoLaunch) {
					maintainNpcTarget(owner, false);
				}
			} else if (currentState == STATE_DASHING) {
				tickDash(owner);
			}
		}

		/**
		 * Refused on the client, outside the armed state, or for anyone but the owner by UUID. The
		 * dash follows the player's look at the time of the call.
		 */
		public boolean beginPlayerDash(ServerPlayerEntity owner) {
			if (owner == null || this.field_70170_p.field_72995_K || getState() != STATE_ARMED || !isOwnedBy(owner)) {
				return false;
			}
			return beginDash(owner, owner.func_70040_Z());
		}

		/**
		 * Clears mob navigation so path following does not fight the dash, then swings the main
		 * hand and enters dashing with dashAge reset.
		 */
		private boolean beginDash(LivingEntity owner, Vector3d requestedDirection) {
			if (getState() != STATE_ARMED || owner == null || !owner.func_70089_S()) {
				return false;
			}
			setDashDirection(clampDashDirection(requestedDirection, owner));
			this.dashAge = 0;
			if (owner instanceof MobEntity) {
				((MobEntity) owner).func_70661_as().func_75499_g();
			}
			owner.func_184609_a(Hand.MAIN_HAND);
			setState(STATE_DASHING);
			return true;
		}

		/**
		 * Launch range is 16 plus half the target width, at least 0.4. For width 0.6 that is 16.4,
		 * compared squared against 268.96. The aim point is 55% up the target; beginDash still
		 * clamps its pitch.
		 */
		private void tickNpcLaunch(LivingEntity owner) {
			LivingEntity target = maintainNpcTarget(owner, true);
			if (target == null || this.finished) {
				return;
			}
			double launchRange = CHIDORI_DASH_RANGE + Math.max(0.4D, target.func_213311_cf() * 0.5D);
			if (owner.func_70068_e(target) <= launchRange * launchRange) {
				Vector3d targetPoint = target.func_213303_ch()
						.func_72441_c(0D, target.func_213302_cg() * 0.55D, 0D)
						.func_178788_d(owner.func_174824_e(1f));
				beginDash(owner, targetPoint);
			}
		}

		/**
		 * Ends the cast if the target is invalid or more than 24 blocks away (576 squared). Mobs
		 * turn toward the target with 45-degree limits. They path toward it while forming, and
		 * while armed only when outside launch range, at speed 1.16 and 1.28.
		 */
		private LivingEntity maintainNpcTarget(LivingEntity owner, boolean armed) {
			LivingEntity target = getNpcTarget();
			if (!isValidTarget(owner, target) || owner.func_70068_e(target) > 24D * 24D) {
				finishWithoutImpact(owner);
				return null;
			}
			if (owner instanceof MobEntity) {
				MobEntity mob = (MobEntity) owner;
				mob.func_70625_a(target, 45f, 45f);
				mob.func_70671_ap().func_75651_a(target, 45f, 45f);
				double launchRange = CHIDORI_DASH_RANGE + Math.max(0.4D, target.func_213311_cf() * 0.5D);
				if (!armed || owner.func_70068_e(target) > launchRange * launchRange) {
					mob.func_70661_as().func_75497_a(target, armed ? 1.28D : 1.16D);
				}
			}
			return target;
		}

		/**
		 * Re-checked at the top of each step, so a dash whose age already reached the limit, for
		 * example after loading, ends immediately.
		 */
		private void tickDash(LivingEntity owner) {
			if (this.dashAge >= CHIDORI_DASH_TICKS) {
				finishWithoutImpact(owner);
				return;
			}

			Vector3d direction = getDashDirection();
			Vector3d start = owner.func_213303_ch();
			// Each step asks for about 1.33 blocks along the locked direction. Border, footprint,
			// loaded-block and loaded-area checks at the destination end the dash instead of
			// moving into unloaded or outside space.
			double distance = CHIDORI_DASH_RANGE / CHIDORI_DASH_TICKS;
			Vector3d requestedDelta = direction.func_186678_a(distance);
			Vector3d requestedPosition = start.func_178787_e(requestedDelta);
			BlockPos requestedFeet = new BlockPos(requestedPosition.field_72450_a,
					requestedPosition.field_72448_b + owner.func_213302_cg() * 0.5D, requestedPosition.field_72449_c);
			AxisAlignedBB requestedFootprint = owner.func_174813_aQ().func_191194_a(requestedDelta);
			if (!this.field_70170_p.func_175723_af().func_177746_a(requestedFeet)
					|| !isFullyInsideWorldBorder(this.field_70170_p, requestedFootprint)
					|| !this.field_70170_p.func_175667_e(requestedFeet)
					|| !this.field_70170_p.isAreaLoaded(requestedFeet, 1)) {
				finishWithoutImpact(owner);
				return;
			}

			// Terrain is traced at mid-body height rather than at the feet, so low steps do not
			// stop the dash.
			Vector3d startHead = start.func_72441_c(0D, owner.func_213302_cg() * 0.5D, 0D);
			Vector3d requestedHead = requestedPosition.func_72441_c(0D, owner.func_213302_cg() * 0.5D, 0D);
			BlockRayTraceResult terrain = this.field_70170_p.func_217299_a(new RayTraceContext(startHead, requestedHead,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
			boolean terrainHit = terrain.func_216346_c() != RayTraceResult.Type.MISS;
			Vector3d appliedDelta = requestedDelta;
			if (terrainHit) {
				// Stops 0.15 short of the block hit, never below zero. Example: a wall 0.9 away
				// allows a move of 0.75.
				double allowed = Math.max(0D, startHead.func_72438_d(terrain.func_216347_e()) - 0.15D);
				appliedDelta = direction.func_186678_a(Math.min(requestedDelta.func_72433_c(), allowed));
			}

			AxisAlignedBB oldFootprint = owner.func_174813_aQ();
			// Moves the owner with collision, then zeroes its motion so no leftover velocity
			// carries past the dash step.
			owner.func_213315_a(MoverType.PLAYER, appliedDelta);
			owner.func_213317_d(Vector3d.field_186680_a);
			owner.field_70133_I = true;
			Vector3d actualPosition = owner.func_213303_ch();
			// Sends the resulting position and the player's current rotation to the player's
			// connection, so the client matches the server-side move.
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				player.field_71135_a.func_147364_a(actualPosition.field_72450_a, actualPosition.field_72448_b, actualPosition.field_72449_c,
						player.field_70177_z, player.field_70125_A);
			}
			setPositionToHand(owner);
			Vector3d actualDelta = actualPosition.func_178788_d(start);
			// Collision may have pushed the owner sideways; if the actual move no longer follows
			// the locked direction, as ChidoriDashCollision judges it, the dash ends.
			if (!ChidoriDashCollision.followsLockedDirection(direction, actualDelta)) {
				finishWithoutImpact(owner);
				return;
			}
			AxisAlignedBB newFootprint = owner.func_174813_aQ();
			Vector3d actualHead = startHead.func_178787_e(actualDelta);

			// Joins the boxes before and after the move and grows the result by 0.35, so targets
			// passed during the step are still candidates.
			AxisAlignedBB sweep = oldFootprint.func_111270_a(newFootprint).func_186662_g(CHIDORI_SWEEP_EXPANSION);
			TargetHit target = findFirstTarget(owner, sweep, startHead, actualHead);
			if (target != null) {
				impactTarget(owner, target.target, target.position);
				return;
			}

			// dashAge grows only on steps without a hit. Hitting terrain, stopping short of the
			// applied distance or reaching 12 steps all end the dash as a miss.
			this.dashAge++;
			if (terrainHit || ChidoriDashCollision.stoppedShort(direction, actualDelta, appliedDelta.func_72433_c())
					|| this.dashAge >= CHIDORI_DASH_TICKS) {
				finishWithoutImpact(owner);
			}
		}

		/**
		 * Each candidate's box is grown by half the owner's width or height plus 0.35 before
		 * tracing; an owner 0.6 wide adds 0.65 horizontally. A contact blocked by terrain is
		 * skipped. The nearest contact by squared distance wins, and null means no hit.
		 */
		private TargetHit findFirstTarget(LivingEntity owner, AxisAlignedBB sweep, Vector3d start, Vector3d end) {
			List<LivingEntity> candidates =
					this.field_70170_p.func_175647_a(LivingEntity.class, sweep, entry -> isValidTarget(owner, entry));
			TargetHit best = null;
			double bestDistance = Double.MAX_VALUE;
			double horizontalGrow = owner.func_213311_cf() * 0.5D + CHIDORI_SWEEP_EXPANSION;
			double verticalGrow = owner.func_213302_cg() * 0.5D + CHIDORI_SWEEP_EXPANSION;
			for (LivingEntity candidate : candidates) {
				Optional<ChidoriDashCollision.Contact> contact = ChidoriDashCollision.traceTarget(start, end,
						candidate.func_174813_aQ(), horizontalGrow, verticalGrow);
				if (!contact.isPresent()) {
					continue;
				}
				ChidoriDashCollision.Contact hit = contact.get();
				BlockRayTraceResult lineOfSight = this.field_70170_p.func_217299_a(new RayTraceContext(start, hit.bodyContact,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
				if (lineOfSight.func_216346_c() != RayTraceResult.Type.MISS) {
					continue;
				}
				if (hit.distanceSquared < bestDistance) {
					best = new TargetHit(candidate, hit.bodyContact);
					bestDistance = hit.distanceSquared;
				}
			}
			return best;
		}

		/**
		 * The finished guard makes damage apply at most once. A null contact falls back to 55% up
		 * the target. The hit is then clamped into the target's box so effects land on the body.
		 */
		private void impactTarget(LivingEntity owner, LivingEntity target, Vector3d contact) {
			if (this.finished) {
				return;
			}
			Vector3d fallback = target.func_213303_ch().func_72441_c(0D, target.func_213302_cg() * 0.55D, 0D);
			Vector3d approximateHit = contact == null ? fallback : contact;
			AxisAlignedBB targetBox = target.func_174813_aQ();
			Vector3d hit = new Vector3d(
					MathHelper.func_151237_a(approximateHit.field_72450_a, targetBox.field_72340_a, targetBox.field_72336_d),
					MathHelper.func_151237_a(approximateHit.field_72448_b, targetBox.field_72338_b, targetBox.field_72337_e),
					MathHelper.func_151237_a(approximateHit.field_72449_c, targetBox.field_72339_c, targetBox.field_72334_f));
			// Motion and its changed flag are restored after the damage call, so the target keeps
			// the motion it had before the hit.
			Vector3d preservedVelocity = target.func_213322_ci();
			boolean preservedVelocityChange = target.field_70133_I;
			target.func_70097_a(ElementalJutsuDamage.chidori(owner), this.damage);
			target.func_213317_d(preservedVelocity);
			target.field_70133_I = preservedVelocityChange;
			// Cooldown is settled before finished is set. The entity then moves onto the hit
			// point, which makes the dissolve step pick the longer hit timing.
			finishPlayerCooldown(owner);
			this.finished = true;
			setHitPosition(hit);
			func_70107_b(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
			setState(STATE_IMPACT);

			// Effects and sound are spawned only on a server world, with the synced seed so
			// clients can draw a matching burst.
			if (this.field_70170_p instanceof ServerWorld) {
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				Vector3d direction = getDashDirection();
				LightningStyleVfxEntity.spawn(serverWorld, 10, hit,
						hit.func_178787_e(direction.func_186678_a(1.4D)), Math.max(1.2f, target.func_213311_cf() * 1.35f),
						CHIDORI_IMPACT_TICKS, getVisualSeed());
				JutsuVisualBurstNetwork.send(serverWorld, 35, hit, direction, 1.0F, 0, getVisualSeed(), 96D);
				JutsuSoundHelper.playChidoriImpact(serverWorld, hit);
			}
		}

		/**
		 * Owner-only cancel; returns false when already finished. Unlike an impact, it runs the
		 * miss dissolve.
		 */
		public boolean consumeWithoutImpact(ServerPlayerEntity owner) {
			if (owner == null || this.finished || !isOwnedBy(owner)) {
				return false;
			}
			finishWithoutImpact(owner);
			return true;
		}

		/** Finishes the owner's cooldown and removes this Chidori at once, without an impact. */
		public boolean consumeAfterOwnerTransfer(ServerPlayerEntity owner) {
			// Skips the dissolve state entirely, so clients see no miss effect before removal.
			if (owner == null || this.finished || !isOwnedBy(owner)) {
				return false;
			}
			finishPlayerCooldown(owner);
			this.finished = true;
			func_70106_y();
			return true;
		}

		/**
		 * Does nothing after the first finish. With no owner it falls back to the entity's own
		 * position, and the hit point is set 32 blocks above so dissolve picks the miss timing.
		 */
		private void finishWithoutImpact(LivingEntity owner) {
			if (this.finished) {
				return;
			}
			finishPlayerCooldown(owner);
			this.finished = true;
			Vector3d origin = owner == null ? func_213303_ch() : getHandCenter(owner, 1f);
			setHitPosition(origin.func_72441_c(0D, 32D, 0D));
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			setState(STATE_DISSOLVE);
		}

		/**
		 * A player's first call finishes the channel and sets the flag. Later player calls and all
		 * non-player calls only clear the active reference, and a null owner does nothing.
		 */
		private void finishPlayerCooldown(LivingEntity owner) {
			if (!this.cooldownFinished && owner instanceof ServerPlayerEntity) {
				this.cooldownFinished = true;
				ChidoriJutsuCastHelper.finishPlayerChannel((ServerPlayerEntity) owner, this);
			} else if (owner != null) {
				ChidoriJutsuCastHelper.clearActive(owner, this);
			}
		}

		public int getOwnerEntityId() {
			return ((Integer) this.field_70180_af.func_187225_a(OWNER_ID)).intValue();
		}

		public int getSlot() {
			return this.slot;
		}

		public int getState() {
			return ((Integer) this.field_70180_af.func_187225_a(STATE)).intValue();
		}

		public int getPhaseStartTick() {
			return ((Integer) this.field_70180_af.func_187225_a(PHASE_START_TICK)).intValue();
		}

		public int getVisualSeed() {
			return ((Integer) this.field_70180_af.func_187225_a(VISUAL_SEED)).intValue();
		}

		/**
		 * Steps since the last state change plus the partial tick, never negative. Loading and
		 * spawn data reset the start tick, so phase age then counts from zero on the same counter.
		 */
		public float getPhaseAge(float partialTicks) {
			return Math.max(0f, this.field_70173_aa + partialTicks - getPhaseStartTick());
		}

		/**
		 * Returns 1 outside forming. Example: heldAge 6 with partial 0.5 gives 6.5 / 12, about
		 * 0.54.
		 */
		public float getFormationProgress(float partialTicks) {
			if (getState() != STATE_FORMING) {
				return 1f;
			}
			return MathHelper.func_76131_a((this.heldAge + partialTicks) / (float) CHIDORI_FORM_TICKS, 0f, 1f);
		}

		/**
		 * Dashing counts as held, so the render anchor stays at the hand during the dash.
		 */
		public boolean isHeldState() {
			int state = getState();
			return state == STATE_FORMING || state == STATE_ARMED || state == STATE_DASHING;
		}

		public boolean isFormed() {
			return getState() == STATE_ARMED;
		}

		public boolean isFinished() {
			return this.finished || getState() == STATE_IMPACT || getState() == STATE_DISSOLVE || this.field_70128_L;
		}

		/**
		 * Matches by UUID, not by entity id, so ownership survives an owner's id changing.
		 */
		public boolean isOwnedBy(LivingEntity owner) {
			return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Tries the cached entity id first and checks its UUID, then searches by UUID on the
		 * server and resyncs OWNER_ID. On the client it returns null when the id lookup fails.
		 */
		public LivingEntity getOwner() {
			if (this.ownerUuid == null) {
				return null;
			}
			Entity directlyResolved =
					this.field_70170_p != null && getOwnerEntityId() >= 0 ? this.field_70170_p.func_73045_a(getOwnerEntityId()) : null;
			if (directlyResolved instanceof LivingEntity && this.ownerUuid.equals(directlyResolved.func_110124_au())) {
				LivingEntity directResult = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, directlyResolved);
				if (directResult != null) {
					this.ownerId = directResult.func_145782_y();
					return directResult;
				}
			}
			if (this.field_70170_p instanceof ServerWorld && this.ownerUuid != null) {
				LivingEntity result = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) this.field_70170_p, this.ownerUuid);
				if (result != null) {
					this.ownerId = result.func_145782_y();
					this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
				}
				return result;
			}
			return null;
		}

		public Vector3d getImpactPosition() {
			return new Vector3d(((Float) this.field_70180_af.func_187225_a(HIT_X)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(HIT_Y)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(HIT_Z)).floatValue());
		}

		/**
		 * Normalized again on read, with a +Z fallback, since synced floats may arrive
		 * unnormalized or near zero.
		 */
		public Vector3d getDashDirection() {
			return safeNormalize(new Vector3d(((Float) this.field_70180_af.func_187225_a(DIRECTION_X)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(DIRECTION_Y)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(DIRECTION_Z)).floatValue()), new Vector3d(0D, 0D, 1D));
		}

		/**
		 * The impact point during impact, the owner's hand while held, and otherwise the
		 * interpolated entity position.
		 */
		public Vector3d getRenderAnchor(float partialTicks) {
			if (getState() == STATE_IMPACT) {
				return getImpactPosition();
			}
			LivingEntity owner = getOwner();
			if (owner != null && isHeldState()) {
				return getHandCenter(owner, partialTicks);
			}
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_()));
		}

		/**
		 * Anchor relative to the interpolated entity origin, so a renderer drawing at the entity's
		 * position can offset to the hand or hit point.
		 */
		public Vector3d getRenderLocalOffset(float partialTicks) {
			Vector3d origin = new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_()));
			return getRenderAnchor(partialTicks).func_178788_d(origin);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"));
			this.ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
			this.npcTargetUuid = compound.func_186855_b("NpcTarget") ? compound.func_186857_a("NpcTarget") : null;
			this.slot = requireSlot(readRequiredInt(compound, "Slot"));
			this.requirementId = requireRequirementId(readRequiredString(compound, "RequirementId"));
			this.damage = requirePositiveFloat(readRequiredFloat(compound, "Damage"), "saved damage");
			this.heldAge = Math.max(0, readRequiredInt(compound, "HeldAge"));
			this.dashAge = Math.max(0, readRequiredInt(compound, "DashAge"));
			this.npcCooldownTicks = Math.max(0, readRequiredInt(compound, "NpcCooldown"));
			this.npcRecoveryTicks = Math.max(0, readRequiredInt(compound, "NpcRecovery"));
			this.npcAutoLaunch = compound.func_74767_n("NpcAutoLaunch");
			this.cooldownFinished = compound.func_74767_n("CooldownFinished");
			this.finished = compound.func_74767_n("Finished");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(readRequiredInt(compound, "State"))));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(0));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(readRequiredInt(compound, "VisualSeed")));
			setHitPosition(new Vector3d(readRequiredFloat(compound, "HitX"), readRequiredFloat(compound, "HitY"),
					readRequiredFloat(compound, "HitZ")));
			setDashDirection(new Vector3d(readRequiredFloat(compound, "DirectionX"), readRequiredFloat(compound, "DirectionY"),
					readRequiredFloat(compound, "DirectionZ")));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			if (this.npcTargetUuid != null) {
				compound.func_186854_a("NpcTarget", this.npcTargetUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId));
			compound.func_74776_a("Damage", this.damage);
			compound.func_74768_a("HeldAge", this.heldAge);
			compound.func_74768_a("DashAge", this.dashAge);
			compound.func_74768_a("NpcCooldown", this.npcCooldownTicks);
			compound.func_74768_a("NpcRecovery", this.npcRecoveryTicks);
			compound.func_74757_a("NpcAutoLaunch", this.npcAutoLaunch);
			compound.func_74757_a("CooldownFinished", this.cooldownFinished);
			compound.func_74757_a("Finished", this.finished);
			compound.func_74768_a("State", getState());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74776_a("HitX", ((Float) this.field_70180_af.func_187225_a(HIT_X)).floatValue());
			compound.func_74776_a("HitY", ((Float) this.field_70180_af.func_187225_a(HIT_Y)).floatValue());
			compound.func_74776_a("HitZ", ((Float) this.field_70180_af.func_187225_a(HIT_Z)).floatValue());
			compound.func_74776_a("DirectionX", ((Float) this.field_70180_af.func_187225_a(DIRECTION_X)).floatValue());
			compound.func_74776_a("DirectionY", ((Float) this.field_70180_af.func_187225_a(DIRECTION_Y)).floatValue());
			compound.func_74776_a("DirectionZ", ((Float) this.field_70180_af.func_187225_a(DIRECTION_Z)).floatValue());
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(this.ownerUuid != null);
			if (this.ownerUuid != null) {
				buffer.func_179252_a(this.ownerUuid);
			}
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.writeFloat(this.damage);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(getPhaseStartTick());
			buffer.func_150787_b(getVisualSeed());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(HIT_X)).floatValue());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(HIT_Y)).floatValue());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(HIT_Z)).floatValue());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(DIRECTION_X)).floatValue());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(DIRECTION_Y)).floatValue());
			buffer.writeFloat(((Float) this.field_70180_af.func_187225_a(DIRECTION_Z)).floatValue());
			buffer.func_150787_b(this.heldAge);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireOwnerId(buffer.func_150792_a());
			if (!buffer.readBoolean()) {
				throw new IllegalStateException("Chidori spawn data is missing owner metadata.");
			}
			this.ownerUuid = buffer.func_179253_g();
			this.slot = requireSlot(buffer.func_150792_a());
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH));
			this.damage = requirePositiveFloat(buffer.readFloat(), "spawn damage");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(buffer.func_150792_a())));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(Math.max(0, buffer.func_150792_a())));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(buffer.func_150792_a()));
			setHitPosition(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
			setDashDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
			this.heldAge = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori spawn data");
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return func_174813_aQ().func_186662_g(getState() == STATE_IMPACT ? 7D : 3D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 96D * 96D;
		}

		/**
		 * Resolves the target by UUID on the server only, so it returns null on the client or when
		 * the entity is missing or not living.
		 */
		private LivingEntity getNpcTarget() {
			if (this.field_70170_p instanceof ServerWorld && this.npcTargetUuid != null) {
				Entity entry = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
				return entry instanceof LivingEntity ? (LivingEntity) entry : null;
			}
			return null;
		}

		/**
		 * Validates the state and stamps the current tick, so every state change restarts
		 * getPhaseAge.
		 */
		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(state)));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(this.field_70173_aa));
		}

		private void setPositionToHand(LivingEntity owner) {
			Vector3d hand = getHandCenter(owner, 1f);
			func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
		}

		/**
		 * Throws on non-finite input; coordinates are narrowed to float for syncing.
		 */
		private void setHitPosition(Vector3d position) {
			Vector3d safe = requireFiniteVector(position, "hit position");
			this.field_70180_af.func_187227_b(HIT_X, Float.valueOf((float) safe.field_72450_a));
			this.field_70180_af.func_187227_b(HIT_Y, Float.valueOf((float) safe.field_72448_b));
			this.field_70180_af.func_187227_b(HIT_Z, Float.valueOf((float) safe.field_72449_c));
		}

		/**
		 * Throws on non-finite input and normalizes, falling back to +Z for near-zero vectors.
		 */
		private void setDashDirection(Vector3d direction) {
			Vector3d safe = safeNormalize(requireFiniteVector(direction, "dash direction"), new Vector3d(0D, 0D, 1D));
			this.field_70180_af.func_187227_b(DIRECTION_X, Float.valueOf((float) safe.field_72450_a));
			this.field_70180_af.func_187227_b(DIRECTION_Y, Float.valueOf((float) safe.field_72448_b));
			this.field_70180_af.func_187227_b(DIRECTION_Z, Float.valueOf((float) safe.field_72449_c));
		}

		/**
		 * Limits the vertical part to ±0.25 and scales the horizontal part so the result stays
		 * unit length. Example: look (0, 0.6, 0.8) gives (0, 0.25, 0.968). A straight up or down
		 * look falls back to the owner's yaw, or to +Z with no owner.
		 */
		private static Vector3d clampDashDirection(Vector3d requested, LivingEntity owner) {
			Vector3d look = requireFiniteVector(requested, "requested dash direction");
			double upward = MathHelper.func_151237_a(look.field_72448_b, -0.25D, 0.25D);
			Vector3d horizontalLook = new Vector3d(look.field_72450_a, 0D, look.field_72449_c);
			if (horizontalLook.func_189985_c() < 1.0E-6D) {
				float yaw = owner == null ? 0f : owner.field_70177_z * ((float) Math.PI / 180f);
				horizontalLook = new Vector3d(-MathHelper.func_76126_a(yaw), 0D, MathHelper.func_76134_b(yaw));
			}
			double horizontalScale = Math.sqrt(Math.max(0D, 1D - upward * upward));
			return horizontalLook.func_72432_b().func_186678_a(horizontalScale).func_72441_c(0D, upward, 0D);
		}

		/**
		 * Interpolated position raised by max(0.55, 0.67 × height), then moved 0.2 forward along
		 * body yaw, 0.12 along the look and 0.38 sideways. The side flips when a player's hand
		 * side is LEFT. Example: height 1.8 gives a rise of about 1.21.
		 */
		private static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
			if (owner == null) {
				return Vector3d.field_186680_a;
			}
			double ownerX = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
			double ownerY = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
			double ownerZ = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
			Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0D, 0D, 1D));
			float body = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq) * ((float) Math.PI / 180f);
			Vector3d forward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(body), 0D, MathHelper.func_76134_b(body)),
					new Vector3d(0D, 0D, 1D));
			Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0D, forward.field_72450_a), new Vector3d(1D, 0D, 0D));
			double side = owner instanceof PlayerEntity && ((PlayerEntity) owner).func_184591_cq() == HandSide.LEFT ? -1D : 1D;
			double y = Math.max(0.55D, owner.func_213302_cg() * 0.67D);
			return new Vector3d(ownerX, ownerY + y, ownerZ).func_178787_e(forward.func_186678_a(0.2D)).func_178787_e(look.func_186678_a(0.12D))
					.func_178787_e(right.func_186678_a(0.38D * side));
		}

		private static boolean isValidTarget(LivingEntity owner, LivingEntity candidate) {
			return ChidoriTechniqueSupport.isValidTarget(owner, candidate);
		}

		/**
		 * Throws for anything outside FORMING to DISSOLVE, including corrupt saved or packet
		 * values.
		 */
		private static int requireState(int state) {
			if (state < STATE_FORMING || state > STATE_DISSOLVE) {
				throw new IllegalStateException("Invalid Chidori state: " + state);
			}
			return state;
		}

		/**
		 * Checks only the X and Z extents of the box against the border's bounds; a null world or
		 * box counts as outside.
		 */
		private static boolean isFullyInsideWorldBorder(World world, AxisAlignedBB footprint) {
			if (world == null || footprint == null) {
				return false;
			}
			WorldBorder border = world.func_175723_af();
			return footprint.field_72340_a >= border.func_177726_b() && footprint.field_72336_d <= border.func_177728_d()
					&& footprint.field_72339_c >= border.func_177736_c() && footprint.field_72334_f <= border.func_177733_e();
		}

		/**
		 * Rejects negative ids, including the -1 default.
		 */
		private static int requireOwnerId(int ownerId) {
			if (ownerId < 0) {
				throw new IllegalStateException("Invalid Chidori owner id: " + ownerId);
			}
			return ownerId;
		}

		/**
		 * Allows 0 for NPC casts besides the normal combat slots.
		 */
		private static int requireSlot(int slot) {
			if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
				throw new IllegalStateException("Invalid Chidori combat slot: " + slot);
			}
			return slot;
		}

		/**
		 * Requires a non-empty id known to JutsuRequirementRegistry. It is checked on configure,
		 * save, load and both spawn-data directions.
		 */
		private static String requireRequirementId(String requirementId) {
			if (requirementId == null || requirementId.isEmpty() || JutsuRequirementRegistry.get(requirementId) == null) {
				throw new IllegalStateException("Chidori requires a registered requirement id: " + requirementId);
			}
			return requirementId;
		}

		private static Vector3d requireFiniteVector(Vector3d vector, String label) {
			if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
					|| !Double.isFinite(vector.field_72449_c)) {
				throw new IllegalStateException("Chidori " + label + " must be finite.");
			}
			return vector;
		}

		private static float requirePositiveFloat(float value, String label) {
			if (!Float.isFinite(value) || value <= 0f) {
				throw new IllegalStateException("Chidori " + label + " must be positive and finite.");
			}
			return value;
		}

		/**
		 * Accepts any numeric tag type, so ints saved under another numeric type still load.
		 */
		private static int readRequiredInt(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Chidori saved data is missing " + key + ".");
			}
			return compound.func_74762_e(key);
		}

		/**
		 * Also rejects NaN and infinity, though it allows zero and negative values.
		 */
		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Chidori saved data is missing " + key + ".");
			}
			return requirePositiveOrFinite(compound.func_74760_g(key), key);
		}

		private static float requirePositiveOrFinite(float value, String label) {
			if (!Float.isFinite(value)) {
				throw new IllegalStateException("Chidori saved data has non-finite " + label + ".");
			}
			return value;
		}

		private static String readRequiredString(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_STRING)) {
				throw new IllegalStateException("Chidori saved data is missing " + key + ".");
			}
			return compound.func_74779_i(key);
		}

		/**
		 * Vectors too short to normalize are replaced by the normalized fallback.
		 */
		private static Vector3d safeNormalize(Vector3d direction, Vector3d fallback) {
			if (direction == null || direction.func_189985_c() < 1.0E-6D) {
				return fallback.func_72432_b();
			}
			return direction.func_72432_b();
		}

		/**
		 * Pairs a candidate with its body contact point for impactTarget.
		 */
		private static final class TargetHit {
			private final LivingEntity target;
			private final Vector3d position;

			private TargetHit(LivingEntity target, Vector3d position) {
				this.target = target;
				this.position = position;
			}
		}
	}

	/**
	 * Binds the spear controller behavior to CHIDORI_SPEAR_CONTROLLER; the packet constructor
	 * serves as the client factory.
	 */
	public static class ChidoriSpearEntity extends ChidoriSpearControllerEntity {
		public ChidoriSpearEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHIDORI_SPEAR_CONTROLLER, world);
		}

		public ChidoriSpearEntity(EntityType<? extends ChidoriSpearEntity> type, World world) {
			super(type, world);
		}
	}

	/**
	 * Binds the spear contact controller behavior to CHIDORI_SPEAR_CONTACT for spawning from
	 * packets.
	 */
	public static class ChidoriSpearContactEntity extends ChidoriSpearContactControllerEntity {
		public ChidoriSpearContactEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHIDORI_SPEAR_CONTACT, world);
		}

		public ChidoriSpearContactEntity(EntityType<? extends ChidoriSpearContactEntity> type, World world) {
			super(type, world);
		}
	}

	/**
	 * Binds the current controller behavior to CHIDORI_CURRENT for spawning from packets.
	 */
	public static class ChidoriCurrentEntity extends ChidoriCurrentControllerEntity {
		public ChidoriCurrentEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHIDORI_CURRENT, world);
		}

		public ChidoriCurrentEntity(EntityType<? extends ChidoriCurrentEntity> type, World world) {
			super(type, world);
		}
	}

	/**
	 * Binds the shock controller behavior to CHIDORI_CURRENT_SHOCK for spawning from packets.
	 */
	public static class ChidoriCurrentShockEntity extends ChidoriCurrentShockControllerEntity {
		public ChidoriCurrentShockEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHIDORI_CURRENT_SHOCK, world);
		}

		public ChidoriCurrentShockEntity(EntityType<? extends ChidoriCurrentShockEntity> type, World world) {
			super(type, world);
		}
	}
}
