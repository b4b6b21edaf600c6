/*
 * Builds a fixed tree of textured boxes for an entity model and draws it with the matrix, light,
 * overlay and colour the caller passes in. The constructor creates each part and sets its pivot,
 * rotation and boxes. It links the parts under the root bone2, so a child's pivot is measured in
 * its parent's already moved and rotated frame. Rendering walks only two top-level nodes; every
 * other part is reached through bone2's children. No per-frame pose is computed, so the shape
 * stays as built.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Typed on plain Entity, so it accepts any entity, though the pose method uses none of its
 * arguments.
 */
public class ModelShisuiHumanoidSusanoo extends EntityModel<Entity> {
	/**
	 * The fields keep each node so the constructor can wire children to parents; after
	 * construction only susanoo and bone2 are read, by the render method.
	 */
	private final ModelRenderer susanoo;
	private final ModelRenderer bone2;
	private final ModelRenderer Head3;
	private final ModelRenderer Head_r1;
	private final ModelRenderer bone;
	private final ModelRenderer Head_r2;
	private final ModelRenderer Head_r3;
	private final ModelRenderer Head_r4;
	private final ModelRenderer Head_r5;
	private final ModelRenderer Head_r6;
	private final ModelRenderer Head_r7;
	private final ModelRenderer Head_r8;
	private final ModelRenderer Head_r9;
	private final ModelRenderer Head_r10;
	private final ModelRenderer Head_r11;
	private final ModelRenderer Head_r12;
	private final ModelRenderer Head_r13;
	private final ModelRenderer Head_r14;
	private final ModelRenderer Head_r15;
	private final ModelRenderer Head_r16;
	private final ModelRenderer Head_r17;
	private final ModelRenderer Head_r18;
	private final ModelRenderer Head_r19;
	private final ModelRenderer Head_r20;
	private final ModelRenderer Head_r21;
	private final ModelRenderer Head_r22;
	private final ModelRenderer Body3;
	private final ModelRenderer cube_r1;
	private final ModelRenderer cube_r2;
	private final ModelRenderer RightArm2;
	private final ModelRenderer RightArm_r1;
	private final ModelRenderer RightArm_r2;
	private final ModelRenderer RightArm_r3;
	private final ModelRenderer RightArm_r4;
	private final ModelRenderer LeftArm_r1;
	private final ModelRenderer LeftArm_r2;
	private final ModelRenderer LeftArm_r3;
	private final ModelRenderer RightArm_r5;
	private final ModelRenderer LeftArm2;
	private final ModelRenderer RightArm_r6;
	private final ModelRenderer RightArm_r7;
	private final ModelRenderer LeftArm_r4;
	private final ModelRenderer LeftArm_r5;
	private final ModelRenderer LeftArm_r6;
	private final ModelRenderer LeftArm_r7;
	private final ModelRenderer LeftArm_r8;
	private final ModelRenderer RightArm_r8;

	public ModelShisuiHumanoidSusanoo() {
		// The texture sheet is 64 by 64, and each texture offset plus its box's UV footprint stays
		// inside it. For example, the 2x5x2 box at (56, 57) needs 2*(2+2)=8 columns and 2+5=7
		// rows, ending exactly at 64 and 64.
		field_78090_t = 64;
		field_78089_u = 64;

		susanoo = new ModelRenderer(this);
		susanoo.func_78793_a(-45.0F, 40.0F, 30.0F);


		// Pivot values are in model units, which the renderer divides by 16, so y=24 moves this
		// root 1.5 blocks along +y, which is downward in model space.
		bone2 = new ModelRenderer(this);
		bone2.func_78793_a(0.0F, 24.0F, 0.0F);
		// A half turn about X (-π) followed by a half turn about Z (π) equals a half turn about Y:
		// x and z flip sign and y is kept. So a child at local x=15 lands at x=-15 from this
		// pivot.
		setRotationAngle(bone2, -3.1416F, 0.0F, 3.1416F);
		

		Head3 = new ModelRenderer(this);
		// Children undo most of this offset. Head_r1 adds (45, -38.475, -30), for a net pivot of
		// (0, -46.475, 0) from bone2.
		Head3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Head3);
		

		Head_r1 = new ModelRenderer(this);
		Head_r1.func_78793_a(45.0F, -38.475F, -30.0F);
		Head3.func_78792_a(Head_r1);
		setRotationAngle(Head_r1, -0.1527F, 0.0F, 0.0F);
		// A delta of 6 grows the 8x8x8 box by 6 on every side, so it spans 20 units per axis while
		// still reading the 8x8x8 UV layout at (0, 0), which is 32 by 16 texels.
		Head_r1.func_78784_a(0, 0).func_228303_a_(-4.0F, -4.0F, -1.775F, 8.0F, 8.0F, 8.0F, 6.0F, true);

		bone = new ModelRenderer(this);
		// With Head3's offset this pivot sits at (0.25, -53.4141, -4.3141) from bone2. Its
		// children come in left/right pairs whose x pivots average -0.25, for example 4.2514 and
		// -4.7514, so each pair is symmetric about x=0 in bone2's frame.
		bone.func_78793_a(45.25F, -45.4141F, -34.3141F);
		Head3.func_78792_a(bone);
		

		Head_r2 = new ModelRenderer(this);
		Head_r2.func_78793_a(33.578F, 37.7396F, 26.4896F);
		bone.func_78792_a(Head_r2);
		setRotationAngle(Head_r2, -0.2938F, 0.4868F, -1.2486F);
		// Every head child except Head_r20 uses this 4x4x4 box at (0, 16) with delta 8, so each is
		// 20 units a side. They differ only in pivot, rotation and, for some, box origin.
		Head_r2.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r3 = new ModelRenderer(this);
		Head_r3.func_78793_a(32.191F, 26.1422F, 6.7456F);
		bone.func_78792_a(Head_r3);
		setRotationAngle(Head_r3, -0.2938F, 0.4868F, -1.2486F);
		Head_r3.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r4 = new ModelRenderer(this);
		Head_r4.func_78793_a(32.191F, 14.4422F, 6.7456F);
		bone.func_78792_a(Head_r4);
		setRotationAngle(Head_r4, -0.2938F, 0.4868F, -1.2486F);
		// A box whose origin is offset from its pivot swings around that pivot when rotated. The
		// mirrored partner uses origin -(x + width): -(-5.4164 + 4) = 1.4164, the x that Head_r15
		// uses.
		Head_r4.func_78784_a(0, 16).func_228303_a_(-5.4164F, -0.2414F, -3.3569F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r5 = new ModelRenderer(this);
		Head_r5.func_78793_a(8.391F, -0.3578F, 6.7456F);
		bone.func_78792_a(Head_r5);
		setRotationAngle(Head_r5, -1.7014F, -0.0958F, -1.197F);
		Head_r5.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r6 = new ModelRenderer(this);
		Head_r6.func_78793_a(8.391F, -7.4828F, 1.8206F);
		bone.func_78792_a(Head_r6);
		setRotationAngle(Head_r6, -0.6916F, 0.0475F, -1.7872F);
		Head_r6.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r7 = new ModelRenderer(this);
		Head_r7.func_78793_a(8.391F, -5.1078F, 6.7456F);
		bone.func_78792_a(Head_r7);
		setRotationAngle(Head_r7, -0.7488F, -0.3603F, -1.4313F);
		Head_r7.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r8 = new ModelRenderer(this);
		Head_r8.func_78793_a(33.578F, 52.1146F, 26.4896F);
		bone.func_78792_a(Head_r8);
		setRotationAngle(Head_r8, 0.2252F, 0.5198F, -0.2424F);
		Head_r8.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r9 = new ModelRenderer(this);
		Head_r9.func_78793_a(4.2514F, 5.7961F, -2.2469F);
		bone.func_78792_a(Head_r9);
		setRotationAngle(Head_r9, -2.01F, 0.1409F, -1.3001F);
		Head_r9.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r10 = new ModelRenderer(this);
		Head_r10.func_78793_a(-4.7514F, 5.7961F, -2.2469F);
		bone.func_78792_a(Head_r10);
		setRotationAngle(Head_r10, -2.01F, -0.1409F, 1.3001F);
		// This partner of Head_r9 keeps the X angle, negates the Y and Z angles and reflects the
		// pivot x about -0.25. The mirror flag is false here and true on Head_r9, so the texture
		// flips to match the reflected geometry.
		Head_r10.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r11 = new ModelRenderer(this);
		Head_r11.func_78793_a(-8.9191F, -1.7019F, 6.9083F);
		bone.func_78792_a(Head_r11);
		setRotationAngle(Head_r11, -1.7014F, 0.0958F, 1.3192F);
		Head_r11.func_78784_a(0, 16).func_228303_a_(-2.8283F, 2.8145F, -3.6752F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r12 = new ModelRenderer(this);
		Head_r12.func_78793_a(-34.078F, 52.1146F, 26.4896F);
		bone.func_78792_a(Head_r12);
		setRotationAngle(Head_r12, 0.2252F, -0.5198F, 0.2424F);
		Head_r12.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r13 = new ModelRenderer(this);
		Head_r13.func_78793_a(-34.078F, 37.7396F, 26.4896F);
		bone.func_78792_a(Head_r13);
		setRotationAngle(Head_r13, -0.2938F, -0.4868F, 1.2486F);
		Head_r13.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r14 = new ModelRenderer(this);
		Head_r14.func_78793_a(-32.691F, 26.1422F, 6.7456F);
		bone.func_78792_a(Head_r14);
		setRotationAngle(Head_r14, -0.2938F, -0.4868F, 1.2486F);
		Head_r14.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r15 = new ModelRenderer(this);
		Head_r15.func_78793_a(-32.691F, 14.4422F, 6.7456F);
		bone.func_78792_a(Head_r15);
		setRotationAngle(Head_r15, -0.2938F, -0.4868F, 1.2486F);
		Head_r15.func_78784_a(0, 16).func_228303_a_(1.4164F, -0.2414F, -3.3569F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r16 = new ModelRenderer(this);
		Head_r16.func_78793_a(-8.891F, -0.3578F, 6.7456F);
		bone.func_78792_a(Head_r16);
		setRotationAngle(Head_r16, -1.7014F, 0.0958F, 1.197F);
		Head_r16.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r17 = new ModelRenderer(this);
		Head_r17.func_78793_a(-8.891F, -7.4828F, 1.8206F);
		bone.func_78792_a(Head_r17);
		setRotationAngle(Head_r17, -0.4179F, -1.0117F, 1.7547F);
		// Shares Head_r18's pivot but has a different rotation and an offset box origin, so the
		// box hangs from the same point at another angle.
		Head_r17.func_78784_a(0, 16).func_228303_a_(-2.792F, 6.8737F, -7.556F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r18 = new ModelRenderer(this);
		Head_r18.func_78793_a(-8.891F, -7.4828F, 1.8206F);
		bone.func_78792_a(Head_r18);
		setRotationAngle(Head_r18, -0.6916F, -0.0475F, 1.7872F);
		Head_r18.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r19 = new ModelRenderer(this);
		Head_r19.func_78793_a(-8.891F, -5.1078F, 6.7456F);
		bone.func_78792_a(Head_r19);
		setRotationAngle(Head_r19, -0.7488F, 0.3603F, 1.4313F);
		Head_r19.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Head_r20 = new ModelRenderer(this);
		// Added to bone's net pivot, this gives (0, -46.475, 0) from bone2.
		Head_r20.func_78793_a(-0.25F, 6.9391F, 4.3141F);
		bone.func_78792_a(Head_r20);
		setRotationAngle(Head_r20, -0.1527F, 0.0F, 0.0F);
		Head_r20.func_78784_a(0, 0).func_228303_a_(-4.0F, -4.0F, -1.775F, 8.0F, 8.0F, 8.0F, 6.0F, false);

		Head_r21 = new ModelRenderer(this);
		Head_r21.func_78793_a(8.4191F, -1.7019F, 6.9083F);
		bone.func_78792_a(Head_r21);
		setRotationAngle(Head_r21, -1.7014F, -0.0958F, -1.3192F);
		Head_r21.func_78784_a(0, 16).func_228303_a_(-1.1717F, 2.8145F, -3.6752F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r22 = new ModelRenderer(this);
		Head_r22.func_78793_a(8.391F, -7.4828F, 1.8206F);
		bone.func_78792_a(Head_r22);
		setRotationAngle(Head_r22, -0.4179F, 1.0117F, -1.7547F);
		Head_r22.func_78784_a(0, 16).func_228303_a_(-1.208F, 6.8737F, -7.556F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Body3 = new ModelRenderer(this);
		Body3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Body3);
		// Adding Head3's offset (-45, -8, 30) moves this box to x -4..4, y -25.525..-8.525 and z
		// -2..2 from bone2, centred on x and z. Delta 8.5 widens the 8x17x4 box to 25x34x21.
		Body3.func_78784_a(16, 16).func_228303_a_(41.0F, -17.525F, -32.0F, 8.0F, 17.0F, 4.0F, 8.5F, true);

		cube_r1 = new ModelRenderer(this);
		cube_r1.func_78793_a(49.775F, -26.475F, -29.675F);
		Body3.func_78792_a(cube_r1);
		setRotationAngle(cube_r1, 0.0F, 0.0F, -0.5672F);
		// After Body3's -45 offset, cube_r1 and cube_r2 sit at x 4.775 and -4.775 and tilt by
		// ±0.5672 rad (about 32.5 degrees) about Z in opposite directions. Delta 2.5 grows each
		// 4x6x4 box to 9x11x9.
		cube_r1.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, true);

		cube_r2 = new ModelRenderer(this);
		cube_r2.func_78793_a(40.225F, -26.475F, -29.675F);
		Body3.func_78792_a(cube_r2);
		setRotationAngle(cube_r2, 0.0F, 0.0F, 0.5672F);
		cube_r2.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, false);

		RightArm2 = new ModelRenderer(this);
		// A tilt of 0.2618 rad, which is 15 degrees, about X. Every child below inherits it on top
		// of bone2's half turn.
		RightArm2.func_78793_a(15.0F, -30.0F, 2.0F);
		bone2.func_78792_a(RightArm2);
		setRotationAngle(RightArm2, 0.2618F, 0.0F, 0.0F);
		

		RightArm_r1 = new ModelRenderer(this);
		// RightArm_r1 through RightArm_r5 all share this pivot and differ only in rotation and
		// box, so those pieces fan out around one point.
		RightArm_r1.func_78793_a(7.6301F, 32.1789F, 26.1105F);
		RightArm2.func_78792_a(RightArm_r1);
		setRotationAngle(RightArm_r1, -1.0362F, 0.1117F, 2.9142F);
		RightArm_r1.func_78784_a(45, 35).func_228303_a_(-3.8572F, 4.0445F, 1.5023F, 6.0F, 5.0F, 1.0F, 2.875F, true);

		RightArm_r2 = new ModelRenderer(this);
		RightArm_r2.func_78793_a(7.6301F, 32.1789F, 26.1105F);
		RightArm2.func_78792_a(RightArm_r2);
		setRotationAngle(RightArm_r2, -0.6392F, 0.1117F, 2.9142F);
		// One node can hold several boxes. Each texture-offset call applies to the next box, and
		// all four boxes share this node's pivot and rotation, laid out along x. A 1x5x1 box needs
		// 2*(1+1)=4 by 1+5=6 texels, so offset (60, 42) reaches the sheet's right edge at 64.
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(3.1678F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(-6.0822F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(-3.1322F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(0.0928F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r3 = new ModelRenderer(this);
		RightArm_r3.func_78793_a(7.6301F, 32.1789F, 26.1105F);
		RightArm2.func_78792_a(RightArm_r3);
		setRotationAngle(RightArm_r3, -0.3468F, 0.1117F, 2.9142F);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(3.1678F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(0.0928F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(-3.1322F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(-6.0822F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		RightArm_r4 = new ModelRenderer(this);
		RightArm_r4.func_78793_a(7.6301F, 32.1789F, 26.1105F);
		RightArm2.func_78792_a(RightArm_r4);
		// Each pair of upper (60, 36) and lower (60, 42) pieces differs only in X angle, by 0.2924
		// rad: -0.7866 versus -0.4942 here, and -0.6392 versus -0.3468 for r2 and r3. Their Y
		// angle is 0.6166 instead of 0.1117.
		setRotationAngle(RightArm_r4, -0.7866F, 0.6166F, 2.89F);
		RightArm_r4.func_78784_a(60, 42).func_228303_a_(4.1709F, -2.3871F, 0.785F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		LeftArm_r1 = new ModelRenderer(this);
		LeftArm_r1.func_78793_a(7.034F, 17.5873F, -2.0F);
		RightArm2.func_78792_a(LeftArm_r1);
		setRotationAngle(LeftArm_r1, 0.5236F, 0.0F, -0.2618F);
		// Delta 4.45 grows the 4x10x4 box to 12.9x18.9x12.9. Its UV footprint of 16 by 14 from (0,
		// 50) ends at row 64.
		LeftArm_r1.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, false);

		LeftArm_r2 = new ModelRenderer(this);
		LeftArm_r2.func_78793_a(7.6301F, 29.9115F, 21.1059F);
		RightArm2.func_78792_a(LeftArm_r2);
		setRotationAngle(LeftArm_r2, 1.6973F, 0.0829F, 2.9007F);
		// Delta 5 grows this 2x5x2 box to 12x15x12, far larger than its texture patch.
		LeftArm_r2.func_78784_a(56, 57).func_228303_a_(-2.1634F, -13.3589F, -5.3728F, 2.0F, 5.0F, 2.0F, 5.0F, false);

		LeftArm_r3 = new ModelRenderer(this);
		LeftArm_r3.func_78793_a(2.0F, -1.2F, -2.0F);
		RightArm2.func_78792_a(LeftArm_r3);
		setRotationAngle(LeftArm_r3, 0.0F, 0.0F, -0.2618F);
		LeftArm_r3.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.075F, false);

		RightArm_r5 = new ModelRenderer(this);
		RightArm_r5.func_78793_a(7.6301F, 32.1789F, 26.1105F);
		RightArm2.func_78792_a(RightArm_r5);
		setRotationAngle(RightArm_r5, -0.4942F, 0.6166F, 2.89F);
		RightArm_r5.func_78784_a(60, 36).func_228303_a_(4.1709F, -6.5715F, 1.5229F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		LeftArm2 = new ModelRenderer(this);
		// Mirrors RightArm2 with the pivot x negated and the same tilt. Each child here negates
		// its partner's pivot x and its Y and Z angles, and flips the mirror flag.
		LeftArm2.func_78793_a(-15.0F, -30.0F, 2.0F);
		bone2.func_78792_a(LeftArm2);
		setRotationAngle(LeftArm2, 0.2618F, 0.0F, 0.0F);
		

		RightArm_r6 = new ModelRenderer(this);
		RightArm_r6.func_78793_a(-2.0F, -1.2F, -2.0F);
		LeftArm2.func_78792_a(RightArm_r6);
		setRotationAngle(RightArm_r6, 0.0F, 0.0F, 0.2618F);
		RightArm_r6.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.075F, true);

		RightArm_r7 = new ModelRenderer(this);
		RightArm_r7.func_78793_a(-7.034F, 17.5873F, -2.0F);
		LeftArm2.func_78792_a(RightArm_r7);
		setRotationAngle(RightArm_r7, 0.5236F, 0.0F, 0.2618F);
		RightArm_r7.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, true);

		LeftArm_r4 = new ModelRenderer(this);
		LeftArm_r4.func_78793_a(-7.6301F, 32.1789F, 26.1105F);
		LeftArm2.func_78792_a(LeftArm_r4);
		setRotationAngle(LeftArm_r4, -1.0362F, -0.1117F, -2.9142F);
		LeftArm_r4.func_78784_a(45, 35).func_228303_a_(-2.1428F, 4.0445F, 1.5023F, 6.0F, 5.0F, 1.0F, 2.875F, false);

		LeftArm_r5 = new ModelRenderer(this);
		LeftArm_r5.func_78793_a(-7.6301F, 32.1789F, 26.1105F);
		LeftArm2.func_78792_a(LeftArm_r5);
		setRotationAngle(LeftArm_r5, -0.6392F, -0.1117F, -2.9142F);
		// Box x origins reflect the right side's as -(x + 1): 3.1678 becomes -4.1678 and -6.0822
		// becomes 5.0822, so the row stays in mirrored order.
		LeftArm_r5.func_78784_a(60, 42).func_228303_a_(5.0822F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r5.func_78784_a(60, 42).func_228303_a_(2.1322F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r5.func_78784_a(60, 42).func_228303_a_(-1.0928F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r5.func_78784_a(60, 42).func_228303_a_(-4.1678F, -2.2339F, 2.8322F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r6 = new ModelRenderer(this);
		LeftArm_r6.func_78793_a(-7.6301F, 32.1789F, 26.1105F);
		LeftArm2.func_78792_a(LeftArm_r6);
		setRotationAngle(LeftArm_r6, -0.3468F, -0.1117F, -2.9142F);
		LeftArm_r6.func_78784_a(60, 36).func_228303_a_(-4.1678F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 36).func_228303_a_(5.0822F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 36).func_228303_a_(2.1322F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 36).func_228303_a_(-1.0928F, -5.8349F, 3.4392F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r7 = new ModelRenderer(this);
		LeftArm_r7.func_78793_a(-7.6301F, 32.1789F, 26.1105F);
		LeftArm2.func_78792_a(LeftArm_r7);
		setRotationAngle(LeftArm_r7, -0.7866F, -0.6166F, -2.89F);
		LeftArm_r7.func_78784_a(60, 42).func_228303_a_(-5.1709F, -2.3871F, 0.785F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r8 = new ModelRenderer(this);
		LeftArm_r8.func_78793_a(-7.6301F, 32.1789F, 26.1105F);
		LeftArm2.func_78792_a(LeftArm_r8);
		setRotationAngle(LeftArm_r8, -0.4942F, -0.6166F, -2.89F);
		LeftArm_r8.func_78784_a(60, 36).func_228303_a_(-5.1709F, -6.5715F, 1.5229F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		RightArm_r8 = new ModelRenderer(this);
		RightArm_r8.func_78793_a(-7.6301F, 29.9115F, 21.1059F);
		LeftArm2.func_78792_a(RightArm_r8);
		setRotationAngle(RightArm_r8, 1.6973F, -0.0829F, -2.9007F);
		// The partner box at x -2.1634 with width 2 reflects to -(-2.1634 + 2) = 0.1634, paired
		// with the flipped texture.
		RightArm_r8.func_78784_a(56, 57).func_228303_a_(0.1634F, -13.3589F, -5.3728F, 2.0F, 5.0F, 2.0F, 5.0F, true);
	}

	/**
	 * Left empty, so entity, limb swing, age and head-angle arguments change nothing, and every
	 * angle stays as the constructor set it.
	 */
	@Override
	public void func_225597_a_(Entity entity, float f, float f1, float f2, float f3, float f4) {

	}

	/**
	 * Draws only the two top-level nodes. Each node pushes its own transform, draws its boxes and
	 * then its children, and pops, so a part appears only if it is linked under bone2 or drawn
	 * here. Light, overlay and colour pass unchanged to every box.
	 */
	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		bone2.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Writes absolute angles in radians, replacing earlier values rather than adding to them. The
	 * constructor calls it once for each rotated part.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
