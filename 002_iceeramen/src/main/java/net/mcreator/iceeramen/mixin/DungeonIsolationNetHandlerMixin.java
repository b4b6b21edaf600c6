package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds an incoming player action (movement, digging, item use, entity interaction, held-slot changes...)
 * to the sending player's dungeon instance while the packet is handled. The begin hook only runs the
 * instance lookup while {@link DungeonIsolation#isActive()} is true.
 */
@Mixin(ServerPlayNetHandler.class)
public abstract class DungeonIsolationNetHandlerMixin {

    /**
     * Shadowed so the hooks can pass field_147369_b to beginPacket without an accessor.
     */
    @Shadow
    public ServerPlayerEntity field_147369_b;

    /**
     * This method list must stay identical to the RETURN hook's list so every handler that can
     * begin a scope also ends one.
     */
    @Inject(method = { "processPlayer", "processPlayerDigging", "processTryUseItemOnBlock", "processTryUseItem",
            "processUseEntity", "processEntityAction", "handleAnimation", "processHeldItemChange" }, at = @At("HEAD"))
    private void iceeramen$beginPacket(CallbackInfo callback) {
        if (DungeonIsolation.isActive())
            DungeonIsolation.beginPacket(this.field_147369_b);
    }

    /**
     * endPacket runs whether or not isActive() is true, so closing the scope never depends on the
     * state seen at HEAD.
     */
    @Inject(method = { "processPlayer", "processPlayerDigging", "processTryUseItemOnBlock", "processTryUseItem",
            "processUseEntity", "processEntityAction", "handleAnimation", "processHeldItemChange" }, at = @At("RETURN"))
    private void iceeramen$endPacket(CallbackInfo callback) {
        DungeonIsolation.endPacket();
    }
}
