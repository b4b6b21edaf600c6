/*
 * Draws the curse-mark overlay for shinobi NPCs in the vanilla renderer. The curse level picks
 * stage-one or stage-two geometry, and the mark is drawn for each slot in SLOTS as a GeckoLib
 * biped armour model posed like the NPC's own model. Each slot is drawn once with a cutout texture
 * and, at level two or more, again with a translucent tint whose alpha comes from
 * TayuyaCursedSealSkin. The static helpers and caches are also used by the Epic Fight layer.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.armor.model.GeoArmorBipedModel;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.TayuyaCursedSealSkin;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NpcCurseMarkLayer
		extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
	public static final String STAGE_ONE = "curse_mark_tayuya_stage1";
	public static final String STAGE_TWO = "curse_mark_tayuya_stage2";
	public static final EquipmentSlotType[] SLOTS = NpcOutfitArmorLayer.SLOTS;
	/**
	 * One model per geometry and slot pair, keyed "geometry#slot".
	 */
	private static final Map<String, GeoArmorBipedModel> MODELS = new HashMap<>();

	public NpcCurseMarkLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
		super(renderer);
	}

	/**
	 * Level 0 or below has no mark, level 1 maps to stage one, and level 2 and above map to stage
	 * two.
	 */
	@Nullable public static String geometry(int level) {
		return level >= 2 ? STAGE_TWO : level == 1 ? STAGE_ONE : null;
	}

	/**
	 * Stage two uses its opaque texture; any lower level, including levels with no geometry, maps
	 * to the stage-one texture.
	 */
	public static ResourceLocation cutoutTexture(int level) {
		return new ResourceLocation("iceeramen", "textures/entities/"
				+ (level >= 2 ? STAGE_TWO + "_opaque" : STAGE_ONE) + ".png");
	}

	public static ResourceLocation tintTexture() {
		return new ResourceLocation("iceeramen", "textures/entities/" + STAGE_TWO + "_tint.png");
	}

	public static GeoArmorBipedModel model(String geometry, EquipmentSlotType slot) {
		return MODELS.computeIfAbsent(geometry + "#" + slot,
				ignored -> new GeoArmorBipedModel(geometry, slot));
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			ShinobiNpcEntity.CustomEntity npc, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		// Invisible NPCs are skipped.
		if (npc.func_82150_aj()) return;
		int level = TayuyaCursedSealSkin.level(npc);
		String geometry = geometry(level);
		if (geometry == null) return;
		// Tint alpha is computed only at stage two; below that it is 0, so the tint pass never
		// runs.
		float tint = level >= 2 ? TayuyaCursedSealSkin.tintAlpha(npc, partialTicks) : 0F;
		for (EquipmentSlotType slot : SLOTS) {
			drawSlot(this.func_215332_c()::copyPoseTo,
					npc, matrixStack, buffer, packedLight, level, slot, tint);
		}
	}

	/**
	 * Takes the pose source as a parameter instead of reading this layer's model, so it works
	 * without a layer instance.
	 */
	public static void drawSlot(Consumer<BipedModel<?>> pose, LivingEntity wearer,
			MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, int level,
			EquipmentSlotType slot, float tint) {
		String geometry = geometry(level);
		if (geometry == null) return;
		GeoArmorBipedModel model = model(geometry, slot);
		pose.accept(model);
		// Posture flags and visibility are set on every draw because the cached model is shared by
		// every wearer with the same geometry and slot.
		model.field_228270_o_ = wearer.func_225608_bj_();
		model.field_217114_e = wearer.func_70631_g_();
		model.func_178719_a(true);
		model.func_225598_a_(matrixStack,
				buffer.getBuffer(RenderType.func_239263_a_(cutoutTexture(level))), packedLight,
				OverlayTexture.field_229196_a_, 1F, 1F, 1F, 1F);
		// Alpha at or below 0.002 skips the tint pass, which would otherwise draw a near-invisible
		// layer.
		if (level >= 2 && tint > 0.002F)
			model.func_225598_a_(matrixStack, buffer.getBuffer(Types.tint(tintTexture(), false)),
					packedLight, OverlayTexture.field_229196_a_, 1F, 1F, 1F, tint);
	}

	/** Render types for the stage-two tint overlay, cached per texture and primitive mode. */
	public static final class Types extends RenderType {
		/**
		 * Tint types keyed by texture plus "#tri" or "#quad".
		 */
		private static final Map<String, RenderType> TINTS = new HashMap<>();

		/**
		 * Subclassing RenderType gives tint access to the protected factory and shared render
		 * states.
		 */
		private Types(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Repeated calls with the same key return the same instance. Draw mode 4 is GL triangles,
		 * used by the Epic Fight path whose buffer emits triangles; 7 is GL quads, used by the
		 * vanilla model.
		 */
		public static RenderType tint(ResourceLocation texture, boolean triangles) {
			String key = texture + (triangles ? "#tri" : "#quad");
			RenderType type = TINTS.get(key);
			if (type == null) {
				type = func_228633_a_("iceeramen_curse_mark_tint" + (triangles ? "_tri" : ""),
						DefaultVertexFormats.field_227849_i_, triangles ? 4 : 7, 256, true, true,
						State.func_228694_a_()
								.func_228724_a_(new RenderState.TextureState(texture, false, false))
								.func_228726_a_(field_228515_g_).func_228716_a_(field_228532_x_)
								.func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
								.func_228715_a_(field_228494_D_).func_228719_a_(field_228528_t_)
								.func_228722_a_(field_228530_v_).func_228727_a_(field_228496_F_)
								.func_228728_a_(true));
				TINTS.put(key, type);
			}
			return type;
		}
	}
}
