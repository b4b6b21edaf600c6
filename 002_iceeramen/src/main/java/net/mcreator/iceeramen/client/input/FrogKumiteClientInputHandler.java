/*
 * Keeps the frog kumite slot in the M1 router. Its handler always passes the click on, and
 * registration only sets up the router.
 */
package net.mcreator.iceeramen.client.input;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FrogKumiteClientInputHandler {
	private FrogKumiteClientInputHandler() {}

	public static void register() {
		M1JutsuClientInputRouter.register();
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
		return M1JutsuClientInputRouter.DispatchResult.PASS;
	}
}
