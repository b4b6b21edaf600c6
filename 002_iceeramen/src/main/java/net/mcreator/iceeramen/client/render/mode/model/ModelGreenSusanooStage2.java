/*
 * Builds a fixed, textured model of a head, spine, two mirrored rib cages and two arms. The
 * constructor creates every part and links each one under a parent through func_78792_a. Susanoo
 * is the root, with Head, Spine, LeftRibs, RightRibs, RightArm and LeftArm below it and the
 * numbered cube_r groups below those. For each group the constructor sets a pivot with
 * func_78793_a, angles through setRotationAngle, and then boxes with func_78784_a and
 * func_228303_a_. The pose hook does nothing, so these angles never change after construction.
 * Rendering passes everything to the root alone.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelGreenSusanooStage2 extends EntityModel<Entity> {
	/**
	 * Root of the part tree and the only part the render override calls directly; a part that is
	 * not linked somewhere beneath it through func_78792_a is never handed the render arguments.
	 */
	private final ModelRenderer Susanoo;
	/**
	 * Parent of cube_r1, the only group holding the two head boxes.
	 */
	private final ModelRenderer Head;
	/**
	 * Each cube_r field holds one group with its own pivot and angles. The number follows
	 * construction order, and the parent is set by the block that builds it: cube_r1 under Head,
	 * r2 to r11 under Spine, r12 to r31 under LeftRibs, r32 to r51 under RightRibs, r52 to r64
	 * under RightArm and r65 to r77 under LeftArm.
	 */
	private final ModelRenderer cube_r1;
	/**
	 * Parent of ten spine groups, cube_r2 to cube_r11, stacked along negative y at roughly z 8.5
	 * to 10.
	 */
	private final ModelRenderer Spine;
	private final ModelRenderer cube_r2;
	private final ModelRenderer cube_r3;
	private final ModelRenderer cube_r4;
	private final ModelRenderer cube_r5;
	private final ModelRenderer cube_r6;
	private final ModelRenderer cube_r7;
	private final ModelRenderer cube_r8;
	private final ModelRenderer cube_r9;
	private final ModelRenderer cube_r10;
	private final ModelRenderer cube_r11;
	/**
	 * Parent of twenty left rib groups; RightRibs holds the mirrored twenty.
	 */
	private final ModelRenderer LeftRibs;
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
	private final ModelRenderer cube_r24;
	private final ModelRenderer cube_r25;
	private final ModelRenderer cube_r26;
	private final ModelRenderer cube_r27;
	private final ModelRenderer cube_r28;
	private final ModelRenderer cube_r29;
	private final ModelRenderer cube_r30;
	private final ModelRenderer cube_r31;
	/**
	 * Mirror of LeftRibs: each child has negated x in pivot and box, negated y and z angles, and
	 * the boolean argument set to true.
	 */
	private final ModelRenderer RightRibs;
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
	private final ModelRenderer cube_r44;
	private final ModelRenderer cube_r45;
	private final ModelRenderer cube_r46;
	private final ModelRenderer cube_r47;
	private final ModelRenderer cube_r48;
	private final ModelRenderer cube_r49;
	private final ModelRenderer cube_r50;
	private final ModelRenderer cube_r51;
	/**
	 * Parent of thirteen right arm groups; several of them carry three boxes laid end to end.
	 */
	private final ModelRenderer RightArm;
	private final ModelRenderer cube_r52;
	private final ModelRenderer cube_r53;
	private final ModelRenderer cube_r54;
	private final ModelRenderer cube_r55;
	private final ModelRenderer cube_r56;
	private final ModelRenderer cube_r57;
	private final ModelRenderer cube_r58;
	private final ModelRenderer cube_r59;
	private final ModelRenderer cube_r60;
	private final ModelRenderer cube_r61;
	private final ModelRenderer cube_r62;
	private final ModelRenderer cube_r63;
	private final ModelRenderer cube_r64;
	/**
	 * Parent of thirteen left arm groups whose angles mirror the right arm's, although its own
	 * pivot does not mirror RightArm's.
	 */
	private final ModelRenderer LeftArm;
	private final ModelRenderer cube_r65;
	private final ModelRenderer cube_r66;
	private final ModelRenderer cube_r67;
	private final ModelRenderer cube_r68;
	private final ModelRenderer cube_r69;
	private final ModelRenderer cube_r70;
	private final ModelRenderer cube_r71;
	private final ModelRenderer cube_r72;
	private final ModelRenderer cube_r73;
	private final ModelRenderer cube_r74;
	private final ModelRenderer cube_r75;
	private final ModelRenderer cube_r76;
	private final ModelRenderer cube_r77;

	/**
	 * Builds the whole tree in one pass. A child's block always comes after its parent's
	 * assignment, because func_78792_a is called on the parent field, which must already hold an
	 * object.
	 */
	public ModelGreenSusanooStage2() {
		// Both are set to 32. Across every func_78784_a call below, the first argument stays
		// between 0 and 24 and the second between 0 and 28.
		field_78090_t = 32;
		field_78089_u = 32;

		// Susanoo gets a pivot but no setRotationAngle call, so its angles stay at the library
		// default. Its children's pivots are therefore plain offsets from this point, with no
		// rotation applied to them.
		Susanoo = new ModelRenderer(this);
		Susanoo.func_78793_a(-0.0205F, -20.191F, 5.1429F);


		Head = new ModelRenderer(this);
		// Zero pivot, so Head shares Susanoo's point, and cube_r1 under it shares that point too.
		Head.func_78793_a(0.0F, 0.0F, 0.0F);
		Susanoo.func_78792_a(Head);


		cube_r1 = new ModelRenderer(this);
		cube_r1.func_78793_a(0.0F, 0.0F, 0.0F);
		Head.func_78792_a(cube_r1);
		// Small tilts in radians on all three axes; both head boxes below turn together because
		// they belong to the same group.
		setRotationAngle(cube_r1, 0.297F, 0.0351F, 0.0267F);
		cube_r1.func_78784_a(11, 0).func_228303_a_(-1.1632F, 2.8717F, -3.4049F, 2.0F, 2.0F, 3.0F, 2.0F, false);
		// Same group as the box above. Its seventh argument, 4.5, is larger than any other in the
		// model; the next largest is 2.0 on the box above.
		cube_r1.func_78784_a(9, 6).func_228303_a_(-1.0632F, -2.4533F, -1.0299F, 2.0F, 2.0F, 2.0F, 4.5F, false);

		Spine = new ModelRenderer(this);
		// This pivot cancels Susanoo's: the two vectors sum to (0, 24, 0). Spine's children are
		// therefore placed relative to a point at x 0 and z 0.
		Spine.func_78793_a(0.0205F, 44.191F, -5.1429F);
		Susanoo.func_78792_a(Spine);


		cube_r2 = new ModelRenderer(this);
		// cube_r2 to cube_r6 each add one box at texture offset (24, 28), sized 2 by 2 by 2, with
		// 0.725 as the seventh argument. Only their pivots and x angles differ, which spaces them
		// out as round knobs along the spine.
		cube_r2.func_78793_a(0.0F, -6.8386F, 10.2265F);
		Spine.func_78792_a(cube_r2);
		setRotationAngle(cube_r2, -0.2269F, 0.0F, 0.0F);
		cube_r2.func_78784_a(24, 28).func_228303_a_(-1.0F, 0.275F, -1.975F, 2.0F, 2.0F, 2.0F, 0.725F, false);

		cube_r3 = new ModelRenderer(this);
		cube_r3.func_78793_a(0.0F, -13.4987F, 9.4971F);
		Spine.func_78792_a(cube_r3);
		setRotationAngle(cube_r3, 0.1091F, 0.0F, 0.0F);
		cube_r3.func_78784_a(24, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 0.725F, false);

		cube_r4 = new ModelRenderer(this);
		cube_r4.func_78793_a(0.0F, -20.537F, 9.0839F);
		Spine.func_78792_a(cube_r4);
		setRotationAngle(cube_r4, 0.048F, 0.0F, 0.0F);
		cube_r4.func_78784_a(24, 28).func_228303_a_(-1.0F, -1.0F, -0.925F, 2.0F, 2.0F, 2.0F, 0.725F, false);

		cube_r5 = new ModelRenderer(this);
		// cube_r7, further down, uses this same pivot with a slightly larger x angle (0.2269
		// against 0.2051). A change to one pivot has to be copied to the other to keep the knob
		// and the long segment joined.
		cube_r5.func_78793_a(0.0F, -35.2769F, 8.4588F);
		Spine.func_78792_a(cube_r5);
		setRotationAngle(cube_r5, 0.2051F, 0.0F, 0.0F);
		cube_r5.func_78784_a(24, 28).func_228303_a_(-1.0F, -1.6398F, -0.9858F, 2.0F, 2.0F, 2.0F, 0.725F, false);

		cube_r6 = new ModelRenderer(this);
		cube_r6.func_78793_a(0.0F, -28.1747F, 9.5176F);
		Spine.func_78792_a(cube_r6);
		setRotationAngle(cube_r6, -0.0567F, 0.0F, 0.0F);
		cube_r6.func_78784_a(24, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 0.725F, false);

		cube_r7 = new ModelRenderer(this);
		cube_r7.func_78793_a(0.0F, -35.2769F, 8.4588F);
		Spine.func_78792_a(cube_r7);
		setRotationAngle(cube_r7, 0.2269F, 0.0F, 0.0F);
		// Long segment, 8 along y; the spine's long boxes (8, 10, 7 and 10 in cube_r7, r8, r10 and
		// r11) use 0.225 or 0.25 as the seventh argument, against 0.725 on the knobs.
		cube_r7.func_78784_a(23, 0).func_228303_a_(-1.0F, -3.3607F, -1.0282F, 2.0F, 8.0F, 2.0F, 0.225F, false);

		cube_r8 = new ModelRenderer(this);
		cube_r8.func_78793_a(0.0F, -23.3783F, 8.8339F);
		Spine.func_78792_a(cube_r8);
		setRotationAngle(cube_r8, -0.0393F, 0.0F, 0.0F);
		cube_r8.func_78784_a(0, 0).func_228303_a_(-1.0F, -7.25F, -0.625F, 2.0F, 10.0F, 2.0F, 0.25F, false);

		cube_r9 = new ModelRenderer(this);
		cube_r9.func_78793_a(0.0F, -14.4721F, 9.8362F);
		Spine.func_78792_a(cube_r9);
		setRotationAngle(cube_r9, 0.048F, 0.0F, 0.0F);
		// Only 2 long in y; it sits at y offset 2.075 inside its group, just below the cube_r3
		// knob pivot at y −13.4987.
		cube_r9.func_78784_a(0, 0).func_228303_a_(-1.0F, 2.075F, -1.0F, 2.0F, 2.0F, 2.0F, 0.225F, false);

		cube_r10 = new ModelRenderer(this);
		cube_r10.func_78793_a(0.0F, -18.05F, 10.0F);
		Spine.func_78792_a(cube_r10);
		setRotationAngle(cube_r10, 0.0873F, 0.0F, 0.0F);
		cube_r10.func_78784_a(0, 3).func_228303_a_(-1.0F, -1.875F, -1.475F, 2.0F, 7.0F, 2.0F, 0.225F, false);

		cube_r11 = new ModelRenderer(this);
		cube_r11.func_78793_a(0.0F, -5.0F, 10.0F);
		Spine.func_78792_a(cube_r11);
		setRotationAngle(cube_r11, -0.2007F, 0.0F, 0.0F);
		cube_r11.func_78784_a(0, 0).func_228303_a_(-1.0F, -5.15F, -2.1F, 2.0F, 10.0F, 2.0F, 0.25F, false);

		LeftRibs = new ModelRenderer(this);
		// Added to Susanoo's pivot this gives x 10.3873. RightRibs gives −10.3874, so the two
		// cages sit symmetric about x 0 to within 0.0001.
		LeftRibs.func_78793_a(10.4078F, 35.7696F, -5.1645F);
		Susanoo.func_78792_a(LeftRibs);


		cube_r12 = new ModelRenderer(this);
		// cube_r12 to cube_r15 are the short 4 long pieces at texture (0, 26) that close the front
		// of each rib row. Each has its own pivot near the front and a y angle between 0.396 and
		// 0.6308.
		cube_r12.func_78793_a(4.3963F, 1.4013F, -11.8418F);
		LeftRibs.func_78792_a(cube_r12);
		setRotationAngle(cube_r12, 0.0919F, 0.6221F, 0.1567F);
		cube_r12.func_78784_a(0, 26).func_228303_a_(-0.65F, -1.0F, -2.05F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r13 = new ModelRenderer(this);
		cube_r13.func_78793_a(4.5906F, -7.4771F, -12.3673F);
		LeftRibs.func_78792_a(cube_r13);
		setRotationAngle(cube_r13, 0.0924F, 0.6308F, 0.0311F);
		cube_r13.func_78784_a(0, 26).func_228303_a_(-0.65F, -1.0F, -2.25F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r14 = new ModelRenderer(this);
		cube_r14.func_78793_a(6.0857F, -16.9718F, -8.0962F);
		LeftRibs.func_78792_a(cube_r14);
		setRotationAngle(cube_r14, 0.0865F, 0.5308F, -0.1236F);
		cube_r14.func_78784_a(0, 26).func_228303_a_(0.55F, -1.025F, -7.0F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r15 = new ModelRenderer(this);
		cube_r15.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r15);
		setRotationAngle(cube_r15, 0.0809F, 0.396F, -0.0708F);
		cube_r15.func_78784_a(0, 26).func_228303_a_(7.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, false);

		cube_r16 = new ModelRenderer(this);
		// The lowest rib row: cube_r16 to r19 share pivot (0, 0, 0.925) and use the y angles
		// 0.0958, −0.4523, −0.8692 and −1.2311. Those steps curve the four 8 long boxes around the
		// side. The upper rows reuse the same x and y angles.
		cube_r16.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r16);
		setRotationAngle(cube_r16, 0.075F, 0.0958F, 0.1102F);
		cube_r16.func_78784_a(10, 6).func_228303_a_(5.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r17 = new ModelRenderer(this);
		cube_r17.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r17);
		setRotationAngle(cube_r17, 0.083F, -0.4523F, 0.0667F);
		cube_r17.func_78784_a(10, 6).func_228303_a_(2.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r18 = new ModelRenderer(this);
		cube_r18.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r18);
		setRotationAngle(cube_r18, 0.1158F, -0.8692F, 0.0145F);
		cube_r18.func_78784_a(10, 6).func_228303_a_(2.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r19 = new ModelRenderer(this);
		cube_r19.func_78793_a(0.0F, 0.0F, 0.925F);
		LeftRibs.func_78792_a(cube_r19);
		setRotationAngle(cube_r19, 0.2256F, -1.2311F, -0.1101F);
		cube_r19.func_78784_a(10, 17).func_228303_a_(4.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r20 = new ModelRenderer(this);
		// Second row, 8.3 higher. Its boxes match row one exactly, and each z angle is row one's
		// minus 0.1265. For example 0.1102 − 0.1265 gives −0.0163 here, and −0.1101 − 0.1265 gives
		// −0.2366.
		cube_r20.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r20);
		setRotationAngle(cube_r20, 0.2256F, -1.2311F, -0.2366F);
		cube_r20.func_78784_a(10, 17).func_228303_a_(4.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r21 = new ModelRenderer(this);
		cube_r21.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r21);
		setRotationAngle(cube_r21, 0.1158F, -0.8692F, -0.1121F);
		cube_r21.func_78784_a(10, 6).func_228303_a_(2.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r22 = new ModelRenderer(this);
		cube_r22.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r22);
		setRotationAngle(cube_r22, 0.083F, -0.4523F, -0.0598F);
		cube_r22.func_78784_a(10, 6).func_228303_a_(2.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r23 = new ModelRenderer(this);
		cube_r23.func_78793_a(0.0F, -8.3F, 0.25F);
		LeftRibs.func_78792_a(cube_r23);
		setRotationAngle(cube_r23, 0.075F, 0.0958F, -0.0163F);
		cube_r23.func_78784_a(10, 6).func_228303_a_(5.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r24 = new ModelRenderer(this);
		// Third row: z angles are row one's minus 0.2705, for example 0.0667 − 0.2705 gives
		// −0.2038. Box origins shift slightly from row one, such as y −0.827 or −0.852 instead of
		// −0.9875 or −1.0125.
		cube_r24.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r24);
		setRotationAngle(cube_r24, 0.2256F, -1.2311F, -0.3806F);
		cube_r24.func_78784_a(10, 17).func_228303_a_(4.6884F, -0.852F, 4.3806F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r25 = new ModelRenderer(this);
		cube_r25.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r25);
		setRotationAngle(cube_r25, 0.1158F, -0.8692F, -0.2561F);
		cube_r25.func_78784_a(10, 6).func_228303_a_(2.6531F, -0.827F, -1.3479F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r26 = new ModelRenderer(this);
		cube_r26.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r26);
		setRotationAngle(cube_r26, 0.083F, -0.4523F, -0.2038F);
		cube_r26.func_78784_a(10, 6).func_228303_a_(2.7616F, -0.852F, -7.1941F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r27 = new ModelRenderer(this);
		cube_r27.func_78793_a(0.0234F, -16.7365F, 0.0F);
		LeftRibs.func_78792_a(cube_r27);
		setRotationAngle(cube_r27, 0.075F, 0.0958F, -0.1603F);
		cube_r27.func_78784_a(10, 6).func_228303_a_(5.7693F, -0.827F, -11.5168F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r28 = new ModelRenderer(this);
		// Top row at y −24.665, which reuses cube_r15's pivot. Its z angles are row one's minus
		// 0.2051, for example 0.1102 − 0.2051 gives −0.0949. Its boxes are moved inward and back
		// compared with the rows below.
		cube_r28.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r28);
		setRotationAngle(cube_r28, 0.075F, 0.0958F, -0.0949F);
		cube_r28.func_78784_a(10, 6).func_228303_a_(5.5462F, -0.8946F, -8.8239F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r29 = new ModelRenderer(this);
		cube_r29.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r29);
		setRotationAngle(cube_r29, 0.083F, -0.4523F, -0.1384F);
		cube_r29.func_78784_a(10, 6).func_228303_a_(3.9784F, -0.9196F, -4.7815F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r30 = new ModelRenderer(this);
		cube_r30.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r30);
		setRotationAngle(cube_r30, 0.1158F, -0.8692F, -0.1906F);
		cube_r30.func_78784_a(10, 6).func_228303_a_(4.746F, -0.8946F, 0.3612F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		cube_r31 = new ModelRenderer(this);
		cube_r31.func_78793_a(0.0224F, -24.665F, -2.6893F);
		LeftRibs.func_78792_a(cube_r31);
		setRotationAngle(cube_r31, 0.2256F, -1.2311F, -0.3152F);
		cube_r31.func_78784_a(10, 17).func_228303_a_(7.2548F, -0.9196F, 5.2262F, 2.0F, 2.0F, 8.0F, -0.1F, false);

		RightRibs = new ModelRenderer(this);
		// Summed with Susanoo's pivot this gives x −10.3874. The groups below are listed in a
		// different order from LeftRibs, but each one pairs with a left group.
		RightRibs.func_78793_a(-10.3669F, 35.7696F, -5.1645F);
		Susanoo.func_78792_a(RightRibs);


		cube_r32 = new ModelRenderer(this);
		cube_r32.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r32);
		setRotationAngle(cube_r32, 0.0809F, -0.396F, 0.0708F);
		// Worked mirror of cube_r15: the left box spans x 7.8072 to 9.8072 (origin plus width 2),
		// so the right box starts at −(7.8072 + 2) = −9.8072. The pivot x and the y and z angles
		// flip sign, and the x angle stays 0.0809.
		cube_r32.func_78784_a(0, 26).func_228303_a_(-9.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r33 = new ModelRenderer(this);
		cube_r33.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r33);
		setRotationAngle(cube_r33, 0.075F, -0.0958F, 0.0949F);
		cube_r33.func_78784_a(10, 6).func_228303_a_(-7.5462F, -0.8946F, -8.8239F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r34 = new ModelRenderer(this);
		cube_r34.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r34);
		setRotationAngle(cube_r34, 0.083F, 0.4523F, 0.1384F);
		cube_r34.func_78784_a(10, 6).func_228303_a_(-5.9784F, -0.9196F, -4.7815F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r35 = new ModelRenderer(this);
		cube_r35.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r35);
		setRotationAngle(cube_r35, 0.1158F, 0.8692F, 0.1906F);
		cube_r35.func_78784_a(10, 6).func_228303_a_(-6.746F, -0.8946F, 0.3612F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r36 = new ModelRenderer(this);
		cube_r36.func_78793_a(-0.0224F, -24.665F, -2.6893F);
		RightRibs.func_78792_a(cube_r36);
		setRotationAngle(cube_r36, 0.2256F, 1.2311F, 0.3152F);
		cube_r36.func_78784_a(10, 17).func_228303_a_(-9.2548F, -0.9196F, 5.2262F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r37 = new ModelRenderer(this);
		cube_r37.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r37);
		setRotationAngle(cube_r37, 0.075F, -0.0958F, -0.1102F);
		cube_r37.func_78784_a(10, 6).func_228303_a_(-7.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r38 = new ModelRenderer(this);
		cube_r38.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r38);
		setRotationAngle(cube_r38, 0.075F, -0.0958F, 0.0163F);
		// Pairs with cube_r23: the z angle 0.0163 is the negation of cube_r23's −0.0163, which
		// keeps the per row z step mirrored on this side.
		cube_r38.func_78784_a(10, 6).func_228303_a_(-7.7952F, -0.9875F, -11.5022F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r39 = new ModelRenderer(this);
		cube_r39.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r39);
		setRotationAngle(cube_r39, 0.075F, -0.0958F, 0.1603F);
		cube_r39.func_78784_a(10, 6).func_228303_a_(-7.7693F, -0.827F, -11.5168F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r40 = new ModelRenderer(this);
		cube_r40.func_78793_a(-4.5906F, -7.4771F, -12.3673F);
		RightRibs.func_78792_a(cube_r40);
		setRotationAngle(cube_r40, 0.0924F, -0.6308F, -0.0311F);
		cube_r40.func_78784_a(0, 26).func_228303_a_(-1.35F, -1.0F, -2.25F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r41 = new ModelRenderer(this);
		cube_r41.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r41);
		setRotationAngle(cube_r41, 0.083F, 0.4523F, 0.0598F);
		cube_r41.func_78784_a(10, 6).func_228303_a_(-4.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r42 = new ModelRenderer(this);
		cube_r42.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r42);
		setRotationAngle(cube_r42, 0.1158F, 0.8692F, 0.1121F);
		cube_r42.func_78784_a(10, 6).func_228303_a_(-4.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r43 = new ModelRenderer(this);
		cube_r43.func_78793_a(0.0F, -8.3F, 0.25F);
		RightRibs.func_78792_a(cube_r43);
		setRotationAngle(cube_r43, 0.2256F, 1.2311F, 0.2366F);
		cube_r43.func_78784_a(10, 17).func_228303_a_(-6.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r44 = new ModelRenderer(this);
		cube_r44.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r44);
		setRotationAngle(cube_r44, 0.2256F, 1.2311F, 0.3806F);
		cube_r44.func_78784_a(10, 17).func_228303_a_(-6.6884F, -0.852F, 4.3806F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r45 = new ModelRenderer(this);
		cube_r45.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r45);
		setRotationAngle(cube_r45, 0.1158F, 0.8692F, 0.2561F);
		cube_r45.func_78784_a(10, 6).func_228303_a_(-4.6531F, -0.827F, -1.3479F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r46 = new ModelRenderer(this);
		cube_r46.func_78793_a(-0.0234F, -16.7365F, 0.0F);
		RightRibs.func_78792_a(cube_r46);
		setRotationAngle(cube_r46, 0.083F, 0.4523F, 0.2038F);
		cube_r46.func_78784_a(10, 6).func_228303_a_(-4.7616F, -0.852F, -7.1941F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r47 = new ModelRenderer(this);
		cube_r47.func_78793_a(-6.0857F, -16.9718F, -8.0962F);
		RightRibs.func_78792_a(cube_r47);
		setRotationAngle(cube_r47, 0.0865F, -0.5308F, 0.1236F);
		cube_r47.func_78784_a(0, 26).func_228303_a_(-2.55F, -1.025F, -7.0F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		cube_r48 = new ModelRenderer(this);
		cube_r48.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r48);
		setRotationAngle(cube_r48, 0.083F, 0.4523F, -0.0667F);
		cube_r48.func_78784_a(10, 6).func_228303_a_(-4.7913F, -1.0125F, -7.1953F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r49 = new ModelRenderer(this);
		cube_r49.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r49);
		setRotationAngle(cube_r49, 0.1158F, 0.8692F, -0.0145F);
		cube_r49.func_78784_a(10, 6).func_228303_a_(-4.6798F, -0.9875F, -1.3611F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r50 = new ModelRenderer(this);
		cube_r50.func_78793_a(0.0F, 0.0F, 0.925F);
		RightRibs.func_78792_a(cube_r50);
		setRotationAngle(cube_r50, 0.2256F, 1.2311F, 0.1101F);
		cube_r50.func_78784_a(10, 17).func_228303_a_(-6.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, true);

		cube_r51 = new ModelRenderer(this);
		cube_r51.func_78793_a(-4.3963F, 1.4013F, -11.8418F);
		RightRibs.func_78792_a(cube_r51);
		setRotationAngle(cube_r51, 0.0919F, -0.6221F, -0.1567F);
		cube_r51.func_78784_a(0, 26).func_228303_a_(-1.35F, -1.0F, -2.05F, 2.0F, 2.0F, 4.0F, -0.1F, true);

		RightArm = new ModelRenderer(this);
		// Unlike Head, the arms get pivots away from Susanoo's point. Here the sum with Susanoo's
		// pivot is (−0.9328, −11.2825, 7.8927).
		RightArm.func_78793_a(-0.9123F, 8.9085F, 2.7498F);
		Susanoo.func_78792_a(RightArm);


		cube_r52 = new ModelRenderer(this);
		cube_r52.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r52);
		// cube_r52 to r57 use angles near ±π on x and z, and box origins about 38 to 41 along z.
		// Their boxes therefore land far from the pivot after rotation.
		setRotationAngle(cube_r52, 2.6647F, -0.8096F, -2.6526F);
		cube_r52.func_78784_a(23, 17).func_228303_a_(-0.554F, 5.9984F, 40.5557F, 3.0F, 1.0F, 1.0F, 0.025F, false);

		cube_r53 = new ModelRenderer(this);
		cube_r53.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r53);
		setRotationAngle(cube_r53, 2.8092F, 0.6841F, 3.0875F);
		// Pairs with cube_r65 on the left arm: same x angle 2.8092, with the y and z angles
		// negated.
		cube_r53.func_78784_a(0, 17).func_228303_a_(0.7224F, 1.4048F, 0.679F, 4.0F, 1.0F, 1.0F, 0.425F, false);

		cube_r54 = new ModelRenderer(this);
		cube_r54.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r54);
		setRotationAngle(cube_r54, 2.5341F, -0.9085F, -2.4759F);
		cube_r54.func_78784_a(23, 17).func_228303_a_(-6.7646F, 9.8113F, 40.2217F, 3.0F, 1.0F, 1.0F, 0.025F, false);

		cube_r55 = new ModelRenderer(this);
		cube_r55.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r55);
		setRotationAngle(cube_r55, 2.6915F, -0.632F, -2.6993F);
		cube_r55.func_78784_a(23, 17).func_228303_a_(6.2528F, 8.4863F, 39.622F, 3.0F, 1.0F, 1.0F, 0.025F, false);

		cube_r56 = new ModelRenderer(this);
		cube_r56.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r56);
		setRotationAngle(cube_r56, 2.5483F, -0.9062F, -2.4955F);
		cube_r56.func_78784_a(23, 17).func_228303_a_(-6.3932F, 7.2665F, 40.2682F, 3.0F, 1.0F, 1.0F, 0.025F, false);

		cube_r57 = new ModelRenderer(this);
		cube_r57.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r57);
		setRotationAngle(cube_r57, 2.397F, -0.5856F, -2.2418F);
		cube_r57.func_78784_a(23, 17).func_228303_a_(-3.3981F, 5.4001F, 38.6557F, 3.0F, 1.0F, 1.0F, 0.125F, false);

		cube_r58 = new ModelRenderer(this);
		cube_r58.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r58);
		setRotationAngle(cube_r58, 0.5719F, -0.8651F, -0.2914F);
		// The only right arm box that is 4 tall in y, using texture offset (23, 20); cube_r70 is
		// its left arm counterpart.
		cube_r58.func_78784_a(23, 20).func_228303_a_(-39.0521F, 6.3863F, 10.3034F, 3.0F, 4.0F, 1.0F, 0.525F, false);

		cube_r59 = new ModelRenderer(this);
		cube_r59.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r59);
		setRotationAngle(cube_r59, 1.0347F, -1.1502F, -0.8296F);
		// Three boxes in one group, in a row along x at −17.9451, −23.5451 and −28.1201 with
		// widths 4, 4 and 3. This leaves gaps of 1.6 and 1.575 between them. Because they share
		// one set of angles, they stay aligned with each other.
		cube_r59.func_78784_a(0, 24).func_228303_a_(-17.9451F, 7.7813F, 23.04F, 4.0F, 1.0F, 1.0F, 0.8F, false);
		cube_r59.func_78784_a(0, 24).func_228303_a_(-23.5451F, 7.7813F, 23.04F, 4.0F, 1.0F, 1.0F, 0.8F, false);
		cube_r59.func_78784_a(9, 22).func_228303_a_(-28.1201F, 7.7813F, 23.04F, 3.0F, 1.0F, 1.0F, 0.8F, false);

		cube_r60 = new ModelRenderer(this);
		cube_r60.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r60);
		setRotationAngle(cube_r60, 2.2887F, -0.7338F, -2.6193F);
		cube_r60.func_78784_a(23, 10).func_228303_a_(10.927F, -1.8296F, 23.9037F, 2.0F, 2.0F, 2.0F, 0.675F, false);

		cube_r61 = new ModelRenderer(this);
		cube_r61.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r61);
		setRotationAngle(cube_r61, 0.6913F, -0.5003F, -0.5098F);
		// Three boxes in a row along x, sized 4, 4 and 3, using seventh argument 0.625. The left
		// arm's cube_r72 mirrors this group's angles.
		cube_r61.func_78784_a(0, 15).func_228303_a_(-14.5345F, -1.3296F, 11.258F, 4.0F, 1.0F, 1.0F, 0.625F, false);
		cube_r61.func_78784_a(0, 21).func_228303_a_(-19.7845F, -1.3296F, 11.258F, 4.0F, 1.0F, 1.0F, 0.625F, false);
		cube_r61.func_78784_a(9, 16).func_228303_a_(-24.0345F, -1.3296F, 11.258F, 3.0F, 1.0F, 1.0F, 0.625F, false);

		cube_r62 = new ModelRenderer(this);
		// The only right arm pivot off the arm origin, −2 on x; its left arm pair cube_r77 uses
		// +2.
		cube_r62.func_78793_a(-2.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r62);
		setRotationAngle(cube_r62, 0.2318F, 0.1134F, 0.1977F);
		cube_r62.func_78784_a(12, 27).func_228303_a_(-16.3949F, 1.7725F, -0.5327F, 3.0F, 1.0F, 2.0F, 1.075F, false);

		cube_r63 = new ModelRenderer(this);
		cube_r63.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r63);
		setRotationAngle(cube_r63, 0.3044F, 0.5669F, 0.3278F);
		// Here the row runs from a 2 wide box to a 3 wide box, with the 3 wide one using 0.4
		// instead of 0.425. The left arm's cube_r76 lists the same three in the reverse order.
		cube_r63.func_78784_a(9, 20).func_228303_a_(-9.689F, 1.4048F, -5.107F, 2.0F, 1.0F, 1.0F, 0.425F, false);
		cube_r63.func_78784_a(0, 19).func_228303_a_(-6.839F, 1.4048F, -5.107F, 4.0F, 1.0F, 1.0F, 0.425F, false);
		cube_r63.func_78784_a(9, 18).func_228303_a_(-2.764F, 1.4048F, -5.107F, 3.0F, 1.0F, 1.0F, 0.4F, false);

		cube_r64 = new ModelRenderer(this);
		cube_r64.func_78793_a(0.0F, 0.0F, 0.0F);
		RightArm.func_78792_a(cube_r64);
		setRotationAngle(cube_r64, 0.2051F, 0.1571F, 0.0F);
		// Three boxes along x with widths 3, 4 and 4. This group's y angle, 0.1571, is negated in
		// the left arm's cube_r74.
		cube_r64.func_78784_a(9, 16).func_228303_a_(-13.7923F, -0.819F, 0.0673F, 3.0F, 1.0F, 1.0F, 0.425F, false);
		cube_r64.func_78784_a(0, 15).func_228303_a_(-9.9423F, -0.819F, 0.0673F, 4.0F, 1.0F, 1.0F, 0.425F, false);
		cube_r64.func_78784_a(0, 15).func_228303_a_(-5.0923F, -0.819F, 0.0673F, 4.0F, 1.0F, 1.0F, 0.425F, false);

		LeftArm = new ModelRenderer(this);
		// Summed with Susanoo's pivot this gives (0.075, −11.0648, 8.276). This is about a unit
		// off from RightArm's position, not its mirror, so left arm boxes do not use simply
		// negated right arm coordinates.
		LeftArm.func_78793_a(0.0955F, 9.1262F, 3.1331F);
		Susanoo.func_78792_a(LeftArm);


		cube_r65 = new ModelRenderer(this);
		cube_r65.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r65);
		// Mirrors cube_r53: x angle kept, y and z negated. The box origin is refit to this arm's
		// pivot rather than negated.
		setRotationAngle(cube_r65, 2.8092F, -0.6841F, -3.0875F);
		cube_r65.func_78784_a(0, 17).func_228303_a_(-5.5697F, 1.2755F, 0.237F, 4.0F, 1.0F, 1.0F, 0.425F, true);

		cube_r66 = new ModelRenderer(this);
		cube_r66.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r66);
		setRotationAngle(cube_r66, 3.0491F, 0.5086F, 2.8307F);
		cube_r66.func_78784_a(23, 17).func_228303_a_(-10.6747F, 11.0096F, 33.4563F, 3.0F, 1.0F, 1.0F, 0.025F, true);

		cube_r67 = new ModelRenderer(this);
		cube_r67.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r67);
		setRotationAngle(cube_r67, 3.0315F, 0.3301F, 2.7979F);
		cube_r67.func_78784_a(23, 17).func_228303_a_(-15.8776F, 13.8865F, 31.245F, 3.0F, 1.0F, 1.0F, 0.025F, true);

		cube_r68 = new ModelRenderer(this);
		cube_r68.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r68);
		setRotationAngle(cube_r68, 3.017F, 0.6388F, 2.7669F);
		cube_r68.func_78784_a(23, 17).func_228303_a_(-5.5165F, 12.5969F, 34.316F, 3.0F, 1.0F, 1.0F, 0.025F, true);

		cube_r69 = new ModelRenderer(this);
		cube_r69.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r69);
		setRotationAngle(cube_r69, 2.854F, 0.4348F, 2.4069F);
		cube_r69.func_78784_a(23, 17).func_228303_a_(-5.3542F, 13.1289F, 31.5563F, 3.0F, 1.0F, 1.0F, 0.125F, true);

		cube_r70 = new ModelRenderer(this);
		cube_r70.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r70);
		setRotationAngle(cube_r70, 0.3724F, 1.281F, 0.0504F);
		// Counterpart of cube_r58, but its angles (0.3724, 1.281, 0.0504) are not a sign flip of
		// cube_r58's. The two arms differ in this piece.
		cube_r70.func_78784_a(23, 20).func_228303_a_(27.2863F, 11.7865F, 16.4044F, 3.0F, 4.0F, 1.0F, 0.525F, true);

		cube_r71 = new ModelRenderer(this);
		cube_r71.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r71);
		setRotationAngle(cube_r71, 2.4484F, 1.4074F, 2.1471F);
		cube_r71.func_78784_a(9, 22).func_228303_a_(14.6769F, 13.1815F, 25.2766F, 3.0F, 1.0F, 1.0F, 0.8F, true);
		cube_r71.func_78784_a(0, 24).func_228303_a_(9.1019F, 13.1815F, 25.2766F, 4.0F, 1.0F, 1.0F, 0.8F, true);
		cube_r71.func_78784_a(0, 24).func_228303_a_(3.5019F, 13.1815F, 25.2766F, 4.0F, 1.0F, 1.0F, 0.8F, true);

		cube_r72 = new ModelRenderer(this);
		cube_r72.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r72);
		setRotationAngle(cube_r72, 0.6913F, 0.5003F, 0.5098F);
		cube_r72.func_78784_a(0, 15).func_228303_a_(11.2533F, -1.7441F, 11.7495F, 4.0F, 1.0F, 1.0F, 0.625F, true);
		cube_r72.func_78784_a(0, 21).func_228303_a_(16.5033F, -1.7441F, 11.7495F, 4.0F, 1.0F, 1.0F, 0.625F, true);
		cube_r72.func_78784_a(9, 16).func_228303_a_(21.7533F, -1.7441F, 11.7495F, 3.0F, 1.0F, 1.0F, 0.625F, true);

		cube_r73 = new ModelRenderer(this);
		cube_r73.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r73);
		setRotationAngle(cube_r73, 3.011F, 0.6464F, 2.7548F);
		cube_r73.func_78784_a(23, 17).func_228303_a_(-5.1504F, 15.2115F, 34.3407F, 3.0F, 1.0F, 1.0F, 0.025F, true);

		cube_r74 = new ModelRenderer(this);
		cube_r74.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r74);
		setRotationAngle(cube_r74, 0.2051F, -0.1571F, 0.0F);
		cube_r74.func_78784_a(0, 15).func_228303_a_(1.95F, -1.1101F, -0.2637F, 4.0F, 1.0F, 1.0F, 0.425F, true);
		cube_r74.func_78784_a(0, 15).func_228303_a_(6.8F, -1.1101F, -0.2637F, 4.0F, 1.0F, 1.0F, 0.425F, true);
		// Unlike the right arm's cube_r64, all three boxes here use texture offset (0, 15),
		// including the 3 wide one.
		cube_r74.func_78784_a(0, 15).func_228303_a_(11.65F, -1.1101F, -0.2637F, 3.0F, 1.0F, 1.0F, 0.425F, true);

		cube_r75 = new ModelRenderer(this);
		cube_r75.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r75);
		setRotationAngle(cube_r75, 2.2887F, 0.7338F, 2.6193F);
		cube_r75.func_78784_a(23, 10).func_228303_a_(-13.4278F, -2.2441F, 24.616F, 2.0F, 2.0F, 2.0F, 0.675F, true);

		cube_r76 = new ModelRenderer(this);
		cube_r76.func_78793_a(0.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r76);
		setRotationAngle(cube_r76, 0.3044F, -0.5669F, -0.3278F);
		cube_r76.func_78784_a(9, 18).func_228303_a_(0.4164F, 1.2755F, -5.8053F, 3.0F, 1.0F, 1.0F, 0.4F, true);
		cube_r76.func_78784_a(0, 19).func_228303_a_(3.4914F, 1.2755F, -5.8053F, 4.0F, 1.0F, 1.0F, 0.425F, true);
		cube_r76.func_78784_a(9, 20).func_228303_a_(8.3414F, 1.2755F, -5.8053F, 2.0F, 1.0F, 1.0F, 0.425F, true);

		cube_r77 = new ModelRenderer(this);
		// Offset +2 on x, mirroring cube_r62's −2 on the right arm.
		cube_r77.func_78793_a(2.0F, 0.0F, 0.0F);
		LeftArm.func_78792_a(cube_r77);
		setRotationAngle(cube_r77, 0.2318F, -0.1134F, -0.1977F);
		cube_r77.func_78784_a(12, 27).func_228303_a_(14.2934F, 1.6582F, -0.8637F, 3.0F, 1.0F, 2.0F, 1.075F, true);
	}

	/**
	 * Left empty, so the six input values are ignored. Every part keeps the angles set in the
	 * constructor on each frame; any animation has to change fields here.
	 */
	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Forwards all eight arguments unchanged to the root alone. Colour and alpha therefore come
	 * only from the caller, and every other part is reached only through the links made in the
	 * constructor.
	 */
	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
	/**
	 * Writes x, y and z in radians straight into field_78795_f, field_78796_g and field_78808_h
	 * with no clamping. A second call on the same part replaces the earlier values.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
