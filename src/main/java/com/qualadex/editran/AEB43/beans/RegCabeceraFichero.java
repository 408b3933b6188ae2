package com.qualadex.editran.AEB43.beans;

/**
 * Registro 00, cabecera de fichero: what follows its code, as the line holds it. Each field is the text of the line.
 */
public class RegCabeceraFichero {

	private final String contenido;

	public RegCabeceraFichero(String contenido) {
		this.contenido = contenido;
	}

	public String getContenido() {
		return contenido;
	}
}
