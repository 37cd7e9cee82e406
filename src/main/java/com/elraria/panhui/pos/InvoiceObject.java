/*
 * Holds one sales invoice: header fields, line items, payments and a captured signature. Adding or
 * deleting lines recomputes the totals, which `calcInvoiceTotal` derives from the lines, the
 * `salesTax` percentage and the `invoicePayment` map. `calcInvoiceTotal` then calls
 * `MainActivity.updateTotal()`. `sumQtyByCategory` fills `qtyByCat` separately and only when
 * called. `compare` checks another invoice field by field, including each line through
 * `ItemObject.compare`. The signature is kept as Base64 text of a PNG, written by
 * `putSignatureDataFromBmp` and read back by `convertSignatureBmp`.
 */
package com.elraria.panhui.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InvoiceObject {

	public int invId;
	public String invPrefix, invoiceId;
	public Date invDate;
	public List<ItemObject> invLines;
	public boolean printSalesName, printCustName;
	/**
	 * Derived by `calcInvoiceTotal` from the lines, `salesTax` and `invoicePayment`, so values set
	 * directly are overwritten on the next recalculation.
	 */
	public double invoiceTotal, invoiceQty, invoiceGrandTotal,
			totalDiscountedAmount, totalPayment, netAmount, salesTaxAmount;
	public String invCustomerName, invCurrency, salesTaxName, copyFrom;
	public String lastUpdatedDate, invCustomerEmail, salesPerson;
	/**
	 * `salesTax` is a percentage, divided by 100 in `calcInvoiceTotal`; `exchRate` and
	 * `discountRate` are multiplied into each new line's price by the `ItemObject` constructor.
	 */
	public double exchRate, discountRate, salesTax;
	public int invVer, printedCopy;
	public boolean showCodePrice;
	public String status, region, custAccount, busRelAccount;
	/**
	 * `invoicePayment` values are summed into `totalPayment`; `qtyByCat` maps the one-letter
	 * category keys built in `sumQtyByCategory` to quantities.
	 */
	public Map<String, Double> qtyByCat, invoicePayment;
	/**
	 * `signatureData` is Base64 PNG text, or empty when unsigned; `signedTime` is set whenever a
	 * signature is stored.
	 */
	public String signatureData, signedTime;
	public String footerRemark, eventFooter, event;

	public String getEventFooter() {
		return eventFooter;
	}

	public void setEventFooter(String eventFooter) {
		this.eventFooter = eventFooter;
	}

	public String getSalesTaxName() {
		return salesTaxName;
	}

	public void setSalesTaxName(String salesTaxName) {
		this.salesTaxName = salesTaxName;
	}

	public String getFooterRemark() {
		return footerRemark;
	}

	public void setFooterRemark(String footerRemark) {
		this.footerRemark = footerRemark;
	}

	public String getInvCustomerEmail() {
		return invCustomerEmail;
	}

	public void setInvCustomerEmail(String invCustomerEmail) {
		this.invCustomerEmail = invCustomerEmail;
	}

	public String getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}

	public String getSignedTime() {
		return signedTime;
	}

	public void setSignedTime(String signedTime) {
		this.signedTime = signedTime;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getCustAccount() {
		return custAccount;
	}

	public void setCustAccount(String custAccount) {
		this.custAccount = custAccount;
	}

	public double getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(double salesTax) {
		this.salesTax = salesTax;
	}

	public Map<String, Double> getInvoicePayment() {
		return invoicePayment;
	}

	public void setInvoicePayment(Map<String, Double> invoicePayment) {
		this.invoicePayment = invoicePayment;
	}

	public Map<String, Double> getQtyByCat() {
		return qtyByCat;
	}

	public void setQtyByCat(Map<String, Double> qtyByCat) {
		this.qtyByCat = qtyByCat;
	}

	public boolean getPrintCustName() {
		return this.printCustName;
	}

	public void setPrintCustName(boolean _setting) {
		this.printCustName = _setting;
	}

	public boolean getPrintSalesName() {
		return this.printSalesName;
	}

	public void setPrintSalesName(boolean _setting) {
		this.printSalesName = _setting;
	}

	public String getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public void setLastUpdatedDate(String _lastUpdatedDate) {
		this.lastUpdatedDate = _lastUpdatedDate;
	}

	public int getInvVer() {
		return invVer;
	}

	public void setInvVer(int invVer) {
		this.invVer = invVer;
	}

	public boolean getShowCodePrice() {
		return showCodePrice;
	}

	public void setShowCodePrice(boolean showCodePrice) {
		this.showCodePrice = showCodePrice;
	}

	public double getExchRate() {
		return exchRate;
	}

	public void setExchRate(double rate) {
		exchRate = rate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String _status) {
		status = _status;
	}

	public String getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(String _person) {
		salesPerson = _person;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String _id) {
		invoiceId = _id;
	}

	public String getInvCurrency() {
		return invCurrency;
	}

	public void setInvCurrency(String invCurrency) {
		this.invCurrency = invCurrency;
	}

	public double getInvoiceQty() {
		return invoiceQty;
	}

	public void setInvoiceQty(double invoiceQty) {
		this.invoiceQty = invoiceQty;
	}

	public String getInvCustomerName() {
		return invCustomerName;
	}

	public void setInvCustomerName(String invCustomerName) {
		this.invCustomerName = invCustomerName;
	}

	public double getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(double netAmount) {
		this.netAmount = netAmount;
	}

	public double getSalesTaxAmount() {
		return salesTaxAmount;
	}

	public void setSalesTaxAmount(double salesTaxAmount) {
		this.salesTaxAmount = salesTaxAmount;
	}

	public double getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(double discountRate) {
		this.discountRate = discountRate;
	}

	public double getTotalDiscountedAmount() {
		return totalDiscountedAmount;
	}

	public void setTotalDiscountedAmount(double totalDiscountedAmount) {
		this.totalDiscountedAmount = totalDiscountedAmount;
	}

	public double getTotalPayment() {
		return totalPayment;
	}

	public void setTotalPayment(double totalPayment) {
		this.totalPayment = totalPayment;
	}

	public double getInvoiceGrandTotal() {
		return invoiceGrandTotal;
	}

	public void setInvoiceGrandTotal(double invoiceGrandTotal) {
		this.invoiceGrandTotal = invoiceGrandTotal;
	}

	public int getPrintedCopy() {
		return printedCopy;
	}

	public void setPrintedCopy(int printedCopy) {
		this.printedCopy = printedCopy;
	}

	public double getInvoiceTotal() {
		return invoiceTotal;
	}

	public void setInvoiceTotal(double invoiceTotal) {
		this.invoiceTotal = invoiceTotal;
	}

	public int getInvId() {
		return invId;
	}

	public void setInvId(int invId) {
		this.invId = invId;
	}

	public String getInvPrefix() {
		return invPrefix;
	}

	public void setInvPrefix(String invPrefix) {
		this.invPrefix = invPrefix;
	}

	public List<ItemObject> getInvLines() {
		return invLines;
	}

	public void setInvLines(List<ItemObject> invLines) {
		this.invLines = invLines;
	}

	public Date getInvDate() {
		return invDate;
	}

	public void setInvDate(Date invDate) {
		this.invDate = invDate;
	}

	public InvoiceObject() {

	}

	/**
	 * Builds a new open invoice stamped with the current time, with an empty line list and an
	 * exchange rate of 1.0; `discountRate` and `salesTax` stay at 0.0 until set.
	 */
	public InvoiceObject(String invoicePrefix_, String region_, int invoiceId_) {
		invPrefix = invoicePrefix_;
		invId = invoiceId_;
		region = region_;
		// `region` is read after its assignment above, so prefix "A", region "R1" and id 7 give
		// "A-R1-7".
		invoiceId = String.format("%s-%s-%s", invoicePrefix_, region, invId);

		invDate = new Date();
		netAmount = 0.00;
		exchRate = 1.0;

		status = "open";
		showCodePrice = true;// always show code price
		invVer = 0;
		invLines = new ArrayList<ItemObject>();
		lastUpdatedDate = invDate.toString();

		printCustName = true;
		printSalesName = true;
		totalPayment = 0.00;

		// Empty strings rather than null, because `compare` calls `signedTime.equals` without a
		// null check.
		signatureData = "";
		signedTime = "";

		custAccount = "";
	}

	public void addInvoiceLine(ItemObject _line) {
		if (invLines == null)
			invLines = new ArrayList<ItemObject>();

		// Inserts at index 0, so the newest line comes first in the list.
		invLines.add(0, _line);
		calcInvoiceTotal();
	}

	public void calcInvoiceTotal() {
		double tTotal = 0.0, tQty = 0.0, tDisc = 0.0;

		if (invLines == null)
			invLines = new ArrayList<ItemObject>();

		for (int i = 0; i < invLines.size(); i++) {
			ItemObject line = invLines.get(i);
			double lineAmt = line.getPrice() * line.getQty();

			// Writes back each line's amount, rounded to cents by `setLineAmount`, so displayed
			// line amounts stay in step with the totals.
			line.setLineAmount(lineAmt);
			tTotal += line.getPrice() * line.getQty();

			// Lines whose batch id is DISCOUNT or MISC, in any case, add to the money total but
			// not to the item count. A line with a null batch id throws here.
			if (!line.getBatchId().equalsIgnoreCase("DISCOUNT")
					&& !line.getBatchId().equalsIgnoreCase("MISC"))
				tQty = tQty + line.getQty();
		}

		invoiceQty = tQty;
		totalDiscountedAmount = tDisc;
		// `tDisc` is not changed in the loop, so `invoiceTotal` equals the summed line amounts.
		invoiceTotal = (tTotal - tDisc);

		salesTaxAmount = invoiceTotal * salesTax / 100.0;
		invoiceGrandTotal = invoiceTotal + salesTaxAmount;

		// Reset before summing so repeated calls don't accumulate; a null payment map counts as no
		// payment.
		totalPayment = 0.0;
		if (invoicePayment != null) {
			for (Map.Entry<String, Double> entryPayment : invoicePayment
					.entrySet()) {
				totalPayment += entryPayment.getValue();
			}
		}

		netAmount = invoiceGrandTotal - totalPayment;

		MainActivity.updateTotal();
	}

	public void deleteSelected() {
		// Walks backwards so removing an element doesn't shift the indices still to be visited.
		for (int i = invLines.size() - 1; i >= 0; i--) {
			if (invLines.get(i).getSelected()) {
				invLines.remove(i);
			}
		}

		calcInvoiceTotal();
	}

	/**
	 * Counts quantities per category group into a new sorted map that replaces `qtyByCat`. All six
	 * keys are seeded with 0.0 first, so every `get` below finds a value and every key is present
	 * even with no matching lines.
	 */
	public void sumQtyByCategory() {
		Map<String, Double> qbc = new TreeMap<String, Double>();

		qbc.put("O", 0.0);
		qbc.put("N", 0.0);
		qbc.put("B", 0.0);
		qbc.put("P", 0.0);
		qbc.put("E", 0.0);
		qbc.put("R", 0.0);

		for (int i = 0; i < invLines.size(); i++) {
			ItemObject line = invLines.get(i);

			// A null category throws here, since a string switch calls `hashCode`.
			switch (line.category) {
			case "Rings":
				qbc.put("R", qbc.get("R") + line.qty);
				break;
			case "Earrings":
				qbc.put("E", qbc.get("E") + line.qty);
				break;
			case "Necklaces":
				qbc.put("N", qbc.get("N") + line.qty);
				break;
			case "Pendants":
				qbc.put("P", qbc.get("P") + line.qty);
				break;
			case "Bangles":
				qbc.put("B", qbc.get("B") + line.qty);
				break;
			// Bangles and Bracelets share the key "B".
			case "Bracelets":
				qbc.put("B", qbc.get("B") + line.qty);
				break;
			// Lines with an empty category are left out of every count, while any other unknown
			// category goes to "O".
			case "":
				break;
			default:
				qbc.put("O", qbc.get("O") + line.qty);
				break;
			}
		}

		qtyByCat = qbc;
	}

	/**
	 * Returns true only when every compared field matches. Any exception, such as a null `status`,
	 * `salesPerson`, `invDate` or `invLines`, is caught and yields false. `status`, `salesPerson`,
	 * `footerRemark` and `event` are compared ignoring case. The other strings are case-sensitive,
	 * doubles must be exactly equal, and nullable strings match when both are null.
	 */
	public boolean compare(InvoiceObject _obj) {
		try {
			// compare class
			if (!_obj.getClass().equals(this.getClass()))
				return false;

			// compare field 1 by 1
			if (invLines.size() == _obj.invLines.size()) {
				if (!status.equalsIgnoreCase(_obj.status))
					return false;

				if (totalPayment != _obj.totalPayment)
					return false;

				if (totalDiscountedAmount != _obj.totalDiscountedAmount)
					return false;

				if (showCodePrice != _obj.showCodePrice)
					return false;

				if (discountRate != _obj.discountRate)
					return false;

				if (exchRate != _obj.exchRate)
					return false;

				if (!salesPerson.equalsIgnoreCase(_obj.salesPerson))
					return false;

				if (invDate.getTime() != _obj.invDate.getTime())
					return false;

				if (custAccount != null && _obj.custAccount != null) {
					if (!custAccount.equals(_obj.custAccount))
						return false;
				} else if (custAccount != null || _obj.custAccount != null)
					return false;

				if (invCustomerEmail != null && _obj.invCustomerEmail != null) {
					if (!invCustomerEmail.equals(_obj.invCustomerEmail))
						return false;
				} else if (invCustomerEmail != null
						|| _obj.invCustomerEmail != null)
					return false;

				if (invCustomerName != null && _obj.invCustomerName != null) {
					if (!invCustomerName.equals(_obj.invCustomerName))
						return false;
				} else if (invCustomerName != null
						|| _obj.invCustomerName != null)
					return false;

				if (invCurrency != null && _obj.invCurrency != null) {
					if (!invCurrency.equals(_obj.invCurrency))
						return false;
				} else if (invCurrency != null || _obj.invCurrency != null)
					return false;

				if (netAmount != _obj.netAmount)
					return false;

				if (footerRemark != null && _obj.footerRemark != null) {
					if (!footerRemark.equalsIgnoreCase(_obj.footerRemark))
						return false;
				} else if (footerRemark != null || _obj.footerRemark != null)
					return false;

				if (event != null && _obj.event != null) {
					if (!event.equalsIgnoreCase(_obj.event))
						return false;
				} else if (event != null || _obj.event != null)
					return false;

				if (!signedTime.equals(_obj.signedTime))
					return false;
			} else
				return false;

			// compare invLines
			int size = invLines.size();
			// Lines are compared position by position, so the same lines in a different order do
			// not match.
			for (int i = 0; i < size; i++) {
				if (!invLines.get(i).compare(_obj.invLines.get(i)))
					return false;
			}

			// compare invoicePayment
			int thisPaySize = 0, _objPaySize = 0;
			// A null payment map counts as size 0 here, so null and empty maps pass the size
			// check.
			if (invoicePayment != null)
				thisPaySize = invoicePayment.size();

			if (_obj.invoicePayment != null)
				_objPaySize = _obj.invoicePayment.size();

			if (thisPaySize != _objPaySize)
				return false;

			// When both maps exist they must be equal as maps, with the same keys and boxed
			// values.
			if (invoicePayment != null && _obj.invoicePayment != null) {
				if (!invoicePayment.equals(_obj.invoicePayment))
					return false;
				for (Map.Entry<String, Double> payEntry : invoicePayment
						.entrySet()) {
					if ((_obj.invoicePayment.get(payEntry.getKey()) - payEntry
							.getValue()) > 0.01)
						return false;
				}
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns null when there is no signature data; `BitmapFactory` also returns null when the
	 * decoded bytes are not a readable image.
	 */
	public Bitmap convertSignatureBmp() {
		if (signatureData == null)
			return null;

		byte[] decodedString = Base64.decode(signatureData, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
	}

	public void putSignatureDataFromBmp(Bitmap img) {
		// Scales to a fixed width of 320 while keeping the aspect ratio, so 640×200 becomes
		// 320×100. Multiplying before dividing keeps precision until the final integer division,
		// and a zero width throws `ArithmeticException`.
		int newHeight = 320 * img.getHeight() / img.getWidth();
		Bitmap scaledImg = Bitmap.createScaledBitmap(img, 320, newHeight,
				false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		scaledImg.compress(Bitmap.CompressFormat.PNG, 100, baos);

		// `NO_WRAP` keeps the Base64 text on one line with no line breaks.
		signatureData = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
		signedTime = new Date().toString();
	}
}
