/* Stand-in for the platform's common type enumerations (not available here): only the constants and members this plug-in uses. */
package com.ti.common.core;

import java.util.Locale;

/**
 * Common enumerations shared by the device, build and project models.
 * <p>
 * Every enumeration offers {@code fromString}, which matches a constant's name or one of its
 * aliases ignoring case and returns <code>null</code> for <code>null</code> or unknown text.
 * {@code toString} returns the constant's name, so a stored {@code toString} value reads back
 * through {@code fromString}.
 */
public interface ICommonTypes {

	/** Code generation tool chains. */
	enum ToolChain {
		TI,
		TICLANG("CLANG"), //$NON-NLS-1$
		GNU("GCC"); //$NON-NLS-1$

		private final String[] aliases;

		ToolChain(String... aliases) {
			this.aliases = aliases;
		}

		public static ToolChain fromString(String s) {
			return find(values(), s);
		}
	}

	/** Device (ISA) families. */
	enum DeviceFamily {
		ARM, C5400, C5500, C6000, MSP430, MSP432;

		public static DeviceFamily fromString(String s) {
			return find(values(), s);
		}
	}

	/** Detailed device variants within a family. */
	enum DeviceVariant {
		CUSTOM,
		C55XX, C55XPLUS,
		C64XX, C64XPLUS,
		C67XX, C67XPLUS, C674X,
		CORTEX_A5, CORTEX_A7, CORTEX_A8, CORTEX_A9, CORTEX_A12, CORTEX_A15, CORTEX_A17,
		CORTEX_A32, CORTEX_A35, CORTEX_A53, CORTEX_A57, CORTEX_A72, CORTEX_A73,
		CORTEX_M0, CORTEX_M3, CORTEX_M4, CORTEX_M33,
		CORTEX_R4, CORTEX_R5;

		public static DeviceVariant fromString(String s) {
			return find(values(), s);
		}
	}

	/** Byte order of the generated code. */
	enum Endianness {
		LITTLE, BIG, BE8, BE32, UNKNOWN;

		public static Endianness fromString(String s) {
			return find(values(), s);
		}
	}

	/** Object file formats. */
	enum OutputFormat {
		COFF, ELF;

		public static OutputFormat fromString(String s) {
			return find(values(), s);
		}
	}

	/**
	 * Finds the constant whose name (or, for tool chains, alias) equals the trimmed text ignoring
	 * case; '-' and ' ' count as '_'.
	 */
	private static <E extends Enum<E>> E find(E[] values, String s) {
		if (s == null) {
			return null;
		}
		String key = s.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ENGLISH);
		for (E e : values) {
			if (e.name().equals(key)) {
				return e;
			}
			if (e instanceof ToolChain) {
				for (String alias : ((ToolChain) e).aliases) {
					if (alias.equals(key)) {
						return e;
					}
				}
			}
		}
		return null;
	}
}
