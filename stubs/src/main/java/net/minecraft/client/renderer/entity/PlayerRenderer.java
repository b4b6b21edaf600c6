// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.PlayerRenderer, only the members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.ResourceLocation;

/** Renders players with the wide or slim player model; drawing does nothing. */
public class PlayerRenderer extends LivingRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	public PlayerRenderer(EntityRendererManager manager) { this(manager, false); }
	public PlayerRenderer(EntityRendererManager manager, boolean slim) { super(manager, new PlayerModel<>(0.0F, slim), 0.5F); }

	@Override public ResourceLocation func_110775_a(AbstractClientPlayerEntity player) { return player.func_110306_p(); }
	/** Renders the right arm (drawing does nothing). */
	public void func_229144_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player) {}
	/** Renders the left arm (drawing does nothing). */
	public void func_229146_b_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, AbstractClientPlayerEntity player) {}
}
