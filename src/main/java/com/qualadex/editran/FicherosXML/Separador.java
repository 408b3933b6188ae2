package com.qualadex.editran.FicherosXML;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Parametros;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//Separador de diferentes documentos xml de un mismo archvvo 
public class Separador {
	
	
	/**
	 * Both are fields because they are replaced with a new temporary file each time a document
	 * ends.
	 */
	private OutputStream output = null;
	private OutputStreamWriter writer = null;
	private Parametros.Lenguaje origLenguaje; 
	private String origPath;
	private String origEncoding;
	/**
	 * One temporary file path per complete document, in the order the documents appear in the
	 * source file.
	 */
	private List<String> destPathXML;
	
	//constructores para el XML
	public Separador () {
	
	}
	public Separador (String xmlPath, Parametros.Lenguaje pl, String encoding) {
		origPath = xmlPath;
		origLenguaje = pl;
		origEncoding = encoding;
	}
	
	private static final Log LOGGER = LogFactory.getLog(Separador.class);
	
	/**
	 * Splits a file holding several XML documents one after another, each closed by </Document>,
	 * into separate temporary files. Returns null if the file cannot be opened, and an empty list
	 * when bXML is false.
	 */
	public List<String> separador(boolean bXML) throws Exception {
		InputStream input = null;
		InputStreamReader reader = null;
		String fichEntradaAux = null;
		destPathXML = new ArrayList<String>();
		try{
		//Si el documento es un XML
			if(bXML) {
				try {
					input = ManejoFicheros.abrirXmlLectura(this.origPath, this.origLenguaje);
		        } catch (FileNotFoundException e) {
		            LOGGER.error("No se ha podido abrir el fichero " + origPath + ". " + e);
		            return null;
		        }
				
				 BOMInputStream bomInput = BOMInputStream.builder().setInputStream(input).get();
		         reader = new InputStreamReader(bomInput, Charset.forName(origEncoding));
				
				int resultado; 
				// Each part is a new temporary file whose name starts with the last path segment,
				// quotes removed, and goes on with a number that no other temporary file has. For
				// example "pagos.xml" gives "pagos.xml1234567890.tmp".
				String[] nombreFichero = origPath.replace("'", "").split(Pattern.quote(System.getProperty("file.separator")));
				String path = System.getProperty("java.io.tmpdir");
				LOGGER.debug("Ruta de los archivos temporales: " + path);
				fichEntradaAux = Files.createTempFile(nombreFichero[nombreFichero.length - 1], null).toString();

				output = ManejoFicheros.abrirXmlEscritura(fichEntradaAux, this.origLenguaje, false);
				// Parts are always written as UTF-8, whatever origEncoding was used to read the
				// source.
				writer = new OutputStreamWriter(output, "UTF-8");
				StringBuilder finDocument = new StringBuilder();
				StringBuilder verDocument = new StringBuilder();
				boolean bHayFinal = false;
				while ((resultado = reader.read()) != -1) {
					// 65279 is the byte order mark character; it is never copied to the parts.
					if(resultado == 65279) continue;
					// Any character written after a closing tag clears the flag, so it stays true
					// only when the file ends right after a </Document>.
					bHayFinal = false;
					writer.write(resultado);
					verDocument.append((char) resultado);
					//fin del documento </Document>
					if( resultado == 60) {
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==47 && finDocument.toString().trim().equals("<")) {
						// / 
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==68  &&  finDocument.toString().trim().equals("</")) {
						// D
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==111 && finDocument.toString().trim().equals("</D")) {
						// o
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==99  &&  finDocument.toString().trim().equals("</Do")) {
						// c
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==117 &&  finDocument.toString().trim().equals("</Doc")) {
						// u
						finDocument.append((char) resultado);
						continue;
					}
					
					if( resultado ==109 &&  finDocument.toString().trim().equals("</Docu")) {
						// m
						finDocument.append((char) resultado);
						continue;
					}
					
					if( resultado ==101 && finDocument.toString().trim().equals("</Docum")) {
						// e
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==110 && finDocument.toString().trim().equals("</Docume")) {
						// n
						finDocument.append((char) resultado);
						continue;
					}
					if( resultado ==116 && finDocument.toString().trim().equals("</Documen")) {
						// t
						finDocument.append((char) resultado);
						continue;
					}
					if( Character.isWhitespace( resultado ) &&  finDocument.toString().trim().equals("</Document")) {
						// espacio en blanco
						finDocument.append((char) resultado);
						continue;
					}
					// '>' completes the match: the current part is flushed, closed and listed
					// before the next part is opened.
					if( resultado ==62 &&  finDocument.toString().trim().equals("</Document")) {
						//  Esto significa que ha terminado el documento XML
		                bHayFinal = true;
		                //Lo agregamos a la lista para analizarlo despues
		                destPathXML.add(fichEntradaAux);
						writer.flush();
			    		output.flush();
						IOUtils.closeQuietly(writer);
						IOUtils.closeQuietly(output);
		                 
		            	// Whitespace between documents is dropped. The first non-blank character
		            	// opens the next part, is written directly and skips the matcher.
		            	while ((resultado = reader.read()) != -1) {
		            		if( !Character.isWhitespace( resultado )) {
		            			//Existe un nuevo XML que tenemos que analizar
								fichEntradaAux = Files.createTempFile(nombreFichero[nombreFichero.length - 1], null).toString();
		            			output = ManejoFicheros.abrirXmlEscritura(fichEntradaAux, this.origLenguaje, true);
		            			writer = new OutputStreamWriter(output, "UTF-8");
		            			writer.write(resultado);
		            			break;
		            		}
		            	}
			            continue;
					}
					//cualquier otro caracter no blanco reinicia la busqueda de </Document>
					if( !Character.isWhitespace( resultado )) {
						finDocument = new StringBuilder();
					}
					
				}
				//Cerramos el documento xml una vez leido
				IOUtils.closeQuietly(writer);				
				reader.close();
				input.close();
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
				
				// A tail without </Document> is still written to disk, but it is left out of the
				// returned list.
				if(bHayFinal == false) {
					//La ultima parte del archivo esta incompleta, no contiene fin de documento
					LOGGER.error(Codes.ERROR_FICHERO.getMensaje() + " El fichero esta incompleto, no se ha encontrado </Document>.");
					return destPathXML;
				}
			}
		}finally
		{
			// Also runs after the closes above; closing quietly makes a second close harmless.
			IOUtils.closeQuietly(reader);
			if(writer != null)
			{
				try { writer.flush(); } catch(Exception e){}
				IOUtils.closeQuietly(writer);
			}
			IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
		}
		return destPathXML;	
	}

}
