/*
 * Gives NPC combat code one static entry point per projectile or area jutsu. Each entry forwards
 * the caster and target to that jutsu's cast helper and returns the helper's boolean result
 * unchanged. Most entries only delegate. The two Chidori entries first derive a level multiplier
 * and scale a base value before starting their helper, and the Inferno Sword entry arms the flame
 * control system with the caster alone. No state is kept here, so calls may come in any order.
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
   /**
    * The private constructor keeps the class a holder of static methods only.
    */
   private NpcProjectileJutsuLaunchers() {
   }

   public static boolean ashPileBurning(ServerWorld world, LivingEntity npc, LivingEntity target) {
      return AshPileBurningCastHelper.castNpc(npc, target);
   }

   public static boolean amaterasuFireball(ServerWorld world, LivingEntity npc, LivingEntity target) {
      return AmaterasuFireballCastHelper.castNpc(npc, target);
   }

   /**
    * This two-argument form reaches the same helper as the three-argument amaterasuFireball, for
    * callers that hold no world.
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
      // Only custom shinobi NPCs get a level-based multiplier; any other living entity casts at a
      // scale of 1.0.
      float levelScale = npc instanceof ShinobiNpcEntity.CustomEntity ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity)npc) : 1.0F;
      // The first numeric argument is 5.0 times the multiplier, so a scale of 1.5 yields 7.5; the
      // two integer arguments are passed through unchanged.
      return ChidoriSpearJutsuCastHelper.startNpcSpear(npc, target, 5.0F * levelScale, 145, 116);
   }

   public static boolean chidoriCurrent(ServerWorld world, LivingEntity npc, LivingEntity target) {
      float levelScale = npc instanceof ShinobiNpcEntity.CustomEntity ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity)npc) : 1.0F;
      // This uses the same scaling as chidoriSpear but from a base of 14.0, so a scale of 2.0
      // yields 28.0 and a non-shinobi caster gets exactly 14.0.
      return ChidoriCurrentJutsuCastHelper.startNpcChidoriCurrent(npc, target, 14.0F * levelScale, 180, 92);
   }

   public static boolean infernoSword(ServerWorld world, LivingEntity npc, LivingEntity target) {
      // Only the caster is passed, so the result depends on whether the flame system could arm
      // that entity, not on the target.
      return InfernoSwordFlameControlSystem.arm(npc);
   }

   public static boolean c1Birds(ServerWorld world, LivingEntity npc, LivingEntity target) {
      return C1BirdsCastHelper.castNpc(npc, target);
   }

   /**
    * This two-argument overload forwards to the same C1 birds helper as the world-taking form
    * above.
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
    * From here on, entries take only the caster and target and forward both to the matching
    * helper's NPC cast.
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
