/*
 * Parses JSON into a class or a generic type with a new Gson per call. Any exception during
 * parsing is logged and turned into a null result instead of propagating.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rs.lib.mp.Logger;

public class GsonUtils {
  public static <T> T fromJson(String json, Class<T> type) {
    T result;
    try {
      result = new Gson().fromJson(json, type);
    } catch (Exception e) {
      Logger.logException(e);
      result = null;
    }
    return result;
  }

  public static <T> T fromJson(String json, TypeToken<T> typeToken) {
    T result;
    try {
      result = new Gson().fromJson(json, typeToken.getType());
    } catch (Exception e) {
      Logger.logException(e);
      result = null;
    }
    return result;
  }
}
