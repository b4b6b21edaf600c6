// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.biome.MobSpawnInfo, only the members the mod calls.
package net.minecraft.world.biome;

import net.minecraft.entity.EntityType;

public class MobSpawnInfo {
	public static class Spawners {
		public final EntityType<?> field_242588_c;

		public Spawners(EntityType<?> type) { this.field_242588_c = type; }
	}
}
