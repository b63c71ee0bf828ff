/*
 * Callers take one loader from buildAndLoad and pass it to both getTests and runTest, so test
 * classes and JUnit's own classes come from the same project class path. Discovery lists sorted
 * {class, method} pairs, and each pair is then run alone through a fresh JUnitCore. Nothing here
 * links to JUnit directly; every JUnit call is made by reflection on classes looked up by name.
 */
package net.jallelia.plugin.util.test;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.Failure;
import net.jallelia.plugin.util.classloader.ClassHelper;
import net.jallelia.plugin.util.proxy.ResultHandler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * 以案例项目自己的 JUnit 4 运行其测试方法：类由项目的类加载器载入，JUnit 经反射调用，结果由 ResultHandler 读回
 */
public class JunitRunUtil {

	/**
	 * 构建项目后返回其类加载器（输出目录须先存在，ClassHelper 才把它当作目录）
	 */
	public static ClassLoader buildAndLoad(IProject project) throws Exception {
		// This is an incremental build, so only changed sources are recompiled; null means no
		// progress monitor. The call returns once the build ends.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		return ClassHelper.getProjectClassLoader(project);
	}

	/**
	 * 项目源码中的 JUnit 4 测试方法 {类名, 方法名}，按类名、方法名排序
	 */
	public static List<String[]> getTests(IProject project, ClassLoader loader) throws Exception {
		List<String[]> tests = new ArrayList<>();
		for (IPackageFragment pkg : JavaCore.create(project).getPackageFragments()) {
			// Binary fragments such as jars are skipped, so only types compiled from the project's
			// own sources are scanned.
			if (pkg.getKind() != IPackageFragmentRoot.K_SOURCE) {
				continue;
			}
			for (ICompilationUnit cu : pkg.getCompilationUnits()) {
				for (IType type : cu.getTypes()) {
					Class<?> test;
					try {
						// A type whose class is missing or fails to link is skipped after its
						// stack trace is printed.
						test = loader.loadClass(type.getFullyQualifiedName());
					} catch (ClassNotFoundException | LinkageError e) {
						e.printStackTrace();
						continue;
					}
					// getDeclaredMethods leaves out inherited methods, so tests inherited from a
					// superclass are not listed.
					for (Method method : test.getDeclaredMethods()) {
						for (Annotation a : method.getAnnotations()) {
							// Matching by class name works across loaders, where Class objects
							// from different loaders would never be equal.
							if (a.annotationType().getName().equals("org.junit.Test")) {
								tests.add(new String[] { test.getName(), method.getName() });
							}
						}
					}
				}
			}
		}
		// Example: {B, a}, {A, z}, {A, b} sort to {A, b}, {A, z}, {B, a}.
		tests.sort(Comparator.comparing((String[] t) -> t[0]).thenComparing(t -> t[1]));
		return tests;
	}

	/**
	 * 运行一个测试方法
	 * @return 通过为 null，失败为失败信息（无信息时为空串）
	 */
	public static String runTest(ClassLoader loader, String className, String methodName) throws Throwable {
		Class<?> request = loader.loadClass("org.junit.runner.Request");
		Class<?> core = loader.loadClass("org.junit.runner.JUnitCore");
		// Request.method is static, so invoke gets null as its target; it selects the single named
		// method.
		Object req = request.getMethod("method", Class.class, String.class).invoke(null,
				loader.loadClass(className), methodName);
		// A new JUnitCore runs each request, so no runner state carries over between tests.
		Object result = core.getMethod("run", request).invoke(core.getConstructor().newInstance(), req);
		ResultHandler handler = new ResultHandler(result, loader.loadClass("org.junit.runner.Result"),
				loader.loadClass("org.junit.runner.notification.Failure"));
		if (handler.getFailureCount() == 0) {
			return null;
		}
		List<Failure> failures = handler.getFailures();
		// Only the first failure's message is used. A missing message, or a nonzero count with an
		// empty list, gives an empty string.
		String message = failures.isEmpty() ? null : failures.get(0).getMessage();
		return message == null ? "" : message;
	}
}
