// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.RedstoneParticleData, only the members the mod calls.
package net.minecraft.particles;

import net.minecraft.network.PacketBuffer;

/** Coloured dust: red, green, blue and scale. */
public class RedstoneParticleData implements IParticleData {
	private final float red, green, blue, scale;

	public RedstoneParticleData(float red, float green, float blue, float scale) { this.red = red; this.green = green; this.blue = blue; this.scale = Math.max(0.01F, Math.min(4.0F, scale)); }

	@Override public ParticleType<RedstoneParticleData> func_197554_b() { return ParticleTypes.field_197619_l; }
	@Override public void func_197553_a(PacketBuffer buffer) { buffer.writeFloat(red); buffer.writeFloat(green); buffer.writeFloat(blue); buffer.writeFloat(scale); }
	@Override public String func_197555_a() { return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f %.2f", ParticleTypes.field_197619_l.getRegistryName(), red, green, blue, scale); }
}
