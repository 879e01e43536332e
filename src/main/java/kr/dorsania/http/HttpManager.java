/*
 * Sends form-encoded POST or query-string GET requests with Apache HttpClient through one shared
 * instance, and wraps each reply in a SimpleHttpResponse holding the status, body bytes and
 * headers. requestData adds app key and version fields to the caller's map, checks connectivity,
 * picks executePost or executeGet, and then toSimpleResponse reads the body through readStream,
 * which drops a UTF-8 byte order mark. A failure along the way ends as a null return, except an
 * out-of-memory error, which yields status -8000. The public requestData overloads are
 * synchronized on the instance, so only one request runs through them at a time.
 */
package kr.dorsania.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.dorsania.ZZZIApplication;
import kr.dorsania.common.SettingManager;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * HTTP Manager - POST & GET
 */
public class HttpManager {

    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_BAD_REQUEST = 400;
    public static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_STATUS_FAIL = 0;
    /**
     * The negative codes are set locally rather than taken from an HTTP reply.
     */
    public static final int HTTP_STATUS_NO_NETWORK = -2000;
    public static final int HTTP_STATUS_ROAMING_CAN_NOT_3G = -2000;
    public static final int HTTP_STATUS_OUT_OF_MEMORY = -8000;

    /**
     * Values for the method argument of requestData, which acts only on POST and GET.
     */
    public static final int HTTP_METHOD_POST = 1;
    public static final int HTTP_METHOD_GET = 2;
    public static final int HTTP_METHOD_DELETE = 3;

    public static final String INVALIDACCESSTOKEN = "Invalid access token";

    public static final String ERROR07 = "ERROR07";

    /**
     * Created when the class loads; getInstance creates a new one only if this field has been set
     * to null.
     */
    public static volatile HttpManager httpManager = new HttpManager();
    /**
     * Built on first use by getUserAgent and reused for every later request.
     */
    private static String userAgent = null;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        synchronized (HttpManager.class) {
            if (httpManager == null) {
                httpManager = new HttpManager();
            }
        }
        return httpManager;
    }

    /**
     * Debug logging is on if either the static flag or the app setting enables it.
     */
    private boolean isDebugMode2() {
        return ZZZILog._DEBUGMODE || SettingManager.getInstance(ZZZIApplication.getApplication()).isDebugMode();
    }

    /**
     * Uses a 15000 ms connect and read timeout and URL-encodes GET values.
     */
    public synchronized SimpleHttpResponse requestData(Context cntx, int method, String url
            , LinkedHashMap<String, String> uriParam) {
        return requestData(cntx, method, url, uriParam, 15 * 1000, true);    //default timeout 15 sec.
    }

    public synchronized SimpleHttpResponse requestData(Context cntx, int method, String url
                                                       , LinkedHashMap<String, String> uriParam, boolean urlEncode) {

        return requestData(cntx, method, url, uriParam, 15 * 1000, urlEncode);    //default timeout 15 sec.
    }

    /**
     * uriParam must be non-null and mutable, because fields are written into it before sending.
     */
    public synchronized SimpleHttpResponse requestData(Context cntx, int method, String url
            , LinkedHashMap<String, String> uriParam, int timeOut, boolean urlEncode) {

        SimpleHttpResponse result = null;
        boolean isDebug = isDebugMode2();

        // These two fields go with every request and replace any caller entries with the same
        // names; the caller's map keeps them afterwards.
        uriParam.put("uk", Util.getAppUniqKey(cntx));
        uriParam.put("ver", Util.getVersion(cntx));

        if (isDebug) {
            String query = "";
            StringBuilder queryBuilder = new StringBuilder();
            String queryParamKey;

            // The log puts ref first and gives each other pair a leading &, so ref=a with uk=b
            // logs as ref=a&uk=b, and a map without ref logs a query that starts with &.
            if (uriParam.containsKey("ref")) {
                queryBuilder.append("ref=" + uriParam.get("ref"));
            }

            for (Iterator<String> iter = uriParam.keySet().iterator(); iter.hasNext(); ) {

                queryParamKey = iter.next();
                if (!("ref".equals(queryParamKey))) {
                    queryBuilder.append("&").append(queryParamKey).append("=").append(uriParam.get(queryParamKey));
                }
            }

            query = queryBuilder.toString();
            ZZZILog.v("HttpManager", "----------- requestOpenData(", (method == HTTP_METHOD_POST ? "POST" : "GET"), ") ---------");
            ZZZILog.v("HttpManager", "url:", url);
            ZZZILog.v("HttpManager", "query:", query);
        }

        // When offline, no request is attempted and null is returned.
        if (getNetworkStatus(cntx)) {
            try {
                // Any other method value, such as HTTP_METHOD_DELETE, sends nothing and leaves
                // result null.
                if (method == HttpManager.HTTP_METHOD_POST) {
                    HttpResponse result_tmp = executePost(url, uriParam, timeOut);
                    result = toSimpleResponse(result_tmp);
                }
                if (method == HttpManager.HTTP_METHOD_GET) {
                    HttpResponse result_tmp = executeGet(url, uriParam, timeOut, urlEncode);
                    result = toSimpleResponse(result_tmp);
                }

                // response debug
                if (isDebug) {
                    if (result != null) {
                        try {
                            ZZZILog.v("HttpManager", "StatusCode:", result.getHttpStatusCode());
                            ZZZILog.v("HttpManager", "Header:", result.getHeaders());
                            ZZZILog.v("HttpManager", "Body:", result.getHttpResponseBodyAsString());
                        } catch (Exception e) {
                        }
                    } else {
                        ZZZILog.v("HttpManager", "StatusCode: null");
                        ZZZILog.v("HttpManager", "Header: null");
                        ZZZILog.v("HttpManager", "Body: null");
                    }
                }
            } catch (OutOfMemoryError oom) {
                ZZZILog.e("HttpManager", "Network Error", oom);
                // An out-of-memory error, which can come from reading a large body, is returned as
                // status -8000 with no body rather than as null.
                result = new SimpleHttpResponse(HTTP_STATUS_OUT_OF_MEMORY);
            } catch (Exception e) {
                // Other exceptions leave result as it was, which is null unless the response had
                // already been built.
                ZZZILog.e("HttpManager", "Network Error", e);
            }
        } else {
            if (isDebug) {
                ZZZILog.d("HttpManager", "getNetworkStatus() false");
            }
        }

        return result;
    }

    /**
     * get Network status
     *
     * @param context
     * @return true if an active network is available and connected
     */
    public boolean getNetworkStatus(Context context) {
        boolean result = false;

        // getActiveNetworkInfo needs the network state permission; the result is true only if an
        // active network exists and is both available and connected.
        ConnectivityManager conMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo_mobile = conMng.getActiveNetworkInfo();

        if (netinfo_mobile != null
                && netinfo_mobile.isAvailable()
                && netinfo_mobile.isConnected()) {
            result = true;
        }

        return result;
    }

    /**
     * The format is DayBe/<version code>/<version name> <model> Android <SDK>/<release>, for
     * example ending in Android 28/9. If building it throws, a short SDK/release string is
     * returned without being cached, so the next call tries again.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            synchronized (Object.class) {
                // The second null check inside the lock skips the build if another thread finished
                // it while this one waited.
                if (userAgent == null) {
                    try {
                        Context cntx = ZZZIApplication.getApplication().getApplicationContext();
                        userAgent = new StringBuffer("DayBe").append("/")
                                .append(ZZZIApplication.getAppVersionCode(cntx))
                                .append("/")
                                .append(ZZZIApplication.getAppVersion(cntx))
                                .append(" ")
                                .append(Build.MODEL)
                                .append(" Android ")
                                .append(Build.VERSION.SDK_INT)
                                .append("/")
                                .append(Build.VERSION.RELEASE).toString();
                    } catch (Exception e) {
                        return Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE;
                    }
                }
            }
        }
        return userAgent;
    }

    /**
     * Any exception returns null, which toSimpleResponse then turns into a null result.
     */
    private HttpResponse executeGet(String url, LinkedHashMap<String, String> uriParam, int timeOut, boolean urlEncode) {

        HttpResponse result = null;

        try {
            HttpParams httpParameters = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParameters, false);
            HttpProtocolParams.setUserAgent(httpParameters, getUserAgent());

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
            HttpConnectionParams.setSoTimeout(httpParameters, timeOut);

            // Pairs are joined in map insertion order, as k1=v1&k2=v2; with urlEncode false,
            // values go in raw, so an & or a space inside a value is not escaped.
            StringBuffer urlSB = new StringBuffer();
            for (String key : uriParam.keySet()) {
                if (urlSB.length() > 0) {
                    urlSB.append("&");
                }
                urlSB.append(key);
                urlSB.append("=");
                if (urlEncode) {
                    urlSB.append(Util.urlencode(uriParam.get(key)));
                } else {
                    urlSB.append(uriParam.get(key));
                }
            }


            // When called from requestData the map holds at least uk and ver, so the query after
            // the ? is not empty.
            String _url = url + "?" + urlSB.toString();
            ZZZILog.i("HttpManager", "get url : " +_url);
            HttpGet httpRequest = new HttpGet(_url);
            httpRequest.setParams(httpParameters);

            // A new client is created for every request and not reused.
            DefaultHttpClient client = new DefaultHttpClient();
            result = client.execute(httpRequest);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Values go in the body and are always form-encoded by the entity, whatever urlEncode says in
     * executeGet; any failure prints a stack trace and returns null.
     */
    private HttpResponse executePost(String url, LinkedHashMap<String, String> uriParam, int timeOut) {
        HttpResponse result = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParameters, false);
            HttpProtocolParams.setUserAgent(httpParameters, getUserAgent());

            HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
            HttpConnectionParams.setSoTimeout(httpParameters, timeOut);

            // The pairs are sent as the form-encoded POST body.
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (String key : uriParam.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, uriParam.get(key)));
            }

            HttpPost httppost = new HttpPost(url);
            httppost.setParams(httpParameters);
            // Encodes the pairs as an application/x-www-form-urlencoded body using UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            DefaultHttpClient client = new DefaultHttpClient();
            result = client.execute(httppost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole entity into memory. A null response, such as a failed executePost returns,
     * throws inside the try and ends as null, and a response without an entity also gives null.
     */
    private SimpleHttpResponse toSimpleResponse(HttpResponse response) {
        InputStream is = null;
        try {
            if (response.getEntity() != null) {
                is = response.getEntity().getContent();
                byte[] content_bytes = readStream(is);
                // A body that could not be read whole is a failed request.
                if (content_bytes == null) return null;
                // The finally block closes the stream as well, covering the early return and
                // exception paths.
                is.close();
                return new SimpleHttpResponse(response.getStatusLine().getStatusCode(), content_bytes, response.getAllHeaders());
            } else
                return null;
        } catch (Exception e) {
            // If reading fails after a reply arrived, the status is kept and the body becomes the
            // entity's toString text, not the content.
            int statusCode = -1;
            if (response == null) {
                statusCode = -1;    // response is null;
            } else {
                statusCode = response.getStatusLine().getStatusCode();
            }

            if (statusCode != -1) {
                return new SimpleHttpResponse(statusCode, response.getEntity().toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Collects the stream 1024 bytes at a time into a buffer that starts at 65536 bytes and grows
     * as needed, and returns null on a read error.
     */
    private static byte[] readStream(InputStream source) {
        byte[] result = null;
        try {
            ByteArrayBuffer bos = new ByteArrayBuffer(65536);
            byte[] buffer0 = new byte[1024];
            boolean first = true;
            while (true) {
                int bytesRead = source.read(buffer0, 0, 1024);
                // A read of 0 ends the loop just as end of stream (-1) does.
                if (bytesRead <= 0) {
                    break;
                }
                int startPixel = 0;

                // skip a UTF-8 byte order mark at the start of the stream
                if (first) {
                    // Checked only on the first chunk and only if it has 3 or more bytes; a
                    // 1024-byte first chunk starting EF BB BF appends 1021 bytes from offset 3.
                    if (bytesRead >= 3 && (buffer0[0] & 0xFF) == 0xEF && (buffer0[1] & 0xFF) == 0xBB && (buffer0[2] & 0xFF) == 0xBF) {
                        bytesRead -= 3;
                        startPixel = 3;
                    }
                    first = false;
                }
                bos.append(buffer0, startPixel, bytesRead);
            }
            result = bos.toByteArray();
        } catch (Exception e) {
            ZZZILog.e("HttpUtility.readBytesFromInputStream", e.toString());
        }
        return result;
    }

    /**
     * Holds one reply; body is null after the status-only constructor, and the string and stream
     * getters need a non-null body.
     */
    public static final class SimpleHttpResponse {
        private int statusCode;
        private byte[] body;
        private Map<String, String> headers = null;

        public SimpleHttpResponse(int statusCode) {
            this.statusCode = statusCode;
        }

        public SimpleHttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;

            if (body != null) {
                // Encodes the string with the platform default charset.
                this.body = body.getBytes();
            } else {
                this.body = null;
            }

        }

        public SimpleHttpResponse(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        /**
         * Headers are stored by name, so when a name repeats the last value wins.
         */
        public SimpleHttpResponse(int statusCode, byte[] body, Header[] headers) {
            this(statusCode, body);
            if (null != headers) {
                this.headers = new HashMap<String, String>();
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    this.headers.put(header.getName(), header.getValue());
                }
            }
        }

        public SimpleHttpResponse(int statusCode, String body, Map<String, String> headers) {
            this(statusCode, body);
            if (null != headers) {
                this.headers = headers;
            }
        }

        public int getHttpStatusCode() {
            return statusCode;
        }

        public byte[] getHttpResponseBody() {
            return body;
        }

        /**
         * Decodes with the platform default charset.
         */
        public String getHttpResponseBodyAsString() {
            return new String(body);
        }

        public ByteArrayInputStream getHttpResponseBodyAsInputStream() {
            return new ByteArrayInputStream(body);
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
