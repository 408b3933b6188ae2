package com.qualadex.editran.AEB43;

/**
 * Permisiva takes a record shorter than 80 characters, blank-padded, and a movement of unknown
 * information mode, each with WARN. Estricta rejects both.
 */
public enum TipoValidacion {
	Permisiva,
	Estricta
}
