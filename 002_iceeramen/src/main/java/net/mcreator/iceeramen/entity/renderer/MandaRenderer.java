/*
 * Draws the Manda summon in two passes. The full geo model is posed and rendered under the
 * entity's yaw, the floor offset and a flipped scale. When the scene carries body modules, the
 * model's skin and tail bones are hidden and replaced by meshes bent along curve frames. Those
 * meshes are captured in rest pose through a recording vertex builder and cached against the
 * identity of the static model sample. Each frame they are clipped, mapped through their frames
 * and emitted relative to the rider anchor.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.mode.GamakichiRiderPose;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.MandaCurve;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.MandaRig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;

public final class MandaRenderer extends EntityRenderer<MandaEntity> {

	public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/manda.png");
	/** Full model, rig {@link MandaRig#MODEL}. */
	public static final GeoModelAsset MODEL = GeoModelAsset.staticModel(
			new ResourceLocation("iceeramen", "geo/manda.geo.json"), MandaRig.MODEL.geometry);
	/** One body module, rendered bent along each section's frame. */
	public static final GeoModelAsset MODULE = GeoModelAsset.staticModel(
			new ResourceLocation("iceeramen", "geo/manda_body_segment.geo.json"),
			MandaRig.MODULE.geometry);

	private GeoRenderSnapshot cacheIdentity; // meshes are re-captured only when the sampled model changes
	private final Map<String, List<Vertex>> tails = new LinkedHashMap<>();
	/**
	 * Rest-pose mesh of the single body module, null until ensureMeshes first runs; draw reads it
	 * four vertices at a time.
	 */
	private List<Vertex> module;

	public MandaRenderer(EntityRendererManager manager) {
		super(manager);
		// Shadow radius of zero, so no ground shadow is drawn under the body.
		this.field_76989_e = 0.0F;
	}

	@Override public ResourceLocation func_110775_a(MandaEntity body) { return TEXTURE; }

	@Override
	public void func_225623_a_(MandaEntity body, float facingYaw, float partialTick, MatrixStack stack,
			IRenderTypeBuffer buffers, int packedLight) {
		// While materializing nothing is drawn, not even the superclass pass at the end.
		if (body.materializing()) return;
		MandaRig.Scene scene = body.scene(partialTick);
		AnimalPose.Sample pose = body.pose(partialTick);
		GeoRenderOptions prepared = AnimalSummonRenderer.options(pose);
		// with body modules present, the skin and tail bones are drawn bent instead
		GeoRenderOptions options = scene.modules.isEmpty() ? prepared
				: prepared.hideBoneCubes("body_06_skin");
		// Each tail bone's cubes are hidden in the master model too, since draw emits those tails
		// from their own captured meshes.
		if (!scene.modules.isEmpty()) {
			for (String tail : MandaRig.TAIL_REST.keySet()) options = options.hideBoneCubes(tail);
		}
		IVertexBuilder out = buffers.getBuffer(RenderType.func_228640_c_(TEXTURE));

		// The pop in finally keeps this yaw and scale away from the bent meshes below, which are
		// placed by their frames and the anchor instead.
		stack.func_227860_a_();
		try {
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-body.renderYaw(partialTick)));
			// Floor, flipped scale and the -1.5 shift are repeated in capture, so the recorded
			// rest meshes share this model space.
			stack.func_227861_a_(0.0, MandaRig.FLOOR, 0.0);
			stack.func_227862_a_(MandaRig.SCALE, -MandaRig.SCALE, -MandaRig.SCALE);
			stack.func_227861_a_(0.0, -1.5, 0.0);
			GeoRenderSnapshot master = GeoModelRenderer.INSTANCE.sample(
					MODEL, GeoAnimationPlayback.staticPose(), options);
			master.render(stack, out, packedLight, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
		} finally { stack.func_227865_b_(); }

		if (!scene.modules.isEmpty()) {
			// Meshes are captured lazily, only on frames that actually have modules.
			ensureMeshes();
			Vector3d anchor = GamakichiRiderPose.interpolated(body, partialTick);
			for (MandaRig.Section section : scene.modules)
				draw(module, section.frame, section.length, anchor, stack, out, packedLight);
			for (Map.Entry<String, MandaCurve.Frame> tail : scene.tail.entrySet())
				draw(tails.get(tail.getKey()), tail.getValue(), Double.POSITIVE_INFINITY, anchor, stack, out, packedLight);
		}
		super.func_225623_a_(body, facingYaw, partialTick, stack, buffers, packedLight);
	}

	/** Capture the rest-pose meshes; all bending is done afterwards, per frame. */
	private void ensureMeshes() {
		GeoRenderSnapshot current = GeoModelRenderer.INSTANCE.sampleStatic(MODEL);
		// Reference comparison: while sampleStatic returns the same snapshot object the cached
		// meshes stay; a new object rebuilds tails and module together.
		if (current == cacheIdentity) return;
		cacheIdentity = current;
		tails.clear();
		for (String tail : MandaRig.TAIL_REST.keySet()) {
			// Starting from the full snapshot, the cubes of every other bone are removed, leaving
			// only this tail bone's geometry.
			GeoRenderSnapshot single = current; // hide all bones except this one
			for (String other : MandaRig.MODEL.bones()) {
				if (!other.equals(tail)) single = single.withoutBoneCubes(other);
			}

			// Each tail is recorded relative to its own rest frame, with the same floor offset as
			// the live model.
			tails.put(tail, capture(single, MandaRig.TAIL_REST.get(tail), MandaRig.FLOOR));
		}
		// The module is recorded against a fixed frame built from the zero vector and two unit
		// axes, with no floor shift.
		module = capture(GeoModelRenderer.INSTANCE.sampleStatic(MODULE), // the module is identity rest
				new MandaCurve.Frame(net.minecraft.util.math.vector.Vector3d.field_186680_a,
						new net.minecraft.util.math.vector.Vector3d(0, 0, -1),
						new net.minecraft.util.math.vector.Vector3d(0, 1, 0)), 0.0);
	}

	/** Play one model into a mesh expressed in (side, up, forward) of a rest frame. */
	private static List<Vertex> capture(GeoRenderSnapshot snapshot, MandaCurve.Frame from, double floor) {
		Recorder recorder = new Recorder(from);
		MatrixStack stack = new MatrixStack();
		stack.func_227861_a_(0.0, floor, 0.0);
		// same flip of Y and Z as the live model transform
		stack.func_227862_a_(MandaRig.SCALE, -MandaRig.SCALE, -MandaRig.SCALE);
		stack.func_227861_a_(0.0, -1.5, 0.0);
		// Full-bright light and zero overlay only satisfy the call; the recorder discards color,
		// light and overlay.
		snapshot.render(stack, recorder, 0xF000F0, 0, 1f, 1f, 1f, 1f);
		return recorder.vertices;
	}

	/** Emit one module/tail bent along the given frame, clipping quads beyond the section length first. */
	private static void draw(List<Vertex> mesh, MandaCurve.Frame frame, double clip, Vector3d origin,
			MatrixStack stack, IVertexBuilder out, int light) {
		// Meshes are read as consecutive groups of four vertices, one quad each, so the mesh size
		// must be a multiple of four for subList to stay in range.
		for (int q = 0; q < mesh.size(); q += 4) {
			List<Vertex> quad = new ArrayList<>(mesh.subList(q, q + 4));
			if (Double.isFinite(clip)) { // clip in rest space, before bending
				List<Vertex> kept = new ArrayList<>();
				// Clips against forward <= clip, walking each edge prev to cur and keeping the
				// crossing point plus any inside vertex. With forward values 0, 0, 2, 2 and clip
				// 1: edge D to A adds a point at 1 then A, B is kept, edge B to C adds its point,
				// so four remain; a fully outside quad leaves none.
				Vertex prev = quad.get(quad.size() - 1);
				for (Vertex cur : quad) {
					boolean in = prev.p.field_72449_c <= clip, now = cur.p.field_72449_c <= clip;
					// Runs only when the endpoints lie on opposite sides, so their forward values
					// differ and the divisor is never zero.
					if (in != now) kept.add(prev.lerp(cur, (clip - prev.p.field_72449_c) / (cur.p.field_72449_c - prev.p.field_72449_c)));
					if (now) kept.add(cur);
					prev = cur;
				}
				quad = kept;
			}
			// The clipped polygon is fanned from its first vertex, each triangle written as four
			// vertices with the last repeated; an unclipped quad becomes two collapsed quads, and
			// fewer than three vertices emit nothing.
			for (int t = 1; t + 1 < quad.size(); t++) {
				emit(quad.get(0), frame, origin, stack, out, light);
				emit(quad.get(t), frame, origin, stack, out, light);
				emit(quad.get(t + 1), frame, origin, stack, out, light);
				emit(quad.get(t + 1), frame, origin, stack, out, light);
			}
		}
	}

	private static void emit(Vertex vertex, MandaCurve.Frame frame, Vector3d origin, MatrixStack stack,
			IVertexBuilder out, int light) {
		// The rest point is mapped through the frame and offset by origin; the normal is mapped
		// and renormalized because lerp can shorten it.
		net.minecraft.util.math.vector.Vector3d p = frame.point(vertex.p).func_178788_d(origin);
		net.minecraft.util.math.vector.Vector3d n = frame.vector(vertex.n).func_72432_b();
		out.func_227888_a_(stack.func_227866_c_().func_227870_a_(),
				(float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
				.func_225586_a_(255, 255, 255, 255).func_225583_a_(vertex.u, vertex.v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
				.func_227887_a_(stack.func_227866_c_().func_227872_b_(),
				(float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
				.func_181675_d();
	}

	private static final class Vertex {
		final Vector3d p, n; final float u, v;
		Vertex(Vector3d p, Vector3d n, float u, float v) { this.p = p; this.n = n; this.u = u; this.v = v; }
		Vertex lerp(Vertex b, double t) {
			// Linear blend of position, normal and UV at t: t = 0 gives this vertex, t = 1 gives
			// b.
			return new Vertex(p.func_178787_e(b.p.func_178788_d(p).func_186678_a(t)),
					n.func_178787_e(b.n.func_178788_d(n).func_186678_a(t)),
					(float) (u + (b.u - u) * t), (float) (v + (b.v - v) * t));
		}
	}

	/**
	 * Records instead of drawing: position, normal and UV are held in the mutable fields and
	 * copied into a new Vertex at each end of vertex.
	 */
	private static final class Recorder implements IVertexBuilder {
		final List<Vertex> vertices = new ArrayList<>();
		final MandaCurve.Frame frame;
		Vector3d p, n; float u, v;
		Recorder(MandaCurve.Frame frame) { this.frame = frame; }

		/**
		 * Positions are turned into frame-local coordinates through the frame's inverse.
		 */
		@Override public IVertexBuilder func_225582_a_(double x, double y, double z) { p = frame.inverse(new Vector3d(x, y, z)); return this; }
		@Override public IVertexBuilder func_225584_a_(float x, float y, float z) {
			Vector3d in = new Vector3d(x, y, z);
			// The normal becomes its dot products with side, up and forward; fields carry over, so
			// a vertex that sets no normal keeps the previous one.
			n = new Vector3d(in.func_72430_b(frame.side), in.func_72430_b(frame.up), in.func_72430_b(frame.forward));
			return this;
		}
		@Override public IVertexBuilder func_225583_a_(float us, float vs) { u = us; v = vs; return this; }
		@Override public IVertexBuilder func_225586_a_(int r, int g, int b, int a) { return this; }
		@Override public IVertexBuilder func_225585_a_(int u, int v) { return this; } // overlay
		@Override public IVertexBuilder func_225587_b_(int u, int v) { return this; } // lightmap
		@Override public void func_181675_d() { vertices.add(new Vertex(p, n, u, v)); }
	}
}
