/*
 * Retrofit GET on Inventory that takes no parameters and returns an Erp_Inventory list in
 * ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_Inventory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface InventoryService {
    @GET("Inventory")
    Call<ReturnObject<List<Erp_Inventory>>> getInventories();
}
