/*
 * Builds a fixed, textured humanoid model out of nested parts for an entity renderer. The
 * constructor creates every part, places its pivot, fixes its rotation, attaches it to a parent
 * and adds its boxes, so the whole tree exists before the first draw. Head, body and both arms
 * hang under one root, and a second root is drawn beside it. Drawing passes the caller's matrix
 * stack, vertex buffer, light, overlay and colour to the two roots, and each root draws its
 * attached children. The per-frame pose hook is empty, so the model keeps the angles set at
 * construction.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Left and right parts mirror each other: a right-hand part has its pivot x, its y and z rotations
 * and its box mirror flag reversed on the matching left-hand part.
 */
public class ModelMadaraHumanoidSusanoo extends EntityModel<Entity> {
	/**
	 * Second root. It gets a pivot but no boxes or children here, and it is still passed to the
	 * draw call on every frame.
	 */
	private final ModelRenderer susanoo;
	/**
	 * Main root that carries the head, body and both arm groups. Moving or rotating it moves every
	 * part below it.
	 */
	private final ModelRenderer bone2;
	/**
	 * Head group. Its pivot x of -45 is cancelled by the +45 pivots of its children, which brings
	 * them back onto the centre line.
	 */
	private final ModelRenderer Head3;
	private final ModelRenderer Head_r1;
	private final ModelRenderer Head_r2;
	private final ModelRenderer Head_r3;
	private final ModelRenderer Head_r4;
	private final ModelRenderer Head_r5;
	/**
	 * Attached under the head group, with a pivot but no boxes or children.
	 */
	private final ModelRenderer bone;
	private final ModelRenderer Head2;
	private final ModelRenderer Head_r6;
	private final ModelRenderer Body3;
	private final ModelRenderer cube_r1;
	private final ModelRenderer cube_r2;
	/**
	 * Right arm group. Every right-arm piece is attached here, so one change to its pivot or
	 * rotation moves them all together.
	 */
	private final ModelRenderer RightArm2;
	private final ModelRenderer LeftArm_r1;
	private final ModelRenderer RightArm_r1;
	private final ModelRenderer LeftArm_r2;
	private final ModelRenderer RightArm_r2;
	private final ModelRenderer RightArm_r3;
	private final ModelRenderer RightArm_r4;
	private final ModelRenderer RightArm_r5;
	private final ModelRenderer RightArm_r6;
	private final ModelRenderer RightArm_r7;
	private final ModelRenderer RightArm_r8;
	private final ModelRenderer RightArm_r9;
	private final ModelRenderer RightArm_r10;
	private final ModelRenderer RightArm_r11;
	private final ModelRenderer LeftArm_r3;
	private final ModelRenderer LeftArm_r4;
	private final ModelRenderer LeftArm_r5;
	private final ModelRenderer RightArm_r12;
	/**
	 * Left arm group. It is the mirror of the right arm group, with pivot x 15 replaced by -15.
	 */
	private final ModelRenderer LeftArm2;
	private final ModelRenderer RightArm_r13;
	private final ModelRenderer LeftArm_r6;
	private final ModelRenderer RightArm_r14;
	private final ModelRenderer LeftArm_r7;
	private final ModelRenderer LeftArm_r8;
	private final ModelRenderer LeftArm_r9;
	private final ModelRenderer LeftArm_r10;
	private final ModelRenderer RightArm_r15;
	private final ModelRenderer RightArm_r16;
	private final ModelRenderer LeftArm_r11;
	private final ModelRenderer LeftArm_r12;
	private final ModelRenderer LeftArm_r13;
	private final ModelRenderer LeftArm_r14;
	private final ModelRenderer LeftArm_r15;
	private final ModelRenderer LeftArm_r16;
	private final ModelRenderer LeftArm_r17;
	private final ModelRenderer RightArm_r17;

	/**
	 * Every part must be attached to the tree here. A part that is built but not attached to a
	 * drawn root does not appear.
	 */
	public ModelMadaraHumanoidSusanoo() {
		// Texture atlas is 64 by 64. Each box's texture offset plus its unfolded size has to stay
		// inside this area.
		field_78090_t = 64;
		field_78089_u = 64;

		susanoo = new ModelRenderer(this);
		susanoo.func_78793_a(-45.0F, 40.0F, 30.0F);


		bone2 = new ModelRenderer(this);
		bone2.func_78793_a(0.0F, 24.0F, 0.0F);
		// These two half-turns, about X and about Z, combine into a single half-turn about the
		// vertical axis. The result reverses x and z and keeps up as up, so the figure is turned
		// around but not upside down.
		setRotationAngle(bone2, -3.1416F, 0.0F, 3.1416F);


		Head3 = new ModelRenderer(this);
		// The head and body groups share this pivot. Their children add back x 45, y and z values
		// so that they sit in the frame of the main root.
		Head3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Head3);
		

		Head_r1 = new ModelRenderer(this);
		// Net x is -45 + 45 = 0, so this block is centred. The next two blocks below it use the
		// same offsets.
		Head_r1.func_78793_a(45.0F, -59.4157F, -28.733F);
		Head3.func_78792_a(Head_r1);
		setRotationAngle(Head_r1, 0.5192F, 0.0F, 0.0F);
		// The last number before the mirror flag grows the box on every side. This 4-unit cube
		// becomes 4 + 2 * 5.375 = 14.75 units wide, while its texture still uses the 4 by 4 by 4
		// layout at (0, 40).
		Head_r1.func_78784_a(0, 40).func_228303_a_(-2.0F, 1.4F, -4.8F, 4.0F, 4.0F, 4.0F, 5.375F, false);

		Head_r2 = new ModelRenderer(this);
		Head_r2.func_78793_a(45.0F, -51.7479F, -25.2808F);
		Head3.func_78792_a(Head_r2);
		setRotationAngle(Head_r2, 0.2618F, 0.0F, 0.0F);
		Head_r2.func_78784_a(0, 40).func_228303_a_(-2.0F, 0.575F, -3.35F, 4.0F, 4.0F, 4.0F, 6.25F, false);

		Head_r3 = new ModelRenderer(this);
		Head_r3.func_78793_a(45.0F, -45.0989F, -25.3969F);
		Head3.func_78792_a(Head_r3);
		setRotationAngle(Head_r3, -0.0175F, 0.0F, 0.0F);
		Head_r3.func_78784_a(0, 40).func_228303_a_(-2.0F, 0.275F, -2.0F, 4.0F, 4.0F, 4.0F, 7.05F, false);

		Head_r4 = new ModelRenderer(this);
		// Net x is -45 + 51.675 = 6.675. The mirrored copy under the second head group lands at
		// -6.675.
		Head_r4.func_78793_a(51.675F, -24.5648F, -19.9133F);
		Head3.func_78792_a(Head_r4);
		setRotationAngle(Head_r4, 0.0426F, 0.0094F, -0.218F);
		Head_r4.func_78784_a(48, 18).func_228303_a_(-1.0F, -3.5F, -2.375F, 4.0F, 7.0F, 4.0F, 1.0F, false);

		Head_r5 = new ModelRenderer(this);
		Head_r5.func_78793_a(45.0F, -38.475F, -28.15F);
		Head3.func_78792_a(Head_r5);
		setRotationAngle(Head_r5, -0.1527F, 0.0F, 0.0F);
		Head_r5.func_78784_a(0, 0).func_228303_a_(-4.0F, -4.0F, -1.775F, 8.0F, 8.0F, 8.0F, 6.0F, false);

		bone = new ModelRenderer(this);
		bone.func_78793_a(45.25F, -45.4141F, -34.3141F);
		Head3.func_78792_a(bone);
		

		Head2 = new ModelRenderer(this);
		// At x 90 inside the head group, this group's origin lands at net x 45. Its child's pivot
		// at -51.675 therefore ends at net x -6.675, matching the part above on the other side.
		Head2.func_78793_a(90.0F, 0.0F, 0.0F);
		Head3.func_78792_a(Head2);
		

		Head_r6 = new ModelRenderer(this);
		Head_r6.func_78793_a(-51.675F, -24.5648F, -19.9133F);
		Head2.func_78792_a(Head_r6);
		setRotationAngle(Head_r6, 0.0426F, -0.0094F, 0.218F);
		// The box spans x -3 to 1 instead of -1 to 3, and the mirror flag is set, so the shape and
		// texture reflect the right-hand copy.
		Head_r6.func_78784_a(48, 18).func_228303_a_(-3.0F, -3.5F, -2.375F, 4.0F, 7.0F, 4.0F, 1.0F, true);

		Body3 = new ModelRenderer(this);
		Body3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Body3);
		
		
		// Box x 41 to 49 with the group pivot at -45 gives -4 to 4, centred. Growing it by 8.5
		// widens it to 25 units.
		Body3.func_78784_a(16, 16).func_228303_a_(41.0F, -17.525F, -32.0F, 8.0F, 17.0F, 4.0F, 8.5F, false);

		cube_r1 = new ModelRenderer(this);
		// Net x is 4.775. The next part is placed at 40.225, which is -4.775, and its z rotation
		// is reversed, giving a symmetric pair on the body.
		cube_r1.func_78793_a(49.775F, -26.475F, -29.675F);
		Body3.func_78792_a(cube_r1);
		setRotationAngle(cube_r1, 0.0F, 0.0F, -0.5672F);
		cube_r1.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, true);

		cube_r2 = new ModelRenderer(this);
		cube_r2.func_78793_a(40.225F, -26.475F, -29.675F);
		Body3.func_78792_a(cube_r2);
		setRotationAngle(cube_r2, 0.0F, 0.0F, 0.5672F);
		cube_r2.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, false);

		RightArm2 = new ModelRenderer(this);
		RightArm2.func_78793_a(15.0F, -30.0F, 2.0F);
		bone2.func_78792_a(RightArm2);
		// About 15 degrees of forward tilt (0.2618 rad) is applied once to the whole arm group, on
		// top of each piece's own angles.
		setRotationAngle(RightArm2, 0.2618F, 0.0F, 0.0F);


		LeftArm_r1 = new ModelRenderer(this);
		// Several pieces share this pivot and differ only in rotation and box offset, so they
		// swing about the same point.
		LeftArm_r1.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(LeftArm_r1);
		setRotationAngle(LeftArm_r1, 0.5236F, 0.0F, -0.2618F);
		// The texture fits exactly: a 4x10x4 box unfolds to 2 * (4 + 4) = 16 by 4 + 10 = 14
		// pixels, so (0, 50) reaches (16, 64).
		LeftArm_r1.func_78784_a(0, 50).func_228303_a_(-5.8085F, -19.1465F, -11.7754F, 4.0F, 10.0F, 4.0F, 4.45F, false);

		RightArm_r1 = new ModelRenderer(this);
		RightArm_r1.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(RightArm_r1);
		setRotationAngle(RightArm_r1, -1.3705F, 0.1144F, -0.1857F);
		RightArm_r1.func_78784_a(45, 35).func_228303_a_(-5.4641F, -6.065F, 5.8016F, 6.0F, 5.0F, 1.0F, 2.875F, true);

		LeftArm_r2 = new ModelRenderer(this);
		LeftArm_r2.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(LeftArm_r2);
		setRotationAngle(LeftArm_r2, 1.3603F, 0.0779F, -0.2502F);
		// A 2x5x2 box unfolds to 8 by 7, so offset (56, 57) ends exactly at the atlas corner (64,
		// 64).
		LeftArm_r2.func_78784_a(56, 57).func_228303_a_(-3.6412F, -7.6097F, -4.7903F, 2.0F, 5.0F, 2.0F, 5.0F, false);

		RightArm_r2 = new ModelRenderer(this);
		RightArm_r2.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(RightArm_r2);
		setRotationAngle(RightArm_r2, -0.9734F, 0.1144F, -0.1857F);
		// Three 1-unit boxes share one part because they need the same pivot and rotation. They
		// differ only in x: -4.7391, -1.5141 and 1.5609.
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(-4.7391F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(-1.5141F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(1.5609F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r3 = new ModelRenderer(this);
		RightArm_r3.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(RightArm_r3);
		setRotationAngle(RightArm_r3, -0.6811F, 0.1144F, -0.1857F);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(-1.5141F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(-4.7391F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(1.5609F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		RightArm_r4 = new ModelRenderer(this);
		RightArm_r4.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(RightArm_r4);
		setRotationAngle(RightArm_r4, -0.8944F, 0.5793F, -0.3993F);
		RightArm_r4.func_78784_a(60, 36).func_228303_a_(-2.474F, -12.0185F, 8.5546F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		RightArm_r5 = new ModelRenderer(this);
		RightArm_r5.func_78793_a(12.4004F, 22.8999F, 18.999F);
		RightArm2.func_78792_a(RightArm_r5);
		setRotationAngle(RightArm_r5, -1.1868F, 0.5793F, -0.3993F);
		RightArm_r5.func_78784_a(60, 42).func_228303_a_(-2.474F, -9.6294F, 5.9486F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r6 = new ModelRenderer(this);
		// This is a second pivot shared by another set of arm pieces. Changing it moves all of
		// them together.
		RightArm_r6.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(RightArm_r6);
		setRotationAngle(RightArm_r6, 2.1837F, -0.2367F, 2.9918F);
		RightArm_r6.func_78784_a(45, 35).func_228303_a_(-3.9376F, -7.138F, 6.217F, 6.0F, 5.0F, 1.0F, 2.875F, true);

		RightArm_r7 = new ModelRenderer(this);
		RightArm_r7.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(RightArm_r7);
		setRotationAngle(RightArm_r7, 2.5808F, -0.2367F, 2.9918F);
		RightArm_r7.func_78784_a(60, 42).func_228303_a_(3.0874F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r7.func_78784_a(60, 42).func_228303_a_(-3.2126F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r7.func_78784_a(60, 42).func_228303_a_(0.0124F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r8 = new ModelRenderer(this);
		RightArm_r8.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(RightArm_r8);
		setRotationAngle(RightArm_r8, 2.8731F, -0.2367F, 2.9918F);
		RightArm_r8.func_78784_a(60, 36).func_228303_a_(3.0874F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r8.func_78784_a(60, 36).func_228303_a_(0.0124F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r8.func_78784_a(60, 36).func_228303_a_(-3.2126F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		RightArm_r9 = new ModelRenderer(this);
		RightArm_r9.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(RightArm_r9);
		setRotationAngle(RightArm_r9, 2.4543F, -0.7416F, 2.9672F);
		RightArm_r9.func_78784_a(60, 42).func_228303_a_(-1.6836F, -10.9624F, 7.0675F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r10 = new ModelRenderer(this);
		// The pivot sits at -15 and the box at about +20.5, so the offset and the pivot largely
		// cancel. The box still rotates about the far pivot point.
		RightArm_r10.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r10);
		setRotationAngle(RightArm_r10, -0.9734F, 0.1144F, -0.1857F);
		RightArm_r10.func_78784_a(60, 42).func_228303_a_(20.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r11 = new ModelRenderer(this);
		RightArm_r11.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r11);
		setRotationAngle(RightArm_r11, -0.6811F, 0.1144F, -0.1857F);
		RightArm_r11.func_78784_a(60, 36).func_228303_a_(20.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		LeftArm_r3 = new ModelRenderer(this);
		LeftArm_r3.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(LeftArm_r3);
		setRotationAngle(LeftArm_r3, -2.2242F, -0.1612F, 3.1089F);
		LeftArm_r3.func_78784_a(0, 50).func_228303_a_(-4.1819F, -18.3948F, -11.1096F, 4.0F, 10.0F, 4.0F, 4.45F, false);

		LeftArm_r4 = new ModelRenderer(this);
		LeftArm_r4.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(LeftArm_r4);
		setRotationAngle(LeftArm_r4, -1.3799F, -0.2286F, 3.0672F);
		LeftArm_r4.func_78784_a(56, 57).func_228303_a_(-2.0902F, -6.4946F, -4.8579F, 2.0F, 5.0F, 2.0F, 5.0F, false);

		LeftArm_r5 = new ModelRenderer(this);
		LeftArm_r5.func_78793_a(2.0F, -1.2F, -2.0F);
		RightArm2.func_78792_a(LeftArm_r5);
		setRotationAngle(LeftArm_r5, 0.0F, 0.0F, -0.2618F);
		// The 4-unit cube grows by 5.075 per side and becomes 14.15 units wide.
		LeftArm_r5.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, false);

		RightArm_r12 = new ModelRenderer(this);
		RightArm_r12.func_78793_a(-0.6496F, 16.2605F, -19.6392F);
		RightArm2.func_78792_a(RightArm_r12);
		setRotationAngle(RightArm_r12, 2.7466F, -0.7416F, 2.9672F);
		RightArm_r12.func_78784_a(60, 36).func_228303_a_(-1.6836F, -12.9724F, 10.0103F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		LeftArm2 = new ModelRenderer(this);
		LeftArm2.func_78793_a(-15.0F, -30.0F, 2.0F);
		bone2.func_78792_a(LeftArm2);
		setRotationAngle(LeftArm2, 0.2618F, 0.0F, 0.0F);


		RightArm_r13 = new ModelRenderer(this);
		// This mirrors the right-arm piece at pivot x -0.6496: the pivot x is 0.6496, the y and z
		// angles are negated, and the mirror flag is on.
		RightArm_r13.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(RightArm_r13);
		setRotationAngle(RightArm_r13, -2.2242F, 0.1612F, -3.1089F);
		RightArm_r13.func_78784_a(0, 50).func_228303_a_(0.1819F, -18.3948F, -11.1096F, 4.0F, 10.0F, 4.0F, 4.45F, true);

		LeftArm_r6 = new ModelRenderer(this);
		LeftArm_r6.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(LeftArm_r6);
		setRotationAngle(LeftArm_r6, 2.1837F, 0.2367F, -2.9918F);
		LeftArm_r6.func_78784_a(45, 35).func_228303_a_(-2.0624F, -7.138F, 6.217F, 6.0F, 5.0F, 1.0F, 2.875F, false);

		RightArm_r14 = new ModelRenderer(this);
		RightArm_r14.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(RightArm_r14);
		setRotationAngle(RightArm_r14, -1.3799F, 0.2286F, -3.0672F);
		RightArm_r14.func_78784_a(56, 57).func_228303_a_(0.0902F, -6.4946F, -4.8579F, 2.0F, 5.0F, 2.0F, 5.0F, true);

		LeftArm_r7 = new ModelRenderer(this);
		LeftArm_r7.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(LeftArm_r7);
		setRotationAngle(LeftArm_r7, 2.5808F, 0.2367F, -2.9918F);
		LeftArm_r7.func_78784_a(60, 42).func_228303_a_(2.2126F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r7.func_78784_a(60, 42).func_228303_a_(-1.0124F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r7.func_78784_a(60, 42).func_228303_a_(-4.0874F, -10.7232F, 11.5045F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r8 = new ModelRenderer(this);
		LeftArm_r8.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(LeftArm_r8);
		setRotationAngle(LeftArm_r8, 2.8731F, 0.2367F, -2.9918F);
		LeftArm_r8.func_78784_a(60, 36).func_228303_a_(-1.0124F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r8.func_78784_a(60, 36).func_228303_a_(2.2126F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r8.func_78784_a(60, 36).func_228303_a_(-4.0874F, -11.4646F, 14.1901F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r9 = new ModelRenderer(this);
		LeftArm_r9.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(LeftArm_r9);
		setRotationAngle(LeftArm_r9, 2.7466F, 0.7416F, -2.9672F);
		LeftArm_r9.func_78784_a(60, 36).func_228303_a_(0.6836F, -12.9724F, 10.0103F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r10 = new ModelRenderer(this);
		LeftArm_r10.func_78793_a(0.6496F, 16.2605F, -19.6392F);
		LeftArm2.func_78792_a(LeftArm_r10);
		setRotationAngle(LeftArm_r10, 2.4543F, 0.7416F, -2.9672F);
		LeftArm_r10.func_78784_a(60, 42).func_228303_a_(0.6836F, -10.9624F, 7.0675F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		RightArm_r15 = new ModelRenderer(this);
		RightArm_r15.func_78793_a(-2.0F, -1.2F, -2.0F);
		LeftArm2.func_78792_a(RightArm_r15);
		setRotationAngle(RightArm_r15, 0.0F, 0.0F, 0.2618F);
		RightArm_r15.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, true);

		RightArm_r16 = new ModelRenderer(this);
		RightArm_r16.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(RightArm_r16);
		setRotationAngle(RightArm_r16, 0.5236F, 0.0F, 0.2618F);
		RightArm_r16.func_78784_a(0, 50).func_228303_a_(1.8085F, -19.1465F, -11.7754F, 4.0F, 10.0F, 4.0F, 4.45F, true);

		LeftArm_r11 = new ModelRenderer(this);
		LeftArm_r11.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(LeftArm_r11);
		setRotationAngle(LeftArm_r11, -1.3705F, -0.1144F, 0.1857F);
		LeftArm_r11.func_78784_a(45, 35).func_228303_a_(-0.5359F, -6.065F, 5.8016F, 6.0F, 5.0F, 1.0F, 2.875F, false);

		LeftArm_r12 = new ModelRenderer(this);
		// This mirrors the right-arm piece at pivot x -15: the pivot is at +15, and the box at x
		// -21.4841 to -20.4841 reflects 20.4841 to 21.4841.
		LeftArm_r12.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r12);
		setRotationAngle(LeftArm_r12, -0.9734F, -0.1144F, 0.1857F);
		LeftArm_r12.func_78784_a(60, 42).func_228303_a_(-21.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r13 = new ModelRenderer(this);
		LeftArm_r13.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(LeftArm_r13);
		setRotationAngle(LeftArm_r13, -0.9734F, -0.1144F, 0.1857F);
		LeftArm_r13.func_78784_a(60, 42).func_228303_a_(3.7391F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r13.func_78784_a(60, 42).func_228303_a_(0.5141F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r13.func_78784_a(60, 42).func_228303_a_(-2.5609F, -9.8943F, 10.7065F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r14 = new ModelRenderer(this);
		LeftArm_r14.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(LeftArm_r14);
		setRotationAngle(LeftArm_r14, -0.6811F, -0.1144F, 0.1857F);
		LeftArm_r14.func_78784_a(60, 36).func_228303_a_(-2.5609F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r14.func_78784_a(60, 36).func_228303_a_(3.7391F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r14.func_78784_a(60, 36).func_228303_a_(0.5141F, -10.9009F, 13.1871F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r15 = new ModelRenderer(this);
		LeftArm_r15.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(LeftArm_r15);
		setRotationAngle(LeftArm_r15, -1.1868F, -0.5793F, 0.3993F);
		LeftArm_r15.func_78784_a(60, 42).func_228303_a_(1.474F, -9.6294F, 5.9486F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r16 = new ModelRenderer(this);
		LeftArm_r16.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(LeftArm_r16);
		setRotationAngle(LeftArm_r16, -0.8944F, -0.5793F, 0.3993F);
		LeftArm_r16.func_78784_a(60, 36).func_228303_a_(1.474F, -12.0185F, 8.5546F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r17 = new ModelRenderer(this);
		LeftArm_r17.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r17);
		setRotationAngle(LeftArm_r17, -0.6811F, -0.1144F, 0.1857F);
		LeftArm_r17.func_78784_a(60, 36).func_228303_a_(-21.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		RightArm_r17 = new ModelRenderer(this);
		RightArm_r17.func_78793_a(-12.4004F, 22.8999F, 18.999F);
		LeftArm2.func_78792_a(RightArm_r17);
		setRotationAngle(RightArm_r17, 1.3603F, -0.0779F, 0.2502F);
		RightArm_r17.func_78784_a(56, 57).func_228303_a_(1.6412F, -7.6097F, -4.7903F, 2.0F, 5.0F, 2.0F, 5.0F, true);
	}

	/**
	 * This per-frame pose hook is empty, so the entity's motion and look angles never change any
	 * part. Only the constructor's angles apply.
	 */
	@Override
	public void func_225597_a_(Entity entity, float f, float f1, float f2, float f3, float f4) {
		
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		
		// Only the roots are drawn. Each one draws its attached children with its own pivot and
		// rotation applied on the matrix stack, so a new part needs to be attached under a root to
		// be seen.
		susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		bone2.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		
	}

	/**
	 * Overwrites all three angles, in radians, on the part. It is used only during construction
	 * here, so each part's angles stay fixed after that.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
