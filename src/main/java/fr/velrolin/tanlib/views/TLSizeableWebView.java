package fr.velrolin.tanlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TLSizeableWebView extends WebView {

    /**
     * Default height, 150.
     */
    private int mHeightInDIP = 150;


    public TLSizeableWebView(Context context) {
        super(context);
    }

    public TLSizeableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TLSizeableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    // Getters / Setters

    public int getHeightInDIP() {
        return mHeightInDIP;
    }
    public void setHeightInDIP(int heightInDIP) {
        mHeightInDIP = heightInDIP;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The value goes into the spec unchanged, so it is applied as pixels: its caller passes
        // TLConfig.getHomeItemHeightInDPI(), which is already scaled by the screen density. The
        // height is always exact, whatever the parent asks for.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeightInDIP, MeasureSpec.EXACTLY));
    }
}
