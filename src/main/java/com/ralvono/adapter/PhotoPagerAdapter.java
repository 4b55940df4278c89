/*
 * Pages through image messages in a ViewPager, with one zoomable full-screen photo per message.
 * instantiateItem inflates a page, chooses either a local file or the remote source to load, and
 * shows a progress bar while loading. It also wires the download and tap callbacks to the
 * PhotoActionListener. destroyItem removes the page's root view. The fields imageView, loadingBar,
 * header, downloadButton, homeButton and currentUrl are overwritten by each page built, so they
 * refer to the most recently created page. Per-page state lives in the locals that the listeners
 * capture.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public final class PhotoPagerAdapter extends PagerAdapter {

    private PhotoActionListener callback;
    private LayoutInflater inflater;
    private ArrayList<IMMessage> messages;
    private Context context;
    private String currentUrl;
    private FrameLayout downloadButton, homeButton;
    private ImageViewTouch imageView;
    private View header;
    private ProgressBar loadingBar;

    public PhotoPagerAdapter(Context context,
                             ArrayList<IMMessage> messages,
                             PhotoActionListener callback) {
        this.messages = messages;
        this.context = context;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface PhotoActionListener {
        void onImageTapped();

        void onImageReady(ImageViewTouch imageView);

        void onDownloadClicked(String localPath);

    }

    @Override
    public final int getCount() {
        return messages.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page's root view itself, so a page matches
        // only by identity. The cast requires that root to be a FrameLayout.
        return view == ((FrameLayout) object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false because the root is added to the pager explicitly just
        // before returning.
        View rootView = inflater.inflate(R.layout.azstack_view_photo, container, false);
        imageView = (ImageViewTouch) rootView.findViewById(R.id.im_photo);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pr_loading);
        header = rootView.findViewById(R.id.v_header);
        // A fully transparent header lets the photo show through it.
        header.setBackgroundColor(Color.parseColor("#00000000"));
        downloadButton = (FrameLayout) rootView.findViewById(R.id.btn_download);
        homeButton = (FrameLayout) rootView.findViewById(R.id.btn_home);
        homeButton.setVisibility(View.GONE);

        final IMMessage message = messages.get(position);
        // Starts from source. The local path fileName replaces it under the condition below.
        currentUrl = message.source;
        String localPath = message.fileName;
        // Prefer the local copy when it differs from the remote url
        if (localPath != null && localPath.length() > 10 && !localPath.equals(currentUrl)) {
            currentUrl = "file://" + localPath;
        }

        // These final local copies let this page's callbacks touch its own progress bar and flag,
        // not the shared fields that the next page overwrites. The one-element array lets the
        // anonymous listener change the flag.
        final ProgressBar pageLoadingBar = loadingBar;
        final boolean[] pageCanDownload = {true};
        ImageLoader.getInstance().displayImage(currentUrl, imageView, new ImageLoadingListener() {

            @Override
            public final void onLoadingStarted(String imageUri, View view) {
                pageLoadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load clears this page's flag only. From then on, download taps are
                // ignored on this page.
                pageCanDownload[0] = false;
                pageLoadingBar.setVisibility(View.GONE);
            }

            // Complete and cancelled loads only hide the bar, and downloads stay enabled.
            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                pageLoadingBar.setVisibility(View.GONE);
            }

            @Override
            public final void onLoadingCancelled(String imageUri, View view) {
                pageLoadingBar.setVisibility(View.GONE);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (pageCanDownload[0]) {
                    // Hands over the local path fileName, not the URL that was displayed.
                    callback.onDownloadClicked(message.fileName);
                }
            }
        });

        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public final void onSingleTapConfirmed() {
                callback.onImageTapped();
            }
        });
        // Called once for every page created, with that page's image view, before the page is
        // added to the pager.
        callback.onImageReady(imageView);
        ((ViewPager) container).addView(rootView);
        return rootView;
    }

    /**
     * Removes the root view that instantiateItem returned for this position.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((FrameLayout) object);
    }

}
