// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.events.PlayerEvents, only the members the mod calls.
package yesman.epicfight.events;

import net.minecraftforge.event.entity.player.AttackEntityEvent;

/** Epic Fight's player event handlers; the stand-in changes nothing. */
public class PlayerEvents {
	public static void attackEntityEvent(AttackEntityEvent event) {}
}
