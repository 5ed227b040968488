package com.syvelor.vue.network.body;

import com.syvelor.vue.http.RequestHeaderSetter;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A form body: the added fields, URL-encoded in the order they were added, as k1=v1&k2=v2. The
 * encoded text is ASCII, so each char is one byte on the wire.
 */
public class FormHeaderSetter implements RequestHeaderSetter {
    private final List<String[]> mFields = new ArrayList<>();

    @Override
    public void add(String key, String value) {
        mFields.add(new String[] {key, value});
    }

    @Override
    public String apply(HttpURLConnection connection) throws UnsupportedEncodingException {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        for (String[] field : mFields) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
        }
        return body.toString();
    }
}
