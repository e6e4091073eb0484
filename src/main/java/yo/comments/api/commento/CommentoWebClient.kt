/*
 * Wraps the Commento comment-server API in blocking calls that each return a parsed response model
 * or null. Each public method works the same way. It fills a request model and turns it into a
 * JSON string with JsonUtils. It sends that string through the WebService built once in init and
 * logs the HTTP code. On success it parses the text body back into a model with that model's
 * fromJson. Non-2xx responses, missing bodies and SerializationException become null, while
 * callback returns false instead.
 */
package yo.comments.api.commento

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.json.JsonUtils

import app.logging.Log2
import yo.host.prefs.ServerUrlPrefs

import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommentRequestBody
import yo.comments.api.commento.model.CommenterTokenInfo
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.ContextRequestBody
import yo.comments.api.commento.model.ContextResponse
import yo.comments.api.commento.model.DeleteCommentBody
import yo.comments.api.commento.model.DeleteCommentResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.NewTokenResponse
import yo.comments.api.commento.model.RootCommentsRequestBody
import yo.comments.api.commento.model.SelfResponse
import yo.comments.api.commento.model.SubTreeCommentsRequestBody
import yo.comments.api.commento.model.UpdateNameRequest

class CommentoWebClient {
    /**
     * Built once in init, so its base URL is fixed when the client is created; a later change to
     * the server URL setting needs a new CommentoWebClient.
     */
    private val webService: WebService

    init {

        // Used only by the kotlinx converter below. ignoreUnknownKeys drops server fields that
        // have no model property, and isLenient accepts relaxed JSON such as unquoted strings.
        val json = kotlinx.serialization.json.Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        // Media type the JSON converter stamps on request bodies it writes.
        val contentType = "application/json".toMediaType()

        // Retrofit tries converter factories in the order they were added, so
        // ScalarsConverterFactory handles every String body and String result as raw text; the
        // JSON factory is reached only for other types. Both URLs from serverUrl() end in a slash,
        // which Retrofit requires of a base URL.
        webService =
            Retrofit.Builder()
                .client(HttpClientProvider.getClient())
                .baseUrl(serverUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(json.asConverterFactory(contentType))
                .build()
                .create(WebService::class.java)
    }

    /** The Commento API under the app's server URL setting when one is set, else the comments server. */
    private fun serverUrl(): String =
        ServerUrlPrefs.getServerUrl()?.let { "$it/commento/api/" } ?: "https://commento.skyapp.example/api/"

    /**
     * Returns true only for a 2xx status and ignores the body. A caught IOException from execute()
     * is logged and also gives false, so the caller cannot tell a network failure from a rejected
     * request.
     */
    fun callback(commenterToken: String, googleToken: String): Boolean {
        val call = webService.callback(commenterToken, googleToken)
        val response: Response<ResponseBody>
        try {
            response = call.execute()
            Log2.INSTANCE.logTagged("CommentoWebClient", "callback: response code=${response.code()}")
            if (!response.isSuccessful) {
                // string() reads and closes the error body, so it can be consumed only once, here
                // for the log.
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    Log2.INSTANCE.logTagged("CommentoWebClient", "callback: error ${errorBody.string()}")
                }
                return false
            }
            return true
        } catch (e: IOException) {
            Log2.INSTANCE.logTagged("CommentoWebClient", "callback: $e")
            e.printStackTrace()
        }
        // Reached only after a caught IOException.
        return false
    }


    /**
     * Unlike callback and huaweiCallback, this method does not catch an IOException from
     * execute(), so it propagates to the caller. Only a non-2xx status, a null body or a
     * SerializationException gives null. The same shape repeats in newToken, postComment,
     * requestContext, rootCommentList, self, subTreeCommentList and updateName.
     */
    fun deleteComment(token: String, commentHex: String): DeleteCommentResponse? {
        val body = DeleteCommentBody()
        body.token = token
        body.commentHex = commentHex
        // execute() blocks the calling thread until the server answers or the transport fails.
        val response = webService.deleteComment(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "deleteComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "deleteComment: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                // A 2xx response with no body is handled like a failure and gives null.
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                // The cast expects the top-level JSON value to be an object. Only
                // SerializationException from parsing is turned into null below.
                return DeleteCommentResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "deleteComment: error parsing response")
                return null
            }
        }
    }

    /**
     * Mixes the two patterns. An IOException is caught and gives null, as in callback, while a 2xx
     * body is parsed into CommonResponse, as in the POST methods.
     */
    fun huaweiCallback(commenterToken: String, idToken: String): CommonResponse? {
        val call = webService.huaweiCallback(commenterToken, idToken)
        val response: Response<String>
        try {
            response = call.execute()
            Log2.INSTANCE.logTagged("CommentoWebClient", "huaweiCallback: response code=${response.code()}")
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    Log2.INSTANCE.logTagged("CommentoWebClient", "huaweiCallback: error ${errorBody.string()}")
                }
                return null
            } else {
                try {
                    val responseBodyString = response.body() ?: return null
                    return CommonResponse.fromJson(JsonUtils.parse(responseBodyString) as JsonObject)
                } catch (e: SerializationException) {
                    Log2.INSTANCE.printLine("CommentoWebClient", "huaweiCallback: error parsing response")
                    return null
                }
            }
        } catch (e: IOException) {
            Log2.INSTANCE.logTagged("CommentoWebClient", "huaweiCallback: $e")
            e.printStackTrace()
        }
        return null
    }

    /**
     * A GET that carries only the default Origin header, with no request body.
     */
    fun newToken(): NewTokenResponse? {
        val response = webService.newToken().execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "newToken: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "newToken: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return NewTokenResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "newToken: error parsing response")
                return null
            }
        }
    }

    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String
    ): NewCommentResponse? {
        val body = CommentRequestBody()
        // The language code comes from the ErrorStrings locale at call time, so a locale change
        // affects later posts without rebuilding the client.
        body.lang = ErrorStrings.getLangCode(ErrorStrings.getLocale())
        body.token = token
        body.path = path
        body.comment = comment
        // The parent hex is sent exactly as the caller passes it; this method applies no rule for
        // top-level comments.
        body.parentHex = parentCommentHex
        val response = webService.newComment(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "self: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return NewCommentResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "postComment: error parsing response")
                return null
            }
        }
    }

    /**
     * Only the comment hex is sent; this request carries no commenter token.
     */
    fun requestContext(commentHex: String): ContextResponse? {
        val body = ContextRequestBody()
        body.commentHex = commentHex
        val response = webService.context(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "requestContext: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "requestContext: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return ContextResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "requestContext: error parsing response")
                return null
            }
        }
    }

    /**
     * @param page starting on zero.
     * @param perPage number of items requested on page.
     */
    fun rootCommentList(
        token: String,
        path: String,
        page: Int,
        perPage: Int,
        sort:String = "newest",
    ): CommentListResponse? {
        // In debug builds check() throws IllegalStateException with the message. In other builds
        // the problem goes to CrashReporter and the request is still sent. Example: page = -1 in a
        // release build reports "Negative page number - -1" and sends page -1.
        if (page < 0) {
            val message = "Negative page number - $page"
            check(!Flags.isDebug) { message }
            CrashReporter.report(IllegalArgumentException(message))
        }
        // The same rule applies to perPage. Zero passes both checks and is sent unchanged.
        if (perPage < 0) {
            val message = "Negative page size - $perPage"
            check(!Flags.isDebug) { message }
            CrashReporter.report(IllegalArgumentException(message))
        }

        val body = RootCommentsRequestBody()
        body.token = token
        body.path = path
        body.page = page
        body.perPage = perPage
        // sort defaults to "newest" and is passed through without any check.
        body.sort = sort

        val response = webService.rootCommentList(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "rootCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "rootCommentList: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return CommentListResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "rootCommentList: error parsing response")
                return null
            }
        }
    }

    fun self(token: String): SelfResponse? {
        // The token is wrapped in CommenterTokenInfo, and that object alone forms the request
        // body.
        val tokenInfo =
            CommenterTokenInfo(token)

        val response = webService.self(body = JsonUtils.stringify(tokenInfo.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "self: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return SelfResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "self: error parsing response")
                return null
            }
        }
    }

    /**
     * Returns the sub-tree comments of the given parent comment.
     */
    fun subTreeCommentList(token: String, path: String, parentHex: String): CommentListResponse? {
        // Unlike rootCommentList, no page, perPage or sort fields are set for this request.
        val body = SubTreeCommentsRequestBody()
        body.token = token
        body.path = path
        body.parentHex = parentHex

        val response = webService.subTreeCommentList(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "subTreeCommentList: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return CommentListResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "subTreeCommentList: error parsing response")
                return null
            }
        }
    }

    /**
     * Parses into CommonResponse, the same model huaweiCallback uses. A 2xx status whose body
     * fails to parse still yields null.
     */
    fun updateName(commenterToken: String, name: String): CommonResponse? {
        val body = UpdateNameRequest()
        body.commenterToken = commenterToken
        body.name = name
        val response = webService.updateName(body = JsonUtils.stringify(body.toJson())).execute()
        Log2.INSTANCE.logTagged("CommentoWebClient", "updateName: response code=${response.code()}")
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()
            if (errorBody != null) Log2.INSTANCE.logTagged(
                "CommentoWebClient",
                "updateName: error ${errorBody.string()}"
            )
            return null
        } else {
            try {
                val responseBodyString = response.body() ?: return null
                val json = JsonUtils.parse(responseBodyString)
                return CommonResponse.fromJson(json as JsonObject)
            } catch (e: SerializationException) {
                Log2.INSTANCE.printLine("CommentoWebClient", "updateName: error parsing response")
                return null
            }
        }
    }

}
