/*
 * Decides whether a damage event came from a jutsu, finds which requirement id it belongs to, and
 * finds the living entity responsible for a damaging entity. The static block builds two fixed
 * tables: legacy damage ids mapped to requirement ids, and projectile registry paths mapped to
 * requirement ids. isJutsuDamage and isDiscreteProjectile classify damage and entities. The
 * requirement overloads resolve an id by trying typed damage first, then the direct entity, then
 * the damage id, passing most results through canonicalRequirement. All members are static and
 * both tables are unmodifiable once the class is initialized, so callers need no call order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;

final class PretaJutsuProvenance {
   /**
    * Legacy damage-source ids mapped to requirement ids; canonicalRequirement reads it, and
    * isJutsuDamage treats any key as jutsu damage.
    */
   private static final Map<String, String> ALIASES;
   /**
    * Projectile registry paths in the "iceeramen" namespace mapped to requirement ids, used only
    * when the area-effect registry has no entry for the path.
    */
   private static final Map<String, String> DIRECT_PROJECTILE_REQUIREMENTS;

   static {
      Map<String, String> aliases = new HashMap<>();

      alias(aliases, "iceeramen_wind", "wind_release_breakthrough");
      alias(aliases, "iceeramen_air", "hyuga_air_palm");
      alias(aliases, "iceeramen_iburi_smoke", "iburi_smoke_form");
      alias(aliases, "iceeramen_iburi_smoke_fist", "iburi_smoke_fist");
      alias(aliases, "iceeramen_uzumaki_rasengan", "naruto_uzumaki_rasengan");
      alias(aliases, "iceeramen_uzumaki_chains", "red_hair_uzumaki_sealing_chains");
      alias(aliases, "iceeramen_chidori", "sasuke_uchiha_chidori");
      alias(aliases, "iceeramen_purple_lightning_cutter", "kage_purple_lightning_cutter");
      alias(aliases, "iceeramen_chidori_current", "sasuke_uchiha_chidori_current");
      alias(aliases, "iceeramen_chidori_spear", "sasuke_uchiha_chidori_spear");
      alias(aliases, "iceeramen_great_fireball", "fire_great_fireball");
      alias(aliases, "iceeramen_destroyer_flame", "fire_destroyer_flame");
      alias(aliases, "iceeramen_phoenix_flower", "fire_phoenix_flower");
      alias(aliases, "iceeramen_lightning_ball", "lightning_release_lightning_ball");
      alias(aliases, "iceeramen_kirin", "sasuke_uchiha_kirin");
      alias(aliases, "iceeramen_static_force", "lightning_release_static_force");
      alias(aliases, "iceeramen_earth_spikes", "earth_release_earth_spikes");
      alias(aliases, "iceeramen_tsuchigumo", "tsuchigumo_creation_of_heaven_and_earth");
      alias(aliases, "iceeramen_shark_bullet", "water_release_shark_bullet");
      alias(aliases, "iceeramen_kikaichu_swarm", "shino_aburame_kikaichu_sphere");
      alias(aliases, "iceeramen_chakra_drain_swarm", "shino_aburame_chakra_drain_insect");
      alias(aliases, "iceeramen_steam_explosion", "boil_steam_explosion");
      alias(aliases, "iceeramen_skilled_mist", "boil_skilled_mist");
      alias(aliases, "iceeramen_dust_cube", "dust_primitive_world_cube");
      alias(aliases, "iceeramen_dust_beam", "dust_primitive_world_cylinder");
      alias(aliases, "iceeramen_shadow_strangle", "nara_shadow_strangle");
      alias(aliases, "iceeramen_water_dragon_drowning", "water_release_water_dragon");
      alias(aliases, "iceeramen_blood_dragon_drowning", "chinoike_blood_dragon");
      alias(aliases, "iceeramen_chinoike_exploding_human", "chinoike_exploding_human");
      alias(aliases, "iceeramen_scorching_stream_rock", "lava_release_scorching_stream_rock");
      alias(aliases, "iceeramen_itachi_amaterasu", "itachi_amatersu_fireball");
      alias(aliases, "iceeramen_amaterasu_fireball", "sasuke_uchiha_amatersu_fireball");
      alias(aliases, "iceeramen_inferno_flame_control", "sasuke_uchiha_flame_control");
      alias(aliases, "iceeramen_genjutsu", "uchiha_sasuke_genjutsu");
      alias(aliases, "pain_push", "rinnegan_almighty_push");
      alias(aliases, "pain_pull", "rinnegan_universal_pull");
      alias(aliases, "chidori_spear", "sasuke_uchiha_chidori_spear");
      alias(aliases, "iceeramen_kaguya_thorns", "kaguya_bone_armor");
      alias(aliases, "iceeramen_kaguya_bone_spikes", "kaguya_finger_bullets");
      alias(aliases, "iceeramen_yasaka_beads", "susanoo_weapon_stage_4");
      // Wrapped as unmodifiable so the map handed out by legacyDamageAliases cannot be changed by
      // callers.
      ALIASES = Collections.unmodifiableMap(aliases);
      Map<String, String> direct = new HashMap<>();
      alias(direct, "projectile_flint_yagura", "asuma_saru_flint_yagura");
      alias(direct, "projectile_lightning_bolt", "black_lightning_lightning_bolt");
      alias(direct, "projectile_lightning_bolt_hit", "black_lightning_lightning_bolt");
      alias(direct, "projectile_kikaichu_sphere_bug", "shino_aburame_kikaichu_sphere");
      alias(direct, "projectile_all_killing_ash_bones", "kaguya_otsutsuki_ash_killing_bone");
      alias(direct, "projectile_yomotsu_hirasaka", "kaguya_otsutsuki_yomotsu_hirasaka");
      alias(direct, "projectile_kamui", "obito_kamui");
      alias(direct, "projectile_kakashi_kamui", "hatake_kamui");
      alias(direct, "projectile_paper_shuriken", "konan_paper_shuriken");
      alias(direct, "projectile_six_paths_cycle", "s_06_p_naruto_six_path_cycle");
      // Registers projectile_cycle_2 through projectile_cycle_8, seven paths in all, each sharing
      // the six-path cycle requirement.
      for (int index = 2; index <= 8; index++) {
         alias(direct, "projectile_cycle_" + index, "s_06_p_naruto_six_path_cycle");
      }
      alias(direct, "projectile_truth_seeking_shield", "s_06_p_obito_truth_seeking_shield");
      // Known jutsu projectiles that carry no requirement of their own.
      alias(direct, "projectile_ice_needles", "");
      alias(direct, "projectile_ink_shot", "");
      alias(direct, "projectile_rending_slash", "");
      DIRECT_PROJECTILE_REQUIREMENTS = Collections.unmodifiableMap(direct);
   }

   private PretaJutsuProvenance() {
   }

   private static void alias(Map<String, String> map, String source, String requirement) {
      map.put(source, requirement);
   }

   /**
    * Null gives an empty string and an id known to JutsuRequirementRegistry comes back unchanged.
    * Otherwise a damage-type mapping is tried, then ALIASES, and an id matched by none is returned
    * as given. For example, "pain_push", if it is neither registered nor a typed damage id,
    * becomes "rinnegan_almighty_push".
    */
   static String canonicalRequirement(String id) {
      if (id == null) {
         return "";
      }
      if (JutsuRequirementRegistry.get(id) != null) {
         return id;
      }
      String typed = ElementalJutsuDamage.requirementFromDamageType(id);
      if (!typed.isEmpty()) {
         return typed;
      }
      String mapped = ALIASES.get(id);
      return mapped == null ? id : mapped;
   }

   /**
    * Determines whether damage belongs to a jutsu.
    *
    * This includes execution metadata, typed elemental damage sources, jutsu death-message sources,
    * legacy aliases, and discrete jutsu projectiles.
    */
   static boolean isJutsuDamage(DamageSource damage) {
      // Three fixed DamageSource constants, and any source whose func_76357_e flag is set, are
      // never jutsu damage, whatever the later checks would say.
      if (damage == null
         || damage == DamageSource.field_76380_i
         || damage == DamageSource.field_76366_f
         || damage == DamageSource.field_76369_e
         || damage.func_76357_e()) {
         return false;
      }
      // An effect context attached to the source, or one active for the current call, is enough on
      // its own.
      if (ElementalJutsuDamage.effectContext(damage) != null || JutsuEffectContext.current() != null) {
         return true;
      }
      if (!ElementalJutsuDamage.requirementFromDamageSource(damage).isEmpty()) {
         return true;
      }
      // Death-message sources count unless their id is a Kurama damage type;
      // "kurama_tailed_beast_bomb" is the one Kurama id still accepted.
      if (damage instanceof JutsuDeathMessageDamageSource) {
         return !ElementalJutsuDamage.isKuramaDamageType(damage.func_76355_l())
            || "kurama_tailed_beast_bomb".equals(damage.func_76355_l());
      }
      if (ALIASES.containsKey(damage.func_76355_l())) {
         return true;
      }
      // As a last resort the entity from func_76364_f decides, so a plain source carried by a live
      // discrete projectile still counts.
      return isDiscreteProjectile(damage.func_76364_f());
   }

   /**
    * A requirement typed on the source wins, then the one from the entity returned by
    * func_76364_f, then the canonical form of the source's string id. An empty entity result falls
    * through to that id.
    */
   static String requirement(DamageSource damage) {
      String typed = ElementalJutsuDamage.requirementFromDamageSource(damage);
      if (!typed.isEmpty()) {
         return canonicalRequirement(typed);
      }
      String projectile = requirement(damage.func_76364_f());
      return projectile.isEmpty() ? canonicalRequirement(damage.func_76355_l()) : projectile;
   }

   static String requirement(Entity entity) {
      // Checked before the null and living-entity guard so the bomb always maps to its fixed id.
      if (entity instanceof PlayerTailedBeastBombEntity) {
         return "tailed_beast_mode_bomb";
      }
      // Living entities and null never carry a requirement; an empty string means none was found.
      if (entity == null || entity instanceof LivingEntity) {
         return "";
      }
      if (entity instanceof KekkeiJutsuEntities.BaseKekkeiEntity) {
         return canonicalRequirement(((KekkeiJutsuEntities.BaseKekkeiEntity) entity).getRequirementId());
      }
      // Area-control entities are tried before the fixed per-type ids below; their id is
      // canonicalized, while the fixed ids are returned as written.
      String result = DeepForestAreaControlSystem.areaRequirement(entity);
      if (!result.isEmpty()) {
         return canonicalRequirement(result);
      }
      if (entity instanceof SaiInkLionProjectile) {
         return "sai_super_beast_scroll_lion";
      }
      if (entity instanceof ExplosionC2MissileEntity) {
         return "explosion_c2_dragon";
      }
      if (entity instanceof ScorchJutsuEntities.ScorchOrbEntity) {
         return "scorch_extremely_steaming_murder";
      }
      if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity) {
         return "scorch_great_steaming_blast";
      }
      if (entity instanceof IceJutsuEntities.DemonicIceMirrorSpikeEntity) {
         return "ice_demonic_ice_mirrors";
      }
      if (entity instanceof TenseiganRebirthEntities.RebirthBarrageOrbEntity) {
         return "tenseigan_rebirth_barrage";
      }
      // Registry fallback: null means the type is not a known projectile and becomes an empty
      // string here.
      result = projectileRequirement(entity);
      return result == null ? "" : canonicalRequirement(result);
   }

   private static String projectileRequirement(Entity entity) {
      // An entity with no type yields a null location, which the overload below maps to null.
      ResourceLocation type = entity.func_200600_R() == null ? null : entity.func_200600_R().getRegistryName();
      return projectileRequirement(type);
   }

   /**
    * Returns null for a null type, another namespace, or a path in neither table. An area-effect
    * entry wins and is canonicalized. A direct-table value is returned raw and may be empty;
    * requirement(Entity) canonicalizes it.
    */
   static String projectileRequirement(ResourceLocation type) {
      if (type == null || !"iceeramen".equals(type.func_110624_b())) {
         return null;
      }
      String area = JutsuAreaEffectRegistry.areaProjectileRequirement(type.func_110623_a());
      return area == null ? DIRECT_PROJECTILE_REQUIREMENTS.get(type.func_110623_a()) : canonicalRequirement(area);
   }

   /**
    * Returns the shared unmodifiable table itself, not a copy.
    */
   static Map<String, String> directProjectileRequirements() {
      return DIRECT_PROJECTILE_REQUIREMENTS;
   }

   static Map<String, String> legacyDamageAliases() {
      return ALIASES;
   }

   /**
    * Returns the living entity that ShinobiPartyRelations resolves as responsible, or null when
    * the input is null or nothing resolves.
    */
   static Entity responsible(Entity entity, ServerWorld world) {
      if (entity == null) {
         return null;
      }
      LivingEntity owner = ShinobiPartyRelations.resolveResponsibleLivingEntity(entity, world);
      return owner == null ? null : owner;
   }

   static boolean isDiscreteProjectile(Entity entity) {
      // Tested ahead of the exclusion list because whether it counts depends on its live phase,
      // not on its type alone.
      if (entity instanceof PlayerTailedBeastBombEntity) {
         // Only the first phase of a live bomb counts as a projectile.
         return !entity.field_70128_L
            && ((PlayerTailedBeastBombEntity) entity).phase() == 0;
      }
      // Null, entities with field_70128_L set, living entities and the listed helper or controller
      // types never count. Because && binds tighter than ||, the cast-source condition applies
      // only to the rending slash, which counts only when it has a jutsu cast source.
      if (entity == null || entity.field_70128_L || entity instanceof LivingEntity
         || entity instanceof FlyingThunderGodKunaiProjectile
         || entity instanceof TentenWeaponScroll.ScrollWeaponProjectile
         || entity instanceof LightningBallProjectiles.LightningBallProjectile
         || entity instanceof JutsuCollisionTransparent
         || entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity
         || entity instanceof BreakthroughProjectiles.BreakthroughController
         || entity instanceof KekkeiJutsuEntities.DustBeamEntity
         || entity instanceof KekkeiJutsuEntities.MistChannelEntity
         || entity instanceof KekkeiJutsuEntities.MistCloudEntity
         || entity instanceof RendingSlashProjectiles.RendingSlashProjectile
            && !((RendingSlashProjectiles.RendingSlashProjectile) entity).hasJutsuCastSource()) {
         return false;
      }
      // Fireballs and water dragons still charging are not projectiles yet; once released they
      // fall through to the later checks.
      if (entity instanceof GreatFireballProjectiles.GreatFireballProjectile
         && ((GreatFireballProjectiles.GreatFireballProjectile) entity).isCharging()) {
         return false;
      }
      if (entity instanceof WaterDragonProjectiles.WaterDragonProjectile
         && ((WaterDragonProjectiles.WaterDragonProjectile) entity).isCharging()) {
         return false;
      }
      // The ink lion counts only in flight, while it is neither emerging nor splattering.
      if (entity instanceof SaiInkLionProjectile) {
         return !((SaiInkLionProjectile) entity).isEmerging()
            && !((SaiInkLionProjectile) entity).isSplattering();
      }
      // Reached only after the exclusion list, so a missile with field_70128_L set has already
      // been rejected.
      if (entity instanceof ExplosionC2MissileEntity) {
         return true;
      }
      // A bead held as a visual is excluded; a thrown bead continues to the redirectable and
      // projectile checks.
      if (entity instanceof YasakaBeadProjectiles.YasakaBeadProjectile
         && ((YasakaBeadProjectiles.YasakaBeadProjectile) entity).isHeldVisual()) {
         return false;
      }

      if (entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity) {
         return !((LavaJutsuEntities.ScorchingStreamRockEntity) entity).isGrounded();
      }
      if (entity instanceof KekkeiJutsuEntities.DustCubeEntity) {
         return !((KekkeiJutsuEntities.DustCubeEntity) entity).isDetonated();
      }
      // The steaming blast counts only in state 1, while the scorch orb below counts in states 0,
      // 1 and 2.
      if (entity instanceof ScorchJutsuEntities.GreatSteamingBlastEntity) {
         return ((ScorchJutsuEntities.GreatSteamingBlastEntity) entity).getState() == 1;
      }
      if (entity instanceof ScorchJutsuEntities.ScorchOrbEntity) {
         int state = ((ScorchJutsuEntities.ScorchOrbEntity) entity).getState();
         return state == 0 || state == 1 || state == 2;
      }
      if (entity instanceof MagnetJutsuEntities.BlackIronEntity) {
         return !((MagnetJutsuEntities.BlackIronEntity) entity).isAttached();
      }
      if (entity instanceof RedirectableJutsuProjectile) {
         return true;
      }
      // A generic projectile counts only if its type resolves through projectileRequirement,
      // including direct entries whose requirement is empty.
      if (entity instanceof ProjectileEntity) {
         return projectileRequirement(entity) != null;
      }
      // Entity types that are not ProjectileEntity subclasses yet still count as discrete jutsu
      // hits.
      return entity instanceof LavaJutsuEntities.QuicklimeProjectileEntity
         || entity instanceof IceJutsuEntities.DemonicIceMirrorSpikeEntity
         || entity instanceof ExplosionC1SpiderEntity;
   }
}
