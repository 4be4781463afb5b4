/*
 * Reports the number of each incoming phone call to the server's CallerId endpoint and shows every
 * outcome as a Toast. The telephony base class calls the overridden hooks, and only the
 * incoming-call hook does any work; the others are empty. Before sending, the code reads two
 * preferences from the AppState singleton: whether caller id is on, and how many trailing
 * characters of the number to keep. The request runs asynchronously through Retrofit's enqueue, so
 * the hook returns before the server replies.
 */
package com.beltetor.liverest.functions.call_receiver;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.R;

import api.endpoints.CallerIdService;

import app.common.ApiClient;
import app.common.AppState;

import telephony.CallStateReceiver;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallReceiver extends CallStateReceiver
{
    @Override
    protected void onIncomingCallReceived(Context context, String number, Date start) {
        // Returns early when the app state or its preferences are missing, or when caller id is
        // switched off. A missing key counts as on, because the default is true.
        if(AppState.getInstance() == null || AppState.getInstance().getPreferences() == null || !AppState.getInstance().getPreferences().getBoolean("key_callerId",true))
            return;

        // The limit is stored as a string, and the default "0" turns trimming off. A non-numeric
        // value makes parseInt throw here, outside the try block.
        String prm = AppState.getInstance().getPreferences().getString("key_telephone_char_length","0");
        int maxLength = Integer.parseInt(prm);
        // Keep only the last maxLength characters of the number when a limit is set
        if(maxLength > 0 && number.replace(" ","").length() > maxLength){
            // Example: with maxLength 10 and the number "0 532 123 45 67", removing spaces leaves
            // 11 characters, cLength is 1, and substring(1) gives "5321234567". Spaces are removed
            // only when trimming happens; a number within the limit keeps them.
            int cLength = number.replace(" ","").length() - maxLength;
            if(cLength > 0){
                number = number.replace(" ","").substring(cLength);
            }
        }
        // The Toast shows the possibly trimmed number, the same value sent to the server.
        Toast.makeText(context, number + " " + context.getString(R.string.Calling), Toast.LENGTH_LONG).show();
        // Builds a new ApiClient for every incoming call and takes its CallerIdService proxy.
        CallerIdService service = new ApiClient<>(CallerIdService.class, null, 120).getService();
        Call<ReturnObject<PostResultModel>> apiCall = service.postCallerId(number);
        // The try covers only setting up enqueue. Transport errors arrive later in onFailure, and
        // anything thrown inside onResponse is not caught here.
        try {
            apiCall.enqueue(new Callback<ReturnObject<PostResultModel>>() {
                // Network and conversion failures are dropped, with no log and no Toast.
                @Override
                public void onFailure(Call<ReturnObject<PostResultModel>> call, Throwable t) {
                }

                @Override
                public void onResponse(Call<ReturnObject<PostResultModel>> call, Response<ReturnObject<PostResultModel>> response) {
                    // HTTP 203 is checked before the body and shows its own message.
                    if(response != null && response.code() == 203){
                        Toast.makeText(context, context.getString(R.string.Error203), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // When the body and its Return are present, Status decides the result: 1 shows
                    // Success, any other value shows Error.
                    if(response != null && response.body() != null && response.body().Return != null){
                        if(response.body().Return.Status != 1){
                            Toast.makeText(context, context.getString(R.string.Error), Toast.LENGTH_LONG).show();
                        }
                        else{
                            Toast.makeText(context, context.getString(R.string.Success), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // Reached when the body or its Return is null, for example on a non-2xx
                        // reply, where Retrofit leaves body null. The HTTP code is appended to the
                        // message.
                        Toast.makeText(context, context.getString(R.string.Exception) + String.valueOf(response.code()), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception ex) {
            // Logs only when the exception has a message, but always prints the stack trace. The
            // Toast falls back to toString when the message is null.
            if(ex.getMessage() != null){
                Log.e("Hata", "Code : 47, Hata: " + ex.toString());
            }
            ex.printStackTrace();

            if (ex.getMessage() != null) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String phoneNumber, Date callDate, Date callEndDate) {

    }



    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String phoneNumber, Date callDate, Date callEndDate) {
    }

    @Override
    protected void onMissedCall(Context ctx, String phoneNumber, Date callDate) {
    }
}
