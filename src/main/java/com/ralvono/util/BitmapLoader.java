/*
 * Decodes image files into bitmaps shrunk by a power-of-two sample size and corrects them for EXIF
 * orientation. Each decode reads the file twice. The first pass reads bounds only and allocates no
 * pixels. The second pass decodes with the chosen inSampleSize on a fresh stream, because the
 * first stream is consumed. File errors return null.
 */
package com.ralvono.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapLoader {

    public static Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Halving stops when either side would fall under 100. A 1000x800 image steps through
            // 500x400 and 250x200 to 125x100, giving scale 8.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < 100 || height_tmp / 2 < 100)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap decodeSampled(String path) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            File f = new File(path);
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // The target is half the display width in pixels, with the width raised to at least
            // 240, so the limit is never below 120.
            int screenSize = ((WindowManager) AppState.appContext.getSystemService(AppState.appContext.WINDOW_SERVICE))
                    .getDefaultDisplay().getWidth();
            if (screenSize < 240)
                screenSize = 240;

            int maxImageSize = screenSize / 2;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Example: a 720-pixel-wide screen gives a limit of 360. A 3000x2000 image halves
                // to 1500x1000 and then 750x500, and stops there because 250 is within the limit,
                // so scale is 4.
                if (width_tmp / 2 <= maxImageSize || height_tmp / 2 <= maxImageSize)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream3 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream3, null, o2);
            stream3.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap loadOriented(String fileName) {

        Bitmap bitmap = decodeSampled(fileName);

        try {
            ExifInterface ei = new ExifInterface(fileName);
            // A missing or normal orientation returns the sampled bitmap untouched. Flips combine
            // a rotation with a horizontal mirror.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;

                default:
                    return bitmap;
            }

            // The rotated copy replaces the original, which is recycled. A null decode lands in
            // the catch and returns null. An EXIF read failure returns the unrotated bitmap.
            Bitmap temp = bitmap;
            bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
            temp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

}
