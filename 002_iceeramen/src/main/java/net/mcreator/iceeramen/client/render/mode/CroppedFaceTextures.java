/*
 * Makes textures that hold only a UV rectangle of a source texture, registered under a
 * "face_crop/" path in the source's namespace. get maps each source to its cropped location once,
 * and registers a CroppedTexture with the TextureManager only while none is registered there. When
 * the texture loads, it reads the source image, checks the pixel bounds from cropBounds, and
 * uploads just that region, right away on the render thread or otherwise through a recorded render
 * call. Because registration happens only once per location, later calls for the same source with
 * different UVs get the texture cropped with the first UVs.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.texture.Texture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public final class CroppedFaceTextures {
    /**
     * Source location to cropped location, filled lazily by get and never cleared.
     */
    private static final Map<ResourceLocation, ResourceLocation> LOCATIONS = new HashMap<ResourceLocation, ResourceLocation>();

    private CroppedFaceTextures() {
    }

    static ResourceLocation get(ResourceLocation source, float minU, float minV, float maxU, float maxV) {
        ResourceLocation cropped = LOCATIONS.get(source);
        if (cropped == null) {
            // Example: "ns:textures/face.png" maps to "ns:face_crop/textures/face.png".
            cropped = new ResourceLocation(source.func_110624_b(), "face_crop/" + source.func_110623_a());
            LOCATIONS.put(source, cropped);
        }
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        if (textures.func_229267_b_(cropped) == null) {
            textures.func_229263_a_(cropped, new CroppedTexture(source, minU, minV, maxU, maxV));
        }
        return cropped;
    }

    /**
     * UVs scale by the image size and are rounded, e.g. a 64x64 image with UVs 0.125..0.25 gives
     * {8, 8, 16, 16}.
     */
    static int[] cropBounds(int width, int height, float minU, float minV, float maxU, float maxV) {
        int x0 = Math.round(minU * (float)width);
        int y0 = Math.round(minV * (float)height);
        int x1 = Math.round(maxU * (float)width);
        int y1 = Math.round(maxV * (float)height);
        return new int[]{x0, y0, x1, y1};
    }

    private static final class CroppedTexture
    extends Texture {
        private final ResourceLocation source;
        private final float minU;
        private final float minV;
        private final float maxU;
        private final float maxV;

        private CroppedTexture(ResourceLocation source, float minU, float minV, float maxU, float maxV) {
            this.source = source;
            this.minU = minU;
            this.minV = minV;
            this.maxU = maxU;
            this.maxV = maxV;
        }

        public void func_195413_a(IResourceManager manager) throws IOException {
            NativeImage image;
            IResource resource = manager.func_199002_a(this.source);
            // The resource is closed whether or not decoding succeeds, while the decoded image
            // stays open for the upload.
            try {
                image = NativeImage.func_195713_a(resource.func_199027_b());
            }
            finally {
                if (resource != null) {
                    resource.close();
                }
            }
            int[] bounds = CroppedFaceTextures.cropBounds(image.func_195702_a(), image.func_195714_b(), this.minU, this.minV, this.maxU, this.maxV);
            // An empty or inverted rectangle, or one ending past the image edge, is rejected, and
            // the image is closed before the IOException.
            if (bounds[2] <= bounds[0] || bounds[3] <= bounds[1] || bounds[2] > image.func_195702_a() || bounds[3] > image.func_195714_b()) {
                image.close();
                throw new IOException("Face crop of " + String.valueOf(this.source) + " is outside its " + image.func_195702_a() + "x" + image.func_195714_b() + " image");
            }
            // GPU upload must run on the render thread, so otherwise it is queued with the image
            // and bounds captured.
            if (RenderSystem.isOnRenderThreadOrInit()) {
                this.upload(image, bounds);
            } else {
                RenderSystem.recordRenderCall(() -> this.upload(image, bounds));
            }
        }

        private void upload(NativeImage image, int[] bounds) {
            int width = bounds[2] - bounds[0];
            int height = bounds[3] - bounds[1];
            // Allocates this texture's storage at the crop's size instead of the full source size.
            TextureUtil.func_225681_a_(this.func_110552_b(), 0, width, height);
            // Copies the rectangle starting at (bounds[0], bounds[1]) into the texture's origin.
            image.func_227789_a_(0, 0, 0, bounds[0], bounds[1], width, height, false, true, false, true);
        }
    }
}
