/*
 * Finds, on the client, the player that owns a crow clone, and reads that player's skin and arm
 * type so clone renderers can take on the owner's look. Every helper calls getOwner afresh. A
 * missing clone, owner UUID, client or world, or a player not loaded as a client player, yields no
 * owner. The helpers then return a null skin, standard arms, and no owner-mode layers.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CrowCloneVisualResolver {
    private CrowCloneVisualResolver() {}

    @Nullable
    public static AbstractClientPlayerEntity getOwner(CrowCloneEntity clone) {
        if (clone == null) {
            return null;
        }

        UUID ownerId = clone.getCrowOwnerUUID();
        Minecraft minecraft = Minecraft.func_71410_x();
        if (ownerId == null || minecraft == null || minecraft.field_71441_e == null) {
            return null;
        }

        PlayerEntity player = minecraft.field_71441_e.func_217371_b(ownerId);
        return player instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity) player : null;
    }

    @Nullable
    public static ResourceLocation getOwnerSkin(CrowCloneEntity clone) {
        AbstractClientPlayerEntity owner = getOwner(clone);
        return owner == null ? null : owner.func_110306_p();
    }

    public static boolean hasSmallArms(CrowCloneEntity clone) {
        AbstractClientPlayerEntity owner = getOwner(clone);
        // Only the "slim" skin type counts as small arms; with no owner the arms are standard.
        return owner != null && "slim".equals(owner.func_175154_l());
    }

    public static boolean shouldRenderOwnerModeLayers(CrowCloneEntity clone) {
        // Owner-mode layers are suppressed while a HUD preview is rendering, even when the owner
        // is found.
        return getOwner(clone) != null && !IceeHudPreviewRenderContext.isActive();
    }
}
