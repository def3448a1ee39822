package com.app.skindiary.photo.aliyunos;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.app.skindiary.App;
import com.app.skindiary.R;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.utils.CameraUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Object store access (Aliyun OSS SDK) for photos and voice notes. Objects get flat keys (the
 * local file name) and public URLs of the form endpoint/bucket/key.
 * The endpoint, bucket and keys come from the string resources oss_endpoint, oss_bucket,
 * oss_access_key_id and oss_access_key_secret; what callers pass to init is used only when a
 * resource is empty.
 */
public class MyOSSManager {
    private static final String TAG = "MyOSSManager";
    private static final String DEFAULT_BUCKET = "skiary";

    private static MyOSSManager instance;

    private volatile OSS oss;
    private String bucket = DEFAULT_BUCKET;
    /** What the current client was built from, so a repeated init reuses it. */
    private String clientConfig;
    private Context appContext;

    public interface OnOSSDownloadListener {
        void onDownload(boolean isSuccess, PhotoBean photoBean, boolean isTaskFinish);
    }

    /** Answer of one PUT: the object's public URL, or null when it failed. */
    private interface PutCallback {
        void onPut(String url);
    }

    private MyOSSManager() {
    }

    public static synchronized MyOSSManager getInstance() {
        if (instance == null) {
            instance = new MyOSSManager();
        }
        return instance;
    }

    /**
     * Builds the client once; later calls with the same settings return at once.
     */
    public synchronized MyOSSManager init(Context context, String endpoint, String accessKeyId, String accessKeySecret) {
        if (context == null) {
            Log.w(TAG, "init without a context");
            return this;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources res = app.getResources();
        String url = setting(res, R.string.oss_endpoint, endpoint);
        String keyId = setting(res, R.string.oss_access_key_id, accessKeyId);
        String keySecret = setting(res, R.string.oss_access_key_secret, accessKeySecret);
        String bucketName = setting(res, R.string.oss_bucket, DEFAULT_BUCKET);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(keyId) || TextUtils.isEmpty(keySecret)) {
            Log.w(TAG, "no object store configured");
            return this;
        }
        url = url.trim();
        // The SDK puts https:// before an endpoint without a scheme; do the same for our own URLs.
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        String config = url + "\n" + keyId + "\n" + keySecret + "\n" + bucketName;
        if (oss != null && app == appContext && config.equals(clientConfig)) {
            return this;
        }

        ClientConfiguration conf = new ClientConfiguration();
        // A host that is not an Aliyun one (e.g. 127.0.0.1) would otherwise be taken for a CNAME
        // and get no bucket in the path; path style sends /bucket/key to it.
        String host = Uri.parse(url).getHost();
        if (!TextUtils.isEmpty(host)) {
            List<String> hosts = new ArrayList<String>();
            hosts.add(host);
            conf.setCustomCnameExcludeList(hosts);
            conf.setPathStyleAccessEnable(true);
        }
        oss = new OSSClient(app, url, new OSSPlainTextAKSKCredentialProvider(keyId, keySecret), conf);
        this.bucket = bucketName;
        this.clientConfig = config;
        this.appContext = app;
        return this;
    }

    private static String setting(Resources res, int id, String passed) {
        String value = res.getString(id);
        return TextUtils.isEmpty(value) ? passed : value;
    }

    /**
     * Uploads each photo's file in turn. On success the photo's photoUrl is set before the
     * listener hears of it. Answers on the SDK's worker thread.
     */
    public void upload(List<PhotoBean> photos, OnOSSUploadListener listener) {
        uploadFrom(photos, 0, listener);
    }

    private void uploadFrom(final List<PhotoBean> photos, final int index, final OnOSSUploadListener listener) {
        if (photos == null || index >= photos.size()) {
            return;
        }
        final PhotoBean photo = photos.get(index);
        final boolean last = index == photos.size() - 1;
        putFile(photo.getFilePath(), new PutCallback() {
            @Override
            public void onPut(String url) {
                if (url != null) {
                    photo.setPhotoUrl(url);
                }
                listener.onUpload(url != null, photo, last);
                uploadFrom(photos, index + 1, listener);
            }
        });
    }

    /**
     * Deletes the object behind each photo's photoUrl in turn. A key that is already gone counts
     * as deleted. Answers on the SDK's worker thread.
     */
    public void delete(List<PhotoBean> photos, OnOSSUploadListener listener) {
        deleteFrom(photos, 0, listener);
    }

    private void deleteFrom(final List<PhotoBean> photos, final int index, final OnOSSUploadListener listener) {
        if (photos == null || index >= photos.size()) {
            return;
        }
        final PhotoBean photo = photos.get(index);
        final boolean last = index == photos.size() - 1;
        OSS client = oss;
        String key = keyOf(photo.getPhotoUrl());
        if (client == null || TextUtils.isEmpty(key)) {
            listener.onUpload(false, photo, last);
            deleteFrom(photos, index + 1, listener);
            return;
        }
        client.asyncDeleteObject(new DeleteObjectRequest(bucket, key), new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                listener.onUpload(true, photo, last);
                deleteFrom(photos, index + 1, listener);
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                boolean gone = serviceException != null && serviceException.getStatusCode() == 404;
                Log.w(TAG, "delete " + request.getObjectKey() + " failed", clientException != null ? clientException : serviceException);
                listener.onUpload(gone, photo, last);
                deleteFrom(photos, index + 1, listener);
            }
        });
    }

    /**
     * Fetches each photo's object synchronously (call it off the main thread) into
     * CameraUtil.getCurrentFolderPath()/name, where name is the last segment of photoUrl, with
     * ".jpg" added when it has no 'j' other than a trailing one. One onDownload per photo.
     */
    public void download(List<PhotoBean> photos, OnOSSDownloadListener listener) {
        if (photos == null) {
            return;
        }
        for (int i = 0; i < photos.size(); i++) {
            PhotoBean photo = photos.get(i);
            boolean ok = fetch(photo.getPhotoUrl());
            listener.onDownload(ok, photo, i == photos.size() - 1);
        }
    }

    private boolean fetch(String url) {
        OSS client = oss;
        String key = keyOf(url);
        if (client == null || TextUtils.isEmpty(key)) {
            return false;
        }
        // Named the way PhotoFragment computes the path afterwards.
        String[] split = url.split("/");
        String name = split[split.length - 1];
        if (name.split("j").length == 1) {
            name += ".jpg";
        }
        File target = new File(CameraUtil.getCurrentFolderPath() + "/" + name);
        try (InputStream in = client.getObject(new GetObjectRequest(bucket, key)).getObjectContent();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (ClientException | ServiceException | IOException e) {
            Log.w(TAG, "download " + key + " failed", e);
            target.delete();
            return false;
        }
    }

    /**
     * Uploads one file (a voice note) and answers on the main thread with its public URL.
     * Works without an earlier init: the settings come from the resources.
     */
    public void uploadFile(String path, final UploadListener listener) {
        if (oss == null) {
            init(App.getAppContext(), null, null, null);
        }
        putFile(path, new PutCallback() {
            @Override
            public void onPut(final String url) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            listener.onSuccess(url);
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        });
    }

    /** PUTs the file under its own name; the callback gets the public URL or null. */
    private void putFile(String path, final PutCallback callback) {
        OSS client = oss;
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        // The SDK refuses an empty file.
        if (client == null || file == null || !file.isFile() || file.length() == 0) {
            Log.w(TAG, "cannot upload " + path);
            callback.onPut(null);
            return;
        }
        final String key = file.getName();
        client.asyncPutObject(new PutObjectRequest(bucket, key, path), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                callback.onPut(oss.presignPublicObjectURL(bucket, key));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.w(TAG, "upload " + key + " failed", clientException != null ? clientException : serviceException);
                callback.onPut(null);
            }
        });
    }

    /** The object key of a public URL: its last path segment, decoded. */
    private static String keyOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }
}
