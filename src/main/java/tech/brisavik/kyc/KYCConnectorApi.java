/*
 * Retrofit interface for the service's HTTP endpoints, each returning an unexecuted Call of
 * KYCResponse so the caller chooses synchronous or asynchronous execution. create_session, which
 * posts a KYCRequest.SessionRequest, and info need no session. The remaining calls put the session
 * id into the URL path, except startValidation, which sends it as a query parameter on a verifier
 * endpoint. All of these except getChallenge also take a header map that Retrofit adds to the
 * request, and uploadSource sends its data as multipart parts.
 */
package tech.brisavik.kyc;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface KYCConnectorApi {
    String SESSION_ID = "session_id";

    @POST("create_session")
    Call<KYCResponse> createSession(@Body KYCRequest.SessionRequest sessionRequest);

    @GET("info")
    Call<KYCResponse> getInfo();

    @GET("{session_id}/get_session_status")
    Call<KYCResponse> getSessionStatus(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_status_history")
    Call<KYCResponse> getStatusHistory(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_required_sources")
    Call<KYCResponse> getRequiredSources(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    @Multipart
    @POST("{session_id}/upload_source")
    Call<KYCResponse> uploadSource(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers, @Part List<MultipartBody.Part> parts);

    @GET("{session_id}/get_ocr_results")
    Call<KYCResponse> getOCRResults(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    /**
     * The decision string becomes a second path segment, which Retrofit URL-encodes by default.
     */
    @POST("{session_id}/user_ocr_decision/{decision}")
    Call<KYCResponse> handleOCRResults(@Path(SESSION_ID) String sessionId, @Path("decision") String decision, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_challenge")
    Call<KYCResponse> getChallenge(@Path(SESSION_ID) String sessionId);

    @GET("{session_id}/get_verifiers")
    Call<KYCResponse> getVerifiers(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    /**
     * This path has no session prefix; the id travels as a session_id query parameter instead.
     */
    @GET("verifiers/{endpoint}/start_validation")
    Call<KYCResponse> startValidation(@Path("endpoint") String endpoint, @Query(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_pckey")
    Call<KYCResponse> getPCKey(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/verification_declined")
    Call<KYCResponse> declineSession(@Path(SESSION_ID) String sessionId, @HeaderMap HashMap<String, String> headers);
}
