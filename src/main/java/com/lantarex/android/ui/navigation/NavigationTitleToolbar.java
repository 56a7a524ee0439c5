/*
 * Replaces the toolbar's built-in title with a clickable row that holds a styled TextView and a
 * double-arrow icon; every constructor adds this row through initViews. Both setTitle overloads
 * write to that TextView and never call the superclass, so the Toolbar's own title stays unused.
 * setOnNavigationClickListener puts the click handler on the whole row.
 */
package com.lantarex.android.ui.navigation;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantarex.android.ui.AppResources;
import com.lantarex.android.util.Dimens;

public class NavigationTitleToolbar extends Toolbar
{
    private LinearLayout container;
    /**
     * Has no field initializer because one would run after the Toolbar constructor and discard a
     * TextView that setTitle created during it.
     */
    private TextView titleView;

    public NavigationTitleToolbar(Context context)
    {
        super(context);

        initViews();
    }

    public NavigationTitleToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews();
    }

    public NavigationTitleToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews()
    {
        container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Keeps a TextView that setTitle already created during the superclass constructor, so a
        // title set in the layout is not lost.
        if (titleView == null)
        {
            titleView = new TextView(getContext());
        }
        titleView.setTextAppearance(getContext(), AppResources.Style.TextAppearance_Lantarex_Widget_Toolbar_Title);
        // Copies the toolbar's left, top and bottom padding, and leaves only 2 dp before the
        // arrow.
        titleView.setPadding(getPaddingLeft(), getPaddingTop(), Dimens.DIP_2, getPaddingBottom());
        container.addView(titleView);

        ImageView arrowView = new ImageView(getContext());
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arrowView.setLayoutParams(new LinearLayout.LayoutParams(Dimens.DIP_24, ViewGroup.LayoutParams.MATCH_PARENT));
        arrowView.setPadding(0, Dimens.DIP_2, 0, Dimens.DIP_2);
        arrowView.setImageResource(AppResources.Drawable.ic_double_arrow_right_white_24dp);
        container.addView(arrowView);

        TypedValue typedValue = new TypedValue();
        // resolveAttribute fills resourceId with the drawable the theme maps to this attribute,
        // which gives the row borderless touch feedback.
        getContext().getTheme().resolveAttribute(AppResources.Attr.selectableItemBackgroundBorderless, typedValue, true);
        container.setBackgroundResource(typedValue.resourceId);

        container.setPadding(Dimens.DIP_8, Dimens.DIP_8, Dimens.DIP_8, Dimens.DIP_8);

        addView(container);
    }

    @Override
    public void setTitle(int resId)
    {
        // Resolves the string here so that both overloads go through the CharSequence path.
        setTitle(getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title)
    {
        if (titleView == null)
        {
            // Called by the Toolbar constructor for a title set in the layout, before initViews.
            titleView = new TextView(getContext());
        }
        titleView.setText(title);
    }

    public void setOnNavigationClickListener(View.OnClickListener listener)
    {
        // container exists once any constructor has returned, so this can be called right after
        // construction.
        container.setOnClickListener(listener);
    }
}
