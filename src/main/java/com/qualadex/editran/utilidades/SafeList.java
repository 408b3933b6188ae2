/*
 * Lets callers loop over a list that may be null. Each method returns the argument itself when it
 * is present and otherwise a new empty ArrayList, so anything added after a null call is seen by
 * no other holder.
 */
package com.qualadex.editran.utilidades;

import com.qualadex.editran.DatosFicheros.DatosLeidos;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method gives the list itself, or an empty list for null.
 */
public class SafeList {

    public static List<DatosLeidos> safeListDatosLeidos(List<DatosLeidos> lista) {
        return lista != null ? lista : new ArrayList<>();
    }

    public static List<String> safeListString(List<String> lista) {
        return lista != null ? lista : new ArrayList<>();
    }

    public static List<DatosLeidos.Pago> safeListPago(List<DatosLeidos.Pago> lista) {
        return lista != null ? lista : new ArrayList<>();
    }
}
