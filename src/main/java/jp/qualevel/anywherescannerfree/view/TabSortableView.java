/*
 * Adds nothing to LinearLayout. The two-argument constructor is the one layout inflation calls, so
 * the class can be used as a tag in XML layouts.
 */
package jp.qualevel.anywherescannerfree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root view of the tab_item_v layout, which HomeSearchActivity.createTabSpec inflates for each
 * tab. Only View members are used on it.
 */
public class TabSortableView extends LinearLayout {

	public TabSortableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
