/*
 * Base for response types: it carries one optional error, an inner holder of a numeric code and a
 * message, with named constants for the known codes. Subclasses add their own payload fields on
 * top, and callers read the error through getErr.
 */
package to.uploaded.client.android.api.impl.response.base;

public class APIResponse {
    /**
     * An inner, non-static class, so each instance needs an enclosing APIResponse. It is a plain
     * holder and not a Throwable, so it cannot be thrown.
     */
    public class APIException {
        /**
         * Zero is also the int default, so a holder whose code was never set reads as E_UNKNOWN.
         * E_MULTIPLE is the only negative code.
         */
        public final static int E_UNKNOWN = 0x0000;
        public final static int E_MULTIPLE = -0x0001;

        public final static int E_NONEXISTENT_USER = 0x0001;
        public final static int E_DELETED_USER = 0x0002;
        public final static int E_INVALID_CREDENTIALS = 0x003;
        public final static int E_INVALID_ACCESS_TOKEN = 0x0004;
        public final static int E_INVALID_REQUEST = 0x0005;
        public final static int E_TASK_NOT_FOUND = 0x0006;

        public final static int E_NEED_ANY_AUTH = 0x0007;
        public final static int E_NEED_SESSION_AUTH = 0x008;
        public final static int E_NEED_TOKEN_AUTH = 0x0009;

        public final static int E_INVALID_METHOD = 0x000a;
        public final static int E_ACCESS_DENIED = 0x000b;
        public final static int E_INSUFFICIENT_RIGHTS = 0x000c;

        public final static int E_INVALID_API_KEY = 0x000d;
        public final static int E_CONCURRENT_REQUEST = 0x000e;
        public final static int E_SESSION_LOCKED = 0x000f;
        public final static int E_FLOOD_PROTECTION = 0x0010;
        public final static int E_BAD_METHOD_CALL = 0x0011;

        public final static int E_EXPECTED_MD5 = 0x0012;
        public final static int E_EXPECTED_SHA1 = 0x0013;

        public final static int E_LOCKED_USER = 0x0014;
        public final static int E_INVALID_KEY = 0x0015;

        public final static int E_TICKET_NOT_LIVE = 0x0016;
        public final static int E_TICKET_EXPIRED = 0x0017;
        public final static int E_TICKET_IP = 0x0018;
        public final static int E_TICKET_KEY = 0x0019;
        public final static int E_DOWNLOAD_ABORTED = 0x001a;

        /**
         * These three values lie outside the consecutive run from 0x0001 to 0x001a above, and they
         * are declared out of numeric order.
         */
        public final static int E_NOT_FOUND = 0x194;
        public final static int E_FORBIDDEN = 0x193;
        public final static int E_REMOVED = 0x19a;

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * Null when the response carries no error.
     */
    private APIException err;

    public APIException getErr() {
        return err;
    }

    public void setErr(APIException err) {
        this.err = err;
    }
}
