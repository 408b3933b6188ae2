package com.qualadex.editran.AEB43.beans;

/**
 * Registro 24, complementario de equivalencia de importe. Each field is the text of the line.
 */
public class RegCompEquivalencia {

	private final String codigoDato;
	private final String claveDivisaOrigen;
	private final String importeEquivalente;

	public RegCompEquivalencia(String codigoDato, String claveDivisaOrigen, String importeEquivalente) {
		this.codigoDato = codigoDato;
		this.claveDivisaOrigen = claveDivisaOrigen;
		this.importeEquivalente = importeEquivalente;
	}

	public String getCodigoDato() {
		return codigoDato;
	}

	public String getClaveDivisaOrigen() {
		return claveDivisaOrigen;
	}

	public String getImporteEquivalente() {
		return importeEquivalente;
	}
}
