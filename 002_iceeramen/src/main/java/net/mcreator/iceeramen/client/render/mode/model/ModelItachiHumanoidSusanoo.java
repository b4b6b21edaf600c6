/*
 * Builds a fixed tree of textured boxes (a head, a body and two arms) and poses it from entity
 * movement before rendering. The constructor sets every pivot, base angle and box once.
 * func_225597_a_ turns limb swing and head angles into an UpperBodyPose, and applyUpperBodyPose
 * writes those angles onto the head pivot, body and arm parts. func_225598_a_ then draws the two
 * roots, and everything else is drawn through bone2's children. Pose angles live in the shared
 * ModelRenderer fields, so the last pose applied before a render is the one drawn.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelItachiHumanoidSusanoo extends EntityModel<Entity> {

	/**
	 * Rest tilt of both arms about X, in radians (about 15 degrees). applyUpperBodyPose adds pose
	 * angles on top of it instead of replacing it.
	 */
	private static final float ARM_BASE_X = 0.2618F;
	private final ModelRenderer susanoo;
	/**
	 * Parent of headPosePivot, Body3 and both arm groups, so turning it turns the whole figure.
	 */
	private final ModelRenderer bone2;
	/**
	 * The only head part that applyUpperBodyPose rotates, so every head box turns about this
	 * point.
	 */
	private final ModelRenderer headPosePivot;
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


	public ModelItachiHumanoidSusanoo() {
		// Texture sheet is 64 by 64. Every texture offset below, such as (60, 42) for a 1x5x1 box,
		// has to fit inside it.
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.susanoo = new ModelRenderer(this);
		this.susanoo.func_78793_a(-45.0F, 40.0F, 30.0F);

		this.bone2 = new ModelRenderer(this);
		this.bone2.func_78793_a(0.0F, 24.0F, 0.0F);
		// A half turn about X followed by a half turn about Z equals a half turn about Y, so the
		// figure stays upright but faces the other way.
		setRotationAngle(this.bone2, -3.1416F, 0.0F, 3.1416F);

		this.headPosePivot = new ModelRenderer(this);
		this.headPosePivot.func_78793_a(0.0F, -46.475F, 0.0F);
		this.bone2.func_78792_a(this.headPosePivot);

		this.Head3 = new ModelRenderer(this);
		// These offsets cancel those of Head_r1 (-45 + 45, 38.475 - 38.475 and 30 - 30 all give
		// 0), so Head_r1 sits exactly on headPosePivot's point.
		this.Head3.func_78793_a(-45.0F, 38.475F, 30.0F);
		this.headPosePivot.func_78792_a(this.Head3);

		this.Head_r1 = new ModelRenderer(this);
		this.Head_r1.func_78793_a(45.0F, -38.475F, -30.0F);
		this.Head3.func_78792_a(this.Head_r1);
		setRotationAngle(this.Head_r1, -0.1527F, 0.0F, 0.0F);
		// An 8-unit cube grown by 6 on every side, which draws 20 units wide.
		this.Head_r1.func_78784_a(0, 0).func_228303_a_(-4.0F, -4.0F, -1.775F, 8.0F, 8.0F, 8.0F, 6.0F, false);

		this.bone = new ModelRenderer(this);
		// Has no rotation of its own, so the Head_r2 to Head_r8 boxes follow Head3 and
		// headPosePivot unchanged.
		this.bone.func_78793_a(45.25F, -45.4141F, -34.3141F);
		this.Head3.func_78792_a(this.bone);

		this.Head_r2 = new ModelRenderer(this);
		this.Head_r2.func_78793_a(0.0F, 0.0F, -1.3F);
		this.bone.func_78792_a(this.Head_r2);
		setRotationAngle(this.Head_r2, 1.6799F, 0.0F, 0.0F);
		// Head_r2 to Head_r6 share texture region (0, 24) and differ only in pivot, X angle and
		// growth, giving a chain of tilted blocks.
		this.Head_r2.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.0F, false);

		this.Head_r3 = new ModelRenderer(this);
		this.Head_r3.func_78793_a(0.0F, 12.9359F, 2.2146F);
		this.bone.func_78792_a(this.Head_r3);
		setRotationAngle(this.Head_r3, 2.9016F, 0.0F, 0.0F);
		this.Head_r3.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 4.0F, 8.575F, false);

		this.Head_r4 = new ModelRenderer(this);
		this.Head_r4.func_78793_a(0.0F, 3.2661F, 0.6298F);
		this.bone.func_78792_a(this.Head_r4);
		setRotationAngle(this.Head_r4, 2.2035F, 0.0F, 0.0F);
		this.Head_r4.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.0F, false);

		this.Head_r5 = new ModelRenderer(this);
		this.Head_r5.func_78793_a(0.0F, -4.3211F, 0.9803F);
		this.bone.func_78792_a(this.Head_r5);
		setRotationAngle(this.Head_r5, 0.9817F, 0.0F, 0.0F);
		this.Head_r5.func_78784_a(0, 24).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 7.375F, false);

		this.Head_r6 = new ModelRenderer(this);
		this.Head_r6.func_78793_a(0.0F, -2.4044F, 5.1489F);
		this.bone.func_78792_a(this.Head_r6);
		setRotationAngle(this.Head_r6, 0.4581F, 0.0F, 0.0F);
		this.Head_r6.func_78784_a(0, 24).func_228303_a_(-2.0F, -0.125F, -2.3F, 4.0F, 4.0F, 4.0F, 9.375F, false);

		this.Head_r7 = new ModelRenderer(this);
		this.Head_r7.func_78793_a(1.3618F, 9.0039F, 6.2642F);
		this.bone.func_78792_a(this.Head_r7);
		setRotationAngle(this.Head_r7, 1.5529F, 0.1424F, 1.4217F);
		// Head_r7 and Head_r8 are a mirror pair: Y and Z angles negated, the mirror flag flipped,
		// and pivots at 1.3618 and -1.8618.
		this.Head_r7.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, true);

		this.Head_r8 = new ModelRenderer(this);
		this.Head_r8.func_78793_a(-1.8618F, 9.0039F, 6.2642F);
		this.bone.func_78792_a(this.Head_r8);
		setRotationAngle(this.Head_r8, 1.5529F, -0.1424F, -1.4217F);
		this.Head_r8.func_78784_a(0, 16).func_228303_a_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 8.0F, false);

		this.Body3 = new ModelRenderer(this);
		this.Body3.func_78793_a(-45.0F, -8.0F, 30.0F);
		this.bone2.func_78792_a(this.Body3);
		// The box runs from x 41 to 49, centred on 45. Together with the pivot at -45 it is
		// centred on bone2's origin. Growth 8.5 makes it 25 by 34 by 21 units.
		this.Body3.func_78784_a(16, 16).func_228303_a_(41.0F, -17.525F, -32.0F, 8.0F, 17.0F, 4.0F, 8.5F, false);

		this.cube_r1 = new ModelRenderer(this);
		// cube_r1 and cube_r2 sit at 45 plus and minus 4.775 inside Body3, which is plus and minus
		// 4.775 from the centre in bone2 space. They tilt by opposite Z angles.
		this.cube_r1.func_78793_a(49.775F, -26.475F, -29.675F);
		this.Body3.func_78792_a(this.cube_r1);
		setRotationAngle(this.cube_r1, 0.0F, 0.0F, -0.5672F);
		this.cube_r1.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, true);

		this.cube_r2 = new ModelRenderer(this);
		this.cube_r2.func_78793_a(40.225F, -26.475F, -29.675F);
		this.Body3.func_78792_a(this.cube_r2);
		setRotationAngle(this.cube_r2, 0.0F, 0.0F, 0.5672F);
		this.cube_r2.func_78784_a(47, 0).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 2.5F, false);

		this.RightArm2 = new ModelRenderer(this);
		this.RightArm2.func_78793_a(15.0F, -30.0F, 2.0F);
		this.bone2.func_78792_a(this.RightArm2);
		// Only this base angle is set here. applyUpperBodyPose later rewrites all three angles and
		// keeps ARM_BASE_X in X.
		setRotationAngle(this.RightArm2, ARM_BASE_X, 0.0F, 0.0F);

		this.RightArm_r1 = new ModelRenderer(this);
		// An x of -15 cancels the parent's 15, so this pivot lies on bone2's centre line, shared
		// by most boxes in this arm.
		this.RightArm_r1.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.RightArm_r1);
		setRotationAngle(this.RightArm_r1, -1.3705F, 0.1144F, -0.1857F);
		this.RightArm_r1.func_78784_a(45, 35).func_228303_a_(22.7091F, -3.0823F, 6.3492F, 6.0F, 5.0F, 1.0F, 2.875F, true);

		this.RightArm_r2 = new ModelRenderer(this);
		this.RightArm_r2.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.RightArm_r2);
		setRotationAngle(this.RightArm_r2, -0.9734F, 0.1144F, -0.1857F);
		// Four 1x5x1 boxes in a row along x share one texture region. RightArm_r3 repeats the row
		// at another angle with 1x4x1 boxes.
		this.RightArm_r2.func_78784_a(60, 42).func_228303_a_(29.7341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		this.RightArm_r2.func_78784_a(60, 42).func_228303_a_(20.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		this.RightArm_r2.func_78784_a(60, 42).func_228303_a_(23.4341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);
		this.RightArm_r2.func_78784_a(60, 42).func_228303_a_(26.6591F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		this.RightArm_r3 = new ModelRenderer(this);
		this.RightArm_r3.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.RightArm_r3);
		setRotationAngle(this.RightArm_r3, -0.6811F, 0.1144F, -0.1857F);
		this.RightArm_r3.func_78784_a(60, 36).func_228303_a_(29.7341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		this.RightArm_r3.func_78784_a(60, 36).func_228303_a_(26.6591F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		this.RightArm_r3.func_78784_a(60, 36).func_228303_a_(23.4341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);
		this.RightArm_r3.func_78784_a(60, 36).func_228303_a_(20.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		this.RightArm_r4 = new ModelRenderer(this);
		this.RightArm_r4.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.RightArm_r4);
		setRotationAngle(this.RightArm_r4, -1.1868F, 0.5793F, -0.3993F);
		this.RightArm_r4.func_78784_a(60, 42).func_228303_a_(23.2448F, -15.9559F, 16.0207F, 1.0F, 5.0F, 1.0F, 0.5F, true);

		this.RightArm_r5 = new ModelRenderer(this);
		this.RightArm_r5.func_78793_a(12.1172F, 32.9167F, 29.6758F);
		this.RightArm2.func_78792_a(this.RightArm_r5);
		setRotationAngle(this.RightArm_r5, -1.6709F, 0.0538F, -0.2112F);
		this.RightArm_r5.func_78784_a(0, 37).func_228303_a_(-2.9334F, 1.1811F, -6.7901F, 8.0F, 8.0F, 1.0F, 8.0F, true);

		this.LeftArm_r1 = new ModelRenderer(this);
		this.LeftArm_r1.func_78793_a(7.034F, 17.5873F, -2.0F);
		// Attached to RightArm2 despite its name, so it moves with the right arm group.
		this.RightArm2.func_78792_a(this.LeftArm_r1);
		setRotationAngle(this.LeftArm_r1, 0.5236F, 0.0F, -0.2618F);
		this.LeftArm_r1.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, false);

		this.LeftArm_r2 = new ModelRenderer(this);
		this.LeftArm_r2.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.LeftArm_r2);
		setRotationAngle(this.LeftArm_r2, 1.3603F, 0.0779F, -0.2502F);
		this.LeftArm_r2.func_78784_a(56, 57).func_228303_a_(24.2806F, -10.7682F, -8.4406F, 2.0F, 5.0F, 2.0F, 5.0F, false);

		this.LeftArm_r3 = new ModelRenderer(this);
		this.LeftArm_r3.func_78793_a(2.0F, -1.2F, -2.0F);
		this.RightArm2.func_78792_a(this.LeftArm_r3);
		setRotationAngle(this.LeftArm_r3, 0.0F, 0.0F, -0.2618F);
		this.LeftArm_r3.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, false);

		this.RightArm_r6 = new ModelRenderer(this);
		this.RightArm_r6.func_78793_a(-15.0F, 26.8988F, 25.0119F);
		this.RightArm2.func_78792_a(this.RightArm_r6);
		setRotationAngle(this.RightArm_r6, -0.8944F, 0.5793F, -0.3993F);
		this.RightArm_r6.func_78784_a(60, 36).func_228303_a_(23.2448F, -15.1737F, 20.0226F, 1.0F, 4.0F, 1.0F, 0.5F, true);

		this.LeftArm2 = new ModelRenderer(this);
		// Mirror of RightArm2: pivot x negated, same base tilt. Each child below mirrors one child
		// of RightArm2.
		this.LeftArm2.func_78793_a(-15.0F, -30.0F, 2.0F);
		this.bone2.func_78792_a(this.LeftArm2);
		setRotationAngle(this.LeftArm2, ARM_BASE_X, 0.0F, 0.0F);

		this.LeftArm_r4 = new ModelRenderer(this);
		this.LeftArm_r4.func_78793_a(-12.1172F, 32.9167F, 29.6758F);
		this.LeftArm2.func_78792_a(this.LeftArm_r4);
		// Mirrors RightArm_r5 with Y and Z negated. The right box spans x -2.9334 to 5.0666, and
		// this one spans -5.0666 to 2.9334.
		setRotationAngle(this.LeftArm_r4, -1.6709F, -0.0538F, 0.2112F);
		this.LeftArm_r4.func_78784_a(0, 37).func_228303_a_(-5.0666F, 1.1811F, -6.7901F, 8.0F, 8.0F, 1.0F, 8.0F, false);

		this.RightArm_r7 = new ModelRenderer(this);
		this.RightArm_r7.func_78793_a(-2.0F, -1.2F, -2.0F);
		this.LeftArm2.func_78792_a(this.RightArm_r7);
		setRotationAngle(this.RightArm_r7, 0.0F, 0.0F, 0.2618F);
		this.RightArm_r7.func_78784_a(32, 48).func_228303_a_(-2.0F, 2.0F, -2.0F, 4.0F, 4.0F, 4.0F, 5.075F, true);

		this.RightArm_r8 = new ModelRenderer(this);
		this.RightArm_r8.func_78793_a(-7.034F, 17.5873F, -2.0F);
		this.LeftArm2.func_78792_a(this.RightArm_r8);
		setRotationAngle(this.RightArm_r8, 0.5236F, 0.0F, 0.2618F);
		this.RightArm_r8.func_78784_a(0, 50).func_228303_a_(-2.0F, -3.0F, 3.15F, 4.0F, 10.0F, 4.0F, 4.45F, true);

		this.LeftArm_r5 = new ModelRenderer(this);
		this.LeftArm_r5.func_78793_a(15.0F, 26.8988F, 25.0119F);
		this.LeftArm2.func_78792_a(this.LeftArm_r5);
		setRotationAngle(this.LeftArm_r5, -1.3705F, -0.1144F, 0.1857F);
		// Mirrors RightArm_r1. The right box spans x 22.7091 to 28.7091, and this one spans
		// -28.7091 to -22.7091, with the mirror flag flipped.
		this.LeftArm_r5.func_78784_a(45, 35).func_228303_a_(-28.7091F, -3.0823F, 6.3492F, 6.0F, 5.0F, 1.0F, 2.875F, false);

		this.LeftArm_r6 = new ModelRenderer(this);
		this.LeftArm_r6.func_78793_a(15.0F, 26.8988F, 25.0119F);
		this.LeftArm2.func_78792_a(this.LeftArm_r6);
		setRotationAngle(this.LeftArm_r6, -0.9734F, -0.1144F, 0.1857F);
		this.LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-21.4841F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		this.LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-24.4341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		this.LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-27.6591F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);
		this.LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-30.7341F, -6.9319F, 10.0581F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		this.LeftArm_r7 = new ModelRenderer(this);
		this.LeftArm_r7.func_78793_a(15.0F, 26.8988F, 25.0119F);
		this.LeftArm2.func_78792_a(this.LeftArm_r7);
		setRotationAngle(this.LeftArm_r7, -0.6811F, -0.1144F, 0.1857F);
		this.LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-30.7341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		this.LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-21.4841F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		this.LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-24.4341F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);
		this.LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-27.6591F, -8.2511F, 11.7124F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		this.LeftArm_r8 = new ModelRenderer(this);
		this.LeftArm_r8.func_78793_a(15.0F, 26.8988F, 25.0119F);
		this.LeftArm2.func_78792_a(this.LeftArm_r8);
		setRotationAngle(this.LeftArm_r8, -1.1868F, -0.5793F, 0.3993F);
		this.LeftArm_r8.func_78784_a(60, 42).func_228303_a_(-24.2448F, -15.9559F, 16.0207F, 1.0F, 5.0F, 1.0F, 0.5F, false);

		this.LeftArm_r9 = new ModelRenderer(this);
		this.LeftArm_r9.func_78793_a(15.0F, 26.8988F, 25.0119F);
		this.LeftArm2.func_78792_a(this.LeftArm_r9);
		setRotationAngle(this.LeftArm_r9, -0.8944F, -0.5793F, 0.3993F);
		this.LeftArm_r9.func_78784_a(60, 36).func_228303_a_(-24.2448F, -15.1737F, 20.0226F, 1.0F, 4.0F, 1.0F, 0.5F, false);

		this.RightArm_r9 = new ModelRenderer(this);
		this.RightArm_r9.func_78793_a(15.0F, 26.8988F, 25.0119F);
		// Attached to LeftArm2 despite its name. It mirrors LeftArm_r2 on the right arm group.
		this.LeftArm2.func_78792_a(this.RightArm_r9);
		setRotationAngle(this.RightArm_r9, 1.3603F, -0.0779F, 0.2502F);
		this.RightArm_r9.func_78784_a(56, 57).func_228303_a_(-26.2806F, -10.7682F, -8.4406F, 2.0F, 5.0F, 2.0F, 5.0F, true);
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Both roots get the same matrix stack, light, overlay and colour. The head, body and arm
		// boxes are reached only as descendants of bone2.
		susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		bone2.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void applyUpperBodyPose(UpperBodyPose pose) {
		// A null pose falls back to all-zero angles, which leaves the arms at ARM_BASE_X and the
		// body and head level.
		UpperBodyPose resolved = pose == null ? UpperBodyPose.identity() : pose;
		// Body3's angles are replaced, not added to. Its rest rotation is zero. The head and arms
		// are its siblings under bone2, so they do not follow a body turn.
		setRotationAngle(this.Body3, resolved.bodyX, resolved.bodyY, resolved.bodyZ);
		// bone2 is flipped by PI, which mirrors the X and Z axes of its children
		setRotationAngle(this.headPosePivot, -resolved.headX, resolved.headY, -resolved.headZ);
		// Head3 is reset each time so that head rotation comes only from headPosePivot.
		setRotationAngle(this.Head3, 0.0F, 0.0F, 0.0F);
		// X adds to the rest tilt, while Y and Z replace any earlier value. Example: a pose
		// rightArmX of -1 gives 0.2618 - 1 = -0.7382.
		setRotationAngle(this.RightArm2, ARM_BASE_X + resolved.rightArmX, resolved.rightArmY, resolved.rightArmZ);
		setRotationAngle(this.LeftArm2, ARM_BASE_X + resolved.leftArmX, resolved.leftArmY, resolved.leftArmZ);
	}

	/**
	 * Overwrites all three angles in radians on the given part. Nothing accumulates, so calling it
	 * twice keeps only the second set.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}

	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// The π phase shift makes the arms swing opposite each other. With limbSwing 0 and
		// limbSwingAmount 1, the right arm gets cos(π) = -1 and the left gets cos(0) = 1.
		float rightArmX = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * limbSwingAmount;
		float leftArmX = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
		// Head angles arrive in degrees and are converted: a headPitch of 30 becomes about 0.5236.
		// The body and all Z angles stay zero.
		applyUpperBodyPose(UpperBodyPose.of(
			0.0F, 0.0F, 0.0F,
			headPitch * ((float) Math.PI / 180F),
			netHeadYaw * ((float) Math.PI / 180F),
			0.0F,
			rightArmX, 0.0F, 0.0F,
			leftArmX, 0.0F, 0.0F
		));
	}

	/**
	 * Immutable set of twelve rotation angles in radians for body, head, right arm and left arm.
	 * Values are passed through as given, and the head's X and Z are negated only when applied.
	 */
	public static final class UpperBodyPose {
		/**
		 * A single shared all-zero instance. This is safe to reuse because every field is final.
		 */
		private static final UpperBodyPose IDENTITY = new UpperBodyPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		public final float bodyX;
		public final float bodyY;
		public final float bodyZ;
		public final float headX;
		public final float headY;
		public final float headZ;
		public final float rightArmX;
		public final float rightArmY;
		public final float rightArmZ;
		public final float leftArmX;
		public final float leftArmY;
		public final float leftArmZ;

		private UpperBodyPose(float bodyX, float bodyY, float bodyZ,
			float headX, float headY, float headZ,
			float rightArmX, float rightArmY, float rightArmZ,
			float leftArmX, float leftArmY, float leftArmZ) {
			this.bodyX = bodyX;
			this.bodyY = bodyY;
			this.bodyZ = bodyZ;
			this.headX = headX;
			this.headY = headY;
			this.headZ = headZ;
			this.rightArmX = rightArmX;
			this.rightArmY = rightArmY;
			this.rightArmZ = rightArmZ;
			this.leftArmX = leftArmX;
			this.leftArmY = leftArmY;
			this.leftArmZ = leftArmZ;
		}

		/**
		 * Returns the same shared instance on every call.
		 */
		public static UpperBodyPose identity() {
			return IDENTITY;
		}

		/**
		 * Always makes a new pose. Arguments go in body, head, right arm, left arm order, each as
		 * X, Y, Z.
		 */
		public static UpperBodyPose of(float bodyX, float bodyY, float bodyZ,
			float headX, float headY, float headZ,
			float rightArmX, float rightArmY, float rightArmZ,
			float leftArmX, float leftArmY, float leftArmZ) {
			return new UpperBodyPose(
				bodyX, bodyY, bodyZ,
				headX, headY, headZ,
				rightArmX, rightArmY, rightArmZ,
				leftArmX, leftArmY, leftArmZ
			);
		}
	}
}
