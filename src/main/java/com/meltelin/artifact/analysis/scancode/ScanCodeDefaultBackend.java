/*
 * Implements the backend over the Retrofit service and executes each call synchronously. Non-2xx
 * replies become exceptions that carry the server's detail message, decoded through the supplied
 * error converter.
 */
package com.meltelin.artifact.analysis.scancode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

public class ScanCodeDefaultBackend implements ScanCodeBackend {
    private final ScanCodeService service;
    private final Converter<ResponseBody, ErrorBody> errorConverter;

    public ScanCodeDefaultBackend(ScanCodeService service, Converter<ResponseBody, ErrorBody> errorConverter) {
        this.service = service;
        this.errorConverter = errorConverter;
    }

    @Override
    public ScanRequestResponse scan(String scanPath, String outputFile) throws IOException {
        Call<ScanRequestResponse> responseCall = service.requestScan(new ScanRequest(scanPath, outputFile));
        Response<ScanRequestResponse> response = responseCall.execute();

        if (response.isSuccessful()) {
            //noinspection ConstantConditions
            return response.body();
        } else {
            // A rejected scan request surfaces as a FileNotFoundException carrying the server's
            // detail text.
            ErrorBody error = errorConverter.convert(response.errorBody());
            throw new FileNotFoundException(error.detail);
        }
    }

    @Override
    public boolean isRunning(UUID uuid) throws IOException, UUIDNotFoundException {
        Call<ScanStatus> statusCall = service.isRunning(uuid);
        Response<ScanStatus> response = statusCall.execute();

        if (!response.isSuccessful()) {
            ErrorBody error = errorConverter.convert(response.errorBody());
            // Every non-2xx status, not only 404, is reported as an unknown UUID.
            throw new UUIDNotFoundException(error.detail);
        }

        // Any 2xx code passes the check above, but only 200 counts as running; for example, 202 or
        // 204 yields false.
        return response.code() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Target of the error converter: Gson fills detail from the JSON key of the same name.
     */
    public static class ErrorBody {
        String detail;
    }
}
