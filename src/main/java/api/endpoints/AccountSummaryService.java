package api.endpoints;

import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AccountSummaryService {
    /**
     * The JsonObject params are sent as JSON body; the result comes in ReturnObject.
     */
    @POST("AccountSummary")
    Call<ReturnObject<PostResultModel>> postAccountSummary(@Body JsonObject params);
}
