/*
 * Loads a project's own compiled classes itself, instruments the non-test ones with JaCoCo, and
 * reports line coverage on demand. Construction starts the runtime, and tests then run through
 * classes from this loader. collect analyses the saved original bytes against the probe data and
 * then resets it, so successive calls give coverage per interval. shutdown ends the runtime after
 * the last collect.
 */
package net.jallelia.plugin.util.jacoco;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.ISourceFileCoverage;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.SessionInfoStore;
import org.jacoco.core.instr.Instrumenter;
import org.jacoco.core.runtime.IRuntime;
import org.jacoco.core.runtime.LoggerRuntime;
import org.jacoco.core.runtime.RuntimeData;

/**
 * 进程内的 JaCoCo 行覆盖：项目输出目录中的类由本加载器载入，测试类以外的都经 Instrumenter 插桩；
 * 类库与 JDK 的类仍交给项目的类加载器
 */
public class JacocoClassLoader extends ClassLoader {

	private final IRuntime runtime = new LoggerRuntime();
	private final RuntimeData data = new RuntimeData();
	private final Instrumenter instrumenter = new Instrumenter(runtime);
	/**
	 * Outer class names of tests; these and their nested classes load without probes.
	 */
	private final Set<String> testClasses;
	/** 已插桩的类：类名 -> 原字节码 */
	private final Map<String, byte[]> originals = new LinkedHashMap<>();

	public JacocoClassLoader(ClassLoader projectLoader, Set<String> testClasses) throws Exception {
		super(projectLoader);
		this.testClasses = testClasses;
		// Started here so probes work from the first class loaded.
		runtime.startup(data);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// A per-name lock, so concurrent loads of one class define it only once.
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) {
				return loaded;
			}
			// 输出目录中的类是 file: 资源，类库在 jar 中，JDK 在 jrt 中
			URL url = getParent().getResource(name.replace('.', '/') + ".class");
			// Anything not found at a file: location goes to the normal parent-first path.
			if (url == null || !"file".equals(url.getProtocol())) {
				return super.loadClass(name, resolve);
			}
			try (InputStream in = url.openStream()) {
				byte[] bytes = in.readAllBytes();
				// Splitting at '$' maps a nested class such as a.Test$1 to a.Test, so inner
				// classes of tests stay uninstrumented.
				if (!testClasses.contains(name.split("\\$")[0])) {
					// Keeps the original bytes because the analyzer must see the uninstrumented
					// class to match the probe data.
					originals.put(name, bytes);
					bytes = instrumenter.instrument(bytes, name);
				}
				// Defined by this loader rather than the parent, so tests and the code they call
				// share these instrumented classes.
				return defineClass(name, bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/**
	 * 自上次收集以来执行到的行，按源文件；从未执行的类其行都未覆盖
	 */
	public Collection<ISourceFileCoverage> collect() throws IOException {
		ExecutionDataStore store = new ExecutionDataStore();
		// the store keeps the runtime's probe arrays themselves: reset only after the analysis
		data.collect(store, new SessionInfoStore(), false);
		CoverageBuilder builder = new CoverageBuilder();
		Analyzer analyzer = new Analyzer(store, builder);
		// Iterates in class-load order; a class loaded during an interval first appears in the
		// collect that ends that interval.
		for (Map.Entry<String, byte[]> e : originals.entrySet()) {
			analyzer.analyzeClass(e.getValue(), e.getKey());
		}
		data.reset();
		return builder.getSourceFiles();
	}

	public void shutdown() {
		runtime.shutdown();
	}
}
