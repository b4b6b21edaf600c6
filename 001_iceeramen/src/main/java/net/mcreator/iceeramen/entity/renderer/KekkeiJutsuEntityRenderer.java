/*
 * Draws six kinds of jutsu entity on the client by sending quads straight into vertex builders
 * rather than using models: tinted smoke puffs for the steam and mist entities, and a translucent
 * shell plus an additively blended core for the dust cube and the dust beam. The nested handler
 * binds CustomRender to each entity type, and its render method picks one routine per kind by
 * instanceof. Every routine rebuilds its geometry each frame from age (ticks plus partial tick),
 * the jutsu direction and hashed values seeded by entity id, so no per-particle state is stored.
 * Dust entities are drawn twice, once per builder, while NO_VERTICES swallows the other half.
 * Every shape ends in vertex with FULL_LIGHT, and the render types are built once in static
 * fields.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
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
public class KekkeiJutsuEntityRenderer {
	/**
	 * Written as the light value of every vertex, and passed to the base render in place of the
	 * packedLight the caller supplies. The light level at the entity's position therefore never
	 * reaches these vertices.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Sizes both the frame texture array and the render type array, and boilSmokeFrame wraps every
	 * frame index into 0..7 with it.
	 */
	private static final int BOIL_SMOKE_FRAME_COUNT = 8;
	/**
	 * Returned for every entity by func_110775_a. The drawn geometry takes its textures from the
	 * render types below instead.
	 */
	private static final ResourceLocation EMPTY_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	/**
	 * Must stay above BOIL_SMOKE_RENDERS. Static fields initialize in textual order, and
	 * createBoilSmokeRenders reads this array, which would still be null if the two lines swapped.
	 */
	private static final ResourceLocation[] BOIL_SMOKE_TEXTURES = createBoilSmokeTextures();
	private static final ResourceLocation DUST_LONG_CUBE_TEXTURE = new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
	/**
	 * Shell and core share one texture. Only the blending of their render types differs: alpha
	 * blend for the shell, additive for the core.
	 */
	private static final ResourceLocation DUST_CORE_TEXTURE = DUST_LONG_CUBE_TEXTURE;
	private static final RenderType[] BOIL_SMOKE_RENDERS = createBoilSmokeRenders();
	/**
	 * Receives the Fresnel surfaces, disk caps and two thirds of the explosion debris. The true
	 * argument is passed on as the render type's sorting flag.
	 */
	private static final RenderType DUST_SHELL_RENDER = KgRenderTypes.translucent("iceeramen_kg_dust_shell", DUST_LONG_CUBE_TEXTURE, true);
	/**
	 * Receives outlines, orbs, tapered cores and gather motes. Its additive blend adds them on top
	 * of whatever lies behind.
	 */
	private static final RenderType DUST_CORE_RENDER = KgRenderTypes.additive("iceeramen_kg_dust_core", DUST_CORE_TEXTURE, true);
	/**
	 * Near-white tint applied to every steam and mist puff.
	 */
	private static final int BOIL_R = 247;
	private static final int BOIL_G = 245;
	private static final int BOIL_B = 244;

	/**
	 * Binds a new CustomRender to each of the six entity types when models are registered. All six
	 * share the one class and are told apart inside its render method.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.STEAM_PLUME, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.MIST_CHANNEL, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.MIST_CLOUD, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.DUST_CUBE_BARRAGE, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.DUST_CUBE, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(KekkeiJutsuEntities.DUST_BEAM, CustomRender::new);

		}
	}

	/**
	 * Builds all geometry from the entity, the camera position and the time each frame. Apart from
	 * the stateless NO_VERTICES it keeps no fields, so equal inputs always give equal output.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<Entity> {
		/**
		 * Accepts vertices and keeps none, so one pass can emit only shell or only core geometry.
		 */
		private static final IVertexBuilder NO_VERTICES = new IVertexBuilder() {
			public IVertexBuilder func_225582_a_(double x, double y, double z) {
				return this;
			}

			public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
				return this;
			}

			public IVertexBuilder func_225583_a_(float u, float v) {
				return this;
			}

			public IVertexBuilder func_225585_a_(int u, int v) {
				return this;
			}

			public IVertexBuilder func_225587_b_(int u, int v) {
				return this;
			}

			public IVertexBuilder func_225584_a_(float x, float y, float z) {
				return this;
			}

			public void func_181675_d() {
			}
		};

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		/**
		 * Only one branch runs per entity. An entity that matches none of them draws nothing here
		 * but still reaches the base render. Smoke kinds get the whole buffer source because each
		 * puff fetches the render type of its own frame, while dust kinds get fixed builders.
		 */
		@Override
		public void func_225623_a_(Entity entity, float entityYaw, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			if (entity instanceof KekkeiJutsuEntities.SteamPlumeEntity) {
				renderSteamPlume((KekkeiJutsuEntities.SteamPlumeEntity) entity, partialTicks, matrixStack, buffer);
			} else if (entity instanceof KekkeiJutsuEntities.MistChannelEntity) {
				renderMistChannel((KekkeiJutsuEntities.MistChannelEntity) entity, partialTicks, matrixStack, buffer);
			} else if (entity instanceof KekkeiJutsuEntities.MistCloudEntity) {
				renderMistCloud((KekkeiJutsuEntities.MistCloudEntity) entity, partialTicks, matrixStack, buffer);
			} else if (entity instanceof KekkeiJutsuEntities.DustCubeEntity) {
				// Shell and core are emitted in separate passes, since fetching one buffer ends the
				// other's batch.
				renderDustCube((KekkeiJutsuEntities.DustCubeEntity) entity, partialTicks, matrixStack, buffer.getBuffer(DUST_SHELL_RENDER),
						NO_VERTICES);
				// The second pass repeats every computation with the shell discarded. Values
				// derived from age and camera therefore match the first pass exactly, and the
				// shell and core stay aligned.
				renderDustCube((KekkeiJutsuEntities.DustCubeEntity) entity, partialTicks, matrixStack, NO_VERTICES,
						buffer.getBuffer(DUST_CORE_RENDER));
			} else if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
				renderDustBeam((KekkeiJutsuEntities.DustBeamEntity) entity, partialTicks, matrixStack, buffer.getBuffer(DUST_SHELL_RENDER),
						NO_VERTICES);
				renderDustBeam((KekkeiJutsuEntities.DustBeamEntity) entity, partialTicks, matrixStack, NO_VERTICES,
						buffer.getBuffer(DUST_CORE_RENDER));
			}
			// FULL_LIGHT replaces packedLight for the base render as well.
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		public ResourceLocation func_110775_a(Entity entity) {
			return EMPTY_TEXTURE;
		}

		/**
		 * Draws three expanding rings of cross-shaped puffs, released 6 ticks apart and each
		 * lasting 7 ticks. The last wave starts at age 12, so nothing is drawn once age passes 19.
		 * Puffs lie in the plane of right and direction, squashed to 72% along the direction, with
		 * a small spread along up.
		 */
		private static void renderSteamPlume(KekkeiJutsuEntities.SteamPlumeEntity entity, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer) {
			// A plume for which destroysWaterIceJutsu reports true is not drawn at all.
			if (entity.destroysWaterIceJutsu()) {
				return;
			}
			float age = entity.field_70173_aa + partialTicks;
			// Basis for placing puffs: direction falls back to +Z, right is horizontal, and up is
			// built from right and direction. For direction (0,0,1), right is (-1,0,0) and up is
			// (0,1,0).
			Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			for (int wave = 0; wave < 3; wave++) {
				// Wave w covers ages 6w to 6w+7 and is skipped outside that window.
				float waveAge = age - wave * 6;
				if (waveAge < 0.0F || waveAge > 7.0F) {
					continue;
				}
				// Example: waveAge 3.5 gives progress 0.5, eased 1 - 0.25 = 0.75, alpha 0.5*0.34 +
				// 0.035 = 0.205 and waveRadius 0.55 + 0.75*5.45 = 4.6375. The ring grows fast
				// early and then slows, while alpha falls linearly from 0.375 to 0.035.
				float progress = MathHelper.func_76131_a(waveAge / 7.0F, 0.0F, 1.0F);
				float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
				float alpha = (1.0F - progress) * 0.34F + 0.035F;
				float waveRadius = 0.55F + eased * 5.45F;
				int count = 102;
				for (int i = 0; i < count; i++) {
					// Indexes continue across waves, so wave 1 starts at 102. No two puffs in a
					// plume share hash inputs, and each puff keeps its own values from frame to
					// frame.
					int particleIndex = wave * count + i;
					// The salts 29, 13, 59 and 71 give unrelated hashes for the angle, band,
					// height and size of one puff. The age term slowly spins the whole ring.
					double angle = random01(entity.func_145782_y(), particleIndex, 29.0D) * Math.PI * 2.0D + age * 0.065D;
					double band = random01(entity.func_145782_y(), particleIndex, 13.0D);
					// band places each puff between 0.62 and 1.08 of waveRadius. The same band
					// also scales its alpha by 0.62 to 0.96, so puffs farther out are brighter.
					double horizontal = waveRadius * (0.62D + band * 0.46D);
					double vertical = (random01(entity.func_145782_y(), particleIndex, 59.0D) - 0.46D) * waveRadius * 0.46D + progress * 0.34D;
					Vector3d offset = right.func_186678_a(Math.cos(angle) * horizontal).func_178787_e(direction.func_186678_a(Math.sin(angle) * horizontal * 0.72D))
							.func_178787_e(up.func_186678_a(vertical));
					float size = (float) (0.48D + random01(entity.func_145782_y(), particleIndex, 71.0D) * 0.72D + progress * 0.42D);
					// Puffs can land on different smoke frames, so the buffer is fetched for each
					// puff rather than once per plume.
					IVertexBuilder builder = buffer.getBuffer(BOIL_SMOKE_RENDERS[boilSmokeFrame(entity, age, particleIndex)]);
					drawCrossPuff(stack, builder, offset, size, BOIL_R, BOIL_G, BOIL_B, alpha * (0.62F + (float) band * 0.34F));
				}
			}
		}

		/**
		 * Draws a cone of camera-facing puffs that reaches out along the jutsu direction and
		 * widens with distance. Age runs at twice tick speed, so fading in and growing finish in
		 * half as many ticks.
		 */
		private static void renderMistChannel(KekkeiJutsuEntities.MistChannelEntity entity, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer) {
			// Drawing stops as soon as isDissipating reports true.
			if (entity.isDissipating()) {
				return;
			}
			float age = (entity.field_70173_aa + partialTicks) * 2.0F;
			// Opacity reaches its 0.42 cap at doubled age 10, which is five ticks. Growth reaches
			// full size at doubled age 8.5.
			float alpha = MathHelper.func_76131_a(age / 10.0F, 0.0F, 1.0F) * 0.42F;
			float growth = mistScaleGrowth(age, 8.5F);
			Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			for (int i = 0; i < 132; i++) {
				double angle = random01(entity.func_145782_y(), i, 89.0D) * Math.PI * 2.0D + age * (0.022D + random01(entity.func_145782_y(), i, 97.0D) * 0.034D);
				// Raising the hash to 0.66 skews values toward 1, so more puffs sit far out. A
				// hash of 0.5 becomes 0.63, giving forward ≈ 0.2 + 0.63*7.8 ≈ 5.1.
				double forward = 0.20D + Math.pow(random01(entity.func_145782_y(), i, 103.0D), 0.66D) * 7.80D;
				// cone is the radial spread at that distance: 0.42 plus 32 to 58% of forward. At
				// forward 5 it spans about 2.0 to 3.3.
				double cone = 0.42D + forward * (0.32D + random01(entity.func_145782_y(), i, 107.0D) * 0.26D);
				double side = Math.cos(angle) * cone;
				// lift squashes the circle to 62% vertically. It adds a hashed offset centred at
				// 0.40 rather than 0.5, so it leans upward and widens with distance, plus a ±0.20
				// sine sway that differs per puff through i*0.55.
				double lift = Math.sin(angle) * cone * 0.62D + (random01(entity.func_145782_y(), i, 113.0D) - 0.40D) * (0.48D + forward * 0.25D)
						+ Math.sin(age * 0.045D + i * 0.55D) * 0.20D;
				Vector3d offset = direction.func_186678_a(forward).func_178787_e(right.func_186678_a(side)).func_178787_e(up.func_186678_a(lift));
				float size = 0.74F + (float) random01(entity.func_145782_y(), i, 127.0D) * 1.16F;
				// Far puffs dim slightly. The clamped factor is 1.0 near the source and about 1.18
				// - 8.0/8.3*0.24 ≈ 0.95 at the farthest forward of 8.0, so the 0.70 lower clamp is
				// not reached.
				float localAlpha = alpha * (0.46F + (float) random01(entity.func_145782_y(), i, 131.0D) * 0.44F)
						* MathHelper.func_76131_a(1.18F - (float) (forward / 8.30D) * 0.24F, 0.70F, 1.0F);
				IVertexBuilder builder = buffer.getBuffer(BOIL_SMOKE_RENDERS[boilSmokeFrame(entity, age, i)]);
				// Unlike steam's fixed crosses, mist puffs turn to face the camera.
				drawBillboardPuff(stack, builder, entity, offset, size * growth, BOIL_R, BOIL_G, BOIL_B, localAlpha);
			}
		}

		/**
		 * Draws a loose slab of camera-facing puffs around the entity. The overall opacity is
		 * getMistAlpha scaled by 0.42.
		 */
		private static void renderMistCloud(KekkeiJutsuEntities.MistCloudEntity entity, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer) {
			float alpha = entity.getMistAlpha(partialTicks) * 0.42F;
			// Below 0.01 the cloud is skipped before any geometry work.
			if (alpha <= 0.01F) {
				return;
			}
			float age = (entity.field_70173_aa + partialTicks) * 2.0F;
			float growth = mistScaleGrowth(age, 6.0F);
			Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			for (int i = 0; i < 96; i++) {
				// Puffs span -2.66 to 4.74 along the direction, since the 0.36 offset pushes most
				// of the cloud forward. They span ±3.6 sideways and -1.34 to 1.71 in height, plus
				// a ±0.11 sine bob.
				double t = (random01(entity.func_145782_y(), i, 101.0D) - 0.36D) * 7.40D;
				double side = (random01(entity.func_145782_y(), i, 107.0D) - 0.50D) * 7.20D;
				double lift = (random01(entity.func_145782_y(), i, 113.0D) - 0.44D) * 3.05D + Math.sin(age * 0.054D + i) * 0.11D;
				Vector3d offset = direction.func_186678_a(t).func_178787_e(right.func_186678_a(side)).func_178787_e(up.func_186678_a(lift));
				float size = 0.68F + (float) random01(entity.func_145782_y(), i, 127.0D) * 0.88F;
				IVertexBuilder builder = buffer.getBuffer(BOIL_SMOKE_RENDERS[boilSmokeFrame(entity, age, i)]);
				// Each puff's alpha ranges from 62% to 100% of the cloud alpha.
				drawBillboardPuff(stack, builder, entity, offset, size * growth, BOIL_R, BOIL_G, BOIL_B,
						alpha * (0.62F + (float) random01(entity.func_145782_y(), i, 131.0D) * 0.38F));
			}
		}

		/**
		 * Draws an intact cube as a tumbling Fresnel shell with glowing edges and a bright orb
		 * inside, or hands off to the explosion debris once detonated. It runs once per pass, and
		 * whichever of shell and core is NO_VERTICES receives its calls and keeps nothing.
		 */
		private static void renderDustCube(KekkeiJutsuEntities.DustCubeEntity entity, float partialTicks, MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			float age = entity.field_70173_aa + partialTicks;
			// fadeIn reaches 1 after 3 ticks. At age 1.5 it is smoothstep(0.5) = 0.5.
			float fadeIn = smoothstep(MathHelper.func_76131_a(age / 3.0F, 0.0F, 1.0F));
			Vector3d cameraLocal = getCameraLocal(entity);
			Vector3d center = Vector3d.field_186680_a;
			// The detonated path returns before the push below, so nothing needs undoing on that
			// path.
			if (entity.isDetonated()) {
				renderDustCubeExplosionParticles(entity, partialTicks, stack, shell, core);
				return;
			}
			float halfSize = entity.getProjectileHalfSize(partialTicks);

			stack.func_227860_a_();
			// Rotations of 14, 8 and 5 degrees per tick, each phased by entity id, give every cube
			// its own tumble. The modulo keeps each angle below 360 in magnitude.
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_((age * 14.0F + entity.func_145782_y() * 37.0F) % 360.0F));
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_((age * 8.0F + entity.func_145782_y() * 19.0F) % 360.0F));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((age * 5.0F + entity.func_145782_y() * 11.0F) % 360.0F));
			drawAxisCubeFresnel(stack, shell, center, halfSize, cameraLocal, 238, 252, 255, fadeIn * 0.080F, fadeIn * 0.520F);
			drawAxisCubeOutline(stack, core, center, halfSize, 255, 255, 255, fadeIn * 0.520F);
			// The orb's radius follows the cube at 36% of its half size but never drops below
			// 0.10.
			drawDustOrb(stack, core, center, Math.max(0.10F, halfSize * 0.36F), 255, 255, 255, fadeIn * 0.90F);
			stack.func_227865_b_();
		}

		/**
		 * Draws the debris burst: a fading orb at the centre and 54 small cubes flying outward
		 * along hashed directions at hashed speeds. All of them shrink and fade as progress rises.
		 */
		private static void renderDustCubeExplosionParticles(KekkeiJutsuEntities.DustCubeEntity entity, float partialTicks, MatrixStack stack,
				IVertexBuilder shell, IVertexBuilder core) {
			// Example: explosion progress 0.5 gives smoothstep 0.5 and fadeOut 0.5. From progress
			// of about 0.94 up to 1, fadeOut is at most 0.01 and nothing is drawn.
			float progress = smoothstep(entity.getExplosionProgress(partialTicks));
			float fadeOut = 1.0F - progress;
			if (fadeOut <= 0.01F) {
				return;
			}
			// The centre orb starts at 0.88 alpha and fades with fadeOut.
			drawDustOrb(stack, core, Vector3d.field_186680_a, 0.18F, 255, 255, 255, fadeOut * 0.88F);
			int count = 54;
			for (int i = 0; i < count; i++) {
				double yaw = random01(entity.func_145782_y(), i, 311.0D) * Math.PI * 2.0D;
				// Pitch is limited to ±0.41π, so no debris flies straight up or down. The
				// resulting direction is a unit vector.
				double pitch = (random01(entity.func_145782_y(), i, 317.0D) - 0.5D) * Math.PI * 0.82D;
				double speed = 0.55D + random01(entity.func_145782_y(), i, 331.0D) * 2.25D;
				// Each piece moves linearly with eased progress toward a final distance of 0.55 to
				// 2.8.
				double distance = progress * speed;
				Vector3d direction = new Vector3d(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
				Vector3d point = direction.func_186678_a(distance);
				// Half sizes start at 0.055 to 0.2 and shrink to 35% of that as fadeOut reaches 0.
				float size = (float) (0.055D + random01(entity.func_145782_y(), i, 337.0D) * 0.145D) * (0.35F + fadeOut * 0.65F);
				float alpha = fadeOut * (0.28F + (float) random01(entity.func_145782_y(), i, 341.0D) * 0.46F);
				// One piece in three (indices 0, 3, …, 51, which is 18 of 54) goes to the core
				// builder and the rest to the shell. Each pass discards one builder, so every
				// piece is still drawn exactly once.
				IVertexBuilder builder = i % 3 == 0 ? core : shell;
				drawAxisCube(stack, builder, point, size, 248, 253, 255, alpha);
			}
		}

		/**
		 * Draws the charge effect, then after 40 ticks either the drill cone or the cylinder. The
		 * try/finally makes sure the pose pushed at entry is popped on each early return.
		 */
		private static void renderDustBeam(KekkeiJutsuEntities.DustBeamEntity entity, float partialTicks, MatrixStack stack, IVertexBuilder shell,
				IVertexBuilder core) {
			stack.func_227860_a_();
			try {
				float age = entity.field_70173_aa + partialTicks;
				Vector3d direction = safeNormalize(entity.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
				Vector3d cameraLocal = getCameraLocal(entity);
				float charge = entity.getChargeProgress(partialTicks);
				float radius = entity.getBeamRadius(partialTicks);
				float length = entity.getBeamLength(partialTicks);
				// While isClashControlled is true, the whole beam jitters: the geometry moves by
				// the shake, the camera offset moves the opposite way, and the radius swings by
				// ±16%.
				if (entity.isClashControlled()) {
					Vector3d shake = dustBeamClashShake(entity, direction, age);
					stack.func_227861_a_(shake.field_72450_a, shake.field_72448_b, shake.field_72449_c);
					// Subtracting keeps cameraLocal measured from the shifted origin, so ribbons
					// and Fresnel alpha still face the real camera.
					cameraLocal = cameraLocal.func_178788_d(shake);
					radius *= 1.0F + 0.16F * MathHelper.func_76126_a(age * 0.78F);
				}
				// The charge is drawn every frame, and renderDustCharge itself fades it out
				// between ages 40 and 50.
				renderDustCharge(entity, direction, cameraLocal, age, charge, radius, stack, shell, core);
				if (age <= 40.0F) {
					return;
				}
				// The fired beam fades in over 10 ticks. At age 45, smoothstep(0.5) = 0.5, so the
				// beam has half its full alpha.
				float extend = smoothstep(MathHelper.func_76131_a((age - 40.0F) / 10.0F, 0.0F, 1.0F));
				// The drill variant returns after its cone, so only the other variant reaches the
				// cylinder.
				if (entity.isDrillVariant()) {
					renderDustDrill(entity, direction, cameraLocal, length, radius, extend, stack, shell, core);
					return;
				}
				renderDustCylinder(direction, cameraLocal, length, radius, extend, stack, shell, core);
			} finally {
				stack.func_227865_b_();
			}
		}

		/**
		 * Builds the offset from two sine terms per axis with unrelated rates, which gives an
		 * irregular wobble of at most 0.096 sideways and 0.075 vertically. The seed from entity id
		 * keeps two beams out of step.
		 */
		private static Vector3d dustBeamClashShake(KekkeiJutsuEntities.DustBeamEntity entity, Vector3d direction, float age) {
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			double seed = entity.func_145782_y() * 0.41D;
			double lateral = Math.sin(age * 1.84D + seed) * 0.070D + Math.sin(age * 3.17D + seed * 0.31D) * 0.026D;
			double vertical = Math.cos(age * 2.11D + seed * 1.23D) * 0.055D + Math.sin(age * 3.63D + seed * 0.67D) * 0.020D;
			return right.func_186678_a(lateral).func_178787_e(up.func_186678_a(vertical));
		}

		private static void renderDustCharge(KekkeiJutsuEntities.DustBeamEntity entity, Vector3d direction, Vector3d cameraLocal, float age, float charge,
				float radius, MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			// shrink stays at 1 through age 40 and then falls: 0.5 at age 45, and 0 from age 50
			// on, which returns before anything is drawn.
			float shrink = age <= 40.0F ? 1.0F : 1.0F - smoothstep(MathHelper.func_76131_a((age - 40.0F) / 10.0F, 0.0F, 1.0F));
			if (shrink <= 0.001F) {
				return;
			}
			// Gather motes appear only while charging and always go to the core builder. The drill
			// variant uses a wider, longer and denser cloud of them.
			if (age <= 40.0F) {
				float gatherRadius = entity.isDrillVariant() ? radius * 0.82F : radius * 0.68F;
				float gatherLength = entity.isDrillVariant() ? 1.85F : 1.28F;
				int gatherCount = entity.isDrillVariant() ? 37 : 29;
				renderDustGatherParticles(entity, Vector3d.field_186680_a, direction, age, charge, gatherRadius, gatherLength, gatherCount, stack, core);
			}
			if (entity.isDrillVariant()) {
				renderDustDrillCharge(direction, cameraLocal, age, charge, radius, shrink, stack, shell, core);
				return;
			}
			renderDustCylinderCharge(direction, cameraLocal, age, charge, radius, shrink, stack, shell, core);
		}

		/**
		 * Draws a short capped cylinder centred on the origin whose length, radius and alpha grow
		 * with eased charge and pulse with age. A tapered inner core runs along 58% of its length.
		 */
		private static void renderDustCylinderCharge(Vector3d direction, Vector3d cameraLocal, float age, float charge, float radius, float shrink,
				MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			// pulse swings between 0.44 and 1.0.
			float pulse = 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.32F);
			float chargeEase = smoothstep(charge);
			float chargeLength = (0.34F + chargeEase * 0.84F) * shrink;
			// Example: charge 1 and radius 2 give chargeLength 1.18 (start -0.59, end 0.59) and
			// outerRadius 0.16 + max(0.28, 0.48) = 0.64. Smaller beams still get the 0.28 term.
			float outerRadius = (0.16F + chargeEase * Math.max(0.28F, radius * 0.24F)) * shrink;
			float shellAlpha = (0.080F + chargeEase * 0.180F) * pulse * shrink;
			// The charge is symmetric around the origin, unlike the fired cylinder, which starts
			// ahead of it at 0.36.
			float start = -chargeLength * 0.5F;
			float end = chargeLength * 0.5F;
			drawCylinderSurfaceFresnel(stack, shell, direction, start, end, outerRadius, 40, cameraLocal, 238, 252, 255, shellAlpha * 0.18F, shellAlpha * 0.88F);
			drawDiskCapFresnel(stack, shell, direction, start, outerRadius, true, 40, cameraLocal, 238, 252, 255, shellAlpha * 0.14F, shellAlpha * 0.62F);
			drawDiskCapFresnel(stack, shell, direction, end, outerRadius, false, 40, cameraLocal, 238, 252, 255, shellAlpha * 0.14F, shellAlpha * 0.62F);
			drawCylinderOutline(stack, core, direction, start, end, outerRadius, cameraLocal, 255, 255, 255, shellAlpha * 0.58F);
			drawTaperedBeamCore(stack, core, direction, start * 0.58F, end * 0.58F, Math.max(0.04F, outerRadius * 0.19F), 26, 8, 255, 255, 255,
					(0.32F + chargeEase * 0.40F) * pulse * shrink);
		}

		/**
		 * Draws a cone from 0.10 outward along the direction. It stays at its minimum size until
		 * charge passes 0.18 and reaches full size at charge 1.
		 */
		private static void renderDustDrillCharge(Vector3d direction, Vector3d cameraLocal, float age, float charge, float radius, float shrink,
				MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			float pulse = 0.72F + 0.28F * MathHelper.func_76126_a(age * 0.32F);
			float chargeEase = smoothstep(charge);
			// Example: charge 0.59 gives 0.41/0.82 = 0.5 and coneBuild 0.5. At shrink 1 that makes
			// coneLength 2.025, nearRadius 0.065 and farRadius 0.74.
			float coneBuild = smoothstep(MathHelper.func_76131_a((charge - 0.18F) / 0.82F, 0.0F, 1.0F));
			float coneLength = (0.90F + coneBuild * 2.25F) * shrink;
			float nearRadius = (0.030F + coneBuild * 0.070F) * shrink;
			float farRadius = (0.20F + coneBuild * 1.08F) * shrink;
			float shellAlpha = (0.080F + coneBuild * 0.240F) * pulse * shrink;
			// The cone is narrow at the near end and wide at the far end, the reverse of the fired
			// drill, which tapers to a point.
			drawConeSurfaceFresnel(stack, shell, direction, 0.10F, coneLength, nearRadius, farRadius, 42, cameraLocal, 238, 252, 255, shellAlpha * 0.16F, shellAlpha * 0.88F);
			drawDiskCapFresnel(stack, shell, direction, 0.10F, nearRadius, true, 42, cameraLocal, 238, 252, 255, shellAlpha * 0.12F, shellAlpha * 0.48F);
			drawDiskCapFresnel(stack, shell, direction, coneLength, farRadius, false, 42, cameraLocal, 238, 252, 255, shellAlpha * 0.12F, shellAlpha * 0.48F);
			drawConeOutline(stack, core, direction, 0.10F, coneLength, nearRadius, farRadius, cameraLocal, 255, 255, 255, shellAlpha * 0.60F);
			drawTaperedBeamCore(stack, core, direction, 0.16F, coneLength * 0.78F, Math.max(0.04F, farRadius * 0.18F), 26, 9, 255, 255, 255,
					(0.26F + coneBuild * 0.48F) * pulse * shrink);
		}

		/**
		 * Draws a cone narrowing from radius*1.14 at 0.30 to a near-point tip at the beam length.
		 * The tip radius is radius*0.004 but at least 0.006, and the length is floored at 0.42.
		 */
		private static void renderDustDrill(KekkeiJutsuEntities.DustBeamEntity entity, Vector3d direction, Vector3d cameraLocal, float length, float radius,
				float extend, MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			float alpha = 0.62F * extend;
			// The 0.42 floor keeps the cone longer than its 0.30 start plus the 0.02 minimum span
			// that the surface helpers require.
			float coneLength = Math.max(0.42F, length);
			drawConeSurfaceFresnel(stack, shell, direction, 0.30F, coneLength, radius * 1.14F, Math.max(0.006F, radius * 0.004F), 48, cameraLocal, 235, 251, 255, alpha * 0.085F,
					alpha * 0.72F);
			drawDiskCapFresnel(stack, shell, direction, 0.30F, radius * 1.14F, true, 48, cameraLocal, 235, 251, 255, alpha * 0.060F, alpha * 0.40F);
			drawDiskCapFresnel(stack, shell, direction, coneLength, Math.max(0.006F, radius * 0.004F), false, 24, cameraLocal, 235, 251, 255, alpha * 0.045F,
					alpha * 0.24F);
			drawConeOutline(stack, core, direction, 0.30F, coneLength, radius * 1.14F, Math.max(0.006F, radius * 0.004F), cameraLocal, 255, 255, 255, alpha * 0.48F);
			// At the minimum length 0.42 the core would end at 0.414, before its 0.42 start, so
			// drawTaperedBeamCore skips it while the shell and outline still draw.
			drawTaperedBeamCore(stack, core, direction, 0.42F, coneLength * 0.985F, radius * 0.22F, 32, 12, 255, 255, 255, alpha * 0.90F);
		}

		/**
		 * Draws a straight beam from 0.36 to max(0.42, length) with a radius*1.05 shell and caps,
		 * a silhouette outline, and a tapered core of 15% of the radius.
		 */
		private static void renderDustCylinder(Vector3d direction, Vector3d cameraLocal, float length, float radius, float extend,
				MatrixStack stack, IVertexBuilder shell, IVertexBuilder core) {
			float alpha = 0.58F * extend;
			float cylinderLength = Math.max(0.42F, length);
			float start = 0.36F;
			drawCylinderSurfaceFresnel(stack, shell, direction, start, cylinderLength, radius * 1.05F, 64, cameraLocal, 235, 251, 255, alpha * 0.065F, alpha * 0.64F);
			drawDiskCapFresnel(stack, shell, direction, start, radius * 1.05F, true, 64, cameraLocal, 235, 251, 255, alpha * 0.060F, alpha * 0.42F);
			drawDiskCapFresnel(stack, shell, direction, cylinderLength, radius * 1.05F, false, 64, cameraLocal, 235, 251, 255, alpha * 0.060F, alpha * 0.42F);
			drawCylinderOutline(stack, core, direction, start, cylinderLength, radius * 1.05F, cameraLocal, 255, 255, 255, alpha * 0.42F);
			// The core starts 0.07 further in and ends at 98.8% of the length. For lengths under
			// about 0.46 its span falls below the 0.02 minimum and it is skipped.
			drawTaperedBeamCore(stack, core, direction, start + 0.07F, cylinderLength * 0.988F, radius * 0.15F, 32, 12, 255, 255, 255, alpha * 0.92F);
		}

		/**
		 * Draws the clash burst around the current origin: two soft shell orbs, one bright core
		 * orb and a set of camera-facing rays, all sized by growth and pulse.
		 */
		public static void renderDustClashVfx(int ageTicks, float partialTicks, boolean resolving, Vector3d cameraLocal, MatrixStack stack, IRenderTypeBuffer buffer) {
			float age = ageTicks + partialTicks;
			// The shell buffer is fetched and fully used before the core buffer is fetched below,
			// keeping the two batches apart.
			IVertexBuilder shell = buffer.getBuffer(DUST_SHELL_RENDER);
			// While resolving, growth starts at 4.25 and shrinks over 28 ticks, floored at 0.42,
			// so age 14 gives 2.125. Otherwise it grows linearly from 2.0 to 4.25 over 200 ticks,
			// so age 100 gives 3.125.
			float growth = resolving ? Math.max(0.42F, 4.25F * (1.0F - smoothstep(MathHelper.func_76131_a(age / 28.0F, 0.0F, 1.0F))))
					: 2.0F + MathHelper.func_76131_a(age / 200.0F, 0.0F, 1.0F) * 2.25F;
			// pulse ranges from 0.74 to 1.44: a rectified sine adds up to 0.46 and a faster sine
			// adds ±0.12.
			float pulse = 0.86F + 0.46F * Math.abs(MathHelper.func_76126_a(age * 0.82F)) + 0.12F * MathHelper.func_76126_a(age * 2.15F);
			float resolveBoost = resolving ? 1.0F : 1.0F;
			// At pulse 1 and growth 2, the three orbs have radii 3.4, 5.95 and 1.97.
			float orbRadius = (1.02F + pulse * 0.68F) * resolveBoost * growth;
			drawDustOrb(stack, shell, Vector3d.field_186680_a, orbRadius, 238, 252, 255, Math.min(0.42F, 0.22F * pulse));
			drawDustOrb(stack, shell, Vector3d.field_186680_a, orbRadius * 1.75F, 238, 252, 255, Math.min(0.18F, 0.08F * pulse));
			IVertexBuilder core = buffer.getBuffer(DUST_CORE_RENDER);
			drawDustOrb(stack, core, Vector3d.field_186680_a, orbRadius * 0.58F, 255, 255, 255, Math.min(0.98F, 0.82F * pulse));
			// Resolving clashes get 44 rays instead of 32.
			int rays = resolving ? 44 : 32;
			for (int i = 0; i < rays; i++) {
				// The fixed seed 7919 gives every clash the same ray layout, which only a slow yaw
				// drift with age moves.
				double yaw = random01(7919, i, 401.0D) * Math.PI * 2.0D + age * (0.016D + random01(7919, i, 409.0D) * 0.018D);
				double pitch = (random01(7919, i, 419.0D) - 0.5D) * Math.PI * 0.62D;
				Vector3d direction = new Vector3d(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
				double start = (0.78D + random01(7919, i, 431.0D) * 0.42D) * resolveBoost * growth;
				// Rays start just outside the orb and reach 3.55 to 5.7 times growth, or 5.2 to
				// 8.4 times while resolving.
				double end = ((resolving ? 5.20D : 3.55D) + random01(7919, i, 439.0D) * (resolving ? 3.20D : 2.15D)) * resolveBoost * growth;
				float width = 0.030F + (float) random01(7919, i, 443.0D) * 0.052F;
				float alpha = Math.min(0.72F, (resolving ? 0.58F : 0.42F) * (0.65F + (float) random01(7919, i, 449.0D) * 0.35F) * pulse);
				drawRibbon(stack, core, direction.func_186678_a(start), direction.func_186678_a(end), cameraLocal, width, 255, 255, 255, alpha);
			}
		}

		/**
		 * Draws motes that repeatedly spiral in from a wide ring around the axis to a tight knot
		 * at the centre. Each mote's place in its loop comes from age times its own speed, so the
		 * motion needs no stored state.
		 */
		private static void renderDustGatherParticles(Entity entity, Vector3d center, Vector3d axis, float age, float charge, float gatherRadius, float gatherLength,
				int count, MatrixStack stack, IVertexBuilder builder) {
			// Nothing is drawn when there is no charge, the radius is near zero or the count is
			// zero.
			if (charge <= 0.001F || gatherRadius <= 0.01F || count <= 0) {
				return;
			}
			Vector3d direction = safeNormalize(axis, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			float chargeEase = smoothstep(charge);
			// intensity saturates once charge reaches about 0.69, which is 1/1.45.
			float intensity = MathHelper.func_76131_a(charge * 1.45F, 0.0F, 1.0F);
			for (int i = 0; i < count; i++) {
				double seed = random01(entity.func_145782_y(), i, 191.0D);
				double speed = 0.030D + random01(entity.func_145782_y(), i, 197.0D) * 0.034D;
				double phase = age * speed + seed * 1.73D;
				// Only the fractional part of phase is kept, so each mote restarts its inward trip
				// every 1/speed ticks, which is about 16 to 33.
				phase -= Math.floor(phase);
				float pull = smoothstep((float) phase);
				double angle = random01(entity.func_145782_y(), i, 211.0D) * Math.PI * 2.0D + age * (0.045D + seed * 0.025D);
				// The ring radius moves from 1.10 to 2.65 times gatherRadius down to 0.04 to 0.18
				// times. The axial offset moves from up to ±0.775 down to ±0.09 times
				// gatherLength, both eased by pull.
				double startRing = gatherRadius * (1.10D + random01(entity.func_145782_y(), i, 223.0D) * 1.55D);
				double endRing = gatherRadius * (0.04D + random01(entity.func_145782_y(), i, 227.0D) * 0.14D);
				double ring = startRing + (endRing - startRing) * pull;
				double startAxial = (random01(entity.func_145782_y(), i, 229.0D) - 0.5D) * gatherLength * 1.55D;
				double endAxial = (random01(entity.func_145782_y(), i, 233.0D) - 0.5D) * gatherLength * 0.18D;
				double axial = startAxial + (endAxial - startAxial) * pull;
				Vector3d point = center.func_178787_e(direction.func_186678_a(axial)).func_178787_e(right.func_186678_a(Math.cos(angle) * ring))
						.func_178787_e(up.func_186678_a(Math.sin(angle) * ring));
				// Motes shrink only in the last 32% of their trip. At pull 0.84, endShrink is
				// smoothstep(0.5) = 0.5, so the size is multiplied by 1.32 and by 0.61.
				float endShrink = smoothstep(MathHelper.func_76131_a((pull - 0.68F) / 0.32F, 0.0F, 1.0F));
				float particleSize = (float) (0.026D + random01(entity.func_145782_y(), i, 239.0D) * 0.032D) * (1.0F + pull * 0.38F) * (1.0F - endShrink * 0.78F);
				float alpha = intensity * (0.16F + chargeEase * 0.44F) * (0.35F + pull * 0.65F) * (1.0F - endShrink * 0.35F);
				drawAxisCube(stack, builder, point, particleSize, 255, 255, 255, alpha);
			}
		}

		/**
		 * Draws a square prism along direction from a fixed 0.36 to length with half-width radius.
		 * It has four sides plus the far end at 70% alpha, and every face uses an upward normal.
		 */
		private static void drawBeamPrism(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float length, float radius, int r, int g, int b,
				float alpha) {
			if (alpha <= 0.003F || length <= 0.05F || radius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction).func_186678_a(radius);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(radius);
			Vector3d start = direction.func_186678_a(0.36D);
			Vector3d end = direction.func_186678_a(length);
			Vector3d s1 = start.func_178787_e(right).func_178787_e(up);
			Vector3d s2 = start.func_178787_e(right).func_178788_d(up);
			Vector3d s3 = start.func_178788_d(right).func_178788_d(up);
			Vector3d s4 = start.func_178788_d(right).func_178787_e(up);
			Vector3d e1 = end.func_178787_e(right).func_178787_e(up);
			Vector3d e2 = end.func_178787_e(right).func_178788_d(up);
			Vector3d e3 = end.func_178788_d(right).func_178788_d(up);
			Vector3d e4 = end.func_178788_d(right).func_178787_e(up);
			drawQuad(stack, builder, s1, s2, e2, e1, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			drawQuad(stack, builder, s2, s3, e3, e2, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			drawQuad(stack, builder, s3, s4, e4, e3, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			drawQuad(stack, builder, s4, s1, e1, e4, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			drawQuad(stack, builder, e1, e2, e3, e4, r, g, b, alpha * 0.70F, 0.0F, 1.0F, 0.0F);
		}

		/**
		 * Draws the side of a frustum with per-vertex Fresnel alpha, split into at least 8 quads
		 * around the axis. tipRadius may be larger than baseRadius, which gives a widening cone.
		 */
		private static void drawConeSurfaceFresnel(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance,
				float baseRadius, float tipRadius, int sides, Vector3d cameraLocal, int r, int g, int b, float baseAlpha, float edgeAlpha) {
			if ((baseAlpha <= 0.003F && edgeAlpha <= 0.003F) || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d startCenter = direction.func_186678_a(startDistance);
			Vector3d endCenter = direction.func_186678_a(endDistance);
			int steps = Math.max(8, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d startA = startCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * baseRadius))
						.func_178787_e(up.func_186678_a(Math.sin(angle) * baseRadius));
				Vector3d startB = startCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * baseRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * baseRadius));
				Vector3d endB = endCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * tipRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * tipRadius));
				Vector3d endA = endCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * tipRadius)).func_178787_e(up.func_186678_a(Math.sin(angle) * tipRadius));
				// Summing the four radial offsets gives a normal perpendicular to the axis through
				// the middle of the slice, leaving out the slope. If the offsets cancel, the axis
				// direction is used.
				Vector3d radial = startA.func_178788_d(startCenter).func_178787_e(startB.func_178788_d(startCenter)).func_178787_e(endA.func_178788_d(endCenter))
						.func_178787_e(endB.func_178788_d(endCenter));
				Vector3d normal = safeNormalize(radial, direction);
				drawQuadFresnel(stack, builder, startA, startB, endB, endA, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
			}
		}

		/**
		 * Draws a cylinder side of at least 12 quads with per-vertex Fresnel alpha. Each slice's
		 * normal is the bisector of its two edge directions.
		 */
		private static void drawCylinderSurfaceFresnel(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance,
				float radius, int sides, Vector3d cameraLocal, int r, int g, int b, float baseAlpha, float edgeAlpha) {
			if ((baseAlpha <= 0.003F && edgeAlpha <= 0.003F) || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d startCenter = direction.func_186678_a(startDistance);
			Vector3d endCenter = direction.func_186678_a(endDistance);
			int steps = Math.max(12, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d radialA = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				Vector3d radialB = right.func_186678_a(Math.cos(nextAngle)).func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
				Vector3d startA = startCenter.func_178787_e(radialA.func_186678_a(radius));
				Vector3d startB = startCenter.func_178787_e(radialB.func_186678_a(radius));
				Vector3d endB = endCenter.func_178787_e(radialB.func_186678_a(radius));
				Vector3d endA = endCenter.func_178787_e(radialA.func_186678_a(radius));
				Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
				drawQuadFresnel(stack, builder, startA, startB, endB, endA, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
			}
		}

		/**
		 * Draws a lathe-shaped core: stepCount rings along the axis whose radii follow
		 * taperedCoreProfile, bulging to maxRadius in the middle and pinching at both ends. Two
		 * small flat caps close it.
		 */
		private static void drawTaperedBeamCore(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance,
				float maxRadius, int sides, int segments, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || maxRadius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			// There are at least 3 length segments and 12 sides, so 32 sides and 12 segments give
			// 384 side quads.
			int stepCount = Math.max(3, segments);
			int sideCount = Math.max(12, sides);
			float length = endDistance - startDistance;
			Vector3d firstCenter = direction.func_186678_a(startDistance);
			Vector3d lastCenter = direction.func_186678_a(endDistance);
			// The profile is 0 at t = 0 and vanishingly small at t = 1, so for ordinary radii both
			// end radii sit at the 0.004 floor and the caps are tiny.
			float firstRadius = Math.max(0.004F, maxRadius * taperedCoreProfile(0.0F));
			float lastRadius = Math.max(0.004F, maxRadius * taperedCoreProfile(1.0F));
			for (int segment = 0; segment < stepCount; segment++) {
				float t0 = (float) segment / stepCount;
				float t1 = (float) (segment + 1) / stepCount;
				// Example with 12 segments: t = 0.25 gives sin(π/4)^0.42 ≈ 0.86, so that ring
				// already has 86% of maxRadius. t = 0.5 has the full radius.
				float radius0 = Math.max(0.004F, maxRadius * taperedCoreProfile(t0));
				float radius1 = Math.max(0.004F, maxRadius * taperedCoreProfile(t1));
				Vector3d center0 = direction.func_186678_a(startDistance + length * t0);
				Vector3d center1 = direction.func_186678_a(startDistance + length * t1);
				for (int i = 0; i < sideCount; i++) {
					double angle = Math.PI * 2.0D * i / sideCount;
					double nextAngle = Math.PI * 2.0D * (i + 1) / sideCount;
					Vector3d radialA = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
					Vector3d radialB = right.func_186678_a(Math.cos(nextAngle)).func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
					Vector3d p1 = center0.func_178787_e(radialA.func_186678_a(radius0));
					Vector3d p2 = center0.func_178787_e(radialB.func_186678_a(radius0));
					Vector3d p3 = center1.func_178787_e(radialB.func_186678_a(radius1));
					Vector3d p4 = center1.func_178787_e(radialA.func_186678_a(radius1));
					Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
					drawQuad(stack, builder, p1, p2, p3, p4, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				}
			}
			drawFlatDiskCap(stack, builder, direction, firstCenter, firstRadius, true, sideCount, r, g, b, alpha * 0.82F);
			drawFlatDiskCap(stack, builder, direction, lastCenter, lastRadius, false, sideCount, r, g, b, alpha * 0.82F);
		}

		/**
		 * Draws a UV sphere of 8 latitude bands by 16 longitude slices, which is 128 quads. Quads
		 * touching a pole have two coinciding corners and come out as triangles.
		 */
		private static void drawDustOrb(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || radius <= 0.01F) {
				return;
			}
			int rings = 8;
			int sides = 16;
			for (int ring = 0; ring < rings; ring++) {
				double theta0 = -Math.PI * 0.5D + Math.PI * ring / rings;
				double theta1 = -Math.PI * 0.5D + Math.PI * (ring + 1) / rings;
				for (int side = 0; side < sides; side++) {
					double phi0 = Math.PI * 2.0D * side / sides;
					double phi1 = Math.PI * 2.0D * (side + 1) / sides;
					Vector3d p1 = spherePoint(center, radius, theta0, phi0);
					Vector3d p2 = spherePoint(center, radius, theta0, phi1);
					Vector3d p3 = spherePoint(center, radius, theta1, phi1);
					Vector3d p4 = spherePoint(center, radius, theta1, phi0);
					// The normal is the average of the four corners minus the centre, so it points
					// outward through the middle of the patch.
					Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4).func_186678_a(0.25D).func_178788_d(center),
							new Vector3d(0.0D, 1.0D, 0.0D));
					drawQuad(stack, builder, p1, p2, p3, p4, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				}
			}
		}

		/**
		 * theta is latitude from -π/2 at the bottom to π/2 at the top, and phi is longitude around
		 * the y axis.
		 */
		private static Vector3d spherePoint(Vector3d center, float radius, double theta, double phi) {
			double cosTheta = Math.cos(theta);
			return center.func_72441_c(Math.cos(phi) * cosTheta * radius, Math.sin(theta) * radius, Math.sin(phi) * cosTheta * radius);
		}

		/**
		 * Draws a flat disk as a fan of triangles, each sent as a quad whose fourth corner repeats
		 * the centre. The start cap reverses winding and flips the normal to -direction, so both
		 * caps face away from the body.
		 */
		private static void drawDiskCapFresnel(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float distance, float radius, boolean startCap,
				int sides, Vector3d cameraLocal, int r, int g, int b, float baseAlpha, float edgeAlpha) {
			// The radius cutoff of 0.001 is below the surfaces' 0.01, so a drill tip cap of radius
			// 0.006 still draws.
			if (radius <= 0.001F || (baseAlpha <= 0.003F && edgeAlpha <= 0.003F)) {
				return;
			}
			Vector3d center = direction.func_186678_a(distance);
			Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			int steps = Math.max(12, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d p1 = center;
				Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius)).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d p3 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
				if (startCap) {
					drawQuadFresnel(stack, builder, p1, p3, p2, p1, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
				} else {
					drawQuadFresnel(stack, builder, p1, p2, p3, p1, r, g, b, baseAlpha, edgeAlpha, normal, cameraLocal);
				}
			}
		}

		/**
		 * Builds the same fan as drawDiskCapFresnel, but at an explicit centre and with one alpha
		 * for every vertex.
		 */
		private static void drawFlatDiskCap(MatrixStack stack, IVertexBuilder builder, Vector3d direction, Vector3d center, float radius, boolean startCap,
				int sides, int r, int g, int b, float alpha) {
			if (radius <= 0.001F || alpha <= 0.003F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
			int steps = Math.max(12, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius)).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d p3 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
				if (startCap) {
					drawQuad(stack, builder, center, p3, p2, center, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				} else {
					drawQuad(stack, builder, center, p2, p3, center, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				}
			}
		}

		/**
		 * Draws the outline as the viewer sees it: two ribbons along the silhouette edges plus a
		 * ring at each end, with the far ring slightly fainter.
		 */
		private static void drawCylinderOutline(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance,
				float radius, Vector3d cameraLocal, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
				return;
			}
			// The silhouette direction is taken once, at the midpoint, so both edge ribbons are
			// straight.
			Vector3d radial = silhouetteRadial(direction, cameraLocal, direction.func_186678_a((startDistance + endDistance) * 0.5F));
			// Example: radius 2 gives a ribbon width of 0.036. Very small and very large radii
			// clamp to 0.018 and 0.055.
			float width = MathHelper.func_76131_a(radius * 0.018F, 0.018F, 0.055F);
			for (int side = -1; side <= 1; side += 2) {
				Vector3d offset = radial.func_186678_a(radius * side);
				drawRibbon(stack, builder, direction.func_186678_a(startDistance).func_178787_e(offset), direction.func_186678_a(endDistance).func_178787_e(offset),
						cameraLocal, width, r, g, b, alpha);
			}
			drawOutlineRing(stack, builder, direction, startDistance, radius, 64, cameraLocal, r, g, b, alpha * 0.42F);
			drawOutlineRing(stack, builder, direction, endDistance, radius, 64, cameraLocal, r, g, b, alpha * 0.36F);
		}

		/**
		 * Draws two silhouette ribbons from the base edge to the tip edge and a single ring at the
		 * base.
		 */
		private static void drawConeOutline(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance, float baseRadius,
				float tipRadius, Vector3d cameraLocal, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
				return;
			}
			Vector3d radial = silhouetteRadial(direction, cameraLocal, direction.func_186678_a((startDistance + endDistance) * 0.5F));
			float width = MathHelper.func_76131_a(Math.max(baseRadius, tipRadius) * 0.016F, 0.016F, 0.055F);
			for (int side = -1; side <= 1; side += 2) {
				Vector3d start = direction.func_186678_a(startDistance).func_178787_e(radial.func_186678_a(baseRadius * side));
				Vector3d end = direction.func_186678_a(endDistance).func_178787_e(radial.func_186678_a(tipRadius * side));
				drawRibbon(stack, builder, start, end, cameraLocal, width, r, g, b, alpha);
			}
			drawOutlineRing(stack, builder, direction, startDistance, baseRadius, 64, cameraLocal, r, g, b, alpha * 0.48F);
		}

		/**
		 * Draws a circle of at least 16 camera-facing ribbon segments. The width is 1.2% of the
		 * radius, clamped to 0.012 to 0.040.
		 */
		private static void drawOutlineRing(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float distance, float radius, int sides,
				Vector3d cameraLocal, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || radius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d center = direction.func_186678_a(distance);
			float width = MathHelper.func_76131_a(radius * 0.012F, 0.012F, 0.040F);
			int steps = Math.max(16, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d p1 = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius)).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d p2 = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
				drawRibbon(stack, builder, p1, p2, cameraLocal, width, r, g, b, alpha);
			}
		}

		/**
		 * Draws a camera-facing strip from start to end. The sideways offset is perpendicular to
		 * both the line and the view, so the camera always sees the full width, and the quad spans
		 * twice halfWidth.
		 */
		private static void drawRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, Vector3d cameraLocal, float halfWidth, int r, int g,
				int b, float alpha) {
			Vector3d line = end.func_178788_d(start);
			// Zero-length lines are skipped because their sideways direction would be undefined.
			if (alpha <= 0.003F || halfWidth <= 0.001F || line.func_189985_c() < 0.000001D) {
				return;
			}
			Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
			// The view runs from the ribbon's midpoint to the camera, and one direction serves the
			// whole strip.
			Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(halfWidth);
			Vector3d normal = safeNormalize(view, new Vector3d(0.0D, 1.0D, 0.0D));
			drawQuad(stack, builder, start.func_178788_d(side), end.func_178788_d(side), end.func_178787_e(side), start.func_178787_e(side), r, g, b, alpha,
					(float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
		}

		/**
		 * Projects the view vector onto the plane across the axis and turns it 90 degrees about
		 * the axis, which gives the sideways direction where the visible edge of the surface lies.
		 * With the camera on the axis there is no such edge, and safeRight is returned.
		 */
		private static Vector3d silhouetteRadial(Vector3d direction, Vector3d cameraLocal, Vector3d center) {
			Vector3d axis = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d view = cameraLocal.func_178788_d(center);
			Vector3d projected = view.func_178788_d(axis.func_186678_a(view.func_72430_b(axis)));
			if (projected.func_189985_c() < 0.000001D) {
				return safeRight(axis);
			}
			return safeNormalize(axis.func_72431_c(projected), safeRight(axis));
		}

		/**
		 * Draws a frustum side like drawConeSurfaceFresnel but with one alpha. Its normal points
		 * from the far centre to the base corner, so it leans with the slope.
		 */
		private static void drawConeSurface(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance, float baseRadius,
				float tipRadius, int sides, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || baseRadius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d startCenter = direction.func_186678_a(startDistance);
			Vector3d endCenter = direction.func_186678_a(endDistance);
			int steps = Math.max(8, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d startA = startCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * baseRadius))
						.func_178787_e(up.func_186678_a(Math.sin(angle) * baseRadius));
				Vector3d startB = startCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * baseRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * baseRadius));
				Vector3d endB = endCenter.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * tipRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * tipRadius));
				Vector3d endA = endCenter.func_178787_e(right.func_186678_a(Math.cos(angle) * tipRadius)).func_178787_e(up.func_186678_a(Math.sin(angle) * tipRadius));
				Vector3d normal = safeNormalize(startA.func_178788_d(endCenter), direction);
				drawQuad(stack, builder, startA, startB, endB, endA, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
			}
		}

		/**
		 * Draws a flat ring between innerRadius and outerRadius. An inner radius at or below 0.01
		 * is rejected, so it never draws a full disk.
		 */
		private static void drawConeRing(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float distance, float innerRadius, float outerRadius, int sides,
				int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || outerRadius <= innerRadius || innerRadius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d center = direction.func_186678_a(distance);
			int steps = Math.max(8, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d outerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * outerRadius)).func_178787_e(up.func_186678_a(Math.sin(angle) * outerRadius));
				Vector3d outerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * outerRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * outerRadius));
				Vector3d innerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * innerRadius))
						.func_178787_e(up.func_186678_a(Math.sin(nextAngle) * innerRadius));
				Vector3d innerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * innerRadius)).func_178787_e(up.func_186678_a(Math.sin(angle) * innerRadius));
				drawQuad(stack, builder, outerA, outerB, innerB, innerA, r, g, b, alpha, (float) direction.field_72450_a, (float) direction.field_72448_b,
						(float) direction.field_72449_c);
			}
		}

		/**
		 * Draws a cylinder side with one alpha. u runs from 0 to 1 once around and v flips from 1
		 * to 0 along the length, so a texture wraps the tube exactly once.
		 */
		private static void drawCylinderSurface(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float startDistance, float endDistance, float radius,
				int sides, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || endDistance <= startDistance + 0.02F || radius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d startCenter = direction.func_186678_a(startDistance);
			Vector3d endCenter = direction.func_186678_a(endDistance);
			int steps = Math.max(12, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d radialA = right.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				Vector3d radialB = right.func_186678_a(Math.cos(nextAngle)).func_178787_e(up.func_186678_a(Math.sin(nextAngle)));
				Vector3d startA = startCenter.func_178787_e(radialA.func_186678_a(radius));
				Vector3d startB = startCenter.func_178787_e(radialB.func_186678_a(radius));
				Vector3d endB = endCenter.func_178787_e(radialB.func_186678_a(radius));
				Vector3d endA = endCenter.func_178787_e(radialA.func_186678_a(radius));
				Vector3d normal = safeNormalize(radialA.func_178787_e(radialB), direction);
				drawQuadUv(stack, builder, startA, startB, endB, endA, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c,
						i / (float) steps, (i + 1) / (float) steps, 1.0F, 0.0F);
			}
		}

		/**
		 * Draws a fan-disk cap at the given distance, with winding and normal chosen by startCap
		 * as in drawFlatDiskCap.
		 */
		private static void drawCylinderCap(MatrixStack stack, IVertexBuilder builder, Vector3d direction, float distance, float radius, boolean startCap, int sides,
				int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || radius <= 0.01F) {
				return;
			}
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d center = direction.func_186678_a(distance);
			Vector3d normal = startCap ? direction.func_186678_a(-1.0D) : direction;
			int steps = Math.max(12, sides);
			for (int i = 0; i < steps; i++) {
				double angle = Math.PI * 2.0D * i / steps;
				double nextAngle = Math.PI * 2.0D * (i + 1) / steps;
				Vector3d outerA = center.func_178787_e(right.func_186678_a(Math.cos(angle) * radius)).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d outerB = center.func_178787_e(right.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(up.func_186678_a(Math.sin(nextAngle) * radius));
				if (startCap) {
					drawQuad(stack, builder, center, outerB, outerA, center, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				} else {
					drawQuad(stack, builder, center, outerA, outerB, center, r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
				}
			}
		}

		/**
		 * Draws three squares through the centre, on the world XY, YZ and XZ planes, at 100%, 82%
		 * and 54% alpha. They do not turn toward the camera, so a puff shows some area from any
		 * side.
		 */
		private static void drawCrossPuff(MatrixStack stack, IVertexBuilder builder, Vector3d center, float size, int r, int g, int b, float alpha) {
			if (alpha <= 0.003F || size <= 0.01F) {
				return;
			}
			double s = size;
			drawQuad(stack, builder, center.func_72441_c(-s, -s, 0.0D), center.func_72441_c(s, -s, 0.0D), center.func_72441_c(s, s, 0.0D), center.func_72441_c(-s, s, 0.0D), r,
					g, b, alpha, 0.0F, 0.0F, 1.0F);
			drawQuad(stack, builder, center.func_72441_c(0.0D, -s, -s), center.func_72441_c(0.0D, -s, s), center.func_72441_c(0.0D, s, s), center.func_72441_c(0.0D, s, -s), r,
					g, b, alpha * 0.82F, 1.0F, 0.0F, 0.0F);
			drawQuad(stack, builder, center.func_72441_c(-s, 0.0D, -s), center.func_72441_c(s, 0.0D, -s), center.func_72441_c(s, 0.0D, s), center.func_72441_c(-s, 0.0D, s), r, g,
					b, alpha * 0.54F, 0.0F, 1.0F, 0.0F);
		}

		/**
		 * Draws a square of half-size size facing the camera. The facing is worked out in world
		 * space from the entity position plus the offset, but the corners are sent relative to the
		 * entity, which relies on the pose already being at the entity.
		 */
		private static void drawBillboardPuff(MatrixStack stack, IVertexBuilder builder, Entity entity, Vector3d center, float size, int r, int g, int b,
				float alpha) {
			if (alpha <= 0.003F || size <= 0.01F) {
				return;
			}
			Vector3d worldCenter = entity.func_213303_ch().func_178787_e(center);
			Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
			Vector3d normal = safeNormalize(camera.func_178788_d(worldCenter), new Vector3d(0.0D, 0.0D, 1.0D));
			// When the view is within about 15 degrees of vertical, world up is nearly parallel to
			// it, so the X axis serves as the reference instead.
			Vector3d upBasis = Math.abs(normal.field_72448_b) > 0.965D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d right = safeNormalize(upBasis.func_72431_c(normal), new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(size);
			Vector3d up = safeNormalize(normal.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(size);
			drawQuad(stack, builder, center.func_178788_d(right).func_178788_d(up), center.func_178787_e(right).func_178788_d(up), center.func_178787_e(right).func_178787_e(up),
					center.func_178788_d(right).func_178787_e(up), r, g, b, alpha, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c);
		}

		private static void drawAxisCube(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfSize, int r, int g, int b, float alpha) {
			drawAxisBox(stack, builder, center, halfSize, halfSize, halfSize, r, g, b, alpha);
		}

		private static void drawAxisCubeOutline(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfSize, int r, int g, int b, float alpha) {
			drawAxisCubeEdgeGlow(stack, builder, center, halfSize, r, g, b, alpha);
		}

		/**
		 * Uses the same six faces as drawAxisBox, but each vertex gets alpha from fresnelAlpha, so
		 * faces seen edge-on glow more than faces seen head-on.
		 */
		private static void drawAxisCubeFresnel(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfSize, Vector3d cameraLocal, int r, int g, int b,
				float baseAlpha, float edgeAlpha) {
			if (halfSize <= 0.01F || (baseAlpha <= 0.003F && edgeAlpha <= 0.003F)) {
				return;
			}
			double s = halfSize;
			Vector3d nnn = center.func_72441_c(-s, -s, -s);
			Vector3d nnp = center.func_72441_c(-s, -s, s);
			Vector3d npn = center.func_72441_c(-s, s, -s);
			Vector3d npp = center.func_72441_c(-s, s, s);
			Vector3d pnn = center.func_72441_c(s, -s, -s);
			Vector3d pnp = center.func_72441_c(s, -s, s);
			Vector3d ppn = center.func_72441_c(s, s, -s);
			Vector3d ppp = center.func_72441_c(s, s, s);
			drawQuadFresnel(stack, builder, nnp, pnp, ppp, npp, r, g, b, baseAlpha, edgeAlpha, new Vector3d(0.0D, 0.0D, 1.0D), cameraLocal);
			drawQuadFresnel(stack, builder, pnn, nnn, npn, ppn, r, g, b, baseAlpha, edgeAlpha, new Vector3d(0.0D, 0.0D, -1.0D), cameraLocal);
			drawQuadFresnel(stack, builder, nnn, nnp, npp, npn, r, g, b, baseAlpha, edgeAlpha, new Vector3d(-1.0D, 0.0D, 0.0D), cameraLocal);
			drawQuadFresnel(stack, builder, pnp, pnn, ppn, ppp, r, g, b, baseAlpha, edgeAlpha, new Vector3d(1.0D, 0.0D, 0.0D), cameraLocal);
			drawQuadFresnel(stack, builder, npn, npp, ppp, ppn, r, g, b, baseAlpha, edgeAlpha, new Vector3d(0.0D, 1.0D, 0.0D), cameraLocal);
			drawQuadFresnel(stack, builder, nnn, pnn, pnp, nnp, r, g, b, baseAlpha, edgeAlpha, new Vector3d(0.0D, -1.0D, 0.0D), cameraLocal);
		}

		/**
		 * Outlines a cube with 12 thin boxes, four along each axis, centred on the edges so each
		 * straddles its edge. The thickness is 0.6% of halfSize clamped to 0.006 to 0.032, so
		 * halfSize 1 gives 0.006.
		 */
		private static void drawAxisCubeEdgeGlow(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfSize, int r, int g, int b, float alpha) {
			if (halfSize <= 0.01F || alpha <= 0.003F) {
				return;
			}
			float edge = MathHelper.func_76131_a(halfSize * 0.006F, 0.006F, 0.032F);
			for (int sy = -1; sy <= 1; sy += 2) {
				for (int sz = -1; sz <= 1; sz += 2) {
					drawAxisBox(stack, builder, center.func_72441_c(0.0D, sy * (double) halfSize, sz * (double) halfSize), halfSize, edge, edge, r, g, b, alpha);
				}
			}
			for (int sx = -1; sx <= 1; sx += 2) {
				for (int sz = -1; sz <= 1; sz += 2) {
					drawAxisBox(stack, builder, center.func_72441_c(sx * (double) halfSize, 0.0D, sz * (double) halfSize), edge, halfSize, edge, r, g, b, alpha);
				}
			}
			for (int sx = -1; sx <= 1; sx += 2) {
				for (int sy = -1; sy <= 1; sy += 2) {
					drawAxisBox(stack, builder, center.func_72441_c(sx * (double) halfSize, sy * (double) halfSize, 0.0D), edge, edge, halfSize, r, g, b, alpha);
				}
			}
		}

		/**
		 * Draws six faces, each with its outward axis normal. A half extent at or below 0.001 on
		 * any axis skips the box.
		 */
		private static void drawAxisBox(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfX, float halfY, float halfZ, int r, int g, int b,
				float alpha) {
			if (halfX <= 0.001F || halfY <= 0.001F || halfZ <= 0.001F || alpha <= 0.003F) {
				return;
			}
			double x = halfX;
			double y = halfY;
			double z = halfZ;
			Vector3d nnn = center.func_72441_c(-x, -y, -z);
			Vector3d nnp = center.func_72441_c(-x, -y, z);
			Vector3d npn = center.func_72441_c(-x, y, -z);
			Vector3d npp = center.func_72441_c(-x, y, z);
			Vector3d pnn = center.func_72441_c(x, -y, -z);
			Vector3d pnp = center.func_72441_c(x, -y, z);
			Vector3d ppn = center.func_72441_c(x, y, -z);
			Vector3d ppp = center.func_72441_c(x, y, z);
			drawQuad(stack, builder, nnp, pnp, ppp, npp, r, g, b, alpha, 0.0F, 0.0F, 1.0F);
			drawQuad(stack, builder, pnn, nnn, npn, ppn, r, g, b, alpha, 0.0F, 0.0F, -1.0F);
			drawQuad(stack, builder, nnn, nnp, npp, npn, r, g, b, alpha, -1.0F, 0.0F, 0.0F);
			drawQuad(stack, builder, pnp, pnn, ppn, ppp, r, g, b, alpha, 1.0F, 0.0F, 0.0F);
			drawQuad(stack, builder, npn, npp, ppp, ppn, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			drawQuad(stack, builder, nnn, pnn, pnp, nnp, r, g, b, alpha, 0.0F, -1.0F, 0.0F);
		}

		/**
		 * Maps the full texture once: p1 gets (0,1), p2 (1,1), p3 (1,0) and p4 (0,0).
		 */
		private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b, float alpha,
				float normalX, float normalY, float normalZ) {
			drawQuadUv(stack, builder, p1, p2, p3, p4, r, g, b, alpha, normalX, normalY, normalZ, 0.0F, 1.0F, 1.0F, 0.0F);
		}

		/**
		 * The normal is normalized once and shared by all corners. Only alpha varies per corner,
		 * and interpolation between the corners blends it across the quad.
		 */
		private static void drawQuadFresnel(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b,
				float baseAlpha, float edgeAlpha, Vector3d normalVector, Vector3d cameraLocal) {
			net.minecraft.util.math.vector.Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			net.minecraft.util.math.vector.Matrix3f normal = stack.func_227866_c_().func_227872_b_();
			Vector3d normalDirection = safeNormalize(normalVector, new Vector3d(0.0D, 1.0D, 0.0D));
			float nx = (float) normalDirection.field_72450_a;
			float ny = (float) normalDirection.field_72448_b;
			float nz = (float) normalDirection.field_72449_c;
			vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, fresnelAlpha(p1, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
			vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, fresnelAlpha(p2, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
			vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, fresnelAlpha(p3, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
			vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, fresnelAlpha(p4, normalDirection, cameraLocal, baseAlpha, edgeAlpha), nx, ny, nz);
		}

		/**
		 * Reads the current pose and normal matrices once and sends the four corners in order,
		 * with p1 to p4 getting (u0,v0), (u1,v0), (u1,v1) and (u0,v1).
		 */
		private static void drawQuadUv(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b,
				float alpha, float normalX, float normalY, float normalZ, float u0, float u1, float v0, float v1) {
			net.minecraft.util.math.vector.Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			net.minecraft.util.math.vector.Matrix3f normal = stack.func_227866_c_().func_227872_b_();
			vertex(builder, matrix, normal, p1, u0, v0, r, g, b, alpha, normalX, normalY, normalZ);
			vertex(builder, matrix, normal, p2, u1, v0, r, g, b, alpha, normalX, normalY, normalZ);
			vertex(builder, matrix, normal, p3, u1, v1, r, g, b, alpha, normalX, normalY, normalZ);
			vertex(builder, matrix, normal, p4, u0, v1, r, g, b, alpha, normalX, normalY, normalZ);
		}

		/**
		 * Alpha 0..1 becomes 0..255 by truncation and clamping, so 0.5 gives 127 and anything
		 * above 1 gives 255. Every vertex also gets the default overlay and FULL_LIGHT.
		 */
		private static void vertex(IVertexBuilder builder, net.minecraft.util.math.vector.Matrix4f matrix, net.minecraft.util.math.vector.Matrix3f normal, Vector3d point,
				float u, float v, int r, int g, int b, float alpha, float normalX, float normalY, float normalZ) {
			builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c).func_225586_a_(r, g, b, MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255))
					.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
		}

		/**
		 * alpha = base + edge*(1 - |n·v|)^2.35, clamped to 0..1. A face seen head-on gets base
		 * alone, and at |n·v| = 0.5 the edge weight is about 0.196. The absolute value makes back
		 * faces behave like front faces.
		 */
		private static float fresnelAlpha(Vector3d point, Vector3d normal, Vector3d cameraLocal, float baseAlpha, float edgeAlpha) {
			Vector3d view = safeNormalize(cameraLocal.func_178788_d(point), normal);
			float facing = MathHelper.func_76131_a((float) Math.abs(normal.func_72430_b(view)), 0.0F, 1.0F);
			float edge = (float) Math.pow(1.0F - facing, 2.35D);
			return MathHelper.func_76131_a(baseAlpha + edgeAlpha * edge, 0.0F, 1.0F);
		}

		/**
		 * Gives the camera position relative to the entity, in world axes. Since geometry is built
		 * around the entity, this is where the camera sits as seen from the geometry's origin.
		 */
		private static Vector3d getCameraLocal(Entity entity) {
			Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
			return camera.func_178788_d(entity.func_213303_ch());
		}

		/**
		 * Returns a horizontal unit vector perpendicular to direction: (x, y, z) becomes (-z, 0,
		 * x), so (0, 0, 1) gives (-1, 0, 0). A vertical direction has no horizontal part and gets
		 * (1, 0, 0).
		 */
		private static Vector3d safeRight(Vector3d direction) {
			Vector3d right = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
			if (right.func_189985_c() < 0.000001D) {
				right = new Vector3d(1.0D, 0.0D, 0.0D);
			}
			return right.func_72432_b();
		}

		/**
		 * Returns the unit vector of the input, or of fallback when the input is null or its
		 * squared length is below 1e-6. If fallback is unusable too, the result is +Z.
		 */
		private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
			if (vector == null || vector.func_189985_c() < 0.000001D) {
				if (fallback == null || fallback.func_189985_c() < 0.000001D) {
					return new Vector3d(0.0D, 0.0D, 1.0D);
				}
				return fallback.func_72432_b();
			}
			return vector.func_72432_b();
		}

		/**
		 * Returns a value in [0, 1) from a sine hash of seed, index and salt. The same inputs give
		 * the same value every frame, which keeps particle layouts steady, and different salts
		 * give unrelated values for one particle.
		 */
		private static double random01(int seed, int index, double salt) {
			double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
			return value - Math.floor(value);
		}

		/**
		 * Computes 3p² - 2p³ without clamping the input: 0.25 gives 0.15625, 0.5 gives 0.5 and 1
		 * gives 1.
		 */
		private static float smoothstep(float progress) {
			return progress * progress * (3.0F - 2.0F * progress);
		}

		/**
		 * Raises a clamped half-sine to 0.42, which flattens its top so the core stays close to
		 * full thickness for most of its length.
		 */
		private static float taperedCoreProfile(float progress) {
			float shaped = MathHelper.func_76131_a((float) Math.sin(Math.PI * MathHelper.func_76131_a(progress, 0.0F, 1.0F)), 0.0F, 1.0F);
			return (float) Math.pow(shaped, 0.42D);
		}

		/**
		 * Scales from 0.40 to 1.0 with easing. Age 4.25 with fullSizeTicks 8.5 gives 0.40 +
		 * 0.5*0.60 = 0.70.
		 */
		private static float mistScaleGrowth(float age, float fullSizeTicks) {
			float progress = smoothstep(MathHelper.func_76131_a(age / fullSizeTicks, 0.0F, 1.0F));
			return 0.40F + progress * 0.60F;
		}

		/**
		 * The frame advances by one about every 3 units of age and is offset per puff by
		 * index*1.19 and by the id's low three bits. Example: age 10, index 2 and id 13 give 3.4 +
		 * 2.38 + 5 = 10.78, floor 10, mod 8 = 2. floorMod keeps negative sums inside 0..7.
		 */
		private static int boilSmokeFrame(Entity entity, float age, int index) {
			int frame = MathHelper.func_76141_d(age * 0.34F + index * 1.19F + (entity.func_145782_y() & 7));
			return Math.floorMod(frame, BOIL_SMOKE_FRAME_COUNT);
		}
	}

	/**
	 * Builds the frame paths with 1-based numbering, from boil_vacuum_smoke_1 to
	 * boil_vacuum_smoke_8.
	 */
	private static ResourceLocation[] createBoilSmokeTextures() {
		ResourceLocation[] textures = new ResourceLocation[BOIL_SMOKE_FRAME_COUNT];
		for (int i = 0; i < BOIL_SMOKE_FRAME_COUNT; i++) {
			textures[i] = new ResourceLocation("iceeramen", "textures/particle/boil_vacuum_smoke_" + (i + 1) + ".png");
		}
		return textures;
	}

	/**
	 * Builds one translucent render type per frame, each with its own name and frame texture.
	 */
	private static RenderType[] createBoilSmokeRenders() {
		RenderType[] renders = new RenderType[BOIL_SMOKE_FRAME_COUNT];
		for (int i = 0; i < BOIL_SMOKE_FRAME_COUNT; i++) {
			renders[i] = KgRenderTypes.translucent("iceeramen_kg_boil_vacuum_smoke_" + (i + 1), BOIL_SMOKE_TEXTURES[i], true);
		}
		return renders;
	}

	/**
	 * Subclassing RenderType gives access to its protected factory and state fields. Only the
	 * static factories below are used to produce render types.
	 */
	private static class KgRenderTypes extends RenderType {
		/**
		 * Adds the source colour scaled by its alpha to what lies behind, so overlapping core
		 * pieces brighten each other.
		 */
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_kg_additive_transparency",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});
		/**
		 * Applies an ordinary alpha blend to colour, while the alpha channel uses ONE and
		 * ONE_MINUS_SRC_ALPHA. Both states switch blending off and restore the default blend
		 * function when cleared.
		 */
		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_kg_translucent_transparency",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private KgRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return additive(name, texture, sorting, false);
		}

		/**
		 * The additive and translucent factories differ only in their transparency state. cull
		 * picks between field_228534_z_ and field_228491_A_, and the three-argument overloads pass
		 * false.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting, boolean cull) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE_TRANSPARENCY)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(cull ? field_228534_z_ : field_228491_A_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
			return translucent(name, texture, sorting, false);
		}

		private static RenderType translucent(String name, ResourceLocation texture, boolean sorting, boolean cull) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT_TRANSPARENCY)
							.func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(cull ? field_228534_z_ : field_228491_A_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
