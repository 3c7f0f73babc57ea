/*
 * Unit tests for RepositoryImpl over file: URLs. The cache folder's repository.xml lists the
 * repositories in order; getItem asks each in turn and copies what it finds into the cache, and
 * syncModules and sync fetch the cached copies again.
 */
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
		// The empty repository is listed first, so the lookup must fall through it to the full
		// one.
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
			// An item that no listed repository holds throws ItemNotFoundException.
			repository.getItem(".index/other");
			fail("an item that no repository holds");
		} catch (ItemNotFoundException e) {
			// expected
		}
	}

	@Test
	public void syncDownloadsCachedDescriptorsAfresh() throws Exception {
		File remote = tmp.newFolder("remote");
		File bundle = new File(remote, "modules/g/n/1.0/bundle.xml");
		bundle.getParentFile().mkdirs();
		Files.write(bundle.toPath(), "old".getBytes());
		new File(remote, ".index").mkdirs();
		Files.write(new File(remote, ".index/latest").toPath(), "old".getBytes());
		File cache = tmp.newFolder("cache");
		Files.write(new File(cache, "repository.xml").toPath(),
				("<repositories><repository url='" + remote.toURI() + "'/></repositories>").getBytes());
		RepositoryImpl repository = new RepositoryImpl(cache.getPath());
		// These first fetches leave the "old" content in the cache under the same relative paths.
		repository.getItem("modules/g/n/1.0/bundle.xml");
		repository.getItem(".index/latest");

		// The remote changes only after both files are cached.
		Files.write(bundle.toPath(), "new".getBytes());
		Files.write(new File(remote, ".index/latest").toPath(), "new".getBytes());
		// After both calls, the cached bundle.xml and .index/latest both hold the remote's new
		// content.
		repository.syncModules(new File(cache, "modules"), "modules");
		repository.sync();
		assertEquals("new", new String(Files.readAllBytes(new File(cache, "modules/g/n/1.0/bundle.xml").toPath())));
		assertEquals("new", new String(Files.readAllBytes(new File(cache, ".index/latest").toPath())));
	}
}
