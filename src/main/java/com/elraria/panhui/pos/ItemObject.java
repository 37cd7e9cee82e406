/*
 * Represents one invoice line: product identifiers, quantity, prices and line amount. The price
 * and line-amount setters round to whole cents. The full constructor derives the selling price
 * from `cPrice` using the exchange and discount rates of `MainActivity.curInvoice`, which must
 * therefore be set before such a line is built. `compare` matches every field except `selected`.
 */
package com.elraria.panhui.pos;

public class ItemObject {

	public String category;
	public boolean selected;
	public double lineAmount;
	public String batchId, metalTone, description, itemId,fullDesc,itemName;
	public String codePrice;
	/**
	 * `cPrice` is the base price before conversion; `price` is the rate-adjusted unit price used
	 * by `InvoiceObject.calcInvoiceTotal`.
	 */
	public double cPrice,price,qty;

	
	
	
	public String getFullDesc() {
		return fullDesc;
	}


	public void setFullDesc(String fullDesc) {
		this.fullDesc = fullDesc;
	}


	public String  getItemName(){
		return itemName;
	}
	
	public void setItemName(String _itemName){
		itemName=_itemName;
	}
	
	public String getCodePrice() {
		return codePrice;
	}


	public void setCodePrice(String codePrice) {
		this.codePrice = codePrice;
	}


	public double getcPrice() {
		return cPrice;
	}


	public void setcPrice(double cPrice) {
		this.cPrice = cPrice;
	}


	public String getBatchId() {
		return batchId;
	}
	
	
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}



	public String getItemId() {
		return itemId;
	}



	public void setItemId(String itemId) {
		this.itemId = itemId;
	}



	public String getMetalTone() {
		return metalTone;
	}


	public void setMetalTone(String metalTone) {
		this.metalTone = metalTone;
	}
	

	public String getCategory() {
		return category;
	}


	public void setCategory(String category) {
		this.category = category;
	}


	public double getLineAmount() {
		return lineAmount;
	}
	
	
	public void setLineAmount(double lineAmount) {
		// Rounds to cents: 19.996 becomes 1999.6, then 2000 and 20.0.
		this.lineAmount = Math.round(lineAmount*100)/100.0;
	}
	

	public boolean getSelected(){
		return selected;
	}
	
	public void setSelected(boolean _selected){
		selected=_selected;
	}

	
	
	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public double getQty() {
		return qty;
	}
	
	public void setQty(double qty) {
		this.qty = qty;
	}
	
	public double getPrice() {
		return price;
	}
	
	public void setPrice(double price) {
		this.price = Math.round(price*100)/100.0;
	}
	
	
	public ItemObject(){
		
	}
	
	public ItemObject(String batchId, String itemId, String codePrice, String metalTone, String description, 
			String category, double qty, double cPrice, String inName, String inFullDesc){
		
		this.batchId=batchId;
		this.itemId=itemId;
		this.metalTone=metalTone;
		this.category=category;
		this.description=description;
		this.codePrice=codePrice;
		this.cPrice=cPrice;
		// For example, `cPrice` 100 × `exchRate` 1.35 × `discountRate` 0.9 gives 121.50. With
		// `discountRate` left at its default of 0.0 the price is 0.
		this.price=Math.round(MainActivity.curInvoice.exchRate*cPrice*MainActivity.curInvoice.discountRate*100)/100.0;
		this.qty=qty;
		this.itemName = inName;
		this.fullDesc = inFullDesc;
	}
	
	
	public void qtyChanged(){
		// Assigns directly, skipping the cent rounding that `setLineAmount` applies.
		lineAmount = qty*price;
	}

	
	public void priceChanged(){
		lineAmount = qty*price;
	}

	/**
	 * Strings are compared with `equals`, so a null field throws `NullPointerException`, which
	 * `InvoiceObject.compare` turns into false. Doubles must match exactly.
	 */
	public boolean compare(ItemObject _obj){
		if(!_obj.getClass().equals(this.getClass())) return false;
		
		if(!batchId.equals(_obj.batchId)) return false;
		if(!itemId.equals(_obj.itemId)) return false;
		if(!metalTone.equals(_obj.metalTone)) return false;
		if(!category.equals(_obj.category)) return false;
		if(!description.equals(_obj.description)) return false;
		if(!itemName.equals(_obj.itemName)) return false;
		if(!fullDesc.equals(_obj.fullDesc)) return false;
		if(!codePrice.equals(_obj.codePrice)) return false;
		if(cPrice != _obj.cPrice) return false;
		if(price != _obj.price) return false;
		if(qty != _obj.qty) return false;
		if(lineAmount != _obj.lineAmount) return false;

		return true;
	}
}
