package com.quariza.yjfjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GetMusicList.GetHtml and FuncHelper.ping() against the stand-in servers. */
public class ServersTest extends AppTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void musicListAndPingFollowTheServer() throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "晨曲 1.mp3").toPath(), new byte[] {1, 2, 3});
		String list = "https://www.music.example/hotel/dl/music.html";
		startServer(dir);
		assertTrue(FuncHelper.ping());
		// GetHtml returns the bare JSON without the server's html wrapper, with the GBK name
		// decoded.
		assertEquals("{\"mdata\":[{\"mname\":\"晨曲 1.mp3\",\"mid\":\"1\"}]}", GetMusicList.GetHtml(list));

		stopServer();
		assertFalse(FuncHelper.ping());
		assertEquals("", GetMusicList.GetHtml(list));
	}
}
