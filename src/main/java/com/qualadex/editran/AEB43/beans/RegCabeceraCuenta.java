/*
 * Holds one account header as the strings that RegistroCabeceraCuenta.toBean cuts from the line,
 * with padding and leading zeros kept. An amount such as importeSaldoInicial stays a 14-digit
 * text, the dates stay six-digit AAMMDD text, and nombreAbreviado keeps its trailing blanks up to
 * 26 characters. Nothing is parsed here, and every field is final with only a getter.
 */
package com.qualadex.editran.AEB43.beans;

/**
 * Registro 11, cabecera de cuenta. Each field is the text of the line.
 */
public class RegCabeceraCuenta {

	private final String claveEntidad;
	private final String claveOficina;
	private final String numeroCuenta;
	private final String fechaInicial;
	private final String fechaFinal;
	private final String claveDebeOHaber;
	private final String importeSaldoInicial;
	private final String claveDivisa;
	private final String modalidadInformacion;
	private final String nombreAbreviado;

	/**
	 * All ten parameters are Strings, so passing two of them in the wrong order still compiles.
	 * Keep the order the same as the field list and the call in RegistroCabeceraCuenta.toBean.
	 */
	public RegCabeceraCuenta(String claveEntidad, String claveOficina, String numeroCuenta, String fechaInicial, String fechaFinal, String claveDebeOHaber, String importeSaldoInicial, String claveDivisa, String modalidadInformacion, String nombreAbreviado) {
		this.claveEntidad = claveEntidad;
		this.claveOficina = claveOficina;
		this.numeroCuenta = numeroCuenta;
		this.fechaInicial = fechaInicial;
		this.fechaFinal = fechaFinal;
		this.claveDebeOHaber = claveDebeOHaber;
		this.importeSaldoInicial = importeSaldoInicial;
		this.claveDivisa = claveDivisa;
		this.modalidadInformacion = modalidadInformacion;
		this.nombreAbreviado = nombreAbreviado;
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

	public String getFechaInicial() {
		return fechaInicial;
	}

	public String getFechaFinal() {
		return fechaFinal;
	}

	public String getClaveDebeOHaber() {
		return claveDebeOHaber;
	}

	public String getImporteSaldoInicial() {
		return importeSaldoInicial;
	}

	public String getClaveDivisa() {
		return claveDivisa;
	}

	public String getModalidadInformacion() {
		return modalidadInformacion;
	}

	public String getNombreAbreviado() {
		return nombreAbreviado;
	}
}
