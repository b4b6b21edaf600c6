/*
 * Forge handlers run at highest priority to clear a mob's target and cancel attack and hurt events
 * whenever shouldBlockNpcInteraction rules that the two entities must not fight. That decision
 * runs in a fixed order. A Kurama boss on either side settles it first, then any non-null answer
 * from JoninTrialStorySystem or ShinobiSquadSystem, then a shadow clone's own rule, and last
 * whether both are mobs of this mod. For damage events, both overrides are first asked about each
 * of the two entities the DamageSource reports, and a false answer from either entity beats a true
 * one.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prevents targeting and damage between mod NPCs that should not fight each other, such as
 * Kurama encounters, shadow clones and mod mobs. Jonin trial and squad overrides are consulted first.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiNpcFriendlyFireSystem {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ShinobiNpcFriendlyFireSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSetAttackTarget(LivingSetAttackTargetEvent event) {
        LivingEntity entity = event.getEntityLiving();
        LivingEntity target = event.getTarget();
        // Only mobs carry a target that can be cleared here, and a null target means there is
        // nothing to judge.
        if (!(entity instanceof MobEntity) || target == null) {
            return;
        }
        MobEntity mob = (MobEntity) entity;
        // func_70624_b(null) is called only when func_70638_az returns something, so a mob that
        // already has nothing there is left alone.
        if (shouldBlockNpcInteraction(entity, target) && mob.func_70638_az() != null) {
            mob.func_70624_b(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        cancelNpcFriendlyFire(event.getSource(), event.getEntityLiving(), event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        cancelNpcFriendlyFire(event.getSource(), event.getEntityLiving(), event);
    }

    /**
     * Returns true when the pair must not fight. For example, Kurama against a shinobi NPC gives
     * false and Kurama against Kurama gives true. For a null entity, the instanceof checks and
     * isIceeRamenMob all fail, so only a non-null override can return true.
     */
    public static boolean shouldBlockNpcInteraction(Entity source, Entity target) {
        // Checked before the overrides, so no jonin or squad answer can change a pairing that
        // involves Kurama.
        if (source instanceof KuramaBossEntity || target instanceof KuramaBossEntity) {
            return source instanceof KuramaBossEntity && target instanceof KuramaBossEntity;
        }

        Boolean joninOverride = JoninTrialStorySystem.shouldOverrideNpcInteraction(source, target);
        if (joninOverride != null) {
            return joninOverride;
        }
        Boolean squadOverride = ShinobiSquadSystem.shouldOverrideNpcInteraction(source, target);
        if (squadOverride != null) {
            return squadOverride;
        }
        // The target is checked before the source, so when both are shadow clones the target
        // clone's rule decides.
        if (target instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) target).shouldBlockInteractionWith(source);
        }
        if (source instanceof ShadowCloneEntity) {
            return ((ShadowCloneEntity) source).shouldBlockInteractionWith(target);
        }
        // The default case needs both sides to be mobs of this mod; a player or a vanilla mob on
        // either side is never blocked.
        return isIceeRamenMob(source) && isIceeRamenMob(target);
    }

    /**
     * Unlike targeting, damage consults both overrides here, before shouldBlockNpcInteraction and
     * its Kurama rule. A non-null override therefore decides damage even when a Kurama boss is
     * involved.
     */
    private static void cancelNpcFriendlyFire(DamageSource source, LivingEntity target, Event event) {
        if (source == null || target == null) {
            return;
        }
        Boolean joninOverride = getJoninDamageOverride(source, target);
        if (joninOverride != null) {
            // A false override ends the check without cancelling, so the later fallback rules can
            // no longer cancel the event.
            if (joninOverride) {
                event.setCanceled(true);
            }
            return;
        }
        Boolean squadOverride = getSquadDamageOverride(source, target);
        if (squadOverride != null) {
            if (squadOverride) {
                event.setCanceled(true);
            }
            return;
        }
        // Either reported entity alone is enough to cancel, so damage from a mod projectile is
        // blocked even if the other entity would be allowed.
        if (shouldBlockNpcInteraction(source.func_76346_g(), target) ||
            shouldBlockNpcInteraction(source.func_76364_f(), target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Merges the two per-entity answers as false over true over null. For example, false for one
     * entity and true for the other gives false, so the damage goes through; true and null gives
     * true; null and null gives null.
     */
    private static Boolean getJoninDamageOverride(DamageSource source, LivingEntity target) {
        if (source == null || target == null) {
            return null;
        }
        Boolean trueSource = JoninTrialStorySystem.shouldOverrideNpcInteraction(source.func_76346_g(), target);
        Boolean immediateSource = JoninTrialStorySystem.shouldOverrideNpcInteraction(source.func_76364_f(), target);
        if (Boolean.FALSE.equals(trueSource) || Boolean.FALSE.equals(immediateSource)) {
            return false;
        }
        if (Boolean.TRUE.equals(trueSource) || Boolean.TRUE.equals(immediateSource)) {
            return true;
        }
        return null;
    }

    /**
     * Uses the same false-over-true-over-null merge as the jonin check, but asks
     * ShinobiSquadSystem.
     */
    private static Boolean getSquadDamageOverride(DamageSource source, LivingEntity target) {
        if (source == null || target == null) {
            return null;
        }
        Boolean trueSource = ShinobiSquadSystem.shouldOverrideNpcInteraction(source.func_76346_g(), target);
        Boolean immediateSource = ShinobiSquadSystem.shouldOverrideNpcInteraction(source.func_76364_f(), target);
        if (Boolean.FALSE.equals(trueSource) || Boolean.FALSE.equals(immediateSource)) {
            return false;
        }
        if (Boolean.TRUE.equals(trueSource) || Boolean.TRUE.equals(immediateSource)) {
            return true;
        }
        return null;
    }

    private static boolean isShinobiNpc(Entity entity) {
        return entity instanceof ShinobiNpcEntity.CustomEntity;
    }

    /**
     * ShinobiNpcEntity.CustomEntity counts directly. Any other mob counts only if func_200600_R()
     * has a registry name whose func_110624_b() equals "iceeramen". Non-mob entities and null give
     * false.
     */
    private static boolean isIceeRamenMob(Entity entity) {
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            return true;
        }
        if (entity instanceof MobEntity && entity.func_200600_R() != null) {
            ResourceLocation registryName = entity.func_200600_R().getRegistryName();
            return registryName != null && "iceeramen".equals(registryName.func_110624_b());
        }
        return false;
    }
}
