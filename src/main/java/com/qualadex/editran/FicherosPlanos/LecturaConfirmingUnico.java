/*
 * Parses a flat confirming file of 250-character records into one DatosLeidos per logical file.
 * Each logical file is a type 1 header marked FU, then type 3 supplier records, type 6 payment
 * records and a type 7 totals record. LeeDatosConfirmingUnico uses four per-file flags to enforce
 * that order, counts supplier records as operations and sums the payment amounts. It compares both
 * with the totals record and records each mismatch as a FileValidationsTO as well as a WARN on the
 * logical file. The results, their count, the overall code and the latest error text stay in the
 * fields for the getters. A structural error stops the read, and completed logical files are kept.
 */
package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;
import com.qualadex.editran.utilidades.ValidaIBAN;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;

public class LecturaConfirmingUnico {

	/**
	 * Only logical files that reached a type 7 record are added.
	 */
	List<DatosLeidos> datosFicherosLeidos = new ArrayList<>();
	int nFicherosLogicos = 0;
	/**
	 * Overall code: it becomes WARN on an invalid account and ERROR_FICHERO on a structural
	 * failure, while total and count mismatches only mark the logical file.
	 */
	Codes error = Codes.OK;
	/**
	 * Holds only the latest text passed to setTextoError, so an earlier account warning can be
	 * replaced by a later error.
	 */
	String textoErrorGeneral = "";

	@SuppressWarnings("resource")
	public void LeeDatosConfirmingUnico(String filePath, Parametros.Lenguaje fileLenguaje, String fileEncoding) {
		try (InputStream input = ManejoFicheros.abrirPlanoLectura(filePath, fileLenguaje);
			BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
			InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(fileEncoding));) {
			
			DatosLeidos dl = null;
			DatosLeidos.Pago pago = null;
			List<DatosLeidos.Pago> listaPagos = new ArrayList<>();

			String registro = "";
			String textoErrorLogico = "";

			// Created once before the loop and never reset at a header, so it accumulates the
			// mismatch entries of every logical file read so far, and the same list is passed to
			// each logical file.
			List<FileValidationsTO> lstValidations = new ArrayList<>();

			BigDecimal bdImpMayor = new BigDecimal(0);
			BigDecimal bdImpTotalCalculado = new BigDecimal(0);
			long lNumOperacionesCalculado = 0;

			// Per-logical-file flags for header, supplier, payment and totals, all reset at each
			// header.
			boolean bHayPrimerReg = false;
			boolean bHayProveedorReg = false;
			boolean bHayPagoReg = false;
			boolean bHayFinReg = false;

			while ((registro = Lectura.leerRegistro(reader, fileEncoding, "", 250)) != null) {
				// The type is the first character, and characters 170 and 171 must be "FU" for a
				// type 1 record to open a logical file; otherwise it is skipped like any unknown
				// type. A record shorter than 172 characters throws here and ends in the general
				// catch.
				String tipoRegistro = registro.substring(0, 1);
				String strAux = registro.substring(170, 172);

				if (tipoRegistro.equals("1")
						&& strAux
								.equals("FU")) {
					dl = new DatosLeidos();
					dl.setError(Codes.OK);
					dl.setNorma(Normas.CONFIRMING_UNICO);
					pago = dl.new Pago();
					listaPagos = new ArrayList<>();
					bdImpMayor = new BigDecimal(0);
					bdImpTotalCalculado = new BigDecimal(0);
					lNumOperacionesCalculado = 0;
					textoErrorLogico = "";
					textoErrorLogico = "Fichero lógico " + (nFicherosLogicos + 1) + " - ";
					
					// A new header while the previous logical file lacks totals stops the read,
					// numbering the message with that unfinished file.
					if (bHayPrimerReg && !bHayFinReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado el Registro de totales.";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayFinReg = false;
					bHayPagoReg = false;
					bHayProveedorReg = false;
					bHayPrimerReg = true;
					// Characters 51 to 65 are the id, and 102 to 135 the account, which is trimmed
					// before validation.
					String id = registro.substring(51, 66);
					String cuenta = registro.substring(102, 136).trim();

					pago.setIdFiguraPago(id, true);
					// Una cuenta no válida solo genera un aviso
					if (!ValidaIBAN.validaIBAN(cuenta)) {
						// Only OK becomes WARN. The text is stored without stopping the read, so a
						// later error can overwrite it.
						if (error == Codes.OK)
							error = Codes.WARN;

						textoErrorLogico += ("El nº de cuenta " + cuenta + " no es válido. ");
						setTextoError(textoErrorLogico);
					}
					pago.setCuenta(cuenta);	
				
				} else if (tipoRegistro.equals("3")) {
					if (!bHayPrimerReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayProveedorReg = true;

					// The operation count grows once per supplier record, not per payment.
					// Example: two suppliers with three payments give 2.
					lNumOperacionesCalculado++;				
					
				} else if (tipoRegistro.equals("6")) {
					// Payments need a supplier in the same logical file, because the flag is reset
					// at each header.
					if (!bHayProveedorReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado ningún Registro de proveedor. ";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayPagoReg = true;

					// Sixteen digits with two implied decimals: "0000000000012345" gives 123.45.
					// BigInteger accepts a leading sign, so a negative amount is added as it is.
					String strImporte = registro.substring(21, 37);
					BigInteger biImp = new BigInteger(strImporte);

					BigDecimal bdImpIndiv = new BigDecimal(biImp).divide(new BigDecimal(100)).setScale(2);

					if (bdImpIndiv.compareTo(bdImpMayor) > 0)
						bdImpMayor = bdImpIndiv;

					bdImpTotalCalculado = bdImpTotalCalculado.add(bdImpIndiv);

				} else if (tipoRegistro.equals("7")) {
					if (!bHayPagoReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado ningún Registro de pago. ";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayFinReg = true;
					pago.setNMovimientos(lNumOperacionesCalculado);
					listaPagos.add(pago);

					// The declared total is characters 13 to 27, and the declared count characters
					// 1 to 12.
					String strImpTotal = registro.substring(13, 28);
					BigInteger biImpTotal = new BigInteger(strImpTotal);
					BigDecimal bdImpTotal = new BigDecimal(biImpTotal).divide(new BigDecimal(100)).setScale(2);

					// The declared total is compared with the absolute computed sum. Example:
					// payments of -30.00 and -20.00 sum to -50.00 and match a totals field of
					// 000000000005000 (50.00).
					if (bdImpTotal.compareTo(bdImpTotalCalculado.abs()) != 0) {
						if (dl.getError() == Codes.OK)
							dl.setError(Codes.WARN);				

						textoErrorLogico += ("El importe total relativo del fichero calculado (" + bdImpTotalCalculado.abs() + ") no coincide con el "
								+ "reflejado en el registro de totales (" + bdImpTotal + ").");
						dl.setLiteralError(textoErrorLogico);

						// Each mismatch entry carries the declared and computed values as strings,
						// under the key totalAmount or totalOrders.
						FileValidationsTO fileValid = new FileValidationsTO();
						fileValid.setKey("totalAmount");
						fileValid.setTotal(String.valueOf(bdImpTotal));
						fileValid.setCalculated(String.valueOf(bdImpTotalCalculado.abs()));
						lstValidations.add(fileValid);
					}

					String strNumOperaciones = registro.substring(1, 13);
					long lNumOperaciones = Long.parseLong(strNumOperaciones);

					if (lNumOperaciones != lNumOperacionesCalculado) {
						if (dl.getError() == Codes.OK)
							dl.setError(Codes.WARN);

						textoErrorLogico += ("El número total de operaciones del fichero calculado (" + lNumOperacionesCalculado + ") no coincide "
								+ "con el reflejado en el registro de totales (" + lNumOperaciones + ").");
						dl.setLiteralError(textoErrorLogico);

						FileValidationsTO fileValid = new FileValidationsTO();
						fileValid.setKey("totalOrders");
						fileValid.setTotal(String.valueOf(lNumOperaciones));
						fileValid.setCalculated(String.valueOf(lNumOperacionesCalculado));
						lstValidations.add(fileValid);
					}

					DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[SafeList.safeListPago(listaPagos).size()];
					for (int nP = 0; nP < SafeList.safeListPago(listaPagos).size(); nP++) 
						pagos[nP] = SafeList.safeListPago(listaPagos).get(nP);
					
					dl.setNPagos(SafeList.safeListPago(listaPagos).size());
					dl.setPagos(pagos);
					// The stored total keeps its sign, unlike the value used in the comparison.
					dl.setImporteTotal(bdImpTotalCalculado);
					dl.setImporteMayor(bdImpMayor);
					dl.setLstValidationsTO(lstValidations);

					datosFicherosLeidos.add(dl);
					nFicherosLogicos++;
				}
			}

			// The end-of-file checks run in the order header, supplier, payment, totals, each on
			// the last logical file's flags, and the first one missing sets the text. After a
			// break the inner condition keeps the message set there. An empty file ends at the
			// header check.
			if (!bHayPrimerReg) {
				if (error == Codes.OK || error == Codes.WARN) {
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
					setTextoError(textoErrorLogico);
				}
				return;
			}

			if (!bHayProveedorReg) {
				if (error == Codes.OK || error == Codes.WARN) {
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado ningún Registro de proveedor. ";
					setTextoError(textoErrorLogico);
				}
				return;
			}

			if (!bHayPagoReg) {
				if (error == Codes.OK || error == Codes.WARN) {
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado ningún Registro de pago. ";
					setTextoError(textoErrorLogico);
				}
				return;
			}	

			if (!bHayFinReg) {
				if (error == Codes.OK || error == Codes.WARN) {	
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado el Registro de totales.";
					setTextoError(textoErrorLogico);
				}
				return;
			}

		} catch (IOException ioe) {
			// Completed logical files are kept, and the error text is left as it was, possibly an
			// earlier account warning.
			error = Codes.ERROR_ABRIR_ENTRADA;
			ioe.printStackTrace();
		} catch (Exception e) {
			// Any other failure (for example a non-numeric amount) marks the whole read as
			// ERROR_FICHERO.
			error = Codes.ERROR_FICHERO;
			setTextoError("Excepcion inesperada durante la lectura del fichero");
			e.printStackTrace();
		}		
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public List<DatosLeidos> getListDatosLeidos() {
		return datosFicherosLeidos;
	}

	public int getNumeroFicherosLogicos() {
		return nFicherosLogicos;
	}

	public Codes getError() {
		return error;
	}

	private void setTextoError(String texto) {
		textoErrorGeneral = texto;
	}

	public String getTextoError() {
		return textoErrorGeneral;
	}
}
