package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.InputEvent;

/** The player's hand on a client start (ClientLaunch): game frames, keys pressed and widgets clicked as the game feeds them. */
public final class ScreenClicks {
	private ScreenClicks() {
	}

	/** One game frame: a server tick, then the open screen's tick and drawing. */
	public static void frame() {
		Minecraft mc = Minecraft.func_71410_x();
		ClientLaunch.launcher().getServer().func_71217_p(() -> true);
		if (mc.field_71462_r != null)
			mc.field_71462_r.func_231023_e_();
		if (mc.field_71462_r != null)
			mc.field_71462_r.func_230430_a_(new MatrixStack(), 0, 0, 0f);
	}

	/** Frames for the given time, as the game draws while an animation plays. */
	public static void frames(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			frame();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** A key pressed in the world (GLFW key code), then a frame. */
	public static void press(int key) {
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(key, 0, 1, 0));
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
		screen.func_231044_a_(x, y, 0);
		screen.func_231048_c_(x, y, 0);
		frame();
		return true;
	}
}
