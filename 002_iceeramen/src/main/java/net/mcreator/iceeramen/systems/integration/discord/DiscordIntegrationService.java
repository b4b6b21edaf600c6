/*
 * Routes Discord snapshot, action, login, logout and tick calls to a single replaceable provider.
 * When no provider is registered, a built-in fallback reports the feature as unavailable but still
 * exposes the player's chakra colors. Each entry point rejects a null player before delegating,
 * and snapshot and action results are checked for null after the provider returns. Action dispatch
 * and the optional status message each run inside a diagnostics scope that is closed whether or
 * not the call throws.
 */
package net.mcreator.iceeramen.systems.integration.discord;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ChakraColorService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class DiscordIntegrationService {
	private static final DiscordIntegrationProvider NOOP_PROVIDER = new NoopProvider();

	/**
	 * Starts as the fallback and can never be null, because registration maps null back to it.
	 */
	private static DiscordIntegrationProvider provider = NOOP_PROVIDER;

	private DiscordIntegrationService() {
	}

	public static synchronized void registerProvider(DiscordIntegrationProvider newProvider) {
		// Passing null restores the fallback rather than disabling the service.
		provider = newProvider == null ? NOOP_PROVIDER : newProvider;
	}

	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		player = requirePlayer(player, "Discord snapshot");
		CompoundNBT snapshot = provider.createSnapshot(player);
		if (snapshot == null)
			throw new IllegalStateException("Discord integration provider returned a null snapshot.");
		return snapshot;
	}

	public static DiscordActionResult handleAction(ServerPlayerEntity player, DiscordAction action) {
		player = requirePlayer(player, "Discord action");
		if (action == null)
			throw new IllegalArgumentException("Discord action requires an action id.");
		DiscordActionResult result;
		// The scope may come back null, which the finally block checks, and its context is the
		// short action name from actionContext.
		IceeServerDiagnostics.Scope providerDiagnostics = IceeServerDiagnostics.beginCritical("discord.action.provider_dispatch", 1L,
				actionContext(action));
		Throwable providerFailure = null;
		try {
			result = provider.handleAction(player, action);
		} catch (Throwable failure) {
			// The failure is remembered so that an exception thrown while closing the scope is
			// attached as suppressed instead of replacing the provider's exception; on success, a
			// close failure propagates as is.
			providerFailure = failure;
			throw failure;
		} finally {
			if (providerDiagnostics != null) {
				if (providerFailure != null) {
					try {
						providerDiagnostics.close();
					} catch (Throwable closeFailure) {
						providerFailure.addSuppressed(closeFailure);
					}
				} else {
					providerDiagnostics.close();
				}
			}
		}
		if (result == null)
			throw new IllegalStateException("Discord integration provider returned a null action result.");
		// The message is sent to the player only after the result has passed the null check, and
		// it gets its own non-critical scope that follows the same close rules.
		if (result.hasMessage()) {
			IceeServerDiagnostics.Scope messageDiagnostics = IceeServerDiagnostics.begin("discord.action.status_message", 1L, "action_result");
			Throwable messageFailure = null;
			try {
				player.func_146105_b(new StringTextComponent(result.getMessage()), false);
			} catch (Throwable failure) {
				messageFailure = failure;
				throw failure;
			} finally {
				if (messageDiagnostics != null) {
					if (messageFailure != null) {
						try {
							messageDiagnostics.close();
						} catch (Throwable closeFailure) {
							messageFailure.addSuppressed(closeFailure);
						}
					} else {
						messageDiagnostics.close();
					}
				}
			}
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
		if (player == null)
			throw new IllegalArgumentException(action + " requires a server player.");
		return player;
	}

	/**
	 * Only LINK has a named context, and any other constant maps to "unknown"; action is already
	 * known to be non-null here, so the switch cannot fail on null.
	 */
	private static String actionContext(DiscordAction action) {
		switch (action) {
			case LINK :
				return "link";
			default :
				return "unknown";
		}
	}

	/**
	 * Overrides only snapshot creation and action handling. Its snapshot marks availability, link
	 * and benefit as false with an empty status, yet still carries the base and effective chakra
	 * color ids, the name and the UI color.
	 */
	private static final class NoopProvider implements DiscordIntegrationProvider {
		@Override
		public CompoundNBT createSnapshot(ServerPlayerEntity player) {
			ChakraColor base = ChakraColorService.getBaseColor(player);
			ChakraColor effective = ChakraColorService.getEffectiveColor(player);
			CompoundNBT tag = new CompoundNBT();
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
			return DiscordActionResult.message("Discord linking is unavailable because the server-only Discord addon is not installed.");
		}
	}
}
