package kr.dorsania.http;

import java.io.IOException;
import java.util.Map;

import kr.dorsania.common.ZZZILog;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts forms to the app's server. Blocking: call it off the main thread.
 */
public class OkHttpManager {
    private static final OkHttpManager instance = new OkHttpManager();

    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpManager getInstance() {
        return instance;
    }

    /**
     * Posts params as a form to url; the body of a 200 answer, else null.
     */
    public String run(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        // An empty map posts an empty form.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            // Only 200 counts. Any other code, even another 2xx, returns null, the same as a
            // network failure, so null does not tell the two apart.
            return response.code() == 200 ? response.body().string() : null;
        } catch (IOException e) {
            // Logs the URL, a space, and the stack trace.
            ZZZILog.e("OkHttpManager", url, " ", e);
            return null;
        }
    }
}
