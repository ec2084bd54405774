package com.lanveto.ai.pel.util;

/**
 * Enumeration of supported operating system architectures.
 *
 */
public enum OSArch {

	/**
	 * Intel and AMD x86 variants
	 */
	x86_32,
	/**
	 * 64 bit Intel and AMD x86-64 variants
	 */
	x86_64,

	/**
	 * ARM
	 */
	ARM64,

	/**
	 * Little-endian 64 bit PowerPC.
	 */
	PPC64LE,

	UNKNOWN,
}
