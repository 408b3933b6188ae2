/*
 * Enumerates the handled file standards, each with a numeric code and a Spanish description.
 * MAS_DE_UN_LOGICO_XML holds -11, the only negative code, for a physical file containing more than
 * one logical file.
 */
package com.qualadex.editran.utilidades;

public enum Normas {
    
    AEB43           ( 43,   "Extractos de cuentas"      ),
    TRANSFERENCIAS  ( 34,   "Transferencias y Cheques"),
    ADEUDOS         ( 19,   "Adeudos"                  ),
    CONFIRMING_34_1 ( 341,  "Confirming 34_1"          ),
    CONFIRMING_UNICO( 353,  "Confirming Único"         ),
    MAS_DE_UN_LOGICO_XML(-11,   "Fichero físico con más de uno lógico"       ),
    AEB63           ( 63,   "Embargos"                 );
    
    
    private short codigo;
    private String descripcion;
    Normas(final int codigo, final String descripcion) {
        // Narrowing to short keeps every code here, from -11 to 353, unchanged.
        this.codigo = ( short ) codigo;
        this.descripcion = descripcion;
    }
    public String getDescripcion() {
        return descripcion;
    }
    public short getCodigo() {
        return this.codigo;
    }
    
}
