// Stand-in for Dhaval2404's ImagePicker 1.x: start() asks the system for a picture with a standard
// intent (ACTION_GET_CONTENT for the gallery, ACTION_IMAGE_CAPTURE for the camera) for result;
// getFilePath(data) turns the answer into a local JPEG file, scaled to the maximum size and
// compressed to the asked size. There is no crop screen here: the image is kept whole.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {
    public static final int REQUEST_CODE = 2404;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Context context;
        private int maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        public Builder with(Activity activity) {
            return new Builder(activity);
        }

        /** Writes the picked image (a returned Uri, or the camera's "data" bitmap) to a cache file and answers its path. */
        public String getFilePath(Intent data) {
            try {
                Bitmap picked;
                Uri uri = data.getData();
                if (uri != null) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    picked = BitmapFactory.decodeStream(in);
                    in.close();
                } else {
                    // ACTION_IMAGE_CAPTURE started without EXTRA_OUTPUT returns only a small
                    // thumbnail in this extra, while the library saves the full camera image to a
                    // file.
                    picked = (Bitmap) data.getExtras().get("data");
                }
                if (picked == null) {
                    return null;
                }
                if (maxWidth > 0 && maxHeight > 0 && (picked.getWidth() > maxWidth || picked.getHeight() > maxHeight)) {
                    float scale = Math.min((float) maxWidth / picked.getWidth(), (float) maxHeight / picked.getHeight());
                    picked = Bitmap.createScaledBitmap(picked, Math.max(1, Math.round(picked.getWidth() * scale)),
                            Math.max(1, Math.round(picked.getHeight() * scale)), true);
                }
                ByteArrayOutputStream jpeg;
                int quality = 100;
                do {
                    jpeg = new ByteArrayOutputStream();
                    picked.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
                    quality -= 10;
                } while (maxSizeKb > 0 && jpeg.size() > maxSizeKb * 1024 && quality > 0);
                File file = new File(context.getCacheDir(), "image_picker_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                jpeg.writeTo(out);
                out.close();
                return file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        /**
         * False by default, so without cameraOnly() this opens the gallery; the library, with
         * neither call made, lets the user choose camera or gallery.
         */
        private boolean camera;
        private int maxSizeKb;
        private int maxWidth;
        private int maxHeight;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder galleryOnly() {
            camera = false;
            return this;
        }

        public Builder cameraOnly() {
            camera = true;
            return this;
        }

        /**
         * Does nothing here, while in the library crop() opens a crop screen before the result
         * comes back.
         */
        public Builder crop() {
            return this;
        }

        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        public void start() {
            Companion.context = activity.getApplicationContext();
            Companion.maxSizeKb = maxSizeKb;
            Companion.maxWidth = maxWidth;
            Companion.maxHeight = maxHeight;
            Intent intent;
            if (camera) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
