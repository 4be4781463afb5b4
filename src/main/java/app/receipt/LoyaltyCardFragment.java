/*
 * Displays one loyalty card's customer name, room number and three amounts in a dialog with a
 * single OK button that closes it. The card comes only from the one-argument constructor.
 * onCreateView reads the card to fill the text views, and onStart widens the dialog and sets its
 * title.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.R;

import app.ui.AlertDialogFragment;

import java.util.Objects;

public class LoyaltyCardFragment extends AlertDialogFragment {

  /**
   * Read in onCreateView without a null check, so a dialog shown fresh must be built with the
   * one-argument constructor.
   */
  LoyalityCardModel loyaltyCard;
  Button okButton;
  /**
   * loyaltyCard is set only by the constructor below. This one is used when the system recreates
   * the dialog; loyaltyCard then stays null, so the dialog closes itself.
   */
  public LoyaltyCardFragment() {

  }

  @SuppressLint("ValidFragment")
  public LoyaltyCardFragment(LoyalityCardModel loyaltyCard) {
	  this.loyaltyCard = loyaltyCard;
  }

  TextView txtCustomerName;
  TextView txtLimitValue;
  TextView txtRoomNo;
  TextView txtTotalSpendingValue;
  TextView txtLoadingCreditValue;


  /**
   * OK only closes the dialog; nothing is reported back.
   */
  private void onOkClick(View view) {
    dismiss();
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    // Once the dialog exists, its window fills the screen width and wraps its content's height.
    if (dialog != null) {
      Window window = dialog.getWindow();
      Objects.requireNonNull(window).setLayout(
              android.view.WindowManager.LayoutParams.MATCH_PARENT,
              android.view.WindowManager.LayoutParams.WRAP_CONTENT
      );
      dialog.setTitle(R.string.key_customer_card);
    }
  }

  @SuppressLint("DefaultLocale")
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // Recreated by the system: the caller and its data are gone, so the dialog closes.
    if (savedInstanceState != null) { dismiss(); return null; }
    View rootView = inflater.inflate(R.layout.fragment_loyality_card, container, false);
    
    txtCustomerName = rootView.findViewById(R.id.txtCustomerName);
    txtRoomNo = rootView.findViewById(R.id.txtRoomNo);
    txtLimitValue = rootView.findViewById(R.id.txtLimitValue);
    txtLoadingCreditValue = rootView.findViewById(R.id.txtLoadingCreditValue);
    txtTotalSpendingValue = rootView.findViewById(R.id.txtTotalSpendingValue);

    txtCustomerName.setText(loyaltyCard.CustomerName);
    txtRoomNo.setText(loyaltyCard.RoomNo);

    // Each amount is formatted to two decimals in the default locale, so 12.5 shows as "12.50", or
    // "12,50" where the locale uses a decimal comma.
    txtLimitValue.setText(String.format("%.2f",loyaltyCard.LimitValue));
    txtLoadingCreditValue.setText(String.format("%.2f",loyaltyCard.LoadingCreditValue));
    txtTotalSpendingValue.setText(String.format("%.2f",loyaltyCard.TotalSpendingValue));

    okButton = rootView.findViewById(R.id.btnOkey);
    okButton.setOnClickListener(this::onOkClick);

    return rootView;
  }

}
