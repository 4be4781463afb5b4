/*
 * POSTs any card-info object to LoyalityCardInfo, serialized by the client's converter, and gets a
 * LoyalityCardModel back in ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.LoyalityCardModel;
import com.beltetor.liverest.Api.Model.ReturnObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoyalityCardInfoService {
    @POST("LoyalityCardInfo")
    Call<ReturnObject<LoyalityCardModel>> postLoyalityCardInfo(@Body Object cardInfo);
}
