/*
 * Loads Geo JSON geometry and optional animation files through an IResourceManager, caches the
 * parsed result per manager and per asset, and turns a playback request into a posed
 * GeoRenderSnapshot that can be drawn into a vertex builder. A request goes through getOrLoad,
 * which parses once and stores either the model or the failure. samplePose then layers animation,
 * playback overrides, and option poses, and GeoModelData.resolve finishes the snapshot. A reload
 * listener is registered once per reloadable manager so that a resource reload drops that
 * manager's cache. Cache access runs under the instance lock.
 */
package net.mcreator.iceeramen.client.render.geo;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared client facade for Geo JSON rendering.  The same instance can handle
 * different models, animation clips, and poses; loaded assets are cached per
 * resource manager.
 */
@OnlyIn(Dist.CLIENT)
public final class GeoModelRenderer {

	/**
	 * Single shared instance; the constructor is private, so every caller shares one cache.
	 */
	public static final GeoModelRenderer INSTANCE = new GeoModelRenderer();

	private static final Logger LOGGER = LogManager.getLogger(GeoModelRenderer.class);

	/**
	 * Keys are weak, so a manager's cached assets go away once nothing else holds that manager.
	 * Inner maps hold successes and failures alike.
	 */
	private final Map<IResourceManager, Map<GeoModelAsset, LoadedAsset>> caches = new WeakHashMap<>();
	/**
	 * Records which managers already carry this instance's reload listener, so
	 * registerReloadListener adds it only once per manager.
	 */
	private final Map<IResourceManager, Boolean> registeredManagers = new WeakHashMap<>();

	private GeoModelRenderer() {
	}

	public void render(GeoModelAsset asset, GeoAnimationPlayback playback, MatrixStack matrices,
			IVertexBuilder vertices, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		// Uses the IResourceManager taken from the Minecraft client, so this overload is meant for
		// client-side callers.
		render(Minecraft.func_71410_x().func_195551_G(), asset, playback, matrices, vertices, packedLight,
				packedOverlay, red, green, blue, alpha);
	}

	public void render(IResourceManager resources, GeoModelAsset asset, GeoAnimationPlayback playback,
			MatrixStack matrices, IVertexBuilder vertices, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		if (resources == null || asset == null || matrices == null || vertices == null)
			throw new IllegalArgumentException("Geo rendering requires resources, an asset, matrices, and vertices.");
		// Registration comes before loading, so a later reload clears whatever this call caches.
		registerReloadListener(resources);
		try {
			GeoRenderSnapshot snapshot = sample(resources, asset, playback, GeoRenderOptions.defaults());
			snapshot.render(matrices, vertices, packedLight, packedOverlay, red, green, blue, alpha);
		} catch (GeoAssetException exception) {
			// Any GeoAssetException counts, including an unknown override bone or a missing
			// animation resource. The asset is marked failed for this manager, so later calls
			// rethrow from the cache until a reload or invalidate.
			rememberFailure(resources, asset, exception);
			throw exception;
		}
	}

	public GeoRenderSnapshot sample(GeoModelAsset asset, GeoAnimationPlayback playback, GeoRenderOptions options) {
		return sample(Minecraft.func_71410_x().func_195551_G(), asset, playback, options);
	}

	public GeoRenderSnapshot sample(IResourceManager resources, GeoModelAsset asset, GeoAnimationPlayback playback,
			GeoRenderOptions options) {
		if (resources == null || asset == null)
			throw new IllegalArgumentException("Geo sampling requires resources and an asset.");
		registerReloadListener(resources);
		LoadedAsset loaded = getOrLoad(resources, asset);
		if (loaded.failure != null)
			throw loaded.failure;
		// A null options argument falls back to the defaults rather than failing.
		GeoRenderOptions requested = options == null ? GeoRenderOptions.defaults() : options;
		GeoModelData.Pose pose = samplePose(loaded, playback, requested);
		return new GeoRenderSnapshot(loaded.model, loaded.model.resolve(pose, requested));
	}

	/**
	 * Samples the requested animation into exported local bone transforms.
	 * Position is model pixels and rotation is degrees; overrides are applied in
	 * the same delta convention accepted by {@link GeoAnimationPlayback}.
	 */
	public Map<String, GeoBonePose> sampleLocalPoses(GeoModelAsset asset, GeoAnimationPlayback playback) {
		return sampleLocalPoses(Minecraft.func_71410_x().func_195551_G(), asset, playback);
	}

	public Map<String, GeoBonePose> sampleLocalPoses(IResourceManager resources, GeoModelAsset asset,
			GeoAnimationPlayback playback) {
		registerReloadListener(resources);
		LoadedAsset loaded = getOrLoad(resources, asset);
		if (loaded.failure != null)
			throw loaded.failure;
		GeoModelData.Pose pose = samplePose(loaded, playback);
		Map<String, GeoBonePose> result = new LinkedHashMap<>();
		for (String name : loaded.model.boneNames()) {
			int i = loaded.model.boneIndex(name) * 3;
			// The exported rotation removes the animation part with mixed signs: x and z subtract
			// animationRotation and y adds it. For example, rotation 30 with animationRotation 10
			// gives 20 on x but 40 on y. Each scale axis is clamped to at least 1e-6, so a zero or
			// negative scale never leaves this method.
			result.put(name, GeoBonePose.ofPixelsDegrees(pose.position[i], pose.position[i + 1], pose.position[i + 2],
				pose.rotation[i] - pose.animationRotation[i], pose.rotation[i + 1] + pose.animationRotation[i + 1],
				pose.rotation[i + 2] - pose.animationRotation[i + 2], Math.max(1.0e-6F, pose.scale[i]),
				Math.max(1.0e-6F, pose.scale[i + 1]), Math.max(1.0e-6F, pose.scale[i + 2])));
		}
		return result;
	}

	public GeoRenderSnapshot sampleStatic(GeoModelAsset asset) {
		return sampleStatic(Minecraft.func_71410_x().func_195551_G(), asset);
	}

	public GeoRenderSnapshot sampleStatic(IResourceManager resources, GeoModelAsset asset) {
		if (resources == null || asset == null)
			throw new IllegalArgumentException("Geo sampling requires resources and an asset.");
		registerReloadListener(resources);
		LoadedAsset loaded = getOrLoad(resources, asset);
		if (loaded.failure != null)
			throw loaded.failure;
		// The static snapshot is built on first request with default options and stays on the
		// cached entry. It is rebuilt only after the entry is dropped by reload or invalidate.
		if (loaded.staticSnapshot == null) {
			GeoRenderOptions options = GeoRenderOptions.defaults();
			loaded.staticSnapshot = new GeoRenderSnapshot(loaded.model,
					loaded.model.resolve(samplePose(loaded, GeoAnimationPlayback.staticPose(), options), options));
		}
		return loaded.staticSnapshot;
	}

	/**
	 * Lets a caller record a failure it found elsewhere against the client's manager. A first
	 * failure replaces a cached success, and the listener registration means a reload clears the
	 * record.
	 */
	public void reportFailure(GeoModelAsset asset, GeoAssetException exception) {
		if (asset == null || exception == null)
			throw new IllegalArgumentException("Geo failure reporting requires an asset and exception.");
		IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
		registerReloadListener(resources);
		rememberFailure(resources, asset, exception);
	}

	/**
	 * Unlike the public entry points, this does no null checks and registers no listener, and it
	 * always uses default options.
	 */
	GeoModelData.Pose samplePose(IResourceManager resources, GeoModelAsset asset, GeoAnimationPlayback playback) {
		LoadedAsset loaded = getOrLoad(resources, asset);
		if (loaded.failure != null)
			throw loaded.failure;
		return samplePose(loaded, playback, GeoRenderOptions.defaults());
	}

	private GeoModelData.Pose samplePose(LoadedAsset loaded, GeoAnimationPlayback requestedPlayback) {
		return samplePose(loaded, requestedPlayback, GeoRenderOptions.defaults());
	}

	private GeoModelData.Pose samplePose(LoadedAsset loaded, GeoAnimationPlayback requestedPlayback,
			GeoRenderOptions options) {
		// A null playback means the static pose with no clip and no overrides.
		GeoAnimationPlayback playback = requestedPlayback == null ? GeoAnimationPlayback.staticPose() : requestedPlayback;
		GeoModelData.Pose pose = loaded.model.createPose();
		String clip = playback.getClipName();
		if (clip != null) {
			// Asking for a clip fails when the asset has no animation resource, instead of
			// silently falling back to the rest pose.
			if (loaded.animations == null)
				throw new GeoAssetException("Geo model " + loaded.asset + " has no animation resource for clip " + clip
						+ ".");
			loaded.animations.sample(clip, playback.getTimeSeconds(), pose);
		}
		// Playback overrides stack on the sampled animation: position and rotation add and scale
		// multiplies. An animated rotation of 10 with an override of 5 gives 15, and a scale of 2
		// with an override of 0.5 gives 1.
		for (Map.Entry<String, GeoAnimationPlayback.BoneOverride> entry : playback.getOverrides().entrySet()) {
			int bone = loaded.model.boneIndex(entry.getKey());
			if (bone < 0)
				throw new GeoAssetException("Geo model " + loaded.asset + " received an override for unknown bone "
						+ entry.getKey() + ".");
			int offset = bone * 3;
			GeoAnimationPlayback.BoneOverride override = entry.getValue();
			for (int axis = 0; axis < 3; axis++) {
				pose.position[offset + axis] += override.position(axis);
				pose.rotation[offset + axis] += override.rotationDegrees(axis);
				pose.scale[offset + axis] *= override.scale(axis);
			}
		}
		// Local poses come after overrides and replace all three channels outright. They also zero
		// animationRotation, so the earlier animated and override values for that bone are
		// discarded. Continuing the example, a local rotation of 40 gives 40.
		for (Map.Entry<String, GeoBonePose> entry : options.getLocalPoses().entrySet()) {
			int bone = requireBone(loaded, entry.getKey(), "local pose");
			int offset = bone * 3;
			GeoBonePose override = entry.getValue();
			for (int axis = 0; axis < 3; axis++) {
				pose.position[offset + axis] = override.position(axis);
				pose.animationRotation[offset + axis] = 0.0F;
				pose.rotation[offset + axis] = override.rotationDegrees(axis);
				pose.scale[offset + axis] = override.scale(axis);
			}
		}
		// Additive poses are applied last, on top of any local pose, so the local 40 plus an
		// additive 5 ends at 45.
		for (Map.Entry<String, GeoBonePose> entry : options.getAdditivePoses().entrySet()) {
			int bone = requireBone(loaded, entry.getKey(), "additive pose");
			int offset = bone * 3;
			GeoBonePose override = entry.getValue();
			for (int axis = 0; axis < 3; axis++) {
				pose.position[offset + axis] += override.position(axis);
				pose.rotation[offset + axis] += override.rotationDegrees(axis);
				pose.scale[offset + axis] *= override.scale(axis);
			}
		}
		return pose;
	}

	/**
	 * A negative index from boneIndex means the name is not in the model. The purpose text only
	 * labels the error message.
	 */
	private int requireBone(LoadedAsset loaded, String name, String purpose) {
		int bone = loaded.model.boneIndex(name);
		if (bone < 0)
			throw new GeoAssetException("Geo model " + loaded.asset + " " + purpose + " references unknown bone " + name
					+ ".");
		return bone;
	}

	/** Invalidates all cached models for this manager; normal reloads are automatic. */
	public synchronized void invalidate(IResourceManager resources) {
		caches.remove(resources);
	}

	/**
	 * Counts failed entries as well as loaded ones.
	 */
	synchronized int cachedAssetCount(IResourceManager resources) {
		Map<GeoModelAsset, LoadedAsset> cache = caches.get(resources);
		return cache == null ? 0 : cache.size();
	}

	private synchronized LoadedAsset getOrLoad(IResourceManager resources, GeoModelAsset asset) {
		Map<GeoModelAsset, LoadedAsset> cache = caches.get(resources);
		// A first request for a manager creates its inner map. It is insertion-ordered, though
		// nothing here iterates it.
		if (cache == null) {
			cache = new LinkedHashMap<>();
			caches.put(resources, cache);
		}
		LoadedAsset loaded = cache.get(asset);
		if (loaded != null)
			return loaded;
		// Animations are parsed against the already-parsed model. A geometry failure therefore
		// skips animation loading and caches one failure for the whole asset.
		try {
			GeoModelData model = loadGeometry(resources, asset);
			GeoAnimationData animations = asset.getAnimations() == null ? null
					: loadAnimations(resources, asset.getAnimations(), model);
			loaded = LoadedAsset.success(asset, model, animations);
		} catch (GeoAssetException exception) {
			loaded = LoadedAsset.failure(asset, exception);
			logFailure(asset, exception);
		} catch (IOException exception) {
			GeoAssetException wrapped = new GeoAssetException("Unable to read Geo model " + asset + ".", exception);
			loaded = LoadedAsset.failure(asset, wrapped);
			logFailure(asset, wrapped);
		} catch (RuntimeException exception) {
			GeoAssetException wrapped = new GeoAssetException("Unable to load Geo model " + asset + ".", exception);
			loaded = LoadedAsset.failure(asset, wrapped);
			logFailure(asset, wrapped);
		}
		// Failures are cached as well, so a broken asset is read and logged once, not on every
		// frame.
		cache.put(asset, loaded);
		return loaded;
	}

	private GeoModelData loadGeometry(IResourceManager resources, GeoModelAsset asset) throws IOException {
		// Try-with-resources closes both the reader and the resource, and the file is always
		// decoded as UTF-8.
		try (IResource resource = resources.func_199002_a(asset.getGeometry());
				Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
			return GeoModelData.parse(reader, asset.getGeometry(), asset.getGeometryIdentifier());
		}
	}

	private GeoAnimationData loadAnimations(IResourceManager resources, ResourceLocation location, GeoModelData model)
			throws IOException {
		try (IResource resource = resources.func_199002_a(location);
				Reader reader = new InputStreamReader(resource.func_199027_b(), StandardCharsets.UTF_8)) {
			return GeoAnimationData.parse(reader, location, model);
		}
	}

	private synchronized void rememberFailure(IResourceManager resources, GeoModelAsset asset, GeoAssetException exception) {
		Map<GeoModelAsset, LoadedAsset> cache = caches.get(resources);
		if (cache == null) {
			cache = new LinkedHashMap<>();
			caches.put(resources, cache);
		}
		LoadedAsset previous = cache.get(asset);
		// Only the first failure is stored and logged. A repeated report for an asset already
		// marked failed keeps the original exception and produces no new warning.
		if (previous == null || previous.failure == null) {
			cache.put(asset, LoadedAsset.failure(asset, exception));
			logFailure(asset, exception);
		}
	}

	private synchronized void registerReloadListener(IResourceManager resources) {
		// A manager that is not reloadable is still cached, but nothing clears it automatically,
		// so it needs invalidate.
		if (!(resources instanceof IReloadableResourceManager) || registeredManagers.containsKey(resources))
			return;
		registeredManagers.put(resources, Boolean.TRUE);
		((IReloadableResourceManager) resources).func_219534_a((IResourceManagerReloadListener) this::invalidate);
	}

	private static void logFailure(GeoModelAsset asset, GeoAssetException exception) {
		// Only the message is logged, not the stack trace.
		LOGGER.warn("Geo model {} failed to load; the caller may use its legacy fallback: {}", asset,
				exception.getMessage());
	}

	/**
	 * Holds either a parsed model with optional animations and a null failure, or a failure with a
	 * null model. The static snapshot is the only field that changes after construction.
	 */
	private static final class LoadedAsset {
		private final GeoModelAsset asset;
		private final GeoModelData model;
		private final GeoAnimationData animations;
		private final GeoAssetException failure;
		private GeoRenderSnapshot staticSnapshot;

		private LoadedAsset(GeoModelAsset asset, GeoModelData model, GeoAnimationData animations,
				GeoAssetException failure) {
			this.asset = asset;
			this.model = model;
			this.animations = animations;
			this.failure = failure;
		}

		private static LoadedAsset success(GeoModelAsset asset, GeoModelData model, GeoAnimationData animations) {
			return new LoadedAsset(asset, model, animations, null);
		}

		private static LoadedAsset failure(GeoModelAsset asset, GeoAssetException failure) {
			return new LoadedAsset(asset, null, null, failure);
		}
	}
}
