package com.quareria.darsha;

/**
 * Placeholder for the restoring of the book's stored text, pictures and sounds. By the owner's
 * rule no decoder is written here: each method hands its argument back unchanged, and the
 * bundled database stores its content plain.
 */
public class PayloadRestorer {

	/**
	 * Each method returns its argument as it is, so null in gives null out.
	 */
	public static String unshiftChars(String text) {
		return text;
	}

	public static byte[] prependJpegHeader(byte[] picture) {
		return picture;
	}

	public static byte[] prependId3Header(byte[] sound) {
		return sound;
	}
}
