/*
 * Defines a gravity-free, non-pickupable arrow-based projectile that flies in a straight line at
 * constant speed and explodes once, either on contact, on hitting a block, or when its flight time
 * runs out. The explosion damages and knocks back eligible living targets inside a sphere, spawns
 * a visual effect and screen shake, and then removes the projectile. Each server tick first runs
 * validity gates (lifecycle check, Kamui rift hold, peaceful difficulty, bad saved state, owner
 * epoch) and skips movement if any gate stops it. Owner identity and encounter epoch are kept in
 * synced data so stale bombs from an earlier Kurama encounter can be discarded. Saved NBT is
 * versioned, and older saves are migrated or rejected on load.
 */
package net.mcreator.iceeramen.entity.kurama;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuProjectileLifecycle;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.KamuiRift;
import net.mcreator.iceeramen.systems.jutsu.KamuiRiftRelocatable;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Difficulty;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Implements KamuiRiftRelocatable so a rift can redirect the bomb, but only for the caster who
 * owns it.
 */
public final class TailedBeastBombEntity extends AbstractArrowEntity implements KamuiRiftRelocatable {
	/**
	 * Written as the save version; loads with a higher version are treated as invalid, and lower
	 * versions are timed against the legacy lifetime.
	 */
	private static final int NBT_VERSION = 3;
	/**
	 * Number of ticks the bomb may wait on a rift before being removed.
	 */
	private static final int KAMUI_RIFT_HOLD_LIMIT = 5;
	private static final int LEGACY_MAX_FLIGHT_TICKS = 80;
	public static final float SPEED = 1.56F;
	/**
	 * At a constant speed of 1.56 per tick this gives a range of about 62 * 1.56 = 96.7 blocks
	 * before the bomb explodes on its own.
	 */
	public static final int MAX_FLIGHT_TICKS = 62;
	public static final float IMPACT_RADIUS = 9.0F;
	public static final float CENTER_DAMAGE = 45.0F;
	public static final float EDGE_DAMAGE = 12.0F;

	/**
	 * The shake reaches clients within 48 blocks of the impact, much farther than the 9-block
	 * damage radius.
	 */
	private static final double IMPACT_SHAKE_RADIUS = 48.0D;
	private static final float IMPACT_SHAKE_STRENGTH = 1.5F;
	private static final int IMPACT_SHAKE_DURATION_TICKS = 20;
	/**
	 * XORed with the visual seed so the shake seed differs from the effect seed.
	 */
	private static final int IMPACT_SHAKE_SEED_SALT = 0x4B555241;

	/**
	 * Synced to clients so both sides see the same visual seed; the owner is stored as a UUID
	 * string, where an empty string means none.
	 */
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(TailedBeastBombEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<String> OWNER_UUID = EntityDataManager.func_187226_a(TailedBeastBombEntity.class,
			DataSerializers.field_187194_d);
	/**
	 * The owner's encounter epoch at launch, or -1 when the owner is not a Kurama boss, which
	 * turns off epoch checks.
	 */
	private static final DataParameter<Integer> OWNER_EPOCH = EntityDataManager.func_187226_a(TailedBeastBombEntity.class,
			DataSerializers.field_187192_b);

	/**
	 * Server-side flight age; reaching MAX_FLIGHT_TICKS triggers the explosion.
	 */
	private int flightTicks;
	/**
	 * Guards against exploding twice when several hit paths fire in the same tick.
	 */
	private boolean impacted;
	/**
	 * Counts consecutive ticks in which the saved owner could not be found; capped at 40 on load.
	 */
	private int unresolvedOwnerTicks;
	/**
	 * Set by a failed load so the next server tick removes the bomb.
	 */
	private boolean invalidPersistedState;
	/**
	 * True once a rift has redirected the bomb, which ends the wait on KamuiRift.
	 */
	private boolean kamuiRiftRelocated;
	private int kamuiRiftHoldTicks;

	public TailedBeastBombEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(KuramaBossEntities.TAILED_BEAST_BOMB, world);
	}

	/**
	 * Turns off pickup and gravity and sets base arrow damage to zero, so all damage comes from
	 * the area blast.
	 */
	public TailedBeastBombEntity(EntityType<? extends TailedBeastBombEntity> type, World world) {
		super(type, world);
		this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		this.func_189654_d(true);
		this.func_70239_b(0.0D);
	}

	/**
	 * Builds and spawns a bomb moving along the normalized direction at SPEED, then plays two
	 * launch sounds at the origin.
	 */
	public static TailedBeastBombEntity launch(ServerWorld world, LivingEntity owner, Vector3d origin,
			Vector3d direction, int seed) {
		// A near-zero direction is rejected because normalizing it would produce an unusable
		// velocity.
		if (world == null || owner == null || origin == null || direction == null || direction.func_189985_c() < 1.0E-8) {
			throw new IllegalArgumentException("Tailed Beast Bomb requires a world, owner, origin, and direction.");
		}
		Vector3d normalized = direction.func_72432_b();
		TailedBeastBombEntity bomb = new TailedBeastBombEntity(KuramaBossEntities.TAILED_BEAST_BOMB, world);
		bomb.func_212361_a(owner);
		bomb.field_70180_af.func_187227_b(OWNER_UUID, owner.func_110124_au().toString());
		// Only a Kurama boss owner records a real epoch; other owners get -1 and skip epoch
		// validation.
		bomb.field_70180_af.func_187227_b(OWNER_EPOCH,
				owner instanceof KuramaBossEntity ? ((KuramaBossEntity) owner).getEncounterEpoch() : -1);
		bomb.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		bomb.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		bomb.func_213317_d(normalized.func_186678_a((double) SPEED));
		// Sets the facing before spawning so the first rendered frame already points along the
		// flight path.
		bomb.alignRotationToMotion(normalized);
		world.func_217376_c(bomb);
		world.func_184148_a(
				null,
				origin.field_72450_a,
				origin.field_72448_b,
				origin.field_72449_c,
				SoundEvents.field_187527_aQ,
				SoundCategory.HOSTILE,
				2.6F,
				0.55F);
		world.func_184148_a(
				null,
				origin.field_72450_a,
				origin.field_72448_b,
				origin.field_72449_c,
				SoundEvents.field_219650_fj,
				SoundCategory.HOSTILE,
				1.2F,
				0.42F);
		return bomb;
	}

	/**
	 * Removes every bomb whose stored owner UUID matches the given entity and returns how many it
	 * removed; bombs farther than 192 blocks from the owner's box are not found.
	 */
	public static int removeOwned(ServerWorld world, Entity owner) {
		if (world == null || owner == null) {
			return 0;
		}
		UUID ownerId = owner.func_110124_au();
		List<TailedBeastBombEntity> bombs = world.func_217357_a(TailedBeastBombEntity.class,
				owner.func_174813_aQ().func_186662_g(192.0D));
		int removed = 0;
		for (TailedBeastBombEntity bomb : bombs) {
			if (ownerId.equals(bomb.getOwnerId())) {
				bomb.func_70106_y();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Registers defaults for the synced values: seed 0, an empty owner string and epoch -1.
	 */
	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		this.field_70180_af.func_187214_a(OWNER_UUID, "");
		this.field_70180_af.func_187214_a(OWNER_EPOCH, -1);
	}

	/**
	 * Gate order matters: each early return skips the base arrow movement, so a held, suspended or
	 * unresolved bomb stays frozen in place.
	 */
	@Override
	public void func_70071_h_() {
		if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
			return;
		}
		// While a rift is pending, the bomb waits up to KAMUI_RIFT_HOLD_LIMIT ticks and is removed
		// after that.
		if (!this.field_70170_p.field_72995_K && this.holdForKamuiRift()) {
			return;
		}
		if (!this.field_70170_p.field_72995_K && this.isAwaitingKamuiRift()) {
			return;
		}
		if (!this.field_70170_p.field_72995_K && this.field_70170_p.func_175659_aa() == Difficulty.PEACEFUL) {
			this.func_70106_y();
			return;
		}
		// A load that failed validation removes itself here, on the server.
		if (!this.field_70170_p.field_72995_K && this.invalidPersistedState) {
			this.func_70106_y();
			return;
		}
		// A false result either freezes the bomb for this tick or has already removed it.
		if (!this.field_70170_p.field_72995_K && !this.validateOwnerEpoch()) {
			return;
		}
		// Pickup and gravity are set again every tick so later changes cannot leave them switched
		// back on.
		this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		this.func_189654_d(true);
		this.func_203045_n(false);
		super.func_70071_h_();
		// The base tick may have removed the bomb through a hit, so the speed and age logic runs
		// only if it still exists.
		if (this.field_70128_L) {
			return;
		}
		if (!this.func_70089_S()) {
			return;
		}
		this.func_189654_d(true);
		Vector3d motion = this.func_213322_ci();
		// Rescales to SPEED each tick, keeping the speed constant after collisions or drag; a zero
		// vector is left alone so it is not normalized.
		if (motion.func_189985_c() > 1.0E-8) {
			this.func_213317_d(motion.func_72432_b().func_186678_a((double) SPEED));
		}
		// Motion here is the value read before rescaling; when it is zero the blast uses straight
		// up as its direction.
		if (!this.field_70170_p.field_72995_K && ++this.flightTicks >= MAX_FLIGHT_TICKS) {
			this.impact(this.func_213303_ch(),
					motion.func_189985_c() > 1.0E-8 ? motion.func_72432_b() : new Vector3d(0.0D, 1.0D, 0.0D));
		}
	}

	/**
	 * Contact with an entity explodes at the hit location, using the current flight direction or
	 * straight up when the bomb is not moving.
	 */
	@Override
	public void func_213868_a(EntityRayTraceResult result) {
		if (!this.field_70170_p.field_72995_K && !this.impacted) {
			Vector3d direction = this.func_213322_ci().func_189985_c() > 1.0E-8 ? this.func_213322_ci().func_72432_b()
					: new Vector3d(0.0D, 1.0D, 0.0D);
			this.impact(result.func_216347_e(), direction);
		}
	}

	/**
	 * Kurama, its parts, its effects and other bombs never stop the bomb; other candidates must be
	 * living, eligible targets and also pass the base arrow rule.
	 */
	@Override
	protected boolean func_230298_a_(Entity candidate) {
		if (candidate instanceof KuramaBossEntity || candidate instanceof KuramaBossPartEntity
				|| candidate instanceof TailedBeastBombEntity || candidate instanceof KuramaBossVfxEntity) {
			return false;
		}
		return candidate instanceof LivingEntity && KuramaBossEntity.isEligibleTarget((LivingEntity) candidate)
				&& super.func_230298_a_(candidate);
	}

	/**
	 * On a block hit, the direction is the normal of the struck face, which pushes knockback out
	 * from that surface.
	 */
	@Override
	public void func_230299_a_(BlockRayTraceResult result) {
		if (!this.field_70170_p.field_72995_K && !this.impacted) {
			this.impact(result.func_216347_e(), Vector3d.func_237491_b_(result.func_216354_b().func_176730_m()));
		}
	}

	/**
	 * Runs once per bomb on the server. A suppression check or an absorbing area effect cancels
	 * the blast but still removes the bomb.
	 */
	private void impact(Vector3d origin, Vector3d direction) {
		if (this.impacted || !(this.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Set before any other work so a second impact call in the same tick returns early.
		this.impacted = true;
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		Entity owner = this.func_234616_v_();
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(serverWorld, origin,
				KuramaBossAction.TAILED_BEAST_BOMB.getSourceId(), owner)) {
			this.func_70106_y();
			return;
		}
		// When the owner cannot be resolved, the bomb itself is credited with the damage.
		Entity damageOwner = owner == null ? this : owner;
		// The area scope covers a 9-block sphere so other jutsu systems can absorb or react to
		// this blast while it resolves.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(serverWorld,
				KuramaBossAction.TAILED_BEAST_BOMB.getSourceId(), this.func_110124_au(), damageOwner,
				new AxisAlignedBB(origin, origin).func_186662_g((double) IMPACT_RADIUS), origin,
				target -> JutsuEffectContext.sphereIntersects(origin, (double) IMPACT_RADIUS, target))) {
			if (JutsuEffectContext.current().tryAbsorb()) {
				this.func_70106_y();
				return;
			}
			DamageSource source = ElementalJutsuDamage.tailedBeastBomb(damageOwner);
			// A cube of the radius is only a coarse pre-filter; the exact distance check below
			// trims it to a sphere.
			AxisAlignedBB bounds = new AxisAlignedBB(origin.field_72450_a - IMPACT_RADIUS, origin.field_72448_b - IMPACT_RADIUS,
					origin.field_72449_c - IMPACT_RADIUS, origin.field_72450_a + IMPACT_RADIUS, origin.field_72448_b + IMPACT_RADIUS,
					origin.field_72449_c + IMPACT_RADIUS);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(serverWorld, bounds,
					target -> isValidTarget(target, owner));
			for (LivingEntity target : targets) {
				Vector3d center = MultipartCombatTargets.aimPoint(target, origin, 0.5D);
				// Distance is taken to an aim point on the target rather than its feet, so large
				// and multipart targets are measured fairly.
				double distance = Math.sqrt(MultipartCombatTargets.centerDistanceSquared(target, origin, 0.5D));
				if (distance > (double) IMPACT_RADIUS || !JutsuRadialCombat.hasAreaLineOfEffect(serverWorld, origin, target)) {
					continue;
				}
				// Normalized closeness is 1 at the centre and 0 at the edge; at 4.5 blocks it is 1
				// - 4.5 / 9 = 0.5.
				double normalized = MathHelper.func_151237_a(1.0D - distance / IMPACT_RADIUS, 0.0D, 1.0D);
				// The falloff curve between 45 at the centre and 12 at the edge is computed by the
				// encounter rules, then scaled by the boss tuning.
				float damage = KuramaBossTuning.scaleOutgoingDamage(
						KuramaBossEncounterRules.quadraticFalloff(distance, IMPACT_RADIUS, CENTER_DAMAGE, EDGE_DAMAGE));
				// Knockback applies only if the hurt call reports that damage was dealt, so immune
				// or invulnerable targets are not pushed.
				if (target.func_70097_a(source, damage)) {
					Vector3d away = center.func_178788_d(origin);
					// A target at the exact centre has no outward vector, so the impact direction
					// is used instead.
					if (away.func_189985_c() < 1.0E-8) {
						away = direction;
					}
					away = away.func_72432_b();
					// Horizontal push runs from 0.70 at the edge to 2.35 at the centre, and lift
					// from 0.25 to 0.90; at closeness 0.5 that gives 1.525 and 0.575.
					double knockback = 0.70D + normalized * 1.65D;
					target.func_70024_g(away.field_72450_a * knockback, 0.25D + normalized * 0.65D,
							away.field_72449_c * knockback);
					// Marks the target's velocity as changed so the push reaches clients this
					// tick.
					target.field_70133_I = true;
				}
			}
			// Effects and shake are sent even when no target was in range.
			Vector3d safeDirection = direction.func_189985_c() < 1.0E-8 ? new Vector3d(0.0D, 1.0D, 0.0D) : direction.func_72432_b();
			KuramaBossVfxEntity.spawn(serverWorld, 0, origin,
					origin.func_178787_e(safeDirection), IMPACT_RADIUS, 34, this.getVisualSeed(), owner);
			LavaJutsuImpactNetwork.sendImpactShake(serverWorld, origin, IMPACT_SHAKE_RADIUS, IMPACT_SHAKE_STRENGTH,
					IMPACT_SHAKE_DURATION_TICKS, this.getVisualSeed() ^ IMPACT_SHAKE_SEED_SALT);
			serverWorld.func_184148_a(
					null,
					origin.field_72450_a,
					origin.field_72448_b,
					origin.field_72449_c,
					SoundEvents.field_187539_bB,
					SoundCategory.HOSTILE,
					4.0F,
					0.55F);
			serverWorld.func_184148_a(
					null,
					origin.field_72450_a,
					origin.field_72448_b,
					origin.field_72449_c,
					SoundEvents.field_187523_aM,
					SoundCategory.HOSTILE,
					3.0F,
					0.64F);
			// Removal happens inside the scope, after all damage and effects are sent.
			this.func_70106_y();
		}
	}

	/**
	 * Excludes the owner by identity; a null owner excludes no one on that basis.
	 */
	private static boolean isValidTarget(LivingEntity target, @Nullable Entity owner) {
		return target != owner && KuramaBossEntity.isEligibleTarget(target);
	}

	/**
	 * Offered to rifts only while the bomb is still flying on the server: not removed, not
	 * exploded, not stuck in a block and not flagged invalid.
	 */
	@Override
	public boolean isKamuiRiftable() {
		return !this.field_70170_p.field_72995_K && !this.field_70128_L && !this.impacted
				&& !this.field_70254_i && !this.invalidPersistedState;
	}

	/**
	 * Only the owning caster can redirect the bomb. A successful call resets flight age, keeping
	 * the full 62-tick range, and ends the rift wait.
	 */
	@Override
	public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
		if (this.field_70170_p.field_72995_K || this.field_70128_L || this.impacted || caster == null
				|| direction == null || direction.func_189985_c() < 1.0E-8
				|| !caster.func_110124_au().equals(this.getOwnerId())) {
			return false;
		}
		Vector3d normalized = direction.func_72432_b();
		this.flightTicks = 0;
		// Clears the stuck-in-block flag so the arrow moves again along its new heading.
		this.field_70254_i = false;
		this.func_213317_d(normalized.func_186678_a((double) SPEED));
		this.alignRotationToMotion(normalized);
		this.field_70133_I = true;
		this.kamuiRiftRelocated = true;
		this.kamuiRiftHoldTicks = 0;
		return true;
	}

	/**
	 * A bomb counts as awaiting while a rift holds it and it has not yet been relocated.
	 */
	private boolean isAwaitingKamuiRift() {
		return !this.kamuiRiftRelocated && KamuiRift.hasRifted(this);
	}

	/**
	 * Returns true on every held tick; on the sixth tick (count 6 > 5) it also removes the bomb.
	 */
	private boolean holdForKamuiRift() {
		if (!this.isAwaitingKamuiRift()) {
			return false;
		}
		if (++this.kamuiRiftHoldTicks > KAMUI_RIFT_HOLD_LIMIT) {
			this.func_70106_y();
		}
		return true;
	}

	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@OnlyIn(Dist.CLIENT)
	public ItemStack getItem() {
		return ItemStack.field_190927_a;
	}

	/**
	 * Returns empty so there is nothing to pick up; the empty player-touch and post-hit hooks
	 * below also disable pickup and arrow hit side effects.
	 */
	@Override
	protected ItemStack func_184550_j() {
		return ItemStack.field_190927_a;
	}

	@Override
	public void func_70100_b_(PlayerEntity player) {
	}

	@Override
	protected void func_184548_a(LivingEntity entity) {
	}

	/**
	 * Restores saved state without trusting it: any malformed part marks the bomb invalid and
	 * removes it instead of letting it fly.
	 */
	@Override
	public void func_70037_a(CompoundNBT compound) {
		boolean baseStateValid;
		try {
			// A failing base read is recorded rather than thrown, so the rest of the data can
			// still be read before the bomb is rejected.
			super.func_70037_a(compound);
			baseStateValid = true;
		} catch (RuntimeException ignored) {
			baseStateValid = false;
		}
		this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
		UUID cleanupOwner = readPersistedOwnerId(compound);
		// Type 99 accepts any numeric tag; when the tag is missing, the epoch becomes -1 and the
		// version 0, which both mean legacy data.
		int ownerEpoch = compound.func_150297_b("OwnerEpoch", 99) ? compound.func_74762_e("OwnerEpoch") : -1;
		int persistenceVersion = compound.func_150297_b("KuramaBombVersion", 99) ? compound.func_74762_e("KuramaBombVersion") : 0;
		int persistedFlightTicks = compound.func_74762_e("FlightTicks");
		boolean supportedVersion = persistenceVersion >= 0 && persistenceVersion <= NBT_VERSION;
		// Legacy saves are aged against 80 ticks and converted through the tuning migration;
		// current saves use 62 directly. A converted age of 62 or more is still rejected below.
		int persistedLifetime = persistenceVersion >= NBT_VERSION ? MAX_FLIGHT_TICKS : LEGACY_MAX_FLIGHT_TICKS;
		boolean validFlightAge = persistedFlightTicks >= 0 && persistedFlightTicks < persistedLifetime;
		int migratedFlightTicks = persistenceVersion >= NBT_VERSION ? persistedFlightTicks
				: KuramaBossTuning.migrateLegacyAuthoredTicks(persistedFlightTicks);
		this.field_70180_af.func_187227_b(OWNER_UUID, cleanupOwner == null ? "" : cleanupOwner.toString());
		this.field_70180_af.func_187227_b(OWNER_EPOCH, ownerEpoch);
		this.flightTicks = MathHelper.func_76125_a(migratedFlightTicks, 0, MAX_FLIGHT_TICKS);
		// Caps the saved count at 40, the same limit validateOwnerEpoch uses for removal.
		this.unresolvedOwnerTicks = MathHelper.func_76125_a(compound.func_74762_e("UnresolvedOwnerTicks"), 0, 40);
		this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
		// A loaded bomb can always explode again, because the impacted flag is not saved.
		this.impacted = false;
		// Missing owner, negative epoch, unknown version, out-of-range age or zero or non-finite
		// motion each invalidate the load.
		this.invalidPersistedState = !baseStateValid || cleanupOwner == null || ownerEpoch < 0 || !supportedVersion
				|| !validFlightAge || migratedFlightTicks >= MAX_FLIGHT_TICKS || !hasUsableMotion(this.func_213322_ci());
		if (this.invalidPersistedState) {
			this.func_70106_y();
			return;
		}
		// Motion is known to be usable here, so it is rescaled to SPEED and the facing matches the
		// restored heading.
		Vector3d restoredDirection = this.func_213322_ci().func_72432_b();
		this.func_213317_d(restoredDirection.func_186678_a((double) SPEED));
		this.alignRotationToMotion(restoredDirection);
	}

	@Override
	public void func_213281_b(CompoundNBT compound) {
		super.func_213281_b(compound);
		compound.func_74768_a("VisualSeed", this.getVisualSeed());
		compound.func_74778_a("KuramaOwner", this.field_70180_af.func_187225_a(OWNER_UUID));
		compound.func_74768_a("OwnerEpoch", this.getOwnerEpoch());
		// Always writes the current version, so a reload uses the 62-tick lifetime.
		compound.func_74768_a("KuramaBombVersion", NBT_VERSION);
		compound.func_74768_a("FlightTicks", this.flightTicks);
		compound.func_74768_a("UnresolvedOwnerTicks", this.unresolvedOwnerTicks);
		compound.func_74757_a("KamuiRiftRelocated", this.kamuiRiftRelocated);
	}

	public int getVisualSeed() {
		return this.field_70180_af.func_187225_a(VISUAL_SEED);
	}

	public int getFlightTicks() {
		return this.flightTicks;
	}

	public int getOwnerEpoch() {
		return this.field_70180_af.func_187225_a(OWNER_EPOCH);
	}

	/**
	 * Returns null for an empty or malformed stored string instead of throwing.
	 */
	@Nullable
	public UUID getOwnerId() {
		String value = this.field_70180_af.func_187225_a(OWNER_UUID);
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Expands the render box by a tuned margin so the bomb's large visuals are not culled while
	 * its small hitbox is off-screen.
	 */
	@Override
	public AxisAlignedBB func_184177_bl() {
		return this.func_174813_aQ().func_186662_g(KuramaBossTuning.scale(8.0D));
	}

	/**
	 * Renders at squared distances below 65536, which is within 256 blocks.
	 */
	@Override
	public boolean func_70112_a(double distance) {
		return distance < 65536.0D;
	}

	/**
	 * Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), both turned from
	 * radians to degrees; previous angles are copied so no turn is interpolated.
	 */
	private void alignRotationToMotion(Vector3d direction) {
		this.field_70177_z = (float) (MathHelper.func_181159_b(direction.field_72450_a, direction.field_72449_c)
				* 57.2957763671875D);
		this.field_70125_A = (float) (MathHelper.func_181159_b(direction.field_72448_b,
				MathHelper.func_76133_a(direction.field_72450_a * direction.field_72450_a
						+ direction.field_72449_c * direction.field_72449_c)) * 57.2957763671875D);
		this.field_70126_B = this.field_70177_z;
		this.field_70127_C = this.field_70125_A;
	}

	/**
	 * Tries the mod's own string key first, then the base arrow's UUID tag, then a string form of
	 * "Owner"; a corrupt UUID tag yields null.
	 */
	@Nullable
	private static UUID readPersistedOwnerId(CompoundNBT compound) {
		UUID owner = parseUuid(compound.func_150297_b("KuramaOwner", 8) ? compound.func_74779_i("KuramaOwner") : "");
		if (owner != null) {
			return owner;
		}
		try {
			if (compound.func_186855_b("Owner")) {
				return compound.func_186857_a("Owner");
			}
		} catch (RuntimeException ignored) {
			return null;
		}
		return parseUuid(compound.func_150297_b("Owner", 8) ? compound.func_74779_i("Owner") : "");
	}

	@Nullable
	private static UUID parseUuid(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Rejects null, NaN or infinite components and near-zero length, because the loader normalizes
	 * this vector.
	 */
	private static boolean hasUsableMotion(Vector3d motion) {
		return motion != null && Double.isFinite(motion.field_72450_a) && Double.isFinite(motion.field_72448_b)
				&& Double.isFinite(motion.field_72449_c) && motion.func_189985_c() >= 1.0E-8;
	}

	/**
	 * Returns true to let the tick continue. A false result means the bomb is frozen this tick or
	 * has already been removed.
	 */
	private boolean validateOwnerEpoch() {
		UUID ownerId = this.getOwnerId();
		int ownerEpoch = this.getOwnerEpoch();
		// Bombs without an owner id or with epoch -1 skip this check entirely.
		if (ownerId == null || ownerEpoch < 0 || !(this.field_70170_p instanceof ServerWorld)) {
			return true;
		}
		Entity resolved = ((ServerWorld) this.field_70170_p).func_217461_a(ownerId);
		if (!(resolved instanceof KuramaBossEntity)) {
			// An owner missing for more than 40 consecutive ticks removes the bomb; until then it
			// waits in place.
			if (++this.unresolvedOwnerTicks > 40) {
				this.func_70106_y();
				return false;
			}
			return false;
		}
		this.unresolvedOwnerTicks = 0;
		KuramaBossEntity kurama = (KuramaBossEntity) resolved;
		// A suspended boss lifecycle freezes the bomb without removing it.
		if (kurama.isWorldBossLifecycleSuspended()) {
			return false;
		}
		// A changed epoch means the bomb belongs to an earlier encounter, so it is removed.
		if (kurama.getEncounterEpoch() != ownerEpoch) {
			this.func_70106_y();
			return false;
		}
		// Re-links the owner on each valid tick so damage credit and owner exclusion use the live
		// boss entity.
		this.func_212361_a(kurama);
		return true;
	}
}
