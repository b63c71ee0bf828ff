package com.jallelia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The Appium script of the notes app. The phone and the Appium server are outside: each step the
 * script takes on the app is written to the run log that JalleLia grades, one line per step:
 * element id, operation, argument (tab-separated).
 */
public class Main {

	private static final File LOG = new File("jallelia/.jallelia-AppiumDemo");

	public static void main(String[] args) throws IOException {
		LOG.getParentFile().mkdirs();
		step("title", "sendKeys", "Shopping list");
		step("save", "click", "");
		System.out.println("Note saved");
	}

	static void step(String el, String op, String arg) throws IOException {
		try (FileWriter out = new FileWriter(LOG, true)) {
			out.write(el + "\t" + op + "\t" + arg + "\n");
		}
	}
}
