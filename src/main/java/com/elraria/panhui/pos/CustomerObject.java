/*
 * Holds one SalesCust row as public strings, filled by getFilteredCustomer.
 */
package com.elraria.panhui.pos;

public class CustomerObject {

	public String custAccount;
	public String custName;
	public String custPhone;
	public String custEmail;
	public String custAddress;
}
