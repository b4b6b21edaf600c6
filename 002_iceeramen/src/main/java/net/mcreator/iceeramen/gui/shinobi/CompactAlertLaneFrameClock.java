/*
 * Hands every caller that passes the same frame token one shared timestamp, taken on the token's
 * first use. A null token reads the live clock.
 */
package net.mcreator.iceeramen.gui.shinobi;

public final class CompactAlertLaneFrameClock {
	private static Object lastFrameToken;
	private static long frameNowMs;

	private CompactAlertLaneFrameClock() {
	}

	public static synchronized long now(Object frameToken) {
		if (frameToken == null)
			return System.currentTimeMillis();
		if (lastFrameToken != frameToken) {
			lastFrameToken = frameToken;
			frameNowMs = System.currentTimeMillis();
		}
		return frameNowMs;
	}
}
