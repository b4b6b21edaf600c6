package net.mcreator.iceeramen.client.render.jutsu;

/**
 * Client render-patch compatibility bridge.
 *
 * <p>An optional first-person render patch can register a {@link Resolver} here. Without one, or
 * if the resolver throws, first-person patching is reported as inactive.</p>
 */
public final class JutsuFirstPersonRenderBridge {
	public interface Resolver {
		boolean isPatchedFirstPersonActive();
	}

	private static final Resolver INACTIVE = new Resolver() {
		@Override
		public boolean isPatchedFirstPersonActive() {
			return false;
		}
	};

	/**
	 * Volatile, so a resolver registered on another thread is seen by readers. It is never null,
	 * because null maps to INACTIVE.
	 */
	private static volatile Resolver resolver = INACTIVE;

	private JutsuFirstPersonRenderBridge() {
	}

	public static void registerResolver(Resolver newResolver) {
		resolver = newResolver == null ? INACTIVE : newResolver;
	}

	public static void clearResolver() {
		resolver = INACTIVE;
	}

	public static boolean isPatchedFirstPersonActive() {
		Resolver current = resolver;
		// A local copy is taken so a concurrent clear cannot swap the resolver mid-call. Any
		// Throwable reads as inactive.
		try {
			return current.isPatchedFirstPersonActive();
		} catch (Throwable ignored) {
			return false;
		}
	}
}
