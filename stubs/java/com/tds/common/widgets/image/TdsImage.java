// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.widgets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads and decodes an image off the main thread and answers its target on the main thread.
 */
public class TdsImage {
    private String url;

    public static TdsImage get(Context context) {
        return new TdsImage();
    }

    public TdsImage load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageTarget target) {
        Observable.fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws IOException {
                        try (InputStream in = new URL(url).openStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            if (bitmap == null) {
                                throw new IOException("not an image: " + url);
                            }
                            return bitmap;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        target.onSuccess(bitmap);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        target.onFailure(throwable);
                    }
                });
    }
}
