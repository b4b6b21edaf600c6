// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.registry.Registry, only the members the mod calls.
package net.minecraft.util.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.entity.EntityType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** Values by location and by number (their order of registration). */
public abstract class Registry<T> {
	public static final RegistryKey<Registry<World>> field_239699_ae_ = RegistryKey.func_240904_a_(new ResourceLocation("dimension"));
	public static final RegistryKey<Registry<Biome>> field_239720_u_ = RegistryKey.func_240904_a_(new ResourceLocation("worldgen/biome"));
	/**
	 * Unknown values or ids give null here; Minecraft's entity-type registry falls back to its
	 * default entry.
	 */
	public static final Registry<EntityType<?>> field_212629_r = new ForgeBacked<>(() -> ForgeRegistries.ENTITIES);
	public static final Registry<ParticleType<?>> field_212632_u = new ForgeBacked<>(() -> ForgeRegistries.PARTICLE_TYPES);

	@Nullable public abstract ResourceLocation func_177774_c(T value);
	@Nullable public abstract T func_148745_a(int id);

	/** A view of a Forge registry. */
	static final class ForgeBacked<T> extends Registry<T> {
		private final Supplier<IForgeRegistry<T>> registry;
		ForgeBacked(Supplier<IForgeRegistry<T>> registry) { this.registry = registry; }
		@Override public ResourceLocation func_177774_c(T value) { return registry.get().getKey(value); }
		/**
		 * Numbers values by their place in getValues(), not by the ids Forge assigns.
		 */
		@Override public T func_148745_a(int id) {
			List<T> values = new ArrayList<>(registry.get().getValues());
			return id >= 0 && id < values.size() ? values.get(id) : null;
		}
	}
}
