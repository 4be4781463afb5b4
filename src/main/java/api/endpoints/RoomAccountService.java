package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.viewmodel.RoomAccountModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RoomAccountService {
    /**
     * roomId is sent as query parameter id, for example RoomAccount?id=7.
     */
    @GET("RoomAccount")
    Call<ReturnObject<List<RoomAccountModel>>> getRoomAccounts(@Query("id") long roomId);
}
