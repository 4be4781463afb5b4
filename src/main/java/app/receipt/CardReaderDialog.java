/*
 * Collects a loyalty card code in a dialog and looks it up on the server. The code comes from one
 * of three paths: typed text confirmed with OK or Enter, a camera barcode scan routed back through
 * CardScanListener, or an NFC tag whose id is turned into hex in onNewIntent. Every path fills
 * cardCode and ends in requestLoyaltyCard. That method posts the code with Retrofit and, for a
 * found card, passes the model to callback.onResult and closes; cancel calls callback.onStart
 * instead. requestInProgress allows one lookup at a time, and the host activity must forward new
 * intents to onNewIntent, which is not a Fragment callback.
 */
package app.receipt;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.beltetor.liverest.R;
import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.activities.MainActivity;
import com.beltetor.liverest.activities.PortraitCaptureActivity;

import api.endpoints.LoyalityCardInfoService;

import app.common.ApiClient;
import app.common.ResultListener;
import app.ui.AlertDialogFragment;
import app.ui.NotificationActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

public class CardReaderDialog extends AlertDialogFragment {

    /**
     * Cancel Button
     */
    Button cancelButton;
    /**
     * Ok Button
     */
    Button okButton;
    /**
     * Result Callback
     */
    public ResultListener callback;
    /**
     * Loyality Card Code Input
     */
    EditText cardCodeInput;

    /**
     * Loyality Card code
     */
    String cardCode;

    /**
     * Camera Button
     */
    ImageButton cameraButton;

    /**
     * Loading Dialog
     */
    private ProgressDialog progressDialog;
    // NFC Participants
    private NfcAdapter nfcAdapter = null;
    /**
     * Built in onCreateView to relaunch the host activity's own class with SINGLE_TOP, so a
     * scanned tag reaches the running activity as a new intent; releaseViews cancels and clears
     * it.
     */
    private PendingIntent pendingIntent = null;

    /**
     * Requesting Loyality Card Info
     */
    boolean requestInProgress = false;

    /**
     * Auto Read Loyality Card
     */
    boolean autoRead = true;

    public CardReaderDialog() {
        super();
    }

    public void setAutoRead(boolean autoRead) {
        this.autoRead = autoRead;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_read_loyality_card, container, false);
        // The spinner can't be cancelled by the user; only the two request callbacks dismiss it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.Loading));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        cardCodeInput = view.findViewById(R.id.txtLoyalityCardCode);
        if (cardCodeInput != null) {
            cardCodeInput.requestFocus();
            cardCodeInput.selectAll();

            cardCodeInput.setOnKeyListener((v, keyCode, event) -> {
                return onEnterKey(v, keyCode, event);
            });

            // Forces the soft keyboard open for the focused code box; with SHOW_FORCED it stays up
            // until hidden explicitly.
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        }

        cameraButton = view.findViewById(R.id.btnCamera);
        // The camera button is optional in the layout; without it, only typing and NFC supply a
        // code.
        if (cameraButton != null)
            cameraButton.setOnClickListener(v -> {
                onCameraClick(v);
            });

        okButton = view.findViewById(R.id.btnOkey);
        okButton.setOnClickListener(v -> {
            onOkClick(v);
        });

        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onCancelClick(v);
        });

        try {
            // getDefaultAdapter returns null on devices without NFC, which leaves both NFC fields
            // null and makes onResume and onPause skip foreground dispatch.
            nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            if (nfcAdapter != null) {
                Intent intent = new Intent(getContext(), requireActivity().getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full width with content height, once the dialog and
            // its window exist.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(R.string.key_customer_card);
        }
    }

    /**
     * Only the empty string is rejected; whitespace-only text is sent as the code.
     */
    private void onOkClick(View v) {

        vibrate();

        if (!cardCodeInput.getText().toString().equals("")) {
            cardCode = cardCodeInput.getText().toString();
        } else {
            String dialogTitle = getString(R.string.warning);
            String dialogMessage = getString(R.string.key_enter_customer_card_warning);
            showMessageDialog(dialogTitle, dialogMessage);

            return;
        }

        requestLoyaltyCard();
    }

    private void onCancelClick(View v) {

        try {
            vibrate();
            callback.onStart();
        } finally {
            // dismiss() sits in finally so it runs even if callback.onStart() throws.
            dismiss();
        }
    }

    /**
     * Stores a CardScanListener on the host, which must be a MainActivity for the cast, so the
     * scan result that activity receives is written back into this dialog. The ZXing scan then
     * runs for any barcode format in PortraitCaptureActivity, with camera 0, locked orientation, a
     * beep and no prompt text.
     */
    private void onCameraClick(View v) {
        ((MainActivity) requireActivity()).resultListener = new CardScanListener(this);

        IntentIntegrator options = new IntentIntegrator(getActivity());
        options.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        options.setPrompt("");
        options.setCameraId(0);
        options.setOrientationLocked(true);
        options.setBeepEnabled(true);
        options.setCaptureActivity(PortraitCaptureActivity.class);
        options.initiateScan();
    }

    /**
     * Handles Enter like OK and returns false in every case, so the key event is never consumed; a
     * further Enter event while a lookup is pending stops at the requestInProgress check.
     */
    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            vibrate();

            if (!cardCodeInput.getText().toString().equals("")) {
                cardCode = cardCodeInput.getText().toString();
            } else {
                String dialogTitle = getString(R.string.warning);
                String dialogMessage = getString(R.string.key_enter_customer_card_warning);
                showMessageDialog(dialogTitle, dialogMessage);

                return false;
            }

            requestLoyaltyCard();
        }

        return false;
    }

    /**
     * Ignores calls while a lookup is pending; otherwise shows the spinner, raises the flag and
     * posts cardCode asynchronously. Both Retrofit callbacks lower the flag and close the spinner,
     * so a new lookup can start afterwards.
     */
    private void requestLoyaltyCard() {

        if (requestInProgress)
            return;


        progressDialog.show();

        requestInProgress = true;

        // The host is cast to NotificationActivity before the call and captured for the toast in
        // onResponse.
        NotificationActivity activity = (NotificationActivity) getActivity();

        ApiClient<LoyalityCardInfoService> apiClient = new ApiClient<>(LoyalityCardInfoService.class, null, 120);
        LoyalityCardInfoService service = apiClient.getService();

        Call<ReturnObject<LoyalityCardModel>> cardInfoCall = service.postLoyalityCardInfo(cardCode);
        cardInfoCall.enqueue(new Callback<ReturnObject<LoyalityCardModel>>() {

            @Override
            public void onFailure(Call<ReturnObject<LoyalityCardModel>> call, Throwable t) {

                // Network and conversion errors land here; the exception message becomes the error
                // dialog's text, shown on the UI thread.
                CardReaderDialog.this.getActivity().runOnUiThread(() -> {
                    showFailure(t);
                });

                requestInProgress = false;

                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call<ReturnObject<LoyalityCardModel>> call, Response<ReturnObject<LoyalityCardModel>> response) {

                // Retrofit calls onResponse for any HTTP status; for an error status body() is
                // null, so such replies take the unknown-card branch.
                progressDialog.dismiss();

                // A null response.body() or a null Return both count as an unknown card, and the
                // dialog stays open for another try.
                if (response.body() == null || response.body().Return == null) {

                    activity.showToastOnUiThread(activity.getString(R.string.invalid_customer_card));

                } else {
                    try {
                        // dismiss() in finally runs even if callback.onResult throws.
                        callback.onResult(response.body().Return);
                    } finally {
                        dismiss();
                    }
                }

                // Runs on both branches, clearing the typed code and lowering the flag so another
                // code can be looked up.
                cardCodeInput.setText("");
                requestInProgress = false;
            }

            private void showFailure(Throwable t) {
                String dialogTitle = getString(R.string.Error);
                String dialogMessage = t.getMessage();
                showMessageDialog(dialogTitle, dialogMessage);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            if (nfcAdapter == null)
                return;

            if (!nfcAdapter.isEnabled()) {
                onNfcDisabled();
            }

            try {
                // No intent filters and no tech lists means every discovered tag is delivered
                // through pendingIntent as ACTION_TAG_DISCOVERED; a failure to enable is
                // swallowed.
                nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        // The dispatch enabled in onResume ends while the activity is still resumed, as the
        // platform requires; onResume enables it again.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(requireActivity());
        super.onPause();
    }

    private void onNfcDisabled() {
    }

    /**
     * Acts only on the three NFC discovery actions, and only when the intent carries no NDEF
     * messages; then the raw tag id becomes the code. Tags that hold NDEF data are ignored.
     */
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages == null) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // Looks the input up again if releaseViews has cleared it; this needs the
                // fragment's view to exist.
                if (cardCodeInput == null)
                    cardCodeInput = requireView().findViewById(R.id.txtLoyalityCardCode);

                String id = readTagId(tag);

                System.gc();

                // Shows the id in the box and submits it at once, with no OK step.
                cardCodeInput.setText(id);
                cardCode = id;

                requestLoyaltyCard();
            }
        }
    }

    private String readTagId(Tag tag) {

        return bytesToHex(tag.getId());
    }

    /**
     * Writes each byte as two uppercase hex digits: b & 0xff maps a negative byte into 0 to 255,
     * and values under 16 get a leading zero. Example: bytes 0x04 and 0xA1 give 4 -> "04" and -95
     * -> 161 -> "a1", so the result is "04A1".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int v = b & 0xff;
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    @Override
    public void onDestroyView() {
        releaseViews();
        super.onDestroyView();
    }

    /**
     * Drops view references and cancels the pending intent when the view goes; the next
     * onCreateView builds the adapter and pending intent again.
     */
    private void releaseViews() {
        okButton = null;
        cancelButton = null;
        cardCodeInput = null;
        cardCode = null;

        if (pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }

        if (nfcAdapter != null)
            nfcAdapter = null;

    }
}
