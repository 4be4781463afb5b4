/*
 * Runs a portrait barcode-scan screen. The layout's scanner view is handed to a ZXing
 * CaptureManager, which reads its scan options from the launching intent and any saved state and
 * then starts decoding. The activity holds no scan logic of its own: it passes each lifecycle
 * step, permission result and saved-state call to the manager, and passes key presses to the
 * scanner view first.
 */
package com.beltetor.liverest.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.beltetor.liverest.R;

public class PortraitCaptureActivity extends Activity {
    private CompoundBarcodeView barcodeView;
    private CaptureManager captureManager;

    /**
     * Override to use a different layout.
     *
     * @return the CompoundBarcodeView
     */
    protected CompoundBarcodeView initBarcodeView() {
        // Subclasses replace this to supply another layout. The returned view must exist in
        // whatever layout is set, because onCreate passes it straight to the manager.
        setContentView(R.layout.activity_portrait_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        barcodeView = initBarcodeView();

        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees the key first. The default handling runs only when the view does
        // not consume the key (returns false).
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
}
