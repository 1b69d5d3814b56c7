/*
 * Builds one shared TraderApi client from Retrofit, with Gson converting JSON bodies.
 */
package id.astro.trader.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * ApiClient — wiring Retrofit ke backend.
 */
object ApiClient {

    const val BASE_URL = "https://api.example/api/v1/"

    /**
     * Kotlin's lazy builds this on first access and returns that same instance afterwards.
     */
    val api: TraderApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TraderApi::class.java)
    }
}
