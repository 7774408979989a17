/*
 * Builds the folio views. The scroll view and the drawer layout are inflated from XML layouts with
 * no parent, while ArticleView is constructed directly. createFolioView also links the
 * table-of-contents list inside the drawer to that drawer.
 */
package com.belrerel.android.momentum.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.folioview.toc.TocListView;
import com.belrerel.android.momentum.folioview.view.ArticleView;
import com.belrerel.android.momentum.folioview.view.FolioDrawerLayout;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

  @Inject
  public ViewFactory() {
  }

  public ScrollView2D createScrollView(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a null root the inflated view has no parent, so the caller must attach it; the root
    // tag's layout parameters are not applied.
    ScrollView2D view = (ScrollView2D) inflater.inflate(R.layout.scrollview, null);

    return view;
  }

  public ArticleView createArticleView(Context context) {
    return new ArticleView(context);
  }

  public FolioDrawerLayout createFolioView(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    FolioDrawerLayout view = (FolioDrawerLayout) inflater.inflate(R.layout.folio_view_layout, null);

    // The cast fails unless folioview_toc_listview in this layout is a TocListView.
    TocListView toc = (TocListView) view.findViewById(R.id.folioview_toc_listview);
    // Links the list to the drawer it sits in before the view is returned.
    toc.setDrawerLayout(view);

    return view;
  }

}
