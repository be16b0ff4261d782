/*
 * Declares a custom View whose three constructors hand straight to View for creation from code or
 * from layout attributes. show does nothing, and each draw pass runs the default drawing, sets the
 * view visible and writes a debug log entry.
 */
package outbid.com.outbidsdk.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A view that represents a banner.
 */
public class OutbidBanner extends View {

    public OutbidBanner(Context context) {
        super(context);
    }

    public OutbidBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutbidBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(Context context){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setVisibility(VISIBLE);
        Log.d("TEST","TEST");
    }
}
