// Stand-in for the maker's common library, which cannot be had here (see README).
package com.tds.common.widgets.image;

import android.graphics.Bitmap;

public interface ImageTarget {
    void onSuccess(Bitmap result);

    void onFailure(Throwable e);
}
