/*
 * Draws Doki entities as static geo models, using one model and one texture per Doki kind; both
 * are looked up on first use and cached in static maps. Each frame it samples the entity's pose,
 * positions and orients the model, samples a geo snapshot and renders it through a bulk mesh kept
 * per entity. The parent renderer then adds its usual extras. It also tallies timing into the
 * public PERF array.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBulkMesh;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.DokiEntity;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanDokiEntities;
import net.mcreator.iceeramen.systems.jutsu.TayuyaClanMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Renders Doki entities from per-kind static geo models and textures. */
@OnlyIn(Dist.CLIENT)
public final class DokiEntityRenderer extends EntityRenderer<DokiEntity> {

	/**
	 * Each map is filled on first use per kind and kept for the life of the client; entries are
	 * never removed.
	 */
	private static final Map<TayuyaClanMath.DokiKind, GeoModelAsset> MODELS = new EnumMap<>(TayuyaClanMath.DokiKind.class);
	private static final Map<TayuyaClanMath.DokiKind, ResourceLocation> TEXTURES = new EnumMap<>(TayuyaClanMath.DokiKind.class);

	public DokiEntityRenderer(EntityRendererManager manager) {
		super(manager);
		// Sets a shadow radius of 1.1 and a shadow opacity of 0.75.
		this.field_76989_e = 1.1F;
		this.field_76987_f = 0.75F;
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(TayuyaClanDokiEntities.DOKI, DokiEntityRenderer::new);
		}
	}

	/**
	 * Shared base name for a kind's texture and model files, lower-cased with Locale.ROOT so the
	 * path does not depend on the user's locale.
	 */
	private static String name(TayuyaClanMath.DokiKind kind) {
		return "doki_" + kind.name().toLowerCase(Locale.ROOT);
	}

	@Override
	public ResourceLocation func_110775_a(DokiEntity doki) {
		// Texture path per kind is textures/entities/doki/<name>.png, built once and then reused.
		return TEXTURES.computeIfAbsent(doki.kind(),
				kind -> new ResourceLocation("iceeramen", "textures/entities/doki/" + name(kind) + ".png"));
	}

	private static GeoModelAsset model(TayuyaClanMath.DokiKind kind) {
		// The geometry identifier inside the file must be "geometry." plus the same name as the
		// file; for example, geo/doki/doki_x.geo.json must hold geometry.doki_x.
		return MODELS.computeIfAbsent(kind, k -> GeoModelAsset.staticModel(
				new ResourceLocation("iceeramen", "geo/doki/" + name(k) + ".geo.json"),
				"geometry." + name(k)));
	}

@Override
public boolean func_225626_a_(DokiEntity doki, ClippingHelper camera, double x, double y, double z) {
// Requires the usual distance check, then tests the frustum against a widened box. The box extends
// 3.5 blocks past each horizontal side and runs from 0.5 below the entity's bottom to 6 above it,
// whatever the entity's own height, so model parts outside the bounding box are not culled early.
AxisAlignedBB box = doki.func_174813_aQ();
return doki.func_145770_h(x, y, z)
&& camera.func_228957_a_(new AxisAlignedBB(
box.field_72340_a - 3.5, box.field_72338_b - 0.5, box.field_72339_c - 3.5,
box.field_72336_d + 3.5, box.field_72338_b + 6.0, box.field_72334_f + 3.5));
}

@Override
public void func_225623_a_(
DokiEntity doki,
float yaw,
float partial,
MatrixStack stack,
IRenderTypeBuffer buffers,
int light
) {
long started = System.nanoTime();
long flush = 0;
// A null pose skips the model draw, but timing is still recorded and the parent render still runs.
AnimalPose.Sample pose = doki.pose(partial);
if (pose != null) {
stack.func_227860_a_();
// A GeoAssetException from the model lookup, sampling or drawing drops this frame's model
// silently; the pop in finally keeps the matrix stack balanced either way.
try {
// Interpolates between the previous and current yaw by partial, so rotation stays smooth between
// ticks; the model is then rotated by the negated value about the Y axis.
float bodyYaw = MathHelper.func_219805_h(partial, doki.field_70126_B, doki.field_70177_z);
stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-bodyYaw));
float scale = 1.0F;
stack.func_227862_a_(scale, -scale, -scale);
stack.func_227861_a_(0.0, -1.5, 0.0);
// Applies the red damage tint while the entity is hurt or dying, and no overlay otherwise.
int overlay = doki.field_70737_aN > 0 || doki.field_70725_aQ > 0
? OverlayTexture.func_229200_a_(0.0F, true)
: OverlayTexture.field_229196_a_;
GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(
model(doki.kind()),
GeoAnimationPlayback.staticPose(),
AnimalSummonRenderer.options(pose));
// The flush figure times only the buffer lookup, not the snapshot render.
long beforeFlush = System.nanoTime();
IVertexBuilder vertices = buffers.getBuffer(RenderType.func_228640_c_(this.func_110775_a(doki)));
flush = System.nanoTime() - beforeFlush;
// Each Doki gets its own bulk mesh from MESHES, reused across frames.
snapshot.render(stack, vertices, light, overlay, 1f, 1f, 1f, 1f,
MESHES.computeIfAbsent(doki, d -> new GeoBulkMesh()));
} catch (GeoAssetException ignored) {
} finally {
stack.func_227865_b_();
}
}
// The totals include skipped and failed draws. The average cost per call is PERF[0] / PERF[1]; for
// example, 3 calls totalling 600000 ns average 200000 ns.
PERF[0] += System.nanoTime() - started;
PERF[1]++;
PERF[2] += flush;
super.func_225623_a_(doki, yaw, partial, stack, buffers, light);
}

	/** Accumulated render nanoseconds, render call count, and buffer lookup nanoseconds. */
	public static final long[] PERF = new long[3];
	/**
	 * Weak keys let a Doki's mesh be discarded once nothing else references that entity.
	 */
	private static final Map<DokiEntity, GeoBulkMesh> MESHES = new WeakHashMap<>();
}
