/*
 * Draws the Nuibari ranged projectile as its held item, plus a thin textured thread that runs from
 * the projectile to its living owner's hand. The nested handler registers the renderer factory
 * when the model registry event fires. Each frame the thread is drawn first, in the entity's
 * untransformed space, and then the item is drawn inside its own pushed, rotated and scaled
 * matrix. The thread endpoint on the projectile and the renderer's render offset both come from
 * the entity's attachment render offset, so they line up.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.AtlasTexture;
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

@OnlyIn(Dist.CLIENT)
public final class NuibariRangeRenderer {
    private NuibariRangeRenderer() {}

    /**
     * Its one method needs to be registered on an event bus to run; it binds the projectile type
     * to a factory that pairs the manager with the game's item renderer.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(
                    WeaponAbilityProjectiles.NUIBARI_RANGE,
                    mgr -> new CustomRender(mgr, Minecraft.func_71410_x().func_175599_af()));
        }
    }

    private static final class CustomRender extends EntityRenderer<WeaponAbilityProjectiles.NuibariRangeProjectile> {
        private static final ResourceLocation THREAD_TEXTURE =
                new ResourceLocation("iceeramen", "textures/entities/chainstexture.png");
        /**
         * Uniform scale for the drawn item; it applies only inside the push/pop block, so the
         * thread keeps full size.
         */
        private static final float PROJECTILE_SCALE = 0.90F;
        /**
         * Half the width of the main ribbon in blocks, so the ribbon is 0.036 blocks wide.
         */
        private static final double THREAD_HALF_WIDTH = 0.018D;
        private final ItemRenderer itemRenderer;
        private CustomRender(EntityRendererManager mgr, ItemRenderer itemRenderer) {
            super(mgr);
            this.itemRenderer = itemRenderer;
        }
        @Override
        public void func_225623_a_(WeaponAbilityProjectiles.NuibariRangeProjectile entity, float yaw, float pt,
                                   MatrixStack ms, IRenderTypeBuffer buffer, int light) {
            // Drawn before the push so the thread uses the plain entity space, whose origin is the
            // entity position plus the render offset.
            renderThread(entity, pt, ms, buffer);
            // A lodged projectile keeps its stored attachment angles; in flight it interpolates
            // between last-tick and current rotation by the partial tick.
            float rotYaw = entity.isLodged() ? entity.getAttachmentYaw()
                    : MathHelper.func_219799_g(pt, entity.field_70126_B, entity.field_70177_z);
            float rotPitch = entity.isLodged() ? entity.getAttachmentPitch()
                    : MathHelper.func_219799_g(pt, entity.field_70127_C, entity.field_70125_A);
            ms.func_227860_a_();
            ms.func_227862_a_(PROJECTILE_SCALE, PROJECTILE_SCALE, PROJECTILE_SCALE);
            ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(rotYaw));
            // Yaw about the vertical axis first, then a tip about X of 90 minus pitch, so a zero
            // pitch lays the item over by a quarter turn.
            ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F - rotPitch));
            itemRenderer.func_229110_a_(entity.getItem(), ItemCameraTransforms.TransformType.GROUND, light,
                    OverlayTexture.field_229196_a_, ms, buffer);
            ms.func_227865_b_();
            super.func_225623_a_(entity, yaw, pt, ms, buffer, light);
        }

        private void renderThread(WeaponAbilityProjectiles.NuibariRangeProjectile entity, float pt,
                                  MatrixStack ms, IRenderTypeBuffer buffer) {
            // The thread is skipped for a missing or dead owner and for a player the client treats
            // as fully concealed.
            LivingEntity owner = entity.getOwnerLiving();
            if (owner == null || !owner.func_70089_S()) return;
            if (owner instanceof PlayerEntity && CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner)) return;

            Vector3d attachOffset = entity.getAttachmentRenderOffset(pt);
            // Interpolated projectile position plus the same attachment offset the render offset
            // returns, so this point matches the local origin used by the drawn quads.
            Vector3d entityPos = new Vector3d(
                    MathHelper.func_219803_d(pt, entity.field_70142_S, entity.func_226277_ct_()),
                    MathHelper.func_219803_d(pt, entity.field_70137_T, entity.func_226278_cu_()),
                    MathHelper.func_219803_d(pt, entity.field_70136_U, entity.func_226281_cx_()))
                    .func_178787_e(attachOffset);
            Vector3d handPos = ChidoriTechniqueSupport.getHandCenter(owner, pt);
            Vector3d delta = handPos.func_178788_d(entityPos);
            double length = delta.func_72433_c();
            // Threads shorter than 0.08 or longer than 18 blocks are not drawn; the short limit
            // also keeps the normalize below away from a near-zero vector.
            if (length < 0.08D || length > 18.0D) return;
            Vector3d axis = delta.func_72432_b();

            // Face the ribbon towards the camera, falling back to fixed axes when the view is along the thread.
            Vector3d camera = field_76990_c.field_217783_c.func_216785_c();
            Vector3d midpoint = entityPos.func_178787_e(delta.func_186678_a(0.5D));
            // The cross product of the thread axis with the midpoint-to-camera vector is
            // perpendicular to both, so the ribbon's flat face points at the viewer.
            Vector3d sideAxis = axis.func_72431_c(camera.func_178788_d(midpoint));
            // A near-zero result means the camera looks along the thread; up is used next, and the
            // X axis last when the thread is also vertical.
            if (sideAxis.func_189985_c() < 1.0E-6D) sideAxis = axis.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
            if (sideAxis.func_189985_c() < 1.0E-6D) sideAxis = new Vector3d(1.0D, 0.0D, 0.0D);
            sideAxis = sideAxis.func_72432_b().func_186678_a(THREAD_HALF_WIDTH);
            // A second, narrower ribbon at right angles to the first, so the thread still shows
            // when viewed edge-on.
            Vector3d secondarySideAxis = axis.func_72431_c(sideAxis).func_72432_b().func_186678_a(0.01296D);

            IVertexBuilder vb = buffer.getBuffer(RenderType.func_228644_e_(THREAD_TEXTURE));
            // The V coordinate grows with length so the texture repeats instead of stretching: a
            // 4-block thread gets V up to 10, while anything under 0.4 blocks is clamped to 1.
            float vScale = (float) Math.max(1.0D, length * 2.5D);
            // Both ribbons span from the local origin, which is the projectile's attachment point,
            // to delta, which ends at the hand.
            drawRibbon(ms, vb, Vector3d.field_186680_a, delta, sideAxis, vScale);
            drawRibbon(ms, vb, Vector3d.field_186680_a, delta, secondarySideAxis, vScale);
        }

        /**
         * Emits one quad: the two corners at a are offset by minus and plus side, then the corners
         * at b in reverse order, so the vertices go around the edge.
         */
        private static void drawRibbon(MatrixStack ms, IVertexBuilder vb,
                                       Vector3d a, Vector3d b, Vector3d side, float vScale) {
            addVertex(ms, vb, a.func_178788_d(side),  0.0F, 0.0F);
            addVertex(ms, vb, a.func_178787_e(side),  1.0F, 0.0F);
            addVertex(ms, vb, b.func_178787_e(side),  1.0F, vScale);
            addVertex(ms, vb, b.func_178788_d(side),  0.0F, vScale);
        }

        private static void addVertex(MatrixStack ms, IVertexBuilder vb, Vector3d pos, float u, float v) {
            Matrix4f pose   = ms.func_227866_c_().func_227870_a_();
            Matrix3f normal = ms.func_227866_c_().func_227872_b_();
            // Each vertex has a fixed pale tint with alpha 238, no overlay, the packed maximum
            // light value so the thread ignores world lighting, and an upward normal.
            vb.func_227888_a_(pose, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                    .func_225586_a_(205, 210, 218, 238)
                    .func_225583_a_(u, v)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(15_728_880)
                    .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                    .func_181675_d();
        }
        @Override
        public Vector3d func_225627_b_(WeaponAbilityProjectiles.NuibariRangeProjectile entity, float pt) {
            // Same offset the thread math adds to entityPos; changing one without the other would
            // detach the thread from the item.
            return entity.getAttachmentRenderOffset(pt);
        }
        @Override
        public ResourceLocation func_110775_a(WeaponAbilityProjectiles.NuibariRangeProjectile entity) {
            // Returns the block atlas, since the item is drawn through the item renderer and the
            // thread binds its own texture.
            return AtlasTexture.field_110575_b;
        }
    }
}
