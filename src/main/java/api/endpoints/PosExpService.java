/*
 * Retrofit GET on PosExp that takes no parameters and returns an Erp_ParameterPosExp list in
 * ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_ParameterPosExp;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PosExpService {
    @GET("PosExp")
    Call<ReturnObject<List<Erp_ParameterPosExp>>> getPosExps();
}
