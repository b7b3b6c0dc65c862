/*
 * A horizontal title bar built entirely in code: a 返回 button on the left and a title filling the
 * rest, centred vertically on a blue background. Callers attach click handling through
 * getLeftButton and change the text with setTitle.
 */
package cloud.fenrelia.android.widget.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 页面顶部标题栏：左侧返回按钮和标题
 */
public class TopBar extends LinearLayout {

    private Button leftButton;
    private TextView title;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));

        leftButton = new Button(context);
        leftButton.setText("返回");
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all the space left after the button, so its text
        // centres in that space rather than across the whole bar.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * No click listener is set here; whoever holds the bar must add one to make the button act.
     */
    public Button getLeftButton() {
        return leftButton;
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
