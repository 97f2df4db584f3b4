// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.net;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * HTTP calls to one server: params go into the query, a JSON object is the body, and the answer's
 * text is emitted, or decoded (snake_case keys) into the TypeRef's type. A non-2xx answer or an
 * I/O failure is an error.
 */
public class TdsApiClient {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final String baseUrl;

    TdsApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Observable<String> getAsync(String path, Map<String, String> params, Map<String, String> headers) {
        return request("GET", path, params, headers, null);
    }

    public <T> Observable<T> getAsync(TypeRef<T> typeRef, String path, Map<String, String> params,
                                      Map<String, String> headers) {
        return decode(typeRef, getAsync(path, params, headers));
    }

    public Observable<String> postAsync(String path, Map<String, String> params, Map<String, String> headers,
                                        JSONObject body) {
        return request("POST", path, params, headers, body);
    }

    public <T> Observable<T> postAsync(TypeRef<T> typeRef, String path, Map<String, String> params,
                                       Map<String, String> headers, JSONObject body) {
        return decode(typeRef, postAsync(path, params, headers, body));
    }

    private <T> Observable<T> decode(final TypeRef<T> typeRef, Observable<String> text) {
        return text.map(new Func1<String, T>() {
            @Override
            public T call(String s) {
                return GSON.fromJson(s, typeRef.getType());
            }
        });
    }

    private Observable<String> request(final String method, final String path, final Map<String, String> params,
                                       final Map<String, String> headers, final JSONObject body) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws IOException {
                StringBuilder url = new StringBuilder(baseUrl).append(path);
                char separator = '?';
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        separator = '&';
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                try {
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = connection.getResponseCode();
                    boolean ok = code / 100 == 2;
                    InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                    String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (!ok) {
                        throw new IOException(method + " " + path + " answered " + code + " " + text);
                    }
                    return text;
                } finally {
                    connection.disconnect();
                }
            }
        });
    }
}
