package net.mcreator.iceeramen.systems.jutsu;

/**
 * Marker for jutsu entities that jutsu collision checks ignore.
 */
public interface JutsuCollisionTransparent {
}
