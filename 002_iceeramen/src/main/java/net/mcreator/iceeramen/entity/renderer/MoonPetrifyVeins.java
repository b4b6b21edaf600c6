/*
 * Paints a stone crust and additive glowing veins over a living entity's model while
 * MoonPetrificationGauntlet reports a client crust for it, and over the first-person main arm.
 * look turns the crust's age into spread, pulse, flash and fade values. draw maps spread to two
 * neighbouring frames out of 12 and issues cross-faded passes through a ModelPass callback. Layer
 * is attached once per renderer, tracked by identity in LAYERED, from the render-living and
 * render-hand events, while onRenderHand redraws the arm and paints the sleeve itself. All render
 * types are built once in the static block.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryMath;
import net.mcreator.iceeramen.systems.jutsu.MoonPetrificationGauntlet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Petrification crust and glowing veins painted over living entity body
 * models (12 frames each), plus the first-person arm.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MoonPetrifyVeins {
    /**
     * Passed as the light value for every vein pass in place of the entity's own light.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * These arrays are indexed by frame numbers 0 to 11 from veinFrames. The hand variants differ
     * only in the inHand choice inside Types.
     */
    private static final RenderType[] VEINS = new RenderType[12];
    private static final RenderType[] STONE = new RenderType[12];
    private static final RenderType[] VEINS_HAND = new RenderType[12];
    private static final RenderType[] STONE_HAND = new RenderType[12];
    /**
     * Identity-based, so each renderer instance gets one Layer whatever its equals does.
     */
    private static final Set<LivingRenderer<?, ?>> LAYERED = Collections.newSetFromMap(new IdentityHashMap<>());

    static {
        // Builds 48 render types up front; frame numbers are zero-padded in the texture names, for
        // example petrify_veins_03.png.
        for (int i = 0; i < 12; i++) {
            ResourceLocation veins = new ResourceLocation("iceeramen",
                    String.format("textures/jutsu/moon/petrify_veins_%02d.png", i));
            ResourceLocation stone = new ResourceLocation("iceeramen",
                    String.format("textures/jutsu/moon/petrify_stone_%02d.png", i));
            VEINS[i] = Types.veins("iceeramen_petrify_veins_" + i, veins, false);
            STONE[i] = Types.stone("iceeramen_petrify_stone_" + i, stone, false);
            VEINS_HAND[i] = Types.veins("iceeramen_petrify_veins_hand_" + i, veins, true);
            STONE_HAND[i] = Types.stone("iceeramen_petrify_stone_hand_" + i, stone, true);
        }
    }

    private MoonPetrifyVeins() {}

    /**
     * Per-frame paint parameters for one target (or null: nothing to paint —
     * no crust, invisible, or the shatter burst is done).
     * Index 0: vein spread; index 1: vein pulse alpha; index 2: shatter
     * flash; index 3: fade applied to the stone during the shatter burst.
     */
    @Nullable
    static float[] look(LivingEntity target, float partialTicks) {
        MoonPetrificationGauntlet.CrustEntity crust = MoonPetrificationGauntlet.clientCrust(target);
        if (crust == null || target.func_82150_aj()) {
            return null;
        }
        // The crust's fractional age in ticks drives both the vein spread and the pulse.
        float age = crust.field_70173_aa + partialTicks;
        float spread = MoonMercenaryMath.veinSpread(crust.height(age));
        int end = crust.getEndAge();
        float flash = 0.0F;
        float fade = 1.0F;
        // A negative end age means the crust has not ended; the burst runs only once it is also
        // shattered. For example, end 40 and age 43 give t 0.5, flash 0.75 and fade 0.5.
        if (end >= 0 && crust.isShattered()) {
            // Shatter burst: flash and fade run out over 6 ticks
            float t = (age - end) / 6.0F;
            if (t >= 1.0F) {
                return null;
            }
            flash = 1.0F - t * t;
            fade = 1.0F - t;
        }
        // Checked after the burst, so a finished burst returns null even when the spread is large.
        if (spread <= 0.005F) {
            return null;
        }
        // A brittle crust's pulse swings between 0.44 and 1.0; otherwise it stays between 0.78 and
        // 0.94.
        float pulse = crust.isBrittle()
                // A brittle crust pulses harder and faster
                ? 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.45F)
                : 0.86F + 0.08F * MathHelper.func_76126_a(age * 0.20F);
        // Vein alpha is multiplied by fade, so the veins dim along with the stone during the
        // burst.
        return new float[]{spread, pulse * fade, flash, fade};
    }

    /** @param pass body-model draw sink: (buffer, light, r, g, b, a) */
    public static void draw(LivingEntity target, float partialTicks,
                            IRenderTypeBuffer buffers, int light, ModelPass pass) {
        // The whole-model path always uses the world render types, not the hand ones.
        draw(target, partialTicks, buffers, light, pass, false);
    }

    static void draw(LivingEntity target, float partialTicks,
                     IRenderTypeBuffer buffers, int light, ModelPass pass, boolean inHand) {
        float[] look = look(target, partialTicks);
        if (look == null) {
            return;
        }
        // frames holds the lower index, the upper index and the blend weight; a negative index
        // means there is no frame. With lower 3, upper 4 and blend 0.25, stone 3 is drawn at
        // 0.75·fade and stone 4 at 0.25·fade.
        float[] frames = MoonMercenaryMath.veinFrames(look[0]);
        int lower = (int) frames[0];
        int upper = (int) frames[1];
        float blend = frames[2];
        RenderType[] stoneLayers = inHand ? STONE_HAND : STONE;
        RenderType[] veinLayers = inHand ? VEINS_HAND : VEINS;
        // Stone crust, cross-faded between the two nearest frames
        if (lower >= 0 && lower != upper) {
            pass.draw(buffers.getBuffer(stoneLayers[lower]), light, 1.0F, 1.0F, 1.0F, (1.0F - blend) * look[3]);
        }
        if (upper >= 0) {
            // When both indices match, a single frame is drawn at full weight instead of being
            // split.
            pass.draw(buffers.getBuffer(stoneLayers[upper]), light, 1.0F, 1.0F, 1.0F,
                    (lower == upper ? 1.0F : blend) * look[3]);
        }
        // Additive full-bright veins on top
        if (lower >= 0 && lower != upper) {
            // FULL_LIGHT keeps the veins' brightness independent of the light around the entity.
            pass.draw(buffers.getBuffer(veinLayers[lower]), FULL_LIGHT, 1.0F, 1.0F, 1.0F, (1.0F - blend) * look[1]);
        }
        if (upper >= 0) {
            pass.draw(buffers.getBuffer(veinLayers[upper]), FULL_LIGHT, 1.0F, 1.0F, 1.0F,
                    (lower == upper ? 1.0F : blend) * look[1]);
        }
        // The flash uses only the upper frame; its two passes add up to 1.7 × flash, and the first
        // has a slightly lower green channel.
        if (look[2] > 0.0F && upper >= 0) {
            // Shatter flash: two extra vein passes
            pass.draw(buffers.getBuffer(veinLayers[upper]), FULL_LIGHT, 1.0F, 0.9F, 1.0F, look[2]);
            pass.draw(buffers.getBuffer(veinLayers[upper]), FULL_LIGHT, 1.0F, 1.0F, 1.0F, look[2] * 0.7F);
        }
    }

    /**
     * Paints the crust on entities of a renderer carrying this layer; skips
     * entities without a crust.
     */
    public static final class Layer<T extends LivingEntity, M extends EntityModel<T>>
            extends LayerRenderer<T, M> {
        public Layer(IEntityRenderer<T, M> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack ms, IRenderTypeBuffer bufferSource, int packedLight,
                               T livingEntity, float limbSwing, float limbSwingAmount, float partialTicks,
                               float ageInTicks, float netHeadYaw, float headPitch) {
            // Quick skip before fetching the model; draw still returns early when look yields
            // null.
            if (MoonPetrificationGauntlet.clientCrust(livingEntity) == null) {
                return;
            }
            // Each crust pass re-renders the renderer's own body model under this layer's matrix
            // stack, tinted and with alpha from draw.
            M model = this.func_215332_c();
            int overlay = LivingRenderer.func_229117_c_(livingEntity, 0.0F);
            draw(livingEntity, partialTicks, bufferSource, packedLight,
                    (buffer, light, r, g, b, a) ->
                            model.func_225598_a_(ms, buffer, light, overlay, r, g, b, a));
        }
    }

    /**
     * Adds the crust layer to player and shinobi NPC renderers the first time
     * they render.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        // Other entity types never get the layer; ensureLayer also tolerates a null renderer.
        if (!(entity instanceof PlayerEntity) && !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
            return; // players and shinobi NPCs only
        }
        ensureLayer(event.getRenderer());
    }

    private static void ensureLayer(@Nullable LivingRenderer renderer) {
        // The renderer is recorded before the layer is added, so later events for it return here.
        if (renderer == null || LAYERED.contains(renderer)) {
            return;
        }
        LAYERED.add(renderer);
        renderer.func_177094_a(new Layer<>(renderer));
    }

    /**
     * First-person arm: redraws the bare main-hand arm and paints the crust
     * over its sleeve.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    @SuppressWarnings({"unchecked"})
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        AbstractClientPlayerEntity player = minecraft.field_71439_g;
        // The layer is attached here too, so the player's renderer gets it through the hand event
        // as well.
        if (player != null && minecraft.func_175598_ae().func_78713_a(player) instanceof LivingRenderer) {
            ensureLayer((LivingRenderer) minecraft.func_175598_ae().func_78713_a(player));
        }
        // Only a main-hand event that is not cancelled, whose item stack passes func_190926_b, for
        // a player with a client crust who is not func_82150_aj, goes on.
        if (event.isCanceled() || player == null || event.getHand() != Hand.MAIN_HAND
                || !event.getItemStack().func_190926_b() || player.func_82150_aj()
                || MoonPetrificationGauntlet.clientCrust(player) == null) {
            return;
        }
        // The arm model needs a PlayerRenderer, and the Impl buffer type is needed because the
        // buffers are flushed in the middle of the method.
        if (!(minecraft.func_175598_ae().func_78713_a(player) instanceof PlayerRenderer)
                || !(event.getBuffers() instanceof IRenderTypeBuffer.Impl)) {
            return;
        }
        PlayerRenderer renderer = (PlayerRenderer) minecraft.func_175598_ae().func_78713_a(player);
        IRenderTypeBuffer.Impl buffers = (IRenderTypeBuffer.Impl) event.getBuffers();
        HandSide side = player.func_184591_cq(); // the player's main arm
        MatrixStack ms = event.getMatrixStack();
        // The pop in the finally block keeps the matrix stack balanced even if a draw throws.
        ms.func_227860_a_();
        try {
            armTransform(ms, side, event.getEquipProgress(), event.getSwingProgress());
            if (side == HandSide.RIGHT) {
                renderer.func_229144_a_(ms, buffers, event.getLight(), player);
            } else {
                renderer.func_229146_b_(ms, buffers, event.getLight(), player);
            }
            // Sets up the sleeve painting that follows: the scale below is applied about the arm's
            // pivot in pixel units divided by 16.
            buffers.func_228461_a_(); // flush the skin before painting over it
            // Paint on the sleeve part, scaled 1.035 about the arm pivot and
            // forced visible even if the player has the sleeve layer hidden.
            PlayerModel<AbstractClientPlayerEntity> model = renderer.func_217764_d();
            // The arm and sleeve parts are chosen from the same side as the main arm.
            ModelRenderer arm = side == HandSide.RIGHT ? model.field_178723_h : model.field_178724_i;
            ModelRenderer wear = side == HandSide.RIGHT ? model.field_178732_b : model.field_178734_a;
            // Translating to the pivot, scaling by 1.035 and translating back enlarges the sleeve
            // about the shoulder, so the crust sits just outside the arm's surface.
            ms.func_227861_a_(arm.field_78800_c / 16.0F, arm.field_78797_d / 16.0F, arm.field_78798_e / 16.0F);
            ms.func_227862_a_(1.035F, 1.035F, 1.035F);
            ms.func_227861_a_(-arm.field_78800_c / 16.0F, -arm.field_78797_d / 16.0F, -arm.field_78798_e / 16.0F);
            // The sleeve's visibility is saved, forced on for the crust pass and restored
            // afterwards.
            boolean showWear = wear.field_78806_j;
            wear.field_78806_j = true;
            // match the sleeve's swing to the arm
            wear.field_78795_f = arm.field_78795_f;
            // inHand true selects the hand render types for these passes.
            draw(player, event.getPartialTicks(), buffers, event.getLight(),
                    (buffer, light, r, g, b, a) -> wear.func_228309_a_(
                            ms, buffer, light, OverlayTexture.field_229196_a_, r, g, b, a),
                    true);
            wear.field_78806_j = showWear;
            // Flushing again emits the crust quads while this matrix is still pushed.
            buffers.func_228461_a_();
        } finally {
            ms.func_227865_b_();
        }
    }

    /** First-person arm placement for the given side (mirrored for the left
     * hand); everything after is painted under this matrix. */
    private static void armTransform(MatrixStack ms, HandSide side, float equipProgress, float swingProgress) {
        // Any side other than LEFT is treated as right; sign mirrors the x offsets and the y and z
        // rotations for the left arm.
        boolean right = side != HandSide.LEFT;
        float sign = right ? 1.0F : -1.0F;
        // The swing offsets use the square root of the swing progress. With swingProgress 0.25,
        // root is 0.5, so x = −0.3, y = 0 and z = −0.4·sin(π/4) ≈ −0.283.
        float root = MathHelper.func_76129_c(swingProgress);
        float x = -0.3F * MathHelper.func_76126_a(root * (float) Math.PI);
        float y = 0.4F * MathHelper.func_76126_a(root * ((float) Math.PI * 2.0F));
        float z = -0.4F * MathHelper.func_76126_a(swingProgress * (float) Math.PI);
        // Each unit of equipProgress lowers the arm by 0.6.
        ms.func_227861_a_(sign * (x + 0.64000005F), y - 0.6F + equipProgress * -0.6F, z - 0.71999997F);
        ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * 45.0F));
        float swingTilt = MathHelper.func_76126_a(swingProgress * swingProgress * (float) Math.PI);
        float rootTilt = MathHelper.func_76126_a(root * (float) Math.PI);
        ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * rootTilt * 70.0F));
        ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * swingTilt * -20.0F));
        // This second block of steps moves and turns into the arm model's own frame, mirrored by
        // sign, ahead of the model draw that follows in onRenderHand.
        ms.func_227861_a_(sign * -1.0F, 3.6F, 3.5);
        ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * 120.0F));
        ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(200.0F));
        ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * -135.0F));
        ms.func_227861_a_(sign * 5.6F, 0.0, 0.0);
    }

    /**
     * Draws the geometry being painted into a buffer with the given light and colour, so the same
     * crust passes serve both a whole body model and a single sleeve part.
     */
    public interface ModelPass {
        void draw(IVertexBuilder buffer, int light, float r, float g, float b, float a);
    }

    /** Render types for the stone crust and the additive veins. */
    @OnlyIn(Dist.CLIENT)
    private static final class Types extends RenderType {
        /**
         * Additive blending (source alpha, one) is used for the veins; the clear step turns
         * blending off and restores the default blend function.
         */
        private static final TransparencyState ADDITIVE = new TransparencyState("iceeramen_petrify_additive",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private Types(String name, VertexFormat format, int glMode, int bufferSize,
                      boolean useDelegate, boolean needsSorting,
                      Runnable setupTask, Runnable clearTask) {
            super(name, format, glMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Quad mode 7 with a 4096-entry buffer; the vein and stone types differ in transparency
         * and three further states, while inHand picks between two states.
         */
        static RenderType veins(String name, ResourceLocation texture, boolean inHand) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
                    7, 4096, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228534_z_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(inHand ? field_228495_E_ : field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * The stone uses the same texture setup, but with field_228515_g_ transparency in place of
         * the additive one, so the crust blends normally.
         */
        static RenderType stone(String name, ResourceLocation texture, boolean inHand) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_,
                    7, 4096, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228532_x_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228534_z_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(inHand ? field_228495_E_ : field_228496_F_)
                            .func_228728_a_(true));
        }
    }
}
