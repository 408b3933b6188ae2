/*
 * Parses a flat confirming file of 72-character records into one DatosLeidos per logical file.
 * Each logical file opens with a 0362/001 record, continues with 0656/010 operation records and
 * closes with a 0962 totals record. LeeDatosConfirming34_1 walks the records as a small state
 * machine on three flags, sums the amounts, counts the operations and checks both against the
 * totals record. The results, their count, the overall error code and the latest error text stay
 * in the instance fields, which the getters read after the call. A structural error stops the read
 * but keeps the logical files completed before it.
 */
package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;

public class LecturaConfirming34_1 {
    
	/**
	 * Only logical files that reached their totals record are added here.
	 */
	List<DatosLeidos> datosFicherosLeidos = new ArrayList<>();
	int nFicherosLogicos = 0;
	/**
	 * Overall code for the read. Amount or count mismatches never reach it; they only mark the
	 * individual DatosLeidos as WARN.
	 */
	Codes error = Codes.OK;
	/**
	 * Holds only the latest text passed to setTextoError.
	 */
	String textoErrorGeneral = "";
	
	public void LeeDatosConfirming34_1(String filePath, Parametros.Lenguaje fileLenguaje, String fileEncoding) {
		// An unknown charset name throws an IllegalArgumentException while the resources open, so
		// it lands in the general catch as ERROR_FICHERO rather than ERROR_ABRIR_ENTRADA.
		try (InputStream input = ManejoFicheros.abrirPlanoLectura(filePath, fileLenguaje);
				BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
				InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(fileEncoding));) {

			DatosLeidos.Pago pago = null;
			DatosLeidos dl = null;
			List<DatosLeidos.Pago> listaPagos = null;
			String registro = "";
			String textoErrorLogico = "";

			BigDecimal bdImpMayor = new BigDecimal(0);
			BigDecimal bdImpTotalCalculado = new BigDecimal(0);
			long lNumOperacionesCalculado = 0;

			// Flags of the current logical file: header seen, at least one operation seen, totals
			// seen. They are reset at each header and drive both the in-loop checks and the
			// end-of-file checks.
			boolean bHayPrimerReg = false;
			boolean bHayIndivReg = false;
			boolean bHayFinReg = false;

			while ((registro = Lectura.leerRegistro(reader, fileEncoding, "", 72)) != null) {
				// The type is characters 0 to 3 and the data number characters 28 to 30. A record
				// shorter than 31 characters throws here and ends in the general catch. Records
				// matching no branch, including 0362 with another data number, are skipped.
				String tipoRegistro = registro.substring(0, 4);
				String numDato = registro.substring(28, 31);
				
				if (tipoRegistro.equals("0362") && numDato.equals("001")) {
					dl = new DatosLeidos();
					dl.setError(Codes.OK);
					pago = dl.new Pago();
					listaPagos = new ArrayList<>();
					bdImpMayor = new BigDecimal(0);
					bdImpTotalCalculado = new BigDecimal(0);
					lNumOperacionesCalculado = 0;
					textoErrorLogico = "";
					textoErrorLogico = "Fichero lógico " + (nFicherosLogicos + 1) + " - ";
					dl.setNorma(Normas.CONFIRMING_34_1);
					
					// A new header while the previous logical file has no totals stops the whole
					// read. The message number nFicherosLogicos + 1 is that unfinished file's
					// number, because only completed files are counted. Example: one complete
					// file, then a header, then another header gives "Fichero lógico 2 - ...".
					if (bHayPrimerReg && !bHayFinReg) {
						// Only OK or WARN is raised to ERROR_FICHERO, so any other code already
						// set is kept.
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado el Registro de totales.";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayFinReg = false;
					bHayIndivReg = false;
					bHayPrimerReg = true;
					String id = registro.substring(4, 16);
					String cuenta = registro.substring(43, 63).trim();

					pago.setIdFiguraPago(id, true);
					pago.setCuenta(cuenta);	
					
				} else if (tipoRegistro.equals("0656") && numDato.equals("010")) {
					if (!bHayPrimerReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayIndivReg = true;

					// Twelve digits with two implied decimals: "000000012345" becomes 123.45.
					// Dividing an integer by 100 never yields more than two decimals, so
					// setScale(2) only pads, turning 1 into 1.00. Any character other than digits
					// and a leading sign makes BigInteger throw.
					String strImporte = registro.substring(31, 43);
					BigInteger biImp = new BigInteger(strImporte);

					BigDecimal bdImpIndiv = new BigDecimal(biImp).divide(new BigDecimal(100)).setScale(2);

					// The largest amount is taken before the CR sign is applied, so 500.00 CR can
					// still be the largest.
					if (bdImpIndiv.compareTo(bdImpMayor) > 0)
						bdImpMayor = bdImpIndiv;

					// Los importes marcados como "CR" restan del total
					if (registro.substring(70, 72).equals("CR"))
						bdImpTotalCalculado = bdImpTotalCalculado.subtract(bdImpIndiv);
					else
						bdImpTotalCalculado = bdImpTotalCalculado.add(bdImpIndiv);
					
					lNumOperacionesCalculado++;
					
				} else if (tipoRegistro.equals("0962")) {
					// This flag is reset at each header, so a totals record needs an operation in
					// the same logical file.
					if (!bHayIndivReg) {
						if (error == Codes.OK || error == Codes.WARN)
							error = Codes.ERROR_FICHERO;

						textoErrorLogico += "No se ha encontrado ningún Registro de operación individual. ";
						setTextoError(textoErrorLogico);
						break;
					}

					bHayFinReg = true;
					
					// The Pago built at the header receives the operation count only here, at the
					// totals record.
					pago.setNMovimientos(lNumOperacionesCalculado);
					listaPagos.add(pago);
					
					String strImpTotal = registro.substring(31, 43);
					BigInteger biImpTotal = new BigInteger(strImpTotal);
					BigDecimal bdImpTotal = new BigDecimal(biImpTotal).divide(new BigDecimal(100)).setScale(2);
					
					// A mismatch keeps the logical file but marks it WARN and appends the text.
					// Example: 100.00 plus 30.00 CR computes 70.00, so a totals field of
					// 000000013000 (130.00) warns.
					if (bdImpTotal.compareTo(bdImpTotalCalculado) != 0) {
						if (dl.getError() == Codes.OK)
							dl.setError(Codes.WARN);
						
						textoErrorLogico += ("El importe total del fichero calculado (" + bdImpTotalCalculado + ") no coincide con el "
								+ "reflejado en el registro de totales (" + bdImpTotal + ").");
						dl.setLiteralError(textoErrorLogico);
					}
					
					// Characters 43 to 50 hold the declared operation count.
					String strNumOperaciones = registro.substring(43, 51);
					long lNumOperaciones = Long.parseLong(strNumOperaciones);
					
					if (lNumOperaciones != lNumOperacionesCalculado) {
						if (dl.getError() == Codes.OK)
							dl.setError(Codes.WARN);
						
						textoErrorLogico += ("El número total de operaciones del fichero calculado (" + lNumOperacionesCalculado + ") no coincide "
								+ "con el reflejado en el registro de totales (" + lNumOperaciones + ").");
						dl.setLiteralError(textoErrorLogico);
					}
					
					DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[SafeList.safeListPago(listaPagos).size()];
					for (int nP = 0; nP < SafeList.safeListPago(listaPagos).size(); nP++) 
						pagos[nP] = SafeList.safeListPago(listaPagos).get(nP);
					
					dl.setNPagos(SafeList.safeListPago(listaPagos).size());
					dl.setPagos(pagos);
					// The stored total is the computed one, not the value read from the totals
					// record.
					dl.setImporteTotal(bdImpTotalCalculado);
					dl.setImporteMayor(bdImpMayor);

					datosFicherosLeidos.add(dl);
					nFicherosLogicos++;					
				}	
			}

			// The end-of-file checks look only at the flags of the last logical file. After a
			// break the error is already ERROR_FICHERO, so the inner conditions keep the message
			// set at the break. An empty file ends here with an empty list.
			if (!bHayPrimerReg) {
				if (error == Codes.OK || error == Codes.WARN) {
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
					setTextoError(textoErrorLogico);
				}
				return;
			}

			if (!bHayIndivReg) {
				if (error == Codes.OK || error == Codes.WARN) {
					textoErrorLogico += "No se ha encontrado ningún Registro de operación individual. ";
					error = Codes.ERROR_FICHERO;
					setTextoError(textoErrorLogico);
				}
				return;
			}
			
			// A last logical file without totals is not added, while earlier complete ones stay in
			// the list.
			if (!bHayFinReg && (error == Codes.OK || error == Codes.WARN)) {
				error = Codes.ERROR_FICHERO;
				textoErrorLogico += "No se ha encontrado el Registro de totales.";
				setTextoError(textoErrorLogico);
			}			

		} catch (IOException ioe) {
			// Logical files already added are kept.
			error = Codes.ERROR_ABRIR_ENTRADA;
			ioe.printStackTrace();
		} catch (Exception e) {
			// Any other failure, for example a non-numeric field, marks the whole read as
			// ERROR_FICHERO.
			error = Codes.ERROR_FICHERO;
			setTextoError("Excepcion inesperada durante la lectura del fichero");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the field itself, so callers see the same list the reader filled.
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
