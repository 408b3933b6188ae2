/*
 * Holds one account close as the strings that RegistroFinalCuenta.toBean takes from the line.
 * Counts stay five-digit text such as "00001" and amounts stay 14-digit text. codigoSaldoFinal is
 * kept as its own digit beside saldoFinal, and no sign is applied to the balance here. Every field
 * is final and set once by the constructor.
 */
package com.qualadex.editran.AEB43.beans;

/**
 * Registro 33, final de cuenta. Each field is the text of the line.
 */
public class RegFinalCuenta {

	private final String claveEntidad;
	private final String claveOficina;
	private final String numeroCuenta;
	private final String numApuntesDebe;
	private final String totalImportesDebe;
	private final String numApuntesHaber;
	private final String totalImportesHaber;
	private final String codigoSaldoFinal;
	private final String saldoFinal;
	private final String claveDivisa;

	/**
	 * Ten String parameters in a row mean that a swapped pair compiles silently. The order must
	 * match both the field list and the arguments in RegistroFinalCuenta.toBean.
	 */
	public RegFinalCuenta(String claveEntidad, String claveOficina, String numeroCuenta, String numApuntesDebe, String totalImportesDebe, String numApuntesHaber, String totalImportesHaber, String codigoSaldoFinal, String saldoFinal, String claveDivisa) {
		this.claveEntidad = claveEntidad;
		this.claveOficina = claveOficina;
		this.numeroCuenta = numeroCuenta;
		this.numApuntesDebe = numApuntesDebe;
		this.totalImportesDebe = totalImportesDebe;
		this.numApuntesHaber = numApuntesHaber;
		this.totalImportesHaber = totalImportesHaber;
		this.codigoSaldoFinal = codigoSaldoFinal;
		this.saldoFinal = saldoFinal;
		this.claveDivisa = claveDivisa;
	}

	public String getClaveEntidad() {
		return claveEntidad;
	}

	public String getClaveOficina() {
		return claveOficina;
	}

	public String getNumeroCuenta() {
		return numeroCuenta;
	}

	public String getNumApuntesDebe() {
		return numApuntesDebe;
	}

	public String getTotalImportesDebe() {
		return totalImportesDebe;
	}

	public String getNumApuntesHaber() {
		return numApuntesHaber;
	}

	public String getTotalImportesHaber() {
		return totalImportesHaber;
	}

	public String getCodigoSaldoFinal() {
		return codigoSaldoFinal;
	}

	public String getSaldoFinal() {
		return saldoFinal;
	}

	public String getClaveDivisa() {
		return claveDivisa;
	}
}
