/*
 * Entry points that NPC mission code calls to start projectile or attack jutsu. Each method
 * forwards the caster and target to one jutsu cast helper and returns that helper's boolean. Only
 * the two chidori methods compute anything first: they scale a base value by the NPC's level. Some
 * methods take a ServerWorld and some do not, and the paired overloads of amaterasuFireball and
 * c1Birds make the same helper call in either form.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.AmaterasuFireballCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AshPileBurningCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C1BirdsCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C1SpidersCastHelper;
import net.mcreator.iceeramen.systems.jutsu.C2DragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IceDragonCastHelper;
import net.mcreator.iceeramen.systems.jutsu.IceNeedlesCastHelper;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.mcreator.iceeramen.systems.jutsu.InkShotCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KikaichuSphereBugCastHelper;
import net.mcreator.iceeramen.systems.jutsu.PaperShurikenCastHelper;
import net.mcreator.iceeramen.systems.jutsu.RendingSlashCastHelper;
import net.mcreator.iceeramen.systems.jutsu.SilverWheelReincarnationExplosionCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WoodDragonCastHelper;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

public final class NpcProjectileJutsuLaunchers {
	private NpcProjectileJutsuLaunchers() {
	}

	/**
	 * The result comes straight from AshPileBurningCastHelper.castNpc, with no world-specific
	 * logic applied here.
	 */
	public static boolean ashPileBurning(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return AshPileBurningCastHelper.castNpc(npc, target);
	}

	public static boolean amaterasuFireball(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return AmaterasuFireballCastHelper.castNpc(npc, target);
	}

	/**
	 * Overload without a world, for callers that have none at hand; it returns the same result as
	 * the three-argument form.
	 */
	public static boolean amaterasuFireball(LivingEntity npc, LivingEntity target) {
		return AmaterasuFireballCastHelper.castNpc(npc, target);
	}

	public static boolean iceNeedles(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return IceNeedlesCastHelper.castNpc(npc, target);
	}

	public static boolean iceDragon(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return IceDragonCastHelper.castNpc(npc, target);
	}

	public static boolean fangOverFang(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return FangOverFangCastHelper.castNpc(npc, target);
	}

	public static boolean chidoriSpear(ServerWorld world, LivingEntity npc, LivingEntity target) {
		// Only a ShinobiNpcEntity.CustomEntity gets a level-based scale from NpcJutsuCaster; any
		// other LivingEntity casts with a scale of 1.0.
		float levelScale = npc instanceof ShinobiNpcEntity.CustomEntity
				? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) npc)
				: 1.0F;
		// The first float passed is 5.0 times levelScale, so a scale of 1.5 gives 7.5; the
		// integers 145 and 116 are passed unchanged at every level.
		return ChidoriSpearJutsuCastHelper.startNpcSpear(npc, target, 5.0F * levelScale, 145, 116);
	}

	public static boolean chidoriCurrent(ServerWorld world, LivingEntity npc, LivingEntity target) {
		float levelScale = npc instanceof ShinobiNpcEntity.CustomEntity
				? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) npc)
				: 1.0F;
		// Uses the same scaling as chidoriSpear with a base of 7.0, so a scale of 1.5 gives 10.5;
		// 180 and 92 stay fixed.
		return ChidoriCurrentJutsuCastHelper.startNpcChidoriCurrent(npc, target, 7.0F * levelScale, 180, 92);
	}

	/**
	 * The target is ignored; the return value is whatever InfernoSwordFlameControlSystem.arm
	 * reports for the caster alone.
	 */
	public static boolean infernoSword(ServerWorld world, LivingEntity npc, LivingEntity target) {
		// Arm the inferno sword state.
		return InfernoSwordFlameControlSystem.arm(npc);
	}

	public static boolean c1Birds(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return C1BirdsCastHelper.castNpc(npc, target);
	}

	/**
	 * Makes the same call as the world-taking overload above.
	 */
	public static boolean c1Birds(LivingEntity npc, LivingEntity target) {
		return C1BirdsCastHelper.castNpc(npc, target);
	}

	public static boolean c1Spiders(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return C1SpidersCastHelper.castNpc(npc, target);
	}

	public static boolean c2Dragon(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return C2DragonCastHelper.castNpc(npc, target);
	}

	public static boolean woodDragon(ServerWorld world, LivingEntity npc, LivingEntity target) {
		return WoodDragonCastHelper.castNpc(npc, target);
	}

	/**
	 * This launcher and the four after it exist only in the two-argument form.
	 */
	public static boolean inkShot(LivingEntity npc, LivingEntity target) {
		return InkShotCastHelper.castNpc(npc, target);
	}

	public static boolean rendingSlash(LivingEntity npc, LivingEntity target) {
		return RendingSlashCastHelper.castNpc(npc, target);
	}

	public static boolean paperShuriken(LivingEntity npc, LivingEntity target) {
		return PaperShurikenCastHelper.castNpc(npc, target);
	}

	public static boolean silverWheelReincarnationExplosion(LivingEntity npc, LivingEntity target) {
		return SilverWheelReincarnationExplosionCastHelper.castNpc(npc, target);
	}

	public static boolean kikaichuSphereBug(LivingEntity npc, LivingEntity target) {
		return KikaichuSphereBugCastHelper.castNpc(npc, target);
	}
}
