/*
 * Decides whether facility damage may go ahead, based on whether the responsible player is online.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

/** Unattributed damage is always allowed; player-attributed damage only while that player is online. */
public final class VillageFacilityDamagePolicy {
  private VillageFacilityDamagePolicy() {}

  public static boolean allowsDamage(ServerWorld world, @Nullable UUID responsiblePlayerId) {
    if (responsiblePlayerId == null) return true;
    // Without a server to look the player up on, attributed damage is refused.
    if (world == null || world.func_73046_m() == null) return false;
    // An unknown or offline player gives null here, so the damage is denied.
    ServerPlayerEntity responsible =
        world.func_73046_m().func_184103_al().func_177451_a(responsiblePlayerId);
    return responsible != null;
  }
}
