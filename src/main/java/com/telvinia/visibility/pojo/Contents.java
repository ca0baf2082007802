/*
 * Bean holding a content string, its size and its type, with a getter and setter for each public
 * field.
 */
package com.telvinia.visibility.pojo;

public class Contents {
    public long content_size = 0;
    /**
     * content_type and content default to null and content_size to 0 until they are set.
     */
    public String content_type = null;
    public String content = null;

    public void Contents() {
    }

    public String getContent() {
        return content;
    }

    public long getContent_size() {
        return content_size;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContent_size(long content_size) {
        this.content_size = content_size;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

}
