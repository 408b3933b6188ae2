package com.qualadex.editran.AEB43.beans;

import java.util.List;

/**
 * A movement: its 22, the 23 records that follow it (null when there are none) and its 24 (null
 * when there is none).
 */
public class RegistrosMovimiento {

	private final RegPrincipalMovimiento regPrincipalMovimiento;
	private final List<RegCompConcepto> regCompConceptos;
	private final RegCompEquivalencia regCompEquivalencia;

	public RegistrosMovimiento(RegPrincipalMovimiento regPrincipalMovimiento, List<RegCompConcepto> regCompConceptos,
			RegCompEquivalencia regCompEquivalencia) {
		this.regPrincipalMovimiento = regPrincipalMovimiento;
		this.regCompConceptos = regCompConceptos;
		this.regCompEquivalencia = regCompEquivalencia;
	}

	public RegPrincipalMovimiento getRegPrincipalMovimiento() {
		return regPrincipalMovimiento;
	}

	public List<RegCompConcepto> getRegCompConceptos() {
		return regCompConceptos;
	}

	public RegCompEquivalencia getRegCompEquivalencia() {
		return regCompEquivalencia;
	}
}
