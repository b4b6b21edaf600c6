/*
 * Registers the story set piece as a miscellaneous 1×1 entity type named story_set_piece and adds
 * it to the mod's element list; on the client it also registers the set-piece renderer's model
 * handler.
 */
package net.mcreator.iceeramen.systems.story.setpieces;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.StorySetPieceRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class StorySetPieceEntities extends IceeramenModElements.ModElement {

	/**
	 * Tracking range 96 with update interval 10 differs from the beast's 12 and 2; velocity
	 * updates are off, as for the beast.
	 */
	public static final EntityType<StorySetPieceEntity> SET_PIECE = (EntityType<StorySetPieceEntity>) EntityType.Builder
			.func_220322_a(StorySetPieceEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(StorySetPieceEntity::new)
			.func_200706_c()
			.func_220321_a(1.0F, 1.0F).func_206830_a("story_set_piece")
			.setRegistryName("story_set_piece");

	public StorySetPieceEntities(IceeramenModElements instance) {
		super(instance, 2622);
		// The nested supplier runs only on the client, so the server never runs the renderer
		// handler registration.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get()
				.getModEventBus().register(new StorySetPieceRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The supplier hands the static SET_PIECE type to the element list.
		elements.entities.add(() -> SET_PIECE);
	}
}
