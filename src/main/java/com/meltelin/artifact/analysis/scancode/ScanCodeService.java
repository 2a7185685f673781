/*
 * Retrofit definition of the scan HTTP API. Its factories build a Gson-backed proxy, and a
 * matching converter for error bodies, from the same base URL. The String overloads parse the URL
 * with HttpUrl.get, which throws IllegalArgumentException on a malformed URL.
 */
package com.meltelin.artifact.analysis.scancode;

import java.lang.annotation.Annotation;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ScanCodeService {
    static ScanCodeService create(String baseUrl) {
        final HttpUrl url = HttpUrl.get(baseUrl);
        return create(url);
    }

    static ScanCodeService create(HttpUrl url) {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Relative paths such as scan/ resolve against the base URL; Retrofit rejects a base URL
        // whose path does not end in a slash.
        return retrofit.create(ScanCodeService.class);
    }

    static Converter<ResponseBody, ScanCodeDefaultBackend.ErrorBody> getErrorConverter(String baseUrl) {
        final HttpUrl url = HttpUrl.get(baseUrl);
        return getErrorConverter(url);
    }

    static Converter<ResponseBody, ScanCodeDefaultBackend.ErrorBody> getErrorConverter(HttpUrl url) {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // A separate Retrofit instance is built only to get this converter, which decodes an error
        // body into ErrorBody with Gson.
        return retrofit.responseBodyConverter(ScanCodeDefaultBackend.ErrorBody.class, new Annotation[0]);
    }

    @POST("scan/")
    Call<ScanRequestResponse> requestScan(@Body ScanRequest request);

    /**
     * The UUID is placed into the path in its string form.
     */
    @GET("scan/{id}")
    Call<ScanStatus> isRunning(@Path("id") UUID uuid);
}
