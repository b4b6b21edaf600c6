/*
 * Parses a rigid mesh attached to named nodes from JSON into per-node vertex buffers baked in rig
 * space, then draws them or samples outer-surface anchors against a pose from KirinRigSampler.
 * fromJson checks the format, coordinate metadata, materials, nodes and meshes, and bakes each
 * mesh's local transform into its vertices. The constructor then derives a capped,
 * deterministically ordered set of body surface candidates for each semantic region. Instances are
 * held in one of two caches: a weak, synchronized map keyed by resource manager, or a single
 * lazily loaded classpath copy. Rendering and anchor sampling both push the cached rig-space data
 * through the pose's per-node world matrices on every call.
 */
package net.mcreator.iceeramen.client.render.kirin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Cached rig-space mesh buffers loaded from the Kirin mesh JSON.
 */
public final class KirinMeshData {
	public static final ResourceLocation RESOURCE = new ResourceLocation(
			"iceeramen", "models/entity/kirin_dragon_mesh.json");
	/**
	 * Shared threshold for determinant checks and squared-length checks. A normal whose squared
	 * length is at or below it counts as degenerate and is either skipped or set to zero.
	 */
	private static final double SINGULAR_EPSILON = 1.0e-10D;
	/**
	 * Bounds the cached candidates for each region. With seven regions, one sampling call
	 * transforms at most 448 candidates, which is the figure getMaximumSurfaceCandidateEvaluations
	 * reports.
	 */
	private static final int MAX_CANDIDATES_PER_REGION = 64;
	/**
	 * Weak keys let an entry go once its resource manager is no longer referenced elsewhere. The
	 * synchronized wrapper makes each single get, put or remove atomic.
	 */
	private static final Map<IResourceManager, KirinMeshData> RESOURCE_CACHE = Collections
			.synchronizedMap(new WeakHashMap<IResourceManager, KirinMeshData>());
	/**
	 * Volatile so that the unsynchronized first read in getBundled sees either null or a fully
	 * built instance.
	 */
	private static volatile KirinMeshData bundled;

	private final Material bodyMaterial;
	private final Material vfxMaterial;
	private final int nodeCount;
	private final List<MeshBuffer> meshes;
	/**
	 * Built once from the body meshes. Each list is unmodifiable, sorted by unsigned stable key,
	 * and holds at most MAX_CANDIDATES_PER_REGION entries.
	 */
	private final Map<SemanticRegion, List<SurfaceCandidate>> surfaceCandidates;
	/**
	 * Taken as given from bind_pose_bounds in the JSON, not recomputed from the vertices.
	 */
	private final Vector3d bindMin;
	private final Vector3d bindMax;

	private KirinMeshData(Material bodyMaterial, Material vfxMaterial,
			int nodeCount, List<MeshBuffer> meshes, Vector3d bindMin, Vector3d bindMax) {
		this.bodyMaterial = bodyMaterial;
		this.vfxMaterial = vfxMaterial;
		this.nodeCount = nodeCount;
		this.meshes = meshes;
		// Derived here, so an instance's candidate set depends only on its mesh list.
		this.surfaceCandidates = buildSurfaceCandidates(meshes);
		this.bindMin = bindMin;
		this.bindMax = bindMax;
	}

	/**
	 * Returns the instance cached for this manager, or loads and caches one on a miss. A failed
	 * load throws IllegalStateException and caches nothing, so a later call tries again.
	 */
	public static KirinMeshData get(IResourceManager resources) {
		if (resources == null) {
			throw new IllegalArgumentException("Kirin mesh requires a resource manager.");
		}
		KirinMeshData existing = RESOURCE_CACHE.get(resources);
		if (existing != null) {
			return existing;
		}
		KirinMeshData loaded = load(resources);
		RESOURCE_CACHE.put(resources, loaded);
		return loaded;
	}

	/**
	 * Removes the cached entry so the next get for the same manager parses the resource again;
	 * null is ignored.
	 */
	public static void invalidate(IResourceManager resources) {
		if (resources != null) {
			RESOURCE_CACHE.remove(resources);
		}
	}

	/**
	 * Reads the mesh from the classpath, independent of any resource manager. Double-checked
	 * locking on the class monitor parses it at most once while it succeeds; a failure throws and
	 * leaves bundled null, so a later call retries.
	 */
	public static KirinMeshData getBundled() {
		KirinMeshData existing = bundled;
		if (existing != null) {
			return existing;
		}
		synchronized (KirinMeshData.class) {
			existing = bundled;
			if (existing == null) {
				String path = "assets/iceeramen/models/entity/kirin_dragon_mesh.json";
				InputStream stream = KirinMeshData.class.getClassLoader()
						.getResourceAsStream(path);
				if (stream == null) {
					throw new IllegalStateException(
							"Unable to find bundled Kirin mesh resource " + path + ".");
				}
				// Try-with-resources closes the reader, and with it the stream from the class
				// loader, on both success and failure.
				try (Reader reader = new InputStreamReader(stream,
						StandardCharsets.UTF_8)) {
					existing = fromJson(reader);
				}
				catch (IOException exception) {
					throw new IllegalStateException(
							"Unable to read bundled Kirin mesh resource " + path + ".",
							exception);
				}
				// Published only after fromJson has returned, so no caller can observe a partly
				// parsed mesh.
				bundled = existing;
			}
			return existing;
		}
	}

	public ResourceLocation getBodyTexture() {
		return bodyMaterial.texture;
	}

	public ResourceLocation getVfxTexture() {
		return vfxMaterial.texture;
	}

	public Vector3d getBindMin() {
		return bindMin;
	}

	public Vector3d getBindMax() {
		return bindMax;
	}

	public int getMeshCount() {
		return meshes.size();
	}

	public int getNodeCount() {
		return nodeCount;
	}

	/**
	 * Counts by render pass, not by material id. "body" selects the body pass and "vfx" the vfx
	 * pass, so with the two required materials this equals the meshes using each; any other id,
	 * including null, yields 0.
	 */
	public int getMeshCount(String materialId) {
		MaterialPass pass = "body".equals(materialId) ? MaterialPass.BODY
				: "vfx".equals(materialId) ? MaterialPass.VFX : null;
		if (pass == null) {
			return 0;
		}
		int count = 0;
		for (MeshBuffer mesh : meshes) {
			if (mesh.pass == pass) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Full-opacity shortcut for the alpha overload below.
	 */
	public void renderBody(KirinRigSampler.Pose pose, MatrixStack stack,
			IVertexBuilder builder, int packedLight, int overlay) {
		renderBody(pose, stack, builder, packedLight, overlay, 1.0F);
	}

	public void renderBody(KirinRigSampler.Pose pose, MatrixStack stack,
			IVertexBuilder builder, int packedLight, int overlay, float alpha) {
		render(MaterialPass.BODY, pose, stack, builder, packedLight, overlay,
				alpha);
	}

	public void renderVfx(KirinRigSampler.Pose pose, MatrixStack stack,
			IVertexBuilder builder) {
		renderVfx(pose, stack, builder, 1.0F);
	}

	/**
	 * Vfx ignores caller lighting: it always passes the full-bright value and a fixed overlay,
	 * leaving only alpha adjustable.
	 */
	public void renderVfx(KirinRigSampler.Pose pose, MatrixStack stack,
			IVertexBuilder builder, float alpha) {
		// 15728880 is the packed full-bright light value
		render(MaterialPass.VFX, pose, stack, builder, 15728880,
				OverlayTexture.field_229196_a_, alpha);
	}

	/**
	 * Picks up to count outward-facing surface points spread across regions. Each cached candidate
	 * is moved into pose space, and its region's pool is filtered by how well its normal points
	 * away from the pose centroid. The pool is ranked by distance and alignment with a small
	 * seeded jitter, and duplicates are removed. Each region first contributes its quota, then
	 * leftovers are taken round-robin. The same pose and seed always give the same list, which may
	 * hold fewer than count anchors.
	 */
	public List<SurfaceAnchor> sampleOuterSurfaceAnchors(KirinRigSampler.Pose pose,
			int seed, int count) {
		if (count <= 0) {
			return Collections.emptyList();
		}
		Map<SemanticRegion, List<SurfaceAnchor>> transformed = new EnumMap<
				SemanticRegion, List<SurfaceAnchor>>(SemanticRegion.class);
		for (SemanticRegion region : SemanticRegion.values()) {
			transformed.put(region, new ArrayList<SurfaceAnchor>());
		}
		// The centroid sums visible candidates from all regions, so each region's outward test is
		// measured against the whole pose.
		Vector3d centroid = Vector3d.field_186680_a;
		int transformedCount = 0;
		for (SemanticRegion region : SemanticRegion.values()) {
			for (SurfaceCandidate candidate : surfaceCandidates.get(region)) {
				// Candidates on hidden nodes are dropped before transforming, and they do not pull
				// the centroid.
				if (!pose.isVisible(candidate.node)) {
					continue;
				}
				KirinRigSampler.Matrix4 bone = pose.getWorldMatrix(candidate.node);
				KirinRigSampler.NormalMatrix normalMatrix = pose
						.getWorldNormalMatrix(candidate.node);
				Vector3d normal = normalMatrix.transform(candidate.sample.normal);
				// A normal that collapses under the pose's normal matrix has no usable direction,
				// so the candidate is skipped rather than given a zero normal.
				if (normal.func_189985_c() <= SINGULAR_EPSILON) {
					continue;
				}
				Vector3d position = bone.transformPosition(candidate.sample.position);
				transformed.get(region).add(new SurfaceAnchor(position, normal,
						candidate.node, region, 0.0D));
				centroid = centroid.func_178787_e(position);
				transformedCount++;
			}
		}
		if (transformedCount == 0) {
			return Collections.emptyList();
		}
		// Averages the summed positions. transformedCount is at least 1 here because of the early
		// return above.
		final Vector3d poseCentroid = centroid.func_186678_a(1.0D / transformedCount);
		List<SurfaceAnchor> selected = new ArrayList<SurfaceAnchor>(count);
		Map<SemanticRegion, List<SurfaceAnchor>> pools = new EnumMap<SemanticRegion,
				List<SurfaceAnchor>>(SemanticRegion.class);
		Map<SemanticRegion, Integer> cursors = new EnumMap<SemanticRegion, Integer>(
				SemanticRegion.class);
		// Splits count evenly across the seven regions, giving the remainder to the lowest
		// ordinals. For count 10: base 1 and remainder 3, so HEAD_NECK, TORSO_SPINE and TAIL get 2
		// each and the other four regions get 1.
		int baseQuota = count / SemanticRegion.values().length;
		int remainder = count % SemanticRegion.values().length;
		for (SemanticRegion region : SemanticRegion.values()) {
			int quota = baseQuota + (region.ordinal() < remainder ? 1 : 0);
			List<SurfaceAnchor> regionCandidates = new ArrayList<SurfaceAnchor>();
			for (SurfaceAnchor candidate : transformed.get(region)) {
				Vector3d radial = candidate.position.func_178788_d(poseCentroid);
				// Alignment is the cosine between the centroid-to-point direction and the surface
				// normal. A point sitting on the centroid gets -1, so the threshold below always
				// rejects it.
				double alignment = radial.func_189985_c() <= SINGULAR_EPSILON ? -1.0D
						: radial.func_72432_b().func_72430_b(candidate.normal);
				// Keeps only normals that point at least slightly away from the centroid. This
				// drops inward and tangent-facing faces.
				if (alignment >= 0.12D) {
					regionCandidates.add(candidate.withOutwardAlignment(alignment));
				}
			}
			// Sorts in descending order of squared distance from the centroid × (0.70 + 0.30 ×
			// alignment) × (0.97 + 0.03 × seeded hash), so the seed can shift a score by at most
			// 3%. Example: squared distance 4, alignment 1, hash 0 gives 4 × 1.0 × 0.97 = 3.88.
			Collections.sort(regionCandidates, new Comparator<SurfaceAnchor>() {
				@Override
				public int compare(SurfaceAnchor left, SurfaceAnchor right) {
					double leftScore = left.position.func_72436_e(poseCentroid)
							* (0.70D + 0.30D * left.outwardAlignment)
							* (0.97D + 0.03D * hash01(seed, left.stableKey()));
					double rightScore = right.position.func_72436_e(poseCentroid)
							* (0.70D + 0.30D * right.outwardAlignment)
							* (0.97D + 0.03D * hash01(seed, right.stableKey()));
					return Double.compare(rightScore, leftScore);
				}
			});
			// Runs after sorting, so when two anchors coincide the higher-scoring one is kept.
			List<SurfaceAnchor> unique = new ArrayList<SurfaceAnchor>(regionCandidates.size());
			for (SurfaceAnchor candidate : regionCandidates) {
				if (!containsNearPosition(unique, candidate.position)) {
					unique.add(candidate);
				}
			}
			pools.put(region, unique);
			// A region with fewer unique anchors than its quota gives what it has. The cursor
			// records how far its pool has been used.
			int available = Math.min(quota, unique.size());
			selected.addAll(unique.subList(0, available));
			cursors.put(region, available);
		}
		// Fills the shortfall one anchor per region per sweep, in ordinal order. The loop stops
		// when count is reached or when a full sweep finds every pool exhausted.
		boolean progressed = true;
		while (selected.size() < count && progressed) {
			progressed = false;
			for (SemanticRegion region : SemanticRegion.values()) {
				List<SurfaceAnchor> pool = pools.get(region);
				int cursor = cursors.get(region).intValue();
				if (cursor < pool.size()) {
					selected.add(pool.get(cursor));
					cursors.put(region, cursor + 1);
					progressed = true;
					if (selected.size() >= count) {
						break;
					}
				}
			}
		}
		// The result is read-only. Its size is below count only when all filtered pools together
		// held fewer anchors.
		return Collections.unmodifiableList(selected);
	}

	/**
	 * Linear scan for an anchor within squared distance 1e-12, which is a distance of 1e-6. Pools
	 * are capped at 64 per region, so the quadratic cost stays small.
	 */
	private static boolean containsNearPosition(List<SurfaceAnchor> anchors,
			Vector3d position) {
		for (SurfaceAnchor anchor : anchors) {
			if (anchor.position.func_72436_e(position) <= 1.0E-12D) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Total across regions after the cap, so it never exceeds
	 * getMaximumSurfaceCandidateEvaluations.
	 */
	public int getCachedSurfaceCandidateCount() {
		int count = 0;
		for (List<SurfaceCandidate> candidates : surfaceCandidates.values()) {
			count += candidates.size();
		}
		return count;
	}

	public int getMaximumSurfaceCandidateEvaluations() {
		return MAX_CANDIDATES_PER_REGION * SemanticRegion.values().length;
	}

	/**
	 * Keys follow region ordinal order, then each region's unsigned stable-key order, matching the
	 * order in which sampling visits candidates.
	 */
	List<String> getCachedSurfaceCandidateKeys() {
		List<String> keys = new ArrayList<String>();
		for (SemanticRegion region : SemanticRegion.values()) {
			for (SurfaceCandidate candidate : surfaceCandidates.get(region)) {
				keys.add(candidate.uniqueKey);
			}
		}
		return Collections.unmodifiableList(keys);
	}

	/**
	 * Emits every vertex of the matching pass in mesh and face order. Positions are moved into
	 * pose space by the node's world matrix, and the builder then applies the stack's current
	 * matrix.
	 */
	private void render(MaterialPass pass, KirinRigSampler.Pose pose, MatrixStack stack,
			IVertexBuilder builder, int packedLight, int overlay, float alpha) {
		// Converts alpha to 0–255 and clamps it. For example, 0.5 rounds 127.5 to 128. Any alpha
		// that rounds to 0, including negative values, draws nothing.
		int vertexAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
		if (vertexAlpha <= 0) {
			return;
		}
		// Only the top entry of the stack is read; the stack itself is not pushed or popped.
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f renderMatrix = entry.func_227870_a_();
		Matrix3f renderNormal = entry.func_227872_b_();
		for (MeshBuffer mesh : meshes) {
			// Skips other passes, meshes whose local transform was singular, and nodes the pose
			// marks hidden.
			if (mesh.pass != pass || !mesh.renderable || !pose.isVisible(mesh.node)) {
				continue;
			}
			KirinRigSampler.Matrix4 bone = pose.getWorldMatrix(mesh.node);
			KirinRigSampler.NormalMatrix normal = pose.getWorldNormalMatrix(mesh.node);
			for (Vertex vertex : mesh.vertices) {
				Vector3d position = bone.transformPosition(vertex.position);
				Vector3d transformedNormal = normal.transform(vertex.normal);
				if (transformedNormal.func_189985_c() <= SINGULAR_EPSILON) {
					continue;
				}
				builder.func_227888_a_(renderMatrix, (float) position.field_72450_a,
						(float) position.field_72448_b, (float) position.field_72449_c)
						.func_225586_a_(255, 255, 255, vertexAlpha)
						.func_225583_a_(vertex.u, vertex.v)
						.func_227891_b_(overlay)
						.func_227886_a_(packedLight)
						.func_227887_a_(renderNormal,
								(float) transformedNormal.field_72450_a,
								(float) transformedNormal.field_72448_b,
								(float) transformedNormal.field_72449_c)
						.func_181675_d();
			}
		}
	}

	/**
	 * Any IOException, from opening or from reading, becomes IllegalStateException. JSON format
	 * errors escape as the exceptions fromJson throws.
	 */
	private static KirinMeshData load(IResourceManager resources) {
		try (IResource resource = resources.func_199002_a(RESOURCE);
				Reader reader = new InputStreamReader(resource.func_199027_b(),
						StandardCharsets.UTF_8)) {
			return fromJson(reader);
		}
		catch (IOException exception) {
			throw new IllegalStateException(
					"Unable to load Kirin mesh resource " + RESOURCE + ".", exception);
		}
	}

	/**
	 * Loads a rigid mesh resource in the Kirin mesh format.
	 */
	public static KirinMeshData loadResource(IResourceManager resources,
			ResourceLocation resourceLocation) {
		// Unlike get, this path does not cache; every call opens and parses the resource again.
		if (resources == null || resourceLocation == null) {
			throw new IllegalArgumentException(
					"Rigid mesh resource and manager cannot be null.");
		}
		try (IResource resource = resources.func_199002_a(resourceLocation);
				Reader reader = new InputStreamReader(resource.func_199027_b(),
						StandardCharsets.UTF_8)) {
			return fromJson(reader);
		}
		catch (IOException exception) {
			throw new IllegalStateException(
					"Unable to load rigid mesh resource " + resourceLocation + ".",
					exception);
		}
	}

	/**
	 * Classpath counterpart of loadResource. It also does not cache, and it rejects null or empty
	 * paths up front.
	 */
	public static KirinMeshData loadBundledResource(String path) {
		if (path == null || path.isEmpty()) {
			throw new IllegalArgumentException("Bundled rigid mesh path cannot be empty.");
		}
		InputStream stream = KirinMeshData.class.getClassLoader()
				.getResourceAsStream(path);
		if (stream == null) {
			throw new IllegalStateException(
					"Unable to find bundled rigid mesh resource " + path + ".");
		}
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return fromJson(reader);
		}
		catch (IOException exception) {
			throw new IllegalStateException(
					"Unable to read bundled rigid mesh resource " + path + ".",
					exception);
		}
	}

	/**
	 * Parsing is all-or-nothing: the first violation throws IllegalArgumentException, and no
	 * instance is built from partial data.
	 */
	public static KirinMeshData fromJson(Reader reader) {
		if (reader == null) {
			throw new IllegalArgumentException("Kirin mesh JSON reader cannot be null.");
		}
		JsonElement root = new JsonParser().parse(reader);
		if (!root.isJsonObject()) {
			throw new IllegalArgumentException("Kirin mesh root must be an object.");
		}
		JsonObject object = root.getAsJsonObject();
		// Only version 2 of the iceeramen rigid_entity_mesh format is accepted.
		if (!"iceeramen:rigid_entity_mesh".equals(
				requireString(object, "format", "mesh"))
				|| requireInt(object, "version", "mesh") != 2) {
			throw new IllegalArgumentException("Unsupported Kirin mesh format/version.");
		}
		JsonObject coordinates = requireObject(object.get("coordinate_system"),
				"coordinate_system");
		// Only one coordinate convention is accepted: bottom-left UV origin, block units, +Y up,
		// -Z front, and unit_scale 0.01 within 1e-12. Any other metadata is rejected instead of
		// converted.
		if (!"bottom_left".equals(requireString(coordinates, "uv_origin",
						"coordinate_system"))
				|| !"blocks".equals(requireString(coordinates, "units", "coordinate_system"))
				|| !"+Y".equals(requireString(coordinates, "up", "coordinate_system"))
				|| !"-Z".equals(requireString(coordinates, "front", "coordinate_system"))
				|| Math.abs(requireDouble(coordinates, "unit_scale",
						"coordinate_system") - 0.01D) > 1.0E-12D) {
			throw new IllegalArgumentException("Kirin mesh coordinate metadata is incompatible.");
		}

		Map<String, Material> materials = new HashMap<String, Material>();
		for (JsonElement element : requireArray(object, "materials", "mesh")) {
			JsonObject material = requireObject(element, "material");
			String id = requireString(material, "id", "material");
			String renderPass = requireString(material, "render_pass",
					"material " + id);
			// Only two render passes are recognized: depth_write maps to the body pass and
			// fullbright_additive_no_cull to the vfx pass.
			MaterialPass pass = "depth_write".equals(renderPass) ? MaterialPass.BODY
					: "fullbright_additive_no_cull".equals(renderPass)
							? MaterialPass.VFX : null;
			if (pass == null) {
				throw new IllegalArgumentException(
						"Unsupported Kirin material render pass " + renderPass + ".");
			}
			JsonObject texture = requireObject(material.get("texture"),
					"material " + id + " texture");
			Material loaded = new Material(id, new ResourceLocation(
					requireString(texture, "resource", "material " + id + " texture")),
					pass);
			// put returns the earlier value for a repeated id, so a duplicate material is
			// detected.
			if (materials.put(id, loaded) != null) {
				throw new IllegalArgumentException("Duplicate Kirin material " + id + ".");
			}
		}
		// Requires exactly the ids body and vfx. A third material or a missing one fails even if
		// every entry is otherwise valid.
		if (materials.size() != 2 || !materials.containsKey("body")
				|| !materials.containsKey("vfx")) {
			throw new IllegalArgumentException(
					"Kirin mesh must define exactly body and vfx materials.");
		}

		Set<String> nodes = new HashSet<String>();
		Map<String, String> parents = new HashMap<String, String>();
		for (JsonElement element : requireArray(object, "nodes", "mesh")) {
			JsonObject node = requireObject(element, "mesh node");
			String name = requireString(node, "name", "mesh node");
			if (!nodes.add(name)) {
				throw new IllegalArgumentException("Duplicate Kirin mesh node " + name + ".");
			}
			// An absent or JSON-null parent makes the node a root. classifyRegion later walks
			// these links upward.
			String parent = node.has("parent") && !node.get("parent").isJsonNull()
					? requireString(node, "parent", "mesh node " + name) : null;
			parents.put(name, parent);
		}
		List<MeshBuffer> buffers = new ArrayList<MeshBuffer>();
		for (JsonElement element : requireArray(object, "meshes", "mesh")) {
			buffers.add(parseMesh(requireObject(element, "mesh entry"), nodes,
					parents, materials));
		}
		JsonObject bounds = requireObject(object.get("bind_pose_bounds"),
				"bind_pose_bounds");
		// Bounds go through the same three-component finite-number check as the mesh vectors.
		Vector3d min = vector(requireVector(bounds, "min", "bind_pose_bounds"));
		Vector3d max = vector(requireVector(bounds, "max", "bind_pose_bounds"));
		// nodeCount is the number of distinct node names, whether or not any mesh references them.
		return new KirinMeshData(materials.get("body"), materials.get("vfx"),
				nodes.size(), Collections.unmodifiableList(buffers), min, max);
	}

	/**
	 * Builds one buffer from one JSON mesh. The local TRS transform is baked into every position
	 * and the inverse-transpose into every face normal. UVs are flipped to a top-left origin, and
	 * the mesh gets a region from its node ancestry.
	 */
	private static MeshBuffer parseMesh(JsonObject object, Set<String> nodes,
			Map<String, String> parents, Map<String, Material> materials) {
		String name = requireString(object, "name", "mesh entry");
		String node = requireString(object, "node", "mesh " + name);
		if (!nodes.contains(node)) {
			throw new IllegalArgumentException("Kirin mesh " + name
					+ " references missing node " + node + ".");
		}
		String materialId = requireString(object, "material", "mesh " + name);
		Material material = materials.get(materialId);
		if (material == null) {
			throw new IllegalArgumentException("Kirin mesh " + name
					+ " references missing material " + materialId + ".");
		}
		double[] translation = requireVector(object, "translation", "mesh " + name);
		double[] rotation = requireVector(object, "rotation_degrees", "mesh " + name);
		// Missing scale defaults to unit scale.
		double[] scale = object.has("scale")
				? requireVector(object, "scale", "mesh " + name)
				: new double[] {1.0D, 1.0D, 1.0D};
		// Missing rotation_order defaults to XYZ.
		String rotationOrder = object.has("rotation_order")
				? requireString(object, "rotation_order", "mesh " + name)
				: "XYZ";
		validateRotationOrder(rotationOrder, name);
		double[] local = localMatrix(translation, rotation, scale, rotationOrder);
		// A singular local matrix, for example a zero scale component, has no inverse-transpose.
		// The mesh is still stored, but it is never rendered and supplies no surface samples.
		double[] localNormal = inverseTranspose(local);
		boolean renderable = localNormal != null;
		List<double[]> positions = new ArrayList<double[]>();
		for (JsonElement element : requireArray(object, "positions", "mesh " + name)) {
			positions.add(requireVector(element, "mesh " + name + " position"));
		}
		JsonArray faces = requireArray(object, "faces", "mesh " + name);
		// Only 2, 4 or 6 quad faces are allowed.
		if (faces.size() != 2 && faces.size() != 4 && faces.size() != 6) {
			throw new IllegalArgumentException(
					"Kirin mesh " + name + " must contain 2, 4, or 6 faces.");
		}
		List<Vertex> vertices = new ArrayList<Vertex>(faces.size() * 4);
		List<SurfaceSample> surfaceSamples = new ArrayList<SurfaceSample>(faces.size() * 4);
		for (JsonElement faceElement : faces) {
			JsonObject face = requireObject(faceElement, "mesh " + name + " face");
			// Face normals are transformed by the inverse-transpose so they stay perpendicular
			// under non-uniform scale. A non-renderable mesh gets a zero normal instead.
			Vector3d normal = renderable
					? normalized(vector(transformDirection(localNormal,
							requireVector(face, "normal", "mesh " + name + " face"))))
					: Vector3d.field_186680_a;
			JsonArray faceVertices = requireArray(face, "vertices", "mesh " + name + " face");
			if (faceVertices.size() != 4) {
				throw new IllegalArgumentException(
						"Kirin mesh " + name + " faces must be quads.");
			}
			for (JsonElement vertexElement : faceVertices) {
				JsonObject vertex = requireObject(vertexElement, "mesh " + name
						+ " vertex");
				// Positions are shared by index, so faces meeting at a corner reuse the same baked
				// point. That is what later merges their normals into one candidate.
				int index = requireInt(vertex, "position", "mesh " + name + " vertex");
				if (index < 0 || index >= positions.size()) {
					throw new IllegalArgumentException("Kirin mesh " + name
							+ " has invalid position index " + index + ".");
				}
				double[] uv = requireVector2(vertex, "uv", "mesh " + name + " vertex");
				Vector3d transformedPosition = vector(transformPosition(local,
						positions.get(index)));
				// Converts the bottom-left UV origin to the top-left origin used for drawing. For
				// example, uv (0.25, 0.1) becomes (0.25, 0.9).
				vertices.add(new Vertex(transformedPosition, normal,
						(float) uv[0], 1.0F - (float) uv[1]));
				// Only renderable meshes supply surface samples, one per face corner.
				if (renderable) {
					surfaceSamples.add(new SurfaceSample(transformedPosition, normal));
				}
			}
		}
		return new MeshBuffer(node, material.pass, classifyRegion(node, parents),
				vertices.toArray(new Vertex[0]),
				surfaceSamples.toArray(new SurfaceSample[0]), renderable);
	}

	/**
	 * Builds the row-major local matrix T·R·S. Each axis rotation in the order string is
	 * left-multiplied onto the previous ones, so for "XYZ" R = Rz·Ry·Rx and X acts first on a
	 * point. Scale acts before rotation and translation acts last.
	 */
	private static double[] localMatrix(double[] translation, double[] rotation,
			double[] scale, String rotationOrder) {
		double[] result = identity();
		for (int i = 0; i < rotationOrder.length(); i++) {
			char axis = rotationOrder.charAt(i);
			// Picks the angle for the current axis: X reads index 0, Y index 1, anything else
			// index 2.
			result = multiply(rotation(axis, rotation[axis == 'X' ? 0 : axis == 'Y'
					? 1 : 2]), result);
		}
		// Right-multiplying by scale applies it to the point before any rotation.
		result = multiply(result, scale(scale[0], scale[1], scale[2]));
		double[] translated = identity();
		translated[3] = translation[0];
		translated[7] = translation[1];
		translated[11] = translation[2];
		// Row-major translation occupies indices 3, 7 and 11, so the last step only offsets the
		// already rotated and scaled point.
		return multiply(translated, result);
	}

	/**
	 * Divides the cofactors of the upper 3×3 by its determinant, which yields the
	 * inverse-transpose; translation is dropped. Example: scale (2, 1, 1) has determinant 2 and
	 * cofactor diagonal (1, 2, 2), giving (0.5, 1, 1). A normal is therefore shrunk along the
	 * stretched axis.
	 */
	private static double[] inverseTranspose(double[] m) {
		double determinant = m[0] * (m[5] * m[10] - m[6] * m[9])
				- m[1] * (m[4] * m[10] - m[6] * m[8])
				+ m[2] * (m[4] * m[9] - m[5] * m[8]);
		// Returns null for a non-finite or near-zero determinant. The caller treats null as
		// non-renderable.
		if (!Double.isFinite(determinant) || Math.abs(determinant) <= SINGULAR_EPSILON) {
			return null;
		}
		double inverse = 1.0D / determinant;
		return new double[] {
				(m[5] * m[10] - m[6] * m[9]) * inverse,
				(m[6] * m[8] - m[4] * m[10]) * inverse,
				(m[4] * m[9] - m[5] * m[8]) * inverse, 0.0D,
				(m[2] * m[9] - m[1] * m[10]) * inverse,
				(m[0] * m[10] - m[2] * m[8]) * inverse,
				(m[1] * m[8] - m[0] * m[9]) * inverse, 0.0D,
				(m[1] * m[6] - m[2] * m[5]) * inverse,
				(m[2] * m[4] - m[0] * m[6]) * inverse,
				(m[0] * m[5] - m[1] * m[4]) * inverse, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D
		};
	}

	/**
	 * Applies a row-major matrix to a point, including the translation column.
	 */
	private static double[] transformPosition(double[] matrix, double[] point) {
		return new double[] {
				matrix[0] * point[0] + matrix[1] * point[1] + matrix[2] * point[2] + matrix[3],
				matrix[4] * point[0] + matrix[5] * point[1] + matrix[6] * point[2] + matrix[7],
				matrix[8] * point[0] + matrix[9] * point[1] + matrix[10] * point[2] + matrix[11]
		};
	}

	/**
	 * Same as transformPosition but without translation, for normals and other directions.
	 */
	private static double[] transformDirection(double[] matrix, double[] direction) {
		return new double[] {
				matrix[0] * direction[0] + matrix[1] * direction[1] + matrix[2] * direction[2],
				matrix[4] * direction[0] + matrix[5] * direction[1] + matrix[6] * direction[2],
				matrix[8] * direction[0] + matrix[9] * direction[1] + matrix[10] * direction[2]
		};
	}

	private static double[] identity() {
		return new double[] {1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D,
				0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
	}

	private static double[] scale(double x, double y, double z) {
		return new double[] {x, 0.0D, 0.0D, 0.0D, 0.0D, y, 0.0D, 0.0D,
				0.0D, 0.0D, z, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
	}

	/**
	 * Builds a rotation about one axis, with the angle in degrees. Any axis character other than X
	 * or Y is treated as Z.
	 */
	private static double[] rotation(char axis, double degrees) {
		double c = Math.cos(Math.toRadians(degrees));
		double s = Math.sin(Math.toRadians(degrees));
		if (axis == 'X') {
			return new double[] {1.0D, 0.0D, 0.0D, 0.0D, 0.0D, c, -s, 0.0D,
					0.0D, s, c, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
		}
		if (axis == 'Y') {
			return new double[] {c, 0.0D, s, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D,
					-s, 0.0D, c, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
		}
		return new double[] {c, -s, 0.0D, 0.0D, s, c, 0.0D, 0.0D,
				0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
	}

	/**
	 * Row-major 4×4 product. The result applies right first, then left, when used on a column
	 * vector.
	 */
	private static double[] multiply(double[] left, double[] right) {
		double[] result = new double[16];
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				for (int inner = 0; inner < 4; inner++) {
					result[row * 4 + column] += left[row * 4 + inner]
							* right[inner * 4 + column];
				}
			}
		}
		return result;
	}

	private static Vector3d vector(double[] values) {
		return new Vector3d(values[0], values[1], values[2]);
	}

	/**
	 * Returns zero instead of normalizing a near-zero vector, so no NaN reaches a vertex.
	 */
	private static Vector3d normalized(Vector3d vector) {
		return vector.func_189985_c() <= SINGULAR_EPSILON ? Vector3d.field_186680_a
				: vector.func_72432_b();
	}

	/**
	 * Scrambles the bits of an int deterministically. Nearby inputs give widely different outputs,
	 * and the same input gives the same output on every run.
	 */
	private static int mix(int value) {
		value ^= value >>> 16;
		value *= 0x7FEB352D;
		value ^= value >>> 15;
		value *= 0x846CA68B;
		return value ^ (value >>> 16);
	}

	/**
	 * Mixes the seed with a salted key and keeps the low 24 bits, divided by 2^24 − 1, so the
	 * result lies in [0, 1].
	 */
	private static double hash01(int seed, int salt) {
		return (mix(seed ^ (salt * 0x9E3779B9)) & 0xFFFFFF) / 16777215.0D;
	}

	/**
	 * Merges corner samples of renderable body meshes that share a region, node and exact position
	 * into one candidate with an averaged normal. Each region's candidates are then sorted by
	 * hashed key and cut to the first 64. The order is deterministic and does not depend on the
	 * JSON's mesh order.
	 */
	private static Map<SemanticRegion, List<SurfaceCandidate>> buildSurfaceCandidates(
			List<MeshBuffer> meshes) {
		Map<SemanticRegion, Map<String, CandidateAccumulator>> merged = new EnumMap<
				SemanticRegion, Map<String, CandidateAccumulator>>(SemanticRegion.class);
		for (SemanticRegion region : SemanticRegion.values()) {
			merged.put(region, new HashMap<String, CandidateAccumulator>());
		}
		for (MeshBuffer mesh : meshes) {
			if (mesh.pass != MaterialPass.BODY || !mesh.renderable || mesh.region == null) {
				continue;
			}
			for (int index = 0; index < mesh.surfaceSamples.length; index++) {
				SurfaceSample sample = mesh.surfaceSamples[index];
				// The key is the region, the node, and the exact bit patterns of the coordinates.
				// Merging therefore needs bit-identical positions; 0.0 and -0.0, for instance,
				// stay separate.
				String uniqueKey = candidateKey(mesh.region, mesh.node, sample.position);
				CandidateAccumulator accumulator = merged.get(mesh.region).get(uniqueKey);
				if (accumulator == null) {
					accumulator = new CandidateAccumulator(mesh.node, sample.position,
							uniqueKey);
					merged.get(mesh.region).put(uniqueKey, accumulator);
				}
				// For a box corner shared by three faces with normals (1,0,0), (0,1,0) and
				// (0,0,1), the sum (1,1,1) normalizes to about (0.577, 0.577, 0.577).
				accumulator.addNormal(sample.normal);
			}
		}
		Map<SemanticRegion, List<SurfaceCandidate>> bounded = new EnumMap<
				SemanticRegion, List<SurfaceCandidate>>(SemanticRegion.class);
		for (SemanticRegion region : SemanticRegion.values()) {
			List<SurfaceCandidate> candidates = new ArrayList<SurfaceCandidate>();
			for (CandidateAccumulator accumulator : merged.get(region).values()) {
				candidates.add(accumulator.finish());
			}
			// Sorting by the unsigned hash of the key scatters the survivors of the cap across the
			// mesh while keeping them the same from run to run.
			Collections.sort(candidates, new Comparator<SurfaceCandidate>() {
				@Override
				public int compare(SurfaceCandidate left, SurfaceCandidate right) {
					return Integer.compareUnsigned(left.stableKey, right.stableKey);
				}
			});
			int limit = Math.min(MAX_CANDIDATES_PER_REGION, candidates.size());
			bounded.put(region, Collections.unmodifiableList(
					new ArrayList<SurfaceCandidate>(candidates.subList(0, limit))));
		}
		return Collections.unmodifiableMap(bounded);
	}

	/**
	 * Hex of the raw long bits keeps the key exact, with no rounding from decimal formatting.
	 */
	private static String candidateKey(SemanticRegion region, String node,
			Vector3d position) {
		return region.name() + '|' + node + '|'
				+ Long.toHexString(Double.doubleToLongBits(position.field_72450_a)) + '|'
				+ Long.toHexString(Double.doubleToLongBits(position.field_72448_b)) + '|'
				+ Long.toHexString(Double.doubleToLongBits(position.field_72449_c));
	}

	/**
	 * Checks the node, then each ancestor, against name fragments, and the first match wins. Head,
	 * mouth and neck are tested before tail and limbs, so "TailNeck" becomes HEAD_NECK. A node
	 * "Claw" whose parent is "RightLeg" becomes RIGHT_LEG through its parent. If no name in the
	 * chain matches, the result is TORSO_SPINE.
	 */
	private static SemanticRegion classifyRegion(String node,
			Map<String, String> parents) {
		String current = node;
		while (current != null) {
			String lower = current.toLowerCase(Locale.ROOT);
			if (lower.contains("head") || lower.contains("mouth")
					|| lower.contains("neck")) {
				return SemanticRegion.HEAD_NECK;
			}
			if (lower.contains("tail")) {
				return SemanticRegion.TAIL;
			}
			if (lower.contains("leftarm")) {
				return SemanticRegion.LEFT_ARM;
			}
			if (lower.contains("rightarm")) {
				return SemanticRegion.RIGHT_ARM;
			}
			if (lower.contains("leftleg")) {
				return SemanticRegion.LEFT_LEG;
			}
			if (lower.contains("rightleg")) {
				return SemanticRegion.RIGHT_LEG;
			}
			current = parents.get(current);
		}
		return SemanticRegion.TORSO_SPINE;
	}

	/**
	 * Accepts exactly the three uppercase letters X, Y and Z in any order. Lowercase letters or a
	 * repeated axis are rejected.
	 */
	private static void validateRotationOrder(String order, String meshName) {
		if (order.length() != 3 || order.indexOf('X') < 0 || order.indexOf('Y') < 0
				|| order.indexOf('Z') < 0) {
			throw new IllegalArgumentException("Kirin mesh " + meshName
					+ " has unsupported rotation order " + order + ".");
		}
	}

	/**
	 * Null covers a missing key, since JsonObject.get returns null when the key is absent.
	 */
	private static JsonObject requireObject(JsonElement element, String context) {
		if (element == null || !element.isJsonObject()) {
			throw new IllegalArgumentException("Kirin " + context + " must be an object.");
		}
		return element.getAsJsonObject();
	}

	private static JsonArray requireArray(JsonObject object, String key, String context) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonArray()) {
			throw new IllegalArgumentException("Kirin " + context + " is missing array " + key + ".");
		}
		return element.getAsJsonArray();
	}

	/**
	 * Rejects blank strings. Any JSON primitive, including a number or boolean, is accepted and
	 * returned as its text.
	 */
	private static String requireString(JsonObject object, String key, String context) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonPrimitive()
				|| element.getAsString().trim().isEmpty()) {
			throw new IllegalArgumentException("Kirin " + context + " is missing string "
					+ key + ".");
		}
		return element.getAsString();
	}

	/**
	 * Checks only that the value is a primitive; the conversion itself is left to Gson's getAsInt.
	 */
	private static int requireInt(JsonObject object, String key, String context) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonPrimitive()) {
			throw new IllegalArgumentException("Kirin " + context + " is missing integer "
					+ key + ".");
		}
		return element.getAsInt();
	}

	/**
	 * Unlike requireInt, also rejects NaN and infinite values.
	 */
	private static double requireDouble(JsonObject object, String key, String context) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonPrimitive()) {
			throw new IllegalArgumentException("Kirin " + context + " is missing number "
					+ key + ".");
		}
		double value = element.getAsDouble();
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("Kirin " + context + " number " + key
					+ " must be finite.");
		}
		return value;
	}

	private static double[] requireVector(JsonObject object, String key, String context) {
		return requireVector(object.get(key), context + " " + key);
	}

	/**
	 * Requires exactly three finite numbers. A fourth component is an error, not something
	 * silently ignored.
	 */
	private static double[] requireVector(JsonElement element, String context) {
		if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
			throw new IllegalArgumentException("Kirin " + context + " must be a three-component vector.");
		}
		double[] result = new double[3];
		for (int i = 0; i < 3; i++) {
			result[i] = element.getAsJsonArray().get(i).getAsDouble();
			if (!Double.isFinite(result[i])) {
				throw new IllegalArgumentException("Kirin " + context + " must be finite.");
			}
		}
		return result;
	}

	/**
	 * Two-component UV check, with the same finiteness rule as requireVector.
	 */
	private static double[] requireVector2(JsonObject object, String key, String context) {
		JsonElement element = object.get(key);
		if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 2) {
			throw new IllegalArgumentException("Kirin " + context + " must contain a two-component " + key + ".");
		}
		double x = element.getAsJsonArray().get(0).getAsDouble();
		double y = element.getAsJsonArray().get(1).getAsDouble();
		if (!Double.isFinite(x) || !Double.isFinite(y)) {
			throw new IllegalArgumentException("Kirin " + context + " UV must be finite.");
		}
		return new double[] {x, y};
	}

	/**
	 * The body pass draws with caller lighting; the vfx pass is drawn full-bright by renderVfx.
	 */
	private enum MaterialPass {
		BODY,
		VFX
	}

	private static final class Material {
		private final String id;
		private final ResourceLocation texture;
		private final MaterialPass pass;

		private Material(String id, ResourceLocation texture, MaterialPass pass) {
			this.id = id;
			this.texture = texture;
			this.pass = pass;
		}
	}

	/**
	 * vertices holds four entries per face, in face order. surfaceSamples mirrors them only for
	 * renderable meshes and is empty otherwise.
	 */
	private static final class MeshBuffer {
		private final String node;
		private final MaterialPass pass;
		private final SemanticRegion region;
		private final Vertex[] vertices;
		private final SurfaceSample[] surfaceSamples;
		private final boolean renderable;

		private MeshBuffer(String node, MaterialPass pass, SemanticRegion region,
				Vertex[] vertices, SurfaceSample[] surfaceSamples, boolean renderable) {
			this.node = node;
			this.pass = pass;
			this.region = region;
			this.vertices = vertices;
			this.surfaceSamples = surfaceSamples;
			this.renderable = renderable;
		}
	}

	private static final class SurfaceSample {
		private final Vector3d position;
		private final Vector3d normal;

		private SurfaceSample(Vector3d position, Vector3d normal) {
			this.position = position;
			this.normal = normal;
		}
	}

	/**
	 * stableKey is the mixed hash of uniqueKey. It gives the per-region sort order, while
	 * uniqueKey is the exact merge key.
	 */
	private static final class SurfaceCandidate {
		private final String node;
		private final SurfaceSample sample;
		private final int stableKey;
		private final String uniqueKey;

		private SurfaceCandidate(String node, SurfaceSample sample, int stableKey,
				String uniqueKey) {
			this.node = node;
			this.sample = sample;
			this.stableKey = stableKey;
			this.uniqueKey = uniqueKey;
		}
	}

	/**
	 * Collects every normal seen at one exact corner position before finish turns them into a
	 * candidate.
	 */
	private static final class CandidateAccumulator {
		private final String node;
		private final Vector3d position;
		private final String uniqueKey;
		private Vector3d normalSum = Vector3d.field_186680_a;
		private Vector3d fallbackNormal = new Vector3d(0.0D, 1.0D, 0.0D);
		private int fallbackKey;
		private boolean hasFallback;

		private CandidateAccumulator(String node, Vector3d position, String uniqueKey) {
			this.node = node;
			this.position = position;
			this.uniqueKey = uniqueKey;
		}

		/**
		 * Besides summing, it keeps as fallback the normal with the smallest unsigned mixed hash.
		 * The fallback therefore does not depend on the order in which faces are visited.
		 */
		private void addNormal(Vector3d normal) {
			normalSum = normalSum.func_178787_e(normal);
			int key = mix(normal.hashCode());
			if (!hasFallback || Integer.compareUnsigned(key, fallbackKey) < 0) {
				hasFallback = true;
				fallbackKey = key;
				fallbackNormal = normal;
			}
		}

		/**
		 * Uses the normalized sum unless the normals cancel out, as with two opposite faces
		 * sharing a corner, where (0,0,1) + (0,0,-1) is zero. In that case the chosen fallback
		 * normal stands in.
		 */
		private SurfaceCandidate finish() {
			Vector3d mergedNormal = normalized(normalSum);
			if (mergedNormal.func_189985_c() <= SINGULAR_EPSILON) {
				mergedNormal = normalized(fallbackNormal);
			}
			return new SurfaceCandidate(node, new SurfaceSample(position, mergedNormal),
					mix(uniqueKey.hashCode()), uniqueKey);
		}
	}

	/**
	 * Stores the position and normal already baked into rig space, and v already flipped.
	 */
	private static final class Vertex {
		private final Vector3d position;
		private final Vector3d normal;
		private final float u;
		private final float v;

		private Vertex(Vector3d position, Vector3d normal, float u, float v) {
			this.position = position;
			this.normal = normal;
			this.u = u;
			this.v = v;
		}
	}

	/**
	 * Declaration order matters: ordinals decide which regions receive the remainder of a quota
	 * and the order of round-robin filling.
	 */
	public enum SemanticRegion {
		HEAD_NECK,
		TORSO_SPINE,
		TAIL,
		LEFT_ARM,
		RIGHT_ARM,
		LEFT_LEG,
		RIGHT_LEG
	}

	/** World-space surface anchor with its stable mesh-node identity. */
	public static final class SurfaceAnchor {
		private final Vector3d position;
		private final Vector3d normal;
		private final String node;
		private final SemanticRegion region;
		/**
		 * Zero on anchors made during transformation. Returned anchors carry the alignment they
		 * were filtered with, always at least 0.12.
		 */
		private final double outwardAlignment;

		private SurfaceAnchor(Vector3d position, Vector3d normal, String node,
				SemanticRegion region, double outwardAlignment) {
			this.position = position;
			this.normal = normal;
			this.node = node;
			this.region = region;
			this.outwardAlignment = outwardAlignment;
		}

		/**
		 * Anchors are immutable, so setting the alignment produces a copy.
		 */
		private SurfaceAnchor withOutwardAlignment(double outwardAlignment) {
			return new SurfaceAnchor(position, normal, node, region, outwardAlignment);
		}

		public Vector3d getPosition() {
			return position;
		}

		public Vector3d getNormal() {
			return normal;
		}

		public String getNode() {
			return node;
		}

		public SemanticRegion getRegion() {
			return region;
		}

		public double getOutwardAlignment() {
			return outwardAlignment;
		}

		/**
		 * Seed-independent salt for the ranking jitter. It combines the node name with the
		 * pose-space position, so the same point on the same node jitters the same way for a given
		 * seed.
		 */
		private int stableKey() {
			return node.hashCode() ^ position.hashCode();
		}
	}
}
