/*
 * Shows a popup that lists invoices and lets the user pick one by typing a filter or by scanning a
 * barcode with the camera. onCreate wires the search box to the adapter's filter and the barcode
 * detector to a camera preview, then asks FirebaseHelper for all invoices. The static methods
 * below take back the loaded list and the lookup outcome, and they reach the popup only through
 * static fields set in onCreate. A scan hides the camera, shows the list and looks the scanned
 * text up. A found invoice is handed to MainActivity and the popup closes.
 */
package com.elraria.panhui.pos;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;

public class PopupQrScan extends Activity {
    /**
     * Set to the newest popup in onCreate so the static callbacks can show toasts and close it.
     */
    public static Context popScanCtx;
    public static Activity mActivity;
    private CameraSource cameraSource;
    /**
     * Null until the first dataChanged call, and static, so it outlives a single popup.
     */
    public static PosIdRecyclerViwerAdapter adapterInvoices=null;
    public static RecyclerView recyclerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        popScanCtx = this;
        mActivity=this;

        setContentView(R.layout.layout_scan_posid);

        final SurfaceView svCamera = findViewById(R.id.surfaceViewScanCamera);
        final RecyclerView rvPosId = findViewById(R.id.recyclerViewPosId);
        final EditText etScanSearch = findViewById(R.id.editTextScanSearch);

        etScanSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the adapter only exists once the invoices have been loaded
                if (adapterInvoices == null) {
                    return;
                }
                adapterInvoices.setFilter(s.toString());
            }
        });

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barCodes = detections.getDetectedItems();
                // The detector calls this off the UI thread, so view changes are posted to the UI
                // thread.
                if(barCodes.size() != 0){
                    etScanSearch.post(new Runnable() {
                        @Override
                        public void run() {
                            // Later frames may have posted the same hit: only the first, while the
                            // camera still shows, looks the invoice up.
                            if (svCamera.getVisibility() != View.VISIBLE) return;
                            // Only the first detected barcode is used; it goes into the hint, so
                            // any typed filter text stays as it is.
                            String barcodeStr=barCodes.valueAt(0).displayValue;
                            etScanSearch.setHint(barcodeStr);
                            // Making the SurfaceView invisible destroys its surface, which stops
                            // the camera through surfaceDestroyed.
                            svCamera.setVisibility(View.INVISIBLE);
                            rvPosId.setVisibility(View.VISIBLE);
                            FirebaseHelper.getInvoiceId(barcodeStr);
                        }
                    });
                }
            }
        });
        cameraSource = new CameraSource.Builder(popScanCtx,barcodeDetector)
                .setRequestedPreviewSize(800,800)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(true)
                .build();
        // call back function for the Camera ON/OFF in the popup window
        svCamera.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // On denial the preview stays blank; the permission is only checked here,
                    // never requested.
                    if(ActivityCompat.checkSelfPermission(MainActivity.mCtx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(popScanCtx,"THE APP HAS NOT HAVE PERMISSION TO USE THE CAMERA!",Toast.LENGTH_LONG).show();
                        return;
                    }
                    cameraSource.start(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                cameraSource.stop();
            }
        });

        ImageButton buttonCamera = findViewById(R.id.imageButtonScanCamera);
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the SurfaceView again recreates its surface and restarts the camera in
                // surfaceCreated.
                if (svCamera.getVisibility()==View.VISIBLE){
                    svCamera.setVisibility(View.INVISIBLE);
                    rvPosId.setVisibility(View.VISIBLE);
                } else {
                    svCamera.setVisibility(View.VISIBLE);
                    svCamera.bringToFront();
                    rvPosId.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button buttonCancel = findViewById(R.id.buttonScanCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts with the camera hidden, so no surface exists and the camera stays off until the
        // button is tapped.
        svCamera.setVisibility(View.INVISIBLE);
        recyclerView = rvPosId;
        recyclerView.setLayoutManager(new LinearLayoutManager(popScanCtx));
        recyclerView.bringToFront();
        // The invoices arrive later through dataChanged; until then filtering does nothing.
        FirebaseHelper.queryAllInvoices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releases the camera and the barcode detector with it
        cameraSource.release();
    }

    public static void dataChanged(ArrayList<InvoiceObject> listInvoices) {
        // Built only once; later lists replace both its full and its filtered data through
        // setData.
        if (adapterInvoices == null) {
            adapterInvoices = new PosIdRecyclerViwerAdapter(popScanCtx, listInvoices);
        }
        adapterInvoices.setData(listInvoices);
        // Attaching the adapter on each call makes sure the list shows it once it exists.
        recyclerView.setAdapter(adapterInvoices);
        adapterInvoices.notifyDataSetChanged();
    }

    public static void posIdFound(InvoiceObject invoice) {

        if (invoice != null) {
            MainActivity.loadInvoice(invoice);
            // Closes whichever popup last ran onCreate, since mActivity holds only the newest one.
            mActivity.finish();
        }
    }

    public static void posIdNotFound() {
        // Uses the popup's context, so the message only appears if a popup has been created.
        Toast.makeText(popScanCtx,"POS Invoice ID not found!",Toast.LENGTH_LONG).show();
    }
}
