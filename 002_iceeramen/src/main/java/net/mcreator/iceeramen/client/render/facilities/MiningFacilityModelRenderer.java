/*
 * Draws facility meshes both placed in the world and as items. Each entry point gets its mesh from
 * a per-resource cache, pushes the matrix stack, transforms, lets the mesh draw its cutout and
 * translucent passes through renderType, and pops. The cache is emptied when the game's resource
 * manager instance changes or when invalidateCache is called. The cache and the remembered manager
 * are static state guarded by the class lock.
 */
package net.mcreator.iceeramen.client.render.facilities;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityContent;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityResource;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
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
public final class MiningFacilityModelRenderer {
	private static final Map<MiningFacilityResource, MiningFacilityMesh> MESH_CACHE
			= new EnumMap<>(MiningFacilityResource.class);

	/**
	 * Compared by identity; a different instance means meshes may have been loaded from stale
	 * resources.
	 */
	private static IResourceManager cachedResourceManager;

	private MiningFacilityModelRenderer() {}

	public static void renderPlaced(
			MiningFacilityTileEntity tile,
			MatrixStack matrices,
			IRenderTypeBuffer buffers,
			int packedLight,
			int packedOverlay
	) {
		// A missing tile or resource draws nothing and leaves the stack untouched.
		if (tile == null || tile.getResource() == null) {
			return;
		}

		MiningFacilityMesh mesh = mesh(tile.getResource());
		// Transforms apply to vertices in reverse order. The mesh is shifted so that its lowest
		// point sits at y 0, scaled by 1.4, turned by facingRotation, and moved to the block's
		// bottom centre. For example, with minY -2 the mesh is raised by 2 before scaling.
		matrices.func_227860_a_();
		matrices.func_227861_a_(0.5D, 0.0D, 0.5D);
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(facingRotation(tile.getFacing())));
		float placedScale = 1.40F;
		matrices.func_227862_a_(placedScale, placedScale, placedScale);
		matrices.func_227861_a_(-0.5D, -mesh.minimumY(), -0.5D);
		mesh.render(matrices, buffers, packedLight, packedOverlay);
		matrices.func_227865_b_();
	}

	public static void renderItem(
			ItemStack stack,
			ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices,
			IRenderTypeBuffer buffers,
			int packedLight,
			int packedOverlay
	) {
		// Empty stacks and items other than the placement item draw nothing.
		if (stack == null || stack.func_190926_b()
				|| !(stack.func_77973_b() instanceof MiningFacilityContent.MiningFacilityPlacementItem)) {
			return;
		}

		MiningFacilityResource resource
				= ((MiningFacilityContent.MiningFacilityPlacementItem) stack.func_77973_b()).resource();
		MiningFacilityMesh mesh = mesh(resource);
		// The 0.001 floor avoids dividing by zero for a mesh with no extent. For example, a span
		// of 8 in the GUI gives a scale of 0.92/8 = 0.115, and any other view gives 0.72/8 = 0.09.
		float span = Math.max(0.001F, mesh.maximumSpan());
		float requestedSize = transformType == ItemCameraTransforms.TransformType.GUI ? 0.92F : 0.72F;
		float scale = requestedSize / span;

		matrices.func_227860_a_();
		// In reverse order, the mesh centre is moved to the origin, scaled, rotated for the view,
		// then placed at the centre of the item space.
		matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
		applyItemRotation(transformType, matrices);
		matrices.func_227862_a_(scale, scale, scale);
		matrices.func_227861_a_(-mesh.centerX(), -mesh.centerY(), -mesh.centerZ());
		mesh.render(matrices, buffers, packedLight, packedOverlay);
		matrices.func_227865_b_();
	}

	/**
	 * Shares the lock with mesh(), so a clear cannot interleave with a lookup. The next draw
	 * reloads every mesh.
	 */
	public static synchronized void invalidateCache() {
		MESH_CACHE.clear();
		cachedResourceManager = null;
	}

	static RenderType cutout(ResourceLocation texture) {
		return RenderType.func_228640_c_(texture);
	}

	static RenderType translucent(ResourceLocation texture) {
		return RenderType.func_228644_e_(texture);
	}

	/**
	 * Any layer other than TRANSLUCENT, including null, uses the cutout type.
	 */
	static RenderType renderType(
			ResourceLocation texture,
			MiningFacilityMaterialLayer layer
	) {
		return layer == MiningFacilityMaterialLayer.TRANSLUCENT
				? translucent(texture)
				: cutout(texture);
	}

	/**
	 * Failing loads throw before put runs, so nothing is cached for that resource and the next
	 * call retries.
	 */
	private static synchronized MiningFacilityMesh mesh(MiningFacilityResource resource) {
		IResourceManager manager = Minecraft.func_71410_x().func_195551_G();
		if (manager != cachedResourceManager) {
			MESH_CACHE.clear();
			cachedResourceManager = manager;
		}
		MiningFacilityMesh mesh = MESH_CACHE.get(resource);
		if (mesh == null) {
			mesh = MiningFacilityMesh.load(manager, resource);
			MESH_CACHE.put(resource, mesh);
		}
		return mesh;
	}

	/**
	 * NORTH, UP, DOWN and null all give 0. EAST gives -90, SOUTH 180 and WEST 90.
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

	private static void applyItemRotation(
			ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices
	) {
		// The GUI view gets a fixed tilt and turn and skips the hand rotations below.
		if (transformType == ItemCameraTransforms.TransformType.GUI) {
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(25.0F));
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(215.0F));
			return;
		}
		// Left-hand views turn the opposite way to all other views, mirroring the item. Every
		// non-GUI view then gets the same 18-degree tilt.
		if (transformType == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
				|| transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND) {
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(135.0F));
		} else {
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-135.0F));
		}
		matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(18.0F));
	}
}
