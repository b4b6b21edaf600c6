/*
 * Adds a player render layer that draws the inflated shell over a player once for each active
 * wrap. On each call it returns early for a null or invisible player or the first-person owner
 * case, then asks TsuchigumoCreationBodyRenderSupport for the wraps. When there are wraps, it
 * copies the player model's attributes and part poses onto the shared bodyModel so the shell
 * follows the animation. Each wrap then draws with its own vertex builder and colour, and
 * self-targeted wraps pass through a reveal wrapper first.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TsuchigumoCreationBodyPlayerLayer
		extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	/**
	 * One shell is reused for every player and every frame; its pose is overwritten before each
	 * draw, so no per-player state carries between calls.
	 */
	private final TsuchigumoCreationBodyModel<AbstractClientPlayerEntity> bodyModel = new TsuchigumoCreationBodyModel<>();

	public TsuchigumoCreationBodyPlayerLayer(
			IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack stack, IRenderTypeBuffer buffers, int packedLight,
			AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
			float netHeadYaw, float headPitch) {
		if (player == null || player.func_82150_aj()
				|| TsuchigumoCreationBodyRenderSupport.shouldSkipFirstPersonOwner(player)) {
			return;
		}
		List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> wraps = TsuchigumoCreationBodyRenderSupport
				.activePlayerWraps(player, partialTicks);
		if (wraps.isEmpty()) {
			return;
		}
		PlayerModel<AbstractClientPlayerEntity> playerModel = this.func_215332_c();
		playerModel.func_217148_a(this.bodyModel);
		copyBipedPose(playerModel, this.bodyModel);
		// Making every part visible also shows the second head layer, so it is hidden again on the
		// next line to keep only the inflated boxes.
		this.bodyModel.func_178719_a(true);
		this.bodyModel.field_178720_f.field_78806_j = false;
		// The overlay is taken once from the player and shared by all wraps.
		int overlay = LivingRenderer.func_229117_c_(player, 0.0F);
		for (TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap : wraps) {
			IVertexBuilder builder = TsuchigumoCreationBodyRenderSupport.vanillaBodyBuilder(buffers, wrap, player, partialTicks);
			// Only self-targeted wraps get their builder replaced, using selfRevealProgress at
			// this partial tick.
			if (wrap.isSelfTarget()) {
				builder = TsuchigumoCreationBodyRenderSupport.upwardRevealVanilla(builder, stack,
						TsuchigumoCreationBodyRenderSupport.selfRevealProgress(wrap, partialTicks));
			}
			// rendered at full brightness regardless of the packed light
			this.bodyModel.func_225598_a_(stack, builder, 0xF000F0, overlay, TsuchigumoCreationBodyRenderSupport.red(wrap),
					TsuchigumoCreationBodyRenderSupport.green(wrap), TsuchigumoCreationBodyRenderSupport.blue(wrap),
					TsuchigumoCreationBodyRenderSupport.alpha(wrap));
		}
	}

	/**
	 * Copies the six main parts; the second head layer is not copied and stays hidden.
	 */
	private static void copyBipedPose(BipedModel<?> source, BipedModel<?> target) {
		copyPose(source.field_78116_c, target.field_78116_c);
		copyPose(source.field_78115_e, target.field_78115_e);
		copyPose(source.field_178723_h, target.field_178723_h);
		copyPose(source.field_178724_i, target.field_178724_i);
		copyPose(source.field_178721_j, target.field_178721_j);
		copyPose(source.field_178722_k, target.field_178722_k);
	}

	private static void copyPose(ModelRenderer source, ModelRenderer target) {
		// A part missing on either model is skipped instead of failing.
		if (source != null && target != null) {
			target.func_217177_a(source);
		}
	}
}
