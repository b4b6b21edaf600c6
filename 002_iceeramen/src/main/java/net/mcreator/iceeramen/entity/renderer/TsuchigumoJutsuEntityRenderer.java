/*
 * Draws the client-side visuals of the Tsuchigumo charge entity: a stack of ground-formula layers,
 * chakra ribbons drawn in toward the target, a coloured biped overlay and an expanding dome around
 * the target, and cascading detonation spheres. ChargeRenderer's main render call runs these
 * passes in a fixed order every frame. Each pass reads the entity's phase, creation age and phase
 * ticks and returns early when its time window does not apply. The passes share cached resources:
 * render types built by TsuchigumoRenderTypes, unit sphere and dome meshes computed once, one
 * reusable overlay model, and FULL_LIGHT as the light value for lit vertices. register() has to
 * run before ModelRegistryEvent fires on the mod bus, or its handler never sees the event.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyRenderSupport;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoEruptionAuraRenderSupport;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoChargeBalance;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoDomeVisualProfile;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Holds only static state and nested classes, and the private constructor blocks instances. Mesh
 * vertices are computed once when the class loads and replayed every frame, so per-frame work is
 * transforming cached floats plus a few sines and cosines of phase values rather than per-vertex
 * trigonometry.
 */
@OnlyIn(Dist.CLIENT)
public final class TsuchigumoJutsuEntityRenderer {
    /**
     * Texture for the formula layers; func_110775_a also reports it as the entity's texture.
     */
    private static final ResourceLocation GROUND_SEAL = new ResourceLocation(
            "iceeramen", "textures/jutsu/tsuchigumo/ground_seal.png");
    private static final ResourceLocation DOME_SCROLL = new ResourceLocation(
            "iceeramen", "textures/jutsu/tsuchigumo/dome_scroll.png");
    private static final ResourceLocation BLAST_SPHERE = new ResourceLocation(
            "iceeramen", "textures/jutsu/tsuchigumo/whitewinds.png");
    /**
     * Shared by the formula quads and handed out unchanged by summoningSealRenderType to callers
     * in this package.
     */
    private static final RenderType SEAL_RENDER =
            TsuchigumoRenderTypes.translucentLit(
                    "iceeramen_tsuchigumo_formula", GROUND_SEAL);

    static RenderType summoningSealRenderType() {
        return SEAL_RENDER;
    }
    /**
     * Writes depth while the dome is fully visible; the fade variant only tests depth.
     */
    private static final RenderType DOME_RENDER =
            TsuchigumoRenderTypes.depthWritingTranslucentLit(
                    "iceeramen_tsuchigumo_dome", DOME_SCROLL);
    /**
     * renderCreationDome picks this type whenever the dome's presentation opacity is below 0.999.
     */
    private static final RenderType DOME_FADE_RENDER =
            TsuchigumoRenderTypes.depthTestedTranslucentLit(
                    "iceeramen_tsuchigumo_dome_fade", DOME_SCROLL);
    private static final RenderType SPHERE_RENDER =
            TsuchigumoRenderTypes.translucentLit(
                    "iceeramen_tsuchigumo_blast_sphere", BLAST_SPHERE);
    /**
     * Ribbons carry only position and colour and use ADDITIVE blending, so overlapping strands
     * brighten instead of covering each other.
     */
    private static final RenderType CHAKRA_RIBBON_RENDER =
            TsuchigumoRenderTypes.untexturedAdditive(
                    "iceeramen_tsuchigumo_absorption_ribbons");

    /**
     * Passed as the light value for formula, dome, sphere and overlay vertices, and to the base
     * renderer in place of the packedLight the entity receives.
     */
    private static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Full edge length of a formula layer at growth 1; renderFormulaLayer scales half of it by
     * growth.
     */
    private static final float FORMULA_SIDE = 7.0F;
    /**
     * Layers with spawn ages 1 through 59 are drawn, 59 layers in all.
     */
    private static final int FORMULA_LAST_SPAWN_AGE = 59;
    /**
     * A formula layer reaches full size after this many ticks, or after its whole lifetime if that
     * is shorter.
     */
    private static final int FORMULA_GROW_TICKS = 20;
    /**
     * Window on creation age for the biped overlay: it starts after tick 20, and for targets other
     * than the caster it ends at 200, which is 180 plus the grow time.
     */
    private static final int CREATION_OVERLAY_START = 20;
    private static final int CREATION_OVERLAY_END = 180 + FORMULA_GROW_TICKS;

    /**
     * Each detonation shell grows over 5 ticks, lives 30 and fades over its last 6, so the fade
     * runs from shell age 24 to 30.
     */
    private static final int SHELL_GROW_TICKS = 5;
    private static final int SHELL_LIFETIME_TICKS = 30;
    private static final int SHELL_FADE_TICKS = 6;

    /**
     * Unit meshes built once, which callers scale through the pose stack before drawing. The
     * sphere has 16 slices by 12 stacks, 768 vertices, and the dome 24 by 12, 1152 vertices.
     */
    private static final SphereMesh CACHED_SPHERE = new SphereMesh(16, 12);
    private static final DomeMesh CACHED_DOME = new DomeMesh(24, 12);
    private static final double TWO_PI = Math.PI * 2.0D;

    private TsuchigumoJutsuEntityRenderer() {}

    /**
     * Adds the listener to the mod event bus; it only takes effect if this runs before
     * ModelRegistryEvent is posted.
     */
    public static void register() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
    }

    /**
     * When ModelRegistryEvent fires, binds ChargeRenderer's constructor as the renderer factory
     * for TSUCHIGUMO_CHARGE.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    TsuchigumoJutsuEntities.TSUCHIGUMO_CHARGE, ChargeRenderer::new);
        }
    }

    /**
     * Renderer for the charge entity. The overlay model belongs to this renderer and is reused for
     * every target on every frame, so its pose is overwritten right before each draw.
     */
    public static final class ChargeRenderer
            extends EntityRenderer<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> {
        /**
         * Kept so renderCreationBody can look up the target's own renderer.
         */
        private final EntityRendererManager rendererManager;
        private final BipedModel<LivingEntity> creationOverlay = new SourceCreationOverlayModel();

        public ChargeRenderer(EntityRendererManager manager) {
            super(manager);
            this.rendererManager = manager;
            this.field_76989_e = 0.0F;
            // Hides the overlay's field_178720_f part from the start; renderCreationBody hides it
            // again each time it turns all parts visible.
            this.creationOverlay.field_178720_f.field_78806_j = false;
        }

        /**
         * Runs the passes in a fixed order: formula, ribbons, creation body with its dome,
         * eruption aura, blast shells, then the base renderer with FULL_LIGHT. Each pass checks
         * its own phase and age window, so at a given moment usually only some of them draw.
         */
        @Override
        public void func_225623_a_(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                float entityYaw,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers,
                int packedLight) {
            renderGroundFormula(entity, partialTicks, stack, buffers);
            renderChargingRibbons(entity, partialTicks, stack, buffers);
            renderCreationBody(entity, partialTicks, stack, buffers);
            TsuchigumoEruptionAuraRenderSupport.render(entity, partialTicks, stack, buffers);
            renderDetonationShells(entity, partialTicks, stack, buffers);
            super.func_225623_a_(
                    entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }

        /**
         * Reports the ground seal texture as this entity's texture.
         */
        @Override
        public ResourceLocation func_110775_a(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity) {
            return GROUND_SEAL;
        }

        private void renderGroundFormula(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers) {
            // Draws only while creation age lies strictly between 1 and 201. That is the span of
            // layer 1, which spawns at age 1 and lives 200 ticks; every other layer dies by age
            // 180, so nothing is lost outside this range.
            float creationAge = entity.getVisualCreationAge(partialTicks);
            if (creationAge <= 1.0F || creationAge >= 201.0F) {
                return;
            }
            Vector3d anchor = entity.getFormulaAnchor();
            if (anchor == null) {
                return;
            }

            // Entity position interpolated between the last and current tick. Subtracting it from
            // the anchor turns the anchor into an offset from the render origin, so the formula
            // stays at the anchor while the entity moves. The matching call at the end closes the
            // stack entry opened here.
            double renderX = lerp(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
            double renderY = lerp(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
            double renderZ = lerp(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
            stack.func_227860_a_();
            stack.func_227861_a_(
                    anchor.field_72450_a - renderX,
                    anchor.field_72448_b - renderY,
                    anchor.field_72449_c - renderZ);

            // All 59 layers write into one SEAL_RENDER buffer; each layer decides from creationAge
            // whether it draws, so some layers draw nothing at a given age.
            IVertexBuilder builder = buffers.getBuffer(SEAL_RENDER);
            for (int spawnAge = 1; spawnAge <= FORMULA_LAST_SPAWN_AGE; ++spawnAge) {
                renderFormulaLayer(stack, builder, creationAge, spawnAge);
            }
            stack.func_227865_b_();
        }

        /**
         * Draws one formula layer, treated as a particle born at creation age spawnAge. Layer 1 is
         * black at full vertex alpha, lives 200 ticks and sits just above the anchor. Layers 2 to
         * 19 are faint red sheets at alpha 16 and a fixed height. Layers 20 to 59 step upward and
         * thin out, from alpha 40 at layer 20 down to 1 at layer 59.
         */
        private static void renderFormulaLayer(
                MatrixStack stack, IVertexBuilder builder, float creationAge, int spawnAge) {
            int lifetime;
            float yOffset;
            int red;
            int green;
            int blue;
            int baseAlpha;
            if (spawnAge == 1) {
                lifetime = 200;
                yOffset = 0.010F;
                red = 0;
                green = 0;
                blue = 0;
                baseAlpha = 255;
            } else if (spawnAge < 20) {
                // Lifetime 180 minus spawn age makes every layer from 2 on die at creation age
                // 180: layer 2 lives 178 ticks and layer 59 lives 121.
                lifetime = 180 - spawnAge;
                yOffset = 0.012F;
                red = 255;
                green = 32;
                blue = 32;
                baseAlpha = 16;
            } else {
                lifetime = 180 - spawnAge;
                // Layer 20 sits 0.02 above the anchor and each later layer 0.02 higher, up to 0.80
                // for layer 59.
                yOffset = 0.020F * (spawnAge - 19);
                red = 255;
                green = 32;
                blue = 32;
                baseAlpha = 60 - spawnAge;
            }

            // Negative before the layer spawns and at or past lifetime once it has died; both
            // cases draw nothing.
            float particleAge = creationAge - spawnAge;
            if (particleAge < 0.0F || particleAge >= lifetime) {
                return;
            }
            // Example: layer 20 at creation age 30 has particle age 10 and lifetime 160, so growth
            // is 10 / 20 = 0.5. At particle age 0 growth is 0 and the layer is skipped for that
            // frame.
            float growth = MathHelper.func_76131_a(
                    particleAge / Math.min(lifetime, FORMULA_GROW_TICKS), 0.0F, 1.0F);
            if (growth <= 0.0F) {
                return;
            }
            // Fades linearly over the last 20% of the lifetime. Layer 1 at creation age 181 has
            // particle age 180 and fade start 160, so fade is 1 - 20/40 = 0.5 and alpha is
            // round(127.5) = 128.
            float fadeStart = lifetime * 0.80F;
            float fade = particleAge < fadeStart
                    ? 1.0F
                    : MathHelper.func_76131_a(
                            1.0F - (particleAge - fadeStart) / (lifetime - fadeStart),
                            0.0F,
                            1.0F);
            int alpha = MathHelper.func_76125_a(
                    Math.round(baseAlpha * fade), 0, 255);
            if (alpha == 0) {
                return;
            }

            // Size and texture window grow together from the centre. At growth 0.5 the quad spans
            // ±1.75 and samples UV 0.25 to 0.75, so the middle of the seal appears first at its
            // final scale instead of the whole texture being squeezed.
            float halfSide = FORMULA_SIDE * 0.5F * growth;
            float uvMin = 0.5F * (1.0F - growth);
            float uvMax = 0.5F * (1.0F + growth);
            drawFormulaQuad(
                    stack,
                    builder,
                    halfSide,
                    yOffset,
                    uvMin,
                    uvMax,
                    red,
                    green,
                    blue,
                    alpha);
        }

        /**
         * Draws the target-side part of the creation: the dome when the caster targets itself, and
         * a coloured biped overlay on non-player targets. Runs while charging (phase 0) and during
         * the first 60 visual phase ticks of phase 1, once creation age passes 20, and only for a
         * present target where func_82150_aj is false.
         */
        private void renderCreationBody(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers) {
            float creationAge = entity.getVisualCreationAge(partialTicks);
            boolean charging = entity.getPhase() == 0;
            boolean preBlast =
                    entity.getPhase() == 1
                            && entity.getVisualPhaseTicks(partialTicks) < 60.0F;
            if (!charging && !preBlast) {
                return;
            }
            if (creationAge <= CREATION_OVERLAY_START) {
                return;
            }

            LivingEntity target = entity.getTargetLiving();
            if (target == null || target.func_82150_aj()) {
                return;
            }

            // A self target gets the dome first; the overlay checks below still run afterwards.
            boolean selfTarget = isSelfTarget(entity, target);
            if (selfTarget) {
                renderCreationDome(
                        entity, target, creationAge, partialTicks, stack, buffers);
            }

            // Players never get the overlay, whether self-targeted or not, so a self-targeting
            // player gets only the dome.
            if (target instanceof PlayerEntity) {
                return;
            }
            // Overlays on other targets stop when charging ends or creation age reaches 200; self
            // targets keep theirs through the pre-blast window.
            if (!selfTarget
                    && (!charging
                    || creationAge >= CREATION_OVERLAY_END)) {
                return;
            }

            // The overlay copies the pose of the target's own model, so it needs a LivingRenderer
            // whose model is a BipedModel; other model types get no overlay.
            EntityRenderer<?> targetRenderer = this.rendererManager.func_78713_a(target);
            if (!(targetRenderer instanceof LivingRenderer)) {
                return;
            }
            EntityModel<?> sourceModel =
                    ((LivingRenderer<?, ?>) targetRenderer).func_217764_d();
            if (!(sourceModel instanceof BipedModel)) {
                return;
            }

            // Raw cast so the source model can act on the LivingEntity overlay. func_217148_a
            // receives the overlay before the per-part pose copy; then every part is made visible
            // and field_178720_f is hidden again, whatever the source set.
            BipedModel sourceBiped = (BipedModel) sourceModel;
            sourceBiped.func_217148_a(this.creationOverlay);
            copyBipedPose(sourceBiped, this.creationOverlay);
            this.creationOverlay.func_178719_a(true);
            this.creationOverlay.field_178720_f.field_78806_j = false;

            double renderX = lerp(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
            double renderY = lerp(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
            double renderZ = lerp(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
            double targetX = lerp(partialTicks, target.field_70142_S, target.func_226277_ct_());
            double targetY = lerp(partialTicks, target.field_70137_T, target.func_226278_cu_());
            double targetZ = lerp(partialTicks, target.field_70136_U, target.func_226281_cx_());
            // Body yaw interpolated between the previous and current tick values, like the
            // positions above.
            float bodyYaw = MathHelper.func_219799_g(
                    partialTicks,
                    target.field_70760_ar,
                    target.field_70761_aq);

            // Moves to the target and raises 0.075 when func_213453_ef is true, then turns by 180
            // minus body yaw. The (-1, -1, 1) scale flips the model's downward y axis, and the
            // 1.501 drop matches the legs' 12-unit pivot plus 12-unit height, 24 model units or
            // 1.5 blocks, with a small extra offset.
            stack.func_227860_a_();
            stack.func_227861_a_(targetX - renderX, targetY - renderY, targetZ - renderZ);
            if (target.func_213453_ef()) {
                stack.func_227861_a_(0.0D, 0.075D, 0.0D);
            }
            stack.func_227863_a_(
                    Vector3f.field_229181_d_.func_229187_a_(180.0F - bodyYaw));
            stack.func_227862_a_(-1.0F, -1.0F, 1.0F);
            stack.func_227861_a_(0.0D, -1.501D, 0.0D);

            // The support class provides the buffer for the overlay; for a self target it is
            // wrapped by upwardRevealVanilla, driven by selfRevealProgress.
            IVertexBuilder scrollingBuilder = TsuchigumoCreationBodyRenderSupport.vanillaBodyBuilder(
                    buffers,
                    entity,
                    target,
                    partialTicks);
            if (selfTarget) {
                scrollingBuilder =
                        TsuchigumoCreationBodyRenderSupport.upwardRevealVanilla(
                                scrollingBuilder,
                                stack,
                                TsuchigumoCreationBodyRenderSupport.selfRevealProgress(
                                        entity,
                                        partialTicks));
            }

            // Draws with FULL_LIGHT, the overlay value LivingRenderer.func_229117_c_ gives for the
            // target, and colour and alpha from the support class for this entity.
            this.creationOverlay.func_225598_a_(
                    stack,
                    scrollingBuilder,
                    FULL_LIGHT,
                    LivingRenderer.func_229117_c_(target, 0.0F),
                    TsuchigumoCreationBodyRenderSupport.red(entity),
                    TsuchigumoCreationBodyRenderSupport.green(entity),
                    TsuchigumoCreationBodyRenderSupport.blue(entity),
                    TsuchigumoCreationBodyRenderSupport.alpha(entity));
            stack.func_227865_b_();
        }

        /**
         * Draws strands that spiral in to the target during charging, for a present target where
         * func_70089_S is true and func_82150_aj is false. Strength rises along a smoothstep over
         * the first 20 creation ticks and with charge: intensity is 0.72 at charge 0 and 1.0 at
         * charge 100 or more, for example 0.86 at charge 50.
         */
        private void renderChargingRibbons(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers) {
            if (entity.getPhase() != 0) {
                return;
            }
            LivingEntity target = entity.getTargetLiving();
            if (target == null || !target.func_70089_S() || target.func_82150_aj()) {
                return;
            }

            float age = entity.getVisualCreationAge(partialTicks);
            float appear = smoothstep(
                    MathHelper.func_76131_a(
                            age / 20.0F,
                            0.0F,
                            1.0F));
            if (appear <= 0.001F) {
                return;
            }

            // Strand and segment counts follow the client particle setting.
            RibbonProfile profile = RibbonProfile.forStatus(
                    Minecraft.func_71410_x().field_71474_y.field_74362_aa);
            double renderX = lerp(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
            double renderY = lerp(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
            double renderZ = lerp(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
            double targetX = lerp(partialTicks, target.field_70142_S, target.func_226277_ct_());
            double targetY = lerp(partialTicks, target.field_70137_T, target.func_226278_cu_());
            double targetZ = lerp(partialTicks, target.field_70136_U, target.func_226281_cx_());
            float chargeIntensity = 0.72F + 0.28F * MathHelper.func_76131_a(
                    entity.getCharge() / 100.0F,
                    0.0F,
                    1.0F);
            // Seeding from the entity's UUID hash keeps every strand's angle, radius and timing
            // the same from frame to frame.
            int visualSeed = entity.func_110124_au().hashCode();
            IVertexBuilder builder = buffers.getBuffer(CHAKRA_RIBBON_RENDER);

            // Strand points are computed as offsets from the target's interpolated position.
            stack.func_227860_a_();
            stack.func_227861_a_(targetX - renderX, targetY - renderY, targetZ - renderZ);
            for (int strand = 0; strand < profile.strandCount; ++strand) {
                renderAbsorptionRibbon(
                        stack,
                        builder,
                        target,
                        visualSeed,
                        strand,
                        age,
                        appear * chargeIntensity,
                        profile.segments);
            }
            stack.func_227865_b_();
        }

        /**
         * Draws the expanding dome around a self-targeting caster. The unit mesh is scaled by the
         * target-derived radius times the expansion progress. Its texture scrolls by an amount
         * TsuchigumoDomeVisualProfile accumulates from charging age, held age, charge and upgrade
         * tier, and it wobbles by a warp phase from the same ages.
         */
        private void renderCreationDome(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                LivingEntity target,
                float creationAge,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers) {
            float expansion = TsuchigumoDomeVisualProfile.expansionProgress(creationAge);
            if (expansion <= 0.001F) {
                return;
            }

            double renderX = lerp(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
            double renderY = lerp(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
            double renderZ = lerp(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
            double targetX = lerp(partialTicks, target.field_70142_S, target.func_226277_ct_());
            double targetY = lerp(partialTicks, target.field_70137_T, target.func_226278_cu_());
            double targetZ = lerp(partialTicks, target.field_70136_U, target.func_226281_cx_());
            // Players are sized by AkimichiJutsuSystem's size multiplier; other targets use 1.
            float playerRenderScale = target instanceof PlayerEntity
                    ? (float) AkimichiJutsuSystem.getSizeMultiplier(target)
                    : 1.0F;
            float radius = TsuchigumoDomeVisualProfile.radiusForRenderedPlayer(
                    target.func_213311_cf(),
                    target.func_213302_cg(),
                    playerRenderScale);

            // While charging, the scroll runs on creation age with no held time. After charging,
            // charging age freezes at getCreationTicks, and held time comes from the visual phase
            // ticks, which also drive the pre-blast fade over 60 ticks.
            boolean charging = entity.getPhase() == 0;
            float chargingAge = charging ? creationAge : entity.getCreationTicks();
            float heldChargeAge = charging ? 0.0F : entity.getVisualPhaseTicks(partialTicks);
            float presentationOpacity = charging
                    ? 1.0F
                    : TsuchigumoDomeVisualProfile.preBlastOpacity(heldChargeAge, 60);
            if (presentationOpacity <= 0.001F) {
                return;
            }

            float textureVOffset =
                    -2.0F
                    + TsuchigumoDomeVisualProfile.accumulatedScroll(
                    chargingAge,
                    heldChargeAge,
                    entity.getCharge(),
                    entity.getUpgradeTier());
            float warpPhase = TsuchigumoDomeVisualProfile.uvWarpPhase(
                    chargingAge,
                    heldChargeAge);

            stack.func_227860_a_();
            stack.func_227861_a_(
                    targetX - renderX,
                    targetY - renderY
                            + TsuchigumoDomeVisualProfile.modelCenterYOffsetForRenderedPlayer(
                            target.func_213302_cg(),
                            playerRenderScale),
                    targetZ - renderZ);
            // The uniform scale turns the unit-radius mesh into the rendered radius.
            float renderedRadius = radius * expansion;
            stack.func_227862_a_(
                    renderedRadius,
                    renderedRadius,
                    renderedRadius);

            RenderType domeRenderType = presentationOpacity < 0.999F
                    ? DOME_FADE_RENDER
                    : DOME_RENDER;
            // Alpha peaks at 178 and scales with opacity: opacity 0.5 gives round(89.0) = 89.
            int alpha = MathHelper.func_76125_a(
                    Math.round(178.0F * presentationOpacity),
                    0,
                    178);
            CACHED_DOME.render(
                    stack,
                    buffers.getBuffer(domeRenderType),
                    textureVOffset,
                    warpPhase,
                    255,
                    32,
                    32,
                    alpha);
            stack.func_227865_b_();
        }

        /**
         * True when the caster UUID is set and equals the target's UUID; a null caster UUID is
         * never a self target.
         */
        private static boolean isSelfTarget(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                LivingEntity target) {
            return entity.getCasterUUID() != null
                    && entity.getCasterUUID().equals(target.func_110124_au());
        }

        /**
         * Draws one strand as a chain of camera-facing segments between tail and head along its
         * path. Every per-strand constant comes from hashUnit on the strand seed, so only age
         * changes the strand between frames.
         */
        private static void renderAbsorptionRibbon(
                MatrixStack stack,
                IVertexBuilder builder,
                LivingEntity target,
                int visualSeed,
                int strand,
                float age,
                float intensity,
                int segments) {
            int seed = mix(visualSeed ^ (strand * 0x6D2B79F5));
            // Cycle length from 25 to 44 ticks, with a random phase so strands do not arrive
            // together.
            float cycleTicks = 25.0F + hashUnit(seed ^ 0x2C1B3C6D) * 19.0F;
            float phaseOffset = hashUnit(seed ^ 0x53A9D41B) * cycleTicks;
            float cycle = positiveFraction((age + phaseOffset) / cycleTicks);
            // Squaring the cycle fraction makes the head start slowly and speed up toward the
            // target, while the tail trails 0.31 behind. Example: cycle 0.9 gives head 0.81 and
            // tail 0.50.
            float travel = cycle * cycle;
            float head = travel;
            float tail = Math.max(0.0F, head - 0.31F);
            // Fades the strand out as the head covers its last 0.08: head 0.96 gives 0.5 and head
            // 1 gives 0. At the start of a cycle head and tail coincide and nothing is drawn.
            float arrivalFade = MathHelper.func_76131_a((1.0F - head) / 0.08F, 0.0F, 1.0F);
            if (head - tail <= 0.001F || arrivalFade <= 0.001F) {
                return;
            }

            // The start ring radius is 4.8 to 9.0 around the target. Start height runs from 0.12
            // to the target's height plus 1.92. End height is 42% to 64% of the target's height,
            // but at least 0.65.
            double baseAngle = TWO_PI * hashUnit(seed ^ 0x7F4A7C15);
            double startRadius = 4.8D + 4.2D * hashUnit(seed ^ 0x1285A2D5);
            double startY = 0.12D + (target.func_213302_cg() + 1.8D) * hashUnit(seed ^ 0x632BE59B);
            double targetY = Math.max(
                    0.65D,
                    target.func_213302_cg() * (0.42D + 0.22D * hashUnit(seed ^ 0x9E3779B9)));
            double waveAmplitude = 0.16D + 0.30D * hashUnit(seed ^ 0xA0761D64);
            double wavePhase = TWO_PI * hashUnit(seed ^ 0xE7037ED1);

            Vector3d previous = absorptionPoint(
                    tail,
                    age,
                    baseAngle,
                    startRadius,
                    startY,
                    targetY,
                    waveAmplitude,
                    wavePhase);
            // Each segment joins the previous point to the next at evenly spaced progress between
            // tail and head.
            for (int segment = 1; segment <= segments; ++segment) {
                float fraction = (float) segment / segments;
                float progress = tail + (head - tail) * fraction;
                Vector3d point = absorptionPoint(
                        progress,
                        age,
                        baseAngle,
                        startRadius,
                        startY,
                        targetY,
                        waveAmplitude,
                        wavePhase);
                // The first 32% of segments from the tail fade in along a smoothstep, which
                // softens the tail.
                float trailFade = smoothstep(
                        MathHelper.func_76131_a(fraction / 0.32F, 0.0F, 1.0F));
                float alpha = intensity * arrivalFade * trailFade;
                // Seeds divisible by 3 use the alternative colour set for both bands.
                boolean hotChakra = Math.floorMod(seed, 3) == 0;
                int outerRed = hotChakra ? 255 : 224;
                int outerGreen = hotChakra ? 48 : 10;
                int outerBlue = hotChakra ? 70 : 20;
                // Each segment is drawn twice: a wide dim outer band with half width 0.046 and
                // alpha up to 118, then a narrow brighter core with half width 0.014 and alpha up
                // to 205.
                drawCameraFacingRibbon(
                        stack,
                        builder,
                        previous,
                        point,
                        0.046F,
                        outerRed,
                        outerGreen,
                        outerBlue,
                        alphaInt(alpha * 118.0F));
                drawCameraFacingRibbon(
                        stack,
                        builder,
                        previous,
                        point,
                        0.014F,
                        255,
                        hotChakra ? 185 : 112,
                        hotChakra ? 158 : 105,
                        alphaInt(alpha * 205.0F));
                previous = point;
            }
        }

        /**
         * Point on a strand path for progress 0 to 1, relative to the target. Horizontal distance
         * shrinks linearly from startRadius to 0 along baseAngle, and height moves linearly from
         * startY to targetY. A sideways wave at right angles to that direction and a vertical bob
         * are scaled by sin(pi*progress), which is 0 at both ends, so the path starts and ends
         * exactly on its fixed points. Example: progress 0.5 with startRadius 6 lies 3 out, with
         * the full wave applied.
         */
        private static Vector3d absorptionPoint(
                float progress,
                float age,
                double baseAngle,
                double startRadius,
                double startY,
                double targetY,
                double waveAmplitude,
                double wavePhase) {
            double bounded = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
            double remaining = 1.0D - bounded;
            double envelope = Math.sin(Math.PI * bounded);
            double wave = Math.sin(
                    bounded * Math.PI * 3.0D + age * 0.075D + wavePhase)
                    * waveAmplitude
                    * envelope;
            double radial = startRadius * remaining;
            double cos = Math.cos(baseAngle);
            double sin = Math.sin(baseAngle);
            double x = cos * radial - sin * wave;
            double z = sin * radial + cos * wave;
            double y = startY + (targetY - startY) * bounded
                    + Math.sin(
                    bounded * Math.PI * 2.0D + age * 0.055D + wavePhase)
                    * 0.19D
                    * envelope;
            return new Vector3d(x, y, z);
        }

        /**
         * Builds one flat quad from start to end whose width direction is the camera's right axis
         * minus its component along the line. It falls back to the camera's up axis when the line
         * runs nearly parallel to right. Very short lines, negligible widths and non-positive
         * alpha draw nothing.
         */
        private static void drawCameraFacingRibbon(
                MatrixStack stack,
                IVertexBuilder builder,
                Vector3d start,
                Vector3d end,
                float halfWidth,
                int red,
                int green,
                int blue,
                int alpha) {
            Vector3d line = end.func_178788_d(start);
            if (line.func_189985_c() < 1.0e-7D || halfWidth <= 0.0005F || alpha <= 0) return;

            // When func_226600_c_ on this matrix returns true, screen x and y are mapped through
            // it as directions with w 0, so translation does not affect them. Otherwise world x
            // and y serve as the axes.
            Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
            Vector3d cameraRight = new Vector3d(1.0D, 0.0D, 0.0D);
            Vector3d cameraUp = new Vector3d(0.0D, 1.0D, 0.0D);
            if (inverse.func_226600_c_()) {
                Vector4f right = cameraAxis(1.0F, 0.0F, inverse);
                Vector4f up = cameraAxis(0.0F, 1.0F, inverse);
                cameraRight = new Vector3d(
                        right.func_195910_a(),
                        right.func_195913_b(),
                        right.func_195914_c());
                cameraUp = new Vector3d(up.func_195910_a(), up.func_195913_b(), up.func_195914_c());
            }

            Vector3d direction = line.func_72432_b();
            Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(
                    cameraRight.func_72430_b(direction)));
            if (projected.func_189985_c() < 1.0e-6D) {
                projected = cameraUp.func_178788_d(direction.func_186678_a(
                        cameraUp.func_72430_b(direction)));
            }
            // Scaled to half width along that direction; if the projection still collapses, world
            // x is used.
            Vector3d side = safeNormalize(projected, new Vector3d(1.0D, 0.0D, 0.0D))
                    .func_186678_a(halfWidth);
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();

            // Corners go start-side, end-side, end+side, start+side, one consistent loop around
            // the quad.
            ribbonVertex(builder, matrix, start.func_178788_d(side), red, green, blue, alpha);
            ribbonVertex(builder, matrix, end.func_178788_d(side), red, green, blue, alpha);
            ribbonVertex(builder, matrix, end.func_178787_e(side), red, green, blue, alpha);
            ribbonVertex(builder, matrix, start.func_178787_e(side), red, green, blue, alpha);
        }

        private static Vector4f cameraAxis(float x, float y, Matrix4f inverse) {
            Vector4f axis = new Vector4f(x, y, 0.0F, 0.0F);
            axis.func_229372_a_(inverse);
            return axis;
        }

        private static void ribbonVertex(
                IVertexBuilder builder,
                Matrix4f matrix,
                Vector3d point,
                int red,
                int green,
                int blue,
                int alpha) {
            builder.func_227888_a_(
                            matrix, (float) point.field_72450_a,
                            (float) point.field_72448_b,
                            (float) point.field_72449_c)
                    .func_225586_a_(red, green, blue, alpha)
                    .func_181675_d();
        }

        /**
         * Normalizes vector, or uses fallback when vector is null or its squared length is under
         * 1e-8.
         */
        private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
            return vector == null || vector.func_189985_c() < 1.0e-8D
                    ? fallback.func_72432_b()
                    : vector.func_72432_b();
        }

        /**
         * Fraction in [0, 1) for negative inputs too: -0.25 gives 0.75.
         */
        private static float positiveFraction(float value) {
            return value - (float) Math.floor(value);
        }

        /**
         * Maps an int into [0, 1] by taking the low 24 bits of mix(value) and dividing by
         * 16,777,215, so both 0 and 1 can occur.
         */
        private static float hashUnit(int value) {
            return (mix(value) & 0x00FFFFFF) / 16_777_215F;
        }

        /**
         * Scrambles the bits of value with alternating xor-shifts and multiplications; hashUnit
         * runs each of its differently xored seeds through it.
         */
        private static int mix(int value) {
            value ^= value >>> 16;
            value *= 0x7FEB352D;
            value ^= value >>> 15;
            value *= 0x846CA68B;
            return value ^ (value >>> 16);
        }

        /**
         * Rounds and clamps to 0..255 so products above or below range still give valid colour
         * bytes.
         */
        private static int alphaInt(float value) {
            return MathHelper.func_76125_a(Math.round(value), 0, 255);
        }

        /**
         * Smoothstep 3x² - 2x³ on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
         */
        private static float smoothstep(float value) {
            float bounded = MathHelper.func_76131_a(value, 0.0F, 1.0F);
            return bounded * bounded * (3.0F - 2.0F * bounded);
        }

        /**
         * Strand count and segments per strand for one particle setting: 5 by 5 for MINIMAL, 9 by
         * 6 for DECREASED, 14 by 7 otherwise. The largest is 98 segments, which is 196 quads per
         * frame at most.
         */
        private static final class RibbonProfile {
            private final int strandCount;
            private final int segments;

            private RibbonProfile(int strandCount, int segments) {
                this.strandCount = strandCount;
                this.segments = segments;
            }

            private static RibbonProfile forStatus(ParticleStatus status) {
                if (status == ParticleStatus.MINIMAL) {
                    return new RibbonProfile(5, 5);
                }
                if (status == ParticleStatus.DECREASED) {
                    return new RibbonProfile(9, 6);
                }
                return new RibbonProfile(14, 7);
            }
        }

        /**
         * Draws the blast as nested spheres once phase 1 has run 60 ticks, right after the
         * pre-blast window. Shell i starts i ticks after the wave begins, so the shells appear one
         * after another, each growing, holding and fading over its 30-tick life.
         */
        private void renderDetonationShells(
                TsuchigumoJutsuEntities.TsuchigumoChargeEntity entity,
                float partialTicks,
                MatrixStack stack,
                IRenderTypeBuffer buffers) {
            if (entity.getPhase() != 1
                    || entity.getPhaseTicks() < 60) {
                return;
            }
            // The whole-tick check above and this interpolated age can disagree near tick 60; a
            // negative wave age skips the frame.
            float waveAge = entity.getVisualPhaseTicks(partialTicks) - 60.0F;
            if (waveAge < 0.0F) {
                return;
            }

            double finalRadius = entity.getBlastRadius();
            // Shell count and each shell's radius both come from TsuchigumoChargeBalance, given
            // the final blast radius.
            int shellCount = TsuchigumoChargeBalance.cascadeShellCount(finalRadius);
            IVertexBuilder builder = buffers.getBuffer(SPHERE_RENDER);
            Vector3d anchor = entity.getDetonationAnchor();
            double renderX = lerp(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
            double renderY = lerp(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
            double renderZ = lerp(partialTicks, entity.field_70136_U, entity.func_226281_cx_());

            stack.func_227860_a_();
            stack.func_227861_a_(
                    anchor.field_72450_a - renderX,
                    anchor.field_72448_b - renderY,
                    anchor.field_72449_c - renderZ);
            for (int shellIndex = 0; shellIndex < shellCount; ++shellIndex) {
                float shellAge = waveAge - shellIndex;
                if (shellAge < 0.0F
                        || shellAge >= SHELL_LIFETIME_TICKS) {
                    continue;
                }
                double shellRadius = TsuchigumoChargeBalance.radiusForCascadeShell(
                        finalRadius,
                        shellIndex);
                // Example: shell 2 at wave age 28 has shell age 26, full growth, fade (30 - 26) /
                // 6 = 0.667 and alpha round(42.7) = 43.
                float growth = MathHelper.func_76131_a(
                        shellAge / SHELL_GROW_TICKS, 0.0F, 1.0F);
                float fadeStart = SHELL_LIFETIME_TICKS - SHELL_FADE_TICKS;
                float fade = shellAge <= fadeStart
                        ? 1.0F
                        : MathHelper.func_76131_a(
                                (SHELL_LIFETIME_TICKS - shellAge)
                                        / SHELL_FADE_TICKS,
                                0.0F,
                                1.0F);
                // The extra 0.1 gives a shell whose balance radius is 0 a small sphere once grown.
                float radius = ((float) shellRadius + 0.1F)
                        * growth;
                int alpha = MathHelper.func_76125_a(
                        Math.round(64.0F * fade), 0, 255);
                if (radius <= 0.0F || alpha == 0) {
                    continue;
                }

                // Spin in degrees per tick rises as a shell sits further inside the final radius:
                // a shell equal to the final radius spins at 25, and one 3 inside spins at 40.
                float spinSpeed = 20.0F
                        + ((float) finalRadius - (float) shellRadius + 1.0F) * 5.0F;
                stack.func_227860_a_();
                // Tilts the sphere by -90 degrees, then spins it by spin rate times shell age
                // before the uniform radius scale. The inner stack entry is closed after each
                // shell so the transforms do not pile up.
                stack.func_227863_a_(
                        Vector3f.field_229179_b_.func_229187_a_(-90.0F));
                stack.func_227863_a_(
                        Vector3f.field_229183_f_.func_229187_a_(-spinSpeed * shellAge));
                stack.func_227862_a_(radius, radius, radius);
                CACHED_SPHERE.render(stack, builder, alpha);
                stack.func_227865_b_();
            }
            stack.func_227865_b_();
        }
    }

    /**
     * Copies the six posed parts the overlay draws; field_178720_f is left out because the overlay
     * keeps it hidden.
     */
    private static void copyBipedPose(BipedModel<?> source, BipedModel<?> target) {
        copyPose(source.field_78116_c, target.field_78116_c);
        copyPose(source.field_78115_e, target.field_78115_e);
        copyPose(source.field_178723_h, target.field_178723_h);
        copyPose(source.field_178724_i, target.field_178724_i);
        copyPose(source.field_178721_j, target.field_178721_j);
        copyPose(source.field_178722_k, target.field_178722_k);
    }

    /**
     * Skips the copy when either part is null.
     */
    private static void copyPose(ModelRenderer source, ModelRenderer target) {
        if (source == null || target == null) return;
        target.func_217177_a(source);
    }

    /**
     * Emits one horizontal square at height y, centred on the origin, with normal straight up.
     * Corner (-h, -h) gets (uvMin, uvMax) and (h, h) gets (uvMax, uvMin), so the texture window
     * grows with the quad.
     */
    private static void drawFormulaQuad(
            MatrixStack stack,
            IVertexBuilder builder,
            float halfSide,
            float y,
            float uvMin,
            float uvMax,
            int red,
            int green,
            int blue,
            int alpha) {
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        formulaVertex(
                builder, matrix, normal, -halfSide, y, -halfSide,
                uvMin, uvMax, red, green, blue, alpha);
        formulaVertex(
                builder, matrix, normal, -halfSide, y, halfSide,
                uvMin, uvMin, red, green, blue, alpha);
        formulaVertex(
                builder, matrix, normal, halfSide, y, halfSide,
                uvMax, uvMin, red, green, blue, alpha);
        formulaVertex(
                builder, matrix, normal, halfSide, y, -halfSide,
                uvMax, uvMax, red, green, blue, alpha);
    }

    private static void formulaVertex(
            IVertexBuilder builder,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha) {
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    /**
     * Linear interpolation: previous 10, current 12 and partialTicks 0.25 give 10.5.
     */
    private static double lerp(float partialTicks, double previous, double current) {
        return previous + (current - previous) * partialTicks;
    }

    /**
     * Biped model on a 64 by 64 texture with every box inflated by 0.30, so it sits slightly
     * outside an equally sized model posed the same way.
     */
    private static final class SourceCreationOverlayModel extends BipedModel<LivingEntity> {
        private static final float DILATION = 0.30F;

        private SourceCreationOverlayModel() {
            super(0.0F, 0.0F, 64, 64);
            // Arms pivot at x ±5 and y 2, legs at x ±1.9 and y 12; head and body pivot at the
            // origin.
            this.field_78116_c = part(0, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F);
            this.field_178720_f = new ModelRenderer(this, 0, 0);
            this.field_178720_f.func_78793_a(0.0F, 0.0F, 0.0F);
            this.field_178720_f.field_78806_j = false;
            this.field_78115_e = part(16, 16, -4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.0F, 0.0F, 0.0F);
            this.field_178723_h = part(0, 16, -3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, -5.0F, 2.0F, 0.0F);
            this.field_178724_i = part(40, 16, -1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 5.0F, 2.0F, 0.0F);
            this.field_178721_j = part(0, 32, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, -1.9F, 12.0F, 0.0F);
            this.field_178722_k = part(16, 32, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 1.9F, 12.0F, 0.0F);
        }

        private ModelRenderer part(
                int textureX,
                int textureY,
                float boxX,
                float boxY,
                float boxZ,
                float width,
                float height,
                float depth,
                float pivotX,
                float pivotY,
                float pivotZ) {
            ModelRenderer part = new ModelRenderer(this, textureX, textureY);
            part.func_228301_a_(
                    boxX, boxY, boxZ, width, height, depth, DILATION);
            part.func_78793_a(pivotX, pivotY, pivotZ);
            return part;
        }
    }

    /**
     * Unit sphere spanning latitude -90 to 90 degrees whose texture coordinates are wobbled every
     * frame. Each vertex stores 13 floats: position, UV, a normal equal to the position, an
     * envelope, and sine and cosine of two fixed wave angles.
     */
    private static final class DomeMesh {
        private static final int VALUES_PER_VERTEX = 13;
        private static final int ENVELOPE = 8;
        private static final int U_WAVE_SIN = 9;
        private static final int U_WAVE_COS = 10;
        private static final int V_WAVE_SIN = 11;
        private static final int V_WAVE_COS = 12;

        private final float[] vertices;

        /**
         * Four vertices per cell, stack by stack and slice by slice. V is flipped, so it is 1 at
         * the bottom pole and 0 at the top.
         */
        private DomeMesh(int slices, int stacks) {
            this.vertices = new float[slices * stacks * 4 * VALUES_PER_VERTEX];
            int cursor = 0;

            for (int stack = 0; stack < stacks; ++stack) {
                float v0 = stack / (float) stacks;
                float v1 = (stack + 1) / (float) stacks;
                double latitude0 = -Math.PI * 0.5D + Math.PI * v0;
                double latitude1 = -Math.PI * 0.5D + Math.PI * v1;

                for (int slice = 0; slice < slices; ++slice) {
                    float u0 = slice / (float) slices;
                    float u1 = (slice + 1) / (float) slices;
                    double angle0 = TWO_PI * u0;
                    double angle1 = TWO_PI * u1;

                    cursor = putVertex(vertices, cursor, latitude0, angle0, u0, 1.0F - v0);
                    cursor = putVertex(vertices, cursor, latitude1, angle0, u0, 1.0F - v1);
                    cursor = putVertex(vertices, cursor, latitude1, angle1, u1, 1.0F - v1);
                    cursor = putVertex(vertices, cursor, latitude0, angle1, u1, 1.0F - v0);
                }
            }
        }

        /**
         * Uses angle-addition identities on the stored values: uWave equals sin(4πv + phase) and
         * vWave equals sin(4πu - 0.73·phase), so the waves move as warpPhase grows. U shifts by up
         * to 0.018 and V by up to 0.024 beyond vOffset, both scaled by the envelope.
         */
        private void render(
                MatrixStack stack,
                IVertexBuilder builder,
                float vOffset,
                float warpPhase,
                int red,
                int green,
                int blue,
                int alpha) {
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            float phaseSin = (float) Math.sin(warpPhase);
            float phaseCos = (float) Math.cos(warpPhase);
            float secondaryPhase = warpPhase
                    * 0.73F;
            float secondarySin = (float) Math.sin(secondaryPhase);
            float secondaryCos = (float) Math.cos(secondaryPhase);

            for (int cursor = 0; cursor < vertices.length;
                 cursor += VALUES_PER_VERTEX) {
                float x = vertices[cursor];
                float y = vertices[cursor + 1];
                float z = vertices[cursor + 2];
                float envelope = vertices[cursor + ENVELOPE];
                float uWave = vertices[cursor + U_WAVE_SIN] * phaseCos
                        + vertices[cursor + U_WAVE_COS] * phaseSin;
                float vWave = vertices[cursor + V_WAVE_SIN] * secondaryCos
                        - vertices[cursor + V_WAVE_COS] * secondarySin;
                float warpedU = vertices[cursor + 3]
                        + 0.018F
                        * envelope
                        * uWave;
                float warpedV = vertices[cursor + 4] + vOffset
                        + 0.024F
                        * envelope
                        * vWave;
                builder.func_227888_a_(matrix, x, y, z)
                        .func_225586_a_(red, green, blue, alpha)
                        .func_225583_a_(warpedU, warpedV)
                        .func_227891_b_(OverlayTexture.field_229196_a_)
                        .func_227886_a_(FULL_LIGHT)
                        .func_227887_a_(
                                normal,
                                vertices[cursor + 5],
                                vertices[cursor + 6],
                                vertices[cursor + 7])
                        .func_181675_d();
            }
        }

        /**
         * The envelope is cos(latitude): 1 at the equator and 0 at the poles, so the UV warp is
         * strongest at the equator and vanishes at the poles.
         */
        private static int putVertex(
                float[] values, int cursor, double latitude, double angle,
                float u, float v) {
            float radial = (float) Math.cos(latitude);
            float x = radial * (float) Math.cos(angle);
            float y = (float) Math.sin(latitude);
            float z = radial * (float) Math.sin(angle);
            values[cursor++] = x;
            values[cursor++] = y;
            values[cursor++] = z;
            values[cursor++] = u;
            values[cursor++] = v;
            values[cursor++] = x;
            values[cursor++] = y;
            values[cursor++] = z;
            float envelope = Math.max(
                    0.0F,
                    radial);
            double uWaveAngle = 4.0D * Math.PI * v;
            double vWaveAngle = 4.0D * Math.PI * u;
            values[cursor++] = envelope;
            values[cursor++] = (float) Math.sin(uWaveAngle);
            values[cursor++] = (float) Math.cos(uWaveAngle);
            values[cursor++] = (float) Math.sin(vWaveAngle);
            values[cursor++] = (float) Math.cos(vWaveAngle);
            return cursor;
        }
    }

    /**
     * Unit sphere for the blast shells with 8 floats per vertex: position, UV and a normal equal
     * to the position. Phi runs from the top pole (y 1) at v 0 to the bottom (y -1) at v 1.
     */
    private static final class SphereMesh {
        private static final int VALUES_PER_VERTEX = 8;
        private final float[] vertices;

        private SphereMesh(int slices, int stacks) {
            this.vertices = new float[slices * stacks * 4 * VALUES_PER_VERTEX];
            int cursor = 0;
            for (int stack = 0; stack < stacks; ++stack) {
                float v0 = stack / (float) stacks;
                float v1 = (stack + 1) / (float) stacks;
                double phi0 = Math.PI * v0;
                double phi1 = Math.PI * v1;
                for (int slice = 0; slice < slices; ++slice) {
                    float u0 = slice / (float) slices;
                    float u1 = (slice + 1) / (float) slices;
                    double theta0 = TWO_PI * u0;
                    double theta1 = TWO_PI * u1;
                    cursor = putVertex(vertices, cursor, phi0, theta0, u0, v0);
                    cursor = putVertex(vertices, cursor, phi1, theta0, u0, v1);
                    cursor = putVertex(vertices, cursor, phi1, theta1, u1, v1);
                    cursor = putVertex(vertices, cursor, phi0, theta1, u1, v0);
                }
            }
        }

        /**
         * Emits the cached vertices in white with the given alpha and FULL_LIGHT, and passes the
         * normals with the current normal matrix.
         */
        private void render(MatrixStack stack, IVertexBuilder builder, int alpha) {
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            for (int cursor = 0; cursor < vertices.length; cursor += VALUES_PER_VERTEX) {
                float x = vertices[cursor];
                float y = vertices[cursor + 1];
                float z = vertices[cursor + 2];
                float u = vertices[cursor + 3];
                float v = vertices[cursor + 4];
                float normalX = vertices[cursor + 5];
                float normalY = vertices[cursor + 6];
                float normalZ = vertices[cursor + 7];
                builder.func_227888_a_(matrix, x, y, z)
                        .func_225586_a_(0xFF, 0xFF, 0xFF, alpha)
                        .func_225583_a_(u, v)
                        .func_227891_b_(OverlayTexture.field_229196_a_)
                        .func_227886_a_(FULL_LIGHT)
                        .func_227887_a_(normal, normalX, normalY, normalZ)
                        .func_181675_d();
            }
        }

        private static int putVertex(
                float[] values, int cursor, double phi, double theta, float u, float v) {
            float sinPhi = (float) Math.sin(phi);
            float x = sinPhi * (float) Math.cos(theta);
            float y = (float) Math.cos(phi);
            float z = sinPhi * (float) Math.sin(theta);
            values[cursor++] = x;
            values[cursor++] = y;
            values[cursor++] = z;
            values[cursor++] = u;
            values[cursor++] = v;
            values[cursor++] = x;
            values[cursor++] = y;
            values[cursor++] = z;
            return cursor;
        }
    }

    private static final class ScrollingUvVertexBuilder implements IVertexBuilder {
        private final IVertexBuilder delegate;
        private final float vOffset;

        private ScrollingUvVertexBuilder(IVertexBuilder delegate, float vOffset) {
            this.delegate = delegate;
            this.vOffset = vOffset;
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            this.delegate.func_225582_a_(x, y, z);
            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
            this.delegate.func_225586_a_(red, green, blue, alpha);
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            this.delegate.func_225583_a_(u, v + this.vOffset);
            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) {
            this.delegate.func_225585_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) {
            this.delegate.func_225587_b_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) {
            this.delegate.func_225584_a_(x, y, z);
            return this;
        }

        @Override
        public void func_181675_d() {
            this.delegate.func_181675_d();
        }
    }

    /**
     * Extends RenderType so the factories below can use its state constants and its func_228633_a_
     * factory.
     */
    private static final class TsuchigumoRenderTypes extends RenderType {
        /**
         * Colour blends source alpha over one minus source alpha, while alpha adds the source
         * alpha to the destination's remaining share. Clearing disables blending and restores the
         * default blend function.
         */
        private static final RenderState.TransparencyState TRANSLUCENT =
                new RenderState.TransparencyState(
                        "iceeramen_tsuchigumo_translucency",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFuncSeparate(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                    GlStateManager.SourceFactor.ONE,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });
        /**
         * Adds source colour, weighted by its alpha, onto the destination, so overlapping ribbons
         * brighten.
         */
        private static final RenderState.TransparencyState ADDITIVE =
                new RenderState.TransparencyState(
                        "iceeramen_tsuchigumo_additive",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFunc(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });

        private TsuchigumoRenderTypes(
                String name,
                VertexFormat format,
                int drawMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(
                    name,
                    format,
                    drawMode,
                    bufferSize,
                    useDelegate,
                    needsSorting,
                    setupTask,
                    clearTask);
        }

        /**
         * Textured translucent type with a 65536-byte buffer; the two true flags are the
         * useDelegate and needsSorting arguments, as this class's constructor names them.
         */
        private static RenderType translucentLit(
                String name, ResourceLocation texture) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(
                                    new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Differs from depthTestedTranslucentLit only in what func_228727_a_ receives:
         * field_228495_E_ here and field_228496_F_ there.
         */
        private static RenderType depthWritingTranslucentLit(
                String name, ResourceLocation texture) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(
                                    new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228715_a_(field_228494_D_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        /**
         * translucentLit plus a func_228715_a_(field_228494_D_) call.
         */
        private static RenderType depthTestedTranslucentLit(
                String name, ResourceLocation texture) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(
                                    new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228715_a_(field_228494_D_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Untextured type with a 32768-byte buffer and the ADDITIVE state; ribbonVertex writes
         * only position and colour into its builders.
         */
        private static RenderType untexturedAdditive(String name) {
            return RenderType.func_228633_a_(
                    name,
                    DefaultVertexFormats.field_181706_f,
                    7,
                    32768,
                    false,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(field_228523_o_)
                            .func_228726_a_(ADDITIVE)
                            .func_228716_a_(field_228533_y_)
                            .func_228723_a_(field_228520_l_)
                            .func_228713_a_(field_228517_i_)
                            .func_228715_a_(field_228494_D_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }
    }
}
