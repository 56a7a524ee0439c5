/*
 * Assembles an AppCompat alert dialog from its own layouts instead of the platform's title and
 * message areas. Setters only record the title, message, custom view or item list and the cancel
 * flag. Button setters go straight to the wrapped AppCompat builder and set a flag. create()
 * builds a vertical root and places the title either fixed above the content or inside the
 * scrolling content. It then hides unused parts, toggles spacing views, sets up scroll indicators
 * and hands the root to the wrapped builder as its view. Item clicks are wired only after the
 * dialog exists, because the listener receives that dialog.
 */
package com.lantarex.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.ButtonBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarex.android.ui.AppResources;
import com.lantarex.android.ui.widget.ExpandedListView;

/**
 * simple helper class to build an alert dialogs.
 */
public class AlertDialogBuilder {
    protected Context context;
    private android.support.v7.app.AlertDialog.Builder alertBuilder;
    private View customView;
    private ListView listView;
    private DialogInterface.OnClickListener listClickListener;
    private CharSequence title;
    private CharSequence message;
    private Drawable icon;
    private ButtonBarLayout buttonBar;
    private boolean cancelable;
    private LayoutInflater inflater;
    /**
     * True once any button setter has run. create() uses it to decide the bottom spacing and to
     * request the bottom scroll indicator.
     */
    private boolean buttonsSet = false;

    public AlertDialogBuilder(final Context context) {
        alertBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        initialize(context);
    }

    private void initialize(final Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates with no parent, so the layout_ attributes on the layout's root are not applied. The
     * result is meant to be passed to setCustomView, as ProgressDialogFragment does.
     */
    public View inflate(final int resource) {
        return inflater.inflate(resource, null);
    }

    public AlertDialogBuilder setTitle(final CharSequence title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setTitleId(final int titleId) {
        this.title = context.getString(titleId);
        return this;
    }

    public AlertDialogBuilder setMessage(final CharSequence message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setMessageId(final int messageId) {
        this.message = context.getString(messageId);
        return this;
    }

    /**
     * Clears listView, so a list set earlier by setItems no longer gets its click listener wired
     * in create(). The new view replaces the list as the content.
     */
    public AlertDialogBuilder setCustomView(final View customView) {
        this.customView = customView;
        listView = null;
        return this;
    }

    /**
     * The label and listener go directly to the wrapped builder. buttonsSet only changes the
     * custom root's spacing and scroll indicators.
     */
    public AlertDialogBuilder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
        alertBuilder.setPositiveButton(textId, listener);
        buttonsSet = true;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
        alertBuilder.setNegativeButton(textId, listener);
        buttonsSet = true;
        return this;
    }

    public AlertDialogBuilder setNeutralButton(final int textId, final DialogInterface.OnClickListener listener) {
        alertBuilder.setNeutralButton(textId, listener);
        buttonsSet = true;
        return this;
    }

    /**
     * Wraps the items in an ExpandedListView that uses the platform one-line item layout, and
     * stores it as both the custom view and listView. The listener is held until create() because
     * it needs the dialog instance. A later setCustomView call discards the list.
     */
    public AlertDialogBuilder setItems(final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final ExpandedListView list = new ExpandedListView(context);
        list.setExpanded(true);
        list.setLayoutParams(params);

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
        listView = list;
        listClickListener = listener;
        list.setAdapter(adapter);
        customView = list;
        return this;
    }

    /**
     * Affects only touches outside the dialog. create() passes the flag to
     * setCanceledOnTouchOutside and never to the wrapped builder's setCancelable.
     */
    public AlertDialogBuilder setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public android.support.v7.app.AlertDialog create() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title layout is inflated against the root for its layout params but not attached,
        // because its final parent depends on the branch below. The content layout is attached at
        // once, so findViewById on the root reaches its scroller, message and custom-view slots.
        LinearLayout titleView = (LinearLayout) inflater.inflate(AppResources.Layout.dialog_alert_title, view, false);
        inflater.inflate(AppResources.Layout.dialog_alert_content, view, true);

        NestedScrollView scroller = (NestedScrollView) view.findViewById(AppResources.Id.alert_content_scroller);
        LinearLayout scrollLayout = (LinearLayout) view.findViewById(AppResources.Id.alert_content_scroll_layout);

        if (title != null) {
            ((TextView) titleView.findViewById(AppResources.Id.alert_title_text)).setText(title);
        } else {
            titleView.findViewById(AppResources.Id.alert_title_text).setVisibility(View.GONE);
        }

        if (icon != null) {
            ((ImageView) titleView.findViewById(AppResources.Id.alert_title_icon)).setImageDrawable(icon);
        } else {
            titleView.findViewById(AppResources.Id.alert_title_icon).setVisibility(View.GONE);
        }

        // There are three placements. With no title and no icon, the title view is never attached
        // and the message's top spacing is shown instead. With a list, the title sits in the root
        // above the scroller so it stays fixed, and the top indicator is requested. Otherwise the
        // title becomes the first child of the scroll layout and scrolls with the content.
        boolean titleInLayout = false;
        if (title == null && icon == null) {
            view.findViewById(AppResources.Id.alert_content_message_top_padding).setVisibility(View.VISIBLE);
        } else if (customView instanceof ListView) {
            view.addView(titleView, 0);
            titleInLayout = true;
        } else {
            scrollLayout.addView(titleView, 0);
        }

        if (message != null) {
            ((TextView) view.findViewById(AppResources.Id.alert_content_message)).setText(message);
        } else {
            view.findViewById(AppResources.Id.alert_content_message).setVisibility(View.GONE);
        }

        if (customView != null) {
            FrameLayout content = (FrameLayout) view.findViewById(AppResources.Id.alert_content_custom_view);
            content.addView(customView);
        } else {
            view.findViewById(AppResources.Id.alert_content_custom_view).setVisibility(View.GONE);
        }

        if (buttonBar != null) {
            buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.addView(buttonBar);
        }

        // Spacing between the message and the custom view, shown only when both are present.
        if (message != null && customView != null) {
            view.findViewById(AppResources.Id.alert_content_custom_view_padding_top).setVisibility(View.VISIBLE);
        }

        // Bottom spacing is added when no buttons were set, but only for message-only content or a
        // non-list custom view. Example: setItems with no buttons gets none, while setMessage
        // alone with no buttons gets it.
        if (!buttonsSet && ((message != null && customView == null) || (customView != null && !(customView instanceof ListView)))) {
            view.findViewById(AppResources.Id.alert_content_custom_view_padding_bottom).setVisibility(View.VISIBLE);
        }

        // The top indicator is requested when the title is fixed and the bottom one when buttons
        // exist. The mask covers both, so an indicator not requested is turned off. Example: a
        // title plus setItems and no buttons yields TOP only.
        setupScrollIndicators(view, scroller, (titleInLayout ? ViewCompat.SCROLL_INDICATOR_TOP : 0) | (buttonsSet ? ViewCompat.SCROLL_INDICATOR_BOTTOM : 0), ViewCompat.SCROLL_INDICATOR_TOP | ViewCompat.SCROLL_INDICATOR_BOTTOM);
        alertBuilder.setView(view);
        final android.support.v7.app.AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(cancelable);

        // The listener closes over the created dialog and passes it with the clicked position.
        // Nothing here dismisses the dialog.
        if (listView != null && listClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listClickListener.onClick(dialog, position);
                }
            });
        }

        return dialog;
    }

    public android.support.v7.app.AlertDialog show() {
        final android.support.v7.app.AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space, so the content does not shift when
     * it appears. canScrollVertically with -1 checks for room above and with 1 for room below.
     */
    private void updateScrollIndicators(final View scrollView, final View upIndicator, final View downIndicator) {
        if (upIndicator != null) {
            upIndicator.setVisibility(ViewCompat.canScrollVertically(scrollView, -1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (downIndicator != null) {
            downIndicator.setVisibility(ViewCompat.canScrollVertically(scrollView, 1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * On Android M and later the platform draws the indicators on the scroller, so the layout's
     * own indicator views are removed. Before M, indicator views not requested in indicators are
     * removed, and the rest follow the scroller's position. mask is used only by the platform
     * call.
     */
    private void setupScrollIndicators(ViewGroup content, final NestedScrollView scrollView, final int indicators, final int mask) {
        View upIndicator = content.findViewById(AppResources.Id.alert_scroll_indicator_up);
        View downIndicator = content.findViewById(AppResources.Id.alert_scroll_indicator_down);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewCompat.setScrollIndicators(scrollView, indicators, mask);
            if (upIndicator != null) {
                content.removeView(upIndicator);
            }
            if (downIndicator != null) {
                content.removeView(downIndicator);
            }
            return;
        }

        if (upIndicator != null && (indicators & ViewCompat.SCROLL_INDICATOR_TOP) == 0) {
            content.removeView(upIndicator);
            upIndicator = null;
        }

        if (downIndicator != null && (indicators & ViewCompat.SCROLL_INDICATOR_BOTTOM) == 0) {
            content.removeView(downIndicator);
            downIndicator = null;
        }

        if (upIndicator != null || downIndicator != null) {
            // With neither a message nor a custom view, the remaining indicator views are removed
            // rather than tracked.
            if (message != null || customView != null) {

                final View up = upIndicator;
                final View down = downIndicator;

                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(final NestedScrollView v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                        updateScrollIndicators(v, up, down);
                    }
                });

                // Posted so the first check runs after layout, when the scroller knows whether its
                // content overflows. The scroll listener keeps the indicators current after that.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateScrollIndicators(scrollView, up, down);
                    }
                });
            } else {
                if (upIndicator != null) {
                    content.removeView(upIndicator);
                }

                if (downIndicator != null) {
                    content.removeView(downIndicator);
                }
            }
        }
    }
}
