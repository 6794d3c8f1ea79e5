/*
 * A white, horizontal, vertically centred title bar. It inflates its own layout holding a back
 * image, a title and a clickable text view. Taps on the back image and the text are passed to
 * optional listeners and ignored while no listener is set. setTitle and setText take string
 * resource ids, and setTextEnable switches the text view's enabled state.
 */
package util.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.prirovik.videoeditor.R;

public class BackTitleTextTitleBar extends LinearLayout {

    private ImageView backButton;
    private TextView titleView;
    private TextView textView;

    private OnBackClickListener backClickListener;
    private OnTextClickListener textClickListener;

    public interface OnBackClickListener {

        void onClick(View view);

    }

    public interface OnTextClickListener {

        void onClick(View view);

    }

    public BackTitleTextTitleBar(Context context) {
        super(context);
        initView();
    }

    public BackTitleTextTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setBackgroundResource(android.R.color.white);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflating into this bar must come before the findViewById calls below, which look up
        // views from this layout.
        inflate(getContext(), R.layout.widget_back_title_text_title_bar, this);

        backButton = (ImageView) findViewById(R.id.back);
        // The listener field is read at tap time, so setBackClickListener works whether it is
        // called before or after construction.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backClickListener != null) {
                    backClickListener.onClick(v);
                }
            }
        });

        titleView = (TextView) findViewById(com.prirovik.http.R.id.title);

        textView = (TextView) findViewById(com.prirovik.http.R.id.text);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textClickListener != null) {
                    textClickListener.onClick(v);
                }
            }
        });

    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setTextEnable(boolean enable) {
        textView.setEnabled(enable);
    }

    public void setBackClickListener(OnBackClickListener listener) {
        this.backClickListener = listener;
    }

    public void setTextClickListener(OnTextClickListener listener) {
        this.textClickListener = listener;
    }

}
