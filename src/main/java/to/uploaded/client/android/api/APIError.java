/*
 * Turns API failures into one unchecked exception that carries a numeric code and a user-facing
 * message. Factory is built by Guice injection with a Context for string lookup and the Settings
 * store. For the four authentication-related codes, it clears stored credentials and the auth
 * token before it builds the error. The error's message is looked up from the code, and getMessage
 * appends the code to it.
 */
package to.uploaded.client.android.api;

import android.content.Context;

import com.google.inject.Inject;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.impl.response.base.APIResponse;
import to.uploaded.client.android.api.impl.response.base.APIResponse.APIException;
import to.uploaded.client.android.model.Settings;

public class APIError extends RuntimeException {

  /**
   * Both fields are filled by Guice, so instances must come from the injector; a plain new
   * Factory() would leave them null.
   */
  public static class Factory {

    @Inject
    private Context context;

    @Inject
    private Settings settings;

    /**
     * The code decides both the side effect and the message, so settings are cleared before the
     * message is looked up.
     */
    public APIError createErrorAndDeleteAuthToken(APIResponse.APIException cause) {
      // Reset credentials in case of auth issues
      switch (cause.getCode()) {
      case APIException.E_INVALID_ACCESS_TOKEN:
      case APIException.E_NEED_ANY_AUTH:
      case APIException.E_NEED_SESSION_AUTH:
      case APIException.E_NEED_TOKEN_AUTH:
        settings.clearCredentials();
        settings.clearAuthToken();
        break;
      default:
      }
      return new APIError(cause.getCode(), getMessageForErrorCode(context,
          cause.getCode()));
    }

    /**
     * Clears nothing from Settings, despite the shared name, and yields the fixed code -999.
     */
    public APIError createErrorAndDeleteAuthToken(String message) {
      return new APIError(message);
    }
  }

  private final int errorCode;

  private final String errorMessage;

  private APIError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  private APIError(String errorMessage) {
    // -999 marks an error that has no server error code.
    this(-999, errorMessage);
  }

  @Override
  public String getMessage() {
    // For example, a localized "not found" text with code 404 would read "… (Error Code: 404)".
    return String.format("%s (Error Code: %d)", errorMessage, errorCode);
  }

  private static String getMessageForErrorCode(Context context, int errorCode) {
    final String result;
    switch (errorCode) {
    case APIException.E_UNKNOWN:
      result = context.getString(R.string.err_api_unknown);
      break;
    case APIException.E_NONEXISTENT_USER:
      result = context.getString(R.string.err_api_nonexistant_user);
      break;
    case APIException.E_DELETED_USER:
      result = context.getString(R.string.err_api_deleted_user);
      break;
    case APIException.E_INVALID_CREDENTIALS:
      result = context.getString(R.string.err_api_invalid_credentials);
      break;
    case APIException.E_INVALID_ACCESS_TOKEN:
      result = context.getString(R.string.err_api_invalid_access_token);
      break;
    case APIException.E_INVALID_REQUEST:
      result = context.getString(R.string.err_api_invalid_request);
      break;
    case APIException.E_NEED_ANY_AUTH:
    case APIException.E_NEED_SESSION_AUTH:
    case APIException.E_NEED_TOKEN_AUTH:
      result = context.getString(R.string.err_api_need_auth);
      break;
    case APIException.E_ACCESS_DENIED:
      result = context.getString(R.string.err_api_access_denied);
      break;
    case APIException.E_INSUFFICIENT_RIGHTS:
      result = context.getString(R.string.err_api_insufficient_rights);
      break;
    case APIException.E_LOCKED_USER:
      result = context.getString(R.string.err_api_locked_user);
      break;
    case APIException.E_TICKET_NOT_LIVE:
    case APIException.E_TICKET_EXPIRED:
    case APIException.E_TICKET_IP:
    case APIException.E_TICKET_KEY:
      result = context.getString(R.string.err_api_ticket_error);
      break;
    case APIException.E_DOWNLOAD_ABORTED:
      result = context.getString(R.string.err_api_download_aborted);
      break;
    case APIException.E_MULTIPLE:
      result = context.getString(R.string.err_api_multiple);
      break;
    case APIException.E_FORBIDDEN:
      result = context.getString(R.string.err_api_forbidden);
      break;
    case APIException.E_NOT_FOUND:
      result = context.getString(R.string.err_api_not_found);
      break;
    case APIException.E_REMOVED:
      result = context.getString(R.string.err_api_removed);
      break;
    // Codes not listed fall back to the same generic text as E_UNKNOWN.
    default:
      result = context.getString(R.string.err_api_unknown);
      break;
    }
    return result;
  }
}
