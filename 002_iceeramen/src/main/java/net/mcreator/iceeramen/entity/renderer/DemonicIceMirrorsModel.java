/*
 * Builds and animates a three-tier ring of flat panels as an entity model. The constructor
 * assembles a part tree under one root node: 18 panels on a wide lower ring, 14 on a middle ring
 * and 10 on a narrow top ring. Each ring has its own larger X tilt the higher it sits. Each frame,
 * the angle method spins each ring node as a whole about the vertical axis from the entity's age.
 * The render method then draws the tree from its root, so every panel follows its ring's spin.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only. All geometry is fixed in the constructor, and afterwards only the Y angles of the
 * three ring nodes are rewritten, once per animation call.
 */
@OnlyIn(Dist.CLIENT)
public class DemonicIceMirrorsModel extends EntityModel<Entity> {
	/**
	 * Root of the part tree, and the only node the render method draws directly. Its pivot sits at
	 * model Y 24, and model-space Y grows downward, so the negative layer offsets below lift the
	 * rings above the model's base.
	 */
	private final ModelRenderer icemirrors;
	/**
	 * Lower ring node. Its pivot is on the central axis (x 0, z 0), so spinning it turns the whole
	 * ring in place rather than swinging it sideways.
	 */
	private final ModelRenderer lower_wall_layer;
	/**
	 * One field per panel, numbered around its ring. None of these is changed after the
	 * constructor, so each panel keeps a fixed pose relative to its ring node.
	 */
	private final ModelRenderer mirror_l1_18_r1;
	private final ModelRenderer mirror_l1_17_r1;
	private final ModelRenderer mirror_l1_16_r1;
	private final ModelRenderer mirror_l1_15_r1;
	private final ModelRenderer mirror_l1_14_r1;
	private final ModelRenderer mirror_l1_13_r1;
	private final ModelRenderer mirror_l1_12_r1;
	private final ModelRenderer mirror_l1_11_r1;
	private final ModelRenderer mirror_l1_10_r1;
	private final ModelRenderer mirror_l1_09_r1;
	private final ModelRenderer mirror_l1_08_r1;
	private final ModelRenderer mirror_l1_07_r1;
	private final ModelRenderer mirror_l1_06_r1;
	private final ModelRenderer mirror_l1_05_r1;
	private final ModelRenderer mirror_l1_04_r1;
	private final ModelRenderer mirror_l1_03_r1;
	private final ModelRenderer mirror_l1_02_r1;
	private final ModelRenderer mirror_l1_01_r1;
	/**
	 * Middle ring node, spun in the opposite direction to the other two.
	 */
	private final ModelRenderer middle_slant_layer;
	private final ModelRenderer mirror_l2_14_r1;
	private final ModelRenderer mirror_l2_13_r1;
	private final ModelRenderer mirror_l2_12_r1;
	private final ModelRenderer mirror_l2_11_r1;
	private final ModelRenderer mirror_l2_10_r1;
	private final ModelRenderer mirror_l2_09_r1;
	private final ModelRenderer mirror_l2_08_r1;
	private final ModelRenderer mirror_l2_07_r1;
	private final ModelRenderer mirror_l2_06_r1;
	private final ModelRenderer mirror_l2_05_r1;
	private final ModelRenderer mirror_l2_04_r1;
	private final ModelRenderer mirror_l2_03_r1;
	private final ModelRenderer mirror_l2_02_r1;
	private final ModelRenderer mirror_l2_01_r1;
	/**
	 * Top ring node, with the smallest radius and steepest tilt.
	 */
	private final ModelRenderer top_converging_layer;
	private final ModelRenderer mirror_l3_10_r1;
	private final ModelRenderer mirror_l3_09_r1;
	private final ModelRenderer mirror_l3_08_r1;
	private final ModelRenderer mirror_l3_07_r1;
	private final ModelRenderer mirror_l3_06_r1;
	private final ModelRenderer mirror_l3_05_r1;
	private final ModelRenderer mirror_l3_04_r1;
	private final ModelRenderer mirror_l3_03_r1;
	private final ModelRenderer mirror_l3_02_r1;
	private final ModelRenderer mirror_l3_01_r1;

	public DemonicIceMirrorsModel() {
		// Texture size 128x128. Every panel is a 20x34x2 box at texture offset (84, 92), and a
		// box's texture footprint is 2·(2+20)=44 wide and 2+34=36 tall. So it spans 84..128 by
		// 92..128 and ends exactly at the sheet's corner; enlarging a box or shrinking this size
		// pushes it off the sheet.
		field_78090_t = 128;
		field_78089_u = 128;

		icemirrors = new ModelRenderer(this);
		// All three ring nodes hang from here, so this one pivot places the whole model.
		icemirrors.func_78793_a(0.0F, 24.0F, 0.0F);

		lower_wall_layer = new ModelRenderer(this);
		// Lower panel centres land at 24 − 35.2983 + 18.85 ≈ 7.55 in model space, about 16.45
		// units above the base.
		lower_wall_layer.func_78793_a(0.0F, -35.2983F, 0.0F);
		icemirrors.func_78792_a(lower_wall_layer);

		mirror_l1_18_r1 = new ModelRenderer(this);
		// Lower-ring panels sit on a radius of 88, spaced 0.3491 rad (20°) apart, starting half a
		// step from −Z. Here 88·sin(0.1745) ≈ 15.281 and 88·cos(0.1745) ≈ 86.663, and the −0.1745
		// yaw turns the panel to match that position. Eighteen steps close the circle.
		mirror_l1_18_r1.func_78793_a(15.281F, 18.85F, -86.6631F);
		lower_wall_layer.func_78792_a(mirror_l1_18_r1);
		// 3.002 is π − 0.1396, the lower ring's tilt. Panels on the −Z half use this form with Z
		// 0, while those on the +Z half use X −0.1396 with a Z half-turn.
		setRotationAngle(mirror_l1_18_r1, 3.002F, -0.1745F, 0.0F);
		// The box runs −10..10, −17..17 and −1..1, so it is centred on its pivot and the tilt and
		// yaw rotate it about its middle. All 42 panels share this same offset and size, so they
		// show the same texture region.
		mirror_l1_18_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_17_r1 = new ModelRenderer(this);
		mirror_l1_17_r1.func_78793_a(44.0F, 18.85F, -76.2102F);
		lower_wall_layer.func_78792_a(mirror_l1_17_r1);
		setRotationAngle(mirror_l1_17_r1, 3.002F, -0.5236F, 0.0F);
		mirror_l1_17_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_16_r1 = new ModelRenderer(this);
		mirror_l1_16_r1.func_78793_a(67.4119F, 18.85F, -56.5653F);
		lower_wall_layer.func_78792_a(mirror_l1_16_r1);
		setRotationAngle(mirror_l1_16_r1, 3.002F, -0.8727F, 0.0F);
		mirror_l1_16_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_15_r1 = new ModelRenderer(this);
		mirror_l1_15_r1.func_78793_a(82.6929F, 18.85F, -30.0978F);
		lower_wall_layer.func_78792_a(mirror_l1_15_r1);
		setRotationAngle(mirror_l1_15_r1, 3.002F, -1.2217F, 0.0F);
		mirror_l1_15_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_14_r1 = new ModelRenderer(this);
		mirror_l1_14_r1.func_78793_a(88.0F, 18.85F, 0.0F);
		lower_wall_layer.func_78792_a(mirror_l1_14_r1);
		// Panel on the +X axis: 20° step × 4.5 from the start gives a yaw of −π/2.
		setRotationAngle(mirror_l1_14_r1, 3.002F, -1.5708F, 0.0F);
		mirror_l1_14_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_13_r1 = new ModelRenderer(this);
		mirror_l1_13_r1.func_78793_a(82.6929F, 18.85F, 30.0978F);
		lower_wall_layer.func_78792_a(mirror_l1_13_r1);
		// First panel on the +Z half, switching to the −0.1396 / half-turn-about-Z form of the
		// angles.
		setRotationAngle(mirror_l1_13_r1, -0.1396F, -1.2217F, -3.1416F);
		mirror_l1_13_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_12_r1 = new ModelRenderer(this);
		mirror_l1_12_r1.func_78793_a(67.4119F, 18.85F, 56.5653F);
		lower_wall_layer.func_78792_a(mirror_l1_12_r1);
		setRotationAngle(mirror_l1_12_r1, -0.1396F, -0.8727F, -3.1416F);
		mirror_l1_12_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_11_r1 = new ModelRenderer(this);
		mirror_l1_11_r1.func_78793_a(44.0F, 18.85F, 76.2102F);
		lower_wall_layer.func_78792_a(mirror_l1_11_r1);
		setRotationAngle(mirror_l1_11_r1, -0.1396F, -0.5236F, -3.1416F);
		mirror_l1_11_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_10_r1 = new ModelRenderer(this);
		mirror_l1_10_r1.func_78793_a(15.281F, 18.85F, 86.6631F);
		lower_wall_layer.func_78792_a(mirror_l1_10_r1);
		setRotationAngle(mirror_l1_10_r1, -0.1396F, -0.1745F, -3.1416F);
		mirror_l1_10_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_09_r1 = new ModelRenderer(this);
		mirror_l1_09_r1.func_78793_a(-15.281F, 18.85F, 86.6631F);
		lower_wall_layer.func_78792_a(mirror_l1_09_r1);
		// Z here is +3.1416 rather than −3.1416; a half-turn about Z is the same rotation in
		// either direction.
		setRotationAngle(mirror_l1_09_r1, -0.1396F, 0.1745F, 3.1416F);
		mirror_l1_09_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_08_r1 = new ModelRenderer(this);
		mirror_l1_08_r1.func_78793_a(-44.0F, 18.85F, 76.2102F);
		lower_wall_layer.func_78792_a(mirror_l1_08_r1);
		setRotationAngle(mirror_l1_08_r1, -0.1396F, 0.5236F, 3.1416F);
		mirror_l1_08_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_07_r1 = new ModelRenderer(this);
		mirror_l1_07_r1.func_78793_a(-67.4119F, 18.85F, 56.5653F);
		lower_wall_layer.func_78792_a(mirror_l1_07_r1);
		setRotationAngle(mirror_l1_07_r1, -0.1396F, 0.8727F, 3.1416F);
		mirror_l1_07_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_06_r1 = new ModelRenderer(this);
		mirror_l1_06_r1.func_78793_a(-82.6929F, 18.85F, 30.0978F);
		lower_wall_layer.func_78792_a(mirror_l1_06_r1);
		setRotationAngle(mirror_l1_06_r1, -0.1396F, 1.2217F, 3.1416F);
		mirror_l1_06_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_05_r1 = new ModelRenderer(this);
		mirror_l1_05_r1.func_78793_a(-88.0F, 18.85F, 0.0F);
		lower_wall_layer.func_78792_a(mirror_l1_05_r1);
		// Panel on the −X axis, mirroring the +X one with a yaw of +π/2 and the −Z-half angle
		// form.
		setRotationAngle(mirror_l1_05_r1, 3.002F, 1.5708F, 0.0F);
		mirror_l1_05_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_04_r1 = new ModelRenderer(this);
		mirror_l1_04_r1.func_78793_a(-82.6929F, 18.85F, -30.0978F);
		lower_wall_layer.func_78792_a(mirror_l1_04_r1);
		setRotationAngle(mirror_l1_04_r1, 3.002F, 1.2217F, 0.0F);
		mirror_l1_04_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_03_r1 = new ModelRenderer(this);
		mirror_l1_03_r1.func_78793_a(-67.4119F, 18.85F, -56.5653F);
		lower_wall_layer.func_78792_a(mirror_l1_03_r1);
		setRotationAngle(mirror_l1_03_r1, 3.002F, 0.8727F, 0.0F);
		mirror_l1_03_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_02_r1 = new ModelRenderer(this);
		mirror_l1_02_r1.func_78793_a(-44.0F, 18.85F, -76.2102F);
		lower_wall_layer.func_78792_a(mirror_l1_02_r1);
		setRotationAngle(mirror_l1_02_r1, 3.002F, 0.5236F, 0.0F);
		mirror_l1_02_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l1_01_r1 = new ModelRenderer(this);
		mirror_l1_01_r1.func_78793_a(-15.281F, 18.85F, -86.6631F);
		lower_wall_layer.func_78792_a(mirror_l1_01_r1);
		setRotationAngle(mirror_l1_01_r1, 3.002F, 0.1745F, 0.0F);
		mirror_l1_01_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		middle_slant_layer = new ModelRenderer(this);
		// Middle ring is raised 37 units above the lower one. Its panel centres land at 24 −
		// 72.2983 + 18.85 ≈ −29.45, about 53.45 above the base.
		middle_slant_layer.func_78793_a(0.0F, -72.2983F, 0.0F);
		icemirrors.func_78792_a(middle_slant_layer);

		mirror_l2_14_r1 = new ModelRenderer(this);
		// Radius 78, since 76.0444² + 17.3566² = 6084 = 78². The spacing is 0.4488 = 2π/14, with
		// the first panel at one full step: 78·sin(0.4488) ≈ 33.84 and 78·cos(0.4488) ≈ 70.28.
		mirror_l2_14_r1.func_78793_a(33.8429F, 18.85F, -70.2756F);
		middle_slant_layer.func_78792_a(mirror_l2_14_r1);
		// 2.6529 is π − 0.4887, a steeper tilt than the lower ring's 0.1396.
		setRotationAngle(mirror_l2_14_r1, 2.6529F, -0.4488F, 0.0F);
		mirror_l2_14_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_13_r1 = new ModelRenderer(this);
		mirror_l2_13_r1.func_78793_a(60.9829F, 18.85F, -48.6322F);
		middle_slant_layer.func_78792_a(mirror_l2_13_r1);
		setRotationAngle(mirror_l2_13_r1, 2.6529F, -0.8976F, 0.0F);
		mirror_l2_13_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_12_r1 = new ModelRenderer(this);
		mirror_l2_12_r1.func_78793_a(76.0444F, 18.85F, -17.3566F);
		middle_slant_layer.func_78792_a(mirror_l2_12_r1);
		setRotationAngle(mirror_l2_12_r1, 2.6529F, -1.3464F, 0.0F);
		mirror_l2_12_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_11_r1 = new ModelRenderer(this);
		mirror_l2_11_r1.func_78793_a(76.0444F, 18.85F, 17.3566F);
		middle_slant_layer.func_78792_a(mirror_l2_11_r1);
		setRotationAngle(mirror_l2_11_r1, -0.4887F, -1.3464F, -3.1416F);
		mirror_l2_11_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_10_r1 = new ModelRenderer(this);
		mirror_l2_10_r1.func_78793_a(60.9829F, 18.85F, 48.6322F);
		middle_slant_layer.func_78792_a(mirror_l2_10_r1);
		setRotationAngle(mirror_l2_10_r1, -0.4887F, -0.8976F, -3.1416F);
		mirror_l2_10_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_09_r1 = new ModelRenderer(this);
		mirror_l2_09_r1.func_78793_a(33.8429F, 18.85F, 70.2756F);
		middle_slant_layer.func_78792_a(mirror_l2_09_r1);
		setRotationAngle(mirror_l2_09_r1, -0.4887F, -0.4488F, -3.1416F);
		mirror_l2_09_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_08_r1 = new ModelRenderer(this);
		// Panel on the +Z axis, with no yaw and only the half-turn about Z.
		mirror_l2_08_r1.func_78793_a(0.0F, 18.85F, 78.0F);
		middle_slant_layer.func_78792_a(mirror_l2_08_r1);
		setRotationAngle(mirror_l2_08_r1, -0.4887F, 0.0F, 3.1416F);
		mirror_l2_08_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_07_r1 = new ModelRenderer(this);
		mirror_l2_07_r1.func_78793_a(-33.8429F, 18.85F, 70.2756F);
		middle_slant_layer.func_78792_a(mirror_l2_07_r1);
		setRotationAngle(mirror_l2_07_r1, -0.4887F, 0.4488F, 3.1416F);
		mirror_l2_07_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_06_r1 = new ModelRenderer(this);
		mirror_l2_06_r1.func_78793_a(-60.9829F, 18.85F, 48.6322F);
		middle_slant_layer.func_78792_a(mirror_l2_06_r1);
		setRotationAngle(mirror_l2_06_r1, -0.4887F, 0.8976F, 3.1416F);
		mirror_l2_06_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_05_r1 = new ModelRenderer(this);
		mirror_l2_05_r1.func_78793_a(-76.0444F, 18.85F, 17.3566F);
		middle_slant_layer.func_78792_a(mirror_l2_05_r1);
		setRotationAngle(mirror_l2_05_r1, -0.4887F, 1.3464F, 3.1416F);
		mirror_l2_05_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_04_r1 = new ModelRenderer(this);
		mirror_l2_04_r1.func_78793_a(-76.0444F, 18.85F, -17.3566F);
		middle_slant_layer.func_78792_a(mirror_l2_04_r1);
		setRotationAngle(mirror_l2_04_r1, 2.6529F, 1.3464F, 0.0F);
		mirror_l2_04_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_03_r1 = new ModelRenderer(this);
		mirror_l2_03_r1.func_78793_a(-60.9829F, 18.85F, -48.6322F);
		middle_slant_layer.func_78792_a(mirror_l2_03_r1);
		setRotationAngle(mirror_l2_03_r1, 2.6529F, 0.8976F, 0.0F);
		mirror_l2_03_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_02_r1 = new ModelRenderer(this);
		mirror_l2_02_r1.func_78793_a(-33.8429F, 18.85F, -70.2756F);
		middle_slant_layer.func_78792_a(mirror_l2_02_r1);
		setRotationAngle(mirror_l2_02_r1, 2.6529F, 0.4488F, 0.0F);
		mirror_l2_02_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l2_01_r1 = new ModelRenderer(this);
		// Panel on the −Z axis, with yaw 0; it and its +Z counterpart are the two panels with no
		// side offset.
		mirror_l2_01_r1.func_78793_a(0.0F, 18.85F, -78.0F);
		middle_slant_layer.func_78792_a(mirror_l2_01_r1);
		setRotationAngle(mirror_l2_01_r1, 2.6529F, 0.0F, 0.0F);
		mirror_l2_01_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		top_converging_layer = new ModelRenderer(this);
		// Top ring node. Its panels use a child Y of 27.5 instead of 18.85, so their centres land
		// at 24 − 108.2983 + 27.5 ≈ −56.80, about 80.80 above the base.
		top_converging_layer.func_78793_a(0.0F, -108.2983F, 0.0F);
		icemirrors.func_78792_a(top_converging_layer);

		mirror_l3_10_r1 = new ModelRenderer(this);
		// Radius 50, spaced 0.6283 = 2π/10 apart and starting half a step off −Z: 50·sin(0.3142) ≈
		// 15.45 and 50·cos(0.3142) ≈ 47.55.
		mirror_l3_10_r1.func_78793_a(15.4509F, 27.5F, -47.5528F);
		top_converging_layer.func_78792_a(mirror_l3_10_r1);
		// 2.0595 is π − 1.0821, the steepest tilt of the three rings.
		setRotationAngle(mirror_l3_10_r1, 2.0595F, -0.3142F, 0.0F);
		mirror_l3_10_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_09_r1 = new ModelRenderer(this);
		mirror_l3_09_r1.func_78793_a(40.4509F, 27.5F, -29.3893F);
		top_converging_layer.func_78792_a(mirror_l3_09_r1);
		setRotationAngle(mirror_l3_09_r1, 2.0595F, -0.9425F, 0.0F);
		mirror_l3_09_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_08_r1 = new ModelRenderer(this);
		mirror_l3_08_r1.func_78793_a(50.0F, 27.5F, 0.0F);
		top_converging_layer.func_78792_a(mirror_l3_08_r1);
		setRotationAngle(mirror_l3_08_r1, 2.0595F, -1.5708F, 0.0F);
		mirror_l3_08_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_07_r1 = new ModelRenderer(this);
		mirror_l3_07_r1.func_78793_a(40.4509F, 27.5F, 29.3893F);
		top_converging_layer.func_78792_a(mirror_l3_07_r1);
		setRotationAngle(mirror_l3_07_r1, -1.0821F, -0.9425F, -3.1416F);
		mirror_l3_07_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_06_r1 = new ModelRenderer(this);
		mirror_l3_06_r1.func_78793_a(15.4509F, 27.5F, 47.5528F);
		top_converging_layer.func_78792_a(mirror_l3_06_r1);
		setRotationAngle(mirror_l3_06_r1, -1.0821F, -0.3142F, -3.1416F);
		mirror_l3_06_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_05_r1 = new ModelRenderer(this);
		mirror_l3_05_r1.func_78793_a(-15.4509F, 27.5F, 47.5528F);
		top_converging_layer.func_78792_a(mirror_l3_05_r1);
		setRotationAngle(mirror_l3_05_r1, -1.0821F, 0.3142F, 3.1416F);
		mirror_l3_05_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_04_r1 = new ModelRenderer(this);
		mirror_l3_04_r1.func_78793_a(-40.4509F, 27.5F, 29.3893F);
		top_converging_layer.func_78792_a(mirror_l3_04_r1);
		setRotationAngle(mirror_l3_04_r1, -1.0821F, 0.9425F, 3.1416F);
		mirror_l3_04_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_03_r1 = new ModelRenderer(this);
		mirror_l3_03_r1.func_78793_a(-50.0F, 27.5F, 0.0F);
		top_converging_layer.func_78792_a(mirror_l3_03_r1);
		setRotationAngle(mirror_l3_03_r1, 2.0595F, 1.5708F, 0.0F);
		mirror_l3_03_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_02_r1 = new ModelRenderer(this);
		mirror_l3_02_r1.func_78793_a(-40.4509F, 27.5F, -29.3893F);
		top_converging_layer.func_78792_a(mirror_l3_02_r1);
		setRotationAngle(mirror_l3_02_r1, 2.0595F, 0.9425F, 0.0F);
		mirror_l3_02_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);

		mirror_l3_01_r1 = new ModelRenderer(this);
		mirror_l3_01_r1.func_78793_a(-15.4509F, 27.5F, -47.5528F);
		top_converging_layer.func_78792_a(mirror_l3_01_r1);
		setRotationAngle(mirror_l3_01_r1, 2.0595F, 0.3142F, 0.0F);
		mirror_l3_01_r1.func_78784_a(84, 92).func_228303_a_(-10.0F, -17.0F, -1.0F, 20.0F, 34.0F, 2.0F, 0.0F, false);
	}

	// Each layer spins about Y with the entity's age, the middle one in the opposite direction.
	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Radians per tick. At this rate the lower ring makes a full turn in 2π / 0.035 ≈ 179.5
		// ticks.
		float speed = 0.035F;
		// The angle is assigned, not added, so each ring's pose depends only on the age passed in.
		// The ring nodes never get a Y angle in the constructor, so nothing set there is lost.
		this.lower_wall_layer.field_78796_g = ageInTicks * speed;
		// 0.035 × 1.18 = 0.0413 rad per tick, negated, so one turn takes about 152 ticks. At age
		// 100 this gives −4.13 rad.
		this.middle_slant_layer.field_78796_g = -ageInTicks * speed * 1.18F;
		// 0.035 × 1.42 = 0.0497 rad per tick, so one turn takes about 126 ticks, the fastest of
		// the three rings.
		this.top_converging_layer.field_78796_g = ageInTicks * speed * 1.42F;
	}

	/**
	 * Only the root is drawn, and the rings and panels are reached through the parent-child links
	 * made in the constructor. A new part therefore shows only if it is attached somewhere under
	 * the root. Light, overlay and colour values pass straight through unchanged.
	 */
	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		icemirrors.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Overwrites all three angles at once, so any earlier angle on the part is replaced. The Y
	 * value lands in the same field the animation writes for the ring nodes. Here it is only
	 * called for panel parts, so the two never collide.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
