/*
 * Retrofit GET on Parameter that takes no parameters and returns an Erp_Parameter list in
 * ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_Parameter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ParameterService {
    @GET("Parameter")
    Call<ReturnObject<List<Erp_Parameter>>> getParameters();
}
