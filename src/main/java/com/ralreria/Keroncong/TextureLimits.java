package com.ralreria.Keroncong;

/**
 * Maximum texture size of a hardware canvas, recorded by MaxTextureSizeLinearLayout; 0 = unknown.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {}
}
