/*
 * Runs, scores and reports test-script projects in an Eclipse workspace, and shows SWT message
 * boxes and workspace helpers along the way. buildAndRunProjects launches each case's project and
 * stores its elapsed time on the CaseObject. rankProjects then builds a ScoreResult per project
 * and copies that time into it. submitResult zips and uploads each project, creates or updates its
 * report with the matching ScoreResult, and posts its caught nodes, so the three are meant to be
 * called in that order. UI work is handed to the display thread, while the run and submit loops
 * block their caller and take a progress monitor, so they belong on a worker thread.
 */
package net.jallelia.plugin.actions.task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jallelia.auth.Authentication;
import net.jallelia.conf.Api;
import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.handler.SaveProjectHandler;
import net.jallelia.plugin.projectprocessor.impl.AppiumProcessor;
import net.jallelia.plugin.resources.objectStructure.CaseObject;
import net.jallelia.plugin.resources.objectStructure.CaughtNode;
import net.jallelia.plugin.resources.objectStructure.ScoreResult;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.file.CompressFileUtil;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.http.HttpUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;
import net.jallelia.plugin.util.plugin.ProjectUtil;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.views.console.ProcessConsoleManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {

    
    /**
     * Shared by every static method and by the anonymous stream and launch listeners created in
     * runProject.
     */
    private static JalleliaLogger logger = LoggerFactory.getLogger();
    private static boolean sFirstScore = true;

    /**
     * MessageBox.open blocks until the box is closed and returns the SWT id of the button pressed.
     */
    public static int Information(Shell shell, String msg) {
        MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION);
        box.setMessage(msg);
        return box.open();
    }

    /**
     * Posted with asyncExec, so the method returns before the box appears and can be called from a
     * non-UI thread; the parameters are final because the anonymous Runnable captures them.
     */
    public static void Error(final Shell shell,final String msg) {
    	Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
				box.setMessage(msg);
				box.open();
			}
		});
    }

    /**
     * The buttons are "Yes" and "No" with "Yes" as the default (index 0); the return value is the
     * index of the chosen button.
     */
    public static int Confirm(Shell shell, String msg) {
        MessageDialog box = new MessageDialog(shell, "Confirm", null,
                msg, MessageDialog.INFORMATION, new String[] { "Yes", "No" }, 0);
        return box.open();
    }

    /**
     * Each project is closed first; the root is then deleted with FORCE and
     * NEVER_DELETE_PROJECT_CONTENT, so projects leave the workspace but their files stay on disk.
     * Any exception is printed and swallowed, which can leave only some projects closed.
     */
    public static void clearWorkspace() {
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IProject[] projects = root.getProjects();
            for (IProject project : projects) {
                project.close(null);
            }
            root.delete(IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicate names collapse in the set, and the array follows HashSet order, not input order;
     * for example, names a, b, a give a two-element array. getString throws if an entry has no
     * "name".
     */
    public static String[] getCaseNames(JSONArray cases) {
        Set<String> s = new HashSet<String>();
        
        for (int i = 0; i != cases.length(); ++i) {
            s.add(cases.getJSONObject(i).getString("name"));
        }

        String[] ret = new String[s.size()];
        s.toArray(ret);

        return ret;
    }

    public String OSSPut(String localFile) {
        return "";
    }
    
    /**
     * syncExec blocks the caller until the save dialog has been handled on the UI thread, so
     * rankProjects saves each project before processing it.
     */
    public static void saveProject(final IProject proj) {
    	Display.getDefault().syncExec(new Runnable() {
			
			public void run() {
				SaveProjectHandler sp = new SaveProjectHandler();
				sp.showSaveDialog(proj);
			}
		});
    	
    }
    
    
    /**
     * The view is opened through the given window but looked up through the workbench's active
     * window. A PartInitException is logged and the results are not shown.
     */
    public static void showResult(final IWorkbenchWindow window,final List<ScoreResult> results){

    	Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				try{ 
					window.getActivePage().showView("net.jallelia.plugin.views.resultview");
					ResultView view
					= (ResultView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("net.jallelia.plugin.views.resultview");
					view.switchToAppiumView(results);
					view.refresh();
				}catch (PartInitException e) {
					logger.debug("showResult "+e.getMessage());
					e.printStackTrace();
			    }
			}
		});
    
    }
    
  	/**
  	 * Cases run one at a time in list order. A run that returns -1 leaves that case's earlier run
  	 * time unchanged and makes the result false, but the loop still runs the remaining cases.
  	 */
  	public static boolean buildAndRunProjects(IProgressMonitor monitor, List<CaseObject> caseList) {
  		boolean success = true;
  		logger.info("buildAndRunProjects ");
  		for (CaseObject caseInfo : caseList) {
  			logger.info("buildAndRunProjects " + caseInfo.getScriptTemplateName());
  			long spendTime = runProject(monitor, caseInfo.getScriptTemplateName());
  			if (spendTime != -1) {
  				caseInfo.setRunTime(spendTime);
  			} else {
  				success = false;
  			}
  		}
  		return success;
  	}
  	
  	/**
  	 * Returns the elapsed milliseconds of the matching Java application launch, or -1 when no
  	 * configuration matches, when anything reached stderr, or when an exception is thrown.
  	 */
  	private static long runProject(IProgressMonitor monitor, String targetName) {
  		try {
  			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
  			ILaunchConfigurationType type = manager
  					.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);

  			ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
  			for (int i = 0; i < configurations.length; i++) {
  				ILaunchConfiguration configuration = configurations[i];
  				String name = configuration.getName();
  				String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
  						(String) null);

  				// A configuration matches when its name starts with "Main" and its project
  				// attribute equals targetName; the return inside this branch means only the first
  				// match is ever run.
  				if (name != null && name.startsWith("Main") && targetName.equals(projectName)) {
					IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
					IProject proj = workspace.getProject(projectName);

					// For project "demo" this is <project location>/jallelia/.jallelia-demo; the
					// file is deleted so a result from an earlier run cannot be mistaken for this
					// one.
					String targetPath = proj.getLocation().toString() + '/' + "jallelia" + '/'
							+ ".jallelia-" + projectName;
					// delete old result
					if (new File(targetPath).exists())
						new File(targetPath).delete();
					
					// config a launch
  					DebugUIPlugin debugUI = DebugUIPlugin.getDefault();
  					ProcessConsoleManager consoleMgr = debugUI.getProcessConsoleManager();
  					ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
  					// The debug UI and process console manager are detached so the launch does not
  					// get its usual console; the finally block re-attaches both.
  					launchMgr.removeLaunchListener(debugUI);
  					launchMgr.removeLaunchListener(consoleMgr);
  					// stderr text is appended from the stream monitor's threads, which
  					// StringBuffer's synchronized methods allow; whether the buffer is empty later
  					// decides success.
  					final StringBuffer stderr = new StringBuffer();

  					// Echoes stderr to the "Appium" console and also records it, so any error
  					// output marks the run as failed.
  					IStreamListener errorStreamListener = new IStreamListener() {
  						public void streamAppended(String text, IStreamMonitor monitor) {
  							logger.info("error info : " + text);
  							if(text == null || text.isEmpty())
  							return;
  							MessageConsole myConsole = findConsole("Appium");
  							MessageConsoleStream out = myConsole.newMessageStream();
  							out.println(text);
  							stderr.append(text);
  							
  						}
  					};
  					
  					// Echoes stdout to the same console but records nothing, so output here never
  					// affects the result.
  					IStreamListener outputStreamListener = new IStreamListener() {
  						public void streamAppended(String text, IStreamMonitor monitor) {
  							logger.info("output info : " + text);
  							if(text == null || text.isEmpty())
  								return;
  							MessageConsole myConsole = findConsole("Appium");
							MessageConsoleStream out = myConsole.newMessageStream();
							out.println(text);
  						}
  					};

  					// launchChanged attaches both stream listeners to the launch's first process
  					// as soon as one exists; launchAdded delegates to it so an already-present
  					// process is also caught.
  					ILaunchListener listener = new ILaunchListener() {
  						public void launchRemoved(ILaunch arg0) {
  							logger.info("launch removed");
  						}

  						public void launchChanged(ILaunch launch) {
  							try {
  								logger.info("lanchChanged "	+ launch.getLaunchConfiguration().getName() +
  										launch.getLaunchConfiguration().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null));
  							} catch (Exception e) {
  								e.printStackTrace();
  							}
  							IProcess[] procs = launch.getProcesses();
  							if (procs == null || procs.length == 0) {
  								logger.info("no procs return");
  								return;
  							}
  							logger.info("the proc is " + launch.getProcesses().length);
  							IProcess proc = launch.getProcesses()[0];
  							proc.getStreamsProxy().getErrorStreamMonitor().addListener(errorStreamListener);
  							proc.getStreamsProxy().getOutputStreamMonitor().addListener(outputStreamListener);
  						}

  						public void launchAdded(ILaunch arg0) {
  							logger.info("when launched");
  							launchChanged(arg0);
  						}
  					};

  					
  					launchMgr.addLaunchListener(listener);
  					try {

  					// The clock starts before buildAndLaunch, so the elapsed time includes the
  					// build step as well as the program run.
  					long currentTime = System.currentTimeMillis();
  					DebugUIPlugin.getDefault();
  					ILaunch launch = DebugUIPlugin.buildAndLaunch(configuration, "run", monitor);
  					
  					
  					// wait(1000) releases the launch's lock and wakes at least once a second to
  					// re-check termination even if no notify arrives; the calling thread stays
  					// blocked until the program ends.
  					synchronized (launch) {
  						while (!launch.isTerminated()) {
  							launch.wait(1000);
  						}
  					}
  					
  					logger.info("the err is " + stderr.length());
  					long time = -1;
  					// Even a single warning line on stderr makes the method return -1.
  					if (stderr.toString().isEmpty()) {
  						time = System.currentTimeMillis() - currentTime;
  					} 
  					logger.info("the time is " + time);
  					// Reads the first process of the finished launch, matching the process the
  					// listeners were attached to.
  					IProcess proc = launch.getProcesses()[0];
  					proc.getStreamsProxy().getErrorStreamMonitor().removeListener(errorStreamListener);
  					proc.getStreamsProxy().getOutputStreamMonitor().removeListener(outputStreamListener);
  					return time;
  					} finally {
  					// Runs even when the launch or the wait throws, so the debug UI listeners are
  					// always restored.
  					launchMgr.removeLaunchListener(listener);
  					launchMgr.addLaunchListener(debugUI);
  					launchMgr.addLaunchListener(consoleMgr);
  					}
  				}
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		return -1;
  	}
  	
  	/**
  	 * Returns the first console with this name, or creates and registers one; the cast requires
  	 * any console with that name to be a MessageConsole.
  	 */
  	private static MessageConsole findConsole(String name) {
  	    ConsolePlugin plugin = ConsolePlugin.getDefault();
  	    IConsoleManager conMan = plugin.getConsoleManager();
  	    IConsole[] existing = conMan.getConsoles();
  	    for (int i = 0; i < existing.length; i++)
  	       if (name.equals(existing[i].getName()))
  	          return (MessageConsole) existing[i];
  	    //no console found, so create a new one
  	    MessageConsole myConsole = new MessageConsole(name, null);
  	    conMan.addConsoles(new IConsole[]{myConsole});
  	    return myConsole;
  	}
  	

	/**
	 * Each case uses two work units, matching beginTask(size * 2): it is saved (blocking on the
	 * dialog), scored by AppiumProcessor, stamped with its run time, then recorded. When
	 * processing throws, the case is left out of the list and submitResult later gets null for it.
	 */
	public static List<ScoreResult> rankProjects(IProgressMonitor monitor, List<CaseObject> caseList) {
		logger.info("----------------------rank--------------------------------");
        IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
        List<ScoreResult> results = new ArrayList<ScoreResult>();
        monitor.beginTask("run...", caseList.size() * 2);
        for (CaseObject caseObject : caseList) {

            String projectName = caseObject.getScriptTemplateName();

            monitor.subTask("run " + projectName);
            IProject proj = workspace.getProject(projectName);
            saveProject(proj);
            ScoreResult result;
			try {
				result = new AppiumProcessor().process(proj, projectName);
				result.setTime(caseObject.getRunTime());
				if(result != null) results.add(result);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
            
            monitor.worked(1);
            String pluginPath = null;
			try {
				// Recording uses the static Authentication.workerStr rather than a parameter; its
				// failure is printed and does not stop the loop.
				pluginPath = proj.getLocation().toString();
				ProjectUtil.recordAppiumTaskResult(Authentication.workerStr, proj, pluginPath);
				
			} catch (Exception e) {
				e.printStackTrace();
			}  
			
			monitor.worked(1);
        }
        monitor.done();
        
        
        return results;
	}

	/**
	 * Each case reports four work units, matching beginTask(size * 4). Any exception from
	 * decrypting, copying, zipping, uploading or reporting escapes and stops the remaining cases.
	 */
	public static void submitResult(IProgressMonitor monitor, List<CaseObject> caseList,List<ScoreResult> results, String workerStr) throws Exception {
		logger.info("----------------------submit--------------------------------");
        monitor.beginTask("Submitting...", caseList.size() * 4);
        for (int i = 0; i != caseList.size(); ++i) {
            CaseObject caseInfo = caseList.get(i);
            logger.info("submitResult" + caseInfo.getScriptTemplateName());
            monitor.subTask("submit: " + caseInfo.getName());

			// The decrypted worker string is split on "_" into task and worker ids; for example
			// "12_34" gives the base directory DOWNLOAD_PATH + "12/34/". A string with no
			// underscore throws ArrayIndexOutOfBoundsException.
			String number = EncryptionUtil.decryptDES(workerStr);
			String[] workerStrParts = number.split("_");
			String taskId = workerStrParts[0];
			String workerId = workerStrParts[1];
            String baseDir = Constants.DOWNLOAD_PATH + taskId + "/" + workerId + "/";
            
            String logUrl = "null";
            ScoreResult result = getResultByProjectName(results, caseInfo.getScriptTemplateName()); 
			IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
			IProject proj = workspace.getProject(caseInfo.getScriptTemplateName());
            monitor.worked(1);
            monitor.subTask("submit: " + caseInfo.getScriptTemplateName());
            
            // Main.java is copied into lib/.metadata so the zip includes the script, and the copy
            // is deleted after zipping.
            String targetFilePath = proj.getLocation().toString() + '/' + "lib" + '/'
                    + ".metadata" + '/';
            String scriptPath =  proj.getLocation().toString() + '/' +"src" + '/'+
            "com" + '/'+ "jallelia" + '/'+ "Main.java";
            FileUtil.copyFile(scriptPath, targetFilePath+"Main.java");
            
            // The archive is named after the case id, so each case in a task/worker directory gets
            // its own zip.
            String projectArchive = baseDir + caseInfo.getId() + ".zip";
			CompressFileUtil.zip(targetFilePath, projectArchive);
			
			if((new File(targetFilePath+"Main.java")).exists())
				(new File(targetFilePath+"Main.java")).delete();
			logger.info("zip project dir " + targetFilePath + " zip dir is " + projectArchive);

			JSONObject data = HttpUtil.submitAppiumProjectZip(projectArchive, taskId,
					workerId, caseInfo.getScriptTemplateName(), "Appium");

			// The response must carry "uploadId" and "signature"; getInt and getString throw
			// otherwise, which aborts the whole submission.
			int uploadId = data.getInt("uploadId");

			String archiveOssDownloadUrl = data.getString("signature");
			// Everything after the first "?" is dropped, so "a/b.zip?x=1" becomes "a/b.zip" and
			// the stored link carries no query string.
			logger.info("submitResult upload oss url is " + archiveOssDownloadUrl.split("\\?")[0]);

			// 需要去掉url中的参数部分
			archiveOssDownloadUrl = archiveOssDownloadUrl.split("\\?")[0];

			logger.info("submitResult download oss url is " + archiveOssDownloadUrl);

			String monitorOssDownloadUrl = "default:log is not submit";
			logger.info("submitResult upload monitor oss url is " + monitorOssDownloadUrl);
			monitor.worked(1);

            monitor.subTask("handle report:" + caseInfo.getName());
            logger.info("the task is " + caseInfo.getReportId() + " " + caseInfo.isHasReported() + " " + caseInfo.getRunTime());

			// The first submission creates a report and stores its id and flag on the case, so a
			// later submission of the same case modifies that report instead of creating another.
			if (caseInfo.checkHasReported()) {
				Api.modifyReport(caseInfo.getReportId(), caseInfo.getId(), caseInfo.getApplicationId(),
						caseInfo.getRunTime(), result, archiveOssDownloadUrl, monitorOssDownloadUrl, logUrl, taskId, workerStr);
			} else {
				String reportId = Api.uploadReport(caseInfo.getId(), caseInfo.getApplicationId(), caseInfo.getRunTime(),
						result, archiveOssDownloadUrl, monitorOssDownloadUrl, logUrl, taskId, workerStr);
				caseInfo.setReportId(reportId);
				caseInfo.setHasReported(true);
			}
			monitor.worked(1);
			
			JSONArray jsonArray = new JSONArray();
			// A missing result yields an empty array; each node is converted with JSONObject.wrap
			// before sending.
			List<CaughtNode> nodeList = result == null ? new ArrayList<CaughtNode>() : result.getNodeList();
			for(Iterator<CaughtNode> iter = nodeList.iterator();iter.hasNext();){
				jsonArray.put(JSONObject.wrap(iter.next()));
			}
			String caseId = String.valueOf(caseInfo.getId());

			// Failure to send the caught nodes is printed but does not stop the submission.
			try {
				HttpUtil.caughtNode(caseId,String.valueOf(uploadId),"appium",jsonArray);
			} catch (Exception e) {
				e.printStackTrace();
			}

           
            monitor.worked(1);
        }

	}

	
	/**
	 * Linear search that returns the first result whose project name equals projName, or null when
	 * none does; each comparison is also printed to stdout.
	 */
	public static ScoreResult getResultByProjectName(List<ScoreResult> results,String projName){
		System.out.println("the results is " + results.size());
		for(int i = 0 ;i!= results.size(); ++i){
			System.out.println(results.get(i).getProjectName()+ " " + projName);
			ScoreResult result = results.get(i);
			if(result.getProjectName().equals(projName))
				return result;
		}
		return null;
	}
}
