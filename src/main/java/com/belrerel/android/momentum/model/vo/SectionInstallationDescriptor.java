/*
 * Adds install state to SectionDescriptor: the installed flag, installed version and local storage
 * id, each null until set.
 */
package com.belrerel.android.momentum.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {

    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;

}
