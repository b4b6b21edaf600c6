// Stand-in for Minecraft (host, not rebuilt): net.minecraft.particles.BlockParticleData, only the members the mod calls.
package net.minecraft.particles;

import net.minecraft.block.BlockState;
import net.minecraft.network.PacketBuffer;

public class BlockParticleData implements IParticleData {
	private final ParticleType<BlockParticleData> type;
	private final BlockState state;

	public BlockParticleData(ParticleType<BlockParticleData> type, BlockState state) { this.type = type; this.state = state; }

	@Override public ParticleType<BlockParticleData> func_197554_b() { return type; }
	/**
	 * Writes nothing, unlike Minecraft, which writes the block state's id.
	 */
	@Override public void func_197553_a(PacketBuffer buffer) {}
	@Override public String func_197555_a() { return type.getRegistryName() + " " + state; }
}
