/*
 * Tests schema detection in Esquemas and document splitting in Separador on files written to a
 * JUnit temporary directory with the Datos helpers escribe, transferencia and adeudo.
 */
package com.qualadex.editran.FicherosXML;

import static com.qualadex.editran.Datos.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FicherosXMLTest {

	@TempDir
	Path dir;

	@Test
	void esquemaDeOtraVersionSeProbaUnaSolaVezConCadaTipo() throws Exception {
		String f = escribe(dir, "trf05.xml", transferencia("pain.001.001.05", "350.50", IBAN_B)).toString();
		Esquemas esq = new Esquemas();
		// A pain.001.001.05 transfer yields null, with Codes.WARN left as the error code.
		assertNull(esq.ValidaEsquema(f, Parametros.Lenguaje.ASCII, "UTF-8", Codes.TiposXML.TRF));
		assertEquals(Codes.WARN, esq.getError());

		// A debit checked first as a transfer passes with the other type
		String ade = escribe(dir, "ade.xml", adeudo("pain.008.001.02", "CstmrDrctDbtInitn")).toString();
		assertEquals(Normas.ADEUDOS, new Esquemas().ValidaEsquema(ade, Parametros.Lenguaje.ASCII, "UTF-8", Codes.TiposXML.TRF));
		String varios = escribe(dir, "varios.xml", adeudo("pain.008.001.02", "CstmrDrctDbtInitn") + adeudo("pain.008.001.08", "CstmrDrctDbtInitn")).toString();
		// Two debit documents in one file give Normas.MAS_DE_UN_LOGICO_XML instead of a single
		// norm.
		assertEquals(Normas.MAS_DE_UN_LOGICO_XML, new Esquemas().ValidaEsquema(varios, Parametros.Lenguaje.ASCII, "UTF-8", Codes.TiposXML.ADE));
	}

	@Test
	void cadaDocumentoEnSuPropioFichero() throws Exception {
		String primero = transferencia("pain.001.001.03", "350.50", IBAN_B);
		String segundo = adeudo("pain.008.001.02", "CstmrDrctDbtInitn");
		String f = escribe(dir, "varios.xml", primero + segundo).toString();
		Set<String> rutas = new HashSet<>();
		// Fifty rounds split the same two-document file, and each round deletes its parts, yet no
		// later round may reuse an earlier path.
		for (int i = 0; i < 50; i++) {
			List<String> partes = new Separador(f, Parametros.Lenguaje.ASCII, "UTF-8").separador(true);
			assertEquals(2, partes.size());
			assertEquals(primero.trim(), Files.readString(Path.of(partes.get(0))).trim());
			assertEquals(segundo.trim(), Files.readString(Path.of(partes.get(1))).trim());
			rutas.addAll(partes);
			for (String parte : partes)
				Files.delete(Path.of(parte));
		}
		// 50 rounds times 2 parts gives 100, so every part path across all rounds was distinct.
		assertEquals(100, rutas.size());
	}
}
