/*
 * Client-side Forge event handlers that draw inferno flame and Kiba lightning effects on held
 * weapons in first person, plus flickering flame quads around burning living entities.
 * onClientTick advances InfernoSwordFlameVisualClientState once per tick. onRenderHand acts only
 * when the vanilla hand render was cancelled; it rebuilds the hand's swing and item transforms on
 * the event's matrix stack and hands each matching profile component to the flame and lightning
 * renderers. onRenderLivingPost filters entities by visibility, distance to the viewing entity and
 * burning state. renderBodyFlames then places seeded, camera-facing quads around the entity's
 * body.
 */
package net.mcreator.iceeramen.client.render.inferno;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.client.render.weapons.KibaBladeLightningRenderer;
import net.mcreator.iceeramen.systems.jutsu.InfernoSwordFlameControlSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "iceeramen",
        value = Dist.CLIENT
)
public final class InfernoSwordFlameClientEvents {

    /**
     * Kept squared so it compares directly with squared distances without a square root; 64 blocks
     * gives 4096.
     */
    private static final double BODY_FLAME_DISTANCE_SQ =
            64.0D * 64.0D;

    private InfernoSwordFlameClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(
            TickEvent.ClientTickEvent event
    ) {
        // Acting only in the END phase gives one update per client tick instead of two.
        if (event.phase == TickEvent.Phase.END) {
            InfernoSwordFlameVisualClientState.clientTick();
        }
    }

    /**
     * Lowest priority with receiveCanceled lets this run after other handlers and still see an
     * event they cancelled, which is the only case where it draws.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = true
    )
    public static void onRenderHand(
            RenderHandEvent event
    ) {
        Minecraft minecraft =
                Minecraft.func_71410_x();

        if (minecraft == null
                || minecraft.field_71439_g == null) {
            return;
        }

        // Nothing is drawn while the local player is fully concealed.
        if (CrowConcealmentClientState.isFullyConcealed(
                minecraft.field_71439_g
        )) {
            return;
        }

        boolean renderInferno =
                InfernoSwordFlameRenderer
                        .shouldRenderWeapon(
                                minecraft.field_71439_g
                        );

        boolean renderKiba =
                KibaBladeLightningRenderer
                        .shouldRenderWeapon(
                                minecraft.field_71439_g
                        );

        // Both renderers share the single transform pass below, so it continues if either one
        // wants to draw.
        if (!renderInferno && !renderKiba) {
            return;
        }

        // Only draw here when the vanilla hand render has been cancelled.
        if (!event.isCanceled()) {
            return;
        }

        // Skip while the Epic Fight first-person bridge is active.
        if (InfernoSwordFlameFirstPersonBridge
                .isEpicFirstPersonActive()) {
            return;
        }

        ItemStack mainHand =
                minecraft.field_71439_g
                        .func_184614_ca();

        // The profile always comes from the main-hand stack, even for an off-hand event; that
        // profile's off-hand components are matched below.
        InfernoSwordFlameProfile profile =
                InfernoSwordFlameProfiles
                        .get(mainHand);

        // Items without a flame profile get no first-person effects.
        if (profile == null) {
            return;
        }

        InfernoSwordFlameProfile.Attachment
                renderedAttachment =
                event.getHand() == Hand.OFF_HAND
                        ? InfernoSwordFlameProfile
                        .Attachment.OFF_HAND
                        : InfernoSwordFlameProfile
                        .Attachment.MAIN_HAND;

        // Skip hands that already have a pending first-person flame queued.
        if (
                InfernoSwordFlameFirstPersonQueue
                        .hasPending(
                                minecraft.field_71439_g,
                                profile,
                                renderedAttachment
                        )
        ) {
            return;
        }

        // The off hand is drawn on the side opposite the player's primary hand, so a left-handed
        // player's off hand uses the right side.
        HandSide side =
                renderedAttachment
                        == InfernoSwordFlameProfile
                        .Attachment.OFF_HAND
                        ? minecraft.field_71439_g
                        .func_184591_cq()
                        .func_188468_a()
                        : minecraft.field_71439_g
                        .func_184591_cq();

        // A small threshold instead of zero treats near-zero swing progress as idle.
        boolean attackActive =
                event.getSwingProgress()
                        > 0.001F;

        for (InfernoSwordFlameProfile.Component
                component
                : profile.getComponents()) {

            if (component.getAttachment()
                    != renderedAttachment) {
                continue;
            }

            // A component can attach to a stack other than the main-hand weapon, so the stack is
            // resolved per component.
            ItemStack attachmentStack =
                    InfernoSwordFlameProfiles
                            .attachmentStack(
                                    minecraft
                                            .field_71439_g,
                                    profile,
                                    component
                            );

            // With nothing to attach to, emission stored for this entity, weapon path and
            // component is cleared so it does not linger.
            if (attachmentStack.func_190926_b()) {
                InfernoSwordFlameRenderer
                        .clearComponentEmission(
                                minecraft.field_71439_g
                                        .func_145782_y(),
                                profile.getWeaponPath(),
                                component.getId()
                        );

                continue;
            }

            MatrixStack stack =
                    event.getMatrixStack();

            // Each component gets its own push and pop, so one component's transforms never leak
            // into the next or into the caller's stack.
            stack.func_227860_a_();

            // The vanilla hand placement is rebuilt here because the cancelled vanilla render
            // never applied it to this stack.
            applyVanillaFirstPersonSwingTransform(
                    stack,
                    side,
                    event.getEquipProgress(),
                    event.getSwingProgress()
            );

            // Apply the held item's first-person camera transform so anchors follow the item.
            InfernoSwordFlameRenderer
                    .applyItemCameraTransform(
                            stack,
                            attachmentStack,
                            minecraft.field_71439_g,
                            side == HandSide.LEFT ? ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND : ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND,
                            side == HandSide.LEFT
                    );

            // Both renderers draw from the same transformed anchor. Kiba is given the event's
            // buffers; the inferno call is not given a buffer.
            if (renderInferno) {
                InfernoSwordFlameRenderer.emitAttached(
                        minecraft.field_71439_g,
                        profile,
                        component,
                        stack,
                        event.getPartialTicks(),
                        attackActive,
                        InfernoSwordFlameRenderer
                                .RenderSpace
                                .FIRST_PERSON
                );
            }

            if (renderKiba) {
                KibaBladeLightningRenderer.renderAttached(
                        minecraft.field_71439_g,
                        profile,
                        component,
                        stack,
                        event.getBuffers(),
                        event.getPartialTicks(),
                        attackActive
                );
            }

            stack.func_227865_b_();
        }
    }

        /**
         * Recreates first-person held-item placement from equip and swing progress. For the right
         * hand at swing 0.25, swingRoot is 0.5, swingX = -0.4 * sin(pi/2) = -0.4, swingY = 0.2 *
         * sin(pi) = 0, and swingZ = -0.2 * sin(pi/4), about -0.141. The sign mirrors sideways
         * offsets and rotations, so both hands share one formula.
         */
        private static void applyVanillaFirstPersonSwingTransform(
                MatrixStack stack,
                HandSide side,
                float equipProgress,
                float swingProgress
        ) {
                // Clamping keeps the square root and sine inputs within one swing cycle even if
                // the event reports progress outside 0 to 1.
                float clampedSwing = MathHelper.func_76131_a(
                                swingProgress,
                                0.0F,
                                1.0F
                );

                float swingRoot = MathHelper.func_76129_c(
                                clampedSwing
                );

                float sign = side == HandSide.RIGHT ? 1.0F : -1.0F;
                float swingX = -0.4F * MathHelper.func_76126_a(
                                swingRoot * (float) Math.PI
                );
                float swingY = 0.2F * MathHelper.func_76126_a(
                                swingRoot * ((float) Math.PI * 2.0F)
                );
                float swingZ = -0.2F * MathHelper.func_76126_a(
                                clampedSwing * (float) Math.PI
                );

                stack.func_227861_a_(sign * swingX, swingY, swingZ);
                // Base hand offset; a full equip progress of 1 lowers the item by a further 0.6.
                stack.func_227861_a_(sign * 0.56F, -0.52F + equipProgress * -0.6F, -0.72D);

                float yawSwing = MathHelper.func_76126_a(
                                clampedSwing * clampedSwing * (float) Math.PI
                );
                // Later rotations pivot around the already placed hand, so changing the order of
                // these calls changes the swing arc.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * (45.0F + yawSwing * -20.0F)));

                float mainSwing = MathHelper.func_76126_a(
                                swingRoot * (float) Math.PI
                );
                stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(sign * mainSwing * -20.0F));
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(mainSwing * -80.0F));
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(sign * -45.0F));
        }

    /**
     * Runs at lowest priority, after the entity itself has been drawn, so the flames layer over
     * it.
     */
    @SubscribeEvent(
            priority = EventPriority.LOWEST
    )
    public static void onRenderLivingPost(
            RenderLivingEvent.Post<?, ?> event
    ) {
        LivingEntity entity =
                event.getEntity();

        Minecraft minecraft =
                Minecraft.func_71410_x();

        // Distance is measured from the render view entity, which is not always the local player.
        if (entity == null
                || minecraft == null
                || minecraft.func_175606_aa() == null) {
            return;
        }

        if (entity.func_82150_aj()) {
            return;
        }

        // Entities more than 64 blocks from the viewer are dropped before the burning lookup runs.
        if (minecraft
                .func_175606_aa()
                .func_70068_e(entity)
                > BODY_FLAME_DISTANCE_SQ) {
            return;
        }

        if (!InfernoSwordFlameControlSystem
                .isBurning(entity)) {
            return;
        }

        renderBodyFlames(
                entity,
                event.getBuffers(),
                event.getPartialRenderTick()
        );
    }

    /**
     * Positions are interpolated between the last and current tick by partialTicks and made
     * camera-relative, because renderBillboard builds its matrix from scratch and expects
     * camera-relative input.
     */
    private static void renderBodyFlames(
            LivingEntity entity,
            IRenderTypeBuffer buffer,
            float partialTicks
    ) {
        Minecraft minecraft =
                Minecraft.func_71410_x();

        Vector3d camera =
                minecraft.field_71460_t
                        .func_215316_n()
                        .func_216785_c();

        double x =
                MathHelper
                        .func_219803_d(
                                partialTicks,
                                entity.field_70142_S,
                                entity
                                        .func_226277_ct_()
                        )
                        - camera.field_72450_a;

        double y =
                MathHelper
                        .func_219803_d(
                                partialTicks,
                                entity.field_70137_T,
                                entity
                                        .func_226278_cu_()
                        )
                        - camera.field_72448_b;

        double z =
                MathHelper
                        .func_219803_d(
                                partialTicks,
                                entity.field_70136_U,
                                entity
                                        .func_226281_cx_()
                        )
                        - camera.field_72449_c;

        double distanceSq =
                minecraft
                        .func_175606_aa()
                        .func_70068_e(entity);

        // Entities closer than 24 blocks (576 squared) get seven flames, otherwise four, which
        // cuts vertices for distant entities.
        int count =
                distanceSq < 24.0D * 24.0D
                        ? 7
                        : 4;

        // Hit burst enlarges the flames and raises their opacity: at burst 1 size grows by 45
        // percent and alpha goes from 0.72 to 1.0.
        float burst =
                InfernoSwordFlameVisualClientState
                        .getHitBurstAlpha(
                                entity.func_145782_y()
                        );

        long gameTick =
                entity.field_70170_p
                        .func_82737_E();

        for (
                int index = 0;
                index < count;
                index++
        ) {
            // The seed depends only on entity id and index, so each flame keeps its place every
            // frame without stored state; long multiplication wraps on overflow before mixing.
            long seed =
                    mix(
                            entity.func_145782_y()
                                    * 341873128712L
                                    + index
                                    * 132897987541L
                    );

            // Shifts of 0, 13, 27 and 39 bits give separate 16-bit fields for x, z, height and
            // size from one seed. X and Z fall within 0.41 of the entity's width on either side of
            // its centre.
            double xOffset =
                    (unit(seed) - 0.5D)
                            * entity.func_213311_cf()
                            * 0.82D;

            double zOffset =
                    (unit(seed >>> 13) - 0.5D)
                            * entity.func_213311_cf()
                            * 0.82D;

            // Flames start 0.10 above the feet and spread over at least 0.25. For an entity 1.8
            // tall the spread is 1.476, so y falls between 0.10 and 1.576.
            double yOffset =
                    0.10D
                            + unit(seed >>> 27)
                            * Math.max(
                            0.25D,
                            entity.func_213302_cg()
                                    * 0.82D
                    );

            // Base size runs from 0.20 to 0.37 before the burst factor.
            float size =
                    (
                            0.20F
                                    + (float) unit(seed >>> 39)
                                    * 0.17F
                    )
                            * (
                            1.0F
                                    + burst * 0.45F
                    );

            renderBillboard(
                    buffer,
                    x + xOffset,
                    y + yOffset,
                    z + zOffset,
                    size,
                    0.72F + burst * 0.28F,
                    InfernoSwordFlameRenderer
                            .flameFrame(
                                    gameTick,
                                    index
                                            + entity
                                            .func_145782_y()
                            )
            );
        }
    }

    /**
     * Builds a fresh matrix from the camera's pitch and yaw and moves to the camera-relative
     * position. It then applies the render manager's camera orientation and a half turn, so the
     * quad faces the viewer.
     */
    private static void renderBillboard(
            IRenderTypeBuffer buffer,
            double x,
            double y,
            double z,
            float size,
            float alpha,
            ResourceLocation texture
    ) {
        Minecraft minecraft =
                Minecraft.func_71410_x();

        MatrixStack stack =
                new MatrixStack();

        // Apply the camera view rotation so camera-relative positions land in view space.
        stack.func_227863_a_(
                Vector3f.field_229179_b_
                        .func_229187_a_(
                                minecraft.field_71460_t
                                        .func_215316_n()
                                        .func_216777_e()
                        )
        );

        stack.func_227863_a_(
                Vector3f.field_229181_d_
                        .func_229187_a_(
                                minecraft.field_71460_t
                                        .func_215316_n()
                                        .func_216778_f()
                                        + 180.0F
                        )
        );

        stack.func_227861_a_(x, y, z);

        stack.func_227863_a_(
                minecraft
                        .func_175598_ae()
                        .func_229098_b_()
        );

        stack.func_227863_a_(
                Vector3f.field_229181_d_
                        .func_229187_a_(180.0F)
        );

        Matrix4f matrix =
                stack.func_227866_c_()
                        .func_227870_a_();

        Matrix3f normal =
                stack.func_227866_c_()
                        .func_227872_b_();

        IVertexBuilder vertices =
                buffer.getBuffer(
                        RenderType.func_228644_e_(
                                texture
                        )
                );

        // Clamped because burst can push alpha above 1; an alpha of 0.72 gives (int) 183.6 = 183.
        int alphaByte =
                (int)
                        (
                                MathHelper.func_76131_a(
                                        alpha,
                                        0.0F,
                                        1.0F
                                ) * 255.0F
                        );

        // Four vertices form a tapered quad, 2 * size wide at the base, 1.16 * size at the top and
        // 2.1 * size tall. V runs from 1 at the base to 0 at the top so the texture stands
        // upright.
        bodyVertex(
                vertices,
                matrix,
                normal,
                -size,
                0.0F,
                0.0F,
                1.0F,
                alphaByte
        );

        bodyVertex(
                vertices,
                matrix,
                normal,
                size,
                0.0F,
                1.0F,
                1.0F,
                alphaByte
        );

        bodyVertex(
                vertices,
                matrix,
                normal,
                size * 0.58F,
                size * 2.1F,
                1.0F,
                0.0F,
                alphaByte
        );

        bodyVertex(
                vertices,
                matrix,
                normal,
                -size * 0.58F,
                size * 2.1F,
                0.0F,
                0.0F,
                alphaByte
        );
    }

    /**
     * Writes one complete vertex through the chained builder: transformed position, white tint
     * with the given alpha, texture coordinate, no overlay, a fixed packed light value, and a +Z
     * normal passed through the normal matrix. Every attribute is set before the vertex is ended.
     */
    private static void bodyVertex(
            IVertexBuilder vertices,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            int alpha
    ) {
        vertices
                .func_227888_a_(
                        matrix,
                        x,
                        y,
                        0.0F
                )
                .func_225586_a_(
                        255,
                        255,
                        255,
                        alpha
                )
                .func_225583_a_(u, v)
                .func_227891_b_(
                        OverlayTexture
                                .field_229196_a_
                )
                .func_227886_a_(
                        15728880
                )
                .func_227887_a_(
                        normal,
                        0.0F,
                        0.0F,
                        1.0F
                )
                .func_181675_d();
    }

    /**
     * Scrambles the seed with alternating xor-shifts and multiplications, so seeds that differ
     * only slightly give unrelated bits for unit to slice.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ value >>> 33;
    }

    /**
     * Reads the low 16 bits as a fraction from 0 to 1 inclusive: 0 gives 0.0 and 0xFFFF gives 1.0.
     */
    private static double unit(long value) {
        return (value & 0xFFFFL) / 65535.0D;
    }
}
