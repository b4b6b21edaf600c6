/*
 * Draws one armor piece from a Geo model by turning each vanilla biped part's pose into a matrix
 * for the matching root bone. Visibility keeps only the roots that belong to the slot, and outfit
 * and curse-mark geometry gets extra scale matrices around each limb. Whole-model render samples
 * the model once into renderPose, and each Part then draws its own subtree from that shared
 * sample. A Part drawn outside render samples a pose that shows only its own root. Visibility and
 * leg pivots are cached against the identity of the bind snapshot.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.client.render.armor.NpcOutfitPropVisibility;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBoneSegmentPose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Vanilla-backed Geo armor model carrying all slot pieces for Forge's two-pass merge. */
@OnlyIn(Dist.CLIENT)
public final class GeoArmorBipedModel extends BipedModel<LivingEntity> {
	/**
	 * Root bone names in the order that visibility and pose building walk them; lift and part map
	 * each name to a matrix or a vanilla part.
	 */
	public static final String[] ROOTS = {"Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg"};
	private final GeoModelAsset asset;
	private final String geometry;
	private final EquipmentSlotType slot;
	/**
	 * The bind snapshot the two visibility caches were built for. It is compared by identity, so a
	 * different snapshot object clears both caches.
	 */
	private GeoRenderSnapshot visibilityBind;
	private GeoRenderOptions worldVisibility;
	private GeoRenderOptions firstPersonVisibility;
	/**
	 * A whole-model sample that is set only while render runs, and null otherwise.
	 */
	private GeoRenderSnapshot renderPose;
	/**
	 * The snapshot the cached leg pivots came from. The ±2 defaults match the leg pivots set in
	 * the constructor.
	 */
	private GeoRenderSnapshot pivotBind;
	private float rightLegPivotX = -2.0F;
	private float leftLegPivotX = 2.0F;
	/**
	 * Six scale matrices in ROOTS order, or null when the geometry is neither an outfit nor a
	 * curse mark.
	 */
	private final Matrix4f[] lifts;
	private final int curseLevel;

	public GeoArmorBipedModel(String geometry, EquipmentSlotType slot) {
		this(geometry, slot, 0);
	}

	public GeoArmorBipedModel(String geometry, EquipmentSlotType slot, int curseLevel) {
		super(0.0F);
		this.curseLevel = curseLevel;
		this.geometry = geometry;
		this.slot = slot;
		// For example, "akatsuki_cloak" loads iceeramen:geo/armor/akatsuki_cloak.geo.json with the
		// id geometry.akatsuki_cloak.
		this.asset = GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/armor/" + geometry + ".geo.json"),
				"geometry." + geometry);
		this.lifts = ShinobiOutfitArmorItems.ALL_OUTFITS.contains(geometry) || geometry.startsWith("curse_mark_")
				? outfitLifts(OPAQUE_HEAD_SHELLS.getOrDefault(geometry, 0.325F)) : null;
		// Each Part records its root and starts at the vanilla pivot for that limb. The hat layer
		// stays a plain empty renderer.
		this.field_78116_c = new Part("Head", 0.0F, 0.0F, 0.0F);
		this.field_178720_f = new ModelRenderer(this);
		this.field_78115_e = new Part("Body", 0.0F, 0.0F, 0.0F);
		this.field_178723_h = new Part("RightArm", -5.0F, 2.0F, 0.0F);
		this.field_178724_i = new Part("LeftArm", 5.0F, 2.0F, 0.0F);
		this.field_178721_j = new Part("RightLeg", -2.0F, 12.0F, 0.0F);
		this.field_178722_k = new Part("LeftLeg", 2.0F, 12.0F, 0.0F);
	}

	public int curseLevel() {
		return curseLevel;
	}

	/** Extra scale matrix for outfit and curse-mark geometry, or null for other armor. */
	public Matrix4f lift(String root) {
		if (lifts == null)
			return null;
		// Indexes follow the order of ROOTS, and an unknown name gives null.
		switch (root) {
			case "Head":
				return lifts[0];
			case "Body":
				return lifts[1];
			case "RightArm":
				return lifts[2];
			case "LeftArm":
				return lifts[3];
			case "RightLeg":
				return lifts[4];
			case "LeftLeg":
				return lifts[5];
			default:
				return null;
		}
	}

	/** Outfits whose head shell thickness differs from the default 0.325. */
	private static final Map<String, Float> OPAQUE_HEAD_SHELLS = Collections.singletonMap(
			"outfit_halloween_plague_medic", 0.25F);

	/** Scale matrices that enlarge outfit shells around each body part's pivot. */
	private static Matrix4f[] outfitLifts(float headShell) {
		// Arms scale 1.15 on x and z, and legs stretch about 1.05 on y. The head scales uniformly
		// by 4.55/(4+headShell): the default 0.325 gives about 1.052, and 0.25 gives about 1.071.
		final float arm = 1.15F;
		final float leg = 1.0500001F;
		final float head = 4.55F / (4.0F + headShell);
		// Each part scales about its own point: the head at y 28, body and arms at y 18, legs at y
		// 6 with x ±1.9.
		return new Matrix4f[] {scaleAbout(0.0F, 28.0F, head, head, head),
				scaleAbout(0.0F, 18.0F, 1.075F, leg, 1.15F), scaleAbout(-6.0F, 18.0F, arm, leg, arm),
				scaleAbout(6.0F, 18.0F, arm, leg, arm), scaleAbout(-1.9F, 6.0F, arm, 1.0F, arm),
				scaleAbout(1.9F, 6.0F, arm, 1.0F, arm)};
	}

	private static Matrix4f scaleAbout(float x, float y, float sx, float sy, float sz) {
		MatrixStack matrix = new MatrixStack();
		// The pivot becomes block units relative to 24 pixels up, with y flipped; the head pivot
		// y=28 gives (24-28)/16 = -0.25. Translating there, scaling and translating back leaves
		// that point fixed.
		matrix.func_227861_a_(x / 16.0F, (24.0F - y) / 16.0F, 0.0D);
		matrix.func_227862_a_(sx, sy, sz);
		matrix.func_227861_a_(-x / 16.0F, -(24.0F - y) / 16.0F, 0.0D);
		return new Matrix4f(matrix.func_227866_c_().func_227870_a_());
	}

	public GeoModelAsset getAsset() {
		return asset;
	}

	public EquipmentSlotType getSlot() {
		return slot;
	}

	/** The Akatsuki cloak's Head bone is a collar that belongs to the chest piece. */
	public boolean hasCollar() {
		return "akatsuki_cloak".equals(geometry);
	}

	public boolean includes(String bone) {
		if (slot == EquipmentSlotType.HEAD)
			return "Head".equals(bone);
		if (slot == EquipmentSlotType.CHEST)
			return "Body".equals(bone) || bone.endsWith("Arm") || hasCollar() && "Head".equals(bone);
		return bone.endsWith("Leg");
	}

	public GeoRenderOptions visibility(GeoRenderSnapshot bind, boolean firstPerson) {
		// A new bind clears both caches before either one is read.
		if (visibilityBind != bind) {
			visibilityBind = bind;
			worldVisibility = firstPersonVisibility = null;
		}
		GeoRenderOptions cached = firstPerson ? firstPersonVisibility : worldVisibility;
		if (cached != null)
			return cached;
		// Worked case: a chest piece in first person hides Head and Body and keeps only the arms.
		// In world view a collar keeps Head as well.
		GeoRenderOptions options = GeoRenderOptions.defaults();
		for (String root : ROOTS) {
			// Hide roots outside this slot; in first person only the arms stay visible.
			if (bind.hasBone(root) && (!includes(root) || firstPerson && !root.endsWith("Arm"))) {
				options = options.hideSubtree(root);
			}
		}
		if (firstPerson)
			firstPersonVisibility = options;
		else
			worldVisibility = options;
		return options;
	}

	private float legPivotX(GeoRenderSnapshot bind, String root) {
		// Pivots are read once per bind. A missing leg bone falls back to the vanilla ±2.
		if (pivotBind != bind) {
			pivotBind = bind;
			float[] right = bind.getBonePivot("RightLeg");
			float[] left = bind.getBonePivot("LeftLeg");
			rightLegPivotX = right == null ? -2.0F : right[0];
			leftLegPivotX = left == null ? 2.0F : left[0];
		}
		// Any root other than RightLeg gets the left pivot, so only leg names should reach here.
		return root.equals("RightLeg") ? rightLegPivotX : leftLegPivotX;
	}

	/** Vanilla part that drives each root; a collar follows the body. */
	private ModelRenderer part(String root) {
		switch (root) {
			case "Head":
				// A collar is posed by the body part, so it turns with the torso rather than the
				// head.
				return hasCollar() ? field_78115_e : field_78116_c;
			case "Body":
				return field_78115_e;
			case "RightArm":
				return field_178723_h;
			case "LeftArm":
				return field_178724_i;
			case "RightLeg":
				return field_178721_j;
			case "LeftLeg":
				return field_178722_k;
			default:
				throw new IllegalArgumentException(root);
		}
	}

	/**
	 * Applies the part's pivot and rotation, then shifts back by the bone pivot in block units.
	 * With the right arm at (-5,2,0) and no rotation, x=-5 and y=22 give +5/16 and -2/16, which
	 * cancel the part's -5/16 and +2/16 and leave the identity.
	 */
	public static Matrix4f vanillaMatrix(ModelRenderer part, float x, float y, float z) {
		MatrixStack matrix = new MatrixStack();
		part.func_228307_a_(matrix);
		matrix.func_227861_a_(-x / 16.0F, -(24.0F - y) / 16.0F, -z / 16.0F);
		return new Matrix4f(matrix.func_227866_c_().func_227870_a_());
	}

	public GeoRenderOptions vanillaPose(GeoRenderSnapshot bind, String visiblePart) {
		// Starts from world-view slot visibility, then lets the prop rules adjust it by curse
		// level.
		GeoRenderOptions options = NpcOutfitPropVisibility.apply(visibility(bind, false), bind, curseLevel);
		Map<String, GeoBoneSegmentPose> poses = new LinkedHashMap<>();
		for (String root : ROOTS) {
			if (!bind.hasBone(root))
				continue;
			// When only Body is requested, a collar Head stays visible with it; a null visiblePart
			// hides nothing extra.
			boolean collar = hasCollar() && "Head".equals(root) && "Body".equals(visiblePart);
			if (visiblePart != null && !root.equals(visiblePart) && !collar) {
				options = options.hideSubtree(root);
			}
			// These pivots mirror the vanilla parts after the 24-y flip: arms ±5 at y 22, legs
			// from the bind at y 12, and head and body at 0, 24.
			float x = root.equals("RightArm") ? -5.0F : root.equals("LeftArm") ? 5.0F
					: root.endsWith("Leg") ? legPivotX(bind, root) : 0.0F;
			float y = root.endsWith("Arm") ? 22.0F : (root.endsWith("Leg") ? 12.0F : 24.0F);
			Matrix4f delta = vanillaMatrix(part(root), x, y, 0.0F);
			// The lift is multiplied into delta, so outfit shells are scaled as well as posed.
			if (lift(root) != null)
				delta.func_226595_a_(lift(root));
			// Passing delta for both sides of the seam gives the whole bone the same matrix.
			poses.put(root, GeoBoneSegmentPose.atHorizontalSeamMatrices(x, y, 0.0F, y, delta, delta));
		}
		return options.withSegmentedBonePoses(poses);
	}

	@Override
	public void func_225598_a_(MatrixStack matrices, IVertexBuilder vertices, int light, int overlay, float red,
			float green, float blue, float alpha) {
		// The previous pose is restored in finally, so a nested call or an exception cannot leave
		// this frame's sample behind.
		GeoRenderSnapshot previous = renderPose;
		GeoModelRenderer renderer = GeoModelRenderer.INSTANCE;
		GeoRenderSnapshot bind = renderer.sampleStatic(asset);
		renderPose = renderer.sample(asset, GeoAnimationPlayback.staticPose(), vanillaPose(bind, null));
		try {
			// The parent draws the vanilla parts, which are Parts here and read renderPose.
			super.func_225598_a_(matrices, vertices, light, overlay, red, green, blue, alpha);
		} finally {
			renderPose = previous;
		}
	}

	/**
	 * Carries no boxes of its own and replaces part rendering with Geo drawing.
	 */
	private final class Part extends ModelRenderer {
		private final String root;

		Part(String root, float x, float y, float z) {
			super(GeoArmorBipedModel.this);
			this.root = root;
			func_78793_a(x, y, z);
		}

		@Override
		public void func_228309_a_(MatrixStack matrices, IVertexBuilder vertices, int light, int overlay, float red,
				float green, float blue, float alpha) {
			// Skips hidden parts, roots outside the slot, and a collar Head, which the Body draws
			// instead.
			if (!field_78806_j || !includes(root) || hasCollar() && root.equals("Head"))
				return;
			if (renderPose != null) {
				renderPose.renderSubtrees(root, hasCollar() && root.equals("Body") ? "Head" : null, matrices,
						vertices, light, overlay, red, green, blue, alpha);
				return;
			}
			// This fallback runs only when no whole-model render is active, sampling a pose in
			// which just this root is shown.
			GeoModelRenderer renderer = GeoModelRenderer.INSTANCE;
			GeoRenderSnapshot bind = renderer.sampleStatic(asset);
			renderer.sample(asset, GeoAnimationPlayback.staticPose(), vanillaPose(bind, root)).render(matrices, vertices,
					light, overlay, red, green, blue, alpha);
		}
	}
}
