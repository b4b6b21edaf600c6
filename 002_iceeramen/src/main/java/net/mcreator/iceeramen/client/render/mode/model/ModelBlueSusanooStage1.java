/*
 * Builds a fixed pose out of ModelRenderer parts hung from playerRoot. The parts are a Spine
 * branch with three tilted pieces and two rib branches, LeftRibs and RightRibs, whose pieces are
 * mirror images of each other across x. setRotationAngle writes three angle fields on a part, and
 * this file calls it only while the constructor runs. func_225597_a_ is empty, so nothing changes
 * per frame. func_225598_a_ draws by handing all of its arguments to playerRoot alone.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Typed on plain Entity, so it can be paired with any entity renderer; neither overridden method
 * reads an entity.
 */
public class ModelBlueSusanooStage1 extends EntityModel<Entity> {
    /**
     * Root of the part tree and the only part drawn directly. Its pivot is set at y 24, and Spine,
     * LeftRibs and RightRibs are attached to it.
     */
    private final ModelRenderer playerRoot;
    /**
     * Carries one box of its own plus cube_r1 to cube_r3, whose pivots sit above it at y -34.2053,
     * -23.3783 and -15.5.
     */
    private final ModelRenderer Spine;
    /**
     * Each numbered part exists to hold a pose: it gets its own pivot and rotation, then exactly
     * one box, so that box can be angled about a point other than its group's pivot.
     */
    private final ModelRenderer cube_r1;
    private final ModelRenderer cube_r2;
    private final ModelRenderer cube_r3;
    /**
     * Pivot group for cube_r4 to cube_r23. Its x of 10.3874 is the negation of RightRibs' x, with
     * the same y and z.
     */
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
    /**
     * Holds cube_r24 to cube_r43, the mirror of LeftRibs' pieces. They are not created in the same
     * order, so pair them by values, not by number: cube_r24 mirrors cube_r7 and cube_r43 mirrors
     * cube_r4.
     */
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
     * Every part follows the same steps: create with this model, set the pivot, attach to its
     * parent, set the rotation, then add one box. A parent is always created before its children,
     * because each child is passed to a parent that must already exist.
     */
    public ModelBlueSusanooStage1() {
        // Both values are assigned before the first ModelRenderer(this) is created, so every part
        // is built after they are set.
        field_78090_t = 32;
        field_78089_u = 32;

        playerRoot = new ModelRenderer(this);
        playerRoot.func_78793_a(0.0F, 24.0F, 0.0F);


        Spine = new ModelRenderer(this);
        Spine.func_78793_a(0.0F, 0.0F, 0.0F);
        playerRoot.func_78792_a(Spine);
        // Spine gets no setRotationAngle call, unlike cube_r1 to cube_r3, so its own box keeps the
        // root's orientation.
        Spine.func_78784_a(0, 13).func_228303_a_(-1.0F, -10.0F, 9.0F, 2.0F, 10.0F, 2.0F, 0.25F, false);

        cube_r1 = new ModelRenderer(this);
        // The three spine pieces differ only in pivot, x tilt (0.1178, -0.0393, 0.0873) and box
        // placement. All their y and z angles are 0, so they stay in the plane x = 0.
        cube_r1.func_78793_a(0.0F, -34.2053F, 9.6346F);
        Spine.func_78792_a(cube_r1);
        setRotationAngle(cube_r1, 0.1178F, 0.0F, 0.0F);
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

        // LeftRibs adds no box of its own; it only offsets its children.
        LeftRibs = new ModelRenderer(this);
        LeftRibs.func_78793_a(10.3874F, -8.4215F, -0.0215F);
        playerRoot.func_78792_a(LeftRibs);


        // cube_r4 to cube_r7 use the shorter 2 by 2 by 4 box, one per rib row. Their pivot y
        // values are 1.4013, -7.4771, -16.9718 and -24.665.
        cube_r4 = new ModelRenderer(this);
        cube_r4.func_78793_a(4.3963F, 1.4013F, -11.8418F);
        LeftRibs.func_78792_a(cube_r4);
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
        cube_r7.func_78784_a(0, 26).func_228303_a_(7.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, false);

        // cube_r8 to cube_r11 form the lowest row. They share pivot (0, 0, 0.925) and step the y
        // angle through 0.0958, -0.4523, -0.8692 and -1.2311, so each box is turned further than
        // the one before.
        cube_r8 = new ModelRenderer(this);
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
        cube_r11.func_78784_a(10, 17).func_228303_a_(4.7086F, -1.0125F, 4.3588F, 2.0F, 2.0F, 8.0F, -0.1F, false);

        // This row repeats the lowest row's boxes and y angles at pivot y -8.3, listed in reverse
        // order. Every z angle is 0.1265 lower: cube_r15's -0.0163 is cube_r8's 0.1102 minus
        // 0.1265, and cube_r12's -0.2366 is cube_r11's -0.1101 minus 0.1265.
        cube_r12 = new ModelRenderer(this);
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

        // The third row, at pivot y -16.7365, shifts z by 0.2705 from the lowest row; for example,
        // cube_r16's -0.3806 is -0.1101 minus 0.2705. Its box coordinates differ slightly from the
        // lower rows rather than being exact copies.
        cube_r16 = new ModelRenderer(this);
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

        // The top row shares cube_r7's pivot. Its boxes start further out than the lower rows, for
        // example cube_r23 at x 7.2548 against 4.7086 in cube_r11.
        cube_r20 = new ModelRenderer(this);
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

        // Every right part follows one mirroring rule: pivot x, y angle and z angle are negated,
        // and the x angle is kept. A box starting at x with width w starts at -(x + w); for
        // example, cube_r24's -9.8072 is -(7.8072 + 2) from cube_r7. Nothing derives one side from
        // the other, so an edit to a left part must be repeated on its mirror by hand.
        RightRibs = new ModelRenderer(this);
        RightRibs.func_78793_a(-10.3874F, -8.4215F, -0.0215F);
        playerRoot.func_78792_a(RightRibs);


        cube_r24 = new ModelRenderer(this);
        cube_r24.func_78793_a(-0.0224F, -24.665F, -2.6893F);
        RightRibs.func_78792_a(cube_r24);
        setRotationAngle(cube_r24, 0.0809F, -0.396F, 0.0708F);
        // The final argument is true on every RightRibs box and false on every LeftRibs and Spine
        // box.
        cube_r24.func_78784_a(0, 26).func_228303_a_(-9.8072F, -0.9196F, -10.0407F, 2.0F, 2.0F, 4.0F, -0.1F, true);

        cube_r25 = new ModelRenderer(this);
        cube_r25.func_78793_a(-0.0224F, -24.665F, -2.6893F);
        RightRibs.func_78792_a(cube_r25);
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

        // cube_r29 and cube_r40 to cube_r42 mirror the lowest left row, cube_r8 to cube_r11.
        // cube_r40 to cube_r42 follow after the other rows are declared.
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
        // Mirror of cube_r5: -1.35 is -(-0.65 + 2), the reflected start of a box 2 wide.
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
        // Mirror of cube_r6: -2.55 is -(0.55 + 2), and the box's z start of -7.0 is kept
        // unchanged.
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
        // Mirror of cube_r4, the lowest of the short pieces: its pivot is (4.3963, 1.4013,
        // -11.8418) with x negated.
        cube_r43.func_78793_a(-4.3963F, 1.4013F, -11.8418F);
        RightRibs.func_78792_a(cube_r43);
        setRotationAngle(cube_r43, 0.0919F, -0.6221F, -0.1567F);
        cube_r43.func_78784_a(0, 26).func_228303_a_(-1.35F, -1.0F, -2.05F, 2.0F, 2.0F, 4.0F, -0.1F, true);

    }
    /**
     * Left empty, so no argument, including entity, is read, and the angles set in the constructor
     * stay as they are on every call.
     */
    @Override
    public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch){
    }

    /**
     * No other part is drawn here, so every part must be reachable from playerRoot through the
     * func_78792_a calls in the constructor. The light, overlay and colour values are handed on
     * unchanged.
     */
    @Override
    public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        playerRoot.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
    /**
     * Writes x, y and z straight into the three fields of the given part, with no checks,
     * overwriting whatever was there. In this file it runs only during construction, but being
     * public it can also be called later.
     */
    public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
        modelRenderer.field_78795_f = x;
        modelRenderer.field_78796_g = y;
        modelRenderer.field_78808_h = z;
    }
}
