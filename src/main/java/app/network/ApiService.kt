/*
 * Declares the backend endpoints as a Retrofit interface reached through ApiClient.service. Fixed
 * paths resolve against the client's base URL, while @Url methods take a full address. @UrlTimeOut
 * values are milliseconds applied by ApiClient's interceptor. downloadFile returns a blocking
 * Call; the rest suspend and return the raw Response, so callers check the status and body
 * themselves.
 */
package app.network

import com.pelvenia.color.paint.filto.annotation.UrlTimeOut
import com.pelvenia.color.paint.filto.bean.BaseResponse
import com.pelvenia.color.paint.filto.bean.BeanAdConfig
import com.pelvenia.color.paint.filto.bean.BeanCheckUpdate
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory
import com.pelvenia.color.paint.filto.bean.Data
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @Streaming
    @UrlTimeOut(timeOut = 10000)
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>

    @UrlTimeOut(timeOut = 1000)
    @GET
    suspend fun getAdConfig(@Url url: String): Response<BeanAdConfig>

    @GET("api/common/update/check")
    suspend fun checkUpdate(@Query("latestTimestamp") latestTimestamp: Long): Response<BaseResponse<BeanCheckUpdate>>

    @GET("api/base/resource/category")
    suspend fun getFilterCategories(@Query("language") language: String): Response<BaseResponse<List<BeanFilterCategory>>>

    /**
     * Unless the caller overrides them, platform=1 and version=1.0.2 are sent with every request.
     */
    @GET("api/base/resource/package")
    suspend fun getPackage(
        @Query("language") language: String,
        @Query("platform") platform: Int = 1,
        @Query("version") version: String = "1.0.2"
    ): Response<BaseResponse<List<Data>>>
}
