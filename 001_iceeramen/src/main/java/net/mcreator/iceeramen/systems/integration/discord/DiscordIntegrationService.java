/*
 * Routes server-side Discord integration calls for a player to one registered provider, which
 * starts as a built-in fallback and can be replaced at any time. Every public entry point rejects
 * a null player with IllegalArgumentException before delegating. The snapshot and action paths
 * also reject a null return from the provider with IllegalStateException, so callers never receive
 * null. The fallback reports the integration as unavailable while still filling in the player's
 * chakra colors, and answers every action with an explanatory message.
 */
package net.mcreator.iceeramen.systems.integration.discord;

import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class DiscordIntegrationService {
    /**
     * Shared fallback instance that registerProvider falls back to, so provider is never null.
     */
    private static final DiscordIntegrationProvider NOOP_PROVIDER = new NoopProvider();

    private static DiscordIntegrationProvider provider = NOOP_PROVIDER;

    private DiscordIntegrationService() {
    }

    public static synchronized void registerProvider(DiscordIntegrationProvider newProvider) {
        // Passing null restores the fallback instead of storing null.
        provider = newProvider == null ? NOOP_PROVIDER : newProvider;
    }

    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        // requirePlayer throws for null and otherwise hands back the same player, so the
        // reassignment never changes a valid argument.
        player = requirePlayer(player, "Discord snapshot");
        CompoundNBT snapshot = provider.createSnapshot(player);
        if (snapshot == null) {
            throw new IllegalStateException("Discord integration provider returned a null snapshot.");
        }
        return snapshot;
    }

    public static DiscordActionResult handleAction(ServerPlayerEntity player, DiscordAction action) {
        player = requirePlayer(player, "Discord action");
        if (action == null) {
            throw new IllegalArgumentException("Discord action requires an action id.");
        }
        DiscordActionResult result = provider.handleAction(player, action);
        if (result == null) {
            throw new IllegalStateException("Discord integration provider returned a null action result.");
        }
        // Only the message is sent to the player here, as a text component. The whole result,
        // including any link URL, is still returned to the caller.
        if (result.hasMessage()) {
            player.func_146105_b(new StringTextComponent(result.getMessage()), false);
        }
        return result;
    }

    public static void onPlayerLogin(ServerPlayerEntity player) {
        player = requirePlayer(player, "Discord login sync");
        provider.onPlayerLogin(player);
    }

    public static void onPlayerLogout(ServerPlayerEntity player) {
        player = requirePlayer(player, "Discord logout sync");
        provider.onPlayerLogout(player);
    }

    public static void onPlayerTick(ServerPlayerEntity player) {
        player = requirePlayer(player, "Discord tick sync");
        provider.onPlayerTick(player);
    }

    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String action) {
        if (player == null) {
            throw new IllegalArgumentException(action + " requires a server player.");
        }
        return player;
    }

    private static final class NoopProvider implements DiscordIntegrationProvider {
        @Override
        public CompoundNBT createSnapshot(ServerPlayerEntity player) {
            ChakraColor base = ChakraColorService.getBaseColor(player);
            ChakraColor effective = ChakraColorService.getEffectiveColor(player);
            CompoundNBT tag = new CompoundNBT();
            // The three flags are false and the status is empty, but the color fields hold real
            // values from ChakraColorService. A snapshot from the fallback therefore still carries
            // the player's base and effective chakra colors.
            tag.func_74757_a("available", false);
            tag.func_74757_a("linked", false);
            tag.func_74757_a("benefit_active", false);
            tag.func_74778_a("status", "");
            tag.func_74778_a("base_chakra_color", base.getId());
            tag.func_74778_a("effective_chakra_color", effective.getId());
            tag.func_74778_a("effective_chakra_color_name", effective.getDisplayName());
            tag.func_74768_a("effective_chakra_ui_color", effective.getUiColor());
            return tag;
        }

        @Override
        public DiscordActionResult handleAction(ServerPlayerEntity player, DiscordAction action) {
            // Ignores which action was asked for. handleAction above shows this text to the player
            // because the message is non-empty.
            return DiscordActionResult.message("Discord linking is unavailable because the server-only Discord addon is not installed.");
        }
    }
}
