/*
 * Casts the hunt-mission Itachi NPC's jutsu against one player, each method returning true only
 * when the cast actually went ahead. Each entry point first gets an attempt id from
 * ClanMissionSystem and aborts without one, then aims the NPC and either hands off to a cast
 * helper or builds its own projectile or wave. Self-built entities are registered with
 * ClanMissionSystem under that attempt id before being added to the world. Sounds and visual
 * bursts follow only after that succeeds, and they go to the target player alone.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameCastHelper;
import net.mcreator.iceeramen.systems.jutsu.DestroyerFlameProjectiles;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ShacklingStakesStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.UchihaJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.UchihaVisualNetwork;
import net.mcreator.iceeramen.systems.missions.NpcAimHelper;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

final class HuntForItachiJutsuAdapter {
	private HuntForItachiJutsuAdapter() {}

	/**
	 * Gated by isValid, which needs both an attempt id and ClanMissionSystem's approval of the
	 * cast, before the Phoenix Flower helper takes over.
	 */
	static boolean phoenixFlower(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		if (!isValid(itachi, target))
			return false;
		NpcAimHelper.aimAtTarget(itachi, target);
		return PhoenixFlowerCastHelper.castHuntForItachiNpc(itachi, target);
	}

	/**
	 * Sound and burst are sent only after registerAndAdd succeeds, so a refused spawn produces no
	 * effects for the target.
	 */
	static boolean greatFireball(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		UUID attemptId = getAttemptId(itachi, target);
		if (attemptId == null)
			return false;
		NpcAimHelper.aimAtTarget(itachi, target);
		GreatFireballProjectiles.GreatFireballProjectile projectile = new GreatFireballProjectiles.GreatFireballProjectile(GreatFireballProjectiles.GREAT_FIREBALL, itachi,
				itachi.field_70170_p);
		GreatFireballCastHelper.configureProjectile(projectile, itachi, itachi.func_70681_au().nextInt(), 10.0F, 0);
		projectile.prepareGreatFireballCharge(itachi, target, 1.35F, 6.0F);
		if (!registerAndAdd(itachi, target, projectile, attemptId))
			return false;
		// The pitch is randomised between 0.85 and 1.05.
		playPrivateSound(target, itachi, SoundEvents.field_187616_bj, 0.9F, 0.85F + itachi.func_70681_au().nextFloat() * 0.20F);
		// normalizeOrForward keeps the burst direction a unit vector even when the look vector is
		// degenerate.
		Vector3d direction = normalizeOrForward(itachi.func_70040_Z());
		// The burst origin sits 0.70 blocks ahead along the facing's x and z and 0.12 lower on y.
		Vector3d origin = new Vector3d(itachi.func_226277_ct_() + direction.field_72450_a * 0.70D, itachi.func_226280_cw_() - 0.12D, itachi.func_226281_cx_() + direction.field_72449_c * 0.70D);
		JutsuVisualBurstNetwork.sendTo(target, 7, origin, direction, 1.0F, 0, itachi.func_70681_au().nextInt());
		return true;
	}

	/**
	 * This method is gated only on the attempt id and a server-side world; unlike the other casts
	 * it does not call isValid.
	 */
	static boolean destroyerFlame(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		UUID attemptId = getAttemptId(itachi, target);
		if (attemptId == null || !(itachi.field_70170_p instanceof ServerWorld))
			return false;
		NpcAimHelper.aimAtTarget(itachi, target);
		Vector3d direction = DestroyerFlameCastHelper.safeNormalize(itachi.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		// Flattening y can give a zero vector, for example when looking straight down, in which
		// case the 3D direction is used instead.
		Vector3d horizontal = DestroyerFlameCastHelper.safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), direction);
		// The wave starts 0.12 up and 1.05 blocks ahead of the NPC, and its end lies 15 blocks
		// further along the horizontal direction.
		Vector3d start = itachi.func_213303_ch().func_72441_c(0.0D, 0.12D, 0.0D).func_178787_e(horizontal.func_186678_a(1.05D));
		Vector3d end = start.func_178787_e(horizontal.func_186678_a(15.0D));
		DestroyerFlameProjectiles.DestroyerFlameWave wave = new DestroyerFlameProjectiles.DestroyerFlameWave(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, itachi.field_70170_p);
		wave.configure(itachi, start, end, itachi.func_70681_au().nextInt(), 22);
		if (!registerAndAdd(itachi, target, wave, attemptId))
			return false;
		// Two layered sounds, with pitches of 0.68–0.80 and 0.58–0.70.
		playPrivateSound(target, itachi, SoundEvents.field_187606_E, 1.1F, 0.68F + itachi.func_70681_au().nextFloat() * 0.12F);
		playPrivateSound(target, itachi, SoundEvents.field_187616_bj, 0.78F, 0.58F + itachi.func_70681_au().nextFloat() * 0.12F);
		Vector3d origin = new Vector3d(itachi.func_226277_ct_() + horizontal.field_72450_a * 0.76D, itachi.func_226280_cw_() - 0.12D, itachi.func_226281_cx_() + horizontal.field_72449_c * 0.76D);
		JutsuVisualBurstNetwork.sendTo(target, 11, origin, horizontal, 1.0F, 0, itachi.func_70681_au().nextInt());
		return true;
	}

	/**
	 * Refused during the rooftop final resolve; otherwise the NPC gets stealth for the
	 * helper-supplied duration, and only the target's client is told to show the crow effect.
	 */
	static boolean crowGenjutsu(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		if (!isValid(itachi, target) || isRooftopFinalResolve(itachi))
			return false;
		int durationTicks = UchihaJutsuCastHelper.getCrowGenjutsuInvisibilityTicks(itachi);
		StatusController.applyStealth(itachi, durationTicks, 0, "uchiha_itachi_crow_genjutsu");
		UchihaVisualNetwork.sendCrowGenjutsuTo(target, itachi, durationTicks);
		return true;
	}

	private static boolean isRooftopFinalResolve(ShinobiNpcEntity.CustomEntity itachi) {
		// All three of template, objective and role must match, and a null NPC never counts as the
		// rooftop case.
		return itachi != null && "sasuke_fated_brothers_itachi".equals(itachi.getTemplateId()) && "iceeramen:sasuke_fated_brothers".equals(itachi.getMissionObjectiveId()) && "itachi_rooftop".equals(itachi.getMissionRole());
	}

	static boolean shacklingStakes(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		UUID attemptId = getAttemptId(itachi, target);
		// Requires an attempt id, a distance within binding range, and a passing sensing check of
		// the target by the NPC.
		if (attemptId == null || isOutsideBindingRange(itachi, target) || !itachi.func_70635_at().func_75522_a(target))
			return false;
		NpcAimHelper.aimAtTarget(itachi, target);
		return ShacklingStakesStatusSystem.tryStart(itachi, target);
	}

	private static boolean registerAndAdd(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target, Entity entity, UUID attemptId) {
		// Registration happens before spawning so the mission system already tracks the entity
		// once it is in the world.
		if (!ClanMissionSystem.registerHuntJutsuEntity(itachi, target, entity, attemptId))
			return false;
		if (itachi.field_70170_p.func_217376_c(entity))
			return true;
		// Undo the registration when the world refuses the entity, so no tracked entry is left
		// without a live entity.
		ClanMissionSystem.unregisterHuntJutsuEntity(entity);
		return false;
	}

	private static boolean isValid(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		UUID attemptId = getAttemptId(itachi, target);
		return attemptId != null && ClanMissionSystem.isValidHuntItachiJutsuCast(itachi, target, attemptId);
	}

	// Stakes only start between 6 and 22 blocks away.
	private static boolean isOutsideBindingRange(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		if (itachi == null || target == null)
			return true;
		double distanceSquared = itachi.func_70068_e(target);
		// Squared distance is compared against 6² = 36 and 22² = 484; for example, 5 blocks gives
		// 25 < 36, which is too close.
		return distanceSquared < 36.0D || distanceSquared > 484.0D;
	}

	private static UUID getAttemptId(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity target) {
		// Callers treat a null id as "no cast allowed" and return false.
		return ClanMissionSystem.getHuntJutsuAttemptId(itachi, target);
	}

	private static void playPrivateSound(ServerPlayerEntity target, ShinobiNpcEntity.CustomEntity itachi, SoundEvent sound, float volume, float pitch) {
		// Sent straight to the target's connection at Itachi's position, so only that player hears
		// it.
		target.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.PLAYERS, itachi.func_226277_ct_(), itachi.func_226280_cw_(), itachi.func_226281_cx_(), volume, pitch));
	}

	private static Vector3d normalizeOrForward(Vector3d vector) {
		// Falls back to +z when the vector is null or its squared length is under 1e-6, to avoid
		// normalising a near-zero vector.
		return vector == null || vector.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : vector.func_72432_b();
	}
}
