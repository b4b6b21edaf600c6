package net.mcreator.iceeramen.gui.scroll;

import org.lwjgl.glfw.GLFW;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.InputEvent;

/** The player's hand on a client start (ClientLaunch): game ticks, keys pressed, held and let go, and widgets clicked, as the game feeds them. */
public final class ScreenClicks {
	private ScreenClicks() {
	}

	/** One game tick, as the start runs after each line: the server's, the client's, and a frame. */
	public static void frame() {
		ClientLaunch.tick();
	}

	/** Frames for the given time, as the game draws while an animation plays. */
	public static void frames(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			frame();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** A key (GLFW key code) pressed in the world and let go, a frame after each. */
	public static void press(int key) {
		hold(key);
		release(key);
	}

	/** A key pressed and held down in the window, then a frame. */
	public static void hold(int key) {
		key(key, GLFW.GLFW_PRESS);
	}

	/** A held key let go, then a frame. */
	public static void release(int key) {
		key(key, GLFW.GLFW_RELEASE);
	}

	private static void key(int key, int action) {
		GLFW.setKeyDown(key, action == GLFW.GLFW_PRESS);
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(key, 0, action, 0));
		frame();
	}

	/** Left click on the widget the open scroll screen drew last frame with an id starting so; false when it drew none. */
	public static boolean click(String id) {
		Minecraft mc = Minecraft.func_71410_x();
		ScrollScreen screen = (ScrollScreen) mc.field_71462_r;
		int[] region = screen.findRegion(id);
		if (region == null)
			return false;
		ScrollCanvas canvas = ScrollCanvas.of(mc);
		double x = canvas.guiX(region[0] + region[2] / 2.0), y = canvas.guiY(region[1] + region[3] / 2.0);
		GLFW.setMouseButtonDown(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		screen.func_231044_a_(x, y, 0);
		GLFW.setMouseButtonDown(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
		screen.func_231048_c_(x, y, 0);
		frame();
		return true;
	}
}
