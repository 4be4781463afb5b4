/*
 * Retrofit GET on Menu that takes no parameters and returns an Erp_MenuItem list in ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_MenuItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface MenuService {
    @GET("Menu")
    Call<ReturnObject<List<Erp_MenuItem>>> getMenuItems();
}
