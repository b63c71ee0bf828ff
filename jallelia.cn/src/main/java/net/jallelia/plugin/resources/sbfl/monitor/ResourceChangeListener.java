/*
 * On each resource change, takes the location of the delta's first affected child as the project
 * directory. It logs each change between that project's src folder and its src.backup mirror as a
 * FileChange record, then refreshes the mirror so the next event reports only newer edits.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import java.util.ArrayList;

import net.jallelia.plugin.common.Constants;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;

public class ResourceChangeListener implements IResourceChangeListener {

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// Only the first affected child is examined, so changes under other children in the same
		// delta are not logged.
		String project = delta.getAffectedChildren()[0].getResource()
				.getLocation().toString();
		String srcPath = project + Constants.SEPARATOR + "src";
		String srcBackupPath = srcPath + ".backup";
		ArrayList<String> contentDiff = BackupUtil.getChangedContents(srcPath, srcBackupPath);
		
		// null when the project has no src folder
		if (contentDiff != null) {
	        for(String s : contentDiff){
	        	MonitorUtil.writeInfor("FileChange", s);
	        }
		}
        
        // The backup runs even without a src folder; in that case it creates an empty src.backup
        // directory.
        BackupUtil.incrementalBackup(srcPath);
			
	}

}
