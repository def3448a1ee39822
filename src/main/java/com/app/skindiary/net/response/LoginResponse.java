package com.app.skindiary.net.response;

/**
 * Answer of POST /session: data.session.token.
 */
public class LoginResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private SessionBean session;

        public SessionBean getSession() {
            return session;
        }
    }

    public static class SessionBean {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
