/*
 * Registers raid boss content with the mod element system. Each registry entry contributes an
 * entity type and a spawn egg, each companion contributes an entity type, and one shared bomb
 * entity is added. Construction wires the attribute handler onto the mod event bus and registers
 * the server config. Common setup then lets dispensers spawn bosses from eggs, and client setup
 * hands rendering to a client-side class.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.block.DispenserBlock;
import net.minecraft.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.dispenser.IBlockSource;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Direction;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ObjectHolder;

/** Registers raid boss entities, their spawn eggs and dispenser behavior, companions and the raid bomb. */
@IceeramenModElements.ModElement.Tag
public final class TailedBeastRaidContent extends IceeramenModElements.ModElement {
	/**
	 * Each constant is the EntityType held by its registry entry, so the types registered from
	 * entry.type below are these same objects.
	 */
	public static final EntityType<TailedBeastRaidEntity> SHUKAKU_BOSS = TailedBeastRaidRegistry.require("shukaku_boss").type;
	public static final EntityType<TailedBeastRaidEntity> MATATABI_BOSS = TailedBeastRaidRegistry.require("matatabi_boss").type;
	public static final EntityType<TailedBeastRaidEntity> ISOBU_BOSS = TailedBeastRaidRegistry.require("isobu_boss").type;
	public static final EntityType<TailedBeastRaidEntity> SON_GOKU_BOSS = TailedBeastRaidRegistry.require("son_goku_boss").type;
	public static final EntityType<TailedBeastRaidEntity> KOKUO_BOSS = TailedBeastRaidRegistry.require("kokuo_boss").type;
	public static final EntityType<TailedBeastRaidEntity> SAIKEN_BOSS = TailedBeastRaidRegistry.require("saiken_boss").type;
	public static final EntityType<TailedBeastRaidEntity> CHOMEI_BOSS = TailedBeastRaidRegistry.require("chomei_boss").type;
	public static final EntityType<TailedBeastRaidEntity> GYUKI_BOSS = TailedBeastRaidRegistry.require("gyuki_boss").type;
	public static final EntityType<TailedBeastRaidEntity> KURAMA_RAID_BOSS = TailedBeastRaidRegistry.require("kurama_raid_boss").type;
	/**
	 * The bomb is a 1×1 misc entity, tracked up to 192 blocks away and synced every tick with
	 * velocity updates; the custom client factory builds it from spawn packets.
	 */
	public static final EntityType<TailedBeastRaidBombEntity> BOMB =
			EntityType.Builder.<TailedBeastRaidBombEntity>func_220322_a(TailedBeastRaidBombEntity::new, EntityClassification.MISC)
					.setCustomClientFactory(TailedBeastRaidBombEntity::new).func_200706_c().func_220321_a(1.0F, 1.0F).setTrackingRange(192)
					.setUpdateInterval(1).setShouldReceiveVelocityUpdates(true).func_206830_a("tailed_beast_raid_bomb");

	/**
	 * Forge's object holder fills this in once the egg item registered in initElements exists; it
	 * is null until then.
	 */
	@ObjectHolder("iceeramen:shukaku_boss_spawn_egg") public static final Item SHUKAKU_SPAWN_EGG = null;

	static {
		// The builder's id only names the type; Forge still needs a registry name before the type
		// can enter the entity registry.
		BOMB.setRegistryName("iceeramen", "tailed_beast_raid_bomb");
	}

	public TailedBeastRaidContent(IceeramenModElements elements) {
		super(elements, 12370);
		FMLJavaModLoadingContext.get().getModEventBus().register(new AttributeRegistration());
		// As a server-type config, its values come from a per-world config file.
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TailedBeastRaidConfig.SPEC, "iceeramen-tailed-beast-raids.toml");
	}

	@Override public void initElements() {
		for (TailedBeastRaidRegistry.Entry entry : TailedBeastRaidRegistry.entries()) {
			// Suppliers defer reading the type until the element system registers entities.
			elements.entities.add((Supplier<EntityType<?>>) () -> entry.type);
			// Egg items are also built lazily, and each carries its registry entry so it knows
			// which boss to spawn.
			elements.items.add((Supplier<Item>) () -> new TailedBeastRaidSpawnEggItem(entry, new Item.Properties()
					.func_200916_a(ItemGroup.field_78026_f)).setRegistryName(entry.eggId));
		}
		for (TailedBeastCompanionRegistry.Entry companion : TailedBeastCompanionRegistry.entries())
			elements.entities.add((Supplier<EntityType<?>>) () -> companion.type);
		elements.entities.add((Supplier<EntityType<?>>) () -> BOMB);
	}

	@Override public void init(FMLCommonSetupEvent event) {
		// Dispenser behavior registration is queued onto the main thread, because common setup
		// runs in parallel across mods.
		event.enqueueWork(() -> {
			for (TailedBeastRaidRegistry.Entry entry : TailedBeastRaidRegistry.entries()) {
				// Looks up the egg by the same id used to register it in initElements.
				DispenserBlock.func_199774_a((IItemProvider) ForgeRegistries.ITEMS.getValue(entry.eggId), new DefaultDispenseItemBehavior() {
					@Override protected ItemStack func_82487_b(IBlockSource source, ItemStack stack) {
						Direction facing = source.func_189992_e().func_177229_b(DispenserBlock.field_176441_a);
						// The boss spawns at the center of the block two steps in front of the
						// dispenser, facing along the dispenser's horizontal direction, with no
						// player passed.
						Vector3d origin = Vector3d.func_237489_a_(source.func_180699_d().func_177967_a(facing, 2));
						if (TailedBeastRaidSpawnEggItem.spawn(entry.type, source.func_197524_h(), origin
								, facing.func_185119_l(), null))
							stack.func_190918_g(1);
						return stack;
					}
				});
			}
		});
	}

	@Override public void clientLoad(FMLClientSetupEvent event) {
		// The renderer class is named as a string and invoked through ClientOnlyExecutor instead
		// of being referenced directly.
		ClientOnlyExecutor.run("net.mcreator.iceeramen.client.render.tailedbeast.TailedBeastRaidRendering", "register");
	}

	private static final class AttributeRegistration {
		/**
		 * Bosses and companions receive identical base attribute values. Forge needs an attribute
		 * map for every living entity type before it can create one.
		 */
		@SubscribeEvent public void attributes(EntityAttributeCreationEvent event) {
			for (TailedBeastRaidRegistry.Entry entry : TailedBeastRaidRegistry.entries())
				event.put(entry.type, MobEntity.func_233666_p_()
						.func_233815_a_(Attributes.field_233818_a_, 1024.0).func_233815_a_(Attributes.field_233821_d_, 0.42)
						.func_233815_a_(Attributes.field_233819_b_, 128.0).func_233815_a_(Attributes.field_233820_c_, 1.0)
						.func_233815_a_(Attributes.field_233823_f_, 140.0).func_233813_a_());
			for (TailedBeastCompanionRegistry.Entry companion : TailedBeastCompanionRegistry.entries())
				event.put(companion.type, MobEntity.func_233666_p_()
						.func_233815_a_(Attributes.field_233818_a_, 1024.0).func_233815_a_(Attributes.field_233821_d_, 0.42)
						.func_233815_a_(Attributes.field_233819_b_, 128.0).func_233815_a_(Attributes.field_233820_c_, 1.0)
						.func_233815_a_(Attributes.field_233823_f_, 140.0).func_233813_a_());
		}
	}
}
