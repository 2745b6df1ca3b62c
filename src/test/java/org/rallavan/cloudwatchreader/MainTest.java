/*
 * Runs Main against the shared fixture data and checks the text it prints for group listing,
 * stream listing, stream printing, zip writing and bad commands. Each test depends on the groups,
 * streams and event ages that StandInFixture.start writes.
 */
package org.rallavan.cloudwatchreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest {
	@BeforeClass
	public static void standIn() throws Exception {
		StandInFixture.start();
	}

	@Test
	public void noArgumentsListsEveryGroup() {
		// With no arguments every group is printed, indented and without indexes, in the order the
		// data file gives them.
		assertEquals("  /aws/lambda/StagingRallavanLambda\n  /aws/lambda/ProductionRallavanLambda\n  /paged/a\n  /paged/b\n", StandInFixture.run());
	}

	@Test
	public void severalMatchingGroupsAreListedWithIndexes() {
		// The --group value is matched as a substring, so it picks both lambda groups, and they
		// are printed numbered.
		assertEquals("0: /aws/lambda/StagingRallavanLambda\n1: /aws/lambda/ProductionRallavanLambda\n", StandInFixture.run("--group", "/aws/lambda/"));
	}

	@Test
	public void oneMatchingGroupListsItsStreamsOldestFirst() {
		// The four streams s0 to s3 were written oldest first, so index i must name stream si
		// followed by its first and last times.
		String[] lines = StandInFixture.run("--group", "Staging").split("\n");
		assertEquals(4, lines.length);
		for (int i=0;i<4;i++)
			assertTrue(lines[i], lines[i].matches(i + ": s" + i + " .*-.*"));
	}

	@Test
	public void streamsWithNoEventsAndLaterPagesAreReadGroupByGroup() {
		// Stream e0 has no events, so both of its times print as null.
		assertEquals("0: e0 null-null\n", StandInFixture.run("--group", "/paged/b"));
		// "/paged/" matches both paged groups, so Main reports the clash instead of reading a
		// stream.
		assertEquals("Filter matches multiple groups: [/paged/a, /paged/b]\n", StandInFixture.run("--group", "/paged/", "--stream", "0", "--last", "60"));
	}

	@Test
	public void aStreamWithNoTimeIsPrintedWhole() {
		// Picking a stream still prints the numbered stream list first, which is why "3: s3"
		// appears.
		String out = StandInFixture.run("--group", "Staging", "--stream", "1");
		assertTrue(out, out.contains("3: s3 "));
		assertTrue(out, out.contains("++++ Reading /aws/lambda/StagingRallavanLambda s1 from "));
		assertTrue(out, out.contains("  HTTP handling POST /y/z\n"));
		assertTrue(out, out.contains("  END RequestId: r-u2\n"));
	}

	@Test
	public void aStreamWithLastIsPrintedFromThatTime() {
		// A limit of 3300 seconds back excludes s1's u1 request written 3600 ago and keeps u2,
		// which was written 3000 ago.
		String out = StandInFixture.run("--group", "Staging", "--stream", "1", "--last", "3300");
		assertFalse(out, out.contains("POST /y/z"));
		assertTrue(out, out.contains("  Created UOW u2\n"));
	}

	@Test
	public void theZipHoldsOneEntryPerRequestOfTheEnvSince() throws Exception {
		File f = File.createTempFile("logs", ".zip");
		f.deleteOnExit();
		// A 4000-second window takes in every staging request except s0's, which was written 7200
		// ago.
		StandInFixture.run("--zip", f.getPath(), "--env", "staging", "--last", "4000");
		List<String> names = new ArrayList<>();
		try (ZipFile zf = new ZipFile(f)) {
			// substring(11) removes the "HHmmss.SSS-" time prefix, which is 10 characters plus a
			// dash.
			Collections.list(zf.entries()).forEach(e -> names.add(e.getName().substring(11)));
		}
		assertEquals(List.of("u1-POST--y-z", "u2-GET--x", "u3-GET--w", "u4-PUT--v"), names);
	}

	@Test
	public void anUnknownCommandPrintsTheUsage() {
		assertTrue(StandInFixture.run("--frob").startsWith("Usage:\n"));
	}
}
