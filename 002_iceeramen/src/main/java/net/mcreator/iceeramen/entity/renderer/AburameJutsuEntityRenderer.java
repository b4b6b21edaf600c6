/*
 * Draws two client-side swarm effects as quads textured from one atlas split into four quadrants.
 * CustomRender turns the path the entity supplies into a smoothed curve. At its start it draws a
 * charge sphere and a launch funnel; along the revealed part it draws twisting tube shells, bug
 * models near the camera and a short burst at the impact point. Per-entity maps keep the last
 * active pose, so a dissolve plays back on a frozen path. DrainCloudRender picks its geometry by
 * the entity's swarm phase, drawing a layered sphere and a travel tube between world centres taken
 * relative to the entity. Both renderers use the shared static helpers at the bottom and cut mesh
 * density as camera distance grows.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AburameJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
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
public class AburameJutsuEntityRenderer {

	/**
	 * Packed light used for every atlas vertex, for the bug models and for the base renderer call,
	 * so the packedLight argument passed to either renderer is not used for drawing.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * The one texture every SWARM_RENDER quad samples; both renderers also report it as their
	 * entity texture.
	 */
	private static final ResourceLocation SWARM_ATLAS = new ResourceLocation("iceeramen",
			"textures/effects/aburame_swarm_atlas.png");
	private static final ResourceLocation BUG_TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/bugtexture.png");
	/**
	 * Built once, so both renderers request the same RenderType instance from the buffer source on
	 * every frame.
	 */
	private static final RenderType SWARM_RENDER = AburameRenderTypes.opaqueCutout("iceeramen_aburame_swarm_atlas",
			SWARM_ATLAS);
	/**
	 * Reference axis for building side and up vectors: safeRight crosses the direction with it,
	 * and many up vectors fall back to it when a cross product collapses.
	 */
	private static final Vector3d WORLD_UP = new Vector3d(0.0D, 1.0D, 0.0D);
	/**
	 * Passed to the entity's buildRenderPath. smoothPath resamples the result to
	 * SMOOTH_PATH_SEGMENTS + 1 points when the result has from four to SMOOTH_PATH_SEGMENTS - 1
	 * points; otherwise the raw path is used unchanged.
	 */
	private static final int RAW_PATH_SEGMENTS = 18;
	private static final int SMOOTH_PATH_SEGMENTS = 32;
	/**
	 * Upper bound for bug models per frame, before renderBugDetails scales it by budget and
	 * visible length; a steady, fully revealed stream attempts 18.
	 */
	private static final int NEAR_BUG_DETAIL_COUNT = 18;
	/**
	 * Ring counts along the stream tube for camera distances under 18, under 36 and beyond. Rapid
	 * aim subtracts 4 with a floor of 8, so 20 becomes 16 and 10 stays 10.
	 */
	private static final int NEAR_TUBE_PATH_SEGMENTS = 20;
	private static final int MID_TUBE_PATH_SEGMENTS = 14;
	private static final int FAR_TUBE_PATH_SEGMENTS = 10;
	/**
	 * Quads around each tube ring per distance band; the same counts size the launch funnel.
	 */
	private static final int NEAR_TUBE_PANELS = 12;
	private static final int MID_TUBE_PANELS = 9;
	private static final int FAR_TUBE_PANELS = 8;
	/**
	 * Latitude bands of the charge sphere per distance band; each band adds one row of quads per
	 * shell.
	 */
	private static final int NEAR_SPHERE_LAT_BANDS = 7;
	private static final int MID_SPHERE_LAT_BANDS = 6;
	private static final int FAR_SPHERE_LAT_BANDS = 4;
	/**
	 * Quads around each latitude band of the charge sphere per distance band.
	 */
	private static final int NEAR_SPHERE_PANELS = 14;
	private static final int MID_SPHERE_PANELS = 10;
	private static final int FAR_SPHERE_PANELS = 8;
	/**
	 * bugCloudRadius multiplies the entity's visual radius by this, so a visual radius of 1.0
	 * gives a tube and sphere base radius of 0.82.
	 */
	private static final float VISUAL_RADIUS_SCALE = 0.82F;
	/**
	 * Channel ticks over which the charge sphere gathers: gather runs through smoothstep from 0 at
	 * tick 0 to 1 at tick 15, and is 0.5 at tick 7.5.
	 */
	private static final float STARTUP_CLOUD_TICKS = 15.0F;
	/**
	 * The stream reveal starts at channel tick 15 and lasts 9 ticks: streamRevealProgress is 0 up
	 * to tick 15, 0.5 at 19.5 and 1 from 24.
	 */
	private static final float STREAM_REVEAL_START_TICKS = 15.0F;
	private static final float STREAM_REVEAL_TICKS = 9.0F;
	/**
	 * Quadrants of the atlas in UV space: core at u 0–0.5, v 0–0.5; edge at u 0.5–1, v 0–0.5;
	 * cloud at u 0–0.5, v 0.5–1; burst at u 0.5–1, v 0.5–1. AtlasRegion clamps local coordinates,
	 * so every sampled window stays inside one quadrant.
	 */
	private static final AtlasRegion CORE_REGION = new AtlasRegion(0.0F, 0.0F, 0.5F, 0.5F);
	private static final AtlasRegion EDGE_REGION = new AtlasRegion(0.5F, 0.0F, 1.0F, 0.5F);
	private static final AtlasRegion CLOUD_REGION = new AtlasRegion(0.0F, 0.5F, 0.5F, 1.0F);
	private static final AtlasRegion BURST_REGION = new AtlasRegion(0.5F, 0.5F, 1.0F, 1.0F);
	/**
	 * Unit-circle tables shared through angleCosines and angleSines for panel counts 8, 9, 10, 12
	 * and 14. Entry i holds the value at angle 2πi/count, so COS_8[2] is cos(π/2). Callers share
	 * these arrays and must not write into them.
	 */
	private static final double[] COS_8 = buildTrigTable(8, true);
	private static final double[] SIN_8 = buildTrigTable(8, false);
	private static final double[] COS_9 = buildTrigTable(9, true);
	private static final double[] SIN_9 = buildTrigTable(9, false);
	private static final double[] COS_10 = buildTrigTable(10, true);
	private static final double[] SIN_10 = buildTrigTable(10, false);
	private static final double[] COS_12 = buildTrigTable(12, true);
	private static final double[] SIN_12 = buildTrigTable(12, false);
	private static final double[] COS_14 = buildTrigTable(14, true);
	private static final double[] SIN_14 = buildTrigTable(14, false);

	/**
	 * registerModels is an instance method, so it runs only if an instance of this class, not the
	 * class itself, is registered with an event bus.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Binds each swarm entity type to a renderer factory; the constructor reference
			// receives the EntityRendererManager.
			RenderingRegistry.registerEntityRenderingHandler(AburameJutsuEntities.KIKAICHU_SWARM, CustomRender::new);
			RenderingRegistry.registerEntityRenderingHandler(AburameJutsuEntities.CHAKRA_DRAIN_SWARM,
					DrainCloudRender::new);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<AburameJutsuEntities.KikaichuSwarmEntity> {

		/**
		 * One model instance reused for every bug this renderer draws; renderBugDetails sets its
		 * placement through the matrix stack before each draw.
		 */
		private final AburameBugModel bugModel = new AburameBugModel();
		/**
		 * Keyed by entity id: the path, reveal amount and smoothed origin of the last
		 * non-dissolving frame, rewritten on each such frame and read when a dissolve begins.
		 */
		private final Map<Integer, ActiveRenderSnapshot> activeSnapshots = new HashMap<Integer, ActiveRenderSnapshot>();
		/**
		 * Keyed by entity id: the frozen pose a dissolving swarm is drawn with. It is created on
		 * the first dissolving frame and removed on any later non-dissolving frame.
		 */
		private final Map<Integer, DissolveRenderSnapshot> dissolveSnapshots = new HashMap<Integer, DissolveRenderSnapshot>();
		/**
		 * Per-entity eased origin that damps jumps in the interpolated position; see
		 * smoothRenderOrigin.
		 */
		private final Map<Integer, SmoothedRenderOrigin> renderOrigins = new HashMap<Integer, SmoothedRenderOrigin>();

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(AburameJutsuEntities.KikaichuSwarmEntity entity, float entityYaw,
				float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			float visualAlpha = entity.getVisualAlpha(partialTicks);
			boolean dissolving = entity.isDissolving();
			// Swarms of length 0.1 or less return before anything is drawn, including the base
			// renderer pass. No map entry is refreshed, so after 80 ticks of this the entity's
			// snapshots are pruned.
			if (entity.getSwarmLength() <= 0.1F) {
				return;
			}

			// Opened here and closed just before the base renderer call, so the renderOffset
			// translation affects only the swarm geometry.
			matrixStack.func_227860_a_();

			// The raw path is resampled into a Catmull-Rom curve so rings, the funnel and bugs
			// follow a smooth line; this array is what snapshots copy.
			Vector3d[] livePath = smoothPath(entity.buildRenderPath(RAW_PATH_SEGMENTS), SMOOTH_PATH_SEGMENTS);
			IVertexBuilder swarmBuilder = buffer.getBuffer(SWARM_RENDER);
			// Render time in ticks including the partial tick. It drives the animated noise and UV
			// scrolling, and it is the clock for the dissolve trim.
			float time = entity.field_70173_aa + partialTicks;
			// Channel time drives both the stream reveal here and, in renderStartupCloud, the
			// gather and launch ramps.
			float channelTime = entity.getChannelRenderTime(partialTicks);
			float activeRevealProgress = streamRevealProgress(channelTime);
			// A missing world gives 0, which also makes cleanupRenderSnapshots skip its pass for
			// that frame.
			long worldTime = entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
			// The entity's position blended between its previous and current tick by partialTicks;
			// offsets are measured from this point.
			Vector3d currentOrigin = renderOrigin(entity, partialTicks);
			Vector3d renderOffset = Vector3d.field_186680_a;

			// Stale entries are pruned before the maps are read, so an id unseen for more than 80
			// ticks starts from scratch.
			cleanupRenderSnapshots(worldTime);

			// A dissolving swarm is drawn at its snapshot origin, so its eased origin is not
			// advanced. Once more than 4 ticks pass without updates, smoothRenderOrigin restarts
			// at the live origin.
			Vector3d smoothedOrigin = dissolving ? currentOrigin
					: smoothRenderOrigin(entity.func_145782_y(), currentOrigin, worldTime);
			Vector3d[] path = livePath;
			float dissolveProgress = 0.0F;
			float visibleEnd = activeRevealProgress;
			// While dissolving, the path, visible end and origin come from the frozen snapshot, so
			// the swarm fades where it was last seen even if the entity moves. renderOffset shifts
			// drawing from the live origin back to that frozen origin.
			if (dissolving) {
				DissolveRenderSnapshot dissolveSnapshot = getOrCreateDissolveSnapshot(entity, livePath,
						activeRevealProgress, currentOrigin, time, worldTime);
				path = dissolveSnapshot.path;
				visibleEnd = dissolveSnapshot.visibleEnd;
				dissolveProgress = dissolveSnapshot.getTrimProgress(time);
				renderOffset = dissolveSnapshot.origin.func_178788_d(currentOrigin);
			} else {
				// Active frames draw at the eased origin and store a private copy of this frame's
				// path, so a dissolve starting next frame freezes exactly this pose. Removing any
				// dissolve snapshot lets a later dissolve start its trim from zero again.
				renderOffset = smoothedOrigin.func_178788_d(currentOrigin);
				this.activeSnapshots.put(
						Integer.valueOf(entity.func_145782_y()),
						new ActiveRenderSnapshot(copyPath(livePath), activeRevealProgress, smoothedOrigin, worldTime));
				this.dissolveSnapshots.remove(Integer.valueOf(entity.func_145782_y()));
			}
			// During a dissolve the tail chases the head. With visibleEnd 0.8 and trim progress
			// 0.5 the drawn span is 0.4 to 0.8; at progress 1 the span is empty. Math.min keeps
			// start no larger than end.
			float visibleStart = dissolving ? Math.min(visibleEnd, visibleEnd * dissolveProgress) : 0.0F;
			// Dissolves draw at full alpha; the swarm vanishes by trimming, not by fading.
			float alpha = dissolving ? 1.0F : visualAlpha;
			double cameraDistance = cameraDistance(entity);
			// Measured on the path actually drawn, so a frozen dissolve path keeps the detail
			// level it had when frozen.
			boolean rapidAim = isRapidAim(path);

			// The translation is skipped when the offset's squared length is under 1e-8, that is,
			// shorter than 0.0001.
			if (renderOffset.func_189985_c() > 1.0E-8D) {
				matrixStack.func_227861_a_(renderOffset.field_72450_a, renderOffset.field_72448_b,
						renderOffset.field_72449_c);
			}

			// The startup cloud is drawn whatever the visible span is; a dissolve shrinks it
			// through dissolveProgress instead.
			renderStartupCloud(entity, path, time, channelTime, alpha, dissolveProgress, cameraDistance, matrixStack,
					swarmBuilder);
			// Shells and bugs are skipped once the visible span is 0.01 or less, as at the end of
			// a dissolve. The burst below still runs and applies its own range test.
			if ((visibleEnd - visibleStart) > 0.01F) {
				renderSwarmShells(entity, path, time, visibleStart, visibleEnd, cameraDistance, rapidAim, matrixStack,
						swarmBuilder);
				renderBugDetails(entity, path, time, visibleStart, visibleEnd, cameraDistance, rapidAim, matrixStack,
						buffer);
			}
			renderImpactBurst(entity, path, time, alpha, partialTicks, visibleStart, visibleEnd, cameraDistance,
					matrixStack, buffer.getBuffer(SWARM_RENDER));

			matrixStack.func_227865_b_();
			// Called after the stack is restored, so the base renderer is not shifted by
			// renderOffset; it also receives FULL_LIGHT rather than packedLight.
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		/**
		 * Returns the existing frozen snapshot, refreshing its last-seen tick, or builds one on
		 * the first dissolving frame from the last active snapshot. If there is no active
		 * snapshot, for example when the entity is first seen already dissolving, it uses the live
		 * path and origin. The visible end takes the larger of the recorded reveal and
		 * fallbackRevealProgress, so a stream recorded at 0.97 still dissolves from 1.0 whenever
		 * the fallback reports 1.0.
		 */
		private DissolveRenderSnapshot getOrCreateDissolveSnapshot(AburameJutsuEntities.KikaichuSwarmEntity entity,
				Vector3d[] livePath, float activeRevealProgress, Vector3d currentOrigin, float time, long worldTime) {
			int entityId = entity.func_145782_y();
			DissolveRenderSnapshot dissolveSnapshot = this.dissolveSnapshots.get(Integer.valueOf(entityId));
			if (dissolveSnapshot != null) {
				dissolveSnapshot.lastSeenWorldTime = worldTime;
				return dissolveSnapshot;
			}

			ActiveRenderSnapshot activeSnapshot = this.activeSnapshots.get(Integer.valueOf(entityId));
			float fallbackReveal = fallbackRevealProgress(entity, activeRevealProgress);
			// The snapshot holds its own array, so later writes into the live or active array
			// cannot change the frozen pose.
			Vector3d[] path = activeSnapshot == null ? copyPath(livePath) : copyPath(activeSnapshot.path);
			float visibleEnd = activeSnapshot == null ? fallbackReveal
					: Math.max(activeSnapshot.visibleEnd, fallbackReveal);
			Vector3d origin = activeSnapshot == null ? currentOrigin : activeSnapshot.origin;
			// The trim age is measured from the render time of this first dissolving frame.
			dissolveSnapshot = new DissolveRenderSnapshot(path, visibleEnd, origin, time, worldTime);
			this.dissolveSnapshots.put(Integer.valueOf(entityId), dissolveSnapshot);
			return dissolveSnapshot;
		}

		/**
		 * Eases a per-entity origin toward the live one. A new id, or one not updated for more
		 * than 4 ticks, restarts at the target. A gap over 5 units snaps to it. Otherwise the
		 * origin moves 58% of the remaining distance when more than 1.25 away, and 42% when
		 * closer. Example: 2 units behind leaves 0.84 after one call, then 0.487. The step is
		 * taken once per call, so once per rendered frame.
		 */
		private Vector3d smoothRenderOrigin(int entityId, Vector3d target, long worldTime) {
			SmoothedRenderOrigin smoothed = this.renderOrigins.get(Integer.valueOf(entityId));
			if (smoothed == null || worldTime - smoothed.lastSeenWorldTime > 4L) {
				smoothed = new SmoothedRenderOrigin(target, worldTime);
				this.renderOrigins.put(Integer.valueOf(entityId), smoothed);
				return target;
			}

			double distance = smoothed.origin.func_72438_d(target);
			if (distance > 5.0D) {
				smoothed.origin = target;
			} else {
				double factor = distance > 1.25D ? 0.58D : 0.42D;
				smoothed.origin = smoothed.origin
						.func_178787_e(target.func_178788_d(smoothed.origin).func_186678_a(factor));
			}
			smoothed.lastSeenWorldTime = worldTime;
			return smoothed.origin;
		}

		/**
		 * Removes entries from all three maps whose last-seen tick is more than 80 ticks old. It
		 * is skipped when worldTime is 0 or less, which is the value used for a missing world.
		 */
		private void cleanupRenderSnapshots(long worldTime) {
			if (worldTime <= 0L) {
				return;
			}

			this.activeSnapshots.entrySet()
					.removeIf(entry -> worldTime - entry.getValue().lastSeenWorldTime > 80L);
			this.dissolveSnapshots.entrySet()
					.removeIf(entry -> worldTime - entry.getValue().lastSeenWorldTime > 80L);
			this.renderOrigins.entrySet()
					.removeIf(entry -> worldTime - entry.getValue().lastSeenWorldTime > 80L);
		}

		/**
		 * Starts from the entity's frozen reveal value. If the channel time at partial tick 0 has
		 * reached 23.5 ticks, half a tick before the 24-tick full reveal, and that value is below
		 * 0.98, it returns 1, so the dissolve starts from the full stream.
		 */
		private static float fallbackRevealProgress(AburameJutsuEntities.KikaichuSwarmEntity entity,
				float activeRevealProgress) {
			float fallback = entity.getFrozenRevealProgress(activeRevealProgress);
			float fullRevealAge = STREAM_REVEAL_START_TICKS + STREAM_REVEAL_TICKS;
			if (entity.getChannelRenderTime(0.0F) >= fullRevealAge - 0.5F && fallback < 0.98F) {
				return 1.0F;
			}

			return fallback;
		}

		@Override
		public ResourceLocation func_110775_a(AburameJutsuEntities.KikaichuSwarmEntity entity) {
			return SWARM_ATLAS;
		}

		/**
		 * Draws the stream body as shellCount nested twisting tubes over path t from 0 to
		 * visibleEnd. Each shell first builds segmentCount + 1 rings of panelCount + 1 points,
		 * then joins neighbouring rings with quads. Segments that end at or before visibleStart
		 * are skipped. The segment that visibleStart cuts gets a start ring rebuilt at
		 * visibleStart.
		 */
		private void renderSwarmShells(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path, float time,
				float visibleStart, float visibleEnd, double cameraDistance, boolean rapidAim, MatrixStack stack,
				IVertexBuilder builder) {
			if (path.length < 2) {
				return;
			}

			// Rapid aim trims detail. Near the camera, 2 shells become 1, 20 rings become 16 and
			// 12 panels become 10. Far tubes sit at the floors of 8 rings and 8 panels.
			int shellCount = rapidAim ? Math.max(1, tubeShellCount(cameraDistance) - 1)
					: tubeShellCount(cameraDistance);
			int segmentCount = rapidAim ? Math.max(8, tubePathSegmentCount(cameraDistance) - 4)
					: tubePathSegmentCount(cameraDistance);
			int panelCount = rapidAim ? Math.max(8, tubePanelCount(cameraDistance) - 2)
					: tubePanelCount(cameraDistance);
			double[] cosAngles = angleCosines(panelCount);
			double[] sinAngles = angleSines(panelCount);
			float baseRadius = bugCloudRadius(entity);
			// Rings are spaced over 0..visibleEnd, not over the visible span, so ring positions
			// stay put while the tail trims. Only the first partly hidden segment needs a rebuilt
			// ring.
			float visibleLength = Math.max(0.0F, visibleEnd);
			if (visibleLength <= 0.001F) {
				return;
			}

			for (int shell = 0; shell < shellCount; shell++) {
				boolean coreShell = shell == 0;
				AtlasRegion region = coreShell ? CORE_REGION : EDGE_REGION;
				// Phase depends only on entity id and shell, so each shell keeps the same starting
				// twist from frame to frame.
				double phase = random01(entity.func_145782_y(), shell, 19.0D) * Math.PI * 2.0D;
				double shellDirection = shell % 2 == 0 ? 1.0D : -1.0D;
				// Shells alternate spin direction. Shell 0 turns at 0.31 to 0.44 radians per tick;
				// shell 1 turns the other way at 0.392 to 0.522, with the spread chosen by the id
				// hash.
				double shellSpeed = shellDirection
						* (0.31D + shell * 0.082D
								+ fastRandom01(entity.func_145782_y() * 41 + shell * 613) * 0.13D);
				// With two shells, the inner core ring is 0.54 of the base radius and the outer
				// edge ring 0.98; a single shell uses 0.96.
				float shellScale = shellCount == 1 ? 0.96F : 0.54F + 0.44F * shell / (shellCount - 1);
				TubeRing[] rings = new TubeRing[segmentCount + 1];

				for (int ring = 0; ring <= segmentCount; ring++) {
					float t = visibleLength * ring / segmentCount;
					rings[ring] = buildTubeRing(entity, path, t, baseRadius, shellScale, time, shell, ring,
							panelCount, phase, shellSpeed, cosAngles, sinAngles);
				}

				for (int segment = 0; segment < segmentCount; segment++) {
					float t0 = visibleLength * segment / segmentCount;
					float t1 = visibleLength * (segment + 1) / segmentCount;
					// Also skips the case where the whole segment lies before the tail; the 0.001
					// margin avoids a sliver quad at the cut.
					if (t1 <= visibleStart + 0.001F) {
						continue;
					}

					// The rebuilt ring reuses index segment, so its noise seeds match
					// rings[segment] and the cut edge does not jump in shape.
					TubeRing startRing = t0 < visibleStart && visibleStart < t1
							? buildTubeRing(entity, path, visibleStart, baseRadius, shellScale, time, shell, segment,
									panelCount, phase, shellSpeed, cosAngles, sinAngles)
							: rings[segment];
					TubeRing endRing = rings[segment + 1];
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = startRing.points[panel];
						Vector3d p01 = startRing.points[panel + 1];
						Vector3d p11 = endRing.points[panel + 1];
						Vector3d p10 = endRing.points[panel];

						// Seeds mix entity, shell, segment and panel, so each quad keeps the same
						// flips and UV offsets on every frame; only the time terms scroll the
						// texture.
						int seedIndex = shell * 4099 + segment * 131 + panel;
						int packedSeed = entity.func_145782_y() * 73471 + seedIndex * 9127;
						boolean flipU = fastRandom01(packedSeed + 61) > 0.5D;
						boolean flipV = fastRandom01(packedSeed + 67) > 0.5D;
						float uvSpan = coreShell ? 0.86F : 0.80F;
						float uMotion = (float) (fastRandom01(packedSeed + 68)
								+ time * (coreShell ? 0.024D : -0.022D));
						float vMotion = (float) (fastRandom01(packedSeed + 69)
								+ segment * 0.073F + panel * 0.031F + time * (coreShell ? -0.023D : 0.027D));
						// The core shows 86% of its quadrant per quad and the edge 80%; the rest
						// is the room drawAtlasQuad uses for scrolling.
						drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV, uMotion, vMotion,
								uvSpan, uvSpan);
					}
				}
			}
		}

		/**
		 * Builds one ring across the path at t. The frame comes from the path tangent via
		 * safeRight, and the radius is base × shellScale × swarmEnvelope(t). The tube is therefore
		 * 0.18 of full width at both ends and full width at mid-path.
		 */
		private static TubeRing buildTubeRing(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path, float t,
				float baseRadius, float shellScale, float time, int shell, int ring, int panelCount, double phase,
				double shellSpeed, double[] cosAngles, double[] sinAngles) {
			Vector3d center = samplePath(path, t);
			Vector3d tangent = pathTangent(path, t);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			double radius = baseRadius * shellScale * swarmEnvelope(t);
			Vector3d[] points = new Vector3d[panelCount + 1];

			for (int panel = 0; panel <= panelCount; panel++) {
				// The last point reuses panel 0's angle and seeds, so it lands exactly on the
				// first point and closes the seam.
				int wrappedPanel = panel % panelCount;
				points[panel] = tubeSurfacePoint(entity.func_145782_y(), center, tangent, right, up, t, radius, time,
						shell, ring, wrappedPanel, panelCount, phase, shellSpeed, cosAngles[wrappedPanel],
						sinAngles[wrappedPanel]);
			}

			return new TubeRing(points);
		}

		/**
		 * Draws the charge sphere at the path's start and, while not dissolving, the funnel
		 * joining it to the stream. Gather ramps up over the first 15 channel ticks and launch
		 * between ticks 12 and 24. Sphere radius is base × (0.18 + 0.82 gather) × (1 − 0.51
		 * launch) × (1 − 0.92 dissolve). Fully gathered and launched, that is 0.49 of base; a
		 * finished dissolve cuts it by a further factor of 0.08.
		 */
		private void renderStartupCloud(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path, float time,
				float channelTime, float alpha, float dissolveProgress, double cameraDistance, MatrixStack stack,
				IVertexBuilder builder) {
			if (path.length < 2) {
				return;
			}

			float gather = smoothstep(MathHelper.func_76131_a(channelTime / STARTUP_CLOUD_TICKS, 0.0F, 1.0F));
			float revealProgress = streamRevealProgress(channelTime);
			float launchProgress = launchProgress(channelTime);
			// Presence starts at 0.32 of alpha and reaches full alpha once gathered; it feeds only
			// the sphere's draw test and a small UV shift.
			float spherePresence = alpha * (0.32F + gather * 0.68F);
			Vector3d tangent = pathTangent(path, 0.0F);
			float launchShrink = 1.0F - launchProgress * 0.51F;
			float dissolveShrink = 1.0F - dissolveProgress * 0.92F;
			float sphereRadius = bugCloudRadius(entity) * (0.18F + gather * 0.82F) * launchShrink * dissolveShrink;
			// The sphere centre sits just inside the path at t 0.015 and is pushed forward along
			// the tangent by 0.08 units at first, up to 0.38 once fully gathered and launched.
			Vector3d baseCenter = samplePath(path, 0.015F).func_178787_e(
					tangent.func_186678_a(0.08D + gather * 0.22D + launchProgress * 0.08D));

			if (spherePresence > 0.01F && sphereRadius > 0.05F) {
				renderChargeSphere(entity, baseCenter, tangent, sphereRadius, time, gather, launchProgress,
						spherePresence, cameraDistance, stack, builder);
			}

			if (!entity.isDissolving()) {
				renderLaunchFunnel(entity, path, baseCenter, tangent, sphereRadius, time, gather, launchProgress,
						revealProgress, alpha, cameraDistance, stack, builder);
			}
		}

		/**
		 * Builds up to three spinning sphere shells around the start point, with the pole along
		 * the path tangent so latitude 0 points down the stream. Points fill a (latBands + 1) ×
		 * (panelCount + 1) grid whose last column repeats the first, and neighbouring grid cells
		 * become quads. Shell 0 uses the core quadrant and the others the cloud quadrant. Shell
		 * radius runs from 0.58 to 1.0 of the given radius.
		 */
		private static void renderChargeSphere(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d center,
				Vector3d tangent, float radius, float time, float gather, float launchProgress, float presence,
				double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			int shellCount = cloudShellCount(cameraDistance);
			int latBands = sphereLatBandCount(cameraDistance);
			int panelCount = spherePanelCount(cameraDistance);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);

			for (int shell = 0; shell < shellCount; shell++) {
				AtlasRegion region = shell == 0 ? CORE_REGION : CLOUD_REGION;
				float shellRadius = radius * (shellCount == 1 ? 0.96F : 0.58F + 0.42F * shell / (shellCount - 1));
				double shellDirection = shell % 2 == 0 ? 1.0D : -1.0D;
				// Spin alternates direction by shell; adding shell × 0.62 and a gather term keeps
				// the shells out of step.
				double shellSpin = time * shellDirection
						* (0.27D + shell * 0.061D
								+ fastRandom01(entity.func_145782_y() * 67 + shell * 509 + 305) * 0.105D)
						+ shell * 0.62D + gather * 0.35D;
				Vector3d[][] points = new Vector3d[latBands + 1][panelCount + 1];

				for (int lat = 0; lat <= latBands; lat++) {
					// phi runs from 0 to π, so the first and last rows are the two poles.
					double phi = Math.PI * lat / latBands;
					for (int panel = 0; panel <= panelCount; panel++) {
						int wrappedPanel = panel % panelCount;
						double theta = Math.PI * 2.0D * wrappedPanel / panelCount + shellSpin;
						points[lat][panel] = sphereSurfacePoint(entity, center, tangent, right, up, shellRadius, phi,
								theta, time, shell, lat, wrappedPanel, panelCount);
					}
				}

				for (int lat = 0; lat < latBands; lat++) {
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = points[lat][panel];
						Vector3d p01 = points[lat][panel + 1];
						Vector3d p11 = points[lat + 1][panel + 1];
						Vector3d p10 = points[lat + 1][panel];
						// Seeds are fixed per shell, latitude and panel, so flips and UV offsets
						// do not flicker between frames.
						int seedIndex = shell * 8191 + lat * 257 + panel;
						int packedSeed = entity.func_145782_y() * 53987 + seedIndex * 4211;
						boolean flipU = fastRandom01(packedSeed + 89) > 0.5D;
						boolean flipV = fastRandom01(packedSeed + 97) > 0.5D;
						float uvSpan = 0.82F + (float) fastRandom01(packedSeed + 101) * 0.08F;
						float uMotion = (float) (fastRandom01(packedSeed + 103)
								+ time * (0.024D + shell * 0.006D));
						float vMotion = (float) (fastRandom01(packedSeed + 107)
								- time * (0.030D + shell * 0.006D) + presence * 0.05F);
						drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV, uMotion, vMotion,
								uvSpan, uvSpan);
					}
				}
			}
		}

		/**
		 * Joins the sphere to the start of the path with a short tube covering path t from 0 to
		 * between 0.05 and 0.34. Rings blend from the sphere centre to the path centre. Ring
		 * radius fades 78% of the sphere radius out along the funnel while the stream radius grows
		 * in. At f 0 that is 0.78 × sphere + 0.0504 × base; at f 1 it is base ×
		 * swarmEnvelope(length).
		 */
		private static void renderLaunchFunnel(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path,
				Vector3d sphereCenter, Vector3d tangent, float sphereRadius, float time, float gather,
				float launchProgress, float revealProgress, float alpha, double cameraDistance, MatrixStack stack,
				IVertexBuilder builder) {
			// Before channel tick 12 both launch and reveal are 0, so presence is 0 and nothing is
			// drawn.
			float presence = MathHelper.func_76131_a(launchProgress * 0.9F + revealProgress * 0.25F, 0.0F, 1.0F)
					* alpha;
			if (presence <= 0.01F || sphereRadius <= 0.04F) {
				return;
			}

			// 6 rings near the camera, 4 from 18 units out.
			int segmentCount = cameraDistance < 18.0D ? 6 : 4;
			int panelCount = tubePanelCount(cameraDistance);
			float length = MathHelper.func_76131_a(0.05F + launchProgress * 0.34F, 0.05F, 0.34F);
			float baseRadius = bugCloudRadius(entity);
			double phase = random01(entity.func_145782_y(), 331, 911.0D) * Math.PI * 2.0D;

			for (int segment = 0; segment < segmentCount; segment++) {
				float f0 = (float) segment / segmentCount;
				float f1 = (float) (segment + 1) / segmentCount;
				float t0 = length * f0;
				float t1 = length * f1;
				double r0 = sphereRadius * 0.78D * (1.0D - f0)
						+ baseRadius * swarmEnvelope(t0) * (0.28D + f0 * 0.72D);
				double r1 = sphereRadius * 0.78D * (1.0D - f1)
						+ baseRadius * swarmEnvelope(t1) * (0.28D + f1 * 0.72D);

				for (int panel = 0; panel < panelCount; panel++) {
					double angle0 = Math.PI * 2.0D * panel / panelCount;
					double angle1 = Math.PI * 2.0D * (panel + 1) / panelCount;
					Vector3d p00 = funnelSurfacePoint(entity, path, sphereCenter, t0, f0, angle0, r0, time, segment,
							panel, panelCount, phase);
					Vector3d p01 = funnelSurfacePoint(entity, path, sphereCenter, t0, f0, angle1, r0, time, segment,
							panel + 1, panelCount, phase);
					Vector3d p11 = funnelSurfacePoint(entity, path, sphereCenter, t1, f1, angle1, r1, time, segment + 1,
							panel + 1, panelCount, phase);
					Vector3d p10 = funnelSurfacePoint(entity, path, sphereCenter, t1, f1, angle0, r1, time, segment + 1,
							panel, panelCount, phase);
					int seedIndex = 12000 + segment * 211 + panel;
					// With 6 segments, the first three (f0 0, 0.167 and 0.333) use the cloud
					// quadrant and the rest the core, so the sphere end matches the sphere's outer
					// shells.
					AtlasRegion region = f0 < 0.45F ? CLOUD_REGION : CORE_REGION;
					boolean flipU = random01(entity.func_145782_y(), seedIndex, 941.0D) > 0.5D;
					boolean flipV = random01(entity.func_145782_y(), seedIndex, 947.0D) > 0.5D;
					float uMotion = (float) (random01(entity.func_145782_y(), seedIndex, 953.0D) + time * 0.014D);
					float vMotion = (float) (random01(entity.func_145782_y(), seedIndex, 959.0D) - time * 0.016D
							+ gather * 0.07F);
					drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV, uMotion, vMotion, 0.84F,
							0.84F);
				}
			}
		}

		/**
		 * Flashes flat burst quads around the impact offset during the 8 ticks after impact: up to
		 * 7 when nearer than 22 units, else 4. Pop ramps in over 1.4 ticks, and the fade runs from
		 * tick 1.2 to 8. At impactAge 0.7 with full alpha, presence is 0.5 and round(7 × 0.5)
		 * gives 4 planes. It returns when the impact projects outside the visible stretch of path,
		 * allowing 0.04 past the head.
		 */
		private void renderImpactBurst(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path, float time,
				float alpha, float partialTicks, float visibleStart, float visibleEnd, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			float impactAge = entity.getImpactAge(partialTicks);
			if (impactAge > 8.0F) {
				return;
			}

			float pop = smoothstep(MathHelper.func_76131_a(impactAge / 1.4F, 0.0F, 1.0F));
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((impactAge - 1.2F) / 6.8F, 0.0F, 1.0F));
			float presence = alpha * pop * fade;
			if (presence <= 0.01F) {
				return;
			}

			int maxPlanes = cameraDistance < 22.0D ? 7 : 4;
			int count = Math.max(1, Math.round(maxPlanes * presence));
			Vector3d impact = entity.getImpactOffset();
			float impactT = nearestPathT(path, impact);
			if (impactT < visibleStart || impactT > visibleEnd + 0.04F) {
				return;
			}

			Vector3d tangent = pathTangent(path, impactT);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);

			for (int plane = 0; plane < count; plane++) {
				// Each plane's hash depends only on entity id and plane index, so planes keep
				// their angle, distance and size while time turns them slowly.
				double seed = random01(entity.func_145782_y(), plane, 131.0D);
				double angle = seed * Math.PI * 2.0D + time * 0.08D;
				Vector3d radial = right.func_186678_a(Math.cos(angle))
						.func_178787_e(up.func_186678_a(Math.sin(angle)));
				// Planes sit 0.15 to 0.8 units out from the impact, drifting 0.04 units further
				// per tick of age, with up to ±0.14 vertical jitter.
				Vector3d center = impact.func_178787_e(radial.func_186678_a(0.15D + seed * 0.65D + impactAge * 0.04D))
						.func_178787_e(up.func_186678_a(
								(random01(entity.func_145782_y(), plane, 137.0D) - 0.5D) * 0.28D));
				Vector3d axisA = safeNormalize(radial, right);
				Vector3d axisB = safeNormalize(tangent.func_178787_e(up.func_186678_a(Math.sin(angle) * 0.25D)), up);
				// Size is 0.32 to 0.74 along the radial axis and 62% of that along the second
				// axis; drawPlane treats both as half extents.
				float size = 0.32F + (float) seed * 0.42F;
				drawPlane(stack, builder, center, axisA, axisB, size, size * 0.62F, BURST_REGION);
			}
		}

		/**
		 * Places small bug models around the path, only within 18 units of the camera. The count
		 * is max(2, round(18 × budget × clamp(visibleLength, 0.15, 1))), where budget is 0.45 for
		 * rapid aim or a dissolve. A steady half-revealed stream gives 9; rapid aim at full reveal
		 * gives 8. Each bug's t is hashed over 0..visibleLength, so during a dissolve bugs behind
		 * visibleStart are dropped rather than moved.
		 */
		private void renderBugDetails(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path, float time,
				float visibleStart, float visibleEnd, double cameraDistance, boolean rapidAim, MatrixStack stack,
				IRenderTypeBuffer buffer) {
			if (path.length < 2 || cameraDistance > 18.0D) {
				return;
			}

			if ((visibleEnd - visibleStart) <= 0.01F) {
				return;
			}

			// Bugs come from their own texture and buffer, separate from the atlas quads.
			IVertexBuilder bugBuilder = buffer.getBuffer(RenderType.func_228638_b_(BUG_TEXTURE));
			float radius = bugCloudRadius(entity);
			float visibleLength = Math.max(0.0F, visibleEnd);
			float budget = rapidAim || entity.isDissolving() ? 0.45F : 1.0F;
			int count = Math.max(2, Math.round(NEAR_BUG_DETAIL_COUNT * budget * MathHelper.func_76131_a(
					visibleLength, 0.15F, 1.0F)));
			for (int i = 0; i < count; i++) {
				// t is fixed per bug index, so as visibleLength grows the bugs spread along the
				// path with it.
				float t = (float) (random01(entity.func_145782_y(), i, 191.0D) * visibleLength);
				if (t < visibleStart || t > visibleEnd) {
					continue;
				}

				float body = swarmEnvelope(t);
				Vector3d tangent = pathTangent(path, t);
				Vector3d right = safeRight(tangent);
				Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
				double angle = random01(entity.func_145782_y(), i, 197.0D) * Math.PI * 2.0D
						+ time * (0.16D + random01(entity.func_145782_y(), i, 198.0D) * 0.08D);
				// Spread is 0.14 to 0.96 of radius × envelope; the 1.35 power biases bugs toward
				// the path centre.
				double spread = radius * body
						* (0.14D + Math.pow(random01(entity.func_145782_y(), i, 199.0D), 1.35D) * 0.82D);
				// The vertical offset uses 1.2 × angle and 70% of the spread, so bugs fill a
				// flattened, uneven ring rather than a circle.
				Vector3d pos = samplePath(path, t)
						.func_178787_e(right.func_186678_a(Math.cos(angle) * spread))
						.func_178787_e(up.func_186678_a(Math.sin(angle * 1.2D) * spread * 0.7D));
				// Each bug's translation, rotation and scale sit in their own stack level, so they
				// do not pile up across bugs.
				stack.func_227860_a_();
				stack.func_227861_a_(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
				rotateAlong(stack, tangent,
						(float) (random01(entity.func_145782_y(), i, 211.0D) * 360.0D));
				// Bug scale is 0.018 to 0.032, and the model is tinted grey between 0.09 and 0.21.
				float scale = 0.018F + (float) random01(entity.func_145782_y(), i, 223.0D) * 0.014F;
				stack.func_227862_a_(scale, scale, scale);
				float color = 0.09F + (float) random01(entity.func_145782_y(), i, 227.0D) * 0.12F;
				bugModel.func_225598_a_(stack, bugBuilder, FULL_LIGHT, OverlayTexture.field_229196_a_, color, color,
						color, 1.0F);
				stack.func_227865_b_();
			}
		}

		/**
		 * Computes one tube vertex. The twist is the per-shell phase, plus spin over time, plus a
		 * twist along the path of 7.2 + 1.55 × shell radians per unit t, plus two sine turbulence
		 * terms. The panel's base angle is rotated by the twist using the angle-sum identities.
		 * The radius is scaled by a ragged factor clamped to 0.80–1.22, and the point shifts along
		 * the tangent by up to 6.5% of the radius.
		 */
		private static Vector3d tubeSurfacePoint(int entityId, Vector3d center, Vector3d tangent, Vector3d right,
				Vector3d up, float t, double radius, float time, int shell, int ringIndex, int panelIndex,
				int panelCount, double phase, double shellSpeed, double baseCos, double baseSin) {
			int wrappedPanel = panelIndex % Math.max(1, panelCount);
			// The seed includes the ring index, so a rebuilt ring with the same index gets the
			// same per-vertex noise.
			int seedIndex = entityId * 73471 + shell * 4099 + ringIndex * 173 + wrappedPanel;
			double turbulenceSpeed = 0.58D + fastRandom01(seedIndex + 313) * 0.21D;
			double turbulence = Math.sin(time * turbulenceSpeed + t * 18.0D + wrappedPanel * 0.71D + phase) * 0.28D;
			turbulence += Math.sin(time * (0.76D + shell * 0.055D) + ringIndex * 0.87D
					+ wrappedPanel * 1.19D) * 0.16D;
			double twist = phase + time * shellSpeed + t * (7.2D + shell * 1.55D) + turbulence;
			double twistCos = Math.cos(twist);
			double twistSin = Math.sin(twist);
			double finalCos = baseCos * twistCos - baseSin * twistSin;
			double finalSin = baseSin * twistCos + baseCos * twistSin;
			Vector3d radial = safeNormalize(right.func_186678_a(finalCos).func_178787_e(up.func_186678_a(finalSin)),
					right);
			double ragged = 1.0D + Math.sin(time * (0.42D + shell * 0.034D) + ringIndex * 0.71D
					+ wrappedPanel * 0.43D + phase) * 0.09D;
			ragged += Math.sin(time * 0.61D + t * 34.0D + wrappedPanel * 1.37D) * 0.065D;
			ragged += (fastRandom01(seedIndex + 557) - 0.5D) * 0.05D;
			double forwardSurge = Math.sin(time * (0.57D + shell * 0.038D) + t * 20.0D
					+ wrappedPanel * 0.39D + phase) * radius * 0.065D;
			return center.func_178787_e(tangent.func_186678_a(forwardSurge))
					.func_178787_e(radial.func_186678_a(radius * MathHelper.func_151237_a(ragged, 0.80D, 1.22D)));
		}

		/**
		 * Computes a funnel vertex. The centre slides from the sphere centre to the path centre as
		 * smoothstep(blend) goes from 0 to 1, and near the sphere it is pushed forward by 22% of
		 * the radius. The angle twists with time and blend, and the radius is ragged within
		 * 0.84–1.16.
		 */
		private static Vector3d funnelSurfacePoint(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d[] path,
				Vector3d sphereCenter, float t, float blend, double angle, double radius, float time, int ringIndex,
				int panelIndex, int panelCount, double phase) {
			Vector3d tangent = pathTangent(path, t);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			float smoothBlend = smoothstep(blend);
			Vector3d pathCenter = samplePath(path, t);
			Vector3d center = sphereCenter.func_186678_a(1.0D - smoothBlend)
					.func_178787_e(pathCenter.func_186678_a(smoothBlend))
					.func_178787_e(tangent.func_186678_a((1.0D - smoothBlend) * radius * 0.22D));
			int wrappedPanel = panelIndex % Math.max(1, panelCount);
			double twist = phase + time * (0.16D + random01(entity.func_145782_y(), wrappedPanel, 571.0D) * 0.05D)
					+ smoothBlend * 1.8D + Math.sin(time * 0.31D + ringIndex * 0.4D + wrappedPanel * 0.52D) * 0.22D;
			Vector3d radial = safeNormalize(right.func_186678_a(Math.cos(angle + twist))
					.func_178787_e(up.func_186678_a(Math.sin(angle + twist))), right);
			int seedIndex = 14000 + ringIndex * 191 + wrappedPanel;
			double ragged = 1.0D + Math.sin(time * 0.32D + ringIndex * 0.63D + wrappedPanel * 0.57D) * 0.065D;
			ragged += (random01(entity.func_145782_y(), seedIndex, 563.0D) - 0.5D) * 0.04D;
			return center.func_178787_e(radial.func_186678_a(radius * MathHelper.func_151237_a(ragged, 0.84D, 1.16D)));
		}

		/**
		 * Maps (phi, theta) onto a sphere whose pole is the tangent: cos phi goes along the
		 * tangent, sin phi around it. At a pole the ring term is below 0.0001, so the panel is
		 * forced to 0. Every point of that row then shares one seed and one wobble, and the row
		 * collapses to a single point.
		 */
		private static Vector3d sphereSurfacePoint(AburameJutsuEntities.KikaichuSwarmEntity entity, Vector3d center,
				Vector3d tangent, Vector3d right, Vector3d up, double radius, double phi, double theta, float time,
				int shell, int latIndex, int panelIndex, int panelCount) {
			int wrappedPanel = panelIndex % Math.max(1, panelCount);
			double ring = Math.sin(phi);
			if (ring < 0.0001D) {
				wrappedPanel = 0;
			}
			double axial = Math.cos(phi);
			double direction = shell % 2 == 0 ? 1.0D : -1.0D;
			// Spin alternates direction by shell, at a rate from 0.13 plus a per-shell and hashed
			// share, and a small sine wobble keeps rows from turning rigidly.
			double spin = theta + time * direction
					* (0.13D + shell * 0.032D + random01(entity.func_145782_y(), shell, 739.0D) * 0.04D)
					+ shell * 0.31D;
			spin += Math.sin(time * (0.29D + wrappedPanel * 0.006D) + latIndex * 0.73D + shell) * 0.15D;
			Vector3d normal = safeNormalize(tangent.func_186678_a(axial)
					.func_178787_e(right.func_186678_a(Math.cos(spin) * ring))
					.func_178787_e(up.func_186678_a(Math.sin(spin) * ring)), tangent);
			int seedIndex = shell * 8191 + latIndex * 257 + wrappedPanel;
			double wobble = 1.0D + Math.sin(time * (0.24D + shell * 0.028D)
					+ latIndex * 0.9D + wrappedPanel * 0.37D) * 0.065D;
			wobble += (random01(entity.func_145782_y(), seedIndex, 733.0D) - 0.5D) * 0.04D;
			return center
					.func_178787_e(normal.func_186678_a(radius * MathHelper.func_151237_a(wobble, 0.85D, 1.15D)));
		}

		/**
		 * Returns two unit vectors perpendicular to the tangent, a quarter turn apart. The first
		 * is the radial direction at angle plus a slow wobble, and the second is offset by half
		 * that wobble.
		 */
		private static Vector3d[] shellBasis(Vector3d tangent, double angle, float time, float t, int shell) {
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			double wobble = Math.sin(time * (0.09D + shell * 0.004D) + t * 8.0D + shell) * 0.22D;
			Vector3d radial = safeNormalize(right.func_186678_a(Math.cos(angle + wobble))
					.func_178787_e(up.func_186678_a(Math.sin(angle + wobble))), right);
			Vector3d side = safeNormalize(right.func_186678_a(Math.cos(angle + Math.PI * 0.5D + wobble * 0.5D))
					.func_178787_e(up.func_186678_a(Math.sin(angle + Math.PI * 0.5D + wobble * 0.5D))), up);
			return new Vector3d[]{radial, side};
		}

		/**
		 * Shorthand that samples the full region with no UV offset.
		 */
		private static void drawPatch(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d axisA,
				Vector3d axisB, float halfA, float halfB, AtlasRegion region, boolean flipU, boolean flipV) {
			drawPatch(stack, builder, center, axisA, axisB, halfA, halfB, region, flipU, flipV, 0.0F, 0.0F, 1.0F, 1.0F);
		}

		/**
		 * Draws a rectangle centred on center, reaching halfA along axisA and halfB along axisB
		 * either way. Zero-length axes fall back to +X and world up, so the quad never has NaN
		 * corners.
		 */
		private static void drawPatch(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d axisA,
				Vector3d axisB, float halfA, float halfB, AtlasRegion region, boolean flipU, boolean flipV,
				float uLocal, float vLocal, float uSpan, float vSpan) {
			Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfA);
			Vector3d b = safeNormalize(axisB, WORLD_UP).func_186678_a(halfB);
			drawAtlasQuad(stack, builder,
					center.func_178788_d(a).func_178788_d(b),
					center.func_178787_e(a).func_178788_d(b),
					center.func_178787_e(a).func_178787_e(b),
					center.func_178788_d(a).func_178787_e(b),
					region, flipU, flipV, uLocal, vLocal, uSpan, vSpan);
		}

		/**
		 * Built like drawPatch, so sizeA and sizeB act as half extents: a size of 0.32 spans 0.64.
		 * It samples the whole region without flips.
		 */
		private static void drawPlane(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d axisA,
				Vector3d axisB, float sizeA, float sizeB, AtlasRegion region) {
			Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(sizeA);
			Vector3d b = safeNormalize(axisB, WORLD_UP).func_186678_a(sizeB);
			drawAtlasQuad(stack, builder,
					center.func_178788_d(a).func_178788_d(b),
					center.func_178787_e(a).func_178788_d(b),
					center.func_178787_e(a).func_178787_e(b),
					center.func_178788_d(a).func_178787_e(b),
					region, false, false);
		}

		/**
		 * Linear interpolation over evenly spaced points. With 33 points, t 0.5 gives scaled 16
		 * and returns path[16]. At t 1, scaled is 32 and the index is held at 31 with local 1,
		 * returning path[32] without reading past the end. An empty path gives the zero vector; a
		 * single point is returned as is.
		 */
		private static Vector3d samplePath(Vector3d[] path, float t) {
			if (path.length == 0) {
				return Vector3d.field_186680_a;
			}
			if (path.length == 1) {
				return path[0];
			}

			float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
			float scaled = clamped * (path.length - 1);
			int index = Math.min(path.length - 2, Math.max(0, (int) Math.floor(scaled)));
			float local = scaled - index;
			return path[index].func_186678_a(1.0D - local).func_178787_e(path[index + 1].func_186678_a(local));
		}

		/**
		 * Projects the point onto each segment, with the projection clamped to the segment, and
		 * keeps the closest one. The result is (segment + local) / (points − 1). With 33 points, a
		 * best hit halfway along segment 8 gives 8.5 / 32 ≈ 0.266. Segments shorter than 0.001 use
		 * local 0. Ties keep the earlier segment.
		 */
		private static float nearestPathT(Vector3d[] path, Vector3d point) {
			if (path.length < 2) {
				return 0.0F;
			}

			double bestDistance = Double.MAX_VALUE;
			float bestT = 0.0F;
			for (int i = 0; i < path.length - 1; i++) {
				Vector3d start = path[i];
				Vector3d end = path[i + 1];
				Vector3d segment = end.func_178788_d(start);
				double lengthSq = segment.func_189985_c();
				double local = lengthSq < 1.0E-6D ? 0.0D : MathHelper.func_151237_a(
						point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
				Vector3d nearest = start.func_178787_e(segment.func_186678_a(local));
				double distance = nearest.func_72436_e(point);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestT = (float) i + (float) local;
				}
			}

			return MathHelper.func_76131_a(bestT / (path.length - 1), 0.0F, 1.0F);
		}

		/**
		 * The direction of the segment containing t, so it is constant within a segment; t 1 uses
		 * the last segment. Short paths and zero-length segments give +Z.
		 */
		private static Vector3d pathTangent(Vector3d[] path, float t) {
			if (path.length < 2) {
				return new Vector3d(0.0D, 0.0D, 1.0D);
			}

			float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
			int index = Math.min(path.length - 2,
					Math.max(0, (int) Math.floor(clamped * (path.length - 1))));
			return safeNormalize(path[index + 1].func_178788_d(path[index]), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		/**
		 * Turns the stack to face the tangent: the yaw comes from the horizontal heading and the
		 * pitch from the vertical part. Only 8% of roll is applied, so a hashed roll of 0–360 adds
		 * at most 28.8.
		 */
		private static void rotateAlong(MatrixStack stack, Vector3d tangent, float roll) {
			Vector3d dir = safeNormalize(tangent, new Vector3d(0.0D, 0.0D, 1.0D));
			double horizontal = Math.sqrt(dir.field_72450_a * dir.field_72450_a + dir.field_72449_c * dir.field_72449_c);
			float yaw = (float) (Math.atan2(dir.field_72449_c, dir.field_72450_a) * 57.2957763671875D) - 90.0F;
			float pitch = (float) (Math.atan2(dir.field_72448_b, horizontal) * 57.2957763671875D);
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(90.0F + pitch + roll * 0.08F));
		}

		/**
		 * Emits four vertices in the order given, with p1 at (u0, v1), p2 at (u1, v1), p3 at (u1,
		 * v0) and p4 at (u0, v0). Callers pass the corners in winding order.
		 */
		private static void drawTexturedQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
				Vector3d p3, Vector3d p4, float u0, float u1, float v0, float v1) {
			Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			Matrix3f normal = stack.func_227866_c_().func_227872_b_();
			vertex(builder, matrix, normal, p1, u0, v1);
			vertex(builder, matrix, normal, p2, u1, v1);
			vertex(builder, matrix, normal, p3, u1, v0);
			vertex(builder, matrix, normal, p4, u0, v0);
		}

		/**
		 * Shorthand that samples the whole region.
		 */
		private static void drawAtlasQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
				Vector3d p3, Vector3d p4, AtlasRegion region, boolean flipU, boolean flipV) {
			drawAtlasQuad(stack, builder, p1, p2, p3, p4, region, flipU, flipV, 0.0F, 0.0F, 1.0F, 1.0F);
		}

		/**
		 * Picks a UV window of width span inside the region, offset by wrap01(local) × (1 − span),
		 * so it never leaves the region. Example: core region, span 0.8, uLocal 1.3: the wrap
		 * gives 0.3, the offset 0.06, and u runs from 0.03 to 0.43. A span of 1 leaves no room, so
		 * the motion terms have no effect. Flips swap the window's ends.
		 */
		private static void drawAtlasQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
				Vector3d p3, Vector3d p4, AtlasRegion region, boolean flipU, boolean flipV,
				float uLocal, float vLocal, float uSpan, float vSpan) {
			float clampedUSpan = MathHelper.func_76131_a(uSpan, 0.10F, 1.0F);
			float clampedVSpan = MathHelper.func_76131_a(vSpan, 0.10F, 1.0F);
			float uOffset = wrap01(uLocal) * (1.0F - clampedUSpan);
			float vOffset = wrap01(vLocal) * (1.0F - clampedVSpan);
			float minU = region.u(uOffset);
			float maxU = region.u(uOffset + clampedUSpan);
			float minV = region.v(vOffset);
			float maxV = region.v(vOffset + clampedVSpan);
			float u0 = flipU ? maxU : minU;
			float u1 = flipU ? minU : maxU;
			float v0 = flipV ? maxV : minV;
			float v1 = flipV ? minV : maxV;
			drawTexturedQuad(stack, builder, p1, p2, p3, p4, u0, u1, v0, v1);
		}

		/**
		 * The fractional part for negative values too: −0.25 gives 0.75.
		 */
		private static float wrap01(float value) {
			return value - (float) Math.floor(value);
		}

		/**
		 * Every vertex is white and opaque, with FULL_LIGHT and the same (0, 1, 0) normal, so
		 * shading does not change with quad facing.
		 */
		private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u,
				float v) {
			builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
					(float) point.field_72449_c).func_225586_a_(255, 255, 255, 255).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		/**
		 * Points of one ring; the array has panelCount + 1 entries, the last equal to the first.
		 */
		private static class TubeRing {
			private final Vector3d[] points;

			private TubeRing(Vector3d[] points) {
				this.points = points;
			}
		}

		/**
		 * The last non-dissolving pose of one entity; only lastSeenWorldTime changes after
		 * construction.
		 */
		private static class ActiveRenderSnapshot {
			private final Vector3d[] path;
			private final float visibleEnd;
			private final Vector3d origin;
			private long lastSeenWorldTime;

			private ActiveRenderSnapshot(Vector3d[] path, float visibleEnd, Vector3d origin, long lastSeenWorldTime) {
				this.path = path;
				this.visibleEnd = visibleEnd;
				this.origin = origin;
				this.lastSeenWorldTime = lastSeenWorldTime;
			}
		}

		/**
		 * The frozen pose of a dissolving entity. visibleEnd is clamped to 0..1, and
		 * startRenderTime anchors the trim clock.
		 */
		private static class DissolveRenderSnapshot {
			private final Vector3d[] path;
			private final float visibleEnd;
			private final Vector3d origin;
			private final float startRenderTime;
			private long lastSeenWorldTime;

			private DissolveRenderSnapshot(Vector3d[] path, float visibleEnd, Vector3d origin, float startRenderTime,
					long lastSeenWorldTime) {
				this.path = path;
				this.visibleEnd = MathHelper.func_76131_a(visibleEnd, 0.0F, 1.0F);
				this.origin = origin;
				this.startRenderTime = startRenderTime;
				this.lastSeenWorldTime = lastSeenWorldTime;
			}

			/**
			 * Trim progress over 18 render ticks through smootherstep: age 9 gives 0.5, and age 18
			 * or more gives 1. A time earlier than the start counts as age 0.
			 */
			private float getTrimProgress(float time) {
				float age = Math.max(0.0F, time - this.startRenderTime);
				return smootherstep(MathHelper.func_76131_a(age / Math.max(1.0F, 18.0F), 0.0F, 1.0F));
			}
		}

		/**
		 * Mutable eased origin for one entity, updated in place by smoothRenderOrigin.
		 */
		private static class SmoothedRenderOrigin {
			private Vector3d origin;
			private long lastSeenWorldTime;

			private SmoothedRenderOrigin(Vector3d origin, long lastSeenWorldTime) {
				this.origin = origin;
				this.lastSeenWorldTime = lastSeenWorldTime;
			}
		}
	}

	/**
	 * Draws the drain swarm by phase: 0 grows a small sphere, 1 runs a travel tube from start to
	 * target while the sphere grows to radius 8, 2 holds radius 8, and 3 runs a return tube while
	 * the sphere collapses. Other phase values draw no swarm geometry, though the base renderer is
	 * still called.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class DrainCloudRender extends EntityRenderer<AburameJutsuEntities.ChakraDrainSwarmEntity> {

		/**
		 * Per-entity eased origins. Unlike CustomRender's map, it is pruned inside
		 * smoothRenderOrigin on each call.
		 */
		private final Map<Integer, DrainSmoothedOrigin> renderOrigins = new HashMap<Integer, DrainSmoothedOrigin>();

		public DrainCloudRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(AburameJutsuEntities.ChakraDrainSwarmEntity entity, float entityYaw,
				float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			IVertexBuilder builder = buffer.getBuffer(SWARM_RENDER);
			float time = entity.field_70173_aa + partialTicks;
			int phase = entity.getSwarmPhase();
			float rawPhaseProgress = entity.getPhaseProgress(partialTicks);
			// Raw progress drives the sphere ramps; the eased value drives the head of the travel
			// tubes.
			float phaseProgress = smootherstep(rawPhaseProgress);
			Vector3d currentOrigin = renderOrigin(entity, partialTicks);
			long worldTime = entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
			Vector3d smoothedOrigin = smoothRenderOrigin(entity.func_145782_y(), currentOrigin, worldTime);
			// Offset from the live origin to the eased one. Applied to the stack below, it shifts
			// every drawn part of this entity, tubes included.
			Vector3d renderOffset = smoothedOrigin.func_178788_d(currentOrigin);
			double cameraDistance = cameraDistance(entity);
			Vector3d direction = entity.getTravelDirection();

			matrixStack.func_227860_a_();
			if (renderOffset.func_189985_c() > 1.0E-8D) {
				matrixStack.func_227861_a_(renderOffset.field_72450_a, renderOffset.field_72448_b,
						renderOffset.field_72449_c);
			}

			// The radius grows in three overlapping ramps, from 1.05 × 0.14 = 0.147 at raw
			// progress 0 to 1.05 at 1. After 66% of the phase the centre starts pulsing along the
			// travel direction and vertically.
			if (phase == 0) {
				float seedGrow = smootherstep(MathHelper.func_76131_a(rawPhaseProgress / 0.34F, 0.0F, 1.0F));
				float bodyGrow = smootherstep(MathHelper.func_76131_a((rawPhaseProgress - 0.18F) / 0.62F, 0.0F, 1.0F));
				float latePulse = smootherstep(MathHelper.func_76131_a((rawPhaseProgress - 0.66F) / 0.34F, 0.0F, 1.0F));
				float radius = 1.05F * (0.14F + seedGrow * 0.18F + bodyGrow * 0.68F);
				Vector3d pulseCenter = direction.func_186678_a(Math.sin(time * 0.42F) * 0.14D * latePulse)
						.func_178787_e(WORLD_UP.func_186678_a(Math.sin(time * 0.31F + entity.func_145782_y()) * 0.05D
								* latePulse));
				renderLayeredDrainSphere(entity, pulseCenter, direction, radius, time, 0.55F + bodyGrow * 0.45F,
						cameraDistance, matrixStack, builder);
			} else if (phase == 1) {
				// Start and target are world centres; subtracting the live origin turns them into
				// offsets within the entity's drawing space.
				Vector3d start = entity.getStartCenter().func_178788_d(currentOrigin);
				Vector3d target = entity.getTargetCenter().func_178788_d(currentOrigin);
				float sphereGrow = smootherstep(MathHelper.func_76131_a((rawPhaseProgress - 0.55F) / 0.45F, 0.0F, 1.0F));
				// The sphere stays at about 1.05 until 55% of the phase, then grows to 1.05 + 6.95
				// = 8.0, the radius phase 2 holds.
				float radius = (float) (1.0499999999999998D + 6.95D * sphereGrow);
				// The outgoing tube widens from radius 0.63 at the start to 4.0 at the target.
				renderSmoothDrainTravelPath(entity, start, target, 0.63F, 4.0F, phaseProgress, false, time,
						cameraDistance, matrixStack, builder);
				renderLayeredDrainSphere(entity, Vector3d.field_186680_a, direction, radius, time,
						MathHelper.func_76131_a(0.42F + sphereGrow * 0.58F, 0.0F, 1.0F), cameraDistance, matrixStack,
						builder);
			} else if (phase == 2) {
				renderLayeredDrainSphere(entity, Vector3d.field_186680_a, direction, 8.0F, time, 1.0F,
						cameraDistance, matrixStack, builder);
			} else if (phase == 3) {
				// The return tube runs from the start centre to the return centre, starting at
				// radius 4 and thinning toward its end to 0.63 × (1 − progress), with a floor of
				// 0.22.
				Vector3d returnStart = entity.getStartCenter().func_178788_d(currentOrigin);
				Vector3d returnTarget = entity.getReturnCenter().func_178788_d(currentOrigin);
				float collapse = smootherstep(rawPhaseProgress);
				// The sphere shrinks to 8 × 0.02 = 0.16 at the end of the phase, and its presence
				// drops to 0.14 over the last 22%.
				float radius = 8.0F * (1.0F - collapse * 0.98F);
				float headPresence = 1.0F - smootherstep(
						MathHelper.func_76131_a((rawPhaseProgress - 0.78F) / 0.22F, 0.0F, 1.0F)) * 0.86F;
				renderSmoothDrainTravelPath(entity, returnStart, returnTarget,
						4.0F, Math.max(0.22F, 0.63F * (1.0F - phaseProgress)),
						phaseProgress, true, time, cameraDistance, matrixStack, builder);
				renderLayeredDrainSphere(entity, Vector3d.field_186680_a, direction, Math.max(0.08F, radius), time,
						headPresence, cameraDistance, matrixStack, builder);
			}
			matrixStack.func_227865_b_();

			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(AburameJutsuEntities.ChakraDrainSwarmEntity entity) {
			return SWARM_ATLAS;
		}

		/**
		 * Same easing as CustomRender's but looser. It snaps beyond 7.5 units and moves 62% of the
		 * gap when more than 1.6 away, 46% when closer: 3 units behind leaves 1.14 after one call.
		 * Each call also prunes entries unseen for more than 80 ticks.
		 */
		private Vector3d smoothRenderOrigin(int entityId, Vector3d target, long worldTime) {
			DrainSmoothedOrigin smoothed = this.renderOrigins.get(Integer.valueOf(entityId));
			if (smoothed == null || worldTime - smoothed.lastSeenWorldTime > 4L) {
				smoothed = new DrainSmoothedOrigin(target, worldTime);
				this.renderOrigins.put(Integer.valueOf(entityId), smoothed);
				return target;
			}

			double distance = smoothed.origin.func_72438_d(target);
			if (distance > 7.5D) {
				smoothed.origin = target;
			} else {
				double factor = distance > 1.6D ? 0.62D : 0.46D;
				smoothed.origin = smoothed.origin
						.func_178787_e(target.func_178788_d(smoothed.origin).func_186678_a(factor));
			}
			smoothed.lastSeenWorldTime = worldTime;
			this.renderOrigins.entrySet()
					.removeIf(entry -> worldTime - entry.getValue().lastSeenWorldTime > 80L);
			return smoothed.origin;
		}

		/**
		 * Draws a single cloud volume with variant 0 and unit scales.
		 */
		private static void renderCloudVolume(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d forward, float radius, float verticalRadius, float time, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			renderCloudVolume(entity, center, forward, radius, verticalRadius, time, cameraDistance, stack, builder, 0,
					1.0F, 1.0F);
		}

		/**
		 * Draws a base volume, then up to four offset lobes, the count set by drainCloudLobeCount
		 * (radius 2.5 or more, distance under 64). Lobe k starts at a quarter turn × k plus a
		 * hashed jitter of up to 0.92 radians and drifts with time. Each lobe is 30–43% of the
		 * radius, sits 27–46% of the radius out, leans outward, and gets its own variant so its
		 * spin and texture differ.
		 */
		private static void renderOrganicCloud(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d forward, float radius, float verticalRadius, float time, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			renderCloudVolume(entity, center, forward, radius, verticalRadius, time, cameraDistance, stack, builder, 0,
					1.0F, 1.0F);

			int lobeCount = drainCloudLobeCount(cameraDistance, radius);
			if (lobeCount <= 0) {
				return;
			}

			Vector3d tangent = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			for (int lobe = 0; lobe < lobeCount; lobe++) {
				int seed = entity.func_145782_y() * 379 + lobe * 997;
				double baseAngle = Math.PI * 2.0D * lobe / 4.0D
						+ fastRandom01(seed + 1) * 0.92D;
				double driftAngle = baseAngle + Math.sin(time * (0.055D + lobe * 0.006D)
						+ lobe * 1.3D) * 0.46D;
				Vector3d radial = safeNormalize(right.func_186678_a(Math.cos(driftAngle))
						.func_178787_e(up.func_186678_a(Math.sin(driftAngle) * (0.72D + fastRandom01(seed + 2) * 0.42D))),
						right);
				double offset = radius * (0.27D + fastRandom01(seed + 3) * 0.19D);
				double forwardOffset = Math.sin(time * (0.07D + lobe * 0.009D) + lobe * 0.81D) * radius * 0.12D;
				Vector3d lobeCenter = center.func_178787_e(radial.func_186678_a(offset))
						.func_178787_e(tangent.func_186678_a(forwardOffset));
				float lobeRadius = radius * (0.30F + (float) fastRandom01(seed + 4) * 0.13F);
				float lobeVertical = lobeRadius * (0.58F + (float) fastRandom01(seed + 5) * 0.18F);
				Vector3d lobeForward = safeNormalize(tangent.func_178787_e(radial.func_186678_a(
						0.42D + fastRandom01(seed + 6) * 0.22D)), tangent);
				renderCloudVolume(entity, lobeCenter, lobeForward, lobeRadius, lobeVertical, time + lobe * 9.7F,
						cameraDistance, stack, builder, lobe + 1,
						0.82F + (float) fastRandom01(seed + 7) * 0.22F,
						0.72F + (float) fastRandom01(seed + 8) * 0.26F);
			}
		}

		/**
		 * Draws nested sphere shells, each on its own axis tilted off the travel direction and
		 * spinning at its own rate. The shell count is round(base count × clamp(0.45 + 0.55 ×
		 * presence)): near the camera at presence 0.3 that is round(7 × 0.615) = 4. Shell radius
		 * follows drainSphereShellScale from 0.45 to 1.0. The outermost shell, when there is more
		 * than one and the radius exceeds 1.1, gets a tighter radius clamp and extra breakup
		 * noise.
		 */
		private static void renderLayeredDrainSphere(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d forward, float radius, float time, float presence, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			if (radius <= 0.05F || presence <= 0.02F) {
				return;
			}

			Vector3d tangent = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d baseRight = safeRight(tangent);
			Vector3d baseUp = safeNormalize(baseRight.func_72431_c(tangent), WORLD_UP);
			int shellBudget = Math.max(1, Math.round(drainSphereShellCount(cameraDistance)
					* MathHelper.func_76131_a(0.45F + presence * 0.55F, 0.0F, 1.0F)));
			int latBands = drainSphereLatBands(cameraDistance);
			int panelCount = drainSpherePanels(cameraDistance);

			for (int shell = 0; shell < shellBudget; shell++) {
				int seed = entity.func_145782_y() * 9283 + shell * 1109;
				float shellMix = shellBudget == 1 ? 1.0F : shell / (float) (shellBudget - 1);
				float shellRadius = radius * drainSphereShellScale(shellMix);
				boolean edgeShell = shellBudget > 1 && shell == shellBudget - 1 && radius > 1.1F;
				double axisAngle = fastRandom01(seed + 1) * Math.PI * 2.0D
						+ time * (0.025D + shell * 0.005D) * (shell % 2 == 0 ? 1.0D : -1.0D);
				// The axis tilts 0.42 for the inner shell, down to 0.18 for the outer one.
				double axisTilt = 0.18D + (1.0D - shellMix) * 0.24D;
				Vector3d shellAxis = safeNormalize(tangent.func_186678_a(0.90D + fastRandom01(seed + 3) * 0.10D)
						.func_178787_e(baseRight.func_186678_a(Math.cos(axisAngle) * axisTilt))
						.func_178787_e(baseUp.func_186678_a(Math.sin(axisAngle) * axisTilt)), tangent);
				Vector3d shellRight = safeRight(shellAxis);
				Vector3d shellUp = safeNormalize(shellRight.func_72431_c(shellAxis), baseUp);
				double direction = shell % 2 == 0 ? 1.0D : -1.0D;
				double spin = time * direction * (0.31D + shell * 0.047D + fastRandom01(seed + 5) * 0.16D)
						+ fastRandom01(seed + 7) * Math.PI * 2.0D;
				Vector3d[][] points = new Vector3d[latBands + 1][panelCount + 1];

				for (int lat = 0; lat <= latBands; lat++) {
					double phi = Math.PI * lat / latBands;
					for (int panel = 0; panel <= panelCount; panel++) {
						int wrappedPanel = panel % panelCount;
						double theta = Math.PI * 2.0D * wrappedPanel / panelCount + spin;
						points[lat][panel] = drainSphereSurfacePoint(entity, center, shellAxis, shellRight, shellUp,
								shellRadius, phi, theta, time, shell, lat, wrappedPanel, shellMix, edgeShell);
					}
				}

				// The atlas region cycles core, cloud, edge and burst by shell.
				AtlasRegion region = drainLayerRegion(shell);
				for (int lat = 0; lat < latBands; lat++) {
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = points[lat][panel];
						Vector3d p01 = points[lat][panel + 1];
						Vector3d p11 = points[lat + 1][panel + 1];
						Vector3d p10 = points[lat + 1][panel];

						int packedSeed = seed + lat * 251 + panel * 47;
						boolean flipU = fastRandom01(packedSeed + 11) > 0.5D;
						boolean flipV = fastRandom01(packedSeed + 17) > 0.5D;
						// Scroll directions alternate with shell, panel and latitude parity, so
						// neighbouring quads slide against each other.
						double uDirection = (shell + panel) % 2 == 0 ? 1.0D : -1.0D;
						double vDirection = (shell + lat) % 2 == 0 ? -1.0D : 1.0D;
						float uvSpan = 0.66F + (float) fastRandom01(packedSeed + 23) * 0.16F;
						float uMotion = (float) (fastRandom01(packedSeed + 29)
								+ time * uDirection * (0.024D + shell * 0.003D));
						float vMotion = (float) (fastRandom01(packedSeed + 31)
								+ time * vDirection * (0.028D + shell * 0.004D));
						CustomRender.drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV,
								uMotion, vMotion, uvSpan, uvSpan);
					}
				}
			}
		}

		/**
		 * Places a point on a shell around axis, with theta churned by two sines. The radius
		 * factor sums breathing, crawl and hashed noise; for the edge shell it adds two breakup
		 * sines. It is clamped to 0.82–1.18, or 0.88–1.12 on the edge shell. A surge of up to 1.8%
		 * of the radius moves the point along the axis.
		 */
		private static Vector3d drainSphereSurfacePoint(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d axis, Vector3d right, Vector3d up, double radius,
				double phi, double theta, float time, int shell, int lat, int panel, float shellMix,
				boolean edgeShell) {
			double ring = Math.sin(phi);
			double axial = Math.cos(phi);
			int seed = entity.func_145782_y() * 3761 + shell * 877 + lat * 109 + panel * 37;
			double churn = Math.sin(time * (0.42D + shell * 0.023D) + lat * 0.81D + panel * 0.53D) * 0.20D;
			churn += Math.sin(time * (0.67D + fastRandom01(seed + 1) * 0.16D) + panel * 1.17D
					+ shell * 0.49D) * 0.12D;
			double angle = theta + churn;
			Vector3d normal = safeNormalize(axis.func_186678_a(axial)
					.func_178787_e(right.func_186678_a(Math.cos(angle) * ring))
					.func_178787_e(up.func_186678_a(Math.sin(angle) * ring)), axis);

			double edge = edgeShell ? 1.0D : 0.0D;
			double breathing = Math.sin(time * (0.19D + shell * 0.009D) + lat * 0.74D + panel * 0.37D + shell)
					* (0.05D + shellMix * 0.035D + edge * 0.018D);
			double crawl = Math.sin(time * (0.36D + shell * 0.018D) + theta * 2.4D + shell * 1.13D)
					* (0.04D + shellMix * 0.032D + edge * 0.016D);
			double breakup = Math.sin(theta * 3.0D + lat * 0.91D + shell * 1.7D) * edge * 0.024D;
			breakup += Math.sin(theta * 5.0D + time * 0.12D + panel * 0.67D) * edge * 0.018D;
			double ragged = 1.0D + breathing + crawl + (fastRandom01(seed + 7) - 0.5D) * 0.035D;
			ragged += breakup;
			double surge = Math.sin(time * (0.58D + shell * 0.025D) + panel * 0.71D + lat * 0.29D) * radius * 0.018D;
			return center
					.func_178787_e(normal
							.func_186678_a(radius * MathHelper.func_151237_a(ragged, edgeShell ? 0.88D : 0.82D,
									edgeShell ? 1.12D : 1.18D)))
					.func_178787_e(axis.func_186678_a(surge));
		}

		/**
		 * Draws short pulsing connectors inside a large sphere. It needs camera distance 56 or
		 * less, radius 1.2 or more and presence 0.35 or more. It makes 6 streaks under 30 units,
		 * else 3, each on a 6–10 tick cycle. Endpoints lie within 0.64 of the radius, and segments
		 * shorter than 0.2 are skipped. Longer ones are cut to 20–36% of the radius. Variants
		 * start at 120 to keep their seeds apart.
		 */
		private static void renderDrainSphereStreaks(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d tangent, Vector3d right, Vector3d up, float radius, float time,
				float presence, double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			if (cameraDistance > 56.0D || radius < 1.2F || presence < 0.35F) {
				return;
			}

			int streakCount = cameraDistance < 30.0D ? 6 : 3;
			for (int streak = 0; streak < streakCount; streak++) {
				int seed = entity.func_145782_y() * 7411 + streak * 659;
				float cycle = 6.0F + (float) fastRandom01(seed + 1) * 4.0F;
				// Phase runs from 0 to 1 over each cycle, and sin(π × phase) makes the pulse 0 at
				// the cycle ends and 1 at mid-cycle, so streaks below 0.18 are skipped near the
				// ends.
				float phase = wrap01((time + (float) fastRandom01(seed + 3) * cycle) / cycle);
				float pulse = smootherstep(MathHelper.func_76131_a((float) Math.sin(phase * Math.PI), 0.0F, 1.0F));
				if (pulse < 0.18F) {
					continue;
				}

				Vector3d start = drainSphereInteriorOffset(seed, 0, radius * 0.64F, tangent, right, up);
				Vector3d end = drainSphereInteriorOffset(seed, 1, radius * 0.64F, tangent, right, up);
				Vector3d delta = end.func_178788_d(start);
				double length = Math.sqrt(delta.func_189985_c());
				if (length < 0.2D) {
					continue;
				}

				double maxLength = radius * (0.20D + fastRandom01(seed + 5) * 0.16D);
				Vector3d cappedEnd = length > maxLength
						? start.func_178787_e(delta.func_186678_a(maxLength / length)) : end;
				renderSwarmConnector(entity, center.func_178787_e(start), center.func_178787_e(cappedEnd),
						0.12F + pulse * (0.16F + (float) fastRandom01(seed + 7) * 0.1F),
						time * 1.18F + streak * 2.1F, 120 + streak, cameraDistance, stack, builder);
			}
		}

		/**
		 * Hashes a point within a rounded volume. y is uniform in −1..1 and ring is sqrt(1 − y²);
		 * distance uses a 0.58 power, biasing points outward. The tangent part is drawn
		 * separately, within ±45% of the radius. salt 0 and 1 give the two ends of one streak.
		 */
		private static Vector3d drainSphereInteriorOffset(int seed, int salt, float radius, Vector3d tangent,
				Vector3d right, Vector3d up) {
			double theta = fastRandom01(seed + salt * 37 + 1) * Math.PI * 2.0D;
			double y = fastRandom01(seed + salt * 41 + 3) * 2.0D - 1.0D;
			double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
			double distance = Math.pow(fastRandom01(seed + salt * 43 + 5), 0.58D) * radius;
			double axial = (fastRandom01(seed + salt * 47 + 7) * 2.0D - 1.0D) * radius * 0.45D;
			return right.func_186678_a(Math.cos(theta) * ring * distance)
					.func_178787_e(up.func_186678_a(y * distance))
					.func_178787_e(tangent.func_186678_a(axial));
		}

		/**
		 * Interpolates a seven-entry scale table by shellMix: 0.5 gives scaled 3, index 3, 0.80;
		 * 0.25 gives 1.5 and 0.58 × 0.5 + 0.70 × 0.5 = 0.64.
		 */
		private static float drainSphereShellScale(float shellMix) {
			float[] anchors = {0.45F, 0.58F, 0.70F, 0.80F, 0.88F, 0.95F, 1.00F};
			float clamped = MathHelper.func_76131_a(shellMix, 0.0F, 1.0F);
			float scaled = clamped * (anchors.length - 1);
			int index = Math.min(anchors.length - 2, Math.max(0, (int) Math.floor(scaled)));
			float local = scaled - index;
			return anchors[index] * (1.0F - local) + anchors[index + 1] * local;
		}

		/**
		 * Draws the travel tube as a moving window on a wavy path. A 6-point path is built and
		 * smoothed to 49 points, and rings are spaced evenly over t. The head is progress. The
		 * tail trails by 0.72 − 0.5 × head, scaled in by a ramp, so at head 0.5 the window is
		 * about 0.012 to 0.5, and at head 1 it is 0.78 to 1. Spans of 0.012 or less, gaps under
		 * 0.05 squared and progress of 0.01 or less draw nothing.
		 */
		private static void renderSmoothDrainTravelPath(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d from, Vector3d to, float startRadius, float endRadius, float progress,
				boolean returning, float time, double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			Vector3d delta = to.func_178788_d(from);
			if (delta.func_189985_c() < 0.05D || progress <= 0.01F) {
				return;
			}

			Vector3d[] path = smoothPath(buildDrainTravelPath(entity, from, to, returning, time), 48);
			float head = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
			float eraseRamp = smootherstep(MathHelper.func_76131_a((head - 0.10F) / 0.90F, 0.0F, 1.0F));
			float tailWindow = 0.72F - head * 0.50F;
			float visibleStart = Math.max(0.0F, head - tailWindow) * eraseRamp;
			float visibleEnd = head;
			if (visibleEnd - visibleStart <= 0.012F) {
				return;
			}

			// Detail drops with distance: 2 shells, 40 rings and 12 panels under 30 units; 1
			// shell, 16 rings and 8 panels from 56.
			int shellCount = cameraDistance < 30.0D ? 2 : 1;
			int ringCount = drainSmoothTravelRingCount(cameraDistance);
			int panelCount = cameraDistance < 30.0D ? 12 : (cameraDistance < 56.0D ? 10 : 8);
			double[] cosAngles = angleCosines(panelCount);
			double[] sinAngles = angleSines(panelCount);

			for (int shell = 0; shell < shellCount; shell++) {
				AtlasRegion region = shell == 0 ? CORE_REGION : EDGE_REGION;
				double phase = fastRandom01(entity.func_145782_y() * 3779 + shell * 911
						+ (returning ? 101 : 0)) * Math.PI * 2.0D;
				double direction = returning ? -1.0D : 1.0D;
				double shellSpeed = direction
						* (0.31D + shell * 0.080D + fastRandom01(entity.func_145782_y() * 1553 + shell * 433)
								* 0.11D);
				// Two shells use 0.56 and 0.92 of the radius; a single shell uses 0.92.
				float shellScale = shellCount == 1 ? 0.92F : 0.56F + shell * 0.36F;

				for (int segment = 0; segment < ringCount; segment++) {
					float t0 = (float) segment / ringCount;
					float t1 = (float) (segment + 1) / ringCount;
					if (t1 <= visibleStart || t0 >= visibleEnd) {
						continue;
					}

					// Segment ends are clipped to the window, so the tube's head and tail move
					// smoothly rather than by whole segments.
					float c0 = Math.max(t0, visibleStart);
					float c1 = Math.min(t1, visibleEnd);
					if (c1 - c0 <= 0.001F) {
						continue;
					}

					// Seeds come from t rounded to 1/128 rather than from the loop index, so a
					// ring keeps its noise as the clip point slides within a 1/128 step.
					int stableRing0 = Math.round(c0 * 128.0F);
					int stableRing1 = Math.round(c1 * 128.0F);
					int stableSegment = Math.round(((c0 + c1) * 0.5F) * 128.0F);
					DrainTravelRing ring0 = buildSmoothDrainTravelRing(entity, path, startRadius, endRadius, c0,
							shellScale, time, shell, stableRing0, panelCount, phase, shellSpeed, cosAngles, sinAngles);
					DrainTravelRing ring1 = buildSmoothDrainTravelRing(entity, path, startRadius, endRadius, c1,
							shellScale, time, shell, stableRing1, panelCount, phase, shellSpeed, cosAngles, sinAngles);

					for (int panel = 0; panel < panelCount; panel++) {
						int seed = entity.func_145782_y() * 3313 + shell * 1009 + stableSegment * 113
								+ panel * 29 + (returning ? 70001 : 0);
						boolean flipU = fastRandom01(seed + 1) > 0.5D;
						boolean flipV = fastRandom01(seed + 5) > 0.5D;
						float uMotion = (float) (fastRandom01(seed + 9)
								+ time * (returning ? -0.028D : 0.030D));
						float vMotion = (float) (fastRandom01(seed + 13)
								+ c0 * 0.62F + time * (shell % 2 == 0 ? 0.024D : -0.026D));
						CustomRender.drawAtlasQuad(stack, builder, ring0.points[panel], ring0.points[panel + 1],
								ring1.points[panel + 1], ring1.points[panel], region, flipU, flipV,
								uMotion, vMotion, 0.78F, 0.78F);
					}
				}
			}
		}

		private static int drainSmoothTravelRingCount(double distance) {
			if (distance < 30.0D) {
				return 40;
			}
			return distance < 56.0D ? 28 : 16;
		}

		/**
		 * Builds one travel ring. The radius is interpolated from start to end and multiplied by
		 * an envelope of 0.42 at the ends and 1.0 at mid-path. It passes shell + 20 as the shell
		 * number, which changes both the seeds and the along-path twist inside
		 * drainTubeSurfacePoint: 7.2 + 1.55 × 20 = 38.2 radians per unit t for shell 0.
		 */
		private static DrainTravelRing buildSmoothDrainTravelRing(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d[] path, float startRadius, float endRadius, float t, float shellScale, float time,
				int shell, int ringIndex, int panelCount, double phase, double shellSpeed, double[] cosAngles,
				double[] sinAngles) {
			Vector3d center = drainSamplePath(path, t);
			Vector3d tangent = drainPathTangent(path, t);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			float envelope = 0.42F + (float) Math.sin(t * Math.PI) * 0.58F;
			double radius = (startRadius * (1.0F - t) + endRadius * t) * shellScale * envelope;
			Vector3d[] points = new Vector3d[panelCount + 1];

			for (int panel = 0; panel <= panelCount; panel++) {
				int wrapped = panel % panelCount;
				points[panel] = drainTubeSurfacePoint(entity.func_145782_y(), center, tangent, right, up, t, radius,
						time, shell + 20, ringIndex, wrapped, panelCount, phase, shellSpeed,
						cosAngles[wrapped], sinAngles[wrapped]);
			}

			return new DrainTravelRing(points);
		}

		/**
		 * Linear interpolation between points, with the same clamping as samplePath.
		 */
		private static Vector3d drainSamplePath(Vector3d[] path, float t) {
			if (path.length == 0) {
				return Vector3d.field_186680_a;
			}
			if (path.length == 1) {
				return path[0];
			}

			float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
			float scaled = clamped * (path.length - 1);
			int index = Math.min(path.length - 2, Math.max(0, (int) Math.floor(scaled)));
			float local = scaled - index;
			return path[index].func_186678_a(1.0D - local).func_178787_e(path[index + 1].func_186678_a(local));
		}

		/**
		 * A central difference on the smoothed path. The step is 1 / max(10, 2 × (points − 1)),
		 * which is 1/96 for 49 points. Near the ends the clamp makes it one-sided. A zero result
		 * falls back to the first-to-last chord direction, then to +Z.
		 */
		private static Vector3d drainPathTangent(Vector3d[] path, float t) {
			if (path.length < 2) {
				return new Vector3d(0.0D, 0.0D, 1.0D);
			}

			float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
			float step = 1.0F / Math.max(10.0F, (path.length - 1) * 2.0F);
			Vector3d before = drainSamplePath(path, MathHelper.func_76131_a(clamped - step, 0.0F, 1.0F));
			Vector3d after = drainSamplePath(path, MathHelper.func_76131_a(clamped + step, 0.0F, 1.0F));
			Vector3d fallback = safeNormalize(path[path.length - 1].func_178788_d(path[0]),
					new Vector3d(0.0D, 0.0D, 1.0D));
			return safeNormalize(after.func_178788_d(before), fallback);
		}

		/**
		 * The same construction as tubeSurfacePoint, with twist, turbulence, a ragged radius
		 * clamped to 0.80–1.22 and a forward surge, kept here for the drain tubes.
		 */
		private static Vector3d drainTubeSurfacePoint(int entityId, Vector3d center, Vector3d tangent, Vector3d right,
				Vector3d up, float t, double radius, float time, int shell, int ringIndex, int panelIndex,
				int panelCount, double phase, double shellSpeed, double baseCos, double baseSin) {
			int wrappedPanel = panelIndex % Math.max(1, panelCount);
			int seedIndex = entityId * 73471 + shell * 4099 + ringIndex * 173 + wrappedPanel;
			double turbulenceSpeed = 0.58D + fastRandom01(seedIndex + 313) * 0.21D;
			double turbulence = Math.sin(time * turbulenceSpeed + t * 18.0D + wrappedPanel * 0.71D + phase) * 0.28D;
			turbulence += Math.sin(time * (0.76D + shell * 0.055D) + ringIndex * 0.87D
					+ wrappedPanel * 1.19D) * 0.16D;
			double twist = phase + time * shellSpeed + t * (7.2D + shell * 1.55D) + turbulence;
			double twistCos = Math.cos(twist);
			double twistSin = Math.sin(twist);
			double finalCos = baseCos * twistCos - baseSin * twistSin;
			double finalSin = baseSin * twistCos + baseCos * twistSin;
			Vector3d radial = safeNormalize(right.func_186678_a(finalCos).func_178787_e(up.func_186678_a(finalSin)),
					right);
			double ragged = 1.0D + Math.sin(time * (0.42D + shell * 0.034D) + ringIndex * 0.71D
					+ wrappedPanel * 0.43D + phase) * 0.09D;
			ragged += Math.sin(time * 0.61D + t * 34.0D + wrappedPanel * 1.37D) * 0.065D;
			ragged += (fastRandom01(seedIndex + 557) - 0.5D) * 0.05D;
			double forwardSurge = Math.sin(time * (0.57D + shell * 0.038D) + t * 20.0D
					+ wrappedPanel * 0.39D + phase) * radius * 0.065D;
			return center.func_178787_e(tangent.func_186678_a(forwardSurge))
					.func_178787_e(radial.func_186678_a(radius * MathHelper.func_151237_a(ragged, 0.80D, 1.22D)));
		}

		/**
		 * Builds a 6-point path from start to end. Sideways sway reaches 3.4% and 1.1% of the
		 * length, and lift 1.6%, all scaled by sin(πt), so the sway is zero at the ends. The
		 * returning direction reverses the sway's time drift. The endpoints are then set back to
		 * exactly from and to.
		 */
		private static Vector3d[] buildDrainTravelPath(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d from, Vector3d to, boolean returning, float time) {
			Vector3d delta = to.func_178788_d(from);
			Vector3d tangent = safeNormalize(delta, entity.getTravelDirection());
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			double length = Math.sqrt(delta.func_189985_c());
			Vector3d[] path = new Vector3d[6];

			for (int i = 0; i < path.length; i++) {
				float t = i / (float) (path.length - 1);
				double envelope = Math.sin(t * Math.PI);
				double direction = returning ? -1.0D : 1.0D;
				double side = Math.sin(time * 0.065D * direction + t * 3.35D
						+ entity.func_145782_y() * 0.017D) * length * 0.034D * envelope;
				side += Math.sin(time * 0.045D + t * 6.7D + (returning ? 1.4D : 0.0D)) * length * 0.011D * envelope;
				double lift = Math.cos(time * 0.052D * direction + t * 2.65D
						+ entity.func_145782_y() * 0.011D) * length * 0.016D * envelope;
				path[i] = from.func_186678_a(1.0D - t).func_178787_e(to.func_186678_a(t))
						.func_178787_e(right.func_186678_a(side)).func_178787_e(up.func_186678_a(lift));
			}

			path[0] = from;
			path[path.length - 1] = to;
			return path;
		}

		/**
		 * Draws a travel trail whose ring centres are computed directly from the from–to line
		 * without smoothing. The window follows the same idea with other constants: the tail
		 * trails by 0.66 − 0.52 × head, and the ramp starts at head 0.12. Clipped ring t values
		 * are used for position, while seeds use the segment index.
		 */
		private static void renderWipedDrainTrail(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float startRadius, float endRadius, float progress, boolean returning, float time,
				double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			Vector3d delta = to.func_178788_d(from);
			if (delta.func_189985_c() < 0.05D || progress <= 0.01F) {
				return;
			}

			float head = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
			float eraseRamp = smootherstep(MathHelper.func_76131_a((head - 0.12F) / 0.88F, 0.0F, 1.0F));
			float tailWindow = 0.66F - head * 0.52F;
			float visibleStart = Math.max(0.0F, head - tailWindow) * eraseRamp;
			float visibleEnd = head;
			if (visibleEnd - visibleStart <= 0.012F) {
				return;
			}

			int shellCount = cameraDistance < 30.0D ? 2 : 1;
			int segmentCount = drainTrailSegmentCount(cameraDistance);
			int panelCount = drainTrailPanelCount(cameraDistance);
			double[] cosAngles = angleCosines(panelCount);
			double[] sinAngles = angleSines(panelCount);

			for (int shell = 0; shell < shellCount; shell++) {
				AtlasRegion region = shell == 0 ? CORE_REGION : EDGE_REGION;
				float shellScale = shellCount == 1 ? 0.92F : 0.58F + shell * 0.36F;

				for (int segment = 0; segment < segmentCount; segment++) {
					float t0 = (float) segment / segmentCount;
					float t1 = (float) (segment + 1) / segmentCount;
					if (t1 <= visibleStart || t0 >= visibleEnd) {
						continue;
					}

					float c0 = Math.max(t0, visibleStart);
					float c1 = Math.min(t1, visibleEnd);
					Vector3d[] ring0 = buildDrainTrailRing(entity, from, to, startRadius, endRadius,
							c0, shellScale, shell, segment, returning, time, panelCount, cosAngles, sinAngles);
					Vector3d[] ring1 = buildDrainTrailRing(entity, from, to, startRadius, endRadius,
							c1, shellScale, shell, segment + 1, returning, time, panelCount, cosAngles, sinAngles);
					for (int panel = 0; panel < panelCount; panel++) {
						int seed = entity.func_145782_y() * 3313 + shell * 1009 + segment * 113
								+ panel * 29 + (returning ? 70001 : 0);
						boolean flipU = fastRandom01(seed + 1) > 0.5D;
						boolean flipV = fastRandom01(seed + 5) > 0.5D;
						float uMotion = (float) (fastRandom01(seed + 9)
								+ time * (returning ? -0.030D : 0.032D));
						float vMotion = (float) (fastRandom01(seed + 13)
								+ c0 * 0.70F + time * (shell % 2 == 0 ? 0.026D : -0.028D));
						CustomRender.drawAtlasQuad(stack, builder, ring0[panel], ring0[panel + 1], ring1[panel + 1],
								ring1[panel], region, flipU, flipV, uMotion, vMotion, 0.76F, 0.76F);
					}
				}
			}
		}

		/**
		 * Builds one trail ring. The frame comes from the local tangent of the wavy centre line;
		 * the radius is interpolated and shaped by 0.36 + 0.64 × sin(πt). The twist reverses for a
		 * return, and each point gets sine turbulence and a ragged factor within 0.87 to 1.13.
		 */
		private static Vector3d[] buildDrainTrailRing(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float startRadius, float endRadius, float t, float shellScale, int shell, int ringIndex,
				boolean returning, float time, int panelCount, double[] cosAngles, double[] sinAngles) {
			Vector3d baseTangent = safeNormalize(to.func_178788_d(from), entity.getTravelDirection());
			Vector3d baseRight = safeRight(baseTangent);
			Vector3d baseUp = safeNormalize(baseRight.func_72431_c(baseTangent), WORLD_UP);
			Vector3d center = drainTrailCenter(entity, from, to, t, time, shell, baseTangent, baseRight, baseUp);
			Vector3d tangent = drainTrailTangent(entity, from, to, t, time, shell, baseTangent, baseRight, baseUp);
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), baseUp);
			float radius = (startRadius * (1.0F - t) + endRadius * t) * shellScale
					* (0.36F + (float) Math.sin(t * Math.PI) * 0.64F);
			double twistDirection = returning ? -1.0D : 1.0D;
			double twist = time * twistDirection * (0.44D + shell * 0.09D)
					+ t * (5.8D + shell * 1.2D) + shell * 0.71D;
			Vector3d[] points = new Vector3d[panelCount + 1];

			for (int panel = 0; panel <= panelCount; panel++) {
				int wrapped = panel % panelCount;
				double turbulence = Math.sin(time * 0.52D + ringIndex * 0.73D + wrapped * 0.57D + shell) * 0.22D;
				double cos = cosAngles[wrapped];
				double sin = sinAngles[wrapped];
				double angleCos = cos * Math.cos(twist + turbulence) - sin * Math.sin(twist + turbulence);
				double angleSin = sin * Math.cos(twist + turbulence) + cos * Math.sin(twist + turbulence);
				double ragged = 1.0D + Math.sin(time * 0.38D + t * 16.0D + wrapped * 0.81D + shell) * 0.13D;
				points[panel] = center.func_178787_e(right.func_186678_a(angleCos * radius * ragged))
						.func_178787_e(up.func_186678_a(angleSin * radius * ragged));
			}
			return points;
		}

		/**
		 * A central difference with step 0.018 on the wavy centre line; if clamping leaves less
		 * than 0.001 between the two samples, the straight line direction is used.
		 */
		private static Vector3d drainTrailTangent(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float t, float time, int shell, Vector3d baseTangent, Vector3d right, Vector3d up) {
			float step = 0.018F;
			float beforeT = MathHelper.func_76131_a(t - step, 0.0F, 1.0F);
			float afterT = MathHelper.func_76131_a(t + step, 0.0F, 1.0F);
			if (afterT - beforeT < 0.001F) {
				return baseTangent;
			}
			Vector3d before = drainTrailCenter(entity, from, to, beforeT, time, shell, baseTangent, right, up);
			Vector3d after = drainTrailCenter(entity, from, to, afterT, time, shell, baseTangent, right, up);
			return safeNormalize(after.func_178788_d(before), baseTangent);
		}

		/**
		 * A point on the straight line plus side, lift and forward waves. The side and lift waves
		 * scale with the line's length; the forward surge is a fixed ±0.09. All are multiplied by
		 * sin(πt), so the ends stay on from and to.
		 */
		private static Vector3d drainTrailCenter(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float t, float time, int shell, Vector3d tangent, Vector3d right, Vector3d up) {
			Vector3d base = from.func_186678_a(1.0D - t).func_178787_e(to.func_186678_a(t));
			double distance = Math.sqrt(to.func_178788_d(from).func_189985_c());
			double envelope = Math.sin(t * Math.PI);
			double sideWave = Math.sin(time * (0.16D + shell * 0.018D) + t * 4.2D
					+ entity.func_145782_y() * 0.013D) * distance * 0.038D * envelope;
			sideWave += Math.sin(time * 0.09D + t * 8.1D + shell * 0.77D) * distance * 0.015D * envelope;
			double liftWave = Math.cos(time * (0.13D + shell * 0.015D) + t * 3.1D + shell * 0.61D)
					* distance * 0.020D * envelope;
			double surge = Math.sin(time * 0.24D + t * 6.0D + shell) * 0.09D * envelope;
			return base.func_178787_e(right.func_186678_a(sideWave))
					.func_178787_e(up.func_186678_a(liftWave))
					.func_178787_e(tangent.func_186678_a(surge));
		}

		/**
		 * Layers a swarm body in order: a continuous base shell, drifting pockets kept inside the
		 * body, thickening bands, and inner streaks at 68% and 72% of the radii.
		 */
		private static void renderLivingSwarmField(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d forward, float radius, float verticalRadius, float time, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			Vector3d tangent = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);

			renderContinuousSwarmBase(entity, center, tangent, right, up, radius, verticalRadius, time, cameraDistance,
					stack, builder);

			int pocketCount = embeddedPocketCount(cameraDistance);
			for (int cell = 0; cell < pocketCount; cell++) {
				int seed = entity.func_145782_y() * 104729 + cell * 1543;
				CellMotion motion = swarmCellMotion(seed, cell, radius * 0.34F, verticalRadius * 0.42F, time,
						tangent, right, up);
				// Pockets whose pulse scale is below 0.22 are skipped for the frame, so pockets
				// appear and vanish as their compress cycle runs.
				if (motion.scale < 0.22F) {
					continue;
				}

				// Pocket centres are pulled back into an ellipsoid of 46% and 56% of the radii, so
				// a drifting pocket does not poke out of the base.
				Vector3d safeOffset = clampToSwarmBody(motion.offset, tangent, right, up,
						radius * 0.46F, verticalRadius * 0.56F);
				float cellRadius = radius * (0.25F + (float) fastRandom01(seed + 19) * 0.12F)
						* (0.76F + motion.scale * 0.34F);
				float cellVertical = cellRadius * (0.58F + (float) fastRandom01(seed + 23) * 0.28F);
				Vector3d cellForward = safeNormalize(tangent.func_178787_e(
						right.func_186678_a((fastRandom01(seed + 29) - 0.5D) * 0.58D))
						.func_178787_e(up.func_186678_a((fastRandom01(seed + 31) - 0.5D) * 0.34D)), tangent);
				renderSwarmCell(entity, center.func_178787_e(safeOffset), cellForward, cellRadius, cellVertical,
						time + motion.timeShift, cell, cameraDistance, stack, builder);
			}

			renderInternalThickeningBands(entity, center, tangent, right, up, radius, verticalRadius, time,
					cameraDistance, stack, builder);
			renderInnerStreaks(entity, center, tangent, right, up, radius * 0.68F, verticalRadius * 0.72F, time,
					cameraDistance, stack, builder);
		}

		/**
		 * Draws up to three ellipsoid shells at 0.72 to 1.0 of the radii, drifting in alternating
		 * directions. Density falls at 32 and 58 units.
		 */
		private static void renderContinuousSwarmBase(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d tangent, Vector3d right, Vector3d up, float radius, float verticalRadius,
				float time, double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			int shellCount = cameraDistance < 32.0D ? 3 : cameraDistance < 58.0D ? 2 : 1;
			int latBands = cameraDistance < 32.0D ? 7 : cameraDistance < 58.0D ? 5 : 4;
			int panelCount = cameraDistance < 32.0D ? 16 : cameraDistance < 58.0D ? 12 : 8;

			for (int shell = 0; shell < shellCount; shell++) {
				float shellScale = shellCount == 1 ? 0.98F
						: 0.72F + 0.28F * shell / Math.max(1, shellCount - 1);
				double drift = (shell % 2 == 0 ? 1.0D : -1.0D) * time * (0.035D + shell * 0.011D);
				Vector3d[][] points = new Vector3d[latBands + 1][panelCount + 1];

				for (int lat = 0; lat <= latBands; lat++) {
					double phi = Math.PI * lat / latBands;
					for (int panel = 0; panel <= panelCount; panel++) {
						int wrapped = panel % panelCount;
						double theta = Math.PI * 2.0D * wrapped / panelCount + drift;
						points[lat][panel] = continuousSwarmPoint(entity, center, tangent, right, up,
								radius * shellScale, verticalRadius * shellScale, phi, theta, time, shell, lat,
								wrapped);
					}
				}

				for (int lat = 0; lat < latBands; lat++) {
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = points[lat][panel];
						Vector3d p01 = points[lat][panel + 1];
						Vector3d p11 = points[lat + 1][panel + 1];
						Vector3d p10 = points[lat + 1][panel];
						int seed = entity.func_145782_y() * 7331 + shell * 997 + lat * 89 + panel * 31;
						// Shell 0 uses the core quadrant; outer shells cycle regions by shell and
						// panel.
						AtlasRegion region = shell == 0 ? CORE_REGION : drainCloudRegion(shell, panel);
						boolean flipU = fastRandom01(seed + 1) > 0.5D;
						boolean flipV = fastRandom01(seed + 3) > 0.5D;
						float uMotion = (float) (fastRandom01(seed + 7)
								+ time * ((shell + panel) % 2 == 0 ? 0.014D : -0.017D));
						float vMotion = (float) (fastRandom01(seed + 11)
								+ time * ((lat + shell) % 2 == 0 ? -0.018D : 0.015D));
						float uvSpan = 0.72F + (float) fastRandom01(seed + 13) * 0.15F;
						CustomRender.drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV,
								uMotion, vMotion, uvSpan, uvSpan);
					}
				}
			}
		}

		/**
		 * Places a base-shell point on an ellipsoid. The edge morph blends between two hashed
		 * values over a 5–8 tick step with smootherstep, so the outline changes shape without
		 * popping. Three travelling sine bulges and a small ripple are added. The factor is
		 * clamped to 0.72–1.34, and the tangent axis is shortened to 42–56% of the radius.
		 */
		private static Vector3d continuousSwarmPoint(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d tangent, Vector3d right, Vector3d up, double radius, double verticalRadius,
				double phi, double theta, float time, int shell, int lat, int panel) {
			double ring = Math.sin(phi);
			double axial = Math.cos(phi);
			int seed = entity.func_145782_y() * 4517 + shell * 1087 + lat * 113 + panel * 43;
			float morphDuration = 5.0F + (float) fastRandom01(seed + 1) * 3.0F;
			float shifted = time + (float) fastRandom01(seed + 3) * morphDuration;
			int step = (int) Math.floor(shifted / morphDuration);
			float local = shifted / morphDuration - step;
			double morphA = edgeMorph(seed, step);
			double morphB = edgeMorph(seed, step + 1);
			double morph = morphA * (1.0D - smootherstep(local)) + morphB * smootherstep(local);

			double travelingBulge = 0.0D;
			for (int bulge = 0; bulge < 3; bulge++) {
				double wave = theta * (1.0D + bulge * 0.35D) + time * (0.22D + bulge * 0.09D)
						+ bulge * 2.1D + shell * 0.7D;
				travelingBulge += Math.sin(wave) * (0.055D + bulge * 0.018D);
			}

			double ragged = 1.0D + morph * 0.18D + travelingBulge;
			ragged += Math.sin(time * 0.31D + lat * 0.77D + panel * 0.49D + shell) * 0.045D;
			double sideStretch = 1.0D + Math.sin(time * 0.061D + shell * 0.8D) * 0.08D;
			double upStretch = 1.0D + Math.cos(time * 0.052D + shell * 1.1D) * 0.07D;
			Vector3d radial = right.func_186678_a(Math.cos(theta) * ring * radius * sideStretch)
					.func_178787_e(up.func_186678_a(Math.sin(theta) * ring * verticalRadius * upStretch));
			Vector3d length = tangent.func_186678_a(axial * radius
					* (0.42D + fastRandom01(seed + 7) * 0.14D));
			return center.func_178787_e(radial.func_178787_e(length)
					.func_186678_a(MathHelper.func_151237_a(ragged, 0.72D, 1.34D)));
		}

		/**
		 * Returns a hashed value in −1..1 for the given step, so neighbouring steps give
		 * independent targets for the morph to blend between.
		 */
		private static double edgeMorph(int seed, int step) {
			return fastRandom01(seed + step * 7919 + 17) * 2.0D - 1.0D;
		}

		/**
		 * Draws one small, coarse ellipsoid (3 bands by 6 panels near the camera) whose panels
		 * spin and wobble. Its regions come from livingCellRegion, and each quad scrolls at its
		 * own hashed speed.
		 */
		private static void renderSwarmCell(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d forward, float radius, float verticalRadius, float time, int cell, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			int latBands = cameraDistance < 30.0D ? 3 : 2;
			int panelCount = cameraDistance < 30.0D ? 6 : 5;
			Vector3d tangent = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			Vector3d[][] points = new Vector3d[latBands + 1][panelCount + 1];
			int seed = entity.func_145782_y() * 1777 + cell * 811;
			double spin = time * (0.11D + fastRandom01(seed + 1) * 0.19D)
					* (cell % 2 == 0 ? 1.0D : -1.0D)
					+ fastRandom01(seed + 3) * Math.PI * 2.0D;

			for (int lat = 0; lat <= latBands; lat++) {
				double phi = Math.PI * lat / latBands;
				for (int panel = 0; panel <= panelCount; panel++) {
					int wrappedPanel = panel % panelCount;
					double theta = Math.PI * 2.0D * wrappedPanel / panelCount + spin;
					theta += Math.sin(time * (0.46D + cell * 0.005D) + lat * 0.93D
							+ wrappedPanel * 0.71D) * 0.44D;
					points[lat][panel] = swarmCellPoint(entity, center, tangent, right, up, radius, verticalRadius,
							phi, theta, time, cell, lat, wrappedPanel);
				}
			}

			for (int lat = 0; lat < latBands; lat++) {
				for (int panel = 0; panel < panelCount; panel++) {
					Vector3d p00 = points[lat][panel];
					Vector3d p01 = points[lat][panel + 1];
					Vector3d p11 = points[lat + 1][panel + 1];
					Vector3d p10 = points[lat + 1][panel];
					int packedSeed = seed + lat * 97 + panel * 37;
					AtlasRegion region = livingCellRegion(cell, lat, panel);
					boolean flipU = fastRandom01(packedSeed + 7) > 0.5D;
					boolean flipV = fastRandom01(packedSeed + 11) > 0.5D;
					double uDirection = cell % 3 == 0 ? -1.0D : 1.0D;
					double vDirection = (cell + lat + panel) % 2 == 0 ? 1.0D : -1.0D;
					float uMotion = (float) (fastRandom01(packedSeed + 17) + time * uDirection
							* (0.025D + fastRandom01(packedSeed + 19) * 0.036D));
					float vMotion = (float) (fastRandom01(packedSeed + 23) + time * vDirection
							* (0.027D + fastRandom01(packedSeed + 29) * 0.034D));
					float uvSpan = 0.52F + (float) fastRandom01(packedSeed + 31) * 0.22F;
					CustomRender.drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV,
							uMotion, vMotion, uvSpan, uvSpan);
				}
			}
		}

		/**
		 * Places a cell point with hashed per-vertex stretch on the two side axes, a tangent
		 * length of 34–72% of the radius, and a wobble clamped to 0.66–1.42.
		 */
		private static Vector3d swarmCellPoint(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d tangent, Vector3d right, Vector3d up, double radius, double verticalRadius, double phi,
				double theta, float time, int cell, int lat, int panel) {
			double ring = Math.sin(phi);
			double axial = Math.cos(phi);
			int seed = entity.func_145782_y() * 4099 + cell * 271 + lat * 43 + panel;
			double stretchA = 0.82D + fastRandom01(seed + 1) * 0.46D;
			double stretchB = 0.76D + fastRandom01(seed + 5) * 0.42D;
			double radialWobble = 1.0D + Math.sin(time * (0.62D + fastRandom01(seed + 7) * 0.34D)
					+ lat * 1.21D + panel * 0.74D) * 0.19D;
			radialWobble += Math.sin(time * 0.27D + cell * 0.89D + panel * 1.33D) * 0.08D;

			Vector3d radial = right.func_186678_a(Math.cos(theta) * ring * radius * stretchA)
					.func_178787_e(up.func_186678_a(Math.sin(theta) * ring * verticalRadius * stretchB));
			Vector3d length = tangent.func_186678_a(axial * radius
					* (0.34D + fastRandom01(seed + 9) * 0.38D));
			return center.func_178787_e(radial.func_178787_e(length)
					.func_186678_a(MathHelper.func_151237_a(radialWobble, 0.66D, 1.42D)));
		}

		/**
		 * Connects pairs of moving cells with short pulsing tubes. Pairs come from floorMod: with
		 * 12 cells, bridge 0 joins 1 and 3, and bridge 1 joins 6 and 11. cellCount must be
		 * positive, since Math.floorMod throws for 0. Endpoints closer than 0.30 are skipped, and
		 * longer spans are cut to 42–66% of the radius.
		 */
		private static void renderSwarmBridges(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d tangent, Vector3d right, Vector3d up, float radius, float verticalRadius, float time,
				int cellCount, double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			int bridgeCount = cameraDistance < 30.0D ? 7 : cameraDistance < 56.0D ? 5 : 3;
			for (int bridge = 0; bridge < bridgeCount; bridge++) {
				int a = Math.floorMod(bridge * 5 + 1, cellCount);
				int b = Math.floorMod(a + 2 + bridge * 3, cellCount);
				int seed = entity.func_145782_y() * 4567 + bridge * 1237;
				float cycle = 8.0F + (float) fastRandom01(seed + 1) * 5.0F;
				float phase = wrap01((time + (float) fastRandom01(seed + 3) * cycle) / cycle);
				float presence = smootherstep(MathHelper.func_76131_a((float) Math.sin(phase * Math.PI), 0.0F, 1.0F));
				if (presence < 0.26F) {
					continue;
				}

				Vector3d from = center.func_178787_e(swarmCellMotion(
						entity.func_145782_y() * 104729 + a * 1543, a, radius, verticalRadius, time, tangent, right,
						up).offset);
				Vector3d to = center.func_178787_e(swarmCellMotion(
						entity.func_145782_y() * 104729 + b * 1543, b, radius, verticalRadius, time, tangent, right,
						up).offset);
				Vector3d delta = to.func_178788_d(from);
				double length = Math.sqrt(delta.func_189985_c());
				if (length < 0.30D) {
					continue;
				}

				double maxLength = radius * (0.42D + fastRandom01(seed + 7) * 0.24D);
				Vector3d end = length > maxLength
						? from.func_178787_e(delta.func_186678_a(maxLength / length)) : to;
				renderSwarmConnector(entity, from, end, 0.18F + presence * (0.24F + (float) fastRandom01(seed + 11) * 0.16F),
						time + bridge * 2.3F, bridge, cameraDistance, stack, builder);
			}
		}

		/**
		 * Draws thick pulsing connectors inside the body. Each band's ends are hashed, then
		 * clamped into 55% and 66% of the radii. Spans under 0.25 are skipped and longer ones cut
		 * to 20–35% of the radius. Tube radius grows with presence from 0.26 to as much as 0.70.
		 */
		private static void renderInternalThickeningBands(AburameJutsuEntities.ChakraDrainSwarmEntity entity,
				Vector3d center, Vector3d tangent, Vector3d right, Vector3d up, float radius, float verticalRadius,
				float time, double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			int bandCount = cameraDistance < 30.0D ? 8 : cameraDistance < 56.0D ? 5 : 3;
			for (int band = 0; band < bandCount; band++) {
				int seed = entity.func_145782_y() * 6221 + band * 829;
				float cycle = 5.0F + (float) fastRandom01(seed + 1) * 4.0F;
				float phase = wrap01((time + (float) fastRandom01(seed + 3) * cycle) / cycle);
				float presence = smootherstep(MathHelper.func_76131_a((float) Math.sin(phase * Math.PI), 0.0F, 1.0F));
				if (presence < 0.18F) {
					continue;
				}

				Vector3d fromOffset = clampToSwarmBody(swarmFieldOffset(seed, 0, radius * 0.45F, verticalRadius * 0.54F,
						tangent, right, up), tangent, right, up, radius * 0.55F, verticalRadius * 0.66F);
				Vector3d toOffset = clampToSwarmBody(swarmFieldOffset(seed, 1, radius * 0.45F, verticalRadius * 0.54F,
						tangent, right, up), tangent, right, up, radius * 0.55F, verticalRadius * 0.66F);
				Vector3d delta = toOffset.func_178788_d(fromOffset);
				double length = Math.sqrt(delta.func_189985_c());
				if (length < 0.25D) {
					continue;
				}

				double maxLength = radius * (0.20D + fastRandom01(seed + 7) * 0.15D);
				Vector3d endOffset = length > maxLength
						? fromOffset.func_178787_e(delta.func_186678_a(maxLength / length)) : toOffset;
				float tubeRadius = 0.26F + presence * (0.28F + (float) fastRandom01(seed + 11) * 0.16F);
				renderSwarmConnector(entity, center.func_178787_e(fromOffset), center.func_178787_e(endOffset),
						tubeRadius, time + band * 1.7F, 70 + band, cameraDistance, stack, builder);
			}
		}

		/**
		 * Treats the offset as lying on an ellipsoid with side, height and tangent limits, the
		 * tangent limit being 52% of radius. Inside, it is returned unchanged. Outside, it is
		 * scaled back by 1 / sqrt(norm): an offset at twice the side limit has norm 4 and is
		 * halved. Limits are floored at 0.001 to avoid division by zero.
		 */
		private static Vector3d clampToSwarmBody(Vector3d offset, Vector3d tangent, Vector3d right, Vector3d up,
				float radius, float verticalRadius) {
			double side = offset.func_72430_b(right);
			double height = offset.func_72430_b(up);
			double axial = offset.func_72430_b(tangent);
			double sideLimit = Math.max(0.001D, radius);
			double heightLimit = Math.max(0.001D, verticalRadius);
			double axialLimit = Math.max(0.001D, radius * 0.52D);
			double norm = side * side / (sideLimit * sideLimit)
					+ height * height / (heightLimit * heightLimit)
					+ axial * axial / (axialLimit * axialLimit);
			if (norm <= 1.0D) {
				return offset;
			}

			double scale = 1.0D / Math.sqrt(norm);
			return right.func_186678_a(side * scale)
					.func_178787_e(up.func_186678_a(height * scale))
					.func_178787_e(tangent.func_186678_a(axial * scale));
		}

		/**
		 * Slides fixed-length streaks through the body. Each streak moves from its start offset to
		 * its end offset at a hashed speed, wraps back to the start, and is drawn as a segment
		 * 22–38% of the radius long, centred on the moving point.
		 */
		private static void renderInnerStreaks(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d tangent, Vector3d right, Vector3d up, float radius, float verticalRadius, float time,
				double cameraDistance, MatrixStack stack, IVertexBuilder builder) {
			int streakCount = cameraDistance < 30.0D ? 7 : cameraDistance < 56.0D ? 4 : 2;
			for (int streak = 0; streak < streakCount; streak++) {
				int seed = entity.func_145782_y() * 9127 + streak * 667;
				float speed = 5.0F + (float) fastRandom01(seed + 1) * 4.0F;
				float progress = wrap01(time * speed * 0.05F + (float) fastRandom01(seed + 3));
				Vector3d start = swarmFieldOffset(seed, 0, radius * 0.82F, verticalRadius * 0.78F, tangent, right, up);
				Vector3d end = swarmFieldOffset(seed, 1, radius * 0.82F, verticalRadius * 0.78F, tangent, right, up);
				Vector3d cursor = center.func_178787_e(start.func_186678_a(1.0D - progress)
						.func_178787_e(end.func_186678_a(progress)));
				Vector3d path = safeNormalize(end.func_178788_d(start), tangent);
				double length = radius * (0.22D + fastRandom01(seed + 5) * 0.16D);
				Vector3d from = cursor.func_178788_d(path.func_186678_a(length * 0.5D));
				Vector3d to = cursor.func_178787_e(path.func_186678_a(length * 0.5D));
				renderSwarmConnector(entity, from, to, 0.10F + (float) fastRandom01(seed + 7) * 0.12F,
						time * 1.35F + streak, 40 + streak, cameraDistance, stack, builder);
			}
		}

		/**
		 * Draws a short twisting tube between two points, 3 segments by 5 panels near the camera,
		 * else 2 by 4. The rings swell from 0.38 of tubeRadius at the ends to full width mid-tube.
		 * Variants that are multiples of 3 use the core quadrant; others use the edge. Segments
		 * shorter than 0.2 or radii of 0.02 or less draw nothing.
		 */
		private static void renderSwarmConnector(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float tubeRadius, float time, int variant, double cameraDistance, MatrixStack stack,
				IVertexBuilder builder) {
			Vector3d delta = to.func_178788_d(from);
			if (delta.func_189985_c() < 0.04D || tubeRadius <= 0.02F) {
				return;
			}

			int segmentCount = cameraDistance < 30.0D ? 3 : 2;
			int panelCount = cameraDistance < 30.0D ? 5 : 4;
			double[] cosAngles = angleCosines(panelCount);
			double[] sinAngles = angleSines(panelCount);
			Vector3d tangent = safeNormalize(delta, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
			Vector3d[][] rings = new Vector3d[segmentCount + 1][panelCount + 1];

			for (int segment = 0; segment <= segmentCount; segment++) {
				float t = segment / (float) segmentCount;
				Vector3d ringCenter = from.func_186678_a(1.0D - t).func_178787_e(to.func_186678_a(t));
				float envelope = 0.38F + (float) Math.sin(t * Math.PI) * 0.62F;
				for (int panel = 0; panel <= panelCount; panel++) {
					int wrapped = panel % panelCount;
					double twist = time * (0.32D + variant * 0.006D) + t * 1.9D
							+ Math.sin(time * 0.51D + wrapped * 0.9D + variant) * 0.20D;
					double cos = cosAngles[wrapped] * Math.cos(twist) - sinAngles[wrapped] * Math.sin(twist);
					double sin = sinAngles[wrapped] * Math.cos(twist) + cosAngles[wrapped] * Math.sin(twist);
					double ragged = 1.0D + Math.sin(time * 0.43D + segment * 0.7D + wrapped * 1.1D) * 0.16D;
					rings[segment][panel] = ringCenter
							.func_178787_e(right.func_186678_a(cos * tubeRadius * envelope * ragged))
							.func_178787_e(up.func_186678_a(sin * tubeRadius * envelope * ragged));
				}
			}

			AtlasRegion region = variant % 3 == 0 ? CORE_REGION : EDGE_REGION;
			for (int segment = 0; segment < segmentCount; segment++) {
				for (int panel = 0; panel < panelCount; panel++) {
					int seed = entity.func_145782_y() * 97 + variant * 311 + segment * 17 + panel;
					CustomRender.drawAtlasQuad(stack, builder, rings[segment][panel], rings[segment][panel + 1],
							rings[segment + 1][panel + 1], rings[segment + 1][panel], region,
							fastRandom01(seed + 1) > 0.5D, fastRandom01(seed + 3) > 0.5D,
							(float) (fastRandom01(seed + 5) + time * 0.036D),
							(float) (fastRandom01(seed + 7) - time * 0.039D), 0.58F, 0.58F);
				}
			}
		}

		/**
		 * Moves a cell between hashed targets: every 6–10 ticks it eases from the target of one
		 * step to the next with smootherstep. A separate 7–13 tick pulse plus jitter sets scale
		 * within 0..1.18. The hashed timeShift of up to 23 ticks gives each cell its own animation
		 * clock.
		 */
		private static CellMotion swarmCellMotion(int seed, int cell, float radius, float verticalRadius, float time,
				Vector3d tangent, Vector3d right, Vector3d up) {
			float duration = 6.0F + (float) fastRandom01(seed + 1) * 4.0F;
			float shiftedTime = time + (float) fastRandom01(seed + 3) * duration;
			int step = (int) Math.floor(shiftedTime / duration);
			float local = shiftedTime / duration - step;
			float eased = smootherstep(local);
			Vector3d from = swarmCellTarget(seed, cell, step, radius, verticalRadius, tangent, right, up);
			Vector3d to = swarmCellTarget(seed, cell, step + 1, radius, verticalRadius, tangent, right, up);
			float pulseDuration = 7.0F + (float) fastRandom01(seed + 11) * 6.0F;
			float pulsePhase = wrap01((time + (float) fastRandom01(seed + 13) * pulseDuration) / pulseDuration);
			float compress = smootherstep(MathHelper.func_76131_a((float) Math.sin(pulsePhase * Math.PI), 0.0F, 1.0F));
			float jitter = (float) Math.sin(time * (0.7D + fastRandom01(seed + 17) * 0.55D) + cell * 1.91D) * 0.07F;
			return new CellMotion(
					from.func_186678_a(1.0D - eased).func_178787_e(to.func_186678_a(eased)),
					MathHelper.func_76131_a(0.48F + compress * 0.62F + jitter, 0.0F, 1.18F),
					(float) fastRandom01(seed + 19) * 23.0F);
		}

		/**
		 * Mixes step and cell into the seed, so each step yields a new target for the same cell.
		 */
		private static Vector3d swarmCellTarget(int seed, int cell, int step, float radius, float verticalRadius,
				Vector3d tangent, Vector3d right, Vector3d up) {
			return swarmFieldOffset(seed + step * 4861 + cell * 173, step, radius, verticalRadius,
					tangent, right, up);
		}

		/**
		 * Hashes an offset within an ellipsoid. A 0.52 power on the distance biases points
		 * outward, and the side and vertical spreads run from 10% to 92% of their radii. The
		 * tangent part is drawn separately within ±46% of the radius.
		 */
		private static Vector3d swarmFieldOffset(int seed, int salt, float radius, float verticalRadius,
				Vector3d tangent, Vector3d right, Vector3d up) {
			double theta = fastRandom01(seed + salt * 31 + 1) * Math.PI * 2.0D;
			double y = fastRandom01(seed + salt * 37 + 3) * 2.0D - 1.0D;
			double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
			double distance = Math.pow(fastRandom01(seed + salt * 41 + 5), 0.52D);
			double sideScale = radius * (0.10D + distance * 0.82D);
			double verticalScale = verticalRadius * (0.10D + distance * 0.82D);
			double axial = (fastRandom01(seed + salt * 43 + 7) * 2.0D - 1.0D) * radius * 0.46D;

			return right.func_186678_a(Math.cos(theta) * ring * sideScale)
					.func_178787_e(up.func_186678_a(y * verticalScale))
					.func_178787_e(tangent.func_186678_a(axial));
		}

		/**
		 * Maps (cell × 3 + lat + panel) mod 5 to regions: 0 and 3 give core, 1 gives edge, and 2
		 * and 4 give cloud.
		 */
		private static AtlasRegion livingCellRegion(int cell, int lat, int panel) {
			int pick = Math.floorMod(cell * 3 + lat + panel, 5);
			if (pick == 0 || pick == 3) {
				return CORE_REGION;
			}
			return pick == 1 ? EDGE_REGION : CLOUD_REGION;
		}

		private static float wrap01(float value) {
			return value - (float) Math.floor(value);
		}

		/**
		 * Draws spinning ellipsoid shells, 50% to 98% of the radii across shells. radialScale
		 * widens the side axis; axialScale stretches the tangent axis inside
		 * drainCloudSurfacePoint. The variant changes the regions, spin, seeds and wobble, so
		 * stacked lobes look distinct. Radii of 0.04 or less draw nothing.
		 */
		private static void renderCloudVolume(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d forward, float radius, float verticalRadius, float time, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder, int variant, float radialScale, float axialScale) {
			if (radius <= 0.04F) {
				return;
			}

			int shellCount = drainCloudShellCount(cameraDistance, radius);
			int latBands = drainCloudLatBands(cameraDistance, radius);
			int panelCount = drainCloudPanels(cameraDistance, radius);
			Vector3d tangent = safeNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(tangent);
			Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);

			for (int shell = 0; shell < shellCount; shell++) {
				AtlasRegion region = drainCloudRegion(shell, variant);
				float shellScale = shellCount == 1 ? 0.96F : 0.50F + 0.48F * shell / (shellCount - 1);
				double direction = (shell + variant) % 2 == 0 ? 1.0D : -1.0D;
				double spin = time * direction * (0.16D + shell * 0.049D + variant * 0.017D
						+ fastRandom01(entity.func_145782_y() * 811 + shell * 37 + variant * 211) * 0.12D)
						+ shell * 0.57D + variant * 1.13D;
				Vector3d[][] points = new Vector3d[latBands + 1][panelCount + 1];

				for (int lat = 0; lat <= latBands; lat++) {
					double phi = Math.PI * lat / latBands;
					for (int panel = 0; panel <= panelCount; panel++) {
						int wrappedPanel = panel % panelCount;
						double panelOffset = Math.sin(lat * 0.71D + wrappedPanel * 0.37D + variant * 0.83D) * 0.31D;
						double theta = Math.PI * 2.0D * wrappedPanel / panelCount + spin + panelOffset;
						points[lat][panel] = drainCloudSurfacePoint(entity, center, tangent, right, up,
								radius * shellScale * radialScale, verticalRadius * shellScale, phi, theta, time, shell,
								lat, wrappedPanel, variant, axialScale);
					}
				}

				for (int lat = 0; lat < latBands; lat++) {
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = points[lat][panel];
						Vector3d p01 = points[lat][panel + 1];
						Vector3d p11 = points[lat + 1][panel + 1];
						Vector3d p10 = points[lat + 1][panel];
						int packedSeed = entity.func_145782_y() * 96377 + shell * 4099 + lat * 173
								+ panel * 41 + variant * 6151;
						boolean flipU = fastRandom01(packedSeed + 3) > 0.5D;
						boolean flipV = fastRandom01(packedSeed + 7) > 0.5D;
						float uvSpan = 0.62F + (float) fastRandom01(packedSeed + 11) * 0.24F;
						double uDirection = (shell + variant) % 2 == 0 ? 1.0D : -1.0D;
						double vDirection = (lat + panel + variant) % 2 == 0 ? -1.0D : 1.0D;
						float uMotion = (float) (fastRandom01(packedSeed + 17)
								+ time * uDirection * (0.014D + shell * 0.005D + variant * 0.002D));
						float vMotion = (float) (fastRandom01(packedSeed + 23)
								+ time * vDirection * (0.017D + shell * 0.004D + variant * 0.002D));
						CustomRender.drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV,
								uMotion, vMotion, uvSpan, uvSpan);
					}
				}
			}
		}

		/**
		 * Places a cloud point. Theta is swirled by two sines, the two side axes get fixed
		 * per-variant scales, and the tangent length is 62% of the radius times axialScale. Three
		 * sine wobbles and hashed noise give a factor clamped to 0.72–1.34.
		 */
		private static Vector3d drainCloudSurfacePoint(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d center,
				Vector3d tangent, Vector3d right, Vector3d up, double radius, double verticalRadius, double phi,
				double theta, float time, int shell, int lat, int panel, int variant, float axialScale) {
			double ring = Math.sin(phi);
			double axial = Math.cos(phi);
			double swirl = theta + Math.sin(time * (0.24D + shell * 0.033D + variant * 0.011D)
					+ lat * 0.74D + panel * 0.31D + variant) * 0.34D;
			swirl += Math.sin(time * (0.13D + panel * 0.002D) + lat * 1.19D + variant * 1.7D) * 0.17D;
			double rightScale = 1.0D + Math.sin(variant * 1.41D + shell * 0.79D) * 0.13D;
			double upScale = 1.0D + Math.cos(variant * 1.17D + shell * 0.61D) * 0.11D;
			Vector3d radial = right.func_186678_a(Math.cos(swirl) * ring * radius * rightScale)
					.func_178787_e(up.func_186678_a(Math.sin(swirl) * ring * verticalRadius * upScale));
			Vector3d length = tangent.func_186678_a(axial * radius * 0.62D * axialScale);
			int seed = entity.func_145782_y() * 211 + shell * 733 + lat * 37 + panel + variant * 1499;
			double wobble = 1.0D + Math.sin(time * (0.31D + shell * 0.040D + variant * 0.009D)
					+ lat * 0.89D + panel * 0.53D) * 0.14D;
			wobble += Math.sin(time * (0.47D + variant * 0.017D) + panel * 1.17D + shell) * 0.075D;
			wobble += Math.sin(time * 0.19D + lat * 1.63D + panel * 0.82D + variant * 0.44D) * 0.055D;
			wobble += (fastRandom01(seed + 19) - 0.5D) * 0.08D;
			return center.func_178787_e(radial.func_178787_e(length)
					.func_186678_a(MathHelper.func_151237_a(wobble, 0.72D, 1.34D)));
		}

		/**
		 * Draws a fixed tube from start to end, with no moving window. The centre line bows
		 * sideways and up by a sin(πt) curve animated over time. Rings are flattened to 82%
		 * vertically and taper by 0.36 + 0.64 × sin(πt). Endpoints closer than 0.2 draw nothing.
		 */
		private static void renderWaveTrail(AburameJutsuEntities.ChakraDrainSwarmEntity entity, Vector3d from,
				Vector3d to, float startRadius, float endRadius, float time, double cameraDistance,
				MatrixStack stack, IVertexBuilder builder) {
			Vector3d delta = to.func_178788_d(from);
			if (delta.func_189985_c() < 0.04D) {
				return;
			}

			int shellCount = cameraDistance < 24.0D ? 2 : 1;
			int segmentCount = cameraDistance < 24.0D ? 10 : (cameraDistance < 48.0D ? 7 : 5);
			int panelCount = cameraDistance < 24.0D ? 12 : (cameraDistance < 48.0D ? 10 : 8);
			double[] cosAngles = angleCosines(panelCount);
			double[] sinAngles = angleSines(panelCount);
			Vector3d tangent = safeNormalize(delta, entity.getTravelDirection());
			Vector3d side = safeRight(tangent);
			Vector3d upAxis = safeNormalize(side.func_72431_c(tangent), WORLD_UP);
			float distance = (float) Math.sqrt(delta.func_189985_c());

			for (int shell = 0; shell < shellCount; shell++) {
				AtlasRegion region = shell == 0 ? CORE_REGION : EDGE_REGION;
				float shellScale = shellCount == 1 ? 0.90F : 0.62F + shell * 0.34F;
				Vector3d[][] rings = new Vector3d[segmentCount + 1][panelCount + 1];

				for (int segment = 0; segment <= segmentCount; segment++) {
					float t = segment / (float) segmentCount;
					Vector3d center = from.func_186678_a(1.0D - t).func_178787_e(to.func_186678_a(t));
					double curve = Math.sin(t * Math.PI);
					double sideWave = curve * distance * (0.11D + shell * 0.025D);
					double liftWave = curve * distance * 0.035D;
					center = center.func_178787_e(side.func_186678_a(
							sideWave * Math.sin(time * 0.24D + shell * 0.7D + t * 2.6D)))
							.func_178787_e(upAxis.func_186678_a(
							liftWave * Math.cos(time * 0.19D + shell * 0.43D + t * 1.7D)));
					float envelope = 0.36F + (float) Math.sin(t * Math.PI) * 0.64F;
					float radius = (startRadius * (1.0F - t) + endRadius * t) * envelope * shellScale;
					Vector3d right = safeRight(tangent);
					Vector3d up = safeNormalize(right.func_72431_c(tangent), WORLD_UP);
					double phase = time * (0.26D + shell * 0.060D) * (shell % 2 == 0 ? 1.0D : -1.0D)
							+ shell * 0.61D + t * 1.4D;

					for (int panel = 0; panel <= panelCount; panel++) {
						int wrappedPanel = panel % panelCount;
						double cos = cosAngles[wrappedPanel];
						double sin = sinAngles[wrappedPanel];
						double twist = phase + Math.sin(time * 0.42D + segment * 0.55D + wrappedPanel * 0.4D) * 0.22D;
						double finalCos = cos * Math.cos(twist) - sin * Math.sin(twist);
						double finalSin = sin * Math.cos(twist) + cos * Math.sin(twist);
						double ragged = 1.0D + Math.sin(time * 0.37D + segment * 0.7D + wrappedPanel * 0.49D) * 0.10D;
						ragged += (fastRandom01(entity.func_145782_y() * 17 + shell * 919
								+ segment * 47 + wrappedPanel) - 0.5D) * 0.06D;
						rings[segment][panel] = center.func_178787_e(right.func_186678_a(finalCos * radius * ragged))
								.func_178787_e(up.func_186678_a(finalSin * radius * ragged * 0.82D));
					}
				}

				for (int segment = 0; segment < segmentCount; segment++) {
					for (int panel = 0; panel < panelCount; panel++) {
						Vector3d p00 = rings[segment][panel];
						Vector3d p01 = rings[segment][panel + 1];
						Vector3d p11 = rings[segment + 1][panel + 1];
						Vector3d p10 = rings[segment + 1][panel];
						int seed = entity.func_145782_y() * 173 + shell * 397 + segment * 53 + panel;
						boolean flipU = fastRandom01(seed + 1) > 0.5D;
						boolean flipV = fastRandom01(seed + 5) > 0.5D;
						float uMotion = (float) (fastRandom01(seed + 9) + time * 0.023D);
						float vMotion = (float) (fastRandom01(seed + 13) - time * 0.025D + segment * 0.04F);
						CustomRender.drawAtlasQuad(stack, builder, p00, p01, p11, p10, region, flipU, flipV,
								uMotion, vMotion, 0.76F, 0.76F);
					}
				}
			}
		}

		/**
		 * Three shells only for large clouds (radius over 2) within 28 units.
		 */
		private static int drainCloudShellCount(double distance, float radius) {
			if (distance < 28.0D && radius > 2.0F) {
				return 3;
			}
			return distance < 56.0D ? 2 : 1;
		}

		private static int drainCloudLatBands(double distance, float radius) {
			if (distance < 28.0D) {
				return radius > 3.0F ? 7 : 6;
			}
			return distance < 56.0D ? 5 : 4;
		}

		private static int drainCloudPanels(double distance, float radius) {
			if (distance < 28.0D) {
				return radius > 3.0F ? 16 : 12;
			}
			return distance < 56.0D ? 12 : 8;
		}

		/**
		 * No lobes for clouds under radius 2.5 or from 64 units; otherwise 4 within 28, 2 within
		 * 48, else 1.
		 */
		private static int drainCloudLobeCount(double distance, float radius) {
			if (radius < 2.5F || distance >= 64.0D) {
				return 0;
			}
			if (distance < 28.0D) {
				return 4;
			}
			return distance < 48.0D ? 2 : 1;
		}

		private static int embeddedPocketCount(double distance) {
			if (distance < 30.0D) {
				return 12;
			}
			return distance < 56.0D ? 7 : 3;
		}

		private static int swarmCellCount(double distance) {
			if (distance < 30.0D) {
				return 28;
			}
			return distance < 56.0D ? 16 : 9;
		}

		/**
		 * Sphere shells per distance band before the presence budget in renderLayeredDrainSphere
		 * scales them.
		 */
		private static int drainSphereShellCount(double distance) {
			if (distance < 30.0D) {
				return 7;
			}
			return distance < 56.0D ? 4 : 2;
		}

		private static int drainSphereLatBands(double distance) {
			if (distance < 30.0D) {
				return 8;
			}
			return distance < 56.0D ? 6 : 4;
		}

		private static int drainSpherePanels(double distance) {
			if (distance < 30.0D) {
				return 16;
			}
			return distance < 56.0D ? 12 : 8;
		}

		private static int drainTrailSegmentCount(double distance) {
			if (distance < 30.0D) {
				return 24;
			}
			return distance < 56.0D ? 16 : 10;
		}

		private static int drainTrailPanelCount(double distance) {
			if (distance < 30.0D) {
				return 12;
			}
			return distance < 56.0D ? 10 : 8;
		}

		/**
		 * Cycles core, cloud, edge and burst by shell; floorMod keeps negative shells in range.
		 */
		private static AtlasRegion drainLayerRegion(int shell) {
			int pick = Math.floorMod(shell, 4);
			if (pick == 0) {
				return CORE_REGION;
			}
			if (pick == 1) {
				return CLOUD_REGION;
			}
			return pick == 2 ? EDGE_REGION : BURST_REGION;
		}

		/**
		 * Picks a region from shell + 2 × variant mod 4: shell 1, variant 1 gives 3, the burst
		 * quadrant.
		 */
		private static AtlasRegion drainCloudRegion(int shell, int variant) {
			int pick = Math.abs(shell + variant * 2) % 4;
			if (pick == 0) {
				return CORE_REGION;
			}
			if (pick == 1) {
				return CLOUD_REGION;
			}
			return pick == 2 ? EDGE_REGION : BURST_REGION;
		}

		/**
		 * Result of swarmCellMotion: the eased offset, a pulse scale within 0..1.18, and a
		 * per-cell time shift.
		 */
		private static class CellMotion {
			private final Vector3d offset;
			private final float scale;
			private final float timeShift;

			private CellMotion(Vector3d offset, float scale, float timeShift) {
				this.offset = offset;
				this.scale = scale;
				this.timeShift = timeShift;
			}
		}

		/**
		 * One ring of a drain travel tube, with panelCount + 1 points and the last repeating the
		 * first.
		 */
		private static class DrainTravelRing {
			private final Vector3d[] points;

			private DrainTravelRing(Vector3d[] points) {
				this.points = points;
			}
		}

		/**
		 * Mutable eased origin for one drain entity.
		 */
		private static class DrainSmoothedOrigin {
			private Vector3d origin;
			private long lastSeenWorldTime;

			private DrainSmoothedOrigin(Vector3d origin, long lastSeenWorldTime) {
				this.origin = origin;
				this.lastSeenWorldTime = lastSeenWorldTime;
			}
		}
	}

	/**
	 * The entity's position blended from its previous-tick coordinates toward its current ones by
	 * partialTicks; 0.5 gives the midpoint.
	 */
	private static Vector3d renderOrigin(AburameJutsuEntities.KikaichuSwarmEntity entity, float partialTicks) {
		double x = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
		double y = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
		double z = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
		return new Vector3d(x, y, z);
	}

	private static Vector3d renderOrigin(AburameJutsuEntities.ChakraDrainSwarmEntity entity, float partialTicks) {
		double x = entity.field_70142_S + (entity.func_226277_ct_() - entity.field_70142_S) * partialTicks;
		double y = entity.field_70137_T + (entity.func_226278_cu_() - entity.field_70137_T) * partialTicks;
		double z = entity.field_70136_U + (entity.func_226281_cx_() - entity.field_70136_U) * partialTicks;
		return new Vector3d(x, y, z);
	}

	/**
	 * Copies the array while sharing the vector objects, so replacing entries in the source array
	 * does not affect the copy.
	 */
	private static Vector3d[] copyPath(Vector3d[] path) {
		Vector3d[] copy = new Vector3d[path.length];
		System.arraycopy(path, 0, copy, 0, path.length);
		return copy;
	}

	/**
	 * Flags a sharply bending path. For each interior point it adds 1 − cos of the turn between
	 * neighbouring segments, skipping degenerate segments, and compares the average with 0.045.
	 * That threshold matches a mean turn of about 17 degrees. Paths under four points are never
	 * rapid.
	 */
	private static boolean isRapidAim(Vector3d[] path) {
		if (path.length < 4) {
			return false;
		}

		double turn = 0.0D;
		int samples = 0;
		for (int i = 1; i < path.length - 1; i++) {
			Vector3d before = safeNormalize(path[i].func_178788_d(path[i - 1]), Vector3d.field_186680_a);
			Vector3d after = safeNormalize(path[i + 1].func_178788_d(path[i]), before);
			if (before.func_189985_c() < 1.0E-6D || after.func_189985_c() < 1.0E-6D) {
				continue;
			}

			turn += 1.0D - MathHelper.func_151237_a(before.func_72430_b(after), -1.0D, 1.0D);
			samples++;
		}

		return samples > 0 && turn / samples > 0.045D;
	}

	/**
	 * Resamples the path into segments + 1 points on a uniform Catmull-Rom curve. Sample i sits at
	 * i / segments of the way through the control points: with 19 points and 32 segments, sample
	 * 16 lands exactly on path[9]. End control points are repeated at the ends. Paths under four
	 * points, or with at least segments points, are returned as given.
	 */
	private static Vector3d[] smoothPath(Vector3d[] path, int segments) {
		if (path.length < 4 || segments <= path.length) {
			return path;
		}

		Vector3d[] smoothed = new Vector3d[segments + 1];
		int maxIndex = path.length - 1;
		for (int i = 0; i <= segments; i++) {
			double scaled = (double) i / segments * maxIndex;
			int index = Math.min(maxIndex - 1, (int) Math.floor(scaled));
			double local = scaled - index;
			Vector3d p0 = path[Math.max(0, index - 1)];
			Vector3d p1 = path[index];
			Vector3d p2 = path[Math.min(maxIndex, index + 1)];
			Vector3d p3 = path[Math.min(maxIndex, index + 2)];
			smoothed[i] = catmullRom(p0, p1, p2, p3, local);
		}

		// The ends are pinned to the original endpoints so the curve starts and ends exactly where
		// the raw path does.
		smoothed[0] = path[0];
		smoothed[segments] = path[maxIndex];
		return smoothed;
	}

	/**
	 * Uniform Catmull-Rom between p1 and p2: t 0 returns p1 and t 1 returns p2, and p0 and p3 only
	 * shape the slopes.
	 */
	private static Vector3d catmullRom(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double t) {
		double t2 = t * t;
		double t3 = t2 * t;
		return new Vector3d(
				0.5D * ((2.0D * p1.field_72450_a) + (-p0.field_72450_a + p2.field_72450_a) * t
						+ (2.0D * p0.field_72450_a - 5.0D * p1.field_72450_a + 4.0D * p2.field_72450_a - p3.field_72450_a)
								* t2
						+ (-p0.field_72450_a + 3.0D * p1.field_72450_a - 3.0D * p2.field_72450_a + p3.field_72450_a)
								* t3),
				0.5D * ((2.0D * p1.field_72448_b) + (-p0.field_72448_b + p2.field_72448_b) * t
						+ (2.0D * p0.field_72448_b - 5.0D * p1.field_72448_b + 4.0D * p2.field_72448_b - p3.field_72448_b)
								* t2
						+ (-p0.field_72448_b + 3.0D * p1.field_72448_b - 3.0D * p2.field_72448_b + p3.field_72448_b)
								* t3),
				0.5D * ((2.0D * p1.field_72449_c) + (-p0.field_72449_c + p2.field_72449_c) * t
						+ (2.0D * p0.field_72449_c - 5.0D * p1.field_72449_c + 4.0D * p2.field_72449_c - p3.field_72449_c)
								* t2
						+ (-p0.field_72449_c + 3.0D * p1.field_72449_c - 3.0D * p2.field_72449_c + p3.field_72449_c)
								* t3));
	}

	/**
	 * Returns a unit vector perpendicular to the direction and to world up. For a vertical
	 * direction that cross product vanishes, so +X is crossed in instead, giving a usable frame
	 * even for straight up or down.
	 */
	private static Vector3d safeRight(Vector3d direction) {
		Vector3d safe = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d right = safe.func_72431_c(WORLD_UP);
		if (right.func_189985_c() < 1.0E-6D) {
			right = safe.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
		}
		return safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * Returns a unit axis perpendicular to the normal, trying the preferred axis, then world up,
	 * then +X, whichever first gives a non-degenerate cross product.
	 */
	private static Vector3d surfaceAxis(Vector3d normal, Vector3d preferred) {
		Vector3d tangent = normal.func_72431_c(preferred);
		if (tangent.func_189985_c() < 1.0E-6D) {
			tangent = normal.func_72431_c(WORLD_UP);
		}
		if (tangent.func_189985_c() < 1.0E-6D) {
			tangent = normal.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
		}
		return safeNormalize(tangent, new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * Treats any vector shorter than 0.001 (squared length under 1e-6), or null, as unusable. It
	 * then normalizes the fallback, or returns +Z if the fallback is unusable too.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D) {
			if (fallback == null || fallback.func_189985_c() < 1.0E-6D) {
				return new Vector3d(0.0D, 0.0D, 1.0D);
			}
			return fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}

	/**
	 * Read at partial tick 0, so the radius steps once per tick rather than blending between
	 * ticks.
	 */
	private static float bugCloudRadius(AburameJutsuEntities.KikaichuSwarmEntity entity) {
		return entity.getVisualRadius(0.0F) * VISUAL_RADIUS_SCALE;
	}

	/**
	 * 0 until channel tick 15, then eased to 1 at tick 24.
	 */
	private static float streamRevealProgress(float time) {
		return smoothstep(MathHelper.func_76131_a((time - STREAM_REVEAL_START_TICKS) / STREAM_REVEAL_TICKS, 0.0F,
				1.0F));
	}

	/**
	 * 0 until channel tick 12, then eased to 1 at tick 24; at tick 18 it is 0.5.
	 */
	private static float launchProgress(float time) {
		return smoothstep(MathHelper.func_76131_a((time - 12.0F) / 12.0F, 0.0F, 1.0F));
	}

	/**
	 * A bell along the path: 0.18 at both ends, 1.0 at t 0.5, and about 0.76 at t 0.25.
	 */
	private static float swarmEnvelope(float t) {
		float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		float bell = (float) Math.sin(clamped * Math.PI);
		return MathHelper.func_76131_a(0.18F + bell * 0.82F, 0.0F, 1.0F);
	}

	/**
	 * Cubic ease on the clamped input: 0.25 gives 0.156, 0.5 gives 0.5.
	 */
	private static float smoothstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Quintic ease with flat ends: 0.25 gives about 0.104, 0.5 gives 0.5.
	 */
	private static float smootherstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
	}

	/**
	 * Values at count evenly spaced angles starting at 0 and stopping short of a full turn.
	 */
	private static double[] buildTrigTable(int count, boolean cosine) {
		double[] values = new double[count];
		for (int i = 0; i < count; i++) {
			double angle = Math.PI * 2.0D * i / count;
			values[i] = cosine ? Math.cos(angle) : Math.sin(angle);
		}
		return values;
	}

	/**
	 * Counts without a cached table get a fresh array on every call, as with the 5 and 4 panels of
	 * the connectors.
	 */
	private static double[] angleCosines(int count) {
		switch (count) {
		case 8:
			return COS_8;
		case 9:
			return COS_9;
		case 10:
			return COS_10;
		case 12:
			return COS_12;
		case 14:
			return COS_14;
		default:
			return buildTrigTable(count, true);
		}
	}

	private static double[] angleSines(int count) {
		switch (count) {
		case 8:
			return SIN_8;
		case 9:
			return SIN_9;
		case 10:
			return SIN_10;
		case 12:
			return SIN_12;
		case 14:
			return SIN_14;
		default:
			return buildTrigTable(count, false);
		}
	}

	/**
	 * A sine-based hash of seed, index and salt that returns the fractional part of a scaled sine,
	 * so results lie in 0 up to but not including 1. Equal inputs give equal outputs, which keeps
	 * per-element randomness stable across frames.
	 */
	private static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * An integer bit-mixing hash. The low 24 bits are divided by their largest value, so results
	 * run from 0 to 1 inclusive, and equal seeds give equal outputs.
	 */
	private static double fastRandom01(int seed) {
		int value = seed;
		value ^= value >>> 16;
		value *= 0x7feb352d;
		value ^= value >>> 15;
		value *= 0x846ca68b;
		value ^= value >>> 16;
		return (value & 0x00ffffff) / 16777215.0D;
	}

	/**
	 * Distance from the stored camera position to the entity's position; the eased render origin
	 * is not used here.
	 */
	private static double cameraDistance(AburameJutsuEntities.KikaichuSwarmEntity entity) {
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		return camera.func_72438_d(entity.func_213303_ch());
	}

	private static double cameraDistance(AburameJutsuEntities.ChakraDrainSwarmEntity entity) {
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		return camera.func_72438_d(entity.func_213303_ch());
	}

	/**
	 * Two shells out to 36 units, one beyond.
	 */
	private static int tubeShellCount(double distance) {
		if (distance < 18.0D) {
			return 2;
		}
		return distance < 36.0D ? 2 : 1;
	}

	private static int tubePathSegmentCount(double distance) {
		if (distance < 18.0D) {
			return NEAR_TUBE_PATH_SEGMENTS;
		}
		return distance < 36.0D ? MID_TUBE_PATH_SEGMENTS : FAR_TUBE_PATH_SEGMENTS;
	}

	private static int tubePanelCount(double distance) {
		if (distance < 18.0D) {
			return NEAR_TUBE_PANELS;
		}
		return distance < 36.0D ? MID_TUBE_PANELS : FAR_TUBE_PANELS;
	}

	/**
	 * Charge sphere shells: 3 under 18 units, 2 under 36, else 1.
	 */
	private static int cloudShellCount(double distance) {
		if (distance < 18.0D) {
			return 3;
		}
		return distance < 36.0D ? 2 : 1;
	}

	private static int sphereLatBandCount(double distance) {
		if (distance < 18.0D) {
			return NEAR_SPHERE_LAT_BANDS;
		}
		return distance < 36.0D ? MID_SPHERE_LAT_BANDS : FAR_SPHERE_LAT_BANDS;
	}

	private static int spherePanelCount(double distance) {
		if (distance < 18.0D) {
			return NEAR_SPHERE_PANELS;
		}
		return distance < 36.0D ? MID_SPHERE_PANELS : FAR_SPHERE_PANELS;
	}

	/**
	 * A rectangle of the atlas in UV space. u and v map a local 0..1 coordinate into it, clamping
	 * first so no lookup leaves the rectangle.
	 */
	private static class AtlasRegion {
		private final float u0;
		private final float v0;
		private final float u1;
		private final float v1;

		private AtlasRegion(float u0, float v0, float u1, float v1) {
			this.u0 = u0;
			this.v0 = v0;
			this.u1 = u1;
			this.v1 = v1;
		}

		private float u(float local) {
			return this.u0 + (this.u1 - this.u0) * MathHelper.func_76131_a(local, 0.0F, 1.0F);
		}

		private float v(float local) {
			return this.v0 + (this.v1 - this.v0) * MathHelper.func_76131_a(local, 0.0F, 1.0F);
		}
	}

	/**
	 * Extends RenderType so the protected factory and state constants are in scope for
	 * opaqueCutout.
	 */
	private static class AburameRenderTypes extends RenderType {

		private AburameRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Builds a quad-mode RenderType with a 65,536-byte buffer that samples the given texture
		 * without blur or mipmaps.
		 */
		private static RenderType opaqueCutout(String name, ResourceLocation texture) {
			// draw mode 7 is GL_QUADS
			return func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					7,
					65_536,
					true,
					false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228510_b_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(true));
		}
	}

}
