/*
 * Builds a fixed bone-like figure from textured boxes: one spine and two rib cages, each a tree of
 * ModelRenderer parts laid out once in the constructor. The constructor gives every part a pivot,
 * an optional rotation from setRotationAngle, a texture offset and one box. Rotated boxes hang as
 * children under a root part, so their pivots are relative to that root. Rendering draws only the
 * three roots, and each root draws its own children. The pose-update method is empty, so the shape
 * never moves with the entity; the right cage is a mirrored copy of the left one.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Typed on the base Entity class, so the model accepts any entity; no entity data is read anywhere
 * in it.
 */
public class ModelPinkSusanooStage1 extends EntityModel<Entity>
{
	/**
	 * Every part is final and assigned exactly once in the constructor. Only Spine, LeftRibs and
	 * RightRibs are rendered directly; each cube_r part is reached through the root it was added
	 * to.
	 */
	private final ModelRenderer Spine;
	private final ModelRenderer cube_r1;
	private final ModelRenderer cube_r2;
	private final ModelRenderer cube_r3;
	private final ModelRenderer LeftRibs;
	private final ModelRenderer cube_r4;
	private final ModelRenderer cube_r5;
	private final ModelRenderer cube_r6;
	private final ModelRenderer cube_r7;
	private final ModelRenderer cube_r8;
	private final ModelRenderer cube_r9;
	private final ModelRenderer cube_r10;
	private final ModelRenderer cube_r11;
	private final ModelRenderer cube_r12;
	private final ModelRenderer cube_r13;
	private final ModelRenderer cube_r14;
	private final ModelRenderer cube_r15;
	private final ModelRenderer cube_r16;
	private final ModelRenderer cube_r17;
	private final ModelRenderer cube_r18;
	private final ModelRenderer cube_r19;
	private final ModelRenderer cube_r20;
	private final ModelRenderer cube_r21;
	private final ModelRenderer cube_r22;
	private final ModelRenderer cube_r23;
	private final ModelRenderer RightRibs;
	private final ModelRenderer cube_r24;
	private final ModelRenderer cube_r25;
	private final ModelRenderer cube_r26;
	private final ModelRenderer cube_r27;
	private final ModelRenderer cube_r28;
	private final ModelRenderer cube_r29;
	private final ModelRenderer cube_r30;
	private final ModelRenderer cube_r31;
	private final ModelRenderer cube_r32;
	private final ModelRenderer cube_r33;
	private final ModelRenderer cube_r34;
	private final ModelRenderer cube_r35;
	private final ModelRenderer cube_r36;
	private final ModelRenderer cube_r37;
	private final ModelRenderer cube_r38;
	private final ModelRenderer cube_r39;
	private final ModelRenderer cube_r40;
	private final ModelRenderer cube_r41;
	private final ModelRenderer cube_r42;
	private final ModelRenderer cube_r43;

	/**
	 * The order inside each block matters: the texture offset must be set before the box is added,
	 * because the box takes its UVs from the offset current at that moment. Rotation and pivot may
	 * be set before or after, since they are only read at render time.
	 */
	public ModelPinkSusanooStage1()
	{
		// Texture is 32 by 32 pixels, and every UV region below fits in it. The largest, a 2x2x8
		// box at (10,6), spans u 10..30 (2*(8+2) = 20 wide) and v 6..16 (8+2 = 10 tall).
		field_78090_t = 32;
		field_78089_u = 32;

		Spine = new ModelRenderer(this);
		// Pivot at y = 24, the standard ground line of entity model space, where y grows downward.
		// The box spans y -10..0 from there, so it rises from the ground up to 10 pixels above it.
		Spine.func_78793_a(0.0F, 24.0F, 0.0F);
		// The 0.25 inflation grows the box by a quarter pixel on each side without changing its
		// 2x10x2 UV footprint, which covers u 0..8 and v 13..25 from offset (0,13).
		Spine.func_78784_a(0, 13).func_228303_a_(-1.0F, -10.0F, 9.0F, 2.0F, 10.0F, 2.0F, 0.25F, false);

		cube_r1 = new ModelRenderer(this);
		// A child's pivot is relative to its parent's pivot, so this one sits about 34 pixels
		// above Spine's pivot at y 24, near y -10 in model space.
		cube_r1.func_78793_a(0.0F, -34.2053F, 9.6346F);
		Spine.func_78792_a(cube_r1);
		// Angles are in radians; 0.1178 tilts this segment about 6.75 degrees around X.
		setRotationAngle(cube_r1, 0.1178F, 0.0F, 0.0F);
		// The UV region at (23,0) spans u 23..31, which ends one pixel inside the 32-pixel texture
		// edge.
		cube_r1.func_78784_a(23, 0).func_228303_a_(-1.0F, -4.7F, -1.525F, 2.0F, 8.0F, 2.0F, 0.225F, false);

		cube_r2 = new ModelRenderer(this);
		cube_r2.func_78793_a(0.0F, -23.3783F, 8.8339F);
		Spine.func_78792_a(cube_r2);
		setRotationAngle(cube_r2, -0.0393F, 0.0F, 0.0F);
		cube_r2.func_78784_a(0, 0).func_228303_a_(-1.0F, -7.25F, -0.625F, 2.0F, 10.0F, 2.0F, 0.25F, false);

		cube_r3 = new ModelRenderer(this);
		cube_r3.func_78793_a(0.0F, -15.5F, 10.0F);
		Spine.func_78792_a(cube_r3);
		setRotationAngle(cube_r3, 0.0873F, 0.0F, 0.0F);
		cube_r3.func_78784_a(9, 0).func_228303_a_(-1.0F, -4.875F, -1.475F, 2.0F, 10.0F, 2.0F, 0.225F, false);

		LeftRibs = new ModelRenderer(this);
		// LeftRibs is a separate root and is not added to Spine, so moving Spine would not carry
		// the ribs along. It must be rendered on its own, as render does.
		LeftRibs.func_78793_a(10.3874F, 15.5785F, -0.0215F);

		cube_r4 = new ModelRenderer(this);
		cube_r4.func_78793_a(4.3963F, 1.4013F, -11.8418F);
		LeftRibs.func_78792_a(cube_r4);
		// The small 2x2x4 boxes all share UV (0,26) and so show the same texture patch. The -0.1
		// inflation shrinks each side by a tenth of a pixel.
		setRotationAngle(cube_r4, 0.0919F, 0.6221F, 0.1567F);
		cube_r4.func_78784_a(0, 26).func_228303_a_(-0.65F, -1.0F, -2.05F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r5 = new ModelRenderer(this);
		cube_r5.func_78793_a(4.5906F, -7.4771F, -12.3673F);
		LeftRibs.func_78792_a(cube_r5);
		setRotationAngle(cube_r5, 0.0924F, 0.6308F, 0.0311F);
		cube_r5.func_78784_a(0, 26).func_228303_a_(-0.65F, -1.0F, -2.25F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r6 = new ModelRenderer(this);
		cube_r6.func_78793_a(6.0857F, -16.9718F, -8.0962F);
		LeftRibs.func_78792_a(cube_r6);
		setRotationAngle(cube_r6, 0.0865F, 0.5308F, -0.1236F);
		cube_r6.func_78784_a(0, 26).func_228303_a_(0.55F, -1.025F, -7.0F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r7 = new ModelRenderer(this);
		cube_r7.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r7);
		setRotationAngle(cube_r7, 0.0809F, 0.396F, -0.0708F);
		// Here the pivot stays shared with the top rib row and the box itself is pushed out, so
		// the rotation swings it around that shared pivot rather than around its own centre.
		cube_r7.func_78784_a(0, 26).func_228303_a_(7.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r8 = new ModelRenderer(this);
		// cube_r8 to cube_r11 share this pivot and differ only in Y rotation (0.0958, -0.4523,
		// -0.8692, -1.2311). That fans four 8-long boxes around a curve to form one rib row.
		cube_r8.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r8);
		setRotationAngle(cube_r8, 0.075F, 0.0958F, 0.1102F);
		cube_r8.func_78784_a(10, 6).func_228303_a_(5.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r9 = new ModelRenderer(this);
		cube_r9.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r9);
		setRotationAngle(cube_r9, 0.083F, -0.4523F, 0.0667F);
		cube_r9.func_78784_a(10, 6).func_228303_a_(2.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r10 = new ModelRenderer(this);
		cube_r10.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r10);
		setRotationAngle(cube_r10, 0.1158F, -0.8692F, 0.0145F);
		cube_r10.func_78784_a(10, 6).func_228303_a_(2.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r11 = new ModelRenderer(this);
		cube_r11.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r11);
		setRotationAngle(cube_r11, 0.2256F, -1.2311F, -0.1101F);
		// The last box of each row uses UV (10,17), a separate patch covering v 17..27 below the
		// (10,6) patch at v 6..16, so the two do not overlap.
		cube_r11.func_78784_a(10, 17).func_228303_a_(4.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r12 = new ModelRenderer(this);
		// The next row repeats the same four boxes 8.3 pixels higher with a different Z tilt. For
		// example, cube_r8's Z is 0.1102 and cube_r15's is -0.0163, a shift of about -0.1265 that
		// also appears between cube_r9 and cube_r14.
		cube_r12.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r12);
		setRotationAngle(cube_r12, 0.2256F, -1.2311F, -0.2366F);
		cube_r12.func_78784_a(10, 17).func_228303_a_(4.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r13 = new ModelRenderer(this);
		cube_r13.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r13);
		setRotationAngle(cube_r13, 0.1158F, -0.8692F, -0.1121F);
		cube_r13.func_78784_a(10, 6).func_228303_a_(2.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r14 = new ModelRenderer(this);
		cube_r14.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r14);
		setRotationAngle(cube_r14, 0.083F, -0.4523F, -0.0598F);
		cube_r14.func_78784_a(10, 6).func_228303_a_(2.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r15 = new ModelRenderer(this);
		cube_r15.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r15);
		setRotationAngle(cube_r15, 0.075F, 0.0958F, -0.0163F);
		cube_r15.func_78784_a(10, 6).func_228303_a_(5.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r16 = new ModelRenderer(this);
		// Third row, about 16.7 pixels up; the box offsets are adjusted slightly from the lower
		// rows, such as 4.6884 against 4.7086 for the last box.
		cube_r16.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r16);
		setRotationAngle(cube_r16, 0.2256F, -1.2311F, -0.3806F);
		cube_r16.func_78784_a(10, 17).func_228303_a_(4.6884F, -0.852F, 4.3806F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r17 = new ModelRenderer(this);
		cube_r17.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r17);
		setRotationAngle(cube_r17, 0.1158F, -0.8692F, -0.2561F);
		cube_r17.func_78784_a(10, 6).func_228303_a_(2.6531F, -0.827F, -1.3479F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r18 = new ModelRenderer(this);
		cube_r18.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r18);
		setRotationAngle(cube_r18, 0.083F, -0.4523F, -0.2038F);
		cube_r18.func_78784_a(10, 6).func_228303_a_(2.7616F, -0.852F, -7.1941F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r19 = new ModelRenderer(this);
		cube_r19.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r19);
		setRotationAngle(cube_r19, 0.075F, 0.0958F, -0.1603F);
		cube_r19.func_78784_a(10, 6).func_228303_a_(5.7693F, -0.827F, -11.5168F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r20 = new ModelRenderer(this);
		// Top row, sharing cube_r7's pivot; it is pushed back by -2.6893 in Z with its own box
		// offsets, rather than repeating the lower rows.
		cube_r20.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r20);
		setRotationAngle(cube_r20, 0.075F, 0.0958F, -0.0949F);
		cube_r20.func_78784_a(10, 6).func_228303_a_(5.5462F, -0.8946F, -8.8239F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r21 = new ModelRenderer(this);
		cube_r21.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r21);
		setRotationAngle(cube_r21, 0.083F, -0.4523F, -0.1384F);
		cube_r21.func_78784_a(10, 6).func_228303_a_(3.9784F, -0.9196F, -4.7815F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r22 = new ModelRenderer(this);
		cube_r22.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r22);
		setRotationAngle(cube_r22, 0.1158F, -0.8692F, -0.1906F);
		cube_r22.func_78784_a(10, 6).func_228303_a_(4.746F, -0.8946F, 0.3612F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r23 = new ModelRenderer(this);
		cube_r23.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r23);
		setRotationAngle(cube_r23, 0.2256F, -1.2311F, -0.3152F);
		cube_r23.func_78784_a(10, 17).func_228303_a_(7.2548F, -0.9196F, 5.2262F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		RightRibs = new ModelRenderer(this);
		// Mirror of LeftRibs: the root pivot X is negated, and each child negates its pivot X and
		// its Y and Z rotations while keeping X rotation. Each box's start X becomes -(x + width).
		// For example, cube_r7's box starts at 7.8072 with width 2, so cube_r24's starts at
		// -9.8072.
		RightRibs.func_78793_a(-10.3874F, 15.5785F, -0.0215F);

		cube_r24 = new ModelRenderer(this);
		cube_r24.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r24);
		setRotationAngle(cube_r24, 0.0809F, -0.396F, 0.0708F);
		// The final true flips the texture horizontally on this box, so mirrored geometry shows
		// the same UV patch facing the right way. All right-side boxes set it and no left-side box
		// does.
		cube_r24.func_78784_a(0, 26).func_228303_a_(-9.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r25 = new ModelRenderer(this);
		cube_r25.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r25);
		// Matches cube_r20 (0.0958, -0.0949 become -0.0958, 0.0949), so the right cage's parts are
		// listed in a different order but pair one to one with the left.
		setRotationAngle(cube_r25, 0.075F, -0.0958F, 0.0949F);
		cube_r25.func_78784_a(10, 6).func_228303_a_(-7.5462F, -0.8946F, -8.8239F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r26 = new ModelRenderer(this);
		cube_r26.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r26);
		setRotationAngle(cube_r26, 0.083F, 0.4523F, 0.1384F);
		cube_r26.func_78784_a(10, 6).func_228303_a_(-5.9784F, -0.9196F, -4.7815F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r27 = new ModelRenderer(this);
		cube_r27.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r27);
		setRotationAngle(cube_r27, 0.1158F, 0.8692F, 0.1906F);
		cube_r27.func_78784_a(10, 6).func_228303_a_(-6.746F, -0.8946F, 0.3612F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r28 = new ModelRenderer(this);
		cube_r28.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r28);
		setRotationAngle(cube_r28, 0.2256F, 1.2311F, 0.3152F);
		cube_r28.func_78784_a(10, 17).func_228303_a_(-9.2548F, -0.9196F, 5.2262F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r29 = new ModelRenderer(this);
		cube_r29.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r29);
		setRotationAngle(cube_r29, 0.075F, -0.0958F, -0.1102F);
		cube_r29.func_78784_a(10, 6).func_228303_a_(-7.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r30 = new ModelRenderer(this);
		cube_r30.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r30);
		setRotationAngle(cube_r30, 0.075F, -0.0958F, 0.0163F);
		cube_r30.func_78784_a(10, 6).func_228303_a_(-7.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r31 = new ModelRenderer(this);
		cube_r31.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r31);
		setRotationAngle(cube_r31, 0.075F, -0.0958F, 0.1603F);
		cube_r31.func_78784_a(10, 6).func_228303_a_(-7.7693F, -0.827F, -11.5168F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r32 = new ModelRenderer(this);
		// Mirrors cube_r5: box X -0.65 with width 2 becomes -(−0.65 + 2) = -1.35, which keeps the
		// rotated box symmetric about the mirrored pivot.
		cube_r32.func_78793_a(-4.5906F, -7.4771F, -12.3673F);
		RightRibs.func_78792_a(cube_r32);
		setRotationAngle(cube_r32, 0.0924F, -0.6308F, -0.0311F);
		cube_r32.func_78784_a(0, 26).func_228303_a_(-1.35F, -1.0F, -2.25F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r33 = new ModelRenderer(this);
		cube_r33.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r33);
		setRotationAngle(cube_r33, 0.083F, 0.4523F, 0.0598F);
		cube_r33.func_78784_a(10, 6).func_228303_a_(-4.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r34 = new ModelRenderer(this);
		cube_r34.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r34);
		setRotationAngle(cube_r34, 0.1158F, 0.8692F, 0.1121F);
		cube_r34.func_78784_a(10, 6).func_228303_a_(-4.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r35 = new ModelRenderer(this);
		cube_r35.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r35);
		setRotationAngle(cube_r35, 0.2256F, 1.2311F, 0.2366F);
		cube_r35.func_78784_a(10, 17).func_228303_a_(-6.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r36 = new ModelRenderer(this);
		cube_r36.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r36);
		setRotationAngle(cube_r36, 0.2256F, 1.2311F, 0.3806F);
		cube_r36.func_78784_a(10, 17).func_228303_a_(-6.6884F, -0.852F, 4.3806F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r37 = new ModelRenderer(this);
		cube_r37.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r37);
		setRotationAngle(cube_r37, 0.1158F, 0.8692F, 0.2561F);
		cube_r37.func_78784_a(10, 6).func_228303_a_(-4.6531F, -0.827F, -1.3479F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r38 = new ModelRenderer(this);
		cube_r38.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r38);
		setRotationAngle(cube_r38, 0.083F, 0.4523F, 0.2038F);
		cube_r38.func_78784_a(10, 6).func_228303_a_(-4.7616F, -0.852F, -7.1941F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r39 = new ModelRenderer(this);
		cube_r39.func_78793_a(-6.0857F, -16.9718F, -8.0962F);
		RightRibs.func_78792_a(cube_r39);
		setRotationAngle(cube_r39, 0.0865F, -0.5308F, 0.1236F);
		cube_r39.func_78784_a(0, 26).func_228303_a_(-2.55F, -1.025F, -7.0F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r40 = new ModelRenderer(this);
		cube_r40.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r40);
		setRotationAngle(cube_r40, 0.083F, 0.4523F, -0.0667F);
		cube_r40.func_78784_a(10, 6).func_228303_a_(-4.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r41 = new ModelRenderer(this);
		cube_r41.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r41);
		setRotationAngle(cube_r41, 0.1158F, 0.8692F, -0.0145F);
		cube_r41.func_78784_a(10, 6).func_228303_a_(-4.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r42 = new ModelRenderer(this);
		cube_r42.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r42);
		setRotationAngle(cube_r42, 0.2256F, 1.2311F, 0.1101F);
		cube_r42.func_78784_a(10, 17).func_228303_a_(-6.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r43 = new ModelRenderer(this);
		cube_r43.func_78793_a(-4.3963F, 1.4013F, -11.8418F);
		RightRibs.func_78792_a(cube_r43);
		setRotationAngle(cube_r43, 0.0919F, -0.6221F, -0.1567F);
		cube_r43.func_78784_a(0, 26).func_228303_a_(-1.35F, -1.0F, -2.05F, 2.0F, 2.0F, 4.0F, -0.1F, true);
	}

	/**
	 * Nothing is posed per frame, so the entity, limb swing, age and head angles are ignored.
	 * Angles stay exactly as the constructor set them.
	 */
	@Override
	public void func_225597_a_(Entity entity, float f, float f1, float f2, float f3, float f4)
	{
	}

	/**
	 * Each root applies its own pivot and rotation to the matrix stack, then draws its box and its
	 * children with the same light, overlay and tint. Parts added to no root are never drawn.
	 */
	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha)
	{
		Spine.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		LeftRibs.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		RightRibs.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Writes the X, Y and Z angles in radians straight onto the part; the values overwrite any
	 * earlier ones and take effect on the next render, not immediately.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z)
	{
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
