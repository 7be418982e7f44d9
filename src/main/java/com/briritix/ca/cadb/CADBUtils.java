package com.briritix.ca.cadb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CADBUtils {

	
	
	/**
	 * Parse file into list of Strings, one per line.
	 * @param filepath
	 * @return a list of strings. If there are no entries, return empty list - never null
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public static List<String> parseFileIntoList(File filepath) throws IOException
	{
		List<String> returnList = new ArrayList<String>();
		Reader f = new FileReader(filepath);
		BufferedReader reader = new BufferedReader(f);
		String line = null;
		// readLine strips line terminators, and an empty file yields an empty list.
		try {
			while ((line = reader.readLine()) != null) { 
				returnList.add(line);
			}
		} finally {
			f.close();
			reader.close();
		}

		return returnList;
	}
	
	/**
	 * Append to file.
	 * @param path
	 * @param entry
	 * @throws IOException
	 */
	public static void appendToFile(File path, String entry) throws IOException {
		// Opens in append mode, so existing content is kept. Each entry is followed by the
		// platform line separator.
		FileWriter f = new FileWriter(path, true); // true == append = true
		BufferedWriter writer = new BufferedWriter(f);
		try {
			writer.write(entry);
			writer.newLine();
		} finally {
			writer.close();
			f.close();
		}
	}
}
