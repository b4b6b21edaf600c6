/*
 * Supplies the wood dragon animation rig as a wrapper over KirinRigSampler, using the same caching
 * as the mesh. There is one instance per resource manager in a synchronized weak map, removable
 * with invalidate. A lazily built bundled copy comes from a fixed assets path. sample forwards a
 * clip name, a time in seconds and a loop flag to the wrapped sampler to get a pose. The other
 * accessors expose node count, clip names, durations and bounds.
 */
package net.mcreator.iceeramen.client.render.wooddragon;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.kirin.KirinRigSampler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public final class WoodDragonRigSampler {
    public static final ResourceLocation RESOURCE =
            new ResourceLocation("iceeramen", "animations/entity/wood_dragon_rig.json");

    private static final String BUNDLED_PATH =
            "assets/iceeramen/animations/entity/wood_dragon_rig.json";
    private static final Map<IResourceManager, WoodDragonRigSampler> RESOURCE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile WoodDragonRigSampler bundled;

    private final KirinRigSampler delegate;

    private WoodDragonRigSampler(KirinRigSampler delegate) {
        this.delegate = delegate;
    }

    public static WoodDragonRigSampler get(IResourceManager resources) {
        if (resources == null) {
            throw new IllegalArgumentException("Wood Dragon rig requires a resource manager.");
        }
        // A hit is reused until invalidate removes it; a miss loads and stores a new sampler.
        WoodDragonRigSampler cached = RESOURCE_CACHE.get(resources);
        if (cached != null) return cached;
        WoodDragonRigSampler loaded = new WoodDragonRigSampler(
                KirinRigSampler.loadResource(resources, RESOURCE));
        RESOURCE_CACHE.put(resources, loaded);
        return loaded;
    }

    public static WoodDragonRigSampler getBundled() {
        WoodDragonRigSampler cached = bundled;
        if (cached != null) return cached;
        synchronized (WoodDragonRigSampler.class) {
            // Second check under the class lock, paired with the volatile field, so concurrent
            // first callers load the bundled rig once.
            cached = bundled;
            if (cached == null) {
                cached = new WoodDragonRigSampler(
                        KirinRigSampler.loadBundledResource(BUNDLED_PATH));
                bundled = cached;
            }
        }
        return cached;
    }

    public static void invalidate(IResourceManager resources) {
        if (resources != null) RESOURCE_CACHE.remove(resources);
    }

    public KirinRigSampler.Pose sample(String clip, double seconds, boolean loop) {
        return delegate.sample(clip, seconds, loop);
    }

    public int getNodeCount() { return delegate.getNodeCount(); }
    public List<String> getClipNames() { return delegate.getClipNames(); }
    public double getClipDurationSeconds(String clip) {
        return delegate.getClipDurationSeconds(clip);
    }

    public KirinRigSampler.Bounds getClipBounds(String clip) {
        return delegate.getClipBounds(clip);
    }
}
