/*
 * Lists the Discord actions that DiscordIntegrationService can dispatch. byId trims and
 * upper-cases the id with Locale.ROOT, so " link " gives LINK. Null, blank or unknown ids throw
 * IllegalArgumentException.
 */
package net.mcreator.iceeramen.systems.integration.discord;

import java.util.Locale;

public enum DiscordAction {
    LINK;

    public static DiscordAction byId(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Discord action id cannot be empty.");
        }
        try {
            return valueOf(id.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown Discord action id: " + id, exception);
        }
    }
}
