/*
 * Checks CommonUtils' text rules on temporary files instead of the system hosts, so saveHosts
 * never reaches the root copy.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.briterix.client.synchost.utils.CommonUtils.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.briterix.client.synchost.domain.HostsDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hosts file rules that the update, edit and Test IP screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void ipAndEntryRules() {
		assertTrue(isIp("127.0.0.1"));
		assertTrue(isIp(" 10.0.0.1\tlocalhost"));
		assertFalse(isIp("# 127.0.0.1 x"));
		assertFalse(isIp("256.0.0.1"));
		assertFalse(isIp("127.0.0.1x"));
		assertArrayEquals(new String[] { "1.2.3.4", "a.example" }, splitIpAndHost(" 1.2.3.4   a.example b.example"));
		assertArrayEquals(new String[] { "1.2.3.4", "" }, splitIpAndHost("1.2.3.4"));
		assertTrue(isValid("1.2.3.4", "a"));
		assertFalse(isValid("1.2.3.4", " "));
		// isValid needs the whole field to be an address, unlike isIp, which allows trailing text.
		assertFalse(isValid("1.2.3.4 b", "a"));
	}

	@Test
	public void readKeepsLineIndexesAndSaveLeavesOutRemovedLines() throws Exception {
		File file = Phone.write(File.createTempFile("hosts", ""), "# top", "1.1.1.1 a", "2.2.2.2 b");
		List<HostsDomain> list = readHosts(file.getPath(), new ArrayList<HostsDomain>());
		// Indexes are zero-based line numbers, so the third line has index 2.
		assertEquals(2, list.get(2).getIndex());
		list.get(1).isRemove = true;
		// A path other than the system hosts is written in place, so true comes straight from the
		// write and the removed line is left out.
		assertTrue(saveHosts(list, file.getPath()));
		assertEquals("# top\n2.2.2.2 b\n", Phone.read(file));
	}

	@Test
	public void validIpsAreKeptPerHostAndWrittenAsHostsLines() throws Exception {
		File file = Phone.write(File.createTempFile("hosts", ""), "1.1.1.1 a b", "2.2.2.2 a", "1.1.1.1 c # note", "# 3.3.3.3 d", "junk");
		HashMap<String, String> result = new HashMap<String, String>();
		List<String> ips = new ArrayList<String>();
		getTextIP(file.getPath(), result, ips);
		assertEquals("1.1.1.1,2.2.2.2", result.get("a"));
		// a, b and c: the trailing "# note" adds no host, and the commented and junk lines are
		// skipped.
		assertEquals(3, result.size());
		assertEquals(Arrays.asList("1.1.1.1", "2.2.2.2"), ips);

		mergerVaildIP(result, new ArrayList<String>(Arrays.asList("2.2.2.2")));
		assertEquals("{a=2.2.2.2}", result.toString());
		saveValidResult(result, file.getPath());
		assertTrue(saveValidResult("<html>\r\n3.3.3.3 d\r\n#4.4.4.4 e", file.getPath(), true));
		assertEquals("2.2.2.2 a\n3.3.3.3 d\n", Phone.read(file));
	}

	@Test
	public void anIpThatDoesNotAnswerHasNoTime() {
		// No summary line comes back for this address, so the average stays empty.
		assertEquals("", doPingCmd("255.255.255.255", 1));
	}
}
