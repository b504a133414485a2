package com.obderio.agropiesetgrcomanda.Model;

/**
 * A row of the branch spinner: the branch's name and its id.
 */
public class SediiItemModel {
    private final String sediu;
    private final String sediuID;

    public SediiItemModel(String sediu, String sediuID) {
        this.sediu = sediu;
        this.sediuID = sediuID;
    }

    public String getSediu() {
        return sediu;
    }

    public String getSediuID() {
        return sediuID;
    }
}
