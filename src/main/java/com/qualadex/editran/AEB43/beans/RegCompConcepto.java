package com.qualadex.editran.AEB43.beans;

/**
 * Registro 23, complementario de concepto. Each field is the text of the line.
 */
public class RegCompConcepto {

	private final String codigoDato;
	private final String concepto1;
	private final String concepto2;

	public RegCompConcepto(String codigoDato, String concepto1, String concepto2) {
		this.codigoDato = codigoDato;
		this.concepto1 = concepto1;
		this.concepto2 = concepto2;
	}

	public String getCodigoDato() {
		return codigoDato;
	}

	public String getConcepto1() {
		return concepto1;
	}

	public String getConcepto2() {
		return concepto2;
	}
}
