package com.brarilia.mavapi.apc.model;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The APC cloud service.
 */
public interface ApcService {
    /**
     * Sends the hashes of the payload; the answer holds a result for each hash that the service
     * knows.
     */
    @POST("v1/scan")
    Call<ScanPayload> scan(@Header("X-Api-Key") String apiKey, @Body ScanPayload payload);
}
