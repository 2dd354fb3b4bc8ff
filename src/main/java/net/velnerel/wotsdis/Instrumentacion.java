/*
 * Plain View base class for the bitmap and text label widgets.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.view.View;

class Instrumentacion extends View {

    Instrumentacion(Context context)
    {
        super(context);
    }
}
