/*
 * Builds the entity types for the Sai jutsu entities and registers them with the mod's element
 * list. Their renderer handlers are registered on the mod event bus only on the client. Each type
 * built here is MISC, skips velocity updates, and uses a custom client factory, so clients
 * construct it from the Forge spawn message.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.InkShotRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiInkFlushRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public final class SaiJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Small 0.2-block box, tracked within 96 blocks, with updates sent every 2 ticks.
	 */
	public static final EntityType<SaiScrollCastEntity> SCROLL_CAST =
			(EntityType<SaiScrollCastEntity>) (Object) EntityType.Builder
					.func_220322_a(SaiScrollCastEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96)
					.setUpdateInterval(2)
					.setCustomClientFactory(SaiScrollCastEntity::new)
					.func_220321_a(0.2f, 0.2f)
					.func_206830_a("sai_scroll_cast")
					.setRegistryName("sai_scroll_cast");

	/**
	 * Uses a full 1-by-1 box, unlike the other types here.
	 */
	public static final EntityType<SaiInkLionProjectile> INK_LION =
			(EntityType<SaiInkLionProjectile>) (Object) EntityType.Builder
					.func_220322_a(SaiInkLionProjectile::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96)
					.setUpdateInterval(2)
					.setCustomClientFactory(SaiInkLionProjectile::new)
					.func_220321_a(1f, 1f)
					.func_206830_a("sai_ink_lion")
					.setRegistryName("sai_ink_lion");

	/**
	 * Sends updates every 3 ticks.
	 */
	public static final EntityType<SaiInkFlushEntity> INK_FLUSH =
			(EntityType<SaiInkFlushEntity>) (Object) EntityType.Builder
					.func_220322_a(SaiInkFlushEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96)
					.setUpdateInterval(3)
					.setCustomClientFactory(SaiInkFlushEntity::new)
					.func_220321_a(0.2f, 0.2f)
					.func_206830_a("sai_ink_flush")
					.setRegistryName("sai_ink_flush");

	/**
	 * Tiles send updates only every 10 ticks; they hold still, and their state travels through the
	 * synced snapshot rather than movement packets.
	 */
	public static final EntityType<SaiInkFlushTileEntity> INK_FLUSH_TILE =
			(EntityType<SaiInkFlushTileEntity>) (Object) EntityType.Builder
					.func_220322_a(SaiInkFlushTileEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(96)
					.setUpdateInterval(10)
					.setCustomClientFactory(SaiInkFlushTileEntity::new)
					.func_220321_a(0.2f, 0.2f)
					.func_206830_a("sai_ink_flush_tile")
					.setRegistryName("sai_ink_flush_tile");

	public SaiJutsuEntities(IceeramenModElements elements) {
		super(elements, 2425);
		// DistExecutor runs these only on the client, and the nested supplier keeps renderer
		// classes from loading on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				FMLJavaModLoadingContext.get().getModEventBus().register(
						new SaiJutsuEntityRenderer.ModelRegisterHandler()
				)
		);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				FMLJavaModLoadingContext.get().getModEventBus().register(
						new SaiInkFlushRenderer.ModelRegisterHandler()
				)
		);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				FMLJavaModLoadingContext.get().getModEventBus().register(
						new InkShotRenderer.ModelRegisterHandler()
				)
		);
	}

	@Override
	public void initElements() {
		// Suppliers defer reading the fields until the element system asks for them; the last one
		// comes from InkShotProjectiles, not this class.
		elements.entities.add((Supplier<EntityType<?>>) () -> SCROLL_CAST);
		elements.entities.add((Supplier<EntityType<?>>) () -> INK_LION);
		elements.entities.add((Supplier<EntityType<?>>) () -> INK_FLUSH);
		elements.entities.add((Supplier<EntityType<?>>) () -> INK_FLUSH_TILE);
		elements.entities.add((Supplier<EntityType<?>>) () -> InkShotProjectiles.INK_SHOT);
	}
}
