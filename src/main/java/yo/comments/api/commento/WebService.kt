/*
 * Declares the Retrofit endpoints of the comment API, each returning a Call that CommentoWebClient
 * executes synchronously. The POST methods take a JSON request already serialised to a String as
 * the body. Those methods and newToken send a fixed Origin header by default. The two OAuth
 * callbacks pass tokens as query parameters instead.
 */
package yo.comments.api.commento

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface WebService {
    /**
     * These paths have no leading slash, so they resolve under the base URL's api/ path; a leading
     * slash would replace that path.
     */
    @POST("comment/context")
    fun context(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @POST("comment/delete")
    fun deleteComment(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @GET("oauth/skyapp/huawei_callback?")
    fun huaweiCallback(
        @Query("commenterToken") commenterToken: String?,
        @Query("idToken") idToken: String?
    ): Call<String>

    @GET("commenter/token/new")
    fun newToken(@Header("Origin") origin: String = "http://landscape.skyapp.example"): Call<String>

    @POST("comment/new")
    fun newComment(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @POST("comment/rootlist")
    fun rootCommentList(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @POST("commenter/self")
    fun self(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @POST("comment/subtreelist")
    fun subTreeCommentList(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @POST("commenter/update-name")
    fun updateName(
        @Header("Origin") origin: String = "http://landscape.skyapp.example",
        @Body body: String?
    ): Call<String>

    @GET("oauth/skyapp/callback")
    fun callback(
        @Query("commenterToken") commenterToken: String?,
        @Query("googleAccessToken") googleAccessToken: String?
    ): Call<ResponseBody>
}
