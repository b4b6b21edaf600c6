/*
 * Registers and draws the client renderer for every shinobi NPC entity type. The base is a
 * humanoid model whose skin comes from the entity's stored path and whose size comes from its
 * template. Overlay layers add dojutsu eyes, held items for certain mission templates, a
 * translucent Susanoo figure and jutsu effects. Each frame the MobRenderer draws the body and its
 * layers, then a green squad dot is drawn above squad members the local player owns. The layer
 * gates read template ids, encounter and mission fields, persistent NBT flags and, in some cases,
 * whether the owner UUID matches the local player. The Susanoo layer copies the base model's
 * upper-body angles after they are animated, so its arms follow the NPC.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.mode.ItachiSusanooAuraClientEmitter;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.IHasArm;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.EntityType;
import net.minecraft.util.HandSide;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class ShinobiNpcRenderer {
    private static final String MODID = "iceeramen";
    /**
     * Fallback skin for a null entity or a skin path that normalizes to an empty string.
     */
    private static final String MISSING_SKIN = "textures/entity/shinobi_imported/anbu.png";
    private static final ResourceLocation MISSING_TEXTURE = new ResourceLocation(MODID, MISSING_SKIN);
    private static final String FINALS_SASUKE_TEMPLATE_ID = "chunin_finals_sasuke";
    private static final String FINALS_NEJI_TEMPLATE_ID = "chunin_finals_neji";
    private static final String SASUKE_SOUND_PRISONER_TEMPLATE_ID = "sasuke_sound_prisoner";
    private static final String SASUKE_SEVERING_BONDS_SAI_TEMPLATE_ID = "sasuke_severing_bonds_sai";
    private static final String SASUKE_SURPASSING_SERPENT_OROCHIMARU_TEMPLATE_ID = "sasuke_surpassing_serpent_orochimaru";
    private static final String SASUKE_HUNT_ITACHI_SERIOUS_TEMPLATE_ID = "sasuke_hunt_itachi_serious";
    private static final String SASUKE_FATED_BROTHERS_ITACHI_TEMPLATE_ID = "sasuke_fated_brothers_itachi";
    /**
     * The encounter, objective and role strings below must all match the entity's fields, along
     * with the Itachi template id, before the Susanoo is drawn.
     */
    private static final String FATED_BROTHERS_ENCOUNTER = "clan_mission_fated_brothers";
    private static final String FATED_BROTHERS_OBJECTIVE = "iceeramen:sasuke_fated_brothers";
    private static final String FATED_BROTHERS_ROOFTOP_ROLE = "itachi_rooftop";
    private static final String PERMANENT_SQUAD_ENCOUNTER_TYPE = "jonin_permanent_squad";
    private static final String LEADERSHIP_TRAINEE_ENCOUNTER_TYPE = "jonin_leadership_trainee";
    /**
     * Persistent-data keys read by the eye layers; when a key is absent, the NBT getters return
     * false or an empty string, so the check simply fails.
     */
    private static final String SQUAD_HAS_SHARINGAN_KEY = "iceeramen_squad_has_sharingan";
    private static final String SQUAD_HAS_BYAKUGAN_KEY = "iceeramen_squad_has_byakugan";
    private static final String SQUAD_CLAN_ROOT_KEY = "iceeramen_squad_clan_root";
    private static final String SQUAD_CLAN_BRANCH_KEY = "iceeramen_squad_clan_branch";
    private static final ResourceLocation SHARINGAN_TEXTURE = new ResourceLocation(MODID, "textures/entities/humankokushari.png");
    private static final ResourceLocation SASUKE_MANGEKYO_TEXTURE = new ResourceLocation(MODID, "textures/entities/sasukemangekyo_1.png");
    private static final ResourceLocation ITACHI_MANGEKYO_TEXTURE = new ResourceLocation(MODID, "textures/entities/itachimangekyo.png");
    private static final ResourceLocation BYAKUGAN_TEXTURE = new ResourceLocation(MODID, "textures/entities/byakugan.png");
    private static final ResourceLocation ITACHI_HUMANOID_SUSANOO_TEXTURE = new ResourceLocation(MODID, "textures/entities/itachihumanoidsusanoo.png");
    private static final ResourceLocation ITACHI_HUMANOID_SUSANOO_EYES_TEXTURE = new ResourceLocation(MODID, "textures/entities/itachihumanoidsusanoo_eyes.png");
    /**
     * Alpha for the Susanoo body pass only; the eye pass is drawn at alpha 1.0.
     */
    private static final float FATED_BROTHERS_SUSANOO_ALPHA = 0.4F;
    /**
     * Packed light with block and sky light both at maximum, so anything drawn with it ignores
     * world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;

    /**
     * The subscriber method is non-static, so this handler is subscribed as an instance rather
     * than as a class.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Registers one factory per entity type; each factory call builds a separate renderer
            // with its own model and layer instances.
            for (EntityType<ShinobiNpcEntity.CustomEntity> entityType : ShinobiNpcEntity.entityTypes()) {
                RenderingRegistry.registerEntityRenderingHandler(entityType,
                        renderManager -> {
                            // The 0.5 argument is the shadow radius.
                            MobRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer = new MobRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc>(renderManager, new ModelShinobiNpc(), 0.5f) {
                                @Override
                                public ResourceLocation func_110775_a(ShinobiNpcEntity.CustomEntity entity) {
                                    // Texture lookup runs on every frame, so the skin path is
                                    // normalized again each time it is drawn.
                                    return entity == null ? MISSING_TEXTURE : resolveSkin(entity.getSkinPath());
                                }

                                @Override
                                protected void func_225620_a_(ShinobiNpcEntity.CustomEntity entity, MatrixStack matrixStack, float partialTickTime) {
                                    super.func_225620_a_(entity, matrixStack, partialTickTime);
                                    float modelScale = modelScale(entity);
                                    if (modelScale != 1.0F)
                                        matrixStack.func_227862_a_(modelScale, modelScale, modelScale);
                                }

                                @Override
                                public void func_225623_a_(ShinobiNpcEntity.CustomEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
                                    // The marker is drawn after the parent render has popped its
                                    // matrix, so the template scale does not apply to it; the
                                    // marker uses the entity's height instead.
                                    super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
                                    renderSquadMarker(entity, matrixStack, buffer);
                                }
                            };
                            // Layers run in the order they are added, so the eye overlays draw
                            // first and the flame layer draws last.
                            renderer.func_177094_a(new FinalsSasukeSharinganLayer(renderer));
                            renderer.func_177094_a(new FinalsNejiByakuganLayer(renderer));
                            renderer.func_177094_a(new SasukeClanMissionHeldItemLayer(renderer));
                            renderer.func_177094_a(new FatedBrothersSusanooLayer(renderer));
                            renderer.func_177094_a(new ChidoriJutsuEntityRenderer.ChidoriHeldNpcLayer(renderer));
                            renderer.func_177094_a(new InfernoSwordFlameLayer<>(renderer));
                            return renderer;
                        });
            }
        }
    }

    /**
     * A null entity means no scaling; otherwise the template's visual scale is used as given.
     */
    private static float modelScale(ShinobiNpcEntity.CustomEntity entity) {
        return entity == null ? 1.0F : entity.getTemplate().getVisualScale();
    }

    /**
     * Draws a small dot above an owned squad member's head. It pushes the matrix, moves above the
     * head, turns to face the camera, scales down to text size, draws the dot and pops.
     */
    private static void renderSquadMarker(ShinobiNpcEntity.CustomEntity entity, MatrixStack matrixStack, IRenderTypeBuffer buffer) {
        if (!shouldRenderSquadMarker(entity))
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        matrixStack.func_227860_a_();
        // The dot sits 0.82 blocks above the top of the entity's bounding box, measured from its
        // feet.
        matrixStack.func_227861_a_(0.0D, (double) entity.func_213302_cg() + 0.82D, 0.0D);
        matrixStack.func_227863_a_(minecraft.func_175598_ae().func_229098_b_());
        // Negative X and Y flip the text axes so the glyph reads the right way up while facing the
        // camera; each font pixel becomes 0.04 blocks.
        matrixStack.func_227862_a_(-0.04F, -0.04F, 0.04F);
        Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
        String dot = "\u25CF";
        IReorderingProcessor markerText = new StringTextComponent(dot).func_241878_f();
        // Centres the glyph horizontally: x is minus half its pixel width.
        float x = -minecraft.field_71466_p.func_78256_a(dot) / 2.0F;
        // Same value as FULL_LIGHT, so the dot stays bright in the dark.
        int packedLight = 15728880;
        // Four offset dark copies form an outline behind the coloured dot
        renderMarkerText(markerText, x - 1.0F, -4.0F, 0xFF041006, matrix, buffer, packedLight);
        renderMarkerText(markerText, x + 1.0F, -4.0F, 0xFF041006, matrix, buffer, packedLight);
        renderMarkerText(markerText, x, -5.0F, 0xFF041006, matrix, buffer, packedLight);
        renderMarkerText(markerText, x, -3.0F, 0xFF041006, matrix, buffer, packedLight);
        // The green dot is drawn last at the centre offset, so it lies on top of the four dark
        // copies shifted one pixel left, right, up and down.
        renderMarkerText(markerText, x, -4.0F, 0xFF39FF67, matrix, buffer, packedLight);
        // Balances the push above; without it, every later draw this frame would inherit the
        // marker transform.
        matrixStack.func_227865_b_();
    }

    /**
     * The marker needs all of these: the entity exists and is visible, its encounter is one of the
     * two squad types, a local player exists, that player owns the entity, and it is within 64
     * blocks.
     */
    private static boolean shouldRenderSquadMarker(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null || entity.func_82150_aj())
            return false;
        if (!isOwnedTeamMarkerEncounter(entity.getEncounterType()))
            return false;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null)
            return false;
        // Only the owner sees the dot; NPCs owned by other players, or with no owner, get none.
        if (entity.getOwnerUUID() == null || !entity.getOwnerUUID().equals(minecraft.field_71439_g.func_110124_au()))
            return false;
        // The check compares squared distances, so no square root is taken. At 50 blocks, 2500 ≤
        // 4096 and the dot shows; at 70 blocks, 4900 > 4096 and it does not.
        double maxDistanceSq = 64.0D * 64.0D;
        return minecraft.field_71439_g.func_70068_e(entity) <= maxDistanceSq;
    }

    /**
     * Exact, case-sensitive matches; a null encounter type returns false.
     */
    private static boolean isOwnedTeamMarkerEncounter(String encounterType) {
        return PERMANENT_SQUAD_ENCOUNTER_TYPE.equals(encounterType)
                || LEADERSHIP_TRAINEE_ENCOUNTER_TYPE.equals(encounterType);
    }

    /**
     * The boolean after the buffer selects the font's see-through render type; 0 means no
     * background.
     */
    private static void renderMarkerText(IReorderingProcessor markerText, float x, float y, int color, Matrix4f matrix, IRenderTypeBuffer buffer, int packedLight) {
        Minecraft.func_71410_x().field_71466_p.func_238416_a_(markerText, x, y, color, false, matrix, buffer, true, 0, packedLight);
    }

    /**
     * Checks are tried in order and the first one that passes wins: the dojutsu visual enum, the
     * finals Sasuke template, the squad flag, and then the clan root together with its branch.
     */
    private static boolean shouldRenderSharingan(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null)
            return false;
        ShinobiNpcDojutsuVisual visual = entity.getDojutsuVisual();
        if (visual == ShinobiNpcDojutsuVisual.BASE_SHARINGAN
                || visual == ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO
                || visual == ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
            return true;
        if (FINALS_SASUKE_TEMPLATE_ID.equals(entity.getTemplateId()))
            return true;
        if (entity.getPersistentData().func_74767_n(SQUAD_HAS_SHARINGAN_KEY))
            return true;
        // When absent, both strings read as empty, so an NPC with no squad clan data falls through
        // to false.
        String clanRoot = entity.getPersistentData().func_74779_i(SQUAD_CLAN_ROOT_KEY);
        String clanBranch = entity.getPersistentData().func_74779_i(SQUAD_CLAN_BRANCH_KEY);
        // The Uchiha root alone is not enough; the branch must be sasuke or itachi.
        return "uchiha".equals(clanRoot) && ("sasuke".equals(clanBranch) || "itachi".equals(clanBranch));
    }

    /**
     * Only the two Mangekyo visuals get their own textures. Every other reason the sharingan shows
     * (the base visual, the template, the flag or the clan) uses the base sharingan texture.
     */
    private static ResourceLocation sharinganTexture(ShinobiNpcEntity.CustomEntity entity) {
        ShinobiNpcDojutsuVisual visual = entity == null ? ShinobiNpcDojutsuVisual.NONE : entity.getDojutsuVisual();
        if (visual == ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO)
            return SASUKE_MANGEKYO_TEXTURE;
        if (visual == ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO)
            return ITACHI_MANGEKYO_TEXTURE;
        return SHARINGAN_TEXTURE;
    }

    /**
     * Unlike the sharingan check, the Hyuga clan root alone is enough, with no branch required.
     */
    private static boolean shouldRenderByakugan(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null)
            return false;
        if (entity.getDojutsuVisual() == ShinobiNpcDojutsuVisual.BYAKUGAN)
            return true;
        if (FINALS_NEJI_TEMPLATE_ID.equals(entity.getTemplateId()))
            return true;
        if (entity.getPersistentData().func_74767_n(SQUAD_HAS_BYAKUGAN_KEY))
            return true;
        String clanRoot = entity.getPersistentData().func_74779_i(SQUAD_CLAN_ROOT_KEY);
        return "hyuga".equals(clanRoot);
    }

    /**
     * Draws a second, separately animated copy of the humanoid model with the eye texture over the
     * NPC.
     */
    private static class FinalsSasukeSharinganLayer extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
        /**
         * Inflating every cube by 0.08 keeps the overlay's faces slightly outside the base skin
         * instead of at the same depth.
         */
        private final ModelShinobiNpc overlayModel = new ModelShinobiNpc(0.08F);

        private FinalsSasukeSharinganLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity == null || entity.func_82150_aj() || !shouldRenderSharingan(entity))
                return;
            // This model instance is separate from the renderer's, so it must be given the same
            // angles here; otherwise the eyes would stay in the rest pose while the body moves.
            this.overlayModel.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // A translucent entity render type, so the transparent parts of the eye texture let
            // the skin show through.
            IVertexBuilder vertexBuilder = buffer.getBuffer(RenderType.func_228644_e_(sharinganTexture(entity)));
            this.overlayModel.func_225598_a_(matrixStack, vertexBuilder, packedLight,
                    LivingRenderer.func_229117_c_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Works the same way as the sharingan layer, but the gate is shouldRenderByakugan and the
     * texture is always the byakugan one.
     */
    private static class FinalsNejiByakuganLayer extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
        private final ModelShinobiNpc overlayModel = new ModelShinobiNpc(0.08F);

        private FinalsNejiByakuganLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity == null || entity.func_82150_aj() || !shouldRenderByakugan(entity))
                return;
            this.overlayModel.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            IVertexBuilder vertexBuilder = buffer.getBuffer(RenderType.func_228644_e_(BYAKUGAN_TEXTURE));
            this.overlayModel.func_225598_a_(matrixStack, vertexBuilder, packedLight,
                    LivingRenderer.func_229117_c_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Reuses vanilla held-item drawing only for the listed mission templates; any other NPC shows
     * no held item from this layer.
     */
    private static class SasukeClanMissionHeldItemLayer extends HeldItemLayer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
        private SasukeClanMissionHeldItemLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // The template check happens before the parent call, so the hand-positioning code in
            // the parent never runs for other templates.
            if (!isMissionHeldItemTemplate(entity))
                return;
            super.func_225628_a_(matrixStack, buffer, packedLight, entity, limbSwing, limbSwingAmount,
                    partialTicks, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /**
     * Five fixed Sasuke mission template ids plus any template the registry reports as a Night of
     * Tragedy Mangekyo template; a null entity or id matches none.
     */
    private static boolean isMissionHeldItemTemplate(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null)
            return false;
        String templateId = entity.getTemplateId();
        return SASUKE_SOUND_PRISONER_TEMPLATE_ID.equals(templateId)
                || SASUKE_SEVERING_BONDS_SAI_TEMPLATE_ID.equals(templateId)
                || SASUKE_SURPASSING_SERPENT_OROCHIMARU_TEMPLATE_ID.equals(templateId)
                || SASUKE_HUNT_ITACHI_SERIOUS_TEMPLATE_ID.equals(templateId)
                || SASUKE_FATED_BROTHERS_ITACHI_TEMPLATE_ID.equals(templateId)
                || ShinobiNpcTemplateRegistry.isNightOfTragedyMangekyoTemplate(templateId);
    }

    /**
     * Draws Itachi's humanoid Susanoo around the NPC in two passes: a translucent body and then
     * glowing eyes.
     */
    public static class FatedBrothersSusanooLayer extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
        private final ModelItachiHumanoidSusanoo susanooModel = new ModelItachiHumanoidSusanoo();

        public FatedBrothersSusanooLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
            super(renderer);
        }

        @Override
        public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Reads the base model's angles at layer time; these were already set by the
            // renderer's animation step for this frame.
            renderSusanoo(matrixStack, buffer, packedLight, entity, func_215332_c().captureUpperBodyPose());
        }

        /**
         * Takes the pose as an argument, so any caller that supplies an UpperBodyPose can draw the
         * figure without this layer's own capture.
         */
        public void renderSusanoo(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                ShinobiNpcEntity.CustomEntity entity, ModelItachiHumanoidSusanoo.UpperBodyPose upperBodyPose) {
            if (!shouldRenderFatedBrothersSusanoo(entity))
                return;
            // The emitter is notified each frame that passes the gate, before any drawing.
            ItachiSusanooAuraClientEmitter.observe(entity);
            // Copies the captured upper-body angles onto the Susanoo model so its head and arms
            // match the NPC.
            this.susanooModel.applyUpperBodyPose(upperBodyPose);
            IVertexBuilder susanooVertices = buffer.getBuffer(RenderType.func_228644_e_(ITACHI_HUMANOID_SUSANOO_TEXTURE));
            // Uses normal world light and the hurt overlay, with alpha 0.4, so the body is
            // see-through.
            this.susanooModel.func_225598_a_(matrixStack, susanooVertices, packedLight,
                    LivingRenderer.func_229117_c_(entity, 0.0F), 1.0F, 1.0F, 1.0F, FATED_BROTHERS_SUSANOO_ALPHA);
            // The eye pass uses the eyes render type with FULL_LIGHT and the default overlay, so
            // the eyes stay bright and do not take the hurt tint.
            IVertexBuilder eyeVertices = buffer.getBuffer(RenderType.func_228652_i_(ITACHI_HUMANOID_SUSANOO_EYES_TEXTURE));
            this.susanooModel.func_225598_a_(matrixStack, eyeVertices, FULL_LIGHT,
                    OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Shows the Susanoo only for a live, non-removed NPC that has the fated-brothers Itachi
     * template, encounter, objective and rooftop role, and whose owner is the local player.
     */
    private static boolean shouldRenderFatedBrothersSusanoo(ShinobiNpcEntity.CustomEntity entity) {
        if (entity == null || entity.field_70128_L || !entity.func_70089_S())
            return false;
        if (!SASUKE_FATED_BROTHERS_ITACHI_TEMPLATE_ID.equals(entity.getTemplateId()))
            return false;
        if (!FATED_BROTHERS_ENCOUNTER.equals(entity.getEncounterType()))
            return false;
        if (!FATED_BROTHERS_OBJECTIVE.equals(entity.getMissionObjectiveId()))
            return false;
        if (!FATED_BROTHERS_ROOFTOP_ROLE.equals(entity.getMissionRole()))
            return false;
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71439_g != null
                && entity.getOwnerUUID() != null && entity.getOwnerUUID().equals(minecraft.field_71439_g.func_110124_au());
    }

    /**
     * A 64x64 player-layout biped: each of the six parts has a base cube plus a slightly larger
     * outer cube for the second skin layer. The constructor's inflate value grows both cubes.
     */
    public static class ModelShinobiNpc extends EntityModel<ShinobiNpcEntity.CustomEntity> implements IHasArm {
		private final ModelRenderer Head;
		private final ModelRenderer Body;
		private final ModelRenderer RightArm;
		private final ModelRenderer LeftArm;
		private final ModelRenderer RightLeg;
		private final ModelRenderer LeftLeg;

        public ModelShinobiNpc() {
            this(0.0F);
        }

        /**
         * Outer cubes get an extra 0.5 on the head and 0.25 elsewhere on top of skinInflate. For
         * example, with 0.08 the outer head cube is inflated by 0.58.
         */
        public ModelShinobiNpc(float skinInflate) {
            // Texture width and height; the UV offsets below assume this 64x64 layout.
            this.field_78090_t = 64;
            this.field_78089_u = 64;

            this.Head = new ModelRenderer(this);
            this.Head.func_78793_a(0.0F, 0.0F, 0.0F);
            this.Head.func_78784_a(0, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, skinInflate, false);
            this.Head.func_78784_a(32, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.5F + skinInflate, false);

            this.Body = new ModelRenderer(this);
            this.Body.func_78793_a(0.0F, 0.0F, 0.0F);
            this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, skinInflate, false);
            this.Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.25F + skinInflate, false);

            this.RightArm = new ModelRenderer(this);
            // Arms pivot at the shoulders, ±5 across and 2 down; legs pivot at the hips, ±1.9
            // across and 12 down.
            this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
            this.RightArm.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, skinInflate, false);
            this.RightArm.func_78784_a(40, 32).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + skinInflate, false);

            this.LeftArm = new ModelRenderer(this);
            this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
            // The left limbs take UVs from the bottom rows (y 48), which hold the separate
            // left-arm and left-leg textures.
            this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, skinInflate, false);
            this.LeftArm.func_78784_a(48, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + skinInflate, false);

            this.RightLeg = new ModelRenderer(this);
            this.RightLeg.func_78793_a(-1.9F, 12.0F, 0.0F);
            this.RightLeg.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, skinInflate, false);
            this.RightLeg.func_78784_a(0, 32).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + skinInflate, false);

            this.LeftLeg = new ModelRenderer(this);
            this.LeftLeg.func_78793_a(1.9F, 12.0F, 0.0F);
            this.LeftLeg.func_78784_a(16, 48).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, skinInflate, false);
            this.LeftLeg.func_78784_a(0, 48).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + skinInflate, false);
        }

        /**
         * All six parts are drawn with the same light, overlay and colour; the eye and Susanoo
         * layers rely on this when they pass tint and alpha.
         */
        @Override
        public void func_225598_a_(MatrixStack poseStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
			this.Head.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			this.Body.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			this.RightArm.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			this.LeftArm.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			this.RightLeg.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			this.LeftLeg.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}

		@Override
		public void func_225597_a_(ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
			// Walk swing, with each arm opposite the other and each leg opposite the other. At
			// limbSwing 0 and amount 1: right arm cos(π) = -1, left arm 1, right leg 1, left leg
			// -1. Body angles are never assigned in this class.
			this.RightArm.field_78795_f = MathHelper.func_76134_b(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
			this.LeftLeg.field_78795_f = MathHelper.func_76134_b(limbSwing * 1.0F) * -1.0F * limbSwingAmount;
			// Dividing by degrees per radian converts degrees to radians; a yaw of 90 becomes
			// about 1.571.
			this.Head.field_78796_g = netHeadYaw / 57.295776F;
			this.Head.field_78795_f = headPitch / 57.295776F;
			this.LeftArm.field_78795_f = MathHelper.func_76134_b(limbSwing * 0.6662F) * limbSwingAmount;
			this.RightLeg.field_78795_f = MathHelper.func_76134_b(limbSwing * 1.0F) * 1.0F * limbSwingAmount;
			// The model instance lasts across frames, so yaw and roll are reset each frame;
			// without this, a pose set by the branches below would stay after it ends.
			this.RightArm.field_78796_g = 0.0F;
			this.LeftArm.field_78796_g = 0.0F;
			this.RightArm.field_78808_h = 0.0F;
			this.LeftArm.field_78808_h = 0.0F;

			// When the Chidori state applies a pose, it takes priority and the bow-aim pose is
			// skipped for that frame.
			if (ChidoriJutsuPoseClientState.applyPose(entity, Head, RightArm, LeftArm))
				return;

			// Both arms are raised level (-π/2 plus the head pitch) and turned with the head's
			// yaw. With a head yaw of 0, the right arm yaw is -0.1 and the left is 0.5.
			if (DustJutsuPoseClientState.shouldUseBowAimPose(entity)) {
                this.RightArm.field_78796_g = -0.1F + this.Head.field_78796_g;
                this.LeftArm.field_78796_g = 0.1F + this.Head.field_78796_g + 0.4F;
                this.RightArm.field_78795_f = -((float)Math.PI / 2F) + this.Head.field_78795_f;
                this.LeftArm.field_78795_f = -((float)Math.PI / 2F) + this.Head.field_78795_f;
                this.RightArm.field_78808_h = 0.0F;
                this.LeftArm.field_78808_h = 0.0F;
            }
        }

		/**
		 * Twelve angles, given as x, y, z for the body, head, right arm and left arm in that
		 * order; the Susanoo model reads them in the same order.
		 */
		public ModelItachiHumanoidSusanoo.UpperBodyPose captureUpperBodyPose() {
			return ModelItachiHumanoidSusanoo.UpperBodyPose.of(
					this.Body.field_78795_f,
					this.Body.field_78796_g,
					this.Body.field_78808_h,
					this.Head.field_78795_f,
					this.Head.field_78796_g,
					this.Head.field_78808_h,
					this.RightArm.field_78795_f,
					this.RightArm.field_78796_g,
					this.RightArm.field_78808_h,
					this.LeftArm.field_78795_f,
					this.LeftArm.field_78796_g,
					this.LeftArm.field_78808_h
					);
		}

        /**
         * Moves the matrix to the chosen arm's pivot and rotation so that held items attach to the
         * moving arm; any side other than LEFT uses the right arm.
         */
        @Override
        public void func_225599_a_(HandSide handSide, MatrixStack poseStack) {
            (handSide == HandSide.LEFT ? this.LeftArm : this.RightArm)
                    .func_228307_a_(poseStack);
        }
    }
    /**
     * normalizeSkinPath returns an empty string only for a null path, so a null path is the one
     * case mapped to the fallback here.
     */
    private static ResourceLocation resolveSkin(String path) {
        String normalized = normalizeSkinPath(path);
        return normalized.isEmpty() ? MISSING_TEXTURE : new ResourceLocation(MODID, normalized);
    }

    /**
     * Turns loose skin strings into a path under the mod's namespace. For example,
     * "iceeramen:/assets/iceeramen/Kakashi" becomes "/assets/iceeramen/Kakashi", then
     * "assets/iceeramen/Kakashi", then "kakashi", and finally
     * "textures/entity/shinobi_imported/kakashi.png".
     */
    private static String normalizeSkinPath(String path) {
        if (path == null)
            return "";
        // Trims the input and converts backslashes to forward slashes, so Windows-style paths
        // split the same way.
        String value = path.trim().replace('\\', '/');
        if (value.startsWith(MODID + ":"))
            value = value.substring((MODID + ":").length());
        // Any other namespace is dropped too, at the first colon only, so the ResourceLocation
        // built later always uses MODID.
        int namespaceAt = value.indexOf(':');
        if (namespaceAt >= 0)
            value = value.substring(namespaceAt + 1);
        // Removes every leading slash, not just one.
        while (value.startsWith("/"))
            value = value.substring(1);
        if (value.startsWith("assets/" + MODID + "/"))
            value = value.substring(("assets/" + MODID + "/").length());
        // The ROOT locale keeps letter case mapping the same on every system locale.
        value = value.toLowerCase(Locale.ROOT);
        // Maps the four path forms onto textures/entity/shinobi_imported: the plural "entities"
        // folder is rewritten, partial prefixes are completed, and a bare name is placed inside
        // the folder.
        if (value.startsWith("textures/entities/shinobi_imported/"))
            value = "textures/entity/shinobi_imported/" + value.substring("textures/entities/shinobi_imported/".length());
        else if (value.startsWith("entity/shinobi_imported/"))
            value = "textures/" + value;
        else if (value.startsWith("shinobi_imported/"))
            value = "textures/entity/" + value;
        else if (!value.startsWith("textures/"))
            value = "textures/entity/shinobi_imported/" + value;
        // Runs after lowercasing, so ".PNG" already reads ".png" and no second extension is added.
        if (!value.endsWith(".png"))
            value += ".png";
        return value;
    }
}
