/*
 * Builds its parent numeric adapter from the fixed arguments 140, 199 and cm.
 */
package com.brilarix.adapter;

import android.content.Context;

public class HeightAdapter extends BaseNumericArrayGalleryAdapter {

    public HeightAdapter(Context context) {
        super(context, 140, 199, "cm");
    }
}
