/*
 * Retrofit interface that POSTs the access token as the request body, with caller-supplied
 * headers, to the relative path token.
 */
package auth.service;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {
   @POST("token") 
   public Call<TokenResponse> requestToken(@HeaderMap Map<String, String> headers, @Body String accessToken);
}
