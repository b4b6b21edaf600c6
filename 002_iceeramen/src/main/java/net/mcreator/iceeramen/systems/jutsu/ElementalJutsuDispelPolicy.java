/*
 * Decides hard dispels: a jutsu qualifies only when it is non-null, is not a DurableJutsuBarrier,
 * and its own canBeDispelledBy accepts the element.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Hard-dispel policy. Durable barriers can never be hard-dispelled.
 */
public final class ElementalJutsuDispelPolicy {
    private ElementalJutsuDispelPolicy() {}

    public static boolean canHardDispel(ElementalJutsuEntity jutsu,
            ElementalJutsuEntity.Element element) {
        return jutsu != null && !(jutsu instanceof DurableJutsuBarrier)
                && jutsu.canBeDispelledBy(element);
    }
}
