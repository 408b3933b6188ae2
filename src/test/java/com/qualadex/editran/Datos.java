/*
 * Builds the fixed-width and XML contents that the reader tests feed in. registro lays values into
 * a blank record at given offsets, and the builders for each norm compose their records from it.
 * lineas joins the records into a CRLF text, which escribe then writes into a directory. Amounts
 * are passed as whole hundredths and zero-padded, so 2500 stands for 25.00. Several builders take
 * a declared total separately from the amounts they write, so a test can make the two disagree.
 * The SEPA builders concatenate XML strings around the constant IBANs and put the message version
 * into the namespace.
 */
package com.qualadex.editran;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the test files of each norm.
 */
public class Datos {

	/**
	 * Tests compare the accounts they read back against these same constants, which serve both the
	 * record builders and the XML builders.
	 */
	public static final String IBAN_A = "ES9121000418450200051332";
	public static final String IBAN_B = "ES6000491500051234567892";
	public static final String IBAN_MALO = "ES0000491500051234567892";

	/**
	 * Files.write with no options creates the file or truncates an existing one. The path is
	 * returned so callers can pass its toString to the reader.
	 */
	public static Path escribe(Path dir, String nombre, String contenido, Charset charset) throws IOException {
		return Files.write(dir.resolve(nombre), contenido.getBytes(charset));
	}

	public static Path escribe(Path dir, String nombre, String contenido) throws IOException {
		return escribe(dir, nombre, contenido, StandardCharsets.UTF_8);
	}

	/** Lines joined with CRLF, each ended by it. */
	public static String lineas(List<String> lineas) {
		// The trailing CRLF ends the last record like all the others, and an empty list yields a
		// lone CRLF.
		return String.join("\r\n", lineas) + "\r\n";
	}

	/** A record of the given length, blank everywhere but at the 0-based positions given. */
	public static String registro(int longitud, Object... posicionesYValores) {
		char[] r = " ".repeat(longitud).toCharArray();
		// Arguments come in pairs of an Integer offset and a String value, cast as such, so any
		// other type throws ClassCastException. A value running past the end throws from getChars,
		// and where pairs overlap the later one wins. For example, registro(6, 1, "AB", 4, "C")
		// gives " AB C ".
		for (int i = 0; i < posicionesYValores.length; i += 2) {
			String valor = (String) posicionesYValores[i + 1];
			valor.getChars(0, valor.length(), r, (Integer) posicionesYValores[i]);
		}
		return new String(r);
	}

	// ---- Norma 43 ----

	public static String n43Cabecera(String entidad, String oficina, String cuenta, char debeHaber, long saldo, char modalidad) {
		// The fields are packed end to end: 2 + 4 + 4 + 10 + 12 + 1 + 14 + 3 + 1 characters fill
		// offsets 0 to 50, so the name at 51 follows directly. A saldo of 100000 becomes
		// 00000000100000.
		return registro(80, 0, "11" + entidad + oficina + cuenta + "261201261231" + debeHaber + String.format("%014d", saldo) + "978" + modalidad, 51, "EMPRESA EJEMPLO SL");
	}

	public static String n43Movimiento(String fecha, char debeHaber, long importe, String referencia) {
		// Offsets 2 to 5 stay blank. From offset 6 the fixed fields take 46 characters, so the
		// reference starts at 52 and may have at most 28 characters.
		return registro(80, 0, "22", 6, "0418" + fecha + fecha + "02001" + debeHaber + String.format("%014d%010d", importe, 1) + referencia);
	}

	public static String n43Concepto(String codigo, String concepto) {
		return registro(80, 0, "23" + codigo + concepto);
	}

	public static String n43Equivalencia(String divisa, long importe) {
		return registro(80, 0, "2401" + divisa + String.format("%014d", importe));
	}

	public static String n43Final(String entidad, String oficina, String cuenta, int nDebe, long debe, int nHaber, long haber, char codigoSaldo, long saldo) {
		// After the 18 account digits come two pairs of a 5-digit count and a 14-digit total, for
		// debits and then credits. The balance code follows at 58, then the 14-digit balance, and
		// the record ends at offset 75.
		return registro(80, 0, "33" + entidad + oficina + cuenta + String.format("%05d%014d%05d%014d", nDebe, debe, nHaber, haber) + codigoSaldo + String.format("%014d", saldo) + "978");
	}

	public static String n43Fin(int registros) {
		// The count is six digits after 20 fixed characters; n43Fichero passes 11 here.
		return registro(80, 0, "88" + "9".repeat(18) + String.format("%06d", registros));
	}

	/** Account 2100 0418 4502000051: opening 1000.00 credit, a debit of 25.00 with two 23s, a credit of 150.00 with a 24; closing 1125.00. */
	public static List<String> n43Cuenta1(long totalHaber) {
		// totalHaber only feeds the credit total of the closing record, which is index 6 of this
		// list. Passing 15000 matches the single 150.00 credit, and any other value makes the
		// closing record disagree with the movements.
		return Arrays.asList(n43Cabecera("2100", "0418", "4502000051", '2', 100000, '3'),
				n43Movimiento("261205", '1', 2500, "RECIBO"), n43Concepto("01", "RECIBO LUZ"), n43Concepto("02", "DICIEMBRE"),
				n43Movimiento("261210", '2', 15000, "NOMINA"), n43Equivalencia("840", 16000),
				n43Final("2100", "0418", "4502000051", 1, 2500, 1, totalHaber, '2', 112500));
	}

	/** Account 0049 1500 0012345678: opening 50.00 debit, a credit of 70.00 and a debit of 10.00; closing 10.00 credit. */
	public static List<String> n43Cuenta2() {
		return Arrays.asList(n43Cabecera("0049", "1500", "0012345678", '1', 5000, '3'),
				n43Movimiento("261215", '2', 7000, "TRANSF"), n43Movimiento("261216", '1', 1000, "COMISION"),
				n43Final("0049", "1500", "0012345678", 1, 1000, 1, 7000, '2', 1000));
	}

	/** A 00, both accounts and their 88. */
	public static List<String> n43Fichero() {
		List<String> l = new ArrayList<>();
		l.add(registro(80, 0, "002100261201"));
		l.addAll(n43Cuenta1(15000));
		l.addAll(n43Cuenta2());
		// l.size() is 12 here: the 00, seven records of the first account and four of the second.
		// The end record therefore counts every record except the leading 00. Tests index into
		// this list, where 2 is the first movement and 7 is the first account's closing record.
		l.add(n43Fin(l.size() - 1));
		return l;
	}

	// ---- Confirming 34-1 ----

	public static String c341Cabecera(String id, String cuenta) {
		// A 12-character ID after the 4-character prefix fills offsets 0 to 15, and a 20-digit
		// account placed at 43 ends at 62 of the 72.
		return registro(72, 0, "0362" + id, 28, "001", 43, cuenta);
	}

	public static String c341Operacion(String id, long importe, boolean cr) {
		// The amount occupies offsets 31 to 42 as 12 digits, so 25050 becomes 000000025050. The CR
		// mark at 70 and 71 is the only difference between a normal operation and a CR one.
		return registro(72, 0, "0656" + id, 28, "010" + String.format("%012d", importe), 70, cr ? "CR" : "  ");
	}

	public static String c341Totales(String id, long importe, int operaciones) {
		// The total and count are written as given, not computed, so a test can declare 9999
		// against a single operation of 7000.
		return registro(72, 0, "0962" + id, 31, String.format("%012d%08d", importe, operaciones));
	}

	// ---- Confirming Único ----

	public static List<String> cuFichero(String id, String cuenta, long[] importes, long total) {
		List<String> l = new ArrayList<>();
		l.add(registro(250, 0, "1CONFIRMING", 51, id, 102, cuenta, 170, "FU"));
		// Each amount adds two records: a fixed 3 record, and a 6 record carrying the amount as 16
		// digits at offset 21.
		for (long importe : importes) {
			l.add(registro(250, 0, "3A11111111"));
			l.add(registro(250, 0, "6", 21, String.format("%016d", importe)));
		}
		// The closing record holds the number of amounts and the caller's total. So {5000, 100}
		// with a total of 5000 declares 50.00, while the amounts add up to 51.00.
		l.add(registro(250, 0, "7" + String.format("%012d%015d", importes.length, total)));
		return l;
	}

	// ---- AEB63 ----

	public static String aeb63Cabecera(char fase) {
		// The phase character sits at offset 23, and tests rewrite just that character to try
		// other phases.
		return registro(650, 0, "4ORGANISMO", 23, String.valueOf(fase), 56, "Q2826000H", 111, "63033");
	}

	/** A detail with one IBAN, whose retained and lifted amounts (phase 5) equal the amount. */
	public static String aeb63Detalle(String nif, String deuda, long importe, String iban) {
		// Pairs are gathered in an Object list so that registro receives autoboxed Integer offsets
		// and String values. The 15-digit amount goes at 119 and the IBAN at 174.
		List<Object> c = new ArrayList<>(Arrays.asList(0, "6" + nif, 106, deuda, 119, String.format("%015d", importe), 174, iban));
		for (int i = 0; i < 6; i++)
			c.addAll(Arrays.asList(200 + 41 * i, String.format("%015d", i == 0 ? importe : 0), 511 + 13 * i, String.format("%012d", i == 0 ? importe : 0)));
		// The amount is repeated at 142 and 498. None of these fields overlap, and the last one
		// ends at offset 587.
		c.addAll(Arrays.asList(142, String.format("%015d", importe), 498, String.format("%012d", importe)));
		return registro(650, c.toArray());
	}

	public static String aeb63Totales(int registros, long importe) {
		// The record count at offset 7 and the total at offset 23 are taken as given, so they can
		// disagree with the details.
		return registro(650, 0, "8", 7, String.format("%08d", registros), 23, String.format("%015d", importe));
	}

	// ---- SEPA XML ----

	public static String declaracion() {
		// Every XML builder prepends this declaration, so a concatenation of documents carries one
		// declaration per document.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}

	/** A transfer with two payment blocks: 100.50 + 200.00 from IBAN_A (SUPP) and 50.00 from the given IBAN (SALA). */
	public static String transferencia(String version, String ctrlSum, String iban2) {
		// The header's NbOfTxs is fixed at 3, while CtrlSum comes from the caller. The written
		// amounts 100.50 + 200.00 + 50.00 add up to 350.50, so any other ctrlSum disagrees with
		// them.
		return declaracion() + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:" + version + "\"><CstmrCdtTrfInitn>"
				+ "<GrpHdr><MsgId>M1</MsgId><NbOfTxs>3</NbOfTxs><CtrlSum>" + ctrlSum + "</CtrlSum>"
				+ "<InitgPty><Id><OrgId><Othr><Id>B12345678000</Id></Othr></OrgId></Id></InitgPty></GrpHdr>"
				+ bloqueTransferencia("B12345678000", IBAN_A, "SUPP", "100.50", "200.00")
				+ bloqueTransferencia("B87654321001", iban2, "SALA", "50.00")
				+ "</CstmrCdtTrfInitn></Document>\n";
	}

	private static String bloqueTransferencia(String id, String iban, String tipo, String... importes) {
		// Unlike the group header, the block's NbOfTxs is derived from the number of amounts
		// passed.
		StringBuilder sb = new StringBuilder("<PmtInf><NbOfTxs>" + importes.length + "</NbOfTxs><PmtTpInf><CtgyPurp><Cd>" + tipo + "</Cd></CtgyPurp></PmtTpInf>"
				+ "<Dbtr><Id><OrgId><Othr><Id>" + id + "</Id></Othr></OrgId></Id></Dbtr><DbtrAcct><Id><IBAN>" + iban + "</IBAN></Id></DbtrAcct>");
		for (String importe : importes)
			sb.append("<CdtTrfTxInf><Amt><InstdAmt Ccy=\"EUR\">" + importe + "</InstdAmt></Amt></CdtTrfTxInf>");
		return sb.append("</PmtInf>").toString();
	}

	/** A debit (root CstmrDrctDbtInitn or CstmrPmtRvsl) with two blocks: 10 + 20 for creditor ES12000B87654321 and 7.25 for ES45000Q2826000H. */
	public static String adeudo(String version, String raiz) {
		// The root name is used for both the opening and the closing tag. The fixed CtrlSum of
		// 37.25 matches 10.00 + 20.00 + 7.25.
		return declaracion() + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:" + version + "\"><" + raiz + ">"
				+ "<GrpHdr><NbOfTxs>3</NbOfTxs><CtrlSum>37.25</CtrlSum><InitgPty><Id><OrgId><Othr><Id>ES12000B87654321</Id></Othr></OrgId></Id></InitgPty></GrpHdr>"
				+ bloqueAdeudo("ES12000B87654321", IBAN_A, "10.00", "20.00") + bloqueAdeudo("ES45000Q2826000H", IBAN_B, "7.25")
				+ "</" + raiz + "></Document>\n";
	}

	private static String bloqueAdeudo(String idAcreedor, String iban, String... importes) {
		// Debit blocks carry no NbOfTxs; each amount simply becomes one DrctDbtTxInf.
		StringBuilder sb = new StringBuilder("<PmtInf><CdtrAcct><Id><IBAN>" + iban + "</IBAN></Id></CdtrAcct>"
				+ "<CdtrSchmeId><Id><PrvtId><Othr><Id>" + idAcreedor + "</Id></Othr></PrvtId></Id></CdtrSchmeId>");
		for (String importe : importes)
			sb.append("<DrctDbtTxInf><InstdAmt Ccy=\"EUR\">" + importe + "</InstdAmt></DrctDbtTxInf>");
		return sb.append("</PmtInf>").toString();
	}

	/** A pain.002 status report of a message of the given name, with one block of two amounts. */
	public static String informeEstado(String mensajeOriginal) {
		// Only the first transaction reference carries IBANs, and the two amounts add up to 15.00.
		// The original message name is written as is, so the same report can refer to a transfer
		// or to a debit.
		return declaracion() + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt><GrpHdr><MsgId>S1</MsgId></GrpHdr>"
				+ "<OrgnlGrpInfAndSts><OrgnlMsgNmId>" + mensajeOriginal + "</OrgnlMsgNmId></OrgnlGrpInfAndSts>"
				+ "<OrgnlPmtInfAndSts><TxInfAndSts><OrgnlTxRef><Amt><InstdAmt Ccy=\"EUR\">10.00</InstdAmt></Amt>"
				+ "<DbtrAcct><Id><IBAN>" + IBAN_A + "</IBAN></Id></DbtrAcct><CdtrAcct><Id><IBAN>" + IBAN_A + "</IBAN></Id></CdtrAcct></OrgnlTxRef></TxInfAndSts>"
				+ "<TxInfAndSts><OrgnlTxRef><Amt><InstdAmt Ccy=\"EUR\">5.00</InstdAmt></Amt></OrgnlTxRef></TxInfAndSts></OrgnlPmtInfAndSts>"
				+ "</CstmrPmtStsRpt></Document>\n";
	}
}
