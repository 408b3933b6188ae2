package com.qualadex.editran.AEB43;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * One field of a record: its 1-based position, its length and its type.
 */
public class Campo {

	enum Tipo {
		/** Digits only */
		NUMERICO,
		/** Any text */
		ALFANUMERICO,
		/** A real date as AAMMDD */
		FECHA
	}

	private static final DateTimeFormatter dtfFecha = DateTimeFormatter.ofPattern("uuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	private final int posicion;
	private final int longitud;
	private final Tipo tipo;
	private String valor;

	Campo(int posicion, int longitud, Tipo tipo) {
		this.posicion = posicion;
		this.longitud = longitud;
		this.tipo = tipo;
	}

	/**
	 * Takes the field's value from an 80-character line.
	 */
	void informar(String linea) {
		valor = linea.substring(posicion - 1, posicion - 1 + longitud);
	}

	boolean esValido() {
		if (tipo == Tipo.ALFANUMERICO)
			return true;
		if (!valor.chars().allMatch(c -> c >= '0' && c <= '9'))
			return false;
		if (tipo == Tipo.FECHA) {
			try {
				LocalDate.parse(valor, dtfFecha);
			} catch (DateTimeParseException e) {
				return false;
			}
		}
		return true;
	}

	public String getValor() {
		return valor;
	}
}
