/*
 * Builds one fixed humanoid entity model for the Minecraft client renderer, with a head, a body
 * and two arms. The constructor creates a tree of ModelRenderer parts once, giving each part a
 * pivot, optional rotation and textured boxes, and attaches everything visible under the root
 * bone2. setRotationAngle is the helper the constructor uses to fix each part's angles. The render
 * method draws the two top-level parts with the caller's matrix stack, vertex buffer, light and
 * tint, and child parts inherit their parents' transforms. The per-frame pose hook is empty, so
 * the shape built here never moves.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Typed on plain Entity, so any entity renderer can use it; no method here reads anything from the
 * entity.
 */
public class ModelPinkItachiHumanoidSusanoo extends EntityModel<Entity> {
	private final ModelRenderer susanoo;
	/**
	 * Root of all the boxes in the model: head, body and both arms are reached only through this
	 * part.
	 */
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
	private final ModelRenderer Body3;
	private final ModelRenderer cube_r1;
	private final ModelRenderer cube_r2;
	private final ModelRenderer RightArm2;
	private final ModelRenderer RightArm_r1;
	private final ModelRenderer RightArm_r2;
	private final ModelRenderer RightArm_r3;
	private final ModelRenderer RightArm_r4;
	private final ModelRenderer RightArm_r5;
	private final ModelRenderer LeftArm_r1;
	private final ModelRenderer LeftArm_r2;
	private final ModelRenderer LeftArm_r3;
	private final ModelRenderer RightArm_r6;
	private final ModelRenderer LeftArm2;
	private final ModelRenderer LeftArm_r4;
	private final ModelRenderer RightArm_r7;
	private final ModelRenderer RightArm_r8;
	private final ModelRenderer LeftArm_r5;
	private final ModelRenderer LeftArm_r6;
	private final ModelRenderer LeftArm_r7;
	private final ModelRenderer LeftArm_r8;
	private final ModelRenderer LeftArm_r9;
	private final ModelRenderer RightArm_r9;

	public ModelPinkItachiHumanoidSusanoo() {
		// Texture size in pixels; every texture offset plus its box's unfolded layout must fit
		// inside 64 by 64. For example, the 2x5x2 boxes at (56, 57) use u from 56 to 64 (2 times
		// (2 + 2) wide) and v from 57 to 64 (2 + 5 high), exactly reaching the edge.
		field_78090_t = 64;
		field_78089_u = 64;

		susanoo = new ModelRenderer(this);
		// Pivots are in model pixels and are divided by 16 when drawn, so (-45, 40, 30) is about
		// 2.8, 2.5 and 1.9 blocks from the model origin.
		susanoo.func_78793_a(-45.0F, 40.0F, 30.0F);
		

		bone2 = new ModelRenderer(this);
		bone2.func_78793_a(0.0F, 24.0F, 0.0F);
		// -3.1416 about X and 3.1416 about Z are each about a half turn. Together they keep y and
		// negate x and z, which is a half turn about the vertical axis, so the tree faces the
		// other way without turning upside down. Child coordinates below are laid out in this
		// turned frame.
		setRotationAngle(bone2, -3.1416F, 0.0F, 3.1416F);
		

		Head3 = new ModelRenderer(this);
		Head3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Head3);
		

		Head_r1 = new ModelRenderer(this);
		// This pivot undoes Head3's (-45, -8, 30) in x and z, so the head lands at x 0, z 0 on
		// bone2 and y -8 + -38.475 = -46.475.
		Head_r1.func_78793_a(45.0F, -38.475F, -30.0F);
		Head3.func_78792_a(Head_r1);
		setRotationAngle(Head_r1, -0.1527F, 0.0F, 0.0F);
		// An 8x8x8 box from (-4, -4, -1.775), using texture offset (0, 0). The 6.0 grows every
		// face outward by 6 pixels, so it draws 20 pixels per side while its texture still uses
		// the unscaled 8x8x8 layout. false means the texture is not mirrored.
		Head_r1.func_78784_a(0, 0).func_228303_a_(-4.0F, -4.0F, -1.775F, 8.0F, 8.0F, 8.0F, 6.0F, false);

		bone = new ModelRenderer(this);
		// Groups the seven crest pieces Head_r2 to Head_r8; their pivots are measured from this
		// point.
		bone.func_78793_a(45.25F, -45.4141F, -34.3141F);
		Head3.func_78792_a(bone);
		

		Head_r2 = new ModelRenderer(this);
		Head_r2.func_78793_a(0.0F, 0.0F, -1.3F);
		bone.func_78792_a(Head_r2);
		// Angles are in radians; 1.6799 is about 96 degrees about X.
		setRotationAngle(Head_r2, 1.6799F, 0.0F, 0.0F);
		Head_r2.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.0F, false);

		Head_r3 = new ModelRenderer(this);
		Head_r3.func_78793_a(0.0F, 12.9359F, 2.2146F);
		bone.func_78792_a(Head_r3);
		setRotationAngle(Head_r3, 2.9016F, 0.0F, 0.0F);
		Head_r3.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 4.0F, 8.575F, false);

		Head_r4 = new ModelRenderer(this);
		Head_r4.func_78793_a(0.0F, 3.2661F, 0.6298F);
		bone.func_78792_a(Head_r4);
		setRotationAngle(Head_r4, 2.2035F, 0.0F, 0.0F);
		Head_r4.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.0F, false);

		Head_r5 = new ModelRenderer(this);
		Head_r5.func_78793_a(0.0F, -4.3211F, 0.9803F);
		bone.func_78792_a(Head_r5);
		setRotationAngle(Head_r5, 0.9817F, 0.0F, 0.0F);
		Head_r5.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.375F, false);

		Head_r6 = new ModelRenderer(this);
		Head_r6.func_78793_a(0.0F, -2.4044F, 5.1489F);
		bone.func_78792_a(Head_r6);
		setRotationAngle(Head_r6, 0.4581F, 0.0F, 0.0F);
		Head_r6.func_78784_a(0, 24).func_228303_a_(-2.0F, -0.125F, -2.3F, 4.0F, 4.0F, 4.0F, 9.375F, false);

		Head_r7 = new ModelRenderer(this);
		Head_r7.func_78793_a(1.3618F, 9.0039F, 6.2642F);
		bone.func_78792_a(Head_r7);
		setRotationAngle(Head_r7, 1.5529F, 0.1424F, 1.4217F);
		// Head_r7 and Head_r8 mirror each other. Their x pivots 1.3618 and -1.8618 sit
		// symmetrically about -0.25, which bone's 45.25 and Head3's -45 move onto the centre line
		// x 0. Their Y and Z angles flip sign, and only Head_r7 sets the mirror flag so that its
		// texture flips to match.
		Head_r7.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		Head_r8 = new ModelRenderer(this);
		Head_r8.func_78793_a(-1.8618F, 9.0039F, 6.2642F);
		bone.func_78792_a(Head_r8);
		setRotationAngle(Head_r8, 1.5529F, -0.1424F, -1.4217F);
		Head_r8.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		Body3 = new ModelRenderer(this);
		Body3.func_78793_a(-45.0F, -8.0F, 30.0F);
		bone2.func_78792_a(Body3);
		// The corner (41, -17.525, -32) plus Body3's pivot (-45, -8, 30) spans x -4 to 4 and z -2
		// to 2, centred on bone2. The 8.5 inflation widens the 8-pixel width to 25.
		Body3.func_78784_a(16, 16).func_228303_a_(41.0F, -17.525F, -32.0F, 8.0F, 17.0F, 4.0F, 8.5F, false);

		cube_r1 = new ModelRenderer(this);
		// Pivot x values 49.775 and 40.225 lie 4.775 on either side of 45, which Body3's -45 maps
		// to ±4.775. The Z angles ±0.5672 (about 32.5 degrees) make the two pieces mirror images.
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
		// 0.2618 rad is 15 degrees and tilts this arm and every child with it; LeftArm2 uses the
		// same tilt so both arms match.
		setRotationAngle(RightArm2, 0.2618F, 0.0F, 0.0F);
		

		RightArm_r1 = new ModelRenderer(this);
		// x -15 undoes RightArm2's 15, so several children share this pivot, and their boxes are
		// placed by large offsets instead.
		RightArm_r1.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r1);
		setRotationAngle(RightArm_r1, -1.3705F, 0.1144F, -0.1857F);
		RightArm_r1.func_78784_a(45, 35).func_228303_a_(22.7091F, -3.0823F, 6.3492F, 6.0F, 5.0F, 1.0F, 2.875F, true);

		RightArm_r2 = new ModelRenderer(this);
		RightArm_r2.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r2);
		setRotationAngle(RightArm_r2, -0.9734F, 0.1144F, -0.1857F);
		// Four 1x5x1 spikes share y and z and differ only in x (20.4841, 23.4341, 26.6591,
		// 29.7341), about 3 pixels apart. RightArm_r3 repeats the row with 1x4x1 boxes at a
		// smaller X angle.
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(29.7341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(20.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(23.4341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		RightArm_r2.func_78784_a(60, 42).func_228303_a_(26.6591F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r3 = new ModelRenderer(this);
		RightArm_r3.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r3);
		setRotationAngle(RightArm_r3, -0.6811F, 0.1144F, -0.1857F);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(29.7341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(26.6591F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(23.4341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		RightArm_r3.func_78784_a(60, 36).func_228303_a_(20.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		RightArm_r4 = new ModelRenderer(this);
		RightArm_r4.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r4);
		setRotationAngle(RightArm_r4, -1.1868F, 0.5793F, -0.3993F);
		RightArm_r4.func_78784_a(60, 42).func_228303_a_(23.2448F, -15.9559F, 16.0207F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		RightArm_r5 = new ModelRenderer(this);
		RightArm_r5.func_78793_a(12.1172F, 32.9167F, 29.6758F);
		RightArm2.func_78792_a(RightArm_r5);
		setRotationAngle(RightArm_r5, -1.6709F, 0.0538F, -0.2112F);
		// Mirrors LeftArm_r4: that box starts at x -5.0666, and with a width of 8 it ends at
		// 2.9334, the negation of this start.
		RightArm_r5.func_78784_a(0, 37).func_228303_a_(-2.9334F, 1.1811F, -6.7901F, 8.0F, 8.0F, 1.0F, 8.0F, true);

		LeftArm_r1 = new ModelRenderer(this);
		LeftArm_r1.func_78793_a(7.034F, 17.5873F, -2.0F);
		RightArm2.func_78792_a(LeftArm_r1);
		setRotationAngle(LeftArm_r1, 0.5236F, 0.0F, -0.2618F);
		LeftArm_r1.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, false);

		LeftArm_r2 = new ModelRenderer(this);
		LeftArm_r2.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(LeftArm_r2);
		setRotationAngle(LeftArm_r2, 1.3603F, 0.0779F, -0.2502F);
		LeftArm_r2.func_78784_a(56, 57).func_228303_a_(24.2806F, -10.7682F, -8.4406F, 2.0F, 5.0F, 2.0F, 5.0F, false);

		LeftArm_r3 = new ModelRenderer(this);
		LeftArm_r3.func_78793_a(2.0F, -1.2F, -2.0F);
		RightArm2.func_78792_a(LeftArm_r3);
		setRotationAngle(LeftArm_r3, 0.0F, 0.0F, -0.2618F);
		LeftArm_r3.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, false);

		RightArm_r6 = new ModelRenderer(this);
		RightArm_r6.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		RightArm2.func_78792_a(RightArm_r6);
		setRotationAngle(RightArm_r6, -0.8944F, 0.5793F, -0.3993F);
		RightArm_r6.func_78784_a(60, 36).func_228303_a_(23.2448F, -15.1737F, 20.0226F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		LeftArm2 = new ModelRenderer(this);
		// LeftArm2 mirrors RightArm2 through x 0. The children below negate the x pivots, the Y
		// and Z angles and the box x ranges, and they swap the mirror flags. For example,
		// RightArm_r1's box x 22.7091 to 28.7091 becomes -28.7091 to -22.7091 in LeftArm_r5.
		LeftArm2.func_78793_a(-15.0F, -30.0F, 2.0F);
		bone2.func_78792_a(LeftArm2);
		setRotationAngle(LeftArm2, 0.2618F, 0.0F, 0.0F);
		

		LeftArm_r4 = new ModelRenderer(this);
		LeftArm_r4.func_78793_a(-12.1172F, 32.9167F, 29.6758F);
		LeftArm2.func_78792_a(LeftArm_r4);
		setRotationAngle(LeftArm_r4, -1.6709F, -0.0538F, 0.2112F);
		LeftArm_r4.func_78784_a(0, 37).func_228303_a_(-5.0666F, 1.1811F, -6.7901F, 8.0F, 8.0F, 1.0F, 8.0F, false);

		RightArm_r7 = new ModelRenderer(this);
		RightArm_r7.func_78793_a(-2.0F, -1.2F, -2.0F);
		LeftArm2.func_78792_a(RightArm_r7);
		setRotationAngle(RightArm_r7, 0.0F, 0.0F, 0.2618F);
		RightArm_r7.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, true);

		RightArm_r8 = new ModelRenderer(this);
		RightArm_r8.func_78793_a(-7.034F, 17.5873F, -2.0F);
		LeftArm2.func_78792_a(RightArm_r8);
		setRotationAngle(RightArm_r8, 0.5236F, 0.0F, 0.2618F);
		RightArm_r8.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, true);

		LeftArm_r5 = new ModelRenderer(this);
		LeftArm_r5.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r5);
		setRotationAngle(LeftArm_r5, -1.3705F, -0.1144F, 0.1857F);
		LeftArm_r5.func_78784_a(45, 35).func_228303_a_(-28.7091F, -3.0823F, 6.3492F, 6.0F, 5.0F, 1.0F, 2.875F, false);

		LeftArm_r6 = new ModelRenderer(this);
		LeftArm_r6.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r6);
		setRotationAngle(LeftArm_r6, -0.9734F, -0.1144F, 0.1857F);
		LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-21.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-24.4341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-27.6591F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-30.7341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r7 = new ModelRenderer(this);
		LeftArm_r7.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r7);
		setRotationAngle(LeftArm_r7, -0.6811F, -0.1144F, 0.1857F);
		LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-30.7341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-21.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-24.4341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-27.6591F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		LeftArm_r8 = new ModelRenderer(this);
		LeftArm_r8.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r8);
		setRotationAngle(LeftArm_r8, -1.1868F, -0.5793F, 0.3993F);
		LeftArm_r8.func_78784_a(60, 42).func_228303_a_(-24.2448F, -15.9559F, 16.0207F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		LeftArm_r9 = new ModelRenderer(this);
		LeftArm_r9.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(LeftArm_r9);
		setRotationAngle(LeftArm_r9, -0.8944F, -0.5793F, 0.3993F);
		LeftArm_r9.func_78784_a(60, 36).func_228303_a_(-24.2448F, -15.1737F, 20.0226F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		RightArm_r9 = new ModelRenderer(this);
		RightArm_r9.func_78793_a(15.0F, 26.8988F, 25.0119F);
		LeftArm2.func_78792_a(RightArm_r9);
		setRotationAngle(RightArm_r9, 1.3603F, -0.0779F, 0.2502F);
		RightArm_r9.func_78784_a(56, 57).func_228303_a_(-26.2806F, -10.7682F, -8.4406F, 2.0F, 5.0F, 2.0F, 5.0F, true);
	}

	/**
	 * Called before drawing with the entity and its animation values; the body is empty, so the
	 * angles set in the constructor are kept for every entity and frame.
	 */
	@Override
	public void func_225597_a_(Entity e, float f, float f1, float f2, float f3, float f4) {
	
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
			float red, float green, float blue, float alpha) {
		// Draws susanoo first and then bone2. Each part pushes its own pivot and rotation onto the
		// matrix stack, draws its boxes and then its children, so the whole head, body and arm
		// tree comes from bone2's single call. Light, overlay and colour pass through unchanged.
		susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		bone2.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Sets the three angles in radians directly, replacing earlier values rather than adding to
	 * them. The renderer reads them at draw time, so calling this before or after attaching the
	 * part as a child gives the same result.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
