/*
 * Registers two effect entity types for sage techniques and provides a helper that places a short
 * impact marker between an attacker and a target. The frog call controller follows its caster on
 * the server, aims a forward cone, loops a sound and every fourth tick damages and slows living
 * targets inside the cone that have line of effect. Gameplay stops after 120 ticks or when the
 * cast helper says the caster cannot continue; a 25 tick visual tail follows before removal.
 * Direction, range, age and end age travel through synced data parameters and spawn data, and the
 * client smooths them for rendering. The impact entity stays where it spawned, removes itself
 * after six ticks and exposes a 0 to 1 progress value.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.SageJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class SageJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Frog call type: tiny 0.1 box, tracking range 96, update interval 3, no velocity updates; its
	 * motion is zeroed every tick and its position is set directly. The client factory builds it
	 * from the spawn packet.
	 */
	public static final EntityType<FrogCallController> FROG_CALL = (EntityType<FrogCallController>) (Object) EntityType.Builder
			.<FrogCallController>func_220322_a(FrogCallController::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(FrogCallController::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("sage_frog_call").setRegistryName("sage_frog_call");
	/**
	 * Impact type: same tiny box, tracking range 64 and update interval 10; it never moves after
	 * spawning.
	 */
	public static final EntityType<FrogKumiteImpactEntity> FROG_KUMITE_IMPACT = (EntityType<FrogKumiteImpactEntity>) (Object) EntityType.Builder
			.<FrogKumiteImpactEntity>func_220322_a(FrogKumiteImpactEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(10)
			.setCustomClientFactory(FrogKumiteImpactEntity::new).func_220321_a(0.1f, 0.1f).func_206830_a("sage_frog_kumite_impact")
			.setRegistryName("sage_frog_kumite_impact");

	public SageJutsuEntities(IceeramenModElements instance) {
		super(instance, 2535);
		// The renderer model handler is registered on the mod event bus only when running on the
		// client distribution.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus()
						.register(new SageJutsuEntityRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The static types are built at class load, so these suppliers only return the existing
		// instances.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> FROG_CALL);
		this.elements.entities.add((Supplier<EntityType<?>>) () -> FROG_KUMITE_IMPACT);
	}

	/**
	 * Returns without spawning when either entity is null, the world is not a ServerWorld, or the
	 * two entities are in different worlds.
	 */
	public static void spawnFrogKumiteImpact(LivingEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || !(attacker.field_70170_p instanceof ServerWorld)
				|| attacker.field_70170_p != target.field_70170_p)
			return;
		Vector3d targetCenter = target.func_174813_aQ().func_189972_c();
		// Vector from the attacker's eye position to the center of the target's bounding box.
		Vector3d toTarget = targetCenter.func_178788_d(attacker.func_174824_e(1.0f));
		// A squared length under 1e-8 has no usable direction to normalize, so the attacker's look
		// vector is used instead.
		if (toTarget.func_189985_c() < 1.0E-8)
			toTarget = attacker.func_70040_Z();
		// Pull the impact back toward the attacker so it sits near the target's surface
		double surfaceOffset = MathHelper.func_151237_a(target.func_213311_cf() * 0.38D, 0.14D, 0.45D);
		// Offset is 38 percent of target width clamped to 0.14..0.45: width 0.6 gives 0.228, width
		// 1.4 gives 0.532 clamped to 0.45; the center moves that far back along the normalized
		// attack direction.
		Vector3d impactCenter = targetCenter.func_178788_d(toTarget.func_72432_b().func_186678_a(surfaceOffset));
		FrogKumiteImpactEntity impact = new FrogKumiteImpactEntity(FROG_KUMITE_IMPACT, attacker.field_70170_p);
		// configure is private to the impact class but reachable from here; it throws on a client
		// world, which the ServerWorld check above already excludes.
		impact.configure(impactCenter);
		((ServerWorld) attacker.field_70170_p).func_217376_c(impact);
	}

	/**
	 * No-clip entity holding the state of one frog call cast. The server writes gameplay state
	 * into synced data parameters; the client reads them and keeps its own smoothed copies for
	 * rendering.
	 */
	public static final class FrogCallController extends Entity implements IEntityAdditionalSpawnData {
		private static final ResourceLocation FROG_CALL_SOUND = new ResourceLocation("iceeramen", "sage_art_frog_call");
		/**
		 * Network entity id of the caster for fast lookup; -1 until configure runs and again after
		 * an NBT reload, because it is not saved.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(FrogCallController.class,
				DataSerializers.field_187192_b);
		/**
		 * Server tick counter that keeps counting through both gameplay and the visual tail.
		 */
		private static final DataParameter<Integer> LIFE = EntityDataManager.<Integer>func_187226_a(FrogCallController.class,
				DataSerializers.field_187192_b);
		/**
		 * DIR_X, DIR_Y and DIR_Z form the unit aim direction; RANGE is the clipped cone length.
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.<Float>func_187226_a(FrogCallController.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.<Float>func_187226_a(FrogCallController.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.<Float>func_187226_a(FrogCallController.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RANGE = EntityDataManager.<Float>func_187226_a(FrogCallController.class,
				DataSerializers.field_187193_c);
		/**
		 * -1 while gameplay runs; afterwards it holds the LIFE value at which gameplay stopped.
		 */
		private static final DataParameter<Integer> GAMEPLAY_END_AGE = EntityDataManager.<Integer>func_187226_a(FrogCallController.class,
				DataSerializers.field_187192_b);
		/**
		 * The UUID checks the id lookup and lets the server find the caster by UUID; slot is
		 * handed back to the cast helper when the call ends.
		 */
		private UUID ownerUuid;
		private int slot;
		/**
		 * Keeps onFrogCallEnded to one call per entity, and is saved to NBT so a reload does not
		 * report the end again.
		 */
		private boolean cooldownCommitted;
		/**
		 * Previous and display pairs hold the last two client ticks for partial-tick
		 * interpolation; their defaults match the synced defaults (+Z direction, range 12).
		 */
		private Vector3d clientPreviousDirection = new Vector3d(0.0D, 0.0D, 1.0D);
		private Vector3d clientDisplayDirection = new Vector3d(0.0D, 0.0D, 1.0D);
		private float clientPreviousRange = 12.0F;
		private float clientDisplayRange = 12.0F;
		private float clientPreviousVisualAge;
		private float clientDisplayVisualAge;
		/**
		 * Integer.MIN_VALUE means no server life sample has been taken yet; getRenderAge and
		 * tickClientInterpolation branch on it.
		 */
		private int clientLastServerLife = Integer.MIN_VALUE;

		/**
		 * The packet itself is not read here; readSpawnData applies the spawn fields.
		 */
		public FrogCallController(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SageJutsuEntities.FROG_CALL, world);
		}

		public FrogCallController(EntityType<? extends FrogCallController> type, World world) {
			super(type, world);
			this.field_70145_X = true;
		}

		/**
		 * Server-side setup: throws for a null caster, a caster in another world or a client
		 * world, clamps a negative slot to 0, places the entity 0.10 below the caster's eye height
		 * and computes the first aim.
		 */
		public void configure(LivingEntity owner, int slot) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K)
				throw new IllegalArgumentException("Frog Call requires a server-side caster in the controller world.");
			this.ownerUuid = owner.func_110124_au();
			this.slot = Math.max(0, slot);
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.func_70107_b(owner.func_226277_ct_(), owner.func_226280_cw_() - 0.10D, owner.func_226281_cx_());
			updateAim(owner);
		}

		@Override
		protected void func_70088_a() {
			// Defaults: no owner, age 0, aim +Z, full range 12, gameplay still running.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(LIFE, 0);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(RANGE, 12.0F);
			this.field_70180_af.func_187214_a(GAMEPLAY_END_AGE, -1);
		}

		@Override
		public void func_70071_h_() {
			// try-with-resources closes the area scope on every return path; if the context
			// cancels this area, the tick stops before any vanilla or gameplay update.
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.func_213317_d(Vector3d.field_186680_a);
				// The client only smooths synced values; timing, damage and ending run on the
				// server.
				if (this.field_70170_p.field_72995_K) {
					tickClientInterpolation();
					return;
				}
				int life = this.field_70180_af.func_187225_a(LIFE);
				// Once gameplay has ended, only the visual tail keeps the entity alive
				if (getGameplayEndAge() >= 0) {
					tickVisualTail(life);
					return;
				}
				LivingEntity owner = getOwner();
				// LIFE 0 to 119 run gameplay, so a full cast lasts 120 ticks. On ending, this tick
				// already counts toward the tail.
				if (!SageJutsuCastHelper.canContinueFrogCall(owner) || life >= 120) {
					beginVisualTail(owner);
					tickVisualTail(life);
					return;
				}
				// Position is reset to the caster before updateAim pushes it 0.28 forward, so the
				// forward offset never accumulates across ticks.
				this.func_70107_b(owner.func_226277_ct_(), owner.func_226280_cw_() - 0.10D, owner.func_226281_cx_());
				updateAim(owner);
				// Sound at LIFE 0, 12, ..., 108 gives ten loops in a full cast; pulses at 0, 4,
				// ..., 116 give thirty.
				if (life % 12 == 0)
					playSoundLoop(life);
				if (life % 4 == 0)
					pulse(owner);
				// LIFE advances last, so the sound and pulse tests above use this tick's age.
				this.field_70180_af.func_187227_b(LIFE, life + 1);
			}
		}

		/**
		 * Casters use their look vector, except a mob with a live attack target, which aims from
		 * this entity's position at the target's box center. The result is normalized, the entity
		 * moves 0.28 along it, and clipAreaRange gets length 12 with 0.25 and 4.0, the same start
		 * and end radii the cone tests use.
		 */
		private void updateAim(LivingEntity owner) {
			Vector3d direction = owner.func_70040_Z();
			if (owner instanceof MobEntity) {
				LivingEntity target = ((MobEntity) owner).func_70638_az();
				if (target != null && target.func_70089_S())
					direction = target.func_174813_aQ().func_189972_c().func_178788_d(func_213303_ch());
			}
			direction = safeNormalize(direction);
			Vector3d origin = func_213303_ch().func_178787_e(direction.func_186678_a(0.28D));
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			double range = JutsuRadialCombat.clipAreaRange(this.field_70170_p, owner, origin, direction,
					12.0D, 0.25D, 4.0D, 0.0D);
			this.field_70180_af.func_187227_b(DIR_X, (float) direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) direction.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, (float) range);
			// Yaw is atan2(x, z) in degrees and pitch the negated elevation: direction (1, 0, 0)
			// gives yaw 90, straight up (0, 1, 0) gives pitch -90.
			this.field_70177_z = (float) (MathHelper.func_181159_b(direction.field_72450_a, direction.field_72449_c) * (180D / Math.PI));
			this.field_70125_A = (float) (-MathHelper.func_181159_b(direction.field_72448_b,
					Math.sqrt(direction.field_72450_a * direction.field_72450_a + direction.field_72449_c * direction.field_72449_c))
					* (180D / Math.PI));
		}

		private void playSoundLoop(int life) {
			SoundEvent sound = IceeramenModElements.sounds.get(FROG_CALL_SOUND);
			// An unregistered sound skips playback; the rest of the tick still runs.
			if (sound == null)
				return;
			// life 24 gives loop index 2; the pitch depends on the entity id and that index.
			int loopIndex = life / 12;
			float pitch = SageJutsuCastHelper.getFrogCallLoopPitch(func_145782_y(), loopIndex);
			this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), sound,
					SoundCategory.PLAYERS, 1.0F, pitch);
		}

		private void pulse(LivingEntity owner) {
			Vector3d origin = this.func_213303_ch();
			Vector3d direction = getDirection();
			double range = getVisualRange();
			// Search box spans origin to cone end, inflated by 5 on every side so wide targets
			// near the cone edge are gathered.
			AxisAlignedBB bounds = new AxisAlignedBB(origin, origin.func_178787_e(direction.func_186678_a(range))).func_186662_g(5.0D);
			List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(this.field_70170_p, bounds,
					candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate));
			// Preflight runs over all candidates with the same suppression, cone and
			// line-of-effect tests; when it returns true the call enters its visual tail with
			// cooldown committed and this pulse hits nothing.
			if (JutsuEffectContext.preflightTargets(candidates,
					candidate -> !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, candidate, owner)
							&& containsTarget(origin, direction, range, candidate)
							&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, candidate,
									surface -> frogCallIntersects(origin, direction, range, surface)))) {
				cancelAndCommitCooldown();
				return;
			}
			// The stat is clamped to 0..60, so values past either bound give the same damage and
			// slow as the bound.
			double stat = MathHelper.func_151237_a(GenjutsuContestSystem.getAttackStat(owner), 0.0D, 60.0D);
			float preContestDamage = SageJutsuCastHelper.getFrogCallDamageForGenjutsu(stat);
			double preContestSlow = SageJutsuCastHelper.getFrogCallSlowForGenjutsu(stat);
			// The per-target tests are repeated here; preflight only decides whether to cancel.
			for (LivingEntity target : candidates) {
				if (this.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner))
					continue;
				if (!containsTarget(origin, direction, range, target)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target,
								surface -> frogCallIntersects(origin, direction, range, surface)))
					continue;
				// The contest multiplier scales only the slow; damage uses the pre-contest value.
				double contest = GenjutsuContestSystem.getMultiplier(owner, target);
				boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement("sage_art_frog_call", owner),
						preContestDamage);
				// Slow is applied only when damage landed; the key is the same on every pulse from
				// one caster.
				if (damaged)
					MovementSlowCoordinator.apply(target, "frog_call:" + owner.func_110124_au(), preContestSlow * contest, 6);
				if (damaged && target instanceof ServerPlayerEntity) {
					ServerPlayerEntity playerTarget = (ServerPlayerEntity) target;
					// Shake centers at half the target's eye height; the seed is this id times 31
					// plus the target id, e.g. ids 10 and 7 give 317.
					Vector3d shakeCenter = playerTarget.func_213303_ch().func_72441_c(0.0D, playerTarget.func_70047_e() * 0.5D, 0.0D);
					JutsuCameraShake.sendTo(this.field_70170_p, playerTarget, shakeCenter, 1.0D, 0.34F, 4,
							this.func_145782_y() * 31 + playerTarget.func_145782_y());
				}
			}
		}

		private boolean frogCallIntersects(Vector3d origin, Vector3d direction, double range, AxisAlignedBB surface) {
			// Cone widens from 0.25 at the origin to 4.0 at full range
			double endRadius = 0.25D + 3.75D * range / 12.0D;
			return JutsuAreaIntersection.cone(origin, direction, range, 0.25D, endRadius, surface);
		}

		private boolean containsTarget(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
			// Multipart roots are tested bound by bound; other targets use their box center and
			// half their width.
			if (MultipartCombatTargets.isMovementRoot(target)) {
				return MultipartCombatTargets.anyBounds(target, surface -> frogCallIntersects(origin, direction, range, surface));
			}
			Vector3d center = target.func_174813_aQ().func_189972_c();
			Vector3d offset = center.func_178788_d(origin);
			double forward = offset.func_72430_b(direction);
			// Accepted along the axis from half a width behind the origin to half a width past the
			// range.
			if (forward < -target.func_213311_cf() * 0.5D || forward > range + target.func_213311_cf() * 0.5D)
				return false;
			// A center behind the origin uses the 0.25 start radius; the 0.001 floor keeps the
			// clamp bounds ordered when range is 0.
			double clampedForward = MathHelper.func_151237_a(forward, 0.0D, Math.max(0.001D, range));
			double radius = 0.25D + 3.75D * clampedForward / 12.0D;
			double radialSq = offset.func_178788_d(direction.func_186678_a(forward)).func_189985_c();
			double allowance = radius + target.func_213311_cf() * 0.5D;
			// Example: range 12, forward 6, width 0.6 gives radius 2.125 and allowance 2.425, so
			// radialSq up to about 5.88 hits.
			return radialSq <= allowance * allowance;
		}

		public void cancelAndCommitCooldown() {
			// Public way to end gameplay early; pulse uses it when preflight cancels.
			beginVisualTail(getOwner());
		}

		private void beginVisualTail(LivingEntity owner) {
			// Once an end age is set, further calls do nothing.
			if (getGameplayEndAge() >= 0)
				return;
			// Ending at LIFE 50 stores 50, and the tail removes the entity at LIFE 75.
			this.field_70180_af.func_187227_b(GAMEPLAY_END_AGE, getLifeTicks());
			if (!this.cooldownCommitted) {
				this.cooldownCommitted = true;
				SageJutsuCastHelper.onFrogCallEnded(owner, this.slot, func_145782_y());
			}
		}

		private void tickVisualTail(int life) {
			int gameplayEndAge = getGameplayEndAge();
			// Negative end age removes at once. Removal happens at end age plus 25; ending at 120
			// gives 145, the highest life requireLife accepts.
			if (gameplayEndAge < 0 || life >= gameplayEndAge + 25)
				this.func_70106_y();
			else
				this.field_70180_af.func_187227_b(LIFE, life + 1);
		}

		public LivingEntity getOwner() {
			// The id hit is accepted only if no UUID is known or the UUID matches, so an id
			// resolving to a different entity is rejected; the server then falls back to a UUID
			// search, while the client returns null.
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && (this.ownerUuid == null || this.ownerUuid.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
			if (!this.field_70170_p.field_72995_K && this.ownerUuid != null && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
				return byUuid instanceof LivingEntity ? (LivingEntity) byUuid : null;
			}
			return null;
		}

		public Vector3d getDirection() {
			// Normalized on read; a zero vector comes back as +Z.
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z)));
		}

		public float getVisualRange() {
			return this.field_70180_af.func_187225_a(RANGE);
		}

		public Vector3d getRenderDirection(float partialTicks) {
			double partial = MathHelper.func_151237_a(partialTicks, 0.0D, 1.0D);
			// Blends the two directions by the clamped partial tick, then renormalizes: halfway
			// between (1, 0, 0) and (0, 0, 1) gives about (0.707, 0, 0.707).
			return safeNormalize(clientPreviousDirection.func_186678_a(1.0D - partial).func_178787_e(clientDisplayDirection.func_186678_a(partial)));
		}

		public float getRenderRange(float partialTicks) {
			// Previous 12, display 8.7 and partial 0.5 give 10.35.
			return MathHelper.func_219799_g(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F), clientPreviousRange, clientDisplayRange);
		}

		public int getLifeTicks() {
			return this.field_70180_af.func_187225_a(LIFE);
		}

		public int getGameplayEndAge() {
			return this.field_70180_af.func_187225_a(GAMEPLAY_END_AGE);
		}

		public float getRenderAge(float partialTicks) {
			// Before the first client sample, synced life plus partial is used: LIFE 30 at partial
			// 0.25 gives 30.25.
			if (this.clientLastServerLife == Integer.MIN_VALUE)
				return getLifeTicks() + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
			return MathHelper.func_219799_g(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F), clientPreviousVisualAge, clientDisplayVisualAge);
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			this.ownerUuid = nbt.func_186855_b("owner") ? nbt.func_186857_a("owner") : null;
			this.slot = nbt.func_74762_e("slot");
			this.field_70180_af.func_187227_b(LIFE, nbt.func_74762_e("life"));
			// A missing key loads as -1, meaning gameplay is still running.
			this.field_70180_af.func_187227_b(GAMEPLAY_END_AGE, nbt.func_74764_b("gameplayEndAge") ? nbt.func_74762_e("gameplayEndAge") : -1);
			this.cooldownCommitted = nbt.func_74767_n("cooldownCommitted");
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			if (this.ownerUuid != null)
				nbt.func_186854_a("owner", this.ownerUuid);
			nbt.func_74768_a("slot", this.slot);
			nbt.func_74768_a("life", getLifeTicks());
			// Saved even when -1, which loads back unchanged.
			nbt.func_74768_a("gameplayEndAge", getGameplayEndAge());
			nbt.func_74757_a("cooldownCommitted", this.cooldownCommitted);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order must match readSpawnData exactly: owner flag and UUID, slot, position,
			// direction, range, life, end age.
			buffer.writeBoolean(this.ownerUuid != null);
			if (this.ownerUuid != null)
				buffer.func_179252_a(this.ownerUuid);
			buffer.func_150787_b(this.slot);
			buffer.writeDouble(this.func_226277_ct_());
			buffer.writeDouble(this.func_226278_cu_());
			buffer.writeDouble(this.func_226281_cx_());
			Vector3d direction = getDirection();
			buffer.writeFloat((float) direction.field_72450_a);
			buffer.writeFloat((float) direction.field_72448_b);
			buffer.writeFloat((float) direction.field_72449_c);
			buffer.writeFloat(getVisualRange());
			buffer.func_150787_b(getLifeTicks());
			buffer.writeInt(getGameplayEndAge());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Each field is checked as it is read and any bad value throws; trailing bytes are
			// rejected too. Position and client state change only after every check passes.
			this.ownerUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
			this.slot = buffer.func_150792_a();
			double x = requireFinite(buffer.readDouble(), "origin X");
			double y = requireFinite(buffer.readDouble(), "origin Y");
			double z = requireFinite(buffer.readDouble(), "origin Z");
			Vector3d direction = requireDirection(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
			float range = requireRange(buffer.readFloat());
			int life = requireLife(buffer.func_150792_a());
			int gameplayEndAge = requireGameplayEndAge(buffer.readInt(), life);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Sage Art Frog Call spawn data");
			this.func_70107_b(x, y, z);
			seedClientSpawnInterpolation(direction, range, life, gameplayEndAge);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		private static Vector3d safeNormalize(Vector3d direction) {
			// Null or near-zero vectors (squared length under 1e-8) fall back to +Z.
			if (direction == null || direction.func_189985_c() < 1.0E-8)
				return new Vector3d(0.0D, 0.0D, 1.0D);
			return direction.func_72432_b();
		}

		/**
		 * Previous and display values start equal, and previous position and rotation match the
		 * current ones, so the first frames do not interpolate from defaults.
		 */
		private void seedClientSpawnInterpolation(Vector3d direction, float range, int life, int gameplayEndAge) {
			this.field_70180_af.func_187227_b(DIR_X, (float) direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) direction.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, range);
			this.field_70180_af.func_187227_b(LIFE, life);
			this.field_70180_af.func_187227_b(GAMEPLAY_END_AGE, gameplayEndAge);

			this.clientPreviousDirection = direction;
			this.clientDisplayDirection = direction;
			this.clientPreviousRange = range;
			this.clientDisplayRange = range;
			this.clientPreviousVisualAge = life;
			this.clientDisplayVisualAge = life;
			this.clientLastServerLife = life;

			this.field_70169_q = this.func_226277_ct_();
			this.field_70167_r = this.func_226278_cu_();
			this.field_70166_s = this.func_226281_cx_();
			this.field_70142_S = this.func_226277_ct_();
			this.field_70137_T = this.func_226278_cu_();
			this.field_70136_U = this.func_226281_cx_();
			float yaw = (float) (MathHelper.func_181159_b(direction.field_72450_a, direction.field_72449_c) * (180D / Math.PI));
			float pitch = (float) (-MathHelper.func_181159_b(direction.field_72448_b,
					Math.sqrt(direction.field_72450_a * direction.field_72450_a + direction.field_72449_c * direction.field_72449_c))
					* (180D / Math.PI));
			this.field_70177_z = yaw;
			this.field_70126_B = yaw;
			this.field_70125_A = pitch;
			this.field_70127_C = pitch;
		}

		private static Vector3d requireDirection(float x, float y, float z) {
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
				throw new IllegalStateException("Sage Art Frog Call spawn direction must be finite.");
			Vector3d direction = new Vector3d(x, y, z);
			if (direction.func_189985_c() < 1.0E-8D)
				throw new IllegalStateException("Sage Art Frog Call spawn direction cannot be zero.");
			// Returned normalized, so a slightly off-length float vector is corrected.
			return direction.func_72432_b();
		}

		private static float requireRange(float range) {
			// Accepts 0 through 12 inclusive; NaN and infinities fail the finite check.
			if (!Float.isFinite(range) || range < 0.0F || range > 12.0F)
				throw new IllegalStateException("Sage Art Frog Call spawn range is invalid.");
			return range;
		}

		private static int requireLife(int life) {
			// 0 to 145 covers 120 gameplay ticks plus the 25 tick tail.
			if (life < 0 || life > 145)
				throw new IllegalStateException("Sage Art Frog Call spawn age is invalid.");
			return life;
		}

		private static int requireGameplayEndAge(int gameplayEndAge, int life) {
			// End age -1 is valid only while life is at most 120; 0..120 requires life within end
			// to end+25. End 100 accepts life 100..125; life 130 throws.
			if (gameplayEndAge < -1 || gameplayEndAge > 120
					|| gameplayEndAge < 0 && life > 120
					|| gameplayEndAge >= 0 && (life < gameplayEndAge || life > gameplayEndAge + 25))
				throw new IllegalStateException("Sage Art Frog Call gameplay end age is invalid.");
			return gameplayEndAge;
		}

		private static double requireFinite(double value, String field) {
			if (!Double.isFinite(value))
				throw new IllegalStateException("Sage Art Frog Call " + field + " must be finite.");
			return value;
		}

		// Smooths direction and range on the client and predicts age between server updates
		private void tickClientInterpolation() {
			// Each client tick moves the display direction 55 percent toward the synced one.
			this.clientPreviousDirection = this.clientDisplayDirection;
			Vector3d targetDirection = getDirection();
			this.clientDisplayDirection = safeNormalize(
					this.clientDisplayDirection.func_186678_a(0.45D).func_178787_e(targetDirection.func_186678_a(0.55D)));

			this.clientPreviousRange = this.clientDisplayRange;
			// Display 12 with synced 6 becomes 8.7, then 7.215 the next tick.
			this.clientDisplayRange += (getVisualRange() - this.clientDisplayRange) * 0.55F;

			int serverLife = getLifeTicks();
			// The first sample snaps both ages to the server life.
			if (this.clientLastServerLife == Integer.MIN_VALUE) {
				this.clientPreviousVisualAge = serverLife;
				this.clientDisplayVisualAge = serverLife;
				this.clientLastServerLife = serverLife;
				return;
			}

			this.clientPreviousVisualAge = this.clientDisplayVisualAge;
			// Age predicts +1 per tick; a new server value nudges it by at most 0.35: display 10,
			// predicted 11, server 13 gives 11.35. An unchanged server value keeps the plain +1.
			float predictedAge = this.clientDisplayVisualAge + 1.0F;
			if (serverLife != this.clientLastServerLife) {
				float correction = MathHelper.func_76131_a((float) serverLife - predictedAge, -0.35F, 0.35F);
				predictedAge += correction;
				this.clientLastServerLife = serverLife;
			}
			this.clientDisplayVisualAge = predictedAge;
		}
	}

	/**
	 * Stationary impact marker with no synced parameters and no saved state; it takes its position
	 * from spawn data and is removed by the server six ticks after spawning.
	 */
	public static final class FrogKumiteImpactEntity extends Entity implements IEntityAdditionalSpawnData {
		public static final int VISUAL_LIFETIME_TICKS = 6;

		public FrogKumiteImpactEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SageJutsuEntities.FROG_KUMITE_IMPACT, world);
		}

		public FrogKumiteImpactEntity(EntityType<? extends FrogKumiteImpactEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
		}

		private void configure(Vector3d center) {
			// Throws for a null center or a client world.
			if (center == null || this.field_70170_p == null || this.field_70170_p.field_72995_K)
				throw new IllegalArgumentException("Frog Kumite impact requires a server-side center.");
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.func_213317_d(Vector3d.field_186680_a);
				// Only the server removes it, once age reaches six ticks.
				if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= VISUAL_LIFETIME_TICKS)
					this.func_70106_y();
			}
		}

		public float getVisualProgress(float partialTicks) {
			// Progress is (age + partial) / 6 clamped: age 3 at partial 0.5 gives about 0.583;
			// from age 6 it stays 1.
			return MathHelper.func_76131_a((this.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)) / (float) VISUAL_LIFETIME_TICKS,
					0.0F, 1.0F);
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeDouble(this.func_226277_ct_());
			buffer.writeDouble(this.func_226278_cu_());
			buffer.writeDouble(this.func_226281_cx_());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Coordinates must be finite and no bytes may trail; previous positions equal the
			// current one so the first frame does not interpolate.
			double x = requireFinite(buffer.readDouble(), "Frog Kumite impact X");
			double y = requireFinite(buffer.readDouble(), "Frog Kumite impact Y");
			double z = requireFinite(buffer.readDouble(), "Frog Kumite impact Z");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Frog Kumite impact spawn data");
			this.func_70107_b(x, y, z);
			this.field_70169_q = x;
			this.field_70167_r = y;
			this.field_70166_s = z;
			this.field_70142_S = x;
			this.field_70137_T = y;
			this.field_70136_U = z;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Render box extends 1.5 past the 0.1 entity box on every side, so the effect is not
			// culled by its tiny hitbox.
			return this.func_174813_aQ().func_186662_g(1.5D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// Renders while the passed distance value stays below 4096.
			return distance < 4096.0D;
		}

		private static double requireFinite(double value, String field) {
			if (!Double.isFinite(value))
				throw new IllegalStateException(field + " must be finite.");
			return value;
		}
	}

}
