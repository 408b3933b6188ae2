/*
 * Reads an input file from a path, works out its format from its first characters, and hands it to
 * the reader for that format, keeping the results in an array with one entry per logical file. The
 * constructor does all the work. It strips a signature suffix from the path, resolves the message
 * language, calls PlanoOXML to classify the content, then dispatches to the AEB43, Confirming,
 * AEB63 or XML readers. TRF and ADE XML is schema-checked first, and a file holding several
 * logical documents is split into temporary files that are each read and then deleted. Callers
 * read the outcome through the getters once construction has finished.
 */
package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.AEB43.LecturaAEB43;
import com.qualadex.editran.FicherosPlanos.LecturaAEB63;
import com.qualadex.editran.FicherosPlanos.LecturaConfirming34_1;
import com.qualadex.editran.FicherosPlanos.LecturaConfirmingUnico;
import com.qualadex.editran.FicherosXML.Esquemas;
import com.qualadex.editran.FicherosXML.LecturaADE;
import com.qualadex.editran.FicherosXML.LecturaTRF;
import com.qualadex.editran.FicherosXML.Separador;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LeeFichero {

	// Tipos de ficheros traducidos
	private static final int plano = 1;
	/**
	 * Codes returned by PlanoOXML, where 0 means the content matched no rule or could not be read;
	 * plano has no branch of its own in the constructor, so it ends in the not-treated branch.
	 */
	private static final int xml = 2;
	private static final int xmlTrf = 3;
	private static final int xmlAde = 4;
	private static final int plano43 = 5;
	private static final int planoConfirming34_1 = 6;
	private static final int planoConfirmingUnico = 7;
	private static final int plano63 = 8;

	/**
	 * Shared StAX reader, reassigned by each LeeXML call and closed before that call returns.
	 */
	private XMLStreamReader xmlsr = null;
	private XMLInputFactory xmlif = XMLInputFactory.newInstance();

	// Sin DTD ni entidades externas
	{
		// Runs before the constructor body, so every stream reader that LeeXML creates from this
		// factory already has these features turned off.
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	}

	private Esquemas esq;
	/**
	 * The constructor and the split loop take the read data from whichever of these is non-null,
	 * so both are cleared before each new read.
	 */
	private LecturaTRF lXmlTrf;
	private LecturaADE lXmlAde;
	private LecturaAEB43 lAEB43;

	/**
	 * Stays 1 unless an XML file is split into more than one logical piece.
	 */
	private int nFicheros = 1;

	/**
	 * Set by the AEB43 branch, by schema validation or by LeeXML; the other flat formats leave it
	 * unchanged.
	 */
	private Normas norma = null;

	private String filePath;

	private String fileEncoding; // Codificación del fichero de entrada

	private Parametros.Lenguaje fileLenguaje; // lenguaje de mensajes

	private Codes error;
	/**
	 * One entry per logical file read; set to null when identification fails or the type is not
	 * handled.
	 */
	private DatosLeidos[] dl = null;

	private static final Log LOG = LogFactory.getLog(LeeFichero.class);

	/**
	 * Constructor para asignar la ruta del fichero a leer y leer sus datos.
	 * 
	 * @param strFichero nombre del fichero a leer. Ruta y nombre.
	 * @param chLenguaje código de lenguaje de los mensajes.
	 * @param strCharset codificación del fichero; UTF8 si es nula.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public LeeFichero(String strFichero, Character chLenguaje, String strCharset)
			throws XMLStreamException, IOException {

		LOG.info("Fichero: " + strFichero + ", lenguaje: " + chLenguaje + ", encoding: "
				+ strCharset + ".");

		this.filePath = EsFirma(strFichero);

		// One slot fits every single-file outcome; the multi-record readers and XML splitting
		// replace it with a larger array.
		dl = new DatosLeidos[1]; // Inicializamos el array para un fichero

		this.setError(Codes.OK);

		Codes.TiposXML tp = null;

		// With this default, Charset.forName in PlanoOXML and LeeXML always receives a name.
		if (strCharset == null)
			strCharset = "UTF8"; // UTF8 por defecto
		this.fileEncoding = strCharset;

		Parametros params = new Parametros();

		// Traducir lenguaje recibido
		try {
			// setLenguaje throws IllegalArgumentException for a code it does not accept; the
			// constructor then stops with ERROR_LENGUAJE and leaves the one-slot array empty.
			params.setLenguaje(chLenguaje);
			this.fileLenguaje = params.getLenguaje();
		}
		catch (IllegalArgumentException iae) {
			this.setError(Codes.ERROR_LENGUAJE);
			LOG.error(error.getMensaje(), iae);
			return;
		}

		// Identificar el tipo de fichero: plano o XML.
		int tipoFichero = PlanoOXML();

		// PlanoOXML returns 0 both on failure and on no match, and only the error field tells them
		// apart: a failure nulls dl here, while a no-match reaches the not-treated branch.
		if (this.getError() == Codes.OK) {
			if (tipoFichero == plano43) {
				lAEB43 = new LecturaAEB43();
				lAEB43.LeeDatosAEB43(filePath, this.fileLenguaje, this.fileEncoding);
				dl[0] = lAEB43.getDatosLeidos();
				// AEB43 yields a single result, so it fills the one slot created above.
				norma = Normas.AEB43;
				this.setError(lAEB43.getError());
				EscribeLog(this.getError(), "");
			}
			else if (tipoFichero == planoConfirming34_1) {
				LecturaConfirming34_1 lConf34_1 = new LecturaConfirming34_1();
				lConf34_1.LeeDatosConfirming34_1(filePath, this.fileLenguaje, this.fileEncoding);
				this.setError(lConf34_1.getError());
				EscribeLog(this.getError(), lConf34_1.getTextoError());
				// The array is resized to the length of the reader's list, and an empty or null
				// list keeps the single empty slot; the reader's overall result is logged before
				// each record's own failed code.
				if (lConf34_1 != null && SafeList.safeListDatosLeidos(lConf34_1.getListDatosLeidos()).size() > 0)
					dl = new DatosLeidos[SafeList.safeListDatosLeidos(lConf34_1.getListDatosLeidos()).size()];

				for (int nDL = 0; nDL < SafeList.safeListDatosLeidos(lConf34_1.getListDatosLeidos()).size(); nDL++) {
					dl[nDL] = SafeList.safeListDatosLeidos(lConf34_1.getListDatosLeidos()).get(nDL);
					if (dl != null && dl[nDL].getError() != Codes.OK)
						EscribeLog(dl[nDL].getError(), dl[nDL].getLiteralError());
				}
			}
			else if (tipoFichero == planoConfirmingUnico) {
				// Same handling as the Confirming 34-1 branch, using this reader's list.
				LecturaConfirmingUnico lConfUnico = new LecturaConfirmingUnico();
				lConfUnico.LeeDatosConfirmingUnico(filePath, this.fileLenguaje, this.fileEncoding);
				this.setError(lConfUnico.getError());
				EscribeLog(this.getError(), lConfUnico.getTextoError());
				if (lConfUnico != null && SafeList.safeListDatosLeidos(lConfUnico.getListDatosLeidos()).size() > 0)
					dl = new DatosLeidos[SafeList.safeListDatosLeidos(lConfUnico.getListDatosLeidos()).size()];
				for (int nDL = 0; nDL < SafeList.safeListDatosLeidos(lConfUnico.getListDatosLeidos()).size(); nDL++) {
					dl[nDL] = SafeList.safeListDatosLeidos(lConfUnico.getListDatosLeidos()).get(nDL);
					if (dl != null && dl[nDL].getError() != Codes.OK)
						EscribeLog(dl[nDL].getError(), dl[nDL].getLiteralError());
				}
			}
			else if (tipoFichero == plano63) {
				// Same handling as the Confirming 34-1 branch, using this reader's list.
				LecturaAEB63 lAEB63 = new LecturaAEB63();
				lAEB63.LeeDatosAEB63(filePath, this.fileLenguaje, this.fileEncoding);
				this.setError(lAEB63.getError());
				EscribeLog(this.getError(), lAEB63.getTextoError());
				if (lAEB63 != null && SafeList.safeListDatosLeidos(lAEB63.getListDatosLeidos()).size() > 0)
					dl = new DatosLeidos[SafeList.safeListDatosLeidos(lAEB63.getListDatosLeidos()).size()];
				for (int nDL = 0; nDL < SafeList.safeListDatosLeidos(lAEB63.getListDatosLeidos()).size(); nDL++) {
					dl[nDL] = SafeList.safeListDatosLeidos(lAEB63.getListDatosLeidos()).get(nDL);
					if (dl != null && dl[nDL].getError() != Codes.OK)
						EscribeLog(dl[nDL].getError(), dl[nDL].getLiteralError());
				}
			}
			else if (tipoFichero == xmlAde || tipoFichero == xmlTrf || tipoFichero == xml) {

				// Generic XML leaves tp null and skips schema validation, going straight to
				// LeeXML.
				if (tipoFichero == xmlTrf)
					tp = Codes.TiposXML.TRF;
				else if (tipoFichero == xmlAde)
					tp = Codes.TiposXML.ADE;

				if (tipoFichero == xmlAde || tipoFichero == xmlTrf) {

					esq = new Esquemas();
					// Validation returns the norma it detected, and its error code stays in force
					// for the rest of the read unless a later step overwrites it.
					norma = esq.ValidaEsquema(filePath, this.fileLenguaje, this.fileEncoding, tp);
					this.setError(esq.getError());

					if (norma == Normas.ADEUDOS || norma == Normas.TRANSFERENCIAS) {
						// The reader is chosen by tp, the type PlanoOXML found, not by the
						// returned norma.
						LeeXMLSegunTipo(tp);
						return;
					}
					else if (norma == Normas.MAS_DE_UN_LOGICO_XML) {
						SeparaFicherosXML(tp);
						return;
					}
				}
				// Un único fichero
				LeeXML(filePath, 0);

				// Reached for generic XML and whenever validation returned another norma; LeeXML
				// creates at most one reader, and if it creates none the file counts as not
				// handled.
				if (lXmlTrf != null)
					dl[0] = lXmlTrf.getDatosLeidos();
				else if (lXmlAde != null)
					dl[0] = lXmlAde.getDatosLeidos();
				else {
					this.setError(Codes.ERROR_NORMA_NO_TRATADA);
					dl = null;
				}
				if (dl != null && dl[0].getError() != Codes.OK) {
					EscribeLog(dl[0].getError(), dl[0].getLiteralError());
				}
			}
			else {
				// Covers type 0, for example a file that ends before any length rule fires, and
				// the plain flat type.
				this.setError(Codes.ERROR_NORMA_NO_TRATADA);
				EscribeLog(this.getError(), "");
				dl = null;
			}
		}
		else
			dl = null; // Error al identificar el fichero
	}

	/**
	 * Quita las extensiones de firma a los nombres de fichero si procede.
	 * 
	 * @param filePathIn nombre posiblemente asociado a una firma.
	 * @return nombre de fichero sin firma.
	 */
	private static String EsFirma(String filePathIn) {
		String filePathOut = filePathIn; // Sin cambios si no es firma
		if (filePathIn.endsWith(".p7b")) {
			// Example: datos.xml.p7b loses four characters and becomes datos.xml; the two suffixes
			// cannot both match, so at most one cut applies.
			filePathOut = filePathIn.substring(0, filePathIn.length() - 4);
			LOG.info("Se van a obtener los datos del fichero asociado a la firma.");
		}
		if (filePathIn.endsWith(".xsig")) {
			filePathOut = filePathIn.substring(0, filePathIn.length() - 5);
			LOG.info("Se van a obtener los datos del fichero asociado a la firma.");
		}
		return filePathOut;
	}

	/**
	 * Registro genérico de resultado.
	 * 
	 * @param result     código homogeneizado para salida correcta o error.
	 * @param textoError texto descriptivo del error, puede ser vacío.
	 */
	private void EscribeLog(Codes result, String textoError) {

		// Detailed text, when given, comes first on its own line, followed by the code's standard
		// message.
		String msg = "";
		if (textoError != null && textoError.length() > 0)
			msg = textoError + "\n"; // Si existe es mucho más descriptivo
		msg += result.getMensaje();

		// A not-treated norma is logged as information rather than as an error; WARN goes to warn
		// level and every other code goes to error level.
		if (result == Codes.OK || result == Codes.ERROR_NORMA_NO_TRATADA) {

			LOG.info(msg);
		}
		else if (result == Codes.WARN) {
			LOG.warn(msg);
		}
		else
			LOG.error(msg);
	}

	/**
	 * Identifica el tipo de fichero, plano o XML, y su norma específica.
	 * 
	 * @return código del tipo de fichero; 0 si no se reconoce o hay error.
	 */
	private int PlanoOXML() {

		// Reads one character at a time and tests the text so far after each append, returning as
		// soon as a rule matches; most flat rules test an exact length, so each one fires only
		// once.
		try (InputStream input = ManejoFicheros.abrirPlanoLectura(filePath, this.fileLenguaje);
				InputStreamReader reader =
						(this.fileEncoding != null ? new InputStreamReader(input, Charset.forName(this.fileEncoding))
								: new InputStreamReader(input));) {

			LOG.debug("InputStreamReader encoding: " + reader.getEncoding());

			StringBuilder sb = new StringBuilder();
			int resultado = -1;

			boolean bEsXML = false;

			while ((resultado = reader.read()) != -1) {
				// A decoded byte order mark is skipped so it does not count toward the positions
				// tested below.
				if (resultado == 0xfeff || resultado == 0xefbbbf)
					continue; // UTF-8 BOM (Byte Order Mark) in UTF-8: EF BB BF

				sb.append((char) resultado);
				// At the sixth character, text starting with < marks the file as XML, and from
				// then on only the XML tests run.
				if (sb.length() == 6 && (sb.toString().contentEquals("<?xml ") || sb.toString().startsWith("<"))) {
					bEsXML = true;
				}
				else if (!bEsXML) {
					// At ten characters, a numeric text starting with 00 or 11 is AEB43, except
					// for three six-character prefixes, which keep reading so the later length
					// rules can still apply.
					if (sb.length() == 10 && (sb.toString().startsWith("00") || sb.toString().startsWith("11"))
							&& isNumeric(sb.toString())) {
						if (sb.toString().startsWith("111914") || sb.toString().startsWith("111944")
								|| sb.toString().startsWith("111915")) {
							continue;
						}
						else
							return plano43;
					}
					else if (sb.length() == 31 && sb.toString().startsWith("0362")
							&& sb.toString().endsWith("            001")) {
						// Matched at exactly 31 characters: starts with 0362 and ends with twelve
						// spaces followed by 001.
						return planoConfirming34_1;
					}
					else if (sb.length() == 116 && sb.toString().startsWith("4")
							&& (sb.toString().substring(23).startsWith("1") || sb.toString().substring(23).startsWith("2")
									|| sb.toString().substring(23).startsWith("3")
									|| sb.toString().substring(23).startsWith("4")
									|| sb.toString().substring(23).startsWith("5")
									|| sb.toString().substring(23).startsWith("6"))
							&& sb.toString().endsWith("63033")) {
						// Matched at exactly 116 characters: first character 4, a digit from 1 to
						// 6 at index 23, and the text ending in 63033.
						return plano63;
					}
					else if (sb.length() > 172 && sb.toString().startsWith("1")
							&& sb.toString().substring(170, 172).contentEquals("FU")
							&& !isNumeric(sb.toString().substring(0, 12))) {
						// First tested at 173 characters: starts with 1, has FU at indexes 170 and
						// 171, and its first twelve characters are not a number.
						return planoConfirmingUnico;
					}
					else if (!bEsXML && sb.length() > 172) {
						// Non-XML text that reaches 173 characters without matching becomes plain
						// flat, so no flat file is read past that point.
						return plano;
					}
					else
						continue;

				}
				else if (bEsXML) {
					// Because the text is tested after every character, a tag is recognised the
					// moment its closing > is read.
					if (sb.toString().endsWith("<CstmrCdtTrfInitn>")) {
						return xmlTrf;
					}
					else if (sb.toString().endsWith("<CstmrDrctDbtInitn>") || sb.toString().endsWith("<CstmrPmtRvsl>")) {
						return xmlAde;
					}
					else if (sb.toString().endsWith("<CstmrPmtStsRpt>")) {
						// Se sigue leyendo hasta identificar el mensaje original
					}
					else if (sb.toString().endsWith("</OrgnlMsgNmId>")) {
						// For a status report, the original message id is taken from between the
						// first opening and closing tags: a value containing pain.001.001.0 gives
						// TRF, pain.008.001.0 gives ADE, and anything else gives generic XML.
						String inicio = "<OrgnlMsgNmId>";
						String fin = "</OrgnlMsgNmId>";

						int posInicio = sb.toString().indexOf(inicio);
						int posFin = sb.toString().indexOf(fin);

						if (posInicio != -1 && posFin != -1 && posInicio < posFin) {
							String valor = sb.toString().substring(posInicio + inicio.length(), posFin);
							if (valor.contains("pain.001.001.0")) {
								return xmlTrf;
							}
							else if (valor.contains("pain.008.001.0")) {
								return xmlAde;
							}
						}
						return xml;
					}
					else if (sb.length() > 800) {
						return xml;
					}
				}
			}
		}
		catch (IllegalCharsetNameException iche) {
			// Bad charset names from Charset.forName get their own code; any other failure,
			// including opening the file, counts as an input-open error.
			this.setError(Codes.ERROR_ENCODING);
			LOG.error(Codes.ERROR_ENCODING.getMensaje(), iche);
			return 0;
		}
		catch (UnsupportedCharsetException uche) {
			this.setError(Codes.ERROR_ENCODING);
			LOG.error(Codes.ERROR_ENCODING.getMensaje(), uche);
			return 0;
		}
		catch (Exception e) {
			this.setError(Codes.ERROR_ABRIR_ENTRADA);
			LOG.error(Codes.ERROR_ABRIR_ENTRADA.getMensaje(), e);
			return 0;
		}
		// The input ended before any rule matched, so the type is 0 while the error stays OK.
		return 0;
	}

	/**
	 * Reads the whole file with the reader for tp and stores its result in the first slot; the
	 * current error, usually the validation result, is logged first, then the data's own code when
	 * it is not OK.
	 */
	private void LeeXMLSegunTipo(Codes.TiposXML tp) throws XMLStreamException {

		if (tp == Codes.TiposXML.TRF) {
			lXmlTrf = new LecturaTRF();
			lXmlTrf.LeeDatosTRF(filePath, this.fileLenguaje, this.fileEncoding);
			dl[0] = lXmlTrf.getDatosLeidos();
		}
		else if (tp == Codes.TiposXML.ADE) {
			lXmlAde = new LecturaADE();
			lXmlAde.LeeDatosADE(filePath, this.fileLenguaje, this.fileEncoding);
			dl[0] = lXmlAde.getDatosLeidos();
		}
		EscribeLog(this.getError(), "");
		if (dl != null && dl[0].getError() != Codes.OK) {
			EscribeLog(dl[0].getError(), dl[0].getLiteralError());
		}
	}

	/**
	 * Splits the file into logical pieces through Separador, which returns their paths, then
	 * validates and reads each piece into its own slot of a new array sized to the piece count.
	 * The error field is reset for each piece, so after the loop it holds only the last piece's
	 * outcome, while each piece keeps its own code in its DatosLeidos.
	 */
	private void SeparaFicherosXML(Codes.TiposXML tp) {

		List<String> rutasFicherosSeparados = new ArrayList<>();
		Separador separador =
				new Separador(filePath, this.fileLenguaje, this.fileEncoding);

		try {
			rutasFicherosSeparados = separador.separador(true);
			// A single piece is not really multiple, so the original filePath is read as one file.
			// The separated path is still deleted in finally.
			if (SafeList.safeListString(rutasFicherosSeparados).size() == 1) {
				LeeXMLSegunTipo(tp);
				return;
			}
			// i keeps slot and piece in step: piece k of the list fills dl[k].
			int i = 0;
			dl = new DatosLeidos[SafeList.safeListString(rutasFicherosSeparados).size()];

			this.setError(Codes.OK);

			this.setNFicheros(SafeList.safeListString(rutasFicherosSeparados).size());

			for (String ficheroSeparado : SafeList.safeListString(rutasFicherosSeparados)) {

				LOG.info("Fichero lógico: " + ficheroSeparado + ", lenguaje: " + this.fileLenguaje + ".");
				this.setError(Codes.OK);

				// Cleared so that a reader left over from the previous piece is not taken as this
				// piece's result.
				lXmlTrf = null;
				lXmlAde = null;

				// Each piece is validated on its own, and the norma found picks the reader; any
				// other norma goes to LeeXML, which looks at the namespace or root element
				// instead.
				esq = new Esquemas();
				norma = esq.ValidaEsquema(ficheroSeparado, this.fileLenguaje, this.fileEncoding, tp);

				this.setError(esq.getError());
				if (norma == Normas.TRANSFERENCIAS) {
					lXmlTrf = new LecturaTRF();
					lXmlTrf.LeeDatosTRF(ficheroSeparado, this.fileLenguaje, this.fileEncoding);
				}
				else if (norma == Normas.ADEUDOS) {
					lXmlAde = new LecturaADE();
					lXmlAde.LeeDatosADE(ficheroSeparado, this.fileLenguaje, this.fileEncoding);
				}
				else {
					LeeXML(ficheroSeparado, i);

				}
				if (lXmlTrf != null)
					dl[i] = lXmlTrf.getDatosLeidos();
				else if (lXmlAde != null) {
					dl[i] = lXmlAde.getDatosLeidos();
				}

				// A part that no reader takes stays null, and the loop goes on with the next one.
				if (dl[i] != null)
					EscribeLog(dl[i].getError(), dl[i].getLiteralError());
				i++;
			}
		}
		catch (Exception e) {
			// Any failure stops the loop; slots already filled stay in dl and the rest stay null.
			this.setError(Codes.ERROR_FICHERO);
			LOG.error(Codes.ERROR_FICHERO, e);
		}
		finally {
			// borramos el tmp
			for (String ficheroSeparado : SafeList.safeListString(rutasFicherosSeparados)) {
				// Runs even after the early return or an exception, so the split pieces are
				// removed from disk.
				File fichero = new File(ficheroSeparado);
				fichero.delete();
			}
		}
	}

	/**
	 * Identifica la norma del XML por el namespace de Document o por el primer
	 * elemento tras él, y lee sus datos.
	 * 
	 * @param strFichero ruta del fichero XML.
	 * @param nFichero   índice del fichero lógico.
	 * @throws XMLStreamException
	 */
	private void LeeXML(String strFichero, int nFichero) throws XMLStreamException {

		// Cleared so the caller can tell from them whether this call found a known norma.
		lXmlTrf = null;
		lXmlAde = null;
		// BOMInputStream drops a leading byte order mark before decoding, so the parser sees the
		// XML content first.
		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, this.fileLenguaje);
				BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();) {

			try (InputStreamReader reader =
					new InputStreamReader(bomInput, Charset.forName(this.fileEncoding))) {
				LOG.debug("InputStreamReader encoding: " + reader.getEncoding());
				Source xmlFile = new StreamSource(reader);
				// The StAX reader only identifies the norma; the reader chosen afterwards opens
				// and parses the file again by its path.
				xmlsr = xmlif.createXMLStreamReader(xmlFile);

				boolean bHayDocument = false;
				String tag = null;
				try {
					while (xmlsr.hasNext()) {

						int eventType = xmlsr.next();

						switch (eventType) {
							case XMLStreamReader.START_ELEMENT:
								tag = xmlsr.getLocalName();
								// A Document root whose namespace names a listed version decides
								// at once; with no namespace the loop moves to the next event, and
								// with an unlisted one the next start element is examined.
								if (tag.equals("Document")) {
									bHayDocument = true;
									// Podemos identificar si es TRF o ADE por el namespace
									if (xmlsr.getNamespaceURI() == null)
										continue;
									if (xmlsr.getNamespaceURI().contains("pain.001.001.03")
											|| xmlsr.getNamespaceURI().contains("pain.001.001.09")) {
										norma = Normas.TRANSFERENCIAS;
										lXmlTrf = new LecturaTRF();
										lXmlTrf.LeeDatosTRF(strFichero, this.fileLenguaje, this.fileEncoding);
										return;
									}
									if (xmlsr.getNamespaceURI() == null)
										continue;

									if (xmlsr.getNamespaceURI().contains("pain.008.001.02")
											|| xmlsr.getNamespaceURI().contains("pain.008.001.08")
											|| xmlsr.getNamespaceURI().contains("pain.002.001.03")
											|| xmlsr.getNamespaceURI().contains("pain.002.001.10")
											|| xmlsr.getNamespaceURI().contains("pain.007.001.02")
											|| xmlsr.getNamespaceURI().contains("pain.007.001.09")) {
										norma = Normas.ADEUDOS;
										lXmlAde = new LecturaADE();
										lXmlAde.LeeDatosADE(strFichero, this.fileLenguaje, this.fileEncoding);
										return;
									}
									break; // Ir a siguiente elemento
								}

								// Without a namespace match, the first element inside Document
								// decides the norma.
								if (bHayDocument) {
									if (tag.equals("CstmrCdtTrfInitn")) {
										norma = Normas.TRANSFERENCIAS;
										lXmlTrf = new LecturaTRF();
										lXmlTrf.LeeDatosTRF(strFichero, this.fileLenguaje, this.fileEncoding);
										return;
									}
									if (tag.equals("CstmrDrctDbtInitn") ||
											tag.equals("CstmrPmtStsRpt") || tag.equals("CstmrPmtRvsl")) {
										norma = Normas.ADEUDOS;
										lXmlAde = new LecturaADE();
										lXmlAde.LeeDatosADE(strFichero, this.fileLenguaje, this.fileEncoding);
										return;
									}
								}
								// Any other start element ends the search with no reader created;
								// this includes a root element that is not Document.
								return;
						}
					}
				}
				catch (XMLStreamException xse) {
					// Malformed XML met while iterating is a file error; a failure while opening
					// the file or creating the reader falls to the outer catch as an input-open
					// error.
					this.setError(Codes.ERROR_FICHERO);

					LOG.error(Codes.ERROR_FICHERO.getMensaje(), xse);
				}
				finally {
					xmlsr.close();
				}
			}
		}
		catch (Exception e) {
			this.setError(Codes.ERROR_ABRIR_ENTRADA);

			LOG.error(Codes.ERROR_ABRIR_ENTRADA.getMensaje(), e);
		}
	}

	private static boolean isNumeric(String cadena) {
		try {
			// Accepts only what Integer.parseInt accepts, an optional sign and digits that fit in
			// an int: for example 0012345678 is numeric and 00ABC12345 is not.
			Integer.parseInt(cadena);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	public DatosLeidos[] getDatosLeidos() {
		// Returns the internal array itself, which is null when the file could not be identified
		// or its type is not handled.
		return dl;
	}

	public int getNFicheros() {
		return nFicheros;
	}

	private void setNFicheros(int nFicheros) {
		this.nFicheros = nFicheros;
	}

	public Codes getError() {
		// Holds the last code set, which for split XML is the last piece's code.
		return error;
	}

	private void setError(Codes err) {
		this.error = err;
	}
}
