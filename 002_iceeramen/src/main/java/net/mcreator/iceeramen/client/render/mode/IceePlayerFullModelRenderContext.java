package net.mcreator.iceeramen.client.render.mode;

/**
 * Marks the render thread while a cinematic draws the whole player model outside its own pass,
 * so the mode layers and effects do not draw a second time. push()/pop() nest; an unmatched pop()
 * is ignored.
 */
public final class IceePlayerFullModelRenderContext {
	private static int depth;

	private IceePlayerFullModelRenderContext() {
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
