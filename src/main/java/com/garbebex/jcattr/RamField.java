package com.garbebex.jcattr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field that the card keeps in RAM rather than in persistent memory; the chip
 * clears the RTR fields at every card reset.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RamField {
	RamFieldType type();
}
