package com.qualadex.editran.utilidades;

/**
 * One validation found while reading a file: which check (key), a text, the index of the record or
 * payment block it concerns, and the informed (total) and calculated values.
 */
public class FileValidationsTO {

    private String key;
    private String textError;
    private int index;
    private String total;
    private String calculated;

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getTextError() {
        return textError;
    }
    public void setTextError(String textError) {
        this.textError = textError;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    public String getCalculated() {
        return calculated;
    }
    public void setCalculated(String calculated) {
        this.calculated = calculated;
    }
}
