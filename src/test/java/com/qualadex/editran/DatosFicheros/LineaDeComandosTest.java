/*
 * Runs the main method of DatosFicheros.Test with System.out redirected into a buffer. It checks
 * what main prints, the static errCode it leaves, and the f.t file it writes to the working
 * directory when FF is given. The arguments are a file or directory path, a mode letter, and then
 * an encoding or FF.
 */
package com.qualadex.editran.DatosFicheros;

import static com.qualadex.editran.Datos.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.utilidades.Codes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line of DatosFicheros.Test, as the jar starts it.
 */
class LineaDeComandosTest {

	@TempDir
	Path dir;

	private static String ejecuta(String... args) throws Exception {
		// The original stream is restored in finally, so a failing main cannot leave later tests
		// printing into the buffer. UTF-8 is used both to write the output and to decode it.
		PrintStream salida = System.out;
		ByteArrayOutputStream capturada = new ByteArrayOutputStream();
		System.setOut(new PrintStream(capturada, true, StandardCharsets.UTF_8));
		try {
			com.qualadex.editran.DatosFicheros.Test.main(args);
		} finally {
			System.setOut(salida);
		}
		return capturada.toString(StandardCharsets.UTF_8);
	}

	@Test
	void usoYVersion() throws Exception {
		String uso = ejecuta("-h");
		assertTrue(uso.startsWith("EditranData.jar 2.3"));
		assertTrue(uso.contains("java -jar EditranData.jar [Ruta completa del fichero] [A|E] [Encoding] FF"));
		assertEquals("EditranData.jar 2.3 (Acme)\n", ejecuta("-v").replace("\r", ""));
	}

	@Test
	void numeroDeParametrosIncorrecto() throws Exception {
		// Both zero and five arguments print nothing and leave ERROR_NUM_PARAMETROS in errCode.
		assertEquals("", ejecuta());
		assertEquals(Codes.ERROR_NUM_PARAMETROS, com.qualadex.editran.DatosFicheros.Test.errCode);
		assertEquals("", ejecuta("a", "A", "UTF-8", "FF", "x"));
		assertEquals(Codes.ERROR_NUM_PARAMETROS, com.qualadex.editran.DatosFicheros.Test.errCode);
	}

	@Test
	void carpeta() throws Exception {
		escribe(dir, "extracto.n43", lineas(n43Fichero()));
		escribe(dir, "varios.xml", transferencia("pain.001.001.03", "350.50", IBAN_B) + adeudo("pain.008.001.02", "CstmrDrctDbtInitn"));
		Files.createDirectory(dir.resolve("subcarpeta"));
		String salida = ejecuta(dir.toString(), "A");
		// Splitting on runs of 95 dashes and subtracting one counts the separators. There are
		// three here, with one N43 file, one file holding two documents, and the subdirectory
		// present.
		assertEquals(3, salida.split("-{95}").length - 1);
		assertTrue(salida.contains(" Norma=43\n"));
		assertTrue(salida.contains("Fichero : 2\n Norma=19\n"));

		// With FF, f.t holds the report of every file
		ejecuta(dir.toString(), "A", "FF");
		// f.t is read from the process working directory, not from the temporary directory.
		String ft = Files.readString(Path.of("f.t"), StandardCharsets.UTF_8);
		assertTrue(ft.contains(" Norma=43\n") && ft.contains(" Norma=19\n"));
	}

	@Test
	void salidaFF() throws Exception {
		Path extracto = escribe(dir, "extracto.n43", lineas(n43Fichero()));
		String salida = ejecuta(extracto.toString(), "A", "FF");
		// With FF on a single file, standard output only echoes the three arguments, one per line.
		// The report goes to f.t, starting with the OK message.
		assertEquals(extracto + "\nA\nFF\n", salida.replace("\r", ""));
		String ft = Files.readString(Path.of("f.t"), StandardCharsets.UTF_8);
		assertTrue(ft.startsWith(Codes.OK.getMensaje()));
		assertTrue(ft.contains("Cuenta=210004184502000051"));

		// Without FF, and with an encoding as the third argument, the report is printed to
		// standard output instead.
		assertTrue(ejecuta(extracto.toString(), "A", "UTF-8").contains("Cuenta=210004184502000051"));
	}
}
