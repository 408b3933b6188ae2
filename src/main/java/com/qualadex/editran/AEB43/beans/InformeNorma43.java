package com.qualadex.editran.AEB43.beans;

import java.util.List;

/**
 * The report of a Norma 43 file: its 00 (null when the file has none), its accounts (null when it
 * has none) and its last 88.
 */
public class InformeNorma43 {

	private RegCabeceraFichero regCabeceraFichero;
	private List<RegistrosCuenta> registrosCuentas;
	private RegFinalFichero regFinalFichero;

	public RegCabeceraFichero getRegCabeceraFichero() {
		return regCabeceraFichero;
	}

	public void setRegCabeceraFichero(RegCabeceraFichero regCabeceraFichero) {
		this.regCabeceraFichero = regCabeceraFichero;
	}

	public List<RegistrosCuenta> getRegistrosCuentas() {
		return registrosCuentas;
	}

	public void setRegistrosCuentas(List<RegistrosCuenta> registrosCuentas) {
		this.registrosCuentas = registrosCuentas;
	}

	public RegFinalFichero getRegFinalFichero() {
		return regFinalFichero;
	}

	public void setRegFinalFichero(RegFinalFichero regFinalFichero) {
		this.regFinalFichero = regFinalFichero;
	}
}
