/*
 * Groups one account's header, its movements and its close into a holder whose fields are set
 * once. For an account with no movements, the test expects an empty list here, not null.
 */
package com.qualadex.editran.AEB43.beans;

import java.util.List;

/**
 * An account: its 11, its movements and its 33.
 */
public class RegistrosCuenta {

	private final RegCabeceraCuenta regCabeceraCuenta;
	private final List<RegistrosMovimiento> registrosMovimientos;
	private final RegFinalCuenta regFinalCuenta;

	public RegistrosCuenta(RegCabeceraCuenta regCabeceraCuenta, List<RegistrosMovimiento> registrosMovimientos,
			RegFinalCuenta regFinalCuenta) {
		this.regCabeceraCuenta = regCabeceraCuenta;
		this.registrosMovimientos = registrosMovimientos;
		this.regFinalCuenta = regFinalCuenta;
	}

	public RegCabeceraCuenta getRegCabeceraCuenta() {
		return regCabeceraCuenta;
	}

	public List<RegistrosMovimiento> getRegistrosMovimientos() {
		return registrosMovimientos;
	}

	public RegFinalCuenta getRegFinalCuenta() {
		return regFinalCuenta;
	}
}
