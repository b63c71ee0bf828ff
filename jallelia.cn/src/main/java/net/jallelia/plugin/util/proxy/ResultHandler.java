/*
 * Reads a test result object through reflection, so callers need no compile-time type for it. It
 * calls getRunCount, getFailureCount and getFailures on the result class, and getMessage on each
 * failure through the failure class. Each message is copied into a new Failure object. Every call
 * goes through invoke, which calls Method.invoke on the given target.
 */
package net.jallelia.plugin.util.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.Failure;

public class ResultHandler implements InvocationHandler {

	private Object resultProxy;
	private Class<?> resultClass;
	private Class<?> failureClass;
	public ResultHandler(Object resultProxy, Class<?> resultClass, Class<?> failureClass) {
		this.resultProxy = resultProxy;
		this.resultClass = resultClass;
		this.failureClass = failureClass;
	}
	
	public int getRunCount() throws NoSuchMethodException, SecurityException, Throwable {
		// The reflected call returns a boxed Integer that the cast unboxes, so a null return
		// throws NullPointerException.
		return (int) invoke(resultProxy, resultClass.getMethod("getRunCount"), new Object[0]);
	}
	
	public int getFailureCount() throws NoSuchMethodException, SecurityException, Throwable {
		return (int) invoke(resultProxy, resultClass.getMethod("getFailureCount"), new Object[0]);
	}
	
	@SuppressWarnings("unchecked")
	public List<Failure> getFailures() throws NoSuchMethodException, SecurityException, Throwable {
		List<Failure> failures = new ArrayList<Failure>();
		List<Object> results = (List<Object>) invoke(resultProxy, resultClass.getMethod("getFailures"), new Object[0]);
		for (Object res : results) {
			Failure fail = new Failure();
			// Only the message is carried into the Failure; no other detail of the failure is
			// copied.
			String message = (String) invoke(res, failureClass.getMethod("getMessage"), new Object[0]);
			fail.setMessage(message);
			failures.add(fail);
		}
		return failures;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// proxy is the real target object here, not a java.lang.reflect.Proxy instance. Exceptions
		// thrown by the target arrive wrapped in InvocationTargetException.
		return method.invoke(proxy, args);
	}


}
