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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;

public class LecturaAEB63 {

	List<DatosLeidos> datosFicherosLeidos = new ArrayList<DatosLeidos>(); // Lista de datos leidos, uno si el fichero es lógico, o varios si es físico.
	int nFicherosLogicos = 0;

	Codes error = Codes.OK;
	String textoErrorGeneral = ""; // Mensajes de error genericos
	
	/**
	 * Keyed by insertion order from 0. Each value is a single-entry map from debtor NIF to debt
	 * identifier.
	 */
	Map<Integer, HashMap<String,String>> hmComprobarRepetidos = new HashMap<Integer, HashMap<String,String>>();
	
	private static String strIdTrozo = "==Trozo==";

	/**
	 * Reads a flat AEB63 file that may hold several logical files. Each one is a header (4),
	 * detail records (6) and a totals record (8). Results are kept in the fields, which are not
	 * reset here, so a second call on the same instance adds to the earlier results.
	 */
	public void LeeDatosAEB63(String filePath, Parametros.Lenguaje fileLenguaje, String fileEncoding) {
	
	// The BOM is dropped before decoding, so the first character of the first record is its record
	// type.
	try
	{
		// Abrimos el fichero
		try (InputStream input = ManejoFicheros.abrirPlanoLectura(filePath,fileLenguaje);
			
			 BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
		     InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(fileEncoding));) {

			DatosLeidos dl = null; // Objeto donde se guardararn los datos leidos de cada fichero lógico
			DatosLeidos.Pago pago = null; // Pago del fichero lógico
			List<DatosLeidos.Pago> listaPagos = new ArrayList<DatosLeidos.Pago>(); // Pagos a efectuar de cada fichero lógico
			String registro = ""; // Registro leido del fichero
			String textoErrorLogico = ""; // Texto de errores en el fichero lógico
			String strFase = ""; // Fase del fichero (Retención/Sancion/Levantamiento)
			String strTrozoPendiente = ""; // Por si quedaba un trozo pendiente del registro anterior, lo guardamos y leeremos otro

			List<FileValidationsTO> lstValidations = new ArrayList<FileValidationsTO>();

			/*
			 * Para cuasdrar los importes han de coincidir el sumatorio de los importes del L6 de retencion, sanciones 
			 * para el L8 correspondiente
			 *  L6 de los levantamientos --> L8 de los levantamientos.
			 */
			BigDecimal bdSumaImportesEmbargarCalculado = new BigDecimal(0);   // Suma calculada para el total de embargo
			BigDecimal bdSumaImportesLevantarCalculado = new BigDecimal(0);   // Suma calculada para el total de levantamiento
			BigDecimal bdImpMayor = new BigDecimal(0);

			long lNumRegistrosCalculado = 0 ;// Número de registros calculado (se va incrementando)
			long lNumRegsDetalle = 0 ; // Número de Registro de Detalle del fichero lógico (para el informe de validaciones)
			
			boolean bHayCabeceraReg = false;
			boolean bHayDetalleReg = false;
			boolean bHayFinReg = false;

			int nPos = 0;
			
			// Each call returns one record, or null at end of input. When the returned text
			// contains the "==Trozo==" marker, what follows it is a leftover piece that is passed
			// back on the next call, so it must be split off before the record is parsed.
			while ((registro = Lectura.leerRegistro(reader, fileEncoding, strTrozoPendiente,650)) != null) {
			
				// Only a marker found after the first character splits the record. indexOf returns
				// 0 for a marker at the very start and -1 when it is absent, and neither case
				// splits.
				if ((nPos = registro.indexOf(strIdTrozo)) > 0)
				{
					// Recuperamos el trozo pendiente (si lo hay)
					strTrozoPendiente = registro.substring(nPos+strIdTrozo.length());
					registro = registro.substring(0, nPos);
				}				
				
				// Cogemos el primer caracter de la línea correspondiente al tipo de registro
				String tipoRegistro = registro.substring(0, 1);
					
				if (tipoRegistro.contentEquals("4"))  // Registro de Cabecera
				{
					// Comprobamos que la versión sea AEB63 - El código está en las posiciones 111 a 115.
					String strVersion = registro.substring(111, 116);

					if (!strVersion.contentEquals("63033"))
					{
						// The global code only moves up from OK or WARN, so the first hard error
						// is kept and a later one cannot overwrite it. Every hard error also stops
						// reading.
						if (error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_NORMA_NO_TRATADA;
						
						textoErrorLogico = textoErrorLogico.concat("Número de versión " + strVersion + " no permitido para el formato AEB 63");
						setTextoError(textoErrorLogico);
						break;
					}
					else
					{
						// Leemos los datos del Registro de Cabecera

						// Fase del fichero -  Código 
						strFase = registro.substring(23, 24);

						// Only phases 3 and 5 are processed. Phases 1, 2, 4 and 6 are recognised
						// but rejected with their own message, and any other value is reported as
						// invalid. Both cases stop reading.
						if (!strFase.contentEquals("3") && !strFase.contentEquals("5"))  // Retención o Levantamiento
						{
							if (!strFase.contentEquals("1") && !strFase.contentEquals("2") && !strFase.contentEquals("4") && !strFase.contentEquals("6"))  
							{
								// Ese codigo no es un valor válido de fase
								textoErrorLogico = textoErrorLogico + strFase + " no es un valor permitido para identificar la fase del formato AEB63. ";
							}
							else
							{
								// El fichero es del tipo AEB63, pero la fase no es una de las tratadas por el programa
								textoErrorLogico = textoErrorLogico + "El fichero es de la norma AEB63, pero la fase " + strFase
										+ " no es una de las tratadas por este software. ";
							}
							setTextoError(textoErrorLogico);
							if (error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_NORMA_NO_TRATADA;
							break;
						}
						else
						{										
							if (bHayCabeceraReg && !bHayFinReg) // Quiere decir que se ha encontrado Cabecera pero no se ha encontrado Fin Registro
							{
								textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de totales. ";
								setTextoError(textoErrorLogico);
								if (error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_FICHERO;
								break;
							}
							else
							{
								bHayFinReg = false;
								bHayDetalleReg = false;
								bHayCabeceraReg = false;

								// Duplicates are checked only within the current logical file,
								// because the map is replaced on each accepted header.
								hmComprobarRepetidos = new HashMap<Integer, HashMap<String,String>>();

								dl = new DatosLeidos();
								dl.setError(Codes.OK);
								dl.setNorma(Normas.AEB63); // Guardamos que tipo de norma es

								pago = dl.new Pago();
								listaPagos = new ArrayList<DatosLeidos.Pago>();

								bdSumaImportesEmbargarCalculado = new BigDecimal(0);   // Suma calculada para el total de embargo
								bdSumaImportesLevantarCalculado = new BigDecimal(0);   // Suma calculada para el total de levantamiento
								bdImpMayor = new BigDecimal(0);

								lNumRegistrosCalculado = 0;
								lNumRegsDetalle = 0;
								// The header counts as record 1, so the count compared with the
								// totals record includes the header, the details and the totals
								// record itself. A header, three details and a totals record give
								// 5.
								lNumRegistrosCalculado++;
	
								textoErrorLogico = "";
								// The message restarts for every logical file, prefixed with its
								// one-based number.
								textoErrorLogico = "Fichero lógico " + (nFicherosLogicos + 1) + " - ";

								bHayCabeceraReg = true;
								
								// Nine characters at zero-based positions 56 to 64.
								String idEmisor = registro.substring(56, 65);
								pago.setIdFiguraPago(idEmisor, true);
							}
						}
					}						
				}
				else if (tipoRegistro.contentEquals("6")) // Detalle de deuda
				{
					if (bHayCabeceraReg)
					{
						bHayDetalleReg = true;
						
						// The NIF is nine characters at positions 1 to 9. The debt identifier is
						// 13 characters at positions 106 to 118.
						String nifDeudor = registro.substring(1, 10);						
						String idDeuda = registro.substring(106, 119);
		
						boolean bRepetidos = ComprobarRepetidos(nifDeudor, idDeuda);
						if (bRepetidos)
						{
							// Problems inside a detail or totals record only raise the logical
							// file's own code to WARN. The global code is not touched and reading
							// continues.
							if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
							
			 				textoErrorLogico = textoErrorLogico + "El fichero tiene más de un registro de detalle para los mismos NIF de Deudor e Identificador de Deuda: " + nifDeudor.trim() + "-" + idDeuda + ". " ;
							dl.setLiteralError(textoErrorLogico); 
							
							FileValidationsTO fileValid = new FileValidationsTO();
							fileValid.setKey("global");
							fileValid.setTextError("Atención: el fichero tiene más de un registro de detalle para los mismos NIF de Deudor e Identificador de Deuda.");
							lstValidations.add(fileValid);
						}
						
						// Posiciones 119 - 133 (15 posiciones): Importe total a embargar/sancionar
						// Posiciones 142 en adelante: Tabla de retenciones.

						// Importe a embargar en cada registro (para comprobar coincidencia con los datos de Contadores)
						String strImporteEmbargarTotal = registro.substring(119, 134);
						// Amounts are stored as whole cents: "000000000012345" parses to 12345.0
						// and becomes 123.45. Fifteen digits stay below 2^53, so the double holds
						// them exactly. A blank or non-numeric field throws NumberFormatException.
						// A value that needs more than two decimals makes setScale(2) throw
						// ArithmeticException. Both end in the general catch with ERROR_FICHERO.
						BigDecimal bdImporteEmbargarTotalLeido = BigDecimal.valueOf(Double.parseDouble(strImporteEmbargarTotal)).divide(new BigDecimal(100)).setScale(2);
						// The embargo sum is kept in every phase, but it is compared with the
						// totals record and stored only for phase 3.
						bdSumaImportesEmbargarCalculado = bdSumaImportesEmbargarCalculado.add(bdImporteEmbargarTotalLeido);
						
						if (strFase.contentEquals("3"))
						{
							// In phase 3 the largest amount comes from the embargo field. In phase
							// 5 it comes from the amount to lift further down.
							if (bdImporteEmbargarTotalLeido.compareTo(bdImpMayor)>0)
								bdImpMayor = bdImporteEmbargarTotalLeido;
						}

						// Los 6 IBAN que pueda tener el registro
						String strCuenta1 = registro.substring(174, 198);
						// The six table entries are 41 characters apart. IBANs start at 174, 215,
						// 256, 297, 338 and 379 and are 24 characters each. Each entry's 15-digit
						// retained amount follows at 200, 241, 282, 323, 364 and 405. A blank IBAN
						// is not validated.
						if (strCuenta1.trim().length()> 0)  // Si no tiene el IBAN informado no habrá error
						{
							if (!ValidaIBAN.validaIBAN(strCuenta1))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
				 				// The counter is only incremented after the detail is processed,
				 				// so adding 1 gives this record's position in the logical file.
				 				// The first detail after the header is reported as record 2.
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta1 + " no es válido. " ;
				 				
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								// Zero-based index of the detail record, taken before
								// lNumRegsDetalle is incremented at the end of the block.
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta1);
								lstValidations.add(fileValid);
							}
						}
						
						String strCuenta2 = registro.substring(215, 239);
						if (strCuenta2.trim().length()> 0)
						{
							if (!ValidaIBAN.validaIBAN(strCuenta2))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta2 + " no es válido. " ;
				 				
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta2);
								lstValidations.add(fileValid);
							}
						}
						
						String strCuenta3 = registro.substring(256,  280);
						if (strCuenta3.trim().length()> 0)
						{
							if (!ValidaIBAN.validaIBAN(strCuenta3))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta3 + " no es válido. " ;
				 				
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta3);
								lstValidations.add(fileValid);
							}
						}
							
						String strCuenta4 = registro.substring(297,  321);
						if (strCuenta4.trim().length()> 0)
						{
							if (!ValidaIBAN.validaIBAN(strCuenta4))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta4 + " no es válido. " ;
				 				
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta4);
								lstValidations.add(fileValid);
							}
						}
						
						String strCuenta5 = registro.substring(338,  362);
						if (strCuenta5.trim().length()> 0)
						{
							if (!ValidaIBAN.validaIBAN(strCuenta5))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta5 + " no es válido. " ;
				 				
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta5);
								lstValidations.add(fileValid);
							}
						}

						String strCuenta6 = registro.substring(379,  403);
						if (strCuenta6.trim().length()> 0)
						{
							if (!ValidaIBAN.validaIBAN(strCuenta6))
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);

								textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el nº de cuenta " + strCuenta6 + " no es válido. " ;

								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("IBAN");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(strCuenta6);
								lstValidations.add(fileValid);
							}
						}
						
						if (strFase.contentEquals("5"))  // Levantamiento
						{
							// Importe retenido total informado en el registro
							String strImporteRetenidoTotalLeido = registro.substring(142, 157);				
							BigDecimal bdImporteRetenidoTotalLeido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenidoTotalLeido)).divide(new BigDecimal(100)).setScale(2);
							
							// Tabla de retenciones: se suman los seis importes retenidos
							
							// Importe retenido en el primer trozo de la tabla
							String strImporteRetenido1Leido = registro.substring(200,  215);
							BigDecimal bdImporteRetenido1Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido1Leido)).divide(new BigDecimal(100)).setScale(2);

							BigDecimal bdSumaImportesRetenidosRegistroCalculado = new BigDecimal(0);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido1Leido);

							// Importe retenido en el segundo trozo de la tabla
							String strImporteRetenido2Leido = registro.substring(241, 256);
							BigDecimal bdImporteRetenido2Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido2Leido)).divide(new BigDecimal(100)).setScale(2);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido2Leido);

							// Importe retenido en el tercer trozo de la tabla
							String strImporteRetenido3Leido = registro.substring(282, 297);
							BigDecimal bdImporteRetenido3Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido3Leido)).divide(new BigDecimal(100)).setScale(2);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido3Leido);

							// Importe retenido en el cuarto trozo de la tabla
							String strImporteRetenido4Leido = registro.substring(323, 338);
							BigDecimal bdImporteRetenido4Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido4Leido)).divide(new BigDecimal(100)).setScale(2);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido4Leido);

							// Importe retenido en el quinto trozo de la tabla
							String strImporteRetenido5Leido = registro.substring(364, 379);
							BigDecimal bdImporteRetenido5Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido5Leido)).divide(new BigDecimal(100)).setScale(2);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido5Leido);
							
							// Importe retenido en el sexto y último trozo de la tabla
							String strImporteRetenido6Leido = registro.substring(405, 420);
							BigDecimal bdImporteRetenido6Leido = BigDecimal.valueOf(Double.parseDouble(strImporteRetenido6Leido)).divide(new BigDecimal(100)).setScale(2);

							bdSumaImportesRetenidosRegistroCalculado = bdSumaImportesRetenidosRegistroCalculado.add(bdImporteRetenido6Leido);

							if (bdImporteRetenidoTotalLeido.compareTo(bdSumaImportesRetenidosRegistroCalculado) != 0)
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
								
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el importe total retenido informado (" + bdImporteRetenidoTotalLeido + ") no coincide con el calculado (" + bdSumaImportesRetenidosRegistroCalculado + "). ";
								dl.setLiteralError(textoErrorLogico); 
								
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("totalAmount");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(String.valueOf(bdImporteRetenidoTotalLeido));
								fileValid.setCalculated(String.valueOf(bdSumaImportesRetenidosRegistroCalculado));
								lstValidations.add(fileValid);
							}
																				
							// El importe total a levantar de cada registro se acumula para comprobarlo 
							// con el registro de totales al final.
							
							// Importe a levantar de cada registro - Comprobaciones
							String strImporteLevantarTotal = registro.substring(498,  510);				
							// Amounts to lift use 12-digit fields: the total at 498, then six
							// entries 13 characters apart at 511, 524, 537, 550, 563 and 576.
							BigDecimal bdImporteLevantarTotalLeido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantarTotal)).divide(new BigDecimal(100)).setScale(2);
						
							if (bdImporteLevantarTotalLeido.compareTo(bdImpMayor)>0)
								bdImpMayor = bdImporteLevantarTotalLeido;
							
							// Importe a levantar -  Los seis importes a levantar en cada registro - los sumamos y los comparamos con el total
							
							String strImporteLevantar1 = registro.substring(511,  523);
							BigDecimal bdImporteLevantar1Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar1)).divide(new BigDecimal(100)).setScale(2);
							
							BigDecimal bdSumaImportesLevantarRegistroCalculado = new BigDecimal(0);
					
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar1Leido);
							
							String strImporteLevantar2 = registro.substring(524,  536);
							BigDecimal bdImporteLevantar2Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar2)).divide(new BigDecimal(100)).setScale(2);
							
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar2Leido);
		
							String strImporteLevantar3 = registro.substring(537,  549);
							BigDecimal bdImporteLevantar3Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar3)).divide(new BigDecimal(100)).setScale(2);

							
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar3Leido);
		
							String strImporteLevantar4 = registro.substring(550,  562);
							BigDecimal bdImporteLevantar4Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar4)).divide(new BigDecimal(100)).setScale(2);
							
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar4Leido);
		
							String strImporteLevantar5 = registro.substring(563,  575);
							BigDecimal bdImporteLevantar5Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar5)).divide(new BigDecimal(100)).setScale(2);
							
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar5Leido);
							
							String strImporteLevantar6 = registro.substring(576,  588);
							BigDecimal bdImporteLevantar6Leido = BigDecimal.valueOf(Double.parseDouble(strImporteLevantar6)).divide(new BigDecimal(100)).setScale(2);
						
							bdSumaImportesLevantarRegistroCalculado = bdSumaImportesLevantarRegistroCalculado.add(bdImporteLevantar6Leido);
		
							if (bdImporteLevantarTotalLeido.compareTo(bdSumaImportesLevantarRegistroCalculado) != 0)
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
								
				 				textoErrorLogico = textoErrorLogico + "Registro " + (lNumRegistrosCalculado + 1) + ": el importe total a levantar informado (" + bdImporteLevantarTotalLeido + ") no coincide con el calculado (" + bdSumaImportesLevantarRegistroCalculado + "). ";
								dl.setLiteralError(textoErrorLogico); 
								
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("totalAmount");
								fileValid.setIndex((int) lNumRegsDetalle);
								fileValid.setTotal(String.valueOf(bdImporteLevantarTotalLeido));
								fileValid.setCalculated(String.valueOf(bdSumaImportesLevantarRegistroCalculado));
								lstValidations.add(fileValid);
							}
							
							// The record's informed total feeds the file-level check, not the sum
							// of its six entries. A record whose entries disagree still adds its
							// informed total.
							bdSumaImportesLevantarCalculado = bdSumaImportesLevantarCalculado.add(bdImporteLevantarTotalLeido);							
						}

						lNumRegistrosCalculado++;
						lNumRegsDetalle++;					
					}
					else
					{
						if (error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_FICHERO;
						textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de cabecera. ";
						setTextoError(textoErrorLogico);
						break;
					}
				}
				else if (tipoRegistro.contentEquals("8")) // Totales
				{
					// A totals record is accepted only after at least one detail in the current
					// logical file. Each accepted header resets the flags.
					if (bHayDetalleReg)
					{
						// Detalles del registro de totales
						lNumRegistrosCalculado++;

						bHayFinReg = true;

						// Guardamos el número de registros de embargo detectado de este fichero lógico
						pago.setNMovimientos(lNumRegsDetalle);

						listaPagos.add(pago); // Añadimos a la lista de pagos el creado.
						
						// Número de registros - Código
						String strNumRegsLeido = registro.substring(7, 15);

						// Long.parseLong does not trim, so spaces in this 8-character field throw
						// and end in the general catch.
						long lNumRegsLeido = Long.parseLong(strNumRegsLeido);

						if (lNumRegsLeido != lNumRegistrosCalculado) // Error
						{
							if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
							textoErrorLogico = textoErrorLogico + "El número total de registros del fichero informado (" + lNumRegsLeido + ") no coincide con el número total de registros real ("
									+ lNumRegistrosCalculado + ").";				
							dl.setLiteralError(textoErrorLogico); 
							
							FileValidationsTO fileValid = new FileValidationsTO();
							fileValid.setKey("totalOrders");
							fileValid.setTotal(String.valueOf(lNumRegsLeido));
							fileValid.setCalculated(String.valueOf(lNumRegistrosCalculado));
							lstValidations.add(fileValid);
						}
						
						String strImporteTotalLeido = registro.substring(23, 38);
						BigDecimal bdImporteTotalLeido = BigDecimal.valueOf(Double.parseDouble(strImporteTotalLeido)).divide(new BigDecimal(100)).setScale(2);

						// Other phases never reach this point, because the header rejects them and
						// stops reading.
						if (strFase.contentEquals("3")) // Totales por embargo
						{
							if (bdImporteTotalLeido.compareTo(bdSumaImportesEmbargarCalculado) != 0) // Error
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
								
								textoErrorLogico = textoErrorLogico + "El importe total a embargar del fichero informado (" + bdImporteTotalLeido + ") no coincide con el calculado ("
										+ bdSumaImportesEmbargarCalculado + ").";
								dl.setLiteralError(textoErrorLogico); 
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("totalAmount");
								fileValid.setTotal(String.valueOf(bdImporteTotalLeido));
								fileValid.setCalculated(String.valueOf(bdSumaImportesEmbargarCalculado));
								lstValidations.add(fileValid);
							}
						}
						else if (strFase.contentEquals("5")) // Totales por levantamiento
						{
							if (bdImporteTotalLeido.compareTo(bdSumaImportesLevantarCalculado) != 0) // Error
							{
								if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
								
								textoErrorLogico = textoErrorLogico + "El importe total a levantar del fichero informado (" + bdImporteTotalLeido + ") no coincide con el calculado ("
										+ bdSumaImportesLevantarCalculado + ").";
								dl.setLiteralError(textoErrorLogico); 
								
								FileValidationsTO fileValid = new FileValidationsTO();
								fileValid.setKey("totalAmount");
								fileValid.setTotal(String.valueOf(bdImporteTotalLeido));
								fileValid.setCalculated(String.valueOf(bdSumaImportesLevantarCalculado));
								lstValidations.add(fileValid);
							}
						}

						// Fin del registro de totales
						DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[SafeList.safeListPago(listaPagos).size()];
						for (int nP = 0; nP < SafeList.safeListPago(listaPagos).size(); nP++)
						{
							pagos[nP] = SafeList.safeListPago(listaPagos).get(nP);
						}

						dl.setNPagos(SafeList.safeListPago(listaPagos).size());
						dl.setPagos(pagos);
						
						if (strFase.contentEquals("3")) 
						{
							dl.setImporteTotal(bdSumaImportesEmbargarCalculado);
						}
						else if (strFase.contentEquals("5")) 
						{
							dl.setImporteTotal(bdSumaImportesLevantarCalculado);
						}

						dl.setImporteMayor(bdImpMayor);
						
						dl.setLstValidationsTO(lstValidations);
						
						// Only a logical file closed by a totals record is added to the list. A
						// file cut short by a break is not added.
						datosFicherosLeidos.add(dl); // Añadimos el fichero lógico a la lista

						nFicherosLogicos++; // Pasamos a otro fichero lógico 
					}
					else
					{
						if (error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_FICHERO;	
						textoErrorLogico = textoErrorLogico + "No se ha encontrado ningún Registro de Detalle. ";
						setTextoError(textoErrorLogico);
						break;
					}
				}
			}

			// These checks look only at the flags of the last logical file. Earlier files that
			// reached their totals record have already been added.
			if (!bHayCabeceraReg)
			{
				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de cabecera. ";
					setTextoError(textoErrorLogico);
				}
			}
			else if (!bHayDetalleReg)
			{
				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico = textoErrorLogico + "No se ha encontrado ningún Registro de detalle. ";
					setTextoError(textoErrorLogico);
				}
			}
			else if (!bHayFinReg)
			{
				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de totales.";
					setTextoError(textoErrorLogico);
				}
			}
		}
		}catch (IOException e) {
			error = Codes.ERROR_ABRIR_ENTRADA;
			e.printStackTrace();
		} catch (Exception e) {
			error = Codes.ERROR_FICHERO;
			setTextoError("Excepcion inesperada durante la lectura del fic.hero");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the NIF and debt pair was already seen in this logical file. Otherwise it
	 * stores the pair and returns false. Entries are keyed 0, 1, 2 and so on by insertion, and the
	 * scan relies on those keys having no gaps. Each lookup walks every stored pair.
	 */
	private boolean ComprobarRepetidos(String nifDeudor, String idDeuda)
	{
		String clave = "";
		String valor = "";
		
		for (int i = 0; i < hmComprobarRepetidos.size(); i++)
		{
		    HashMap<String,String> datos = hmComprobarRepetidos.get(i);
			
			// Each stored map holds exactly one entry, so these loops leave its only key and
			// value.
			for (String key : datos.keySet()) 
				 clave = key;
		 
			for (String value : datos.values())
				 valor = value;
		
			if (nifDeudor.contentEquals(clave) && idDeuda.contentEquals(valor))
			{
				// El identificador de pago ya existe
				return true;				
			}
		}

		HashMap<String, String> hmAux = new HashMap<String,String>();
		hmAux.put(nifDeudor, idDeuda);
		hmComprobarRepetidos.put(hmComprobarRepetidos.size(), hmAux);
		
		return false;
	}

	// Devuelve la lista de datos leidos en el fichero. Cada elemento corresponde a un fichero lógico.
	public List<DatosLeidos> getListDatosLeidos() {
		return datosFicherosLeidos;
	}
	
	/**
	 * Counts only logical files that reached their totals record.
	 */
	public int getNumeroFicherosLogicos() {
		return nFicherosLogicos;
	}

	public Codes getError() {
		return error;
	}
	
	/**
	 * Replaces the general message rather than appending to it. Callers pass the accumulated
	 * logical-file text.
	 */
	private void setTextoError(String texto) {
		textoErrorGeneral = texto;
	}

	public String getTextoError() {
		return textoErrorGeneral;
	}
}
