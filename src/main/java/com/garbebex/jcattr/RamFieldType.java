package com.garbebex.jcattr;

/**
 * Where the card converter places a static field marked with {@link RamField}.
 */
public enum RamFieldType {
	/** A static field kept in RAM and cleared at every card reset. */
	RTR
}
