package com.qualadex.editran.AEB43;

import com.qualadex.editran.utilidades.Codes;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the 80-character Norma 43 records. The first field is the record code.
 */
public abstract class Registro {

	static final int LONGITUD_REGISTRO = 80;

	final List<Campo> campos = new ArrayList<Campo>();

	private Codes error = Codes.OK;

	protected Registro() {
		campo(1, 2, Campo.Tipo.NUMERICO);
	}

	/**
	 * Adds a field, in the order of the record.
	 */
	protected Campo campo(int posicion, int longitud, Campo.Tipo tipo) {
		Campo campo = new Campo(posicion, longitud, tipo);
		campos.add(campo);
		return campo;
	}

	/**
	 * Fills the fields from the line. A line shorter than 80 characters is taken blank-padded with
	 * WARN when permissive and rejected when strict.
	 * 
	 * @return false when the line is no valid record of its type: a digit field that isn't digits,
	 *         a date that isn't real, or a record that may not follow the previous accepted type.
	 */
	public boolean informarCampos(String linea, TipoRegistro tipoRegistroAnterior, TipoValidacion tipoValidacion) {
		String lineaCompleta = String.format("%-" + LONGITUD_REGISTRO + "s", linea);
		for (Campo campo : campos)
			campo.informar(lineaCompleta);

		if (linea.length() < LONGITUD_REGISTRO) {
			if (!tipoValidacion.equals(TipoValidacion.Permisiva))
				return false;
			setError(Codes.WARN);
		}

		for (Campo campo : campos) {
			if (!campo.esValido())
				return false;
		}
		return puedeSeguirA(tipoRegistroAnterior);
	}

	/**
	 * @param tipoRegistroAnterior the previous accepted record; null at the start and after a 00.
	 */
	protected abstract boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior);

	/**
	 * True for the records of a movement: its 22 and the 23 and 24 that follow it.
	 */
	protected static boolean esDeMovimiento(TipoRegistro tipoRegistro) {
		return tipoRegistro == TipoRegistro.MOVIMIENTO_CUENTA || tipoRegistro == TipoRegistro.COMPLEMENTARIO_CONCEPTO
				|| tipoRegistro == TipoRegistro.COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE;
	}

	public Codes getError() {
		return error;
	}

	protected void setError(Codes error) {
		this.error = error;
	}
}
