/*
 * Decides whether Itachi ANBU mission NPCs may use their role jutsu against the owning player and,
 * if so, aims them and fires. The blade, flanker and support each check a squared-distance band
 * and the caster's sensing of the owner, then pass a jutsu id to NpcJutsuCaster. The ice sword is
 * split in two: beginIceSword only presents the swing, and resolveIceSword applies damage, slow
 * and effects once. Every entry point first passes valid, mostly through canCastJutsu, and bursts
 * and sounds are sent to the owner alone.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Itachi ANBU cadence: role-specific range, timing, and target rules.  Jutsu are cast through
 * NpcJutsuCaster; the ice sword resolves its own damage.
 */
final class ItachiAnbuJutsuAdapter {
	static final String BLADE_JUTSU_ID = "ice_shattering_ice_spear";
	static final String FLANKER_JUTSU_ID = "scorch_extremely_steaming_murder";
	static final String SUPPORT_JUTSU_ID = "lava_release_scorching_stream_rock";

	/**
	 * Ranges are in blocks and are squared before being compared with squared distances, so 3.15
	 * becomes 9.9225.
	 */
	private static final double ICE_SWORD_RANGE = 3.15D;
	private static final double ICE_SPEAR_MIN_RANGE = 4.0D;
	private static final double ICE_SPEAR_MAX_RANGE = 25.0D;
	private static final double SCORCH_RANGE = 5.75D;
	private static final double LAVA_MIN_RANGE = 7.0D;
	private static final double LAVA_MAX_RANGE = 14.0D;
	/**
	 * Slow duration in ticks, passed to StatusController with strength 1 under the key ice_sword.
	 */
	private static final int ICE_SLOW_TICKS = 42;

	private ItachiAnbuJutsuAdapter() {
	}

	/* Timed events provide only presentation; damage and the ice reagent resolve together once. */
	static boolean beginIceSword(CustomEntity blade, ServerPlayerEntity owner) {
		if (!canCastJutsu(blade, owner) || blade.func_70068_e(owner) > 49.0D)
			return false;
		NpcAimHelper.aimAtTarget(blade, owner);
		Vector3d dir = direction(blade, owner);
		// The burst starts at 72% of the blade's height, and its seed comes from the blade's
		// random so each swing varies.
		privateBurst(owner, blade.func_213303_ch().func_72441_c(0.0D, blade.func_213302_cg() * 0.72D, 0.0D), dir,
				0.82F, 21, blade.func_70681_au().nextInt());
		privateSound(owner, blade, SoundEvents.field_187567_bP, 0.62F, 1.42F);
		return true;
	}

	static boolean resolveIceSword(CustomEntity blade, ServerPlayerEntity owner,
			boolean fallbackDamageRequired) {
		// Uses valid rather than canCastJutsu, so a rooted or silenced blade can still resolve the
		// hit and only loses the ice effects below.
		if (!valid(blade, owner) || blade.func_70068_e(owner) > ICE_SWORD_RANGE * ICE_SWORD_RANGE)
			return false;
		NpcAimHelper.aimAtTarget(blade, owner);
		boolean wearsIce = canCastJutsu(blade, owner);
		boolean wallBlocked = YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(blade, owner);
		// When no fallback damage is needed, the hit counts as landed unless a wood wall blocks
		// the outside effect.
		boolean damageLanded = !fallbackDamageRequired && !wallBlocked;
		if (fallbackDamageRequired) {
			// Fallback damage is the blade's attribute value, floored at 1. The owner's
			// hurt-resistance timer is zeroed so this attack is not absorbed by an earlier hit. If
			// the attack fails, the timer is restored so no extra vulnerability is left behind.
			float damage = (float) Math.max(1.0D, blade.func_233637_b_(Attributes.field_233823_f_));
			int previousHurtResistance = owner.field_70172_ad;
			owner.field_70172_ad = 0;
			damageLanded = ShinobiDamageFeedbackAttribution.attack(blade, owner,
					wearsIce ? ElementalJutsuDamage.ice(blade) : DamageSource.func_76358_a(blade), damage);
			if (!damageLanded)
				owner.field_70172_ad = previousHurtResistance;
		}
		// Rooted or silenced blades stop here: the attempt still counts as resolved, but no slow,
		// burst or sound is applied.
		if (!wearsIce)
			return true;
		// The slow needs landed damage; the impact burst at 52% of the owner's height and the
		// sound play either way.
		if (damageLanded)
			StatusController.applyMovementSlow(owner, ICE_SLOW_TICKS, 1, "ice_sword");
		privateBurst(owner, owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.52D, 0.0D),
				direction(blade, owner), 0.68F, 21, blade.func_70681_au().nextInt());
		privateSound(owner, blade, SoundEvents.field_187561_bM, 0.70F, 1.18F);
		return true;
	}

	static boolean shatteringIceSpear(ServerWorld world, CustomEntity blade, ServerPlayerEntity owner) {
		if (!canCastJutsu(blade, owner) || world == null || blade.field_70170_p != world)
			return false;
		// Squared distance must lie between 16 and 625, that is 4 to 25 blocks, and the blade's
		// sensing check must see the owner. The blade must also be in the given world.
		double range = blade.func_70068_e(owner);
		if (range < ICE_SPEAR_MIN_RANGE * ICE_SPEAR_MIN_RANGE
				|| range > ICE_SPEAR_MAX_RANGE * ICE_SPEAR_MAX_RANGE
				|| !blade.func_70635_at().func_75522_a(owner))
			return false;
		NpcAimHelper.aimAtTarget(blade, owner);
		return NpcJutsuCaster.cast(blade, owner, BLADE_JUTSU_ID);
	}

	static boolean scorchingMurder(CustomEntity flanker, ServerPlayerEntity owner) {
		// Close range only: squared distance up to 33.0625, or 5.75 blocks.
		if (!canCastJutsu(flanker, owner)
				|| flanker.func_70068_e(owner) > SCORCH_RANGE * SCORCH_RANGE
				|| !flanker.func_70635_at().func_75522_a(owner))
			return false;
		NpcAimHelper.aimAtTarget(flanker, owner);
		return NpcJutsuCaster.cast(flanker, owner, FLANKER_JUTSU_ID);
	}

	static boolean scorchingStreamRock(CustomEntity support, ServerPlayerEntity owner) {
		if (!canCastJutsu(support, owner))
			return false;
		double range = support.func_70068_e(owner);
		// The band of 49 to 196, or 7 to 14 blocks, keeps the support at mid range.
		if (range < LAVA_MIN_RANGE * LAVA_MIN_RANGE || range > LAVA_MAX_RANGE * LAVA_MAX_RANGE
				|| !support.func_70635_at().func_75522_a(owner))
			return false;
		NpcAimHelper.aimAtTarget(support, owner);
		return NpcJutsuCaster.cast(support, owner, SUPPORT_JUTSU_ID);
	}

	private static boolean valid(CustomEntity caster, ServerPlayerEntity owner) {
		// Both entities must be alive and not removed, share a world, be on the server side and
		// pass ClanMissionSystem.canAffect. A null on either side returns false before any field
		// is read.
		return caster != null && owner != null && caster.func_70089_S() && owner.func_70089_S() && !caster.field_70128_L
				&& !owner.field_70128_L && caster.field_70170_p == owner.field_70170_p
				&& !caster.field_70170_p.field_72995_K && ClanMissionSystem.canAffect(caster, owner);
	}

	static boolean canCastJutsu(CustomEntity caster, ServerPlayerEntity owner) {
		// Adds crowd-control gates: a rooted or silenced caster cannot start a jutsu.
		return valid(caster, owner) && !CombatControlStatusSystem.isMovementRooted(caster)
				&& !CombatControlStatusSystem.isJutsuSilenced(caster);
	}

	private static Vector3d direction(CustomEntity caster, ServerPlayerEntity owner) {
		// Aims from 75% of the caster's eye height to 55% of the owner's height.
		Vector3d difference = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.55D, 0.0D)
				.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
		// When the two points coincide (squared length under 1e-8), normalizing would be
		// undefined, so a fixed +Z unit vector is used instead.
		return difference.func_189985_c() < 1.0E-8D ? new Vector3d(0.0D, 0.0D, 1.0D) : difference.func_72432_b();
	}

	// Burst kind 33 is sent only to the owning player.
	private static void privateBurst(ServerPlayerEntity owner, Vector3d pos, Vector3d dir, float scale,
			int pattern, int seed) {
		JutsuVisualBurstNetwork.sendTo(owner, 33, pos, dir, scale, pattern, seed);
	}

	private static void privateSound(ServerPlayerEntity owner, CustomEntity source, SoundEvent sound, float volume,
			float pitch) {
		// Sent on the owner's own connection, so only that player hears it, placed at the source
		// entity's position in the HOSTILE category.
		owner.field_71135_a
				.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE, source.func_226277_ct_(),
						source.func_226280_cw_(), source.func_226281_cx_(), volume, pitch));
	}
}
