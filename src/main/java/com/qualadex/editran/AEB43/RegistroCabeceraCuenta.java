/*
 * Describes record 11, the account header, as ten fields after the inherited two-digit code at
 * positions 1–2. informarCampos fills and checks them, and puedeSeguirA accepts a header at the
 * start of the file or a block, after a 33, or after an 88. toBean copies each field's text into a
 * RegCabeceraCuenta in declaration order.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCabeceraCuenta;

/**
 * Registro 11, cabecera de cuenta.
 */
public class RegistroCabeceraCuenta extends Registro {

	/**
	 * Positions are 1-based and each field starts where the previous one ends: 3+4 gives 7, 7+4
	 * gives 11, and 11+10 gives 21. The fields therefore cover positions 3 to 77 and leave 78–80
	 * unread.
	 */
	final Campo claveEntidad = campo(3, 4, Campo.Tipo.NUMERICO);
	final Campo claveOficina = campo(7, 4, Campo.Tipo.NUMERICO);
	final Campo numeroCuenta = campo(11, 10, Campo.Tipo.NUMERICO);
	final Campo fechaInicial = campo(21, 6, Campo.Tipo.FECHA);
	final Campo fechaFinal = campo(27, 6, Campo.Tipo.FECHA);
	final Campo claveDebeOHaber = campo(33, 1, Campo.Tipo.NUMERICO);
	final Campo importeSaldoInicial = campo(34, 14, Campo.Tipo.NUMERICO);
	final Campo claveDivisa = campo(48, 3, Campo.Tipo.NUMERICO);
	/**
	 * Any digit passes esValido here, so a mode outside 1–3 does not make this record fail.
	 */
	private final Campo modalidadInformacion = campo(51, 1, Campo.Tipo.NUMERICO);
	final Campo nombreAbreviado = campo(52, 26, Campo.Tipo.ALFANUMERICO);

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == null || tipoRegistroAnterior == TipoRegistro.FINAL_CUENTA
				|| tipoRegistroAnterior == TipoRegistro.FIN_FICHERO;
	}

	public Campo getModalidadInformacion() {
		return modalidadInformacion;
	}

	public RegCabeceraCuenta toBean() {
		return new RegCabeceraCuenta(claveEntidad.getValor(), claveOficina.getValor(), numeroCuenta.getValor(),
				fechaInicial.getValor(), fechaFinal.getValor(), claveDebeOHaber.getValor(),
				importeSaldoInicial.getValor(), claveDivisa.getValor(), modalidadInformacion.getValor(),
				nombreAbreviado.getValor());
	}
}
