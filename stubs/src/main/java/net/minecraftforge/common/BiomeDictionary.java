// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.BiomeDictionary, only the members the mod calls.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.biome.Biome;

// Tags biomes with types; getTypes answers the types added for a biome (none for an untagged one).
public class BiomeDictionary {
	private static final Map<RegistryKey<Biome>, Set<Type>> TYPES = new HashMap<>();

	public static final class Type {
		/**
		 * This stub fills the map in each Type constructor but never reads it and has no lookup by
		 * name, unlike Forge, whose Type.getType finds a type here by name or creates a new one.
		 */
		private static final Map<String, Type> byName = new HashMap<>();

		public static final Type HOT = new Type("HOT");
		public static final Type COLD = new Type("COLD");
		public static final Type DRY = new Type("DRY");
		public static final Type SAVANNA = new Type("SAVANNA");
		public static final Type CONIFEROUS = new Type("CONIFEROUS");
		public static final Type JUNGLE = new Type("JUNGLE");
		public static final Type FOREST = new Type("FOREST");
		public static final Type PLAINS = new Type("PLAINS");
		public static final Type MOUNTAIN = new Type("MOUNTAIN");
		public static final Type HILLS = new Type("HILLS");
		public static final Type SWAMP = new Type("SWAMP");
		public static final Type SANDY = new Type("SANDY");
		public static final Type SNOWY = new Type("SNOWY");
		public static final Type WATER = new Type("WATER");
		public static final Type RIVER = new Type("RIVER");
		public static final Type OCEAN = new Type("OCEAN");
		public static final Type BEACH = new Type("BEACH");
		public static final Type MESA = new Type("MESA");
		public static final Type PLATEAU = new Type("PLATEAU");

		private final String name;

		private Type(String name) {
			this.name = name;
			byName.put(name, this);
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static void addTypes(RegistryKey<Biome> biome, Type... types) {
		Set<Type> set = TYPES.computeIfAbsent(biome, k -> new LinkedHashSet<>());
		Collections.addAll(set, types);
	}

	public static Set<Type> getTypes(RegistryKey<Biome> biome) {
		return Collections.unmodifiableSet(TYPES.getOrDefault(biome, Collections.emptySet()));
	}
}
