/*
 * Wraps the app's REST calls (SMS codes, registration, login, passwords, patients, photos,
 * messages, feedback, version check) as methods that build a JSON body, send it through the
 * inherited httpManager, and turn the returned string into a response bean. Each call passes the
 * raw result to checkResponseCode, which on the main thread looks for a JSON code of 401 and
 * forces a logout. Calls that need a session first set a Token header from SharedUtil's
 * "current_login_token". After the response, isNeedToRequest checks for the HTML 401 page, re-logs
 * in through refreshToken with the stored account and password, and the method calls itself again.
 * A null or empty result gives a null response to the caller.
 */
package com.app.skindiary.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.app.skindiary.App;
import com.app.skindiary.LogoutEvent;
import com.app.skindiary.bean.PhotoBean;
import com.app.skindiary.login.LoginActivity;
import com.app.skindiary.manager.PhotosManager;
import com.app.skindiary.net.requst.AddPatientRequest;
import com.app.skindiary.net.requst.AddPhotoRequest;
import com.app.skindiary.net.requst.LoginRequest;
import com.app.skindiary.net.requst.RestPasswordRequest;
import com.app.skindiary.net.requst.SendAdviseRequest;
import com.app.skindiary.net.requst.SendCodeRequest;
import com.app.skindiary.net.requst.UpdatePasswordRequest;
import com.app.skindiary.net.requst.VerifyCodeRequest;
import com.app.skindiary.net.response.AddPatientResponse;
import com.app.skindiary.net.response.AddPhotoResponse;
import com.app.skindiary.net.response.BaseResponse;
import com.app.skindiary.net.response.DeletePatientResponse;
import com.app.skindiary.net.response.DeletePhotoResponse;
import com.app.skindiary.net.response.GetMessageResponse;
import com.app.skindiary.net.response.GetPatientsResponse;
import com.app.skindiary.net.response.GetPhotosResponse;
import com.app.skindiary.net.response.LoginResponse;
import com.app.skindiary.net.response.MessageStatisticsResponse;
import com.app.skindiary.net.response.RegisterResponse;
import com.app.skindiary.net.response.RestPasswordResponse;
import com.app.skindiary.net.response.SendAdviseResponse;
import com.app.skindiary.net.response.SendCodeResponse;
import com.app.skindiary.net.response.UpdatePatientResponse;
import com.app.skindiary.net.response.VerifyCodeResponse;
import com.app.skindiary.net.response.VersionResponse;
import com.app.skindiary.utils.SharedUtil;

import io.rong.eventbus.EventBus;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mContext, httpManager, getURL and jsonToBean inherited from BaseAction; no per-request
 * state is kept in this class, but Token headers are set on the shared httpManager.
 */
public class RequestAction extends BaseAction {

    /**
     * Passed both to each StringEntity and to the post, put and delete calls, so the body and the
     * request declare the same type.
     */
    private final String CONTENT_TYPE = "application/json";
    /**
     * UTF-8 is a charset every Java runtime must support, so the UnsupportedEncodingException
     * branches around StringEntity are not expected to run.
     */
    private final String ENCODING = "utf-8";
    /**
     * checkResponseValid compares against this exact text, so a 401 page that differs by even one
     * character counts as a valid response.
     */
    public static final String tokenUnvalidString = "<html><title>401: Unauthorized</title><body>401: " +
            "Unauthorized</body></html>";

    public RequestAction(Context context) {
        super(context);
    }

    // On a 401 code the user is sent back to the login screen; a LogoutEvent is posted shortly after.
    public void checkResponseCode(final String result) {
        // Posting to the main looper lets the Toast and startActivity run on the UI thread
        // whichever thread made the request. The result is parsed inside the runnable, after this
        // method has returned.
        new Handler(App.getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The HTML 401 page is not JSON, so parsing it throws JSONException, which is
                // printed and ignored. That page is handled by isNeedToRequest instead, and only a
                // JSON body with code 401 reaches the logout path.
                try {
                    JSONObject jsonObject= new JSONObject(result);
                    if(jsonObject.has("code")){
                        int code= jsonObject.optInt("code");
                        if(code==401){
                            Toast.makeText(mContext,"您的账号已在其它位置登录，请您在本地重新登录",Toast.LENGTH_SHORT).show();
                            // Clearing "isLogin" marks the stored session as ended before the
                            // login screen opens.
                            SharedUtil.putBoolean("isLogin",false);
                            // The application context is not an Activity, so
                            // FLAG_ACTIVITY_NEW_TASK is required to start LoginActivity from it.
                            App.getAppContext().startActivity(new Intent(App.getAppContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            // The 600 ms delay means the LogoutEvent reaches EventBus subscribers
                            // only after startActivity has been issued.
                            new Handler(App.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new LogoutEvent());
                                }
                            },600);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }
    /**
     * Unauthenticated call: no Token header and no retry. Like most methods here, the body is
     * serialized from a request bean, and a null or empty result returns null.
     */
    public SendCodeResponse sendCode(String phone, int type)
            throws HttpException {
        String url = getURL("/smscode");

        SendCodeRequest scr = new SendCodeRequest(phone, type);
        String json = JsonMananger.beanToJson(scr);

        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        SendCodeResponse response=null;
        if (!TextUtils.isEmpty(result)) {
              response= JsonMananger.jsonToBean(result, SendCodeResponse.class);
        }
        return  response;
    }

    /**
     * Parses with the inherited jsonToBean rather than the static JsonMananger.jsonToBean used by
     * sendCode, so any extra handling in BaseAction applies here.
     */
    public VerifyCodeResponse verifyCode(String region_code, String phonenumber,
                                         String smscode) throws HttpException {
        String url = getURL("user/verify_code");

        VerifyCodeRequest vcr = new VerifyCodeRequest(region_code, phonenumber, smscode);
        String json = JsonMananger.beanToJson(vcr);
        StringEntity entity = null;

        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        VerifyCodeResponse response=null;
        if (!TextUtils.isEmpty(result)) {
             response = jsonToBean(result, VerifyCodeResponse.class);

        }
        return response;
    }


    /**
     * phone is sent as phoneNo and smsCode as verifyCode. No Token
     * header is sent and no retry is attempted.
     */
    public RegisterResponse register(String phone, String password, String smsCode)
            throws HttpException {
        String url = getURL("/user");
        StringEntity entity = null;
        // The JSON is assembled by hand. JSONObject.quote escapes quotes and backslashes in each
        // value. String.valueOf turns a null argument into the text "null", so a null phone is
        // sent as "phoneNo":"null" rather than JSON null.
        String json="{\"phoneNo\":"+JSONObject.quote(String.valueOf(phone))+",\"password\":"+JSONObject.quote(String.valueOf(password))+",\"verifyCode\":"+JSONObject.quote(String.valueOf(smsCode))+"}";
        Log.d("tag",url);
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        RegisterResponse response=null;

        if (!TextUtils.isEmpty(result)) {
            response = jsonToBean(result, RegisterResponse.class);
        }
        return response;
    }

    /**
     * The body carries the device's JPush registration ID along with the credentials. Unlike
     * refreshToken, this method does not store the returned token, so saving "current_login_token"
     * is left to the caller.
     */
    public LoginResponse login(String phone, String password)
            throws HttpException {
        String uri = getURL("/session");
        LoginRequest lr = new LoginRequest(phone, password, JPushInterface.getRegistrationID(App.getAppContext()));
        String json = JsonMananger.beanToJson(lr);
        StringEntity entity = null;

        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String result = httpManager.post(mContext, uri, entity, CONTENT_TYPE);
        checkResponseCode(result);
        LoginResponse response=null;
        if (!TextUtils.isEmpty(result)) {
            response = JsonMananger.jsonToBean(result, LoginResponse.class);
        }
        return response;
    }

    // True when the token was rejected and a fresh one was obtained, so the call should be repeated.
    public boolean isNeedToRequest(String result) throws HttpException {
        // Example: the result is the HTML 401 page and the re-login answers code 0, so this
        // returns true. If the re-login answers any other code, it returns false and the caller
        // parses the HTML page as its bean.
        boolean needToRequest = false;
        if (!checkResponseValid(result)) {
            if (refreshToken()) {
                needToRequest = true;
            }
        }
        return needToRequest;
    }

    /**
     * result must be non-null; every caller first checks TextUtils.isEmpty, which also rules out
     * null.
     */
    public boolean checkResponseValid(String result) {
        if (result.equals(tokenUnvalidString)) return false;
        else return true;
    }

    /**
     * Repeats the login request using the account and password saved under "user_account" and
     * "password". On code 0 it saves the new session token under "current_login_token", which the
     * protected calls read when they set the Token header.
     */
    public boolean refreshToken() throws HttpException {
        final String phoneNumber = SharedUtil.getString("user_account");
        String password = SharedUtil.getString("password");
        String uri = getURL("/session");
        LoginRequest lr = new LoginRequest(phoneNumber, password, JPushInterface.getRegistrationID(App.getAppContext()));
        String json = JsonMananger.beanToJson(lr);
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = httpManager.post(mContext, uri, entity, CONTENT_TYPE);
        // The re-login result also goes through checkResponseCode, so a JSON 401 here still
        // triggers the forced logout.
        checkResponseCode(result);
        // An empty result or any code other than 0 falls through to false, and the token in
        // SharedUtil is left unchanged.
        if (!TextUtils.isEmpty(result)) {
            LoginResponse response = JsonMananger.jsonToBean(result, LoginResponse.class);
            if (response.getCode() ==0) {
                SharedUtil.putString("current_login_token", response.getData().getSession().getToken());
                return true;
            }
        }
        return false;
    }

    /**
     * Uses PUT to "/forgetPassword" with no Token header, since the user is not logged in when
     * resetting a password.
     */
    public RestPasswordResponse restPassword(String phone, String password, String smsCode) throws HttpException {
        String uri = getURL("/forgetPassword");
        String json = JsonMananger.beanToJson(new RestPasswordRequest(phone, password, smsCode));
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = httpManager.put(mContext, uri, entity, CONTENT_TYPE);
        checkResponseCode(result);
        RestPasswordResponse response=null;
        if (!TextUtils.isEmpty(result)) {
            // Writes the whole server reply to the error log before parsing it.
            Log.e("RestPasswordResponse",result);
             response = jsonToBean(result, RestPasswordResponse.class);

        }
        return response;
    }

    /**
     * PUT to "/user" with the old and new password. The reply is parsed into RestPasswordResponse,
     * the same type that restPassword uses.
     */
    public RestPasswordResponse updatePassword(String phone, String password, String oldPassword) throws HttpException {
        String uri = getURL("/user");
        String json = JsonMananger.beanToJson(new UpdatePasswordRequest(phone, password, oldPassword));
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String result = httpManager.put(mContext, uri, entity, CONTENT_TYPE);
        checkResponseCode(result);
        RestPasswordResponse response=null;
        if (!TextUtils.isEmpty(result)) {
            response = jsonToBean(result, RestPasswordResponse.class);
        }
        return response;
    }

    /**
     * Same hand-built JSON as register, with JSONObject.quote escaping each value. Here the body
     * also sends avatar and dateOfBirth, and a null argument becomes the string "null".
     */
    public AddPatientResponse addPatient(String cid, String avatar, String name, String gender, String dateOfBirth) throws HttpException {
        String url = getURL("/patient");
        String json="{\"cId\":"+JSONObject.quote(String.valueOf(cid))+",\"name\":"+JSONObject.quote(String.valueOf(name))+",\"avatar\":"+JSONObject.quote(String.valueOf(avatar))+",\"gender\":"+JSONObject.quote(String.valueOf(gender))+",\"dateOfBirth\":"+JSONObject.quote(String.valueOf(dateOfBirth))+"}";
        StringEntity entity = null;
        AddPatientResponse response=null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The header is read from SharedUtil on every call. A retry after refreshToken therefore
        // sends the newly stored token, not the one that was just rejected.
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        Log.d("tag", "----------------->Token");
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            // On a rejected token the method calls itself with the same arguments. Each further
            // rejection triggers one more refresh and one more request before any bean is parsed.
            if (isNeedToRequest(result)) {
                response = addPatient(cid, avatar, name, gender, dateOfBirth);
            } else {
                response = jsonToBean(result, AddPatientResponse.class);
            }
        }
        return response;
    }

    /**
     * id selects the patient in the URL path. cid is what gets sent in the body under the "cId"
     * key.
     */
    public UpdatePatientResponse editPatient(String id,String cid, String avatar, String name, String gender, String dateOfBirth) throws HttpException {
        // The body's keys match addPatient's but come in a different order, which JSON objects
        // ignore. The request goes by PUT instead of POST.
        String url = getURL("/patient/" + id);
        String json="{\"cId\":"+JSONObject.quote(String.valueOf(cid))+",\"avatar\":"+JSONObject.quote(String.valueOf(avatar))+",\"name\":"+JSONObject.quote(String.valueOf(name))+",\"gender\":"+JSONObject.quote(String.valueOf(gender))+",\"dateOfBirth\":"+JSONObject.quote(String.valueOf(dateOfBirth))+"}";
        StringEntity entity = null;
        UpdatePatientResponse response=null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.put(mContext, url, entity, CONTENT_TYPE);

        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response = editPatient(id, cid, avatar, name, gender, dateOfBirth);
            } else {
                response = jsonToBean(result, UpdatePatientResponse.class);
            }
        }
        return response;
    }

    /**
     * DELETE without a body; only the path id and the Token header identify what is removed.
     */
    public DeletePatientResponse deletePatient(String id) throws HttpException {
        String url = getURL("/patient/" + id);
        DeletePatientResponse response=null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.delete(mContext, url, CONTENT_TYPE);
        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response =  deletePatient(id);
            } else {
                response = jsonToBean(result, DeletePatientResponse.class);
            }
        }
        return response;
    }

    /**
     * GET of the whole patient list for the session in the Token header, with the same
     * refresh-and-retry step as the other protected calls.
     */
    public GetPatientsResponse getPatients() throws HttpException {
        String url = getURL("/patient");
        GetPatientsResponse response=null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response= getPatients();
            } else {
                response= jsonToBean(result, GetPatientsResponse.class);
            }
        }
        return response;
    }


    /**
     * Adds no Token header and never checks for the HTML 401 page. Any token the request carries
     * is whatever headers httpManager already holds.
     */
    public GetMessageResponse getSystemMessage() throws HttpException {
        String url = getURL("/message");
        GetMessageResponse response=null;
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
             response= jsonToBean(result, GetMessageResponse.class);
        }
        return response;
    }

    /**
     * Sends the same GET to "/message" and parses the same GetMessageResponse as getSystemMessage.
     * No crash data is sent in the request.
     */
    public GetMessageResponse uploadCrashLog() throws HttpException {
        String url = getURL("/message");
        GetMessageResponse response=null;
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
             response= jsonToBean(result, GetMessageResponse.class);
        }
        return response;
    }


    /**
     * Feedback text is wrapped in SendAdviseRequest and posted with the Token header, with a retry
     * after a successful refresh.
     */
    public SendAdviseResponse sendUserAdvise(String message) throws HttpException {
        String url = getURL("/feedback");
        String json = JsonMananger.beanToJson(new SendAdviseRequest(message));
        StringEntity entity = null;
        SendAdviseResponse response=null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response = sendUserAdvise(message);
            } else {
                response = jsonToBean(result, SendAdviseResponse.class);
            }
        }
        return response;
    }

    /**
     * Returns the raw response string instead of a bean. It has no isNeedToRequest step, so on an
     * expired token the caller receives the HTML 401 page itself.
     */
    public String getServerDataVersion(String cid, String name, String sex, String birthday) throws HttpException {
        String url = getURL("/patientSync");
        String json = JsonMananger.beanToJson(new AddPatientRequest(cid, name, sex, birthday));
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        return result;
    }

    public AddPhotoResponse addPhoto(PhotoBean photoBean) throws HttpException {
        String url = getURL("/photo");
        // PhotosManager.photo2AddPhotoRequest converts the local PhotoBean into the request bean
        // that is serialized as the body.
        AddPhotoRequest apr = PhotosManager.photo2AddPhotoRequest(photoBean);
        String json = JsonMananger.beanToJson(apr);
        StringEntity entity = null;
        AddPhotoResponse response=null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.post(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                // Returns the recursive call's result directly, so the file-path copy below
                // happens once, inside the call that finally succeeds.
                return addPhoto(photoBean);
            }
            response = jsonToBean(result, AddPhotoResponse.class);
            // Copies the local file path onto the photo returned by the server, so the caller gets
            // the server record together with the path of the file on the device.
            response.getData().getPhotos().setFilePath(photoBean.getFilePath());
        }
        return response;
    }

    /**
     * Uses the same request conversion as addPhoto but PUTs to "/photo/" plus the bean's id. It
     * does not copy the local file path onto the result.
     */
    public AddPhotoResponse editPhoto(PhotoBean photoBean) throws HttpException {
        String url = getURL("/photo/" + photoBean.getId());
        AddPhotoRequest apr = PhotosManager.photo2AddPhotoRequest(photoBean);
        String json = JsonMananger.beanToJson(apr);
        StringEntity entity = null;
        AddPhotoResponse response=null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.put(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);

        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response = editPhoto(photoBean);
            } else {
                response = jsonToBean(result, AddPhotoResponse.class);
            }
        }
        return response;
    }

    /**
     * Same DELETE-and-retry pattern as deletePatient, applied to "/photo/" plus photoId.
     */
    public DeletePhotoResponse deletePhoto(String photoId) throws HttpException {
        String url = getURL("/photo/" + photoId);
        DeletePhotoResponse response=null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.delete(mContext, url, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response = deletePhoto(photoId);
            } else {
                response = jsonToBean(result, DeletePhotoResponse.class);
            }
        }
        return response;
    }

    /**
     * GET of all photos for the current session, parsed into GetPhotosResponse once the token is
     * accepted.
     */
    public GetPhotosResponse getPhotos() throws HttpException {
        String url = getURL("/photo");
        GetPhotosResponse response=null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response =  getPhotos();
            } else {
                response= jsonToBean(result, GetPhotosResponse.class);
            }
        }
        return response;
    }

    public VersionResponse checkUpdate() throws HttpException {
        // The path is fixed; no app version is sent from here. Comparing the answer with the
        // installed version is left to the caller.
        String url = getURL("/appversion/2");
        VersionResponse response=null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response=  checkUpdate();
            } else {
                response=  jsonToBean(result, VersionResponse.class);
            }
        }
        return response;
    }

    public BaseResponse setMessageRead(int messageId) throws HttpException {
        String url = getURL("/message/" + messageId);
        BaseResponse response=null;
        // A constant body that sends readFlag as the string "1", not a JSON number. The message is
        // chosen by the id in the path.
        String json = "{\"readFlag\":\"1\"}";
        StringEntity entity = null;
        try {
            entity = new StringEntity(json, ENCODING);
            entity.setContentType(CONTENT_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.put(mContext, url, entity, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response = setMessageRead(messageId);
            } else {
                response = jsonToBean(result, BaseResponse.class);
            }
        }
        return response;
    }

    /**
     * Reads message counts with the Token header, refreshing and retrying on the HTML 401 page
     * like the other GET calls.
     */
    public MessageStatisticsResponse getMessageStatistics() throws HttpException {
        String url = getURL("/messageStatistics");
        MessageStatisticsResponse response= null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.get(mContext, url);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                response =  getMessageStatistics();
            } else {
                response =  jsonToBean(result, MessageStatisticsResponse.class);
            }
        }
        return response;
    }


    /**
     * DELETE on "/message/" plus the id. The reply is parsed into the generic BaseResponse, as
     * setMessageRead does.
     */
    public BaseResponse deleteMessage(int messageid) throws HttpException {
        String url = getURL("/message/" + messageid);
        BaseResponse baseResponse= null;
        httpManager.addHeader("Token", SharedUtil.getString("current_login_token"));
        String result = httpManager.delete(mContext, url, CONTENT_TYPE);
        checkResponseCode(result);
        if (!TextUtils.isEmpty(result)) {
            if (isNeedToRequest(result)) {
                baseResponse =  deleteMessage(messageid);
            } else {
                baseResponse =  jsonToBean(result, BaseResponse.class);
            }
        }
        return baseResponse;
    }
}
