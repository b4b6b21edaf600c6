/*
 * Registers nineteen weapon projectile entity types with the mod's element list and, on the
 * physical client only, a renderer handler for each of them. The constructor queues the client
 * renderer registration. initElements adds suppliers for the entity types, taken from the weapon
 * systems classes and from projectile holder classes in this package. Both lists cover the same
 * projectiles, so adding a projectile means adding it in both places.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ChakraRodProjectileRenderer;
import net.mcreator.iceeramen.entity.renderer.InfiniteKunaiRenderer;
import net.mcreator.iceeramen.entity.renderer.InfiniteShurikenRenderer;
import net.mcreator.iceeramen.entity.renderer.KibaBladeProjectileRenderer;
import net.mcreator.iceeramen.entity.renderer.KunaiRenderer;
import net.mcreator.iceeramen.entity.renderer.MultiChainRenderer;
import net.mcreator.iceeramen.entity.renderer.NightGuyRenderer;
import net.mcreator.iceeramen.entity.renderer.NuibariRangeRenderer;
import net.mcreator.iceeramen.entity.renderer.RendingSlashRenderer;
import net.mcreator.iceeramen.entity.renderer.ShurikenRenderer;
import net.mcreator.iceeramen.entity.renderer.SilverWheelReincarnationExplosionRenderer;
import net.mcreator.iceeramen.entity.renderer.WaningCrescent2Renderer;
import net.mcreator.iceeramen.entity.renderer.WaningCrescent3Renderer;
import net.mcreator.iceeramen.entity.renderer.WaningCrescentRenderer;
import net.mcreator.iceeramen.entity.renderer.WaningGibbousRenderer;
import net.mcreator.iceeramen.entity.renderer.WaxingCrescent2Renderer;
import net.mcreator.iceeramen.entity.renderer.WaxingCrescent3Renderer;
import net.mcreator.iceeramen.entity.renderer.WaxingCrescentRenderer;
import net.mcreator.iceeramen.entity.renderer.WaxingGibbousRenderer;
import net.mcreator.iceeramen.systems.weapons.ChakraRodProjectileEntity;
import net.mcreator.iceeramen.systems.weapons.MoonWeaponProjectiles;
import net.mcreator.iceeramen.systems.weapons.ThrownWeaponProjectiles;
import net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the weapon projectile entities and, on the client, their renderers.
 */
@IceeramenModElements.ModElement.Tag
public class WeaponProjectileEntities extends IceeramenModElements.ModElement {
	public WeaponProjectileEntities(IceeramenModElements instance) {
		super(instance, 2508);
		// The nested lambda keeps the renderer classes from being referenced unless the code runs
		// on the client, since a dedicated server has no rendering classes to load.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Each call subscribes a fresh handler instance to the mod event bus; this runs once per
	 * construction, so constructing the element twice would register every handler twice.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new KunaiRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ShurikenRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new InfiniteKunaiRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new InfiniteShurikenRenderer.ModelRegisterHandler());
		// The order here does not follow initElements exactly: the Kiba blade renderer comes
		// before the chakra rod one, the reverse of the entity list.
		FMLJavaModLoadingContext.get().getModEventBus().register(new KibaBladeProjectileRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new ChakraRodProjectileRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new NuibariRangeRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new MultiChainRenderer.ModelRegisterHandler());
		// The eight moon-phase renderers follow in the same order as their entity types in
		// initElements.
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaxingCrescentRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaxingCrescent2Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaxingCrescent3Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaningCrescentRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaningCrescent2Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaningCrescent3Renderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaxingGibbousRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new WaningGibbousRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new NightGuyRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new RendingSlashRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new SilverWheelReincarnationExplosionRenderer.ModelRegisterHandler());
	}

	/**
	 * Each entry is a supplier, so the static entity type fields are read only when the element
	 * list is consumed, not when this method runs.
	 */
	@Override
	public void initElements() {
		// The four thrown weapons come first, then the chakra rod and the three weapon ability
		// projectiles.
		elements.entities.add(() -> ThrownWeaponProjectiles.KUNAI);
		elements.entities.add(() -> ThrownWeaponProjectiles.SHURIKEN);
		elements.entities.add(() -> ThrownWeaponProjectiles.INFINITE_KUNAI);
		elements.entities.add(() -> ThrownWeaponProjectiles.INFINITE_SHURIKEN);
		elements.entities.add(() -> ChakraRodProjectileEntity.TYPE);
		elements.entities.add(() -> WeaponAbilityProjectiles.KIBA_BLADE_PROJECTILE);
		elements.entities.add(() -> WeaponAbilityProjectiles.NUIBARI_RANGE);
		elements.entities.add(() -> WeaponAbilityProjectiles.MULTI_CHAIN);
		elements.entities.add(() -> MoonWeaponProjectiles.WAXING_CRESCENT);
		elements.entities.add(() -> MoonWeaponProjectiles.WAXING_CRESCENT_2);
		elements.entities.add(() -> MoonWeaponProjectiles.WAXING_CRESCENT_3);
		elements.entities.add(() -> MoonWeaponProjectiles.WANING_CRESCENT);
		elements.entities.add(() -> MoonWeaponProjectiles.WANING_CRESCENT_2);
		elements.entities.add(() -> MoonWeaponProjectiles.WANING_CRESCENT_3);
		elements.entities.add(() -> MoonWeaponProjectiles.WAXING_GIBBOUS);
		elements.entities.add(() -> MoonWeaponProjectiles.WANING_GIBBOUS);
		// These three holder classes sit in this package, so unlike the weapon entries above they
		// need no import.
		elements.entities.add(() -> NightGuyProjectiles.NIGHT_GUY);
		elements.entities.add(() -> RendingSlashProjectiles.RENDING_SLASH);
		// Nineteen suppliers in total, one for each renderer handler registered in
		// registerClientRenderers.
		elements.entities.add(() -> SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION);
	}
}
