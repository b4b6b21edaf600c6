// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.RenderGameOverlayEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.MainWindow;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired around each part of the in-game overlay. */
public class RenderGameOverlayEvent extends Event {
	private final MatrixStack mStack;
	private final float partialTicks;
	private final MainWindow window;
	private final ElementType type;

	public RenderGameOverlayEvent(MatrixStack mStack, float partialTicks, MainWindow window) { this(mStack, partialTicks, window, ElementType.ALL); }
	private RenderGameOverlayEvent(MatrixStack mStack, float partialTicks, MainWindow window, ElementType type) {
		this.mStack = mStack; this.partialTicks = partialTicks; this.window = window; this.type = type;
	}
	public MatrixStack getMatrixStack() { return mStack; }
	public float getPartialTicks() { return partialTicks; }
	public MainWindow getWindow() { return window; }
	public ElementType getType() { return type; }

	public enum ElementType {
		ALL, HELMET, PORTAL, CROSSHAIRS, BOSSHEALTH, BOSSINFO, ARMOR, HEALTH, FOOD, AIR, HOTBAR, EXPERIENCE, TEXT, HEALTHMOUNT, JUMPBAR, CHAT, PLAYER_LIST, DEBUG, POTION_ICONS, SUBTITLES, FPS_GRAPH, VIGNETTE
	}

	@Cancelable
	public static class Pre extends RenderGameOverlayEvent {
		public Pre(MatrixStack mStack, RenderGameOverlayEvent parent, ElementType type) { super(mStack, parent.getPartialTicks(), parent.getWindow(), type); }
	}

	public static class Post extends RenderGameOverlayEvent {
		public Post(MatrixStack mStack, RenderGameOverlayEvent parent, ElementType type) { super(mStack, parent.getPartialTicks(), parent.getWindow(), type); }
	}
}
