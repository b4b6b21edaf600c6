// Stand-in for the Epic Fight mod (host, not rebuilt): its mod class, yesman.epicfight.main.EpicFightMod, constructed when
// the start declares Epic Fight loaded (--mods epicfight). It does the part of Epic Fight that the mod's integrations
// meet: its entity capability and the patch it attaches to each entity (a player's; the one the provider a mod maps
// to the entity's type in EntityPatchRegistryEvent, posted at common setup, makes; a CustomMobPatch for a mob whose
// type a data pack's epicfight_mobpatch/<path>.json names, the file's contents unread), its attributes and its skill
// book item. Patches play and compute nothing beyond what their stand-ins hold.
package yesman.epicfight.main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.entity.ai.attribute.EpicFightAttributes;

@Mod("epicfight")
public class EpicFightMod {
	private static final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> PATCH_PROVIDERS = new HashMap<>();
	private static final Set<ResourceLocation> DATA_MOB_PATCHES = new HashSet<>();

	public EpicFightMod() {
		EpicFightCapabilities.CAPABILITY_ENTITY = new Capability<>(EntityPatch.class.getName());
		FMLJavaModLoadingContext.get().getModEventBus().register(ModBusEvents.class);
		MinecraftForge.EVENT_BUS.register(GameBusEvents.class);
	}

	/** The patch Epic Fight gives the entity, bound to it; null for an entity it leaves alone. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static EntityPatch<?> patchOf(Entity entity) {
		Function<Entity, Supplier<EntityPatch<?>>> provider = PATCH_PROVIDERS.get(entity.func_200600_R());
		EntityPatch patch = provider != null ? provider.apply(entity).get()
				: entity instanceof ServerPlayerEntity ? new ServerPlayerPatch()
				: entity instanceof ClientPlayerEntity ? new LocalPlayerPatch()
				: entity instanceof MobEntity && DATA_MOB_PATCHES.contains(entity.func_200600_R().getRegistryName()) ? new CustomMobPatch<>()
				: null;
		if (patch != null)
			patch.onConstructed(entity);
		return patch;
	}

	public static final class ModBusEvents {
		@SubscribeEvent
		public static void registerAttributes(RegistryEvent.Register<Attribute> event) {
			EpicFightAttributes.register(event.getRegistry());
		}

		@SubscribeEvent
		public static void registerItems(RegistryEvent.Register<Item> event) {
			event.getRegistry().register(new Item(new Item.Properties()).setRegistryName("epicfight", "skillbook"));
		}

		/** The mods map their entity types to patch providers. */
		@SubscribeEvent
		public static void commonSetup(FMLCommonSetupEvent event) {
			ModLoader.get().postEvent(new EntityPatchRegistryEvent(PATCH_PROVIDERS));
		}
	}

	public static final class GameBusEvents {
		@SubscribeEvent
		public static void attachPatch(AttachCapabilitiesEvent<Entity> event) {
			EntityPatch<?> patch = patchOf(event.getObject());
			if (patch == null)
				return;
			LazyOptional<EntityPatch<?>> held = LazyOptional.of(() -> patch);
			event.addCapability(new ResourceLocation("epicfight", "entity_cap"), new ICapabilityProvider() {
				@Override
				@SuppressWarnings({"unchecked", "rawtypes"})
				public <T> LazyOptional<T> getCapability(Capability<T> cap, net.minecraft.util.Direction side) {
					return ((Capability) EpicFightCapabilities.CAPABILITY_ENTITY).orEmpty(cap, held);
				}
			});
		}

		/** Epic Fight's data-pack mob patches: the entity types their files name. */
		@SubscribeEvent
		public static void addReloadListener(AddReloadListenerEvent event) {
			event.addListener(new JsonReloadListener(new Gson(), "epicfight_mobpatch") {
				@Override
				protected void apply(Map<ResourceLocation, JsonElement> files, IResourceManager manager, IProfiler profiler) {
					DATA_MOB_PATCHES.clear();
					DATA_MOB_PATCHES.addAll(files.keySet());
				}
			});
		}
	}
}
