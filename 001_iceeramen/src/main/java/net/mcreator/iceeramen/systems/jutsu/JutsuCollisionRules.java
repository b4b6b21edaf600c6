/*
 * Decides whether jutsu collision code should skip an entity by checking for the
 * JutsuCollisionTransparent marker, and wraps caller filters so that check always applies first.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Predicate;

import net.minecraft.entity.Entity;

/**
 * Collision filtering for entities marked as jutsu collision-transparent.
 */
public final class JutsuCollisionRules {
    private JutsuCollisionRules() {
    }

    public static boolean shouldIgnoreForJutsuCollision(Entity entity) {
        return entity instanceof JutsuCollisionTransparent;
    }

    /**
     * The same marker test under a second name, so the two methods always agree.
     */
    public static boolean isPassThroughSpikeEntity(Entity entity) {
        return shouldIgnoreForJutsuCollision(entity);
    }

    /** Wraps a caller-provided filter so transparent entities never match. */
    public static Predicate<Entity> excludingTransparent(Predicate<Entity> delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Jutsu collision predicate cannot be null.");
        }
        // The marker test runs first, so the delegate is never called for transparent entities.
        return entity -> !shouldIgnoreForJutsuCollision(entity) && delegate.test(entity);
    }
}
