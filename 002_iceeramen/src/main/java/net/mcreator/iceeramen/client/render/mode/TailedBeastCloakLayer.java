/*
 * Layers a cloak over a player by drawing two inflated copies of the player model, inner and
 * optionally outer, in the cloak's render types. Each frame it refreshes each shell's pose from
 * the parent model and then repeats the part setup. Afterwards it moves the matrix stack onto the
 * head and then the torso model part, and hands off to TailedBeastCloakEarRenderer and
 * TailedBeastCloakRenderer, which draw relative to those parts.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakLayer extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	/**
	 * Inflation values passed to the PlayerModel constructor; the outer shell is made far larger
	 * than the inner one.
	 */
	public static final float INNER_INFLATION = 0.85F;
	public static final float OUTER_INFLATION = 1.45F;
	private final PlayerModel<AbstractClientPlayerEntity> innerShell;
	private final PlayerModel<AbstractClientPlayerEntity> outerShell;

	public TailedBeastCloakLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer, boolean slimArms) {
		super(renderer);
		this.innerShell = new PlayerModel<>(INNER_INFLATION, slimArms);
		this.outerShell = new PlayerModel<>(OUTER_INFLATION, slimArms);
		configureShell(this.innerShell);
		configureShell(this.outerShell);
	}

	@Override
	public void func_225628_a_(MatrixStack ms, IRenderTypeBuffer bufferSource, int packedLight, AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float alpha, float age,
			float headYaw, float headPitch) {
		if (!TailedBeastCloakRenderer.shouldRender(player))
			return;
		float innerAlpha = TailedBeastCloakRenderer.innerAlpha(player, alpha);
		float outerAlpha = TailedBeastCloakRenderer.outerAlpha(player, alpha);
		// One overlay value is computed per frame and shared by both shells.
		int overlay = LivingRenderer.func_229117_c_(player, 0F);

		// The outer shell is drawn before the inner one, with the same colours the ear renderer
		// uses for its matching shells.
		if (TailedBeastCloakRenderer.shouldRenderOuterShell(player)) {
			copyPose(this.outerShell);
			IVertexBuilder outer = bufferSource.getBuffer(TailedBeastCloakRenderer.getOuterRenderType());
			this.outerShell.func_225598_a_(ms, outer, 15728880, overlay, 1F, 0.245F, 0.095F, outerAlpha);
		}

		copyPose(this.innerShell);
		IVertexBuilder inner = bufferSource.getBuffer(TailedBeastCloakRenderer.getInnerRenderType());
		this.innerShell.func_225598_a_(ms, inner, 15728880, overlay, 0.8F, 0.065F, 0.11F, innerAlpha);

		// The push and pop pair confines the head part's transform to the ear call, so it cannot
		// leak into the torso block below.
		ms.func_227860_a_();
		this.func_215332_c().field_78116_c.func_228307_a_(ms);
		TailedBeastCloakEarRenderer.renderEarsAtHead(ms, bufferSource, player, alpha, packedLight);
		ms.func_227865_b_();

		ms.func_227860_a_();
		this.func_215332_c().field_78115_e.func_228307_a_(ms);
		TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(ms, bufferSource, player, alpha, packedLight);
		TailedBeastCloakRenderer.renderTailAtTorso(ms, bufferSource, player, alpha, packedLight);
		ms.func_227865_b_();
	}

	/**
	 * configureShell runs again after every copy, so the part flags stay as set no matter what the
	 * copy changes.
	 */
	private void copyPose(PlayerModel<AbstractClientPlayerEntity> shell) {
		this.func_215332_c().func_217148_a(shell);
		configureShell(shell);
	}

	/**
	 * Shared by the constructor and copyPose, so both shells keep the same six part flags cleared.
	 */
	private static void configureShell(PlayerModel<?> shell) {
		shell.func_178719_a(true);
		shell.field_178720_f.field_78806_j = false;
		shell.field_178730_v.field_78806_j = false;
		shell.field_178732_b.field_78806_j = false;
		shell.field_178734_a.field_78806_j = false;
		shell.field_178731_d.field_78806_j = false;
		shell.field_178733_c.field_78806_j = false;
	}
}
