/*
 * Reads a direct-debit XML file as a StAX stream and fills a DatosLeidos with the presenter id,
 * the payment blocks, the currency, the computed total and the largest amount. The field ambitoXml
 * records which section is open (group header, payment block, creditor scheme id, creditor
 * account), so that shared tags such as Id, CtrlSum or NbOfTxs are routed to the right place.
 * Declared operation counts and control sums are checked against values computed from the amounts,
 * per payment block and for the whole file. Each mismatch adds text to the error literal and a
 * FileValidationsTO entry. The resulting code is always stored in dl before returning.
 */
package com.qualadex.editran.FicherosXML;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;
import com.qualadex.editran.utilidades.ValidaIBAN;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LecturaADE {

	private static final Log LOG = LogFactory.getLog(LecturaADE.class);
	/**
	 * Created on the first call and then reused, so a later call on the same instance writes into
	 * the same DatosLeidos.
	 */
	private DatosLeidos dl = null;
	int nFichero = 0;
	
	////Entorno xml
	enum AmbitoXml {
		/**
		 * FUERA means no tracked section is open; the _GRP values sit inside the group header and
		 * the _PMT values inside a payment block.
		 */
		FUERA,
		GRPHDR,
		PMTINF,
		ORGID_GRP,
		PRVTID_GRP,
		CDTRSCHEMEID_PMT,
		PRVTID_PMT,
		CDTRACCT_PMT
	}
	/**
	 * Kept as a field rather than a local, so its value carries over between calls on the same
	 * instance.
	 */
	AmbitoXml ambitoXml = AmbitoXml.FUERA;
	
	
	/**
	 * Leemos los datos relevantes del presentador, pagos y acreedores de un fichero XML de ADEUDOS.
	 *  
	 * @param  strFichero	String con el nombre del fichero XML a procesar
	 * @param lenguaje
	 * @param strEncoding
	 * @throws XMLStreamException
	 */
	public void LeeDatosADE(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) throws XMLStreamException {
		// Each payment block is added here when its end tag is read; the list becomes an array
		// only at END_DOCUMENT.
		List<DatosLeidos.Pago> pagos = new ArrayList<>();
		DatosLeidos.Pago pago = null;
		if (dl == null) {
			dl = new DatosLeidos();	
		}
		
		// Severity only rises: OK becomes WARN on data mismatches, and OK or WARN becomes
		// ERROR_FICHERO on a malformed amount or a stream error.
		Codes error = Codes.OK;

		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje);
			BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
			InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(strEncoding))){
			LOG.debug("InputStreamReader encoding: " + reader.getEncoding());
		
			//Lectura del XML mediante StAX
			Source xmlFile= new javax.xml.transform.stream.StreamSource(reader);
			XMLInputFactory xmlif = XMLInputFactory.newInstance();
			// Disabling external entities and DTD support means the reader resolves nothing
			// outside the file itself.
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xmlsr = xmlif.createXMLStreamReader(xmlFile);
			String tag = null;

			String textoError = "";
			String strIdPres = "";
			List<FileValidationsTO> lstValidations = new ArrayList<>();

			int eventType = 0;
			// A value of -1 in the "Leido" variables means the file declared nothing, so its check
			// is skipped; the calculated values start at zero. importeMayorTmp stays -1 if no
			// amount is read.
			BigDecimal importeMayorTmp = new BigDecimal(-1); 
			BigDecimal importeTotalCalculado = new BigDecimal(0);
			BigDecimal importeTotalLeido = new BigDecimal(-1); 
			BigDecimal importeTotalPagoCalculado = new BigDecimal(0);
			BigDecimal importeTotalPagoLeido = new BigDecimal(-1);
			long numOperacionesTotalCalculado = 0;
			long numOperacionesTotalLeido = -1;
			long numOperacionesTotalPagoCalculado = 0;
			long numOperacionesTotalPagoLeido = -1;

			try {	
				while (xmlsr.hasNext() ) {
					eventType = xmlsr.next();
					if (eventType == XMLEvent.START_ELEMENT){
						//Leemos el inicio de un elemento xml
						tag = xmlsr.getLocalName();
						switch (tag) {	
							case "Document":
								if (xmlsr.getNamespaceURI() != null) {
									try {
										// Keeps the namespace from its last "pain.00" onward; for
										// example ...xsd:pain.008.001.02 gives "pain.008.001.02".
										// If that text is absent, lastIndexOf returns -1,
										// substring throws, and the empty catch leaves the xsd
										// unset.
										dl.setXsd(xmlsr.getNamespaceURI().substring(xmlsr.getNamespaceURI().lastIndexOf("pain.00")));
									} catch (Exception e) {}
								}
								break;
							case "CstmrDrctDbtInitn":
							case "CstmrPmtStsRpt":
							case "CstmrPmtRvsl":
								dl.setNorma(Normas.ADEUDOS);
								break;
							case "GrpHdr":
								ambitoXml = AmbitoXml.GRPHDR;
								break;
							case "CtrlSum":
								//RECUPERAMOS EL IMPORTE TOTAL LEIDO Y NO EL CALCULADO
								String strAux = xmlsr.getElementText().trim();
								BigDecimal bigAux = null;
								try {
									bigAux = new BigDecimal(strAux);
								} catch(NumberFormatException nfe) {
									if (error.equals(Codes.OK)) {
										error = Codes.WARN;
									}
									textoError += "El importe total "+strAux+" no tiene un formato v\u00e1lido.";
									FileValidationsTO fileValid = new FileValidationsTO();
									fileValid.setKey("CtrlSum");
									fileValid.setTotal(strAux);
									lstValidations.add(fileValid);
								}
								// A parsed value counts only inside the group header (file total)
								// or a payment block (block total); in any other scope it is
								// dropped.
								if (bigAux != null) {
									if (ambitoXml == AmbitoXml.GRPHDR) {
										importeTotalLeido = bigAux;
									} else if (ambitoXml == AmbitoXml.PMTINF) {
										importeTotalPagoLeido = bigAux;
									}
								}
								break;
							case "NbOfTxs":
								//RECUPERAMOS EL NUMERO TOTAL DE LEIDO Y NO EL CALCULADO
								strAux = xmlsr.getElementText().trim();
								long auxLong = -1;
								try {
									auxLong = Long.parseLong(strAux);
								} catch(NumberFormatException nfe) {
									if (error.equals(Codes.OK)) {
										error = Codes.WARN;
									} 
									textoError += "El n\u00famero de operaciones "+strAux+" no tiene un formato v\u00e1lido. ";
									FileValidationsTO fileValid = new FileValidationsTO();
									fileValid.setKey("NbOfTxs");
									fileValid.setTotal(strAux);
									lstValidations.add(fileValid);
								}
								if (auxLong != -1) {
									if (ambitoXml == AmbitoXml.GRPHDR) {
										numOperacionesTotalLeido = auxLong;
									} else if (ambitoXml == AmbitoXml.PMTINF) {
										numOperacionesTotalPagoLeido = auxLong;
									}
								}
								break;
								
							case "OrgId":
								// A scope only narrows from its expected parent. The group header
								// scope then holds until GrpHdr closes, because no end case exists
								// for OrgId or PrvtId.
								if (ambitoXml == AmbitoXml.GRPHDR) {
									ambitoXml = AmbitoXml.ORGID_GRP;
								}
								break;
							case "PrvtId":
								if (ambitoXml == AmbitoXml.GRPHDR) {
									ambitoXml = AmbitoXml.PRVTID_GRP;
								} else if (ambitoXml == AmbitoXml.CDTRSCHEMEID_PMT) {
									ambitoXml = AmbitoXml.PRVTID_PMT;
								}
								break;

							case "Id":
								if ((ambitoXml == AmbitoXml.ORGID_GRP) || (ambitoXml == AmbitoXml.PRVTID_GRP)) {
									// The second argument is true only for an Id element; BIC, LEI
									// and birth details pass false.
									dl.setIdPresentador(xmlsr.getElementText(), true);
								} else if ((ambitoXml == AmbitoXml.PRVTID_PMT) && (pago.getIdFiguraPago().isEmpty())) {
									pago.setIdFiguraPago(xmlsr.getElementText(), true);
								}
								break;
							case "BICOrBEI":
							case "AnyBIC":
							case "LEI":
								if (ambitoXml == AmbitoXml.ORGID_GRP) {
									dl.setIdPresentador(xmlsr.getElementText(), false);
								}
								break;
							case "BirthDt":
							case "PrvcOfBirth":
							case "CityOfBirth":
								if (ambitoXml == AmbitoXml.PRVTID_GRP) {
									// Birth details are appended in document order with no
									// separator. CtryOfBirth completes the value and sets it as
									// the presenter id.
									strIdPres += xmlsr.getElementText().trim();
								}
								break;
							case "CtryOfBirth":
								if (ambitoXml == AmbitoXml.PRVTID_GRP) {
									strIdPres += xmlsr.getElementText().trim();
									dl.setIdPresentador(strIdPres, false);
								}
								break;
								
							case "PmtInf":
							case "OrgnlPmtInfAndSts": 
							case "OrgnlPmtInfAndRvsl": 
								// Each block type gets a new Pago; the per-block counters are
								// reset when the block ends, not here.
								pago = dl.new Pago();
								ambitoXml = AmbitoXml.PMTINF;
								break;
							case "CdtrSchmeId":
								if (ambitoXml == AmbitoXml.PMTINF) {
									ambitoXml = AmbitoXml.CDTRSCHEMEID_PMT;
								}
								break;
							case "CdtrAcct":
								if (ambitoXml == AmbitoXml.PMTINF) {
									ambitoXml = AmbitoXml.CDTRACCT_PMT;
								}
								break;
							case "IBAN":
								if (ambitoXml == AmbitoXml.CDTRACCT_PMT) {
									String iban = xmlsr.getElementText().trim();
									//Validamos el IBAN de la cuenta
									if (!ValidaIBAN.validaIBAN(iban)) {
										if (error.equals(Codes.OK)) {
											error = Codes.WARN;
										}
										textoError += "El n\u00ba de cuenta "+iban+" no es v\u00e1lido. ";
										FileValidationsTO fileValid = new FileValidationsTO();
										fileValid.setKey("IBAN");
										fileValid.setTotal(iban);
										lstValidations.add(fileValid);
									} 
									if (pago.getCuenta().isEmpty()) {
										pago.setCuenta(iban);
									}
								}
								break;
							case "InstdAmt": 
							case "RvsdInstdAmt":
								// The currency is overwritten by every amount, so the last one
								// read is kept.
								dl.setMoneda(xmlsr.getAttributeValue(null, "Ccy"));
								String straux = xmlsr.getElementText().trim();
								BigDecimal aux = null;
								try {
									aux = new BigDecimal(straux);
								} catch(NumberFormatException nfe) {
									/*importe mal formado*/
									if (error.equals(Codes.OK) || error.equals(Codes.WARN)) {
										error = Codes.ERROR_FICHERO;
									}
									textoError += "El importe "+ straux+" no tiene un formato v\u00e1lido. ";
									dl.setLiteralError(textoError);
									// Aborts the whole read. The finally blocks still close the
									// reader and store ERROR_FICHERO, but no payments or totals
									// reach dl.
									return;
								}
								
								if (aux != null) {
									if (aux.compareTo(importeMayorTmp) > 0) {importeMayorTmp = aux;}
									// Example: amounts 10.50 and 4.25 give a block sum of 14.75
									// and a count of 2, and both are added to the file totals too.
									importeTotalPagoCalculado = importeTotalPagoCalculado.add(aux);
									importeTotalCalculado = importeTotalCalculado.add(aux);
								}
								numOperacionesTotalPagoCalculado++;
								numOperacionesTotalCalculado ++;
								break;
				   			default:
				   				break;
						}
					}

					if (eventType == XMLEvent.END_ELEMENT){
						//Leemos el fin de un elemento xml
						tag = xmlsr.getLocalName();
						switch (tag) {
							case "GrpHdr":
								ambitoXml = AmbitoXml.FUERA;
								break;
							case "PmtInf": 
							case "OrgnlPmtInfAndSts": 
							case "OrgnlPmtInfAndRvsl": 
								//Compruebo si va todo correcto en el bloque de pago (nºoperaciones calculadas = nºoperaciones informadas
								pago.setNMovimientos(numOperacionesTotalPagoCalculado);
								pagos.add(pago);
								if ((numOperacionesTotalPagoLeido != -1) && (numOperacionesTotalPagoLeido != numOperacionesTotalPagoCalculado)) {
									if (error.equals(Codes.OK)) {
										error = Codes.WARN;
									}
									textoError += "Pago "+pagos.size()+": el n\u00famero total de operaciones del bloque de pago informado ("+numOperacionesTotalPagoLeido+") no coincide con el calculado ("+numOperacionesTotalPagoCalculado+"). "; 
									FileValidationsTO fileValid = new FileValidationsTO();
									fileValid.setKey("NbOfTxs");
									fileValid.setIndex(pagos.size());
									fileValid.setTotal(String.valueOf(numOperacionesTotalPagoLeido));
									fileValid.setCalculated(String.valueOf(numOperacionesTotalPagoCalculado));
									lstValidations.add(fileValid);
								}
								
								//Comprobar si va todo correcto en el bloque de pago (importe total calculado = importe total informado). Se compara con compareTo; el importe total informado es opcional
								if ((importeTotalPagoLeido.compareTo(new BigDecimal(-1)) != 0) && (importeTotalPagoLeido.compareTo(importeTotalPagoCalculado) != 0)) {
									if (error.equals(Codes.OK)) {
										error = Codes.WARN;
									}
									textoError += "Pago "+pagos.size()+": el importe total del bloque de pago informado ("+importeTotalPagoLeido+") no coincide con el calculado ("+importeTotalPagoCalculado+"). "; 
									FileValidationsTO fileValid = new FileValidationsTO();
									fileValid.setKey("CtrlSum");
									fileValid.setIndex(pagos.size());
									fileValid.setTotal(String.valueOf(importeTotalPagoLeido));
									fileValid.setCalculated(String.valueOf(importeTotalPagoCalculado));
									lstValidations.add(fileValid);
								}
								// Resetting here lets a later block without its own CtrlSum or
								// NbOfTxs skip the checks instead of reusing these values.
								importeTotalPagoCalculado = new BigDecimal(0);
								numOperacionesTotalPagoCalculado = 0;
								importeTotalPagoLeido = new BigDecimal(-1);
								numOperacionesTotalPagoLeido = -1;
								ambitoXml = AmbitoXml.FUERA;
								break;
							case "CdtrSchmeId":
							case "CdtrAcct":
								// Closing either creditor section returns to the enclosing payment
								// block, so later IBAN or Id tags are read in that context.
								ambitoXml = AmbitoXml.PMTINF;
								break;	
							case "DtAndPlcOfBirth":
								strIdPres = "";
								break;
				   			default:
				   				break;
						}
					}

		   			//Se ha terminado de leer el fichero
					if (eventType == XMLStreamConstants.END_DOCUMENT) {
		   				DatosLeidos.Pago[] pagosBis = new DatosLeidos.Pago[SafeList.safeListPago(pagos).size()];
		   				for (int nP = 0; nP < SafeList.safeListPago(pagos).size(); nP++){
		   					pagosBis[nP] = pagos.get(nP);
		   				}
		   				dl.setNPagos(SafeList.safeListPago(pagos).size());
		   				dl.setPagos(pagosBis);
		   				// The stored total is the computed sum; the declared CtrlSum is used only
		   				// for the comparison below.
		   				dl.setImporteTotal(importeTotalCalculado);//Ponemos el importe total CALCULADO
		   				
		   				//Verificamos si información importante está bien...
						if ((numOperacionesTotalLeido != -1) && (numOperacionesTotalLeido != numOperacionesTotalCalculado)) {
							if (error.equals(Codes.OK)) {
								error = Codes.WARN;
							}
							textoError += "El n\u00famero total de operaciones del fichero informado ("+numOperacionesTotalLeido+") no coincide con el calculado ("+numOperacionesTotalCalculado+"). "; 
							FileValidationsTO fileValid = new FileValidationsTO();
							fileValid.setKey("NbOfTxs");
							fileValid.setTotal(String.valueOf(numOperacionesTotalLeido));
							fileValid.setCalculated(String.valueOf(numOperacionesTotalCalculado));
							lstValidations.add(fileValid);
						}				
						if ((importeTotalLeido.compareTo(new BigDecimal(-1)) != 0) && (importeTotalLeido.compareTo(importeTotalCalculado) != 0)) {
							if (error.equals(Codes.OK)) {
								error = Codes.WARN;
							}
							textoError += "El importe total del fichero informado ("+importeTotalLeido+") no coincide con el calculado ("+importeTotalCalculado+"). ";
							FileValidationsTO fileValid = new FileValidationsTO();
							fileValid.setKey("CtrlSum");
							fileValid.setTotal(String.valueOf(importeTotalLeido));
							fileValid.setCalculated(String.valueOf(importeTotalCalculado));
							lstValidations.add(fileValid);
						}

						dl.setImporteMayor(importeMayorTmp);
						dl.setError(error);
						dl.setLiteralError(textoError);
						dl.setLstValidationsTO(lstValidations);
					}
					
		   		}
		   	} catch (XMLStreamException xse) {
				// END_DOCUMENT was not reached, so dl keeps only what was set before the failure.
				if (error.equals(Codes.OK) || error.equals(Codes.WARN)) {
					error = Codes.ERROR_FICHERO;
				}
				LOG.error(error.getMensaje(),xse);
		   	} finally {
		   		// Closes the stream reader; the try-with-resources closes the character reader and
		   		// input streams.
		   		xmlsr.close();	
		   	}

		} catch (Exception e) {
			// Any other failure, including opening the file or a bad encoding name, replaces the
			// current code with ERROR_ABRIR_ENTRADA.
			error = Codes.ERROR_ABRIR_ENTRADA;
			LOG.error(error.getMensaje(),e);
		} finally {
			// Runs on every exit path, including the early return for a malformed amount.
			dl.setError(error);
		}

	}
	
	/**
	 * Returns null until LeeDatosADE has been called once.
	 */
	public DatosLeidos getDatosLeidos() {
		return this.dl;
	}
	
}
