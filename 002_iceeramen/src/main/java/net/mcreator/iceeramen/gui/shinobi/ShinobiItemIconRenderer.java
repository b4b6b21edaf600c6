/*
 * Draws an icon named by a path string, either as a raw texture or as a registered item, at
 * design-space coordinates. Paths containing textures/ take the texture route: it finds or
 * computes cached metadata for the texture, draws a contrast plate behind dark icons, binds the
 * texture and draws one quad. Other non-blank paths resolve to a registry item, defaulting to the
 * iceeramen namespace, which is drawn through the item renderer after mapping through
 * ShinobiFixedGuiTransform. Both routes finish by resetting a fixed set of render states, and
 * failures surface as unchecked exceptions.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.registries.ForgeRegistries;

public final class ShinobiItemIconRenderer {
    /**
     * Metadata is computed once per texture location on first use; nothing here removes entries,
     * so later changes to a texture's pixels are not measured again.
     */
    private static final Map<ResourceLocation, TextureInfo> TEXTURE_INFO_CACHE = new ConcurrentHashMap<>();

    private ShinobiItemIconRenderer() {
    }

    /**
     * Returns false only for a null or blank path; a path that is present but cannot be resolved
     * or loaded throws instead.
     */
    public static boolean renderIconPath(MatrixStack ms, ShinobiFixedGuiTransform transform,
            String path, int x, int y, int size) {
        if (isTexturePath(path)) {
            renderTexturePath(ms, transform, path, x, y, size);
            return true;
        }
        return renderItemPath(transform, path, x, y, size);
    }

    public static void renderRequiredIconPath(MatrixStack ms, ShinobiFixedGuiTransform transform,
            String path, int x, int y, int size, String source) {
        if (!renderIconPath(ms, transform, path, x, y, size)) {
            throw new IllegalStateException(source + " requires a non-empty icon path.");
        }
    }

    public static boolean renderItemPath(ShinobiFixedGuiTransform transform, String itemPath,
            int x, int y, int size) {
        if (itemPath == null || itemPath.trim().isEmpty()) {
            return false;
        }
        Item item = getItem(itemPath);
        renderItem(transform, new ItemStack(item), x, y, size);
        return true;
    }

    /**
     * Unlike textures, item icons are positioned by mapping x, y and size through transform and
     * drawing with RenderSystem's global matrix rather than a MatrixStack.
     */
    public static void renderItem(ShinobiFixedGuiTransform transform, ItemStack stack, int x, int y,
            int size) {
        if (transform == null) {
            throw new IllegalArgumentException("Cannot render item icon without a fixed GUI transform.");
        }
        if (stack == null || stack.func_190926_b()) {
            throw new IllegalArgumentException("Cannot render empty item icon stack.");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("Cannot render item icon with non-positive size " + size + ".");
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null) {
            throw new IllegalStateException("Cannot render item icon " + stack.func_77973_b().getRegistryName()
                    + " without a Minecraft client.");
        }
        if (minecraft.func_175599_af() == null) {
            throw new IllegalStateException("Cannot render item icon " + stack.func_77973_b().getRegistryName()
                    + " without an item renderer.");
        }
        int guiX = transform.guiX(x);
        int guiY = transform.guiY(y);
        int guiSize = transform.guiSize(size);
        // The push/pop pair confines the translate and scale to this one item, so later drawing
        // keeps the caller's matrix.
        RenderSystem.pushMatrix();
        RenderSystem.translatef(guiX, guiY, 0.0F);
        // The scale treats the drawn item as 16 GUI units square; e.g. design size 32 at 0.9375
        // GUI units per design unit rounds to 30 and scales by 1.875.
        float scale = (float) guiSize / 16.0F;
        RenderSystem.scalef(scale, scale, 1.0F);
        minecraft.func_175599_af().func_180450_b(stack, 0, 0);
        RenderSystem.popMatrix();
        restoreUiState();
    }

    /**
     * Accepts ids with or without a namespace: sword resolves to iceeramen:sword, while
     * minecraft:stick is used as given.
     */
    public static Item getItem(String itemPath) {
        if (itemPath == null || itemPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Icon item path is empty.");
        }
        String normalized = itemPath.trim();
        ResourceLocation id = normalized.indexOf(':') >= 0
                ? new ResourceLocation(normalized)
                : new ResourceLocation("iceeramen", normalized);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // A lookup that yields null or Items.field_190931_a counts as missing and throws, so
        // callers never receive that value.
        if (item == null || item == Items.field_190931_a) {
            throw new IllegalStateException("Missing IceeRamen icon item " + id + ".");
        }
        return item;
    }

    private static void renderTexturePath(MatrixStack ms, ShinobiFixedGuiTransform transform,
            String texturePath, int x, int y, int size) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null) {
            throw new IllegalStateException("Cannot render icon texture " + texturePath + " without a Minecraft client.");
        }
        if (ms == null) {
            throw new IllegalArgumentException("Cannot render icon texture " + texturePath + " without a matrix stack.");
        }
        if (transform == null) {
            throw new IllegalArgumentException("Cannot render icon texture " + texturePath
                    + " without a fixed GUI transform.");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("Cannot render icon texture " + texturePath
                    + " with non-positive size " + size + ".");
        }
        // x, y and size reach the quad unchanged, in whatever space ms currently maps; transform
        // only has to be non-null on this route.
        ResourceLocation texture = textureLocation(texturePath);
        TextureInfo textureInfo = requireTextureInfo(minecraft, texture);
        int iconSize = size;
        // The plate is drawn before the texture so it sits underneath.
        if (textureInfo.needsContrastPlate) {
            drawContrastPlate(ms, x, y, iconSize);
        }
        // restoreUiState runs after the plate, after the bind and after the quad. Blend, alpha,
        // depth, cull and colour are therefore the same fixed values whether or not a plate was
        // drawn, and stay that way for the caller.
        restoreUiState();
        minecraft.func_110434_K().func_110577_a(texture);
        restoreUiState();
        drawFullTexture(ms, x, y, iconSize, iconSize, textureInfo);
        restoreUiState();
    }

    private static ResourceLocation textureLocation(String texturePath) {
        if (texturePath == null || texturePath.trim().isEmpty()) {
            throw new IllegalArgumentException("Icon texture path is empty.");
        }
        String normalized = texturePath.trim();
        return normalized.indexOf(':') >= 0
                ? new ResourceLocation(normalized)
                : new ResourceLocation("iceeramen", normalized);
    }

    /**
     * Matches textures/gui/a.png and iceeramen:textures/a.png but not iceeramen:ramen, which goes
     * to the item route; surrounding whitespace is ignored.
     */
    private static boolean isTexturePath(String path) {
        if (path == null) {
            return false;
        }
        String normalized = path.trim();
        return normalized.startsWith("textures/") || normalized.contains(":textures/");
    }

    /**
     * On a cache miss the image is opened, measured and stored, and try-with-resources closes both
     * the resource and the image even when measuring throws. An exception from TextureInfo.from is
     * not cached, so the next call reads the image again.
     */
    private static TextureInfo requireTextureInfo(Minecraft minecraft, ResourceLocation texture) {
        TextureInfo cached = TEXTURE_INFO_CACHE.get(texture);
        if (cached != null) {
            return cached;
        }
        try (IResource resource = minecraft.func_195551_G().func_199002_a(texture);
                NativeImage image = NativeImage.func_195713_a(resource.func_199027_b())) {
            TextureInfo loaded = TextureInfo.from(image, texture);
            TEXTURE_INFO_CACHE.put(texture, loaded);
            return loaded;
        } catch (IOException ioException) {
            throw new IllegalStateException("Missing IceeRamen icon texture " + texture + ".", ioException);
        }
    }

    private static void drawContrastPlate(MatrixStack ms, int x, int y, int size) {
        // Padding grows with the icon but is at least 2: size 16 gives 16/12 = 1, raised to 2,
        // while size 48 gives 4, so the plate box starts 4 units up and left and spans 56.
        int pad = Math.max(2, size / 12);
        int left = x - pad;
        int top = y - pad;
        ShinobiUi.drawSlot(ms, left, top, size + pad * 2, 0xFF38B6FF, false);
    }

    /**
     * Stretches the whole texture (UV 0 to 1) over width × height whatever its pixel size, with
     * white, fully opaque vertex colour so texels are drawn unmodified.
     */
    private static void drawFullTexture(MatrixStack ms, int x, int y, int width, int height,
            TextureInfo textureInfo) {
        if (textureInfo == null) {
            throw new IllegalArgumentException("Cannot render an icon texture without validated texture metadata.");
        }
        Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, DefaultVertexFormats.field_227851_o_);
        // Vertices go bottom-left, bottom-right, top-right, top-left, each paired with the
        // matching texture corner.
        buffer.func_227888_a_(matrix, x, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
                .func_225583_a_(0.0F, 1.0F).func_181675_d();
        buffer.func_227888_a_(matrix, x + width, y + height, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
                .func_225583_a_(1.0F, 1.0F).func_181675_d();
        buffer.func_227888_a_(matrix, x + width, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
                .func_225583_a_(1.0F, 0.0F).func_181675_d();
        buffer.func_227888_a_(matrix, x, y, 0.0F).func_227885_a_(1.0F, 1.0F, 1.0F, 1.0F)
                .func_225583_a_(0.0F, 0.0F).func_181675_d();
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Sets fixed values rather than saving and restoring the previous state, so any different
     * state the caller had set is overwritten.
     */
    private static void restoreUiState() {
        RenderSystem.enableTexture();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableAlphaTest();
        RenderSystem.defaultAlphaFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static final class TextureInfo {
        private final int width;
        private final int height;
        private final boolean needsContrastPlate;

        private TextureInfo(int width, int height, boolean needsContrastPlate) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.needsContrastPlate = needsContrastPlate;
        }

        // Mostly dark icons get a lighter plate behind them so they stay readable.
        private static TextureInfo from(NativeImage image, ResourceLocation texture) {
            int width = image.func_195702_a();
            int height = image.func_195714_b();
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Icon texture " + texture + " has invalid dimensions "
                        + width + "x" + height + ".");
            }
            int totalPixels = width * height;
            int visiblePixels = 0;
            int darkPixels = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = image.func_195709_a(x, y);
                    int alpha = NativeImage.func_227786_a_(pixel);
                    // Pixels with alpha 24 or less count as transparent and are left out of both
                    // counts.
                    if (alpha <= 24) {
                        continue;
                    }
                    visiblePixels++;
                    int red = NativeImage.func_227791_b_(pixel);
                    int green = NativeImage.func_227793_c_(pixel);
                    int blue = NativeImage.func_227795_d_(pixel);
                    // Integer form of the usual 0.299/0.587/0.114 luma weights, ranging 0 to 255;
                    // pure red (255,0,0) scores 76 and is not dark, while pure blue scores 29 and
                    // is.
                    int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
                    if (luminance < 72) {
                        darkPixels++;
                    }
                }
            }
            // A fully transparent texture throws here, which also keeps the darkCoverage division
            // below from dividing by zero.
            if (visiblePixels <= 0) {
                throw new IllegalStateException("Icon texture " + texture + " contains no visible pixels.");
            }
            double visibleCoverage = totalPixels <= 0 ? 0.0D : (double) visiblePixels / (double) totalPixels;
            double darkCoverage = visiblePixels <= 0 ? 0.0D : (double) darkPixels / (double) visiblePixels;
            // Two cases get a plate. Sparse: on a 16×16 icon, 150 visible pixels (58.6%) with 60
            // dark (40%) qualify. Dense: 230 visible (89.8%) with 200 dark (87%) qualify. A fully
            // opaque icon (100%, not below 95%) never gets a plate, however dark it is.
            boolean sparseDarkIcon = visibleCoverage < 0.72D && darkCoverage > 0.35D;
            boolean denseDarkIcon = visibleCoverage < 0.95D && darkCoverage > 0.80D;
            boolean needsContrastPlate = sparseDarkIcon || denseDarkIcon;
            return new TextureInfo(width, height, needsContrastPlate);
        }
    }
}
