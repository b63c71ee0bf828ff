/*
 * Declares two static methods that each take a target File and a String of content and may throw
 * IOException.
 */
package net.jallelia.plugin.util.test;

import java.io.File;
import java.io.IOException;

public class TestUtil {

		public static void appendToFile(File file, String content ) throws IOException{
		
		}
		
		public static void writeToFile(File f, String content) throws IOException{
			
		}
		
}
