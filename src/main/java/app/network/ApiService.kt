package app.network

import com.lanlalix.wimycountryfi.base.BaseApplication
import j.a0.f_2
import j.a0.y
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit

interface ApiService {
    @f_2
    fun fetchPage(@y url: String?): Call<String?>?

    companion object {
        // Built once, on first use of service.
        val client: Retrofit by lazy {
            var client = OkHttpClient().newBuilder()

            // Full bodies are logged only in debug builds.
            if (BaseApplication.isDebug()) {
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                client.a(logging)
            }
            var cache: Cache? = null
            BaseApplication.getApp()?.let {
                var cacheDir = it.cacheDir
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                // 10 * 1024L = 10240 bytes of disk cache. The cache is left null if no application
                // instance is available.
                cache = Cache(cacheDir, 10 * 1024L)
            }
            client.cache(cache)
            // Retrofit needs a base URL even though fetchPage takes its URL per call. Converter
            // factories are tried in the order they are added.
            Retrofit.Builder()
                .client(client.build())
                .baseUrl("https://www.baidu.com/")
                .addCallAdapterFactory(ConverterFactory())
                .addConverterFactory(j.z.b.k.f())
                .addConverterFactory(j.z.a.a.f())
                .build()
        }
        val service: ApiService by lazy { client.create(ApiService::class.java) }
    }
}
