/*
 * Draws the jutsu forge mesh in two contexts: as a placed block, where it is rotated to the tile's
 * facing and lifted so its lowest point sits on the block floor, and as an item, where it is
 * scaled to fit a fixed size and centred. Both paths share one cached mesh and a four-frame
 * animation index taken from the game clock. Each path wraps its transforms in a push/pop pair so
 * the caller's matrix stack is left unchanged.
 */
package net.mcreator.iceeramen.client.render.jutsuforge;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeContent;
import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms.TransformType;
import net.minecraft.item.ItemStack;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeModelRenderer {
    /**
     * The loaded mesh and the resource manager it came from; together they let mesh() spot a
     * resource reload by identity and rebuild.
     */
    private static JutsuForgeMesh cachedMesh;
    private static IResourceManager cachedResourceManager;

    private JutsuForgeModelRenderer() {
    }

    /**
     * Placed-block path: moves the origin to the horizontal centre of the block, turns around the
     * vertical axis by the facing angle, then lifts the mesh. A null tile draws nothing.
     */
    public static void renderPlaced(JutsuForgeTileEntity tile, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
        if (tile == null) {
            return;
        }
        JutsuForgeMesh mesh = mesh();
        matrices.func_227860_a_();
        matrices.func_227861_a_(0.5D, 0.0D, 0.5D);
        matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(facingRotation(tile.getFacing())));
        float scale = 1.0F;
        matrices.func_227862_a_(scale, scale, scale);
        // Subtracting the mesh's lowest Y puts its bottom at the block floor; for example, a
        // minimum of -0.25 becomes a 0.25 upward shift.
        matrices.func_227861_a_(0.0D, -mesh.minimumY(), 0.0D);
        mesh.render(matrices, buffers, packedLight, packedOverlay, currentAnimationFrame());
        matrices.func_227865_b_();
    }

    public static void renderItem(ItemStack stack, TransformType transformType, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
        // Only non-empty stacks of the forge item are drawn; any other stack returns before
        // touching the matrix stack.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b() != JutsuForgeContent.JUTSU_FORGE_ITEM) {
            return;
        }
        JutsuForgeMesh mesh = mesh();
        float requestedSize = transformType == TransformType.GUI ? 0.92F : 0.72F;
        // Fits the largest mesh dimension to the target size, e.g. GUI 0.92 over a span of 2.0
        // gives 0.46; the 0.001 floor prevents division by zero for a flat or empty mesh.
        float scale = requestedSize / Math.max(0.001F, mesh.maximumSpan());
        matrices.func_227860_a_();
        matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
        applyItemRotation(transformType, matrices);
        matrices.func_227862_a_(scale, scale, scale);
        // Applied after scaling, so the mesh centre lands on the item origin set up by the first
        // translate.
        matrices.func_227861_a_(-mesh.centerX(), -mesh.centerY(), -mesh.centerZ());
        mesh.render(matrices, buffers, packedLight, packedOverlay, currentAnimationFrame());
        matrices.func_227865_b_();
    }

    static RenderType renderType(ResourceLocation texture) {
        return RenderType.func_228640_c_(texture);
    }

    /**
     * Clears both fields so the next mesh() call reloads even if the resource manager is
     * unchanged.
     */
    public static synchronized void invalidateCache() {
        cachedMesh = null;
        cachedResourceManager = null;
    }

    private static synchronized JutsuForgeMesh mesh() {
        IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
        // Reloads when the resource manager instance differs from the cached one, or when the
        // cache was cleared.
        if (resources != cachedResourceManager || cachedMesh == null) {
            cachedResourceManager = resources;
            cachedMesh = JutsuForgeMesh.load(resources);
        }
        return cachedMesh;
    }

    private static int currentAnimationFrame() {
        long ticks = Minecraft.func_71410_x().field_71441_e == null
                ? System.currentTimeMillis() / 50L
                : Minecraft.func_71410_x().field_71441_e.func_82737_E();
        // Each frame lasts three ticks and the index cycles 0 to 3; tick 100 gives 100/3 = 33,
        // then 33 % 4 = 1. With no world loaded, wall-clock milliseconds divided by 50 stand in
        // for ticks.
        return (int) ((ticks / 3L) % 4L);
    }

    /**
     * Angle in degrees about the vertical axis; null and NORTH give no rotation.
     */
    private static float facingRotation(Direction facing) {
        if (facing == null) {
            return 0.0F;
        }
        switch (facing) {
            case EAST:
                return -90.0F;
            case SOUTH:
                return 180.0F;
            case WEST:
                return 90.0F;
            case NORTH:
            default:
                return 0.0F;
        }
    }

    private static void applyItemRotation(TransformType transformType, MatrixStack matrices) {
        if (transformType == TransformType.GUI) {
            matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(12.0F));
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(158.0F));
            return;
        }
        // Left-hand views use the mirrored angle so the mesh faces the same way in either hand.
        if (transformType == TransformType.FIRST_PERSON_LEFT_HAND || transformType == TransformType.THIRD_PERSON_LEFT_HAND) {
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(122.0F));
        } else {
            matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-122.0F));
        }
        matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(20.0F));
    }
}
