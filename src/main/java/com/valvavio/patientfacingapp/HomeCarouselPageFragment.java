/*
 * Displays one carousel image, loaded from the URL stored in its arguments.
 */
package com.valvavio.patientfacingapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

/**
 * One image page of the home carousel.
 */
public class HomeCarouselPageFragment extends Fragment {

    /**
     * The URL is kept in the arguments Bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static HomeCarouselPageFragment newInstance(String imageUrl) {
        HomeCarouselPageFragment f = new HomeCarouselPageFragment();
        Bundle b = new Bundle();
        b.putString("imageUrl", imageUrl);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkImageView imageView = new NetworkImageView(getActivity());
        // The launcher icon shows until the image loads, or stays when the URL is null.
        imageView.setDefaultImageResId(R.mipmap.ic_launcher);
        // The loader comes from the shared AppImageRequest instance, so carousel pages share one
        // loader.
        imageView.setImageUrl(getArguments().getString("imageUrl"), AppImageRequest.getInstance(getActivity()).getImageLoader());
        return imageView;
    }
}
