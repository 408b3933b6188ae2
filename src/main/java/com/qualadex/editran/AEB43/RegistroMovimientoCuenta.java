package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegPrincipalMovimiento;
import com.qualadex.editran.utilidades.Codes;

/**
 * Registro 22, principal de movimiento. It follows the account header or the previous movement.
 */
public class RegistroMovimientoCuenta extends Registro {

	final Campo claveOficinaOrigen = campo(7, 4, Campo.Tipo.NUMERICO);
	final Campo fechaOperacion = campo(11, 6, Campo.Tipo.FECHA);
	final Campo fechaValor = campo(17, 6, Campo.Tipo.FECHA);
	final Campo conceptoComun = campo(23, 2, Campo.Tipo.NUMERICO);
	final Campo conceptoPropio = campo(25, 3, Campo.Tipo.NUMERICO);
	final Campo claveDebeOHaber = campo(28, 1, Campo.Tipo.NUMERICO);
	final Campo importe = campo(29, 14, Campo.Tipo.NUMERICO);
	final Campo numeroDocumento = campo(43, 10, Campo.Tipo.NUMERICO);
	final Campo referencia1 = campo(53, 12, Campo.Tipo.ALFANUMERICO);
	final Campo referencia2 = campo(65, 16, Campo.Tipo.ALFANUMERICO);

	private final Modalidad modalidad;
	private final TipoValidacion tipoValidacion;

	/**
	 * @param modalidad the information mode of the account header; null when its code is unknown.
	 */
	public RegistroMovimientoCuenta(Modalidad modalidad, TipoValidacion tipoValidacion) {
		this.modalidad = modalidad;
		this.tipoValidacion = tipoValidacion;
	}

	/**
	 * An unknown information mode is a fault of this movement: WARN when permissive, rejected
	 * when strict.
	 */
	@Override
	public boolean informarCampos(String linea, TipoRegistro tipoRegistroAnterior, TipoValidacion tipoValidacion) {
		if (!super.informarCampos(linea, tipoRegistroAnterior, tipoValidacion))
			return false;
		if (modalidad == null) {
			if (!this.tipoValidacion.equals(TipoValidacion.Permisiva))
				return false;
			setError(Codes.WARN);
		}
		return true;
	}

	@Override
	protected boolean puedeSeguirA(TipoRegistro tipoRegistroAnterior) {
		return tipoRegistroAnterior == TipoRegistro.CABECERA_CUENTA || esDeMovimiento(tipoRegistroAnterior);
	}

	public RegPrincipalMovimiento toBean() {
		return new RegPrincipalMovimiento(claveOficinaOrigen.getValor(), fechaOperacion.getValor(),
				fechaValor.getValor(), conceptoComun.getValor(), conceptoPropio.getValor(), claveDebeOHaber.getValor(),
				importe.getValor(), numeroDocumento.getValor(), referencia1.getValor(), referencia2.getValor());
	}
}
