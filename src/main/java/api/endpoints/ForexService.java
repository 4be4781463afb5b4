/*
 * Retrofit GET on Forex that takes no parameters and returns a Meta_Forex list in ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Meta_Forex;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ForexService {
    @GET("Forex")
    Call<ReturnObject<List<Meta_Forex>>> getForexes();
}
