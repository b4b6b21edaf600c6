/*
 * Renders the Kamatari weasel as a static Geo model posed by KamatariRig samples, visible only
 * from lane age 16 up to the lane's gone tick. With a lane entity present, the body is moved to
 * the lane origin plus the lane path at the current age. Its heading blends from the lane
 * direction toward the path tangent, sampled half a tick ahead, and rolls as the blend grows.
 * Light is also re-sampled at that spot. The model asset is built lazily on first draw and shared
 * through a volatile static.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.KamatariRig;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDance;
import net.mcreator.iceeramen.systems.jutsu.QuickBeheadingDanceMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the Kamatari weasel at its current lane pose, turned to face its direction of travel.
 */
@OnlyIn(Dist.CLIENT)
public final class KamatariRenderer extends EntityRenderer<QuickBeheadingDance.KamatariEntity> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/kamatari.png");
    public static final ResourceLocation GEOMETRY = new ResourceLocation("iceeramen", "geo/kamatari.geo.json");

    /**
     * Shared by every renderer instance and filled by asset() on first use.
     */
    private static volatile GeoModelAsset asset;

    KamatariRenderer(EntityRendererManager manager) {
        super(manager);
        this.field_76989_e = 0.0F; // no shadow
    }

    /**
     * Ignoring the frustum keeps the weasel drawn even when its own box is out of view, which
     * matters because the body may be drawn at the lane position rather than at the entity
     * position.
     */
    @Override
    public boolean func_225626_a_(QuickBeheadingDance.KamatariEntity entity, ClippingHelper camera,
                                  double camX, double camY, double camZ) {
        // Culled by distance only, not by the view frustum.
        return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
    }

    @Override
    public ResourceLocation func_110775_a(QuickBeheadingDance.KamatariEntity entity) {
        return TEXTURE;
    }

    private static GeoModelAsset asset() {
        GeoModelAsset current = asset;
        // If two calls race, each may build an asset, and the last one written stays cached.
        if (current == null) {
            current = GeoModelAsset.staticModel(GEOMETRY, "geometry.kamatari");
            asset = current;
        }
        return current;
    }

    /** A GeoAssetException skips the body for that frame. */
    @Override
    public void func_225623_a_(QuickBeheadingDance.KamatariEntity weasel, float yaw, float partial,
                               MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        // Age includes the partial tick, so the visibility window, the pose and the path all move
        // smoothly between ticks.
        double age = weasel.laneAge(partial);
        double length = weasel.laneLength();
        // Only drawn between tick 16 and the tick the weasel is gone.
        if (age < 16.0 || age > QuickBeheadingDanceMath.kamatariGoneTick(length)) return;
        AnimalPose.Sample pose = KamatariRig.sample(age, length);
        // A missing rig sample skips the frame entirely, including the name-tag pass below.
        if (pose == null) return;

        // These give the interpolated entity position where the stack already sits; the
        // translation below offsets by the lane point minus this position, which is zero when
        // there is no lane.
        double px = MathHelper.func_219803_d(partial, weasel.field_70142_S, weasel.func_226277_ct_());
        double py = MathHelper.func_219803_d(partial, weasel.field_70137_T, weasel.func_226278_cu_());
        double pz = MathHelper.func_219803_d(partial, weasel.field_70136_U, weasel.func_226281_cx_());
        Vector3d at = new Vector3d(px, py, pz);
        double faceX = 0.0;
        double faceZ = 1.0;
        double bank = 0.0;
        // Without a lane the weasel faces +Z with no roll and keeps the light it was given.
        QuickBeheadingDance.LaneEntity lane = weasel.laneEntity();
        if (lane != null) {
            Vector3d origin = lane.func_213303_ch();
            at = origin.func_178787_e(QuickBeheadingDanceRenderer.kamatariAt(lane, age, length, lane.seed()));
            // Sampling half a tick ahead gives a short chord whose horizontal direction
            // approximates the path tangent.
            Vector3d ahead = origin.func_178787_e(QuickBeheadingDanceRenderer.kamatariAt(lane, age + 0.5, length, lane.seed()));
            double tx = ahead.field_72450_a - at.field_72450_a;
            double tz = ahead.field_72449_c - at.field_72449_c;
            double tl = Math.sqrt(tx * tx + tz * tz);
            // Blend from the lane direction toward the path tangent between ticks 30 and 36.
            double ride = MathHelper.func_151237_a((age - 30.0) / 6.0, 0.0, 1.0);
            double wx = lane.dirX();
            double wz = lane.dirZ();
            // When the two samples nearly coincide, the tangent is unreliable and the pure lane
            // direction is kept.
            if (tl > 1.0E-4) {
                // At most 55% of the tangent is blended in. For example, at age 33 ride is 0.5, so
                // the lane direction is weighted 0.725 and the tangent 0.275, and the bank is 9
                // degrees.
                wx = lane.dirX() * (1.0 - 0.55 * ride) + (tx / tl) * 0.55 * ride;
                wz = lane.dirZ() * (1.0 - 0.55 * ride) + (tz / tl) * 0.55 * ride;
            }
            // The 1.0E-4 floor avoids division by zero if the blended vector cancels out.
            double wl = Math.max(1.0E-4, Math.sqrt(wx * wx + wz * wz));
            faceX = wx / wl;
            faceZ = wz / wl;
            bank = 18.0 * ride; // roll while following the path
            // Light is taken 0.6 blocks above the drawn position, because the body may be far from
            // the entity's own block.
            light = WorldRenderer.func_228421_a_(weasel.field_70170_p,
                    new BlockPos(at.func_72441_c(0.0, 0.6, 0.0)));
        }
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(at.field_72450_a - px, at.field_72448_b - py, at.field_72449_c - pz);
            // atan2(x, z) gives the yaw in radians measured from +Z, so the default facing (0, 1)
            // gives 0.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_((float) Math.atan2(faceX, faceZ))); // yaw toward the heading
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float) bank)); // bank around Z
            float s = 0.95F;
            // Negative Y and Z flip the model into model space; the following -1.5 is applied in
            // that flipped, scaled space, so it lifts the model by 1.5 × 0.95 = 1.425 blocks.
            stack.func_227862_a_(s, -s, -s);
            stack.func_227861_a_(0.0, -1.5, 0.0);
            IVertexBuilder buffer = buffers.getBuffer(RenderType.func_228640_c_(TEXTURE));
            GeoModelRenderer.INSTANCE.sample(asset(), GeoAnimationPlayback.staticPose(),
                            AnimalSummonRenderer.options(pose))
                    .render(stack, buffer, light, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        } catch (GeoAssetException ignored) {
            // Broken model asset: skip the body this frame
        } finally {
            // Popping in finally keeps the stack balanced when the asset throws mid-draw.
            stack.func_227865_b_();
        }
        // Runs after the body so the parent can draw the name tag with the possibly updated light.
        super.func_225623_a_(weasel, yaw, partial, stack, buffers, light);
    }
}
