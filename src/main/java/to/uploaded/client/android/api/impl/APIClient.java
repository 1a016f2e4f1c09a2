/*
 * Talks to the remote file-hosting API. Every call except uploadFileAsync builds a parameter map
 * and POSTs it through a freshly configured RestTemplate to baseUrl plus an endpoint path. JSON
 * bodies are decoded by a Gson converter, and a body carrying an error is thrown through
 * apiErrorFactory. login stores the PHPSESSID and login cookie values in Settings, and
 * restTemplate() copies them into the shared HttpRequestFactory before each call, so calls made
 * after a login carry that session. Moves parse a raw string for a per-id status, while uploads
 * use a separate DefaultHttpClient with a progress-counting multipart entity.
 */
package to.uploaded.client.android.api.impl;

import android.os.Build;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import roboguice.inject.InjectResource;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.APIError;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.http.ByteCountingMultipartRequestEntity;
import to.uploaded.client.android.api.http.HttpRequestFactory;
import to.uploaded.client.android.api.impl.response.CreateFolderResponse;
import to.uploaded.client.android.api.impl.response.DeleteFileResponse;
import to.uploaded.client.android.api.impl.response.DeleteFolderResponse;
import to.uploaded.client.android.api.impl.response.DownloadInfoResponse;
import to.uploaded.client.android.api.impl.response.DownloadStartResponse;
import to.uploaded.client.android.api.impl.response.FileListResponse;
import to.uploaded.client.android.api.impl.response.FileSystemEntryManipulationResult;
import to.uploaded.client.android.api.impl.response.LoginResponse;
import to.uploaded.client.android.api.impl.response.RenameResponse;
import to.uploaded.client.android.api.impl.response.UploadServerResponse;
import to.uploaded.client.android.api.impl.response.UserInfoResponse;
import to.uploaded.client.android.api.impl.response.base.APIResponse;
import to.uploaded.client.android.api.impl.response.v4.RevisionFullResponse;
import to.uploaded.client.android.api.impl.response.v4.RevisionVersionResponse;
import to.uploaded.client.android.api.json.DateTypeAdapter;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.util.CodecUtil;

public class APIClient implements IAPIClient {

    @Inject
    private HttpRequestFactory httpRequestFactory;

    @Inject
    private Settings settings;

    @InjectResource(R.string.api_baseurl)
    private String baseUrl;

    @InjectResource(R.string.api_appname)
    private String appName;

    /**
     * With LOWER_CASE_WITH_UNDERSCORES, a Java field such as folderName maps to the JSON key
     * folder_name. The DateTypeAdapter handles every Date field, and this one instance is shared
     * by each RestTemplate built in restTemplate().
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .create();

    @Inject
    private APIError.Factory apiErrorFactory;

    @Inject
    public APIClient() {
    }

    @Override
    public LoginResponse login(String username, String password) {
        String shaPassword;
        try {
            // The password is lower-cased before hashing, so "Secret" and "secret" produce the
            // same hash. That hash is sent with "ishash" set to "true", and any hashing failure is
            // rethrown unchecked.
            shaPassword = CodecUtil.sha1(password.toLowerCase());
        } catch (Exception e) {
            throw new RuntimeException("Could not create sha1 of password", e);
        }
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("name", username);
        params.add("pass", shaPassword);
        params.add("ishash", Boolean.TRUE.toString());
        // The two values are joined with a hyphen: device "abc" and app name "xyz" give "abc-xyz".
        params.add("app", String.format("%s-%s", Build.DEVICE, appName));

        final ResponseEntity<LoginResponse> responseEntity = restTemplate().postForEntity(
                String.format("%s%s", baseUrl, "User/Login"),
                new HttpEntity<MultiValueMap<String, String>>(params, null),
                LoginResponse.class
        );
        // Each Set-Cookie header is split on ";" and then each segment on "=". Only segments with
        // exactly two parts are checked, and names are compared exactly. For example,
        // "PHPSESSID=abc; path=/" stores "abc" as the PHP session id. A segment after ";" keeps
        // its leading space, and a value containing "=" yields more than two parts, so neither
        // matches.
        final List<String> cookies = responseEntity.getHeaders().get("Set-Cookie");
        if (cookies != null) {
            for (final String cookie : cookies) {
                final String[] cookieParts = cookie.split(";");
                for (final String cp : cookieParts) {
                    final String[] parts = cp.split("=");
                    if (parts.length == 2) {
                        if ("PHPSESSID".equals(parts[0])) {
                            settings.setPHPSessionId(parts[1]);
                        }
                        if ("login".equals(parts[0])) {
                            settings.setLoginSessionId(parts[1]);
                        }
                    }
                }
            }
        }
        // Session ids are saved before the body is checked, so an error response that still sets
        // cookies updates Settings before the exception is thrown.
        final LoginResponse response = responseEntity.getBody();
        validateNoError(response);
        return response;
    }

    @Override
    public UserInfoResponse getUserInfo(String authToken) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        // A MultiValueMap body is written by FormHttpMessageConverter as a form post, and the JSON
        // reply is read by the Gson converter into the requested type.
        UserInfoResponse response = restTemplate().postForObject(
                String.format("%sUser", baseUrl), params, UserInfoResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public FileListResponse fileListing(String authToken, String folderId) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        FileListResponse response = restTemplate().postForObject(
                String.format("%sfile/list?folder=%s", baseUrl, folderId), params, FileListResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public RevisionFullResponse directoryListingV4(String authToken) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        RevisionFullResponse response = restTemplate().postForObject(
                String.format("%sRevision/Base/Full", baseUrl), params, RevisionFullResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public RevisionVersionResponse directoryListingDelta(String authToken, Long fromRevision) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        // Any exception from the request, including HTTP and parse failures, leaves the response
        // null. The method then returns null without validation, so callers must handle a null
        // delta.
        RevisionVersionResponse response = null;
        try {
            response = restTemplate().postForObject(
                    String.format("%sRevision/Base/Version?revision=%d", baseUrl, fromRevision), params, RevisionVersionResponse.class);
        } catch (Exception e) {
            // a failed request yields no delta
        }
        if (response != null) {
            validateNoError(response);
        }
        return response;
    }

    @Override
    public DownloadInfoResponse downloadInfo(String authToken, String id) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        DownloadInfoResponse response = restTemplate().postForObject(
                String.format("%s%s?auth=%s", baseUrl, "Download/Info", id), params, DownloadInfoResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public DownloadStartResponse downloadStart(String authToken, String key, List<DownloadInfoResponse.Cookie> cookies) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        params.add("key", key);
        // The download-info cookies go into the shared store before the RestTemplate and its
        // request are created. They also remain for every later request until resetCookieStore is
        // called.
        httpRequestFactory.addCookies(cookies);
        DownloadStartResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "Download/Start"), params, DownloadStartResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public CreateFolderResponse createFolder(String authToken, String parentId, String folderName) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        params.add("id", parentId);
        params.add("name", folderName);
        CreateFolderResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "Folder/Create"), params, CreateFolderResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public void deleteFolder(String authToken, String folderId) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // The id is sent under the array-style name "folder[]". The reply is checked first for a
        // top-level error and then for an error in each per-folder result.
        params.add("folder[]", folderId);
        DeleteFolderResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "Folder/Remove"), params, DeleteFolderResponse.class);
        validateNoError(response);
        //also check folders list.
        for(FileSystemEntryManipulationResult deletionResult : response.getFolder()) {
            // Each entry's err goes straight to the exception overload, so the first entry that
            // carries an error aborts the loop with an exception.
            validateNoError(deletionResult.getErr());
        }
    }

    @Override
    public void deleteFile(String authToken, String fileId) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // Mirrors deleteFolder, using "auth[]" for the id and the files list for the per-entry
        // errors.
        params.add("auth[]", fileId);
        DeleteFileResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "File/Remove"), params, DeleteFileResponse.class);
        validateNoError(response);
        //also check files list.
        for(FileSystemEntryManipulationResult deletionResult : response.getFiles()) {
            validateNoError(deletionResult.getErr());
        }
    }

    @Override
    public RenameResponse renameFolder(String authToken, String folderId, String newName) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        params.add("auth", folderId);
        params.add("name", newName);
        RenameResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "Folder/Rename"), params, RenameResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public RenameResponse renameFile(String authToken, String fileId, String newName) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        params.add("auth", fileId);
        params.add("name", newName);
        RenameResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "File/Rename"), params, RenameResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public void moveFolder(String authToken, String folderId, String targetFolderId) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("folder[]", folderId);
        params.add("to", targetFolderId);
       // Reading the reply as String selects StringHttpMessageConverter, which leaves the raw JSON
       // to validateStupidReponse.
       String response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "Folder/Move"), params, String.class);
        // the move response carries a per-id status instead of an error object
        validateStupidReponse(response, folderId);
    }

    @Override
    public void moveFile(String authToken, String fileId, String targetFolderId) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("auth[]", fileId);
        params.add("to", targetFolderId);
        String response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "File/Move"), params, String.class);
        // the move response carries a per-id status instead of an error object
        validateStupidReponse(response, fileId);
    }

    @Override
    public UploadServerResponse getUploadServer(String authToken) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("access_token", authToken);
        UploadServerResponse response = restTemplate().postForObject(
                String.format("%s%s", baseUrl, "upload/server"), params, UploadServerResponse.class);
        validateNoError(response);
        return response;
    }

    @Override
    public boolean uploadFileAsync(final String authToken, final String uploadServer, final String filepath, final String destinationFolderId, final ByteCountingMultipartRequestEntity.UploadProgressListener uploadProgressListener) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String folder = destinationFolderId;
        // A null or empty destination becomes "0", so for example null is sent as folder=0.
        if (StringUtils.isEmpty(folder)) {
            folder = "0";
        }
        // uploadServer is used as a direct prefix, so it must already end where "upload" can be
        // appended. The parameters go in the query string, and output is set to csv.
        HttpPost httpPost = new HttpPost(String.format("%supload?access_token=%s&output=csv&folder=%s", uploadServer, authToken, folder));
        FileBody fileBody = new FileBody(new File(filepath));
        ByteCountingMultipartRequestEntity multipartEntity = new ByteCountingMultipartRequestEntity(uploadProgressListener);
        multipartEntity.addPart("Filedata", fileBody);
        httpPost.setEntity(multipartEntity);
        // execute blocks until the response arrives. Only status 200 returns true, any other
        // status returns false, and I/O failures propagate as exceptions. Progress is reported
        // through the listener on this thread while the entity is written.
        HttpResponse response = httpClient.execute(httpPost);
        return response.getStatusLine().getStatusCode() == 200;
    }

    /**
     * Each call builds a new RestTemplate but reuses the single injected factory and its cookie
     * map. The method is synchronized so that concurrent callers do not add cookies to the
     * factory's HashMap at the same time.
     */
    private synchronized RestTemplate restTemplate() {
        RestTemplate restTemplate = new RestTemplate();

        // Only non-empty ids are written. An empty id leaves any cookie already stored under that
        // name in place.
        if (!StringUtils.isEmpty(settings.phpSessionId())) {
            httpRequestFactory.addCookie("PHPSESSID", settings.phpSessionId());
        }
        if (!StringUtils.isEmpty(settings.loginSessionId())) {
            httpRequestFactory.addCookie("login", settings.loginSessionId());
        }

        restTemplate.setRequestFactory(httpRequestFactory);

        // RestTemplate uses the first converter that can handle a type. String replies are
        // therefore read by StringHttpMessageConverter and form maps are written by
        // FormHttpMessageConverter, while response classes that match neither fall through to
        // Gson.
        List<HttpMessageConverter<?>> messageConverters = new LinkedList<HttpMessageConverter<?>>();
        messageConverters.add(new ByteArrayHttpMessageConverter());
        messageConverters.add(new StringHttpMessageConverter());
        messageConverters.add(new ResourceHttpMessageConverter());
        messageConverters.add(new FormHttpMessageConverter());

        messageConverters.add(new GsonHttpMessageConverter(gson));

        restTemplate.setMessageConverters(messageConverters);

        return restTemplate;
    }

    /**
     * Checks only the response's err field through the exception overload. A response without err
     * passes.
     */
    private void validateNoError(final APIResponse response) {
        validateNoError(response.getErr());
    }

    private void validateNoError(final APIResponse.APIException apiException) {
        if (apiException != null) {
            // A non-null error is turned into an exception by the factory and thrown, so the
            // calling method never returns its response.
            throw apiErrorFactory.createErrorAndDeleteAuthToken(apiException);
        }
    }

    private void validateStupidReponse(final String responseString, final String id) {
        try {
            // The reply must be a JSON object holding the key "_" plus the id, whose value is an
            // object with status "ok". For example, id "abc" passes only with
            // {"_abc":{"status":"ok"}}.
            JsonObject response = new JsonParser().parse(responseString).getAsJsonObject();
            if (response != null) {
                final JsonElement je = response.get("_" + id);
                if (je != null) {
                    response = je.getAsJsonObject();
                    if (response.get("status") != null) {
                        if ("ok".equals(response.get("status").getAsString())) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // something wrong happened
        }
        // Reached on a parse failure, a missing key, a non-object value, a missing status or any
        // status other than "ok". Every such case throws the same generic error.
        throw apiErrorFactory.createErrorAndDeleteAuthToken("An error occured");
    }
}
