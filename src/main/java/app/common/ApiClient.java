package app.common;

import h4.f0_2;
import h4.h0_2;
import h4.z_2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import s4.c0_2;

@SuppressWarnings({"RedundantSuppression", "WeakerAccess"})
public class ApiClient<T> {
    private T service;
    private c0_2 retrofit;

    public ApiClient(final Class<T> service, final Date cacheDate, int timeoutinSeconds) {
        final h4.c0_2 httpClient = new h4.c0_2.b_2()
                .a(chain -> addHeaders(cacheDate, chain))
                .d(timeoutinSeconds, TimeUnit.SECONDS)
                .c(timeoutinSeconds, TimeUnit.SECONDS)
                .b();
        o1.e_2 gson = new o1.f_2()
                .c("yyyy-MM-dd'T'HH:mm:ss")
                .b();
        AppState.getInstance();
        retrofit = new c0_2.b_2()
                .c(AppState.apiUrl.replaceAll("\\s+", ""))
                .a(t4.a_2.f(gson))
                .f(httpClient)
                .d();
        this.service = retrofit.b(service);
    }

    /**
     * Adds the host, last sync time and session headers to each request.
     */
    private static h0_2 addHeaders(Date cacheDate, z_2.a_2 chain) {
        f0_2 request = chain.a();
        f0_2.a_2 builder = request.g()
                .c("Host", "localhost")
                .e(request.f(), request.a());
        if (cacheDate != null) {
            builder = builder.a("LastTimeSecondFromAndroid", String.valueOf(DateHelper.toDate(cacheDate).getTime()));
        }
        if (SessionManager.getInstance().session != null) {
            builder = builder.a("SessionId", SessionManager.getInstance().session.SessionId.toString());
        }
        return chain.b(builder.b());
    }

    public T getService() {
        return service;
    }
}
