/*
 * Draws two static geo models, one on each side of the player's torso, while StatusController
 * reports the "sage_imperfect_toad" status and the shouldRender checks pass. As a layer it applies
 * the model's body-part transform and then calls renderAtTorso; callers that are already posed at
 * the torso can call renderAtTorso directly. Each companion is sized from its ToadShoulderRig
 * bounds and lifted by the rig's seat height.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.ToadShoulderRig;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;

/**
 * Renders the Ma and Pa models seated on the player's shoulders while the imperfect toad sage status is active.
 */
public final class ToadSageShoulderLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    /**
     * Assets are resolved once at class load from the "ma" and "pa" ids; renderCompanion uses the
     * same ids to pick the texture and the rig data.
     */
    private static final GeoModelAsset MA = asset("ma");
    private static final GeoModelAsset PA = asset("pa");

    public ToadSageShoulderLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    private static GeoModelAsset asset(String id) {
        return GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/toad_sage_" + id + ".geo.json"),
                "geometry.toad_sage_" + id);
    }

    public static boolean shouldRender(AbstractClientPlayerEntity player) {
        return player != null && !player.func_175149_v() && !player.func_82150_aj()
                && StatusController.isActive(player, "sage_imperfect_toad");
    }

    @Override
    public void func_225628_a_(MatrixStack matrix, IRenderTypeBuffer buffers, int packedLight,
                               AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount,
                               float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // The push/pop pair around the torso transform keeps that transform out of later layers.
        if (!shouldRender(player)) return;
        matrix.func_227860_a_();
        try {
            // Follow the body part's current pose so the companions stay on the torso without
            // picking up arm rotations.
            this.func_215332_c().field_78115_e.func_228307_a_(matrix);
            renderAtTorso(matrix, buffers, packedLight, player);
        } finally {
            matrix.func_227865_b_();
        }
    }

    /**
     * Repeats the shouldRender check, so direct callers get the same gating as the layer.
     */
    public static void renderAtTorso(MatrixStack matrix, IRenderTypeBuffer buffers, int packedLight,
                                     AbstractClientPlayerEntity player) {
        if (!shouldRender(player)) return;
        // The offsets are applied before scaling, so ±0.42 is measured in torso units.
        renderCompanion(matrix, buffers, packedLight, MA, "ma", 0.42);
        renderCompanion(matrix, buffers, packedLight, PA, "pa", -0.42);
    }

    private static void renderCompanion(MatrixStack matrix, IRenderTypeBuffer buffers, int packedLight,
                                        GeoModelAsset asset, String id, double xOffset) {
        AxisAlignedBB bounds = ToadShoulderRig.bounds(id);
        // Fits the bounds' func_216360_c size to 0.45 units: a size of 0.9 gives a scale of 0.5.
        float scale = (float) ((0.45D) / bounds.func_216360_c());
        matrix.func_227860_a_();
        try {
            matrix.func_227861_a_(xOffset, 0.0D, 0.0D);
            // Scale the model to a fixed height, then move it so its seat rests on the shoulder line.
            matrix.func_227862_a_(scale, scale, scale);
            // This translation happens after scaling, so it is in the model's own units: it
            // cancels the bounds' center x and sets the vertical position to the seat height minus
            // 1.5.
            matrix.func_227861_a_(-bounds.func_189972_c().field_72450_a, ToadShoulderRig.seatY(id) - 1.5D,
                    bounds.func_189972_c().field_72449_c);
            // The texture's render type is looked up on every call from the same id.
            GeoModelRenderer.INSTANCE.sampleStatic(asset).render(matrix,
                    buffers.getBuffer(RenderType.func_228640_c_(new ResourceLocation("iceeramen",
                            "textures/entities/toad_sage_" + id + ".png"))),
                    packedLight, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            matrix.func_227865_b_();
        }
    }
}
