/*
 * Draws the White Snake summon as one unanimated geo model, shaped each frame by options built
 * from the entity's interpolated pose. A registration handler binds this renderer's constructor to
 * the entity type when models are registered. Each frame the renderer fetches the shared rig. If
 * the rig or the pose is missing it draws nothing. Otherwise it turns, scales, aligns and flips
 * the stack, then hands the cached model asset to the shared geo renderer. The parent render runs
 * afterwards in every case.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeEntities;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeEntity;
import net.mcreator.iceeramen.systems.jutsu.WhiteSnakeRig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Static geo-model render for the White Snake summon. */
@OnlyIn(Dist.CLIENT)
public final class WhiteSnakeRenderer extends EntityRenderer<WhiteSnakeEntity> {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "iceeramen", "textures/entities/white_snake.png");
    public static final ResourceLocation GEOMETRY = new ResourceLocation(
            "iceeramen", "geo/white_snake.geo.json");
    /**
     * Filled lazily by asset(); volatile so that once a reference is stored, renders on any thread
     * read it rather than a stale null.
     */
    private static volatile GeoModelAsset asset;

    public WhiteSnakeRenderer(EntityRendererManager manager) {
        super(manager);
        // No shadow under the model.
        field_76989_e = 0.0F;
    }

    /** Explicit renderer registration. */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    WhiteSnakeEntities.WHITE_SNAKE, WhiteSnakeRenderer::new);
        }
    }

    @Override
    public ResourceLocation func_110775_a(WhiteSnakeEntity snake) {
        return TEXTURE;
    }

    /**
     * Builds the static model on first use from the given rig's geometry id and returns that same
     * asset afterwards, so a later rig with a different id does not change what is drawn.
     */
    private static GeoModelAsset asset(WhiteSnakeRig.Model rig) {
        GeoModelAsset current = asset;
        if (current == null) {
            current = GeoModelAsset.staticModel(GEOMETRY, rig.geometryId);
            asset = current;
        }
        return current;
    }

    @Override
    public void func_225623_a_(WhiteSnakeEntity snake, float yaw, float partial,
                               MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        WhiteSnakeRig.Model rig = WhiteSnakeRig.model();
        // A null rig short-circuits to a null pose, so the snake is never sampled and the whole
        // draw block below is skipped.
        AnimalPose.Sample pose = rig == null ? null : snake.pose(partial);
        if (pose != null) {
            GeoRenderOptions options = AnimalSummonRenderer.options(pose);
            float scale = snake.scale();
            // The overlay's first coordinate is fixed at zero, and the second depends on whether
            // field_70737_aN is positive and the snake is not dying.
            int overlay = OverlayTexture.func_229201_a_(OverlayTexture.func_229199_a_(0.0F),
                    OverlayTexture.func_229202_a_(snake.field_70737_aN > 0 && !snake.isDying()));
            stack.func_227860_a_();
            try {
                // Yaw and scale come first, so the rig alignment, pivot offset and flip that
                // follow all happen inside the turned, scaled frame; the -1.5 shift comes after
                // the flip, so its sign acts in the flipped frame.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-snake.renderYaw(partial)));
                stack.func_227862_a_(scale, scale, scale);
                // Rotate the authored front onto yaw 0, apply the pivot offset, then flip into model space.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(rig.alignDegrees()));
                stack.func_227861_a_(-rig.rootX(), 0.0, -rig.rootZ());
                stack.func_227862_a_(1.0F, -1.0F, -1.0F);
                stack.func_227861_a_(0.0, -1.5, 0.0);
                GeoModelRenderer.INSTANCE
                        .sample(asset(rig), GeoAnimationPlayback.staticPose(), options)
                        .render(stack, buffers.getBuffer(RenderType.func_228638_b_(TEXTURE)),
                                light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
            } catch (GeoAssetException ignored) {
            } finally {
                // Runs both after a normal draw and after a swallowed GeoAssetException, so the
                // stack stays balanced for whatever renders next.
                stack.func_227865_b_();
            }
        }
        // Reached whether or not the model was drawn.
        super.func_225623_a_(snake, yaw, partial, stack, buffers, light);
    }
}
