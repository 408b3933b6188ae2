package com.qualadex.editran.utilidades;

/**
 * Parameters of a call. The language is the one of the machine that the file comes from: A for an
 * ASCII machine, E for an EBCDIC machine.
 */
public class Parametros {

    public enum Lenguaje {
        ASCII,
        EBCDIC
    }

    private Lenguaje lenguaje;

    /**
     * @throws IllegalArgumentException when the letter is neither A nor E.
     */
    public void setLenguaje(Character chLenguaje) {
        if (chLenguaje == null) {
            throw new IllegalArgumentException("Lenguaje nulo");
        }
        switch (chLenguaje) {
            case 'A':
                lenguaje = Lenguaje.ASCII;
                break;
            case 'E':
                lenguaje = Lenguaje.EBCDIC;
                break;
            default:
                throw new IllegalArgumentException("Lenguaje no valido: " + chLenguaje);
        }
    }

    public Lenguaje getLenguaje() {
        return lenguaje;
    }
}
