/*
 * Names JutsuExecutor under a second type, adding no members.
 */
package net.mcreator.iceeramen.systems.progression;

public interface JutsuCastHandler extends JutsuExecutor {
}
