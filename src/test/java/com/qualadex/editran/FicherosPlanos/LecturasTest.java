/*
 * Checks that three readers, LecturaConfirming34_1, LecturaConfirmingUnico and LecturaAEB63, each
 * report Codes.ERROR_ABRIR_ENTRADA through getError when their read method is given a path that
 * does not exist.
 */
package com.qualadex.editran.FicherosPlanos;

import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Parametros;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LecturasTest {

	@TempDir
	Path dir;

	@Test
	void ficheroQueNoSePuedeAbrir() {
		// The path sits in the fresh temporary directory and nothing is ever written there, so
		// opening it fails for every reader.
		String no = dir.resolve("no.txt").toString();
		LecturaConfirming34_1 c341 = new LecturaConfirming34_1();
		c341.LeeDatosConfirming34_1(no, Parametros.Lenguaje.ASCII, "UTF-8");
		assertEquals(Codes.ERROR_ABRIR_ENTRADA, c341.getError());
		LecturaConfirmingUnico cu = new LecturaConfirmingUnico();
		cu.LeeDatosConfirmingUnico(no, Parametros.Lenguaje.ASCII, "UTF-8");
		assertEquals(Codes.ERROR_ABRIR_ENTRADA, cu.getError());
		LecturaAEB63 aeb63 = new LecturaAEB63();
		aeb63.LeeDatosAEB63(no, Parametros.Lenguaje.ASCII, "UTF-8");
		assertEquals(Codes.ERROR_ABRIR_ENTRADA, aeb63.getError());
	}
}
