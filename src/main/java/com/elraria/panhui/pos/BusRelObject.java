/*
 * Holds one CRM row as public strings; getFilteredBusRel leaves brAddress unset.
 */
package com.elraria.panhui.pos;

public class BusRelObject {

	public String brAccount;
	public String brName;
	public String brNameAlias;
	public String brNickName;
	public String brPhone;
	public String brCellularPhone;
	public String brAddress;
}
