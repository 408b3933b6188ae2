/*
 * Reads a pain.00x-style payment XML file (a transfer initiation or a payment status report) with
 * a StAX pull parser and fills a DatosLeidos with the schema variant, the norm, the presenter id,
 * one Pago per payment block and file-wide totals, largest amount, error code, message text and
 * validation entries. The enum field ambitoXml records which block the reader is in, so that
 * shared tags such as Id, CtrlSum or NbOfTxs are routed by context. Start tags move it inward and
 * end tags move it back out. Per-block counters are checked against the block's declared NbOfTxs
 * and CtrlSum when the block closes and are then reset. File-wide counters are checked against the
 * group header values at END_DOCUMENT. Call LeeDatosTRF first and then getDatosLeidos; dl and
 * ambitoXml are fields that are kept between calls.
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
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// LecturaTRF: lee el fichero de entrada y llena la estructura DatosLeidos
public class LecturaTRF {

    /**
     * Logs the reader's encoding and the failures caught while opening or parsing.
     */
    private static final Log LOG = LogFactory.getLog(LecturaTRF.class);
    /**
     * Created on the first LeeDatosTRF call and reused by later calls on the same instance, so
     * getDatosLeidos returns null until a read has been attempted.
     */
    private DatosLeidos dl = null;
    // Amnbito de lectura del fichero xml
    enum AmbitoXml {FUERA,
        /**
         * FUERA means outside any tracked block. GRPHDR is the group header, and ORGID_GRP and
         * PRVTID_GRP are its organisation and private ids. PMTINF is a payment block; its Dbtr
         * leads to DBTR_PMT and from there to ORGID_PMT or PRVTID_PMT, while DbtrAcct and CtgyPurp
         * lead to DBTRACCT_PMT and CTGYPURP_PMT.
         */
        GRPHDR,
        ORGID_GRP,
        PRVTID_GRP,
        PMTINF,
        DBTR_PMT,
        ORGID_PMT,
        PRVTID_PMT,
        DBTRACCT_PMT,
        CTGYPURP_PMT};
    
    /**
     * Not popped one level at a time: the end of Dbtr, DbtrAcct or CtgyPurp jumps straight back to
     * PMTINF, and the end of GrpHdr or of a payment block jumps to FUERA, so ORGID_GRP and
     * PRVTID_GRP stay set until </GrpHdr>.
     */
    AmbitoXml ambitoXml = AmbitoXml.FUERA;
    // LeeDatosTRF: lee los datos del fichero de entrada y rellena la estructura DatosLeidos
    public void LeeDatosTRF(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) throws XMLStreamException {

        // Payment blocks in document order; each is appended at its closing tag and the list is
        // copied into an array at END_DOCUMENT.
        List<DatosLeidos.Pago> pagos = new ArrayList<>();
        // Block being filled; a new one is created each time PmtInf or OrgnlPmtInfAndSts opens,
        // and the payment-context branches below write into it.
        DatosLeidos.Pago pago = null;

        // Lazy creation keeps the object that a caller may already hold through getDatosLeidos, so
        // a second call refills the same instance.
        if (dl == null) {
            dl = new DatosLeidos();
        }

        // Severity only rises. OK becomes WARN for mismatches and bad header values, and
        // ERROR_FICHERO for an unparsable amount or a stream failure; ERROR_ABRIR_ENTRADA replaces
        // any value when the outer try fails. The outer finally writes the value to dl on every
        // exit path.
        Codes error = Codes.OK;
        // Identificadores compuestos a partir de los datos de nacimiento del presentador y del pago
        String strIdPres = "";
        // Birth date, province, city and country texts are joined in reading order. For example,
        // BirthDt 1980-01-01 followed by CtryOfBirth ES gives 1980-01-01ES. Both ids are cleared
        // at </DtAndPlcOfBirth>.
        String strIdPago = "";       
        // Scratch holder for the trimmed element text, shared by the CtrlSum, NbOfTxs and Cd
        // branches.
        String strAux = "";

        // The BOM wrapper strips a leading byte-order mark before decoding. Try-with-resources
        // closes both streams, even on the early return for a bad amount.
        try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje);
                BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get()) {
            
          // An unknown charset name makes Charset.forName throw, which ends in the outer catch as
          // ERROR_ABRIR_ENTRADA.
          try (InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(strEncoding))) {

            LOG.debug("InputStreamReader encoding: " + reader.getEncoding());
            // The parser gets a Reader, so it works on characters already decoded with strEncoding
            // and does not pick the decoding from the raw bytes.
            Source xmlFile = new StreamSource(reader);
            // Indicamos que la lectura del fichero es de tipo XML
            XMLInputFactory xmlif = XMLInputFactory.newInstance();
            // No se resuelven entidades externas
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Para poder procesarlo creamos un "lector"
            XMLStreamReader xmlsr = xmlif.createXMLStreamReader(xmlFile);
            // Local name without any prefix, so prefixed and unprefixed documents match the same
            // cases.
            String tag = null;
            // One message per finding, each ending in a space, in the order found; it reaches dl
            // only at END_DOCUMENT or when an amount is unparsable.
            String textoError = "";
            // One entry per finding, keyed by tag name (CtrlSum, NbOfTxs or IBAN); block-level
            // mismatches also carry the 1-based block index, file-level ones do not.
            List<FileValidationsTO> lstValidations = new ArrayList<>();
            // Variables auxiliares para la obtencion de dato
            // Importe Mayor, inicializado a -1, ya que el minimo valor a tratar es 0
            BigDecimal importeMayorTmp = new BigDecimal(-1);
            /**
             * @param importeTotalCalculado, Importe total del fichero, calculado a partir de los importes de las operaciones
             * @param importeTotalLeido, Importe total del fichero informado en el tag <CtrlSum> del <GrpHdr>, inicializado a -1
             */
            BigDecimal importeTotalCalculado = new BigDecimal(0);
            // -1 means "not given": the final check is skipped while the value is still -1, so a
            // header that declares a CtrlSum of -1 is treated as absent.
            BigDecimal importeTotalLeido = new BigDecimal(-1);
            /**
             * @param importeTotalPagoCalculado, Importe total del pago, calculado a partir de los importes de sus operaciones
             * @param importeTotalPagoLeido, Importe total del pago, informado en el tag <CtrlSum> del bloque de pago <PmtInf>
             */
            BigDecimal importeTotalPagoCalculado = new BigDecimal(0);
            // Reset to -1 after each block closes, so a block without its own CtrlSum is not
            // checked against the previous block's value.
            BigDecimal importeTotalPagoLeido = new BigDecimal(-1);
            /**
             * @param numOperacionesTotalCalculado, Numero total de operaciones del fichero, calculado a partir de las operaciones leidas
             * @param numOperacionesTotalLeido, Numero total de operaciones del fichero, informado en el tag <NbOfTxs> del <GrpHdr>
             * @param numOperacionesTotalPagoCalculado, Numero total de operaciones del pago, calculado a partir de las operaciones leidas
             * @param numOperacionesTotalPagoLeido, Numero total de operaciones del pago, informado en el tag <NbOfTxs> del bloque de pago <PmtInf>
             */
            long numOperacionesTotalCalculado = 0;
            // Stays -1 when no NbOfTxs is read, and also when the text is unparsable, because
            // auxLong then keeps its -1 marker.
            long numOperacionesTotalLeido = -1;
            long numOperacionesTotalPagoCalculado = 0;
            // Reset to -1 after each block, like importeTotalPagoLeido.
            long numOperacionesTotalPagoLeido = -1;
            
            // Stream errors raised during parsing are turned into ERROR_FICHERO and logged instead
            // of being thrown, and the parser is closed in finally.
            try {
                // Leemos el fichero (mientras haya siguiente)
                while (xmlsr.hasNext()) {
                    // Opteniendo el tipo de dato del siguiente
                    // directriz para saber el tipo de etiqueta que nos encontramos
                    // esto nos da la posibilidad de poder leer unicamente
                    // algunas etiquetas en concreto, las que nos interesen
                    int eventType = xmlsr.next();
                    // Only START_ELEMENT, END_ELEMENT and END_DOCUMENT are acted on.
                    // getElementText moves the reader to the element's own end tag, so the end
                    // events of text tags are consumed there and never reach the END_ELEMENT
                    // switch; none of those tags is listed in it.
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        // Las etiquetas que lee son las de apertura
                        tag = xmlsr.getLocalName();
                        switch (tag) {
                            // Keeps the namespace from its last "pain.00" onward; a namespace
                            // ending in pain.001.001.03 gives pain.001.001.03. If "pain.00" is
                            // absent, lastIndexOf returns -1, substring throws and the empty catch
                            // leaves the xsd in dl unchanged.
                            case "Document":
                                // Queremos el tag 'document' (el primero del fichero) por si en su atributo se indica la version del xsd
                                // Lo poco de lo que nos interesa del fichero
                                if (xmlsr.getNamespaceURI() != null) {
                                    try {
                                        dl.setXsd(xmlsr.getNamespaceURI().substring(xmlsr.getNamespaceURI().lastIndexOf("pain.00")));
                                    } catch (Exception e) {
                                        // No se puede descomponer, no nos interesa
                                    }
                                }
                                break;
                            // Both the initiation root and the status-report root mark the file as
                            // a transfer file.
                            case "CstmrCdtTrfInitn":
                            case "CstmrPmtStsRpt":
                                // TRANSFERENCIAS
                                dl.setNorma(Normas.TRANSFERENCIAS);
                                break;
                            case "GrpHdr":
                                // <GrpHdr>
                                ambitoXml = AmbitoXml.GRPHDR;
                                break;
                            case "CtrlSum":
                                // <CtrlSum>
                                strAux = xmlsr.getElementText().trim();
                                // Stays null on a parse failure, so the assignment below is
                                // skipped and the -1 marker is kept.
                                BigDecimal bigAux = null;

                                try {
                                    // Obtenemos el valor con BigDecimal ya que es la forma optima para manejo de cantidades numericas con valores decimales
                                    bigAux = new BigDecimal(strAux);
                                } catch (NumberFormatException nfe) {
                                    // WARN is set only from OK, so a higher level already recorded
                                    // is not lowered.
                                    if (error == Codes.OK) {
                                        error = Codes.WARN;
                                    }
                                    // Log de error
                                    textoError += "El importe total " + strAux + " no tiene un formato válido. ";
                                    // Format problems in header values are recorded with only the
                                    // raw text: no index and no calculated value.
                                    FileValidationsTO fileValid = new FileValidationsTO();
                                    fileValid.setKey("CtrlSum");
                                    fileValid.setTotal(strAux);
                                    lstValidations.add(fileValid);
                                }
                                if (bigAux != null) {
                                    // A CtrlSum read in any other context is parsed and then
                                    // dropped.
                                    if (ambitoXml == AmbitoXml.GRPHDR) {
                                        // Se esta obteniendo el validador de fichero
                                        importeTotalLeido = bigAux;
                                    } else if (ambitoXml == AmbitoXml.PMTINF) {
                                        // Se esta obteniendo el validador del pago
                                        importeTotalPagoLeido = bigAux;
                                    }
                                }
                                break;
                            case "NbOfTxs":
                                // <NbOfTxs>
                                strAux = xmlsr.getElementText().trim();
                                // -1 is also the failure marker, so a literal NbOfTxs of -1 is
                                // ignored in the same way as unparsable text.
                                long auxLong = -1;
                                try {
                                    auxLong = Long.parseLong(strAux);
                                } catch (NumberFormatException nfe) {
                                    if (error == Codes.OK) {
                                        error = Codes.WARN;
                                    }
                                    textoError += "El número de operaciones " + strAux + " no tiene un formato válido. ";
                                    FileValidationsTO fileValid = new FileValidationsTO();
                                    fileValid.setKey("NbOfTxs");
                                    fileValid.setTotal(strAux);
                                    lstValidations.add(fileValid);
                                }
                                if (auxLong != -1) {
                                    if (ambitoXml == AmbitoXml.GRPHDR) {
                                        numOperacionesTotalLeido = auxLong;
                                    } else if (ambitoXml == AmbitoXml.PMTINF) {
                                        // Se esta obteniendo el validador del pago
                                        numOperacionesTotalPagoLeido = auxLong;
                                    }
                                }
                                break;
                            case "Dbtr":
                                // <Dbtr>
                                if (ambitoXml == AmbitoXml.PMTINF) {
                                    ambitoXml = AmbitoXml.DBTR_PMT;
                                }
                                break;
                            case "OrgId":
                                // The header id and the block debtor id take separate states, so
                                // the Id branch can tell the presenter from the block's party.
                                if (ambitoXml == AmbitoXml.GRPHDR) {
                                    // <OrgId>
                                    ambitoXml = AmbitoXml.ORGID_GRP;
                                } else if (ambitoXml == AmbitoXml.DBTR_PMT) {
                                    // <OrgId>
                                    ambitoXml = AmbitoXml.ORGID_PMT;
                                }
                                break;
                            case "PrvtId":
                                // <PrvtId>
                                if (ambitoXml == AmbitoXml.GRPHDR) {
                                    ambitoXml = AmbitoXml.PRVTID_GRP;
                                } else if (ambitoXml == AmbitoXml.DBTR_PMT) {
                                    // <PrvtId>
                                    ambitoXml = AmbitoXml.PRVTID_PMT;
                                }
                                break;
                            case "Id":
                                // Id elements in any other state are not read, for example the Id
                                // wrapper under DbtrAcct, so the reader goes on to its IBAN child
                                // instead of calling getElementText on an element that holds child
                                // elements. The setter flag is true for Id and false for BIC, LEI
                                // and birth-based ids.
                                if (ambitoXml == AmbitoXml.ORGID_GRP || ambitoXml == AmbitoXml.PRVTID_GRP) {
                                    // <Id>
                                    dl.setIdPresentador(xmlsr.getElementText(), true);
                                } else if (ambitoXml == AmbitoXml.ORGID_PMT || ambitoXml == AmbitoXml.PRVTID_PMT) {
                                    // The first id found wins for the block; later Id, BIC or
                                    // birth-based values are ignored once one is set.
                                    if (pago.getIdFiguraPago().isEmpty()) {
                                        // Si no se ha localizado el Id anteriormente, lo ponemos
                                        pago.setIdFiguraPago(xmlsr.getElementText(), true);
                                    }
                                }
                                break;
                            case "BICOrBEI":
                            case "AnyBIC":
                            case "LEI":
                                // Only organisation ids carry BIC or LEI. The presenter branch has
                                // no emptiness check, so each matching element calls
                                // setIdPresentador again.
                                if (ambitoXml == AmbitoXml.ORGID_GRP) {
                                    // <BICOrBEI>
                                    dl.setIdPresentador(xmlsr.getElementText(), false);
                                } else if (ambitoXml == AmbitoXml.ORGID_PMT) {
                                    if (pago.getIdFiguraPago().isEmpty()) {
                                        // Si no se ha localizado el Id anteriormente, lo ponemos
                                        pago.setIdFiguraPago(xmlsr.getElementText(), false);
                                    }
                                }
                                break;
                            case "BirthDt":
                            case "PrvcOfBirth":
                            case "CityOfBirth":
                                // Parts are appended with no separator; CtryOfBirth completes the
                                // id.
                                if (ambitoXml == AmbitoXml.PRVTID_GRP) {
                                    strIdPres += xmlsr.getElementText().trim();
                                } else if (ambitoXml == AmbitoXml.PRVTID_PMT) {
                                    strIdPago += xmlsr.getElementText().trim();
                                }
                                break;
                            case "CtryOfBirth":
                                if (ambitoXml == AmbitoXml.PRVTID_GRP) {
                                    strIdPres += xmlsr.getElementText().trim();

                                    // The presenter id is set at CtryOfBirth from the parts read
                                    // so far, so any birth parts that come after it are not
                                    // included.
                                    dl.setIdPresentador(strIdPres, false);
                                } else if (ambitoXml == AmbitoXml.PRVTID_PMT) {
                                    strIdPago += xmlsr.getElementText().trim();

                                    if (pago.getIdFiguraPago().isEmpty()) {
                                        // Si no se ha localizado el Id anteriormente, lo ponemos
                                        pago.setIdFiguraPago(strIdPago, false);
                                    }
                                }
                                break;
                            // Both tags open a payment block, and the block is added to pagos only
                            // at its end tag.
                            case "PmtInf":
                            case "OrgnlPmtInfAndSts":
                                // <PmtInf>, ¿Y si viene el tag <lnStrdPmtInf>?
                                pago = dl.new Pago();
                                ambitoXml = AmbitoXml.PMTINF;
                                break;
                            case "DbtrAcct":
                                // <DbtrAcct>
                                if (ambitoXml == AmbitoXml.PMTINF) {
                                    // DbtrAcct is tracked only at block level, so that an IBAN
                                    // belonging to another account in the block is not taken as
                                    // the debtor's.
                                    ambitoXml = AmbitoXml.DBTRACCT_PMT;
                                }
                                break;
                            case "IBAN":
                                // Numero de cuenta
                                if (ambitoXml == AmbitoXml.DBTRACCT_PMT) {
                                    String iban = xmlsr.getElementText().trim();
                                    // An invalid IBAN is only a warning and is still stored as the
                                    // account if none is set yet, so the first IBAN under DbtrAcct
                                    // wins.
                                    if (!ValidaIBAN.validaIBAN(iban)) {
                                        if (error == Codes.OK) {
                                            error = Codes.WARN;
                                        }
                                        // Log de error
                                        textoError += "El nº de cuenta " + iban + " no es válido. ";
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

                            case "CtgyPurp":
                                // Motivo del pago
                                if (ambitoXml == AmbitoXml.PMTINF) {
                                    ambitoXml = AmbitoXml.CTGYPURP_PMT;
                                }
                                break;
                            case "Cd":
                                // Only the first Cd under the block's CtgyPurp sets the transfer
                                // type; Cd elements in other contexts are ignored.
                                if (ambitoXml == AmbitoXml.CTGYPURP_PMT) {
                                    strAux = xmlsr.getElementText().trim();
                                    if (pago.getTipoTransferencia().isEmpty()) {
                                        pago.setTipoTransferencia(strAux);
                                    }
                                }
                                break;
                            case "InstdAmt":
                                // Importe <InstdAmt>
                                // Procesamos atributos para obtener  la moneda
                                dl.setMoneda(xmlsr.getAttributeValue(null, "Ccy"));
                                // Must come after the attribute read: getElementText moves past
                                // the start element, and after that its attributes can no longer
                                // be read.
                                String straux = xmlsr.getElementText().trim();
                                BigDecimal aux = null;
                                try {
                                    // Obtenemos el valor con BigDecimal ya que es la forma optima para manejo de cantidades numericas con valores
                                    // decimales
                                    aux = new BigDecimal(straux);
                                } catch (NumberFormatException nfe) {
                                    // An unparsable amount ends the read: the method returns at
                                    // once, and pagos, totals and validations never reach dl. The
                                    // inner finally, the resource closes and the outer finally
                                    // still run, so dl gets ERROR_FICHERO.
                                    if (error == Codes.OK || error == Codes.WARN) {
                                        error = Codes.ERROR_FICHERO;
                                    }
                                    textoError += "El importe " + straux + " no tiene un formato válido. ";
                                    // Stored here because the END_DOCUMENT branch will not run
                                    // after this return.
                                    dl.setLiteralError(textoError);
                                    return;
                                }
                                if (aux != null) {
                                    // Ponemos el mayor
                                    if (aux.compareTo(importeMayorTmp) > 0) {
                                        importeMayorTmp = aux;
                                    }
                                    // Acumular el dato del movimiento
                                    importeTotalPagoCalculado = importeTotalPagoCalculado.add(aux);
                                    importeTotalCalculado = importeTotalCalculado.add(aux);
                                }
                                // The count is the number of InstdAmt elements seen, whether or
                                // not they sit inside a CdtTrfTxInf.
                                numOperacionesTotalPagoCalculado++;
                                numOperacionesTotalCalculado++;
                                break;
                            // Transaction blocks need no handling of their own; their amounts are
                            // picked up through InstdAmt.
                            case "CdtTrfTxInf":
                                break;
                            default:
                                break;
                        }
                    }
                    if (eventType == XMLStreamConstants.END_ELEMENT) {
                        tag = xmlsr.getLocalName();
                        switch (tag) {
                            case "GrpHdr":
                                ambitoXml = AmbitoXml.FUERA;
                                break;
                            case "PmtInf":
                            case "OrgnlPmtInfAndSts":
                                // </PmtInf>
                                // Ponemos el numero de movimientos
                                pago.setNMovimientos(numOperacionesTotalPagoCalculado);
                                pagos.add(pago);

                                // Validaciones de totales por pago
                                if (numOperacionesTotalPagoLeido != -1 && numOperacionesTotalPagoLeido != numOperacionesTotalPagoCalculado) {
                                    if (error == Codes.OK) {
                                        error = Codes.WARN;
                                    }
                                    textoError += "Pago " + pagos.size() + ": el número total de operaciones del bloque de pago informado ("
                                            + numOperacionesTotalPagoLeido + ") no coincide con el calculado (" + numOperacionesTotalPagoCalculado + "). ";
                                    FileValidationsTO fileValid = new FileValidationsTO();
                                    fileValid.setKey("NbOfTxs");
                                    fileValid.setIndex(pagos.size());
                                    fileValid.setTotal(String.valueOf(numOperacionesTotalPagoLeido));
                                    fileValid.setCalculated(String.valueOf(numOperacionesTotalPagoCalculado));
                                    lstValidations.add(fileValid);
                                }
                                // BigDecimal compareTo ignores scale, so a declared 15.0 matches a
                                // calculated 15.00, where equals would not.
                                if (importeTotalPagoLeido.compareTo(new BigDecimal(-1)) != 0 && importeTotalPagoLeido.compareTo(importeTotalPagoCalculado) != 0) {
                                    if (error == Codes.OK) {
                                        error = Codes.WARN;
                                    }
                                    textoError += "Pago " + pagos.size() + ": el importe total del bloque de pago informado (" + importeTotalPagoLeido
                                            + ") no coincide con el calculado (" + importeTotalPagoCalculado + "). ";
                                    FileValidationsTO fileValid = new FileValidationsTO();
                                    fileValid.setKey("CtrlSum");
                                    fileValid.setIndex(pagos.size());
                                    fileValid.setTotal(String.valueOf(importeTotalPagoLeido));
                                    fileValid.setCalculated(String.valueOf(importeTotalPagoCalculado));
                                    lstValidations.add(fileValid);
                                }
                                // Block counters restart at zero for the next block, while the
                                // file counters keep running.
                                importeTotalPagoCalculado = new BigDecimal(0);
                                numOperacionesTotalPagoCalculado = 0;
                                // Los totales informados son propios de cada bloque de pago
                                importeTotalPagoLeido = new BigDecimal(-1);
                                numOperacionesTotalPagoLeido = -1;
                                // Going straight to FUERA also clears any nested state left open
                                // inside the block.
                                ambitoXml = AmbitoXml.FUERA;
                                break;
                            // Clearing both accumulators stops the birth parts of the header or of
                            // one block from running into the next id.
                            case "DtAndPlcOfBirth":
                                // Ha terminado la info de datos de nacimiento
                                strIdPago = "";
                                strIdPres = "";
                                break;
                            // These three end tags bring the state back to block level, so later
                            // CtgyPurp, Dbtr or DbtrAcct tags in the same block are still
                            // recognised.
                            case "CtgyPurp":
                            case "Dbtr":
                            case "DbtrAcct":
                                ambitoXml = AmbitoXml.PMTINF;
                                break;
                            default:
                                break;
                        }
                    }
                    // Results are stored in dl only here. If an XMLStreamException stops the parse
                    // before this event, only the error code is stored.
                    if (eventType == XMLStreamConstants.END_DOCUMENT) {
                        // Se comprueban el numero de operaciones con el tag leido
                        // Generamos la salida
                        DatosLeidos.Pago[] pagosBis = new DatosLeidos.Pago[SafeList.safeListPago(pagos).size()];
                        for (int nP = 0; nP < SafeList.safeListPago(pagos).size(); nP++) {
                            pagosBis[nP] = SafeList.safeListPago(pagos).get(nP);
                        }
                        dl.setNPagos(SafeList.safeListPago(pagos).size());
                        dl.setPagos(pagosBis);
                        // The stored total is the sum of the amounts read, not the declared
                        // CtrlSum.
                        dl.setImporteTotal(importeTotalCalculado);
                        // The file-level checks use the same -1 "not given" rule as the block
                        // checks, but the entries carry no block index.
                        if (numOperacionesTotalLeido != -1 && numOperacionesTotalLeido != numOperacionesTotalCalculado) {
                            if (error == Codes.OK) {
                                error = Codes.WARN;
                            }
                            textoError += "El número total de operaciones del fichero informado (" + numOperacionesTotalLeido
                                    + ") no coincide con el calculado (" + numOperacionesTotalCalculado + "). ";
                            FileValidationsTO fileValid = new FileValidationsTO();
                            fileValid.setKey("NbOfTxs");
                            fileValid.setTotal(String.valueOf(numOperacionesTotalLeido));
                            fileValid.setCalculated(String.valueOf(numOperacionesTotalCalculado));
                            lstValidations.add(fileValid);
                        }
                        if (importeTotalLeido.compareTo(new BigDecimal(-1)) != 0 && importeTotalLeido.compareTo(importeTotalCalculado) != 0) {
                            if (error == Codes.OK) {
                                error = Codes.WARN;
                            }
                            textoError += "El importe total del fichero informado (" + importeTotalLeido + ") no coincide con el calculado ("
                                    + importeTotalCalculado + "). ";
                            FileValidationsTO fileValid = new FileValidationsTO();
                            fileValid.setKey("CtrlSum");
                            fileValid.setTotal(String.valueOf(importeTotalLeido));
                            fileValid.setCalculated(String.valueOf(importeTotalCalculado));
                            lstValidations.add(fileValid);
                        }
                        // Error code, messages and validations go to dl together, after all checks
                        // have run.
                        dl.setImporteMayor(importeMayorTmp);
                        dl.setError(error);
                        dl.setLiteralError(textoError);
                        dl.setLstValidationsTO(lstValidations);
                    }
                }
            } catch (XMLStreamException xse) {
                // Raised to ERROR_FICHERO; messages, totals and payments gathered so far are not
                // written to dl.
                if (error == Codes.OK || error == Codes.WARN) {
                    error = Codes.ERROR_FICHERO;
                }
                LOG.error(error.getMensaje(), xse);
            } finally {
                // Cerramos el lector del XML
                xmlsr.close();
            }

          }

        } catch (Exception e) {
            // Any other failure (opening the file, building the BOM stream, an unknown charset,
            // creating or closing the parser, or a runtime exception while handling tags) replaces
            // the error with ERROR_ABRIR_ENTRADA.
            error = Codes.ERROR_ABRIR_ENTRADA;
            LOG.error(error.getMensaje(), e);
            return;
        } finally {
            // Runs on every exit path, including both early returns, so dl always holds the final
            // error code.
            dl.setError(error);
        }
    }

    /**
     * @return the dl
     */
    public DatosLeidos getDatosLeidos() {
        // Returns the shared instance that LeeDatosTRF fills; it is null before the first call.
        return dl;
    }
}
