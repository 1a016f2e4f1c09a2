/*
 * Stand-in for the QuickAction library (not served): a small popup under an anchor view that
 * lists its action items, each with icon and title, and reports the clicked one.
 */
package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout itemList;
    private final PopupWindow popupWindow;
    private OnActionItemClickListener onActionItemClickListener;

    public QuickAction(final Context context, final int orientation) {
        this.context = context;
        itemList = new LinearLayout(context);
        itemList.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        itemList.setBackgroundColor(0xFF333333);
        popupWindow = new PopupWindow(itemList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem actionItem) {
        final int pos = itemList.getChildCount();
        final TextView itemView = new TextView(context);
        itemView.setText(actionItem.getTitle());
        itemView.setTextColor(0xFFFFFFFF);
        itemView.setPadding(16, 16, 16, 16);
        itemView.setCompoundDrawablesWithIntrinsicBounds(null, actionItem.getIcon(), null, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popupWindow.dismiss();
                if (onActionItemClickListener != null) {
                    onActionItemClickListener.onItemClick(QuickAction.this, pos, actionItem.getActionId());
                }
            }
        });
        itemList.addView(itemView);
    }

    public void setOnActionItemClickListener(final OnActionItemClickListener listener) {
        onActionItemClickListener = listener;
    }

    public void show(final View anchor) {
        // Always opens below the anchor in this stub, while the library's QuickAction chooses
        // above or below the anchor by the room on screen and points an arrow at it.
        popupWindow.showAsDropDown(anchor);
    }
}
