/*
 * Draws the two C4 Karura entity types on the client. The clone renderer samples one animated geo
 * model, picking the walk or inflate clip and a playback time from the entity's age and inflate
 * start tick, then draws the model and, once inflating, up to two crack overlays from the same
 * sampled pose. The haze renderer builds camera-facing quads from a per-entity seed, so the same
 * motes reappear every frame. It draws a drifting cloud and a ring over a fixed radius, then
 * specks around each entity listed in the haze's client stack pairs. All of its quads go into one
 * speck layer and share one camera orientation, computed once per frame.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4CloneEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4Entities;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4HazeEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC4Rules;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renderers for the C4 Karura entities. The clone plays the walk clip while unprimed and the
 * inflate clip, with crack overlays, once inflation has started. The haze draws camera-facing
 * motes over the blast area and around affected entities. Geo asset failures are reported to
 * the geo runtime instead of crashing the renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class ExplosionC4Renderer
{
	private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/deidara_c4_karura.png");
	private static final ResourceLocation CRACKS_ONE = new ResourceLocation("iceeramen", "textures/entities/deidara_c4_karura_cracks_1.png");
	private static final ResourceLocation CRACKS_TWO = new ResourceLocation("iceeramen", "textures/entities/deidara_c4_karura_cracks_2.png");
	private static final ResourceLocation SPECK = new ResourceLocation("iceeramen", "textures/entities/explosion_c4_speck.png");

	private static final GeoModelAsset ASSET = GeoModelAsset.animatedModel(new ResourceLocation("iceeramen", "geo/deidara_c4_karura.geo.json"),
			"geometry.deidara_c4_karura", new ResourceLocation("iceeramen", "animations/deidara_c4_karura.animation.json"));
	private static final String WALK = "animation.deidara_c4_karura.walk";
	private static final String INFLATE = "animation.deidara_c4_karura.inflate";
	/**
	 * Packed lightmap value used for the crack overlays, so their brightness does not follow the
	 * world light at the clone's position.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final int HAZE_MOTES = 90;
	private static final int EDGE_MOTES = 72;

	private ExplosionC4Renderer()
	{
	}

	public static final class ModelRegisterHandler
	{
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event)
		{
			// Registered on the model registry event, so both renderers exist before any of these
			// entities is drawn.
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC4Entities.CLONE, manager -> new CloneRenderer(manager));
			RenderingRegistry.registerEntityRenderingHandler(ExplosionC4Entities.HAZE, manager -> new HazeRenderer(manager));
		}
	}

	private static final class CloneRenderer extends EntityRenderer<ExplosionC4CloneEntity>
	{
		private CloneRenderer(EntityRendererManager manager)
		{
			super(manager);
			// A shadow size of zero turns off the ground shadow under the clone.
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(ExplosionC4CloneEntity entity, float entityYaw, float partialTicks, MatrixStack matrices,
				IRenderTypeBuffer buffers, int light)
		{
			float age = entity.getAge(partialTicks);
			int inflateStart = entity.getInflateStart();

			// One model, two timelines: walk while unprimed (starting after the first ten
			// ticks), inflate once inflation has started.
			String clip;
			double seconds;
			if (inflateStart < 0)
			{
				clip = WALK;
				// The walk clock starts ten ticks after spawn, so the clip holds its first pose
				// until then; age 30 gives (30 - 10) / 20 = 1.0 second.
				seconds = Math.max(0.0, age - 10.0f) / 20.0;
			}
			else
			{
				clip = INFLATE;
				// The time is counted from the inflate start tick and capped at 84 ticks; with
				// inflateStart 40, age 100 gives 60 / 20 = 3.0 seconds, and any later age stops at
				// 4.2 seconds.
				seconds = Math.min(84.0, Math.max(0.0, age - inflateStart)) / 20.0;
			}
			// The clone grows with riseProgress but never below 0.05 of full size, so the smallest
			// scale is 0.15 and full size is 3.0.
			float scale = 3.0f * Math.max(0.05f, ExplosionC4Rules.riseProgress(age));

			float yaw = MathHelper.func_219805_h(partialTicks, entity.field_70126_B, entity.field_70177_z);
			// Pushed before the try, and popped in the finally, so a failed sample or render still
			// leaves the matrix stack balanced for the rest of the frame.
			matrices.func_227860_a_();
			try
			{
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
			// Negative Y and Z mirror the model into the world's axes; because of the flipped Y,
			// the following translate of -1.5 raises the model by 1.5 * scale blocks, for example
			// 4.5 at full size.
			matrices.func_227862_a_(scale, -scale, -scale);
			matrices.func_227861_a_(0.0, -1.5, 0.0);
			// One sampled pose is reused for the base pass and both crack passes, so the overlays
			// line up exactly with the body.
			GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(ASSET, GeoAnimationPlayback.clip(clip, seconds), GeoRenderOptions.defaults());
			snapshot.render(matrices, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light, OverlayTexture.field_229196_a_,
					1f, 1f, 1f, 1f);
			// Cracks only exist on the inflate timeline, and each layer is skipped while its
			// alpha, derived from the clip time, is zero.
			if (inflateStart >= 0)
			{
				float first = ExplosionC4Rules.crackAlpha(1, seconds);
				float second = ExplosionC4Rules.crackAlpha(2, seconds);
				if (first > 0f)
				{
					snapshot.render(matrices, buffers.getBuffer(RenderType.func_228644_e_(CRACKS_ONE)),
							FULL_BRIGHT, OverlayTexture.field_229196_a_, 1f, 1f, 1f, first);
				}
				if (second > 0f)
				{
					snapshot.render(matrices, buffers.getBuffer(RenderType.func_228644_e_(CRACKS_TWO)),
							FULL_BRIGHT, OverlayTexture.field_229196_a_, 1f, 1f, 1f, second);
				}
			}
			}
			catch (GeoAssetException exception)
			{
				// A broken asset skips this clone's geometry for the frame, and the failure goes
				// to the geo runtime instead of escaping the renderer.
				GeoModelRenderer.INSTANCE.reportFailure(ASSET, exception);
			}
			finally
			{
				matrices.func_227865_b_();
			}

			// The base renderer still runs after the pop, so its usual work, such as the name tag,
			// happens in the entity's own frame.
			super.func_225623_a_(entity, entityYaw, partialTicks, matrices, buffers, light);
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC4CloneEntity entity)
		{
			return TEXTURE;
		}
	}

	private static final class HazeRenderer extends EntityRenderer<ExplosionC4HazeEntity>
	{
		private HazeRenderer(EntityRendererManager manager)
		{
			super(manager);
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(ExplosionC4HazeEntity entity, float entityYaw, float partialTicks, MatrixStack matrices,
				IRenderTypeBuffer buffers, int light)
		{
			float age = entity.getAge(partialTicks);
			// Fades in over the first 12 ticks and out over the 10 ticks before age 120; age 6
			// gives fadeIn 0.5, age 115 gives fadeOut 0.5, and presence takes the smaller of the
			// two.
			float fadeIn = MathHelper.func_76131_a(age / 12.0f, 0f, 1f);
			float fadeOut = MathHelper.func_76131_a((120.0f - age) / 10.0f, 0f, 1f);
			float presence = Math.min(fadeIn, fadeOut);

			IVertexBuilder buffer = buffers.getBuffer(RenderType.func_228644_e_(SPECK));
			// The camera rotation is applied to the unit quad once, and every billboard in this
			// frame reuses those corners.
			float[] corners = cameraCorners(this.field_76990_c.func_229098_b_());
			MatrixStack.Entry entry = matrices.func_227866_c_();
			int seed = entity.getSeed();
			double radius = 10.0;

			// Slowly drifting motes spread through the blast area, faded in and out over the
			// haze's lifetime.
			if (presence > 0f)
			{
				// Each mote reads four hash values at indices i*4 to i*4+3, so no two motes share
				// random inputs, and the edge ring uses its own range from 5000.
				for (int i = 0; i < HAZE_MOTES; i++)
				{
					float u = hash01(seed, i * 4);
					float v = hash01(seed, i * 4 + 1);
					float w = hash01(seed, i * 4 + 2);
					float phase = hash01(seed, i * 4 + 3) * ((float) Math.PI * 2f);

					// Even and odd motes circle in opposite directions, so the cloud churns
					// instead of turning as one piece.
					double angle = u * Math.PI * 2.0 + age * 0.004 * (i % 2 == 0 ? 1 : -1);
					// Taking the square root of v spreads motes evenly over the disc's area
					// instead of bunching them at the centre, and the radius tops out at 9.5.
					double r = radius * Math.sqrt(v) * 0.95;
					double x = Math.cos(angle) * r + Math.sin(age * 0.05f + phase) * 0.6;
					double z = Math.sin(angle) * r + Math.cos(age * 0.043f + phase) * 0.6;
					double y = 0.3 + w * 6.5 + Math.sin(age * 0.07f + phase * 2f) * 0.4;
					float shade = 0.22f + 0.12f * hash01(seed, i + 911);
					float alpha = 0.8f * presence;
					billboard(buffer, entry, corners, x, y, z, 0.035f + 0.03f * w, shade, shade, shade * 0.98f, alpha, light);
				}

				// Twinkling ring of larger motes along the edge of the radius.
				for (int i = 0; i < EDGE_MOTES; i++)
				{
					float u = hash01(seed, 5000 + i * 3);
					float v = hash01(seed, 5001 + i * 3);
					float w = hash01(seed, 5002 + i * 3);
					// Each edge mote keeps its own evenly spaced slot, i / 72 of a full turn, plus
					// up to 0.6 of a slot of jitter, so the ring never clumps.
					double angle = ((double) i + u * 0.6) / (double) EDGE_MOTES * Math.PI * 2.0 + age * 0.002;
					double r = radius * (0.95 + 0.06 * v);
					double x = Math.cos(angle) * r;
					double y = 0.15 + w * 2.6 + Math.sin(age * 0.09f + i) * 0.2;
					double z = Math.sin(angle) * r;
					// The flicker swings between 0.1 and 1.0, and the per-index offset keeps
					// neighbouring motes out of step.
					float flicker = 0.55f + 0.45f * MathHelper.func_76126_a(age * 0.21f + i * 1.7f);
					billboard(buffer, entry, corners, x, y, z, 0.14f + 0.12f * u, 0.62f, 0.58f, 0.52f, 0.14f * flicker * presence, light);
				}
			}

			// Specks orbiting each affected entity, scaled by its client-side stack count and
			// placed relative to the haze's interpolated position.
			this.renderVictims(entity, partialTicks, age, buffer, entry, corners, light);

			super.func_225623_a_(entity, entityYaw, partialTicks, matrices, buffers, light);
		}

		private void renderVictims(ExplosionC4HazeEntity entity, float partialTicks, float age,
				IVertexBuilder buffer, MatrixStack.Entry entry, float[] corners, int light)
		{
			// The stacks array holds flat pairs of entity id and stack count, and the loop's i + 1
			// < length check ignores a trailing unpaired value.
			int[] stacks = entity.getClientStacks();
			if (stacks.length == 0)
			{
				return;
			}
			Vector3d origin = lerp(entity, partialTicks);
			for (int i = 0; i + 1 < stacks.length; i += 2)
			{
				Entity victim = entity.field_70170_p.func_73045_a(stacks[i]);
				// The count is clamped to 0..8, so the speck count min(18, 2 + 2 * count) tops out
				// at 18; a count of 3 gives 8 specks.
				int count = MathHelper.func_76125_a(stacks[i + 1], 0, 8);
				// Ids that no longer resolve to a living entity in the client world, and zero
				// counts, draw nothing.
				if (victim == null || !victim.func_70089_S() || count <= 0)
				{
					continue;
				}
				// Positions are made relative to the haze, because the matrix stack is already
				// placed at the haze's render position.
				Vector3d at = lerp(victim, partialTicks).func_178788_d(origin);
				int specks = Math.min(18, 2 + count * 2);
				double orbit = victim.func_213311_cf() * 0.6 + 0.35;
				double height = victim.func_213302_cg();
				for (int s = 0; s < specks; s++)
				{
					// The hash is keyed by the victim's entity id, so each victim keeps its own
					// stable speck pattern from frame to frame.
					float h = hash01(stacks[i], s);
					double angle = (double) s * (Math.PI * 2.0 / specks) + age * (0.09 + 0.04 * h) * (s % 2 == 0 ? 1 : -1);
					double y = height * (0.15 + 0.75 * h) + Math.sin(age * 0.11f + s) * 0.12;
					billboard(buffer, entry, corners, at.field_72450_a + Math.cos(angle) * orbit, at.field_72448_b + y,
							at.field_72449_c + Math.sin(angle) * orbit, 0.05f + 0.004f * count, 0.34f, 0.33f, 0.32f, 0.9f, light);
				}
			}
		}

		@Override
		public ResourceLocation func_110775_a(ExplosionC4HazeEntity entity)
		{
			return SPECK;
		}
	}

	/** Interpolated world position for the given partial tick. */
	private static Vector3d lerp(Entity entity, float partialTicks)
	{
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	/**
	 * The corners run bottom-left, top-left, top-right, bottom-right, and QUAD_UV pairs them with
	 * v = 1 at the bottom, so the texture stands upright.
	 */
	private static final float[] QUAD_CORNERS = {-1, -1, -1, 1, 1, 1, 1, -1};
	private static final float[] QUAD_UV = {0, 1, 0, 0, 1, 0, 1, 1};

	private static float[] cameraCorners(Quaternion camera)
	{
		// Holds x, y, z for each of the four corners, in corner order.
		float[] corners = new float[12];
		for (int i = 0; i < 4; i++)
		{
			Vector3f corner = new Vector3f(QUAD_CORNERS[i * 2], QUAD_CORNERS[i * 2 + 1], 0f);
			corner.func_214905_a(camera);
			corners[i * 3] = corner.func_195899_a();
			corners[i * 3 + 1] = corner.func_195900_b();
			corners[i * 3 + 2] = corner.func_195902_c();
		}
		return corners;
	}

	private static void billboard(IVertexBuilder buffer, MatrixStack.Entry entry, float[] corners,
			double x, double y, double z, float size, float red, float green, float blue, float alpha, int light)
	{
		// Nearly invisible quads are skipped before any vertices are written.
		if (alpha <= 0.004f)
		{
			return;
		}
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		float a = MathHelper.func_76131_a(alpha, 0f, 1f);
		for (int i = 0; i < 4; i++)
		{
			// The corners span -1 to 1, so size is a half-width: a size of 0.05 gives a quad 0.1
			// blocks across.
			buffer.func_227888_a_(matrix, (float) x + corners[i * 3] * size, (float) y + corners[i * 3 + 1] * size,
					(float) z + corners[i * 3 + 2] * size)
					.func_227885_a_(red, green, blue, a)
					.func_225583_a_(QUAD_UV[i * 2], QUAD_UV[i * 2 + 1])
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(light)
					.func_227887_a_(normal, 0f, 1f, 0f)
					.func_181675_d();
		}
	}

	/**
	 * Integer mixing hash that maps a seed and an index to the same value every time, which keeps
	 * the motes and specks stable between frames.
	 */
	private static float hash01(int seed, int index)
	{
		int h = seed * 0x9E3779B1 + index * 0x85EBCA77;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) and never
		// reaches 1.
		return (h & 0xFFFFFF) / 16777216f;
	}
}
