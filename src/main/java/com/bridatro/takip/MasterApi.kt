/*
 * Retrofit endpoints for the app config, nearby radars by worker, location and radius, and
 * fetching or submitting tasks. Each call is a suspend function and must run in a coroutine.
 */
package com.bridatro.takip

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MasterApi {
    @GET("app/config")
    suspend fun getAppConfig(): AppConfigResponse

    @GET("radars/nearby")
    suspend fun getNearbyRadars(
        @Query("worker_id") workerId: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radius: Int
    ): RadarResponse

    @POST("tasks/get")
    suspend fun getTasks(@Body req: TaskRequest): TaskResponse

    @POST("tasks/get_local")
    suspend fun getLocalTasks(@Body req: LocalTaskRequest): TaskResponse

    /**
     * The response is declared as Any, so callers get no typed result.
     */
    @POST("tasks/submit")
    suspend fun submitTasks(@Body req: SubmitRequest): Any
}
