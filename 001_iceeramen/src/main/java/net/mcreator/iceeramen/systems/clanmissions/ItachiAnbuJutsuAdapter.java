/*
 * Decides whether an NPC may use its ice, scorch or lava attacks on one server player, and carries
 * them out. Every entry point first runs canCastJutsu, or valid for the plain sword hit. It then
 * compares npc.func_70068_e against a squared range, aims with NpcAimHelper, and either passes a
 * jutsu id to NpcJutsuCaster or deals the damage and effects itself. The ice sword takes two
 * calls: beginIceSword plays a windup burst and sound to the target, and resolveIceSword later
 * lands the hit. A false return means nothing was cast or hit.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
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

final class ItachiAnbuJutsuAdapter {
	/**
	 * The spear, scorch and lava methods pass these ids unchanged to NpcJutsuCaster.cast.
	 */
	static final String BLADE_JUTSU_ID = "ice_shattering_ice_spear";
	static final String FLANKER_JUTSU_ID = "scorch_extremely_steaming_murder";
	static final String SUPPORT_JUTSU_ID = "lava_release_scorching_stream_rock";

	/**
	 * Ranges are in blocks and are squared where used, because they are compared with squared
	 * distances; for example, ICE_SWORD_RANGE 3.15 becomes 9.9225.
	 */
	private static final double ICE_SWORD_RANGE = 3.15D;
	private static final double ICE_SPEAR_MIN_RANGE = 4.0D;
	private static final double ICE_SPEAR_MAX_RANGE = 25.0D;
	private static final double SCORCH_RANGE = 5.75D;
	private static final double LAVA_MIN_RANGE = 7.0D;
	private static final double LAVA_MAX_RANGE = 14.0D;
	/**
	 * Duration passed to StatusController.applyMovementSlow; at 20 ticks a second, 42 ticks is 2.1
	 * seconds.
	 */
	private static final int ICE_SLOW_TICKS = 42;

	private ItachiAnbuJutsuAdapter() {
	}

	/**
	 * The windup accepts a longer reach than the hit: 49.0 is 7 squared, so the swing can start up
	 * to 7 blocks away, while resolveIceSword needs 3.15. When the checks fail, nothing is sent
	 * and the method returns false.
	 */
	static boolean beginIceSword(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		if (!canCastJutsu(npc, player) || npc.func_70068_e(player) > 49.0D)
			return false;
		NpcAimHelper.aimAtTarget(npc, player);
		Vector3d direction = direction(npc, player);
		// The burst starts 0.72 of the way up the npc's func_213302_cg above its position, and the
		// seed is a fresh nextInt from the npc's random source.
		privateBurst(player, npc.func_213303_ch().func_72441_c(0D, npc.func_213302_cg() * 0.72D, 0D), direction, 0.82F,
				21, npc.func_70681_au().nextInt());
		privateSound(player, npc, SoundEvents.field_187567_bP, 0.62F, 1.42F);
		return true;
	}

	static boolean resolveIceSword(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player,
			boolean fallbackDamageRequired) {
		// This uses valid rather than canCastJutsu, so a rooted or silenced npc still reaches the
		// fallback hit; only the ice effects below need canCastJutsu.
		if (!valid(npc, player) || npc.func_70068_e(player) > ICE_SWORD_RANGE * ICE_SWORD_RANGE)
			return false;
		NpcAimHelper.aimAtTarget(npc, player);
		boolean active = canCastJutsu(npc, player);
		if (fallbackDamageRequired) {
			// Damage is the npc's Attributes.field_233823_f_ value with a floor of 1, so 0.4
			// becomes 1.0 and 6.0 stays 6.0.
			float damage = (float) Math.max(1.0D, npc.func_233637_b_(Attributes.field_233823_f_));
			player.field_70172_ad = 0;
			player.func_70097_a(active ? ElementalJutsuDamage.ice(npc) : DamageSource.func_76358_a(npc), damage);
		}
		// A rooted or silenced npc still returns true after the plain hit, with no slow, burst or
		// sound, so the caller counts the swing as resolved.
		if (!active)
			return true;
		StatusController.applyMovementSlow(player, ICE_SLOW_TICKS, 1, "ice_sword");
		privateBurst(player, player.func_213303_ch().func_72441_c(0D, player.func_213302_cg() * 0.52D, 0D),
				direction(npc, player), 0.68F, 21, npc.func_70681_au().nextInt());
		privateSound(player, npc, SoundEvents.field_187561_bM, 0.7F, 1.18F);
		return true;
	}

	static boolean shatteringIceSpear(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		// The world argument must be the npc's own field_70170_p; a null or different world
		// rejects the cast before any distance is measured.
		if (!canCastJutsu(npc, player) || world == null || npc.field_70170_p != world)
			return false;
		double distance = npc.func_70068_e(player);
		// Accepts squared distances from 16 to 625, that is 4 to 25 blocks, and also requires
		// npc.func_70635_at().func_75522_a(player) to be true.
		if (distance < ICE_SPEAR_MIN_RANGE * ICE_SPEAR_MIN_RANGE || distance > ICE_SPEAR_MAX_RANGE * ICE_SPEAR_MAX_RANGE
				|| !npc.func_70635_at().func_75522_a(player))
			return false;
		NpcAimHelper.aimAtTarget(npc, player);
		return NpcJutsuCaster.cast(npc, player, BLADE_JUTSU_ID);
	}

	static boolean scorchingMurder(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		// There is only an upper bound here: anything within 5.75 blocks, 33.0625 squared, passes,
		// even at point blank.
		if (!canCastJutsu(npc, player) || npc.func_70068_e(player) > SCORCH_RANGE * SCORCH_RANGE
				|| !npc.func_70635_at().func_75522_a(player))
			return false;
		NpcAimHelper.aimAtTarget(npc, player);
		return NpcJutsuCaster.cast(npc, player, FLANKER_JUTSU_ID);
	}

	static boolean scorchingStreamRock(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		if (!canCastJutsu(npc, player))
			return false;
		double distance = npc.func_70068_e(player);
		// A 7 to 14 block band, 49 to 196 squared; a player 6 blocks away (36) is rejected as too
		// close.
		if (distance < LAVA_MIN_RANGE * LAVA_MIN_RANGE || distance > LAVA_MAX_RANGE * LAVA_MAX_RANGE
				|| !npc.func_70635_at().func_75522_a(player))
			return false;
		NpcAimHelper.aimAtTarget(npc, player);
		return NpcJutsuCaster.cast(npc, player, SUPPORT_JUTSU_ID);
	}

	private static boolean valid(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		// The null checks come first, so the member calls after them cannot be made on null;
		// because of short-circuiting, ClanMissionSystem.canAffect runs only when every earlier
		// check passes.
		return npc != null && player != null && npc.func_70089_S() && player.func_70089_S() && !npc.field_70128_L
				&& !player.field_70128_L && npc.field_70170_p == player.field_70170_p
				&& !npc.field_70170_p.field_72995_K && ClanMissionSystem.canAffect(npc, player);
	}

	/**
	 * Adds the npc's root and silence checks from CombatControlStatusSystem on top of valid; it
	 * has package visibility, so other classes can test it before choosing an attack.
	 */
	static boolean canCastJutsu(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		return valid(npc, player) && !CombatControlStatusSystem.isMovementRooted(npc)
				&& !CombatControlStatusSystem.isJutsuSilenced(npc);
	}

	// Falls back to +Z when caster and target overlap.
	private static Vector3d direction(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity player) {
		// Aims from 0.75 of the npc's func_70047_e to 0.55 of the player's func_213302_cg; a
		// squared length under 1.0E-8 counts as overlap, and any other result is normalized.
		Vector3d value = player.func_213303_ch()
				.func_72441_c(0D, player.func_213302_cg() * 0.55D, 0D)
				.func_178788_d(npc.func_213303_ch().func_72441_c(0D, npc.func_70047_e() * 0.75D, 0D));
		return value.func_189985_c() < 1.0E-8D ? new Vector3d(0D, 0D, 1D) : value.func_72432_b();
	}

	private static void privateBurst(ServerPlayerEntity player, Vector3d position, Vector3d direction, float scale,
			int variant, int seed) {
		// Every burst from this class passes 33 as the second argument; only position, direction,
		// scale, variant and seed change per call.
		JutsuVisualBurstNetwork.sendTo(player, 33, position, direction, scale, variant, seed);
	}

	private static void privateSound(ServerPlayerEntity player, ShinobiNpcEntity.CustomEntity npc, SoundEvent sound,
			float volume, float pitch) {
		// The packet goes through this player's field_71135_a alone, and its source position is
		// the npc's coordinates, not the player's.
		player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
				npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), volume, pitch));
	}
}
