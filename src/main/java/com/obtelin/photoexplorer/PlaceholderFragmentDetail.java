package com.obtelin.photoexplorer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Random;

public class PlaceholderFragmentDetail extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_UNIQUE_ID = "unique_id";
    public static final String EXTRA_IMAGE = "extra_image";
    public static final String ARG_IMAGE_SIZE = "image_sizes";
    public static final String ARG_TITLE = "title";
    public static final String ARG_PARENT_TITLE = "parenttitle";

    // ViewPager & Adapter for this Page items.
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;

    // ImageFetcher instance
    private ImageFetcher mImageFetcher;

    // Title for Activity Actionbar
    String mTitle = "";
    String mUniqueID, mParentTitle;
    // The MainRecyclingImageView last dragged, whose zoom a page change resets.
    public static MainRecyclingImageView scaledView;
    // Listener instance.
    static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;

    public static PlaceholderFragmentDetail newInstance(int sectionNumber, String ID, String Title, String ParentTitle, int imageSize, int pos) {
        PlaceholderFragmentDetail fragment = new PlaceholderFragmentDetail();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_IMAGE_SIZE, imageSize);
        args.putInt(EXTRA_IMAGE, pos);
        args.putString(ARG_PARENT_TITLE, ParentTitle);
        // The arguments are kept in the Bundle so they survive when the system recreates the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system needs a public no-argument constructor to recreate the fragment. Its state comes
     * from the arguments Bundle.
     */
    public PlaceholderFragmentDetail() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is needed so the download menu items reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * Construct the actual view from the fragment_detail.xml
     *
     * @param inflater           this is LayoutInflater for this fragment
     * @param container          this is container of ViewPager.
     * @param savedInstanceState of this fragment if available.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_detail, container, false);
        AccessToken session = AccessToken.getCurrentAccessToken();
        // The pager is built only with a valid, unexpired token and a loaded list. Otherwise the
        // empty layout is returned and mPager and mImageFetcher stay null, which the lifecycle and
        // download code check for.
        if (session != null && !session.isExpired() && Utils.photoList != null) {
            Bundle args = getArguments();
            int imageSize = args.getInt(ARG_IMAGE_SIZE);
            mParentTitle = args.getString(ARG_PARENT_TITLE);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "grid_images");
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageFetcher = new ImageFetcher(getActivity(), imageSize);
            mImageFetcher.addImageCache(getFragmentManager(), cacheParams);
            mImageFetcher.setImageFadeIn(false);
            mAdapter = new ImagePagerAdapter(getChildFragmentManager());
            mPager = (ViewPager) rootView.findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            int pageMargin = (int) getResources().getDimension(R.dimen.horizontal_page_margin);
            mPager.setPageMargin(pageMargin);
            // Up to three pages on each side are created ahead of time, which is why the next-page
            // request can start early.
            mPager.setOffscreenPageLimit(3);
            // -1 means no start position was passed. setCurrentItem comes after setAdapter so the
            // pager knows the page count.
            final int extraCurrentItem = args.getInt(EXTRA_IMAGE, -1);
            if (extraCurrentItem != -1) {
                mPager.setCurrentItem(extraCurrentItem);
            }
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Reset the zoom of the previously scaled image.
                    if (scaledView != null) {
                        // scaledView is static and shared, so the last zoomed image is restored to
                        // its default matrix and scale factors whenever another page is selected.
                        scaledView.matrix.set(scaledView.defaultMatrix);
                        scaledView.setImageMatrix(scaledView.defaultMatrix);
                        // set defaultWidth, Height
                        scaledView.newScaleFactorWidth = scaledView.scaleFactorWidth;
                        scaledView.newScaleFactorHeight = scaledView.scaleFactorHeight;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                private static final float MIN_SCALE = 0.85f;
                private static final float MIN_ALPHA = 0.5f;
                @Override
                public void transformPage(View view, float position) {
                    int pageWidth = view.getWidth();
                    int pageHeight = view.getHeight();
                    if (position < -1) { // [-Infinity,-1)
                        // This page is way off-screen to the left.
                        view.setAlpha(0);

                    } else if (position <= 1) { // [-1,1]
                        // Modify the default slide transition to shrink the page as well
                        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                        // Example: with position 0.1, scaleFactor is 0.9. For a 1000x1600 page,
                        // horzMargin is 50 and vertMargin is 80, so a page left of centre moves 50
                        // - 40 = 10 px.
                        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                        if (position < 0) {
                            view.setTranslationX(horzMargin - vertMargin / 2);
                        } else {
                            view.setTranslationX(-horzMargin + vertMargin / 2);
                        }
                        // Scale the page down (between MIN_SCALE and 1)
                        view.setScaleX(scaleFactor);
                        view.setScaleY(scaleFactor);

                        // Fade the page relative to its size.
                        view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

                    } else {
                        // This page is way off-screen to the right.
                        view.setAlpha(0);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        mTabbedContentListChangeListener = ((MainActivity) activity).mContentChangeListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // Pending image loads are told to stop early while paused, and the cache is flushed so
            // that loaded images are kept.
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static reference is cleared so it does not keep the destroyed view alive.
        scaledView = null;
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_download_normal) {
            startDownload(1);
            return true;
        } else if (id == R.id.action_download_medium) {
            startDownload(2);
            return true;
        } else if (id == R.id.action_download_high) {
            startDownload(3);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDownload(int resolution) {
        if (mPager != null) {
            int index = mPager.getCurrentItem();
            // The index is the page currently shown, which maps directly to Utils.photoList.
            TabbedContentFragment.DataObject obj = Utils.photoList.get(index);
            if (obj != null) {
                // Create a list of urls to download.
                ArrayList<String> arrURL = new ArrayList<String>();
                // Put the url into the list. Only values 1, 2 and 3 add a URL. Any other value
                // sends an empty list to the service.
                if (resolution == 1) {
                    arrURL.add(obj.Image_URL_Normal);
                } else if (resolution == 2) {
                    arrURL.add(obj.Image_URL_Medium);
                } else if (resolution == 3) {
                    arrURL.add(obj.Image_URL_High);
                }
                // Generate a random Notification ID for each download.
                Random r = new Random();
                // The id falls in 0..99999 and is shared by the notification and the service, so
                // the service can update this same notification.
                int notif_id = r.nextInt(100000);
                // Create a Service Intent for the Notification downloader Service.
                Intent intent = new Intent(getActivity(), FileDownloadService.class);
                // Pass the ArrayList of image URLs to download
                intent.putStringArrayListExtra("ARG_URLS", arrURL);
                // mParentTitle must hold at least two comma-separated parts. The first is passed
                // as OBJ_NAME and the second as ALBUM_NAME; any further parts are ignored.
                String[] arrFolders = mParentTitle.split(",");
                intent.putExtra("OBJ_NAME", arrFolders[0]);
                intent.putExtra("ALBUM_NAME", arrFolders[1]);
                // Pass Notification ID to update notification.
                intent.putExtra("ARG_NOTIFY_ID", notif_id);

                // Create a Notification Manager.
                NotificationManager mNotifyManager =
                        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(getActivity());
                mBuilder.setContentTitle("Picture Download")
                        .setContentText("Waiting for download")
                        .setSmallIcon(R.drawable.ic_action_download);
                // Set the progress to approximately 0%.
                mBuilder.setProgress(100, 0, false);
                // Initialize the notification.
                mNotifyManager.notify(notif_id, mBuilder.build());
                // Start the service to download. Handling of the download will be done by the service.
                getActivity().startService(intent);
            }
        }
    }

    // ImageFetcher to be used by the both this fragment and child fragment.
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of
     * FragmentStatePagerAdapter as there could be a large number of items in the ViewPager
     * and we don't want to retain them all in memory at once but create/destroy them on the fly.
     * It also queries with next page request when required.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * This is a snapshot of the list size, used only to spot when the last loaded item is
         * requested. getCount reads the live size instead, so the two can differ until a next-page
         * callback runs.
         */
        private int listSize = 0;

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
            if (Utils.photoList != null) {
                listSize = Utils.photoList.size();
            }
        }

        @Override
        public int getCount() {
            return Utils.photoList == null ? 0 : Utils.photoList.size();
        }

        /**
         * This function creates the fragments for viewpage with set of parameters
         * according to the item position.
         * @param position of item we need to get.
         * Get the fragment page at particular position, if the position is at the end
         * of the page, then it will get the nextPage read Request object and query the
         * request for the next page at background.
         */
        @Override
        public Fragment getItem(int position) {
            // If we get the last page, then we should check for next page request object.
            // If we got one, we will query the next page items result at background.
            if (listSize == (position + 1) && Utils.photoList_reqhold.reqNext != null) {
                // Set the callback for the next page call.
                Utils.photoList_reqhold.reqNext.setCallback(new GraphRequest.Callback() {
                    // This fires when getItem is asked for the last loaded position, e.g. position
                    // 24 of 25 items. Because three offscreen pages are kept, this can happen
                    // before the user actually reaches the end.
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // reqNext is replaced by whatever the handler returns for this response.
                        // When it returns null, no further page is requested.
                        Utils.photoList_reqhold.reqNext = FBResponseHandler.constructAlbumPhotoList(response, Utils.photoList);
                        // Refreshing the snapshot moves the next-page trigger to the new last
                        // position. notifyDataSetChanged then makes the pager reread getCount.
                        listSize = Utils.photoList.size();
                        notifyDataSetChanged();
                    }
                });
                // Run the request at background.
                Utils.photoList_reqhold.reqNext.executeAsync();
            }
            // position must be within Utils.photoList, which getCount guarantees for pages the
            // pager asks for.
            TabbedContentFragment.DataObject entity = Utils.photoList.get(position);
            return ImageDetailFragment.newInstance(entity.Image_URL_Normal, entity.Title);
        }

    }
}
