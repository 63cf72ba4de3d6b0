/*
 * Builds a Volley request's multipart/form-data body by hand. getBody writes one text part for
 * each getParams entry, then one file part for each getByteData entry, then the closing boundary.
 * Subclasses supply data by overriding either method; both default to null, which produces no
 * parts. The raw NetworkResponse, with status, headers and bytes, is passed unparsed to the
 * listener.
 */
package com.valvavio.patientfacingapp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A multipart/form-data upload: text parts from getParams() and file parts from getByteData().
 */
public class AppImageUploader extends Request<NetworkResponse> {

    /**
     * A per-instance delimiter; getBodyContentType sends the same value, so the server can split
     * the body on it.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public AppImageUploader(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * File parts keyed by part name; callers override it.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // With boundary "apiclient-1", the param name=x is written as
                    // "--apiclient-1\r\nContent-Disposition: form-data;
                    // name=\"name\"\r\n\r\nx\r\n".
                    bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // Each file part is sent with Content-Type image/png, whatever bytes it holds.
                    bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
                    bos.write(entry.getValue().content);
                    bos.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing delimiter is the boundary followed by "--", which marks the end of the
            // body.
            bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The response is not converted; HttpHeaderParser only works out the cache entry from
            // its headers.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file of the upload: its name and bytes.
     */
    public static class DataPart {
        /**
         * Private, but getBody can still read it, because Java lets a top-level class read the
         * private members of its nested classes.
         */
        private String fileName;
        private byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
