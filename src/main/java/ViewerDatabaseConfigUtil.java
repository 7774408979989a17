/*
 * Writes an OrmLite table configuration file named ormlite_config.txt for a fixed list of
 * persisted classes when main is run. The CLASSES array is the only input to the writer, so a
 * model class left out of it gets no entry in the written config.
 */
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioUpdate;
import com.belrerel.android.momentum.library.operation.SectionDownload;
import com.belrerel.android.momentum.library.operation.SectionUpdate;
import com.belrerel.android.momentum.library.preview.FolioPreviewRecord;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Generates the config for tables for ormlite framework.
 * 
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Every class here is handed to the config writer; a newly persisted model must be added to
	 * this array to be described in the file.
	 */
	private static final Class<?>[] CLASSES = new Class<?>[] {  //NOPMD
		FolioPreviewRecord.class,
		Folio.class,
		com.belrerel.android.momentum.model.Article.class,
		Section.class,
		OtherFolioPart.class,
		SectionDownload.class,
		FolioDownload.class,
		FolioUpdate.class,
		FolioArchive.class,
		SectionUpdate.class,
		Subscription.class,
	};

	/**
	 * Run the config utilities.
	 * @param args - arguments
	 * @throws Exception - any exception
	 */
	public static void main(final String[] args) throws Exception {
		// Only a bare file name is passed, so OrmLiteConfigUtil decides where the file is written;
		// any failure propagates out of main as declared.
		OrmLiteConfigUtil.writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
