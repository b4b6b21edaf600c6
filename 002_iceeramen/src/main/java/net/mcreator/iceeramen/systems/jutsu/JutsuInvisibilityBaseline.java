/*
 * Reports true for a non-null entity when any of four systems says it preserves that entity's
 * unmanaged invisibility, asking them in order and stopping at the first yes; a null entity gives
 * false.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.LivingEntity;

/** Returns whether one of the jutsu systems preserves an entity's unmanaged invisibility. */
public final class JutsuInvisibilityBaseline {
    private JutsuInvisibilityBaseline() {}

    public static boolean isPreserved(LivingEntity entity) {
        return entity != null && (StatusController.preservesUnmanagedInvisibility(entity)
                || CrowCloneConcealmentSystem.preservesUnmanagedInvisibility(entity)
                || YamatoWoodClonePassiveSystem.preservesUnmanagedInvisibility(entity)
                || IceJutsuCastHelper.preservesUnmanagedInvisibility(entity));
    }
}
