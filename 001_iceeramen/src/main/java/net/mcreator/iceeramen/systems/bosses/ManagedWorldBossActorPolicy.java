/*
 * Answers two questions about managed world-boss actors by asking the enhanced clan boss system
 * and then the hourly sage boss system; a yes from either is enough, and the second is not asked
 * once the first says yes.
 */
package net.mcreator.iceeramen.systems.bosses;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;

/** Combines the managed world-boss systems' reward and village-isolation checks. */
public final class ManagedWorldBossActorPolicy {
        /**
         * No instances; only static checks.
         */
        private ManagedWorldBossActorPolicy() {
        }

        public static boolean suppressesGenericNpcRewards(
                        @Nullable ShinobiNpcEntity.CustomEntity npc) {
                return EnhancedClanBossSystem.suppressesGenericNpcRewards(npc)
                                || HourlySageBossSystem.suppressesGenericNpcRewards(npc);
        }

        public static boolean bypassesVillageMissionIsolation(@Nullable Entity first,
                        @Nullable Entity second) {
                return EnhancedClanBossSystem.bypassesVillageMissionIsolation(first, second)
                                || HourlySageBossSystem.bypassesVillageMissionIsolation(first, second);
        }
}
