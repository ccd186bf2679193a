package com.evromex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.PixelCopy;
import android.view.View;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;

import java.io.OutputStream;

/**
 * URLs, screenshots and the photo picker, for the calls native code makes through NativeInterface.
 */
public class ApplicationUtil {

    /**
     * True when an installed activity can view the URL.
     */
    public static boolean canOpenURL(String url) {
        Main main = Main.getInstance();
        if (main == null || url == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(main.getPackageManager()) != null;
    }

    public static void openURL(String url) {
        Main main = Main.getInstance();
        if (main == null || url == null)
            return;
        try {
            main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Main.debuggerException(e);
        }
    }

    /**
     * Copies the game's window into a bitmap on the UI thread, saves it to the device's photo
     * collection and tells native code once it is saved.
     */
    public static void saveScreenShotToPhotos() {
        final Main main = Main.getInstance();
        if (main == null)
            return;
        main.runOnUiThread(() -> {
            View view = main.getWindow().getDecorView();
            if (view.getWidth() <= 0 || view.getHeight() <= 0)
                return;
            final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The game draws into the window's surface, which a copy of the view tree misses
                PixelCopy.request(main.getWindow(), bitmap, result -> {
                    if (result == PixelCopy.SUCCESS)
                        saveToPhotos(main, bitmap);
                }, new Handler(Looper.getMainLooper()));
            } else {
                view.draw(new Canvas(bitmap));
                saveToPhotos(main, bitmap);
            }
        });
    }

    private static void saveToPhotos(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                return;
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    return;
            }
            NativeInterface.onScreenShotTaken();
        } catch (Exception e) {
            Main.debuggerException(e);
        }
    }

    /**
     * Starts an image picker; its result comes back to Main.onActivityResult.
     */
    public static void selectPhotoForMessage() {
        Main main = Main.getInstance();
        if (main == null)
            return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            main.startActivityForResult(Intent.createChooser(intent, null), Main.CHINA_BUILD_REQUEST_CHOOSE_PHOTO);
        } catch (Exception e) {
            Main.debuggerException(e);
        }
    }
}
