/*
 * Draws one hop of the purple lightning chain as a jagged bolt that grows from source toward
 * target as the entity's travel progress rises. The render override checks the endpoints, picks a
 * level of detail from camera distance, and builds a seeded, jittered path along the
 * source-to-target vector. renderProgressivePath then clips that path to the progress and draws
 * each visible segment as three stacked camera-facing ribbons. Seed mixing, ribbon drawing and the
 * arc render type come from ChidoriJutsuEntityRenderer, and the path shape comes from
 * ChidoriCurrentLightningMorph. Once the removed and alive check passes, the base renderer is
 * called at full brightness on every path, early exits included.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.PurpleLightningChainControllerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client VFX for one hop of the purple lightning chain.  Geometry is local and procedural. */
@OnlyIn(Dist.CLIENT)
public final class PurpleLightningChainRenderer extends EntityRenderer<PurpleLightningChainControllerEntity> {
	/**
	 * Packed light handed to the base renderer in place of the world light.
	 */
	private static final int FULL_LIGHT=0x00F000F0;
	private static final ResourceLocation ARC_TEXTURE=new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
	/**
	 * A bolt whose midpoint is farther than this from the camera gets no bolt geometry.
	 */
	private static final double MAX_RENDER_DISTANCE=96.0D;
	/** Path segment counts for the near, mid and far level of detail. */
	private static final int NEAR_SEGMENTS=14, MID_SEGMENTS=10, FAR_SEGMENTS=7;

	public PurpleLightningChainRenderer(EntityRendererManager manager) {
		super(manager);
		// No shadow.
		field_76989_e=0.0F;
	}

	@Override public void func_225623_a_(PurpleLightningChainControllerEntity entity, float entityYaw, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
		// A removed or dead entity draws nothing, not even the base renderer's part.
		if(entity==null||entity.field_70128_L||!entity.func_70089_S()) return;
		Vector3d source=entity.getRenderSource(partialTicks);
		Vector3d target=entity.getRenderTarget(partialTicks);
		float progress=MathHelper.func_76131_a(entity.getTravelProgress(partialTicks),0.0F,1.0F);
		// Non-finite endpoints or zero progress skip the bolt but still call the base renderer.
		if(!isFinite(source)||!isFinite(target)||progress<=0.0F) {
			super.func_225623_a_(entity,entityYaw,partialTicks,stack,buffer,FULL_LIGHT);
			return;
		}
		Vector3d forward=target.func_178788_d(source);
		double length=forward.func_72433_c();
		// A near-zero length would give a degenerate forward vector, so the bolt is skipped.
		if(!Double.isFinite(length)||length<1.0E-5D) {
			super.func_225623_a_(entity,entityYaw,partialTicks,stack,buffer,FULL_LIGHT);
			return;
		}
		// The pose stack starts at the entity's interpolated position, so this is needed to offset
		// the bolt to its source.
		Vector3d entityPosition=interpolatedPosition(entity,partialTicks);
		Vector3d midpoint=source.func_178787_e(target).func_186678_a(0.5D);
		int lod=selectLod(midpoint);
		if(lod>=0) {
			// Farther bolts get fewer segments but wider ribbons: 14 at width 0.046, 10 at 0.054,
			// 7 at 0.064.
			int segments=lod==0?NEAR_SEGMENTS:lod==1?MID_SEGMENTS:FAR_SEGMENTS;
			float width=lod==0?0.046F : lod==1?0.054F : 0.064F;
			// Jitter amplitude scales with the bolt length, clamped to a fixed range.
			double macroJitter=MathHelper.func_151237_a(length*0.055D,0.12D,0.72D);
			// A 10-block bolt gives 0.12, and a 20-block bolt is capped at 0.14.
			double fineJitter=MathHelper.func_151237_a(length*0.012D,0.025D,0.14D);
			// The seed depends only on the visual seed and hop index, so each hop keeps the same
			// shape from frame to frame while those stay fixed, and different hops differ.
			int seed=ChidoriJutsuEntityRenderer.mix(entity.getVisualSeed()^(entity.getHopIndex()*0x45d9f3b)^0x6A09E667);
			// The path is built from the origin along the forward vector; the translate below
			// moves it to the source.
			Vector3d[] path=ChidoriCurrentLightningMorph.surgeTopology(Vector3d.field_186680_a, forward, seed, segments, macroJitter, fineJitter);
			stack.func_227860_a_();
			stack.func_227861_a_(source.field_72450_a-entityPosition.field_72450_a,source.field_72448_b-entityPosition.field_72448_b,source.field_72449_c-entityPosition.field_72449_c);
			renderProgressivePath(path, progress, width, buffer.getBuffer(ChidoriJutsuEntityRenderer.ARC_RENDER), stack);
			stack.func_227865_b_();
		}
		super.func_225623_a_(entity,entityYaw,partialTicks,stack,buffer,FULL_LIGHT);
	}

	/**
	 * Draws the polyline clipped to the travel progress.  The leading segment is wider and fully opaque;
	 * trailing segments fade with their distance behind the head.
	 */
	static void renderProgressivePath(Vector3d[] path, float rawProgress, float width, IVertexBuilder builder, MatrixStack stack) {
		if(path==null||path.length<2||builder==null||stack==null||width<=0.001F) return;
		double progress=MathHelper.func_151237_a(rawProgress,0.0D,1.0D);
		if(progress<=0.0D) return;
		int segmentCount=path.length-1;
		Vector3d segmentStartPoint=path[0];
		if(!isFinite(segmentStartPoint)) return;
		for(int index=1;index<path.length;index++) {
			// Each segment owns an equal share of the progress range; with 5 points, segment k
			// spans (k-1)/4 to k/4.
			double segmentStart=(double)(index-1)/(double)segmentCount;
			double segmentEnd=(double)index/(double)segmentCount;
			if(segmentStart>=progress) break;
			Vector3d fullEnd=path[index];
			if(!isFinite(fullEnd)) return;
			double visibleEnd=Math.min(segmentEnd,progress);
			double fraction=MathHelper.func_151237_a((visibleEnd-segmentStart)/(segmentEnd-segmentStart),0.0D,1.0D);
			Vector3d renderEnd=segmentStartPoint.func_186678_a(1.0D-fraction).func_178787_e(fullEnd.func_186678_a(fraction));
			// With 5 points and progress 0.6, segments one and two draw whole at alpha about 0.80
			// and 0.91. Segment three is cut at 40 percent of its length and drawn as the lead,
			// 1.18 times wider at alpha 1.
			boolean leadSegment=visibleEnd>=progress-1.0E-8D;
			drawPurpleSegment(stack, builder, segmentStartPoint, renderEnd, leadSegment?width*1.18F:width, leadSegment?1.0F:trailAlpha(progress,segmentStart,visibleEnd));
			// A segment drawn only in part is the head, so nothing beyond it is drawn.
			if(visibleEnd<segmentEnd) break;
			segmentStartPoint=fullEnd;
		}
	}

	private static float trailAlpha(double head, double start, double end) {
		double midpoint=(start+end)*0.5D;
		double distanceBehindHead=Math.max(0.0D,head-midpoint);
		// With head 0.6 and a segment spanning 0 to 0.25, the midpoint is 0.125, giving 1 - 0.475
		// × 0.42 ≈ 0.80; results are kept between 0.58 and 1.
		return (float)MathHelper.func_151237_a(1.0D-distanceBehindHead*0.42D,0.58D,1.0D);
	}

	private static void drawPurpleSegment(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, float width, float coreAlpha) {
		// Three layered ribbons: wide outer glow, mid glow and a bright narrow core.
		ChidoriJutsuEntityRenderer.drawCameraFacingRibbon(stack, builder, start, end, width*3.20F, 0x85, 0x27, 0xFF, ChidoriJutsuEntityRenderer.clampAlpha(coreAlpha*88.0F));
		ChidoriJutsuEntityRenderer.drawCameraFacingRibbon(stack, builder, start, end, width*1.45F, 0xD5, 0x74, 0xFF, ChidoriJutsuEntityRenderer.clampAlpha(coreAlpha*205.0F));
		ChidoriJutsuEntityRenderer.drawCameraFacingRibbon(stack, builder, start, end, width*0.48F, 0xF9, 0xE1, 0xFF, ChidoriJutsuEntityRenderer.clampAlpha(coreAlpha*255.0F));
	}

	/** Picks the level of detail by camera distance; -1 beyond MAX_RENDER_DISTANCE. */
	private static int selectLod(Vector3d midpoint) {
		// Without a camera the midpoint stands in for it, giving distance 0 and the nearest level
		// of detail.
		Minecraft minecraft=Minecraft.func_71410_x();
		Vector3d camera=minecraft!=null&&minecraft.func_175598_ae()!=null&&minecraft.func_175598_ae().field_217783_c!=null
				? minecraft.func_175598_ae().field_217783_c.func_216785_c() : midpoint;
		double distance=camera.func_72438_d(midpoint);
		// Under 32 blocks is near, under 64 is mid, up to 96 is far, and beyond that is -1.
		if(distance<32.0D) return 0;
		if(distance<64.0D) return 1;
		return distance<=MAX_RENDER_DISTANCE ? 2 : -1;
	}

	private static Vector3d interpolatedPosition(PurpleLightningChainControllerEntity entity, float partialTicks) {
		// Blends last tick's position with the current one by partialTicks, matching where the
		// pose stack origin sits.
		return new Vector3d(MathHelper.func_219803_d(partialTicks,entity.field_70142_S,entity.func_226277_ct_()),MathHelper.func_219803_d(partialTicks,entity.field_70137_T,entity.func_226278_cu_()),MathHelper.func_219803_d(partialTicks,entity.field_70136_U,entity.func_226281_cx_()));
	}

	private static boolean isFinite(Vector3d vector) {
		return vector!=null&&Double.isFinite(vector.field_72450_a)&&Double.isFinite(vector.field_72448_b)&&Double.isFinite(vector.field_72449_c);
	}

	@Override public ResourceLocation func_110775_a(PurpleLightningChainControllerEntity entity) {
		return ARC_TEXTURE;
	}
}
