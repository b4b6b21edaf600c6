/*
 * Draws the seed merchant entity on the client using the player body model and a single skin
 * texture. On client setup the static register method, subscribed on the mod event bus, binds the
 * seed merchant entity type to this renderer's constructor, which the rendering system calls with
 * its manager.
 */
package net.mcreator.iceeramen.client.render.market;

import net.mcreator.iceeramen.systems.market.SeedMarketContent;
import net.mcreator.iceeramen.systems.market.SeedMerchantEntity;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SeedMerchantRenderer extends MobRenderer<SeedMerchantEntity, PlayerModel<SeedMerchantEntity>> {
	public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entity/seed_merchant.png");

	public SeedMerchantRenderer(EntityRendererManager manager) {
		// Model size 0 with wide arms; 0.5 is the shadow radius.
		super(manager, new PlayerModel<>(0.0F, false), 0.5F);
	}

	@SubscribeEvent
	public static void register(FMLClientSetupEvent event) {
		RenderingRegistry.registerEntityRenderingHandler(SeedMarketContent.SEED_MERCHANT,
				SeedMerchantRenderer::new);
	}

	@Override
	public ResourceLocation func_110775_a(SeedMerchantEntity merchant) {
		return TEXTURE;
	}
}
