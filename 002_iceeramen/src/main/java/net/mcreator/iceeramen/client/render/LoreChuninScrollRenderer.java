/*
 * Renders the scroll entity as a floating, slowly spinning item: a signed scroll when the entity
 * reports heaven, otherwise the protected variant. The item is drawn with the ground transform
 * inside a pushed pose, and the base renderer runs after that pose is popped. The nested class
 * registers this renderer for the entity type on the client during model registration.
 */
package net.mcreator.iceeramen.client.render;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.exams.LoreChuninScrollElement;
import net.mcreator.iceeramen.systems.exams.LoreChuninScrollEntity;
import net.mcreator.iceeramen.systems.items.ShinobiKeepsakeItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
public final class LoreChuninScrollRenderer extends EntityRenderer<LoreChuninScrollEntity> {
    public LoreChuninScrollRenderer(EntityRendererManager manager) {
        super(manager);
        // No shadow is drawn under the scroll.
        this.field_76989_e = 0.0F;
    }

    @Override
    public void func_225623_a_(LoreChuninScrollEntity scroll, float yaw, float partialTicks, MatrixStack stack,
            IRenderTypeBuffer buffer, int light) {
        Item item = scroll.isHeaven() ? ShinobiKeepsakeItems.SIGNED_SHINOBI_SCROLL
                : ShinobiKeepsakeItems.PROTECTED_SIGNED_SHINOBI_SCROLL;
        // When the chosen item field is null no item is drawn, but the base render below still
        // runs.
        if (item != null) {
            // Tick count plus partial tick, so the bob and the spin move smoothly between ticks.
            float age = scroll.field_70173_aa + partialTicks;
            stack.func_227860_a_();
            // Bobs between 0.34 - 0.045 = 0.295 and 0.34 + 0.045 = 0.385 blocks above the entity.
            stack.func_227861_a_(0.0D, 0.34D + MathHelper.func_76126_a(age * 0.12F) * 0.045D, 0.0D);
            // Turns against the entity yaw and adds 0.75 degrees per tick, one full turn every 480
            // ticks.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - yaw + age * 0.75F));
            stack.func_227862_a_(1.05F, 1.05F, 1.05F);
            Minecraft.func_71410_x().func_175599_af().func_229110_a_(new ItemStack(item),
                    ItemCameraTransforms.TransformType.GROUND, light, OverlayTexture.field_229196_a_, stack, buffer);
            stack.func_227865_b_();
        }
        // Runs after the pop, so the base renderer's work happens in the untransformed pose.
        super.func_225623_a_(scroll, yaw, partialTicks, stack, buffer, light);
    }

    /**
     * Item models draw from the block atlas, so that atlas serves as the entity texture.
     */
    @Override public ResourceLocation func_110775_a(LoreChuninScrollEntity scroll) { return AtlasTexture.field_110575_b; }

    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(modid = "iceeramen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void registerRenderer(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(LoreChuninScrollElement.TYPE, LoreChuninScrollRenderer::new);
        }
    }
}
