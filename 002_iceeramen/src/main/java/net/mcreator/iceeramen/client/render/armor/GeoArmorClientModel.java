/*
 * Renders a GeckoLib armour asset inside Epic Fight's animated model pipeline. Each draw samples
 * the asset's static bind pose and builds one segmented pose per biped bone. Each bone is split at
 * a horizontal seam: the part above follows one Epic Fight joint and the part below follows
 * another. Bones hanging off an arm or leg are assigned to one side of that seam. The sampled
 * asset is then rendered through a GeoArmorTriangleBuffer, so its quads reach the target as
 * triangles, while the limb-child table is rebuilt only when the bind snapshot object changes.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.iceeramen.client.render.armor.model.GeoArmorBipedModel;
import net.mcreator.iceeramen.client.render.asura.AsuraPatchedLayer;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoBoneSegmentPose;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.minecraft.util.math.vector.Matrix4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** A GeckoLib armour piece exposed to Epic Fight through its ordinary cuboid model API. */
public final class GeoArmorClientModel extends ClientModel {
	/**
	 * Built from the argument's geometry identifier, slot and curse level rather than holding the
	 * argument itself; it supplies sampling, visibility, lifts and the collar check.
	 */
	private final GeoArmorBipedModel armor;
	/**
	 * Cache from a limb's root bone name to its descendant bones, each mapped to a seam-side
	 * marker; it is valid only for the snapshot held in hierarchyBind.
	 */
	private final Map<String, Map<String, Float>> limbChildren = new HashMap<>();
	/**
	 * The bind snapshot the limbChildren cache was built from, compared by identity rather than
	 * equality.
	 */
	private GeoRenderSnapshot hierarchyBind;

	/**
	 * The geometry identifier is expected to start with "geometry.", which is cut off to get the
	 * name the model constructor takes.
	 */
	public GeoArmorClientModel(GeoArmorBipedModel armor) {
		super(armor.getAsset().getGeometry());
		this.armor = new GeoArmorBipedModel(
				armor.getAsset().getGeometryIdentifier().substring("geometry.".length()), armor.getSlot(),
				armor.curseLevel());
	}

	@Override
	public RenderProperties getProperties() {return RenderProperties.DEFAULT;}

	/**
	 * Epic Fight's entry point, which always draws the third-person arrangement.
	 */
	@Override
	public void drawAnimatedModel(MatrixStack matrices,
			IVertexBuilder vertices, int light, float red, float green, float blue, float alpha,
			int overlay, OpenMatrix4f[] poses) {drawArmor(matrices, vertices, light, red, green, blue, alpha, overlay, poses, false);}

	/** Samples one authored follow arrangement beneath an ordinary Epic Fight seam section. */
	public void drawArmor(
			MatrixStack matrices, IVertexBuilder vertices, int light, float red, float green, float blue, float alpha,
			int overlay, OpenMatrix4f[] poses, boolean firstPerson) {
		GeoModelRenderer renderer = GeoModelRenderer.INSTANCE;
		GeoRenderSnapshot bind = renderer.sampleStatic(armor.getAsset());
		// Visibility is chosen from the bind pose and the first-person flag, then adjusted for the
		// curse level.
		GeoRenderOptions options = NpcOutfitPropVisibility.apply(
				armor.visibility(bind, firstPerson), bind, armor.curseLevel());
		// Insertion order keeps each limb ahead of its children; a later put for the same bone
		// name replaces the earlier pose.
		Map<String, GeoBoneSegmentPose> segments = new LinkedHashMap<>();
		// With a collar the head follows the Chest joint at both ends, so it stays rigid with the
		// torso; otherwise it follows Head. Arms are offset by ±5 and split at 18, and legs are
		// offset by ±2 and split at 6.
		part(segments, bind, poses, "Head", armor.hasCollar() ? "Chest" : "Head",
				armor.hasCollar() ? "Chest" : "Head", 0F, 24F, 24F);
		part(segments, bind, poses, "Body", "Chest", "Torso", 0F, 18F, 18F);
		part(segments, bind, poses, "RightArm", "Arm_R", "Hand_R", -5F, 18F, 18F);
		part(segments, bind, poses, "LeftArm", "Arm_L", "Hand_L", 5F, 18F, 18F);
		part(segments, bind, poses, "RightLeg", "Thigh_R", "Leg_R", -2F, 6F, 6F);
		part(segments, bind, poses, "LeftLeg", "Thigh_L", "Leg_L", 2F, 6F, 6F);
		options = options.withSegmentedBonePoses(segments);
		// The asset is sampled in its static pose, so all movement comes from the segment matrices
		// carried in options.
		renderer.sample(armor.getAsset(), GeoAnimationPlayback.staticPose(), options).render(
				matrices, new GeoArmorTriangleBuffer(vertices), light, overlay, red, green, blue, alpha);
	}

	/**
	 * Adds a seam pose for the bone and one for each bone hanging beneath it; bones absent from
	 * the asset are skipped.
	 */
	private void part(Map<String, GeoBoneSegmentPose> segments, GeoRenderSnapshot bind, OpenMatrix4f[] poses,
			String bone, String upper, String lower, float x, float y, float seam) {
		if (!bind.hasBone(bone)) return;
		// A missing upper joint falls back to skinningMatrix(null), and a missing lower joint
		// falls back to a copy of the upper matrix, so the lift below is never applied twice to
		// one shared object.
		Matrix4f top = matrix(poses, upper, null);
		Matrix4f bottom = matrix(poses, lower, top);
		// A non-null lift is applied to both ends, so the whole piece shifts together.
		Matrix4f lift = armor.lift(bone);
		if (lift != null) {
			top.func_226595_a_(lift);
			bottom.func_226595_a_(lift);
		}
		segments.put(bone, GeoBoneSegmentPose.atHorizontalSeamMatrices(
				x, y, 0F, seam, top, bottom));
		for (Map.Entry<String, Float> child : limbChildren(bind, bone).entrySet()) {
			float centre = child.getValue();
			// An ordinary child (NaN) takes top above the seam and bottom below, like its limb. A
			// centre at or above the seam rides on top at both ends. Anything lower, including
			// negative infinity for bones under a bone named Gear, rides on bottom at both ends.
			// With seam 18, a prop centred at 20 follows the upper joint and one centred at 10
			// follows the lower.
			boolean onUpper = !Float.isNaN(centre) && centre >= seam;
			segments.put(child.getKey(), GeoBoneSegmentPose.atHorizontalSeamMatrices(
					x, y, 0F, seam, Float.isNaN(centre) || onUpper ? top : bottom, onUpper ? top : bottom));
		}
	}

	/**
	 * Builds the table lazily. A bone is listed under its topmost ancestor only when that
	 * ancestor's name ends in Arm or Leg and the bone is not the ancestor itself.
	 */
	private Map<String, Float> limbChildren(GeoRenderSnapshot bind, String limb) {
		if (hierarchyBind != bind) {
			hierarchyBind = bind;
			limbChildren.clear();
			for (String name : bind.getBoneNames()) {
				boolean held = false;
				boolean prop = false;
				String root = name;
				// Walks from the bone up to its topmost ancestor. held and prop inspect every bone
				// on the way except that ancestor: held needs a bone named exactly Gear, and prop
				// needs any name starting with Gear.
				for (String parent = bind.getBoneParent(name); parent != null; parent = bind.getBoneParent(parent)) {
					held |= "Gear".equals(root);
					prop |= root.startsWith("Gear");
					root = parent;
				}
				// Values are negative infinity for held bones, the measured centre height for
				// other Gear-prefixed chains, and NaN otherwise; the TreeMap keeps children in
				// name order.
				if (!root.equals(name) && (root.endsWith("Arm") || root.endsWith("Leg")))
					limbChildren.computeIfAbsent(root, ignored -> new TreeMap<>())
							.put(name, held ? Float.NEGATIVE_INFINITY : prop ? centreHeight(bind, name) : Float.NaN);
			}
		}
		// Head, Body and limbs with no children get an empty map.
		return limbChildren.getOrDefault(limb, Collections.emptyMap());
	}

	/**
	 * Measures a subtree by rendering it into a sink that records only vertex y values and ignores
	 * every other attribute.
	 */
	private static float centreHeight(GeoRenderSnapshot bind, String bone) {
		float[] range = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
		bind.renderSubtree(bone, new MatrixStack(), new IVertexBuilder() {
			public IVertexBuilder func_225582_a_(double x, double y, double z) {range[0] = Math.min(range[0], (float) y); range[1] = Math.max(range[1], (float) y); return this;}
			public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {return this;}
			public IVertexBuilder func_225583_a_(float u, float v) {return this;}
			public IVertexBuilder func_225585_a_(int u, int v) {return this;}
			public IVertexBuilder func_225587_b_(int u, int v) {return this;}
			public IVertexBuilder func_225584_a_(float x, float y, float z) {return this;}
			public void func_181675_d() {}
		}, 15728880, 0, 1F, 1F, 1F, 1F);
		// With no vertices, min stays above max and the result is NaN. Otherwise the midpoint is
		// scaled by 16 and taken from 24: y from 0.75 to 1.0 gives midpoint 0.875, so 24 - 14 =
		// 10.
		return range[0] > range[1] ? Float.NaN : 24F - ((range[0] + range[1]) / 2F) * 16F;
	}

	/**
	 * Returns the named joint's pose as a skinning matrix, or the fallback when the biped
	 * armature, the joint or its pose entry is absent or out of range.
	 */
	private static Matrix4f matrix(OpenMatrix4f[] poses, String name, Matrix4f fallback) {
		ClientModel biped = (ClientModel) (Object) ClientModels.LOGICAL_CLIENT.biped;
		Joint joint = biped != null && biped.getArmature() != null ? biped.getArmature().searchJointByName(name) : null;
		if (joint != null && poses != null && joint.getId() >= 0 && joint.getId() < poses.length
				&& poses[joint.getId()] != null) return AsuraPatchedLayer.skinningMatrix(poses[joint.getId()]);
		// The fallback is copied so the caller can modify the result without touching the
		// original.
		return fallback == null ? AsuraPatchedLayer.skinningMatrix(null) : new Matrix4f(fallback);
	}
}
