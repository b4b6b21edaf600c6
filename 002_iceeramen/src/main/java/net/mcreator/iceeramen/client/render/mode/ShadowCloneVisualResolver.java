/*
 * Finds the client-side player that owns a shadow clone and derives owner-dependent render facts
 * from it. Each public method starts from getOwner and repeats the UUID lookup in the current
 * client world, so each yields null or false whenever the owner can't be found.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ShadowCloneVisualResolver {

    private ShadowCloneVisualResolver() {
    }

    @Nullable
    public static AbstractClientPlayerEntity getOwner(ShadowCloneEntity shadowClone) {
        if (shadowClone == null) {
            return null;
        }

        UUID ownerUuid = shadowClone.getOwnerUUID();
        Minecraft minecraft = Minecraft.func_71410_x();
        // Null when the clone has no owner UUID or no client world is loaded.
        if (ownerUuid == null || minecraft == null || minecraft.field_71441_e == null) {
            return null;
        }

        PlayerEntity owner = minecraft.field_71441_e.func_217371_b(ownerUuid);
        // A player found under that UUID is treated as absent unless it is an
        // AbstractClientPlayerEntity.
        return owner instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity) owner : null;
    }

    @Nullable
    public static ResourceLocation getOwnerSkin(ShadowCloneEntity shadowClone) {
        AbstractClientPlayerEntity owner = getOwner(shadowClone);
        return owner == null ? null : owner.func_110306_p();
    }

    public static boolean hasSmallArms(ShadowCloneEntity shadowClone) {
        AbstractClientPlayerEntity owner = getOwner(shadowClone);
        // Only the exact string "slim" counts; any other value, or no owner, means default arms.
        return owner != null && "slim".equals(owner.func_175154_l());
    }

    public static boolean shouldRenderOwnerModeLayers(ShadowCloneEntity shadowClone) {
        AbstractClientPlayerEntity owner = getOwner(shadowClone);
        // Owner layers are also withheld while a HUD preview render is active.
        return owner != null && !IceeHudPreviewRenderContext.isActive();
    }
}
