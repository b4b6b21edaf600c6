/*
 * Keeps an in-memory, server-only table of short-lived permissions, one per entity UUID, each
 * naming a single jutsu requirement. grant records a requirement with an expiry tick taken from
 * the entity's world time. grants and grantsAny check that entry and drop it once it has expired,
 * and revoke removes it early. The whole table is emptied when the server stops.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Server-side copy permission for entities.
 *
 * <p>A grant allows one specific jutsu requirement for a short number of ticks.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuCopyAuthority {

    /**
     * Window length in ticks. A grant made at tick 1000 expires at 2300, still passes at exactly
     * 2300, and is dropped at 2301.
     */
    public static final int GRANT_TICKS = 1300;

    /**
     * Keyed by entity UUID, so each entity holds at most one grant and a later grant replaces the
     * earlier one even for a different requirement.
     */
    private static final Map<UUID, Grant> GRANTS = new HashMap<>();

    private JutsuCopyAuthority() {
    }

    public static void grant(Entity copier, String requirementId) {
        // Null input and client-side worlds are ignored silently, so grants only ever exist on the
        // server.
        if (copier == null || copier.field_70170_p == null || copier.field_70170_p.field_72995_K || requirementId == null) {
            return;
        }
        GRANTS.put(copier.func_110124_au(),
                new Grant(requirementId, copier.field_70170_p.func_82737_E() + GRANT_TICKS));
    }

    public static boolean grants(@Nullable Entity entity, @Nullable String requirementId) {
        if (entity == null || requirementId == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return false;
        }
        Grant grant = GRANTS.get(entity.func_110124_au());
        if (grant == null) {
            return false;
        }
        // Expired entries are removed here on lookup. A requirement mismatch leaves an unexpired
        // grant in place for later checks.
        if (entity.field_70170_p.func_82737_E() > grant.expiresAt) {
            GRANTS.remove(entity.func_110124_au());
            return false;
        }
        return grant.requirementId.equals(requirementId);
    }

    /**
     * Stops at the first id that is granted. An empty id list returns false.
     */
    public static boolean grantsAny(@Nullable Entity entity, String... requirementIds) {
        for (String id : requirementIds) {
            if (grants(entity, id)) {
                return true;
            }
        }
        return false;
    }

    public static void revoke(@Nullable Entity entity) {
        if (entity != null) {
            GRANTS.remove(entity.func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clearing here keeps grants from one server run from leaking into a later run within the
        // same process.
        GRANTS.clear();
    }

    private static final class Grant {
        private final String requirementId;
        private final long expiresAt;

        private Grant(String requirementId, long expiresAt) {
            this.requirementId = requirementId;
            this.expiresAt = expiresAt;
        }
    }
}
