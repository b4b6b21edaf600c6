/*
 * Holds a pluggable Resolver that answers isEpicFirstPersonActive and defaults to one that always
 * answers false; registering null or calling clearResolver restores that default.
 */
package net.mcreator.iceeramen.client.render.inferno;

public final class InfernoSwordFlameFirstPersonBridge {
	public interface Resolver {
		boolean isEpicFirstPersonActive();
	}

	private static final Resolver INACTIVE = () -> false;
	private static volatile Resolver resolver = INACTIVE;

	private InfernoSwordFlameFirstPersonBridge() {}

	public static void registerResolver(Resolver newResolver) {
		resolver = newResolver == null ? INACTIVE : newResolver;
	}

	public static void clearResolver() {
		resolver = INACTIVE;
	}

	public static boolean isEpicFirstPersonActive() {
		// Reads the volatile field once so the whole call uses a single resolver; any Throwable it
		// raises counts as inactive.
		Resolver current = resolver;
		try {
			return current.isEpicFirstPersonActive();
		} catch (Throwable ignored) {
			return false;
		}
	}
}
