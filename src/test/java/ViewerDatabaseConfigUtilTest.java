import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ViewerDatabaseConfigUtil run as the README runs it (its main, in a folder holding res/raw)
 * writes a table config naming every class of its list, the same as the one the app reads.
 */
public class ViewerDatabaseConfigUtilTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void writesTheConfigOfEveryTableTheAppReads() throws Exception {
		File raw = new File(_folder.getRoot(), "res/raw");
		assertTrue(raw.mkdirs());
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
				.directory(_folder.getRoot()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());

		String written = withoutDate(new File(raw, "ormlite_config.txt"));
		Field list = ViewerDatabaseConfigUtil.class.getDeclaredField("CLASSES");
		list.setAccessible(true);
		for (Class<?> table : (Class<?>[]) list.get(null)) {
			assertTrue(table.getName(), written.contains("\ndataClass=" + table.getName() + "\n"));
		}
		assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")), written);
	}

	private static String withoutDate(File config) throws Exception {
		return new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replaceFirst("# generated on [^\n]*\n", "");
	}
}
