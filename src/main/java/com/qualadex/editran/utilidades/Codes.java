/*
 * Enumerates result codes, each pairing a numeric code with a Spanish message for one outcome of
 * reading a data file. The outcomes run from success (0) and formal-standard warnings (1) to
 * parameter, language, encoding, input, schema, structure and unsupported-standard errors. A
 * nested enum lists two XML types.
 */
package com.qualadex.editran.utilidades;

public enum Codes {
    
    OK ( 0, "Los datos se han obtenido correctamente."),
    WARN ( 1, "El fichero de datos tiene errores formales de norma (el valor de alguna etiqueta o campo no es correcto)."),
    ERROR_NUM_PARAMETROS ( 2, "Numero de parametros incorrecto."),
    ERROR_LENGUAJE ( 3, "Lenguaje invalido."),
    ERROR_ENCODING ( 4, "Encoding no soportado."),
    ERROR_ABRIR_ENTRADA ( 5, "No se ha podido abrir el fichero de entrada."),
    ERROR_ESQUEMAS_XML ( 6, "No se ha encontrado el esquema para validar fichero XML."),
    ERROR_FICHERO ( 7, "El fichero tiene errores de estructura que han impedido obtener los datos."),
    ERROR_NORMA_NO_TRATADA ( 8, "El formato del fichero no corresponde a ninguna de las normas tratadas.");
    
    private short codigo;
    private String mensaje;
    
    Codes( final int codigo, final String mensaje ){
        // The int argument is narrowed to short; every constant here uses 0 to 8, which fits
        // without loss.
        this.codigo = ( short ) codigo;
        this.mensaje = mensaje;
    }
    
    public String getMensaje(){
        return this.mensaje;
    }
    
    public short getCodigo(){
        return this.codigo;
    }
    
    public static enum TiposXML {
        TRF,
        ADE
    }
}
