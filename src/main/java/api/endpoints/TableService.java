package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_Table;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TableService {
    /**
     * Returns all tables; the call takes no filter parameters.
     */
    @GET("Table")
    Call<ReturnObject<List<Erp_Table>>> getTables();
}
