package net.mcreator.iceeramen.client.render.mode;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Declarative render policy for one Dojutsu Mode. */
@OnlyIn(Dist.CLIENT)
public final class ModeRenderSpec {
	private final Predicate<AbstractClientPlayerEntity> predicate;
	private final int priority;
	private final RenderKind renderKind;
	private final ResourceLocation texture;
	private final PlayerTextureRegion playerTextureRegion;
	private final FaceProjection faceProjection;
	private final Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier;
	private final ResourceLocation armorTexture;
	private final EquipmentSlotType armorSlot;
	private final String cloneSnapshotKey;

	/** UV rectangle plus camera-facing plane used to project a skin texture directly in 3D space. */
	public static final class FaceProjection {
		private static final float PLAYER_HEAD_FRONT_Z = -0.25F;
		private static final float DEFAULT_OUTWARD_OFFSET = 0.012_5F;
		private static final float EYE_DETAIL_OUTWARD_OFFSET = 0.015_625F;

		private final float minU;
		private final float minV;
		private final float maxU;
		private final float maxV;
		private final float outwardOffset;
		private final boolean followsEyeHeight;
		private final boolean gpuCrop;

		private FaceProjection(float minU, float minV, float maxU, float maxV, float outwardOffset,
				boolean followsEyeHeight) {
			this(minU, minV, maxU, maxV, outwardOffset, followsEyeHeight, false);
		}

		private FaceProjection(float minU, float minV, float maxU, float maxV, float outwardOffset,
				boolean followsEyeHeight, boolean gpuCrop) {
			// UVs must form a non-empty rectangle within 0..1. For example, pixels(64, 64, 8, 8,
			// 16, 16) gives 0.125, 0.125 to 0.25, 0.25. Pixel bounds outside the texture fail
			// here, not in the factories.
			if (minU < 0.0F || minV < 0.0F || maxU > 1.0F || maxV > 1.0F
					|| minU >= maxU || minV >= maxV) {
				throw new IllegalArgumentException(
						"Face projection UVs must be an ordered rectangle inside the texture");
			}

			// The offset must lie in (0, 0.03125]. The negated comparison also rejects NaN.
			if (!(outwardOffset > 0.0F) || outwardOffset > 0.03_125F) {
				throw new IllegalArgumentException(
						"Face projection offset must be outside the skin and no more than half a model pixel");
			}

			this.minU = minU;
			this.minV = minV;
			this.maxU = maxU;
			this.maxV = maxV;
			this.outwardOffset = outwardOffset;
			this.followsEyeHeight = followsEyeHeight;
			this.gpuCrop = gpuCrop;
		}

		/** Returns a copy of this projection flagged for GPU cropping. */
		public FaceProjection withGpuCrop() {
			// Returns a new instance with the same rectangle, offset and eye flag. This projection
			// is left unchanged.
			return new FaceProjection(this.minU, this.minV, this.maxU, this.maxV, this.outwardOffset,
					this.followsEyeHeight, true);
		}

		/** @return whether this projection is flagged for the crop path ({@code cropFaceTextures}). */
		public boolean isGpuCropEligible() {
			return gpuCrop;
		}

		/** @return whether the quad currently samples through the cropped texture. */
		public boolean usesGpuCrop() {
			// This depends on a runtime toggle, so it can change between frames. The sampled UVs
			// and getSampledTexture should be read in the same frame to stay consistent.
			return gpuCrop && ModeRenderOptimizations.cropFaceTextures();
		}

		// On the crop path the quad samples the whole precropped texture.
		public float getSampledMinU() { return usesGpuCrop() ? 0.0F : minU; }
		public float getSampledMinV() { return usesGpuCrop() ? 0.0F : minV; }
		public float getSampledMaxU() { return usesGpuCrop() ? 1.0F : maxU; }
		public float getSampledMaxV() { return usesGpuCrop() ? 1.0F : maxV; }

		public static FaceProjection pixels(int textureWidth, int textureHeight,
				int minX, int minY, int maxXExclusive, int maxYExclusive) {
			if (textureWidth <= 0 || textureHeight <= 0) {
				throw new IllegalArgumentException("Face projection texture size must be positive");
			}

			// The exclusive max pixel divided by the size lands exactly on the rectangle's far
			// edge.
			return new FaceProjection((float) minX / textureWidth, (float) minY / textureHeight,
					(float) maxXExclusive / textureWidth, (float) maxYExclusive / textureHeight,
					DEFAULT_OUTWARD_OFFSET, false);
		}

		public static FaceProjection eyePixels(int textureWidth, int textureHeight,
				int minX, int minY, int maxXExclusive, int maxYExclusive) {
			if (textureWidth <= 0 || textureHeight <= 0) {
				throw new IllegalArgumentException("Eye projection texture size must be positive");
			}

			return new FaceProjection((float) minX / textureWidth, (float) minY / textureHeight,
					(float) maxXExclusive / textureWidth, (float) maxYExclusive / textureHeight,
					EYE_DETAIL_OUTWARD_OFFSET, true);
		}

		public float getMinU() { return minU; }
		public float getMinV() { return minV; }
		public float getMaxU() { return maxU; }
		public float getMaxV() { return maxV; }
		public float getOutwardOffset() { return outwardOffset; }
		public boolean followsEyeHeight() { return followsEyeHeight; }
		/**
		 * The plane sits the offset in front of the head's front face. The default gives -0.2625
		 * and the eye offset gives -0.265625, so eye detail lies in front of a default-offset
		 * overlay.
		 */
		public float getFrontPlaneZ() { return PLAYER_HEAD_FRONT_Z - outwardOffset; }
	}

	public enum RenderKind {
		/** A texture is drawn on the vanilla player model. */
		PLAYER_TEXTURE,
		/** A dedicated armour model visual. */
		ARMOR_VISUAL
	}

	public enum PlayerTextureRegion {
		/** Replace the vanilla player skin with a full texture. */
		FULL_MODEL,
		/** Overlay only the head's front plane while preserving the local player's skin. */
		FACE_OVERLAY
	}

	private ModeRenderSpec(Predicate<AbstractClientPlayerEntity> predicate, int priority,
			RenderKind renderKind, ResourceLocation texture, PlayerTextureRegion playerTextureRegion,
			FaceProjection faceProjection,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier,
			ResourceLocation armorTexture, EquipmentSlotType armorSlot, String cloneSnapshotKey) {
		this.predicate = predicate;
		this.priority = priority;
		this.renderKind = renderKind;
		this.texture = texture;
		this.playerTextureRegion = playerTextureRegion;
		this.faceProjection = faceProjection;
		this.armorModelSupplier = armorModelSupplier;
		this.armorTexture = armorTexture;
		this.armorSlot = armorSlot;
		// A null snapshot key is stored as "", so getCloneSnapshotKey never returns null.
		this.cloneSnapshotKey = cloneSnapshotKey == null ? "" : cloneSnapshotKey;
	}

	public static ModeRenderSpec playerTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture) {
		return playerTexture(priority, predicate, texture, "");
	}

	public static ModeRenderSpec playerTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			String cloneSnapshotKey) {
		// Full-model specs carry no projection, so followsEyeHeight and hasCustomFaceProjection
		// are false for them.
		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FULL_MODEL, null, null, null, null,
				cloneSnapshotKey);
	}

	/** Renders the chosen texture only over the player's existing head front face. */
	public static ModeRenderSpec playerFaceTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture) {
		return playerFaceTexture(priority, predicate, texture, "");
	}

	/** Renders the chosen texture only over the player's existing head front face. */
	public static ModeRenderSpec playerFaceTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			String cloneSnapshotKey) {
		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FACE_OVERLAY, null, null, null, null,
				cloneSnapshotKey);
	}

	/** Projects one rectangle of a shared mode texture onto the player head, independent of UV seams. */
	public static ModeRenderSpec projectedPlayerFaceTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			FaceProjection faceProjection) {
		return projectedPlayerFaceTexture(priority, predicate, texture, faceProjection, "");
	}

	/** Projects one rectangle of a shared mode texture onto the player head, independent of UV seams. */
	public static ModeRenderSpec projectedPlayerFaceTexture(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			FaceProjection faceProjection, String cloneSnapshotKey) {
		// Without a projection this would be indistinguishable from playerFaceTexture.
		if (faceProjection == null) {
			throw new IllegalArgumentException("Projected face texture requires a UV projection");
		}

		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FACE_OVERLAY, faceProjection, null,
				null, null, cloneSnapshotKey);
	}

	public static ModeRenderSpec armorModel(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier,
			EquipmentSlotType armorSlot) {
		return armorModel(priority, predicate, texture, armorModelSupplier, armorSlot, "");
	}

	public static ModeRenderSpec armorModel(
			int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier,
			EquipmentSlotType armorSlot, String cloneSnapshotKey) {
		// Armour specs have no player texture or region, so every face-texture query returns false
		// for them.
		return new ModeRenderSpec(predicate, priority, RenderKind.ARMOR_VISUAL, null,
				null, null, armorModelSupplier, new ResourceLocation(texture), armorSlot,
				cloneSnapshotKey);
	}

	public boolean isActive(AbstractClientPlayerEntity player) {
		return this.predicate.test(player);
	}

	public int getPriority() {
		return this.priority;
	}

	public RenderKind getRenderKind() {
		return this.renderKind;
	}

	public ResourceLocation getTexture() {
		return this.texture;
	}

	public PlayerTextureRegion getPlayerTextureRegion() {
		return this.playerTextureRegion;
	}

	public boolean isPlayerFaceTexture() {
		return this.renderKind == RenderKind.PLAYER_TEXTURE
				&& this.playerTextureRegion == PlayerTextureRegion.FACE_OVERLAY;
	}

	public FaceProjection getFaceProjection() {
		return this.faceProjection;
	}

	/** @return whether this face texture follows the player's eye height. */
	public boolean followsEyeHeight() {
		// A face overlay without a projection follows eye height by default. Full-model and armour
		// specs never do.
		return isPlayerFaceTexture() && (this.faceProjection == null || this.faceProjection.followsEyeHeight());
	}

	/** @return whether this face overlay projects a custom UV rectangle. */
	public boolean hasCustomFaceProjection() {
		return isPlayerFaceTexture() && this.faceProjection != null;
	}

	/** Custom projections and the listed overlay files authored for vanilla player UVs keep one face quad. */
	public boolean usesVanillaFaceQuad() {
		// Any custom projection keeps one face quad regardless of its texture.
		if (hasCustomFaceProjection()) {
			return true;
		}

		// The texture is non-null here, because every face-overlay factory builds one. Only this
		// mod's namespace is matched.
		if (!isPlayerFaceTexture() || !"iceeramen".equals(this.texture.func_110624_b())) {
			return false;
		}

		switch (this.texture.func_110623_a()) {
			case "textures/entities/humankokushari.png":
			case "textures/entities/sasukemangekyo_1.png":
			case "textures/entities/itachimangekyo.png":
			case "textures/entities/emssasuke.png":
			case "textures/entities/tenseigan.png":
			case "textures/entities/rinnegan_player_eyes.png":
			case "textures/jutsu/kakashi/sharingan_face.png":
			case "textures/jutsu/kakashi/mangekyo_face.png":
			case "textures/jutsu/obito/mangekyo_face.png":
			case "textures/jutsu/kakashi_obito/mangekyo_face.png":
				return true;
			default:
				return false;
		}
	}

	/** The texture the face quad actually samples — the precropped resource under {@code cropFaceTextures}. */
	public ResourceLocation getSampledTexture() {
		FaceProjection projection = this.faceProjection;
		if (this.texture != null && projection != null && projection.usesGpuCrop()) {
			// The cropped resource is keyed by the source texture and the authored rectangle, not
			// by the 0..1 sampled UVs.
			return CroppedFaceTextures.get(this.texture, projection.getMinU(),
					projection.getMinV(), projection.getMaxU(), projection.getMaxV());
		}

		return this.texture;
	}

	/** Creates a fresh armour model from the supplier with its hidden faces stripped. */
	public BipedModel<AbstractClientPlayerEntity> createArmorModel() {
		// Builds a new stripped model on every call. This returns null for specs built without a
		// supplier.
		return this.armorModelSupplier == null ? null
				: ModeArmorFaceStripper.strip(this.armorModelSupplier.get(), this.armorTexture);
	}

	public ResourceLocation getArmorTexture() {
		return this.armorTexture;
	}

	public EquipmentSlotType getArmorSlot() {
		return this.armorSlot;
	}

	public String getCloneSnapshotKey() {
		return this.cloneSnapshotKey;
	}
}
