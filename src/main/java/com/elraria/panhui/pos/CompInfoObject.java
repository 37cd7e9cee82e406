/*
 * Holds company details and sales tax settings as public fields; only salesTaxName also has a
 * getter and setter, which read and write that field.
 */
package com.elraria.panhui.pos;

public class CompInfoObject {
	public String companyName;
	public String tp_companyName;
	public String address;
	public String tp_address;
	public String phone;
	public String fax;
	public String email;
	public String website;
	public double salesTax;
	public String salesTaxId;
	public String salesTaxName;	
	public String getSalesTaxName() {
		return salesTaxName;
	}
	public void setSalesTaxName(String salesTaxName) {
		this.salesTaxName = salesTaxName;
	}
}
