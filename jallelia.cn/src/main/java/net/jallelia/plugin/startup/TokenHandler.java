/*
 * Runs once when the workbench starts: it removes the file at Constants.AUTH_FILE if it is
 * present, then writes "0" into Constants.TUTOR_FILE. Both steps run on the SWT display thread
 * through one blocking call.
 */
package net.jallelia.plugin.startup;

import java.io.File;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * 启动时删除认证文件并重置教程标记
 */
public class TokenHandler implements IStartup {
    JalleliaLogger logger;

    public TokenHandler() {
        logger = LoggerFactory.getLogger();
    }

    @Override
    public void earlyStartup() {
        // earlyStartup is called off the UI thread, and syncExec hands the runnable to the display
        // thread and waits until it returns, so both file steps are done before earlyStartup ends.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                File file = new File(Constants.AUTH_FILE);
                if (file.exists()) {
                    file.delete();
                }
                // The delete above runs first and does not depend on this write, and any exception
                // from the write is only printed, so startup continues normally.
                try {
                    FileUtil.writeContentToFile(Constants.TUTOR_FILE, "0");
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
