/*
 * Decides which feature layers draw on a client player in the pinned pose. Unpinned entities draw
 * every layer, while a pinned player draws only armor layers.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only policy deciding which feature layers render on a player held in
 * the Tsukuyomi pinning pose.
 */
@OnlyIn(Dist.CLIENT)
public final class TsukuyomiPinnedPlayerRenderPolicy {
    private TsukuyomiPinnedPlayerRenderPolicy() {
    }

    public static boolean isPinnedPlayer(Entity entity) {
        // Only client player entities count. Other living entities are never filtered here, even
        // if they are pinned.
        return entity instanceof AbstractClientPlayerEntity
                && TsukuyomiPinnedPoseClientView.isPinned((LivingEntity) entity);
    }

    public static boolean shouldRenderFeatureLayer(Entity entity, Object featureLayer) {
        // A null layer is rejected only for pinned players; for any other entity the result is
        // true regardless of the layer.
        return !isPinnedPlayer(entity) || isAllowedPinnedFeatureLayer(featureLayer);
    }

    public static boolean isAllowedPinnedFeatureLayer(Object featureLayer) {
        // The runtime class is checked, so subclasses of BipedArmorLayer are allowed as well.
        return featureLayer != null && isAllowedPinnedFeatureLayerClass(featureLayer.getClass());
    }

    public static boolean isAllowedPinnedFeatureLayerClass(Class<?> featureLayerClass) {
        // Only BipedArmorLayer and its subclasses render on a pinned player.
        return featureLayerClass != null && BipedArmorLayer.class.isAssignableFrom(featureLayerClass);
    }
}
