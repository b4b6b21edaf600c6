/*
 * Draws the pasture scene for placed blocks and for items, using PastureMesh instances cached per
 * prop. A placed block is turned about its center to its facing, then the north-facing scene is
 * drawn part by part at each part's offset and yaw. Items show either the full scene fitted into
 * the view or, in a hand, only the large coop mesh. The static mesh cache is guarded by the class
 * lock and is cleared when the client's resource manager object changes or invalidateCache runs.
 */
package net.mcreator.iceeramen.client.render.pasture;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.pasture.PastureSceneGeometry;
import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.item.ItemStack;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureModelRenderer {
	private static final Map<PastureSceneGeometry.Prop, PastureMesh> MESH_CACHE = new EnumMap<>(PastureSceneGeometry.Prop.class);
	/**
	 * The manager the cached meshes came from. Null forces the next lookup to clear the cache and
	 * reload.
	 */
	private static IResourceManager cachedResourceManager;

	private PastureModelRenderer() {
	}

	public static void renderPlaced(PastureTileEntity tile, MatrixStack matrices,
			IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// Tiles that are not yet initialized, or are quarantined, draw nothing.
		if (tile == null || !tile.isInitialized() || tile.isQuarantined())
			return;
		renderPlaced(tile.getFacing(), matrices, buffers, packedLight, packedOverlay);
	}

	public static void renderPlaced(Direction facing, MatrixStack matrices,
			IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// Null facings, or facings that fail the axis check, draw nothing. The transforms below
		// sit between a matching push and pop, so the caller's matrix is restored afterward.
		if (facing == null || !facing.func_176740_k().func_176722_c())
			return;
		matrices.func_227860_a_();
		// Moving to the block center, rotating and moving back turns the scene about the vertical
		// line through the block's center rather than its corner; EAST, for example, uses -90
		// degrees.
		matrices.func_227861_a_(0.5D, 0.0D, 0.5D);
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(facingRotation(facing)));
		matrices.func_227861_a_(-0.5D, 0.0D, -0.5D);
		renderNorthFacingScene(matrices, buffers, packedLight, packedOverlay);
		matrices.func_227865_b_();
	}

	public static void renderItem(ItemStack stack, ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		if (stack == null || stack.func_190926_b())
			return;
		// The four hand transforms show only the large coop; GUI, ground, fixed and other views
		// show the whole scene.
		if (usesCompactHeldRepresentation(transformType)) {
			renderHeldItem(transformType, matrices, buffers, packedLight, packedOverlay);
			return;
		}

		AxisAlignedBB bounds = PastureSceneGeometry.renderBounds(BlockPos.field_177992_a, Direction.NORTH);
		double centerX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double centerY = (bounds.field_72338_b + bounds.field_72337_e) * 0.5D;
		double centerZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		double span = Math.max(bounds.field_72336_d - bounds.field_72340_a,
				Math.max(bounds.field_72337_e - bounds.field_72338_b,
						bounds.field_72334_f - bounds.field_72339_c));
		double requested = transformType == ItemCameraTransforms.TransformType.GUI ? 0.92D : 0.72D;

		matrices.func_227860_a_();
		matrices.func_227861_a_(0.5D, 0.5D, 0.5D);
		applyItemRotation(transformType, matrices);
		// Scales the largest edge to the requested size, e.g. a span of 2.0 in the GUI gives 0.92
		// / 2.0 = 0.46. The 0.001 floor prevents division by zero.
		float scale = (float) (requested / Math.max(0.001D, span));
		matrices.func_227862_a_(scale, scale, scale);
		// Applied to vertices first: the bounds center moves to the origin, is scaled and rotated
		// there, then lands at the slot center (0.5, 0.5, 0.5).
		matrices.func_227861_a_(-centerX, -centerY, -centerZ);
		renderNorthFacingScene(matrices, buffers, packedLight, packedOverlay);
		matrices.func_227865_b_();
	}

	/**
	 * Shares the class lock with mesh(), so a clear cannot interleave with a lookup.
	 */
	public static synchronized void invalidateCache() {
		MESH_CACHE.clear();
		cachedResourceManager = null;
	}

	static RenderType renderType(ResourceLocation texture) {
		return RenderType.func_228638_b_(texture);
	}

	private static void renderHeldItem(ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// Fetched before anything is pushed, so a load failure leaves the matrix stack untouched.
		PastureMesh mesh = mesh(PastureSceneGeometry.Prop.LARGE_COOP);
		AxisAlignedBB bounds = PastureSceneGeometry.Prop.LARGE_COOP.getSourceBounds();
		double centerX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double centerY = (bounds.field_72338_b + bounds.field_72337_e) * 0.5D;
		double centerZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		double span = Math.max(bounds.field_72336_d - bounds.field_72340_a,
				Math.max(bounds.field_72337_e - bounds.field_72338_b,
						bounds.field_72334_f - bounds.field_72339_c));
		boolean firstPerson = isFirstPersonTransform(transformType);
		// First-person views get a smaller target size and a lower anchor than third-person ones.
		float requested = firstPerson ? 0.32F : 0.46F;
		matrices.func_227860_a_();
		matrices.func_227861_a_(0.5D, firstPerson ? 0.32D : 0.44D, 0.5D);
		applyItemRotation(transformType, matrices);
		float scale = (float) (requested / Math.max(0.001D, span));
		matrices.func_227862_a_(scale, scale, scale);
		matrices.func_227861_a_(-centerX, -centerY, -centerZ);
		// Applied to vertices before the centering step: it lifts the mesh so its lowest point
		// sits at y 0.
		matrices.func_227861_a_(0.0D, -mesh.minimumY(), 0.0D);
		mesh.render(matrices, buffers, packedLight, packedOverlay);
		matrices.func_227865_b_();
	}

	private static void renderNorthFacingScene(MatrixStack matrices, IRenderTypeBuffer buffers,
			int packedLight, int packedOverlay) {
		for (PastureSceneGeometry.Part part : PastureSceneGeometry.parts()) {
			PastureMesh mesh = mesh(part.getProp());
			matrices.func_227860_a_();
			matrices.func_227861_a_(part.getX(), part.getY(), part.getZ());
			if (part.getQuarterTurns() != 0)
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(part.getYawDegrees()));
			// Rest the mesh's lowest point on the part's anchor height.
			matrices.func_227861_a_(0.0D, -mesh.minimumY(), 0.0D);
			mesh.render(matrices, buffers, packedLight, packedOverlay);
			matrices.func_227865_b_();
		}
	}

	// Meshes are reloaded whenever the client's resource manager instance changes.
	private static synchronized PastureMesh mesh(PastureSceneGeometry.Prop prop) {
		// Compares managers by identity, not equals. A failed load stores nothing, so the next
		// call retries it.
		IResourceManager resources = Minecraft.func_71410_x().func_195551_G();
		if (resources != cachedResourceManager) {
			MESH_CACHE.clear();
			cachedResourceManager = resources;
		}
		PastureMesh mesh = MESH_CACHE.get(prop);
		if (mesh == null) {
			mesh = PastureMesh.load(resources, prop);
			MESH_CACHE.put(prop, mesh);
		}
		return mesh;
	}

	private static float facingRotation(Direction facing) {
		// Yaw in degrees; NORTH and any other value give 0, because the scene is built facing
		// north.
		switch (facing) {
			case EAST: return -90.0F;
			case SOUTH: return 180.0F;
			case WEST: return 90.0F;
			default: return 0.0F;
		}
	}

	static boolean usesCompactHeldRepresentation(ItemCameraTransforms.TransformType transformType) {
		return isFirstPersonTransform(transformType)
				|| transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
				|| transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND;
	}

	private static boolean isFirstPersonTransform(ItemCameraTransforms.TransformType transformType) {
		return transformType == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
				|| transformType == ItemCameraTransforms.TransformType.FIRST_PERSON_RIGHT_HAND;
	}

	private static void applyItemRotation(ItemCameraTransforms.TransformType transformType, MatrixStack matrices) {
		// GUI tilts 24 degrees about the X axis, then yaws 215 degrees. Other views yaw 135
		// degrees for left-hand transforms and -135 for all others, then tilt 18 degrees.
		if (transformType == ItemCameraTransforms.TransformType.GUI) {
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(24.0F));
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(215.0F));
		} else {
			boolean left = transformType == ItemCameraTransforms.TransformType.FIRST_PERSON_LEFT_HAND
					|| transformType == ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND;
			matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(left ? 135.0F : -135.0F));
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(18.0F));
		}
	}
}
