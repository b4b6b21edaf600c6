/*
 * Renders the client-side look of a lightning spear beam and of the contact effect it leaves on a
 * struck living target. When models are registered, two entity renderers are attached. For the
 * beam, SpearRenderer builds a cubic Bezier path from the render anchor to a straight endpoint.
 * Its start tangent comes from a smoothed, per-entity aim direction that is mirrored sideways
 * across the chord. A level of detail is then chosen from camera distance and the number of active
 * spears, and the beam is drawn either through ChidoriSpearCel, when LightningCel.chidoriEnabled()
 * holds, or as layered tubes and jagged bolts built with ChidoriJutsuEntityRenderer helpers.
 * renderFirstPersonBeam draws the same path in a camera-local basis. The per-entity aim states and
 * the per-tick crowd count are static caches tied to one client world through weak references, and
 * ClientCleanupHandler empties them on world unload and on logout.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.CrowConcealmentClientState;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Client rendering for Chidori Spear.
 *
 * <p>The beam is drawn as a curved segment from the spear's render anchor to its effective
 * endpoint. Contact markers are drawn around the contact entity's target.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ChidoriSpearJutsuEntityRenderer {
	/**
	 * Packed light with both halves at 240, the highest level. Every tube vertex and both
	 * base-class render calls use it, so world light never dims the effect.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;

	/**
	 * Both renderers report this vanilla block texture as their entity texture.
	 */
	private static final ResourceLocation CLEAN_LIGHT =
			new ResourceLocation("minecraft", "textures/block/white_concrete.png");

	/**
	 * Camera distance bands for level of detail: below 24 gives near, below 48 gives mid, up to
	 * and including 112 gives far, and anything farther draws nothing. selectBeamLod and
	 * selectPointLod both use these bands.
	 */
	private static final double NEAR_LOD_DISTANCE = 24.0D;
	private static final double MID_LOD_DISTANCE = 48.0D;
	private static final double FAR_LOD_DISTANCE = 112.0D;
	/**
	 * clampTangentToChord pulls any start or end tangent more than 80 degrees off the chord back
	 * to exactly 80 degrees on the same side.
	 */
	static final double MAX_TANGENT_ANGLE_DEGREES = 80.0D;
	/**
	 * Largest offset of a sampled curve point from its chord that createCurvedBeamPath keeps. It
	 * is also the base growth of the culling box in conservativeCurvedBeamRenderBounds.
	 */
	static final double MAX_LATERAL_DISPLACEMENT = 0.85D;
	/**
	 * The Bezier handle is 22% of the chord length, capped at 4 blocks. A chord of 10 gives 2.2,
	 * and a chord of 32 gives 7.04, which is capped to 4.
	 */
	static final double CURVE_HANDLE_LENGTH_FACTOR = 0.22D;
	static final double MAX_CURVE_HANDLE_LENGTH = 4.0D;

	/**
	 * drawCurvedBeamTube emits this many quads around the circumference for each pair of
	 * neighbouring frames.
	 */
	static final int TUBE_SIDES = 10;
	/**
	 * Frame counts along the path per LOD. With rings-1 sections this gives 17, 11 and 7 sections
	 * for near, mid and far.
	 */
	static final int NEAR_AXIAL_RINGS = 18;
	static final int MID_AXIAL_RINGS = 12;
	static final int FAR_AXIAL_RINGS = 8;
	/**
	 * Segment count used for the camera-to-curve distance in selectBeamLod and for the sampled box
	 * in curvedBeamRenderBounds.
	 */
	private static final int CURVE_DISTANCE_SAMPLES = 32;

	private ChidoriSpearJutsuEntityRenderer() {
	}

	/**
	 * registerModels is an instance method and this class carries no bus annotation of its own, so
	 * it only runs if an instance is registered with the event bus.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each entity type gets its own renderer constructor: the beam entity gets
			// SpearRenderer and the contact entity gets ContactRenderer.
			RenderingRegistry.registerEntityRenderingHandler(
					LightningJutsuEntities.CHIDORI_SPEAR,
					SpearRenderer::new);

			RenderingRegistry.registerEntityRenderingHandler(
					LightningJutsuEntities.CHIDORI_SPEAR_CONTACT,
					ContactRenderer::new);
		}
	}

	/**
	 * Its static handlers are subscribed automatically on the client. Both reset the shared static
	 * caches, so no aim state or crowd count carries over into another world or session.
	 */
	@Mod.EventBusSubscriber(
			modid = "iceeramen",
			value = Dist.CLIENT
	)
	public static final class ClientCleanupHandler {
		private ClientCleanupHandler() {
		}

		@SubscribeEvent
		public static void onWorldUnload(WorldEvent.Unload event) {
			// Only client worlds trigger the reset. Unloads of any other world type that reach
			// this handler leave the caches alone.
			if (event != null && event.getWorld() instanceof ClientWorld) {
				clearClientCaches();
			}
		}

		@SubscribeEvent
		public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
			// Logging out clears the caches unconditionally, even if no world unload event came
			// first.
			clearClientCaches();
		}
	}

	/**
	 * Draws the beam only while the entity state is 2 or 3. In any other state only the base-class
	 * call at the end runs.
	 */
	public static final class SpearRenderer extends EntityRenderer<LightningJutsuEntities.ChidoriSpearEntity> {
		public SpearRenderer(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(LightningJutsuEntities.ChidoriSpearEntity entity,
										   float entityYaw,
										   float partialTicks,
										   MatrixStack matrixStack,
										   IRenderTypeBuffer bufferSource,
										   int packedLight) {
			// Null or inactive spears return before anything is drawn, which also skips the
			// base-class call.
			if (entity == null || entity.field_70128_L || !entity.func_70089_S()) {
				return;
			}

			int state = entity.getState();
			if ((state == 2 || state == 3)
					&& shouldRenderWorldBeam(entity)) {
				// The length is clamped to 0..32. A result of 0.02 or less still builds the path,
				// but the drawing branch below is skipped.
				float effectiveLength = MathHelper.func_76131_a(
						entity.getEffectiveLength(partialTicks),
						0.0F,
						32.0F
				);
				// State 3 fades the beam by one minus smoothstep of the phase age divided by 4,
				// clamped to 0..1, so the fade runs over four units of phase age. State 2 stays at
				// full alpha.
				float alpha = state == 3
						? 1.0F
						- ChidoriJutsuEntityRenderer.smoothstep(MathHelper.func_76131_a(
						entity.getPhaseAge(partialTicks)
								/ 4.0F,
						0.0F,
						1.0F))
						: 1.0F;
				// The translation below moves by anchor minus this position. Building the geometry
				// relative to the anchor therefore relies on the stack origin sitting at the
				// entity's interpolated position.
				Vector3d entityPos = interpolatedPosition(entity, partialTicks);
				Vector3d worldStart = entity.getRenderAnchor(partialTicks);
				// If the emission direction cannot be normalized, the beam points along +Z.
				Vector3d emissionDirection = ChidoriJutsuEntityRenderer.safeNormalize(
						entity.getEmissionDirection(partialTicks),
						new Vector3d(0.0D, 0.0D, 1.0D)
				);
				// The straight endpoint is the anchor plus the unit emission direction times the
				// clamped length. The curve bends between the two points but always ends here.
				Vector3d worldEnd = worldStart.func_178787_e(
						emissionDirection.func_186678_a(effectiveLength)
				);
				// A lagging direction that follows the owner's look at up to 45 degrees per tick,
				// interpolated within the tick.
				Vector3d sourceTangent = visualSourceTangent(entity, partialTicks);
				// The world-space path is kept so selectBeamLod can measure the true camera
				// distance before the path is moved to local coordinates.
				CurvedBeamPath worldPath = createTargetArcBeamPath(
						worldStart,
						worldEnd,
						sourceTangent
				);
				// Subtracting the anchor puts the local path's start at the origin, which matches
				// the matrix translation to the anchor made below.
				CurvedBeamPath localPath = worldPath.translated(
						worldStart.func_186678_a(-1.0D)
				);
				// The crowd tier is only counted in client worlds. Any other world gives tier 0,
				// which leaves the distance-based LOD unchanged.
				int crowdTier = entity.field_70170_p instanceof ClientWorld
						? getBeamCrowdTier((ClientWorld) entity.field_70170_p)
						: 0;
				// A null result means the camera is more than 112 blocks from the curve. That
				// fails the null check below, so nothing is drawn.
				BeamLodProfile lod = selectBeamLod(worldPath, crowdTier);

				// The push here and the pop below must stay paired inside this branch. A return or
				// exception between them would leave the stack unbalanced for later renderers.
				if (effectiveLength > 0.02F && alpha > 0.01F && lod != null) {
					matrixStack.func_227860_a_();
					matrixStack.func_227861_a_(
							worldStart.field_72450_a - entityPos.field_72450_a,
							worldStart.field_72448_b - entityPos.field_72448_b,
							worldStart.field_72449_c - entityPos.field_72449_c
					);
					// The cel renderer gets the state and phase age instead of the computed alpha.
					// Its LOD index of 0, 1 or 2 is derived from the identity of the chosen
					// profile.
					if (LightningCel.chidoriEnabled()) {
						ChidoriSpearCel.renderWorldBeam(
								localPath,
								entity.field_70173_aa + partialTicks,
								entity.getVisualSeed(),
								state,
								entity.getPhaseAge(partialTicks),
								lod == NEAR_BEAM ? 0 : lod == MID_BEAM ? 1 : 2,
								matrixStack,
								bufferSource
						);
					} else {
						renderEmittingBeam(
								localPath,
								entity.field_70173_aa + partialTicks,
								entity.getVisualSeed(),
								alpha,
								lod,
								matrixStack,
								bufferSource
						);
					}
					matrixStack.func_227865_b_();
				}
			}

			// The base class always runs once the entity passes the first check, and it is lit
			// with FULL_LIGHT rather than the packedLight passed in.
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, bufferSource, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(LightningJutsuEntities.ChidoriSpearEntity entity) {
			return CLEAN_LIGHT;
		}

		/**
		 * Cull test. Spears outside states 2 and 3 defer to the base class. Beam states build a
		 * box from the straight chord and require both that the camera is within 114.85 of the
		 * chord segment and that the box passes the frustum check.
		 */
		@Override
		public boolean func_225626_a_(LightningJutsuEntities.ChidoriSpearEntity entity,
											  ClippingHelper clippingHelper,
											  double cameraX,
											  double cameraY,
											  double cameraZ) {
			// By operator precedence this reads as null, or (state is not 2 and state is not 3).
			if (entity == null || entity.getState() != 2 && entity.getState() != 3) {
				return super.func_225626_a_(entity, clippingHelper, cameraX, cameraY, cameraZ);
			}
			if (!shouldRenderWorldBeam(entity)) {
				return false;
			}
			// The culling chord uses the full-tick anchor and the direction and length overloads
			// that take no partial tick, so it can differ slightly from the interpolated path that
			// is drawn.
			Vector3d start = entity.getRenderAnchor(1.0F);
			Vector3d direction = ChidoriJutsuEntityRenderer.safeNormalize(
					entity.getEmissionDirection(),
					new Vector3d(0.0D, 0.0D, 1.0D)
			);
			double length = MathHelper.func_76131_a(
					entity.getEffectiveLength(),
					0.0F,
					32.0F
			);
			Vector3d end = start.func_178787_e(direction.func_186678_a(length));
			// The box comes from the straight chord grown by 0.85 + 0.70 + 0.24 = 1.79. This covers
			// the curve, whose measured offset never exceeds MAX_LATERAL_DISPLACEMENT, plus fine
			// branches reaching up to 0.70 from it, so the path does not have to be rebuilt just
			// for culling.
			AxisAlignedBB bounds = conservativeCurvedBeamRenderBounds(start, end, 0.70D + 0.24D);
			// 114.85 leaves two blocks of margin over FAR_LOD_DISTANCE plus
			// MAX_LATERAL_DISPLACEMENT, which is 112.85, so a beam the LOD pass would still draw
			// is not culled here.
			Vector3d camera = new Vector3d(cameraX, cameraY, cameraZ);
			return distanceToSegment(camera, start, end) <= 114.85D
					&& clippingHelper.func_228957_a_(bounds);
		}
	}

	/**
	 * Draws its arcs and flash around the target entity, not around the contact entity itself.
	 */
	public static final class ContactRenderer
			extends EntityRenderer<LightningJutsuEntities.ChidoriSpearContactEntity> {
		public ContactRenderer(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(LightningJutsuEntities.ChidoriSpearContactEntity entity,
										   float entityYaw,
										   float partialTicks,
										   MatrixStack matrixStack,
										   IRenderTypeBuffer bufferSource,
										   int packedLight) {
			// The target is fetched once. It must be alive and in the same world object as the
			// contact, and the remaining ticks must be above zero, or nothing is drawn, including
			// the base-class call.
			LivingEntity target = entity == null ? null : entity.getTarget();
			if (entity == null
					|| entity.field_70128_L
					|| !entity.func_70089_S()
					|| target == null
					|| target.field_70128_L
					|| !target.func_70089_S()
					|| target.field_70170_p != entity.field_70170_p
					|| entity.getRemainingTicks(partialTicks) <= 0.0F) {
				return;
			}
			// Translating by target minus contact position lets contactBodyPoint build points
			// relative to the target's position, with y measured up its height.
			Vector3d entityPos = interpolatedPosition(entity, partialTicks);
			Vector3d targetPos = interpolatedPosition(target, partialTicks);
			// selectPointLod returns -1 beyond 112 blocks. That skips the markers, but the
			// base-class call below still runs.
			int lod = selectPointLod(targetPos);
			// The fade alpha is clamped to 0..1, and values of 0.01 or less skip drawing.
			float alpha = MathHelper.func_76131_a(entity.getFadeAlpha(partialTicks), 0.0F, 1.0F);
			if (lod >= 0 && alpha > 0.01F) {
				matrixStack.func_227860_a_();
				matrixStack.func_227861_a_(
						targetPos.field_72450_a - entityPos.field_72450_a,
						targetPos.field_72448_b - entityPos.field_72448_b,
						targetPos.field_72449_c - entityPos.field_72449_c
				);
				if (LightningCel.chidoriEnabled()) {
					ChidoriSpearCel.renderContact(
							target,
							entity.field_70173_aa + partialTicks,
							entity.getPhaseAge(partialTicks),
							entity.getVisualSeed(),
							alpha,
							lod,
							matrixStack,
							bufferSource
					);
				} else {
					renderContactCarrier(
							target,
							entity.field_70173_aa + partialTicks,
							entity.getVisualSeed(),
							alpha,
							lod,
							matrixStack,
							bufferSource
					);
				}
				matrixStack.func_227865_b_();
			}
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, bufferSource, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(LightningJutsuEntities.ChidoriSpearContactEntity entity) {
			return CLEAN_LIGHT;
		}
	}

	/**
	 * Draws the beam for the first-person view with its start at the current matrix origin.
	 * Directions are converted into a basis where x is right, y is up and -z is the owner's look.
	 * Returns early for a null spear, a state other than 2 or 3, or a fully concealed owner
	 * player.
	 */
	public static void renderFirstPersonBeam(LightningJutsuEntities.ChidoriSpearEntity entity,
								MatrixStack matrixStack,
								IRenderTypeBuffer bufferSource,
								float partialTicks) {
		if ((entity == null)
				|| (entity.getState() != 2)
				&& (entity.getState() != 3)
				|| isOwnerFullyConcealed(entity)) {
			return;
		}
		float age = entity.field_70173_aa + partialTicks;
		Vector3d localStart = Vector3d.field_186680_a;
		LivingEntity owner = entity.getOwner();
		// Without an owner the look is +Z. The emission direction then falls back to this look if
		// it cannot be normalized.
		Vector3d ownerLook = owner == null
				? new Vector3d(0.0D, 0.0D, 1.0D)
				: safeBeamNormalize(
				owner.func_70676_i(partialTicks),
				new Vector3d(0.0D, 0.0D, 1.0D)
		);
		Vector3d emissionDirectionWorld = safeBeamNormalize(
				entity.getEmissionDirection(partialTicks),
				ownerLook
		);
		// Both the beam direction and the smoothed source tangent go through the same look-based
		// basis, so the curve keeps its shape relative to the camera.
		Vector3d dir = firstPersonLocalDirection(
				ownerLook,
				emissionDirectionWorld
		);
		Vector3d localSourceTangent = firstPersonLocalDirection(
				ownerLook,
				visualSourceTangent(entity, partialTicks)
		);
		float length = MathHelper.func_76131_a(
				entity.getEffectiveLength(partialTicks),
				0.0F,
				32.0F
		);
		// The same state-3 fade as the world beam, over four units of phase age.
		float alpha = entity.getState() == 3
				? 1.0F - ChidoriJutsuEntityRenderer.smoothstep(
				MathHelper.func_76131_a(
						entity.getPhaseAge(partialTicks)
								/ 4.0F,
						0.0F,
						1.0F
				))
				: 1.0F;
		Vector3d localEnd = localStart.func_178787_e(dir.func_186678_a(length));
		CurvedBeamPath localPath = createTargetArcBeamPath(
				localStart,
				localEnd,
				localSourceTangent
		);
		// The cel branch only draws when the length exceeds 0.02. The other branch draws at any
		// length, always with the near profile and alpha scaled by 0.96, and adds a flash quad.
		if (LightningCel.chidoriEnabled()) {
			if (length > 0.02F) {
				ChidoriSpearCel.renderFirstPersonBeam(
						localPath,
						age,
						entity.getVisualSeed(),
						entity.getState(),
						entity.getPhaseAge(partialTicks),
						matrixStack,
						bufferSource
				);
			}
		} else {
			renderEmittingBeam(
					localPath,
					age,
					entity.getVisualSeed(),
					alpha * 0.96F,
					NEAR_BEAM,
					matrixStack,
					bufferSource
			);

			// A flash quad at the beam origin in colour 185, 240, 255 with alpha 92. It is sized
			// by 0.12 and 0.055 and spun by age times 29.
			IVertexBuilder flashBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.FLASH_RENDER);
			ChidoriJutsuEntityRenderer.drawCameraLockedQuad(
					matrixStack,
					flashBuffer,
					localStart,
					0.12F,
					0.055F,
					age * 29.0F,
					185,
					240,
					255,
					92
			);
		}
	}

	/**
	 * Returns false for a null spear or a concealed owner. In first-person view it also hides the
	 * beam when it belongs to the local player. Both the object check and the id check must differ
	 * to show it, so a spear whose owner resolves to null is still hidden when its owner id
	 * matches the player's id. Other views return true.
	 */
	public static boolean shouldRenderWorldBeam(LightningJutsuEntities.ChidoriSpearEntity entity) {
		if ((entity == null) || isOwnerFullyConcealed(entity)) {
			return false;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if ((minecraft != null)
				&& (minecraft.field_71439_g != null)
				&& (minecraft.field_71474_y != null)
				&& (minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON))
		{
			LivingEntity owner = entity.getOwner();
			return (owner != minecraft.field_71439_g)
					&& (entity.getOwnerEntityId() != minecraft.field_71439_g.func_145782_y());
		}
		return true;
	}

	/**
	 * Only player owners can be concealed. A null or non-player owner never hides the beam.
	 */
	private static boolean isOwnerFullyConcealed(LightningJutsuEntities.ChidoriSpearEntity entity) {
		LivingEntity owner = entity == null ? null : entity.getOwner();
		return owner instanceof PlayerEntity
				&& CrowConcealmentClientState.isFullyConcealed((PlayerEntity) owner);
	}

	/**
	 * The frames are computed once and shared by every layer. The spine requests its own render
	 * types first. The arc buffer is then requested once, and rails, branches, crosslinks and the
	 * tip all write into it without requesting another type in between.
	 */
	private static void renderEmittingBeam(CurvedBeamPath path,
								 float age,
								 int seed,
								 float alpha,
								 BeamLodProfile lod,
								 MatrixStack matrixStack,
								 IRenderTypeBuffer bufferSource) {
		TubeFrame[] frames = parallelTransportFrames(path, lod.axialRings);
		renderDenseBeamSpine(path, frames, age, 1.0F, alpha, matrixStack, bufferSource);
		IVertexBuilder arcBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.ARC_RENDER);
		renderBrokenElectricalRails(path, frames, age, seed, alpha, lod, matrixStack, arcBuffer);
		renderFineBranches(path, frames, age, seed, alpha, lod.fineBranches, matrixStack, arcBuffer);
		renderCrosslinks(path, frames, age, seed, alpha, lod.crosslinks, matrixStack, arcBuffer);
		renderForkedTip(path, frames, age, seed, alpha, matrixStack, arcBuffer);
	}

	/**
	 * Draws three concentric tubes: an outer glow of radius 0.19 at alpha 58, an inner glow of
	 * 0.095 at alpha 212, and a core of 0.045 at alpha 255, each scaled by alpha. The pulse swings
	 * between 0.88 and 1.0 and dims only the two glow tubes. With alpha 1, the outer glow alpha
	 * goes from about 51 to 58 before clampAlpha.
	 */
	private static void renderDenseBeamSpine(CurvedBeamPath path,
								 TubeFrame[] frames,
								 float age,
								 float widthScale,
								 float alpha,
								 MatrixStack matrixStack,
								 IRenderTypeBuffer bufferSource) {
		float pulse = 0.94F + 0.06F * MathHelper.func_76126_a(age * 2.35F);
		float pulseAlpha = alpha * pulse;
		IVertexBuilder glowBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.SPEAR_GLOW_RENDER);
		drawCurvedBeamTube(matrixStack, glowBuffer, path, frames, 0.19F * widthScale, 46, 176, 255,
				ChidoriJutsuEntityRenderer.clampAlpha(pulseAlpha * 58.0F));
		drawCurvedBeamTube(matrixStack, glowBuffer, path, frames, 0.095F * widthScale, 164, 233, 255,
				ChidoriJutsuEntityRenderer.clampAlpha(pulseAlpha * 212.0F));
		IVertexBuilder coreBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.SPEAR_CORE_RENDER);
		drawCurvedBeamTube(matrixStack, coreBuffer, path, frames, 0.045F * widthScale, 249, 255, 255,
				ChidoriJutsuEntityRenderer.clampAlpha(alpha * 255.0F));
	}

	/**
	 * Places lod.railCount rails at even angles on radius 0.16, for example 0, 90, 180 and 270
	 * degrees at near LOD. The pattern is reseeded every 2 ticks. For each section, floorMod tests
	 * on the rail seed drop about one section in five and another one in eleven, which leaves
	 * broken gaps.
	 */
	private static void renderBrokenElectricalRails(CurvedBeamPath path,
										 TubeFrame[] frames,
										 float age,
										 int seed,
										 float alpha,
										 BeamLodProfile lod,
										 MatrixStack matrixStack,
										 IVertexBuilder arcBuffer) {
		int updatePhase = MathHelper.func_76141_d(age / 2.0F);
		for (int rail = 0; rail < lod.railCount; rail++) {
			int railSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (rail * 0x45d9f3b)
					^ (updatePhase * 0x27d4eb2d));
			double angle = Math.PI * 2.0D * (double) rail / (double) Math.max(1, lod.railCount);
			for (int segment = 0; segment < frames.length - 1; segment++) {
				// floorMod keeps the remainder non-negative even when the mixed seed is negative,
				// so the gap pattern stays consistent.
				if (Math.floorMod(segment + railSeed, 5) == 1
						|| Math.floorMod((segment * 3) + railSeed, 11) == 4) {
					continue;
				}
				Vector3d start = offsetPoint(frames[segment], angle, 0.16D);
				// The end radius is 0.16 times 0.94 plus 0.12 times a random01 draw, which is 0.94
				// to 1.06 of the rail radius for draws in 0..1. This jitter makes neighbouring
				// sections not meet exactly.
				Vector3d end = offsetPoint(
						frames[segment + 1],
						angle,
						0.16D * (0.94D + ChidoriJutsuEntityRenderer.random01(railSeed, segment + 31) * 0.12D)
				);
				// The count argument cycles 3, 4, 5 along the sections. The bolt seed mixes in the
				// section index, so each section jitters differently.
				ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
						matrixStack,
						arcBuffer,
						start,
						end,
						0.010F,
						railSeed ^ (segment * 0x165667b1),
						3 + (segment % 3),
						alpha * 0.74F
				);
			}
		}
	}

	/**
	 * Each strand reseeds on its own period of 2, 3 or 4 ticks, chosen by strand index modulo 3,
	 * so strands do not all change on the same tick. A strand leaves near the centre at radius
	 * 0.025 and ends at radius axialLength, which runs from 0.18 up to 0.70.
	 */
	private static void renderFineBranches(CurvedBeamPath path,
								 TubeFrame[] frames,
								 float age,
								 int seed,
								 float alpha,
								 int strands,
								 MatrixStack matrixStack,
								 IVertexBuilder arcBuffer) {
		for (int strand = 0; strand < strands; strand++) {
			int refreshPhase = 2 + (strand % 3);
			int startPhase = MathHelper.func_76141_d(age / refreshPhase);
			int strandSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (strand * 0x6c8e9cf5)
					^ (startPhase * 0x27d4eb2d));
			double startParameter = 0.05D + ChidoriJutsuEntityRenderer.random01(strandSeed, 1) * 0.88D;
			double axialLength = 0.18D + ChidoriJutsuEntityRenderer.random01(strandSeed, 2) * 0.52D;
			double angle = ChidoriJutsuEntityRenderer.random01(strandSeed, 3) * 6.2831854820251465D;
			TubeFrame start = frameAt(path, frames, startParameter);
			// The end sits 0.42 times axialLength further along, in chord units converted to a
			// parameter. A chord of 10 with axialLength 0.5 advances the parameter by 0.021. The
			// 0.001 floor avoids dividing by zero on an empty chord, and the result is capped at
			// 1.
			double endParameter = Math.min(
					1.0D,
					startParameter + axialLength * 0.42D / Math.max(0.001D, path.chordLength)
			);
			TubeFrame end = frameAt(path, frames, endParameter);
			Vector3d from = offsetPoint(start, angle, 0.025D);
			Vector3d to = offsetPoint(end, angle, axialLength);
			ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
					matrixStack,
					arcBuffer,
					from,
					to,
					0.008F,
					strandSeed,
					4 + Math.floorMod(strandSeed, 3),
					alpha * 0.62F
			);
		}
	}

	/**
	 * Short bridges that are reseeded every 3 ticks and placed between parameters 0.10 and 0.90.
	 * Each one runs 0.08 blocks along the chord and jumps a quarter turn around the tube at the
	 * rail radius of 0.16.
	 */
	private static void renderCrosslinks(CurvedBeamPath path,
							  TubeFrame[] frames,
							  float age,
							  int seed,
							  float alpha,
							  int links,
							  MatrixStack matrixStack,
							  IVertexBuilder arcBuffer) {
		int updatePhase = MathHelper.func_76141_d(age / 3.0F);
		for (int link = 0; link < links; link++) {
			int linkSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (link * 0x7feb352d)
					^ (updatePhase * 0x846ca68b));
			double parameter = 0.10D + ChidoriJutsuEntityRenderer.random01(linkSeed, 7) * 0.80D;
			double angle = ChidoriJutsuEntityRenderer.random01(linkSeed, 8) * 6.2831854820251465D;
			TubeFrame start = frameAt(path, frames, parameter);
			double endParameter = Math.min(1.0D, parameter + 0.08D / Math.max(0.001D, path.chordLength));
			TubeFrame end = frameAt(path, frames, endParameter);
			Vector3d from = offsetPoint(start, angle, 0.16D);
			Vector3d to = offsetPoint(end, angle + Math.PI / 2.0D, 0.16D);
			ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
					matrixStack,
					arcBuffer,
					from,
					to,
					0.007F,
					linkSeed,
					3,
					alpha * 0.52F
			);
		}
	}

	/**
	 * Two prongs run from a point on the path's centre line to opposite sides of the tip, 0.12 off
	 * centre. They are reseeded every 2 ticks and drawn at full alpha. Chords shorter than 0.28
	 * get no fork.
	 */
	private static void renderForkedTip(CurvedBeamPath path,
							 TubeFrame[] frames,
							 float age,
							 int seed,
							 float alpha,
							 MatrixStack matrixStack,
							 IVertexBuilder arcBuffer) {
		if (path.chordLength < 0.28D) {
			return;
		}
		int updatePhase = MathHelper.func_76141_d(age / 2.0F);
		int tipSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (updatePhase * 0x9e3779b9));
		// The fork length is 28% of the chord, capped at 0.72 from a chord of about 2.57 on. A
		// chord of 2 gives 0.56, so the base sits at parameter 1 - 0.56/2 = 0.72. Here the chord
		// fraction is used directly as the curve parameter.
		double forkLength = Math.min(0.72D, path.chordLength * 0.28D);
		TubeFrame baseFrame = frameAt(path, frames, 1.0D - forkLength / path.chordLength);
		TubeFrame tipFrame = frames[frames.length - 1];
		Vector3d base = baseFrame.center;
		// Half a turn of random angle is enough because the second prong is placed a further half
		// turn away.
		double angle = ChidoriJutsuEntityRenderer.random01(tipSeed, 18) * Math.PI;
		Vector3d endA = offsetPoint(tipFrame, angle, 0.12D);
		Vector3d endB = offsetPoint(tipFrame, angle + Math.PI, 0.12D);
		ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
				matrixStack,
				arcBuffer,
				base,
				endA,
				0.014F,
				tipSeed,
				5,
				alpha
		);
		ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
				matrixStack,
				arcBuffer,
				base,
				endB,
				0.014F,
				tipSeed ^ 0x51ed270b,
				5,
				alpha
		);
	}

	/**
	 * Draws 7, 4 or 2 arcs for LOD 0, 1 or 2. Each arc joins two seeded points on a cylinder
	 * around the target and refreshes every 2 to 4 ticks. A pulsing flash is added at 55% of the
	 * height.
	 */
	private static void renderContactCarrier(LivingEntity target,
								  float age,
								  int seed,
								  float alpha,
								  int lod,
								  MatrixStack matrixStack,
								  IRenderTypeBuffer bufferSource) {
		int arcCount = lod == 0 ? 7 : lod == 1 ? 4 : 2;
		// The target's two size values are floored at 0.42 and 0.90, so very small targets still
		// get a visible spread.
		float width = Math.max(0.42F, target.func_213311_cf());
		float height = Math.max(0.90F, target.func_213302_cg());
		IVertexBuilder arcBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.ARC_RENDER);

		for (int arc = 0; arc < arcCount; arc++) {
			int updatePhase = MathHelper.func_76141_d(age / (2 + arc % 3));
			int arcSeed = ChidoriJutsuEntityRenderer.mix(seed ^ (arc * 0x6c8e9cf5)
					^ (updatePhase * 0x27d4eb2d));
			Vector3d from = contactBodyPoint(arcSeed, 11, width, height);
			Vector3d to = contactBodyPoint(arcSeed, 53, width, height);
			ChidoriJutsuEntityRenderer.drawLayeredJaggedBolt(
					matrixStack,
					arcBuffer,
					from,
					to,
					0.010F,
					arcSeed,
					4 + Math.floorMod(arcSeed, 3),
					alpha * 0.78F
			);
		}

		// The pulse swings between 0.55 and 1.0. Adding seed & 31 to the phase offsets contacts
		// with different seeds from one another.
		float pulse = 0.55F + 0.45F * Math.abs(MathHelper.func_76126_a(age * 4.1F + (seed & 31)));
		IVertexBuilder flashBuffer = bufferSource.getBuffer(ChidoriJutsuEntityRenderer.FLASH_RENDER);
		ChidoriJutsuEntityRenderer.drawCameraLockedQuad(
				matrixStack,
				flashBuffer,
				new Vector3d(0.0D, height * 0.55D, 0.0D),
				width * 0.30F,
				height * 0.13F,
				age * 31.0F,
				184,
				241,
				255,
				ChidoriJutsuEntityRenderer.clampAlpha(alpha * pulse * 72.0F)
		);
	}

	/**
	 * Picks a point at a random full-turn angle, at 0.45 to 0.61 of the width from the centre axis
	 * and at 18% to 86% of the height, for draws in 0..1. The salts 11 and 53 with offsets +9 and
	 * +21 give six distinct salts, so both arc ends and each of their coordinates are independent.
	 */
	private static Vector3d contactBodyPoint(int seed, int salt, float width, float height) {
		double angle = ChidoriJutsuEntityRenderer.random01(seed, salt) * 6.2831854820251465D;
		double radialScale = 0.45D
				+ ChidoriJutsuEntityRenderer.random01(seed, salt + 9) * 0.16D;
		double radius = width * radialScale;
		double y = height * (0.18D
				+ ChidoriJutsuEntityRenderer.random01(seed, salt + 21) * 0.68D);
		return new Vector3d(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
	}

	/**
	 * A degenerate or non-finite result falls back to (0, 0, -1), which is straight ahead in this
	 * basis.
	 */
	static Vector3d firstPersonLocalDirection(Vector3d lookDirection, Vector3d worldDirection) {
		return safeBeamNormalize(
				firstPersonLocalVector(lookDirection, worldDirection),
				new Vector3d(0.0D, 0.0D, -1.0D)
		);
	}

	/**
	 * Builds right as look cross world up and up as right cross look, then projects onto right, up
	 * and minus look, so the look itself maps to (0, 0, -1). Facing +Z, right is (-1, 0, 0), and
	 * world +X maps to local (-1, 0, 0). A straight vertical look uses (-1, 0, 0) as right, and a
	 * non-finite vector projects as zero.
	 */
	static Vector3d firstPersonLocalVector(Vector3d lookDirection, Vector3d worldVector) {
		Vector3d look = safeBeamNormalize(lookDirection, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d worldUp = new Vector3d(0.0D, 1.0D, 0.0D);
		Vector3d right = safeBeamNormalize(look.func_72431_c(worldUp), new Vector3d(-1.0D, 0.0D, 0.0D));
		Vector3d up = safeBeamNormalize(right.func_72431_c(look), worldUp);
		Vector3d world = isFinite(worldVector) ? worldVector : Vector3d.field_186680_a;
		return new Vector3d(
				world.func_72430_b(right),
				world.func_72430_b(up),
				-world.func_72430_b(look)
		);
	}

	/**
	 * Keeps per-entity aim states keyed by entity id. Once per world tick each state steps toward
	 * the owner's look, or toward the emission direction without an owner, by up to 45 degrees,
	 * with at most 8 steps of catch-up. Frames then slerp from the previous to the current step by
	 * the partial tick. A look 120 degrees off is reached on the third tick. Outside a client
	 * world the raw emission direction is returned as is.
	 */
	private static Vector3d visualSourceTangent(LightningJutsuEntities.ChidoriSpearEntity entity,
								 float partialTicks) {
		if ((entity != null) && (entity.field_70170_p instanceof ClientWorld)) {
			ClientWorld world = (ClientWorld) entity.field_70170_p;
			// A different world object invalidates every stored id, so the map is emptied before
			// use.
			if (curveStateWorld.get() != world) {
				curveStateWorld = new WeakReference<>(world);
				curveAimStates.clear();
			}
			long tick = world.func_82737_E();
			LivingEntity owner = entity.getOwner();
			Vector3d fallback = safeBeamNormalize(
					entity.getEmissionDirection(partialTicks),
					new Vector3d(0.0D, 0.0D, 1.0D)
			);
			Vector3d desired = owner == null
					? fallback
					: safeBeamNormalize(owner.func_70676_i(partialTicks), fallback);
			CurveAimState state = curveAimStates.get(entity.func_145782_y());
			// A state is rebuilt when it is missing, when the tick went backwards, or when it was
			// last seen more than 4 ticks ago. A rebuilt state starts from the emission direction,
			// not from the look, so the whip restarts from there.
			if (state == null || tick < state.sampleTick || tick - state.lastSeenTick > 4L) {
				state = new CurveAimState(fallback, tick);
				curveAimStates.put(entity.func_145782_y(), state);
			}
			// Several frames within one tick skip this block and only interpolate. After a
			// multi-tick jump, previous holds the second-to-last step.
			if (tick > state.sampleTick) {
				long elapsedTicks = Math.min(8L, tick - state.sampleTick);
				for (long step = 0L; step < elapsedTicks; step++) {
					state.previous = state.current;
					state.current = visualWhipStep(state.current, desired);
				}
				state.sampleTick = tick;
			}
			state.lastSeenTick = tick;
			// Pruning scans the whole map on every call and drops states unseen for more than 20
			// ticks, including states of despawned spears.
			curveAimStates.entrySet().removeIf(entry ->
					tick - entry.getValue().lastSeenTick > CURVE_STATE_STALE_TICKS);
			double subtickProgress = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
			return slerpDirection(
					state.previous,
					state.current,
					subtickProgress
			);
		}
		return entity == null
				? new Vector3d(0.0D, 0.0D, 1.0D)
				: entity.getEmissionDirection(partialTicks);
	}

	/**
	 * Ticks without a render after which an aim state is pruned.
	 */
	private static final long CURVE_STATE_STALE_TICKS = 20L;
	/**
	 * Largest turn in degrees of the smoothed aim per world tick.
	 */
	private static final double VISUAL_WHIP_DEGREES_PER_TICK = 45.0D;
	/**
	 * Entity ids are only meaningful for the world held in curveStateWorld, which is why a change
	 * of world empties this map.
	 */
	private static final Map<Integer, CurveAimState> curveAimStates = new HashMap<>();
	/**
	 * A weak reference, so the cache does not keep an unloaded world reachable. Comparisons use
	 * object identity.
	 */
	private static WeakReference<ClientWorld> curveStateWorld =
			new WeakReference<>(null);

	/**
	 * Previous and current are unit directions from the last two steps. sampleTick is the tick the
	 * state was last stepped to, and lastSeenTick is the last tick it was rendered.
	 */
	private static final class CurveAimState {
		private Vector3d previous;
		private Vector3d current;
		private long sampleTick;
		private long lastSeenTick;

		private CurveAimState(Vector3d initialDirection, long tick) {
			this.previous = safeBeamNormalize(
					initialDirection,
					new Vector3d(0.0D, 0.0D, 1.0D)
			);
			this.current = this.previous;
			this.sampleTick = tick;
			this.lastSeenTick = tick;
		}
	}

	static Vector3d visualWhipStep(Vector3d currentDirection,
								   Vector3d desiredDirection) {
		return rotateDirectionToward(
				currentDirection,
				desiredDirection,
				VISUAL_WHIP_DEGREES_PER_TICK
		);
	}

	/**
	 * Returns the desired direction when it is within the limit or already aligned. Otherwise it
	 * slerps by the fraction limit over angle, which turns exactly the limit: from +Z toward +X
	 * with a 45-degree limit gives t 0.5, halfway. A non-finite or negative limit acts as 0 and
	 * returns the current direction. A desired direction that cannot be normalized also leaves the
	 * current direction.
	 */
	static Vector3d rotateDirectionToward(Vector3d currentDirection,
										  Vector3d desiredDirection,
										  double maximumDegrees) {
		Vector3d current = safeBeamNormalize(
				currentDirection,
				new Vector3d(0.0D, 0.0D, 1.0D)
		);
		Vector3d desired = safeBeamNormalize(desiredDirection, current);
		double dot = MathHelper.func_151237_a(
				current.func_72430_b(desired),
				-1.0D,
				1.0D
		);
		double angle = Math.acos(dot);
		double maximum = Math.toRadians(
				Math.max(0.0D, Double.isFinite(maximumDegrees) ? maximumDegrees : 0.0D)
		);
		if (angle <= maximum || angle < 1.0E-8D) {
			return desired;
		}
		return slerpDirection(current, desired, maximum / angle);
	}

	/**
	 * Spherical interpolation between two unit directions, with progress clamped to 0..1 and
	 * non-finite progress treated as 0. From +Z to +X at 0.5 gives about (0.707, 0, 0.707). Nearly
	 * identical directions return the end. Nearly opposite ones rotate about beamRight of the
	 * start, because the sine weights would divide by almost zero.
	 */
	static Vector3d slerpDirection(Vector3d start, Vector3d end, double progress) {
		Vector3d from = safeBeamNormalize(start, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d to = safeBeamNormalize(end, from);
		double t = MathHelper.func_151237_a(
				Double.isFinite(progress) ? progress : 0.0D,
				0.0D,
				1.0D
		);
		double dot = MathHelper.func_151237_a(from.func_72430_b(to), -1.0D, 1.0D);
		double angle = Math.acos(dot);
		double sine = Math.sin(angle);
		if (angle < 1.0E-8D) {
			return to;
		}
		if (Math.abs(sine) < 1.0E-6D) {
			Vector3d fallbackAxis = beamRight(from);
			return safeBeamNormalize(
					rotateAroundAxis(from, fallbackAxis, angle * t),
					from
			);
		}
		return safeBeamNormalize(
				from.func_186678_a(Math.sin((1.0D - t) * angle) / sine)
						.func_178787_e(to.func_186678_a(Math.sin(t * angle) / sine)),
				from
		);
	}

	/**
	 * Resets both caches. A null weak reference and Long.MIN_VALUE make the next crowd query
	 * recount, and the aim map restarts empty.
	 */
	public static void clearClientCaches() {
		curveAimStates.clear();
		curveStateWorld = new WeakReference<>(null);
		beamCrowdWorld = new WeakReference<>(null);
		beamCrowdTick = Long.MIN_VALUE;
		beamCrowdCount = 0;
	}

	/**
	 * Builds a seeded curved path of the given length along the forward direction.
	 *
	 * <p>The start tangent is tilted sideways by a seed-dependent angle; the end tangent follows the
	 * forward direction.</p>
	 */
	static CurvedBeamPath createCurvedBeamPath(Vector3d origin,
											   Vector3d forward,
											   double effectiveLength,
											   int beamId) {
		// The start tangent adds 0.35 of a seeded sideways unit vector to the unit forward
		// direction, which tilts it about 19.3 degrees. The angle comes from beamRandom01 with
		// salt 65, so a given beamId always curls the same way.
		Vector3d safeOrigin = isFinite(origin) ? origin : Vector3d.field_186680_a;
		Vector3d safeForward = safeBeamNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
		double safeEffectiveLength = Double.isFinite(effectiveLength) ? Math.max(0.0D, effectiveLength) : 0.0D;
		Vector3d endpoint = safeOrigin.func_178787_e(safeForward.func_186678_a(safeEffectiveLength));
		Vector3d right = beamRight(safeForward);
		Vector3d up = safeBeamNormalize(safeForward.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D));
		double seedAngle = beamRandom01(beamId, 65) * Math.PI * 2.0D;
		Vector3d curlDirection = right.func_186678_a(Math.cos(seedAngle))
				.func_178787_e(up.func_186678_a(Math.sin(seedAngle)));
		Vector3d startTangent = safeBeamNormalize(
				safeForward.func_178787_e(curlDirection.func_186678_a(0.35D)),
				safeForward
		);
		return createCurvedBeamPath(
				safeOrigin,
				endpoint,
				startTangent,
				safeForward
		);
	}

	/**
	 * The end tangent is the chord direction, so the beam meets its endpoint head-on. The start
	 * tangent is mirrored by reverseHorizontalArcTangent. An impact equal to the origin gives a +Z
	 * end tangent.
	 */
	static CurvedBeamPath createTargetArcBeamPath(Vector3d origin,
												  Vector3d impact,
												  Vector3d startTangent) {
		Vector3d safeOrigin = isFinite(origin) ? origin : Vector3d.field_186680_a;
		Vector3d safeImpact = isFinite(impact) ? impact : safeOrigin;
		Vector3d endTangent = safeBeamNormalize(
				safeImpact.func_178788_d(safeOrigin),
				new Vector3d(0.0D, 0.0D, 1.0D)
		);
		Vector3d visualSourceTangent = reverseHorizontalArcTangent(
				startTangent,
				endTangent
		);
		return createCurvedBeamPath(
				safeOrigin,
				safeImpact,
				visualSourceTangent,
				endTangent
		);
	}

	/**
	 * Reflects the start direction across the plane perpendicular to beamRight of the end tangent,
	 * using s - 2(s·n)n. With an end of +Z, n is (-1, 0, 0), and a start of (0.6, 0, 0.8) becomes
	 * (-0.6, 0, 0.8): only the sideways part flips.
	 */
	static Vector3d reverseHorizontalArcTangent(Vector3d leftHandEmissionDirection,
												Vector3d endTangent) {
		Vector3d safeEnd = safeBeamNormalize(endTangent, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d startReference = safeBeamNormalize(leftHandEmissionDirection, safeEnd);
		Vector3d first = beamRight(safeEnd);
		Vector3d reflected = startReference.func_178788_d(
				first.func_186678_a(2.0D * startReference.func_72430_b(first))
		);
		return safeBeamNormalize(reflected, safeEnd);
	}

	/**
	 * Builds a cubic Bezier from origin to end. Each control point sits on the chord at handle
	 * times the tangent's forward part, floored at 0.18, plus the tangent's sideways part times
	 * the handle, negated at the end. A zero-length chord returns a straight path with the
	 * controls on the endpoints.
	 */
	static CurvedBeamPath createCurvedBeamPath(Vector3d origin,
											   Vector3d end,
											   Vector3d startTangent,
											   Vector3d endTangent) {
		Vector3d safeOrigin = isFinite(origin) ? origin : Vector3d.field_186680_a;
		Vector3d safeEnd = isFinite(end) ? end : safeOrigin;
		Vector3d chord = safeEnd.func_178788_d(safeOrigin);
		double length = chord.func_72433_c();
		Vector3d axis = safeBeamNormalize(chord, new Vector3d(0.0D, 0.0D, 1.0D));
		double handleLength = curveHandleLength(length);
		if (handleLength <= 1.0E-8D) {
			return new CurvedBeamPath(
					safeOrigin,
					safeOrigin,
					safeEnd,
					safeEnd,
					axis,
					length,
					handleLength
			);
		}

		Vector3d safeStartTangent = clampTangentToChord(
				startTangent,
				axis,
				MAX_TANGENT_ANGLE_DEGREES
		);
		Vector3d safeEndTangent = clampTangentToChord(
				endTangent,
				axis,
				MAX_TANGENT_ANGLE_DEGREES
		);
		// The 0.18 floor sits just above cos 80 degrees, so even a tangent clamped to the
		// 80-degree limit keeps its control points moving forward along the chord.
		double startForward = Math.max(0.18D, safeStartTangent.func_72430_b(axis));
		double endForward = Math.max(0.18D, safeEndTangent.func_72430_b(axis));

		Vector3d baseControl1 = safeOrigin.func_178787_e(axis.func_186678_a(handleLength * startForward));
		Vector3d baseControl2 = safeEnd.func_178788_d(axis.func_186678_a(handleLength * endForward));
		// Subtracting the axial part leaves only the perpendicular part, whose length is the sine
		// of the tangent's angle to the chord.
		Vector3d lateral1 = safeStartTangent.func_178788_d(
				axis.func_186678_a(safeStartTangent.func_72430_b(axis)));
		Vector3d lateral2 = safeEndTangent.func_178788_d(
				axis.func_186678_a(safeEndTangent.func_72430_b(axis)));
		lateral1 = lateral1.func_186678_a(handleLength);
		lateral2 = lateral2.func_186678_a(-handleLength);

		CurvedBeamPath path = new CurvedBeamPath(
				safeOrigin,
				baseControl1.func_178787_e(lateral1),
				baseControl2.func_178787_e(lateral2),
				safeEnd,
				axis,
				length,
				handleLength
		);
		// With a chord of 10 and a 30-degree start tangent, the handle is 2.2 and the side offset
		// is 1.1. With a straight end tangent the curve peaks near t = 1/3 at 4/9 of that, about
		// 0.49, so no scaling is needed. A chord of 32 at 80 degrees peaks near 1.75 and is scaled
		// by about 0.48.
		double displacement = maximumLateralDisplacement(path, 256);
		if (displacement > MAX_LATERAL_DISPLACEMENT) {
			// Scale the lateral offsets to stay just inside the displacement limit.
			double scale = 0.84575D / displacement;
			// Both controls sit on the chord plus offsets perpendicular to it and within its
			// length, so every sampled offset shrinks by exactly this factor.
			path = new CurvedBeamPath(
					safeOrigin,
					baseControl1.func_178787_e(lateral1.func_186678_a(scale)),
					baseControl2.func_178787_e(lateral2.func_186678_a(scale)),
					safeEnd,
					axis,
					length,
					handleLength
			);
		}
		return path;
	}

	/**
	 * An integer mix of the id and salt, with Java int overflow wrapping, masked to non-negative
	 * and divided by Integer.MAX_VALUE. The result lies in 0..1, and the same id and salt always
	 * give the same value.
	 */
	private static double beamRandom01(int beamId, int salt) {
		int value = beamId ^ (salt * 0x9e3779b9);
		value ^= value >>> 16;
		value *= 0x7feb352d;
		value ^= value >>> 15;
		value *= 0x846ca68b;
		value ^= value >>> 16;
		return (value & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
	}

	/**
	 * A non-finite or negative length gives a handle of 0, which makes createCurvedBeamPath return
	 * a straight path.
	 */
	static double curveHandleLength(double effectiveLength) {
		double safe = Double.isFinite(effectiveLength) ? Math.max(0.0D, effectiveLength) : 0.0D;
		return Math.min(safe * CURVE_HANDLE_LENGTH_FACTOR, MAX_CURVE_HANDLE_LENGTH);
	}

	/**
	 * The limit is clamped to 0..89.999 degrees, and a non-finite limit becomes 0. A tangent
	 * within the limit is returned unchanged. Otherwise it is rebuilt at exactly the limit on the
	 * same side: 120 degrees off with a limit of 80 becomes 80. A tangent pointing straight back
	 * has no side, so beamRight of the axis is used.
	 */
	static Vector3d clampTangentToChord(Vector3d tangent, Vector3d axis, double maximumDegrees) {
		Vector3d safeAxis = safeBeamNormalize(axis, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d safeTangent = safeBeamNormalize(tangent, safeAxis);
		double angleLimit = Double.isFinite(maximumDegrees)
				? MathHelper.func_151237_a(maximumDegrees, 0.0D, 89.999D)
				: 0.0D;
		double radians = Math.toRadians(angleLimit);
		double alignment = MathHelper.func_151237_a(safeTangent.func_72430_b(safeAxis), -1.0D, 1.0D);
		double currentAngle = Math.acos(alignment);
		if (currentAngle <= radians) {
			return safeTangent;
		}

		Vector3d lateral = safeTangent.func_178788_d(safeAxis.func_186678_a(alignment));
		lateral = safeBeamNormalize(lateral, beamRight(safeAxis));
		return safeBeamNormalize(
				safeAxis.func_186678_a(Math.cos(radians))
						.func_178787_e(lateral.func_186678_a(Math.sin(radians))),
				safeAxis
		);
	}

	/**
	 * Evaluates samples + 1 points, with samples clamped to 1..256 and both ends included. It
	 * returns the largest distance from a point to its projection onto the chord segment, clamped
	 * to the segment. A null path or an empty chord gives 0.
	 */
	static double maximumLateralDisplacement(CurvedBeamPath path, int samples) {
		if (path == null || path.chordLength <= 1.0E-8D) {
			return 0.0D;
		}
		int maxSamples = MathHelper.func_76125_a(samples, 1, 256);
		double maximum = 0.0D;
		for (int index = 0; index <= maxSamples; index++) {
			double parameter = (double) index / (double) maxSamples;
			Vector3d point = path.pointAt(parameter);
			double longitudinal = point.func_178788_d(path.start).func_72430_b(path.chordDirection);
			double clampedLongitudinal = MathHelper.func_151237_a(longitudinal, 0.0D, path.chordLength);
			Vector3d axisPoint = path.start.func_178787_e(path.chordDirection.func_186678_a(clampedLongitudinal));
			maximum = Math.max(maximum, point.func_72438_d(axisPoint));
		}
		return maximum;
	}

	private static final int CURVED_BOUNDS_SAMPLES = CURVE_DISTANCE_SAMPLES;

	/**
	 * Spans the start point and 32 further samples of the curve, then grows the box by a
	 * non-negative grow. A null path gives a box at the origin grown by grow.
	 */
	static AxisAlignedBB curvedBeamRenderBounds(CurvedBeamPath path, double grow) {
		if (path == null) {
			return new AxisAlignedBB(Vector3d.field_186680_a, Vector3d.field_186680_a)
					.func_186662_g(Math.max(0.0D, grow));
		}
		Vector3d first = path.pointAt(0.0D);
		double minX = first.field_72450_a;
		double minY = first.field_72448_b;
		double minZ = first.field_72449_c;
		double maxX = minX;
		double maxY = minY;
		double maxZ = minZ;
		for (int index = 1; index <= CURVED_BOUNDS_SAMPLES; index++) {
			double parameter = (double) index / (double) CURVED_BOUNDS_SAMPLES;
			Vector3d point = path.pointAt(parameter);
			minX = Math.min(minX, point.field_72450_a);
			minY = Math.min(minY, point.field_72448_b);
			minZ = Math.min(minZ, point.field_72449_c);
			maxX = Math.max(maxX, point.field_72450_a);
			maxY = Math.max(maxY, point.field_72448_b);
			maxZ = Math.max(maxZ, point.field_72449_c);
		}
		double safeGrow = Double.isFinite(grow) ? Math.max(0.0D, grow) : 0.0D;
		return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ).func_186662_g(safeGrow);
	}

	/**
	 * A box over both chord endpoints grown by MAX_LATERAL_DISPLACEMENT plus the radius, so no
	 * path needs to be sampled. Non-finite inputs fall back to the origin or to a collapsed box.
	 */
	static AxisAlignedBB conservativeCurvedBeamRenderBounds(Vector3d origin,
														   Vector3d endpoint,
														   double visualRadius) {
		Vector3d safeOrigin = isFinite(origin) ? origin : Vector3d.field_186680_a;
		Vector3d safeEnd = isFinite(endpoint) ? endpoint : safeOrigin;
		double safeGrow = Double.isFinite(visualRadius) ? Math.max(0.0D, visualRadius) : 0.0D;
		return new AxisAlignedBB(safeOrigin, safeEnd)
				.func_186662_g(MAX_LATERAL_DISPLACEMENT + safeGrow);
	}

	/**
	 * Approximates the curve by samples straight segments, with samples clamped to 1..256, and
	 * returns the smallest point-to-segment distance. A non-finite point or a null path gives
	 * positive infinity, which puts it beyond every LOD band.
	 */
	static double distanceToCurvedBeam(Vector3d point, CurvedBeamPath path, int samples) {
		if (!isFinite(point) || path == null) {
			return Double.POSITIVE_INFINITY;
		}
		int maxSamples = MathHelper.func_76125_a(samples, 1, 256);
		Vector3d previous = path.pointAt(0.0D);
		double closest = point.func_72438_d(previous);
		for (int index = 1; index <= maxSamples; index++) {
			Vector3d next = path.pointAt((double) index / maxSamples);
			closest = Math.min(closest, distanceToSegment(point, previous, next));
			previous = next;
		}
		return closest;
	}

	/**
	 * Projects the point onto the segment and clamps the result to the segment's ends. A segment
	 * shorter than 1e-6 is treated as its start point.
	 */
	private static double distanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d direction = end.func_178788_d(start);
		double lengthSq = direction.func_189985_c();
		if (lengthSq <= 1.0E-12D) {
			return point.func_72438_d(start);
		}
		double parameter = point.func_178788_d(start).func_72430_b(direction) / lengthSq;
		parameter = MathHelper.func_151237_a(parameter, 0.0D, 1.0D);
		return point.func_72438_d(start.func_178787_e(direction.func_186678_a(parameter)));
	}

	/**
	 * Creates rings frames at parameters evenly spaced in t, with rings clamped to 2..64. The
	 * first normal comes from beamRight. Each later normal is the previous one rotated through the
	 * angle between consecutive tangents, then made perpendicular again, so the tube does not
	 * twist around the curve. A null path gives frames at the origin along +Z.
	 */
	static TubeFrame[] parallelTransportFrames(CurvedBeamPath path, int ringCount) {
		int rings = MathHelper.func_76125_a(ringCount, 2, 64);
		TubeFrame[] frames = new TubeFrame[rings];
		Vector3d tangent0 = path == null ? new Vector3d(0.0D, 0.0D, 1.0D) : path.tangentAt(0.0D);
		Vector3d normal0 = beamRight(tangent0);
		Vector3d binormal0 = safeBeamNormalize(tangent0.func_72431_c(normal0), new Vector3d(0.0D, 1.0D, 0.0D));
		frames[0] = new TubeFrame(0.0D,
				path == null ? Vector3d.field_186680_a : path.pointAt(0.0D),
				tangent0,
				normal0,
				binormal0);
		for (int index = 1; index < rings; index++) {
			double parameter = (double) index / (double) (rings - 1);
			Vector3d tangent = path == null ? tangent0 : path.tangentAt(parameter);
			TubeFrame previous = frames[index - 1];
			Vector3d normal = previous.normal;
			Vector3d axis = previous.tangent.func_72431_c(tangent);
			// Parallel tangents have no rotation axis, so the previous normal is carried over
			// unchanged.
			if (axis.func_189985_c() > 1.0E-12D) {
				double alignment = MathHelper.func_151237_a(previous.tangent.func_72430_b(tangent), -1.0D, 1.0D);
				normal = rotateAroundAxis(previous.normal, axis.func_72432_b(), Math.acos(alignment));
			}
			normal = normal.func_178788_d(tangent.func_186678_a(normal.func_72430_b(tangent)));
			normal = safeBeamNormalize(normal, beamRight(tangent));
			Vector3d binormal = safeBeamNormalize(tangent.func_72431_c(normal), previous.binormal);
			// If the binormal flipped against the previous ring, both vectors are reversed, so
			// neighbouring rings never connect with a half-turn twist.
			if (binormal.func_72430_b(previous.binormal) < 0.0D) {
				normal = normal.func_186678_a(-1.0D);
				binormal = binormal.func_186678_a(-1.0D);
			}
			frames[index] = new TubeFrame(parameter,
					path == null ? Vector3d.field_186680_a : path.pointAt(parameter),
					tangent,
					normal,
					binormal);
		}
		return frames;
	}

	/**
	 * Interpolates the normal linearly between the two nearest stored frames and takes the exact
	 * point and tangent from the path. With 18 frames, 0.5 scales to 8.5, which blends frames 8
	 * and 9 by 0.5. A parameter of 1 clamps to frames 16 and 17 with a blend of 1. Fewer than two
	 * frames build a two-frame set, and only a parameter of 1 returns its end frame.
	 */
	static TubeFrame frameAt(CurvedBeamPath path, TubeFrame[] frames, double parameter) {
		double safeParameter = MathHelper.func_151237_a(Double.isFinite(parameter) ? parameter : 0.0D, 0.0D, 1.0D);
		if (frames == null || frames.length < 2) {
			TubeFrame[] fallback = parallelTransportFrames(path, 2);
			return fallback[safeParameter >= 1.0D ? 1 : 0];
		}
		double scaled = safeParameter * (frames.length - 1);
		int lower = Math.min(frames.length - 2, Math.max(0, MathHelper.func_76128_c(scaled)));
		int upper = lower + 1;
		double blend = scaled - lower;
		Vector3d tangent = path.tangentAt(safeParameter);
		Vector3d normal = frames[lower].normal.func_186678_a(1.0D - blend).func_178787_e(frames[upper].normal.func_186678_a(blend));
		normal = normal.func_178788_d(tangent.func_186678_a(normal.func_72430_b(tangent)));
		normal = safeBeamNormalize(normal, beamRight(tangent));
		Vector3d binormal = safeBeamNormalize(tangent.func_72431_c(normal), frames[lower].binormal);
		return new TubeFrame(
				safeParameter,
				path.pointAt(safeParameter),
				tangent,
				normal,
				binormal
		);
	}

	/**
	 * The point is the centre plus cos(angle) times the radius along the normal and sin(angle)
	 * times the radius along the binormal. Angle 0 lies on the normal and a quarter turn on the
	 * binormal. A null frame gives the origin.
	 */
	static Vector3d offsetPoint(TubeFrame frame, double angle, double radius) {
		if (frame == null) {
			return Vector3d.field_186680_a;
		}
		double safeAngle = Double.isFinite(angle) ? angle : 0.0D;
		double safeRadius = Double.isFinite(radius) ? Math.max(0.0D, radius) : 0.0D;
		return frame.center
				.func_178787_e(frame.normal.func_186678_a(Math.cos(safeAngle) * safeRadius))
				.func_178787_e(frame.binormal.func_186678_a(Math.sin(safeAngle) * safeRadius));
	}

	/**
	 * Returns offsets only, with no centre added, for sideCount points evenly spaced around a
	 * straight axis. sideCount is clamped to 3..16, and a negative or non-finite radius becomes 0.
	 */
	static Vector3d[] beamTubeRing(Vector3d forward, double radius, int sideCount) {
		Vector3d axis = safeBeamNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d right = beamRight(axis);
		Vector3d up = safeBeamNormalize(right.func_72431_c(axis), new Vector3d(0.0D, 1.0D, 0.0D));
		int sides = MathHelper.func_76125_a(sideCount, 3, 16);
		double safeRadius = Double.isFinite(radius) ? Math.max(0.0D, radius) : 0.0D;
		Vector3d[] ring = new Vector3d[sides];
		for (int side = 0; side < sides; side++) {
			double angle = Math.PI * 2.0D * (double) side / (double) sides;
			ring[side] = right.func_186678_a(Math.cos(angle) * safeRadius)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * safeRadius));
		}
		return ring;
	}

	/**
	 * For each section and side, a quad joins angle0 and angle1 on the first and second rings.
	 * Near LOD has 17 sections times 10 sides, which is 170 quads per tube. Zero alpha, a radius
	 * of 0.001 or less, a null path or fewer than two frames draw nothing.
	 */
	private static void drawCurvedBeamTube(MatrixStack matrixStack,
								IVertexBuilder buffer,
								CurvedBeamPath path,
								TubeFrame[] frames,
								float radius,
								int r,
								int g,
								int b,
								int a) {
		if (a <= 0 || radius <= 0.001F || path == null || frames == null || frames.length < 2) {
			return;
		}
		for (int section = 0; section < frames.length - 1; section++) {
			TubeFrame first = frames[section];
			TubeFrame second = frames[section + 1];
			for (int side = 0; side < TUBE_SIDES; side++) {
				int wrapped = (side + 1) % TUBE_SIDES;
				double angle0 = Math.PI * 2.0D * side / (double) TUBE_SIDES;
				double angle1 = Math.PI * 2.0D * wrapped / (double) TUBE_SIDES;
				Vector3d p0 = offsetPoint(first, angle0, radius);
				Vector3d p1 = offsetPoint(second, angle0, radius);
				Vector3d p2 = offsetPoint(second, angle1, radius);
				Vector3d p3 = offsetPoint(first, angle1, radius);
				// Adding the two first-ring offsets gives a vector pointing outward at the quad's
				// mid-angle, which serves as its flat normal.
				Vector3d tubeNormal = safeBeamNormalize(
						p0.func_178788_d(first.center).func_178787_e(p3.func_178788_d(first.center)),
						first.normal
				);
				drawTubeQuad(matrixStack, buffer, p0, p1, p2, p3, r, g, b, a, tubeNormal);
			}
		}
	}

	/**
	 * Rodrigues rotation: v cos a + (k × v) sin a + k (k · v)(1 - cos a). The axis is normalized
	 * first and falls back to +Y.
	 */
	private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
		Vector3d normalizedAxis = safeBeamNormalize(axis, new Vector3d(0.0D, 1.0D, 0.0D));
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		return vector.func_186678_a(cosine)
				.func_178787_e(normalizedAxis.func_72431_c(vector).func_186678_a(sine))
				.func_178787_e(normalizedAxis.func_186678_a(normalizedAxis.func_72430_b(vector) * (1.0D - cosine)));
	}

	/**
	 * Uses the current pose and normal matrix for all four corners, with one normal per quad. UV
	 * corners run (0,1), (0,0), (1,0), (1,1) in vertex order.
	 */
	private static void drawTubeQuad(MatrixStack matrixStack,
								  IVertexBuilder buffer,
								  Vector3d p0,
								  Vector3d p1,
								  Vector3d p2,
								  Vector3d p3,
								  int r,
								  int g,
								  int b,
								  int a,
								  Vector3d normal) {
		MatrixStack.Entry last = matrixStack.func_227866_c_();
		Matrix4f pose = last.func_227870_a_();
		Matrix3f normalMatrix = last.func_227872_b_();
		Vector3d safeNormal = safeBeamNormalize(normal, new Vector3d(0.0D, 1.0D, 0.0D));
		tubeVertex(buffer, pose, normalMatrix, p0, 0.0F, 1.0F, r, g, b, a, safeNormal);
		tubeVertex(buffer, pose, normalMatrix, p1, 0.0F, 0.0F, r, g, b, a, safeNormal);
		tubeVertex(buffer, pose, normalMatrix, p2, 1.0F, 0.0F, r, g, b, a, safeNormal);
		tubeVertex(buffer, pose, normalMatrix, p3, 1.0F, 1.0F, r, g, b, a, safeNormal);
	}

	/**
	 * Writes position through the pose, then colour, texture coordinates, overlay, FULL_LIGHT and
	 * normal, then ends the vertex. The render types used must accept these elements in this
	 * order.
	 */
	private static void tubeVertex(IVertexBuilder buffer,
								Matrix4f pose,
								Matrix3f normalMatrix,
								Vector3d point,
								float u,
								float v,
								int r,
								int g,
								int b,
								int a,
								Vector3d normal) {
		buffer.func_227888_a_(pose, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(r, g, b, a)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c)
				.func_181675_d();
	}

	/**
	 * The arguments are rails, axial rings, fine branches, crosslinks and a vertex budget. Going
	 * from near to far halves rails, drops rings from 18 to 8 and cuts branches from 18 to 5.
	 */
	private static final BeamLodProfile NEAR_BEAM =
			new BeamLodProfile(4, NEAR_AXIAL_RINGS, 18, 10, 6_200);
	private static final BeamLodProfile MID_BEAM =
			new BeamLodProfile(3, MID_AXIAL_RINGS, 10, 6, 3_300);
	private static final BeamLodProfile FAR_BEAM =
			new BeamLodProfile(2, FAR_AXIAL_RINGS, 5, 2, 1_500);

	/**
	 * The render code compares profiles by identity with NEAR_BEAM and MID_BEAM, so only these
	 * three instances should exist.
	 */
	private static final class BeamLodProfile {
		private final int railCount;
		private final int axialRings;
		private final int fineBranches;
		private final int crosslinks;
		private final int approximateVertexBudget;

		private BeamLodProfile(int railCount,
							   int axialRings,
							   int fineBranches,
							   int crosslinks,
							   int approximateVertexBudget) {
			this.railCount = railCount;
			this.axialRings = axialRings;
			this.fineBranches = fineBranches;
			this.crosslinks = crosslinks;
			this.approximateVertexBudget = approximateVertexBudget;
		}
	}

	/**
	 * Chooses near, mid or far from the camera's distance to the sampled curve, or null beyond
	 * 112. Crowd tier 2 forces far. Tier 1 drops one step, so near becomes mid and mid or far
	 * becomes far: a distance of 30 at tier 1 gives far. Tier 0 keeps the distance result.
	 */
	private static BeamLodProfile selectBeamLod(CurvedBeamPath path, int crowdTier) {
		if (path == null) {
			return null;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		// The camera position comes from the render manager's active camera. When that chain is
		// unavailable, the path start is used instead, which gives distance 0 and the near
		// profile.
		Vector3d camera = minecraft == null
				|| minecraft.func_175598_ae() == null
				|| minecraft.func_175598_ae().field_217783_c == null
				? path.start
				: minecraft.func_175598_ae().field_217783_c.func_216785_c();
		double distance = distanceToCurvedBeam(camera, path, CURVE_DISTANCE_SAMPLES);
		BeamLodProfile distanceLod = distance < NEAR_LOD_DISTANCE
				? NEAR_BEAM
				: distance < MID_LOD_DISTANCE
				? MID_BEAM
				: distance <= FAR_LOD_DISTANCE ? FAR_BEAM : null;
		if (distanceLod == null || crowdTier <= 0) {
			return distanceLod;
		}
		if (crowdTier >= 2) {
			return FAR_BEAM;
		}
		return distanceLod == NEAR_BEAM ? MID_BEAM : FAR_BEAM;
	}

	/**
	 * The crowd count is cached for one world and tick, so many spears rendered in the same tick
	 * share a single scan.
	 */
	private static WeakReference<ClientWorld> beamCrowdWorld =
			new WeakReference<>(null);
	private static long beamCrowdTick = Long.MIN_VALUE;
	private static int beamCrowdCount;

	/**
	 * Recounts once per world tick by scanning every entity in the world and counting live spears
	 * in state 2. Spears in state 3 are not counted. Counts of 5 to 8 give tier 1, 9 or more give
	 * tier 2, and anything lower gives 0.
	 */
	private static int getBeamCrowdTier(ClientWorld world) {
		if (world == null) {
			return 0;
		}
		long tick = world.func_82737_E();
		if (world != beamCrowdWorld.get() || tick != beamCrowdTick) {
			beamCrowdWorld = new WeakReference<>(world);
			beamCrowdTick = tick;
			beamCrowdCount = 0;
			for (Entity candidate : world.func_217416_b()) {
				if (candidate instanceof LightningJutsuEntities.ChidoriSpearEntity
						&& candidate.func_70089_S()
						&& !candidate.field_70128_L
						&& ((LightningJutsuEntities.ChidoriSpearEntity) candidate).getState() == 2) {
					beamCrowdCount++;
				}
			}
		}
		return beamCrowdCount > 8 ? 2 : beamCrowdCount > 4 ? 1 : 0;
	}

	/**
	 * Applies the same distance bands to a single point and returns 0, 1, 2 or -1. When the camera
	 * cannot be read, the point itself is used, which gives 0.
	 */
	private static int selectPointLod(Vector3d point) {
		Minecraft minecraft = Minecraft.func_71410_x();
		Vector3d camera = minecraft == null
				|| minecraft.func_175598_ae() == null
				|| minecraft.func_175598_ae().field_217783_c == null
				? point
				: minecraft.func_175598_ae().field_217783_c.func_216785_c();
		double distance = camera.func_72438_d(point);
		return distance < NEAR_LOD_DISTANCE
				? 0
				: distance < MID_LOD_DISTANCE
				? 1
				: distance <= FAR_LOD_DISTANCE ? 2 : -1;
	}

	/**
	 * A box along a straight beam from the origin, grown by the radius. Forward vectors that
	 * cannot be normalized become +Z, and negative or non-finite values become 0.
	 */
	static AxisAlignedBB beamRenderBounds(Vector3d origin,
												  Vector3d forward,
												  double effectiveLength,
												  double visualRadius) {
		Vector3d safeOrigin = isFinite(origin) ? origin : Vector3d.field_186680_a;
		Vector3d safeForward = isFinite(forward) && forward.func_189985_c() > 1.0E-10D
				? forward.func_72432_b()
				: new Vector3d(0.0D, 0.0D, 1.0D);
		double safeLength = Double.isFinite(effectiveLength) ? Math.max(0.0D, effectiveLength) : 0.0D;
		double safeRadius = Double.isFinite(visualRadius) ? Math.max(0.0D, visualRadius) : 0.0D;
		Vector3d end = safeOrigin.func_178787_e(safeForward.func_186678_a(safeLength));
		return new AxisAlignedBB(safeOrigin, end).func_186662_g(safeRadius);
	}

	/**
	 * Clamps the projection to 0..effectiveLength, treating a negative length as 0, and returns
	 * the distance to that point on the straight beam.
	 */
	static double distanceToBeamSegment(Vector3d point,
												Vector3d origin,
												Vector3d forward,
												double effectiveLength) {
		Vector3d safeForward = safeBeamNormalize(forward, new Vector3d(0.0D, 0.0D, 1.0D));
		double projection = point.func_178788_d(origin).func_72430_b(safeForward);
		projection = MathHelper.func_151237_a(projection, 0.0D, Math.max(0.0D, effectiveLength));
		return point.func_72438_d(origin.func_178787_e(safeForward.func_186678_a(projection)));
	}

	/**
	 * A null vector counts as not finite, which sends every caller to its fallback.
	 */
	private static boolean isFinite(Vector3d vector) {
		return vector != null
				&& Double.isFinite(vector.field_72450_a)
				&& Double.isFinite(vector.field_72448_b)
				&& Double.isFinite(vector.field_72449_c);
	}

	/**
	 * Crosses forward with +Y unless forward is mostly vertical, with |y| above 0.86, in which
	 * case +X is used so the cross product never collapses. Forward +Z gives (-1, 0, 0). Forward
	 * must not be null.
	 */
	private static Vector3d beamRight(Vector3d forward) {
		Vector3d helper = Math.abs(forward.field_72448_b) > 0.86D
				? new Vector3d(1.0D, 0.0D, 0.0D)
				: new Vector3d(0.0D, 1.0D, 0.0D);
		return safeBeamNormalize(forward.func_72431_c(helper), new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * A squared length below 1e-10, a length under 1e-5, counts as degenerate. The fallback is
	 * tried next, then +Z, so the result is always a unit vector.
	 */
	private static Vector3d safeBeamNormalize(Vector3d vector, Vector3d fallback) {
		if (isFinite(vector) && !(vector.func_189985_c() < 1.0E-10D)) {
			return vector.func_72432_b();
		}
		if (isFinite(fallback) && fallback.func_189985_c() >= 1.0E-10D) {
			return fallback.func_72432_b();
		}
		return new Vector3d(0.0D, 0.0D, 1.0D);
	}

	/**
	 * Linearly interpolates each axis between the previous-tick coordinate and the current one by
	 * partialTicks.
	 */
	private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_())
		);
	}

	/**
	 * An immutable cubic Bezier. chordDirection and chordLength describe the straight start-to-end
	 * segment used for distances, displacement and tangent fallback.
	 */
	static final class CurvedBeamPath {
		final Vector3d start;
		final Vector3d control1;
		final Vector3d control2;
		final Vector3d end;
		final Vector3d chordDirection;
		final double chordLength;
		private final double handleLength;

		private CurvedBeamPath(Vector3d start,
							   Vector3d control1,
							   Vector3d control2,
							   Vector3d end,
							   Vector3d chordDirection,
							   double chordLength,
							   double handleLength) {
			this.start = start;
			this.control1 = control1;
			this.control2 = control2;
			this.end = end;
			this.chordDirection = chordDirection;
			this.chordLength = chordLength;
			this.handleLength = handleLength;
		}

		/**
		 * Bernstein form with the parameter clamped to 0..1 and NaN treated as 0, so 0 returns
		 * start and 1 returns end.
		 */
		Vector3d pointAt(double parameter) {
			double t = MathHelper.func_151237_a(
					Double.isFinite(parameter) ? parameter : 0.0D,
					0.0D,
					1.0D
			);
			double inverse = 1.0D - t;
			return this.start.func_186678_a(inverse * inverse * inverse)
					.func_178787_e(this.control1.func_186678_a(3.0D * inverse * inverse * t))
					.func_178787_e(this.control2.func_186678_a(3.0D * inverse * t * t))
					.func_178787_e(this.end.func_186678_a(t * t * t));
		}

		/**
		 * The derivative 3(1-t)²(c1-s) + 6(1-t)t(c2-c1) + 3t²(e-c2), normalized. A straight path
		 * built with its controls on the endpoints has a zero derivative at t = 0 and t = 1, where
		 * the chord direction is used instead.
		 */
		Vector3d tangentAt(double parameter) {
			double t = MathHelper.func_151237_a(
					Double.isFinite(parameter) ? parameter : 0.0D,
					0.0D,
					1.0D
			);
			double inverse = 1.0D - t;
			Vector3d tangent = this.control1.func_178788_d(this.start).func_186678_a(
					3.0D * inverse * inverse)
					.func_178787_e(this.control2.func_178788_d(this.control1).func_186678_a(
							6.0D * inverse * t))
					.func_178787_e(this.end.func_178788_d(this.control2).func_186678_a(3.0D * t * t));
			return safeBeamNormalize(tangent, this.chordDirection);
		}

		/**
		 * A translation does not change the chord direction or length, so both are copied
		 * unchanged. A non-finite offset leaves the path where it is.
		 */
		CurvedBeamPath translated(Vector3d offset) {
			Vector3d safeOffset = isFinite(offset) ? offset : Vector3d.field_186680_a;
			return new CurvedBeamPath(
					this.start.func_178787_e(safeOffset),
					this.control1.func_178787_e(safeOffset),
					this.control2.func_178787_e(safeOffset),
					this.end.func_178787_e(safeOffset),
					this.chordDirection,
					this.chordLength,
					this.handleLength
			);
		}
	}

	/**
	 * An orthonormal frame at a curve parameter: the tangent along the curve, with normal and
	 * binormal spanning the cross-section that offsetPoint uses.
	 */
	static final class TubeFrame {
		final double parameter;
		final Vector3d center;
		final Vector3d tangent;
		final Vector3d normal;
		final Vector3d binormal;

		private TubeFrame(double parameter,
						  Vector3d center,
						  Vector3d tangent,
						  Vector3d normal,
						  Vector3d binormal) {
			this.parameter = parameter;
			this.center = center;
			this.tangent = tangent;
			this.normal = normal;
			this.binormal = binormal;
		}
	}
}
