// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.IParticleRenderType, only the members the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureManager;

/** How a particle sheet begins and finishes its batch. */
public interface IParticleRenderType {
	IParticleRenderType field_217601_a = new Named("TERRAIN_SHEET");
	IParticleRenderType field_217602_b = new Named("PARTICLE_SHEET_OPAQUE");
	IParticleRenderType field_217603_c = new Named("PARTICLE_SHEET_TRANSLUCENT");
	IParticleRenderType field_217604_d = new Named("PARTICLE_SHEET_LIT");
	IParticleRenderType field_217605_e = new Named("CUSTOM");
	IParticleRenderType field_217606_f = new Named("NO_RENDER");

	void func_217600_a(BufferBuilder buffer, TextureManager textures);
	void func_217599_a(Tessellator tessellator);

	/** A built-in sheet: begin and finish do nothing. */
	final class Named implements IParticleRenderType {
		private final String name;

		Named(String name) { this.name = name; }
		@Override public void func_217600_a(BufferBuilder buffer, TextureManager textures) {}
		@Override public void func_217599_a(Tessellator tessellator) {}
		@Override public String toString() { return name; }
	}
}
