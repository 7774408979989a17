/*
 * Carries one folio's metadata as public fields, together with lists of its article and section
 * descriptors. Most fields start null, but updateOnly starts false and the two descriptor lists
 * start as empty ArrayLists, so callers can add to them without a null check. downloadSize has no
 * initializer and is null as well. The class is Serializable, and the ArticleDescriptor and
 * SectionDescriptor elements its lists hold both implement Serializable too, so a whole folio can
 * be serialized.
 */
package com.belrerel.android.momentum.model.vo;

import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.model.DistributionState;
import com.belrerel.android.momentum.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {

    /**
     * A primitive boolean, so it can never be null, unlike the boxed flags below.
     */
    public boolean updateOnly = false;
    /**
     * A unique id for this folio.
     */
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Long downloadSize;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    public String issueId = null;
    public String price = null;
    /**
     * The price and its micros amount are stored as Strings, so any arithmetic on them needs
     * parsing first.
     */
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;

    public FolioDescriptor() {
        super();
    }

}
