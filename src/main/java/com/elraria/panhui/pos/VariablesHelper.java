/*
 * Holds app-wide static values: the currency list and the payment method, which starts as CASH.
 */
package com.elraria.panhui.pos;

import java.util.ArrayList;

public class VariablesHelper {
    static ArrayList<String> currencyList;
    public static String payByMethod = "CASH";

    public static void setCurrencyList(ArrayList<String> _arrayList) {
        // Stores the reference it is given; getCurrencyList returns null until this has been
        // called.
        currencyList = _arrayList;
    }

    public static ArrayList<String> getCurrencyList() {
        return currencyList;
    }

    public static void setPayBy(String _payBy) {payByMethod = _payBy;}

    public static String getPayByMethod() {return payByMethod;}
}
