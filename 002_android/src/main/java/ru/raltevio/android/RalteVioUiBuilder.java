package ru.raltevio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Класс для построение View, которые интегрируются 
 * в RalteVioView
 */
class RalteVioUiBuilder {

    @SuppressWarnings("unused")
    private static final String TAG = RalteVioUiBuilder.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOCAL_LOGV = false;

    /**
     * ARGB; the 0x99 alpha makes the pink partly transparent.
     */
    static final int PINK_CLOSE_BTN_COLOR = 0x99FF3366;

    /**
     * One shared instance serves every caller, so changing it changes every view laid out with it.
     */
    static final RelativeLayout.LayoutParams CLOSE_BTN_LAYOUT_PARAMS =
            buildCloseButtonLayoutParams();

    static final RelativeLayout.LayoutParams TIMEOUT_LINE_LAYOUT_PARAMS =
            buildTimeoutLineLayoutParams();

    private static RelativeLayout.LayoutParams buildCloseButtonLayoutParams() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins are in raw pixels, not dp.
        rlp.setMargins(8, 12, 8, 12);
        return rlp;
    }

    private static RelativeLayout.LayoutParams buildTimeoutLineLayoutParams() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return rlp;
    }

    static TextView buildTimeoutLine(Context context) {
        TextView timeoutLine = new TextView(context);
        // Text size is in dp, unlike the pixel margins and paddings in this class.
        timeoutLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        timeoutLine.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        timeoutLine.setLines(1);
        timeoutLine.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        return timeoutLine;
    }

    static Button buildCloseBtn(Context context, int btnResId) {
        Button button = new Button(context);
        setCloseButtonResource(button, btnResId);
        return button;
    }

    static void setCloseButtonResource(Button btn, int closeBtnResId) {
        // A resource id of zero or less means no image: the default background is removed and an
        // "x" is drawn on the pink colour instead.
        if (closeBtnResId <= 0) {
            btn.setBackgroundResource(0);
            btn.setText("x");
            btn.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            btn.setPadding(14, 4, 14, 8);
            btn.setBackgroundColor(PINK_CLOSE_BTN_COLOR);
        } else {
            btn.setBackgroundResource(closeBtnResId);
            // Text and padding are cleared so the drawable alone gives the button its look.
            btn.setText(null);
            btn.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Fully transparent, so it takes clicks over whatever lies beneath without being seen.
     */
    public static Button buildRealCloseBtn(Context context) {
        Button button = new Button(context);
        // fully transparent white
        button.setBackgroundColor(0x00FFFFFF);
        return button;
    }

    static RalteVioWebView buildWebView(RalteVioView parent, Context context, RalteVioImageListener imageListener,
                                          int width, int height, int scale) {
        RalteVioWebView wv = new RalteVioWebView(context, parent, imageListener);
        wv.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // setInitialScale takes a percentage.
        wv.setInitialScale(scale);
        return wv;
    }

    /**
     * Осуществляет подбор масштаба для заданных размеров 
     * @param widthMeasureSpec ширина блока 
     * @param heightMeasureSpec высота блока
     * @param childWidth ширина компонента 
     * @param childHeight высота компонента
     * @param def исходное значение масштаба
     * @return подобранный масштаб
     */
    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec,
                              int childWidth, int childHeight, int def) {

        // No height is reserved for a timeout line.
        return resolveScale(widthMeasureSpec, heightMeasureSpec, childWidth,
                childHeight, 0, def);

    }

    /**
     * Осуществляет подбор масштаба
     * @param widthMeasureSpec ширина блока 
     * @param heightMeasureSpec высота блока
     * @param childWidth ширина компонента 
     * @param childHeight высота компонента
     * @param timeOutLineHeight высота таймаута
     * @param def исходное значение масштаба
     * @return подобранный масштаб
     */
    static float resolveScale(int widthMeasureSpec, int heightMeasureSpec,
                              int childWidth,  int childHeight, int timeOutLineHeight, int def) {

        // def is a percentage. Example: a 320 by 50 child at def 100, with width AT_MOST 240 and
        // height EXACTLY 400, gives kw 0.75 and kh 8, so 0.75 is returned. The result never
        // exceeds def / 100.
        int wsize = childWidth * def / 100;
        int hsize = childHeight * def / 100;

        wsize = View.resolveSize(wsize, widthMeasureSpec);
        // The timeout line's height is taken out of the height available to the child.
        hsize = View.resolveSize(hsize, heightMeasureSpec) - timeOutLineHeight;

        float kw = wsize / (float) childWidth;
        float kh =  hsize / (float) childHeight;
        float kr = Math.min(kw, kh);
        float kd = def / 100f;

        if (kd > kr) {
            return kr;
        } else {
            return kd;
        }

    }

    /**
     * Утсанавливает layout для заданния view таким образом, что бы
     * один из углов был привязан к позиции с координатами (x, y). В зависимости
     * от близости координат к 0 с той или иной стороны устанавливается даный угол.
     * Значения координат должны быть от 0 до max(x), max(y), соответствующих ширине и высоте
     * экрана.
     * @param v компонент
     * @param x координата x
     * @param y координата y
     */
    static void layoutCornered(View v, int x, int y) {
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Arguments must be non-negative");
        }
        int wsize = v.getMeasuredWidth();
        int hsize = v.getMeasuredHeight();

        int left;
        int top;

        // A zero coordinate pins the left or top edge there; any other value pins the right or
        // bottom edge, so a 100 wide view at x 480 gets left 380.
        if (x == 0) {
            left = 0;
        } else {
            left = x - wsize;
        }

        if (y == 0) {
            top = 0;
        } else {
            top = y - hsize;
        }

        v.layout(left, top, left + wsize, top + hsize);

    }


    static void layoutCentered(View v, int x, int y) {
        layoutCentered(v, x, y, 0, 0);
    }

    static void layoutCentered(View v, int x, int y, int xShift, int yShift) {
        int wsize = v.getMeasuredWidth();
        int hsize = v.getMeasuredHeight();

        // Halving truncates, so a 101 wide view at x 200 gets left 150 before the shift.
        int left = x - wsize / 2 + xShift;
        int top = y - hsize / 2 + yShift;
        v.layout(left, top, left + wsize, top + hsize);
    }


    static void layoutAt(View v, int x, int y) {
        // The view must already be measured; its top-left corner is placed at (x, y).
        int wsize = v.getMeasuredWidth();
        int hsize = v.getMeasuredHeight();
        v.layout(x, y, x + wsize, y + hsize);
    }

}
