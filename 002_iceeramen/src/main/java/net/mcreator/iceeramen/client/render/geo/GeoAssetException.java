package net.mcreator.iceeramen.client.render.geo;

/**
 * Thrown when geo model or animation data is invalid or uses features this
 * renderer does not support.
 */
public final class GeoAssetException extends RuntimeException {

	/**
	 * Unchecked, so parse and sample callers need not declare it.
	 */
	public GeoAssetException(String message) {
		super(message);
	}

	public GeoAssetException(String message, Throwable cause) {
		super(message, cause);
	}
}
