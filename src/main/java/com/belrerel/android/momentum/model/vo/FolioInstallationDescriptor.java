/*
 * Adds install state to FolioDescriptor, along with lists of article and section installation
 * descriptors that start empty rather than null.
 */
package com.belrerel.android.momentum.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {

    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
    /**
     * Kept apart from the inherited articleDescriptors list; nothing here keeps the two lists in
     * step.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors =
        new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors =
    		new ArrayList<SectionInstallationDescriptor>();

}
