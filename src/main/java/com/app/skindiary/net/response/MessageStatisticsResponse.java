package com.app.skindiary.net.response;

/**
 * Answer of GET /messageStatistics: data.unread.
 */
public class MessageStatisticsResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int unread;

        public int getUnread() {
            return unread;
        }
    }
}
