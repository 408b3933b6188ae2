/*
 * Reads one flat file, or each plain file directly inside a folder, through LeeFichero and prints
 * what was extracted for each logical file. main checks the argument count, takes the language
 * from the first character of the second argument, and takes the encoding and the FF mode from the
 * optional third and fourth arguments. It then calls TrataFichero once per file. In FF mode
 * TrataFichero writes the general error message and each logical file's details to f.t; otherwise
 * it writes them to standard output. The static errCode is set to OK at the start and changes only
 * when the argument count is wrong.
 */
package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.utilidades.Codes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Test 
{
    private static final Log LOG = LogFactory.getLog(Test.class);
 	
	/**
	 * Result of the last main call: OK unless main received zero or more than four arguments.
	 */
	public static Codes errCode;
	public static String strVersion = "2.3";

	public static void main( String[] args ) throws XMLStreamException, IOException
	{
		errCode = Codes.OK;
		
		// Two to four arguments run a read, exactly one is an option, and any other count is an
		// error.
		if (args.length >= 2 && args.length <= 4)
		{
			String strEncoding = null;
			Character chLenguaje = null;
			
			// Only the first character is kept, so "Ascii" gives 'A'; an empty second argument
			// throws StringIndexOutOfBoundsException out of main.
			chLenguaje = args[1].charAt(0);
			
			boolean bLlamaFF = false;
			
			for (int nA=0; nA < args.length; nA++)
			{
				System.out.println(args[nA]);
			}
			
			// The third argument is the encoding unless it is "FF". FF mode is on when the third
			// or the fourth argument is "FF", and any other fourth argument is ignored. Example:
			// "path A FF" leaves strEncoding null, while "path E Cp1047 FF" sets both the encoding
			// and FF mode.
			if (args.length > 2)
			{
				if (!args[2].contentEquals("FF"))
					strEncoding = args[2];
				
				if (args[2].contentEquals("FF") || (args.length > 3 && args[3].contentEquals("FF")))
					bLlamaFF = true;
			}
				
			File fileFolder = new File(args[0]);
            if(fileFolder.isDirectory()){
                // Subfolders are skipped rather than searched, but the separator line is still
                // printed for them. f.t starts anew with the first file and the others are added
                // to it.
                boolean bAnadir = false;
                for (File fileEntry : fileFolder.listFiles()){
                    if (!fileEntry.isDirectory()) {
                        TrataFichero(fileEntry.getPath(), chLenguaje, strEncoding, bLlamaFF, bAnadir);
                        bAnadir = true;
                    }
                    System.out.println("-----------------------------------------------------------------------------------------------");
                }
            }else{
                TrataFichero(args[0], chLenguaje, strEncoding, bLlamaFF, false);                
            }

		}
		else if (args.length == 1)
		{
			// Any other single argument prints nothing and leaves errCode at OK.
			if (args[0].contentEquals("-h"))
				ModoUso();
			else if (args[0].contentEquals("-v"))
				Version();
		}
		else
		{
			errCode = Codes.ERROR_NUM_PARAMETROS;
			LOG.error( errCode.getMensaje() );
		}
		
	}
	
	private static void ModoUso()
	{
		System.out.println("EditranData.jar " + strVersion + " (Acme)");
		
		System.out.println("Utilidad para obtener ciertos datos de los ficheros de Transferencias, Adeudos, Confirming y AEB43.");
		System.out.println("Los datos obtenidos se utilizan desde: ");
		System.out.println("     - Editran (control de facturación).");
		System.out.println("     - Editran Signature Services (verificación de firmas con bastanteo).");
		System.out.println("     - EditranFF open (integración de los ficheros).");
		System.out.println("Modo de uso:");
		System.out.println("     java -jar EditranData.jar [Ruta completa del fichero] [A|E] [Encoding] FF");
		System.out.println("Donde:");
		System.out.println("     - [Ruta completa del fichero] es la correspondiente al fichero del que se van a obtener los datos. Parámetro obligatorio.");
		System.out.println("     - [A|E] indica el lenguaje de la máquina: A si es Ascii o E si es Ebcdic. Parámetro obligatorio.");
		System.out.println("     - [Encoding] es el juego de caracteres del fichero. Si no se indica, se aplica el que tenga la máquina por defecto.");
		System.out.println("     - FF es un parámetro solo para llamadas desde EditranFF Windows, en cuyo caso es obligatorio.");
	}
	
	private static void Version()
	{
		System.out.println("EditranData.jar " + strVersion + " (Acme)");
	}
	
	/**
	 * FF calls send all output to f.t. Otherwise output goes to standard output.
	 * 
	 * @param bAnadir true to write after what f.t already holds, false to start it anew.
	 */
	private static void TrataFichero(String filePath, Character chLenguaje, String strEncoding, boolean bLlamaFF, boolean bAnadir) throws XMLStreamException, IOException
	{
        
        // f.t is created in the working directory and, unless bAnadir, truncated, even when output
        // goes to the console.
        File ficheroResultado = new File("f.t");
        ficheroResultado.setWritable(true);
        PrintWriter writer = new PrintWriter(new FileWriter(ficheroResultado, bAnadir));
            
		LeeFichero lf = new LeeFichero(filePath, chLenguaje, strEncoding);

		
		// The general message is printed before any per-file detail, whatever its code, even OK.
		if (bLlamaFF)
			writer.println(lf.getError().getMensaje());
		else				
			System.out.println(lf.getError().getMensaje());
		
		DatosLeidos[] dls = lf.getDatosLeidos();
		// A null result leaves only the general message; the writer is still closed so that its
		// buffered text reaches f.t.
		if (dls == null) {
	        writer.close();
			return;
		}

		// i counts only non-null entries, starting the printed numbers at 1, so a null in the
		// array leaves no gap in the "Fichero :" numbering.
		int i=0;

		for (DatosLeidos dlAux : dls)
		{
			if (dlAux == null)
				continue;
			
			if (bLlamaFF)
			{
				writer.print("Fichero : " + (i+1) + "\n");
				// WARN entries print both their text and their data; only ERROR_FICHERO suppresses
				// the toString dump.
				if (dlAux.getError() != Codes.OK) {
					writer.println(dlAux.getLiteralError());
					writer.println(dlAux.getError().getMensaje());
				}
				if (dlAux.getError() != Codes.ERROR_FICHERO) {
					writer.println(dlAux.toString());
				}
			}
			else
			{
				System.out.print("Fichero : " + (i+1) +"\n");
				if (dlAux.getError() != Codes.OK) {
					System.out.println(dlAux.getLiteralError());
					System.out.println(dlAux.getError().getMensaje());
				}
				if (dlAux.getError() != Codes.ERROR_FICHERO) {
					System.out.println(dlAux.toString());
				}
			}
			i++;
		}
		
        // The PrintWriter has no auto-flush, so f.t holds the output only once it is closed here.
        writer.close();
	}
}
