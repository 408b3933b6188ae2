package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCabeceraFichero;

/**
 * Registro 00, cabecera de fichero: optional, and only stored in the report.
 */
public class RegistroCabeceraFichero extends Registro {

	final Campo contenido = campo(3, 78, Campo.Tipo.ALFANUMERICO);

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == null || tipoRegistroAnterior == TipoRegistro.FIN_FICHERO;
	}

	public RegCabeceraFichero toBean() {
		return new RegCabeceraFichero(contenido.getValor());
	}
}
