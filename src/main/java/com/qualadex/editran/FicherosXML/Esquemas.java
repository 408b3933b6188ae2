package com.qualadex.editran.FicherosXML;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Codes.TiposXML;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Esquemas {
	//Esquemas de validacion de ficheros XML
	public static final String ESQUEMA_TRF = "pain.001.001.03";
	public static final String ESQUEMA_TRF_R23 = "pain.001.001.09";
	public static final String ESQUEMA_ADE_PRES = "pain.008.001.02";
	public static final String ESQUEMA_ADE_PRES_R23 = "pain.008.001.08";
	public static final String ESQUEMA_ADE_RECH_DEV = "pain.002.001.03";
	public static final String ESQUEMA_ADE_RECH_DEV_R23 = "pain.002.001.10";
	public static final String ESQUEMA_ADE_RETR = "pain.007.001.02";
	public static final String ESQUEMA_ADE_RETR_R23 = "pain.007.001.09";

	private static final Log LOG = LogFactory.getLog(Esquemas.class);
	
	private String strParserErrorTrf; /*Almacenaremos si hay errores al parsear los ficheros de Transferencia*/
	private String strParserErrorAde; /*Almacenaremos si hay errores al parsear los ficheros de Adeudos*/
	private Codes error = Codes.OK;

	
	/**
	 * Builds one Schema from several XSD resources. TRF takes both transfer versions plus both
	 * pain.002 versions. ADE takes the presentation, reject/return and reversal schemas in both
	 * versions. Any other type returns null without setting an error.
	 */
	private Schema CargaEsquemas(Codes.TiposXML tp) throws IOException {
		Schema schema = null;
		String[] arrEsquemas = null;
		String strResource = "resources/";
		String strExt = ".xsd";
		
		if (tp.equals(Codes.TiposXML.TRF)) { 
			arrEsquemas = new String[4];
		
			arrEsquemas[0] = strResource + ESQUEMA_TRF + strExt;
			arrEsquemas[1] = strResource + ESQUEMA_TRF_R23 + strExt;
			arrEsquemas[2] = strResource + ESQUEMA_ADE_RECH_DEV + strExt;
			arrEsquemas[3] = strResource + ESQUEMA_ADE_RECH_DEV_R23 + strExt;
		} else if (tp.equals(Codes.TiposXML.ADE)) {
			arrEsquemas = new String[6];
			
			arrEsquemas[0] = strResource + ESQUEMA_ADE_PRES + strExt;
			arrEsquemas[1] = strResource + ESQUEMA_ADE_RECH_DEV + strExt;
			arrEsquemas[2] = strResource + ESQUEMA_ADE_RETR + strExt;
			arrEsquemas[3] = strResource + ESQUEMA_ADE_PRES_R23 + strExt;
			arrEsquemas[4] = strResource + ESQUEMA_ADE_RECH_DEV_R23 + strExt;
			arrEsquemas[5] = strResource + ESQUEMA_ADE_RETR_R23 + strExt;
		} else {
			return null;
		}

		//Obtenemos los esquemas de validacion del JAR
		InputStream[] iss = new InputStream[arrEsquemas.length];
		
		for (int nE = 0; nE < arrEsquemas.length; nE++) {
			if (arrEsquemas[nE] != null) {
				// The path is resolved from the classpath root, so each file must sit under
				// "resources/" inside the JAR.
				iss[nE] = getClass().getClassLoader().getResourceAsStream(arrEsquemas[nE]);
				
				if (iss[nE] != null) {
					LOG.debug("Cargado el esquema: "+arrEsquemas[nE]);
				} else {
					// A single missing XSD aborts the whole load, so no partial schema is ever
					// built.
					setError(Codes.ERROR_ESQUEMAS_XML);
					LOG.error ("No se ha encontrado el esquema "+arrEsquemas[nE]);
					return null;
				}
			}
		}
		
		Source[] esquemas = new Source[arrEsquemas.length];
		for (int nE = 0; nE < arrEsquemas.length; nE++){
			esquemas[nE] = new javax.xml.transform.stream.StreamSource(iss[nE]);
		}

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		try {
			// All sources are compiled into one Schema, so a document is accepted if it matches
			// any of them. The streams are consumed here, so they can only be closed afterwards.
			schema = factory.newSchema(esquemas);
		} catch (SAXException e) {
			setError(Codes.ERROR_ESQUEMAS_XML);
			LOG.error(Codes.ERROR_ESQUEMAS_XML.getMensaje(),e);
			return null; //No se ha podido generar el esquema a partir de los xsd
		}

		for (int nE = 0; nE < arrEsquemas.length; nE++) {
			iss[nE].close();
		}
		
		return schema;//Retornamos el esquema para su posterior validacion
	}
	
	
	/**
	 * Valida el esquema de un fichero XML introducido por el usuario.
	 *
	 * @param  strFichero	String con el nombre del fichero XML a validar
	 * @return la norma interbancaria a la que pertenece o null si se ha abortado
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public Normas ValidaEsquema(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, Codes.TiposXML tp) throws XMLStreamException, IOException {
		return ValidaEsquema(strFichero, lenguaje, strEncoding, tp, true);
	}

	/**
	 * @param bProbarOtroTipo whether a document whose root is not declared for tp is tried once
	 *                        with the other type.
	 */
	private Normas ValidaEsquema(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, Codes.TiposXML tp, boolean bProbarOtroTipo) throws XMLStreamException, IOException {
		Normas norma = null;
		Source xmlFile = null;

		/*Sustituto del DefaultHandler para capturar los errores*/
		XmlDefaultHandler xdh = new XmlDefaultHandler();


		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje);
			BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
			InputStreamReader reader = new InputStreamReader(bomInput, Charset.forName(strEncoding))){
			LOG.debug("InputStreamReader encoding: " + reader.getEncoding());

			xmlFile= new StreamSource(reader);
			
			Schema schema = CargaEsquemas(tp);

			Validator validator = schema.newValidator();
			// An empty string allows no protocol, so validation cannot fetch external DTDs or
			// schemas.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// The handler rethrows on the first error, so validation stops at the first mismatch
			// and keeps only that message.
			validator.setErrorHandler(xdh);
			validator.validate(xmlFile); 

			// The norma is derived from the requested type, not from the document content.
			if (!xdh.getHayError()) {
				//Determinamos la norma interbancaria a la que pertenece el fichero
				if (tp.equals(TiposXML.TRF)) {
					norma = Normas.TRANSFERENCIAS;
				} else if (tp.equals(TiposXML.ADE)) {
					norma = Normas.ADEUDOS;
				}
			}
		} catch (SAXException se) {
			// WARN is set on any schema mismatch, even when the retry with the other type
			// succeeds.
			setError(Codes.WARN);
			// Only error() records a message; fatalError() does not. An empty message therefore
			// means a well-formedness failure rather than a schema mismatch.
			if (!xdh.getError().isEmpty()){
				/*Si el documento no empieza por el root correcto...*/
				if (xdh.getError().contains(" 'Document'") && bProbarOtroTipo){
					norma = ValidaEsquema(strFichero, lenguaje, strEncoding, DameElOtroTipo(tp), false); //El fichero no pertenece al TIPO esperado
				} else {
					LOG.warn(xdh.getError());
					if (tp.equals(TiposXML.TRF)) {
						strParserErrorTrf = xdh.getError();
					} else if (tp.equals(TiposXML.ADE)) {
						strParserErrorAde = xdh.getError();
					}
				}
			} else {
				/*Declaracion XML repetida dentro del fichero: contiene mas de un fichero logico XML*/
				if (se.getMessage().contains(" \"[xX][mM][lL]\" ")){
					norma = Normas.MAS_DE_UN_LOGICO_XML;
				} else {
					LOG.warn(se);/*No sabemos a que se ha debido*/		
				}
			}
		} catch (Exception e) {
			// Open or read failures leave norma null.
			LOG.error(Codes.ERROR_ABRIR_ENTRADA.getMensaje(),e);
		}
		
		return norma;
	}
	

	
	/*El validador se limita a lanzar mensajes de error cuando no encuentra concordancia con el xsd, por lo que implementamos nuestro DefaultHandler para guardar la informacion*/
	private class XmlDefaultHandler extends DefaultHandler {
		private boolean bHayError = false;
		private String strParserError = "";
		
		@Override
		public void error(SAXParseException spe) throws SAXException {
			bHayError = true;
			strParserError= spe.getMessage();
			throw spe;
		}
		
		@Override
		public void fatalError(SAXParseException spe) throws SAXException  {
			// bHayError is not set here, so fatal errors leave getError() empty.
			throw spe;
		}
		
		public boolean getHayError() {
			return bHayError;
		}
		public String getError() {
			return strParserError;
		}
	}
	
	/**
	 * Obtendra el error ocurrido en la validacion realizada por el parser en caso de que el fichero no concuerde con el xsd
	 */
	public String getErrorTrf() {
		return this.strParserErrorTrf;
	}
	
	public String getErrorAde() {
		return this.strParserErrorAde;
	}
	
	private void setError(Codes error) {
		this.error = error;
	}

	public Codes getError() {
		return this.error;
	}

	/**
	 * Swaps TRF and ADE; any other type gives null.
	 */
	private TiposXML DameElOtroTipo(Codes.TiposXML tp) {

		if (tp.equals(TiposXML.ADE)) {
			return TiposXML.TRF;
		} else if (tp.equals(TiposXML.TRF)) {
			return TiposXML.ADE;
		} else {
			return null;
		}
	}


}
