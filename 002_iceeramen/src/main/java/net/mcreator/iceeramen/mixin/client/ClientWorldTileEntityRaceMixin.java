package net.mcreator.iceeramen.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a tile entity is set in a client world from outside the client thread, attaches
 * it directly to its chunk instead of running the vanilla logic.
 */
@Mixin(World.class)
public abstract class ClientWorldTileEntityRaceMixin {

    @Inject(
            method = "setTileEntity",
            at = @At("HEAD"),
            cancellable = true
    )
    private void iceeramen$setTileEntityWithoutPendingListRace(BlockPos pos, TileEntity tileEntity, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // When Minecraft is null, func_213162_bc() is true or the world is not a client world
        // (the integrated server's), vanilla setTileEntity runs unchanged.
        if (minecraft == null || minecraft.func_213162_bc() || !((World) (Object) this).field_72995_K) {
            return;
        }
        // Cancelled before the height check, so out-of-range positions are dropped here and never
        // reach vanilla.
        ci.cancel();
        if (iceeramen$isOutsideBuildHeight(pos)) {
            return;
        }

        // An immutable copy is stored, so a mutable pos reused by the caller cannot move the tile
        // entity later.
        BlockPos immutablePos = pos.func_185334_h();
        // A null tile entity, or one where func_145837_r() is true, makes the whole call do
        // nothing.
        if (tileEntity != null && !tileEntity.func_145837_r()) {
            tileEntity.func_226984_a_(World.class.cast(this), immutablePos);
            Chunk chunk = ((World) (Object) this).func_175726_f(immutablePos);
            if (chunk != null) {
                chunk.func_177426_a(immutablePos, tileEntity);
            }
        }
    }

    private static boolean iceeramen$isOutsideBuildHeight(BlockPos pos) {
        // Accepted y runs from 0 to 255: y = 256 or y = -1 is rejected.
        return pos.func_177956_o() < 0 || pos.func_177956_o() >= 256;
    }
}
