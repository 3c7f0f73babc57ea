/*
 * Static helpers for the installer: stream and URL copying that reports each written block to a
 * ProgressMonitor, XML load and save through the JAXP parser and transformer, child-element
 * listing, zip extraction, recursive delete and executable bits. Both unpack and the URL copy go
 * through copy(InputStream, OutputStream, ProgressMonitor), so a monitor always receives byte
 * counts, not file counts.
 */
package hcss.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * File, stream and XML helpers shared by the installer and the launcher.
 */
public class Util {
	private Util() {
	}

	/**
	 * Copy a stream, reporting each block as worked. Neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out, ProgressMonitor monitor) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at end of stream; a read of 0 bytes writes nothing, reports 0 and
		// the loop goes on.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
			// The monitor gets the byte count of each block: a 20000-byte stream read in full
			// buffers reports 8192, 8192 and 3616.
			monitor.worked(n);
		}
		out.flush();
	}

	/**
	 * Download a URL into a file.
	 *
	 * @throws ItemNotFoundException the URL names no item (HTTP 404, or an absent file)
	 */
	public static void copy(URL url, File file, ProgressMonitor monitor) throws IOException {
		InputStream in;
		try {
			in = url.openStream();
		} catch (FileNotFoundException e) {
			throw new ItemNotFoundException("Item not found: " + url);
		}
		// The outer finally closes the input even when the output file cannot be opened; the inner
		// one closes the output after a failed copy.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out, monitor);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static Document loadXml(File file) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (SAXException e) {
			// Parse errors become IOExceptions naming the file, so callers handle a single
			// exception type.
			throw new IOException("Could not parse " + file + ": " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	public static void saveXml(Document document, File file) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// INDENT lets the transformer add line breaks between elements, so the saved file
			// stays readable by hand.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException("Could not write " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the child elements, in document order
	 */
	public static List<Element> elements(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		// Walking the sibling chain keeps only Element nodes and drops text, comments and other
		// node types; grandchildren are not visited.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * Extract a zip archive into a directory.
	 */
	public static void unpack(File zip, File directory, ProgressMonitor monitor) throws IOException {
		ZipFile archive = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = archive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An archive need not hold directory entries, so each file's parent directory is
				// created before the file is written.
				target.getParentFile().mkdirs();
				InputStream in = archive.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out, monitor);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			archive.close();
		}
	}

	/**
	 * Delete a file, or a directory with everything in it.
	 */
	public static void remove(File file) throws IOException {
		// A symbolic link to a directory is deleted as a link, without recursing into its target.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			for (File child : file.listFiles()) {
				remove(child);
			}
		}
		// The exists check makes removing an absent path a no-op rather than an error.
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not remove " + file);
		}
	}

	/**
	 * Make a file, or each file in a directory, executable.
	 */
	public static void chmod(File file) throws IOException {
		// Only files directly inside a directory are changed; subdirectories are skipped by isFile
		// and are not descended into.
		File[] files = file.isDirectory() ? file.listFiles() : new File[] { file };
		for (File f : files) {
			// ownerOnly=false sets the execute bit for all users, not only the owner.
			if (f.isFile() && !f.setExecutable(true, false)) {
				throw new IOException("Could not make executable: " + f);
			}
		}
	}

	public static boolean isEqual(Object a, Object b) {
		// Null-safe equality: two nulls are equal, a null and a non-null are not.
		return a == null ? b == null : a.equals(b);
	}

	public static int hashCode(Object... values) {
		return Arrays.hashCode(values);
	}
}
