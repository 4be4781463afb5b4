/*
 * Retrofit endpoints for password sessions: a POST trades PasswordLogin data for a SessionModel,
 * and a DELETE ends a session.
 */
package api.endpoints;

import com.beltetor.liverest.Api.Model.ReturnObject;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.PasswordLogin;
import com.beltetor.liverest.Api.Model.UserPasswordLogin.SessionModel;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UserPasswordLoginService {
    @POST("UserPasswordLogin")
    Call<ReturnObject<SessionModel>> postUserPasswordLogin(@Body PasswordLogin data);

    /**
     * The session UUID goes into the URL path, so the request targets UserPasswordLogin/<uuid>;
     * the reply holds only a Boolean.
     */
    @DELETE("UserPasswordLogin/{id}")
    Call<ReturnObject<Boolean>> deleteUserPasswordLogin(@Path("id") UUID sessionId);
}
