package net.mcreator.iceeramen.client.render.mode;

/**
 * Marks the render thread while the HUD draws its small player preview, so the mode layers and
 * world effects skip themselves there. push()/pop() nest; an unmatched pop() is ignored.
 */
public final class IceeHudPreviewRenderContext {
	private static int depth;

	private IceeHudPreviewRenderContext() {
	}

	public static void push() {
		depth++;
	}

	public static void pop() {
		if (depth > 0)
			depth--;
	}

	public static boolean isActive() {
		return depth > 0;
	}
}
