// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.ParticleType, only the members the mod calls.
package net.minecraft.particles;

import com.mojang.serialization.Codec;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class ParticleType<T extends IParticleData> extends ForgeRegistryEntry<ParticleType<?>> {
	private final boolean alwaysShow;
	private final IParticleData.IDeserializer<T> deserializer;

	public ParticleType(boolean alwaysShow, IParticleData.IDeserializer<T> deserializer) { this.alwaysShow = alwaysShow; this.deserializer = deserializer; }

	public abstract Codec<T> func_230522_e_();
}
