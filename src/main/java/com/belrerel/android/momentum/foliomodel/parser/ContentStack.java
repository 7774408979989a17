/*
 * Gathers what the parser reads for one content stack: identifiers, layout and smooth-scrolling
 * settings, portrait and landscape asset and overlay lists, descriptive text, content flags and
 * free-form key/value metadata, all as public fields on top of FolioDescriptor.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import android.net.Uri;

import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {

	private static final long serialVersionUID = 1L;
	
	public String contentId;
	public Uri toc;
	public LayoutType layout;
	public SupportedOrientations smoothScrolling;
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	public boolean alwaysDisplayOverlays;
	public boolean enableZooming;
	public String title;
	public String description;
	public String section;
	public String author;
	public String kicker;
	public ArrayList<String> tags;
	public ArrayList<String> intents;
	public String subFolio;
	public boolean hasPhoto;
	public boolean hasVideo;
	public boolean hasAudio;
	public boolean hasSlideshow;
	public boolean isAdvertisement;
	public boolean isTrustedContent;
	public boolean hideFromToc;
	public Date lastUpdated;
	public HashMap<String, String> otherMetadata;
	
	/**
	 * Defaults give vertical layout, no smooth scrolling, overlays always shown and zooming off.
	 * Every has, is and hide flag is false, title, description, author, kicker and section are
	 * empty strings, and tags, intents and otherMetadata are empty collections. contentId, toc,
	 * subFolio, lastUpdated and the four asset and overlay lists are not set here and start null.
	 */
	public ContentStack() {
		this.smoothScrolling = SupportedOrientations.NONE;
		this.layout = LayoutType.VERTICAL;
		this.alwaysDisplayOverlays = true;
		this.enableZooming = false;
		this.title = "";
		this.description = "";
		this.author = "";
		this.kicker = "";
		this.tags = new ArrayList<String>();
		this.intents = new ArrayList<String>();
		this.hasPhoto = false;
		this.hasVideo = false;
		this.hasAudio = false;
		this.hasSlideshow = false;
		this.isAdvertisement = false;
		this.hideFromToc = false;
		this.otherMetadata = new HashMap<String, String>();
		this.section = "";
		this.isTrustedContent = false;
	}
}
