/*
 * Builds the controllers of the folio view, passing its own injected services only to the
 * controllers that need them. The back-stack manager gets the signal factory and view utils, and
 * the HUD controller gets the settings service. The article, content and folio controllers receive
 * just the caller's arguments. As a singleton filled by field injection, it receives its services
 * only after the constructor returns, so its create methods work only once injection is done.
 */
package com.belrerel.android.momentum.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The single shared instance still returns new controllers on every create call, and all of them
 * share the same injected services.
 */
@Singleton
public class ViewControllerFactory {
    /**
     * Package-visible so the inject adapter in this package can assign it directly.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * Empty on purpose: the dependencies arrive afterwards through the fields.
     */
    @Inject
    public ViewControllerFactory() {
    }

    /**
     * Every argument is forwarded unchanged; no injected service is used here.
     */
    public ArticleViewController createArticleController(
            final Article article,
            final int pageNumber,
            final Context context,
            final int index,
            final boolean isRightSide,
            final float width,
            final Dimension dimension) {
        return new ArticleViewController(article, pageNumber, context, index, isRightSide, width, dimension);
    }

    public ArticleContentViewController createArticleContentController(final Article article,
                                                                       final Context context,
                                                                       final int articleIndex,
                                                                       final boolean isRightSide,
                                                                       final float width,
                                                                       final Dimension dimension) {
        return new ArticleContentViewController(article, context, articleIndex, isRightSide, width, dimension);
    }

    public FolioViewController createFolioController(final Folio folio, final Context applicationContext) {
        return new FolioViewController(folio, applicationContext);
    }

    /**
     * Each call gives a new manager tied to the given folio, sharing this factory's signal factory
     * and view utils.
     */
    public FolioBackStackManager createBackStackManager(final Folio folio) {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(
            final Activity activity,
            final Folio folio) {
        // initWithFolio runs before the controller is returned, so callers always get a HUD
        // controller already tied to the folio.
        final HudViewController hudViewController = new HudViewController(activity, _settingsService);
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }
}
