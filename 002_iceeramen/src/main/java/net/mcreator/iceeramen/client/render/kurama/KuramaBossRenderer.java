/*
 * Draws the Kurama boss each frame from an imported mesh and a sampled rig pose. If loading,
 * sampling or drawing those assets throws, it falls back to a simple textured sphere instead. The
 * main render resolves the mesh, rig and pose first, then pushes one matrix for yaw, root-motion
 * offset, a 1.5x scale and a fixed origin offset. The body, the model-attached effects and the
 * beastbomb mouth charge all draw under that matrix, while world-attached effects draw after it is
 * popped. The mouth charge combines a rolling sphere, 48 seeded motes that spiral in toward it,
 * and ripple flashes where they touch it.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.kurama.KuramaBossAction;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossTuning;
import net.mcreator.iceeramen.entity.kurama.KuramaRigSampler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class KuramaBossRenderer extends EntityRenderer<KuramaBossEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entity/kurama_boss.png");
    private static final int MAX_CHARGE_MOTE_ALPHA = 150;
    // Ribbons stay dimmer than the mote they trail.
    private static final int MAX_CHARGE_RIBBON_ALPHA = 96;
    /**
     * Static and shared by every renderer instance, so an asset failure is logged once per class
     * load rather than once per frame.
     */
    private static boolean reportedAssetFailure;

    public KuramaBossRenderer(EntityRendererManager renderManager) {
        super(renderManager);
        this.field_76989_e = 4.8F;
    }

    /**
     * Renders one frame: the pose is sampled at the entity's clip time, then either the imported
     * body with its effects or the fallback sphere is drawn, and the base render runs last on
     * every path.
     */
    @Override
    public void func_225623_a_(KuramaBossEntity entity, float entityYaw, float partialTicks, MatrixStack stack,
            IRenderTypeBuffer buffers, int packedLight) {
        String clip = entity.getAnimationClipName();
        double animationSeconds = entity.getAnimationTimeSeconds(partialTicks);
        KuramaMeshData mesh;
        KuramaRigSampler rig;
        KuramaRigSampler.Pose pose;
        try {
            // Resolve every resource before touching the matrix stack; a missing import falls back cleanly.
            IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
            mesh = KuramaMeshData.get(resources);
            rig = KuramaRigSampler.get(resources);
            // Only the clips named in isLoopingClip are sampled as looping; any other clip name is
            // sampled as a one-shot.
            pose = rig.sample(clip, animationSeconds, isLoopingClip(clip));
            // For the first 5 authored ticks of a skyfall crush, the cloudjump pose is eased in
            // from the frame-zero waiting pose so the jump does not snap from the previous stance.
            if (entity.getAction() == KuramaBossAction.SKYFALL_CRUSH && "cloudjump".equals(clip)
                    && entity.getActionAuthoredElapsedTicks(partialTicks) < 5.0F) {
                float blend = MathHelper.func_76131_a(
                        entity.getActionAuthoredElapsedTicks(partialTicks) / 5.0F, 0.0F, 1.0F);
                // Smoothstep easing: 1.25 elapsed ticks gives t = 0.25 and blend = 0.0625 * 2.5 =
                // 0.156, and 2.5 ticks gives exactly 0.5.
                blend = blend * blend * (3.0F - 2.0F * blend);
                KuramaRigSampler.Pose waiting = rig.sample("waiting", 0.0, false);
                pose = rig.blend(waiting, pose, blend);
            }
        } catch (RuntimeException | LinkageError failure) {
            reportAssetFailure(failure);
            renderFallbackSafely(stack, buffers, entity, partialTicks);
            // Called before returning so the base renderer work also runs on the failure path.
            super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
            return;
        }
        // Yaw is interpolated between the previous and current tick rotation by partialTicks,
        // which keeps turning smooth between ticks.
        float yaw = MathHelper.func_219799_g(partialTicks, entity.field_70126_B, entity.field_70177_z);
        Vector3d consumedRoot = entity.getConsumedRootMotion(partialTicks);

        boolean bodyRendered = false;
        // Every push in this class is paired with a pop in a finally block, so the caller's matrix
        // stack stays balanced even when drawing throws.
        stack.func_227860_a_();
        try {
            // Rotates by 180 minus yaw about the vertical axis so the model faces along the
            // entity's heading.
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F - yaw));
            // Moves the model back by the root motion the entity reports as consumed for this
            // frame.
            stack.func_227861_a_(
                    -consumedRoot.field_72450_a,
                    -consumedRoot.field_72448_b,
                    -consumedRoot.field_72449_c);
            // Translations after this scale are in model units, where 1 unit is 1.5 blocks;
            // chakraMotePosition relies on this when it divides world distances by 1.5.
            stack.func_227862_a_(1.5F, 1.5F, 1.5F);
            // Fixed offset, in scaled model units, that places the imported mesh origin relative
            // to the entity position.
            stack.func_227861_a_(0.02474625, -0.025566875, -1.660475625);
            // A fading body needs the translucent render type.
            int bodyAlpha = KuramaActionVfxRenderer.bodyAlpha(entity, partialTicks);
            IVertexBuilder body = buffers.getBuffer(
                    bodyAlpha < 255
                            ? RenderType.func_228644_e_(mesh.getTexture())
                            : RenderType.func_228640_c_(mesh.getTexture()));
            int overlay = LivingRenderer.func_229117_c_(entity, 0.0F);
            // A fully faded body with alpha 0 skips the mesh but still counts as rendered, so no
            // fallback sphere appears in its place.
            if (bodyAlpha > 0) {
                mesh.render(pose, stack, body, packedLight, overlay, 255, 255, 255, bodyAlpha);
            }
            // Set only after the body draw returns; any exception before this point leaves it
            // false and triggers the fallback after the pop.
            bodyRendered = true;
            try {
                KuramaActionVfxRenderer.renderModelAttached(entity, rig, pose, animationSeconds,
                        partialTicks, stack, buffers);
            } catch (RuntimeException | LinkageError ignored) {
                // Decorative events must never keep the imported model from rendering.
            }
            // The mouth charge draws under the same model matrix, so its socket position and mote
            // distances are in model units.
            if ("beastbomb".equals(clip)) {
                try {
                    renderMouthCharge(pose, stack, buffers,
                            entity.getActionAuthoredElapsedTicks(partialTicks),
                            entity.getVisualSeed());
                } catch (RuntimeException | LinkageError ignored) {
                    // Decorative particles must never keep the imported model from rendering.
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // A failure anywhere in the body block is logged through the once-only reporter and
            // then handled by the bodyRendered check below.
            reportAssetFailure(failure);
        } finally {
            stack.func_227865_b_();
        }
        // The fallback runs after the pop, at the entity's own origin, so the model scale and yaw
        // do not affect it.
        if (!bodyRendered) {
            renderFallbackSafely(stack, buffers, entity, partialTicks);
        } else try {
            // World-space effects never inherit the scaled model matrix.
            KuramaActionVfxRenderer.renderWorldAttached(
                    entity, rig, pose, animationSeconds, partialTicks, stack, buffers);
        } catch (RuntimeException | LinkageError ignored) {
            // Decorative effects must never break the entity render.
        }
        super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, packedLight);
    }

    /**
     * Draws the beastbomb charge at the p_driver socket for authored ticks below 26. It is a
     * rolling textured sphere that grows by the visual plan's radius scale, plus 48 motes and
     * their contact ripples on the alphaGlow buffer.
     */
    private static void renderMouthCharge(KuramaRigSampler.Pose pose, MatrixStack stack,
            IRenderTypeBuffer buffers, float authoredAgeTicks, int seed) {
        if (authoredAgeTicks >= 26.0F) return;
        Vector3d socket = pose.getWorldPosition("p_driver");
        // Full-size orb radius in model units; the contact flashes are sized from this value, not
        // from the growing radius.
        float finalRadius = 0.85999995F;
        float radius = finalRadius
                * KuramaBombChargeVisualPlan.radiusScale(authoredAgeTicks, seed);
        IVertexBuilder body = buffers.getBuffer(
                RenderType.func_228640_c_(TailedBeastBombSphereModel.TEXTURE));
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(socket.field_72450_a, socket.field_72448_b, socket.field_72449_c);
            // Two roll axes keep the moving texture from cycling
            // like a visibly repeating wallpaper.
            stack.func_227860_a_();
            try {
                // Spins at 5.5 degrees per authored tick, offset by the low 10 seed bits (0 to
                // 1023) times 0.17, so different seeds start up to about 174 degrees apart.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(
                        authoredAgeTicks * 5.5F + (seed & 0x3FF) * 0.17F));
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(12.0F));
                TailedBeastBombSphereModel.render(stack, body, radius);
            } finally {
                stack.func_227865_b_();
            }
            IVertexBuilder glow = buffers.getBuffer(KuramaRenderTypes.alphaGlow());
            // Each mote index has its own seeded start, arrival and color. It travels only while
            // start <= age < arrival, while its contact flash is driven separately by
            // contactVisibility.
            for (int i = 0; i < 48; i++) {
                float startTick = KuramaBombChargeVisualPlan.startTick(i, seed);
                float arrivalTick = KuramaBombChargeVisualPlan.arrivalTick(i, seed);
                boolean redMote = KuramaBombChargeVisualPlan.isRedMote(i);
                // Red motes use (225, 25, 45); all others use (45, 150, 255).
                int red = redMote ? 225 : 45;
                int green = redMote ? 25 : 150;
                int blue = redMote ? 45 : 255;
                if (authoredAgeTicks >= startTick && authoredAgeTicks < arrivalTick) {
                    float travel = KuramaBombChargeVisualPlan.travelProgress(
                            authoredAgeTicks, i, seed);
                    Vector3d mote = chakraMotePosition(seed, i, travel, radius);
                    // The trail end sits 0.075 progress behind the mote, clamped at 0 so it never
                    // lies before the spawn point.
                    Vector3d trail = chakraMotePosition(seed, i,
                            Math.max(0.0F, travel - 0.075F), radius);
                    // The fade starts at travel 0.68 and reaches zero at 1.0; for example travel
                    // 0.84 gives smooth(0.5) = 0.5, so alpha = round((104 + 0.16 * 54) * 0.5) =
                    // 56.
                    float settleFade = 1.0F - smooth((travel - 0.68F) / 0.32F);
                    // At travel 0 the raw value would be 158, so the 150 cap holds newly spawned
                    // motes at 150.
                    int alpha = Math.min(MAX_CHARGE_MOTE_ALPHA, Math.round(
                            (104.0F + (1.0F - travel) * 54.0F) * settleFade));
                    // Size ranges from 0.025 to 0.05 model units, and both the ribbon width and
                    // the head sphere scale from it.
                    float size = 0.025F + (float) KuramaRenderPrimitives.random01(
                            seed, i, 97.0) * 0.025F;
                    KuramaRenderPrimitives.ribbon(stack, glow, trail, mote,
                            0.012F + size * 0.26F, red, green, blue,
                            Math.min(alpha, MAX_CHARGE_RIBBON_ALPHA));
                    KuramaRenderPrimitives.sphereAt(stack, glow, mote, size * 1.35F, 3, 6,
                            red, green, blue, alpha, authoredAgeTicks * 0.01F);
                }
                float contactVisibility =
                        KuramaBombChargeVisualPlan.contactVisibility(authoredAgeTicks, i, seed);
                if (contactVisibility > 0.0F) {
                    Vector3d normal = chakraMoteDirection(seed, i);
                    // The contact point sits 1.5 percent outside the current orb radius, along the
                    // mote's direction.
                    Vector3d contact = normal.func_186678_a(radius * 1.015D);
                    renderAbsorptionContact(stack, glow, contact, normal,
                            finalRadius, red, green, blue, contactVisibility);
                }
            }
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Returns a mote's model-space position for progress from 0 (spawn) to 1 (orb surface). This
     * is a straight line from spawn to the surface point along the mote's direction, plus a
     * helical offset around that line.
     */
    private static Vector3d chakraMotePosition(int seed, int index, float progress,
            float orbRadius) {
        Vector3d direction = chakraMoteDirection(seed, index);
        // Spawn distance is picked in world blocks and divided by the model scale.
        double worldDistance = 5.0D + KuramaRenderPrimitives.random01(seed, index, 94.0) * 5.0D;
        // For example a 7.5-block spawn distance becomes 5 model units.
        double localDistance = worldDistance / 1.5D;
        Vector3d start = direction.func_186678_a(localDistance);
        Vector3d target = direction.func_186678_a(orbRadius * 1.015D);
        Vector3d base = start.func_186678_a(1.0D - progress)
                .func_178787_e(target.func_186678_a(progress));
        // A deterministic helix wraps the travel axis.
        Vector3d tangent = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
        if (tangent.func_189985_c() < 1.0E-8D) {
            tangent = new Vector3d(1.0D, 0.0D, 0.0D);
        } else {
            tangent = tangent.func_72432_b();
        }
        Vector3d bitangent = direction.func_72431_c(tangent).func_72432_b();
        // Gives 1 to 2.4 full turns over the trip.
        double turns = 1.0D + KuramaRenderPrimitives.random01(seed, index, 96.0) * 1.4D;
        double angle = progress * Math.PI * 2.0D * turns;
        // The helix radius is zero at spawn and arrival and peaks halfway at 11 percent of the
        // spawn distance, e.g. 0.55 for a local distance of 5.
        double spiral = Math.sin(progress * Math.PI) * localDistance * 0.11D;
        return base
                .func_178787_e(tangent.func_186678_a(Math.cos(angle) * spiral))
                .func_178787_e(bitangent.func_186678_a(Math.sin(angle) * spiral));
    }

    /**
     * Returns a unit direction toward negative Z, with a forward component of 0.42 to 0.97 at a
     * seeded angle around that axis. Seed and index fully determine it, so a mote follows the same
     * path every frame.
     */
    private static Vector3d chakraMoteDirection(int seed, int index) {
        double azimuth = KuramaRenderPrimitives.random01(seed, index, 92.0) * Math.PI * 2.0D;
        // Keep arrivals mostly forward of the mouth so they read as a gather, not
        // a screen-wide particle fill or a rear sphere that clips through the model.
        double forward = 0.42D + KuramaRenderPrimitives.random01(seed, index, 93.0) * 0.55D;
        // The radial part makes the vector unit length before normalizing; a forward component of
        // 0.6 gives a radial part of 0.8.
        double radial = Math.sqrt(Math.max(0.0D, 1.0D - forward * forward));
        return new Vector3d(Math.cos(azimuth) * radial, Math.sin(azimuth) * radial, -forward)
                .func_72432_b();
    }

    /**
     * Draws the flash where a mote meets the orb: a small sphere and a ring. Both grow as progress
     * = 1 - visibility rises, while their alpha falls with visibility.
     */
    private static void renderAbsorptionContact(MatrixStack stack, IVertexBuilder glow,
            Vector3d contact, Vector3d surfaceNormal, float finalRadius,
            int red, int green, int blue, float visibility) {
        // Alpha scales linearly with visibility and is capped at 150; the ring is further capped
        // at 128.
        int flashAlpha = Math.min(MAX_CHARGE_MOTE_ALPHA, Math.round(150.0F * visibility));
        float progress = 1.0F - visibility;
        KuramaRenderPrimitives.sphereAt(stack, glow, contact,
                finalRadius * (0.035F + progress * 0.025F), 3, 7,
                red, green, blue, flashAlpha, progress * 0.4F);
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(contact.field_72450_a, contact.field_72448_b, contact.field_72449_c);
            // Lay the ripple ring flat against the orb surface at the contact point.
            alignHorizontalPlaneToNormal(stack, surfaceNormal);
            // For example visibility 0.5 gives progress 0.5, a ripple radius of 0.145 times the
            // final radius, and a flash alpha of 75.
            float rippleRadius = finalRadius * (0.055F + progress * 0.18F);
            float halfWidth = Math.max(finalRadius * 0.009F, rippleRadius * 0.09F);
            KuramaRenderPrimitives.horizontalRing(stack, glow,
                    Math.max(0.0F, rippleRadius - halfWidth), rippleRadius + halfWidth,
                    0.002F, 14, red, green, blue,
                    Math.min(128, flashAlpha), progress * 0.6F,
                    0.0F, 0);
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Rotates the stack so its local +Y axis points along the normal, letting horizontal-plane
     * primitives lie tangent to a surface with that normal.
     */
    private static void alignHorizontalPlaneToNormal(MatrixStack stack, Vector3d normal) {
        Vector3d safeNormal = normal.func_189985_c() < 1.0E-8D
                ? new Vector3d(0.0D, 1.0D, 0.0D) : normal.func_72432_b();
        double cosine = MathHelper.func_151237_a(safeNormal.field_72448_b, -1.0D, 1.0D);
        double angle = Math.acos(cosine);
        // This is up cross normal; rotating up by acos(normal.y) about it lands exactly on the
        // normal.
        Vector3d axis = new Vector3d(safeNormal.field_72449_c, 0.0D, -safeNormal.field_72450_a);
        if (axis.func_189985_c() > 1.0E-8D) {
            axis = axis.func_72432_b();
            stack.func_227863_a_(new Vector3f((float) axis.field_72450_a,
                    (float) axis.field_72448_b, (float) axis.field_72449_c)
                    .func_229193_c_((float) angle));
        } else if (safeNormal.field_72448_b < 0.0D) {
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(180.0F));
        }
    }

    /**
     * Smoothstep on the input clamped to 0..1; for example 0.5 maps to 0.5 and 0.25 maps to 0.156.
     */
    private static float smooth(float value) {
        float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Any clip not listed here, including cloudjump and beastbomb, is sampled as a one-shot.
     */
    private static boolean isLoopingClip(String clip) {
        return "waiting".equals(clip) || "walking".equals(clip)
                || "cloudjumpfallloop".equals(clip) || "body".equals(clip);
    }

    /**
     * Wraps the fallback so that a failure while drawing it is swallowed as well.
     */
    private static void renderFallbackSafely(MatrixStack stack, IRenderTypeBuffer buffers,
            KuramaBossEntity entity, float partialTicks) {
        try {
            renderFallback(stack, buffers, entity, partialTicks);
        } catch (RuntimeException | LinkageError ignored) {
            // A missing import must never erase or crash the rest of the world render.
        }
    }

    /**
     * Draws a pulsing translucent sphere with the entity texture, raised by scale(2.0) blocks. Its
     * alpha is 210/255 of the body fade alpha, so it is never fully opaque, and it is skipped once
     * that rounds to zero.
     */
    private static void renderFallback(MatrixStack stack, IRenderTypeBuffer buffers,
            KuramaBossEntity entity, float partialTicks) {
        IVertexBuilder body = buffers.getBuffer(RenderType.func_228644_e_(TEXTURE));
        float age = entity.field_70173_aa + partialTicks;
        int alpha = Math.round(210.0F
                * KuramaActionVfxRenderer.bodyAlpha(entity, partialTicks)
                / 255.0F);
        if (alpha <= 0) {
            return;
        }
        stack.func_227860_a_();
        try {
            stack.func_227861_a_(0.0D, KuramaBossTuning.scale(2.0D), 0.0D);
            // The radius breathes by 0.08 either way around 2.25 before tuning scale, with a
            // period of about 78.5 ticks (2 pi / 0.08).
            KuramaRenderPrimitives.sphere(stack, body,
                    KuramaBossTuning.scale(2.25F + MathHelper.func_76126_a(age * 0.08F) * 0.08F),
                    10, 24, 255, 255, 255, alpha,
                    age * 0.006F);
        } finally {
            stack.func_227865_b_();
        }
    }

    /**
     * Logs only the first failure, with its stack trace; later failures pass silently.
     */
    private static void reportAssetFailure(Throwable failure) {
        if (!reportedAssetFailure) {
            reportedAssetFailure = true;
            IceeramenMod.LOGGER.error("Kurama renderer could not load or render its imported resources; using the safe fallback.",
                    failure);
        }
    }

    /**
     * Culls first by the entity's own render-distance check against the squared camera distance,
     * then by the frustum against tuned bounds that take the intro action into account.
     */
    @Override
    public boolean func_225626_a_(KuramaBossEntity entity, ClippingHelper camera, double cameraX,
            double cameraY, double cameraZ) {
        AxisAlignedBB renderBounds = KuramaBossTuning.renderBounds(
                entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(),
                entity.getAction() == KuramaBossAction.INTRO);
        // Custom bounds so effects outside the hitbox are not culled.
        return entity.func_70112_a(entity.func_70092_e(cameraX, cameraY, cameraZ))
                && camera.func_228957_a_(renderBounds);
    }

    @Override
    public ResourceLocation func_110775_a(KuramaBossEntity entity) {
        return TEXTURE;
    }

}
