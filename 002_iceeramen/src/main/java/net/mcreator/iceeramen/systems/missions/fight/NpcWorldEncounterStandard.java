/*
 * Sorts a server-side shinobi NPC into boss, clan wave member, dungeon enemy or none, then gives
 * its elite tier and fight pace. Dungeon tiers come only from coverDungeonEnemy, through a weak
 * map. Wave data is read from the NPC's persistent NBT, and boss status comes from
 * EnhancedClanBossSystem checks.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.minecraft.nbt.CompoundNBT;

public final class NpcWorldEncounterStandard {
   public static final int BOSS_ELITE_TIER = 2;
   public static final int BOSS_FINAL_PHASE_ELITE_TIER = 3;
   /**
    * Equals 5/6; bosses pass it to NpcMeleeComboPolicy.fightPace, and every other kind passes 1.0.
    */
   public static final double BOSS_FIGHT_PACE = 0.8333333333333334D;
   private static final String WAVE_ROLE_BODYGUARD = "bodyguard";
   public static final String DUNGEON_ENCOUNTER_TYPE = "dungeon";
   /**
    * Weak keys drop an NPC's registered tier once the entity is no longer referenced.
    */
   private static final Map<ShinobiNpcEntity.CustomEntity, Integer> DUNGEON_TIERS = new WeakHashMap();

   private NpcWorldEncounterStandard() {
   }

   /**
    * Null NPCs and client-side calls are ignored; a negative tier is stored as 0. Registration
    * alone does not make a dungeon kind, because the encounter type must also be "dungeon".
    */
   public static void coverDungeonEnemy(@Nullable ShinobiNpcEntity.CustomEntity npc, int eliteTier) {
      if (npc != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K) {
         DUNGEON_TIERS.put(npc, Math.max(0, eliteTier));
      }
   }

   /**
    * Checked in order: dungeon type, wave type, then any other NPC. The last becomes BOSS only
    * when generic rewards are suppressed for it, its persistent site is covered, and it is a
    * persistent boss actor.
    */
   public static Kind kind(@Nullable ShinobiNpcEntity.CustomEntity npc) {
      if (npc != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K) {
         String encounterType = npc.getEncounterType();
         if ("dungeon".equals(encounterType)) {
            // A dungeon NPC also needs func_70089_S to hold and a registered tier, or it counts as
            // NONE.
            return npc.func_70089_S() && DUNGEON_TIERS.containsKey(npc) ? Kind.DUNGEON : Kind.NONE;
         } else if ("enhanced_clan_wave".equals(encounterType)) {
            CompoundNBT data = npc.getPersistentData();
            // A wave member needs both the session and the role entries in persistent data.
            return data.func_186855_b("iceeramen_enhanced_clan_wave_session") && data.func_74764_b("iceeramen_enhanced_clan_wave_role") ? Kind.WAVE : Kind.NONE;
         } else if (!EnhancedClanBossSystem.suppressesGenericNpcRewards(npc)) {
            return Kind.NONE;
         } else {
            return coversSite(EnhancedClanBossSystem.persistentBossSiteId(npc)) && EnhancedClanBossSystem.isPersistentBossActor(npc) ? Kind.BOSS : Kind.NONE;
         }
      } else {
         return Kind.NONE;
      }
   }

   public static boolean covers(@Nullable ShinobiNpcEntity.CustomEntity npc) {
      return kind(npc) != Kind.NONE;
   }

   public static boolean coversSite(@Nullable String siteId) {
      return "enhanced_clan".equals(siteId) || "kg_dust".equals(siteId) || "kg_lava".equals(siteId) || "kg_ice".equals(siteId) || "kg_scorch".equals(siteId) || "kg_boil".equals(siteId);
   }

   public static int eliteTier(@Nullable ShinobiNpcEntity.CustomEntity npc) {
      switch (kind(npc)) {
         case BOSS:
            return bossEliteTier(npc.getCombatPhaseNumber());
         case WAVE:
            CompoundNBT data = npc.getPersistentData();
            return waveEliteTier(data.func_74762_e("iceeramen_enhanced_clan_wave_number"), "bodyguard".equals(data.func_74779_i("iceeramen_enhanced_clan_wave_role")));
         case DUNGEON:
            Integer tier = DUNGEON_TIERS.get(npc);
            return tier == null ? 0 : tier;
         default:
            return 0;
      }
   }

   /**
    * Phase 3 and above gives tier 3; every earlier phase gives 2.
    */
   public static int bossEliteTier(int phase) {
      return phase >= 3 ? BOSS_FINAL_PHASE_ELITE_TIER : BOSS_ELITE_TIER;
   }

   /**
    * Bodyguards and waves 5 and up give 2, waves 3 and 4 give 1, and lower waves give 0; for
    * example, a non-bodyguard in wave 4 is tier 1.
    */
   public static int waveEliteTier(int wave, boolean bodyguard) {
      if (!bodyguard && wave < 5) {
         return wave >= 3 ? 1 : 0;
      } else {
         return 2;
      }
   }

   public static double fightPace(Kind kind) {
      return NpcMeleeComboPolicy.fightPace(kind == Kind.BOSS ? BOSS_FIGHT_PACE : 1.0D);
   }

   public static enum Kind {
      NONE,
      BOSS,
      WAVE,
      DUNGEON;

      private Kind() {
      }
   }
}
