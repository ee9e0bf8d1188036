package com.sun.javacard.impl;

/**
 * Build-time options of the card.
 */
public final class Constants {

	/**
	 * False: the card is not built to the VGP profile, so the ISD's card data carries the image
	 * number and a reset secure channel forgets its application.
	 */
	public static final boolean isVGPCard = false;

	private Constants() {
	}
}
