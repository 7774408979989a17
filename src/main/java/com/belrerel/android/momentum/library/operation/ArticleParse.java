/*
 * Parses an article's Folio.xml manifest into an ArticleDescriptor and applies it to the article
 * as an Operation step. The constructor stores the article and binding flag and makes the article
 * the operation's owner. doWork relies on the injected fields already being set: it opens the
 * manifest through the stream factory and parses it with the XML reader. Missing-file and parse
 * failures are sent as client events and logged, then rethrown.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.FolioReaderException;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.logging.LoggingService;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> {

	private Article _article;
	
	@Inject LoggingService _loggingService;
	@Inject FileUtils _fileUtils;
	@Inject StreamFactory _streamFactory;
	@Inject PersistenceManager _persistenceManager;
	@Inject FolioXmlReader _folioXmlReader;
	/**
	 * Handed unchanged to readArticleFolioXml along with the manifest stream and article
	 * directory.
	 */
	boolean _isRightBinding = false;
	
	public ArticleParse(Article article, boolean isRightBinding) {
		super(true);
		_article = article;
		_isRightBinding = isRightBinding;
		this.setOwner(article);
	}
	@Override
	public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException,Throwable {
		try {
			File articleDirectory = _article.getRoot();
			// The manifest path is the article root's absolute path, then the platform separator,
			// then Folio.xml.
			File manifest = _fileUtils.createFile(articleDirectory.getAbsolutePath() + File.separatorChar + "Folio.xml");
			InputStream manifestStream = _streamFactory.createFileInputStream(manifest);
			 
			ArticleDescriptor articleToPersist = _folioXmlReader.readArticleFolioXml(manifestStream, articleDirectory, _isRightBinding);
			
			// Applies the parsed descriptor to the article under the operation's _key.
			_article.updateWith(_key, articleToPersist);
		} catch (FileNotFoundException fnfe) {
			// Client event with the MISSING_DATA error type, tied to the folio id and article id.
			_loggingService.createLogBuilder()
				.setIssueId(_article.getFolio().getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
				.setArticleId(_article.getId())
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
				.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, fnfe, "Article manifest was not found %s", (Object)null);
			// Rethrown so the operation still ends with this exception; throwables of other types
			// pass through without either log.
			throw fnfe;
		}  catch (FolioReaderException fre) {
			// Same client event as above but with the XML_PARSE error type.
			_loggingService.createLogBuilder()
				.setIssueId(_article.getFolio().getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
				.setArticleId(_article.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
					.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, fre, "Exception thrown while reading folio.");
			throw fre;
		}
	}
}
