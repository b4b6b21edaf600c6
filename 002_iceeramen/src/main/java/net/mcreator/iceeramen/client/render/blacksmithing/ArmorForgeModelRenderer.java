/*
 * Draws the armor forge mesh either as a placed block or as an item, sharing one mesh loaded
 * lazily from the current resource manager. Each path pushes the matrix stack, positions and
 * scales the mesh, renders it with the current animation frame, then pops.
 */
package net.mcreator.iceeramen.client.render.blacksmithing;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeContent;
import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.item.ItemStack;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeModelRenderer {
	/**
	 * These fields are guarded by the class lock. The mesh is reloaded when the client's resource
	 * manager instance differs from the cached one, or after invalidateCache.
	 */
	private static ArmorForgeMesh cachedMesh;
	private static IResourceManager cachedResourceManager;

	private ArmorForgeModelRenderer() {
	}

	public static void renderPlaced(ArmorForgeTileEntity tile, MatrixStack matrices,
			IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		if (tile == null)
			return;
		ArmorForgeMesh mesh = mesh();
		matrices.func_227860_a_();
		matrices.func_227861_a_(0.5D, 0.0D, 0.5D);
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(facingRotation(tile.getFacing())));
		float scale = 2.0F;
		// Translations after this scale use doubled units, so -0.25 and -0.75 move the model by
		// 0.5 and 1.5 blocks.
		matrices.func_227862_a_(scale, scale, scale);
		// Rest the model's lowest point on the block floor.
		matrices.func_227861_a_(-0.25D, -mesh.minimumY(), -0.75D);
		mesh.render(matrices, buffers, packedLight, packedOverlay, currentAnimationFrame());
		matrices.func_227865_b_();
	}

	public static void renderItem(ItemStack stack, ItemCameraTransforms.TransformType type,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		if (stack == null || stack.func_190926_b()
				|| stack.func_77973_b() != ArmorForgeContent.ARMOR_FORGE_ITEM)
			return;
		ArmorForgeMesh mesh = mesh();
		// Example: a mesh whose largest span is 0.5 gets scale 0.92 / 0.5 = 1.84 in the GUI. The
		// 0.001 floor avoids dividing by zero when every vertex is the same point.
		float requestedSize = type == ItemCameraTransforms.TransformType.GUI ? 0.92F : 0.72F;
		float scale = requestedSize / Math.max(0.001F, mesh.maximumSpan());
		matrices.func_227860_a_();
		matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
		applyItemRotation(type, matrices);
		matrices.func_227862_a_(scale, scale, scale);
		// This translation comes last, so the mesh's box center lands on the point set by the
		// first translation.
		matrices.func_227861_a_(-mesh.centerX(), -mesh.centerY(), -mesh.centerZ());
		mesh.render(matrices, buffers, packedLight, packedOverlay, currentAnimationFrame());
		matrices.func_227865_b_();
	}

	static RenderType renderType(ResourceLocation texture) {
		return RenderType.func_228640_c_(texture);
	}

	public static synchronized void invalidateCache() {
		cachedMesh = null;
		cachedResourceManager = null;
	}

	private static synchronized ArmorForgeMesh mesh() {
		IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
		if (resources != cachedResourceManager || cachedMesh == null) {
			cachedResourceManager = resources;
			cachedMesh = ArmorForgeMesh.load(resources);
		}
		return cachedMesh;
	}

	private static int currentAnimationFrame() {
		// Without a world, milliseconds divided by 50 give a count that advances 20 times a
		// second. Example: tick 13 gives 13 / 4 = 3, which is frame 3, and tick 17 gives frame 0.
		long ticks = Minecraft.func_71410_x().field_71441_e == null
			? System.currentTimeMillis() / 50L
			: Minecraft.func_71410_x().field_71441_e.func_82737_E();
		// Animate the four-frame lava texture with four ticks per frame.
		return (int) ((ticks / 4L) % 4L);
	}

	/**
	 * NORTH, UP, DOWN and null all keep the default orientation.
	 */
	private static float facingRotation(Direction direction) {
		if (direction == null)
			return 0.0F;
		switch (direction) {
			case EAST:
				return -90.0F;
			case SOUTH:
				return 180.0F;
			case WEST:
				return 90.0F;
			default:
				return 0.0F;
		}
	}

	/**
	 * GUI gets a fixed tilt and turn. The two left-hand views turn +122 degrees, and every other
	 * transform type, including right hand and ground, turns -122 degrees; both then tilt 20
	 * degrees.
	 */
	private static void applyItemRotation(ItemCameraTransforms.TransformType type, MatrixStack matrices) {
		if (type == ItemCameraTransforms.TransformType.GUI) {
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(12.0F));
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(158.0F));
		} else if (type == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
				|| type == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND) {
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(122.0F));
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(20.0F));
		} else {
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-122.0F));
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(20.0F));
		}
	}
}
