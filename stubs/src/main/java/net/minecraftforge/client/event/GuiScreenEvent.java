// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.GuiScreenEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired around a screen's work. */
public class GuiScreenEvent extends Event {
	private final Screen gui;

	public GuiScreenEvent(Screen gui) { this.gui = gui; }
	public Screen getGui() { return gui; }

	public static class DrawScreenEvent extends GuiScreenEvent {
		private final MatrixStack mStack;
		private final int mouseX;
		private final int mouseY;
		private final float renderPartialTicks;

		public DrawScreenEvent(Screen gui, MatrixStack mStack, int mouseX, int mouseY, float renderPartialTicks) {
			super(gui); this.mStack = mStack; this.mouseX = mouseX; this.mouseY = mouseY; this.renderPartialTicks = renderPartialTicks;
		}
		public MatrixStack getMatrixStack() { return mStack; }
		public int getMouseX() { return mouseX; }
		public int getMouseY() { return mouseY; }
		public float getRenderPartialTicks() { return renderPartialTicks; }

		@Cancelable
		public static class Pre extends DrawScreenEvent {
			public Pre(Screen gui, MatrixStack mStack, int mouseX, int mouseY, float renderPartialTicks) { super(gui, mStack, mouseX, mouseY, renderPartialTicks); }
		}

		public static class Post extends DrawScreenEvent {
			public Post(Screen gui, MatrixStack mStack, int mouseX, int mouseY, float renderPartialTicks) { super(gui, mStack, mouseX, mouseY, renderPartialTicks); }
		}
	}
}
