/*
 * Answers 'folioDataService' requests from JavaScript about the folio currently held by
 * FolioViewModel: article counts, metadata of an article relative to the current one, and the
 * current article and page position. Each request carries a method and an optional callbackId.
 * Replies go through sendUpdate, wrapped in an 'update' object that holds either status 1 with the
 * data or status 0 with an error code and message.
 */
package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService
{

	@Inject
	FolioDataApi(FolioViewModel folioViewModel,
			FolioViewUtils folioViewUtils)
	{
		_folioViewModel = folioViewModel;
		_folioViewUtils = folioViewUtils;
	}

	@Override
	public String getName() 
	{
		return "folioDataService";
	}

	@Override
	protected JSONObject getInitJson() 
	{
		JSONObject initJSON = null;

		try
		{
			initJSON = new JSONObject();
			JSONObject updateJSON = new JSONObject();
			initJSON.put("path", getName());

			// get the current folio
			Folio folio = _folioViewModel.getCurrentFolio();
			if (folio != null)
			{
				// Both totals are the folio's full article count, so the two values are always
				// equal.
				updateJSON.put("totalArticlesInFolio", folio.getArticles().size());
				updateJSON.put("totalArticlesInSection", folio.getArticles().size());
			}

			initJSON.put("update", updateJSON);
		}
		catch(JSONException ex)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			initJSON = null;
		}

		return initJSON;
	}

	@Override
	protected void call(JsApiAction callAction)
	{
		try {
			String methodString = callAction.data.getString("method");
			// optInt gives 0 when callbackId is absent, so the reply then goes to callback 0.
			int callbackId = callAction.data.optInt("callbackId");

			// get the current folio
			Folio folio = _folioViewModel.getCurrentFolio();
			// With no current folio, no reply is sent, not even an error.
			if (folio != null)
			{
				if (methodString.equals("getTotalArticlesInSection")) 
				{
					JSONObject updateJSON = new JSONObject();
					updateJSON.put("totalArticlesInSection",  folio.getArticles().size());
					sendSuccessUpdate(updateJSON, callbackId);
				}
				else if (methodString.equals("getArticleMetaData")) 
				{
					// relativeIndex defaults to 0, which asks for the current article.
					int relativeIndex = callAction.data.optInt("relativeIndex");
					sendArticleMetadata(folio,relativeIndex, callbackId);
				}
				else if (methodString.equals("getArticlePosition")) 
				{
					sendCurrentArticlePosition(folio, callbackId);
				}
				else 
				{
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", methodString);					
				}
			}

		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");

		}
	}

	private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException 
	{
		JSONObject articlePositionJSON = new JSONObject();
		// The folio's focus index selects the article and is reported for both folio and section.
		// The page number is the article's own focus index.
		int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
		Article article = folio.getArticles().get(currentArticleIndex);

		articlePositionJSON.put("currentIndexInFolio", currentArticleIndex);
		articlePositionJSON.put("currentIndexInSection", currentArticleIndex);
		articlePositionJSON.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
		articlePositionJSON.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));

		sendSuccessUpdate(articlePositionJSON, callbackId);
	}

	private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException
	{
		// The offset follows reading direction. With focus 4 and relativeIndex 1, a left-binding
		// folio gives 5 and a right-binding folio gives 3.
		int currentArticleIdx = folio.getScrollPosition().getFocusIndex();			
		int articleIdx = currentArticleIdx;
		if (folio.isRightBinding()) 
		{
			articleIdx -= relativeIndex;
		}
		else {
			articleIdx += relativeIndex;
		}

		// An index out of range yields NO_VALID_DATA. An index in range whose article manifest is
		// not loaded yields ARTICLE_NOT_DOWNLOADED.
		if ((articleIdx >= 0) && (articleIdx < folio.getArticles().size()))
		{
			Article article = folio.getArticles().get(articleIdx);
			if (article.isArticleManifestLoaded())
			{
				JSONObject articleJSON = new JSONObject();
				articleJSON.put("title", article.getTitle());
				articleJSON.put("description", article.getDescription());
				articleJSON.put("author", article.getAuthor());
				articleJSON.put("kicker", article.getKicker());												
				articleJSON.put("articleTOCPreviewURL", article.getTocThumbnail());
				articleJSON.put("isHorizontalSwipeOnly",_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);												
				articleJSON.put("hasFreePreview", false);

				sendSuccessUpdate(articleJSON, callbackId);
			}
			else {
				sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
			}
		}
		else {
			sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
		}
	}

	private void sendSuccessUpdate(JSONObject responseData, int callbackId) throws JSONException
	{
		JSONObject jsonMessage = new JSONObject();
		// status and callbackId are written into the caller's object itself, so that object is
		// changed.
		responseData.put("status", 1);
		responseData.put("callbackId", callbackId);
		jsonMessage.put("update", responseData);
		sendUpdate(jsonMessage);
	}

	private void sendErrorUpdate(int callbackId, FolioDataError folioError) throws JSONException
	{
		JSONObject jsonMessage = new JSONObject();
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("status", 0);
		jsonUpdate.put("callbackId", callbackId);
		// The error code is the enum ordinal: NO_VALID_DATA is 0 and ARTICLE_NOT_DOWNLOADED is 1.
		// Reordering the constants changes the codes JavaScript sees.
		jsonUpdate.put("errorCode", folioError.ordinal());
		jsonUpdate.put("errorMessage", folioError.toString());

		jsonMessage.put("update", jsonUpdate);
		sendUpdate(jsonMessage);
	}

	private enum FolioDataError {
		NO_VALID_DATA("Relative index value is not in range"),
		ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

		FolioDataError(String message)
		{
			_errorMessage = message;
		}

		/**
		 * Returns the message text, which is what gets sent as errorMessage.
		 */
		public String toString()
		{
			return _errorMessage;
		}

		String _errorMessage;
	}

	private FolioViewModel _folioViewModel;
	private FolioViewUtils _folioViewUtils;
}
