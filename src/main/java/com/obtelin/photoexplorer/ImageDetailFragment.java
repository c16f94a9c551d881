package com.obtelin.photoexplorer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo in a zoomable MainRecyclingImageView, loaded through
 * the parent PlaceholderFragmentDetail's ImageFetcher, with its title over it.
 */
public class ImageDetailFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private MainRecyclingImageView mImageView;

    public static ImageDetailFragment newInstance(String url, String title) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (MainRecyclingImageView) rootView.findViewById(R.id.image);
        ((TextView) rootView.findViewById(R.id.text)).setText(getArguments().getString(ARG_TITLE));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager's pages are child fragments of PlaceholderFragmentDetail, which owns the fetcher.
        ImageFetcher fetcher = ((PlaceholderFragmentDetail) getParentFragment()).getImageFetcher();
        fetcher.loadImage(getArguments().getString(ARG_URL), mImageView);
    }
}
