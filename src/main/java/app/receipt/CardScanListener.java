/*
 * Bridges a camera scan back to a CardReaderDialog: onResult fills its code box and clicks OK,
 * reusing that lookup.
 */
package app.receipt;

import app.common.ResultListener;

class CardScanListener implements ResultListener {

    final CardReaderDialog cardReaderDialog;

    CardScanListener(CardReaderDialog cardReaderDialog) {
        this.cardReaderDialog = cardReaderDialog;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(Object value) {
        cardReaderDialog.cardCodeInput.setText(value.toString());
        cardReaderDialog.okButton.callOnClick();
    }
}
