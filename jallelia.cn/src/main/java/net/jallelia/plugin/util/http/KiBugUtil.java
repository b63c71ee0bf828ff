/*
 * Maps a login code to its local case folder.
 */
package net.jallelia.plugin.util.http;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.encryption.EncryptionUtil;

public class KiBugUtil {

	/**
	 * 登录码对应的案例目录 DOWNLOAD_PATH/taskId/workerId
	 */
	public static String getCaseDir(String token) throws Exception {
		String[] parts = EncryptionUtil.decryptDES(token.trim()).split("_");
		// Throws ArrayIndexOutOfBoundsException if the decrypted text has no '_'; parts after the
		// second are ignored.
		return Constants.DOWNLOAD_PATH + parts[0] + "/" + parts[1];
	}
}
