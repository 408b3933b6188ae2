package com.qualadex.editran.AEB43;

/**
 * Modalidad de información of the account header (position 51): 1, 2 or 3.
 */
public enum Modalidad {
	Modalidad1,
	Modalidad2,
	Modalidad3
}
