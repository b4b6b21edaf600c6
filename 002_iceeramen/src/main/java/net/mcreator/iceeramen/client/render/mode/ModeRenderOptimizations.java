/*
 * Holds process-wide on/off flags that client render code reads to choose between render paths,
 * seeded once from JVM system properties when the class loads and changeable afterwards through
 * the setters. Only the face-strip flag has a side effect: flipping it clears the armour
 * face-strip masks and advances a generation counter. A resource-reload listener, attached through
 * ensureReloadListener, advances the same counter, so callers that compare modelGeneration know
 * when face-culled models are stale. Every flag is volatile, so a change made on one thread is
 * seen by the next read on any other.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Runtime toggles for client-side render optimizations.
 *
 * Each property defaults to enabled and is only disabled when its system property is set to
 * {@code false}. The flags only choose between render paths. The system properties are sampled
 * during static initialization; the setters change the flags afterwards.
 */
@OnlyIn(Dist.CLIENT)
public final class ModeRenderOptimizations {
	private ModeRenderOptimizations() {
		/* Static runtime configuration only. */
	}

	/**
	 * Each key is read by enabledByDefault, so only the value false, in any case and with any
	 * surrounding spaces, turns its flag off.
	 */
	public static final String STRIP_INVISIBLE_FACES_PROPERTY = "iceeramen.render.stripInvisibleFaces";
	public static final String ORB_LOD_PROPERTY = "iceeramen.render.orbLod";
	public static final String CROP_FACE_TEXTURES_PROPERTY = "iceeramen.render.cropFaceTextures";
	public static final String FAST_GEO_VERTICES_PROPERTY = "iceeramen.render.fastGeoVertices";
	public static final String FAST_EPIC_SKINNING_PROPERTY = "iceeramen.render.fastEpicSkinning";
	public static final String FAST_ITEM_QUADS_PROPERTY = "iceeramen.render.fastItemQuads";
	public static final String FAST_POSE_CHECKS_PROPERTY = "iceeramen.render.fastPoseChecks";
	public static final String FAST_TRANSLUCENT_SORT_PROPERTY = "iceeramen.render.fastTranslucentSort";
	public static final String FAST_BEAST_GEOMETRY_PROPERTY = "iceeramen.render.fastBeastGeometry";
	public static final String FAST_ENTITY_SEARCH_PROPERTY = "iceeramen.render.fastEntitySearch";
	public static final String FAST_GLINT_WRITES_PROPERTY = "iceeramen.render.fastGlintWrites";
	public static final String FAST_PROJECTED_MATERIALS_PROPERTY = "iceeramen.render.fastProjectedMaterials";
	/**
	 * These initializers run during class initialization, after the key constants, so each
	 * property is sampled exactly once; later System.setProperty calls change nothing, and only
	 * the setters move a flag.
	 */
	private static volatile boolean stripInvisibleFaces = enabledByDefault(STRIP_INVISIBLE_FACES_PROPERTY);
	private static volatile boolean orbLod = enabledByDefault(ORB_LOD_PROPERTY);
	private static volatile boolean cropFaceTextures = enabledByDefault(CROP_FACE_TEXTURES_PROPERTY);
	private static volatile boolean fastGeoVertices = enabledByDefault(FAST_GEO_VERTICES_PROPERTY);
	private static volatile boolean fastEpicSkinning = enabledByDefault(FAST_EPIC_SKINNING_PROPERTY);
	private static volatile boolean fastItemQuads = enabledByDefault(FAST_ITEM_QUADS_PROPERTY);
	private static volatile boolean fastPoseChecks = enabledByDefault(FAST_POSE_CHECKS_PROPERTY);
	private static volatile boolean fastTranslucentSort = enabledByDefault(FAST_TRANSLUCENT_SORT_PROPERTY);
	private static volatile boolean fastBeastGeometry = enabledByDefault(FAST_BEAST_GEOMETRY_PROPERTY);
	private static volatile boolean fastEntitySearch = enabledByDefault(FAST_ENTITY_SEARCH_PROPERTY);
	private static volatile boolean fastGlintWrites = enabledByDefault(FAST_GLINT_WRITES_PROPERTY);
	private static volatile boolean fastProjectedMaterials = enabledByDefault(
			FAST_PROJECTED_MATERIALS_PROPERTY);
	/** Bumped on resource reload and on the strip toggle so derived caches drop. */
	private static volatile int modelGeneration;
	/**
	 * The manager the reload hook was last attached to, read and written only inside the
	 * synchronized ensureReloadListener.
	 */
	private static IResourceManager listenedManager;

	public static boolean stripInvisibleFaces() {
		return stripInvisibleFaces;
	}

	public static void setStripInvisibleFaces(boolean enabled) {
		// Comparing first means setting the current value again neither clears the masks nor
		// advances the generation, so caches are not rebuilt for nothing.
		if (stripInvisibleFaces != enabled) {
			stripInvisibleFaces = enabled;
			invalidateModels();
		}
	}

	public static boolean orbLod() {
		return orbLod;
	}

	public static void setOrbLod(boolean enabled) {
		// Like every setter below, this only stores the value, with no invalidation, so the new
		// path is taken on the next read without touching cached models.
		orbLod = enabled;
	}

	public static boolean cropFaceTextures() {
		return cropFaceTextures;
	}

	public static void setCropFaceTextures(boolean enabled) {
		cropFaceTextures = enabled;
	}

	public static boolean fastGeoVertices() {
		return fastGeoVertices;
	}

	public static void setFastGeoVertices(boolean enabled) {
		fastGeoVertices = enabled;
	}

	public static boolean fastEpicSkinning() {
		return fastEpicSkinning;
	}

	public static void setFastEpicSkinning(boolean enabled) {
		fastEpicSkinning = enabled;
	}

	public static boolean fastItemQuads() {
		return fastItemQuads;
	}

	public static void setFastItemQuads(boolean enabled) {
		fastItemQuads = enabled;
	}

	public static boolean fastPoseChecks() {
		return fastPoseChecks;
	}

	public static void setFastPoseChecks(boolean enabled) {
		fastPoseChecks = enabled;
	}

	public static boolean fastTranslucentSort() {
		return fastTranslucentSort;
	}

	public static void setFastTranslucentSort(boolean enabled) {
		fastTranslucentSort = enabled;
	}

	public static boolean fastBeastGeometry() {
		return fastBeastGeometry;
	}

	public static void setFastBeastGeometry(boolean enabled) {
		fastBeastGeometry = enabled;
	}

	public static boolean fastEntitySearch() {
		return fastEntitySearch;
	}

	public static void setFastEntitySearch(boolean enabled) {
		fastEntitySearch = enabled;
	}

	public static boolean fastGlintWrites() {
		return fastGlintWrites;
	}

	public static void setFastGlintWrites(boolean enabled) {
		fastGlintWrites = enabled;
	}

	public static boolean fastProjectedMaterials() {
		return fastProjectedMaterials;
	}

	public static void setFastProjectedMaterials(boolean enabled) {
		fastProjectedMaterials = enabled;
	}

	/** Changes whenever face-culled model resources must be rebuilt. */
	public static int modelGeneration() {
		return modelGeneration;
	}

	/** Clears the face-strip masks and advances the generation. */
	public static void invalidateModels() {
		// Masks are cleared before the counter moves, so a caller that sees the new generation and
		// rebuilds does not find masks from before the change.
		ModeArmorFaceStripper.clearMasks();
		modelGeneration++;
	}

	/** Attaches the reload hook once per reloadable resource manager. */
	static synchronized void ensureReloadListener() {
		// With no client instance or a manager that is not reloadable there is nothing to hook, so
		// the method returns and a later call can try again.
		Minecraft minecraft = Minecraft.func_71410_x();
		IResourceManager resources = minecraft == null ? null : minecraft.func_195551_G();
		// The identity check makes repeat calls with the same manager a no-op, so each manager
		// gets one listener; a new manager instance gets another.
		if (!(resources instanceof IReloadableResourceManager) || resources == listenedManager) {
			return;
		}

		// Recorded before registering, under the same lock, so a concurrent caller cannot attach a
		// second listener to this manager.
		listenedManager = resources;
		((IReloadableResourceManager) resources).func_219534_a(
				(IResourceManagerReloadListener) manager -> invalidateModels());
	}

	private static boolean enabledByDefault(String property) {
		// Unset gives true; " False " trims to "False", matches ignoring case and gives false;
		// "0", "no" or an empty value all give true.
		String value = System.getProperty(property);
		return value == null || !"false".equalsIgnoreCase(value.trim());
	}
}
