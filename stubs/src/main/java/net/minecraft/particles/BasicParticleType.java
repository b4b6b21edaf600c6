// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.BasicParticleType, only the members the mod calls.
package net.minecraft.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.serialization.Codec;
import net.minecraft.network.PacketBuffer;

/** A particle type that is its own data (no parameters). */
public class BasicParticleType extends ParticleType<BasicParticleType> implements IParticleData {
	private static final IParticleData.IDeserializer<BasicParticleType> DESERIALIZER = new IParticleData.IDeserializer<BasicParticleType>() {
		@Override public BasicParticleType func_197544_b(ParticleType<BasicParticleType> type, StringReader reader) { return (BasicParticleType) type; }
		@Override public BasicParticleType func_197543_b(ParticleType<BasicParticleType> type, PacketBuffer buffer) { return (BasicParticleType) type; }
	};

	public BasicParticleType(boolean alwaysShow) { super(alwaysShow, DESERIALIZER); }

	@Override public BasicParticleType func_197554_b() { return this; }
	@Override public void func_197553_a(PacketBuffer buffer) {}
	@Override public String func_197555_a() { return String.valueOf(getRegistryName()); }
	@Override public Codec<BasicParticleType> func_230522_e_() { return null; }
}
