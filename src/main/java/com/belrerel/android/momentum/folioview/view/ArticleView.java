package com.belrerel.android.momentum.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio's scroll view. It holds the article info placeholder until
 * the manifest is loaded, and then the article's own scroll view, each filling it.
 */
public class ArticleView extends FrameLayout
{
	public ArticleView(Context context)
	{
		super(context);
	}
}
