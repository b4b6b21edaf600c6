// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.IParticleData, only the members the mod calls.
package net.minecraft.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.PacketBuffer;

public interface IParticleData {
	ParticleType<?> func_197554_b();
	void func_197553_a(PacketBuffer buffer);
	String func_197555_a();

	interface IDeserializer<T extends IParticleData> {
		T func_197544_b(ParticleType<T> type, StringReader reader) throws CommandSyntaxException;
		T func_197543_b(ParticleType<T> type, PacketBuffer buffer);
	}
}
