package com.app.skindiary.net;

import com.google.gson.Gson;

/**
 * Gson conversion of the request and response beans; the JSON keys are the field names.
 */
public class JsonMananger {

    private static final Gson GSON = new Gson();

    public static String beanToJson(Object bean) {
        return GSON.toJson(bean);
    }

    /**
     * Throws Gson's unchecked JsonSyntaxException on a body that is not the expected JSON.
     */
    public static <T> T jsonToBean(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
