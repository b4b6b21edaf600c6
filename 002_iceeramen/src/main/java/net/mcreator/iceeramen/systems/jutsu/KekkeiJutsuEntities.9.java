package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Hurt resistance is cleared so repeated jutsu hits land even inside the target's
	 * recent-damage window. The old value is restored only when the attack fails, so a successful
	 * hit keeps whatever the attack set.
	 */
	static boolean damage(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0)
			return false;
		// This check runs before any target state is touched, so a protected target is left
		// exactly as it was.
		if (PretaChakraAbsorptionSystem.tryProtectTarget(target, source))
			return false;
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target, source, amount);
		if (!damaged)
			target.field_70172_ad = previousHurtResistantTime;
		return damaged;
	}

	static boolean damageWithoutKnockback(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0)
			return false;
		Vector3d previousMotion = target.func_213322_ci();
		boolean previousVelocityChanged = target.field_70133_I;
		boolean damaged = false;
		// The finally block restores the saved motion and velocity-changed flag whether damage
		// succeeds, fails or throws, so the hit never adds knockback.
		try {
			damaged = damage(owner, target, amount, source);
			return damaged;
		} finally {
			target.func_213317_d(previousMotion);
			target.field_70133_I = previousVelocityChanged;
		}
	}

	/**
	 * This throws rather than clamps when the effective tier falls outside 0..3.
	 */
	private static int snapshotUpgradeTier(LivingEntity owner, String requirementId) {
		return requireKekkeiUpgradeTier(
				KekkeiJutsuUpgradeService.getEffectiveTier(owner, requirementId),
				"Kekkei jutsu cast upgrade tier");
	}

	private static int requireKekkeiUpgradeTier(int tier, String source) {
		if (tier < 0 || tier > 3)
			throw new IllegalStateException(source + " must be between 0 and 3: " + tier + ".");
		return tier;
	}

	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * On a server the UUID lookup wins. The numeric id is used only when that entity's UUID
	 * matches, so an id reused by another entity resolves to null.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld)world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world != null && ownerId >= 0 ? world.func_73045_a(ownerId) : null;
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId)
				: null;
	}

	/**
	 * The writer must send a presence boolean before the UUID. A false flag is an error, not an
	 * absent owner.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return buffer.func_179253_g();
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * The typed key check rejects a key that exists with a non-numeric tag, instead of silently
	 * reading a default.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, 99))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	static double readRequiredSavedDouble(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, 99))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, 1))
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		return compound.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, 8))
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		return compound.func_74779_i(key);
	}

	static Vector3d readRequiredSavedDirection(CompoundNBT compound, String prefix, String source) {
		return requireDirection(new Vector3d(readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)), source + " direction");
	}

	static int requireEntityId(int entityId, String source) {
		if (entityId < 0)
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		return entityId;
	}

	/**
	 * Slot 0 is accepted in addition to the build system's normal slots.
	 */
	static int requireKekkeiSlot(int slot, String source) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	/**
	 * Vectors with squared length below 1.0E-6 (length under 0.001) are rejected. A normalized
	 * copy is returned.
	 */
	static Vector3d requireDirection(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a)
				|| !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c)
				|| vector.func_189985_c() < 1.0E-6)
			throw new IllegalStateException(source + " is missing a finite direction vector.");
		return vector.func_72432_b();
	}

	/**
	 * Unlike requireDirection, this returns the same vector without normalizing and accepts zero
	 * length.
	 */
	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a)
				|| !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " is missing a finite vector.");
		return vector;
	}

	/**
	 * This never returns null. With both inputs near zero it falls back to +Z (0, 0, 1).
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector != null && !(vector.func_189985_c() < 1.0E-6))
			return vector.func_72432_b();
		if (fallback != null && !(fallback.func_189985_c() < 1.0E-6))
			return fallback.func_72432_b();
		return new Vector3d(0, 0, 1);
	}

	static Vector3d safeRight(Vector3d direction) {
		return KekkeiJutsuAimBasis.right(direction);
	}

	/**
	 * This runs only on the server. Protection is checked before the element policy, so protected
	 * jutsu are never dispelled.
	 */
	private static void dispelMarkedJutsu(World world, Entity source, ElementalJutsuEntity.Element dispelElement, AxisAlignedBB box) {
		if (world == null || world.field_72995_K)
			return;
		for (Entity entity : world.func_175647_a(Entity.class, box,
				entity -> entity != source && entity instanceof ElementalJutsuEntity)) {
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity)entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	private static void dispelMarkedJutsuInBeam(World world, Entity source, ElementalJutsuEntity.Element dispelElement,
			Vector3d start, Vector3d end, double radius, AxisAlignedBB box) {
		if (world == null || world.field_72995_K)
			return;
		for (Entity entity : world.func_175647_a(Entity.class, box,
				entity -> entity != source && entity instanceof ElementalJutsuEntity)) {
			// The box is only a coarse filter. The precise test measures from the entity's
			// vertical midpoint and widens the radius by half the entity's width.
			Vector3d center = entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * 0.5, 0);
			if (distanceToSegment(center, start, end) > radius + entity.func_213311_cf() * 0.5)
				continue;
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity)entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	private static void dispelMarkedJutsuInBeamComponents(World world, DustBeamEntity source,
			ElementalJutsuEntity.Element dispelElement, Vector3d centralStart, Vector3d centralEnd, double radius,
			AxisAlignedBB box) {
		if (world == null || world.field_72995_K || source == null)
			return;
		// A single-component beam uses the plain central-segment test.
		if (source.getBeamComponentCount() == 1) {
			dispelMarkedJutsuInBeam(world, source, dispelElement, centralStart, centralEnd, radius, box);
			return;
		}
		// Padding is the beam radius in excess of the component radius and is never negative. For
		// example, radius 1.5 with component radius 1.0 gives 0.5.
		double extraPadding = Math.max(0.0D, radius - source.getBeamComponentRadius());
		for (Entity entity : world.func_175647_a(Entity.class, box,
				candidate -> candidate != source && candidate instanceof ElementalJutsuEntity)) {
			Vector3d center = entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * 0.5, 0);
			if (!source.intersectsBeamComponents(center,
					entity.func_213311_cf() * 0.5 + extraPadding,
					centralStart, centralEnd))
				continue;
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity) entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	private static boolean isJutsuProtectedByDeepForest(World world, Entity source, ElementalJutsuEntity candidate) {
		return world instanceof ServerWorld
				&& candidate instanceof Entity
				&& DeepForestAreaControlSystem.intersectsAny((ServerWorld)world,
					((Entity)candidate).func_174813_aQ(), null, null, source);
	}

	/**
	 * Jutsu with the same owner are always protected. Different owners are protected only when
	 * both are currently loaded and friendly fire between them is blocked. A source that is not an
	 * elemental jutsu never protects.
	 */
	static boolean shouldProtectJutsuFromDispel(World world, Entity source, ElementalJutsuEntity candidate) {
		if (!(world instanceof ServerWorld) || source == null || candidate == null)
			return false;
		UUID sourceOwnerId = source instanceof ElementalJutsuEntity ? ((ElementalJutsuEntity)source).getJutsuOwnerUuid() : null;
		UUID candidateOwnerId = candidate.getJutsuOwnerUuid();
		if (sourceOwnerId == null || candidateOwnerId == null)
			return false;
		if (sourceOwnerId.equals(candidateOwnerId))
			return true;
		ServerWorld serverWorld = (ServerWorld) world;
		Entity sourceOwner = serverWorld.func_217461_a(sourceOwnerId);
		Entity candidateOwner = serverWorld.func_217461_a(candidateOwnerId);
		return sourceOwner != null && candidateOwner != null
				&& ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(sourceOwner, candidateOwner);
	}

	private static List<DurableJutsuBarrier> findPotentialDurableBarriers(World world, Entity pulseSource,
			AxisAlignedBB beamBounds) {
		List<DurableJutsuBarrier> barriers = new ArrayList<>();
		if (world == null || world.field_72995_K || pulseSource == null || beamBounds == null)
			return barriers;
		// The search grows by 8 on every side so that barriers whose shell reaches the beam from a
		// distant position are found. The shell is then inflated by 1.0E-6 so boxes that only
		// touch still count.
		AxisAlignedBB controllerSearch = beamBounds.func_186662_g(8.0D);
		for (Entity entity : world.func_175647_a(Entity.class, controllerSearch,
				candidate -> candidate != pulseSource && candidate instanceof DurableJutsuBarrier)) {
			DurableJutsuBarrier barrier = (DurableJutsuBarrier) entity;
			AxisAlignedBB shellBounds = barrier.getDurableBarrierSearchBounds();
			if (barrier.isDurableBarrierDamageActive()
					&& shellBounds != null
					&& shellBounds.func_186662_g(1.0E-6D).func_72326_a(beamBounds))
				barriers.add(barrier);
		}
		// An empty list, never null, is returned on the client or on null input.
		return barriers;
	}

	private static void damageDurableBarriersInBeam(List<DurableJutsuBarrier> barriers, DamageSource damageSource,
			float authoredDamage, Vector3d start, Vector3d end, double startRadius, double endRadius) {
		if (barriers == null || barriers.isEmpty())
			return;
		for (DurableJutsuBarrier barrier : barriers) {
			// Activity is checked again because the list may have been gathered before this call.
			if (barrier != null && barrier.isDurableBarrierDamageActive()
					&& barrier.intersectsDamageBeam(start, end, startRadius, endRadius))
				barrier.attackDurableBarrier(damageSource, authoredDamage);
		}
	}

	/**
	 * For start (0,0,0) and end (10,0,0), point (5,3,0) gives t = 0.5 and a distance of 3. Point
	 * (-4,3,0) clamps t to 0 and gives a distance of 5. A degenerate segment measures to start.
	 */
	private static double distanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 1.0E-6)
			return point.func_72438_d(start);
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return point.func_72438_d(start.func_178787_e(segment.func_186678_a(t)));
	}

	/**
	 * This returns the distance along the segment to the clamped projection. With the same
	 * segment, (5,3,0) gives 5, a point past the end gives 10, and a degenerate segment gives 0.
	 */
	private static double projectDistanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 1.0E-6)
			return 0.0;
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return Math.sqrt(lengthSq) * t;
	}

}
