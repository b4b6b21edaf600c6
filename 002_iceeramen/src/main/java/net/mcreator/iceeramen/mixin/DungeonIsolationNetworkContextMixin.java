package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraftforge.fml.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Carries a packet's dungeon scope onto the main thread: work enqueued through
 * {@code NetworkEvent.Context#enqueueWork} is wrapped so it runs scoped to the packet's sender.
 */
@Mixin(value = NetworkEvent.Context.class, remap = false)
public abstract class DungeonIsolationNetworkContextMixin {

    /**
     * Replacing the argument at HEAD means the wrapped Runnable is what enqueueWork schedules.
     * When isolation is inactive, the original Runnable passes through with no wrapper.
     */
    @ModifyVariable(method = "enqueueWork", at = @At("HEAD"), argsOnly = true, remap = false)
    private Runnable iceeramen$runAsSender(Runnable work) {
        if (!DungeonIsolation.isActive())
            return work;
        // The cast through Object is how a mixin reaches its own target type.
        NetworkEvent.Context context = (NetworkEvent.Context) (Object) this;
        return DungeonIsolation.wrapPacketWork(context.getSender(), work);
    }
}
