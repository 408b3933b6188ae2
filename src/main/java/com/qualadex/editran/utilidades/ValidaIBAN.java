package com.qualadex.editran.utilidades;

import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

public class ValidaIBAN {

    /**
     * @return true when the text is a valid IBAN (country format and check digits).
     */
    public static boolean validaIBAN(String iban) {
        try {
            IbanUtil.validate(iban);
            return true;
        } catch (Iban4jException e) {
            return false;
        }
    }
}
