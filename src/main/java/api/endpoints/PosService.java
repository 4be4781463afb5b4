/*
 * Retrofit endpoints that read the Erp_Pos list and send a single Erp_Pos back to the server.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.PostResultModel;
import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_Pos;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface PosService {
    @GET("Pos")
    Call<ReturnObject<List<Erp_Pos>>> getPos();

    /**
     * Sending uses the separate PostPos path rather than Pos, and the reply carries a
     * PostResultModel, not the entity.
     */
    @POST("PostPos")
    Call<ReturnObject<PostResultModel>> postPos(@Body Erp_Pos model);
}
