// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.EntityType (with Forge's builder additions), only the members the mod calls.
package net.minecraft.entity;

import java.util.function.BiFunction;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class EntityType<T extends Entity> extends ForgeRegistryEntry<EntityType<?>> {
	public static final EntityType<?> field_200729_aH = new EntityType<>(null, EntityClassification.MISC, EntitySize.func_220314_b(0.6F, 1.8F), "player");
	public static final EntityType<net.minecraft.entity.passive.BatEntity> field_200791_e = new EntityType<>(net.minecraft.entity.passive.BatEntity::new, EntityClassification.AMBIENT, EntitySize.func_220314_b(0.5F, 0.9F), "bat");
	public static final EntityType<net.minecraft.entity.passive.CatEntity> field_220360_g = new EntityType<>(net.minecraft.entity.passive.CatEntity::new, EntityClassification.CREATURE, EntitySize.func_220314_b(0.6F, 0.7F), "cat");
	/**
	 * Built with no factory, so func_200721_a gives null, and sized 0.6 by 1.95; the game makes an
	 * armor stand here, sized 0.5 by 1.975.
	 */
	public static final EntityType<?> field_200725_aD = new EntityType<>(null, EntityClassification.MISC, EntitySize.func_220314_b(0.6F, 1.95F), "armor_stand");

	/** The type parameter is raw: the mod's factories are constructors taking EntityType<? extends X>, referenced where T is not yet inferred. */
	public interface IFactory<T extends Entity> extends TypedFactory<T> {
		@SuppressWarnings("rawtypes") T create(EntityType type, World world);
	}

	/** The host's own form of the factory, for explicitly typed lambdas; IFactory, its subtype, stays the pick for method references. */
	public interface TypedFactory<T extends Entity> {
		T create(EntityType<T> type, World world);
	}

	private final IFactory<T> factory;
	private final EntityClassification classification;
	private final EntitySize size;
	private final String id;
	private BiFunction<FMLPlayMessages.SpawnEntity, World, T> customClientFactory;
	private boolean immuneToFire, summonable = true, serializable = true;

	public EntityType(IFactory<T> factory, EntityClassification classification, EntitySize size, String id) {
		this.factory = factory; this.classification = classification; this.size = size; this.id = id;
	}

	public T func_200721_a(World world) { return factory == null ? null : factory.create(this, world); }
	public EntitySize func_220334_j() { return size; }
	public float func_220333_h() { return size.field_220315_a; }
	public float func_220344_i() { return size.field_220316_b; }
	public String func_210760_d() { net.minecraft.util.ResourceLocation rl = getRegistryName(); return rl == null ? "entity.minecraft." + id : "entity." + rl.func_110624_b() + "." + rl.func_110623_a(); }
	@Override public String toString() { return id; }

	public static class Builder<T extends Entity> {
		private final IFactory<T> factory;
		private final EntityClassification classification;
		private EntitySize size = EntitySize.func_220314_b(0.6F, 1.8F);
		private BiFunction<FMLPlayMessages.SpawnEntity, World, T> customClientFactory;
		private boolean immuneToFire, summonable = true, serializable = true, velocityUpdates = true;
		private int trackingRange = 5, updateInterval = 3;

		private Builder(IFactory<T> factory, EntityClassification classification) { this.factory = factory; this.classification = classification; }
		public static <T extends Entity> Builder<T> func_220322_a(IFactory<T> factory, EntityClassification classification) { return new Builder<>(factory, classification); }
		@SuppressWarnings("unchecked") public static <T extends Entity> Builder<T> func_220322_a(TypedFactory<T> factory, EntityClassification classification) { return new Builder<>((type, world) -> factory.create((EntityType<T>) type, world), classification); }
		public Builder<T> func_220321_a(float width, float height) { this.size = EntitySize.func_220314_b(width, height); return this; }
		public Builder<T> func_200706_c() { this.immuneToFire = true; return this; }
		public Builder<T> func_220320_c() { this.summonable = false; return this; }
		public Builder<T> func_200705_b() { this.serializable = false; return this; }
		public Builder<T> setCustomClientFactory(BiFunction<FMLPlayMessages.SpawnEntity, World, T> factory) { this.customClientFactory = factory; return this; }
		public Builder<T> setTrackingRange(int range) { this.trackingRange = range; return this; }
		public Builder<T> setUpdateInterval(int interval) { this.updateInterval = interval; return this; }
		public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { this.velocityUpdates = value; return this; }
		/**
		 * Tracking range, update interval and the velocity-update flag never reach the built type;
		 * the game's EntityType keeps them for Forge's entity tracking.
		 */
		public EntityType<T> func_206830_a(String id) {
			EntityType<T> type = new EntityType<>(factory, classification, size, id);
			type.customClientFactory = customClientFactory;
			type.immuneToFire = immuneToFire;
			type.summonable = summonable;
			type.serializable = serializable;
			return type;
		}
	}
}
