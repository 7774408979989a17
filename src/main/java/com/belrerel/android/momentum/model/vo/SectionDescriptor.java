/*
 * Names a folio section and its server version, both null until set; Serializable so it can travel
 * inside a FolioDescriptor.
 */
package com.belrerel.android.momentum.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable{

    public String name = null;
    public Integer serverVersion = null;

    public SectionDescriptor() {
        super();
    }
}
