// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.EntityViewRenderEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired while the camera view is set up: angles, fog colour and fog density can be changed. */
public class EntityViewRenderEvent extends Event {
	private final GameRenderer renderer;
	private final ActiveRenderInfo info;
	private final double renderPartialTicks;

	public EntityViewRenderEvent(GameRenderer renderer, ActiveRenderInfo info, double renderPartialTicks) {
		this.renderer = renderer; this.info = info; this.renderPartialTicks = renderPartialTicks;
	}
	public GameRenderer getRenderer() { return renderer; }
	public ActiveRenderInfo getInfo() { return info; }
	public double getRenderPartialTicks() { return renderPartialTicks; }

	@Cancelable
	public static class FogDensity extends EntityViewRenderEvent {
		private float density;

		public FogDensity(GameRenderer renderer, ActiveRenderInfo info, double partialTicks, float density) { super(renderer, info, partialTicks); this.density = density; }
		public float getDensity() { return density; }
		public void setDensity(float density) { this.density = density; }
	}

	public static class FogColors extends EntityViewRenderEvent {
		private float red, green, blue;

		public FogColors(ActiveRenderInfo info, float partialTicks, float red, float green, float blue) {
			// The renderer is null here, so getRenderer gives null for fog colours, whereas Forge
			// passes the client's game renderer.
			super(null, info, partialTicks); this.red = red; this.green = green; this.blue = blue;
		}
		public float getRed() { return red; }
		public float getGreen() { return green; }
		public float getBlue() { return blue; }
		public void setRed(float red) { this.red = red; }
		public void setGreen(float green) { this.green = green; }
		public void setBlue(float blue) { this.blue = blue; }
	}

	public static class CameraSetup extends EntityViewRenderEvent {
		private float yaw, pitch, roll;

		public CameraSetup(GameRenderer renderer, ActiveRenderInfo info, double partialTicks, float yaw, float pitch, float roll) {
			super(renderer, info, partialTicks); this.yaw = yaw; this.pitch = pitch; this.roll = roll;
		}
		public float getYaw() { return yaw; }
		public void setYaw(float yaw) { this.yaw = yaw; }
		public float getPitch() { return pitch; }
		public void setPitch(float pitch) { this.pitch = pitch; }
		public float getRoll() { return roll; }
		public void setRoll(float roll) { this.roll = roll; }
	}
}
