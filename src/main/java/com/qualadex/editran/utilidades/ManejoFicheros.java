package com.qualadex.editran.utilidades;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the files that the readers use. The bytes are handed on as they are on disk: the
 * characters are decoded by the caller with the encoding it was given, so a file from an EBCDIC
 * machine (E) is read with an EBCDIC encoding such as IBM1047.
 */
public class ManejoFicheros {

    public static InputStream abrirPlanoLectura(String strFichero, Parametros.Lenguaje lenguaje) throws FileNotFoundException {
        return new FileInputStream(strFichero);
    }

    public static InputStream abrirXmlLectura(String strFichero, Parametros.Lenguaje lenguaje) throws FileNotFoundException {
        return new FileInputStream(strFichero);
    }

    /**
     * @param bAnadir true to write after what the file already holds, false to start it anew.
     */
    public static OutputStream abrirXmlEscritura(String strFichero, Parametros.Lenguaje lenguaje, boolean bAnadir) throws FileNotFoundException {
        return new FileOutputStream(strFichero, bAnadir);
    }
}
