/*
 * Draws the Asura-mode geo model over a player while AsuraPathJutsu reports the jutsu active, and
 * shares its helpers with the NPC layer. Each frame the layer callback builds bone poses from the
 * animation state through animatedOptions, which reads event ages from AsuraVisualState and
 * samples AsuraPose. It then adds six root-bone poses copied from the vanilla player model's limbs
 * through root. renderPose samples the model once into a snapshot, draws it, and can attach a flat
 * eye quad to the snapshot's Head bone. firstPerson reuses renderPose with only one arm subtree
 * visible and no eyes.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBonePose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.mode.DefaultPlayerEyeRenderer;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistry;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyRenderSupport;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.AsuraPose;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AsuraPlayerLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    /**
     * The same texture is used by NpcAsuraModeLayer, so the player and NPC versions look alike.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("iceeramen", "textures/entities/rinnegan_asura_mode.png");
    public static final ResourceLocation CLEAR_SKIN =
            new ResourceLocation("iceeramen", "textures/facility/transparent.png");
    /**
     * Loaded as a static model: every bone movement comes from the poses carried in
     * GeoRenderOptions, never from an animation in the asset.
     */
    public static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
            new ResourceLocation("iceeramen", "geo/rinnegan_asura_mode.geo.json"),
            "geometry.rinnegan_asura_mode");

    public AsuraPlayerLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(
            MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player,
            float limbSwing, float amount, float partial, float age, float yaw, float pitch) {
        // Returns early, drawing nothing, when the jutsu is off, the player is invisible, or the
        // tsuchigumo support asks to hide the first-person owner.
        if (!AsuraPathJutsu.isActive(player) || player.func_82150_aj()
                || TsuchigumoCreationBodyRenderSupport.shouldSkipFirstPersonOwner(player)) {
            return;
        }
        // By the time a layer runs, the parent model's parts already hold this frame's vanilla
        // pose, so their rotation points and angles can be read directly.
        PlayerModel<AbstractClientPlayerEntity> model = func_215332_c();
        GeoRenderOptions options = animatedOptions(player, partial);
        options = root(options, "Head", model.field_78116_c, 0.0F, 0.0F, 0.0F);
        options = root(options, "Body", model.field_78115_e, 0.0F, 0.0F, 0.0F);
        // The pivot arguments are the resting rotation points of each vanilla part, so an arm or
        // leg standing at rest yields a zero offset and only its rotation carries over.
        options = root(options, "RightArm", model.field_178723_h, -5.0F, 2.0F, 0.0F);
        options = root(options, "LeftArm", model.field_178724_i, 5.0F, 2.0F, 0.0F);
        options = root(options, "RightLeg", model.field_178721_j, -2.0F, 12.0F, 0.0F);
        options = root(options, "LeftLeg", model.field_178722_k, 2.0F, 12.0F, 0.0F);
        renderPose(stack, buffers, light, player, options, true);
    }

    public static GeoRenderOptions root(
            GeoRenderOptions options, String bone, ModelRenderer part, float pivotX, float pivotY, float pivotZ) {
        // Turns the vanilla part into a bone offset from its resting pivot. Y is flipped because
        // vanilla model Y grows downward, and X and Z rotations are negated to match the geo
        // model's axes. Example: a right arm moved to rotation point (-5, 5, 0) against pivot (-5,
        // 2, 0) gives offset (0, -3, 0).
        return options.withLocalBonePose(bone, GeoBonePose.ofPixelsRadians(
                part.field_78800_c - pivotX, pivotY - part.field_78797_d, part.field_78798_e - pivotZ,
                -part.field_78795_f, part.field_78796_g, -part.field_78808_h, 1F, 1F, 1F));
    }

    public static GeoRenderOptions animatedOptions(AbstractClientPlayerEntity player, float partial) {
        // Each age is in ticks since the event started, or -1 when the event is not recorded.
        double firing = AsuraVisualState.age(player, "asura_firing", partial);
        double recovery = AsuraVisualState.age(player, "asura_recover", partial);
        double stabbing = AsuraVisualState.age(player, "asura_stab", partial);
        // Firing wins over recovery. Recovery only plays during its first 8 ticks, and after that
        // the clip is null and the idle pose is sampled. Example: firing absent and recovery at
        // 5.5 gives "recover", while recovery at 9 gives null.
        String clip = firing >= 0 ? "fire" : recovery >= 0 && recovery < 8 ? "recover" : null;
        // Firing advances at 0.15 seconds per tick, three times the 0.05 (20 ticks per second)
        // rate of recovery. With no clip, world game time plus partial drives a continuously
        // running idle time. Example: recovery 5.5 gives 0.275 seconds.
        double seconds = firing >= 0 ? firing * 0.15 : clip != null ? recovery * 0.05 :
                ((double) player.field_70170_p.func_82737_E() + partial) * 0.05;
        // Counts as walking when the summed horizontal X and Z movement since the previous tick
        // exceeds 0.015 blocks. Vertical motion is ignored, so falling alone does not trigger the
        // walk pose.
        boolean walking = Math.abs(player.func_226277_ct_() - player.field_70169_q)
                + Math.abs(player.func_226281_cx_() - player.field_70166_s) > 0.015;
        // A missing stab is passed as -1, otherwise the stab age is converted to seconds at 0.05
        // per tick.
        return options(AsuraPose.INSTANCE.sample(clip, seconds, stabbing < 0 ? -1 : stabbing * 0.05, walking));
    }

    public static GeoRenderOptions options(AsuraPose.Sample sampled) {
        GeoRenderOptions options = GeoRenderOptions.defaults();
        // Every sampled channel becomes one local bone pose. X and Z rotations are negated, the
        // same sign convention as root, and values are taken as pixels and degrees.
        for (Map.Entry<String, AsuraPose.Channels> e : sampled.channels.entrySet()) {
            AsuraPose.Channels c = e.getValue();
            options = options.withLocalBonePose(e.getKey(), GeoBonePose.ofPixelsDegrees(
                    (float) c.position[0], (float) c.position[1], (float) c.position[2],
                    (float) -c.rotation[0], (float) c.rotation[1], (float) -c.rotation[2],
                    (float) c.scale[0], (float) c.scale[1], (float) c.scale[2]));
        }
        return options;
    }

    public static void renderPose(
            MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player,
            GeoRenderOptions options, boolean includeEyes) {
        // A single snapshot serves both the body draw and the Head attachment used for the eyes,
        // so the eyes follow the exact pose that was drawn.
        GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(
                MODEL, GeoAnimationPlayback.staticPose(), options);
        // The overlay comes from the living renderer for this player, so the model shows the same
        // hurt tint as the player. Colour and alpha are left at full white.
        snapshot.render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light,
                LivingRenderer.func_229117_c_(player, 0F), 1F, 1F, 1F, 1F);
        if (includeEyes) {
            renderEyes(stack, buffers, light, player, snapshot);
        }
    }

    public static void firstPerson(
            MatrixStack stack, IRenderTypeBuffer buffers, int light,
            AbstractClientPlayerEntity player, boolean rightHand) {
        // Starts from default poses, so the first-person arm is not posed by the animation or by
        // vanilla parts.
        GeoRenderOptions options = GeoRenderOptions.defaults();
        String visibleArm = rightHand ? "RightArm" : "LeftArm";
        for (String root : AsuraPose.ROOTS) {
            // Hides every root subtree in AsuraPose.ROOTS except the arm on the requested side.
            if (!root.equals(visibleArm)) {
                options = options.hideSubtree(root);
            }
        }
        renderPose(stack, buffers, light, player, options, false);
    }

    private static void renderEyes(
            MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player,
            GeoRenderSnapshot snapshot) {
        // Pushes the pose stack and pops it in finally, so the Head attachment and offset never
        // leak into later rendering, even if drawing throws.
        stack.func_227860_a_();
        try {
            snapshot.applyAttachment(stack, "Head");
            // Moves from the Head bone down by the shared player-eye offset, and very slightly
            // along -Z.
            stack.func_227861_a_(0.0D, DefaultPlayerEyeRenderer.downwardOffset(player), -0.003D);
            IVertexBuilder vertices = buffers.getBuffer(
                    RenderType.func_228640_c_(IceePlayerModeRenderRegistry.RINNEGAN_PLAYER_EYE_TEXTURE));
            // Four vertices form one quad about 0.5 wide and 0.5 tall hanging below the attachment
            // point. It is mapped to the texture region with U and V from 0.125 to 0.25.
            vertex(vertices, stack, -0.251F, 0.0F, 0.125F, 0.25F, light);
            vertex(vertices, stack, 0.251F, 0.0F, 0.25F, 0.25F, light);
            vertex(vertices, stack, 0.251F, -0.501F, 0.25F, 0.125F, light);
            vertex(vertices, stack, -0.251F, -0.501F, 0.125F, 0.125F, light);
        } finally {
            stack.func_227865_b_();
        }
    }

    private static void vertex(
            IVertexBuilder vertices, MatrixStack stack, float x, float y, float u, float v, int light) {
        // Every vertex is opaque white with no overlay and the caller's light, at a fixed depth of
        // -0.266. Its normal (0, 0, -1) is transformed by the current normal matrix, so lighting
        // faces forward from the head.
        vertices.func_227888_a_(stack.func_227866_c_().func_227870_a_(), x, y, -0.266F)
                .func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(light)
                .func_227887_a_(stack.func_227866_c_().func_227872_b_(), 0.0F, 0.0F, -1.0F)
                .func_181675_d();
    }
}
