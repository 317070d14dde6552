/*
 * Builds a settings row by inflating a shared layout into itself and filling the label, icon and
 * value from XML attributes. The icon and value are hidden when their attributes are missing.
 * setValueText can later show the value text.
 */
package com.solvavan.nowatermark.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavan.nowatermark.R;

public class SettingsItemView extends RelativeLayout {
    private TextView valueView;

    /**
     * Views created from XML use this constructor. Passing a defStyleAttr of 0 means no default
     * style is applied.
     */
    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RelativeLayout.inflate(context, R.layout.settings_item, this);
        TextView textView = findViewById(R.id.text);
        valueView = findViewById(R.id.value);
        ImageView imageView = findViewById(R.id.item_icon);

        // Attributes are read by index in the order the styleable declares them: 0 is the label, 1
        // the icon and 2 the value text.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);
        String str = array.getString(0);
        if (!TextUtils.isEmpty(str)) {
            textView.setText(str);
        }
        Drawable drawable = array.getDrawable(1);
        if (drawable == null) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setImageDrawable(drawable);
        }
        str = array.getString(2);
        if (TextUtils.isEmpty(str)) {
            valueView.setVisibility(GONE);
        } else {
            valueView.setVisibility(VISIBLE);
            valueView.setText(str);
        }
        // Recycling returns the TypedArray to the system pool, so it must not be read after this
        // line.
        array.recycle();
    }

    /**
     * Makes the value visible if it was hidden at inflation because no value was given in XML.
     */
    public void setValueText(String value) {
        if (valueView.getVisibility() != View.VISIBLE) {
            valueView.setVisibility(View.VISIBLE);
        }
        valueView.setText(value);
    }
}
