/*
 * Runs a timed buff that raises movement speed, switches melee to a claw mode and spawns visuals
 * for 300 ticks. It covers players with their partners, and NPCs with their beast clones. State is
 * a persistent-data end time plus attribute modifiers under fixed UUIDs. isActive compares that
 * time with the world clock, activate writes it and applies the buffs, and deactivate removes
 * them. A living-update handler tears down expired or dead entities on the server, and a hurt
 * handler scales direct melee damage dealt by active players.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class FourLegsTechnique {
   public static final String NPC_JUTSU_ID = "npc_four_legs";
   public static final String MELEE_MODE_ID = "four_legs";
   public static final int DURATION_TICKS = 300;
   public static final double SPEED_BONUS = 0.3;
   public static final float CLAW_DAMAGE_SCALE = 1.2F;
   public static final float CLAW_PACE_SCALE = 0.7F;
   public static final float GAP_CLOSE_SCALE = 0.5F;
   public static final int COOLDOWN_TICKS = 640;
   /**
    * A fixed UUID lets the speed modifier be found and removed later by id.
    */
   public static final UUID SPEED_MODIFIER_ID = UUID.fromString("6b1f4c2e-8d3a-4e57-9f20-4a7c1e9b5d36");
   /**
    * Holds the absolute game time at which the technique ends.
    */
   static final String UNTIL_KEY = "iceeramen_four_legs_until";

   private FourLegsTechnique() {
   }

   /**
    * True only while the stored end time is after the current game time; a missing key reads as 0,
    * which is inactive. After expiry this turns false before onLivingUpdate clears the key and
    * modifiers.
    */
   public static boolean isActive(@Nullable LivingEntity entity) {
      return entity != null && entity.field_70170_p != null
         ? entity.getPersistentData().func_74763_f("iceeramen_four_legs_until") > entity.field_70170_p.func_82737_E()
         : false;
   }

   /**
    * Requires a living server-side player who is not already active, and returns false if
    * activation fails. Only this path adds the attack speed bonus. Partner activation results are
    * ignored, so the return value reflects the player alone.
    */
   public static boolean castOwned(ServerPlayerEntity player, Iterable<? extends LivingEntity> partners) {
      if (player != null && !player.field_70170_p.field_72995_K && player.func_70089_S()) {
         if (isActive(player)) {
            return false;
         } else if (!activate(player)) {
            return false;
         } else {
            ModifiableAttributeInstance attackSpeed = player.func_110148_a(Attributes.field_233825_h_);
            if (attackSpeed != null) {
               // The existing modifier is removed first so re-adding one with the same UUID cannot
               // collide with it.
               if (attackSpeed.func_111127_a(ATTACK_SPEED_MODIFIER_ID) != null) {
                  attackSpeed.func_188479_b(ATTACK_SPEED_MODIFIER_ID);
               }

               attackSpeed.func_233767_b_(
                  new AttributeModifier(
                     ATTACK_SPEED_MODIFIER_ID, "Four Legs Technique", PLAYER_ATTACK_SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL
                  )
               );
            }

            // Plays at eye height with pitch randomised between 0.97 and 1.03.
            InuzukaStoryVisuals.playFor(
               player,
               InuzukaStoryVisuals.inuzukaSound("four_legs_snarl"),
               player.func_213303_ch().func_72441_c(0.0, player.func_70047_e(), 0.0),
               0.9F,
               0.97F + player.func_70681_au().nextFloat() * 0.06F
            );
            if (partners != null) {
               for (LivingEntity partner : partners) {
                  if (partner != null && partner.func_70089_S() && !isActive(partner)) {
                     activate(partner);
                  }
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Acts only on the server, and only when the key exists.
    */
   public static void forceEnd(@Nullable LivingEntity entity) {
      if (entity != null && !entity.field_70170_p.field_72995_K && entity.getPersistentData().func_74764_b("iceeramen_four_legs_until")) {
         deactivate(entity);
      }
   }

   /**
    * Scales only hits where the attacker is also the direct source and the damage is not flagged
    * as projectile, magic or explosion. The damage type must also be "player" or come from a class
    * under the yesman.epicfight. package.
    */
   @SubscribeEvent
   public static void onPlayerMelee(LivingHurtEvent event) {
      DamageSource source = event.getSource();
      if (source != null && event.getEntityLiving() != null && !event.getEntityLiving().field_70170_p.field_72995_K) {
         Entity attacker = source.func_76346_g();
         if (attacker instanceof PlayerEntity && attacker == source.func_76364_f() && !source.func_76352_a() && !source.func_82725_o() && !source.func_94541_c()
            )
          {
            if (!isPlayerMeleeType(source)) {
               return;
            }

            if (isActive((PlayerEntity)attacker)) {
               event.setAmount(event.getAmount() * NpcFightMelee.damageScale((PlayerEntity)attacker));
            }
         }
      }
   }

   static boolean isPlayerMeleeType(DamageSource source) {
      return "player".equals(source.func_76355_l()) || source.getClass().getName().startsWith("yesman.epicfight.");
   }

   /**
    * Returns 0.5 while active, and 1 otherwise, including for null.
    */
   public static float gapCloseScale(@Nullable LivingEntity entity) {
      return isActive(entity) ? GAP_CLOSE_SCALE : 1.0F;
   }

   /**
    * Excludes players and casters whose jutsu are silenced.
    */
   public static boolean canCastNpc(@Nullable LivingEntity caster) {
      return caster != null && caster.func_70089_S() && !isActive(caster) && !(caster instanceof PlayerEntity) && !CombatControlStatusSystem.isJutsuSilenced(caster);
   }

   /**
    * The result depends only on the caster's own activation. Its beast clones are activated too
    * unless already active.
    */
   public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster) {
      if (canCastNpc(caster) && !caster.field_70170_p.field_72995_K) {
         if (!activate(caster)) {
            return false;
         } else {
            NpcFightRuntime.bark(caster, "four_legs");
            InuzukaStoryVisuals.playFor(
               caster,
               InuzukaStoryVisuals.inuzukaSound("four_legs_snarl"),
               caster.func_213303_ch().func_72441_c(0.0, caster.func_70047_e(), 0.0),
               0.9F,
               0.97F + caster.func_70681_au().nextFloat() * 0.06F
            );

            for (ShinobiNpcEntity.CustomEntity clone : NpcFightStoryCopies.beastClonesOf(caster)) {
               if (!isActive(clone)) {
                  activate(clone);
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * The copy gets a fresh 300-tick buff, not the caster's remaining time.
    */
   public static void shareWith(@Nullable LivingEntity caster, @Nullable LivingEntity copy) {
      if (copy != null && isActive(caster) && !isActive(copy)) {
         activate(copy);
      }
   }

   /**
    * Sets the end time to now + 300 ticks, so calling it on an active entity extends the buff.
    * MULTIPLY_TOTAL with 0.3 multiplies final speed by 1.3. The melee mode gets damage scale 1.2
    * and pace scale 0.7 for the same 300 ticks.
    */
   static boolean activate(LivingEntity entity) {
      if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || !entity.func_70089_S()) {
         return false;
      } else {
         entity.getPersistentData().func_74772_a("iceeramen_four_legs_until", entity.field_70170_p.func_82737_E() + 300L);
         ModifiableAttributeInstance speed = entity.func_110148_a(Attributes.field_233821_d_);
         if (speed != null) {
            if (speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
               speed.func_188479_b(SPEED_MODIFIER_ID);
            }

            speed.func_233767_b_(
               new AttributeModifier(SPEED_MODIFIER_ID, "Four Legs Technique", SPEED_BONUS, AttributeModifier.Operation.MULTIPLY_TOTAL)
            );
         }

         NpcFightMelee.applyMode(entity, "four_legs", CLAW_DAMAGE_SCALE, CLAW_PACE_SCALE, DURATION_TICKS);
         InuzukaStoryVisuals.spawn(entity, 1, 1, DURATION_TICKS, 0.0, 1.0);
         return true;
      }
   }

   /**
    * Undoes activate and also removes the player attack speed bonus. Each removal is guarded, so
    * entities that never had a modifier are left unchanged.
    */
   static void deactivate(LivingEntity entity) {
      entity.getPersistentData().func_82580_o("iceeramen_four_legs_until");
      ModifiableAttributeInstance speed = entity.func_110148_a(Attributes.field_233821_d_);
      if (speed != null && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
         speed.func_188479_b(SPEED_MODIFIER_ID);
      }

      NpcFightMelee.clearMode(entity, "four_legs");
      ModifiableAttributeInstance attackSpeed = entity.func_110148_a(Attributes.field_233825_h_);
      if (attackSpeed != null && attackSpeed.func_111127_a(ATTACK_SPEED_MODIFIER_ID) != null) {
         attackSpeed.func_188479_b(ATTACK_SPEED_MODIFIER_ID);
      }
   }

   /**
    * Server only. The key stays until the first update after expiry or death, when deactivate
    * clears everything.
    */
   @SubscribeEvent
   public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
      LivingEntity entity = event.getEntityLiving();
      if (entity != null && entity.field_70170_p != null && !entity.field_70170_p.field_72995_K) {
         if (entity.getPersistentData().func_74764_b("iceeramen_four_legs_until")) {
            if (!entity.func_70089_S() || !isActive(entity)) {
               deactivate(entity);
            }
         } else if (entity.field_70173_aa % 40 == 0 && entity instanceof ShinobiNpcEntity.CustomEntity) {
            // Periodically clear a stale speed modifier from NPCs that are no longer in the technique
            ModifiableAttributeInstance speed = entity.func_110148_a(Attributes.field_233821_d_);
            if (speed != null && speed.func_111127_a(SPEED_MODIFIER_ID) != null) {
               speed.func_188479_b(SPEED_MODIFIER_ID);
            }
         }
      }
   }

   /**
    * Kept separate from the speed modifier's UUID so the two bonuses are added and removed
    * independently; 0.3 under MULTIPLY_TOTAL multiplies attack speed by 1.3.
    */
   public static final UUID ATTACK_SPEED_MODIFIER_ID = UUID.fromString("0d6e2b7a-41c9-4f3e-a8d5-9b2c7e1f4a60");
   public static final double PLAYER_ATTACK_SPEED_BONUS = 0.3;
}
