/*
 * Runs the point-of-sale invoice screen and keeps, in static fields, the paths, device identity,
 * settings and current invoice that other classes read and write. onCreate fills the paths and
 * preferences, finds the views, wires the controls, starts the FirebaseHelper and DownloadHelper
 * work and opens a fresh invoice. Every edit goes into curInvoice: text watchers copy typed
 * fields, and buttons add lines, payments, currency, event, customer or relation. loadInvoice
 * pushes an invoice's values back into the views and locks them when it is posted. loadInvoice,
 * setupReportAllow and setupLoadInvoiceSpinner use the static views, so findViews must have run
 * before they are called.
 */
package com.elraria.panhui.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * The launcher: holds the state the other classes share and joins the invoice screen to them.
 */
public class MainActivity extends Activity {

    /**
     * Both point at this activity once onCreate has run; emailPdfTo and loadInvoice use them from
     * static code.
     */
    public static Context mCtx;
    public static Activity mActivity;
    public static SharedPreferences sPref;

    // each path ends with "/"
    public static String LOCAL_APP_PATH, DOWNLOAD_PATH, LOCAL_IMAGE_PATH, LOCAL_IMAGE_THUMB_PATH;
    /**
     * Replaced in onCreate by the names DownloadHelper.listFiles finds under LOCAL_IMAGE_PATH.
     */
    public static HashSet<String> setExistsPhoto = new HashSet<String>();
    public static String DEVICE_ID;
    /**
     * Stays "0" until onCreate reads it from DownloadHelper.getServerDbVerCode.
     */
    public static String SERVER_DB_VERSION_CODE = "0";

    public static String AxOperatorEmail, INVOICE_REMARK = "", INVOICE_FOOTER = "";
    public static boolean SHOWROOM_USE = false;
    public static String REPORT_ALLOWED, POS_ID_PREFIX, posGroup;
    /**
     * The number a new invoice takes; checkIncrCounter compares the current invoice's invId with
     * it.
     */
    public static int posId;
    public static CompInfoObject compInfo;
    public static ArrayList<String> invoicesList;
    /**
     * The invoice on screen; null until onCreate calls newInvoice, which InvoiceFieldWatcher and
     * updateTotal check for.
     */
    public static InvoiceObject curInvoice;
    /**
     * Mirrors the price-factor checkbox; the line adapter is redrawn whenever it changes.
     */
    public static boolean ShowPriceFactor = false;

    public static ImageButton imgBtnLoad, imgBtnAdd, imgBtnDelete;
    public static EditText etInvTotal;

    private static TextView tvInvoiceId, tvTotals;
    private static EditText etCustomer, etExchRate, etDiscountRate;
    private static Button btnCurrency, btnEvent, btnBusRel, btnReport;
    private static Spinner spLoadInvoice;
    private static ImageAdapter adapterLines;
    /**
     * Always two decimals with grouping, so 1234.5 shows as "1,234.50".
     */
    private static final DecimalFormat dfAmount = new DecimalFormat("#,##0.00");
    /**
     * Drops trailing zeros, so 3.0 shows as "3" and 1234.25 as "1,234.25".
     */
    private static final DecimalFormat dfQty = new DecimalFormat("#,###.##");
    // what changes an invoice; a posted one is only shown
    private static final int[] editControls = {R.id.imageButtonAdd, R.id.imageButtonDelete, R.id.buttonPay,
            R.id.buttonCustomer, R.id.buttonBusRel, R.id.buttonCurrency, R.id.buttonEvent, R.id.buttonSave,
            R.id.buttonPost, R.id.editTextCustomer, R.id.editTextExchRate, R.id.editTextDiscountRate,
            R.id.editTextBatchId, R.id.editTextPayment};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        mActivity = this;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Each path ends in "/" so a file name can be appended directly; the thumbnails folder
        // sits inside the images folder.
        LOCAL_APP_PATH = getExternalFilesDir(null).getAbsolutePath() + "/";
        DOWNLOAD_PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        LOCAL_IMAGE_PATH = LOCAL_APP_PATH + "images/";
        LOCAL_IMAGE_THUMB_PATH = LOCAL_IMAGE_PATH + "thumb/";
        setExistsPhoto = DownloadHelper.listFiles(LOCAL_IMAGE_PATH, new HashSet<String>());
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SERVER_DB_VERSION_CODE = DownloadHelper.getServerDbVerCode();

        // FirebaseHelper shows the report action and sets these for an authorized device
        REPORT_ALLOWED = "none";
        posGroup = "none";
        // The prefix and the counter both fall back to defaults when the settings have never been
        // saved, which gives ids such as "TEST-HK-100".
        POS_ID_PREFIX = sPref.getString("pref_prefix_invoice_id", "TEST");
        // The preference is stored as text, so it is parsed; text that is not a whole number
        // throws here.
        posId = Integer.parseInt(sPref.getString("pref_invoice_id", "100"));

        // The layout must be set before findViews, and findViews must run before setupControls,
        // which adds listeners to the views it found.
        setContentView(R.layout.activity_main);
        findViews();
        setupControls();

        // Camera permission is asked for once if missing, with request code 1; the answer is not
        // handled in this class.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }

        FirebaseHelper.signInFirebase(this);
        FirebaseHelper.getDeviceSetting();
        FirebaseHelper.checkAuthorization();
        FirebaseHelper.queryCurrencyList();
        FirebaseHelper.queryRegion();
        FirebaseHelper.queryEvents();
        FirebaseHelper.checkForNewPhoto();
        DownloadHelper.DownloadMissingPhoto();

        // Runs last, after the views are wired; if compInfo is still null at this point the first
        // invoice gets no sales tax.
        newInvoice();
    }

    private void findViews() {
        imgBtnLoad = findViewById(R.id.imageButtonLoad);
        imgBtnAdd = findViewById(R.id.imageButtonAdd);
        imgBtnDelete = findViewById(R.id.imageButtonDelete);
        etInvTotal = findViewById(R.id.editTextInvTotal);
        tvInvoiceId = findViewById(R.id.textViewInvoiceId);
        tvTotals = findViewById(R.id.textViewTotals);
        etCustomer = findViewById(R.id.editTextCustomer);
        etExchRate = findViewById(R.id.editTextExchRate);
        etDiscountRate = findViewById(R.id.editTextDiscountRate);
        btnCurrency = findViewById(R.id.buttonCurrency);
        btnEvent = findViewById(R.id.buttonEvent);
        btnBusRel = findViewById(R.id.buttonBusRel);
        btnReport = findViewById(R.id.buttonReport);
        spLoadInvoice = findViewById(R.id.spinnerLoadInvoice);

        // Starts with no lines and an exchange rate of 1.0; showLines and loadInvoice give it the
        // invoice's lines and rate later.
        adapterLines = new ImageAdapter(this, null, 1.0);
        ((ListView) findViewById(R.id.listViewInvoiceLines)).setAdapter(adapterLines);
    }

    private void setupControls() {
        // One listener serves every button and dispatches on the view id; an id outside the chain
        // does nothing.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.buttonNew) {
                    newInvoice();
                } else if (id == R.id.imageButtonAdd) {
                    addItem();
                } else if (id == R.id.imageButtonDelete) {
                    // After the selected lines go the list is redrawn and the delete button hidden
                    // again.
                    curInvoice.deleteSelected();
                    showLines();
                    imgBtnDelete.setVisibility(View.INVISIBLE);
                } else if (id == R.id.imageButtonLoad) {
                    startActivity(new Intent(MainActivity.this, PopupQrScan.class));
                } else if (id == R.id.buttonCurrency) {
                    chooseCurrency();
                } else if (id == R.id.buttonEvent) {
                    chooseEvent();
                } else if (id == R.id.buttonCustomer) {
                    showSearchDialog("Customer", true);
                } else if (id == R.id.buttonBusRel) {
                    showSearchDialog("Business relation", false);
                } else if (id == R.id.buttonPay) {
                    addPayment();
                } else if (id == R.id.buttonSave) {
                    FirebaseHelper.saveInvoice(curInvoice);
                } else if (id == R.id.buttonPost) {
                    // The status is changed and saved first; reloading the same invoice then
                    // disables every edit control because it is posted.
                    curInvoice.setStatus("posted");
                    FirebaseHelper.saveInvoice(curInvoice);
                    loadInvoice(curInvoice);
                } else if (id == R.id.buttonPrint) {
                    // An empty path means no pdf was made, so no email is offered.
                    String path = PrintHelper.createPdf(curInvoice);
                    if (path.length() > 0) {
                        emailPdfTo(path, curInvoice.getInvCustomerEmail(), "Invoice " + curInvoice.getInvoiceId(), "pdf invoice attached");
                    }
                } else if (id == R.id.buttonReport) {
                    askReportDates();
                } else if (id == R.id.buttonSettings) {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                }
            }
        };
        // The same ids the click chain handles; each gets the shared listener.
        int[] clickable = {R.id.buttonNew, R.id.imageButtonAdd, R.id.imageButtonDelete, R.id.imageButtonLoad,
                R.id.buttonCurrency, R.id.buttonEvent, R.id.buttonCustomer, R.id.buttonBusRel, R.id.buttonPay,
                R.id.buttonSave, R.id.buttonPost, R.id.buttonPrint, R.id.buttonReport, R.id.buttonSettings};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(onClick);
        }

        ((CompoundButton) findViewById(R.id.checkBoxPriceFactor)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShowPriceFactor = isChecked;
                // Rows are redrawn so the adapter can show the new setting at once.
                adapterLines.notifyDataSetChanged();
            }
        });

        spLoadInvoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first entry is the prompt
                if (position > 0) {
                    // The invoice is fetched by the device prefix and the id text of the chosen
                    // entry.
                    FirebaseHelper.loadInvoice(POS_ID_PREFIX, parent.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // typed values go straight into the current invoice
        etCustomer.addTextChangedListener(new InvoiceFieldWatcher(R.id.editTextCustomer));
        etExchRate.addTextChangedListener(new InvoiceFieldWatcher(R.id.editTextExchRate));
        etDiscountRate.addTextChangedListener(new InvoiceFieldWatcher(R.id.editTextDiscountRate));
    }

    // only the text after a change is wanted
    private abstract static class AfterTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * One watcher per field; fieldId chooses which invoice field the typed text goes to.
     */
    private static class InvoiceFieldWatcher extends AfterTextWatcher {
        private final int fieldId;

        InvoiceFieldWatcher(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text typed before the first invoice exists is dropped.
            if (curInvoice == null) return;
            if (fieldId == R.id.editTextCustomer) {
                curInvoice.setInvCustomerName(s.toString());
                return;
            }
            double value;
            try {
                // "1." parses as 1.0, while an empty field or a lone "-" throws and leaves the
                // invoice unchanged.
                value = Double.parseDouble(s.toString());
            } catch (NumberFormatException e) {
                // a half-typed number keeps the last rate
                return;
            }
            if (fieldId == R.id.editTextExchRate) {
                // The exchange rate also goes to the adapter so line amounts redisplay; the
                // discount rate only goes into the invoice.
                curInvoice.setExchRate(value);
                adapterLines.setExchRate(value);
            } else {
                curInvoice.setDiscountRate(value);
            }
        }
    }

    /**
     * Builds an invoice from the prefix, the stored region (default "HK") and posId, with discount
     * rate 1.0, then shows it through loadInvoice.
     */
    static void newInvoice() {
        InvoiceObject invoice = new InvoiceObject(POS_ID_PREFIX, sPref.getString("pref_region", "HK"), posId);
        invoice.setSalesPerson(sPref.getString("pref_sales_person", "ACME"));
        invoice.setDiscountRate(1.0);
        if (compInfo != null) {
            invoice.setSalesTax(compInfo.salesTax);
            invoice.setSalesTaxName(compInfo.salesTaxName);
        }
        loadInvoice(invoice);
    }

    private void addItem() {
        EditText etBatchId = findViewById(R.id.editTextBatchId);
        // The id is trimmed so stray spaces from a scan or keyboard do not spoil the lookup.
        String batchId = etBatchId.getText().toString().trim();
        if (batchId.length() == 0) {
            Toast.makeText(this, "Enter a batch or item id", Toast.LENGTH_LONG).show();
            return;
        }
        // One id may give several items; each becomes its own invoice line.
        List<ItemObject> items = DbHelper.getBatchInfo(batchId);
        if (items.size() == 0) {
            Toast.makeText(this, "Nothing found for " + batchId, Toast.LENGTH_LONG).show();
            return;
        }
        for (ItemObject item : items) {
            curInvoice.addInvoiceLine(item);
        }
        // The field is cleared only on success, so a wrong id stays for correcting.
        etBatchId.setText("");
        showLines();
    }

    /**
     * Stores the typed amount under the current pay method and recalculates the totals.
     */
    private void addPayment() {
        EditText etPayment = findViewById(R.id.editTextPayment);
        double amount;
        try {
            amount = Double.parseDouble(etPayment.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter the amount paid", Toast.LENGTH_LONG).show();
            return;
        }
        // The payment map is created on the first payment.
        if (curInvoice.invoicePayment == null) {
            curInvoice.setInvoicePayment(new TreeMap<String, Double>());
        }
        // A second payment by the same method replaces the first: 50 then 20 by one method leaves
        // only 20.
        curInvoice.invoicePayment.put(VariablesHelper.getPayByMethod(), amount);
        etPayment.setText("");
        calcTotal();
    }

    private void chooseCurrency() {
        // Read at click time, so the latest list the helper holds is offered.
        final List<String> currencies = VariablesHelper.getCurrencyList();
        chooseFrom("Currency", currencies, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                curInvoice.setInvCurrency(currencies.get(which));
                btnCurrency.setText(currencies.get(which));
            }
        });
    }

    private void chooseEvent() {
        // The TreeMap keys come in sorted order; a null map gives an empty choice, and the chosen
        // event's value becomes the invoice footer.
        final List<String> events = FirebaseHelper.treeMapEvent == null ? null : new ArrayList<String>(FirebaseHelper.treeMapEvent.keySet());
        chooseFrom("Event", events, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                curInvoice.setEvent(events.get(which));
                curInvoice.setEventFooter(FirebaseHelper.treeMapEvent.get(events.get(which)));
                btnEvent.setText(events.get(which));
            }
        });
    }

    // the lists arrive from the database after the start, so they are read when the choice opens
    private void chooseFrom(String title, List<String> items, DialogInterface.OnClickListener onPick) {
        // A null list gives an empty array, so the dialog opens with no entries.
        String[] entries = items == null ? new String[0] : items.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(title).setItems(entries, onPick).show();
    }

    /**
     * Shows a search field above a result list in a dialog; the flag decides whether customers or
     * business relations are searched and which object a row holds.
     */
    private void showSearchDialog(String title, final boolean customer) {
        final EditText etSearch = new EditText(this);
        final ListView lvFound = new ListView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(etSearch);
        box.addView(lvFound);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setNegativeButton(android.R.string.cancel, null).show();

        // Filled once with an empty filter before anything is typed, then refilled on every change
        // to the search text.
        fillSearchList(lvFound, customer, "");
        etSearch.addTextChangedListener(new AfterTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                fillSearchList(lvFound, customer, s.toString());
            }
        });
        lvFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object picked = parent.getItemAtPosition(position);
                // The row's type decides the fields filled; setting the customer field also fires
                // its watcher, which writes the same name again.
                if (picked instanceof CustomerObject) {
                    CustomerObject cust = (CustomerObject) picked;
                    curInvoice.setCustAccount(cust.custAccount);
                    curInvoice.setInvCustomerName(cust.custName);
                    curInvoice.setInvCustomerEmail(cust.custEmail);
                    etCustomer.setText(cust.custName);
                } else {
                    curInvoice.busRelAccount = ((BusRelObject) picked).brAccount;
                    btnBusRel.setText(curInvoice.busRelAccount);
                }
                dialog.dismiss();
            }
        });
    }

    private void fillSearchList(ListView lvFound, boolean customer, String text) {
        if (customer) {
            lvFound.setAdapter(new CustomerAdapter(this, DbHelper.getFilteredCustomer(text)));
        } else {
            lvFound.setAdapter(new BusRelAdapter(this, DbHelper.getFilteredBusRel(text)));
        }
    }

    /**
     * Opens two date pickers in turn: the first starts at today, the second at the first choice;
     * both dates become the start of their day before the report query.
     */
    private void askReportDates() {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                final Date startDate = dayStart(year, month, day);
                new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The report address is set before the query starts.
                        ReportHelper.emailTo = AxOperatorEmail;
                        FirebaseHelper.queryInvoiceReport(posGroup, startDate, dayStart(year, month, day));
                    }
                }, year, month, day).show();
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * clear() drops the time fields, so the result is local midnight of the given day; the month
     * is zero-based, as the date picker gives it.
     */
    private static Date dayStart(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * Hands the current invoice's lines to the adapter and redraws the list.
     */
    private static void showLines() {
        adapterLines.setInvoiceItems(curInvoice.invLines);
        adapterLines.notifyDataSetChanged();
    }

    /**
     * Makes the given invoice current and copies its fields into the views, with a placeholder
     * label for each unset button.
     */
    public static void loadInvoice(InvoiceObject invoice) {
        // curInvoice is set first because the setText calls below fire the field watchers, which
        // write into curInvoice.
        curInvoice = invoice;
        etCustomer.setText(invoice.invCustomerName);
        etExchRate.setText(String.valueOf(invoice.exchRate));
        etDiscountRate.setText(String.valueOf(invoice.discountRate));
        btnCurrency.setText(invoice.invCurrency == null ? "Currency" : invoice.invCurrency);
        btnEvent.setText(invoice.event == null ? "Event" : invoice.event);
        btnBusRel.setText(invoice.busRelAccount == null ? "Relation" : invoice.busRelAccount);
        adapterLines.setExchRate(invoice.exchRate);
        // The status is compared ignoring case; an invoice that is not posted re-enables all
        // controls, so a new invoice after a posted one can be edited again.
        boolean posted = "posted".equalsIgnoreCase(invoice.status);
        adapterLines.disableAll(posted);
        for (int id : editControls) {
            mActivity.findViewById(id).setEnabled(!posted);
        }
        showLines();
        updateTotal();
    }

    /**
     * Shows the current invoice's id, quantity, total, tax, paid and net amounts, and its grand
     * total in the total field.
     */
    public static void updateTotal() {
        // invoices are also computed before the screen exists
        if (etInvTotal == null || curInvoice == null) return;
        tvInvoiceId.setText(curInvoice.getInvoiceId());
        tvTotals.setText(String.format("Qty %s  Total %s  Tax %s  Paid %s  Net %s",
                dfQty.format(curInvoice.invoiceQty),
                dfAmount.format(curInvoice.invoiceTotal), dfAmount.format(curInvoice.salesTaxAmount),
                dfAmount.format(curInvoice.totalPayment), dfAmount.format(curInvoice.netAmount)));
        etInvTotal.setText(dfAmount.format(curInvoice.invoiceGrandTotal));
    }

    /**
     * Only delegates to the invoice's own calculation.
     */
    public static void calcTotal() {
        curInvoice.calcInvoiceTotal();
    }

    /**
     * "own" limits reports to this device's prefix, any other value is taken as the group itself,
     * and "none" hides the report button; REPORT_ALLOWED "own" with prefix "A" gives posGroup "A".
     */
    public static void setupReportAllow() {
        if (REPORT_ALLOWED.equalsIgnoreCase("own")) {
            posGroup = POS_ID_PREFIX;
        } else {
            posGroup = REPORT_ALLOWED;
        }
        btnReport.setVisibility(posGroup.equalsIgnoreCase("none") ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the spinner from invoicesList; the selection listener treats the first entry as the
     * prompt and loads only later ones.
     */
    public static void setupLoadInvoiceSpinner() {
        spLoadInvoice.setAdapter(new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, invoicesList));
    }

    /**
     * Asks FirebaseHelper to advance the region's counter only when the current invoice holds the
     * number posId gives out.
     */
    public static void checkIncrCounter() {
        // only an invoice that took the next number moves the counter on
        if (curInvoice.invId == posId) {
            FirebaseHelper.setRegionPosId(curInvoice.region);
        }
    }

    /**
     * Shares the pdf through the FileProvider authority built from the package name plus ".files",
     * grants read access so the mail app can open it, and lets the user pick that app.
     */
    public static void emailPdfTo(String path, String to, String subject, String body) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".files", new File(path)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(send, "Send pdf"));
    }
}
