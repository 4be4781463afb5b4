/*
 * Retrofit GET on FolioAccount that returns a list of FolioAccountModel wrapped in ReturnObject.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.viewmodel.FolioAccountModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FolioAccountService {
    /**
     * The folio id is not sent in a body; Retrofit appends it to the URL as the id query
     * parameter.
     */
    @GET("FolioAccount")
    Call<ReturnObject<List<FolioAccountModel>>> getFolioAccounts(@Query("id") long folioId);
}
