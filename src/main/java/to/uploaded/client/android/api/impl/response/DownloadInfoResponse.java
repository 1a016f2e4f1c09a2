package to.uploaded.client.android.api.impl.response;

import java.util.List;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * Answer to a download request: the waiting time in seconds (access), the key that starts the
 * download, the cookies to send along and the file's name and size.
 */
public class DownloadInfoResponse extends APIResponse {
    private Integer access;
    private String key;
    private List<Cookie> cookie;
    private Info info;

    public Integer getAccess() {
        return access;
    }

    public String getKey() {
        return key;
    }

    public List<Cookie> getCookie() {
        return cookie;
    }

    public Info getInfo() {
        return info;
    }

    public static class Cookie {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Info {
        private String name;
        private long size;

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }
}
