/*
 * Feeds log events one at a time into a CWZipCreator that writes to an in-memory zip, then reads
 * the zip back to check which requests become entries and what each entry is named and holds. The
 * zip stream is closed before reading so that the finished archive is in the byte buffer.
 */
package org.rallavan.cloudwatchreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;

public class CWZipCreatorTest {
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	private final ZipOutputStream zos = new ZipOutputStream(bos);
	private final CWZipCreator zc = new CWZipCreator(zos, null);
	private long ts = 1796944659848L;

	private String log(String... msgs) throws Exception {
		// The entry name starts with the START event's time in HHmmss.SSS. If the first message is
		// not START, the START event is the second one and so is one millisecond later. For
		// example, t4's "between requests" line is stamped ts and its START line is stamped ts+1.
		String start = new SimpleDateFormat("HHmmss.SSS").format(new Date(ts + (msgs[0].startsWith("START") ? 0 : 1)));
		for (String m : msgs)
			zc.process(OutputLogEvent.builder().timestamp(ts++).message(m + "\n").build());
		return start;
	}

	@Test
	public void eachRequestWithAUOWAndAVerbIsOneEntryNamedByTimeUOWVerbAndURL() throws Exception {
		String t1 = log("START RequestId: r1", "INFO HTTP handling GET /x/y", "Created UOW uow-17", "done", "END RequestId: r1", "REPORT RequestId: r1");
		// r2 has no UOW line and r3 has no HTTP verb line, so neither one yields an entry.
		log("START RequestId: r2", "INFO HTTP handling GET /", "Index Servlet handling /", "END RequestId: r2");
		log("START RequestId: r3", "no http line", "Created UOW uow-18", "END RequestId: r3");
		String t4 = log("between requests", "START RequestId: r4", "HTTP handling POST /z", "Created UOW uow-19", "END RequestId: r4");
		zos.close();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			ZipEntry e = zis.getNextEntry();
			// The URL's slashes become dashes, so "/x/y" gives "-x-y" after the verb.
			assertEquals(t1 + "-uow-17-GET--x-y", e.getName());
			// The entry holds only the lines between START and END, so the START, END and REPORT
			// lines are left out.
			assertEquals("INFO HTTP handling GET /x/y\nCreated UOW uow-17\ndone\n", new String(zis.readAllBytes()));
			assertEquals(t4 + "-uow-19-POST--z", zis.getNextEntry().getName());
			assertNull(zis.getNextEntry());
		}
	}
}
