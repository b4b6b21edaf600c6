/*
 * Renders the bomb entity: phase 0 draws the orb, and every later phase goes to the impact
 * renderer with the same phase age. orb steps through sixteen core textures and wraps them in
 * three tinted shells; the impact renderer reuses it for its core.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

public final class PlayerTailedBeastBombRenderer extends EntityRenderer<PlayerTailedBeastBombEntity> {
	public static final ResourceLocation WHITE = new ResourceLocation("minecraft",
			"textures/block/white_concrete.png");
	/**
	 * Sixteen animation frames, core_00 to core_15.
	 */
	private static final ResourceLocation[] FRAMES = new ResourceLocation[16];
	static {
		for (int i = 0; i < FRAMES.length; i++) {
			FRAMES[i] = new ResourceLocation("iceeramen",
					String.format(Locale.ROOT, "textures/entities/tailed_beast/bomb/core_%02d.png", i));
		}
	}
	public PlayerTailedBeastBombRenderer(EntityRendererManager manager) {
		super(manager);
		field_76989_e = 0.0F;
	}
	/**
	 * Binds this renderer's constructor to the bomb entity type through Forge's registry.
	 */
	public static void register() {
		RenderingRegistry.registerEntityRenderingHandler(PlayerTailedBeastBombEntity.TYPE,
				PlayerTailedBeastBombRenderer::new);
	}
	@Override
	public ResourceLocation func_110775_a(PlayerTailedBeastBombEntity entity) {
		return FRAMES[0];
	}
	@Override
	public void func_225623_a_(PlayerTailedBeastBombEntity entity, float yaw, float partial, MatrixStack stack,
			IRenderTypeBuffer buffers, int light) {
		double age = entity.phaseAge(partial);
		if (entity.phase() == 0) {
			orb(stack, buffers, entity.sphereRadius(), age);
		} else {
			PlayerTailedBeastBombImpact.render(entity, age, stack, buffers);
		}
	}
	public static void orb(MatrixStack stack, IRenderTypeBuffer buffers, double radius, double age) {
		// Uses the drawn radius as the texture radius, so tiling follows the orb's size.
		orb(stack, buffers, radius, age, radius);
	}
	public static void orb(MatrixStack stack, IRenderTypeBuffer buffers, double radius, double age,
			double textureRadius) {
		stack.func_227860_a_();
		try {
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((float) age * 0.9F));
			// Advances 0.6 frames per age unit and wraps: age 30 gives 18, frame 2.
			int frame = Math.floorMod((int) Math.floor(age * 12.0 / 20.0), FRAMES.length);
			// Tiling grows with textureRadius: 3.4 gives 4 tiles across and 2 down, and small
			// radii still get one tile each way.
			int tilesU = Math.max(1, (int) Math.round(textureRadius / 0.85));
			int tilesV = Math.max(1, (int) Math.round(tilesU / 2.0));
			PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228640_c_(FRAMES[frame])),
					radius, 255, 255, 255, 255, age, true, tilesU, tilesV);
			// Three shells at 1.035, 1.1 and 1.165 times the radius, thinning from alpha 26 to 17
			// to 8.
			for (int layer = 0; layer < 3; layer++) {
				PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228650_h_(WHITE)),
						radius * (1.035 + layer * 0.065), 151, 68, 238, 26 - layer * 9,
						age, false);
			}
		} finally {
			stack.func_227865_b_();
		}
	}

	/**
	 * A coloured ball, a 1.2x halo at a fifth of its alpha and a small offset highlight at three
	 * quarters; red picks the red palette, otherwise blue.
	 */
	public static void mote(MatrixStack stack, IRenderTypeBuffer buffers, double radius,
			boolean red, int alpha, double age) {
		PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228644_e_(WHITE)), radius,
				red ? 125 : 45, red ? 5 : 151, red ? 22 : 255, alpha, age, false);
		PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228650_h_(WHITE)),
				radius * 1.20, red ? 207 : 88, red ? 18 : 191, red ? 49 : 255, alpha / 5, age, false);
		stack.func_227860_a_();
		try {
			stack.func_227861_a_(-radius * 0.20, radius * 0.35, -radius * 0.50);
			PlayerBeastBombMesh.sphere(stack, buffers.getBuffer(RenderType.func_228644_e_(WHITE)), radius * 0.18,
					red ? 211 : 206, red ? 67 : 242, red ? 87 : 255, alpha * 3 / 4, age, false);
		} finally {
			stack.func_227865_b_();
		}
	}
}
