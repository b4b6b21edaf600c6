/*
 * Registers three magnet-element jutsu entity types and runs their server-side combat logic, with
 * client-side particles driven by synced data parameters. Black iron is a homing projectile that
 * attaches to one opponent, roots and silences it, drags it in front of the owner and pulses
 * health damage and chakra drain until the encase time runs out. The iron sand assault carries two
 * constructs: the first flies at once and the second after a short delay, each exploding at the
 * first block or opponent in its path or at the endpoint. An opponent struck by both explosions
 * gets a longer root and a sealed coating, and each hit spawns or refreshes one coating entity
 * that follows its target until it expires. Each entity writes the same state into spawn data,
 * saved NBT and synced parameters, so renderers and particles see the same phases as the server.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.MagnetJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.IronSandWispParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;

@IceeramenModElements.ModElement.Tag
public class MagnetJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Black iron tuning. The projectile advances BLACK_IRON_PROJECTILE_SPEED blocks per server
	 * tick and is removed once its age counter reaches BLACK_IRON_FLIGHT_TIMEOUT_TICKS without
	 * attaching, so it covers at most about 44 blocks.
	 */
	public static final double BLACK_IRON_PROJECTILE_SPEED = 1.1;
	public static final int BLACK_IRON_FLIGHT_TIMEOUT_TICKS = 40;
	/**
	 * The same duration is passed to the root, silence and chakra-charge block, and it is also the
	 * number of attached ticks after which the entity removes itself.
	 */
	public static final int BLACK_IRON_ENCASE_TICKS = 60;
	/**
	 * With a pulse every 4 attached ticks over 60 ticks, pulses land at activeTicks 4, 8, ..., 60,
	 * which is 15 pulses: 7.5 health and 75 chakra in total. The pulse at tick 60 still fires
	 * because the pulse check runs before the removal check.
	 */
	public static final int BLACK_IRON_PULSE_INTERVAL_TICKS = 4;
	public static final float BLACK_IRON_HEALTH_DAMAGE_PER_PULSE = 0.50F;
	public static final double BLACK_IRON_CHAKRA_DRAIN_PER_PULSE = 5.0;
	public static final int BLACK_IRON_PULSE_COUNT = 15;
	/**
	 * The pull moves the target at most this many blocks per tick toward a point
	 * BLACK_IRON_HOLD_DISTANCE blocks ahead of the owner. The collision radius inflates the
	 * target's box for both the swept hit test and the end-point containment test.
	 */
	public static final double BLACK_IRON_PULL_SPEED = 0.35;
	public static final double BLACK_IRON_HOLD_DISTANCE = 1.5;
	public static final double BLACK_IRON_COLLISION_RADIUS = 0.62;

	/**
	 * Assault tuning. The endpoint lies at most ASSAULT_RANGE blocks from the owner's eye, and
	 * each construct steps at most ASSAULT_PROJECTILE_SPEED blocks per tick toward it.
	 */
	public static final double ASSAULT_RANGE = 16.0;
	public static final double ASSAULT_PROJECTILE_SPEED = 1.2;
	/**
	 * Construct 1 switches from waiting to flying once the assault entity's age reaches this many
	 * ticks.
	 */
	public static final int ASSAULT_SECOND_LAUNCH_DELAY_TICKS = 10;
	public static final float ASSAULT_EXPLOSION_DAMAGE = 20.0F;
	public static final double ASSAULT_EXPLOSION_RADIUS = 3.0;
	public static final int ASSAULT_STUN_TICKS = 30;
	/**
	 * A dual hit roots for 30 + 40 = 70 ticks and gives the coating the same 70-tick duration.
	 */
	public static final int ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS = 40;
	/**
	 * A construct stays in the impact state for this many ticks, so the client can draw the burst,
	 * before it counts as done.
	 */
	public static final int ASSAULT_IMPACT_VISUAL_TICKS = 16;
	public static final double ASSAULT_COLLISION_RADIUS = 0.58;

	/**
	 * Values of the synced PHASE parameter of black iron.
	 */
	private static final int PROJECTILE_FLYING = 0;
	private static final int PROJECTILE_ATTACHED = 1;
	/**
	 * Per-construct lifecycle codes stored in STATE_0 and STATE_1. A construct only moves forward:
	 * WAITING, then FLYING, then IMPACT, then DONE.
	 */
	private static final int ASSAULT_WAITING = 0;
	private static final int ASSAULT_FLYING = 1;
	private static final int ASSAULT_IMPACT = 2;
	private static final int ASSAULT_DONE = 3;
	private static final int TAG_LIST = 9;
	/**
	 * NBT type id for string tags. It is passed when reading the FirstHits list, so that list is
	 * read with string entries.
	 */
	private static final int TAG_STRING = 8;

	/**
	 * Black iron is a 1.25-block entity that moves by its own motion, so velocity updates are sent
	 * to clients. The custom client factory builds the entity from the spawn packet so that
	 * readSpawnData can fill in its state.
	 */
	public static final EntityType<BlackIronEntity> BLACK_IRON = (EntityType<BlackIronEntity>) EntityType.Builder
			.<BlackIronEntity>func_220322_a(BlackIronEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(96).setUpdateInterval(2).setCustomClientFactory(BlackIronEntity::new)
			.func_220321_a(1.25F, 1.25F).func_206830_a("magnet_black_iron").setRegistryName("magnet_black_iron");
	/**
	 * The assault entity uses a tiny box and no velocity updates. Its two constructs move only
	 * through the synced position parameters, not through the entity's own position.
	 */
	public static final EntityType<IronSandAssaultEntity> IRON_SAND_ASSAULT = (EntityType<IronSandAssaultEntity>) EntityType.Builder
			.<IronSandAssaultEntity>func_220322_a(IronSandAssaultEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(2).setCustomClientFactory(IronSandAssaultEntity::new)
			.func_220321_a(0.1F, 0.1F).func_206830_a("magnet_iron_sand_assault").setRegistryName("magnet_iron_sand_assault");
	/**
	 * The coating is sized like a standing mob and is repositioned onto its target every tick.
	 */
	public static final EntityType<IronSandCoatingEntity> IRON_SAND_COATING = (EntityType<IronSandCoatingEntity>) EntityType.Builder
			.<IronSandCoatingEntity>func_220322_a(IronSandCoatingEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(IronSandCoatingEntity::new)
			.func_220321_a(1.0F, 2.0F).func_206830_a("magnet_iron_sand_coating").setRegistryName("magnet_iron_sand_coating");

	public MagnetJutsuEntities(IceeramenModElements instance) {
		super(instance, 2510);
		// The renderer registration handler is only touched on the physical client, so a dedicated
		// server never loads the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> MagnetJutsuEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new MagnetJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Each type is handed over as a supplier, so registration reads the static field when the
		// element system asks for it.
		this.elements.entities.add(() -> BLACK_IRON);
		this.elements.entities.add(() -> IRON_SAND_ASSAULT);
		this.elements.entities.add(() -> IRON_SAND_COATING);
	}

	/**
	 * Single-target projectile with two phases. While flying it homes on its target; once attached
	 * it rides the target's centre, holds it near the owner and pulses damage until the encase
	 * time ends or the owner or target stops being valid.
	 */
	public static class BlackIronEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Synced numeric id of the target, so client-side lookups can find it; -1 means no target.
		 */
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(BlackIronEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(BlackIronEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(BlackIronEntity.class,
				DataSerializers.field_187192_b);

		/**
		 * targetUuid is the lasting identity of the target, used by the server lookup and saved to
		 * NBT. activeTicks counts ticks since attaching. controlApplied records whether the root
		 * succeeded, and the pull only runs when it did.
		 */
		private UUID targetUuid;
		private int activeTicks;
		private boolean controlApplied;

		public BlackIronEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BLACK_IRON, world);
		}

		public BlackIronEntity(EntityType<? extends BlackIronEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Throws if the owner is missing or the target is not a valid opponent. The launch
		 * direction points from the owner's eye to the target's mid-height and falls back to the
		 * owner's look vector when those points coincide. The projectile starts one block along
		 * that direction and carries a random visual seed.
		 */
		public void configure(LivingEntity owner, LivingEntity target, int slot) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Black Iron configuration");
			if (!KekkeiJutsuEntities.isValidTarget(requiredOwner, target)) {
				throw new IllegalArgumentException("Black Iron configuration requires a valid opponent.");
			}
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(
					targetCenter(target).func_178788_d(requiredOwner.func_174824_e(1.0F)),
					requiredOwner.func_70040_Z());
			Vector3d origin = requiredOwner.func_174824_e(1.0F).func_178787_e(direction.func_186678_a(1.0));
			this.configureBase(requiredOwner, origin, direction, slot, "magnet_black_iron");
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(PHASE, PROJECTILE_FLYING);
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
			this.func_213317_d(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(PHASE, PROJECTILE_FLYING);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.emitClientSmoke();
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			LivingEntity target = this.getTargetLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner) || !isLiveTarget(owner, target)) {
				this.func_70106_y();
				return;
			}
			if (this.isAttached()) {
				this.tickAttached(owner, target);
			} else {
				this.tickFlying(owner, target);
			}
		}

		/**
		 * Each tick steers by blending 55% of the current heading with 45% of the direction to the
		 * target centre. For example, a heading of (1,0,0) and a desired direction of (0,0,1) give
		 * (0.55,0,0.45), which normalizes to about (0.774,0,0.633), so the projectile turns
		 * gradually instead of snapping onto the target.
		 */
		private void tickFlying(LivingEntity owner, LivingEntity target) {
			if (this.field_70173_aa >= BLACK_IRON_FLIGHT_TIMEOUT_TICKS) {
				this.func_70106_y();
				return;
			}
			Vector3d start = this.func_213303_ch();
			Vector3d desired = KekkeiJutsuEntities.safeNormalize(
					targetCenter(target).func_178788_d(start), this.getJutsuDirection());
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(this.getJutsuDirection().func_186678_a(0.55)
					.func_178787_e(desired.func_186678_a(0.45)), desired);
			Vector3d end = start.func_178787_e(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			// If the lifecycle helper rejects the next position, this tick does nothing more.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			// Block and target hits are compared by squared distance from the start of the step. A
			// block strictly closer than the target ends the projectile. On a tie the target wins,
			// and when neither is hit both distances are infinite and flight continues.
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			Optional<Vector3d> targetHit = target.func_174813_aQ()
					.func_186662_g(BLACK_IRON_COLLISION_RADIUS).func_216365_b(start, end);
			double blockDistance = blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK
					? start.func_72436_e(blockHit.func_216347_e()) : Double.POSITIVE_INFINITY;
			double targetDistance = targetHit.isPresent()
					? start.func_72436_e(targetHit.get()) : Double.POSITIVE_INFINITY;
			if (blockDistance < targetDistance) {
				this.func_70106_y();
				return;
			}
			// The projectile attaches when the step's segment crosses the inflated box or when the
			// step ends inside it. Otherwise the new heading and motion are stored and the entity
			// is moved to the step's end.
			if (targetHit.isPresent()
					|| target.func_174813_aQ().func_186662_g(BLACK_IRON_COLLISION_RADIUS).func_72318_a(end)) {
				this.attach(owner, target);
			} else {
				this.setJutsuDirection(direction);
				this.func_213317_d(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
				this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
			}
		}

		/**
		 * Switching PHASE is what client code sees through isAttached. Motion is zeroed and the
		 * entity snaps to the target's mid-height. The chakra-charge block is attempted only when
		 * the root and silence actually applied.
		 */
		private void attach(LivingEntity owner, LivingEntity target) {
			this.field_70180_af.func_187227_b(PHASE, PROJECTILE_ATTACHED);
			this.activeTicks = 0;
			this.func_213317_d(Vector3d.field_186680_a);
			this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.5,
					target.func_226281_cx_());
			this.controlApplied = CombatControlStatusSystem.tryRootAndSilenceFrom(
					owner, target, BLACK_IRON_ENCASE_TICKS, target.func_213303_ch(), "magnet_black_iron");
			if (this.controlApplied) {
				CombatControlStatusSystem.tryBlockChakraChargeFrom(
						owner, target, BLACK_IRON_ENCASE_TICKS, "magnet_black_iron");
			}
		}

		/**
		 * Pulling comes before repositioning, so the projectile sits on the target's position
		 * after this tick's move.
		 */
		private void tickAttached(LivingEntity owner, LivingEntity target) {
			this.activeTicks++;
			this.pullTarget(owner, target);
			this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.5,
					target.func_226281_cx_());
			if (this.activeTicks % BLACK_IRON_PULSE_INTERVAL_TICKS == 0) {
				KekkeiJutsuEntities.damage(owner, target, BLACK_IRON_HEALTH_DAMAGE_PER_PULSE,
						ElementalJutsuDamage.forRequirement("magnet_black_iron", owner));
				JutsuCombatService.drainPlayerRawChakraAmount(target, BLACK_IRON_CHAKRA_DRAIN_PER_PULSE,
						"magnet_black_iron");
			}
			if (this.activeTicks >= BLACK_IRON_ENCASE_TICKS) {
				this.func_70106_y();
			}
		}

		/**
		 * The pull point is BLACK_IRON_HOLD_DISTANCE blocks along the owner's look vector from the
		 * owner's position. The step is min(0.35, distance / remaining ticks), which spreads the
		 * approach over the encase time. For example, 6 blocks away at activeTicks 1 gives 60
		 * remaining ticks and a 0.1-block step, while 30 blocks away would need 0.5 and is capped
		 * at 0.35.
		 */
		private void pullTarget(LivingEntity owner, LivingEntity target) {
			if (!this.controlApplied) {
				return;
			}
			Vector3d look = KekkeiJutsuEntities.safeNormalize(owner.func_70040_Z(), this.getJutsuDirection());
			Vector3d destination = owner.func_213303_ch().func_178787_e(look.func_186678_a(BLACK_IRON_HOLD_DISTANCE));
			Vector3d delta = destination.func_178788_d(target.func_213303_ch());
			double distance = delta.func_72433_c();
			if (distance > 1.0e-6) {
				// The +1 makes the tick of the final pulse count as a remaining tick, and the
				// floor of 1 keeps the division defined: at activeTicks 60 this gives 1.
				int remainingTicks = Math.max(1, BLACK_IRON_ENCASE_TICKS - this.activeTicks + 1);
				double step = Math.min(BLACK_IRON_PULL_SPEED, distance / remainingTicks);
				delta = delta.func_186678_a(step / distance);
			} else {
				delta = Vector3d.field_186680_a;
			}
			// The target's velocity is zeroed after the move so its own motion adds nothing this
			// tick, and the root anchor is moved to the new position each tick.
			target.func_213315_a(MoverType.SELF, delta);
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
			CombatControlStatusSystem.updateRootAnchor(
					target, target.func_213303_ch(), "magnet_black_iron");
		}

		/**
		 * One wisp every other tick, scattered over a wider cube once attached. Its drift trails
		 * slightly opposite the projectile's motion with a small upward bias.
		 */
		private void emitClientSmoke() {
			if (this.field_70173_aa % 2 == 0) {
				double spread = this.isAttached() ? 1.05 : 0.72;
				double x = this.func_226277_ct_() + (this.field_70146_Z.nextDouble() - 0.5) * spread;
				double y = this.func_226278_cu_() + (this.field_70146_Z.nextDouble() - 0.5) * spread;
				double z = this.func_226281_cx_() + (this.field_70146_Z.nextDouble() - 0.5) * spread;
				Vector3d drift = this.func_213322_ci().func_186678_a(-0.055).func_72441_c(
						(this.field_70146_Z.nextDouble() - 0.5) * 0.018,
						0.004 + this.field_70146_Z.nextDouble() * 0.012,
						(this.field_70146_Z.nextDouble() - 0.5) * 0.018);
				this.field_70170_p.func_195594_a(
						IronSandWispParticle.wisp(0.24F + this.field_70146_Z.nextFloat() * 0.18F,
								13 + this.field_70146_Z.nextInt(8), 0.0008F + this.field_70146_Z.nextFloat() * 0.0018F),
						x, y, z, drift.field_72450_a, drift.field_72448_b, drift.field_72449_c);
			}
		}

		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K && this.isAttached()) {
				LivingEntity target = this.getTargetLiving();
				if (target != null) {
					CombatControlStatusSystem.clearRootAndSilenceFrom(target, "magnet_black_iron");
					CombatControlStatusSystem.clearChakraChargeBlockFrom(target, "magnet_black_iron");
				}
			}
			super.func_70106_y();
		}

		public boolean isAttached() {
			return this.field_70180_af.func_187225_a(PHASE) == PROJECTILE_ATTACHED;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Resolves the target by UUID on the server or by numeric id on the client. On success it
		 * rewrites TARGET_ID with the entity's current id, because an id read from NBT may not
		 * match the id the target has now.
		 */
		public LivingEntity getTargetLiving() {
			LivingEntity target = resolveLiving(this.field_70170_p,
					this.field_70180_af.func_187225_a(TARGET_ID), this.targetUuid);
			if (target != null) {
				this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
			return target;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_179252_a(requireUuid(this.targetUuid, "Black Iron spawn target"));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE));
			buffer.writeInt(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(this.activeTicks);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Black Iron spawn data");
			UUID readTarget = buffer.func_179253_g();
			int readTargetId = buffer.func_150792_a();
			int readPhase = buffer.func_150792_a();
			int readSeed = buffer.readInt();
			int readActiveTicks = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Black Iron spawn data");
			this.applyBaseSpawnData(baseData);
			this.targetUuid = readTarget;
			this.field_70180_af.func_187227_b(TARGET_ID, readTargetId);
			this.field_70180_af.func_187227_b(PHASE, readPhase);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readSeed);
			this.activeTicks = readActiveTicks;
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_186854_a("Target", requireUuid(this.targetUuid, "Black Iron saved target"));
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("Phase", this.field_70180_af.func_187225_a(PHASE));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			compound.func_74768_a("ActiveTicks", this.activeTicks);
			compound.func_74757_a("ControlApplied", this.controlApplied);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.targetUuid = compound.func_186855_b("Target")
					? compound.func_186857_a("Target") : null;
			this.field_70180_af.func_187227_b(TARGET_ID, compound.func_74762_e("TargetId"));
			this.field_70180_af.func_187227_b(PHASE, compound.func_74762_e("Phase"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
			this.activeTicks = compound.func_74762_e("ActiveTicks");
			this.controlApplied = compound.func_74767_n("ControlApplied");
		}
	}

	/**
	 * One entity drives two constructs, indexed 0 and 1, that fly to a shared endpoint. The entity
	 * removes itself only when both constructs are done.
	 */
	public static class IronSandAssaultEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Per-construct state, position and impact age are synced as separate parameters.
		 * Positions are stored as floats, so each tick continues from a float-rounded position.
		 */
		private static final DataParameter<Integer> STATE_0 = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE_1 = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> POS_0_X = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_0_Y = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_0_Z = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_X = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_Y = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_Z = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> IMPACT_AGE_0 = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> IMPACT_AGE_1 = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
				IronSandAssaultEntity.class, DataSerializers.field_187192_b);

		/**
		 * endpoint and traveled are kept only on this entity; the endpoint also travels in spawn
		 * data and both are saved to NBT. firstHits holds the UUIDs of opponents caught by
		 * construct 0's explosion and is read when construct 1 explodes.
		 */
		private Vector3d endpoint = Vector3d.field_186680_a;
		private final double[] traveled = new double[2];
		private final Set<UUID> firstHits = new HashSet<UUID>();

		public IronSandAssaultEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IRON_SAND_ASSAULT, world);
		}

		public IronSandAssaultEntity(EntityType<? extends IronSandAssaultEntity> type, World world) {
			super(type, world);
		}

		/**
		 * A null endpoint aims straight along the owner's look at full range. The endpoint
		 * distance from the eye is clamped to 0.5..16: a point 30 blocks away becomes 16, and one
		 * 0.2 away becomes 0.5 along the same direction. The constructs start 0.95 blocks to
		 * either side of a centre at 62% of the owner's height, 0.75 blocks ahead. Construct 0
		 * flies at once and construct 1 waits.
		 */
		public void configure(LivingEntity owner, Vector3d targetEndpoint, int slot) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(
					owner, "Iron Sand Gathering Assault configuration");
			Vector3d eye = requiredOwner.func_174824_e(1.0F);
			Vector3d offset = targetEndpoint == null
					? requiredOwner.func_70040_Z().func_186678_a(ASSAULT_RANGE)
					: targetEndpoint.func_178788_d(eye);
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(
					offset, requiredOwner.func_70040_Z());
			double length = Math.min(ASSAULT_RANGE, Math.max(0.5, offset.func_72433_c()));
			this.endpoint = eye.func_178787_e(direction.func_186678_a(length));
			Vector3d right = safeRight(direction);
			Vector3d center = requiredOwner.func_213303_ch()
					.func_72441_c(0.0, requiredOwner.func_213302_cg() * 0.62, 0.0)
					.func_178787_e(direction.func_186678_a(0.75));
			this.configureBase(requiredOwner, center, direction, slot,
					"magnet_iron_sand_gathering_assault");
			this.setProjectilePosition(0, center.func_178787_e(right.func_186678_a(-0.95)));
			this.setProjectilePosition(1, center.func_178787_e(right.func_186678_a(0.95)));
			this.setState(0, ASSAULT_FLYING);
			this.setState(1, ASSAULT_WAITING);
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(STATE_0, ASSAULT_WAITING);
			this.field_70180_af.func_187214_a(STATE_1, ASSAULT_WAITING);
			this.field_70180_af.func_187214_a(POS_0_X, 0.0F);
			this.field_70180_af.func_187214_a(POS_0_Y, 0.0F);
			this.field_70180_af.func_187214_a(POS_0_Z, 0.0F);
			this.field_70180_af.func_187214_a(POS_1_X, 0.0F);
			this.field_70180_af.func_187214_a(POS_1_Y, 0.0F);
			this.field_70180_af.func_187214_a(POS_1_Z, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_AGE_0, 0);
			this.field_70180_af.func_187214_a(IMPACT_AGE_1, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.emitClientSmoke();
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				return;
			}
			if (this.field_70173_aa >= ASSAULT_SECOND_LAUNCH_DELAY_TICKS && this.getState(1) == ASSAULT_WAITING) {
				this.setState(1, ASSAULT_FLYING);
			}
			this.tickConstruct(owner, 0);
			this.tickConstruct(owner, 1);
			if (this.getState(0) == ASSAULT_DONE && this.getState(1) == ASSAULT_DONE) {
				this.func_70106_y();
			}
		}

		/**
		 * Waiting and done constructs are skipped. An impacting construct only ages and turns done
		 * after 16 ticks. A flying construct steps min(1.2, remaining distance) toward the
		 * endpoint and keeps the jutsu direction when it already sits on the endpoint.
		 */
		private void tickConstruct(LivingEntity owner, int index) {
			int state = this.getState(index);
			if (state == ASSAULT_WAITING || state == ASSAULT_DONE) {
				return;
			}
			if (state == ASSAULT_IMPACT) {
				int age = this.getImpactAge(index) + 1;
				this.setImpactAge(index, age);
				if (age >= ASSAULT_IMPACT_VISUAL_TICKS) {
					this.setState(index, ASSAULT_DONE);
				}
				return;
			}
			Vector3d start = this.getProjectilePosition(index);
			Vector3d remaining = this.endpoint.func_178788_d(start);
			double stepLength = Math.min(ASSAULT_PROJECTILE_SPEED, remaining.func_72433_c());
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(
					remaining, this.getJutsuDirection());
			Vector3d end = start.func_178787_e(direction.func_186678_a(stepLength));
			// If the lifecycle helper rejects the next position, this construct's tick stops here.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			// An impact explodes at the contact point, and traveled is not advanced for that step.
			Impact impact = this.findImpact(owner, start, end);
			if (impact != null) {
				this.explode(owner, index, impact.position);
				return;
			}
			// The limits below sit just under speed 1.2 and range 16 to absorb rounding. For
			// example, 0.8 blocks remaining gives a 0.8 step and explodes at the endpoint.
			// Traveled counts from the construct's own start, so a long path is also capped at 16
			// blocks of steps.
			this.traveled[index] += stepLength;
			this.setProjectilePosition(index, end);
			// A shortened step means the endpoint was reached
			if (stepLength < 1.19999
					|| this.traveled[index] >= 15.99999) {
				this.explode(owner, index, end);
			}
		}

		/**
		 * Returns the nearest contact along the step, measured by squared distance from the start:
		 * either the block hit or the first crossing of any valid opponent's inflated box. An
		 * opponent whose inflated box already contains the start counts as hit at the start.
		 * Candidates are gathered from the segment's bounding box grown by the collision radius,
		 * so wide targets next to the path are still tested.
		 */
		private Impact findImpact(LivingEntity owner, Vector3d start, Vector3d end) {
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			Vector3d bestPoint = blockHit != null
					&& blockHit.func_216346_c() == RayTraceResult.Type.BLOCK ? blockHit.func_216347_e() : null;
			double bestDistance = bestPoint == null ? Double.POSITIVE_INFINITY : start.func_72436_e(bestPoint);
			AxisAlignedBB path = new AxisAlignedBB(Math.min(start.field_72450_a, end.field_72450_a),
					Math.min(start.field_72448_b, end.field_72448_b), Math.min(start.field_72449_c, end.field_72449_c),
					Math.max(start.field_72450_a, end.field_72450_a), Math.max(start.field_72448_b, end.field_72448_b),
					Math.max(start.field_72449_c, end.field_72449_c)).func_186662_g(ASSAULT_COLLISION_RADIUS);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, path,
					candidate -> KekkeiJutsuEntities.isValidTarget(owner, candidate));
			for (LivingEntity target : targets) {
				Optional<Vector3d> hit = target.func_174813_aQ()
						.func_186662_g(ASSAULT_COLLISION_RADIUS).func_216365_b(start, end);
				if (!hit.isPresent()
						&& !target.func_174813_aQ().func_186662_g(ASSAULT_COLLISION_RADIUS).func_72318_a(start)) {
					continue;
				}
				Vector3d point = hit.orElse(start);
				double distance = start.func_72436_e(point);
				if (distance < bestDistance) {
					bestPoint = point;
					bestDistance = distance;
				}
			}
			return bestPoint == null ? null : new Impact(bestPoint);
		}

		/**
		 * Hits every valid opponent whose mid-height lies within 3 blocks of the blast point,
		 * using a squared-distance check against 9 inside the cube query. Each one takes 20 damage
		 * and a 30-tick root and silence, and then gets a coating.
		 */
		private void explode(LivingEntity owner, int index, Vector3d position) {
			this.setProjectilePosition(index, position);
			this.setState(index, ASSAULT_IMPACT);
			this.setImpactAge(index, 0);
			AxisAlignedBB area = new AxisAlignedBB(
					position.field_72450_a - ASSAULT_EXPLOSION_RADIUS,
					position.field_72448_b - ASSAULT_EXPLOSION_RADIUS,
					position.field_72449_c - ASSAULT_EXPLOSION_RADIUS,
					position.field_72450_a + ASSAULT_EXPLOSION_RADIUS,
					position.field_72448_b + ASSAULT_EXPLOSION_RADIUS,
					position.field_72449_c + ASSAULT_EXPLOSION_RADIUS);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
					candidate -> KekkeiJutsuEntities.isValidTarget(owner, candidate)
							&& targetCenter(candidate).func_72436_e(position)
									<= ASSAULT_EXPLOSION_RADIUS * ASSAULT_EXPLOSION_RADIUS);
			for (LivingEntity target : targets) {
				KekkeiJutsuEntities.damage(owner, target, ASSAULT_EXPLOSION_DAMAGE,
						ElementalJutsuDamage.forRequirement("magnet_iron_sand_gathering_assault", owner));
				boolean controlled = CombatControlStatusSystem.tryRootAndSilenceFrom(
						owner, target, ASSAULT_STUN_TICKS, target.func_213303_ch(),
						"magnet_iron_sand_assault");
				// Only construct 1 can score a dual hit, on an opponent already recorded by
				// construct 0. The extra root and the longer coating also need this explosion's
				// root to have applied, while the sealed flag follows the dual hit alone.
				boolean dualHit = index == 1 && this.firstHits.contains(target.func_110124_au());
				int coatingTicks = ASSAULT_STUN_TICKS;
				if (controlled && dualHit) {
					StatusController.applyMovementRoot(
							target, ASSAULT_STUN_TICKS + ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS,
							"magnet_iron_sand_assault_seal");
					coatingTicks += ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS;
				}
				// Construct 0 records its victims here, after the dual-hit check, so a single
				// explosion never counts as its own earlier hit.
				if (index == 0) {
					this.firstHits.add(target.func_110124_au());
				}
				this.applyCoating(owner, target, coatingTicks, dualHit);
			}
		}

		/**
		 * Looks for an existing coating on this target within 1.5 blocks of its box and refreshes
		 * the first one found. A new coating is spawned only when none is found, so a target
		 * normally carries one coating. The assault's own UUID is passed as the cast id.
		 */
		private void applyCoating(LivingEntity owner, LivingEntity target,
				int durationTicks, boolean sealed) {
			AxisAlignedBB search = target.func_174813_aQ().func_186662_g(1.5);
			for (IronSandCoatingEntity coating : this.field_70170_p.func_175647_a(
					IronSandCoatingEntity.class, search,
					entity -> entity.matchesTarget(target.func_110124_au()))) {
				coating.refresh(owner, target, this.func_110124_au(), durationTicks, sealed);
				return;
			}
			IronSandCoatingEntity coating = new IronSandCoatingEntity(IRON_SAND_COATING, this.field_70170_p);
			coating.configure(owner, target, this.func_110124_au(), durationTicks, sealed);
			this.field_70170_p.func_217376_c(coating);
		}

		/**
		 * Flying constructs emit a wisp every third tick, offset by index so they fire on
		 * different ticks: construct 0 on ticks 0, 3, 6 and construct 1 on 2, 5, 8. While the
		 * synced impact age is 0 or 1, each client tick adds a burst of ten faster, larger wisps.
		 */
		private void emitClientSmoke() {
			for (int index = 0; index < 2; index++) {
				int state = this.getState(index);
				if (state == ASSAULT_FLYING && (this.field_70173_aa + index) % 3 == 0) {
					Vector3d point = this.getProjectilePosition(index);
					this.field_70170_p.func_195594_a(
							IronSandWispParticle.wisp(0.22F + this.field_70146_Z.nextFloat() * 0.16F,
									12 + this.field_70146_Z.nextInt(7),
									0.0006F + this.field_70146_Z.nextFloat() * 0.0014F),
							point.field_72450_a, point.field_72448_b, point.field_72449_c,
							(this.field_70146_Z.nextDouble() - 0.5) * 0.025,
							0.004 + this.field_70146_Z.nextDouble() * 0.008,
							(this.field_70146_Z.nextDouble() - 0.5) * 0.025);
				} else if (state == ASSAULT_IMPACT && this.getImpactAge(index) <= 1) {
					Vector3d point = this.getProjectilePosition(index);
					for (int i = 0; i < 10; i++) {
						this.field_70170_p.func_195594_a(
								IronSandWispParticle.wisp(0.34F + this.field_70146_Z.nextFloat() * 0.34F,
										16 + this.field_70146_Z.nextInt(10),
										0.0012F + this.field_70146_Z.nextFloat() * 0.0022F),
								point.field_72450_a, point.field_72448_b, point.field_72449_c,
								(this.field_70146_Z.nextDouble() - 0.5) * 0.23,
								0.015 + this.field_70146_Z.nextDouble() * 0.13,
								(this.field_70146_Z.nextDouble() - 0.5) * 0.23);
					}
				}
			}
		}

		/**
		 * Any index other than 0 maps to construct 1, here and in every other per-index accessor.
		 */
		public Vector3d getProjectilePosition(int index) {
			return index == 0
					? new Vector3d(this.field_70180_af.func_187225_a(POS_0_X),
							this.field_70180_af.func_187225_a(POS_0_Y),
							this.field_70180_af.func_187225_a(POS_0_Z))
					: new Vector3d(this.field_70180_af.func_187225_a(POS_1_X),
							this.field_70180_af.func_187225_a(POS_1_Y),
							this.field_70180_af.func_187225_a(POS_1_Z));
		}

		private void setProjectilePosition(int index, Vector3d position) {
			if (index == 0) {
				this.field_70180_af.func_187227_b(POS_0_X, (float) position.field_72450_a);
				this.field_70180_af.func_187227_b(POS_0_Y, (float) position.field_72448_b);
				this.field_70180_af.func_187227_b(POS_0_Z, (float) position.field_72449_c);
			} else {
				this.field_70180_af.func_187227_b(POS_1_X, (float) position.field_72450_a);
				this.field_70180_af.func_187227_b(POS_1_Y, (float) position.field_72448_b);
				this.field_70180_af.func_187227_b(POS_1_Z, (float) position.field_72449_c);
			}
		}

		public int getState(int index) {
			return this.field_70180_af.func_187225_a(index == 0 ? STATE_0 : STATE_1);
		}

		/**
		 * True for every state except DONE, so a construct that has not launched yet is still
		 * visible.
		 */
		public boolean isConstructVisible(int index) {
			int state = this.getState(index);
			return state == ASSAULT_WAITING || state == ASSAULT_FLYING || state == ASSAULT_IMPACT;
		}

		public boolean isConstructImpact(int index) {
			return this.getState(index) == ASSAULT_IMPACT;
		}

		public boolean isConstructFlying(int index) {
			return this.getState(index) == ASSAULT_FLYING;
		}

		private void setState(int index, int state) {
			this.field_70180_af.func_187227_b(index == 0 ? STATE_0 : STATE_1, state);
		}

		public int getImpactAge(int index) {
			return this.field_70180_af.func_187225_a(index == 0 ? IMPACT_AGE_0 : IMPACT_AGE_1);
		}

		private void setImpactAge(int index, int age) {
			this.field_70180_af.func_187227_b(index == 0 ? IMPACT_AGE_0 : IMPACT_AGE_1, age);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public Vector3d getEndpoint() {
			return this.endpoint;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			writeVector(buffer, this.endpoint);
			for (int i = 0; i < 2; i++) {
				writeVector(buffer, this.getProjectilePosition(i));
				buffer.func_150787_b(this.getState(i));
				buffer.func_150787_b(this.getImpactAge(i));
			}
			buffer.writeInt(this.getVisualSeed());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(
					buffer, "Iron Sand Gathering Assault spawn data");
			Vector3d readEndpoint = readVector(buffer);
			Vector3d[] positions = new Vector3d[] { readVector(buffer), null };
			int state0 = buffer.func_150792_a();
			int impact0 = buffer.func_150792_a();
			positions[1] = readVector(buffer);
			int state1 = buffer.func_150792_a();
			int impact1 = buffer.func_150792_a();
			int seed = buffer.readInt();
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Iron Sand Gathering Assault spawn data");
			this.applyBaseSpawnData(baseData);
			this.endpoint = readEndpoint;
			this.setProjectilePosition(0, positions[0]);
			this.setProjectilePosition(1, positions[1]);
			this.setState(0, state0);
			this.setState(1, state1);
			this.setImpactAge(0, impact0);
			this.setImpactAge(1, impact1);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			writeVector(compound, "Endpoint", this.endpoint);
			for (int i = 0; i < 2; i++) {
				writeVector(compound, "Projectile" + i, this.getProjectilePosition(i));
				compound.func_74768_a("State" + i, this.getState(i));
				compound.func_74768_a("ImpactAge" + i, this.getImpactAge(i));
				compound.func_74780_a("Traveled" + i, this.traveled[i]);
			}
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			ListNBT hits = new ListNBT();
			for (UUID hit : this.firstHits) {
				hits.add(StringNBT.func_229705_a_(hit.toString()));
			}
			compound.func_218657_a("FirstHits", hits);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.endpoint = readVector(compound, "Endpoint");
			for (int i = 0; i < 2; i++) {
				this.setProjectilePosition(i, readVector(compound, "Projectile" + i));
				this.setState(i, compound.func_74762_e("State" + i));
				this.setImpactAge(i, compound.func_74762_e("ImpactAge" + i));
				this.traveled[i] = compound.func_74769_h("Traveled" + i);
			}
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
			this.firstHits.clear();
			ListNBT hits = compound.func_150295_c("FirstHits", TAG_STRING);
			for (int i = 0; i < hits.size(); i++) {
				this.firstHits.add(UUID.fromString(hits.func_150307_f(i)));
			}
		}
	}

	/**
	 * Marker entity that rides one target until its age counter reaches EXPIRE_AGE or the target
	 * or owner becomes invalid. Repeated hits refresh it instead of stacking new coatings.
	 */
	public static class IronSandCoatingEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(
				IronSandCoatingEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> EXPIRE_AGE = EntityDataManager.func_187226_a(
				IronSandCoatingEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> SEALED = EntityDataManager.func_187226_a(
				IronSandCoatingEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
				IronSandCoatingEntity.class, DataSerializers.field_187192_b);

		/**
		 * targetUuid identifies the followed target and is what matchesTarget compares. castUuid
		 * records the assault entity that created or last refreshed the coating.
		 */
		private UUID targetUuid;
		private UUID castUuid;

		public IronSandCoatingEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IRON_SAND_COATING, world);
		}

		public IronSandCoatingEntity(EntityType<? extends IronSandCoatingEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Places the coating at the target's mid-height with slot 0. Both UUIDs are required, so a
		 * null cast id throws. EXPIRE_AGE is set to the duration because the new coating's age
		 * starts at 0: a 30-tick coating expires when its age reaches 30.
		 */
		public void configure(LivingEntity owner, LivingEntity target, UUID castId,
				int durationTicks, boolean sealed) {
			this.configureBase(owner, targetCenter(target), owner.func_70040_Z(), 0,
					"magnet_iron_sand_gathering_assault");
			this.targetUuid = requireUuid(target.func_110124_au(), "Iron sand coating target");
			this.castUuid = requireUuid(castId, "Iron sand coating cast");
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(EXPIRE_AGE, durationTicks);
			this.field_70180_af.func_187227_b(SEALED, sealed);
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, owner);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(EXPIRE_AGE, 0);
			this.field_70180_af.func_187214_a(SEALED, false);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			LivingEntity target = this.getTargetLiving();
			LivingEntity owner = this.getOwnerLiving();
			if (target == null || owner == null || !isLiveTarget(owner, target)
					|| this.field_70173_aa >= this.field_70180_af.func_187225_a(EXPIRE_AGE)) {
				if (!this.field_70170_p.field_72995_K) {
					this.func_70106_y();
				}
				return;
			}
			// Follows the target to its mid-height each tick. On clients, every fourth tick a wisp
			// is scattered within the target's width and height around that point.
			this.func_70107_b(target.func_226277_ct_(),
					target.func_226278_cu_() + target.func_213302_cg() * 0.5, target.func_226281_cx_());
			if (this.field_70170_p.field_72995_K && this.field_70173_aa % 4 == 0) {
				this.field_70170_p.func_195594_a(
						IronSandWispParticle.wisp(0.2F + this.field_70146_Z.nextFloat() * 0.18F,
								14 + this.field_70146_Z.nextInt(8),
								0.0007F + this.field_70146_Z.nextFloat() * 0.0014F),
						this.func_226277_ct_() + (this.field_70146_Z.nextDouble() - 0.5) * target.func_213311_cf(),
						this.func_226278_cu_() + (this.field_70146_Z.nextDouble() - 0.5) * target.func_213302_cg(),
						this.func_226281_cx_() + (this.field_70146_Z.nextDouble() - 0.5) * target.func_213311_cf(),
						(this.field_70146_Z.nextDouble() - 0.5) * 0.018,
						0.006 + this.field_70146_Z.nextDouble() * 0.008,
						(this.field_70146_Z.nextDouble() - 0.5) * 0.018);
			}
		}

		/**
		 * Re-targets and re-anchors like configure, but expiry only grows: max(current, age +
		 * duration). At age 20 with expiry 30, a 70-tick refresh moves expiry to 90, while a
		 * 5-tick refresh would leave it at 30. Sealed can be set but never cleared here.
		 */
		public void refresh(LivingEntity owner, LivingEntity target, UUID castId,
				int durationTicks, boolean sealed) {
			this.configureBase(owner, targetCenter(target), owner.func_70040_Z(), 0,
					"magnet_iron_sand_gathering_assault");
			this.targetUuid = requireUuid(target.func_110124_au(), "Iron sand coating target");
			this.castUuid = requireUuid(castId, "Iron sand coating cast");
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(EXPIRE_AGE, Math.max(
					this.field_70180_af.func_187225_a(EXPIRE_AGE), this.field_70173_aa + durationTicks));
			if (sealed) {
				this.field_70180_af.func_187227_b(SEALED, true);
			}
		}

		/**
		 * A null id never matches, and neither does any id when targetUuid is null.
		 */
		public boolean matchesTarget(UUID targetId) {
			return targetId != null && targetId.equals(this.targetUuid);
		}

		/**
		 * Same lookup as black iron's. A successful resolve rewrites TARGET_ID so later client
		 * lookups use the target's current numeric id.
		 */
		public LivingEntity getTargetLiving() {
			LivingEntity target = resolveLiving(this.field_70170_p,
					this.field_70180_af.func_187225_a(TARGET_ID), this.targetUuid);
			if (target != null) {
				this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
			return target;
		}

		public boolean isSealed() {
			return this.field_70180_af.func_187225_a(SEALED);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_179252_a(requireUuid(this.targetUuid, "Iron sand coating spawn target"));
			buffer.func_179252_a(requireUuid(this.castUuid, "Iron sand coating spawn cast"));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(EXPIRE_AGE));
			buffer.writeBoolean(this.isSealed());
			buffer.writeInt(this.getVisualSeed());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(
					buffer, "Iron sand coating spawn data");
			UUID readTarget = buffer.func_179253_g();
			UUID readCast = buffer.func_179253_g();
			int targetId = buffer.func_150792_a();
			int expireAge = buffer.func_150792_a();
			boolean sealed = buffer.readBoolean();
			int seed = buffer.readInt();
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Iron sand coating spawn data");
			this.applyBaseSpawnData(baseData);
			this.targetUuid = readTarget;
			this.castUuid = readCast;
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.field_70180_af.func_187227_b(EXPIRE_AGE, expireAge);
			this.field_70180_af.func_187227_b(SEALED, sealed);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_186854_a("Target", requireUuid(this.targetUuid, "Iron sand coating saved target"));
			compound.func_186854_a("Cast", requireUuid(this.castUuid, "Iron sand coating saved cast"));
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("ExpireAge", this.field_70180_af.func_187225_a(EXPIRE_AGE));
			compound.func_74757_a("Sealed", this.isSealed());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			this.castUuid = compound.func_186855_b("Cast") ? compound.func_186857_a("Cast") : null;
			this.field_70180_af.func_187227_b(TARGET_ID, compound.func_74762_e("TargetId"));
			this.field_70180_af.func_187227_b(EXPIRE_AGE, compound.func_74762_e("ExpireAge"));
			this.field_70180_af.func_187227_b(SEALED, compound.func_74767_n("Sealed"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
		}
	}

	/**
	 * Needs both entities, the same world object for both, and the shared opponent check. Black
	 * iron and the coating use it every tick, so a target that changes world ends them.
	 */
	private static boolean isLiveTarget(LivingEntity owner, LivingEntity target) {
		return owner != null && target != null && target.field_70170_p == owner.field_70170_p
				&& KekkeiJutsuEntities.isValidTarget(owner, target);
	}

	/**
	 * The server looks up by UUID, while clients fall back to the synced numeric id. Either way
	 * the result is accepted only if it is a living entity whose UUID matches, that is alive and
	 * not removed. A null world or UUID yields null.
	 */
	private static LivingEntity resolveLiving(World world, int entityId, UUID uuid) {
		if (world == null || uuid == null) {
			return null;
		}
		Entity entity = world instanceof ServerWorld
				? ((ServerWorld) world).func_217461_a(uuid) : world.func_73045_a(entityId);
		return entity instanceof LivingEntity && uuid.equals(entity.func_110124_au())
				&& entity.func_70089_S() && !entity.field_70128_L ? (LivingEntity) entity : null;
	}

	/**
	 * Mid-height of the entity's position, used as the aim point, the explosion test point and the
	 * coating anchor.
	 */
	private static Vector3d targetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
	}

	/**
	 * Horizontal perpendicular (-z, 0, x) of the direction: (1,0,0) gives (0,0,1). A straight up
	 * or down direction gives a zero vector, so +X is used instead.
	 */
	private static Vector3d safeRight(Vector3d direction) {
		return KekkeiJutsuEntities.safeNormalize(
				new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a),
				new Vector3d(1.0, 0.0, 0.0));
	}

	/**
	 * Throws IllegalStateException naming the source, so saving or sending an entity without its
	 * UUIDs fails loudly instead of writing a null.
	 */
	private static UUID requireUuid(UUID value, String source) {
		if (value == null) {
			throw new IllegalStateException(source + " requires UUID metadata.");
		}
		return value;
	}

	/**
	 * Three raw doubles in X, Y, Z order; readVector must consume them in the same order.
	 */
	private static void writeVector(PacketBuffer buffer, Vector3d vector) {
		buffer.writeDouble(vector.field_72450_a);
		buffer.writeDouble(vector.field_72448_b);
		buffer.writeDouble(vector.field_72449_c);
	}

	private static Vector3d readVector(PacketBuffer buffer) {
		return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Stores the components under prefix+"X", prefix+"Y" and prefix+"Z". A missing key reads back
	 * as 0.
	 */
	private static void writeVector(CompoundNBT compound, String prefix, Vector3d vector) {
		compound.func_74780_a(prefix + "X", vector.field_72450_a);
		compound.func_74780_a(prefix + "Y", vector.field_72448_b);
		compound.func_74780_a(prefix + "Z", vector.field_72449_c);
	}

	private static Vector3d readVector(CompoundNBT compound, String prefix) {
		return new Vector3d(compound.func_74769_h(prefix + "X"), compound.func_74769_h(prefix + "Y"),
				compound.func_74769_h(prefix + "Z"));
	}

	/**
	 * Nearest contact point returned by findImpact. A null Impact means the step hit nothing.
	 */
	private static final class Impact {
		private final Vector3d position;

		private Impact(Vector3d position) {
			this.position = position;
		}
	}
}
