package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Supports selection of folio rendition based on resolution of display
 * and currently selected orientation.
 *
 */

@Singleton
public class RenditionUtils {

	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject FolioDescriptorUtils _folioDescriptorUtils;
	
	@Inject
	public RenditionUtils() {
	}

	/**
	 * Creates a new list of folio descriptors. The new list will have any duplicate folios replaced with the most
	 * appropriate rendition.
	 */
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folioList) {
		// Keys are issueId, plus "_" and subpath for stage folios, so separate stage folios of one
		// issue are not merged. Each key ends up holding one chosen rendition.
		Map<String, FolioDescriptor> folios = new HashMap<String, FolioDescriptor>();
		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
		Orientation currentOrientation = _deviceUtils.getDefaultOrientation();
		
		for (FolioDescriptor folio : folioList) {
			String key = folio.issueId;
			if (_folioDescriptorUtils.isStage(folio) == true) {
				key = key + "_" + folio.subpath;
			}
			
			// An already viewable entry is never replaced. A non-viewable entry gives way to any
			// viewable folio, then to a better rendition, then to an earlier date.
			FolioDescriptor match = folios.get(key);
			if (match == null) {
				// no matching folio in filtered list yet, so add this folio
				folios.put(key, folio);
			} else if (_folioDescriptorUtils.isViewable(match) == false) {
				// we dont do anything if we find a match that is already viewable

				// if match is not viewable, then we want a viewable folio or the best rendition if neither is viewable
				if (_folioDescriptorUtils.isViewable(folio) == true) {
					// folio is viewable, so we prefer this as the folio to use
					folios.put(key, folio);
				} else {
					// A positive result means the incoming folio ranks above the one already
					// stored.
					int compare = compareFolioRenditions(folio, match, portraitDisplaySpace, landscapeDisplaySpace, currentOrientation);
					if (compare > 0) {
						// we found a better match
						folios.put(key, folio);
					} else if (compare == 0 && folio.date != null) {
						// everything is the same, so prefer the folio with a date, or the one with the earlier date
						Date folioDate = folio.date;
						// On a tie, a folio without a date never replaces the stored one. A dated
						// folio replaces an undated one or a later-dated one.
						Date matchDate = match.date;
						if (matchDate == null || folioDate.before(matchDate) == true) {
							folios.put(key, folio);
						}
					}
				}
			}
		}
		
		// The result follows HashMap order, not the order of the input list.
		return new ArrayList<FolioDescriptor>(folios.values());
	}

	/**
	 * The pixel count is narrow times wide, for example 768 x 1024 = 786432.
	 */
	protected Integer getFolioPixelCount(FolioDescriptor folio) {
		TargetDimension target = folio.targetDimensions;
		
		return target.narrowDimension * target.wideDimension;
	}
	
	/**
	 * Each orientation scores 1 when the folio is at least as large as the display in both
	 * dimensions. A null set of supported orientations counts as both. Portrait compares narrow
	 * with width, and landscape compares narrow with height.
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {
		Map<Orientation, Integer> ratings = new HashMap<Orientation, Integer>();
		ratings.put(Orientation.LANDSCAPE, 0);
		ratings.put(Orientation.PORTRAIT, 0);

		SupportedOrientations orientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension target = folio.targetDimensions;
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.PORTRAIT_ONLY) {
			// folio supports portrait, so check for match
			boolean isLarger = (target.narrowDimension >= portraitDisplaySpace.width)
					&& (target.wideDimension >= portraitDisplaySpace.height); 
			if (isLarger == true) {
				ratings.put(Orientation.PORTRAIT, 1);
			}
		}
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			// folio supports landscape, so check for match
			boolean isLarger = (target.narrowDimension >= landscapeDisplaySpace.height)
					&& (target.wideDimension >= landscapeDisplaySpace.width); 
			if (isLarger == true) {
				ratings.put(Orientation.LANDSCAPE, 1);
			}
		}
	
		return ratings;
	}
	
	/**
	 * Returns the display area left unfilled when the folio is scaled to fit each orientation, so
	 * smaller is better. Unsupported orientations stay at Integer.MAX_VALUE so they always lose.
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea (FolioDescriptor folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace) {
		Map<Orientation, Integer> area = new HashMap<Orientation, Integer>();
		area.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		area.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

		SupportedOrientations orientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension target = folio.targetDimensions;
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.PORTRAIT_ONLY) {
			// folio supports portrait, so check for match
			
			int narrowDim = portraitDisplaySpace.height;
			// This scales the folio to the display height. For example, a 600x1024 target on a
			// 768x1024 portrait display gives 600, so the unfilled area is 1024 * (768 - 600) =
			// 172032.
			int wideDim = (int)(((float)target.narrowDimension * narrowDim) / (float)target.wideDimension);
			if (wideDim > portraitDisplaySpace.width) {
				wideDim = portraitDisplaySpace.width;
				// If the scaled folio is too wide, it is fitted to the width and the leftover
				// height is used instead. For example, an 800x1024 target on 768x1024 gives 1024 *
				// 768 / 800 = 983, so the area is (1024 - 983) * 768 = 31488.
				narrowDim = (int)(((float)target.wideDimension * wideDim) / (float)target.narrowDimension);
				narrowDim = portraitDisplaySpace.height - narrowDim;
			}
			else {
				wideDim = portraitDisplaySpace.width - wideDim;
			}
			
			area.put(Orientation.PORTRAIT, narrowDim * wideDim);
		}
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			// folio supports landscape, so check for match
			
			int narrowDim = landscapeDisplaySpace.height;
			// Landscape uses the inverse ratio, because the folio's wide side runs along the
			// display width.
			int wideDim = (int)(((float)target.wideDimension * narrowDim) / (float)target.narrowDimension);
			if (wideDim > landscapeDisplaySpace.width) {
				wideDim = landscapeDisplaySpace.width;
				narrowDim = (int)(((float)target.narrowDimension * wideDim) / (float)target.wideDimension);
				narrowDim = landscapeDisplaySpace.height - narrowDim;
			}
			else {
				wideDim = landscapeDisplaySpace.width - wideDim;
			}
			
			area.put(Orientation.LANDSCAPE, narrowDim * wideDim);
		}
		
		return area;
	}
	
	/**
	 * An exact size match scores 2 in the current orientation and 1 in the other, otherwise 0. The
	 * sum of both orientations is at most 3.
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio, Dimension portraitDisplaySpace,
			Dimension landscapeDisplaySpace, Orientation currentOrientation) {
		Map<Orientation, Integer> matchRatings = new HashMap<Orientation, Integer>();
		matchRatings.put(Orientation.LANDSCAPE, 0);
		matchRatings.put(Orientation.PORTRAIT, 0);

		SupportedOrientations orientations = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
		TargetDimension target = folio.targetDimensions;
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.PORTRAIT_ONLY) {
			// folio supports portrait, so check for match
			boolean narrow = (target.narrowDimension == portraitDisplaySpace.width);
			boolean wide = (target.wideDimension == portraitDisplaySpace.height); 
			if ( narrow == true && wide == true ) {
				// could select portrait, set to match with current and less when not current
				matchRatings.put(Orientation.PORTRAIT, (currentOrientation == Orientation.PORTRAIT
						? 2 : 1));
			}
		}
		
		if (orientations == null || orientations == SupportedOrientations.BOTH
				|| orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			// folio supports landscape, so check for match
			boolean narrow = (target.narrowDimension == landscapeDisplaySpace.height);
			boolean wide = (target.wideDimension == landscapeDisplaySpace.width); 
			if ( narrow == true && wide == true ) {
				// could select landscape, set to match with current and less when not current
				matchRatings.put(Orientation.LANDSCAPE, (currentOrientation == Orientation.LANDSCAPE
						? 2 : 1));
			}
		}
	
		return matchRatings;
	}
	
	/**
	 * The result is positive when filteredFolio is the better rendition. The criteria in order are
	 * exact match, then covering the display, then pixel count, then smallest letterbox area.
	 */
	protected int compareFolioRenditions(FolioDescriptor filteredFolio, FolioDescriptor newFolio,
			Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation currentOrientation) {
		
		// calculate match ratings for existing filtered folio
		Map<Orientation, Integer> ratings = matchDisplaySpace(filteredFolio, portraitDisplaySpace, landscapeDisplaySpace, currentOrientation);
		Integer filteredFolioRating = ratings.get(Orientation.PORTRAIT) + ratings.get(Orientation.LANDSCAPE);
		
		// calculate ratings for new folio
		ratings = matchDisplaySpace(newFolio, portraitDisplaySpace, landscapeDisplaySpace, currentOrientation);
		Integer newFolioRating = ratings.get(Orientation.PORTRAIT) + ratings.get(Orientation.LANDSCAPE);
		
		int compare = 0;
		// If either folio matches exactly, the higher match sum decides, and a lower sum never
		// falls through to the size checks.
		if (filteredFolioRating > 0 || newFolioRating > 0) {
			compare = filteredFolioRating.compareTo(newFolioRating);
		} else {
			// neither is a perfect match so we choose one that is bigger than the display if possible
			ratings = largerThanDisplaySpace(filteredFolio, portraitDisplaySpace, landscapeDisplaySpace);
			Integer filteredFolioBigger = ratings.get(Orientation.PORTRAIT) + ratings.get(Orientation.LANDSCAPE);

			ratings = largerThanDisplaySpace(newFolio, portraitDisplaySpace, landscapeDisplaySpace);
			Integer newFolioBigger = ratings.get(Orientation.PORTRAIT) + ratings.get(Orientation.LANDSCAPE);

			// The product is 0 when at least one folio covers the display in neither orientation.
			// Only when both cover it does the comparison fall to letterbox area.
			if (filteredFolioBigger * newFolioBigger == 0) {
				// we can only choose bigger if both are bigger or both are smaller
				if (filteredFolioBigger != newFolioBigger) {
					// we have a winner on bigger (choose bigger)
					compare = filteredFolioBigger.compareTo(newFolioBigger);
				} else {
					// choose the folio with higher pixel count
					Integer filteredFolioPixels = getFolioPixelCount(filteredFolio);
					// When neither folio covers the display, the higher pixel count wins.
					Integer newFolioPixels = getFolioPixelCount(newFolio);
					compare = filteredFolioPixels.compareTo(newFolioPixels);
				}
			} else {
				// we are left to choosing the folio with the smallest letter box area
				ratings = getFolioLetterBoxArea(filteredFolio, portraitDisplaySpace, landscapeDisplaySpace);
				// The current orientation is compared first, and the other orientation only breaks
				// ties.
				filteredFolioRating = ratings.get(currentOrientation);
				ratings = getFolioLetterBoxArea(newFolio, portraitDisplaySpace, landscapeDisplaySpace);
				newFolioRating = ratings.get(currentOrientation);
				
				// we are inverting the compare -- smaller area is better
				compare = -filteredFolioRating.compareTo(newFolioRating);
				if (compare == 0) {
					// we have to compare against the non-selected orientation's area
					Orientation otherOrientation = (currentOrientation == Orientation.PORTRAIT
							? Orientation.LANDSCAPE : Orientation.PORTRAIT);
					ratings = getFolioLetterBoxArea(filteredFolio, portraitDisplaySpace, landscapeDisplaySpace);
					filteredFolioRating = ratings.get(otherOrientation);
					ratings = getFolioLetterBoxArea(newFolio, portraitDisplaySpace, landscapeDisplaySpace);
					newFolioRating = ratings.get(otherOrientation);
					compare = -filteredFolioRating.compareTo(newFolioRating);
				}
			}
		}
		
		return compare;
	}

}
