/*
 * Listens for living deaths on the server at the lowest priority and turns a player's kill of
 * another player or of a ShinobiNpcEntity.CustomEntity into one step of katana progress on the
 * stack from killer.func_184614_ca(). The kill must come through a ShinobiMeleeHitContext whose
 * attacker is a player other than the victim. It must also not be excluded by
 * RewardlessCombatEntityPolicy and must succeed in claiming MELEE_CLAIM_ID. recordQualifyingKill
 * then decides whether the held item counts.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.ShinobiMeleeHitContext;
import net.mcreator.iceeramen.systems.progression.RewardlessCombatEntityPolicy;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StarterKatanaProgressionEvents {
    private static final String MELEE_CLAIM_ID = "starter_katana_tier_progression";

    private StarterKatanaProgressionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Events with no victim, with no world, or on the client side are ignored.
        if (event == null || event.getEntityLiving() == null
                || event.getEntityLiving().field_70170_p == null
                || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        if (!(victim instanceof ServerPlayerEntity)
                && !(victim instanceof ShinobiNpcEntity.CustomEntity)) {
            return;
        }
        if (RewardlessCombatEntityPolicy.suppressesGenericRewards(victim)) {
            return;
        }
        ShinobiMeleeHitContext hit = ShinobiMeleeHitContext.from(event.getSource(), victim);
        ServerPlayerEntity killer = hit == null ? null : hit.getPlayerAttacker();
        // Self-kills and hits whose claim under this id fails are skipped; the claim is tried only
        // after the other checks pass, because the || short-circuits.
        if (killer == null || killer == victim || !hit.claim(MELEE_CLAIM_ID)) {
            return;
        }

        ItemStack katana = killer.func_184614_ca();
        StarterKatanaProgression.KillOutcome outcome =
                StarterKatanaProgression.recordQualifyingKill(katana);
        // The inventory is marked dirty only when recordQualifyingKill actually wrote to the
        // stack.
        if (outcome != StarterKatanaProgression.KillOutcome.IGNORED) {
            killer.field_71071_by.func_70296_d();
        }
    }
}
