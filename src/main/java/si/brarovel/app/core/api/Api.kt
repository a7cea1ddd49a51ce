/*
 * Wraps one shared OkHttp client to send JSON requests to a configured base URL and decode the
 * replies with kotlinx.serialization. The typed verbs all go through request, which runs the
 * blocking call on the IO dispatcher, adds the bearer token and turns error statuses into
 * ApiException subtypes; decode then builds the requested type from the raw bytes. download and
 * upload call absolute URLs without the token but wrap failures the same way. token is shared
 * mutable state read on every request, so whatever it holds when a call starts decides whether
 * that call is authenticated.
 */
package si.brarovel.app.core.api

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import si.brarovel.app.BuildConfig

object Api {
  val baseUrl: String = (System.getProperty("brarovel.apiUrl") ?: BuildConfig.API_URL).trimEnd('/')

  /**
   * Volatile so that a token set on one thread is seen by request running on an IO thread.
   */
  @Volatile var token: String? = null

  /**
   * Decoding skips unknown keys and, for a field with a default, replaces an invalid value with
   * that default; with explicitNulls off, encoding leaves out null fields.
   */
  val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
    encodeDefaults = true
  }

  val http: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .build()

  private val jsonType = "application/json; charset=utf-8".toMediaType()

  // Base URL without the `/api` suffix, i.e. the origin root.
  val webUrl: String =
    if (baseUrl.endsWith("/api")) baseUrl.dropLast(4) else baseUrl

  // Percent-encodes a value for a query string, with spaces as `%20`.
  fun q(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

  // --- Verbs ----------------------------------------------------------------

  suspend inline fun <reified T> get(path: String): T = decode(request(path, "GET", null))

  // A GET decoded to T.
  suspend inline fun <reified T> request(path: String): T = decode(request(path, "GET", null))

  /**
   * A missing body becomes "{}" because OkHttp refuses a POST with no request body.
   */
  suspend inline fun <reified T> post(path: String, body: JsonElement? = null): T =
    decode(request(path, "POST", body ?: JsonObject(emptyMap())))

  suspend inline fun <reified T> patch(path: String, body: JsonElement?): T =
    decode(request(path, "PATCH", body))

  suspend inline fun <reified T> put(path: String, body: JsonElement?): T =
    decode(request(path, "PUT", body))

  suspend inline fun <reified T> delete(path: String, body: JsonElement? = null): T =
    decode(request(path, "DELETE", body))

  // Sends a request and ignores the response body; errors are still thrown.
  suspend fun send(path: String, method: String = "POST", body: JsonElement? = null) {
    // Same rule as the verbs: GET and DELETE default to no body, and every other method defaults
    // to "{}".
    request(path, method, body ?: if (method == "GET" || method == "DELETE") null else JsonObject(emptyMap()))
  }

  // Raw response bytes.
  suspend fun bytes(path: String): ByteArray = request(path, "GET", null)

  // Plain download of an absolute URL, without the bearer token.
  suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
    try {
      http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw ApiException.Server("Napaka ${resp.code}")
        resp.body?.bytes() ?: ByteArray(0)
      }
    } catch (e: ApiException) {
      throw e
    } catch (e: Exception) {
      throw ApiException.Transport(e)
    }
  }

  // Direct PUT to an absolute storage URL, without the bearer token.
  suspend fun upload(url: String, body: RequestBody) {
    withContext(Dispatchers.IO) {
      try {
        http.newCall(Request.Builder().url(url).put(body).build()).execute().use { resp ->
          if (!resp.isSuccessful) throw ApiException.Server("Nalaganje v shrambo ni uspelo (${resp.code})")
        }
      } catch (e: ApiException) {
        throw e
      } catch (e: Exception) {
        throw ApiException.Transport(e)
      }
    }
  }

  // --- Core -----------------------------------------------------------------

  @Throws(IOException::class)
  inline fun <reified T> encode(value: T): JsonElement =
    json.encodeToJsonElement(json.serializersModule.serializer<T>(), value)

  // `Unit` ignores the body; a blank body decodes as an empty list for a list, else an empty object.
  @Suppress("UNCHECKED_CAST")
  inline fun <reified T> decode(bytes: ByteArray): T {
    // Checked before the bytes are read, so an empty or non-JSON body never reaches the parser
    // when the caller wants Unit.
    if (T::class.java == Unit::class.java) return Unit as T
    val text = bytes.decodeToString()
    if (text.isBlank()) {
      if (T::class.java == JsonElement::class.java || T::class.java == JsonObject::class.java) {
        return JsonObject(emptyMap()) as T
      }
      // For example, a blank body asked as List<Item> gives an empty list; any other type parses
      // "{}", which works only if each of its fields is nullable or has a default.
      if (List::class.java.isAssignableFrom(T::class.java)) return json.decodeFromString(serializer<T>(), "[]")
      return json.decodeFromString(serializer<T>(), "{}")
    }
    return json.decodeFromString(serializer<T>(), text)
  }

  suspend fun request(path: String, method: String, body: JsonElement?): ByteArray =
    withContext(Dispatchers.IO) {
      val builder = Request.Builder().url("$baseUrl$path")
      val media = body?.let { json.encodeToString(JsonElement.serializer(), it).toRequestBody(jsonType) }
      builder.method(method, media)
      token?.let { builder.header("Authorization", "Bearer $it") }

      val resp =
        try {
          http.newCall(builder.build()).execute()
        } catch (e: Exception) {
          throw ApiException.Transport(e)
        }
      resp.use {
        // The body is read in full before the status is checked, so message can pull the error
        // text out of it.
        val data = it.body?.bytes() ?: ByteArray(0)
        // 401 and 409 are tested before the general success check, so they get their own exception
        // types.
        if (it.code == 401) throw ApiException.Unauthorized(message(data))
        if (it.code == 409) throw ApiException.Conflict(message(data) ?: "Zapis je medtem spremenil nekdo drug")
        if (!it.isSuccessful) throw ApiException.Server(message(data) ?: "Napaka ${it.code}")
        data
      }
    }

  // Best-effort server error text; `message` may be a string or an array of strings.
  private fun message(data: ByteArray): String? =
    runCatching {
      // A body that is not a JSON object makes jsonObject throw, and runCatching turns that into
      // null; for {"message":["a","b"]} the result is "a".
      val el = json.parseToJsonElement(data.decodeToString()).jsonObject["message"] ?: return null
      when (el) {
        is JsonPrimitive -> el.contentOrNull
        is JsonArray -> el.firstOrNull()?.jsonPrimitive?.contentOrNull
        else -> null
      }
    }.getOrNull()
}
