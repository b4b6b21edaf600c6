/*
 * Draws the Asura-mode geo model and texture from AsuraPlayerLayer over a Shinobi NPC while the
 * NPC is visible and the jutsu is active. Each frame the parent model's pose is copied into a
 * private PlayerModel, so the standard vanilla limb parts can supply the six root transforms with
 * the same pivots the player layer uses. Animation options come from the same AsuraVisualState
 * ages and clip rules, but movement is supplied by the caller. After the body, the copied head
 * part is drawn a little larger using the Rinnegan eye texture.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistry;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.AsuraPose;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NpcAsuraModeLayer
        extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
    /**
     * Scratch model refilled every frame by copyPoseTo. Only its pose is read, and its head part
     * is drawn in the eye pass.
     */
    private final PlayerModel<LivingEntity> pose = new PlayerModel<>(0F, false);

    public NpcAsuraModeLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
        super(renderer);
    }

    public static boolean shouldRender(ShinobiNpcEntity.CustomEntity npc) {
        // Null-safe, and checked before anything else is drawn.
        return npc != null && !npc.func_82150_aj() && AsuraPathJutsu.isActive(npc);
    }

    public static GeoRenderOptions animatedOptions(
            LivingEntity npc, float partial, boolean moving) {
        double firing = AsuraVisualState.age(npc, "asura_firing", partial);
        double recovery = AsuraVisualState.age(npc, "asura_recover", partial);
        double stabbing = AsuraVisualState.age(npc, "asura_stab", partial);
        // Same clip and timing rules as the player version: firing wins, recovery plays only
        // during its first 8 ticks, and otherwise the idle pose runs on world time.
        String clip = firing >= 0 ? "fire"
                : recovery >= 0 && recovery < 8 ? "recover" : null;
        double seconds = firing >= 0 ? firing * 0.15
                : clip != null ? recovery * 0.05
                : ((double) npc.field_70170_p.func_82737_E() + partial) * 0.05;
        return AsuraPlayerLayer.options(AsuraPose.INSTANCE.sample(
                clip, seconds, stabbing < 0 ? -1 : stabbing * 0.05, moving));
    }

    @Override
    public void func_225628_a_(
            MatrixStack stack, IRenderTypeBuffer buffers, int light, ShinobiNpcEntity.CustomEntity npc,
            float limbSwing, float amount, float partial, float age, float yaw, float pitch) {
        if (!shouldRender(npc)) return;
        // Must run before the root calls, since they read the scratch model's parts.
        func_215332_c().copyPoseTo(pose);
        // The NPC counts as moving when the limb swing amount exceeds 0.01, instead of the
        // position delta the player layer uses.
        GeoRenderOptions options = animatedOptions(npc, partial, amount > 0.01F);
        options = AsuraPlayerLayer.root(options, "Head", pose.field_78116_c, 0F, 0F, 0F);
        options = AsuraPlayerLayer.root(options, "Body", pose.field_78115_e, 0F, 0F, 0F);
        options = AsuraPlayerLayer.root(options, "RightArm", pose.field_178723_h, -5F, 2F, 0F);
        options = AsuraPlayerLayer.root(options, "LeftArm", pose.field_178724_i, 5F, 2F, 0F);
        options = AsuraPlayerLayer.root(options, "RightLeg", pose.field_178721_j, -2F, 12F, 0F);
        options = AsuraPlayerLayer.root(options, "LeftLeg", pose.field_178722_k, 2F, 12F, 0F);
        // The overlay from the living renderer gives the Asura model the NPC's hurt tint.
        GeoModelRenderer.INSTANCE.sample(AsuraPlayerLayer.MODEL, GeoAnimationPlayback.staticPose(), options)
                .render(stack, buffers.getBuffer(RenderType.func_228640_c_(AsuraPlayerLayer.TEXTURE)),
                        light, LivingRenderer.func_229117_c_(npc, 0F), 1F, 1F, 1F, 1F);
        stack.func_227860_a_();
        // Drawn at 1.006 times size around the current origin, so the eye-textured head sits just
        // outside the body's own head surface.
        stack.func_227862_a_(1.006F, 1.006F, 1.006F);
        // The copied head keeps the NPC's head rotation, and it is drawn in full white with no
        // overlay.
        pose.field_78116_c.func_228309_a_(stack, buffers.getBuffer(RenderType.func_228640_c_(
                        IceePlayerModeRenderRegistry.RINNEGAN_PLAYER_EYE_TEXTURE)), light,
                OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
        stack.func_227865_b_();
    }
}
