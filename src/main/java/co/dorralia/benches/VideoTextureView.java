/*
 * Reports every measure pass of this TextureView to mapActivity, which must be set before the
 * first layout.
 */
package co.dorralia.benches;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {

    public MapActivity mapActivity;

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Passes on the raw specs, mode bits included, after super has set this view's measured
        // size.
        mapActivity.updateVideoSize(widthMeasureSpec, heightMeasureSpec);
    }
}
