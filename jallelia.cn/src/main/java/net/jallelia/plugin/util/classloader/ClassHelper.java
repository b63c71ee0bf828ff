package net.jallelia.plugin.util.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * 类路径获取工具类
 */
public final class ClassHelper {

    /**
     * url的协议头
     */
    private static final String PROTOCAL_PREFIX = "file:///";

    /**
     * 获取项目所在的类加载路径
     *
     * @param project 要获取类加载路径的项目
     * @param paths   额外的路径
     * @return URLClassLoader
     * @throws CoreException         CoreException
     * @throws MalformedURLException MalformedURLException
     */
    public static ClassLoader getProjectClassLoader(IProject project, List<String> paths)
            throws CoreException, MalformedURLException {

        ClassLoader loader = null;

        // A null list is treated as empty, so only the runtime classpath is used.
        if (paths == null) {
            paths = new ArrayList<>();
        }

        IJavaProject javaPro = JavaCore.create(project);
        String[] classPaths = JavaRuntime.computeDefaultRuntimeClassPath(javaPro);
        // Runtime entries fill the first classPaths.length slots and the extras follow in the
        // given order; for example, 3 runtime entries and 2 extras give 5 URLs, with the extras at
        // indexes 3 and 4.
        URL[] urls = new URL[classPaths.length + paths.size()];
        for (int i = 0; i < classPaths.length; i++) {
            urls[i] = new URL(PROTOCAL_PREFIX + computeForURLClassLoader(classPaths[i]));
        }

        for (int i = classPaths.length; i < urls.length; i++) {
            String path = paths.get(i - classPaths.length);
            // The path is normalised so it appends cleanly to the project location; for example,
            // "lib\\a.jar" becomes "/lib/a.jar". An empty string fails at charAt(0) with
            // StringIndexOutOfBoundsException.
            path = path.replace('\\', '/');
            if (path.charAt(0) != '/') {
                path = "/" + path;
            }
            urls[i] = new URL(PROTOCAL_PREFIX + computeForURLClassLoader(project.getLocation() + path));
        }

        // The single-argument URLClassLoader constructor delegates to the system class loader as
        // its parent.
        loader = new URLClassLoader(urls);
        return loader;
    }

    /**
     * 获取当前项目的类加载路径
     *
     * @param project 要获取类加载路径的项目
     * @return URLClassLoader
     * @throws MalformedURLException MalformedURLException
     * @throws CoreException         CoreException
     */
    public static ClassLoader getProjectClassLoader(IProject project)
            throws MalformedURLException, CoreException {
        // Passing null means only the project's runtime classpath is used.
        return getProjectClassLoader(project, null);
    }

    /*
     * 已存在的目录路径末尾补上 /，URLClassLoader 才会将其作为目录处理；
     * 非目录的路径保持不变
     */
    private static String computeForURLClassLoader(String classpath) {
        // URLClassLoader treats a URL ending in "/" as a directory and anything else as a JAR. So
        // an existing directory "/p/bin" becomes "/p/bin/", while "/p/lib/a.jar" and paths that do
        // not exist stay unchanged.
        if (!classpath.endsWith("/")) {
            File file = new File(classpath);
            if (file.exists() && file.isDirectory()) {
                classpath = classpath.concat("/");
            }
        }
        return classpath;
    }
}
