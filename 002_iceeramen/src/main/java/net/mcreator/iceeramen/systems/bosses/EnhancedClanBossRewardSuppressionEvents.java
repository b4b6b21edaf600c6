/*
 * Removes rewards from dying entities that are ShinobiNpcEntity.CustomEntity instances and that
 * ManagedWorldBossActorPolicy marks as suppressing generic NPC rewards. Item drops are cleared and
 * the drop event is canceled, while experience is set to zero. Both handlers run at LOWEST
 * priority, after handlers at higher priorities that could add drops or experience.
 */
package net.mcreator.iceeramen.systems.bosses;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Strips item drops and experience from managed world bosses that suppress generic NPC rewards. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EnhancedClanBossRewardSuppressionEvents {
    private EnhancedClanBossRewardSuppressionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event != null && isEnhancedClanBoss(event.getEntityLiving())) {
            // The list is cleared as well as the event canceled, so any later listener that still
            // receives the event sees no drops.
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (event != null && isEnhancedClanBoss(event.getEntityLiving())) {
            // The experience event is not canceled; its amount is zeroed instead.
            event.setDroppedExperience(0);
        }
    }

    private static boolean isEnhancedClanBoss(LivingEntity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity
                && ManagedWorldBossActorPolicy.suppressesGenericNpcRewards((ShinobiNpcEntity.CustomEntity) entity);
    }
}
