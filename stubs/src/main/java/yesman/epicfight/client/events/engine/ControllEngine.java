// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.events.engine.ControllEngine, only the members the mod calls.
package yesman.epicfight.client.events.engine;

import net.minecraftforge.client.event.InputUpdateEvent;

/** Epic Fight's input handling. */
public class ControllEngine {
	/** Its Forge event handlers; the stand-in changes no input. */
	public static class Events {
		public static void moveInputEvent(InputUpdateEvent event) {}
	}
}
