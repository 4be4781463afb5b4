/*
 * Builds a Retrofit implementation of a given service interface, with every request passing
 * through an OkHttp interceptor that adds fixed and per-session headers. The base URL is read from
 * AppState.apiUrl when the client is constructed. AppState.init or loadPreferences must therefore
 * run first, and a later URL change affects only clients built afterwards. JSON dates are read and
 * written with one fixed pattern that has no time zone.
 */
package app.common;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressWarnings({"RedundantSuppression", "WeakerAccess"})
public class ApiClient<T> {
    private T service;
    private Retrofit retrofit;

    // timeoutInSeconds applies to both connecting and reading; cacheDate may be null, in which
    // case no sync-time header is sent.
    public ApiClient(final Class<T> service, final Date cacheDate, int timeoutInSeconds) {
        final OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> addHeaders(cacheDate, chain))
                .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .build();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        retrofit = new Retrofit.Builder()
                .baseUrl(AppState.apiUrl.replaceAll("\\s+", ""))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
        this.service = retrofit.create(service);
    }

    /**
     * Adds the host, last sync time and session headers to each request.
     */
    private static Response addHeaders(Date cacheDate, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder()
                .header("Host", "localhost")
                .method(request.method(), request.body());
        if (cacheDate != null) {
            builder = builder.addHeader("LastTimeSecondFromAndroid", String.valueOf(DateHelper.toDate(cacheDate).getTime()));
        }
        // The session is looked up on every request, so a login or logout made after the client
        // was built is picked up by its next call.
        if (SessionManager.getInstance().session != null) {
            builder = builder.addHeader("SessionId", SessionManager.getInstance().session.SessionId.toString());
        }
        return chain.proceed(builder.build());
    }

    public T getService() {
        return service;
    }
}
