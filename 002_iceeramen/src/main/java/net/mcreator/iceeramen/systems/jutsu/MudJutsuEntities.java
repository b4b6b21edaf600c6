/*
 * Registers the Bedrock Coffin and Mudslide projectile entity types with the mod's element list.
 * On the client only, it also puts their renderers' model handlers on the mod event bus.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.BedrockCoffinRenderer;
import net.mcreator.iceeramen.entity.renderer.MudslideRenderer;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class MudJutsuEntities extends IceeramenModElements.ModElement {
	public MudJutsuEntities(IceeramenModElements instance) {
		super(instance, 988);
		// DistExecutor runs the renderer registration only on the client, so a dedicated server
		// never touches the renderer classes.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> MudJutsuEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new BedrockCoffinRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new MudslideRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// The suppliers defer reading the entity type fields until the element list is consumed.
		elements.entities.add((Supplier<EntityType<?>>) () -> MudJutsuProjectiles.BEDROCK_COFFIN);
		elements.entities.add((Supplier<EntityType<?>>) () -> MudJutsuProjectiles.MUDSLIDE);
	}
}
