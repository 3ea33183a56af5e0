package app.network

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Call adapter for service methods that return Call<T>: hands the call back as it is, so callers
 * run it with execute() or enqueue().
 */
class DirectCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val responseType = getParameterUpperBound(0, returnType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType
            override fun adapt(call: Call<Any>): Call<Any> = call
        }
    }
}
