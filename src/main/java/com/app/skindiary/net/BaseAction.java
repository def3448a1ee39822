package com.app.skindiary.net;

import android.content.Context;

import com.app.skindiary.R;

/**
 * Superclass of RequestAction: holds the context, the HTTP client and the server address.
 */
public class BaseAction {

    protected Context mContext;
    protected HttpManager httpManager;

    public BaseAction(Context context) {
        this.mContext = context;
        this.httpManager = new HttpManager();
    }

    /**
     * The server address (R.string.server_url) joined with path; path may start with '/' or not.
     */
    public String getURL(String path) {
        String base = mContext.getString(R.string.server_url);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * Parses json with Gson; a body that is not the expected JSON gives an HttpException.
     */
    public <T> T jsonToBean(String json, Class<T> cls) throws HttpException {
        try {
            return JsonMananger.jsonToBean(json, cls);
        } catch (RuntimeException e) {
            throw new HttpException("Cannot parse response: " + json, e);
        }
    }
}
