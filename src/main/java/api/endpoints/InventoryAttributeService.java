/*
 * Retrofit GET on InventoryAttribute that takes no parameters and returns an
 * Erp_InventoryAttribute list inside a ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_InventoryAttribute;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface InventoryAttributeService {
    @GET("InventoryAttribute")
    Call<ReturnObject<List<Erp_InventoryAttribute>>> getInventoryAttributes();
}
