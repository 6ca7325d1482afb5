/*
 * Builds tab indicator views as square TextViews, 70dp on each side, in the IconWord style. Each
 * view gets a state-list drawable background and a label, both taken from the args map. The pixel
 * size is computed once in the constructor from the context's density. createView returns null for
 * a null map, getCount returns the pixel width, and getHeight returns the pixel height.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.library.util.ImageUtils;
import com.pelrivo.android.library.widget.ViewProvider;

import java.util.Map;

public class IndicatorViewFactory implements ViewProvider {
    private Context context;
    private int width = 0;
    private int height = 0;

    public IndicatorViewFactory(Context c){
        context = c;
        width = ImageUtils.dpToPx(c,70);
        height = ImageUtils.dpToPx(c,70);

    }

    @Override
    public View createView(Map<String, Object> args) {
        if(args==null){
            return null;
        }

        // the tab's icon with its title as the word on it
        TextView v = new TextView(context, null, 0, R.style.IconWord);
        // A missing key yields null for the background or text. The same string serves as the
        // visible word and the accessibility description.
        v.setBackground((StateListDrawable) args.get("INDICATOR_OPTION_DRAWABLE"));
        v.setText((String) args.get("INDICATOR_OPTION_CONTENT_DESCRIPTION"));
        v.setContentDescription((String)args.get("INDICATOR_OPTION_CONTENT_DESCRIPTION"));
        v.setLayoutParams(new LinearLayout.LayoutParams(width,
                height));
        return v;
    }

    @Override
    public int getCount() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
