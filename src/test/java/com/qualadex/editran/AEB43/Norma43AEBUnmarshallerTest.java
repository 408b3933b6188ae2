/*
 * Checks the Norma 43 reader end to end. Each test takes the sample file lines, swaps or inserts
 * records, reads them in Permisiva or Estricta mode, and asserts the report, the error code left
 * on the unmarshaller, or an UnmarshallException. The cases cover record order, digits and dates,
 * short lines, totals that don't match, several 88 blocks and unknown information modes. One test
 * also checks that repeated reads of a file leave no descriptors open.
 */
package com.qualadex.editran.AEB43;

import static com.qualadex.editran.Datos.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.beans.RegistrosMovimiento;
import com.qualadex.editran.utilidades.Codes;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Norma43AEBUnmarshallerTest {

	@TempDir
	Path dir;

	/**
	 * Returns a copy of base with one record replaced, so the shared sample list is never changed.
	 * indice is 0-based: in the sample, 0 is the 00, 1 the first 11, 2 the first 22, 7 the first
	 * 33, 11 the second 33 and 12 the 88.
	 */
	private static List<String> con(List<String> base, int indice, String registro) {
		List<String> l = new ArrayList<>(base);
		l.set(indice, registro);
		return l;
	}

	private static InformeNorma43 lee(List<String> lineas, TipoValidacion tv, Norma43AEBUnmarshaller u) throws Exception {
		return u.unmarshall(lineas(lineas), tv, "UTF-8");
	}

	@Test
	void informeDeUnFicheroConLosValoresDeSusLineas() throws Exception {
		File f = escribe(dir, "extracto.n43", lineas(n43Fichero())).toFile();
		Norma43AEBUnmarshaller u = new Norma43AEBUnmarshaller();
		InformeNorma43 in = u.unmarshall(f, TipoValidacion.Permisiva, "UTF-8");

		assertEquals(Codes.OK, u.getError());
		// The 00 content covers positions 3–80, which is 78 characters: ten data characters
		// followed by 68 blanks kept as read.
		assertEquals("2100261201" + " ".repeat(68), in.getRegCabeceraFichero().getContenido());
		assertEquals("000011", in.getRegFinalFichero().getNumeroRegistros());
		assertEquals(2, in.getRegistrosCuentas().size());

		RegistrosCuenta c1 = in.getRegistrosCuentas().get(0);
		assertEquals("4502000051", c1.getRegCabeceraCuenta().getNumeroCuenta());
		assertEquals("261201", c1.getRegCabeceraCuenta().getFechaInicial());
		assertEquals("EMPRESA EJEMPLO SL        ", c1.getRegCabeceraCuenta().getNombreAbreviado());
		assertEquals(2, c1.getRegistrosMovimientos().size());
		RegistrosMovimiento m1 = c1.getRegistrosMovimientos().get(0);
		assertEquals("00000000002500", m1.getRegPrincipalMovimiento().getImporte());
		assertEquals("1", m1.getRegPrincipalMovimiento().getClaveDebeOHaber());
		assertEquals("RECIBO      ", m1.getRegPrincipalMovimiento().getReferencia1());
		assertEquals(2, m1.getRegCompConceptos().size());
		assertEquals("02", m1.getRegCompConceptos().get(1).getCodigoDato());
		assertEquals("DICIEMBRE", m1.getRegCompConceptos().get(1).getConcepto1().trim());
		assertNull(m1.getRegCompEquivalencia());
		RegistrosMovimiento m2 = c1.getRegistrosMovimientos().get(1);
		// This movement has a 24 but no 23s, so its concept list is null rather than empty.
		assertNull(m2.getRegCompConceptos());
		assertEquals("840", m2.getRegCompEquivalencia().getClaveDivisaOrigen());
		assertEquals("00000000016000", m2.getRegCompEquivalencia().getImporteEquivalente());
		assertEquals("00000000112500", c1.getRegFinalCuenta().getSaldoFinal());
		assertEquals("00001", c1.getRegFinalCuenta().getNumApuntesHaber());

		assertEquals("0012345678", in.getRegistrosCuentas().get(1).getRegCabeceraCuenta().getNumeroCuenta());

		// Each call closes the file it opened
		UnixOperatingSystemMXBean so = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Counts the open descriptors before 20 more reads of the same file. Leaking one
		// descriptor per read would add 20, which is above the tolerance of 10. The cast needs a
		// Unix JVM.
		long abiertos = so.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++)
			u.unmarshall(f, TipoValidacion.Permisiva, "UTF-8");
		assertTrue(so.getOpenFileDescriptorCount() - abiertos < 10);
	}

	@Test
	void cuentaSinMovimientosTrasOtraNoLlevaMovimientoVacio() throws Exception {
		List<String> l = new ArrayList<>(n43Cuenta1(15000));
		l.add(n43Cabecera("0049", "1500", "0012345678", '2', 5000, '3'));
		l.add(n43Final("0049", "1500", "0012345678", 0, 0, 0, 0, '2', 5000));
		InformeNorma43 in = lee(l, TipoValidacion.Permisiva, new Norma43AEBUnmarshaller());
		assertEquals(0, in.getRegistrosCuentas().get(1).getRegistrosMovimientos().size());
	}

	@Test
	void unaInstanciaReutilizadaDaElEstadoDeLaUltimaLectura() throws Exception {
		Norma43AEBUnmarshaller u = new Norma43AEBUnmarshaller();
		// Index 7, the first account's 33, is swapped for a 33 whose totals don't match, which
		// gives WARN. The next read of the unchanged file must give OK, so a warning from an
		// earlier read on the same instance must not carry over.
		lee(con(n43Fichero(), 7, n43Cuenta1(15001).get(6)), TipoValidacion.Permisiva, u);
		assertEquals(Codes.WARN, u.getError());
		lee(n43Fichero(), TipoValidacion.Permisiva, u);
		assertEquals(Codes.OK, u.getError());
	}

	@Test
	void registroCortoPasaConAvisoSiEsPermisivaYFallaSiEsEstricta() throws Exception {
		List<String> l = new ArrayList<>(n43Fichero());
		// Stripping trailing blanks shortens lines whose last field ends before position 80.
		// Permisiva pads them back and warns, while Estricta throws and leaves ERROR_FICHERO.
		l.replaceAll(String::stripTrailing);

		Norma43AEBUnmarshaller permisiva = new Norma43AEBUnmarshaller();
		assertEquals(2, lee(l, TipoValidacion.Permisiva, permisiva).getRegistrosCuentas().size());
		assertEquals(Codes.WARN, permisiva.getError());

		Norma43AEBUnmarshaller estricta = new Norma43AEBUnmarshaller();
		assertThrows(UnmarshallException.class, () -> lee(l, TipoValidacion.Estricta, estricta));
		assertEquals(Codes.ERROR_FICHERO, estricta.getError());
	}

	@Test
	void ordenDeRegistros() {
		List<String> base = n43Fichero();
		// A 22 after a 33, a 24 after a 24, an 88 after a 22, then a sixth 23
		List<List<String>> malos = Arrays.asList(con(base, 8, base.get(9)), con(base, 5, base.get(6)),
				con(base, 3, n43Fin(1)));
		for (List<String> l : malos)
			assertThrows(UnmarshallException.class, () -> lee(l, TipoValidacion.Permisiva, new Norma43AEBUnmarshaller()));

		List<String> seis = new ArrayList<>(base);
		// The first movement already has two 23s at indexes 3 and 4. Inserting four more gives
		// six, one over MAXIMO_POR_MOVIMIENTO, and removing one leaves five, the most allowed.
		for (int i = 0; i < 4; i++)
			seis.add(4, n43Concepto("03", "MAS"));
		assertThrows(UnmarshallException.class, () -> lee(seis, TipoValidacion.Permisiva, new Norma43AEBUnmarshaller()));
		seis.remove(4);
		assertDoesNotThrow(() -> lee(seis, TipoValidacion.Permisiva, new Norma43AEBUnmarshaller()));
	}

	@Test
	void camposNumericosYFechas() {
		List<String> base = n43Fichero();
		// Substring offsets are 0-based. Offset 30 is position 31, inside importe (29–42), offsets
		// 10–16 are fecha de operación (11–16), and offsets 16–22 are fecha valor (17–22).
		String mov = base.get(2);
		// importe with a letter, fecha de operación 31 February, fecha valor month 13
		for (String malo : Arrays.asList(mov.substring(0, 30) + "X" + mov.substring(31),
				mov.substring(0, 10) + "260231" + mov.substring(16), mov.substring(0, 16) + "261305" + mov.substring(22)))
			assertThrows(UnmarshallException.class, () -> lee(con(base, 2, malo), TipoValidacion.Permisiva, new Norma43AEBUnmarshaller()));
	}

	@Test
	void registro00u11ErroneoSeDescarta() throws Exception {
		// A 00 inside an account may not follow its 11: it is dropped and the 88 does not count it
		List<String> l = new ArrayList<>(n43Fichero());
		l.add(2, registro(80, 0, "00"));
		Norma43AEBUnmarshaller u = new Norma43AEBUnmarshaller();
		assertEquals(2, lee(l, TipoValidacion.Permisiva, u).getRegistrosCuentas().size());
		assertEquals(Codes.OK, u.getError());
	}

	@Test
	void totalesQueNoCuadranDanAviso() throws Exception {
		// 88 count, total haber (and so the final balance), a closing balance alone
		String finalMalo = n43Final("0049", "1500", "0012345678", 1, 1000, 1, 7000, '2', 1001);
		// Each case changes one total and leaves the structure alone. The reader must still return
		// both accounts and report WARN rather than failing.
		List<List<String>> casos = Arrays.asList(con(n43Fichero(), 12, n43Fin(10)),
				con(n43Fichero(), 7, n43Cuenta1(15001).get(6)), con(n43Fichero(), 11, finalMalo));
		for (List<String> l : casos) {
			Norma43AEBUnmarshaller u = new Norma43AEBUnmarshaller();
			assertEquals(2, lee(l, TipoValidacion.Permisiva, u).getRegistrosCuentas().size());
			assertEquals(Codes.WARN, u.getError());
		}
	}

	@Test
	void variosBloquesCerradosPor88() throws Exception {
		List<String> l = new ArrayList<>(n43Cuenta1(15000));
		// A new 11 may follow an 88, so this file holds two blocks. The counts 7 and 4 match the
		// records of each account (indexes 1–7 and 8–11 of the sample) and add up to the sample's
		// single count of 11.
		l.add(n43Fin(7));
		l.addAll(n43Cuenta2());
		l.add(n43Fin(4));

		Norma43AEBUnmarshaller permisiva = new Norma43AEBUnmarshaller();
		assertEquals(2, lee(l, TipoValidacion.Permisiva, permisiva).getRegistrosCuentas().size());
		assertEquals(Codes.OK, permisiva.getError());
		// Strict reading counts the records of the whole file
		Norma43AEBUnmarshaller estricta = new Norma43AEBUnmarshaller();
		lee(l, TipoValidacion.Estricta, estricta);
		assertEquals(Codes.WARN, estricta.getError());
	}

	@Test
	void modalidadDesconocida() throws Exception {
		// A mode digit of 7 passes the header's numeric check, so the 11 is accepted. The fault is
		// found on the account's 22s, which Permisiva keeps with WARN and Estricta rejects.
		List<String> l = con(n43Fichero(), 1, n43Cabecera("2100", "0418", "4502000051", '2', 100000, '7'));
		Norma43AEBUnmarshaller permisiva = new Norma43AEBUnmarshaller();
		assertEquals(2, lee(l, TipoValidacion.Permisiva, permisiva).getRegistrosCuentas().size());
		assertEquals(Codes.WARN, permisiva.getError());
		assertThrows(UnmarshallException.class, () -> lee(l, TipoValidacion.Estricta, new Norma43AEBUnmarshaller()));
	}
}
