/*
 * Builds a fixed chest-and-arms model on a 64x64 texture: a body made of an inner box and a
 * 0.24-inflated outer layer, a cloak and a collar hung as child parts under the body, and two arms
 * built the same two-layer way. The constructor builds every part once, and addCloakPanel,
 * addRecoveredCollar and panel only create parts and attach them to a parent. Children are placed
 * relative to their parent's pivot and rotation. Rendering draws the three root parts, and the
 * pose method is empty, so no part follows the entity's movement.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelTenseiganChakraModeChest extends EntityModel<Entity> {

	/**
	 * Root of the cloak and collar, so they are drawn only when Body is rendered.
	 */
	public final ModelRenderer Body;
	public final ModelRenderer RightArm;
	public final ModelRenderer LeftArm;
	public ModelTenseiganChakraModeChest() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Body = new ModelRenderer(this);
		this.Body.func_78793_a(0.0F, 0.0F, 0.0F);

		this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.0F, false);
		// Same size and pivot as the box above, but inflated by 0.24 and mapped from the region at
		// v 32, so it wraps the inner box as an outer layer.
		this.Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.24F, false);

		ModelRenderer cloak = new ModelRenderer(this);
		cloak.func_78793_a(0.0F, 0.0F, 0.0F);
		this.Body.func_78792_a(cloak);
		cloak.func_78784_a(48, 0).func_228303_a_(-2.0F, 11.6303F, -2.0F, 4.0F, 7.0F, 4.0F, 0.225F, true);
		// The two panels mirror each other: x of +2.4561 and -2.4561 and Z tilts of -0.1265 and
		// +0.1265 rad (about 7 degrees) flare them outward, and the second uses the mirrored
		// texture.
		addCloakPanel(cloak, 2.4561F, 15.3636F, -0.1265F, false);
		addCloakPanel(cloak, -2.4561F, 15.3636F, 0.1265F, true);

		// Must run after Body is assigned, since the collar is attached to Body.
		addRecoveredCollar();

		this.RightArm = new ModelRenderer(this);
		// A box from x -3 to 1 around a pivot at -5 spans -8 to -4, just outside the body's -4 to
		// 4. The left arm's box from -1 to 3 around a pivot at 5 spans 4 to 8.
		this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
		this.RightArm.func_78784_a(32, 48).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.0F, true);
		this.RightArm.func_78784_a(48, 48).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.24F, true);

		this.LeftArm = new ModelRenderer(this);
		this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
		this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.0F, false);
		this.LeftArm.func_78784_a(48, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.24F, false);

	}

	/**
	 * Each panel reuses the same texture region and box and differs only in pivot x and y, Z tilt
	 * and mirroring; the pivot z is always 0.
	 */
	private void addCloakPanel(ModelRenderer parent, float x, float y, float rotationZ,
			boolean mirror) {
		ModelRenderer panel = new ModelRenderer(this);
		panel.func_78793_a(x, y, 0.0F);
		panel.field_78808_h = rotationZ;
		parent.func_78792_a(panel);
		panel.func_78784_a(48, 16).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 0.225F, mirror);
	}

	/**
	 * Child pivots are offsets from the collar's x of 3.9433, so mirrored pairs are set to cancel
	 * it. For example, the wing x values -0.5782 and -7.3085 end up at +3.365 and -3.365 from the
	 * body centre.
	 */
	private void addRecoveredCollar() {
		ModelRenderer collar = new ModelRenderer(this);
		collar.func_78793_a(3.9433F, -2.25F, 0.8893F);
		this.Body.func_78792_a(collar);

		ModelRenderer back = panel(collar, -5.6078F, 3.3249F, 2.0012F, -1.1892F,
				0.0F, 0.0F);
		// The plain and mirrored back boxes together span x -2.425 to 5.754, with midpoint 1.6645.
		// This cancels the panel's net x of 3.9433 - 5.6078 = -1.6645, which centres the back on
		// the body. A depth of 0.001 makes each box a flat plane.
		back.func_78784_a(55, 37).func_228303_a_(-2.425F, -1.9125F, -0.1505F, 4.55F,
				4.625F, 0.001F, 0.0F, false);
		back.func_78784_a(55, 37).func_228303_a_(1.204F, -1.9125F, -0.1505F, 4.55F,
				4.625F, 0.001F, 0.0F, true);

		// The opposite-signed Y and Z rotations of the two wings mirror them across the body.
		ModelRenderer rightWing = panel(collar, -0.5782F, 1.3181F, 0.2007F, 0.3573F,
				1.408F, 0.6976F);
		rightWing.func_78784_a(54, 26).func_228303_a_(-3.2844F, -3.5887F, 1.3309F, 4.975F,
				5.525F, 0.001F, 0.0F, true);

		ModelRenderer leftWing = panel(collar, -7.3085F, 1.3181F, 0.2007F, 0.3573F,
				-1.408F, -0.6976F);
		leftWing.func_78784_a(54, 26).func_228303_a_(-1.6906F, -3.5887F, 1.3309F, 4.975F,
				5.525F, 0.001F, 0.0F, false);

		// The band pivots end up at 3.9433 - 6.2109 = -2.2676 and 3.9433 - 1.6758 = 2.2675, a pair
		// placed symmetrically about the centre.
		ModelRenderer rightBand = panel(collar, -6.2109F, 0.255F, 3.5427F, 0.0528F,
				0.0087F, 0.0005F);
		rightBand.func_78784_a(52, 32).func_228303_a_(-3.125F, -2.25F, -0.0005F, 6.0F, 4.5F,
				0.001F, 0.0F, false);

		ModelRenderer leftBand = panel(collar, -1.6758F, 0.255F, 3.5427F, 0.0528F,
				-0.0087F, -0.0005F);
		leftBand.func_78784_a(52, 32).func_228303_a_(-2.875F, -2.25F, -0.0005F, 6.0F, 4.5F,
				0.001F, 0.0F, true);

		// Each tip shares its pivot with the opposite-named wing, and an X rotation of 2.8461 rad
		// turns it almost fully over.
		ModelRenderer rightTip = panel(collar, -7.3085F, 1.3181F, 0.2007F, 2.8461F,
				-1.3749F, 3.0871F);
		rightTip.func_78784_a(50, 26).func_228303_a_(-3.0696F, -3.5887F, 1.7937F, 2.0F,
				5.525F, 0.001F, 0.0F, false);

		ModelRenderer leftTip = panel(collar, -0.5782F, 1.3181F, 0.2007F, 2.8461F,
				1.3749F, -3.0871F);
		leftTip.func_78784_a(50, 26).func_228303_a_(1.0696F, -3.5887F, 1.7937F, 2.0F,
				5.525F, 0.001F, 0.0F, true);
	}

	/**
	 * Sets the pivot and the three rotations in radians and attaches the part before returning it,
	 * so the caller adds boxes to a part that already has a parent.
	 */
	private ModelRenderer panel(ModelRenderer parent, float x, float y, float z,
			float rotateX, float rotateY, float rotateZ) {
		ModelRenderer panel = new ModelRenderer(this);
		panel.func_78793_a(x, y, z);
		panel.field_78795_f = rotateX;
		panel.field_78796_g = rotateY;
		panel.field_78808_h = rotateZ;
		parent.func_78792_a(panel);
		return panel;
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.Body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.RightArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.LeftArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Empty, so the model keeps its built pose every frame.
	 */
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
