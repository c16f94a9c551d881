/*
 * Shows the downloaded photos in Utils.fileList one per page in a ViewPager, opening at the
 * position given to newInstance, with each page loaded through an ImageFetcher whose memory cache
 * is a quarter of the app's memory. The fetcher follows the fragment's lifecycle: loads run while
 * resumed, pending ones give up and the disk cache is trimmed on pause, and caching stops on
 * destroy. The delete and pick menu items both act on the pager's current page through
 * getShownFile. Delete removes the file and its list entry, while pick hands the file's URI back
 * to the calling activity and finishes it.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the downloaded photos of Utils.fileList full screen in a pager, starting at the tapped
 * one. Its menu (built by MainActivity) deletes the shown photo, or picks it for the app that
 * started MainActivity for a result.
 */
public class DownloadImagePlacement extends Fragment {

    /**
     * Keys of the arguments bundle; newInstance writes them, and onCreate, onCreateView and
     * onAttach read them.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_IMAGE_SIZE = "image_sizes";
    public static final String EXTRA_IMAGE = "extra_image";

    private ViewPager mPager;
    private ImageFetcher mImageFetcher;

    /**
     * Only sectionNumber, imageSize and pos are put in the arguments.
     */
    public static DownloadImagePlacement newInstance(int sectionNumber, String ID, String Title, int imageSize, int pos) {
        DownloadImagePlacement fragment = new DownloadImagePlacement();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_IMAGE_SIZE, imageSize);
        args.putInt(EXTRA_IMAGE, pos);
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadImagePlacement() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unique name gives these images their own cache folder and their own retained
        // fragment tag, apart from other fetchers' caches.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "download_images");
        // 0.25f becomes a quarter of Runtime.maxMemory in kilobytes; with a 256 MB maximum, that
        // is 65536 KB.
        cacheParams.setMemCacheSizePercent(0.25f);
        // One size serves as both width and height, so a photo is sampled down by powers of two
        // while both of its sides stay at least that large.
        mImageFetcher = new ImageFetcher(getActivity(), getArguments().getInt(ARG_IMAGE_SIZE));
        // Without the fade, each page shows its photo at once rather than through the 200 ms
        // transition.
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.addImageCache(getFragmentManager(), cacheParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The delete and pick items reach onOptionsItemSelected only with this set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        mPager.setAdapter(new PhotoPagerAdapter());
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        // Must come after setAdapter, because with no adapter the pager ignores the call.
        mPager.setCurrentItem(getArguments().getInt(EXTRA_IMAGE));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast means this fragment can only be attached to a MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the loads started from now on run to the end again after a pause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending page loads stop without setting images once the fragment is no longer in front.
        mImageFetcher.setExitTasksEarly(true);
        // Trims the disk cache on one of the fetcher's worker threads.
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, the fetcher loads with no cache, while the retained fragment still holds the
        // ImageCache.
        mImageFetcher.closeCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The file is removed only after the user confirms; the dialog reports the pressed button
        // to the listener.
        if (id == R.id.action_delete) {
            ConfirmDialog confirm = new ConfirmDialog();
            confirm.setMessage(getResources().getString(R.string.confirm_delete_photo), "Yes", "Cancel");
            confirm.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        deleteFile();
                }
            });
            confirm.show(getFragmentManager(), "delete");
            return true;
        } else if (id == R.id.action_pick) {
            File file = getShownFile();
            // With no file to pick, no result is set and the activity stays open.
            if (file != null) {
                getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private File getShownFile() {
        int index = mPager.getCurrentItem();
        // Null when the list is missing or the pager's position is past its end, for example index
        // 3 of a 3-item list.
        if (Utils.fileList == null || index >= Utils.fileList.size())
            return null;
        return new File(Utils.fileList.get(index).Path);
    }

    /**
     * Deletes the shown photo; it leaves Utils.fileList and the pager only when the file was
     * really deleted, as in the grid.
     */
    public void deleteFile() {
        File file = getShownFile();
        int count = 0;
        // When file.delete() returns false, the list and the pager are left untouched and the
        // toast reads 0.
        if (file != null && file.delete()) {
            // Removes by the current page index, the same index getShownFile used, which keeps the
            // list and the pages in step.
            Utils.fileList.remove(mPager.getCurrentItem());
            mPager.getAdapter().notifyDataSetChanged();
            count++;
        }
        Toast.makeText(getActivity(), count + " Photo(s) have been deleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * One MainRecyclingImageView a page, loaded from the file path. POSITION_NONE rebuilds the
     * pages after a delete.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Read live from Utils.fileList, so a removed entry lowers the page count at the next
            // notifyDataSetChanged.
            return Utils.fileList == null ? 0 : Utils.fileList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MainRecyclingImageView view = new MainRecyclingImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.MATRIX);
            mImageFetcher.loadImage(Utils.fileList.get(position).Path, view);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
