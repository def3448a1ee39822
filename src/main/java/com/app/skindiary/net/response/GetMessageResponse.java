package com.app.skindiary.net.response;

import java.util.List;

/**
 * Answer of GET /message: data.messages (MessagesBean is nested here, not in DataBean).
 */
public class GetMessageResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<MessagesBean> messages;

        public List<MessagesBean> getMessages() {
            return messages;
        }
    }

    /**
     * A system message; createdAt is epoch milliseconds, readFlag 0 unread and 1 read.
     */
    public static class MessagesBean {

        private int messageID;
        private String messageContent;
        private long createdAt;
        private int readFlag;

        public int getMessageID() {
            return messageID;
        }

        public String getMessageContent() {
            return messageContent;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public int getReadFlag() {
            return readFlag;
        }

        public void setReadFlag(int readFlag) {
            this.readFlag = readFlag;
        }
    }
}
