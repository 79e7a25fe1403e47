/*
 * Image view whose height is computed from its width: onMeasure keeps the width spec and forces
 * the height to the width divided by the stored ratio.
 */
package fr.velrolin.tanlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioImageView extends ImageView {

    /**
     * Divisor applied to the width: the default 1.5 turns a width of 300 px into a height of 200
     * px.
     */
    private float mHeightRatio = 1.5f;


    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }




    // Getters / Setters

    public double getHeightRatio() {
        return mHeightRatio;
    }

    public void setHeightRatio(float heightRatio) {
        mHeightRatio = heightRatio;
    }





    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The cast truncates, so 301 / 1.5 = 200.67 becomes 200; the EXACTLY spec overrides
        // whatever height the parent proposed.
        int originalHeight = (int)(originalWidth / mHeightRatio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
    }
}
