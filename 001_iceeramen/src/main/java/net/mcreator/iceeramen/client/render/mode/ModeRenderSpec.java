/*
 * Immutable description of one client-side render mode for a player: a predicate that says when it
 * applies, an integer priority, and either a player texture (whole model or face overlay,
 * optionally with a UV projection) or an armor model with its texture and slot. Each static
 * factory fills only the fields its kind uses and passes null for the rest, so callers should
 * branch on getRenderKind or isPlayerFaceTexture before reading kind-specific getters.
 * FaceProjection checks its UV rectangle and offset when built, so any instance a spec holds
 * already satisfies those bounds.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ModeRenderSpec {
	/**
	 * Tested on each isActive call; no factory checks it for null.
	 */
	private final Predicate<AbstractClientPlayerEntity> predicate;
	private final int priority;
	private final RenderKind renderKind;
	private final ResourceLocation texture;
	private final PlayerTextureRegion playerTextureRegion;
	private final FaceProjection faceProjection;
	private final Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier;
	private final ResourceLocation armorTexture;
	private final EquipmentSlotType armorSlot;

	public enum RenderKind {
		PLAYER_TEXTURE, ARMOR_VISUAL
	}

	/**
	 * Selects whether a player texture covers the whole model or only the face.
	 */
	public enum PlayerTextureRegion {
		FULL_MODEL, FACE_OVERLAY
	}

	public static final class FaceProjection {
		// The player-head front plane is z = -4 model pixels at 1/16 scale.
		private static final float PLAYER_HEAD_FRONT_Z = -0.25F;
		/**
		 * Lies inside the constructor's allowed range (0, 0.03125]; 0.03125 is half of a 1/16
		 * model pixel.
		 */
		private static final float DEFAULT_OUTWARD_OFFSET = 0.0125F;

		private final float minU;
		private final float minV;
		private final float maxU;
		private final float maxV;
		private final float outwardOffset;

		private FaceProjection(float minU, float minV, float maxU, float maxV, float outwardOffset) {
			// Requires 0 <= min < max <= 1 on both axes, so an empty or inverted rectangle is
			// rejected; for example pixels(64, 64, 8, 8, 16, 16) gives 0.125..0.25 on both axes
			// and passes.
			if (minU < 0.0F || minV < 0.0F || maxU > 1.0F || maxV > 1.0F
					|| minU >= maxU || minV >= maxV) {
				throw new IllegalArgumentException(
						"Face projection UVs must be an ordered rectangle inside the texture");
			}
			// Written as !(offset > 0) so that NaN, zero and negative offsets are all rejected.
			if (!(outwardOffset > 0.0F) || outwardOffset > 0.03125F) {
				throw new IllegalArgumentException(
						"Face projection offset must be outside the skin and no more than half a model pixel");
			}
			this.minU = minU;
			this.minV = minV;
			this.maxU = maxU;
			this.maxV = maxV;
			this.outwardOffset = outwardOffset;
		}

		/**
		 * Divides pixel edges by the texture size; the max edges are exclusive, so 8..16 on a
		 * 64-wide texture covers 8 pixels and maps to U 0.125..0.25. This is the only way to build
		 * a projection, so the offset is always the default.
		 */
		public static FaceProjection pixels(int textureWidth, int textureHeight,
				int minX, int minY, int maxXExclusive, int maxYExclusive) {
			if (textureWidth <= 0 || textureHeight <= 0) {
				throw new IllegalArgumentException("Face projection texture size must be positive");
			}
			return new FaceProjection(
					minX / (float) textureWidth,
					minY / (float) textureHeight,
					maxXExclusive / (float) textureWidth,
					maxYExclusive / (float) textureHeight,
					DEFAULT_OUTWARD_OFFSET);
		}

		public float getMinU() {
			return minU;
		}

		public float getMinV() {
			return minV;
		}

		public float getMaxU() {
			return maxU;
		}

		public float getMaxV() {
			return maxV;
		}

		public float getOutwardOffset() {
			return outwardOffset;
		}

		/**
		 * Moves the plane further along negative z, in front of the head surface; with the default
		 * offset this is -0.25 - 0.0125 = -0.2625.
		 */
		public float getFrontPlaneZ() {
			return PLAYER_HEAD_FRONT_Z - outwardOffset;
		}
	}

	private ModeRenderSpec(Predicate<AbstractClientPlayerEntity> predicate, int priority, RenderKind renderKind,
			ResourceLocation texture, PlayerTextureRegion playerTextureRegion, FaceProjection faceProjection,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier, ResourceLocation armorTexture,
			EquipmentSlotType armorSlot) {
		this.predicate = predicate;
		this.priority = priority;
		this.renderKind = renderKind;
		this.texture = texture;
		this.playerTextureRegion = playerTextureRegion;
		this.faceProjection = faceProjection;
		this.armorModelSupplier = armorModelSupplier;
		this.armorTexture = armorTexture;
		this.armorSlot = armorSlot;
	}

	public static ModeRenderSpec playerTexture(int priority, Predicate<AbstractClientPlayerEntity> predicate,
			String texture) {
		// Full-model texture with no projection and no armor fields.
		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FULL_MODEL, null, null, null, null);
	}

	public static ModeRenderSpec playerFaceTexture(int priority, Predicate<AbstractClientPlayerEntity> predicate,
			String texture) {
		// Face overlay without a projection, so hasCustomFaceProjection returns false for specs
		// made here.
		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FACE_OVERLAY, null, null, null, null);
	}

	public static ModeRenderSpec projectedPlayerFaceTexture(int priority,
			Predicate<AbstractClientPlayerEntity> predicate, String texture, FaceProjection faceProjection) {
		// Rejects null here, unlike playerFaceTexture, so a spec from this factory always has a
		// projection.
		if (faceProjection == null) {
			throw new IllegalArgumentException("Projected face texture requires a UV projection");
		}
		return new ModeRenderSpec(predicate, priority, RenderKind.PLAYER_TEXTURE,
				new ResourceLocation(texture), PlayerTextureRegion.FACE_OVERLAY, faceProjection,
				null, null, null);
	}

	public static ModeRenderSpec armorModel(int priority, Predicate<AbstractClientPlayerEntity> predicate, String texture,
			Supplier<BipedModel<AbstractClientPlayerEntity>> armorModelSupplier, EquipmentSlotType armorSlot) {
		// For armor specs the texture goes into armorTexture and getTexture returns null; region
		// and projection are null too.
		return new ModeRenderSpec(predicate, priority, RenderKind.ARMOR_VISUAL, null,
				null, null, armorModelSupplier, new ResourceLocation(texture), armorSlot);
	}

	public boolean isActive(AbstractClientPlayerEntity player) {
		return predicate.test(player);
	}

	public int getPriority() {
		return priority;
	}

	public RenderKind getRenderKind() {
		return renderKind;
	}

	public ResourceLocation getTexture() {
		return texture;
	}

	public PlayerTextureRegion getPlayerTextureRegion() {
		return playerTextureRegion;
	}

	/**
	 * False for armor specs, whose region is null.
	 */
	public boolean isPlayerFaceTexture() {
		return renderKind == RenderKind.PLAYER_TEXTURE
				&& playerTextureRegion == PlayerTextureRegion.FACE_OVERLAY;
	}

	public FaceProjection getFaceProjection() {
		return faceProjection;
	}

	/**
	 * True only for specs built by projectedPlayerFaceTexture.
	 */
	public boolean hasCustomFaceProjection() {
		return isPlayerFaceTexture() && faceProjection != null;
	}

	/**
	 * Invokes the supplier on every call rather than caching, and returns null for non-armor
	 * specs.
	 */
	public BipedModel<AbstractClientPlayerEntity> createArmorModel() {
		return armorModelSupplier == null ? null : armorModelSupplier.get();
	}

	public ResourceLocation getArmorTexture() {
		return armorTexture;
	}

	public EquipmentSlotType getArmorSlot() {
		return armorSlot;
	}
}
