/*
 * Adds install state to ArticleDescriptor: the installed flag, installed version and local storage
 * id, each null until set.
 */
package com.belrerel.android.momentum.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {

	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;
	public ArticleInstallationDescriptor() {
		super();
	}
}
