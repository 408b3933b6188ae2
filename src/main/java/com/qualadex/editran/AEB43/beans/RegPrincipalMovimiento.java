/*
 * Holds one movement record as the strings from RegistroMovimientoCuenta.toBean. importe stays
 * 14-digit text such as "00000000002500", claveDebeOHaber stays a single digit, and both dates
 * stay six-digit AAMMDD text. The two references keep their trailing blanks at 12 and 16
 * characters, and nothing is parsed or converted.
 */
package com.qualadex.editran.AEB43.beans;

/**
 * Registro 22, principal de movimiento. Each field is the text of the line.
 */
public class RegPrincipalMovimiento {

	private final String claveOficinaOrigen;
	private final String fechaOperacion;
	private final String fechaValor;
	private final String conceptoComun;
	private final String conceptoPropio;
	private final String claveDebeOHaber;
	private final String importe;
	private final String numeroDocumento;
	private final String referencia1;
	private final String referencia2;

	/**
	 * The ten String parameters are positional, so their order must match the arguments that
	 * RegistroMovimientoCuenta.toBean passes.
	 */
	public RegPrincipalMovimiento(String claveOficinaOrigen, String fechaOperacion, String fechaValor, String conceptoComun, String conceptoPropio, String claveDebeOHaber, String importe, String numeroDocumento, String referencia1, String referencia2) {
		this.claveOficinaOrigen = claveOficinaOrigen;
		this.fechaOperacion = fechaOperacion;
		this.fechaValor = fechaValor;
		this.conceptoComun = conceptoComun;
		this.conceptoPropio = conceptoPropio;
		this.claveDebeOHaber = claveDebeOHaber;
		this.importe = importe;
		this.numeroDocumento = numeroDocumento;
		this.referencia1 = referencia1;
		this.referencia2 = referencia2;
	}

	public String getClaveOficinaOrigen() {
		return claveOficinaOrigen;
	}

	public String getFechaOperacion() {
		return fechaOperacion;
	}

	public String getFechaValor() {
		return fechaValor;
	}

	public String getConceptoComun() {
		return conceptoComun;
	}

	public String getConceptoPropio() {
		return conceptoPropio;
	}

	public String getClaveDebeOHaber() {
		return claveDebeOHaber;
	}

	public String getImporte() {
		return importe;
	}

	public String getNumeroDocumento() {
		return numeroDocumento;
	}

	public String getReferencia1() {
		return referencia1;
	}

	public String getReferencia2() {
		return referencia2;
	}
}
