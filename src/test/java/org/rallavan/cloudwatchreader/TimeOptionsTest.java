/*
 * Runs a production zip export with different time options and parses the first line of output,
 * the "Events after" time, to check how --last and --since turn into a start time. Bad time
 * arguments are checked through the usage text and the "thrown:" marker that StandInFixture.run
 * adds.
 */
package org.rallavan.cloudwatchreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

// --last and --since, seen in the "Events after" line of a zip run
public class TimeOptionsTest {
	/**
	 * One minute in milliseconds.
	 */
	private static final long MIN = 60*1000L;

	@BeforeClass
	public static void standIn() throws Exception {
		StandInFixture.start();
	}

	private static Date eventsAfter(String... opt) throws Exception {
		File f = File.createTempFile("logs", ".zip");
		f.deleteOnExit();
		String[] args = new String[4 + opt.length];
		System.arraycopy(new String[] { "--zip", f.getPath(), "--env", "production" }, 0, args, 0, 4);
		System.arraycopy(opt, 0, args, 4, opt.length);
		String line = StandInFixture.run(args).split("\n")[0];
		// The pattern matches the default Date.toString form. Locale.US keeps the day and month
		// names in English.
		return new SimpleDateFormat("'Events after 'EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(line);
	}

	// the time printed (to the second) lies that long before some moment of the run
	private static void assertAgo(long ago, String... opt) throws Exception {
		long before = System.currentTimeMillis();
		long at = eventsAfter(opt).getTime();
		// The printed time has no milliseconds, so it can be up to 1000 ms earlier than the true
		// cutoff, which itself lies between the two clock readings.
		assertTrue(at >= before - ago - 1000 && at <= System.currentTimeMillis() - ago);
	}

	@Test
	public void lastIsThatManySecondsAgo() throws Exception {
		assertAgo(600000, "--last", "600");
	}

	@Test
	public void noTimeIsOneDayAgo() throws Exception {
		// With neither option given, the cutoff is 24 hours back.
		assertAgo(24*60*MIN);
	}

	@Test
	public void sinceIsTheLastTimeTheClockShowedIt() throws Exception {
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
		// The earlier time is two hours ago and the later one is two hours ahead. A future HHmm
		// must therefore resolve to yesterday, 24*60 minutes back. The checks compare whole
		// minutes.
		Date earlier = new Date(System.currentTimeMillis() - 120*MIN), later = new Date(earlier.getTime() + 240*MIN);
		assertEquals(earlier.getTime()/MIN, eventsAfter("--since", hhmm.format(earlier)).getTime()/MIN);
		assertEquals(later.getTime()/MIN - 24*60, eventsAfter("--since", hhmm.format(later)).getTime()/MIN);
	}

	@Test
	public void aBadSinceSaysSoAndShowsTheUsage() {
		// These cover an hour out of range, minutes of 60, three digits, a non-digit and a word.
		for (String bad : new String[] { "2400", "1260", "930", "12:3", "noon" }) {
			String out = StandInFixture.run("--group", "Staging", "--stream", "0", "--since", bad);
			assertTrue(out, out.startsWith("--since must be a 4-digit time in 24h clock\nUsage:") && out.endsWith("thrown: usage"));
		}
	}

	@Test
	public void lastWithNoNumberShowsTheUsage() {
		assertTrue(StandInFixture.run("--group", "Staging", "--stream", "0", "--last").startsWith("Usage:"));
	}
}
