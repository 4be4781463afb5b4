/*
 * Retrofit GET on InventoryPrice that takes no parameters and returns an Erp_InventoryPriceList
 * list inside a ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_InventoryPriceList;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface InventoryPriceService {
    @GET("InventoryPrice")
    Call<ReturnObject<List<Erp_InventoryPriceList>>> getInventoryPrices();
}
