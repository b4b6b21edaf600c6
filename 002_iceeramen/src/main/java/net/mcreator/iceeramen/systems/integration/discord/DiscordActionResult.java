/*
 * Immutable outcome of a Discord action: a chat message and an optional link. Both are normalised
 * so null becomes an empty string, and the has methods simply test for emptiness.
 * DiscordIntegrationService shows the message to the player when hasMessage is true.
 */
package net.mcreator.iceeramen.systems.integration.discord;

public final class DiscordActionResult {
    /**
     * One shared instance with neither a message nor a link.
     */
    private static final DiscordActionResult EMPTY = new DiscordActionResult("", "");

    private final String message;
    private final String linkUrl;

    private DiscordActionResult(String message, String linkUrl) {
        this.message = message == null ? "" : message;
        this.linkUrl = linkUrl == null ? "" : linkUrl;
    }

    public static DiscordActionResult empty() {
        return EMPTY;
    }

    public static DiscordActionResult message(String message) {
        return new DiscordActionResult(message, "");
    }

    /**
     * Rejects a null or blank URL and stores it trimmed, so hasLinkUrl is always true for results
     * built here.
     */
    public static DiscordActionResult link(String message, String linkUrl) {
        if (linkUrl == null || linkUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Discord link action result requires a link URL.");
        }
        return new DiscordActionResult(message, linkUrl.trim());
    }

    public String getMessage() {
        return this.message;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public boolean hasMessage() {
        return !this.message.isEmpty();
    }

    public boolean hasLinkUrl() {
        return !this.linkUrl.isEmpty();
    }
}
