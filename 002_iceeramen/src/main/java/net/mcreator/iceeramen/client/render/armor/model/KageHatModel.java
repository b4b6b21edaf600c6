/*
 * Builds the Kage hat as a tree under the head part: an inner head node lowered 0.25, then a hat
 * node with a crown box, two groups of tilted panels and a brim. The panels are thin 1x8x7 boxes
 * whose left and right rotations are sign-flipped pairs, so the sides mirror each other. The brim
 * is six flat slabs turned 45 degrees. Every part hangs under the head, so the whole hat follows
 * the head part's pose.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Kage hat head model; all bones are static. */
@OnlyIn(Dist.CLIENT)
final class KageHatModel extends KageArmorBipedModel {
	KageHatModel() {
		// A 128-wide texture is needed because the texture offsets below reach x=100.
		super(128, 64);
		this.field_78116_c = new ModelRenderer(this);
		this.field_78116_c.func_78793_a(0.0F, 0.0F, 0.0F);
		ModelRenderer authoredHead = new ModelRenderer(this);
		authoredHead.func_78793_a(0.0F, 0.25F, 0.0F);
		this.field_78116_c.func_78792_a(authoredHead);
		ModelRenderer hat = new ModelRenderer(this);
		hat.func_78793_a(0.0F, -3.0985F, 0.2151F);
		authoredHead.func_78792_a(hat);
		hat.func_78784_a(95, 34).func_228303_a_(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, -8.6F, false);
		ModelRenderer upperPanels = new ModelRenderer(this);
		upperPanels.func_78793_a(0.3469F, -6.2015F, -0.1997F);
		hat.func_78792_a(upperPanels);
		ModelRenderer upperLeft = new ModelRenderer(this);
		// All three upper panels share this pivot, so they rotate about one point.
		upperLeft.func_78793_a(-0.0022F, -1.033F, -0.0155F);
		upperPanels.func_78792_a(upperLeft);
		// The left and right upper panels share x rotation 2.4279 but flip the y and z signs,
		// which makes them mirror images. The left panel's boxes also set the mirror flag.
		setRotation(upperLeft, 2.4279F, 0.3614F, 1.9584F);
		upperLeft.func_78784_a(64, 35).func_228303_a_(-1.1512F, -0.8061F, -0.2344F, 1.0F, 8.0F, 7.0F, 0.0F, true);
		// A second box on the same panel, shifted 6.55 along z, doubles the panel's length.
		upperLeft.func_78784_a(82, 43).func_228303_a_(-1.1512F, -0.8061F, -6.7844F, 1.0F, 8.0F, 7.0F, 0.0F, true);
		ModelRenderer upperFront = new ModelRenderer(this);
		upperFront.func_78793_a(-0.0022F, -1.033F, -0.0155F);
		upperPanels.func_78792_a(upperFront);
		setRotation(upperFront, -0.7137F, 0.3614F, -1.1832F);
		upperFront.func_78784_a(63, 49).func_228303_a_(0.1512F, -0.8061F, -0.1344F, 1.0F, 8.0F, 7.0F, 0.0F, false);
		ModelRenderer upperRight = new ModelRenderer(this);
		upperRight.func_78793_a(-0.0022F, -1.033F, -0.0155F);
		upperPanels.func_78792_a(upperRight);
		setRotation(upperRight, 2.4279F, -0.3614F, -1.9584F);
		upperRight.func_78784_a(18, 49).func_228303_a_(0.1512F, -0.8061F, -6.7844F, 1.0F, 8.0F, 7.0F, 0.0F, false);
		ModelRenderer lowerPanels = new ModelRenderer(this);
		lowerPanels.func_78793_a(0.3447F, -7.2345F, -0.2151F);
		hat.func_78792_a(lowerPanels);
		ModelRenderer lowerFront = new ModelRenderer(this);
		// The lower panels sit at their group's origin, and their rotations reuse the upper set:
		// lowerFront matches upperFront and lowerRight matches upperRight.
		lowerFront.func_78793_a(0.0F, 0.0F, 0.0F);
		lowerPanels.func_78792_a(lowerFront);
		setRotation(lowerFront, -0.7137F, 0.3614F, -1.1832F);
		lowerFront.func_78784_a(80, 28).func_228303_a_(0.1512F, -0.8061F, -6.7844F, 1.0F, 8.0F, 7.0F, 0.0F, false);
		ModelRenderer lowerLeft = new ModelRenderer(this);
		lowerLeft.func_78793_a(0.0F, 0.0F, 0.0F);
		lowerPanels.func_78792_a(lowerLeft);
		setRotation(lowerLeft, -0.7137F, -0.3614F, 1.1832F);
		lowerLeft.func_78784_a(45, 41).func_228303_a_(-1.1512F, -0.8061F, -0.1594F, 1.0F, 8.0F, 7.0F, 0.0F, true);
		lowerLeft.func_78784_a(0, 49).func_228303_a_(-1.1512F, -0.8061F, -6.7844F, 1.0F, 8.0F, 7.0F, 0.0F, true);
		ModelRenderer lowerRight = new ModelRenderer(this);
		lowerRight.func_78793_a(0.0F, 0.0F, 0.0F);
		lowerPanels.func_78792_a(lowerRight);
		setRotation(lowerRight, 2.4279F, -0.3614F, -1.9584F);
		lowerRight.func_78784_a(35, 49).func_228303_a_(0.1512F, -0.8061F, -0.2094F, 1.0F, 8.0F, 7.0F, 0.0F, false);
		ModelRenderer brim = new ModelRenderer(this);
		brim.func_78793_a(0.0F, -5.4015F, -0.2151F);
		hat.func_78792_a(brim);
		ModelRenderer brimMesh = new ModelRenderer(this);
		brimMesh.func_78793_a(0.0F, 0.0F, 0.0F);
		brim.func_78792_a(brimMesh);
		// 0.7854 rad is 45 degrees about y, which turns the square brim diagonal to the head.
		setRotation(brimMesh, 0.0F, 0.7854F, 0.0F);
		// Six one-pixel-thick slabs at the same height overlap to form a plate about 13.6 square,
		// from x -6.575 to 7.05 and z -6.55 to 7.05.
		brimMesh.func_78784_a(100, 54).func_228303_a_(-2.8F, 0.775F, 0.05F, 6.0F, 1.0F, 7.0F, 0.0F, false);
		brimMesh.func_78784_a(100, 54).func_228303_a_(-2.8F, 0.775F, -6.55F, 6.0F, 1.0F, 7.0F, 0.0F, false);
		brimMesh.func_78784_a(100, 54).func_228303_a_(-6.575F, 0.775F, -6.55F, 6.0F, 1.0F, 7.0F, 0.0F, false);
		brimMesh.func_78784_a(99, 54).func_228303_a_(0.05F, 0.775F, -6.55F, 7.0F, 1.0F, 7.0F, 0.0F, false);
		brimMesh.func_78784_a(99, 54).func_228303_a_(0.05F, 0.775F, 0.05F, 7.0F, 1.0F, 7.0F, 0.0F, false);
		brimMesh.func_78784_a(100, 54).func_228303_a_(-6.55F, 0.775F, 0.05F, 6.0F, 1.0F, 7.0F, 0.0F, false);
	}
}
