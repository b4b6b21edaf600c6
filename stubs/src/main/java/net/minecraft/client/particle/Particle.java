// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.Particle, only the members the mod calls.
package net.minecraft.client.particle;

import java.util.Random;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.math.AxisAlignedBB;

/** A particle: position, motion, age, colour and size; ticking moves it by its motion and gravity and ages it. Drawing does nothing. */
public abstract class Particle {
	protected final ClientWorld field_187122_b;
	protected double field_187123_c, field_187124_d, field_187125_e;
	protected double field_187126_f, field_187127_g, field_187128_h;
	protected double field_187129_i, field_187130_j, field_187131_k;
	private AxisAlignedBB field_187120_G;
	protected boolean field_187132_l;
	protected boolean field_190017_n = true;
	protected boolean field_187133_m;
	protected float field_70548_b = 0.6F;
	protected float field_70549_c = 1.8F;
	protected final Random field_187136_p = new Random();
	protected int field_70546_d;
	protected int field_70547_e;
	protected float field_70545_g;
	protected float field_70552_h = 1.0F, field_70553_i = 1.0F, field_70551_j = 1.0F;
	protected float field_82339_as = 1.0F;
	protected float field_190014_F;
	protected float field_190015_G;

	protected Particle(ClientWorld world, double x, double y, double z) {
		this.field_187122_b = world;
		func_187115_a(0.2F, 0.2F);
		func_187109_b(x, y, z);
		field_187123_c = x; field_187124_d = y; field_187125_e = z;
		field_70547_e = (int) (4.0F / (field_187136_p.nextFloat() * 0.9F + 0.1F));
	}
	public Particle(ClientWorld world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		this(world, x, y, z);
		// Stores the speeds as given. Minecraft's particle instead adds a random spread to each
		// speed and rescales them, so motion in this stub is exact.
		field_187129_i = xSpeed; field_187130_j = ySpeed; field_187131_k = zSpeed;
	}

	public Particle func_70543_e(float f) { field_187129_i *= f; field_187130_j = (field_187130_j - 0.1D) * f + 0.1D; field_187131_k *= f; return this; }
	public Particle func_70541_f(float f) { func_187115_a(0.2F * f, 0.2F * f); return this; }
	public void func_70538_b(float r, float g, float b) { field_70552_h = r; field_70553_i = g; field_70551_j = b; }
	protected void func_82338_g(float alpha) { field_82339_as = alpha; }
	public void func_187114_a(int age) { field_70547_e = age; }
	public int func_206254_h() { return field_70547_e; }
	/** Ages the particle and moves it by its motion and gravity; it expires at its maximum age. */
	public void func_189213_a() {
		field_187123_c = field_187126_f; field_187124_d = field_187127_g; field_187125_e = field_187128_h;
		if (field_70546_d++ >= field_70547_e) {
			func_187112_i();
		} else {
			field_187130_j -= 0.04D * field_70545_g;
			func_187110_a(field_187129_i, field_187130_j, field_187131_k);
			field_187129_i *= 0.98D; field_187130_j *= 0.98D; field_187131_k *= 0.98D;
		}
	}
	/** Draws the particle (drawing does nothing). */
	public abstract void func_225606_a_(IVertexBuilder buffer, ActiveRenderInfo camera, float partialTicks);
	public abstract IParticleRenderType func_217558_b();
	public void func_187112_i() { field_187133_m = true; }
	public boolean func_187113_k() { return !field_187133_m; }
	protected void func_187115_a(float width, float height) {
		if (width != field_70548_b || height != field_70549_c) {
			field_70548_b = width; field_70549_c = height;
			if (field_187120_G != null) func_187109_b(field_187126_f, field_187127_g, field_187128_h);
		}
	}
	public void func_187109_b(double x, double y, double z) {
		field_187126_f = x; field_187127_g = y; field_187128_h = z;
		float w = field_70548_b / 2.0F;
		field_187120_G = new AxisAlignedBB(x - w, y, z - w, x + w, y + field_70549_c, z + w);
	}
	public void func_187110_a(double dx, double dy, double dz) {
		// Moves by the full amount and never sets the on-ground flag. Minecraft clips the move
		// against the world's collision boxes when collision is on.
		field_187120_G = field_187120_G.func_72317_d(dx, dy, dz);
		field_187126_f += dx; field_187127_g += dy; field_187128_h += dz;
	}
	/** Packed light: full light in the stand-in. */
	protected int func_189214_a(float partialTicks) { return 0xF000F0; }
	public AxisAlignedBB func_187116_l() { return field_187120_G; }
	public void func_187118_a(AxisAlignedBB box) { field_187120_G = box; }
	@Override public String toString() {
		return getClass().getSimpleName() + ", Pos (" + field_187126_f + "," + field_187127_g + "," + field_187128_h + "), RGBA (" + field_70552_h + "," + field_70553_i + "," + field_70551_j + "," + field_82339_as + "), Age " + field_70546_d;
	}
}
