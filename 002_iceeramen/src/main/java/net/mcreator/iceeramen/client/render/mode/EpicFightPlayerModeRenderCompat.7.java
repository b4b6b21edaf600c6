package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyModel;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyPlayerLayer;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyRenderSupport;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.ArmorMaterial;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.client.model.CustomModelBakery;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Client-only bridge that draws this mod's player layers on Epic Fight's animated armature, using
 * the joint pose matrices instead of the vanilla biped parts.
 */
@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
    /**
     * Candidate names for the torso joint. If none of them resolves to a joint, the torso-anchored
     * layers draw nothing.
     */
    private static final String[] PLAYER_TORSO_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};

    /**
     * Baked models cached per slot. A failed bake is not stored, so it is retried on the next
     * call.
     */
    private static final Map<EquipmentSlotType, ClientModel> TSUCHIGUMO_CREATION_BODY_MODELS = new HashMap<>();
    private static final Map<EquipmentSlotType, ArmorItem> TSUCHIGUMO_CREATION_BAKE_KEYS = new HashMap<>();
    /**
     * Reflected methods are resolved lazily and kept for later calls.
     */
    private static Method getPlayerPatchMethod;
    private static Method isBattleModeMethod;
    private static boolean firstPersonPlayerLayersInstalled;

    /**
     * Reports whether Epic Fight's local player patch is in battle mode. It is false until the
     * first-person layers are installed, while the engine is absent, when the patch is null, and
     * on any failure during reflection.
     */
    private static boolean isEpicFightFirstPersonActive() {
        if (!firstPersonPlayerLayersInstalled || ClientEngine.instance == null) {
            return false;
        }
        try {
            if (getPlayerPatchMethod == null) {
                getPlayerPatchMethod = ClientEngine.class.getMethod("getPlayerPatch");
            }
            Object patch = getPlayerPatchMethod.invoke(ClientEngine.instance);
            if (patch == null) {
                return false;
            }
            // The cached method is resolved again whenever the current patch is not an instance of
            // its declaring class, so a change of patch class does not cause an invoke on the
            // wrong type.
            if (isBattleModeMethod == null || !isBattleModeMethod.getDeclaringClass().isInstance(patch)) {
                isBattleModeMethod = patch.getClass().getMethod("isBattleMode");
            }
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(isBattleModeMethod.invoke(patch));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Draws mode armor and the Tenseigan eye overlay for a player on the Epic Fight model.
     */
    private static final class PlayerModeArmorPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            IceePlayerModeArmorLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                IceePlayerModeArmorLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (player.func_82150_aj() || poseMatrices == null) {
                return;
            }
            // Each spec gets its own push and pop. If one spec throws, the matrix stack stays
            // balanced for the specs that follow and for later layers.
            for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(player, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
                if (IceePlayerModeArmorLayer.shouldSkipFirstPersonOwnerArmor(spec, player)) continue;
                EquipmentSlotType slot = spec.getArmorSlot();
                // Specs without a slot or texture, or whose armor model fails to resolve, are
                // skipped rather than ending the loop.
                if (slot == null || spec.getArmorTexture() == null) continue;
                ClientModel armorModel = getModeArmorModel(spec);
                if (armorModel == null) continue;
                matrixStack.func_227860_a_();
                try {
                    renderModeArmorStack(player, spec, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
            ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry.getActiveTenseiganChakraEye(player);
            if (eyeSpec != null && !IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(eyeSpec, player)) {
                ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
                if (model != null) {
                    // The eye overlay uses 0xF000F0, the maximum packed block and sky light,
                    // instead of packedLight, so it ignores world lighting.
                    renderDojutsuFaceOverlay(model, player, eyeSpec, matrixStack, buffer, 0xF000F0,
                            TenseiganChakraVisualState.intensity(player, partialTicks));
                }
            }
        }
    }

    /**
     * Draws the Tsuchigumo creation body over the player once for each active wrap.
     */
    private static final class TsuchigumoCreationBodyPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            TsuchigumoCreationBodyPlayerLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private TsuchigumoCreationBodyPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            // A null render space falls back to WORLD. Any other space makes renderLayer return at
            // once.
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                TsuchigumoCreationBodyPlayerLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (renderSpace != InfernoSwordFlameRenderer.RenderSpace.WORLD
                    || player == null
                    || player.func_82150_aj()
                    || entityPatch == null
                    || poseMatrices == null
                    || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> wraps = TsuchigumoCreationBodyRenderSupport.activePlayerWraps(player, partialTicks);
            if (wraps.isEmpty()) {
                return;
            }
            ClientModel head = getTsuchigumoCreationBodyModel(EquipmentSlotType.HEAD);
            ClientModel chest = getTsuchigumoCreationBodyModel(EquipmentSlotType.CHEST);
            ClientModel legs = getTsuchigumoCreationBodyModel(EquipmentSlotType.LEGS);
            // The body is drawn only when all three slot models baked, so a partial body is never
            // shown.
            if (head == null || chest == null || legs == null) {
                return;
            }
            // Computed once and shared by every wrap in this call.
            int overlay = LivingRenderer.func_229117_c_(player, 0.0f);
            for (TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap : wraps) {
                // Self-targeted wraps use SELF_BODY, which differs from BODY only in its texture,
                // and are also wrapped in an upward reveal driven by selfRevealProgress.
                IVertexBuilder baseBuilder = buffer.getBuffer(wrap.isSelfTarget()
                        ? TsuchigumoCreationBodyEpicRenderType.SELF_BODY
                        : TsuchigumoCreationBodyEpicRenderType.BODY);
                // Scrolling wraps the base builder first. The reveal then wraps the scrolling
                // builder, so both effects apply to the same vertices.
                IVertexBuilder builder = TsuchigumoCreationBodyRenderSupport.scrolling(
                        baseBuilder,
                        TsuchigumoCreationBodyRenderSupport.scrollingV(wrap, player, partialTicks));
                if (wrap.isSelfTarget()) {
                    builder = TsuchigumoCreationBodyRenderSupport.upwardRevealEpic(
                            builder,
                            matrixStack,
                            TsuchigumoCreationBodyRenderSupport.selfRevealProgress(wrap, partialTicks));
                }
                renderTsuchigumoCreationBodyPart(head, matrixStack, builder, wrap, overlay, poseMatrices);
                renderTsuchigumoCreationBodyPart(chest, matrixStack, builder, wrap, overlay, poseMatrices);
                renderTsuchigumoCreationBodyPart(legs, matrixStack, builder, wrap, overlay, poseMatrices);
            }
        }
    }

    /**
     * Draws one slot model with the wrap's colour and alpha, at the fixed packed light 0xF000F0.
     */
    private static void renderTsuchigumoCreationBodyPart(
            ClientModel model,
            MatrixStack matrixStack,
            IVertexBuilder builder,
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap,
            int overlay,
            OpenMatrix4f[] poseMatrices) {
        model.drawAnimatedModel(
                matrixStack,
                builder,
                0xF000F0,
                TsuchigumoCreationBodyRenderSupport.red(wrap),
                TsuchigumoCreationBodyRenderSupport.green(wrap),
                TsuchigumoCreationBodyRenderSupport.blue(wrap),
                TsuchigumoCreationBodyRenderSupport.alpha(wrap),
                overlay,
                poseMatrices);
    }

    /**
     * Builds the Epic Fight model from the slot's biped model and keeps it only if baking returned
     * non-null.
     */
    private static ClientModel getTsuchigumoCreationBodyModel(EquipmentSlotType slot) {
        ClientModel model = TSUCHIGUMO_CREATION_BODY_MODELS.get(slot);
        if (model != null) return model;
        BipedModel bipedModel = TsuchigumoCreationBodyModel.forEpicSlot(slot);
        model = CustomModelBakery.bakeBipedCustomArmorModel(bipedModel, getTsuchigumoCreationBakeKey(slot), slot, false);
        if (model != null) {
            TSUCHIGUMO_CREATION_BODY_MODELS.put(slot, model);
        }
        return model;
    }

    /**
     * One ArmorItem per slot, created on first use and reused, so every bake for a slot receives
     * the same item instance. Its registry name carries the slot name, for example
     * "tsuchigumo_creation_epic_" followed by that name.
     */
    private static ArmorItem getTsuchigumoCreationBakeKey(EquipmentSlotType slot) {
        ArmorItem key = TSUCHIGUMO_CREATION_BAKE_KEYS.get(slot);
        if (key != null) return key;
        key = new ArmorItem(ArmorMaterial.LEATHER, slot, new Item.Properties());
        key.setRegistryName(new ResourceLocation("iceeramen", "tsuchigumo_creation_epic_" + slot.func_188450_d()));
        TSUCHIGUMO_CREATION_BAKE_KEYS.put(slot, key);
        return key;
    }

    /**
     * Triangle-mode types for the Epic Fight body, with a 256-byte buffer and no sorting. The two
     * types share every state and differ only in texture.
     */
    private static final class TsuchigumoCreationBodyEpicRenderType extends RenderType {
        private static final RenderType BODY = func_228633_a_(
                "iceeramen:tsuchigumo_creation_body_epic_triangles",
                DefaultVertexFormats.field_227849_i_,
                GL11.GL_TRIANGLES,
                256,
                false,
                false,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(TsuchigumoCreationBodyRenderSupport.TEXTURE, false, false))
                        .func_228726_a_(field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228530_v_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(false));

        private static final RenderType SELF_BODY = func_228633_a_(
                "iceeramen:tsuchigumo_creation_self_body_epic_triangles",
                DefaultVertexFormats.field_227849_i_,
                GL11.GL_TRIANGLES,
                256,
                false,
                false,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new RenderState.TextureState(TsuchigumoCreationBodyRenderSupport.SELF_TEXTURE, false, false))
                        .func_228726_a_(field_228515_g_)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228714_a_(field_228491_A_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228530_v_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(false));

        private TsuchigumoCreationBodyEpicRenderType(
                String name,
                VertexFormat format,
                int drawMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }
    }

    /**
     * Renders the owner's mode armor, eye overlay and truth-seeking orbs on a crow clone. The
     * specs and the chakra state come from the owner, while the pose comes from the clone.
     */
    private static final class CrowCloneModeArmorPatchedLayer extends PatchedLayer<
            CrowCloneEntity,
            LivingEntityPatch<CrowCloneEntity>,
            PlayerModel<CrowCloneEntity>,
            CrowCloneModeArmorLayer> {
        @Override
        public void renderLayer(
                LivingEntityPatch<CrowCloneEntity> entityPatch,
                CrowCloneEntity clone,
                CrowCloneModeArmorLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (entityPatch == null
                    || clone == null
                    || clone.func_82150_aj()
                    || poseMatrices == null
                    || !CrowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
                return;
            }
            // Without a resolvable owner there are no specs to read, so nothing is drawn.
            AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
            if (owner == null) {
                return;
            }
            ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            if (model == null) {
                return;
            }
            for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
                EquipmentSlotType slot = spec.getArmorSlot();
                if (slot == null || spec.getArmorTexture() == null) continue;
                ClientModel armorModel = getModeArmorModel(spec);
                if (armorModel == null) continue;
                matrixStack.func_227860_a_();
                try {
                    renderModeArmorStack(owner, spec, slot, armorModel, matrixStack, buffer, packedLight, poseMatrices, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
            ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry.getActiveTenseiganChakraEye(owner);
            if (eyeSpec != null) {
                renderDojutsuFaceOverlay(model, owner, eyeSpec, matrixStack, buffer, 0xF000F0,
                        TenseiganChakraVisualState.intensity(owner, partialTicks));
            }
            // The crouch compensation is applied before the vanilla layer root, so it moves the
            // orbs in the outer space rather than in root space.
            if (TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(owner)) {
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0D, epicCrouchLayerCompensation(clone.func_225608_bj_()), 0.0D);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer, clone, owner, partialTicks, packedLight);
                } finally {
                    matrixStack.func_227865_b_();
                }
            }
        }
    }

    /**
     * Anchors the Toad Sage shoulder layer to the torso joint.
     */
    private static final class ToadSageShoulderPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            ToadSageShoulderLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> patch,
                AbstractClientPlayerEntity player,
                ToadSageShoulderLayer originalLayer,
                MatrixStack stack,
                IRenderTypeBuffer buffer,
                int light,
                OpenMatrix4f[] poses,
                float yaw,
                float pitch,
                float partial) {
            if (patch == null
                    || !ToadSageShoulderLayer.shouldRender(player)
                    || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            ClientModel model = patch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            Joint torso = findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
            if (torso == null) {
                return;
            }
            stack.func_227860_a_();
            try {
                // Flips X and Y, then applies the torso joint's animated transform. The translate
                // below is in that flipped torso space.
                applyEpicFightTransform(stack, new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torso.getAnimatedTransform()));
                // These offsets match OnBodyWeaponPatchedLayer, so both torso-anchored layers
                // share one anchor point. Keep the two in step when either changes.
                stack.func_227861_a_(0.0D, -0.4D, -0.025D);
                ToadSageShoulderLayer.renderAtTorso(stack, buffer, light, player);
            } finally {
                stack.func_227865_b_();
            }
        }
    }

    /**
     * Anchors on-body weapons to the torso joint, using the same transform and offset as the
     * shoulder layer.
     */
    private static final class OnBodyWeaponPatchedLayer extends PatchedLayer<
            AbstractClientPlayerEntity,
            AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
            PlayerModel<AbstractClientPlayerEntity>,
            IceeOnBodyWeaponLayer> {
        @Override
        public void renderLayer(
                AbstractClientPlayerPatch<AbstractClientPlayerEntity> entityPatch,
                AbstractClientPlayerEntity player,
                IceeOnBodyWeaponLayer originalLayer,
                MatrixStack matrixStack,
                IRenderTypeBuffer buffer,
                int packedLight,
                OpenMatrix4f[] poseMatrices,
                float yaw,
                float pitch,
                float partialTicks) {
            if (entityPatch == null || !IceeOnBodyWeaponLayer.shouldRender(player) || shouldSkipFirstPersonOwner(player)) {
                return;
            }
            ClientModel model = entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
            Joint torsoJoint = findJointByNames(model, EpicFightPlayerModeRenderCompat.PLAYER_TORSO_JOINT_NAMES);
            if (torsoJoint == null) {
                return;
            }
            matrixStack.func_227860_a_();
            try {
                OpenMatrix4f torsoTransform = new OpenMatrix4f().scale(-1.0F, -1.0F, 1.0F).mulFront(torsoJoint.getAnimatedTransform());
                applyEpicFightTransform(matrixStack, torsoTransform);
                matrixStack.func_227861_a_(0.0D, -0.4D, -0.025D);
                IceeOnBodyWeaponLayer.renderAtTorso(matrixStack, buffer, packedLight, player);
            } finally {
                matrixStack.func_227865_b_();
            }
        }
    }

    /**
     * One render type per texture, created on first request and cached for reuse.
     */
    private static final class TenseiganFadeRenderTypes extends RenderType {
        private static final int BUFFER_SIZE = 256;
        private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

        private TenseiganFadeRenderTypes(
                String name,
                VertexFormat vertexFormat,
                int glMode,
                int bufferSize,
                boolean useDelegate,
                boolean needsSorting,
                Runnable setupTask,
                Runnable clearTask) {
            super(name, vertexFormat, glMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        private static RenderType get(ResourceLocation texture) {
            RenderType cached = CACHE.get(texture);
            if (cached != null) {
                return cached;
            }
            // The name suffix is the cache size at creation time, so each new texture gets a
            // distinct name in creation order, for example "iceeramen:tenseigan_fade_0" and then
            // "_1". A texture that is already cached never reaches this point.
            RenderType created = func_228633_a_(
                    "iceeramen:tenseigan_fade_" + CACHE.size(),
                    DefaultVertexFormats.field_227849_i_,
                    GL11.GL_TRIANGLES,
                    BUFFER_SIZE,
                    false,
                    false,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_)
                            .func_228716_a_(field_228532_x_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(false));
            CACHE.put(texture, created);
            return created;
        }
    }
}
