package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.startup.TokenHandler;
import net.jallelia.plugin.util.file.FileUtil;

import org.junit.jupiter.api.Test;

public class StartupTest {

	@Test
	public void startupDeletesAuthFileAndResetsTutorFlag() throws Exception {
		FileUtil.writeContentToFile(Constants.AUTH_FILE, "0\nTOKEN");
		FileUtil.writeContentToFile(Constants.TUTOR_FILE, "1");
		new TokenHandler().earlyStartup();
		assertFalse(new File(Constants.AUTH_FILE).exists());
		assertEquals("0", new String(Files.readAllBytes(new File(Constants.TUTOR_FILE).toPath())));
		assertTrue(true);
	}
}
