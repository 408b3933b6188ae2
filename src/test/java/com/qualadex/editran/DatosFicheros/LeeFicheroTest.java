/*
 * Exercises LeeFichero end to end. Each test writes contents built by Datos into a temporary
 * directory, opens the file through the reader, and checks the overall error code. It also checks
 * the DatosLeidos entries, one per logical file or XML document. The cases cover each norm the
 * reader recognises, mismatched totals and IBAN validations reported as warnings, structural
 * faults that fail the whole file, and input errors raised before any norm is found. Amounts come
 * back as BigDecimal with two decimals, so a written 25050 reads as 250.50.
 */
package com.qualadex.editran.DatosFicheros;

import static com.qualadex.editran.Datos.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.Normas;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeeFicheroTest {

	/**
	 * JUnit creates a fresh directory for each test method and deletes it afterwards, so file
	 * names can repeat across tests.
	 */
	@TempDir
	Path dir;

	private LeeFichero lee(String nombre, String contenido) throws Exception {
		// Files written through this helper are UTF-8 and opened with 'A' and "UTF-8". Tests that
		// need another mode or encoding build the LeeFichero themselves.
		return new LeeFichero(escribe(dir, nombre, contenido).toString(), 'A', "UTF-8");
	}

	private static DatosLeidos unico(LeeFichero lf) {
		// Fails the test unless exactly one entry was produced.
		assertEquals(1, lf.getDatosLeidos().length);
		return lf.getDatosLeidos()[0];
	}

	@Test
	void norma43() throws Exception {
		LeeFichero lf = lee("extracto.n43", lineas(n43Fichero()));
		assertEquals(Codes.OK, lf.getError());
		DatosLeidos dl = unico(lf);
		assertEquals(Normas.AEB43, dl.getNorma());
		// Each account becomes one payment within a single DatosLeidos, its account formed from
		// the 4 + 4 + 10 digits. The first account's movement count of 2 leaves out its 23 and 24
		// records.
		assertEquals(2, dl.getNPagos());
		assertEquals("210004184502000051", dl.getPagos()[0].getCuenta());
		assertEquals(2, dl.getPagos()[0].getNMovimientos());
		assertEquals("004915000012345678", dl.getPagos()[1].getCuenta());

		List<String> malTotal = new ArrayList<>(n43Fichero());
		// Index 7 is the first account's closing record. Replacing it with one that declares a
		// credit total of 15001, against the single 15000 credit, yields WARN while both accounts
		// are still read.
		malTotal.set(7, n43Cuenta1(15001).get(6));
		lf = lee("aviso.n43", lineas(malTotal));
		assertEquals(Codes.WARN, lf.getError());
		assertEquals(2, unico(lf).getNPagos());

		List<String> malFecha = new ArrayList<>(n43Fichero());
		// Index 2 is the first movement. With date digits 261332 in place of 261205 the whole file
		// fails, and the array keeps a slot whose entry is null.
		malFecha.set(2, n43Movimiento("261332", '1', 2500, "RECIBO"));
		lf = lee("malo.n43", lineas(malFecha));
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
		assertNull(lf.getDatosLeidos()[0]);
	}

	@Test
	void confirming34_1ConTresFicherosLogicos() throws Exception {
		// Three logical files follow each other in one physical file, each with a header,
		// operations and totals. The third declares 9999 against a single operation of 7000.
		String contenido = lineas(Arrays.asList(c341Cabecera("B12345678000", "21000418450200051332"),
				c341Operacion("B12345678000", 10000, false), c341Operacion("B12345678000", 25050, false), c341Totales("B12345678000", 35050, 2),
				c341Cabecera("B87654321001", "21000813610123456789"),
				c341Operacion("B87654321001", 5000, false), c341Operacion("B87654321001", 1000, true), c341Totales("B87654321001", 4000, 2),
				c341Cabecera("B11223344002", "00491500051234567892"),
				c341Operacion("B11223344002", 7000, false), c341Totales("B11223344002", 9999, 1)));
		LeeFichero lf = lee("confirming.txt", contenido);
		assertEquals(Codes.OK, lf.getError());
		DatosLeidos[] dls = lf.getDatosLeidos();
		assertEquals(3, dls.length);
		assertEquals(Normas.CONFIRMING_34_1, dls[0].getNorma());
		// The NIF is the first nine characters of the 12-character ID.
		assertEquals("B12345678", dls[0].getPagos()[0].getNifFiguraPago());
		// 10000 and 25050 read as 100.00 and 250.50, giving a sum of 350.50 and a largest amount
		// of 250.50.
		assertEquals(new BigDecimal("350.50"), dls[0].getImporteTotal());
		assertEquals(new BigDecimal("250.50"), dls[0].getImporteMayor());
		// The CR amount is subtracted
		assertEquals(new BigDecimal("40.00"), dls[1].getImporteTotal());
		// 50.00 minus the CR 10.00 gives 40.00, matching the declared 4000. The third file's
		// mismatch marks only its own entry as WARN, and the overall error stays OK.
		assertEquals(Codes.OK, dls[1].getError());
		assertEquals(Codes.WARN, dls[2].getError());
	}

	@Test
	void confirmingUnicoConIbanInvalido() throws Exception {
		// 12345 + 20000 = 32345 matches the declared total and reads as 323.45.
		List<String> l = new ArrayList<>(cuFichero("B12345678000", IBAN_A, new long[] { 12345, 20000 }, 32345));
		// This second logical file declares 5000 against amounts of 5000 + 100.
		l.addAll(cuFichero("B87654321001", IBAN_MALO, new long[] { 5000, 100 }, 5000));
		l.addAll(cuFichero("B11223344002", IBAN_B, new long[] { 700 }, 700));
		LeeFichero lf = lee("unico.txt", lineas(l));
		// The overall error is WARN, while the first entry on its own is OK.
		assertEquals(Codes.WARN, lf.getError());
		DatosLeidos[] dls = lf.getDatosLeidos();
		assertEquals(3, dls.length);
		assertEquals(Normas.CONFIRMING_UNICO, dls[0].getNorma());
		assertEquals(IBAN_A, dls[0].getPagos()[0].getCuenta());
		assertEquals(new BigDecimal("323.45"), dls[0].getImporteTotal());
		assertEquals(Codes.OK, dls[0].getError());
		// The total that does not add up is a validation of the logical file
		assertEquals(Codes.WARN, dls[1].getError());
		FileValidationsTO v = dls[1].getLstValidationsTO().get(0);
		assertEquals("totalAmount", v.getKey());
		// Both values come back as two-decimal strings: 50.00 declared and 51.00 computed.
		assertEquals("50.00", v.getTotal());
		assertEquals("51.00", v.getCalculated());
	}

	@Test
	void ficheroLogicoSinTotalesSeguidoDeOtraCabecera() throws Exception {
		// Each case breaks off a logical file before its totals and starts another header. The
		// cases are a Confirming 34-1 header with an operation, a Confirming Único header with 3
		// and 6 records but no 7, and an AEB63 header with a detail. Each time, the logical file
		// that follows is complete.
		List<List<String>> casos = Arrays.asList(
				Arrays.asList(c341Cabecera("B12345678000", "21000418450200051332"), c341Operacion("B12345678000", 10000, false),
						c341Cabecera("B87654321001", "21000813610123456789"), c341Operacion("B87654321001", 5000, false), c341Totales("B87654321001", 5000, 1)),
				new ArrayList<>(cuFichero("B12345678000", IBAN_A, new long[] { 100 }, 100).subList(0, 3)),
				Arrays.asList(aeb63Cabecera('3'), aeb63Detalle("12345678Z", "DEUDA0000001", 10000, IBAN_A),
						aeb63Cabecera('3'), aeb63Detalle("11111111H", "DEUDA0000003", 3000, IBAN_B), aeb63Totales(3, 3000)));
		// The sublist was copied into an ArrayList so that this addAll can grow it; the other
		// cases are fixed-size lists from Arrays.asList.
		casos.get(1).addAll(cuFichero("B87654321001", IBAN_B, new long[] { 200 }, 200));
		for (List<String> l : casos)
			assertEquals(Codes.ERROR_FICHERO, lee("incompleto.txt", lineas(l)).getError());
	}

	@Test
	void confirming34_1ConImporteNoNumerico() throws Exception {
		String operacion = c341Operacion("B12345678000", 10000, false);
		// Offsets 35 and 36 lie inside the 12-digit amount at 31 to 42, so two letters there make
		// the amount non-numeric, which fails the whole file.
		LeeFichero lf = lee("confirming.txt", lineas(Arrays.asList(c341Cabecera("B12345678000", "21000418450200051332"),
				operacion.substring(0, 35) + "AB" + operacion.substring(37), c341Totales("B12345678000", 10000, 1))));
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
	}

	@Test
	void aeb63Fase3() throws Exception {
		// The first logical file has five records: details of 100.00, 50.50 and 20.00 that match
		// the declared 17050, with the first and third sharing NIF and debt. The second logical
		// file has one detail of 30.00.
		String contenido = lineas(Arrays.asList(aeb63Cabecera('3'),
				aeb63Detalle("12345678Z", "DEUDA0000001", 10000, IBAN_A), aeb63Detalle("87654321X", "DEUDA0000002", 5050, IBAN_MALO),
				aeb63Detalle("12345678Z", "DEUDA0000001", 2000, IBAN_A), aeb63Totales(5, 17050),
				aeb63Cabecera('3'), aeb63Detalle("11111111H", "DEUDA0000003", 3000, IBAN_B), aeb63Totales(3, 3000)));
		LeeFichero lf = lee("embargos.txt", contenido);
		assertEquals(Codes.OK, lf.getError());
		DatosLeidos[] dls = lf.getDatosLeidos();
		assertEquals(2, dls.length);
		assertEquals(Normas.AEB63, dls[0].getNorma());
		assertEquals(new BigDecimal("170.50"), dls[0].getImporteTotal());
		assertEquals(3, dls[0].getPagos()[0].getNMovimientos());
		// Two validations, IBAN and then global, make this entry WARN even though its total
		// matches. The literal error carries the NIF and the debt joined by a hyphen.
		assertEquals(Codes.WARN, dls[0].getError());
		assertEquals(Arrays.asList("IBAN", "global"), dls[0].getLstValidationsTO().stream().map(FileValidationsTO::getKey).toList());
		assertTrue(dls[0].getLiteralError().contains("12345678Z-DEUDA0000001"));
		// Each logical file counts its own details and its own largest amount
		assertEquals(1, dls[1].getPagos()[0].getNMovimientos());
		// 30.00 here, against the 100.00 largest amount of the first file.
		assertEquals(new BigDecimal("30.00"), dls[1].getImporteMayor());
	}

	@Test
	void aeb63Fase5YFasesNoTratadas() throws Exception {
		// A phase 5 file of four records declaring 13001 against details of 8000 + 5000.
		String fase5 = lineas(Arrays.asList(aeb63Cabecera('5'), aeb63Detalle("12345678Z", "D1", 8000, IBAN_A),
				aeb63Detalle("87654321X", "D2", 5000, IBAN_B), aeb63Totales(4, 13001)));
		DatosLeidos dl = unico(lee("fase5.txt", fase5));
		assertEquals(Normas.AEB63, dl.getNorma());
		// The reported total is the 130.00 computed from the details, not the declared 130.01, and
		// the mismatch leaves the entry WARN.
		assertEquals(new BigDecimal("130.00"), dl.getImporteTotal());
		assertEquals(new BigDecimal("80.00"), dl.getImporteMayor());
		assertEquals(Codes.WARN, dl.getError());

		for (char fase : "12469".toCharArray()) {
			// The pattern is anchored at the start of the content, so only offset 23 of the header
			// changes. Each of the phases 1, 2, 4, 6 and 9 is rejected as a norm not handled.
			LeeFichero lf = lee("fase" + fase + ".txt", fase5.replaceFirst("^(.{23})5", "$1" + fase));
			assertEquals(Codes.ERROR_NORMA_NO_TRATADA, lf.getError(), "fase " + fase);
		}
	}

	@Test
	void transferencias() throws Exception {
		DatosLeidos dl = unico(lee("trf.xml", transferencia("pain.001.001.03", "350.50", IBAN_B)));
		assertEquals(Normas.TRANSFERENCIAS, dl.getNorma());
		assertEquals(Codes.OK, dl.getError());
		assertEquals("pain.001.001.03", dl.getXsd());
		// The presenter NIF is the first nine characters of the InitgPty ID, and the two PmtInf
		// blocks become two payments.
		assertEquals("B12345678", dl.getNifPresentador());
		assertEquals("EUR", dl.getMoneda());
		assertEquals(2, dl.getNPagos());
		assertEquals(IBAN_A, dl.getPagos()[0].getCuenta());
		assertEquals("SUPP", dl.getPagos()[0].getTipoTransferencia());
		assertEquals(2, dl.getPagos()[0].getNMovimientos());
		assertEquals(new BigDecimal("350.50"), dl.getImporteTotal());
		assertEquals(new BigDecimal("200.00"), dl.getImporteMayor());

		// The same document under pain.001.001.09, with CtrlSum 999 and IBAN_MALO in the second
		// block. The validations come back in the order IBAN, then CtrlSum.
		dl = unico(lee("trf09.xml", transferencia("pain.001.001.09", "999", IBAN_MALO)));
		assertEquals(Normas.TRANSFERENCIAS, dl.getNorma());
		assertEquals(Codes.WARN, dl.getError());
		assertEquals(Arrays.asList("IBAN", "CtrlSum"), dl.getLstValidationsTO().stream().map(FileValidationsTO::getKey).toList());

		dl = unico(lee("estado.xml", informeEstado("pain.001.001.03")));
		assertEquals(Normas.TRANSFERENCIAS, dl.getNorma());
		// A pain.002 report of a pain.001 message counts as transfers, and its total is 10.00 +
		// 5.00.
		assertEquals(new BigDecimal("15.00"), dl.getImporteTotal());
	}

	@Test
	void transferenciaDeOtraVersionSeLeePorSuRaiz() throws Exception {
		// pain.001.001.05 is read through its CstmrCdtTrfInitn root. Although its totals agree,
		// the overall error is WARN.
		LeeFichero lf = lee("trf05.xml", transferencia("pain.001.001.05", "350.50", IBAN_B));
		assertEquals(Codes.WARN, lf.getError());
		DatosLeidos dl = unico(lf);
		assertEquals(Normas.TRANSFERENCIAS, dl.getNorma());
		assertEquals(2, dl.getNPagos());
		assertEquals(new BigDecimal("350.50"), dl.getImporteTotal());
	}

	@Test
	void adeudos() throws Exception {
		// The same debit content is read under two pain.008 versions and under pain.007 with the
		// CstmrPmtRvsl root. Each must report its own namespace version as the XSD.
		String[][] casos = { { "pain.008.001.02", "CstmrDrctDbtInitn" }, { "pain.008.001.08", "CstmrDrctDbtInitn" },
				{ "pain.007.001.02", "CstmrPmtRvsl" } };
		for (String[] caso : casos) {
			LeeFichero lf = lee("ade.xml", adeudo(caso[0], caso[1]));
			assertEquals(Codes.OK, lf.getError(), caso[0]);
			DatosLeidos dl = unico(lf);
			assertEquals(Normas.ADEUDOS, dl.getNorma());
			assertEquals(caso[0], dl.getXsd());
			// The creditor scheme ID of each block becomes the payment's ID. The two blocks hold 2
			// and 1 transactions, totalling 37.25.
			assertEquals("ES12000B87654321", dl.getPagos()[0].getIdFiguraPago());
			assertEquals(IBAN_A, dl.getPagos()[0].getCuenta());
			assertEquals(2, dl.getPagos()[0].getNMovimientos());
			assertEquals("ES45000Q2826000H", dl.getPagos()[1].getIdFiguraPago());
			assertEquals(new BigDecimal("37.25"), dl.getImporteTotal());
		}
		// A pain.002 report of a pain.008 message counts as debits.
		DatosLeidos dl = unico(lee("estado.xml", informeEstado("pain.008.001.02")));
		assertEquals(Normas.ADEUDOS, dl.getNorma());
	}

	@Test
	void variosDocumentosXmlEnUnFichero() throws Exception {
		// Three documents share one file: a newline separates the first two, and the last is
		// appended with no separator.
		LeeFichero lf = lee("varios.xml", transferencia("pain.001.001.03", "350.50", IBAN_B) + "\n"
				+ transferencia("pain.001.001.09", "350.50", IBAN_A) + adeudo("pain.008.001.02", "CstmrDrctDbtInitn"));
		assertEquals(3, lf.getNFicheros());
		DatosLeidos[] dls = lf.getDatosLeidos();
		assertEquals("pain.001.001.03", dls[0].getXsd());
		// The second block of each transfer shows the IBAN it was built with, B and then A, so the
		// entries keep document order.
		assertEquals(IBAN_B, dls[0].getPagos()[1].getCuenta());
		assertEquals("pain.001.001.09", dls[1].getXsd());
		assertEquals(IBAN_A, dls[1].getPagos()[1].getCuenta());
		assertEquals(Normas.ADEUDOS, dls[2].getNorma());
		assertEquals(3, dls[2].getPagos()[0].getNMovimientos() + dls[2].getPagos()[1].getNMovimientos());

		// A document that no reader takes is left out, and the one after it is still read
		lf = lee("varios.xml", transferencia("pain.001.001.03", "350.50", IBAN_B) + declaracion()
				+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.05\"><Otro/></Document>\n" + adeudo("pain.008.001.02", "CstmrDrctDbtInitn"));
		dls = lf.getDatosLeidos();
		// The document that no reader takes keeps its slot as null, so the indexes still follow
		// document order.
		assertNull(dls[1]);
		assertEquals(Normas.ADEUDOS, dls[2].getNorma());
	}

	@Test
	void firmaLeeElFicheroFirmado() throws Exception {
		// Only pago.xml is written, and no file with either suffix exists. With a null encoding,
		// each signed path is still expected to yield the transfer.
		String fichero = escribe(dir, "pago.xml", transferencia("pain.001.001.03", "350.50", IBAN_B)).toString();
		for (String firma : Arrays.asList(".p7b", ".xsig")) {
			LeeFichero lf = new LeeFichero(fichero + firma, 'A', null);
			assertEquals(Normas.TRANSFERENCIAS, unico(lf).getNorma());
		}
	}

	@Test
	void encodings() throws Exception {
		// The replacement has the same 18 characters as the name it replaces, so every record
		// stays 80 characters long while gaining two Ñ.
		String extracto = lineas(n43Fichero()).replace("EMPRESA EJEMPLO SL", "ESPAÑA CAÑADA SL  ");
		// The records are written back to back without CRLF, in the IBM1047 EBCDIC charset, and
		// read with mode 'E'.
		String ebcdic = escribe(dir, "EXTRACTO.DAT", extracto.replace("\r\n", ""), Charset.forName("IBM1047")).toString();
		LeeFichero lf = new LeeFichero(ebcdic, 'E', "IBM1047");
		assertEquals(Codes.OK, lf.getError());
		assertEquals("004915000012345678", unico(lf).getPagos()[1].getCuenta());

		// ISO-8859-1 stores each Ñ as a single byte, where UTF-8 uses two.
		String latin1 = escribe(dir, "latin1.n43", extracto, Charset.forName("ISO-8859-1")).toString();
		assertEquals(Normas.AEB43, unico(new LeeFichero(latin1, 'A', "ISO-8859-1")).getNorma());
	}

	@Test
	void erroresDeEntrada() throws Exception {
		String extracto = escribe(dir, "extracto.n43", lineas(n43Fichero())).toString();
		// Each input error has its own code: an unknown mode letter, an encoding name the JVM does
		// not know, and a path with no file behind it.
		assertEquals(Codes.ERROR_LENGUAJE, new LeeFichero(extracto, 'X', null).getError());
		assertEquals(Codes.ERROR_ENCODING, new LeeFichero(extracto, 'A', "NO-EXISTE").getError());
		assertEquals(Codes.ERROR_ABRIR_ENTRADA, new LeeFichero(dir.resolve("no.txt").toString(), 'A', null).getError());
		// Short text, a 300-character line and XML with an unknown root all match no norm. In that
		// case the array itself is null, not an array holding null.
		for (String contenido : Arrays.asList("hola", "x".repeat(300), "<?xml version=\"1.0\"?><a>" + " ".repeat(900) + "</a>")) {
			LeeFichero lf = lee("otro.txt", contenido);
			assertEquals(Codes.ERROR_NORMA_NO_TRATADA, lf.getError());
			assertNull(lf.getDatosLeidos());
		}
	}
}
