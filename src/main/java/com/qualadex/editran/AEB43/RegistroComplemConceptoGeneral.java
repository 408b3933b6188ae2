package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCompConcepto;

/**
 * Registro 23, complementario de concepto. Up to five follow one movement.
 */
public class RegistroComplemConceptoGeneral extends Registro {

	private static final int MAXIMO_POR_MOVIMIENTO = 5;

	final Campo codigoDato = campo(3, 2, Campo.Tipo.NUMERICO);
	final Campo concepto1 = campo(5, 38, Campo.Tipo.ALFANUMERICO);
	final Campo concepto2 = campo(43, 38, Campo.Tipo.ALFANUMERICO);

	private final int orden;

	/**
	 * @param orden the place of this record among the 23s of its movement, from 1.
	 */
	public RegistroComplemConceptoGeneral(int orden) {
		this.orden = orden;
	}

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return orden <= MAXIMO_POR_MOVIMIENTO && (tipoRegistroAnterior == TipoRegistro.MOVIMIENTO_CUENTA
				|| tipoRegistroAnterior == TipoRegistro.COMPLEMENTARIO_CONCEPTO);
	}

	public RegCompConcepto toBean() {
		return new RegCompConcepto(codigoDato.getValor(), concepto1.getValor(), concepto2.getValor());
	}
}
