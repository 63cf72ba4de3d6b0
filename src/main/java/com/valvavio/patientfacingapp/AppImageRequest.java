/*
 * Provides a single app-wide Volley ImageLoader, created on the first getInstance call and reused
 * after that. getInstance is synchronized, so concurrent first calls still create only one
 * instance.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and image loader for the whole app, with a small memory cache.
 */
public class AppImageRequest {

    private static AppImageRequest instance;
    private ImageLoader imageLoader;

    private AppImageRequest(Context context) {
        // The queue is built on the application context, so the singleton does not keep the first
        // calling activity alive.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, so it holds up to 20 bitmaps
            // whatever their byte size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized AppImageRequest getInstance(Context context) {
        if (instance == null) {
            instance = new AppImageRequest(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
