package com.qualadex.editran.AEB43;

/**
 * A Norma 43 file whose structure stops the parse.
 */
public class UnmarshallException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmarshallException(String mensaje) {
		super(mensaje);
	}
}
