/*
 * Builds a fixed giant humanoid figure out of nested boxes in the constructor, then draws it each
 * frame by rendering only the root part, which carries every other part as a descendant. The
 * constructor builds parts top-down. Each part gets a pivot relative to its parent and is attached
 * to that parent. It may then be tilted with setRotationAngle and given boxes cut from a 64 by 64
 * texture. The pose method is empty, so the angles set here are the ones drawn every frame,
 * whatever the entity does.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Every part is a final field built once. Each part whose name contains "_r" is given both a
 * rotation and boxes, so it serves to tilt the boxes it holds relative to its parent.
 */
public class ModelSasukeHumanoidSusanoo extends EntityModel<Entity> {
    /**
     * Root of the hierarchy and the only part handed to the draw call; a part not reachable from
     * it is never drawn.
     */
    private final ModelRenderer susanoo;
    private final ModelRenderer bone2;
    private final ModelRenderer Head3;
    private final ModelRenderer Head_r1;
    private final ModelRenderer Head_r2;
    /**
     * Gets no boxes and no rotation, so it draws nothing itself; it only hangs a pivot under
     * Head3.
     */
    private final ModelRenderer bone;
    private final ModelRenderer Body3;
    private final ModelRenderer Body_r1;
    private final ModelRenderer Body_r2;
    private final ModelRenderer Body_r3;
    private final ModelRenderer Body_r4;
    private final ModelRenderer RightArm2;
    private final ModelRenderer RightArm_r1;
    private final ModelRenderer RightArm_r2;
    private final ModelRenderer RightArm_r3;
    private final ModelRenderer RightArm_r4;
    private final ModelRenderer LeftArm_r1;
    private final ModelRenderer LeftArm_r2;
    private final ModelRenderer RightArm_r5;
    /**
     * Groups the four holders RightArm_r6 to RightArm_r9 under one shared pivot inside RightArm2.
     */
    private final ModelRenderer bone3;
    private final ModelRenderer RightArm_r6;
    private final ModelRenderer RightArm_r7;
    private final ModelRenderer RightArm_r8;
    private final ModelRenderer RightArm_r9;
    private final ModelRenderer LeftArm2;
    private final ModelRenderer RightArm_r10;
    private final ModelRenderer LeftArm_r3;
    private final ModelRenderer LeftArm_r4;
    private final ModelRenderer LeftArm_r5;
    private final ModelRenderer LeftArm_r6;
    private final ModelRenderer LeftArm_r7;
    private final ModelRenderer RightArm_r11;

    public ModelSasukeHumanoidSusanoo() {
        // The texture offsets and box sizes below are laid out against this 64 by 64 size.
        field_78090_t = 64;
        field_78089_u = 64;

        susanoo = new ModelRenderer(this);
        susanoo.func_78793_a(-45.0F, 40.0F, 30.0F);

        bone2 = new ModelRenderer(this);
        // The (45, -16, -30) offset cancels the root's x and z, so bone2 pivots at (0, 24, 0). A
        // turn of pi about X and then Z equals a pi turn about Y, flipping x and z while keeping
        // up as up, so the figure faces the other way without ending upside down.
        bone2.func_78793_a(45.0F, -16.0F, -30.0F);
        susanoo.func_78792_a(bone2);
        setRotationAngle(bone2, -3.1416F, 0.0F, 3.1416F);

        Head3 = new ModelRenderer(this);
        // The (-45, ..., 30) offset is undone by the (45, ..., -30) style offsets of Head_r1 and
        // Head_r2, which brings the head boxes back near bone2's centre line.
        Head3.func_78793_a(-45.0F, -12.925F, 30.0F);
        bone2.func_78792_a(Head3);

        Head_r1 = new ModelRenderer(this);
        Head_r1.func_78793_a(45.0F, -44.1906F, -29.025F);
        Head3.func_78792_a(Head_r1);
        // 0.6545 radians is about 37.5 degrees of forward tilt.
        setRotationAngle(Head_r1, 0.6545F, 0.0F, 0.0F);
        // The boxes are 4-unit cubes grown by 8.2 on every face, so each is drawn 20.4 units wide.
        // The outer two span x -22.175 to -18.175 and 18.175 to 22.175, a left-right pair, and
        // only the first is flagged to mirror its texture.
        Head_r1.func_78784_a(15, 44).func_228303_a_(-22.175F, 0.4197F, -3.8567F, 4.0F, 4.0F, 4.0F, 8.2F, true);
        Head_r1.func_78784_a(15, 44).func_228303_a_(18.175F, 0.4197F, -3.8567F, 4.0F, 4.0F, 4.0F, 8.2F, false);
        Head_r1.func_78784_a(0, 38).func_228303_a_(-2.225F, 0.4197F, -3.8567F, 4.0F, 4.0F, 4.0F, 8.2F, false);

        Head_r2 = new ModelRenderer(this);
        Head_r2.func_78793_a(45.0F, -38.475F, -30.0F);
        Head3.func_78792_a(Head_r2);
        setRotationAngle(Head_r2, -0.1527F, 0.0F, 0.0F);
        // An 8-unit cube grown by 6 on each face comes out 20 units wide.
        Head_r2.func_78784_a(0, 0).func_228303_a_(-4.0F, 1.9055F, -0.8661F, 8.0F, 8.0F, 8.0F, 6.0F, false);

        bone = new ModelRenderer(this);
        bone.func_78793_a(45.25F, -45.4141F, -34.3141F);
        Head3.func_78792_a(bone);

        Body3 = new ModelRenderer(this);
        Body3.func_78793_a(-45.0F, -8.0F, 30.0F);
        bone2.func_78792_a(Body3);
        // The box spans x 40 to 50, centred on 45, and z -32 to -28, centred on -30. Body3's (-45,
        // ..., 30) pivot cancels both, centring the torso on bone2. The 8.5 growth makes it 27
        // units wide and 34 tall.
        Body3.func_78784_a(14, 16).func_228303_a_(40.0F, -17.15F, -32.0F, 10.0F, 17.0F, 4.0F, 8.5F, true);

        Body_r1 = new ModelRenderer(this);
        // Body_r1 and Body_r2 sit at 45 minus and plus 8.2404 with Z angles of -0.3316 and 0.3316
        // and opposite mirror flags, so they form a symmetric pair. Body_r3 and Body_r4 repeat
        // this with 8.91 and 0.7243.
        Body_r1.func_78793_a(36.7596F, -14.0217F, -30.0F);
        Body3.func_78792_a(Body_r1);
        setRotationAngle(Body_r1, 0.0F, 0.0F, -0.3316F);
        Body_r1.func_78784_a(40, 0).func_228303_a_(-3.167F, -16.7208F, -2.0F, 8.0F, 9.0F, 4.0F, 8.3F, true);

        Body_r2 = new ModelRenderer(this);
        Body_r2.func_78793_a(53.2404F, -14.0217F, -30.0F);
        Body3.func_78792_a(Body_r2);
        setRotationAngle(Body_r2, 0.0F, 0.0F, 0.3316F);
        Body_r2.func_78784_a(40, 0).func_228303_a_(-4.833F, -16.7208F, -2.0F, 8.0F, 9.0F, 4.0F, 8.3F, false);

        Body_r3 = new ModelRenderer(this);
        Body_r3.func_78793_a(53.91F, -10.4626F, -30.0F);
        Body3.func_78792_a(Body_r3);
        setRotationAngle(Body_r3, 0.0F, 0.0F, 0.7243F);
        Body_r3.func_78784_a(40, 0).func_228303_a_(-8.2825F, -15.1661F, -2.0F, 8.0F, 9.0F, 4.0F, 8.4F, false);

        Body_r4 = new ModelRenderer(this);
        Body_r4.func_78793_a(36.09F, -10.4626F, -30.0F);
        Body3.func_78792_a(Body_r4);
        setRotationAngle(Body_r4, 0.0F, 0.0F, -0.7243F);
        Body_r4.func_78784_a(40, 0).func_228303_a_(0.2825F, -15.1661F, -2.0F, 8.0F, 9.0F, 4.0F, 8.4F, true);

        RightArm2 = new ModelRenderer(this);
        // Both arms hang 15 units either side of centre with the same 0.2618 radian (about 15
        // degree) tilt.
        RightArm2.func_78793_a(15.0F, -30.0F, 2.0F);
        bone2.func_78792_a(RightArm2);
        setRotationAngle(RightArm2, 0.2618F, 0.0F, 0.0F);

        RightArm_r1 = new ModelRenderer(this);
        RightArm_r1.func_78793_a(20.4986F, 24.1166F, 31.1711F);
        RightArm2.func_78792_a(RightArm_r1);
        // The holders RightArm_r1 to r3 share one pivot and the same Y and Z angles and differ
        // only in the X angle, fanning their boxes around a common point. This keeps the rows
        // lined up when the pivot moves.
        setRotationAngle(RightArm_r1, -1.3705F, 0.1144F, -0.6134F);
        RightArm_r1.func_78784_a(45, 35).func_228303_a_(2.8507F, -1.2508F, -8.4391F, 6.0F, 5.0F, 1.0F, 2.875F, true);

        RightArm_r2 = new ModelRenderer(this);
        RightArm_r2.func_78793_a(20.4986F, 24.1166F, 31.1711F);
        RightArm2.func_78792_a(RightArm_r2);
        setRotationAngle(RightArm_r2, -0.9734F, 0.1144F, -0.6134F);
        // A 1 by 5 by 1 box at (60, 42) uses a texture strip 2*(1+1)=4 wide and 1+5=6 tall,
        // filling u 60 to 64 and v 42 to 48. That is exactly the right edge, so larger sizes here
        // would pass the 64 width. The four boxes differ only in x (0.6257, 3.5757, 6.8007,
        // 9.8757), roughly 3 units apart.
        RightArm_r2.func_78784_a(60, 42).func_228303_a_(9.8757F, -10.9617F, -4.2879F, 1.0F, 5.0F, 1.0F, 0.5F, true);
        RightArm_r2.func_78784_a(60, 42).func_228303_a_(0.6257F, -10.9617F, -4.2879F, 1.0F, 5.0F, 1.0F, 0.5F, true);
        RightArm_r2.func_78784_a(60, 42).func_228303_a_(3.5757F, -10.9617F, -4.2879F, 1.0F, 5.0F, 1.0F, 0.5F, true);
        RightArm_r2.func_78784_a(60, 42).func_228303_a_(6.8007F, -10.9617F, -4.2879F, 1.0F, 5.0F, 1.0F, 0.5F, true);

        RightArm_r3 = new ModelRenderer(this);
        RightArm_r3.func_78793_a(20.4986F, 24.1166F, 31.1711F);
        RightArm2.func_78792_a(RightArm_r3);
        setRotationAngle(RightArm_r3, -0.6811F, 0.1144F, -0.6134F);
        // The 1 by 4 by 1 boxes at (60, 36) fill v 36 to 41, just above the 1 by 5 by 1 strip at v
        // 42.
        RightArm_r3.func_78784_a(60, 36).func_228303_a_(9.8757F, -16.2444F, -0.8636F, 1.0F, 4.0F, 1.0F, 0.5F, true);
        RightArm_r3.func_78784_a(60, 36).func_228303_a_(6.8007F, -16.2444F, -0.8636F, 1.0F, 4.0F, 1.0F, 0.5F, true);
        RightArm_r3.func_78784_a(60, 36).func_228303_a_(3.5757F, -16.2444F, -0.8636F, 1.0F, 4.0F, 1.0F, 0.5F, true);
        RightArm_r3.func_78784_a(60, 36).func_228303_a_(0.6257F, -16.2444F, -0.8636F, 1.0F, 4.0F, 1.0F, 0.5F, true);

        RightArm_r4 = new ModelRenderer(this);
        RightArm_r4.func_78793_a(20.4986F, 24.1166F, 31.1711F);
        RightArm2.func_78792_a(RightArm_r4);
        setRotationAngle(RightArm_r4, -1.1868F, 0.5793F, -0.8269F);
        RightArm_r4.func_78784_a(60, 42).func_228303_a_(9.8732F, -11.108F, -4.3044F, 1.0F, 5.0F, 1.0F, 0.5F, true);

        LeftArm_r1 = new ModelRenderer(this);
        LeftArm_r1.func_78793_a(8.1754F, 22.9602F, 19.2238F);
        RightArm2.func_78792_a(LeftArm_r1);
        setRotationAngle(LeftArm_r1, 0.5236F, 0.0F, -0.7854F);
        // Offsets (0, 50) with a 4 by 10 by 4 box use v 50 to 64, reaching the bottom edge of the
        // texture.
        LeftArm_r1.func_78784_a(0, 50).func_228303_a_(11.2375F, -18.1783F, -8.7311F, 4.0F, 10.0F, 4.0F, 3.25F, false);

        LeftArm_r2 = new ModelRenderer(this);
        LeftArm_r2.func_78793_a(8.1754F, 22.9602F, 19.2238F);
        RightArm2.func_78792_a(LeftArm_r2);
        setRotationAngle(LeftArm_r2, 1.3603F, 0.0779F, -0.7738F);
        LeftArm_r2.func_78784_a(56, 57).func_228303_a_(13.1011F, -3.4549F, -3.0011F, 2.0F, 5.0F, 2.0F, 3.725F, false);

        RightArm_r5 = new ModelRenderer(this);
        RightArm_r5.func_78793_a(20.4986F, 24.1166F, 31.1711F);
        RightArm2.func_78792_a(RightArm_r5);
        setRotationAngle(RightArm_r5, -0.8944F, 0.5793F, -0.8269F);
        RightArm_r5.func_78784_a(60, 36).func_228303_a_(9.8584F, -16.4358F, -0.8095F, 1.0F, 4.0F, 1.0F, 0.5F, true);

        bone3 = new ModelRenderer(this);
        bone3.func_78793_a(10.8803F, 20.1299F, 37.2198F);
        RightArm2.func_78792_a(bone3);

        RightArm_r6 = new ModelRenderer(this);
        RightArm_r6.func_78793_a(4.5988F, -0.1694F, -7.1438F);
        bone3.func_78792_a(RightArm_r6);
        // The four holders in bone3 share Y and Z angles of -0.2405 and -2.0833 and vary only in
        // X. Each places one 5-unit cube, grown by 4 to 13 units, at its own offset around the
        // shared pivot.
        setRotationAngle(RightArm_r6, -1.743F, -0.2405F, -2.0833F);
        RightArm_r6.func_78784_a(31, 53).func_228303_a_(8.4364F, -9.7373F, 3.4881F, 5.0F, 5.0F, 5.0F, 4.0F, true);

        RightArm_r7 = new ModelRenderer(this);
        RightArm_r7.func_78793_a(4.5988F, -0.1694F, -7.1438F);
        bone3.func_78792_a(RightArm_r7);
        setRotationAngle(RightArm_r7, 0.0896F, -0.2405F, -2.0833F);
        RightArm_r7.func_78784_a(31, 53).func_228303_a_(8.4364F, -2.4928F, -2.5341F, 5.0F, 5.0F, 5.0F, 4.0F, true);

        RightArm_r8 = new ModelRenderer(this);
        RightArm_r8.func_78793_a(4.5988F, -0.1694F, -7.1438F);
        bone3.func_78792_a(RightArm_r8);
        setRotationAngle(RightArm_r8, -2.3538F, -0.2405F, -2.0833F);
        RightArm_r8.func_78784_a(31, 53).func_228303_a_(8.4364F, -13.3965F, 2.7522F, 5.0F, 5.0F, 5.0F, 4.0F, true);

        RightArm_r9 = new ModelRenderer(this);
        RightArm_r9.func_78793_a(4.5988F, -0.1694F, -7.1438F);
        bone3.func_78792_a(RightArm_r9);
        setRotationAngle(RightArm_r9, 2.4022F, -0.2405F, -2.0833F);
        RightArm_r9.func_78784_a(31, 53).func_228303_a_(8.4364F, -14.0029F, -6.8489F, 5.0F, 5.0F, 5.0F, 4.0F, true);

        LeftArm2 = new ModelRenderer(this);
        // Mirrors RightArm2. The pivot x is negated, the child pivots use -8.1754 instead of
        // 8.1754, the Y and Z angles of the children flip sign, and the mirror flags flip so the
        // texture reads the right way on this side.
        LeftArm2.func_78793_a(-15.0F, -30.0F, 2.0F);
        bone2.func_78792_a(LeftArm2);
        setRotationAngle(LeftArm2, 0.2618F, 0.0F, 0.0F);

        RightArm_r10 = new ModelRenderer(this);
        RightArm_r10.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(RightArm_r10);
        setRotationAngle(RightArm_r10, 0.5236F, 0.0F, 0.7854F);
        RightArm_r10.func_78784_a(0, 50).func_228303_a_(-16.3081F, -21.9308F, -13.0895F, 4.0F, 10.0F, 4.0F, 3.25F, true);

        LeftArm_r3 = new ModelRenderer(this);
        LeftArm_r3.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(LeftArm_r3);
        setRotationAngle(LeftArm_r3, -1.3705F, -0.1144F, 0.7093F);
        // A 6-unit cube grown by 15.275 per face is drawn 36.55 units wide, the largest box in the
        // model.
        LeftArm_r3.func_78784_a(35, 42).func_228303_a_(-16.9998F, -11.2639F, -15.8866F, 6.0F, 6.0F, 6.0F, 15.275F, false);
        LeftArm_r3.func_78784_a(45, 35).func_228303_a_(-18.1998F, -7.3514F, -0.2821F, 6.0F, 5.0F, 1.0F, 2.875F, false);

        LeftArm_r4 = new ModelRenderer(this);
        LeftArm_r4.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(LeftArm_r4);
        setRotationAngle(LeftArm_r4, -0.9734F, -0.1144F, 0.7093F);
        LeftArm_r4.func_78784_a(60, 42).func_228303_a_(-10.9748F, -13.4333F, 5.5936F, 1.0F, 5.0F, 1.0F, 0.5F, false);
        LeftArm_r4.func_78784_a(60, 42).func_228303_a_(-13.9248F, -13.4333F, 5.5936F, 1.0F, 5.0F, 1.0F, 0.5F, false);
        LeftArm_r4.func_78784_a(60, 42).func_228303_a_(-17.1498F, -13.4333F, 5.5936F, 1.0F, 5.0F, 1.0F, 0.5F, false);
        LeftArm_r4.func_78784_a(60, 42).func_228303_a_(-20.2248F, -13.4333F, 5.5936F, 1.0F, 5.0F, 1.0F, 0.5F, false);

        LeftArm_r5 = new ModelRenderer(this);
        LeftArm_r5.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(LeftArm_r5);
        setRotationAngle(LeftArm_r5, -0.6811F, -0.1144F, 0.7093F);
        LeftArm_r5.func_78784_a(60, 36).func_228303_a_(-20.2248F, -15.7632F, 9.311F, 1.0F, 4.0F, 1.0F, 0.5F, false);
        LeftArm_r5.func_78784_a(60, 36).func_228303_a_(-10.9748F, -15.7632F, 9.311F, 1.0F, 4.0F, 1.0F, 0.5F, false);
        LeftArm_r5.func_78784_a(60, 36).func_228303_a_(-13.9248F, -15.7632F, 9.311F, 1.0F, 4.0F, 1.0F, 0.5F, false);
        LeftArm_r5.func_78784_a(60, 36).func_228303_a_(-17.1498F, -15.7632F, 9.311F, 1.0F, 4.0F, 1.0F, 0.5F, false);

        LeftArm_r6 = new ModelRenderer(this);
        LeftArm_r6.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(LeftArm_r6);
        setRotationAngle(LeftArm_r6, -1.1868F, -0.5793F, 0.9229F);
        LeftArm_r6.func_78784_a(60, 42).func_228303_a_(-15.0621F, -18.3622F, 6.9359F, 1.0F, 5.0F, 1.0F, 0.5F, false);

        LeftArm_r7 = new ModelRenderer(this);
        LeftArm_r7.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(LeftArm_r7);
        setRotationAngle(LeftArm_r7, -0.8944F, -0.5793F, 0.9229F);
        LeftArm_r7.func_78784_a(60, 36).func_228303_a_(-15.0621F, -20.0962F, 12.0169F, 1.0F, 4.0F, 1.0F, 0.5F, false);

        RightArm_r11 = new ModelRenderer(this);
        RightArm_r11.func_78793_a(-8.1754F, 22.9602F, 19.2238F);
        LeftArm2.func_78792_a(RightArm_r11);
        setRotationAngle(RightArm_r11, 1.3603F, -0.0779F, 0.7738F);
        RightArm_r11.func_78784_a(56, 57).func_228303_a_(-16.5958F, -9.1099F, -3.102F, 2.0F, 5.0F, 2.0F, 3.725F, true);
    }

    /**
     * Every rotation was fixed in the constructor and nothing here changes it, so the model never
     * reacts to entity movement, age or look angles.
     */
    @Override
    public void func_225597_a_(Entity entity, float f, float f1, float f2, float f3, float f4) {
    }

    @Override
    public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Drawing the root also draws its attached children, and theirs in turn, with the same
        // matrix stack, buffer, light and colour.
        susanoo.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Overwrites all three angles in radians rather than adding to them. The constructor calls it
     * once per tilted part, after that part's pivot is set.
     */
    public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
        modelRenderer.field_78795_f = x;
        modelRenderer.field_78796_g = y;
        modelRenderer.field_78808_h = z;
    }
}
