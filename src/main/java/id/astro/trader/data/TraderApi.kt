/*
 * Declares the backend's HTTP endpoints for Retrofit as suspend functions, so each call must run
 * inside a coroutine and, on a non-success status, throws rather than returning a value. Only
 * login and version take no token; every other call sends its token argument as the Authorization
 * header exactly as given.
 */
package id.astro.trader.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface TraderApi {
    @POST("auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @GET("version")
    suspend fun version(): VersionResponse

    @GET("status")
    suspend fun status(@Header("Authorization") token: String): StatusResponse

    @GET("settings/profile")
    suspend fun profile(@Header("Authorization") token: String): ProfileResponse

    @GET("strategies")
    suspend fun strategies(@Header("Authorization") token: String): StrategiesResponse

    @GET("ticker")
    suspend fun ticker(@Header("Authorization") token: String): TickerResponse

    @GET("news")
    suspend fun news(@Header("Authorization") token: String): NewsResponse

    @GET("risk")
    suspend fun risk(@Header("Authorization") token: String): RiskConfig

    /**
     * Saving and resetting both answer with a RiskConfig, the same type that risk reads.
     */
    @POST("risk")
    suspend fun saveRisk(@Header("Authorization") token: String, @Body risk: RiskConfig): RiskConfig

    @POST("risk/reset")
    suspend fun resetRisk(@Header("Authorization") token: String): RiskConfig

    @GET("credentials")
    suspend fun credentials(@Header("Authorization") token: String): CredentialsResponse

    @POST("credentials")
    suspend fun saveCredentials(@Header("Authorization") token: String, @Body req: CredentialsRequest): CredentialsResponse

    /**
     * Without a period argument the query asks for "today", the first key in DefaultPeriods.
     */
    @GET("journal")
    suspend fun journal(
        @Header("Authorization") token: String,
        @Query("period") period: String = "today"
    ): JournalResponse

    /**
     * Omitted arguments send tab=hour and period=today.
     */
    @GET("evaluation")
    suspend fun evaluation(
        @Header("Authorization") token: String,
        @Query("tab") tab: String = "hour",
        @Query("period") period: String = "today"
    ): EvaluationResponse
}
