/*
 * Submits a student's case projects to a remote server from a workbench action, then reports the
 * outcome in dialogs and a result view. run checks the login token, fetches and filters the case
 * list, stops if the task status is 2, and otherwise takes one of two paths. Appium cases go
 * through a selection dialog and a background job that runs the script and keeps run counters in
 * hidden files under the project. Every other type goes to submitProjects, whose job picks a
 * ProjectProcessor by case type, processes each workspace project named by a case, uploads answers
 * and scores or caught nodes, and then uploads recorded backup files in a second pass. Dialogs
 * raised from jobs are posted to the UI thread with Display.asyncExec, and window and page must be
 * set by init before run.
 */
package net.jallelia.plugin.actions.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.jallelia.auth.Authentication;
import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.common.AuthToken;
import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;
import net.jallelia.plugin.projectprocessor.impl.DebuggingProjectProcessor;
import net.jallelia.plugin.projectprocessor.impl.ProgramingProjectProcessor;
import net.jallelia.plugin.projectprocessor.impl.SeleniumProcessor;
import net.jallelia.plugin.projectprocessor.impl.TestingProjectProcessor;
import net.jallelia.plugin.resources.objectStructure.CaseObject;
import net.jallelia.plugin.resources.objectStructure.ScoreResult;
import net.jallelia.plugin.uiInterface.dialogs.SelectProjectDialog;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.http.HttpUtil;
import net.jallelia.plugin.util.http.JsonDecoderUtil;
import net.jallelia.plugin.util.http.NetworkUtil;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.plugin.util.jcov.SystemUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;
import net.jallelia.plugin.util.plugin.ProjectUtil;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workbench action delegate; the workbench calls init with the window before any run, and every
 * dialog here is parented on that window's shell.
 */
public class SubmitAction implements IWorkbenchWindowActionDelegate {
	JalleliaLogger logger = LoggerFactory.getLogger();
	private IWorkbenchWindow window;
	/**
	 * Assigned inside the submit job from the case type before any project is processed;
	 * runTestCase calls it once per project.
	 */
	private ProjectProcessor processor;
	/**
	 * Read once in init, so processors receive the page that was active when the action was
	 * initialised.
	 */
	private IWorkbenchPage page;

	@Override
	public void run(IAction action) {
		//如果未登录账户，需要首先登录
		AuthToken auth = null;
		// A failure here is only printed and leaves auth null, which sends the user to the login
		// prompt below.
		try {
			auth = ValidationUtil.isLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The length check runs on the untrimmed token, and the trimmed copy is what gets sent to
		// the server.
		if (auth!=null && auth.getToken().length()>0) {
			String workerStr = auth.getToken().trim();
			//通过网络请求获取案例列表
			String ojsonStr = "";
			String jsonStr = "";
			// A failed fetch is only printed; the decoding calls below still run on whatever
			// jsonStr holds at that point.
			try {
				ojsonStr = ValidationUtil.getTaskCaseJson("http://www.coursehub.example/api/dev/plugin/getCaseList", workerStr);
				jsonStr = JsonDecoderUtil.selectCases(ojsonStr);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			int taskTimeStatus = JsonDecoderUtil.getTaskTimeStatus(jsonStr);
			// if task is end 
			if(taskTimeStatus == 2) {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_INFORMATION);
				box.setMessage("任务已结束");
				box.open();
				return;
			}
			else{ // still remind submit result whether is begin or not
			//从当前登录用户的项目列表中获取项目类型
			String caseType = JsonDecoderUtil.getCaseType(jsonStr);
			//如果appium, 提交结果给selectProjectDialog
			if(caseType.equals("Appium")){
				submitAppium();
			}
			//普通类型的，开始提交
			else {
				//根据case类型，调用不同的策略来打包和提交。
				submitProjects(jsonStr, workerStr, caseType);
				}
			}
		}
		//未登录先登录
		else {
			MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
			box.setMessage("请登录");
			box.open();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		// Later page switches are not picked up, because this value is never refreshed.
		page = this.window.getActivePage();
	}

	
	private void submitProjects(String jsonStr, String workerStr, String caseType) {
			// Filled by runTestCase with one display entry per processed project; after the job
			// finishes, updateView hands it to the result view.
			JSONArray results = new JSONArray();
			// The job runs off the UI thread, so every dialog it triggers goes through
			// Display.asyncExec in the helper methods.
			Job job = new Job("Submit") {
				// Shown only when the job ends cancelled and this string is non-empty.
				String errorMessage = "";

				@Override
				public IStatus run(IProgressMonitor monitor) {
					// Keys are project names, and each one is looked up as a workspace project of
					// the same name.
					HashMap<String, CaseObject> caseMap = JsonDecoderUtil.getCases(jsonStr);
					Set<String> ques = caseMap.keySet();
					// Holds the status of the last Junit project processed; a cancelled job uses
					// it to choose between the Dependency, Environment and summary dialogs.
					String status = "";

					if (caseType.equals("Junit Testing")) {
						processor = new TestingProjectProcessor(page);
					} 
					else if (caseType.equals("Java Programming")) {
						processor = new ProgramingProjectProcessor();
					} 
					else if (caseType.equals("Debug Testing")) {
						processor = new DebuggingProjectProcessor(page);
					} 
					else if (caseType.equals("Selenium")) {
						processor = new SeleniumProcessor(window);
					}
					ArrayList<String> failedProjects = new ArrayList<>();
					int uploaded = 0;
					// Total is 120 units: each project adds 25 in the first loop and 20 in the
					// second, so two projects report 90 units.
					monitor.beginTask("Please wait...", 120);
					IWorkspaceRoot rootWorkspace = ResourcesPlugin.getWorkspace().getRoot();
					//依次检索每个题目
					for (String que : ques) {
						JSONObject processDataJson = null;
						logger.debug("Submit : " + que);
						monitor.subTask("Generate the data of " + que + ". ");
						IProject curPro = rootWorkspace.getProject(que);
						//没有source目录
						if (curPro.getLocation() == null) {
							System.err.println("Project " + que + " not found!");
							monitor.worked(25);
							continue;
						}
						//有source目录
						String curLoc = curPro.getLocation().toString();
						String curName = curPro.getName();
						try {
						logger.debug("Finding project " + curName + " at location " + curLoc);
						// Besides returning the processor output, this appends display entries to
						// results; a thrown exception leaves processDataJson null, which skips the
						// answer upload but still runs the finally block.
						processDataJson = runTestCase(curPro, caseType, results);
						} catch (Exception e) {
							e.printStackTrace();
						} finally{ //写入任务执行结果文件
							
							//将源代码目录路径传入并在其后拼接目录符号/，写入任务执行结果
							String projectPath = curLoc + "/";
							if (projectPath != null) {
								try {
									// Records the task result for this project, passing its
									// directory with a trailing slash.
									ProjectUtil.recordTaskResult(workerStr, que, projectPath);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						int submitAnswerRes = 0;
						int submitGradeRes = 0;
						int submitNodeRes = 0;
						// Points to a sibling results folder next to the project, e.g. /ws/Case1
						// gives /ws/Case1/../results/; the answer upload reads from it and the
						// project's subfolder is cleaned afterwards.
						String resultPath = curLoc + "/" + "../" + "results" + "/";
						logger.debug("this is curloc " + curLoc);
						String ojsonResponse = "";
						String jsonResponse = "";
						// The case list is fetched again for each project to get the case ID of
						// the project by its name.
						ojsonResponse = ValidationUtil.getTaskCaseJson("http://www.coursehub.example/api/dev/plugin/getCaseList", workerStr);
						jsonResponse = JsonDecoderUtil.selectCases(ojsonResponse);
						HashMap<String, CaseObject> cases = new HashMap<>();
						cases = JsonDecoderUtil.getCases(jsonResponse);
						CaseObject proObject = cases.get(curName);
						String caseID = "";
						caseID = proObject.getCaseId();
						try {
						// The decrypted token is split on underscores: part 0 is the task id and
						// part 1 the worker id, so "12_345" gives task 12 and worker 345.
						String workerStrInfo = ValidationUtil.isLogin().getToken();
						String number = EncryptionUtil.decryptDES(workerStrInfo);
						String[] workerStrParts = number.split("_");
						
						String taskId = workerStrParts[0]; //前台提交解密数据必须分割
						String workerId = workerStrParts[1];		
						
						if (processDataJson != null) {
							try {
								String stuPath = Constants.DOWNLOAD_PATH+workerStrParts[0]+"/"+workerStrParts[1]+"/";						
								File checkBackup = new File(stuPath+"backup/");
								// The returned JSON carries the answer upload's response code and
								// an uploadId; the uploadId ties the caught-node upload below to
								// this answer upload.
								JSONObject data = HttpUtil.submitAnswers(taskId, workerId, resultPath, curName);
								submitAnswerRes = data.getInt("jsonResponse");
								int uploadId = data.getInt("uploadId");
								if (caseType.equals("Junit Testing")) {
									JSONObject contentJson = processDataJson.getJSONObject("contentJson");
									status = contentJson.getString("status");
									// Caught nodes are uploaded on non-Windows systems, or on
									// Windows only when SystemUtil's Maven check passes.
									if (SystemUtil.checkWindowsMaven() || !NetworkUtil.getOSName().startsWith("windows")) {
										JSONArray catchNode = contentJson.getJSONArray("catchNode");
										if (catchNode.length() > 0) {
											submitNodeRes = HttpUtil.caughtNode(caseID,String.valueOf(uploadId), "junit", catchNode);
											logger.debug("node return " + submitNodeRes);
										}
									}
								} 
								else if (caseType.equals("Java Programming")) {
									JSONObject scoreJson = processDataJson.getJSONObject("score");
									// The score arrives as a String inside the score object and is
									// parsed to a double before submission.
									submitGradeRes = HttpUtil.submitScore(workerId, caseID, taskId, Double.parseDouble((String) scoreJson.get("score")));
									
								} 
								else if (caseType.equals("Debug Testing")) {
									JSONObject scoreJson = processDataJson.getJSONObject("score");
									submitGradeRes = HttpUtil.submitScore(workerId, caseID, taskId, Double.parseDouble((String) scoreJson.get("score")));
								} 
								else if (caseType.equals("Selenium")) {
									double score = processDataJson.getDouble("score");
									JSONArray catchNode = processDataJson.getJSONArray("catchNode");
									submitNodeRes = HttpUtil.caughtNode(caseID, String.valueOf(uploadId), "selenium", catchNode);
								}
								// Clears this project's result files only if every step above
								// succeeded; an exception jumps to the catch and leaves them in
								// place.
								FileUtil.cleanDir(resultPath + curName);
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						boolean isUploaded = false;
						// A response code of 0 means no request of that kind was made, so the
						// checks go in order: answer and node codes both set, then a grade code
						// alone, then a node code alone. For a Selenium case with answer code and
						// node code both set, both must carry the upload_success flag.
						if (!(processDataJson == null) && !(submitAnswerRes == 0) && !(submitNodeRes == 0)) {
							isUploaded = JsonDecoderUtil.getFlag(submitAnswerRes, "upload_success")&& JsonDecoderUtil.getFlag(submitNodeRes, "upload_success");
						} 
						else if (!(processDataJson == null) && !(submitGradeRes == 0)) {
							isUploaded = JsonDecoderUtil.getFlag(submitGradeRes, "upload_success");
						} 
						else if (!(processDataJson == null) && !(submitNodeRes == 0)) {
							isUploaded = JsonDecoderUtil.getFlag(submitNodeRes, "upload_success");
						}
						if (!isUploaded) {
							failedProjects.add(curName);
						} else {
							uploaded++;
						}
						}catch(Exception e){
							e.printStackTrace();
							failedProjects.add(curName);
						}
						}
						// Progress advances even for a project that failed, so the bar still
						// reaches its total.
						monitor.worked(25);
					}
					//===============================录制学习-提交 只有在提交的时候才要执行=================================
					for (String que : ques) {
						logger.debug("Submit: " + que);
						monitor.subTask("Generate the data of " + que + ". ");
						IProject curPro = rootWorkspace.getProject(que);
						if (curPro.getLocation() == null) {
							System.err.println("Project " + que + " not found!");
							continue;
						}
						String curLoc = curPro.getLocation().toString();
						String curName = curPro.getName();
						try {
							String workerStrInfo = ValidationUtil.isLogin().getToken();
							String number = EncryptionUtil.decryptDES(workerStrInfo);
							String[] workerStrParts = number.split("_");
							
							String taskId = workerStrParts[0]; //前台提交解密数据必须分割
							String workerId = workerStrParts[1];	
							String stuPath = Constants.DOWNLOAD_PATH+workerStrParts[0]+"/"+workerStrParts[1]+"/";
					
							File checkBackup = new File(stuPath+"backup/");
							if(checkBackup.exists()){ //存在备份文件才上传备份文件
								//拼接操作文件全路径，用于对备份文件进行写入
								String fileName = "monitor_"+taskId+"_"+workerId+".txt";
								String operateFileFullName = stuPath+fileName;
								
								File checkOperateFile = new File(operateFileFullName);
								if(checkOperateFile.exists()){ // 目录中存在监控文件则复制，如果不存在就只上传备份里面已经有过的
									// 将原来的监控文件处理后重新写入备份文件里面，方便上传
									FileUtil.copyAndRewriteFile(operateFileFullName,stuPath+"backup/"+fileName);
								}
								// 上传备份文件夹中的文件
								int sumbitRecordRes = HttpUtil.submitRecords(taskId, workerId, stuPath, curName, "backup");
								logger.debug("???????????"+sumbitRecordRes);
								// A zero result code is logged as success, because only a non-zero
								// code without upload_success counts as a failure.
								if(sumbitRecordRes!=0 && !JsonDecoderUtil.getFlag(sumbitRecordRes, "upload_success")) {
									logger.debug("UPLOAD records FAILED!");
								}
								else {
									logger.debug("UPLOAD records Success!");
								}
								
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
						monitor.worked(20);
					}//======================录制学习模式--end==================================
					// Cancelling a running job sets its progress monitor's cancelled flag, so any
					// failed project routes the job through the cancelled branch below.
					if (failedProjects.size() > 0) {
						this.cancel();
						}
					if (monitor.isCanceled()) {                                                                                                                                
						if (!errorMessage.equals("")) {
							showErrorMessage(errorMessage);
						}
						// Status only ever holds a Junit contentJson status; Dependency and
						// Environment get their own hint dialogs instead of the summary.
						switch (status) {
						case "Dependency": {
							DependencyError();
							break;
						}
						case "Environment": {
							MavenError();
							break;
						}
						default:
							showUploadResult(ques.size(), uploaded, failedProjects, caseType, results);
						}
						return Status.CANCEL_STATUS;
					}
					showUploadResult(ques.size(), uploaded, failedProjects, caseType, results);
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			job.setUser(true);
			job.schedule();
	}
	
	/**
	 * The user picks one case in SelectProjectDialog; its script template name identifies the
	 * workspace project whose run counters are updated. Errors raised before the job is scheduled
	 * are reported as a network error.
	 */
	public void submitAppium() {

		try {

			Shell shell = window.getShell();
			List<CaseObject> caseList = new ArrayList<>();
			String workerStr = ValidationUtil.isLogin().getToken().trim();
			SelectProjectDialog dialog = new SelectProjectDialog(shell, Authentication.getCaseDetailList());
			if (dialog.open() != SelectProjectDialog.OK) {
				return;

			}
			caseList.add(dialog.getSelectedProjectName());
			String projectName = caseList.get(0).getScriptTemplateName();
			IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
			IProject proj = workspace.getProject(projectName);
			logger.info("select project" + caseList.get(0).getName());
			JSONArray results = new JSONArray();

			Job job = new Job("upload") {
				@Override
				public IStatus run(IProgressMonitor monitor) {
					try {

						// The total counter is bumped before the run and the success counter only
						// after a successful run, so the two files count attempts and successes
						// separately.
						recordAppiumRun(proj, false);
						boolean runSuccess = Utility.buildAndRunProjects(monitor, caseList);
						if (runSuccess) {
							List<ScoreResult> results = Utility.rankProjects(monitor, caseList);
							recordAppiumRun(proj, true);
							// Saves the time of the first ranked result as the script's run time.
							recordAppiumScriptRunTime(proj, results.get(0).getTime());
							Utility.showResult(window, results);
							Utility.submitResult(monitor, caseList, results, workerStr);
							jobFinishedUISync();
						} else {
							Utility.Error(window.getShell(), "Appium script can't run successfully");
							logger.debug("SubmitAction script can not run");
						}
					} catch (Exception e) {
						// Errors are reported through Utility.Error and logged, and the job still
						// returns OK_STATUS.
						Utility.Error(window.getShell(), "error " + e.getMessage());
						e.printStackTrace();
						logger.error(e);
						return Status.OK_STATUS;
					}
					logger.debug("Results : " + results);
					monitor.done();
					return Status.OK_STATUS;
				}
			};
			job.setUser(true);
			job.schedule();
		} catch (Exception e1) {
			this.logger.error(e1);
			Utility.Error(this.window.getShell(), "network error, please check your network");
		}
	}

	public void recordAppiumRun(IProject proj, boolean successFlag) {
		if(successFlag){
			logger.info("record appium run success times");
		}else{
			logger.info("record appium run total times");
		}
		
		// The counters live in <project>/lib/.metadata/.data/, which is created here if it is
		// missing.
		String JALLELIA_ABILITY_SCORE_DIR = proj.getLocation().toString()  + '/' + "lib" + '/' + ".metadata" + '/' + ".data" + '/';
		if(!new File(JALLELIA_ABILITY_SCORE_DIR).exists()){
			new File(JALLELIA_ABILITY_SCORE_DIR).mkdirs();
		}
		// For a project named Demo, a successful run writes to .../.data/.success-Demo and any run
		// to .../.data/.total-Demo.
		String filePath = JALLELIA_ABILITY_SCORE_DIR + (successFlag ? ".success-" : ".total-") + proj.getName();
		writeAppiumRunCount(filePath);
	}

	/**
	 * Reads the first line as an integer and writes it back plus one, so a file holding 4 becomes
	 * 5. A missing file or empty first line writes 1, and a non-numeric line throws
	 * NumberFormatException, which is logged and leaves the file unchanged.
	 */
	public void writeAppiumRunCount(String filePath) {
		try {
			String countString = null;
			int count = 1;
			if (new File(filePath).exists()) {
				InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(filePath), "utf-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				countString = bufferedReader.readLine();
				bufferedReader.close();
				if (countString != null && !countString.isEmpty()) {
					count = Integer.parseInt(countString);
					count += 1;
				}

			}
			// Opening without append replaces the whole file with the single new count line.
			OutputStreamWriter writerStream = new OutputStreamWriter(new FileOutputStream(new File(filePath)),
					"utf-8");
			writerStream.write(count + "\n");
			writerStream.flush();
			writerStream.close();
		} catch (Exception e) {
			this.logger.error(e);
		}
	}
	
	/**
	 * Overwrites .time-<project name> in the directory that recordAppiumRun creates; the job calls
	 * recordAppiumRun first, so the directory exists by then.
	 */
	public void recordAppiumScriptRunTime(IProject proj, long time) {
		logger.info("record appium run time");
		
		String filePath = proj.getLocation().toString()  + '/' + "lib" + '/' + ".metadata" + '/' + ".data" + '/' + ".time-" + proj.getName();
		try {
			OutputStreamWriter writerStream = new OutputStreamWriter(new FileOutputStream(new File(filePath)),"utf-8");
			writerStream.write(time + "\n");
			writerStream.flush();
			writerStream.close();
		} catch (Exception e) {
			this.logger.error(e);
		}
	}

	/**
	 * Lists class names from the .class files directly inside path, without recursing and without
	 * the extension, so Foo.class yields Foo; a path that is not a directory yields an empty list.
	 */
	private static List<String> getAllClassesInPath(String path) {
		List<String> classes = new ArrayList<>();
		File rootFolder = new File(path);
		if (rootFolder.isDirectory()) {
			for (String fileName : rootFolder.list()) {
				if (fileName.endsWith(".class")) {
					fileName = fileName.substring(0, fileName.lastIndexOf("."));
					classes.add(fileName);
				}
			}
			return classes;
		} else {
			return classes;
		}
	}
	
	/**
	 * Builds a summary such as "提交 3 项, 成功 1 项。 失败项为 A , B代码错误或网络异常" for three cases with A and B
	 * failing. It then opens an error or information box and refreshes the result view once the
	 * box is closed.
	 */
	private void showUploadResult(int caseSize, int uploaded, ArrayList<String> failedProjects, String caseType, JSONArray results) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				String tips = "提交 " + caseSize + " 项, 成功 " + uploaded + " 项。 ";
				if (failedProjects.size() > 0) {
					tips += "失败项为 ";
					for (String fail : failedProjects) {
						// Every failed name but the last gets a trailing separator, so the list
						// reads "A , B".
						if (failedProjects.indexOf(fail) < failedProjects.size() - 1)
							tips += fail + " , ";
						else
							tips += fail;
					}
					tips += "代码错误或网络异常";
					MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
					box.setMessage(tips);
					box.open();
				}
				else {
					MessageBox box = new MessageBox(window.getShell(), SWT.ICON_INFORMATION);
					box.setMessage(tips);
					box.open();
				}
				updateView(caseType,results);
			}
		});
	}		
	
	/**
	 * Like DependencyError below, this is called from the job thread, so the box is posted to the
	 * UI thread.
	 */
	private void MavenError() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("未在本机找到Maven配置，请配置Maven环境变量");
				box.open();
			}
		});
	}
	
	private void DependencyError() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("没有找到maven依赖，请尝试重新下载maven依赖");
				box.open();
			}
		});
	}
	
	/**
	 * showView opens or activates the result view by id, and findView then fetches that instance;
	 * a case type matching none of the four branches only refreshes it.
	 */
	private void updateView(String caseType, JSONArray results) {
		try {
			window.getActivePage().showView("net.jallelia.plugin.views.resultview");
			ResultView view = (ResultView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("net.jallelia.plugin.views.resultview");
			if (caseType.equals("Java Programming")) {
				view.switchToProgrammingView(results);

			} else if (caseType.equals("Junit Testing")) {
				view.switchToTestingView(results);
			} else if (caseType.equals("Debug Testing")) {
				view.switchToDebuggingView(results);
			} else if (caseType.equals("Selenium")) {
				view.switchToSeleniumView(results);
			}
			view.refresh();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	private void showErrorMessage(String errorMessage) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage(errorMessage);
				box.open();

			}
		});
	}
	
	/**
	 * Only java.lang.Error from the processor is caught here, leaving the result null; exceptions
	 * go to the caller. Debug and Selenium results are appended whole, while Junit appends its
	 * single content entry only when there is exactly one and Programming appends every entry.
	 */
	private JSONObject runTestCase(IProject curPro, String caseType, JSONArray results) throws Exception {
		JSONObject processDataJson;
		try {
			processDataJson = processor.process(curPro, ActionMode.SUBMIT);
		} catch (Error e) {
			processDataJson = null;
			e.printStackTrace();
		}
		if (caseType.equals("Debug Testing") || caseType.equals("Selenium")) {
			results.put(processDataJson);
		} else {
			// When processDataJson is null this call throws, and the caller's catch handles it.
			JSONArray contentJson = processDataJson.getJSONArray("content");
			if (caseType.equals("Junit Testing")) {
				if (contentJson.length() == 1)
					results.put(contentJson.get(0));
			} else if (caseType.equals("Java Programming")) {
				for (int i = 0; i < contentJson.length(); i++) {
					results.put(contentJson.get(i));
				}
			}
		}
		return processDataJson;
	}
	
	/**
	 * Shown after a successful Appium submission; it is posted to the UI thread because the job
	 * calls it.
	 */
	private void jobFinishedUISync() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(window.getShell(), "Submit", "Submit success");
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void jobErrorUISync(String errorMessage) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(window.getShell(), "Download error", errorMessage);
			}
		});
	}
}
