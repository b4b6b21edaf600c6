/*
 * Builds a fixed, textured cube model of a head crowned with a dense mass of small hair cubes and
 * a short row of spikes, for drawing through the game's entity model system. The constructor
 * assembles a tree of ModelRenderer parts: Head is the root, an unrotated chain Hatlayer, Hair and
 * bone carries the 230 hair parts, and spikes carries four more cubes. Each part gets a pivot, a
 * parent, a rotation and one or more boxes, in that order. Drawing walks the tree from Head alone,
 * so only parts attached somewhere beneath Head appear. The pose hook is empty, so the shape never
 * animates by itself.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Extends EntityModel over the plain Entity type, so nothing here depends on a particular entity
 * class, and neither overridden hook reads its entity argument. All geometry lives in
 * ModelRenderer parts created once in the constructor. The atlas size set there must match the
 * image the caller binds, because every box computes its UV rectangle against that size.
 */
public class ModelDragonSageHead extends EntityModel<Entity> {
    /**
     * Root of the part tree and the only part the draw method calls directly. Its pivot is the
     * origin and it holds no boxes, so it acts purely as a transform: moving or rotating it
     * carries every other part along. The reference is final, but its position and angle fields
     * remain writable, so outside code can still turn the whole head.
     */
    public final ModelRenderer Head;
    /**
     * Hatlayer, Hair and bone form a chain of empty, unrotated parts between Head and the hair
     * pieces. Because none of them is rotated or given boxes, their pivots simply add together;
     * the bone block in the constructor traces the resulting absolute position. Rotating any link
     * of this chain would swing all 230 hair parts around that link's pivot at once.
     */
    public final ModelRenderer Hatlayer;
    public final ModelRenderer Hair;
    public final ModelRenderer bone;
    /**
     * Each hair_r field holds one small part with its own pivot and rotation under bone. A box
     * cannot carry a rotation of its own, so every differently angled cube needs a separate part;
     * parts sharing a pivot but differing in angle and size are layered copies, described in the
     * constructor. Most come in left and right pairs reflected through one plane of bone space.
     */
    public final ModelRenderer hair_r1;
    public final ModelRenderer hair_r2;
    public final ModelRenderer hair_r3;
    public final ModelRenderer hair_r4;
    public final ModelRenderer hair_r5;
    public final ModelRenderer hair_r6;
    public final ModelRenderer hair_r7;
    public final ModelRenderer hair_r8;
    public final ModelRenderer hair_r9;
    public final ModelRenderer hair_r10;
    public final ModelRenderer hair_r11;
    public final ModelRenderer hair_r12;
    public final ModelRenderer hair_r13;
    public final ModelRenderer hair_r14;
    public final ModelRenderer hair_r15;
    public final ModelRenderer hair_r16;
    public final ModelRenderer hair_r17;
    public final ModelRenderer hair_r18;
    public final ModelRenderer hair_r19;
    public final ModelRenderer hair_r20;
    public final ModelRenderer hair_r21;
    public final ModelRenderer hair_r22;
    public final ModelRenderer hair_r23;
    public final ModelRenderer hair_r24;
    public final ModelRenderer hair_r25;
    public final ModelRenderer hair_r26;
    public final ModelRenderer hair_r27;
    public final ModelRenderer hair_r28;
    public final ModelRenderer hair_r29;
    public final ModelRenderer hair_r30;
    public final ModelRenderer hair_r31;
    public final ModelRenderer hair_r32;
    public final ModelRenderer hair_r33;
    public final ModelRenderer hair_r34;
    public final ModelRenderer hair_r35;
    public final ModelRenderer hair_r36;
    public final ModelRenderer hair_r37;
    public final ModelRenderer hair_r38;
    public final ModelRenderer hair_r39;
    public final ModelRenderer hair_r40;
    public final ModelRenderer hair_r41;
    public final ModelRenderer hair_r42;
    public final ModelRenderer hair_r43;
    public final ModelRenderer hair_r44;
    public final ModelRenderer hair_r45;
    public final ModelRenderer hair_r46;
    public final ModelRenderer hair_r47;
    public final ModelRenderer hair_r48;
    public final ModelRenderer hair_r49;
    public final ModelRenderer hair_r50;
    public final ModelRenderer hair_r51;
    public final ModelRenderer hair_r52;
    public final ModelRenderer hair_r53;
    public final ModelRenderer hair_r54;
    public final ModelRenderer hair_r55;
    public final ModelRenderer hair_r56;
    public final ModelRenderer hair_r57;
    public final ModelRenderer hair_r58;
    public final ModelRenderer hair_r59;
    public final ModelRenderer hair_r60;
    public final ModelRenderer hair_r61;
    public final ModelRenderer hair_r62;
    public final ModelRenderer hair_r63;
    public final ModelRenderer hair_r64;
    public final ModelRenderer hair_r65;
    public final ModelRenderer hair_r66;
    public final ModelRenderer hair_r67;
    public final ModelRenderer hair_r68;
    public final ModelRenderer hair_r69;
    public final ModelRenderer hair_r70;
    public final ModelRenderer hair_r71;
    public final ModelRenderer hair_r72;
    public final ModelRenderer hair_r73;
    public final ModelRenderer hair_r74;
    public final ModelRenderer hair_r75;
    public final ModelRenderer hair_r76;
    public final ModelRenderer hair_r77;
    public final ModelRenderer hair_r78;
    public final ModelRenderer hair_r79;
    public final ModelRenderer hair_r80;
    public final ModelRenderer hair_r81;
    public final ModelRenderer hair_r82;
    public final ModelRenderer hair_r83;
    public final ModelRenderer hair_r84;
    public final ModelRenderer hair_r85;
    public final ModelRenderer hair_r86;
    public final ModelRenderer hair_r87;
    public final ModelRenderer hair_r88;
    public final ModelRenderer hair_r89;
    public final ModelRenderer hair_r90;
    public final ModelRenderer hair_r91;
    public final ModelRenderer hair_r92;
    public final ModelRenderer hair_r93;
    public final ModelRenderer hair_r94;
    public final ModelRenderer hair_r95;
    public final ModelRenderer hair_r96;
    public final ModelRenderer hair_r97;
    public final ModelRenderer hair_r98;
    public final ModelRenderer hair_r99;
    public final ModelRenderer hair_r100;
    public final ModelRenderer hair_r101;
    public final ModelRenderer hair_r102;
    public final ModelRenderer hair_r103;
    public final ModelRenderer hair_r104;
    public final ModelRenderer hair_r105;
    public final ModelRenderer hair_r106;
    public final ModelRenderer hair_r107;
    public final ModelRenderer hair_r108;
    public final ModelRenderer hair_r109;
    public final ModelRenderer hair_r110;
    public final ModelRenderer hair_r111;
    public final ModelRenderer hair_r112;
    public final ModelRenderer hair_r113;
    public final ModelRenderer hair_r114;
    public final ModelRenderer hair_r115;
    public final ModelRenderer hair_r116;
    public final ModelRenderer hair_r117;
    public final ModelRenderer hair_r118;
    public final ModelRenderer hair_r119;
    public final ModelRenderer hair_r120;
    public final ModelRenderer hair_r121;
    public final ModelRenderer hair_r122;
    public final ModelRenderer hair_r123;
    public final ModelRenderer hair_r124;
    public final ModelRenderer hair_r125;
    public final ModelRenderer hair_r126;
    public final ModelRenderer hair_r127;
    public final ModelRenderer hair_r128;
    public final ModelRenderer hair_r129;
    public final ModelRenderer hair_r130;
    public final ModelRenderer hair_r131;
    public final ModelRenderer hair_r132;
    public final ModelRenderer hair_r133;
    public final ModelRenderer hair_r134;
    public final ModelRenderer hair_r135;
    public final ModelRenderer hair_r136;
    public final ModelRenderer hair_r137;
    public final ModelRenderer hair_r138;
    public final ModelRenderer hair_r139;
    public final ModelRenderer hair_r140;
    public final ModelRenderer hair_r141;
    public final ModelRenderer hair_r142;
    public final ModelRenderer hair_r143;
    public final ModelRenderer hair_r144;
    public final ModelRenderer hair_r145;
    public final ModelRenderer hair_r146;
    public final ModelRenderer hair_r147;
    public final ModelRenderer hair_r148;
    public final ModelRenderer hair_r149;
    public final ModelRenderer hair_r150;
    public final ModelRenderer hair_r151;
    public final ModelRenderer hair_r152;
    public final ModelRenderer hair_r153;
    public final ModelRenderer hair_r154;
    public final ModelRenderer hair_r155;
    public final ModelRenderer hair_r156;
    public final ModelRenderer hair_r157;
    public final ModelRenderer hair_r158;
    public final ModelRenderer hair_r159;
    public final ModelRenderer hair_r160;
    public final ModelRenderer hair_r161;
    public final ModelRenderer hair_r162;
    public final ModelRenderer hair_r163;
    public final ModelRenderer hair_r164;
    public final ModelRenderer hair_r165;
    public final ModelRenderer hair_r166;
    public final ModelRenderer hair_r167;
    public final ModelRenderer hair_r168;
    public final ModelRenderer hair_r169;
    public final ModelRenderer hair_r170;
    public final ModelRenderer hair_r171;
    public final ModelRenderer hair_r172;
    public final ModelRenderer hair_r173;
    public final ModelRenderer hair_r174;
    public final ModelRenderer hair_r175;
    public final ModelRenderer hair_r176;
    public final ModelRenderer hair_r177;
    public final ModelRenderer hair_r178;
    public final ModelRenderer hair_r179;
    public final ModelRenderer hair_r180;
    public final ModelRenderer hair_r181;
    public final ModelRenderer hair_r182;
    public final ModelRenderer hair_r183;
    public final ModelRenderer hair_r184;
    public final ModelRenderer hair_r185;
    public final ModelRenderer hair_r186;
    public final ModelRenderer hair_r187;
    public final ModelRenderer hair_r188;
    public final ModelRenderer hair_r189;
    public final ModelRenderer hair_r190;
    public final ModelRenderer hair_r191;
    public final ModelRenderer hair_r192;
    public final ModelRenderer hair_r193;
    public final ModelRenderer hair_r194;
    public final ModelRenderer hair_r195;
    public final ModelRenderer hair_r196;
    public final ModelRenderer hair_r197;
    public final ModelRenderer hair_r198;
    public final ModelRenderer hair_r199;
    public final ModelRenderer hair_r200;
    public final ModelRenderer hair_r201;
    public final ModelRenderer hair_r202;
    public final ModelRenderer hair_r203;
    public final ModelRenderer hair_r204;
    public final ModelRenderer hair_r205;
    public final ModelRenderer hair_r206;
    public final ModelRenderer hair_r207;
    public final ModelRenderer hair_r208;
    public final ModelRenderer hair_r209;
    public final ModelRenderer hair_r210;
    public final ModelRenderer hair_r211;
    public final ModelRenderer hair_r212;
    public final ModelRenderer hair_r213;
    public final ModelRenderer hair_r214;
    public final ModelRenderer hair_r215;
    public final ModelRenderer hair_r216;
    public final ModelRenderer hair_r217;
    public final ModelRenderer hair_r218;
    public final ModelRenderer hair_r219;
    public final ModelRenderer hair_r220;
    public final ModelRenderer hair_r221;
    public final ModelRenderer hair_r222;
    public final ModelRenderer hair_r223;
    public final ModelRenderer hair_r224;
    public final ModelRenderer hair_r225;
    public final ModelRenderer hair_r226;
    public final ModelRenderer hair_r227;
    public final ModelRenderer hair_r228;
    public final ModelRenderer hair_r229;
    public final ModelRenderer hair_r230;
    /**
     * Second branch under Head, apart from the hair chain. It has no boxes and serves only as the
     * shared parent that places the four cube_r parts as one group.
     */
    public final ModelRenderer spikes;
    /**
     * Four parts under spikes that all share one pivot and differ only in their rotation about the
     * x axis, which fans their boxes out along an arc; the angles and sizes are traced in the
     * spikes block of the constructor.
     */
    public final ModelRenderer cube_r1;
    public final ModelRenderer cube_r2;
    public final ModelRenderer cube_r3;
    public final ModelRenderer cube_r4;

    /**
     * Builds the whole part tree in one pass. Each block keeps the same order: create the part
     * bound to this model, set its pivot relative to its parent, attach it, set its angles, then
     * add boxes. Attaching before adding boxes is harmless because the parent stores the part
     * itself, not a copy of its boxes. The order of attachment only decides the order in which
     * siblings are drawn.
     */
    public ModelDragonSageHead() {
        // The atlas is 64 by 32 texels. These two values must be set before the first part is
        // created, because each ModelRenderer copies the model's texture size when it is
        // constructed; changing them after the parts exist would not reach boxes already built,
        // and their UVs would stay scaled to the old size.
        field_78090_t = 64;
        field_78089_u = 32;

        // Head's pivot at the origin means the positions of its children are measured from the
        // model's own origin. All positions here are in model pixels; when drawing, each part's
        // translation is scaled by one sixteenth so that sixteen units make one block.
        Head = new ModelRenderer(this);
        Head.func_78793_a(0.0F, 0.0F, 0.0F);
        

        // Hatlayer sits at (4.0824, -3.8861, 1.1802) from Head. It has no boxes and no rotation,
        // so it only offsets the Hair chain; it is the first of three links whose pivots add up to
        // the hair's working origin.
        Hatlayer = new ModelRenderer(this);
        Hatlayer.func_78793_a(4.0824F, -3.8861F, 1.1802F);
        Head.func_78792_a(Hatlayer);
        

        // Hair's pivot is measured from Hatlayer, not from Head. The x offset -4.015 nearly
        // cancels Hatlayer's 4.0824, leaving the chain at x 0.0674 so far.
        Hair = new ModelRenderer(this);
        Hair.func_78793_a(-4.015F, -5.6339F, -0.6232F);
        Hatlayer.func_78792_a(Hair);
        

        // Summing the unrotated chain gives bone's position in Head space: x = 4.0824 - 4.015 -
        // 6.2944 = -6.227, y = -3.8861 - 5.6339 + 1.2159 = -8.3041, z = 1.1802 - 0.6232 + 1.9662 =
        // 2.5232. The hair parts below are placed symmetrically about bone-space x of about 6.227,
        // which therefore lands on Head-space x of about 0, the head's centre plane. Editing any
        // of the three pivots shifts every hair piece together and can break that centring.
        bone = new ModelRenderer(this);
        bone.func_78793_a(-6.2944F, 1.2159F, 1.9662F);
        Hair.func_78792_a(bone);

        // First hair part. Its partner on the far side is hair_r32 at x 9.9299: 2.524 + 9.9299 =
        // 12.4539, twice the mirror value 6.227, so both sit the same distance from the centre
        // plane. The y and z of the pivot are equal in the pair; only x is reflected, as in every
        // pair traced below.
        hair_r1 = new ModelRenderer(this);
        hair_r1.func_78793_a(2.524F, -1.4864F, 3.3114F);
        bone.func_78792_a(hair_r1);
        // Angles are radians. Reflecting through the x plane leaves a rotation about x unchanged
        // but reverses rotations about y and z, so a mirrored partner keeps the first angle and
        // negates the other two: hair_r32 uses (-0.7348, -0.0012, 0.0157) against (-0.7348,
        // 0.0012, -0.0157) here.
        setRotationAngle(hair_r1, -0.7348F, 0.0012F, -0.0157F);
        // The texture offset picks the atlas region for the next box; the box call then takes the
        // corner (-1, -1, -1), the size 2 by 2 by 2, a grow amount and the mirror flag. A 2-cube
        // box unfolds onto a strip 2 x (2 + 2) = 8 wide and 2 + 2 = 4 tall, so (36, 28) covers u
        // 36 to 44 and v 28 to 32, flush with the atlas bottom. The grow of -0.45 pulls each face
        // inward, drawing a cube 2 - 2 x 0.45 = 1.1 wide while keeping the full UV layout.
        hair_r1.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Partner of hair_r14 at x 9.0107 (3.4433 + 9.0107 = 12.454). The rotation shows the
        // reflection rule: x stays -0.6926 while y and z change sign, -0.3192 and -0.2159 here
        // against 0.3192 and 0.2159 there. A symmetric box from -1 to 1 needs no corner change
        // when mirrored.
        hair_r2 = new ModelRenderer(this);
        hair_r2.func_78793_a(3.4433F, 3.811F, 3.6141F);
        bone.func_78792_a(hair_r2);
        setRotationAngle(hair_r2, -0.6926F, -0.3192F, -0.2159F);
        hair_r2.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r3 = new ModelRenderer(this);
        hair_r3.func_78793_a(1.8612F, 3.4879F, 2.5981F);
        bone.func_78792_a(hair_r3);
        setRotationAngle(hair_r3, -0.1812F, -0.2362F, -0.3461F);
        // The box corner z of -1.2 shifts this cube 0.2 toward -z of its own pivot. Its partner
        // hair_r15 at x 10.5927 keeps the same -1.2, since reflecting through the x plane alters
        // only x coordinates.
        hair_r3.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.2F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r4 = new ModelRenderer(this);
        hair_r4.func_78793_a(2.3175F, 2.6957F, 3.0492F);
        bone.func_78792_a(hair_r4);
        setRotationAngle(hair_r4, -0.889F, -0.3061F, 0.0596F);
        // A box of width w starting at x reflects to start at -(x + w): this corner x of -1.05
        // becomes -(-1.05 + 2) = -0.95 in the partner hair_r16, keeping the cube's extent the same
        // distance from the pivot on the other side.
        hair_r4.func_78784_a(36, 28).func_228303_a_(-1.05F, -0.9F, -0.975F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r5 = new ModelRenderer(this);
        hair_r5.func_78793_a(5.3905F, 2.5315F, 3.2887F);
        bone.func_78792_a(hair_r5);
        setRotationAngle(hair_r5, -0.9001F, -0.1168F, 0.1178F);
        // Two boxes share this part's rotation, so they stay rigidly aligned to each other; the
        // first is pushed out by (-1.275, -2.325, -2.825) from the pivot. The partner hair_r8 at x
        // 7.0634 (5.3905 + 7.0634 = 12.4539) repeats both boxes, the first reflected to corner x
        // -(-1.275 + 2) = -0.725.
        hair_r5.func_78784_a(36, 28).func_228303_a_(-1.275F, -2.325F, -2.825F, 2.0F, 2.0F, 2.0F, -0.45F, false);
        hair_r5.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.9F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r6 = new ModelRenderer(this);
        hair_r6.func_78793_a(3.5334F, 2.7638F, 3.4303F);
        bone.func_78792_a(hair_r6);
        setRotationAngle(hair_r6, -0.8788F, -0.2784F, 0.0243F);
        hair_r6.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // hair_r7 and hair_r10 sit close to the centre plane, at 6.8417 and 5.6122, each 0.6148
        // from 6.227. Partners carry opposite mirror flags, true here and false on hair_r10, so
        // the texture on each cube also reads as the reflection of its partner's.
        hair_r7 = new ModelRenderer(this);
        hair_r7.func_78793_a(6.8417F, -1.4664F, 1.7699F);
        bone.func_78792_a(hair_r7);
        setRotationAngle(hair_r7, -0.892F, -0.0281F, 0.0628F);
        hair_r7.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.95F, -1.225F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r8 = new ModelRenderer(this);
        hair_r8.func_78793_a(7.0634F, 2.5315F, 3.2887F);
        bone.func_78792_a(hair_r8);
        setRotationAngle(hair_r8, -0.9001F, 0.1168F, -0.1178F);
        // The mirror flag flips only the UV mapping of the box faces; the geometry itself is
        // reflected by the negated y and z angles and the recomputed corner x, not by this flag.
        hair_r8.func_78784_a(36, 28).func_228303_a_(-0.725F, -2.325F, -2.825F, 2.0F, 2.0F, 2.0F, -0.45F, true);
        hair_r8.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.9F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r9 = new ModelRenderer(this);
        hair_r9.func_78793_a(8.9205F, 2.7638F, 3.4303F);
        bone.func_78792_a(hair_r9);
        setRotationAngle(hair_r9, -0.8788F, 0.2784F, -0.0243F);
        hair_r9.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r10 = new ModelRenderer(this);
        hair_r10.func_78793_a(5.6122F, -1.4664F, 1.7699F);
        bone.func_78792_a(hair_r10);
        setRotationAngle(hair_r10, -0.892F, 0.0281F, -0.0628F);
        hair_r10.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.95F, -1.225F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Partner of hair_r17 at x 8.8545 (3.5994 + 8.8545 = 12.4539). It reuses hair_r6's angles
        // exactly, so the two cubes are parallel and differ only in pivot and in the box corner y
        // of -1.275.
        hair_r11 = new ModelRenderer(this);
        hair_r11.func_78793_a(3.5994F, 0.6835F, 3.1944F);
        bone.func_78792_a(hair_r11);
        setRotationAngle(hair_r11, -0.8788F, -0.2784F, 0.0243F);
        hair_r11.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.275F, -1.05F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Partner of hair_r18 at x 9.9849 (2.469 + 9.9849 = 12.4539). The box corner (-1, -0.425,
        // -0.775) places the cube off-centre from the pivot in y and z, which the partner keeps
        // unchanged.
        hair_r12 = new ModelRenderer(this);
        hair_r12.func_78793_a(2.469F, -0.1981F, 3.0581F);
        bone.func_78792_a(hair_r12);
        setRotationAngle(hair_r12, -0.7486F, -0.1729F, 0.1438F);
        hair_r12.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.425F, -0.775F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Partner of hair_r26 at x 4.5952 (7.8587 + 4.5952 = 12.4539); corner x -1.075 here
        // reflects to -0.925 there, by the -(x + 2) rule for a 2-wide box.
        hair_r13 = new ModelRenderer(this);
        hair_r13.func_78793_a(7.8587F, 4.3097F, 3.4803F);
        bone.func_78792_a(hair_r13);
        setRotationAngle(hair_r13, -0.7296F, 0.1994F, 0.0723F);
        hair_r13.func_78784_a(36, 28).func_228303_a_(-1.075F, -1.05F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r14 = new ModelRenderer(this);
        hair_r14.func_78793_a(9.0107F, 3.811F, 3.6141F);
        bone.func_78792_a(hair_r14);
        setRotationAngle(hair_r14, -0.6926F, 0.3192F, 0.2159F);
        hair_r14.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r15 = new ModelRenderer(this);
        hair_r15.func_78793_a(10.5927F, 3.4879F, 2.5981F);
        bone.func_78792_a(hair_r15);
        setRotationAngle(hair_r15, -0.1812F, 0.2362F, 0.3461F);
        hair_r15.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.2F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r16 = new ModelRenderer(this);
        hair_r16.func_78793_a(10.1364F, 2.6957F, 3.0492F);
        bone.func_78792_a(hair_r16);
        setRotationAngle(hair_r16, -0.889F, 0.3061F, -0.0596F);
        hair_r16.func_78784_a(36, 28).func_228303_a_(-0.95F, -0.9F, -0.975F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r17 = new ModelRenderer(this);
        hair_r17.func_78793_a(8.8545F, 0.6835F, 3.1944F);
        bone.func_78792_a(hair_r17);
        setRotationAngle(hair_r17, -0.8788F, 0.2784F, -0.0243F);
        hair_r17.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.275F, -1.05F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r18 = new ModelRenderer(this);
        hair_r18.func_78793_a(9.9849F, -0.1981F, 3.0581F);
        bone.func_78792_a(hair_r18);
        setRotationAngle(hair_r18, -0.7486F, 0.1729F, -0.1438F);
        hair_r18.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.425F, -0.775F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        // Angles near plus or minus pi largely turn the cube over, which mostly changes which of
        // its faces shows toward the viewer. The partner hair_r40 at x 12.2423 (0.2116 + 12.2423 =
        // 12.4539) keeps the x angle 2.9524 and negates the other two, 1.3747 and -2.6082.
        hair_r19 = new ModelRenderer(this);
        hair_r19.func_78793_a(0.2116F, -1.4062F, 0.8741F);
        bone.func_78792_a(hair_r19);
        setRotationAngle(hair_r19, 2.9524F, -1.3747F, 2.6082F);
        hair_r19.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.725F, -1.225F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // This part sits exactly at bone's origin; its partner hair_r41 is therefore at x 12.4539,
        // the full doubled mirror value. The first box carries grow -0.45, drawing 1.1 wide; the
        // second uses -0.5, drawing 2 - 2 x 0.5 = 1.0 wide. In hair_r41 the first corner x becomes
        // -(-2.025 + 2) = 0.025.
        hair_r20 = new ModelRenderer(this);
        hair_r20.func_78793_a(0.0F, 0.0F, 0.0F);
        bone.func_78792_a(hair_r20);
        setRotationAngle(hair_r20, 2.231F, -1.3591F, -2.9238F);
        hair_r20.func_78784_a(36, 28).func_228303_a_(-2.025F, -1.8F, -2.175F, 2.0F, 2.0F, 2.0F, -0.45F, false);
        hair_r20.func_78784_a(36, 28).func_228303_a_(-1.025F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        hair_r21 = new ModelRenderer(this);
        hair_r21.func_78793_a(0.9207F, -1.4949F, -2.5385F);
        bone.func_78792_a(hair_r21);
        setRotationAngle(hair_r21, -3.0036F, -1.3747F, 2.6082F);
        hair_r21.func_78784_a(36, 28).func_228303_a_(-0.95F, -1.225F, -1.075F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // A pivot at negative x puts this cube beyond bone's origin, at the outer edge of the left
        // side; its partner hair_r44 lies at 13.1777 (-0.7237 + 13.1777 = 12.454). Grow -0.5
        // leaves a 1.0-wide cube.
        hair_r22 = new ModelRenderer(this);
        hair_r22.func_78793_a(-0.7237F, 0.4688F, -1.6151F);
        bone.func_78792_a(hair_r22);
        setRotationAngle(hair_r22, -0.1952F, 1.4083F, -0.9067F);
        hair_r22.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        hair_r23 = new ModelRenderer(this);
        hair_r23.func_78793_a(0.7827F, -0.9933F, -2.9087F);
        bone.func_78792_a(hair_r23);
        setRotationAngle(hair_r23, -1.1558F, 1.3079F, -1.2397F);
        hair_r23.func_78784_a(36, 28).func_228303_a_(-0.875F, -1.075F, -1.05F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        // Partner of hair_r46 at x 11.5504 (0.9035 + 11.5504 = 12.4539); the pivot z of -4.4133 is
        // among the furthest toward -z of the small cubes.
        hair_r24 = new ModelRenderer(this);
        hair_r24.func_78793_a(0.9035F, -1.3011F, -4.4133F);
        bone.func_78792_a(hair_r24);
        setRotationAngle(hair_r24, -0.3755F, -0.2062F, -0.421F);
        hair_r24.func_78784_a(36, 28).func_228303_a_(-0.925F, -1.35F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r25 = new ModelRenderer(this);
        hair_r25.func_78793_a(1.9718F, -2.4539F, -4.8492F);
        bone.func_78792_a(hair_r25);
        setRotationAngle(hair_r25, -0.3726F, 0.1634F, -0.1714F);
        hair_r25.func_78784_a(36, 28).func_228303_a_(-1.125F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r26 = new ModelRenderer(this);
        hair_r26.func_78793_a(4.5952F, 4.3097F, 3.4803F);
        bone.func_78792_a(hair_r26);
        setRotationAngle(hair_r26, -0.7296F, -0.1994F, -0.0723F);
        hair_r26.func_78784_a(36, 28).func_228303_a_(-0.925F, -1.05F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Partner of hair_r33 at x 9.8346 (2.6193 + 9.8346 = 12.4539). hair_r28 below pairs with
        // hair_r38 the same way: 5.3196 + 7.1343 = 12.4539.
        hair_r27 = new ModelRenderer(this);
        hair_r27.func_78793_a(2.6193F, -2.7366F, 1.8549F);
        bone.func_78792_a(hair_r27);
        setRotationAngle(hair_r27, -0.7372F, 0.0724F, -0.0802F);
        hair_r27.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.9F, -0.825F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r28 = new ModelRenderer(this);
        hair_r28.func_78793_a(5.3196F, -2.7712F, 1.316F);
        bone.func_78792_a(hair_r28);
        setRotationAngle(hair_r28, -0.5546F, 0.2319F, -0.0115F);
        hair_r28.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Three boxes share one rotation in a row along x, at corner x -2.625, -1.0 and -3.95. The
        // partner hair_r223 at x 2.4755 (9.9784 + 2.4755 = 12.4539) reflects each: -(-2.625 + 2) =
        // 0.625, -(-1 + 2) = -1.0 and -(-3.95 + 2) = 1.95, listing them in a different order,
        // which does not change the shape.
        hair_r29 = new ModelRenderer(this);
        hair_r29.func_78793_a(9.9784F, -1.9185F, 0.1364F);
        bone.func_78792_a(hair_r29);
        setRotationAngle(hair_r29, -0.9682F, -0.0617F, 0.0771F);
        hair_r29.func_78784_a(36, 28).func_228303_a_(-2.625F, -0.525F, -1.6F, 2.0F, 2.0F, 2.0F, -0.45F, true);
        hair_r29.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);
        hair_r29.func_78784_a(36, 28).func_228303_a_(-3.95F, -0.45F, -1.6F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r30 = new ModelRenderer(this);
        hair_r30.func_78793_a(8.3484F, -2.6638F, 1.8105F);
        bone.func_78792_a(hair_r30);
        setRotationAngle(hair_r30, -0.7211F, -0.2549F, 0.0322F);
        hair_r30.func_78784_a(36, 28).func_228303_a_(-1.125F, -0.775F, -1.1F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r31 = new ModelRenderer(this);
        hair_r31.func_78793_a(8.605F, -1.5073F, 3.3098F);
        bone.func_78792_a(hair_r31);
        setRotationAngle(hair_r31, -0.8788F, -0.0012F, 0.0157F);
        hair_r31.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.225F, -0.925F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r32 = new ModelRenderer(this);
        hair_r32.func_78793_a(9.9299F, -1.4864F, 3.3114F);
        bone.func_78792_a(hair_r32);
        setRotationAngle(hair_r32, -0.7348F, -0.0012F, 0.0157F);
        hair_r32.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r33 = new ModelRenderer(this);
        hair_r33.func_78793_a(9.8346F, -2.7366F, 1.8549F);
        bone.func_78792_a(hair_r33);
        setRotationAngle(hair_r33, -0.7372F, -0.0724F, 0.0802F);
        hair_r33.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.9F, -0.825F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        // Partner of hair_r224 at x 2.0272 (10.4267 + 2.0272 = 12.4539); corner x -0.975 reflects
        // to -1.025. The corner z of -0.325 pushes the cube 0.675 further toward +z than a centred
        // box.
        hair_r34 = new ModelRenderer(this);
        hair_r34.func_78793_a(10.4267F, -2.6027F, -2.5502F);
        bone.func_78792_a(hair_r34);
        setRotationAngle(hair_r34, -0.8228F, -0.183F, 0.2095F);
        hair_r34.func_78784_a(36, 28).func_228303_a_(-0.975F, -1.0F, -0.325F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        // hair_r35 and hair_r36 use identical angles but different pivots, so their cubes are
        // parallel copies set apart by (1.3332, 0.172, 0.145). Their partners are hair_r225 at
        // 3.9929 (8.461 + 3.9929 = 12.4539) and hair_r226 at 5.3261 (7.1278 + 5.3261 = 12.4539).
        hair_r35 = new ModelRenderer(this);
        hair_r35.func_78793_a(8.461F, -2.5852F, -2.8849F);
        bone.func_78792_a(hair_r35);
        setRotationAngle(hair_r35, -0.8075F, -0.0692F, 0.088F);
        hair_r35.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.275F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r36 = new ModelRenderer(this);
        hair_r36.func_78793_a(7.1278F, -2.7572F, -3.0299F);
        bone.func_78792_a(hair_r36);
        setRotationAngle(hair_r36, -0.8075F, -0.0692F, 0.088F);
        hair_r36.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -0.85F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        // Two boxes under one rotation; the partner hair_r219 at x 4.0845 (8.3694 + 4.0845 =
        // 12.4539) reflects corner x -2.225 to -(-2.225 + 2) = 0.225 and leaves the centred -1.0
        // box as -1.0.
        hair_r37 = new ModelRenderer(this);
        hair_r37.func_78793_a(8.3694F, -3.0406F, -5.62F);
        bone.func_78792_a(hair_r37);
        setRotationAngle(hair_r37, -0.3306F, -0.1517F, -0.1094F);
        hair_r37.func_78784_a(36, 28).func_228303_a_(-2.225F, -1.375F, -0.45F, 2.0F, 2.0F, 2.0F, -0.45F, true);
        hair_r37.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.975F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r38 = new ModelRenderer(this);
        hair_r38.func_78793_a(7.1343F, -2.7712F, 1.316F);
        bone.func_78792_a(hair_r38);
        setRotationAngle(hair_r38, -0.5546F, -0.2319F, 0.0115F);
        hair_r38.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r39 = new ModelRenderer(this);
        hair_r39.func_78793_a(11.5332F, -1.4949F, -2.5385F);
        bone.func_78792_a(hair_r39);
        setRotationAngle(hair_r39, -3.0036F, 1.3747F, -2.6082F);
        hair_r39.func_78784_a(36, 28).func_228303_a_(-1.05F, -1.225F, -1.075F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r40 = new ModelRenderer(this);
        hair_r40.func_78793_a(12.2423F, -1.4062F, 0.8741F);
        bone.func_78792_a(hair_r40);
        setRotationAngle(hair_r40, 2.9524F, 1.3747F, -2.6082F);
        hair_r40.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.725F, -1.225F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r41 = new ModelRenderer(this);
        hair_r41.func_78793_a(12.4539F, 0.0F, 0.0F);
        bone.func_78792_a(hair_r41);
        setRotationAngle(hair_r41, 2.231F, 1.3591F, 2.9238F);
        hair_r41.func_78784_a(36, 28).func_228303_a_(0.025F, -1.8F, -2.175F, 2.0F, 2.0F, 2.0F, -0.45F, true);
        hair_r41.func_78784_a(36, 28).func_228303_a_(-0.975F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.5F, true);

        // This pivot x of 6.227 lies on the mirror plane itself, so its partner hair_r220 shares
        // the identical pivot and differs only in negated y and z angles and the reflected corner
        // x: -(-0.0871 + 2) = -1.9129. The box sits well away from the pivot; with grow -0.5 its
        // 1.0-wide cube is centred at (0.9129, -3.9019, 4.7005) in the part's rotated frame.
        hair_r42 = new ModelRenderer(this);
        hair_r42.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r42);
        setRotationAngle(hair_r42, -1.9073F, 0.9231F, -1.2524F);
        hair_r42.func_78784_a(36, 28).func_228303_a_(-0.0871F, -4.9019F, 3.7005F, 2.0F, 2.0F, 2.0F, -0.5F, true);

        // A right-side cube with grow -0.5, drawn 1.0 wide; its rotated frame places the box
        // centre at (-0.0843, -1.2058, 0.5861) from the pivot.
        hair_r43 = new ModelRenderer(this);
        hair_r43.func_78793_a(11.0822F, 3.3424F, -1.2434F);
        bone.func_78792_a(hair_r43);
        setRotationAngle(hair_r43, 1.776F, 1.3128F, 2.2362F);
        hair_r43.func_78784_a(36, 28).func_228303_a_(-1.0843F, -2.2058F, -0.4139F, 2.0F, 2.0F, 2.0F, -0.5F, true);

        hair_r44 = new ModelRenderer(this);
        hair_r44.func_78793_a(13.1777F, 0.4688F, -1.6151F);
        bone.func_78792_a(hair_r44);
        setRotationAngle(hair_r44, -0.1952F, -1.4083F, 0.9067F);
        hair_r44.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.5F, true);

        hair_r45 = new ModelRenderer(this);
        hair_r45.func_78793_a(11.6712F, -0.9933F, -2.9087F);
        bone.func_78792_a(hair_r45);
        setRotationAngle(hair_r45, -1.1558F, -1.3079F, 1.2397F);
        hair_r45.func_78784_a(36, 28).func_228303_a_(-1.125F, -1.075F, -1.05F, 2.0F, 2.0F, 2.0F, -0.5F, true);

        hair_r46 = new ModelRenderer(this);
        hair_r46.func_78793_a(11.5504F, -1.3011F, -4.4133F);
        bone.func_78792_a(hair_r46);
        setRotationAngle(hair_r46, -0.3755F, 0.2062F, 0.421F);
        hair_r46.func_78784_a(36, 28).func_228303_a_(-1.075F, -1.35F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        hair_r47 = new ModelRenderer(this);
        hair_r47.func_78793_a(10.4821F, -2.4539F, -4.8492F);
        bone.func_78792_a(hair_r47);
        setRotationAngle(hair_r47, -0.3726F, -0.1634F, 0.1714F);
        hair_r47.func_78784_a(36, 28).func_228303_a_(-0.875F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, true);

        // From here the hair switches to 8-unit boxes sampled from (0, 16). An 8-cube unfolds onto
        // a strip 2 x (8 + 8) = 32 wide and 8 + 8 = 16 tall, so this region covers u 0 to 32 and v
        // 16 to 32, the lower left of the atlas. Strong negative grow values shrink these into
        // small cubes while still sampling that large region, giving them a different texture from
        // the 2-unit cubes.
        hair_r48 = new ModelRenderer(this);
        hair_r48.func_78793_a(3.9384F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r48);
        setRotationAngle(hair_r48, -1.7828F, 0.2137F, 3.015F);
        // Grow -3.275 pulls each face in by 3.275, so the drawn cube is 8 - 2 x 3.275 = 1.45 wide.
        // The shrink happens about the box's own centre, which stays at the corner plus 4 on each
        // axis: here (-0.0921, 1.1623, -0.7269) from the pivot.
        hair_r48.func_78784_a(0, 16).func_228303_a_(-4.0921F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // Same pivot as hair_r48 and the same y and z angles; only the x angle steps by -0.5585
        // (-2.3413 against -1.7828, about 32 degrees) and the grow tightens to -3.4, drawing 1.2
        // wide. Stacks like this, repeated below, fan a few shrinking cubes around one point to
        // form one hair lock.
        hair_r49 = new ModelRenderer(this);
        hair_r49.func_78793_a(3.9384F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r49);
        setRotationAngle(hair_r49, -2.3413F, 0.2137F, 3.015F);
        hair_r49.func_78784_a(0, 16).func_228303_a_(-4.0921F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        // Third layer of the lock: grow -3.425 draws 1.15 wide, and unlike the second layer it
        // also changes the y and z angles. Its partner hair_r144 at x 8.5155 (3.9384 + 8.5155 =
        // 12.4539) uses (-2.5268, -0.2934, -2.902) and corner x -(-4.0933 + 8) = -3.9067, the -(x
        // + w) rule with w = 8.
        hair_r50 = new ModelRenderer(this);
        hair_r50.func_78793_a(3.9384F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r50);
        setRotationAngle(hair_r50, -2.5268F, 0.2934F, 2.902F);
        hair_r50.func_78784_a(0, 16).func_228303_a_(-4.0933F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // A second lock of the same three layers, its pivot shifted by (-1.6, -0.125, -0.625) from
        // hair_r48's. Its partner stack is hair_r147 to hair_r149 at x 10.1155 (2.3384 + 10.1155 =
        // 12.4539); the x-angle step between the first two layers is again -0.5585.
        hair_r51 = new ModelRenderer(this);
        hair_r51.func_78793_a(2.3384F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r51);
        setRotationAngle(hair_r51, -2.1205F, 0.1602F, 2.9516F);
        hair_r51.func_78784_a(0, 16).func_228303_a_(-4.0921F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r52 = new ModelRenderer(this);
        hair_r52.func_78793_a(2.3384F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r52);
        setRotationAngle(hair_r52, -2.679F, 0.1602F, 2.9516F);
        hair_r52.func_78784_a(0, 16).func_228303_a_(-4.0921F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r53 = new ModelRenderer(this);
        hair_r53.func_78793_a(2.3384F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r53);
        setRotationAngle(hair_r53, -2.8596F, 0.1995F, 2.82F);
        hair_r53.func_78784_a(0, 16).func_228303_a_(-4.0933F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Corner x -5.562 puts this 8-unit box's centre at -1.562 from the pivot, left of it in
        // the part's frame. The partner stack hair_r150 to hair_r152 at x 8.4564 (3.9975 + 8.4564
        // = 12.4539) uses corner -(-5.562 + 8) = -2.438, centring its boxes at +1.562.
        hair_r54 = new ModelRenderer(this);
        hair_r54.func_78793_a(3.9975F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r54);
        setRotationAngle(hair_r54, -1.4393F, 0.0795F, -2.985F);
        hair_r54.func_78784_a(0, 16).func_228303_a_(-5.562F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r55 = new ModelRenderer(this);
        hair_r55.func_78793_a(3.9975F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r55);
        setRotationAngle(hair_r55, -1.9978F, 0.0795F, -2.985F);
        hair_r55.func_78784_a(0, 16).func_228303_a_(-5.562F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r56 = new ModelRenderer(this);
        hair_r56.func_78793_a(3.9975F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r56);
        setRotationAngle(hair_r56, -2.1652F, 0.192F, -3.0609F);
        hair_r56.func_78784_a(0, 16).func_228303_a_(-5.5821F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Lock at (5.2975, -1.8964, 0.1948) near the back top; partner stack hair_r105 to
        // hair_r107 at x 7.1564 (5.2975 + 7.1564 = 12.4539), with corner x -(-2.6578 + 8) =
        // -5.3422.
        hair_r57 = new ModelRenderer(this);
        hair_r57.func_78793_a(5.2975F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r57);
        setRotationAngle(hair_r57, -1.9765F, -0.3007F, -3.081F);
        hair_r57.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r58 = new ModelRenderer(this);
        hair_r58.func_78793_a(5.2975F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r58);
        setRotationAngle(hair_r58, -2.535F, -0.3007F, -3.081F);
        hair_r58.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r59 = new ModelRenderer(this);
        hair_r59.func_78793_a(5.2975F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r59);
        setRotationAngle(hair_r59, -2.6586F, -0.2398F, 3.0768F);
        hair_r59.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Lock 1.3 closer to bone's origin in x and 0.5 further toward +z than the last; partner
        // stack hair_r108 to hair_r110 at x 8.4564, with the same pivot y and z.
        hair_r60 = new ModelRenderer(this);
        hair_r60.func_78793_a(3.9975F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r60);
        setRotationAngle(hair_r60, -2.6682F, -0.0917F, 3.0784F);
        hair_r60.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r61 = new ModelRenderer(this);
        hair_r61.func_78793_a(3.9975F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r61);
        setRotationAngle(hair_r61, -2.526F, -0.1526F, -3.0831F);
        hair_r61.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r62 = new ModelRenderer(this);
        hair_r62.func_78793_a(3.9975F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r62);
        setRotationAngle(hair_r62, -1.9675F, -0.1526F, -3.0831F);
        hair_r62.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // Each layer of this lock carries two boxes under one rotation, the second offset by about
        // -1.3 in x, so every angle step fans a pair of cubes instead of one. Partner stack
        // hair_r111 to hair_r113 at x 8.4564 reflects both corners, e.g. -(-3.9376 + 8) = -4.0624.
        hair_r63 = new ModelRenderer(this);
        hair_r63.func_78793_a(3.9975F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r63);
        setRotationAngle(hair_r63, -2.3753F, 0.0749F, 3.0537F);
        hair_r63.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);
        hair_r63.func_78784_a(0, 16).func_228303_a_(-3.9376F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r64 = new ModelRenderer(this);
        hair_r64.func_78793_a(3.9975F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r64);
        setRotationAngle(hair_r64, -2.2155F, -0.0191F, -3.1322F);
        hair_r64.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);
        hair_r64.func_78784_a(0, 16).func_228303_a_(-3.9595F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r65 = new ModelRenderer(this);
        hair_r65.func_78793_a(3.9975F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r65);
        setRotationAngle(hair_r65, -1.657F, -0.0191F, -3.1322F);
        hair_r65.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);
        hair_r65.func_78784_a(0, 16).func_228303_a_(-3.9595F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // A lock on the mirror plane, at x 6.227; its partner stack hair_r174 to hair_r176 shares
        // the same pivot. The box is placed far from the pivot: with corner (-4.7761, -8.5007,
        // -7.0754) its centre sits at (-0.7761, -4.5007, -3.0754), about 5.5 units away, so small
        // angle changes swing the cube along a long arc.
        hair_r66 = new ModelRenderer(this);
        hair_r66.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r66);
        setRotationAngle(hair_r66, -0.8649F, -0.947F, 1.8763F);
        hair_r66.func_78784_a(0, 16).func_228303_a_(-4.7761F, -8.5007F, -7.0754F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r67 = new ModelRenderer(this);
        hair_r67.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r67);
        setRotationAngle(hair_r67, -0.8103F, -0.8395F, 2.0077F);
        hair_r67.func_78784_a(0, 16).func_228303_a_(-5.3162F, -7.8121F, -6.4526F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r68 = new ModelRenderer(this);
        hair_r68.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r68);
        setRotationAngle(hair_r68, -0.2518F, -0.8395F, 2.0077F);
        hair_r68.func_78784_a(0, 16).func_228303_a_(-5.3162F, -7.6173F, -4.2786F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Four-layer lock at (11.233, 1.573, -1.7695). Grows -3.5, -3.425, -3.4 and -3.275 draw
        // cubes 1.0, 1.15, 1.2 and 1.45 wide. Its partner stack hair_r177 to hair_r180 at x 1.2209
        // (11.233 + 1.2209 = 12.4539) reflects corner x -3.8814 to -(-3.8814 + 8) = -4.1186.
        hair_r69 = new ModelRenderer(this);
        hair_r69.func_78793_a(11.233F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r69);
        setRotationAngle(hair_r69, -0.3225F, -1.4005F, 1.2071F);
        hair_r69.func_78784_a(0, 16).func_228303_a_(-3.8814F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, true);

        hair_r70 = new ModelRenderer(this);
        hair_r70.func_78793_a(11.233F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r70);
        setRotationAngle(hair_r70, -0.3486F, -1.3865F, 1.3887F);
        hair_r70.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r71 = new ModelRenderer(this);
        hair_r71.func_78793_a(11.233F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r71);
        setRotationAngle(hair_r71, -0.6892F, -1.3079F, 1.8982F);
        hair_r71.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r72 = new ModelRenderer(this);
        hair_r72.func_78793_a(11.233F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r72);
        setRotationAngle(hair_r72, -0.1307F, -1.3079F, 1.8982F);
        hair_r72.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Second four-layer lock, 2.0 further toward +z and 0.5 inward in x; partner stack
        // hair_r181 to hair_r184 at x 1.7209 (10.733 + 1.7209 = 12.4539). The layers hair_r75 and
        // hair_r76 differ only in x angle, by 0.5585.
        hair_r73 = new ModelRenderer(this);
        hair_r73.func_78793_a(10.733F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r73);
        setRotationAngle(hair_r73, 0.7285F, -1.3841F, -0.0919F);
        hair_r73.func_78784_a(0, 16).func_228303_a_(-3.8814F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, true);

        hair_r74 = new ModelRenderer(this);
        hair_r74.func_78793_a(10.733F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r74);
        setRotationAngle(hair_r74, 0.7249F, -1.4054F, 0.0669F);
        hair_r74.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r75 = new ModelRenderer(this);
        hair_r75.func_78793_a(10.733F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r75);
        setRotationAngle(hair_r75, -0.0415F, -1.4447F, 0.9987F);
        hair_r75.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r76 = new ModelRenderer(this);
        hair_r76.func_78793_a(10.733F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r76);
        setRotationAngle(hair_r76, 0.517F, -1.4447F, 0.9987F);
        hair_r76.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Third four-layer lock on the same x of 10.733, placed 0.75 higher and toward -z at
        // -3.4945; partner stack hair_r185 to hair_r188 at x 1.7209.
        hair_r77 = new ModelRenderer(this);
        hair_r77.func_78793_a(10.733F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r77);
        setRotationAngle(hair_r77, -0.8207F, -1.3125F, 1.1232F);
        hair_r77.func_78784_a(0, 16).func_228303_a_(-3.8814F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, true);

        hair_r78 = new ModelRenderer(this);
        hair_r78.func_78793_a(10.733F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r78);
        setRotationAngle(hair_r78, -0.7496F, -1.286F, 1.208F);
        hair_r78.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r79 = new ModelRenderer(this);
        hair_r79.func_78793_a(10.733F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r79);
        setRotationAngle(hair_r79, -0.8412F, -1.1814F, 1.471F);
        hair_r79.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r80 = new ModelRenderer(this);
        hair_r80.func_78793_a(10.733F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r80);
        setRotationAngle(hair_r80, -0.2827F, -1.1814F, 1.471F);
        hair_r80.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // From here a column of three-layer locks runs along z at x 10.733 and y -0.527: z -4.6445
        // (this lock), -2.5195, -0.7445 and 0.8055, gaps of 2.125, 1.775 and 1.55. The mirrored
        // column at x 1.7209 is hair_r189 to hair_r200, lock for lock in the same z order.
        hair_r81 = new ModelRenderer(this);
        hair_r81.func_78793_a(10.733F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r81);
        setRotationAngle(hair_r81, -0.7496F, -1.286F, 1.208F);
        hair_r81.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r82 = new ModelRenderer(this);
        hair_r82.func_78793_a(10.733F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r82);
        setRotationAngle(hair_r82, -0.8412F, -1.1814F, 1.471F);
        hair_r82.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r83 = new ModelRenderer(this);
        hair_r83.func_78793_a(10.733F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r83);
        setRotationAngle(hair_r83, -0.2827F, -1.1814F, 1.471F);
        hair_r83.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r84 = new ModelRenderer(this);
        hair_r84.func_78793_a(10.733F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r84);
        setRotationAngle(hair_r84, -0.0248F, -1.4141F, 0.498F);
        hair_r84.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r85 = new ModelRenderer(this);
        hair_r85.func_78793_a(10.733F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r85);
        setRotationAngle(hair_r85, -0.5635F, -1.3616F, 1.2044F);
        hair_r85.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r86 = new ModelRenderer(this);
        hair_r86.func_78793_a(10.733F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r86);
        setRotationAngle(hair_r86, -0.005F, -1.3616F, 1.2044F);
        hair_r86.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r87 = new ModelRenderer(this);
        hair_r87.func_78793_a(10.733F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r87);
        setRotationAngle(hair_r87, 1.1398F, -1.3439F, -0.3404F);
        hair_r87.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r88 = new ModelRenderer(this);
        hair_r88.func_78793_a(10.733F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r88);
        setRotationAngle(hair_r88, 0.8049F, -1.4526F, 0.1579F);
        hair_r88.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r89 = new ModelRenderer(this);
        hair_r89.func_78793_a(10.733F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r89);
        setRotationAngle(hair_r89, 1.3634F, -1.4526F, 0.1579F);
        hair_r89.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r90 = new ModelRenderer(this);
        hair_r90.func_78793_a(10.733F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r90);
        setRotationAngle(hair_r90, -0.5595F, -1.3487F, 1.3336F);
        hair_r90.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r91 = new ModelRenderer(this);
        hair_r91.func_78793_a(10.733F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r91);
        setRotationAngle(hair_r91, -0.7673F, -1.2557F, 1.7113F);
        hair_r91.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r92 = new ModelRenderer(this);
        hair_r92.func_78793_a(10.733F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r92);
        setRotationAngle(hair_r92, -0.2088F, -1.2557F, 1.7113F);
        hair_r92.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Lock near the top centre-right at (8.4564, -1.0964, -1.2052). Its partner stack
        // hair_r201 to hair_r203 sits at x 3.9975 (8.4564 + 3.9975 = 12.4539). hair_r117 to
        // hair_r119 share this exact pivot with two boxes per layer, so two fans grow from one
        // point.
        hair_r93 = new ModelRenderer(this);
        hair_r93.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r93);
        setRotationAngle(hair_r93, -0.941F, -0.083F, 0.0598F);
        hair_r93.func_78784_a(0, 16).func_228303_a_(-2.4179F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r94 = new ModelRenderer(this);
        hair_r94.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r94);
        setRotationAngle(hair_r94, -0.7862F, 0.0265F, 0.1394F);
        hair_r94.func_78784_a(0, 16).func_228303_a_(-2.438F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r95 = new ModelRenderer(this);
        hair_r95.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r95);
        setRotationAngle(hair_r95, -0.2277F, 0.0265F, 0.1394F);
        hair_r95.func_78784_a(0, 16).func_228303_a_(-2.438F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Double-box lock at (8.4564, 0.9286, 2.2448), partner stack hair_r162 to hair_r164 at x
        // 3.9975. The two boxes per layer differ by 1.3017 in corner x, giving a paired cube side
        // by side.
        hair_r96 = new ModelRenderer(this);
        hair_r96.func_78793_a(8.4564F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r96);
        setRotationAngle(hair_r96, -1.6302F, -0.2503F, 3.0441F);
        hair_r96.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);
        hair_r96.func_78784_a(0, 16).func_228303_a_(-4.0405F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r97 = new ModelRenderer(this);
        hair_r97.func_78793_a(8.4564F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r97);
        setRotationAngle(hair_r97, -2.1887F, -0.2503F, 3.0441F);
        hair_r97.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);
        hair_r97.func_78784_a(0, 16).func_228303_a_(-4.0405F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r98 = new ModelRenderer(this);
        hair_r98.func_78793_a(8.4564F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r98);
        setRotationAngle(hair_r98, -2.3753F, -0.3456F, -3.1386F);
        hair_r98.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);
        hair_r98.func_78784_a(0, 16).func_228303_a_(-4.0624F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Single-box lock 0.55 toward -z from the last one's pivot; partner stack hair_r159 to
        // hair_r161 at x 3.9975.
        hair_r99 = new ModelRenderer(this);
        hair_r99.func_78793_a(8.4564F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r99);
        setRotationAngle(hair_r99, -2.1652F, -0.192F, 3.0609F);
        hair_r99.func_78784_a(0, 16).func_228303_a_(-2.4179F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r100 = new ModelRenderer(this);
        hair_r100.func_78793_a(8.4564F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r100);
        setRotationAngle(hair_r100, -1.9978F, -0.0795F, 2.985F);
        hair_r100.func_78784_a(0, 16).func_228303_a_(-2.438F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r101 = new ModelRenderer(this);
        hair_r101.func_78793_a(8.4564F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r101);
        setRotationAngle(hair_r101, -1.4393F, -0.0795F, 2.985F);
        hair_r101.func_78784_a(0, 16).func_228303_a_(-2.438F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // This lock and its partner stack hair_r168 to hair_r170 sit close to the mirror plane, at
        // 6.0064 and 6.4475, each 0.2206 from 6.227. Corner x -5.3856 here reflects to -(-5.3856 +
        // 8) = -2.6144 there, and the flags are true here and false there.
        hair_r102 = new ModelRenderer(this);
        hair_r102.func_78793_a(6.0064F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r102);
        setRotationAngle(hair_r102, -2.9463F, 0.2482F, 3.1364F);
        hair_r102.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r103 = new ModelRenderer(this);
        hair_r103.func_78793_a(6.0064F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r103);
        setRotationAngle(hair_r103, -2.8247F, 0.2721F, 2.9987F);
        hair_r103.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r104 = new ModelRenderer(this);
        hair_r104.func_78793_a(6.0064F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r104);
        setRotationAngle(hair_r104, -2.2662F, 0.2721F, 2.9987F);
        hair_r104.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r105 = new ModelRenderer(this);
        hair_r105.func_78793_a(7.1564F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r105);
        setRotationAngle(hair_r105, -1.9765F, 0.3007F, 3.081F);
        hair_r105.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r106 = new ModelRenderer(this);
        hair_r106.func_78793_a(7.1564F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r106);
        setRotationAngle(hair_r106, -2.535F, 0.3007F, 3.081F);
        hair_r106.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r107 = new ModelRenderer(this);
        hair_r107.func_78793_a(7.1564F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r107);
        setRotationAngle(hair_r107, -2.6586F, 0.2398F, -3.0768F);
        hair_r107.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r108 = new ModelRenderer(this);
        hair_r108.func_78793_a(8.4564F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r108);
        setRotationAngle(hair_r108, -1.9675F, 0.1526F, 3.0831F);
        hair_r108.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r109 = new ModelRenderer(this);
        hair_r109.func_78793_a(8.4564F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r109);
        setRotationAngle(hair_r109, -2.526F, 0.1526F, 3.0831F);
        hair_r109.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r110 = new ModelRenderer(this);
        hair_r110.func_78793_a(8.4564F, -1.8964F, 0.6948F);
        bone.func_78792_a(hair_r110);
        setRotationAngle(hair_r110, -2.6682F, 0.0917F, -3.0784F);
        hair_r110.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r111 = new ModelRenderer(this);
        hair_r111.func_78793_a(8.4564F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r111);
        setRotationAngle(hair_r111, -1.657F, 0.0191F, 3.1322F);
        hair_r111.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);
        hair_r111.func_78784_a(0, 16).func_228303_a_(-4.0405F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r112 = new ModelRenderer(this);
        hair_r112.func_78793_a(8.4564F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r112);
        setRotationAngle(hair_r112, -2.2155F, 0.0191F, 3.1322F);
        hair_r112.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);
        hair_r112.func_78784_a(0, 16).func_228303_a_(-4.0405F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r113 = new ModelRenderer(this);
        hair_r113.func_78793_a(8.4564F, -1.0964F, 2.2448F);
        bone.func_78792_a(hair_r113);
        setRotationAngle(hair_r113, -2.3753F, -0.0749F, -3.0537F);
        hair_r113.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);
        hair_r113.func_78784_a(0, 16).func_228303_a_(-4.0624F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Lock at (8.4564, -1.0964, 1.6948); partner stack hair_r165 to hair_r167 at x 3.9975
        // negates y and z in every layer, e.g. (-2.8429, 0.0837, -3.0828) here against (-2.8429,
        // -0.0837, 3.0828).
        hair_r114 = new ModelRenderer(this);
        hair_r114.func_78793_a(8.4564F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r114);
        setRotationAngle(hair_r114, -2.8429F, 0.0837F, -3.0828F);
        hair_r114.func_78784_a(0, 16).func_228303_a_(-2.4179F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r115 = new ModelRenderer(this);
        hair_r115.func_78793_a(8.4564F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r115);
        setRotationAngle(hair_r115, -2.6992F, 0.1227F, 3.0702F);
        hair_r115.func_78784_a(0, 16).func_228303_a_(-2.438F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r116 = new ModelRenderer(this);
        hair_r116.func_78793_a(8.4564F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r116);
        setRotationAngle(hair_r116, -2.1407F, 0.1227F, 3.0702F);
        hair_r116.func_78784_a(0, 16).func_228303_a_(-2.438F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Shares hair_r93's pivot and carries two boxes per layer; partner stack hair_r204 to
        // hair_r206 at x 3.9975 uses (-0.0558, -0.0045, -0.1633) against (-0.0558, 0.0045, 0.1633)
        // in the first layer.
        hair_r117 = new ModelRenderer(this);
        hair_r117.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r117);
        setRotationAngle(hair_r117, -0.0558F, 0.0045F, 0.1633F);
        hair_r117.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);
        hair_r117.func_78784_a(0, 16).func_228303_a_(-4.0405F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r118 = new ModelRenderer(this);
        hair_r118.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r118);
        setRotationAngle(hair_r118, -0.6143F, 0.0045F, 0.1633F);
        hair_r118.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);
        hair_r118.func_78784_a(0, 16).func_228303_a_(-4.0405F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r119 = new ModelRenderer(this);
        hair_r119.func_78793_a(8.4564F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r119);
        setRotationAngle(hair_r119, -0.7673F, -0.0897F, 0.0661F);
        hair_r119.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);
        hair_r119.func_78784_a(0, 16).func_228303_a_(-4.0624F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Three layers at (11.0822, 3.3424, -1.2434), the pivot also used by hair_r43. The x angle
        // steps from 1.8757 to 2.4343, by 0.5586, between the two layers that share y and z, as in
        // the other locks.
        hair_r120 = new ModelRenderer(this);
        hair_r120.func_78793_a(11.0822F, 3.3424F, -1.2434F);
        bone.func_78792_a(hair_r120);
        setRotationAngle(hair_r120, 1.64F, -1.3191F, -0.8489F);
        hair_r120.func_78784_a(0, 16).func_228303_a_(-3.8955F, -4.4683F, -4.3282F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r121 = new ModelRenderer(this);
        hair_r121.func_78793_a(11.0822F, 3.3424F, -1.2434F);
        bone.func_78792_a(hair_r121);
        setRotationAngle(hair_r121, 1.8757F, -1.4537F, -0.9287F);
        hair_r121.func_78784_a(0, 16).func_228303_a_(-3.8999F, -3.5532F, -4.3457F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r122 = new ModelRenderer(this);
        hair_r122.func_78793_a(11.0822F, 3.3424F, -1.2434F);
        bone.func_78792_a(hair_r122);
        setRotationAngle(hair_r122, 2.4343F, -1.4537F, -0.9287F);
        hair_r122.func_78784_a(0, 16).func_228303_a_(-3.8999F, -2.8891F, -4.7486F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Double-box lock at (8.4564, -1.4464, -3.1052); partner stack hair_r207 to hair_r209 at x
        // 3.9975 with the same y and z.
        hair_r123 = new ModelRenderer(this);
        hair_r123.func_78793_a(8.4564F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r123);
        setRotationAngle(hair_r123, 0.0647F, -0.0154F, 0.1626F);
        hair_r123.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);
        hair_r123.func_78784_a(0, 16).func_228303_a_(-4.0405F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r124 = new ModelRenderer(this);
        hair_r124.func_78793_a(8.4564F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r124);
        setRotationAngle(hair_r124, -0.4938F, -0.0154F, 0.1626F);
        hair_r124.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);
        hair_r124.func_78784_a(0, 16).func_228303_a_(-4.0405F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r125 = new ModelRenderer(this);
        hair_r125.func_78793_a(8.4564F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r125);
        setRotationAngle(hair_r125, -0.6448F, -0.0971F, 0.0546F);
        hair_r125.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);
        hair_r125.func_78784_a(0, 16).func_228303_a_(-4.0624F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Single-box lock at (8.6314, -1.4464, -3.2802); partner stack hair_r210 to hair_r212 at x
        // 3.8225 (8.6314 + 3.8225 = 12.4539).
        hair_r126 = new ModelRenderer(this);
        hair_r126.func_78793_a(8.6314F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r126);
        setRotationAngle(hair_r126, -0.8186F, -0.0896F, 0.2587F);
        hair_r126.func_78784_a(0, 16).func_228303_a_(-2.4179F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r127 = new ModelRenderer(this);
        hair_r127.func_78793_a(8.6314F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r127);
        setRotationAngle(hair_r127, -0.6652F, 0.0094F, 0.351F);
        hair_r127.func_78784_a(0, 16).func_228303_a_(-2.438F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r128 = new ModelRenderer(this);
        hair_r128.func_78793_a(8.6314F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r128);
        setRotationAngle(hair_r128, -0.1067F, 0.0094F, 0.351F);
        hair_r128.func_78784_a(0, 16).func_228303_a_(-2.438F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Lock toward the back at (10.258, -1.1503, -5.2742); partner stack hair_r227 to hair_r229
        // at x 2.1959 (10.258 + 2.1959 = 12.4539).
        hair_r129 = new ModelRenderer(this);
        hair_r129.func_78793_a(10.258F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r129);
        setRotationAngle(hair_r129, 0.1482F, -0.0268F, 0.4055F);
        hair_r129.func_78784_a(0, 16).func_228303_a_(-3.9262F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r130 = new ModelRenderer(this);
        hair_r130.func_78793_a(10.258F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r130);
        setRotationAngle(hair_r130, -0.4103F, -0.0268F, 0.4055F);
        hair_r130.func_78784_a(0, 16).func_228303_a_(-3.9262F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r131 = new ModelRenderer(this);
        hair_r131.func_78793_a(10.258F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r131);
        setRotationAngle(hair_r131, -0.5602F, -0.0992F, 0.2909F);
        hair_r131.func_78784_a(0, 16).func_228303_a_(-3.9251F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Lock at (8.3415, -1.6299, -5.7272), the furthest toward -z among the 8-unit locks;
        // partner stack hair_r216 to hair_r218 at x 4.1124 (8.3415 + 4.1124 = 12.4539).
        hair_r132 = new ModelRenderer(this);
        hair_r132.func_78793_a(8.3415F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r132);
        setRotationAngle(hair_r132, -0.049F, -0.0843F, 0.1401F);
        hair_r132.func_78784_a(0, 16).func_228303_a_(-3.9178F, -3.5423F, -4.2536F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r133 = new ModelRenderer(this);
        hair_r133.func_78793_a(8.3415F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r133);
        setRotationAngle(hair_r133, -0.1931F, -0.1111F, 0.0069F);
        hair_r133.func_78784_a(0, 16).func_228303_a_(-3.9127F, -4.4743F, -4.2355F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r134 = new ModelRenderer(this);
        hair_r134.func_78793_a(8.3415F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r134);
        setRotationAngle(hair_r134, 0.5095F, -0.0843F, 0.1401F);
        hair_r134.func_78784_a(0, 16).func_228303_a_(-3.9178F, -2.831F, -4.6763F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Lock at (8.4564, -1.6964, -4.9802); partner stack hair_r213 to hair_r215 at x 3.9975
        // with the same y and z.
        hair_r135 = new ModelRenderer(this);
        hair_r135.func_78793_a(8.4564F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r135);
        setRotationAngle(hair_r135, -0.3862F, -0.1078F, 0.028F);
        hair_r135.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r136 = new ModelRenderer(this);
        hair_r136.func_78793_a(8.4564F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r136);
        setRotationAngle(hair_r136, -0.2394F, -0.0561F, 0.1535F);
        hair_r136.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r137 = new ModelRenderer(this);
        hair_r137.func_78793_a(8.4564F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r137);
        setRotationAngle(hair_r137, 0.3191F, -0.0561F, 0.1535F);
        hair_r137.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Same angles as hair_r96 to hair_r98 but its pivot sits 2.35 lower in y, so the two locks
        // are parallel copies one above the other. Partner stack hair_r156 to hair_r158 at x
        // 3.9975 lists the two boxes per layer in the other order, which draws the same shape.
        hair_r138 = new ModelRenderer(this);
        hair_r138.func_78793_a(8.4564F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r138);
        setRotationAngle(hair_r138, -1.6302F, -0.2503F, 3.0441F);
        hair_r138.func_78784_a(0, 16).func_228303_a_(-4.0405F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, true);
        hair_r138.func_78784_a(0, 16).func_228303_a_(-5.3422F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r139 = new ModelRenderer(this);
        hair_r139.func_78793_a(8.4564F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r139);
        setRotationAngle(hair_r139, -2.1887F, -0.2503F, 3.0441F);
        hair_r139.func_78784_a(0, 16).func_228303_a_(-4.0405F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, true);
        hair_r139.func_78784_a(0, 16).func_228303_a_(-5.3422F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r140 = new ModelRenderer(this);
        hair_r140.func_78793_a(8.4564F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r140);
        setRotationAngle(hair_r140, -2.3753F, -0.3456F, -3.1386F);
        hair_r140.func_78784_a(0, 16).func_228303_a_(-4.0624F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, true);
        hair_r140.func_78784_a(0, 16).func_228303_a_(-5.3856F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        // Lock at (7.4155, 5.2144, 2.4159), near the lowest hair pivots; partner stack hair_r153
        // to hair_r155 at x 5.0384 (7.4155 + 5.0384 = 12.4539).
        hair_r141 = new ModelRenderer(this);
        hair_r141.func_78793_a(7.4155F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r141);
        setRotationAngle(hair_r141, -2.5268F, -0.2934F, -2.902F);
        hair_r141.func_78784_a(0, 16).func_228303_a_(-3.9067F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r142 = new ModelRenderer(this);
        hair_r142.func_78793_a(7.4155F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r142);
        setRotationAngle(hair_r142, -2.3413F, -0.2137F, -3.015F);
        hair_r142.func_78784_a(0, 16).func_228303_a_(-3.9079F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r143 = new ModelRenderer(this);
        hair_r143.func_78793_a(7.4155F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r143);
        setRotationAngle(hair_r143, -1.7828F, -0.2137F, -3.015F);
        hair_r143.func_78784_a(0, 16).func_228303_a_(-3.9079F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Lock at (8.5155, 4.7894, 2.4159), the partner of hair_r48 to hair_r50; its three layers
        // match those at 0.425 lower y in the last stack.
        hair_r144 = new ModelRenderer(this);
        hair_r144.func_78793_a(8.5155F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r144);
        setRotationAngle(hair_r144, -2.5268F, -0.2934F, -2.902F);
        hair_r144.func_78784_a(0, 16).func_228303_a_(-3.9067F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r145 = new ModelRenderer(this);
        hair_r145.func_78793_a(8.5155F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r145);
        setRotationAngle(hair_r145, -2.3413F, -0.2137F, -3.015F);
        hair_r145.func_78784_a(0, 16).func_228303_a_(-3.9079F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r146 = new ModelRenderer(this);
        hair_r146.func_78793_a(8.5155F, 4.7894F, 2.4159F);
        bone.func_78792_a(hair_r146);
        setRotationAngle(hair_r146, -1.7828F, -0.2137F, -3.015F);
        hair_r146.func_78784_a(0, 16).func_228303_a_(-3.9079F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Partner stack of hair_r51 to hair_r53: 10.1155 + 2.3384 = 12.4539, with all three
        // layers' y and z angles negated.
        hair_r147 = new ModelRenderer(this);
        hair_r147.func_78793_a(10.1155F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r147);
        setRotationAngle(hair_r147, -2.8596F, -0.1995F, -2.82F);
        hair_r147.func_78784_a(0, 16).func_228303_a_(-3.9067F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r148 = new ModelRenderer(this);
        hair_r148.func_78793_a(10.1155F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r148);
        setRotationAngle(hair_r148, -2.679F, -0.1602F, -2.9516F);
        hair_r148.func_78784_a(0, 16).func_228303_a_(-3.9079F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        hair_r149 = new ModelRenderer(this);
        hair_r149.func_78793_a(10.1155F, 4.6644F, 1.7909F);
        bone.func_78792_a(hair_r149);
        setRotationAngle(hair_r149, -2.1205F, -0.1602F, -2.9516F);
        hair_r149.func_78784_a(0, 16).func_228303_a_(-3.9079F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        // Partner stack of hair_r54 to hair_r56, at the mirrored x 8.4564 and the same pivot y and
        // z.
        hair_r150 = new ModelRenderer(this);
        hair_r150.func_78793_a(8.4564F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r150);
        setRotationAngle(hair_r150, -1.4393F, -0.0795F, 2.985F);
        hair_r150.func_78784_a(0, 16).func_228303_a_(-2.438F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, true);

        hair_r151 = new ModelRenderer(this);
        hair_r151.func_78793_a(8.4564F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r151);
        setRotationAngle(hair_r151, -2.1652F, -0.192F, 3.0609F);
        hair_r151.func_78784_a(0, 16).func_228303_a_(-2.4179F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, true);

        hair_r152 = new ModelRenderer(this);
        hair_r152.func_78793_a(8.4564F, 3.2786F, 1.6948F);
        bone.func_78792_a(hair_r152);
        setRotationAngle(hair_r152, -1.9978F, -0.0795F, 2.985F);
        hair_r152.func_78784_a(0, 16).func_228303_a_(-2.438F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, true);

        // Left-side counterpart of hair_r141 to hair_r143; corner x -4.0921 reflects to -(-4.0921
        // + 8) = -3.9079 on the right.
        hair_r153 = new ModelRenderer(this);
        hair_r153.func_78793_a(5.0384F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r153);
        setRotationAngle(hair_r153, -1.7828F, 0.2137F, 3.015F);
        hair_r153.func_78784_a(0, 16).func_228303_a_(-4.0921F, -2.8377F, -4.7269F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r154 = new ModelRenderer(this);
        hair_r154.func_78793_a(5.0384F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r154);
        setRotationAngle(hair_r154, -2.3413F, 0.2137F, 3.015F);
        hair_r154.func_78784_a(0, 16).func_228303_a_(-4.0921F, -3.5211F, -4.3F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r155 = new ModelRenderer(this);
        hair_r155.func_78793_a(5.0384F, 5.2144F, 2.4159F);
        bone.func_78792_a(hair_r155);
        setRotationAngle(hair_r155, -2.5268F, 0.2934F, 2.902F);
        hair_r155.func_78784_a(0, 16).func_228303_a_(-4.0933F, -4.445F, -4.2781F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Double-box lock at (3.9975, 3.2786, 2.2448), counterpart of hair_r138 to hair_r140.
        hair_r156 = new ModelRenderer(this);
        hair_r156.func_78793_a(3.9975F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r156);
        setRotationAngle(hair_r156, -2.1887F, 0.2503F, -3.0441F);
        hair_r156.func_78784_a(0, 16).func_228303_a_(-3.9595F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, false);
        hair_r156.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r157 = new ModelRenderer(this);
        hair_r157.func_78793_a(3.9975F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r157);
        setRotationAngle(hair_r157, -2.3753F, 0.3456F, 3.1386F);
        hair_r157.func_78784_a(0, 16).func_228303_a_(-3.9376F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, false);
        hair_r157.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r158 = new ModelRenderer(this);
        hair_r158.func_78793_a(3.9975F, 3.2786F, 2.2448F);
        bone.func_78792_a(hair_r158);
        setRotationAngle(hair_r158, -1.6302F, 0.2503F, -3.0441F);
        hair_r158.func_78784_a(0, 16).func_228303_a_(-3.9595F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, false);
        hair_r158.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r159 = new ModelRenderer(this);
        hair_r159.func_78793_a(3.9975F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r159);
        setRotationAngle(hair_r159, -1.4393F, 0.0795F, -2.985F);
        hair_r159.func_78784_a(0, 16).func_228303_a_(-5.562F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r160 = new ModelRenderer(this);
        hair_r160.func_78793_a(3.9975F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r160);
        setRotationAngle(hair_r160, -1.9978F, 0.0795F, -2.985F);
        hair_r160.func_78784_a(0, 16).func_228303_a_(-5.562F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r161 = new ModelRenderer(this);
        hair_r161.func_78793_a(3.9975F, 0.9286F, 1.6948F);
        bone.func_78792_a(hair_r161);
        setRotationAngle(hair_r161, -2.1652F, 0.192F, -3.0609F);
        hair_r161.func_78784_a(0, 16).func_228303_a_(-5.5821F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r162 = new ModelRenderer(this);
        hair_r162.func_78793_a(3.9975F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r162);
        setRotationAngle(hair_r162, -2.1887F, 0.2503F, -3.0441F);
        hair_r162.func_78784_a(0, 16).func_228303_a_(-3.9595F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, false);
        hair_r162.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r163 = new ModelRenderer(this);
        hair_r163.func_78793_a(3.9975F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r163);
        setRotationAngle(hair_r163, -2.3753F, 0.3456F, 3.1386F);
        hair_r163.func_78784_a(0, 16).func_228303_a_(-3.9376F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, false);
        hair_r163.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r164 = new ModelRenderer(this);
        hair_r164.func_78793_a(3.9975F, 0.9286F, 2.2448F);
        bone.func_78792_a(hair_r164);
        setRotationAngle(hair_r164, -1.6302F, 0.2503F, -3.0441F);
        hair_r164.func_78784_a(0, 16).func_228303_a_(-3.9595F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, false);
        hair_r164.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r165 = new ModelRenderer(this);
        hair_r165.func_78793_a(3.9975F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r165);
        setRotationAngle(hair_r165, -2.1407F, -0.1227F, -3.0702F);
        hair_r165.func_78784_a(0, 16).func_228303_a_(-5.562F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r166 = new ModelRenderer(this);
        hair_r166.func_78793_a(3.9975F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r166);
        setRotationAngle(hair_r166, -2.6992F, -0.1227F, -3.0702F);
        hair_r166.func_78784_a(0, 16).func_228303_a_(-5.562F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r167 = new ModelRenderer(this);
        hair_r167.func_78793_a(3.9975F, -1.0964F, 1.6948F);
        bone.func_78792_a(hair_r167);
        setRotationAngle(hair_r167, -2.8429F, -0.0837F, 3.0828F);
        hair_r167.func_78784_a(0, 16).func_228303_a_(-5.5821F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r168 = new ModelRenderer(this);
        hair_r168.func_78793_a(6.4475F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r168);
        setRotationAngle(hair_r168, -2.9463F, -0.2482F, -3.1364F);
        hair_r168.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r169 = new ModelRenderer(this);
        hair_r169.func_78793_a(6.4475F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r169);
        setRotationAngle(hair_r169, -2.8247F, -0.2721F, -2.9987F);
        hair_r169.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r170 = new ModelRenderer(this);
        hair_r170.func_78793_a(6.4475F, -1.8964F, 0.1948F);
        bone.func_78792_a(hair_r170);
        setRotationAngle(hair_r170, -2.2662F, -0.2721F, -2.9987F);
        hair_r170.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // Three layers at (1.2162, 3.3928, -1.2473), the pivot also used by hair_r230. Angles
        // 2.4343 and 1.8757 in x, with y and z shared, step by 0.5586 as in the other locks.
        hair_r171 = new ModelRenderer(this);
        hair_r171.func_78793_a(1.2162F, 3.3928F, -1.2473F);
        bone.func_78792_a(hair_r171);
        setRotationAngle(hair_r171, 2.4343F, 1.4537F, 0.9069F);
        hair_r171.func_78784_a(0, 16).func_228303_a_(-4.1024F, -2.8243F, -4.7109F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r172 = new ModelRenderer(this);
        hair_r172.func_78793_a(1.2162F, 3.3928F, -1.2473F);
        bone.func_78792_a(hair_r172);
        setRotationAngle(hair_r172, 1.8757F, 1.4537F, 0.9069F);
        hair_r172.func_78784_a(0, 16).func_228303_a_(-4.1024F, -3.5183F, -4.2794F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r173 = new ModelRenderer(this);
        hair_r173.func_78793_a(1.2162F, 3.3928F, -1.2473F);
        bone.func_78792_a(hair_r173);
        setRotationAngle(hair_r173, 1.64F, 1.3191F, 0.8271F);
        hair_r173.func_78784_a(0, 16).func_228303_a_(-4.1036F, -4.4441F, -4.2572F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Left-side layers of the on-plane lock. Sharing hair_r66 to hair_r68's pivot at x 6.227,
        // each keeps the x angle and negates y and z: (-0.2518, 0.8395, -2.0077) against (-0.2518,
        // -0.8395, 2.0077) in hair_r68. Corner x -(-5.3162 + 8) = -2.6838 completes the
        // reflection.
        hair_r174 = new ModelRenderer(this);
        hair_r174.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r174);
        setRotationAngle(hair_r174, -0.2518F, 0.8395F, -2.0077F);
        hair_r174.func_78784_a(0, 16).func_228303_a_(-2.6838F, -7.6173F, -4.2786F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r175 = new ModelRenderer(this);
        hair_r175.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r175);
        setRotationAngle(hair_r175, -0.8103F, 0.8395F, -2.0077F);
        hair_r175.func_78784_a(0, 16).func_228303_a_(-2.6838F, -7.8121F, -6.4526F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r176 = new ModelRenderer(this);
        hair_r176.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r176);
        setRotationAngle(hair_r176, -0.8649F, 0.947F, -1.8763F);
        hair_r176.func_78784_a(0, 16).func_228303_a_(-3.2239F, -8.5007F, -7.0754F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Counterpart of the four-layer lock hair_r69 to hair_r72, at x 1.2209. This layer mirrors
        // hair_r72: corner x -4.0738 reflects to -(-4.0738 + 8) = -3.9262, with angles (-0.1307,
        // 1.3079, -1.8982).
        hair_r177 = new ModelRenderer(this);
        hair_r177.func_78793_a(1.2209F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r177);
        setRotationAngle(hair_r177, -0.1307F, 1.3079F, -1.8982F);
        hair_r177.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r178 = new ModelRenderer(this);
        hair_r178.func_78793_a(1.2209F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r178);
        setRotationAngle(hair_r178, -0.6892F, 1.3079F, -1.8982F);
        hair_r178.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r179 = new ModelRenderer(this);
        hair_r179.func_78793_a(1.2209F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r179);
        setRotationAngle(hair_r179, -0.3486F, 1.3865F, -1.3887F);
        hair_r179.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r180 = new ModelRenderer(this);
        hair_r180.func_78793_a(1.2209F, 1.573F, -1.7695F);
        bone.func_78792_a(hair_r180);
        setRotationAngle(hair_r180, -0.3225F, 1.4005F, -1.2071F);
        hair_r180.func_78784_a(0, 16).func_228303_a_(-4.1186F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, false);

        // Counterpart of hair_r73 to hair_r76 at x 1.7209, listing the layers from widest to
        // narrowest.
        hair_r181 = new ModelRenderer(this);
        hair_r181.func_78793_a(1.7209F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r181);
        setRotationAngle(hair_r181, 0.517F, 1.4447F, -0.9987F);
        hair_r181.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r182 = new ModelRenderer(this);
        hair_r182.func_78793_a(1.7209F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r182);
        setRotationAngle(hair_r182, -0.0415F, 1.4447F, -0.9987F);
        hair_r182.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r183 = new ModelRenderer(this);
        hair_r183.func_78793_a(1.7209F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r183);
        setRotationAngle(hair_r183, 0.7249F, 1.4054F, -0.0669F);
        hair_r183.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r184 = new ModelRenderer(this);
        hair_r184.func_78793_a(1.7209F, 1.573F, 0.2305F);
        bone.func_78792_a(hair_r184);
        setRotationAngle(hair_r184, 0.7285F, 1.3841F, 0.0919F);
        hair_r184.func_78784_a(0, 16).func_228303_a_(-4.1186F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, false);

        hair_r185 = new ModelRenderer(this);
        hair_r185.func_78793_a(1.7209F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r185);
        setRotationAngle(hair_r185, -0.2827F, 1.1814F, -1.471F);
        hair_r185.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r186 = new ModelRenderer(this);
        hair_r186.func_78793_a(1.7209F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r186);
        setRotationAngle(hair_r186, -0.8412F, 1.1814F, -1.471F);
        hair_r186.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r187 = new ModelRenderer(this);
        hair_r187.func_78793_a(1.7209F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r187);
        setRotationAngle(hair_r187, -0.7496F, 1.286F, -1.208F);
        hair_r187.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r188 = new ModelRenderer(this);
        hair_r188.func_78793_a(1.7209F, 0.823F, -3.4945F);
        bone.func_78792_a(hair_r188);
        setRotationAngle(hair_r188, -0.8207F, 1.3125F, -1.1232F);
        hair_r188.func_78784_a(0, 16).func_228303_a_(-4.1186F, -5.3034F, -4.4158F, 8.0F, 8.0F, 8.0F, -3.5F, false);

        // Start of the mirrored z column at x 1.7209 and y -0.527, matching the column at x
        // 10.733: z -4.6445, -2.5195, -0.7445 and 0.8055, through hair_r200.
        hair_r189 = new ModelRenderer(this);
        hair_r189.func_78793_a(1.7209F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r189);
        setRotationAngle(hair_r189, -0.2827F, 1.1814F, -1.471F);
        hair_r189.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r190 = new ModelRenderer(this);
        hair_r190.func_78793_a(1.7209F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r190);
        setRotationAngle(hair_r190, -0.8412F, 1.1814F, -1.471F);
        hair_r190.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r191 = new ModelRenderer(this);
        hair_r191.func_78793_a(1.7209F, -0.527F, -4.6445F);
        bone.func_78792_a(hair_r191);
        setRotationAngle(hair_r191, -0.7496F, 1.286F, -1.208F);
        hair_r191.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r192 = new ModelRenderer(this);
        hair_r192.func_78793_a(1.7209F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r192);
        setRotationAngle(hair_r192, -0.005F, 1.3616F, -1.2044F);
        hair_r192.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r193 = new ModelRenderer(this);
        hair_r193.func_78793_a(1.7209F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r193);
        setRotationAngle(hair_r193, -0.5635F, 1.3616F, -1.2044F);
        hair_r193.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r194 = new ModelRenderer(this);
        hair_r194.func_78793_a(1.7209F, -0.527F, -2.5195F);
        bone.func_78792_a(hair_r194);
        setRotationAngle(hair_r194, -0.0248F, 1.4141F, -0.498F);
        hair_r194.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r195 = new ModelRenderer(this);
        hair_r195.func_78793_a(1.7209F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r195);
        setRotationAngle(hair_r195, 1.3634F, 1.4526F, -0.1579F);
        hair_r195.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r196 = new ModelRenderer(this);
        hair_r196.func_78793_a(1.7209F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r196);
        setRotationAngle(hair_r196, 0.8049F, 1.4526F, -0.1579F);
        hair_r196.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r197 = new ModelRenderer(this);
        hair_r197.func_78793_a(1.7209F, -0.527F, -0.7445F);
        bone.func_78792_a(hair_r197);
        setRotationAngle(hair_r197, 1.1398F, 1.3439F, 0.3404F);
        hair_r197.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r198 = new ModelRenderer(this);
        hair_r198.func_78793_a(1.7209F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r198);
        setRotationAngle(hair_r198, -0.2088F, 1.2557F, -1.7113F);
        hair_r198.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r199 = new ModelRenderer(this);
        hair_r199.func_78793_a(1.7209F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r199);
        setRotationAngle(hair_r199, -0.7673F, 1.2557F, -1.7113F);
        hair_r199.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r200 = new ModelRenderer(this);
        hair_r200.func_78793_a(1.7209F, -0.527F, 0.8055F);
        bone.func_78792_a(hair_r200);
        setRotationAngle(hair_r200, -0.5595F, 1.3487F, -1.3336F);
        hair_r200.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Counterpart of hair_r93 to hair_r95. Corner x -5.562 here against -2.438 there places
        // the box centres at -1.562 and +1.562 in each part's frame, one on each side.
        hair_r201 = new ModelRenderer(this);
        hair_r201.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r201);
        setRotationAngle(hair_r201, -0.2277F, -0.0265F, -0.1394F);
        hair_r201.func_78784_a(0, 16).func_228303_a_(-5.562F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r202 = new ModelRenderer(this);
        hair_r202.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r202);
        setRotationAngle(hair_r202, -0.7862F, -0.0265F, -0.1394F);
        hair_r202.func_78784_a(0, 16).func_228303_a_(-5.562F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r203 = new ModelRenderer(this);
        hair_r203.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r203);
        setRotationAngle(hair_r203, -0.941F, 0.083F, -0.0598F);
        hair_r203.func_78784_a(0, 16).func_228303_a_(-5.5821F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Double-box layers counterpart to hair_r117 to hair_r119, sharing this lock's pivot
        // (3.9975, -1.0964, -1.2052) with hair_r201 to hair_r203.
        hair_r204 = new ModelRenderer(this);
        hair_r204.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r204);
        setRotationAngle(hair_r204, -0.6143F, -0.0045F, -0.1633F);
        hair_r204.func_78784_a(0, 16).func_228303_a_(-3.9595F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, false);
        hair_r204.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r205 = new ModelRenderer(this);
        hair_r205.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r205);
        setRotationAngle(hair_r205, -0.7673F, 0.0897F, -0.0661F);
        hair_r205.func_78784_a(0, 16).func_228303_a_(-3.9376F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, false);
        hair_r205.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r206 = new ModelRenderer(this);
        hair_r206.func_78793_a(3.9975F, -1.0964F, -1.2052F);
        bone.func_78792_a(hair_r206);
        setRotationAngle(hair_r206, -0.0558F, -0.0045F, -0.1633F);
        hair_r206.func_78784_a(0, 16).func_228303_a_(-3.9595F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, false);
        hair_r206.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r207 = new ModelRenderer(this);
        hair_r207.func_78793_a(3.9975F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r207);
        setRotationAngle(hair_r207, 0.0647F, 0.0154F, -0.1626F);
        hair_r207.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);
        hair_r207.func_78784_a(0, 16).func_228303_a_(-3.9595F, -2.8588F, -5.0259F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r208 = new ModelRenderer(this);
        hair_r208.func_78793_a(3.9975F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r208);
        setRotationAngle(hair_r208, -0.4938F, 0.0154F, -0.1626F);
        hair_r208.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);
        hair_r208.func_78784_a(0, 16).func_228303_a_(-3.9595F, -3.3805F, -4.5648F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r209 = new ModelRenderer(this);
        hair_r209.func_78793_a(3.9975F, -1.4464F, -3.1052F);
        bone.func_78792_a(hair_r209);
        setRotationAngle(hair_r209, -0.6448F, 0.0971F, -0.0546F);
        hair_r209.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);
        hair_r209.func_78784_a(0, 16).func_228303_a_(-3.9376F, -4.2843F, -4.5176F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        // Lock at x 3.8225, 0.175 away from the neighbouring 3.9975 locks in both x and z;
        // counterpart of hair_r126 to hair_r128 at 8.6314.
        hair_r210 = new ModelRenderer(this);
        hair_r210.func_78793_a(3.8225F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r210);
        setRotationAngle(hair_r210, -0.8186F, 0.0896F, -0.2587F);
        hair_r210.func_78784_a(0, 16).func_228303_a_(-5.5821F, -4.4844F, -4.0554F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r211 = new ModelRenderer(this);
        hair_r211.func_78793_a(3.8225F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r211);
        setRotationAngle(hair_r211, -0.6652F, -0.0094F, -0.351F);
        hair_r211.func_78784_a(0, 16).func_228303_a_(-5.562F, -3.7231F, -4.0426F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r212 = new ModelRenderer(this);
        hair_r212.func_78793_a(3.8225F, -1.4464F, -3.2802F);
        bone.func_78792_a(hair_r212);
        setRotationAngle(hair_r212, -0.1067F, -0.0094F, -0.351F);
        hair_r212.func_78784_a(0, 16).func_228303_a_(-5.562F, -2.8725F, -4.4016F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        hair_r213 = new ModelRenderer(this);
        hair_r213.func_78793_a(3.9975F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r213);
        setRotationAngle(hair_r213, -0.3862F, 0.1078F, -0.028F);
        hair_r213.func_78784_a(0, 16).func_228303_a_(-2.6144F, -4.2149F, -4.5099F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r214 = new ModelRenderer(this);
        hair_r214.func_78793_a(3.9975F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r214);
        setRotationAngle(hair_r214, -0.2394F, 0.0561F, -0.1535F);
        hair_r214.func_78784_a(0, 16).func_228303_a_(-2.6578F, -3.1352F, -4.5959F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r215 = new ModelRenderer(this);
        hair_r215.func_78793_a(3.9975F, -1.6964F, -4.9802F);
        bone.func_78792_a(hair_r215);
        setRotationAngle(hair_r215, 0.3191F, 0.0561F, -0.1535F);
        hair_r215.func_78784_a(0, 16).func_228303_a_(-2.6578F, -2.6672F, -5.1823F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // Counterpart of hair_r132 to hair_r134; corner x -4.0822 reflects to -3.9178 on the
        // right.
        hair_r216 = new ModelRenderer(this);
        hair_r216.func_78793_a(4.1124F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r216);
        setRotationAngle(hair_r216, -0.049F, 0.0843F, -0.1401F);
        hair_r216.func_78784_a(0, 16).func_228303_a_(-4.0822F, -3.5423F, -4.2536F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r217 = new ModelRenderer(this);
        hair_r217.func_78793_a(4.1124F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r217);
        setRotationAngle(hair_r217, -0.1931F, 0.1111F, -0.0069F);
        hair_r217.func_78784_a(0, 16).func_228303_a_(-4.0873F, -4.4743F, -4.2355F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r218 = new ModelRenderer(this);
        hair_r218.func_78793_a(4.1124F, -1.6299F, -5.7272F);
        bone.func_78792_a(hair_r218);
        setRotationAngle(hair_r218, 0.5095F, 0.0843F, -0.1401F);
        hair_r218.func_78784_a(0, 16).func_228303_a_(-4.0822F, -2.831F, -4.6763F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // From here the hair returns to 2-unit cubes from (36, 28). Counterpart of hair_r37: pivot
        // 4.0845 + 8.3694 = 12.4539, angles (-0.3306, 0.1517, 0.1094) against (-0.3306, -0.1517,
        // -0.1094), and the outer box corner 0.225 = -(-2.225 + 2).
        hair_r219 = new ModelRenderer(this);
        hair_r219.func_78793_a(4.0845F, -3.0406F, -5.62F);
        bone.func_78792_a(hair_r219);
        setRotationAngle(hair_r219, -0.3306F, 0.1517F, 0.1094F);
        hair_r219.func_78784_a(36, 28).func_228303_a_(-1.0F, -0.975F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);
        hair_r219.func_78784_a(36, 28).func_228303_a_(0.225F, -1.375F, -0.45F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // On-plane counterpart of hair_r42, sharing the pivot (6.227, 4.5307, 0.9257); grow -0.5
        // draws the cube 1.0 wide.
        hair_r220 = new ModelRenderer(this);
        hair_r220.func_78793_a(6.227F, 4.5307F, 0.9257F);
        bone.func_78792_a(hair_r220);
        setRotationAngle(hair_r220, -1.9073F, -0.9231F, 1.2524F);
        hair_r220.func_78784_a(36, 28).func_228303_a_(-1.9129F, -4.9019F, 3.7005F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        hair_r221 = new ModelRenderer(this);
        hair_r221.func_78793_a(4.1055F, -2.6638F, 1.8105F);
        bone.func_78792_a(hair_r221);
        setRotationAngle(hair_r221, -0.7211F, 0.2549F, -0.0322F);
        hair_r221.func_78784_a(36, 28).func_228303_a_(-0.875F, -0.775F, -1.1F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r222 = new ModelRenderer(this);
        hair_r222.func_78793_a(3.8489F, -1.5073F, 3.3098F);
        bone.func_78792_a(hair_r222);
        setRotationAngle(hair_r222, -0.8788F, 0.0012F, -0.0157F);
        hair_r222.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.225F, -0.925F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Counterpart of hair_r29: three reflected boxes in a row under one rotation, drawn 1.1
        // wide each at grow -0.45.
        hair_r223 = new ModelRenderer(this);
        hair_r223.func_78793_a(2.4755F, -1.9185F, 0.1364F);
        bone.func_78792_a(hair_r223);
        setRotationAngle(hair_r223, -0.9682F, 0.0617F, -0.0771F);
        hair_r223.func_78784_a(36, 28).func_228303_a_(1.95F, -0.45F, -1.6F, 2.0F, 2.0F, 2.0F, -0.45F, false);
        hair_r223.func_78784_a(36, 28).func_228303_a_(0.625F, -0.525F, -1.6F, 2.0F, 2.0F, 2.0F, -0.45F, false);
        hair_r223.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r224 = new ModelRenderer(this);
        hair_r224.func_78793_a(2.0272F, -2.6027F, -2.5502F);
        bone.func_78792_a(hair_r224);
        setRotationAngle(hair_r224, -0.8228F, 0.183F, -0.2095F);
        hair_r224.func_78784_a(36, 28).func_228303_a_(-1.025F, -1.0F, -0.325F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r225 = new ModelRenderer(this);
        hair_r225.func_78793_a(3.9929F, -2.5852F, -2.8849F);
        bone.func_78792_a(hair_r225);
        setRotationAngle(hair_r225, -0.8075F, 0.0692F, -0.088F);
        hair_r225.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.275F, -1.0F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        hair_r226 = new ModelRenderer(this);
        hair_r226.func_78793_a(5.3261F, -2.7572F, -3.0299F);
        bone.func_78792_a(hair_r226);
        setRotationAngle(hair_r226, -0.8075F, 0.0692F, -0.088F);
        hair_r226.func_78784_a(36, 28).func_228303_a_(-1.0F, -1.0F, -0.85F, 2.0F, 2.0F, 2.0F, -0.45F, false);

        // Counterpart of hair_r129 to hair_r131 at x 2.1959, back to 8-unit boxes for one last
        // lock.
        hair_r227 = new ModelRenderer(this);
        hair_r227.func_78793_a(2.1959F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r227);
        setRotationAngle(hair_r227, -0.5602F, 0.0992F, -0.2909F);
        hair_r227.func_78784_a(0, 16).func_228303_a_(-4.0749F, -4.4456F, -4.2763F, 8.0F, 8.0F, 8.0F, -3.425F, false);

        hair_r228 = new ModelRenderer(this);
        hair_r228.func_78793_a(2.1959F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r228);
        setRotationAngle(hair_r228, -0.4103F, 0.0268F, -0.4055F);
        hair_r228.func_78784_a(0, 16).func_228303_a_(-4.0738F, -3.519F, -4.2985F, 8.0F, 8.0F, 8.0F, -3.4F, false);

        hair_r229 = new ModelRenderer(this);
        hair_r229.func_78793_a(2.1959F, -1.1503F, -5.2742F);
        bone.func_78792_a(hair_r229);
        setRotationAngle(hair_r229, 0.1482F, 0.0268F, -0.4055F);
        hair_r229.func_78784_a(0, 16).func_228303_a_(-4.0738F, -2.8351F, -4.7268F, 8.0F, 8.0F, 8.0F, -3.275F, false);

        // Last hair part, sharing hair_r171's pivot; grow -0.5 draws a 1.0-wide cube. With it,
        // every hair part from 1 to 230 is attached under bone.
        hair_r230 = new ModelRenderer(this);
        hair_r230.func_78793_a(1.2162F, 3.3928F, -1.2473F);
        bone.func_78792_a(hair_r230);
        setRotationAngle(hair_r230, 1.776F, -1.3128F, -2.258F);
        hair_r230.func_78784_a(36, 28).func_228303_a_(-0.9157F, -2.2058F, -0.3389F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        // Spikes is attached straight to Head, beside the hair chain. Its children pivot at
        // (-3.55, 0.5, 0) from here, so in Head space they all sit at (3.55 - 3.55, -8.2996 + 0.5,
        // -4.8708) = (0, -7.7996, -4.8708), on the centre plane above and ahead of the origin.
        spikes = new ModelRenderer(this);
        spikes.func_78793_a(3.55F, -8.2996F, -4.8708F);
        Head.func_78792_a(spikes);
        

        // Tilted -0.4451 rad, about -25.5 degrees, about x only. Grow -0.325 draws 2 - 0.65 = 1.35
        // wide, the largest cube of the row. The region at (56, 24) covers u 56 to 64 and v 24 to
        // 28, against the right edge of the 64-wide atlas.
        cube_r1 = new ModelRenderer(this);
        cube_r1.func_78793_a(-3.55F, 0.5F, 0.0F);
        spikes.func_78792_a(cube_r1);
        setRotationAngle(cube_r1, -0.4451F, 0.0F, 0.0F);
        cube_r1.func_78784_a(56, 24).func_228303_a_(-1.0F, -0.513F, -0.0038F, 2.0F, 2.0F, 2.0F, -0.325F, false);

        // Tilted -1.4181 rad, about -81.3 degrees, the steepest of the four. Its two boxes lie
        // 0.725 apart along z and shrink again: grow -0.575 draws 0.85 and -0.625 draws 0.75. Each
        // takes its own texture offset, since an offset applies only to boxes added after it.
        cube_r2 = new ModelRenderer(this);
        cube_r2.func_78793_a(-3.55F, 0.5F, 0.0F);
        spikes.func_78792_a(cube_r2);
        setRotationAngle(cube_r2, -1.4181F, 0.0F, 0.0F);
        cube_r2.func_78784_a(56, 28).func_228303_a_(-1.0F, -0.4506F, -1.9632F, 2.0F, 2.0F, 2.0F, -0.575F, false);
        cube_r2.func_78784_a(44, 28).func_228303_a_(-1.0F, -0.4506F, -2.6882F, 2.0F, 2.0F, 2.0F, -0.625F, false);

        // Tilted -1.1999 rad, about -68.7 degrees; grow -0.5 draws 1.0 wide, between cube_r4's
        // 1.15 and cube_r2's 0.85.
        cube_r3 = new ModelRenderer(this);
        cube_r3.func_78793_a(-3.55F, 0.5F, 0.0F);
        spikes.func_78792_a(cube_r3);
        setRotationAngle(cube_r3, -1.1999F, 0.0F, 0.0F);
        cube_r3.func_78784_a(44, 24).func_228303_a_(-1.0F, -0.6178F, -1.3789F, 2.0F, 2.0F, 2.0F, -0.5F, false);

        // Tilted -0.8727 rad, about -50 degrees; grow -0.425 draws 1.15 wide. Ordered by angle,
        // the spike cubes run 25.5, 50, 68.7 and 81.3 degrees with widths 1.35, 1.15, 1.0, then
        // 0.85 and 0.75, so the row tapers as it bends.
        cube_r4 = new ModelRenderer(this);
        cube_r4.func_78793_a(-3.55F, 0.5F, 0.0F);
        spikes.func_78792_a(cube_r4);
        setRotationAngle(cube_r4, -0.8727F, 0.0F, 0.0F);
        cube_r4.func_78784_a(50, 22).func_228303_a_(-1.0F, -0.6974F, -0.7085F, 2.0F, 2.0F, 2.0F, -0.425F, false);
    }

    /**
     * The per-frame pose hook is left empty, so no argument is read and every angle stays as the
     * constructor set it. Any head turning must come from code that writes the public parts' angle
     * fields directly before drawing.
     */
    @Override
    public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
    }

    /**
     * Draws the model by handing all arguments to Head; the colour values multiply every vertex's
     * colour, so 1, 1, 1, 1 leaves the texture unchanged. packedLight and packedOverlay pass
     * through untouched.
     */
    @Override
    public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // Rendering Head recurses through the tree: each part pushes the matrix stack, applies its
        // pivot and angles, draws its boxes, draws its children, then pops. The caller's stack is
        // left as it was, and each child is positioned in its parent's frame, which is why all
        // pivots in the constructor are relative.
        Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Writes the three rotation angles of one part, in radians about x, y and z. The part's
     * renderer applies them about its pivot, so the constructor sets each pivot first; the order
     * of the two calls does not matter, since both just store values.
     */
    public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
        // These are the part's x, y and z angle fields, which a later call such as the empty pose
        // hook could overwrite; nothing here clamps or normalises them, so values beyond pi, like
        // hair_r21's -3.0036, are used as given.
        modelRenderer.field_78795_f = x;
        modelRenderer.field_78796_g = y;
        modelRenderer.field_78808_h = z;
    }
}
