/*
 * Holds one article's metadata as public fields that all start null; index has no initializer, but
 * as a reference field it is null too. Serializable and with no behavior of its own, it is the
 * base that ArticleInstallationDescriptor extends with install state. Callers must null-check the
 * boxed Boolean and Integer fields before unboxing them, or a NullPointerException follows.
 */
package com.belrerel.android.momentum.model.vo;

import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleDescriptor implements Serializable {

    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public Integer index;
    public String section = null;
    /**
     * Null when no priority was set; DownloadPriority.fromString also returns null for null or
     * unknown text, so null is a normal value here.
     */
    public DownloadPriority downloadPriority = null;
    /**
     * Page counts, tiles and layout are kept separately for each orientation.
     */
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    /**
     * Each boxed flag has three states, true, false and null for unset, so treating it as a
     * primitive boolean with an unset value throws.
     */
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;
    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;
    public HashMap<String, String> otherMetadata = null;
    public File root = null;
    public Boolean isTrustedContent = null;
    public ArticleDescriptor() {
        super();
    }


}
