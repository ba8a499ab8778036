/*
 * A horizontal progress bar built from code alone, with no attributes, taking its look from the
 * platform's horizontal progress style.
 */
package com.ixrilia.bipaopao.ui.view;

import android.content.Context;
import android.widget.ProgressBar;

/** The thin bar over the page that shows its loading progress. */
public class MainCommonIndicator extends ProgressBar {

    public MainCommonIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }
}
