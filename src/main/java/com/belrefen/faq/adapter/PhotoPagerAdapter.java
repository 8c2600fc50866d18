/*
 * Supplies a pager with zoomable PhotoView pages, one per element of images, each loaded by Glide
 * and wired to the shared UiEventListener. The inflated page view is itself the key object, so
 * isViewFromObject compares identity and destroyItem removes that same view.
 */
package com.belrefen.faq.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrefen.util.ui.listener.UiEventListener;
import com.belrefen.util.ui.zoom.PhotoView;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {

    private Context context;

    private ArrayList images;

    private UiEventListener listener;

    public PhotoPagerAdapter(UiEventListener listener, ArrayList images) {
        this.images = images;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Always equals images.size(), so images must not be null.
        return images.size() > 0 ? images.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Taken from the first container, so the constructor needs no Context.
        if (context == null) context = container.getContext();
        // Inflated without attaching so the container only supplies layout params, then added by
        // hand below before being returned as the page key.
        View pager = LayoutInflater.from(context).inflate(R.layout.zoom_item_pager_image, container, false);
        PhotoView imgView = (PhotoView) pager.findViewById(R.id.zoom_img);
        imgView.setUIEventListener(listener);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(images.get(position)).into(imgView);
        container.addView(pager);
        return pager;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
