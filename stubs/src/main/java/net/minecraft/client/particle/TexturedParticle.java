// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.TexturedParticle, only the members the mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.world.ClientWorld;

/** A particle drawn as a camera-facing textured quad of a given scale (drawing does nothing). */
public abstract class TexturedParticle extends Particle {
	protected float field_70544_f;

	protected TexturedParticle(ClientWorld world, double x, double y, double z) {
		super(world, x, y, z);
		field_70544_f = 0.1F * (field_187136_p.nextFloat() * 0.5F + 0.5F) * 2.0F;
	}
	protected TexturedParticle(ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		super(world, x, y, z, xSpeed, ySpeed, zSpeed);
		field_70544_f = 0.1F * (field_187136_p.nextFloat() * 0.5F + 0.5F) * 2.0F;
	}
	@Override public void func_225606_a_(IVertexBuilder buffer, ActiveRenderInfo camera, float partialTicks) {}
	public float func_217561_b(float partialTicks) { return field_70544_f; }
	@Override public Particle func_70541_f(float f) { field_70544_f *= f; return super.func_70541_f(f); }
	protected abstract float func_217563_c();
	protected abstract float func_217564_d();
	protected abstract float func_217562_e();
	protected abstract float func_217560_f();
}
