/*
 * Registers the story beast as a miscellaneous 1×1 entity type named story_beast and adds it to
 * the mod's element list; on the client it also registers the beast renderer's model handler.
 */
package net.mcreator.iceeramen.systems.story.setpieces;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.StoryBeastRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class StoryBeastEntities extends IceeramenModElements.ModElement {

	/**
	 * StoryBeastEntity's packet constructor ignores the packet and builds through this field, and
	 * the client's readSpawnData then fills in tails, yaw and age.
	 */
	public static final EntityType<StoryBeastEntity> BEAST = (EntityType<StoryBeastEntity>) EntityType.Builder
			.func_220322_a(StoryBeastEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(12).setUpdateInterval(2)
			.setCustomClientFactory(StoryBeastEntity::new)
			.func_200706_c()
			.func_220321_a(1.0F, 1.0F).func_206830_a("story_beast").setRegistryName("story_beast");

	public StoryBeastEntities(IceeramenModElements instance) {
		super(instance, 2622);
		// The nested supplier runs only on the client, so the server never runs the renderer
		// handler registration.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new StoryBeastRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The supplier hands over the same static BEAST instance that the spawn-packet constructor
		// uses.
		elements.entities.add(() -> BEAST);
	}
}
