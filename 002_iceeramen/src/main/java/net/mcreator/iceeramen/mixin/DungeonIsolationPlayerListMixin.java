package net.mcreator.iceeramen.mixin;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.RegistryKey;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates packet fan-out: when a {@code sendToAllNearExcept} has a dungeon source, the vanilla send is
 * replaced by one that only reaches nearby players who receive that source. The
 * {@link DungeonIsolation#isActive()} guard skips the lookup whenever no instance exists.
 */
@Mixin(PlayerList.class)
public abstract class DungeonIsolationPlayerListMixin {

    @Shadow
    @Final
    private List<ServerPlayerEntity> field_72404_b;

    @Inject(method = "sendToAllNearExcept", at = @At("HEAD"), cancellable = true)
    private void iceeramen$isolateNearSends(@Nullable PlayerEntity except, double x, double y, double z, double radius,
            RegistryKey<World> dimension, IPacket<?> packet, CallbackInfo callback) {
        if (!DungeonIsolation.isActive())
            return;
        // A null source means this send is not tied to a dungeon, so the vanilla fan-out runs
        // unchanged.
        String source = DungeonIsolation.sourceAt(dimension, except, x, y, z);
        if (source == null)
            return;
        // Re-scope to nearby players that receive the source.
        callback.cancel();
        // Squared distances avoid a square root. A radius of 64 gives 4096, and the strict
        // less-than below excludes a player exactly 64 away.
        double maxDistanceSq = radius * radius;
        for (int i = 0; i < this.field_72404_b.size(); i++) {
            ServerPlayerEntity other = this.field_72404_b.get(i);
            // Skips the excepted player and any player whose world key is not the same object as
            // dimension.
            if (other == except || other.field_70170_p.func_234923_W_() != dimension)
                continue;
            double dx = x - other.func_226277_ct_();
            double dy = y - other.func_226278_cu_();
            double dz = z - other.func_226281_cx_();
            // Distance is tested first, so receives() only runs for players in range.
            if (dx * dx + dy * dy + dz * dz < maxDistanceSq && DungeonIsolation.receives(other, source))
                other.field_71135_a.func_147359_a(packet);
        }
    }
}
