/*
 * Builds the folio model from Folio.xml manifests using XML pull parsing. readTopLevelFolioXml
 * reads the folio element into a FolioDescriptor and hands it to the injected FolioFactory.
 * readArticleFolioXml first reads a contentStack into an intermediate ContentStack, then
 * toArticleDescriptor lays out its assets as tiles, counts pages and attaches overlays. Each
 * overlay element's children are gathered into OverlayParts, then a per-type builder makes the
 * model object. Containers and slideshows are converted into multi-state or scrollable-frame
 * overlays. Every read method starts on an element's start tag and returns on its end tag.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.AdOverlay;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.AudioOverlay;
import com.belrerel.android.momentum.foliomodel.BaseOverlayAction;
import com.belrerel.android.momentum.foliomodel.ButtonOverlay;
import com.belrerel.android.momentum.foliomodel.ChangeStateOverlayAction;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HorizontalJustification;
import com.belrerel.android.momentum.foliomodel.HtmlAsset;
import com.belrerel.android.momentum.foliomodel.HyperlinkOverlay;
import com.belrerel.android.momentum.foliomodel.IOverlayBinding;
import com.belrerel.android.momentum.foliomodel.ImageOverlay;
import com.belrerel.android.momentum.foliomodel.ImagePanOverlay;
import com.belrerel.android.momentum.foliomodel.ImageSequenceOverlay;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.MatchOverlayBinding;
import com.belrerel.android.momentum.foliomodel.MultiStateOverlay;
import com.belrerel.android.momentum.foliomodel.NextStateOverlayAction;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OpenLinkAction;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
import com.belrerel.android.momentum.foliomodel.OverlayActionGroup;
import com.belrerel.android.momentum.foliomodel.OverlayEvent;
import com.belrerel.android.momentum.foliomodel.PanoramaOverlay;
import com.belrerel.android.momentum.foliomodel.PauseOverlayAction;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.PlaySlideshowOverlayAction;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.foliomodel.ResetOverlayAction;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.foliomodel.ScrollableFrameOverlay;
import com.belrerel.android.momentum.foliomodel.SetPropertyOverlayAction;
import com.belrerel.android.momentum.foliomodel.SleepOverlayAction;
import com.belrerel.android.momentum.foliomodel.StartOverlayAction;
import com.belrerel.android.momentum.foliomodel.StopOverlayAction;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.foliomodel.VerticalJustification;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.foliomodel.WebviewOverlay;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.DownloadPriority;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.model.vo.SectionDescriptor;
import com.belrerel.android.momentum.utils.BaseXmlParser;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the two kinds of Folio.xml manifest of a folio folder. The top-level one (root element
 * {@code folio}) describes the folio and lists its articles; each article folder holds its own
 * (root element {@code contentStack}) with the article's pages and overlays.
 * <p/>
 * Element and attribute names are the field names of {@link FolioDescriptor}, {@link ArticleDescriptor},
 * {@link ContentStack}, {@link AssetRendition}, {@link OverlayAsset} and the overlay classes. An
 * overlay read from a portrait list fills the portrait fields of its class, one read from a
 * landscape list the landscape fields. Sources are resolved against the article folder. Slideshows
 * and containers are read into {@link SlideshowOverlay} and {@link ContainerOverlay} and handed on
 * as {@link MultiStateOverlay}s (or, for a container that scrolls, a {@link ScrollableFrameOverlay}).
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

	/**
	 * Tried in this order by Attributes.getDate. The full timestamp pattern comes first because
	 * parsing a timestamp with the date-only pattern would succeed on its prefix and drop the
	 * time.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd" };

	/**
	 * Field-injected and used only by readTopLevelFolioXml. Article manifests are read without it.
	 */
	@Inject FolioFactory _folioFactory;

	/**
	 * Empty constructor marked for injection; the factory field is filled in after construction.
	 */
	@Inject
	public FolioXmlReader() {
	}

	//region Public entry points

	/**
	 * Reads a folio's top-level manifest and builds the folio from it. The folio's root folder is
	 * the folder given, and each article's root folder is the article's subfolder in it, so a folio
	 * opened from a folder finds its files there.
	 *
	 * @param inputStream The manifest; it is closed when read.
	 * @param folioDir The folder holding the manifest.
	 * @return The new folio.
	 * @throws FolioReaderException When the manifest is not well formed or holds a bad value.
	 */
	public Folio readTopLevelFolioXml(InputStream inputStream, Uri folioDir) throws FolioReaderException {
		// Precondition: folioDir must have a path component, since its path becomes the folio's
		// root folder. This line runs outside the try, so a failure here is not wrapped in
		// FolioReaderException.
		File root = new File(folioDir.getPath());
		FolioDescriptor descriptor;
		try {
			XmlPullParser parser = createParser(inputStream);
			// nextTag skips the prolog and whitespace to the root element. require throws
			// XmlPullParserException, which is wrapped, when the root is not folio.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folio");
			descriptor = readFolio(parser, root);
		} catch (XmlPullParserException e) {
			throw new FolioReaderException(e);
		} catch (IOException e) {
			throw new FolioReaderException(e);
		} catch (IllegalArgumentException e) {
			throw new FolioReaderException(e);
		} finally {
			// The stream is closed whether reading succeeded or threw.
			close(inputStream);
		}

		// descriptor is always assigned at this point, because every catch above rethrows.
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Read folio %s with %d articles from %s", descriptor.id, descriptor.articleDescriptors.size(), root);
		return _folioFactory.createFolio(descriptor);
	}

	/**
	 * Reads an article's manifest.
	 *
	 * @param inputStream The manifest; it is closed when read.
	 * @param articleDir The article's folder, against which the sources are resolved.
	 * @param rightBinding Whether the folio reads right to left: the pages of a horizontal article
	 *            are then laid out from right to left.
	 * @return The article's descriptor. Fields the manifest leaves out stay null.
	 * @throws FolioReaderException When the manifest is not well formed or holds a bad value.
	 */
	public ArticleDescriptor readArticleFolioXml(InputStream inputStream, File articleDir, boolean rightBinding) throws FolioReaderException {
		try {
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			// An article manifest must have contentStack as its root; any other root fails the
			// read.
			parser.require(XmlPullParser.START_TAG, null, "contentStack");
			// A fresh context for each article restarts the unnamed-overlay counter at 1 for that
			// article.
			ArticleContext context = new ArticleContext(articleDir);
			ContentStack stack = readContentStack(parser, context);
			// Conversion runs inside the try. For example, a PDF source with a non-numeric page
			// fragment throws NumberFormatException in toAsset, and that still ends up as
			// FolioReaderException.
			return toArticleDescriptor(stack, articleDir, rightBinding);
		} catch (XmlPullParserException e) {
			throw new FolioReaderException(e);
		} catch (IOException e) {
			throw new FolioReaderException(e);
		} catch (IllegalArgumentException e) {
			throw new FolioReaderException(e);
		} finally {
			close(inputStream);
		}
	}

	//endregion

	//region Top-level manifest

	private FolioDescriptor readFolio(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
		// The attributes are captured while the parser is still on the folio start tag. nextChild
		// below moves it away, and the values are needed after that.
		Attributes attributes = new Attributes(parser);
		FolioDescriptor folio = new FolioDescriptor();

		folio.root = root;
		// With no id attribute, the folder's name is used. For a root folder named issue7, the id
		// becomes "issue7".
		folio.id = attributes.get("id", root.getName());
		folio.productId = attributes.get("productId");
		folio.issueId = attributes.get("issueId");
		folio.formatVersion = attributes.getVersion("formatVersion", null);
		folio.targetViewerVersion = attributes.getVersion("targetViewerVersion", FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
		// A missing orientation falls back to PORTRAIT_ONLY, passed through its string form so
		// that fromString produces the value.
		folio.orientation = SupportedOrientations.fromString(attributes.get("orientation", SupportedOrientations.PORTRAIT_ONLY.toString()));
		folio.isRightBinding = attributes.getBoolean("isRightBinding", false);
		folio.targetDimensions = TargetDimension.fromString(attributes.get("targetDimensions"));
		folio.date = attributes.getDate("date");
		folio.coverDate = attributes.getDate("coverDate");
		folio.lastUpdated = attributes.getDate("lastUpdated");
		folio.magazineTitle = attributes.get("magazineTitle");
		folio.folioNumber = attributes.get("folioNumber");
		folio.issueTitle = attributes.get("issueTitle");
		folio.description = attributes.get("description");
		folio.storeDescription = attributes.get("storeDescription");
		folio.filter = attributes.get("filter");

		// Each child is consumed whole before the next call: readArticleEntry and the section
		// branch end with skipTag. This keeps nextChild at the folio's own level.
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("article".equals(name)) {
				// readArticleEntry reads folio.articleDescriptors before this add. That is how
				// each entry's index becomes its position in the list.
				folio.articleDescriptors.add(readArticleEntry(parser, folio));
			} else if ("section".equals(name)) {
				Attributes sectionAttributes = new Attributes(parser);
				SectionDescriptor section = new SectionDescriptor();
				section.name = sectionAttributes.get("name");
				section.serverVersion = sectionAttributes.getInteger("serverVersion");
				folio.sectionDescriptors.add(section);
				// Only the section's attributes are used. skipTag moves past its content and end
				// tag so the loop continues with the next sibling.
				skipTag(parser);
			} else {
				skipTag(parser);
			}
		}
		// Derived after all children have been read, so it is true whenever at least one section
		// element appeared anywhere in the folio.
		folio.hasSections = !folio.sectionDescriptors.isEmpty();

		return folio;
	}

	/**
	 * An article entry of the top-level manifest: what is known of the article before its own
	 * manifest is read (the table of contents shows it). Its orientations and target dimensions
	 * are the folio's unless given.
	 */
	private ArticleDescriptor readArticleEntry(XmlPullParser parser, FolioDescriptor folio) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		ArticleDescriptor article = new ArticleDescriptor();

		// An entry without an id throws XmlPullParserException, which aborts the whole folio read.
		article.id = attributes.require("id");
		// The index is the count of entries already read: the first article gets 0, the third gets
		// 2.
		article.index = folio.articleDescriptors.size();
		// The article's folder is a subfolder of the folio root, named by the root attribute or
		// else the id. For example, id "a1" with no root attribute gives the folder <folio
		// root>/a1.
		article.root = new File(folio.root, attributes.get("root", article.id));
		article.section = attributes.get("section");
		article.title = attributes.get("title");
		article.description = attributes.get("description");
		article.author = attributes.get("author");
		article.kicker = attributes.get("kicker");
		// Resolved against the article's folder and stored as a string. An absent or empty
		// attribute gives null.
		article.tocThumbnail = toString(resolve(Uri.fromFile(article.root), attributes.get("tocThumbnail")));
		article.isAdvertisement = attributes.getBoolean("isAdvertisement");
		article.hideFromToc = attributes.getBoolean("hideFromToc");
		article.isTrustedContent = attributes.getBoolean("isTrustedContent");
		article.downloadPriority = DownloadPriority.fromString(attributes.get("downloadPriority"));
		// Orientation and target dimensions are inherited from the folio only when the attribute
		// is absent, not when it is present but empty.
		article.orientations = attributes.has("orientations") ? SupportedOrientations.fromString(attributes.get("orientations")) : folio.orientation;
		article.targetDimensions = attributes.has("targetDimensions") ? TargetDimension.fromString(attributes.get("targetDimensions")) : folio.targetDimensions;

		// Moves past anything nested in the article entry, leaving the parser on its end tag.
		skipTag(parser);
		return article;
	}

	//endregion

	//region Article manifest

	private ContentStack readContentStack(XmlPullParser parser, ArticleContext context) throws XmlPullParserException, IOException {
		// Captured before nextChild runs. The asset branches below also need targetDimensions,
		// which is set from these attributes first.
		Attributes attributes = new Attributes(parser);
		ContentStack stack = new ContentStack();

		stack.contentId = attributes.get("id");
		stack.formatVersion = attributes.getVersion("formatVersion", null);
		stack.targetViewerVersion = attributes.getVersion("targetViewerVersion", FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
		// Set only when present, so the ContentStack field keeps its initial value otherwise.
		if (attributes.has("orientation")) {
			stack.orientation = SupportedOrientations.fromString(attributes.get("orientation"));
		}
		if (attributes.has("targetDimensions")) {
			stack.targetDimensions = TargetDimension.fromString(attributes.get("targetDimensions"));
		}
		if (attributes.has("layout")) {
			stack.layout = LayoutType.fromString(attributes.get("layout"));
		}
		if (attributes.has("smoothScrolling")) {
			stack.smoothScrolling = SupportedOrientations.fromString(attributes.get("smoothScrolling"));
		}
		// Resolved against the article folder. An absent or empty toc gives null.
		stack.toc = resolve(context.dirUri, attributes.get("toc"));
		// Passing the field's current value as the default keeps ContentStack's initial value when
		// the attribute is missing. The same pattern is used throughout this file.
		stack.alwaysDisplayOverlays = attributes.getBoolean("alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
		stack.enableZooming = attributes.getBoolean("enableZooming", stack.enableZooming);
		stack.title = attributes.get("title", stack.title);
		stack.description = attributes.get("description", stack.description);
		stack.section = attributes.get("section", stack.section);
		stack.author = attributes.get("author", stack.author);
		stack.kicker = attributes.get("kicker", stack.kicker);
		// subFolio stays null when absent; unlike title and the other text fields, it has no
		// default.
		stack.subFolio = attributes.get("subFolio");
		stack.hasPhoto = attributes.getBoolean("hasPhoto", stack.hasPhoto);
		stack.hasVideo = attributes.getBoolean("hasVideo", stack.hasVideo);
		stack.hasAudio = attributes.getBoolean("hasAudio", stack.hasAudio);
		stack.hasSlideshow = attributes.getBoolean("hasSlideshow", stack.hasSlideshow);
		stack.isAdvertisement = attributes.getBoolean("isAdvertisement", stack.isAdvertisement);
		stack.isTrustedContent = attributes.getBoolean("isTrustedContent", stack.isTrustedContent);
		stack.hideFromToc = attributes.getBoolean("hideFromToc", stack.hideFromToc);
		// Uses the two date patterns; a value matching neither throws IllegalArgumentException.
		stack.lastUpdated = attributes.getDate("lastUpdated");

		while (nextChild(parser)) {
			String name = parser.getName();
			if ("tag".equals(name)) {
				// Tags and intents keep document order, and duplicates are kept.
				stack.tags.add(readText(parser));
			} else if ("intent".equals(name)) {
				stack.intents.add(readText(parser));
			} else if ("metadata".equals(name)) {
				Attributes metadata = new Attributes(parser);
				// name is required and value defaults to the empty string. A repeated name
				// replaces the earlier value.
				stack.otherMetadata.put(metadata.require("name"), metadata.get("value", ""));
				skipTag(parser);
			} else if ("portraitAssets".equals(name)) {
				// Portrait pages are narrow by wide, landscape pages wide by narrow. For
				// targetDimensions with narrow 768 and wide 1024, portrait is 768x1024 and
				// landscape 1024x768. With no targetDimensions the default is null.
				stack.portraitAssets = readContentStackAssets(parser, context, pageSize(stack.targetDimensions, false));
			} else if ("landscapeAssets".equals(name)) {
				stack.landscapeAssets = readContentStackAssets(parser, context, pageSize(stack.targetDimensions, true));
			} else if ("portraitOverlays".equals(name)) {
				// The landscape flag decides whether each overlay's portrait or landscape fields
				// are filled. A second portraitOverlays element replaces the first list.
				stack.portraitOverlays = readOverlays(parser, context, false);
			} else if ("landscapeOverlays".equals(name)) {
				stack.landscapeOverlays = readOverlays(parser, context, true);
			} else {
				skipTag(parser);
			}
		}

		return stack;
	}

	/**
	 * Returns the asset elements in document order. Any other child of the list is skipped.
	 */
	private List<ContentStackAsset> readContentStackAssets(XmlPullParser parser, ArticleContext context, Dimension pageSize) throws XmlPullParserException, IOException {
		List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();

		while (nextChild(parser)) {
			if ("asset".equals(parser.getName())) {
				ContentStackAsset asset = new ContentStackAsset();
				// Inner loop over one asset's children; it returns false on the asset's own end
				// tag.
				while (nextChild(parser)) {
					String name = parser.getName();
					if ("content".equals(name)) {
						// Only content gets the page size as its default. Thumbnails and scrubbers
						// get null and take the content's size later, in toAsset.
						asset.content = readRendition(parser, context, pageSize);
					} else if ("thumbnail".equals(name)) {
						asset.thumbnail = readRendition(parser, context, null);
					} else if ("scrubber".equals(name)) {
						asset.scrubber = readRendition(parser, context, null);
					} else {
						skipTag(parser);
					}
				}
				// Every listed asset must have content. buildTiles and countPages read
				// content.size without a null check, which the next test guarantees.
				if (asset.content == null) {
					throw new XmlPullParserException("An asset has no content", parser, null);
				}
				// This fires when the content had neither width and height nor an article
				// targetDimensions to fall back on.
				if (asset.content.size == null) {
					throw new XmlPullParserException("An asset's content has no size (width, height or the article's targetDimensions)", parser, null);
				}
				assets.add(asset);
			} else {
				skipTag(parser);
			}
		}

		return assets;
	}

	/**
	 * A rendition without width and height takes the default size given; a thumbnail or scrubber
	 * (default null) then takes its content's size when the tile is made.
	 */
	private AssetRendition readRendition(XmlPullParser parser, ArticleContext context, Dimension defaultSize) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		AssetRendition rendition = new AssetRendition();

		// The raw source is kept for typeOf; only the resolved Uri is stored.
		String source = attributes.require("source");
		rendition.source = resolve(context.dirUri, source);
		// An explicit type wins; otherwise the type comes from the file extension.
		rendition.type = attributes.has("type") ? AssetType.fromString(attributes.get("type")) : typeOf(source);
		// Both width and height must be present, or the default is used.
		rendition.size = attributes.getDimension(defaultSize);
		rendition.includesOverlays = attributes.getBoolean("includesOverlays", rendition.includesOverlays);
		rendition.paginated = attributes.getBoolean("paginated", rendition.paginated);

		// Moves past any nested content, leaving the parser on the rendition's end tag.
		skipTag(parser);
		return rendition;
	}

	private ArticleDescriptor toArticleDescriptor(ContentStack stack, File articleDir, boolean rightBinding) {
		ArticleDescriptor article = new ArticleDescriptor();

		// The contentStack id may be null. It is not taken from the folder name here, unlike the
		// folio id.
		article.id = stack.contentId;
		article.root = articleDir;
		article.formatVersion = stack.formatVersion;
		article.targetViewerVersion = stack.targetViewerVersion;
		article.orientations = stack.orientation;
		article.targetDimensions = stack.targetDimensions;
		// One layout attribute serves both orientations.
		article.portraitLayoutPolicy = stack.layout;
		article.landscapeLayoutPolicy = stack.layout;
		// Values BOTH and PORTRAIT_ONLY turn portrait smooth scrolling on. A missing
		// smoothScrolling leaves it null, which turns both orientations off.
		article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
		article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;

		// Texts the manifest leaves out stay null, so they don't blank what the folio's list gave.
		article.title = emptyToNull(stack.title);
		article.description = emptyToNull(stack.description);
		article.section = emptyToNull(stack.section);
		article.author = emptyToNull(stack.author);
		article.kicker = emptyToNull(stack.kicker);
		// tocThumbnail is null when the manifest had no toc.
		article.tocThumbnail = toString(stack.toc);

		article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
		article.enableZooming = stack.enableZooming;
		article.hasPhoto = stack.hasPhoto;
		article.hasVideo = stack.hasVideo;
		article.hasAudio = stack.hasAudio;
		article.hasSlideshow = stack.hasSlideshow;
		article.isAdvertisement = stack.isAdvertisement;
		article.isTrustedContent = stack.isTrustedContent;
		article.hideFromToc = stack.hideFromToc;
		article.lastUpdated = stack.lastUpdated;
		// The ContentStack's lists and map are handed over as they are, not copied.
		article.tags = stack.tags;
		article.intents = stack.intents;
		article.otherMetadata = stack.otherMetadata;

		// Only right-bound folios with a horizontal layout are mirrored. A vertical article in a
		// right-bound folio keeps its normal order.
		boolean mirrored = rightBinding && stack.layout == LayoutType.HORIZONTAL;
		// When the manifest has no list for an orientation, that orientation's tiles, page count
		// and thumbnail are not set here.
		if (stack.portraitAssets != null) {
			article.portraitTiles = buildTiles(stack.portraitAssets, stack.portraitOverlays, stack.layout, mirrored, false);
			// The page size may be null when targetDimensions is absent. countPages then counts
			// one page per asset.
			article.portraitPages = countPages(stack.portraitAssets, stack.layout, pageSize(stack.targetDimensions, false));
			article.portraitThumbnail = firstThumbnail(stack.portraitAssets);
		}
		if (stack.landscapeAssets != null) {
			article.landscapeTiles = buildTiles(stack.landscapeAssets, stack.landscapeOverlays, stack.layout, mirrored, true);
			article.landscapePages = countPages(stack.landscapeAssets, stack.layout, pageSize(stack.targetDimensions, true));
			article.landscapeThumbnail = firstThumbnail(stack.landscapeAssets);
		}

		return article;
	}

	/**
	 * Lays the assets out one after another along the layout's axis, and gives each tile the
	 * overlays (in article coordinates) whose bounds meet it. A mirrored (right-bound horizontal)
	 * article has its first page at the right: the tiles are listed from left to right, so its
	 * last page comes first, and overlays move with their page.
	 */
	private static List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout, boolean mirrored, boolean landscape) {
		// Precondition: every asset has a non-null content.size, which readContentStackAssets
		// enforces.
		int count = assets.size();
		Rect[] bounds = new Rect[count];
		// offset accumulates along the layout axis and ends as the article's total extent.
		// Horizontal widths 1024, 1024 and 512 give bounds [0,1024), [1024,2048) and [2048,2560),
		// with offset ending at 2560.
		int offset = 0;
		for (int i = 0; i < count; i++) {
			Dimension size = assets.get(i).content.size;
			if (layout == LayoutType.HORIZONTAL) {
				bounds[i] = new Rect(offset, 0, offset + size.width, size.height);
				offset += size.width;
			} else {
				bounds[i] = new Rect(0, offset, size.width, offset + size.height);
				offset += size.height;
			}
		}

		// No overlays for this orientation means an empty list, so the loops below still run.
		List<Overlay> placed = overlays == null ? new ArrayList<Overlay>() : overlays;
		if (mirrored) {
			Rect[] mirroredBounds = new Rect[count];
			for (int i = 0; i < count; i++) {
				// Each page is reflected across the article: left' = total − right. With the
				// widths above, page 0 moves to [1536,2560) and page 2 moves to [0,512).
				mirroredBounds[i] = new Rect(offset - bounds[i].right, bounds[i].top, offset - bounds[i].left, bounds[i].bottom);
			}
			for (Overlay overlay : placed) {
				Rect overlayBounds = boundsOf(overlay, landscape);
				// An overlay's page is found from its top-left corner in the unmirrored bounds. An
				// overlay whose corner lies on no page (page −1) keeps its position.
				int page = indexOfPageHolding(bounds, overlayBounds.left, overlayBounds.top);
				if (page >= 0) {
					Rect moved = new Rect(overlayBounds);
					// The overlay shifts by the same amount as its page, so its place within the
					// page is kept. For example, x=100 on page 0 shifts by 1536 to 1636.
					moved.offset(mirroredBounds[page].left - bounds[page].left, 0);
					setBounds(overlay, landscape, moved);
				}
			}
			// From here on, bounds holds the mirrored rectangles. The overlays were placed against
			// the unmirrored ones above, which is why mirroring happens first.
			bounds = mirroredBounds;
		}

		List<Tile> tiles = new ArrayList<Tile>();
		for (int i = 0; i < count; i++) {
			// Tile i is the i-th from the left. In a mirrored article, tile 0 holds the last
			// asset: with three pages, tile 0 gets asset 2 at [0,512).
			int page = mirrored ? count - 1 - i : i;
			ContentStackAsset asset = assets.get(page);
			Dimension contentSize = asset.content.size;
			// Thumbnail and scrubber renditions without a size take the content's size.
			tiles.add(new Tile(i,
					toAsset(asset.content, contentSize),
					bounds[page],
					asset.thumbnail == null ? null : toAsset(asset.thumbnail, contentSize),
					asset.scrubber == null ? null : toAsset(asset.scrubber, contentSize)));
		}

		// Matching uses the final tile bounds, mirrored or not, together with the already-moved
		// overlay bounds.
		for (Overlay overlay : placed) {
			Rect overlayBounds = boundsOf(overlay, landscape);
			boolean isPlaced = false;
			for (Tile tile : tiles) {
				// Rect.intersects needs overlapping area. An overlay spanning two pages is added
				// to both tiles.
				if (Rect.intersects(tile.bounds, overlayBounds)) {
					tile.overlays.add(overlay);
					isPlaced = true;
				}
			}
			// An overlay without area (or outside the pages) goes to the page holding its corner,
			// else to the first page.
			if (!isPlaced && !tiles.isEmpty()) {
				// The first tile is the fallback. It is replaced by the tile containing the
				// overlay's top-left corner, if there is one.
				Tile holder = tiles.get(0);
				for (Tile tile : tiles) {
					if (tile.bounds.contains(overlayBounds.left, overlayBounds.top)) {
						holder = tile;
						break;
					}
				}
				holder.overlays.add(overlay);
			}
		}

		return tiles;
	}

	/**
	 * Returns the first page containing the point. Rect.contains counts the left and top edges but
	 * not the right and bottom, so x=1024 belongs to the page starting at 1024. Returns −1 when no
	 * page contains it.
	 */
	private static int indexOfPageHolding(Rect[] pages, int x, int y) {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One page per asset, or for a paginated asset as many as it spans of the article's page
	 * size along the layout's axis.
	 */
	private static int countPages(List<ContentStackAsset> assets, LayoutType layout, Dimension pageSize) {
		int pages = 0;
		for (ContentStackAsset asset : assets) {
			// Without a page size, even a paginated asset counts as one page.
			if (asset.content.paginated && pageSize != null) {
				int extent = layout == LayoutType.HORIZONTAL ? asset.content.size.width : asset.content.size.height;
				int pageExtent = layout == LayoutType.HORIZONTAL ? pageSize.width : pageSize.height;
				// Ceiling division with a floor of 1. Extent 2500 over page 1024 gives
				// (2500+1023)/1024 = 3, and extent 0 gives 1. A non-positive page extent counts
				// one page.
				pages += pageExtent > 0 ? Math.max(1, (extent + pageExtent - 1) / pageExtent) : 1;
			} else {
				pages++;
			}
		}
		return pages;
	}

	/**
	 * Only the first asset is looked at. If it has no thumbnail, the result is null even when
	 * later assets have one.
	 */
	private static String firstThumbnail(List<ContentStackAsset> assets) {
		if (!assets.isEmpty() && assets.get(0).thumbnail != null) {
			return toString(assets.get(0).thumbnail.source);
		}
		return null;
	}

	/**
	 * A PDF source may name its page after a '#' (page.pdf#2 is the second page); the asset gets
	 * the file's Uri and the page's index.
	 */
	private static Asset toAsset(AssetRendition rendition, Dimension defaultSize) {
		// A thumbnail or scrubber with no size takes the size passed in, which buildTiles sets to
		// the content's size.
		Dimension size = rendition.size != null ? rendition.size : defaultSize;
		return toAsset(rendition.type, rendition.source, size);
	}

	private static Asset toAsset(AssetType type, Uri source, Dimension size) {
		switch (type) {
		case PDF:
			int pageIndex = 0;
			String fragment = source.getFragment();
			if (fragment != null && fragment.length() > 0) {
				// The fragment is 1-based: "page.pdf#2" gives pageIndex 1, and no fragment gives
				// 0. A non-numeric fragment throws NumberFormatException.
				pageIndex = Integer.parseInt(fragment) - 1;
			}
			// The fragment is stripped, so the asset's Uri names only the file and the page
			// travels separately.
			return new PdfAsset(source.buildUpon().fragment(null).build(), pageIndex, size);
		case HTML:
			return new HtmlAsset(source, size);
		default:
			return new RasterAsset(source, size);
		}
	}

	private static AssetType typeOf(String source) {
		// The extension check ignores case, because the path is lowercased with Locale.US:
		// "Cover.PDF" is a PDF. A fragment is cut off first, so "page.pdf#2" is also a PDF.
		String path = source.toLowerCase(Locale.US);
		int fragment = path.indexOf('#');
		if (fragment >= 0) {
			path = path.substring(0, fragment);
		}
		if (path.endsWith(".pdf")) {
			return AssetType.PDF;
		} else if (path.endsWith(".html") || path.endsWith(".htm")) {
			return AssetType.HTML;
		}
		// Any source not ending in .pdf, .html or .htm is treated as a raster image.
		return AssetType.RASTER;
	}

	private static Dimension pageSize(TargetDimension targetDimensions, boolean landscape) {
		// No target dimensions means no page size. Asset contents must then give their own width
		// and height.
		if (targetDimensions == null) {
			return null;
		}
		return landscape ? new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension)
				: new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension);
	}

	//endregion

	//region Overlays

	private List<Overlay> readOverlays(XmlPullParser parser, ArticleContext context, boolean landscape) throws XmlPullParserException, IOException {
		// readOverlay returns null for unsupported types, and those are dropped here, along with
		// any children they held.
		List<Overlay> overlays = new ArrayList<Overlay>();
		while (nextChild(parser)) {
			if ("overlay".equals(parser.getName())) {
				Overlay overlay = readOverlay(parser, context, landscape);
				if (overlay != null) {
					overlays.add(overlay);
				}
			} else {
				skipTag(parser);
			}
		}
		return overlays;
	}

	/**
	 * Everything an overlay element may hold; which parts count depends on its type.
	 */
	private static final class OverlayParts {
		final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
		final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
		final List<Overlay> children = new ArrayList<Overlay>();
		/**
		 * A LinkedHashMap keeps states in manifest order. convertContainer iterates it, and its
		 * first state is the fallback default.
		 */
		final LinkedHashMap<String, Set<String>> states = new LinkedHashMap<String, Set<String>>();
		final List<OverlayEvent> events = new ArrayList<OverlayEvent>();
		/**
		 * Null unless the overlay has a layout child; a second layout replaces the first.
		 */
		SlideshowOverlay.Layout layout;
		final List<String> keywords = new ArrayList<String>();
		final List<String> blockingKeywords = new ArrayList<String>();
		final Map<String, String> keyValues = new LinkedHashMap<String, String>();
	}

	/**
	 * Reads one overlay element, with its children, into the foliomodel overlay of its type.
	 * Returns null for an "application" overlay, which has no model here.
	 */
	private Overlay readOverlay(XmlPullParser parser, ArticleContext context, boolean landscape) throws XmlPullParserException, IOException {
		// Captured before the children are read, because the builders below need the overlay's own
		// attributes after nextChild has moved past the start tag.
		Attributes attributes = new Attributes(parser);
		OverlayType type = OverlayType.fromString(attributes.get("type"));
		String id = attributes.get("id");
		if (id == null) {
			// The counter is shared by all overlay types in one article and incremented before
			// use. The third overlay without an id in an article gets its type's string form
			// followed by "-3", whatever its type.
			id = type.toString() + "-" + (++context.unnamedOverlays);
		}
		// Missing bounds become an empty rectangle at the origin. boundsSize, used as the default
		// asset size, is then 0x0.
		Rect bounds = attributes.getRect("bounds", new Rect(0, 0, 0, 0));
		Dimension boundsSize = new Dimension(bounds.width(), bounds.height());

		OverlayParts parts = new OverlayParts();
		while (nextChild(parser)) {
			String name = parser.getName();
			if ("asset".equals(name)) {
				parts.assets.add(readOverlayAsset(parser, landscape));
			} else if ("overlay".equals(name)) {
				// Nested overlays are read recursively with the same context and orientation, and
				// unsupported ones are dropped.
				Overlay child = readOverlay(parser, context, landscape);
				if (child != null) {
					parts.children.add(child);
				}
			} else if ("onEvent".equals(name)) {
				parts.bindings.add(readOnEventBinding(parser));
			} else if ("match".equals(name)) {
				parts.bindings.add(readMatchBinding(parser));
			} else if ("state".equals(name)) {
				Attributes state = new Attributes(parser);
				// The state's name is required. Its overlays list is split on spaces or commas
				// into a set of child ids, and a repeated state name replaces the earlier one.
				parts.states.put(state.require("name"), new LinkedHashSet<String>(state.getList("overlays")));
				skipTag(parser);
			} else if ("event".equals(name)) {
				Attributes event = new Attributes(parser);
				OverlayEvent overlayEvent = new OverlayEvent();
				overlayEvent.type = OverlayEvent.Type.fromString(event.get("type"));
				overlayEvent.handler = OverlayEvent.Handler.fromString(event.get("handler"));
				// OverlayEvent keeps its initial reverseDirection when the attribute is absent.
				overlayEvent.reverseDirection = event.getBoolean("reverseDirection", overlayEvent.reverseDirection);
				parts.events.add(overlayEvent);
				skipTag(parser);
			} else if ("layout".equals(name)) {
				parts.layout = readSlideshowLayout(parser);
			} else if ("keyword".equals(name)) {
				parts.keywords.add(readText(parser));
			} else if ("blockingKeyword".equals(name)) {
				parts.blockingKeywords.add(readText(parser));
			} else if ("keyValue".equals(name)) {
				Attributes keyValue = new Attributes(parser);
				parts.keyValues.put(keyValue.require("name"), keyValue.get("value", ""));
				skipTag(parser);
			} else {
				skipTag(parser);
			}
		}

		Overlay overlay;
		// Each builder reads only the parts its type uses. For example, keywords are ignored
		// unless the overlay is an ad.
		switch (type) {
		case IMAGE:
			overlay = buildImage(id, attributes, parts, context, landscape, boundsSize);
			break;
		case HYPERLINK:
			overlay = buildHyperlink(id, attributes, parts, context);
			break;
		case BUTTON:
			overlay = buildButton(id, attributes, parts, context, landscape, boundsSize);
			break;
		case CONTAINER:
			overlay = buildContainer(id, attributes, parts, landscape);
			break;
		case SCROLLABLE_FRAME:
			overlay = buildScrollableFrame(id, attributes, parts, landscape, bounds);
			break;
		case SLIDESHOW:
			overlay = buildSlideshow(id, attributes, parts, context, landscape, bounds);
			break;
		case VIDEO:
			overlay = buildVideo(id, attributes, context);
			break;
		case AUDIO:
			overlay = buildAudio(id, attributes, parts, context, landscape, boundsSize);
			break;
		case WEBVIEW:
			overlay = buildWebview(id, attributes, context);
			break;
		case IMAGE_PAN:
			overlay = buildImagePan(id, attributes, parts, context, landscape, boundsSize);
			break;
		case IMAGE_SEQUENCE:
			overlay = buildImageSequence(id, attributes, parts, context, landscape, boundsSize);
			break;
		case PANORAMA:
			overlay = buildPanorama(id, attributes, parts, context, landscape, boundsSize);
			break;
		case AD:
			overlay = buildAd(id, attributes, parts);
			break;
		default:
			// Unsupported types are logged and dropped. Their children have already been read and
			// are discarded with them.
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Overlay %s of type %s is not supported; skipped", id, type);
			return null;
		}

		// Bounds are set only after building. The chunk grid needs them, so it runs after this
		// line, and this also covers a container that convertContainer turned into a scrollable
		// frame.
		setBounds(overlay, landscape, bounds);
		overlay.contentDescriptionForAutomation = attributes.get("contentDescriptionForAutomation");
		if (overlay instanceof ScrollableFrameOverlay) {
			buildChunkGrid((ScrollableFrameOverlay) overlay, landscape);
		}
		return overlay;
	}

	private static OverlayAsset readOverlayAsset(XmlPullParser parser, boolean landscape) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		OverlayAsset asset = new OverlayAsset();
		// The source is kept unresolved here; toAsset resolves it against the article folder when
		// the asset is converted.
		asset.source = attributes.require("source");
		asset.type = attributes.has("type") ? AssetType.fromString(attributes.get("type")) : typeOf(asset.source);
		asset.tag = attributes.get("tag");
		asset.id = attributes.get("id");
		// The size stays null unless both width and height are given. Builders then pass the
		// overlay's bounds size as the default.
		asset.size = attributes.getDimension(null);
		asset.isLandscape = landscape;
		skipTag(parser);
		return asset;
	}

	private static Asset toAsset(OverlayAsset asset, ArticleContext context, Dimension defaultSize) {
		// A missing tagged asset gives null, so the corresponding model field stays null.
		if (asset == null) {
			return null;
		}
		return toAsset(asset.type, resolve(context.dirUri, asset.source), asset.size != null ? asset.size : defaultSize);
	}

	/**
	 * The first asset with the tag given; a null tag also matches untagged assets.
	 */
	private static OverlayAsset assetTagged(List<OverlayAsset> assets, String tag) {
		for (OverlayAsset asset : assets) {
			// A null tag matches an asset whose tag is null or empty; any other tag must match
			// exactly.
			if (tag == null ? (asset.tag == null || asset.tag.length() == 0) : tag.equals(asset.tag)) {
				return asset;
			}
		}
		return null;
	}

	private static List<Asset> assetsTagged(List<OverlayAsset> assets, String tag, ArticleContext context, Dimension defaultSize) {
		List<Asset> result = new ArrayList<Asset>();
		for (OverlayAsset asset : assets) {
			// Unlike assetTagged, a null tag here matches every asset, tagged or not. An image
			// sequence therefore takes all its assets as frames.
			if (tag == null || tag.equals(asset.tag)) {
				result.add(toAsset(asset, context, defaultSize));
			}
		}
		return result;
	}

	private static ImageOverlay buildImage(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		ImageOverlay image = new ImageOverlay(id);
		// The image is the first untagged asset, sized by default to the overlay's bounds.
		Asset asset = toAsset(assetTagged(parts.assets, null), context, boundsSize);
		Asset pdfThumbnail = toAsset(assetTagged(parts.assets, "pdfThumbnail"), context, boundsSize);
		if (landscape) {
			image.landscapeAsset = asset;
			image.landscapePdfThumbnail = pdfThumbnail;
		} else {
			image.portraitAsset = asset;
			image.portraitPdfThumbnail = pdfThumbnail;
		}
		// Colours are parsed by Color.parseColor; an unreadable value throws
		// IllegalArgumentException, which is wrapped as a reader failure.
		image.backgroundColor = attributes.getColor("backgroundColor", image.backgroundColor);
		image.pdfBackgroundColor = attributes.getColor("pdfBackgroundColor", image.pdfBackgroundColor);
		if (attributes.has("scalingBehavior")) {
			image.scalingBehavior = ScalingBehavior.fromString(attributes.get("scalingBehavior"));
		}
		if (attributes.has("verticalJustification")) {
			image.verticalJustification = VerticalJustification.fromString(attributes.get("verticalJustification"));
		}
		if (attributes.has("horizontalJustification")) {
			image.horizontalJustification = HorizontalJustification.fromString(attributes.get("horizontalJustification"));
		}
		return image;
	}

	/**
	 * The link's uri is kept as written: navto:, goto: and web links as they are, and a relative
	 * link that begins with HTMLResources/ is pointed at the folio's folder of that name when it
	 * is followed.
	 */
	private static HyperlinkOverlay buildHyperlink(String id, Attributes attributes, OverlayParts parts, ArticleContext context) {
		HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
		String uri = attributes.get("uri");
		// The link is parsed, not resolved against the article folder, unlike video, audio and
		// webview uris.
		hyperlink.uri = uri == null ? null : Uri.parse(uri);
		hyperlink.uriDescription = attributes.get("uriDescription");
		hyperlink.requestNavigationConfirmation = attributes.getBoolean("requestNavigationConfirmation", hyperlink.requestNavigationConfirmation);
		hyperlink.openInApplication = attributes.getBoolean("openInApplication", hyperlink.openInApplication);
		OverlayAsset up = assetTagged(parts.assets, "up");
		OverlayAsset down = assetTagged(parts.assets, "down");
		// The up and down images are stored as resolved Uris, not as assets.
		hyperlink.upStateAssetUri = up == null ? null : resolve(context.dirUri, up.source);
		hyperlink.downStateAssetUri = down == null ? null : resolve(context.dirUri, down.source);
		return hyperlink;
	}

	/**
	 * Assets tagged normal, down, disabled and selected; the model keeps a selected asset for
	 * landscape only.
	 */
	private static ButtonOverlay buildButton(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		ButtonOverlay button = new ButtonOverlay(id);
		Asset normal = toAsset(assetTagged(parts.assets, "normal"), context, boundsSize);
		Asset down = toAsset(assetTagged(parts.assets, "down"), context, boundsSize);
		Asset disabled = toAsset(assetTagged(parts.assets, "disabled"), context, boundsSize);
		if (landscape) {
			button.landscapeNormalAsset = normal;
			button.landscapeDownAsset = down;
			button.landscapeDisabledAsset = disabled;
			// Only the landscape branch reads the asset tagged selected.
			button.landscapeSelectedAsset = toAsset(assetTagged(parts.assets, "selected"), context, boundsSize);
		} else {
			button.portraitNormalAsset = normal;
			button.portraitDownAsset = down;
			button.portraitDisabledAsset = disabled;
		}
		button.stateTransitionDuration = attributes.getInt("stateTransitionDuration", button.stateTransitionDuration);
		// Bindings are shared objects, added by reference from the parts.
		button.bindings.addAll(parts.bindings);
		return button;
	}

	private static Overlay buildContainer(String id, Attributes attributes, OverlayParts parts, boolean landscape) {
		// Used only as an intermediate object: convertContainer always returns a
		// ScrollableFrameOverlay or a MultiStateOverlay instead.
		ContainerOverlay container = new ContainerOverlay(id);
		if (attributes.has("layoutPolicy")) {
			container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(attributes.get("layoutPolicy"));
		}
		container.showScrollIndicators = attributes.getBoolean("showScrollIndicators", container.showScrollIndicators);
		container.hiddenUntilTriggered = attributes.getBoolean("hiddenUntilTriggered", container.hiddenUntilTriggered);
		container.circularViewEnabled = attributes.getBoolean("circularViewEnabled", container.circularViewEnabled);
		container.stateTransitionDuration = attributes.getInt("stateTransitionDuration", container.stateTransitionDuration);
		container.defaultState = attributes.get("defaultState");
		(landscape ? container.landscapeChildren : container.portraitChildren).addAll(parts.children);
		container.overlayStates.putAll(parts.states);
		container.overlayEvents.addAll(parts.events);
		container.bindings.addAll(parts.bindings);
		// The overlay's bounds are not set yet. Any chunk grid for a resulting scrollable frame is
		// built later by readOverlay.
		return convertContainer(container, landscape);
	}

	/**
	 * A container whose swipes scroll becomes a scrollable frame. Any other becomes a multi-state
	 * overlay: one state per named state, holding the children it lists (or one state holding
	 * every child when none is named), swiping to change state as its events say.
	 */
	private static Overlay convertContainer(ContainerOverlay container, boolean landscape) {
		// Only the current orientation's children are used, since buildContainer filled only that
		// list.
		List<Overlay> children = landscape ? container.landscapeChildren : container.portraitChildren;

		boolean scrollsVertically = false;
		boolean scrollsHorizontally = false;
		MultiStateOverlay.SwipeBehavior swipeBehavior = MultiStateOverlay.SwipeBehavior.NONE;
		// Any event with the SCROLL handler adds its axis to scrolling. Each other event sets the
		// swipe behaviour, so the last non-scroll event wins. Any event type other than
		// VERTICAL_SWIPE counts as horizontal.
		for (OverlayEvent event : container.overlayEvents) {
			boolean vertical = event.type == OverlayEvent.Type.VERTICAL_SWIPE;
			if (event.handler == OverlayEvent.Handler.SCROLL) {
				scrollsVertically |= vertical;
				scrollsHorizontally |= !vertical;
			} else if (vertical) {
				swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
			} else {
				swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
			}
		}

		// Scrolling takes precedence. For example, a container with one vertical scroll event and
		// two states becomes a frame, and its states, default state, hiddenUntilTriggered and
		// stateTransitionDuration are not carried over.
		if (scrollsVertically || scrollsHorizontally) {
			ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
			frame.showScrollIndicators = container.showScrollIndicators;
			frame.allowVerticalScroll = scrollsVertically;
			frame.allowHorizontalScroll = scrollsHorizontally;
			(landscape ? frame.landscapeChildren : frame.portraitChildren).addAll(children);
			frame.bindings.addAll(container.bindings);
			return frame;
		}

		MultiStateOverlay multiState = new MultiStateOverlay(container.id);
		multiState.swipeBehavior = swipeBehavior;
		multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
		multiState.circularViewEnabled = container.circularViewEnabled;
		multiState.stateTransitionDuration = container.stateTransitionDuration;
		multiState.bindings.addAll(container.bindings);

		// With no named states, one state named after defaultState (or "default") holds every
		// child.
		if (container.overlayStates.isEmpty()) {
			String name = container.defaultState != null ? container.defaultState : "default";
			MultiStateOverlay.State state = new MultiStateOverlay.State(name, multiState);
			(landscape ? state.landscapeChildren : state.portraitChildren).addAll(children);
			multiState.states.put(name, state);
		} else {
			// Children are matched by id. A child listed in two states appears in both, and a
			// child in no list appears in no state.
			for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
				MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
				for (Overlay child : children) {
					if (entry.getValue().contains(child.id)) {
						(landscape ? state.landscapeChildren : state.portraitChildren).add(child);
					}
				}
				multiState.states.put(entry.getKey(), state);
			}
		}

		MultiStateOverlay.State defaultState = container.defaultState == null ? null : multiState.states.get(container.defaultState);
		// A defaultState that names no state falls back to the first state in manifest order. The
		// map is never empty here, because one of the branches above always adds a state, so
		// next() always has an element.
		multiState.defaultState = defaultState != null ? defaultState : multiState.states.values().iterator().next();
		return multiState;
	}

	private static ScrollableFrameOverlay buildScrollableFrame(String id, Attributes attributes, OverlayParts parts, boolean landscape, Rect bounds) {
		ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
		frame.showScrollIndicators = attributes.getBoolean("showScrollIndicators", frame.showScrollIndicators);
		frame.allowVerticalScroll = attributes.getBoolean("allowVerticalScroll", frame.allowVerticalScroll);
		frame.allowHorizontalScroll = attributes.getBoolean("allowHorizontalScroll", frame.allowHorizontalScroll);
		// When absent, the value stays null, and buildChunkGrid then computes it from the frame
		// and its children.
		Rect scrollableBounds = attributes.getRect("scrollableBounds", null);
		if (landscape) {
			frame.landscapeScrollableBounds = scrollableBounds;
			frame.landscapeChildren.addAll(parts.children);
		} else {
			frame.portraitScrollableBounds = scrollableBounds;
			frame.portraitChildren.addAll(parts.children);
		}
		frame.bindings.addAll(parts.bindings);
		return frame;
	}

	/**
	 * Completes a scrollable frame once its bounds are set. Its scrollable bounds (the area its
	 * children scroll over, in the frame's coordinates) default to the frame's own area joined
	 * with every child's bounds. The chunk grid cuts that area into frame-sized chunks and holds,
	 * at [column][row], the children that meet each chunk.
	 */
	private static void buildChunkGrid(ScrollableFrameOverlay frame, boolean landscape) {
		// Precondition: readOverlay has already set the frame's bounds for this orientation.
		Rect frameBounds = boundsOf(frame, landscape);
		List<Overlay> children = landscape ? frame.landscapeChildren : frame.portraitChildren;
		Rect scrollableBounds = landscape ? frame.landscapeScrollableBounds : frame.portraitScrollableBounds;
		if (scrollableBounds == null) {
			// The default area starts at the frame's size from the origin and grows to cover every
			// child. For a 300x200 frame with a child reaching x=900, the area becomes 900 wide.
			scrollableBounds = new Rect(0, 0, frameBounds.width(), frameBounds.height());
			for (Overlay child : children) {
				scrollableBounds.union(boundsOf(child, landscape));
			}
		}

		// A zero-sized frame still gets 1-pixel chunks, so the divisions below never divide by
		// zero.
		int chunkWidth = Math.max(1, frameBounds.width());
		int chunkHeight = Math.max(1, frameBounds.height());
		// Ceiling division: a width of 900 over 300-pixel chunks gives 3 columns, and 1000 gives
		// 4. There is always at least one column and one row.
		int columns = Math.max(1, (scrollableBounds.width() + chunkWidth - 1) / chunkWidth);
		int rows = Math.max(1, (scrollableBounds.height() + chunkHeight - 1) / chunkHeight);
		Overlay[][][] grid = new Overlay[columns][rows][];
		for (int column = 0; column < columns; column++) {
			for (int row = 0; row < rows; row++) {
				// Chunks start at the scrollable area's own left and top, which can be negative
				// when a child lies left of or above the frame's origin.
				int left = scrollableBounds.left + column * chunkWidth;
				int top = scrollableBounds.top + row * chunkHeight;
				Rect chunk = new Rect(left, top, left + chunkWidth, top + chunkHeight);
				List<Overlay> inChunk = new ArrayList<Overlay>();
				for (Overlay child : children) {
					if (Rect.intersects(chunk, boundsOf(child, landscape))) {
						inChunk.add(child);
					}
				}
				// Every cell gets an array, empty when no child meets the chunk, so cells are
				// never null.
				grid[column][row] = inChunk.toArray(new Overlay[inChunk.size()]);
			}
		}

		if (landscape) {
			frame.landscapeScrollableBounds = scrollableBounds;
			frame.landscapeOverlayChunkGrid = grid;
		} else {
			frame.portraitScrollableBounds = scrollableBounds;
			frame.portraitOverlayChunkGrid = grid;
		}
	}

	private static Overlay buildSlideshow(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Rect bounds) {
		SlideshowOverlay slideshow = new SlideshowOverlay(id);
		slideshow.crossFadeImages = attributes.getBoolean("crossFadeImages", slideshow.crossFadeImages);
		slideshow.crossFadeImageDelay = attributes.getFloat("crossFadeImageDelay", slideshow.crossFadeImageDelay);
		slideshow.defaultSelected = attributes.getBoolean("defaultSelected", slideshow.defaultSelected);
		slideshow.autoStart = attributes.getBoolean("autoStart", slideshow.autoStart);
		slideshow.autoStartDelay = attributes.getFloat("autoStartDelay", slideshow.autoStartDelay);
		slideshow.loopCount = attributes.getInt("loopCount", slideshow.loopCount);
		slideshow.reverseImageOrder = attributes.getBoolean("reverseImageOrder", slideshow.reverseImageOrder);
		slideshow.tapEnabled = attributes.getBoolean("tapEnabled", slideshow.tapEnabled);
		slideshow.swipeEnabled = attributes.getBoolean("swipeEnabled", slideshow.swipeEnabled);
		slideshow.swipeStop = attributes.getBoolean("swipeStop", slideshow.swipeStop);
		slideshow.autoTransitionDuration = attributes.getFloat("autoTransitionDuration", slideshow.autoTransitionDuration);
		slideshow.autoPlayStopAtLast = attributes.getBoolean("autoPlayStopAtLast", slideshow.autoPlayStopAtLast);

		SlideshowOverlay.Layout layout = parts.layout;
		// With no layout child, a default layout is made, with display bounds at the overlay's
		// size and no buttons.
		if (layout == null) {
			layout = new SlideshowOverlay.Layout();
		}
		if (layout.displayBounds == null) {
			// Display bounds are in the overlay's own coordinates, so the default starts at 0,0
			// with the overlay's width and height.
			layout.displayBounds = new Rect(0, 0, bounds.width(), bounds.height());
		}
		if (layout.buttons == null) {
			layout.buttons = new ArrayList<SlideshowOverlay.Button>();
		}

		// Button images are sized by the buttons that use them, slides by the display bounds.
		Map<String, Dimension> buttonSizes = new HashMap<String, Dimension>();
		// If two buttons use the same image id, the later button's size wins.
		for (SlideshowOverlay.Button button : layout.buttons) {
			Dimension size = new Dimension(button.bounds.width(), button.bounds.height());
			if (button.defaultId != null) {
				buttonSizes.put(button.defaultId, size);
			}
			if (button.selectedId != null) {
				buttonSizes.put(button.selectedId, size);
			}
		}
		Dimension displaySize = new Dimension(layout.displayBounds.width(), layout.displayBounds.height());
		LinkedHashMap<String, Asset> assets = new LinkedHashMap<String, Asset>();
		for (OverlayAsset asset : parts.assets) {
			// Assets without an id are named "image" plus the number already collected: the third
			// asset gets "image2". A later asset with the same id replaces the value but keeps the
			// earlier position.
			String assetId = asset.id != null ? asset.id : "image" + assets.size();
			// A button's images are sized by the button; every other asset is a slide, sized by
			// the display bounds.
			Dimension size = buttonSizes.containsKey(assetId) ? buttonSizes.get(assetId) : displaySize;
			assets.put(assetId, toAsset(asset, context, size));
		}

		if (landscape) {
			slideshow.landscapeAssets = assets;
			slideshow.landscapeLayout = layout;
		} else {
			slideshow.portraitAssets = assets;
			slideshow.portraitLayout = layout;
		}
		// The SlideshowOverlay is only intermediate: the caller gets the converted
		// MultiStateOverlay.
		return convertSlideshow(slideshow, landscape);
	}

	/**
	 * A slideshow becomes a multi-state overlay with one state per slide (the assets that no
	 * button uses as its image). Each state holds the slide's image at the display bounds and the
	 * layout's buttons; a button shows its selected image in the state it selects, and a click on
	 * it changes to that state (stopping the show first when stopEnabled). Tapping steps to the
	 * next slide, swiping changes slides, and autoStart plays the show when it comes into view.
	 */
	private static MultiStateOverlay convertSlideshow(SlideshowOverlay slideshow, boolean landscape) {
		LinkedHashMap<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
		SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;

		// A button without a defaultId or selectedId adds null here. No asset key is null, because
		// ids were defaulted, so this removes nothing extra.
		Set<String> buttonImages = new HashSet<String>();
		for (SlideshowOverlay.Button button : layout.buttons) {
			buttonImages.add(button.defaultId);
			buttonImages.add(button.selectedId);
		}
		// Slides keep the order of the asset map, which is document order unless duplicate ids
		// merged entries.
		List<String> slides = new ArrayList<String>();
		for (String assetId : assets.keySet()) {
			if (!buttonImages.contains(assetId)) {
				slides.add(assetId);
			}
		}
		if (slideshow.reverseImageOrder) {
			Collections.reverse(slides);
		}

		MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
		// Seconds to milliseconds: a cross-fade delay of 0.5 gives 500 ms. Without cross-fading,
		// state changes take no time.
		multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
		multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
		// The overlay starts hidden unless defaultSelected is set.
		multiState.hiddenUntilTriggered = !slideshow.defaultSelected;
		// Always circular, so stepping past the last slide returns to the first.
		multiState.circularViewEnabled = true;

		for (String slide : slides) {
			MultiStateOverlay.State state = new MultiStateOverlay.State(slide, multiState);
			List<Overlay> children = landscape ? state.landscapeChildren : state.portraitChildren;

			// Child ids combine the slideshow id and the slide id, for example "show.image0".
			// Buttons add ".button" and their index.
			ImageOverlay image = new ImageOverlay(slideshow.id + "." + slide);
			setBounds(image, landscape, new Rect(layout.displayBounds));
			if (landscape) {
				image.landscapeAsset = assets.get(slide);
			} else {
				image.portraitAsset = assets.get(slide);
			}
			children.add(image);

			for (int i = 0; i < layout.buttons.size(); i++) {
				SlideshowOverlay.Button button = layout.buttons.get(i);
				ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + "." + slide + ".button" + i);
				setBounds(buttonOverlay, landscape, new Rect(button.bounds));
				// On the slide a button targets, the button shows its selected image, if it has
				// one; otherwise it shows its default image. For example, a button targeting
				// image1 shows its selectedId image only in state image1.
				Asset normal = assets.get(slide.equals(button.targetId) && button.selectedId != null ? button.selectedId : button.defaultId);
				// The selected image also serves as the pressed image.
				Asset down = button.selectedId == null ? null : assets.get(button.selectedId);
				if (landscape) {
					buttonOverlay.landscapeNormalAsset = normal;
					buttonOverlay.landscapeDownAsset = down;
				} else {
					buttonOverlay.portraitNormalAsset = normal;
					buttonOverlay.portraitDownAsset = down;
				}

				ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
				changeState.target = slideshow.id;
				changeState.state = button.targetId;
				OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				if (button.stopEnabled) {
					StopOverlayAction stop = new StopOverlayAction();
					stop.target = slideshow.id;
					// With stopEnabled, a click first stops the slideshow and then changes state,
					// in sequence.
					click.action = group(OverlayActionGroup.Type.SEQUENCE, stop, changeState);
				} else {
					click.action = changeState;
				}
				buttonOverlay.bindings.add(click);
				children.add(buttonOverlay);
			}

			multiState.states.put(slide, state);
		}
		// The first slide is the initial state. A slideshow whose assets are all button images has
		// no states and a null default.
		multiState.defaultState = slides.isEmpty() ? null : multiState.states.get(slides.get(0));

		if (slideshow.tapEnabled) {
			OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			// true is what readAction passes for a nextState element, so a tap advances to the
			// next slide.
			tap.action = new NextStateOverlayAction(true);
			multiState.bindings.add(tap);
		}
		if (slideshow.autoStart) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			// Seconds to milliseconds: an autoTransitionDuration of 2.5 gives 2500.
			play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
			play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
			play.stopAtEnd = slideshow.autoPlayStopAtLast;
			play.loopCount = slideshow.loopCount;
			OnEventOverlayBinding enterView = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
			// A positive delay plays after a sleep: 1.5 gives a 1500 ms sleep, then the play
			// action. Zero or negative plays at once.
			if (slideshow.autoStartDelay > 0) {
				SleepOverlayAction sleep = new SleepOverlayAction();
				sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
				enterView.action = group(OverlayActionGroup.Type.SEQUENCE, sleep, play);
			} else {
				enterView.action = play;
			}
			multiState.bindings.add(enterView);
		}

		return multiState;
	}

	private static SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser parser) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
		// Null when absent; buildSlideshow then fills it from the overlay's bounds.
		layout.displayBounds = attributes.getRect("displayBounds", null);
		layout.buttons = new ArrayList<SlideshowOverlay.Button>();
		while (nextChild(parser)) {
			if ("button".equals(parser.getName())) {
				Attributes buttonAttributes = new Attributes(parser);
				SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				// A button must name its target slide; a missing targetId fails the whole read.
				button.targetId = buttonAttributes.require("targetId");
				button.bounds = buttonAttributes.getRect("bounds", new Rect(0, 0, 0, 0));
				button.defaultId = buttonAttributes.get("defaultId");
				button.selectedId = buttonAttributes.get("selectedId");
				button.stopEnabled = buttonAttributes.getBoolean("stopEnabled", button.stopEnabled);
				layout.buttons.add(button);
			}
			// Runs for every child, including buttons, whose attributes were already taken. It
			// leaves the parser on that child's end tag for nextChild.
			skipTag(parser);
		}
		return layout;
	}

	private static VideoOverlay buildVideo(String id, Attributes attributes, ArticleContext context) {
		VideoOverlay video = new VideoOverlay(id);
		// Resolved against the article folder; an absent uri leaves it null.
		video.uri = resolve(context.dirUri, attributes.get("uri"));
		video.playInContext = attributes.getBoolean("playInContext", video.playInContext);
		video.showControlsByDefault = attributes.getBoolean("showControlsByDefault", video.showControlsByDefault);
		video.autoStart = attributes.getBoolean("autoStart", video.autoStart);
		video.autoStartDelay = attributes.getInt("autoStartDelay", video.autoStartDelay);
		video.hideWhenFinishedPlaying = attributes.getBoolean("hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
		video.allowPause = attributes.getBoolean("allowPause", video.allowPause);
		return video;
	}

	/**
	 * Assets tagged play and pause, in order: the images shown while playing and while paused.
	 */
	private static AudioOverlay buildAudio(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		AudioOverlay audio = new AudioOverlay(id);
		audio.uri = resolve(context.dirUri, attributes.get("uri"));
		// Play and pause images keep document order and take the overlay's size by default.
		List<Asset> playAssets = assetsTagged(parts.assets, "play", context, boundsSize);
		List<Asset> pauseAssets = assetsTagged(parts.assets, "pause", context, boundsSize);
		if (landscape) {
			audio.landscapePlayAssets = playAssets;
			audio.landscapePauseAssets = pauseAssets;
		} else {
			audio.portraitPlayAssets = playAssets;
			audio.portraitPauseAssets = pauseAssets;
		}
		audio.autoStart = attributes.getBoolean("autoStart", audio.autoStart);
		audio.autoStartDelay = attributes.getInt("autoStartDelay", audio.autoStartDelay);
		audio.continuePlayingInBackground = attributes.getBoolean("continuePlayingInBackground", audio.continuePlayingInBackground);
		return audio;
	}

	/**
	 * Like video, the uri is resolved against the article folder, so relative pages are found in
	 * the article.
	 */
	private static WebviewOverlay buildWebview(String id, Attributes attributes, ArticleContext context) {
		WebviewOverlay webview = new WebviewOverlay(id);
		webview.uri = resolve(context.dirUri, attributes.get("uri"));
		webview.hasSoftBottom = attributes.getBoolean("hasSoftBottom", webview.hasSoftBottom);
		webview.autoStart = attributes.getBoolean("autoStart", webview.autoStart);
		webview.autoStartDelay = attributes.getInt("autoStartDelay", webview.autoStartDelay);
		webview.useTransparentBackground = attributes.getBoolean("useTransparentBackground", webview.useTransparentBackground);
		webview.userInteractionEnabled = attributes.getBoolean("userInteractionEnabled", webview.userInteractionEnabled);
		webview.scaleContentToFit = attributes.getBoolean("scaleContentToFit", webview.scaleContentToFit);
		webview.isTrustedContent = attributes.getBoolean("isTrustedContent", webview.isTrustedContent);
		return webview;
	}

	private static ImagePanOverlay buildImagePan(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		ImagePanOverlay imagePan = new ImagePanOverlay(id);
		Asset asset = toAsset(assetTagged(parts.assets, null), context, boundsSize);
		// The viewport stays null when absent.
		Rect initialViewport = attributes.getRect("initialViewport", null);
		if (landscape) {
			imagePan.landscapeAsset = asset;
			imagePan.landscapeInitialViewport = initialViewport;
		} else {
			imagePan.portraitAsset = asset;
			imagePan.portraitInitialViewport = initialViewport;
		}
		if (attributes.has("anchorPoint")) {
			// anchorPoint must be exactly two comma-separated numbers, for example "0.5,0.5";
			// anything else throws IllegalArgumentException.
			float[] anchor = attributes.getFloats("anchorPoint", 2);
			imagePan.anchorPoint = new PointF(anchor[0], anchor[1]);
		}
		return imagePan;
	}

	/**
	 * The frames are the assets in order.
	 */
	private static ImageSequenceOverlay buildImageSequence(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
		// A null tag makes assetsTagged take every asset, tagged or not, as a frame in document
		// order.
		List<Asset> frames = assetsTagged(parts.assets, null, context, boundsSize);
		if (landscape) {
			sequence.landscapeAssets = frames;
		} else {
			sequence.portraitAssets = frames;
		}
		sequence.circularViewEnabled = attributes.getBoolean("circularViewEnabled", sequence.circularViewEnabled);
		sequence.swipeEnabled = attributes.getBoolean("swipeEnabled", sequence.swipeEnabled);
		sequence.tapEnabled = attributes.getBoolean("tapEnabled", sequence.tapEnabled);
		sequence.framesPerSecond = attributes.getFloat("framesPerSecond", sequence.framesPerSecond);
		sequence.autoStart = attributes.getBoolean("autoStart", sequence.autoStart);
		sequence.autoStartDelay = attributes.getInt("autoStartDelay", sequence.autoStartDelay);
		sequence.loopCount = attributes.getInt("loopCount", sequence.loopCount);
		sequence.autoPlayStopAtLast = attributes.getBoolean("autoPlayStopAtLast", sequence.autoPlayStopAtLast);
		sequence.reverseImageOrder = attributes.getBoolean("reverseImageOrder", sequence.reverseImageOrder);
		return sequence;
	}

	/**
	 * The six faces are the first six assets in order.
	 */
	private static PanoramaOverlay buildPanorama(String id, Attributes attributes, OverlayParts parts, ArticleContext context, boolean landscape, Dimension boundsSize) {
		PanoramaOverlay panorama = new PanoramaOverlay(id);
		// The panorama's own array is filled in place. With fewer assets than slots, the rest stay
		// as they were, and extra assets are ignored.
		Asset[] faces = landscape ? panorama.landscapeAssets : panorama.portraitAssets;
		for (int i = 0; i < faces.length && i < parts.assets.size(); i++) {
			faces[i] = toAsset(parts.assets.get(i), context, boundsSize);
		}
		panorama.upLimit = attributes.getFloat("upLimit", panorama.upLimit);
		panorama.downLimit = attributes.getFloat("downLimit", panorama.downLimit);
		panorama.leftLimit = attributes.getFloat("leftLimit", panorama.leftLimit);
		panorama.rightLimit = attributes.getFloat("rightLimit", panorama.rightLimit);
		panorama.rotX = attributes.getFloat("rotX", panorama.rotX);
		panorama.rotY = attributes.getFloat("rotY", panorama.rotY);
		panorama.initialFieldOfView = attributes.getFloat("initialFieldOfView", panorama.initialFieldOfView);
		panorama.minFieldOfView = attributes.getFloat("minFieldOfView", panorama.minFieldOfView);
		panorama.maxFieldOfView = attributes.getFloat("maxFieldOfView", panorama.maxFieldOfView);
		panorama.useRectilinearFieldOfView = attributes.getBoolean("useRectilinearFieldOfView", panorama.useRectilinearFieldOfView);
		return panorama;
	}

	private static AdOverlay buildAd(String id, Attributes attributes, OverlayParts parts) {
		AdOverlay ad = new AdOverlay(id);
		ad.provider = attributes.get("provider", ad.provider);
		ad.slotName = attributes.get("slotName", ad.slotName);
		// The ad's keywords and key-values come from child elements, not attributes, which is why
		// OverlayParts collects them.
		ad.keywords.addAll(parts.keywords);
		ad.blockingKeywords.addAll(parts.blockingKeywords);
		ad.keyValues.putAll(parts.keyValues);
		return ad;
	}

	/**
	 * Bounds are read and written in one orientation at a time, matching the list the overlay was
	 * read from.
	 */
	private static Rect boundsOf(Overlay overlay, boolean landscape) {
		return landscape ? overlay.landscapeBounds : overlay.portraitBounds;
	}

	private static void setBounds(Overlay overlay, boolean landscape, Rect bounds) {
		if (landscape) {
			overlay.landscapeBounds = bounds;
		} else {
			overlay.portraitBounds = bounds;
		}
	}

	//endregion

	//region Bindings and actions

	/**
	 * An onEvent binding holds one action; several are run in sequence.
	 */
	private static OnEventOverlayBinding readOnEventBinding(XmlPullParser parser) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		// The event type comes from the type attribute; target stays null when absent.
		OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(attributes.get("type")));
		binding.target = attributes.get("target");
		// readActions reads up to the binding's end tag, so no skipTag is needed here. With no
		// actions, binding.action stays null.
		List<BaseOverlayAction> actions = readActions(parser);
		if (actions.size() == 1) {
			binding.action = actions.get(0);
		} else if (!actions.isEmpty()) {
			OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
			sequence.actions = actions;
			binding.action = sequence;
		}
		return binding;
	}

	private static MatchOverlayBinding readMatchBinding(XmlPullParser parser) throws XmlPullParserException, IOException {
		Attributes attributes = new Attributes(parser);
		MatchOverlayBinding binding = new MatchOverlayBinding();
		binding.target = attributes.get("target");
		// All match fields are optional and stay null when absent.
		binding.attributeToMatch = attributes.get("attributeToMatch");
		binding.valueToMatch = attributes.get("valueToMatch");
		binding.attributeToSet = attributes.get("attributeToSet");
		binding.valueToSetIfMatch = attributes.get("valueToSetIfMatch");
		binding.valueToSetIfNoMatch = attributes.get("valueToSetIfNoMatch");
		// Moves past any nested content, leaving the parser on the match element's end tag.
		skipTag(parser);
		return binding;
	}

	/**
	 * Reads the action elements inside the current element, up to its end tag.
	 */
	private static List<BaseOverlayAction> readActions(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
		// Unknown action elements come back as null and are dropped; nested groups recurse through
		// readAction.
		while (nextChild(parser)) {
			BaseOverlayAction action = readAction(parser);
			if (action != null) {
				actions.add(action);
			}
		}
		return actions;
	}

	private static BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		// Captured while the parser is on the action's start tag, before readActions or skipTag
		// move it.
		Attributes attributes = new Attributes(parser);
		BaseOverlayAction action;

		if ("group".equals(name)) {
			// The group type defaults to sequence. readActions leaves the parser on the group's
			// end tag, so this branch returns without skipTag and without the shared target and
			// loopCount handling below.
			OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attributes.get("type", OverlayActionGroup.Type.SEQUENCE.toString())));
			group.actions = readActions(parser);
			group.loopCount = attributes.getInt("loopCount", group.loopCount);
			return group;
		}

		if ("start".equals(name)) {
			StartOverlayAction start = new StartOverlayAction();
			start.stopAtEnd = attributes.getBoolean("stopAtEnd", start.stopAtEnd);
			action = start;
		} else if ("stop".equals(name)) {
			action = new StopOverlayAction();
		} else if ("pause".equals(name)) {
			action = new PauseOverlayAction();
		} else if ("reset".equals(name)) {
			action = new ResetOverlayAction();
		} else if ("changeState".equals(name)) {
			ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
			changeState.state = attributes.require("state");
			action = changeState;
		} else if ("nextState".equals(name) || "previousState".equals(name)) {
			// The flag is true for nextState and false for previousState.
			NextStateOverlayAction nextState = new NextStateOverlayAction("nextState".equals(name));
			nextState.stopAtEnd = attributes.getBoolean("stopAtEnd", nextState.stopAtEnd);
			action = nextState;
		} else if ("playSlideshow".equals(name)) {
			PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
			play.reverseDirection = attributes.getBoolean("reverseDirection", play.reverseDirection);
			play.stateTransitionDurationInMs = attributes.getInt("stateTransitionDurationInMs", play.stateTransitionDurationInMs);
			play.delayInMs = attributes.getInt("delayInMs", play.delayInMs);
			play.stopAtEnd = attributes.getBoolean("stopAtEnd", play.stopAtEnd);
			play.toggle = attributes.getBoolean("toggle", play.toggle);
			action = play;
		} else if ("setProperty".equals(name)) {
			SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
			setProperty.propertyName = attributes.require("propertyName");
			setProperty.propertyValue = attributes.get("propertyValue");
			action = setProperty;
		} else if ("sleep".equals(name)) {
			SleepOverlayAction sleep = new SleepOverlayAction();
			sleep.timeInMs = attributes.getInt("timeInMs", sleep.timeInMs);
			action = sleep;
		} else if ("openLink".equals(name)) {
			// The link is required and kept unresolved; both flags default to false.
			String uri = attributes.require("uri");
			action = new OpenLinkAction(Uri.parse(uri),
					attributes.getBoolean("requestConfirmation", false),
					attributes.getBoolean("openInApp", false));
		} else {
			// The unknown element is consumed so the caller's nextChild continues with its next
			// sibling.
			skipTag(parser);
			return null;
		}

		// Only OverlayAction subclasses take a target; other actions, such as OpenLinkAction,
		// ignore the attribute.
		if (action instanceof OverlayAction) {
			((OverlayAction) action).target = attributes.get("target");
		}
		action.loopCount = attributes.getInt("loopCount", action.loopCount);
		// Moves past any content to this action's end tag, as readActions expects before its next
		// nextChild.
		skipTag(parser);
		return action;
	}

	/**
	 * Groups made here get no loopCount of their own, so it keeps the group's initial value.
	 */
	private static OverlayActionGroup group(OverlayActionGroup.Type type, BaseOverlayAction... actions) {
		OverlayActionGroup group = new OverlayActionGroup(type);
		group.actions = new ArrayList<BaseOverlayAction>();
		Collections.addAll(group.actions, actions);
		return group;
	}

	//endregion

	//region Parsing helpers

	/**
	 * Moves to the next child element of the element the parser is in.
	 *
	 * @return true on the child's start tag, false on the element's own end tag.
	 */
	private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Text, comments and other events are passed over. After a true result, the caller must
		// consume the child before calling again, by reading it to its end tag or with skipTag;
		// otherwise the child's own children would be taken for siblings.
		while (true) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				return true;
			case XmlPullParser.END_TAG:
				return false;
			case XmlPullParser.END_DOCUMENT:
				// A document that ends before the element closes fails here rather than looping
				// forever.
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			default:
				break;
			}
		}
	}

	/**
	 * The trimmed text of the element the parser is on; the parser is left on its end tag.
	 */
	private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The trailing block runs only when the parser is still on the start tag after the text
		// read.
		String text = readXmlTextNoFail(parser);
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			skipTag(parser);
			while (nextChild(parser)) {
				skipTag(parser);
			}
		}
		// The result is trimmed: "  sports \n" gives "sports".
		return text.trim();
	}

	/**
	 * Resolves a source against the article's folder. Absolute Uris (http:, navto: ...) stay as
	 * they are. Null stays null.
	 */
	private static Uri resolve(Uri base, String source) {
		// An empty source is treated like a missing one.
		if (source == null || source.length() == 0) {
			return null;
		}
		return UriUtils.resolveUri(base, source);
	}

	private static String toString(Uri uri) {
		return uri == null ? null : uri.toString();
	}

	private static String emptyToNull(String text) {
		return text == null || text.length() == 0 ? null : text;
	}

	private static void close(InputStream inputStream) {
		if (inputStream != null) {
			try {
				// A close failure is logged, not thrown, so it cannot replace the parse result or
				// an exception from the try.
				inputStream.close();
			} catch (IOException e) {
				DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
			}
		}
	}

	/**
	 * What is known while an article's manifest is read.
	 */
	private static final class ArticleContext {
		/**
		 * The article folder as a file Uri, the base for every relative source in the article.
		 */
		final Uri dirUri;
		/**
		 * Overlays without an id are named after their type and this count.
		 */
		int unnamedOverlays = 0;

		/**
		 * One context is built per article manifest read.
		 */
		ArticleContext(File articleDir) {
			dirUri = Uri.fromFile(articleDir);
		}
	}

	/**
	 * The attributes of a start tag, taken while the parser is on it, with typed getters. A getter
	 * given a default returns it for a missing attribute; a malformed value throws
	 * IllegalArgumentException.
	 */
	private static final class Attributes {
		/**
		 * The values are copied at construction, so getters still work after the parser has moved
		 * on. _parser is kept only so that require can report where the error was.
		 */
		private final Map<String, String> _values = new HashMap<String, String>();
		private final XmlPullParser _parser;

		Attributes(XmlPullParser parser) {
			_parser = parser;
			// Names are taken as the parser reports them. A repeated name would keep the last
			// value.
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				_values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
		}

		boolean has(String name) {
			return _values.containsKey(name);
		}

		String get(String name) {
			return _values.get(name);
		}

		String get(String name, String defaultValue) {
			String value = _values.get(name);
			return value != null ? value : defaultValue;
		}

		String require(String name) throws XmlPullParserException {
			String value = _values.get(name);
			if (value == null) {
				// A missing required attribute is an XML error, not an IllegalArgumentException;
				// both end up as FolioReaderException.
				throw new XmlPullParserException("Missing attribute " + name, _parser, null);
			}
			return value;
		}

		Boolean getBoolean(String name) {
			String value = _values.get(name);
			if (value == null) {
				return null;
			}
			// Matching ignores case, so "TRUE" is accepted, but "1" or "yes" throws.
			if ("true".equalsIgnoreCase(value)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(value)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Attribute " + name + " is not a boolean: " + value);
		}

		boolean getBoolean(String name, boolean defaultValue) {
			Boolean value = getBoolean(name);
			return value != null ? value : defaultValue;
		}

		Integer getInteger(String name) {
			String value = _values.get(name);
			// The value is trimmed, so " 12 " gives 12; text that is not an integer throws
			// NumberFormatException.
			return value == null ? null : Integer.valueOf(value.trim());
		}

		int getInt(String name, int defaultValue) {
			Integer value = getInteger(name);
			return value != null ? value : defaultValue;
		}

		float getFloat(String name, float defaultValue) {
			String value = _values.get(name);
			// The value is trimmed before parsing; an unreadable number throws
			// NumberFormatException.
			return value == null ? defaultValue : Float.parseFloat(value.trim());
		}

		/**
		 * Numbers separated by commas.
		 */
		float[] getFloats(String name, int count) {
			// Precondition: the attribute is present. Both callers, getRect and buildImagePan,
			// check has first.
			String[] parts = _values.get(name).split(",");
			// The count must match exactly: "1,2,3" read as a rect throws.
			if (parts.length != count) {
				throw new IllegalArgumentException("Attribute " + name + " needs " + count + " numbers");
			}
			float[] result = new float[count];
			for (int i = 0; i < count; i++) {
				result[i] = Float.parseFloat(parts[i].trim());
			}
			return result;
		}

		/**
		 * A rectangle written "x,y,width,height".
		 */
		Rect getRect(String name, Rect defaultValue) {
			if (!has(name)) {
				return defaultValue;
			}
			float[] values = getFloats(name, 4);
			// Each number is rounded separately. "10.4,20.6,100.5,50" gives x=10 and y=21, then
			// right=10+101=111 and bottom=21+50=71.
			int x = Math.round(values[0]);
			int y = Math.round(values[1]);
			return new Rect(x, y, x + Math.round(values[2]), y + Math.round(values[3]));
		}

		/**
		 * The size in the width and height attributes, or the default when either is missing.
		 */
		Dimension getDimension(Dimension defaultValue) {
			// Both attributes are needed; a width alone falls back to the default.
			if (!has("width") || !has("height")) {
				return defaultValue;
			}
			return new Dimension(getInt("width", 0), getInt("height", 0));
		}

		/**
		 * A colour as Color.parseColor reads it: #RRGGBB or #AARRGGBB.
		 */
		int getColor(String name, int defaultValue) {
			String value = _values.get(name);
			// A colour Color.parseColor cannot read throws IllegalArgumentException, which
			// surfaces as a reader failure.
			return value == null ? defaultValue : Color.parseColor(value.trim());
		}

		Version getVersion(String name, Version defaultValue) {
			String value = _values.get(name);
			// The version text is trimmed before Version.fromString reads it.
			return value == null ? defaultValue : Version.fromString(value.trim());
		}

		/**
		 * A date written yyyy-MM-dd'T'HH:mm:ss'Z' or yyyy-MM-dd, in UTC.
		 */
		Date getDate(String name) {
			String value = _values.get(name);
			if (value == null) {
				return null;
			}
			// Patterns are tried in DATE_FORMATS order; the first that parses wins.
			for (String format : DATE_FORMATS) {
				// SimpleDateFormat keeps mutable state while parsing, so a new one is made for
				// each attempt instead of being shared.
				SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
				// Parsed in UTC, so a date-only value means midnight UTC, whatever the device's
				// time zone.
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					// DateFormat.parse(String) may stop before the end of the text, which is why
					// the longer pattern is tried first.
					return dateFormat.parse(value.trim());
				} catch (ParseException e) {
					// try the next format
				}
			}
			// Reached only when no pattern matched.
			throw new IllegalArgumentException("Attribute " + name + " is not a date: " + value);
		}

		/**
		 * Words separated by spaces or commas.
		 */
		List<String> getList(String name) {
			List<String> result = new ArrayList<String>();
			String value = _values.get(name);
			if (value != null) {
				// Splits on runs of whitespace or commas: "a, b  c" gives a, b and c. A leading
				// separator yields an empty first word, which the length check drops.
				for (String word : value.split("[\\s,]+")) {
					if (word.length() > 0) {
						result.add(word);
					}
				}
			}
			return result;
		}
	}

	//endregion
}
