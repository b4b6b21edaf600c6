/*
 * Draws each chain of the Gedo Mazo body as a row of link models laid along a curve from the jaw
 * bone to just behind a dragon head, then draws that head. The chain's link size and the head's
 * size both grow with the head's distance from the jaw. Drawing stops when the body is absent or
 * not revealed, and retracted heads are skipped. Every piece goes into one buffer with a white
 * texture, so the vertex colours set the hue.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.GedoDragonChainState;
import net.mcreator.iceeramen.systems.jutsu.GedoDragonChainsEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoMazoEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders the chains running from the Gedo Mazo jaw, each ending in a dragon head.
 *  Thick links are used near the camera, thin ones further away. */
@OnlyIn(Dist.CLIENT)
public final class GedoDragonChainsRenderer extends EntityRenderer<GedoDragonChainsEntity> {
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft",
            "textures/block/white_concrete.png");
    private final UzumakiSupportJutsuEntityRenderer.ChainLinkModel thick =
            new UzumakiSupportJutsuEntityRenderer.ChainLinkModel(true);
    private final UzumakiSupportJutsuEntityRenderer.ChainLinkModel thin =
            new UzumakiSupportJutsuEntityRenderer.ChainLinkModel(false);
    public GedoDragonChainsRenderer(EntityRendererManager renderManager) { super(renderManager); this.field_76989_e = 0.0F; }
    @Override public ResourceLocation func_110775_a(GedoDragonChainsEntity entity) { return WHITE; }

    @Override
    public void func_225623_a_(GedoDragonChainsEntity entity, float yaw, float partialTicks,
            MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
        GedoMazoEntity body = entity.gedo();
        GedoDragonChainState.Frame frame = entity.frame();
        if (body == null || !body.revealed() || frame == null) return;
        Vector3d jaw = body.boneOrigin("jaw", partialTicks);
        // World points are turned into offsets from this position, since the stack's origin sits
        // at the entity when this renderer runs.
        Vector3d eye = entity.func_213303_ch();
        // Comparing squared distance with 64² avoids a square root; near also turns on the head's
        // detail mesh.
        boolean near = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c()
                .func_72436_e(jaw) < 64d * 64d;
        IVertexBuilder out = buffers.getBuffer(RenderType.func_228640_c_(WHITE));
        for (int head = 0; head < 9; head++) {
            if (frame.heads[head].phase == GedoDragonChainState.Phase.RETRACTED) continue;
            Vector3d mouth = entity.headPosition(head, partialTicks);
            Vector3d heading = entity.headHeading(head, partialTicks);
            // Width ramps with the mouth's distance from the jaw: 1.5 blocks gives 0.5, and 3 or
            // more gives 1.
            float width = (float) MathHelper.func_151237_a(mouth.func_72438_d(jaw) / 3.0, 0.0, 1.0);
            if (width < 0.01) continue;
            // The chain stops short of the mouth, stepped back against the heading by 1.3 × width,
            // so it joins the back of the head.
            Vector3d end = mouth.func_178788_d(heading.func_186678_a(1.3d * width));
            // A 30-block span gives ceil(30 × 1.15 / 1.5) = 23 links; a zero span still gets one
            // link, and no chain gets more than 96.
            int links = MathHelper.func_76125_a((int) Math.ceil(jaw.func_72438_d(end) * 1.15d / 1.5d), 1, 96);
            for (int i = 0; i < links; i++) {
                // Each link sits at the middle of its slice of the curve, e.g. 0.125, 0.375, 0.625
                // and 0.875 for four links.
                double t = (i + 0.5d) / links;
                Vector3d point = GedoDragonChainState.curve(jaw, end, head, t);
                // The tangent is a central difference over ±0.015 of the curve parameter, clamped
                // so both samples stay within [0, 1].
                Vector3d forward = GedoDragonChainState.curve(jaw, end, head, Math.min(1d, t + 0.015d))
                        .func_178788_d(GedoDragonChainState.curve(jaw, end, head, Math.max(0d, t - 0.015d))).func_72432_b();
                stack.func_227860_a_();
                translate(stack, point.func_178788_d(eye));
                orient(stack, forward);
                // After orient aims local +Z along the tangent, a quarter turn about X stands the
                // link up, and odd links get an extra quarter turn about Y so neighbours
                // interlock.
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90f));
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((i % 2) * 90f));
                // Link size follows width and reaches 6 once the head is fully out.
                float len = 6f * width;
                stack.func_227862_a_(len, len, len);
                (near ? thick : thin).renderLink(stack, out, 15728880,
                        OverlayTexture.field_229196_a_,
                        0.83f, 0.76f, 1.0f, 1.0f);
                stack.func_227865_b_();
            }
            // Dragon head at the end of the chain, facing along its heading.
            stack.func_227860_a_();
            translate(stack, mouth.func_178788_d(eye));
            orient(stack, heading);
            GedoDragonHeadMesh.render(stack, out, near, width);
            stack.func_227865_b_();
        }
        return;
    }
    private static void translate(MatrixStack stack, Vector3d point) {
        stack.func_227861_a_(point.field_72450_a, point.field_72448_b, point.field_72449_c);
    }
    /**
     * Turns local +Z onto the axis: a yaw of atan2(x, z) about Y, then the negated elevation about
     * X. (1, 0, 0) gives a yaw of 90° and no pitch, and straight up gives a pitch of −90°.
     */
    private static void orient(MatrixStack stack, Vector3d axis) {
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((float) Math.toDegrees(
                Math.atan2(axis.field_72450_a, axis.field_72449_c))));
        stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-(float) Math.toDegrees(
                Math.atan2(axis.field_72448_b, Math.sqrt(axis.field_72450_a * axis.field_72450_a
                        + axis.field_72449_c * axis.field_72449_c)))));
    }
}
