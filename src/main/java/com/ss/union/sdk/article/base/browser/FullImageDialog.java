/*
 * Shows a list of images full screen in a swipeable pager inside a dialog, with a page counter,
 * tap to close, zoomable images and a button that saves the current image. setItems stores the
 * list and the start page, and refresh copies them into PageAdapter each time the dialog is shown.
 * Each page view carries a PageHolder tag; loadItem fills it from bitmapCache or asks the
 * ImageLoader, whose onProgress and onImageLoaded callbacks find the matching holder among the
 * pager's children and update it. onStop empties the list, so setItems must be called again before
 * the next show.
 */
package com.ss.union.sdk.article.base.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.util.LruCache;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.ProgressCallback;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.UrlUtil;
import com.ss.union.sdk.article.base.BrowserContext;
import com.ss.union.sdk.article.base.util.ImageExtractor;
import com.ss.union.sdk.common.imagezoom.ImageViewTouch;
import com.ss.union.sdk.common.ui.view.ImageViewTouchViewPager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FullImageDialog extends Dialog implements MessageHandler.MessageCallback, ProgressCallback<String>, ImageLoader.ImageLoadListener {

    ImageViewTouchViewPager pager;
    TextView pageNumberView;
    View downloadView;
    PageAdapter adapter;
    ImageLoader imageLoader;
    /**
     * Checked by item.url in loadItem before any load is requested; the constructor limits it to 8
     * entries.
     */
    LruCache<String, Bitmap> bitmapCache;
    final MessageHandler handler = new MessageHandler(this);
    final List<ImageExtractor> items = new ArrayList<ImageExtractor>();
    /**
     * Page to open at the next refresh; refresh sets it back to -1, so it applies to one show
     * only.
     */
    int startPosition = -1;
    /**
     * Last selected page, -1 until showPage first runs; showPage reads it to find the page being
     * left.
     */
    int currentPosition = -1;
    private boolean showPageNumber = true;
    final Context context;
    final BrowserContext browserContext;
    final boolean fitToWidth;
    /**
     * Set on every page view and as each image's tap listener, so a tap anywhere on a page closes
     * the dialog.
     */
    final View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public FullImageDialog(Context context, BrowserContext browserContext, boolean fitToWidth) {
        super(context, android.R.style.Theme_NoTitleBar);
        this.context = context;
        this.browserContext = browserContext;
        this.fitToWidth = fitToWidth;
        bitmapCache = new LruCache<>(8);
    }

    /**
     * Runs on each page selection: updates the counter, records the new position and resets the
     * zoom of the page that was left.
     */
    void showPage(final int position) {
        if (pager == null)
            return;
        updatePageNumber(position);
        int oldPosition = currentPosition;
        currentPosition = position;
        // The first selection has no earlier page, so only the position is recorded.
        if (oldPosition < 0)
            return;
        if (oldPosition >= adapter.getCount()) {
            return;
        }
        ImageExtractor oldItem = adapter.getItem(oldPosition);
        ImageExtractor newItem = adapter.getItem(currentPosition);
        if (oldItem == null || newItem == null)
            return;
        // The page being left is found among the attached child views by comparing each holder's
        // item object; if its view is no longer attached, nothing is reset.
        int count = pager.getChildCount();
        PageHolder holder = null;
        PageHolder oldHolder = null;
        ImageExtractor item = null;
        View view = null;
        Object obj = null;
        for (int i = 0; i < count; ++i) {
            view = pager.getChildAt(i);
            obj = view.getTag();
            holder = obj instanceof PageHolder ? (PageHolder)obj : null;
            if (holder == null)
                continue;
            if (holder.item == oldItem)
                oldHolder = holder;
            item = holder.item;
        }
        if (oldHolder == null)
            return;
        // A page with no image, still loading or failed, has no zoom to reset.
        if (oldHolder.imageView.getDrawable() == null) {
            return;
        }
        // reset the zoom of the page that was left
        oldHolder.imageView.zoomTo(1.0f, 300.0f);
    }

    /**
     * Returns the attached page whose item.url equals url, the first in child order if several
     * match; null when the pager is not created, url is empty or that page's view is not attached.
     */
    PageHolder findHolder(String url) {
        if (pager == null)
            return null;
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        int count = pager.getChildCount();
        PageHolder holder = null;
        View view = null;
        Object obj = null;
        for (int i = 0; i < count; ++i) {
            view = pager.getChildAt(i);
            obj = view.getTag();
            holder = obj instanceof PageHolder ? (PageHolder)obj : null;
            if (holder == null)
                continue;
            if (holder.item == null)
                continue;
            if (url.equals(holder.item.url))
                return holder;
        }
        return null;
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            // progress update posted by onProgress
            case 257:
                if (pager == null)
                    return;
                if (adapter == null)
                    return;
                int progress = msg.arg1;
                String url = (msg.obj instanceof String) ? (String) msg.obj : null;
                if (url == null)
                    return;
                // Updates that arrive while the dialog is hidden are dropped.
                if (!isShowing())
                    return;
                int count = pager.getChildCount();
                // Clamps to 0..99, so e.g. 100 shows as 99%; the progress display is left only
                // when showBitmap runs for the page.
                if (progress < 0) {
                    progress = 0;
                }
                if (progress >= 100) {
                    progress = 99;
                }
                for (int i = 0; i < count; ++i) {
                    View view = pager.getChildAt(i);
                    Object obj = view.getTag();
                    PageHolder holder = obj instanceof PageHolder ? (PageHolder)obj : null;
                    if (holder == null)
                        continue;
                    // Progress is matched against holder.url, the file name from imageKey, not
                    // against item.url.
                    if (!url.equals(holder.url))
                        continue;
                    holder.progressBar.setProgress(progress);
                    holder.progressText.setText(progress + "%");
                }
                break;
        }
    }

    @Override
    public void onProgress(int percent, String key) {
        // Only posts a message, so the view changes happen later in handleMsg through handler
        // rather than in the caller of onProgress.
        Message msg = handler.obtainMessage(257);
        msg.arg1 = percent;
        msg.obj = key;
        handler.sendMessage(msg);
    }

    /**
     * Used by a page's retry button to run the load again for that page.
     */
    void bindHolder(PageHolder holder) {
        if (adapter == null)
            return;
        adapter.loadItem(holder);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Called with "download" and "zoom_in"; does nothing here.
     */
    public void onAction(String name) {
    }

    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        // Results that arrive while the dialog is hidden are ignored.
        if (!isShowing())
            return;
        if (adapter == null)
            return;
        adapter.updateBitmap(url, bitmap);
    }

    public void onDismissed() {
    }

    /**
     * Copies the list, so later changes by the caller do not reach the dialog; null gives an empty
     * list. position takes effect at the next refresh only if it is in range.
     */
    public void setItems(List<ImageExtractor> items, int position) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        startPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLookup.getInstance().getId("layout", "full_image_dlg"));
        setCancelable(true);
        downloadView = findViewById(ResourceLookup.getInstance().getId("id", "download"));
        pageNumberView = findViewById(ResourceLookup.getInstance().getId("id", "page_number"));
        pager = findViewById(ResourceLookup.getInstance().getId("id", "image_pager"));
        adapter = new PageAdapter(context);
        // Every page selection goes through showPage.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        pager.setAdapter(adapter);
        downloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FullImageDialog.this.download();
                FullImageDialog.this.onAction("download");
            }
        });
        // Pages are filled only when the dialog is shown, from whatever setItems stored last.
        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                refresh();
            }
        });
    }

    void refresh() {
        if (pager == null)
            return;
        int count;
        // Emptying the adapter first makes getItemPosition return POSITION_NONE, so the pager
        // drops every existing page; the second notify then builds all pages again from items
        // instead of keeping views bound to an earlier list.
        adapter.setItems((List<ImageExtractor>)null);
        adapter.notifyDataSetChanged();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        count = this.adapter.getCount();
        // E.g. 4 items with startPosition 2 opens the third page, labelled "3/4"; a startPosition
        // of 7 is ignored and the pager stays where it is.
        if (startPosition >= 0 && startPosition < count) {
            pager.setCurrentItem(startPosition, false);
        }
        updatePageNumber(pager.getCurrentItem());
        startPosition = -1;
        // With no items there is nothing to save, so the button is hidden.
        if (count > 0)
            downloadView.setVisibility(View.VISIBLE);
        else
            downloadView.setVisibility(View.GONE);
    }

    /**
     * Turns the 0-based position into a 1-based "n/count" label, e.g. position 2 of 5 gives "3/5";
     * an out-of-range position or an empty list gives an empty label.
     */
    void updatePageNumber(int position) {
        if (adapter == null || pageNumberView == null)
            return;
        if (!showPageNumber)
            return;
        int count = adapter.getCount();
        String text = "";
        ++position;
        if (position > 0 && position <= count && count > 0) {
            text = position + "/" + count;
        }
        pageNumberView.setText(text);
    }

    /**
     * Saves the current page's image through browserContext under a file name hashed from
     * item.url; a page without a url saves nothing.
     */
    void download() {
        if (pager == null)
            return;
        int position = pager.getCurrentItem();
        ImageExtractor item = adapter.getItem(position);
        if (item == null)
            return;
        String url = item.url;
        if (StringUtils.isEmpty(url))
            return;
        String fileName = UrlUtil.hash(url);
        browserContext.saveImage(context, fileName, url);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pager == null)
            return;
        // Clearing items and the adapter's copy removes all pages, so showing again without
        // setItems displays nothing.
        items.clear();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        int count = pager.getChildCount();
        View view;
        Object obj;
        PageHolder holder;
        // Any page view still attached has its image cleared.
        for (int i = 0; i < count; ++i) {
            view = pager.getChildAt(i);
            obj = view.getTag();
            holder = obj instanceof PageHolder ? (PageHolder)obj : null;
            if (holder == null)
                continue;
            if (holder.item == null)
                continue;
            if (holder.item.url == null)
                continue;
            holder.imageView.clear();
        }
    }

    /**
     * url holds the file name from imageKey and is used for progress. item.url is used for
     * cache lookup and load results.
     */
    class PageHolder {

        /**
         * Wires one inflated page view: tapping the page or the image closes the dialog, a double
         * tap reports "zoom_in" to onAction, and retry reloads this holder.
         */
        public void bindView(View view, boolean fitToWidth) {
            view.setOnClickListener(FullImageDialog.this.closeListener);
            progressBar = view.findViewById(ResourceLookup.getInstance().getId("id", "progress"));
            progressText = view.findViewById(ResourceLookup.getInstance().getId("id", "progress_text"));
            retryView = view.findViewById(ResourceLookup.getInstance().getId("id", "retry"));
            imageView = view.findViewById(ResourceLookup.getInstance().getId("id", "full_image"));
            if (fitToWidth) {
                imageView.setFitToWidth(true);
            }
            ViewCompat.setLayerType(imageView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
            // The progress bar stays hidden until loadItem starts a load.
            progressBar.setVisibility(View.GONE);
            imageView.setOnTapListener(FullImageDialog.this.closeListener);
            imageView.setDoubleTapListener(new ImageViewTouch.DoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    FullImageDialog.this.onAction("zoom_in");
                }
            });
            retryView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FullImageDialog.this.bindHolder(PageHolder.this);
                }
            });
        }

        ProgressBar progressBar;
        TextView progressText;
        View retryView;
        ImageViewTouch imageView;
        ImageExtractor item;
        String url;
        boolean loaded = false;
    }

    class PageAdapter extends PagerAdapter {

        public PageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * A recycled view still carries its previous holder state, so item, url and loaded are
         * reset on every bind. position must be valid in the adapter's list.
         */
        View createView(int position, View convertView, ViewGroup parent) {
            PageHolder holder;
            // A view from recycledViews already has its holder, so only a new view is inflated and
            // bound.
            if (convertView == null) {
                holder = new PageHolder();
                convertView = inflater.inflate(ResourceLookup.getInstance().getId("layout", "full_image_page"), parent, false);
                holder.bindView(convertView, fitToWidth);
                convertView.setTag(holder);
            } else {
                holder = (PageHolder)convertView.getTag();
            }
            ImageExtractor item = items.get(position);
            holder.loaded = false;
            holder.item = item;
            holder.url = null;
            // Without an imageKey holder.url stays null, so progress messages never match this
            // page.
            if (item.imageKey != null) {
                holder.url = browserContext.getFileName(item.imageKey);
            }
            loadItem(holder);
            return convertView;
        }

        /**
         * Out-of-range positions, including -1, give null instead of throwing.
         */
        ImageExtractor getItem(int position)  {
            if (position >= 0 && position < items.size())
                return items.get(position);
            return null;
        }

        /**
         * Clears the holder so findHolder and progress messages no longer match a page that has
         * left the pager.
         */
        void recycleView(View view) {
            if (view == null)
                return;
            Object obj = view.getTag();
            PageHolder holder = obj instanceof PageHolder ? (PageHolder)obj : null;
            if (holder == null)
                return;
            holder.item = null;
            holder.url = null;
            holder.imageView.clear();
        }

        /**
         * Hides image and retry first; a page without an item url then shows nothing. A cached
         * bitmap is shown at once; with no loader the load is reported as failed through
         * onImageLoaded, which shows retry; otherwise the loader's result comes back later through
         * onImageLoaded.
         */
        void loadItem(PageHolder holder) {
            holder.imageView.setVisibility(View.GONE);
            holder.retryView.setVisibility(View.GONE);
            if (holder.item == null || holder.item.url == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText("");
            Bitmap bitmap;
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(holder.item.url);
            } else {
                bitmap = null;
            }
            if (bitmap != null) {
                showBitmap(holder, bitmap);
                return;
            }
            if (imageLoader == null) {
                onImageLoaded(holder.item.url, null);
            } else {
                imageLoader.load(holder.item.url, holder.item.urlListJson);
            }
        }

        /**
         * A null bitmap means the load failed, so the image is hidden and retry shown.
         */
        void showBitmap(PageHolder holder, Bitmap bitmap) {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            if (bitmap == null) {
                holder.imageView.setVisibility(View.GONE);
                holder.retryView.setVisibility(View.VISIBLE);
                return;
            }
            holder.retryView.setVisibility(View.GONE);
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setVisibility(View.VISIBLE);
        }

        /**
         * Pages already destroyed no longer match, so late results for them are dropped.
         */
        void updateBitmap(String url, Bitmap bitmap) {
            PageHolder holder = findHolder(url);
            if (holder == null)
                return;
            showBitmap(holder, bitmap);
        }

        void setItems(List<ImageExtractor> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getItemPosition(Object object) {
            // With an empty list every page reports POSITION_NONE, so notifyDataSetChanged removes
            // them all; otherwise the default keeps pages where they are.
            if (items.isEmpty()) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Reuses the most recently destroyed view, since destroyItem pushes views to the
            // front.
            if (recycledViews.size() > 0) {
                view = recycledViews.removeFirst();
            }
            view = createView(position, view, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null)
                return;
            View view = (View)object;
            container.removeView(view);
            // The view is queued for reuse and its holder cleared so its old item is no longer
            // matched.
            recycledViews.addFirst(view);
            recycleView(view);
        }

        final LinkedList<View> recycledViews = new LinkedList<View>();
        /**
         * The adapter's own copy of the list, replaced by setItems; getCount and getItem read only
         * this copy.
         */
        final List<ImageExtractor> items = new ArrayList<ImageExtractor>();
        LayoutInflater inflater;
    }
}
