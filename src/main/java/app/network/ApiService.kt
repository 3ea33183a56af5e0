/*
 * Declares a single Retrofit endpoint that downloads a page as text from whatever URL the caller
 * passes. The companion lazily builds one shared Retrofit instance: an OkHttp client with full
 * body logging in debug builds and a small disk cache in the app cache directory. `service` is
 * created from that instance on its first use.
 */
package app.network

import com.lanlalix.wimycountryfi.base.BaseApplication
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    @GET
    fun fetchPage(@Url url: String?): Call<String?>?

    companion object {
        val client: Retrofit by lazy {
            var client = OkHttpClient().newBuilder()

            if (BaseApplication.isDebug()) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                client.addInterceptor(logging)
            }
            var cache: Cache? = null
            BaseApplication.getInstance()?.let {
                var cacheDir = it.cacheDir
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                // 10 * 1024 gives a 10240-byte cache limit. If getInstance() returns null, cache
                // stays null and the client is built without a cache.
                cache = Cache(cacheDir, 10 * 1024L)
            }
            client.cache(cache)
            Retrofit.Builder()
                .client(client.build())
                .baseUrl("https://www.baidu.com/")
                .addCallAdapterFactory(DirectCallAdapterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        val service: ApiService by lazy { client.create(ApiService::class.java) }
    }
}
