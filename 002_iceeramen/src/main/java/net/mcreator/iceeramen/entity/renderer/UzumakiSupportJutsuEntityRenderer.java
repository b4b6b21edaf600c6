/*
 * Draws two jutsu effects on the client: a heal-bite transfer built from glowing ribbons, rings,
 * spirals and camera-facing quads, and a four-strand chain drawn as oriented link models along
 * computed point paths. ModelRegisterHandler binds each renderer to its entity type when the model
 * registry event fires. Each frame, both renderers read the entity state and interpolated progress
 * values. They build positions relative to the entity in a look/right/up frame and write vertices
 * at full brightness through the static helpers at the bottom. The chain renderer builds one path
 * per strand, counts links from the path length, and in the sealing state reuses the same paths to
 * move tinted chakra fragments. The helpers keep no state between calls, and every helper that
 * pushes the matrix stack pops it before returning.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastAnimationTiming;
import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakRenderer;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormRenderer;
import net.mcreator.iceeramen.client.render.mode.UzumakiChainsSealingVisualPlan;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinition;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.Model;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * The client-only marker keeps this class out of a dedicated server; the two nested renderers and
 * the link model carry the same marker.
 */
@OnlyIn(Dist.CLIENT)
public final class UzumakiSupportJutsuEntityRenderer {

    /**
     * Packed lightmap value written into every vertex here and passed to the chain base renderer,
     * so effects ignore world and block light.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    private static final float TWO_PI = (float) (Math.PI * 2.0D);
    private static final ResourceLocation CHAIN_TEXTURE = new ResourceLocation("iceeramen", "textures/entities/chainlink_gold.png");
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Both render types sample the same white texture, so every colour comes from the vertex tint.
     * CHAIN_RENDER receives the solid link models; GLOW_RENDER receives ribbons, rings, camera
     * quads and the faint halo copy of each link.
     */
    private static final RenderType CHAIN_RENDER = RenderType.func_228638_b_(WHITE_TEXTURE);
    private static final RenderType GLOW_RENDER = RenderType.func_228644_e_(WHITE_TEXTURE);
    /**
     * Reference up vector for building right vectors and default normals; sharing it is harmless
     * because Vector3d operations return new instances.
     */
    private static final Vector3d WORLD_UP = new Vector3d(0.0D, 1.0D, 0.0D);

    /**
     * Not instantiable; the class only groups the nested renderers, the link model and the static
     * drawing helpers.
     */
    private UzumakiSupportJutsuEntityRenderer() {
    }

    /**
     * Event listener that binds the two jutsu entity types to their renderers.
     */
    public static class ModelRegisterHandler {

        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Each registration pairs an entity type with a constructor reference, so the registry
            // creates the renderer instance and hands it the render manager.
            RenderingRegistry.registerEntityRenderingHandler(UzumakiJutsuEntities.HEAL_BITE_TRANSFER, HealBiteRenderer::new);
            RenderingRegistry.registerEntityRenderingHandler(UzumakiJutsuEntities.UZUMAKI_CHAINS, ChainsRenderer::new);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class HealBiteRenderer extends EntityRenderer<UzumakiJutsuEntities.HealBiteTransferEntity> {

        public HealBiteRenderer(EntityRendererManager renderManager) {
            super(renderManager);
            // Shadow radius is zero, so the base renderer draws no ground shadow under the effect.
            this.field_76989_e = 0.0F;
        }

        @Override
        public void func_225623_a_(UzumakiJutsuEntities.HealBiteTransferEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            // A fully concealed player owner hides the whole effect, including the base render
            // call below; a null or non-player owner never hides it.
            if (isOwnerFullyConcealed(entity.getOwnerLiving())) {
                return;
            }
            // Age in ticks plus the frame fraction, so animations advance smoothly between ticks;
            // 40 ticks at partial 0.5 gives 40.5.
            float age = (float) entity.field_70173_aa + partialTicks;
            // Each state draws its own phase: the braid while transferring, the broken spiral
            // while fizzling, and the palm seal while primed.
            if (entity.getState() == UzumakiJutsuEntities.HealBiteTransferEntity.STATE_TRANSFER) {
                renderTransfer(entity, age, partialTicks, matrixStack, buffer);
            } else if (entity.getState() == UzumakiJutsuEntities.HealBiteTransferEntity.STATE_FIZZLE) {
                renderFizzle(entity, age, partialTicks, matrixStack, buffer);
            } else {
                renderPrime(entity, age, partialTicks, matrixStack, buffer);
            }
            // The base renderer runs after the effect geometry and gets the world light passed in,
            // unlike the chains renderer, which forces full light.
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(UzumakiJutsuEntities.HealBiteTransferEntity entity) {
            // Required by the base class; all geometry here picks its own render type rather than
            // relying on this lookup.
            return WHITE_TEXTURE;
        }

        /**
         * Palm seal shown before the transfer: a pulsing ring, a rotating spiral and a small inner
         * ring at the palm, six ribbons from wrist to palm, and two camera-facing glows, all
         * dimming as prime progress rises.
         */
        private static void renderPrime(UzumakiJutsuEntities.HealBiteTransferEntity entity, float age, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer) {
            Vector3d localCenter = entity.getRenderLocalOffset(partialTicks);
            LocalCasterFrame frame = casterFrame(entity, localCenter, partialTicks);
            float primeProgress = entity.getPrimeProgress(partialTicks);
            // focus falls from 1 at the start of priming to 0 at the end along an S-curve, so the
            // glyph starts bright and eases out.
            float focus = 1.0F - smoothstep(primeProgress);
            // Pulse swings between 0.68 and 1.0; the low five bits of the visual seed shift the
            // phase so separate entities do not pulse in step.
            float pulse = 0.84F + 0.16F * MathHelper.func_76126_a(age * 0.62F + (float) (entity.getVisualSeed() & 31));
            // presence maps focus linearly onto 0.35..1, so at full prime progress the seal still
            // shows at 35% of its alpha; the outer ring then gets alpha(94 × 0.35) = 33.
            float presence = MathHelper.func_76131_a(0.35F + focus * 0.65F, 0.25F, 1.0F);

            Vector3d palm = frame.palm;
            // The wrist point sits 0.12 back along the look and 0.18 against up from the palm,
            // giving the ribbons a start point away from the palm.
            Vector3d wrist = palm
                    .func_178788_d(frame.look.func_186678_a(0.12D))
                    .func_178788_d(frame.up.func_186678_a(0.18D));
            IVertexBuilder glowBuilder = buffer.getBuffer(GLOW_RENDER);
            // Three layers at the palm: the outer ring, the spiral pushed 0.015 along the look,
            // and the inner ring 0.012 behind, so the layers are slightly separated along the look
            // axis.
            drawDiscRing(matrixStack, glowBuilder, palm, frame.right, frame.up, 0.18F * pulse, 26, 0xFF, 0x2A, 0x10, alpha(94.0F * presence));
            drawSpiralGlyph(matrixStack, glowBuilder, palm.func_178787_e(frame.look.func_186678_a(0.015D)), frame.right, frame.up, 0.205F * pulse, age * 0.70F, 0xFF, 0xBC, 0x2E, alpha(92.0F * presence));
            drawDiscRing(matrixStack, glowBuilder, palm.func_178788_d(frame.look.func_186678_a(0.012D)), frame.right, frame.up, 0.075F * pulse, 18, 0xFF, 0xE0, 0x5C, alpha(118.0F * presence));

            // Six ribbons fanned around the wrist-to-palm line; each starts at 35% of its sideways
            // offset and ends at the full offset plus 0.05 forward, so they spread as they reach
            // the palm.
            for (int index = 0; index < 6; index++) {
                // Angles are 60 degrees apart, and the whole fan is turned by the low four bits of
                // the seed times 0.11 radians (up to 1.65).
                float directionAngle = (float) index * (TWO_PI / 6.0F) + (float) (entity.getVisualSeed() & 15) * 0.11F;
                // The sideways reach breathes between 0.027 and 0.083, because a wobble of ±0.028
                // is added to the base 0.055.
                float wobble = MathHelper.func_76126_a(age * 0.42F + directionAngle) * 0.028F;
                Vector3d side = frame.right.func_186678_a(MathHelper.func_76134_b(directionAngle) * (0.055D + wobble));
                Vector3d lift = frame.up.func_186678_a(MathHelper.func_76126_a(directionAngle) * 0.035D);
                Vector3d start = wrist.func_178787_e(side.func_186678_a(0.35D)).func_178787_e(lift);
                Vector3d end = palm.func_178787_e(side).func_178787_e(lift.func_186678_a(0.5D)).func_178787_e(frame.look.func_186678_a(0.050D));
                // Even ribbons are deep red and odd ones amber; base alpha also climbs by 4 per
                // index, from 64 to 84, before presence scales it.
                int red = index % 2 == 0 ? 0xD2 : 0xFF;
                int green = index % 2 == 0 ? 0x1C : 0xB2;
                int blue = index % 2 == 0 ? 0x0C : 0x2E;
                drawRibbon(matrixStack, glowBuilder, start, end, 0.018F + 0.006F * pulse, red, green, blue, alpha((64.0F + index * 4.0F) * presence), frame.up);
            }

            // Two camera-facing glows: a wide dark-red one 0.05 above the entity centre spinning
            // at −18 degrees per tick, and a smaller gold one at the palm spinning at +31.
            drawCameraQuad(matrixStack, glowBuilder, localCenter.func_72441_c(0.0D, 0.05D, 0.0D), 0.34F * pulse, 0.34F * pulse, age * -18.0F, 0xBE, 0x18, 0x0C, alpha(34.0F * presence));
            drawCameraQuad(matrixStack, glowBuilder, palm, 0.20F * pulse, 0.20F * pulse, age * 31.0F, 0xFF, 0xD6, 0x4A, alpha(66.0F * presence));
        }

        /**
         * Transfer phase: six braided strands from the caster's palm to the target anchor, a
         * spiral at the palm, and two rings plus a glow at the target, all fading out as transfer
         * progress rises.
         */
        private static void renderTransfer(UzumakiJutsuEntities.HealBiteTransferEntity entity, float age, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer) {
            Vector3d centerLocal = entity.getRenderMidpoint(partialTicks);
            // The midpoint minus the local offset recovers the entity position in the anchors'
            // space; subtracting it from both anchors turns them into offsets from the entity,
            // which is where the matrix stack origin sits during entity rendering.
            Vector3d entityPos = centerLocal.func_178788_d(entity.getRenderLocalOffset(partialTicks));
            Vector3d caster = entity.getCasterAnchor(partialTicks).func_178788_d(entityPos);
            Vector3d target = entity.getTargetAnchor(partialTicks).func_178788_d(entityPos);
            LocalCasterFrame frame = casterFrame(entity, caster, partialTicks);
            Vector3d from = frame.palm;
            Vector3d to = target;

            // When palm and target coincide, the direction falls back to the caster's look, so the
            // frame below stays defined.
            Vector3d direction = safeNormalize(to.func_178788_d(from), frame.look);
            Vector3d horizontal = safeRight(direction);
            // For a level direction of +Z, horizontal is +X and this cross product gives (0, −1,
            // 0), so even strands with positive arcLift bow toward world down and odd strands bow
            // the other way at 0.55 of that height.
            Vector3d vertical = safeNormalize(horizontal.func_72431_c(direction), WORLD_UP);
            float transferProgress = entity.getTransferProgress(partialTicks);
            // This float shadows only the name as a variable; the alpha(...) calls below still
            // reach the static method, while bare alpha is this fade factor.
            float alpha = 1.0F - smoothstep(transferProgress);
            IVertexBuilder glowBuilder = buffer.getBuffer(GLOW_RENDER);

            // Braided strands from the caster's palm to the target anchor, both
            // taken relative to the entity position.
            for (int strand = 0; strand < 6; strand++) {
                Vector3d previous = from;
                // Each strand's wave moves at 0.24 plus 0.026 radians per tick per strand index
                // and starts 72 degrees further along per index, with a seed-based shift of up to
                // 1.55 radians.
                float strandPhase = age * (0.24F + strand * 0.026F) + strand * (TWO_PI / 5.0F) + (float) (entity.getVisualSeed() & 31) * 0.05F;
                // 22 segments per strand; previous starts at the palm, so the first segment leaves
                // from the exact palm point.
                for (int sample = 1; sample <= 22; sample++) {
                    float t = (float) sample / 22.0F;
                    float wave = MathHelper.func_76126_a(t * TWO_PI * 1.80F + strandPhase);
                    // arcLift is zero at both ends and peaks midway at 0.20 plus 0.012 per strand.
                    // The sideways wave is not tapered, so strand ends scatter around the target
                    // by up to 0.07 plus 0.006 per strand.
                    float arcLift = MathHelper.func_76126_a(t * 3.14159F) * (0.20F + strand * 0.012F);
                    Vector3d point = lerp(from, to, t)
                            .func_178787_e(horizontal.func_186678_a(wave * (0.070F + strand * 0.006F)))
                            .func_178787_e(vertical.func_186678_a(arcLift * (strand % 2 == 0 ? 1.0F : -0.55F)));
                    // Colour cycles with strand % 3: 0 gives (FF, 24, 12), 1 gives (DA, C4, 12)
                    // and 2 gives (DA, 24, 3A); base alpha drops by 3 per strand from 78.
                    int red = strand % 3 == 0 ? 0xFF : 0xDA;
                    int green = strand % 3 == 1 ? 0xC4 : 0x24;
                    int blue = strand % 3 == 2 ? 0x3A : 0x12;
                    drawRibbon(matrixStack, glowBuilder, previous, point, 0.026F, red, green, blue, alpha((78.0F - strand * 3.0F) * alpha), vertical);
                    previous = point;
                }
            }

            // Spiral sits 0.035 from the palm toward the target and turns with age.
            drawSpiralGlyph(matrixStack, glowBuilder, from.func_178787_e(direction.func_186678_a(0.035D)), horizontal, vertical, 0.18F, age, 0xFF, 0xB8, 0x2A, alpha(92.0F * alpha));

            // Arrival marker at the target.
            drawDiscRing(matrixStack, glowBuilder, to, horizontal, vertical, 0.44F + 0.06F * MathHelper.func_76126_a(age * 0.36F), 30, 0x2A, 0xFF, 0x56, alpha(114.0F * alpha));
            drawDiscRing(matrixStack, glowBuilder, to.func_178787_e(vertical.func_186678_a(0.020D)), horizontal, vertical, 0.25F, 22, 0xB8, 0xFF, 0xA8, alpha(84.0F * alpha));
            drawCameraQuad(matrixStack, glowBuilder, to, 0.46F, 0.46F, age * 24.0F, 0x40, 0xFF, 0x56, alpha(78.0F * alpha));
        }

        /**
         * Fizzle phase: a gapped spiral, eight rays around the palm and a red glow. All of them
         * shrink in width and alpha as fizzle progress rises, while the rays grow longer.
         */
        private static void renderFizzle(UzumakiJutsuEntities.HealBiteTransferEntity entity, float age, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer) {
            Vector3d localCenter = entity.getRenderLocalOffset(partialTicks);
            LocalCasterFrame frame = casterFrame(entity, localCenter, partialTicks);
            Vector3d palm = frame.palm;
            // fade runs from 1 down to 0 along an S-curve; every size and alpha below is
            // multiplied by it, so at fade 0 each piece is skipped by its draw helper.
            float fade = 1.0F - smoothstep(entity.getFizzleProgress(partialTicks));
            IVertexBuilder glowBuilder = buffer.getBuffer(GLOW_RENDER);

            drawBrokenSpiral(matrixStack, glowBuilder, palm, frame.right, frame.up, 0.26F * fade, age * 1.40F, fade);
            for (int index = 0; index < 8; index++) {
                float angle = index * (TWO_PI / 8.0F) + age * 0.08F;
                Vector3d dir = frame.right.func_186678_a(MathHelper.func_76134_b(angle)).func_178787_e(frame.up.func_186678_a(MathHelper.func_76126_a(angle)));
                Vector3d start = palm.func_178787_e(dir.func_186678_a(0.060D));
                // Ray length grows from 0.14 at fade 1 to 0.25 at fade 0. Each ray's end is also
                // pulled back along the look by 0.035 per index, so ray 7 ends 0.245 behind the
                // palm.
                Vector3d end = palm.func_178787_e(dir.func_186678_a(0.14D + 0.11D * (1.0F - fade))).func_178788_d(frame.look.func_186678_a(0.035D * index));
                drawRibbon(matrixStack, glowBuilder, start, end, 0.018F * fade, 0xFF, index % 2 == 0 ? 0x34 : 0xBE, 0x12, alpha((74.0F - index * 3.0F) * fade), frame.look);
            }
            // Palm glow spins at −35 degrees per tick and shrinks with fade.
            drawCameraQuad(matrixStack, glowBuilder, palm, 0.22F * fade, 0.22F * fade, age * -35.0F, 0xFF, 0x2E, 0x10, alpha(62.0F * fade));
        }

        /**
         * Builds an orthonormal frame and a palm point from the owner's look vector; a null owner
         * gets a fixed +Z look, so the effect still draws without a loaded owner.
         */
        private static LocalCasterFrame casterFrame(UzumakiJutsuEntities.HealBiteTransferEntity entity, Vector3d localCenter, float partialTicks) {
            LivingEntity owner = entity.getOwnerLiving();
            Vector3d look = owner == null
                    ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(look);
            Vector3d up = safeNormalize(right.func_72431_c(look), WORLD_UP);
            // Worked example for a level look of +Z: right is +X and up computes to (0, −1, 0), so
            // the palm lands 0.18 along +Z, 0.34 along +X and 0.22 higher in world Y than
            // localCenter.
            Vector3d palm = localCenter.func_178787_e(look.func_186678_a(0.18D))
                    .func_178787_e(right.func_186678_a(0.34D))
                    .func_178788_d(up.func_186678_a(0.22D));
            return new LocalCasterFrame(look, right, up, palm);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class ChainsRenderer extends EntityRenderer<UzumakiJutsuEntities.UzumakiChainsEntity> {

        /**
         * Number of parallel chains; startOffset and endOffset place them in lanes −1.5, −0.5, 0.5
         * and 1.5 around the centre line.
         */
        private static final int STRAND_COUNT = 4;
        /**
         * Gap between link centres in blocks (0.28); renderLinksOnPath divides the path length by
         * it to count links.
         */
        private static final float LINK_SPACING = 7.0F / 25.0F;
        /**
         * One link model per renderer instance; it holds no per-entity state, so every chain
         * entity draws through it.
         */
        private final ChainLinkModel chainModel = new ChainLinkModel();

        public ChainsRenderer(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0.0F;
        }

        /**
         * Per frame: derive the fade alpha from the state, and draw coils while starting up or
         * when the chain is too short. Otherwise draw four strands of links, a wrap around a bound
         * target, and in state 6 the sealing flow along the same strand paths.
         */
        @Override
        public void func_225623_a_(UzumakiJutsuEntities.UzumakiChainsEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            if (isOwnerFullyConcealed(entity.getOwnerLiving())) {
                return;
            }
            Vector3d start = entity.getRenderLocalStart(partialTicks);
            Vector3d end = entity.getRenderLocalEnd(partialTicks);
            // The direction falls back to +Z; right and up are derived from it the same way as the
            // caster frame, so for a level +Z direction up is world down.
            Vector3d direction = safeNormalize(entity.getDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction);
            Vector3d up = safeNormalize(right.func_72431_c(direction), WORLD_UP);
            float age = (float) entity.field_70173_aa + partialTicks;
            // State 4 fades alpha out with fade progress; state 3 dims it by at most 28%, so miss
            // progress 0.5 gives 1 − 0.28 × 0.5 = 0.86.
            float alpha = entity.getState() == 4 ? 1.0F - smoothstep(entity.getFadeProgress(partialTicks)) : 1.0F;
            if (entity.getState() == 3) {
                alpha *= 1.0F - 0.28F * smoothstep(entity.getMissProgress(partialTicks));
            }
            // Both buffers are fetched once and shared by every link and glow call below.
            IVertexBuilder chainBuilder = buffer.getBuffer(CHAIN_RENDER);
            IVertexBuilder glowBuilder = buffer.getBuffer(GLOW_RENDER);

            // A squared distance of 0.0064 means start and end lie within 0.08 blocks. Such
            // chains, and state 0, draw coils at the start point and return early, still running
            // the base render at full light.
            if (entity.getState() == 0 || start.func_72436_e(end) <= 0.0064D) {
                renderStartupCoils(entity, matrixStack, chainBuilder, glowBuilder, start, direction, right, up, age, alpha, partialTicks);
                super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
                return;
            }

            // Paths are kept per strand so the sealing flow samples exactly the link positions
            // drawn this frame.
            Vector3d[][] paths = new Vector3d[STRAND_COUNT][];
            for (int strand = 0; strand < STRAND_COUNT; strand++) {
                Vector3d[] path = buildChainPath(entity, strand, start, end, direction, right, up, age, partialTicks);
                paths[strand] = path;
                renderLinksOnPath(matrixStack, chainBuilder, glowBuilder, path, age, alpha, strand, false);
            }
            // The wrap is centred on the chain end and appears for states 2, 5 and 6, and for
            // state 4 while a target exists.
            if (isBoundVisual(entity)) {
                renderBindWrap(entity, matrixStack, chainBuilder, glowBuilder, end, right, up, age, alpha);
            }
            if (entity.getState() == 6) {
                for (int strand = 0; strand < STRAND_COUNT; strand++) {
                    renderSealingFlow(entity, matrixStack, buffer, paths[strand], age, alpha, strand, partialTicks);
                }
            }

            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(UzumakiJutsuEntities.UzumakiChainsEntity entity) {
            return WHITE_TEXTURE;
        }

        /**
         * Coils: each strand is a 14-point helix behind the start point whose radius grows, and
         * which stretches forward along the direction, as startup progress rises.
         */
        private void renderStartupCoils(UzumakiJutsuEntities.UzumakiChainsEntity entity, MatrixStack matrixStack, IVertexBuilder chainBuilder, IVertexBuilder glowBuilder, Vector3d center, Vector3d direction, Vector3d right, Vector3d up, float age, float alpha, float partialTicks) {
            float progress = smoothstep(entity.getStartupProgress(partialTicks));
            for (int strand = 0; strand < STRAND_COUNT; strand++) {
                // Strands start 0.8976 radians apart, shifted as a group by the low six bits of
                // the seed times 0.031.
                float phase = strand * 0.8975979F + (float) (entity.getVisualSeed() & 63) * 0.031F;
                Vector3d[] path = new Vector3d[14];
                for (int index = 0; index < path.length; index++) {
                    float t = (float) index / (float) (path.length - 1);
                    // Each coil spans one turn plus 0.05 plus 0.05 per strand, so outer strands
                    // wind slightly more; the whole coil turns 0.12 radians per tick.
                    float angle = phase + t * TWO_PI * (1.05F + 0.05F * strand) + age * 0.12F;
                    // Radius examples: strand 0 grows from 0.16 × 0.74 = 0.118 at progress 0 to
                    // 0.16 at 1, and strand 3 grows from 0.176 to 0.238.
                    float radius = (0.16F + 0.026F * strand) * (0.74F + 0.26F * progress);
                    // The up term is squashed to 64% of the radius, offset by −0.09 and +0.035 per
                    // strand. The forward term is zero at progress 0, so the coil stretches into a
                    // spiral up to 0.42 plus 0.015 per strand long only as progress reaches 1.
                    path[index] = center.func_178788_d(direction.func_186678_a(0.18D + 0.03D * strand))
                            .func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * radius))
                            .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * radius * 0.64F - 0.09F + 0.035F * strand))
                            .func_178787_e(direction.func_186678_a(t * progress * (0.42F + strand * 0.015F)));
                }
                // Coil alpha starts at 72% and reaches full at progress 1; startup = true caps
                // each coil at 12 links.
                renderLinksOnPath(matrixStack, chainBuilder, glowBuilder, path, age, alpha * (0.72F + 0.28F * progress), strand, true);
            }
        }

        /**
         * 24 points from strand start to end: the straight line plus a sideways wave and an arch,
         * both tapered to zero at the ends, plus a droop that grows with t². For miss visuals the
         * points also blend down toward a ground line.
         */
        private static Vector3d[] buildChainPath(UzumakiJutsuEntities.UzumakiChainsEntity entity, int strand, Vector3d start, Vector3d end, Vector3d direction, Vector3d right, Vector3d up, float age, float partialTicks) {
            Vector3d strandStart = start.func_178787_e(startOffset(strand, direction, right, up));
            Vector3d strandEnd = end.func_178787_e(endOffset(entity, strand, direction, right, up, partialTicks));
            int state = entity.getState();
            float travel = entity.getTravelProgress(partialTicks);
            float missProgress = entity.getMissProgress(partialTicks);
            float boundProgress = entity.getBoundProgress(partialTicks);
            // Strand phase steps 1.117 radians per strand, plus the seed's low eight bits times
            // 0.017.
            float strandPhase = strand * 1.1170107F + (float) (entity.getVisualSeed() & 255) * 0.017F;
            // The span has a floor of 0.10 and feeds the wave and arch sizes below.
            double naturalSpan = Math.max(0.10D, strandStart.func_72438_d(strandEnd));
            boolean miss = isMissVisual(entity);
            boolean bound = isBoundVisual(entity);
            // slack is 0 unless a miss is shown. In state 3 it ramps along a delayed S-curve: miss
            // progress 0.5 gives smoothstep(0.695) ≈ 0.78. A fading miss (state 4 without a
            // target) is fully slack at 1.
            float slack = miss ? (state == 3 ? smoothstep(MathHelper.func_76131_a(missProgress * 1.55F - 0.08F, 0.0F, 1.0F)) : 1.0F) : 0.0F;
            // constraint is 0 unless bound; in state 2 it follows smoothstep of bound progress,
            // and other bound states hold it at 1.
            float constraint = bound ? (state == 2 ? smoothstep(boundProgress) : 1.0F) : 0.0F;
            // The ground line is 1.08 below the lower strand end, raised 0.018 per strand so
            // sagging strands do not settle on the same height.
            double groundY = Math.min(strandStart.field_72448_b, strandEnd.field_72448_b) - 1.08D + strand * 0.018F;

            Vector3d[] path = new Vector3d[24];
            for (int index = 0; index < path.length; index++) {
                float t = (float) index / (float) (path.length - 1);
                float taper = MathHelper.func_76126_a(t * 3.14159F);
                float wave = MathHelper.func_76126_a(t * TWO_PI * 1.12F + strandPhase + age * 0.22F);
                // sideAmount is 0.18 plus 0.018 per block of span, capped at 0.62 (span 10 gives
                // 0.36); bound chains keep 36% of it, and full slack cuts another 35%.
                float sideAmount = (float) Math.min(0.62D, 0.18D + naturalSpan * 0.018D) * (bound ? 0.36F : 1.0F) * (miss ? 1.0F - slack * 0.35F : 1.0F);
                // liftAmount is 0.32 plus 0.026 per block, capped at 0.82 (span 10 gives 0.58);
                // full slack removes 72% of it.
                float liftAmount = (float) Math.min(0.82D, 0.32D + naturalSpan * 0.026D) * (miss ? 1.0F - slack * 0.72F : 1.0F);
                // In state 1 the shape grows with travel: travel 0.2 hits the 0.35 floor, 0.6
                // gives 0.75, and 0.8 or more gives 1.
                float orderedLaunch = state == 1 ? MathHelper.func_76131_a(travel * 1.25F, 0.35F, 1.0F) : 1.0F;
                // binding shrinks the sideways and up offsets by up to 45% once constraint reaches
                // 1.
                float binding = bound ? 1.0F - constraint * 0.45F : 1.0F;
                // The tapered terms are near zero at t = 1, but the droop −0.22·t² is not tapered,
                // so the last point sits 0.22 × binding along −up from strandEnd.
                Vector3d point = lerp(strandStart, strandEnd, t)
                        .func_178787_e(right.func_186678_a(wave * sideAmount * taper * orderedLaunch * binding))
                        .func_178787_e(up.func_186678_a((liftAmount * taper * orderedLaunch - 0.22F * t * t) * binding))
                        .func_178787_e(direction.func_186678_a(MathHelper.func_76126_a(t * 3.14159F + strandPhase) * 0.055F * taper));
                if (slack > 0.0F) {
                    // On a miss the chain sags toward the ground below the strand ends.
                    float floorNoise = MathHelper.func_76126_a(t * TWO_PI * 2.35F + strandPhase) * 0.055F
                            + MathHelper.func_76126_a(t * TWO_PI * 0.75F + strandPhase * 0.5F) * 0.040F;
                    double sagY = groundY + floorNoise;
                    // World Y moves toward sagY by slack, so slack 1 puts the point on the ground
                    // line; a separate sideways wiggle of up to 0.18 × slack is added. This sag
                    // uses world Y, not the frame's up.
                    point = new Vector3d(point.field_72450_a, point.field_72448_b + (sagY - point.field_72448_b) * slack, point.field_72449_c)
                            .func_178787_e(right.func_186678_a(MathHelper.func_76126_a(t * TWO_PI * 1.65F + strandPhase) * 0.18F * slack));
                }
                path[index] = point;
            }
            return path;
        }

        /**
         * Example offsets: along right −0.225, −0.075, 0.075 and 0.225; even strands −0.11 along
         * up and odd ones +0.07; outer strands start 0.182 back along the direction, inner ones
         * 0.154.
         */
        private static Vector3d startOffset(int strand, Vector3d direction, Vector3d right, Vector3d up) {
            double lane = strand - (STRAND_COUNT - 1) * 0.5D;
            return right.func_186678_a(lane * 0.150D)
                    .func_178787_e(up.func_186678_a((strand % 2 == 0 ? -0.090D : 0.090D) - 0.020D))
                    .func_178788_d(direction.func_186678_a(0.140D + Math.abs(lane) * 0.028D));
        }

        /**
         * Offset of a strand's end from the chain end: bound chains stay close
         * together, travelling chains fan out with the travel progress.
         */
        private static Vector3d endOffset(UzumakiJutsuEntities.UzumakiChainsEntity entity, int strand, Vector3d direction, Vector3d right, Vector3d up, float partialTicks) {
            // Bound strands gather tightly at the end, 0.08 apart, alternating ±0.12 along up.
            double lane = strand - (STRAND_COUNT - 1) * 0.5D;
            if (isBoundVisual(entity)) {
                return right.func_186678_a(lane * 0.080D).func_178787_e(up.func_186678_a(strand % 2 == 0 ? -0.120D : 0.120D));
            }
            float travel = entity.getTravelProgress(partialTicks);
            // While travelling, strand ends meet at the chain end when travel is 0 and fan out to
            // 0.14 spacing at travel 1; each also bobs along up by up to 0.09.
            return right.func_186678_a(lane * 0.140D * travel)
                    .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(strand * 0.91F + travel * 2.4F) * 0.090D));
        }

        /**
         * States 2, 5 and 6, plus state 4 while a target exists, count as bound; states 0, 1 and 3
         * do not.
         */
        private static boolean isBoundVisual(UzumakiJutsuEntities.UzumakiChainsEntity entity) {
            int state = entity.getState();
            return state == 2 || state == 5 || state == 6 || (state == 4 && entity.getTargetLiving() != null);
        }

        /**
         * State 3, plus state 4 without a target, counts as a miss; for any state this and
         * isBoundVisual are never both true.
         */
        private static boolean isMissVisual(UzumakiJutsuEntities.UzumakiChainsEntity entity) {
            int state = entity.getState();
            return state == 3 || (state == 4 && entity.getTargetLiving() == null);
        }

        /**
         * A wide dark-red ribbon along every segment and a narrow gold one on every second
         * segment; the wide ribbon's width pulses between 0.86 and 1.0 of its base by strand and
         * index.
         */
        private void renderAuraPath(MatrixStack matrixStack, IVertexBuilder glowBuilder, Vector3d[] path, float age, float alpha, int strand) {
            for (int index = 1; index < path.length; index++) {
                float pulse = 0.86F + 0.14F * MathHelper.func_76126_a(age * 0.38F + (float) strand * 0.77F + index * 0.23F);
                drawRibbon(matrixStack, glowBuilder, path[index - 1], path[index], 0.105F * pulse, 0xD2, 0x14, 0x08, alpha(28.0F * alpha), WORLD_UP);
                if (index % 2 == 0) {
                    drawRibbon(matrixStack, glowBuilder, path[index - 1], path[index], 0.033F, 0xFF, 0xBC, 0x26, alpha(42.0F * alpha), WORLD_UP);
                }
            }
        }

        /**
         * Places links along a path; each link draws a halo copy into the glow buffer and a solid
         * copy into the chain buffer.
         */
        private void renderLinksOnPath(MatrixStack matrixStack, IVertexBuilder chainBuilder, IVertexBuilder glowBuilder, Vector3d[] path, float age, float alpha, int strand, boolean startup) {
            double pathLength = pathLength(path);
            // Paths no longer than 0.04, or with alpha at or below 0.01, draw nothing.
            if (pathLength <= 0.040D || alpha <= 0.010F) {
                return;
            }
            // Startup coils cap at 12 links; other paths cap at ceil(142.85715) + 8 = 151.
            int effectiveMax = startup ? 12 : MathHelper.func_76123_f(142.85715F) + 8;
            // The count is the length over 0.28, rounded up, with a minimum of 4: a 3-block path
            // gives ceil(10.71) = 11 links.
            int linkCount = MathHelper.func_76125_a((int) Math.ceil(pathLength / (double) LINK_SPACING), 4, effectiveMax);
            for (int link = 0; link < linkCount; link++) {
                // Links are spread evenly in path parameter rather than arc length, so their
                // spacing follows the spacing of the path points.
                float t = linkCount <= 1 ? 0.0F : (float) link / (float) (linkCount - 1);
                Vector3d point = samplePath(path, t);
                // The tangent comes from samples 0.018 ahead and behind in parameter, clamped at
                // the ends, and points toward increasing t.
                Vector3d previous = samplePath(path, MathHelper.func_76131_a(t + 0.018F, 0.0F, 1.0F));
                Vector3d next = samplePath(path, MathHelper.func_76131_a(t - 0.018F, 0.0F, 1.0F));
                Vector3d tangent = safeNormalize(previous.func_178788_d(next), new Vector3d(0.0D, 0.0D, 1.0D));
                // The halo at 1.02 scale is drawn before the solid link at 0.78, and both use the
                // same orientation.
                renderGlowLink(matrixStack, glowBuilder, point, tangent, link, strand, 1.02F, alpha);
                renderLink(matrixStack, chainBuilder, point, tangent, link, strand, 0.78F, alpha);
            }
        }

        /**
         * Pushes, moves to the point, aligns the link's long axis with the tangent, rolls, scales,
         * draws and pops.
         */
        private void renderGlowLink(MatrixStack matrixStack, IVertexBuilder builder, Vector3d point, Vector3d tangent, int index, int strand, float scale, float alpha) {
            if (alpha <= 0.01F) {
                return;
            }
            matrixStack.func_227860_a_();
            matrixStack.func_227861_a_(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            orientYToVector(matrixStack, tangent);
            // Roll around the tangent: alternate links turn 90 degrees so neighbours appear
            // interlocked, plus 14 degrees per strand so parallel strands differ.
            matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((index % 2 == 0 ? 0.0F : 90.0F) + strand * 14.0F));
            matrixStack.func_227862_a_(scale, scale, scale);
            // Halo tint is orange-gold, with alpha at 34% of the input and capped at 0.42.
            chainModel.renderLink(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 0.64F, 0.04F, MathHelper.func_76131_a(alpha * 0.34F, 0.0F, 0.42F));
            matrixStack.func_227865_b_();
        }

        private void renderLink(MatrixStack matrixStack, IVertexBuilder builder, Vector3d point, Vector3d tangent, int index, int strand, float scale, float alpha) {
            if (alpha <= 0.01F) {
                return;
            }
            matrixStack.func_227860_a_();
            matrixStack.func_227861_a_(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            orientYToVector(matrixStack, tangent);
            matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((index % 2 == 0 ? 0.0F : 90.0F) + strand * 14.0F));
            matrixStack.func_227862_a_(scale, scale, scale);
            // The solid link uses tint (1, 0.74, 0.08) at full input alpha.
            chainModel.renderLink(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 0.74F, 0.08F, MathHelper.func_76131_a(alpha, 0.0F, 1.0F));
            matrixStack.func_227865_b_();
        }

        /**
         * A blade model with its +Z along the tangent, spun around it at 24 degrees per tick,
         * scaled 1.2 and untinted.
         */
        private void renderTip(MatrixStack matrixStack, IVertexBuilder builder, Vector3d point, Vector3d tangent, float age, float alpha) {
            if (alpha <= 0.01F) {
                return;
            }
            matrixStack.func_227860_a_();
            matrixStack.func_227861_a_(point.field_72450_a, point.field_72448_b, point.field_72449_c);
            orientZToVector(matrixStack, safeNormalize(tangent, new Vector3d(0.0D, 0.0D, 1.0D)));
            matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(age * 24.0F));
            matrixStack.func_227862_a_(1.20F, 1.20F, 1.20F);
            chainModel.renderTip(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, MathHelper.func_76131_a(alpha, 0.0F, 1.0F));
            matrixStack.func_227865_b_();
        }

        /**
         * Four loops of links around the chain end, sized from the target's bounding box, or 1.8
         * high and 0.62 wide when there is no target.
         */
        private void renderBindWrap(UzumakiJutsuEntities.UzumakiChainsEntity entity, MatrixStack matrixStack, IVertexBuilder chainBuilder, IVertexBuilder glowBuilder, Vector3d center, Vector3d right, Vector3d up, float age, float alpha) {
            float height = entity.getTargetLiving() == null ? 1.80F : entity.getTargetLiving().func_213302_cg();
            float width = entity.getTargetLiving() == null ? 0.62F : Math.max(0.56F, entity.getTargetLiving().func_213311_cf());
            // For this orthonormal frame up × right gives back the chain direction, so the loops
            // lie in the plane of right and direction.
            Vector3d forward = safeNormalize(up.func_72431_c(right), new Vector3d(0.0D, 0.0D, 1.0D));
            for (int loop = 0; loop < 4; loop++) {
                // Loop heights start at −0.36 h and step by 0.21 h in world Y: for h = 1.8 they
                // are −0.648, −0.27, 0.108 and 0.486. Radii grow by 4.5% of the width per loop.
                float yOffset = -height * 0.36F + loop * height * 0.210F;
                float radius = width * (0.62F + loop * 0.045F);
                Vector3d[] wrap = buildWrapPath(center.func_72441_c(0.0D, yOffset, 0.0D), right, forward, radius, age, loop);
                // The loop index is passed as the strand, so each loop gets its own link roll.
                renderLinksOnPath(matrixStack, chainBuilder, glowBuilder, wrap, age, alpha, loop, false);
            }
        }

        /**
         * Six fragments per strand move along the path in up to three passes: an accent-coloured
         * aura, textured chakra, and a bone texture in stage 3.
         */
        private static void renderSealingFlow(UzumakiJutsuEntities.UzumakiChainsEntity entity, MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d[] path, float age, float alpha, int strand, float partialTicks) {
            TailedBeastDefinition beast = TailedBeastDefinitionRegistry.get(entity.getSealingBeastId());
            // An unknown beast id draws nothing for this strand.
            if (beast == null) {
                return;
            }
            // Sealing progress is scaled to 1200 ritual ticks before being passed to the visual
            // plan.
            float ritualAge = entity.getSealingProgress(partialTicks) * 1200.0F;
            int accent = beast.getAccentColor();
            // The accent is unpacked as 0xRRGGBB by shifts and masks; 0x336699 gives 0x33, 0x66
            // and 0x99.
            int accentRed = (accent >>> 16) & 0xFF;
            int accentGreen = (accent >>> 8) & 0xFF;
            int accentBlue = accent & 0xFF;
            float[] fragmentPositions = new float[6];
            double pathLength = Math.max(0.10D, pathLength(path));
            // Fragments keep a roughly fixed world length, so their share of the
            // path shrinks on longer chains.
            float fragmentSpan = (float) MathHelper.func_151237_a(1.35D / pathLength, 0.028D, 0.18D);
            IVertexBuilder auraBuilder = buffer.getBuffer(GLOW_RENDER);
            for (int pulse = 0; pulse < fragmentPositions.length; pulse++) {
                // Positions are computed once here and cached, so the later passes draw at the
                // same points.
                float currentPosition = UzumakiChainsSealingVisualPlan.flowPosition(ritualAge, strand, pulse);
                fragmentPositions[pulse] = currentPosition;
                Vector3d fragmentEnd = samplePath(path, currentPosition);
                // Each fragment runs from position plus span, clamped at the path end, back to the
                // position.
                Vector3d fragmentStart = samplePath(path, Math.min(1.0F, currentPosition + fragmentSpan));
                float fragmentAlpha = UzumakiChainsSealingVisualPlan.fragmentAlpha(currentPosition) * alpha;
                drawRibbon(matrixStack, auraBuilder, fragmentStart, fragmentEnd, 0.110F,
                        accentRed, accentGreen, accentBlue, alpha(150.0F * fragmentAlpha), WORLD_UP);
                drawCameraQuad(matrixStack, auraBuilder, fragmentEnd, 0.150F, 0.150F,
                        age * 5.0F + strand * 37, accentRed, accentGreen, accentBlue,
                        alpha(82.0F * fragmentAlpha));
            }

            // Textured chakra fragments at the same positions; a target in tailed-beast
            // form stage 2 or higher uses the animated chakra frames.
            LivingEntity flowOwner = entity.getTargetLiving();
            // Only a client player target can carry a form state; any other target, or none,
            // leaves flowState null and uses the static texture.
            TailedBeastFormClientState.State flowState = flowOwner instanceof AbstractClientPlayerEntity
                    ? TailedBeastFormClientState.get((AbstractClientPlayerEntity) flowOwner)
                    : null;
            // With a form state, texture animation counts game ticks since activation; otherwise
            // ritual ticks drive it.
            double textureAge = flowOwner != null && flowState != null
                    ? (double) flowOwner.field_70170_p.func_82737_E() + partialTicks - flowState.activationTick
                    : ritualAge;
            // Stage 2 or higher formats the frame index as two digits, so frame 7 gives
            // chakra_07.png; the location and render type are rebuilt each frame.
            ResourceLocation chakraTexture = flowOwner != null && flowState != null && flowState.form.stage >= 2
                    ? new ResourceLocation("iceeramen",
                            String.format(Locale.ROOT, "textures/entities/tailed_beast/chakra_%02d.png",
                                    TailedBeastAnimationTiming.textureFrame(textureAge)))
                    : TailedBeastCloakRenderer.CHAKRA_TEXTURE;
            IVertexBuilder chakraBuilder = buffer.getBuffer(RenderType.func_228644_e_(chakraTexture));
            for (int pulse = 0; pulse < fragmentPositions.length; pulse++) {
                float currentPosition = fragmentPositions[pulse];
                float fragmentAlpha = UzumakiChainsSealingVisualPlan.fragmentAlpha(currentPosition) * alpha;
                // Animated frames draw untinted white; the static texture gets the dark-red tint.
                int red = flowState != null && flowState.form.stage >= 2 ? 0xFF : 0xCC;
                int green = flowState != null && flowState.form.stage >= 2 ? 0xFF : 0x10;
                int blue = flowState != null && flowState.form.stage >= 2 ? 0xFF : 0x1C;
                drawMaterialFragment(matrixStack, chakraBuilder, path, currentPosition,
                        fragmentSpan, 0.070F, red, green, blue,
                        alpha(220.0F * fragmentAlpha), strand, pulse);
            }
            // The bone overlay appears only in stage 3, with a texture name built from
            // TailedBeastFormRenderer.base.
            if (flowState != null && flowState.form.stage == 3) {
                String boneBase = TailedBeastFormRenderer.base(3, entity.getSealingBeastId());
                IVertexBuilder boneBuilder = buffer.getBuffer(RenderType.func_228644_e_(
                        new ResourceLocation("iceeramen",
                                "textures/entities/tailed_beast/" + boneBase + "_bone.png")));
                for (int pulse = 0; pulse < fragmentPositions.length; pulse++) {
                    // Only even (pulse + strand) fragments get bones: strand 0 uses pulses 0, 2
                    // and 4, and strand 1 uses 1, 3 and 5.
                    if ((pulse + strand) % 2 != 0) {
                        continue;
                    }
                    float currentPosition = fragmentPositions[pulse];
                    float fragmentAlpha = UzumakiChainsSealingVisualPlan.fragmentAlpha(currentPosition) * alpha;
                    drawMaterialFragment(matrixStack, boneBuilder, path, currentPosition,
                            fragmentSpan * 0.65F, 0.085F, 0xFF, 0xFF, 0xFF,
                            alpha(185.0F * fragmentAlpha), strand, 0);
                }
            }
        }

        /**
         * Two crossed quads along the fragment, one spread along right and one along up, so it
         * reads from any side; zero alpha skips it.
         */
        private static void drawMaterialFragment(MatrixStack matrixStack, IVertexBuilder builder,
                Vector3d[] path, float centerPosition, float span, float halfWidth,
                int red, int green, int blue, int alpha, int strand, int pulse) {
            if (alpha <= 0) {
                return;
            }
            Vector3d head = samplePath(path, centerPosition);
            Vector3d tail = samplePath(path, Math.min(1.0F, centerPosition + span));
            // At the path end head and tail coincide, and the direction falls back to +Z.
            Vector3d direction = safeNormalize(head.func_178788_d(tail), new Vector3d(0.0D, 0.0D, 1.0D));
            Vector3d right = safeRight(direction).func_186678_a(halfWidth);
            Vector3d up = safeNormalize(right.func_72431_c(direction), WORLD_UP).func_186678_a(halfWidth);
            // Picks a 0.25 cell of the texture: strand 1 with pulse 4 gives u = 0.5 and v = 0.25;
            // the bone pass passes pulse 0, so its v is always 0.
            float u = ((strand + pulse) % 3) * 0.25F;
            float v = (pulse % 3) * 0.25F;
            drawMaterialQuad(matrixStack, builder, head.func_178788_d(right), tail.func_178788_d(right),
                    tail.func_178787_e(right), head.func_178787_e(right), u, v, red, green, blue, alpha);
            drawMaterialQuad(matrixStack, builder, head.func_178788_d(up), tail.func_178788_d(up),
                    tail.func_178787_e(up), head.func_178787_e(up), u, v, red, green, blue, alpha);
        }

        /**
         * The four corners map to a 0.25 square of texture starting at (u, v).
         */
        private static void drawMaterialQuad(MatrixStack matrixStack, IVertexBuilder builder,
                Vector3d a, Vector3d b, Vector3d c, Vector3d d, float u, float v,
                int red, int green, int blue, int alpha) {
            MatrixStack.Entry pose = matrixStack.func_227866_c_();
            Matrix4f matrix = pose.func_227870_a_();
            Matrix3f normal = pose.func_227872_b_();
            put(builder, matrix, normal, a, u, v, red, green, blue, alpha);
            put(builder, matrix, normal, b, u + 0.25F, v, red, green, blue, alpha);
            put(builder, matrix, normal, c, u + 0.25F, v + 0.25F, red, green, blue, alpha);
            put(builder, matrix, normal, d, u, v + 0.25F, red, green, blue, alpha);
        }

        /**
         * 28 points around a circle; the first and last share an angle one turn apart, so the loop
         * closes.
         */
        private static Vector3d[] buildWrapPath(Vector3d center, Vector3d right, Vector3d forward, float radius, float age, int loop) {
            Vector3d[] path = new Vector3d[28];
            // Loops spin at 0.025 radians per tick, with alternate loops turning the opposite way,
            // each offset by 0.64 radians per loop index.
            float spin = age * 0.025F * (loop % 2 == 0 ? 1.0F : -1.0F) + loop * 0.64F;
            for (int index = 0; index < path.length; index++) {
                float u = (float) index / (float) (path.length - 1);
                float angle = spin + u * TWO_PI;
                path[index] = center.func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * radius))
                        .func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle) * radius));
            }
            return path;
        }

        /**
         * A ring and a spiral set below the centre by 0.56 rising to 0.80 as miss progress grows;
         * the ring radius grows from 0.78 to 0.94.
         */
        private static void renderMissGlyph(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center, Vector3d right, Vector3d forward, float age, float alpha, float missProgress) {
            float grave = smoothstep(missProgress);
            Vector3d projectedCenter = center.func_178788_d(WORLD_UP.func_186678_a(0.56D + 0.24D * grave));
            drawDiscRing(matrixStack, builder, projectedCenter, right, forward, 0.78F + 0.16F * grave, 40, 0xFF, 0x24, 0x0C, alpha(58.0F * alpha));
            drawSpiralGlyph(matrixStack, builder, projectedCenter.func_72441_c(0.0D, 0.025D, 0.0D), right, forward, 0.58F + 0.10F * MathHelper.func_76126_a(age * 0.20F), age, 0xFF, 0xC4, 0x2A, alpha(52.0F * alpha));
        }
    }

    /**
     * Only players can be concealed; a null owner fails the instanceof test and gives false.
     */
    private static boolean isOwnerFullyConcealed(LivingEntity owner) {
        return owner instanceof PlayerEntity
                && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner);
    }

    /**
     * A chain link frame and a separate blade tip, built from boxes in 1/16-block units on a 16×16
     * texture; optional barbs are written as raw vertices.
     */
    @OnlyIn(Dist.CLIENT)
    public static class ChainLinkModel extends Model {

        private final boolean barbed;
        /**
         * Barb meshes are built once for the class, one per side.
         */
        private static final float[][] TOP_BARB = barbMesh(1);
        private static final float[][] BOTTOM_BARB = barbMesh(-1);

        private final ModelRenderer link;
        private final ModelRenderer tip;

        public ChainLinkModel() {
            this(false);
        }

        ChainLinkModel(boolean barbed) {
            // The default render-type factory is the same one used for CHAIN_RENDER.
            super(RenderType::func_228638_b_);
            this.barbed = barbed;
            this.field_78090_t = 16;
            this.field_78089_u = 16;

            // Outer link frame: two side bars and two cross bars.
            this.link = new ModelRenderer(this);
            this.link.func_78793_a(0.0F, 0.0F, 0.0F);
            // Outer frame: side bars 0.45 thick and 4.70 long at x −1.35 and 0.90, with 2.70-wide
            // cross bars at top and bottom; the whole frame is about 0.17 × 0.29 blocks before
            // renderer scaling.
            this.link.func_78784_a(0, 0).func_228303_a_(-1.35F, -2.35F, -0.35F, 0.45F, 4.70F, 0.70F, 0.0F, false);
            this.link.func_78784_a(0, 0).func_228303_a_(0.90F, -2.35F, -0.35F, 0.45F, 4.70F, 0.70F, 0.0F, false);
            this.link.func_78784_a(6, 0).func_228303_a_(-1.35F, -2.35F, -0.35F, 2.70F, 0.45F, 0.70F, 0.0F, false);
            this.link.func_78784_a(6, 0).func_228303_a_(-1.35F, 1.90F, -0.35F, 2.70F, 0.45F, 0.70F, 0.0F, false);

            // Thinner inner frame, set slightly forward.
            this.link.func_78784_a(0, 8).func_228303_a_(-1.05F, -2.05F, -0.48F, 0.28F, 4.10F, 0.28F, 0.0F, false);
            this.link.func_78784_a(0, 8).func_228303_a_(0.77F, -2.05F, -0.48F, 0.28F, 4.10F, 0.28F, 0.0F, false);
            this.link.func_78784_a(5, 8).func_228303_a_(-1.05F, -2.05F, -0.48F, 2.10F, 0.28F, 0.28F, 0.0F, false);
            this.link.func_78784_a(5, 8).func_228303_a_(-1.05F, 1.77F, -0.48F, 2.10F, 0.28F, 0.28F, 0.0F, false);
            // Blade tip made of crossed planes.
            this.tip = new ModelRenderer(this);
            this.tip.func_78793_a(0.0F, 0.0F, 0.0F);

            // Each tip layer holds two zero-thickness planes, one turned 45 degrees about Z and
            // one −45 degrees about X (0.7854 radians); the layers sit at z 0.45 and 1.12.
            ModelRenderer bladeA = new ModelRenderer(this);
            bladeA.func_78793_a(0.0F, 0.0F, 0.45F);
            this.tip.func_78792_a(bladeA);
            setRotationAngle(bladeA, 0.0F, 0.0F, 0.7854F);
            bladeA.func_78784_a(1, 10).func_228303_a_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, 0.0F, false);
            // The same square again, inflated by 0.2 and using another texture offset, forms a
            // slightly larger shell over the blade.
            bladeA.func_78784_a(12, 2).func_228303_a_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, 0.2F, false);

            ModelRenderer bladeB = new ModelRenderer(this);
            bladeB.func_78793_a(0.0F, 0.0F, 0.45F);
            this.tip.func_78792_a(bladeB);
            setRotationAngle(bladeB, -0.7854F, 0.0F, 0.0F);
            bladeB.func_78784_a(2, 8).func_228303_a_(0.0F, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, false);
            bladeB.func_78784_a(12, 2).func_228303_a_(0.0F, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.2F, false);

            ModelRenderer bladeC = new ModelRenderer(this);
            bladeC.func_78793_a(0.0F, 0.0F, 1.12F);
            this.tip.func_78792_a(bladeC);
            setRotationAngle(bladeC, 0.0F, 0.0F, 0.7854F);
            bladeC.func_78784_a(1, 10).func_228303_a_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, 0.0F, false);
            bladeC.func_78784_a(12, 2).func_228303_a_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, 0.2F, false);

            ModelRenderer bladeD = new ModelRenderer(this);
            bladeD.func_78793_a(0.0F, 0.0F, 1.12F);
            this.tip.func_78792_a(bladeD);
            setRotationAngle(bladeD, -0.7854F, 0.0F, 0.0F);
            bladeD.func_78784_a(2, 8).func_228303_a_(0.0F, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, false);
            bladeD.func_78784_a(12, 2).func_228303_a_(0.0F, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.2F, false);
        }

        /**
         * Renders the link boxes with the current pose; barbs are added only when the model was
         * built with barbed set.
         */
        public void renderLink(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            this.link.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            if (barbed) {
                // Barbs are prebuilt triangle-prism meshes written straight to the buffer.
                renderBarb(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha, 1);
                renderBarb(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha, -1);
            }
        }

        /**
         * Writes the 20 stored vertices with a fixed UV at the texture centre, transforming
         * positions and normals by the current pose.
         */
        private static void renderBarb(MatrixStack stack, IVertexBuilder out, int light, int overlay,
                float red, float green, float blue, float alpha, int side) {
            float[][] vertices = side > 0 ? TOP_BARB : BOTTOM_BARB;
            for (float[] v : vertices) {
                out.func_227888_a_(stack.func_227866_c_().func_227870_a_(), v[0], v[1], v[2])
                        .func_227885_a_(red, green, blue, alpha)
                        .func_225583_a_(0.5F, 0.5F)
                        .func_227891_b_(overlay)
                        .func_227886_a_(light)
                        .func_227887_a_(stack.func_227866_c_().func_227872_b_(), v[3], v[4], v[5])
                        .func_181675_d();
            }
        }

        /**
         * A triangular prism pointing out along x (tip at 2.55) and 0.7 thick along z, mirrored in
         * x for side −1; the output is 20 rows of position / 16 plus a unit normal.
         */
        private static float[][] barbMesh(int side) {
            float[][] points = {
                    {1.2F, -0.6F, -0.35F}, {2.55F, 0.0F, -0.35F}, {1.2F, 0.6F, -0.35F},
                    {1.2F, -0.6F, 0.35F}, {2.55F, 0.0F, 0.35F}, {1.2F, 0.6F, 0.35F}
            };
            // Five faces written as quads: the two triangular caps repeat a vertex to fill four
            // slots, and the other three are rectangular sides.
            int[][] faces = {{2,1,0,0}, {3,4,5,5}, {0,1,4,3}, {1,2,5,4}, {2,0,3,5}};
            // 5 faces × 4 vertices gives 20 rows of six floats.
            float[][] mesh = new float[20][6];
            int at = 0;
            for (int[] face : faces) {
                Vector3f a = new Vector3f(points[face[0]][0] * side, points[face[0]][1], points[face[0]][2]);
                Vector3f b = new Vector3f(points[face[1]][0] * side, points[face[1]][1], points[face[1]][2]);
                Vector3f c = new Vector3f(points[face[2]][0] * side, points[face[2]][1], points[face[2]][2]);
                // The normal is (b − a) × (c − a), normalised, then multiplied by side so it flips
                // along with the mirrored geometry.
                b.func_195897_a(a);
                c.func_195897_a(a);
                b.func_195896_c(c);
                b.func_229194_d_();
                b.func_195898_a(side);
                for (int i = 0; i < 4; i++) {
                    // For side −1 the vertex order is reversed, keeping the winding consistent
                    // with the mirrored positions.
                    float[] q = points[face[side > 0 ? i : 3 - i]];
                    // Positions are divided by 16 to match the model-unit scale that ModelRenderer
                    // applies to boxes.
                    mesh[at++] = new float[] {q[0] * side / 16.0F, q[1] / 16.0F, q[2] / 16.0F,
                            b.func_195899_a(), b.func_195900_b(), b.func_195902_c()};
                }
            }
            return mesh;
        }

        public void renderTip(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            this.tip.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }

        /**
         * The model's generic render entry point delegates to renderLink, so the tip is not drawn
         * through it.
         */
        @Override
        public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            renderLink(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }

        /**
         * Angles are in radians.
         */
        private static void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
            modelRenderer.field_78795_f = x;
            modelRenderer.field_78796_g = y;
            modelRenderer.field_78808_h = z;
        }
    }

    /**
     * Immutable bundle of the look, right and up basis plus the palm point, produced by
     * casterFrame.
     */
    private static class LocalCasterFrame {

        private final Vector3d look;
        private final Vector3d right;
        private final Vector3d up;
        private final Vector3d palm;

        private LocalCasterFrame(Vector3d look, Vector3d right, Vector3d up, Vector3d palm) {
            this.look = look;
            this.right = right;
            this.up = up;
            this.palm = palm;
        }
    }

    /**
     * 36 ribbon segments from the centre outward, with the radius growing linearly to full over
     * 1.85 turns; rotation × 0.08 radians turns the whole glyph.
     */
    private static void drawSpiralGlyph(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center, Vector3d axisA, Vector3d axisB, float radius, float rotation, int red, int green, int blue, int alpha) {
        if (alpha <= 0 || radius <= 0.01F) {
            return;
        }
        Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d b = safeNormalize(axisB, new Vector3d(0.0D, 0.0D, 1.0D));
        Vector3d previous = center;
        int segments = 36;
        for (int index = 1; index <= segments; index++) {
            float t = (float) index / (float) segments;
            float angle = rotation * 0.08F + t * TWO_PI * 1.85F;
            float segmentRadius = radius * t;
            Vector3d point = center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(angle) * segmentRadius))
                    .func_178787_e(b.func_186678_a(MathHelper.func_76126_a(angle) * segmentRadius));
            // a × b is the disc normal, so each segment's width lies in the disc plane; the width
            // is 2.8% of the radius but at least 0.011.
            drawRibbon(matrixStack, builder, previous, point, Math.max(0.011F, radius * 0.028F), red, green, blue, alpha, a.func_72431_c(b));
            previous = point;
        }
    }

    /**
     * Steps 1 to 27 over 1.6 turns, skipping every fourth (4, 8, …, 24), which leaves 21 segments;
     * the last one ends at 27/28 of the radius.
     */
    private static void drawBrokenSpiral(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center, Vector3d axisA, Vector3d axisB, float radius, float rotation, float fade) {
        if (fade <= 0.01F || radius <= 0.01F) {
            return;
        }
        Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d b = safeNormalize(axisB, new Vector3d(0.0D, 0.0D, 1.0D));
        int segments = 28;
        for (int index = 1; index < segments; index++) {
            if (index % 4 == 0) {
                continue;
            }
            float t0 = (float) (index - 1) / (float) segments;
            float t1 = (float) index / (float) segments;
            float a0 = rotation * 0.12F + t0 * TWO_PI * 1.60F;
            float a1 = rotation * 0.12F + t1 * TWO_PI * 1.60F;
            Vector3d p0 = center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(a0) * radius * t0)).func_178787_e(b.func_186678_a(MathHelper.func_76126_a(a0) * radius * t0));
            Vector3d p1 = center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(a1) * radius * t1)).func_178787_e(b.func_186678_a(MathHelper.func_76126_a(a1) * radius * t1));
            drawRibbon(matrixStack, builder, p0, p1, 0.014F * fade, 0xFF, index % 2 == 0 ? 0x30 : 0xC4, 0x12, alpha(86.0F * fade), a.func_72431_c(b));
        }
    }

    /**
     * Each segment is a quad between radius − width and radius + width; radius 0.44 gives width
     * 0.0198 and a band from 0.420 to 0.460.
     */
    private static void drawDiscRing(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center, Vector3d axisA, Vector3d axisB, float radius, int segments, int red, int green, int blue, int alpha) {
        if (alpha <= 0 || radius <= 0.01F) {
            return;
        }
        Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d b = safeNormalize(axisB, new Vector3d(0.0D, 0.0D, 1.0D));
        float width = Math.max(0.018F, radius * 0.045F);
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * 2.0D * index / segments;
            double a1 = Math.PI * 2.0D * (index + 1) / segments;
            Vector3d p0 = center.func_178787_e(a.func_186678_a(Math.cos(a0) * (radius - width))).func_178787_e(b.func_186678_a(Math.sin(a0) * (radius - width)));
            Vector3d p1 = center.func_178787_e(a.func_186678_a(Math.cos(a0) * (radius + width))).func_178787_e(b.func_186678_a(Math.sin(a0) * (radius + width)));
            Vector3d p2 = center.func_178787_e(a.func_186678_a(Math.cos(a1) * (radius + width))).func_178787_e(b.func_186678_a(Math.sin(a1) * (radius + width)));
            Vector3d p3 = center.func_178787_e(a.func_186678_a(Math.cos(a1) * (radius - width))).func_178787_e(b.func_186678_a(Math.sin(a1) * (radius - width)));
            drawQuad(matrixStack, builder, p0, p1, p2, p3, red, green, blue, alpha);
        }
    }

    /**
     * A flat quad from start to end, extending width on each side along forward × fallbackNormal;
     * skipped for zero alpha, widths up to 0.001, or segments shorter than 0.001.
     */
    private static void drawRibbon(MatrixStack matrixStack, IVertexBuilder builder, Vector3d start, Vector3d end, float width, int red, int green, int blue, int alpha, Vector3d fallbackNormal) {
        if (alpha <= 0 || width <= 0.001F || start.func_72436_e(end) < 1.0E-6D) {
            return;
        }
        Vector3d forward = safeNormalize(end.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D));
        // If forward is parallel to the reference normal the cross product vanishes, and the
        // offset falls back to +X.
        Vector3d offset = safeNormalize(forward.func_72431_c(fallbackNormal), new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width);
        drawQuad(matrixStack, builder, start.func_178788_d(offset), end.func_178788_d(offset), end.func_178787_e(offset), start.func_178787_e(offset), red, green, blue, alpha);
    }

    /**
     * A quad centred on the point and turned to the camera orientation so it faces the viewer,
     * then spun in its own plane, mapping the full 0..1 texture.
     */
    private static void drawCameraQuad(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center, float halfWidth, float halfHeight, float rotationDegrees, int red, int green, int blue, int alpha) {
        if (alpha <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) {
            return;
        }
        matrixStack.func_227860_a_();
        matrixStack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
        // The camera orientation is read from the global render manager on each call.
        matrixStack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));
        MatrixStack.Entry pose = matrixStack.func_227866_c_();
        Matrix4f matrix = pose.func_227870_a_();
        Matrix3f normal = pose.func_227872_b_();
        vertex(builder, matrix, normal, -halfWidth, -halfHeight, 0.0F, 0.0F, 1.0F, red, green, blue, alpha);
        vertex(builder, matrix, normal, halfWidth, -halfHeight, 0.0F, 1.0F, 1.0F, red, green, blue, alpha);
        vertex(builder, matrix, normal, halfWidth, halfHeight, 0.0F, 1.0F, 0.0F, red, green, blue, alpha);
        vertex(builder, matrix, normal, -halfWidth, halfHeight, 0.0F, 0.0F, 0.0F, red, green, blue, alpha);
        matrixStack.func_227865_b_();
    }

    /**
     * Writes four corners in order with UVs (0,1), (1,1), (1,0) and (0,0); callers pass the
     * corners in winding order.
     */
    private static void drawQuad(MatrixStack matrixStack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, int red, int green, int blue, int alpha) {
        if (alpha <= 0) {
            return;
        }
        MatrixStack.Entry pose = matrixStack.func_227866_c_();
        Matrix4f matrix = pose.func_227870_a_();
        Matrix3f normal = pose.func_227872_b_();
        put(builder, matrix, normal, p0, 0.0F, 1.0F, red, green, blue, alpha);
        put(builder, matrix, normal, p1, 1.0F, 1.0F, red, green, blue, alpha);
        put(builder, matrix, normal, p2, 1.0F, 0.0F, red, green, blue, alpha);
        put(builder, matrix, normal, p3, 0.0F, 0.0F, red, green, blue, alpha);
    }

    /**
     * Both vertex writers emit colour, UV, the default overlay, full light and a fixed +Y normal
     * transformed by the pose; vertex takes pose-local floats, and put converts a Vector3d.
     */
    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
        builder.func_227888_a_(matrix, x, y, z)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    private static void put(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int red, int green, int blue, int alpha) {
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                .func_181675_d();
    }

    /**
     * Yaw about Y by atan2(x, z), then pitch about X by −atan2(y, horizontal), turns local +Z onto
     * the direction: (1,0,0) gives yaw 90 and pitch 0, and straight up gives pitch −90.
     */
    private static void orientZToVector(MatrixStack matrixStack, Vector3d direction) {
        Vector3d dir = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
        double horizontal = Math.sqrt(dir.field_72450_a * dir.field_72450_a + dir.field_72449_c * dir.field_72449_c);
        float yaw = (float) (Math.atan2(dir.field_72450_a, dir.field_72449_c) * (180.0D / Math.PI));
        float pitch = (float) (-Math.atan2(dir.field_72448_b, horizontal) * (180.0D / Math.PI));
        matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
        matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(pitch));
    }

    private static void orientYToVector(MatrixStack matrixStack, Vector3d direction) {
        orientZToVector(matrixStack, direction);
        // The extra 90 degrees about X first maps local +Y to +Z, so the model's +Y axis (the
        // link's length) ends up along the direction.
        matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F));
    }

    /**
     * Piecewise-linear sample at t in 0..1 over the point index; an empty path returns the origin
     * and a single point returns itself.
     */
    private static Vector3d samplePath(Vector3d[] path, float t) {
        if (path.length == 0) {
            return Vector3d.field_186680_a;
        }
        if (path.length == 1) {
            return path[0];
        }
        float scaled = MathHelper.func_76131_a(t, 0.0F, 1.0F) * (float) (path.length - 1);
        // The index is capped at length − 2, so t = 1 uses the last segment with local 1. For 24
        // points, t = 0.5 scales to 11.5 and lands halfway between points 11 and 12.
        int index = MathHelper.func_76125_a((int) Math.floor(scaled), 0, path.length - 2);
        float local = scaled - (float) index;
        return lerp(path[index], path[index + 1], local);
    }

    /**
     * Sum of segment lengths; 0 for fewer than two points.
     */
    private static double pathLength(Vector3d[] path) {
        double length = 0.0D;
        for (int index = 1; index < path.length; index++) {
            length += path[index - 1].func_72438_d(path[index]);
        }
        return length;
    }

    private static Vector3d lerp(Vector3d start, Vector3d end, float t) {
        return start.func_178787_e(end.func_178788_d(start).func_186678_a(t));
    }

    /**
     * WORLD_UP × direction gives the right vector, so +Z yields +X; a vertical direction gives
     * near zero and falls back to +X.
     */
    private static Vector3d safeRight(Vector3d direction) {
        Vector3d right = WORLD_UP.func_72431_c(safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D)));
        if (right.func_189985_c() < 1.0E-6D) {
            right = new Vector3d(1.0D, 0.0D, 0.0D);
        }
        return safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
    }

    /**
     * Normalises the vector; for null or a length below 0.001 it returns the normalised fallback,
     * or +Z if the fallback is also degenerate.
     */
    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        if (vector == null || vector.func_189985_c() < 1.0E-6D) {
            return fallback == null || fallback.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
        }
        return vector.func_72432_b();
    }

    /**
     * Clamps to 0..1, then returns 3t² − 2t³: 0.25 → 0.156, 0.5 → 0.5 and 0.75 → 0.844.
     */
    private static float smoothstep(float progress) {
        float clamped = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Rounds and clamps to 0..255: alpha(300) = 255, alpha(−4) = 0 and alpha(32.9) = 33.
     */
    private static int alpha(float value) {
        return MathHelper.func_76125_a(Math.round(value), 0, 255);
    }
}
