/*
 * Decodes a local image file at a reduced sample size so the view holds a small bitmap near 60dp.
 */
package com.bosch.smartlife.control;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bosch.smartlife.tools.SystemTools;

/**
 * 缩略图：按 60dp 缩小解码本地图片
 */
public class ThumbnailImageView extends ImageView {

    public ThumbnailImageView(Context context) {
        super(context);
    }

    public void setImage(String path) {
        int size = SystemTools.dip2px(getContext(), 60);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next step still keeps both sides at least size. For
        // example, with size 165px a 4000x3000 image stops at 16, giving about 250x187.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
