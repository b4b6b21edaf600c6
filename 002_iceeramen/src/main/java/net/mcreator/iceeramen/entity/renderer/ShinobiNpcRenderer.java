/*
 * Registers and draws the client-side look of every shinobi NPC entity type: a mob renderer with a
 * custom six-part biped model, a body and shadow scaled together, a chain of overlay layers, and a
 * squad marker that only the owner sees. The base skin comes from the entity's skin path,
 * normalised into a texture path under the mod namespace, or is swapped for a transparent texture
 * when a layer draws the body instead. Each frame the model's pose method runs first and picks one
 * pose source in priority order. The layers then run in the order they were added and read that
 * pose, either copying it onto overlay models or drawing eye quads in head space. Most visibility
 * checks read the entity's template id, encounter fields, dojutsu visual and persistent squad
 * keys, and some also compare the owner UUID with the local player.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Locale;

import net.mcreator.iceeramen.client.render.armor.NpcCurseMarkLayer;
import net.mcreator.iceeramen.client.render.armor.NpcOutfitArmorLayer;
import net.mcreator.iceeramen.client.render.asura.NpcAsuraModeLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameLayer;
import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.NpcSprintPoseClient;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.client.render.mode.EmsUchihaNpcPoseSampler;
import net.mcreator.iceeramen.client.render.mode.EmsUchihaNpcRenderPolicy;
import net.mcreator.iceeramen.client.render.mode.EmsUchihaSusanooLayer;
import net.mcreator.iceeramen.client.render.mode.NpcModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.NpcTailedBeastCloakLayer;
import net.mcreator.iceeramen.client.render.mode.NpcTenseiganOrbLayer;
import net.mcreator.iceeramen.client.render.mode.SusanooBipedPose;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.client.render.mode.model.ModelTsuchigumoFurySeal;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.MoonPetrificationGauntlet;
import net.mcreator.iceeramen.systems.jutsu.StoryNpcBlades;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFan;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.entity.model.IHasArm;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.EntityType;
import net.minecraft.util.HandSide;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Holds only static helpers and nested types. Everything here is client-only, so none of it may be
 * touched from server code.
 */
@OnlyIn(Dist.CLIENT)
public class ShinobiNpcRenderer {
	/**
	 * Namespace for every ResourceLocation below, and the prefix that normalizeSkinPath strips
	 * from skin paths.
	 */
	private static final String MODID = "iceeramen";
	private static final String MISSING_SKIN = "textures/entity/shinobi_imported/anbu.png";
	/**
	 * Fallback skin, used when the entity is null or its skin path is null.
	 */
	private static final ResourceLocation MISSING_TEXTURE = new ResourceLocation(MODID, MISSING_SKIN);
	/**
	 * Drawn as the base skin when the body must be hidden while its layers still render.
	 */
	private static final ResourceLocation TRANSPARENT_TEXTURE = new ResourceLocation(MODID, "textures/facility/transparent.png");
	/**
	 * Template ids compared with getTemplateId(). The Finals ids force eye overlays on, and the
	 * Sasuke mission ids turn on the held-item layer.
	 */
	private static final String FINALS_SASUKE_TEMPLATE_ID = "chunin_finals_sasuke";
	private static final String FINALS_NEJI_TEMPLATE_ID = "chunin_finals_neji";
	private static final String SASUKE_SOUND_PRISONER_TEMPLATE_ID = "sasuke_sound_prisoner";
	private static final String SASUKE_SEVERING_BONDS_SAI_TEMPLATE_ID = "sasuke_severing_bonds_sai";
	private static final String SASUKE_SURPASSING_SERPENT_OROCHIMARU_TEMPLATE_ID = "sasuke_surpassing_serpent_orochimaru";
	private static final String SASUKE_HUNT_ITACHI_SERIOUS_TEMPLATE_ID = "sasuke_hunt_itachi_serious";
	private static final String SASUKE_FATED_BROTHERS_ITACHI_TEMPLATE_ID = "sasuke_fated_brothers_itachi";
	/**
	 * The fated-brothers Susanoo needs all three of these to match, together with the Itachi
	 * template id and local ownership.
	 */
	private static final String FATED_BROTHERS_ENCOUNTER = "clan_mission_fated_brothers";
	private static final String FATED_BROTHERS_OBJECTIVE = "iceeramen:sasuke_fated_brothers";
	private static final String FATED_BROTHERS_ROOFTOP_ROLE = "itachi_rooftop";
	/**
	 * Encounter types whose owner sees the squad marker.
	 */
	private static final String PERMANENT_SQUAD_ENCOUNTER_TYPE = "jonin_permanent_squad";
	private static final String LEADERSHIP_TRAINEE_ENCOUNTER_TYPE = "jonin_leadership_trainee";
	/**
	 * Persistent NBT keys on squad NPCs. They switch on eye overlays whatever the template: two
	 * boolean flags and two clan strings.
	 */
	private static final String SQUAD_HAS_SHARINGAN_KEY = "iceeramen_squad_has_sharingan";
	private static final String SQUAD_HAS_BYAKUGAN_KEY = "iceeramen_squad_has_byakugan";
	private static final String SQUAD_CLAN_ROOT_KEY = "iceeramen_squad_clan_root";
	private static final String SQUAD_CLAN_BRANCH_KEY = "iceeramen_squad_clan_branch";
	/**
	 * One of these eye textures is picked per entity by sharinganTextureForVisual.
	 */
	private static final ResourceLocation SHARINGAN_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/humankokushari.png");
	private static final ResourceLocation SASUKE_MANGEKYO_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/sasukemangekyo_1.png");
	private static final ResourceLocation ITACHI_MANGEKYO_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/itachimangekyo.png");
	private static final ResourceLocation BYAKUGAN_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/byakugan.png");
	private static final ResourceLocation BYAKUGAN_RIGHT_EYE_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/byakugan_right_eye.png");
	/**
	 * Depth for the single right-eye quad, 0.027 further toward the face front (-z) than
	 * DOJUTSU_FACE_Z.
	 */
	private static final float DOJUTSU_OVER_PATCH_Z = -0.292f;
	private static final ResourceLocation ITACHI_HUMANOID_SUSANOO_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/itachihumanoidsusanoo.png");
	private static final ResourceLocation ITACHI_HUMANOID_SUSANOO_EYES_TEXTURE = new ResourceLocation(MODID,
			"textures/entities/itachihumanoidsusanoo_eyes.png");
	private static final ResourceLocation TSUCHIGUMO_FURY_SEAL_TEXTURE = new ResourceLocation(MODID,
			"textures/jutsu/tsuchigumo/body_seal.png");
	private static final String SASUKE_SHIPPUDEN_SKIN = "textures/entity/shinobi_imported/sasukeshippuden.png";
	// This skin's eyes sit lower on the face, so the dojutsu quad is shifted down
	// by this amount for it.
	static final float SASUKE_SHIPPUDEN_DOJUTSU_Y_OFFSET = 0.125f;
	/**
	 * Eye-band bounds in head-local units. x spans 0.444 around the centre. In vanilla space y is
	 * negative upward; the epic-space bounds use the same sizes with positive sign because that
	 * space has y pointing up.
	 */
	private static final float DOJUTSU_FACE_LEFT = -0.222f;
	private static final float DOJUTSU_FACE_RIGHT = 0.222f;
	private static final float VANILLA_DOJUTSU_FACE_TOP = -0.316f;
	private static final float VANILLA_DOJUTSU_FACE_BOTTOM = -0.161f;
	private static final float EPIC_DOJUTSU_FACE_TOP = 0.316f;
	private static final float EPIC_DOJUTSU_FACE_BOTTOM = 0.161f;
	private static final float DOJUTSU_FACE_Z = -0.265f;
	/**
	 * UV rectangle of the eye region, shared by every dojutsu texture, so all eye textures need
	 * the same layout.
	 */
	private static final float DOJUTSU_U0 = 0.13203125f;
	private static final float DOJUTSU_U1 = 0.24296875f;
	private static final float DOJUTSU_V0 = 0.1684375f;
	private static final float DOJUTSU_V1 = 0.20703125f;
	/**
	 * Alpha for the Susanoo body pass. The eye pass stays fully opaque.
	 */
	private static final float FATED_BROTHERS_SUSANOO_ALPHA = 0.4f;
	/**
	 * Packed light with block and sky light both at maximum, so glowing parts ignore world
	 * lighting.
	 */
	private static final int FULL_LIGHT = 0xF000F0;

	/**
	 * Must be registered on an event bus that fires ModelRegistryEvent. It then binds one renderer
	 * factory to each shinobi entity type.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each factory call builds a new renderer with its own model and layer instances, so
			// no pose state is shared between renderers.
			for (EntityType<ShinobiNpcEntity.CustomEntity> entityType : ShinobiNpcEntity.entityTypes()) {
				RenderingRegistry.registerEntityRenderingHandler(entityType, renderManager -> {
					MobRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer = new MobRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc>(
							renderManager, new ModelShinobiNpc(), 0.5f) {
						@Override
						public ResourceLocation func_110775_a(ShinobiNpcEntity.CustomEntity entity) {
							// When an embedded pilot or Asura mode draws the body, the base model
							// gets the transparent texture so only the layers show.
							if (EmsUchihaNpcRenderPolicy.usesEmbeddedPilot(entity)
									|| NpcAsuraModeLayer.shouldRender(entity)) {
								return TRANSPARENT_TEXTURE;
							}
							// The skin is resolved from the inside out: the normalised skin path
							// is handed to the cursed-seal variant as its base, and that result is
							// handed to the honey-wax variant.
							return HoneyWaxSkin.texture(entity,
									TayuyaCursedSealSkin.texture(entity, visibleSkinTexture(entity)));
						}

						// Runs inside the parent's matrix push, so the scale reaches the body and
						// every layer but nothing drawn after render returns.
						@Override
						protected void func_225620_a_(ShinobiNpcEntity.CustomEntity entity, com.mojang.blaze3d.matrix.MatrixStack matrix, float partialTicks) {
							super.func_225620_a_(entity, matrix, partialTicks);
							float scale = modelScale(entity);
							// An exact scale of 1 leaves the matrix untouched.
							if (scale != 1.0f) {
								matrix.func_227862_a_(scale, scale, scale);
							}
						}

						@Override
						public void func_225623_a_(ShinobiNpcEntity.CustomEntity entity, float entityYaw, float partialTicks,
								com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
								int packedLight) {
							// The shadow radius follows the model scale; for example, scale 1.5
							// gives 0.5 * 1.5 = 0.75.
							this.field_76989_e = 0.5f * modelScale(entity);
							// While a Tsukuyomi pin is active the body is drawn with the pin's yaw
							// instead of the entity's. The finally block closes the facing state
							// even if rendering throws, so the override cannot leak into the next
							// entity drawn.
							TsukuyomiPinnedPoseClientView.FacingState tsukuyomiFacing = TsukuyomiPinnedPoseClientView
									.beginFacing(entity);
							try {
								super.func_225623_a_(entity,
										tsukuyomiFacing.isActive() ? tsukuyomiFacing.getFacingYaw() : entityYaw,
										partialTicks, matrixStack, buffer, packedLight);
							} finally {
								tsukuyomiFacing.close();
							}
							// Runs after the parent render has popped its own transforms, so the
							// marker starts from the entity origin and ignores modelScale.
							renderSquadMarker(entity, matrixStack, buffer);
						}
					};
					// Layers run in this order after the body each frame. The eye, seal and
					// Susanoo layers read the pose the model set just before.
					renderer.func_177094_a(new FinalsSasukeSharinganLayer(renderer));
					renderer.func_177094_a(new FinalsNejiByakuganLayer(renderer));
					renderer.func_177094_a(new SasukeClanMissionHeldItemLayer(renderer));
					renderer.func_177094_a(new FatedBrothersSusanooLayer(renderer));
					renderer.func_177094_a(new EmsUchihaSusanooLayer(renderer));
					renderer.func_177094_a(new TsuchigumoFurySealLayer(renderer));
					renderer.func_177094_a(new NpcOutfitArmorLayer(renderer));
					renderer.func_177094_a(new NpcCurseMarkLayer(renderer));
					renderer.func_177094_a(new NpcModeArmorLayer(renderer));
					renderer.func_177094_a(new NpcTenseiganOrbLayer(renderer));
					renderer.func_177094_a(new NpcAsuraModeLayer(renderer));
					renderer.func_177094_a(new NpcTailedBeastCloakLayer(renderer));
					renderer.func_177094_a(new ChidoriJutsuEntityRenderer.ChidoriHeldNpcLayer(renderer));
					renderer.func_177094_a(
							new InfernoSwordFlameLayer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc>(renderer));
					return renderer;
				});
			}
		}
	}

	/**
	 * Multiplies the EMS policy scale by the actor scale. A null entity counts as actor scale 1.
	 * Example: policy 1.2 and actor 0.5 give 0.6.
	 */
	private static float modelScale(ShinobiNpcEntity.CustomEntity entity) {
		return EmsUchihaNpcRenderPolicy.modelScale(entity) * (entity == null ? 1f : entity.getActorScale());
	}

	/**
	 * Draws an outlined glyph above the NPC's head, facing the camera, through the font renderer.
	 */
	private static void renderSquadMarker(ShinobiNpcEntity.CustomEntity entity,
			com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer) {
		if (!shouldRenderSquadMarker(entity))
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Push so the translate, rotate and scale below apply to the marker only. The matching pop
		// is at the end of the method.
		matrixStack.func_227860_a_();
		// Lifts the marker 0.82 above the entity's height.
		matrixStack.func_227861_a_(0, entity.func_213302_cg() + 0.82, 0);
		// Rotates by the camera orientation so the glyph always faces the viewer.
		matrixStack.func_227863_a_(mc.func_175598_ae().func_229098_b_());
		// A scale of 0.04 shrinks font pixels to a small world size. Negative x and y turn the
		// font's y-down layout upright and readable from the camera side.
		matrixStack.func_227862_a_(-0.04f, -0.04f, 0.04f);
		Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
		String marker = "\u25cf";
		IReorderingProcessor line = new StringTextComponent(marker).func_241878_f();
		// Negated half of the glyph width, so the glyph is centred on x = 0.
		float width = -mc.field_71466_p.func_78256_a(marker) / 2.0f;
		// ARGB colours with full alpha, one for the outline and one for the fill.
		int rim = 0xFF041006;
		int fill = 0xFF39FF67;
		int light = FULL_LIGHT;
		// Outline drawn by offsetting the rim colour one unit in each direction, then the fill on top.
		renderMarkerText(line, width - 1.0f, -4.0f, rim, matrix, buffer, light);
		renderMarkerText(line, width + 1.0f, -4.0f, rim, matrix, buffer, light);
		renderMarkerText(line, width, -5.0f, rim, matrix, buffer, light);
		renderMarkerText(line, width, -3.0f, rim, matrix, buffer, light);
		renderMarkerText(line, width, -4.0f, fill, matrix, buffer, light);
		matrixStack.func_227865_b_();
	}

	/**
	 * Shows only for a visible NPC in a squad-type encounter whose owner is the local player,
	 * within 64 blocks: 4096 is the squared distance, 64 * 64.
	 */
	private static boolean shouldRenderSquadMarker(ShinobiNpcEntity.CustomEntity entity) {
		if (entity == null || entity.func_82150_aj() || !isOwnedTeamMarkerEncounter(entity.getEncounterType())) {
			return false;
		}
		Minecraft mc = Minecraft.func_71410_x();
		// A missing client, a missing local player or a null owner all hide the marker instead of
		// throwing.
		if (mc == null || mc.field_71439_g == null || entity.getOwnerUUID() == null
				|| !entity.getOwnerUUID().equals(mc.field_71439_g.func_110124_au())) {
			return false;
		}
		return mc.field_71439_g.func_70068_e(entity) <= 4096.0d;
	}

	private static boolean isOwnedTeamMarkerEncounter(String encounterType) {
		return PERMANENT_SQUAD_ENCOUNTER_TYPE.equals(encounterType)
				|| LEADERSHIP_TRAINEE_ENCOUNTER_TYPE.equals(encounterType);
	}

	/**
	 * Draws without a drop shadow, in see-through mode and with no background colour, at the given
	 * light.
	 */
	private static void renderMarkerText(IReorderingProcessor line, float x, float y, int color, Matrix4f matrix,
			IRenderTypeBuffer buffer, int light) {
		Minecraft.func_71410_x().field_71466_p.func_238416_a_(line, x, y, color, false, matrix, buffer, true, 0, light);
	}

	/**
	 * Draws the Byakugan as a texture over a slightly inflated copy of the whole model, instead of
	 * as a face quad.
	 */
	private static class FinalsNejiByakuganLayer
			extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
		/**
		 * Expand 0.08 inflates every box, so the overlay sits just outside the skin and does not
		 * z-fight with it.
		 */
		private final ModelShinobiNpc overlayModel = new ModelShinobiNpc(0.08f);

		private FinalsNejiByakuganLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			if (entity == null || entity.func_82150_aj() || !shouldRenderByakugan(entity)) {
				return;
			}
			// Copies swing, sitting and child state from the parent model, then re-runs the pose
			// chain with the same inputs so the overlay matches the body's pose.
			this.func_215332_c().func_217111_a(overlayModel);
			overlayModel.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// Translucent pass that uses the entity's light and the red hurt overlay.
			IVertexBuilder builder = buffer.getBuffer(RenderType.func_228644_e_(BYAKUGAN_TEXTURE));
			overlayModel.func_225598_a_(matrixStack, builder, packedLight, LivingRenderer.func_229117_c_(entity,
					0.0f), 1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	/**
	 * Draws the Sharingan, Mangekyo or right-eye Byakugan as one flat quad in head space. The
	 * visual on the entity picks the texture.
	 */
	public static final class FinalsSasukeSharinganLayer
			extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
		private FinalsSasukeSharinganLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			if (!shouldRenderEntity(entity)) {
				return;
			}
			// The parent model's Head supplies the transform, so the quad follows the head yaw and
			// pitch set by the pose method.
			ShinobiNpcRenderer.renderVanillaDojutsuFace(matrixStack, buffer, packedLight, entity,
					this.func_215332_c().Head, ShinobiNpcRenderer.sharinganTexture(entity));
		}

		/**
		 * Skips invisible NPCs and NPCs drawn as an embedded pilot, then defers to
		 * shouldRenderSharingan.
		 */
		public boolean shouldRenderEntity(ShinobiNpcEntity.CustomEntity entity) {
			return entity != null && !entity.func_82150_aj() && !EmsUchihaNpcRenderPolicy.usesEmbeddedPilot(entity)
					&& ShinobiNpcRenderer.shouldRenderSharingan(entity);
		}

		/**
		 * For callers whose matrix already sits in a head-local space with y pointing up. The head
		 * transform is skipped and the quad's y bounds are flipped.
		 */
		public void renderEpicHeadLocal(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity) {
			if (!shouldRenderEntity(entity)) {
				return;
			}
			ShinobiNpcRenderer.renderDojutsuFaceQuad(matrixStack, buffer, packedLight, entity,
					ShinobiNpcRenderer.sharinganTexture(entity), true);
		}
	}

	/**
	 * Pushes, applies the head's pivot and rotation, draws, then pops in a finally block so a
	 * failing draw cannot leave the stack unbalanced.
	 */
	private static void renderVanillaDojutsuFace(com.mojang.blaze3d.matrix.MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, ShinobiNpcEntity.CustomEntity entity, ModelRenderer head,
			ResourceLocation texture) {
		matrixStack.func_227860_a_();
		try {
			head.func_228307_a_(matrixStack);
			renderDojutsuFaceQuad(matrixStack, buffer, packedLight, entity, texture, false);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * Lets code that draws the body with another model instance reuse the same eye quad, taking
	 * the head from that model. Unlike the layer, it does not check the embedded-pilot policy.
	 */
	public static void renderEmbeddedDojutsu(com.mojang.blaze3d.matrix.MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, ShinobiNpcEntity.CustomEntity entity,
			ModelShinobiNpc model) {
		if (entity == null || model == null || entity.func_82150_aj() || !shouldRenderSharingan(entity)) {
			return;
		}
		renderVanillaDojutsuFace(matrixStack, buffer, packedLight, entity, model.Head,
				sharinganTexture(entity));
	}

	/**
	 * Builds one textured quad covering the eye band, in vanilla head space or in y-up epic space.
	 */
	private static void renderDojutsuFaceQuad(com.mojang.blaze3d.matrix.MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int packedLight, ShinobiNpcEntity.CustomEntity entity, ResourceLocation texture,
			boolean epicFightSpace) {
		// A null entity uses an empty path, which gets no skin offset.
		float downwardOffset = dojutsuDownwardOffsetForSkin(entity == null ? "" : entity.getSkinPath());
		// Example for the Shippuden skin in vanilla space: top -0.316 + 0.125 = -0.191 and bottom
		// -0.161 + 0.125 = -0.036. In epic space: 0.191 and 0.036.
		float top = dojutsuFaceTop(epicFightSpace, downwardOffset);
		float bottom = dojutsuFaceBottom(epicFightSpace, downwardOffset);
		IVertexBuilder builder = buffer.getBuffer(RenderType.func_228644_e_(texture));
		MatrixStack.Entry matrixEntry = matrixStack.func_227866_c_();
		Matrix4f matrix = matrixEntry.func_227870_a_();
		Matrix3f normal = matrixEntry.func_227872_b_();
		// A u of 0 selects the overlay row from the entity's hurt state, so the eyes flash with
		// the body.
		int overlay = LivingRenderer.func_229117_c_(entity, 0.0f);
		// A single right eye sits slightly further out and is mirrored in vanilla space.
		boolean oneEye = entity != null && entity.getDojutsuVisual() == ShinobiNpcDojutsuVisual.BYAKUGAN_RIGHT;
		float z = oneEye ? DOJUTSU_OVER_PATCH_Z : DOJUTSU_FACE_Z;
		// Swapping u0 and u1 mirrors the right-eye texture horizontally in vanilla space only.
		// Epic space keeps the texture unmirrored.
		float u0 = oneEye && !epicFightSpace ? DOJUTSU_U1 : DOJUTSU_U0;
		float u1 = oneEye && !epicFightSpace ? DOJUTSU_U0 : DOJUTSU_U1;
		// Vertices go bottom-left, bottom-right, top-right, top-left. The bottom row takes V1 and
		// the top row V0, so the texture's top edge lands at the top of the band.
		dojutsuFaceVertex(builder, matrix, normal, DOJUTSU_FACE_LEFT, bottom, z, u0, DOJUTSU_V1, packedLight,
				overlay);
		dojutsuFaceVertex(builder, matrix, normal, DOJUTSU_FACE_RIGHT, bottom, z, u1, DOJUTSU_V1, packedLight,
				overlay);
		dojutsuFaceVertex(builder, matrix, normal, DOJUTSU_FACE_RIGHT, top, z, u1, DOJUTSU_V0, packedLight, overlay);
		dojutsuFaceVertex(builder, matrix, normal, DOJUTSU_FACE_LEFT, top, z, u0, DOJUTSU_V0, packedLight, overlay);
	}

	/**
	 * Emits one vertex in white at full alpha, with a normal pointing along -z toward the front of
	 * the face.
	 */
	private static void dojutsuFaceVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float x, float y,
			float z, float u, float v, int packedLight, int overlay) {
		builder.func_227888_a_(matrix, x, y, z).func_225586_a_(255, 255, 255, 255).func_225583_a_(u, v)
				.func_227891_b_(overlay).func_227886_a_(packedLight).func_227887_a_(normal, 0.0f, 0.0f, -1.0f)
				.func_181675_d();
	}

	/**
	 * Compares exactly after normalisation, so any spelling that normalises to the Shippuden path
	 * gets the offset. Every other skin gets 0.
	 */
	static float dojutsuDownwardOffsetForSkin(String skinPath) {
		return SASUKE_SHIPPUDEN_SKIN.equals(normalizeSkinPath(skinPath)) ? SASUKE_SHIPPUDEN_DOJUTSU_Y_OFFSET : 0.0f;
	}

	/**
	 * Epic space subtracts the offset because its y points up, and vanilla space adds it because
	 * its y points down. Both move the quad downward on the face.
	 */
	static float dojutsuFaceTop(boolean epicFightSpace, float downwardOffset) {
		return epicFightSpace ? EPIC_DOJUTSU_FACE_TOP - downwardOffset
				: VANILLA_DOJUTSU_FACE_TOP + downwardOffset;
	}

	static float dojutsuFaceBottom(boolean epicFightSpace, float downwardOffset) {
		return epicFightSpace ? EPIC_DOJUTSU_FACE_BOTTOM - downwardOffset
				: VANILLA_DOJUTSU_FACE_BOTTOM + downwardOffset;
	}

	/**
	 * Draws the seal's body part over the NPC's torso while the seal status is active.
	 */
	private static final class TsuchigumoFurySealLayer
			extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
		private final ModelTsuchigumoFurySeal sealModel = new ModelTsuchigumoFurySeal();

		private TsuchigumoFurySealLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			// The status key is looked up by name, and an inactive status draws nothing.
			if (entity == null || entity.func_82150_aj() || !StatusController.isActive(entity, "tsuchigumo_fury_seal")) {
				return;
			}
			// The seal follows the body's rotation.
			ModelRenderer sourceBody = this.func_215332_c().Body;
			ModelRenderer sealBody = sealModel.Body;
			// Copies rotation only. The pivot stays at the seal model's own value, so the seal
			// assumes the body pivot is still at its default.
			sealBody.field_78795_f = sourceBody.field_78795_f;
			sealBody.field_78796_g = sourceBody.field_78796_g;
			sealBody.field_78808_h = sourceBody.field_78808_h;
			IVertexBuilder builder = buffer.getBuffer(RenderType.func_228644_e_(TSUCHIGUMO_FURY_SEAL_TEXTURE));
			// Renders only the seal's body part, with its own texture, the entity's light and the
			// hurt overlay.
			sealBody.func_228308_a_(matrixStack, builder, packedLight, LivingRenderer.func_229117_c_(entity, 0.0f));
		}
	}

	/**
	 * True for four dojutsu visuals, the Finals Sasuke template, the squad Sharingan flag, or an
	 * Uchiha clan root with branch sasuke or itachi. BYAKUGAN_RIGHT is in this list, so the
	 * right-eye Byakugan goes through the Sharingan quad path.
	 */
	private static boolean shouldRenderSharingan(ShinobiNpcEntity.CustomEntity entity) {
		if (entity == null) {
			return false;
		}
		ShinobiNpcDojutsuVisual visual = entity.getDojutsuVisual();
		if (visual == ShinobiNpcDojutsuVisual.BASE_SHARINGAN
				|| visual == ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO
				|| visual == ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO
				|| visual == ShinobiNpcDojutsuVisual.BYAKUGAN_RIGHT
				|| FINALS_SASUKE_TEMPLATE_ID.equals(entity.getTemplateId())
				|| entity.getPersistentData().func_74767_n(SQUAD_HAS_SHARINGAN_KEY)) {
			return true;
		}
		// Missing NBT strings read as empty and match none of the clan names.
		String clanRoot = entity.getPersistentData().func_74779_i(SQUAD_CLAN_ROOT_KEY);
		String clanBranch = entity.getPersistentData().func_74779_i(SQUAD_CLAN_BRANCH_KEY);
		return "uchiha".equals(clanRoot) && ("sasuke".equals(clanBranch) || "itachi".equals(clanBranch));
	}

	private static ResourceLocation sharinganTexture(ShinobiNpcEntity.CustomEntity entity) {
		// A null entity maps to NONE and so to the base Sharingan texture.
		ShinobiNpcDojutsuVisual visual = entity == null ? ShinobiNpcDojutsuVisual.NONE : entity.getDojutsuVisual();
		return sharinganTextureForVisual(visual);
	}

	/**
	 * Any visual not listed here, including BASE_SHARINGAN and NONE, falls through to the base
	 * Sharingan texture.
	 */
	static ResourceLocation sharinganTextureForVisual(ShinobiNpcDojutsuVisual visual) {
		if (visual == ShinobiNpcDojutsuVisual.SASUKE_MANGEKYO) {
			return SASUKE_MANGEKYO_TEXTURE;
		}
		if (visual == ShinobiNpcDojutsuVisual.ITACHI_MANGEKYO) {
			return ITACHI_MANGEKYO_TEXTURE;
		}
		if (visual == ShinobiNpcDojutsuVisual.BYAKUGAN_RIGHT) {
			return BYAKUGAN_RIGHT_EYE_TEXTURE;
		}
		return SHARINGAN_TEXTURE;
	}

	/**
	 * True for the BYAKUGAN visual, the Finals Neji template, the squad Byakugan flag, or any
	 * Hyuga clan root. The branch is not checked.
	 */
	private static boolean shouldRenderByakugan(ShinobiNpcEntity.CustomEntity entity) {
		if (entity == null) {
			return false;
		}
		if (entity.getDojutsuVisual() == ShinobiNpcDojutsuVisual.BYAKUGAN
				|| FINALS_NEJI_TEMPLATE_ID.equals(entity.getTemplateId())
				|| entity.getPersistentData().func_74767_n(SQUAD_HAS_BYAKUGAN_KEY)) {
			return true;
		}
		String clanRoot = entity.getPersistentData().func_74779_i(SQUAD_CLAN_ROOT_KEY);
		return "hyuga".equals(clanRoot);
	}

	/**
	 * A held-item layer that draws the NPC's items only in chosen cases, otherwise nothing.
	 */
	public static final class SasukeClanMissionHeldItemLayer
			extends HeldItemLayer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
		public SasukeClanMissionHeldItemLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			if (!shouldRenderEntity(entity)) {
				return;
			}
			super.func_225628_a_(matrixStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks,
					ageInTicks, netHeadYaw, headPitch);
		}

		/**
		 * && binds tighter than ||, so the EMS shell check only gates the mission templates.
		 * Legendary weapons, drawn blades, fans and gauntlets render whatever the shell policy
		 * says.
		 */
		public boolean shouldRenderEntity(ShinobiNpcEntity.CustomEntity entity) {
			return isMissionHeldItemTemplate(entity) && !EmsUchihaNpcRenderPolicy.shellOwnsHeldItems(entity)
					|| holdsLegendaryWeapon(entity)
					|| (entity != null && StoryNpcBlades.isDrawn(entity.func_184614_ca()))
					|| (entity != null && TemariWarFan.isFan(entity.func_184614_ca()))
					|| (entity != null && MoonPetrificationGauntlet.isGauntlet(entity.func_184614_ca()));
		}
	}

	private static boolean holdsLegendaryWeapon(ShinobiNpcEntity.CustomEntity entity) {
		// A non-null registry match on the main-hand stack counts as a legendary weapon.
		return entity != null && LegendaryWeaponRegistry.find(entity.func_184614_ca()) != null;
	}

	/**
	 * Mission templates whose NPCs show their held item: the five Sasuke mission ids, the EMS
	 * world boss, and any template the registry marks as a Night of Tragedy Mangekyo one.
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
				|| "ems_uchiha_world_boss".equals(templateId)
				|| ShinobiNpcTemplateRegistry.isNightOfTragedyMangekyoTemplate(templateId);
	}

	/**
	 * Draws Itachi's humanoid Susanoo around the rooftop NPC of the fated-brothers mission, using
	 * the NPC's current upper-body pose.
	 */
	public static class FatedBrothersSusanooLayer
			extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> {
		private final ModelItachiHumanoidSusanoo susanooModel = new ModelItachiHumanoidSusanoo();

		public FatedBrothersSusanooLayer(
				IEntityRenderer<ShinobiNpcEntity.CustomEntity, ModelShinobiNpc> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			// The pose is read after the model's pose method has run for this frame, so the
			// Susanoo moves with the body.
			ModelShinobiNpc parent = this.func_215332_c();
			renderSusanoo(matrixStack, buffer, packedLight, entity, parent.captureUpperBodyPose());
		}

		/**
		 * Public so other renderers can pass a pose they sampled themselves. All visibility checks
		 * still apply.
		 */
		public void renderSusanoo(com.mojang.blaze3d.matrix.MatrixStack matrixStack, IRenderTypeBuffer buffer,
				int packedLight, ShinobiNpcEntity.CustomEntity entity,
				ModelItachiHumanoidSusanoo.UpperBodyPose pose) {
			if (!shouldRenderFatedBrothersSusanoo(entity)) {
				return;
			}
			susanooModel.applyUpperBodyPose(pose);
			IVertexBuilder translucent = buffer.getBuffer(RenderType.func_228644_e_(ITACHI_HUMANOID_SUSANOO_TEXTURE));
			// Body pass at 0.4 alpha with the entity's light and hurt overlay.
			susanooModel.func_225598_a_(matrixStack, translucent, packedLight,
					LivingRenderer.func_229117_c_(entity, 0.0f), 1.0f, 1.0f, 1.0f, FATED_BROTHERS_SUSANOO_ALPHA);
			// Second pass draws the eyes with an eyes render type at full light and no overlay, so
			// they glow even in the dark.
			IVertexBuilder eyeGlow = buffer.getBuffer(RenderType.func_228652_i_(ITACHI_HUMANOID_SUSANOO_EYES_TEXTURE));
			susanooModel.func_225598_a_(matrixStack, eyeGlow, FULL_LIGHT,
					OverlayTexture.field_229196_a_, 1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	/**
	 * Needs a living, not-removed NPC whose template, encounter, objective and role all match the
	 * fated-brothers values. Any one mismatch hides the Susanoo.
	 */
	private static boolean shouldRenderFatedBrothersSusanoo(ShinobiNpcEntity.CustomEntity entity) {
		if (entity == null || entity.field_70128_L || !entity.func_70089_S()
				|| !SASUKE_FATED_BROTHERS_ITACHI_TEMPLATE_ID.equals(entity.getTemplateId())
				|| !FATED_BROTHERS_ENCOUNTER.equals(entity.getEncounterType())
				|| !FATED_BROTHERS_OBJECTIVE.equals(entity.getMissionObjectiveId())
				|| !FATED_BROTHERS_ROOFTOP_ROLE.equals(entity.getMissionRole())) {
			return false;
		}
		// Only the mission owner sees the Susanoo.
		Minecraft mc = Minecraft.func_71410_x();
		return mc != null && mc.field_71439_g != null && entity.getOwnerUUID() != null
				&& entity.getOwnerUUID().equals(mc.field_71439_g.func_110124_au());
	}

	/**
	 * A biped on a 64x64 player-skin layout. Each part is an inner box plus an outer layer box,
	 * and the pose method chooses between several pose sources.
	 */
	public static class ModelShinobiNpc extends EntityModel<ShinobiNpcEntity.CustomEntity> implements IHasArm {
		private final ModelRenderer Head;
		private final ModelRenderer Body;
		private final ModelRenderer RightArm;
		private final ModelRenderer LeftArm;
		private final ModelRenderer RightLeg;
		private final ModelRenderer LeftLeg;
		/**
		 * One sampler per model instance, so the base model and the Byakugan overlay model each
		 * have their own.
		 */
		private final EmsUchihaNpcPoseSampler emsPoseSampler = new EmsUchihaNpcPoseSampler();

		public ModelShinobiNpc() {
			this(0.0f);
		}

		/**
		 * expand grows every box by that amount. The layer boxes add it on top of their own
		 * inflation.
		 */
		public ModelShinobiNpc(float expand) {
			// Texture size 64 by 64. The UV offsets below follow that layout.
			field_78090_t = 64;
			field_78089_u = 64;
			Head = new ModelRenderer(this);
			Head.func_78793_a(0.0F, 0.0F, 0.0F);
			Head.func_78784_a(0, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, expand, false);
			// The outer boxes reuse the inner shapes, inflated 0.5 for the head and 0.25 for the
			// other parts.
			Head.func_78784_a(32, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.5F + expand, false);
			Body = new ModelRenderer(this);
			Body.func_78793_a(0.0F, 0.0F, 0.0F);
			Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, expand, false);
			Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.25F + expand, false);
			RightArm = new ModelRenderer(this);
			// Default pivots: shoulders at x ±5, y 2, and hips at x ±1.9, y 12. resetNeutralPose
			// and applySusanooBipedPose use these same numbers.
			RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
			RightArm.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, expand, false);
			RightArm.func_78784_a(40, 32).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + expand, false);
			LeftArm = new ModelRenderer(this);
			LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
			LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, expand, false);
			LeftArm.func_78784_a(48, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + expand, false);
			RightLeg = new ModelRenderer(this);
			RightLeg.func_78793_a(-1.9F, 12.0F, 0.0F);
			RightLeg.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, expand, false);
			RightLeg.func_78784_a(0, 32).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + expand, false);
			LeftLeg = new ModelRenderer(this);
			LeftLeg.func_78793_a(1.9F, 12.0F, 0.0F);
			LeftLeg.func_78784_a(16, 48).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, expand, false);
			LeftLeg.func_78784_a(0, 48).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F + expand, false);
		}

		/**
		 * All six parts share one tint and alpha, so the layers can recolour or fade the whole
		 * body.
		 */
		@Override
		public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
				float red, float green, float blue, float alpha) {
			Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			Body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			RightArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			LeftArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			RightLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
			LeftLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}

		/**
		 * Picks a pose in priority order: Tsukuyomi pin, then EMS Susanoo, then walk and sitting,
		 * then story pose, then sprint, Chidori and bow aim. Each true result from a pose source
		 * ends the method.
		 */
		@Override
		public void func_225597_a_(ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
				float ageInTicks, float netHeadYaw, float headPitch) {
			// Runs before every other pose source, including the early returns below.
			NpcSprintPoseClient.restoreIfMoved(Head, Body, RightArm, LeftArm);
			if (TsukuyomiPinnedPoseClientView.applyPose(entity, Head, Body, RightArm, LeftArm, RightLeg, LeftLeg)) {
				return;
			}
			if (EmsUchihaNpcRenderPolicy.usesPhaseDeclaredSusanoo(entity)) {
				// ageInTicks is ticksExisted plus the partial tick, so this recovers a value in
				// 0..1. Example: 120.35 - 120 gives 0.35.
				float partialTick = MathHelper.func_76131_a(ageInTicks - entity.field_70173_aa, 0.0f, 1.0f);
				SusanooBipedPose emsPose = emsPoseSampler.sample(entity, limbSwing, limbSwingAmount, ageInTicks,
						netHeadYaw, headPitch, this.field_217112_c, this.field_217113_d, this.field_217114_e,
						entity.func_205015_b(partialTick));
				applySusanooBipedPose(emsPose);
				return;
			}
			// Resets pivots and rotations first, because the Susanoo and story poses may have
			// moved the pivots on an earlier frame.
			resetNeutralPose();
			// Walk cycle: arms and legs swing on cosines of limbSwing. The right arm is offset by
			// pi so the arms alternate. Example: limbSwing 0 and amount 1 give a right arm of -1
			// and a left arm of 1.
			RightArm.field_78795_f = MathHelper.func_76134_b(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
			LeftLeg.field_78795_f = MathHelper.func_76134_b(limbSwing * 1.0F) * -1.0F * limbSwingAmount;
			// Converts degrees to radians (57.295776 degrees per radian).
			Head.field_78796_g = netHeadYaw / 57.295776F;
			Head.field_78795_f = headPitch / 57.295776F;
			LeftArm.field_78795_f = MathHelper.func_76134_b(limbSwing * 0.6662F) * limbSwingAmount;
			RightLeg.field_78795_f = MathHelper.func_76134_b(limbSwing * 1.0F) * 1.0F * limbSwingAmount;
			RightArm.field_78796_g = 0.0F;
			LeftArm.field_78796_g = 0.0F;
			RightArm.field_78808_h = 0.0F;
			LeftArm.field_78808_h = 0.0F;
			// Sitting pose: arms raised by pi/5, legs forward 1.414 rad and splayed by pi/10 in
			// yaw and pi/40 in roll.
			if (this.field_217113_d) {
				RightArm.field_78795_f += -((float) Math.PI / 5F);
				LeftArm.field_78795_f += -((float) Math.PI / 5F);
				RightLeg.field_78795_f = -1.4137167F;
				RightLeg.field_78796_g = ((float) Math.PI / 10F);
				RightLeg.field_78808_h = 0.07853982F;
				LeftLeg.field_78795_f = -1.4137167F;
				LeftLeg.field_78796_g = -((float) Math.PI / 10F);
				LeftLeg.field_78808_h = -0.07853982F;
			} else {
				// The walk cycle only sets X, so leg yaw and roll must be cleared when not
				// sitting.
				RightLeg.field_78796_g = 0.0F;
				RightLeg.field_78808_h = 0.0F;
				LeftLeg.field_78796_g = 0.0F;
				LeftLeg.field_78808_h = 0.0F;
			}
			// Same partial-tick recovery as above, used for the story pose transition.
			float storyTransition = MathHelper.func_76131_a(ageInTicks - (float) entity.field_70173_aa, 0.0f, 1.0f);
			if (StoryNpcPoseClientState.applyPose(entity, storyTransition, Head, Body, RightArm, LeftArm, RightLeg,
					LeftLeg)) {
				return;
			}
			// The sprint pose changes the head, body and arms but never ends the chain, so Chidori
			// and bow aim can still override the arms.
			NpcSprintPoseClient.applyPose(entity, limbSwingAmount, Head, Body, RightArm, LeftArm);
			if (ChidoriJutsuPoseClientState.applyPose(entity, Head, RightArm, LeftArm)) {
				return;
			}
			// Bow aim: both arms point forward level with the head pitch and turn with the head
			// yaw, the left arm 0.5 further than the right. Example: head yaw 0 gives right -0.1
			// and left 0.5.
			if (DustJutsuPoseClientState.shouldUseBowAimPose(entity)) {
				RightArm.field_78796_g = Head.field_78796_g - 0.1f;
				LeftArm.field_78796_g = Head.field_78796_g + 0.1f + 0.4f;
				RightArm.field_78795_f = -((float) Math.PI / 2F) + Head.field_78795_f;
				LeftArm.field_78795_f = -((float) Math.PI / 2F) + Head.field_78795_f;
				RightArm.field_78808_h = 0.0f;
				LeftArm.field_78808_h = 0.0f;
			}
		}

		/**
		 * Captures only the rotations of the body, head and arms. Pivots and legs are left out.
		 */
		public ModelItachiHumanoidSusanoo.UpperBodyPose captureUpperBodyPose() {
			return ModelItachiHumanoidSusanoo.UpperBodyPose.of(Body.field_78795_f, Body.field_78796_g, Body.field_78808_h,
					Head.field_78795_f, Head.field_78796_g, Head.field_78808_h, RightArm.field_78795_f, RightArm.field_78796_g,
					RightArm.field_78808_h, LeftArm.field_78795_f, LeftArm.field_78796_g, LeftArm.field_78808_h);
		}

		public void copyPoseTo(BipedModel<?> target) {
			// Keep the targets' neutral scale/sizing while adopting the shared biped pose.
			target.field_78116_c.func_217177_a(Head);
			target.field_178720_f.func_217177_a(Head);
			target.field_78115_e.func_217177_a(Body);
			target.field_178723_h.func_217177_a(RightArm);
			target.field_178724_i.func_217177_a(LeftArm);
			target.field_178721_j.func_217177_a(RightLeg);
			target.field_178722_k.func_217177_a(LeftLeg);
		}

		public SusanooBipedPose captureSusanooBipedPose() {
			return SusanooBipedPose.fromParts(Body, Head, RightArm, LeftArm, RightLeg, LeftLeg);
		}

		/**
		 * A null pose is treated as the identity pose.
		 */
		public void applySusanooBipedPose(SusanooBipedPose pose) {
			SusanooBipedPose resolved = pose == null ? SusanooBipedPose.identity() : pose;
			// Body and head y are negated. Example for limbs: a rightArmPositionY of 1 gives pivot
			// y 2 - 1 = 1, one unit above the default shoulder.
			setPart(Body, resolved.bodyPositionX, -resolved.bodyPositionY, resolved.bodyPositionZ,
					resolved.bodyX, resolved.bodyY, resolved.bodyZ);
			setPart(Head, resolved.headPositionX, -resolved.headPositionY, resolved.headPositionZ,
					resolved.headX, resolved.headY, resolved.headZ);

			// Limb positions are offsets from the default pivots; the vertical ones are flipped.
			setPart(RightArm, resolved.rightArmPositionX - 5.0F, 2.0F - resolved.rightArmPositionY,
					resolved.rightArmPositionZ,
					resolved.rightArmX, resolved.rightArmY, resolved.rightArmZ);
			setPart(LeftArm, resolved.leftArmPositionX + 5.0F, 2.0F - resolved.leftArmPositionY,
					resolved.leftArmPositionZ,
					resolved.leftArmX, resolved.leftArmY, resolved.leftArmZ);
			setPart(RightLeg, resolved.rightLegPositionX - 1.9F, 12.0F - resolved.rightLegPositionY,
					resolved.rightLegPositionZ,
					resolved.rightLegX, resolved.rightLegY, resolved.rightLegZ);
			setPart(LeftLeg, resolved.leftLegPositionX + 1.9F, 12.0F - resolved.leftLegPositionY,
					resolved.leftLegPositionZ,
					resolved.leftLegX, resolved.leftLegY, resolved.leftLegZ);
		}

		/**
		 * Restores the default pivots and zero rotation on all six parts.
		 */
		public void resetNeutralPose() {
			setPart(Head, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			setPart(Body, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			setPart(RightArm, -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			setPart(LeftArm, 5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			setPart(RightLeg, -1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			setPart(LeftLeg, 1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		}

		/**
		 * Sets the pivot and all three rotation angles of one part together.
		 */
		private static void setPart(ModelRenderer part, float pivotX, float pivotY, float pivotZ, float rotationX,
				float rotationY, float rotationZ) {
			part.func_78793_a(pivotX, pivotY, pivotZ);
			part.field_78795_f = rotationX;
			part.field_78796_g = rotationY;
			part.field_78808_h = rotationZ;
		}

		/**
		 * Moves the matrix to the chosen arm, so held items attach to that arm's pose.
		 */
		@Override
		public void func_225599_a_(HandSide side, MatrixStack matrixStack) {
			(side == HandSide.LEFT ? LeftArm : RightArm).func_228307_a_(matrixStack);
		}
	}

	/**
	 * Only a null skin path normalises to empty and so falls back to MISSING_TEXTURE.
	 */
	private static ResourceLocation resolveSkin(String skinPath) {
		String normalized = normalizeSkinPath(skinPath);
		return normalized.isEmpty() ? MISSING_TEXTURE : new ResourceLocation(MODID, normalized);
	}

	public static ResourceLocation visibleSkinTexture(ShinobiNpcEntity.CustomEntity entity) {
		return entity == null ? MISSING_TEXTURE : resolveSkin(entity.getSkinPath());
	}

	/**
	 * Turns the many accepted spellings of a skin into one texture path. Example:
	 * "iceeramen:Textures\Entities\Shinobi_Imported\Naruto" becomes
	 * "textures/entity/shinobi_imported/naruto.png". A bare "naruto" ends the same way.
	 */
	private static String normalizeSkinPath(String skinPath) {
		if (skinPath == null) {
			return "";
		}
		String normalized = skinPath.trim().replace('\\', '/');
		// The own-namespace prefix is matched case-sensitively. Any other "namespace:" prefix is
		// then dropped by the colon check below.
		if (normalized.startsWith(MODID + ":")) {
			normalized = normalized.substring(MODID.length() + 1);
		}
		int namespaceSeparator = normalized.indexOf(':');
		if (namespaceSeparator >= 0) {
			normalized = normalized.substring(namespaceSeparator + 1);
		}
		// Strips every leading slash, not just one.
		while (normalized.startsWith("/")) {
			normalized = normalized.substring(1);
		}
		// The assets prefix is matched case-insensitively, since this runs before lower-casing.
		if (normalized.regionMatches(true, 0, "assets/" + MODID + "/", 0, ("assets/" + MODID + "/").length())) {
			normalized = normalized.substring(("assets/" + MODID + "/").length());
		}
		normalized = normalized.toLowerCase(Locale.ROOT);
		// Maps the old "entities" folder and partial paths onto textures/entity/shinobi_imported,
		// and prefixes any path that is not under textures/ with that folder.
		if (normalized.startsWith("textures/entities/shinobi_imported/")) {
			normalized = "textures/entity/shinobi_imported/"
					+ normalized.substring("textures/entities/shinobi_imported/".length());
		} else if (normalized.startsWith("entity/shinobi_imported/")) {
			normalized = "textures/" + normalized;
		} else if (normalized.startsWith("shinobi_imported/")) {
			normalized = "textures/entity/" + normalized;
		} else if (!normalized.startsWith("textures/")) {
			normalized = "textures/entity/shinobi_imported/" + normalized;
		}
		// Adds .png only if it is missing, so a path that already ends in it is not doubled.
		return normalized.endsWith(".png") ? normalized : normalized + ".png";
	}
}
