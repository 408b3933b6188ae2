package com.qualadex.editran.AEB43.beans;

/**
 * Registro 88, fin de fichero. Each field is the text of the line.
 */
public class RegFinalFichero {

	private final String nueves;
	private final String numeroRegistros;

	public RegFinalFichero(String nueves, String numeroRegistros) {
		this.nueves = nueves;
		this.numeroRegistros = numeroRegistros;
	}

	public String getNueves() {
		return nueves;
	}

	public String getNumeroRegistros() {
		return numeroRegistros;
	}
}
