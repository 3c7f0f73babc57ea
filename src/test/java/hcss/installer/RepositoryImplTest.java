package hcss.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hcss.common.ItemNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingItemFallsThroughToTheNextRepository() throws Exception {
		File empty = tmp.newFolder("empty");
		File full = tmp.newFolder("full");
		new File(full, ".index").mkdirs();
		Files.write(new File(full, ".index/latest").toPath(), "hcss.installer.version=2.0.3".getBytes());
		File cache = tmp.newFolder("cache");
		PrintStream xml = new PrintStream(new FileOutputStream(new File(cache, "repository.xml")));
		xml.println("<repositories>");
		xml.println("<repository url='" + empty.toURI() + "'/>");
		xml.println("<repository url='" + full.toURI() + "'/>");
		xml.println("</repositories>");
		xml.close();

		RepositoryImpl repository = new RepositoryImpl(cache.getPath());
		File item = repository.getItem(".index/latest");
		assertEquals("hcss.installer.version=2.0.3", new String(Files.readAllBytes(item.toPath())));
		try {
			repository.getItem(".index/other");
			fail("an item that no repository holds");
		} catch (ItemNotFoundException e) {
			// expected
		}
	}
}
