package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

/**
 * The Ninken's Senses: while Akamaru is with the owner their pace quickens, a scent check
 * finds nearby hostiles, and Akamaru barks when an enemy stands behind the owner or a
 * projectile is closing on them.
 */
public final class InuzukaNinkenSenses {

	/**
	 * The search box is grown by this amount, and the squared-distance test in the filter then
	 * trims it to a 50-block sphere.
	 */
	public static final double SCENT_RANGE = 50D;
	public static final int SCENT_MAX_TARGETS = 12;
	public static final int SCENT_INTERVAL_TICKS = 10;

	/**
	 * Applied as MULTIPLY_TOTAL, so 0.10 raises the final value by 10%: a value of 0.1 becomes
	 * 0.11.
	 */
	public static final double SPEED_BONUS = 0.10D;
	/**
	 * keepPace, clear and hasPace all look the modifier up by this fixed id. Changing it leaves
	 * any modifier already added under the old id in place, because clear only removes this id.
	 */
	public static final UUID SPEED_MODIFIER_ID = UUID.fromString("3a9c5e71-2b84-4d6f-9e13-7c8b0f2a6d45");

	public static final int BARK_COOLDOWN_TICKS = 40; // two seconds between warning barks

	public static final int WARNING_INTERVAL_TICKS = 5;

	/** Distance within which a hostile behind the owner counts as danger. */
	public static final double BEHIND_RANGE = 6D;

	public static final double INCOMING_MISS = 1.6D;    // expected passing distance counted as a hit
	public static final int INCOMING_LOOKAHEAD_TICKS = 14; // projectiles arriving later than this are ignored
	public static final double INCOMING_SCAN = 14D;     // projectile entity cull radius

	private InuzukaNinkenSenses() {
	}

	static void keepPace(ServerPlayerEntity owner) {
		ModifiableAttributeInstance attr = owner.func_110148_a(Attributes.field_233821_d_);
		// The modifier is added only when absent, so calling this repeatedly never stacks the
		// bonus.
		if (attr != null && attr.func_111127_a(SPEED_MODIFIER_ID) == null) {
			attr.func_233767_b_(new AttributeModifier(SPEED_MODIFIER_ID, "Akamaru partnership",
					SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	/** Removes the pace bonus. */
	public static void clear(@Nullable PlayerEntity owner) {
		if (owner == null) {
			return;
		}
		ModifiableAttributeInstance attr = owner.func_110148_a(Attributes.field_233821_d_);
		// Removing only when present makes clear a no-op for owners who never had the bonus.
		if (attr != null && attr.func_111127_a(SPEED_MODIFIER_ID) != null) {
			attr.func_188479_b(SPEED_MODIFIER_ID);
		}
	}

	public static boolean hasPace(@Nullable PlayerEntity owner) {
		ModifiableAttributeInstance attr = owner == null ? null
				: owner.func_110148_a(Attributes.field_233821_d_);
		return attr != null && attr.func_111127_a(SPEED_MODIFIER_ID) != null;
	}

	/** Ids of the nearest enemy scents within range, nearest first. */
	static int[] scent(ServerPlayerEntity owner) {
		AxisAlignedBB reach = owner.func_174813_aQ().func_186662_g(SCENT_RANGE);
		List<LivingEntity> nearby = owner.field_70170_p.func_175647_a(LivingEntity.class, reach,
				e -> e != owner && e.func_70089_S() && e.func_70068_e(owner) <= SCENT_RANGE * SCENT_RANGE
						&& isEnemyScent(owner, e));
		// The list is sorted before truncating, so the 12 nearest are kept. With nothing in range,
		// n is 0 and the array is empty.
		nearby.sort(Comparator.comparingDouble(e -> e.func_70068_e(owner)));
		int n = Math.min(SCENT_MAX_TARGETS, nearby.size());
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = nearby.get(i).func_145782_y();
		}
		return ids;
	}

	static boolean isEnemyScent(ServerPlayerEntity owner, LivingEntity e) {
		// Own partners and anything the owner may not harm are excluded before any hostility test.
		if (InuzukaPartnerCombat.isPartnerOf(owner, e) || !InuzukaPartnerCombat.legalFor(owner, e)) {
			return false;
		}
		// Any legal player counts, as does any mob whose current target is the owner.
		return e instanceof IMob || e instanceof PlayerEntity
				|| e instanceof ShinobiNpcEntity.CustomEntity
				|| e instanceof MobEntity && ((MobEntity) e).func_70638_az() == owner;
	}

	/** Bark-worthy right now: a hostile stands behind the owner, or a projectile not
	 *  fired by the owner is on course to pass close to them. */
	static boolean danger(ServerPlayerEntity owner, int[] scent) {
		Vector3d look = owner.func_70040_Z();
		// The eye point sits at 60% of the owner's height, and scent targets are measured to their
		// mid-height.
		Vector3d eye = owner.func_213303_ch().func_72441_c(0D, owner.func_213302_cg() * 0.6D, 0D);

		for (int id : scent) {
			// Ids are resolved again, so a scent entity no longer in the world is skipped.
			Entity e = owner.field_70170_p.func_73045_a(id);
			if (e instanceof LivingEntity) {
				Vector3d to = e.func_213303_ch().func_72441_c(0D, e.func_213302_cg() * 0.5D, 0D).func_178788_d(eye);
				// Only the horizontal components decide "behind", while the range test uses the
				// full 3D offset.
				if (behind(look.field_72450_a, look.field_72449_c, to.field_72450_a, to.field_72449_c)
						&& to.func_189985_c() <= BEHIND_RANGE * BEHIND_RANGE) {
					return true;
				}
			}
		}

		// Non-living entities faster than 0.4 blocks per tick (0.16 = 0.4²) within 14 blocks count
		// as projectiles.
		List<Entity> fast = owner.field_70170_p.func_175674_a(owner,
				owner.func_174813_aQ().func_186662_g(INCOMING_SCAN),
				e -> !(e instanceof LivingEntity) && e.func_213322_ci().func_189985_c() > 0.16D);
		UUID self = owner.func_110124_au();
		for (Entity proj : fast) {
			// the owner's own projectiles are never a warning
			UUID firer = net.mcreator.iceeramen.systems.party.ShinobiPartyRelations
					.resolveResponsiblePlayerId(proj, (net.minecraft.world.server.ServerWorld) owner.field_70170_p);
			if (self.equals(firer)) {
				continue;
			}
			Vector3d rel = eye.func_178788_d(proj.func_213303_ch());
			Vector3d v = proj.func_213322_ci();
			if (incoming(rel.field_72450_a, rel.field_72448_b, rel.field_72449_c,
					v.field_72450_a, v.field_72448_b, v.field_72449_c)) {
				return true;
			}
		}
		return false;
	}

	/** Is a point behind the horizontal facing (cos below −0.17)? Zero vectors are
	 *  never behind. */
	public static boolean behind(double lookX, double lookZ, double toX, double toZ) {
		double lm = Math.sqrt(lookX * lookX + lookZ * lookZ);
		double tm = Math.sqrt(toX * toX + toZ * toZ);
		if (lm < 1.0E-6D || tm < 1.0E-6D) {
			return false;
		}
		// -0.17 is roughly cos 100°, so a point counts as behind once it is about 10° past the
		// owner's side.
		return (lookX * toX + lookZ * toZ) / (lm * tm) < -0.17D;
	}

	/** Closest-point-of-approach test: does the projectile's straight-line track bring it
	 *  within {@link #INCOMING_MISS} of the eye at a future time inside the look-ahead? */
	public static boolean incoming(double relX, double relY, double relZ,
			double velX, double velY, double velZ) {
		double v2 = velX * velX + velY * velY + velZ * velZ;
		if (v2 < 1.0E-6D) {
			return false;
		}
		// t is the tick of closest approach. Example: 10 blocks out, closing at 2 blocks per tick,
		// gives t = 5 and a miss distance of 0.
		double t = (relX * velX + relY * velY + relZ * velZ) / v2;
		if (t <= 0D || t > INCOMING_LOOKAHEAD_TICKS) {
			return false; // moving away, or still too far out
		}
		double dx = relX - velX * t;
		double dy = relY - velY * t;
		double dz = relZ - velZ * t;
		return dx * dx + dy * dy + dz * dz <= INCOMING_MISS * INCOMING_MISS;
	}

	/** A bark at the pup's position and a status message for the owner. */
	static void bark(ServerPlayerEntity owner, AkamaruPupEntity pup) {
		InuzukaStoryVisuals.playFor(owner, InuzukaStoryVisuals.inuzukaSound("akamaru_bark"),
				pup.func_213303_ch(), 1.0F, 1.05F + owner.func_70681_au().nextFloat() * 0.08F);
		owner.func_146105_b(new StringTextComponent("Akamaru barks a warning!"), true);
	}

	/**
	 * This returns a sorted copy, so the caller's nearest-first array keeps its order.
	 */
	static int[] sorted(int[] ids) {
		int[] copy = ids.clone();
		java.util.Arrays.sort(copy);
		return copy;
	}
}
