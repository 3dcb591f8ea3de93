/*
 * Builds one shared Retrofit ApiService lazily, on the first read of service, over an OkHttp
 * client with 15000 ms connect, read and write timeouts and no retry on connection failure. The
 * base URL comes from the "backend.url" system property and falls back to a fixed default when the
 * property is unset. Each request passes through TimeoutInterceptor, which finds the called
 * interface method and can replace all three timeouts for that one call.
 */
package app.network

import com.pelvenia.color.paint.filto.annotation.UrlTimeOut
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads of service still build
         * only one client and one service.
         */
        private val serviceLazy = lazy {
            Retrofit.Builder()
                .client(buildClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("backend.url", "http://backend.example/")!!)
                .build().run {
                    create(ApiService::class.java)
                }
        }

        private fun buildClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .addInterceptor(TimeoutInterceptor())
                .build()
        }

        val service: ApiService
            get() = serviceLazy.value
    }

    // Applies the per-method timeout declared with @UrlTimeOut, if any
    class TimeoutInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Retrofit tags each request it builds with an Invocation. A request without that tag
            // or annotation falls through to the client defaults.
            val invocation = request.tag(Invocation::class.java)
            val timeOutAnnotation = invocation?.method()?.getAnnotation(UrlTimeOut::class.java)
            timeOutAnnotation?.let {
                val timeOut = it.timeOut
                // A zero or negative timeOut keeps the 15000 ms defaults; getAdConfig's 1000 gives
                // a 1000 ms connect, read and write limit.
                if (timeOut > 0) {
                    return chain
                        .withConnectTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .withReadTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .withWriteTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .proceed(request)
                }
            }
            return chain.proceed(request)
        }

    }
}
