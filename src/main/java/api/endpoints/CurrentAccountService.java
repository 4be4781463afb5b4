/*
 * Retrofit GET on CurrentAccount that returns the full Erp_CurrentAccount list inside the shared
 * ReturnObject envelope, with no parameters.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_CurrentAccount;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CurrentAccountService {
    @GET("CurrentAccount")
    Call<ReturnObject<List<Erp_CurrentAccount>>> getCurrentAccounts();
}
