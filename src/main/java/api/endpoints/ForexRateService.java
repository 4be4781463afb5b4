/*
 * Retrofit GET on ForexRate that takes no parameters and returns a Meta_ForexRate list in
 * ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Meta_ForexRate;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ForexRateService {
    @GET("ForexRate")
    Call<ReturnObject<List<Meta_ForexRate>>> getForexRates();
}
