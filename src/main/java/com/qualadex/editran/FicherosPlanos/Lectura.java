package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.utilidades.Codes;

import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the fixed-length records of the flat files.
 */
public class Lectura {

	private static final Log LOGGER = LogFactory.getLog(Lectura.class);

	/**
	 * Put in place of a line break so that a chunk read across a break can be split. Any
	 * occurrence of this text in the data splits the record the same way.
	 */
	private static String strIdTrozo = "==Trozo==";

	/**
	 * Returns the next record of up to longitud characters, starting with strTrozoPendiente.
	 * Example with 80-character records and CRLF line ends: the second call reads 80 characters,
	 * which are CR, LF and 78 of the next record. CambiaCaracteres drops the leading CR and LF,
	 * leaving 78, so the loop reads 2 more and returns exactly 80. Any exception ends the read
	 * with null. A chunk that is blank after cleanup also ends it with null.
	 */
	public static String leerRegistro(Reader reader, String encoding, String strTrozoPendiente, int longitud) {
		String strRegistro = "";
		try {
			StringWriter writer = new StringWriter();
			strRegistro = "";
			long numChars = 0;

			// Si hay trozo pendiente de iteración anterior, se agrega
			if (strTrozoPendiente.length() > 0) {
				writer.append(strTrozoPendiente);
			}

			do {
				// Se lee el trozo que falta para completar el registro hasta su longitud
				numChars = IOUtils.copyLarge(reader, writer, 0, longitud - strRegistro.length());
				strRegistro = CambiaCaracteres(writer.toString(), encoding);

				if (numChars == 0) {
					// Si no se han leido caracteres, es fin del archivo
					if (strRegistro.trim().isEmpty()) {
						return null;
					} else {
						return strRegistro;
					}
				}

				// A line break inside the chunk ends the record early. The caller splits at the
				// marker and carries the rest into the next call.
				if (strRegistro.indexOf(strIdTrozo) > 0) {
					return strRegistro;
				}

			} while (strRegistro != null && strRegistro.length() < longitud);

			return strRegistro;
		} // try

		catch (Exception e) {
		}
		return null;

	}

	/**
	 * Normalises a raw chunk. If a CR or LF sits in the first two positions, the first CR and the
	 * first LF are both removed. Later line breaks become strIdTrozo. Bytes 0 and 26, decoded in
	 * the given encoding, become spaces. Returns null when the result is blank.
	 */
	private static String CambiaCaracteres(String input, String encoding) {
		String output = input;
		int i = -1;
		boolean bTrozo = false; // Marca el inicio de un separador de registro de dos caracteres

		// Se ignora el primer caracter si es separador de registro (CR o LF)
		if ((i = output.indexOf(0x0D)) > -1 && i < 2 || (i = output.indexOf(0x0A)) > -1 && i < 2)
			output = output.replaceFirst("\r", "").replaceFirst("\n", "");

		// Se cambian por un string los caracteres CR o LF
		i = output.indexOf(0x0D);
		// Only breaks from position 2 onward are marked. With CRLF the CR becomes the marker and
		// the LF is deleted, so one break yields one marker.
		if (i > 1) {
			output = output.replaceAll("\r", strIdTrozo);
			bTrozo = true;
		}

		// Se cambian por un string los caracteres CR o LF
		i = output.indexOf(0x0A);
		if (i > 1) {
			// Como el caracter posterior al CR ya se ha reemplazado, se borra el resto
			if (bTrozo)
				output = output.replaceAll("\n", "");
			else
				output = output.replaceAll("\n", strIdTrozo);
		}

		if (encoding != null) {
			try {
				output = output.replaceAll(new String(new byte[] { 0 }, encoding), " ")
						.replaceAll(new String(new byte[] { 26 }, encoding), " ");
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(Codes.ERROR_ENCODING.getMensaje(), e.getCause());
			}
		}

		if (output.trim().isEmpty())
			return null;

		return output;
	}
}
