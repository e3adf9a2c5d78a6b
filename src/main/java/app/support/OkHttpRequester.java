/*
 * Posts a JSON string to a url as a form or multipart request on the calling thread, and returns
 * the response body as a string, or an empty string when the request fails. postForm and
 * postMultipart put the string under json_form and hand it to executeForm or executeMultipart.
 * These build the request, run it on a newly built client and read the body. Each started Call is
 * kept in a volatile field, so cancel() on another thread can abort the request in progress.
 */
package app.support;

import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class OkHttpRequester {
    /**
     * Latest started call: the execute methods write it, and cancel() reads and clears it.
     */
    private volatile Call call;

    private String executeForm(String url, String language, Map<String, String> params) {
        String result = "";
        int step = 0;
        int errorCount = 0;
        ResponseBody responseBody = null;
        // The loop ends after one success or after the first failure, which raises errorCount to
        // 1, so at most one request is sent and a failure returns the empty result.
        while (step == 0 && errorCount <= 0) {
            try {
                Response response;
                Call newCall = createClient().newCall(buildFormRequest(url, null, language, params));
                this.call = newCall;
                response = newCall.execute();
                if (response.isSuccessful()) {
                    responseBody = response.body();
                    // A successful response with no body still counts as a success and returns an
                    // empty string.
                    if (responseBody != null) {
                        result = responseBody.string();
                        Logger.printDebug("responseBody", result);
                    }
                    step = 1;
                } else {
                    // Closed, then thrown so that an unsuccessful response is logged and counted
                    // by the same catch block as a network error.
                    response.close();
                    throw new Exception("response not success");
                }
            } catch (Exception e) {
                Logger.logException("request error " + url, e);
                errorCount++;
                if (errorCount <= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        Logger.logException("interrupt error " + url, e2);
                    }
                }
            }
            // responseBody is set only for a successful response, so this also closes it when
            // reading it threw.
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e3) {
                    Logger.logException("body close error", e3);
                }
                responseBody = null;
            }
        }
        return result;
    }

    /**
     * Same single-attempt flow as executeForm; only the request it builds differs.
     */
    private String executeMultipart(String url, String language, Map<String, String> params, File imageFile) {
        String result = "";
        int step = 0;
        int errorCount = 0;
        ResponseBody responseBody = null;
        while (step == 0 && errorCount <= 0) {
            try {
                Response response;
                Call newCall = createClient().newCall(buildMultipartRequest(url, null, language, params, imageFile));
                this.call = newCall;
                response = newCall.execute();
                if (response.isSuccessful()) {
                    responseBody = response.body();
                    if (responseBody != null) {
                        result = responseBody.string();
                        Logger.printDebug("responseBody", result);
                    }
                    step = 1;
                } else {
                    response.close();
                    throw new Exception("response not success");
                }
            } catch (Exception e) {
                Logger.logException("request error " + url, e);
                errorCount++;
                if (errorCount <= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        Logger.logException("interrupt error " + url, e2);
                    }
                }
            }
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e3) {
                    Logger.logException("body close error", e3);
                }
                responseBody = null;
            }
        }
        return result;
    }

    /**
     * Builds a new client for every request, with a 3-second connect timeout and a 5-second read
     * timeout.
     */
    public static synchronized OkHttpClient createClient() {
        OkHttpClient client;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        client = builder.connectTimeout(3, timeUnit).readTimeout(5, timeUnit).build();
        return client;
    }

    /**
     * Null or empty values are left out of the form, and each key and value goes to the debug log.
     * Both branches send Connection: close and the given language. User-Agent is added only when
     * userAgent is non-empty, and the caller shown passes null.
     */
    private Request buildFormRequest(String url, String userAgent, String language, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (!CollectionUtils.isMapEmpty(params)) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                Logger.logDebug("key " + key + ", " + value);
                if (!StringUtils.isEmpty(value)) {
                    builder.add(key, value);
                }
            }
        }
        FormBody formBody = builder.build();
        if (StringUtils.isEmpty(userAgent)) {
            Request.Builder requestBuilder = new Request.Builder().url(url).header("Connection", "close").header("Accept-Language", language).header("Accept-Charset", "UTF-8");
            return requestBuilder.post(formBody).build();
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).header("User-Agent", userAgent).header("Connection", "close").header("Accept-Language", language).header("Accept-Charset", "UTF-8");
        return requestBuilder.post(formBody).build();
    }

    /**
     * Unlike the form builder, this adds values without dropping empty ones. A non-null imageFile
     * becomes the portrait part under its own file name.
     */
    private Request buildMultipartRequest(String url, String userAgent, String language, Map<String, String> params, File imageFile) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        MediaType formDataType = MediaType.parse("multipart/form-data");
        builder.setType(MultipartBody.FORM);
        if (!CollectionUtils.isMapEmpty(params)) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
        if (imageFile != null) {
            builder.addFormDataPart("portrait", imageFile.getName(), RequestBody.create(formDataType, imageFile));
        }
        MultipartBody multipartBody = builder.build();
        if (StringUtils.isEmpty(userAgent)) {
            Request.Builder requestBuilder = new Request.Builder().url(url).header("Connection", "close").header("Accept-Language", language).header("Accept-Charset", "UTF-8");
            return requestBuilder.post(multipartBody).build();
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).header("User-Agent", userAgent).header("Connection", "close").header("Accept-Language", language).header("Accept-Charset", "UTF-8");
        return requestBuilder.post(multipartBody).build();
    }

    /**
     * If the call is still running, execute() throws and the request method returns an empty
     * string. Clearing the field means a repeated cancel does nothing until a new request stores
     * another call.
     */
    public void cancel() {
        try {
            Call current = this.call;
            if (current != null && !current.isCanceled()) {
                this.call.cancel();
            }
        } catch (Exception e) {
            Logger.logException("http cancel error", e);
        }
        this.call = null;
    }

    /**
     * An empty or null item sends no json_form field, and a null imageFile sends no file part.
     */
    public String postMultipart(String url, String language, String item, File imageFile) {
        Map<String, String> params = new HashMap<>();
        if (!StringUtils.isEmpty(item)) {
            params.put("json_form", item);
        }
        return executeMultipart(url, language, params, imageFile);
    }

    /**
     * With an empty item the form body has no fields.
     */
    public String postForm(String url, String language, String item) {
        Map<String, String> params = new HashMap<>();
        if (!StringUtils.isEmpty(item)) {
            params.put("json_form", item);
        }
        return executeForm(url, language, params);
    }
}
