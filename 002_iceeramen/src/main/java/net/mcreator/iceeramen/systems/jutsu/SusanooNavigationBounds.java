/*
 * Supplies fixed player-like sizes for Susanoo navigation: 0.6 wide, and 1.8 tall when standing or
 * 1.5 when crouching. It also builds a box from a feet position and a pose.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntitySize;
import net.minecraft.entity.Pose;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Player-sized navigation bounds for the Susanoo. */
public final class SusanooNavigationBounds {
    public static final float WIDTH = 0.6F;
    private static final EntitySize STANDING = EntitySize.func_220314_b(WIDTH, 1.8F);
    private static final EntitySize CROUCHING = EntitySize.func_220314_b(WIDTH, 1.5F);

    private SusanooNavigationBounds() {}

    public static EntitySize size(Pose pose) {
        // Every pose except CROUCHING gets the standing size.
        return pose == Pose.CROUCHING ? CROUCHING : STANDING;
    }

    /** Builds the bounding box standing on the given feet position. */
    public static AxisAlignedBB at(Vector3d feet, Pose pose) {
        EntitySize size = size(pose);
        // The box is centred on feet in x and z, with its bottom at feet y. Feet at (10, 64, -3)
        // standing give x 9.7 to 10.3, y 64 to 65.8 and z -3.3 to -2.7.
        double half = size.field_220315_a * 0.5;
        return new AxisAlignedBB(feet.field_72450_a - half, feet.field_72448_b,
                feet.field_72449_c - half, feet.field_72450_a + half,
                feet.field_72448_b + size.field_220316_b,
                feet.field_72449_c + half);
    }
}
