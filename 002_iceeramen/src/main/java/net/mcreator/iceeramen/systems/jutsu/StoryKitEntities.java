/*
 * Mod element that registers the story kit entity types and, on the client only, their renderer
 * handlers. The constructor routes client registration through DistExecutor. initElements adds one
 * supplier per entity type to the shared entity list, so each static type field is read only when
 * that list is consumed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.DaruiBlackPantherRenderer;
import net.mcreator.iceeramen.entity.renderer.DaruiLaserCircusRenderer;
import net.mcreator.iceeramen.entity.renderer.KiriWaterWhipRenderer;
import net.mcreator.iceeramen.entity.renderer.KitsuchiSandwichRenderer;
import net.mcreator.iceeramen.entity.renderer.QuickBeheadingDanceRenderer;
import net.mcreator.iceeramen.entity.renderer.RaikageLariatRenderer;
import net.mcreator.iceeramen.entity.renderer.RevolvingHeavenRenderer;
import net.mcreator.iceeramen.entity.renderer.SandCoffinRenderer;
import net.mcreator.iceeramen.entity.renderer.StoryKitPoseRenderer;
import net.mcreator.iceeramen.entity.renderer.StoryKitSlashRenderer;
import net.mcreator.iceeramen.entity.renderer.YugitoMouseHairballRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class StoryKitEntities extends IceeramenModElements.ModElement {
	public StoryKitEntities(IceeramenModElements instance) {
		super(instance, 2640);
		// The nested lambda form lets DistExecutor keep the client-only renderer classes from
		// loading on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		// A new handler instance from each renderer class is registered on the mod event bus, so
		// it receives that bus's events rather than game events.
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new YugitoMouseHairballRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new StoryKitSlashRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new StoryKitPoseRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new RaikageLariatRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KitsuchiSandwichRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KiriWaterWhipRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new DaruiBlackPantherRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new DaruiLaserCircusRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new RevolvingHeavenRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new QuickBeheadingDanceRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new SandCoffinRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers are added rather than the types themselves, so each field is read only when
		// the list is consumed. DaruiBlackPanther and QuickBeheadingDance each contribute two
		// types.
		this.elements.entities.add(() -> YugitoMouseHairball.HAIRBALL);
		this.elements.entities.add(() -> StoryKitSlash.SLASH);
		this.elements.entities.add(() -> StoryKitPose.POSE);
		this.elements.entities.add(() -> RaikageLariatVfx.LARIAT_VFX);
		this.elements.entities.add(() -> KitsuchiSandwich.SANDWICH);
		this.elements.entities.add(() -> KiriWaterWhip.WHIP);
		this.elements.entities.add(() -> DaruiBlackPanther.PANTHER);
		this.elements.entities.add(() -> DaruiBlackPanther.SHOCK);
		this.elements.entities.add(() -> DaruiLaserCircus.CIRCUS);
		this.elements.entities.add(() -> RevolvingHeavenDome.DOME);
		this.elements.entities.add(() -> QuickBeheadingDance.LANE);
		this.elements.entities.add(() -> QuickBeheadingDance.KAMATARI);
		this.elements.entities.add(() -> GaaraSandCoffin.SAND_COFFIN);
	}
}
