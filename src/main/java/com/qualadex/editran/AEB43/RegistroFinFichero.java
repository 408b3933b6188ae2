/*
 * Describes record 88 as an 18-digit field at positions 3–20 and a six-digit record count at
 * 21–26. It is accepted only right after a 33, and toBean copies both texts into a
 * RegFinalFichero.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegFinalFichero;

/**
 * Registro 88, fin de fichero. It follows the last account's final record.
 */
public class RegistroFinFichero extends Registro {

	final Campo nueves = campo(3, 18, Campo.Tipo.NUMERICO);
	final Campo numeroRegistros = campo(21, 6, Campo.Tipo.NUMERICO);

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == TipoRegistro.FINAL_CUENTA;
	}

	public RegFinalFichero toBean() {
		return new RegFinalFichero(nueves.getValor(), numeroRegistros.getValor());
	}
}
