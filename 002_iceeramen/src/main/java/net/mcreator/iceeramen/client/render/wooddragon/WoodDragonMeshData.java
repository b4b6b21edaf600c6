/*
 * Supplies the wood dragon mesh as a thin wrapper over KirinMeshData, loaded through a resource
 * manager or from a fixed assets path. Instances are cached per resource manager in a weak map, so
 * an entry can vanish once its manager is collected. invalidate drops an entry so the next get
 * reloads it. The bundled copy is built at most once. Every query and draw forwards to the wrapped
 * data.
 */
package net.mcreator.iceeramen.client.render.wooddragon;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.kirin.KirinMeshData;
import net.mcreator.iceeramen.client.render.kirin.KirinRigSampler;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;

public final class WoodDragonMeshData {
    public static final ResourceLocation RESOURCE =
            new ResourceLocation("iceeramen", "models/entity/wood_dragon_mesh.json");

    private static final String BUNDLED_PATH =
            "assets/iceeramen/models/entity/wood_dragon_mesh.json";
    /**
     * synchronizedMap makes each single get, put and remove atomic. Weak keys do not keep a
     * resource manager alive.
     */
    private static final Map<IResourceManager, WoodDragonMeshData> RESOURCE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Volatile so the unlocked read in getBundled sees a fully built instance stored by another
     * thread.
     */
    private static volatile WoodDragonMeshData bundled;

    private final KirinMeshData delegate;

    private WoodDragonMeshData(KirinMeshData delegate) {
        this.delegate = delegate;
    }

    public static WoodDragonMeshData get(IResourceManager resources) {
        // A null manager fails fast here, because a null key would never be reclaimed by the weak
        // map.
        if (resources == null) {
            throw new IllegalArgumentException("Wood Dragon mesh requires a resource manager.");
        }
        WoodDragonMeshData cached = RESOURCE_CACHE.get(resources);
        if (cached != null) return cached;
        WoodDragonMeshData loaded = new WoodDragonMeshData(
                KirinMeshData.loadResource(resources, RESOURCE));
        RESOURCE_CACHE.put(resources, loaded);
        return loaded;
    }

    public static WoodDragonMeshData getBundled() {
        WoodDragonMeshData cached = bundled;
        if (cached != null) return cached;
        synchronized (WoodDragonMeshData.class) {
            // Re-reading under the lock stops two threads that both missed the fast path from
            // loading the bundled mesh twice.
            cached = bundled;
            if (cached == null) {
                cached = new WoodDragonMeshData(
                        KirinMeshData.loadBundledResource(BUNDLED_PATH));
                bundled = cached;
            }
        }
        return cached;
    }

    public static void invalidate(IResourceManager resources) {
        if (resources != null) RESOURCE_CACHE.remove(resources);
    }

    public ResourceLocation getBodyTexture() { return delegate.getBodyTexture(); }
    public ResourceLocation getEyeTexture() { return delegate.getVfxTexture(); }
    public int getNodeCount() { return delegate.getNodeCount(); }
    public int getMeshCount() { return delegate.getMeshCount(); }
    /**
     * Counts only the meshes the delegate groups under "body".
     */
    public int getBodyMeshCount() { return delegate.getMeshCount("body"); }
    public Vector3d getBindMin() { return delegate.getBindMin(); }
    public Vector3d getBindMax() { return delegate.getBindMax(); }
    public void renderBody(KirinRigSampler.Pose pose, MatrixStack stack, IVertexBuilder vertices,
                           int packedLight, int overlay, float alpha) {
        delegate.renderBody(pose, stack, vertices, packedLight, overlay, alpha);
    }

    public void renderEyes(KirinRigSampler.Pose pose, MatrixStack stack, IVertexBuilder vertices,
                           float alpha) {
        // Eyes reuse the body draw but pass the fixed packed light 0xF000F0 and overlay
        // field_229196_a_ instead of caller values, so their light does not follow the caller's.
        delegate.renderBody(pose, stack, vertices, 0xF000F0,
                OverlayTexture.field_229196_a_, alpha);
    }
}
