/*
 * Retrofit endpoint that POSTs the caller's phone number string as the request body and returns a
 * ReturnObject wrapping a PostResultModel.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CallerIdService {
    @POST("CallerId")
    Call<ReturnObject<PostResultModel>> postCallerId(@Body String phoneNumber);
}
