/*
 * Describes what a piloted Susanoo rig must supply: geometry, texture and optional animation
 * resources, bone names for the player, pilot room and weapons, collision and visible-bounds
 * sizes, seat and cockpit offsets, scales and hand sockets. Implementations must provide the
 * abstract values. The defaults either return zero, null or fixed numbers, or derive from other
 * members, such as pivot heights from the seat height and visible depth from width. Overriding a
 * base value such as getSeatHeight therefore also moves every default built on it unless those
 * defaults are overridden too.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/**
 * Runtime-visible contract for a complete geometry, texture, interaction, and
 * animation set.
 */
public interface SusanooPilotedRigProfile {
    SusanooType getType();

    ResourceLocation getGeometryResource();

    ResourceLocation getTextureResource();

    /** Optional dedicated animation resource; null when none is declared. */
    default @Nullable ResourceLocation getAnimationResource() {
        return null;
    }

    default @Nullable String getAnimationClip() {
        return null;
    }

    String getGeometryIdentifier();

    Set<String> getRequiredBones();

    String getPlayerBoneName();

    default @Nullable String getPilotRoomBoneName() {
        return null;
    }

    default double getPilotFeetOffsetX() {
        return 0;
    }

    default double getPilotFeetOffsetY() {
        return 0;
    }

    default double getPilotFeetOffsetZ() {
        return 0;
    }

    default double getEmbeddedPilotVisualDrop() {
        return 0;
    }

    default double getEmbeddedPilotVisualDepthOffset() {
        return 0;
    }

    /** Optional fullbright opaque texture; null when none is declared. */
    default @Nullable ResourceLocation getOpaqueFullbrightTextureResource() {
        return null;
    }

    /** Stage-specific variant; defaults to the stage-independent texture. */
    default @Nullable ResourceLocation getOpaqueFullbrightTextureResource(int logicalStage) {
        return getOpaqueFullbrightTextureResource();
    }

    String getRightWeaponBoneName();

    String getLeftWeaponBoneName();

    double getCollisionWidth();

    double getCollisionHeight();

    double getCrouchingCollisionHeight();

    /** Defaults to the larger of half the collision width and the collision height. */
    default double getRequiredEntityQueryRadius() {
        // For a rig 4 wide and 10 tall this gives max(2, 10) = 10.
        return Math.max(getCollisionWidth() * 0.5D, getCollisionHeight());
    }

    double getAuthoredGroundY();

    double getAuthoredPlayerFeetY();

    double getGroundOffset();

    double getRuntimeScale();

    double getSeatHeight();

    default double getCockpitCameraEyeHeight() {
        return 1.62D;
    }

    /** Seat height plus cockpit camera eye height. */
    default double getFlightPivotHeight() {
        // With a seat height of 3 and the default eye height of 1.62, the pivot sits at 4.62.
        return getSeatHeight() + getCockpitCameraEyeHeight();
    }

    /**
     * Follows getSeatForwardOffset unless overridden, as the cockpit head pivot offsets below also
     * do.
     */
    default double getFlightPivotForwardOffset() {
        return getSeatForwardOffset();
    }

    /** Whether the cockpit attachment follows the head; off by default. */
    default boolean doesCockpitFollowHead() {
        return false;
    }

    default double getCockpitHeadPivotHeight() {
        return getSeatHeight();
    }

    default double getCockpitHeadPivotForwardOffset() {
        return getSeatForwardOffset();
    }

    double getArmatureScale();

    double getItemScale();

    double getEpicColliderScale();

    double getCameraDistance();

    double getRuntimeVisibleBoundsWidth();

    double getRuntimeVisibleBoundsHeight();

    /**
     * Without an override, the visible bounds have a depth equal to their width.
     */
    default double getRuntimeVisibleBoundsDepth() {
        return getRuntimeVisibleBoundsWidth();
    }

    double getRuntimeVisibleBoundsOffsetX();

    double getRuntimeVisibleBoundsOffsetY();

    double getRuntimeVisibleBoundsOffsetZ();

    double getCrouchingSeatForwardOffset();

    default double getCrouchingSeatDrop() {
        return 0F;
    }

    double getSeatForwardOffset();

    double getVanillaMeleeReach();

    default double getVanillaMeleeHalfWidth() {
        return 0.75D;
    }

    double getDefaultRightHandSocketX();

    double getDefaultLeftHandSocketX();

    double getDefaultHandSocketY();

    double getDefaultHandSocketZ();
}
