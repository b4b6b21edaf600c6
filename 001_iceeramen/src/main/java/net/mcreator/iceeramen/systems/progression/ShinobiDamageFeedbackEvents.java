/*
 * Sends a damage-number packet to the server player responsible for each hit on a living entity,
 * and only when the victim's field_72995_K flag is false. The attacker is looked up from the
 * damage source's two entities, then from the thread-local credit kept by
 * ShinobiDamageFeedbackAttribution. The hit is then labelled physical, jutsu or ability before
 * IceeMenuNetwork sends it.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class ShinobiDamageFeedbackEvents {
   private ShinobiDamageFeedbackEvents() {
   }

   /**
    * LOWEST priority runs after the other handlers, so the amount read is the one they leave; zero
    * or negative damage is never reported.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onLivingDamage(LivingDamageEvent event) {
      if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null || event.getEntityLiving().field_70170_p.field_72995_K) {
         return;
      }
      float damage = event.getAmount();
      if (damage <= 0.0F) {
         return;
      }
      DamageSource source = event.getSource();
      if (source == null) {
         return;
      }
      LivingEntity victim = event.getEntityLiving();
      ServerPlayerEntity attacker = resolveAttacker(source, victim);
      // Self-inflicted damage and hits with no player behind them produce no feedback.
      if (attacker == null || attacker == victim) {
         return;
      }
      IceeMenuNetwork.sendDamageFeedback(attacker, victim.func_145782_y(), damage, classify(source, attacker).toId());
   }

   /**
    * The thread-local credit is only a fallback, used when neither source entity resolves to a
    * player.
    */
   private static ServerPlayerEntity resolveAttacker(DamageSource source, LivingEntity victim) {
      ServerPlayerEntity attacker = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source.func_76346_g(), victim.field_70170_p);
      if (attacker != null) {
         return attacker;
      }
      attacker = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source.func_76364_f(), victim.field_70170_p);
      if (attacker != null) {
         return attacker;
      }
      return ShinobiDamageFeedbackAttribution.getCurrentResponsiblePlayer(victim.field_70170_p);
   }

   private static ShinobiDamageDisplayType classify(DamageSource source, ServerPlayerEntity attacker) {
      String type = source.func_76355_l() == null ? "" : source.func_76355_l().toLowerCase(Locale.ROOT);
      Entity immediate = source.func_76364_f();
      // PHYSICAL needs the attacker as both source entities and a player or mob type. A projectile
      // hit has the projectile as its immediate entity, so it becomes JUTSU when its type starts
      // with iceeramen_ and ABILITY otherwise.
      if (source.func_76346_g() == attacker && immediate == attacker && ("player".equals(type) || "mob".equals(type))) {
         return ShinobiDamageDisplayType.PHYSICAL;
      }
      if (type.startsWith("iceeramen_")) {
         return ShinobiDamageDisplayType.JUTSU;
      }
      return ShinobiDamageDisplayType.ABILITY;
   }
}
