package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.database.model.entities.Erp_Group;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TableGroupService {
    /**
     * The path is TableGroup, but the groups parse as Erp_Group rows.
     */
    @GET("TableGroup")
    Call<ReturnObject<List<Erp_Group>>> getTableGroups();
}
