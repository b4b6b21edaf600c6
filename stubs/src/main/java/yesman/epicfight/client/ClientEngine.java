// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.ClientEngine, only the members the mod calls.
package yesman.epicfight.client;

import yesman.epicfight.client.events.engine.RenderEngine;

/** Epic Fight's client singleton; set when the client starts (null until then). */
public class ClientEngine {
	public static ClientEngine instance;
	public RenderEngine renderEngine;

	public ClientEngine() {
		instance = this;
		renderEngine = new RenderEngine();
	}
}
