/*
 * Describes record 33, the account close, as ten numeric fields after the code. puedeSeguirA
 * accepts it after an 11, which gives an account with no movements, or after any 22, 23 or 24
 * through esDeMovimiento. toBean copies each text into a RegFinalCuenta in declaration order.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegFinalCuenta;

/**
 * Registro 33, final de cuenta. It closes the account after its header or its last movement.
 */
public class RegistroFinalCuenta extends Registro {

	final Campo claveEntidad = campo(3, 4, Campo.Tipo.NUMERICO);
	final Campo claveOficina = campo(7, 4, Campo.Tipo.NUMERICO);
	final Campo numeroCuenta = campo(11, 10, Campo.Tipo.NUMERICO);
	/**
	 * The fields run without gaps from position 3. The debe count is at 21–25 and its 14-digit
	 * total at 26–39, haber follows at 40–44 and 45–58, and the currency ends the record at 74–76.
	 */
	final Campo numApuntesDebe = campo(21, 5, Campo.Tipo.NUMERICO);
	final Campo totalImportesDebe = campo(26, 14, Campo.Tipo.NUMERICO);
	final Campo numApuntesHaber = campo(40, 5, Campo.Tipo.NUMERICO);
	final Campo totalImportesHaber = campo(45, 14, Campo.Tipo.NUMERICO);
	final Campo codigoSaldoFinal = campo(59, 1, Campo.Tipo.NUMERICO);
	final Campo saldoFinal = campo(60, 14, Campo.Tipo.NUMERICO);
	final Campo claveDivisa = campo(74, 3, Campo.Tipo.NUMERICO);

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == TipoRegistro.CABECERA_CUENTA || esDeMovimiento(tipoRegistroAnterior);
	}

	public RegFinalCuenta toBean() {
		return new RegFinalCuenta(claveEntidad.getValor(), claveOficina.getValor(), numeroCuenta.getValor(),
				numApuntesDebe.getValor(), totalImportesDebe.getValor(), numApuntesHaber.getValor(),
				totalImportesHaber.getValor(), codigoSaldoFinal.getValor(), saldoFinal.getValor(),
				claveDivisa.getValor());
	}
}
