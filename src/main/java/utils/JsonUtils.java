/*
 * Exposes one shared Gson instance, taken from GSON.instance, for JSON work.
 */
package utils;

import com.google.gson.Gson;
import com.lansatro.commons.utils.GSON;

public class JsonUtils {

    public static final Gson gson = GSON.instance;
}
