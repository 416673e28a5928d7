// Stand-in for the Fresco image viewer library (not served): a full-screen dialog that pages
// through the images (each shown by Fresco from the URL the formatter gives), opens at the start
// position, tells the change listener which image is in front, and lays the overlay view on top.
// Only what the app calls.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer<T> {

    public interface Formatter<T> {
        String format(T t);
    }

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Dialog dialog;

    private ImageViewer(final Builder<T> builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        if (!builder.hideStatusBar) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ViewPager pager = new ViewPager(builder.context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                T image = builder.images.get(position);
                // Each page here is a plain SimpleDraweeView, so pages neither zoom nor close on a
                // swipe. The library's viewer supports pinch-to-zoom and swipe-to-dismiss.
                SimpleDraweeView view = new SimpleDraweeView(container.getContext());
                view.setImageURI(Uri.parse(builder.formatter == null ? String.valueOf(image) : builder.formatter.format(image)));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.startPosition);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
            }
        });
        FrameLayout root = new FrameLayout(builder.context);
        root.addView(pager);
        if (builder.overlayView != null) root.addView(builder.overlayView);
        dialog.setContentView(root);
        if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(builder.startPosition);
    }

    public void onDismiss() {
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;
        private int startPosition;
        private boolean hideStatusBar = true;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            this.hideStatusBar = hide;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public ImageViewer<T> show() {
            ImageViewer<T> viewer = new ImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
