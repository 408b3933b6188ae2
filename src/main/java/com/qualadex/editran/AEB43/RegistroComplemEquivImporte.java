/*
 * Describes record 24 as three fields after the code. puedeSeguirA accepts it only right after a
 * 22 or a 23, so a second 24 in a row fails the order check. toBean copies the field texts into a
 * RegCompEquivalencia.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCompEquivalencia;

/**
 * Registro 24, complementario de equivalencia de importe. At most one follows a movement, after
 * its 23s.
 */
public class RegistroComplemEquivImporte extends Registro {

	final Campo codigoDato = campo(3, 2, Campo.Tipo.NUMERICO);
	final Campo claveDivisaOrigen = campo(5, 3, Campo.Tipo.NUMERICO);
	final Campo importeEquivalente = campo(8, 14, Campo.Tipo.NUMERICO);

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == TipoRegistro.MOVIMIENTO_CUENTA
				|| tipoRegistroAnterior == TipoRegistro.COMPLEMENTARIO_CONCEPTO;
	}

	public RegCompEquivalencia toBean() {
		return new RegCompEquivalencia(codigoDato.getValor(), claveDivisaOrigen.getValor(),
				importeEquivalente.getValor());
	}
}
