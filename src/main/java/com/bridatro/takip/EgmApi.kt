/*
 * Declares a Retrofit service with one suspending call. It posts the start and end city, district
 * and coordinates as form fields and returns an EgmResponse. Every value is sent as a String, so
 * callers must format the coordinates themselves.
 */
package com.bridatro.takip

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface EgmApi {
    // EGM API'sine ISAYWebPart uç noktasında x-www-form-urlencoded olarak İstek atar.
    @FormUrlEncoded
    @POST("ISAYWebPart/PolGenControlPointV2/CreateRoute")
    suspend fun createRoute(
        @Field("fromCityId") fromCityId: String,
        @Field("fromDistrictId") fromDistrictId: String,
        @Field("fromLatitude") fromLatitude: String,
        @Field("fromLongitude") fromLongitude: String,
        @Field("toCityId") toCityId: String,
        @Field("toDistrictId") toDistrictId: String,
        @Field("toLatitude") toLatitude: String,
        @Field("toLongitude") toLongitude: String
    ): EgmResponse
}
