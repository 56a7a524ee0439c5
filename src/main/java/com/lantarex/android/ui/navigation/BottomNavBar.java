/*
 * Builds a bottom tab bar as a row of inflated tab views, and rebuilds every child whenever a tab
 * is added or the bar's size changes. tabs holds the tabs in order and the child views are
 * recreated from it, so after each rebuild a child's index matches its tab's position. A click or
 * selectTab sets selectedIndex, recolors every tab through updateTabStates and emits the tab id.
 * selectedIndex is also kept across instance state save and restore.
 */
package com.lantarex.android.ui.navigation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantarex.android.ui.AppResources;
import com.lantarex.android.util.Logger;
import com.lantarex.android.observer.SingleSignal;

import java.util.ArrayList;

/**
 * Horizontal bar of at most five tabs. Each tab gets an equal share of the width, clamped to the
 * min and max tab widths. Selection is reported through tabSelectedSignal as the tab's id, not
 * its position.
 */
public class BottomNavBar extends LinearLayout
{
    /**
     * Listeners get the tab id on every click or matching selectTab call, even when that tab is
     * already selected.
     */
    public SingleSignal<Integer> tabSelectedSignal = new SingleSignal<>();

    private ArrayList<Tab> tabs = new ArrayList<>(5);
    /**
     * Holds a position in tabs, not a tab id, and starts at 0, so the first tab is shown active.
     */
    private int selectedIndex;
    /**
     * Holds a color resource id, which setActive resolves with getColor only when it makes a tab
     * active.
     */
    private int selectedColor;

    private int tabHeight;
    private int minTabWidth;
    private int maxTabWidth;

    public BottomNavBar(Context context, int selectedColor)
    {
        this(context, null, selectedColor);
    }

    public BottomNavBar(Context context, AttributeSet attrs)
    {
        // When built from XML, the selected color defaults to the accent color resource.
        this(context, attrs, AppResources.Color.accent);
    }

    public BottomNavBar(Context context, AttributeSet attrs, int selectedColor)
    {
        super(context, attrs);

        this.selectedColor = selectedColor;
        this.tabHeight = getResources().getDimensionPixelSize(AppResources.Dimen.bottom_navbar_height);
        this.minTabWidth = getResources().getDimensionPixelSize(AppResources.Dimen.min_navitem_width);
        this.maxTabWidth = getResources().getDimensionPixelSize(AppResources.Dimen.max_navitem_width);

        setOrientation(HORIZONTAL);
        setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        rebuildTabs();
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle restoreState = new Bundle();
        // The keys "super" and "active" must match the ones read in onRestoreInstanceState.
        restoreState.putParcelable("super", super.onSaveInstanceState());
        restoreState.putInt("active", selectedIndex);
        return restoreState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle restoreState = (Bundle) state;
            // The restored index only shows once rebuildTabs or updateTabStates runs again.
            selectedIndex = restoreState.getInt("active");
            state = restoreState.getParcelable("super");
        }

        super.onRestoreInstanceState(state);
    }

    public void selectTab(int tabId)
    {
        // Matches by tab id, which for tabs added through addTab is the title string resource id.
        // An id that no tab has changes nothing and emits nothing. With duplicate ids, each match
        // is selected and emitted in turn, so the last one stays selected.
        for (int i = 0; i < tabs.size(); i++)
        {
            if (tabId == tabs.get(i).tabId)
            {
                this.selectedIndex = i;
                updateTabStates();
                tabSelectedSignal.emitSingle(tabId);
            }
        }
    }

    public void setSelectedColor(int selectedColor)
    {
        // Only stores the resource id, so tabs already on screen keep their color until their next
        // setActive call.
        this.selectedColor = selectedColor;
    }

    public void addTab(int icon, int title)
    {
        // title serves both as the label string resource and as the tab id sent through
        // tabSelectedSignal. A sixth tab is logged and dropped.
        if (tabs.size() == 5)
        {
            Logger.logWarning(this, "Max tab count exceeded, discarding.");
            return;
        }

        Tab newTab = new Tab(icon, title);
        tabs.add(newTab);

        rebuildTabs();
    }

    private void updateTabStates()
    {
        for (int i = 0; i < tabs.size(); i++)
        {
            Tab tab = tabs.get(i);
            // getTabView is non-null only after rebuildTabs, and addTab always rebuilds, so every
            // tab in the list has a view here.
            tab.getTabView().setActive(i == selectedIndex);
        }
    }

    private void rebuildTabs()
    {
        // Every view is recreated, and each Tab's earlier TabView is replaced by the new one.
        removeAllViews();

        if (tabs.isEmpty())
        {
            return;
        }

        // Share the width evenly, clamped to the allowed tab width range
        int tabWidth = getWidth() / tabs.size();
        // Before the first layout getWidth() is 0, so the width falls back to minTabWidth, and
        // onSizeChanged later rebuilds with the real width. For example, 1000 px over 4 tabs gives
        // 250 px, unless that lies outside the range.
        if (tabWidth < minTabWidth)
        {
            tabWidth = minTabWidth;
        }
        else if (tabWidth > maxTabWidth)
        {
            tabWidth = maxTabWidth;
        }

        // Views are added in list order, which the click handler relies on to map a child index
        // back to its tab.
        for (int i = 0; i < tabs.size(); i++)
        {
            Tab tab = tabs.get(i);
            TabView tabView = tab.createTabView(tabWidth);
            tabView.setActive(i == selectedIndex);
            addView(tabView.getRoot());
        }

        // Posted so the layout request runs after the current pass, since this can run from
        // onSizeChanged while layout is in progress.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                requestLayout();
            }
        });
    }

    private class Tab
    {
        public int iconResId;
        public int tabId;

        private TabView tabView;

        public Tab(int icon, int tabId)
        {
            this.iconResId = icon;
            this.tabId = tabId;
        }

        public TabView getTabView()
        {
            return tabView;
        }

        public TabView createTabView(int width)
        {
            tabView = new TabView(width, iconResId, tabId);
            return tabView;
        }
    }

    private class TabView
    {
        private LinearLayout root;
        private ImageView icon;
        private TextView label;

        public TabView(int width, int icon, int label)
        {
            root = (LinearLayout) inflate(getContext(), AppResources.Layout.bottom_nav_tab, null);
            this.icon = (ImageView) root.findViewById(AppResources.Id.bottom_nav_tab_icon);
            this.label = (TextView) root.findViewById(AppResources.Id.bottom_nav_tab_label);

            root.setLayoutParams(new LinearLayout.LayoutParams(width, tabHeight));
            root.setOrientation(VERTICAL);
            root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // indexOfChild gives the tab position because rebuildTabs adds the tab roots
                    // in tabs order as the bar's only children.
                    selectedIndex = indexOfChild(v);
                    updateTabStates();
                    tabSelectedSignal.emitSingle(tabs.get(selectedIndex).tabId);
                }
            });

            this.icon.setImageDrawable(getResources().getDrawable(icon));

            this.label.setText(getResources().getString(label));
            // Sets the inactive size first; setActive, called right after creation in rebuildTabs,
            // sets the final size.
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(AppResources.Dimen.inactive_navitem_textsize));
        }

        public LinearLayout getRoot()
        {
            return root;
        }

        public void setActive(boolean isActive)
        {
            int color, textSizeResId, paddingResId;

            if (isActive)
            {
                color = getResources().getColor(selectedColor);
                textSizeResId = AppResources.Dimen.active_navitem_textsize;
                paddingResId = AppResources.Dimen.active_navitem_padding;
            }
            else
            {
                TypedValue typedValue = new TypedValue();
                // Inactive tabs use the theme's colorForeground, and with resolveRefs true, data
                // holds the color value itself.
                getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
                color = typedValue.data;
                textSizeResId = AppResources.Dimen.inactive_navitem_textsize;
                paddingResId = AppResources.Dimen.inactive_navitem_padding;
            }

            // SRC_IN tints the icon's opaque pixels with the color and keeps its shape.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSizeResId));
            label.setTextColor(color);

            // Only the top padding changes between states, which moves the icon and label up or
            // down.
            root.setPadding(root.getPaddingLeft(), getResources().getDimensionPixelSize(paddingResId), root.getPaddingRight(), root.getPaddingBottom());
        }
    }
}
